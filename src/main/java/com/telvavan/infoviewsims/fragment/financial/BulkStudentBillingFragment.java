/*
 * Builds bills for many students at once in two steps: a selection step listing classes
 * (school-wide), students of one class (class-wide) or students of a group's classes (group), then
 * a details step for currency, due date, term, revenue account and options. Setup lists come from
 * UserPreference caches and from ParseController GET calls, whose callbacks fill fields that
 * display and submitData read later. When balance forward or advance payment is ticked, the bill
 * is held in objArrear and passes through the balance, advance, arrear and reconcile steps, each
 * adding data, before callApi posts it and offers follow-up screens.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All form state lives in fields shared by the click listeners and the server callbacks, and the
 * checked mode button (rSchoolWide, rClassWide or rGroup) decides at almost every step which list
 * is read and which payload shape is built.
 */
public class BulkStudentBillingFragment extends BaseFragment {

    private View view;
    private ImageView imgClassroom, imgBack, imgNext, imgCurrency,
            imgRevenueAccountType, imgDueDate;
    private Button btnCreateBill, btnSubmit;
    private AutoCompleteTextView spnClassroom, spnCurrency,  spBranch, spnRevenueAccountType,
            spSchoolTerm, spGroup, spBillType;
    private EditText edtDueDate, edtComment, etCreatedDate;
    private RadioButton rSchoolWide, rClassWide, rGroup;
    private LinearLayout llSelectStudents, llDetails, llheadersItem;
    private CheckBox chkVisible,chkSelectAll,chkBalanceForward,chkApplyAdvancePayment,chkTag,
            chkSendNotification,chkSummaryBill, chkItemBalance, chkItemAdvance;
    private UserPreference pref;
    private TextView tvNoSelected, tvDate;
    /**
     * Students of the loaded class or group, one map per row with the name keys,
     * Student_Identifier, Classroom_Identifier and the string flag ischecked set to "true" or
     * "false". Each load replaces the whole array and reset empties it. A row's index here is also
     * its view tag in display, so the array order and the drawn rows must match.
     */
    private HashMap<String, String> []  studentsData = new HashMap[0];
    /**
     * Classrooms of the current branch, kept in the same order as listClassrom so that a name's
     * position in listClassrom picks the matching Classroom_Identifier here.
     */
    private ArrayList<HashMap<String, String>> listOfClasses = new ArrayList<>();
    /**
     * Working copy of the class setup rows narrowed to the chosen branch; its ischecked flags hold
     * the school-wide selection that display draws and submitData reads.
     */
    private ArrayList<HashMap<String, String>> listOfClassesSetup = new ArrayList<>();
    /**
     * Class setup rows from the invoice_class_list call, sorted by name and limited to classes in
     * listOfClasses; setBranch and setClassroomBranch rebuild listOfClassesSetup from it without
     * changing it.
     */
    private ArrayList<HashMap<String, String>> masterListOfClassesSetup = new ArrayList<>();
    /**
     * Every cached classroom that SchoolBranch.filterBranch keeps; listOfClasses is rebuilt from
     * it when the branch changes or the branch field is cleared.
     */
    private ArrayList<HashMap<String, String>> masterListOfClasses = new ArrayList<>();
    /**
     * Class-scope invoice items from the last item load. In group mode each item identifier
     * appears once even when several classes bill it. getStudentAdvanceBalance joins these
     * identifiers for the item-level advance request.
     */
    private ArrayList<HashMap<String, String>> listOfClassInvoiceItems = new ArrayList<>();
    private ArrayList<HashMap<String, String>>  listOfBranch = new ArrayList<>                   (SchoolBranch.listOfBranch);
    private List<HashMap <String, String>>  listofRevenueType = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfCurrencies = new ArrayList<>();
    private ArrayList<HashMap<String, String>>  listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    /**
     * Arrears rows returned for the chosen currency: one per student in summary mode, or one per
     * brought-forward line item when item-level balance is ticked. addArrears, closeStudentBalance
     * and the balance dialog all read it.
     */
    private ArrayList<HashMap<String, String>> listOfStudentBalance = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfStudentAdvance = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfGroups = new ArrayList<>();
    private List<String> listClassrom = new ArrayList<>(), listBranch = new ArrayList<>             (SchoolBranch.listBranch),
            listSchoolTerm  = new ArrayList<>(), selectedStudent =new ArrayList<>(),
            selectedClassroom = new ArrayList<>(),
            listGroup = new ArrayList<>();
    private List<String> listBillType = new ArrayList<>();
    /**
     * The bill payload held between the balance and advance steps. addArrears, addAdvancePayment
     * and closeStudentBalance add arrearList, AdvanceList and GL_Line_Item_Related to this object
     * in place, and callApi then posts it.
     */
    private JSONObject objArrear = new JSONObject();
    /**
     * The cached billable item named Arrears (case ignored). Its identifier, name and description
     * label every arrear line. If the cache has no such item, the map stays empty.
     */
    private HashMap<String, String> arrearMap = new HashMap<>();

    /**
     * currencyIndex and revenueAccountTypeIndex index listOfCurrencies and listofRevenueType, and
     * -1 means nothing has been chosen, which validateScreenInfo rejects.
     * defaultRevenueAccountTypeIndex lets reset restore the account the server marked as default.
     */
    private int classroomIndex = 0, currencyIndex = -1, revenueAccountTypeIndex = -1, defaultRevenueAccountTypeIndex = 0;
    /**
     * Maps a Student_Identifier to that student's invoice item maps. Besides the item fields, a
     * map holds Discount (a percentage), Discount_Amount and Optional only when the server sent a
     * non-null value, which is why submitData tests them with containsKey.
     */
    private HashMap<String, HashMap[]> invoiceItemsPerStudent;
    /**
     * "Class wide" for school-wide bills or "Student" for class and group bills. It is sent as the
     * type parameter and decides whether selectedClassroom or selectedStudent supplies the id
     * list.
     */
    private String balAdvanceType;
    /**
     * Class amount per invoice item. Class-wide and household loads key it by item identifier.
     * Group loads key it by Classroom_Identifier, a dash and the item identifier, so class 12 with
     * item 34 gives "12-34", because one item can have a different amount in each class.
     */
    private HashMap<String, Double> classAmountMap;
    /**
     * Count of ticked rows: classes in school-wide mode, students otherwise. display recounts it
     * from the flags, each row click adds or subtracts one, and it drives the select-all box and
     * the count label on the details step.
     */
    private int selectedStudentCount = 0;
    private SegmentedGroup sGroup;
    private RelativeLayout relClassroom, relDate, relGroup;
    /**
     * strNextTermDate is overwritten with the chosen term's begin date at each submit.
     * strDefaultRevenue holds the default revenue account name for reset. linkedUIStudentId is the
     * student to pre-tick when the screen is opened from student accounts.
     */
    private String strNextTermDate="", strDefaultRevenue = "", linkedUIStudentId = "";
    /**
     * Comma-separated student ids passed from the household screen. A non-empty value sends the
     * student load to getStudentsInvoiceHouseHold instead of getStudentsInvoice.
     */
    private String studentFromHouseHold = "";

    /**
     * Builds the form once and starts every load. The order matters: getData fills listOfClasses
     * synchronously, and the class setup callback started at the end filters its rows against that
     * list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setView is given the stored view. When it returns non-null, the earlier view is reused
        // and none of the loads below run again.
        if (setView(view) != null)
            return view;
        view = inflater.inflate(R.layout.bulkstudentbilling, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.bulk_student_billing));
        initUI(view);
        setBranch();
        getData();
        setTerm();
        getSchoolGroup();
        // An empty branch id asks for every class of the school, and filterClassroomBranch narrows
        // the rows in the callback instead.
        getSetupClassInvoiceItems("");
        Bundle bundle = this.getArguments();
        // Arguments from another screen preselect a target. Student accounts opens class-wide
        // billing with one student pre-ticked. Household switches to group mode and lists only the
        // household's students.
        if(bundle != null){
            if(bundle.containsKey("From_UI") &&
                bundle.getString("From_UI").equalsIgnoreCase("StudentAccounts")){
                bundle.getString("studentname");
                String classId = bundle.getString("class_id");
                spnClassroom.setText(bundle.getString("className"));
                linkedUIStudentId = bundle.getString("student_id");
                // Loads the class items and then the students; the row whose id equals
                // linkedUIStudentId starts ticked.
                getClassInvoiceItems(classId);
            }else if(bundle.containsKey("From_UI") &&
                    bundle.getString("From_UI").equalsIgnoreCase("HouseHold")){
                String classId = bundle.getString("class_id");
                studentFromHouseHold = bundle.getString("student_id");
                // Checking rb3 and then clicking it runs the shared listener's group branch, which
                // shows the group picker and clears the rows before the household students arrive.
                sGroup.check(R.id.rb3);
                rGroup.performClick();
                getClassInvoiceItems(classId);
            }
        }
        return view;
    }

    /**
     * Binds every view, fills the bill type list, wires the click listeners and the paired check
     * boxes, and starts in class-wide mode.
     */
    private void initUI(View view) {
        sGroup = (SegmentedGroup) view.findViewById(R.id.segmented);
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        spSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        spGroup = (AutoCompleteTextView) view.findViewById(R.id.spgroup);
        imgClassroom = (ImageView) view.findViewById(R.id.imgclassroom);
        imgCurrency = (ImageView) view.findViewById(R.id.imgcurrency);
        imgRevenueAccountType = (ImageView) view.findViewById(R.id.imgrevenueaccount);
        imgDueDate = (ImageView) view.findViewById(R.id.imgduedate);
        imgNext = (ImageView) view.findViewById(R.id.next);
        imgBack = (ImageView) view.findViewById(R.id.back);
        relClassroom = (RelativeLayout) view.findViewById(R.id.relclass);
        relGroup = (RelativeLayout) view.findViewById(R.id.relgroup);
        relDate = (RelativeLayout) view.findViewById(R.id.reldate);
        etCreatedDate = (EditText) view.findViewById(R.id.edtdate);
        tvDate = (TextView) view.findViewById(R.id.tvdate);
        tvDate.setText(Utils.getCurrentDateUI());
        ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
        ImageView imgSchoolTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
        ImageView imgGroup = (ImageView) view.findViewById(R.id.imggroup);
        ImageView imgBillType = (ImageView) view.findViewById(R.id.imgbilltype);
        spnClassroom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);

        spnCurrency = (AutoCompleteTextView) view.findViewById(R.id.spcurrency);
        spnRevenueAccountType = (AutoCompleteTextView) view.findViewById(R.id.sprevenueaccounttype);
        spBillType = (AutoCompleteTextView) view.findViewById(R.id.spbilltype);
        edtDueDate = (EditText) view.findViewById(R.id.etduedate);
        edtComment = (EditText) view.findViewById(R.id.etcomment);
        tvNoSelected = (TextView) view.findViewById(R.id.noselected);
        chkSendNotification = (CheckBox) view.findViewById(R.id.chksendnotification);
        chkSummaryBill = (CheckBox) view.findViewById(R.id.chksummarybill);
        chkSelectAll = (CheckBox) view.findViewById(R.id.chkselectall);
        chkBalanceForward = (CheckBox) view.findViewById(R.id.chkcloseblance);
        chkApplyAdvancePayment = (CheckBox) view.findViewById(R.id.chkadvance);
        chkVisible = (CheckBox) view.findViewById(R.id.chkvisible);
        chkItemBalance = (CheckBox) view.findViewById(R.id.chkcloseblanceitem);
        chkItemAdvance = (CheckBox) view.findViewById(R.id.chkadvanceitem);
        chkTag = (CheckBox) view.findViewById(R.id.chktag);

        rSchoolWide = (RadioButton) view.findViewById(R.id.rb1);
        rClassWide = (RadioButton) view.findViewById(R.id.rb2);
        rGroup = (RadioButton) view.findViewById(R.id.rb3);
        llSelectStudents = (LinearLayout) view.findViewById(R.id.llselectstudents);
        llDetails = (LinearLayout) view.findViewById(R.id.lldetail);
        llheadersItem = (LinearLayout) view.findViewById(R.id.llheadersitem);
        btnSubmit = (Button) view.findViewById(R.id.btnsubmit);

