/*
 * Shows a report of school payment transactions, either bank-recorded entries or online mobile
 * payments, filtered by branch, classroom, student, term dates and type. Dropdowns are filled from
 * cached branch, term, classroom and student data, and each display list of names is kept
 * index-aligned with its backing list of maps or objects. Submit builds a GET URL from the
 * filters, and the response is parsed into listOfData. The currency spinner, status tabs, provider
 * filter and column sort all reprocess listOfData without fetching again. Bank rows are split by
 * status before rendering; online rows get student names added and a pie chart by provider.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.BankReportDetailsDialog;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.MobileMoneyPaymentDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both fetches share one result list, listOfData, and one row layout. The bank or online radio
 * button decides which renderer and which field names apply to those rows.
 */
public class BankActivityReport extends BaseFragment {

    /**
     * mainPage holds the results and llfilter holds the filter form. setFilter and the filter icon
     * show exactly one of them at a time.
     */
    private ScrollView mainPage;
    private AutoCompleteTextView spSchoolTerm, spClassroom, spBranch, spTransactionType, spOnlinePayment, spStudent;
    private EditText etStartDate, etEndDate;
    private ImageView imgBeginDate, imgEndDate, imgclass, imgstudent, imgterm, imgBranch, imgFilter,
            imgonlinepayment, imgpaymentype, imgtransactiontype;
    private TextView tvTellerSender, tvTotalAmount, tvTotalTrans;
    private LinearLayout llItems, llfilter;
    private RelativeLayout relOnlinePayment, relTransactionType, relBranch;
    private RadioButton rbError, rbPending, rbReconciled, rbOnline, rbBank;

    private DatabaseHelper dbHelper;
    private String[] strClass, strStudent, strTerm, strPaymentType;
    /**
     * listOfData holds the rows of the last fetch as string maps, and its keys depend on the
     * endpoint that filled it. listofStudents is index-aligned with listStudent, and
     * listOfSchoolTerm backs the term dropdown.
     */
    private ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>(), listOfSchoolTerm = new ArrayList<>(), listOfData = new ArrayList<>(), listOfCurrency = new ArrayList<>();
    /**
     * listClassroom holds names in the same order as listofClassRoom, and listStudent in the same
     * order as listofStudents. listBranch is copied from SchoolBranch.listBranch and is looked up
     * by index against listOfBranch, so the two static lists must share one order.
     */
    private List<String> listClassroom = new ArrayList<>(), listStudent = new ArrayList<>(), listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private UserPreference pref;
    private Context context;
    private SchoolCurrency schoolCurrency;
    /**
     * Names the row fields that hold money and are passed to changeListCurrency. Bank fetches put
     * in "Amount", and online fetches put in "Amount" and "Transaction_Fee". Each fetch clears the
     * list first.
     */
    private List<String> amtKeys = new ArrayList<>();
    /**
     * masterListOfClassroom is the full set of classrooms. listofClassRoom is the subset currently
     * offered in the dropdown and is always rebuilt as a separate copy, so clearing it never
     * empties the master.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>(), masterListOfClassroom = new ArrayList<>(ClassRoom.listOfClassRoom);
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    String userschoolid;
    private PieChart pieChart;
    /**
     * Per-provider amounts collected by setMMData and summed by buildPieChart. Each render clears
     * them first, so they only ever reflect the rows on screen.
     */
    private List<Float> cardValues = new ArrayList<>(), airtelValues = new ArrayList<>(), mtnValues = new ArrayList<>(), tigoValues = new ArrayList<>(), vodaValues = new ArrayList<>();
    private Spinner spCurrency;
    /**
     * Groups thousands and always shows two decimals. For example, 1234567.5 is formatted as
     * "1,234,567.50" and 0 as "0.00".
     */
    private DecimalFormat format = new DecimalFormat("###,###,##0.00");
    private SegmentedGroup segmentedGroup;

