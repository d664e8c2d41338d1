/*
 * Lets a teacher edit an existing lesson plan and send it back to the server with a PUT request.
 * The plan to edit arrives as a string map under the "map" argument. onActivityCreated fills the
 * term, subject, teacher and classroom name lists from copies of shared model lists, prefills the
 * form from the map, and fetches earlier plans of the same course to offer suggestions for the
 * text fields. Each dropdown pairs a list of display names with a list of records in the same
 * order, so a chosen name is turned back into an identifier by its index. Icon taps open a
 * pick-list dialog whose choice returns through onActivityResult into whichever field strField
 * names, and submitting runs validateEntries and then sendData.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.LessonNoteFieldDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateLessonPlan extends BaseFragment {
    private AutoCompleteTextView spSubject, spClassroom, spTeacher, spTerm, spStudent;
    private EditText etWeekNumber;
    /**
     * Resource string arrays; element 0 of strTerm, strSubj and strTeacher serves as the subject
     * hint and as the prompt toasted when a dropdown holds no valid choice.
     */
    private String[] strClass, strSubj, strTeacher, strTerm;
    private EditText etStartDate, etEndDate;
    private EditText etTopic;
    private EditText etSubTopic;
    private EditText etTeacherLearnMate;
    private EditText etReference;
    private EditText etTools;
    private EditText etPlannerRemarks;
    /**
     * Record lists copied from the shared model lists when the fragment is constructed. The name
     * lists below are built from them in the same order, which is what lets sendData and the item
     * listeners map a name's index back to its record.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>(ClassRoom.listOfClassRoom);
    private ArrayList<HashMap<String, String>> listofSubjects = new ArrayList<>(Course.listofSubjects);
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    /**
     * Students of the chosen classroom, refilled by getStudent and sorted by first name;
     * listStudent holds their labels at matching indexes.
     */
    private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<>();
    private ArrayList<Teacher> listofTeacher = new ArrayList<>(Teacher.listofTeacher);
    /**
     * Display-name lists handed to the dropdowns in initUI. They are refilled in place with clear
     * and add and never reassigned, so the instances given to setDropdownFilter stay the ones that
     * hold the data.
     */
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listSchoolTerm = new ArrayList<>();
    private List<String> listTeacher = new ArrayList<>();
    private List<String> listSubject = new ArrayList<>();
    private List<String> listStudent = new ArrayList<>();
    /**
     * Suggestion lists for the free-text fields, filled from earlier plans of the same course by
     * getLessonPlanList and shown through popupDialog.
     */
    private List<String> listTopic = new ArrayList<>();
    private List<String> listSubTopic = new ArrayList<>();
    private List<String> listRemarks = new ArrayList<>();
    private List<String> listReference = new ArrayList<String>();
    private List<String> listTeacherMate = new ArrayList<String>();
    private List<String> listTools = new ArrayList<String>();

    private UserPreference pref;
    /**
     * Names the field a popup dialog was opened for; it is set before the dialog is shown and read
     * in onActivityResult to decide which EditText gets the picked value.
     */
    private String strField = "";
    /**
     * Identifier of the plan being edited, parsed from the argument map and sent as
     * Teacher_Lesson_Plan_Identifier so the update targets that plan.
     */
    private int teacherLessonNoteID = 0;
    /**
     * The plan as received in the arguments; besides prefilling the form it supplies Plan_Type,
     * Plan_Status and Plan_Visible_To_Parents, which sendData passes through unchanged.
     */
    private HashMap<String, String> reviewMap = new HashMap<>();

    /**
     * Builds the fragment with the given arguments; the bundle is expected to hold the plan under
     * the key "map" as a HashMap of strings, otherwise the fragment pops itself off the back
     * stack.
     */
    public static UpdateLessonPlan newInstance(Bundle bundle) {
        UpdateLessonPlan fragment = new UpdateLessonPlan();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        // These loaders fill the name lists and attach item listeners to views, so they rely on
        // onCreateView having run initUI first; they must also run before loadFields, which looks
        // names up in these lists.
        getClassroom();
        getCourse();
        getTeacher();
        getTerm();
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("map")) {
            reviewMap = (HashMap<String, String>) bundle.getSerializable("map");
            if (reviewMap != null) {
                // Loads suggestions for the plan's own course right away, so the popups work
                // before the subject is changed; the request completes asynchronously while the
                // form is prefilled below.
                getLessonPlanList(reviewMap.get("Course_Identifier"));
                // Integer.valueOf needs the identifier as a decimal string such as "42"; anything
                // else throws NumberFormatException here.
                teacherLessonNoteID = Integer.valueOf(reviewMap.get("Teacher_Lesson_Plan_Identifier"));
                loadFields();
            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else {
            // Without a plan map there is nothing to edit, so the fragment leaves by popping the
            // back stack, as in the null-map branch above.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.updatelessonplan, container, false);
        setTitle(getString(R.string.update_weekly_work_plan));
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        spTerm = view.findViewById(R.id.spschoolterm);
        spClassroom = view.findViewById(R.id.spclassroom);
        spSubject = view.findViewById(R.id.spcourse);
        spTeacher = view.findViewById(R.id.spteacher);
        spStudent = view.findViewById(R.id.spstudent);
        etWeekNumber = view.findViewById(R.id.etweeknumber);
        etStartDate = view.findViewById(R.id.etstartdate);
        etEndDate = view.findViewById(R.id.etenddate);
        etTopic = view.findViewById(R.id.edttopic);
        etSubTopic = view.findViewById(R.id.edtsubtopic);
        etReference = view.findViewById(R.id.edtrefeence);
        etPlannerRemarks = view.findViewById(R.id.edtremark);
        etTeacherLearnMate = view.findViewById(R.id.edtteacherlearningmate);
        etTools = view.findViewById(R.id.edttools);

        strTerm = getResources().getStringArray(R.array.schoolterm);
        strClass = getResources().getStringArray(R.array.classroom);
        strSubj = getResources().getStringArray(R.array.selectsubject);
        strTeacher = getResources().getStringArray(R.array.selectteacher);
        ImageView imgClassroom = view.findViewById(R.id.imgclassroom);
        ImageView imgSubject = view.findViewById(R.id.imgcourse);
        ImageView imgTeacher = view.findViewById(R.id.imgteacher);
        ImageView imgterm = view.findViewById(R.id.imgschoolterm);
        ImageView imgStudent = view.findViewById(R.id.imgstudent);

        setDropdownFilter(spClassroom, imgClassroom, listClassroom);
        setDropdownFilter(spSubject, imgSubject, listSubject);
        setDropdownFilter(spTeacher, imgTeacher, listTeacher);
        setDropdownFilter(spTerm, imgterm, listSchoolTerm);
        setDropdownFilter(spStudent, imgStudent, listStudent);

        // The subject box shows the first entry of the subject resource array as its hint;
        // sendData toasts the same entry when the typed subject matches no list entry.
        spSubject.setHint(strSubj[0]);

        // Each date icon opens a date picker that is handed its EditText, so the chosen date lands
        // in that field.
        view.findViewById(R.id.imgstartdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment fr = new DatePickerFragment();
                fr.setEditTextToDisplay(etStartDate);
                fr.show(getChildFragmentManager(), null);
            }
        });

        view.findViewById(R.id.imgenddate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment fr = new DatePickerFragment();
                fr.setEditTextToDisplay(etEndDate);
                fr.show(getChildFragmentManager(), null);
            }
        });

        // Submitting is two-staged: validateEntries checks the text fields, then sendData checks
        // the dropdowns, and the request goes out only when both pass.
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateEntries()) {
                    sendData();
                }
            }
        });

        // All six suggestion icons share one listener that switches on the view id.
        view.findViewById(R.id.imgtopic).setOnClickListener(popupListner);
        view.findViewById(R.id.imgsubtopic).setOnClickListener(popupListner);
        view.findViewById(R.id.imgreference).setOnClickListener(popupListner);
        view.findViewById(R.id.imgremark).setOnClickListener(popupListner);
        view.findViewById(R.id.imgteacherlearningmate).setOnClickListener(popupListner);
        view.findViewById(R.id.imgtools).setOnClickListener(popupListner);
    }


    /**
     * For each icon, records the target field in strField and then opens the pick-list with that
     * field's suggestions, or shows an alert naming the field's hint when no earlier plan supplied
     * a value for it, for example when the course has no plans or the fetch failed.
     */
    private View.OnClickListener popupListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgreference:
                    strField = "Reference";
                    if (listReference.size() > 0) {
                        popupDialog(listReference);
                    } else {
                        Utils.showAlert(getActivity(), "Note", "No records for " + etReference.getHint() + " exists");
                    }
                    break;
                case R.id.imgsubtopic:
                    strField = "SubTopic";
                    if (listSubTopic.size() > 0) {
                        popupDialog(listSubTopic);
                    } else {
                        Utils.showAlert(getActivity(), "Note", "No records for " + etSubTopic.getHint() + " exists");
                    }
                    break;
                case R.id.imgteacherlearningmate:
                    strField = "Lesson_Materials";
                    if (listTeacherMate.size() > 0) {
                        popupDialog(listTeacherMate);
                    } else {
                        Utils.showAlert(getActivity(), "Note", "No records for " + etTeacherLearnMate.getHint() + " exists");
                    }
                    break;
                case R.id.imgtools:
                    strField = "Lesson_Tools";
                    if (listTools.size() > 0) {
                        popupDialog(listTools);
                    } else {
                        Utils.showAlert(getActivity(), "Note", "No records for " + etTools.getHint() + " exists");
                    }
                    break;
                case R.id.imgremark:
                    strField = "Planner_Remark";
                    if (listRemarks.size() > 0) {
                        popupDialog(listRemarks);
                    } else {
                        Utils.showAlert(getActivity(), "Note", "No records for " + etPlannerRemarks.getHint() + " exists");
                    }
                    break;
                case R.id.imgtopic:
                    strField = "Topic";
                    if (listTopic.size() > 0) {
                        popupDialog(listTopic);
                    } else {
                        Utils.showAlert(getActivity(), "Note", "No records for " + etTopic.getHint() + " exists");
                    }
                    break;
            }
        }
    };

    /**
     * Opens LessonNoteFieldDialog in a transaction that first removes any fragment tagged
     * "dialog", so a repeated tap replaces the earlier pick-list, and adds to the back stack so
     * Back closes it. The list is passed through a static field of the dialog, and request code
     * 210 ties the result to the check in onActivityResult. The host activity has to be
     * MainActivity for the casts to succeed.
     */
    private void popupDialog(List<String> list) {
        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        LessonNoteFieldDialog dialogFragment = new LessonNoteFieldDialog();
        LessonNoteFieldDialog.list = list;
        dialogFragment.setTargetFragment(this, 210);
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Thin wrappers; each fills one name list from its copied records.
     */
    private void getClassroom() {
        setSpClassRoom();
    }

    private void getTeacher() {
        setSpTeacher();
    }

    private void getCourse() {
        setSpSubject();
    }

    private void getTerm() {
        setSchoolTermSpinner();
    }

    /**
     * Checks the typed fields in a fixed order and stops at the first failure, toasting what is
     * missing and, for most fields, moving focus there. Week number, both dates, topic, sub-topic
     * and reference are required; remarks, materials and tools may be empty.
     */
    private boolean validateEntries() {
        String strStartDate = etStartDate.getText().toString();
        String strEndDate = etEndDate.getText().toString();
        String strWeek = etWeekNumber.getText().toString();
        if (getText(strWeek).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter_week_number));
            return false;
        }
        if (getText(strStartDate).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.start_date));
            return false;
        } else if (getText(strEndDate).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.end_date));
            return false;
        } else {
            // Reached only once both dates are present; each must also pass
            // Utils.chkUIDateIsValid, start date first.
            if (!Utils.chkUIDateIsValid(strStartDate)) {
                Utils.showToast(getContext(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return false;
            }
            if (!Utils.chkUIDateIsValid(strEndDate)) {
                Utils.showToast(getContext(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();
                return false;
            }
        }

        if (getText(etTopic.getText().toString()).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.topic));
            etTopic.requestFocus();
            return false;
        }

        if (getText(etSubTopic.getText().toString()).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.sub_topic));
            etSubTopic.requestFocus();
            return false;
        }

        // Reference is the last required field checked, so getting past it means every check
        // succeeded.
        if (getText(etReference.getText().toString()).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " Reference");
            etReference.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * The three dropdowns accept typed text, so each must exactly equal an entry of its name list;
     * the first mismatch toasts element 0 of its resource array and nothing is sent. Classroom and
     * student are not part of the body.
     */
    private void sendData() {
        if (!listSchoolTerm.contains(spTerm.getText().toString())) {
            Utils.showToast(getActivity(), strTerm[0]);
            spTerm.requestFocus();
        } else if (!listSubject.contains(spSubject.getText().toString())) {
            Utils.showToast(getActivity(), strSubj[0]);
            spSubject.requestFocus();
        } else if (!listTeacher.contains(spTeacher.getText().toString())) {
            Utils.showToast(getActivity(), strTeacher[0]);
            spTeacher.requestFocus();
        } else {
            try {
                JSONObject sendData = new JSONObject();
                sendData.put("Teacher_Lesson_Plan_Identifier", teacherLessonNoteID);
                // Name to identifier by index: with listTeacher ["Ann Lee", "Bob Roy"] and "Bob
                // Roy" typed, indexOf gives 1, listofTeacher.get(1) is that teacher's record, and
                // its identifier string, say "7", becomes the integer 7. When two teachers share a
                // full name, indexOf returns the first.
                sendData.put("Teacher_Identifier", Integer.valueOf(listofTeacher.get(listTeacher.indexOf(spTeacher.getText().toString())).getTeacher_Identifier()));
                // Subject and term resolve the same way, through listSubject and listSchoolTerm
                // against their record maps.
                sendData.put("Course_Identifier", Integer.valueOf(listofSubjects.get(listSubject.indexOf(spSubject.getText().toString())).get("Course_Identifier")));
                sendData.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(listSchoolTerm.indexOf(spTerm.getText().toString())).get("School_Term_Identifier")));
                sendData.put("Start_Date", Utils.sendDateToApi(etStartDate.getText().toString()));
                sendData.put("End_Date", Utils.sendDateToApi(etEndDate.getText().toString()));
                sendData.put("Planner_Comments", etPlannerRemarks.getText().toString());
                sendData.put("Reference_Material", etReference.getText().toString());
                sendData.put("Topic", etTopic.getText().toString());
                sendData.put("Sub_Topic", etSubTopic.getText().toString());
                sendData.put("Lesson_Materials", etTeacherLearnMate.getText().toString());
                sendData.put("Updated_By", pref.getName());
                sendData.put("Updated_Datetime", Utils.getCurrentTimeAndDate());
                sendData.put("Lesson_Tools", etTools.getText().toString());
                // The week number goes out as the typed string, not as an integer.
                sendData.put("Week_Number", etWeekNumber.getText().toString());
                // These three values come from the original plan and cannot be edited on this
                // screen.
                sendData.put("Plan_Type",reviewMap.get("Plan_Type"));
                sendData.put("Plan_Status",reviewMap.get("Plan_Status"));
                sendData.put("Plan_Visible_To_Parents",reviewMap.get("Plan_Visible_To_Parents"));

                HashMap<String, String> urldata = new HashMap<>();
                urldata.put("url", Constant.URL + "lesson_plan/teacher_update");
                urldata.put("body", sendData.toString());
                // PUT with a loading indicator; on success the result is shown and the fragment
                // pops itself, while on failure the error is shown and the form stays filled for
                // another try.
                new ParseController(getActivity(), ParseController.HttpMethod.PUT, urldata, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        displaySuccessAlert(result);
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
            } catch (Exception e) {
                // A JSON error or a non-numeric identifier ends up here; it is only logged and no
                // request is sent.
                e.printStackTrace();
            }
        }
    }


    /**
     * Fills classroom names in record order and, when there are classrooms, attaches a listener
     * that loads the chosen classroom's students; text that matches no classroom empties the
     * student names instead.
     */
    private void setSpClassRoom() {
        listClassroom.clear();
        if (listofClassRoom != null && (listofClassRoom.size() != 0)) {
            for (ClassRoom classRoom : listofClassRoom) {
                listClassroom.add(classRoom.getClassroom_Name());
            }
            spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listClassroom.contains(
                            spClassroom.getText().toString())) {
                        int classIndex = listClassroom.indexOf(spClassroom.getText().toString());
                        String classID = listofClassRoom.get(classIndex).getClassroom_identifier();
                        getStudent(classID);
                    } else {
                        listStudent.clear();
                    }
                }
            });
        }
    }

    /**
     * Loads the students of one classroom from Student.getStudentClassroom, parsed as a JSON
     * array, synchronously, so the lists are ready when it returns, which loadFields depends on.
     * An empty array leaves both student lists empty, and a parse error is only logged.
     */
    private void getStudent(String classID) {
        listOfStudent.clear();
        listStudent.clear();
        try {
            JSONArray jsonArray = new JSONArray(Student.getStudentClassroom(classID));
            listOfStudent.clear();
            listStudent.clear();
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject element = jsonArray.optJSONObject(i);
                    HashMap<String, String> child = new HashMap<>();
                    // optString yields an empty string for a missing key, so every stored value is
                    // non-null and the sort's toLowerCase calls never meet null.
                    child.put("Classroom_Name", element.optString("Classroom_Name"));
                    child.put("Student_Identifier", element.optString("Student_Identifier"));
                    child.put("Frist_Name", element.optString("Frist_Name"));
                    child.put("Last_Name", element.optString("Last_Name"));
                    child.put("Middle_Name", element.optString("Middle_Name"));
                    listOfStudent.add(child);
                }

                // Sorts by first name ignoring case and surrounding spaces, so " bea" comes before
                // "Carl"; the key keeps the spelling Frist_Name used by the data.
                Collections.sort(listOfStudent, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(final HashMap<String, String> a, final HashMap<String, String> b) {
                        return a.get("Frist_Name").toLowerCase().trim().compareTo(b.get("Frist_Name").toLowerCase().trim());
                    }
                });
                setSpStudent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Labels are first and last name joined by a space, at the same indexes as listOfStudent.
     */
    private void setSpStudent() {
        listStudent.clear();
        for (HashMap<String, String> data : listOfStudent) {
            listStudent.add(data.get("Frist_Name") + " " + data.get("Last_Name"));
        }
    }


    /**
     * Term names in the order of the copied term records, so a name's index finds its
     * School_Term_Identifier in sendData.
     */
    private void setSchoolTermSpinner() {
        listSchoolTerm.clear();
        if (listOfSchoolTerm != null && (listOfSchoolTerm.size() != 0)) {
            for (HashMap<String, String> schoolterm : listOfSchoolTerm) {
                listSchoolTerm.add(schoolterm.get("Term_Name"));
            }
        }
    }

    /**
     * Teacher labels are first and last name with a space; sendData requires the typed teacher to
     * match one of these exactly.
     */
    private void setSpTeacher() {
        listTeacher.clear();
        if (listofTeacher != null && (listofTeacher.size() != 0)) {
            for (Teacher teacher : listofTeacher) {
                listTeacher.add(teacher.getFrist_Name() + " " + teacher.getLast_Name());
            }
        }
    }

    /**
     * Fills subject names from each map's Name entry and, when there are subjects, attaches a
     * listener that reloads suggestions for a newly picked course.
     */
    private void setSpSubject() {
        listSubject.clear();
        if (listofSubjects != null && listofSubjects.size() > 0) {
            for (HashMap<String, String> String : listofSubjects) {
                listSubject.add(String.get("Name"));
            }
            spSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listSubject.contains(
                            spSubject.getText().toString())) {
                        int subjectIndex = listSubject.indexOf(spSubject.getText().toString());
                        String courseID = listofSubjects.get(subjectIndex
                        ).get("Course_Identifier");
                        getLessonPlanList(courseID);
                    }
                }
            });
        }
    }

    /**
     * Fetches earlier plans of a course for the suggestion popups, with teacher, classroom and
     * student sent as 0 and the status empty. The lists are cleared at once, so suggestions from
     * another course do not show while the request runs, and again when the response arrives,
     * before it is parsed.
     */
    private void getLessonPlanList(String courseID) {
        listTopic.clear();
        listSubTopic.clear();
        listRemarks.clear();
        listReference.clear();
        listTeacherMate.clear();
        listTools.clear();
        HashMap<String, String> urldata = new HashMap<>();
        urldata.put("url", Constant.URL + "teacher/lesson_plan?School_Identifier=" + pref.getSchoolId() + "&Course_Identifier="
                + courseID + "&Teacher_Identifier=0&Classroom_Identifier=0&Student_Identifier=0&Plan_Status=&Visibility=0&Detail=small");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, urldata, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                listTopic.clear();
                listSubTopic.clear();
                listRemarks.clear();
                listReference.clear();
                listTeacherMate.clear();
                listTools.clear();
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // Each record adds only non-empty values and duplicates are kept, so a topic
                    // used in three plans is offered three times. getString throws on a missing
                    // key, which ends parsing at that record while entries already added stay.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (getText(jsonObject.getString("Topic")).length() > 0) {
                            listTopic.add(jsonObject.getString("Topic"));
                        }
                        if (getText(jsonObject.getString("Sub_Topic")).length() > 0) {
                            listSubTopic.add(getText(jsonObject.getString("Sub_Topic")));
                        }
                        if (getText(jsonObject.getString("Planner_Remarks")).length() > 0) {
                            listRemarks.add(getText(jsonObject.getString("Planner_Remarks")));
                        }
                        if (getText(jsonObject.getString("Reference_Material")).length() > 0) {
                            listReference.add(getText(jsonObject.getString("Reference_Material")));
                        }
                        // Tools and materials each merge two sources, classroom and student, into
                        // one list.
                        if (getText(jsonObject.getString("Classroom_Lesson_Tools")).length() > 0) {
                            listTools.add(jsonObject.getString("Classroom_Lesson_Tools"));
                        }
                        if (getText(jsonObject.getString("Student_Lesson_Tools")).length() > 0) {
                            listTools.add(jsonObject.getString("Student_Lesson_Tools"));
                        }
                        if (getText(jsonObject.getString("Classroom_Lesson_Materials")).length() > 0) {
                            listTeacherMate.add(jsonObject.getString("Classroom_Lesson_Materials"));
                        }
                        if (getText(jsonObject.getString("Student_Lesson_Materials")).length() > 0) {
                            listTeacherMate.add(jsonObject.getString("Student_Lesson_Materials"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed fetch is ignored; the lists stay empty, so the icons show the no-records
            // alert.
            @Override
            public void onFailed(String result) {
            }
        });
    }


    /**
     * Prefills the form from reviewMap; dates pass through Utils.getFormatDateAPP into UI form,
     * and the tools field reads the key Tools.
     */
    private void loadFields() {
        etWeekNumber.setText(reviewMap.get("Week_Number"));
        etStartDate.setText(Utils.getFormatDateAPP(reviewMap.get("Start_Date")));
        etEndDate.setText(Utils.getFormatDateAPP(reviewMap.get("End_Date")));
        etTopic.setText(reviewMap.get("Topic"));
        etSubTopic.setText(reviewMap.get("Sub_Topic"));
        etReference.setText(reviewMap.get("Reference_Material"));
        etPlannerRemarks.setText(reviewMap.get("Planner_Remarks"));
        etTeacherLearnMate.setText(reviewMap.get("Lesson_Materials"));
        etTools.setText(reviewMap.get("Tools"));

        // There is no break, so if several terms match the identifier the last one wins; the
        // comparison ignores case.
        for (HashMap<String, String> school : listOfSchoolTerm) {
            if (school.get("School_Term_Identifier").equalsIgnoreCase(reviewMap.get("School_Term_Identifier"))) {
                spTerm.setText(school.get("Term_Name"));
            }
        }

        // Setting the classroom also loads its students synchronously, which the student loop
        // below needs; the loop stops at the first match.
        for (ClassRoom classrm : listofClassRoom) {
            if (classrm.getClassroom_identifier().equalsIgnoreCase(reviewMap.get("Classroom_Identifier"))) {
                spClassroom.setText(classrm.getClassroom_Name());
                int classIndex = listClassroom.indexOf(spClassroom.getText().toString());
                String classID = listofClassRoom.get(classIndex).getClassroom_identifier();
                getStudent(classID);
                break;
            }
        }

        // When the plan's student is in that classroom, the box shows first, middle and last name
        // from reviewMap, a format that differs from the first-and-last labels in listStudent.
        for (HashMap<String, String> student : listOfStudent) {
            if (student.get("Student_Identifier").equalsIgnoreCase(reviewMap.get("Student_Identifier"))) {
                String strStudent = getText(reviewMap.get("Student_First_Name")) + " " + getText(reviewMap.get("Student_Middle_Name")) + " " + getText(reviewMap.get("Student_Last_Name"));
                spStudent.setText(strStudent);
                break;
            }
        }

        // Subject and teacher text come straight from the map; sendData later insists they match
        // an entry in listSubject and listTeacher, so a name that differs from the list form
        // blocks submitting until a choice is made from the dropdown.
        spSubject.setText(reviewMap.get("Course_Name"));
        spTeacher.setText(reviewMap.get("Teacher_First_Name") + " " + reviewMap.get("Teacher_Last_Name"));

    }

    /**
     * Takes the pick-list choice from the extra "Field" for request code 210 and writes it into
     * the EditText that strField named when the popup opened; any result other than RESULT_OK
     * changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 210) {
            String receivedReason = data.getStringExtra("Field");
            if (strField.equalsIgnoreCase("Topic")) {
                etTopic.setText(receivedReason);
            } else if (strField.equalsIgnoreCase("SubTopic")) {
                etSubTopic.setText(receivedReason);
            } else if (strField.equalsIgnoreCase("Reference")) {
                etReference.setText(receivedReason);
            } else if (strField.equalsIgnoreCase("Planner_Remark")) {
                etPlannerRemarks.setText(receivedReason);
            } else if (strField.equalsIgnoreCase("Lesson_Materials")) {
                etTeacherLearnMate.setText(receivedReason);
            } else if (strField.equalsIgnoreCase("Lesson_Tools")) {
                etTools.setText(receivedReason);
            }
        }
    }
}
