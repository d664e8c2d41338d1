/*
 * Lets a user edit each student's final report marks for one course, classroom and term, then
 * upload all the rows in a single PUT. The rows arrive in the arguments as a list of string maps.
 * That list is the shared state that the row text watchers, the clear actions, the remark dialog
 * results and sendDataToServer all read and write. onCreateView builds the rows and takes the
 * preselected ids from the first row. onActivityCreated then fills the subject, classroom and term
 * spinners from cached JSON, and a classroom selection fetches teachers and then students.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.CommentUpdateFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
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
 * MainActivity.hasMadeChanges is set when a score, grade or remark changes after the first row
 * build, and it is cleared after a successful upload.
 */
public class ManualUpdateFinalMarksEntryFragment extends BaseFragment {

    /**
     * These are resource string arrays. Item 0 of each is both the spinner placeholder and the
     * toast text shown when Update finds that spinner still at position 0.
     */
    private String[] strClass, strSubj, strTeacher, strTerm;
    private Spinner spClassroom, spSubject, spTeacher, spSchoolTerm;
    /**
     * listOfMarks holds one map per student row, keyed by the server field names, and is edited in
     * place by every row watcher. listOfSchoolTerm keeps only the terms matching schoolTermId,
     * plus a placeholder at index 0.
     */
    private ArrayList<HashMap<String, String>> listOfMarks = new ArrayList<>(), listOfSchoolTerm = new ArrayList<>();
    private ArrayList<Student> arrStudent = new ArrayList<>();
    /**
     * Once their spinners are built, both lists get a placeholder inserted at index 0, so a
     * spinner position indexes straight into the list.
     */
    private ArrayList<Course> listOfCourse;
    private ArrayList<ClassRoom> listofClassRoom;
    /**
     * These defaults last until onCreateView copies the values from the first mark row. They
     * choose the preselected spinner items, and schoolTermId also filters the cached terms.
     */
    private String courseId = "0", schoolTermId = "0", classroomId = "0", teacherName = "";
    /**
     * Holds the teachers for the selected classroom and is replaced on every teachersCall.
     * setSpTeacher prepends a placeholder, and sendDataToServer reads the chosen teacher's name by
     * spinner position.
     */
    private ArrayList<Teacher> teacherObj;
    private DatabaseHelper db;
    private LinearLayout llItems;
    private UserPreference pref;
    /**
     * Groups thousands and keeps at most two decimals. For example, 1234.567 shows as 1,234.57,
     * 75.5 shows as 75.5 and 0.0 shows as 0.
     */
    private DecimalFormat formatter = new DecimalFormat("###,###,###,###.##");
    /**
     * True while the first setData fills the rows, so the setText calls there do not flag unsaved
     * changes. setData sets it to false when it finishes.
     */
    private boolean isFirstLoad = true;
    /**
     * The result intent last passed to onActivityResult, kept for the save choice of
     * saveChangesDialog action 1.
     */
    private Intent data = null;

    /**
     * Creates the fragment with no arguments. A caller must still set a bundle holding listofmarks
     * before the fragment is shown, because onCreateView reads it.
     */
    public static ManualUpdateFinalMarksEntryFragment newInstance() {
        return new ManualUpdateFinalMarksEntryFragment();
    }

