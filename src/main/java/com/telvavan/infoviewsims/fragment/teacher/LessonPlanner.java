/*
 * Lets a teacher pick a lesson plan type and, for the three GES scheme types, a course, teacher,
 * term, branch and one or more classrooms, then opens the matching screen through mCommitCallback.
 * onCreate makes sure LessonNotesDB has its scheme data loaded. onCreateView fills the dropdowns
 * from copies of static lists held by SchoolTerm, Course, ClassRoom, SchoolBranch and Teacher.
 * Classrooms pass through layers: masterListOfClassroom holds the rooms for the chosen term, and
 * listOfClassroom is the branch-filtered view given to a multi-select dialog, whose result comes
 * back through onActivityResult under request code 109. The next button checks the selections,
 * requires all checked rooms to share one Level_Name, queries LessonNotesDB and opens the yearly,
 * weekly or daily screen if the user has permission.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.LessonNotesDB;
import com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LessonPlanner extends BaseFragment {

    /**
     * Public and static, so it is shared beyond this instance; filterMasterListOfScheme replaces
     * it with the database result and onDestroy empties it.
     */
    public static ArrayList<HashMap<String, String>> listOfScheme = new ArrayList<>();
    /**
     * These copies are taken when the fragment is constructed, so later changes to the static
     * source lists are not seen by this instance.
     */
    private final ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * Classrooms offered to the selection dialog after term and branch filtering; onActivityResult
     * marks its entries with "ischecked".
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    /**
     * Classrooms for the current term before any branch filter; the branch listeners rebuild
     * listOfClassroom from it.
     */
    private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<>();
    /**
     * Fallback set used when the chosen term has no entry in SchoolTerm.mapOfTermClassroom.
     */
    private final ArrayList<HashMap<String, String>> masterListofTermClass = new ArrayList<>(ClassRoom.listOfClassroom);
    private final ArrayList<HashMap<String, String>> listOfCourse = new ArrayList<>(Course.listofSubjects);
    private final ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    private final ArrayList<Teacher> listofTeacher = new ArrayList<>(Teacher.listofTeacher);
    /**
     * Filled only by setMasterListOfScheme, with one map of thirteen string fields per parsed row.
     */
    private final ArrayList<HashMap<String, String>> masterlistOfScheme = new ArrayList<>();
    /**
     * Display names for the dropdowns; each is read by index against a data list
     * (listBranch/listOfBranch, listSubject/listOfCourse, listTerm/listOfSchoolTerm,
     * listTeacher/listofTeacher), so each pair must keep the same order.
     */
    private final List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private final List<String> listSubject = new ArrayList<>();
    private final List<String> listTerm = new ArrayList<>();
    private final List<String> listLessonType = new ArrayList<>();
    private final List<String> listTeacher = new ArrayList<>();
    private Button btnClassroom;
    private AutoCompleteTextView spCourse;
    private AutoCompleteTextView spLessonNoteType;
    private AutoCompleteTextView spBranch;
    private AutoCompleteTextView spTeacher;
    private AutoCompleteTextView spTerm;
    private RelativeLayout relBranch;
    private ImageView imgCourse;
    private ImageView imgBranch;
    private ImageView imgteacher;
    private ImageView imgterm;
    private LessonNotesDB lessonNotesDB;
    private String courseName;
    private String classLevelName;
    private UserPreference pref;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the shared static list so scheme rows from this screen are not left behind for
        // the next instance.
        listOfScheme.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lessonNotesDB = new LessonNotesDB(getActivity());
        // Loads the scheme of learning only once, so reopening the screen does not reload it.
        if (!lessonNotesDB.hasLoadedLesson()) {
            lessonNotesDB.loadSchemeOfLearning();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.classroomcourseforlessonnotes, container, false);
        setTitle(getString(R.string.lesson_planner));
        pref = new UserPreference(getActivity());
        initUI(rootView);
        setTerm();
        setCourse();
        // Builds the classroom lists from the JSON cached in preferences, before setBranch
        // attaches the branch listeners that filter masterListOfClassroom.
        getClassroom(pref.getClassroomCache());
        setBranch();
        // Runs last because, with a single teacher, it fills in and locks the teacher dropdown.
        getTeacher();
        return rootView;
    }

    private void initUI(View v) {
        spCourse = v.findViewById(R.id.spcourse);
        spLessonNoteType = v.findViewById(R.id.splessonplantype);
        spBranch = v.findViewById(R.id.spbranch);
        spTeacher = v.findViewById(R.id.spteacher);
        spTerm = v.findViewById(R.id.spterm);
        btnClassroom = v.findViewById(R.id.btnclassroom);
        relBranch = v.findViewById(R.id.relbranch);
        imgCourse = v.findViewById(R.id.imgcourse);
        ImageView imgspList = v.findViewById(R.id.imglessonplantype);
        imgBranch = v.findViewById(R.id.imgbranch);
        imgteacher = v.findViewById(R.id.imgteacher);
        imgterm = v.findViewById(R.id.imgterm);

        // Indexes 0 and 1 open standalone screens, and 2 to 4 are the GES schemes; the click
        // listener, the next button and the switch in filterMasterListOfScheme all depend on this
        // order.
        listLessonType.clear();
        listLessonType.add(getString(R.string.weekly_work_plan));
        listLessonType.add(getString(R.string.lessonnote));
        listLessonType.add("GES Yearly Scheme Of Learning");
        listLessonType.add("GES Weekly Scheme Of Learning");
        listLessonType.add("GES Daily Scheme Of Learning");
        setDropdownFilter(spLessonNoteType, imgspList, listLessonType);

        // Types 0 and 1 need no course, branch, teacher, term or classroom, so those inputs are
        // disabled. Other types re-enable them, but the teacher input only when more than one
        // teacher exists, which keeps the single-teacher lock set by getTeacher.
        spLessonNoteType.setOnItemClickListener((parent, view, position, id) -> {
            String name = spLessonNoteType.getText().toString();
            if (listLessonType.contains(name)) {
                int i = listLessonType.indexOf(name);
                if (i == 0 || i == 1) {
                    spCourse.setEnabled(false);
                    spBranch.setEnabled(false);
                    spTeacher.setEnabled(false);
                    spTerm.setEnabled(false);
                    btnClassroom.setEnabled(false);
                    imgCourse.setEnabled(false);
                    imgBranch.setEnabled(false);
                    imgteacher.setEnabled(false);
                    imgterm.setEnabled(false);
                } else {
                    spCourse.setEnabled(true);
                    spBranch.setEnabled(true);
                    if (listTeacher.size() > 1) {
                        spTeacher.setEnabled(true);
                        imgteacher.setEnabled(true);
                    }
                    spTerm.setEnabled(true);
                    btnClassroom.setEnabled(true);
                    imgCourse.setEnabled(true);
                    imgBranch.setEnabled(true);
                    imgterm.setEnabled(true);
                }
            }

        });

        // Removes any existing "dialog" fragment before showing a new one. The dialog receives the
        // current listOfClassroom through its static field, and request code 109 routes its answer
        // to onActivityResult.
        btnClassroom.setOnClickListener(v1 -> {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            DialogFragment newFragment = SelectMultipleClassRoomDialogFragment.newInstance();
            // The same list object is handed over, not a copy, so the dialog sees this fragment's
            // current branch filter.
            SelectMultipleClassRoomDialogFragment.listofClassRoom1 = listOfClassroom;
            newFragment.setTargetFragment(LessonPlanner.this, 109);
            newFragment.show(ft, "dialog");
        });
        // The typed text must match a list entry exactly, because an AutoCompleteTextView can hold
        // free text; anything else only shows a toast.
        v.findViewById(R.id.imgnext).setOnClickListener(v12 -> {
            String name = spLessonNoteType.getText().toString();
            if (listLessonType.contains(name)) {
                int i = listLessonType.indexOf(name);
                if (i == 0) {
                    weeklyWorkPlan();
                } else if (i == 1) {
                    lessonNote();
                } else {
                    verifyCourseClassroom();
                }
            } else {
                Utils.showToast(getActivity(), "Select Lesson Plan Type");
            }
        });


        // Opens a WhatsApp send URL in whichever app handles ACTION_VIEW.
        v.findViewById(R.id.imgwhatsapp).setOnClickListener(v12 -> {
            String url = "https://api.whatsapp.com/send?phone=" + "10000000000" + "&text=";
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getActivity().startActivity(i);
        });

    }

    /**
     * Course, teacher and term must each match a dropdown entry exactly, and the branch is not
     * checked here. These checks guarantee that the indexOf lookups in yearlySOL, weeklySOL and
     * dailySOL return a valid position.
     */
    private void verifyCourseClassroom() {
        String Course_Name = spCourse.getText().toString();
        String Teacher_Name = spTeacher.getText().toString();
        String School_Term = spTerm.getText().toString();

        if (!listSubject.contains(Course_Name)) {
            Utils.showToast(getActivity(), getString(R.string.select_course));
            return;
        }
        if (!listTeacher.contains(Teacher_Name)) {
            Utils.showToast(getActivity(), getString(R.string.select_teacher));
            return;
        }
        if (!listTerm.contains(School_Term)) {
            Utils.showToast(getActivity(), getString(R.string.select_school_term));
            return;
        }

        int pos1 = listSubject.indexOf(Course_Name);
        HashMap<String, String> map = listOfCourse.get(pos1);
        // The database is queried by GES_Curriculum_Name, not by the displayed Name.
        courseName = map.get("GES_Curriculum_Name");
        // collect the checked classrooms; at least one is required
        ArrayList<HashMap<String, String>> filteredClassroomList = new ArrayList<>();
        for (HashMap<String, String> c : listOfClassroom) {
            if (c.containsKey("ischecked")) {
                if (c.get("ischecked").equalsIgnoreCase("true")) {
                    filteredClassroomList.add(c);
                }
            }
        }

        if (filteredClassroomList.size() > 0) {

            // The first checked room sets the reference level, and every other checked room must
            // match it ignoring case. For example, rooms at "Basic 4" and "basic 4" pass, while
            // "Basic 4" with "Basic 5" shows the conflict message and stops.
            classLevelName = filteredClassroomList.get(0).get("Level_Name");
            String cls1 = filteredClassroomList.get(0).get("Classroom_Name");

            for (HashMap<String, String> d : filteredClassroomList) {
                String _gradeLevel = d.get("Level_Name");
                String className = d.get("Classroom_Name");

                if (!_gradeLevel.equalsIgnoreCase(classLevelName)) {
                    //conflict
                    displayMessage("You have selected conflicting classrooms.\n" + cls1 + " (grade level: " + classLevelName + ")  and " + className + " (grade level: " + _gradeLevel + ") must have the same grade level name");
                    return;
                }
            }

            filterMasterListOfScheme();


        } else {
            Utils.showToast(getActivity(), getString(R.string.selectclassroom));
        }

    }

    /**
     * Clears both lists first, so an empty JSON array returns with both empty. A row missing any
     * of the thirteen keys throws, which keeps the rows parsed so far and shows an error alert.
     */
    private void setMasterListOfScheme(String jsonString) {
        listOfScheme.clear();
        masterlistOfScheme.clear();

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            if (jsonArray.length() <= 0) {
                return;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("Strand_Sub_Strand_Content_Identifier", jsonObject.getString("Strand_Sub_Strand_Content_Identifier"));
                map.put("Indicator_Examplar_Identifier", jsonObject.getString("Indicator_Examplar_Identifier"));
                map.put("Indicator_Examplar_Activity_Identifier", jsonObject.getString("Indicator_Examplar_Activity_Identifier"));
                map.put("Core_Competency_Identifier", jsonObject.getString("Core_Competency_Identifier"));
                map.put("Level_Name", jsonObject.getString("Level_Name"));
                map.put("Course_Name", jsonObject.getString("Course_Name"));
                map.put("Strand_Description", jsonObject.getString("Strand_Description"));
                map.put("Sub_Strand_Description", jsonObject.getString("Sub_Strand_Description"));
                map.put("Content_Standard_Description", jsonObject.getString("Content_Standard_Description"));
                map.put("Content_Standard_Detail_Description", jsonObject.getString("Content_Standard_Detail_Description"));
                map.put("Indicator_Examplar_Description", jsonObject.getString("Indicator_Examplar_Description"));
                map.put("Activity_Description", jsonObject.getString("Activity_Description"));
                map.put("Core_Competency_Description", jsonObject.getString("Core_Competency_Description"));

                masterlistOfScheme.add(map);

            }

        } catch (Exception e) {
            e.printStackTrace();
            displayErrorAlert("Sorry, Could not read file");
        }
    }

    private void filterMasterListOfScheme() {

        // Clearing before reassigning empties the previous list object, which affects anyone still
        // holding that reference; the database result for the level and curriculum name then
        // becomes the shared list.
        listOfScheme.clear();
        listOfScheme = lessonNotesDB.getLessonNoteList(classLevelName, courseName);

        if (listOfScheme.size() > 0) {

            ArrayList<HashMap<String, String>> filteredClassroomList = new ArrayList<>();
            for (HashMap<String, String> c : listOfClassroom) {
                if (c.containsKey("ischecked")) {
                    if (c.get("ischecked").equalsIgnoreCase("true")) {
                        filteredClassroomList.add(c);
                    }
                }
            }

            // x defaults to 0, so if the type text no longer matches any entry, no case in the
            // switch runs and nothing opens.
            String name = spLessonNoteType.getText().toString();
            int x = 0;
            if (listLessonType.contains(name)) {
                x = listLessonType.indexOf(name);
            }


            switch (x) {
                case 2:
                    yearlySOL(filteredClassroomList);
                    break;
                case 3:
                    weeklySOL(filteredClassroomList);
                    break;
                case 4:
                    dailySOL(filteredClassroomList);
                    break;
            }

        } else {
            // Reached when the database returns no rows for the level and curriculum pair.
            displayMessage("The course and classroom(s) selected do not have Strands. Please check if the selected classroom(s) has a level name and the selected course is a GES specified course.");
        }
    }

    /**
     * Looks up the course, teacher and term identifiers by index in the parallel lists. Every
     * lookup runs before the permission check, and the selected rooms travel as a Serializable
     * ArrayList under "SelectedClassroom".
     */
    private void dailySOL(ArrayList<HashMap<String, String>> filteredClassroomList) {

        String Course_Name = spCourse.getText().toString();
        int pos1 = listSubject.indexOf(Course_Name);
        HashMap<String, String> map = listOfCourse.get(pos1);
        String Course_Identifier = map.get("Course_Identifier");

        String Teacher_Name = spTeacher.getText().toString();
        int pos2 = listTeacher.indexOf(Teacher_Name);
        Teacher teacher = listofTeacher.get(pos2);
        String Teacher_Identifier = teacher.getTeacher_Identifier();

        String School_Term = spTerm.getText().toString();
        int pos3 = listTerm.indexOf(School_Term);
        map = listOfSchoolTerm.get(pos3);
        String School_Term_Identifier = map.get("School_Term_Identifier");

        if (pref.getPERMISSION_DAILYSCHEMEOFWORK()) {
            // Clearing the type means the next button shows its "Select Lesson Plan Type" toast
            // until a type is picked again on return, while the inputs keep their enabled state.
            spLessonNoteType.setText("");
            DailySchemeOfWork detailfrag = new DailySchemeOfWork();
            Bundle b = new Bundle();
            b.putString("Course_Name", Course_Name);
            b.putString("Course_Identifier", Course_Identifier);
            b.putString("School_Term_Identifier", School_Term_Identifier);
            b.putString("Level_Name", classLevelName);
            b.putSerializable("SelectedClassroom", filteredClassroomList);
            b.putString("Teacher_Identifier", Teacher_Identifier);
            detailfrag.setArguments(b);
            mCommitCallback.onFragmentCommit(detailfrag, true);

        } else {
            Utils.showToast(getActivity(), getString(R.string.permissionmsg));
        }

    }

    /**
     * Same lookups and argument keys as dailySOL, gated by the weekly scheme permission and
     * opening WeeklySchemeOfWork.
     */
    private void weeklySOL(ArrayList<HashMap<String, String>> filteredClassroomList) {

        String Course_Name = spCourse.getText().toString();
        int pos1 = listSubject.indexOf(Course_Name);
        HashMap<String, String> map = listOfCourse.get(pos1);
        String Course_Identifier = map.get("Course_Identifier");

        String Teacher_Name = spTeacher.getText().toString();
        int pos2 = listTeacher.indexOf(Teacher_Name);
        Teacher teacher = listofTeacher.get(pos2);
        String Teacher_Identifier = teacher.getTeacher_Identifier();

        String School_Term = spTerm.getText().toString();
        int pos3 = listTerm.indexOf(School_Term);
        map = listOfSchoolTerm.get(pos3);
        String School_Term_Identifier = map.get("School_Term_Identifier");

        if (pref.getPERMISSION_WEEKLYSCHEMEOFOWORK()) {
            spLessonNoteType.setText("");
            WeeklySchemeOfWork detailfrag = new WeeklySchemeOfWork();
            Bundle b = new Bundle();
            b.putString("Course_Name", Course_Name);
            b.putString("Course_Identifier", Course_Identifier);
            b.putString("School_Term_Identifier", School_Term_Identifier);
            b.putString("Level_Name", classLevelName);
            b.putSerializable("SelectedClassroom", filteredClassroomList);
            b.putString("Teacher_Identifier", Teacher_Identifier);
            detailfrag.setArguments(b);
            mCommitCallback.onFragmentCommit(detailfrag, true);
        } else {
            Utils.showToast(getActivity(), getString(R.string.permissionmsg));
        }

    }

    /**
     * Same lookups and argument keys as dailySOL, gated by the yearly scheme permission and
     * opening YearlySchemeOfWork.
     */
    private void yearlySOL(ArrayList<HashMap<String, String>> filteredClassroomList) {
        String Course_Name = spCourse.getText().toString();
        int pos1 = listSubject.indexOf(Course_Name);
        HashMap<String, String> map = listOfCourse.get(pos1);
        String Course_Identifier = map.get("Course_Identifier");

        String Teacher_Name = spTeacher.getText().toString();
        int pos2 = listTeacher.indexOf(Teacher_Name);
        Teacher teacher = listofTeacher.get(pos2);
        String Teacher_Identifier = teacher.getTeacher_Identifier();

        String School_Term = spTerm.getText().toString();
        int pos3 = listTerm.indexOf(School_Term);
        map = listOfSchoolTerm.get(pos3);
        String School_Term_Identifier = map.get("School_Term_Identifier");

        if (pref.getPERMISSION_YEARLYSCHEMEOFWORK()) {
            spLessonNoteType.setText("");
            YearlySchemeOfWork detailfrag = new YearlySchemeOfWork();
            Bundle b = new Bundle();
            b.putString("Course_Name", Course_Name);
            b.putString("Course_Identifier", Course_Identifier);
            b.putString("School_Term_Identifier", School_Term_Identifier);
            b.putString("Level_Name", classLevelName);
            b.putSerializable("SelectedClassroom", filteredClassroomList);
            b.putString("Teacher_Identifier", Teacher_Identifier);
            detailfrag.setArguments(b);
            mCommitCallback.onFragmentCommit(detailfrag, true);
        } else {
            Utils.showToast(getActivity(), getString(R.string.permissionmsg));
        }
    }

    /**
     * Needs only the permission flag; LessonNoteFragment is opened with no arguments.
     */
    private void lessonNote() {
        if (pref.getPERMISSION_LESSONNOTES()) {
            spLessonNoteType.setText("");
            LessonNoteFragment fragment = new LessonNoteFragment();
            mCommitCallback.onFragmentCommit(fragment, true);
        } else {
            Utils.showToast(getActivity(), getString(R.string.permissionmsg));
        }
    }

    /**
     * Needs only the permission flag; LessonPlan is opened with no arguments.
     */
    private void weeklyWorkPlan() {
        if (pref.getPERMISSION_WEEKLYWORKPLAN()) {
            spLessonNoteType.setText("");
            LessonPlan fragment = new LessonPlan();
            mCommitCallback.onFragmentCommit(fragment, true);
        } else {
            Utils.showToast(getActivity(), getString(R.string.permissionmsg));
        }
    }

    private void setTerm() {
        listTerm.clear();
        for (HashMap<String, String> map : listOfSchoolTerm) {

            listTerm.add(map.get("Term_Name"));
        }
        spTerm.setAdapter(spinnerAdap2(listTerm));
        setDropdownFilter(spTerm, imgterm, listTerm);

        // Picking a term limits the classrooms to those mapped to that term's
        // School_Term_Identifier, or to the full copy if the term has no mapping. The current
        // branch text is then applied if it matches a known branch. Both branches assign new list
        // objects to listOfClassroom.
        spTerm.setOnItemClickListener((parent, view, position, id) -> {
            String name = spTerm.getText().toString();
            if (listTerm.contains(name)) {
                int i = listTerm.indexOf(name);
                HashMap<String, String> map = listOfSchoolTerm.get(i);
                String School_Term_Identifier = map.get("School_Term_Identifier");

                List<String> cls = SchoolTerm.mapOfTermClassroom.get(School_Term_Identifier);

                if (cls != null) {
                    masterListOfClassroom = new ArrayList<>(ClassRoom.filterClassroomTerm(cls));
                } else {
                    masterListOfClassroom = new ArrayList<>(masterListofTermClass);
                }

                name = spBranch.getText().toString();
                if (listBranch.contains(name)) {
                    map = listOfBranch.get(listBranch.indexOf(name));
                    listOfClassroom = SchoolBranch.filterBranchById(masterListOfClassroom, map.get("Branch_Identifier"));
                } else {
                    listOfClassroom = new ArrayList<>(masterListOfClassroom);
                }
            }
        });

    }

    private void setCourse() {
        listSubject.clear();

        // With no courses, the course dropdown gets no adapter and verifyCourseClassroom can never
        // pass its course check.
        if (listOfCourse != null && listOfCourse.size() > 0) {
            for (HashMap<String, String> map : listOfCourse) {
                listSubject.add(map.get("Name"));
            }
            spCourse.setAdapter(spinnerAdap2(listSubject));
            setDropdownFilter(spCourse, imgCourse, listSubject);
        }
    }

    //****** for Classroom ***********//
    private void getClassroom(String jsonString) {
        try {
            if (masterListOfClassroom.size() > 0) {
                return;
            }
            listOfClassroom.clear();
            JSONArray jsonArray = new JSONArray(jsonString);
            if (jsonArray.length() <= 0) {
                return;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject jsObj = jsonArray.getJSONObject(i);
                map.put("Classroom_Name", jsObj.getString("Classroom_Name"));
                map.put("Classroom_Identifier", jsObj.getString("Classroom_Identifier"));
                map.put("Branch_Identifier", jsObj.getString("Branch_Identifier"));
                map.put("Level_Name", jsObj.getString("Level_Name"));
                masterListOfClassroom.add(map);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // refresh the classroom list with the branch filter
            masterListOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClassroom));
            setClassroom();
        }

    }

    /**
     * Copies map references, not the maps themselves, so an "ischecked" mark set through
     * listOfClassroom is also visible on the same entry in masterListOfClassroom.
     */
    private void setClassroom() {
        listOfClassroom.clear();
        for (HashMap<String, String> map : masterListOfClassroom) {
            listOfClassroom.add(map);
        }
    }

    private void setBranch() {
        // The branch row is shown only when branches exist, and a single branch is filled in
        // automatically. That setText happens before the listeners are attached, so neither
        // listener fires for it.
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {

                spBranch.setAdapter(spinnerAdap2(listBranch));
                setDropdownFilter(spBranch, imgBranch, listBranch);

                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }
                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A new branch resets the button label and narrows listOfClassroom in
                        // place, so earlier selection counts no longer apply.
                        String val = spBranch.getText().toString();
                        if (listBranch.contains(val)) {
                            btnClassroom.setText(getString(R.string.selectclassroom));
                            HashMap<String, String> map = listOfBranch.get(listBranch.indexOf(val));
                            setClassroomBranch(map.get("Branch_Identifier"));
                        }
                    }

                });

                spBranch.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clearing the branch text restores every term classroom as a fresh copy
                        // and resets the button label.
                        if (s.toString().trim().length() == 0) {
                            btnClassroom.setText(getString(R.string.selectclassroom));
                            listOfClassroom = new ArrayList<>(masterListOfClassroom);

                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches branch ids ignoring case and refills listOfClassroom in place, so the dialog's
     * static reference, if it points at this list, sees the change.
     */
    private void setClassroomBranch(String Branch_Identifier) {
        listOfClassroom.clear();
        for (HashMap<String, String> map : masterListOfClassroom) {
            if (Branch_Identifier.equalsIgnoreCase(map.get("Branch_Identifier"))) {
                listOfClassroom.add(map);
            }
        }
    }

    /**
     * Names are built as first name, a space, then last name. Two teachers with the same full name
     * resolve to the first one through indexOf. With exactly one teacher, that teacher is
     * preselected and the input is locked.
     */
    private void getTeacher() {
        listTeacher.clear();
        if (listofTeacher == null || listofTeacher.size() == 0) {
            return;
        }

        for (Teacher teacher : listofTeacher) {
            listTeacher.add(teacher.getFrist_Name() + " " + teacher.getLast_Name());
        }
        spTeacher.setAdapter(spinnerAdap2(listTeacher));
        setDropdownFilter(spTeacher, imgteacher, listTeacher);

        if (listTeacher.size() == 1) {
            spTeacher.setText(listTeacher.get(0));
            spTeacher.setEnabled(false);
            imgteacher.setEnabled(false);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 109 is the one set on the classroom dialog; a null intent or a missing "Mark" extra
        // leaves everything unchanged.
        if (requestCode == 109) {
            if (data == null) {
                return;
            }

            if (data.hasExtra("Mark")) {

                ArrayList<HashMap<String, String>> listOfClassroom1 = (ArrayList<HashMap<String, String>>) data.getSerializableExtra("Mark");
                // An empty selection keeps the old label and marks. Otherwise the label shows the
                // returned count, for example "3 Classroom(s) Selected".
                if (listOfClassroom1.size() > 0) {
                    btnClassroom.setText(listOfClassroom1.size() + " Classroom(s) Selected");
                    // Rooms are matched by Classroom_Identifier ignoring case. Marks are only set
                    // to "true" here, so a room left out of the new selection keeps any earlier
                    // mark.
                    for (int i = 0; i < listOfClassroom.size(); i++) {
                        HashMap<String, String> m = listOfClassroom.get(i);
                        for (HashMap<String, String> selectedMap : listOfClassroom1) {
                            if (selectedMap.get("Classroom_Identifier").equalsIgnoreCase(m.get("Classroom_Identifier"))) {
                                m.put("ischecked", "true");
                                listOfClassroom.set(i, m);
                            }
                        }


                    }
                }

            }
        }
    }
}
