/*
 * Lets a user pick a term, classroom, teacher and subject, load that class's students with any
 * existing final report line item, enter scores, letter grade, effort and remarks, and POST the
 * entries as one JSON body. onCreateView builds views and listeners, then onActivityCreated fills
 * the course, classroom and term lists from preference caches or the database. Each dropdown keeps
 * a list of display names in the same order as a list of models, so indexOf on the typed text
 * gives the model index. Student rows read and write arrStudent through the integer tag on each
 * row view, and each comment save redraws every row via setData.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolTerm;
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
 * Keeps all screen state in fields shared by the network callbacks, the row watchers and the
 * comment dialog. The paired lists must be refilled in place or reassigned together with their
 * partners: listCourse with listOfCourse, listTerm with listOfSchoolTerm, listClassroom with
 * listofClassRoom and listTeacher with teacherObj.
 */
public class ManualFinalMarksEntryFragment extends BaseFragment {
    /**
     * Course names in the same sorted order as listOfCourse. The same object is handed to
     * setDropdownFilter, so it is cleared and refilled rather than replaced.
     */
    public List<String> listCourse = new ArrayList<>();
    /**
     * Term names in listOfSchoolTerm order. It stays empty when terms are not loaded, which makes
     * every term check fail.
     */
    public List<String> listTerm = new ArrayList<>();
    /**
     * Classroom names in listofClassRoom order, refilled in place by setSpClassRoom.
     */
    public List<String> listClassroom = new ArrayList<>();
    /**
     * Free-text dropdowns. At submit a value counts as chosen only when its text is found in the
     * matching name list, so typed text that matches no entry is rejected.
     */
    public AutoCompleteTextView spSchoolTerm, spClassroom, spTeacher, spSubject;
    View view;
    /**
     * Resource arrays whose element 0 serves both as the prompt and as the toast text shown when
     * that dropdown has no valid choice.
     */
    private String[] strTerm;
    private String[] strClass;
    private String[] strSubj;
    private String[] strTeacher;
    /**
     * Effort choices from resources. Element 0 is also put first in the server effort list, so
     * spinner position 0 stays a prompt.
     */
    private String[] arrayEffort;
    private Button btnSubmit;
    private TextView tvTotalStudent, tvNumEntryStudent;
    private LinearLayout llItems;
    /**
     * Views of the open comment dialog, reassigned on each showComments call so that addComment
     * and addCancelComment read the current dialog.
     */
    private EditText etComment, etAdditionalComment, etEffort;
    private Spinner spRemark, spEffort;
    private UserPreference pref;
    private DatabaseHelper dbHelper;
    private ImageView imgTerm, imgClass, imgTeacher, imgSubj;
    /**
     * Term maps keyed School_Term_Identifier, Begin_Date, End_Date, Term_Name, Note_Comment and
     * Current_Term_Indicator, read from the term cache.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * One map per distinct remark category. An empty map is put at index 0 after loading so that
     * indexes line up with the category spinner, whose position 0 is a prompt.
     */
    private ArrayList<HashMap<String, String>> listOfCategory = new ArrayList<>();
    /**
     * All remarks for the course, each map holding its category, so the remark spinner can be
     * filtered by category.
     */
    private ArrayList<HashMap<String, String>> listOfRemarks = new ArrayList<>();
    /**
     * Teachers returned for the chosen classroom, sorted and kept in the same order as
     * listTeacher.
     */
    private ArrayList<Teacher> teacherObj;
    private ArrayList<ClassRoom> listofClassRoom;
    /**
     * Unfiltered classroom list. getClassRoomList replaces it, and setSchoolTermSpinner copies it
     * back into listofClassRoom when a term has no classroom mapping.
     */
    private ArrayList<ClassRoom> masterlistofClassRoomTerm = new ArrayList<>(ClassRoom.listOfClassRoom);
    private ArrayList<Course> listOfCourse;
    /**
     * Students of the loaded class. A row's tag is its index here, so the list order must not
     * change between setData and the row edits.
     */
    private ArrayList<Student> arrStudent = new ArrayList<>();
    private CheckBox chkFlipComment;
    /**
     * Formats row totals with grouping and at most two decimals, e.g. 1234.5 gives "1,234.5" and
     * 85.0 gives "85".
     */
    private DecimalFormat formatter = new DecimalFormat("###,###,###,###.##");
    /**
     * True when any loaded student's first final report is locked; it then disables submit.
     */
    private boolean isLocked =false;
    private List<String> listTeacher = new ArrayList<>();




    /**
     * Creates the fragment with no arguments; all state is built in onCreateView and
     * onActivityCreated.
     */
    public static ManualFinalMarksEntryFragment newInstance() {
        return new ManualFinalMarksEntryFragment();
    }

