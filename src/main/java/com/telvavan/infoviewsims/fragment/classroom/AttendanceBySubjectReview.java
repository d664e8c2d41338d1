/*
 * Shows attendance records for one classroom, filtered by an optional date range, student and
 * course, and lets the user sort them, hand them to update, delete and summary screens, or export
 * them by email. Spinners are filled from cached classrooms, school terms and courses in
 * UserPreference. Each of these lists gets a prompt entry at index 0 so that a spinner position
 * maps straight to a list index. Submit runs getData, which sends a GET request through
 * ParseController; chkResponse parses the reply into listofAttendance and setDataToListView draws
 * one row per record and the totals. Sorting, update, delete and export all work from that same
 * listofAttendance, so they act on whatever the last successful query loaded.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that loads attendance for a classroom and course and passes the loaded records to other
 * screens through static fields on the target fragments.
 */
public class AttendanceBySubjectReview extends BaseFragment {
    private LinearLayout linearLayout;
    private Spinner spClassroom, spSubject, spStudent, spSchoolTerm;
    /**
     * Records from the last query, one map per attendance entry keyed by the server's field names;
     * cleared by resetAll and filled by chkResponse.
     */
    private List<HashMap<String, String>> listofAttendance = new ArrayList<>();
    /**
     * Classrooms shown in spClassroom; once setSpClassRoom has run, index 0 is a prompt entry with
     * identifier "0", so spinner positions index this list directly.
     */
    private List<ClassRoom> listofClassRoom = new ArrayList<>();
    private List<HashMap<String, String>> listofStudents = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * Unfiltered copy of ClassRoom.listOfClassRoom, used when a selected term has no classroom
     * mapping.
     */
    private ArrayList<ClassRoom> masterlistofClassTerm = new ArrayList<>(ClassRoom.listOfClassRoom);
    private ArrayList<HashMap<String, String>> listOfSubject = new ArrayList<>();
    /**
     * Prompt texts and defaults from string-array resources; element 0 of each is used as the
     * spinner prompt and as the toast text when nothing is selected.
     */
    private String[] strClass, strSubj, strStudent, strTerm;
    private EditText etStartDate, etEndDate;
    private ImageView imgBeginDate, imgEndDate;
    private CheckBox chkCurrentTerm;
    private TextView tvAttendanceCount, tvPresentCount, tvAbsentCount, tvTotalStudents;
    /**
     * Distinct attendance dates (app format) seen while drawing rows; its size is the "days
     * recorded" total.
     */
    private List<String> listOfAttendanceDate = new ArrayList<>();
    /**
     * Distinct full student names seen while drawing rows; its size is the total students figure.
     */
    private List<String> listOfAttendanceStudent = new ArrayList<>();
    /**
     * Direction flag passed to the sort helpers; it flips after every header click, whichever
     * column was clicked.
     */
    private boolean asc_desc = true;
    /**
     * Last selected student spinner position, reapplied when the student spinner is rebuilt.
     */
    private int studentIndex = 0;
    private String userschoolid;
    /**
     * Dates of the term whose Current_Term_Indicator is "1", in app format; used by the
     * current-term checkbox and stay null if no such term exists.
     */
    private String beginDate, endDate;
    /**
     * Classroom identifier passed in the arguments; setSpClassRoom preselects the matching
     * classroom.
     */
    private String classId;
    private UserPreference pref;


    /**
     * Creates the fragment with arguments that may hold "startdate", "enddate" and "classid",
     * which onCreateView reads to prefill the form.
     */
    public static AttendanceBySubjectReview newInstance(Bundle arguments) {
        AttendanceBySubjectReview fragment = new AttendanceBySubjectReview();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preference object is kept because the click handlers check permissions and read
        // caches from it later.
        pref = new UserPreference(getActivity());
        userschoolid = pref.getSchoolId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.attendancebysubjectreview, container, false);
        // Sets up the root container through a shared helper before the child views are looked up.
        Constant.setupUI(v.findViewById(R.id.hideshowui), getActivity());

        spClassroom = (Spinner) v.findViewById(R.id.spclassroom);
        spStudent = (Spinner) v.findViewById(R.id.spstudent);
        spSchoolTerm = (Spinner) v.findViewById(R.id.spschoolterm);
        spSubject = (Spinner) v.findViewById(R.id.spsubject);
        etStartDate = (EditText) v.findViewById(R.id.etstartdate);
        etEndDate = (EditText) v.findViewById(R.id.etenddate);
        chkCurrentTerm = (CheckBox) v.findViewById(R.id.chkcurrentterm);
        linearLayout = (LinearLayout) v.findViewById(R.id.linearlayout);

