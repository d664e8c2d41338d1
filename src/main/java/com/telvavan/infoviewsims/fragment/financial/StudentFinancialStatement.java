/*
 * Shows one student's bills, bill payments and advance payments for a date range, both as rows and
 * as a pie chart of three totals. On creation the branch, classroom and term dropdowns are filled
 * from static lists and the preference cache, and classrooms are fetched from the server only when
 * none are in memory. Picking a classroom loads its students, and picking a term fills the dates.
 * Submit validates the form and calls getData, which requests the account statement and then, from
 * its callback, the advance-payment history, summing both into shared totals before drawing. The
 * two radio buttons switch the rows between bills and advance payments using data already held.
 * When arguments carry a "details" map for this screen, setExternalScreenRequestUrl builds the
 * URLs directly and loads without submit.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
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
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.AdvancePaymentDialog;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on BaseFragment helpers used throughout: setTitle, setDropdown, setDropdownFilter,
 * getText, userActivityLog, displayMessage, displayErrorAlert and internetError.
 */
public class StudentFinancialStatement extends BaseFragment {

    /**
     * Icons beside the dropdowns and date fields. The two date icons open date pickers, and the
     * others are passed with their text field to setDropdown or setDropdownFilter.
     */
    private ImageView imgClassroom,  imgBeginDate, imgEndDate, imgStudent, imgTerm;

    private EditText etStartDate, etEndDate;
    /**
     * Free-text dropdowns hold only the text shown as their selection, so every handler maps that
     * text back to an index by searching the matching name list.
     */
    private AutoCompleteTextView spClassroom, spStudent,spTerm, spBranch;

    //Store Student Identifier Index
    private int classIndex, studentIndex;
    /**
     * dataItems is the results section, shown or hidden as a whole. dataItemsLl is the container
     * that setData and setAdvancePaymentData empty and refill with rows.
     */
    private LinearLayout dataItems, dataItemsLl;

    private PieChart piechart;

    /**
     * This segmented radio pair chooses which list fills dataItemsLl: r1 shows the bills and r2
     * the advance payments. Submit clears the check before new data arrives.
     */
    private SegmentedGroup sg1;
    private RadioButton r1,r2;


    /**
     * studentDropDown stays hidden until a classroom's students are loaded. relBranch is shown
     * only when branches exist.
     */
    private RelativeLayout studentDropDown, relBranch;
    /**
     * Raw statement response, kept so the r1 button can rebuild the bill rows later without a new
     * request. It is replaced at the start of each getData.
     */
    JSONArray listOfStatementItems = new JSONArray();
    /**
     * Advance payments parsed from the second request, one map per payment. getData clears this
     * list and getAdvancePayments appends to it.
     */
    ArrayList<HashMap<String, String>> listOfAdvancePaymentItems = new ArrayList<>();

