/*
 * Lets a user tick one or more courses, then pick students, either one by one within a chosen
 * classroom or by whole classrooms, and posts the course assignment for every picked student.
 * Classrooms come from a cached JSON string or, when the cache is empty, from a GET request;
 * courses come only from the cached course list. The course checklist is built in the fragment
 * layout, and the student and classroom checklists are built inside a dialog opened from the
 * submit button. Selections live in shared lists of identifiers that the row click handlers keep
 * in step with the checked state, and clearfield resets the course selections after a successful
 * post.
 */
package com.telvavan.infoviewsims.fragment.course;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that posts course assignments; its state sits in parallel lists of row maps and selected
 * identifier lists, all changed on the main thread by view callbacks.
 */
public class AssignStudentCourse extends BaseFragment {

    private Button btnAdd, btnSubmit, btnRemove;
    private LinearLayout llayout;
    private String[] strClass, strSubject;
    private CheckBox chkSelectAll;
    private CheckedTextView selectAll;
    private UserPreference pref;
    /**
     * Classroom rows, each holding Classroom_Name and Classroom_Identifier, sorted by name once
     * setClassroom has run.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    /**
     * Course rows with Course_Identifier, Name and an ischecked flag stored as the text "true" or
     * "false", which setData reads to draw each row's checked state.
     */
    private ArrayList<HashMap<String, String>> listOfSubject = new ArrayList<>();
    private List<String> listOfSelectedStudents = new ArrayList<>();
    /**
     * Course identifiers currently ticked, kept in step with the ischecked flags and sent as the
     * Courses array for every student.
     */
    private List<String> listOfSelectedSubjects = new ArrayList<>();
    private List<String> listOfSelectedClassrooms = new ArrayList<>();
    /**
     * Courses and students to be posted: the second list is rebuilt by sendData from either the
     * picked students or the students of the picked classrooms.
     */
    private ArrayList<List<String>> ArrayOfSelectedSubjects = new ArrayList<>();
    private List<String> ArrayOfSelectedStudents = new ArrayList<>();
    /**
     * Students of the classroom last picked in the dialog, filled by getStudent and drawn by
     * setStudentList.
     */
    private ArrayList<HashMap<String, String>> listOfStudents = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfItems = new ArrayList<>();
    /**
     * Classroom names in the same order as listOfClassroom, so a name's index here is also the
     * index of its map there.
     */
    private List<String> listClassroom = new ArrayList<>();
    private int tag = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.setTitle(getString(R.string.assign_student_course));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUI must run before getSubject, because getSubject calls setData, which needs llayout
        // and chkSelectAll; pref must exist before either loader reads its caches.
        View view = inflater.inflate(R.layout.assignstudentcourse, container, false);
        pref = new UserPreference(getActivity());
        initUI(view);
        getClassroom();
        getSubject();
        return view;
    }

    /**
     * Binds the submit button and course container, and wires the select-all checkbox that ticks
     * or clears every course row.
     */
    private void initUI(View view) {

        btnSubmit = (Button) view.findViewById(R.id.btnsubmit);
        llayout = (LinearLayout) view.findViewById(R.id.llayout);
        strClass = getResources().getStringArray(R.array.classroom);
        strSubject = getResources().getStringArray(R.array.selectsubject);

        btnSubmit.setOnClickListener(btnClickListner);


        chkSelectAll = (CheckBox) view.findViewById(R.id.chkselectall);

        chkSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listOfSubject.size() > 0) {


                    // Cleared first so select-all never leaves duplicates; each course identifier
                    // is added back only when ticking, for example three courses give three
                    // identifiers.
                    listOfSelectedSubjects.clear();

                    for (int j = 0; j < listOfSubject.size(); j++) {

                        HashMap<String, String> map = listOfSubject.get(j);

                        if (chkSelectAll.isChecked()) {

                            map.put("ischecked", "true");
                            listOfSelectedSubjects
                                    .add(map.get("Course_Identifier"));
                        } else {
                            map.put("ischecked", "false");
                        }
                        listOfSubject.set(j, map);
                    }
                // Redraws every course row so the rows show the new ischecked flags.
                setData();
                }
                else
                {
                    chkSelectAll.setChecked(false);

                }
            }
        });

    }

    /**
     * Shared click handler; only the submit button id is acted on.
     */
    View.OnClickListener btnClickListner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.btnsubmit) {


                    // Student and classroom picks are cleared on every submit, so each dialog
                    // starts with nothing selected, while the course picks are kept.
                    listOfSelectedClassrooms.clear();
                    listOfSelectedStudents.clear();

                    // At least one course must be ticked before students can be chosen.
                    if (listOfSelectedSubjects.size() == 0)
                    {
                        Utils.showToast(getActivity(),getString(R.string.select_onesubject));
                        return;
                    }
                    else
                    {
                        selectStudentClassroomDialog();
                    }


            }
        }
    };

    /**
     * Uses the cached classroom JSON when it holds at least one entry; only an empty array
     * triggers the network request, and a cache string that fails to parse only prints the
     * exception.
     */
    private void getClassroom() {
        try {

            JSONArray array = new JSONArray(pref.getClassroomCache());

            if (array.length() > 0) {
                fillClassroom(pref.getClassroomCache());
            } else {
                if (Utils.isNetworkAvailable(getActivity())) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("url", Constant.URL + "classroom?school_id="
                            + pref.getSchoolId());
                    // The response is handed to fillClassroom on success; on failure an error
                    // alert shows the response text.
                    ParseController parseController = new ParseController(getActivity(),
                            ParseController.HttpMethod.GET, map, true,
                            getString(R.string.loading),
                            new ParseController.AsyncTaskCompleteListener() {

                                @Override
                                public void onSuccess(String response) {

                                    fillClassroom(response);
                                }

                                @Override
                                public void onFailed(String response) {

                                    displayErrorAlert(response);
                                }
                            });
                } else {
                    internetError();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds both classroom lists from a JSON array; an empty array shows a toast and leaves
     * both lists empty, and any parse failure shows the generic error toast.
     */
    private void fillClassroom(String response) {

        listOfClassroom.clear();
        listClassroom.clear();

        try {
            JSONArray allJArray = new JSONArray(response);

            if (allJArray.length() > 0) {

                for (int i = 0; i < allJArray.length(); i++) {

                    HashMap<String, String> mapClassroom = new HashMap<>();
                    JSONObject jObj = allJArray.getJSONObject(i);
                    // getString throws when a key is missing, so one bad entry stops the loop and
                    // leaves the entries read so far in the list.
                    mapClassroom.put("Classroom_Name", jObj.getString("Classroom_Name"));
                    mapClassroom.put("Classroom_Identifier", jObj.getString("Classroom_Identifier"));

                    listOfClassroom.add(mapClassroom);
                }

                setClassroom();
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_classroom));
            }

        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.error));
        }
    }

    /**
     * Loads courses only from the cached course JSON, marks every course unticked and clears the
     * ticked identifiers, then draws the rows; an empty array or a parse failure shows a message
     * instead.
     */
    private void getSubject() {
        listOfSubject.clear();
        listOfSelectedSubjects.clear();
        try {
            JSONArray array = new JSONArray(pref.getCOURSECACHE());
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject jObject = array.getJSONObject(i);
                    map.put("Course_Identifier",
                            jObject.getString("Course_Identifier"));
                    map.put("Name", jObject.getString("Name"));
                    map.put("ischecked", "false");

                    listOfSubject.add(map);
                }

                setData();

            } else {

                displayMessage(getString(R.string.fail_record));
            }

        } catch (Exception e) {

            displayMessage(getString(R.string.error));
        }
    }

    /**
     * Replaces the student rows with those of one classroom, parsed from the JSON string
     * Student.getStudentClassroom returns for that id.
     */
    private void getStudent(String classroom_id)
    {
        listOfStudents.clear();
        // Student picks are cleared too, so switching classrooms drops picks made in the previous
        // classroom.
        listOfSelectedStudents.clear();

        try {
            JSONArray array = new JSONArray(Student.getStudentClassroom(classroom_id));
            if (array.length() > 0) {

                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> mapStudent = new HashMap<>();
                    JSONObject jObject = array.getJSONObject(i);
                    mapStudent.put("Student_Identifier",
                            jObject.getString("Student_Identifier"));
                    // The Frist_Name key is used both for reading the JSON and for the map, and
                    // setStudentList reads the same key.
                    mapStudent.put("Frist_Name", jObject.getString("Frist_Name"));
                    mapStudent.put("Last_Name", jObject.getString("Last_Name"));
                    mapStudent.put("Middle_Name",
                            jObject.getString("Middle_Name"));
                    mapStudent.put("ischecked", "false");
                    listOfStudents.add(mapStudent);
                }
            } else {
                displayMessage(getString(R.string.fail_student));
            }

        } catch (Exception e) {
            e.printStackTrace();
            displayMessage(getString(R.string.error));
        }

    }


    /**
     * Sorts the classroom maps by name, then appends names in that order to listClassroom;
     * fillClassroom clears listClassroom first, so the two lists stay index-aligned.
     */
    private void setClassroom() {
        Collections.sort(listOfClassroom,
                new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> a,
                                       HashMap<String, String> b) {
                        return a.get("Classroom_Name").compareTo(
                                b.get("Classroom_Name"));
                    }
                });

        for (HashMap<String, String> map : listOfClassroom) {
            String temp = map
                    .get("Classroom_Name");
            listClassroom.add(temp);
        }
    }

    /**
     * Builds the picker dialog: in student mode a classroom is chosen from a dropdown and its
     * students are listed, and in classroom mode every classroom is listed; Done validates the
     * active mode and sends.
     */
    private void selectStudentClassroomDialog()
    {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.multiplestudentclassroomdialog);
        final LinearLayout llist = (LinearLayout)dialog.findViewById(R.id.llayout);

        selectAll = (CheckedTextView) dialog.findViewById(R.id.chkselectall);
        final RadioButton rbStudent = (RadioButton)dialog.findViewById(R.id.rbstudent);
        final RadioButton rbClassroom = (RadioButton)dialog.findViewById(R.id.rbclassroom);
        final RelativeLayout relClassroom = (RelativeLayout)dialog.findViewById(R.id.relclassroom);

        final AutoCompleteTextView spClassroom = (AutoCompleteTextView) dialog.findViewById(R.id.spclassroom);
        ImageView imgClassroom = (ImageView) dialog.findViewById(R.id.imgclassroom);

        setDropdownFilter(spClassroom, imgClassroom, listClassroom);
        spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The index of the picked name in listClassroom gives the matching map in
                // listOfClassroom, for example the third name maps to the third classroom, whose
                // identifier loads its students.
                int pos = listClassroom.indexOf(spClassroom.getText().toString());

                HashMap<String,String> map = listOfClassroom.get(pos);
                getStudent(map.get("Classroom_Identifier"));
                setStudentList(llist);
            }
        });

        dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });


        dialog.findViewById(R.id.btndone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each mode requires at least one pick; a toast is shown and the dialog stays open
                // otherwise.
                if (rbStudent.isChecked()) {


                    if (listOfSelectedStudents.size() == 0 ) {
                        Utils.showToast(getActivity(), getString(R.string.select_onestudent));
                        return;
                    }
                } else if(rbClassroom.isChecked()) {

                    if (listOfSelectedClassrooms.size() == 0 ) {
                        Utils.showToast(getActivity(), getString(R.string.select_oneclass));
                        return;
                    }
                }

                // When neither radio button is checked the dialog closes without sending anything.
                dialog.dismiss();
                if (rbStudent.isChecked()) {

                    sendData("Student");


                } else if (rbClassroom.isChecked()) {

                    sendData("Classroom");

                }

            }

        });

        // Switching modes redraws the list for that mode and unchecks select-all; the classroom
        // dropdown is shown only in student mode.
        rbStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setStudentList(llist);
                selectAll.setChecked(false);
                relClassroom.setVisibility(View.VISIBLE);
            }
        });

        rbClassroom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setClassroomList(llist);
                selectAll.setChecked(false);
                relClassroom.setVisibility(View.GONE);
            }
        });

        // The code flips the CheckedTextView state itself before reading it, then selects or
        // clears every row of whichever mode is active.
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectAll.isChecked()) {
                    selectAll.setChecked(false);
                } else {
                    selectAll.setChecked(true);
                }

                if (selectAll.isChecked()) {
                    if (rbStudent.isChecked()) {
                        selectAllStudents(llist);
                    } else if (rbClassroom.isChecked()) {
                        selectAllClassrooms(llist);
                    }

                } else {
                    // Clearing empties only the active mode's selection and redraws, so the other
                    // mode's picks are kept.
                    if (rbStudent.isChecked()) {

                        listOfSelectedStudents.clear();
                        setStudentList(llist);
                    } else if (rbClassroom.isChecked()) {

                        listOfSelectedClassrooms.clear();
                        setClassroomList(llist);
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Replaces the classroom selection with every classroom identifier, then redraws so every row
     * shows checked.
     */
    private void selectAllClassrooms(LinearLayout llist)
    {
        listOfSelectedClassrooms.clear();
        for (HashMap<String,String> map:listOfClassroom)
        {
            listOfSelectedClassrooms.add(map.get("Classroom_Identifier"));
        }

        setClassroomList(llist);
    }

    /**
     * Selects every student of the currently loaded classroom, not students of other classrooms.
     */
    private void selectAllStudents(LinearLayout llist)
    {
        listOfSelectedStudents.clear();
        for (HashMap<String,String> map:listOfStudents)
        {
            listOfSelectedStudents.add(map.get("Student_Identifier"));
        }
        setStudentList(llist);
    }


    /**
     * Redraws one checked row per student, labelled first name then last name, checked when the
     * student's identifier is already selected.
     */
    private void setStudentList(LinearLayout llist)
    {
        llist.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for(int i=0;i<listOfStudents.size();i++)
        {
            final View view = inflater.inflate(R.layout.row_checked_textview, llist, false);
            // The row index is stored as the tag and read back in the click handler to find that
            // row's map.
            view.setTag(i);
            HashMap<String,String> map = listOfStudents.get(i);
            String name=map.get("Frist_Name")+" "+map.get("Last_Name");
            final CheckedTextView studentName = (CheckedTextView) view.findViewById(R.id.chktext);
            studentName.setText(name);
            if(listOfSelectedStudents.contains(map.get("Student_Identifier")))
            {
                studentName.setChecked(true);
            }
            studentName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    final int pos = (int) view.getTag();
                    HashMap<String, String> mapCourse = listOfStudents.get(pos);

                    // The row's checked state is flipped here; unticking any row also unticks
                    // select-all, while ticking the last row does not tick it.
                    if (studentName.isChecked()) {
                        studentName.setChecked(false);
                        selectAll.setChecked(false);
                    } else {
                        studentName.setChecked(true);
                    }

                    if (studentName.isChecked()) {
                        // The contains test keeps the identifier from being added twice, and
                        // remove drops its first occurrence.
                        if(!listOfSelectedStudents.contains(mapCourse.get("Student_Identifier")))
                        listOfSelectedStudents.add(mapCourse.get("Student_Identifier"));
                    } else {
                        listOfSelectedStudents.remove(mapCourse.get("Student_Identifier"));
                    }
                }
            });
            llist.addView(view);
        }
    }

    /**
     * Same pattern as setStudentList for classrooms, matching rows against the selected classroom
     * identifiers.
     */
    private void setClassroomList(LinearLayout llist)
    {
        llist.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for(int i=0;i<listOfClassroom.size();i++)
        {
            final View view = inflater.inflate(R.layout.row_checked_textview, llist, false);
            view.setTag(i);
            HashMap<String,String> map = listOfClassroom.get(i);
            final CheckedTextView className = (CheckedTextView) view.findViewById(R.id.chktext);
            className.setText(map.get("Classroom_Name"));
            if(listOfSelectedClassrooms.contains(map.get("Classroom_Identifier")))
            {
                className.setChecked(true);
            }
            className.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    final int pos = (int) view.getTag();
                    HashMap<String, String> mapCourse = listOfClassroom.get(pos);

                    if (className.isChecked()) {
                        className.setChecked(false);
                        selectAll.setChecked(false);
                    } else {
                        className.setChecked(true);
                    }

                    if (className.isChecked()) {
                        if(!listOfSelectedClassrooms.contains(mapCourse.get("Classroom_Identifier")))
                        listOfSelectedClassrooms.add(mapCourse.get("Classroom_Identifier"));
                    } else {
                        listOfSelectedClassrooms.remove(mapCourse.get("Classroom_Identifier"));
                    }
                }
            });
            llist.addView(view);
        }
    }

    /**
     * In student mode the picked identifiers are copied as they are; otherwise every entry of
     * Student.studentList whose Classroom_Identifier matches a picked classroom, ignoring case,
     * contributes its student.
     */
    private void sendData(String order)
    {
        ArrayOfSelectedStudents.clear();

        if(order.equalsIgnoreCase("student"))
        {
            for(String cls:listOfSelectedStudents)
            {
                ArrayOfSelectedStudents.add(cls);
            }
        }
        else
        {
            // Example: picked classrooms [C1] with studentList entries S1 in C1 and S2 in C2
            // yields [S1]; a picked classroom with no students adds nothing.
            for(String id:listOfSelectedClassrooms)
            {
                for(HashMap<String,String> map:Student.studentList)
                {
                    if(map.get("Classroom_Identifier").equalsIgnoreCase(id))
                    {
                        ArrayOfSelectedStudents.add(map.get("Student_Identifier"));
                    }
                }
            }
        }

        sendToApi();
    }

    /**
     * Posts one item per student, each carrying the full ticked course list: two students and
     * three courses give two Items, each with the same three Courses, under a Created_By name from
     * preferences.
     */
    private void sendToApi()
    {
        try {
            JSONObject object = new JSONObject();
            object.put("Created_By", pref.getName());

            JSONArray array = new JSONArray();
            // With no students collected, Items is sent as an empty array.
            for(String std_id:ArrayOfSelectedStudents)
            {
                JSONObject obj = new JSONObject();
                JSONArray student = new JSONArray();
                obj.put("Student_Identifier",std_id);
                for(String sc_id:listOfSelectedSubjects)
                {
                    student.put(sc_id);
                }

                obj.put("Courses",student);

                array.put(obj);
            }

            object.put("Items",array);

            HashMap<String, String> map = new HashMap<>();
            map.put("url", Constant.URL
                    + "student/assign_course");
            map.put("body", object.toString());
            map.put("title", getString(R.string.assign_student_course));
            ParseController parseController = new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // Success is recognised only by this exact message text or by an Offline
                        // key, and either one shows the success alert and resets the course picks;
                        // any other body is shown as a message.
                        if (object.has("message") && object.getString("message").equals("Courses have been assigned to student(s) successfully.")) {

                            displaySuccessAlert(response);
                            clearfield();
                        } else if (object.has("Offline")) {
                            displaySuccessAlert(response);
                            clearfield();
                        } else {
                            displayMessage(response);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        displayMessage(getString(R.string.error));
                    }
                }

                @Override
                public void onFailed(String response) {

                    displayErrorAlert(response);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            Utils.showToast(getActivity(),getString(R.string.error));
        }
    }

    /**
     * Rebuilds the course rows from listOfSubject, checking each row from its ischecked text;
     * nothing is drawn when the list is empty.
     */
    private void setData() {

        llayout.removeAllViews();
        if (listOfSubject.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < listOfSubject.size(); i++) {
                final View view = inflater.inflate(R.layout.rowassignstudentcourse, llayout, false);
                view.setTag(i);
                HashMap<String, String> map = listOfSubject.get(i);
                final CheckedTextView chkCourse = (CheckedTextView) view.findViewById(R.id.chkcourse);
                chkCourse.setText(map.get("Name"));

                if (map.get("ischecked").equalsIgnoreCase("true")) {
                    chkCourse.setChecked(true);
                } else {
                    chkCourse.setChecked(false);
                }


                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the row's index into listOfSubject, set when the row was
                        // inflated.
                        int pos = (int) view.getTag();
                        HashMap<String, String> mapCourse = listOfSubject.get(pos);

                        // Unticking sets the flag to false, removes the identifier and unticks
                        // select-all; ticking sets the flag to true and adds the identifier only
                        // when absent, so the flags and listOfSelectedSubjects stay matched.
                        if (chkCourse.isChecked()) {
                            mapCourse.put("ischecked", "false");
                            chkCourse.setChecked(false);
                            listOfSelectedSubjects.remove(mapCourse.get("Course_Identifier"));
                            chkSelectAll.setChecked(false);
                        } else {
                            mapCourse.put("ischecked", "true");
                            chkCourse.setChecked(true);
                            if(!listOfSelectedSubjects.contains(mapCourse.get("Course_Identifier"))) {
                                listOfSelectedSubjects.add(mapCourse.get("Course_Identifier"));
                            }
                        }

                        listOfSubject.set(pos, mapCourse);

                    }
                });
                llayout.addView(view);

            }
        }
    }

    /**
     * Resets every course to unticked after a successful post and empties the course and student
     * selections, then redraws the rows.
     */
    private void clearfield()
    {

        ArrayOfSelectedStudents.clear();
        listOfSelectedStudents.clear();
        listOfSelectedSubjects.clear();
        for (int i = 0; i < listOfSubject
                .size(); i++) {

            HashMap<String, String> map = listOfSubject.get(i);
            map.put("ischecked",
                    "false");
            listOfSubject.set(i, map);

        }
        chkSelectAll.setChecked(false);
        setData();
    }

}
