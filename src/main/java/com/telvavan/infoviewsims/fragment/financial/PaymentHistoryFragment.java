/*
 * Screen that lets a user filter, list, sort, chart and export payment transactions for one
 * school. onCreateView binds the filter panel and fills its dropdowns from cached preferences
 * (terms, bank accounts), static branch and classroom lists and an asynchronous created-by
 * request. It then reads its arguments to store dashboard link values, load one payment by id, or
 * submit a household student query at once. callwebservice builds a GET query from the filter
 * fields and validates the date range; chkResponse, or findById for a single id, turns the JSON
 * reply into listofTransactions. generatePieChart totals that list per collector and
 * setDataToListView renders it as clickable rows, while sorting, currency switching, regeneration
 * and both exports work from that list or the copies and totals derived from it.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.chart.piechart.PieChart;
import com.telvavan.infoviewsims.chart.piechart.PieDetailsItem;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.PaymentHistoryDialogFragment;
import com.telvavan.infoviewsims.dialog.StudentSearchDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state lives in parallel lists: a list of maps holding API fields and a list of display
 * labels built from it in the same order. A dropdown's text is turned back into a record with
 * indexOf on the label list and get on the map list, so both lists must be rebuilt together and in
 * the same order.
 */
public class PaymentHistoryFragment extends BaseFragment {
    /**
     * Groups thousands and always prints two decimals, for example 1234567.5 becomes
     * "1,234,567.50"; used for the server total and for each row amount.
     */
    DecimalFormat formatter = new DecimalFormat("###,###,###,##0.00");
    /**
     * Rows of the current result, each a map of string fields keyed by API names. chkResponse and
     * findById fill it, the sort listener reorders it in place, and a currency change replaces it;
     * rows are tagged with their index into this list, so it must be re-rendered after any
     * reorder.
     */
    private ArrayList<HashMap<String, String>> listofTransactions = new ArrayList<HashMap<String, String>>();
    /**
     * Snapshot made by setDataToListView, read by the detail export; it holds the same map objects
     * as listofTransactions.
     */
    private ArrayList<HashMap<String, String>> listOfDetailExport = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<HashMap<String, String>>();
    /**
     * Shallow copy of the static classroom list, taken when the fragment is constructed;
     * getClassroom narrows it by branch, and branch switching rebuilds listOfClassroom from it.
     */
    private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<HashMap<String, String>>(ClassRoom.listOfClassroom);
    private ArrayList<HashMap<String, String>> listOfStudents = new ArrayList<HashMap<String, String>>();
    /**
     * Bank accounts parsed from the preference cache; listFinAccount holds their labels in the
     * same order, and callwebservice maps the chosen label back to an account through that shared
     * position.
     */
    private ArrayList<HashMap<String, String>> listOfBankAccount = new ArrayList<HashMap<String, String>>();
    /**
     * Collectors from the created-by request after branch filtering, parallel to listCreatedBy;
     * callwebservice sends the Created_By value of the entry whose label is selected.
     */
    private ArrayList<HashMap<String, String>> listOfCreatedBy = new ArrayList<HashMap<String, String>>();
    /**
     * Copy of the rendered rows handed to RegenerateBills; emptied by the clear button, which
     * makes regeneratePdf refuse.
     */
    private ArrayList<HashMap<String, String>> listOfRegenerate = new ArrayList<HashMap<String, String>>();
    /**
     * Copy of the static branch records, parallel to listBranch; its Branch_Identifier values are
     * what callwebservice and setClassroomBranch use.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);

    private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);
    private List<String> listCreatedBy = new ArrayList<String>();
    private List<String> listFinAccount = new ArrayList<String>();
    private List<String> listClassroom = new ArrayList<String>();
    private List<String> listStudent = new ArrayList<String>();
    private List<String> listTerm = new ArrayList<String>();
    /**
     * Names of the amount fields that changeListCurrency converts; each load clears it and adds
     * "Amount" and "Original_Amount" once rows arrive.
     */
    private List<String> amtKeys = new ArrayList<String>();
    /**
     * One slice per collector, rebuilt on every generatePieChart call.
     */
    private List<PieDetailsItem> piedata = new ArrayList<>();
    private UserPreference pref;
    private Spinner spCurrency;
    private EditText etStartDate, etEndDate, etId;
    /**
     * beginDate and endDate hold the current or linked term's dates in app display format, set by
     * getSchoolTerm.
     */
    private String beginDate, endDate, studentName, strStudentDOB, strClassId, studentFName, studentLName,
            studentEmail;
    private Button btnSubmit, btnClear, btnStudent;
    private AutoCompleteTextView spBranch, spSchoolTerm, spnStudent, spnClassroom, spnCreatedBy, spnFinancialAccount;
    private ImageView imgClose, imgBeginDate, imgEndDate, pie;
    private View filter;
    private LinearLayout linearLayout, llviewofType;
    private ScrollView mainPage;
    private CardView filterArrow;
    private TextView tvTotalPayment, tvPaymentCount;

    private SchoolCurrency schoolCurrency;
    private RelativeLayout relBranch;
    /**
     * Collector name to total collected, as a string, written by getCountofType while the pie is
     * built; it is the only source of the summary export.
     */
    private HashMap<String, String> mapOfSummaryReport = new HashMap<String, String>();
    private String[] strBranch, strTerm, strClass, strFinancialAccount, strCreatedBy, strStudent;
    /**
     * Distinct Created_By values of the loaded rows; each entry yields one slice and one legend
     * row, and being a HashSet its order is not the order rows arrived in.
     */
    Set<String> setofType = new HashSet<String>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();

    /**
     * Scratch total that getCountofType writes and generatePieChart reads straight after, for one
     * collector at a time.
     */
    double totalTypeAmount = 0.0;
    /**
     * Total_Amount reported by the server, passed to the pie as its whole.
     */
    double totalAmount = 0.0;
    /**
     * Last payment id searched with findById.
     */
    private String stringId = "";


    /**
     * Remembered selections used when the view is rebuilt: branchIndex and termIndex restore only
     * when above 0, classIndex and studentIndex only when above -1.
     */
    private int branchIndex = 0;
    private int termIndex = 0;
    private int classIndex = -1;
    private int studentIndex = -1;


    /**
     * Sort direction shared by every column header; the sort listener flips it after each sort.
     */
    private boolean asc_desc = true;

    /**
     * studentId 0 means no student filter and classID 0 means no class filter. countTerm is the
     * 1-based position of the term matching inTerm (0 for none), while countClass and countStudent
     * are 0-based matches of inClass and inStudent, -1 for none.
     */
    int studentId = 0, Legal_Guardian_Identifier = 0, classID = 0, countTerm = 0, countClass = -1, countStudent = -1;

    //set from the dashboard link arguments
    private String inTerm, inClass, inStudent;

