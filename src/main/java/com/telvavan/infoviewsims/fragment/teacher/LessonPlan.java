/*
 * Runs a two-panel screen for building weekly lesson plans: a selection panel of dropdowns (term,
 * classroom, student, teacher, course) and an entry panel for one week's fields. The dropdown name
 * lists are built from copies of the static model lists and stay parallel by index to those
 * copies, so a typed name is turned back into an identifier with indexOf. Entries are held in
 * memory in listOfLessonPlan, and count points at the entry shown in the form. The previous, next
 * and cancel buttons save, load or drop entries at that index, and submit posts every entry as its
 * own POST request. Picking a course fetches earlier plan values as suggestions, which a dialog
 * returns through onActivityResult with request code 210.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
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

public class LessonPlan extends BaseFragment {
    private UserPreference pref;
    /**
     * Copied once when the fragment is created. Picking a term may replace this list with a
     * filtered copy, and masterListofTermClass keeps the unfiltered copy so it can be restored.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<ClassRoom>(ClassRoom.listOfClassRoom);
    private ArrayList<ClassRoom> masterListofTermClass = new ArrayList<>(ClassRoom.listOfClassRoom);
    /**
     * Each map supplies "Name" for the dropdown and "Course_Identifier" for the request URL and
     * the POST body.
     */
    private ArrayList<HashMap<String, String>> listofSubjects = new ArrayList<HashMap<String,
            String>>(Course.listofSubjects);
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    /**
     * Entries in the key format written by getFieldsData. The "list" argument can preset it, and
     * it is emptied after the last entry posts successfully.
     */
    private ArrayList<HashMap<String, String>> listOfLessonPlan = new ArrayList<>();
    /**
     * Students of the chosen classroom, sorted by Frist_Name. Position i matches position i in
     * listStudent.
     */
    private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<HashMap<String, String>>();
    private ArrayList<Teacher> listofTeacher = new ArrayList<Teacher>(Teacher.listofTeacher);

    private AutoCompleteTextView spTeacher,spTerm, spClassroom, spSubject, spStudent;
    private TextView tvCount, tvWeekName;
    private EditText etWeekNumber, etStartDate, etEndDate, etTopic,
            etSubTopic, etReference, etPlannerRemarks, etLessonMaterials, etTools;

    /**
     * These display lists stay parallel to their model lists. The name at position i belongs to
     * model i, and indexOf on a duplicate name resolves to the first match.
     */
    private List<String> listClassroom = new ArrayList<String>();
    private List<String> listSchoolTerm = new ArrayList<String>();
    private List<String> listTeacher = new ArrayList<String>();
    private List<String> listSubject = new ArrayList<String>();
    private List<String> listStudent = new ArrayList<String>();
    private List<String> listWeekDay = new ArrayList<String>();
    /**
     * Suggestion lists for the six popup icons, filled by getLessonPlanList for the picked course
     * and empty until then.
     */
    private List<String> listTopic = new ArrayList<String>();
    private List<String> listSubTopic= new ArrayList<String>();
    private List<String> listRemarks= new ArrayList<String>();
    private List<String> listReference= new ArrayList<String>();
    private List<String> listTeacherMate = new ArrayList<String>();
    private List<String> listTools = new ArrayList<String>();

    private RelativeLayout relEntry;
    private LinearLayout llselections;
    /**
     * Only index 0 of each array is read, as a prompt toast or a hint.
     */
    private String[] strSubj,strTerm,strClass,strTeacher;

    /**
     * Records which field's popup was opened last, so onActivityResult knows which EditText gets
     * the picked text.
     */
    private String strField = "";

    /**
     * Index of the entry shown in the form. It can equal listOfLessonPlan.size(), which means the
     * form holds a new entry that has not been stored yet.
     */
    private int count = 0;

    /**
     * Runs after onCreateView, so initUI has already bound the views that the dropdown builders
     * and the prefill use. Prefill happens only when the arguments carry both "map" (the
     * selections) and "list" (the entries).
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        getClassroom();
        getCourse();
        getTeacher();
        getTerm();

        Bundle bundle = getArguments();

        if (bundle != null && bundle.containsKey("map") && bundle.containsKey("list")) {
            HashMap<String, String> mapData = (HashMap<String, String>) bundle.getSerializable("map");
            ArrayList<HashMap<String, String>> lstLessonPlan =
                    (ArrayList<HashMap<String, String>>) bundle.getSerializable("list");

            if (mapData != null) {
                spTerm.setText(mapData.get("School_Term"));
                spClassroom.setText(mapData.get("Classroom"));
                spStudent.setText(getText(mapData.get("Student")));
                spTeacher.setText(mapData.get("Teacher"));
                spSubject.setText(mapData.get("Course"));

                // setText does not fire the item click listeners, so the student list and the
                // suggestions are loaded here by hand, the same way a user's pick would load them.
                if (listClassroom.contains(spClassroom.getText().toString())) {
                    int ind = listClassroom.indexOf(spClassroom.getText().toString());
                    getStudent(listofClassRoom.get(ind).getClassroom_identifier());
                }

                if (listSubject.contains(spSubject.getText().toString())) {
                    int ind = listSubject.indexOf(spSubject.getText().toString());
                    getLessonPlanList(listofSubjects.get(ind).get("Course_Identifier"));
                }
            }

            // count is still 0, so the first passed entry is shown. The list is copied so that
            // later edits do not write into the argument's list.
            if (lstLessonPlan != null) {
                listOfLessonPlan =  new ArrayList<HashMap<String, String>> (lstLessonPlan);
                loadFields(listOfLessonPlan.get(0));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // initUI must run here, before onActivityCreated, because every later step reads the
        // fields it assigns.
        View view = inflater.inflate(R.layout.createlessonplan, container, false);
        setTitle(getString(R.string.weekly_work_plan));
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        spTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        spClassroom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
        spSubject = (AutoCompleteTextView) view.findViewById(R.id.spcourse);
        spTeacher = (AutoCompleteTextView) view.findViewById(R.id.spteacher);
        spStudent = (AutoCompleteTextView) view.findViewById(R.id.spstudent);

        tvCount = (TextView) view.findViewById(R.id.tvcount);
        tvWeekName = (TextView) view.findViewById(R.id.tvtitle);

        etWeekNumber = (EditText) view.findViewById(R.id.etweeknumber);
        etStartDate = (EditText) view.findViewById(R.id.etstartdate);
        etEndDate = (EditText) view.findViewById(R.id.etenddate);
        etTopic = (EditText) view.findViewById(R.id.edttopic);
        etSubTopic = (EditText) view.findViewById(R.id.edtsubtopic);
        etReference = (EditText) view.findViewById(R.id.edtrefeence);
        etPlannerRemarks = (EditText) view.findViewById(R.id.edtremark);
        etLessonMaterials = (EditText) view.findViewById(R.id.edtteacherlearningmate);
        etTools = (EditText) view.findViewById(R.id.edttools);

        relEntry = (RelativeLayout) view.findViewById(R.id.relentry);
        llselections = (LinearLayout) view.findViewById(R.id.llselection);
        // The screen opens on the selection panel, and the entry panel stays hidden until the next
        // button is pressed.
        llselections.setVisibility(View.VISIBLE);
        relEntry.setVisibility(View.GONE);

        strTerm = getResources().getStringArray(R.array.schoolterm);
        strClass = getResources().getStringArray(R.array.classroom);
        strSubj = getResources().getStringArray(R.array.selectsubject);
        strTeacher = getResources().getStringArray(R.array.selectteacher);

        ImageView imgClass = (ImageView) view.findViewById(R.id.imgclassroom);
        ImageView imgCourse = (ImageView) view.findViewById(R.id.imgcourse);
        ImageView imgSubject = (ImageView) view.findViewById(R.id.imgteacher);
        ImageView imgTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
        ImageView imgStudent = (ImageView) view.findViewById(R.id.imgstudent);

        // The lists passed here are still empty. They are filled in place later by clear and add,
        // so they remain the same list objects.
        setDropdownFilter(spClassroom, imgClass, listClassroom);
        setDropdownFilter(spSubject, imgCourse, listSubject);
        setDropdownFilter(spTeacher, imgSubject, listTeacher);
        setDropdownFilter(spTerm, imgTerm, listSchoolTerm);
        setDropdownFilter(spStudent, imgStudent, listStudent);
        spSubject.setHint(strSubj[0]);
        // Only switches panels. The selections are checked later, in sendData.
        view.findViewById(R.id.btnnext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relEntry.setVisibility(View.VISIBLE);
                llselections.setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relEntry.setVisibility(View.GONE);
                llselections.setVisibility(View.VISIBLE);
            }
        });

        // Each date icon opens a picker that writes the chosen date into its own EditText.
        view.findViewById(R.id.imgstartdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment frag =  new DatePickerFragment();
                frag.setEditTextToDisplay(etStartDate);
                frag.show(getChildFragmentManager(), null);
            }
        });

        view.findViewById(R.id.imgenddate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment frag =  new DatePickerFragment();
                frag.setEditTextToDisplay(etEndDate);
                frag.show(getChildFragmentManager(), null);
            }
        });

        // Stores the form at index count and then posts everything. count == size appends and
        // count < size replaces. For example, with 2 stored entries, count 2 appends a third and
        // count 1 overwrites the second. The counter is updated right away, even though a
        // successful post later clears the list.
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateEntries()) {
                    // With an empty list, count is 0, so this appends just as the count == size
                    // case below does.
                    if (listOfLessonPlan.size() == 0) {
                        listOfLessonPlan.add(getFieldsData());
                        sendData();
                    } else {
                        if (count == listOfLessonPlan.size()) {
                            listOfLessonPlan.add(getFieldsData());

                        } else if (count < listOfLessonPlan.size()) {
                            listOfLessonPlan.set(count, getFieldsData());
                        }
                        sendData();
                    }
                    String strCount = (count+1) + "/" + listOfLessonPlan.size();
                    tvCount.setText(strCount);
                }
            }
        });

        view.findViewById(R.id.imgprevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Case one: count is between 1 and size-1. The form is validated and saved back,
                // then the previous entry is loaded. If validation fails, nothing moves.
                if (count != 0 && count < listOfLessonPlan.size()) {
                    if (validateEntries()) {
                        //Update List
                        listOfLessonPlan.set(count, getFieldsData());
                        count--;
                        loadFields(listOfLessonPlan.get(count));
                    }
                } else if (count == 1) {
                    loadFields(listOfLessonPlan.get(count-1));
                    count = 0;
                } else if (count != 0 && count == listOfLessonPlan.size()) {
                    loadFields(listOfLessonPlan.get(count-1));
                    count--;
                }
                // The denominator is kept at least 1 so that an empty list shows "1/1" rather than
                // "1/0".
                String strData = (count+1) + "/" + (listOfLessonPlan.size() == 0 ? 1: listOfLessonPlan.size());
                tvCount.setText(strData);
            }
        });

        view.findViewById(R.id.imgnext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the form at count, moves forward and clears the form. If the new count
                // points at a stored entry, that entry is loaded into the cleared form.
                if (validateEntries()) {
                    if (listOfLessonPlan.size() == 0) {
                        listOfLessonPlan.add(getFieldsData());
                        count++;
                        clearFields();
                    } else if (count == listOfLessonPlan.size()) {
                        listOfLessonPlan.add(getFieldsData());
                        count++;
                        clearFields();
                    } else if (count < listOfLessonPlan.size()) {
                        listOfLessonPlan.set(count, getFieldsData());
                        count++;
                        clearFields();
                    }
                    if (count < listOfLessonPlan.size()) {
                        loadFields(listOfLessonPlan.get(count));
                    }

                    // When count reaches size, the form is a blank new entry, so it is counted in
                    // the total. For example, size 2 and count 1 stores index 1, moves to count 2
                    // and shows "3/3".
                    String strCount = (count+1) + "/" + (listOfLessonPlan.size() == count ?
                            listOfLessonPlan.size()+1: listOfLessonPlan.size());
                    tvCount.setText(strCount);
                }
            }
        });

        view.findViewById(R.id.imgcancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the stored entry at count and shows the one before it. For example, size
                // 3 and count 1 removes index 1 and loads the old index 0, showing "1/2".
                if (count != 0 && count < listOfLessonPlan.size()) {
                    //Delete
                    listOfLessonPlan.remove(count);
                    count--;
                    loadFields(listOfLessonPlan.get(count));
                } else if (count == 1) {
                    count = 0;
                    loadFields(listOfLessonPlan.get(count));
                } else if (count != 0 && count == listOfLessonPlan.size()) {
                    count--;
                    loadFields(listOfLessonPlan.get(count));
                } else if (count == 0) {
                    clearFields();
                }
                String strData = (count+1) + "/" + (listOfLessonPlan.size() == 0 ? 1: listOfLessonPlan.size());
                tvCount.setText(strData);
            }
        });

        // All six suggestion icons share one listener, which tells them apart by view id.
        view.findViewById(R.id.imgtopic).setOnClickListener(popupListner);
        view.findViewById(R.id.imgsubtopic).setOnClickListener(popupListner);
        view.findViewById(R.id.imgreference).setOnClickListener(popupListner);
        view.findViewById(R.id.imgremark).setOnClickListener(popupListner);
        view.findViewById(R.id.imgteacherlearningmate).setOnClickListener(popupListner);
        view.findViewById(R.id.imgtools).setOnClickListener(popupListner);

        etWeekNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirrors the week number into the title, as the week string followed by a space
                // and the typed text.
                String week = getString(R.string.week)+" "+editable.toString();
                tvWeekName.setText(week);
            }
        });
    }

    /**
     * Sets strField before opening the dialog, so the result can be routed to the right EditText.
     * When the course has no earlier values, an alert names the field's hint instead.
     */
    private View.OnClickListener popupListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgtopic:
                    strField = "Topic";
                    if (listTopic.size() > 0)
                        popupDialog(listTopic);
                    else {
                        Utils.showAlert(getActivity(), "Note", "No records for "+etTopic.getHint()+" exists");
                    }
                    break;
                case R.id.imgsubtopic:
                    strField = "SubTopic";
                    if (listSubTopic.size() > 0)
                        popupDialog(listSubTopic);
                    else {
                        Utils.showAlert(getActivity(), "Note", "No records for "+etSubTopic.getHint()+" exists");
                    }
                    break;
                case R.id.imgreference:
                    strField = "Reference";
                    if (listReference.size() > 0)
                        popupDialog(listReference);
                    else {
                        Utils.showAlert(getActivity(), "Note", "No records for "+etReference.getHint()+" exists");
                    }
                    break;
                case R.id.imgremark:
                    strField = "Planner_Remark";
                    if (listRemarks.size() > 0)
                        popupDialog(listRemarks);
                    else {
                        Utils.showAlert(getActivity(), "Note", "No records for "+etPlannerRemarks.getHint()+" exists");
                    }
                    break;
                case R.id.imgteacherlearningmate:
                    strField = "Lesson_Materials";
                    if (listTeacherMate.size() > 0)
                        popupDialog(listTeacherMate);
                    else {
                        Utils.showAlert(getActivity(), "Note", "No records for "+etLessonMaterials.getHint()+" exists");
                    }
                    break;
                case R.id.imgtools:
                    strField = "Lesson_Tools";
                    if (listTools.size() > 0)
                        popupDialog(listTools);
                    else {
                        Utils.showAlert(getActivity(), "Note", "No records for "+etTools.getHint()+" exists");
                    }
                    break;
            }
        }
    };

    /**
     * The host activity must be a MainActivity, or the cast fails. Any dialog still tagged
     * "dialog" is removed in the same transaction before the new one is shown.
     */
    private void popupDialog(List<String> list) {
        FragmentTransaction ft = (((MainActivity) getActivity()).getSupportFragmentManager()).
                beginTransaction();

        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag
                ("dialog");
        if (prev != null)
            ft.remove(prev);
        ft.addToBackStack(null);

        DialogFragment monthDialog = new LessonNoteFieldDialog();
        // The suggestions reach the dialog through a static field rather than fragment arguments.
        LessonNoteFieldDialog.list = list;
        // Request code 210 is the value onActivityResult checks before it applies the returned
        // text.
        monthDialog.setTargetFragment(this, 210);
        monthDialog.show(ft, "dialog");
    }

    /**
     * These four wrappers fill the name lists from the copied model lists. The view fields must
     * already be bound, because some of them attach listeners.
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
     * Checks the fields in a fixed order and stops at the first failure, showing one toast for it.
     * The order decides which message appears. Week number, both dates, topic, subtopic and
     * reference are required, and both dates must pass Utils.chkUIDateIsValid. Remarks, materials
     * and tools may be empty.
     */
    private boolean validateEntries() {
        String strStartDate = etStartDate.getText().toString();
        String strEndDate = etEndDate.getText().toString();

        if (getText(etWeekNumber.getText().toString()).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter_week_number));
            return false;
        } else if (getText(strStartDate).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.start_date));
            return false;
        } else if (getText(strEndDate).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.end_date));
            return false;
        } else if (!Utils.chkUIDateIsValid(strStartDate)) {
            Utils.showToast(getContext(), getString(R.string.datevaliderror));
            etStartDate.requestFocus();
            return false;
        } else if (!Utils.chkUIDateIsValid(strEndDate)) {
            Utils.showToast(getContext(), getString(R.string.datevaliderror));
            etEndDate.requestFocus();
            return false;
        } else if (getText(etTopic.getText().toString()).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.topic));
            etTopic.requestFocus();
            return false;
        } else if (getText(etSubTopic.getText().toString()).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.sub_topic));
            etSubTopic.requestFocus();
            return false;
        } else if (getText(etReference.getText().toString()).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + "Reference");
            etReference.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Switches back to the selection panel first, so a failed selection check leaves the user on
     * the dropdowns with the faulty one focused. Term, course and teacher must match a list entry
     * exactly. Classroom and student are optional.
     */
    private void sendData() {
        llselections.setVisibility(View.VISIBLE);
        relEntry.setVisibility(View.GONE);
        if (!listSchoolTerm.contains(spTerm.getText().toString()))
        {
            Utils.showToast(getActivity(), strTerm[0]);
            spTerm.requestFocus();
            return;
        } else if (!listSubject.contains(spSubject.getText().toString()))
        {
            Utils.showToast(getActivity(), strSubj[0]);
            spSubject.requestFocus();
            return;
        } else if (!listTeacher.contains(spTeacher.getText().toString()))
        {
            Utils.showToast(getActivity(), strTeacher[0]);
            spTeacher.requestFocus();
            return;
        }
        //Send Data to server

        try {
            // Posts one request per stored entry. The entries share the teacher, course, term and
            // target identifiers, taken from the current dropdown texts.
            for (int i=0; i < listOfLessonPlan.size();i++) {
                final HashMap<String, String> map    = listOfLessonPlan.get(i);
                String strClass = spClassroom.getText().toString();
                String strStudent = spStudent.getText().toString();
                JSONObject jsonBody  = new JSONObject();

                // The identifiers are parsed as integers. A value that is not numeric throws,
                // which is caught below, and any entries not yet posted are then skipped.
                jsonBody.put("Teacher_Identifier", Integer.valueOf(listofTeacher.get(listTeacher.indexOf(spTeacher.getText().toString())).getTeacher_Identifier()));
                jsonBody.put("Course_Identifier", Integer.valueOf(listofSubjects.get(listSubject.indexOf(spSubject.getText().toString())).get("Course_Identifier")));
                jsonBody.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(listSchoolTerm.indexOf(spTerm.getText().toString())).get("School_Term_Identifier")));

                // When both a classroom and a student match, the student check runs second and
                // overwrites Type and Identifier, so the plan targets the student.
                if(listClassroom.contains(strClass)) {
                    jsonBody.put("Type", "Classroom");
                    jsonBody.put("Identifier", Integer.valueOf(listofClassRoom.get(listClassroom.indexOf(strClass)).getClassroom_identifier()));
                }
                if (listStudent.contains(strStudent)) {
                    jsonBody.put("Type", "Student");
                    jsonBody.put("Identifier", Integer.valueOf(listOfStudent.get(listStudent.indexOf(strStudent)).get("Student_Identifier")));
                }
                jsonBody.put("Start_Date", Utils.sendDateToApi(map.get("Start_Date")));
                jsonBody.put("End_Date", Utils.sendDateToApi(map.get("End_Date")));
                jsonBody.put("Planner_Remark", map.get("Planner_Remark"));
                jsonBody.put("Reference", map.get("Reference"));
                jsonBody.put("Topic", map.get("Topic"));
                // The in-memory keys "Subtopic" and "WeekNumber" are mapped here to the API names
                // "Sub_Topic" and "Week_Number".
                jsonBody.put("Sub_Topic", map.get("Subtopic"));
                jsonBody.put("Lesson_Materials", map.get("Lesson_Materials"));
                jsonBody.put("Created_By", pref.getName());
                jsonBody.put("Lesson_Tools", map.get("Lesson_Tools"));
                jsonBody.put("Week_Number", map.get("WeekNumber"));
                jsonBody.put("Plan_Type", "Weekly");
                // Captured so each callback knows which entry it belongs to.
                final int finalI = i;

                HashMap<String, String> params = new HashMap<>();
                params.put("url", Constant.URL+"teacher/lesson_plan");
                params.put("body", jsonBody.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        // The reset is tied to the success of the last index only. Once the list
                        // is cleared, size-1 becomes -1, so any later callback can no longer
                        // match.
                        if (finalI == listOfLessonPlan.size()-1) {
                            displaySuccessAlert(result);
                            clearFields();
                            listOfLessonPlan.clear();
                            count = 0;
                            //Reset UI
                            spTerm.setText("");
                            spClassroom.setText("");
                            spStudent.setText("");
                            spTerm.setText("");
                            spClassroom.setText("");
                            spTeacher.setText("");
                            spSubject.setText("");
                            relEntry.setVisibility(View.GONE);
                            llselections.setVisibility(View.VISIBLE);
                        }
                    }
                    // A failure only shows the error. The entries and selections stay, so the user
                    // can submit again.
                    @Override public void onFailed(String result) { displayErrorAlert(result); }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the classroom names from the current, possibly term-filtered, list. It returns
     * before attaching a listener when the list is empty, and otherwise the new listener replaces
     * the earlier one.
     */
    private void setSpClassRoom() {
        listClassroom.clear();
        if (listofClassRoom == null || listofClassRoom.size() == 0) {
            return;
        }
        for (ClassRoom clas: listofClassRoom) {
            listClassroom.add(clas.getClassroom_Name());
        }
        spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A pick loads that classroom's students. Text that matches no classroom empties
                // the student names.
                if (listClassroom.contains(spClassroom.getText().toString())) {
                    int ind = listClassroom.indexOf(spClassroom.getText().toString());
                    String strClassID = listofClassRoom.get(ind).getClassroom_identifier();
                    getStudent(strClassID);
                } else {
                    listStudent.clear();
                }
            }
        });
    }

    /**
     * Reads the classroom's students from Student.getStudentClassroom as a JSON array and sorts
     * them by Frist_Name, ignoring case and surrounding spaces. An empty array leaves both student
     * lists empty. A parse error is printed, and the lists keep whatever was added before it.
     */
    private void getStudent(String classid) {
        listOfStudent.clear();
        listStudent.clear();
        try {
            JSONArray jsonArray = new JSONArray(Student.getStudentClassroom(classid));
            listOfStudent.clear();
            listStudent.clear();

            if (jsonArray.length() > 0) {
                for (int i=0; i <jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.optJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Classroom_Name", obj.optString("Classroom_Name"));
                    map.put("Student_Identifier", obj.optString("Student_Identifier"));
                    map.put("Frist_Name", obj.optString("Frist_Name"));
                    map.put("Last_Name", obj.optString("Last_Name"));
                    map.put("Middle_Name", obj.optString("Middle_Name"));
                    listOfStudent.add(map);
                }
                // optString returns "" for a missing key, so every Frist_Name compared here is
                // non-null.
                Collections.sort(listOfStudent, new Comparator<HashMap<String,String>>() {
                    @Override
                    public int compare(HashMap<String, String> map1, HashMap<String, String> t1) {
                        return map1.get("Frist_Name").toLowerCase().trim().compareTo(t1.get("Frist_Name").toLowerCase().trim());
                    }
                });

                setSpStudent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display names are built as first name, a space, then last name, so first "x" and last "y"
     * give "x y". The order matches listOfStudent for the index lookup in sendData.
     */
    private void setSpStudent() {
        listStudent.clear();
        for (HashMap<String, String> map : listOfStudent) {
            listStudent.add(map.get("Frist_Name")+" "+map.get("Last_Name"));
        }
    }

    /**
     * This dropdown is the only one that gets an adapter here, built from the term names by
     * spinnerAdap2.
     */
    private void setSchoolTermSpinner() {
        listSchoolTerm.clear();
        if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0)
            return;
        for (HashMap<String, String> map : listOfSchoolTerm) {
            listSchoolTerm.add(map.get("Term_Name"));
        }
        spTerm.setAdapter(spinnerAdap2(listSchoolTerm));

        // A term pick looks up that term's classroom filter by School_Term_Identifier. A non-null
        // filter narrows the classrooms and clears the classroom text only when the filter is
        // non-empty. A null filter restores the full copy. Either way the classroom names are
        // rebuilt.
        spTerm.setOnItemClickListener((adapterView, view, i, l) -> {
            if (listSchoolTerm.contains(spTerm.getText().toString())) {
                int ind = listSchoolTerm.indexOf(spTerm.getText().toString());
                List filterList = SchoolTerm.mapOfTermClassroom.get
                        (listOfSchoolTerm.get(ind).get("School_Term_Identifier"));
                if (filterList != null) {
                    listofClassRoom = new ArrayList<>(ClassRoom.filterClassRoomTerm(filterList));
                    if (filterList.size() > 0) {
                        spClassroom.setText("");
                    }
                }else {
                    listofClassRoom = new ArrayList<>(masterListofTermClass);
                }
                setSpClassRoom();
            }
        });
    }

    /**
     * Teacher names use the same "first last" form. A duplicate name resolves to the first teacher
     * in sendData.
     */
    private void setSpTeacher() {
        listTeacher.clear();
        if (listofTeacher == null || listofTeacher.size() == 0)
            return;
        for (Teacher teacher : listofTeacher) {
            listTeacher.add(teacher.getFrist_Name()+" "+teacher.getLast_Name());
        }
    }

    /**
     * Picking a course loads its earlier plan values as suggestions for the popups.
     */
    private void setSpSubject() {
        listSubject.clear();
        if (listofSubjects != null && listofSubjects.size() > 0) {
            for (HashMap<String, String> map : listofSubjects)  {
                listSubject.add(map.get("Name"));
            }
            spSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (listSubject.contains(spSubject.getText().toString())) {
                        int ind = listSubject.indexOf(spSubject.getText().toString());
                        String strCourse = listofSubjects.get(ind).get("Course_Identifier");
                        getLessonPlanList(strCourse);
                    }
                }
            });
        }
    }

    /**
     * Clears the suggestions before the request, so values from the previous course are not
     * offered while the request is pending. They are cleared again on success, before the response
     * is parsed.
     */
    private void getLessonPlanList(String strCourse) {
        listTopic.clear();
        listSubTopic.clear();
        listRemarks.clear();
        listReference.clear();
        listTeacherMate.clear();
        listTools.clear();

        HashMap<String, String> params = new HashMap<>();
        // Fetches the earlier plans for this school and course with Detail=small. The school id
        // comes from the stored user preference.
        params.put("url", Constant.URL+"teacher/lesson_plan?School_Identifier="+pref.getSchoolId()+"&Course_Identifier="+strCourse+"&Detail=small");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override public void onSuccess(String result) {
                listTopic.clear();
                listSubTopic.clear();
                listRemarks.clear();
                listReference.clear();
                listTeacherMate.clear();
                listTools.clear();
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i =0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        // Blank values are skipped and duplicates are kept. Tools merge the
                        // classroom and student lesson tools, and materials merge the classroom
                        // and student lesson materials.
                        if (getText(obj.getString("Topic")).length() > 0)
                            listTopic.add(obj.getString("Topic"));
                        if (getText(obj.getString("Sub_Topic")).length() > 0)
                            listSubTopic.add(getText(obj.getString("Sub_Topic")));
                        if (getText(obj.getString("Planner_Remarks")).length() > 0)
                            listRemarks.add(getText(obj.getString("Planner_Remarks")));
                        if (getText(obj.getString("Reference_Material")).length() > 0)
                            listReference.add(getText(obj.getString("Reference_Material")));
                        if (getText(obj.getString("Classroom_Lesson_Tools")).length() > 0)
                            listTools.add(obj.getString("Classroom_Lesson_Tools"));
                        if (getText(obj.getString("Student_Lesson_Tools")).length() > 0)
                            listTools.add(obj.getString("Student_Lesson_Tools"));
                        if (getText(obj.getString("Classroom_Lesson_Materials")).length() > 0)
                            listTeacherMate.add(obj.getString("Classroom_Lesson_Materials"));
                        if (getText(obj.getString("Student_Lesson_Materials")).length() > 0)
                            listTeacherMate.add(obj.getString("Student_Lesson_Materials"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Failures are ignored, so the lists stay empty and the popup icons show the "No
            // records" alert.
            @Override public void onFailed(String result) {
            }
        });
    }

    /**
     * Captures the form under the in-memory keys read by loadFields and sendData.
     */
    private HashMap<String, String> getFieldsData() {
        HashMap<String, String> map = new HashMap<>();
        map.put("WeekNumber", etWeekNumber.getText().toString());
        map.put("Start_Date", etStartDate.getText().toString());
        map.put("End_Date", etEndDate.getText().toString());
        map.put("Topic", etTopic.getText().toString());
        map.put("Subtopic", etSubTopic.getText().toString());
        map.put("Reference", etReference.getText().toString());
        map.put("Planner_Remark", etPlannerRemarks.getText().toString());
        map.put("Lesson_Materials", etLessonMaterials.getText().toString());
        map.put("Lesson_Tools", etTools.getText().toString());
        return map;
    }

    private void clearFields() {
        etWeekNumber.setText("");
        etStartDate.setText("");
        etEndDate.setText("");
        etTopic.setText("");
        etSubTopic.setText("");
        etReference.setText("");
        etPlannerRemarks.setText("");
        etLessonMaterials.setText("");
        etTools.setText("");
    }

    /**
     * Works as the inverse of getFieldsData. A map without a Planner_Remark key is read from
     * Planner_Remarks instead. A missing key yields null, which the EditText shows as empty.
     */
    private void loadFields(HashMap<String, String> map) {
        etWeekNumber.setText(map.get("WeekNumber"));
                etStartDate.setText(map.get("Start_Date"));
                etEndDate.setText(map.get("End_Date"));
                etTopic.setText(map.get("Topic"));
                etSubTopic.setText(map.get("Subtopic"));
                etReference.setText(map.get("Reference"));
        if (map.containsKey("Planner_Remark"))
                    etPlannerRemarks.setText(map.get("Planner_Remark"));
        else
            etPlannerRemarks.setText(map.get("Planner_Remarks"));
                etLessonMaterials.setText(map.get("Lesson_Materials"));
                etTools.setText(map.get("Lesson_Tools"));
    }

    /**
     * Receives the text picked in LessonNoteFieldDialog, matched by request code 210. The "Field"
     * extra is written to the EditText chosen by strField, compared without case against the
     * values popupListner sets.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 210) {
            String str = data.getStringExtra("Field");
            if (strField.equalsIgnoreCase("Topic")) {
                etTopic.setText(str);
            } else if (strField.equalsIgnoreCase("SubTopic")) {
                etSubTopic.setText(str);
            } else if (strField.equalsIgnoreCase("Reference")) {
                etReference.setText(str);
            } else if (strField.equalsIgnoreCase("Planner_Remark")) {
                etPlannerRemarks.setText(str);
            } else if (strField.equalsIgnoreCase("Lesson_Materials")) {
                etLessonMaterials.setText(str);
            } else if (strField.equalsIgnoreCase("Lesson_Tools")) {
                etTools.setText(str);
            }
        }
    }
}
