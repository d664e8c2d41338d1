/*
 * Shows a screen for reviewing classroom attendance records over a date range, optionally narrowed
 * to one student, and passes the loaded records on to update, delete, summary and export screens.
 * On creation it reads the cached term list from preferences to fill the term spinner and set the
 * date fields to the current term, then builds the classroom spinner. Picking a term narrows the
 * classrooms, and picking a classroom loads that classroom's students into the student spinner.
 * Submitting builds a GET request, parses the reply into listofAttendance, and redraws the rows
 * and four totals from that list. Each spinner's backing list carries a placeholder at index 0, so
 * a spinner position indexes straight into it, and column headers re-sort listofAttendance in
 * place.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceReviewFragment extends BaseFragment {

    /**
     * Totals shown under the rows: distinct dates, present count, absent count and distinct
     * student names. resetAll and getData set them back to zero.
     */
    private TextView tvAttendanceCount, tvPresentCount, tvAbsentCount,
            tvTotalStudents;
    private EditText etStartDate, etEndDate;
    private Spinner spClassroom, spStudent, spSchoolTerm;
    private CheckBox chkCurrentTerm;
    /**
     * Prompt arrays from resources. Element 0 of each is the placeholder text at position 0 of the
     * classroom, term and student spinners; element 0 of strClass is also the toast shown when no
     * classroom is chosen.
     */
    private String strClass[], strTerm[] = null, strStudent[] = null;

    /**
     * Rows of the last successful attendance query, one map per record keyed by the API field
     * names. The drawn rows, the totals, the header sorts and the update and delete screens all
     * read this list.
     */
    private List<HashMap<String, String>> listofAttendance = new ArrayList<>();

    private UserPreference pref;
    private LinearLayout linearLayout;

    private ImageView imgBeginDate, imgEndDate;
    private String userschoolid;
    /**
     * Classrooms behind spClassroom, with a placeholder at index 0 once setSpClassRoom has run, so
     * a spinner position is an index into this list. Choosing a term replaces the list rather than
     * editing it.
     */
    private List<ClassRoom> listofClassRoom = new ArrayList<>();
    /**
     * Students behind spStudent, with a placeholder at index 0 after setSPStudent, so getData can
     * use the selected spinner position as an index when it adds the student filter.
     */
    private List<HashMap<String, String>> listofStudents = new ArrayList<>();
    /**
     * Classroom identifier from the fragment arguments; setSpClassRoom preselects the entry with
     * this identifier.
     */
    private String classId;

    /**
     * Parsed cached terms. setSpSchoolTerm inserts a placeholder term at index 0 so term spinner
     * positions match list indexes.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();

    /**
     * For check current term
     */
    private String beginDate, endDate;

    /**
     * Copy of ClassRoom.listOfClassRoom, used when the chosen term has no classroom mapping.
     */
    private ArrayList<ClassRoom> masterlistofClassTerm = new ArrayList<>();
    /**
     * Distinct display dates and distinct full names collected while rows are drawn; their sizes
     * give the total days and total students. Only getData clears them.
     */
    private List<String> listOfAttendanceDate = new ArrayList<>(),
            listOfAttendanceStudent = new ArrayList<>();

    /**
     * Direction flag passed to the sort helpers. It flips after every header click, so a second
     * click on a header sorts that column the other way, and a click on a different header uses
     * whatever direction is current.
     */
    private boolean asc_desc = true;

    /**
     * The argument keys read in onCreateView are startdate, enddate and classid.
     */
    public static AttendanceReviewFragment newInstance(Bundle args) {
        AttendanceReviewFragment fragment = new AttendanceReviewFragment();
        fragment.setArguments(args);  // attaching data to fragment when we create new instance.
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference object is kept for permission checks, the term cache, the stored
        // classroom list and export, all used later in onCreateView and the click handlers.
        pref = new UserPreference(getActivity());
        userschoolid = pref.getSchoolId();
    }

    /**
     * Last chosen student spinner position, restored by setSPStudent when the same classroom's
     * students are loaded again.
     */
    private int studentIndex = 0;

    /**
     * Classroom whose students studentIndex refers to.
     */
    private String studentClassroomId;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.attendancebyclassroom,
                container, false);

        Constant.setupUI(rootView.findViewById(R.id.hideshowui), getActivity());
        spClassroom = (Spinner) rootView.findViewById(R.id.spclassroom);
        spStudent = (Spinner) rootView.findViewById(R.id.spstudent);
        spSchoolTerm = (Spinner) rootView.findViewById(R.id.spschoolterm);
        etStartDate = (EditText) rootView.findViewById(R.id.etstartdate);
        etEndDate = (EditText) rootView.findViewById(R.id.etenddate);

        chkCurrentTerm = (CheckBox) rootView.findViewById(R.id.chkcurrentterm);

        linearLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout);
        imgBeginDate = (ImageView) rootView.findViewById(R.id.imgstartdate);
        imgEndDate = (ImageView) rootView.findViewById(R.id.imgenddate);

        tvAttendanceCount = (TextView) rootView.findViewById(R.id.tvcount);
        tvPresentCount = (TextView) rootView.findViewById(R.id.tvcountpresent);
        tvAbsentCount = (TextView) rootView.findViewById(R.id.tvcountabsent);
        tvTotalStudents = (TextView) rootView.findViewById(R.id.tvtotalstudents);

        imgBeginDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);

        // These arrays must be read before setSpSchoolTerm and setSpClassRoom run further down,
        // because both use element 0 as the placeholder label.
        strClass = getResources().getStringArray(R.array.classroom);
        strStudent = getResources()
                .getStringArray(R.array.studentarray);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        rootView.findViewById(R.id.tvname).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvdate).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvattendance).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvteacher).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvrecorddate).setOnClickListener(sortListner);

        // Argument dates are written to the fields first, so the current-term defaulting below
        // fills them only when either one is still empty.
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            etStartDate.setText(mBundle.getString("startdate"));
            etEndDate.setText(mBundle.getString("enddate"));
            classId = mBundle.getString("classid");
            Log.d("classId", classId);
        }
        setTitle(getString(R.string.attendancereview));
        // Checking the box copies the current term's dates, which are found while the term cache
        // is parsed below. Unchecking clears both fields, so getData then queries without a date
        // range.
        chkCurrentTerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {

                    etEndDate.setText(endDate);
                    etStartDate.setText(beginDate);

                } else {

                    etEndDate.setText("");
                    etStartDate.setText("");
                }
            }
        });
        // Prompt adapters to start with. setSpSchoolTerm replaces the term adapter when the cache
        // holds terms, and the student adapter is replaced when a classroom's students load.
        spSchoolTerm.setAdapter(spinnerAdap(strTerm));

        spStudent.setAdapter(spinnerAdap(strStudent));

        // The rows and the export list both start empty for this view.
        listofAttendance.clear();
        listOfExport.clear();

        rootView.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getData();
            }
        });

        rootView.findViewById(R.id.btnattendancesummaryreport).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The summary screen gets its inputs through static fields that are set before the
                // fragment is committed. The classroom identifier is written only when a real
                // classroom is chosen; otherwise the static field keeps the value it already held.
                if (pref.getPERMISSION_ATTENDANCESUMMARYREPORT()) {

                    if (spClassroom.getSelectedItemPosition() > 0) {

                        AttendanceSummaryReportFragment.strClassId = listofClassRoom.get(spClassroom.getSelectedItemPosition()).
                                getClassroom_identifier();
                    }

                    AttendanceSummaryReportFragment.strStartDate = etStartDate.getText().toString();
                    AttendanceSummaryReportFragment.strEndDate = etEndDate.getText().toString();

                    AttendanceSummaryReportFragment mFragment = new AttendanceSummaryReportFragment();
                    mCommitCallback.onFragmentCommit(mFragment, true);

                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        rootView.findViewById(R.id.btnupdateattendance).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String strStartDate = getText(etStartDate.getText().toString().trim());
                String strEndDate = getText(etEndDate.getText().toString().trim());

                // Checks run in this order: permission, both dates present, same day, then a
                // chosen classroom with loaded rows. Each failure shows its own toast.
                if (pref.getPERMISSION_ATTENDANCEUPDATE()) {

                    if (strStartDate.length() > 0 && strEndDate.length() > 0) {

                        try {

                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",
                                    Locale.getDefault());
                            SimpleDateFormat sdf_end = new SimpleDateFormat("dd/MM/yyyy",
                                    Locale.getDefault());
                            // An update is only offered for a single day: the start and end must
                            // parse to the same date. A parse failure lands in the catch below,
                            // which shows the date error message.
                            if (sdf.parse(strStartDate).equals(sdf_end.parse(strEndDate))) {

                                if (spClassroom.getSelectedItemPosition() > 0
                                        && listofAttendance.size() > 0) {

                                    UpdateAttendance mFragment = new UpdateAttendance();
                                    // The static field receives this same list object, so the
                                    // update screen sees the rows as they were loaded and sorted
                                    // here.
                                    UpdateAttendance.listOfAttendance = listofAttendance;
                                    UpdateAttendance.classId =
                                            Integer.valueOf(listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier());
                                    mCommitCallback.onFragmentCommit(mFragment, true);

                                } else {

                                    Utils.showToast(getActivity(), getString(R.string.no_updateattendance));
                                }

                            } else {

                                Utils.showToast(getActivity(), getString(R.string.same_startend_date));
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                        }

                    } else {

                        Utils.showToast(getActivity(), getString(R.string.enter_startend_date));
                    }

                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        rootView.findViewById(R.id.btndelete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A fresh list of trimmed rows is built for the delete screen. Each row has the
                // display name as last then first name, the teacher as first then last name, the
                // date, value and identifier, and an isChecked flag that starts at false.
                ArrayList<HashMap<String, String>> listOfDeleteAttendance = new ArrayList<>();

                if (pref.getPERMISSION_DELETEATTENDANCE()) {

                    // An empty result, or no query run yet, shows the no-records toast instead of
                    // opening the delete screen.
                    if (listofAttendance.size() > 0) {

                        for (int i = 0; i < listofAttendance.size(); i++) {

                            HashMap<String, String> deleteAttendance = new HashMap<>();
                            String name = getText(listofAttendance.get(i).get("Last_Name")) + " "
                                    + getText(listofAttendance.get(i).get("Frist_Name"));
                            String teacher = getText(listofAttendance.get(i).get("Teacher_First_Name")) + " "
                                    + getText(listofAttendance.get(i).get("Teacher_Last_Name"));


                            deleteAttendance.put("Name", name);
                            deleteAttendance.put("Date", listofAttendance.get(i).get("Attendance_Datetime"));
                            deleteAttendance.put("Attendance", listofAttendance.get(i).get("Attendance_Value"));
                            deleteAttendance.put("Attendance_Identifier", listofAttendance.get(i).get("Attendance_Identifier"));

                            deleteAttendance.put("Teacher", teacher);

                            deleteAttendance.put("isChecked", "false");

                            listOfDeleteAttendance.add(deleteAttendance);
                        }

                        if (listOfDeleteAttendance.size() > 0) {

                            deleteAttendance(listOfDeleteAttendance);
                        }

                    } else {

                        Utils.showToast(getActivity(), getString(R.string.no_deleteattendance));
                    }
                } else {

                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        rootView.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (pref.getPERMISSION_ATTENDANCEEXPORT()) {

                    // The dialog collects a receiver email address. Submit passes it to exportData
                    // together with the preference object and the screen title, then closes the
                    // dialog.
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    Button btnTitle = (Button) dialog.findViewById(R.id.btntitle);
                    btnTitle.setText(getString(R.string.enter_email));

                    final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            exportData(pref, getString(R.string.attendancereview), edtReceiverEmail.getText().toString());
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
                    // The size is set after show so the dialog spans the full screen width.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        // Cleared first because setSpSchoolTerm inserts a placeholder at index 0, and before that
        // the list must hold only the cached terms.
        listOfSchoolTerm.clear();

        try {

            // Every term must carry all seven keys. getString throws on a missing key, which ends
            // the loop in the catch below: terms parsed so far are kept, but setSpSchoolTerm is
            // skipped.
            JSONArray jsonArray = new JSONArray(pref.getTermCache());

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject c = jsonArray.getJSONObject(i);
                HashMap<String, String> hm = new HashMap<>();

                hm.put("School_Term_Identifier", c.getString("School_Term_Identifier"));
                hm.put("Begin_Date", c.getString("Begin_Date"));
                hm.put("End_Date", c.getString("End_Date"));
                hm.put("Term_Name", c.getString("Term_Name"));
                hm.put("Note_Comment", c.getString("Note_Comment"));
                hm.put("Current_Term_Indicator", c.getString("Current_Term_Indicator"));
                hm.put("Next_Term_Begin_Date", c.getString("Next_Term_Begin_Date"));

                listOfSchoolTerm.add(hm);

                // A term flagged 1 becomes the current term. Its dates, converted for display,
                // feed the checkbox and the default date fields. If several terms are flagged, the
                // last one wins.
                if (c.getString("Current_Term_Indicator").equals("1")) {

                    String startDate = c.getString("Begin_Date");
                    String endDate = c.getString("End_Date");

                    beginDate = Utils.getDateForAPP(startDate);
                    // Qualified with the class name because the local endDate above hides the
                    // field.
                    AttendanceReviewFragment.this.endDate = Utils.getDateForAPP(endDate);

                    String strStartDate = etStartDate.getText().toString().trim();
                    String strEndDate = etEndDate.getText().toString().trim();

                    if (strStartDate.length() == 0
                            || strEndDate.length() == 0) {

                        etEndDate.setText(AttendanceReviewFragment.this.endDate);
                        etStartDate.setText(beginDate);
                    }
                }
            }

            // The term spinner is rebuilt only when the cache held at least one term; otherwise it
            // keeps the prompt adapter set earlier.
            if (jsonArray.length() > 0) {

                setSpSchoolTerm();
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        // Classrooms are built after the terms, so the term listener can later replace them with a
        // list filtered by term.
        getClassRoomList();

        return rootView;
    }

    /**
     * Sets the school term.
     */
    private void setSpSchoolTerm() {

        if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0) {

            ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                    getResources().getStringArray(R.array.schoolterm));
            adapter2.setDropDownViewResource(R.layout.spinner_item);
            spSchoolTerm.setAdapter(adapter2);
        }

        // Term names in cache order, then the prompt at index 0, matching the placeholder map
        // inserted into listOfSchoolTerm below. With two cached terms, spinner positions 1 and 2
        // map to list indexes 1 and 2.
        List<String> schoolTerm = new ArrayList<>();


        for (HashMap<String, String> item : listOfSchoolTerm) {

            schoolTerm.add(item.get("Term_Name"));
        }

        schoolTerm.add(0, strTerm[0]);

        HashMap<String, String> hm = new HashMap<>();
        hm.put("School_Term_Identifier", "0");
        hm.put("Begin_Date", "0");
        hm.put("End_Date", "0");
        hm.put("Term_Name", "Select School Term");
        hm.put("Note_Comment", "");
        hm.put("Current_Term_Indicator", "");
        hm.put("Next_Term_Begin_Date", "");

        listOfSchoolTerm.add(0, hm);

        ArrayAdapter<String> collegeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, schoolTerm);
        collegeAdapter.setDropDownViewResource(R.layout.spinner_item);
        spSchoolTerm.setAdapter(collegeAdapter);
        // getCurrentTermIndex receives the list with the placeholder already in place, so the
        // index it returns is a spinner position.
        spSchoolTerm.setSelection(getCurrentTermIndex(listOfSchoolTerm));

        spSchoolTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the placeholder and leaves the dates and classrooms unchanged.
                if (position != 0) {

                    String strBeginDate = listOfSchoolTerm.get(position).get("Begin_Date");
                    String strEndDate = listOfSchoolTerm.get(position).get("End_Date");

                    strBeginDate = Utils.getDateForAPP(strBeginDate);
                    strEndDate = Utils.getDateForAPP(strEndDate);

                    etStartDate.setText(strBeginDate);
                    etEndDate.setText(strEndDate);

                    // SchoolTerm.mapOfTermClassroom maps a term identifier to classroom
                    // identifiers. With a mapping, ClassRoom.filterClassRoomTerm narrows the
                    // classrooms; without one, the master copy is used. Both paths build a new
                    // list, so the placeholder that setSpClassRoom inserts never lands in the
                    // source list.
                    List<String> idClass = SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(position).get("School_Term_Identifier"));

                    if (idClass != null) {

                        listofClassRoom = new ArrayList<>(ClassRoom.filterClassRoomTerm(idClass));
                    } else {

                        listofClassRoom = new ArrayList<>(masterlistofClassTerm);
                    }

                    setSpClassRoom();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Contain triggers:
     * 1.mShowStartDateDialog
     * 2.mShowEndDateDialog
     * reset all data
     * show date picker dialog
     */
    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new picker is made for each click, and the switch matches only the start image
            // this listener is attached to. Rows and totals are cleared before the pick because
            // the results on screen would no longer match the new range.
            PastDatePickerDialog mDatePickerDialog = new PastDatePickerDialog();

            switch (v.getId()) {
                case R.id.imgstartdate:

                    resetAll();
                    mDatePickerDialog.setEditTextToDisplay(etStartDate);

                    break;
            }

            // call show on the dialog passing our child fragment manager
            mDatePickerDialog.show(AttendanceReviewFragment.this.getChildFragmentManager(), null);
        }
    };

    private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same as the start listener but for the end field. Shown results are cleared here
            // too, for the same reason.
            PastDatePickerDialog mDatePickerDialog = new PastDatePickerDialog();

            switch (v.getId()) {
                case R.id.imgenddate:

                    resetAll();
                    mDatePickerDialog.setEditTextToDisplay(etEndDate);

                    break;
            }

            // call show on the dialog passing our child fragment manager
            mDatePickerDialog.show(AttendanceReviewFragment.this.getChildFragmentManager(), null);

        }
    };

    /**
     * Delete attendance.
     *
     * @param listOfDeleteAttendance the list of delete attendance
     */
    private void deleteAttendance(ArrayList<HashMap<String, String>> listOfDeleteAttendance) {

        // The rows reach the delete screen through a static field set before the commit.
        AttendanceDelete mFragment = new AttendanceDelete();
        AttendanceDelete.listOfDeleteAttendance = listOfDeleteAttendance;
        mCommitCallback.onFragmentCommit(mFragment, true);
    }

    /**
     * Reset all.
     */
    void resetAll() {

        // Empties the rows and sets the four totals to zero, but leaves listOfAttendanceDate and
        // listOfAttendanceStudent as they are; getData clears those.
        listofAttendance.clear();
        linearLayout.removeAllViews();

        tvAttendanceCount.setText(getString(R.string.total_days_recorded) + ": 0");
        tvPresentCount.setText(getString(R.string.total) + " " + getString(R.string.student) + " " + getString(R.string.present) + ": 0");
        tvAbsentCount.setText(getString(R.string.total) + " " + getString(R.string.student) + " " + getString(R.string.absent) + ": 0");

        tvTotalStudents.setText(getString(R.string.total_student) + ": 0");
    }

    /**
     * Check response.
     */
    public void chkResponse(String response) {

        try {

            // A reply that is not a JSON array throws, and the raw response text is shown as a
            // toast.
            JSONArray jsonArray = new JSONArray(response);

            if (jsonArray.length() > 0) {

                // Old rows are cleared only when the reply has records; an empty array shows the
                // no-records toast instead.
                resetAll();

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject c = jsonArray.getJSONObject(i);


                    // Only records whose Course_Identifier is the text null are kept, so
                    // course-level attendance is left out. A missing key makes getString throw,
                    // which aborts the whole parse.
                    if (!c.getString("Course_Identifier").equals("null")
                            && c.getString("Course_Identifier") != null) {
                        continue;
                    }

                    // Each kept record is copied under the API's own keys, including the spellings
                    // Frist_Name and Commnt, which every reader of listofAttendance uses.
                    HashMap<String, String> hmlistvalue = new HashMap<>();
                    hmlistvalue.put("Student_Identifier", c.getString("Student_Identifier"));
                    hmlistvalue.put("Frist_Name", c.getString("Frist_Name"));
                    hmlistvalue.put("Last_Name", c.getString("Last_Name"));
                    hmlistvalue.put("Middle_Name", c.getString("Middle_Name"));
                    hmlistvalue.put("Mobile_Phone_Number_1", c.getString("Mobile_Phone_Number_1"));
                    hmlistvalue.put("Email_Address_1",
                            c.getString("Email_Address_1"));
                    hmlistvalue.put("Teacher_First_Name",
                            c.getString("Teacher_First_Name"));
                    hmlistvalue.put("Teacher_Last_Name",
                            c.getString("Teacher_Last_Name"));
                    hmlistvalue.put("Teacher_Identifier",
                            c.getString("Teacher_Identifier"));
                    hmlistvalue.put("Attendance_Value", c.getString("Attendance_Value"));
                    hmlistvalue.put("Attendance_Datetime", c.getString("Attendance_Datetime"));
                    hmlistvalue.put("Attendance_Identifier", c.getString("Attendance_Identifier"));
                    hmlistvalue.put("Classroom_Identifier", c.getString("Classroom_Identifier"));
                    hmlistvalue.put("Classroom_Name", c.getString("Classroom_Name"));
                    hmlistvalue.put("Commnt", c.getString("Commnt"));

                    hmlistvalue.put("Course_Name", c.getString("Course_Name"));
                    hmlistvalue.put("Course_Identifier", c.getString("Course_Identifier"));

                    hmlistvalue.put("Created_Datetime", c.getString("Created_Datetime"));

                    listofAttendance.add(hmlistvalue);

                }

                // Rows are drawn once, after the loop. If every record was skipped, the list is
                // empty and setDataToListView shows the no-records toast.
                setDataToListView();

            } else {

                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }

        } catch (Exception e) {
            Utils.showToast(getActivity(), response);
            e.printStackTrace();

        }
    }

    /**
     * Sets the data to list view.
     */
    private void setDataToListView() {

        // listOfExport is replaced by a copy in the current order, so an export follows the last
        // sort.
        linearLayout.removeAllViews();
        listOfExport = new ArrayList<>(listofAttendance);

        if (listofAttendance.size() > 0) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());


            // present and absent are recounted on every draw. Any Attendance_Value other than
            // Absent, in any letter case, counts as present. For example, the values Absent,
            // absent and Present give present 1 and absent 2.
            int present = 0;
            int absent = 0;

            for (int i = 0; i < listofAttendance.size(); i++) {

                // Inflated without attaching, so addView below adds each row exactly once.
                View view = inflater.inflate(R.layout.rowattendancebyclassroom, linearLayout, false);

                TextView tvname = view.findViewById(R.id.tvname);
                TextView tvdate = view.findViewById(R.id.tvdate);
                TextView tvrecorddate = view.findViewById(R.id.tvrecorddate);
                TextView tvattendance = view.findViewById(R.id.tvattendance);
                TextView tvTeacher = view.findViewById(R.id.tvteachername);

                HashMap<String, String> hm = listofAttendance.get(i);

                tvattendance.setText(getTextDesk(hm.get("Attendance_Value")));
                String teacher = getText(hm.get("Teacher_First_Name")) + " "
                        + getText(hm.get("Teacher_Last_Name"));
                tvTeacher.setText(teacher);

                tvdate.setText(getTextDesk(Utils.getDateForAPP(hm.get("Attendance_Datetime"))));


                // The record time is shown as the display date, a colon, and the time part of
                // Created_Datetime.
                tvrecorddate.setText(getTextDesk(Utils.getDateForAPP(hm
                        .get("Created_Datetime")))
                        + ":" + getTextDesk(Utils.getTimeFromDate(hm.get("Created_Datetime"))));

                // Distinct dates use the display form, so two records on the same day at different
                // times count as one recorded day.
                countAttendanceDate(Utils.getDateForAPP(hm.get("Attendance_Datetime")));

                if (hm.get("Attendance_Value").equalsIgnoreCase("Absent")) {

                    absent = absent + 1;

                } else {

                    present = present + 1;
                }

                String fullName = getText(hm.get("Last_Name")) + " "
                        + getText(hm.get("Frist_Name")) + " "
                        + getText(hm.get("Middle_Name"));

                tvname.setText(fullName);

                // Students are counted by full display name, so two students with the same last,
                // first and middle names count once.
                countAttendanceStudent(fullName);

                // The tag holds the row's index in listofAttendance at draw time.
                view.setTag(i);

                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        ((Integer) v.getTag()).intValue();
                    }
                });
                linearLayout.addView(view);
            }

            // The date and name lists are cleared only in getData. A redraw after a sort therefore
            // finds every entry already present, and the totals stay the same.
            tvAttendanceCount.setText(getString(R.string.total_days_recorded) + ": "
                    + listOfAttendanceDate.size());
            tvPresentCount.setText(getString(R.string.total) + " " + getString(R.string.student) + " " + getString(R.string.present) + ": " + present);
            tvAbsentCount.setText(getString(R.string.total) + " " + getString(R.string.student) + " " + getString(R.string.absent) + ": " + absent);

            tvTotalStudents.setText(getString(R.string.total_student) + ": " + listOfAttendanceStudent.size());
        } else {

            Utils.showToast(getActivity(), getString(R.string.fail_record));
        }
    }

    /**
     * Gets the class room list.
     */
    private void getClassRoomList() {


        listofClassRoom.clear();
        // Master copy used for terms without a classroom mapping.
        masterlistofClassTerm = new ArrayList<>(ClassRoom.listOfClassRoom);

        ArrayList<HashMap<String, String>> listOfclasses =
                pref.getListOfClassroom();

        // The loop starts at 1, leaving out the first entry of the stored classroom list. The
        // remaining entries become ClassRoom objects with only the name and identifier set.
        for (int i = 1; i < listOfclasses.size(); i++) {

            ClassRoom mClass = new ClassRoom();
            HashMap<String, String> map = listOfclasses.get(i);
            mClass.setClassroom_Name(map.get("Classroom_Name"));
            mClass.setClassroom_identifier(map
                    .get("Classroom_Identifier"));
            listofClassRoom.add(mClass);
        }

        setSpClassRoom();
    }

    /**
     * Sets the sp class room.
     */
    private void setSpClassRoom() {

        // An empty list gets the resource prompt adapter and no new selection listener.
        if (listofClassRoom == null || listofClassRoom.size() == 0) {

            ArrayAdapter<String> adapter2 = new ArrayAdapter<>(
                    getActivity(), R.layout.spinner_item,
                    getResources().getStringArray(R.array.classroom));
            adapter2.setDropDownViewResource(R.layout.spinner_item);
            spClassroom.setAdapter(adapter2);

        } else {


            // Sorted by name with String.compareTo, so the order is case-sensitive and upper-case
            // names come before lower-case ones.
            Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
                @Override
                public int compare(ClassRoom o1, ClassRoom o2) {
                    return o1.getClassroom_Name().compareTo(o2.getClassroom_Name());
                }
            });

            List<String> classroom = new ArrayList<String>();

            for (ClassRoom item : listofClassRoom) {

                classroom.add(item.getClassroom_Name());
            }

            // The placeholder is inserted after the name labels are built, and the prompt goes at
            // index 0 of the labels, so spinner position n maps to listofClassRoom index n.
            ClassRoom mClass = new ClassRoom();
            mClass.setClassroom_identifier("0");
            mClass.setClassroom_Name("Select Classroom");

            listofClassRoom.add(0, mClass);

            classroom.add(0, strClass[0]);

            ArrayAdapter<String> collegeAdapter = new ArrayAdapter<String>(
                    getActivity(), R.layout.spinner_item, classroom);
            collegeAdapter.setDropDownViewResource(R.layout.spinner_item);
            spClassroom.setAdapter(collegeAdapter);

            // Preselects the classroom passed in the arguments by its identifier. If nothing
            // matches, the spinner stays on the prompt.
            if (classId != null && classId.length() > 0) {

                for (int i = 0; i < listofClassRoom.size(); i++) {

                    if (listofClassRoom.get(i).getClassroom_identifier()
                            .equals(classId)) {

                        spClassroom.setSelection(i);

                        break;
                    }
                }

            }

            spClassroom
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id) {

                            // Choosing a classroom resets the student spinner to the prompt and
                            // empties the student list before loading, so the spinner never shows
                            // students of the previous classroom.
                            if (position > 0) {

                                listofStudents.clear();
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                                        R.layout.spinner_item, getResources().getStringArray(R.array.studentarray));
                                adapter.setDropDownViewResource(R.layout.spinner_item);
                                spStudent.setAdapter(adapter);

                                String classroomID = listofClassRoom.get(position).getClassroom_identifier();
                                // studentIndex survives choosing the same classroom again but is
                                // zeroed when the classroom changes, so the restored position
                                // belongs to this classroom's list.
                                if (!classroomID.equals(studentClassroomId)) {
                                    studentIndex = 0;
                                    studentClassroomId = classroomID;
                                }
                                getStudentsByClassRoom(classroomID);

                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

        }
    }

    /**
     * Gets the data.
     */
    private void getData() {

        // Totals are zeroed and the distinct-date and distinct-student lists are cleared before
        // validation, so they start fresh for the rows this query draws.
        tvAttendanceCount.setText(getString(R.string.total_days_recorded) + ": 0");
        tvPresentCount.setText(getString(R.string.total) + " " + getString(R.string.student) + " " + getString(R.string.present) + ": 0");
        tvAbsentCount.setText(getString(R.string.total) + " " + getString(R.string.student) + " " + getString(R.string.absent) + ": 0");

        tvTotalStudents.setText(getString(R.string.total_student) + ": 0");

        listOfAttendanceDate.clear();
        listOfAttendanceStudent.clear();

        String strStartDate = etStartDate.getText().toString();
        String strEndDate = etEndDate.getText().toString();
        String studenid;


        // Position 0 is the prompt: the toast shows the prompt text and no request is made.
        if (spClassroom.getSelectedItemPosition() == 0) {

            Utils.showToast(getActivity(), strClass[0]);
            return;
        }

        String classroomid = listofClassRoom.get(spClassroom.getSelectedItemPosition()).
                getClassroom_identifier();

        // The base query carries only the classroom. With classroom id 7 it ends in
        // attendance?class_id=7, and date and student parameters are appended as they apply.
        String url = Constant.URL + "attendance?class_id=" + classroomid;

        // Dates are checked only when either field has text; once one field is filled, both must
        // pass Utils.chkUIDateIsValid.
        if (strStartDate.length() > 0 || strEndDate.length() > 0) {

            if (!Utils.chkUIDateIsValid(strStartDate)) {

                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return;
            }

            if (!Utils.chkUIDateIsValid(strEndDate)) {

                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();
                return;
            }


            // Parses with the pattern dd/MM/yyyy and no locale argument. A start after the end,
            // such as day 10 against day 5 of one month, gives compareTo 1 and stops with the date
            // error toast. A parse failure returns silently after printing the stack trace.
            SimpleDateFormat startdate = new SimpleDateFormat("dd/MM/yyyy");

            try {

                if (startdate.parse(strStartDate)
                        .compareTo(startdate.parse(strEndDate)) > 0) {

                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }
                // Both dates are converted with Utils.getFormatDateAPI before they are sent.
                url = Constant.URL + "attendance?class_id=" + classroomid
                        + "&date_from=" + Utils.getFormatDateAPI(strStartDate) + "&date_to="
                        + Utils.getFormatDateAPI(strEndDate);
            } catch (Exception e) {

                e.printStackTrace();

                return;
            }
        }

        // The student filter is added only when a student other than the prompt is selected and
        // the list is loaded. The position indexes listofStudents because of its placeholder at 0.
        if (spStudent.getSelectedItemPosition() > 0) {

            if (listofStudents.size() > 0) {

                studenid = listofStudents.get(spStudent.getSelectedItemPosition()).get("Student_Identifier");
                url = url + "&student_id=" + studenid;
            }
        }

        // Rows are cleared only after every check has passed, so a rejected query leaves the old
        // rows on screen, although the totals above were already zeroed.
        resetAll();

        Map<String, String> hm = new HashMap<>();
        hm.put("url", url);

        // The reply arrives through the listener: success text goes to chkResponse, and failure
        // text is shown as a toast.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hm, true,
                getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {

                        chkResponse(result);
                    }

                    @Override
                    public void onFailed(String result) {

                        Utils.showToast(getActivity(), result);
                    }
                });
    }

    /**
     * Students come from Student.getStudentClassroom as a JSON string and are parsed straight
     * away; this method makes no request of its own.
     */
    private void getStudentsByClassRoom(String classroomid) {

        listofStudents.clear();
        String response = Student.getStudentClassroom(classroomid);
        chkResponseStudentList(response);
    }

    private void chkResponseStudentList(String result) {

        try {

            // optString returns an empty string for a missing key instead of aborting. Text that
            // is not an array, or an entry that is not an object, throws and is only logged;
            // setSPStudent is then skipped, and the spinner keeps the prompt adapter set by the
            // classroom listener.
            listofStudents.clear();

            JSONArray jsonArray = new JSONArray(result);
            if (jsonArray.length() > 0) {


                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject json = jsonArray.optJSONObject(i);
                    HashMap<String, String> studentlist = new HashMap<>();

                    studentlist.put("Classroom_Name", json.optString("Classroom_Name"));
                    studentlist.put("Student_Identifier", json.optString("Student_Identifier"));
                    studentlist.put("Frist_Name", json.optString("Frist_Name"));
                    studentlist.put("Last_Name", json.optString("Last_Name"));
                    studentlist.put("Middle_Name", json.optString("Middle_Name"));
                    studentlist.put("Last_Name", json.optString("Last_Name"));
                    studentlist.put("Mobile_Phone_Number_1", json.optString("Mobile_Phone_Number_1"));
                    studentlist.put("Email_Address_1", json.optString("Email_Address_1"));
                    studentlist.put("Gender", json.optString("Gender"));
                    studentlist.put("Date_Of_Birth", json.optString("Date_Of_Birth"));
                    studentlist.put("Legal_Guardian_Relationship", json.optString("Legal_Guardian_Relationship"));
                    studentlist.put("Person_Identifier", json.optString("Person_Identifier"));
                    studentlist.put("Classroom_Identifier", json.optString("Classroom_Identifier"));
                    studentlist.put("Status", json.optString("Status"));
                    studentlist.put("Created_By", json.optString("Created_By"));
                    studentlist.put("Created_Datetime", json.optString("Created_Datetime"));
                    studentlist.put("Updated_By", json.optString("Updated_By"));
                    studentlist.put("Updated_Datetime", json.optString("Updated_Datetime"));
                    studentlist.put("Legal_Guardian_Identifier", json.optString("Legal_Guardian_Identifier"));
                    studentlist.put("Course_Identifier", json.optString("Course_Identifier"));
                    studentlist.put("Sport_Interest", json.optString("Sport_Interest"));
                    studentlist.put("Music_Interest", json.optString("Music_Interest"));
                    studentlist.put("Other_Interest_1", json.optString("Other_Interest_1"));
                    studentlist.put("Other_Interest_2", json.optString("Other_Interest_2"));
                    studentlist.put("Health_Needs", json.optString("Health_Needs"));
                    studentlist.put("Student_Image", json.optString("Student_Image"));
                    studentlist.put("Health_Needs_Detail", json.optString("Health_Needs_Detail"));

                    studentlist.put("ischecked", "false");

                    listofStudents.add(studentlist);
                }

                // The spinner is rebuilt only when at least one student was parsed; an empty array
                // leaves the prompt adapter in place.
                setSPStudent();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSPStudent() {

        if (listofStudents == null || listofStudents.size() == 0) {

            ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                    getResources().getStringArray(R.array.studentarray));
            adapter2.setDropDownViewResource(R.layout.spinner_item);
            spStudent.setAdapter(adapter2);

        } else {

            // A fragment that is no longer attached leaves the list unsorted and the spinner as it
            // was.
            if (!isAdded()) {
                return;
            }

            // Sorted by first name ignoring case, so anna comes before Ben. The spinner label is
            // the first name followed by the last name.
            Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {

                @Override
                public int compare(HashMap<String, String> o1,
                                   HashMap<String, String> o2) {

                    return o1.get("Frist_Name").toLowerCase().compareTo(o2.get("Frist_Name").toLowerCase());
                }
            });


            List<String> student = new ArrayList<>();

            student.clear();

            for (HashMap<String, String> item : listofStudents) {
                String name = item.get("Frist_Name") + " " + item.get("Last_Name");
                student.add(name);
            }

            // The placeholder is added after the labels are built, matching the prompt at label
            // index 0, so spinner position n maps to listofStudents index n.
            HashMap<String, String> itemMap = new HashMap<>();
            itemMap.put("Student_Identifier", "0");
            itemMap.put("Frist_Name", "Select Student");


            listofStudents.add(0, itemMap);

            student.add(0, strStudent[0]);

            spStudent.setAdapter(spinnerAdap2(student));

            // This restores the last chosen position. It is a plain index, not a student
            // identifier, and is reset to 0 when a different classroom is chosen.
            if (studentIndex > 0) {

                spStudent.setSelection(studentIndex);
            }

            spStudent.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id) {
                            // Every selection, including the prompt at 0, is remembered for the
                            // next load of the same classroom.
                            studentIndex = position;

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
        }
    }

    /**
     * Count attendance date.
     *
     * @param attendancedate the attendancedate
     */
    private void countAttendanceDate(String attendancedate) {

        // The contains check keeps each value once, so the list size is the distinct count.
        if (!listOfAttendanceDate.contains(attendancedate)) {

            listOfAttendanceDate.add(attendancedate);
        }
    }

    /**
     * Count attendance student.
     *
     * @param studentname the studentname
     */
    private void countAttendanceStudent(String studentname) {

        // Same distinct-by-value rule as countAttendanceDate, applied to full display names.
        if (!listOfAttendanceStudent.contains(studentname)) {

            listOfAttendanceStudent.add(studentname);
        }
    }

    /**
     * sort
     */
    private View.OnClickListener sortListner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // With no rows loaded, a header click neither sorts nor flips the direction.
            if (listofAttendance.size() > 0) {


                switch (v.getId()) {
                    case R.id.tvname:
                        sortData("Last_Name");
                        break;
                    case R.id.tvdate:
                        // Records are compared by their display dates from Utils.getDateForAPP,
                        // using the shared direction flag.
                        Collections.sort(listofAttendance, new Comparator<HashMap<String, String>>() {

                            @Override
                            public int compare(HashMap<String, String> o1,
                                               HashMap<String, String> o2) {
                                String date1 = Utils.getDateForAPP(o1.get("Attendance_Datetime"));
                                String date2 = Utils.getDateForAPP(o2.get("Attendance_Datetime"));

                                return Utils.sortDate(date1, date2, asc_desc);
                            }
                        });
                        break;
                    case R.id.tvattendance:
                        sortData("Attendance_Value");
                        break;
                    case R.id.tvteacher:
                        sortData("Teacher_First_Name");
                        break;
                    case R.id.tvrecorddate:
                        // The record date sort uses only the date part of Created_Datetime, not
                        // the time shown next to it.
                        Collections.sort(listofAttendance, new Comparator<HashMap<String, String>>() {

                            @Override
                            public int compare(HashMap<String, String> o1,
                                               HashMap<String, String> o2) {

                                String date1 = Utils.getDateForAPP(
                                        o1.get("Created_Datetime"));
                                String date2 = Utils.getDateForAPP(
                                        o2.get("Created_Datetime"));

                                return Utils.sortDate(date1,
                                        date2, asc_desc);

                            }
                        });
                        break;
                }

                // The flag flips after sorting, and the rows are redrawn from the sorted list,
                // which also refreshes listOfExport.
                asc_desc = !asc_desc;
                setDataToListView();
            }
        }
    };

    private void sortData(final String strField) {

        // Sorts listofAttendance in place on a single key through Utils.sortString with the shared
        // direction. The name header sorts by last name only, and the teacher header by the
        // teacher's first name.
        Collections.sort(listofAttendance, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs,
                               HashMap<String, String> rhs) {

                return Utils.sortString(lhs.get(strField), rhs.get(strField), asc_desc);
            }
        });
    }
}