    /**
     * Runs after onCreateView, so courseId, classroomId and schoolTermId already hold the first
     * row's values when getSubjectdetails uses them to preselect spinners.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.manualfinalmarkupdate));
        db = new DatabaseHelper(getActivity());
        pref = new UserPreference(getActivity());
        getSubjectdetails();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.manualupdatefinalmarksentry,
                container, false);
        view.setBackgroundColor(Color.WHITE);
        RelativeLayout hideshow = (RelativeLayout) view
                .findViewById(R.id.hideshowkeyboard);
        Constant.setupUI(hideshow, getActivity());
        llItems = view.findViewById(R.id.llitems);
        strClass = getResources().getStringArray(R.array.classroom);
        strSubj = getResources().getStringArray(R.array.selectsubject);
        strTeacher = getResources().getStringArray(R.array.selectteacher);
        strTerm = getResources().getStringArray(R.array.schoolterm);

        spSchoolTerm = (Spinner) view.findViewById(R.id.spschoolterm);
        spClassroom = (Spinner) view.findViewById(R.id.spclassroom);
        spTeacher = (Spinner) view.findViewById(R.id.spteacher);
        spSubject = (Spinner) view.findViewById(R.id.spsubject);

        TextView tvClearGrade = (TextView) view.findViewById(R.id.tvcleargrade);
        TextView tvClearComment = (TextView) view.findViewById(R.id.tvclearcomment);
        tvClearGrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Note");
                builder.setMessage("You are about to clear all Calculated Letter Grade for this Class.\nPlease note that changes would not take permanent effect until you tap on Update\n\nARE YOU SURE YOU WANT TO CLEAR ALL THE GRADES?");
                builder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                clearFields("Calculated_Letter_Grade");
                                // clearFields gives every row a National_Grade_Score key with an
                                // empty value, so after a clear that field is also sent.
                                // sendDataToServer includes it only when the key exists.
                                clearFields("National_Grade_Score");
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        tvClearComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Note");
                builder.setMessage("You are about to clear all Teacher Remarks for this Class.\nPlease note that changes would not take permanent effect until you tap on Update\n\nARE YOU SURE YOU WANT TO CLEAR ALL THE TEACHER REMARKS?");
                builder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Only Teacher_Remark is blanked; additional comments and effort
                                // grades are kept.
                                clearFields("Teacher_Remark");
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        // The argument bundle must carry listofmarks. An empty list leaves the screen by popping
        // the back stack. Otherwise the first row supplies the course, classroom, term and
        // teacher, which are used to preselect spinners for every row.
        Bundle bundle = getArguments();
        listOfMarks = (ArrayList<HashMap<String, String>>) bundle
                .getSerializable("listofmarks");
        if (listOfMarks != null && listOfMarks.size() == 0) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            Log.d("TEAS ", listOfMarks.size() + "");
            courseId = listOfMarks.get(0).get("Course_Identifier");
            classroomId = listOfMarks.get(0).get("Classroom_Identifier");
            schoolTermId = listOfMarks.get(0).get("School_Term_Identifier");
            teacherName = listOfMarks.get(0).get("Teacher_Name");
            // Reset so that the first row build does not count as user edits.
            isFirstLoad = true;
            setData();
        }
        // These resource-array adapters are only a starting point. getSubjectdetails runs after
        // this method and replaces the subject adapter, and it replaces the classroom and term
        // adapters depending on the cached data.
        spClassroom.setAdapter(spinnerAdap(strClass));
        spSchoolTerm.setAdapter(spinnerAdap(strTerm));
        spSubject.setAdapter(spinnerAdap(strSubj));
        spTeacher.setAdapter(spinnerAdap(strTeacher));
        Button btnUpdate = (Button) view.findViewById(R.id.btnupdate);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in the order term, classroom, teacher, subject and stop at the
                // first spinner still on its placeholder. Passing 1 makes a successful upload pop
                // back to the previous screen.
                if (spSchoolTerm.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strTerm[0]);
                } else if (spClassroom.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strClass[0]);
                } else if (spTeacher.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strTeacher[0]);
                } else if (spSubject.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strSubj[0]);
                } else {
                    sendDataToServer(1);
                }
            }
        });

        // Any real classroom selection, including one made in code by setSpClassRoom, reloads the
        // teachers and then the students for that classroom. The placeholder, whose identifier is
        // "0", loads nothing.
        spClassroom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i,
                                       long l) {
                if (listofClassRoom != null && listofClassRoom.size() != 0) {
                    if (!listofClassRoom.get(i).getClassroom_identifier().equals("0")) {
                        teachersCall(pref.getSchoolId(), listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
        return view;
    }

    /**
     * Sends every row in listOfMarks as one JSON array; popback 1 leaves the screen after success,
     * and 0 stays on it. The course id and teacher name come from the spinners and replace the
     * rows' own values, while the classroom and term ids come from each row.
     */
    private void sendDataToServer(final int popback) {
        try {
            JSONArray jsonArray = new JSONArray();
            // This index works because setSpSubject put a placeholder at index 0 of listOfCourse
            // to match the adapter.
            int courseId = listOfCourse.get(spSubject.getSelectedItemPosition())
                    .getCourse_Identifier();
            String TeacherName = teacherObj.get(spTeacher.getSelectedItemPosition())
                    .getName();
            for (int i = 0; i < listOfMarks.size(); i++) {
                HashMap<String, String> map = listOfMarks.get(i);
                JSONObject underssubjobj = new JSONObject();
                // Identifier values must parse as integers. Integer.parseInt throws
                // NumberFormatException otherwise, and only JSONException is caught in this
                // method.
                underssubjobj.put("Student_Final_Report_Line_Item_Identifier",
                        Integer.parseInt(map
                                .get("Student_Final_Report_Line_Item_Identifier")));
                underssubjobj.put("Course_Identifier", courseId);
                underssubjobj.put("Classroom_Identifier",
                        Integer.parseInt(map.get("Classroom_Identifier")));
                underssubjobj.put("School_Term_Identifier",
                        Integer.parseInt(map.get("School_Term_Identifier")));
                underssubjobj.put("Teacher_Name", TeacherName);
                // A score whose getText value trims to nothing is sent as an empty string rather
                // than as its raw map value.
                underssubjobj.put("Calculated_Classroom_Score",
                        getText(map.get("Calculated_Classroom_Score")).trim().length() > 0 ?
                                map.get("Calculated_Classroom_Score") :
                                "");
                underssubjobj.put("Calculated_Examination_Score",
                        getText(map.get("Calculated_Examination_Score")).trim().length() > 0 ?
                                map.get("Calculated_Examination_Score") :
                                "");
                underssubjobj.put("Calculated_Total_Marks",
                        getText(map.get("Calculated_Total_Marks")).trim().length() > 0 ?
                                map.get("Calculated_Total_Marks") :
                                "");

                // The total is recomputed here and overrides the string put just above. It is sent
                // as a number when at least one score is present, and as "" when both are blank.
                // Example: classroom "40" and exam "35.5" send 75.5; only exam "35.5" sends 35.5.
                // A score that is not a number, such as a lone ".", counts as 0.
                if (getText(map.get("Calculated_Classroom_Score")).trim()
                        .length() > 0
                        && getText(map.get("Calculated_Examination_Score"))
                        .trim().length() > 0) {
                    underssubjobj.put("Calculated_Total_Marks",
                            parseScore(map
                                    .get("Calculated_Classroom_Score"))
                                    + parseScore(map
                                    .get("Calculated_Examination_Score")));
                } else if (getText(map.get("Calculated_Classroom_Score")).trim()
                        .length() > 0) {
                    underssubjobj.put("Calculated_Total_Marks",
                            parseScore(map
                                    .get("Calculated_Classroom_Score")));
                } else if (getText(map.get("Calculated_Examination_Score")).trim()
                        .length() > 0) {
                    underssubjobj.put("Calculated_Total_Marks",
                            parseScore(map
                                    .get("Calculated_Examination_Score")));
                } else {
                    underssubjobj.put("Calculated_Total_Marks", "");
                }
                // Grades and the additional comment go out exactly as stored in the map, without
                // passing through getText as Teacher_Remark does below.
                underssubjobj.put("Calculated_Letter_Grade",
                        map.get("Calculated_Letter_Grade"));
                underssubjobj.put("Student_Effort_Grade",
                        map.get("Student_Effort_Grade"));
                underssubjobj.put("Additional_Comment",
                        map.get("Additional_Comment"));
                // The key exists only in rows that arrived with it or that clearFields has
                // blanked; in the second case an empty string is sent.
                if (map.containsKey("National_Grade_Score")) {
                    underssubjobj.put("National_Grade_Score",
                            map.get("National_Grade_Score"));
                }

                underssubjobj
                        .put("Teacher_Remark", getText(map.get("Teacher_Remark")));

                // Updated_By is the signed-in user's name from UserPreference, the same for every
                // row.
                underssubjobj.put("Updated_By", pref.getName());
                jsonArray.put(underssubjobj);
            }
            // The array is empty only when listOfMarks is empty.
            if (jsonArray.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select_onestudent));
                return;
            }
            Log.v("Students", jsonArray.toString());
            if (Utils.isNetworkAvailable(getActivity())) {
                Map<String, String> params = new HashMap<>();
                // A PUT to the final report line item endpoint. The query names the user, module
                // and feature, and the body is the whole array.
                params.put("url", Constant.URL + "student/final_report_line_item" + "?user_id=" + pref.getUserId() + "&app_module=FinalReportManagement&app_feature=UpdateManualFinal Marks");
                params.put("body", jsonArray.toString());
                ParseController pc = new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Only a successful response clears the unsaved-changes flag; on failure
                        // the flag is kept and the error is shown.
                        MainActivity.hasMadeChanges = false;
                        displaySuccessAlert(response);
                        if (popback == 1) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        displayErrorAlert(message);
                    }
                });
            } else {
                internetError();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A two-button prompt inflated from user_warning_prompt. With action 1, the positive button
     * writes the stored result intent into its row. With any other action, it checks only the
     * teacher spinner and then uploads the marks with popback 0. The negative button just
     * dismisses.
     */
    private void saveChangesDialog(final String msg, final String positiveBTNText, String negativeBTNText, final int action) {
        final Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // llItems is given only as a parent for layout params. attachToRoot is false, so the view
        // goes into the dialog and not into the list.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.user_warning_prompt, llItems, false);
        dialog.setContentView(v);
        TextView msgTV = (TextView) v.findViewById(R.id.tvmsg);
        Button negBTN = (Button) v.findViewById(R.id.btnneg);
        Button posBTN = (Button) v.findViewById(R.id.btnpos);
        msgTV.setText(msg);
        negBTN.setText(negativeBTNText);
        posBTN.setText(positiveBTNText);
        negBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        posBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // action 1 stores the returned comment data locally, any other action sends the marks
                if (action == 1) {
                    if (data != null) {
                        saveCommentData(data);
                    }
                } else {
                    if (spTeacher.getSelectedItemPosition() == 0) {
                        Utils.showToast(getActivity(), strTeacher[0]);
                    } else {
                        sendDataToServer(0);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Sorts courses by lowercase trimmed name, finds the index of courseId, then inserts the
     * placeholder and shifts that index by one. Example: sorted courses Biology(5) and
     * Chemistry(9) with courseId "9" give index 1, which is selected as 2. If no course matches,
     * index 0 becomes 1, so the first real course is chosen.
     */
    private void setSpSubject() {
        if (listOfCourse != null && listOfCourse.size() != 0) {
            Collections.sort(listOfCourse, new Comparator<Course>() {
                public int compare(Course obj1, Course obj2) {
                    String name = obj1.getName().toLowerCase().trim();
                    String name2 = obj2.getName().toLowerCase().trim();
                    return name.compareTo(name2);
                }
            });
            List<String> subjName = new ArrayList<>();

            int position = 0;
            for (int i = 0; i < listOfCourse.size(); i++) {
                Course obj = listOfCourse.get(i);
                subjName.add(obj.getName());
                // courseId must be an integer string here, because it is parsed once for each
                // course.
                if (obj.getCourse_Identifier() == Integer.parseInt(courseId)) {
                    position = i;
                }
            }
            Course courseObj = new Course();
            courseObj.setCourse_Identifier(0);
            courseObj.setName("Select Subject");
            // This mutates listOfCourse, so it must run only once per freshly built list; a second
            // run would add a second placeholder.
            listOfCourse.add(0, courseObj);
            subjName.add(0, strSubj[0]);
            position = position + 1;
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, subjName);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spSubject.setAdapter(adapter);
            spSubject.setSelection(position);
        } else {
            ArrayList<Course> courseObj = new ArrayList<>();
            Course obj = new Course();
            obj.setCourse_Identifier(0);
            obj.setName("Select Subject");
            courseObj.add(0, obj);
            List<String> subjName = new ArrayList<>();
            subjName.add(0, strSubj[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, subjName);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spSubject.setAdapter(adapter);
        }
    }

    /**
     * Reads the classrooms from the cached JSON in UserPreference and copies them into the
     * database when caching is allowed. The finally block always rebuilds the classroom spinner,
     * even after a parse error. A missing name or identifier throws JSONException, and the rooms
     * read before it are kept.
     */
    private void getClassRoomList() {
        try {
            listofClassRoom = new ArrayList<>();
            JSONArray array = new JSONArray(pref.getClassroomCache());
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    ClassRoom room = new ClassRoom();
                    JSONObject obj = array.getJSONObject(i);
                    room.setClassroom_Name(obj.getString("Classroom_Name"));
                    room.setClassroom_identifier(obj
                            .getString("Classroom_Identifier"));
                    listofClassRoom.add(room);
                }
                // This database copy is what getSubjectdetails reads when there is no network.
                if (pref.getCacheDataAllow()) {
                    db.insertClassrooms(listofClassRoom);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSpClassRoom();
        }
    }

    /**
     * GETs the teachers for a classroom and replaces teacherObj with the result. The finally block
     * then rebuilds the teacher spinner and requests the students, even when parsing failed. A
     * failed request does nothing, so the previous teacher list stays.
     */
    public void teachersCall(String schoolid, final String classroomid) {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "teacher" + "?school_id=" + schoolid + "&classroom_id=" + classroomid);
        ParseController pc = new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    teacherObj = new ArrayList<>();
                    JSONArray array = new JSONArray(response);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            Teacher teacher = new Teacher();
                            JSONObject obj = array.getJSONObject(i);
                            teacher.setFrist_Name(obj.getString("Frist_Name"));
                            teacher.setLast_Name(obj.getString("Last_Name"));
                            teacher.setTeacher_Identifier(obj
                                    .getString("Teacher_Identifier"));
                            teacher.setPerson_Identifier(obj
                                    .getString("Person_Identifier"));
                            teacher.setStatus(obj.getString("Status"));
                            // Users whose role is neither Class Teacher nor Teacher, in any case,
                            // see every teacher. Those two roles see only the teacher whose
                            // identifier matches their own stored staff identifier.
                            if (!pref.getRole().equalsIgnoreCase("Class Teacher") && !pref.getRole().equalsIgnoreCase("Teacher")) {
                                teacherObj.add(teacher);
                            } else {
                                if (pref.getTeacherStaffIdentifier().equalsIgnoreCase(obj.getString("Teacher_Identifier"))) {
                                    teacherObj.add(teacher);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    setSpTeacher();
                    // Students are requested for the classroom that is selected in the spinner
                    // when this response arrives.
                    StudentsCalls(listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier());
                }
            }

            @Override
            public void onFailed(String message) {

            }
        });
    }


    /**
     * GETs detailed student records for a classroom into arrStudent, sorted by lowercase "first
     * last" name, with the attendance fields starting blank or false. optString turns a missing
     * field into an empty string, so an absent key never stops a record. An empty array shows the
     * fail_record toast.
     */
    public void StudentsCalls(String classId) {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "student" + "?class_id=" + classId + "&school_id=" + pref.getSchoolId() + "&detail=1");
        ParseController pc = new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {

                    arrStudent = new ArrayList<>();
                    JSONArray jsonObject = new JSONArray(response);

                    if (jsonObject instanceof JSONArray && jsonObject.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    } else {
                        try {

                            arrStudent.clear();
                            for (int i = 0; i < jsonObject.length(); i++) {
                                JSONObject obj = jsonObject.getJSONObject(i);
                                Student stdobj = new Student();
                                stdobj.setAttendance("");
                                stdobj.setComment("");
                                stdobj.setIsAbsent(false);
                                stdobj.setIslate(false);
                                stdobj.setIspresent(false);
                                stdobj.setClassroom_Identifier(obj.optString("Classroom_Identifier"));
                                stdobj.setClassroom_Name(obj.optString("Classroom_Name"));
                                stdobj.setCreated_By(obj.optString("Created_By"));
                                stdobj.setCreated_Datetime(obj
                                        .optString("Created_Datetime"));
                                stdobj.setDate_Of_Birth(obj
                                        .optString("Date_Of_Birth"));
                                stdobj.setFrist_Name(obj.optString("Frist_Name"));
                                stdobj.setGender(obj.optString("Gender"));
                                stdobj.setLast_Name(obj.optString("Last_Name"));
                                stdobj.setLegal_Guardian_Identifier(obj
                                        .optString("Legal_Guardian_Identifier"));
                                stdobj.setLegal_Guardian_Relationship(obj
                                        .optString("Legal_Guardian_Relationship"));
                                stdobj.setPerson_Identifier(obj
                                        .optString("Person_Identifier"));
                                stdobj.setStatus(obj.optString("Status"));
                                stdobj.setStudent_Identifier(obj
                                        .optString("Student_Identifier"));
                                stdobj.setUpdated_By(obj.optString("Updated_By"));
                                stdobj.setUpdated_Datetime(obj
                                        .optString("Updated_Datetime"));
                                arrStudent.add(stdobj);
                            }

                            if (arrStudent.size() > 0) {

                                Collections.sort(arrStudent, new Comparator<Student>() {
                                    public int compare(Student obj1, Student obj2) {
                                        String name1 = obj1.getFrist_Name() + " " + obj1.getLast_Name();
                                        String name2 = obj2.getFrist_Name() + " " + obj2.getLast_Name();
                                        name1 = name1.toLowerCase().trim();
                                        name2 = name2.toLowerCase().trim();
                                        return name1.compareTo(name2);
                                    }
                                });
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String message) {

            }
        });
    }


    /**
     * Loads subjects from the course cache and terms from the term cache. The network check only
     * chooses between these cached JSON strings and the database. Offline with caching allowed, it
     * uses the stored courses and classrooms and rebuilds the teacher spinner from whatever
     * teacherObj holds. Offline without caching, it reports an internet error and leaves the
     * spinners as onCreateView set them.
     */
    public void getSubjectdetails() {
        if (Utils.isNetworkAvailable(getActivity())) {
            listOfCourse = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(pref.getCOURSECACHE());
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject postObj = array.getJSONObject(i);
                        Course obj = new Course();
                        // optString and optInt default missing fields to an empty string and 0. A
                        // course without Course_Identifier therefore gets id 0, the same id as the
                        // placeholder.
                        obj.setName(postObj.optString("Name"));
                        obj.setCourse_Identifier(postObj
                                .optInt("Course_Identifier"));
                        obj.setCreated_By(postObj.optString("Created_By"));
                        obj.setCreated_Datetime(postObj
                                .optString("Created_Datetime"));
                        obj.setUpdated_By(postObj.optString("Updated_By"));
                        obj.setTeacher_Identifier(postObj
                                .optInt("Teacher_Identifier"));
                        obj.setSchool_Identifier(postObj
                                .optInt("School_Identifier"));
                        listOfCourse.add(obj);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                setSpSubject();
                getClassRoomList();
            }
            try {
                JSONArray array = new JSONArray(pref.getTermCache());
                listOfSchoolTerm.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Only terms matching schoolTermId from the first mark row are kept, so the
                    // term spinner offers the placeholder and those terms.
                    if (obj.getString("School_Term_Identifier").equals(schoolTermId)) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("School_Term_Identifier",
                                obj.getString("School_Term_Identifier"));
                        map.put("Begin_Date", obj.getString("Begin_Date"));
                        map.put("End_Date", obj.getString("End_Date"));
                        map.put("Term_Name", obj.getString("Term_Name"));
                        map.put("Note_Comment", obj.getString("Note_Comment"));
                        map.put("Current_Term_Indicator",
                                obj.getString("Current_Term_Indicator"));
                        listOfSchoolTerm.add(map);
                    }
                }
                setSchoolTermSpinner();
            } catch (Exception e) {
                // A bad cache or a missing term field shows fail_term and skips
                // setSchoolTermSpinner, so the term spinner keeps its adapter from onCreateView.
                Utils.showToast(getActivity(), getString(R.string.fail_term));
            }
        } else {
            if (pref.getCacheDataAllow()) {
                listOfCourse = db.getCourses();
                setSpSubject();
                listofClassRoom = db.getClassRooms();
                setSpClassRoom();
                setSpTeacher();
            } else {
                internetError();
            }
        }
    }

    /**
     * Shared by the row watchers and sendDataToServer, so the displayed total and the uploaded
     * total are computed the same way.
     */
    private double parseScore(String value) {
        return Double.parseDouble(convertNullToZerp(value));
    }

    /**
     * Rebuilds every row view from listOfMarks; it runs on first load and again after clears and
     * remark results. Each row view is tagged with its list index, which all of its listeners use
     * to find their map.
     */
    private void setData() {
        llItems.removeAllViews();
        if (listOfMarks.size() == 0) {
            return;
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfMarks.size(); i++) {
            final HashMap<String, String> map = listOfMarks.get(i);
            // Inflated without a parent, so no layout params from llItems are applied at inflation
            // time.
            @SuppressLint("InflateParams")
            final View convertView = inflater.inflate(
                    R.layout.rowmanualfinalmarkentry, null);
            TextView tvStudentName = (TextView) convertView
                    .findViewById(R.id.tvstudentname);
            EditText etClass = (EditText) convertView
                    .findViewById(R.id.etclasstotal);
            EditText etTest = (EditText) convertView
                    .findViewById(R.id.etexamtotal);
            EditText etLetter = (EditText) convertView
                    .findViewById(R.id.etlettergrade);
            EditText etEffort = (EditText) convertView
                    .findViewById(R.id.eteffort);
            final ImageView imgComment = (ImageView) convertView
                    .findViewById(R.id.imgcomment);
            // Remarks need a chosen subject, because the remark list URL is built from the
            // selected course id.
            imgComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (spSubject.getSelectedItemPosition() == 0) {
                        Utils.showToast(getActivity(), strSubj[0]);
                    } else {
                        int id = listOfCourse.get(
                                spSubject.getSelectedItemPosition()).getCourse_Identifier();
                        int pos = (int) convertView.getTag();
                        String url = Constant.URL + "course/teacher_remarks" + "?school_id=" + pref.getSchoolId() + "&course_id=" + id;
                        showComments(url, pos);
                    }
                }
            });
            // On the last row the score fields show Done instead of Next on the keyboard; the
            // effort field shows Done on every row.
            if (i == listOfMarks.size() - 1) {
                etClass.setImeOptions(EditorInfo.IME_ACTION_DONE);
                etTest.setImeOptions(EditorInfo.IME_ACTION_DONE);
                etEffort.setImeOptions(EditorInfo.IME_ACTION_DONE);
            } else {
                etClass.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                etTest.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                etEffort.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            // Writes the classroom score into the row's map, then recomputes the total from both
            // stored scores rather than from the other field's text. Example: classroom "40" with
            // a stored exam score of "35.5" stores "75.5" and shows 75.5; with both blank it
            // stores "0.0" and shows 0.
            etClass.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    Log.w("Check Back", String.valueOf(MainActivity.hasMadeChanges));
                    int pos = (int) convertView.getTag();
                    HashMap<String, String> m = listOfMarks.get(pos);
                    m.put("Calculated_Classroom_Score", s.toString());
                    listOfMarks.set(pos, m);
                    TextView tvTotal = (TextView) convertView
                            .findViewById(R.id.tvtotal);
                    tvTotal.setText("0");
                    double d = 0;
                    if (getText(m.get("Calculated_Classroom_Score")).trim().length() > 0) {
                        d += parseScore(m
                                .get("Calculated_Classroom_Score"));
                    }
                    if (getText(m.get("Calculated_Examination_Score")).trim().length() > 0) {
                        d += parseScore(m
                                .get("Calculated_Examination_Score"));
                    }

                    m.put("Calculated_Total_Marks", "" + d);
                    listOfMarks.set(pos, m);
                    tvTotal.setText("" + formatter.format(d));

                    // Edits made after the first build mark the screen as having unsaved changes.
                    if (!isFirstLoad) {
                        MainActivity.hasMadeChanges = true;
                    }
                }
            });
            // Mirrors the classroom watcher for the exam score and writes the same total key, so
            // the total follows whichever score changed last.
            etTest.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int pos = (int) convertView.getTag();
                    HashMap<String, String> m = listOfMarks.get(pos);
                    m.put("Calculated_Examination_Score", s.toString());
                    listOfMarks.set(pos, m);
                    TextView tvTotal = (TextView) convertView
                            .findViewById(R.id.tvtotal);
                    tvTotal.setText("0");
                    double d = 0;
                    if (getText(m.get("Calculated_Classroom_Score")).trim().length() > 0) {
                        d += parseScore(m
                                .get("Calculated_Classroom_Score"));
                    }
                    if (getText(m.get("Calculated_Examination_Score")).trim().length() > 0) {
                        d += parseScore(m
                                .get("Calculated_Examination_Score"));
                    }
                    m.put("Calculated_Total_Marks", "" + d);
                    listOfMarks.set(pos, m);
                    tvTotal.setText("" + formatter.format(d));

                    if (!isFirstLoad) {
                        MainActivity.hasMadeChanges = true;
                    }
                }
            });
            // Letter grade and effort edits only update the map; they leave the total alone.
            etLetter.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int pos = (int) convertView.getTag();
                    HashMap<String, String> m = listOfMarks.get(pos);
                    m.put("Calculated_Letter_Grade", s.toString());
                    listOfMarks.set(pos, m);
                    if (!isFirstLoad) {
                        MainActivity.hasMadeChanges = true;
                    }
                }
            });
            etEffort.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int pos = (int) convertView.getTag();
                    HashMap<String, String> m = listOfMarks.get(pos);
                    m.put("Student_Effort_Grade", s.toString());
                    listOfMarks.set(pos, m);
                    if (!isFirstLoad) {
                        MainActivity.hasMadeChanges = true;
                    }
                }
            });

            tvStudentName.setText(map.get("Student_Name"));
            etClass.setTag("score" + i);
            // The tag must be set before the setText calls below, because each setText fires its
            // watcher, and the watcher reads this tag as an int index.
            convertView.setTag(i);
            // These setText calls fire the watchers, which write the values back and recompute
            // Calculated_Total_Marks from the two scores. On rebuilds after the first one,
            // isFirstLoad is already false, so these calls also set MainActivity.hasMadeChanges.
            etTest.setText(getText(map.get("Calculated_Examination_Score")));
            etClass.setText(getText(map.get("Calculated_Classroom_Score")));
            etLetter.setText(getText(map.get("Calculated_Letter_Grade")));
            etEffort.setText(getText(map.get("Student_Effort_Grade")));

            llItems.addView(convertView);
        }
        isFirstLoad = false;
    }

    /**
     * Opens CommentUpdateFragment as a dialog for one row, passing its remark, additional comment,
     * effort grade and total. The Student object carries the row's display name as its first name
     * and the row's classname value as its classroom. Request code 111 sends the result back to
     * onActivityResult along with the same position.
     */
    private void showComments(String url, int pos) {
        FragmentTransaction ft = ((MainActivity) getActivity())
                .getSupportFragmentManager().beginTransaction();
        Fragment prev = ((MainActivity) getActivity())
                .getSupportFragmentManager().findFragmentByTag("dialog");
        // Any fragment tagged dialog is removed in the same transaction before the new one is
        // shown.
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        HashMap<String, String> map = listOfMarks.get(pos);
        String studentName = map.get("Student_Name");
        String total = map.get("Calculated_Total_Marks");
        Student student = new Student();
        student.setFrist_Name(studentName);
        student.setLast_Name("");
        student.setClassroom_Name(map.get("classname"));
        student.setClassroomTotal(total);
        CommentUpdateFragment frag = CommentUpdateFragment
                .newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putInt("position", pos);
        bundle.putString("totalmark", total);
        bundle.putSerializable("student", student);
        bundle.putSerializable("comment", map.get("Teacher_Remark"));
        bundle.putSerializable("additional_comment",
                map.get("Additional_Comment"));
        bundle.putSerializable("Effort", map.get("Student_Effort_Grade"));
        frag.setArguments(bundle);
        frag.setTargetFragment(this, 111);
        frag.show(ft, "student");
    }

    /**
     * Blanks one key in every row, then rebuilds the rows, which also recomputes totals, and flags
     * unsaved changes. An empty list changes nothing.
     */
    private void clearFields(String key) {
        if (listOfMarks.size() > 0) {
            for (int i = 0; i < listOfMarks.size(); i++) {
                HashMap<String, String> m = listOfMarks.get(i);
                m.put(key, "");
                listOfMarks.set(i, m);
            }
            setData();
            MainActivity.hasMadeChanges = true;
        }

    }

    /**
     * Sorts classrooms by lowercase name, selects the one whose identifier equals classroomId, and
     * prepends a placeholder with identifier "0". Example: sorted rooms A(12) and B(7) with
     * classroomId "7" give index 1, which is selected as 2. With no match, index 1 (the first real
     * room) is selected, and that selection triggers teachersCall.
     */
    private void setSpClassRoom() {
        if (listofClassRoom == null || listofClassRoom.size() == 0) {

        } else {
            Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
                public int compare(ClassRoom obj1, ClassRoom obj2) {
                    String name = obj1.getClassroom_Name().toLowerCase().trim();
                    String name2 = obj2.getClassroom_Name().toLowerCase().trim();
                    return name.compareTo(name2);
                }
            });
            int classroomPosition = 0;
            List<String> classRoomItem = new ArrayList<>();
            for (int i = 0; i < listofClassRoom.size(); i++) {
                ClassRoom obj = listofClassRoom.get(i);
                if (classroomId.equals(obj.getClassroom_identifier())) {
                    classroomPosition = i;
                }
                classRoomItem.add(obj.getClassroom_Name());
            }
            ClassRoom room = new ClassRoom();
            room.setClassroom_identifier("0");
            room.setSchool_identifier("0");
            room.setClassroom_Name("Select Classroom");
            // Like the course list, this list gains a placeholder on every call, so it must be
            // rebuilt before this method runs again.
            listofClassRoom.add(0, room);
            classRoomItem.add(0, strClass[0]);
            classroomPosition = classroomPosition + 1;
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, classRoomItem);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spClassroom.setAdapter(adapter);
            spClassroom.setSelection(classroomPosition);
        }
    }

    /**
     * An empty term list still gets a placeholder map so that index 0 is valid. The spinner then
     * offers only strTerm[0], which keeps Update stopped at the term check. Otherwise the last
     * term matching schoolTermId is selected, shifted by one for the placeholder.
     */
    private void setSchoolTermSpinner() {
        if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0) {
            HashMap<String, String> map = new HashMap<>();
            map.put("School_Term_Identifier", "0");
            map.put("Begin_Date", "");
            map.put("End_Date", "");
            map.put("Term_Name", "");
            map.put("Note_Comment", "");
            map.put("Current_Term_Indicator", "");
            listOfSchoolTerm.add(0, map);

            List<String> termName = new ArrayList<>();
            termName.add(0, strTerm[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, termName);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spSchoolTerm.setAdapter(adapter);
        } else {
            List<String> termName = new ArrayList<>();
            int selected = 0;
            for (int i = 0; i < listOfSchoolTerm.size(); i++) {
                HashMap<String, String> map = listOfSchoolTerm.get(i);
                if (map.get("School_Term_Identifier").equals(schoolTermId)) {
                    Log.w("setSchoolTermSpinner", map.get("Term_Name"));
                    selected = i;
                }
                termName.add(map.get("Term_Name"));
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("School_Term_Identifier", "0");
            map.put("Begin_Date", "");
            map.put("End_Date", "");
            map.put("Term_Name", "Select School Term");
            map.put("Note_Comment", "");
            map.put("Current_Term_Indicator", "");
            listOfSchoolTerm.add(0, map);
            termName.add(0, strTerm[0]);
            selected = selected + 1;
            spSchoolTerm.setAdapter(spinnerAdap2(termName));
            spSchoolTerm.setSelection(selected);
        }
    }

    /**
     * Without teachers, the placeholder goes only into a local list, so teacherObj stays null or
     * empty while the spinner shows strTeacher[0].
     */
    private void setSpTeacher() {
        if (teacherObj == null || teacherObj.size() == 0) {
            ArrayList<Teacher> teacherObj1 = new ArrayList<>();
            Teacher teacherObject = new Teacher();
            teacherObject.setFrist_Name("Select Teacher");
            teacherObject.setLast_Name("");
            teacherObject.setTeacher_Identifier("0");
            teacherObj1.add(0, teacherObject);
            List<String> teacherName = new ArrayList<>();
            teacherName.add(0, strTeacher[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, teacherName);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spTeacher.setAdapter(adapter);
        } else {
            // Teachers are sorted by lowercase "first last" name, so the spinner labels line up
            // with teacherObj once the placeholder is inserted at index 0.
            Collections.sort(teacherObj, new Comparator<Teacher>() {
                public int compare(Teacher obj1, Teacher obj2) {
                    String name1 = obj1.getFrist_Name() + " " + obj1.getLast_Name();
                    String name2 = obj2.getFrist_Name() + " " + obj2.getLast_Name();
                    name1 = name1.toLowerCase().trim();
                    name2 = name2.toLowerCase().trim();
                    return name1.compareTo(name2);
                }
            });
            List<String> teacherName = new ArrayList<>();
            for (int i = 0; i < teacherObj.size(); i++) {
                Teacher obj = teacherObj.get(i);
                teacherName.add(obj.getFrist_Name() + " " + obj.getLast_Name());
            }
            Teacher teacherObject = new Teacher();
            teacherObject.setFrist_Name("Select Teacher");
            teacherObject.setLast_Name("");
            teacherObject.setTeacher_Identifier("0");
            teacherObj.add(0, teacherObject);

            teacherName.add(0, strTeacher[0]);
            spTeacher.setAdapter(spinnerAdap2(teacherName));
            // Preselects the first teacher whose getName equals the teacherName field, ignoring
            // case. this.teacherName is needed because the local list of the same name shadows the
            // field. With no match, this loop sets no selection.
            for (int i = 0; i < teacherObj.size(); i++) {
                Teacher objTeacher = teacherObj.get(i);
                if (objTeacher.getName().equalsIgnoreCase(this.teacherName)) {
                    spTeacher.setSelection(i);
                    break;
                }
            }
        }
    }


    /**
     * Copies the remark, additional comment and effort from a result intent into the row at its
     * position (0 when absent), then rebuilds the rows.
     */
    private void saveCommentData(Intent data) {
        String comment = data.getStringExtra("comment");
        String additionalCommentComment = data.getStringExtra("additional_comment");
        String effort = data.getStringExtra("Effort");
        int position = data.getIntExtra("position", 0);

        HashMap<String, String> map = listOfMarks.get(position);

        map.put("Teacher_Remark", comment);
        map.put("Additional_Comment", additionalCommentComment);
        map.put("Student_Effort_Grade", effort);
        listOfMarks.set(position, map);
        setData();
    }

    /**
     * Handles results from the remark dialog (111) and for codes 100 and 101. A null intent yields
     * empty strings and position 0. The intent is kept in data so that a later save in
     * saveChangesDialog can apply it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int position = 0;
        String comment = "";
        String additonalComment = "";
        String effort = "";
        this.data = data;
        if (data!=null) {
            comment = data.getStringExtra("comment");
            additonalComment = data.getStringExtra("additional_comment");
            effort = data.getStringExtra("Effort");
            position = data.getIntExtra("position", 0);
        }

        // For 111, the new values are written before the comparison, and the comparison ignores
        // case: changing "Good" to "good" counts as no change and shows no prompt. A real change
        // sets the flag and offers Save, which uploads without leaving the screen, or Continue.
        if (requestCode == 111) {
            HashMap<String, String> map = listOfMarks.get(position);
            String existingComment = map.get("Teacher_Remark");
            String existingAdditionalComment = map.get("Additional_Comment");
            String existingEffort = map.get("Student_Effort_Grade");

            map.put("Teacher_Remark", comment);
            map.put("Additional_Comment", additonalComment);
            map.put("Student_Effort_Grade", effort);
            listOfMarks.set(position, map);
            setData();
            if (!existingComment.equalsIgnoreCase(comment) || !existingAdditionalComment.equalsIgnoreCase(additonalComment) || !existingEffort.equalsIgnoreCase(effort)) {
                String msg = "You have modified comments for " + map.get("Student_Name") + ". Do you want to save or continue to enter comments for other students?";
                MainActivity.hasMadeChanges = true;
                saveChangesDialog(msg, getString(R.string.save), getString(R.string.continue1), 3);
            }
        } else if (requestCode == 101 || requestCode == 100) {
            HashMap<String, String> map = listOfMarks.get(position);
            if (!"".equalsIgnoreCase(comment) || !"".equalsIgnoreCase(additonalComment) || !"".equalsIgnoreCase(effort)) {
                saveChangesDialog(getString(R.string.backpressed_changes_prompt), getString(R.string.save), getString(R.string.discard), 1);
            }
        }

    }


}