    /**
     * Factory that attaches the argument bundle read in onCreateView: "term", "class" and
     * "student" for a dashboard link, "Id" for one payment, or "fromUI", "student" and
     * "studentName" for a household query.
     */
    public static PaymentHistoryFragment newInstance(Bundle args) {
        PaymentHistoryFragment fragment = new PaymentHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Comma-separated student ids from a household; when non-empty and studentId is above 0,
     * callwebservice sends this string as student_id in place of the single id. Picking one
     * student clears it.
     */
    private String studentFromHouseHold = "";

    /**
     * Preferences and the currency helper are created here, before onCreateView needs them for the
     * term and bank caches and currency conversion.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();
    }

    /**
     * Views must be bound before the fill methods below run, since those methods set text and
     * adapters on them; the arguments are handled only after the dropdowns are filled.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.paymenthistory, container, false);

        Constant.setupUI(rootView.findViewById(R.id.hideshowui), getActivity());
        setTitle(getString(R.string.paymenthistory));

        if (stringId.equalsIgnoreCase("")) {

        }

        filter = rootView.findViewById(R.id.include);
        mainPage = (ScrollView) rootView.findViewById(R.id.mainpage);
        filterArrow = (CardView) rootView.findViewById(R.id.llfilter);

        spBranch = (AutoCompleteTextView) filter.findViewById(R.id.spbranch);
        spSchoolTerm = (AutoCompleteTextView) filter.findViewById(R.id.spschoolterm);
        spnClassroom = (AutoCompleteTextView) filter.findViewById(R.id.spclassroom);
        spnStudent = (AutoCompleteTextView) filter.findViewById(R.id.spstudent);
        spnCreatedBy = (AutoCompleteTextView) filter.findViewById(R.id.spcreatedby);
        spnFinancialAccount = (AutoCompleteTextView) filter.findViewById(R.id.spfinancialaccount);

        etStartDate = (EditText) filter.findViewById(R.id.etstartdate);
        etEndDate = (EditText) filter.findViewById(R.id.etenddate);
        etId = (EditText) rootView.findViewById(R.id.etGlId);
        btnSubmit = (Button) filter.findViewById(R.id.btnsubmit);
        btnClear = (Button) filter.findViewById(R.id.btnclearresults);
        imgClose = (ImageView) filter.findViewById(R.id.imgcancel);
        btnStudent = (Button) filter.findViewById(R.id.btnfindstudent);
        linearLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout);
        relBranch = (RelativeLayout) filter.findViewById(R.id.relbranch);
        imgBeginDate = (ImageView) filter.findViewById(R.id.imgstartdate);
        imgEndDate = (ImageView) filter.findViewById(R.id.imgenddate);
        llviewofType = (LinearLayout) rootView.findViewById(R.id.llviewoftype);
        pie = (ImageView) rootView.findViewById(R.id.pie);
        tvTotalPayment = (TextView) rootView.findViewById(R.id.tvtotalpayment);
        tvPaymentCount = (TextView) rootView.findViewById(R.id.tvpaymentcount);


        // Both date icons open a past-date picker that writes straight into the matching text
        // field.
        imgBeginDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);
        strBranch = getResources().getStringArray(R.array.selectbranch);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strClass = getResources().getStringArray(R.array.classroom);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strFinancialAccount = getResources().getStringArray(R.array.bankaccount);
        strCreatedBy = getResources().getStringArray(R.array.array_payment_receiver);

        ImageView imgBranch = filter.findViewById(R.id.imgbranch);
        ImageView imgSchoolTerm = filter.findViewById(R.id.imgschoolterm);
        ImageView imgFinAccount = filter.findViewById(R.id.imgfinaccount);
        ImageView imgClassroom = filter.findViewById(R.id.imgclassroom);
        ImageView imgCreatedBy = filter.findViewById(R.id.imgcreatedby);
        ImageView imgStudent = filter.findViewById(R.id.imgstudent);

        // Each dropdown gets its label list instance; the fill methods later clear and refill
        // these same string lists in place rather than replacing them.
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
        setDropdownFilter(spnClassroom, imgClassroom, listClassroom);
        setDropdownFilter(spnFinancialAccount, imgFinAccount, listFinAccount);
        setDropdownFilter(spnCreatedBy, imgCreatedBy, listCreatedBy);
        setDropdownFilter(spnStudent, imgStudent, listStudent);


        rootView.findViewById(R.id.tvname).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvclass).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvamount).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvdate).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvpayer).setOnClickListener(sortListner);

        spCurrency = (Spinner) rootView.findViewById(R.id.spcurrency);
        // The currency icon just opens the spinner.
        rootView.findViewById(R.id.imgcurrency).setOnClickListener(v -> spCurrency.performClick());
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        spCurrency.setSelection(0);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // listCurrencyID2 is parallel to the spinner labels. Position 0 hides the total
                // and converts nothing; any other position converts every field named in amtKeys
                // to that currency and re-renders, which also rewrites the total. Each load resets
                // the selection to 0.
                String currency_id = SchoolCurrency.listCurrencyID2.get(i);
                if (i == 0) {
                    tvTotalPayment.setVisibility(View.INVISIBLE);
                } else {
                    tvTotalPayment.setVisibility(View.VISIBLE);
                    listofTransactions = schoolCurrency.changeListCurrency(listofTransactions, amtKeys, currency_id);
                    setDataToListView();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Fill order: branches, terms (which also set the default dates), classrooms, bank
        // accounts, then the created-by request, which completes later; the filter panel opens
        // first.
        setBranchSpinner();
        getSchoolTerm();
        getClassroom();
        getBankAccounts();
        getCreatedBy();
        showFilter(filter, mainPage, filterArrow);

        rootView.findViewById(R.id.relfilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilter(filter, mainPage, filterArrow);
            }
        });
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidefilter(filter, mainPage, filterArrow);
            }
        });

        rootView.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without the export permission only a toast is shown.
                if (pref.getPERMISSION_PAYMENTHISTORYEXPORT()) {
                    // Holds each report name's checkbox state as "true" or "false"; both start
                    // false, so submitting with nothing checked sends nothing, and checking both
                    // sends both reports.
                    HashMap<String, String> hm = new HashMap<>();
                    hm.put(getString(R.string.detail_report), "false");
                    hm.put(getString(R.string.summary_report), "false");
                    // The rows are built from a copy of the key set, so their order follows
                    // HashSet iteration.
                    Set<String> key = new HashSet<>(hm.keySet());
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    dialog.findViewById(R.id.ll0).setVisibility(View.VISIBLE);

                    final EditText strReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    final CheckBox chkEmail = (CheckBox) dialog.findViewById(R.id.chkall);
                    final CheckBox chkPreview = (CheckBox) dialog.findViewById(R.id.chkpreview);
                    final LinearLayout llayout = (LinearLayout) dialog.findViewById(R.id.llayout);
                    LayoutInflater inflater1 = LayoutInflater.from(getActivity());
                    for (final String s : key) {
                        View row = inflater1.inflate(R.layout.rowselectschool, llayout, false);
                        // The tag carries the report name, which the checkbox handler uses as the
                        // key in hm.
                        row.setTag(s);
                        TextView schoolname = (TextView) row.findViewById(R.id.schoolname);
                        final CheckBox chkReport = (CheckBox) row.findViewById(R.id.chkschool);
                        schoolname.setText(s);
                        chkReport.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                String tagname = (String) row.getTag();

                                if (chkReport.isChecked())

                                    hm.put(tagname, "true");
                                else
                                    hm.put(tagname, "false");
                            }
                        });
                        llayout.addView(row);
                    }

                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The two checkboxes become 1 or 0 flags; exportDetailReport picks the
                            // plain export when both are 0 and the merged receipt request when
                            // either is 1.
                            if (hm.get(getString(R.string.detail_report)).equals("true")) {

                                int isEmail, isPreview;
                                if (chkEmail.isChecked()) {
                                    isEmail = 1;
                                } else {
                                    isEmail = 0;
                                }
                                if (chkPreview.isChecked()) {
                                    isPreview = 1;
                                } else {
                                    isPreview = 0;
                                }

                                exportDetailReport(strReceiverEmail.getText().toString(), isEmail, isPreview);
                                dialog.dismiss();
                            }
                            // Checked separately from the detail report, so both requests may go
                            // out from one submit.
                            if (hm.get(getString(R.string.summary_report)).equals("true")) {
                                exportSummaryReport(strReceiverEmail.getText().toString());
                                dialog.dismiss();
                            }


                        }
                    });
                    dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                        }
                    });

                    dialog.show();
                    // The width and height only take effect after show().
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
        rootView.findViewById(R.id.btnregenerate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens regeneration for the rows currently shown, or shows a toast if none are
                // loaded.
                regeneratePdf();
            }
        });
        btnStudent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any earlier dialog tagged "dialog" is removed first so only one search dialog
                // exists; request code 1 is the one onActivityResult handles.
                FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                DialogFragment dialogFragment = StudentSearchDialogFragment.newInstance();
                dialogFragment.setTargetFragment(PaymentHistoryFragment.this, 1);
                dialogFragment.show(ft, "dialog");
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears results and the class and student filters but keeps branch, term, dates
                // and the student button text. studentFromHouseHold is left as is, yet with
                // studentId at 0 callwebservice never sends it.
                linearLayout.removeAllViews();
                tvTotalPayment.setText("");
                tvPaymentCount.setText("");
                studentId = 0;
                classID = 0;
                spnClassroom.setText("");
                spnStudent.setText("");
                spnCreatedBy.setText("");
                spnFinancialAccount.setText("");
                listOfDetailExport.clear();
                listofTransactions.clear();
                listOfRegenerate.clear();
                mapOfSummaryReport.clear();
                llviewofType.removeAllViews();
                pie.setImageBitmap(null);

            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callwebservice();
            }
        });
        rootView.findViewById(R.id.imgGlId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up a single payment from the typed id; an empty id only shows a toast.
                findById(etId.getText().toString());

            }
        });

        // Argument modes are tested in order, "term" first, then "Id", then a household source, so
        // a bundle with several keys uses the first that matches.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("term")) {

            // linkDashBoard only stores the linked ids; getSchoolTerm, setClassroom and
            // setSpStudent match against them the next time they run.
            linkDashBoard(bundle);
        } else if (bundle != null && bundle.containsKey("Id")) {
            findById(bundle.getString("Id"));
            // A lookup by id hides the filter so the result is visible straight away.
            hidefilter(filter, mainPage, filterArrow);
        }else if(bundle != null && bundle.containsKey("fromUI") && bundle.getString("fromUI").equalsIgnoreCase("HouseHold")){


            // The student string is split on commas; for example "12,15,20" gives 3 parts and
            // shows "3 students selected", while "12,15" gives 2 parts and shows the supplied
            // studentName.
            studentFromHouseHold = bundle.getString("student");
            String[] fromStudent = studentFromHouseHold.split(",");
            if(fromStudent.length > 2)
                btnStudent.setText(fromStudent.length + " students selected");
            else
                btnStudent.setText(bundle.getString("studentName"));

            // Setting studentId to 1 only makes callwebservice include student_id, which then
            // carries studentFromHouseHold; the query is submitted immediately.
            studentId = 1;
            btnSubmit.performClick();
        }

        // Runs last so the filter panel is laid out in its fixed order after every row exists.
        setUIFilters();
        return rootView;
    }

    /**
     * Removes every child of filterlinear and re-adds the given views in a fixed order, adding the
     * branch row only when branches exist. Each listed view must have had filterlinear as its
     * parent, because addView rejects a view that still has another parent.
     */
    private void setUIFilters() {
        RelativeLayout relTerm, relCreatedBy, rel1, rel2, relClass, relStudent, relBank;
        LinearLayout linearLayout = filter.findViewById(R.id.filterlinear);

        relTerm = (RelativeLayout) filter.findViewById(R.id.relterm);
        relCreatedBy = (RelativeLayout) filter.findViewById(R.id.relcreatedby);
        rel1 = (RelativeLayout) filter.findViewById(R.id.rel1);
        rel2 = (RelativeLayout) filter.findViewById(R.id.rel2);
        relClass = (RelativeLayout) filter.findViewById(R.id.relclass);
        relStudent = (RelativeLayout) filter.findViewById(R.id.relstudent);
        relBank = (RelativeLayout) filter.findViewById(R.id.relbank);

        linearLayout.removeAllViews();

        if (listOfBranch.size() > 0)
            linearLayout.addView(relBranch);
        linearLayout.addView(relTerm);
        linearLayout.addView(btnStudent);
        linearLayout.addView(relClass);
        linearLayout.addView(relStudent);
        linearLayout.addView(relCreatedBy);
        linearLayout.addView(relBank);
        linearLayout.addView(rel1);
        linearLayout.addView(rel2);
        linearLayout.addView(btnSubmit);
        linearLayout.addView(btnClear);
        linearLayout.addView(imgClose);
    }

    //getting School terms here
    private void getSchoolTerm() {
        // Parses the term cache into maps; getString throws on any missing key, which ends the
        // loop, and finally still builds the dropdown from the terms parsed so far.
        listOfSchoolTerm.clear();
        try {
            JSONArray jsonArray = new JSONArray(pref.getTermCache());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> hm = new HashMap<>();
                hm.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                hm.put("Begin_Date", jsonObject.getString("Begin_Date"));
                hm.put("End_Date", jsonObject.getString("End_Date"));
                hm.put("Term_Name", jsonObject.getString("Term_Name"));
                hm.put("Note_Comment", jsonObject.getString("Note_Comment"));
                hm.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
                hm.put("Next_Term_Begin_Date", jsonObject.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(hm);

                // The current term supplies the default dates only while no linked term has
                // matched (countTerm 0).
                if (jsonObject.getString("Current_Term_Indicator").equals("1") && countTerm == 0) {
                    String strBegin = jsonObject.getString("Begin_Date");
                    String strEndDate = jsonObject.getString("End_Date");
                    beginDate = Utils.getDateForAPP(strBegin);
                    endDate = Utils.getDateForAPP(strEndDate);
                    etEndDate.setText(endDate);
                    etStartDate.setText(beginDate);
                }
                // A term whose id equals inTerm sets countTerm to its 1-based position, for
                // example a match at i = 2 gives 3, and setSpSchoolTerm then shows
                // listTerm.get(2).
                if (jsonObject.getString("School_Term_Identifier").equals(inTerm)) {
                    String strBegin = jsonObject.getString("Begin_Date");
                    String strEndDate = jsonObject.getString("End_Date");
                    // The stored dates are replaced only if unset or no term has matched yet; on a
                    // later rebuild with countTerm already set, the earlier dates are kept.
                    if(beginDate == null || endDate == null || countTerm == 0) {
                        beginDate = Utils.getDateForAPP(strBegin);
                        endDate = Utils.getDateForAPP(strEndDate);
                    }
                    etEndDate.setText(endDate);
                    etStartDate.setText(beginDate);
                    countTerm = i + 1;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            setSpSchoolTerm();
        }
    }

    /**
     * The shown text is restored from countTerm first and from termIndex otherwise; termIndex 0 is
     * never restored, since it is indistinguishable from no choice.
     */
    private void setSpSchoolTerm() {
        listTerm.clear();

        if (listOfSchoolTerm != null && listOfSchoolTerm.size() != 0) {
            for (HashMap<String, String> hashMap : listOfSchoolTerm) {
                listTerm.add(hashMap.get("Term_Name"));
            }
            if (countTerm != 0)
                spSchoolTerm.setText(listTerm.get(countTerm - 1));
            else if (termIndex > 0)
                spSchoolTerm.setText(listTerm.get(termIndex));

            spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
            spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position comes from indexOf on the text, so duplicate term names resolve
                    // to the first. The locals shadow the beginDate and endDate fields, which stay
                    // unchanged; only the date text fields change.
                    int pos = listTerm.indexOf(spSchoolTerm.getText().toString());
                    String beginDate = listOfSchoolTerm.get(pos).get("Begin_Date");
                    String endDate = listOfSchoolTerm.get(pos).get("End_Date");
                    String stBegin = Utils.getDateForAPP(beginDate);
                    String enDate = Utils.getDateForAPP(endDate);
                    etStartDate.setText(stBegin);
                    etEndDate.setText(enDate);
                    termIndex = pos;
                }
            });
        }
    }

