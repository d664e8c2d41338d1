/*
 * Runs a teacher's lesson-note entry screen. The user picks a term, a branch, one or more
 * classrooms or a single student, a course and a teacher, then fills a paged series of note forms
 * and posts them. Selection data is copied at construction from static lists on the model classes.
 * Classrooms are narrowed by branch and term, students come from Student.getStudentClassroom, and
 * lesson plans and earlier note texts arrive through asynchronous ParseController GET requests.
 * Queued notes live in listOfLessonNotes, with count marking the form on screen. Dialog results
 * return through onActivityResult, with 210 for field text and 109 for classroom selection.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.LessonNoteFieldDialog;
import com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment;
import com.telvavan.infoviewsims.dialog.TimePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LessonNoteFragment extends BaseFragment {


    /**
     * Created in onActivityCreated and null before then. It supplies the school id for the
     * lesson-plan URL and the name written into Created_By and Updated_By.
     */
    private UserPreference pref;
    private AutoCompleteTextView spBranch, spTerm, spClassroom, spSubject, spTeacher, spStudent, spWeekDay, spLessonPlan;
    private EditText etWeekNumber, etStartDate, etEndDate, etStartTime, etEndTime, etTopic, etSubTopic, etAspect, etObjectives, etTeachersActivities, etTeacherLearnerMaterials, etTools, etCorePoints,etNoOfRolls;
    private TextView tvCount, tvWeekName;
    private RadioButton rbDaily, rbWeekly;
    private LinearLayout llselections, llweek;

    private RelativeLayout relStudent,relBranch;
    private RelativeLayout relEntry;
    private Button btnClassroom;
    /**
     * listOfBranch and listBranch are parallel: the display name at index i in listBranch belongs
     * to the map at index i here, which carries Branch_Identifier. Both are new lists copied when
     * the fragment is constructed.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * Pool of classrooms for the current term. getClassroom fills it, a term pick replaces it, and
     * the branch listeners filter it into listofClassRoom, the list the dropdown and the
     * multi-select dialog actually use.
     */
    private ArrayList<ClassRoom> masterListOfClassroom = new ArrayList<>();
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>(ClassRoom.listOfClassRoom);
    /**
     * Fallback pool for a term with no entry in SchoolTerm.mapOfTermClassroom. It is a copy of the
     * static classroom list taken at construction and is never filtered by branch.
     */
    private ArrayList<ClassRoom> masterListofTermClass= new ArrayList<>(ClassRoom.listOfClassRoom);
    /**
     * Maps from the multi-select dialog, each holding Classroom_Identifier. sendData makes one
     * request per entry. It is emptied whenever setSpClassRoom rebuilds the dropdown and after the
     * last request succeeds.
     */
    private ArrayList<HashMap<String, String>> selectedClassroomID = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listofSubjects = new ArrayList<>(Course.listofSubjects);
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    /**
     * listOfLessonPlan and listOfStudent hold the full records. listLessonPlan and listStudent
     * hold the matching display strings at the same indexes, and lookups go from displayed text to
     * index to record.
     */
    private ArrayList<HashMap<String, String>> listOfLessonPlan = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<>();
    private ArrayList<Teacher> listofTeacher = new ArrayList<>(Teacher.listofTeacher);
    /**
     * Queued notes in the key format produced by getFieldsData. The paging buttons read and write
     * it at index count, and callAPI sends every entry.
     */
    private ArrayList<HashMap<String, String>> listOfLessonNotes = new ArrayList<>();
    /**
     * Each display list here is parallel to its record list, and indexOf on the dropdown text is
     * how the selected record's identifier is found. A name that appears twice therefore always
     * resolves to its first record.
     */
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listSchoolTerm = new ArrayList<>();
    private List<String> listTeacher = new ArrayList<>();
    private List<String> listSubject = new ArrayList<>();
    private List<String> listStudent = new ArrayList<>();
    private List<String> listWeekDay = new ArrayList<>();
    private List<String> listLessonPlan = new ArrayList<>();
    /**
     * Suggestion lists for the eight picker buttons. getLessonNotesList fills them after a course
     * is chosen, and listAction shows the one matching the tapped button.
     */
    private List<String> listTopic = new ArrayList<>();
    private List<String> listSubTopic = new ArrayList<>();
    private List<String> listObjectives = new ArrayList<>();
    private List<String> listAspects = new ArrayList<>();
    private List<String> listTeacherMate = new ArrayList<>();
    private List<String> listTeacherAct = new ArrayList<>();
    private List<String> listCorePoint = new ArrayList<>();
    private List<String> listTools = new ArrayList<>();

    /**
     * Only element 0 of each array is read, as a hint or as the toast shown when that selection is
     * missing.
     */
    private String[] strTerm, strClass, strSubj, strTeacher;
    /**
     * Records which field the text picker was opened for, so the 210 result in onActivityResult is
     * written into that EditText.
     */
    private String strField = "";
    /**
     * Index of the note on screen. When count equals listOfLessonNotes.size(), the form is a new
     * note not yet stored. When it is smaller, the form shows the stored note at that index.
     */
    private int count = 0;
    /**
     * The bundle may carry "map" (the selections to pre-fill) and "list" (notes to resume).
     * onActivityCreated reads them only when both keys are present.
     */
    public static LessonNoteFragment getInstance(Bundle bundle) {
        LessonNoteFragment fragment = new LessonNoteFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUI must run here so every view field exists before onActivityCreated fills the
        // dropdowns and applies the bundle.
        View rootView = inflater.inflate(R.layout.lesson_notes_plan, container, false);
        setTitle(getString(R.string.lessonnote));
        initUI(rootView);
        return rootView;


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before getLessonPlan, which reads pref.getSchoolId() while building its URL.
        pref = new UserPreference(getActivity());
        // These calls fill listClassroom, listSubject and the other display lists synchronously.
        // The bundle restore below needs them already filled, because it matches the pre-filled
        // text against them.
        getClassroom();
        getCourse();
        getTeacher();
        getTerm();
        // Asynchronous: the lesson-plan dropdown is filled only when the response arrives, after
        // this method has returned.
        getLessonPlan();

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("map") && bundle.containsKey("list")) {
                HashMap<String, String> map = (HashMap<String, String>) bundle.getSerializable("map");
                ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) bundle.getSerializable("list");
                if (map != null) {
                    spTerm.setText(map.get("School_Term"));
                    spClassroom.setText(map.get("Classroom"));
                    spStudent.setText(getText(map.get("Student")));
                    spTeacher.setText(map.get("Teacher"));
                    spSubject.setText(map.get("Course"));
                    // The classroom name is mapped to an index in listClassroom, and the same
                    // index in listofClassRoom gives the identifier. This works because
                    // setSpClassRoom builds both lists in the same order.
                    if (listClassroom.contains(spClassroom.getText().toString())) {
                        int index = listClassroom.indexOf(spClassroom.getText().toString());
                        String classID = listofClassRoom.get(index).getClassroom_identifier();
                        getStudent(classID);
                    }
                    // Restoring the course also loads the suggestion lists for that course,
                    // exactly as picking it from the dropdown would.
                    if (listSubject.contains(spSubject.getText().toString())) {
                        int indexNo = listSubject.indexOf(spSubject.getText().toString());
                        String courseID = listofSubjects.get(indexNo).get("Course_Identifier");
                        getLessonNotesList(courseID);
                    }
                }
                if (list != null) {
                    // count stays at its initial 0, so the first resumed note becomes the form on
                    // screen and the counter treats it as stored.
                    listOfLessonNotes = new ArrayList<>(list);
                    loadFields(listOfLessonNotes.get(0));

                }


            }
        }
    }

    private void initUI(View view) {
        relBranch = view.findViewById(R.id.relbranch);
        spBranch = view.findViewById(R.id.spbranch);
        ImageView imgbranch = view.findViewById(R.id.imgbranch);
        setDropdown(spBranch,imgbranch);

        spTerm = view.findViewById(R.id.spschoolterm);
        spClassroom = view.findViewById(R.id.spclassroom);
        spSubject = view.findViewById(R.id.spcourse);
        spTeacher = view.findViewById(R.id.spteacher);
        spStudent = view.findViewById(R.id.spstudent);
        spLessonPlan = view.findViewById(R.id.splessonplan);
        spWeekDay = view.findViewById(R.id.spweekdays);
        tvCount = view.findViewById(R.id.tvcount);
        tvWeekName = view.findViewById(R.id.tvtitle);
        rbDaily = view.findViewById(R.id.rbdaily);
        rbWeekly = view.findViewById(R.id.rbweekly);
        etWeekNumber = view.findViewById(R.id.etweeknumber);
        etStartDate = view.findViewById(R.id.etstartdate);
        etEndDate = view.findViewById(R.id.etenddate);
        etStartTime = view.findViewById(R.id.etstarttime);
        etEndTime = view.findViewById(R.id.etendtime);
        etTopic = view.findViewById(R.id.edttopic);
        etSubTopic = view.findViewById(R.id.edtsubtopic);
        etAspect = view.findViewById(R.id.edtaspect);
        etObjectives = view.findViewById(R.id.edtobjectives);
        etTeachersActivities = view.findViewById(R.id.edtteacheract);
        etTeacherLearnerMaterials = view.findViewById(R.id.edtteacherlearningmate);
        etTools = view.findViewById(R.id.edttools);
        etCorePoints = view.findViewById(R.id.edtcorepoints);
        etNoOfRolls = view.findViewById(R.id.etnoofrolls);
        btnClassroom = view.findViewById(R.id.btnclassroom);
        relEntry = view.findViewById(R.id.relentry);
        llselections = view.findViewById(R.id.llselection);
        llweek = view.findViewById(R.id.llweek);
        relStudent = view.findViewById(R.id.relstudent);
        // The screen opens on the selection panel. The entry panel stays hidden until the next
        // button is pressed.
        llselections.setVisibility(View.VISIBLE);
        relEntry.setVisibility(View.GONE);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strClass = getResources().getStringArray(R.array.classroom);
        strSubj = getResources().getStringArray(R.array.selectsubject);
        strTeacher = getResources().getStringArray(R.array.selectteacher);
        ImageView imgClassroom = view.findViewById(R.id.imgclassroom);
        ImageView imgCourse = view.findViewById(R.id.imgcourse);
        ImageView imgTeacher = view.findViewById(R.id.imgteacher);
        ImageView imgSchoolTerm = view.findViewById(R.id.imgschoolterm);
        ImageView imgStudent = view.findViewById(R.id.imgstudent);
        ImageView imgDays = view.findViewById(R.id.imgday);
        ImageView imgLessonPlan = view.findViewById(R.id.imglessonplan);


        setDropdown(spClassroom, imgClassroom);
        setDropdown(spSubject, imgCourse);
        setDropdown(spTeacher, imgTeacher);
        setDropdown(spTerm, imgSchoolTerm);
        setDropdown(spStudent, imgStudent);
        setDropdown(spWeekDay, imgDays);
        setDropdown(spLessonPlan, imgLessonPlan);


        spSubject.setHint(strSubj[0]);
        // Element 0 of the weekday array is used as the hint, so the loop starts at 1. With eight
        // entries, listWeekDay gets the remaining seven.
        String[] weekDays = getResources().getStringArray(R.array.weekdays);
        spWeekDay.setHint(weekDays[0]);
        for (int i = 1; i < weekDays.length; i++) {
            listWeekDay.add(weekDays[i]);
        }
        spWeekDay.setAdapter(spinnerAdap2(listWeekDay));
        spWeekDay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Keeps the heading in step with the chosen day. With week number 3 and day
                // Monday, the heading is the week label followed by " 3 (Monday)".
                if (spWeekDay.getVisibility()==View.VISIBLE) {
                    String weekTitle = getString(R.string.week) + " " + etWeekNumber.getText().toString() + " (" + spWeekDay.getText().toString() + ")";
                    tvWeekName.setText(weekTitle);
                }

            }
        });

        // Switches to the entry panel and lays it out by mode. Daily shows both the week number
        // and the weekday, with a weight sum of 2. Weekly hides the weekday, with a weight sum of
        // 1. If neither button is checked, visibility stays as it was.
        view.findViewById(R.id.btnnext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relEntry.setVisibility(View.VISIBLE);
                llselections.setVisibility(View.GONE);
                if (rbDaily.isChecked()) {
                    llweek.setWeightSum(2.0f);
                    etWeekNumber.setVisibility(View.VISIBLE);
                    spWeekDay.setVisibility(View.VISIBLE);
                }
                if (rbWeekly.isChecked()) {
                    llweek.setWeightSum(1.0f);
                    etWeekNumber.setVisibility(View.VISIBLE);
                    spWeekDay.setVisibility(View.GONE);
                }
                // Whether the weekday is visible decides the heading format. The same test drives
                // validateEntries and the week-number watcher, so it stands in for Daily mode
                // throughout.
                if (spWeekDay.getVisibility()==View.VISIBLE) {
                    String weekTitle = getString(R.string.week) + " " + etWeekNumber.getText().toString() + " (" + spWeekDay.getText().toString() + ")";
                    tvWeekName.setText(weekTitle);
                } else {
                    String weekTitle = getString(R.string.week) + " " + etWeekNumber.getText().toString();
                    tvWeekName.setText(weekTitle);
                }

            }
        });

        // Only swaps panels back. Queued notes, count and field contents are kept.
        view.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relEntry.setVisibility(View.GONE);
                llselections.setVisibility(View.VISIBLE);
            }
        });

        // The date picker is handed the EditText it writes into. The start and end date and time
        // buttons each follow this pattern with their own field.
        view.findViewById(R.id.imgstartdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment dialogFragment = new DatePickerFragment();
                ((DatePickerFragment) dialogFragment).setEditTextToDisplay(etStartDate);
                dialogFragment.show(getChildFragmentManager(), null);
            }
        });

        view.findViewById(R.id.imgenddate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment dialogFragment = new DatePickerFragment();
                ((DatePickerFragment) dialogFragment).setEditTextToDisplay(etEndDate);
                dialogFragment.show(getChildFragmentManager(), null);
            }
        });

        view.findViewById(R.id.imgstarttime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment dialogFragment = new TimePickerFragment();
                ((TimePickerFragment) dialogFragment).setEditTextToDisplay(etStartTime);
                dialogFragment.show(getChildFragmentManager(), null);
            }
        });

        view.findViewById(R.id.imgendtime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment dialogFragment = new TimePickerFragment();
                ((TimePickerFragment) dialogFragment).setEditTextToDisplay(etEndTime);
                dialogFragment.show(getChildFragmentManager(), null);
            }
        });

        // Opens the multi-select classroom dialog. Any fragment already tagged "dialog" is removed
        // in the same transaction, so two dialogs do not stack.
        btnClassroom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Each classroom becomes a map with its name, identifier and an ischecked flag
                // taken from ClassRoom status. A null status counts as "false", so classrooms
                // never marked start unchecked.
                ArrayList<HashMap<String, String>> map = new ArrayList<>();
                for (ClassRoom item : listofClassRoom) {
                    HashMap<String, String> hm = new HashMap<>();
                    hm.put("Classroom_Name", item.getClassroom_Name());
                    hm.put("Classroom_Identifier", item.getClassroom_identifier());
                    if (item.getStatus() != null) {
                        hm.put("ischecked", item.getStatus());
                    } else {
                        hm.put("ischecked", "false");
                    }

                    map.add(hm);
                }
                DialogFragment dialogFragment = SelectMultipleClassRoomDialogFragment.newInstance();
                // The list reaches the dialog through a static field set before show. The result
                // comes back to onActivityResult with request code 109 through the target
                // fragment.
                SelectMultipleClassRoomDialogFragment.listofClassRoom1 = map;
                dialogFragment.setTargetFragment(LessonNoteFragment.this, 109);
                dialogFragment.show(ft, "dialog");
            }
        });
        // Submit stores the form the same way next does (append when new, overwrite at count) and
        // then sends all queued notes.
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Traced: with an empty queue the form becomes note 0. With count equal to size it
                // is appended, and with count below size it overwrites that index. All three paths
                // then call sendData, whose requests finish later.
                if (validateEntries()) {
                    if (listOfLessonNotes.size() == 0) {
                        listOfLessonNotes.add(getFieldsData());
                        sendData();
                    } else {
                        if (count == listOfLessonNotes.size()) {
                            listOfLessonNotes.add(getFieldsData());
                        } else if (count < listOfLessonNotes.size()) {
                            listOfLessonNotes.set(count, getFieldsData());
                        }
                        sendData();
                    }

                    // Computed as soon as the requests start. It shows the pre-send state, for
                    // example "2/2" after appending a second note, until a success callback resets
                    // the screen.
                    String counttext = (count + 1) + "/" + listOfLessonNotes.size();
                    tvCount.setText(counttext);
                }

            }
        });

        // At count 0 nothing moves. When the form is an unsaved new note (count equal to size),
        // the last stored note is loaded without validating or storing the form, so its text is
        // dropped. Otherwise the form must validate, is saved at count, and the previous note is
        // loaded. For example, size 3 and count 2 saves index 2 and loads index 1.
        view.findViewById(R.id.imgprevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (count == 0 || count >= listOfLessonNotes.size()) {
                    // Reached when count is 1 and the queue holds one note. count is then equal to
                    // size, so this is the unsaved-form case, and stored note 0 is loaded.
                    if (count == 1) {
                        loadFields(listOfLessonNotes.get(count - 1));
                        count = 0;
                    } else if (count != 0 && count == listOfLessonNotes.size()) {
                        loadFields(listOfLessonNotes.get(count - 1));
                        count = count - 1;
                    }
                }
                else {
                    if (validateEntries()) {
                        listOfLessonNotes.set(count, getFieldsData());
                        count = count - 1;
                        loadFields(listOfLessonNotes.get(count));
                    }
                }

                if (spWeekDay.getVisibility()==View.VISIBLE) {
                    String weekTitle = getString(R.string.week) + " " + etWeekNumber.getText().toString() + " (" + spWeekDay.getText().toString() + ")";
                    tvWeekName.setText(weekTitle);
                } else {
                    String weekTitle = getString(R.string.week) + " " + etWeekNumber.getText().toString();
                    tvWeekName.setText(weekTitle);
                }

                // The denominator is at least 1, so an empty queue reads "1/1" rather than "1/0".
                String counttext = (count + 1) + "/" + (listOfLessonNotes.size() == 0 ? 1 : listOfLessonNotes.size());
                tvCount.setText(counttext);


            }
        });

        view.findViewById(R.id.imgnext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every path stores the validated form at count, appending when count equals size,
                // then advances count and clears the form. For example, size 3 and count 3 appends
                // to size 4, sets count to 4 and leaves a blank form.
                if (validateEntries()) {
                    if (listOfLessonNotes.size() == 0) {
                        listOfLessonNotes.add(getFieldsData());
                        count = count + 1;
                        clearFields();
                    } else if (count == listOfLessonNotes.size()) {
                        listOfLessonNotes.add(getFieldsData());
                        count = count + 1;
                        clearFields();
                    } else if (count < listOfLessonNotes.size()) {
                        listOfLessonNotes.set(count, getFieldsData());
                        count = count + 1;
                        clearFields();
                    }
                    // If the new count still points at a stored note, that note replaces the
                    // cleared form. For example, size 3 and count 1 saves index 1, then loads
                    // index 2.
                    if (count < listOfLessonNotes.size()) {
                        loadFields(listOfLessonNotes.get(count));
                    }
                    if (spWeekDay.getVisibility()==View.VISIBLE) {
                        String weekTitle = getString(R.string.week) + " " + etWeekNumber.getText().toString() + " (" + spWeekDay.getText().toString() + ")";
                        tvWeekName.setText(weekTitle);
                    } else {
                        String weekTitle = getString(R.string.week) + " " + etWeekNumber.getText().toString();
                        tvWeekName.setText(weekTitle);
                    }

                    // When count has reached size, the blank form is counted as one more note. For
                    // example, size 4 and count 4 shows "5/5", while size 4 and count 2 shows
                    // "3/4".
                    String counttext = (count + 1) + "/" + (listOfLessonNotes.size() == count ? listOfLessonNotes.size() + 1 : listOfLessonNotes.size());
                    tvCount.setText(counttext);
                }
            }
        });

        // Cancel removes a stored note. At count 0 the form is only cleared and stored notes stay.
        // When count == size the form is a new unsaved note: it is dropped and the last stored
        // note is loaded.
        view.findViewById(R.id.imgcancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (count == 0 || count >= listOfLessonNotes.size()) {
                    if (count == 1) {
                        count = 0;
                        loadFields(listOfLessonNotes.get(count));
                    } else if (count != 0 && count == listOfLessonNotes.size()) {
                        count = count - 1;
                        loadFields(listOfLessonNotes.get(count));
                    } else if (count == 0) {
                        clearFields();
                    }
                }
                else {
                    // A stored note in the middle of the queue is removed and the one before it is
                    // shown. For example, size 3 and count 1 removes index 1, leaving size 2, then
                    // loads index 0.
                    listOfLessonNotes.remove(count);
                    count = count - 1;
                    loadFields(listOfLessonNotes.get(count));
                }

                if (spWeekDay.getVisibility()==View.VISIBLE) {
                    String weekTitle = getString(R.string.week) + " " + etWeekNumber.getText().toString() + " (" + spWeekDay.getText().toString() + ")";
                    tvWeekName.setText(weekTitle);
                } else {
                    String weekTitle = getString(R.string.week) + " " + etWeekNumber.getText().toString();
                    tvWeekName.setText(weekTitle);
                }

                String counttext = (count + 1) + "/" + (listOfLessonNotes.size() == 0 ? 1 : listOfLessonNotes.size());
                tvCount.setText(counttext);

            }
        });

        // All eight picker buttons share one listener, which tells them apart by view id.
        view.findViewById(R.id.imgtopic).setOnClickListener(listAction);
        view.findViewById(R.id.imgsubtopic).setOnClickListener(listAction);
        view.findViewById(R.id.imgaspect).setOnClickListener(listAction);
        view.findViewById(R.id.imgobjectives).setOnClickListener(listAction);
        view.findViewById(R.id.imgteacheract).setOnClickListener(listAction);
        view.findViewById(R.id.imgteacherlearningmate).setOnClickListener(listAction);
        view.findViewById(R.id.imgtools).setOnClickListener(listAction);
        view.findViewById(R.id.imgcorepoints).setOnClickListener(listAction);
        etWeekNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // In Daily mode, a non-empty week number is copied into every queued note.
                // loadFields and clearFields also set this text, so loading a note in Daily mode
                // spreads its week number to all notes. Clearing writes nothing, because the text
                // is then empty.
                if (editable.toString().length() > 0) {
                    if (spWeekDay.getVisibility()==View.VISIBLE) {
                        setDailyWeekNumber(editable.toString());
                    }
                }
                if (spWeekDay.getVisibility()==View.VISIBLE) {
                    String weekTitle = getString(R.string.week) + " " + etWeekNumber.getText().toString() + " (" + spWeekDay.getText().toString() + ")";
                    tvWeekName.setText(weekTitle);
                } else {
                    String weekTitle = getString(R.string.week) + " " + etWeekNumber.getText().toString();
                    tvWeekName.setText(weekTitle);
                }
            }
        });

        // The branch row is made visible only when at least one branch exists.
        if (listOfBranch.size()>0){
            relBranch.setVisibility(View.VISIBLE);
        }
        spBranch.setAdapter(spinnerAdap2(listBranch));
        // With a single branch its name is filled in at once. Neither the item-click listener nor
        // the text watcher below is involved here, so the classroom list is not narrowed by this
        // step.
        if (listBranch.size()==1){
            spBranch.setText(listBranch.get(0));
        }

        // A branch pick clears the classroom, the student and the student dropdown. It then keeps
        // the classrooms from the current pool whose branch identifier matches, ignoring case, and
        // rebuilds the classroom dropdown.
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                spClassroom.setText("");
                spStudent.setText("");
                listOfStudent.clear();
                listStudent.clear();
                spStudent.setAdapter(spinnerAdap2(listStudent));
                String selBranch = spBranch.getText().toString();
                // The index is found before the contains check, so the branch name must match
                // listBranch exactly. It always does when chosen from the dropdown.
                int branchIndex = listBranch.indexOf(selBranch);
                String branch_identifier = listOfBranch.get(branchIndex).get("Branch_Identifier");
                if (listBranch.contains(selBranch)) {
                    listofClassRoom.clear();
                    for (ClassRoom item : masterListOfClassroom) {
                        if (branch_identifier.equalsIgnoreCase(item.getBranch_identifier())) {
                            listofClassRoom.add(item);
                        }
                    }
                    // Sorting by lowercased, trimmed name sets the order that setSpClassRoom
                    // copies into listClassroom. That keeps the display index and the ClassRoom
                    // index aligned.
                    Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
                        @Override
                        public int compare(ClassRoom classRoom, ClassRoom t1) {
                            return classRoom.getClassroom_Name().toLowerCase().trim().compareTo(t1.getClassroom_Name().toLowerCase().trim());
                        }
                    });
                    setSpClassRoom();
                }
            }
        });

        // Deleting the branch text undoes the branch filter. The whole current pool comes back,
        // sorted by name, and the student list is emptied.
        spBranch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().length() == 0) {
                    listOfStudent.clear();
                    listStudent.clear();
                    spStudent.setAdapter(spinnerAdap2(listStudent));
                    listofClassRoom.clear();
                    listofClassRoom = new ArrayList<>(masterListOfClassroom);
                    Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
                        @Override
                        public int compare(ClassRoom classRoom, ClassRoom t1) {
                            return classRoom.getClassroom_Name().toLowerCase().trim().compareTo(t1.getClassroom_Name().toLowerCase().trim());
                        }
                    });
                    setSpClassRoom();
                }

            }
        });
    }

    /**
     * strField is set before the picker opens so the result lands in the right field. The
     * suggestion lists fill only after a course is chosen, so until then each button shows the "No
     * records" alert built from that field's hint.
     */
    private View.OnClickListener listAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgtopic:
                    strField = "Topic";
                    if (listTopic.size() > 0) {
                        popupDialog(listTopic);
                    } else {
                        Utils.showAlert(getActivity(), "Note", "No records for " + etTopic.getHint() + " exists");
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

                case R.id.imgaspect:
                    strField = "Aspect";
                    if (listAspects.size() > 0) {
                        popupDialog(listAspects);
                    } else {
                        Utils.showAlert(getActivity(), "Note", "No records for " + etAspect.getHint() + " exists");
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

                case R.id.imgcorepoints:
                    strField = "CorePoints";
                    if (listCorePoint.size() > 0) {
                        popupDialog(listCorePoint);
                    } else {
                        Utils.showAlert(getActivity(), "Note", "No records for " + etCorePoints.getHint() + " exists");
                    }
                    break;
            }
        }
    };
    /**
     * Same remove-then-show pattern as the classroom dialog. The suggestions reach the dialog
     * through a static field, and request code 210 routes the chosen text back to
     * onActivityResult.
     */
    private void popupDialog(List<String> list) {
        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment dialogFragment = new LessonNoteFieldDialog();
        LessonNoteFieldDialog.list = list;
        dialogFragment.setTargetFragment(LessonNoteFragment.this, 210);
        dialogFragment.show(ft, "dialog");
    }

    /**
     * The branch-filtered classrooms become both the visible list and the master pool. Branch and
     * term listeners later derive the visible list from that pool.
     */
    private void getClassroom() {
        listofClassRoom = new ArrayList<>(ClassRoom.filterBranch(listOfBranch));
        masterListOfClassroom = new ArrayList<>(listofClassRoom);
        setSpClassRoom();
    }

    /**
     * getTeacher, getCourse and getTerm only build dropdowns from lists copied at construction. No
     * request is made.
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

    private void getLessonPlan() {
        listOfLessonPlan.clear();
        listLessonPlan.clear();
        HashMap map = new HashMap<>();
        // Only the school identifier varies. The other filters are sent as 0 or empty, with
        // Detail=list, so every plan for the school is requested.
        map.put("url", Constant.URL + "teacher/lesson_plan?School_Identifier=" + pref.getSchoolId() + "&Teacher_Identifier=0&Course_Identifier=0&Classroom_Identifier=0&Student_Identifier=0&Plan_Status=&Visibility=0&Detail=list");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String strJSON) {
                // Ignores a response that arrives after the fragment has been detached, which
                // would otherwise touch views and resources it no longer owns.
                if (isAdded()) {
                    listOfLessonPlan.clear();
                    listLessonPlan.clear();
                    try {
                        JSONArray jArray = new JSONArray(strJSON);
                        for (int i = 0; i < jArray.length(); i++) {
                            // getString throws when a key is absent. The catch below then ends
                            // parsing, and setLessonPlan is skipped, so the dropdown keeps its
                            // previous contents.
                            JSONObject jObject = jArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Teacher_Lesson_Plan_Identifier", jObject.getString("Teacher_Lesson_Plan_Identifier"));
                            map.put("Topic", jObject.getString("Topic"));
                            map.put("Sub_Topic", jObject.getString("Sub_Topic"));
                            listOfLessonPlan.add(map);
                        }
                        // String.compareTo is case-sensitive, so uppercase letters sort before
                        // lowercase ones: "Zoology" comes before "algebra".
                        Collections.sort(listOfLessonPlan, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> stringStringHashMap, HashMap<String, String> t1) {
                                String str1 = stringStringHashMap.get("Topic");
                                String str2 = t1.get("Topic");
                                return str1.compareTo(str2);
                            }
                        });
                        setLessonPlan();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            // A failed request leaves the plan lists as cleared above, so the dropdown stays
            // empty.
            @Override
            public void onFailed(String strJSON) {

            }
        });


    }

    /**
     * Only the topic is shown. Choosing a plan fills both the topic and the subtopic fields. With
     * two plans sharing a topic, indexOf finds the first in sorted order, so its subtopic is
     * always the one used.
     */
    private void setLessonPlan() {
        listLessonPlan.clear();
        for (HashMap<String, String> item : listOfLessonPlan) {
            listLessonPlan.add(item.get("Topic"));
        }
        spLessonPlan.setAdapter(spinnerAdap2(listLessonPlan));
        spLessonPlan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (listLessonPlan.contains(spLessonPlan.getText().toString())) {
                    String topic = listOfLessonPlan.get(listLessonPlan.indexOf(spLessonPlan.getText().toString())).get("Topic");
                    String subTopic = listOfLessonPlan.get(listLessonPlan.indexOf(spLessonPlan.getText().toString())).get("Sub_Topic");
                    etTopic.setText(topic);
                    etSubTopic.setText(subTopic);
                }

            }
        });
    }

    /**
     * Checks run in a fixed order, and the first failure shows a toast and returns false. Teacher
     * activities, materials, tools, core points and the number of rolls are never required. The
     * weekday is checked only while it is visible, and it must match a listed day exactly.
     */
    private boolean validateEntries() {
        String startdate = etStartDate.getText().toString();
        String enddate = etEndDate.getText().toString();
        String starttime = etStartTime.getText().toString();
        String endtime = etEndTime.getText().toString();

        if (getText(etWeekNumber.getText().toString()).length()==0) {
            Utils.showToast(getContext(), getString(R.string.enter_week_number));
            return false;
        } else if (spWeekDay.getVisibility() == View.VISIBLE && !listWeekDay.contains(spWeekDay.getText().toString())) {
            Utils.showToast(getContext(), spWeekDay.getHint().toString());
            return false;
        } else if (getText(startdate).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.start_date));
            return false;
        }  else if (getText(enddate).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.end_date));
            return false;
        }  else if (getText(starttime).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.starttime));
            return false;
        }  else if (getText(endtime).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.endtime));
            return false;
        } else if (!Utils.chkUIDateIsValid(startdate)) {
            Utils.showToast(getContext(), getString(R.string.datevaliderror));
            etStartDate.requestFocus();
            return false;
        } else if (!Utils.chkUIDateIsValid(enddate)) {
            Utils.showToast(getContext(), getString(R.string.datevaliderror));
            etEndDate.requestFocus();
            return false;
        } else if (!Utils.validateTime(starttime)) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.valid_time));
            etStartTime.requestFocus();
            return false;
        } else if (!Utils.validateTime(endtime)) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.valid_time));
            etEndTime.requestFocus();
            return false;
        } else if (getText(etTopic.getText().toString()).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.topic));
            etTopic.requestFocus();
            return false;
        } else if (getText(etSubTopic.getText().toString()).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.sub_topic));
            etSubTopic.requestFocus();
            return false;
        } else if (getText(etAspect.getText().toString()).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.aspect));
            etAspect.requestFocus();
            return false;
        } else if (getText(etObjectives.getText().toString()).length() == 0) {
            Utils.showToast(getContext(), getString(R.string.enter) + " " + getString(R.string.objectives));
            etObjectives.requestFocus();
            return false;
        }
        else if (rbDaily.isChecked()) {
            // In Daily mode the two dates, parsed as dd/MM/yyyy, must be the same day. A start of
            // one day with an end of the next fails the before test and is rejected.
            try {
                SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy");
                Date stDate = sd.parse(startdate);
                Date edDate = sd.parse(enddate);
                if (stDate.before(edDate)) {
                    Utils.showToast(getContext(), "Start and End date must be the same");
                    return false;
                } else if (stDate.after(edDate)) {
                    Utils.showToast(getContext(), "Start and End date must be the same");
                    return false;
                } else {
                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return true;
        }
        // Reached only when date parsing throws in Daily mode, so an unparseable date also counts
        // as invalid.
        return false;
    }

    /**
     * Writes the week number into each queued map in place, overwriting any value stored by
     * getFieldsData.
     */
    private void setDailyWeekNumber(String weeknumber) {
        for (int i = 0; i < listOfLessonNotes.size(); i++) {
            HashMap<String, String> map = listOfLessonNotes.get(i);
            map.put("WeekNumber", weeknumber);
            listOfLessonNotes.set(i, map);
        }
    }

    private void sendData() {
        // The selection panel is shown before the checks, so a missing term, course or teacher is
        // reported with the matching field in view.
        llselections.setVisibility(View.VISIBLE);
        relEntry.setVisibility(View.GONE);
        // Term, course and teacher must each match a dropdown entry exactly. Classroom and student
        // are optional: with neither chosen, one request is sent with no classroom or student
        // identifier.
        if (!listSchoolTerm.contains(spTerm.getText().toString())) {
            Utils.showToast(getActivity(), strTerm[0]);
            spTerm.requestFocus();
        }  else if (!listSubject.contains(spSubject.getText().toString())) {
            Utils.showToast(getActivity(), strSubj[0]);
            spSubject.requestFocus();
        } else if (!listTeacher.contains(spTeacher.getText().toString())) {
            Utils.showToast(getActivity(), strTeacher[0]);
            spTeacher.requestFocus();
        }  else {
            // One request per selected classroom. For example, with three classrooms callAPI runs
            // for indexes 0, 1 and 2, and each request carries the full note list.
            if (selectedClassroomID.size()>0) {
                for (int i =0;i<selectedClassroomID.size();i++) {
                    callAPI(i);
                }
            }
            else {
                callAPI(0);
            }
        }
    }

    private void callAPI(int classIndex){
        try {
            String student = spStudent.getText().toString();
            JSONObject jObject = new JSONObject();
            // Each identifier is found by looking up the display text's index and then the record
            // at that index. If Integer.valueOf fails on a non-numeric identifier, the outer catch
            // stops this call and no request is sent.
            jObject.put("Teacher_Identifier", Integer.valueOf(listofTeacher.get(listTeacher.indexOf(spTeacher.getText().toString())).getTeacher_Identifier()));
            jObject.put("Course_Identifier", Integer.valueOf(listofSubjects.get(listSubject.indexOf(spSubject.getText().toString())).get("Course_Identifier")));
            jObject.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(listSchoolTerm.indexOf(spTerm.getText().toString())).get("School_Term_Identifier")));
            // A student that matches a dropdown entry takes precedence. The body then carries
            // Student_Identifier and no Classroom_Identifier, even when classrooms are selected.
            if (listStudent.contains(student)) {
                jObject.put("Student_Identifier", Integer.valueOf(listOfStudent.get(listStudent.indexOf(student)).get("Student_Identifier")));
            } else if (selectedClassroomID.size()>0) {
                jObject.put("Classroom_Identifier", Integer.valueOf(selectedClassroomID.get(classIndex).get("Classroom_Identifier")));
            }

            JSONArray noteArray = new JSONArray();
            for (HashMap<String, String> map : listOfLessonNotes) {
                JSONObject noteObject = new JSONObject();
                // Dates are stored in the form's display format and converted by
                // Utils.sendDateToApi only here, when the body is built.
                noteObject.put("Start_Date", Utils.sendDateToApi(map.get("Start_Date")));
                noteObject.put("End_Date", Utils.sendDateToApi(map.get("End_Date")));
                noteObject.put("Start_Time", map.get("Start_Time"));
                noteObject.put("End_Time", map.get("End_Time"));
                noteObject.put("Num_Of_Rolls", map.get("Num_Of_Rolls"));
                noteObject.put("Lesson_Objectives", map.get("Objectives"));
                noteObject.put("Teacher_Activity", map.get("TeacherLearnerAct"));
                noteObject.put("Aspect", map.get("Aspect"));
                noteObject.put("Topic", map.get("Topic"));
                noteObject.put("Sub_Topic", map.get("Subtopic"));
                noteObject.put("Core_Points", map.get("CorePoints"));
                // Both author fields take the current user's name from preferences, whether the
                // note is new or resumed.
                noteObject.put("Created_By", pref.getName());
                noteObject.put("Updated_By", pref.getName());
                noteObject.put("Lesson_Note_Status", map.get("Lesson_Note_Status"));
                noteObject.put("Reference_Material", map.get("TeacherLearnerMate"));
                noteObject.put("Teacher_Lesson_Category", map.get("Lesson_Category"));
                noteObject.put("Teacher_Lesson_Status", map.get("Lesson_Status"));

                // Only one of the two key sets is added: the student keys when a student matches,
                // the classroom keys when classrooms are selected, and neither otherwise.
                // Materials, category and status also go into the Teacher_ and Reference_ keys
                // above.
                if (listStudent.contains(student)) {
                    noteObject.put("Student_Lesson_Materials", map.get("TeacherLearnerMate"));
                    noteObject.put("Student_Lesson_Tools", map.get("Tools"));
                    noteObject.put("Student_Lesson_Week_Number", map.get("WeekNumber"));
                    noteObject.put("Student_Lesson_Category", map.get("Lesson_Category"));
                    noteObject.put("Student_Lesson_Status", map.get("Lesson_Status"));
                } else if (selectedClassroomID.size()>0) {
                    noteObject.put("Classroom_Lesson_Materials", map.get("TeacherLearnerMate"));
                    noteObject.put("Classroom_Lesson_Tools", map.get("Tools"));
                    noteObject.put("Classroom_Lesson_Week_Number", map.get("WeekNumber"));
                    noteObject.put("Classroom_Lesson_Category", map.get("Lesson_Category"));
                    noteObject.put("Classroom_Lesson_Status", map.get("Lesson_Status"));
                }
                noteArray.put(noteObject);
            }
            jObject.put("Lesson_Notes", noteArray);
            HashMap map = new HashMap<>();
            map.put("url", Constant.URL + "teacher/lesson_notes");
            map.put("body", jObject.toString());
            // Only the last request (or the single one when no classroom is selected) resets the form
            final boolean isLastCall = classIndex >= selectedClassroomID.size() - 1;
            // Worked: with three classrooms, the limit is 3 - 1 = 2, so only index 2 resets the
            // form. With none selected, the limit is 0 - 1 = -1, so the single call at index 0
            // resets it.
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String strJSON) {
                    if (isLastCall){
                        displaySuccessAlert(strJSON);
                        clearFields();
                        // Queued notes, count, term, classroom, student, course and the classroom
                        // selection all return to their starting state. The branch and teacher
                        // fields are left as they were.
                        listOfLessonNotes.clear();
                        count = 0;
                        spTerm.setText("");
                        spClassroom.setText("");
                        spStudent.setText("");
                        spSubject.setText("");
                        selectedClassroomID.clear();
                        btnClassroom.setText(getString(R.string.selectclassroom));
                        // Clearing the ClassRoom status flags makes the next multi-select dialog
                        // open with nothing checked.
                        resetClassroom();

                        relEntry.setVisibility(View.GONE);
                        llselections.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailed(String strJSON) {
                    // Each failed request shows its own error alert, and the form and queue are
                    // kept. With several classrooms, one request can fail while others succeed.
                    displayErrorAlert(strJSON);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each rebuild resets the classroom button text and the multi-select choice, so a branch or
     * term change always discards previously selected classrooms.
     */
    private void setSpClassRoom() {
        btnClassroom.setText(getString(R.string.selectclassroom));
        selectedClassroomID.clear();
        listClassroom.clear();
        // With an empty list, listClassroom is cleared but the adapter and the click listener are
        // left as they were.
        if (listofClassRoom != null && listofClassRoom.size() != 0) {
            for (ClassRoom item : listofClassRoom) {
                listClassroom.add(item.getClassroom_Name());
            }
            spClassroom.setAdapter(spinnerAdap2(listClassroom));
            spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Typed text that matches no classroom clears the student dropdown instead of
                    // loading students.
                    if (listClassroom.contains(spClassroom.getText().toString())) {
                        int index = listClassroom.indexOf(spClassroom.getText().toString());
                        String classID = listofClassRoom.get(index).getClassroom_identifier();
                        getStudent(classID);
                    } else {
                        listStudent.clear();
                        spStudent.setAdapter(spinnerAdap2(listStudent));
                    }
                }
            });

        }
    }

    /**
     * Sets every visible classroom's status to "false" so the dialog's ischecked flags start
     * unchecked. Only listofClassRoom is touched, not the master pools.
     */
    private void resetClassroom() {
        for (int i =0;i<listofClassRoom.size();i++) {
            ClassRoom obj = listofClassRoom.get(i);
            obj.setStatus("false");
            listofClassRoom.set(i,obj);
        }
    }

    private void getStudent(String classID) {
        listOfStudent.clear();
        listStudent.clear();
        try {
            // The student data is parsed from the JSON array string returned for the classroom.
            // optString gives an empty string for a missing key instead of throwing.
            JSONArray jArray = new JSONArray(Student.getStudentClassroom(classID));
            listOfStudent.clear();
            listStudent.clear();
            // An empty array leaves the student adapter unchanged, although both student lists
            // have already been cleared above.
            if (jArray.length() > 0) {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = jArray.optJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Classroom_Name", jObject.optString("Classroom_Name"));
                    map.put("Student_Identifier", jObject.optString("Student_Identifier"));
                    map.put("Frist_Name", jObject.optString("Frist_Name"));
                    map.put("Last_Name", jObject.optString("Last_Name"));
                    map.put("Middle_Name", jObject.optString("Middle_Name"));
                    listOfStudent.add(map);
                }
                // Students are ordered by lowercased, trimmed first name under the key Frist_Name.
                // setSpStudent builds its display list in this order, which keeps the indexes
                // aligned with listOfStudent.
                Collections.sort(listOfStudent, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> stringStringHashMap, HashMap<String, String> t1) {
                        String name1 = stringStringHashMap.get("Frist_Name").toLowerCase().trim();
                        String name2 = t1.get("Frist_Name").toLowerCase().trim();
                        return name1.compareTo(name2);
                    }
                });
                setSpStudent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSpStudent() {
        listStudent.clear();
        for (HashMap<String, String> item : listOfStudent) {
            // The display text is first and last name separated by one space. callAPI looks up the
            // student by this exact string.
            listStudent.add(item.get("Frist_Name") + " " + item.get("Last_Name"));
        }
        spStudent.setAdapter(spinnerAdap2(listStudent));
    }

    private void setSchoolTermSpinner() {
        listSchoolTerm.clear();
        if (listOfSchoolTerm != null && listOfSchoolTerm.size() != 0) {
            for (HashMap<String, String> item : listOfSchoolTerm) {
                listSchoolTerm.add(item.get("Term_Name"));
            }

            spTerm.setAdapter(spinnerAdap2(listSchoolTerm));
            // Replaces the classroom pool with the picked term's classrooms. A term with no entry
            // in the map falls back to the list copied at construction. The branch filter is then
            // applied again and the classroom dropdown rebuilt.
            spTerm.setOnItemClickListener((adapterView, view, i, l) -> {
                if (listSchoolTerm.contains(spTerm.getText().toString())) {
                    int index = listSchoolTerm.indexOf(spTerm.getText().toString());
                    String schoolID = listOfSchoolTerm.get(index).get("School_Term_Identifier");
                    List listTermClass = SchoolTerm.mapOfTermClassroom.get(schoolID);
                    if (listTermClass !=null) {
                        masterListOfClassroom = new ArrayList<>(ClassRoom.filterClassRoomTerm(listTermClass));
                        // The classroom text is cleared only when the term has at least one
                        // classroom. A term mapped to an empty list keeps the typed classroom
                        // text.
                        if (listTermClass.size()>0){
                            spClassroom.setText("");
                        }
                    }
                   else {
                        masterListOfClassroom = new ArrayList<>(masterListofTermClass);
                    }
                    String selBranch = spBranch.getText().toString();
                    if (listBranch.contains(selBranch)) {
                        int branchIndex = listBranch.indexOf(selBranch);
                        String branchID = listOfBranch.get(branchIndex).get("Branch_Identifier");
                        // With a recognised branch, only that branch's classrooms from the new
                        // pool stay visible. Otherwise the whole pool is shown.
                        listofClassRoom = ClassRoom.filterBranchById(masterListOfClassroom,branchID);
                    }
                    else {
                        listofClassRoom = new ArrayList<>(masterListOfClassroom);
                    }
                    setSpClassRoom();

                }
            });
        }
    }

    /**
     * No click listener is set here. The teacher is resolved only in callAPI, by the index of the
     * typed name.
     */
    private void setSpTeacher() {
        listTeacher.clear();
        if (listofTeacher != null && listofTeacher.size() != 0) {
            for (Teacher item : listofTeacher) {
                listTeacher.add(item.getFrist_Name() + " " + item.getLast_Name());
            }

            spTeacher.setAdapter(spinnerAdap2(listTeacher));
        }
    }

    private void setSpSubject() {
        listSubject.clear();
        if (listofSubjects != null && listofSubjects.size() > 0) {
            for (HashMap<String, String> item : listofSubjects) {
                listSubject.add(item.get("Name"));
            }

            // Choosing a course loads that course's past note texts into the picker suggestion
            // lists.
            spSubject.setAdapter(spinnerAdap2(listSubject));
            spSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (listSubject.contains(spSubject.getText().toString())) {
                        int index = listSubject.indexOf(spSubject.getText().toString());
                        String subID = listofSubjects.get(index).get("Course_Identifier");
                        getLessonNotesList(subID);
                    }

                }
            });
        }
    }

    private void getLessonNotesList(String subjectId) {
        // The lists are cleared before the request so suggestions from the previous course cannot
        // be offered while the new ones load. They are cleared again on success, in case another
        // load added entries meanwhile.
        listTopic.clear();
        listSubTopic.clear();
        listObjectives.clear();
        listAspects.clear();
        listTeacherMate.clear();
        listTeacherAct.clear();
        listCorePoint.clear();
        listTools.clear();
        HashMap map = new HashMap<>();
        // Only the course identifier filters the request. Term, classroom and teacher are sent as
        // 0.
        map.put("url", Constant.URL + "teacher/lesson_notelist?School_Term_Identifier=0&Course_Identifier=" + subjectId + "&Classroom_Identifier=0&Teacher_Identifier=0");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String strJSON) {
                listTopic.clear();
                listSubTopic.clear();
                listObjectives.clear();
                listAspects.clear();
                listTeacherMate.clear();
                listTeacherAct.clear();
                listCorePoint.clear();
                listTools.clear();
                try {
                    JSONArray jArray = new JSONArray(strJSON);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObject = jArray.getJSONObject(i);

                        // Blank values are skipped, while duplicates and untrimmed text are kept.
                        // A missing key makes getString throw, the catch ends the loop, and the
                        // lists keep what was parsed before that record.
                        if (getText(jObject.getString("Topic")).trim().length()>0) {
                            listTopic.add(getText(jObject.getString("Topic")));

                        }
                        if (getText(jObject.getString("Sub_Topic")).trim().length()>0) {
                            listSubTopic.add(getText(jObject.getString("Sub_Topic")));

                        }
                        if (getText(jObject.getString("Lesson_Objectives")).trim().length()>0) {
                            listObjectives.add(getText(jObject.getString("Lesson_Objectives")));

                        }
                        if (getText(jObject.getString("Aspect")).trim().length()>0) {
                            listAspects.add(getText(jObject.getString("Aspect")));

                        }
                        if (getText(jObject.getString("Reference_Material")).trim().length()>0) {
                            listTeacherMate.add(getText(jObject.getString("Reference_Material")));

                        }
                        if (getText(jObject.getString("Teacher_Activity")).trim().length()>0) {
                            listTeacherAct.add(getText(jObject.getString("Teacher_Activity")));

                        }
                        if (getText(jObject.getString("Core_Points")).trim().length()>0) {
                            listCorePoint.add(getText(jObject.getString("Core_Points")));

                        }
                        // Tools are gathered from both the student and the classroom tool keys, so
                        // one record can add two entries.
                        if (getText(jObject.getString("Student_Lesson_Tools")).trim().length()>0) {
                            listTools.add(getText(jObject.getString("Student_Lesson_Tools")));

                        }
                        if (getText(jObject.getString("Classroom_Lesson_Tools")).trim().length()>0) {
                            listTools.add(getText(jObject.getString("Classroom_Lesson_Tools")));

                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // A failed load leaves every suggestion list empty, so each picker button shows its
            // "No records" alert.
            @Override
            public void onFailed(String strJSON) {

            }
        });


    }

    /**
     * Takes a snapshot of the form as strings. loadFields and callAPI read these key names, so all
     * three must change together. The last three values are constants, so every note is stored as
     * Pending, Lesson Notes and Active.
     */
    private HashMap<String, String> getFieldsData() {
        HashMap<String, String> map = new HashMap<>();
        map.put("WeekNumber", etWeekNumber.getText().toString());
        // Day is stored so loadFields can restore the weekday. callAPI does not send it.
        map.put("Day", spWeekDay.getText().toString());
        map.put("Start_Date", etStartDate.getText().toString());
        map.put("End_Date", etEndDate.getText().toString());
        map.put("Start_Time", etStartTime.getText().toString());
        map.put("End_Time", etEndTime.getText().toString());
        map.put("Topic", etTopic.getText().toString());
        map.put("Subtopic", etSubTopic.getText().toString());
        map.put("Aspect", etAspect.getText().toString());
        map.put("Objectives", etObjectives.getText().toString());
        map.put("TeacherLearnerAct", etTeachersActivities.getText().toString());
        map.put("TeacherLearnerMate", etTeacherLearnerMaterials.getText().toString());
        map.put("Tools", etTools.getText().toString());
        map.put("CorePoints", etCorePoints.getText().toString());
        map.put("Num_Of_Rolls", etNoOfRolls.getText().toString());
        map.put("Lesson_Note_Status", "Pending");
        map.put("Lesson_Category", "Lesson Notes");
        map.put("Lesson_Status", "Active");
        return map;
    }

    /**
     * Clears only the note form. The term, course, teacher, branch, classroom and student
     * selections are left alone. Clearing the week number fires its watcher, which updates the
     * heading.
     */
    private void clearFields() {
        etWeekNumber.setText("");
        spWeekDay.setText("");
        etStartDate.setText("");
        etEndDate.setText("");
        etStartTime.setText("");
        etEndTime.setText("");
        etTopic.setText("");
        etSubTopic.setText("");
        etAspect.setText("");
        etObjectives.setText("");
        etTeachersActivities.setText("");
        etTeacherLearnerMaterials.setText("");
        etTools.setText("");
        etCorePoints.setText("");
        etNoOfRolls.setText("");
    }

    /**
     * The reverse of getFieldsData, using the same keys. Setting the week number here fires the
     * watcher, which in Daily mode copies it into every queued note.
     */
    private void loadFields(HashMap<String, String> map) {
        etWeekNumber.setText(map.get("WeekNumber"));
        spWeekDay.setText(map.get("Day"));
        etStartDate.setText(map.get("Start_Date"));
        etEndDate.setText(map.get("End_Date"));
        etStartTime.setText(map.get("Start_Time"));
        etEndTime.setText(map.get("End_Time"));
        etTopic.setText(map.get("Topic"));
        etSubTopic.setText(map.get("Subtopic"));
        etAspect.setText(map.get("Aspect"));
        etObjectives.setText(map.get("Objectives"));
        etTeachersActivities.setText(map.get("TeacherLearnerAct"));
        etTeacherLearnerMaterials.setText(map.get("TeacherLearnerMate"));
        etTools.setText(map.get("Tools"));
        etCorePoints.setText(map.get("CorePoints"));
        etNoOfRolls.setText(map.get("Num_Of_Rolls"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A text-picker result goes to the field whose button set strField. Any other strField
        // value is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 210) {
            String message = data.getStringExtra("Field");
            if (strField.equalsIgnoreCase("Topic")) {
                etTopic.setText(message);
            } else if (strField.equalsIgnoreCase("SubTopic")) {
                etSubTopic.setText(message);
            } else if (strField.equalsIgnoreCase("Aspect")) {
                etAspect.setText(message);
            } else if (strField.equalsIgnoreCase("Objectives")) {
                etObjectives.setText(message);
            } else if (strField.equalsIgnoreCase("TeacherActivities")) {
                etTeachersActivities.setText(message);
            } else if (strField.equalsIgnoreCase("TeacherLearnerMaterial")) {
                etTeacherLearnerMaterials.setText(message);
            } else if (strField.equalsIgnoreCase("Tools")) {
                etTools.setText(message);
            }
            else if (strField.equalsIgnoreCase("CorePoints")) {
                etCorePoints.setText(message);
            }
        } else if (requestCode == 109) {
            String values = data.getStringExtra("selectedclassroom");
            String itemName = data.getStringExtra("selectedclassroomname");
            btnClassroom.setText(itemName);
            listStudent.clear();
            spStudent.setText("");
            spStudent.setAdapter(spinnerAdap2(listStudent));
            int selectedNumber = data.getIntExtra("selectednumber",0);
            selectedClassroomID = (ArrayList<HashMap<String, String>>) data.getSerializableExtra("Mark");
            String[] arr = values.split(",");
            // With five visible classrooms, a count of 5 shows the all-classrooms label and hides
            // the student row. A count of 1 loads students for the first id. Three ids hide the
            // student row, since no single classroom is chosen.
            if (selectedNumber == listofClassRoom.size()) {
                btnClassroom.setText(R.string.allclassrooms);
                relStudent.setVisibility(View.GONE);
            } else if (selectedNumber == 1) {
                relStudent.setVisibility(View.VISIBLE);
                getStudent(arr[0]);
            } else if (arr!=null && arr.length == 1) {
                relStudent.setVisibility(View.VISIBLE);
                getStudent(arr[0]);
            }
            else if ( arr.length > 1 ) {
                relStudent.setVisibility(View.GONE);
            }
            // Marks each visible classroom true or false to match the returned selection,
            // comparing ids case-insensitively, so the dialog reopens with the same boxes checked.
            // An empty selection leaves every status as it was.
            if (selectedClassroomID.size()>0) {
                for (int i = 0; i < listofClassRoom.size(); i++) {
                    ClassRoom obj = listofClassRoom.get(i);
                    boolean containsItem = false;
                    for (HashMap<String, String> data1 : selectedClassroomID) {
                        if (data1.get("Classroom_Identifier").equalsIgnoreCase(obj.getClassroom_identifier())) {
                            obj.setStatus("true");
                            listofClassRoom.set(i, obj);
                            containsItem = true;
                            break;
                        }
                    }
                    if (!containsItem) {
                        obj.setStatus("false");
                        listofClassRoom.set(i, obj);
                    }
                }
            }

        }
    }
}