        imgBeginDate = (ImageView) v.findViewById(R.id.imgstartdate);
        imgEndDate = (ImageView) v.findViewById(R.id.imgenddate);
        imgBeginDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);

        tvAttendanceCount = (TextView) v.findViewById(R.id.tvcount);
        tvPresentCount = (TextView) v.findViewById(R.id.tvcountpresent);
        tvAbsentCount = (TextView) v.findViewById(R.id.tvcountabsent);
        tvTotalStudents = (TextView) v.findViewById(R.id.tvtotalstudents);


        // All five column headers share one listener, which sorts by the column clicked and
        // redraws the rows.
        v.findViewById(R.id.tvname).setOnClickListener(sortListner);
        v.findViewById(R.id.tvdate).setOnClickListener(sortListner);
        v.findViewById(R.id.tvattendance).setOnClickListener(sortListner);
        v.findViewById(R.id.tvteacher).setOnClickListener(sortListner);
        v.findViewById(R.id.tvrecorddate).setOnClickListener(sortListner);

        // Spinners first get the static resource arrays; the classroom and course loaders below
        // replace those adapters when cached data exists.
        spSubject.setVisibility(View.VISIBLE);
        strClass = getResources().getStringArray(R.array.classroom);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strSubj = getResources().getStringArray(R.array.selectsubject);
        strTerm = getResources().getStringArray(R.array.schoolterm);

        // Argument dates are written before the term cache is read, so they take precedence over
        // the current term's dates further down.
        Bundle bundle = getArguments();
        if (bundle != null) {
            etStartDate.setText(bundle.getString("startdate"));
            etEndDate.setText(bundle.getString("enddate"));
            classId = bundle.getString("classid");
            Log.d("classId", String.valueOf(classId));
        }

        setTitle(getString(R.string.attendancebysubjectreview));
        // Checking the box fills both date fields with the current term's range; unchecking clears
        // them, which lets getData query without a date filter.
        chkCurrentTerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    etEndDate.setText(endDate);
                    etStartDate.setText(beginDate);
                } else {
                    etEndDate.setText("");
                    etStartDate.setText("");
                }
            }
        });

        spSchoolTerm.setAdapter(spinnerAdap(strTerm));
        spSubject.setAdapter(spinnerAdap(strSubj));
        spStudent.setAdapter(spinnerAdap(strStudent));
        // Classrooms and courses come from local caches, so both spinners are built here without
        // waiting for a network reply.
        getClassRoomList();
        getSubject();

        v.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });

        v.findViewById(R.id.btnattendancesummaryreport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The summary screen gets the classroom only when one is chosen; otherwise its
                // static strClassId keeps whatever value it already had.
                if (pref.getPERMISSION_ATTENDANCESUMMARYREPORT()) {
                    if (spClassroom.getSelectedItemPosition() > 0) {
                        AttendanceSummaryReportFragment.strClassId = listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier();
                    }

                    AttendanceSummaryReportFragment.strStartDate = etStartDate.getText().toString();
                    AttendanceSummaryReportFragment.strEndDate = etEndDate.getText().toString();

                    AttendanceSummaryReportFragment fragment = new AttendanceSummaryReportFragment();
                    mCommitCallback.onFragmentCommit(fragment, true);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        // Clears records and export data from any earlier view so update, delete and export can't
        // act on stale rows after the view is recreated.
        listofAttendance.clear();
        listOfExport.clear();
        v.findViewById(R.id.btnupdateattendance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dates are read and trimmed before the permission check; update is only offered
                // for a single day.
                String date1 = getText(etStartDate.getText().toString().trim());
                String date2 = getText(etEndDate.getText().toString().trim());

                if (pref.getPERMISSION_ATTENDANCEBYSUBJECTUPDATE()) {
                    if (date1.length() > 0 && date2.length() > 0) {
                        try {
                            SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            // Both fields are parsed as dd/MM/yyyy and must denote the same day; a
                            // parse error drops into the catch and only prints a stack trace, with
                            // no toast.
                            if (dateFormat1.parse(date1).equals(dateFormat2.parse(date2))) {
                                // Order of checks: a course must be chosen first, then a
                                // classroom, and at least one loaded record must exist.
                                if (spSubject.getSelectedItemPosition() == 0) {
                                    Utils.showToast(getActivity(), strSubj[0]);
                                } else if (spClassroom.getSelectedItemPosition() == 0 || listofAttendance.size() == 0) {
                                    Utils.showToast(getActivity(), getString(R.string.no_updateattendance));
                                } else {
                                    UpdateAttendanceBySubject fragment = new UpdateAttendanceBySubject();
                                    // The update screen receives this fragment's list object
                                    // itself, so changes it makes to the list are visible here.
                                    UpdateAttendanceBySubject.listOfAttendance = listofAttendance;
                                    // Integer.valueOf throws NumberFormatException for a
                                    // non-numeric identifier; the surrounding catch absorbs it and
                                    // no navigation happens.
                                    UpdateAttendanceBySubject.classId = Integer.valueOf(listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier());
                                    mCommitCallback.onFragmentCommit(fragment, true);
                                }
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.same_startend_date));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.enter_startend_date));
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
        // Builds a simplified copy of every loaded record for the delete screen, each starting
        // unchecked.
        v.findViewById(R.id.btndelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<HashMap<String, String>> listOfDeleteAttendance = new ArrayList<>();

                if (pref.getPERMISSION_DELETEATTENDANCE()) {
                    if (listofAttendance.size() > 0) {
                        // Student name is built as last then first, while the teacher name is
                        // first then last, matching the row display.
                        for (int j = 0; j < listofAttendance.size(); j++) {
                            HashMap<String, String> hashMap = new HashMap<>();
                            String name = getText(listofAttendance.get(j).get("Last_Name")) + " " + getText(listofAttendance.get(j).get("Frist_Name"));
                            String teacher = getText(listofAttendance.get(j).get("Teacher_First_Name")) + " " + getText(listofAttendance.get(j).get("Teacher_Last_Name"));
                            hashMap.put("Name", name);
                            hashMap.put("Date", listofAttendance.get(j).get("Attendance_Datetime"));
                            hashMap.put("Attendance", listofAttendance.get(j).get("Attendance_Value"));
                            hashMap.put("Attendance_Identifier", listofAttendance.get(j).get("Attendance_Identifier"));
                            hashMap.put("Teacher", teacher);
                            hashMap.put("isChecked", "false");
                            listOfDeleteAttendance.add(hashMap);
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
        // Export opens a dialog for a receiver email; submitting calls the inherited exportData
        // with the preferences, the screen title and the typed address.
        v.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getPERMISSION_ATTENDANCEEXPORT()) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    ((Button) dialog.findViewById(R.id.btntitle)).setText(getString(R.string.enter_email));
                    final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exportData(pref, getString(R.string.attendancebysubjectreview), edtReceiverEmail.getText().toString());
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
                    // The window is resized to full width after show so the dialog spans the
                    // screen horizontally.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
        // Reads the cached term list; any missing key makes getString throw, the catch prints it,
        // and terms already added stay in the list.
        listOfSchoolTerm.clear();
        try {
            JSONArray schoolTerms = new JSONArray(pref.getTermCache());
            for (int i = 0; i < schoolTerms.length(); i++) {
                JSONObject schoolTerm = schoolTerms.getJSONObject(i);
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("School_Term_Identifier", schoolTerm.getString("School_Term_Identifier"));
                hashMap.put("Begin_Date", schoolTerm.getString("Begin_Date"));
                hashMap.put("End_Date", schoolTerm.getString("End_Date"));
                hashMap.put("Term_Name", schoolTerm.getString("Term_Name"));
                hashMap.put("Note_Comment", schoolTerm.getString("Note_Comment"));
                hashMap.put("Current_Term_Indicator", schoolTerm.getString("Current_Term_Indicator"));
                hashMap.put("Next_Term_Begin_Date", schoolTerm.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(hashMap);

                // Only a term flagged "1" sets beginDate and endDate; with several flagged terms
                // the last one wins.
                if (schoolTerm.getString("Current_Term_Indicator").equals("1")) {
                    String begin_date = schoolTerm.getString("Begin_Date");
                    String end_date = schoolTerm.getString("End_Date");
                    beginDate = Utils.getDateForAPP(begin_date);
                    endDate = Utils.getDateForAPP(end_date);
                    String checkStartDate = etStartDate.getText().toString().trim();
                    String checkEndDate = etEndDate.getText().toString().trim();
                    // The current term fills the date fields only if either one is empty. Example:
                    // arguments gave both dates, so both stay; with only a start date given, both
                    // fields are overwritten with the term range.
                    if (checkStartDate.length() == 0 || checkEndDate.length() == 0) {
                        etEndDate.setText(endDate);
                        etStartDate.setText(beginDate);
                    }
                }
            }
            // The term spinner is rebuilt only when the cache had at least one term; otherwise it
            // keeps the resource array set earlier.
            if (schoolTerms.length() > 0) {
                setSpSchoolTerm();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Builds the term spinner from listOfSchoolTerm and wires selection to update dates and the
     * classroom list; it inserts a prompt entry, so it must run only once per filling of the list.
     */
    private void setSpSchoolTerm() {
        if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0) {
            ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, getResources().getStringArray(R.array.schoolterm));
            adapter1.setDropDownViewResource(R.layout.spinner_item);
            spSchoolTerm.setAdapter(adapter1);
        }
        // Names are collected before the prompt map is inserted, then the prompt text goes in
        // front, keeping both lists aligned by position.
        List<String> termList = new ArrayList<>();
        for (HashMap<String, String> hashMap : listOfSchoolTerm) {
            termList.add(hashMap.get("Term_Name"));
        }
        termList.add(0, strTerm[0]);

        // Prompt entry with identifier "0" at index 0, so listOfSchoolTerm.get(position) matches
        // the spinner position.
        HashMap<String, String> schoolTerm = new HashMap<>();
        schoolTerm.put("School_Term_Identifier", "0");
        schoolTerm.put("Begin_Date", "0");
        schoolTerm.put("End_Date", "0");
        schoolTerm.put("Term_Name", "Select School Term");
        schoolTerm.put("Note_Comment", "");
        schoolTerm.put("Current_Term_Indicator", "");
        schoolTerm.put("Next_Term_Begin_Date", "");
        listOfSchoolTerm.add(0, schoolTerm);

        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item, termList);
        adapter1.setDropDownViewResource(R.layout.spinner_item);
        spSchoolTerm.setAdapter(adapter1);

        // Starts on the position returned by the inherited getCurrentTermIndex; the listener is
        // attached afterwards.
        int currentTerm = getCurrentTermIndex(listOfSchoolTerm);
        spSchoolTerm.setSelection(currentTerm);
        spSchoolTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt and changes nothing, so dates and classrooms keep their
                // last values.
                if (position != 0) {
                    String startDate = listOfSchoolTerm.get(position).get("Begin_Date");
                    String endDate = listOfSchoolTerm.get(position).get("End_Date");

                    startDate = Utils.getDateForAPP(startDate);
                    endDate = Utils.getDateForAPP(endDate);

                    etStartDate.setText(startDate);
                    etEndDate.setText(endDate);

                    // Classrooms are limited to those mapped to the chosen term's identifier; a
                    // term without a mapping falls back to the full master list. The list is
                    // replaced, not appended, so setSpClassRoom adds a single prompt entry.
                    List<String> listOfClassTerm = SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(position).get("School_Term_Identifier"));
                    if (listOfClassTerm != null) {
                        listofClassRoom = new ArrayList<>(ClassRoom.filterClassRoomTerm(listOfClassTerm));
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
     * Empties all result state and sets the four totals to zero; called before each query, on
     * course change and before a date is picked, so old results never sit beside new filters.
     */
    void resetAll() {
        listofAttendance.clear();
        listOfAttendanceDate.clear();
        listOfAttendanceStudent.clear();
        linearLayout.removeAllViews();
        tvAttendanceCount.setText(getString(R.string.total_days_recorded) + ": 0");
        tvPresentCount.setText(getString(R.string.total) + " " + getString(R.string.student) + " " + getString(R.string.present) + ": 0");
        tvAbsentCount.setText(getString(R.string.total) + " " + getString(R.string.student) + " " + getString(R.string.absent) + ": 0");
        tvTotalStudents.setText(getString(R.string.total_student) + ": 0");
    }

    /**
     * Parses the attendance reply; an empty array only shows a toast, and a malformed reply or a
     * missing key shows the raw response as a toast.
     */
    public void chkResponse(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            // resetAll runs here too, so a reply replaces earlier results instead of adding to
            // them.
            if (jsonArray.length() > 0) {
                resetAll();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    // With org.json a JSON null read by getString comes back as the text "null",
                    // so records without a course are skipped and never shown or counted.
                    String checkNull = json.getString("Course_Identifier");
                    if (checkNull.equals("null") || checkNull == null) {
                        continue;
                    }
                    HashMap<String, String> hasmap = new HashMap<String, String>();
                    hasmap.put("Student_Identifier", json.getString("Student_Identifier"));
                    hasmap.put("Frist_Name", json.getString("Frist_Name"));
                    hasmap.put("Last_Name", json.getString("Last_Name"));
                    hasmap.put("Middle_Name", json.getString("Middle_Name"));
                    hasmap.put("Mobile_Phone_Number_1", json.getString("Mobile_Phone_Number_1"));
                    hasmap.put("Email_Address_1", json.getString("Email_Address_1"));
                    hasmap.put("Teacher_First_Name", json.getString("Teacher_First_Name"));
                    hasmap.put("Teacher_Last_Name", json.getString("Teacher_Last_Name"));
                    hasmap.put("Teacher_Identifier", json.getString("Teacher_Identifier"));
                    hasmap.put("Attendance_Value", json.getString("Attendance_Value"));
                    hasmap.put("Attendance_Datetime", json.getString("Attendance_Datetime"));
                    hasmap.put("Attendance_Identifier", json.getString("Attendance_Identifier"));
                    hasmap.put("Classroom_Identifier", json.getString("Classroom_Identifier"));
                    hasmap.put("Classroom_Name", json.getString("Classroom_Name"));
                    hasmap.put("Commnt", json.getString("Commnt"));
                    hasmap.put("Course_Name", json.getString("Course_Name"));
                    hasmap.put("Course_Identifier", json.getString("Course_Identifier"));
                    hasmap.put("Created_Datetime", json.getString("Created_Datetime"));
                    // Every field is read with getString, so a record missing any of these keys
                    // aborts the whole parse at that point.
                    listofAttendance.add(hasmap);
                }
                // If every record was skipped the list is empty and setDataToListView shows the
                // no-record toast.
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
     * Redraws one row per record in list order and recomputes the totals; sorting calls this again
     * after reordering listofAttendance.
     */
    private void setDataToListView() {
        linearLayout.removeAllViews();
        int present = 0, absent = 0;
        Log.d("listofattendance ", listofAttendance.size() + "");

        // Export gets a new list holding the same record maps, in the current display order.
        listOfExport = new ArrayList<>(listofAttendance);

        if (listofAttendance.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < listofAttendance.size(); i++) {
                View v = inflater.inflate(R.layout.rowattendancebysubjectreview, linearLayout, false);

                TextView tvname = (TextView) v.findViewById(R.id.tvname);
                TextView tvdate = (TextView) v.findViewById(R.id.tvdate);
                TextView tvattendance = (TextView) v.findViewById(R.id.tvattendance);
                TextView tvteachername = (TextView) v.findViewById(R.id.tvteachername);
                TextView tvrecorddate = (TextView) v.findViewById(R.id.tvrecorddate);

                HashMap<String, String> hmap = listofAttendance.get(i);

                tvattendance.setText(getTextDesk(hmap.get("Attendance_Value")));
                tvteachername.setText(getText(hmap.get("Teacher_First_Name")) + " " + getText(hmap.get("Teacher_Last_Name")));
                tvdate.setText(Utils.getDateForAPP(getTextDesk(hmap.get("Attendance_Datetime"))));

                // Record date column shows the created date and its time joined by a colon.
                tvrecorddate.setText(getTextDesk(Utils.getDateForAPP(hmap.get("Created_Datetime"))) + ":" + getTextDesk(Utils.getTimeFromDate(hmap.get("Created_Datetime"))));

                // Dates are counted in app format, so two records on the same day count once.
                // Example: three records on two distinct days give "days recorded: 2".
                countAttendanceDate(Utils.getDateForAPP(hmap.get("Attendance_Datetime")));

                // Only a value equal to "Absent" in any letter case counts as absent; every other
                // value counts as present. Example: values Absent, absent, Present give absent 2,
                // present 1.
                if (hmap.get("Attendance_Value").equalsIgnoreCase("Absent")) {
                    absent++;
                } else {
                    present++;
                }

                // Student uniqueness is by this full-name text, so two records for different
                // students with identical names count as one student.
                String name = getText(hmap.get("Last_Name")) + " " + getText(hmap.get("Frist_Name")) + " " + getText(hmap.get("Middle_Name"));

                tvname.setText(name);
                // The date and student lists are not cleared here, but both add only unseen
                // values, so redrawing after a sort gives the same totals.
                countAttendanceStudent(name);

                v.setTag(i);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                    }
                });

                linearLayout.addView(v);
            }

            // Totals are only written when at least one row exists; otherwise the zeros set by
            // resetAll remain.
            tvAttendanceCount.setText(getString(R.string.total_days_recorded) + ": " + listOfAttendanceDate.size());
            tvPresentCount.setText(getString(R.string.total) + " " + getString(R.string.student) + " " + getString(R.string.present) + ": " + present);
            tvAbsentCount.setText(getString(R.string.total) + " " + getString(R.string.student) + " " + getString(R.string.absent) + ": " + absent);
            tvTotalStudents.setText(getString(R.string.total_student) + ": " + listOfAttendanceStudent.size());
        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
        }
    }

    /**
     * Rebuilds the classroom list from the cached classroom maps in the preferences and refreshes
     * the master copy from ClassRoom.listOfClassRoom.
     */
    private void getClassRoomList() {
        listofClassRoom.clear();
        masterlistofClassTerm = new ArrayList<>(ClassRoom.listOfClassRoom);

        ArrayList<HashMap<String, String>> listOfClassroom = pref.getListOfClassroom();
        // The loop starts at index 1, so the first entry of the stored list is not added.
        for (int i = 1; i < listOfClassroom.size(); i++) {
            ClassRoom crmodel = new ClassRoom();
            HashMap<String, String> classroom = listOfClassroom.get(i);
            crmodel.setClassroom_Name(classroom.get("Classroom_Name"));
            crmodel.setClassroom_identifier(classroom.get("Classroom_Identifier"));
            listofClassRoom.add(crmodel);
        }

        setSpClassRoom();
    }

    /**
     * Fills the classroom spinner from listofClassRoom; an empty list gets the resource array and
     * no selection listener.
     */
    private void setSpClassRoom() {
        if (listofClassRoom == null || listofClassRoom.size() == 0) {
            ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, getResources().getStringArray(R.array.classroom));
            adapter1.setDropDownViewResource(R.layout.spinner_item);
            spClassroom.setAdapter(adapter1);
        } else {
            // Sorts by name with String.compareTo, so the order is case-sensitive, with uppercase
            // before lowercase.
            Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
                @Override
                public int compare(ClassRoom o1, ClassRoom o2) {
                    return o1.getClassroom_Name().compareTo(o2.getClassroom_Name());
                }
            });

            List<String> classroomList = new ArrayList<>();

            for (ClassRoom crModel : listofClassRoom) {
                classroomList.add(crModel.getClassroom_Name());
            }

            // Prompt entry with identifier "0" goes to index 0 of both lists after sorting, so
            // position n in the spinner is listofClassRoom.get(n).
            ClassRoom crModel = new ClassRoom();
            crModel.setClassroom_identifier("0");
            crModel.setClassroom_Name("Select Classroom");
            listofClassRoom.add(0, crModel);
            classroomList.add(0, strClass[0]);

            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_item, classroomList);
            adapter1.setDropDownViewResource(R.layout.spinner_item);
            spClassroom.setAdapter(adapter1);
            // Preselects the classroom whose identifier equals the argument; with no match the
            // prompt stays selected.
            if (classId != null && classId.length() > 0) {
                for (int i = 0; i < listofClassRoom.size(); i++) {
                    if (listofClassRoom.get(i).getClassroom_identifier().equals(classId)) {
                        spClassroom.setSelection(i);
                        break;
                    }
                }
            }

            spClassroom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a real classroom resets the student spinner to the resource array
                    // first, then loads that classroom's students, so a student from the old
                    // classroom can't stay selected.
                    if (position > 0) {
                        listofStudents.clear();
                        spStudent.setAdapter(spinnerAdap(getResources().getStringArray(R.array.studentarray)));
                        getStudentsByClassRoom(listofClassRoom.get(position).getClassroom_identifier());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Validates the form, builds the attendance URL and requests it; nothing is sent without a
     * classroom.
     */
    private void getData() {
        // Clears the display and export data up front so a failed validation leaves an empty
        // screen rather than old results.
        resetAll();
        listOfAttendanceDate.clear();
        listOfExport.clear();
        String startDate = etStartDate.getText().toString();
        String endDate = etEndDate.getText().toString();

        // Position 0 is the classroom prompt; the prompt text itself is shown as the toast.
        if (spClassroom.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), strClass[0]);
            return;
        }
        String classroom_id = listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier();
        String uRL = Constant.URL + "attendance?class_id=" + classroom_id;

        // Dates are checked only if either field has text; then both must be valid. Example: start
        // filled and end empty fails on the end date and focuses that field.
        if (startDate.length() > 0 || endDate.length() > 0) {
            if (!Utils.chkUIDateIsValid(startDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return;
            }
            if (!Utils.chkUIDateIsValid(endDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();
                return;
            }
            // Parsed as dd/MM/yyyy to compare days; a start later than the end shows an error and
            // sends nothing. A parse failure also returns without a request.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date date1 = dateFormatter.parse(startDate);
                Date date2 = dateFormatter.parse(endDate);
                if (date1.compareTo(date2) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                } else {
                    // Dates are converted to the API format for the query. Example: classroom 12
                    // gives attendance?class_id=12&date_from=...&date_to=...
                    uRL = Constant.URL + "attendance?class_id=" + classroom_id + "&date_from=" + Utils.getFormatDateAPI(startDate) + "&date_to=" + Utils.getFormatDateAPI(endDate);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // Student and course filters are appended only when a real entry is chosen and the list
        // was loaded; the prompt at index 0 keeps positions aligned. Example: student position 3
        // with identifier 7 adds &student_id=7.
        if (spStudent.getSelectedItemPosition() > 0 && listofStudents.size() > 0) {
            uRL = uRL + "&student_id=" + listofStudents.get(spStudent.getSelectedItemPosition()).get("Student_Identifier");
        }
        if (spSubject.getSelectedItemPosition() > 0 && listOfSubject.size() > 0) {
            uRL = uRL + "&course_id=" + listOfSubject.get(spSubject.getSelectedItemPosition()).get("Course_Identifier");
        }
        // Cleared again just before the request so nothing from an earlier reply stays on screen
        // while loading.
        resetAll();
        Map<String, String> map = new HashMap<>();
        map.put("url", uRL);
        // Runs the GET with a loading message; success hands the body to chkResponse, failure
        // shows the message as a toast.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                chkResponse(response);
            }

            @Override
            public void onFailed(String response) {
                Utils.showToast(getActivity(), response);
            }
        });
    }

    /**
     * Loads students for a classroom through Student.getStudentClassroom, which returns the reply
     * text directly, and parses it in the same call.
     */
    private void getStudentsByClassRoom(String classroom_id) {
        listofStudents.clear();
        // No network listener is used here; the spinner is rebuilt as soon as this call returns.
        String response = Student.getStudentClassroom(classroom_id);
        chkResponseStudentList(response);
    }

    /**
     * Parses the student reply with optString, so missing keys become empty text instead of
     * aborting; an empty array leaves the resource-array spinner set by the classroom listener.
     */
    private void chkResponseStudentList(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.optJSONObject(i);
                    HashMap<String, String> hasmap = new HashMap<String, String>();
                    hasmap.put("Classroom_Name", json.optString("Classroom_Name"));
                    hasmap.put("Student_Identifier", json.optString("Student_Identifier"));
                    hasmap.put("Frist_Name", json.optString("Frist_Name"));
                    hasmap.put("Last_Name", json.optString("Last_Name"));
                    hasmap.put("Middle_Name", json.optString("Middle_Name"));
                    hasmap.put("Last_Name", json.optString("Last_Name"));
                    hasmap.put("Mobile_Phone_Number_1", json.optString("Mobile_Phone_Number_1"));
                    hasmap.put("Email_Address_1", json.optString("Email_Address_1"));
                    hasmap.put("Gender", json.optString("Gender"));
                    hasmap.put("Date_Of_Birth", json.optString("Date_Of_Birth"));
                    hasmap.put("Legal_Guardian_Relationship", json.optString("Legal_Guardian_Relationship"));
                    hasmap.put("Person_Identifier", json.optString("Person_Identifier"));
                    hasmap.put("Classroom_Identifier", json.optString("Classroom_Identifier"));
                    hasmap.put("Status", json.optString("Status"));
                    hasmap.put("Created_By", json.optString("Created_By"));
                    hasmap.put("Created_Datetime", json.optString("Created_Datetime"));
                    hasmap.put("Updated_By", json.optString("Updated_By"));
                    hasmap.put("Updated_Datetime", json.optString("Updated_Datetime"));
                    hasmap.put("Legal_Guardian_Identifier", json.optString("Legal_Guardian_Identifier"));
                    hasmap.put("Course_Identifier", json.optString("Course_Identifier"));
                    hasmap.put("Sport_Interest", json.optString("Sport_Interest"));
                    hasmap.put("Music_Interest", json.optString("Music_Interest"));
                    hasmap.put("Other_Interest_1", json.optString("Other_Interest_1"));
                    hasmap.put("Other_Interest_2", json.optString("Other_Interest_2"));
                    hasmap.put("Health_Needs", json.optString("Health_Needs"));
                    hasmap.put("Health_Needs_Detail", json.optString("Health_Needs_Detail"));
                    hasmap.put("Student_Image", json.optString("Student_Image"));
                    // Each student starts with an "ischecked" flag of "false".
                    hasmap.put("ischecked", "false");
                    listofStudents.add(hasmap);
                }
                setSPStudent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the student spinner; returns early if the fragment is no longer attached, since the
     * adapter needs the activity.
     */
    private void setSPStudent() {
        if (listofStudents == null || listofStudents.size() == 0) {
            ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, getResources().getStringArray(R.array.studentarray));
            adapter2.setDropDownViewResource(R.layout.spinner_item);
            spStudent.setAdapter(adapter2);
        } else {
            if (isAdded() == false) {
                return;
            }
            // Sorted by first name ignoring case, before the prompt map is added, so the prompt
            // stays first.
            Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                    return o1.get("Frist_Name").toLowerCase().compareTo(o2.get("Frist_Name").toLowerCase());
                }
            });
            List<String> studentList = new ArrayList<>();
            studentList.clear();
            for (HashMap<String, String> hashMap : listofStudents) {
                studentList.add(hashMap.get("Frist_Name") + " " + hashMap.get("Last_Name"));
            }

            // Prompt map with identifier "0" at index 0, matching the prompt text at position 0 of
            // the display list.
            HashMap<String, String> map = new HashMap<>();
            map.put("Student_Identifier", "0");
            map.put("Frist_Name", "Select Student");
            listofStudents.add(0, map);
            studentList.add(0, strStudent[0]);
            spStudent.setAdapter(spinnerAdap2(studentList));
            // Reapplies the last chosen position as an index, so in another classroom it selects
            // whichever student sorts to that place.
            if (studentIndex > 0) {
                spStudent.setSelection(studentIndex);
            }
            // Selection only records the position; the student filter is read from the spinner
            // when getData runs.
            spStudent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    studentIndex = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Loads courses from the cached course JSON; an empty array shows a toast and leaves the
     * resource-array spinner, and a parse error shows an error toast.
     */
    private void getSubject() {
        listOfSubject.clear();
        try {
            // Missing "Course_Identifier" or "Name" in any entry throws and ends the load in the
            // catch.
            JSONArray jsonArray = new JSONArray(pref.getCOURSECACHE());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("Course_Identifier", json.getString("Course_Identifier"));
                    hashMap.put("Name", json.getString("Name"));
                    listOfSubject.add(hashMap);
                }
            } else {
                // Empty cache: toast and no spinner rebuild.
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
            // Spinner rebuild happens only with at least one course, after which listOfSubject
            // carries a prompt at index 0.
            if (listOfSubject.size() > 0) {
                setSpSubject();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.error));
        }
    }

    /**
     * Builds the course spinner and keeps listOfSubject aligned with it through a prompt entry
     * with identifier "0" and an empty name.
     */
    private void setSpSubject() {
        List<String> subList = new ArrayList<>();
        for (HashMap<String, String> hashMap : listOfSubject) {
            subList.add(hashMap.get("Name"));
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("Course_Identifier", "0");
        map.put("Name", "");
        listOfSubject.add(0, map);

        subList.add(0, strSubj[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item, subList);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spSubject.setAdapter(adapter);
        // Any course selection clears the displayed results, so records loaded for another course
        // are never shown under the new one; the user must submit again.
        spSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Results, counters and row views are cleared, but the date and classroom fields
                // keep their values.
                resetAll();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Hands the list to the delete screen through its static field and opens it via the commit
     * callback.
     */
    private void deleteAttendance(ArrayList<HashMap<String, String>> listOfDeleteAttendance) {
        AttendanceDelete fragment1 = new AttendanceDelete();
        AttendanceDelete.listOfDeleteAttendance = listOfDeleteAttendance;
        mCommitCallback.onFragmentCommit(fragment1, true);
    }

    /**
     * Clears results before opening the picker, since a new start date makes loaded records stale;
     * the picker writes the chosen date into etStartDate.
     */
    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog pickerDialog = new PastDatePickerDialog();
            if (v.getId() == R.id.imgstartdate) {
                // Attached only to imgstartdate, so this branch runs on every click.
                resetAll();
                pickerDialog.setEditTextToDisplay(etStartDate);
            }
            pickerDialog.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Same as the start picker, but targets etEndDate.
     */
    private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog pickerDialog = new PastDatePickerDialog();
            if (v.getId() == R.id.imgenddate) {
                resetAll();
                pickerDialog.setEditTextToDisplay(etEndDate);
            }
            pickerDialog.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Adds a date only once; list contains makes the check linear, so drawing n rows costs on the
     * order of n squared comparisons.
     */
    private void countAttendanceDate(String attdate) {
        if (!listOfAttendanceDate.contains(attdate)) {
            listOfAttendanceDate.add(attdate);
        }
    }

    /**
     * Adds a name only once, giving the distinct-student count.
     */
    private void countAttendanceStudent(String studentname) {
        if (!listOfAttendanceStudent.contains(studentname)) {
            listOfAttendanceStudent.add(studentname);
        }
    }

    /**
     * Sorts listofAttendance by the clicked header and redraws; does nothing when no records are
     * loaded.
     */
    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Name sorts by last name only; attendance and teacher use sortData, while both date
            // columns convert to app format and compare through Utils.sortDate.
            if (listofAttendance.size() > 0) {
                switch (v.getId()) {
                    case R.id.tvname:
                        String strField = "Last_Name";
                        sortData(strField);
                        break;
                    case R.id.tvdate:

                        Collections.sort(listofAttendance, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                                String date1 = Utils.getDateForAPP(o1.get("Attendance_Datetime"));
                                String date2 = Utils.getDateForAPP(o2.get("Attendance_Datetime"));
                                return Utils.sortDate(date1, date2, asc_desc);
                            }
                        });

                        break;
                    case R.id.tvattendance:
                        strField = "Attendance_Value";
                        sortData(strField);

                        break;
                    case R.id.tvteacher:
                        strField = "Teacher_First_Name";
                        sortData(strField);
                        break;
                    case R.id.tvrecorddate:

                        Collections.sort(listofAttendance, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                                String date1 = Utils.getDateForAPP(o1.get("Created_Datetime"));
                                String date2 = Utils.getDateForAPP(o2.get("Created_Datetime"));
                                return Utils.sortDate(date1, date2, asc_desc);
                            }
                        });

                        break;
                }
                // Flipped after each sort, so clicking the same header twice reverses the order,
                // and clicking another header next uses the flipped direction.
                asc_desc = !asc_desc;
                // Redraw also rebuilds listOfExport, so export follows the current sort order.
                setDataToListView();
            }
        }
    };

    /**
     * Sorts listofAttendance in place by one string field through Utils.sortString, in the
     * direction given by asc_desc.
     */
    private void sortData(final String strField) {
        Collections.sort(listofAttendance, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                return Utils.sortString(o1.get(strField), o2.get(strField), asc_desc);
            }
        });
    }
}
