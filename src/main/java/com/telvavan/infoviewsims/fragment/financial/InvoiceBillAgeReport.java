/*
 * Shows student bills that are not paid and are past their due date, sorted into age buckets of up
 * to 30 days, 31 to 89 days, and 90 days or more. onCreateView builds the filter form and fills
 * the branch, term, classroom and creator choices; through initUI it can also apply a dashboard
 * preset or look up a single bill. The segmented control picks one of four scopes, stored in type.
 * Submitting runs getInvoice, which builds a transaction query, keeps the overdue unpaid bills in
 * listofInvoices and the three bucket lists, and sends them to setData to draw the rows.
 * changeData redraws from those shared lists after a bucket toggle, a column sort or a currency
 * change, while setSummarytotal keeps per-branch totals for the summary dialog and the export
 * button mails the report or merges receipt PDFs.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nearly all state lives in fields so the many anonymous listeners and network callbacks can share
 * it. Each name list used by a dropdown is kept parallel, index for index, to a list of maps or
 * objects, and lookups go through indexOf on the typed text.
 */
public class InvoiceBillAgeReport extends BaseFragment {
    private RelativeLayout relstudent, relclass, relgroup, relBranch;
    private View filter;
    private ScrollView mainPage;
    private CardView filterArrow;
    private Button btnFindStudent, btnSubmit;
    private AutoCompleteTextView spClassRoom, spStudent, spGroup, spnCreatedBy, spSchoolTerm, spBranch;
    private Spinner spCurrency;
    private ImageView imgClose, imgBeginDate, imgEndDate;
    private EditText etStartDate, etEndDate;
    /**
     * Only the first entry of strClass and strStudent is read in the code shown; getInvoice shows
     * it as the toast when a classroom or student has not been chosen.
     */
    private String[] strClass, strStudent, strCreatedBy, strTerm;
    private RadioButton rStudent, rb30days, rb60days, rb90days;
    private LinearLayout linearLayout;
    private TextView tvTotalAmount, tvBillCount;
    /**
     * beginDate and endDate follow the two date fields through their TextWatchers, so every
     * setText on those fields updates them too. inTerm, inClass and inStudent are the ids passed
     * in by a dashboard link and stay null otherwise. stringId keeps the last id given to
     * findById.
     */
    private String beginDate, endDate, inTerm, inClass, inStudent, stringId = "";
    /**
     * classId and studentId are the ids used in the mode 2 and mode 3 queries. classIndex and
     * studentIndex are positions the user picked, with -1 meaning no pick yet. countClass and
     * countStudent are positions matched against the dashboard ids. countTerm is one more than the
     * index of the matched term, so 0 means no match.
     */
    private int classId, studentId, groupIndex, countTerm, classIndex = -1, studentIndex = -1, countClass = -1, countStudent = -1;
    /**
     * 1 means the whole school or a branch, 2 a classroom, 3 a student and 4 a group. getInvoice
     * compares it with the mode it was called for, so a response that arrives after the user has
     * switched mode is dropped.
     */
    private int type = 1;
    /**
     * Sort direction handed to the Utils sort helpers; the header listener flips it after each
     * sort, so a second tap on a column reverses the order.
     */
    private boolean asc_desc = true;
    /**
     * One flag per age bucket toggle. When all three are false, changeData shows every overdue
     * bill; otherwise it shows only the union of the checked buckets.
     */
    private boolean rb30daysChecked = false, rb60daysChecked = false, rb90daysChecked = false;
    private DatabaseHelper dbHelper;
    private UserPreference pref;
    private SchoolCurrency schoolCurrency;
    /**
     * masterListOfClasses starts as a copy of ClassRoom.listOfClassRoom and is replaced in
     * chkResponseClassRoomList. listofClassRoom is the working list, narrowed by branch, and
     * setSpClassRoom sorts it.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>(), masterListOfClasses = new ArrayList<>(ClassRoom.listOfClassRoom);
    /**
     * listofInvoices holds every overdue unpaid bill from the last fetch. Each of those same map
     * objects is also in exactly one of the three bucket lists. list is a snapshot taken after a
     * fetch, and the sort listener only checks that it is non-empty. listOfBranch is parallel to
     * listBranch, and listOfGroup to listGroup.
     */
    private ArrayList<HashMap<String, String>> listofInvoices = new ArrayList<>(), listOfSchoolTerm = new ArrayList<>(),
            listOf30DaysBills = new ArrayList<>(),
            listOf90Daysills = new ArrayList<>(),
            listOf60DaysBills = new ArrayList<>(),
            listOfCreatedBy = new ArrayList<>(), list, listOfGroup = new ArrayList<>(), listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<HashMap<String, String>> listofStudents = new ArrayList<>();
    /**
     * Maps a branch name to that branch's bucket totals, keyed "30", "60" and "90"; only
     * setSummarytotal refills it, right after a fetch.
     */
    private HashMap<String, HashMap<String, String>> summaryTotal = new HashMap<>();
    /**
     * Maps a branch name to the sum of all its overdue amounts; setPercentSummary uses it as the
     * denominator.
     */
    private HashMap<String, String> summaryPercentTotal = new HashMap<>();
    /**
     * Display names backing the dropdowns. Each is refilled in place and kept in the same order as
     * its source list (listofClassRoom, listOfGroup, listofStudents, listOfCreatedBy,
     * listOfBranch, listOfSchoolTerm), because selections are turned back into ids by position.
     */
    private List<String> listCreatedBy = new ArrayList<>(), listClassroom = new ArrayList<>(),
            listGroup = new ArrayList<String>(), listStudent = new ArrayList<String>(),
            listBranch = new ArrayList<String>(SchoolBranch.listBranch), listTerm = new ArrayList<String>();

    /**
     * Names of the bill fields that the currency spinner converts. It is empty until a fetch
     * succeeds, which then adds Amount and Original_Amount.
     */
    private List<String> amtKeys = new ArrayList<>();

    /**
     * Opens a date picker that writes into etStartDate; that field's watcher then copies the text
     * into beginDate.
     */
    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            DialogFragment newFragment = new DatePickerFragment();
            DatePickerFragment dateFragment = (DatePickerFragment) newFragment;
            if (v.getId() == R.id.imgstartdate) {
                dateFragment.setEditTextToDisplay(etStartDate);
            }

            newFragment.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Same as the start picker but bound to etEndDate, and through its watcher to endDate.
     */
    private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            DialogFragment newFragment = new DatePickerFragment();
            DatePickerFragment dateFragment = (DatePickerFragment) newFragment;

            if (v.getId() == R.id.imgenddate) {
                dateFragment.setEditTextToDisplay(etEndDate);
            }