    /**
     * Runs after onCreateView, so the dropdowns exist before getSubjectdetails fills their lists.
     * In guided mode the classroom identifier is found by looking up the classroom name's index in
     * listClassroom and reading that index in listofClassRoom, and teachers are fetched for it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dbHelper = new DatabaseHelper(getActivity());
        pref = new UserPreference(getActivity());
        getSubjectdetails();
        // Guided mode means GuidedReport's flag is on with the toggle off; the three names are
        // then written straight into the dropdown texts.
        if (GuidedReport.isGuidedReport && !GuidedReportToggle.isGuidedToggle) {
            spClassroom.setText(GuidedReport.strClassName);
            spSchoolTerm.setText(GuidedReport.strTermName);
            spSubject.setText(GuidedReport.strCourseName);

            teachersCall(pref.getSchoolId(), listofClassRoom.get(listClassroom.indexOf(spClassroom.getText().toString())).getClassroom_identifier());

            // Students load only when the guided subject is a known course. StudentsCalls then
            // also requires the term text to match a loaded term.
            if (listCourse.contains(GuidedReport.strCourseName)) {
                StudentsCalls(listofClassRoom.get(listClassroom.indexOf(spClassroom.getText().toString())).getClassroom_identifier(), listOfCourse.get(listCourse.indexOf(spSubject.getText().toString())).getCourse_Identifier());
            }
            setTitle(getString(R.string.manualfinalmarkentry));
        }
        // Runs in both modes, passing this screen's title to the child toggle fragment.
        guideReportToggle();
    }

    /**
     * Inflates the layout, reads the prompt arrays, binds views and wires dropdown filters and
     * listeners. The name lists are still empty here and are filled later by onActivityCreated and
     * the network callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.manualfinalmarksentry, container, false);
        Constant.setupUI(view.findViewById(R.id.hideshowkeyboard), getActivity());
        llItems = (LinearLayout) view.findViewById(R.id.llitems);
        strClass = getResources().getStringArray(R.array.classroom);
        strSubj = getResources().getStringArray(R.array.selectsubject);
        strTeacher = getResources().getStringArray(R.array.selectteacher);
        strTerm = getResources().getStringArray(R.array.schoolterm);

        spSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        spClassroom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
        spTeacher = (AutoCompleteTextView) view.findViewById(R.id.spteacher);
        spSubject = (AutoCompleteTextView) view.findViewById(R.id.spsubject);
        imgTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
        imgClass = (ImageView) view.findViewById(R.id.imgclassroom);
        imgTeacher = (ImageView) view.findViewById(R.id.imgteacher);
        imgSubj = (ImageView) view.findViewById(R.id.imgsubject);
        btnSubmit = (Button) view.findViewById(R.id.btnsubmit);
        tvTotalStudent = (TextView) view.findViewById(R.id.tvtotalstud);
        tvNumEntryStudent = (TextView) view.findViewById(R.id.tvnumstud);
        TextView tvClearComment = (TextView) view.findViewById(R.id.tvclearcomment);
        setDropdownFilter(spSubject, imgSubj, listCourse);
        setDropdownFilter(spClassroom, imgClass, listClassroom);
        setDropdownFilter(spTeacher,imgTeacher,listTeacher);
        setDropdownFilter(spSchoolTerm,imgTerm,listTerm);
        // Clearing only blanks each student's comment in memory and redraws; nothing is sent until
        // Submit.
        tvClearComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Note");
                alertDialog.setMessage("You are about to clear all Teacher Remarks for this Class.\n" +
                        "Please note that changes would not take permanent effect until you tap on Submit\n" +
                        "\n" +
                        "ARE YOU SURE YOU WANT TO CLEAR ALL THE TEACHER REMARKS?");
                alertDialog.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                clearComments();
                                dialog.dismiss();
                            }
                        });

                alertDialog.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.create().show();
            }
        });


        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Checks run in the order term, classroom, teacher, subject. Only the first
                // failing one is reported, using element 0 of its prompt array, and
                // sendDataToServer runs only when all four texts match loaded names.
                if (!listTerm.contains(spSchoolTerm.getText().toString())) {
                    Utils.showToast(getActivity(), strTerm[0]);
                } else if (!listClassroom.contains(spClassroom.getText().toString())) {
                    Utils.showToast(getActivity(), strClass[0]);
                } else if (!listTeacher.contains(spTeacher.getText().toString())) {
                    Utils.showToast(getActivity(), strTeacher[0]);
                } else if (!listCourse.contains(spSubject.getText().toString())) {
                    Utils.showToast(getActivity(), strSubj[0]);
                } else {
                    sendDataToServer();
                }
            }
        });
        // Choosing a classroom reloads its teachers. Students reload only if the subject text is
        // already a known course, since StudentsCalls needs a course identifier.
        spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                int pos = listClassroom.indexOf(spClassroom.getText().toString());
                if (pos > -1) {
                    teachersCall(pref.getSchoolId(), listofClassRoom.get(pos).getClassroom_identifier());
                    if (listCourse.contains(spSubject.getText().toString())) {
                        StudentsCalls(listofClassRoom.get(pos).getClassroom_identifier(), listOfCourse.get(listCourse.indexOf(spSubject.getText().toString())).getCourse_Identifier());
                    }
                }
            }
        });

        return view;
    }

    /**
     * Looks up the toggle fragment hosted at guideFrag and sets its UItitle; the cast assumes that
     * container holds a GuidedReportToggle.
     */
    private void guideReportToggle() {
        GuidedReportToggle frag = (GuidedReportToggle) getChildFragmentManager().findFragmentById(R.id.guideFrag);
        frag.UItitle = getString(R.string.manualfinalmarkentry);
    }

    /**
     * Passes the text through convertNullToZerp before Double.parseDouble. Text that parseDouble
     * rejects raises NumberFormatException to the caller.
     */
    private double parseScore(String score) {
        return Double.parseDouble(convertNullToZerp(score));
    }

