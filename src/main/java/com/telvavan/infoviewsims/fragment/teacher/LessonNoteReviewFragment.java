/*
 * Lets a user look up teacher lesson notes for a date range and review them. The user filters by
 * subject and optionally by teacher, branch, classroom or student, and initUI wires every view and
 * listener before getData fills the dropdown label lists. submit sends a GET request and sorts the
 * returned records into pending, approved and rejected lists, and setData renders one of those
 * lists as checkable rows. mainlist holds the rows on screen and carries each row's "isChecked"
 * flag; select-all, copy and generate-link all read that flag. listOfExport is a second copy of
 * the same rows, used by the CSV export. Each label list (listClassroom, listTeacher and so on) is
 * built in the same order as its model list, so a label's index also finds its record.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.LessonNoteDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.restapi.ParseController.HttpMethod;
import com.telvavan.infoviewsims.utils.Utils;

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

public class LessonNoteReviewFragment extends BaseFragment {
    private EditText etStartDate, etEndDate;
    private CheckBox chkSelectAll;
    private RadioButton rbPending, rbApproved, rbRejected;
    /**
     * strStateStatus is read by position when records are sorted: index 0 matches pending notes, 1
     * approved and 2 rejected; strSubj[0] is the prompt shown when no valid subject is chosen.
     */
    private String[] strClass, strTerm, strTeacher, strSubj, strStateStatus;
    private AutoCompleteTextView spClassroom, spSubject, spTeacher, spTerm, spStudent,spBranch;
    private RelativeLayout relBranch;
    private LinearLayout llItems;
    private UserPreference pref;

    /**
     * Branch, subject, term and teacher data are copied from the static lists on the model classes
     * when the fragment is constructed, so refilling those statics later does not change this
     * screen.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String, String>>(
            SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * masterListOfClassroom keeps every classroom loaded by getData, while listofClassRoom holds
     * the subset for the chosen branch; the branch listeners rebuild the subset from the master
     * copy.
     */
    private ArrayList<ClassRoom> masterListOfClassroom = new ArrayList<ClassRoom>();
    /**
     * This initial copy is replaced in getData, which runs before any listener can read it.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<ClassRoom>(ClassRoom.listOfClassRoom);
    private ArrayList<HashMap<String, String>> listofSubjects = new ArrayList<HashMap<String, String>>(
            Course.listofSubjects);
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>(
            SchoolTerm.listOfSchoolTerm);
    private ArrayList<Teacher> listofTeacher = new ArrayList<Teacher>(Teacher.listofTeacher);

    /**
     * listOfStudent is filled per classroom by getStudent and stays index-aligned with the labels
     * in listStudent.
     */
    private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<>();
    /**
     * The three status lists are cleared at the start of each submit and refilled from the
     * response; setData displays one of them at a time.
     */
    private ArrayList<HashMap<String, String>> listOfPendingItems = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listOfRejectedItems = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listOfApprovedItems = new ArrayList<HashMap<String, String>>();
    /**
     * mainlist is null until the first result is shown and again at the start of each submit; the
     * action buttons check for null and show the fail_record message instead.
     */
    private ArrayList<HashMap<String, String>> mainlist;
    /**
     * listOfExport is set and cleared together with mainlist, so it is non-null whenever mainlist
     * is.
     */
    private ArrayList<HashMap<String, String>> listOfExport;
    /**
     * The label lists are handed to setDropdownFilter once in initUI and are only cleared and
     * refilled in place afterwards, never reassigned.
     */
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listSchoolTerm = new ArrayList<>();
    private List<String> listTeacher = new ArrayList<>();
    private List<String> listSubject = new ArrayList<>();
    private List<String> listStudent = new ArrayList<>();
    private int termId = 0, teacherId = 0, classId = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Factory that attaches the given bundle as the fragment's arguments.
     */
    public static LessonNoteReviewFragment getInstance(Bundle bundle) {
        LessonNoteReviewFragment fragment = new LessonNoteReviewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUI runs before pref is created, which is fine because pref is only read inside click
        // handlers; getData comes last because it fills the label lists that initUI already passed
        // to the dropdowns.
        View view = inflater.inflate(R.layout.lessonnotereview, container, false);
        initUI(view);
        mContext = getActivity();
        pref = new UserPreference(getActivity());
        getData();
        return view;
    }

    /**
     * Finds every view, attaches the dropdown filters and date pickers, and registers the click
     * handlers for the status radio buttons, select-all, generate link, copy and export, plus the
     * branch listeners that narrow the classroom list.
     */
    private void initUI(View view) {

        relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);

        view.findViewById(R.id.btnsubmit).setOnClickListener(mBtnClickListener);

        llItems = (LinearLayout) view.findViewById(R.id.llayout);

        spTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        spClassroom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
        spSubject = (AutoCompleteTextView) view.findViewById(R.id.spcourse);
        spTeacher = (AutoCompleteTextView) view.findViewById(R.id.spteacher);
        spStudent = (AutoCompleteTextView) view.findViewById(R.id.spstudent);

        rbApproved = (RadioButton) view.findViewById(R.id.rbapproved);
        rbPending = (RadioButton) view.findViewById(R.id.rbpending);
        rbRejected = (RadioButton) view.findViewById(R.id.rbrejected);

        etStartDate = (EditText) view.findViewById(R.id.etstartdate);
        etEndDate = (EditText) view.findViewById(R.id.etenddate);

        ImageView imgStartDate = (ImageView) view.findViewById(R.id.imgstartdate);
        ImageView imgEndDate = (ImageView) view.findViewById(R.id.imgenddate);

        imgStartDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);

        // The string arrays come from resources, so the status labels in state_status must match
        // the Lesson_Note_Status values the server returns, compared without regard to case.
        strClass = getResources().getStringArray(R.array.classroom);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strTeacher = getResources().getStringArray(R.array.selectteacher);
        strSubj = getResources().getStringArray(R.array.selectsubject);
        strStateStatus = getResources().getStringArray(R.array.state_status);

        ImageView imgClassroom = (ImageView) view.findViewById(R.id.imgclassroom);
        ImageView imgCourse = (ImageView) view.findViewById(R.id.imgcourse);
        ImageView imgTeacher = (ImageView) view.findViewById(R.id.imgteacher);
        ImageView imgSchoolTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
        ImageView imgStudent = (ImageView) view.findViewById(R.id.imgstudent);

        // Each dropdown gets its label list and its arrow image; the lists are still empty here
        // and are filled by getData and by the classroom and branch listeners.
        setDropdownFilter(spClassroom, imgClassroom, listClassroom);
        setDropdownFilter(spSubject, imgCourse, listSubject);
        setDropdownFilter(spTeacher, imgTeacher, listTeacher);
        setDropdownFilter(spTerm, imgSchoolTerm, listSchoolTerm);
        setDropdownFilter(spStudent, imgStudent, listStudent);

        setDropdownFilter(spBranch,imgBranch,listBranch);

        view.findViewById(R.id.btnsubmit).setOnClickListener(mBtnClickListener);
        setTitle(getString(R.string.lessonnotereview));

        // Each status radio button redraws the rows from its own list; the isChecked flags survive
        // the switch because setData copies the list of map references, not the maps themselves.
        rbRejected.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (rbRejected.isChecked()) {
                    setData(listOfRejectedItems);
                }
            }
        });

        rbApproved.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (rbApproved.isChecked()) {
                    setData(listOfApprovedItems);
                }
            }
        });

        rbPending.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (rbPending.isChecked()) {
                    setData(listOfPendingItems);
                }
            }
        });

        chkSelectAll = (CheckBox) view.findViewById(R.id.chkselectall);
        // Select-all writes the same flag into every map on screen and then redraws the rows so
        // each row checkbox shows the new value.
        chkSelectAll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mainlist != null) {
                    for (int i = 0; i < mainlist.size(); i++) {
                        HashMap<String, String> map = mainlist.get(i);

                        if (chkSelectAll.isChecked()) {
                            map.put("isChecked", "true");
                        } else {
                            map.put("isChecked", "false");
                        }

                        // The map is the same object already held at index i, and it is also held
                        // by the status list it came from, so the flag change shows up there as
                        // well.
                        mainlist.set(i, map);
                    }

                    setData(mainlist);
                }
            }
        });

        // Generate link needs at least one checked row and a receiver address that passes
        // Utils.isValidEmail; only then does it call generateLink and close the dialog.
        view.findViewById(R.id.btngeneratelink).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mainlist != null) {

                    boolean isClicked = false;
                    for (HashMap<String, String> map : mainlist) {
                        // Every map built in submit starts with "isChecked" set to "false", so
                        // this lookup has a value to compare.
                        if (map.get("isChecked").equalsIgnoreCase("true")) {
                            isClicked = true;
                            break;
                        }
                    }

                    if (isClicked) {

                        final Dialog dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // The generate-link and export actions both use the
                        // selectexportreporttypedialog layout, with its receiver-address field and
                        // submit and close buttons.
                        dialog.setContentView(R.layout.selectexportreporttypedialog);

                        final EditText edtReceiver = (EditText) dialog.findViewById(R.id.edtreceiver_email);

                        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                if (mainlist != null) {
                                    if (Utils.isValidEmail(edtReceiver.getText().toString())) {
                                        generateLink(edtReceiver.getText().toString());
                                        dialog.dismiss();
                                    } else
                                        Utils.showToast(getActivity(), getString(R.string.invalid_email));
                                } else
                                    Utils.showToast(getActivity(),
                                            getString(R.string.fail_record));
                            }
                        });

                        dialog.findViewById(R.id.btnclose).setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        // The window size is set after show so that the dialog spans the full
                        // width of the screen and is only as tall as its content.
                        dialog.show();
                        Window window = dialog.getWindow();
                        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    } else {
                        Utils.showToast(getActivity(), "Select at least one record");
                    }
                } else
                    Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        });

        // Copy opens the lesson note editor with the checked rows, through copyToCreate, and only
        // when at least one row is checked.
        view.findViewById(R.id.btncopy).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mainlist != null) {

                    boolean isClicked = false;
                    for (HashMap<String, String> map : mainlist) {
                        if (map.get("isChecked").equalsIgnoreCase("true")) {
                            isClicked = true;
                            break;
                        }
                    }

                    if (isClicked)
                        copyToCreate();
                    else
                        Utils.showToast(getActivity(), "Select at least one record");
                } else
                    Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        });

        // Export skips the email check: the address is passed as typed, and exportCSV falls back
        // to the school email when it is blank; the whole displayed list is exported, checked or
        // not.
        view.findViewById(R.id.btnexport).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.selectexportreporttypedialog);

                final EditText edtReceiver = (EditText) dialog.findViewById(R.id.edtreceiver_email);

                dialog.findViewById(R.id.btnsubmit).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (mainlist != null) {
                            exportCSV(edtReceiver.getText().toString());
                            dialog.dismiss();
                        } else
                            Utils.showToast(getActivity(),
                                    getString(R.string.fail_record));
                    }
                });

                dialog.findViewById(R.id.btnclose).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
                Window window = dialog.getWindow();
                window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
        });

        // The branch row appears only when at least one branch exists, and with exactly one branch
        // its name is filled in.
        if (listOfBranch.size() > 0)
            relBranch.setVisibility(View.VISIBLE);

        if (listBranch.size() == 1)
            spBranch.setText(listBranch.get(0));

        // Choosing a branch clears the classroom and student picks and their student data, then
        // rebuilds listofClassRoom from the master list. It keeps only the classrooms whose branch
        // identifier equals the branch's Branch_Identifier, ignoring case.
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                spClassroom.setText("");
                spStudent.setText("");

                listOfStudent.clear();
                listStudent.clear();

                String branch = spBranch.getText().toString();
                int index = listBranch.indexOf(branch);
                // The branch name's position in listBranch is used as the index into listOfBranch,
                // because both lists hold the branches in the same order.
                String branchIdentifier = listOfBranch.get(index).get("Branch_Identifier");

                if (listBranch.contains(branch)) {
                    // Only keep the classrooms of the selected branch
                    listofClassRoom.clear();
                    for (ClassRoom cRoom : masterListOfClassroom) {

                        if (branchIdentifier.equalsIgnoreCase(cRoom.getBranch_identifier()))
                            listofClassRoom.add(cRoom);
                    }

                    // Classrooms are sorted by name, ignoring case and surrounding spaces; for
                    // example "b 2", " A1" and "c" sort as " A1", "b 2", "c".
                    Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {

                        @Override
                        public int compare(ClassRoom lhs, ClassRoom rhs) {
                            return lhs.getClassroom_Name().toLowerCase().trim()
                                    .compareTo(rhs.getClassroom_Name().toLowerCase().trim());
                        }
                    });

                    // setSpClassRoom rebuilds the labels from the filtered list, which keeps each
                    // label index pointing at the right ClassRoom.
                    setSpClassRoom();
                }
            }
        });

        // Only the afterTextChanged hook does work: emptying the branch text brings back every
        // classroom.
        spBranch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the branch restores the full classroom list
                if(editable.toString().trim().length()==0){
                    listOfStudent.clear();
                    listStudent.clear();
                    listofClassRoom.clear();
                    // A fresh copy is made so that a later clear on the working list cannot empty
                    // the master list.
                    listofClassRoom=new ArrayList<>(masterListOfClassroom);

                    Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {

                        @Override
                        public int compare(ClassRoom lhs, ClassRoom rhs) {
                            return lhs.getClassroom_Name().toLowerCase().trim()
                                    .compareTo(rhs.getClassroom_Name().toLowerCase().trim());
                        }
                    });

                    setSpClassRoom();
                }
            }
        });
    }

    /**
     * Loads the term, classroom, subject and teacher labels from the copied data. Classrooms come
     * from ClassRoom.filterBranch for the branch list, and that result becomes both the working
     * and the master list; terms and teachers are only set up when their lists are non-empty.
     */
    private void getData() {
        if (listOfSchoolTerm.size() > 0)
            setSchoolTermSpinner();

        listofClassRoom = new ArrayList<ClassRoom>(ClassRoom.filterBranch(listOfBranch));
        masterListOfClassroom = new ArrayList<ClassRoom>(listofClassRoom);
        setSpClassRoom();
        setSpSubject();

        if (listofTeacher.size() > 0)
            setSpTeacher();
    }

    /**
     * Only the submit button is routed through this listener.
     */
    private OnClickListener mBtnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnsubmit) {
                submit();
            }
        }
    };

    /**
     * Checks are made in order: start date entered, end date entered, subject text matching a
     * known subject, both dates valid for Utils.chkUIDateIsValid, and start not after end. Only
     * then are the old results cleared and the GET request sent. A failing check shows a toast and
     * sends nothing.
     */
    private void submit() {
        String etstrStart = etStartDate.getText().toString().trim();
        String etstrEnd = etEndDate.getText().toString().trim();

        if (etstrStart.trim().length() == 0)
            Utils.showToast(getActivity(), getString(R.string.enter) + " "
                    + getString(R.string.start_date));

        else if (etstrEnd.trim().length() == 0)
            Utils.showToast(getActivity(), getString(R.string.enter) + " "
                    + getString(R.string.end_date));

        else if (!listSubject.contains(spSubject.getText().toString()))
            Utils.showToast(getActivity(), strSubj[0]);

        else {
            try {
                if (!Utils.chkUIDateIsValid(etstrStart)) {
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                    etStartDate.requestFocus();
                    return;
                }
                if (!Utils.chkUIDateIsValid(etstrEnd)) {
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                    etEndDate.requestFocus();
                    return;
                }
                // Both fields are parsed as dd/MM/yyyy; compareTo returns a value above zero only
                // when the start is later, so equal start and end dates are accepted.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                Date startdate = sdf.parse(etstrStart);
                Date enddate = sdf.parse(etstrEnd);
                if (startdate.compareTo(enddate) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }
                String start = Utils.sendDateToApi(etstrStart);
                String end = Utils.sendDateToApi(etstrEnd);

                // Old results are dropped before the request so that rows from an earlier search
                // cannot mix with new ones, and the action buttons report fail_record until the
                // new data arrives.
                listOfApprovedItems.clear();
                listOfRejectedItems.clear();
                listOfPendingItems.clear();
                mainlist = null;
                listOfExport = null;

                llItems.removeAllViews();

                String strClass = spClassroom.getText().toString();
                String strTeacher = spTeacher.getText().toString();
                String strSubject = spSubject.getText().toString();
                String strStudent = spStudent.getText().toString();

                // The query always holds both dates in the API format from Utils.sendDateToApi.
                // Each filter below is added only when the dropdown text exactly matches a label,
                // and the label's index picks the identifier from the parallel model list.
                String url = "teacher/lesson_notes?start_date=" + start + "&end_date=" + end;

                // The subject check above has already passed, so course_id is added on every
                // request that reaches this point.
                if (listSubject.contains(strSubject)) {
                    int index = listSubject.indexOf(strSubject);
                    String subId = listofSubjects.get(index).get("Course_Identifier");
                    url += "&course_id=" + subId;
                }

                // listTeacher is built in listofTeacher order, so a teacher label at index 3 maps
                // to listofTeacher.get(3) and its Teacher_Identifier.
                if (listTeacher.contains(strTeacher)) {
                    int index = listTeacher.indexOf(strTeacher);
                    String teacherId = listofTeacher.get(index).getTeacher_Identifier();
                    url += "&teacher_id=" + teacherId;
                }

                // A selected student takes precedence over the classroom filter
                if (listStudent.contains(strStudent)) {
                    int index = listStudent.indexOf(strStudent);
                    String studentId = listOfStudent.get(index).get("Student_Identifier");
                    url += "&student_id=" + studentId;
                } else if (listClassroom.contains(strClass)) {
                    int index = listClassroom.indexOf(strClass);
                    // listofClassRoom is the branch-filtered list that setSpClassRoom used to
                    // build listClassroom, so the two indexes agree.
                    String classroomId = listofClassRoom.get(index).getClassroom_identifier();
                    url += "&class_id=" + classroomId;
                }

                Map<String, String> map = new HashMap<>();
                // The full request address goes to ParseController under the "url" key, and the
                // response arrives through the listener as a string.
                map.put("url", Constant.URL + url);
                new ParseController(getActivity(), HttpMethod.GET, map, true,
                        getString(R.string.loading), new AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            // The response must be a JSON array of note records; each record
                            // becomes a string map, and any parse error or missing required key
                            // ends in the catch block, which shows the raw response.
                            JSONArray arr = new JSONArray(result);
                            if (arr.length() > 0) {
                                JSONObject json;
                                HashMap<String, String> map;
                                for (int i = 0; i < arr.length(); i++) {
                                    json = arr.getJSONObject(i);
                                    // getString throws when a key is missing, while the optString
                                    // keys below fall back to an empty string, so only those four
                                    // fields may be absent.
                                    map = new HashMap<String, String>();
                                    map.put("Status", json.getString("Teacher_Lesson_Status"));
                                    map.put("Teacher_Identifier", json.getString("Teacher_Identifier"));
                                    map.put("Teacher_Lesson_Identifier", json.getString("Teacher_Lesson_Identifier"));
                                    map.put("Teacher_First_Name", json.getString("Teacher_First_Name"));
                                    map.put("Teacher_Middle_Name", json.getString("Teacher_Middle_Name"));
                                    map.put("Teacher_Last_Name", json.getString("Teacher_Last_Name"));
                                    map.put("Teacher_Lesson_Note_Identifier", json.getString("Teacher_Lesson_Note_Identifier"));
                                    map.put("Start_Date", json.getString("Start_Date"));
                                    map.put("End_Date", json.getString("End_Date"));
                                    map.put("Start_Time", json.getString("Start_Time"));
                                    map.put("End_Time", json.getString("End_Time"));
                                    map.put("Num_Of_Rolls", json.getString("Num_Of_Rolls"));
                                    map.put("Lesson_Objectives", json.getString("Lesson_Objectives"));
                                    map.put("Teacher_Activity", json.getString("Teacher_Activity"));
                                    map.put("Aspect", json.getString("Aspect"));
                                    map.put("Topic", json.getString("Topic"));
                                    map.put("Sub_Topic", json.getString("Sub_Topic"));
                                    map.put("Core_Points", json.getString("Core_Points"));
                                    map.put("Reference_Material", json.getString("Reference_Material"));
                                    map.put("Notes_Visible_to_Parents", json.getString("Notes_Visible_to_Parents"));
                                    map.put("Approval_By", json.getString("Approval_By"));
                                    map.put("Approval_Datetime", json.getString("Approval_Datetime"));
                                    map.put("Classroom_Identifier", json.optString("Classroom_Identifier"));
                                    map.put("School_Term_Identifier", json.optString("School_Term_Identifier"));
                                    map.put("Course_Identifier", json.optString("Course_Identifier"));
                                    map.put("Student_Identifier", json.optString("Student_Identifier"));
                                    map.put("Evaluation_Comment", json.getString("Evaluation_Comment"));
                                    map.put("Created_By", json.getString("Created_By"));
                                    map.put("Updated_By", json.getString("Updated_By"));

                                    map.put("Lesson_Note_Status", json.getString("Lesson_Note_Status"));
                                    map.put("Course_Name", json.getString("Course_Name"));
                                    // Every record starts unchecked, which the checkbox code and
                                    // the "select at least one" checks rely on.
                                    map.put("isChecked", "false");

                                    // A record linked to a classroom lesson takes its Tools,
                                    // Week_Number, URL, School_Term_Identifier and classroom name
                                    // from the classroom-lesson fields.
                                    if (getText(json.getString("Classroom_Lesson_Identifier")).length() > 0) {
                                        map.put("Classroom_Lesson_Identifier", json.getString("Classroom_Lesson_Identifier"));
                                        map.put("Tools", json.getString("Classroom_Lesson_Tools"));
                                        map.put("Week_Number", json.getString("Classroom_Lesson_Week_Number"));
                                        map.put("URL", json.getString("Classroom_Lesson_S3_URL"));
                                        map.put("Classroom_Identifier", json.getString("Classroom_Identifier"));
                                        map.put("School_Term_Identifier", json.getString("Classroom_Lesson_School_Term_Identifier"));
                                        map.put("Classroom_Name", json.getString("Classroom_Name"));
                                    }

                                    // A record linked to a student lesson overwrites the same keys
                                    // with the student-lesson fields; because this block runs
                                    // second, the student values win when both links are present.
                                    if (getText(json.getString("Student_Lesson_Identifier")).length() > 0) {
                                        map.put("Student_Lesson_Identifier", json.getString("Student_Lesson_Identifier"));
                                        map.put("Tools", json.getString("Student_Lesson_Tools"));
                                        map.put("Week_Number", json.getString("Student_Lesson_Week_Number"));
                                        map.put("URL", json.getString("Student_Lesson_S3_URL"));
                                        map.put("Student_Identifier", json.getString("Student_Identifier"));
                                        map.put("School_Term_Identifier", json.getString("Student_Lesson_School_Term_Identifier"));
                                        map.put("Student_First_Name", json.getString("Student_First_Name"));
                                        map.put("Student_Middle_Name", json.getString("Student_Middle_Name"));
                                        map.put("Student_Last_Name", json.getString("Student_Last_Name"));
                                    }

                                    // Status matching ignores case, and a record whose status
                                    // matches none of the three labels is kept in no list and
                                    // never shown.
                                    if (map.get("Lesson_Note_Status").equalsIgnoreCase(strStateStatus[0]))
                                        listOfPendingItems.add(map);

                                    if (map.get("Lesson_Note_Status").equalsIgnoreCase(strStateStatus[1]))
                                        listOfApprovedItems.add(map);

                                    if (map.get("Lesson_Note_Status").equalsIgnoreCase(strStateStatus[2]))
                                        listOfRejectedItems.add(map);
                                }
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.fail_record));
                            }

                            // The first non-empty list is shown, with pending before approved and
                            // approved before rejected. setChecked does not fire the radio click
                            // listeners, so setData is called here directly; when all three are
                            // empty, the rows cleared in submit stay empty.
                            if (listOfPendingItems.size() > 0) {
                                setData(listOfPendingItems);
                                rbPending.setChecked(true);
                                rbPending.setSelected(true);
                            } else if (listOfApprovedItems.size() > 0) {
                                setData(listOfApprovedItems);
                                rbApproved.setChecked(true);
                                rbApproved.setSelected(true);
                            } else if (listOfRejectedItems.size() > 0) {
                                setData(listOfRejectedItems);
                                rbRejected.setChecked(true);
                                rbRejected.setSelected(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure while reading the response, including a missing key,
                            // shows the raw response text in the error alert.
                            displayErrorAlert(result);
                        }
                    }

                    @Override
                    public void onFailed(String errorCode) {
                        // Request failures pass the error code to displayMessage; the lists stay
                        // empty from the clearing step.
                        displayMessage(errorCode);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds every row from the given list. mainlist and listOfExport become new lists that hold
     * the same map objects, so flags set on a row also change the status list the row came from.
     */
    private void setData(ArrayList<HashMap<String, String>> list) {
        llItems.removeAllViews();
        listOfExport = new ArrayList<>(list);

        mainlist = new ArrayList<HashMap<String, String>>(list);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < mainlist.size(); i++) {
            final View row = inflater.inflate(R.layout.rowlessonnotereview, llItems, false);
            // The row's position is stored as its tag, and both click handlers read it back to
            // find the row's map in mainlist.
            row.setTag(i);

            HashMap<String, String> map = mainlist.get(i);

            final CheckBox chkSelect = (CheckBox) row.findViewById(R.id.chkselect);
            TextView tvTopic = (TextView) row.findViewById(R.id.tvtopic);
            TextView tvSubTopic = (TextView) row.findViewById(R.id.tvsubtopi);
            TextView tvDuration = (TextView) row.findViewById(R.id.tvduration);
            TextView tvStatus = (TextView) row.findViewById(R.id.tvstatus);

            // The first text view shows the teacher's first, middle and last names joined by
            // spaces, and the second shows the course name.
            tvTopic.setText(getTextDesk(getText(map.get("Teacher_First_Name"))
                    + " " + getText(map.get("Teacher_Middle_Name")) + " " + getText(map.get("Teacher_Last_Name"))));
            tvSubTopic.setText(getTextDesk(map.get("Course_Name")));

            tvDuration.setText(getTextDesk(map.get("Week_Number")));
            tvStatus.setText(getTextDesk(map.get("Status")));

            // The row checkbox starts from the stored flag, which keeps selections when the same
            // list is drawn again.
            if (map.get("isChecked").equalsIgnoreCase("true"))
                chkSelect.setChecked(true);
            else
                chkSelect.setChecked(false);

            chkSelect.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    int id = (Integer) row.getTag();
                    HashMap<String, String> map = mainlist.get(id);

                    // Unchecking any row also unchecks select-all; checking the last unchecked row
                    // does not check it again.
                    if (chkSelect.isChecked()) {
                        map.put("isChecked", "true");
                    } else {
                        map.put("isChecked", "false");
                        chkSelectAll.setChecked(false);
                    }

                    mainlist.set(id, map);
                }
            });

            row.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Without the update permission the row only shows a message. With it, the
                    // row's map is passed to LessonNoteDialog, and any fragment already tagged
                    // "dialog" is removed first, so only one is open at a time.
                    if (pref.getPERMISSION_UPDATELESSONNOTES()) {
                        int id = (Integer) row.getTag();
                        HashMap<String, String> map = mainlist.get(id);
                        Bundle arg = new Bundle();
                        arg.putSerializable("map", map);
                        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        // The transaction goes on the back stack, so back closes the dialog before
                        // leaving this screen.
                        ft.addToBackStack(null);
                        LessonNoteDialog dialog = LessonNoteDialog.newInstance(arg);
                        dialog.show(ft, "dialog");
                    } else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            });

            llItems.addView(row);
        }
    }

    /**
     * Rebuilds the classroom labels from the current listofClassRoom, in the same order, and sets
     * the click handler that loads the students of the chosen classroom.
     */
    private void setSpClassRoom() {

        listClassroom.clear();
        for (ClassRoom classRoom : listofClassRoom) {
            listClassroom.add(classRoom.getClassroom_Name());
        }

        spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a classroom looks up its identifier by label index; text that matches no
                // label only clears the student labels.
                if (listClassroom.contains(spClassroom.getText().toString())) {
                    int index = listClassroom.indexOf(spClassroom.getText().toString());
                    String classroomIdentifier = listofClassRoom.get(index).getClassroom_identifier();
                    getStudent(classroomIdentifier);
                } else{
                    listStudent.clear();
                }
            }
        });
    }

    /**
     * Reads the classroom's students from Student.getStudentClassroom as a JSON array string and
     * rebuilds both student lists. An empty array leaves them empty, and a parse error is only
     * logged, also leaving them empty.
     */
    private void getStudent(String classroomIdentifier) {

        listOfStudent.clear();
        listStudent.clear();

        try {
            JSONArray array = new JSONArray(Student.getStudentClassroom(classroomIdentifier));
            listOfStudent.clear();
            listStudent.clear();
            if (array.length() > 0) {
                JSONObject json;
                for (int i = 0; i < array.length(); i++) {
                    json = array.optJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("Classroom_Name", json.optString("Classroom_Name"));
                    map.put("Student_Identifier", json.optString("Student_Identifier"));
                    // The "Frist_Name" key is spelled as the data supplies it, and the sort and
                    // label code read the same key.
                    map.put("Frist_Name", json.optString("Frist_Name"));
                    map.put("Last_Name", json.optString("Last_Name"));
                    map.put("Middle_Name", json.optString("Middle_Name"));
                    listOfStudent.add(map);
                }

                // Students are sorted by first name, ignoring case and outer spaces, before the
                // labels are built, so label index and map index stay aligned.
                Collections.sort(listOfStudent, new Comparator<HashMap<String, String>>() {

                    @Override
                    public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                        return lhs.get("Frist_Name").toLowerCase().trim()
                                .compareTo(rhs.get("Frist_Name").toLowerCase().trim());
                    }
                });
                setSpStudent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Labels are first and last name joined by a space; the middle name is not part of the label.
     */
    private void setSpStudent() {
        listStudent.clear();
        for (HashMap<String, String> map : listOfStudent) {
            listStudent.add(map.get("Frist_Name") + " " + map.get("Last_Name"));
        }
    }

    /**
     * Builds the term labels from Term_Name in list order, so a label's index finds its term map.
     */
    private void setSchoolTermSpinner() {
        listSchoolTerm.clear();
        for (HashMap<String, String> map : listOfSchoolTerm) {
            listSchoolTerm.add(map.get("Term_Name"));
        }

        // Selecting a term fills in its start and end dates
        spTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                int index = listSchoolTerm.indexOf(spTerm.getText().toString());
                String startDate = listOfSchoolTerm.get(index).get("Begin_Date");
                String endDate = listOfSchoolTerm.get(index).get("End_Date");
                String startdate = Utils.getDateForAPP(startDate);
                String enddate = Utils.getDateForAPP(endDate);
                etStartDate.setText(startdate);
                etEndDate.setText(enddate);
            }
        });

    }

    /**
     * Subject labels come from each map's "Name"; when there are no subjects the list stays empty,
     * and submit then rejects every subject entry.
     */
    private void setSpSubject() {
        listSubject.clear();

        if (listofSubjects != null && listofSubjects.size() > 0) {
            for (HashMap<String, String> map : listofSubjects) {
                listSubject.add(map.get("Name"));
            }
        }
    }

    /**
     * Teacher labels are first and last name joined by a space, in listofTeacher order.
     */
    private void setSpTeacher() {
        listTeacher.clear();

        for (Teacher teacher : listofTeacher) {
            listTeacher.add(teacher.getFrist_Name() + " " + teacher.getLast_Name());
        }
    }

    /**
     * Builds one report request from every record in listOfExport: school details, a receiver
     * address, a report name made from the two date fields, and one item per note. It POSTs the
     * report to the export endpoint. An empty list shows fail_export instead.
     */
    private void exportCSV(String email) {
        if (listOfExport.size() > 0) {
            try {

                JSONObject json = new JSONObject();
                // A school id that is not a number makes Integer.valueOf throw, which lands in the
                // outer catch, so no request is sent.
                json.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                json.put("School_Name", pref.getSchoolName());
                json.put("School_Email", pref.getSchoolEmail());

                // A blank receiver address falls back to the school email.
                if (getText(email).trim().length() > 0) {
                    json.put("Recepient_Email", email);
                } else {
                    json.put("Recepient_Email", pref.getSchoolEmail());
                }

                json.put("Report_Name", "Lesson Notes (" + etStartDate.getText().toString()
                        + " - " + etEndDate.getText().toString() + ")");

                JSONObject jObj;
                JSONArray array = new JSONArray();

                for (int i = 0; i < listOfExport.size(); i++) {

                    HashMap<String, String> map = listOfExport.get(i);

                    jObj = new JSONObject();

                    // Both record dates are converted to the screen format and then to the API
                    // format with the Utils helpers before being written into the item.
                    String startDate = Utils.getFormatDateAPP(map.get("Start_Date"));

                    String endDate = Utils.getDateForAPP(map.get("End_Date"));

                    String start = Utils.sendDateToApi(startDate);
                    String end = Utils.sendDateToApi(endDate);

                    // Name fields pass through getText before joining, so a missing part leaves
                    // extra spaces rather than failing; for example a teacher with no middle name
                    // yields first name, two spaces, last name.
                    jObj.put("Teacher", getText(map.get("Teacher_First_Name")) + " "
                            + getText(map.get("Teacher_Middle_Name")) + " "
                            + getText(map.get("Teacher_Last_Name")));

                    jObj.put("Subject", getText(map.get("Course_Name")));
                    jObj.put("Classroom", map.get("Classroom_Name"));
                    jObj.put("Student", getText(map.get("Student_First_Name")) + " "
                            + getText(map.get("Student_Middle_Name")) + " "
                            + getText(map.get("Student_Last_Name")));
                    jObj.put("Week", map.get("Week_Number"));
                    jObj.put("Start Date", getText(start));
                    jObj.put("End Date", end);
                    jObj.put("Start Time", map.get("Start_Time"));
                    jObj.put("End Time", map.get("End_Time"));
                    jObj.put("Topic", map.get("Topic"));
                    jObj.put("Sub Topic", map.get("Sub_Topic"));
                    jObj.put("Aspect", map.get("Aspect"));
                    jObj.put("Objectives", map.get("Lesson_Objectives"));
                    jObj.put("Teacher Activities", map.get("Teacher_Activity"));
                    jObj.put("Teacher - Learner Materials", map.get("Reference_Material"));
                    jObj.put("Tools", map.get("Tools"));
                    jObj.put("Core Points", map.get("Core_Points"));

                    array.put(jObj);
                }

                json.put("Items", array);

                Map<String, String> map = new HashMap<>();
                map.put("url", Constant.URL + "utility/export_data");
                map.put("body", json.toString());
                // A JSON reply with "message" shows that text, any other reply goes to
                // displayMessage, and a reply that is not a JSON object is only logged.
                new ParseController(getActivity(), HttpMethod.POST, map, true, getString(R.string.loading), new AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.has("message"))
                                Utils.showToast(getActivity(), json.getString("message"));
                            else displayMessage(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String errorCode) {
                        Utils.showToast(getActivity(), errorCode);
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
     * Sends the identifiers of the checked notes, with the school, term, type, receiver and user,
     * to the generate_lesson_notes endpoint. It builds the address from pref.getURL() rather than
     * Constant.URL.
     */
    private void generateLink(String email) {
        try {
            JSONObject json = new JSONObject();
            json.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            JSONArray array = new JSONArray();

            for (HashMap<String, String> map : mainlist) {
                if (map.get("isChecked").equalsIgnoreCase("true")) {
                    // School_Term_Identifier is written once per checked note, so the last checked
                    // note decides the value: with notes in terms 3 then 5 checked, 5 is sent. A
                    // non-numeric or empty identifier throws, the catch block runs and nothing is
                    // sent.
                    json.put("School_Term_Identifier", Integer.valueOf(map.get("School_Term_Identifier")));
                    array.put(Integer.valueOf(map.get("Teacher_Lesson_Note_Identifier")));
                }
            }

            json.put("Teacher_Lesson_Note_Identifiers", array);
            json.put("Type", "LessonNotes");

            if (email.trim().length() > 0) {
                json.put("Recepient_Email", email);
            } else {
                json.put("Recepient_Email", pref.getSchoolEmail());
            }

            json.put("User_Identifier", pref.getUserId());

            Map<String, String> map = new HashMap<>();
            map.put("url", pref.getURL() + "teacher/generate_lesson_notes");
            map.put("body", json.toString());
            new ParseController(getActivity(), HttpMethod.POST, map, true, getString(R.string.loading),
                    new AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String result) {
                            // After success the search runs again with the current filters, which
                            // rebuilds every map and so clears all checks.
                            displaySuccessAlert(result);
                            submit();
                        }

                        @Override
                        public void onFailed(String errorCode) {
                            displayErrorAlert(errorCode);
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the checked rows for LessonNoteFragment, copying fields under the second key names
     * it receives and reformatting both dates with Utils.getFormatDateAPP. It then builds a header
     * map and commits the new fragment through mCommitCallback.
     */
    private void copyToCreate() {

        HashMap<String, String> map_ = new HashMap<>();
        ArrayList<HashMap<String, String>> listToSend = new ArrayList<>();

        for (HashMap<String, String> map : mainlist) {
            if (map.get("isChecked").equalsIgnoreCase("true")) {
                // The maps are changed in place, so the added keys and reformatted dates stay in
                // the status lists that share these objects until the next submit builds new ones.
                map.put("WeekNumber", map.get("Week_Number"));
                map.put("Start_Date", Utils.getFormatDateAPP(map.get("Start_Date")));
                map.put("End_Date", Utils.getFormatDateAPP(map.get("End_Date")));
                map.put("Subtopic", map.get("Sub_Topic"));
                map.put("Objectives", map.get("Lesson_Objectives"));
                map.put("TeacherLearnerAct", map.get("Teacher_Activity"));
                map.put("TeacherLearnerMate", map.get("Reference_Material"));
                map.put("CorePoints", map.get("Core_Points"));

                listToSend.add(map);
            }
        }

        // A single selection takes its header values from the record, otherwise from the filters
        if (listToSend.size() == 1) {
            HashMap<String, String> map = listToSend.get(0);

            for (HashMap<String, String> map1 : listOfSchoolTerm) {
                if (map1.get("School_Term_Identifier").equalsIgnoreCase(map.get("School_Term_Identifier"))) {
                    map_.put("School_Term", map1.get("Term_Name"));
                    break;
                }
            }

            map_.put("Classroom", map.get("Classroom_Name"));
            map_.put("Student", getText(map.get("Student_First_Name")) + " " + getText(map.get("Student_Last_Name")));
            map_.put("Teacher", getText(map.get("Teacher_First_Name")) + " " + getText(map.get("Teacher_Last_Name")));
            map_.put("Course", map.get("Course_Name"));
        } else {
            // With several rows the header repeats the filter texts exactly as typed, so an unused
            // filter gives an empty string.
            map_.put("School_Term", spTerm.getText().toString());
            map_.put("Classroom", spClassroom.getText().toString());
            map_.put("Student", spStudent.getText().toString());
            map_.put("Teacher", spTeacher.getText().toString());
            map_.put("Course", spSubject.getText().toString());
        }

        Bundle args = new Bundle();
        args.putSerializable("map", map_);
        args.putSerializable("list", listToSend);

        LessonNoteFragment frag = LessonNoteFragment.getInstance(args);
        mCommitCallback.onFragmentCommit(frag, true);

    }

    private void exportPdf() {
    }

    /**
     * Each date button opens a new DatePickerFragment in the child fragment manager that writes
     * the picked date into its own field, which submit then reads as dd/MM/yyyy.
     */
    private OnClickListener mShowStartDateDialog = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            if ((v.getId() == R.id.imgstartdate)) {
                datePickerFragment.setEditTextToDisplay(etStartDate);
            }
            datePickerFragment.show(getChildFragmentManager(), null);
        }
    };

    private OnClickListener mShowEndDateDialog = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            if ((v.getId() == R.id.imgenddate)) {
                datePickerFragment.setEditTextToDisplay(etEndDate);
            }
            datePickerFragment.show(getChildFragmentManager(), null);
        }
    };
}
