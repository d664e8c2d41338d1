/*
 * Runs a class-attendance screen: the user picks a current school term, a classroom and a teacher,
 * marks each student Present, Late or Absent with an optional comment, and posts the marks to the
 * attendance endpoint. Classrooms come from user preferences, terms from a cached JSON string or a
 * GET request, teachers from the network (or a local lookup when offline), and students from
 * Student.getStudentClassroom. Each spinner is backed by a model list whose index 0 is a
 * placeholder with identifier "0", so a spinner position doubles as the index into that list.
 * Selecting a term rebuilds the classroom spinner, and selecting a classroom reloads teachers and
 * then students. Submit checks every choice in turn before building the payload.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.SignatureView;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceFragment extends BaseFragment {

    ListView listView;
    ImageView imgTeacherSignature;
    DatabaseHelper dbHelper;
    Spinner spClassRoom, spTeacher;
    Spinner spSchoolTerm;
    EditText etDOB;
    /**
     * Single adapter for the student ListView; it reads arrStudent directly, so replacing or
     * editing that list only shows after notifyDataSetChanged.
     */
    ListAdapter adapter;
    UserPreference pref;
    String userschoolid;
    Context context;
    /**
     * Rows shown in the list and the only source of submitted marks; an empty attendance string
     * means the student is unmarked and is left out of the upload.
     */
    private ArrayList<Student> arrStudent = new ArrayList<Student>();
    /**
     * Teachers for the selected classroom, with a placeholder at index 0 once setSpTeacher has
     * run, so spTeacher's selected position indexes straight into it.
     */
    ArrayList<Teacher> teacherObj = new ArrayList<Teacher>();
    /**
     * Label arrays whose item 0 serves both as the spinner's placeholder text and as the toast
     * shown when submit finds that spinner still at position 0.
     */
    private String[] strClass, strTeacher, strTerm;
    CheckBox chkSendNotification;
    private CheckBox chkAll;
    /**
     * Remembers whether the user confirmed the notification prompt, since the CheckBox's own
     * checked state flips on every click before the listener runs.
     */
    private boolean isCheck = false;

    /**
     * Classrooms currently offered, with a placeholder whose identifier is "0" at index 0 after
     * setSpClassRoom, kept aligned with spClassRoom positions.
     */
    ArrayList<ClassRoom> listofClassRoom = new ArrayList<ClassRoom>();
    /**
     * Unfiltered copy of ClassRoom.listOfClassRoom, used when a selected term has no classroom
     * mapping.
     */
    private ArrayList<ClassRoom> masterlistofClassTerm = new ArrayList<ClassRoom>();
    /**
     * Every term parsed from the cache or the server, including ones that are not current.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
    /**
     * Only terms whose Current_Term_Indicator is 1, plus a placeholder map at index 0 added by
     * setSchoolTermSpinner; spSchoolTerm positions index into it.
     */
    private ArrayList<HashMap<String, String>> currentSchoolTerm = new ArrayList<>();

    /**
     * Runs after onCreateView, so the spinners and adapter already exist; classrooms are loaded
     * before terms so the master classroom list is ready before a term selection filters it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.attendance));
        dbHelper = new DatabaseHelper(getActivity());
        pref = new UserPreference(getActivity());
        userschoolid = pref.getSchoolId();
        getClassRoomList();
        getSchoolTerm();
    }

    /**
     * Inflates the layout and wires every control; spinners first get adapters over the raw
     * string-array resources so they show a prompt until real data arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The adapter is created before the list view is found; getClassRoomList later attaches it
        // to listView.
        adapter = new ListAdapter();
        View view = inflater.inflate(R.layout.studentattendance_screen,
                container, false);
        // Passes the root layout to Constant.setupUI together with the activity.
        Constant.setupUI(
                (RelativeLayout) view.findViewById(R.id.hideshowkeyboard),
                getActivity());
        listView = (ListView) view.findViewById(R.id.lvStudent);
        etDOB = (EditText) view.findViewById(R.id.etdob);
        spClassRoom = (Spinner) view.findViewById(R.id.spclassroom);
        spTeacher = (Spinner) view.findViewById(R.id.spteacher);
        spSchoolTerm = (Spinner) view.findViewById(R.id.spschoolterm);
        chkSendNotification = (CheckBox) view
                .findViewById(R.id.chksendnotification);
        strClass = getResources().getStringArray(R.array.classroom);
        strTeacher = getResources().getStringArray(R.array.selectteacher);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_item, getResources()
                .getStringArray(R.array.classroom));
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        spClassRoom.setAdapter(dataAdapter);
        final ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_item, getResources()
                .getStringArray(R.array.selectteacher));
        dataAdapter2.setDropDownViewResource(R.layout.spinner_item);
        spTeacher.setAdapter(dataAdapter2);

        final ArrayAdapter<String> schooldataAdapter2 = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_item, getResources()
                .getStringArray(R.array.schoolterm));
        schooldataAdapter2.setDropDownViewResource(R.layout.spinner_item);
        spSchoolTerm.setAdapter(schooldataAdapter2);


        spTeacher
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView<?> parent, View itemView,
                                               int pos, long id) {

                        // Changing teacher, like changing classroom, clears the signature flag so
                        // opendailog wipes the pad on its next open, and drops the kept bitmap so
                        // it is not sent for another teacher.
                        Constant.setSignature(false);
                        Constant.setBitmapImage(null);

                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
        chkAll = (CheckBox) view.findViewById(R.id.chkallstudents);
        // Bulk toggle: checking marks every student Present; unchecking clears all three flags and
        // the attendance string, returning every row to unmarked.
        chkAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (chkAll.isChecked()) {
                    for (Student s : arrStudent) {
                        s.setAttendance("Present");
                        s.setIspresent(true);
                        s.setIsAbsent(false);
                        s.setIslate(false);
                    }
                } else {
                    for (Student s : arrStudent) {
                        s.setAttendance("");
                        s.setIspresent(false);
                        s.setIsAbsent(false);
                        s.setIslate(false);
                    }
                }

                refreshattendance();
            }
        });


        // Sending notifications needs the permission flag from preferences; without it the box is
        // forced back to unchecked and a toast explains why.
        chkSendNotification.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (pref.getPERMISSION_SENDATTENDANCENOTIFICATION()) {
                    // A click on an already confirmed box simply unchecks it; a click on an
                    // unconfirmed box shows a confirmation dialog whose Yes keeps it checked while
                    // No or cancel unchecks it.
                    if (isCheck) {
                        chkSendNotification.setChecked(false);
                        isCheck = false;
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.notification));

                        builder.setMessage(getResources().getString(R.string.pushmessage_attendance));
                        builder.setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        chkSendNotification
                                                .setChecked(true);
                                        isCheck = true;
                                    }
                                });

                        builder.setNegativeButton(
                                getString(R.string.no),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                        chkSendNotification
                                                .setChecked(false);
                                        isCheck = false;
                                    }
                                });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                chkSendNotification.setChecked(false);
                                isCheck = false;
                            }
                        });
                        builder.show();
                    }

                } else {
                    chkSendNotification.setChecked(false);
                    Utils.showToast(getActivity(),
                            getString(R.string.permissionmsg));
                    isCheck = false;
                }

            }

        });

        Button cancel = (Button) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Button btnsubmit = (Button) view.findViewById(R.id.btnsubmit);
        // Validates in a fixed order and stops at the first failure, so only one toast appears;
        // for example with term and classroom chosen but the teacher still at position 0, the
        // toast is strTeacher[0] and no date check runs.
        btnsubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String dob = etDOB.getText().toString().trim();
                if (spSchoolTerm.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strTerm[0]);
                } else if (spClassRoom.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strClass[0]);
                } else if (spTeacher.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strTeacher[0]);
                } else if (dob.length() == 0) {
                    Utils.showToast(getActivity(),
                            getString(R.string.enter) + " "
                                    + getString(R.string.date));
                } else if (!Utils.chkUIDateIsValid(dob)) {
                    Utils.showToast(getActivity(),
                            getString(R.string.datevaliderror));
                    etDOB.requestFocus();
                } else if (Utils.chkDateInFuture(dob)) {
                    Utils.showToast(getActivity(),
                            getString(R.string.datefuture));
                    etDOB.requestFocus();
                } else if (!attendanceCheck()) {
                    Utils.showToast(getActivity(),
                            getString(R.string.select_attendance));
                } else {
                    attendancetoserver();
                }
            }
        });

        // Picking a classroom resets the signature state, then loads teachers (and through them
        // students) for that classroom, over the network when available or locally otherwise.
        spClassRoom
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView<?> parent, View itemView,
                                               int pos, long id) {

                        Constant.setSignature(false);
                        Constant.setBitmapImage(null);
                        // The placeholder at position 0 has identifier "0", so choosing it, or
                        // having no classrooms at all, takes the else branch instead of loading
                        // anything.
                        if (listofClassRoom.size() > 0 && !listofClassRoom.get(pos).getClassroom_identifier().equals("0")) {
                            if (Utils.isNetworkAvailable(getActivity())) {
                                if ((listofClassRoom != null)
                                        && (listofClassRoom.size() > 0)) {
                                    teachersCall(
                                            userschoolid,
                                            listofClassRoom.get(
                                                    spClassRoom
                                                            .getSelectedItemPosition())
                                                    .getClassroom_identifier());
                                }
                            } else {
                                // Offline path: getTeacher reads teachers from the local Teacher
                                // lookup and then loads the students itself.
                                getTeacher(listofClassRoom.get(
                                        spClassRoom.getSelectedItemPosition())
                                        .getClassroom_identifier());
                            }
                        } else {
                            // With no real classroom selected the student list is replaced by an
                            // empty one and the teacher spinner is rebuilt from the current
                            // teacherObj.
                            arrStudent = new ArrayList<Student>();
                            setSpTeacher();
                            refreshattendance();
                        }


                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        view.findViewById(R.id.imgdob).setOnClickListener(mShowDatePickerDOB);
        return view;
    }

    /**
     * Fills listOfSchoolTerm and currentSchoolTerm, preferring the JSON string cached in
     * preferences and falling back to a GET on school_term for the user's school only when the
     * cache is empty.
     */
    private void getSchoolTerm() {
        if (pref.getTermCache().length() > 0) {
            try {
                // The cache holds a JSON array of term objects; each becomes a map with the same
                // six keys the server path writes, so later code can read either source the same
                // way.
                JSONArray jsonArray = new JSONArray(pref.getTermCache());
                listOfSchoolTerm.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("School_Term_Identifier",
                            jObject.getString("School_Term_Identifier"));

                    map.put("Begin_Date", jObject.getString("Begin_Date"));
                    map.put("End_Date", jObject.getString("End_Date"));
                    map.put("Term_Name", jObject.getString("Term_Name"));
                    map.put("Note_Comment", jObject.getString("Note_Comment"));
                    map.put("Current_Term_Indicator",
                            jObject.getString("Current_Term_Indicator"));
                    listOfSchoolTerm.add(map);

                    // A term counts as current only when its indicator parses to exactly 1; for
                    // example "1" is kept and "0" is not, so only current terms reach the spinner.
                    if (Integer.valueOf(jObject
                            .getString("Current_Term_Indicator")) == 1) {
                        currentSchoolTerm.add(map);
                    }
                }

                setSchoolTermSpinner();

            } catch (JSONException e) {
                // A malformed cache or a missing key shows fail_term and leaves the term spinner
                // on its resource-array placeholder.
                Utils.showToast(getActivity(),
                        getString(R.string.fail_term));
            }
        } else {

            // The request carries its URL in the "url" entry of the map handed to ParseController,
            // with the school id appended as a query parameter.
            Map<String, String> map = new HashMap<String, String>();
            map.put("url", Constant.URL + "school_term?"
                    + "school_id=" + userschoolid);

            new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
                    getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String jsonString) {
                            try {
                                JSONArray jsonArray = new JSONArray(jsonString);
                                listOfSchoolTerm.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jObject = jsonArray
                                            .getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("School_Term_Identifier",
                                            jObject.getString("School_Term_Identifier"));

                                    map.put("Begin_Date",
                                            jObject.getString("Begin_Date"));
                                    map.put("End_Date",
                                            jObject.getString("End_Date"));
                                    map.put("Term_Name",
                                            jObject.getString("Term_Name"));
                                    map.put("Note_Comment",
                                            jObject.getString("Note_Comment"));
                                    map.put("Current_Term_Indicator",
                                            jObject.getString("Current_Term_Indicator"));
                                    listOfSchoolTerm.add(map);

                                    if (Integer.valueOf(jObject
                                            .getString("Current_Term_Indicator")) == 1) {
                                        currentSchoolTerm.add(map);
                                    }
                                }
                                setSchoolTermSpinner();

                            } catch (JSONException e) {
                                Utils.showToast(getActivity(),
                                        getString(R.string.fail_term));
                            }

                        }

                        @Override
                        public void onFailed(String errorResponse) {
                            // On a failed request only a toast is shown, so the term spinner keeps
                            // its initial placeholder and submit cannot pass the term check.
                            Utils.showToast(getActivity(),
                                    getString(R.string.fail_term));

                        }

                    });


        }

    }

    /**
     * Builds listofClassRoom from the classroom maps stored in preferences, starting at index 1 so
     * the stored list's first entry is skipped.
     */
    private void getClassRoomList() {
        ArrayList<HashMap<String, String>> mapOfClassRoom = pref
                .getListOfClassroom();

        for (int i = 1; i < mapOfClassRoom.size(); i++) {
            ClassRoom room = new ClassRoom();
            HashMap<String, String> map = mapOfClassRoom.get(i);
            room.setClassroom_Name(map.get("Classroom_Name"));
            room.setClassroom_identifier(map.get("Classroom_Identifier"));
            listofClassRoom.add(room);
        }

        // Snapshot of the static ClassRoom list, taken before any term filtering, to fall back on
        // when a term has no classroom mapping.
        masterlistofClassTerm = new ArrayList<ClassRoom>(ClassRoom.listOfClassRoom);
        setSpClassRoom();
        listView.setAdapter(adapter);
    }

    /**
     * Both branches put a placeholder with identifier "0" at index 0 of currentSchoolTerm and
     * strTerm[0] at index 0 of the labels, so spinner position p reads currentSchoolTerm.get(p).
     */
    private void setSchoolTermSpinner() {
        if (currentSchoolTerm != null && currentSchoolTerm.size() != 0) {
            List<String> listofSchoolTerm = new ArrayList<String>();
            for (HashMap<String, String> term : currentSchoolTerm) {
                listofSchoolTerm.add(term.get("Term_Name"));
            }
            HashMap<String, String> schoolTerm = new HashMap<String, String>();
            schoolTerm.put("School_Term_Identifier", "0");
            schoolTerm.put("Begin_Date", "");
            schoolTerm.put("End_Date", "");
            schoolTerm.put("Term_Name", "");
            schoolTerm.put("Note_Comment", "");
            schoolTerm.put("Current_Term_Indicator", "");
            currentSchoolTerm.add(0, schoolTerm);
            listofSchoolTerm.add(0, strTerm[0]);
            ArrayAdapter<String> dataAdapterClass = new ArrayAdapter<String>(
                    getActivity(), R.layout.spinner_item, listofSchoolTerm);
            dataAdapterClass.setDropDownViewResource(R.layout.spinner_item);
            spSchoolTerm.setAdapter(dataAdapterClass);
            // Preselects the position returned by getCurrentTermIndex, which receives the list
            // that now includes the placeholder.
            spSchoolTerm.setSelection(getCurrentTermIndex(currentSchoolTerm));

            spSchoolTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the placeholder and leaves the classroom spinner as it was;
                    // any other position swaps in that term's classrooms.
                    if (position > 0) {
                        // The term identifier keys SchoolTerm.mapOfTermClassroom; the result is
                        // run through ClassRoom.filterClassRoomTerm, and a fresh ArrayList is made
                        // so setSpClassRoom can sort it and insert its placeholder.
                        List mapOfClassroom = SchoolTerm.mapOfTermClassroom.get(currentSchoolTerm.get(position).get("School_Term_Identifier"));
                        if (mapOfClassroom != null) {
                            listofClassRoom = new ArrayList<ClassRoom>(ClassRoom.filterClassRoomTerm(mapOfClassroom));
                        } else {
                            listofClassRoom = new ArrayList<ClassRoom>(masterlistofClassTerm);
                        }
                        setSpClassRoom();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        } else {
            // With no current term only the placeholder exists, so spSchoolTerm stays at position
            // 0 and submit keeps showing strTerm[0].
            HashMap<String, String> schoolTerm = new HashMap<String, String>();
            schoolTerm.put("School_Term_Identifier", "0");
            schoolTerm.put("Begin_Date", "");
            schoolTerm.put("End_Date", "");
            schoolTerm.put("Term_Name", "");
            schoolTerm.put("Note_Comment", "");
            schoolTerm.put("Current_Term_Indicator", "");
            currentSchoolTerm.add(0, schoolTerm);

            List<String> listofSchoolTerm = new ArrayList<String>();
            listofSchoolTerm.add(0, strTerm[0]);
            ArrayAdapter<String> dataAdapterClass = new ArrayAdapter<String>(
                    getActivity(), R.layout.spinner_item, listofSchoolTerm);
            dataAdapterClass.setDropDownViewResource(R.layout.spinner_item);
            spSchoolTerm.setAdapter(dataAdapterClass);

        }
    }

    /**
     * Offline counterpart of teachersCall: teacherObj is replaced with the local lookup result,
     * the spinner is rebuilt, and students are loaded for the same classroom.
     */
    public void getTeacher(String classroomid) {
        teacherObj = Teacher.getTeacherObjByClassID(classroomid);
        setSpTeacher();
        StudentsCalls(classroomid);
    }

    /**
     * Fetches teachers for one classroom and school, then always rebuilds the teacher spinner and
     * loads students, whether or not the response parsed.
     */
    public void teachersCall(final String schoolid, final String classroomid) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "teacher?"
                + "school_id=" + schoolid
                + "&classroom_id=" + classroomid);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
                getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String jsonString) {
                        try {
                            teacherObj = new ArrayList<Teacher>();
                            JSONArray mainArray = new JSONArray(jsonString);
                            if (mainArray.length() > 0) {
                                for (int i = 0; i < mainArray.length(); i++) {
                                    Teacher t = new Teacher();
                                    JSONObject obj = mainArray.getJSONObject(i);
                                    t.setFrist_Name(obj.getString("Frist_Name"));
                                    t.setLast_Name(obj.getString("Last_Name"));
                                    t.setTeacher_Identifier(obj
                                            .getString("Teacher_Identifier"));
                                    t.setPerson_Identifier(obj
                                            .getString("Person_Identifier"));
                                    t.setStatus(obj.getString("Status"));
                                    // Users whose role is "Class Teacher" or "Teacher" (any case)
                                    // see only the teacher whose Teacher_Identifier matches their
                                    // own staff identifier; with one match setSpTeacher preselects
                                    // and locks it. Other roles see every teacher returned.
                                    if (pref.getRole().equalsIgnoreCase(
                                            "Class Teacher")
                                            || pref.getRole()
                                            .equalsIgnoreCase("Teacher")) {
                                        if (pref.getTeacherStaffIdentifier().equalsIgnoreCase(obj.getString("Teacher_Identifier"))) {
                                            teacherObj.add(t);
                                        }
                                    } else {
                                        teacherObj.add(t);
                                    }
                                }
                            }


                        } catch (Exception e) {
                            // A missing key throws out of the loop, so teachers already added stay
                            // and the rest are dropped.
                            e.printStackTrace();
                        } finally {
                            // The finally block runs after success and after parse errors alike,
                            // so the student list follows the classroom selected at that moment,
                            // not the one passed in.
                            setSpTeacher();
                            StudentsCalls(listofClassRoom.get(spClassRoom.getSelectedItemPosition()).getClassroom_identifier());
                        }

                    }

                    // A failed teacher request empties the teacher spinner and the student list.
                    @Override
                    public void onFailed(String errorResponse) {
                        teacherObj = new ArrayList<Teacher>();
                        arrStudent = new ArrayList<Student>();
                        setSpTeacher();
                        refreshattendance();
                    }
                }
        );

    }


    /**
     * Replaces arrStudent with the students of one classroom, built from the JSON array text
     * returned by Student.getStudentClassroom, each starting with no mark.
     */
    private void StudentsCalls(String classroomid) {
        try {

            // The list is cleared and the view refreshed first so rows from the previous classroom
            // disappear even if the parse below fails.
            arrStudent = new ArrayList<Student>();
            adapter.notifyDataSetChanged();

            JSONArray array = new JSONArray(
                    Student
                            .getStudentClassroom(classroomid));

            // An empty array shows fail_record and leaves the list empty.
            if (array.length() == 0) {
                Utils.showToast(getActivity(),
                        getString(R.string.fail_record));

            } else {

                for (int i = 0; i < array.length(); i++) {
                    try {
                        Student stud = new Student();
                        JSONObject obj = array.getJSONObject(i);
                        stud.setAttendance("");
                        stud.setIsAbsent(false);
                        stud.setIslate(false);
                        stud.setIspresent(false);
                        stud.setClassroom_Identifier(obj.optString("Classroom_Identifier"));
                        stud.setClassroom_Name(obj.optString("Classroom_Name"));
                        stud.setCreated_By(obj.optString("Created_By"));
                        stud.setCreated_Datetime(obj.optString("Created_Datetime"));
                        stud.setDate_Of_Birth(obj.optString("Date_Of_Birth"));
                        stud.setFrist_Name(obj.optString("Frist_Name"));
                        // Middle_Name is read with getString while the other fields use optString,
                        // so an entry without it throws; the inner catch drops only that student
                        // and the loop goes on.
                        stud.setMiddle_Name(obj.getString("Middle_Name"));
                        stud.setGender(obj.optString("Gender"));
                        stud.setLast_Name(obj.optString("Last_Name"));
                        stud.setLegal_Guardian_Identifier(obj
                                .optString("Legal_Guardian_Identifier"));
                        stud.setLegal_Guardian_Relationship(obj
                                .optString("Legal_Guardian_Relationship"));
                        stud.setPerson_Identifier(obj
                                .optString("Person_Identifier"));
                        stud.setStatus(obj.optString("Status"));
                        stud.setStudent_Identifier(obj
                                .optString("Student_Identifier"));
                        stud.setUpdated_By(obj.optString("Updated_By"));
                        stud.setUpdated_Datetime(obj
                                .optString("Updated_Datetime"));
                        arrStudent.add(stud);
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                }

                if (arrStudent.size() > 0) {
                    // Sorted case-insensitively by last name, matching the last-name-first text
                    // shown in each row.
                    Collections.sort(arrStudent, new Comparator<Student>() {

                        public int compare(Student lhs, Student rhs) {
                            return lhs.getLast_Name().toLowerCase()
                                    .compareTo(rhs.getLast_Name().toLowerCase());
                        }
                    });

                }
                adapter.notifyDataSetChanged();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // api call for submitting attendance data on server...
    void attendancetoserver() {

        // Builds one JSON body with a shared signature and notification flag plus one Attendance
        // entry per marked student, then POSTs it; teacher, classroom and term ids come from the
        // spinner positions indexing their placeholder-aligned lists.
        try {
            String dob = etDOB.getText().toString().trim();
            JSONObject objAttendance = new JSONObject();

            // The signature bitmap saved by opendailog is resized and base64-encoded through
            // Constant; with no bitmap the value stays null, and putting null into an org.json
            // object removes that key.
            String strsignature = null;
            Bitmap b = Constant.getBitmapImage();
            if (b != null) {
                strsignature = Constant.encodeTobase64(Constant
                        .getImageResize(b));
            }
            objAttendance.put("Approver_Signature", strsignature);
            if (chkSendNotification.isChecked()) {
                objAttendance.put("Send_Notification", 1);
            } else {
                objAttendance.put("Send_Notification", 0);
            }

            JSONArray jArr = new JSONArray();
            // Unmarked students (empty attendance string) are skipped, so marking 3 of 25 sends 3
            // entries.
            for (int i = 0; i < arrStudent.size(); i++) {

                if (arrStudent.get(i).getAttendance().length() > 0) {
                    JSONObject objStudentAtten = new JSONObject();
                    if (teacherObj.size() > 0) {
                        // Identifiers are kept as strings in the models and converted with
                        // Integer.parseInt because the payload sends them as numbers.
                        objStudentAtten.put("Teacher_Identifier", Integer
                                .parseInt(teacherObj.get(
                                                spTeacher
                                                        .getSelectedItemPosition())
                                        .getTeacher_Identifier()));
                    }
                    objStudentAtten.put(
                            "Classroom_Identifier",
                            Integer.parseInt(listofClassRoom.get(
                                    spClassRoom.getSelectedItemPosition())
                                    .getClassroom_identifier()));
                    objStudentAtten.put("Student_Identifier", Integer
                            .parseInt(arrStudent.get(i).getStudent_Identifier()));
                    objStudentAtten.put("Signature_Code", "sign");
                    objStudentAtten.put("Attendance_Value", arrStudent.get(i)
                            .getAttendance());
                    // Every entry gets the same date, the validated text from etDOB converted by
                    // Utils.getDateTimeForAPI.
                    objStudentAtten.put("Attendance_Datetime",
                            Utils.getDateTimeForAPI(dob));
                    objStudentAtten.put("Commnt", arrStudent.get(i).getComment());
                    objStudentAtten.put("Updated_By", pref.getName());
                    objStudentAtten.put("Created_By", pref.getName());
                    objStudentAtten.put("Approved_Teacher_Id", Integer.parseInt(teacherObj.get(spTeacher.getSelectedItemPosition()).getTeacher_Identifier()));
                    objStudentAtten.put("Approver_Signature", strsignature);
                    // Position p of spSchoolTerm reads currentSchoolTerm.get(p); submit has
                    // already rejected position 0, whose identifier is "0".
                    objStudentAtten.put("School_Term_Identifier", Integer.parseInt(currentSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier")));

                    jArr.put(objStudentAtten);
                }
            }
            objAttendance.put("Attendance", jArr);
            Log.v("Attendance json send", objAttendance.toString());

            Map<String, String> map = new HashMap<String, String>();
            // The query string comes from userActivityLogUrl with the user id and two activity
            // labels whose spaces are already written as %20.
            map.put("url", Constant.URL
                    + "attendance/async?"
                    + userActivityLogUrl(pref.getUserId(),
                    "Classroom%20Management", "Create%20Class%20Attendance"));
            map.put("body", objAttendance.toString());
            map.put("title", getString(R.string.class_attendance));

            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true,
                    getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String jsonString) {
                            try {
                                JSONObject jsonObject = new JSONObject(
                                        jsonString);
                                // A "status" of "ok" or an "Offline" key both count as done: the
                                // saved signature is dropped and the screen is popped; any other
                                // reply, or one that is not a JSON object, is shown raw in an
                                // error alert.
                                if (jsonObject.has("status")
                                        && jsonObject.getString("status")
                                        .equals("ok")) {
                                    Utils.showAlert(getActivity(), "Success",
                                            "Attendance sync to server successfully!");
                                    Constant.setBitmapImage(null);
                                    getActivity().getSupportFragmentManager()
                                            .popBackStack();
                                } else if (jsonObject.has("Offline")) {
                                    displayMessage(jsonObject.getString("Offline"));
                                    Constant.setBitmapImage(null);
                                    getActivity().getSupportFragmentManager()
                                            .popBackStack();

                                } else {
                                    Utils.showAlert(getActivity(), "Error",
                                            jsonString);
                                }
                            } catch (Exception e) {
                                Utils.showAlert(getActivity(), "Error",
                                        jsonString);
                            }

                        }

                        @Override
                        public void onFailed(String errorResponse) {
                            Utils.showAlert(
                                    getActivity(),
                                    "Error",
                                    errorResponse);
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a PastDatePickerDialog that writes the chosen date into etDOB; only the imgdob view is
     * wired to it, through the child fragment manager.
     */
    private View.OnClickListener mShowDatePickerDOB = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog pastDatePickerDialog = new PastDatePickerDialog();

            int id = v.getId();
            switch (id) {
                case R.id.imgdob:
                    pastDatePickerDialog.setEditTextToDisplay(etDOB);
                    break;
            }
            pastDatePickerDialog.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Every mark change goes through here so the adapter redraws all rows and their button states.
     */
    void refreshattendance() {
        adapter.notifyDataSetChanged();
    }

    // method to check student attendance value is select or not...
    boolean attendanceCheck() {
        // Returns true as soon as the count of non-empty attendance strings is at least one; for
        // example three students with only one marked Absent gives a count of 1 and true.
        boolean check = false;
        int count = 0;
        for (int i = 0; i < arrStudent.size(); i++) {
            if (arrStudent.get(i).getAttendance().length() > 0) {
                count++;
            }
        }
        if (count > 0) {
            check = true;
        }
        return check;
    }


    /**
     * Backs the student ListView directly with the fragment's arrStudent, so any reassignment of
     * that field shows after notifyDataSetChanged.
     */
    class ListAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public ListAdapter() {
            // Cache the LayoutInflater to avoid asking for a new one each time.
            mInflater = getActivity().getLayoutInflater();
            mInflater = LayoutInflater.from(getActivity());

        }

        // Add a Student to the list

        void addStudent(Student student) {

            // Appends to the shared arrStudent, the same list getCount and getView read.
            arrStudent.add(student);
            // Notify Android that Ui Updated
            notifyDataSetChanged();
        }

        public int getCount() {
            return arrStudent.size();
        }

        public Object getItem(int position) {

            return arrStudent.get(position);
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final View row;

            // A fresh row is inflated on every call without reusing convertView, so each row
            // starts from the layout's default button backgrounds and only the selected state
            // below is applied.
            row = mInflater.inflate(R.layout.studentlistitem, null);

            TextView stname = (TextView) row.findViewById(R.id.tvStudentName);
            final Button btnPresent = (Button) row.findViewById(R.id.btnPresent);
            final Button btnAbsent = (Button) row.findViewById(R.id.btnAbsent);
            final Button btnLate = (Button) row.findViewById(R.id.btnLate);
            Button btnComment = (Button) row.findViewById(R.id.btncomment);
            // Name text is last, first, middle, each passed through getText before being joined
            // with spaces.
            String lname = getText(arrStudent.get(position).getLast_Name());
            String fname = getText(arrStudent.get(position).getFrist_Name());
            String mname = getText(arrStudent.get(position).getMiddle_Name());
            stname.setText(lname + " " + fname + " " + mname);

            // The three handlers keep the flags exclusive: each sets the attendance string and
            // exactly one of present, absent or late, then redraws the list so the highlight
            // moves.
            btnPresent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    arrStudent.get(position).setAttendance("Present");
                    arrStudent.get(position).setIspresent(true);
                    arrStudent.get(position).setIsAbsent(false);
                    arrStudent.get(position).setIslate(false);

                    refreshattendance();
                }
            });


            btnLate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    arrStudent.get(position).setAttendance("Late");
                    arrStudent.get(position).setIspresent(false);
                    arrStudent.get(position).setIsAbsent(false);
                    arrStudent.get(position).setIslate(true);
                    refreshattendance();
                }

            });

            btnAbsent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    arrStudent.get(position).setAttendance("Absent");
                    arrStudent.get(position).setIspresent(false);
                    arrStudent.get(position).setIsAbsent(true);
                    arrStudent.get(position).setIslate(false);

                    refreshattendance();


                }

            });

            // At most one of these blocks runs because the flags are exclusive; the chosen button
            // gets its selected drawable and bold text while the other two get plain ones.
            if (arrStudent.get(position).getIsAbsent()) {
                btnAbsent.setBackgroundDrawable(getResources().getDrawable(R.drawable.centersizeselected));
                btnPresent.setBackgroundDrawable(getResources().getDrawable(R.drawable.leftside));
                btnLate.setBackgroundDrawable(getResources().getDrawable(R.drawable.rightside));
                btnAbsent.setTypeface(null, Typeface.BOLD);
            }
            if (arrStudent.get(position).getIspresent()) {
                btnPresent.setBackgroundDrawable(getResources().getDrawable(R.drawable.leftsideselected));
                btnAbsent.setBackgroundDrawable(getResources().getDrawable(R.drawable.centersize));
                btnLate.setBackgroundDrawable(getResources().getDrawable(R.drawable.rightside));
                btnPresent.setTypeface(null, Typeface.BOLD);
            }
            if (arrStudent.get(position).getIslate()) {
                btnLate.setBackgroundDrawable(getResources().getDrawable(R.drawable.rightsideselected));
                btnAbsent.setBackgroundDrawable(getResources().getDrawable(R.drawable.centersize));
                btnPresent.setBackgroundDrawable(getResources().getDrawable(R.drawable.leftside));
                btnLate.setTypeface(null, Typeface.BOLD);
            }


            String comment = getText(arrStudent.get(position).getComment());
            if (comment.length() > 0)
                btnComment.setText(arrStudent.get(position).getComment());

            // The row position is stored as the button's tag so the OK handler can find both the
            // student and this button again.
            btnComment.setTag(position);
            btnComment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final int tag = (Integer) v.getTag();
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialogcomment);
                    final EditText etComment = (EditText) dialog
                            .findViewById(R.id.etcomment);
                    // The dialog opens prefilled with the student's saved comment.
                    etComment.setText(arrStudent.get(position).getComment());
                    Button btnOk = (Button) dialog.findViewById(R.id.btnok);
                    btnOk.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String comment = etComment.getText().toString()
                                    .trim();
                            arrStudent.get(tag).setComment(comment);
                            // The button is located by its tag in this row and shows the new
                            // comment at once, without waiting for a full list refresh.
                            Button btn = (Button) row.findViewWithTag(tag);
                            btn.setText(comment);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                }
            });

            // Clearing the transformation method shows the labels exactly as written instead of
            // all caps.
            btnAbsent.setTransformationMethod(null);
            btnPresent.setTransformationMethod(null);
            btnLate.setTransformationMethod(null);

            return (row);
        }
    }

    /**
     * Shows the signature pad; Done stores the drawn bitmap in Constant for attendancetoserver to
     * send and sets the signature flag, which decides whether the pad is wiped on the next open.
     */
    void opendailog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.signature_screen);
        dialog.setTitle(getString(R.string.signautre));
        dialog.show();
        final SignatureView mSignatureView = (SignatureView) dialog
                .findViewById(R.id.signatureView);

        Button btnclear = (Button) dialog.findViewById(R.id.clear);
        btnclear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSignatureView.clearSignature();
            }
        });
        Button btndone = (Button) dialog.findViewById(R.id.done);
        btndone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A null image clears both the flag and the stored bitmap, so no signature is
                // sent.
                Bitmap b = mSignatureView.getImage();
                if (b != null) {
                    Constant.setBitmapImage(b);
                    Constant.setSignature(true);
                    new BitmapDrawable(b);
                } else {
                    Constant.setSignature(false);
                    Constant.setBitmapImage(b);
                }
                dialog.dismiss();

            }
        });
        // Runs after the dialog is shown; when the flag is false, as after any classroom or
        // teacher change, the pad is cleared.
        if (!Constant.getSignature()) {
            mSignatureView.clearSignature();
        }

    }

    /**
     * Sorts classrooms by trimmed, lower-cased name, then inserts a placeholder with identifier
     * "0" at index 0 of both the model list and the labels so spinner positions and list indexes
     * line up; an empty list leaves the current adapter in place.
     */
    private void setSpClassRoom() {
        if (listofClassRoom != null && listofClassRoom.size() != 0) {

            Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {

                @Override
                public int compare(ClassRoom lhs, ClassRoom rhs) {
                    return lhs.getClassroom_Name().toLowerCase().trim()
                            .compareTo(rhs.getClassroom_Name().toLowerCase().trim());
                }
            });

            List<String> listofClassRoom1 = new ArrayList<String>();
            for (ClassRoom ClassObj : listofClassRoom) {
                listofClassRoom1.add(ClassObj.getClassroom_Name());
            }
            // The identifier "0" is what the classroom listener checks to tell the placeholder
            // from a real classroom.
            ClassRoom clsobj = new ClassRoom();
            clsobj.setClassroom_identifier("0");
            clsobj.setSchool_identifier("0");
            clsobj.setClassroom_Name("Select Classroom");
            listofClassRoom.add(0, clsobj);
            listofClassRoom1.add(0, strClass[0]);
            ArrayAdapter<String> dataAdapterClass = new ArrayAdapter<String>(
                    getActivity(), R.layout.spinner_item, listofClassRoom1);
            dataAdapterClass.setDropDownViewResource(R.layout.spinner_item);
            spClassRoom.setAdapter(dataAdapterClass);

        }
    }

    /**
     * Sorts teachers by lower-cased "first last", then inserts a placeholder with identifier "0"
     * at index 0 of both lists, so a size of 2 means exactly one real teacher.
     */
    private void setSpTeacher() {
        if (teacherObj != null && teacherObj.size() != 0) {

            Collections.sort(teacherObj, new Comparator<Teacher>() {

                @Override
                public int compare(Teacher lhs, Teacher rhs) {
                    return (lhs.getFrist_Name() + " " + lhs.getLast_Name())
                            .toLowerCase()
                            .trim()
                            .compareTo(
                                    (rhs.getFrist_Name() + " " + rhs
                                            .getLast_Name()).toLowerCase()
                                            .trim());
                }
            });

            List<String> listofTeacherCalled = new ArrayList<String>();
            for (Teacher teach : teacherObj) {
                listofTeacherCalled.add(teach.getFrist_Name() + " "
                        + teach.getLast_Name());
            }
            Teacher teach = new Teacher();
            teach.setFrist_Name("Select Teacher");
            teach.setLast_Name("");
            teach.setTeacher_Identifier("0");
            teacherObj.add(0, teach);
            listofTeacherCalled.add(0, strTeacher[0]);
            ArrayAdapter<String> dataAdapterClass = new ArrayAdapter<String>(
                    getActivity(), R.layout.spinner_item, listofTeacherCalled);
            dataAdapterClass.setDropDownViewResource(R.layout.spinner_item);
            spTeacher
                    .setAdapter(spinnerAdap2(listofTeacherCalled));
            // A single real teacher is preselected and locked
            if (teacherObj.size() == 2) {
                spTeacher.setSelection(1);
                spTeacher.setEnabled(false);
            } else {
                spTeacher.setEnabled(true);
            }
        } else {
            // With no teachers the spinner holds only the placeholder label, so submit stops at
            // the teacher check.
            List<Teacher> listofTeacherCalled = new ArrayList<Teacher>();
            Teacher t = new Teacher();
            t.setFrist_Name("Select Teacher");
            t.setLast_Name("");
            t.setTeacher_Identifier("0");

            listofTeacherCalled.add(0, t);
            List<String> listofTeacher = new ArrayList<String>();
            listofTeacher.add(0, strTeacher[0]);
            ArrayAdapter<String> dataAdapterClass = new ArrayAdapter<String>(
                    getActivity(), R.layout.spinner_item, listofTeacher);
            dataAdapterClass.setDropDownViewResource(R.layout.spinner_item);
            spTeacher.setAdapter(spinnerAdap2(listofTeacher));
        }
    }


    /**
     * ArrayAdapter over Teacher objects that renders each teacher as "first last" in the
     * custom_spinner layout, for both the closed spinner and its drop-down.
     */
    public static class myTeachersAdapter extends ArrayAdapter<Teacher> {

        List<Teacher> teacherObj;
        Activity uactivity;

        public myTeachersAdapter(Activity uactivity, int TxtResourceId,
                                 List<Teacher> objects) {
            super(uactivity, TxtResourceId, objects);
            this.teacherObj = objects;
            this.uactivity = uactivity;
        }


        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Inflates a new row on each call and takes the text from the list passed to the
         * constructor.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = uactivity.getLayoutInflater();
            View row = inflater.inflate(R.layout.custom_spinner, parent, false);
            TextView textView_spinner = (TextView) row.findViewById(R.id.customtext);
            textView_spinner.setText(teacherObj.get(position).getFrist_Name() + " " + teacherObj.get(position).getLast_Name());
            return row;
        }
    }


}
