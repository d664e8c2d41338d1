/*
 * Shows a filterable report of student bills from the school REST service, with totals, sorting,
 * currency switching, export, and screens for deleting or regenerating bills. onCreateView builds
 * the UI and fills the branch, term, class and creator dropdowns, and onActivityCreated adds the
 * student groups. Submit calls getInvoice, which builds a query from the scope and filters, parses
 * the reply into listofInvoices plus per-status lists, and renders them through sortData and
 * setData. Status toggles, header sorts and the currency spinner re-render through changeData,
 * which picks the lists for setData. Shared flags such as type, isPaid, noPaidFilter and
 * strBillType steer each render and its total.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.BillDetailsFragment;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.StudentSearchDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.net.URL;
import java.text.DecimalFormat;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class InvoiceBillReportFragment extends BaseFragment {
    private LinearLayout linearLayout;
    /**
     * Copy of the bills from the last getInvoice reply. The header sort listener uses it only to
     * decide whether there is anything to sort, and findById never sets it.
     */
    private ArrayList<HashMap<String, String>> list;
    /**
     * All classes the dropdown may offer. It starts as a copy of ClassRoom.listOfClassRoom and is
     * replaced by the branch-filtered list in chkResponseClassRoomList. setClassroomBranch and the
     * branch text watcher rebuild listofClassRoom from it.
     */
    private ArrayList<ClassRoom> masterListOfClasses = new ArrayList<>(ClassRoom.listOfClassRoom);
    /**
     * Classes currently offered, index-aligned with listClassroom so a name's position gives its
     * ClassRoom. It stays null until the class list loads, and setClassroomBranch clears it in
     * place.
     */
    private ArrayList<ClassRoom> listofClassRoom;
    /**
     * Every bill of the last fetch in display order. The header sorts reorder it, the currency
     * spinner converts it, and changeData renders it when no status toggle is on.
     */
    private ArrayList<HashMap<String, String>> listofInvoices = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * Unpaid, partially paid and paid subsets, filled alongside listofInvoices in getInvoice;
     * changeData joins them when status toggles are on. A bill with any other status lands only in
     * listofInvoices.
     */
    private ArrayList<HashMap<String, String>> listOfUnPaidBills = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfPartiallyPaidBills = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfPaidBills = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfCreatedBy = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfGroup = new ArrayList<>();
    /**
     * The list last handed to setData, taken before the bill-type filter; regeneratePdf sends it
     * on.
     */
    private ArrayList<HashMap<String, String>> listOfRegenerate = new ArrayList<>();
    /**
     * Branch records, index-aligned with the names in listBranch and copied from SchoolBranch when
     * the fragment is built. A position found in listBranch is used here to read
     * Branch_Identifier.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<HashMap<String, String>> listofStudents = new ArrayList<>();
    /**
     * The dropdown name lists here are only cleared and refilled in place, never reassigned, so
     * the list objects given to setDropdownFilter in initUI stay the ones in use.
     */
    private List<String> listCreatedBy = new ArrayList<>();
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listGroup = new ArrayList<>();
    private List<String> listStudent = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private List<String> listTerm = new ArrayList<>();
    private List<String> listBillType = new ArrayList<>();
    /**
     * Keys whose values the currency spinner converts. Each fetch clears it and adds Amount and
     * Original_Amount.
     */
    private List<String> amtKeys = new ArrayList<>();
    private View filter;
    private ScrollView mainPage;
    private AutoCompleteTextView spCreatedBy, spSchoolTerm, spClassRoom, spStudent, spGroup, spBranch;
    /**
     * getInvoice shows strClass[0] and strStudent[0] as its toast when no class or student
     * matches.
     */
    private String[] strTerm, strClass, strStudent,strCreatedBy;
    private Button btnSubmit, btnFindStudent;
    private RadioButton rStudent, rbnotpaid, rSchoolWide, rbpaid, rbpartiallypaid, rbbalremaining;
    private RelativeLayout relclass, relstudent, relBranch, relgroup;
    /**
     * type selects the query scope: 1 school-wide, 2 class, 3 student, 4 group. classIndex and
     * studentIndex hold the last dropdown pick, with -1 meaning none, and setSpClassRoom and
     * setSpStudent prefer them over the dashboard preselection. groupIndex only affects
     * preselection, because getInvoice looks groups up by text.
     */
    private int classId, studentId, type = 1, classIndex = -1, studentIndex = -1, groupIndex = 0;
    private ImageView imgClose;
    private CardView filterArrow;
    private DatabaseHelper dbHelper;
    private UserPreference pref;
    private SchoolCurrency schoolCurrency;
    private Spinner spCurrency;
    /**
     * beginDate and endDate follow the date fields through their text watchers, and getCurrentTerm
     * fills them from the current term only while they are null. inTerm, inClass and inStudent
     * come from the dashboard arguments and stay null otherwise.
     */
    private String beginDate, endDate, inTerm, inClass, inStudent;
    /**
     * One-based position of the term matching inTerm in listOfSchoolTerm, or 0 when none matched;
     * setSpSchoolTerm subtracts one to preselect it.
     */
    private int countTerm = 0;
    /**
     * Positions of the class and the student matching inClass and inStudent after sorting, or -1
     * when none matched.
     */
    private int countClass = -1;
    private int countStudent = -1;
    private TextView tvTotalAmount, tvBillCount;
    /**
     * Which status toggle was last switched on: 1 not paid, 2 partially paid, 3 paid, 4 balance
     * remaining, and 0 after a scope change. setTotalAmount reads it only to choose the label,
     * with 1 or 4 giving the remaining-balance wording.
     */
    private int typeForPaid = 0;
    private ImageView imgBeginDate, imgEndDate;
    private EditText etStartDate, etEndDate;
    SegmentedGroup sGroup;
    private String stringId = "";
    /**
     * Bill type picked in the general-ledger dialog. When it is an entry of listBillType, setData
     * and setBalanceRemainingOrPartiallyPaid keep only the bills whose Transaction_Category equals
     * it, ignoring case.
     */
    private String strBillType = "";
    /**
     * Student id as text when the screen is opened from the household screen. While it is
     * non-empty it replaces studentId in the student-scope URL, and any dropdown or search pick
     * clears it.
     */
    private String studentFromHouseHold = "";
    /**
     * Sort direction for the next header tap; the sort listener flips it after each sort.
     */
    private boolean asc_desc = true;
    /**
     * isPaid and noPaidFilter choose the formula in setTotalAmount and the amount shown for
     * partially paid rows. The rb...Checked flags hold each status toggle's on/off state and drive
     * changeData.
     */
    private boolean bothChecked = false, isPaid=false, rbNotPaidChecked=false, rbPaidChecked= false;
    private boolean rbPartiallyPaidChecked = false, rbBalanceRemainingChecked = false;
    /**
     * noPaidFilter is true at start and after Submit, until the first status toggle is switched
     * on; switching a toggle off does not restore it.
     */
    private boolean noPaidFilter = true, isFirst=true;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The database helper is created here, which runs after onCreateView. getSchoolGroup reads
        // the cached group list to fill the group dropdown.
        dbHelper = new DatabaseHelper(getActivity());
        getSchoolGroup();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewinvoice, container, false);
        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();
        // initUI must run first: the loaders below write into the views it looks up, and it also
        // consumes any launch arguments.
        initUI(v);
        setTitle(getString(R.string.invoicebillreport));
        // setBranch installs the branch listeners before the class list loads. getCurrentTerm
        // fills the date fields, getClassRoomList fills the classes and may preselect one, and
        // getCreatedBy fetches the creators in the background.
        setBranch();
        getCurrentTerm();
        getClassRoomList();
        getCreatedBy();
        return v;
    }

    private void initUI(final View v) {
        // Most filter controls live inside the included filter panel, so they are looked up from
        // it rather than from the root view.
        filter = v.findViewById(R.id.include);
        mainPage = v.findViewById(R.id.mainpage);
        filterArrow = v.findViewById(R.id.llfilter);
        btnFindStudent = filter.findViewById(R.id.btnfindstudent);
        btnSubmit = filter.findViewById(R.id.btnsubmit);
        spClassRoom = filter.findViewById(R.id.spclassroom);
        spStudent = filter.findViewById(R.id.spstudent);
        spGroup = filter.findViewById(R.id.spgroup);
        spCreatedBy = filter.findViewById(R.id.spcreatedby);
        spSchoolTerm = filter.findViewById(R.id.spschoolterm);
        spBranch = filter.findViewById(R.id.spbranch);
        imgClose = filter.findViewById(R.id.imgcancel);
        relclass = filter.findViewById(R.id.relclass);
        relgroup = filter.findViewById(R.id.relgroup);
        relstudent = filter.findViewById(R.id.relstudent);
        relBranch = filter.findViewById(R.id.relbranch);
        // The screen opens in school-wide scope (type 1), so the class, group and student rows and
        // the find-student button start hidden.
        relclass.setVisibility(View.GONE);
        relgroup.setVisibility(View.GONE);
        relstudent.setVisibility(View.GONE);
        btnFindStudent.setVisibility(View.GONE);

        // Radio Buttons
        rStudent =  v.findViewById(R.id.rb3);

        linearLayout =  v.findViewById(R.id.linearlayout);
        tvTotalAmount =  v.findViewById(R.id.tvtotal);
        tvBillCount =  v.findViewById(R.id.tvcount);

        // Arrays.asList gives a fixed-size list. It is only read, both as the bill-type choices
        // and as the set that makes strBillType a valid filter.
        listBillType = Arrays.asList(getResources().getStringArray(R.array.bill_type));
        ImageView imgClassRoom =  v.findViewById(R.id.imgclassroom);
        ImageView imgStudent =  v.findViewById(R.id.imgstudent);
        ImageView imgGroup =  v.findViewById(R.id.imggroup);
        ImageView imgCreatedBy =  v.findViewById(R.id.imgcreatedby);
        ImageView imgSchoolTerm =  v.findViewById(R.id.imgschoolterm);
        ImageView imgBranch =  v.findViewById(R.id.imgbranch);
        setDropdownFilter(spClassRoom, imgClassRoom, listClassroom);
        setDropdownFilter(spStudent, imgStudent, listStudent);
        setDropdownFilter(spGroup, imgGroup, listGroup);
        setDropdownFilter(spCreatedBy, imgCreatedBy, listCreatedBy);
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
        setDropdownFilter(spBranch, imgBranch, listBranch);
        strClass = getResources().getStringArray(R.array.classroom);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strCreatedBy = getResources().getStringArray(R.array.array_bill_created);

        // The filter panel is shown on entry. Tapping the filter bar shows it again, and the close
        // icon hides it.
        showFilter(filter, mainPage, filterArrow);
        v.findViewById(R.id.relfilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilter(filter, mainPage, filterArrow);
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hidefilter(filter, mainPage, filterArrow);
            }
        });

        rbnotpaid =  v.findViewById(R.id.rbnotpaid);
        rbpartiallypaid =  v.findViewById(R.id.rbpartiallypaid);

        rbpaid =  v.findViewById(R.id.rbpaid);
        rbbalremaining =  v.findViewById(R.id.rbbalremaining);


        btnFindStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the student search dialog with request code 1, which onActivityResult
                // reads back. Any earlier fragment tagged dialog is removed first, so only one
                // search is open at a time.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog
                DialogFragment newFragment = StudentSearchDialogFragment.newInstance();
                newFragment.setTargetFragment(InvoiceBillReportFragment.this, 1);
                newFragment.show(ft, "dialog");
            }
        });

        v.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export is gated by a permission flag; without it only a toast is shown.
                if (pref.getPERMISSION_INVOICEBILLLEXPORT()) {

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    dialog.findViewById(R.id.ll0).setVisibility(View.VISIBLE);

                    Button btnTitle =  dialog.findViewById(R.id.btntitle);
                    btnTitle.setText(getString(R.string.enter_email));
                    final EditText edtReceiverEmail =  dialog.findViewById(R.id.edtreceiver_email);
                    final CheckBox chkAll = dialog.findViewById(R.id.chkall);
                    final CheckBox chkPreview = dialog.findViewById(R.id.chkpreview);

                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With either checkbox ticked, the merged-receipt export runs, with
                            // preview 1 only when the preview box is ticked. Otherwise exportData
                            // is called with the report title and the typed email. An empty email
                            // is passed as it is, and exportDetailReport then falls back to the
                            // school email.
                            if (chkAll.isChecked() || chkPreview.isChecked()) {
                                int preview = chkPreview.isChecked() ? 1 : 0;
                                exportDetailReport(edtReceiverEmail.getText().toString(), preview);
                            } else {
                                exportData(pref, getString(R.string.invoicebillreport), edtReceiverEmail.getText().toString());
                            }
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
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
        v.findViewById(R.id.btndelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete works on listOfUnPaidBills, the unpaid bills of the last fetch. Scope
                // changes and new fetches clear that list, so after a scope change the button
                // shows the no-bills toast until Submit runs again.
                if (pref.getPERMISSION_DELETEUNPAIDBILLS()) {
                    deleteBills(listOfUnPaidBills);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
        v.findViewById(R.id.btnregenerate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regeneratePdf();
            }
        });
        imgBeginDate =  v.findViewById(R.id.imgstartdate);
        imgEndDate =  v.findViewById(R.id.imgenddate);

        imgBeginDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);

        v.findViewById(R.id.imgGlId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a lookup dialog that reuses the payment layout. It hides the date, account
                // and payment-mode rows, uses the amount field for a general ledger id, and adds a
                // bill-type picker preset to the current strBillType.
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.recordexpensebillpayment);
                dialog.findViewById(R.id.duedate).setVisibility(View.GONE);
                dialog.findViewById(R.id.relaccount).setVisibility(View.GONE);
                dialog.findViewById(R.id.relmodeofpayment).setVisibility(View.GONE);
                dialog.findViewById(R.id.relbilltype).setVisibility(View.VISIBLE);
                final EditText etID = dialog.findViewById(R.id.edtamount);
                final AutoCompleteTextView spBillType = dialog.findViewById(R.id.spbilltype);
                spBillType.setAdapter(spinnerAdap2(listBillType));
                ImageView imgBillType = dialog.findViewById(R.id.imgbilltype);
                setDropdownFilter(spBillType, imgBillType, listBillType);

                spBillType.setText(strBillType);
                etID.setHint(R.string.general_ledger_id);
                dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        // The bill type is stored before any branch so the next render applies it.
                        // A typed id wins and triggers findById. With no id, the list re-renders
                        // only if the text is a known bill type; an unknown or cleared text is
                        // stored but has effect only on the next render, where setData treats it
                        // as no filter.
                        strBillType = spBillType.getText().toString();
                        dialog.dismiss();
                        if (etID.getText().toString().length() > 0) {
                            findById(etID.getText().toString());
                        } else {
                            if(listBillType.contains(spBillType.getText().toString())){
                                changeData();
                            }
                        }
                    }
                });
                dialog.show();
            }
        });
        etStartDate =  v.findViewById(R.id.etstartdate);
        etEndDate =  v.findViewById(R.id.etenddate);
        // These watchers keep beginDate and endDate equal to the trimmed field text, including
        // text set by the term picker or by launch arguments. getCurrentTerm relies on them being
        // non-null to keep existing dates.
        etStartDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                beginDate = s.toString().trim();
            }
        });
        etEndDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                endDate = s.toString().trim();
            }
        });

        // Tapping a column header sorts the current fetch by that column through sortListner.
        v.findViewById(R.id.tvstudent).setOnClickListener(sortListner);
        v.findViewById(R.id.tvamount).setOnClickListener(sortListner);
        v.findViewById(R.id.tvduedate).setOnClickListener(sortListner);
        v.findViewById(R.id.tvclass).setOnClickListener(sortListner);
        v.findViewById(R.id.tvstatus).setOnClickListener(sortListner);

        spCurrency =  v.findViewById(R.id.spcurrency);
        v.findViewById(R.id.imgcurrency).setOnClickListener(view -> spCurrency.performClick());

        // The currency entries and listCurrencyID2 are index-aligned, so the selected position
        // gives the currency id. Position 0 hides the total and any other position shows it.
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        spCurrency.setSelection(0);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                String selectedId = SchoolCurrency.listCurrencyID2.get(pos);
                if (pos == 0) {
                    tvTotalAmount.setVisibility(View.INVISIBLE);
                } else {
                    tvTotalAmount.setVisibility(View.VISIBLE);
                }
                // Conversion happens only after a fetch: the four bill lists are replaced by their
                // converted forms for the keys in amtKeys, then re-rendered. Each fetch resets the
                // spinner to position 0.
                if (listofInvoices.size() > 0) {
                    listofInvoices = schoolCurrency.changeListCurrency(listofInvoices, amtKeys, selectedId);

                    listOfUnPaidBills = schoolCurrency.changeListCurrency(listOfUnPaidBills, amtKeys, selectedId);
                    listOfPartiallyPaidBills = schoolCurrency.changeListCurrency(listOfPartiallyPaidBills, amtKeys, selectedId);
                    listOfPaidBills = schoolCurrency.changeListCurrency(listOfPaidBills, amtKeys, selectedId);

                    changeData();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        sGroup =  v.findViewById(R.id.segmented);
        sGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any scope change wipes the rows, totals, unpaid list and export list and resets
                // typeForPaid. It leaves listofInvoices and the status toggle flags as they are,
                // so a new Submit is needed for data in the new scope.
                linearLayout.removeAllViews();
                tvTotalAmount.setText(getString(R.string.total) + ": 0");
                tvBillCount.setText(getString(R.string.no_of_bills) + " 0");
                typeForPaid = 0;
                switch (i) {
                    case R.id.rb1:
                        type = 1;
                        relclass.setVisibility(View.GONE);
                        relstudent.setVisibility(View.GONE);
                        relgroup.setVisibility(View.GONE);
                        btnFindStudent.setVisibility(View.GONE);
                        listOfExport = new ArrayList<>();
                        listOfUnPaidBills.clear();
                        break;
                    case R.id.rb2:
                        type = 2;
                        relclass.setVisibility(View.VISIBLE);
                        relstudent.setVisibility(View.GONE);
                        relgroup.setVisibility(View.GONE);
                        btnFindStudent.setVisibility(View.GONE);
                        listOfExport = new ArrayList<>();
                        listOfUnPaidBills.clear();
                        break;
                    case R.id.rb3:
                        Log.e("checked is ", String.valueOf(3));
                        type = 3;
                        relclass.setVisibility(View.VISIBLE);
                        relstudent.setVisibility(View.VISIBLE);
                        relgroup.setVisibility(View.GONE);
                        btnFindStudent.setVisibility(View.VISIBLE);
                        listOfExport = new ArrayList<>();
                        listOfUnPaidBills.clear();
                        // The student list loads only when the class text matches an entry.
                        // Otherwise the rows are cleared instead.
                        if (listClassroom.indexOf(spClassRoom.getText().toString())>=0) {
                            getStudentsByClassRoom();
                        }else{
                            linearLayout.removeAllViews();
                        }
                        break;
                    case R.id.rb7:
                        // The fourth segment sets group scope, type 4, and shows only the group
                        // row.
                        type = 4;
                        relclass.setVisibility(View.GONE);
                        relstudent.setVisibility(View.GONE);
                        relgroup.setVisibility(View.VISIBLE);
                        btnFindStudent.setVisibility(View.GONE);
                        listOfExport = new ArrayList<>();
                        listOfUnPaidBills.clear();
                        break;
                }
            }
        });
        rbnotpaid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each status button is an independent toggle. Switching one on sets typeForPaid,
                // sets isPaid for the total formula and clears noPaidFilter. Switching it off
                // clears only its own flag, so isPaid and typeForPaid keep the values of the last
                // button switched on. Both ways end in changeData.
                if(!rbNotPaidChecked){
                    typeForPaid=1;
                    isPaid=false;
                    noPaidFilter=false;
                    rbNotPaidChecked = true;
                    rbnotpaid.setBackgroundResource(R.color.head_bottom_blue_color);
                    rbnotpaid.setTextColor(getResources().getColor(R.color.whitecolor));
                    changeData();
                }else{
                    rbNotPaidChecked = false;
                    rbnotpaid.setBackgroundResource(R.drawable.bg_blue_border);
                    rbnotpaid.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
                    changeData();
                }

            }
        });
        rbpartiallypaid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!rbPartiallyPaidChecked){
                    typeForPaid=2;
                    // Partially paid sets isPaid, so totals and partially paid rows show the paid
                    // share, Original_Amount minus Amount.
                    isPaid=true;
                    noPaidFilter=false;
                    rbPartiallyPaidChecked = true;
                    rbpartiallypaid.setBackgroundResource(R.color.head_bottom_blue_color);
                    rbpartiallypaid.setTextColor(getResources().getColor(R.color.whitecolor));
                    if (rbPartiallyPaidChecked && rbBalanceRemainingChecked){
                        bothChecked = true;
                    } else{
                        bothChecked = false;
                    }
                    changeData();
                }else{
                    rbPartiallyPaidChecked = false;
                    rbpartiallypaid.setBackgroundResource(R.drawable.bg_blue_border);
                    rbpartiallypaid.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
                    changeData();
                }

            }
        });
        rbbalremaining.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!rbBalanceRemainingChecked){
                    // Balance remaining clears isPaid, so partially paid rows show Amount, the
                    // part still owed. It selects the same partially paid bills as the button
                    // above; with both on, setData adds a second row set for them.
                    typeForPaid=4;
                    isPaid=false;
                    noPaidFilter=false;
                    rbBalanceRemainingChecked=true;
                    rbbalremaining.setBackgroundResource(R.color.head_bottom_blue_color);
                    rbbalremaining.setTextColor(getResources().getColor(R.color.whitecolor));
                    if (rbPartiallyPaidChecked && rbBalanceRemainingChecked){
                        bothChecked = true;
                    } else{
                        bothChecked = false;
                    }
                    changeData();
                }else{
                    rbBalanceRemainingChecked = false;
                    rbbalremaining.setBackgroundResource(R.drawable.bg_blue_border);
                    rbbalremaining.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
                    changeData();
                }
            }
        });
        rbpaid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!rbPaidChecked){
                    // Paid sets isPaid, so the total sums Original_Amount minus Amount over each
                    // shown bill.
                    typeForPaid=3;
                    isPaid=true;
                    noPaidFilter=false;
                    rbPaidChecked = true;
                    rbpaid.setBackgroundResource(R.color.head_bottom_blue_color);
                    rbpaid.setTextColor(getResources().getColor(R.color.whitecolor));
                    changeData();
                }else{
                    rbPaidChecked = false;
                    rbpaid.setBackgroundResource(R.drawable.bg_blue_border);
                    rbpaid.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
                    changeData();
                }
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit resets the total to the plain sum of Original_Amount (noPaidFilter true,
                // isPaid false) and fetches with the current scope. The toggle flags are kept, but
                // the first render after a fetch still shows every bill, because getInvoice
                // renders through sortData rather than changeData.
                isPaid=false;
                noPaidFilter=true;
                getInvoice(type);
            }
        });
        // Launch arguments pick one of four modes, checked in this order. term opens the dashboard
        // link in student scope, Id looks up one bill and hides the filter, Created_Datetime
        // fetches that single day, and a HouseHold source fetches one student's bills.
        Bundle bundle = this.getArguments();
        if(bundle!=null && bundle.containsKey("term")) {
            linkDashBoard(bundle);
        } else if(bundle!=null && bundle.containsKey("Id")) {
            findById(bundle.getString("Id"));
            hidefilter(filter, mainPage, filterArrow);
        } else if(bundle!=null && bundle.containsKey("Created_Datetime")) {
            etStartDate.setText(Utils.getFormatDateAPP(bundle.getString("Created_Datetime")));
            etEndDate.setText(Utils.getFormatDateAPP(bundle.getString("Created_Datetime")));
            btnSubmit.performClick();
        } else if(bundle!=null && bundle.containsKey("fromUI") && bundle.getString("fromUI").equalsIgnoreCase("HouseHold")) {
            // Household mode sets student scope directly. studentId is set to 1 so that the type-3
            // check in getInvoice, which wants a listed student or a positive studentId, lets the
            // request through; the URL then uses studentFromHouseHold.
            studentFromHouseHold = bundle.getString("student");
            btnFindStudent.setText(bundle.getString("studentName"));
            studentId = 1;
            type = 3;
            relclass.setVisibility(View.VISIBLE);
            relstudent.setVisibility(View.VISIBLE);
            relgroup.setVisibility(View.GONE);
            btnFindStudent.setVisibility(View.VISIBLE);
            btnSubmit.performClick();
        }
        // Arguments are cleared after use, so a later onCreateView on this same fragment, such as
        // when it is shown again from the back stack, does not replay the launch action.
        setArguments(null);
        setUIFilters();
    }
    private void setUIFilters(){
        RelativeLayout relterm = filter.findViewById(R.id.relterm);
        RelativeLayout relcreatedby = filter.findViewById(R.id.relcreatedby);
        RelativeLayout mainrel = filter.findViewById(R.id.mainrelative);
        RelativeLayout rel1 = filter.findViewById(R.id.rel1);
        RelativeLayout rel2 = filter.findViewById(R.id.rel2);
        LinearLayout linear = filter.findViewById(R.id.filterlinear);
        // Rebuilds the filter panel in a fixed order, adding the branch row only when branches
        // exist. addView fails for a view that already has a parent, so every view re-added here
        // must be a direct child of filterlinear, which removeAllViews has just detached.
        linear.removeAllViews();
        if(listOfBranch.size() > 0){
            linear.addView(relBranch);
        }
        linear.addView(relterm);
        linear.addView(relcreatedby);
        linear.addView(mainrel);
        linear.addView(btnFindStudent);
        linear.addView(rel1);
        linear.addView(rel2);
        linear.addView(relclass);
        linear.addView(relstudent);
        linear.addView(relgroup);
        linear.addView(btnSubmit);
        linear.addView(imgClose);
    }

    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogFragment newFragment = new DatePickerFragment();
            // The picker is told which field to fill only when the tapped view is the start-date
            // icon, the only view given this listener.
            if (view.getId() == R.id.imgstartdate) {
                ((DatePickerFragment) newFragment).setEditTextToDisplay(etStartDate);
            }
            newFragment.show(getChildFragmentManager(), null);
        }
    };

    private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogFragment newFragment = new DatePickerFragment();
            // The same pattern as the start date, bound to the end-date field.
            if (view.getId() == R.id.imgenddate) {
                ((DatePickerFragment) newFragment).setEditTextToDisplay(etEndDate);
            }
            newFragment.show(getChildFragmentManager(), null);
        }
    };

    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing to sort until a getInvoice reply has filled list. A bill shown only through
            // findById leaves the headers inert.
            if (list == null || (list != null && list.size() == 0)) {
                return;
            }
            switch (view.getId()) {
                case R.id.tvduedate:
                    // Due date sorts listofInvoices in place, comparing the dates from
                    // Utils.getDateForAPP in the current direction.
                    Collections.sort(listofInvoices, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                            String s1 = o1.get("Due_Date");
                            String s2 = o2.get("Due_Date");
                            return Utils.sortDate(Utils.getDateForAPP(s1), Utils.getDateForAPP(s2), asc_desc);
                        }
                    });
                    break;
                case R.id.tvamount:
                    // The amount key follows the buttons' own checked state, not the rb...Checked
                    // flags. Not paid or balance remaining sort by Amount, partially paid by
                    // Amount_Paid, paid by Original_Amount, and anything else by Amount. Only
                    // partially paid bills carry Amount_Paid, so the others reach
                    // convertNullToZerp with null.
                    if (rbnotpaid.isChecked() || rbbalremaining.isChecked()) {
                        sortNumber("Amount");
                    } else if (rbpartiallypaid.isChecked()) {
                        sortNumber("Amount_Paid");
                    } else if (rbpaid.isChecked()) {
                        sortNumber("Original_Amount");
                    } else {
                        sortNumber("Amount");
                    }
                    break;
                case R.id.tvclass:
                    sortStringData("Classroom_Name");
                    break;
                case R.id.tvstatus:
                    sortStringData("Bill_Status");
                    break;
                case R.id.tvstudent:
                    sortStringData("Name");
                    break;
            }
            // The direction flips after each sort so the next tap reverses it. The re-render here
            // is what shows the due-date sort, which has no helper of its own.
            asc_desc = !asc_desc;
            changeData();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    private void changeData() {
        // Builds the shown list from the status lists in a fixed order: unpaid, then partially
        // paid, then paid. Partially paid and balance remaining both select
        // listOfPartiallyPaidBills, which is added once; setData adds the second view of it. With
        // no toggle on, the whole fetch is shown.
        if (listofInvoices != null && listofInvoices.size() > 0) {
            ArrayList<HashMap<String, String>> listOfMatchingBills = new ArrayList<>();
            if (rbNotPaidChecked) {
                listOfMatchingBills.addAll(listOfUnPaidBills);
            }
            if (rbPartiallyPaidChecked || rbBalanceRemainingChecked) {
                listOfMatchingBills.addAll(listOfPartiallyPaidBills);
            }
            if (rbPaidChecked) {
                listOfMatchingBills.addAll(listOfPaidBills);
            }
            if (rbNotPaidChecked || rbPartiallyPaidChecked || rbBalanceRemainingChecked || rbPaidChecked ) {
                setData(listOfMatchingBills);
            }
            else {
                setData(listofInvoices);
            }
        } else {
            // With no fetched bills, the rows are removed, the total reads zero and the count is
            // blanked.
            setTotalAmount(null);
            linearLayout.removeAllViews();
            tvBillCount.setText("");
        }
    }

    private void setTotalAmount(ArrayList<HashMap<String, String>> listOfBills) {
        // An empty or null list shows a zero total and skips the formulas. Otherwise the flag pair
        // picks one of three sums. With isPaid true and noPaidFilter true, none applies and the
        // label stays as it was.
        if (listOfBills == null || (listOfBills != null && listOfBills.size() == 0)) {
            tvTotalAmount.setText(getString(R.string.total) + " : 0");
            return;
        }
        double partiallyPaidAmount = 0.0;


        // Paid-share total after partially paid or paid was last switched on: each bill adds
        // Original_Amount minus Amount. Example: an original of 500 with Amount 200 adds 300.
        if (isPaid && noPaidFilter==false){

            for (HashMap<String, String> hashMap : listOfBills) {

                String strPayedAmount = hashMap.get("Amount").trim();

                String strOriginalAmount = convertNullToZerp(hashMap.get("Original_Amount")).trim();
                if (strPayedAmount != null && !strPayedAmount.equalsIgnoreCase("null") && strPayedAmount.trim().length() > 0) {

                    double payedAmount = Double.parseDouble(strPayedAmount);
                    double remaining = 0;

                    double totalAmount = Double.parseDouble(strOriginalAmount);
                    remaining = totalAmount - payedAmount;

                    partiallyPaidAmount += remaining;
                }
            }
            // A US number format groups thousands with commas and keeps up to three decimals, so
            // 1234.5 prints as 1,234.5.
            DecimalFormat formatterVal = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            String str = formatterVal.format(partiallyPaidAmount);
            tvTotalAmount.setText(getString(R.string.total_amountpaid) + ": " + str);
        }
        else if (isPaid == false && noPaidFilter==false) {

            for (HashMap<String, String> hashMap : listOfBills) {

                String strAmount = hashMap.get("Amount");
                String strOriginalAmount = convertNullToZerp(hashMap.get("Original_Amount"));
                String billStatus = hashMap.get("Bill_Status");

                if (strAmount != null && !strAmount.equalsIgnoreCase("null") && strAmount.trim().length() > 0) {

                    double amount = 0;
                    double originalAmount = 0;
                    double remaining = 0;

                    // Statuses are compared ignoring case, so the reply's UnPaid matches Unpaid
                    // here.
                    if (billStatus.equalsIgnoreCase("Partially Paid") || billStatus.equalsIgnoreCase("Paid")) {
                        amount = Double.parseDouble(strAmount);
                        originalAmount = Double.parseDouble(strOriginalAmount);
                        remaining = originalAmount - amount;

                        if (billStatus.equalsIgnoreCase("Partially Paid") && !isPaid){
                            partiallyPaidAmount += amount;
                        }else{
                            partiallyPaidAmount += remaining;
                        }
                    } else if (billStatus.equalsIgnoreCase("Unpaid")) {
                        amount = Double.parseDouble(strAmount);
                        partiallyPaidAmount += amount;
                    }
                }
            }
            DecimalFormat formatterVal = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);

            String str = formatterVal.format(partiallyPaidAmount);
            // typeForPaid 1 or 4 labels the sum as the remaining balance; otherwise the generic
            // total label is used.
            if(typeForPaid == 1 || typeForPaid == 4){
                tvTotalAmount.setText("Total Remaining Balance: " + str);
            }else{
                tvTotalAmount.setText(getString(R.string.total_amount) + ": " + str);
            }
        }
        else if (isPaid == false && noPaidFilter==true) {
            for (HashMap<String, String> hashMap : listOfBills) {
                String strOriginalAmount = convertNullToZerp(hashMap.get("Original_Amount"));
                double originalAmount = Double.parseDouble(strOriginalAmount);
                partiallyPaidAmount += originalAmount;
            }
            DecimalFormat formatterVal = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);

            String str = formatterVal.format(partiallyPaidAmount);
            tvTotalAmount.setText(getString(R.string.total_amount) + ": " + str);
        }

    }

    private void getInvoice(final int cbType) {
        // Clears the status lists, rows and totals before any validation, so a failed check below
        // still leaves the screen empty.
        listOfPaidBills.clear();
        listOfUnPaidBills.clear();
        listOfPartiallyPaidBills.clear();
        linearLayout.removeAllViews();
        tvTotalAmount.setText(getString(R.string.total) + ": 0");
        tvBillCount.setText(getString(R.string.no_of_bills) + " 0");
        isFirst = false;
        // Positions of the group and creator texts, or -1 when nothing matches. Each is used only
        // after a contains check on the same text.
        int loc = listGroup.indexOf(spGroup.getText().toString());
        int idx = listCreatedBy.indexOf(spCreatedBy.getText().toString());
        Map<String, Object> urlParams = new HashMap<>();
        String url = "";
        // School-wide scope: an exact branch name adds that branch's id. Otherwise, a user without
        // access to all branches is limited to their own branch id.
        if (cbType == 1) {
            url = "transaction?transaction_type=Student%20Bill&school_id=" + pref.getSchoolId();
            if (listBranch.contains(spBranch.getText().toString())){
                int position = listBranch.indexOf(spBranch.getText().toString());
                url += "&branch_identifiers=" + listOfBranch.get(position).get("Branch_Identifier");
            }else{
                if(!SchoolBranch.hasAllBranches) {
                    url += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
                }
            }
            urlParams.put("url", Constant.URL + url);
        } else if (cbType == 2) {
            // Class scope needs text that matches a listed class; otherwise it toasts and sends
            // nothing.
            if (!listClassroom.contains(spClassRoom.getText().toString())) {
                Utils.showToast(getActivity(), strClass[0]);
                return;
            }
            // classId is taken from the entry that matches the class text, so typed text acts the
            // same as a picked entry.
            classId = Integer.parseInt(listofClassRoom.get(listClassroom.indexOf(spClassRoom.getText().toString())).getClassroom_identifier());
            // Class scope filters by class id only; no school id or branch filter is added.
            url = "transaction?transaction_type=Student%20Bill&class_id=" + classId;
            urlParams.put("url", Constant.URL + url);
        } else if (cbType == 3) {
            // Student scope needs a listed student name or a positive studentId. When the
            // household id is set, it replaces studentId in the URL.
            if (!listStudent.contains(spStudent.getText().toString()) && studentId <= 0) {
                Utils.showToast(getActivity(), strStudent[0]);
                return;
            }
            if(studentFromHouseHold.trim().length() > 0){
                url = "transaction?transaction_type=Student%20Bill&student_id=" + studentFromHouseHold + "&school_id=" + pref.getSchoolId();
            }else{
                url = "transaction?transaction_type=Student%20Bill&student_id=" + studentId + "&school_id=" + pref.getSchoolId();
            }
            urlParams.put("url", Constant.URL + url);
        } else if (cbType == 4) {
            // Group scope reads the group id with loc, relying on listGroup and listOfGroup
            // sharing order. It then applies the same branch rule as school-wide scope.
            if (!listGroup.contains(spGroup.getText().toString())) {
                Utils.showToast(getActivity(), getString(R.string.select_group));
                return;
            }
            url = "transaction?transaction_type=Student%20Bill&group_id=" + listOfGroup.get(loc).get("School_Group_Identifier") + "&school_id=" + pref.getSchoolId();
            if (listBranch.contains(spBranch.getText().toString())){
                int position = listBranch.indexOf(spBranch.getText().toString());
                url += "&branch_identifiers=" + listOfBranch.get(position).get("Branch_Identifier");
            }else{
                if(!SchoolBranch.hasAllBranches) {
                    url += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
                }
            }
            urlParams.put("url", Constant.URL + url);
        }
        String bD = etStartDate.getText().toString().trim();
        String eD = etEndDate.getText().toString().trim();
        // A date range is added only when both fields are filled; if either is empty, no date
        // filter is sent. Each date must pass the app's date check, and a start after the end
        // aborts with a toast. A parse failure in that comparison is only logged, and the request
        // goes ahead.
        if (bD.length() > 0 && eD.length() > 0) {
            if (!Utils.chkUIDateIsValid(bD)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return;
            }
            if (!Utils.chkUIDateIsValid(eD)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();
                return;
            }
            SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
            try {
                if (dfDate.parse(bD).compareTo(dfDate.parse(eD)) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This local beginDate hides the field of the same name, which keeps the field text;
            // the API forms come from Utils.sendDateToApi.
            String beginDate = Utils.sendDateToApi(bD);
            String endDateApi = Utils.sendDateToApi(eD);
            url += "&date_from=" + beginDate + "&date_to=" + endDateApi;
            urlParams.put("url", Constant.URL + url);
            Log.d("url", urlParams.get("url").toString());
        }
        // The activity-log parameters from userActivityLogUrl are appended after an ampersand to
        // the query already in the URL.
        String userActivity = userActivityLogUrl(pref.getUserId(), "Financial%20Management", "Invoice%20Bill%20Report");
        String combinedUrl = urlParams.get("url") + "&" + userActivity;
        urlParams.put("url", combinedUrl);

        // The creator filter goes last. It uses idx into listOfCreatedBy, which getCreatedBy
        // builds in the same order as listCreatedBy.
        if(listCreatedBy.contains(spCreatedBy.getText().toString())) {
            String createdByString = "&created_by=" + listOfCreatedBy.get(idx).get("Created_By");
            combinedUrl = urlParams.get("url") + createdByString;
            urlParams.put("url", combinedUrl);
        }

        // The old results are dropped and the filter panel is hidden before the request starts, so
        // the list is empty while waiting.
        listofInvoices = new ArrayList<>();
        listOfUnPaidBills.clear();
        amtKeys.clear();
        hidefilter(filter, mainPage, filterArrow);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, urlParams, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String network_response) {
                listofInvoices = new ArrayList<>();
                listOfUnPaidBills.clear();
                // A reply for a scope the user has since left is discarded; the lists were reset
                // just before, so the screen stays empty. Example: Submit in class scope, switch
                // to student scope before the reply arrives, and the class reply is ignored.
                if (cbType != type) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(network_response);
                    // The server total is shown first, but the render through sortData below
                    // replaces it with setTotalAmount's own sum.
                    String totalAmount = jsonObject.getString("Total_Amount");
                    if (totalAmount.trim().length() > 0) {
                        DecimalFormat formatterVal = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
                        String countAmt = formatterVal.format(Double.parseDouble(totalAmount));
                        tvTotalAmount.setText(getString(R.string.total) + ": " + countAmt);
                    } else {
                        tvTotalAmount.setText(getString(R.string.total) + ": 0");
                    }
                    JSONArray jsonArray = jsonObject.getJSONArray("Students");
                    // Amount and Original_Amount are the amounts the currency spinner converts for
                    // this fetch.
                    amtKeys.add("Amount");
                    amtKeys.add("Original_Amount");
                    // getString makes each of its keys mandatory: a missing one throws, and the
                    // catch shows the raw reply through displaySuccessAlert. Keys read with
                    // optString default to an empty string.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        HashMap<String, String> ht = new HashMap<>();
                        String bS = obj.getString("Bill_Status");

                        ht.put("General_Ledger_Identifier", obj.getString("General_Ledger_Identifier"));
                        ht.put("Name", obj.getString("Name"));
                        ht.put("Amount", obj.getString("Amount"));
                        ht.put("Original_Amount", obj.getString("Original_Amount"));
                        ht.put("Due_Date", obj.getString("Due_Date"));
                        ht.put("Created_Datetime",obj.getString("Created_Datetime"));
                        ht.put("Bill_Status", bS);
                        ht.put("Transaction_Description", obj.getString("Transaction_Description"));
                        ht.put("Student_Identifier", obj.getString("Student_Identifier"));
                        ht.put("Classroom_Identifier", obj.optString("Classroom_Identifier"));
                        ht.put("Currency_Identifier", obj.getString("Currency_Identifier"));
                        ht.put("Currency_Short_Symbol", obj.getString("Currency_Short_Symbol"));
                        ht.put("Trasaction_Type", obj.getString("Trasaction_Type"));
                        ht.put("Payer_Payee", obj.getString("Payer_Payee"));
                        ht.put("Classroom_Name", obj.getString("Classroom_Name"));
                        ht.put("GL_Account_Type_Identifier", obj.optString("GL_Account_Type_Identifier"));
                        ht.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
                        ht.put("Bill_Payment_Receipt_S3_URL", getText(obj.getString("Bill_Payment_Receipt_S3_URL")));
                        ht.put("Created_By", obj.getString("Created_By"));
                        ht.put("Transaction_Category", obj.optString("Transaction_Category"));
                        ht.put("Status", obj.optString("Status"));

                        ht.put("Base_Currency_Identifier", obj.optString("Base_Currency_Identifier"));
                        ht.put("Base_Currency_Exchange_Rate", obj.optString("Base_Currency_Exchange_Rate"));
                        ht.put("Foreign_Currency_Identifier_1", obj.optString("Foreign_Currency_Identifier_1"));
                        ht.put("Foreign_Currency_Identifier_1_Exchange_Rate", obj.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                        ht.put("Foreign_Currency_Identifier_2", obj.optString("Foreign_Currency_Identifier_2"));
                        ht.put("Foreign_Currency_Identifier_2_Exchange_Rate", obj.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                        ht.put("Foreign_Currency_Identifier_3", obj.optString("Foreign_Currency_Identifier_3"));
                        ht.put("Foreign_Currency_Identifier_3_Exchange_Rate", obj.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));

                        // Partially paid bills also get Amount_Paid, Original_Amount minus Amount;
                        // for example, 500 and 200 give 300.0. A status other than the three here
                        // stays out of all the subsets.
                        if (ht.get("Bill_Status").equalsIgnoreCase("Partially Paid")) {
                            ht.put("Amount_Paid", String.valueOf(Double.valueOf(convertNullToZerp(ht.get("Original_Amount"))) - Double.valueOf(convertNullToZerp(ht.get("Amount")))));
                            listOfPartiallyPaidBills.add(ht);
                        } else if (ht.get("Bill_Status").equalsIgnoreCase("UnPaid")) {
                            listOfUnPaidBills.add(ht);
                        } else if(ht.get("Bill_Status").equalsIgnoreCase("Paid")){
                            listOfPaidBills.add(ht);
                        }
                        listofInvoices.add(ht);
                    }

                    // The amounts just parsed are unconverted, so the currency selector goes back
                    // to its first entry, which also hides the total.
                    spCurrency.setSelection(0);
                    list = new ArrayList<>(listofInvoices);

                    // The first render sorts newest due date first and passes listofInvoices
                    // straight to setData, so every bill shows even when status toggles are on.
                    sortData(listofInvoices);
                    if (listofInvoices.size() > 0) {
                        tvBillCount.setText(getString(R.string.no_of_bills) + " " + listofInvoices.size());
                    }
                } catch (Exception e) {

                    displaySuccessAlert(network_response);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String response) {
                displayErrorAlert(response);
            }
        });
    }

    private void getStudentsByClassRoom() {
        // The student list comes synchronously from Student.getStudentClassroom for the current
        // classId, as a string that chkResponseStudentList parses as a JSON array.
        String response = Student.getStudentClassroom(String.valueOf(classId));
        chkResponseStudentList(response);
    }

    private void setBranch(){
        // The branch row appears only when the user has branches. With exactly one branch it is
        // filled in, but that fill does not narrow the class list; only a dropdown pick does.
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {
                spBranch.setAdapter(spinnerAdap2(listBranch));
                if (listBranch.size() == 1) {

                    spBranch.setText(listBranch.get(0));
                }
                // Picking a branch narrows the class list to that branch through
                // setClassroomBranch.
                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String branch = spBranch.getText().toString();
                        if (listBranch.contains(branch)){
                            int position2 = listBranch.indexOf(branch);
                            String branchID = listOfBranch.get(position2).get("Branch_Identifier");
                            setClassroomBranch(branchID);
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
                        String branchValue = s.toString().trim();
                        // Clearing the branch text restores every class from masterListOfClasses,
                        // in that list's order rather than the sorted order setSpClassRoom uses.
                        if(branchValue.length() == 0){
                            listofClassRoom = new ArrayList<>(masterListOfClasses);
                            listClassroom.clear();
                            for (ClassRoom classRoom : listofClassRoom) {
                                String className = classRoom.getClassroom_Name();
                                listClassroom.add(className);
                            }
                            spClassRoom.setAdapter(spinnerAdap2(listClassroom));
                        }

                    }
                });

            }catch(Exception e){
                e.printStackTrace();
            }
        } else{
            relBranch.setVisibility(View.GONE);
        }
    }
    private void setClassroomBranch(String branchID){
        // listofClassRoom is cleared in place and refilled from masterListOfClasses where the
        // branch identifier matches, ignoring case. The names are then rebuilt in the same order
        // so the indexes stay aligned.
        listofClassRoom.clear();
        listClassroom.clear();
        for (ClassRoom classRoom : masterListOfClasses) {
            if (branchID.equalsIgnoreCase(classRoom.getBranch_identifier())) {
                listofClassRoom.add(classRoom);
            }
        }

        for (ClassRoom classRoom : listofClassRoom) {
            String className = classRoom.getClassroom_Name();
            listClassroom.add(className);
        }

        spClassRoom.setAdapter(spinnerAdap2(listClassroom));

    }

    private void getClassRoomList() {
        listClassroom.clear();

        // A cached class reply is used first. Otherwise a network fetch stores the reply in the
        // cache before building the list. Offline, locally stored classes are used if cached data
        // is allowed; if not, an internet error is shown.
        if(pref.getClassroomCache().length() > 0){
            chkResponseClassRoomList();
        }else{
            if (Utils.isNetworkAvailable(getActivity())) {
                Map<String, Object> urlParams = new HashMap<>();
                urlParams.put("url", Constant.URL + "classroom?school_id=" + pref.getSchoolId());

                new ParseController(getActivity(), ParseController.HttpMethod.GET, urlParams, false, "", new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String network_response) {
                        pref.setClassroomCache(network_response);
                        ClassRoom.setClassroom(pref);
                        chkResponseClassRoomList();
                    }

                    // A failed fetch does nothing, which leaves the class dropdown empty.
                    @Override
                    public void onFailed(String network_response) {

                    }
                });
            } else {
                if (pref.getCacheDataAllow()) {
                    listofClassRoom = dbHelper.getClassRooms();
                    setSpClassRoom();
                } else {
                    internetError();
                }

            }
        }
    }

    private void getSchoolGroup() {
        // Runs only with a network connection, though the groups are read from the cached JSON in
        // preferences. Only groups whose Group_Type is Student, ignoring case, are kept. An empty
        // cache array shows a no-records toast, and a parse error is only logged.
        if (Utils.isNetworkAvailable(getActivity())) {
            listOfGroup.clear();
            listGroup.clear();
            try {
                JSONArray jsonArray = new JSONArray(pref.getGroupCache());

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        HashMap<String, String> ht = new HashMap<>();
                        JSONObject obj = jsonArray.getJSONObject(i);
                        ht.put("School_Group_Identifier", obj.getString("School_Group_Identifier"));
                        ht.put("Group_Name", obj.getString("Group_Name"));
                        ht.put("Group_Type", obj.getString("Group_Type"));
                        ht.put("Group_Description", obj.getString("Group_Description"));
                        if (ht.get("Group_Type").equalsIgnoreCase("Student")) {
                            listOfGroup.add(ht);
                        }
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.fail_record));
                }
                if (listOfGroup.size() > 0) {
                    setSpSchoolGroup();
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    private void setSpClassRoom() {
        listClassroom.clear();
        // No classes means nothing to show, and the names list stays empty.
        if (listofClassRoom == null || listofClassRoom != null&&listofClassRoom.size() == 0) {
            return;
        }
        // Classes sort by trimmed lowercase name, so listClassroom and listofClassRoom share this
        // order. countClass becomes the index of the class whose id equals inClass.
        Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
            @Override
            public int compare(ClassRoom classRoom, ClassRoom t1) {
                String ResultComapre1 = classRoom.getClassroom_Name().toLowerCase().trim();
                String ResultComapre2 = t1.getClassroom_Name().toLowerCase().trim();
                return ResultComapre1.compareTo(ResultComapre2);
            }
        });
        int i = 0;
        for (ClassRoom classRoom : listofClassRoom) {
            String className = classRoom.getClassroom_Name();
            listClassroom.add(className);
            if (classRoom.getClassroom_identifier().equals(inClass)) {
                countClass = i;
            }
            i++;
        }
        // This can run from a network callback after the fragment has left its activity. The
        // adapter needs a context, so the method stops here in that case.
        if(getActivity() == null){
            return;
        }
        spClassRoom.setAdapter(spinnerAdap2(listClassroom));

        // A previous user pick (classIndex) wins over the dashboard match (countClass). In student
        // scope, the students of classId are reloaded for the preselected class.
        if (classIndex > -1) {
            spClassRoom.setText(listClassroom.get(classIndex));
            if (type == 3) {
                listStudent.clear();
                getStudentsByClassRoom();
            }
        } else if (countClass > -1) {
            spClassRoom.setText(listClassroom.get(countClass));
            if (type == 3) {
                listStudent.clear();
                getStudentsByClassRoom();
            }
        }
        spClassRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A valid pick stores the index and class id. In student scope it also resets the
                // chosen student and the household id and reloads that class's students. Text with
                // no match empties the rows in class scope and clears the student names.
                if (listClassroom.contains(spClassRoom.getText().toString())) {
                    classIndex = listClassroom.indexOf(spClassRoom.getText().toString());
                    classId = Integer.parseInt(listofClassRoom.get(classIndex).getClassroom_identifier());
                    if (type == 3) {
                        listStudent.clear();
                        studentId = 0;
                        studentIndex = -1;
                        studentFromHouseHold = "";
                        btnFindStudent.setText(getText(R.string.findstudent));
                        getStudentsByClassRoom();
                    }
                }else {
                    if (type == 2) {

                        listofInvoices.clear();
                        linearLayout.removeAllViews();
                        tvTotalAmount.setText(getString(R.string.total) + ": 0");
                    }
                    setDefaultSpinner();
                }
            }
        });
    }

    private void setSpSchoolGroup() {
        // Groups sort by trimmed lowercase name, and their names are appended in that order, which
        // keeps listGroup aligned with listOfGroup. getSchoolGroup cleared listGroup beforehand.
        Collections.sort(listOfGroup, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> t0, HashMap<String, String> t1) {
                String ResultComapre1 = t0.get("Group_Name").toLowerCase().trim();
                String ResultComapre2 = t1.get("Group_Name").toLowerCase().trim();
                return ResultComapre1.compareTo(ResultComapre2);
            }
        });
        for (HashMap<String, String> hashMap : listOfGroup) {
            String groupName = hashMap.get("Group_Name");
            listGroup.add(groupName);
        }

        // A groupIndex above 0 preselects an earlier pick; position 0 is never preselected.
        if (groupIndex > 0) {
            spGroup.setText(listGroup.get(groupIndex));
        }

        spGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                groupIndex = position;
            }
        });
    }

    private void sortData(ArrayList<HashMap<String, String>> list) {
        // Sorts newest due date first, since d2 is compared with d1. Blank dates and the text null
        // go to the end.
        Collections.sort(list, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                int res = 0;
                String s1 = o1.get("Due_Date");
                String s2 = o2.get("Due_Date");
                try {
                    boolean isEmpty1 = s1.equals(null) || s1.trim().length() == 0 || s1.equalsIgnoreCase("null");
                    boolean isEmpty2 = s2.equals(null) || s2.trim().length() == 0 || s2.equalsIgnoreCase("null");
                    // Bills without a due date go after the dated ones
                    if (isEmpty1 && isEmpty2) {
                        return res;
                    } else if (isEmpty1) {
                        return 1;
                    } else if (isEmpty2) {
                        return -1;
                    }

                    // Dates are parsed with this pattern, where Z is a literal, in the device's
                    // time zone. A parse failure leaves res at 0, so that pair counts as equal.
                    SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    Date d1 = dfDate.parse(s1);
                    Date d2 = dfDate.parse(s2);
                    res = d2.compareTo(d1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return res;
            }
        });
        setData(list);
    }

    private void setData(ArrayList<HashMap<String, String>> list) {
        // Rows are rebuilt from scratch on every call. listOfRegenerate takes the list before the
        // bill-type filter, while listOfExport takes what is actually shown.
        linearLayout.removeAllViews();
        listOfRegenerate = new ArrayList<>(list);
        ArrayList<HashMap<String, String>>  listOfUnpaid = new ArrayList<>();
        // The bill-type filter applies only while strBillType is an entry of listBillType. Bills
        // with no Transaction_Category, such as the one findById builds, then drop out.
        if(listBillType.contains(strBillType)){
            for (HashMap<String, String> map : list) {
                if(strBillType.equalsIgnoreCase(map.get("Transaction_Category"))){
                    listOfUnpaid.add(map);
                }
            }
            list = new ArrayList<>(listOfUnpaid);
        }
        ArrayList<HashMap<String, String>> displayList = new ArrayList<>(list);
        listOfExport = new ArrayList<>(displayList);
        LayoutInflater inf = LayoutInflater.from(getActivity());
        for (int i = 0; i < displayList.size(); i++) {
            View v = inf.inflate(R.layout.rowviewinvoice, linearLayout, false);
            TextView tvname=v.findViewById(R.id.tvname);
            TextView tvamount=v.findViewById(R.id.tvamount);
            TextView tvstatus=v.findViewById(R.id.tvstatus);
            TextView tvclass=v.findViewById(R.id.tvclassroom);
            TextView tvdate=v.findViewById(R.id.tvdate);

            HashMap<String, String> ht = displayList.get(i);
            String strName = ht.get("Name");
            String strAmount = ht.get("Amount");
            String strOriginalAmount = convertNullToZerp(ht.get("Original_Amount"));
            String strDate = ht.get("Due_Date");
            String strStatus = ht.get("Bill_Status");
            String strCurrency = ht.get("Currency_Short_Symbol");
            if (strName == null || strName.trim().length() <= 0) {
                tvname.setText("-");
            } else {
                tvname.setText(strName);
            }

            // Amount column: partially paid and paid rows first show Original_Amount minus Amount,
            // unpaid rows show Amount, and other statuses keep the layout's default. Partially
            // paid rows are then overwritten: with isPaid they show the paid share, and without it
            // the Amount still owed. Example: an original of 500 and Amount 200 show 300 or 200.
            if (strAmount != null && !strAmount.equalsIgnoreCase("null") && strAmount.trim().length() > 0) {
                double amount = 0;
                double originalAmount = 0;
                double remaining = 0;
                if (strStatus.equalsIgnoreCase("Partially Paid") || strStatus.equalsIgnoreCase("Paid")) {
                    amount = Double.parseDouble(strAmount);
                    originalAmount = Double.parseDouble(strOriginalAmount);
                    remaining = originalAmount - amount;

                    DecimalFormat formatterVal = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
                    String str = formatterVal.format(remaining);
                    tvamount.setText(strCurrency + " " + str);
                }
                else if (strStatus.equalsIgnoreCase("Unpaid")) {
                    amount = Double.parseDouble(strAmount);
                    DecimalFormat formatterVal = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);

                    String str = formatterVal.format(amount);
                    tvamount.setText(strCurrency + " " + str);
                }

                if (strStatus.equalsIgnoreCase("Partially Paid")) {
                    if (isPaid) {
                        DecimalFormat formatterVal = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
                        String str = formatterVal.format(remaining);
                        tvamount.setText(strCurrency + " " + str);
                    } else {
                        amount = Double.parseDouble(strAmount);
                        DecimalFormat formatterVal = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);

                        String str = formatterVal.format(amount);
                        tvamount.setText(strCurrency + " " + str);
                    }
                }
            }

            if (strDate == null || strDate.trim().length() <= 0 || strDate.equalsIgnoreCase("null")){
                tvdate.setText("-");
            } else{
                tvdate.setText(Utils.getDateForAPP(strDate));
            }

            if (strStatus == null || strStatus.trim().length() <= 0 || strStatus.equalsIgnoreCase("null")){
                tvstatus.setText("-");
            } else{
                tvstatus.setText(strStatus);
            }
            tvclass.setText(getTextDesk(ht.get("Classroom_Name")));

            // The row index is stored as the tag so the click listener can find its bill in
            // displayList.
            v.setTag(i);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the details dialog with a copy of the bill and sets
                    // PayBillViaUIFragment's static student id, name and currency symbol. The
                    // symbol is found through the bill's Currency_Identifier in the index-aligned
                    // SchoolCurrency lists.
                    int pos = (int) v.getTag();
                    HashMap<String, String> hashMap = displayList.get(pos);
                    showBillDetails(new HashMap<>(hashMap));

                    PayBillViaUIFragment.studentId = Integer.parseInt(hashMap.get("Student_Identifier"));
                    PayBillViaUIFragment.studentName = hashMap.get("Name");
                    String studentSymbol = SchoolCurrency.listShortCurrency.get(SchoolCurrency.listCurrencyID.indexOf(hashMap.get("Currency_Identifier")));
                    PayBillViaUIFragment.strSymbol = studentSymbol;

                }
            });
            linearLayout.addView(v);
        }
        // With partially paid and balance remaining both on, the partially paid bills get a second
        // row set showing the opposite amount, appended after these rows. The total and count use
        // only displayList, not the extra rows.
        if(rbPartiallyPaidChecked && rbBalanceRemainingChecked){
            setBalanceRemainingOrPartiallyPaid(listOfPartiallyPaidBills);
        }
        setTotalAmount(displayList);
        tvBillCount.setText(getString(R.string.no_of_bills) + " " + displayList.size());
    }

    private void showBillDetails(HashMap<String, String> map) {
        // Replaces any open details dialog. It passes a copy of the bill and the scope type as a
        // string, and sets request code 105 on the target.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("bill details");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog
        DialogFragment newFragment = BillDetailsFragment.newInstance();
        Bundle args = new Bundle();
        args.putSerializable("map", map);
        args.putString("type", String.valueOf(type));
        newFragment.setArguments(args);
        newFragment.setTargetFragment(InvoiceBillReportFragment.this, 105);
        newFragment.show(ft, "bill details");
    }

    private void setSpStudent() {
        // No students clears the names and stops.
        if (listofStudents == null || (listofStudents != null && listofStudents.size() == 0)) {
            setDefaultSpinner();
            return;
        }
        // Students sort by trimmed lowercase Frist_Name and display as Frist_Name plus Last_Name.
        // countStudent is the position of inStudent; without a dashboard launch inStudent is null,
        // so nothing matches.
        Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> t0, HashMap<String, String> t1) {
                String ResultComapre1 = t0.get("Frist_Name").toLowerCase().trim();
                String ResultComapre2 = t1.get("Frist_Name").toLowerCase().trim();
                return ResultComapre1.compareTo(ResultComapre2);
            }
        });
        int i = 0;
        for (HashMap<String, String> hashMap : listofStudents) {
            listStudent.add(hashMap.get("Frist_Name") + " " + hashMap.get("Last_Name"));

            if (hashMap.get("Student_Identifier").equalsIgnoreCase(inStudent)) {
                countStudent = i;
            }
            i++;
        }

        // An earlier pick (studentIndex) wins over the dashboard match, and either one also sets
        // studentId for getInvoice.
        if (studentIndex > -1) {
            spStudent.setText(listStudent.get(studentIndex));
            studentId = Integer.parseInt(listofStudents.get(studentIndex).get("Student_Identifier"));
        } else if (countStudent > -1) {
            spStudent.setText(listStudent.get(countStudent));
            studentId = Integer.parseInt(listofStudents.get(countStudent).get("Student_Identifier"));
        }
        spStudent.setAdapter(spinnerAdap2(listStudent));

        spStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A valid pick sets studentId and clears the household id, so the URL uses
                // studentId. Unmatched text in student scope empties the shown bills.
                if (listStudent.contains(spStudent.getText().toString())) {
                    studentIndex = listStudent.indexOf(spStudent.getText().toString());
                    studentId = Integer.parseInt(listofStudents.get(studentIndex).get("Student_Identifier"));
                    studentFromHouseHold = "";
                }else {
                    if (type==3){
                        listofInvoices.clear();
                        linearLayout.removeAllViews();
                        tvTotalAmount.setText(getString(R.string.total) + ": 0");
                    }
                }
            }
        });
    }

    private void setDefaultSpinner() {
        // Only clears the student names; the adapter and studentId are left as they are.
        listStudent.clear();
    }

    private void chkResponseClassRoomList() {
        try {
            // Classes are limited to the user's branches. setSpClassRoom runs in finally, so the
            // dropdown is refreshed even if filtering throws, using whatever listofClassRoom held.
            masterListOfClasses = new ArrayList<>(ClassRoom.filterBranch(listOfBranch));
            listofClassRoom = new ArrayList<>(masterListOfClasses);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            setSpClassRoom();
        }
    }

    private void chkResponseStudentList(String response) {
        try {
            // The lists are cleared only after the reply parses as an array, so a malformed reply
            // leaves the previous students in place. optString fills missing keys with an empty
            // string.
            JSONArray jsonArray = new JSONArray(response);
            listofStudents.clear();
            listStudent.clear();

            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.optJSONObject(i);
                    HashMap<String, String> ht = new HashMap<>();
                    ht.put("Classroom_Name", obj.optString("Classroom_Name"));
                    ht.put("Student_Identifier", obj.optString("Student_Identifier"));
                    ht.put("Frist_Name", obj.optString("Frist_Name"));
                    ht.put("Last_Name", obj.optString("Last_Name"));
                    ht.put("Middle_Name", obj.optString("Middle_Name"));
                    ht.put("Mobile_Phone_Number_1", obj.optString("Mobile_Phone_Number_1"));
                    ht.put("Email_Address_1", obj.optString("Email_Address_1"));
                    ht.put("Gender", obj.optString("Gender"));
                    ht.put("Date_Of_Birth", obj.optString("Date_Of_Birth"));
                    ht.put("Legal_Guardian_Relationship", obj.optString("Legal_Guardian_Relationship"));
                    ht.put("Person_Identifier", obj.optString("Person_Identifier"));
                    ht.put("Classroom_Identifier", obj.optString("Classroom_Identifier"));
                    ht.put("Status", obj.optString("Status"));
                    ht.put("Created_By", obj.optString("Created_By"));
                    ht.put("Created_Datetime", obj.optString("Created_Datetime"));
                    ht.put("Updated_By", obj.optString("Updated_By"));
                    ht.put("Updated_Datetime", obj.optString("Updated_Datetime"));
                    ht.put("Legal_Guardian_Identifier", obj.optString("Legal_Guardian_Identifier"));
                    ht.put("Course_Identifier", obj.optString("Course_Identifier"));
                    ht.put("Sport_Interest", obj.optString("Sport_Interest"));
                    ht.put("Music_Interest", obj.optString("Music_Interest"));
                    ht.put("Other_Interest_1", obj.optString("Other_Interest_1"));
                    ht.put("Other_Interest_2", obj.optString("Other_Interest_2"));
                    ht.put("Health_Needs", obj.optString("Health_Needs"));
                    ht.put("Health_Needs_Detail", obj.optString("Health_Needs_Detail"));
                    ht.put("Student_Image",obj.optString("Student_Image"));
                    listofStudents.add(ht);
                }

                setSpStudent();
            } else{
                setDefaultSpinner();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getCurrentTerm() {
        listOfSchoolTerm.clear();
        // Terms come from the cached JSON when present and from the service otherwise. For each
        // term, the current term fills the dates only while beginDate or endDate is null, and the
        // term matching inTerm replaces them on its first match and records countTerm. The inTerm
        // dates win in either array order, because the current-term check never overwrites dates
        // already set.
        if(pref.getTermCache() != null){
            try {
                JSONArray jsonArray = new JSONArray(pref.getTermCache());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    HashMap<String, String> ht = new HashMap<>();
                    ht.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
                    ht.put("Begin_Date", obj.getString("Begin_Date"));
                    ht.put("End_Date", obj.getString("End_Date"));
                    ht.put("Term_Name", obj.getString("Term_Name"));
                    ht.put("Note_Comment", obj.getString("Note_Comment"));
                    ht.put("Current_Term_Indicator", obj.getString("Current_Term_Indicator"));
                    ht.put("Next_Term_Begin_Date", obj.getString("Next_Term_Begin_Date"));
                    listOfSchoolTerm.add(ht);
                    if (obj.getString("Current_Term_Indicator").equals("1")) {
                        String bD = obj.getString("Begin_Date");
                        String eD = obj.getString("End_Date");
                        if (beginDate == null || endDate == null) {
                            beginDate = Utils.getDateForAPP(bD);
                            endDate = Utils.getDateForAPP(eD);
                        }
                        // Setting the field text fires the watchers, which store the same trimmed
                        // values back into beginDate and endDate.
                        etEndDate.setText(this.endDate);
                        etStartDate.setText(this.beginDate);
                    }
                    if (obj.getString("School_Term_Identifier").equals(inTerm)) {
                        String bD = obj.getString("Begin_Date");
                        String eD = obj.getString("End_Date");
                        if (beginDate == null || endDate == null || countTerm == 0) {
                            beginDate = Utils.getDateForAPP(bD);
                            endDate = Utils.getDateForAPP(eD);
                        }
                        etEndDate.setText(this.endDate);
                        etStartDate.setText(this.beginDate);
                        countTerm = i + 1;
                    }
                }
                if (jsonArray.length() > 0) {
                    setSpSchoolTerm();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // The fetched reply is handled exactly like the cached one, but it is not written to
            // the cache here.
            Map<String, Object> urlParam = new HashMap<>();
            urlParam.put("url", Constant.URL + "school_term?school_id=" + pref.getSchoolId());
            new ParseController(getActivity(), ParseController.HttpMethod.GET, urlParam, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String network_response) {
                    try {
                        JSONArray jsonArray = new JSONArray(network_response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            HashMap<String, String> ht = new HashMap<>();
                            ht.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
                            ht.put("Begin_Date", obj.getString("Begin_Date"));
                            ht.put("End_Date", obj.getString("End_Date"));
                            ht.put("Term_Name", obj.getString("Term_Name"));
                            ht.put("Note_Comment", obj.getString("Note_Comment"));
                            ht.put("Current_Term_Indicator", obj.getString("Current_Term_Indicator"));
                            ht.put("Next_Term_Begin_Date", obj.getString("Next_Term_Begin_Date"));
                            listOfSchoolTerm.add(ht);
                            if (obj.getString("Current_Term_Indicator").equals("1")) {
                                String bD = obj.getString("Begin_Date");
                                String eD = obj.getString("End_Date");
                                if (beginDate == null || endDate == null) {
                                    beginDate = Utils.getDateForAPP(bD);
                                    endDate = Utils.getDateForAPP(eD);
                                }
                                etEndDate.setText(endDate);
                                etStartDate.setText(beginDate);
                            }
                            if (obj.getString("School_Term_Identifier").equals(inTerm)) {
                                String bD = obj.getString("Begin_Date");
                                String eD = obj.getString("End_Date");
                                if (beginDate == null || endDate == null || countTerm == 0) {
                                    beginDate = Utils.getDateForAPP(bD);
                                    endDate = Utils.getDateForAPP(eD);
                                }
                                etEndDate.setText(endDate);
                                etStartDate.setText(beginDate);
                                countTerm = i + 1;
                            }
                        }
                        if (jsonArray.length() > 0) {
                            setSpSchoolTerm();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String response) {
                    displayErrorAlert(response);
                }
            });
        }


    }

    private void setSpSchoolTerm() {
        listTerm.clear();
        if (listOfSchoolTerm == null || (listOfSchoolTerm != null && listOfSchoolTerm.size() == 0)) {
            return;
        }
        for (HashMap<String, String> hashMap : listOfSchoolTerm) {
            listTerm.add(hashMap.get("Term_Name"));
        }

        // countTerm is one-based, so one is subtracted from it to preselect the matching term.
        if (countTerm != 0) {
            spSchoolTerm.setText(listTerm.get(countTerm - 1));
        }
        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A picked term fills both date fields with its begin and end dates through
                // Utils.getDateForAPP, and the watchers copy them into beginDate and endDate. A
                // duplicate term name resolves to the first term with that name.
                int pos = listTerm.indexOf(spSchoolTerm.getText().toString());
                String begin_date = listOfSchoolTerm.get(pos).get("Begin_Date");
                String end_date = listOfSchoolTerm.get(pos).get("End_Date");

                String fBeginDate = Utils.getDateForAPP(begin_date);
                String fEndDate = Utils.getDateForAPP(end_date);
                etStartDate.setText(fBeginDate);
                etEndDate.setText(fEndDate);
            }
        });
    }

    private void deleteBills(ArrayList<HashMap<String, String>> map) {
        // Each unpaid bill is marked ischecked false before the delete screen opens. The same list
        // object, not a copy, is assigned to the static field of DeleteUnPaidBills, so that screen
        // shares the list and its maps with this fragment.
        if (map.size() > 0) {

            for(int i = 0; i < map.size(); i++){
                HashMap<String, String> hashMap = map.get(i);
                hashMap.put("ischecked","false");
                map.set(i,hashMap);
            }
            DeleteUnPaidBills frag = new DeleteUnPaidBills();
            DeleteUnPaidBills.listOfUnPaidBills = map;
            mCommitCallback.onFragmentCommit(frag, true);

        } else {
            Utils.showToast(getActivity(), getString(R.string.no_deleteunpaidbills));
        }
    }

    private void regeneratePdf() {
        // Sends the list last rendered by setData, taken before the bill-type filter, to the
        // regenerate screen as a serializable argument. An empty list shows a no-records toast
        // instead.
        if (listOfRegenerate.size() > 0) {
            Bundle b = new Bundle();
            b.putSerializable("list", listOfRegenerate);
            RegenerateBills frag = new RegenerateBills();
            frag.setArguments(b);
            mCommitCallback.onFragmentCommit(frag, true);
        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
        }
    }

    private void sortStringData(final String strField) {
        // Sorts the whole fetch by a text field through Utils.sortString in the current direction,
        // then re-renders.
        Collections.sort(listofInvoices, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                String s1 = o1.get(strField);
                String s2 = o2.get(strField);
                return Utils.sortString(s1, s2, asc_desc);
            }
        });
        changeData();
    }

    private void sortNumber(final String strField) {
        // Each value goes through convertNullToZerp and Double.valueOf; a non-numeric value throws
        // NumberFormatException out of the sort.
        Collections.sort(listofInvoices, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                double s1 = Double.valueOf(convertNullToZerp(o1.get(strField)));
                double s2 = Double.valueOf(convertNullToZerp(o2.get(strField)));
                return Utils.sortDouble(s1, s2, asc_desc);
            }
        });
        changeData();
    }

    private void exportDetailReport(String email, int mergePreview){
        // Needs rows from the last render. The typed email is used when it is non-blank; otherwise
        // the school email is used.
        if (listOfExport.size() > 0) {
            try{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("School_Identifier",Integer.valueOf(pref.getSchoolId()));
                jsonObject.put("School_Name",pref.getSchoolName());
                jsonObject.put("School_Email",pref.getSchoolEmail());
                if (getText(email).trim().length()>0){
                    jsonObject.put("Recepient_Email",email);
                    jsonObject.put("Email",email);
                }else{
                    jsonObject.put("Recepient_Email",pref.getSchoolEmail());
                    jsonObject.put("Email",pref.getSchoolEmail());
                }
                Map<String, Object> urlParam = new HashMap<>();
                JSONArray ids = new JSONArray();
                JSONArray urlArray = new JSONArray();
                // Only shown bills with a receipt URL are exported. Ids and URLs are appended
                // together, so their positions match. A malformed URL throws
                // MalformedURLException, the outer catch logs it, and nothing is sent.
                for (HashMap<String, String> hashMap: listOfExport){
                    if (getText(hashMap.get("Bill_Payment_Receipt_S3_URL")).trim().length()>0){
                        ids.put(Integer.parseInt(hashMap.get("General_Ledger_Identifier")));
                        urlArray.put(new URL(hashMap.get("Bill_Payment_Receipt_S3_URL")));
                    }
                }
                // If no shown bill has a receipt, nothing is posted and a failure toast appears.
                if (ids.length() == 0){
                    Utils.showToast(getActivity(), getString(R.string.fail_export));
                    return;
                }

                jsonObject.put("URL", urlArray);
                jsonObject.put("User_Identifier", pref.getUserId());
                // The report name carries the current date-field texts. The request posts to the
                // merge endpoint under pref.getURL(), not under Constant.URL.
                jsonObject.put("Report_Name", "Merged PDF for Invoice/Bill Report (" +etStartDate.getText().toString()+" - "+ etEndDate.getText().toString()+")");
                jsonObject.put("Type","GeneralLedger");
                jsonObject.put("Type_Id", ids);
                urlParam.put("url",pref.getURL() + "utility/merge_pdf");
                urlParam.put("body",jsonObject.toString());
                Log.w("exportFinalReport", jsonObject.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, urlParam, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String network_response) {
                        try {
                            JSONObject jsonObject = new JSONObject(network_response);
                            // When a preview is requested, previewLoopCall starts with the current
                            // time and date from Utils as request id and previewLoopCount set to
                            // 1. Otherwise the reply's message is toasted if present, and the
                            // whole reply is shown if not.
                            if(mergePreview == 1){
                                String requestID = Utils.getCurrentTimeAndDate();
                                Log.w("requestTime", requestID);
                                previewLoopCount = 1;
                                previewLoopCall(pref, requestID);
                            }
                            else if (jsonObject.has("message")){
                                Utils.showToast(getActivity(), jsonObject.getString("message"));
                            } else {
                                displayMessage(network_response);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String response) {
                        displayErrorAlert(response);
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }

        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_export));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the student search, and a cancelled search gives null data, which is
        // ignored. A pick sets studentId, clears the household id and the class and student texts,
        // and fetches at once. A missing studentid extra gives 0, and the type-3 check then stops
        // with a toast.
        if (requestCode == 1 && data != null) {
            studentId = data.getIntExtra("studentid", 0);
            studentFromHouseHold = "";
            btnFindStudent.setText(data.getStringExtra("studentname"));
            spClassRoom.setText("");
            spStudent.setText("");
            getInvoice(type);
        }
    }

    private void linkDashBoard(Bundle bundle) {
        // Dashboard values arrive as strings. Class and student must be numeric, since
        // Integer.parseInt throws otherwise. Checking the student radio button fires the segmented
        // listener and switches to student scope; getClassRoomList then preselects inClass and
        // loads its students.
        inTerm = (String) bundle.get("term");
        inClass = (String) bundle.get("class");
        inStudent = (String) bundle.get("student");
        classId = Integer.parseInt(inClass);
        studentId = Integer.parseInt(inStudent);
        rStudent.setChecked(true);
        getClassRoomList();
    }

    private void findById(String s) {
        stringId = s;
        amtKeys.clear();
        // A blank id only shows a toast, and no request is made.
        if (stringId.length() == 0) {
            Utils.showToast(getActivity(), "Please enter an invoice/bill id");
            return;
        }
        final ArrayList<HashMap<String, String>> displayList = new ArrayList<>();
        // The query filters by school and general ledger id only, ignoring scope, dates and the
        // creator filter.
        String url = "transaction?school_id=" + pref.getSchoolId() + "&gl_id=" + stringId;

        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("url", Constant.URL + url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, urlParams, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String network_response) {
                try {
                    JSONObject jsonObject = new JSONObject(network_response);
                    String totalAmount = jsonObject.getString("Total_Amount");
                    if (totalAmount.trim().length() > 0) {
                        DecimalFormat formatterVal = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
                        String countAmt = formatterVal.format(Double.parseDouble(totalAmount));
                        tvTotalAmount.setText(getString(R.string.total) + ": " + countAmt);
                    } else {
                        tvTotalAmount.setText(getString(R.string.total) + ": 0");
                    }
                    JSONArray jsonArray = jsonObject.getJSONArray("Students");
                    amtKeys.add("Amount");
                    amtKeys.add("Original_Amount");
                    // Only the first bill in Students is read; an empty array throws, and the
                    // catch only logs it. Fewer keys are stored than in getInvoice, and
                    // Transaction_Category is not among them.
                    HashMap<String, String> ht = new HashMap<>();
                    JSONObject obj = jsonArray.getJSONObject(0);
                    String bS = obj.getString("Bill_Status");
                    ht.put("General_Ledger_Identifier", obj.getString("General_Ledger_Identifier"));
                    ht.put("Name", obj.getString("Name"));
                    ht.put("Amount", obj.getString("Amount"));
                    ht.put("Original_Amount", obj.getString("Original_Amount"));
                    ht.put("Due_Date", obj.getString("Due_Date"));
                    ht.put("Bill_Status", bS);
                    ht.put("Transaction_Description", obj.getString("Transaction_Description"));
                    ht.put("Student_Identifier", obj.getString("Student_Identifier"));
                    ht.put("Classroom_Identifier", obj.optString("Classroom_Identifier"));
                    ht.put("Currency_Identifier", obj.getString("Currency_Identifier"));
                    ht.put("Currency_Short_Symbol", obj.getString("Currency_Short_Symbol"));
                    ht.put("Classroom_Name", obj.getString("Classroom_Name"));
                    ht.put("Bill_Payment_Receipt_S3_URL", getText(obj.getString("Bill_Payment_Receipt_S3_URL")));
                    ht.put("Created_By", obj.getString("Created_By"));

                    ht.put("Base_Currency_Identifier", obj.optString("Base_Currency_Identifier"));
                    ht.put("Base_Currency_Exchange_Rate", obj.optString("Base_Currency_Exchange_Rate"));
                    ht.put("Foreign_Currency_Identifier_1", obj.optString("Foreign_Currency_Identifier_1"));
                    ht.put("Foreign_Currency_Identifier_1_Exchange_Rate", obj.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                    ht.put("Foreign_Currency_Identifier_2", obj.optString("Foreign_Currency_Identifier_2"));
                    ht.put("Foreign_Currency_Identifier_2_Exchange_Rate", obj.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                    ht.put("Foreign_Currency_Identifier_3", obj.optString("Foreign_Currency_Identifier_3"));
                    ht.put("Foreign_Currency_Identifier_3_Exchange_Rate", obj.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));

                    if (ht.get("Bill_Status").equalsIgnoreCase("Partially Paid")) {
                        ht.put("Amount_Paid", String.valueOf(Double.valueOf(convertNullToZerp(ht.get("Original_Amount"))) -
                                Double.valueOf(convertNullToZerp(ht.get("Amount")))));
                    }
                    // setData renders the single bill without storing it in listofInvoices or
                    // list.
                    displayList.add(ht);
                    setData(displayList);
                    spCurrency.setSelection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String network_response) {
                // A failed lookup shows the reply through displayMessage.
                displayMessage(network_response);
            }
        });
    }

    private void getCreatedBy() {
        listCreatedBy.clear();
            HashMap<String, Object> urlParams = new HashMap<>();
            urlParams.put("url", Constant.URL + "school/financial_createdby?school_id=" + pref.getSchoolId());
            new ParseController(getActivity(), ParseController.HttpMethod.GET, urlParams, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String network_response) {
                    // The reply may arrive after the fragment is detached, so isAdded guards all
                    // of the work below.
                    if(isAdded()) {
                        listOfCreatedBy.clear();
                        listCreatedBy.clear();

                        try {
                            JSONArray jsonarray = new JSONArray(network_response);
                            if (jsonarray.length() > 0) {
                                for (int i = 0; i < jsonarray.length(); i++) {
                                    JSONObject obj = jsonarray.getJSONObject(i);
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    hashMap.put("Created_By", obj.getString("Created_By"));
                                    hashMap.put("User_Identifier", obj.getString("User_Identifier"));
                                    hashMap.put("Person_Identifier", obj.getString("Person_Identifier"));
                                    hashMap.put("Frist_Name", obj.getString("Frist_Name"));
                                    hashMap.put("Middle_Name", obj.getString("Middle_Name"));
                                    hashMap.put("Last_Name", obj.getString("Last_Name"));
                                    hashMap.put("Branch_Identifier", obj.getString("Branch_Identifier"));
                                    listOfCreatedBy.add(hashMap);
                                }
                            }
                            if (listOfCreatedBy.size() > 0) {
                                // Creators are narrowed to the user's branches before the names
                                // are built, so listCreatedBy matches listOfCreatedBy position for
                                // position, as getInvoice's created_by lookup needs.
                                listOfCreatedBy = new ArrayList<>(SchoolBranch.filterBranch(listOfCreatedBy));
                                for (HashMap<String, String> hashMap : listOfCreatedBy) {
                                    String name = hashMap.get("Frist_Name") + " " + getText(hashMap.get("Middle_Name")) + " "
                                            + hashMap.get("Last_Name");
                                    listCreatedBy.add(name);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailed(String network_response) {
                }
            });
    }
    /**
     * Appends a second row set, used when partially paid and balance remaining are both on. It
     * renders like setData but reverses the partially paid amount. Example: an original of 500 and
     * Amount 200 show 200 in setData and 300 here when isPaid is false, and the reverse when it is
     * true, so both views appear. It changes neither the export list, the count nor the total.
     */
    private void setBalanceRemainingOrPartiallyPaid(ArrayList<HashMap<String, String>> list) {
        ArrayList<HashMap<String, String>>  listOfUnpaid = new ArrayList<>();
        // The same bill-type filter as in setData, so both row sets cover the same bills.
        if(listBillType.contains(strBillType)){
            for (HashMap<String, String> map : list) {
                if(strBillType.equalsIgnoreCase(map.get("Transaction_Category"))){
                    listOfUnpaid.add(map);
                }
            }
            list = new ArrayList<>(listOfUnpaid);
        }
        ArrayList<HashMap<String, String>> displayList = new ArrayList<>(list);
        LayoutInflater inf = LayoutInflater.from(getActivity());
        for (int i = 0; i < displayList.size(); i++) {
            View v = inf.inflate(R.layout.rowviewinvoice, linearLayout, false);
            TextView tvname=v.findViewById(R.id.tvname);
            TextView tvamount=v.findViewById(R.id.tvamount);
            TextView tvstatus=v.findViewById(R.id.tvstatus);
            TextView tvclass=v.findViewById(R.id.tvclassroom);
            TextView tvdate=v.findViewById(R.id.tvdate);

            HashMap<String, String> ht = displayList.get(i);
            String strName = ht.get("Name");
            String strAmount = ht.get("Amount");
            String strOriginalAmount = convertNullToZerp(ht.get("Original_Amount"));
            String strDate = ht.get("Due_Date");
            String strStatus = ht.get("Bill_Status");
            String strCurrency = ht.get("Currency_Short_Symbol");
            if (strName == null || strName.trim().length() <= 0) {
                tvname.setText("-");
            } else {
                tvname.setText(strName);
            }

            if (strAmount != null && !strAmount.equalsIgnoreCase("null") && strAmount.trim().length() > 0) {
                double amount = 0;
                double originalAmount = 0;
                double remaining = 0;
                if (strStatus.equalsIgnoreCase("Partially Paid") || strStatus.equalsIgnoreCase("Paid")) {
                    amount = Double.parseDouble(strAmount);
                    originalAmount = Double.parseDouble(strOriginalAmount);
                    remaining = originalAmount - amount;

                    DecimalFormat formatterVal = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
                    String str = formatterVal.format(remaining);
                    tvamount.setText(strCurrency + " " + str);
                }
                else if (strStatus.equalsIgnoreCase("Unpaid")) {
                    amount = Double.parseDouble(strAmount);
                    DecimalFormat formatterVal = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);

                    String str = formatterVal.format(amount);
                    tvamount.setText(strCurrency + " " + str);
                }

                if (strStatus.equalsIgnoreCase("Partially Paid")) {
                    // The inverse of setData's rule: without isPaid the paid share is shown, and
                    // with it the Amount still owed.
                    if (!isPaid) {
                        DecimalFormat formatterVal = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
                        String str = formatterVal.format(remaining);
                        tvamount.setText(strCurrency + " " + str);
                    } else {
                        amount = Double.parseDouble(strAmount);
                        DecimalFormat formatterVal = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);

                        String str = formatterVal.format(amount);
                        tvamount.setText(strCurrency + " " + str);
                    }
                }
            }

            if (strDate == null || strDate.trim().length() <= 0 || strDate.equalsIgnoreCase("null")){
                tvdate.setText("-");
            } else{
                tvdate.setText(Utils.getDateForAPP(strDate));
            }

            if (strStatus == null || strStatus.trim().length() <= 0 || strStatus.equalsIgnoreCase("null")){
                tvstatus.setText("-");
            } else{
                tvstatus.setText(strStatus);
            }
            tvclass.setText(getTextDesk(ht.get("Classroom_Name")));

            // Taps open the details dialog and set the pay-screen fields exactly as in setData.
            v.setTag(i);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    HashMap<String, String> hashMap = displayList.get(pos);
                    showBillDetails(new HashMap<>(hashMap));

                    PayBillViaUIFragment.studentId = Integer.parseInt(hashMap.get("Student_Identifier"));
                    PayBillViaUIFragment.studentName = hashMap.get("Name");
                    String studentSymbol = SchoolCurrency.listShortCurrency.get(SchoolCurrency.listCurrencyID.indexOf(hashMap.get("Currency_Identifier")));
                    PayBillViaUIFragment.strSymbol = studentSymbol;

                }
            });
            linearLayout.addView(v);
        }
    }
}