    ArrayList<HashMap<String, String>> listOfClassrooms = new ArrayList<>();
    /**
     * Snapshot of the static ClassRoom list taken when the fragment is constructed.
     * listOfClassrooms is the working copy: setClassroomBranch narrows it to one branch, and it is
     * restored from this master when the branch text is cleared.
     */
    ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom);

    /**
     * Parallel to listOfClassrooms: entry i is the Classroom_Name of classroom i, so the index of
     * a name selects the classroom map.
     */
    List<String> listOfClassroomNames = new ArrayList<>();

    /**
     * listOfStudents and listOfStudentNames are also parallel, and getStudents and setSpStudent
     * rebuild them together.
     */
    ArrayList<HashMap<String, String>> listOfStudents = new ArrayList<>();
    List<String> listOfStudentNames = new ArrayList<>();

    ArrayList<HashMap<String, String>> listOfTerms = new ArrayList<>();
    List<String> listOfTermNames = new ArrayList<>();

    /**
     * Copies of the static branch lists, which must stay in the same order. The branch click
     * handler uses a name's position in listBranch to read Branch_Identifier from listOfBranch.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);

    private UserPreference pref;
    /**
     * Identifier of the selected student, sent as student_id in both requests. It starts as a
     * single space, which trims to empty, so setSpStudent preselects nothing until a student is
     * chosen or passed in the arguments.
     */
    String studentId = " ";

    /**
     * Position of the last term whose Current_Term_Indicator is "1", set by getTerms. It stays 0
     * when no term is current.
     */
    private int termIndex=0;
    //To Show Graph
    float totalBills  = 0;
    /**
     * Both chained requests add to these totals. getData zeroes all three, the statement response
     * adds bills, balances and bill payments, and the advance response adds its payments to
     * totalPayments.
     */
    float totalPayments = 0;
    float totalBalanceRemaining = 0;


    /**
     * URL map for the advance-payment request. getData either replaces it with the map from
     * setExternalScreenRequestUrl or overwrites its "url" entry, then hands it to
     * getAdvancePayments once the statement arrives.
     */
    HashMap<String, String> requestAdvanceMap = new HashMap<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.studentfinancialstatement,
                container, false);

        // The preference store must exist before initUI, which reads the school id and the term
        // cache through it.
        pref = new UserPreference(getActivity());

        setTitle(getString(R.string.student_financial_statement));
        initUI(v);
        // A deep link from another screen passes a serialized "details" map whose Destination
        // names this screen, and the statement then loads at once with no submit and no
        // validation. This runs after initUI so the views and classroom list it uses are set up.
        // If classrooms are still being fetched, that list is empty at this point.
        if (getArguments() != null && getArguments().containsKey("details")) {
            HashMap<String, String> hs = (HashMap<String, String>) getArguments().getSerializable("details");
            if (hs != null) {
                if (hs.get("Destination").equals("StudentFinancialStatement")) {
                   setExternalScreenRequestUrl(hs);
                }
            }
        }

        return v;
    }

    /**
     * Binds the views and click listeners, then fills the dropdowns.
     */
    private void initUI(View view) {
        spClassroom = view.findViewById(R.id.spclass);
        spStudent =  view.findViewById(R.id.spstudent);
        studentDropDown = view.findViewById(R.id.student);
        spTerm = view.findViewById(R.id.spterm);
        spBranch = view.findViewById(R.id.spbranch);

        imgClassroom =view.findViewById(R.id.imgclass);
        imgStudent =  view.findViewById(R.id.imgstudent);
        imgTerm =  view.findViewById(R.id.imgterm);
        imgBeginDate =  view.findViewById(R.id.imgstartdate);
        imgEndDate =  view.findViewById(R.id.imgenddate);

        etStartDate =  view.findViewById(R.id.etstartdate);
        etEndDate =  view.findViewById(R.id.etenddate);

        dataItems = view.findViewById(R.id.dataItems);
        dataItemsLl = view.findViewById(R.id.llitems);

        piechart = view.findViewById(R.id.piechart);

        r1 = view.findViewById(R.id.rb1);
        r2 = view.findViewById(R.id.rb2);
        sg1 =  view.findViewById(R.id.segmented1);

        /*------BRANCH----------*/
        relBranch =  view.findViewById(R.id.relbranch);
        ImageView imgBranch =  view.findViewById(R.id.imgbranch);
        setDropdown(spBranch, imgBranch);

        imgBeginDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);
        view.findViewById(R.id.submit).setOnClickListener(clickListener);
        view.findViewById(R.id.rb1).setOnClickListener(clickListener);
        view.findViewById(R.id.rb2).setOnClickListener(clickListener);


        // Branch listeners are set up first, then classrooms come from memory or the network, then
        // terms are read from the preference cache.
        setBranchSpinner();
        getClassrooms();
        getTerms();

        spTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // If two terms share a name, the later one wins. If none match, index stays 0 and
                // the first term's dates are used.
                int index = 0;
                for (int i = 0; i < listOfTerms.size(); i++) {
                    if (listOfTerms.get(i).get("Term_Name").equalsIgnoreCase(spTerm.getText().toString().trim()))
                        index = i;
                }
                // Choosing a term only fills the date fields, converted for display, and the user
                // can still edit them before submit.
                etStartDate.setText(Utils.getDateForAPP(listOfTerms.get(index).get("Begin_Date")));
                etEndDate.setText(Utils.getDateForAPP(listOfTerms.get(index).get("End_Date")));
            }
        });

        spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Changing the classroom hides the student row and clears the result rows until
                // the new class's students are loaded.
                studentDropDown.setVisibility(View.GONE);
                dataItemsLl.removeAllViews();

                // If no name matches, classIndex keeps its previous value and the students of the
                // earlier classroom are reloaded.
                for (int i = 0; i < listOfClassrooms.size(); i++) {
                    if (listOfClassrooms.get(i).get("Classroom_Name").equalsIgnoreCase(spClassroom.getText().toString().trim()))
                        classIndex = i;
                }
                getStudents(listOfClassrooms.get(classIndex).get("Classroom_Identifier"));
            }
        });
    }

    /**
     * Rebuilds listOfTerms from JSON cached in preferences, with no network call. A missing key in
     * any term makes getString throw, which ends the loop and shows the generic error toast.
     */
    private void getTerms() {
        listOfTerms.clear();
        try {
            JSONArray listOfTerm = new JSONArray(pref.getTermCache());
            if (listOfTerm.length() > 0) {
                for (int i = 0; i < listOfTerm.length(); i++) {
                    JSONObject json = listOfTerm.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("School_Term_Identifier", json.getString("School_Term_Identifier"));
                    map.put("Current_Term_Indicator", json.getString("Current_Term_Indicator"));
                    map.put("Begin_Date", json.getString("Begin_Date"));
                    map.put("End_Date", json.getString("End_Date"));
                    map.put("Term_Name", json.getString("Term_Name"));

                    // When more than one term is flagged as current, the later one is kept.
                    if (json.getString("Current_Term_Indicator").equals("1"))
                        termIndex = i;

                    listOfTerms.add(map);
                }
                setSpTerm();
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_term));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.error));
        }
    }

    /**
     * Names are added in listOfTerms order, so the term click handler can search them by name.
     */
    private void setSpTerm() {
        listOfTermNames.clear();

        for (HashMap<String, String> obj : listOfTerms) {
            listOfTermNames.add(obj.get("Term_Name"));
        }

        setDropdownFilter(spTerm, imgTerm, listOfTermNames);
    }

    /**
     * When there are no branches this does nothing: relBranch stays hidden and the classrooms are
     * not filtered by branch.
     */
    private void setBranchSpinner() {
        if (listOfBranch !=null && listOfBranch.size() !=0) {
            relBranch.setVisibility(View.VISIBLE);

            // With a single branch its name is prefilled. Only the text is set and the watcher is
            // not yet attached, so setClassroomBranch does not run and the classroom list stays
            // unfiltered.
            if (listBranch.size() ==1) {
                spBranch.setText(listBranch.get(0));
            }
            spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only text that exactly matches a known branch name filters the classrooms,
                    // and partially typed text is ignored.
                    String selBranch = spBranch.getText().toString();
                    if ((listBranch.contains(selBranch))) {
                       String selBranchId = listOfBranch.get(listBranch.indexOf(selBranch)).get("Branch_Identifier");
                        setClassroomBranch(selBranchId);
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

                    // Clearing the branch text undoes the branch filter: the full classroom list
                    // is restored from the master copy and the names are rebuilt in place.
                    if (s.toString().trim().length() == 0) {
                        listOfClassrooms = new ArrayList<>(masterListOfClassroom);

                        listOfClassroomNames.clear();

                        for (HashMap<String, String> obj : listOfClassrooms) {
                            listOfClassroomNames.add(obj.get("Classroom_Name"));
                        }
                    }
                }
            });


        }
    }

    /**
     * Narrows the working classroom list to one branch, comparing identifiers without regard to
     * case. A branch with no classrooms leaves both lists empty.
     */
    private void setClassroomBranch(String branch_Id) {
        listOfClassrooms.clear();
        listOfClassroomNames.clear();

        for (HashMap<String, String> obj : masterListOfClassroom) {
            if (branch_Id.equalsIgnoreCase(obj.get("Branch_Identifier"))) {
                listOfClassrooms.add(obj);
            }
        }

        for (HashMap<String, String> obj : listOfClassrooms) {
            listOfClassroomNames.add(obj.get("Classroom_Name"));
        }
    }

    /**
     * Uses the in-memory classroom list when it has entries. Only when it is empty does it request
     * the school's classrooms, cache the JSON and rebuild the static list. In both cases the list
     * passes through SchoolBranch.filterBranch before it becomes both the master and the working
     * list.
     */
    private void getClassrooms() {
        try {
            if (masterListOfClassroom.size() > 0) {

                masterListOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClassroom));
                listOfClassrooms = new ArrayList<>(masterListOfClassroom);

                //Setting the Drop Down for Classroom
                setSpClassroom();
            } else {
                // Without a network the classroom dropdown stays empty and internetError is shown.
                if (Utils.isNetworkAvailable(getActivity())) {
                    HashMap<String, String> requestUrl = new HashMap<>();
                    requestUrl.put("url", Constant.URL + "classroom?school_id=" + pref.getSchoolId());
                    final ParseController mController = new ParseController(getActivity(), ParseController.HttpMethod.GET, requestUrl, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                // The response is cached before the static list is rebuilt and
                                // copied into the master list.
                                pref.setClassroomCache(result);
                                ClassRoom.setClassroom(pref);

                                masterListOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom);
                                if (masterListOfClassroom.size() > 0) {

                                    masterListOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClassroom));
                                    listOfClassrooms = new ArrayList<>(masterListOfClassroom);

                                    //Setting the Drop Down for Classroom
                                    setSpClassroom();
                                } else {
                                    Utils.showToast(getActivity(), getString(R.string.fail_record));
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
                } else internetError();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the names in listOfClassrooms order, keeping the two lists parallel, and attaches
     * them to the classroom dropdown.
     */
    private void setSpClassroom() {
        listOfClassroomNames.clear();

        for (HashMap<String, String> obj : listOfClassrooms) {
            listOfClassroomNames.add(obj.get("Classroom_Name"));
        }

        //Setting the Class Name
        setDropdownFilter(spClassroom, imgClassroom, listOfClassroomNames);
    }

    //Get List of Students in a particular class
    private void getStudents(String classIdentifier) {

        // The student list and text are cleared first, so an empty or failed class leaves no
        // student from the previous class selectable.
        listOfStudents.clear();
        spStudent.setText("");

        JSONArray listOfStudent;

        try {
            // Students come as JSON text from Student.getStudentClassroom, with no request here.
            // Any parse error is swallowed and the student row stays hidden.
            listOfStudent = new JSONArray(Student.getStudentClassroom(classIdentifier));

            if (listOfStudent.length() > 0) {

                for (int i = 0; i < listOfStudent.length(); i++) {
                    JSONObject json = listOfStudent.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Student_Identifier", json.getString("Student_Identifier"));
                    map.put("Frist_Name", json.getString("Frist_Name"));
                    map.put("Last_Name", json.getString("Last_Name"));
                    map.put("Middle_Name", json.getString("Middle_Name"));

                    listOfStudents.add(map);
                }
                //Setting the Dropdown for the Students
                setSpStudent();
            } else {
                // An empty class shows a toast and the student row stays hidden.
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
        }

    }

    //Set on spinner Student that is scrollable
    private void setSpStudent() {
        // Display names are first, middle and last name joined by single spaces, with the middle
        // part passed through getText.
        studentDropDown.setVisibility(View.VISIBLE);
        listOfStudentNames.clear();
        for (HashMap<String, String> obj : listOfStudents) {
            listOfStudentNames.add(obj.get("Frist_Name") + " " + getText(obj.get("Middle_Name")) + " " + obj.get("Last_Name"));
        }
        //Show the name of the already selected student, if any
        if (getText(studentId).trim().length() > 0) {
            {
                // When studentId was set beforehand, as on the arguments path, the matching
                // student's name goes into the field so the selection survives the reload.
                for (HashMap<String, String> obj : listOfStudents) {
                    if (obj.get("Student_Identifier").equalsIgnoreCase(studentId)) {
                        String studName = obj.get("Frist_Name") + " " + getText(obj.get("Middle_Name")) + " " + obj.get("Last_Name");
                        spStudent.setText(studName);
                        break;
                    }
                }
            }
        }

        setDropdownFilter(spStudent, imgStudent, listOfStudentNames);

        spStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the chosen text back by position: the two student lists share order, so
                // index i gives the identifier. With duplicate names indexOf returns the first, so
                // the first such student is chosen. Text that matches no name clears studentId.
                if (listOfStudentNames.contains(spStudent.getText().toString())) {
                    int index = listOfStudentNames.indexOf(spStudent.getText().toString());
                    studentId = listOfStudents.get(index).get("Student_Identifier");
                } else {
                    studentId = "";
                }
            }
        });
    }
    /**
     * Starts a fresh load by resetting the totals and lists and sending the statement request. The
     * advance-payment request is sent from the success callback, so both sets of totals are in
     * place before anything is drawn. If the statement request fails, the message is shown and
     * nothing more is requested.
     */
    private void getData(HashMap<String, String> externalScreenMap, HashMap<String, String> externalScreenRequestAdvanceMap) {

        totalBalanceRemaining = 0;
        totalBills = 0;
        totalPayments = 0;

        listOfStatementItems = new JSONArray();
        listOfAdvancePaymentItems.clear();

        // Results stay hidden until setData or setAdvancePaymentData shows them.
        dataItems.setVisibility(View.GONE);

        HashMap<String, String> requestMapStatement = new HashMap<>();

        // A non-null external map means setExternalScreenRequestUrl already built both URLs.
        // Otherwise they are built from studentId and the date fields.
        if (externalScreenMap!=null) {
            //External Screen
            requestAdvanceMap = externalScreenRequestAdvanceMap;
            requestMapStatement = externalScreenMap;
        } else {
            //Regular way of making request Url
            requestMapStatement.put("url", Constant.URL + "transaction/student_account_statement?school_id=" + pref.getSchoolId() + "&student_id=" + studentId
                    + "&date_from=" + Utils.getFormatDateAPI(etStartDate.getText().toString().trim()) + "&date_to=" + Utils.getFormatDateAPI(etEndDate.getText().toString().trim()));

            // Advance payments are requested as a payment history for the ADVANCE_PAYMENT_ID
            // invoice item, with the same student and date range as the statement.
            String urlAdvance = Constant.URL + "transaction/general_ledger_line_item_payment_history?school_id=" + pref.getSchoolId() + "&school_invoice_item_id=" + Constant.ADVANCE_PAYMENT_ID;

            urlAdvance += "&student_id=" + studentId;

            urlAdvance += "&date_from=" + Utils.getFormatDateAPI(etStartDate.getText().toString().trim()) + "&date_to=" + Utils.getFormatDateAPI(etEndDate.getText().toString().trim());

            requestAdvanceMap.put("url", urlAdvance);

        }


        ParseController mController = new ParseController(getActivity(), ParseController.HttpMethod.GET, requestMapStatement, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {

                try {
                    listOfStatementItems = new JSONArray(result);
                    if (listOfStatementItems.length() > 0) {
                        for (int i = 0; i < listOfStatementItems.length(); i++) {
                            JSONObject json = listOfStatementItems.getJSONObject(i);
                            // For each bill, Original_Amount goes into totalBills, Bill_Amount
                            // into the balance, and each Payments Amount into totalPayments. For
                            // example, bills of 100 and 50 with balances 40 and 0 and payments of
                            // 60 and 50 give totals of 150, 40 and 110.
                            totalBills += json.getDouble("Original_Amount");
                            totalBalanceRemaining += json.getDouble("Bill_Amount");
                            JSONArray jArray = json.getJSONArray("Payments");
                            if (jArray.length() > 0) {
                                for (int j = 0; j < jArray.length(); j++) {
                                    JSONObject jsonPayment = jArray.getJSONObject(j);

                                    totalPayments += jsonPayment.getDouble("Amount");
                                }
                            }

                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.no) + " " + getString(R.string.bill));
                    }
                } catch (Exception e) {
                    // A parse failure keeps whatever was summed before it, and the advance request
                    // below still runs.
                    Log.e("Json Parse Fail", "Student Financial Statement");
                    e.printStackTrace();
                }

                // Runs after every successful response, whether or not parsing worked, using the
                // map chosen above.
                getAdvancePayments(requestAdvanceMap);

            }


            @Override
            public void onFailed(String result) {
                displayMessage(result);
            }
        });

    }

    /**
     * Rebuilds the bill rows from listOfStatementItems, both after each load and when r1 is
     * tapped. Each item is parsed in its own try, so a bad item is logged and skipped while the
     * rest still show.
     */
    private void setData() {
        dataItemsLl.removeAllViews();
        dataItems.setVisibility(View.VISIBLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (int i = 0; i < listOfStatementItems.length(); i++) {
            try {
                JSONObject json = listOfStatementItems.getJSONObject(i);
                JSONArray jsonPaymentArray = json.getJSONArray("Payments");
                View view = inflater.inflate(R.layout.rowstudentfinancialstatement, dataItemsLl, false);
                TextView id = (TextView) view.findViewById(R.id.id);
                TextView tvamount = (TextView) view.findViewById(R.id.tvamount);
                TextView tvBalance = (TextView) view.findViewById(R.id.tvbalance);
                TextView tvStatus = (TextView) view.findViewById(R.id.tvstatus);
                TextView tvBillPayment = (TextView) view.findViewById(R.id.billpayments);
                LinearLayout llPayments = (LinearLayout) view.findViewById(R.id.llpayments);

                String statusMesssage = "Unpaid";

                // Status comes from the two amounts. A balance of 0 means paid, and a nonzero
                // balance below the original means partially paid. Anything else stays the literal
                // "Unpaid": for example, original 100 with balance 100 is unpaid, while original
                // 100 with balance 40 is partially paid.
                if (json.getDouble("Original_Amount") > json.getDouble("Bill_Amount") && json.getDouble("Bill_Amount") != 0) {
                    statusMesssage = getString(R.string.partiallypaid);
                } else if (json.getDouble("Bill_Amount") == 0) {
                    statusMesssage = getString(R.string.paid);
                }

                view.setTag(i);
                TextView tvcreateddate = (TextView) view.findViewById(R.id.tvcreateddate);
                tvcreateddate.setText(Utils.getDateForAPP(json.getString("Created_Datetime")));
                id.setText(json.getString("General_Ledger_Identifier"));
                // Amounts follow the currency symbol and use the pattern #,###,##0.00, so 1234.5
                // prints as 1,234.50.
                tvamount.setText(json.getString("Currency_Short_Symbol") + " " + new DecimalFormat("#,###,##0.00").format(json.getDouble("Original_Amount")));

                tvBalance.setText(json.getString("Currency_Short_Symbol") + " " + new DecimalFormat("#,###,##0.00").format((json.getDouble("Bill_Amount"))));

                tvStatus.setText(statusMesssage);

                // Sum of this bill's payment Amount fields, shown without a currency symbol, and
                // as 0.00 when the bill has no payments.
                double totalPayment = 0;

                if (jsonPaymentArray.length() > 0) {
                    for (int j = 0; j < jsonPaymentArray.length(); j++) {
                        JSONObject jsonPayment = jsonPaymentArray.getJSONObject(j);
                        totalPayment += jsonPayment.getDouble("Amount");
                        View viewPayment = inflater.inflate(R.layout.rowstudentfinancialstatementpayment, llPayments, false);
                        viewPayment.setTag(j);

                        TextView tvCreatedDate = (TextView) viewPayment.findViewById(R.id.tvcreateddate);
                        TextView tvID = (TextView) viewPayment.findViewById(R.id.id);
                        TextView tvAmount = (TextView) viewPayment.findViewById(R.id.tvamount);

                        tvCreatedDate.setText(Utils.getDateForAPP(jsonPayment.getString("Created_Datetime")));


                        tvID.setText(jsonPayment.getString("General_Ledger_Identifier"));
                        // Each payment line shows the payment's Original_Amount, while the bill's
                        // sum above adds Amount.
                        tvAmount.setText(jsonPayment.getString("Currency_Short_Symbol") + " " + new DecimalFormat("#,###,##0.00").format(jsonPayment.getDouble("Original_Amount")));
                        llPayments.addView(viewPayment);

                    }
                    tvBillPayment.setText(new DecimalFormat("#,###,##0.00").format(totalPayment));
                } else
                    tvBillPayment.setText(new DecimalFormat("#,###,##0.00").format(totalPayment));


                dataItemsLl.addView(view);
            } catch (Exception e) {
                Log.e("Json Parse Error", "Student Financial Statement");
                e.printStackTrace();
            }
        }


    }

    /**
     * Slices are proportional to the three totals passed in. Slice labels and the chart
     * description are turned off.
     */
    private void setPiechart(float bills, float payments, float balanceRemaining) {
        Log.e("Pie Chart", "Building Pie Chart");

        piechart.setDrawHoleEnabled(false);
        piechart.setHoleRadius(20f);
        piechart.setHoleColor(Color.WHITE);
        piechart.setTransparentCircleRadius(41f);
        // Values animate in along Y over 1000 ms with a cubic ease in and out.
        piechart.animateY(1000, Easing.EasingOption.EaseInOutCubic);
        piechart.setDrawEntryLabels(false);
        piechart.setEntryLabelColor(Color.WHITE);
        piechart.getDescription().setEnabled(false);

        ArrayList<PieEntry> NoOfEmp = new ArrayList<>();
        {
            NoOfEmp.add(new PieEntry(bills, "Total Bills"));
            NoOfEmp.add(new PieEntry(payments, "Total Payments"));
            NoOfEmp.add(new PieEntry(balanceRemaining, "Total Balance"));
        }

        PieDataSet dataSet = new PieDataSet(NoOfEmp, "");
        // Colours are assigned from the library's COLORFUL_COLORS in entry order.
        dataSet.setColors(ColorTemplate.COLORFUL_COLORS);
        dataSet.setSliceSpace(1f);
        dataSet.setSelectionShift(5f);

        PieData data = new PieData(dataSet);
        data.setValueTextSize(13f);
        data.setValueTextColor(Color.BLACK);

        piechart.setData(data);
    }


    /**
     * Builds both request URLs from the passed map and loads at once. Student_Identifier adds
     * student_id and sets studentId. Start_Date together with End_Date gives that range and fills
     * the date fields. Otherwise Date alone gives a one-day range with equal from and to, and the
     * date fields stay empty. With neither, no date parameters are sent.
     */
    private void setExternalScreenRequestUrl(HashMap<String, String> hs) {
        HashMap<String, String> requestMapStatement = new HashMap<>();
        // This local map shadows the field of the same name, and getData assigns it to the field.
        HashMap<String, String> requestAdvanceMap = new HashMap<>();


        // Incoming dates are converted with getDateForAPI, whereas the regular path converts the
        // displayed text with getFormatDateAPI.
        String url = Constant.URL + "transaction/student_account_statement?school_id=" + pref.getSchoolId();

        if (hs.containsKey("Student_Identifier")) {
            url+= "&student_id=" + hs.get("Student_Identifier");
            studentId = hs.get("Student_Identifier");
        }

        if (hs.containsKey("Start_Date") && hs.containsKey("End_Date"))  {

            url += "&date_from="+ Utils.getDateForAPI(hs.get("Start_Date")) +"&date_to="+ Utils.getDateForAPI(hs.get("End_Date"));
            etStartDate.setText(Utils.getDateForAPP(hs.get("Start_Date")));
            etEndDate.setText(Utils.getDateForAPP(hs.get("End_Date")));
        } else
        if (hs.containsKey("Date"))
        {
            url += "&date_from="+ Utils.getDateForAPI(hs.get("Date")) +"&date_to="+ Utils.getDateForAPI(hs.get("Date"));
        }

        // studentId is already set above, so getStudents can preselect that student's name through
        // setSpStudent. If no identifier matches, classIndex keeps its previous value. With an
        // empty list get throws, and the catch leaves the student row hidden.
        if (hs.containsKey("Classroom_Identifier"))  {

            String classIdentifier = hs.get("Classroom_Identifier");

            try {
                studentDropDown.setVisibility(View.GONE);

                for (int i = 0; i < listOfClassrooms.size(); i++) {
                    if (listOfClassrooms.get(i).get("Classroom_Identifier").equalsIgnoreCase(classIdentifier)) {
                        classIndex = i;
                        spClassroom.setText(listOfClassrooms.get(i).get("Classroom_Name"));
                        break;
                    }
                }

                getStudents(listOfClassrooms.get(classIndex).get("Classroom_Identifier"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        // The advance URL repeats the student and date logic above, and the repeated field writes
        // set the same values.
        String urlAdvance = Constant.URL + "transaction/general_ledger_line_item_payment_history?school_id=" + pref.getSchoolId() + "&school_invoice_item_id=" + Constant.ADVANCE_PAYMENT_ID;

        if (hs.containsKey("Student_Identifier")) {
            urlAdvance += "&student_id=" + hs.get("Student_Identifier");
            studentId = hs.get("Student_Identifier");
        }

        if (hs.containsKey("Start_Date") && hs.containsKey("End_Date"))  {
            urlAdvance += "&date_from=" + Utils.getDateForAPI(hs.get("Start_Date")) + "&date_to=" + Utils.getDateForAPI(hs.get("End_Date"));
            etStartDate.setText(Utils.getDateForAPP(hs.get("Start_Date")));
            etEndDate.setText(Utils.getDateForAPP(hs.get("End_Date")));
        } else if (hs.containsKey("Date")) {
            urlAdvance += "&date_from=" + Utils.getDateForAPI(hs.get("Date")) + "&date_to=" + Utils.getDateForAPI(hs.get("Date"));
        }


        requestMapStatement.put("url",url);
        requestAdvanceMap.put("url",urlAdvance);

        getData(requestMapStatement,requestAdvanceMap);
    }


    /**
     * Opens a past-date picker that writes into the start field. The switch binds the field only
     * for the start icon, which is the only view given this listener.
     */
    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            DialogFragment newFragment = new PastDatePickerDialog();
            switch (v.getId()) {

                case R.id.imgstartdate:
                    ((PastDatePickerDialog) newFragment).setEditTextToDisplay(etStartDate);
                    break;

            }
            newFragment.show(getChildFragmentManager(), null);

        }
    };

    /**
     * Same as the start picker, but bound to the end field through the end icon.
     */
    private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            DialogFragment newFragment = new PastDatePickerDialog();
            switch (v.getId()) {

                case R.id.imgenddate:
                    ((PastDatePickerDialog) newFragment).setEditTextToDisplay(etEndDate);
                    break;

            }
            newFragment.show(getChildFragmentManager(), null);

        }
    };


    /**
     * Shared by submit and the two radio buttons. The radio cases only redraw from data already
     * held and send no request.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {


            switch (v.getId()) {
                case R.id.rb1:
                    r1.setChecked(true);
                    setData();
                    break;
                case R.id.rb2:
                    r2.setChecked(true);
                    setAdvancePaymentData();
                    break;
                // Clears the radio check, then validates in order: the classroom text must exactly
                // match an entry in its name list, the student text likewise, both dates must be
                // present and pass Utils.chkUIDateIsValid, and the start must not be after the
                // end. The first failure shows its toast and nothing is sent.
                case R.id.submit:
                    sg1.clearCheck();
                    String date_from = etStartDate.getText().toString();
                    String date_to = etEndDate.getText().toString();

                    // Dates are compared as dd/MM/yyyy, so a start one day after the end compares
                    // greater than zero and is rejected, while equal dates pass.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                    try {
                        if (listOfClassroomNames.indexOf(spClassroom.getText().toString()) == -1) {
                            Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                        } else if (listOfStudentNames.indexOf(spStudent.getText().toString()) == -1) {
                            Utils.showToast(getActivity(), getString(R.string.select_student));
                        } else if (date_from.length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
                        } else if (date_to.length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
                        } else if (!Utils.chkUIDateIsValid(date_from)) {
                            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                        } else if (!Utils.chkUIDateIsValid(date_to)) {
                            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                        } else if (formatter.parse(etStartDate.getText().toString()).compareTo(formatter.parse(etEndDate.getText().toString())) > 0) {
                            Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                        } else {
                            getData(null,null);
                        }
                    } catch (Exception e) {
                        // A parse failure here is only logged, with no toast and no request.
                        Log.e("Date_Parse_Error", "Could not parse");
                    }


                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Rebuilds rows from listOfAdvancePaymentItems using the bill-row layout. The payments label
     * is set to GONE, taking no space, and the bill payment total to INVISIBLE, keeping its space.
     * The amount is the Amount_Paid string as received, without formatting.
     */
    public void setAdvancePaymentData() {
        dataItemsLl.removeAllViews();
        dataItems.setVisibility(View.VISIBLE);
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < listOfAdvancePaymentItems.size(); i++) {

            View view = layoutInflater.inflate(R.layout.rowstudentfinancialstatement, dataItemsLl, false);
            TextView tvDate = (TextView) view.findViewById(R.id.tvcreateddate);
            TextView tvID = (TextView) view.findViewById(R.id.id);
            TextView tvAmount = (TextView) view.findViewById(R.id.tvamount);
            TextView tvBillPayments = (TextView) view.findViewById(R.id.billpayments);
            View viewPaymentsText = view.findViewById(R.id.paymentstext);
            viewPaymentsText.setVisibility(View.GONE);
            tvBillPayments.setVisibility(View.INVISIBLE);
            HashMap<String, String> hm = listOfAdvancePaymentItems.get(i);

            String date = Utils.getDateForAPP(hm.get("Payment_Date"));

            tvAmount.setText(hm.get("Amount_Paid"));
            tvDate.setText(date);
            tvID.setText(hm.get("General_Ledger_Identifier"));
            // The tag holds the list position, which the click reads back to fetch the entry for
            // the dialog.
            view.setTag(i);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int position = (Integer) view.getTag();
                    HashMap<String, String> hm = listOfAdvancePaymentItems.get(position);

                    // The log payloads are written into the same map held in
                    // listOfAdvancePaymentItems, so they stay on that entry after the dialog
                    // closes.
                    hm.put("Activity_Log_Data_Update",userActivityLog(pref.getUserId(),"Financial Management","Edit Advance Payment").toString());
                    hm.put("Activity_Log_Data_Delete",userActivityLog(pref.getUserId(),"Financial Management","Delete Advance Payment").toString());

                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    // Any dialog already shown under "dialog1" is removed in the same transaction,
                    // so only one edit dialog is open.
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
                    if (prev != null) {
                        ft.remove(prev);
                    }

                    ft.addToBackStack(null);

                    // The dialog gets the entry through a static field, which must be set before
                    // show. The target fragment with request code 12 lets it report back to this
                    // screen.
                    AdvancePaymentDialog.hashMap = hm;
                    // Create and show the dialog.
                    DialogFragment newFragment = new AdvancePaymentDialog();
                    newFragment.setTargetFragment(StudentFinancialStatement.this, 12);
                    newFragment.show(ft, "dialog1");

                }
            });

            dataItemsLl.addView(view);
        }
    }

    /**
     * Parses the advance-payment response, adds each non-null Amount_Paid to totalPayments, then
     * draws the chart and bill rows from the combined totals. For example, bill payments of 110
     * plus an advance of 30 give a payments slice of 140.
     */
    private void getAdvancePayments(HashMap<String, String> requestMapAdvance) {

        ParseController mController = new ParseController(getActivity(), ParseController.HttpMethod.GET, requestMapAdvance, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {


                try {
                    JSONArray jArray = new JSONArray(result);
                    // Items are read from the first element of the response array. An empty array
                    // makes getJSONObject(0) throw before the length check, so the catch runs
                    // instead of the else toast.
                    JSONArray mainJsonArray = jArray.getJSONObject(0).getJSONArray("Items");

                    if (jArray.length() > 0) {
                        for (int i = 0; i < mainJsonArray.length(); i++) {
                            JSONObject json = mainJsonArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();

                            // getString throws on a missing key, which stops the loop and keeps
                            // the entries added so far. Created_By and Bill use optString and
                            // tolerate a missing key. Description is stored under both
                            // GL_Item_Description and Description.
                            map.put("GL_Item_Identifier", json.getString("GL_Item_Identifier"));
                            map.put("General_Ledger_Identifier", json.getString("General_Ledger_Identifier"));
                            map.put("Student_Identifier", json.getString("Student_Identifier"));
                            map.put("GL_Item_Name", json.getString("GL_Item_Name"));
                            map.put("Payer_Payee", json.getString("Payer_Payee"));
                            map.put("GL_Item_Description", json.getString("Description"));
                            map.put("Bill_Line_Item_Status", json.getString("Bill_Line_Item_Status"));
                            map.put("GL_Item_Amount_Balance", json.getString("GL_Item_Amount_Balance"));
                            map.put("Frist_Name", json.getString("Frist_Name"));
                            map.put("Middle_Name", json.getString("Middle_Name"));
                            map.put("Last_Name", json.getString("Last_Name"));
                            map.put("Currency_Short_Symbol", json.getString("Currency_Short_Symbol"));
                            map.put("Amount_Paid", json.getString("Amount_Paid"));
                            map.put("Payment_Date", json.getString("Payment_Date"));
                            map.put("Created_By", json.optString("Created_By"));
                            map.put("Bill", json.optString("Bill"));
                            map.put("Description", json.getString("Description"));

                            if (!json.isNull("Amount_Paid")) {
                                totalPayments += json.getDouble("Amount_Paid");
                            }
                            listOfAdvancePaymentItems.add(map);

                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.no) + " " + getString(R.string.advancepayment));
                    }
                } catch (Exception e) {
                    // On a parse failure the chart and bill rows are drawn here. If statement
                    // items exist, the check below draws them again.
                    Utils.showToast(getActivity(), getString(R.string.no) + " " + getString(R.string.advancepayment));
                    setPiechart(totalBills, totalPayments, totalBalanceRemaining);
                    setData();
                    e.printStackTrace();

                }

                // Draws only when there is something to show, so with both lists empty the results
                // stay hidden. The r1/r2 choice is not re-applied, so the bill rows appear after
                // each load.
                if (listOfAdvancePaymentItems.size() > 0 || listOfStatementItems.length() > 0) {
                    setPiechart(totalBills, totalPayments, totalBalanceRemaining);
                    setData();
                }

            }

            @Override
            public void onFailed(String result) {
                // A failed request still draws whatever the statement request produced.
                displayMessage(result);
                setPiechart(totalBills, totalPayments, totalBalanceRemaining);
                setData();
            }


        });

    }
}
