/*
 * Lets a user find a school's unpaid student bills over a date range and ask the server to resend
 * their notifications. Branch, classroom, student and term dropdowns are filled from cached data
 * and shared lists. Their picks are stored as index fields, with -1 meaning nothing picked. Submit
 * builds a GET query whose unpaid bills go into listOfBills and whose distinct descriptions become
 * a comment filter. setData draws one row per bill, and each row's checkbox and route spinner
 * write back into listOfBills by row tag. Send gathers the ticked bills into a JSON POST.
 * onCreateView must bind the views before onActivityCreated loads the lists.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResendBillNotification extends BaseFragment {
    private ImageView imgStartDate, imgEndDate, imgClassroom, imgStudent, imgSchoolTerm, imgComments;
    private AutoCompleteTextView spnClassroom, spnStudent, spnSchoolTerm, spnComments, spBranch;
    private String[] strClass, strStudent, strComment, strTerm;
    private EditText etStartDate, etEndDate;
    private LinearLayout llayout;
    private Button btnSendNotification, btnSubmit;
    private CheckBox chkVisible;
    /**
     * Each index points into the list that the matching dropdown was built from, and -1 means no
     * pick. classroomIndex addresses listOfClassroom and listClassroom together, studentIndex
     * addresses the sorted listOfStudent, schoolTermIndex addresses listOfSchoolTerm, and
     * commentsIndex chooses whether setData filters rows by description.
     */
    int classroomIndex = -1, studentIndex = -1, schoolTermIndex = -1, commentsIndex = -1;
    /**
     * listOfClassroom is the working subset of masterListOfClassroom for the current branch.
     * listOfStudent holds the students of the picked classroom, in the name order that setStudent
     * sets.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>(), listOfStudent = new ArrayList<>();
    /**
     * listOfBills holds the unpaid bills from the last submit. Each entry carries string flags
     * "isSelected" ("true"/"false") and "Route", which row widgets and select-all update in place.
     * listOfSelectStudents is rebuilt from it on every send.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(), listOfBills = new ArrayList<>(), listOfSelectStudents = new ArrayList<>();
    private RelativeLayout relBranch;
    /**
     * masterListOfClassroom starts as a copy of the cached classrooms and is narrowed once by
     * getClassroom. It is the source each branch filter starts from, so choosing a branch never
     * loses classrooms of other branches.
     */
    private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom),
            listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * listBranch must hold the branch names in the same order as listOfBranch, because a branch
     * pick turns a name into a position with indexOf and reads the identifier at that position.
     * listClassroom holds the names of listOfClassroom in the same order.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch), listClassroom = new ArrayList<>(), listOfComments=new ArrayList<>();
    private UserPreference pref;
    /**
     * Remembers the last select-all state so that each tap on the select label flips every bill
     * between all ticked and all unticked.
     */
    private boolean isSelected = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.resendbillnotificaion));
        pref = new UserPreference(getActivity());
        setBranchSpinner();
        getClassroom();
        getSchoolTerm();
        linkFromOtherUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views and attaches listeners. Data-dependent dropdowns are filled later in
        // onActivityCreated.
        View rootView = inflater.inflate(R.layout.resendbillnotification, container, false);
        setTitle(getString(R.string.resendbillnotificaion));
        spnClassroom = (AutoCompleteTextView) rootView.findViewById(R.id.spclassroom);
        spnStudent = (AutoCompleteTextView) rootView.findViewById(R.id.spstudent);
        spnSchoolTerm = (AutoCompleteTextView) rootView.findViewById(R.id.spschoolterm);
        spnComments = (AutoCompleteTextView) rootView.findViewById(R.id.spcomments);
        spBranch = (AutoCompleteTextView) rootView.findViewById(R.id.spbranch);
        llayout = (LinearLayout) rootView.findViewById(R.id.llayout);
        relBranch = (RelativeLayout) rootView.findViewById(R.id.relbranch);
        chkVisible = (CheckBox) rootView.findViewById(R.id.chkvisible);
        btnSendNotification = (Button) rootView.findViewById(R.id.btnsendnotification);
        btnSubmit = (Button) rootView.findViewById(R.id.btnsubmit);
        btnSubmit.setOnClickListener(btnsubmit);
        btnSendNotification.setOnClickListener(btnsendNotificaiton);
        etStartDate = (EditText) rootView.findViewById(R.id.etstartdate);
        etEndDate = (EditText) rootView.findViewById(R.id.etenddate);
        imgStartDate = (ImageView) rootView.findViewById(R.id.imgstartdate);
        imgEndDate = (ImageView) rootView.findViewById(R.id.imgenddate);
        imgClassroom = (ImageView) rootView.findViewById(R.id.imgclassroom);
        imgStudent = (ImageView) rootView.findViewById(R.id.imgstudent);
        imgSchoolTerm = (ImageView) rootView.findViewById(R.id.imgschoolterm);
        imgComments = (ImageView) rootView.findViewById(R.id.imgcomments);
        ImageView imgBranch= (ImageView) rootView.findViewById(R.id.imgbranch);
        // The branch dropdown is fed from listBranch at once. setBranchSpinner later decides
        // whether its row is shown and what a pick does.
        setDropdownFilter(spBranch, imgBranch, listBranch);


        // Both icons share one listener, which picks the target field from the clicked view's id.
        imgEndDate.setOnClickListener(mShowDatePickerDialog);
        imgStartDate.setOnClickListener(mShowDatePickerDialog);
        strClass = getResources().getStringArray(R.array.classroom);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strComment = getResources().getStringArray(R.array.selectcomments);
        strTerm = getResources().getStringArray(R.array.schoolterm);

        ArrayAdapter<String> classAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.classroom));
        classAdapter.setDropDownViewResource(R.layout.spinner_item);
        ArrayAdapter<String> studentAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.studentarray));
        studentAdapter.setDropDownViewResource(R.layout.spinner_item);
        ArrayAdapter<String> termAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.schoolterm));
        termAdapter.setDropDownViewResource(R.layout.spinner_item);
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.selectcomments));
        categoryAdapter.setDropDownViewResource(R.layout.spinner_item);

        // Only an uncheck needs confirmation; a click that checks the box passes straight through.
        // The box's final state becomes the Status of every item sent, and a fetch can also set it
        // from the bills' statuses.
        chkVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mView) {
                if (!chkVisible.isChecked()) {
                    // stay checked until the user confirms hiding the bill
                    chkVisible.setChecked(true);
                    AlertDialog.Builder message = new AlertDialog.Builder(getActivity());
                    message.setTitle("Make Bill Visible To Parents");
                    message.setMessage("Unchecking this  option means that Parents would not be able to view the bill you are about to create in gBook. Are you sure you want to prevent the Parents from seeing this bill?");
                    message.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            chkVisible.setChecked(false);
                        }
                    });
                    message.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            chkVisible.setChecked(true);
                        }
                    });
                    message.show();
                }
            }

        });

        // Select-all acts on every bill in listOfBills, including bills hidden by the comment
        // filter, and send collects ticked bills from the whole list. Nothing happens while the
        // list is empty, though the toggle still flips.
        View tvSelect = rootView.findViewById(R.id.tvselect);
        tvSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Flipping before the empty check means a tap with no bills still changes which
                // state the next tap applies.
                isSelected = !isSelected;

                if (listOfBills.size() > 0)
                {
                    for(int i=0;i<listOfBills.size();i++)
                    {
                        HashMap<String,String> hash=listOfBills.get(i);

                        if(isSelected)
                        {
                            hash.put("isSelected","true");
                        }
                        else
                        {
                            hash.put("isSelected","false");
                        }

                        listOfBills.set(i,hash);
                    }

                    setData();

                }
            }
        });


        return rootView;
    }

    private View.OnClickListener btnsubmit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checks run in order and stop at the first failure, so the user sees one message
            // at a time and the offending date field gets focus.
            String strstartdate = etStartDate.getText().toString().trim(), strenddate = etEndDate.getText().toString().trim();
            // The message shown when no classroom is picked is the first entry of the classroom
            // string array resource.
            if (classroomIndex <= -1) {
                Utils.showToast(getActivity(), strClass[0]);
            } else if (strstartdate.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
                etStartDate.requestFocus();
            } else if (strenddate.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
                etEndDate.requestFocus();

            } else if (!Utils.chkUIDateIsValid(strstartdate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();

            } else if (!Utils.chkUIDateIsValid(strenddate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();

            } else {

                // Dates are parsed as dd/MM/yyyy only to compare order. A start one day after the
                // end gives compareTo a positive value and stops the request, and equal dates
                // pass.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                try {
                    Date d1 = format.parse(strstartdate);
                    Date d2 = format.parse(strenddate);
                    int value = d1.compareTo(d2);
                    if (value > 0) {
                        Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                        return;
                    }
                } catch (Exception e) {
                    // A parse failure is only printed, so the request still goes out without the
                    // order check.
                    e.printStackTrace();
                }




                // Old rows, bills and descriptions are dropped before the call so a new result
                // never mixes with the previous one. The comment dropdown keeps its old listener
                // until setComments replaces it.
                llayout.removeAllViews();
                listOfBills.clear();
                listOfComments.clear();
                // The fields hold display dates. They are converted here only after validation,
                // because the checks above expect the display form.
                strstartdate = Utils.sendDateToApi(strstartdate);
                strenddate = Utils.sendDateToApi(strenddate);
                // The query is always restricted to student bills of this school within the date
                // range. Student and class filters are appended below.
                String strURL = Constant.URL + "transaction?transaction_type=Student%20bill&school_id=" + pref.getSchoolId() + "&date_from=" + strstartdate + "&date_to=" + strenddate;

                // studentIndex is -1 until a student of the current classroom is picked, and is
                // cleared again when the classroom changes or a send succeeds.
                if (studentIndex > -1) {
                    strURL = strURL + "&student_id=" + listOfStudent.get(studentIndex).get("Student_Identifier");
                }
                // The first check already rejected a missing classroom, so class_id is always
                // appended at this point.
                if (classroomIndex > -1)
                {
                    strURL = strURL + "&class_id=" + listOfClassroom.get(classroomIndex).get("Classroom_Identifier");
                }
                HashMap<String,String> hashList = new HashMap<>();
                hashList.put("url", strURL);
                // GET with a loading indicator. The callbacks below run with the raw response
                // text.
                new ParseController(getActivity(), ParseController.HttpMethod.GET, hashList, true, getString(R.string.loading),new ParseController.AsyncTaskCompleteListener()
                {
                    @Override
                    public void onSuccess(String result) {

                        try
                        {
                            JSONObject mainJson = new JSONObject(result);
                            // A response without a "Students" array throws, and that lands in the
                            // catch below and shows the error alert.
                            JSONArray jsonArray = mainJson.getJSONArray("Students");
                            Log.w("Size of array", String.valueOf(jsonArray.length()));
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    HashMap<String, String> hash = new HashMap<>();
                                    hash.put("Name", object.getString("Name"));
                                    hash.put("General_Ledger_Identifier", object.getString("General_Ledger_Identifier"));
                                    hash.put("Due_Date", object.getString("Due_Date"));
                                    hash.put("Transaction_Description", object.getString("Transaction_Description"));
                                    hash.put("Original_Amount", object.getString("Original_Amount"));
                                    hash.put("Amount", object.getString("Amount"));
                                    hash.put("Bill_Status", object.getString("Bill_Status"));
                                    hash.put("Status", object.getString("Status"));
                                    hash.put("Currency_Short_Symbol", object.getString("Currency_Short_Symbol"));
                                    // Every fetched bill starts unselected with route "Both",
                                    // which setData uses to preset each row's route spinner.
                                    hash.put("Route", "Both");
                                    hash.put("isSelected", "false");
                                    // Every record, paid or not, can change the visibility box, so
                                    // the last record with an active or inactive Status decides
                                    // its state. Any other Status leaves the box as it was.
                                    if (getText(hash.get("Status")).equalsIgnoreCase("active")) {
                                        chkVisible.setChecked(true);
                                    } else if (getText(hash.get("Status")).equalsIgnoreCase("inactive")) {
                                        chkVisible.setChecked(false);
                                    }
                                    // Paid bills are skipped entirely, so they are neither listed
                                    // nor offered as a description filter.
                                    if (!object.getString("Bill_Status").equalsIgnoreCase("paid"))
                                    {
                                        listOfBills.add(hash);
                                        // Descriptions are collected once each, in order of first
                                        // appearance. For descriptions A, B, A the filter list is
                                        // A, B.
                                        if(listOfComments.size()>0)
                                        {
                                            boolean isAvailable=false;
                                            for(int j=0;j<listOfComments.size();j++)
                                            {
                                                String strVal=listOfComments.get(j);
                                                String cmp=hash.get("Transaction_Description");
                                                if(strVal.equals(cmp))
                                                {
                                                    isAvailable=true;
                                                    break;
                                                }
                                            }
                                            if(!isAvailable)
                                            {
                                                listOfComments.add(hash.get("Transaction_Description"));
                                            }
                                        }
                                        else
                                        {
                                            listOfComments.add(hash.get("Transaction_Description"));
                                        }
                                    }
                                }
                            } else {
                                // This message is shown when the response has no records. The
                                // unpaid-bill message below can follow it, since listOfBills is
                                // then empty too.
                                Utils.showToast(getActivity(), getString(R.string.no_studentbill));
                            }

                            // Called even with no unpaid bills. setComments does nothing when the
                            // list is empty, so the old filter listener remains.
                            setComments();
                            if (listOfBills.size() > 0)
                            {
                                setData();
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.no_unpaidbill));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any JSON error, including a missing field in one record, stops the
                            // loop. Bills read before that stay in listOfBills but are not drawn.
                            displayErrorAlert(result);
                        }
                    }

                    @Override
                    public void onFailed(String respose)
                    {
                        // A transport or server failure shows the response through displayMessage
                        // and leaves the cleared lists empty.
                        displayMessage(respose);
                    }
                });
            }
        }
    };
    private View.OnClickListener mShowDatePickerDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A fresh picker is made per click. An id other than the two icons would show it with
            // no target field set.
            DatePickerFragment mDatePickerFragment = new DatePickerFragment();
            int id = v.getId();
            switch (id) {
                case R.id.imgstartdate: {
                    mDatePickerFragment.setEditTextToDisplay(etStartDate);
                }
                break;
                case R.id.imgenddate: {
                    mDatePickerFragment.setEditTextToDisplay(etEndDate);
                }
                break;
            }
            // Uses the child fragment manager, so the picker is tied to this fragment rather than
            // to the activity.
            mDatePickerFragment.show(getChildFragmentManager(), null);
        }
    };

    private void setBranchSpinner()
    {
        // With no branches, the branch row keeps its layout visibility and no listeners are
        // attached, so classrooms are never narrowed by branch.
        if (listOfBranch != null && listOfBranch.size() != 0)
        {
            relBranch.setVisibility(View.VISIBLE);

            // With exactly one branch its name is filled in directly. Setting text does not fire
            // the item-click listener, so the classroom list stays unfiltered.
            if (listBranch.size() == 1) {
                spBranch.setText(listBranch.get(0));
            }

            spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The typed text, not the clicked position, finds the branch, so a position in
                    // a filtered dropdown never maps to the wrong branch.
                    String strBranch=spBranch.getText().toString();
                    if(listBranch.contains(strBranch))
                    {
                        setClassroomBranch(listOfBranch.get(listBranch.indexOf(strBranch)).get("Branch_Identifier"));
                    }
                }
            });

            spBranch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int countafterchanged, int after) {

                }
                @Override
                public void onTextChanged(CharSequence charsequenceAfterChanged, int start, int before, int count)
            {

                }
                @Override
                public void afterTextChanged(Editable editable)
                {
                    // Clearing the branch text restores every classroom and drops the classroom
                    // pick. listClassroom is refilled in place, so the same List object that
                    // setClassroom passed to setDropdownFilter gets the new names.
                    if(editable.toString().trim().length()==0)
                    {
                        listOfClassroom = new ArrayList<>(masterListOfClassroom);
                        classroomIndex = -1;
                        listClassroom.clear();
                        for(HashMap<String,String> hash:listOfClassroom)
                        {
                            listClassroom.add(hash.get("Classroom_Name"));
                        }
                    }
                }
            });
        }
    }

    private void setClassroomBranch(String strID)
    {
        // The classroom pick is dropped first because its index pointed into the old subset.
        classroomIndex = -1;
        listOfClassroom.clear();
        listClassroom.clear();
        // Branch ids match case-insensitively. For id "b1", classrooms tagged "B1" are kept.
        for (HashMap<String,String> hash:masterListOfClassroom)
        {
            if(strID.equalsIgnoreCase(hash.get("Branch_Identifier")))
                listOfClassroom.add(hash);
        }
        // Names are rebuilt in the same order as listOfClassroom so that an indexOf on
        // listClassroom gives the right classroom.
        for(HashMap<String,String> hash:listOfClassroom)
        {
            listClassroom.add(hash.get("Classroom_Name"));
        }
    }

    private void getClassroom() {
        // Any rows from earlier work are cleared, because the classroom set behind them is being
        // replaced.
        llayout.removeAllViews();
        try
        {
            // The master list is narrowed once here. Later branch filters and resets start from
            // this narrowed copy rather than from the original cache.
            masterListOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClassroom));
            listOfClassroom = new ArrayList<>(masterListOfClassroom);
            if (listOfClassroom.size() > 0) {
                setClassroom();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getStudent() {
        // The student pick and the rows are reset before loading, because studentIndex and the
        // bills belonged to the previous classroom.
        listOfStudent.clear();
        studentIndex = -1;
        llayout.removeAllViews();
        try {
            // The caller only comes here with a valid classroomIndex. Students come from the
            // cache-backed Student helper as a JSON array string, and a parse error is only
            // printed.
            JSONArray jsonArray = new JSONArray(Student.getStudentClassroom(listOfClassroom.get(classroomIndex).get("Classroom_Identifier")));
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> hash = new HashMap<>();
                    JSONObject object = jsonArray.getJSONObject(i);
                    hash.put("Student_Identifier", object.getString("Student_Identifier"));
                    hash.put("Frist_Name", object.getString("Frist_Name"));
                    hash.put("Middle_Name", object.getString("Middle_Name"));
                    hash.put("Last_Name", object.getString("Last_Name"));
                    listOfStudent.add(hash);
                }
            } else {
                // With no students, setStudent is not called, so the student dropdown keeps the
                // previous classroom's names and listener.
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }

            if (listOfStudent.size() > 0) {
                setStudent();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Terms come from the cached JSON in preferences. Each keeps its name and raw begin and end
     * dates for the term picker.
     */
    private void getSchoolTerm() {
        listOfSchoolTerm.clear();
        try {
            // Any failure while reading or parsing the cache is reported with the term-failure
            // message, and terms read before the error are still kept.
            JSONArray jsonArray = new JSONArray(pref.getTermCache());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, String> hash = new HashMap<>();
                hash.put("Term_Name", object.getString("Term_Name"));
                hash.put("Begin_Date", object.getString("Begin_Date"));
                hash.put("End_Date", object.getString("End_Date"));
                listOfSchoolTerm.add(hash);

            }
            if (listOfSchoolTerm.size() > 0) {
                setSchoolTerm();
            }
        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
    }

    private void setComments()
    {
        // Only a non-empty description list installs a filter and listener. An empty result leaves
        // the previous ones in place.
        if((listOfComments!=null) && (listOfComments.size()!=0))
        {
            // A snapshot of the descriptions at this moment is used to turn the picked text into
            // commentsIndex. A later submit installs a new snapshot.
            final List<String> list=new ArrayList<>(listOfComments);
            setDropdownFilter(spnComments,imgComments, listOfComments);


            spnComments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Typed text that is not in the snapshot gives -1, and setData then shows all
                    // bills again.
                    commentsIndex = list.indexOf(spnComments.getText().toString());
                    if (listOfBills.size() > 0) {
                        for (int i = 0; i < listOfBills.size(); i++) {
                            HashMap<String, String> hash = listOfBills.get(i);
                            // Switching the description filter unticks every bill, so ticks made
                            // under one filter are not sent by mistake under another.
                            hash.put("isSelected", "false");
                            listOfBills.set(i, hash);
                        }
                    }
                    setData();
                }
            });
        }
    }

    private void setSchoolTerm() {
        // Term names are gathered in listOfSchoolTerm order, so a name's position matches its term
        // entry.
        List<String> list = new ArrayList<>();
        for (HashMap<String, String> hash : listOfSchoolTerm) {
            list.add(hash.get("Term_Name"));
        }
        // The dropdown gets list, while the pick handler looks names up in the separate copy
        // list1.
        final List<String> list1=new ArrayList<>(list);
        setDropdownFilter(spnSchoolTerm,imgSchoolTerm, list);

        spnSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A name the user typed that is not a term gives -1, and both date fields stay
                // unchanged.
                schoolTermIndex = list1.indexOf(spnSchoolTerm.getText().toString());
                if (schoolTermIndex > -1) {
                    // Term dates are stored in the server form and are converted to the display
                    // form that the submit checks accept.
                    String strStartDate = Utils.getDateForAPP(getText(listOfSchoolTerm.get(schoolTermIndex).get("Begin_Date")));
                    String strEndDate = Utils.getDateForAPP(getText(listOfSchoolTerm.get(schoolTermIndex).get("End_Date")));
                    etStartDate.setText(strStartDate);
                    etEndDate.setText(strEndDate);
                }
            }
        });

    }

    private void setClassroom() {

        // Names are appended without clearing first, so this relies on listClassroom being empty
        // when getClassroom first calls it.
        for (HashMap<String, String> hash : listOfClassroom) {
            listClassroom.add(hash.get("Classroom_Name"));
        }
        setDropdownFilter(spnClassroom,imgClassroom, listClassroom);
        spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The lookup reads listClassroom at click time, so it follows any in-place branch
                // refilling. It returns the first match when two classrooms share a name.
                classroomIndex = listClassroom.indexOf(spnClassroom.getText().toString());
                llayout.removeAllViews();
                if (classroomIndex > -1) {
                    getStudent();
                }
            }
        });
    }

    private void setStudent() {
        // Students are sorted by first name with String.compareTo, so the order is case-sensitive
        // and uppercase sorts before lowercase. Later indexOf results point into this sorted
        // order.
        Collections.sort(listOfStudent, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> hashMap, HashMap<String, String> hashTwo) {
                return hashMap.get("Frist_Name").compareTo(hashTwo.get("Frist_Name"));
            }
        });
        List<String> list = new ArrayList<>();
        for (HashMap<String, String> hash : listOfStudent) {
            list.add(hash.get("Frist_Name") + " " + hash.get("Last_Name"));
        }
        final List<String> list1=new ArrayList<>(list);
        setDropdownFilter(spnStudent,imgStudent, list);

        spnStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Display names join first and last name with a space. If two students are both
                // "Ann Lee", indexOf returns the first of them.
                studentIndex = list1.indexOf(spnStudent.getText().toString());
            }
        });
    }

    private View.OnClickListener btnsendNotificaiton =new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The selection is rebuilt from the current flags on every tap, so ticks undone since
            // the last send are not carried over.
            listOfSelectStudents.clear();
            for (int i = 0; i < listOfBills.size(); i++) {
                // The flag is always a lowercase string written by this class, either "true" or
                // "false".
                if (listOfBills.get(i).get("isSelected").equalsIgnoreCase("true")) {
                    listOfSelectStudents.add(listOfBills.get(i));
                }
            }
            Log.w("Size of Selected Stud", String.valueOf(listOfSelectStudents.size()));
            if (listOfSelectStudents.size() > 0) {
                try {
                    JSONObject object = new JSONObject();
                    // The payload has one item per ticked bill, holding its ledger identifier and
                    // its chosen route as the notification type.
                    object.put("Trasaction_Type", "Student Bill");
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < listOfSelectStudents.size(); i++) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("General_Ledger_Identifier", listOfSelectStudents.get(i).get("General_Ledger_Identifier"));
                        jsonObject.put("Notification_Type", listOfSelectStudents.get(i).get("Route"));
                        // The single visibility box sets the Status of every item. Two ticked
                        // bills are both sent as Active or both as Inactive.
                        if (chkVisible.isChecked()) {
                            jsonObject.put("Status", "Active");
                        } else {
                            jsonObject.put("Status", "Inactive");
                        }
                        jsonArray.put(jsonObject);
                    }
                    object.put("Items", jsonArray);

                    // An activity-log entry for this user and action is sent with the request.
                    object.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Resend Bill Notification"));

                    Log.w("Size of array", jsonArray.toString());
                    // Any JSON error while building the payload is only printed, and nothing is
                    // sent.
                    sendDataToServer(object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With no ticked bills no request is made, only a prompt to select one.
                Utils.showToast(getActivity(), getString(R.string.select_bill));
            }
        }
    };

    private void sendDataToServer(JSONObject object) {
        HashMap<String,String> hashList = new HashMap<>();
        // The JSON payload travels as a string under the "body" key of the POST parameters.
        hashList.put("url",Constant.URL+"resend_bill_receipt");
        hashList.put("body",object.toString());
        new ParseController(getActivity(), ParseController.HttpMethod.POST, hashList, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // The success alert shows the server text. The state is then cleared, so a second
                // tap on send finds no bills until the user submits again.
                displaySuccessAlert(result);
                // After a successful send, the rows, bills, student text and student pick are
                // cleared. isSelected keeps its value, so the next select-all tap may deselect.
                llayout.removeAllViews();
                listOfSelectStudents.clear();
                listOfBills.clear();
                spnStudent.setText("");
                studentIndex = -1;
            }

            @Override
            public void onFailed(String respose)
            {
                displayErrorAlert(respose);
            }
        });
    }

    private void setData() {
        // Rows are rebuilt from scratch on every call, so the widgets always reflect listOfBills,
        // including select-all and filter changes.
        llayout.removeAllViews();
        // Bills are sorted by description in place before any row is tagged, so each row's tag is
        // its bill's position after sorting. Rows with the same description therefore sit
        // together.
        Collections.sort(listOfBills, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> hashMap, HashMap<String, String> hashTwo) {
                return hashMap.get("Transaction_Description").compareTo(hashTwo.get("Transaction_Description"));
            }
        });
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        Log.w("Size of Bills", String.valueOf(listOfBills.size()));
        // Here all bills are drawn. The other branch filters by the comment text currently in the
        // dropdown, not by commentsIndex itself.
        if (commentsIndex == -1) {
            for (int i = 0; i < listOfBills.size(); i++) {
                final View view = inflater.inflate(R.layout.rowresendbillnotification, llayout, false);
                HashMap<String, String> hashMap = listOfBills.get(i);
                TextView tvName = (TextView) view.findViewById(R.id.tvname);
                TextView tvDueDate = (TextView) view.findViewById(R.id.tvduedate);
                TextView tvAmount = (TextView) view.findViewById(R.id.tvamount);
                TextView tvComments = (TextView) view.findViewById(R.id.tvcomment);
                final Spinner spRoute = (Spinner) view.findViewById(R.id.sproute);
                final CheckBox tbSelect = (CheckBox) view.findViewById(R.id.tbSelect);
                // Each row gets its own route adapter from the selectroute array, so its spinner
                // choice is independent of other rows.
                ArrayAdapter<String> routeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.selectroute));
                routeAdapter.setDropDownViewResource(R.layout.spinner_item);
                spRoute.setAdapter(routeAdapter);
                String strDueDate = hashMap.get("Due_Date");
                tvDueDate.setText(getTextDesk(Utils.getDateForAPP(strDueDate)));
                // The amount shown is the original amount with its currency symbol, not the
                // outstanding Amount field.
                tvAmount.setText(hashMap.get("Currency_Short_Symbol") + " " + getTextDesk(hashMap.get("Original_Amount")));
                tvComments.setText(getTextDesk(hashMap.get("Transaction_Description")));
                tvName.setText(getText(hashMap.get("Name")));

                // The tick is restored before its listener is attached, so restoring it never
                // writes back into listOfBills.
                if (hashMap.get("isSelected").equalsIgnoreCase("false")) {
                    tbSelect.setChecked(false);
                } else {
                    tbSelect.setChecked(true);
                }
                // A Spinner reports its first selection once it is laid out, so it is first moved
                // to the bill's stored Route when that is one of the selectroute entries.
                int routePos = routeAdapter.getPosition(hashMap.get("Route"));
                if (routePos > -1) {
                    spRoute.setSelection(routePos);
                }
                spRoute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view1, int position, long id) {
                        // The row's tag is its index in listOfBills. It is set before the row is
                        // added, so it exists by the time any callback runs.
                        int pos = (int) view.getTag();
                        HashMap<String, String> hash = listOfBills.get(pos);
                        hash.put("Route", spRoute.getSelectedItem().toString());
                        listOfBills.set(pos, hash);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // Ticking a row writes "true" or "false" straight into the bill's map, and send
                // reads that value.
                tbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int pos = (int) view.getTag();
                        HashMap<String, String> hash = listOfBills.get(pos);
                        hash.put("isSelected", "" + isChecked);
                        listOfBills.set(pos, hash);
                    }
                });
                // The tag is set after the listeners are created but before any user event can
                // reach them.
                view.setTag(i);
                llayout.addView(view);
            }
        } else {

            for (int i = 0; i < listOfBills.size(); i++) {
                // Only bills whose description exactly matches the dropdown text are drawn, but
                // tags still hold positions in the full list. For sorted descriptions A, B, B with
                // filter B, the rows are tagged 1 and 2.
                if (listOfBills.get(i).get("Transaction_Description").equals(spnComments.getText().toString())) {
                    final View view = inflater.inflate(R.layout.rowresendbillnotification, llayout, false);
                    HashMap<String, String> hashMap = listOfBills.get(i);
                    TextView tvName = (TextView) view.findViewById(R.id.tvname);
                    TextView tvDueDate = (TextView) view.findViewById(R.id.tvduedate);
                    TextView tvAmount = (TextView) view.findViewById(R.id.tvamount);
                    TextView tvComments = (TextView) view.findViewById(R.id.tvcomment);
                    final Spinner spRoute = (Spinner) view.findViewById(R.id.sproute);
                    final CheckBox tbSelect = (CheckBox) view.findViewById(R.id.tbSelect);
                    ArrayAdapter<String> routeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.selectroute));
                    routeAdapter.setDropDownViewResource(R.layout.spinner_item);
                    spRoute.setAdapter(routeAdapter);
                    String strDueDate = hashMap.get("Due_Date");
                    tvDueDate.setText(Utils.getDateForAPP(getTextDesk(strDueDate)));
                    tvAmount.setText(hashMap.get("Currency_Short_Symbol") + " " + getTextDesk(hashMap.get("Original_Amount")));
                    tvComments.setText(getTextDesk(hashMap.get("Transaction_Description")));
                    tvName.setText(getText(hashMap.get("Name")));

                    if (hashMap.get("isSelected").equalsIgnoreCase("false")) {
                        tbSelect.setChecked(false);
                    } else {
                        tbSelect.setChecked(true);
                    }
                    int routePos = routeAdapter.getPosition(hashMap.get("Route"));
                    if (routePos > -1) {
                        spRoute.setSelection(routePos);
                    }
                    spRoute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view1, int position, long id) {
                            int pos = (int) view.getTag();
                            HashMap<String, String> hash = listOfBills.get(pos);
                            hash.put("Route", spRoute.getSelectedItem().toString());
                            listOfBills.set(pos, hash);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    tbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            int pos = (int) view.getTag();
                            HashMap<String, String> hash = listOfBills.get(pos);
                            hash.put("isSelected", "" + isChecked);
                            listOfBills.set(pos, hash);
                        }
                    });
                    // The full-list index keeps the write-backs correct even though only some
                    // bills are shown.
                    view.setTag(i);
                    llayout.addView(view);
                }
            }
        }
    }

    private void linkFromOtherUI()
    {
        // Another screen can open this fragment with a "Created_Datetime" argument. Both range
        // ends then become that one day, and the user still has to pick a classroom and submit.
        Bundle bundle=getArguments();
        if( bundle!= null && bundle.containsKey("Created_Datetime"))
        {
            // The value is converted for display, which is the form the submit validation and
            // parsing expect.
            etStartDate.setText(Utils.getFormatDateAPP(bundle.getString("Created_Datetime")));
            etEndDate.setText(Utils.getFormatDateAPP(bundle.getString("Created_Datetime")));
        }
    }

}