    //getting classroom here
    private void getClassroom() {

        // filterBranch narrows the master list to the allowed branches, and the working list
        // starts as a copy of it; the dropdown is set up only when at least one classroom remains.
        try {
            masterListOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClassroom));
            listOfClassroom = new ArrayList<HashMap<String, String>>(masterListOfClassroom);
            if(listOfClassroom.size() > 0)
                setClassroom();
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Builds classroom labels in the same order as listOfClassroom and notes the last entry whose
     * id equals inClass. A restore, from countClass first and classIndex otherwise, also sets
     * classID and loads that class's students; Integer.valueOf throws on a non-numeric identifier.
     */
    private void setClassroom() {
        listClassroom.clear();
        int pos = 0;
        for (HashMap<String, String> map : listOfClassroom) {
            String strClassroom = map.get("Classroom_Name");
            listClassroom.add(strClassroom);
            if (map.get("Classroom_Identifier").equals(inClass)) {
                countClass = pos;
            }

            pos++;
        }

        if (countClass > -1) {
            spnClassroom.setText(listClassroom.get(countClass));
            String student_identifier = listOfClassroom.get(countClass).get("Classroom_Identifier");
            classID = Integer.valueOf(student_identifier);
            getStudents(classID);
            classIndex = countClass;
        } else if (classIndex > -1) {
            spnClassroom.setText(listClassroom.get(classIndex));
            String student_identifier = listOfClassroom.get(classIndex).get("Classroom_Identifier");
            classID = Integer.valueOf(student_identifier);
            getStudents(classID);
        }

        spnClassroom.setAdapter(spinnerAdap2(listClassroom));
        spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Works because listClassroom is always built from listOfClassroom in the same
                // order. Picking a class resets the student button and studentId, so a student
                // from another class is not sent.
                int pos = listClassroom.indexOf(spnClassroom.getText().toString());
                String student_identifier = listOfClassroom.get(pos).get("Classroom_Identifier");
                classID = Integer.valueOf(student_identifier);
                getStudents(classID);
                classIndex = pos;
                btnStudent.setText(getText(getString(R.string.findstudent)));
                studentId = 0;
            }
        });
        spnClassroom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying the text removes the class filter (classID 0) and the student labels.
                if (editable.toString().trim().length() == 0) {
                    classID = 0;
                    listStudent.clear();
                }
            }
        });

    }

    /**
     * Does nothing when there are no branches. A single branch is preselected, and branchIndex
     * restores an earlier pick.
     */
    private void setBranchSpinner() {

        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            if (listBranch.size() == 1)
                spBranch.setText(listBranch.get(0));
            if (branchIndex > 0)
                spBranch.setText(listBranch.get(branchIndex));

            spBranch.setAdapter(spinnerAdap2(listBranch));
            spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // indexOf gives -1 when the text is not a listed branch; the contains check
                    // keeps that value out of the lookup.
                    branchIndex = listBranch.indexOf(spBranch.getText().toString());
                    String branchName = spBranch.getText().toString();
                    if (listBranch.contains(branchName)) {
                        setClassroomBranch(listOfBranch.get(listBranch.indexOf(branchName)).get("Branch_Identifier"));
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
                    // Emptying the branch text rebuilds the working classrooms from the master
                    // list, so every allowed branch's classes are offered again.
                    if (editable.toString().trim().length() == 0) {
                        listOfClassroom = new ArrayList<HashMap<String, String>>(masterListOfClassroom);
                        listClassroom.clear();
                        for (HashMap<String, String> map : listOfClassroom) {
                            listClassroom.add(map.get("Classroom_Name"));
                        }
                    }

                }
            });
        }
    }

    /**
     * Keeps only classrooms whose Branch_Identifier matches, ignoring case, and rebuilds both
     * lists in matching order. classID and the classroom text are not touched, so a class picked
     * before stays in the query.
     */
    private void setClassroomBranch(String branchID) {
        listOfClassroom.clear();
        listClassroom.clear();
        for (HashMap<String, String> map : masterListOfClassroom) {
            if (branchID.equalsIgnoreCase(map.get("Branch_Identifier"))) {
                listOfClassroom.add(map);
            }
        }
        for (HashMap<String, String> map : listOfClassroom) {
            listClassroom.add(map.get("Classroom_Name"));
        }
    }

    /**
     * Requires loaded rows; the list travels as a serializable argument and the new fragment is
     * handed to mCommitCallback.
     */
    private void regeneratePdf() {
        if (listOfRegenerate.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("list", listOfRegenerate);
            Fragment fragment = new RegenerateBills();
            fragment.setArguments(bundle);
            mCommitCallback.onFragmentCommit(fragment, true);
        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
        }
    }

    /**
     * Expects an object with Total_Amount and a Students array; an empty object changes nothing.
     * Any parse error or missing key passes the raw response to displayMessage, and rows added
     * before the error stay in the list.
     */
    public void chkResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject.length() != 0) {


                // An empty result skips the total; otherwise "1500" shows as "1,500.00" and also
                // becomes the pie total.
                String strAmount = convertNullToZerp(jsonObject.getString("Total_Amount"));
                if (strAmount.length() > 0) {
                    String display = formatter.format(new Double(strAmount));
                    tvTotalPayment.setText(getString(R.string.total_amount) + ": " + display);
                    totalAmount = Double.parseDouble(strAmount);
                }

                JSONArray jsonArray = jsonObject.getJSONArray("Students");

                if (jsonArray.length() > 0) {
                    // amtKeys was cleared before this response, so these two keys appear once per
                    // load that has rows.
                    amtKeys.add("Amount");
                    amtKeys.add("Original_Amount");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                        Double amount = Double.valueOf(convertNullToZerp(jsonObject1.getString("Amount")));
                        // Only payments above zero are kept, so "0" or "-5" rows are dropped from
                        // the list, count and chart, though the server total above still includes
                        // whatever it summed.
                        if (amount > 0) {

                            HashMap<String, String> hm = new HashMap<>();
                            hm.put("General_Ledger_Identifier", jsonObject1.getString("General_Ledger_Identifier"));
                            hm.put("Name", jsonObject1.getString("Name"));
                            hm.put("Amount", jsonObject1.getString("Amount"));
                            hm.put("Original_Amount", jsonObject1.getString("Original_Amount"));
                            hm.put("Created_Datetime", jsonObject1.getString("Created_Datetime"));
                            hm.put("Due_Date", jsonObject1.getString("Due_Date"));
                            hm.put("Bill_Status", jsonObject1.getString("Bill_Status"));
                            hm.put("Status", "Active");
                            hm.put("Transaction_Type", jsonObject1.getString("Transaction_Type"));
                            hm.put("Transaction_Description", jsonObject1.getString("Transaction_Description"));
                            hm.put("Payer_Payee", jsonObject1.getString("Payer_Payee"));
                            hm.put("Student_Identifier", jsonObject1.getString("Student_Identifier"));
                            hm.put("Currency_Identifier", jsonObject1.getString("Currency_Identifier"));
                            hm.put("Currency_Short_Symbol", jsonObject1.getString("Currency_Short_Symbol"));
                            // "Trasaction_Type" is a key of its own, separate from
                            // "Transaction_Type", and defaults to "Student_Bill_Payment" when
                            // absent.
                            hm.put("Trasaction_Type", jsonObject1.optString("Trasaction_Type","Student_Bill_Payment"));

                            hm.put("Classroom_Name", jsonObject1.getString("Classroom_Name"));
                            hm.put("Bill_Payment_Receipt_S3_URL", getText(jsonObject1.getString("Bill_Payment_Receipt_S3_URL")));
                            hm.put("Created_By", getText(jsonObject1.getString("Created_By")));
                            hm.put("Related_Transaction_To", jsonObject1.optString("Related_Transaction_To"," "));
                            hm.put("Payment_Mode", jsonObject1.optString("Payment_Mode",getString(R.string.cash)));
                            hm.put("Bank_Account_Name", jsonObject1.optString("Bank_Account_Name"," "));
                            hm.put("School_Bank_Account_Identifier", jsonObject1.getString("Bank_Account_Identifier"));
                            hm.put("Cheque_Number", jsonObject1.getString("Cheque_Number"));

                            // exchange rate related
                            hm.put("Bill_Amount", jsonObject1.getString("Bill_Amount"));
                            hm.put("Bill_Original_Amount", jsonObject1.getString("Bill_Original_Amount"));
                            hm.put("Base_Currency_Identifier", jsonObject1.optString("Base_Currency_Identifier"));
                            hm.put("Base_Currency_Exchange_Rate", jsonObject1.optString("Base_Currency_Exchange_Rate"));
                            hm.put("Foreign_Currency_Identifier_1", jsonObject1.optString("Foreign_Currency_Identifier_1"));
                            hm.put("Foreign_Currency_Identifier_1_Exchange_Rate", jsonObject1.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                            hm.put("Foreign_Currency_Identifier_2", jsonObject1.optString("Foreign_Currency_Identifier_2"));
                            hm.put("Foreign_Currency_Identifier_2_Exchange_Rate", jsonObject1.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                            hm.put("Foreign_Currency_Identifier_3", jsonObject1.optString("Foreign_Currency_Identifier_3"));
                            hm.put("Foreign_Currency_Identifier_3_Exchange_Rate", jsonObject1.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));

                            // The collector is added with the same getText value stored under
                            // Created_By, so the equals check in getCountofType matches it.
                            setofType.add(getText(jsonObject1.getString("Created_By")));

                            listofTransactions.add(hm);

                        }
                    }

                    // The count is of kept rows only. The currency is reset before rendering, and
                    // the chart is drawn first so the summary totals exist before any export.
                    tvPaymentCount.setText("Total Transactions: "+listofTransactions.size());
                    spCurrency.setSelection(0);
                    generatePieChart();
                    setDataToListView();
                } else {
                    Utils.showToast(getActivity(), getString(R.string.fail_record));
                }


            }


        } catch (Exception ex) {
            displayMessage(response);
            ex.printStackTrace();
        }
    }

    /**
     * Draws one slice and one legend row per collector. Colours come from colors1 by position,
     * with every collector past index 18 reusing entry 18, so the array needs at least
     * min(collectors, 19) entries.
     */
    private void generatePieChart() {
        pie.setImageBitmap(null);
        piedata.clear();
        llviewofType.removeAllViews();
        mapOfSummaryReport.clear();
        List<String> newlist = new ArrayList<String>(setofType);
        String[] mcolor = getActivity().getResources().getStringArray(
                R.array.colors1);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < newlist.size(); i++) {
            String value = newlist.get(i);

            getCountofType(value);
            int color = 0;
            if (i > 18) {
                color = Color.parseColor(mcolor[18]);
            } else {
                color = Color.parseColor(mcolor[i]);
            }
            PieDetailsItem lines = new PieDetailsItem();
            // Slice sizes are truncated to int, for example 150.75 becomes 150, and the whole is
            // the server total truncated the same way.
            lines.count = (int) totalTypeAmount;
            lines.color = color;
            piedata.add(lines);

            View view = inflater.inflate(R.layout.rowrevenueforitem, llviewofType, false);
            TextView tvamount = (TextView) view.findViewById(R.id.tvitemamount);
            TextView tvcolor = (TextView) view.findViewById(R.id.tvcolorforitem);
            TextView tvname = (TextView) view.findViewById(R.id.tvitemname);

            tvamount.setText(new DecimalFormat("##.00").format(totalTypeAmount));
            tvname.setText(value);
            tvcolor.setBackgroundColor(color);

            llviewofType.addView(view);

        }
        // The chart is never attached to a window; it is drawn onto a 200 by 200 bitmap through a
        // Canvas, and that bitmap is shown in the image view.
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);

        PieChart mChart = new PieChart(this.getActivity());
        mChart.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
        mChart.setGeometry(200, 200, 2, 2, 2, 2, R.animator.design_appbar_state_list_animator);
        mChart.setSkinparams(getResources().getColor(
                android.R.color.transparent));
        mChart.setData(piedata, (int) totalAmount);
        mChart.invalidate();
        Canvas c = new Canvas(bmp);
        mChart.draw(c);
        pie.setImageBitmap(bmp);
    }

    /*
    Sum the amounts collected by the given user into totalTypeAmount and the summary report
     */
    private int getCountofType(String value) {
        // Reset first because the field still holds the previous collector's total. Rows A:100,
        // B:40, A:25 give 125.0 for A and 40.0 for B; each collector is a full scan of the rows.
        totalTypeAmount = 0.0;
        for (int i = 0; i < listofTransactions.size(); i++) {
            {
                HashMap<String, String> map1 = listofTransactions.get(i);
                if (map1.get("Created_By").equals(value)) {
                    totalTypeAmount = totalTypeAmount
                            + Double.valueOf(map1.get("Amount"));
                }
            }
        }

        mapOfSummaryReport.put(value, String.valueOf(totalTypeAmount));
        return 0;
    }

    //method to get student list when classroom is changed
    private void getStudents(int classroom_Identifier) {
        // Student.getStudentClassroom supplies a JSON array string for the class. An empty array
        // leaves the labels empty and skips setSpStudent, so the adapter and listeners from an
        // earlier class stay attached.
        listOfStudents.clear();
        listStudent.clear();

        try {
            JSONArray jsonArray = new JSONArray(Student.getStudentClassroom(String.valueOf(classroom_Identifier)));
            listOfStudents.clear();
            listStudent.clear();
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    HashMap<String, String> hm = new HashMap<>();

                    hm.put("Classroom_Name", jsonObject.optString("Classroom_Name"));
                    hm.put("Student_Identifier", jsonObject.optString("Student_Identifier"));
                    hm.put("Frist_Name", jsonObject.optString("Frist_Name"));
                    hm.put("Last_Name", jsonObject.optString("Last_Name"));
                    hm.put("Middle_Name", jsonObject.optString("Middle_Name"));

                    listOfStudents.add(hm);

                }
                setSpStudent();
            } else {
                listOfStudents.clear();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Students are sorted by first name, trimmed and lower-cased, before labels are built, so
     * countStudent is a position in the sorted order.
     */
    private void setSpStudent() {
        listStudent.clear();

        if (listOfStudents != null && listOfStudents.size() != 0) {
            Collections.sort(listOfStudents, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> stringStringHashMap, HashMap<String, String> t1) {
                    return stringStringHashMap.get("Frist_Name").toLowerCase().trim().compareTo(t1.get("Frist_Name").toLowerCase().trim());
                }
            });
            int pos = 0;
            for (HashMap<String, String> hashMap : listOfStudents) {
                listStudent.add(hashMap.get("Frist_Name") + " " + hashMap.get("Last_Name"));
                if (hashMap.get("Student_Identifier").equalsIgnoreCase(inStudent)) {
                    countStudent = pos;
                }
                pos++;
            }
            // A restore fills the student text and submits the query. callwebservice resets
            // countStudent and studentIndex to -1 at its start, so the automatic submit happens
            // once per match; studentId itself comes from linkDashBoard, not from here.
            if (countStudent > -1) {
                spnStudent.setText(listStudent.get(countStudent));
                callwebservice();
            } else if (studentIndex > -1) {
                spnStudent.setText(listStudent.get(studentIndex));
                callwebservice();
            }

            spnStudent.setAdapter(spinnerAdap2(listStudent));
            spnStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // indexOf on the label resolves duplicate names to the first. Choosing one
                    // student clears the household ids so only this id is sent.
                    int pos = listStudent.indexOf(spnStudent.getText().toString());
                    String student_identifier = listOfStudents.get(pos).get("Student_Identifier");
                    studentId = Integer.parseInt(student_identifier);
                    studentFromHouseHold = "";
                }
            });
            spnStudent.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Emptying the student text removes the student filter.
                    if (editable.toString().trim().length() == 0) {
                        studentId = 0;
                    }
                }
            });
        }
    }

    /**
     * Re-inflates every row from listofTransactions and snapshots it for the exports and
     * regeneration. The total shown is recomputed from the rows here, replacing the server total
     * text from chkResponse; an empty list only shows a toast.
     */
    private void setDataToListView() {
        Log.d("listofTransactions ", listofTransactions.size() + "");
        linearLayout.removeAllViews();
        listOfDetailExport = new ArrayList<>(listofTransactions);
        listOfRegenerate = new ArrayList<>(listofTransactions);
        double totalAmounts = 0.0;
        if (listofTransactions.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < listofTransactions.size(); i++) {
                final View view = inflater.inflate(R.layout.rowpaymenthistory, linearLayout, false);
                TextView tvname = (TextView) view.findViewById(R.id.tvname);
                TextView tvclassroom = (TextView) view.findViewById(R.id.tvclassroom);
                TextView tvamount = (TextView) view.findViewById(R.id.tvamount);
                TextView tvdate = (TextView) view.findViewById(R.id.tvdate);
                TextView tvpayer = (TextView) view.findViewById(R.id.tvpayer);

                final HashMap<String, String> map = listofTransactions.get(i);

                String bal = "";
                // A row with empty Amount shows only its currency symbol and adds nothing to the
                // total; a non-numeric non-empty Amount makes new Double throw.
                if (map.get("Amount").length() > 0) {
                    bal = formatter.format(new Double(map.get("Amount")));
                    totalAmounts += Double.parseDouble(convertNullToZerp(map.get("Amount")));
                }
                tvname.setText(getTextDesk(map.get("Name")));

                tvamount.setText(getText(map.get("Currency_Short_Symbol")) + " " + getText(bal));
                tvdate.setText(getTextDesk(Utils.getDateForAPP(map.get("Created_Datetime"))));
                tvclassroom.setText(getTextDesk(map.get("Classroom_Name")));
                tvpayer.setText(getTextDesk(map.get("Payer_Payee")));

                // The tag is the row's index, read on click to fetch the map, so the list must not
                // be reordered without calling this again.
                view.setTag(i);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int tag = (int) view.getTag();
                        HashMap<String, String> map1 = listofTransactions.get(tag);
                        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        // The dialog gets its row through a static field set before it is created,
                        // as a copy of the map; request code 12 is not handled in
                        // onActivityResult.
                        PaymentHistoryDialogFragment.hashMap = new HashMap<>(map1);
                        DialogFragment dialogFragment = PaymentHistoryDialogFragment.newInstance();
                        dialogFragment.setTargetFragment(PaymentHistoryFragment.this, 12);
                        dialogFragment.show(ft, "dialog1");
                    }
                });

                linearLayout.addView(view);

            }

            // The displayed total is the sum of rendered amounts in whatever currency the rows
            // currently hold.
            tvTotalPayment.setText(getString(R.string.total_amount) + ": " + Utils.dFormatter.format(totalAmounts));

        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
        }
    }

    /**
     * With both flags 0 the rows are posted to export_data as report items; with either flag 1 the
     * receipt URLs are posted to merge_pdf. A blank email falls back to the school email, and the
     * email flag only selects the branch; it is not sent.
     */
    private void exportDetailReport(String emailId, int sendEmail, int mergePdf) {
        if (listOfDetailExport.size() > 0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                jsonObject.put("School_Name", pref.getSchoolName());
                jsonObject.put("School_Email", pref.getSchoolEmail());

                if (getText(emailId).trim().length() > 0)
                    jsonObject.put("Recepient_Email", emailId);
                else
                    jsonObject.put("Recepient_Email", pref.getSchoolEmail());


                HashMap<String, String> hm = new HashMap<>();
                if (sendEmail == 0 && mergePdf == 0) {

                    jsonObject.put("Report_Name", "Detail Payment History (" + etStartDate.getText().toString() + " - " + etEndDate.getText().toString() + ")");

                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < listOfDetailExport.size(); i++) {
                        JSONObject jObject = new JSONObject();
                        HashMap<String, String> map = listOfDetailExport.get(i);

                        String curr_symbol = map.get("Currency_Short_Symbol");
                        // Each row date is turned into display format and then into the API format
                        // for the report.
                        String strDate = Utils.sendDateToApi(Utils.getDateForAPP(map.get("Created_Datetime")));

                        jObject.put("Classroom", map.get("Classroom_Name"));
                        jObject.put("Bill Amount", curr_symbol + " " + map.get("Bill_Original_Amount"));
                        jObject.put("Amount Paid", curr_symbol + " " + map.get("Amount"));
                        jObject.put("Transaction Description", getTextDesk(map.get("Transaction_Description")));
                        jObject.put("Paid By", map.get("Payer_Payee"));
                        jObject.put("Paid Date", strDate);
                        jObject.put("Student", map.get("Name"));
                        jObject.put("Collected By", map.get("Created_By"));

                        // Putting at index i is the same as appending here, since i counts up from
                        // 0.
                        jsonArray.put(i, jObject);
                    }
                    jsonObject.put("Items", jsonArray);
                    hm.put("url", Constant.URL + "utility/export_data");
                    hm.put("body", jsonObject.toString());

                } else if (sendEmail == 1 || mergePdf == 1) {
                    JSONArray jsonArray = new JSONArray();
                    JSONArray jPDFArray = new JSONArray();
                    for (HashMap<String, String> map : listOfDetailExport) {

                        // Only rows with a receipt URL take part, and Type_Id and URL get one
                        // entry each from the same row, so their positions line up. A malformed
                        // URL throws, and the outer catch drops the whole export.
                        if (getText(map.get("Bill_Payment_Receipt_S3_URL")).trim().length() > 0) {
                            jsonArray.put(Integer.parseInt(map.get("General_Ledger_Identifier")));
                            jPDFArray.put(new URL(map.get("Bill_Payment_Receipt_S3_URL")));
                        }

                    }
                    // If no row has a receipt, nothing is sent.
                    if (jsonArray.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.fail_export));
                        return;
                    }

                    if (getText(emailId).trim().length() > 0)
                        jsonObject.put("Email", emailId);
                    else
                        jsonObject.put("Email", pref.getSchoolEmail());

                    jsonObject.put("URL", jPDFArray);
                    jsonObject.put("User_Identifier", pref.getUserId());
                    jsonObject.put("Report_Name", "Merged PDF for Detail Payment History (" + etStartDate.getText().toString() + " - " + etEndDate.getText().toString() + ")");
                    jsonObject.put("Type", "GeneralLedger");
                    jsonObject.put("Type_Id", jsonArray);

                    // This request uses pref.getURL() as its base while the plain export uses
                    // Constant.URL.
                    hm.put("url", pref.getURL() + "utility/merge_pdf");
                    hm.put("body", jsonObject.toString());

                    Log.w("exportFinalReport", jsonObject.toString());
                }

                new ParseController(getActivity(), ParseController.HttpMethod.POST, hm, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // For a merge with preview, the reply is not shown; previewLoopCount
                            // is set to 1 and previewLoopCall is started with the request time.
                            if (mergePdf == 1) {

                                String requestTime = Utils.getCurrentTimeAndDate();
                                Log.w("requestTime", requestTime);
                                previewLoopCount = 1;
                                previewLoopCall(pref, requestTime);

                            } else if (jsonObject.has("message")) {
                                Utils.showToast(getActivity(), jsonObject.getString("message"));
                            } else
                                displayMessage(data);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String data) {
                        Utils.showToast(getActivity(), data);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_export));
        }
    }

    /**
     * Needs the per-collector totals from generatePieChart; all collectors go into a single item
     * object whose keys are collector names and whose values are the totals.
     */
    private void exportSummaryReport(String emailId) {
        if (mapOfSummaryReport.size() > 0) {
            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                jsonObject.put("School_Name", pref.getSchoolName());
                jsonObject.put("School_Email", pref.getSchoolEmail());

                if (getText(emailId).trim().length() > 0)
                    jsonObject.put("Recepient_Email", emailId);
                else
                    jsonObject.put("Recepient_Email", pref.getSchoolEmail());


                jsonObject.put("Report_Name", "Summary Payment History(" + etStartDate.getText().toString() + " - " + etEndDate.getText().toString() + ")");

                JSONArray jsonArray = new JSONArray();
                JSONObject jObject = new JSONObject();
                Set<String> key = new HashSet<>(mapOfSummaryReport.keySet());
                for (String s : key) {
                    jObject.put(s, mapOfSummaryReport.get(s));

                }
                jsonArray.put(jObject);
                jsonObject.put("Items", jsonArray);
                Map<String, String> hm = new HashMap<>();
                hm.put("url", Constant.URL + "utility/export_data");
                hm.put("body", jsonObject.toString());


                new ParseController(getActivity(), ParseController.HttpMethod.POST, hm, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            if (jsonObject.has("message")) {
                                Utils.showToast(getActivity(), jsonObject.getString("message"));
                            } else
                                displayMessage(data);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String data) {
                        Utils.showToast(getActivity(), data);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_export));
        }

    }

    /**
     * Sorts the rows in place by one text field through Utils.sortString with the current
     * direction; Collections.sort is stable, so equal values keep their order.
     */
    private void sortStringData(final String strField) {
        Collections.sort(listofTransactions, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {

                return Utils.sortString(o1.get(strField), o2.get(strField), asc_desc);

            }
        });

    }

    /**
     * Sorts in place by one numeric field, parsing each value with Double.valueOf after
     * convertNullToZerp; a non-numeric value throws.
     */
    private void sortNumber(final String strField) {
        Collections.sort(listofTransactions, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {


                return Utils.sortDouble(Double.valueOf(convertNullToZerp(o1.get(strField))),
                        Double.valueOf(convertNullToZerp(o2.get(strField))), asc_desc);

            }
        });

    }


    /**
     * The id check ties this picker to the start-date field; it is shown through the child
     * fragment manager so it belongs to this fragment.
     */
    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Create the DatePickerDialog instance
            PastDatePickerDialog datePicker = new PastDatePickerDialog();
            // Show the DatePickerDialog
            if (v.getId() == R.id.imgstartdate) {
                datePicker.setEditTextToDisplay(etStartDate);
            }
            datePicker.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Same as the start-date picker, writing into the end-date field.
     */
    private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Create The DatePickerDialog Instance
            PastDatePickerDialog datePicker = new PastDatePickerDialog();
            // Show the DatePickerDialog
            if (v.getId() == R.id.imgenddate) {
                datePicker.setEditTextToDisplay(etEndDate);
            }
            datePicker.show(getChildFragmentManager(), null);
        }

    };

    /**
     * Does nothing when no rows are loaded. Each header sorts, flips the shared direction and
     * re-renders, so two clicks on Amount sort one way then the other, and a click on another
     * column uses whatever direction the last click left.
     */
    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (listofTransactions.size() > 0) {
                switch (view.getId()) {

                    case R.id.tvname: {
                        sortStringData("Name");
                    }
                    break;
                    case R.id.tvclass: {
                        sortStringData("Classroom_Name");
                    }
                    break;
                    case R.id.tvamount: {
                        sortNumber("Amount");
                    }
                    break;
                    case R.id.tvdate: {
                        // Dates are compared in display format through Utils.sortDate.
                        Collections.sort(listofTransactions, new Comparator<HashMap<String, String>>() {
                            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                                String date1 = Utils.getDateForAPP(o1.get("Created_Datetime"));
                                String date2 = Utils.getDateForAPP(o2.get("Created_Datetime"));
                                return Utils.sortDate(date1, date2, asc_desc);
                            }
                        });

                    }
                    break;
                    case R.id.tvpayer: {
                        sortStringData("Payer_Payee");
                    }

                    break;
                }
                // Flipped after sorting, so the first click ever uses the initial value true.
                asc_desc = !asc_desc;


                setDataToListView();

            }
        }
    };

    /**
     * Handles only request code 1 from the student search and expects a non-null intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // A single chosen student replaces any household ids and drops the class filter, so
            // the query filters by that one student.
            studentId = data.getIntExtra("studentid", 0);
            studentFromHouseHold = "";
            studentName = data.getStringExtra("studentname");
            studentFName = data.getStringExtra("firstname");
            studentLName = data.getStringExtra("lastname");
            strStudentDOB = data.getStringExtra("dob");
            studentEmail = data.getStringExtra("email");
            strClassId = data.getStringExtra("classid");
            classID = 0;
            btnStudent.setText(data.getStringExtra("studentname"));

        }
    }

    /**
     * The bundle must carry numeric "class" and "student" strings, or parseInt throws; both ids
     * become filters right away.
     */
    private void linkDashBoard(Bundle bundle) {
        inTerm = (String) bundle.get("term");
        inClass = (String) bundle.get("class");
        inStudent = (String) bundle.get("student");
        classID = Integer.parseInt(inClass);
        studentId = Integer.parseInt(inStudent);
    }

    private void callwebservice() {
        // Resetting these stops setSpStudent from submitting again for the same linked or
        // remembered student.
        studentIndex = countStudent = -1;
        String startDate = etStartDate.getText().toString();
        String endDate = etEndDate.getText().toString();
        String api = "";
        boolean isAllBranch = false;

        // Positions may be -1 when the text matches no entry; each is used only after contains
        // confirms a match.
        int branchPosition = listBranch.indexOf(spBranch.getText().toString());
        int createdbyPosition = listCreatedBy.indexOf(spnCreatedBy.getText().toString());
        int bankAccountPosition = listFinAccount.indexOf(spnFinancialAccount.getText().toString());

        api = Constant.URL + "transaction/payment_history?school_id=" + pref.getSchoolId();

        // isAllBranch starts true only when no student is chosen; a class or a chosen branch sets
        // it back to false.
        if (studentId > 0) {
            if(studentFromHouseHold.trim().length() > 0)
                api += "&student_id=" + studentFromHouseHold;
            else
                api += "&student_id=" + studentId;
        }
        else
            isAllBranch = true;

        if (classID > 0) {
            api += "&class_id=" + classID;
            isAllBranch = false;
        }

        if (listBranch.contains(spBranch.getText().toString())) {
            api += "&branch_identifiers=" + Integer.parseInt(listOfBranch.get(branchPosition).get("Branch_Identifier"));
            isAllBranch = false;
        }

        // With no student, class or branch chosen and no access to all branches, the query is
        // limited to the employee's branch; a class id alone, for example class_id=7, adds no
        // branch parameter.
        if (isAllBranch && !SchoolBranch.hasAllBranches)
            api += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();


        // The query carries the collector's Created_By value, not the displayed name.
        if (listCreatedBy.contains(spnCreatedBy.getText().toString()))
            api += "&created_by=" + listOfCreatedBy.get(createdbyPosition).get("Created_By");

        if (listFinAccount.contains(spnFinancialAccount.getText().toString()))
            api += "&bank_account_id=" + Integer.parseInt(listOfBankAccount.get(bankAccountPosition).get("School_Bank_Account_Identifier"));

        // With both date fields empty no date range is sent; with only one filled, the submit
        // stops with a toast.
        if (startDate.length() > 0 || endDate.length() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

            if (startDate.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
                return;
            } else if (endDate.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
                return;
            } else if (!Utils.chkUIDateIsValid(startDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return;
            } else if (!Utils.chkUIDateIsValid(endDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();
                return;
            }

            try {
                // A start date later than the end date stops the submit; a parse failure also
                // stops it silently after logging.
                if (sdf.parse(startDate).compareTo(sdf.parse(endDate)) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                } else
                    api += "&date_from=" + Utils.getFormatDateAPI(startDate) + "&date_to=" + Utils.getFormatDateAPI(endDate);

            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }


        }
        // Old results are cleared and the filter is hidden before the request; on success the
        // lists and collector set are cleared again just before parsing, and a failure leaves the
        // screen empty.
        linearLayout.removeAllViews();
        tvTotalPayment.setText("");
        tvPaymentCount.setText("");
        listofTransactions.clear();
        amtKeys.clear();
        hidefilter(filter, mainPage, filterArrow);

        Map<String, String> hm = new HashMap<>();
        hm.put("url", api);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, hm,
                true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String data) {
                linearLayout.removeAllViews();
                tvTotalPayment.setText("");
                tvPaymentCount.setText("");
                listofTransactions.clear();
                amtKeys.clear();
                setofType.clear();
                chkResponse(data);
            }

            @Override
            public void onFailed(String data) {
                displayMessage(data);
            }
        });

    }

    /**
     * Fetches one payment by id, URL-encoded into the query; a reply that has a "message" key
     * counts as not found.
     */
    private void findById(String stringId) {
        this.stringId = stringId;
        if (this.stringId.length() <= 0) {
            Utils.showToast(getActivity(), "Please enter invoice/bill id");
            return;

        } else {  //getting payment according to payment id
            setofType.clear();
            linearLayout.removeAllViews();
            tvTotalPayment.setText("");
            tvPaymentCount.setText("");
            listofTransactions.clear();
            amtKeys.clear();

            new ArrayList<>();
            HashMap<String, String> hm = new HashMap<>();
            hm.put("url", Constant.URL + "transaction/payment_history?school_id=" + pref.getSchoolId() + "&Payment_GL_id=" + Uri.encode(stringId));

            new ParseController(getActivity(), ParseController.HttpMethod.GET, hm,
                    true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String data) {

                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        if(jsonObject.has("message")){
                            displayMessage(getString(R.string.fail_record));
                            return;
                        }
                         String strAmount = convertNullToZerp(jsonObject.getString("Total_Amount"));
                            if(strAmount.length() > 0) {
                                String display = formatter.format(new Double(strAmount));
                                tvTotalPayment.setText(getString(R.string.total_amount) + ": " + display);
                                totalAmount = Double.parseDouble(strAmount);
                            }

                            JSONArray jsonArray = jsonObject.getJSONArray("Students");

                            amtKeys.add("Amount");
                            amtKeys.add("Original_Amount");
                            // Only the first entry of Students is used; an empty array makes
                            // getJSONObject(0) throw, which shows the not-found message. Rows here
                            // have no positive-amount filter, no Status or Trasaction_Type keys
                            // and no exchange-rate fields.
                            JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                            HashMap<String, String> hm = new HashMap<>();
                            hm.put("General_Ledger_Identifier", jsonObject1.getString("General_Ledger_Identifier"));
                            hm.put("Name", jsonObject1.getString("Name"));
                            hm.put("Amount", jsonObject1.getString("Amount"));
                            hm.put("Original_Amount", jsonObject1.getString("Original_Amount"));
                            hm.put("Created_Datetime", jsonObject1.getString("Created_Datetime"));
                            hm.put("Due_Date", jsonObject1.getString("Due_Date"));
                            hm.put("Bill_Status", jsonObject1.getString("Bill_Status"));
                            hm.put("Transaction_Type", jsonObject1.getString("Transaction_Type"));
                            hm.put("Transaction_Description", jsonObject1.getString("Transaction_Description"));
                            hm.put("Payer_Payee", jsonObject1.getString("Payer_Payee"));
                            hm.put("Student_Identifier", jsonObject1.getString("Student_Identifier"));
                            hm.put("Currency_Identifier", jsonObject1.getString("Currency_Identifier"));
                            hm.put("Currency_Short_Symbol", jsonObject1.getString("Currency_Short_Symbol"));
                            hm.put("Related_Transaction_To", jsonObject1.optString("Related_Transaction_To"," "));

                            hm.put("Classroom_Name", jsonObject1.getString("Classroom_Name"));
                            hm.put("Bill_Payment_Receipt_S3_URL", getText(jsonObject1.getString("Bill_Payment_Receipt_S3_URL")));
                            hm.put("Created_By", getText(jsonObject1.getString("Created_By")));
                            hm.put("Payment_Mode", jsonObject1.optString("Payment_Mode",getString(R.string.cash)));
                            hm.put("Bank_Account_Name", jsonObject1.optString("Bank_Account_Name"," "));
                            hm.put("School_Bank_Account_Identifier", jsonObject1.getString("Bank_Account_Identifier"));
                            hm.put("Cheque_Number", jsonObject1.getString("Cheque_Number"));
                            setofType.add(getText(jsonObject1.getString("Created_By")));
                            listofTransactions.add(hm);
                            spCurrency.setSelection(0);
                            generatePieChart();
                            setDataToListView();



                    } catch (Exception ex) {
                        ex.printStackTrace();
                        displayMessage(getString(R.string.fail_record));
                    }

                }

                @Override
                public void onFailed(String data) {
                    Utils.showToast(getActivity(), data);
                }
            });
        }
    }

    /**
     * Parses the bank account cache; getString throws on a missing key, which skips building the
     * labels.
     */
    private void getBankAccounts() {
        listFinAccount.clear();
        listOfBankAccount.clear();
        try {
            JSONArray array = new JSONArray(pref.getBankAccountCache());
            for (int i = 0; i < array.length(); i++) {
                HashMap<String, String> hm = new HashMap<>();
                JSONObject object = array.getJSONObject(i);
                hm.put("School_Bank_Account_Identifier", object.getString("School_Bank_Account_Identifier"));
                hm.put("Bank_Account_Name", object.getString("Bank_Account_Name"));
                hm.put("Mobile_Money_Number", object.getString("Mobile_Money_Number"));
                hm.put("Bank_Name", object.getString("Bank_Name"));
                hm.put("Branch_Identifier", object.getString("Branch_Identifier"));
                listOfBankAccount.add(hm);
            }
            if (listOfBankAccount.size() > 0) {

                for (HashMap<String, String> map : listOfBankAccount) {
                    // accountLabel receives the labels built so far along with the current
                    // account; labels keep the order of listOfBankAccount.
                    listFinAccount.add(accountLabel(listFinAccount, map));
                }
                spnFinancialAccount.setAdapter(spinnerAdap2(listFinAccount));

            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests the collector list asynchronously and fills the dropdown when the reply arrives; a
     * failure leaves it empty.
     */
    private void getCreatedBy() {
        listCreatedBy.clear();

        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("url", Constant.URL + "school/financial_createdby?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, false,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String data) {
                // The reply is ignored if the fragment is no longer attached, because the views
                // and resources it touches need a host.
                if(isAdded()) {
                    listOfCreatedBy.clear();
                    try {
                        JSONArray jsonArray = new JSONArray(data);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("Created_By", jsonObject.getString("Created_By"));
                                hashMap.put("User_Identifier", jsonObject.getString("User_Identifier"));
                                hashMap.put("Person_Identifier", jsonObject.getString("Person_Identifier"));
                                hashMap.put("Frist_Name", jsonObject.getString("Frist_Name"));
                                hashMap.put("Middle_Name", jsonObject.getString("Middle_Name"));
                                hashMap.put("Last_Name", jsonObject.getString("Last_Name"));
                                hashMap.put("Branch_Identifier", jsonObject.getString("Branch_Identifier"));


                                listOfCreatedBy.add(hashMap);
                            }

                        }
                        if (listOfCreatedBy.size() > 0) {
                            // Records are narrowed by branch before labels are built, so labels
                            // and records stay parallel.
                            listOfCreatedBy = new ArrayList<>(SchoolBranch.filterBranch(listOfCreatedBy));

                            for (HashMap<String, String> map : listOfCreatedBy) {
                                // Labels read first, middle and last name separated by single
                                // spaces, with the middle part passed through getText.
                                String strCreatedBy = map.get("Frist_Name") + " " + getText(map.get("Middle_Name")) + " " + map.get("Last_Name");
                                listCreatedBy.add(strCreatedBy);
                            }
                            spnCreatedBy.setAdapter(spinnerAdap2(listCreatedBy));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String data) {

            }
        });
    }

}