        // The branch row is shown only when the cached branch text is not blank.
        if(pref.getBranchCache().trim().length() > 0)
            view.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);

        // Arrays.asList returns a fixed-size list. Afterwards it is only read: by the adapter, the
        // filter and the contains test in submitData.
        listBillType = Arrays.asList(getResources().getStringArray(R.array.bill_type));
        spBillType.setAdapter(spinnerAdap2(listBillType));

        btnSubmit.setOnClickListener(listener);
        imgDueDate.setOnClickListener(listener);
        imgNext.setOnClickListener(listener);
        imgBack.setOnClickListener(listener);
        chkSelectAll.setOnClickListener(listener);
        rSchoolWide.setOnClickListener(listener);
        rClassWide.setOnClickListener(listener);
        rGroup.setOnClickListener(listener);
        view.findViewById(R.id.imgdate).setOnClickListener(listener);
        // setDropdown and setDropdownFilter are inherited helpers that tie each field to its arrow
        // image. The filter form is also given the entry list.
        setDropdown(spnClassroom, imgClassroom);
        setDropdown(spnCurrency, imgCurrency);
        setDropdown(spnRevenueAccountType, imgRevenueAccountType);
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdown(spSchoolTerm, imgSchoolTerm);
        setDropdownFilter(spGroup, imgGroup, listGroup);
        setDropdownFilter(spBillType, imgBillType, listBillType);


        // Class-wide is the starting mode, so the classroom picker is visible and the student list
        // stays empty until a class is chosen.
        rClassWide.setChecked(true);

        // Swaps the fixed created-date label for the editable date row. submitData reads
        // etCreatedDate only while relDate is visible.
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

        chkSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With permission, the box keeps the state the click gave it. Without permission
                // it is forced off and a toast explains why.
                if (pref.getPERMISSION_SENDBILLNOTIFICATION()) {

                }else {
                    chkSendNotification.setChecked(false);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        // The summary and item-level advance boxes exclude each other, so ticking one clears the
        // other. Unticking asks for confirmation first: Yes leaves it off, and No restores it and
        // clears the item-level box. Without permission, the summary box is forced on and the
        // item-level box off.
        chkApplyAdvancePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getPERMISSION_APPLYADVANCEPAYMENT()) {
                    if (!chkApplyAdvancePayment.isChecked()){
                        // Keep it checked until the user confirms the exclusion
                        chkApplyAdvancePayment.setChecked(true);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Apply Advance Payment");
                        builder.setMessage("Unchecking this option means excess payments from students would not be added to this bill. Are you sure you want to exclude excess payments from this bill?");
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                chkApplyAdvancePayment.setChecked(false);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                chkApplyAdvancePayment.setChecked(true);
                                chkItemAdvance.setChecked(false);

                            }
                        });

                        builder.show();
                    }else{
                        chkItemAdvance.setChecked(false);
                    }
                }else {
                    chkApplyAdvancePayment.setChecked(true);
                    chkItemAdvance.setChecked(false);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        // Mirrors the summary advance listener with the roles swapped. No keeps item-level advance
        // on and clears the summary box. Without permission, item-level advance is forced on and
        // the summary box off.
        chkItemAdvance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getPERMISSION_APPLYADVANCEPAYMENT()) {
                    if (!chkItemAdvance.isChecked()){
                        // Keep it checked until the user confirms the exclusion
                        chkItemAdvance.setChecked(true);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Apply Advance Payment");
                        builder.setMessage("Unchecking this option means excess payments from students would not be added to this bill. Are you sure you want to exclude excess payments from this bill?");
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                chkItemAdvance.setChecked(false);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                chkItemAdvance.setChecked(true);
                                chkApplyAdvancePayment.setChecked(false);

                            }
                        });

                        builder.show();
                    }else{
                        chkApplyAdvancePayment.setChecked(false);
                    }
                }else {
                    chkItemAdvance.setChecked(true);
                    chkApplyAdvancePayment.setChecked(false);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        // Balance forward as one amount and balance forward per item exclude each other. Ticking
        // one clears the other, and unticking leaves the other alone.
        chkBalanceForward.setOnClickListener(v -> {
            if(chkBalanceForward.isChecked())
                chkItemBalance.setChecked(false);
        });

        chkItemBalance.setOnClickListener(v -> {
            if(chkItemBalance.isChecked())
                chkBalanceForward.setChecked(false);
        });

        // Visibility to parents is gated by the advance payment permission. Unticking asks for
        // confirmation, and only Yes leaves the box off; ticking needs no prompt. Without
        // permission, the box is forced back on.
        chkVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pref.getPERMISSION_APPLYADVANCEPAYMENT()) {
                    if (!chkVisible.isChecked()){
                        chkVisible.setChecked(true);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Make Bill Visible To Parents");
                        builder.setMessage("Unchecking this  option means that Parents would not be able to view the bill you are about to create in gBook. Are you sure you want to prevent the Parents from seeing this bill?");
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                chkVisible.setChecked(false);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                chkVisible.setChecked(true);

                            }
                        });
                        builder.show();
                    }
                }else {
                    chkVisible.setChecked(true);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
    }

    /**
     * Clears the student area, then reads currencies, classrooms and the Arrears item from the
     * UserPreference caches, and starts the revenue account request. A JSONException in any cache
     * read is logged and skips everything after it, including the revenue request.
     */
    private void getData() {
        llSelectStudents.removeAllViews();
        chkSelectAll.setChecked(false);
        spnClassroom.setText("");
        try {
            JSONArray arrayCurrencies = new JSONArray(pref.getCurrencyCache());
            if (arrayCurrencies.length() > 0) {
                for (int i = 0; i < arrayCurrencies.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject object = arrayCurrencies.getJSONObject(i);
                    map.put("Currency_Identifier", object.getString("Currency_Identifier"));
                    map.put("Currency_Short_Symbol", object.getString("Currency_Short_Symbol"));
                    map.put("Currency_Name", object.getString("Currency_Name"));
                    map.put("Country_Name", object.getString("Country_Name"));
                    map.put("Default_School_Currency", object.getString("Default_School_Currency"));
                    listOfCurrencies.add(map);
                }
                llheadersItem.setVisibility(View.GONE);
                List<String> list = new ArrayList<>();
                for(HashMap<String, String> m : listOfCurrencies){
                    list.add(m.get("Currency_Short_Symbol"));
                    // The symbol of the default school currency fills the field. If several rows
                    // are marked default, the last one wins. If none is, the indexOf below gives
                    // -1 and validateScreenInfo will ask for a currency.
                    if(m.get("Default_School_Currency").equalsIgnoreCase("1")){
                        spnCurrency.setText(m.get("Currency_Short_Symbol"));
                    }
                }
                currencyIndex = list.indexOf(spnCurrency.getText().toString());
                spnCurrency.setAdapter(spinnerAdap2(list));

                // The symbol list is copied for the listener. The index is found from the shown
                // text rather than the click position, because positions in a filtered drop-down
                // list differ from list indices.
                final List<String> tempListCurr = new ArrayList<>(list);
                spnCurrency.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        currencyIndex= tempListCurr.indexOf(spnCurrency.getText().toString());
                    }
                });

                // The currency header row is shown only when more than one currency exists.
                if(listOfCurrencies.size() > 1)
                    llheadersItem.setVisibility(View.VISIBLE);

            }

            // Cleared before refilling, so calling getData again does not duplicate classrooms.
            masterListOfClasses.clear();
            listOfClasses.clear();
            listClassrom.clear();

            JSONArray arrayClassList = new JSONArray(pref.getClassroomCache());
            if (arrayClassList.length() > 0) {
                for (int i = 0; i < arrayClassList.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject object = arrayClassList.getJSONObject(i);
                    map.put("Classroom_Name", object.getString("Classroom_Name"));
                    map.put("Classroom_Identifier", object.getString("Classroom_Identifier"));
                    map.put("Branch_Identifier", object.getString("Branch_Identifier"));
                    masterListOfClasses.add(map);
                }
                // SchoolBranch.filterBranch decides which classrooms stay. The name list and
                // listOfClasses are built from its result in the same order, which keeps them
                // index-aligned.
                masterListOfClasses = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClasses));
                for(HashMap<String, String> m : masterListOfClasses){
                    listClassrom.add(m.get("Classroom_Name"));
                }

                listOfClasses = new ArrayList<>(masterListOfClasses);
                spnClassroom.setAdapter(spinnerAdap2(listClassrom));
                setDropdownFilter(spnClassroom, imgClassroom, listClassrom);
                spnClassroom.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Looks the index up by text for the same reason as the currency listener.
                        // reset runs first and blanks the field, so the name is written back
                        // afterwards.
                        classroomIndex = listClassrom.indexOf(spnClassroom.getText().toString());

                        reset();
                        spnClassroom.setText(listClassrom.get(classroomIndex));
                        // listOfClasses is index-aligned with listClassrom, so the same index
                        // gives this classroom's identifier.
                        getClassInvoiceItems(listOfClasses.get(classroomIndex).get("Classroom_Identifier"));
                    }
                });
            }
                // Only the first item named Arrears is kept, and the loop stops there. The other
                // cached items are parsed and discarded.
                arrearMap.clear();
                JSONArray arrayInvoiceItems = new JSONArray(pref.getbillabeItemsCache());
                if (arrayInvoiceItems.length() > 0) {
                    for (int i = 0; i < arrayInvoiceItems.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        JSONObject object = arrayInvoiceItems.getJSONObject(i);
                        map.put("School_Invoice_Item_Identifier", object.getString("School_Invoice_Item_Identifier"));
                        map.put("School_Invoice_Item_Name", object.getString("School_Invoice_Item_Name"));
                        map.put("School_Invoice_Item_Description", object.getString("School_Invoice_Item_Description"));
                        map.put("Default_Amount", object.getString("Default_Amount"));
                        map.put("GL_Account_Type_Identifier", object.getString("GL_Account_Type_Identifier"));

                        if(map.get("School_Invoice_Item_Name").equalsIgnoreCase("Arrears")){
                            arrearMap  = map;
                            break;
                        }

                    }
                }

            // Revenue accounts come from the server. The callback fills listofRevenueType, builds
            // the picker and selects the account the server marks as default.
            Map<String, String> postParam = new HashMap<String, String>();
            postParam.put("url", Constant.URL+"school/account_types?school_id="+pref.getSchoolId()+"&account_name=revenue");
            postParam.put("apiName", "getRevenueAccountType");
            new ParseController(getActivity(), ParseController.HttpMethod.GET, postParam, false, getString(R.string.loading), new AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONArray array = new JSONArray(result);
                        if(array.length() > 0){
                            for(int i = 0; i < array.length(); i++){
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject object = array.getJSONObject(i);
                                map.put("GL_Account_Type_Identifier", object.getString("GL_Account_Type_Identifier"));
                                map.put("GL_Account_Type_Parent_Identifier", object.getString("GL_Account_Type_Parent_Identifier"));
                                map.put("GL_Account_Name", object.getString("GL_Account_Name"));
                                map.put("GL_Account_Description", object.getString("GL_Account_Description"));
                                map.put("Revenue_Expense", object.getString("Revenue_Expense"));
                                map.put("Default", object.getString("Default_Revenue_Account_Indicator"));

                                // The row flagged 1 sets the current index, the default index and
                                // the default name. If several rows are flagged, the last one
                                // wins.
                                if(map.get("Default").equalsIgnoreCase("1")){
                                    revenueAccountTypeIndex = i;
                                    defaultRevenueAccountTypeIndex = i;
                                    strDefaultRevenue = object.getString("GL_Account_Name");
                                }
                                listofRevenueType.add(map);
                            }

                            List<String> tempList = new ArrayList<>();
                            for(HashMap<String, String> map : listofRevenueType ) {
                                tempList.add(map.get("GL_Account_Name"));
                            }
                            final List<String> tempList2 = new ArrayList<>(tempList);
                            spnRevenueAccountType.setAdapter(spinnerAdap2(tempList));
                            setDropdownFilter(spnRevenueAccountType, imgRevenueAccountType, tempList);
                            // As with currency, the index is looked up from the shown name rather
                            // than the click position.
                            spnRevenueAccountType.setOnItemClickListener(new OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    revenueAccountTypeIndex = tempList2.indexOf(spnRevenueAccountType.getText().toString());
                                }
                            });
                            // Shows the default account as the initial choice in the field.
                            spnRevenueAccountType.setText(tempList.get(revenueAccountTypeIndex));

                        }

                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });

        } catch (JSONException e) {
            Log.e("Setup Classroom Items", e.getMessage());
        }
    }

    /**
     * Wires the branch picker only when SchoolBranch has branches. With exactly one branch it is
     * filled in directly. Picking a listed branch narrows the classrooms through
     * setClassroomBranch, and clearing the text restores the full lists.
     */
    private void setBranch() {
        if(SchoolBranch.listOfBranch.size() > 0){
            try{
                spBranch.setAdapter(spinnerAdap2(listBranch));
                if(listBranch.size() == 1)
                    spBranch.setText(listBranch.get(0));
                // Text that is not a listed branch name is ignored, so a typed partial name leaves
                // the classroom lists as they are.
                spBranch.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String branchName = spBranch.getText().toString();
                        if(listBranch.contains(branchName)){
                            setClassroomBranch(listOfBranch.get(listBranch.indexOf(branchName)).get("Branch_Identifier"));
                        }
                    }
                });
                spBranch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Only an empty field acts here. The branch filter is dropped and both
                        // class lists are rebuilt from the masters. Class-wide mode clears its
                        // rows and its classroom; school-wide and group modes redraw through
                        // display.
                        if (s.toString().trim().length() == 0) {
                            listOfClasses =  new ArrayList<>(masterListOfClasses);
                            listOfClassesSetup = new ArrayList<>(masterListOfClassesSetup);
                            listClassrom.clear();
                            for (HashMap<String, String> m : listOfClasses) {
                                listClassrom.add(m.get("Classroom_Name"));
                            }
                            spnClassroom.setAdapter(spinnerAdap2(listClassrom));
                            if (rClassWide.isChecked()) {
                                llSelectStudents.removeAllViews();
                                spnClassroom.setText("");
                            }else
                                display();

                        }
                    }
                });

            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Narrows listOfClasses, listClassrom and listOfClassesSetup to one branch and leaves the
     * masters unchanged. Example: class A in branch 1 and class B in branch 2, with branch 1
     * chosen, leaves only A and A's setup rows.
     */
    private void setClassroomBranch(String branchId){
        listOfClasses.clear();
        listOfClassesSetup.clear();
        listClassrom.clear();
        for(HashMap<String, String> m : masterListOfClasses){
            if(branchId.equalsIgnoreCase(m.get("Branch_Identifier"))){
                listOfClasses.add(m);
            }
        }

        // Setup rows are added in listOfClasses order, not in the sorted master order, and a
        // classroom with several setup rows adds all of them.
        for(HashMap<String, String> m : listOfClasses){
            listClassrom.add(m.get("Classroom_Name"));
            for(HashMap<String, String> s : masterListOfClassesSetup){
                if(m.get("Classroom_Identifier").equalsIgnoreCase(s.get("Classroom_Identifier"))){
                    listOfClassesSetup.add(s);
                }
            }
        }

        spnClassroom.setAdapter(spinnerAdap2(listClassrom));

        // A classroom chosen under the previous branch is dropped in class-wide mode. School-wide
        // and group modes redraw instead.
        if (rClassWide.isChecked()) {
            llSelectStudents.removeAllViews();
            spnClassroom.setText("");
        }else
            display();

    }

    /**
     * Returns the setup rows whose Classroom_Identifier appears in listOfClasses, in listOfClasses
     * order. The master's sort order is lost, and an empty listOfClasses gives an empty result.
     */
    private ArrayList<HashMap<String, String>> filterClassroomBranch(){
        ArrayList<HashMap<String, String>>  filteredMasterListOfClassesSetup = new ArrayList<>();
        for(HashMap<String, String> m : listOfClasses){
            for(HashMap<String, String> s : masterListOfClassesSetup){
                if(m.get("Classroom_Identifier").equalsIgnoreCase(s.get("Classroom_Identifier"))){
                    filteredMasterListOfClassesSetup.add(s);
                }
            }
        }
        return filteredMasterListOfClassesSetup;
    }

    /**
     * One click handler for the two date pickers, the next and back arrows, select-all, submit and
     * the three mode buttons, chosen by view id.
     */
    private OnClickListener listener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Each date picker writes straight into its EditText. The created date counts only
                // while relDate is shown.
                case R.id.imgdate:
                    DatePickerFragment frag2 = new DatePickerFragment();
                    frag2.setEditTextToDisplay(etCreatedDate);
                    frag2.show(getChildFragmentManager(), null);
                    break;
                case R.id.imgduedate:
                    DatePickerFragment frag = new DatePickerFragment();
                    frag.setEditTextToDisplay(edtDueDate);
                    frag.show(getChildFragmentManager(), null);
                    break;
                // Moves to the details step. The selection is not checked here: submitData sends
                // the user back if nothing is ticked.
                case R.id.next:
                    sGroup.setVisibility(View.GONE);
                    llSelectStudents.setVisibility(View.GONE);
                    chkSelectAll.setVisibility(View.GONE);
                    llDetails.setVisibility(View.VISIBLE);
                    imgNext.setVisibility(View.GONE);
                    imgBack.setVisibility(View.VISIBLE);
                    btnSubmit.setVisibility(View.VISIBLE);

                    // Only school-wide and class-wide modes write the count label.
                    if(rSchoolWide.isChecked())
                        tvNoSelected.setText("Number of classes selected : " + selectedStudentCount);
                    else if(rClassWide.isChecked())
                        tvNoSelected.setText("Number of students selected : " + selectedStudentCount);
                    break;
                case R.id.back:
                    sGroup.setVisibility(View.VISIBLE);
                    llSelectStudents.setVisibility(View.VISIBLE);
                    chkSelectAll.setVisibility(View.VISIBLE);
                    llDetails.setVisibility(View.GONE);
                    imgNext.setVisibility(View.VISIBLE);
                    imgBack.setVisibility(View.INVISIBLE);
                    btnSubmit.setVisibility(View.GONE);
                    break;

                // Select-all writes the ischecked flag into every row of the current mode's list,
                // sets the count to the full size or to zero, then redraws so the row boxes match.
                case R.id.chkselectall:
                    if(chkSelectAll.isChecked()){
                        if(rSchoolWide.isChecked()){
                            for (HashMap<String, String> m: listOfClassesSetup){
                                m.put("ischecked", "true");
                                selectedStudentCount = listOfClassesSetup.size();
                            }
                        }else if(rClassWide.isChecked()){
                            for (int i = 0; i < studentsData.length; i++){
                                HashMap<String, String> m = studentsData[i];
                                m.put("ischecked", "true");
                                studentsData[i] = m;
                            }
                            selectedStudentCount = studentsData.length;
                        }
                        chkSelectAll.setChecked(true);
                        display();

                    }else if(!chkSelectAll.isChecked()){
                        if(rSchoolWide.isChecked()){
                            for (HashMap<String, String> m: listOfClassesSetup){
                                m.put("ischecked", "false");
                                selectedStudentCount = 0;
                            }
                        }else if(rClassWide.isChecked()){
                            for (int i = 0; i < studentsData.length; i++){
                                HashMap<String, String> m = studentsData[i];
                                m.put("ischecked", "false");
                                studentsData[i] = m;
                            }
                            selectedStudentCount = 0;
                        }
                        chkSelectAll.setChecked(false);
                        display();
                    }
                    break;
                case R.id.btnsubmit:
                    validateScreenInfo();
                    break;
                case R.id.chksendnotification:
                    if (pref.getPERMISSION_SENDBILLNOTIFICATION()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.notification));
                        builder.setMessage(getString(R.string.pushmessage_bills));
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                chkSendNotification.setChecked(true);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                chkSendNotification.setChecked(false);
                            }
                        });

                        builder.show();
                    }else {
                        chkSendNotification.setChecked(false);
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.chksummarybill:
                    if (pref.getPERMISSION_SENDBILLNOTIFICATION()) {

                    }else {
                        chkSummaryBill.setChecked(false);
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                // School-wide mode hides the classroom and group pickers and redraws from
                // listOfClassesSetup, so classes ticked earlier stay ticked.
                case R.id.rb1:
                    chkSelectAll.setChecked(false);
                    spnClassroom.setVisibility(View.GONE);
                    imgClassroom.setVisibility(View.GONE);
                    relGroup.setVisibility(View.GONE);
                    display();
                    break;
                // Class-wide mode clears the rows; students appear once a classroom is picked.
                case R.id.rb2:
                    chkSelectAll.setChecked(false);
                    spnClassroom.setVisibility(View.VISIBLE);
                    imgClassroom.setVisibility(View.VISIBLE);
                    relGroup.setVisibility(View.GONE);
                    llSelectStudents.removeAllViews();
                    break;
                // Group mode shows the group picker and clears the rows until a group is picked.
                case R.id.rb3:
                    relGroup.setVisibility(View.VISIBLE);
                    chkSelectAll.setChecked(false);
                    spnClassroom.setVisibility(View.GONE);
                    imgClassroom.setVisibility(View.GONE);
                    llSelectStudents.removeAllViews();
                    break;
            }
        }
    };

    /**
     * Loads the classes that have invoice setup, for school-wide billing. Both lists are cleared
     * at once, so school-wide rows are empty until the callback fills them. A non-empty response
     * also enables the school-wide button.
     */
    private void getSetupClassInvoiceItems(String branchId){
        listOfClassesSetup.clear();
        masterListOfClassesSetup.clear();
        Map<String, String> postParam = new HashMap<String, String>();
        if(branchId.trim().length() > 0) {
            postParam.put("url", Constant.URL + "invoice_class_list?school_id=" + pref.getSchoolId() + "&branch_id=" + branchId);
        }else {
            postParam.put("url", Constant.URL + "invoice_class_list?school_id=" + pref.getSchoolId());
        }
        postParam.put("apiName", "getInvoiceClassList");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, postParam, false, getString(R.string.loading), new AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try{
                    JSONArray array = new JSONArray(result);
                    if(array.length() > 0){
                        for(int i = 0; i < array.length(); i++){
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject object = array.getJSONObject(i);
                            map.put("Classroom_Name", object.getString("Classroom_Name"));
                            map.put("Classroom_Identifier", object.getString("Classroom_Identifier"));
                            // Every class starts unticked.
                            map.put("ischecked", "false");
                            masterListOfClassesSetup.add(map);
                        }

                        // Sorted by name with plain String comparison, which is case sensitive:
                        // "Zeta" sorts before "alpha".
                        Collections.sort(masterListOfClassesSetup, new Comparator<HashMap<String, String >>() {
                            @Override
                            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                                return o1.get("Classroom_Name").compareTo(o2.get("Classroom_Name"));
                            }
                        });
                        // Keeps only classes that are in listOfClasses, so the setup rows follow
                        // the branch filter applied in getData. The working copy starts equal to
                        // the master.
                        masterListOfClassesSetup = new ArrayList<>(filterClassroomBranch());
                        listOfClassesSetup  = new ArrayList<>(masterListOfClassesSetup);
                        rSchoolWide.setEnabled(true);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /**
     * Loads class-scope items for one class, or for a comma-separated class list in group mode,
     * and fills classAmountMap and listOfClassInvoiceItems before loading the students. The class
     * id is part of the apiName.
     */
    private void getClassInvoiceItems(String classId){
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("url", Constant.URL+ "transaction/school_invoice_items?school_id="+pref.getSchoolId()+"&class_id="+classId+"&scope=class");
        postParam.put("apiName", "getInvoiceItem"+classId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, postParam, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try{
                    JSONArray array = new JSONArray(result);

                    // An empty array shows a message and leaves the previous maps as they were. A
                    // non-empty one replaces both.
                    if(array.length() > 0){
                        classAmountMap = new HashMap<>();
                        listOfClassInvoiceItems.clear();
                        for(int i =0; i < array.length(); i++){
                            JSONObject object = array.getJSONObject(i);

                            HashMap<String, String> map = new HashMap<>();
                            map.put("School_Invoice_Item_Identifier", object.getString("School_Invoice_Item_Identifier"));
                            map.put("School_Invoice_Item_Name", object.getString("School_Invoice_Item_Name"));
                            map.put("School_Invoice_Item_Description", object.getString("School_Invoice_Item_Description"));
                            map.put("GL_Account_Type_Identifier", object.getString("GL_Account_Type_Identifier"));
                            map.put("Group_Tag", object.getString("Group_Tag"));
                            map.put("Classroom_Identifier", object.getString("Classroom_Identifier"));
                            // A null class amount stops the whole load at the first such item, so
                            // no students are fetched until that setup is completed.
                            if (object.isNull("Class_Amount")) {
                                displayErrorAlert("No amount for " + object.getString("School_Invoice_Item_Name")+"\nKindly fix that at Setup Classroom Invoice Item");
                                return;
                            } else
                                map.put("Class_Amount", object.getString("Class_Amount"));

                            // Group billing spans several classes, so amounts are keyed per class and item
                            String uniq_id = object.getString("Classroom_Identifier")+"-"+object.getString("School_Invoice_Item_Identifier");

                            // The key format must match the lookup in submitData, which tests
                            // rGroup the same way when it prices each line.
                            if(rGroup.isChecked() ) {
                                classAmountMap.put(uniq_id, object.getDouble("Class_Amount"));
                            }else
                                classAmountMap.put(object.getString("School_Invoice_Item_Identifier"), object.getDouble("Class_Amount"));

                            // Group mode adds each item only once across classes; the per-class
                            // amounts stay separate in classAmountMap.
                            if(rGroup.isChecked()){
                                if(!Utils.isFound(map.get("School_Invoice_Item_Identifier"), listOfClassInvoiceItems, "School_Invoice_Item_Identifier"))
                                    listOfClassInvoiceItems.add(map);
                            }else
                                listOfClassInvoiceItems.add(map);
                        }
                        // Household mode keeps only the household's students; otherwise every
                        // student of the class is loaded.
                        if (listOfClassInvoiceItems.size() > 0) {
                            if(studentFromHouseHold.length() > 0)
                                getStudentsInvoiceHouseHold(classId);
                            else
                                getStudentsInvoice(classId);
                        }
                    }else{
                        displayMessage("No invoice setup for this class");
                    }
                }catch(Exception e)
                {
                    displayMessage("No invoice setup for this class");
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /**
     * Loads the students of the class or class list together with their own item lists, discounts
     * and optional flags. It fills studentsData and invoiceItemsPerStudent, then draws the rows.
     * Any parse failure shows the no-student message instead.
     */
    private void getStudentsInvoice(String classId) {
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("url", Constant.URL+ "transaction/school_invoice_items?school_id="+pref.getSchoolId()+"&class_id="+classId+"&scope=student");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, postParam, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try{
                    JSONArray array = new JSONArray(result);
                    if(array.length() > 0){
                        // The array is sized to the response, so every student returned gets a
                        // row.
                        studentsData = new HashMap[array.length()];
                        invoiceItemsPerStudent = new HashMap<>();
                        for(int i =0; i < array.length(); i++){
                            JSONObject object = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Student_Identifier", object.getString("Student_Identifier"));
                            // The key is spelled Frist_Name here and in display, and both must
                            // stay in step.
                            map.put("Frist_Name", object.getString("First_Name"));
                            map.put("Last_Name", object.getString("Last_Name"));
                            map.put("Middle_Name", object.getString("Middle_Name"));
                            map.put("Classroom_Identifier", object.getString("Classroom_Identifier"));

                            // Only the student passed from student accounts starts ticked.
                            if(linkedUIStudentId.equalsIgnoreCase(object.getString("Student_Identifier")))
                                map.put("ischecked", "true");
                            else
                                map.put("ischecked", "false");

                            // Each element wraps the item under School_Invoice_Item_List, while
                            // the discount and optional fields sit on the wrapper itself.
                            JSONArray invoiceItemsArray = object.getJSONArray("Student_Invoice_Lists");
                            HashMap [] newInvoiceItemsarray = new HashMap[invoiceItemsArray.length()];
                            for(int k = 0; k < invoiceItemsArray.length(); k++){
                                HashMap<String, String> invoiceItemsMap = new HashMap<>();
                                JSONObject invoiceItemsObject = invoiceItemsArray.getJSONObject(k);
                                JSONObject invoiceObject = invoiceItemsObject.getJSONObject("School_Invoice_Item_List");
                                invoiceItemsMap.put("School_Invoice_Item_Identifier", invoiceObject.getString("School_Invoice_Item_Identifier"));
                                invoiceItemsMap.put("School_Invoice_Item_Name", invoiceObject.getString("School_Invoice_Item_Name"));
                                invoiceItemsMap.put("GL_Account_Type_Identifier", invoiceObject.getString("GL_Account_Type_Identifier"));
                                invoiceItemsMap.put("School_Invoice_Item_Description", invoiceObject.getString("School_Invoice_Item_Description"));
                                invoiceItemsMap.put("Group_Tag", invoiceObject.getString("Group_Tag"));
                                invoiceItemsMap.put("Discount_Description", invoiceItemsArray.getJSONObject(k).getString("Discount_Description"));

                                // Null discount and optional fields are left out of the map rather
                                // than stored, so the submit step treats them as absent.
                                if (!invoiceItemsArray.getJSONObject(k).isNull("Item_Discount"))
                                    invoiceItemsMap.put("Discount", invoiceItemsArray.getJSONObject(k).getString("Item_Discount"));

                                if (!invoiceItemsArray.getJSONObject(k).isNull("Discount_Amount"))
                                    invoiceItemsMap.put("Discount_Amount", invoiceItemsArray.getJSONObject(k).getString("Discount_Amount"));

                                if(! invoiceItemsArray.getJSONObject(k).isNull("Optional"))
                                    invoiceItemsMap.put("Optional", invoiceItemsArray.getJSONObject(k).getString("Optional"));

                                newInvoiceItemsarray[k] = invoiceItemsMap;
                            }
                            studentsData[i] = map;
                            // Keyed by student id; if the response repeats an id, the later item
                            // list replaces the earlier one.
                            invoiceItemsPerStudent.put(object.getString("Student_Identifier"), newInvoiceItemsarray);
                        }
                        display();
                    }else{
                        displayMessage("No student setup for this class");
                    }
                }catch(Exception e){
                    displayMessage("No student setup for this class");
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /**
     * Sends the same request as getStudentsInvoice but keeps only students whose id is in
     * studentFromHouseHold, all ticked. The kept students are collected in a list first because
     * their number is known only when the loop ends.
     */
    private void getStudentsInvoiceHouseHold(String cls) {

        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("url", Constant.URL+ "transaction/school_invoice_items?school_id="+pref.getSchoolId()+"&class_id="+cls+"&scope=student");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, postParam, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try{
                    JSONArray array = new JSONArray(result);
                    // Example: "12,15" gives the ids 12 and 15. Ids are compared as exact strings,
                    // so a space after a comma would stop a match.
                    List<String> houseHoldIds = Arrays.asList(studentFromHouseHold.split(","));
                    List<HashMap<String, String>> studentList = new ArrayList<>();

                    if(array.length() > 0){
                        invoiceItemsPerStudent = new HashMap<>();
                        for(int i =0; i < array.length(); i++){
                            JSONObject object = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Student_Identifier", object.getString("Student_Identifier"));
                            map.put("Frist_Name", object.getString("First_Name"));
                            map.put("Last_Name", object.getString("Last_Name"));
                            map.put("Middle_Name", object.getString("Middle_Name"));
                            map.put("Classroom_Identifier", object.getString("Classroom_Identifier"));

                            // Only the household's students are listed, and they start selected
                            if(houseHoldIds.contains(object.getString("Student_Identifier"))){
                                map.put("ischecked", "true");
                            }else if(studentFromHouseHold.trim().length() > 0 && !houseHoldIds.contains(object.getString("Student_Identifier"))){
                                continue;
                            }else {
                                map.put("ischecked", "false");
                            }

                            JSONArray invoiceItemsArray = object.getJSONArray("Student_Invoice_Lists");
                            HashMap [] newInvoiceItemsarray = new HashMap[invoiceItemsArray.length()];
                            for(int k = 0; k < invoiceItemsArray.length(); k++){
                                HashMap<String, String> invoiceItemsMap = new HashMap<>();
                                JSONObject invoiceItemsObject = invoiceItemsArray.getJSONObject(k);
                                JSONObject invoiceObject = invoiceItemsObject.getJSONObject("School_Invoice_Item_List");
                                invoiceItemsMap.put("School_Invoice_Item_Identifier", invoiceObject.getString("School_Invoice_Item_Identifier"));
                                invoiceItemsMap.put("School_Invoice_Item_Name", invoiceObject.getString("School_Invoice_Item_Name"));
                                invoiceItemsMap.put("GL_Account_Type_Identifier", invoiceObject.getString("GL_Account_Type_Identifier"));
                                invoiceItemsMap.put("School_Invoice_Item_Description", invoiceObject.getString("School_Invoice_Item_Description"));
                                invoiceItemsMap.put("Group_Tag", invoiceObject.getString("Group_Tag"));
                                invoiceItemsMap.put("Discount_Description", invoiceItemsArray.getJSONObject(k).getString("Discount_Description"));

                                if (!invoiceItemsArray.getJSONObject(k).isNull("Item_Discount"))
                                    invoiceItemsMap.put("Discount", invoiceItemsArray.getJSONObject(k).getString("Item_Discount"));

                                if (!invoiceItemsArray.getJSONObject(k).isNull("Discount_Amount"))
                                    invoiceItemsMap.put("Discount_Amount", invoiceItemsArray.getJSONObject(k).getString("Discount_Amount"));

                                if(! invoiceItemsArray.getJSONObject(k).isNull("Optional"))
                                    invoiceItemsMap.put("Optional", invoiceItemsArray.getJSONObject(k).getString("Optional"));

                                newInvoiceItemsarray[k] = invoiceItemsMap;
                            }
                            studentList.add(map);
                            invoiceItemsPerStudent.put(object.getString("Student_Identifier"), newInvoiceItemsarray);
                        }

                        studentsData = new HashMap[studentList.size()];
                        for(int i = 0; i < studentList.size(); i++){
                            studentsData[i] = studentList.get(i);
                        }
                        display();
                    }else{
                        displayMessage("No student setup for this class");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    displayMessage("No student setup for this class");
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /**
     * Copies the shared term list, builds the name list and preselects SchoolTerm.currentTermIndex
     * when it is not -1. validateScreenInfo later requires the field to hold one of these names.
     */
    private void setTerm(){
        listOfSchoolTerm =  new ArrayList<>(SchoolTerm.listOfSchoolTerm);
        listSchoolTerm.clear();
        for(HashMap<String, String> m: listOfSchoolTerm)
            listSchoolTerm.add(m.get("Term_Name"));

        if(SchoolTerm.currentTermIndex > -1)
            spSchoolTerm.setText(listSchoolTerm.get(SchoolTerm.currentTermIndex));

        spSchoolTerm.setAdapter(spinnerAdap2(listSchoolTerm));

    }

    /**
     * Reads groups from the cache and keeps only those of type Student. The picker is wired only
     * when at least one group remains. An empty cache array shows a failure toast.
     */
    private void getSchoolGroup(){
        listOfGroups.clear();
        try{
            JSONArray array = new JSONArray(pref.getGroupCache());
            if(array.length() > 0){
                for(int i = 0; i < array.length(); i++){
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject object = array.getJSONObject(i);
                    if(object.getString("Group_Type").equalsIgnoreCase("Student")) {
                        map.put("School_Group_Identifier", object.getString("School_Group_Identifier"));
                        map.put("Group_Name", object.getString("Group_Name"));
                        map.put("Group_Type", object.getString("Group_Type"));
                        map.put("Group_Description", object.getString("Group_Description"));
                        listOfGroups.add(map);
                    }
                }
            }else{
                Utils.showToast(getActivity(), getString(R.string.fail_group));
            }

            if(listOfGroups.size() > 0)
                setSchoolGroup();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills the group picker; choosing a listed name starts getStudentGroup.
     */
    private void setSchoolGroup(){
        listGroup.clear();
        for(HashMap<String, String> m: listOfGroups) {
            listGroup.add(m.get("Group_Name"));
        }
        spGroup.setAdapter(spinnerAdap2(listGroup));

        spGroup.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(listGroup.contains(spGroup.getText().toString()))
                    getStudentGroup();
            }
        });
    }

    /**
     * Looks up the chosen group's id by name and asks the server for its students. Their distinct
     * classrooms become a comma list for getClassInvoiceItems. Example: students in classes 3, 3
     * and 7 give "3,7".
     */
    private void getStudentGroup(){
        Map<String, String> postParam = new HashMap<String, String>();
        String group_id = listOfGroups.get(listGroup.indexOf(spGroup.getText().toString())).get("School_Group_Identifier");
        postParam.put("url", Constant.URL + "school/groups?group_id=" + group_id + "&class_school_id=" + pref.getSchoolId());
        postParam.put("apiName", "getStudentGroup" + group_id);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, postParam, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    StringBuilder sb = new StringBuilder();
                    JSONObject obj = new JSONObject(result);
                    JSONArray array = obj.getJSONArray("Students");
                    // clsIdList keeps classrooms in order of first appearance and stops
                    // duplicates.
                    List<String> clsIdList =  new ArrayList<>();
                    if(array.length() > 0){
                        for(int i = 0; i < array.length(); i++){
                            JSONObject student = array.getJSONObject(i);
                            if(!clsIdList.contains(student.getString("Classroom_Identifier"))){
                                clsIdList.add(student.getString("Classroom_Identifier"));
                                sb.append(student.getString("Classroom_Identifier"));
                                sb.append(",");
                            }
                        }
                    }

                    if(sb.toString().length() > 0){
                        // Drops the trailing comma. The length check above ensures at least one id
                        // is present.
                        String classrooms = sb.toString().substring(0, sb.toString().length() - 1);
                        getClassInvoiceItems(classrooms);
                    }else{
                        displayMessage(getString(R.string.fail_record));
                    }

                } catch (Exception e) {
                    // A response that is not the expected object is shown as a toast instead of
                    // rows.
                    e.printStackTrace();
                    Utils.showToast(getActivity(), result);
                }
            }

            @Override
            public void onFailed(String result) {
                Utils.showToast(getActivity(), result);
            }
        });
    }

    /**
     * Redraws the selection rows for the current mode from studentsData or listOfClassesSetup and
     * recounts selectedStudentCount from the ischecked flags. Each row's click listener writes the
     * flag back into the shared map, so ticks survive later redraws.
     */
    private void display() {
        llSelectStudents.removeAllViews();
        chkSelectAll.setVisibility(View.VISIBLE);
        selectedStudentCount = 0;
        LayoutInflater inflater = getActivity().getLayoutInflater();

        if(rClassWide.isChecked() || rGroup.isChecked()){

                for (int i = 0; i < (studentsData.length); i++) {
                    final HashMap<String, String> studentInfoMap = studentsData[i];
                    View view = inflater.inflate(R.layout.rowbulkstudentbilling, llSelectStudents, false);
                    // The tag is the row's index in studentsData, read back in the click listener
                    // to store the map in the same slot.
                    view.setTag(i);
                    final CheckBox tvName = (CheckBox) view.findViewById(R.id.tvname);
                    // getText is applied only to the middle name; the first and last names are
                    // used as stored.
                    tvName.setText(studentInfoMap.get("Frist_Name") + " " + getText(studentInfoMap.get("Middle_Name")) + " " + studentInfoMap.get("Last_Name"));

                    // Select-all turns on only when the running count reaches the array length:
                    // with 3 students all ticked, it turns on at the third row.
                    if (studentInfoMap.get("ischecked").equalsIgnoreCase("true")) {
                        tvName.setChecked(true);
                        selectedStudentCount++;
                        if(selectedStudentCount == studentsData.length)
                            chkSelectAll.setChecked(true);
                    }

                    tvName.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // view here is this row's own layout, captured by the listener, not
                            // the fragment's root view.
                            int tag = (int) view.getTag();

                            // Ticking adds one and may turn select-all on. Unticking subtracts one
                            // and turns select-all off.
                            if (tvName.isChecked()) {
                                selectedStudentCount++;
                                studentInfoMap.put("ischecked", "true");
                                studentsData[tag] = studentInfoMap;
                                if(selectedStudentCount == studentsData.length)
                                    chkSelectAll.setChecked(true);
                            } else {
                                studentInfoMap.put("ischecked", "false");
                                selectedStudentCount--;
                                if(chkSelectAll.isChecked())
                                    chkSelectAll.setChecked(false);

                                studentsData[tag] = studentInfoMap;
                            }
                        }
                    });
                    llSelectStudents.addView(view);
            }
        }


        // School-wide rows show class names and change the ischecked flag in listOfClassesSetup
        // directly.
        if(rSchoolWide.isChecked()){

                for (int i = 0; i < listOfClassesSetup.size(); i++) {
                    View view = inflater.inflate(R.layout.rowbulkstudentbilling, llSelectStudents, false);
                    view.setTag(i);
                    final CheckBox tvName = (CheckBox) view.findViewById(R.id.tvname);
                    tvName.setText(listOfClassesSetup.get(i).get("Classroom_Name"));

                    if (listOfClassesSetup.get(i).get("ischecked").equalsIgnoreCase("true")) {
                        tvName.setChecked(true);
                        selectedStudentCount++;

                        if(selectedStudentCount == listOfClassesSetup.size())
                            chkSelectAll.setChecked(true);
                    }

                    tvName.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int tag = (int) view.getTag();

                            if (tvName.isChecked()) {
                                selectedStudentCount++;
                                listOfClassesSetup.get(tag).put("ischecked", "true");
                                if(selectedStudentCount == listOfClassesSetup.size())
                                    chkSelectAll.setChecked(true);

                            } else {
                                listOfClassesSetup.get(tag).put("ischecked", "false");
                                selectedStudentCount--;
                                if(chkSelectAll.isChecked())
                                    chkSelectAll.setChecked(false);

                            }


                        }
                    });
                    llSelectStudents.addView(view);
                }
        }
    }

    /**
     * Checks the details in a fixed order and shows one toast for the first failure. submitData
     * runs only when every check passes.
     */
    private void validateScreenInfo() {
        String duedate = edtDueDate.getText().toString().trim();
        String notes = edtComment.getText().toString().trim();
        String schoolterm = spSchoolTerm.getText().toString();

        // A listed branch must be chosen unless SchoolBranch.hasAllBranches is set.
        if (SchoolBranch.hasAllBranches || listBranch.contains(spBranch.getText().toString())){

            // The checks run in order: currency, due date present, date valid, date not passed,
            // term, revenue account, then comment. Only the first failure is reported.
            if (currencyIndex <= -1) {
                llSelectStudents.setVisibility(View.GONE);
                chkSelectAll.setVisibility(View.GONE);
                llDetails.setVisibility(View.VISIBLE);
                spnCurrency.requestFocus();
                Utils.showToast(getActivity(), getResources().getStringArray(R.array.currencyarray)[0]);
            } else if (duedate.length() == 0) {
                llSelectStudents.setVisibility(View.GONE);
                chkSelectAll.setVisibility(View.GONE);
                llDetails.setVisibility(View.VISIBLE);
                edtDueDate.requestFocus();
                Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.billduedate));
            } else if (Utils.chkUIDateIsValid(duedate) == false) {
                llSelectStudents.setVisibility(View.GONE);
                chkSelectAll.setVisibility(View.GONE);
                llDetails.setVisibility(View.VISIBLE);
                edtDueDate.requestFocus();
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            } else if (Utils.chkDatePassed(duedate)) {
                llSelectStudents.setVisibility(View.GONE);
                chkSelectAll.setVisibility(View.GONE);
                llDetails.setVisibility(View.VISIBLE);
                edtDueDate.requestFocus();
                Utils.showToast(getActivity(), getString(R.string.date_passed));
            } else if(!listSchoolTerm.contains(schoolterm)){
                Utils.showToast(getActivity(), getString(R.string.select_school_term));
                spSchoolTerm.requestFocus();
            }else if(revenueAccountTypeIndex <= -1){
                spnRevenueAccountType.requestFocus();
                Utils.showToast(getActivity(), getString(R.string.select_revenue_account));
            }else if(notes.length() == 0){
                llSelectStudents.setVisibility(View.GONE);
                chkSelectAll.setVisibility(View.GONE);
                llDetails.setVisibility(View.VISIBLE);
                edtComment.requestFocus();
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.comments));
            }else{
                submitData();
            }
        }else{
            llSelectStudents.setVisibility(View.VISIBLE);
            chkSelectAll.setVisibility(View.VISIBLE);
            llDetails.setVisibility(View.GONE);
            spBranch.requestFocus();
            Utils.showToast(getActivity(), getString(R.string.select_branch));
        }
    }

    /**
     * Turns the selection into bill JSON. School-wide builds one object for all ticked classes.
     * Class and group modes build one object per ticked student, with priced items, inside
     * Array_List. The result is either posted or held in objArrear for the balance and advance
     * steps. A JSONException anywhere ends the submit without a message.
     */
    private void submitData() {
        try {
            String schoolTerm = spSchoolTerm.getText().toString();
            // validateScreenInfo has already checked the term name, so this index is not -1 here.
            int schoolTermIndex = listSchoolTerm.indexOf(schoolTerm);

            balAdvanceType= "";
            // balAdvanceType is reset first, so a value from an earlier submit in the other mode
            // cannot leak into the URLs.
            if(rSchoolWide.isChecked()){
                selectedClassroom.clear();
                    JSONArray array = new JSONArray();
                    for(int  i = 0; i < listOfClassesSetup.size(); i++){
                        if(listOfClassesSetup.get(i).get("ischecked").equalsIgnoreCase("true")){
                            // Classroom ids go into the JSON as integers, while selectedClassroom
                            // keeps them as strings for the balance and advance URLs.
                            array.put(Integer.valueOf(listOfClassesSetup.get(i).get("Classroom_Identifier")));
                            selectedClassroom.add(listOfClassesSetup.get(i).get("Classroom_Identifier"));
                        }
                    }

                    JSONObject objBill = new JSONObject();
                    // With no class ticked, objBill stays empty, and the length test below reports
                    // a missing class.
                    if(array.length() > 0){

                        objBill.put("Currency_Identifier", Integer.parseInt(listOfCurrencies.get(currencyIndex).get("Currency_Identifier")));
                        objBill.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
                        objBill.put("Due_Date", Utils.getFormatDateAPI(edtDueDate.getText().toString()));
                        objBill.put("Bill_Status", "Unpaid");
                        objBill.put("Payer_Payee", "Legal Guardian");
                        objBill.put("Created_By", pref.getName());
                        objBill.put("Updated_By", pref.getName());

                        if(chkTag.isChecked())
                            objBill.put("is_tag", "true");
                        else
                            objBill.put("is_tag", "false");

                        objBill.put("User_Identifier", pref.getUserId());
                        objBill.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(schoolTermIndex).get("School_Term_Identifier")));
                        objBill.put("Transaction_Description", edtComment.getText().toString());
                        objBill.put("Trasaction_Type", "Student Bill");
                        objBill.put("Transacted_By", pref.getUserName());
                        objBill.put("GL_Account_Type_Identifier", Integer.parseInt(listofRevenueType.get(revenueAccountTypeIndex).get("GL_Account_Type_Identifier")));

                        // Branch_Identifier is sent only when the branch field holds a listed
                        // name.
                        if(listBranch.contains(spBranch.getText().toString())){
                            String branchName = spBranch.getText().toString();
                            objBill.put("Branch_Identifier", listOfBranch.get(listBranch.indexOf(branchName)).get("Branch_Identifier"));
                        }

                        // Created date: the edited date if it lies within the term, otherwise the term start or end
                        try {
                            // Dates are compared as dd/MM/yyyy: date1 is today, date2 the term
                            // start, date3 the term end. For a term from 01/01 to 31/03, an edited
                            // 15/02 is kept. An edited 15/05 falls back to 01/01 if today is
                            // before the term, to 31/03 if today is after it, and to no
                            // Created_Datetime if today lies inside the term. A parse failure also
                            // leaves the key out.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                            Date date1 = dateFormat.parse(Utils.getCurrentDateUI());
                            int sTermIndex = listSchoolTerm.indexOf(spSchoolTerm.getText().toString());
                            strNextTermDate = listOfSchoolTerm.get(sTermIndex).get("Begin_Date");
                            String strEnddate = listOfSchoolTerm.get(sTermIndex).get("End_Date");
                            if (strNextTermDate.trim().length() > 0) {
                                strNextTermDate = Utils.getDateForAPP(strNextTermDate);
                                strEnddate = Utils.getDateForAPP(strEnddate);
                            }
                            Date date2 = dateFormat.parse(strNextTermDate);
                            Date date3 = dateFormat.parse(strEnddate);

                            // With the date row hidden, only a term that has not started yet
                            // changes the created date, to the term's first day.
                            if(relDate.getVisibility() == View.VISIBLE) {
                                if (!Utils.chkUIDateIsValid(etCreatedDate.getText().toString())) {
                                    if (date1.before(date2)) {
                                        objBill.put("Created_Datetime", Utils.sendDateToApi(strNextTermDate));
                                    }
                                } else {
                                    Date date4 = dateFormat.parse(etCreatedDate.getText().toString());
                                    if ((date4.after(date2) || date4.equals(date2)) && (date4.before(date3) || date4.equals(date3))) {
                                        objBill.put("Created_Datetime", Utils.sendDateToApi(etCreatedDate.getText().toString()));
                                    }else {
                                        if (date1.before(date2)) {
                                            objBill.put("Created_Datetime", Utils.sendDateToApi(strNextTermDate));
                                        } else if (date1.after(date3)) {
                                            objBill.put("Created_Datetime", Utils.sendDateToApi(strEnddate));
                                        }
                                    }
                                }
                            } else {
                                if(date1.before(date2)){
                                    objBill.put("Created_Datetime", Utils.sendDateToApi(strNextTermDate));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(chkSendNotification.isChecked())
                            objBill.put("Send_Notification", 1);
                        else
                            objBill.put("Send_Notification",0);

                        if(chkSummaryBill.isChecked())
                            objBill.put("Show_Bill_On_Invoice", 1);
                        else
                            objBill.put("Show_Bill_On_Invoice", 0);

                        if(chkVisible.isChecked())
                            objBill.put("Status", "Active");
                        else
                            objBill.put("Status", "Inactive");

                        if(listBillType.contains(spBillType.getText().toString()))
                            objBill.put("Transaction_Category", spBillType.getText().toString());

                        objBill.put("Transaction_Scope", "classroom");
                        objBill.put("Classroom_Identifier", array);
                        objBill.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Bulk Student Billing"));
                    }

                // Balance forward is handled first. The advance step is reached afterwards from
                // getStudentBalance or the balance dialog, so both can apply to one bill.
                if(objBill.length() > 0){
                    // Either box routes here; chkItemBalance also adds detail=1 to the balance
                    // request.
                    if(chkBalanceForward.isChecked() || chkItemBalance.isChecked()){
                        objArrear = objBill;
                        balAdvanceType= "Class wide";
                        getStudentBalance();
                    }else if(chkApplyAdvancePayment.isChecked() || chkItemAdvance.isChecked()){
                        objArrear = objBill;
                        balAdvanceType= "Class wide";
                        getStudentAdvanceBalance();
                    }else{
                        callApi(objBill);
                    }
                } else {
                    llDetails.setVisibility(View.GONE);
                    llSelectStudents.setVisibility(View.VISIBLE);
                    chkSelectAll.setVisibility(View.VISIBLE);
                    displayMessage(getString(R.string.selectclassroom));
                }

            }else if(rClassWide.isChecked() || rGroup.isChecked()){

                    selectedStudent.clear();
                    JSONObject objBill = new JSONObject();
                    // The outer object carries only Transacted_By and, once filled, Array_List
                    // with one bill per ticked student.
                    objBill.put("Transacted_By", pref.getUserName());

                    JSONArray array = new JSONArray();
                    for (int i = 0; i < studentsData.length; i++) {
                        if (studentsData[i].get("ischecked").equalsIgnoreCase("true")) {
                            selectedStudent.add( studentsData[i].get("Student_Identifier"));
                            JSONObject objBillCls = new JSONObject();
                            JSONArray arrayItems = new JSONArray();

                            Double ttlAmt = 0.00;

                            // The lines come from the student's own item list, not the class list,
                            // so per-student discounts and optional flags apply.
                            HashMap [] invoiceItemsArray = invoiceItemsPerStudent.get(studentsData[i].get("Student_Identifier"));

                            objBillCls.put("Currency_Identifier", Integer.parseInt(listOfCurrencies.get(currencyIndex).get("Currency_Identifier")));
                            objBillCls.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
                            objBillCls.put("Due_Date", Utils.getFormatDateAPI(edtDueDate.getText().toString()));
                            objBillCls.put("Bill_Status", "Unpaid");
                            objBillCls.put("Payer_Payee", "Legal Guardian");
                            objBillCls.put("Created_By", pref.getName());
                            objBillCls.put("Updated_By", pref.getName());
                            objBillCls.put("User_Identifier", pref.getUserId());
                            objBillCls.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(schoolTermIndex).get("School_Term_Identifier")));
                            objBillCls.put("Transaction_Description", edtComment.getText().toString());
                            objBillCls.put("Trasaction_Type", "Student Bill");
                            objBillCls.put("GL_Account_Type_Identifier", Integer.parseInt(listofRevenueType.get(revenueAccountTypeIndex).get("GL_Account_Type_Identifier")));
                            // Student_Identifier is sent as an integer; addArrears and
                            // addAdvancePayment later read it back with getString to match rows.
                            objBillCls.put("Student_Identifier", Integer.valueOf(studentsData[i].get("Student_Identifier")));

                            // Created date: the edited date if it lies within the term, otherwise the term start or end
                            try {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                                Date date1 = dateFormat.parse(Utils.getCurrentDateUI());
                                int sTermIndex = listSchoolTerm.indexOf(spSchoolTerm.getText().toString());
                                strNextTermDate = listOfSchoolTerm.get(sTermIndex).get("Begin_Date");
                                String strEnddate = listOfSchoolTerm.get(sTermIndex).get("End_Date");
                                if (strNextTermDate.trim().length() > 0) {
                                    strNextTermDate = Utils.getDateForAPP(strNextTermDate);
                                    strEnddate = Utils.getDateForAPP(strEnddate);
                                }
                                Date date2 = dateFormat.parse(strNextTermDate);
                                Date date3 = dateFormat.parse(strEnddate);

                                if(relDate.getVisibility() == View.VISIBLE) {
                                    if (!Utils.chkUIDateIsValid(etCreatedDate.getText().toString())) {
                                        if (date1.before(date2)) {
                                            objBillCls.put("Created_Datetime", Utils.sendDateToApi(strNextTermDate));
                                        }
                                    } else {
                                        Date date4 = dateFormat.parse(etCreatedDate.getText().toString());
                                        if ((date4.after(date2) || date4.equals(date2)) && (date4.before(date3) || date4.equals(date3))) {
                                            objBillCls.put("Created_Datetime", Utils.sendDateToApi(etCreatedDate.getText().toString()));
                                        }else {
                                            if (date1.before(date2)) {
                                                objBillCls.put("Created_Datetime", Utils.sendDateToApi(strNextTermDate));
                                            } else if (date1.after(date3)) {
                                                objBillCls.put("Created_Datetime", Utils.sendDateToApi(strEnddate));
                                            }
                                        }
                                    }
                                } else {
                                    if(date1.before(date2)){
                                        objBillCls.put("Created_Datetime", Utils.sendDateToApi(strNextTermDate));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if(chkSendNotification.isChecked())
                                objBillCls.put("Send_Notification", 1);
                            else
                                objBillCls.put("Send_Notification", 0);

                            if(chkSummaryBill.isChecked())
                                objBillCls.put("Show_Bill_On_Invoice", 1);
                            else
                                objBillCls.put("Show_Bill_On_Invoice", 0);

                            if(chkVisible.isChecked())
                                objBillCls.put("Status", "Active");
                            else
                                objBillCls.put("Status", "Inactive");

                            if(listBillType.contains(spBillType.getText().toString()))
                                objBillCls.put("Transaction_Category", spBillType.getText().toString());

                            // For each item: the price comes from classAmountMap, then any
                            // discount applies, then optional zeroing, then the line is added to
                            // the total.
                            for(int k = 0; k < invoiceItemsArray.length; k++) {
                                JSONObject objItems = new JSONObject();
                                Double amountPerItem  = 0.00;
                                HashMap<String, String> map = invoiceItemsArray[k];
                                String groupTagIdentifier = map.get("Group_Tag");
                                objItems.put("GL_Item_Name", map.get("School_Invoice_Item_Name"));
                                // Group mode looks the price up by the student's class and the
                                // item, the same key that getClassInvoiceItems stored.
                                if(rGroup.isChecked()){
                                    String uniq_id = studentsData[i].get("Classroom_Identifier")+"-"+map.get("School_Invoice_Item_Identifier");
                                    amountPerItem  = classAmountMap.get(uniq_id);
                                    objItems.put("GL_Item_Amount", amountPerItem);
                                }else {
                                    amountPerItem  = classAmountMap.get(map.get("School_Invoice_Item_Identifier"));
                                    objItems.put("GL_Item_Amount", amountPerItem);
                                }
                                // An item without a class amount stops the submit with an alert,
                                // and nothing is posted for any student.
                                if(amountPerItem == null){
                                    displayErrorAlert("No amount for " + map.get("School_Invoice_Item_Name")+"\nKindly fix that at Setup Classroom Invoice Item");
                                    return;
                                }

                                // A non-blank discount description replaces the item description
                                // on the line.
                                if(getText(map.get("Discount_Description")).trim().length() > 0){
                                    objItems.put("GL_Item_Description", map.get("Discount_Description"));
                                }else {
                                    objItems.put("GL_Item_Description", map.get("School_Invoice_Item_Description"));
                                }

                                objItems.put("School_Invoice_Item_Identifier", Integer.parseInt(map.get("School_Invoice_Item_Identifier")));
                                objItems.put("Currency_Identifier", Integer.parseInt(listOfCurrencies.get(currencyIndex).get("Currency_Identifier")));

                                // With a blank tag, JSONObject.put with a null value leaves
                                // Group_Tag out of the line.
                                if(getText(groupTagIdentifier).trim().length() > 0){
                                    objItems.put("Group_Tag", groupTagIdentifier);
                                }else{
                                    objItems.put("Group_Tag", null);
                                }

                                // Discount is a percentage. Amount 500 with Discount 10 gives dis
                                // 0.1, a line amount of 450.0 and a Discount of 50.0, both rounded
                                // to cents by Math.round of the value times 100. Discount is used
                                // when both discount fields are present.
                                if(map.containsKey("Discount") && map.get("Discount") != null){
                                    Double amt = Double.valueOf(convertNullToZerp(String.valueOf(amountPerItem)));
                                    Double dis = Double.valueOf(map.get("Discount")) / 100;
                                    Double discounted = (amt -  (dis * amt));
                                    discounted = (Math.round(discounted.doubleValue() * 100))/100.0d;

                                    objItems.put("GL_Item_Amount", discounted);

                                    Double disAmt = (Math.round(dis * amt  * 100)/100.0d);
                                    objItems.put("Discount", disAmt);
                                }else if(map.containsKey("Discount_Amount") && map.get("Discount_Amount") != null){
                                    Double amt = Double.valueOf(convertNullToZerp(String.valueOf(amountPerItem)));
                                    Double dis = Double.valueOf(map.get("Discount_Amount"));
                                    Double discounted = (amt -  dis);

                                    objItems.put("GL_Item_Amount", discounted);
                                    objItems.put("Discount", dis);
                                }

                                // An optional item is zeroed after any discount, so it adds
                                // nothing to the total. Its description shows the currency symbol
                                // and the class amount for the student's item.
                                if(map.containsKey("Optional") && map.get("Optional").equalsIgnoreCase("1")){
                                    objItems.put("GL_Item_Description", "Opt & Excluded from Bill -( "+spnCurrency.getText().toString()+" " + amountPerItem +" )");
                                    objItems.put("GL_Item_Amount", 0);

                                }

                                // The total reads the line's final amount, after discount and
                                // optional zeroing.
                                ttlAmt += objItems.getDouble("GL_Item_Amount");
                                arrayItems.put(objItems);
                            }
                            if(chkTag.isChecked())
                                objBillCls.put("is_tag", "true");
                            else
                                objBillCls.put("is_tag", "false");

                            objBillCls.put("Transaction_Scope", "student");
                            // Rounded to cents: 1234.567 gives round(123456.7) = 123457, and
                            // dividing by 100 gives 1234.57.
                            ttlAmt = (Math.round(ttlAmt * 100))/100.0d;
                            objBillCls.put("Amount", ttlAmt);
                            objBillCls.put("items", arrayItems);
                            objBillCls.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Bulk Student Billing"));
                            array.put(objBillCls);
                        }
                    }

                    // With no student ticked, the user is sent back to the selection step with a
                    // message.
                    if (array.length() > 0) {
                        objBill.put("Array_List", array);
                        // Same routing as the school-wide branch, with type Student so the balance
                        // and advance calls use selectedStudent.
                        if(chkBalanceForward.isChecked() || chkItemBalance.isChecked()) {
                            objArrear = objBill;
                            balAdvanceType= "Student";
                            getStudentBalance();
                        }else if(chkApplyAdvancePayment.isChecked() || chkItemAdvance.isChecked()){
                            objArrear = objBill;
                            balAdvanceType= "Student";
                            getStudentAdvanceBalance();
                        }else{
                            callApi(objBill);
                        }
                    }else{
                        llDetails.setVisibility(View.GONE);
                        llSelectStudents.setVisibility(View.VISIBLE);
                        chkSelectAll.setVisibility(View.VISIBLE);
                        displayMessage(getString(R.string.select_student));
                }
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Asks the server for unpaid balances of the selected classes or students in the chosen
     * currency. Rows found open the balance dialog. With none, both balance boxes are cleared and
     * the flow goes on to the advance step or posts objArrear.
     */
    private void getStudentBalance() {
        listOfStudentBalance.clear();
        StringBuilder sb = new StringBuilder();

        Map<String, String> postParam = new HashMap<String, String>();
        String currencyId = listOfCurrencies.get(currencyIndex).get("Currency_Identifier");
        String currencySymbol = listOfCurrencies.get(currencyIndex).get("Currency_Short_Symbol");
        // Example for two students with item-level balance:
        // type=Student&curr_id=2&array_id=12|15&detail=1. The ids are joined with pipes and the
        // last pipe is cut off.
        String url = Constant.URL + "student_arrears?type=" + balAdvanceType + "&curr_id=" + currencyId;

        if(balAdvanceType.equalsIgnoreCase("Class wide")) {
            for (String s : selectedClassroom) {
                sb.append(s);
                sb.append("|");
            }
        }
        else if(balAdvanceType.equalsIgnoreCase("student")){
            for (String s : selectedStudent) {
                sb.append(s);
                sb.append("|");
            }
        }

        url = url + "&array_id=" + sb.toString().substring(0, sb.toString().length() - 1);

        // detail=1 asks for one row per brought-forward line item instead of one per student.
        if(chkItemBalance.isChecked()) {
            url = url + "&detail=1";
        }

        postParam.put("url", url);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, postParam, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    if (array.length() > 0) {

                        for (int i = 0; i < array.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject object = array.getJSONObject(i);
                            map.put("First_Name", object.getString("First_Name"));
                            map.put("Middle_Name", object.getString("Middle_Name"));
                            map.put("Last_Name", object.getString("Last_Name"));
                            map.put("Currency_Short_Symbol", currencySymbol);

                            // Take the arrears column matching the selected currency; skip rows in other currencies
                            if(getText(currencyId).equalsIgnoreCase(object.getString("Foreign_Currency_Identifier_1"))) {
                                map.put("Arrears", convertNullToZerp(object.getString("Arrears_Currency_1_Amt")));
                            }
                            else if(getText(currencyId).equalsIgnoreCase(object.getString("Foreign_Currency_Identifier_2"))){
                                map.put("Arrears", convertNullToZerp(object.getString("Arrears_Currency_2_Amt")));
                            }
                            else if(getText(currencyId).equalsIgnoreCase(object.getString("Foreign_Currency_Identifier_3"))){
                                map.put("Arrears", convertNullToZerp(object.getString("Arrears_Currency_3_Amt")));
                            }else if(getText(currencyId).equalsIgnoreCase(object.getString("Base_Currency_Identifier"))){
                                map.put("Arrears", convertNullToZerp(object.getString("Arrears_Base_Currency_Amt")));
                            }else
                                continue;

                            map.put("BF_Line_Item_Identifier", object.getString("BF_Line_Item_Identifier"));
                            map.put("Line_Item_Description", object.getString("Line_Item_Description"));
                            map.put("Student_Identifier", object.getString("Student_Identifier"));
                            map.put("Classroom_Name", object.getString("Classroom_Name"));
                            map.put("Classroom_Identifier", object.getString("Classroom_Identifier"));

                            map.put("isSelected", "false");
                            listOfStudentBalance.add(map);
                        }
                    }
                } catch (Exception e) {
                    displayErrorAlert(result);
                }

                if (listOfStudentBalance.size() > 0)
                    setStudentBalance();
                else{
                    // Clearing both boxes here also means the review prompt later treats the bill
                    // as one without balance forward.
                    Utils.showToast(getActivity(), "There are no unpaid bills for the selected student(s)");
                    chkItemBalance.setChecked(false);
                    chkBalanceForward.setChecked(false);
                    if(chkApplyAdvancePayment.isChecked()|| chkItemAdvance.isChecked())
                        getStudentAdvanceBalance();
                    else
                        callApi(objArrear);
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /**
     * Shows the balances in a dialog with a toggle on each row and a create button. Create goes on
     * to the advance step when either advance box is ticked, otherwise to addArrears. Closing the
     * dialog ends the flow without posting.
     */
    private void setStudentBalance() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialogbalanceforward);
        LinearLayout llayout = (LinearLayout) dialog.findViewById(R.id.llayout);
        ImageView imgClose = (ImageView) dialog.findViewById(R.id.imgclose);
        Button btnCreateBill = (Button) dialog.findViewById(R.id.btncreatebill);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnCreateBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The advance step reaches addArrears later, through addAdvancePayment or its own
                // fallbacks.
                if(chkApplyAdvancePayment.isChecked()|| chkItemAdvance.isChecked())
                    getStudentAdvanceBalance();
                else
                    addArrears();
                dialog.dismiss();
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ArrayList<HashMap<String, String>> tmpList = new ArrayList<>();
        if(chkItemBalance.isChecked()){
            // Sum the per-item arrears into one row per student
            for(HashMap<String, String> m : listOfStudentBalance){
                boolean isAdded = false;
                for(int i =0; i < tmpList.size(); i++){
                    HashMap<String , String> x = tmpList.get(i);
                    if(getText(x.get("Student_Identifier")).equalsIgnoreCase(m.get("Student_Identifier"))){
                        // Arrears are added as doubles and stored back as text: rows of 40 and 60
                        // for student 12 give one row of 100.0. The first row is copied, so
                        // listOfStudentBalance keeps its per-item values for addArrears and
                        // setDetailBalance.
                        x.put("Arrears", String.valueOf(Double.parseDouble(convertNullToZerp(x.get("Arrears")))+Double.parseDouble(convertNullToZerp(m.get("Arrears")))));
                        tmpList.set(i, x);
                        isAdded = true;
                        break;
                    }
                }
                if(!isAdded)
                    tmpList.add(new HashMap<>(m));
            }
        }else{
            // In summary mode the dialog rows are the balance rows themselves.
            tmpList = listOfStudentBalance;
        }

        for (int i = 0; i < tmpList.size(); i++) {
            View view = inflater.inflate(R.layout.rowclosestudentbalance, llayout, false);
            view.setTag(i);
            final TextView tvName = (TextView) view.findViewById(R.id.tvname);
            final TextView tvAmount = (TextView) view.findViewById(R.id.tvamount);
            TextView tvClass = (TextView) view.findViewById(R.id.tvclass);
            final LinearLayout llayoutdetails = (LinearLayout) view.findViewById(R.id.llayout);
            final ImageView imgDropDown = (ImageView) view.findViewById(R.id.imgarrow);
            final ToggleButton tbSelect = (ToggleButton) view.findViewById(R.id.tbselect);
            tbSelect.setTag(i);
            final HashMap<String, String> m = tmpList.get(i);
            tvName.setText(m.get("First_Name") + " " + getText(m.get("Middle_Name")) + " " + m.get("Last_Name"));
            tvAmount.setText(m.get("Currency_Short_Symbol") + " " + Utils.dFormatter.format(Double.valueOf(m.get("Arrears"))));
            tvClass.setText(m.get("Classroom_Name"));

            if (m.get("isSelected").equalsIgnoreCase("true"))
                tbSelect.setChecked(true);
            else
                tbSelect.setChecked(false);

            // Item mode shows an arrow that slides the student's line items open and shut.
            if(chkItemBalance.isChecked()){
                imgDropDown.setVisibility(View.VISIBLE);
                setDetailBalance(llayoutdetails, m.get("Student_Identifier"));
            }

            imgDropDown.setOnClickListener(v -> {
                if(llayoutdetails.getVisibility() ==View.VISIBLE) {
                    Utils.animateViewUp(llayoutdetails);
                    imgDropDown.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                }
                else {
                    Utils.animateViewDown(llayoutdetails);
                    imgDropDown.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
                }
            });

            // The toggle writes isSelected into listOfStudentBalance at the dialog row's index.
            tbSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (int) tbSelect.getTag();
                    HashMap<String, String> m = listOfStudentBalance.get(tag);

                    if (tbSelect.isChecked()) {
                        m.put("isSelected", "true");
                    } else {
                        m.put("isSelected", "false");
                    }
                    listOfStudentBalance.set(tag, m);
                }
            });
            llayout.addView(view);
        }
        dialog.show();

        // Shown over the dialog because addArrears sets Send_Notification to 0 on the bills it
        // changes.
        Utils.showAlert(getActivity(), "Note", "Balance brought forward might take some time to reconcile hence notification would not be sent for the created bills. \nPlease use the Resend Bill Notification feature to send the bill notifications.");
    }


    /**
     * Fills one student's detail panel with the description and amount of each of that student's
     * balance rows. Rows of other students are inflated but not added.
     */
    private void setDetailBalance(LinearLayout llayout, String std_id) {
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfStudentBalance.size(); i++) {
            View view = inflater.inflate(R.layout.rowlistbalanceforward, llayout, false);
            view.setTag(i);
            TextView tvLeft = (TextView) view.findViewById(R.id.tvleft);
            TextView tvRight = (TextView) view.findViewById(R.id.tvright);
            HashMap<String, String> m = listOfStudentBalance.get(i);
            tvLeft.setText(m.get("Line_Item_Description"));
            tvRight.setText(m.get("Currency_Short_Symbol") + " " + Utils.dFormatter.format(Double.valueOf(m.get("Arrears"))));

            if(std_id.equalsIgnoreCase(m.get("Student_Identifier")))
                llayout.addView(view);
        }
    }

    /**
     * Adds arrear lines built from listOfStudentBalance and the cached Arrears item to objArrear,
     * sets Send_Notification to "0", then calls closeStudentBalance. School-wide bills get one
     * top-level arrearList with every row. Class and group bills each get an arrearList of that
     * student's rows only. Any exception is printed and nothing is posted.
     */
    private void addArrears() {

        try {
            String currencyId = listOfCurrencies.get(currencyIndex).get("Currency_Identifier");

            if(rSchoolWide.isChecked()){
                    for(int i = 0; i < objArrear.length(); i++){
                        objArrear.put("Send_Notification", "0");
                        JSONArray billitemsArray = new JSONArray();
                        for(HashMap<String, String> m: listOfStudentBalance){
                            JSONObject objBillCls = new JSONObject();
                            objBillCls.put("GL_Item_Name", arrearMap.get("School_Invoice_Item_Name"));
                            objBillCls.put("GL_Item_Amount", Double.valueOf(m.get("Arrears")));
                            // School-wide lines keep each balance's own line description; class
                            // and group lines use the Arrears item description instead.
                            objBillCls.put("GL_Item_Description", m.get("Line_Item_Description"));
                            objBillCls.put("School_Invoice_Item_Identifier", arrearMap.get("School_Invoice_Item_Identifier"));
                            objBillCls.put("Currency_Identifier", Integer.parseInt(currencyId));
                            objBillCls.put("Student_Identifier", Integer.parseInt(m.get("Student_Identifier")));
                            objBillCls.put("BF_Line_Item_Identifier", m.get("BF_Line_Item_Identifier"));
                            billitemsArray.put(objBillCls);
                        }
                        objArrear.put("arrearList", billitemsArray);
                    }

                }else if(rClassWide.isChecked() || rGroup.isChecked()){
                    // Bills are matched to balance rows by comparing Student_Identifier as
                    // strings: the row's "12" against the bill's integer 12, read back with
                    // getString.
                    JSONArray array = objArrear.getJSONArray("Array_List");
                    for(int i = 0; i < array.length(); i++){
                        JSONObject objBill = array.getJSONObject(i);
                        objBill.put("Send_Notification", "0");
                        JSONArray billitemsArray = new JSONArray();
                        for(HashMap<String, String> m: listOfStudentBalance){
                            if(m.get("Student_Identifier").equalsIgnoreCase(objBill.getString("Student_Identifier"))) {

                                JSONObject objBillCls = new JSONObject();
                                objBillCls.put("GL_Item_Name", arrearMap.get("School_Invoice_Item_Name"));
                                objBillCls.put("GL_Item_Amount", Double.valueOf(m.get("Arrears")));
                                objBillCls.put("GL_Item_Description", arrearMap.get("School_Invoice_Item_Description"));
                                objBillCls.put("School_Invoice_Item_Identifier", arrearMap.get("School_Invoice_Item_Identifier"));
                                objBillCls.put("Currency_Identifier", Integer.parseInt(currencyId));
                                objBillCls.put("Student_Identifier", Integer.parseInt(m.get("Student_Identifier")));
                                objBillCls.put("BF_Line_Item_Identifier", m.get("BF_Line_Item_Identifier"));
                                billitemsArray.put(objBillCls);
                            }
                        }
                        objBill.put("arrearList", billitemsArray);
                    }
                }

            // Reconciliation and the final post both follow from here.
            closeStudentBalance();

        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Sends the distinct student ids and the currency to student_recon_bill, adds the returned
     * related ids to each arrear line as GL_Line_Item_Related, then posts objArrear. If the
     * response cannot be read, the bill is still posted without related ids.
     */
    private void closeStudentBalance() {
        String curId = listOfCurrencies.get(currencyIndex).get("Currency_Identifier");

        StringBuilder sb = new StringBuilder();
        for (HashMap<String, String> m : listOfStudentBalance) {
            // The pipe padding stops partial matches: with "112|" already present, looking for
            // "|12|" in "|112|" finds nothing, so 12 is still added.
            if(!("|" + sb.toString()).contains("|" + getText(m.get("Student_Identifier")) + "|")) {
                sb.append(m.get("Student_Identifier"));
                sb.append("|");
            }
        }

        // Cuts the trailing pipe: "12|15|" becomes "12|15".
        String std_id = sb.toString().substring(0, sb.toString().length() - 1);

        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("url", Constant.URL + "student_recon_bill?array_id="+std_id+"&curr_id="+curId+"&user_id="+pref.getUserId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, postParam, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try{
                    JSONArray array = new JSONArray(result);
                    HashMap<String, String> priorBFMap = new HashMap<>();
                    if(!chkItemBalance.isChecked()){
                        // Map each student to the "|"-joined related ids of their reconciled bills
                        for(int i = 0; i < array.length(); i++){
                            JSONObject obj = array.getJSONObject(i);
                            // Each Related_Id_Student_Id is split on dashes: "88-12" gives related
                            // id 88 for student 12, and rows "88-12" and "91-12" together map
                            // student 12 to "88|91".
                            String [] arr = obj.getString("Related_Id_Student_Id").split("-");
                            if(priorBFMap.containsKey(arr[1])){
                                String arrID = priorBFMap.get(arr[1]);
                                arrID += "|"+arr[0];
                                priorBFMap.put(arr[1], arrID);
                            }else
                                priorBFMap.put(arr[1], arr[0]);
                        }

                        // With no related ids, the bill is posted unchanged.
                        if(priorBFMap.size() > 0){

                            if(rSchoolWide.isChecked()){
                                JSONArray array1 = objArrear.getJSONArray("arrearList");
                                JSONArray array2 = new JSONArray();
                                for(int k = 0; k < array1.length(); k++){
                                    JSONObject priorObj = array1.getJSONObject(k);
                                    if(priorBFMap.containsKey(priorObj.getString("Student_Identifier"))){
                                        priorObj.put("GL_Line_Item_Related", priorBFMap.get(priorObj.getString("Student_Identifier")));
                                    }
                                    array2.put(priorObj);
                                }

                                objArrear.put("arrearList", array2);
                            }else if(rClassWide.isChecked() || rGroup.isChecked()){
                                JSONArray array1 = objArrear.getJSONArray("Array_List");
                                for(int i = 0; i < array1.length(); i++){
                                    JSONObject objBill = array1.getJSONObject(i);
                                    JSONArray array2 = objBill.getJSONArray("arrearList");
                                    JSONArray array3 = new JSONArray();
                                    for(int k = 0; k < array2.length(); k++){
                                        JSONObject priorObj = array2.getJSONObject(k);
                                        if(priorBFMap.containsKey(priorObj.getString("Student_Identifier"))){
                                            priorObj.put("GL_Line_Item_Related", priorBFMap.get(priorObj.getString("Student_Identifier")));
                                        }
                                        array3.put(priorObj);
                                    }

                                    objBill.put("arrearList", array3);
                                }
                            }
                            callApi(objArrear);
                        }else
                            callApi(objArrear);
                    }else{
                        // Item-level balances are keyed by the brought-forward line item instead
                        for(int i = 0; i < array.length(); i++){
                            JSONObject obj = array.getJSONObject(i);
                            // Here the third part is the key: "88-12-501" maps line item 501 to
                            // related id 88, and arrear lines are matched by
                            // BF_Line_Item_Identifier.
                            String [] arr = obj.getString("Related_Id_Student_Id").split("-");
                            if(priorBFMap.containsKey(arr[2])){
                                String arrID = priorBFMap.get(arr[2]);
                                arrID += "|"+arr[0];
                                priorBFMap.put(arr[2], arrID);
                            }else
                                priorBFMap.put(arr[2], arr[0]);
                        }

                        if(priorBFMap.size() > 0){
                            if(rSchoolWide.isChecked()){
                                JSONArray array1 = objArrear.getJSONArray("arrearList");
                                JSONArray array2 = new JSONArray();

                                for(int k = 0; k < array1.length(); k++){
                                    JSONObject priorObj = array1.getJSONObject(k);
                                    if(priorBFMap.containsKey(priorObj.getString("BF_Line_Item_Identifier"))){
                                        priorObj.put("GL_Line_Item_Related", priorBFMap.get(priorObj.getString("BF_Line_Item_Identifier")));
                                    }
                                    array2.put(priorObj);
                                }

                                objArrear.put("arrearList", array2);
                            }else if(rClassWide.isChecked() || rGroup.isChecked()){
                                JSONArray array1 = objArrear.getJSONArray("Array_List");
                                for(int i = 0; i < array1.length(); i++){
                                    JSONObject objBill = array1.getJSONObject(i);
                                    JSONArray array2 = objBill.getJSONArray("arrearList");
                                    JSONArray array3 = new JSONArray();
                                    for(int k = 0; k < array2.length(); k++){
                                        JSONObject priorObj = array2.getJSONObject(k);
                                        if(priorBFMap.containsKey(priorObj.getString("BF_Line_Item_Identifier"))){
                                            priorObj.put("GL_Line_Item_Related", priorBFMap.get(priorObj.getString("BF_Line_Item_Identifier")));
                                        }
                                        array3.put(priorObj);
                                    }

                                    objBill.put("arrearList", array3);
                                }
                            }

                            callApi(objArrear);
                        }else
                            callApi(objArrear);
                    }


                }catch(Exception e){
                    e.printStackTrace();
                    callApi(objArrear);
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);

            }
        });
    }

    /**
     * Asks for each selected student's advance payments in the chosen currency. Found rows open
     * the advance dialog. With none, the flow goes on to addArrears if a balance box is still
     * ticked, otherwise it posts objArrear.
     */
    private void getStudentAdvanceBalance() {
        listOfStudentAdvance.clear();
        StringBuilder sb = new StringBuilder();
        String currencyId = listOfCurrencies.get(currencyIndex).get("Currency_Identifier");
        String currencySymbol = listOfCurrencies.get(currencyIndex).get("Currency_Short_Symbol");

        Map<String, String> postParam = new HashMap<String, String>();
        String urlAdv  = Constant.URL + "student/get_all_student_advance?type="+balAdvanceType+"&curr_id="+currencyId;

        if (balAdvanceType.equalsIgnoreCase("Class wide")) {
            for (String s : selectedClassroom) {
                sb.append(s);
                sb.append("|");
            }
        }else if(balAdvanceType.equalsIgnoreCase("student")){
            for (String s : selectedStudent) {
                sb.append(s);
                sb.append("|");
            }

            // Item-level advance is added only in student mode: detail=1 plus the class item ids.
            if(chkItemAdvance.isChecked()){
                urlAdv = urlAdv+"&detail=1";
                StringBuilder invoiceId = new StringBuilder();
                for(HashMap<String, String> m : listOfClassInvoiceItems){
                    invoiceId.append(m.get("School_Invoice_Item_Identifier"));
                    invoiceId.append(",");
                }

                // Example: items 34 and 35 give invoice_ids=34,35.
                urlAdv += "&invoice_ids="+invoiceId.toString().substring(0, invoiceId.toString().length() - 1);
            }
        }

        // With no ids the request is not sent and the flow stops at a toast.
        if(sb.length() > 0) {
            postParam.put("url", urlAdv + "&studentids=" + sb.toString().substring(0, sb.toString().length() - 1)+"&school_id="+pref.getSchoolId());

            new ParseController(getActivity(), ParseController.HttpMethod.GET, postParam, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONArray array = new JSONArray(result);

                        if (array.length() > 0) {

                            for (int i = 0; i < array.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject object = array.getJSONObject(i);
                                map.put("First_Name", object.getString("First_Name"));
                                map.put("Middle_Name", object.getString("Middle_Name"));
                                map.put("Last_Name", object.getString("Last_Name"));
                                map.put("Currency_Short_Symbol", currencySymbol);
                                map.put("Total_Advance_Payment", convertNullToZerp(object.getString("Total_Advance_Amount")));
                                map.put("Student_Identifier", object.getString("Student_Identifier"));
                                map.put("Classroom_Name", object.getString("Classroom_Name"));
                                map.put("Classroom_Identifier", object.getString("Classroom_Identifier"));

                                map.put("isSelected", "false");
                                listOfStudentAdvance.add(map);
                            }
                        }else {
                            // An empty response moves straight on and returns before the fallback
                            // below.
                            if(chkBalanceForward.isChecked() || chkItemBalance.isChecked()) {
                                addArrears();
                            }else
                                callApi(objArrear);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // If an exception stopped the parse before any row was kept,
                    // listOfStudentBalance decides whether arrears are added first or the bill is
                    // posted as is.
                    if (listOfStudentAdvance.size() > 0)
                        setStudentAdvance();
                    else{
                        if(listOfStudentBalance.size() >0){
                            Utils.showToast(getActivity(), "There are no advance payments for the selected student(s)");
                            addArrears();
                        }else {
                            Utils.showToast(getActivity(), "There are no advance payments for the selected student(s)");
                            callApi(objArrear);
                        }
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });
        }else{
            Utils.showToast(getActivity(), "No classroom/student selected");
        }
    }

    /**
     * Reuses the balance dialog layout with the advance header. Create applies the advances
     * through addAdvancePayment, and closing ends the flow without posting.
     */
    private void setStudentAdvance() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialogbalanceforward);
        LinearLayout llayout = (LinearLayout) dialog.findViewById(R.id.llayout);
        TextView tvHeader = (TextView) dialog.findViewById(R.id.tvheader1);
        tvHeader.setText(getString(R.string.apply_advance_payment));
        ImageView imgClose = (ImageView) dialog.findViewById(R.id.imgclose);
        Button btnCreateBill = (Button) dialog.findViewById(R.id.btncreatebill);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnCreateBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAdvancePayment();
                dialog.dismiss();
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfStudentAdvance.size(); i++) {
            View view = inflater.inflate(R.layout.rowclosestudentbalance, llayout, false);
            view.setTag(i);
            final TextView tvName = (TextView) view.findViewById(R.id.tvname);
            final TextView tvAmount = (TextView) view.findViewById(R.id.tvamount);
            TextView tvClass = (TextView) view.findViewById(R.id.tvclass);
            final ToggleButton tbSelect = (ToggleButton) view.findViewById(R.id.tbselect);
            tbSelect.setTag(i);
            final HashMap<String, String> m = listOfStudentAdvance.get(i);
            tvName.setText(m.get("First_Name") + " " + getText(m.get("Middle_Name")) + " " + m.get("Last_Name"));
            tvAmount.setText(m.get("Currency_Short_Symbol") + " " + Utils.dFormatter.format(Double.valueOf(convertNullToZerp(m.get("Total_Advance_Payment")))));
            tvClass.setText(m.get("Classroom_Name"));

            if (m.get("isSelected").equalsIgnoreCase("true"))
                tbSelect.setChecked(true);
            else
                tbSelect.setChecked(false);

            tbSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (int) tbSelect.getTag();
                    HashMap<String, String> m = listOfStudentAdvance.get(tag);

                    if (tbSelect.isChecked()) {
                        m.put("isSelected", "true");
                    } else {
                        m.put("isSelected", "false");
                    }
                    listOfStudentAdvance.set(tag, m);
                }
            });
            llayout.addView(view);
        }
        dialog.show();
    }

    /**
     * Attaches the advance amounts to objArrear as AdvanceList: top-level for school-wide bills,
     * inside each matching student bill otherwise. Item-level advance is marked with
     * Detail_Advance_Indicator "1". Any exception is printed and nothing is posted.
     */
    private void addAdvancePayment() {

        try {
            if(rSchoolWide.isChecked()) {
                JSONArray billitemsArray = new JSONArray();
                for (HashMap<String, String> m : listOfStudentAdvance) {
                    JSONObject objBillCls = new JSONObject();
                    // Amounts come from the response's Total_Advance_Amount, passed through
                    // convertNullToZerp before parsing.
                    objBillCls.put("Advance_Payment_Amount", Double.valueOf(convertNullToZerp(m.get("Total_Advance_Payment"))));
                    objBillCls.put("Student_Identifier", Integer.parseInt(m.get("Student_Identifier")));
                    billitemsArray.put(objBillCls);
                }
                if(chkItemAdvance.isChecked())
                    objArrear.put("Detail_Advance_Indicator", "1");

                objArrear.put("AdvanceList", billitemsArray);

            }else if(rClassWide.isChecked() || rGroup.isChecked()){
                JSONArray array = objArrear.getJSONArray("Array_List");
                for(int i = 0; i < array.length(); i++){
                    JSONObject objBill = array.getJSONObject(i);
                    JSONArray billitemsArray = new JSONArray();
                    for (HashMap<String, String> m : listOfStudentAdvance ) {
                        if(m.get("Student_Identifier").equalsIgnoreCase(objBill.getString("Student_Identifier"))){
                            JSONObject objBillCls = new JSONObject();
                            objBillCls.put("Advance_Payment_Amount", Double.valueOf(convertNullToZerp(m.get("Total_Advance_Payment"))));
                            objBillCls.put("Student_Identifier", Integer.parseInt(m.get("Student_Identifier")));
                            billitemsArray.put(objBillCls);
                        }
                    }
                    if(chkItemAdvance.isChecked())
                        objBill.put("Detail_Advance_Indicator", "1");

                    objBill.put("AdvanceList", billitemsArray);
                }
            }
           // Summary balance forward goes through addArrears, which ends in closeStudentBalance
           // and the post; otherwise the bill is posted now.
           if(chkBalanceForward.isChecked())
               addArrears();
           else
               callApi(objArrear);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the bill: per-student payloads go to bulk_billing and school-wide payloads to
     * class_bulk_billing. On success it shows the server message, offers to review the bills and
     * clears the classroom field.
     */
    private void callApi(JSONObject obj) {
        if(rClassWide.isChecked() || rGroup.isChecked()) {
            Map<String, String> postParam = new HashMap<String, String>();
            postParam.put("url", Constant.URL + "bulk_billing");
            postParam.put("body", obj.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, postParam, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    displaySuccessAlert(result);

                    // obj supplies the created date for the follow-up screens.
                    redirectToInvoiceBillReport(obj);
                    spnClassroom.setText("");
                    classroomIndex = 0;
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });
        }else{
            // School-wide is the only remaining mode, so a bill is posted in every mode.
            if(rSchoolWide.isChecked()){
                Map<String, String> postParam = new HashMap<String, String>();
                postParam.put("url", Constant.URL + "class_bulk_billing");
                postParam.put("body", obj.toString());

                new ParseController(getActivity(), ParseController.HttpMethod.POST, postParam, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        displaySuccessAlert(result);

                        redirectToInvoiceBillReport(obj);
                        spnClassroom.setText("");
                        classroomIndex = 0;
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
            }
        }
    }

    /**
     * Asks whether to review the new bills. Yes resets the form and, after 7000 ms behind a
     * progress dialog, opens InvoiceBillReportFragment with the created date. No either offers the
     * notification screen or resets.
     */
    private void redirectToInvoiceBillReport(JSONObject obj){
        final Dialog adb = new Dialog(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        adb.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.user_warning_prompt, null, false);
        adb.setContentView(view);

        TextView tvmsg =  (TextView) view.findViewById(R.id.tvmsg);
        Button btnneg =  (Button) view.findViewById(R.id.btnneg);
        Button btnpos = (Button) view.findViewById(R.id.btnpos);
        Button btnheader =  (Button) view.findViewById(R.id.btnheader);
        btnheader.setText("Review Bills");
        tvmsg.setText("Do you want to review the bills you just created?");
        btnpos.setText(getString(R.string.yes));
        btnneg.setText(getString(R.string.no));

        // School-wide payloads hold Created_Datetime at the top level. Per-student payloads keep
        // it in each Array_List entry, so for them today's date is passed.
        String strDate  = Utils.getCurrentDate();
        if(obj.has("Created_Datetime")){
            try {
                strDate = obj.getString("Created_Datetime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final String finalDate = strDate;

        btnpos.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adb.dismiss();
                reset();

                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();

                Handler handler = new Handler();

                // The bundle carries finalDate as text exactly as it was taken from obj or from
                // Utils.getCurrentDate.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putString("Created_Datetime", finalDate);
                        InvoiceBillReportFragment fragment = new InvoiceBillReportFragment();
                        fragment.setArguments(bundle);
                        mCommitCallback.onFragmentCommit(fragment,true);
                    }
                }, 7000);

            }
        });

        btnneg.setOnClickListener(v -> {
            adb.dismiss();
            // Balance forward or notification off leads to the resend prompt, because addArrears
            // sets Send_Notification to 0 and an unticked box sends 0. Otherwise the form is
            // reset.
            if(chkBalanceForward.isChecked() || !chkSendNotification.isChecked())
                redirectToResendBill(obj);
            else
                reset();
        });

        adb.setCancelable(false);
        adb.show();
    }

    /**
     * Uses the same prompt layout as the review dialog. Yes resets and, after 7000 ms, opens
     * ResendBillNotification with the created date; No only resets.
     */
    private void redirectToResendBill(JSONObject obj){
        final Dialog adb = new Dialog(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        adb.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.user_warning_prompt, null, false);
        adb.setContentView(view);

        TextView tvmsg =  (TextView) view.findViewById(R.id.tvmsg);
        Button btnneg =  (Button) view.findViewById(R.id.btnneg);
        Button btnpos = (Button) view.findViewById(R.id.btnpos);
        Button btnheader =  (Button) view.findViewById(R.id.btnheader);
        btnheader.setText("Send Bill Notification");
        tvmsg.setText("Do you want to send the bills you created to parents?");
        btnpos.setText(getString(R.string.yes));
        btnneg.setText(getString(R.string.no));

        String strDate  = Utils.getCurrentDate();
        if(obj.has("Created_Datetime")){
            try {
                strDate = obj.getString("Created_Datetime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final String finalDate = strDate;

        btnpos.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adb.dismiss();
                reset();

                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putString("Created_Datetime", finalDate);
                        ResendBillNotification fragment = new ResendBillNotification();
                        fragment.setArguments(bundle);
                        mCommitCallback.onFragmentCommit(fragment,true);
                    }
                }, 7000);

            }
        });

        btnneg.setOnClickListener(v -> {
            adb.dismiss();
                reset();
        });

        adb.setCancelable(false);
        adb.show();
    }

    /**
     * Returns the form to the selection step. It clears the students, the ticks, the comment,
     * group and classroom, restores the default revenue account and blanks the currency. The
     * advance boxes, item balance, visibility, tag, due date, term and branch keep their values.
     */
    private void reset(){
        studentsData = new HashMap[0];
        llSelectStudents.removeAllViews();
        chkSelectAll.setChecked(false);
        chkSendNotification.setChecked(false);
        chkSummaryBill.setChecked(false);
        chkBalanceForward.setChecked(false);
        edtComment.setText("");
        spGroup.setText("");
        spnClassroom.setText("");
        spnRevenueAccountType.setText(strDefaultRevenue);
        revenueAccountTypeIndex = defaultRevenueAccountTypeIndex;
        // The currency is blanked with index -1, so validateScreenInfo asks for it again; the
        // default currency is not restored.
        spnCurrency.setText("");
        currencyIndex = -1;
        llSelectStudents.setVisibility(View.VISIBLE);
        chkSelectAll.setVisibility(View.VISIBLE);
        llDetails.setVisibility(View.GONE);
        imgNext.setVisibility(View.VISIBLE);
        imgBack.setVisibility(View.INVISIBLE);
        btnSubmit.setVisibility(View.GONE);
        sGroup.setVisibility(View.VISIBLE);
        // Unticks every school-wide class; display then redraws the rows for the current mode.
        for (HashMap<String, String> m: listOfClassesSetup){
            m.put("ischecked", "false");
        }
        display();
    }

}
