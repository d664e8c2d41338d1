/*
 * Builds a bad-debts invoice report screen. The user narrows the report by branch, classroom,
 * student and date range; a GET request then returns inactive students' unpaid bills, which are
 * drawn as tappable rows with a total amount and a distinct-student count. Choosing a branch
 * filters the classroom dropdown out of masterListOfClasses, and choosing a classroom fetches that
 * class's inactive students into the student dropdown. listofData holds the current bill rows and
 * is shared by currency conversion, column sorting and export. Views and the branch dropdown are
 * built in onCreateView before onActivityCreated loads classrooms, and sorting or currency changes
 * only act once getData has filled listofData.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.BillDetailsBeddebtsFragment;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several of its lists come in index-aligned pairs: listofClassRoom with the names in
 * listClassroom, listofStudents with listStudent, and listOfBranch with listBranch. A selected
 * dropdown name is turned back into an identifier by taking its index in the name list and reading
 * the record at that index, so each pair must be filled in the same order.
 */
public class BadDebtsInvoicelReportFragment extends BaseFragment {

    private LinearLayout linearLayout;
    /**
     * Classrooms currently offered in the classroom dropdown. It is narrowed by branch in
     * setClassroomBranch and restored from masterListOfClasses when the branch field is cleared.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>();
    /**
     * Unfiltered classroom source. It starts as a copy of ClassRoom.listOfClassRoom and is
     * replaced by a branch-filtered copy in chkResponseClassRoomList. Branch narrowing always
     * draws from it, so clearing a branch can undo the narrowing.
     */
    private ArrayList<ClassRoom> masterListOfClasses = new ArrayList<>(ClassRoom.listOfClassRoom);
    /**
     * Student records from the last classroom lookup. setSpStudent sorts them by first name before
     * building listStudent, so getData can look a record up by its index in listStudent.
     */
    private List<HashMap<String, String>> listofStudents = new ArrayList<>();
    /**
     * Scratch list of maps with distinct Student_Identifier values, used only to count students.
     * It is cleared after each count is shown, so the count starts from zero for the next
     * response.
     */
    private ArrayList<HashMap<String, String>> StudentSize = new ArrayList<>();
    /**
     * Bill rows of the last report. Currency conversion, header sorting and redrawing all act on
     * this list.
     */
    private ArrayList<HashMap<String, String>> listofData = new ArrayList<>();
    private EditText etStartDate, etEndDate;
    private ImageView imgBeginDate, imgEndDate;
    private TextView tvTotalAmount, tvTotalStudents;
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private RelativeLayout relBranch;
    private AutoCompleteTextView spClassRoom, spStudent, spBranch;
    /**
     * Resource string arrays. strStudent is the fallback content of the student dropdown whenever
     * no students are loaded.
     */
    private String[] strStudent, strClass;
    private List<String> listStudent = new ArrayList<>();
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private Spinner spCurrency;
    private SchoolCurrency schoolCurrency;
    /**
     * Field names that the currency converter rewrites in each row. getData fills it with Amount
     * and Original_Amount.
     */
    private List<String> amtKeys = new ArrayList<>();
    private UserPreference pref;
    private ImageView imgclass, imgstudent, imgbranch;
    /**
     * Sort direction shared by all column headers. It is flipped before each header sort, so the
     * first header click after loading sorts with false.
     */
    private boolean asc_desc = true;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Classrooms are loaded here rather than in onCreateView, after the view exists, because
        // setSpClassRoom writes into spClassRoom.
        chkResponseClassRoomList();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.baddebtinvoice, container, false);
        // pref and schoolCurrency are created before initUI because the listeners it attaches use
        // both later.
        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();
        initUI(view);
        // Runs after initUI because it needs relBranch, spBranch and imgbranch to be bound.
        setBranch();
        setTitle(getString(R.string.baddebtsinvoicebillreport));
        return view;
    }

    /**
     * Binds the views and attaches the listeners for the date pickers, header sorting, currency
     * change, submit and export.
     */
    private void initUI(final View view) {
        spClassRoom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
        spStudent = (AutoCompleteTextView) view.findViewById(R.id.spstudent);
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);
        strClass = getResources().getStringArray(R.array.classroom);
        strStudent = getResources().getStringArray(R.array.studentarray);
        linearLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
        tvTotalAmount = (TextView) view.findViewById(R.id.tvtotal);
        tvTotalStudents = (TextView) view.findViewById(R.id.tvtotalstudents);
        imgBeginDate = (ImageView) view.findViewById(R.id.imgstartdate);
        imgEndDate = (ImageView) view.findViewById(R.id.imgenddate);
        imgBeginDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);
        etStartDate = (EditText) view.findViewById(R.id.etstartdate);
        etEndDate = (EditText) view.findViewById(R.id.etenddate);
        imgclass = (ImageView) view.findViewById(R.id.imgclassroom);
        imgstudent = (ImageView) view.findViewById(R.id.imgstudent);
        imgbranch = (ImageView) view.findViewById(R.id.imgbranch);
        view.findViewById(R.id.tvstudentname).setOnClickListener(sortListner);
        view.findViewById(R.id.tvamount).setOnClickListener(sortListner);
        view.findViewById(R.id.tvclass).setOnClickListener(sortListner);
        view.findViewById(R.id.tvstatus).setOnClickListener(sortListner);
        spCurrency = (Spinner) view.findViewById(R.id.spcurrency);
        // The currency icon only opens the spinner; the conversion itself happens in the spinner's
        // selection listener.
        view.findViewById(R.id.imgcurrency).setOnClickListener(v -> spCurrency.performClick());
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        spCurrency.setSelection(0);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Uses the same position in listCurrencyID2 that the spinner shows from
                // listShortCurrency2, so those two lists must stay index-aligned.
                String currencyId = SchoolCurrency.listCurrencyID2.get(i);
                // With no report loaded there is nothing to convert. Otherwise the converted list
                // replaces listofData and the rows and total are redrawn.
                if (listofData.size() > 0) {
                    listofData = schoolCurrency.changeListCurrency(listofData, amtKeys, currencyId);
                    setData(listofData);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });
        view.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export is offered only when the user preference grants the bad-debts export
                // permission; otherwise a toast explains why.
                if (pref.getPERMISSION_BADDEPTSEXPORT()) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    Button btntitle = (Button) dialog.findViewById(R.id.btntitle);
                    btntitle.setText(getString(R.string.enter_email));
                    final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    View btnsubmit = dialog.findViewById(R.id.btnsubmit);
                    btnsubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the report title and the typed receiver email. The rows come
                            // from listOfExport, which setData keeps equal to the last drawn list.
                            exportData(pref, getString(R.string.baddebtsinvoicebillreport), edtReceiverEmail.getText().toString());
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
                    // The width is set after show() so the dialog spans the screen width.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
    }

    /**
     * Does nothing when the user has no branches, which leaves relBranch hidden. An exception
     * thrown while wiring the branch listeners is printed and the setup stops there.
     */
    private void setBranch() {
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {
                setDropdownFilter(spBranch, imgbranch, listBranch);
                // With exactly one branch the field is pre-filled. This happens before the
                // listeners are attached, so neither listener runs for it and the classroom list
                // is not narrowed.
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }
                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        String strBranch = spBranch.getText().toString();
                        // Only an exact name from listBranch is resolved. Its index in listBranch
                        // picks the matching record in listOfBranch for the identifier.
                        if (listBranch.contains(strBranch)) {
                            String branchId = listOfBranch.get(listBranch.indexOf(strBranch)).get("Branch_Identifier");
                            setClassroomBranch(branchId);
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
                        // Clearing the branch text (blank after trim) rebuilds both classroom
                        // lists from the master list, undoing any branch narrowing.
                        if (s.toString().trim().length() == 0) {
                            listofClassRoom = new ArrayList<ClassRoom>(masterListOfClasses);
                            listClassroom.clear();
                            for (ClassRoom room : listofClassRoom) {
                                listClassroom.add(room.getClassroom_Name());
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

    /**
     * Keeps the classrooms whose branch identifier matches, ignoring case. For example, branchId
     * "b1" keeps rooms tagged "B1" or "b1". Both lists are cleared and refilled in the same order
     * so their indices stay aligned.
     */
    private void setClassroomBranch(final String branchId) {
        listofClassRoom.clear();
        listClassroom.clear();
        for (ClassRoom room : masterListOfClasses) {
            if (branchId.equalsIgnoreCase(room.getBranch_identifier())) {
                listofClassRoom.add(room);
            }
            Log.d("Ouput", "Branch Id: " + branchId);
            Log.d("Ouput", "List of ClassRoom: " + listofClassRoom);
        }
        for (ClassRoom room : listofClassRoom) {
            listClassroom.add(room.getClassroom_Name());
        }
        setDropdownFilter(spClassRoom, imgclass, listClassroom);
    }

    /**
     * Sums the Amount of each row, skipping values that are blank or the text "null", and formats
     * the sum with US grouping. For example, 1000 and 234.5 give "1,234.5". A null or empty list
     * shows a total of 0.
     */
    private void setTotalAmount(ArrayList<HashMap<String, String>> list) {
        if (list == null || list.size() == 0) {
            tvTotalAmount.setText(getString(R.string.total) + " : 0");
        } else {
            double sum = 0;
            for (HashMap<String, String> hashMap : list) {
                String amt = hashMap.get("Amount").trim();
                hashMap.get("Original_Amount").trim();
                if (amt != null && !amt.equalsIgnoreCase("null") && amt.trim().length() > 0)
                    sum += Double.parseDouble(amt);
            }
            String tot = NumberFormat.getNumberInstance(Locale.US).format(sum);
            tvTotalAmount.setText(getString(R.string.total_amount) + ": " + tot);
        }
    }

    /**
     * Clears the previous results and the count, then builds the request URL from whichever
     * filters hold an exact dropdown match. Typed text that matches no dropdown entry is ignored.
     */
    private void getData() {
        StudentSize.clear();
        listofData.clear();
        amtKeys.clear();
        linearLayout.removeAllViews();
        tvTotalStudents.setText("No. of Students:: 0");
        tvTotalAmount.setText(getString(R.string.total_amount) + ": 0");
        listOfExport = new ArrayList<>();
        // Indices are taken before the contains checks. They are only used when the text matches
        // an entry, so -1 never reaches a list lookup.
        int indexAt = listStudent.indexOf(spStudent.getText().toString());
        int selectedIndex = listClassroom.indexOf(spClassRoom.getText().toString());
        boolean isAll = true;
        String url = Constant.URL + "transaction/students_inactive_unpaid_bill?school_id=" + pref.getSchoolId();
        Map<String, String> map = new HashMap<>();
        Log.d("Ouput", "Execution 1 " + "List Classroom " + listClassroom);
        Log.d("Ouput", "Classroom Selected " + spClassRoom.getText().toString());
        // A chosen classroom rebuilds the URL with class_id and status=Inactive, and marks the
        // request as filtered. The identifier is parsed as an int, so a non-numeric identifier
        // throws NumberFormatException here.
        if (listClassroom.contains(spClassRoom.getText().toString())) {
            Log.d("Ouput", "Execution 2:" + " List of Classroom " + listClassroom);
            int classID = Integer.parseInt(listofClassRoom.get(selectedIndex).getClassroom_identifier());
            url = Constant.URL + "transaction/students_inactive_unpaid_bill?school_id=" + pref.getSchoolId() + "&class_id=" + classID + "&status=Inactive";
            Log.d("Ouput", "Classroom_Id: " + classID);
            isAll = false;
        }
        // The student parameter is appended to whatever URL was built, with or without a class.
        if (listStudent.contains(spStudent.getText().toString())) {
            int studentId = Integer.parseInt(listofStudents.get(indexAt).get("Student_Identifier"));
            url += "&student_id=" + studentId;
            isAll = false;
        }
        // An explicit branch always wins. With no branch, class or student chosen, users without
        // all-branch access are limited to their employee branch.
        if (listBranch.contains(spBranch.getText().toString())) {
            String branchId = listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get
                    ("Branch_Identifier");
            url += "&branch_identifiers=" + branchId;
        } else {
            if (isAll && !SchoolBranch.hasAllBranches)
                url += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
        }
        String startDate = etStartDate.getText().toString().trim();
        String endDate = etEndDate.getText().toString().trim();
        // The date range is sent only when both fields are filled. Each date is checked with
        // Utils.chkUIDateIsValid before they are compared.
        if (startDate.length() > 0 && endDate.length() > 0) {
            if (!Utils.chkUIDateIsValid(startDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return;
            } else if (!Utils.chkUIDateIsValid(endDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();
                return;
            }

            // The fields hold dd/MM/yyyy text. A start date after the end date stops the request,
            // while equal dates pass. A parse exception is printed and the dates are still sent.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date date1 = sdf.parse(startDate);
                Date date2 = sdf.parse(endDate);
                if (date1.compareTo(date2) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The UI dates are converted with Utils.sendDateToApi before being appended.
            url += "&date_from=" + Utils.sendDateToApi(startDate) + "&date_to=" + Utils.sendDateToApi(endDate);
        }
        map.put("url", url);
        // A GET request with a loading dialog. The listener receives either the raw body or an
        // error text, which is shown as a toast.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The server's "No data found." message is shown as-is and leaves the cleared
                    // screen in place.
                    if (jsonObject.has("message") && jsonObject.getString("message").equalsIgnoreCase("No data found.")) {
                        Utils.showToast(getActivity(), jsonObject
                                .getString("message"));
                        return;
                    } else {
                        String amount = jsonObject.getString("Total_Amount");
                        tvTotalAmount.setVisibility(View.VISIBLE);
                        // The server total is shown only when students were loaded for a chosen
                        // class. setData later recomputes the total from the rows and overwrites
                        // this text.
                        if (listofStudents.size() > 0) {
                            String tot2 = NumberFormat.getNumberInstance(Locale.US).format(Double.parseDouble
                                    (amount));
                            tvTotalAmount.setText(getString(R.string.total_amount) + ": " + tot2);
                        } else {
                            tvTotalAmount.setText(getString(R.string.total) + ": 0");
                        }
                        JSONArray jsonArray = jsonObject.getJSONArray("Students");
                        // Both amount fields are registered, so switching currency converts the
                        // displayed Amount and the Original_Amount together.
                        amtKeys.add("Amount");
                        amtKeys.add("Original_Amount");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            // Fields read with getString are required: a missing one throws, which
                            // jumps to the catch below and leaves only the rows added so far. The
                            // exchange-rate fields use optString and become empty strings when
                            // absent.
                            String status = jsonObject1.getString("Bill_Status");
                            map.put("General_Ledger_Identifier", jsonObject1.getString(
                                    "General_Ledger_Identifier"));
                            map.put("Name", jsonObject1.getString("Name"));
                            map.put("Amount", jsonObject1.getString("Amount"));
                            map.put("Original_Amount", jsonObject1.getString("Original_Amount"));
                            map.put("Created_Datetime", jsonObject1.getString("Created_Datetime"));
                            map.put("Due_Date", jsonObject1.getString("Due_Date"));
                            map.put("Bill_Status", status);
                            map.put("Transaction_Type", jsonObject1.getString("Transaction_Type"));
                            map.put("Transaction_Description", jsonObject1.getString("Transaction_Description"));
                            map.put("Currency_Identifier", jsonObject1.getString("Currency_Identifier"));
                            map.put("Currency_Short_Symbol", jsonObject1.getString("Currency_Short_Symbol"));
                            map.put("Payer_Payee", jsonObject1.getString("Payer_Payee"));
                            map.put("Student_Identifier", jsonObject1.getString("Student_Identifier"));
                            map.put("Classroom_Name", jsonObject1.getString("Classroom_Name"));
                            map.put("Base_Currency_Identifier", jsonObject1.optString("Base_Currency_Identifier"));
                            map.put("Base_Currency_Exchange_Rate", jsonObject1.optString(
                                    "Base_Currency_Exchange_Rate"));
                            map.put("Foreign_Currency_Identifier_1", jsonObject1.optString(
                                    "Foreign_Currency_Identifier_1"));
                            map.put("Foreign_Currency_Identifier_1_Exchange_Rate", jsonObject1.optString(
                                    "Foreign_Currency_Identifier_1_Exchange_Rate"));
                            map.put("Foreign_Currency_Identifier_2", jsonObject1.optString(
                                    "Foreign_Currency_Identifier_2"));
                            map.put("Foreign_Currency_Identifier_2_Exchange_Rate", jsonObject1.optString(
                                    "Foreign_Currency_Identifier_2_Exchange_Rate"));
                            map.put("Foreign_Currency_Identifier_3", jsonObject1.optString(
                                    "Foreign_Currency_Identifier_3"));
                            map.put("Foreign_Currency_Identifier_3_Exchange_Rate", jsonObject1.optString(
                                    "Foreign_Currency_Identifier_3_Exchange_Rate"));
                            listofData.add(map);
                            // Counts each student once. A student with three unpaid bills adds
                            // three rows but only one StudentSize entry.
                            if (!Utils.isFound(map.get("Student_Identifier"), StudentSize, "Student_Identifier")) {

                                StudentSize.add(map);
                            }

                        }
                        // The currency spinner is reset to its first entry and the rows are sorted
                        // by due date, which also draws them and recomputes the total.
                        spCurrency.setSelection(0);
                        sortData(listofData);
                    }

                } catch (Exception e) {
                    // A body of "[]" is an array, so the JSONObject constructor throws. That case
                    // is reported as no students found and the totals are hidden.
                    if (response.equalsIgnoreCase("[]")) {
                        tvTotalAmount.setVisibility(View.INVISIBLE);
                        tvTotalStudents.setVisibility(View.INVISIBLE);
                        Utils.showToast(getActivity(), "No Student found");
                    }
                    e.printStackTrace();
                }
                // Shows the distinct-student count, then clears StudentSize so the next response
                // starts counting from zero.
                if (StudentSize.size() > 0) {
                    tvTotalStudents.setVisibility(View.VISIBLE);
                    tvTotalStudents.setText("No. of Students: " + StudentSize.size());
                    StudentSize.clear();
                } else {
                    tvTotalStudents.setText("No. of Students:0");
                }
            }

            @Override
            public void onFailed(String error) {
                Utils.showToast(getActivity(), error);
            }
        });

    }

    /**
     * Called only from the classroom item click after the text was found in listClassroom, so the
     * index lookup into listofClassRoom is valid.
     */
    private void getStudentsByClassRoom() {
        Map<String, String> map = new HashMap<>();
        int classId = Integer.parseInt(listofClassRoom.get(listClassroom.indexOf(spClassRoom.getText().toString())).getClassroom_identifier());
        map.put("url", Constant.URL + "student?school_id=" + pref.getSchoolId() + "&class_id=" + classId + "&status" +
                "=Inactive");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "", new ParseController
                .AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                // The same response first fills the student dropdown and is then parsed again here
                // just to count distinct students.
                chkResponseStudentList(response);
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // An empty class hides the totals and the rows and clears any selected
                    // student, so a stale student is not sent by getData.
                    if (jsonArray.length() == 0) {
                        tvTotalStudents.setVisibility(View.INVISIBLE);
                        tvTotalAmount.setVisibility(View.INVISIBLE);
                        linearLayout.setVisibility(View.GONE);
                        spStudent.setText("");
                        Utils.showToast(getActivity(), "No Student found");
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jobj = jsonArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Student_Identifier", jobj.getString("Student_Identifier"));
                        if (!Utils.isFound(map.get("Student_Identifier"), StudentSize, "Student_Identifier")) {
                            StudentSize.add(map);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (StudentSize.size() > 0) {
                    tvTotalStudents.setVisibility(View.VISIBLE);
                    tvTotalAmount.setVisibility(View.VISIBLE);
                    tvTotalStudents.setText("No. of Students: " + StudentSize.size());
                    StudentSize.clear();
                } else {
                    tvTotalStudents.setText("No. of Students:0");
                }

            }

            @Override
            public void onFailed(String error) {

            }
        });
    }

    /**
     * Fills the classroom name list. It stops early when there are no classrooms or the fragment
     * is no longer attached, since setDropdownFilter needs the activity.
     */
    private void setSpClassRoom() {
        listClassroom.clear();
        if (listofClassRoom == null || listofClassRoom.size() == 0)
            return;

        for (ClassRoom room : listofClassRoom) {
            listClassroom.add(room.getClassroom_Name());
        }
        if (getActivity() == null)
            return;

        setDropdownFilter(spClassRoom, imgclass, listClassroom);
        spClassRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Picking a listed classroom fetches its inactive students, which fills the
                // student dropdown and shows their count.
                if (listClassroom.contains(spClassRoom.getText().toString())) {
                    getStudentsByClassRoom();
                }
            }

        });
        spClassRoom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the classroom resets the student dropdown to the resource array, so
                // students of the old class can no longer be chosen.
                if (s.toString().trim().length() == 0) {
                    setDropdownFilter2(spStudent, imgstudent, strStudent);
                }
            }
        });
    }

    private void sortData(ArrayList<HashMap<String, String>> list) {
        Log.d("Ouput", "Next Execution 1: " + listofData);
        // Latest due date first; entries without a due date go to the end.
        Collections.sort(list, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                String createdDt1 = o1.get("Due_Date");
                String createdDt2 = o2.get("Due_Date");
                try {
                    if ((createdDt1.equals(null) || createdDt1.trim().length() == 0 ||
                            createdDt1.equalsIgnoreCase("null")) && (createdDt2.equals(null) || createdDt2.trim()
                            .length() == 0 || createdDt2.equalsIgnoreCase("null"))) {
                        return 0;
                    }
                    if (createdDt1.equals(null) || createdDt1.trim().length() == 0 ||
                            createdDt1.equalsIgnoreCase("null")) {
                        return 1;
                    }
                    if (createdDt2.equals(null) || createdDt2.trim().length() == 0 ||
                            createdDt2.equalsIgnoreCase("null")) {
                        return -1;
                    } else {

                        // Due dates are parsed with millisecond precision and a literal Z. Both
                        // values are parsed the same way, so their order is preserved; a value
                        // that fails to parse makes the pair compare as equal.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                        java.util.Date date1 = sdf.parse(createdDt1);
                        java.util.Date date2 = sdf.parse(createdDt2);
                        return date2.compareTo(date1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
        Log.d("Ouput", "Next Execution 2: " + listofData);
        // Drawing happens after sorting so the rows appear in due-date order.
        setData(list);
    }

    /**
     * Rebuilds every row from the given list, keeps an export copy of it and recomputes the total
     * from the same rows.
     */
    private void setData(final ArrayList<HashMap<String, String>> list) {
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.removeAllViews();
        Log.d("Ouput", "List of Data " + listofData);
        listOfExport = new ArrayList<>(list);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < list.size(); i++) {
            View view = inflater.inflate(R.layout.rowbaddebtsinvoice, linearLayout, false);
            TextView tvname = (TextView) view.findViewById(R.id.tvname);
            TextView tvclassroom = (TextView) view.findViewById(R.id.tvclassroom);
            TextView tvamount = (TextView) view.findViewById(R.id.tvamount);
            TextView tvstatus = (TextView) view.findViewById(R.id.tvstatus);
            HashMap<String, String> map = list.get(i);
            tvname.setText(getTextDesk(map.get("Name")));
            tvclassroom.setText(getTextDesk(map.get("Classroom_Name")));
            tvamount.setText(getText(map.get("Currency_Short_Symbol")) + " " + getTextDesk(map.get("Amount")));

            tvstatus.setText(getTextDesk(map.get("Bill_Status")));
            // The row index is stored as the tag, and the click reads the row from this same list
            // instance. Sorting or conversion that replaces or reorders the list is followed by a
            // redraw, which sets new tags.
            view.setTag(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i = (Integer) v.getTag();
                    HashMap<String, String> map = list.get(i);
                    showBillDetails(map);
                }
            });
            linearLayout.addView(view);
        }
        setTotalAmount(list);
    }

    /**
     * Removes any fragment tagged "dialog", adds the transaction to the back stack and shows the
     * bill details with this row's map. This fragment is set as the target with request code 105.
     */
    private void showBillDetails(HashMap<String, String> map) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);
        BillDetailsBeddebtsFragment dialogFragment = BillDetailsBeddebtsFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("map", map);
        dialogFragment.setArguments(bundle);
        dialogFragment.setTargetFragment(this, 105);
        dialogFragment.show(fragmentTransaction, "bill details");
    }

    /**
     * With no students it falls back to the resource array. Otherwise it sorts the records by
     * trimmed, lower-cased first name and builds "first last" labels in that same order, keeping
     * listStudent aligned with listofStudents for getData.
     */
    private void setSpStudent() {
        listStudent.clear();
        if (listofStudents == null || listofStudents.size() == 0) {
            setDropdownFilter2(spStudent, imgstudent, strStudent);
            return;
        }

        Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> rhs, HashMap<String, String> another) {
                return rhs.get("Frist_Name").toLowerCase().trim().compareTo(
                        another.get("Frist_Name").toLowerCase().trim());
            }
        });
        for (HashMap<String, String> hashMap : listofStudents) {
            listStudent.add(hashMap.get("Frist_Name") + " " + hashMap.get("Last_Name"));
        }
        setDropdownFilter(spStudent, imgstudent, listStudent);
    }

    private void chkResponseClassRoomList() {
        try {
            // Keeps only the classrooms of the user's branches. The finally block fills the
            // dropdown even if filtering throws, using whatever classroom list is then in place.
            masterListOfClasses = new ArrayList<>(ClassRoom.filterBranch(listOfBranch));
            listofClassRoom = new ArrayList<>(masterListOfClasses);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSpClassRoom();
        }
    }

    /**
     * Parses the student array with optString, so a missing key becomes an empty string. A
     * response that is not a JSON array throws and is only printed, leaving both student lists
     * unchanged.
     */
    private void chkResponseStudentList(String response) {
        try {
            JSONArray array = new JSONArray(response);
            listofStudents.clear();
            listStudent.clear();
            // An empty array leaves both student lists empty and falls back to the resource array.
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.optJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Classroom_Name", jsonObject.optString("Classroom_Name"));
                    map.put("Student_Identifier", jsonObject.optString("Student_Identifier"));
                    map.put("Frist_Name", jsonObject.optString("Frist_Name"));
                    map.put("Last_Name", jsonObject.optString("Last_Name"));
                    map.put("Middle_Name", jsonObject.optString("Middle_Name"));
                    map.put("Mobile_Phone_Number_1", jsonObject.optString("Mobile_Phone_Number_1"));
                    map.put("Email_Address_1", jsonObject.optString("Email_Address_1"));
                    map.put("Gender", jsonObject.optString("Gender"));
                    map.put("Date_Of_Birth", jsonObject.optString("Date_Of_Birth"));
                    map.put("Legal_Guardian_Relationship", jsonObject.optString("Legal_Guardian_Relationship"));
                    map.put("Person_Identifier", jsonObject.optString("Person_Identifier"));
                    map.put("Classroom_Identifier", jsonObject.optString("Classroom_Identifier"));
                    map.put("Status", jsonObject.optString("Status"));
                    map.put("Created_By", jsonObject.optString("Created_By"));
                    map.put("Created_Datetime", jsonObject.optString("Created_Datetime"));
                    map.put("Updated_By", jsonObject.optString("Updated_By"));
                    map.put("Updated_Datetime", jsonObject.optString("Updated_Datetime"));
                    map.put("Legal_Guardian_Identifier", jsonObject.optString("Legal_Guardian_Identifier"));
                    map.put("Course_Identifier", jsonObject.optString("Course_Identifier"));
                    map.put("Sport_Interest", jsonObject.optString("Sport_Interest"));
                    map.put("Music_Interest", jsonObject.optString("Music_Interest"));
                    map.put("Other_Interest_1", jsonObject.optString("Other_Interest_1"));
                    map.put("Other_Interest_2", jsonObject.optString("Other_Interest_2"));
                    map.put("Health_Needs", jsonObject.optString("Health_Needs"));
                    map.put("Health_Needs_Detail", jsonObject.optString("Health_Needs_Detail"));
                    map.put("Student_Image", jsonObject.optString("Student_Image"));
                    listofStudents.add(map);
                }
                setSpStudent();
            } else
                setDropdownFilter2(spStudent, imgstudent, strStudent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the superclass; the bill-details dialog result needs no handling here.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Opens a date picker that writes its result into etStartDate. The id check matches because
     * this listener is attached only to imgBeginDate.
     */
    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment fm = new DatePickerFragment();
            if (v.getId() == R.id.imgstartdate) {
                fm.setEditTextToDisplay(etStartDate);
            }
            fm.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Same as the start-date picker, but the result goes into etEndDate.
     */
    private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment fm = new DatePickerFragment();
            if (v.getId() == R.id.imgenddate) {
                fm.setEditTextToDisplay(etEndDate);
            }
            fm.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Sorts listofData in place by a text field using Utils.sortString with the current direction.
     * The caller redraws afterwards.
     */
    private void sortStringData(final String strField) {

        Collections.sort(listofData, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                return Utils.sortString(o1.get(strField), o2.get(strField), asc_desc);
            }
        });
    }

    /**
     * Sorts listofData in place by a numeric field. convertNullToZerp is applied before
     * Double.valueOf, and any other non-numeric text throws NumberFormatException.
     */
    private void sortNumber(final String strField) {
        Collections.sort(listofData, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return Utils.sortDouble(Double.valueOf(convertNullToZerp(lhs.get(strField))), Double.valueOf(convertNullToZerp
                        (rhs.get(strField))), asc_desc);
            }
        });
    }

    /**
     * Does nothing until a report is loaded. Each click flips the shared direction, so repeated
     * clicks on one header alternate, and switching to another header also reverses from the last
     * direction.
     */
    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listofData.size() > 0) {
                asc_desc = !asc_desc;
                switch (v.getId()) {
                    case R.id.tvclass:
                        sortStringData("Classroom_Name");
                        break;
                    case R.id.tvstudentname:
                        sortStringData("Name");
                        break;
                    case R.id.tvamount:
                        sortNumber("Amount");
                        break;
                    case R.id.tvstatus:
                        sortStringData("Bill_Status");
                        break;
                }
                // Redrawing after sorting refreshes the row index tags and the export copy to the
                // new order.
                setData(listofData);
            }
        }
    };

}