    /**
     * Runs after onCreateView, so the views that setBranch and the dropdown builders touch are
     * already assigned.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.bankactivityreport));
        dbHelper = new DatabaseHelper(getActivity());
        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();
        userschoolid = pref.getSchoolId();
        // Loads branches before classrooms. Later, picking a branch narrows masterListOfClassroom,
        // which getClassRoomList fills from the same branch list.
        setBranch();
        // Loads the term dropdown from the term cache, and then always loads classrooms, even if
        // the term cache fails to parse.
        getSubjectdetails();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binds every view, fills the fixed dropdowns, wires the sort headers, currency, submit,
        // export and mode listeners, and finally opens on the filter panel.
        View rootview = inflater.inflate(R.layout.bankactivityreport, container, false);
        RelativeLayout relativeLayout = (RelativeLayout) rootview.findViewById(R.id.hideshowkeyboard);
        Constant.setupUI(relativeLayout, getActivity());
        llItems = rootview.findViewById(R.id.llitems);
        mainPage = rootview.findViewById(R.id.mainpage);
        llfilter = rootview.findViewById(R.id.llfilter);
        spSchoolTerm = rootview.findViewById(R.id.spschoolterm);
        spClassroom = rootview.findViewById(R.id.spclassroom);
        spBranch = rootview.findViewById(R.id.spbranch);
        spTransactionType = rootview.findViewById(R.id.sptransactiontype);
        spOnlinePayment = rootview.findViewById(R.id.sponlinepayment);
        spStudent = rootview.findViewById(R.id.spstudent);
        tvTellerSender = rootview.findViewById(R.id.tvteller);
        tvTotalAmount = rootview.findViewById(R.id.tvtotalamount);
        tvTotalTrans = rootview.findViewById(R.id.tvtotaltrans);
        pieChart = rootview.findViewById(R.id.piechart);
        relOnlinePayment = rootview.findViewById(R.id.relonlinepayment);
        relTransactionType = rootview.findViewById(R.id.reltransactiontype);
        relBranch = rootview.findViewById(R.id.relbranch);
        segmentedGroup = rootview.findViewById(R.id.segmented1);
        rbPending = rootview.findViewById(R.id.rb2);
        rbReconciled = rootview.findViewById(R.id.rb1);
        rbError = rootview.findViewById(R.id.rb3);
        rbBank = rootview.findViewById(R.id.rbbank);
        rbOnline = rootview.findViewById(R.id.rbonline);
        // strStudent[0] is later shown as the toast when an online search names a classroom but no
        // student.
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strClass = getResources().getStringArray(R.array.classroom);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strPaymentType = getResources().getStringArray(R.array.external_payment_type);
        imgFilter = rootview.findViewById(R.id.imgfilter);
        imgBeginDate = rootview.findViewById(R.id.imgstartdate);
        imgEndDate = rootview.findViewById(R.id.imgenddate);
        imgBeginDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);
        etStartDate = rootview.findViewById(R.id.etstartdate);
        etEndDate = rootview.findViewById(R.id.etenddate);
        imgclass = rootview.findViewById(R.id.imgclassroom);
        imgstudent = rootview.findViewById(R.id.imgstudent);
        imgterm = rootview.findViewById(R.id.imgschoolterm);
        imgpaymentype = rootview.findViewById(R.id.imgpaymenttype);
        imgonlinepayment = rootview.findViewById(R.id.imgonlinepayment);
        imgtransactiontype = rootview.findViewById(R.id.imgtransactiontype);
        imgBranch = rootview.findViewById(R.id.imgbranch);
        // The provider and transaction-type dropdowns come from fixed resource arrays, not from
        // server data.
        setDropdownFilter2(spOnlinePayment, imgonlinepayment, getResources().getStringArray(R.array.online_payment));
        setDropdownFilter2(spTransactionType, imgtransactiontype, getResources().getStringArray(R.array.transationtypearray));
        // All five column headers share sortListner, which uses the tapped view's id to choose the
        // field.
        rootview.findViewById(R.id.tvteller).setOnClickListener(sortListner);
        rootview.findViewById(R.id.tvtype).setOnClickListener(sortListner);
        rootview.findViewById(R.id.tvdate).setOnClickListener(sortListner);
        rootview.findViewById(R.id.tvamount).setOnClickListener(sortListner);
        rootview.findViewById(R.id.tvstudentname).setOnClickListener(sortListner);

        spCurrency = rootview.findViewById(R.id.spcurrency);
        rootview.findViewById(R.id.imgcurrency).setOnClickListener(v -> spCurrency.performClick());

        // The spinner entries come from SchoolCurrency.listShortCurrency2. Position p maps to
        // SchoolCurrency.listCurrencyID2.get(p), so both static lists must stay the same length
        // and order.
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        spCurrency.setSelection(0);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = SchoolCurrency.listCurrencyID2.get(position);
                // With data loaded, every field named in amtKeys is converted to the chosen
                // currency and the result replaces listOfData. The rows are then redrawn through
                // the status split in bank mode, or through setMMData in online mode.
                if (listOfData.size() > 0) {
                    listOfData = schoolCurrency.changeListCurrency(listOfData, amtKeys, selected);

                    if (rbBank.isChecked())
                        sortList();
                    else
                        setMMData(listOfData);
                }
                // The total line is hidden only when the spinner has several entries and the first
                // one is picked. With a single entry, the total always shows.
                if (SchoolCurrency.listShortCurrency2.size() > 1 && position == 0)
                    tvTotalAmount.setVisibility(View.GONE);
                else
                    tvTotalAmount.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        rootview.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the totals and hides the chart before fetching, so nothing from the
                // previous result stays visible if the new request fails.
                tvTotalAmount.setText(getString(R.string.total_amount) + ": 0.00");
                tvTotalTrans.setText("");
                pieChart.setVisibility(View.GONE);
                // setChecked does not fire the tab's click listener, so this only presets which
                // status group sortList will render after the bank fetch.
                rbReconciled.setChecked(true);
                // Runs the filter icon's toggle as if it were tapped, swapping the filter panel
                // and results page.
                imgFilter.performClick();
                if (rbBank.isChecked())
                    getBankData();
                else if (rbOnline.isChecked()) {
                    // The online endpoint takes only a student id, not a class id. A known
                    // classroom with no matching student text is therefore refused instead of
                    // silently fetching every student's payments.
                    if (listClassroom.contains(spClassroom.getText().toString().trim()) && !listStudent.contains(spStudent.getText().toString().trim())) {
                        Utils.showToast(getActivity(), strStudent[0]);
                        return;
                    }
                    // Clears the provider filter so that the new online results first appear
                    // unfiltered.
                    spOnlinePayment.setText("");
                    getMMData();
                }
            }

        });
        rootview.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export needs a permission flag from UserPreference. Without it, only a toast
                // appears.
                if (pref.getPERMISSION_BANKACTIVITIESEXPORT()) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    Button btnTitle = (Button) dialog.findViewById(R.id.btntitle);
                    btnTitle.setText(getString(R.string.enter_email));
                    final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hands the typed address and the report title to exportData in
                            // BaseFragment. listOfExport is reassigned by the renderers to the
                            // rows last drawn.
                            exportData(pref, getString(R.string.bankactivityreport), edtReceiverEmail.getText().toString());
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
                    // Sets the window size after show(), making the dialog span the screen width
                    // with its height wrapping the content.
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
        // Bank mode shows the transaction-type filter and the status tabs and hides the provider
        // dropdown. The online listener below does the reverse. Neither one fetches data.
        rbBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relOnlinePayment.setVisibility(View.GONE);
                relTransactionType.setVisibility(View.VISIBLE);
                segmentedGroup.setVisibility(View.VISIBLE);
            }
        });
        rbOnline.setOnClickListener(v -> {
            relOnlinePayment.setVisibility(View.VISIBLE);
            relTransactionType.setVisibility(View.GONE);
            segmentedGroup.setVisibility(View.GONE);
        });
        // Each status tab re-splits the rows already in listOfData and draws the chosen group,
        // without a new request.
        rbError.setOnClickListener(v -> sortList());
        rbPending.setOnClickListener(v -> sortList());
        rbReconciled.setOnClickListener(v -> sortList());
        // Position 0 shows every row. Any other pick keeps rows whose Payment_Mode contains the
        // chosen text, matched case-sensitively. The filtered copy is only drawn, and listOfData
        // keeps all rows.
        spOnlinePayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listOfData.size() > 0) {
                    if (position > 0) {
                        ArrayList<HashMap<String, String>> temp = new ArrayList<>();
                        for (HashMap<String, String> hashMap : listOfData) {
                            if (hashMap.get("Payment_Mode").contains(spOnlinePayment.getText().toString()))
                                temp.add(hashMap);
                        }
                        setMMData(temp);
                    } else {
                        setMMData(listOfData);
                    }
                }
            }
        });
        // The fragment opens on the filter form, and the results stay hidden until the filter icon
        // or submit toggles them.
        setFilter();
        return rootview;
    }

    /**
     * Sets the start state and wires the filter icon to toggle between the two panels. The icon
     * shows a cancel drawable while the filter is open and a down arrow while results are shown.
     */
    private void setFilter() {
        mainPage.setVisibility(View.GONE);
        llfilter.setVisibility(View.VISIBLE);
        imgFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (llfilter.getVisibility() == View.VISIBLE) {
                    hidefilter(llfilter, mainPage, imgFilter);
                    imgFilter.setImageDrawable(getResources().getDrawable(R.drawable.sort_down));
                    imgFilter.setVisibility(View.VISIBLE);
                } else {
                    showFilter(llfilter, mainPage, imgFilter);
                    imgFilter.setImageDrawable(getResources().getDrawable(R.drawable.black_cancel));
                    imgFilter.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows the branch dropdown only when branch data exists. Picking a branch narrows the
     * classroom list, and clearing the branch text restores the full list. If there is no branch
     * data, relBranch keeps its layout visibility.
     */
    private void setBranch() {
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {
                setDropdownFilter(spBranch, imgBranch, listBranch);
                if (listBranch.size() == 1) {
                    // Auto-fills the only branch. This runs before the listeners below are
                    // attached, so the classroom list is not narrowed here.
                    spBranch.setText(listBranch.get(0));
                }
                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String brnaSelected = spBranch.getText().toString();
                        if (listBranch.contains(brnaSelected)) {
                            // listBranch and listOfBranch are index-aligned, so the position of
                            // the typed name gives the map that holds its Branch_Identifier.
                            int index = listBranch.indexOf(brnaSelected);
                            String brancId = listOfBranch.get(index).get("Branch_Identifier");
                            setClassroomBranch(brancId);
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
                        // Fires on every edit, but acts only once the text is blank. It then
                        // restores all classrooms from the master list and rebuilds the dropdown.
                        if (editable.toString().trim().length() == 0) {
                            listofClassRoom = new ArrayList<>(masterListOfClassroom);
                            listClassroom.clear();
                            for (ClassRoom classRoom : listofClassRoom) {
                                listClassroom.add(classRoom.getClassroom_Name());
                            }
                            setDropdownFilter(spClassroom, imgclass, listClassroom);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the master classrooms whose branch identifier equals the given id, ignoring case. It
     * then rebuilds the names in the same order, so dropdown positions still map into
     * listofClassRoom.
     */
    private void setClassroomBranch(String branchIdentifier) {
        listofClassRoom.clear();
        listClassroom.clear();
        for (ClassRoom classRoom : masterListOfClassroom) {
            if (branchIdentifier.equalsIgnoreCase(classRoom.getBranch_identifier())) {
                listofClassRoom.add(classRoom);
            }
        }
        for (ClassRoom classRoom : listofClassRoom) {
            listClassroom.add(classRoom.getClassroom_Name());
        }
        setDropdownFilter(spClassroom, imgclass, listClassroom);
    }

    /**
     * Each date listener checks that the tapped view is its own icon before passing its date field
     * to the picker. Otherwise the picker opens with no field attached.
     */
    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment employeeDatePickerFragment = new DatePickerFragment();
            if (v.getId() == R.id.imgstartdate) {
                employeeDatePickerFragment.setEditTextToDisplay(etStartDate);
            }
            employeeDatePickerFragment.show(getChildFragmentManager(), null);
        }
    };

    private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment employeeDatePickerFragment = new DatePickerFragment();
            if (v.getId() == R.id.imgenddate) {
                employeeDatePickerFragment.setEditTextToDisplay(etEndDate);
            }
            employeeDatePickerFragment.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Parses the cached term JSON into maps. getString throws on any missing key, and the catch
     * then shows a toast and skips the term dropdown. Classroom loading always follows.
     */
    private void getSubjectdetails() {
        try {
            JSONArray jsonArray = new JSONArray(pref.getTermCache());
            listOfSchoolTerm.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                hashMap.put("Begin_Date", jsonObject.getString("Begin_Date"));
                hashMap.put("End_Date", jsonObject.getString("End_Date"));
                hashMap.put("Term_Name", jsonObject.getString("Term_Name"));
                hashMap.put("Note_Comment", jsonObject.getString("Note_Comment"));
                hashMap.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
                listOfSchoolTerm.add(hashMap);
            }
            setSchoolTermSpinner();
        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
        getClassRoomList();
    }

    /**
     * Builds the bank-report GET URL from the filters, validates the date range, and fetches. On
     * success it fills listOfData and draws it through sortList. Any validation failure returns
     * before a request is made, leaving the list and views already cleared.
     */
    private void getBankData() {
        llItems.removeAllViews();
        listOfData.clear();
        // The result list, export list, amount keys and row views are all reset before the
        // request, so a failed fetch leaves an empty report.
        listOfExport = new ArrayList<>();
        tvTellerSender.setText(getString(R.string.teller));
        amtKeys.clear();
        String url = Constant.URL + "transaction/external_payment_report?school_id=" + userschoolid;
        int studentindex, classindex;
        // studentnull is true only when neither a known classroom nor a known student is chosen.
        // Only in that case does the branch fallback below apply.
        boolean studentnull = false;
        studentindex = listStudent.indexOf(spStudent.getText().toString());
        classindex = listClassroom.indexOf(spClassroom.getText().toString());
        // Only exact matches count. Text typed into the dropdown that is not in the list sends no
        // class filter. The index from listClassroom is valid in listofClassRoom because the two
        // are aligned.
        if (listClassroom.contains(spClassroom.getText().toString())) {
            String classroomid = listofClassRoom.get(classindex).getClassroom_identifier();
            studentnull = false;
            url = url + "&class_id=" + classroomid;
        } else
            studentnull = true;
        // A known student adds student_id. With a classroom also chosen, the URL carries both,
        // e.g. "...school_id=S&class_id=C&student_id=T".
        if (listStudent.contains(spStudent.getText().toString())) {
            studentnull = false;
            String studentid = listofStudents.get(studentindex).get("Student_Identifier");
            url = url + "&student_id=" + studentid;
        }
        String trantype = spTransactionType.getText().toString().trim();
        // Any non-blank transaction-type text is sent as typed, without checking it against the
        // resource array.
        if (trantype.length() > 0) {
            url = url + "&payment_type=" + trantype;
        }
        // A chosen branch is always sent. Otherwise, with no class or student filter, a user
        // without access to all branches is limited to SchoolBranch.getEmployeeBranchId().
        if (listBranch.contains(spBranch.getText().toString())) {
            String branchId = listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");
            url = url + "&branch_identifiers=" + branchId;
        } else if (studentnull) {
            if (!SchoolBranch.hasAllBranches) {
                String branchId = SchoolBranch.getEmployeeBranchId();
                url = url + "&branch_identifiers=" + branchId;
            }
        }
        String begin_date = etStartDate.getText().toString().trim();
        String end_date = etEndDate.getText().toString().trim();
        // Dates apply only when both fields are filled; one filled field alone adds no date
        // filter. Both must pass Utils.chkUIDateIsValid, and a start day later than the end day
        // aborts the fetch with a toast.
        if (begin_date.length() > 0 && end_date.length() > 0) {
            if (!Utils.chkUIDateIsValid(begin_date)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return;
            }
            if (!Utils.chkUIDateIsValid(end_date)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();
                return;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date dateBegin = sdf.parse(begin_date);
                Date dateEnd = sdf.parse(end_date);

                if (dateBegin.compareTo(dateEnd) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            url = url + "&date_from=" + Utils.sendDateToApi(begin_date) + "&date_to=" + Utils.sendDateToApi(end_date);
        }
        Map<String, String> params = new HashMap<>();
        params.put("url", url);
        // The URL travels to ParseController in the params map under the key "url". The callbacks
        // below then run with the response text.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Required fields use getString, which throws if a key is missing. That
                        // jumps to the catch, which shows the response, and rows parsed before the
                        // bad one stay in listOfData without being drawn. Optional fields use
                        // optString and become "" when absent.
                        listOfData.clear();
                        JSONObject jsonObject;
                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONArray(response);
                            if (jsonArray.length() > 0) {
                                // Added once for each non-empty response, after the clear at
                                // request start, so the list holds a single entry.
                                amtKeys.add("Amount");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonObject = jsonArray.getJSONObject(i);
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    hashMap.put("Ext_General_Ledger_Transaction_Identifier", jsonObject.getString("Ext_General_Ledger_Transaction_Identifier"));
                                    hashMap.put("Bill_General_Ledger_Identifier", jsonObject.getString("Bill_General_Ledger_Identifier"));
                                    hashMap.put("Payment_General_Ledger_Identifier", jsonObject.getString("Payment_General_Ledger_Identifier"));
                                    hashMap.put("Name", jsonObject.getString("Name"));
                                    hashMap.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
                                    hashMap.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
                                    hashMap.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
                                    hashMap.put("Transaction_Type", jsonObject.getString("Transaction_Type"));
                                    hashMap.put("Transaction_Description", jsonObject.optString("Transaction_Description"));
                                    hashMap.put("Payer_Payee", jsonObject.getString("Payer_Payee"));
                                    hashMap.put("Created_By", jsonObject.getString("Created_By"));
                                    hashMap.put("Created_Datetime", jsonObject.getString("Created_Datetime"));
                                    hashMap.put("Payment_Datetime", jsonObject.getString("Payment_Datetime"));
                                    hashMap.put("Amount", jsonObject.getString("Amount"));
                                    hashMap.put("Currency_Identifier", jsonObject.getString("Currency_Identifier"));
                                    hashMap.put("Currency_Short_Symbol", jsonObject.getString("Currency_Short_Symbol"));
                                    hashMap.put("Transaction_Status", jsonObject.optString("Transaction_Status"));
                                    hashMap.put("Base_Currency_Identifier", jsonObject.optString("Base_Currency_Identifier"));
                                    hashMap.put("Base_Currency_Exchange_Rate", jsonObject.optString("Base_Currency_Exchange_Rate"));
                                    hashMap.put("Foreign_Currency_Identifier_1", jsonObject.optString("Foreign_Currency_Identifier_1"));
                                    hashMap.put("Foreign_Currency_Identifier_1_Exchange_Rate", jsonObject.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                                    hashMap.put("Foreign_Currency_Identifier_2", jsonObject.optString("Foreign_Currency_Identifier_2"));
                                    hashMap.put("Foreign_Currency_Identifier_2_Exchange_Rate", jsonObject.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                                    hashMap.put("Foreign_Currency_Identifier_3", jsonObject.optString("Foreign_Currency_Identifier_3"));
                                    hashMap.put("Foreign_Currency_Identifier_3_Exchange_Rate", jsonObject.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));
                                    listOfData.add(hashMap);
                                }
                                // Resets the currency spinner to its first entry, because freshly
                                // fetched amounts have not been converted.
                                spCurrency.setSelection(0);
                                // Draws the group for the checked status tab, which submit reset
                                // to reconciled.
                                sortList();
                            } else {
                                // An empty array leaves listOfData empty and shows a toast instead
                                // of drawing rows.
                                Utils.showToast(getActivity(), getString(R.string.fail_record));
                            }
                        } catch (Exception e) {
                            displayMessage(response);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String response) {
                        displayMessage(response);
                    }
                });
    }

    /**
     * Builds the master classroom list through ClassRoom.filterBranch and offers a copy of it. The
     * finally block still fills the dropdown if that throws; listofClassRoom then keeps its
     * previous content, empty on first load, and setSpClassRoom returns early.
     */
    private void getClassRoomList() {
        try {
            masterListOfClassroom = new ArrayList<>(ClassRoom.filterBranch(listOfBranch));
            listofClassRoom = new ArrayList<>(masterListOfClassroom);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSpClassRoom();
        }
    }

    /**
     * Parses the cached currency JSON into listOfCurrency with optString, so missing keys become
     * "". A non-object array element gives a null JSONObject, and its exception is caught and
     * logged.
     */
    public void getCurrency() {
        try {
            listOfCurrency.clear();
            JSONArray jsonArray = new JSONArray(pref.getCurrencyCache());
            if (jsonArray.length() > 0) {
                listOfCurrency.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("Currency_Identifier", jsonObject.optString("Currency_Identifier"));
                    hashMap.put("Currency_Short_Symbol", jsonObject.optString("Currency_Short_Symbol"));
                    hashMap.put("Currency_Name", jsonObject.optString("Currency_Name"));
                    hashMap.put("Country_Name", jsonObject.optString("Last_Name"));
                    listOfCurrency.add(hashMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A blank id loads all distinct students from Student.distinctStudentJSONArray; otherwise it
     * loads the students of that classroom. Entries are skipped when their Student_Identifier is
     * already in listofStudents. Only a classroom id rebuilds the student dropdown. getMMData
     * depends on the blank case leaving the dropdown untouched.
     */
    private void getStudentList(String classroomid) {
        try {
            listofStudents.clear();
            JSONArray jsonArray;
            if (classroomid.trim().length() > 0) {
                jsonArray = new JSONArray(Student.getStudentClassroom(classroomid));
            } else {
                jsonArray = Student.distinctStudentJSONArray;
            }
            if (jsonArray.length() > 0) {
                listofStudents.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("Classroom_Name", jsonObject.optString("Classroom_Name"));
                    hashMap.put("Student_Identifier", jsonObject.optString("Student_Identifier"));
                    hashMap.put("Frist_Name", jsonObject.optString("Frist_Name"));
                    hashMap.put("Last_Name", jsonObject.optString("Last_Name"));
                    hashMap.put("Middle_Name", jsonObject.optString("Middle_Name"));
                    hashMap.put("Mobile_Phone_Number_1", jsonObject.optString("Mobile_Phone_Number_1"));
                    hashMap.put("Email_Address_1", jsonObject.optString("Email_Address_1"));
                    hashMap.put("Gender", jsonObject.optString("Gender"));
                    hashMap.put("Date_Of_Birth", jsonObject.optString("Date_Of_Birth"));
                    hashMap.put("Legal_Guardian_Relationship", jsonObject.optString("Legal_Guardian_Relationship"));
                    hashMap.put("Person_Identifier", jsonObject.optString("Person_Identifier"));
                    hashMap.put("Classroom_Identifier", jsonObject.optString("Classroom_Identifier"));
                    hashMap.put("Status", jsonObject.optString("Status"));
                    hashMap.put("Created_By", jsonObject.optString("Created_By"));
                    hashMap.put("Created_Datetime", jsonObject.optString("Created_Datetime"));
                    hashMap.put("Updated_By", jsonObject.optString("Updated_By"));
                    hashMap.put("Updated_Datetime", jsonObject.optString("Updated_Datetime"));
                    hashMap.put("Legal_Guardian_Identifier", jsonObject.optString("Legal_Guardian_Identifier"));
                    hashMap.put("Course_Identifier", jsonObject.optString("Course_Identifier"));
                    hashMap.put("Sport_Interest", jsonObject.optString("Sport_Interest"));
                    hashMap.put("Music_Interest", jsonObject.optString("Music_Interest"));
                    hashMap.put("Other_Interest_1", jsonObject.optString("Other_Interest_1"));
                    hashMap.put("Other_Interest_2", jsonObject.optString("Other_Interest_2"));
                    hashMap.put("Health_Needs", jsonObject.optString("Health_Needs"));
                    hashMap.put("Health_Needs_Detail", jsonObject.optString("Health_Needs_Detail"));
                    hashMap.put("Student_Image", jsonObject.optString("Student_Image"));
                    // Removes duplicates by identifier. Each check scans the whole list, so
                    // building n students takes on the order of n squared comparisons.
                    if (!isFound(hashMap.get("Student_Identifier")))
                        listofStudents.add(hashMap);
                }
                if (classroomid.trim().length() > 0)
                    setSpStudent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares identifiers ignoring case. Because rows are built with optString, the stored id is
     * never null.
     */
    private boolean isFound(String id) {
        boolean found = false;
        for (HashMap<String, String> student : listofStudents) {
            if (student.get("Student_Identifier").equalsIgnoreCase(id)) {
                found = true;
                break;
            }
        }
        return found;
    }


    /**
     * Sorts listofStudents by lower-cased, trimmed first name, then builds "First Last" names in
     * that same order, so positions in listStudent still index listofStudents. With no students,
     * listStudent ends empty and the dropdown is not rebuilt.
     */
    private void setSpStudent() {
        listStudent.clear();
        if (listofStudents == null || listofStudents.size() == 0)
            return;

        Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(final HashMap<String, String> object1, final HashMap<String, String> object2) {
                return object1.get("Frist_Name").toLowerCase().trim().compareTo(object2.get("Frist_Name").toLowerCase().trim());
            }
        });
        for (HashMap<String, String> hashMap : listofStudents) {
            String student = hashMap.get("Frist_Name") + " " + hashMap.get("Last_Name");
            listStudent.add(student);
        }
        setDropdownFilter(spStudent, imgstudent, listStudent);
    }

    /**
     * Fetches online mobile payments for the school, optionally filtered by student and date
     * range. The parameters are start_date and end_date, not the bank endpoint's date_from and
     * date_to. No classroom, branch or type filter is sent.
     */
    private void getMMData() {
        llItems.removeAllViews();
        listOfData.clear();
        listOfExport = new ArrayList<>();
        tvTellerSender.setText(getString(R.string.payer));
        amtKeys.clear();
        String url = Constant.URL + "mobile_payments?school_id=" + userschoolid;
        // The index is taken before the student list is swapped below, so it refers to the
        // classroom-scoped list that the dropdown shows.
        int index1 = listStudent.indexOf(spStudent.getText().toString());
        if (listStudent.contains(spStudent.getText().toString())) {
            String studentId = listofStudents.get(index1).get("Student_Identifier");
            url = url + "&student_id=" + studentId;
        }
        String begin_date = etStartDate.getText().toString().trim();
        String end_date = etEndDate.getText().toString().trim();
        if (begin_date.length() > 0 && end_date.length() > 0) {
            if (!Utils.chkUIDateIsValid(begin_date)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return;
            }
            if (!Utils.chkUIDateIsValid(end_date)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();
                return;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date dateBegin = sdf.parse(begin_date);
                Date dateEnd = sdf.parse(end_date);

                if (dateBegin.compareTo(dateEnd) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            url = url + "&start_date=" + Utils.sendDateToApi(begin_date) + "&end_date=" + Utils.sendDateToApi(end_date);
        }
        // Keeps a copy of the classroom's students, loads every distinct student into
        // listofStudents for name lookup, copies those out, and then restores the classroom list.
        // The student dropdown and its index alignment are therefore unchanged.
        ArrayList<HashMap<String, String>> classStudents = new ArrayList<>(listofStudents);
        getStudentList("");
        final ArrayList<HashMap<String, String>> allStudents = new ArrayList<>(listofStudents);
        listofStudents = classStudents;
        Map<String, String> params = new HashMap<>();
        params.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        listOfData.clear();
                        JSONObject jsonObject;
                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONArray(response);
                            if (jsonArray.length() > 0) {
                                amtKeys.add("Amount");
                                amtKeys.add("Transaction_Fee");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonObject = jsonArray.getJSONObject(i);
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    hashMap.put("External_Payment_Identifier", jsonObject.getString("External_Payment_Identifier"));
                                    hashMap.put("Student_Bill_General_Ledger_Identifier", jsonObject.getString("Student_Bill_General_Ledger_Identifier"));
                                    hashMap.put("Payment_Service_Provider_Transaction_Identifier", jsonObject.getString("Payment_Service_Provider_Transaction_Identifier"));
                                    hashMap.put("Payment_Mode", jsonObject.getString("Payment_Mode"));
                                    hashMap.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
                                    hashMap.put("School_Identifier", jsonObject.getString("School_Identifier"));
                                    hashMap.put("Mobile_Money_Phone_Number", jsonObject.getString("Mobile_Money_Phone_Number"));
                                    hashMap.put("Client_Application_Name", jsonObject.getString("Client_Application_Name"));
                                    hashMap.put("Payer_Payee", jsonObject.getString("Payer_Payee"));
                                    hashMap.put("Created_By", jsonObject.getString("Created_By"));
                                    hashMap.put("Created_Datetime", jsonObject.optString("Created_Datetime"));
                                    hashMap.put("Updated_By", jsonObject.getString("Updated_By"));
                                    // The payment amount is stored under "Amount", so totals,
                                    // sorting and currency conversion use the same key as bank
                                    // rows.
                                    hashMap.put("Amount", jsonObject.getString("Payment_Amount"));
                                    hashMap.put("Status_Code", jsonObject.getString("Status_Code"));
                                    hashMap.put("Payment_Currency_Identifier", jsonObject.getString("Payment_Currency_Identifier"));
                                    hashMap.put("Currency_Identifier", jsonObject.getString("Payment_Currency_Identifier"));
                                    // The symbol is found by index in
                                    // SchoolCurrency.listCurrencyID. An unknown currency id gives
                                    // index -1, get(-1) throws, and the catch then shows the
                                    // response.
                                    hashMap.put("Currency_Short_Symbol", SchoolCurrency.listShortCurrency.get(SchoolCurrency.listCurrencyID.indexOf(jsonObject.getString("Payment_Currency_Identifier"))));
                                    hashMap.put("Transaction_Fee", jsonObject.getString("Transaction_Fee"));
                                    hashMap.put("Payment_Detail_Comment", jsonObject.getString("Payment_Detail_Comment"));
                                    hashMap.put("Base_Currency_Identifier", jsonObject.optString("Base_Currency_Identifier"));
                                    hashMap.put("Base_Currency_Exchange_Rate", jsonObject.optString("Base_Currency_Exchange_Rate"));
                                    hashMap.put("Foreign_Currency_Identifier_1", jsonObject.optString("Foreign_Currency_Identifier_1"));
                                    hashMap.put("Foreign_Currency_Identifier_1_Exchange_Rate", jsonObject.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                                    hashMap.put("Foreign_Currency_Identifier_2", jsonObject.optString("Foreign_Currency_Identifier_2"));
                                    hashMap.put("Foreign_Currency_Identifier_2_Exchange_Rate", jsonObject.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                                    hashMap.put("Foreign_Currency_Identifier_3", jsonObject.optString("Foreign_Currency_Identifier_3"));
                                    hashMap.put("Foreign_Currency_Identifier_3_Exchange_Rate", jsonObject.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));
                                    // Only rows whose Status_Code is "01", "1" or "0", ignoring
                                    // case, are kept. Every other row is parsed and then dropped.
                                    if (jsonObject.getString("Status_Code").equalsIgnoreCase("01") || jsonObject.getString("Status_Code").equalsIgnoreCase("1") || jsonObject.getString("Status_Code").equalsIgnoreCase("0")) {
                                        listOfData.add(hashMap);
                                    }
                                }
                                spCurrency.setSelection(0);
                                // If every row was dropped by the status check, nothing is drawn
                                // and no toast is shown. The report stays as cleared at request
                                // start.
                                if (listOfData.size() > 0) {
                                    for (int i = 0; i < listOfData.size(); i++) {
                                        HashMap<String, String> hashMap = listOfData.get(i);
                                        // Adds Name and Classroom_Name from the student whose
                                        // identifier matches. A row with no matching student gets
                                        // no Name key at all.
                                        for (HashMap<String, String> stud : allStudents) {
                                            if (hashMap.get("Student_Identifier").equalsIgnoreCase(stud.get("Student_Identifier"))) {
                                                String temp = stud.get("Frist_Name") + " " + stud.get("Last_Name");
                                                hashMap.put("Classroom_Name", stud.get("Classroom_Name"));
                                                hashMap.put("Name", temp);
                                            }
                                        }
                                        listOfData.set(i, hashMap);
                                    }
                                    setMMData(listOfData);
                                }
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.fail_record));
                            }
                        } catch (Exception e) {
                            displayMessage(response);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String response) {
                        // A failed online request is reported through displayErrorAlert; the bank
                        // fetch uses displayMessage.
                        displayErrorAlert(response);
                    }
                });
    }

    /**
     * Splits listOfData into three groups and keeps its order, so a prior column sort carries into
     * each group. Rows with an empty Transaction_Status belong to no group and are never drawn.
     * Only the checked tab's group is rendered.
     */
    private void sortList() {
        ArrayList<HashMap<String, String>> listbankReconcile = new ArrayList<>(), listBankPending = new ArrayList<>(), listbankError = new ArrayList<>();
        for (HashMap<String, String> hashMap : listOfData) {
            if (!hashMap.get("Transaction_Status").isEmpty()) {
                // Three exact status texts, compared ignoring case, count as reconciled. Any other
                // status containing "error" in any case is an error, such as "Bank Error". Every
                // remaining non-empty status is pending.
                if (hashMap.get("Transaction_Status").equalsIgnoreCase("inserted") ||
                        hashMap.get("Transaction_Status").equalsIgnoreCase("Payment transaction successfully reconciled") ||
                        hashMap.get("Transaction_Status").equalsIgnoreCase("Pending Transaction Reconciled")) {
                    listbankReconcile.add(hashMap);
                } else if (hashMap.get("Transaction_Status").toLowerCase().contains("error")) {
                    listbankError.add(hashMap);
                } else {
                    listBankPending.add(hashMap);
                }
            }
        }
        if (rbReconciled.isChecked())
            setBankData(listbankReconcile);
        else if (rbPending.isChecked())
            setBankData(listBankPending);
        else if (rbError.isChecked())
            setBankData(listbankError);
    }

    /**
     * Draws one row per map, colours error rows red and pending rows yellow, and totals the
     * amounts. The given list becomes listOfExport and is also what each row's click opens.
     */
    private void setBankData(ArrayList<HashMap<String, String>> list) {
        llItems.removeAllViews();
        listOfExport = new ArrayList<>(list);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        layoutInflater = LayoutInflater.from(getActivity());
        double totalAmount = 0;
        for (int i = 0; i < list.size(); i++) {
            final HashMap<String, String> hashMap = list.get(i);
            final View convertView1 = layoutInflater.inflate(R.layout.rowbankrepor, llItems, false);
            // The tag keeps the row's position in the rendered group. The click handler reads it
            // back to choose the map.
            convertView1.setTag(i);
            TextView tvTeller = convertView1.findViewById(R.id.tvteller);
            TextView tvTrantype = convertView1.findViewById(R.id.tvtype);
            TextView tvDate = convertView1.findViewById(R.id.tvdate);
            TextView tvAmount = convertView1.findViewById(R.id.tvamount);
            TextView tvStudent = convertView1.findViewById(R.id.tvstudent);
            tvTeller.setText(getTextDesk(hashMap.get("Created_By")));
            tvTrantype.setText(getTextDesk(hashMap.get("Transaction_Type")));
            // Only bill payments and bill payment reversals show a date; any other transaction
            // type shows "-".
            if (hashMap.get("Transaction_Type").equalsIgnoreCase("Student Bill Payment")) {
                tvDate.setText(getTextDesk(Utils.getDateForAPP(hashMap.get("Created_Datetime"))));
            } else if (hashMap.get("Transaction_Type").equalsIgnoreCase("Student Bill Payment Reversal")) {
                tvDate.setText(getTextDesk(Utils.getDateForAPP(hashMap.get("Created_Datetime"))));
            } else {
                tvDate.setText("-");
            }
            if (!hashMap.get("Transaction_Status").isEmpty()) {
                if (hashMap.get("Transaction_Status").equalsIgnoreCase("inserted") ||
                        hashMap.get("Transaction_Status").equalsIgnoreCase("Payment transaction successfully reconciled") ||
                        hashMap.get("Transaction_Status").equalsIgnoreCase("Pending Transaction Reconciled")) {
                    // reconciled rows keep the default text colour
                } else if (hashMap.get("Transaction_Status").toLowerCase().contains("error")) {
                    tvTeller.setTextColor(getResources().getColor(R.color.red_origin));
                    tvTrantype.setTextColor(getResources().getColor(R.color.red_origin));
                    tvDate.setTextColor(getResources().getColor(R.color.red_origin));
                    tvAmount.setTextColor(getResources().getColor(R.color.red_origin));
                    tvStudent.setTextColor(getResources().getColor(R.color.red_origin));
                } else {
                    tvTeller.setTextColor(getResources().getColor(R.color.Yellow));
                    tvTrantype.setTextColor(getResources().getColor(R.color.Yellow));
                    tvDate.setTextColor(getResources().getColor(R.color.Yellow));
                    tvAmount.setTextColor(getResources().getColor(R.color.Yellow));
                    tvStudent.setTextColor(getResources().getColor(R.color.Yellow));
                    // The flag is written into the row map itself. That map is shared with
                    // listOfData and is what BankReportDetailsDialog receives.
                    hashMap.put("Pay_Bill", "true");
                    list.set(i, hashMap);
                }
            }

            tvAmount.setText(getText(hashMap.get("Currency_Short_Symbol")) + " " + getTextDesk(hashMap.get("Amount")));
            tvStudent.setText(getTextDesk(hashMap.get("Name")));
            // Sums the numeric Amount strings as plain numbers, after the currency conversion
            // already applied to the rows. For example, rows of 100 and 250.5 give a total of
            // "350.50".
            totalAmount += Double.valueOf(convertNullToZerp(hashMap.get("Amount")));
            convertView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The map is passed to the dialog through the static
                    // BankReportDetailsDialog.hashMap before show, so it must be set before the
                    // dialog reads it.
                    int index = (int) convertView1.getTag();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager()
                            .beginTransaction();
                    Fragment prev = getActivity().getSupportFragmentManager()
                            .findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // Create and show the dialog.
                    BankReportDetailsDialog newFragment = BankReportDetailsDialog.newInstance();
                    BankReportDetailsDialog.hashMap = list.get(index);
                    newFragment.show(ft, "bill details");
                }
            });
            llItems.addView(convertView1);

        }

        tvTotalAmount.setText(getString(R.string.total_amount) + ": " + format.format(totalAmount));
        tvTotalTrans.setText(getString(R.string.total_trans) + ": " + list.size());
    }

    /**
     * Draws the online rows with payer, payment mode, date and time, then totals the amounts and
     * refreshes the provider pie chart. The given list may be a provider-filtered copy, and only
     * its rows reach the chart.
     */
    private void setMMData(ArrayList<HashMap<String, String>> list) {
        llItems.removeAllViews();
        // The provider lists are cleared first, so a redraw after a filter or sort never counts
        // old amounts.
        cardValues.clear();
        airtelValues.clear();
        mtnValues.clear();
        tigoValues.clear();
        vodaValues.clear();
        pieChart.invalidate();
        listOfExport = new ArrayList<>(list);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        layoutInflater = LayoutInflater.from(getActivity());
        double totalAmount = 0;
        for (int i = 0; i < list.size(); i++) {
            final HashMap<String, String> hashMap = list.get(i);
            final View convertView1 = layoutInflater.inflate(R.layout.rowbankrepor, llItems, false);
            convertView1.setTag(i);
            TextView tvTeller = convertView1.findViewById(R.id.tvteller);
            TextView tvTrantype = convertView1.findViewById(R.id.tvtype);
            TextView tvDate = convertView1.findViewById(R.id.tvdate);
            TextView tvAmount = convertView1.findViewById(R.id.tvamount);
            TextView tvStudent = convertView1.findViewById(R.id.tvstudent);
            tvTeller.setText(getTextDesk(hashMap.get("Payer_Payee")));
            tvTrantype.setText(getTextDesk(hashMap.get("Payment_Mode")));
            tvDate.setText(getTextDesk(Utils.getDateForAPP(hashMap.get("Created_Datetime"))) + " " + getTextDesk(Utils.getTimeFromDate(hashMap.get("Created_Datetime"))));
            tvAmount.setText(getText(hashMap.get("Currency_Short_Symbol")) + " " + getTextDesk(hashMap.get("Amount")));
            tvStudent.setText(getTextDesk(hashMap.get("Name")));
            totalAmount += Double.valueOf(convertNullToZerp(hashMap.get("Amount")));

            // Checks are case-sensitive substring tests, and the first match wins in this order. A
            // mode containing none of the five names still counts in the total but appears in no
            // chart slice.
            if (hashMap.get("Payment_Mode").contains("MTN")) {
                mtnValues.add(Float.valueOf(convertNullToZerp(hashMap.get("Amount"))));
            } else if (hashMap.get("Payment_Mode").contains("Airtel")) {
                airtelValues.add(Float.valueOf(convertNullToZerp(hashMap.get("Amount"))));
            } else if (hashMap.get("Payment_Mode").contains("Tigo")) {
                tigoValues.add(Float.valueOf(convertNullToZerp(hashMap.get("Amount"))));
            } else if (hashMap.get("Payment_Mode").contains("Card")) {
                cardValues.add(Float.valueOf(convertNullToZerp(hashMap.get("Amount"))));
            } else if (hashMap.get("Payment_Mode").contains("Vodafone")) {
                vodaValues.add(Float.valueOf(convertNullToZerp(hashMap.get("Amount"))));
            }

            convertView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) convertView1.getTag();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager()
                            .beginTransaction();
                    Fragment prev = getActivity().getSupportFragmentManager()
                            .findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // Create and show the dialog.
                    MobileMoneyPaymentDialog newFragment = MobileMoneyPaymentDialog.newInstance();
                    // The dialog reads its row from the static MobileMoneyPaymentDialog.hashMap,
                    // taken from the rendered list by the row's tag.
                    MobileMoneyPaymentDialog.hashMap = list.get(index);
                    newFragment.show(ft, "bill details");
                }
            });
            llItems.addView(convertView1);
        }
        tvTotalAmount.setText(getString(R.string.total_amount) + ": " + format.format(totalAmount));
        tvTotalTrans.setText(getString(R.string.total_trans) + ": " + list.size());
        buildPieChart();
    }

    /**
     * Fills the classroom dropdown from listofClassRoom. Picking a classroom loads its students,
     * and clearing the text empties the student list so no stale student filter matches. With no
     * classrooms, it returns before any listener is attached.
     */
    private void setSpClassRoom() {
        listClassroom.clear();
        if (listofClassRoom == null || listofClassRoom.size() == 0)
            return;
        for (ClassRoom classRoom : listofClassRoom) {
            listClassroom.add(classRoom.getClassroom_Name());
        }
        setDropdownFilter(spClassroom, imgclass, listClassroom);
        spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listClassroom.contains(spClassroom.getText().toString())) {
                    int index = listClassroom.indexOf(spClassroom.getText().toString());
                    // listClassroom is index-aligned with listofClassRoom, so the position of the
                    // typed name gives the classroom's identifier.
                    String classId = listofClassRoom.get(index).getClassroom_identifier();
                    getStudentList(classId);
                }
            }
        });
        spClassroom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() == 0) {
                    listofStudents.clear();
                    setSpStudent();
                }
            }
        });
    }

    /**
     * Offers term names in cache order. Picking a term copies its begin and end dates, converted
     * by Utils.getDateForAPP, into the two date fields.
     */
    private void setSchoolTermSpinner() {
        final List<String> listTerm = new ArrayList<>();
        if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0)
            return;

        for (HashMap<String, String> hashMap : listOfSchoolTerm) {
            listTerm.add(hashMap.get("Term_Name"));
        }
        setDropdownFilter(spSchoolTerm, imgterm, listTerm);
        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listTerm.contains(spSchoolTerm.getText().toString())) {
                    int index = listTerm.indexOf(spSchoolTerm.getText().toString());
                    etStartDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(index).get("Begin_Date")));
                    etEndDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(index).get("End_Date")));
                }
            }
        });
    }

    /**
     * Each tap flips asc_desc before sorting, so taps alternate direction. The flag is shared by
     * all columns, so tapping a different column also flips it. The sort reorders listOfData in
     * place, and the rows are then redrawn.
     */
    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listOfData.size() > 0) {
                asc_desc = !asc_desc;
                switch (v.getId()) {
                    case R.id.tvteller:
                        if (rbOnline.isChecked())
                            sortStringData("Payer_Payee");
                        else
                            sortStringData("Created_By");
                        break;
                    case R.id.tvtype:
                        if (rbBank.isChecked())
                            sortStringData("Transaction_Type");
                        else if (rbOnline.isChecked())
                            sortStringData("Payment_Mode");
                        break;
                    case R.id.tvdate:
                        // Dates are sorted only in bank mode, by their display form from
                        // Utils.getDateForAPP. In online mode a date tap still flips the flag and
                        // redraws, but the order does not change.
                        if (rbBank.isChecked()) {
                            Collections.sort(listOfData, new Comparator<HashMap<String, String>>() {
                                @Override
                                public int compare(final HashMap<String, String> object1, final HashMap<String, String> object2) {
                                    return Utils.sortDate(Utils.getDateForAPP(object1.get("Created_Datetime")), Utils.getDateForAPP(object2.get("Created_Datetime")), asc_desc);
                                }
                            });
                        }
                        break;
                    case R.id.tvamount:
                        if (rbBank.isChecked()) {
                            sortNumber("Amount");
                        } else if (rbOnline.isChecked()) {
                            // online rows keep the payment amount under "Amount"
                            sortNumber("Amount");
                        }
                        break;
                    case R.id.tvstudentname:
                        sortStringData("Name");
                        break;
                }
                // After sorting, bank mode re-splits into the checked tab. Online mode reapplies
                // any provider text other than the first entry as a case-sensitive substring filter.
                if (rbBank.isChecked())
                    sortList();
                else if (rbOnline.isChecked()) {
                    if (spOnlinePayment.getText().toString().trim().length() > 0
                            && !spOnlinePayment.getText().toString().equals(getResources().getStringArray(R.array.online_payment)[0])) {
                        ArrayList<HashMap<String, String>> temp = new ArrayList<>();
                        for (HashMap<String, String> hashMap : listOfData) {
                            if (hashMap.get("Payment_Mode").contains(spOnlinePayment.getText().toString()))
                                temp.add(hashMap);
                        }
                        setMMData(temp);
                    } else
                        setMMData(listOfData);
                }
            }
        }
    };
    /**
     * Starts true, so the first header tap passes false to the comparators.
     */
    private boolean asc_desc = true;

    /**
     * Sorts listOfData in place by the named field through Utils.sortString with the current
     * direction. Collections.sort is stable, so rows with equal keys keep their previous relative
     * order.
     */
    private void sortStringData(final String strField) {
        Collections.sort(listOfData, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(final HashMap<String, String> object1, final HashMap<String, String> object2) {
                return Utils.sortString(object1.get(strField), object2.get(strField), asc_desc);
            }
        });
    }

    /**
     * Each value goes through convertNullToZerp and then Double.valueOf before comparison, so a
     * value that does not parse as a number makes the sort throw.
     */
    private void sortNumber(final String strField) {
        Collections.sort(listOfData, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(final HashMap<String, String> object1, final HashMap<String, String> object2) {
                return Utils.sortDouble(Double.valueOf(convertNullToZerp(object1.get(strField))), Double.valueOf(convertNullToZerp(object2.get(strField))), asc_desc);
            }
        });
    }

    /**
     * Sums each provider's amounts as floats and always adds five slices in the same order, even
     * when a sum is zero. Slice labels carry the formatted totals, e.g. MTN rows of 10 and 15.5
     * give "MTN: 25.50". Entry labels and values are not drawn on the slices, so the totals appear
     * in the legend.
     */
    private void buildPieChart() {
        pieChart.setVisibility(View.VISIBLE);
        Log.e("Pie Chart", "Building Pie Chart");
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleRadius(20f);
        pieChart.setHoleColor(Color.WHITE);
        pieChart.setTransparentCircleRadius(1f);
        // The slices grow in along the Y axis over 1000 ms with an ease-in-out cubic curve.
        pieChart.animateY(1000, Easing.EasingOption.EaseInOutCubic);
        pieChart.setDrawEntryLabels(false);
        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.getDescription().setEnabled(false);

        List<PieEntry> pieEntries = new ArrayList<>();
        float mtn = 0, airtel = 0, tigo = 0, card = 0, voda = 0;

        for (Float amt : mtnValues) {
            mtn += amt;
        }
        for (Float amt : airtelValues) {
            airtel += amt;
        }
        for (Float amt : tigoValues) {
            tigo += amt;
        }
        for (Float amt : cardValues) {
            card += amt;
        }
        for (Float amt : vodaValues) {
            voda += amt;
        }
        pieEntries.add(new PieEntry(mtn, "MTN: " + format.format(mtn)));
        pieEntries.add(new PieEntry(airtel, "Airtel: " + format.format(airtel)));
        pieEntries.add(new PieEntry(tigo, "Tigo: " + format.format(tigo)));
        pieEntries.add(new PieEntry(card, "Card: " + format.format(card)));
        pieEntries.add(new PieEntry(voda, "Vodafone: " + format.format(voda)));
        PieDataSet pieDataSet = new PieDataSet(pieEntries, "");
        pieDataSet.setColors(ColorTemplate.JOYFUL_COLORS);
        pieDataSet.setSliceSpace(1f);
        pieDataSet.setSelectionShift(5f);
        pieDataSet.setDrawValues(false);
        PieData pieData = new PieData(pieDataSet);
        pieData.setValueTextSize(13);
        pieData.setValueTextColor(Color.BLACK);
        pieChart.invalidate();
        pieChart.getLegend().setTextSize(13);
        pieChart.getLegend().setWordWrapEnabled(true);
        pieChart.invalidate();
        // The data is attached only after the styling and legend setup above.
        pieChart.setData(pieData);
    }

}
