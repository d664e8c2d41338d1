/*
 * Lets a teacher edit an existing lesson note and send the change to the server. The note arrives
 * as a string map under the "map" argument. setData copies its values into the form, and the
 * dropdown builders fill term, classroom, subject, teacher and signer names from copies of shared
 * static lists, preselecting the entries whose identifiers match that map. Picking a classroom
 * loads its students. Picking a subject fetches that course's past lesson notes, whose non-blank
 * values become suggestion lists for LessonNoteFieldDialog, and a pick from the dialog comes back
 * through onActivityResult. On submit the form is validated, a chosen approver's signature is
 * fetched first, and submit sends a one-element JSON array with PUT to evaluate_lesson_notes.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.LessonNoteFieldDialog;
import com.telvavan.infoviewsims.dialog.TimePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateLessonNotes extends BaseFragment {

    /**
     * The AutoCompleteTextView fields act as searchable dropdowns. Their text is matched against
     * the name lists by exact string equality, so typed text that differs in case or spacing from
     * a listed name counts as no selection.
     */
    private AutoCompleteTextView spTerm, spClassroom, spSubject, spTeacher, spStudent;
    private Spinner spActive, spState, spAuthorisedSignature;
    private EditText etNoOfRolls, etWeekNumber, etStartDate, etEndDate, etStartTime, etEndTime, etTopic, etSubTopic, etAspect, etObjectives, etTeachersActivities, etTeacherLearnerMaterials, etTools, etCorePoints, etEvaluation;
    /**
     * Resource string arrays. For strTerm, strSubj, strTeacher and strSignature, element 0 serves
     * as a prompt, either as toast text in submit or as the placeholder spinner entry.
     */
    private String[] strTerm, strClass, strSubj, strTeacher, strActive, strState, strSignature;

    /**
     * Copies of the shared static lists are taken when this fragment object is created. Adding to
     * or removing from the static lists afterwards does not change these copies, and additions
     * made here do not reach the static lists, though the element objects themselves are shared.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>(ClassRoom.listOfClassRoom);
    private ArrayList<HashMap<String, String>> listofSubjects = new ArrayList<>(Course.listofSubjects);
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    /**
     * Filled by getStudent for the chosen classroom and sorted by first name. listStudent holds
     * the matching display names at the same indices.
     */
    private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<>();
    private ArrayList<Teacher> listofTeacher = new ArrayList<>(Teacher.listofTeacher);
    /**
     * Filled from the cached signer JSON. Once setAuthorisedSignature has run, index 0 is a
     * placeholder, so indices match spAuthorisedSignature positions.
     */
    private ArrayList<HashMap<String, String>> listOfSignatures = new ArrayList<>();
    /**
     * The lesson note being edited, as passed in the arguments. Its identifiers drive every
     * preselection and several of them are echoed back in the update request.
     */
    private HashMap<String, String> map = new HashMap<>();
    /**
     * The name lists are index-aligned with their source lists, so indexOf on a name gives the
     * index of the record whose identifier is sent. With duplicate names indexOf returns the
     * first. The five dropdown name lists handed to setDropdownFilter are only cleared and
     * refilled in place and are never reassigned.
     */
    private List<String> listClassroom = new ArrayList<>(), listSchoolTerm = new ArrayList<>(), listTeacher = new ArrayList<>(), listSubject = new ArrayList<>(), listStudent = new ArrayList<>(), listTopic = new ArrayList<>(), listSubTopic = new ArrayList<>(), listObjectives = new ArrayList<>(), listAspects = new ArrayList<>(), listTeacherMate = new ArrayList<>(), listTeacherAct = new ArrayList<>(), listCorePoint = new ArrayList<>(), listTools = new ArrayList<>();
    int classId = 0;
    /**
     * strField records which suggestion icon was tapped last, so onActivityResult knows which
     * field receives the picked text. signature holds the signature content fetched by
     * getSignature, and submit reads it.
     */
    private String strField = "", signature;
    private UserPreference pref;
    private CheckBox chkVisible;

    /**
     * Stores the bundle as the fragment's arguments. onCreateView expects a Serializable HashMap
     * of strings under the key "map" holding the note's current values.
     */
    public static UpdateLessonNotes newInstance(Bundle bundle) {
        UpdateLessonNotes mFragment = new UpdateLessonNotes();
        mFragment.setArguments(bundle);
        return mFragment;
    }

    /**
     * Order matters here. initUI must run first, because setData writes into its views and reads
     * the strActive and strState arrays it loads. The dropdown builders come after the note map is
     * read, since each one preselects by an identifier taken from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lessonnote, container, false);
        pref = new UserPreference(getActivity());
        initUI(v);
        Bundle bundle = getArguments();
        // Without arguments there is no note to edit, so the fragment pops itself off the back
        // stack.
        if (bundle == null) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            map = (HashMap<String, String>) bundle.getSerializable("map");
            if (map != null) {
                setData();
            }
        }

        // Of these five, only getClassroom checks for a network connection. setSpSubject, reached
        // through getCourse, also starts the lesson-note request for the stored course.
        getClassroom();
        getCourse();
        getTeacher();
        getTerm();
        getAuthorisedSignature();

        return v;
    }


    /**
     * Binds the views, loads the resource arrays and wires the listeners. The restricted controls
     * are disabled first and re-enabled only inside the permission check at the end, so for other
     * users they show their values but cannot be changed.
     */
    private void initUI(View v) {
        v.findViewById(R.id.btnsubmit).setOnClickListener(mBtnClickListener);

        spTerm = (AutoCompleteTextView) v.findViewById(R.id.spschoolterm);
        spClassroom = (AutoCompleteTextView) v.findViewById(R.id.spclassroom);
        spSubject = (AutoCompleteTextView) v.findViewById(R.id.spcourse);
        spTeacher = (AutoCompleteTextView) v.findViewById(R.id.spteacher);
        spStudent = (AutoCompleteTextView) v.findViewById(R.id.spstudent);
        spActive = (Spinner) v.findViewById(R.id.spactive);
        spState = (Spinner) v.findViewById(R.id.spstate);
        spAuthorisedSignature = (Spinner) v.findViewById(R.id.spauthorisedsignature);
        chkVisible = (CheckBox) v.findViewById(R.id.chkvisible);


        strTerm = getResources().getStringArray(R.array.schoolterm);
        strClass = getResources().getStringArray(R.array.classroom);
        strSubj = getResources().getStringArray(R.array.selectsubject);
        strTeacher = getResources().getStringArray(R.array.selectteacher);
        strActive = getResources().getStringArray(R.array.statusactive);
        strState = getResources().getStringArray(R.array.state_status);
        strSignature = getResources().getStringArray(R.array.selectauthorisedsignature);

        etStartDate = (EditText) v.findViewById(R.id.etstartdate);
        etEndDate = (EditText) v.findViewById(R.id.etenddate);

        etNoOfRolls = (EditText) v.findViewById(R.id.etnoofrolls);
        etWeekNumber = (EditText) v.findViewById(R.id.etweeknumber);

        etStartDate = (EditText) v.findViewById(R.id.etstartdate);
        etEndDate = (EditText) v.findViewById(R.id.etenddate);
        etStartTime = (EditText) v.findViewById(R.id.etstarttime);
        etEndTime = (EditText) v.findViewById(R.id.etendtime);
        etTopic = (EditText) v.findViewById(R.id.edttopic);
        etSubTopic = (EditText) v.findViewById(R.id.edtsubtopic);
        etAspect = (EditText) v.findViewById(R.id.edtaspect);
        etObjectives = (EditText) v.findViewById(R.id.edtobjectives);
        etTeachersActivities = (EditText) v.findViewById(R.id.edtteacheract);
        etTeacherLearnerMaterials = (EditText) v.findViewById(R.id.edtteacherlearningmate);
        etTools = (EditText) v.findViewById(R.id.edttools);
        etCorePoints = (EditText) v.findViewById(R.id.edtcorepoints);
        etEvaluation = (EditText) v.findViewById(R.id.etevaluation);


        etEvaluation.setVisibility(View.VISIBLE);
        spActive.setVisibility(View.VISIBLE);


        // The evaluation field and the status, state, signer and visibility controls start
        // disabled. Their preselected values are still read and sent by submit.
        etEvaluation.setEnabled(false);
        etEvaluation.setClickable(false);

        spActive.setEnabled(false);
        spState.setEnabled(false);
        spAuthorisedSignature.setEnabled(false);
        chkVisible.setEnabled(false);

        // Adapters come from the resource arrays, so setData can select by index.
        // setAuthorisedSignature later replaces the signer adapter with the cached signer names
        // when the cache holds any.
        spActive.setAdapter(spinnerAdap(strActive));
        spState.setAdapter(spinnerAdap(strState));
        spAuthorisedSignature.setAdapter(spinnerAdap(strSignature));

        ImageView imgclassroom = (ImageView) v.findViewById(R.id.imgclassroom);
        ImageView imgcourse = (ImageView) v.findViewById(R.id.imgcourse);
        ImageView imgteacher = (ImageView) v.findViewById(R.id.imgteacher);
        ImageView imgschoolterm = (ImageView) v.findViewById(R.id.imgschoolterm);
        ImageView imgstudent = (ImageView) v.findViewById(R.id.imgstudent);
        // Each dropdown is tied to its name list while the list is still empty; the builders
        // called from onCreateView and the classroom listener fill them later.
        setDropdownFilter(spClassroom, imgclassroom, listClassroom);
        setDropdownFilter(spSubject, imgcourse, listSubject);
        setDropdownFilter(spTeacher, imgteacher, listTeacher);
        setDropdownFilter(spTerm, imgschoolterm, listSchoolTerm);
        setDropdownFilter(spStudent, imgstudent, listStudent);

        // strSubj[0] is both the subject hint and the toast text that submit shows when the
        // subject text matches no listed name.
        spSubject.setHint(strSubj[0]);

        v.findViewById(R.id.btnsubmit).setOnClickListener(mBtnClickListener);
        // Start and end date icons use separate listeners, each pointing a new DatePickerFragment
        // at its own EditText. Suggestion icons all share popupListner, which tells them apart by
        // view id.
        v.findViewById(R.id.imgstartdate).setOnClickListener(mShowStartDateDialog);
        v.findViewById(R.id.imgenddate).setOnClickListener(mShowEndDateDialog);
        v.findViewById(R.id.imgtopic).setOnClickListener(popupListner);
        v.findViewById(R.id.imgsubtopic).setOnClickListener(popupListner);
        v.findViewById(R.id.imgaspect).setOnClickListener(popupListner);
        v.findViewById(R.id.imgobjectives).setOnClickListener(popupListner);
        v.findViewById(R.id.imgteacheract).setOnClickListener(popupListner);
        v.findViewById(R.id.imgteacherlearningmate).setOnClickListener(popupListner);
        v.findViewById(R.id.imgtools).setOnClickListener(popupListner);
        v.findViewById(R.id.imgcorepoints).setOnClickListener(popupListner);

        // The time pickers use the child fragment manager and are bound to their EditText before
        // show. validateEntries later checks the resulting text with Utils.validateTime.
        v.findViewById(R.id.imgstarttime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment newFragment = new TimePickerFragment();
                newFragment.setEditTextToDisplay(etStartTime);
                newFragment.show(UpdateLessonNotes.this.getChildFragmentManager(), null);
            }
        });

        v.findViewById(R.id.imgendtime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment newFragment = new TimePickerFragment();
                newFragment.setEditTextToDisplay(etEndTime);
                newFragment.show(UpdateLessonNotes.this.getChildFragmentManager(), null);
            }
        });

        // Only users with the head-teacher lesson note permission can change evaluation, status,
        // state, approver and parent visibility.
        if (pref.getPERMISSION_LESSONNOTESHEADTEACHER()) {

            etEvaluation.setEnabled(true);
            etEvaluation.setClickable(true);
            spActive.setEnabled(true);
            chkVisible.setEnabled(true);
            spState.setEnabled(true);
            spAuthorisedSignature.setEnabled(true);

        }

        setTitle(getString(R.string.update_lesson_note));

    }

    /**
     * Shows LessonNoteFieldDialog with the given suggestions. A fragment already tagged "dialog"
     * is removed in the same transaction, so a second tap replaces the earlier one. The list is
     * handed over through a static field on the dialog class, so it is set before show. Request
     * code 210 on the target fragment routes the pick back to onActivityResult.
     */
    private void popupDialog(List<String> list) {
        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = new LessonNoteFieldDialog();
        LessonNoteFieldDialog.list = list;
        newFragment.setTargetFragment(UpdateLessonNotes.this, 210);
        newFragment.show(ft, "dialog");
    }

    /**
     * Copies the note's values into the form. For the two dates, the Utils.getFormatDateAPP values
     * set further down overwrite the earlier setText calls and are the ones that remain.
     */
    private void setData() {
        etStartDate.setText(getText(Utils.getDateForAPP(map.get("Start_Date"))));
        etEndDate.setText(getText(Utils.getDateForAPP(map.get("End_Date"))));
        etWeekNumber.setText(map.get("Week_Number"));
        etStartDate.setText(Utils.getFormatDateAPP(map.get("Start_Date")));
        etEndDate.setText(Utils.getFormatDateAPP(map.get("End_Date")));
        etStartTime.setText(map.get("Start_Time"));
        etEndTime.setText(map.get("End_Time"));
        etTopic.setText(map.get("Topic"));
        etSubTopic.setText(map.get("Sub_Topic"));
        etAspect.setText(map.get("Aspect"));
        etObjectives.setText(map.get("Lesson_Objectives"));
        etTeachersActivities.setText(map.get("Teacher_Activity"));

        etTeacherLearnerMaterials.setText(map.get("Reference_Material"));
        etTools.setText(map.get("Tools"));
        etCorePoints.setText(map.get("Core_Points"));
        etNoOfRolls.setText(map.get("Num_Of_Rolls"));
        etEvaluation.setText(getText(map.get("Evaluation_Comment")));

        // Status is matched exactly, case included, against strActive, and the first match is
        // selected. With no match the spinner keeps position 0.
        for (int j = 0; j < strActive.length; j++) {
            if (map.get("Status").equals(strActive[j])) {
                spActive.setSelection(j);
                break;
            }
        }

        // Only the string "1", compared ignoring case, checks the box; "0", an empty string or any
        // other value leaves it unchecked.
        if (map.get("Notes_Visible_to_Parents").equalsIgnoreCase("1")) {
            chkVisible.setChecked(true);
        } else {
            chkVisible.setChecked(false);
        }

        // Matching ignores case and has no break, so if two entries match, the later one stays
        // selected. With no match the spinner keeps position 0.
        for (int n = 0; n < strState.length; n++) {

            if (strState[n].equalsIgnoreCase(map.get("Lesson_Note_Status")))
                spState.setSelection(n);
        }


    }

    /**
     * Builds the classroom dropdown only when Utils.isNetworkAvailable reports a connection.
     * Otherwise listClassroom stays empty and no classroom can be matched in submit. Students are
     * loaded only through a chosen classroom, so the student list stays empty as well.
     */
    private void getClassroom() {
        if (Utils.isNetworkAvailable(getActivity()))
            setSpClassRoom();
    }

    /**
     * getTeacher, getCourse and getTerm only rebuild from the lists copied at construction, and
     * none of them makes a request itself.
     */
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
     * Parses a JSON array of term objects into listOfSchoolTerm, replacing its contents. getString
     * throws when any of the six keys is missing. That ends the loop, shows the fail_term toast
     * and leaves the terms parsed so far in the list without rebuilding the names. When the array
     * has no entries, the name list is left as it was.
     */
    private void fillTerm(String data) {

        try {
            JSONArray jsonArray = new JSONArray(data);
            listOfSchoolTerm.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
                map.put("Begin_Date", obj.getString("Begin_Date"));
                map.put("End_Date", obj.getString("End_Date"));
                map.put("Term_Name", obj.getString("Term_Name"));
                map.put("Note_Comment", obj.getString("Note_Comment"));
                map.put("Current_Term_Indicator", obj.getString("Current_Term_Indicator"));
                listOfSchoolTerm.add(map);
            }

            if (listOfSchoolTerm.size() > 0) {
                setSchoolTermSpinner();
            }

        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
    }

    /**
     * Appends course name and identifier pairs to listofSubjects without clearing it first, so the
     * same data given twice lists each course twice. optString gives an empty string for a missing
     * key instead of throwing. setSpSubject runs in finally, so the dropdown is rebuilt even when
     * the data is not valid JSON.
     */
    private void fillCourse(String data) {
        try {
            JSONArray array = new JSONArray(data);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<>();
                    item.put("Name", obj.optString("Name"));
                    item.put("Course_Identifier", obj.optString("Course_Identifier"));
                    listofSubjects.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSpSubject();
        }
    }

    /**
     * Builds and sends the update. Term, subject and teacher must each equal an entry in their
     * name list exactly. The first one that does not shows element 0 of its prompt array, and
     * nothing is sent.
     */
    private void submit() {

        if (!listSchoolTerm.contains(spTerm.getText().toString())) {
            Utils.showToast(getActivity(), strTerm[0]);
        } else if (!listSubject.contains(spSubject.getText().toString())) {
            Utils.showToast(getActivity(), strSubj[0]);
        } else if (!listTeacher.contains(spTeacher.getText().toString())) {
            Utils.showToast(getActivity(), strTeacher[0]);
        } else {
            try {
                // Dates are parsed as day/month/year. A start day one day after the end day is
                // rejected, while equal dates pass because after is strict. An unparsable date
                // throws and ends in the catch at the bottom, which shows the exception message.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

                java.util.Date date1 = format.parse(etStartDate.getText().toString());
                java.util.Date date2 = format.parse(etEndDate.getText().toString());

                if (date1.after(date2)) {
                    Utils.showToast(getActivity(), getString(R.string.dateerror));
                    return;
                }


                JSONObject object = new JSONObject();
                String strClassroom = spClassroom.getText().toString();
                String strStudent = spStudent.getText().toString();

                // Classroom and student are optional. Their identifiers are added only when the
                // field text matches a listed name; otherwise the keys are left out of the
                // request.
                if (listClassroom.contains(strClassroom))
                    object.put("Classroom_Identifier", Integer.valueOf(listofClassRoom.get(listClassroom.indexOf(strClassroom)).getClassroom_identifier()));

                if (listStudent.contains(strStudent))
                    object.put("Student_Identifier", Integer.valueOf(listOfStudent.get(listStudent.indexOf(strStudent)).get("Student_Identifier")));

                // These three lookups find an entry, because the checks at the top of submit
                // already confirmed each text is in its name list. The index found by name selects
                // the record whose identifier is converted to an Integer.
                object.put("Teacher_Identifier", Integer.valueOf(listofTeacher.get(listTeacher.indexOf(spTeacher.getText().toString())).getTeacher_Identifier()));
                object.put("Course_Identifier", Integer.valueOf(listofSubjects.get(listSubject.indexOf(spSubject.getText().toString())).get("Course_Identifier")));
                object.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(listSchoolTerm.indexOf(spTerm.getText().toString())).get("School_Term_Identifier")));
                // The note identifier is copied from the map as a string, unlike the integer
                // identifiers above. If the map lacks the key, org.json's put with a null value
                // leaves the key out.
                object.put("Teacher_Lesson_Note_Identifier", map.get("Teacher_Lesson_Note_Identifier"));

                // The field is filled only by getSignature, so Approver_Signature is added only
                // after a signer's signature has been loaded.
                if (signature != null && signature.trim().length() > 0)
                    object.put("Approver_Signature", signature);

                // Dates go through Utils.sendDateToApi before sending; times and text fields are
                // sent exactly as typed.
                object.put("Start_Date", Utils.sendDateToApi(etStartDate.getText().toString()));
                object.put("End_Date", Utils.sendDateToApi(etEndDate.getText().toString()));

                object.put("Start_Time", etStartTime.getText().toString());
                object.put("End_Time", etEndTime.getText().toString());
                object.put("Num_Of_Rolls", etNoOfRolls.getText().toString());
                object.put("Lesson_Objectives", etObjectives.getText().toString());
                object.put("Teacher_Activity", etTeachersActivities.getText().toString());
                object.put("Aspect", etAspect.getText().toString());
                object.put("Topic", etTopic.getText().toString());
                object.put("Sub_Topic", etSubTopic.getText().toString());
                object.put("Core_Points", etCorePoints.getText().toString());
                object.put("Updated_By", pref.getName());
                // Both status values are read from the spinners even when they are disabled, so a
                // user without the permission sends back the values setData preselected.
                object.put("Lesson_Note_Status", spState.getSelectedItem().toString());
                object.put("Reference_Material", etTeacherLearnerMaterials.getText().toString());
                // Integer.valueOf throws on a missing or non-numeric identifier. The outer catch
                // then takes it, shows its message and no request is made.
                object.put("Teacher_Lesson_Identifier", Integer.valueOf(map.get("Teacher_Lesson_Identifier")));
                object.put("Teacher_Lesson_Status", spActive.getSelectedItem().toString());
                object.put("Evaluation_Comment", etEvaluation.getText().toString());


                // At most one nested object is attached. Student is used when the note has a
                // non-blank Student_Lesson_Identifier, otherwise Classroom when it has a non-blank
                // Classroom_Lesson_Identifier, otherwise neither. The week number and tools appear
                // only inside these nested objects, so a note with neither identifier sends no
                // week number or tools.
                JSONObject studentObject = new JSONObject();
                JSONObject classObject = new JSONObject();

                if (getText(map.get("Student_Lesson_Identifier")).trim().length() > 0) {
                    studentObject.put("Student_Lesson_Materials", etTeacherLearnerMaterials.getText().toString());
                    studentObject.put("Student_Lesson_Tools", etTools.getText().toString());
                    studentObject.put("Student_Lesson_Week_Number", etWeekNumber.getText().toString());
                    studentObject.put("Student_Lesson_Status", spActive.getSelectedItem().toString());
                    object.put("Student", studentObject);
                } else if (getText(map.get("Classroom_Lesson_Identifier")).trim().length() > 0) {
                    classObject.put("Classroom_Lesson_Materials", etTeacherLearnerMaterials.getText().toString());
                    classObject.put("Classroom_Lesson_Tools", etTools.getText().toString());
                    classObject.put("Classroom_Lesson_Week_Number", etWeekNumber.getText().toString());
                    classObject.put("Classroom_Lesson_Status", spActive.getSelectedItem().toString());
                    object.put("Classroom", classObject);
                }

                // Position 0 is the placeholder prompt, so it sends an empty Approval_By. Any
                // other position sends the signer's name as shown in the spinner.
                if (spAuthorisedSignature.getSelectedItemPosition() > 0)
                    object.put("Approval_By", spAuthorisedSignature.getSelectedItem().toString());
                else
                    object.put("Approval_By", "");

                // Approval_Datetime is stamped with Utils.getCurrentDate on every submit, whether
                // or not an approver is chosen.
                object.put("Approval_Datetime", Utils.getCurrentDate());
                // The checkbox becomes the number 1 or 0, the same values setData treats as
                // checked and unchecked, the check being for "1".
                object.put("Notes_Visible_to_Parents", chkVisible.isChecked() ? 1 : 0);


                // The single note is wrapped in a one-element JSONArray to form the request body.
                JSONArray array = new JSONArray();
                array.put(object);

                // From here on this local map shadows the note map field; it only carries the
                // request URL and body for ParseController.
                Map<String, String> map = new HashMap<>();
                map.put("url", Constant.URL + "evaluate_lesson_notes");
                map.put("body", array.toString());

                new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {
                        // The reply is parsed as a JSONObject before anything else. A reply that
                        // is not a JSON object shows no message and leaves the screen open.
                        // Otherwise displayMessage shows the reply and the fragment is popped off
                        // the back stack.
                        try {
                            JSONObject jObj = new JSONObject(result);
                            displayMessage(result);
                            getActivity().getSupportFragmentManager().popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        // On failure the form keeps its entries, so submitting again resends the
                        // same data.
                        displayMessage(result);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showToast(getActivity(), String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Rebuilds the classroom names, wires the pick listener and preselects the note's classroom.
     * With no classrooms it returns right after clearing, so no listener is set and the field
     * stays empty.
     */
    private void setSpClassRoom() {
        listClassroom.clear();
        if (listofClassRoom == null || listofClassRoom.size() == 0) {
            return;
        } else {

            for (ClassRoom room : listofClassRoom) {
                listClassroom.add(room.getClassroom_Name());
            }

            // A picked name is checked against the list again before its index is used. A text not
            // in the list clears the student names, so a student from the previous classroom can
            // no longer be matched in submit.
            spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listClassroom.contains(spClassroom.getText().toString())) {
                        int index = listClassroom.indexOf(spClassroom.getText().toString());
                        String classID = listofClassRoom.get(index).getClassroom_identifier();
                        getStudent(classID);
                    } else {
                        listStudent.clear();
                    }
                }
            });

            // The note's classroom is found by identifier, its name shown and its students loaded
            // straight away. setText does not fire the item click listener, so the load has to
            // happen here.
            for (int i = 0; i < listofClassRoom.size(); i++) {
                if (listofClassRoom.get(i).getClassroom_identifier().equals(map.get("Classroom_Identifier"))) {
                    spClassroom.setText(listofClassRoom.get(i).getClassroom_Name());
                    int index = listClassroom.indexOf(spClassroom.getText().toString());
                    getStudent(listofClassRoom.get(index).getClassroom_identifier());
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds term names from Term_Name and shows the term whose School_Term_Identifier equals
     * the note's. The for-each variable named map shadows the field only inside the first loop; in
     * the second loop map.get reads the note map field again.
     */
    private void setSchoolTermSpinner() {
        listSchoolTerm.clear();
        for (HashMap<String, String> map : listOfSchoolTerm) {
            listSchoolTerm.add(map.get("Term_Name"));
        }

        for (int i = 0; i < listOfSchoolTerm.size(); i++) {
            if (map.get("School_Term_Identifier").equals(listOfSchoolTerm.get(i).get("School_Term_Identifier"))) {
                spTerm.setText(listSchoolTerm.get(i));
                break;
            }
        }
    }

    /**
     * Teacher names are built as first name, a space and last name, and submit looks up this exact
     * string. The note's teacher is preselected by Teacher_Identifier. An empty teacher list just
     * leaves the field blank.
     */
    private void setSpTeacher() {

        listTeacher.clear();
        for (Teacher t : listofTeacher) {
            listTeacher.add(t.getFrist_Name() + " " + t.getLast_Name());
        }

        for (int i = 0; i < listofTeacher.size(); i++) {
            if (listofTeacher.get(i).getTeacher_Identifier().equals(map.get("Teacher_Identifier"))) {
                spTeacher.setText(listTeacher.get(i));
                break;
            }
        }
    }

    /**
     * With no subjects nothing happens, and listSubject is not cleared either. Otherwise the names
     * are rebuilt, the note's course is shown and its past lesson notes are requested, so the
     * suggestion lists are ready. The item click listener repeats that request for any subject
     * picked later.
     */
    private void setSpSubject() {
        if (listofSubjects == null || listofSubjects.size() <= 0) {
        } else {

            listSubject.clear();
            for (HashMap<String, String> item : listofSubjects) {
                listSubject.add(item.get("Name"));
            }

            for (int i = 0; i < listofSubjects.size(); i++) {

                if (listofSubjects.get(i).get("Course_Identifier").equals(map.get("Course_Identifier"))) {
                    spSubject.setText(listSubject.get(i));
                    getLessonNotesList(map.get("Course_Identifier"));
                    break;
                }
            }

            spSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listSubject.contains(spSubject.getText().toString())) {
                        String strCourse = listofSubjects.get(listSubject.indexOf(spSubject.getText().toString())).get("Course_Identifier");
                        getLessonNotesList(strCourse);
                    }
                }
            });
        }
    }

    /**
     * Loads one classroom's students from Student.getStudentClassroom, parsed as a JSON array,
     * with missing keys read as empty strings through optString. The records are sorted by
     * lower-cased, trimmed first name, so "anna" and " Anna" compare equal. setSpStudent then
     * builds names in that same order, keeping indices aligned. listStudent is filled only by that
     * last step, so an empty array or any exception leaves it empty.
     */
    private void getStudent(String classID) {
        listOfStudent.clear();
        listStudent.clear();

        try {

            JSONArray array = new JSONArray(Student.getStudentClassroom(classID));
            listOfStudent.clear();
            listStudent.clear();
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    HashMap<String, String> item = new HashMap<>();
                    item.put("Classroom_Name", obj.optString("Classroom_Name"));
                    item.put("Student_Identifier", obj.optString("Student_Identifier"));
                    item.put("Frist_Name", obj.optString("Frist_Name"));
                    item.put("Last_Name", obj.optString("Last_Name"));
                    item.put("Middle_Name", obj.optString("Middle_Name"));
                    listOfStudent.add(item);
                }

                Collections.sort(listOfStudent, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                        String firstName1 = lhs.get("Frist_Name").toLowerCase().trim();
                        String firstName2 = rhs.get("Frist_Name").toLowerCase().trim();
                        return firstName1.compareTo(firstName2);
                    }
                });

                setSpStudent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Names are first name, a space and last name; the middle name is not shown. Two students
     * differing only by middle name therefore get the same entry, and submit's indexOf picks the
     * first.
     */
    private void setSpStudent() {
        listStudent.clear();
        for (HashMap<String, String> map : listOfStudent) {
            listStudent.add(map.get("Frist_Name") + " " + map.get("Last_Name"));
        }
    }

    /**
     * Fetches every lesson note for a course, with the term, classroom and teacher query values
     * sent as 0, and turns each field's non-blank values into the suggestion lists. The lists are
     * cleared before the request, so a pending or failed request shows no suggestions left from
     * the previous course. They are cleared again on success, so a second response replaces the
     * first instead of adding to it.
     */
    private void getLessonNotesList(String couseID) {

        listTopic.clear();
        listSubTopic.clear();
        listObjectives.clear();
        listAspects.clear();
        listTeacherMate.clear();
        listTeacherAct.clear();
        listCorePoint.clear();
        listTools.clear();

        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "teacher/lesson_notelist?School_Term_Identifier=0&Course_Identifier=" + couseID + "&Classroom_Identifier=0&Teacher_Identifier=0");

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                listTopic.clear();
                listSubTopic.clear();
                listObjectives.clear();
                listAspects.clear();
                listTeacherMate.clear();
                listTeacherAct.clear();
                listCorePoint.clear();
                listTools.clear();

                // getString throws on a missing key, which stops the loop; entries taken from
                // earlier records are kept. Tools collects both the student and classroom tools of
                // each record, so one record can add two entries, and repeated values across
                // records are all kept.
                try {
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        if (getText(obj.getString("Topic")).trim().length() > 0)
                            listTopic.add(getText(obj.getString("Topic")));

                        if (getText(obj.getString("Sub_Topic")).trim().length() > 0)
                            listSubTopic.add(getText(obj.getString("Sub_Topic")));

                        if (getText(obj.getString("Lesson_Objectives")).trim().length() > 0)
                            listObjectives.add(getText(obj.getString("Lesson_Objectives")));

                        if (getText(obj.getString("Aspect")).trim().length() > 0)
                            listAspects.add(getText(obj.getString("Aspect")));

                        if (getText(obj.getString("Reference_Material")).trim().length() > 0)
                            listTeacherMate.add(getText(obj.getString("Reference_Material")));

                        if (getText(obj.getString("Teacher_Activity")).trim().length() > 0)
                            listTeacherAct.add(getText(obj.getString("Teacher_Activity")));

                        if (getText(obj.getString("Core_Points")).trim().length() > 0)
                            listCorePoint.add(getText(obj.getString("Core_Points")));

                        if (getText(obj.getString("Student_Lesson_Tools")).trim().length() > 0)
                            listTools.add(getText(obj.getString("Student_Lesson_Tools")));

                        if (getText(obj.getString("Classroom_Lesson_Tools")).trim().length() > 0)
                            listTools.add(getText(obj.getString("Classroom_Lesson_Tools")));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed request is ignored. The suggestion lists stay empty, and the icons then
            // show the no-records alert.
            @Override
            public void onFailed(String result) {
            }
        });
    }


    /**
     * Submitting goes through validateEntries first. When a signer is chosen, submit waits until
     * getSignature has fetched that signer's signature. The spinner position indexes
     * listOfSignatures directly because both carry the placeholder at index 0.
     */
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.btnsubmit) {

                if (validateEntries()) {
                    if (spAuthorisedSignature.getSelectedItemPosition() > 0) {
                        String userid = listOfSignatures.get(spAuthorisedSignature.getSelectedItemPosition()).get("User_Identifier");
                        getSignature(userid);
                    } else {
                        submit();
                    }
                }
            }
        }
    };


    /**
     * The switch binds the picker to etStartDate for the start date icon, the only view this
     * listener is attached to; mShowEndDateDialog does the same for the end date.
     */
    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment newFragment = new DatePickerFragment();
            switch (v.getId()) {
                case R.id.imgstartdate:
                    newFragment.setEditTextToDisplay(etStartDate);
                    break;
            }
            newFragment.show(UpdateLessonNotes.this.getChildFragmentManager(), null);
        }
    };

    private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment newFragment = new DatePickerFragment();
            switch (v.getId()) {
                case R.id.imgenddate:
                    newFragment.setEditTextToDisplay(etEndDate);
                    break;
            }
            newFragment.show(UpdateLessonNotes.this.getChildFragmentManager(), null);
        }
    };

    /**
     * Each suggestion icon records its tag in strField before opening the dialog, and
     * onActivityResult compares against the same tags, so a new field needs a matching branch in
     * both places. With an empty list, an alert names the field by its hint instead of opening the
     * dialog.
     */
    private View.OnClickListener popupListner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgaspect:
                    strField = "Aspect";
                    if (listAspects.size() > 0) {
                        popupDialog(listAspects);
                    } else {
                        Utils.showAlert(getActivity(), "Note", "No records for " + etAspect.getHint() + " exists");

                    }

                    break;
                case R.id.imgcorepoints:
                    strField = "CorePoints";
                    if (listCorePoint.size() > 0) {
                        popupDialog(listCorePoint);
                    } else {
                        Utils.showAlert(getActivity(), "Note", "No records for " + etCorePoints.getHint() + " exists");

                    }


                    break;

                case R.id.imgobjectives:
                    strField = "Objectives";
                    if (listObjectives.size() > 0) {
                        popupDialog(listObjectives);
                    } else {
                        Utils.showAlert(getActivity(), "Note", "No records for " + etObjectives.getHint() + " exists");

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

                case R.id.imgteacheract:
                    strField = "TeacherActivities";
                    if (listTeacherAct.size() > 0) {
                        popupDialog(listTeacherAct);
                    } else {
                        Utils.showAlert(getActivity(), "Note", "No records for " + etTeachersActivities.getHint() + " exists");

                    }

                    break;

                case R.id.imgteacherlearningmate:
                    strField = "TeacherLearnerMaterial";
                    if (listTeacherMate.size() > 0) {
                        popupDialog(listTeacherMate);
                    } else {
                        Utils.showAlert(getActivity(), "Note", "No records for " + etTeacherLearnerMaterials.getHint() + " exists");

                    }


                    break;

                case R.id.imgtools:
                    strField = "Tools";
                    if (listTools.size() > 0) {
                        popupDialog(listTools);
                    } else {
                        Utils.showAlert(getActivity(), "Note", "No records for " + etTools.getHint() + " exists");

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
     * Reads the signer list from the JSON string cached in UserPreference, with no network call.
     * getString throws when a record lacks Name, User_Identifier or
     * Authorized_Signature_Identifier. The exception is only logged and setAuthorisedSignature is
     * skipped, so the spinner keeps the resource-array adapter set in initUI.
     */
    private void getAuthorisedSignature() {
        listOfSignatures.clear();
        try {

            JSONArray array = new JSONArray(pref.getSignatureCache());

            if (array.length() > 0) {

                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> items = new HashMap<>();
                    JSONObject obj = array.getJSONObject(i);
                    items.put("Name", obj.getString("Name"));
                    items.put("User_Identifier", obj.getString("User_Identifier"));
                    items.put("Authorized_Signature_Identifier", obj.getString("Authorized_Signature_Identifier"));
                    listOfSignatures.add(items);

                }

                if (listOfSignatures.size() > 0) {
                    setAuthorisedSignature();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sorts signers by Name with String.compareTo, which is case-sensitive, so names starting with
     * capitals come before those starting with lower-case letters. The prompt is then inserted at
     * index 0 of both the display list and listOfSignatures, keeping spinner positions and list
     * indices equal. The placeholder has identifier "0" and no User_Identifier.
     */
    private void setAuthorisedSignature() {
        Collections.sort(listOfSignatures, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                String name1 = lhs.get("Name");
                String name2 = rhs.get("Name");
                return name1.compareTo(name2);
            }
        });


        List<String> list = new ArrayList<>();

        for (HashMap<String, String> map : listOfSignatures) {
            list.add(map.get("Name"));
        }
        list.add(0, strSignature[0]);
        HashMap<String, String> hash = new HashMap<>();
        hash.put("Name", strSignature[0]);
        hash.put("Authorized_Signature_Identifier", "0");
        listOfSignatures.add(0, hash);

        spAuthorisedSignature.setAdapter(spinnerAdap2(list));

        // The note's Approval_By is matched to a signer name ignoring case. With no match the
        // spinner stays on the prompt at position 0.
        for (int i = 0; i < listOfSignatures.size(); i++) {
            if (listOfSignatures.get(i).get("Name").equalsIgnoreCase(map.get("Approval_By"))) {
                spAuthorisedSignature.setSelection(i);
                break;
            }
        }
    }


    /**
     * Fetches the active signature of the chosen signer's user id within the user's school, then
     * continues to submit. A failed request shows its result as an error, and nothing is
     * submitted.
     */
    private void getSignature(String userid) {

        Map<String, String> hash = new HashMap<>();
        hash.put("url", Constant.URL + "school/authorized_signature?school_id=" + pref.getSchoolId() + "&status=active&user_id=" + userid + "&detail=1");

        new ParseController(getActivity(), ParseController.HttpMethod.GET, hash, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    JSONObject obj = array.getJSONObject(0);
                    // Kept in a field rather than passed as an argument, because submit reads it
                    // to decide whether Approver_Signature is sent. Submit is not reached, and an
                    // error is shown, if the response array is empty or lacks Signature_Content.
                    signature = obj.getString("Signature_Content");
                    submit();
                } catch (Exception e) {
                    e.printStackTrace();
                    displayErrorAlert("The authorised signature could not be loaded.");
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }


    /**
     * Checks the fields in a fixed order and stops at the first failure, showing a single toast,
     * so one problem is reported per tap. Week number, both dates, both times, topic, sub-topic,
     * aspect and objectives are required; rolls, activities, materials, tools and core points may
     * be empty. Whether the start date lies after the end date is checked later, in submit.
     */
    private boolean validateEntries() {
        boolean flag = true;

        String startdate = etStartDate.getText().toString();
        String enddate = etEndDate.getText().toString();
        String startime = etStartTime.getText().toString();
        String endtime = etEndTime.getText().toString();

        if (getText(etWeekNumber.getText().toString()).length() == 0) {
            flag = false;
            Utils.showToast(getContext(), getString(R.string.enter_week_number));
        } else if (getText(startdate).length() == 0) {
            flag = false;
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.start_date));
        } else if (getText(enddate).length() == 0) {
            flag = false;
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.end_date));
        } else if (getText(startime).length() == 0) {
            flag = false;
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.starttime));
        } else if (getText(endtime).length() == 0) {
            flag = false;
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.endtime));
        } else if (!Utils.chkUIDateIsValid(startdate)) {
            flag = false;
            Utils.showToast(getContext(), getString(R.string.datevaliderror));
            etStartDate.requestFocus();
        } else if (!Utils.chkUIDateIsValid(enddate)) {
            flag = false;
            Utils.showToast(getContext(), getString(R.string.datevaliderror));
            etEndDate.requestFocus();
        } else if (!Utils.validateTime(startime)) {
            flag = false;
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.valid_time));
            etStartTime.requestFocus();
        } else if (!Utils.validateTime(endtime)) {
            flag = false;
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.valid_time));
            etEndTime.requestFocus();
        } else if (getText(etTopic.getText().toString()).length() == 0) {
            flag = false;
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.topic));
            etTopic.requestFocus();
        } else if (getText(etSubTopic.getText().toString()).length() == 0) {
            flag = false;
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.sub_topic));
            etSubTopic.requestFocus();
        } else if (getText(etAspect.getText().toString()).length() == 0) {
            flag = false;
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.aspect));
            etAspect.requestFocus();
        } else if (getText(etObjectives.getText().toString()).length() == 0) {
            flag = false;
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.objectives));
            etObjectives.requestFocus();
        }

        return flag;
    }


    /**
     * Receives the pick from LessonNoteFieldDialog. Request code 210 matches the one set in
     * popupDialog, and the picked text comes in the "Field" extra. strField, set when the icon was
     * tapped, chooses the EditText. An unknown tag changes nothing, and a result other than
     * RESULT_OK leaves every field as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 210) {
                String strText = data.getStringExtra("Field");
                if (strField.equalsIgnoreCase("Topic"))

                {
                    etTopic.setText(strText);

                } else if (strField.equalsIgnoreCase("SubTopic")) {
                    etSubTopic.setText(strText);
                } else if (strField.equalsIgnoreCase("Aspect")) {
                    etAspect.setText(strText);
                } else if (strField.equalsIgnoreCase("Objectives")) {
                    etObjectives.setText(strText);
                } else if (strField.equalsIgnoreCase("TeacherActivities")) {
                    etTeachersActivities.setText(strText);
                } else if (strField.equalsIgnoreCase("TeacherLearnerMaterial")) {
                    etTeacherLearnerMaterials.setText(strText);
                } else if (strField.equalsIgnoreCase("Tools")) {
                    etTools.setText(strText);
                } else if (strField.equalsIgnoreCase("CorePoints")) {
                    etCorePoints.setText(strText);
                }
            }
        }
    }
}