    /**
     * Resolves the term, classroom and course identifiers from the index of each typed name and
     * builds one JSON object for the class. A student entry is added only when at least one of
     * classroom score, exam score, comment, additional comment, letter grade or effort is
     * non-blank.
     */
    private void sendDataToServer() {
        try {
            // Term and classroom identifiers are stored as strings and parsed to int here; the
            // course identifier is already an int.
            int termId = Integer.parseInt(listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier"));
            int classId = Integer.parseInt(listofClassRoom.get(listClassroom.indexOf(spClassroom.getText().toString())).getClassroom_identifier());
            int courseId = listOfCourse.get(listCourse.indexOf(spSubject.getText().toString())).getCourse_Identifier();

            JSONObject parent_json = new JSONObject();
            parent_json.put("Created_By", pref.getName());
            parent_json.put("Created_Datetime", Utils.getCurrentDate());
            parent_json.put("Course_Identifier", courseId);
            parent_json.put("Classroom_Identifier", classId);
            parent_json.put("School_Term_Identifier", termId);
            // The teacher name comes from the Teacher model at the chosen name's index, not from
            // the typed text.
            parent_json.put("Teacher_Name", teacherObj.get(listTeacher.indexOf(spTeacher.getText().toString())).getName());
            JSONArray jsonArrStudent = new JSONArray();
            for (int i = 0; i < arrStudent.size(); i++) {
                Student obj = arrStudent.get(i);
                if (obj.getClassroomTotal().trim().length() > 0 || obj.getExamTotal().trim().length() > 0 || obj.getComment().trim().length() > 0 || obj.getAdditional_Comment().trim().length() > 0 || obj.getLetterGrade().trim().length() > 0 || obj.getEffort().trim().length() > 0) {
                    JSONObject parentMostlyTextFields = new JSONObject();
                    // Student_Identifier is parsed from its stored string, so a non-numeric
                    // identifier throws NumberFormatException.
                    parentMostlyTextFields.put("Student_Identifier", Integer.parseInt(obj.getStudent_Identifier()));



                    // org.json's put drops the key when the value is null, so a blank score is
                    // left out of the entry rather than sent as zero.
                    parentMostlyTextFields.put("Calculated_Classroom_Score", getText(obj.getClassroomTotal()).trim().length() > 0 ? parseScore(obj.getClassroomTotal()) : null);
                    parentMostlyTextFields.put("Calculated_Examination_Score", getText(obj.getExamTotal()).trim().length() > 0 ? parseScore(obj.getExamTotal()) : null);

                    // Total is the sum of whichever scores are filled: exam "60" and classroom
                    // "25" give 85.0, exam "60" alone gives 60.0, and with neither filled the key
                    // is left out.
                    if (getText(obj.getExamTotal()).trim().length() > 0 && getText(obj.getClassroomTotal()).trim().length() > 0) {
                        parentMostlyTextFields.put("Calculated_Total_Marks", parseScore(obj.getExamTotal()) + parseScore(obj.getClassroomTotal()));
                    } else if (getText(obj.getExamTotal()).trim().length() > 0) {
                        parentMostlyTextFields.put("Calculated_Total_Marks", parseScore(obj.getExamTotal()));
                    } else if (getText(obj.getClassroomTotal()).trim().length() > 0) {
                        parentMostlyTextFields.put("Calculated_Total_Marks", parseScore(obj.getClassroomTotal()));
                    } else {
                        parentMostlyTextFields.put("Calculated_Total_Marks", null);
                    }

                    // The letter grade goes out under both Calculated_Letter_Grade and
                    // Letter_Value. The remark is sent only when non-blank, while effort and
                    // additional comment are sent even when empty.
                    parentMostlyTextFields.put("Calculated_Letter_Grade", obj.getLetterGrade());
                    if (getText(obj.getComment().trim()).length() > 0) {
                        parentMostlyTextFields.put("Teacher_Remark", obj.getComment());
                    }
                    parentMostlyTextFields.put("Letter_Value", obj.getLetterGrade());
                    parentMostlyTextFields.put("Student_Effort_Grade", obj.getEffort());
                    parentMostlyTextFields.put("Additional_Comment", obj.getAdditional_Comment());
                    // The classroom identifier field holds the line item identifier copied in
                    // checkStudentResponse. A student who already had a line item therefore sends
                    // its identifier, and a new student sends none.
                    if (getText(obj.getClassroom_Identifier()).length() > 0) {
                        parentMostlyTextFields.put("Student_Final_Report_Line_Item_Identifier", obj.getClassroom_Identifier());
                    }
                    jsonArrStudent.put(parentMostlyTextFields);
                }
            }
            // When no student has any entry, the user is told to grade at least one student and no
            // request is made.
            if (jsonArrStudent.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter_gradeonestudent));
                return;
            }
            parent_json.put("Students", jsonArrStudent);
            Log.v("Students", parent_json.toString());
            Map<String, String> params = new HashMap<String, String>();
            // The endpoint gets the user id plus module and feature names as query parameters;
            // ParseController reads url, body and title from this map.
            params.put("url", Constant.URL + "student/final_report_line_item" + "?user_id=" + pref.getUserId() + "&app_module=FinalReportManagement&app_feature=Manual Final Mark Entry");
            params.put("body", parent_json.toString());
            params.put("title", getString(R.string.manualfinalmarkentry));
            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                @Override
                public void onSuccess(String response) {
                    // A reply mentioning a uniqueness error on final_report_identifier, matched
                    // case-insensitively, is shown as an already-graded note instead of being
                    // parsed.
                    if (response.toLowerCase().contains("final_report_identifier must be unique")) {
                        Utils.showAlert(getActivity(), "Note", "Student(s) already has/have final report marks for the selected class and term.");
                    } else {
                        try {
                            JSONObject resObj = new JSONObject(response);
                            // A reply with a status key counts as sent, and one with an Offline
                            // key shows its text. Both clear the subject and rows so the same
                            // entries are not resent; a reply with neither key leaves the form as
                            // it is.
                            if (resObj.has("status")) {
                                Utils.showAlert(getActivity(), "Success", "Successfully sent");
                                spSubject.setText("");
                                llItems.removeAllViews();
                            } else if (resObj.has("Offline")) {
                                Utils.showToast(getActivity(), resObj.getString("Offline"));
                                spSubject.setText("");
                                llItems.removeAllViews();
                            }
                            // In guided mode the screen closes after any parsable reply, whichever
                            // key it had.
                            if (GuidedReport.isGuidedReport && GuidedReportToggle.isGuidedToggle == false) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        } catch (Exception e) {
                            // A reply that is not a JSON object is shown to the user as raw text.
                            e.printStackTrace();
                            Utils.showAlert(getActivity(), "Note", response);
                        }
                    }
                }


                @Override
                public void onFailed(String result) {
                    // Failures get the same uniqueness check; any other failure goes to
                    // displayErrorAlert.
                    if (result.toLowerCase().contains("final_report_identifier must be unique")) {
                        Utils.showAlert(getActivity(), "Note", "Student(s) has/have already final report marks for the selected class and term.");
                    } else {
                        displayErrorAlert(result);
                    }
                }
            });
        } catch (JSONException e) {
            // Only JSON building errors are caught here; lookup and number errors from the lines
            // above are not.
            e.printStackTrace();
        }
    }

    /**
     * Sorts courses by trimmed lowercase name, refills listCourse in that order, and sets the
     * adapter and the pick listener.
     */
    private void setSpSubject() {
        listCourse.clear();
        if (listOfCourse != null && listOfCourse.size() != 0) {
            Collections.sort(listOfCourse, new Comparator<Course>() {
                @Override
                public int compare(Course obj1, Course obj2) {
                    return obj1.getName().toLowerCase().trim().compareTo(obj2.getName().toLowerCase().trim());
                }
            });
            for (Course obj : listOfCourse) {
                listCourse.add(obj.getName());
            }
            spSubject.setAdapter(spinnerAdap2(listCourse));
            // Picking a subject loads students only when the classroom text is a known classroom.
            spSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    int pos = listCourse.indexOf(spSubject.getText().toString());
                    if (pos > -1) {
                        if (listClassroom.contains(spClassroom.getText().toString())) {
                            StudentsCalls(listofClassRoom.get(listClassroom.indexOf(spClassroom.getText().toString())).getClassroom_identifier(), listOfCourse.get(pos).getCourse_Identifier());
                        }
                    }
                }
            });
        } else {
            // With no courses the adapter shows only the prompt, taken from a local list. The
            // listCourse field stays empty, so no subject passes validation.
            ArrayList<Course> courseObj = new ArrayList<>();
            Course course = new Course();
            course.setCourse_Identifier(0);
            course.setName("Select Subject");
            courseObj.add(0, course);
            List<String> listCourse = new ArrayList<>();
            listCourse.add(0, strSubj[0]);
            ArrayAdapter<String> spAdapCourse = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, listCourse);
            spAdapCourse.setDropDownViewResource(R.layout.spinner_item);
            spSubject.setAdapter(spAdapCourse);
        }

    }

    /**
     * Parses the classroom cache into ClassRoom objects added to both listofClassRoom and the
     * master list. setSpClassRoom runs in finally, so a parse failure still shows whatever
     * classrooms were read before it.
     */
    private void getClassRoomList() {
        try {
            listofClassRoom = new ArrayList<>();
            masterlistofClassRoomTerm = new ArrayList<>();
            JSONArray responObject = new JSONArray(pref.getClassroomCache());
            if (responObject.length() > 0) {
                for (int i = 0; i < responObject.length(); i++) {
                    ClassRoom obj = new ClassRoom();
                    JSONObject jObj = responObject.getJSONObject(i);
                    obj.setClassroom_Name(jObj.getString("Classroom_Name"));
                    obj.setClassroom_identifier(jObj.getString("Classroom_Identifier"));
                    listofClassRoom.add(obj);
                    masterlistofClassRoomTerm.add(obj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSpClassRoom();
        }
    }

    /**
     * Fetches teachers for a school and classroom and rebuilds the teacher dropdown. onFailed does
     * nothing, so the earlier teacher list stays.
     */
    public void teachersCall(String schoolId, String classId) {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "teacher" + "?school_id=" + schoolId + "&classroom_id=" + classId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params,
                true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String response) {
                // Replies that arrive after the fragment is detached are ignored.
                if (isAdded()) {
                    try {
                        teacherObj = new ArrayList<>();
                        JSONArray jArr = new JSONArray(response);
                        if (jArr.length() > 0) {
                            for (int i = 0; i < jArr.length(); i++) {
                                Teacher sObj = new Teacher();
                                JSONObject jObj = jArr.getJSONObject(i);
                                sObj.setFrist_Name(jObj.getString("Frist_Name"));
                                sObj.setLast_Name(jObj.getString("Last_Name"));
                                sObj.setTeacher_Identifier(jObj.getString("Teacher_Identifier"));
                                sObj.setPerson_Identifier(jObj.getString("Person_Identifier"));
                                sObj.setStatus(jObj.getString("Status"));
                                // Users whose role is Class Teacher or Teacher, ignoring case, see
                                // only the teacher whose identifier equals their own staff
                                // identifier; other roles see every returned teacher.
                                if (pref.getRole().equalsIgnoreCase("Class Teacher") || pref.getRole().equalsIgnoreCase("Teacher")) {
                                    if (pref.getTeacherStaffIdentifier().equalsIgnoreCase(jObj.getString("Teacher_Identifier"))) {
                                        teacherObj.add(sObj);
                                    }
                                } else {
                                    teacherObj.add(sObj);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    } finally {
                        // setSpTeacher runs in finally, so a bad reply still rebuilds the dropdown
                        // from whatever was parsed, which may be nothing.
                        setSpTeacher();
                    }
                }
            }

            @Override
            public void onFailed(String result) {

            }
        });
    }

    /**
     * Requires a valid term first, then clears the rows and arrStudent before any request, so the
     * previous class's rows are gone before the new ones load. A course identifier of 0 sends no
     * request and leaves the list empty.
     */
    private void StudentsCalls(String classId, int courseId) {
        if (!listTerm.contains(spSchoolTerm.getText().toString())) {
            Utils.showToast(getActivity(), strTerm[0]);
            return;
        }
        llItems.removeAllViews();
        arrStudent = new ArrayList<>();
        Map<String, String> params = new HashMap<String, String>();
        if (courseId != 0) {
            String termId = listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier");
            // Asks for the class's students with their final reports for this course and term; the
            // term identifier comes from the map at the term name's index.
            params.put("url", Constant.URL + "student_report_duplicate?class_id=" + classId + "&school_id=" + pref.getSchoolId() + "&course_id=" + courseId + "&term_id=" + termId);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, params,
                    true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                @Override
                public void onSuccess(String response) {
                    checkStudentResponse(response);
                }

                @Override
                public void onFailed(String result) {

                }
            });
        }
    }

    /**
     * Rebuilds arrStudent from the reply and resets isLocked. An empty array shows fail_record and
     * leaves the rows cleared by StudentsCalls.
     */
    private void checkStudentResponse(String response) {
        try {
            arrStudent = new ArrayList<>();
            isLocked =false;
            JSONArray jArrStudent = new JSONArray(response);

            if (jArrStudent instanceof JSONArray && jArrStudent.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            } else {
                try {
                    boolean isHaveFinalReport = false;
                    arrStudent.clear();
                    for (int i = 0; i < jArrStudent.length(); i++) {
                        JSONObject jsonObject = jArrStudent.getJSONObject(i);
                        Student obj = new Student();
                        // Attendance flags are cleared, and comment, effort and additional comment
                        // start blank before any stored line item is read.
                        obj.setAttendance("");
                        obj.setComment("");
                        obj.setIsAbsent(false);
                        obj.setIslate(false);
                        obj.setIspresent(false);
                        obj.setFrist_Name(jsonObject.optString("First_Name"));
                        obj.setGender(jsonObject.optString("Gender"));
                        obj.setLast_Name(jsonObject.optString("Last_Name"));
                        obj.setMiddle_Name(jsonObject.optString("Middle_Name"));
                        obj.setPerson_Identifier(jsonObject.optString("Person_Identifier"));
                        obj.setStatus(jsonObject.optString("Status"));
                        obj.setStudent_Identifier(jsonObject.optString("Student_Identifier"));
                        obj.setEffort("");
                        obj.setAdditional_Comment("");
                        // Only the first final report and its first line item are read. Scores
                        // pass through convertNullToZerp, while the text fields use isNull to turn
                        // a JSON null into an empty string.
                        if (jsonObject.has("Student_Final_Reports") && jsonObject.getJSONArray("Student_Final_Reports").length() > 0) {
                            JSONObject jsonObjectFinalReport = jsonObject.getJSONArray("Student_Final_Reports").getJSONObject(0);
                            if (jsonObjectFinalReport.getJSONArray("Student_Final_Report_Line_Items").length() > 0) {
                                JSONObject jsonObjectLineItem = jsonObjectFinalReport.getJSONArray("Student_Final_Report_Line_Items").getJSONObject(0);
                                obj.setExamTotal(convertNullToZerp(jsonObjectLineItem.getString("Calculated_Examination_Score")));
                                obj.setClassroomTotal(convertNullToZerp(jsonObjectLineItem.getString("Calculated_Classroom_Score")));
                                obj.setAdditional_Comment(jsonObjectLineItem.isNull("Additional_Comment") ? "" : jsonObjectLineItem.getString("Additional_Comment"));
                                obj.setEffort(jsonObjectLineItem.isNull("Student_Effort_Grade") ? "" : jsonObjectLineItem.getString("Student_Effort_Grade"));
                                obj.setComment(jsonObjectLineItem.isNull("Teacher_Remark") ? "" : jsonObjectLineItem.getString("Teacher_Remark"));
                                // The line item identifier is stored in the Student's classroom
                                // identifier field; sendDataToServer sends it back as
                                // Student_Final_Report_Line_Item_Identifier.
                                obj.setClassroom_Identifier(jsonObjectLineItem.getString("Student_Final_Report_Line_Item_Identifier"));
                                isHaveFinalReport = true;
                            }

                            // A locked first report on any single student marks the whole class
                            // locked; Report_Lock_Status is matched ignoring case.
                            if(getText(jsonObjectFinalReport.getString("Report_Lock_Status")).equalsIgnoreCase("locked")){
                                isLocked =true;
                            }
                        }
                        arrStudent.add(obj);
                    }
                    if (arrStudent.size() > 0) {
                        // setData later re-sorts this first-then-last name order by last name.
                        // Because Collections.sort is stable, students sharing a last name stay in
                        // first-name order.
                        Collections.sort(arrStudent, new Comparator<Student>() {
                            @Override
                            public int compare(Student obj1, Student obj2) {
                                String name1 = obj1.getFrist_Name() + " " + obj1.getLast_Name();
                                String name2 = obj2.getFrist_Name() + " " + obj2.getLast_Name();
                                return name1.toLowerCase().trim().compareTo(name2.toLowerCase().trim());
                            }
                        });

                        // Submit is enabled or disabled only when students were returned; an empty
                        // reply leaves the button as it was.
                        if(isLocked){
                            Utils.showToast(getActivity(),"Student(s) in this class have their final report locked. Please unlock before you can submit your entries.");
                            btnSubmit.setEnabled(false);
                        }
                        else{
                            btnSubmit.setEnabled(true);
                        }

                        setData();
                        // The warning about existing marks appears after the rows are drawn, when
                        // at least one student had a line item.
                        if(isHaveFinalReport){
                            Utils.showToast(getActivity(),"The system has found out that some students in "+spClassroom.getText().toString()+" have "+spSchoolTerm.getText().toString()+" final report marks for "+spSubject.getText().toString()+"\nPlease ensure these records are valid before you submit.\n\nWe recommend you clear all the system generated comments, by tapping on the red clear text.\nHowever if you entered the comments yourself then you can leave them. ");
                        }
                    }
                } catch (Exception e) {
                    // Any error while reading students stops the loop. arrStudent keeps the
                    // students read so far, and the rows are not redrawn.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blanks only each student's teacher comment; additional comment, effort, scores and grades
     * stay. With no students nothing is redrawn.
     */
    private void clearComments() {
        if (arrStudent.size() > 0) {
            for (int i = 0; i < arrStudent.size(); i++) {
                Student obj = arrStudent.get(i);
                obj.setComment("");
                arrStudent.set(i, obj);
            }
            setData();
        }
    }

    /**
     * With a network available it reads course, classroom and term JSON from the preference
     * caches. Classrooms must be read before setSchoolTermSpinner, which may narrow
     * listofClassRoom to the current term or restore it from the master list.
     */
    public void getSubjectdetails() {
        if (Utils.isNetworkAvailable(getActivity())) {
            listOfCourse = new ArrayList<>();
            try {
                JSONArray responseObject = new JSONArray(pref.getCOURSECACHE());
                if (responseObject.length() > 0) {
                    for (int i = 0; i < responseObject.length(); i++) {
                        JSONObject jObj = responseObject.getJSONObject(i);
                        Course courseObj = new Course();
                        courseObj.setName(jObj.optString("Name"));
                        courseObj.setCourse_Identifier(jObj.optInt("Course_Identifier"));
                        courseObj.setCreated_By(jObj.optString("Created_By"));
                        courseObj.setCreated_Datetime(jObj.optString("Created_Datetime"));
                        courseObj.setUpdated_By(jObj.optString("Updated_By"));
                        courseObj.setTeacher_Identifier(jObj.optInt("Teacher_Identifier"));
                        courseObj.setSchool_Identifier(jObj.optInt("School_Identifier"));
                        listOfCourse.add(courseObj);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                // Both run in finally, so the subject and classroom dropdowns are built even when
                // the course cache fails to parse.
                setSpSubject();
                getClassRoomList();
            }
            try {
                JSONArray jsonArrayTerm = new JSONArray(pref.getTermCache());
                listOfSchoolTerm.clear();
                // getString throws on any missing key, so one term entry lacking a field aborts
                // the whole term list and shows fail_term.
                for (int i = 0; i < jsonArrayTerm.length(); i++) {
                    JSONObject jsonObjectTerm = jsonArrayTerm.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("School_Term_Identifier", jsonObjectTerm.getString("School_Term_Identifier"));
                    map.put("Begin_Date", jsonObjectTerm.getString("Begin_Date"));
                    map.put("End_Date", jsonObjectTerm.getString("End_Date"));
                    map.put("Term_Name", jsonObjectTerm.getString("Term_Name"));
                    map.put("Note_Comment", jsonObjectTerm.getString("Note_Comment"));
                    map.put("Current_Term_Indicator", jsonObjectTerm.getString("Current_Term_Indicator"));
                    listOfSchoolTerm.add(map);
                }
                setSchoolTermSpinner();
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showToast(getActivity(), getString(R.string.fail_term));
            }
        } else if (pref.getCacheDataAllow() == true) {
            this.listOfCourse = dbHelper.getCourses();
            setSpSubject();
            this.listofClassRoom = dbHelper.getClassRooms();
            setSpClassRoom();
            setSpTeacher();

        } else {
            // Otherwise internetError runs and no lists are filled.
            internetError();
        }
    }

    /**
     * Redraws every student row from arrStudent. The records counter restarts at 0 and is rebuilt
     * by the watchers, which fire when each row's fields are filled below.
     */
    private void setData() {
        llItems.removeAllViews();

        tvTotalStudent.setText("Total Number Of Students: " + arrStudent.size());
        tvNumEntryStudent.setText("Students With Records: 0");

        // Maps a row tag to that row's nonzero total; its size is the count shown as Students With
        // Records, and each redraw makes a new map.
        final HashMap<String, String> map = new HashMap<>();
        if (arrStudent.size() == 0) {
            return;
        }
        // Sorting by lowercase last name happens before tags are assigned, so row tag i equals the
        // student's index in arrStudent.
        Collections.sort(arrStudent, new Comparator<Student>() {
            public int compare(Student s1, Student s2) {
                return s1.getLast_Name().toLowerCase().compareTo(s2.getLast_Name().toLowerCase());
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < arrStudent.size(); i++) {
            final Student obj = arrStudent.get(i);
            final View storeView = inflater.inflate(R.layout.rowmanualfinalmarkentry, llItems, false);
            TextView tvName = (TextView) storeView.findViewById(R.id.tvstudentname);

            final EditText etClassTotal = (EditText) storeView.findViewById(R.id.etclasstotal);
            final EditText etExamTotal = (EditText) storeView.findViewById(R.id.etexamtotal);
            final EditText etLetterGrade = (EditText) storeView.findViewById(R.id.etlettergrade);
            final EditText etEffort = (EditText) storeView.findViewById(R.id.eteffort);
            ImageView imgClassComment = (ImageView) storeView.findViewById(R.id.imgcomment);
            // Opening the comment dialog needs a known subject, because the remark list is fetched
            // per course; the row's position comes from its view tag.
            imgClassComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!listCourse.contains(spSubject.getText().toString())) {
                        Utils.showToast(getActivity(), strSubj[0]);
                    } else {
                        int courseId = listOfCourse.get(listCourse.indexOf(spSubject.getText().toString())).getCourse_Identifier();
                        int pos = (int) storeView.getTag();
                        String url = Constant.URL + "course/teacher_remarks?school_id=" + pref.getSchoolId() + "&course_id=" + courseId;
                        showComments(url, pos);
                    }
                }
            });
            // The last row's score fields show Done and the other rows show Next; the effort field
            // shows Done on every row.
            if (i == arrStudent.size() - 1) {
                etClassTotal.setImeOptions(EditorInfo.IME_ACTION_DONE);
                etExamTotal.setImeOptions(EditorInfo.IME_ACTION_DONE);
                etEffort.setImeOptions(EditorInfo.IME_ACTION_DONE);
            } else {
                etClassTotal.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                etExamTotal.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                etEffort.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            etClassTotal.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // Stores the classroom score and recomputes the row total from both stored scores.
                // For example, classroom "25" with exam "60" shows 85 and maps this tag to "85.0";
                // clearing both gives 0, removes the tag and drops the counter by one. Only scores
                // count, so a row with just a grade or comment is not counted, though it is still
                // sent.
                @Override
                public void afterTextChanged(Editable s) {
                    int tag = (int) storeView.getTag();
                    Student obj = arrStudent.get(tag);
                    obj.setClassroomTotal(s.toString());
                    arrStudent.set(tag, obj);
                    TextView tvTotal = (TextView) storeView.findViewById(R.id.tvtotal);
                    tvTotal.setText("0");
                    double total = 0;
                    if (obj.getClassroomTotal().length() > 0) {
                        total = total + parseScore(obj.getClassroomTotal());
                    }
                    if (obj.getExamTotal().length() > 0) {
                        total = total + parseScore(obj.getExamTotal());
                    }
                    tvTotal.setText("" + formatter.format(total));
                    if (total > 0) {
                        map.put(String.valueOf(tag), String.valueOf(total));
                    } else {
                        if (total == 0 & map.containsKey(String.valueOf(tag))) {
                            map.remove(String.valueOf(tag));
                        }
                    }
                    tvNumEntryStudent.setText("Students With Records: " + map.size());
                }
            });

            etExamTotal.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // Works like the classroom watcher but stores the exam score. Both watchers
                // recompute from the two stored values, so either field can change first.
                @Override
                public void afterTextChanged(Editable s) {
                    int tag = (int) storeView.getTag();
                    Student obj = arrStudent.get(tag);
                    obj.setExamTotal(s.toString());
                    arrStudent.set(tag, obj);
                    TextView tvTotal = (TextView) storeView.findViewById(R.id.tvtotal);
                    tvTotal.setText("0");
                    double total = 0;
                    if (obj.getClassroomTotal().length() > 0) {
                        total = total + parseScore(obj.getClassroomTotal());
                    }
                    if (obj.getExamTotal().length() > 0) {
                        total = total + parseScore(obj.getExamTotal());
                    }
                    tvTotal.setText("" + formatter.format(total));
                    if (total > 0) {
                        map.put(String.valueOf(tag), String.valueOf(total));
                    } else {
                        if (total == 0 & map.containsKey(String.valueOf(tag))) {
                            map.remove(String.valueOf(tag));
                        }
                    }
                    tvNumEntryStudent.setText("Students With Records: " + map.size());
                }
            });
            etLetterGrade.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // The letter grade only updates the student; it does not change the total or the
                // counter.
                @Override
                public void afterTextChanged(Editable s) {
                    int tag = (int) storeView.getTag();
                    Student obj = arrStudent.get(tag);
                    obj.setLetterGrade(s.toString());
                    arrStudent.set(tag, obj);
                }
            });
            etEffort.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // Effort typed in the row updates the same student field that the comment dialog
                // edits.
                @Override
                public void afterTextChanged(Editable s) {
                    int tag = (int) storeView.getTag();
                    Student obj = arrStudent.get(tag);
                    obj.setEffort(s.toString());
                    arrStudent.set(tag, obj);
                }
            });
            // The name is shown as last, first, middle.
            tvName.setText(getText(arrStudent.get(i).getLast_Name()) + " " + getText(arrStudent.get(i).getFrist_Name()) + " " + getText(arrStudent.get(i).getMiddle_Name()));
            etClassTotal.setTag("score" + i);
            // The tag must be set before the setText calls below, because those calls fire the
            // watchers, which read this tag; the same calls bring the total and counter up to date
            // for loaded scores.
            storeView.setTag(i);
            etLetterGrade.setText(obj.getLetterGrade());
            etExamTotal.setText(obj.getExamTotal());
            etClassTotal.setText(obj.getClassroomTotal());
            etEffort.setText(obj.getEffort());
            llItems.addView(storeView);
        }
    }

    /**
     * Builds the comment dialog for the student at pos, fills it from that student, and loads
     * effort names and course remarks from the server. It saves its values back when closed by
     * either button or cancelled.
     */
    private void showComments(String url, final int pos) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.commentfragment);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, 0);
        TextView tvSName = (TextView) dialog.findViewById(R.id.tvstudentname);
        TextView tvAdmNo = (TextView) dialog.findViewById(R.id.tvclassroomname);
        TextView tvTotal = (TextView) dialog.findViewById(R.id.tvtotalmarks);
        chkFlipComment = (CheckBox) dialog.findViewById(R.id.chkflipcomment);
        CheckBox chkEditComment = (CheckBox) dialog.findViewById(R.id.chkeditcomment);
        final Spinner spCate = (Spinner) dialog.findViewById(R.id.spcategory);
        spRemark = (Spinner) dialog.findViewById(R.id.spremark);
        spEffort = (Spinner) dialog.findViewById(R.id.speffort);
        etComment = (EditText) dialog.findViewById(R.id.etcomment);
        etAdditionalComment = (EditText) dialog.findViewById(R.id.etadditionaldetails);
        etEffort = (EditText) dialog.findViewById(R.id.eteffort);

        final String[] strCate = getResources().getStringArray(R.array.categories);
        final String[] strRemark = getResources().getStringArray(R.array.selectremark);
        arrayEffort = getResources().getStringArray(R.array.effort_array);

        spCate.setAdapter(spinnerAdap(strCate));
        spRemark.setAdapter(spinnerAdap(strRemark));
        spEffort.setAdapter(spinnerAdap(arrayEffort));

        // Checking Edit copies the chosen remark into the comment box and resets the remark
        // spinner to its prompt, so the save treats the text as a plain typed comment. With no
        // remark chosen, the box unchecks itself.
        chkEditComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkEditComment.isChecked()) {
                    if (spRemark.getSelectedItemPosition() > 0) {
                        etComment.setText(spRemark.getSelectedItem().toString());
                        spRemark.setSelection(0);
                    } else {
                        chkEditComment.setChecked(false);
                    }
                }
            }
        });

        spCate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the prompt. Other positions index listOfCategory, which lines up
                // because an empty map sits at index 0 after loading; the remark spinner is then
                // refilled with that category's remarks, matched ignoring case.
                if (i > 0) {
                    String strCate = listOfCategory.get(i).get("Remark_Category");
                    List<String> listRemark = new ArrayList<>();
                    for (HashMap<String, String> map : listOfRemarks) {
                        String strCateRemark = map.get("Remark_Category");
                        if (strCate.equalsIgnoreCase(strCateRemark)) {
                            listRemark.add(map.get("Remark"));
                        }
                    }
                    listRemark.add(0, strRemark[0]);
                    spRemark.setAdapter(spinnerAdap2(listRemark));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spEffort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only a real effort choice overwrites the text. Position 0, which is also
                // selected when a new adapter is set, keeps the student's effort.
                if (i > 0) {
                    etEffort.setText(spEffort.getSelectedItem().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Student obj = arrStudent.get(pos);

        spEffort.setVisibility(View.VISIBLE);
        etEffort.setVisibility(View.VISIBLE);
        // The effort text is filled before getEffort replaces the spinner's adapter, and the
        // position-0 guard above keeps it.
        etEffort.setText(obj.getEffort());
        getEffort();

        Map<String, String> params = new HashMap<>();
        params.put("url", url);
        // Both lists are cleared before the request so entries from a previous dialog do not mix
        // with this course's remarks.
        listOfCategory.clear();
        listOfRemarks.clear();
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String response) {
                if (isAdded()) {
                    try {
                        JSONArray jArrRemark = new JSONArray(response);
                        for (int i = 0; i < jArrRemark.length(); i++) {
                            JSONObject jsonObject = jArrRemark.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Course_Teacher_Remark_List_Identifier", jsonObject.getString("Course_Teacher_Remark_List_Identifier"));
                            map.put("Course_Identifier", jsonObject.getString("Course_Identifier"));
                            map.put("Remark_Category", jsonObject.getString("Remark_Category"));
                            map.put("Remark", jsonObject.getString("Remark"));
                            listOfRemarks.add(map);
                            // Categories keep first-seen order without repeats. For example,
                            // remarks A:r1, B:r2, A:r3 give listOfCategory {}, A, B and the
                            // spinner prompt, A, B; picking A at position 1 shows prompt, r1, r3.
                            if (!Utils.isFound(map.get("Remark_Category"), listOfCategory, "Remark_Category")) {
                                listOfCategory.add(map);
                            }
                        }
                        List<String> listCate = new ArrayList<>();
                        for (int i = 0; i < listOfCategory.size(); i++) {
                            listCate.add(listOfCategory.get(i).get("Remark_Category"));
                        }
                        listOfCategory.add(0, new HashMap<String, String>());
                        listCate.add(0, strCate[0]);
                        spCate.setAdapter(spinnerAdap2(listCate));
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFailed(String result) {

            }
        });

        tvSName.setText((obj.getFrist_Name() + " " + obj.getLast_Name()).trim());

        // The classroom line stays blank when the classroom name is null or the text "null".
        if (obj.getClassroom_Name() == null || obj.getClassroom_Name().equalsIgnoreCase("null")) {
        } else {
            tvAdmNo.setText(getString(R.string.classroom) + ": " + obj.getClassroom_Name());
        }

        tvTotal.setText("");
        etComment.setText(getText(obj.getComment()));
        etAdditionalComment.setText(getText(obj.getAdditional_Comment()));
        // The total is unformatted here: classroom "25" and exam "60" show 85.0 after the total
        // marks label.
        double total = 0;
        if (obj.getClassroomTotal().length() > 0) {
            total = total + parseScore(obj.getClassroomTotal());
        }
        if (obj.getExamTotal().length() > 0) {
            total = total + parseScore(obj.getExamTotal());
        }
        tvTotal.setText(getString(R.string.total_marks) + ": " + total);
        View imageView = dialog.findViewById(R.id.imageView);
        // The close image and cancel both call addCancelComment, and the submit button calls
        // addComment. Each stores the dialog's values in the student, so closing the dialog any of
        // these ways keeps the edits.
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addCancelComment(pos);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                addComment(pos);
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                addCancelComment(pos);
                arg0.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Loads the school's effort names. A non-empty reply replaces the effort spinner with element
     * 0 of arrayEffort followed by those names; an empty reply or a failure keeps the resource
     * list.
     */
    private void getEffort() {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/effort_list?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    if (jsonArray.length() > 0) {
                        List<String> listEffort = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            listEffort.add(jsonObject.getString("School_Effort_Name"));
                        }
                        listEffort.add(0, arrayEffort[0]);
                        spEffort.setAdapter(spinnerAdap2(listEffort));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {

            }
        });

    }



    /**
     * With no remark chosen, the comment is the trimmed typed text. Otherwise the remark and typed
     * text are joined by a newline, remark last when flip is checked: typed "Good work" and remark
     * "Keep it up" with flip off give "Keep it up\nGood work". The method then stores comment,
     * additional comment and effort, and redraws.
     */
    private void addCancelComment(int textTag) {
        Intent intent = new Intent();
        String strComment = "";
        if (spRemark.getSelectedItemPosition() == 0) {
            strComment = etComment.getText().toString().trim();
        } else {
            if (chkFlipComment.isChecked() == true) {
                strComment = etComment.getText().toString().trim() + "\n" + spRemark.getSelectedItem().toString();
                // Each backslash followed by a newline becomes the system line separator.
                strComment = strComment.replace("\\\n", System.getProperty("line.separator"));
                intent.putExtra("comment", strComment);
            } else {
                strComment = spRemark.getSelectedItem().toString() + "\n" + etComment.getText().toString().trim();
                strComment = strComment.replace("\\\n", System.getProperty("line.separator"));
                intent.putExtra("comment", strComment);
            }
        }

        String strAdditionalComment = etAdditionalComment.getText().toString();
        String strEffort = etEffort.getText().toString();

        // textTag stays valid through setData's sort, because the list is already in last-name
        // order and the sort is stable.
        Student obj = arrStudent.get(textTag);
        obj.setComment(strComment);
        obj.setAdditional_Comment(strAdditionalComment);
        obj.setEffort(strEffort);
        arrStudent.set(textTag, obj);
        setData();
    }

    /**
     * Runs the same steps as addCancelComment; the dialog's submit button calls it.
     */
    private void addComment(int textTag) {
        Intent intent = new Intent();
        String strComment = "";
        if (spRemark.getSelectedItemPosition() == 0) {
            strComment = etComment.getText().toString().trim();
        } else {
            if (chkFlipComment.isChecked() == true) {
                strComment = etComment.getText().toString().trim() + "\n" + spRemark.getSelectedItem().toString();
                strComment = strComment.replace("\\\n", System.getProperty("line.separator"));
                intent.putExtra("comment", strComment);
            } else {
                strComment = spRemark.getSelectedItem().toString() + "\n" + etComment.getText().toString().trim();
                strComment = strComment.replace("\\\n", System.getProperty("line.separator"));
                intent.putExtra("comment", strComment);
            }
        }

        String strAdditionalComment = etAdditionalComment.getText().toString();
        String strEffort = etEffort.getText().toString();

        Student obj = arrStudent.get(textTag);
        obj.setComment(strComment);
        obj.setAdditional_Comment(strAdditionalComment);
        obj.setEffort(strEffort);
        arrStudent.set(textTag, obj);
        setData();
    }


    /**
     * Sorts classrooms by trimmed lowercase name and refills listClassroom. With no classrooms,
     * listClassroom is left empty and the adapter is not replaced.
     */
    private void setSpClassRoom() {
        listClassroom.clear();
        if (listofClassRoom != null && listofClassRoom.size() != 0) {
            Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
                @Override
                public int compare(ClassRoom s1, ClassRoom s2) {
                    return s1.getClassroom_Name().toLowerCase().trim().compareTo(s2.getClassroom_Name().toLowerCase().trim());
                }
            });
            for (ClassRoom classRoom : listofClassRoom) {
                listClassroom.add(classRoom.getClassroom_Name());
            }

            spClassroom.setAdapter(spinnerAdap2(listClassroom));
        }
    }

    /**
     * Lists term names in cache order, preselects the term at getCurrentTermIndex and narrows the
     * classrooms to that term.
     */
    private void setSchoolTermSpinner() {
        listTerm.clear();
        if (listOfSchoolTerm != null && listOfSchoolTerm.size() != 0) {
            for (HashMap<String, String> map : listOfSchoolTerm) {
                listTerm.add(map.get("Term_Name"));
            }
            spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
            int currentTermPos = getCurrentTermIndex(listOfSchoolTerm);
            spSchoolTerm.setText(listTerm.get(currentTermPos));
            if(listTerm.contains(spSchoolTerm.getText().toString())){
                int pos = listTerm.indexOf(spSchoolTerm.getText().toString());
                // SchoolTerm.mapOfTermClassroom is keyed by term identifier. A mapped term keeps
                // only its classrooms, and a non-empty mapping clears the classroom text so a
                // classroom from another term is not kept; an unmapped term gets the full master
                // list.
                List<String> listTermClassroomId = SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(pos).get("School_Term_Identifier"));
                if(listTermClassroomId!=null){
                    listofClassRoom = new ArrayList<>(ClassRoom.filterClassRoomTerm(listTermClassroomId));
                    if(listTermClassroomId.size() >0){
                        spClassroom.setText("");
                    }
                }
                else{
                    listofClassRoom = new ArrayList<>(masterlistofClassRoomTerm);
                }
                setSpClassRoom();
            }
            // Picking another term repeats the same narrowing. Students are not reloaded, and a
            // cleared classroom must be chosen again.
            spSchoolTerm.setOnItemClickListener((parent, view, pos, id) -> {

                if(listTerm.contains(spSchoolTerm.getText().toString())){
                    int pos1 = listTerm.indexOf(spSchoolTerm.getText().toString());
                    List<String> listTermClassroomId1 = SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(pos1).get("School_Term_Identifier"));

                    if(listTermClassroomId1!=null){
                        listofClassRoom = new ArrayList<>(ClassRoom.filterClassRoomTerm(listTermClassroomId1));
                        if(listTermClassroomId1.size() >0){
                            spClassroom.setText("");
                        }
                    }
                    else{
                        listofClassRoom = new ArrayList<>(masterlistofClassRoomTerm);
                    }
                    setSpClassRoom();
                }
            });
            return;
        } else {
            // With no terms, a placeholder map with identifier "0" is put first in
            // listOfSchoolTerm and only the prompt is shown, from a local list. The listTerm field
            // stays empty, so term checks fail.
            HashMap<String, String> map = new HashMap<>();
            map.put("School_Term_Identifier", "0");
            map.put("Begin_Date", "");
            map.put("End_Date", "");
            map.put("Term_Name", "");
            map.put("Note_Comment", "");
            map.put("Current_Term_Indicator", "");
            listOfSchoolTerm.add(0, map);
            List<String> listTerm = new ArrayList<>();
            listTerm.add(0, strTerm[0]);
            spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
            return;
        }
    }


    /**
     * Sorts teachers by lowercase first and last name and refills listTeacher with the same "first
     * last" text. The adapter is set even when the list is empty, so no previous class's teachers
     * remain.
     */
    private void setSpTeacher() {
        listTeacher.clear();
        if (teacherObj != null && teacherObj.size() != 0) {
            Collections.sort(teacherObj, new Comparator<Teacher>() {
                @Override
                public int compare(Teacher obj1, Teacher obj2) {
                    String name1 = obj1.getFrist_Name() + " " + obj1.getLast_Name();
                    String name2 = obj2.getFrist_Name() + " " + obj2.getLast_Name();
                    return name1.toLowerCase().trim().compareTo(name2.toLowerCase().trim());
                }
            });
            for (Teacher teacher : teacherObj) {
                listTeacher.add(teacher.getFrist_Name() + " " + teacher.getLast_Name());
            }

            spTeacher.setAdapter(spinnerAdap2(listTeacher));
        } else {
            spTeacher.setAdapter(spinnerAdap2(listTeacher));
        }
    }


    /**
     * For request code 111, copies the comment, additional comment, effort and position extras
     * into that student and redraws; a missing position reads as 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {

            String strComment = data.getStringExtra("comment");
            String strAdditionalComment = data.getStringExtra("additional_comment");
            String strEffort = data.getStringExtra("Effort");
            Log.e("strComment", strComment);
            int pos = data.getIntExtra("position", 0);
            Log.e("pos", "" + pos);
            Student obj = arrStudent.get(pos);
            obj.setComment(strComment);
            obj.setAdditional_Comment(strAdditionalComment);
            obj.setEffort(strEffort);
            arrStudent.set(pos, obj);
            setData();
        }
    }
}
