/*
 * Runs the screen that records one day's attendance for a classroom and subject and posts it to
 * the server. Terms come from a preference cache or a GET request, classrooms from a static list
 * filtered by the chosen term, and subjects from a cached course list. Picking a classroom loads
 * teachers and students, online from the server or offline from caches, and picking a subject
 * reloads the students for that course. The classroom, teacher, subject and term lists each hold a
 * prompt entry at index 0, so a spinner position can be used directly as a list index. The student
 * roster feeds the list adapter, the submit check and the request body, while the teacher
 * signature bitmap is kept in static state on Constant.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

/**
 * Calls setTitle, getText, userActivityLogUrl, displayMessage and getCurrentTermIndex, none of
 * which are defined in this class, so their behaviour comes from BaseFragment.
 */
public class AttendanceBySubjectFragment extends BaseFragment {
    /**
     * Student roster behind the list, the select-all box, the submit check and the request body.
     * Reloads assign a new list instead of clearing this one, and the adapter reads this field on
     * every call, so notifyDataSetChanged is enough to show the swap.
     */
    private ArrayList<Student> arrStudent = new ArrayList<Student>();
    ListAdapter adapter;
    Context context;
    ListView listView;
    CheckBox chkSendNotification;
    ImageView imgTeacherSignature;
    EditText etDOB;
    Spinner spClassRoom, spTeacher, spSubject, spSchoolTerm;
    DatabaseHelper dbHelper;
    UserPreference pref;
    String userschoolid;
    /**
     * Sorted teachers with a prompt entry at index 0 once setSpTeacher has run, so spTeacher's
     * selected position indexes straight into this list.
     */
    ArrayList<Teacher> teacherObj = new ArrayList<Teacher>();
    /**
     * Maps holding Name and Course_Identifier, sorted by name. The prompt map inserted at index 0
     * has only Name, so code reads Course_Identifier only when the spinner position is above 0.
     */
    private ArrayList<HashMap<String, String>> listofSubjects = new ArrayList<>();
    private CheckBox chkAll;
    /**
     * Records whether the user confirmed sending the notification. The checkbox's own checked
     * state is overwritten from this flag on every click.
     */
    private boolean isCheck = false;
    /**
     * Classrooms currently offered, possibly narrowed to the selected term, with a prompt entry at
     * index 0 that lines up with spClassRoom positions.
     */
    ArrayList<ClassRoom> listofClassRoom = new ArrayList<>();
    /**
     * Unfiltered copy of the classrooms, used when the selected term has no classroom mapping.
     */
    private ArrayList<ClassRoom> masterlistofClassTerm = new ArrayList<>();
    /**
     * listOfSchoolTerm receives every term that is read, while currentSchoolTerm keeps only terms
     * whose Current_Term_Indicator is 1, plus the prompt entry at index 0 that matches
     * spSchoolTerm positions.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> currentSchoolTerm = new ArrayList<HashMap<String, String>>();
    /**
     * Element 0 of each resource array is the prompt text, which is shown as the toast when that
     * selection is missing.
     */
    String[] strClass, strSubj, strTeacher, strTerm;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so listView and the spinners already exist when
        // getClassRoomList and getSchoolTerm fill them.
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.attendancebysubject));

        dbHelper = new DatabaseHelper(getActivity());
        pref = new UserPreference(getActivity());
        userschoolid = pref.getSchoolId();

        // Classrooms and subjects come from local caches right away. The term load may go to the
        // network and fill its spinner later.
        getClassRoomList();
        getSchoolTerm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The adapter is created here because getClassRoomList, which runs later in
        // onActivityCreated, attaches it to listView.
        adapter = new ListAdapter();
        View v = inflater.inflate(R.layout.attendancebysubject, container, false);
        RelativeLayout hideshowkeyboard = (RelativeLayout) v.findViewById(R.id.hideshowkeyboard);
        Constant.setupUI(hideshowkeyboard, getActivity());

        listView = (ListView) v.findViewById(R.id.lvStudent);
        imgTeacherSignature = (ImageView) v.findViewById(R.id.imgteachersign);
        etDOB = (EditText) v.findViewById(R.id.etdob);
        chkAll = (CheckBox) v.findViewById(R.id.chkallstudents);
        spClassRoom = (Spinner) v.findViewById(R.id.spclassroom);
        spTeacher = (Spinner) v.findViewById(R.id.spteacher);
        spSubject = (Spinner) v.findViewById(R.id.spsubject);
        spSchoolTerm = (Spinner) v.findViewById(R.id.spschoolterm);
        chkSendNotification = (CheckBox) v.findViewById(R.id.chksendnotification);

        strClass = getResources().getStringArray(R.array.classroom);
        strSubj = getResources().getStringArray(R.array.selectsubject);
        strTeacher = getResources().getStringArray(R.array.selectteacher);
        strTerm = getResources().getStringArray(R.array.schoolterm);

        // Placeholder adapters that show only the resource arrays until the set* methods replace
        // them. The subject spinner keeps its placeholder if no courses are cached.
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.classroom));
        adapter2.setDropDownViewResource(R.layout.spinner_item);
        spClassRoom.setAdapter(adapter2);

        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.selectsubject));
        adapter3.setDropDownViewResource(R.layout.spinner_item);
        spSubject.setAdapter(adapter3);

        ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.selectteacher));
        adapter4.setDropDownViewResource(R.layout.spinner_item);
        spTeacher.setAdapter(adapter4);

        ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.schoolterm));
        adapter5.setDropDownViewResource(R.layout.spinner_item);
        spSchoolTerm.setAdapter(adapter5);

        spTeacher.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A signature drawn for one teacher is discarded once any teacher is picked, and
                // the box goes back to plain white.
                Constant.setSignature(false);
                Constant.setBitmapImage(null);
                imgTeacherSignature.setBackgroundColor(Color.WHITE);
            }


            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        chkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox has already toggled itself by the time onClick runs, so this reads
                // the new state. Checking marks every student Present, and unchecking clears every
                // mark so no student counts as recorded. Comments are left alone either way.
                boolean status = chkAll.isChecked();
                if (status == true) {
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
        chkSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box toggles itself before this listener runs, so the code sets the state
                // explicitly. A confirmed box is unchecked on the next click, while an unconfirmed
                // one stays ticked only if the user answers yes in the dialog. No, cancel and a
                // missing permission all leave it unchecked.
                if (pref.getPERMISSION_SENDATTENDANCENOTIFICATION()) {
                    if (isCheck) {
                        chkSendNotification.setChecked(false);
                        isCheck = false;
                    } else {
                        AlertDialog.Builder alb = new AlertDialog.Builder(getActivity());
                        alb.setTitle(getString(R.string.notification));
                        alb.setMessage(getResources().getString(R.string.pushmessage_attendance));
                        alb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                chkSendNotification.setChecked(true);
                                isCheck = true;
                            }
                        });
                        alb.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                chkSendNotification.setChecked(false);
                                isCheck = false;
                            }
                        });
                        alb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                chkSendNotification.setChecked(false);
                                isCheck = false;
                            }
                        });

                        alb.show();
                    }
                } else {
                    chkSendNotification.setChecked(false);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    isCheck = false;
                }
            }
        });

        Button btncancel = (Button) v.findViewById(R.id.cancel);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Leaves the screen without sending anything, so any marks made here are dropped.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        Button btnsubmit = (Button) v.findViewById(R.id.btnsubmit);
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                String dateUI = etDOB.getText().toString().trim();
                // Checks run in this order and only the first failure is reported: term,
                // classroom, teacher, date present, date parseable, date not in the future,
                // subject, then attendance marks. Only when all of them pass is the request built.
                if (spSchoolTerm.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strTerm[0]);
                } else if (spClassRoom.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strClass[0]);
                } else if (spTeacher.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strTeacher[0]);
                } else if (dateUI.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.date));
                } else if (!Utils.chkUIDateIsValid(dateUI)) {
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                    etDOB.requestFocus();
                } else if (Utils.chkDateInFuture(dateUI)) {
                    Utils.showToast(getActivity(), getString(R.string.datefuture));
                    etDOB.requestFocus();
                } else if (spSubject.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strSubj[0]);
                } else if (!attendanceCheck()) {
                    Utils.showToast(getActivity(), getString(R.string.select_attendance));
                } else {
                    attendancetoserver();
                }
            }
        });


        imgTeacherSignature.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The signature pad opens only when a real teacher is selected, meaning the entry
                // at the spinner position does not carry the prompt identifier "0". Otherwise the
                // toast names the classroom if none is chosen, or else the teacher.
                if (teacherObj == null || teacherObj.size() == 0 || teacherObj.get(spTeacher.getSelectedItemPosition()).getTeacher_Identifier().equals("0")) {
                    if (spClassRoom.getSelectedItemPosition() == 0) {
                        Utils.showToast(getActivity(), strClass[0]);
                    } else {
                        Utils.showToast(getActivity(), strTeacher[0]);
                    }
                } else {
                    opendailog();
                }
            }
        });


        spClassRoom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {

                // Changing the classroom resets the select-all box and discards the signature
                // before the new roster loads.
                chkAll.setChecked(false);
                Constant.setSignature(false);
                Constant.setBitmapImage(null);
                imgTeacherSignature.setBackgroundColor(Color.WHITE);


                // Position pos indexes listofClassRoom because of the prompt entry at 0, and
                // identifier "0" marks that prompt. The online path loads teachers and students.
                // The offline path loads cached teachers only and leaves the current roster in
                // place.
                if (listofClassRoom.size() > 0 && !listofClassRoom.get(pos).getClassroom_identifier().equals("0")) {
                    if (Utils.isNetworkAvailable(getActivity()) == true) {
                        if (listofClassRoom != null && listofClassRoom.size() > 0)
                            teachersCall(userschoolid, listofClassRoom.get(spClassRoom.getSelectedItemPosition()).getClassroom_identifier());

                        String classRoomId = listofClassRoom.get(pos).getClassroom_identifier();

                        // With a subject chosen, students for that course are requested from the
                        // server. Otherwise "0" makes StudentsCalls read the cached students for
                        // the classroom.
                        if (spSubject.getSelectedItemPosition() > 0) {
                            String Course_Identifier = listofSubjects.get(spSubject.getSelectedItemPosition()).get("Course_Identifier");
                            StudentsCalls(classRoomId, Course_Identifier);
                        } else {
                            StudentsCalls(classRoomId, "0");
                        }
                    } else {
                        // Offline: use cached teachers for the classroom
                        getTeacher(listofClassRoom.get(spClassRoom.getSelectedItemPosition()).getClassroom_identifier());
                    }

                } else {
                    // When the prompt is chosen, the roster is emptied and the teacher spinner is
                    // rebuilt from the current teacherObj.
                    arrStudent = new ArrayList<>();
                    setSpTeacher();
                    refreshattendance();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        v.findViewById(R.id.imgdob).setOnClickListener(mShowDatePickerDOB);
        return v;
    }

    /**
     * Reads terms from the preference cache when it is non-empty and otherwise fetches them for
     * the user's school. Both paths build the same maps and call setSchoolTermSpinner. A JSON
     * error or a failed request shows the fail_term toast and leaves the spinner as it was.
     */
    private void getSchoolTerm() {

        if (pref.getTermCache().length() > 0) {
            try {
                JSONArray array = new JSONArray(pref.getTermCache());
                listOfSchoolTerm.clear();
                HashMap<String, String> map;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    map = new HashMap<>();
                    map.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
                    map.put("Begin_Date", obj.getString("Begin_Date"));
                    map.put("End_Date", obj.getString("End_Date"));
                    map.put("Term_Name", obj.getString("Term_Name"));
                    map.put("Note_Comment", obj.getString("Note_Comment"));
                    map.put("Current_Term_Indicator", obj.getString("Current_Term_Indicator"));
                    listOfSchoolTerm.add(map);

                    // The indicator string is parsed as an integer: "1" makes the term current and
                    // adds it to the spinner's list, while any other number such as "0" keeps it
                    // only in listOfSchoolTerm.
                    if (Integer.valueOf(obj.getString("Current_Term_Indicator")) == 1) {
                        currentSchoolTerm.add(map);
                    }
                }

                setSchoolTermSpinner();
            } catch (JSONException e) {
                Utils.showToast(getActivity(), getString(R.string.fail_term));
            }
        } else {
            // The network path is used only when the cached string is empty. The request is
            // asynchronous, so the spinner is filled later, from onSuccess.
            Map<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "school_term?school_id=" + userschoolid);
            new ParseController(getActivity(),
                    ParseController.HttpMethod.GET,
                    params, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONArray array = new JSONArray(response);
                                HashMap<String, String> map;
                                listOfSchoolTerm.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    map = new HashMap<>();
                                    map.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
                                    map.put("Begin_Date", obj.getString("Begin_Date"));
                                    map.put("End_Date", obj.getString("End_Date"));
                                    map.put("Term_Name", obj.getString("Term_Name"));
                                    map.put("Note_Comment", obj.getString("Note_Comment"));
                                    map.put("Current_Term_Indicator", obj.getString("Current_Term_Indicator"));
                                    map.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
                                    listOfSchoolTerm.add(map);

                                    if (Integer.valueOf(obj.getString("Current_Term_Indicator")) == 1) {
                                        currentSchoolTerm.add(map);
                                    }
                                }
                                setSchoolTermSpinner();
                            } catch (JSONException e) {
                                Utils.showToast(getActivity(), getString(R.string.fail_term));
                            }
                        }

                        @Override
                        public void onFailed(String response) {
                            Utils.showToast(getActivity(), getString(R.string.fail_term));
                        }
                    });
        }
    }

    private void getClassRoomList() {
        // The two copies of the static ClassRoom.listOfClassRoom are taken after
        // pref.getListOfClassroom() runs. The master copy stays unfiltered and the other is
        // narrowed per term later.
        pref.getListOfClassroom();
        masterlistofClassTerm = new ArrayList<>(ClassRoom.listOfClassRoom);
        listofClassRoom = new ArrayList<>(ClassRoom.listOfClassRoom);
        setSpClassRoom();
        listView.setAdapter(adapter);
        try {
            // An empty or malformed course cache makes the JSONArray constructor throw. The
            // exception is only printed, and the finally block still builds the subject spinner,
            // which stays a placeholder when no courses were added.
            JSONArray coursearray = new JSONArray(pref.getCOURSECACHE());
            if (coursearray.length() > 0) {
                for (int i = 0; i < coursearray.length(); i++) {
                    JSONObject jsonObject = coursearray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Name", jsonObject.optString("Name"));
                    map.put("Course_Identifier", jsonObject.optString("Course_Identifier"));
                    listofSubjects.add(map);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            setSpSubject();
        }
    }

    /* Set School Term Spinner */

    private void setSchoolTermSpinner() {
        // With no current term, the spinner shows only the prompt and gets no selection listener,
        // so the classroom list is never narrowed by term and submission stops at the term check.
        if (currentSchoolTerm == null || currentSchoolTerm.size() == 0) {
            HashMap<String, String> map = new HashMap<>();
            map.put("School_Term_Identifier", "0");
            map.put("Begin_Date", "");
            map.put("End_Date", "");
            map.put("Term_Name", "");
            map.put("Note_Comment", "");
            map.put("Current_Term_Indicator", "");
            currentSchoolTerm.add(0, map);
            List<String> termName = new ArrayList<>();
            termName.add(0, strTerm[0]);

            ArrayAdapter<String> adapter5 = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, termName);
            adapter5.setDropDownViewResource(R.layout.spinner_item);
            spSchoolTerm.setAdapter(adapter5);
        } else {
            List<String> termName = new ArrayList<>();

            for (HashMap<String, String> map : currentSchoolTerm) {
                termName.add(map.get("Term_Name"));
            }

            HashMap<String, String> map = new HashMap<>();
            map.put("School_Term_Identifier", "0");
            map.put("Begin_Date", "");
            map.put("End_Date", "");
            map.put("Term_Name", "");
            map.put("Note_Comment", "");
            map.put("Current_Term_Indicator", "");
            currentSchoolTerm.add(0, map);
            termName.add(0, strTerm[0]);

            ArrayAdapter<String> adapter5 = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, termName);
            adapter5.setDropDownViewResource(R.layout.spinner_item);
            spSchoolTerm.setAdapter(adapter5);

            // Both currentSchoolTerm and termName now start with the prompt, so the index chosen
            // here refers to the same term in both lists.
            spSchoolTerm.setSelection(getCurrentTermIndex(currentSchoolTerm));

            spSchoolTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A real term narrows the classrooms to the identifiers mapped for it in
                    // SchoolTerm.mapOfTermClassroom, or restores the full master copy when the
                    // term has no mapping. Reselecting the prompt leaves the previous list in
                    // place.
                    if (position > 0) {
                        List<String> classId = SchoolTerm.mapOfTermClassroom.get(currentSchoolTerm.get(position).get("School_Term_Identifier"));

                        if (classId != null) {
                            listofClassRoom = new ArrayList<>(ClassRoom.filterClassRoomTerm(classId));
                        } else {
                            listofClassRoom =  new ArrayList<>(masterlistofClassTerm);
                        }

                        setSpClassRoom();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }


    /**
     * Offline path: takes the teachers cached for the classroom and rebuilds the spinner, which
     * adds the prompt entry and sorts the list.
     */
    public void getTeacher(String ClassRoomId) {
        teacherObj = Teacher.getTeacherObjByClassID(ClassRoomId);
        setSpTeacher();
    }


    /**
     * Replaces teacherObj with the teachers returned for the classroom and rebuilds the spinner.
     * Success, parse errors and failures all finish in setSpTeacher, so the spinner never keeps a
     * previous classroom's list.
     */
    public void teachersCall(String school_identifier, String classroom_id) {

        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "teacher?school_id=" + school_identifier + "&classroom_id=" + classroom_id);
        new ParseController(getActivity(),
                ParseController.HttpMethod.GET,
                params, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            teacherObj = new ArrayList<>();
                            JSONArray jsonArray = new JSONArray(response);

                            if (jsonArray.length() > 0) {

                                for (int i = 0; i < jsonArray.length(); ++i) {
                                    Teacher obj = new Teacher();
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    obj.setFrist_Name(jsonObject.getString("Frist_Name"));
                                    obj.setLast_Name(jsonObject.getString("Last_Name"));
                                    obj.setTeacher_Identifier(jsonObject.getString("Teacher_Identifier"));
                                    obj.setPerson_Identifier(jsonObject.getString("Person_Identifier"));
                                    obj.setStatus(jsonObject.getString("Status"));


                                    // For a user whose role is "Teacher" or "Class Teacher",
                                    // ignoring case, only the entry matching their own staff
                                    // identifier is kept. Given three teachers, one of whom is the
                                    // user, only that one is added. Any other role keeps all
                                    // three.
                                    if (pref.getRole().equalsIgnoreCase("Class Teacher") || pref.getRole().equalsIgnoreCase("Teacher")) {
                                        if (pref.getTeacherStaffIdentifier().equalsIgnoreCase(jsonObject.getString("Teacher_Identifier"))) {
                                            teacherObj.add(obj);
                                        }
                                    } else {
                                        teacherObj.add(obj);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs even when parsing throws partway through, so the teachers added
                            // up to that point are still shown.
                            setSpTeacher();
                        }
                    }

                    @Override
                    public void onFailed(String response) {
                        // A failed request leaves only the prompt in the teacher spinner and shows
                        // the server's response as an error alert.
                        teacherObj = new ArrayList<>();
                        setSpTeacher();
                        Utils.showAlert(getActivity(), "Error", response);
                    }
                });

    }

    /**
     * The second argument carries a course identifier. "0" reads the cached students for the
     * classroom synchronously; any other value requests the students of that class and course. A
     * failed request empties the roster and shows the error.
     */
    private void StudentsCalls(String ClassId, String timeStamp) {

        Map<String, String> params = new HashMap<>();
        if (timeStamp.equals("0")) {
            // The cached roster comes back as a JSON string in the same shape as the server reply,
            // so both paths share checkStudentResponse.
            String responce = Student.getStudentClassroom(ClassId);
            checkStudentResponse(responce);
        } else {
            params.put("url", Constant.URL + "student?class_id=" + ClassId + "&school_id=" + userschoolid + "&course_id=" + timeStamp);
            new ParseController(getActivity(),
                    ParseController.HttpMethod.GET,
                    params, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            checkStudentResponse(response);
                        }

                        @Override
                        public void onFailed(String response) {
                            arrStudent = new ArrayList<>();
                            refreshattendance();
                            Utils.showAlert(getActivity(), "Error", response);
                        }
                    });
        }

    }

    /**
     * Parses a student JSON array into a fresh roster of unmarked students sorted by last name,
     * then refreshes the list. An empty array shows the fail_record toast and leaves the roster
     * empty, and a response that is not an array leaves it empty without any message.
     */
    private void checkStudentResponse(String response) {
        try {
            arrStudent = new ArrayList<>();
            // The old roster is dropped and the list refreshed before parsing, so a bad response
            // cannot leave the previous classroom's students on screen.
            adapter.notifyDataSetChanged();
            JSONArray array = new JSONArray(response);
            if (array.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            } else {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        Student obj = new Student();
                        JSONObject jsonObject = array.getJSONObject(i);

                        // Every loaded student starts with an empty attendance value and no flags,
                        // so a reload wipes marks made before it.
                        obj.setAttendance("");
                        obj.setIsAbsent(false);
                        obj.setIslate(false);
                        obj.setIspresent(false);

                        // optString yields an empty string for a missing key, which keeps later
                        // getLast_Name and toLowerCase calls from failing on absent fields.
                        obj.setClassroom_Identifier(jsonObject.optString("Classroom_Identifier"));
                        obj.setClassroom_Name(jsonObject.optString("Classroom_Name"));
                        obj.setCreated_By(jsonObject.optString("Created_By"));
                        obj.setCreated_Datetime(jsonObject.optString("Created_Datetime"));
                        obj.setDate_Of_Birth(jsonObject.optString("Date_Of_Birth"));
                        obj.setFrist_Name(jsonObject.optString("Frist_Name"));
                        obj.setGender(jsonObject.optString("Gender"));
                        obj.setMiddle_Name(jsonObject.optString("Middle_Name"));
                        obj.setLast_Name(jsonObject.optString("Last_Name"));
                        obj.setLegal_Guardian_Identifier(jsonObject.optString("Legal_Guardian_Identifier"));
                        obj.setLegal_Guardian_Relationship(jsonObject.optString("Legal_Guardian_Relationship"));
                        obj.setPerson_Identifier(jsonObject.optString("Person_Identifier"));
                        obj.setStatus(jsonObject.optString("Status"));
                        obj.setStudent_Identifier(jsonObject.optString("Student_Identifier"));
                        obj.setUpdated_By(jsonObject.optString("Updated_By"));
                        obj.setUpdated_Datetime(jsonObject.optString("Updated_Datetime"));

                        arrStudent.add(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (arrStudent.size() > 0) {
                    Collections.sort(arrStudent, new Comparator<Student>() {
                        @Override
                        public int compare(Student student2, Student student1) {
                            // Sorts ascending by lower-cased last name, so "smith" and "Adams"
                            // come out as Adams, then smith.
                            return student2.getLast_Name().toLowerCase().compareTo(student1.getLast_Name().toLowerCase());

                        }
                    });
                }

                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void saveattendance() {
        pref.getCacheDataAllow();
    }

    /**
     * Builds one JSON body holding the signature, the notification flag, the course identifier and
     * one entry per marked student, then POSTs it to the asynchronous attendance endpoint. A
     * JSONException while building is only printed and nothing is sent.
     */
    void attendancetoserver() {


        try {

            JSONObject obj = new JSONObject();
            String getImage = null;
            Bitmap image = Constant.getBitmapImage();
            int courseId = 0;
            // The signature bitmap is resized and then base64 encoded. Without a drawn signature,
            // getImage stays null.
            if (image != null) {
                image = Constant.getImageResize(image);
                getImage = Constant.encodeTobase64(image);
            }

            if (spSubject.getSelectedItemPosition() > 0) {
                HashMap<String, String> map = listofSubjects.get(spSubject.getSelectedItemPosition());
                courseId = Integer.parseInt(map.get("Course_Identifier"));
            }
            // The top-level field carries the literal text "null" when there is no signature. The
            // per-student field further down gets the raw getImage value.
            if (getImage == null)
                obj.put("Approver_Signature", "null");
            else
                obj.put("Approver_Signature", getImage);

            // The flag is sent as 1 or 0 from the checkbox state, which the confirmation dialog
            // controls.
            if (chkSendNotification.isChecked()) {
                obj.put("Send_Notification", 1);
            } else {
                obj.put("Send_Notification", 0);
            }

            obj.put("Course_Identifier", courseId);


            String dateUI = etDOB.getText().toString().trim();

            JSONArray array = new JSONArray();
            for (int i = 0; i < arrStudent.size(); i++) {
                Student student = arrStudent.get(i);
                // Students with an empty attendance value are left out, so when a subject is
                // chosen only the students actually marked are sent.
                if (student.getAttendance().length() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    if (teacherObj.size() > 0) {
                        // The teacher, classroom and term identifiers are read by spinner
                        // position, which matches list indexes because of the prompt entries. Each
                        // value is parsed with Integer.parseInt, so for example identifier "42" is
                        // sent as the number 42.
                        jsonObject.put("Teacher_Identifier", Integer.parseInt(teacherObj.get(spTeacher.getSelectedItemPosition()).getTeacher_Identifier()));
                        jsonObject.put("Classroom_Identifier", Integer.parseInt(listofClassRoom.get(spClassRoom.getSelectedItemPosition()).getClassroom_identifier()));
                        jsonObject.put("Student_Identifier", Integer.parseInt(student.getStudent_Identifier()));
                        jsonObject.put("Signature_Code", "sign");
                        jsonObject.put("Attendance_Value", student.getAttendance());
                        jsonObject.put("Attendance_Datetime", Utils.getDateTimeForAPI(dateUI));
                        jsonObject.put("Commnt", student.getComment());
                        jsonObject.put("Updated_By", pref.getName());
                        jsonObject.put("Created_By", pref.getName());
                        jsonObject.put("Approved_Teacher_Id", Integer.parseInt(teacherObj.get(spTeacher.getSelectedItemPosition()).getTeacher_Identifier()));
                        jsonObject.put("Approver_Signature", getImage);
                        jsonObject.put("School_Term_Identifier", Integer.parseInt(currentSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier")));

                        array.put(jsonObject);
                    }
                }
            }
            obj.put("Attendance", array);
            Log.v("Attendance json send", obj.toString());

            Map<String, String> params = new HashMap<>();
            // The query string of the POST URL is built by userActivityLogUrl from the user id, a
            // module label and an action label, with spaces already written as %20.
            params.put("url", Constant.URL + "attendance/async?" + userActivityLogUrl(pref.getUserId(), String.valueOf("Classroom%20Management"), String.valueOf("Create%20Class%20Subject%20Attendance")));
            params.put("body", obj.toString());
            params.put("title", getString(R.string.class_attendance));
            new ParseController(
                    getActivity(),
                    ParseController.HttpMethod.POST,
                    params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A status of "ok" shows success, clears the stored signature and leaves
                        // the screen. An "Offline" key shows that message and leaves the screen
                        // the same way. Anything else, including an unparsable reply, shows the
                        // raw response as an error.
                        if (jsonObject.has("status") && jsonObject.getString("status").equals("ok")) {
                            Utils.showAlert(getActivity(), "Success", "Attendance sync to server successfully!");
                            Constant.setBitmapImage(null);
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else if (jsonObject.has("Offline")) {
                            displayMessage(jsonObject.getString("Offline"));
                            Constant.setBitmapImage(null);
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else {
                            Utils.showAlert(getActivity(), "Error", response);
                        }
                    } catch (Exception e) {
                        Utils.showAlert(getActivity(), "Error", response);
                    }
                }

                @Override
                public void onFailed(String response) {
                    Utils.showAlert(getActivity(), "Error", response);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    void refreshattendance() {
        adapter.notifyDataSetChanged();
    }


    /**
     * Counts students with a non-empty attendance value. With a subject chosen, one mark is
     * enough: 1 of 30 passes. Without a subject, every student must be marked: 29 of 30 fails, and
     * an empty roster passes because 0 equals 0.
     */
    boolean attendanceCheck() {
        boolean check = false;
        int a = 0;
        for (int i = 0; i < arrStudent.size(); i++) {
            Student student = arrStudent.get(i);
            if (student.getAttendance().length() > 0)
                ++a;
        }

        if (spSubject.getSelectedItemPosition() > 0) {
            if (a > 0)
                check = true;
        } else {
            if (a == arrStudent.size())
                check = true;
        }

        return check;
    }

    /**
     * Opens the signature pad. Done stores the drawn bitmap in Constant, flags it as signed and
     * shows it on the signature box. A null image clears both the stored bitmap and the box.
     */
    void opendailog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.signature_screen);
        dialog.setTitle("Signature");
        dialog.show();
        final SignatureView mSignatureView = (SignatureView) dialog.findViewById(R.id.signatureView);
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
            public void onClick(View arg0) {
                Bitmap image = mSignatureView.getImage();
                if (image != null) {
                    Constant.setBitmapImage(image);
                    Constant.setSignature(true);
                    Drawable d = new BitmapDrawable(image);
                    imgTeacherSignature.setBackgroundDrawable(d);
                } else {
                    Constant.setSignature(false);
                    Constant.setBitmapImage(image);
                    imgTeacherSignature.setBackgroundColor(Color.WHITE);
                }

                dialog.dismiss();

            }
        });


        // When no signature is stored, the pad is cleared so strokes from an earlier use do not
        // reappear.
        if (!Constant.getSignature()) {
            mSignatureView.clearSignature();
        }


    }


    /**
     * List adapter over arrStudent. Each row shows the student's name, three attendance buttons
     * and a comment button, and every change goes straight into the shared roster.
     */
    class ListAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public ListAdapter() {
            getActivity().getLayoutInflater();
            mInflater = LayoutInflater.from(getActivity());
        }

        public int getCount() {

            return arrStudent.size();
        }

        public Object getItem(int position) {
            return arrStudent.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Appends a student to the shared roster and refreshes the list at once.
         */
        void addStudent(Student pCus) {
            arrStudent.add(pCus);
            notifyDataSetChanged();
        }


        public View getView(final int position, View convertView, ViewGroup parent) {
            final View v;
            // A new row is inflated on every call instead of reusing convertView, so listeners and
            // button styles never carry over from another position.
            v = mInflater.inflate(R.layout.studentlistitem, null);
            final TextView tvStudentName;

            tvStudentName = (TextView) v.findViewById(R.id.tvStudentName);


            final Button btnPresent = (Button) v.findViewById(R.id.btnPresent);
            final Button btnAbsent = (Button) v.findViewById(R.id.btnAbsent);
            final Button btnLate = (Button) v.findViewById(R.id.btnLate);
            final Button btnComment = (Button) v.findViewById(R.id.btncomment);


            tvStudentName.setText(getText(arrStudent.get(position).getLast_Name()) + " " + getText(arrStudent.get(position).getFrist_Name()) + " " + getText(arrStudent.get(position).getMiddle_Name()));

            btnPresent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Each of the three buttons sets the attendance text and exactly one of the
                    // three flags, then redraws the list, so at most one of the styling blocks
                    // below applies to a row.
                    arrStudent.get(position).setAttendance("Present");
                    arrStudent.get(position).setIspresent(true);
                    arrStudent.get(position).setIsAbsent(false);
                    arrStudent.get(position).setIslate(false);
                    refreshattendance();


                }
            });


            btnLate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    arrStudent.get(position).setAttendance("Late");
                    arrStudent.get(position).setIspresent(false);
                    arrStudent.get(position).setIsAbsent(false);
                    arrStudent.get(position).setIslate(true);
                    refreshattendance();


                }
            });

            btnAbsent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    arrStudent.get(position).setAttendance("Absent");
                    arrStudent.get(position).setIspresent(false);
                    arrStudent.get(position).setIsAbsent(true);
                    arrStudent.get(position).setIslate(false);
                    refreshattendance();


                }
            });


            // Highlights the selected button and resets the other two to their plain drawables. A
            // row with no flag set keeps the layout's default backgrounds.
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


            // The button shows the saved comment once one exists. Otherwise it keeps the text from
            // the layout.
            if (getText(arrStudent.get(position).getComment()).length() > 0) {
                btnComment.setText(arrStudent.get(position).getComment());
            }

            // The position is stored as the tag so the dialog can write the comment back to the
            // right student and find this button again in the row.
            btnComment.setTag(Integer.valueOf(position));
            btnComment.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    final int tag = (Integer) view.getTag();
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialogcomment);
                    final EditText etComment = (EditText) dialog.findViewById(R.id.etcomment);
                    etComment.setText(arrStudent.get(position).getComment());
                    Button btnok = (Button) dialog.findViewById(R.id.btnok);


                    btnok.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            String comment = etComment.getText().toString().trim();
                            arrStudent.get(tag).setComment(comment);
                            // findViewWithTag searches only this row's view, where the comment
                            // button is the view carrying the position tag, so the new text
                            // appears without a full list refresh.
                            Button b = (Button) v.findViewWithTag(tag);
                            b.setText(comment);
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                }
            });
            // A null transformation method shows the button labels exactly as written, without the
            // all-caps styling that button themes may apply.
            btnAbsent.setTransformationMethod(null);
            btnPresent.setTransformationMethod(null);
            btnLate.setTransformationMethod(null);

            return v;
        }
    }

    // set classroom spinner
    private void setSpClassRoom() {
        // Sorted by name, ignoring case and surrounding spaces, then a prompt entry with
        // identifier "0" goes to index 0. An empty list leaves the spinner with only the prompt
        // entry.
        if (listofClassRoom != null) {
            Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
                @Override
                public int compare(ClassRoom room, ClassRoom t1) {
                    return room.getClassroom_Name().toLowerCase().trim().compareTo(t1.getClassroom_Name().toLowerCase().trim());
                }
            });

            List<String> tempClassRoom = new ArrayList<>();
            for (ClassRoom room : listofClassRoom) {
                tempClassRoom.add(room.getClassroom_Name());
            }

            ClassRoom room = new ClassRoom();
            room.setClassroom_identifier("0");
            room.setSchool_identifier("0");
            room.setClassroom_Name("Select Classroom");
            // The prompt is inserted into listofClassRoom as well as the names, so spinner
            // positions and list indexes stay aligned for the listeners and for
            // attendancetoserver.
            listofClassRoom.add(0, room);
            tempClassRoom.add(0, strClass[0]);

            spClassRoom.setAdapter(spinnerAdap2(tempClassRoom));
        }
    }

    // set teacher spinner
    private void setSpTeacher() {
        // With no teachers, the spinner shows only the prompt, and the teacher lookups that start
        // from spTeacher's position stop at the empty-list checks.
        if (teacherObj == null || teacherObj.size() == 0) {
            ArrayList<Teacher> tempList = new ArrayList<>();
            Teacher t = new Teacher();
            t.setFrist_Name("Select Teacher");
            t.setLast_Name("");
            t.setTeacher_Identifier("0");
            tempList.add(0, t);

            List<String> tempTeacher = new ArrayList<>();
            tempTeacher.add(0, strTeacher[0]);

            ArrayAdapter adapter4 = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, tempTeacher);
            adapter4.setDropDownViewResource(R.layout.spinner_item);

            spTeacher.setAdapter(spinnerAdap2(tempTeacher));
        } else {
            // Sorted by "first last", lower-cased and trimmed, before the prompt entry is inserted
            // at index 0 of both lists.
            Collections.sort(teacherObj, new Comparator<Teacher>() {
                @Override
                public int compare(Teacher t, Teacher t1) {
                    String firstName = t.getFrist_Name() + " " + t.getLast_Name();
                    String secondName = t1.getFrist_Name() + " " + t1.getLast_Name();
                    return firstName.toLowerCase().trim().compareTo(secondName.toLowerCase().trim());
                }
            });

            List<String> tempTeacher = new ArrayList<>();
            for (Teacher temp : teacherObj) {
                tempTeacher.add(temp.getFrist_Name() + " " + temp.getLast_Name());
            }

            Teacher t = new Teacher();
            t.setFrist_Name("Select Teacher");
            t.setLast_Name("");
            t.setTeacher_Identifier("0");
            teacherObj.add(0, t);
            tempTeacher.add(0, strTeacher[0]);

            spTeacher.setAdapter(spinnerAdap2(tempTeacher));

            // A size of 2 means the prompt plus one teacher, for example a teacher-role user
            // filtered down to themselves. That teacher is selected and the spinner locked, and
            // any larger list stays selectable.
            if (teacherObj.size() == 2) {
                spTeacher.setSelection(1);
                spTeacher.setEnabled(false);
            } else {
                spTeacher.setEnabled(true);
            }
        }
    }

    // set subject spinner
    private void setSpSubject() {
        // Does nothing when no courses are cached, which leaves the placeholder adapter in place
        // and no listener attached. Otherwise it sorts the subjects by trimmed, lower-cased name
        // and adds the prompt at index 0.
        if (listofSubjects != null && listofSubjects.size() > 0) {
            Collections.sort(listofSubjects, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {

                    return map1.get("Name").toLowerCase().trim().compareTo(map2.get("Name").toLowerCase().trim());

                }
            });

            List<String> tempSubject = new ArrayList<>();
            for (HashMap<String, String> map : listofSubjects) {
                tempSubject.add(map.get("Name"));
            }

            HashMap<String, String> map = new HashMap<>();
            map.put("Name", "Select Subject");
            listofSubjects.add(0, map);
            tempSubject.add(0, strSubj[0]);
            spSubject.setAdapter(spinnerAdap2(tempSubject));

            spSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {

                    // A real subject reloads the students for that course, but only once a
                    // classroom is chosen. Going back to the prompt keeps the current roster.
                    if (pos > 0) {
                        if (spClassRoom.getSelectedItemPosition() > 0) {
                            String classRoomId = listofClassRoom.get(spClassRoom.getSelectedItemPosition()).getClassroom_identifier();
                            String Course_Identifier = listofSubjects.get(pos).get("Course_Identifier");
                            StudentsCalls(classRoomId, Course_Identifier);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Opens the past-date picker and, when the date icon was tapped, lets it write the picked date
     * into etDOB, where the submit checks read it.
     */
    private View.OnClickListener mShowDatePickerDOB = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            PastDatePickerDialog pastDatePickerDialog = new PastDatePickerDialog();
            if (v.getId() == R.id.imgdob) {
                pastDatePickerDialog.setEditTextToDisplay(etDOB);
            }
            pastDatePickerDialog.show(getChildFragmentManager(), null);
        }
    };
}