            newFragment.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Column header taps are ignored until a fetch has set list and found at least one bill. Only
     * listofInvoices is reordered; the bucket lists keep the server's order, so a sort shows only
     * when no bucket toggle is on.
     */
    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (list != null) {
                if (list.size() == 0) {
                    return;
                }
                switch (v.getId()) {

                    case R.id.tvstudent:
                        sortStringData("Name");
                        break;
                    case R.id.tvclass:
                        sortStringData("Classroom_Name");
                        break;
                    case R.id.tvamount:
                        sortNumber("Amount");
                        break;
                    case R.id.tvduedate:
                        // Due dates are converted with Utils.getDateForAPP before comparing, so
                        // both sides are in the app's display format that Utils.sortDate expects.
                        Collections.sort(listofInvoices, new Comparator<HashMap<String, String>>() {
                            public int compare(HashMap<String, String> z1,
                                               HashMap<String, String> z2) {
                                return Utils.sortDate(Utils.getDateForAPP(z1.get("Due_Date")), Utils.getDateForAPP(z2.get("Due_Date")), asc_desc);
                            }
                        });
                        break;
                    case R.id.tvbillage:
                        sortNumber("Bill_Age");
                        break;
                }
                // The direction is flipped after sorting, so the next tap on any header sorts the
                // other way.
                asc_desc = !asc_desc;
                changeData();
            }
        }
    };
    SegmentedGroup sGroup;

    /**
     * Groups are loaded here, after onCreateView has run; the database helper is created in
     * onCreateView, and here only if it is still missing.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (dbHelper == null) dbHelper = new DatabaseHelper(getActivity());
        getSchoolGroup();
    }

    /**
     * The order matters. pref must exist before initUI, because a dashboard link handled there
     * already calls getClassRoomList, which reads pref. initUI must run before setBranch and
     * getCurrentTerm, because those write into the branch dropdown and the date fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invoicebillagereport, container, false);
        pref = new UserPreference(getActivity());
        dbHelper = new DatabaseHelper(getActivity());
        schoolCurrency = new SchoolCurrency();
        initUI(view);
        setTitle(getString(R.string.invoice_bill_age_report));
        setBranch();
        getCurrentTerm();
        getClassRoomList();
        getCreatedBy();
        return view;
    }


    /**
     * Finds the filter and report views and attaches every listener. At the end it applies any
     * dashboard or bill-id arguments and then reorders the filter rows.
     */
    private void initUI(View view) {
        filter = view.findViewById(R.id.include);
        mainPage = view.findViewById(R.id.mainpage);
        filterArrow = view.findViewById(R.id.llfilter);
        btnFindStudent = filter.findViewById(R.id.btnfindstudent);
        btnSubmit = filter.findViewById(R.id.btnsubmit);
        spClassRoom = filter.findViewById(R.id.spclassroom);
        spStudent = filter.findViewById(R.id.spstudent);
        spGroup = filter.findViewById(R.id.spgroup);
        spnCreatedBy = filter.findViewById(R.id.spcreatedby);
        spSchoolTerm = filter.findViewById(R.id.spschoolterm);
        spBranch = filter.findViewById(R.id.spbranch);
        imgClose = filter.findViewById(R.id.imgcancel);
        relclass = filter.findViewById(R.id.relclass);
        relgroup = filter.findViewById(R.id.relgroup);
        relstudent = filter.findViewById(R.id.relstudent);
        relBranch = filter.findViewById(R.id.relbranch);

        // These rows start hidden to match the default mode 1; the segmented control shows them
        // again for modes 2 to 4.
        relclass.setVisibility(View.GONE);
        relgroup.setVisibility(View.GONE);
        relstudent.setVisibility(View.GONE);
        btnFindStudent.setVisibility(View.GONE);

        rStudent = view.findViewById(R.id.rb3);
        linearLayout = view.findViewById(R.id.linearlayout);
        tvTotalAmount = view.findViewById(R.id.tvtotal);
        tvBillCount = view.findViewById(R.id.tvcount);
        TextView tvBranchTotal = view.findViewById(R.id.tvbranchtotal);

        tvBranchTotal.setPaintFlags(tvBranchTotal.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        ImageView ivClassRoom = view.findViewById(R.id.imgclassroom);
        ImageView ivStudent = view.findViewById(R.id.imgstudent);
        ImageView ivGroup = view.findViewById(R.id.imggroup);
        ImageView ivCreatedBy = view.findViewById(R.id.imgcreatedby);
        ImageView ivSchoolTerm = view.findViewById(R.id.imgschoolterm);
        ImageView ivBranch = view.findViewById(R.id.imgbranch);

        // Each dropdown is tied to its name list; the lists are later cleared and refilled rather
        // than replaced, so the same list objects stay in use.
        setDropdownFilter(spClassRoom, ivClassRoom, listClassroom);
        setDropdownFilter(spStudent, ivStudent, listStudent);
        setDropdownFilter(spGroup, ivGroup, listGroup);
        setDropdownFilter(spnCreatedBy, ivCreatedBy, listCreatedBy);
        setDropdownFilter(spSchoolTerm, ivSchoolTerm, listTerm);
        setDropdownFilter(spBranch, ivBranch, listBranch);

        strClass = getResources().getStringArray(R.array.classroom);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strCreatedBy = getResources().getStringArray(R.array.array_bill_created);

        spCurrency = view.findViewById(R.id.spcurrency);
        view.findViewById(R.id.imgcurrency).setOnClickListener(v -> spCurrency.performClick());

        // Spinner positions line up with SchoolCurrency.listCurrencyID2, so a position picks the
        // currency id at the same index.
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        spCurrency.setSelection(0);

        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every list is converted with the same amtKeys and currency id and then redrawn.
                // The summary totals are not recomputed, so the branch dialog keeps the amounts
                // from fetch time.
                String currencyId = SchoolCurrency.listCurrencyID2.get(position);
                listofInvoices = schoolCurrency.changeListCurrency(listofInvoices, amtKeys, currencyId);
                listOf30DaysBills = schoolCurrency.changeListCurrency(listOf30DaysBills, amtKeys, currencyId);
                listOf60DaysBills = schoolCurrency.changeListCurrency(listOf60DaysBills, amtKeys, currencyId);
                listOf90Daysills = schoolCurrency.changeListCurrency(listOf90Daysills, amtKeys, currencyId);
                changeData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The filter panel opens first, so the user picks a scope before any results appear.
        showFilter(filter, mainPage, filterArrow);

        view.findViewById(R.id.relfilter).setOnClickListener(new View.OnClickListener() {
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


        rb30days = view.findViewById(R.id.rb30days);
        rb60days = view.findViewById(R.id.rb60days);
        rb90days = view.findViewById(R.id.rb90days);

        // Any dialog already tagged "dialog" is removed first, so only one search dialog is shown.
        // Request code 1 is what onActivityResult checks for the chosen student.
        btnFindStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Create and show the dialog.
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    transaction.remove(prev);
                }
                transaction.addToBackStack(null);
                DialogFragment dialog = StudentSearchDialogFragment.newInstance();
                dialog.setTargetFragment(InvoiceBillAgeReport.this, 1);
                dialog.show(transaction, "dialog");
            }

        });

        // Export needs the invoice-bill export permission. Checking either box runs the merged
        // receipt PDF export, with preview set to 1 only when the preview box is checked;
        // otherwise the inherited exportData mails the report to the address typed in.
        view.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View b) {
                if (pref.getPERMISSION_INVOICEBILLLEXPORT()) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    dialog.findViewById(R.id.ll0).setVisibility(View.VISIBLE);
                    ((Button) dialog.findViewById(R.id.btntitle)).setText(getString(R.string.enter_email));
                    EditText edtReceiverEmail = dialog.findViewById(R.id.edtreceiver_email);
                    CheckBox chkAll = dialog.findViewById(R.id.chkall);
                    CheckBox chkPreview = dialog.findViewById(R.id.chkpreview);

                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View b) {
                            if (chkAll.isChecked() || chkPreview.isChecked()) {
                                int preview = chkPreview.isChecked() ? 1 : 0;
                                exportDetailReport(edtReceiverEmail.getText().toString(), preview);
                            } else {
                                exportData(pref, getString(R.string.invoice_bill_age_report), edtReceiverEmail.getText().toString());
                            }
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View b) {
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

        // This report offers no delete, so the shared layout's delete button is hidden but still
        // takes its space.
        view.findViewById(R.id.btndelete).setVisibility(View.INVISIBLE);

        imgBeginDate = view.findViewById(R.id.imgstartdate);
        imgEndDate = view.findViewById(R.id.imgenddate);

        imgBeginDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);

        tvBranchTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                summaryDialog();
            }
        });

        etStartDate = view.findViewById(R.id.etstartdate);
        etEndDate = view.findViewById(R.id.etenddate);

        // The watcher fires for typing and for every setText from the term code, which keeps
        // beginDate equal to the trimmed field text.
        etStartDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                beginDate = arg0.toString().trim();
            }
        });

        // Keeps endDate equal to the trimmed end-date text, in the same way as the start-date
        // watcher.
        etEndDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                endDate = arg0.toString().trim();
            }
        });

        // All five headers share one listener, which tells them apart by view id.
        view.findViewById(R.id.tvstudent).setOnClickListener(sortListner);
        view.findViewById(R.id.tvamount).setOnClickListener(sortListner);
        view.findViewById(R.id.tvduedate).setOnClickListener(sortListner);
        view.findViewById(R.id.tvclass).setOnClickListener(sortListner);

        view.findViewById(R.id.tvbillage).setOnClickListener(sortListner);

        sGroup = view.findViewById(R.id.segmented);
        // Switching mode throws away the shown rows, totals, buckets and export list, so results
        // from one scope are never shown or exported under another. It then shows only the filter
        // rows the new mode needs; rb7 is mode 4.
        sGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                linearLayout.removeAllViews();
                tvTotalAmount.setText(getString(R.string.total) + ": 0");
                tvBillCount.setText(getString(R.string.no_of_bills) + " " + 0);
                // A new list is assigned instead of clearing; any response that still arrives for
                // the old mode is dropped by the checked == type test.
                listofInvoices = new ArrayList<>();
                listOf30DaysBills.clear();
                listOf60DaysBills.clear();
                listOf90Daysills.clear();
                switch (checkedId) {
                    case R.id.rb1:
                        type = 1;
                        relclass.setVisibility(View.GONE);
                        relstudent.setVisibility(View.GONE);
                        relgroup.setVisibility(View.GONE);
                        btnFindStudent.setVisibility(View.GONE);
                        listOfExport = new ArrayList<>();
                        break;
                    case R.id.rb2:
                        type = 2;
                        relclass.setVisibility(View.VISIBLE);
                        relstudent.setVisibility(View.GONE);
                        relgroup.setVisibility(View.GONE);
                        btnFindStudent.setVisibility(View.GONE);
                        listOfExport = new ArrayList<>();
                        break;
                    case R.id.rb3:
                        Log.e("checked is ", String.valueOf(3));
                        type = 3;
                        relclass.setVisibility(View.VISIBLE);
                        relstudent.setVisibility(View.VISIBLE);
                        relgroup.setVisibility(View.GONE);
                        btnFindStudent.setVisibility(View.VISIBLE);
                        listOfExport = new ArrayList<>();
                        // In student mode, the student list is fetched only when the classroom
                        // field holds a listed classroom.
                        if ((listClassroom.indexOf(spClassRoom.getText().toString())) >= 0) {
                            getStudentsByClassRoom();
                        } else {
                            linearLayout.removeAllViews();
                        }
                        break;
                    case R.id.rb7:
                        type = 4;
                        relclass.setVisibility(View.GONE);
                        relstudent.setVisibility(View.GONE);
                        relgroup.setVisibility(View.VISIBLE);
                        btnFindStudent.setVisibility(View.GONE);
                        listOfExport = new ArrayList<>();
                        break;
                }
            }
        });

        // Each bucket toggle flips its flag, switches between the filled style and the outlined
        // style, and redraws. The three toggles are independent, so several can be on at once.
        rb30days.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!rb30daysChecked) {
                    rb30daysChecked = true;
                    rb30days.setBackgroundResource(R.color.head_bottom_blue_color);
                    rb30days.setTextColor(getResources().getColor(R.color.whitecolor));
                    changeData();
                } else {
                    rb30daysChecked = false;

                    rb30days.setBackgroundResource(R.drawable.bg_blue_border);
                    rb30days.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
                    changeData();

                }
            }
        });

        rb60days.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!rb60daysChecked) {
                    rb60daysChecked = true;
                    rb60days.setBackgroundResource(R.color.head_bottom_blue_color);
                    rb60days.setTextColor(getResources().getColor(R.color.whitecolor));
                    changeData();
                } else {
                    rb60daysChecked = false;
                    rb60days.setBackgroundResource(R.drawable.bg_blue_border);
                    rb60days.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
                    changeData();
                }
            }
        });

        rb90days.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!rb90daysChecked) {
                    rb90daysChecked = true;
                    rb90days.setBackgroundResource(R.color.head_bottom_blue_color);
                    rb90days.setTextColor(getResources().getColor(R.color.whitecolor));
                    changeData();
                } else {
                    rb90daysChecked = false;
                    rb90days.setBackgroundResource(R.drawable.bg_blue_border);
                    rb90days.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
                    changeData();
                }

            }
        });

        // The fetch uses the mode at the time of the tap; the response is used only if the mode
        // has not changed by the time it arrives.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInvoice(type);
            }
        });

        // A "term" argument means a dashboard link, which presets term, classroom and student and
        // selects student mode. An "Id" argument loads one bill directly and closes the filter.
        // With neither, the screen waits for Submit.
        Bundle linkDash = getArguments();
        if (linkDash != null && linkDash.containsKey("term")) {
            linkDashBoard(linkDash);
        } else if (linkDash != null && linkDash.containsKey("Id")) {
            findById(linkDash.getString("Id"));
            hidefilter(filter, mainPage, filterArrow);
        }
        // Runs last, once every row view it moves has been looked up.
        setUIFilters();
    }

    /**
     * Resets all three bucket toggles to off and to the outlined style without redrawing;
     * getInvoice calls it before a new fetch so stale filters are not applied to new data.
     */
    private void unCheckAll() {
        rb90daysChecked = false;
        rb90days.setBackgroundResource(R.drawable.bg_blue_border);
        rb90days.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
        rb60daysChecked = false;
        rb60days.setBackgroundResource(R.drawable.bg_blue_border);
        rb60days.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
        rb30daysChecked = false;

        rb30days.setBackgroundResource(R.drawable.bg_blue_border);
        rb30days.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));

    }

    /**
     * Empties the filter container and adds the rows back in a fixed order, which becomes the
     * on-screen order. The branch row is added only when branches exist.
     */
    private void setUIFilters() {
        RelativeLayout relTerm = filter.findViewById(R.id.relterm);
        RelativeLayout relCreated = filter.findViewById(R.id.relcreatedby);
        RelativeLayout relMain = filter.findViewById(R.id.mainrelative);
        RelativeLayout rel1 = filter.findViewById(R.id.rel1);
        RelativeLayout rel2 = filter.findViewById(R.id.rel2);
        LinearLayout relNew = filter.findViewById(R.id.filterlinear);
        relNew.removeAllViews();
        if (listOfBranch.size() > 0) {
            relNew.addView(relBranch);
        }
        relNew.addView(relTerm);
        relNew.addView(relCreated);
        relNew.addView(relMain);
        relNew.addView(btnFindStudent);
        relNew.addView(rel1);
        relNew.addView(rel2);
        relNew.addView(relclass);
        relNew.addView(relstudent);
        relNew.addView(relgroup);
        relNew.addView(btnSubmit);
        relNew.addView(imgClose);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Redraws the rows from the lists in memory without a network call. Checked buckets are joined
     * in the order 30, 60, 90. For example, with the 30-day and 90-day toggles on and 3 and 2
     * bills in those lists, it shows 5 rows and a count of 5. A checked bucket that is empty still
     * counts as a filter, so the result can be 0 rows even when listofInvoices is not empty.
     */
    private void changeData() {
        if (listofInvoices != null && listofInvoices.size() > 0) {
            ArrayList<HashMap<String, String>> listOfShow = new ArrayList<>();
            if (rb30daysChecked) {
                listOfShow.addAll(listOf30DaysBills);
            }

            if (rb60daysChecked) {
                listOfShow.addAll(listOf60DaysBills);
            }
            if (rb90daysChecked) {
                listOfShow.addAll(listOf90Daysills);
            }
            if (rb30daysChecked || rb60daysChecked || rb90daysChecked) {
                setData(listOfShow);
                setTotalAmount(listOfShow);
                tvBillCount.setText(getString(R.string.no_of_bills) + " " + listOfShow.size());
            } else {
                setData(listofInvoices);
                setTotalAmount(listofInvoices);
                tvBillCount.setText(getString(R.string.no_of_bills) + " " + listofInvoices.size());
            }
        } else {
            setTotalAmount(null);
            linearLayout.removeAllViews();
            tvBillCount.setText("");
        }
    }


    /**
     * Adds up the Amount field, skipping a missing value, the text "null" or blank text; any other
     * text must parse as a double. The sum is formatted in US style, so 1234.5678 becomes
     * "1,234.568", because the default number instance keeps three decimals. A zero result uses
     * the "total" label, while a non-empty list uses "total_amount".
     */
    private void setTotalAmount(ArrayList<HashMap<String, String>> listOfInvoices) {
        if (listOfInvoices == null || listOfInvoices.size() == 0) {
            tvTotalAmount.setText(getString(R.string.total) + " : 0");
        } else {
            double total = 0;
            for (HashMap<String, String> map : listOfInvoices) {
                String amount = map.get("Amount");
                if (amount != null && !amount.equalsIgnoreCase("null") && amount.trim().length() > 0) {
                    total += Double.parseDouble(amount);
                }

            }
            NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);

            String stramt = formatter.format(total);
            tvTotalAmount.setText(getString(R.string.total_amount) + ": " + stramt);
        }
    }


    /**
     * Fetches bills for one mode, checked 1 to 4, and rebuilds every result list. It first clears
     * the old rows, buckets, summary and amount keys and turns the bucket toggles off, so a failed
     * validation leaves an empty report rather than stale data.
     */
    private void getInvoice(final int checked) {
        listOf30DaysBills.clear();
        listOf60DaysBills.clear();
        listOf90Daysills.clear();
        linearLayout.removeAllViews();
        tvTotalAmount.setText(getString(R.string.total) + ": 0");
        tvBillCount.setText(getString(R.string.no_of_bills) + " 0");
        summaryTotal.clear();
        amtKeys.clear();
        unCheckAll();
        // These are positions of the typed group and creator names in their name lists. Because
        // the name lists run parallel to listOfGroup and listOfCreatedBy, the positions give the
        // ids used in the query below.
        int classIndex = listGroup.indexOf(spGroup.getText().toString());
        int createdDex = listCreatedBy.indexOf(spnCreatedBy.getText().toString());
        Map<String, String> map = new HashMap<String, String>();
        String param = "";
        // School-wide mode. A branch chosen in the dropdown limits the query to that branch.
        // Otherwise, a user without access to all branches is limited to their own branch ids.
        if (checked == 1) {
            param = "transaction?transaction_type=Student%20Bill&school_id=" + pref.getSchoolId();
            if (listBranch.contains(spBranch.getText().toString())) {
                int branchIndex = listBranch.indexOf(spBranch.getText().toString());
                param += "&branch_identifiers=" + listOfBranch.get(branchIndex).get("Branch_Identifier");
            } else {
                if (!SchoolBranch.hasAllBranches)
                    param += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
            }
            map.put("url", Constant.URL + param);
        } else if (checked == 2) {
            if (!listClassroom.contains(spClassRoom.getText().toString())) {
                Utils.showToast(getActivity(), strClass[0]);
                return;
            }
            param = "transaction?transaction_type=Student%20Bill&class_id=" + classId;
            map.put("url", Constant.URL + param);
        } else if (checked == 3) {
            if (!listStudent.contains(spStudent.getText().toString()) && studentId <= 0) {
                Utils.showToast(getActivity(), strStudent[0]);
                return;
            }
            param = "transaction?transaction_type=Student%20Bill&student_id=" + studentId + "&school_id=" + pref.getSchoolId();
            map.put("url", Constant.URL + param);
        } else if (checked == 4) {
            if (!listGroup.contains(spGroup.getText().toString())) {
                Utils.showToast(getActivity(), getString(R.string.select_group));
                return;
            } else {
                param = "transaction?transaction_type=Student%20Bill&group_id=" + listOfGroup.get(classIndex).get("School_Group_Identifier") + "&school_id=" + pref.getSchoolId();
                if (listBranch.contains(spBranch.getText().toString())) {
                    int branchIndex = listBranch.indexOf(spBranch.getText().toString());
                    param += "&branch_identifiers=" + listOfBranch.get(branchIndex).get("Branch_Identifier");
                } else {
                    if (!SchoolBranch.hasAllBranches)
                        param += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
                }
                map.put("url", Constant.URL + param);
            }
        }
        // A date range is added only when both fields are filled; if either is blank, no range is
        // sent. Both must pass Utils.chkUIDateIsValid and be in the order start then end. If the
        // dd/MM/yyyy parse throws, the error is only logged and the range is still appended.
        String startDate = etStartDate.getText().toString().trim();
        String endDate = etEndDate.getText().toString().trim();
        if (startDate.length() > 0 && endDate.length() > 0) {
            if (Utils.chkUIDateIsValid(startDate)) {
                if (Utils.chkUIDateIsValid(endDate)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    try {
                        Date fDate = sdf.parse(startDate);
                        Date lDate = sdf.parse(endDate);
                        if (fDate.compareTo(lDate) > 0) {
                            Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                            return;
                        }
                    } catch (Exception pe) {
                        pe.printStackTrace();
                    }
                    param += "&date_from=" + Utils.sendDateToApi(startDate) + "&date_to=" + Utils.sendDateToApi(endDate);

                    map.put("url", Constant.URL + param);
                    Log.d("url", map.get("url"));
                } else {
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                    etEndDate.requestFocus();
                    return;
                }

            } else {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return;

            }
        }
        // User and module parameters are added in every mode. created_by is added only when the
        // typed name matches a listed creator.
        String url = map.get("url") + "&user_id=" + pref.getUserId() + "&app_module=Financial%20Management&app_feature=Invoice%20Bill%20Report";
        if (listCreatedBy.contains(spnCreatedBy.getText().toString())) {
            url = url + "&created_by=" + listOfCreatedBy.get(createdDex).get("Created_By");
        }
        map.put("url", url);
        listofInvoices = new ArrayList<>();

        // The filter closes before the request, so the loading dialog and then the results appear
        // over the report.
        hidefilter(filter, mainPage, filterArrow);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        listofInvoices = new ArrayList<>();
                        // The check is done inside the callback because the user may change mode
                        // while the request is running; in that case the response is ignored and
                        // the report stays empty.
                        if (checked == type) {
                            try {
                                JSONObject obj = new JSONObject(response);
                                String amount = obj.getString("Total_Amount");
                                if (amount.trim().length() > 0) {
                                    NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
                                    double inamount = Double.parseDouble(amount);
                                    String stramt = formatter.format(inamount);
                                    tvTotalAmount.setText(getString(R.string.total) + ": " + stramt);
                                } else {
                                    tvTotalAmount.setText(getString(R.string.total) + ": 0");
                                }
                                // Amount and Original_Amount are the only fields the currency
                                // spinner converts later.
                                JSONArray studentArray = obj.getJSONArray("Students");
                                amtKeys.add("Amount");
                                amtKeys.add("Original_Amount");
                                for (int i = 0; i < studentArray.length(); i++) {
                                    JSONObject object = studentArray.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    // Bills whose status is "Paid", in any letter case, are
                                    // skipped; any other status is kept.
                                    if (!object.getString("Bill_Status").equalsIgnoreCase("Paid")) {
                                        String billStatus = object.getString("Bill_Status");
                                        map.put("General_Ledger_Identifier", object.getString("General_Ledger_Identifier"));
                                        map.put("Name", object.getString("Name"));
                                        map.put("Amount", object.getString("Amount"));
                                        map.put("Original_Amount", object.getString("Original_Amount"));
                                        map.put("Due_Date", object.getString("Due_Date"));
                                        map.put("Bill_Status", billStatus);
                                        map.put("Transaction_Description", object.getString("Transaction_Description"));
                                        map.put("Student_Identifier", object.getString("Student_Identifier"));
                                        map.put("Classroom_Identifier", object.optString("Classroom_Identifier"));
                                        map.put("Currency_Identifier", object.getString("Currency_Identifier"));
                                        map.put("Currency_Short_Symbol", object.getString("Currency_Short_Symbol"));
                                        map.put("Classroom_Name", object.getString("Classroom_Name"));
                                        map.put("Bill_Payment_Receipt_S3_URL", getText(object.getString("Bill_Payment_Receipt_S3_URL")));
                                        map.put("Created_By", object.getString("Created_By"));
                                        map.put("Base_Currency_Identifier", object.optString("Base_Currency_Identifier"));
                                        map.put("Base_Currency_Exchange_Rate", object.optString("Base_Currency_Exchange_Rate"));
                                        map.put("Foreign_Currency_Identifier_1", object.optString("Foreign_Currency_Identifier_1"));
                                        map.put("Foreign_Currency_Identifier_1_Exchange_Rate", object.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                                        map.put("Foreign_Currency_Identifier_2", object.optString("Foreign_Currency_Identifier_2"));
                                        map.put("Foreign_Currency_Identifier_2_Exchange_Rate", object.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                                        map.put("Foreign_Currency_Identifier_3", object.optString("Foreign_Currency_Identifier_3"));
                                        map.put("Foreign_Currency_Identifier_3_Exchange_Rate", object.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));
                                        // Bills with a blank due date, or due today or later, go
                                        // into no list. Because of the strict before test, every
                                        // kept bill has an age of at least 1 day.
                                        if (getText(map.get("Due_Date")).trim().length() > 0) {
                                            String currentDate = Utils.getCurrentDate();
                                            String dueDate = Utils.getDateForAPI(map.get("Due_Date"));
                                            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
                                            Date dt1 = myFormat.parse(currentDate);
                                            Date dt2 = myFormat.parse(dueDate);
                                            if (dt2.before(dt1)) {
                                                // Whole days overdue, rounded to the nearest day: dates 10 days apart
                                                // differ by 864,000,000 ms, which converts to 10.
                                                // Both dates come from yyyy-MM-dd strings, so time
                                                // of day plays no part.
                                                long diff = dt1.getTime() - dt2.getTime();
                                                int diffInDays = (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
                                                map.put("Bill_Age", String.valueOf(diffInDays));
                                                map.put("Bill_Age_Days", diffInDays + " Days");
                                                // Bucket rule: ages up to 30 go in the first list,
                                                // 31 to 89 in the second and 90 or more in the
                                                // third. For example, 30 days falls in the first
                                                // bucket, 45 in the second and exactly 90 in the
                                                // third. setSummarytotal uses the same limits.
                                                if (diffInDays <= 30) {
                                                    listOf30DaysBills.add(map);
                                                } else if (diffInDays < 90) {
                                                    listOf60DaysBills.add(map);
                                                } else {
                                                    listOf90Daysills.add(map);
                                                }
                                                // The same map object goes into its bucket list and
                                                // into listofInvoices, so a change to one map shows
                                                // in both lists.
                                                listofInvoices.add(map);
                                            }
                                        }
                                    }
                                }
                                // The spinner goes back to its first currency, since the fetched
                                // amounts have not been converted.
                                spCurrency.setSelection(0);
                                list = new ArrayList<HashMap<String, String>>(listofInvoices);
                                // The new results are shown ordered by increasing bill age. The
                                // branch summary is built from the same list and the same amounts.
                                sortData(listofInvoices);
                                setSummarytotal(listofInvoices);
                                if (listofInvoices.size() > 0)
                                    tvBillCount.setText(getString(R.string.no_of_bills) + " " + listofInvoices.size());
                                else {
                                    Utils.showToast(getActivity(), "All student bills in the selected date range have been paid.");
                                }
                            } catch (Exception e) {
                                displaySuccessAlert(response);
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);

                    }
                });
    }

    /**
     * Builds the students of classId; the string it returns is parsed by chkResponseStudentList as
     * a JSON array of students.
     */
    private void getStudentsByClassRoom() {
        String studentUrl = Student.getStudentClassroom(String.valueOf(classId));
        chkResponseStudentList(studentUrl);

    }

    /**
     * Runs only when branches are loaded. A single branch is filled in directly. Picking a branch
     * narrows the classroom list to it, and clearing the field restores every classroom from the
     * master list.
     */
    private void setBranch() {
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }
                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String branchName = spBranch.getText().toString();
                        if (listBranch.contains(branchName)) {
                            int branchIndex = listBranch.indexOf(branchName);
                            setClassroomBranch(listOfBranch.get(branchIndex).get("Branch_Identifier"));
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
                        if (s.toString().trim().length() == 0) {
                            listofClassRoom = new ArrayList<>(masterListOfClasses);
                            listClassroom.clear();
                            for (ClassRoom room : listofClassRoom) {
                                listClassroom.add(room.getClassroom_Name());
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            relBranch.setVisibility(View.GONE);
        }
    }

    /**
     * Case-insensitive match on the branch id. The filtered rooms keep the master list's order and
     * are not sorted by name here. The name list is rebuilt from them so positions still match.
     */
    private void setClassroomBranch(String branchId) {
        listofClassRoom.clear();
        listClassroom.clear();
        for (ClassRoom room : masterListOfClasses) {
            if (branchId.equalsIgnoreCase(room.getBranch_identifier())) {
                listofClassRoom.add(room);
            }
        }
        for (ClassRoom room : listofClassRoom) {
            listClassroom.add(room.getClassroom_Name());
        }
    }

    /**
     * Uses the classroom cache when present. Otherwise it fetches from the server, stores the
     * result in the cache and rebuilds the shared ClassRoom data, or it falls back to the local
     * database when offline caching is allowed. If none of these is possible, it shows the
     * internet error. A failed fetch is ignored.
     */
    private void getClassRoomList() {
        listClassroom.clear();
        String url;
        if (pref.getClassroomCache().length() > 0) {
            chkResponseClassRoomList();
        } else {
            if (Utils.isNetworkAvailable(getActivity())) {
                url = Constant.URL + "classroom" + "?" + "school_id=" + pref.getSchoolId();
                Map<String, String> map = new HashMap<String, String>();
                map.put("url", url);
                new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "", new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String result) {
                                pref.setClassroomCache(result);
                                ClassRoom.setClassroom(pref);
                                chkResponseClassRoomList();
                            }

                            @Override
                            public void onFailed(String result) {
                            }
                        }
                );
            } else if (pref.getCacheDataAllow()) {
                listofClassRoom = dbHelper.getClassRooms();
                setSpClassRoom();
            } else {
                internetError();
            }
        }
    }

    /**
     * Although it first checks the network, it reads groups only from the cached JSON in
     * preferences. It keeps only groups whose Group_Type is "Student", in any case; an empty cache
     * array shows a toast, and malformed JSON is only logged.
     */
    private void getSchoolGroup() {
        if (Utils.isNetworkAvailable(getActivity())) {
            listOfGroup.clear();
            listGroup.clear();
            JSONArray response;
            try {
                response = new JSONArray(pref.getGroupCache());
                if (response.length() > 0) {
                    for (int counter = 0; counter < response.length(); counter++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject objects = response.getJSONObject(counter);
                        map.put("School_Group_Identifier", objects.getString("School_Group_Identifier"));
                        map.put("Group_Name", objects.getString("Group_Name"));
                        map.put("Group_Type", objects.getString("Group_Type"));
                        map.put("Group_Description", objects.getString("Group_Description"));
                        if (map.get("Group_Type").equalsIgnoreCase("Student")) {
                            listOfGroup.add(map);
                        }
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.fail_record));
                }

                if (listOfGroup.size() > 0) {
                    setSpSchoolGroup();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sorts classrooms by lowercase, trimmed name and rebuilds the name list in that order. It
     * records the position whose id equals the dashboard classroom id. A position the user picked
     * earlier takes priority over that match. In student mode, restoring a classroom also reloads
     * its students.
     */
    private void setSpClassRoom() {
        int counter = 0; // to set spinner selection
        listClassroom.clear();
        if (listofClassRoom != null && listofClassRoom.size() != 0) {
            Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {

                @Override
                public int compare(ClassRoom lhs, ClassRoom rhs) {
                    return lhs.getClassroom_Name().toLowerCase().trim().compareTo(rhs.getClassroom_Name().toLowerCase().trim());
                }
            });
            for (ClassRoom room : listofClassRoom) {
                listClassroom.add(room.getClassroom_Name());
                if (room.getClassroom_identifier().equals(inClass)) {
                    countClass = counter;
                }
                counter++;
            }

        } else {
            return;
        }
        // This can run from a network callback after the fragment is detached; the dropdown is
        // then left alone.
        if (getActivity() == null) return;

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

        // A valid pick sets classIndex and classId. In student mode it also clears the previous
        // student choice, resets the Find Student label and loads the new room's students.
        spClassRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listClassroom.contains(spClassRoom.getText().toString())) {
                    classIndex = listClassroom.indexOf(spClassRoom.getText().toString());
                    classId = Integer.parseInt(listofClassRoom.get(classIndex).getClassroom_identifier());
                    if (type == 3) {
                        listStudent.clear();
                        studentId = 0;
                        studentIndex = -1;
                        countStudent = -1;
                        btnFindStudent.setText(getText(R.string.findstudent));
                        getStudentsByClassRoom();
                    }
                } else if (type == 2) {
                    listofInvoices.clear();
                    linearLayout.removeAllViews();
                    tvTotalAmount.setText(getString(R.string.total) + ": 0");
                    setDefaultSpinner();
                } else {
                    setDefaultSpinner();
                }

            }

        });
    }

    /**
     * Sorting listOfGroup by name before building listGroup keeps the two lists index-aligned,
     * which getInvoice relies on for the group id. groupIndex only restores the text shown; the
     * query looks the name up again.
     */
    private void setSpSchoolGroup() {
        Collections.sort(listOfGroup, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("Group_Name").toLowerCase().trim().compareTo(rhs.get("Group_Name").toLowerCase().trim());
            }
        });

        for (HashMap<String, String> map : listOfGroup) {
            listGroup.add(map.get("Group_Name"));
        }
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

    /**
     * Sorts ascending by Bill_Age as an integer and then draws the rows. Every fetched row has a
     * numeric Bill_Age set in getInvoice, so the parse always has a value.
     */
    private void sortData(ArrayList<HashMap<String, String>> listofInvoices) {
        Collections.sort(listofInvoices, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                String lDate = lhs.get("Bill_Age");
                String rDate = rhs.get("Bill_Age");
                Integer l = Integer.valueOf(lDate);
                return l.compareTo(Integer.valueOf(rDate));
            }
        });
        setData(listofInvoices);
    }


    /**
     * Rebuilds one row per bill in list order and ends by updating the total. listOfExport is
     * replaced by a copy of exactly the rows shown, so an export follows the current bucket filter
     * and sort.
     */
    private void setData(final ArrayList<HashMap<String, String>> listOfUnPaidBills) {
        linearLayout.removeAllViews();
        listOfExport = new ArrayList<>(listOfUnPaidBills);//Adding data to list to export
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int counter = 0; counter < listOfUnPaidBills.size(); counter++) {
            View view = inflater.inflate(R.layout.rowviewinvoice, linearLayout, false);
            TextView tvStudent = view.findViewById(R.id.tvname);
            TextView tvAmoumt = view.findViewById(R.id.tvamount);
            TextView tvBillAge = view.findViewById(R.id.tvstatus);
            TextView tvClassroom = view.findViewById(R.id.tvclassroom);
            TextView tvDate = view.findViewById(R.id.tvdate);
            HashMap<String, String> invoices = listOfUnPaidBills.get(counter);
            String studentName = invoices.get("Name");
            String amount = invoices.get("Amount");
            convertNullToZerp(invoices.get("Original_Amount"));
            String dueDate = invoices.get("Due_Date");
            String billAge = invoices.get("Bill_Age");
            String curreny = invoices.get("Currency_Short_Symbol");
            tvStudent.setText(getTextDesk(studentName));
            // A blank amount leaves the amount view as defined in the row layout; otherwise the
            // bill's currency symbol comes before the US-formatted number, for example "X 2,500".
            if (amount != null && !amount.equalsIgnoreCase("null") && amount.trim().length() > 0) {
                NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
                double inamount = Double.parseDouble(amount);
                String stramt = formatter.format(inamount);
                tvAmoumt.setText(curreny + " " + stramt);
            }
            tvDate.setText(getTextDesk(Utils.getDateForAPP(dueDate)));
            tvBillAge.setText(getTextDesk(billAge));
            tvClassroom.setText(getTextDesk(invoices.get("Classroom_Name")));

            // The tag holds the row's position in the list this call received, which the click
            // handler uses to find the bill again.
            view.setTag(counter);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click works on a copy of the bill map. Besides opening the details
                    // dialog, it sets the static student id, student name and currency symbol on
                    // PayBillViaUIFragment; the symbol is found by the index of the bill's
                    // currency id in listCurrencyID2.
                    int postion = (int) v.getTag();
                    HashMap<String, String> map = new HashMap<>(listOfUnPaidBills.get(postion));
                    showBillDetails(map);
                    PayBillViaUIFragment.studentId = Integer.parseInt(map.get("Student_Identifier"));
                    PayBillViaUIFragment.studentName = map.get("Name");
                    PayBillViaUIFragment.strSymbol = SchoolCurrency.listShortCurrency2.get(SchoolCurrency.listCurrencyID2.indexOf(map.get("Currency_Identifier")));
                }
            });

            linearLayout.addView(view);
        }
        setTotalAmount(listOfUnPaidBills);
    }

    /**
     * Any open dialog tagged "bill details" is removed first. The bill map and the current mode
     * are passed as arguments, and request code 105 marks results coming back to this fragment.
     */
    private void showBillDetails(HashMap<String, String> map) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("bill details");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        DialogFragment dialog = BillDetailsFragment.newInstance();
        Bundle argument = new Bundle();
        argument.putSerializable("map", map);
        argument.putString("type", String.valueOf(type));
        dialog.setArguments(argument);
        dialog.setTargetFragment(InvoiceBillAgeReport.this, 105);
        dialog.show(transaction, "bill details");
    }

    /**
     * Builds the per-branch data for the summary dialog. Each bill first gets a Branch_Identifier
     * by matching its classroom id to listofClassRoom. Bills whose classroom is not found get no
     * branch and never reach the final maps, because only ids found in listOfBranch are copied.
     */
    private void setSummarytotal(ArrayList<HashMap<String, String>> listOfUnPaidBills) {
        summaryTotal.clear();
        summaryPercentTotal.clear();
        for (int counter = 0; counter < listOfUnPaidBills.size(); counter++) {
            HashMap<String, String> invoice = listOfUnPaidBills.get(counter);
            for (ClassRoom room : listofClassRoom) {
                if (room.getClassroom_identifier().equalsIgnoreCase(invoice.get("Classroom_Identifier"))) {
                    invoice.put("Branch_Identifier", room.getBranch_identifier());
                    listOfUnPaidBills.set(counter, invoice);
                    break;
                }
            }
        }
        HashMap<String, HashMap<String, String>> hmAmountOf30 = new HashMap<>();
        HashMap<String, String> hmAmountOfperc = new HashMap<>();
        // Adds each amount into its branch's bucket, using the same limits as getInvoice. For
        // example, bills of 100 at age 10, 50 at age 40 and 25 at age 10 in one branch give a
        // bucket map of {"30":"125.0","60":"50.0"} and a branch total of "175.0". Sums are stored
        // with String.valueOf(double).
        for (HashMap<String, String> map : listOfUnPaidBills) {
            double total = 0, percTotal = 0;
            int age = 0;
            total = Double.valueOf(convertNullToZerp(map.get("Amount")));
            percTotal = Double.valueOf(convertNullToZerp(map.get("Amount")));
            age = Integer.valueOf(convertNullToZerp(map.get("Bill_Age")));


            HashMap<String, String> temp = new HashMap<>();
            if (hmAmountOf30.containsKey(map.get("Branch_Identifier"))) {
                temp = new HashMap<>(hmAmountOf30.get(map.get("Branch_Identifier")));
            }

            if (age <= 30) {
                if (temp.containsKey("30")) {
                    total = total + Double.valueOf(convertNullToZerp(temp.get("30")));
                }
                temp.put("30", String.valueOf(total));
            } else if (age < 90) {
                if (temp.containsKey("60")) {
                    total = total + Double.valueOf(convertNullToZerp(temp.get("60")));
                }
                temp.put("60", String.valueOf(total));
            } else {
                if (temp.containsKey("90")) {
                    total = total + Double.valueOf(convertNullToZerp(temp.get("90")));
                }
                temp.put("90", String.valueOf(total));
            }

            if (hmAmountOfperc.containsKey(map.get("Branch_Identifier"))) {
                percTotal = percTotal + Double.valueOf(convertNullToZerp(hmAmountOfperc.get(map.get("Branch_Identifier"))));
                hmAmountOfperc.put(map.get("Branch_Identifier"), String.valueOf(percTotal));
            } else {
                hmAmountOfperc.put(map.get("Branch_Identifier"), String.valueOf(percTotal));
            }

            hmAmountOf30.put(map.get("Branch_Identifier"), temp);
        }
        // Converts branch ids to branch names for display; a branch with no overdue bills gets no
        // entry.
        for (HashMap<String, String> map : listOfBranch) {
            if (hmAmountOf30.containsKey(map.get("Branch_Identifier"))) {
                summaryTotal.put(map.get("Branch_Name"), hmAmountOf30.get(map.get("Branch_Identifier")));
                summaryPercentTotal.put(map.get("Branch_Name"), hmAmountOfperc.get(map.get("Branch_Identifier")));
            }
        }
    }

    /**
     * Opens the branch summary showing amounts first; the dialog's two buttons switch between
     * amounts and percentages by rebuilding the rows.
     */
    private void summaryDialog() {
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.agereportbranchdialog);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, 0);
        LinearLayout llayout = dialog.findViewById(R.id.llayout);
        dialog.findViewById(R.id.rb1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAmountSummary(llayout);
            }
        });
        dialog.findViewById(R.id.rb2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPercentSummary(llayout);
            }
        });
        setAmountSummary(llayout);
        dialog.show();

    }

    /**
     * Draws one row per branch with its three bucket sums as stored. The rows follow HashMap key
     * order, so branches have no fixed order.
     */
    private void setAmountSummary(LinearLayout llayout) {
        llayout.removeAllViews();
        Set<String> hs = summaryTotal.keySet();
        HashMap<String, String> hm;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (String key : hs) {
            hm = summaryTotal.get(key);
            View view = inflater.inflate(R.layout.rowagereportbranchdialog, llayout, false);
            TextView tvBranch = view.findViewById(R.id.tvbranch);
            TextView tv30 = view.findViewById(R.id.tv30);
            TextView tv60 = view.findViewById(R.id.tv60);
            TextView tv90 = view.findViewById(R.id.tv90);
            tvBranch.setText(key);
            tv30.setText(getTextDesk(hm.get("30")));
            tv60.setText(getTextDesk(hm.get("60")));
            tv90.setText(getTextDesk(hm.get("90")));
            llayout.addView(view);
        }
    }

    /**
     * Each bucket is shown as a share of the branch total. For example, 125 out of 175 gives
     * 71.428... before Utils.dFormatter formats it and "%" is added. Missing buckets go through
     * convertNullToZerp before the division.
     */
    private void setPercentSummary(LinearLayout llayout) {
        llayout.removeAllViews();
        Set<String> hs = summaryTotal.keySet();
        HashMap<String, String> hm;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (String key : hs) {
            hm = summaryTotal.get(key);
            View view = inflater.inflate(R.layout.rowagereportbranchdialog, llayout, false);
            TextView tvBranch = view.findViewById(R.id.tvbranch);
            TextView tv30 = view.findViewById(R.id.tv30);
            TextView tv60 = view.findViewById(R.id.tv60);
            TextView tv90 = view.findViewById(R.id.tv90);
            tvBranch.setText(key);
            double total = Double.valueOf(convertNullToZerp(summaryPercentTotal.get(key)));
            double a30 = Double.valueOf(convertNullToZerp(hm.get("30")));
            double a90 = Double.valueOf(convertNullToZerp(hm.get("90")));
            double a60 = Double.valueOf(convertNullToZerp(hm.get("60")));
            tv30.setText(Utils.dFormatter.format((a30 / total) * 100) + "%");
            tv60.setText(Utils.dFormatter.format((a60 / total) * 100) + "%");
            tv90.setText(Utils.dFormatter.format((a90 / total) * 100) + "%");
            llayout.addView(view);
        }
    }

    /**
     * Sorts students by lowercase first name and builds "first last" display names in the same
     * order. A student picked by the user takes priority over the one matched from the dashboard
     * id, and either one also sets studentId. An empty list only clears the names.
     */
    private void setSpStudent() {
        if (listofStudents != null && listofStudents.size() != 0) {
            Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {

                @Override
                public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                    return lhs.get("Frist_Name").toLowerCase().trim().compareTo(rhs.get("Frist_Name").toLowerCase().trim());
                }
            });
            int count = 0;
            for (HashMap<String, String> map : listofStudents) {
                listStudent.add(map.get("Frist_Name") + " " + map.get("Last_Name"));
                if (map.get("Student_Identifier").equalsIgnoreCase(inStudent)) {
                    countStudent = count;
                }
                count++;
            }
        } else {
            setDefaultSpinner();
            return;
        }
        if (studentIndex > -1) {
            spStudent.setText(listStudent.get(studentIndex));
            studentId = Integer.parseInt(listofStudents.get(studentIndex).get("Student_Identifier"));
        } else if (countStudent > -1) {
            spStudent.setText(listStudent.get(countStudent));
            studentId = Integer.parseInt(listofStudents.get(countStudent).get("Student_Identifier"));
        }

        spStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A listed name sets studentIndex and studentId by position. In student mode,
                // unmatched text clears the shown results instead.
                if (listStudent.contains(spStudent.getText().toString())) {
                    studentIndex = listStudent.indexOf(spStudent.getText().toString());
                    studentId = Integer.parseInt(listofStudents.get(studentIndex).get("Student_Identifier"));
                } else if (type == 3) {
                    listofInvoices.clear();
                    linearLayout.removeAllViews();
                    tvTotalAmount.setText(getString(R.string.total) + ": 0");
                }
            }
        });
    }


    // clears the student dropdown entries
    private void setDefaultSpinner() {
        listStudent.clear();
    }


    /**
     * Rebuilds the classroom lists from ClassRoom.filterBranch for the known branches. The finally
     * block fills the dropdown even when filtering throws, using whatever listofClassRoom holds at
     * that point.
     */
    private void chkResponseClassRoomList() {

        try {
            masterListOfClasses = new ArrayList<>(ClassRoom.filterBranch(listOfBranch));
            listofClassRoom = new ArrayList<>(masterListOfClasses);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSpClassRoom();
        }
    }


    /**
     * The student lists are cleared only after the text parses as a JSON array, so unparseable
     * input leaves the previous students in place. Missing keys become empty strings through
     * optString. An empty array clears the names and stops.
     */
    private void chkResponseStudentList(String response) {

        try {
            JSONArray studentArray = new JSONArray(response);
            listofStudents.clear();
            listStudent.clear();

            if (studentArray.length() > 0) {
                for (int index = 0; index < studentArray.length(); index++) {
                    JSONObject object = studentArray.optJSONObject(index);
                    HashMap<String, String> studentMap = new HashMap<String, String>();
                    studentMap.put("Classroom_Name", object.optString("Classroom_Name"));
                    studentMap.put("Student_Identifier", object.optString("Student_Identifier"));
                    studentMap.put("Frist_Name", object.optString("Frist_Name"));
                    studentMap.put("Last_Name", object.optString("Last_Name"));
                    studentMap.put("Middle_Name", object.optString("Middle_Name"));
                    studentMap.put("Mobile_Phone_Number_1", object.optString("Mobile_Phone_Number_1"));
                    studentMap.put("Email_Address_1", object.optString("Email_Address_1"));
                    studentMap.put("Gender", object.optString("Gender"));
                    studentMap.put("Date_Of_Birth", object.optString("Date_Of_Birth"));
                    studentMap.put("Legal_Guardian_Relationship", object.optString("Legal_Guardian_Relationship"));
                    studentMap.put("Person_Identifier", object.optString("Person_Identifier"));
                    studentMap.put("Classroom_Identifier", object.optString("Classroom_Identifier"));
                    studentMap.put("Status", object.optString("Status"));
                    studentMap.put("Created_By", object.optString("Created_By"));
                    studentMap.put("Created_Datetime", object.optString("Created_Datetime"));
                    studentMap.put("Updated_By", object.optString("Updated_By"));
                    studentMap.put("Updated_Datetime", object.optString("Updated_Datetime"));
                    studentMap.put("Legal_Guardian_Identifier", object.optString("Legal_Guardian_Identifier"));
                    studentMap.put("Course_Identifier", object.optString("Course_Identifier"));
                    studentMap.put("Sport_Interest", object.optString("Sport_Interest"));
                    studentMap.put("Music_Interest", object.optString("Music_Interest"));
                    studentMap.put("Other_Interest_1", object.optString("Other_Interest_1"));
                    studentMap.put("Other_Interest_2", object.optString("Other_Interest_2"));
                    studentMap.put("Health_Needs", object.optString("Health_Needs"));
                    studentMap.put("Health_Needs_Detail", object.optString("Health_Needs_Detail"));
                    studentMap.put("Student_Image", object.optString("Student_Image"));

                    listofStudents.add(studentMap);
                }
                setSpStudent();
            } else {
                setDefaultSpinner();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads terms from the cache when it is present, and otherwise fetches them. The term marked
     * current fills the date fields only when no date has been set yet. The term whose id matches
     * the dashboard term overrides that the first time and records its position, one-based, in
     * countTerm. For example, a match at index 2 stores 3, and setSpSchoolTerm later selects
     * listTerm.get(2).
     */
    private void getCurrentTerm() {

        listOfSchoolTerm.clear();

        if (pref.getTermCache() != null) {
            try {
                JSONArray schoolTermArray = new JSONArray(pref.getTermCache());

                for (int i = 0; i < schoolTermArray.length(); i++) {
                    JSONObject object = schoolTermArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("School_Term_Identifier", object.getString("School_Term_Identifier"));
                    map.put("Begin_Date", object.getString("Begin_Date"));
                    map.put("End_Date", object.getString("End_Date"));
                    map.put("Term_Name", object.getString("Term_Name"));
                    map.put("Note_Comment", object.getString("Note_Comment"));
                    map.put("Current_Term_Indicator", object.getString("Current_Term_Indicator"));
                    map.put("Next_Term_Begin_Date", object.getString("Next_Term_Begin_Date"));
                    listOfSchoolTerm.add(map);
                    if (object.getString("Current_Term_Indicator").equals("1")) {
                        String dbBeginDate = object.getString("Begin_Date");
                        String dbEndDate = object.getString("End_Date");
                        // The setText calls below fire the date watchers, so after this branch
                        // runs beginDate and endDate are no longer null and later current-term
                        // matches keep them.
                        if (beginDate == null || endDate == null) {
                            beginDate = Utils.getDateForAPP(dbBeginDate);
                            endDate = Utils.getDateForAPP(dbEndDate);
                        }

                        etEndDate.setText(endDate);
                        etStartDate.setText(beginDate);
                    }
                    if (object.getString("School_Term_Identifier").equals(inTerm)) {
                        String dbBeginDate = object.getString("Begin_Date");
                        String dbEndDate = object.getString("End_Date");
                        if (beginDate == null || endDate == null || countTerm == 0) {
                            beginDate = Utils.getDateForAPP(dbBeginDate);
                            endDate = Utils.getDateForAPP(dbEndDate);
                        }
                        etEndDate.setText(endDate);
                        etStartDate.setText(beginDate);
                        countTerm = i + 1;
                    }

                }

                if (schoolTermArray.length() > 0) {
                    setSpSchoolTerm();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Parses the server reply the same way as the cached path; the reply is not written to
            // the term cache here.
            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "school_term" + "?" + "school_id=" + pref.getSchoolId());

            new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONArray schoolTermArray = new JSONArray(result);

                                for (int i = 0; i < schoolTermArray.length(); i++) {
                                    JSONObject object = schoolTermArray.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("School_Term_Identifier", object.getString("School_Term_Identifier"));
                                    map.put("Begin_Date", object.getString("Begin_Date"));
                                    map.put("End_Date", object.getString("End_Date"));
                                    map.put("Term_Name", object.getString("Term_Name"));
                                    map.put("Note_Comment", object.getString("Note_Comment"));
                                    map.put("Current_Term_Indicator", object.getString("Current_Term_Indicator"));
                                    map.put("Next_Term_Begin_Date", object.getString("Next_Term_Begin_Date"));
                                    listOfSchoolTerm.add(map);
                                    if (object.getString("Current_Term_Indicator").equals("1")) {
                                        String dbBeginDate = object.getString("Begin_Date");
                                        String dbEndDate = object.getString("End_Date");
                                        if (beginDate == null || endDate == null) {
                                            beginDate = Utils.getDateForAPP(dbBeginDate);
                                            endDate = Utils.getDateForAPP(dbEndDate);
                                        }
                                        etEndDate.setText(endDate);
                                        etStartDate.setText(beginDate);
                                    }
                                    if (object.getString("School_Term_Identifier").equals(inTerm)) {
                                        String dbBeginDate = object.getString("Begin_Date");
                                        String dbEndDate = object.getString("End_Date");
                                        if (beginDate == null || endDate == null || countTerm == 0) {
                                            beginDate = Utils.getDateForAPP(dbBeginDate);
                                            endDate = Utils.getDateForAPP(dbEndDate);
                                        }
                                        etEndDate.setText(endDate);
                                        etStartDate.setText(beginDate);
                                        countTerm = i + 1;
                                    }

                                }

                                if (schoolTermArray.length() > 0) {
                                    setSpSchoolTerm();
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(String result) {
                            displayErrorAlert(result);
                        }
                    });
        }

    }

    /**
     * Lists term names in the order they were loaded and selects the dashboard term when one
     * matched. Picking a term fills both date fields with its range in app format, and through
     * their watchers updates beginDate and endDate.
     */
    private void setSpSchoolTerm() {
        listTerm.clear();
        if (listOfSchoolTerm != null && listOfSchoolTerm.size() != 0) {
            for (HashMap<String, String> map : listOfSchoolTerm) {
                listTerm.add(map.get("Term_Name"));
            }
            if (countTerm != 0)
                spSchoolTerm.setText(listTerm.get(countTerm - 1));

            spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int arg2, long arg3) {
                    int position = listTerm.indexOf(spSchoolTerm.getText().toString());
                    HashMap<String, String> map = listOfSchoolTerm.get(position);
                    String dbBeginDate = map.get("Begin_Date");
                    String dbEndDate = map.get("End_Date");
                    String beginDate = Utils.getDateForAPP(dbBeginDate);
                    String endDate = Utils.getDateForAPP(dbEndDate);
                    etStartDate.setText(beginDate);
                    etEndDate.setText(endDate);
                }
            });

        }

    }


    /**
     * Marks every given bill as unchecked, hands the list to DeleteUnPaidBills through its static
     * field and opens that fragment; with no bills it shows a toast instead.
     */
    private void deleteBills(ArrayList<HashMap<String, String>> listOfUnPaidBills) {
        if (listOfUnPaidBills.size() > 0) {
            for (int i = 0; i < listOfUnPaidBills.size(); i++) {
                HashMap<String, String> map = listOfUnPaidBills.get(i);
                map.put("ischecked", "false");
                listOfUnPaidBills.set(i, map);
            }
            Fragment fragment = new DeleteUnPaidBills();
            DeleteUnPaidBills.listOfUnPaidBills = listOfUnPaidBills;
            mCommitCallback.onFragmentCommit(fragment, true);
        } else {
            Utils.showToast(getActivity(), getString(R.string.no_deleteunpaidbills));
        }
    }

    /**
     * Orders listofInvoices by a text field in the current direction and redraws; the header
     * listener then flips the direction.
     */
    private void sortStringData(final String strField) {
        Collections.sort(listofInvoices, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> z1, HashMap<String, String> z2) {
                String lhs = z1.get(strField);
                String rhs = z2.get(strField);
                return Utils.sortString(lhs, rhs, asc_desc);

            }
        });
        changeData();
    }

    /**
     * Each value goes through convertNullToZerp before Double.valueOf, so numeric fields such as
     * Amount and Bill_Age compare by value; for example, "100" sorts after "9".
     */
    private void sortNumber(final String strField) {

        Collections.sort(listofInvoices, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> z1,
                               HashMap<String, String> z2) {
                double lhs = Double.valueOf(convertNullToZerp(z1.get(strField)));
                double rhs = Double.valueOf(convertNullToZerp(z2.get(strField)));
                return Utils.sortDouble(lhs, rhs, asc_desc);
            }
        });
        changeData();
    }

    /**
     * Builds a merge request from the receipt URLs of the rows currently listed for export. A
     * blank email falls back to the school email for both address fields, and the report name
     * includes the two date fields' text.
     */
    private void exportDetailReport(String strEmail, int preview) {
        if (listOfExport.size() > 0) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                obj.put("School_Name", pref.getSchoolName());
                obj.put("School_Email", pref.getSchoolEmail());

                if (getText(strEmail).trim().length() > 0) {
                    obj.put("Recepient_Email", strEmail);
                    obj.put("Email", strEmail);
                } else {
                    obj.put("Recepient_Email", pref.getSchoolEmail());
                    obj.put("Email", pref.getSchoolEmail());
                }

                HashMap<String, String> map = new HashMap<String, String>();
                JSONArray urlArray = new JSONArray();
                JSONArray ledgerArray = new JSONArray();

                // Only bills with a receipt URL are sent, with the ledger ids and URLs added at
                // matching indexes. A malformed URL throws here, and the outer catch drops the
                // whole export with only a log entry.
                for (HashMap<String, String> invoice : listOfExport) {
                    if (getText(invoice.get("Bill_Payment_Receipt_S3_URL")).trim().length() > 0) {
                        ledgerArray.put(Integer.parseInt(invoice.get("General_Ledger_Identifier")));
                        urlArray.put(new URL(invoice.get("Bill_Payment_Receipt_S3_URL")));
                    }
                }

                // If no shown bill has a receipt, the export stops with a toast before any request
                // is made.
                if (ledgerArray.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.fail_export));
                    return;
                }
                obj.put("URL", urlArray);
                obj.put("User_Identifier", pref.getUserId());
                obj.put("Report_Name", "Merged PDF for Invoice/Bill Age Report (" + etStartDate.getText().toString() + " - " + etEndDate.getText().toString() + ")");
                obj.put("Type", "GeneralLedger");
                obj.put("Type_Id", ledgerArray);

                map.put("url", pref.getURL() + "utility/merge_pdf");
                map.put("body", obj.toString());
                Log.w("exportFinalReport", obj.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading),
                        new ParseController.AsyncTaskCompleteListener() {

                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject exportObj = new JSONObject(result);

                                    // With preview on, it starts the inherited preview polling
                                    // from the time of the request and resets its loop counter
                                    // first. Otherwise it shows the server message, or the raw
                                    // reply when there is no message.
                                    if (preview == 1) {
                                        String currentDateTime = Utils.getCurrentTimeAndDate();
                                        Log.w("requestTime", currentDateTime);
                                        previewLoopCount = 1;
                                        previewLoopCall(pref, currentDateTime);
                                    } else if (exportObj.has("message")) {
                                        Utils.showToast(getActivity(), exportObj.getString("message"));
                                    } else {
                                        displayMessage(result);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String result) {
                                displayErrorAlert(result);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_export));
        }
    }

    //Come from select student from search by name.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the Find Student dialog. The classroom and student text are
        // cleared, so the student-mode check in getInvoice passes on the positive studentId alone.
        // The report is then fetched at once with the current mode.
        if (requestCode == 1 && data != null) {
            studentId = data.getIntExtra("studentid", 0);
            btnFindStudent.setText(data.getStringExtra("studentname"));
            spClassRoom.setText("");
            spStudent.setText("");
            getInvoice(type);
        }
    }

    /**
     * The class and student values must be numeric strings, or parseInt throws. Checking the
     * student button fires the mode listener, which switches to mode 3. Reloading classrooms then
     * lets setSpClassRoom match inClass and load that room's students. This runs inside initUI,
     * before onCreateView calls getCurrentTerm, so inTerm is already set when the terms are
     * matched.
     */
    private void linkDashBoard(Bundle getData) {
        inTerm = (String) getData.get("term");
        inClass = (String) getData.get("class");
        inStudent = (String) getData.get("student");
        classId = Integer.parseInt(inClass);
        studentId = Integer.parseInt(inStudent);
        rStudent.setChecked(true);
        getClassRoomList();
    }

    /**
     * Loads one bill by ledger id into listofInvoices, the rows and the export list; the bucket
     * lists are left as they were. Only the first entry of Students is used; an empty array is
     * caught, and nothing is shown.
     */
    private void findById(String Id) {
        stringId = Id;
        amtKeys.clear();
        // An empty id stops with a toast and sends no request.
        if (stringId.length() == 0) {
            Utils.showToast(getActivity(), "Please enter an invoice/bill id");
        } else {
            final ArrayList<HashMap<String, String>> displayList = new ArrayList<>();
            HashMap<String, String> map = new HashMap<String, String>();
            String param = "transaction?school_id=" + pref.getSchoolId() + "&gl_id=" + Id;
            map.put("url", Constant.URL + param);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject obj = new JSONObject(response);
                                String amount = obj.getString("Total_Amount");
                                if (amount.trim().length() > 0) {
                                    NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
                                    double inamount = Double.parseDouble(amount);
                                    String stramt = formatter.format(inamount);
                                    tvTotalAmount.setText(getString(R.string.total) + ": " + stramt);
                                } else {
                                    tvTotalAmount.setText(getString(R.string.total) + ": 0");
                                }
                                JSONArray studentArray = obj.getJSONArray("Students");
                                amtKeys.add("Amount");
                                amtKeys.add("Original_Amount");
                                HashMap<String, String> map = new HashMap<String, String>();
                                JSONObject object = studentArray.getJSONObject(0);
                                String billStatus = object.getString("Bill_Status");

                                map.put("General_Ledger_Identifier", object.getString("General_Ledger_Identifier"));
                                map.put("Name", object.getString("Name"));
                                map.put("Amount", object.getString("Amount"));
                                map.put("Original_Amount", object.getString("Original_Amount"));
                                map.put("Due_Date", object.getString("Due_Date"));
                                map.put("Bill_Status", billStatus);
                                map.put("Transaction_Description", object.getString("Transaction_Description"));
                                map.put("Student_Identifier", object.getString("Student_Identifier"));
                                map.put("Classroom_Identifier", object.optString("Classroom_Identifier"));
                                map.put("Currency_Identifier", object.getString("Currency_Identifier"));
                                map.put("Currency_Short_Symbol", object.getString("Currency_Short_Symbol"));
                                map.put("Classroom_Name", object.getString("Classroom_Name"));
                                map.put("Bill_Payment_Receipt_S3_URL", getText(object.getString("Bill_Payment_Receipt_S3_URL")));
                                map.put("Created_By", object.getString("Created_By"));
                                map.put("Base_Currency_Identifier", object.optString("Base_Currency_Identifier"));
                                map.put("Base_Currency_Exchange_Rate", object.optString("Base_Currency_Exchange_Rate"));
                                map.put("Foreign_Currency_Identifier_1", object.optString("Foreign_Currency_Identifier_1"));
                                map.put("Foreign_Currency_Identifier_1_Exchange_Rate", object.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                                map.put("Foreign_Currency_Identifier_2", object.optString("Foreign_Currency_Identifier_2"));
                                map.put("Foreign_Currency_Identifier_2_Exchange_Rate", object.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                                map.put("Foreign_Currency_Identifier_3", object.optString("Foreign_Currency_Identifier_3"));
                                map.put("Foreign_Currency_Identifier_3_Exchange_Rate", object.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));

                                // For a partly paid bill, the amount paid is the original amount
                                // minus what is still due; for example, 500 and 200 give "300.0".
                                if (map.get("Bill_Status").equalsIgnoreCase("Partially Paid")) {
                                    double paid = Double.valueOf(convertNullToZerp(map.get("Original_Amount"))) - Double.valueOf(convertNullToZerp(map.get("Amount")));
                                    map.put("Amount_Paid", String.valueOf(paid));
                                }
                                // This one bill becomes listofInvoices so the currency spinner and
                                // redraws work on it. It gets no Bill_Age and goes into no bucket
                                // list.
                                displayList.add(map);
                                listofInvoices = displayList;
                                setData(displayList);
                                spCurrency.setSelection(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(String response) {
                            displayMessage(response);
                        }
                    });

        }
    }

    /**
     * Loads the list of bill creators in the background with no loading dialog; the creator
     * dropdown stays empty until the reply arrives, and a failed fetch is ignored.
     */
    private void getCreatedBy() {
        listCreatedBy.clear();
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "school/financial_createdby?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        // The reply can arrive after the fragment has left its activity; in that
                        // case it is dropped.
                        if (isAdded()) {
                            listOfCreatedBy.clear();
                            listCreatedBy.clear();
                            try {
                                JSONArray createdByArray = new JSONArray(result);
                                if (createdByArray.length() > 0) {
                                    for (int i = 0; i < createdByArray.length(); i++) {
                                        JSONObject object = createdByArray.getJSONObject(i);
                                        HashMap<String, String> hashMap = new HashMap<String, String>();
                                        hashMap.put("Created_By", object.getString("Created_By"));
                                        hashMap.put("User_Identifier", object.getString("User_Identifier"));
                                        hashMap.put("Person_Identifier", object.getString("Person_Identifier"));
                                        hashMap.put("Frist_Name", object.getString("Frist_Name"));
                                        hashMap.put("Middle_Name", object.getString("Middle_Name"));
                                        hashMap.put("Last_Name", object.getString("Last_Name"));
                                        hashMap.put("Branch_Identifier", object.getString("Branch_Identifier"));
                                        listOfCreatedBy.add(hashMap);
                                    }
                                }
                                if (listOfCreatedBy.size() > 0) {
                                    // Creators are narrowed to the user's branches before the
                                    // names are built, so listCreatedBy lines up with the filtered
                                    // listOfCreatedBy. Each name is first, middle and last name
                                    // joined by spaces, with getText applied to the middle name.
                                    listOfCreatedBy = new ArrayList<>(SchoolBranch.filterBranch(listOfCreatedBy));
                                    for (HashMap<String, String> map : listOfCreatedBy) {
                                        String name = map.get("Frist_Name") + " " + getText(map.get("Middle_Name")) + " " + map.get("Last_Name");
                                        listCreatedBy.add(name);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                    }
                });
    }
}
