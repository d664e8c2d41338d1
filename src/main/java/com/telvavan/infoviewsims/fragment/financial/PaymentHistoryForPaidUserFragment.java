/*
 * Shows a school's payment history in a fragment. It builds a filtered GET request to
 * transaction/payment_history, keeps the rows with a positive amount, and draws them as a sortable
 * list plus a pie chart of amounts per collector. The filter drop-downs are filled from cached
 * JSON in UserPreference or from two school endpoints. Each drop-down keeps a label list
 * index-aligned with a list of maps, so a chosen label can be turned back into its identifier.
 * callWebService, findById and the currency picker all rewrite listofTransactions, after which
 * generatePieChart and setDataToListView redraw the screen and refresh the snapshots that the
 * export dialog posts to utility/export_data. studentId, classID, glid and isGlId are shared
 * filter state, changed by the launch arguments, the drop-downs, the student search result and the
 * Clear button before the next search.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentHistoryForPaidUserFragment extends BaseFragment {
    private AutoCompleteTextView spBranch, spSchoolTerm, spnClassroom, spnStudent, spnCreatedBy, spnFinancialAccount;
    private EditText etStartDate, etEndDate, etId;
    private ScrollView mainPage;
    private View filter;
    private LinearLayout linearLayout, llviewofType;
    private String beginDate, endDate;
    private RelativeLayout relBranch;
    private CardView filterArrow;
    private Spinner spCurrency;
    private Button btnSubmit, btnClear, btnStudent;
    private ImageView pie, imgBeginDate, imgEndDate;
    private TextView tvTotalPayment, tvPaymentCount;
    //API data
    DecimalFormat formatter = new DecimalFormat("###,###,###,##0.00");
    /**
     * Rows currently shown, one map per payment with the response's keys as map keys. Sorting
     * reorders this list in place, and the currency picker replaces it with the converted list
     * returned by changeListCurrency.
     */
    private ArrayList<HashMap<String, String>> listofTransactions = new ArrayList<>();
    private List<PieDetailsItem> piedata = new ArrayList<>();
    /**
     * Collector name mapped to that collector's summed amount as a string. Filled by
     * getCountofType during generatePieChart and sent as-is by exportSummaryReport.
     */
    private HashMap<String, String> mapOfSummaryReport = new HashMap<>();
    /**
     * Copy of listofTransactions taken at every redraw, so the detail export follows the current
     * sort order and currency.
     */
    private ArrayList<HashMap<String, String>> listOfDetailExport = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    /**
     * Full classroom list copied when the fragment object is built. Branch filtering narrows
     * listOfClassroom from this copy, and clearing the branch field restores listOfClassroom from
     * it.
     */
    private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom);
    private ArrayList<HashMap<String, String>> listOfStudents = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfBankAccount = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfCreatedBy = new ArrayList<>();
    /**
     * Copy of the shared branch list. Its size decides whether the branch row is shown at all, and
     * listBranch holds the matching labels at the same indexes.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * Distinct Created_By values of the kept rows. Each one becomes one pie slice and one legend
     * row.
     */
    Set<String> setofType = new HashSet<>();
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private List<String> listCreatedBy = new ArrayList<>();
    private List<String> listFinAccount = new ArrayList<>();
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listStudent = new ArrayList<>();
    private List<String> listTerm = new ArrayList<>();
    /**
     * Names of the row fields the currency picker converts. The list stays empty until a response
     * with rows arrives, so converting before any search has no amount keys to act on.
     */
    private List<String> amtKeys = new ArrayList<>();
    private String[] strBranch, strTerm, strClass, strStudent, strFinancialAccount, strCreatedBy;
    private ImageView imgClose;
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * totalTypeAmount is scratch output of getCountofType, read straight after each call.
     * totalAmount is the server's Total_Amount and is used as the whole of the pie.
     */
    double totalTypeAmount = 0, totalAmount = 0;
    private SchoolCurrency schoolCurrency;
    private String studentName, studentFName, studentLName, strStudentDOB, studentEmail, strClassId;
    UserPreference pref;
    private String stringId = "";
    /**
     * Filter identifiers, where 0 means that filter is not sent. For example, studentId 0 leaves
     * student_id out of the URL.
     */
    int studentId = 0, glid = 0,classID=0;
    /**
     * True only until the first successful search or a student picked from the search dialog.
     * While true, every search adds GL_id=glid to the URL.
     */
    boolean isGlId=true;

    /**
     * The bundle is read in onCreateView as strings under "studentid", "class_id" and "glid", and
     * each one is parsed to an int there.
     */
    public static PaymentHistoryForPaidUserFragment newInstance(Bundle args) {
        PaymentHistoryForPaidUserFragment fragment = new PaymentHistoryForPaidUserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The preferences helper and the currency helper are created here so that the listeners wired
     * in onCreateView can use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.paymenthistory, container, false);
        Constant.setupUI(v.findViewById(R.id.hideshowui), getActivity());
        filter = v.findViewById(R.id.include);
        mainPage = (ScrollView) v.findViewById(R.id.mainpage);
        filterArrow = (CardView) v.findViewById(R.id.llfilter);
        spBranch = (AutoCompleteTextView) v.findViewById(R.id.spbranch);
        spSchoolTerm = (AutoCompleteTextView) v.findViewById(R.id.spschoolterm);
        spnClassroom = (AutoCompleteTextView) v.findViewById(R.id.spclassroom);
        spnStudent = (AutoCompleteTextView) v.findViewById(R.id.spstudent);
        spnCreatedBy = (AutoCompleteTextView) v.findViewById(R.id.spcreatedby);
        spnFinancialAccount = (AutoCompleteTextView) v.findViewById(R.id.spfinancialaccount);
        etStartDate = (EditText) v.findViewById(R.id.etstartdate);
        etEndDate = (EditText) v.findViewById(R.id.etenddate);
        etId = (EditText) v.findViewById(R.id.etGlId);

        btnSubmit = (Button) filter.findViewById(R.id.btnsubmit);
        btnClear = (Button) filter.findViewById(R.id.btnclearresults);
        imgClose = (ImageView) filter.findViewById(R.id.imgcancel);

        btnStudent = (Button) filter.findViewById(R.id.btnfindstudent);

        strBranch = getResources().getStringArray(R.array.selectbranch);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strClass = getResources().getStringArray(R.array.classroom);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strFinancialAccount = getResources().getStringArray(R.array.bankaccount);
        strCreatedBy = getResources().getStringArray(R.array.array_payment_receiver);

        spCurrency = (Spinner) v.findViewById(R.id.spcurrency);
        // Entries come from SchoolCurrency.listShortCurrency2, and listCurrencyID2 holds the
        // matching currency id at the same position. The first entry is selected before the
        // listener is attached.
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        spCurrency.setSelection(0);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                String currencyId = SchoolCurrency.listCurrencyID2.get(pos);
                // Position 0 only hides the total label and leaves the amounts as they are. Any
                // other position converts the Amount and Original_Amount fields of every row to
                // the chosen currency and redraws the list, which also recomputes the total from
                // the converted rows.
                if (pos == 0) {
                    tvTotalPayment.setVisibility(View.INVISIBLE);
                } else {
                    tvTotalPayment.setVisibility(View.VISIBLE);
                    listofTransactions = schoolCurrency.changeListCurrency(listofTransactions, amtKeys, currencyId);
                    setDataToListView();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        linearLayout = (LinearLayout) v.findViewById(R.id.linearlayout);
        relBranch = (RelativeLayout) v.findViewById(R.id.relbranch);
        imgBeginDate = (ImageView) v.findViewById(R.id.imgstartdate);
        imgEndDate = (ImageView) v.findViewById(R.id.imgenddate);

        llviewofType = (LinearLayout) v.findViewById(R.id.llviewoftype);
        pie = (ImageView) v.findViewById(R.id.pie);

        // Each date icon opens a picker that writes the chosen date back into its own text field.
        // callWebService later reads those fields as dd/MM/yyyy.
        imgBeginDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);

        tvTotalPayment = (TextView) v.findViewById(R.id.tvtotalpayment);
        tvPaymentCount = (TextView) v.findViewById(R.id.tvpaymentcount);

        ImageView imgBranch = (ImageView) v.findViewById(R.id.imgbranch);
        ImageView imgSchoolTerm = (ImageView) v.findViewById(R.id.imgschoolterm);
        ImageView imgFinAccount = (ImageView) v.findViewById(R.id.imgfinaccount);
        ImageView imgClassroom = (ImageView) v.findViewById(R.id.imgclassroom);
        ImageView imgCreatedBy = (ImageView) v.findViewById(R.id.imgcreatedby);
        ImageView imgStudent = (ImageView) v.findViewById(R.id.imgstudent);

        // Each label list is handed over while still empty and is later only cleared and refilled,
        // never reassigned. Whatever reference setDropdownFilter keeps is therefore the same list
        // the loaders fill.
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
        setDropdownFilter(spnClassroom, imgClassroom, listClassroom);
        setDropdownFilter(spnFinancialAccount, imgFinAccount, listFinAccount);
        setDropdownFilter(spnCreatedBy, imgCreatedBy, listCreatedBy);
        setDropdownFilter(spnStudent, imgStudent, listStudent);

        // All five column headers share one listener, which sorts by the matching field and flips
        // the shared direction flag.
        v.findViewById(R.id.tvname).setOnClickListener(sortListner);
        v.findViewById(R.id.tvclass).setOnClickListener(sortListner);
        v.findViewById(R.id.tvamount).setOnClickListener(sortListner);
        v.findViewById(R.id.tvdate).setOnClickListener(sortListner);
        v.findViewById(R.id.tvpayer).setOnClickListener(sortListner);

        // The filter panel is opened first. A search hides it again in callWebService, and the
        // filter strip or the close icon toggle it by hand.
        showFilter(filter, mainPage, filterArrow);
        v.findViewById(R.id.relfilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showFilter(filter, mainPage, filterArrow);
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hidefilter(filter, mainPage, filterArrow);
            }
        });
         /*Get the arguments from the bundle*/
        Bundle args = getArguments();
        // Launch arguments preselect the search. A student id is required: without one the
        // fragment pops itself off the back stack.
        if (null != args) {
           String strStudentId=args.getString("studentid");
           String classId=args.getString("class_id");
           if(null!=strStudentId && strStudentId.trim().length()>0) {
               studentId= Integer.parseInt(strStudentId);
           }else{
               getActivity().getSupportFragmentManager().popBackStack();
           }
            // The class id is optional and is parsed only when non-blank. setClassroom later uses
            // it to preselect the classroom and load its students.
            if(getText(classId).trim().length()>0){
               classID=Integer.parseInt(args.getString("class_id"));
           }
            // glid is parsed with no blank check. An automatic search starts only when both the
            // student id and glid are positive, for example studentid "15" with glid "302".
            glid= Integer.parseInt(args.getString("glid"));

            if(studentId>0 && glid>0) {
               callWebService();
           }
        }
        v.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Exporting needs the export permission stored in preferences; without it only a
                // toast is shown.
                if (pref.getPERMISSION_PAYMENTHISTORYEXPORT()) {
                    // Each report type is keyed by its localised label, with "true" or "false" for
                    // whether it is ticked. Submit reads the same labels back, so the keys and
                    // lookups must use the same strings.
                    final HashMap<String, String> map = new HashMap<String, String>();
                    map.put(getString(R.string.detail_report), "false");
                    map.put(getString(R.string.summary_report), "false");
                    Set<String> set = new HashSet<String>(map.keySet());

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);

                    LinearLayout llayout = (LinearLayout) dialog.findViewById(R.id.llayout);
                    final EditText edtreceiver_email = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    // add checkboxes
                    LayoutInflater mInflater = LayoutInflater.from(getActivity());
                    // Rows are built from a HashSet copy of the keys, so the two report rows can
                    // appear in either order.
                    for (final String school : set) {
                        final View row = mInflater.inflate(R.layout.rowselectschool, llayout, false);
                        row.setTag(school);
                        TextView tv = (TextView) row.findViewById(R.id.schoolname);
                        final CheckBox chk1 = (CheckBox) row.findViewById(R.id.chkschool);
                        tv.setText(school);
                        // clicking on the checkbox

                        chk1.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                String schoolId = (String) row.getTag();
                                if (chk1.isChecked()) {
                                    map.put(schoolId, "true");
                                } else {
                                    map.put(schoolId, "false");
                                }
                            }
                        });
                        llayout.addView(row);
                    }
                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // Detail and summary are checked separately, so ticking both sends two
                            // POSTs with the same recipient. If neither is ticked, nothing is sent
                            // and the dialog stays open.
                            String result = map.get(getString(R.string.detail_report));
                            if (result.equals("true")) {
                                exportDetailReport(edtreceiver_email.getText().toString());
                                dialog.dismiss();
                            }
                            result = map.get(getString(R.string.summary_report));
                            if (result.equals("true")) {
                                exportSummaryReport(edtreceiver_email.getText().toString());
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.findViewById(R.id.btnclose).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // The width is set after show(), once the dialog has a window, so the dialog
                    // spans the screen width.
                    dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
        //Set title of page
        setTitle(getString(R.string.paymenthistory));

        // Order matters here. setBranchSpinner can start a search before getSchoolTerm writes the
        // current term's dates into the date fields, so that search uses whatever the date fields
        // hold at that moment.
        setBranchSpinner();
        getSchoolTerm();
        getClassroom();
        getBankAccounts();
        getCreatedBy();

        btnStudent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
// DialogFragment.show() will take care of adding the fragment
// in a transaction. We also want to remove any currently showing
// dialog, so make our own transaction and take care of that here.
                FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                // Any dialog already shown under the tag "dialog" is removed in the same
                // transaction, so only one student search is open at a time.
                Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
// Create and show the dialog.
                DialogFragment newFragment = StudentSearchDialogFragment.newInstance();
                // Request code 1 routes the chosen student back to onActivityResult, which sets
                // studentId from the result.
                newFragment.setTargetFragment(PaymentHistoryForPaidUserFragment.this, 1);
                newFragment.show(ft, "dialog");
            }
        });
        btnClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shown results and the student and class filters. The collector and
                // bank account fields are emptied too, so callWebService no longer matches them to
                // a list entry.
                linearLayout.removeAllViews();
                tvTotalPayment.setText("");
                tvPaymentCount.setText("");
                studentId=0;
                classID=0;
                glid = 0;

                spnStudent.setText("");
                spnClassroom.setText("");
                spnCreatedBy.setText("");
                spnFinancialAccount.setText("");

                // With both snapshots empty, either export shows the fail_export toast until a new
                // search succeeds.
                listOfDetailExport.clear();
                mapOfSummaryReport.clear();
                llviewofType.removeAllViews();
                pie.setImageBitmap(null);
            }
        });
        btnSubmit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                callWebService();
            }
        });
        // The search icon next to the id field looks up one payment by the typed invoice or bill
        // id, bypassing every other filter.
        v.findViewById(R.id.imgGlId).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                findById(etId.getText().toString());
            }
        });
        // Runs last, after every row view has been looked up, because it moves those views into a
        // new order.
        setUIFilters();
        return v;
    }

    /**
     * Rebuilds the filter container in a fixed top-to-bottom order from views that were already
     * inflated. It is cleared first so that each view can be added to it again.
     */
    private void setUIFilters() {
        //UI filter , add visible
        RelativeLayout relterm = (RelativeLayout) filter.findViewById(R.id.relterm);
        RelativeLayout relcreatedby = (RelativeLayout) filter.findViewById(R.id.relcreatedby);
        RelativeLayout rel1 = (RelativeLayout) filter.findViewById(R.id.rel1);
        RelativeLayout rel2 = (RelativeLayout) filter.findViewById(R.id.rel2);
        RelativeLayout relclass = (RelativeLayout) filter.findViewById(R.id.relclass);
        RelativeLayout relstudent = (RelativeLayout) filter.findViewById(R.id.relstudent);
        RelativeLayout relbank = (RelativeLayout) filter.findViewById(R.id.relbank);
        LinearLayout filterlinear = (LinearLayout) filter.findViewById(R.id.filterlinear);
        filterlinear.removeAllViews();
        // The branch row is added only when the school has branches; otherwise it never appears in
        // the panel.
        if (listOfBranch.size() > 0) {
            filterlinear.addView(relBranch);
        }
        filterlinear.addView(relterm);
        filterlinear.addView(btnStudent);
        filterlinear.addView(relclass);
        filterlinear.addView(relstudent);
        filterlinear.addView(relcreatedby);
        filterlinear.addView(relbank);
        filterlinear.addView(rel1);
        filterlinear.addView(rel2);
        filterlinear.addView(btnSubmit);
        filterlinear.addView(btnClear);
        filterlinear.addView(imgClose);
    }

    //Get School Term
    private void getSchoolTerm() {
        // Reads the term list from the cached JSON. A missing key throws and ends the loop early,
        // keeping only the terms read before it.
        listOfSchoolTerm.clear();
        try {
            JSONArray responseData = new JSONArray(pref.getTermCache());
            for (int i = 0; i < responseData.length(); i++) {
                JSONObject jsonInternal = responseData.getJSONObject(i);
                HashMap<String, String> hmap = new HashMap<String, String>();
                hmap.put("School_Term_Identifier", jsonInternal.getString("School_Term_Identifier"));
                hmap.put("Begin_Date", jsonInternal.getString("Begin_Date"));
                hmap.put("End_Date", jsonInternal.getString("End_Date"));
                hmap.put("Term_Name", jsonInternal.getString("Term_Name"));
                hmap.put("Note_Comment", jsonInternal.getString("Note_Comment"));
                hmap.put("Current_Term_Indicator", jsonInternal.getString("Current_Term_Indicator"));
                hmap.put("Next_Term_Begin_Date", jsonInternal.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(hmap);
                //if this is current term, start date and end date should be this current term start date and end date
                String strCurrentTerm = jsonInternal.getString("Current_Term_Indicator");
                // Only a term flagged "1" fills the date fields. If several terms carry the flag,
                // the last one read wins.
                if (strCurrentTerm.equals("1")) {
                    String strBeginDate = jsonInternal.getString("Begin_Date");
                    String strEndDate = jsonInternal.getString("End_Date");
                    beginDate = Utils.getDateForAPP(strBeginDate);
                    endDate = Utils.getDateForAPP(strEndDate);
                    etEndDate.setText(endDate);
                    etStartDate.setText(beginDate);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In a finally block, so the term drop-down is rebuilt even when the cache cannot be
            // parsed. In that case it simply stays empty.
            setSpSchoolTerm();
        }
    }

    //Set Data to School Term Spinner
    private void setSpSchoolTerm() {
        // Term names go into listTerm in the same order as listOfSchoolTerm, so a name's index
        // finds its map.
        listTerm.clear();
        if (null != listOfSchoolTerm && listOfSchoolTerm.size() != 0) {
            for (HashMap<String, String> map : listOfSchoolTerm) {
                listTerm.add(map.get("Term_Name"));
            }
            spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // The selected text is mapped back by indexOf. If two terms share a name, the
                    // first one's dates are always used.
                    int searchTermId = listTerm.indexOf(spSchoolTerm.getText().toString());
                    String strBeginDate = listOfSchoolTerm.get(searchTermId).get("Begin_Date");
                    String strEndDate = listOfSchoolTerm.get(searchTermId).get("End_Date");
                    String strBeginDate2 = Utils.getDateForAPP(strBeginDate);
                    String strEndDate2 = Utils.getDateForAPP(strEndDate);
                    etStartDate.setText(strBeginDate2);
                    etEndDate.setText(strEndDate2);
                }
            });
        }
    }

    //Get Data For School Classroom
    private void getClassroom() {
        // Classrooms come from the cached JSON. An empty array shows fail_classroom, and the
        // drop-down is rebuilt only when at least one classroom was read.
        listOfClassroom.clear();
        try {
            JSONArray responseData = new JSONArray(pref.getClassroomCache());
            if (responseData.length() > 0) {
                for (int i = 0; i < responseData.length(); i++) {
                    JSONObject jsonInternal = responseData.getJSONObject(i);
                    HashMap<String, String> hmap = new HashMap<String, String>();
                    hmap.put("Classroom_Identifier", jsonInternal.getString("Classroom_Identifier"));
                    hmap.put("Classroom_Name", jsonInternal.getString("Classroom_Name"));
                    listOfClassroom.add(hmap);
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_classroom));
            }
            if (listOfClassroom.size() > 0) {
                setClassroom();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //Set Classroom Data to Spinner
    private void setClassroom() {
        // Fills the classroom labels in list order, then preselects the classroom whose id equals
        // classID, e.g. from the class_id launch argument.
        listClassroom.clear();
        for (HashMap<String, String> map : listOfClassroom) {
            String roomName = map.get("Classroom_Name");
            listClassroom.add(roomName);
        }
        // With classID 0 no identifier matches, so nothing is preselected and no students are
        // loaded here.
        for(int index=0;index<listOfClassroom.size();index++){
            HashMap<String, String> map = listOfClassroom.get(index);
            int currentIdentifier=Integer.valueOf(map.get("Classroom_Identifier"));
            if(currentIdentifier==classID){
                spnClassroom.setText(listClassroom.get(index));
                getStudents(classID);
                break;
            }
        }
        // Picking a classroom stores its id in classID and reloads the student drop-down for it.
        // The lookup assumes listClassroom and listOfClassroom share indexes.
        spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                int searchClassID =listClassroom.indexOf(spnClassroom.getText().toString());
                HashMap<String, String> map = listOfClassroom.get(searchClassID);
                classID = Integer.valueOf(map.get("Classroom_Identifier"));
                getStudents(classID);
            }
        });
        spnClassroom.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // Emptying the field drops the class filter and the student labels, so the next
                // search is not limited to a classroom.
                if (str.trim().length() == 0) {
                    classID = 0;
                    listStudent.clear();
                }
            }
        });
    }
    //Get Data For Students of School
    private void getStudents(final int classRoomId) {
        // Reads the students of one classroom from the JSON text returned by
        // Student.getStudentClassroom for that id.
        listOfStudents.clear();
        listStudent.clear();
        try {
            JSONArray responseData = new JSONArray(Student.getStudentClassroom(String.valueOf(classRoomId)));
            listOfStudents.clear();
            if (responseData.length() > 0) {
                for (int i = 0; i < responseData.length(); i++) {
                    // opt getters are used here, so a missing field becomes an empty string
                    // instead of ending the loop.
                    JSONObject jsonInternal = responseData.optJSONObject(i);
                    HashMap<String, String> hmap = new HashMap<String, String>();
                    hmap.put("Classroom_Name", jsonInternal.optString("Classroom_Name"));
                    hmap.put("Student_Identifier", jsonInternal.optString("Student_Identifier"));
                    hmap.put("Frist_Name", jsonInternal.optString("Frist_Name"));
                    hmap.put("Last_Name", jsonInternal.optString("Last_Name"));
                    hmap.put("Middle_Name", jsonInternal.optString("Middle_Name"));
                    listOfStudents.add(hmap);
                }
                setSpStudent();
            } else {
                listOfStudents.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Set Data for School Student to Spinner
    private void setSpStudent() {
        // Builds student labels as first name plus last name and preselects the student whose id
        // equals studentId.
        listStudent.clear();
        if (null != listOfStudents && listOfStudents.size() != 0) {
            // Sorting by lower-cased, trimmed first name happens before the labels are built, so
            // the labels and the maps stay at the same indexes.
            Collections.sort(listOfStudents, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                    String firstValue = o1.get("Frist_Name").toLowerCase().trim();
                    String secondValue = o2.get("Frist_Name").toLowerCase().trim();
                    return firstValue.compareTo(secondValue);
                }
            });
            for (HashMap<String, String> map : listOfStudents) {
                String name = map.get("Frist_Name") + " " + map.get("Last_Name");
                listStudent.add(name);
            }
            // Integer.valueOf needs each Student_Identifier to be numeric; with studentId 0
            // nothing matches and the field stays as it is.
            for (int index = 0; index < listOfStudents.size(); index++) {
                HashMap<String, String> map = listOfStudents.get(index);
                int currentIdentifier = Integer.valueOf(map.get("Student_Identifier"));
                if (currentIdentifier == studentId) {
                    spnStudent.setText(listStudent.get(index));
                    break;
                }
            }
            spnStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    String studentName = spnStudent.getText().toString();
                    // The typed text must equal a label exactly. Otherwise studentId is reset to 0
                    // and the search covers all students.
                    if (listStudent.contains(studentName)) {
                        int studentIndex = listStudent.indexOf(spnStudent.getText().toString());
                        HashMap<String, String> hmap = listOfStudents.get(studentIndex);
                        studentId = Integer.parseInt(hmap.get("Student_Identifier"));
                    } else {
                        studentId = 0;
                    }
                }
            });
            spnStudent.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String str = s.toString();
                    // Clearing the field by hand also clears the student filter.
                    if (str.trim().length() == 0) {
                        studentId = 0;
                    }
                }
            });
        }
    }
    // Call Webservice for get the payment Histroy
    private void callWebService() {
        // Builds the search URL from the current filters, checks the dates, then sends a GET
        // request. Any failed check shows a toast and returns before the results are cleared.
        String strStartDate = etStartDate.getText().toString(), strEndDate = etEndDate.getText().toString();
        int indexCreatedBy = listCreatedBy.indexOf(spnCreatedBy.getText().toString());
        int indexFinAcc = listFinAccount.indexOf(spnFinancialAccount.getText().toString());
        String url = Constant.URL + "transaction/payment_history?school_id=" + pref.getSchoolId()
                    ;
        boolean allFields=true;
        // Example: school 7, student 15, class 4 and isGlId true with glid 302 give
        // "...payment_history?school_id=7&student_id=15&class_id=4&GL_id=302" before the dates are
        // added.
        if (studentId>0) {
            url += "&student_id=" + studentId;
            allFields=false;
        }

        if (classID>0) {
            url += "&class_id=" + classID;
            allFields=false;
        }
        // if the text matches a list item, it is selected, so we can get its id
        if (listCreatedBy.contains(spnCreatedBy.getText().toString())) {
            String propId = listOfCreatedBy.get(indexCreatedBy).get("Created_By");
            url += "&created_by=" + propId;
        }
        if (listFinAccount.contains(spnFinancialAccount.getText().toString())) {
            HashMap<String, String> hMap = listOfBankAccount.get(indexFinAcc);
            String Id = hMap.get("School_Bank_Account_Identifier");
            url += "&bank_account_id=" + Integer.parseInt(Id);
        }
        // GL_id is appended only while isGlId is true, which is before any search has succeeded.
        if(isGlId){
            url+="&GL_id="+glid;
            allFields=false;
        }
        // The employee's branch restriction applies only to searches with no student, class or GL
        // filter, and only when SchoolBranch.hasAllBranches is false.
        if(allFields) {
            if (!SchoolBranch.hasAllBranches)
                url += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
        }
        // Dates are all or nothing. If only one is filled the search is blocked; if both are blank
        // no date range is sent at all.
        if (strStartDate.length() > 0 || strEndDate.length() > 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

            if (strStartDate.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
                return;
            } else if (strEndDate.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
                return;
            } else if (!Utils.chkUIDateIsValid(strStartDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return;
            } else if (!Utils.chkUIDateIsValid(strEndDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();
               return;
            }
            try {
                Date strEndDate1, strStartDate1;
                strStartDate1 = dateFormat.parse(strStartDate);
                strEndDate1 = dateFormat.parse(strEndDate);

                // A start date later than the end date is rejected; equal dates pass and search a
                // single day.
                if (strStartDate1.compareTo(strEndDate1) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }
                // The UI dates are turned into the API format by Utils before they are appended as
                // date_from and date_to.
                String enddate = Utils.getFormatDateAPI(strEndDate);
                String startdate = Utils.getFormatDateAPI(strStartDate);
                url += "&date_from=" + startdate + "&date_to=" + enddate;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // Old results are cleared only after every check has passed. A rejected search therefore
        // leaves the previous list on screen.
        linearLayout.removeAllViews();
        tvTotalPayment.setText("");
        tvPaymentCount.setText("");
        listofTransactions.clear();
        amtKeys.clear();

        Map<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        hidefilter(filter, mainPage, filterArrow);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new
                ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        // From the first successful response on, searches stop sending GL_id. This
                        // holds until a new fragment is created.
                        isGlId=false;
                        chkResponse(result);
                    }

                    @Override
                    public void onFailed(String error) {
                        Utils.showToast(getActivity(), error);
                    }
                });
    }

    //set data for Branch Filter spinner
    private void setBranchSpinner() {
        // Runs only when the school has branches. A single branch is filled in for the user, and a
        // search is started right away.
        if (null != listOfBranch && listOfBranch.size() != 0) {
            relBranch.setVisibility(View.VISIBLE);
            if (listBranch.size() == 1) {
                spBranch.setText(listBranch.get(0));
            }
            callWebService();
            spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    String itemSelected = spBranch.getText().toString();
                    // Only text that exactly matches a branch label narrows the classroom lists to
                    // that branch.
                    if (listBranch.contains(itemSelected)) {
                        int pos = listBranch.indexOf(itemSelected);
                        HashMap<String, String> item = listOfBranch.get(pos);
                        String id = item.get("Branch_Identifier");
                        setClassroomBranch(id);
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
                    String instances = s.toString();
                    // Clearing the branch field rebuilds listOfClassroom as a fresh copy of the
                    // master list and refills the labels. All classrooms are then offered again.
                    if (instances.trim().length() == 0) {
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

    //Set Classroom Data for Particular Branch
    private void setClassroomBranch(String branchId) {
        // Keeps only the master classrooms whose Branch_Identifier equals the branch id, ignoring
        // case, then rebuilds the labels in the same order.
        listOfClassroom.clear();
        listClassroom.clear();
        for (HashMap<String, String> map : masterListOfClassroom) {
            if (branchId.equalsIgnoreCase(map.get("Branch_Identifier"))) {
                listOfClassroom.add(map);
            }
        }
        for (HashMap<String, String> map : listOfClassroom) {
            listClassroom.add(map.get("Classroom_Name"));
        }
    }

    // Check Response Of Student Payment History api
    public void chkResponse(String result) {
        // Parses a payment-history response into listofTransactions and redraws the pie and the
        // list. Any parse error passes the raw text to displayMessage.
        try {
            listofTransactions.clear();
            setofType.clear();
            JSONObject responseObj = new JSONObject(result);
            // An empty JSON object returns at once and leaves the list empty, since it was already
            // cleared above.
            if (responseObj.length() == 0) {
                return;
            }
            String strTotalPayment = convertNullToZerp(responseObj.getString("Total_Amount"));
            if (strTotalPayment.length() > 0) {
                // The grouped format gives e.g. 1234.5 as "1,234.50". setDataToListView later
                // overwrites this label with the sum of the rows actually kept.
                String payment = formatter.format(new Double(strTotalPayment));
                tvTotalPayment.setText(getString(R.string.total_amount) + ": " + payment);
                totalAmount = Double.parseDouble(strTotalPayment);
            }
            JSONArray students = responseObj.getJSONArray("Students");
            if (students.length() > 0) {
                // The keys are added once per response and after amtKeys was cleared in
                // callWebService, so they are not duplicated.
                amtKeys.add("Amount");
                amtKeys.add("Original_Amount");
                for (int i = 0; i < students.length(); i++) {
                    JSONObject responseData = students.getJSONObject(i);
                    Double amt = Double.valueOf(convertNullToZerp(responseData.getString("Amount")));
                    // Rows whose amount is 0 or negative are skipped. For example, amounts 300, 0
                    // and 200 keep two rows, and the list total becomes 500.
                    if (amt > 0) {
                        HashMap<String, String> hMap = new HashMap<String, String>();
                        hMap.put("General_Ledger_Identifier", responseData.getString("General_Ledger_Identifier"));
                        hMap.put("Name", responseData.getString("Name"));
                        hMap.put("Amount", responseData.getString("Amount"));
                        hMap.put("Original_Amount", responseData.getString("Original_Amount"));
                        hMap.put("Created_Datetime", responseData.getString("Created_Datetime"));
                        hMap.put("Due_Date", responseData.getString("Due_Date"));
                        hMap.put("Bill_Status", responseData.getString("Bill_Status"));
                        hMap.put("Transaction_Type", responseData.getString("Transaction_Type"));
                        hMap.put("Transaction_Description", responseData.getString("Transaction_Description"));
                        hMap.put("Payer_Payee", responseData.getString("Payer_Payee"));
                        hMap.put("Student_Identifier", responseData.getString("Student_Identifier"));
                        hMap.put("Currency_Identifier", responseData.getString("Currency_Identifier"));
                        hMap.put("Currency_Short_Symbol", responseData.getString("Currency_Short_Symbol"));
                        hMap.put("Classroom_Name", responseData.getString("Classroom_Name"));
                        hMap.put("Bill_Payment_Receipt_S3_URL",
                                getText(responseData.getString("Bill_Payment_Receipt_S3_URL")));
                        hMap.put("Created_By", getText(responseData.getString("Created_By")));
                        // opt getters with defaults let these three fields be absent: blank text
                        // for the links and names, and the localised cash label for the payment
                        // mode.
                        hMap.put("Related_Transaction_To", responseData.optString("Related_Transaction_To", " "));
                        hMap.put("Payment_Mode", responseData.optString("Payment_Mode", getString(R.string.cash)));
                        hMap.put("Bank_Account_Name", responseData.optString("Bank_Account_Name", " "));
                        hMap.put("Cheque_Number", responseData.getString("Cheque_Number"));
                        hMap.put("Bill_Amount", responseData.getString("Bill_Amount"));
                        hMap.put("Bill_Original_Amount", responseData.getString("Bill_Original_Amount"));
                        // The collector is added here too, so each kept row contributes one pie
                        // slice key. Duplicate names collapse into one slice.
                        setofType.add(getText(responseData.getString("Created_By")));
                        listofTransactions.add(hMap);
                    }
                }
                tvPaymentCount.setText(getString(R.string.total_trans) + ": " + listofTransactions.size());
                // Returns the currency picker to its first entry, whose branch does no conversion,
                // so the fresh rows are shown in the amounts the server sent.
                spCurrency.setSelection(0);
                generatePieChart();
                setDataToListView();
            } else {
                // An empty Students array clears the pie, the legend and both export snapshots, so
                // no stale export can be sent.
                listOfDetailExport.clear();
                mapOfSummaryReport.clear();
                llviewofType.removeAllViews();
                pie.setImageBitmap(null);
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
            displayMessage(result);
            e.printStackTrace();
        }
    }

    //Generate pie chart for payment Transactions
    private void generatePieChart() {
        // Rebuilds the legend and the pie for the collectors in setofType. It must run after
        // listofTransactions is filled, because it sums those rows.
        pie.setImageBitmap(null);
        piedata.clear();
        llviewofType.removeAllViews();
        mapOfSummaryReport.clear();
        // The slice order follows HashSet iteration, so it can differ between searches, but each
        // legend row and its slice always share one colour.
        List<String> listOfType = new ArrayList<String>(setofType);
        int colorCount = 0;
        Resources res = getActivity().getResources();
        String[] colorString = res.getStringArray(R.array.colors1);
        LayoutInflater mInflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < listOfType.size(); i++) {
            String type = listOfType.get(i);
            // Called for its side effects: it sets totalTypeAmount and records the collector's
            // total in mapOfSummaryReport. Both are read on the next lines.
            getCountofType(type);
            int color;
            // Indexes 0 to 18 each get their own colour from colors1. Every collector after the
            // 19th reuses entry 18, so with 21 collectors the last three look the same.
            if (i > 18) {
                colorCount = 18;
                color = Color.parseColor(colorString[colorCount]);
            } else {
                color = Color.parseColor(colorString[i]);
            }
            PieDetailsItem pi = new PieDetailsItem();
            // The slice size is truncated to an int, so 1250.75 counts as 1250.
            pi.count = (int) totalTypeAmount;
            pi.color = color;
            piedata.add(pi);

            final View row = mInflater.inflate(R.layout.rowrevenueforitem, llviewofType, false);
            TextView tvPerCourse = (TextView) row.findViewById(R.id.tvitemamount);
            TextView tvcolorforitem = (TextView) row.findViewById(R.id.tvcolorforitem);
            TextView tvitemname = (TextView) row.findViewById(R.id.tvitemname);
            // This pattern has no grouping and no forced leading zero, so 1234.5 shows as
            // "1234.50" and 0.5 shows as ".50".
            DecimalFormat dd = new DecimalFormat("##.00");
            tvPerCourse.setText(dd.format(totalTypeAmount));
            tvitemname.setText(type);
            tvcolorforitem.setBackgroundColor(color);
            llviewofType.addView(row);
        }
        // The chart view is never attached to a window. It is drawn by hand onto an off-screen 200
        // by 200 bitmap, which the ImageView then shows.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Config.ARGB_8888);// fixed size needed
        PieChart pieChart = new PieChart(getActivity());
        pieChart.setLayoutParams(new LayoutParams(200, 200));// fixed size needed
        pieChart.setGeometry(200, 200, 2, 2, 2, 2, R.animator.design_appbar_state_list_animator);
        // The colour is transparent, despite the local name, and is passed to the chart as its
        // skin colour.
        int colorGreen = getResources().getColor(android.R.color.transparent);
        pieChart.setSkinparams(colorGreen);
        // The pie's whole is the server's Total_Amount truncated to an int, not the sum of the
        // slices.
        pieChart.setData(piedata, (int) totalAmount);
        pieChart.invalidate();
        pieChart.draw(new Canvas(bitmap));
        pie.setImageBitmap(bitmap);
    }

    //Calculate total amount collected by a particular user
    private int getCountofType(String type) {
        // Sums the Amount of every row whose Created_By equals type, e.g. rows of 100 and 50.5
        // give 150.5, stored as "150.5" in mapOfSummaryReport.
        totalTypeAmount = 0;
        for (int index = 0; index < listofTransactions.size(); index++) {
            HashMap<String, String> map = listofTransactions.get(index);
            // The row's Created_By went through getText in chkResponse, matching how the type key
            // was built, so the comparison uses the same form of the name.
            if (map.get("Created_By").equals(type)) {
                totalTypeAmount += Double.valueOf(map.get("Amount"));
            }
        }
        mapOfSummaryReport.put(type, String.valueOf(totalTypeAmount));
        return 0;
    }

    //set data to payment transaction list
    private void setDataToListView() {
        // Redraws one row view per transaction in list order and recomputes the total label from
        // the rows. Sorting, conversion and a new response all end here.
        Log.d("listofTransactions ", "" + listofTransactions.size());
        linearLayout.removeAllViews();
        // A new copy is taken each time, so the detail export matches what the user currently
        // sees.
        listOfDetailExport = new ArrayList<HashMap<String, String>>(listofTransactions);
        double totalAmounts = 0.0;
        if (listofTransactions.size() > 0) {
            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < listofTransactions.size(); i++) {
                View v = mInflater.inflate(R.layout.rowpaymenthistory, linearLayout, false);

                TextView tvname = (TextView) v.findViewById(R.id.tvname);
                TextView tvamount = (TextView) v.findViewById(R.id.tvamount);
                TextView tvdate = (TextView) v.findViewById(R.id.tvdate);
                TextView tvclassroom = (TextView) v.findViewById(R.id.tvclassroom);
                TextView tvpayer = (TextView) v.findViewById(R.id.tvpayer);

                HashMap<String, String> map = listofTransactions.get(i);
                // Each row's Amount goes through convertNullToZerp before parsing, and the running
                // sum later replaces the server total on screen.
                totalAmounts += Double.parseDouble(convertNullToZerp(map.get("Amount")));
                tvname.setText(getTextDesk(map.get("Name")));
                tvamount.setText(getText(map.get("Currency_Short_Symbol")) + " " + getText(map.get("Amount")));

                String date = Utils.getDateForAPP(map.get("Created_Datetime"));
                tvdate.setText(getTextDesk(date));
                tvclassroom.setText(getTextDesk(map.get("Classroom_Name")));
                tvpayer.setText(getTextDesk(map.get("Payer_Payee")));
                // The tag is the row's index in listofTransactions. The list is redrawn after
                // every reorder, so the tags always match the current order.
                v.setTag(i);

                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        int pos = (Integer) arg0.getTag();
                        final HashMap<String, String> hmap = listofTransactions.get(pos);
                        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager()
                                .beginTransaction();
                        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager()
                                .findFragmentByTag("dialog1");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
// Create and show the dialog.
                        PaymentHistoryDialogFragment.hashMap = new HashMap<>(hmap);
                        DialogFragment newFragment = PaymentHistoryDialogFragment.newInstance();
                        newFragment.setTargetFragment(PaymentHistoryForPaidUserFragment.this, 12);
                        newFragment.show(ft, "dialog1");
                    }
                });
                linearLayout.addView(v);
            }
            // The sum of the shown rows is formatted with Utils.dFormatter, e.g. rows of 300 and
            // 200 give a total label for 500.
            tvTotalPayment.setText(getString(R.string.total_amount) + ": " + Utils.dFormatter.format(totalAmounts));
        } else {
            // No rows to show gives the fail_record toast, and the list stays empty.
            Utils.showToast(getActivity(), getString(R.string.fail_record));
        }
    }

    // Export detail report
    private void exportDetailReport(String receiverEmail) {
        // Posts the rows shown at the last redraw as a detail report to the export endpoint. The
        // server's message, if any, is shown as a toast.
        JSONObject finalobject;
        JSONObject c;
        if (listOfDetailExport.size() > 0) {
            try {
                finalobject = new JSONObject();

                finalobject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                finalobject.put("School_Name", pref.getSchoolName());
                finalobject.put("School_Email", pref.getSchoolEmail());
                // A blank recipient falls back to the school's e-mail from preferences.
                if (getText(receiverEmail).trim().length() > 0) {
                    finalobject.put("Recepient_Email", receiverEmail);
                } else {
                    finalobject.put("Recepient_Email", pref.getSchoolEmail());
                }
                // The report title carries the date range exactly as typed in the two date fields.
                finalobject.put("Report_Name", "Detail Payment History" + " (" + etStartDate.getText().toString() + " - "
                        + etEndDate.getText().toString() + ")");

                JSONArray calendarArray = new JSONArray();
                for (int i = 0; i < listOfDetailExport.size(); i++) {
                    c = new JSONObject();
                    HashMap<String, String> item = listOfDetailExport.get(i);
                    String currency = item.get("Currency_Short_Symbol");
                    // Created_Datetime is first turned into the UI date and then into the API date
                    // by Utils, the same path the search dates take.
                    String date = Utils.sendDateToApi(Utils.getDateForAPP(item.get("Created_Datetime")));
                    c.put("Classroom", item.get("Classroom_Name"));
                    c.put("Bill Amount", currency + " " + item.get("Bill_Original_Amount"));
                    c.put("Amount Paid", currency + " " + item.get("Amount"));
                    c.put("Transaction Description", getTextDesk(item.get("Transaction_Description")));
                    c.put("Paid By", item.get("Payer_Payee"));
                    c.put("Paid Date", date);
                    c.put("Student", item.get("Name"));
                    c.put("Collected By", item.get("Created_By"));
                    // Items are put at explicit indexes 0 to n-1, which keeps the rows in the
                    // current screen order.
                    calendarArray.put(i, c);
                }

                finalobject.put("Items", calendarArray);
                Map<String, String> map = new HashMap<String, String>();
                map.put("url", Constant.URL + "utility/export_data");
                map.put("body", finalobject.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new
                        ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject responseObj = new JSONObject(result);
                                    // A response with a "message" key shows that text; any other
                                    // JSON object goes to displayMessage.
                                    if (responseObj.has("message")) {
                                        Utils.showToast(getActivity(), responseObj.getString("message"));
                                    } else {
                                        displayMessage(result);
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
        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_export));
        }
    }

    // Export summary report
    private void exportSummaryReport(String receiverEmail) {
        // Posts the per-collector totals as a summary report. Items holds a single object with one
        // property per collector, e.g. {"A":"150.5","B":"20.0"}.
        JSONObject finalobject, c;
        if (mapOfSummaryReport.size() > 0) {
            try {
                finalobject = new JSONObject();
                finalobject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                finalobject.put("School_Name", pref.getSchoolName());
                finalobject.put("School_Email", pref.getSchoolEmail());
                if (getText(receiverEmail).trim().length() > 0) {
                    finalobject.put("Recepient_Email", receiverEmail);
                } else {
                    finalobject.put("Recepient_Email", pref.getSchoolEmail());
                }
                finalobject.put("Report_Name", "Summary Payment History" + "(" + etStartDate.getText().toString() + " - "
                        + etEndDate.getText().toString() + ")");
                JSONArray calendarArray = new JSONArray();
                Set<String> set = new HashSet<String>(mapOfSummaryReport.keySet());
                // One shared object gets every collector as a property, unlike the detail report,
                // which makes one object per row.
                c = new JSONObject();
                for (String s : set) {
                    c.put(s, mapOfSummaryReport.get(s));
                }
                calendarArray.put(c);
                finalobject.put("Items", calendarArray);

                Map<String, String> map = new HashMap<String, String>();
                map.put("url", Constant.URL + "utility/export_data");
                map.put("body", finalobject.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new
                        ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject responseObj = new JSONObject(result);
                                    if (responseObj.has("message")) {
                                        Utils.showToast(getActivity(), responseObj.getString("message"));
                                    } else {
                                        displayMessage(result);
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
        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_export));
        }
    }

    // boolean to hold current order of sorting
    private boolean asc_desc = true;

    //Start Date Dialog
    private OnClickListener mShowStartDateDialog = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            DialogFragment newFragment = new PastDatePickerDialog();
            // The picker is bound to etStartDate only when the click came from the start icon; the
            // end picker below does the same for etEndDate.
            if (v.getId() == R.id.imgstartdate) {
                ((PastDatePickerDialog) newFragment).setEditTextToDisplay(etStartDate);
            }
            newFragment.show(getChildFragmentManager(), null);
        }
    };

    //End Date Dialog
    private OnClickListener mShowEndDateDialog = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            DialogFragment newFragment = new PastDatePickerDialog();
            if (v.getId() == R.id.imgenddate) {
                ((PastDatePickerDialog) newFragment).setEditTextToDisplay(etEndDate);
            }
            newFragment.show(getChildFragmentManager(), null);
        }
    };

    //To Sort data onclick of any column
    private OnClickListener sortListner = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sorting is ignored while there are no rows. Each header maps to one field, and only
            // amount and date use non-text comparisons.
            if (listofTransactions.size() > 0) {
                switch (v.getId()) {
                    case R.id.tvname:
                        sortStringData("Name");
                        break;

                    case R.id.tvamount:
                        sortNumber("Amount");
                        break;

                    case R.id.tvpayer:
                        sortStringData("Payer_Payee");
                        break;

                    case R.id.tvclass:
                        sortStringData("Classroom_Name");
                        break;

                    case R.id.tvdate:
                        // Both dates go through Utils.getDateForAPP first, so the rows are
                        // compared by their UI date text through Utils.sortDate.
                        Collections.sort(listofTransactions, new Comparator<HashMap<String, String>>() {
                            public int compare(HashMap<String, String> obj1, HashMap<String, String> obj2) {
                                String strDate1, strDate2;
                                strDate1 = Utils.getDateForAPP(obj1.get("Created_Datetime"));
                                strDate2 = Utils.getDateForAPP(obj2.get("Created_Datetime"));
                                return Utils.sortDate(strDate1, strDate2, asc_desc);
                            }
                        });
                        break;
                    default:
                        break;
                }

                // One flag is shared by all columns and flips after every sort. Clicking name and
                // then amount therefore sorts the amount in the opposite direction to the name.
                asc_desc = !asc_desc; // reverse sortOrder
                setDataToListView();
            }

        }

    };

    //sort the data for given column
    private void sortStringData(final String strField) {
        // Compares the raw string values of one field through Utils.sortString in the direction
        // given by asc_desc.
        Collections.sort(listofTransactions, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> obj1, HashMap<String, String> obj2) {
                String x1, x2;
                x1 = obj1.get(strField);
                x2 = obj2.get(strField);
                return Utils.sortString(x1, x2, asc_desc);
            }
        });
    }

    //Sort Numeric data for amount column
    private void sortNumber(final String strField) {
        // Null or empty amounts go through convertNullToZerp before parsing, so they are compared
        // as numbers rather than text.
        Collections.sort(listofTransactions, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> obj1, HashMap<String, String> obj2) {
                Double d1, d2;
                d1 = Double.valueOf(convertNullToZerp(obj1.get(strField)));
                d2 = Double.valueOf(convertNullToZerp(obj2.get(strField)));
                return Utils.sortDouble(d1, d2, asc_desc);
            }
        });
    }

    /**
     * Looks up one payment by invoice or bill id through Payment_GL_id and shows only the first
     * entry returned. It redraws the pie and the list the same way chkResponse does.
     */
    private void findById(String id) {
        stringId = id;
        // A blank id only shows a toast; the current results are kept.
        if (stringId.length() <= 0) {
            Utils.showToast(getActivity(), "Please enter invoice/bill id");
        }else{
            linearLayout.removeAllViews();
            tvTotalPayment.setText("");
            tvPaymentCount.setText("");
            listofTransactions.clear();
            amtKeys.clear();
            setofType.clear();
            // The id is URL-encoded, so a typed value such as "INV 12" is sent as "INV%2012".
            String url = Constant.URL + "transaction/payment_history?school_id=" + pref.getSchoolId()
                    +"&Payment_GL_id="+Uri.encode(stringId);
            Map<String, String> map = new HashMap<String, String>();
            map.put("url", url);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new
                    ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject responseObj = new JSONObject(result);
                                // A "message" key in the response is taken as no record found.
                                if (responseObj.has("message")) {
                                    displayMessage(getString(R.string.fail_record));
                                    return;
                                }else{
                                    String strTotalPayment = convertNullToZerp(responseObj.getString("Total_Amount"));
                                    if (strTotalPayment.length() > 0) {
                                        String payment = formatter.format(new Double(strTotalPayment));
                                        tvTotalPayment.setText(getString(R.string.total_amount) + ": " + payment);
                                        totalAmount = Double.parseDouble(strTotalPayment);
                                    }
                                    JSONArray students = responseObj.getJSONArray("Students");
                                    amtKeys.add("Amount");
                                    amtKeys.add("Original_Amount");
                                    // Only the first entry is shown. An empty Students array
                                    // throws, and the catch shows the no-record message. Unlike
                                    // chkResponse, rows with a zero amount are not dropped here.
                                    JSONObject responseData = students.getJSONObject(0);
                                    HashMap<String, String> hMap = new HashMap<String, String>();
                                    hMap.put("General_Ledger_Identifier", responseData.getString("General_Ledger_Identifier"));
                                    hMap.put("Name", responseData.getString("Name"));
                                    hMap.put("Amount", responseData.getString("Amount"));
                                    hMap.put("Original_Amount", responseData.getString("Original_Amount"));
                                    hMap.put("Created_Datetime", responseData.getString("Created_Datetime"));
                                    hMap.put("Due_Date", responseData.getString("Due_Date"));
                                    hMap.put("Bill_Status", responseData.getString("Bill_Status"));
                                    hMap.put("Transaction_Type", responseData.getString("Transaction_Type"));
                                    hMap.put("Transaction_Description", responseData.getString("Transaction_Description"));
                                    hMap.put("Payer_Payee", responseData.getString("Payer_Payee"));
                                    hMap.put("Student_Identifier", responseData.getString("Student_Identifier"));
                                    hMap.put("Currency_Identifier", responseData.getString("Currency_Identifier"));
                                    hMap.put("Currency_Short_Symbol", responseData.getString("Currency_Short_Symbol"));
                                    hMap.put("Related_Transaction_To", responseData.optString("Related_Transaction_To", " "));
                                    hMap.put("Classroom_Name", responseData.getString("Classroom_Name"));
                                    hMap.put("Bill_Payment_Receipt_S3_URL",
                                            getText(responseData.getString("Bill_Payment_Receipt_S3_URL")));
                                    // Unlike chkResponse, the bank account id is also stored here,
                                    // under the same key the bank account list uses.
                                    hMap.put("School_Bank_Account_Identifier", responseData.getString("Bank_Account_Identifier"));
                                    hMap.put("Created_By", getText(responseData.getString("Created_By")));
                                    hMap.put("Payment_Mode", responseData.optString("Payment_Mode", getString(R.string.cash)));
                                    hMap.put("Bank_Account_Name", responseData.optString("Bank_Account_Name", " "));
                                    hMap.put("Cheque_Number", responseData.getString("Cheque_Number"));
                                    hMap.put("Bill_Original_Amount", responseData.optString("Bill_Original_Amount"));
                                    setofType.add(getText(responseData.getString("Created_By")));
                                    listofTransactions.add(hMap);
                                    // As in chkResponse, the currency picker goes back to its
                                    // first entry before the pie and the list are redrawn.
                                    spCurrency.setSelection(0);
                                    generatePieChart();
                                    setDataToListView();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                displayMessage(getString(R.string.fail_record));
                            }
                        }

                        @Override
                        public void onFailed(String error) {
                            Utils.showToast(getActivity(), error);
                        }
                    });
        }
    }

    //Get Bank Account Data
    private void getBankAccounts() {
        // Loads the school's bank accounts for the financial-account filter. Both lists are
        // cleared and refilled on success, and a failure leaves them as they were.
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "school/school_bank_account?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new
                ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        // The callback may arrive after the fragment has been detached. isAdded
                        // skips the parsing then, so no UI or resources are touched.
                        if (isAdded()) {
                            listOfBankAccount.clear();
                            listFinAccount.clear();
                            try {
                                JSONArray team = new JSONArray(result);
                                for (int i = 0; i < team.length(); i++) {
                                    HashMap<String, String> hMap = new HashMap<String, String>();
                                    JSONObject responseData = team.getJSONObject(i);
                                    hMap.put("School_Bank_Account_Identifier",
                                            responseData.getString("School_Bank_Account_Identifier"));
                                    hMap.put("Bank_Account_Name", responseData.getString("Bank_Account_Name"));
                                    hMap.put("Mobile_Money_Number", responseData.getString("Mobile_Money_Number"));
                                    hMap.put("Bank_Name", responseData.getString("Bank_Name"));
                                    listOfBankAccount.add(hMap);
                                }
                                if (listOfBankAccount.size() > 0) {
                                    for (HashMap<String, String> hMap : listOfBankAccount) {
                                        // Accounts without a name are listed by bank name, and a
                                        // repeated label gets the account identifier. This keeps
                                        // listFinAccount index-aligned with listOfBankAccount.
                                        listFinAccount.add(accountLabel(listFinAccount, hMap));

                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onFailed(String error) {
                    }

                });

    }
    // Get Created By
    private void getCreatedBy() {
        // Loads the staff who recorded payments. Each label is first, middle and last name, at the
        // same index as its map, so callWebService can take Created_By from the map.
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "school/financial_createdby?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new
                ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        if (isAdded()) {
                            listOfCreatedBy.clear();
                            listCreatedBy.clear();
                            try {
                                JSONArray team = new JSONArray(result);
                                if (team.length() > 0) {
                                    for (int i = 0; i < team.length(); i++) {
                                        JSONObject responseData = team.getJSONObject(i);
                                        HashMap<String, String> hMap = new HashMap<String, String>();
                                        hMap.put("Created_By", responseData.getString("Created_By"));
                                        hMap.put("User_Identifier", responseData.getString("User_Identifier"));
                                        hMap.put("Person_Identifier", responseData.getString("Person_Identifier"));
                                        hMap.put("Frist_Name", responseData.getString("Frist_Name"));
                                        hMap.put("Middle_Name", responseData.getString("Middle_Name"));
                                        hMap.put("Last_Name", responseData.getString("Last_Name"));
                                        listOfCreatedBy.add(hMap);
                                    }
                                }
                                if (listOfCreatedBy.size() > 0) {
                                    for (HashMap<String, String> hMap : listOfCreatedBy) {
                                        // The middle name goes through getText, and the three
                                        // parts are joined with single spaces.
                                        String name = hMap.get("Frist_Name") + " " + getText(hMap.get("Middle_Name"))
                                                + " " + hMap.get("Last_Name");
                                        listCreatedBy.add(name);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                    }

                });
    }

    /**
     * Only request code 1, from the student search dialog, is handled. Other codes, including 12
     * from the payment detail dialog, are passed to the base class only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // The chosen student's id becomes the student filter, defaulting to 0 when the
                // extra is missing.
                studentId = data.getIntExtra("studentid", 0);
                studentName = data.getStringExtra("studentname");
                studentFName = data.getStringExtra("firstname");
                studentLName = data.getStringExtra("lastname");
                strStudentDOB = data.getStringExtra("dob");
                studentEmail = data.getStringExtra("email");
                strClassId = data.getStringExtra("classid");
                // The class filter and the GL filter are both dropped, so the next search is by
                // the chosen student alone.
                classID = 0;
                isGlId=false;
                break;

            default:

                break;
        }
    }
}
