/*
 * Builds a student transcript in two stages and posts it to the server. Courses come from a cached
 * JSON list and appear as checkbox rows; saving the selection turns the same container into one
 * mark-entry row per selected course. Classrooms come from a cached list narrowed by branch, and
 * students come from the chosen classroom. Picking a student fetches that student's past term
 * reports, which prefill the rows once a previous classroom is chosen. Each save merges the rows
 * into mapOfTranscript under keys prefixed with that classroom's level name, and submit sends
 * those entries for the picked student; picking another classroom or student discards them, after
 * a confirmation when some exist.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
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

public class CreateStudentTranscript extends BaseFragment {
    private View rootView;
    private AutoCompleteTextView spBranch, spnClassroom, spnStudent, spnPreviousClass;
    private RelativeLayout relBranch, relCurrentClassroom, relStudent, relPreviousClassroom;
    /**
     * Copied from the shared SchoolBranch lists, which are expected to line up by index: the
     * branch handler finds a name's position in listBranch and reads Branch_Identifier from the
     * same position in listOfBranch.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * Every cached classroom left after SchoolBranch.filterBranch. Only getClassroom assigns it,
     * and both branch handlers rebuild listOfClassroom from it, so it is the unnarrowed source.
     */
    private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<>();
    /**
     * Classrooms currently offered, sorted by name in setClassroom; position i here is the
     * classroom named at position i in listClassroom, and classIndex and the previous-classroom
     * handler index into both lists with the same number.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    /**
     * Course maps from listOfCourse whose isselected flag was "True" when the selection was saved;
     * the mark rows, their row tags and the submitted Courses array all follow this order.
     */
    private ArrayList<HashMap<String, String>> listOfSelectedCourses = new ArrayList<>();
    /**
     * Students of the chosen classroom, sorted by first name so position i matches display name i
     * in listStudent; studentIndex points into both.
     */
    private ArrayList<Student> listOfStudent = new ArrayList<>();
    /**
     * Classroom names shown by both classroom boxes. This same list object was handed to
     * setDropdownFilter twice, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<String> listClassroom = new ArrayList<>();
    /**
     * Display names built as first name, a space and last name; like listClassroom it is refilled
     * in place because setDropdownFilter was given this object.
     */
    private ArrayList<String> listStudent = new ArrayList<>();
    /**
     * Every cached course with Name, Course_Identifier and an isselected flag; only the exact
     * string "True" counts as selected, and the checkbox rows reach their course through their
     * tags.
     */
    private ArrayList<HashMap<String, String>> listOfCourse = new ArrayList<>();
    /**
     * One summary map per classroom in the fetched reports that had at least one report with line
     * items: Classroom_Identifier, Classroom_Name, Level_Name, and for report n the Line_Items_n
     * key into mapOfLineItems plus Term_Name_n and Term_Year_n.
     */
    private ArrayList<HashMap<String, String>> listOfData = new ArrayList<>();
    /**
     * One working entry per selected course for the rows now shown; each setData call rebuilds it,
     * the row TextWatchers keep it current, and addTranscript copies it into mapOfTranscript.
     */
    private ArrayList<HashMap<String, String>> listOfTempTranscript = new ArrayList<>();
    /**
     * Line items of each fetched report, keyed "Term_Name_" + report number + "_" + classroom id;
     * for a classroom id C7 with two reports the keys are Term_Name_1_C7 and Term_Name_2_C7.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> mapOfLineItems = new HashMap<>();
    /**
     * Saved marks per Course_Identifier. An entry holds Course_Identifier, Course_Name and
     * level-prefixed keys, and saving for a second level adds that level's keys beside the first.
     * Its size decides whether a classroom or student change asks for confirmation, and sendData
     * posts its entries.
     */
    private HashMap<String, HashMap<String, String>> mapOfTranscript = new HashMap<>();
    /**
     * Texts read from string-array resources; the first element of strFormerClass and of
     * strStudent is shown as a toast, and strStudent also fills the placeholder student adapter.
     */
    private String strCurrentClass[], strFormerClass[], strStudent[],
            strCourse[];

    /**
     * Positions of the picked classroom and student, or -1 when none is picked; they decide
     * whether a change needs confirmation, which name the No button restores, and which student
     * sendData posts for.
     */
    private int classIndex = -1, studentIndex = -1;
    /**
     * Term names of the chosen previous classroom's reports, copied into each working entry as
     * LEVEL_Term_n_Name; set to empty when that classroom has no reports.
     */
    private String strTermName1 = " ";
    private String strTermName2 = " ";
    private String strTermName3 = " ";
    /**
     * Level name of the chosen previous classroom. It prefixes every mark key, so with a level
     * named Form1 the first term mark is stored under Form1_Term_1_Calculated_Total_Marks; until a
     * previous classroom is picked it holds a single space.
     */
    private String strLevelName = " ";
    /**
     * School year of the first fetched report of the chosen previous classroom, put into
     * edtSchoolYear and the working entries when rows are prefilled from reports.
     */
    private String strAcademicYear = " ";

    private CheckBox chkSelectAll;
    private EditText edtSchoolYear;
    /**
     * llayout holds the course checkbox rows first and the mark rows later; llcourses being
     * visible marks the course-selection stage, and the save button branches on it.
     */
    private LinearLayout llayout, llmain, llcourses;
    private UserPreference pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment
        rootView = inflater.inflate(
                R.layout.generatestudenttranscript, container,
                false);
        // Created before getClassroom and getCourse below, which read their cached JSON through
        // it.
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.create_student_transcript));

        // Views and listeners must exist before the loaders run, because getClassroom and
        // getCourse fill adapters and rows on them.
        initUI(rootView);

        getClassroom();
        getCourse();
        return rootView;
    }

    private void initUI(View view) {
        relBranch = view.findViewById(R.id.relbranch);
        relCurrentClassroom = view.findViewById(R.id.relcurrentclassroom);
        relStudent = view.findViewById(R.id.relstudent);
        relPreviousClassroom = view.findViewById(R.id.relpreviousclassroom);

        spBranch = view.findViewById(R.id.spbranch);
        spnClassroom = view.findViewById(R.id.spcurrentclassroom);
        spnStudent = view.findViewById(R.id.spstudent);
        spnPreviousClass = view.findViewById(R.id.sppreviousclassroom);

        ImageView imgBranch = view.findViewById(R.id.imgbranch);
        ImageView imgStudent = view.findViewById(R.id.imgstudent);
        ImageView imgPreviousClassroom = view
                .findViewById(R.id.imgpreviousclassroom);
        ImageView imgCurrentClassroom = view.findViewById(R.id.imgcurrentclassroom);

        // setDropdownFilter receives the list objects themselves, so later in-place refills of
        // listStudent and listClassroom reach these boxes; both classroom boxes share
        // listClassroom.
        setDropdownFilter(spnStudent, imgStudent, listStudent);
        setDropdownFilter(spnClassroom, imgCurrentClassroom, listClassroom);
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spnPreviousClass, imgPreviousClassroom, listClassroom);

        llayout = view.findViewById(R.id.llayout);
        llmain = view.findViewById(R.id.llmain);
        llcourses = view.findViewById(R.id.llcourses);

        chkSelectAll = view.findViewById(R.id.chkselectall);

        edtSchoolYear = view.findViewById(R.id.edtschoolyear);

        // Only the first element of strFormerClass and strStudent is read below, as message text,
        // and strStudent also serves as the placeholder student list.
        strCurrentClass = getResources()
                .getStringArray(R.array.currentclassroom);
        strFormerClass = getResources()
                .getStringArray(R.array.previousclassroom);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strCourse = getResources().getStringArray(R.array.selectsubject);

        // Select-all writes the same flag into every course map and then redraws all rows, which
        // is how each checkbox comes to show the new state; with no courses nothing is redrawn.
        chkSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (chkSelectAll.isChecked()) {

                    for (int i = 0; i < listOfCourse.size(); i++) {
                        HashMap<String, String> map = listOfCourse.get(i);
                        map.put("isselected", "True");
                        listOfCourse.set(i, map);
                    }
                } else {
                    for (int i = 0; i < listOfCourse.size(); i++) {
                        HashMap<String, String> map = listOfCourse.get(i);
                        map.put("isselected", "false");
                        listOfCourse.set(i, map);
                    }
                }
                if (listOfCourse.size() > 0)
                    setSpSubject();
            }
        });
        // The save button has two roles chosen by llcourses: while the course list is visible it
        // confirms the course selection, afterwards it saves the marks entered for the chosen
        // previous classroom.
        view.findViewById(R.id.btnsave).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (llcourses.getVisibility() == View.VISIBLE) {
                            // Rebuilt from scratch so a course unticked since the last pass is
                            // dropped; the maps added are the same objects held in listOfCourse.
                            listOfSelectedCourses.clear();
                            for (HashMap<String, String> map : listOfCourse) {
                                String isSelect = map.get("isselected");
                                // Only the exact string "True" selects; getCourse sets the flag on
                                // each course it loads, so the value is present here.
                                if (isSelect.equals("True")) {
                                    listOfSelectedCourses.add(map);
                                }
                            }

                            // At least one course is required. The entry fields are revealed, the
                            // previous-classroom row starts disabled until a student is picked,
                            // and hiding llcourses switches this button to its second role.
                            if (listOfSelectedCourses.size() > 0) {
                                relCurrentClassroom.setVisibility(View.VISIBLE);
                                relStudent.setVisibility(View.VISIBLE);
                                relPreviousClassroom.setVisibility(View.VISIBLE);
                                relPreviousClassroom.setEnabled(false);
                                llmain.setVisibility(View.VISIBLE);
                                edtSchoolYear.setVisibility(View.VISIBLE);
                                view.findViewById(R.id.btnsubmit).setEnabled(true);
                                view.findViewById(R.id.btnclear).setVisibility(
                                        View.VISIBLE);
                                llcourses.setVisibility(View.GONE);
                                chkSelectAll.setVisibility(View.GONE);
                                // Draws one empty mark row per selected course; with no report
                                // list and from 0, only marks already saved for a course would be
                                // shown, and nothing is prefilled from reports.
                                setData(null, 0);
                            } else {
                                Utils.showToast(
                                        getActivity(),
                                        getString(R.string.select_onesubject));
                            }
                        } else {
                            // Marks are saved only when the previous-classroom text is exactly a
                            // listed name, since the mark keys depend on the level taken from that
                            // pick.
                            if (listClassroom.indexOf(spnPreviousClass
                                    .getText().toString()) > -1) {
                                addTranscript();
                            } else {
                                Utils.showToast(getActivity(),
                                        strFormerClass[0]);
                            }
                        }
                    }
                });

        // Submit needs at least one saved course entry and a student box text that exactly matches
        // a listed name; the student posted is the one held in studentIndex.
        view.findViewById(R.id.btnsubmit).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Logs the saved entries at warning level before they are checked.
                        Log.w("onClick: ", mapOfTranscript.toString());
                        if (mapOfTranscript.size() == 0) {
                            Utils.showToast(
                                    getActivity(),
                                    "Record Transcript for At least One Subject");
                        } else if (listStudent.indexOf(spnStudent.getText()
                                .toString()) > -1) {
                            sendData();
                        } else {
                            Utils.showToast(getActivity(), strStudent[0]);
                        }

                    }
                });
        // Clear empties the school year and the shown rows. When a listed previous classroom is
        // chosen and marks are saved, it first strips the current level's keys from each selected
        // course's entry and empties the previous-classroom box.
        view.findViewById(R.id.btnclear).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        edtSchoolYear.setText("");
                        if (listClassroom.indexOf(spnPreviousClass.getText()
                                .toString()) > -1) {
                            if (mapOfTranscript.size() > 0
                                    && listOfSelectedCourses.size() > 0) {
                                for (HashMap<String, String> map : listOfSelectedCourses) {
                                    // A course may have no entry yet, hence the null check.
                                    HashMap<String, String> hashMap = mapOfTranscript.get(map.get("Course_Identifier"));
                                    if (hashMap != null) {
                                        List<String> listToRemoveKey = new ArrayList<>();
                                        for (String key : hashMap.keySet()) {
                                            // Matching is by substring, so with level Form1 a key
                                            // such as Form1_Term_2_Name is removed while other
                                            // levels' keys stay; Course_Identifier and Course_Name
                                            // survive unless they contain the level name.
                                            if (key.contains(strLevelName)) {
                                                listToRemoveKey.add(key);
                                            }
                                        }
                                        if (listToRemoveKey.size() > 0) {
                                            for (String key : listToRemoveKey) {
                                                hashMap.remove(key);
                                            }
                                        }
                                        // The map was edited in place; the put stores the same
                                        // object again.
                                        mapOfTranscript.put(map.get("Course_Identifier"), hashMap);
                                    }
                                }
                                spnPreviousClass.setText("");
                            }
                            llayout.removeAllViews();
                        } else {
                            llayout.removeAllViews();
                        }
                    }
                });

        // The branch row is shown only when branches exist. With exactly one branch its name is
        // filled in before the listeners below are attached, so classrooms stay unfiltered until a
        // branch is picked from the list.
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
        }

        spBranch.setAdapter(spinnerAdap2(listBranch));

        if (listBranch.size() == 1) {
            spBranch.setText(listBranch.get(0));
        }

        // Picking a branch narrows listOfClassroom to classrooms from masterListOfClassroom whose
        // Branch_Identifier matches, ignoring case, and redraws the classroom boxes; both picked
        // positions are reset because old indexes no longer fit the new list.
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String branchName = spBranch.getText().toString();
                // The identifier comes from the same position in listOfBranch as the name's
                // position in listBranch, so the two lists must stay aligned.
                String branchIdentifier = listOfBranch.get(listBranch.indexOf(branchName)).get(
                        "Branch_Identifier");
                if (listBranch.contains(branchName)) {
                    listOfClassroom.clear();
                    listClassroom.clear();
                    classIndex = -1;
                    studentIndex = -1;
                    for (HashMap<String, String> map : masterListOfClassroom) {
                        if (branchIdentifier.equalsIgnoreCase(map.get("Branch_Identifier")))
                            listOfClassroom.add(map);
                    }
                    setClassroom();
                }
            }
        });

        // Erasing the branch text restores every classroom from the master list; other edits are
        // ignored, since only a picked item narrows the list.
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
                    listOfClassroom.clear();
                    listClassroom.clear();
                    classIndex = -1;
                    studentIndex = -1;
                    // A fresh copy, so later narrowing leaves masterListOfClassroom untouched.
                    listOfClassroom = new ArrayList<>(masterListOfClassroom);
                    setClassroom();
                }
            }
        });

    }

    /**
     * Parses the cached classroom JSON into maps. Classroom_Identifier, Classroom_Name and
     * Level_Name are read with getString, so one record missing any of them throws and the catch
     * abandons the load, while a missing Branch_Identifier becomes an empty string through
     * optString.
     */
    private void getClassroom() {
        listOfClassroom.clear();
        try {
            JSONArray array = new JSONArray(pref.getClassroomCache());
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Classroom_Identifier",
                            obj.getString("Classroom_Identifier"));
                    map.put("Classroom_Name",
                            obj.getString("Classroom_Name"));
                    map.put("Branch_Identifier", obj.optString("Branch_Identifier"));
                    map.put("Level_Name",
                            obj.getString("Level_Name"));
                    listOfClassroom.add(map);
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_classroom));
            }
            // The branch filter's result becomes both the master list and the offered list, and
            // setClassroom then sorts the offered one and fills the boxes.
            if (listOfClassroom.size() > 0) {
                listOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(listOfClassroom));
                masterListOfClassroom = new ArrayList<>(listOfClassroom);
                setClassroom();
            }
        } catch (Exception e) {
            // Errors are only printed; the boxes keep whatever adapters they had.
            e.printStackTrace();
            e.printStackTrace();
        }
    }

    /**
     * Sorts listOfClassroom by name, case-sensitively through String.compareTo, then rebuilds
     * listClassroom in the same order, which keeps position i in both lists on the same classroom.
     * Each box gets its own copy of the names, and both item listeners are set again on each call.
     */
    private void setClassroom() {
        listClassroom.clear();
        Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs,
                               HashMap<String, String> rhs) {
                return lhs.get("Classroom_Name").compareTo(
                        rhs.get("Classroom_Name"));
            }

        });
        for (HashMap<String, String> map : listOfClassroom) {
            listClassroom.add(map.get("Classroom_Name"));
        }
        // The adapters get separate copies rather than listClassroom itself, which stays the list
        // the handlers search.
        ArrayList<String> listOfClassroom2 = new ArrayList<>(listClassroom);
        ArrayList<String> listSpPreviousClassroom = new ArrayList<>(listClassroom);

        spnClassroom.setAdapter(spinnerAdap2(listOfClassroom2));
        spnPreviousClass.setAdapter(spinnerAdap2(listSpPreviousClassroom));

        spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked position tells same-named classrooms apart; a pick from a list
                // narrowed by typing has other positions, so then the first of the name is used.
                String name = spnClassroom.getText().toString();
                final int index = listClassroom.get(position).equals(name) ? position : listClassroom.indexOf(name);

                // Confirmation is asked only when the pick differs from classIndex, a classroom
                // was already picked and entries are saved; Yes loads the new class's students,
                // which clears the saved entries, and No puts the earlier name back.
                if (classIndex != index && classIndex > -1 && mapOfTranscript.size() > 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.alert));
                    builder.setMessage("All Entered Records will be LOST when you select a new Class. ARE YOU SURE YOU WANT TO SELECT A NEW CLASSROOM?");
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    classIndex = index;
                                    String classId = listOfClassroom.get(index).get("Classroom_Identifier");
                                    getStudent(classId);
                                }
                            });
                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Restores the text only; classIndex and the student list stay
                                    // as they were.
                                    spnClassroom.setText(listClassroom
                                            .get(classIndex));
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else if (index > -1) {
                    // No earlier pick or nothing saved: the students load without asking.
                    classIndex = index;
                    String classId = listOfClassroom.get(index).get("Classroom_Identifier");
                    getStudent(classId);
                } else if (index <= -1) {
                    // A name not in the list clears the pick and puts the placeholder array back
                    // as the student choices.
                    classIndex = index;
                    spnStudent.setAdapter(spinnerAdap(strStudent));

                }
            }
        });

        // Choosing a previous classroom sets the level used in every mark key and, when the
        // fetched reports cover that classroom, prefills the rows from them.
        spnPreviousClass.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // As for the current classroom: the picked position tells same-named ones apart.
                String name = spnPreviousClass.getText().toString();
                final int index = listClassroom.get(position).equals(name) ? position : listClassroom.indexOf(name);
                if (index > -1) {
                    String classIdentifier = listOfClassroom.get(index).get("Classroom_Identifier");
                    strLevelName = listOfClassroom.get(index).get("Level_Name");

                    boolean isEmpty = true;

                    // Searches the fetched report summaries for this classroom; only the first
                    // match is used.
                    for (HashMap<String, String> map : listOfData) {
                        if (map.get("Classroom_Identifier").equals(classIdentifier)) {
                            ArrayList<ArrayList<HashMap<String, String>>> list = new ArrayList<>();
                            // Reports are gathered from Line_Items_1 to Line_Items_3; a report
                            // number without line items has no key and is skipped, and a fourth or
                            // later report is not read here.
                            for (int i = 1; i <= 3; i++) {
                                if (mapOfLineItems.containsKey(map.get("Line_Items_" + i))) {
                                    list.add(mapOfLineItems.get(map.get("Line_Items_" + i)));
                                }
                            }
                            strTermName1 = map.get("Term_Name_1");
                            strTermName2 = map.get("Term_Name_2");
                            strTermName3 = map.get("Term_Name_3");
                            // Only the first report's year becomes the academic year.
                            strAcademicYear = map.get("Term_Year_1");
                            // setData is called only with at least one report list; otherwise the
                            // rows are left as they are.
                            if (list.size() > 0) {
                                setData(list, 1);
                            }
                            isEmpty = false;
                            break;
                        }
                    }

                    // No reports for this classroom: term names and year are blanked and the rows
                    // rebuilt empty, still showing marks saved earlier for this course.
                    if (isEmpty) {
                        strTermName1 = "";
                        strTermName2 = "";
                        strTermName3 = "";
                        edtSchoolYear.setText("");
                        setData(null, 0);
                    }
                } else {
                    // Typed text that is no classroom name: rows are rebuilt with from 3, which
                    // shows no saved marks either.
                    strTermName1 = "";
                    strTermName2 = "";
                    strTermName3 = "";
                    edtSchoolYear.setText("");
                    setData(null, 3);
                }
            }
        });
    }

    /**
     * Loads one classroom's students synchronously from the JSON string
     * Student.getStudentClassroom returns. It first clears the picked student and all saved
     * entries, so this is where a classroom change drops the transcript.
     */
    private void getStudent(String classID) {
        studentIndex = -1;
        listOfStudent.clear();
        mapOfTranscript.clear();
        try {
            JSONArray array = new JSONArray(
                    Student.getStudentClassroom(classID));
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    Student obj = new Student();
                    JSONObject json = array.getJSONObject(i);
                    // Each field is read with getString, so a record missing one throws; the catch
                    // shows an error, setStudent is not called, and students read before the
                    // failure stay in listOfStudent.
                    obj.setStudent_Identifier(json
                            .getString("Student_Identifier"));
                    obj.setFrist_Name(json.getString("Frist_Name"));
                    obj.setLast_Name(json.getString("Last_Name"));
                    obj.setMiddle_Name(json.getString("Middle_Name"));
                    obj.setClassroom_Identifier(json
                            .getString("Classroom_Identifier"));
                    listOfStudent.add(obj);
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_student));
            }
            if (listOfStudent.size() > 0) {
                setStudent();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.error));
        }
    }

    /**
     * Sorts students by first name and builds display names from first and last name, so position
     * i in listStudent names listOfStudent entry i. Item listener is set again on each call.
     */
    private void setStudent() {
        listStudent.clear();
        Collections.sort(listOfStudent, new Comparator<Student>() {

            @Override
            public int compare(Student lhs, Student rhs) {
                return lhs.getFrist_Name().compareTo(rhs.getFrist_Name());
            }

        });
        for (Student student : listOfStudent) {
            String name = student.getFrist_Name() + " "
                    + student.getLast_Name();
            listStudent.add(name);
        }
        ArrayList<String> listSpStudent = new ArrayList<>(listStudent);

        spnStudent.setAdapter(spinnerAdap2(listSpStudent));

        spnStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // indexOf returns the first student with this display name, so two students with
                // the same full name resolve to the first.
                final int index = listStudent.indexOf(spnStudent.getText()
                        .toString());

                // Same rule as for classrooms: leaving a picked student while entries are saved
                // asks first, and Yes fetches the new student's reports, which clears the saved
                // entries.
                if (studentIndex != index && studentIndex > -1 && mapOfTranscript.size() > 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.alert));
                    builder.setMessage("All Entered Records will be LOST when you select a new Student. ARE YOU SURE YOU WANT TO SELECT A NEW Student?");
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    studentIndex = index;
                                    String studentId = listOfStudent.get(index).getStudent_Identifier();

                                    getData(studentId);
                                    // Previous-classroom choice is allowed once a student's
                                    // reports have been requested.
                                    relPreviousClassroom.setEnabled(true);
                                }
                            });
                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    spnStudent.setText(listStudent.get(studentIndex));
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else if (index > -1) {
                    studentIndex = index;
                    String studentId = listOfStudent.get(index).getStudent_Identifier();

                    getData(studentId);
                    relPreviousClassroom.setEnabled(true);
                } else {
                    // Text that matches no student clears the pick, empties the previous-classroom
                    // box and disables its row.
                    studentIndex = index;
                    spnPreviousClass.setText("");
                    relPreviousClassroom.setEnabled(false);
                }

            }
        });
    }

    /**
     * Reads the cached course JSON; optString turns a missing Name or Course_Identifier into an
     * empty string, and each course starts unselected with the flag "false".
     */
    private void getCourse() {
        listOfCourse.clear();
        try {
            JSONArray jArray = new JSONArray(pref.getCOURSECACHE());
            if (jArray.length() > 0) {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json = jArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Name", json.optString("Name"));
                    map.put("Course_Identifier",
                            json.optString("Course_Identifier"));
                    map.put("isselected", "false");
                    listOfCourse.add(map);
                }
            }
            if (listOfCourse.size() > 0) {
                setSpSubject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the course checkbox rows in llayout. The list is sorted by name before rows are
     * inflated, so each row's tag is the position of its course in the sorted listOfCourse, and
     * the checkbox listener writes the flag back through that tag.
     */
    private void setSpSubject() {

        llayout.removeAllViews();
        Collections.sort(listOfCourse,
                new Comparator<HashMap<String, String>>() {

                    @Override
                    public int compare(HashMap<String, String> lhs,
                                       HashMap<String, String> rhs) {
                        return lhs.get("Name").compareTo(rhs.get("Name"));
                    }
                });
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfCourse.size(); i++) {
            final View row = inflater.inflate(R.layout.rowmovestudent,
                    llayout, false);

            row.setTag(i);

            HashMap<String, String> map = listOfCourse.get(i);

            TextView tvName = row.findViewById(R.id.tvstudentname);
            final CheckBox chkCourse = row.findViewById(R.id.chkclassroom);
            View btnView = row.findViewById(R.id.btnitems);
            // The row layout's extra button is hidden but keeps its space.
            btnView.setVisibility(View.INVISIBLE);

            tvName.setText(getText(map.get("Name")));

            if (map.get("isselected").equals("True")) {
                chkCourse.setChecked(true);
            } else {
                chkCourse.setChecked(false);
            }

            chkCourse.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag, not the loop variable, finds the course; it stays valid because
                    // listOfCourse is only re-sorted by a full redraw here.
                    int pos = (Integer) row.getTag();
                    HashMap<String, String> map = listOfCourse.get(pos);
                    if (chkCourse.isChecked()) {
                        map.put("isselected", "True");
                    } else {
                        map.put("isselected", "false");
                    }
                    listOfCourse.set(pos, map);
                }
            });
            llayout.addView(row);
        }
    }

    /**
     * Requests the student's final reports over HTTP GET and, on success, rebuilds listOfData and
     * mapOfLineItems from them. Saved entries, working entries and shown rows are cleared before
     * the request, so nothing from an earlier student survives even if it fails.
     */
    private void getData(String studentIdentifier) {

        listOfData.clear();
        mapOfLineItems.clear();
        mapOfTranscript.clear();

        llayout.removeAllViews();
        listOfTempTranscript.clear();
        // Student and school ids go into the query string as they are.
        String stringUrl = Constant.URL
                + "student/final_report_total_marks?student_id="
                + studentIdentifier + "&school_id=" + pref.getSchoolId();

        HashMap<String, Object> map = new HashMap<>();
        map.put("url", stringUrl);

        // ParseController runs the request with a loading message; the listener below receives the
        // response body or an error text.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // Expected shape: an array of classrooms, each with
                            // Student_Final_Reports, each report holding a School_Term object and
                            // Student_Final_Report_Line_Items.
                            JSONArray jArray = new JSONArray(result);
                            if (jArray.length() > 0) {
                                for (int i = 0; i < jArray.length(); i++) {
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    boolean isValidData = false;
                                    JSONObject jsonObj = jArray
                                            .getJSONObject(i);
                                    hashMap.put("Classroom_Identifier",
                                            jsonObj.getString("Classroom_Identifier"));
                                    hashMap.put("Classroom_Name",
                                            jsonObj.getString("Classroom_Name"));
                                    hashMap.put("Level_Name",
                                            jsonObj.getString("Level_Name"));
                                    JSONArray innerJArray = jsonObj
                                            .getJSONArray("Student_Final_Reports");

                                    if (innerJArray.length() > 0) {

                                        for (int j = 0; j < innerJArray.length(); j++) {

                                            JSONObject json = innerJArray
                                                    .getJSONObject(j);

                                            JSONArray ja = json
                                                    .getJSONArray("Student_Final_Report_Line_Items");

                                            // A report with no line items adds nothing, but
                                            // numbering still follows report position, so a
                                            // classroom whose first report is empty gets
                                            // Line_Items_2 without Line_Items_1.
                                            if (ja.length() > 0) {
                                                ArrayList<HashMap<String, String>> list = new ArrayList<>();
                                                for (int k = 0; k < ja.length(); k++) {

                                                    // Each line item also carries its report's term
                                                    // name, year and Term_Number; Term_Number uses
                                                    // optString, so a missing one becomes an empty
                                                    // string and matches no term slot in setData.
                                                    HashMap<String, String> map3 = new HashMap<>();
                                                    JSONObject ob10 = ja.getJSONObject(k);

                                                    map3.put("Course_Identifier",
                                                            ob10.getString("Course_Identifier"));
                                                    map3.put("Calculated_Total_Marks",
                                                            ob10.getString("Calculated_Total_Marks"));
                                                    map3.put("Term_Name",
                                                            json.getJSONObject("School_Term").getString("Term_Name"));
                                                    map3.put("School_Year",
                                                            json.getJSONObject("School_Term").getString("School_Year"));
                                                    map3.put("Term_Number",
                                                            json.getJSONObject("School_Term").optString("Term_Number"));
                                                    list.add(map3);
                                                }
                                                // For report position j the key is Term_Name_(j+1)_
                                                // plus the classroom id, and the summary map points
                                                // at it through Line_Items_(j+1).
                                                mapOfLineItems.put(
                                                        "Term_Name_" + (j + 1) + "_"
                                                                + jsonObj.getString("Classroom_Identifier"),
                                                        list);
                                                hashMap.put("Line_Items_" + (j + 1),
                                                        "Term_Name_" + (j + 1) + "_"
                                                                + jsonObj.getString("Classroom_Identifier"));
                                                hashMap.put("Term_Name_" + (j + 1),
                                                        json.getJSONObject("School_Term")
                                                                .getString("Term_Name"));
                                                hashMap.put("Term_Year_" + (j + 1),
                                                        json.getJSONObject("School_Term")
                                                                .getString("School_Year"));
                                                isValidData = true;
                                            }
                                        }
                                    }
                                    // A classroom enters listOfData only when at least one of its
                                    // reports had line items.
                                    if (isValidData)
                                        listOfData.add(hashMap);
                                }
                            } else {
                                Utils.showToast(getActivity(),
                                        getString(R.string.fail_record));

                            }
                        } catch (Exception e) {
                            // Parse errors are only printed; listOfData keeps the classrooms added
                            // before the error.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        // The lists cleared before the request stay empty after a failure.
                        displayMessage(error);
                    }
                });
    }

    /**
     * Rebuilds one mark row per selected course and a matching working entry. list holds the
     * previous classroom's report line items, or null. With a list, a saved entry holding this
     * level's academic year wins over the reports; without one, only saved marks are shown, and
     * from 3 shows none. Row watchers then keep each working entry and its average current.
     */
    private void setData(ArrayList<ArrayList<HashMap<String, String>>> list, final int from) {
        llayout.removeAllViews();
        listOfTempTranscript.clear();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // With no selected courses nothing is drawn and the working list stays empty, so
        // addTranscript then has nothing to save.
        if (listOfSelectedCourses.size() > 0) {
            for (int i = 0; i < listOfSelectedCourses.size(); i++) {

                final View rowView = inflater.inflate(
                        R.layout.rowgeneratestudenttranscript, llayout, false);
                // The tag is the course's position in listOfSelectedCourses, which the watchers
                // use to find the working entry.
                rowView.setTag(i);
                HashMap<String, String> map = listOfSelectedCourses.get(i);

                // Working entry starts with empty marks and year under the current level's keys;
                // with level Form1 these are Form1_Academic_Year and
                // Form1_Term_1_Calculated_Total_Marks to Form1_Term_3_Calculated_Total_Marks, plus
                // Form1_Term_1_Name to Form1_Term_3_Name holding the term names.
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("Course_Identifier", map.get("Course_Identifier"));
                hashMap.put("Course_Name", map.get("Name"));
                hashMap.put(strLevelName + "_Academic_Year", "");
                hashMap.put(strLevelName + "_Term_1_Calculated_Total_Marks", "");
                hashMap.put(strLevelName + "_Term_2_Calculated_Total_Marks", "");
                hashMap.put(strLevelName + "_Term_3_Calculated_Total_Marks", "");
                hashMap.put(strLevelName + "_Term_1_Name", strTermName1);
                hashMap.put(strLevelName + "_Term_2_Name", strTermName2);
                hashMap.put(strLevelName + "_Term_3_Name", strTermName3);
                listOfTempTranscript.add(hashMap);

                TextView tvName = rowView.findViewById(R.id.tvsubject);

                EditText edtTerm1 = rowView.findViewById(R.id.edtterm1);
                EditText edtTerm2 = rowView.findViewById(R.id.edtterm2);
                EditText edtTerm3 = rowView.findViewById(R.id.edtterm3);

                tvName.setText(map.get("Name"));
                // Report data present: a saved entry counts only if it holds this level's academic
                // year key, that is, marks for this level were saved before.
                if (list != null) {
                    if (mapOfTranscript.containsKey(map.get("Course_Identifier"))) {
                        HashMap<String, String> localMap = mapOfTranscript.get(map.get("Course_Identifier"));
                        if (localMap.containsKey(strLevelName + "_Academic_Year")) {
                            // edtSchoolYear is one field shared by all rows, so the value set by
                            // the last row is the one left showing.
                            edtSchoolYear.setText(localMap.get(strLevelName + "_Academic_Year"));
                            edtTerm1.setText(localMap.get(strLevelName + "_Term_1_Calculated_Total_Marks"));
                            edtTerm2.setText(localMap.get(strLevelName + "_Term_2_Calculated_Total_Marks"));
                            edtTerm3.setText(localMap.get(strLevelName + "_Term_3_Calculated_Total_Marks"));
                            // The fields are filled before this row's watchers are attached below,
                            // so the working entry is updated here by hand.
                            for (int j = 0; j < listOfTempTranscript.size(); j++) {
                                HashMap<String, String> javeMap = listOfTempTranscript.get(j);
                                if (javeMap.get("Course_Identifier").equals(localMap.get("Course_Identifier"))) {
                                    javeMap.put(strLevelName + "_Academic_Year", localMap.get(strLevelName + "_Academic_Year"));
                                    javeMap.put(strLevelName + "_Term_1_Calculated_Total_Marks", localMap.get(strLevelName + "_Term_1_Calculated_Total_Marks"));
                                    javeMap.put(strLevelName + "_Term_2_Calculated_Total_Marks", localMap.get(strLevelName + "_Term_2_Calculated_Total_Marks"));
                                    javeMap.put(strLevelName + "_Term_3_Calculated_Total_Marks", localMap.get(strLevelName + "_Term_3_Calculated_Total_Marks"));
                                    listOfTempTranscript.set(j, javeMap);
                                }
                            }
                        } else {
                            ArrayList<HashMap<String, String>> list1 = new ArrayList<>();
                            ArrayList<HashMap<String, String>> list2 = new ArrayList<>();
                            ArrayList<HashMap<String, String>> list3 = new ArrayList<>();

                            // Reports are placed in term slots by the Term_Number of their first
                            // line item, not by order: if list holds reports numbered 2 then 1,
                            // list1 takes list.get(1) and list2 takes list.get(0). A number other
                            // than 1, 2 or 3 is not shown, and a later report with the same number
                            // replaces an earlier one.
                            for (int j = 0; j < 3; j++) {
                                if (list.size() > j && list.get(j).get(0).get("Term_Number") != null && list.get(j).get(0).get("Term_Number").equals("1")) {
                                    list1 = list.get(j);
                                } else if (list.size() > j && list.get(j).get(0).get("Term_Number") != null && list.get(j).get(0).get("Term_Number").equals("2")) {
                                    list2 = list.get(j);
                                } else if (list.size() > j && list.get(j).get(0).get("Term_Number") != null && list.get(j).get(0).get("Term_Number").equals("3")) {
                                    list3 = list.get(j);
                                }
                            }

                            // For each term, the line item whose Course_Identifier matches this
                            // row sets the mark; with no match the field stays empty.
                            if (list1.size() > 0) {
                                for (HashMap<String, String> hashMap1 : list1) {
                                    if (map.get("Course_Identifier").equals(hashMap1.get("Course_Identifier")))
                                        edtTerm1.setText(getText(hashMap1.get("Calculated_Total_Marks")));
                                }
                            }

                            if (list2.size() > 0) {
                                for (HashMap<String, String> hashMap1 : list2) {
                                    if (map.get("Course_Identifier").equals(hashMap1.get("Course_Identifier")))
                                        edtTerm2.setText(getText(hashMap1.get("Calculated_Total_Marks")));
                                }
                            }

                            if (list3.size() > 0) {
                                for (HashMap<String, String> hashMap1 : list3) {
                                    if (map.get("Course_Identifier").equals(hashMap1.get("Course_Identifier")))
                                        edtTerm3.setText(getText(hashMap1.get("Calculated_Total_Marks")));
                                }
                            }

                            // Prefilled marks are read back from the fields and stored with the
                            // report year, because setText ran before the watchers existed.
                            edtSchoolYear.setText(strAcademicYear);
                            for (int j = 0; j < listOfTempTranscript.size(); j++) {
                                HashMap<String, String> javeMap = listOfTempTranscript.get(j);
                                if (javeMap.get("Course_Identifier").equals(map.get("Course_Identifier"))) {
                                    javeMap.put(strLevelName + "_Academic_Year", strAcademicYear);
                                    javeMap.put(strLevelName + "_Term_1_Calculated_Total_Marks", edtTerm1.getText().toString());
                                    javeMap.put(strLevelName + "_Term_2_Calculated_Total_Marks", edtTerm2.getText().toString());
                                    javeMap.put(strLevelName + "_Term_3_Calculated_Total_Marks", edtTerm3.getText().toString());
                                    listOfTempTranscript.set(j, javeMap);
                                }
                            }

                        }
                    } else {
                        // No saved entry for this course: the same report-based prefill as above.
                        ArrayList<HashMap<String, String>> list1 = new ArrayList<>();
                        ArrayList<HashMap<String, String>> list2 = new ArrayList<>();
                        ArrayList<HashMap<String, String>> list3 = new ArrayList<>();

                        for (int j = 0; j < 3; j++) {
                            if (list.size() > j && list.get(j).get(0).get("Term_Number") != null && list.get(j).get(0).get("Term_Number").equals("1")) {
                                list1 = list.get(j);
                            } else if (list.size() > j && list.get(j).get(0).get("Term_Number") != null && list.get(j).get(0).get("Term_Number").equals("2")) {
                                list2 = list.get(j);
                            } else if (list.size() > j && list.get(j).get(0).get("Term_Number") != null && list.get(j).get(0).get("Term_Number").equals("3")) {
                                list3 = list.get(j);
                            }
                        }

                        if (list1.size() > 0) {
                            for (HashMap<String, String> hashMap1 : list1) {
                                if (map.get("Course_Identifier").equals(hashMap1.get("Course_Identifier")))
                                    edtTerm1.setText(getText(hashMap1.get("Calculated_Total_Marks")));
                            }
                        }

                        if (list2.size() > 0) {
                            for (HashMap<String, String> hashMap1 : list2) {
                                if (map.get("Course_Identifier").equals(hashMap1.get("Course_Identifier")))
                                    edtTerm2.setText(getText(hashMap1.get("Calculated_Total_Marks")));
                            }
                        }

                        if (list3.size() > 0) {
                            for (HashMap<String, String> hashMap1 : list3) {
                                if (map.get("Course_Identifier").equals(hashMap1.get("Course_Identifier")))
                                    edtTerm3.setText(getText(hashMap1.get("Calculated_Total_Marks")));
                            }
                        }


                        edtSchoolYear.setText(strAcademicYear);
                        for (int j = 0; j < listOfTempTranscript.size(); j++) {
                            HashMap<String, String> javeMap = listOfTempTranscript.get(j);
                            if (javeMap.get("Course_Identifier").equals(map.get("Course_Identifier"))) {
                                javeMap.put(strLevelName + "_Academic_Year", strAcademicYear);
                                javeMap.put(strLevelName + "_Term_1_Calculated_Total_Marks", edtTerm1.getText().toString());
                                javeMap.put(strLevelName + "_Term_2_Calculated_Total_Marks", edtTerm2.getText().toString());
                                javeMap.put(strLevelName + "_Term_3_Calculated_Total_Marks", edtTerm3.getText().toString());
                                listOfTempTranscript.set(j, javeMap);
                            }
                        }

                    }
                } else {

                    // from 3 means the typed previous classroom is no listed name, so no saved
                    // marks are shown.
                    if (from != 3) {
                        // Saved marks are shown whichever levels they cover; a key absent for the
                        // current level leaves that field empty.
                        if (mapOfTranscript.containsKey(map.get("Course_Identifier"))) {
                            HashMap<String, String> localMap = mapOfTranscript.get(map.get("Course_Identifier"));
                            edtSchoolYear.setText(localMap.get(strLevelName + "_Academic_Year"));
                            edtTerm1.setText(localMap.get(strLevelName + "_Term_1_Calculated_Total_Marks"));
                            edtTerm2.setText(localMap.get(strLevelName + "_Term_2_Calculated_Total_Marks"));
                            edtTerm3.setText(localMap.get(strLevelName + "_Term_3_Calculated_Total_Marks"));
                            for (int j = 0; j < listOfTempTranscript.size(); j++) {
                                HashMap<String, String> javeMap = listOfTempTranscript.get(j);
                                if (javeMap.get("Course_Identifier").equals(localMap.get("Course_Identifier"))) {
                                    javeMap.put(strLevelName + "_Academic_Year", localMap.get(strLevelName + "_Academic_Year"));
                                    javeMap.put(strLevelName + "_Term_1_Calculated_Total_Marks", localMap.get(strLevelName + "_Term_1_Calculated_Total_Marks"));
                                    javeMap.put(strLevelName + "_Term_2_Calculated_Total_Marks", localMap.get(strLevelName + "_Term_2_Calculated_Total_Marks"));
                                    javeMap.put(strLevelName + "_Term_3_Calculated_Total_Marks", localMap.get(strLevelName + "_Term_3_Calculated_Total_Marks"));
                                    listOfTempTranscript.set(j, javeMap);
                                }
                            }
                        }
                    }
                }

                // Each watcher stores its field's text in the working entry and recomputes the
                // mean of the three terms, reading values through convertNullToZerp: 60, 70 and 80
                // give (60+70+80)/3.0 = 70.0, stored as "70.0" under
                // LEVEL_Avg_Calculated_Total_Marks. The average key exists only once a field has
                // been edited.
                edtTerm1.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The row's tag picks the course, and the loop updates the working entry
                        // with the same Course_Identifier.
                        int pos = (Integer) rowView.getTag();
                        HashMap<String, String> hashMap = listOfSelectedCourses
                                .get(pos);
                        for (int i = 0; i < listOfTempTranscript.size(); i++) {
                            HashMap<String, String> javeMap = listOfTempTranscript
                                    .get(i);
                            if (javeMap.get("Course_Identifier").equals(
                                    hashMap.get("Course_Identifier"))) {
                                javeMap.put(strLevelName + "_Term_1_Calculated_Total_Marks",
                                        s.toString());
                                double t1 = Double.valueOf(convertNullToZerp(javeMap.get(strLevelName + "_Term_1_Calculated_Total_Marks")));
                                double t2 = Double.valueOf(convertNullToZerp(javeMap.get(strLevelName + "_Term_2_Calculated_Total_Marks")));
                                double t3 = Double.valueOf(convertNullToZerp(javeMap.get(strLevelName + "_Term_3_Calculated_Total_Marks")));
                                double average = (t1 + t2 + t3) / 3.0;
                                javeMap.put(strLevelName + "_Avg_Calculated_Total_Marks", String.valueOf(average));
                                listOfTempTranscript.set(i, javeMap);
                            }
                        }
                    }
                });

                // Same as the first-term watcher, for the second term's key.
                edtTerm2.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        int pos = (Integer) rowView.getTag();
                        HashMap<String, String> hashMap = listOfSelectedCourses
                                .get(pos);
                        for (int i = 0; i < listOfTempTranscript.size(); i++) {
                            HashMap<String, String> javeMap = listOfTempTranscript
                                    .get(i);
                            if (javeMap.get("Course_Identifier").equals(
                                    hashMap.get("Course_Identifier"))) {
                                javeMap.put(strLevelName + "_Term_2_Calculated_Total_Marks",
                                        s.toString());
                                double t1 = Double.valueOf(convertNullToZerp(javeMap.get(strLevelName + "_Term_1_Calculated_Total_Marks")));
                                double t2 = Double.valueOf(convertNullToZerp(javeMap.get(strLevelName + "_Term_2_Calculated_Total_Marks")));
                                double t3 = Double.valueOf(convertNullToZerp(javeMap.get(strLevelName + "_Term_3_Calculated_Total_Marks")));
                                double average = (t1 + t2 + t3) / 3.0;
                                javeMap.put(strLevelName + "_Avg_Calculated_Total_Marks", String.valueOf(average));
                                listOfTempTranscript.set(i, javeMap);
                            }
                        }
                    }
                });

                // Same again, for the third term's key.
                edtTerm3.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        int pos = (Integer) rowView.getTag();
                        HashMap<String, String> hashMap = listOfSelectedCourses
                                .get(pos);
                        for (int i = 0; i < listOfTempTranscript.size(); i++) {
                            HashMap<String, String> javeMap = listOfTempTranscript
                                    .get(i);
                            if (javeMap.get("Course_Identifier").equals(
                                    hashMap.get("Course_Identifier"))) {
                                javeMap.put(strLevelName + "_Term_3_Calculated_Total_Marks",
                                        s.toString());
                                double t1 = Double.valueOf(convertNullToZerp(javeMap.get(strLevelName + "_Term_1_Calculated_Total_Marks")));
                                double t2 = Double.valueOf(convertNullToZerp(javeMap.get(strLevelName + "_Term_2_Calculated_Total_Marks")));
                                double t3 = Double.valueOf(convertNullToZerp(javeMap.get(strLevelName + "_Term_3_Calculated_Total_Marks")));
                                double average = (t1 + t2 + t3) / 3.0;
                                javeMap.put(strLevelName + "_Avg_Calculated_Total_Marks", String.valueOf(average));
                                listOfTempTranscript.set(i, javeMap);
                            }
                        }
                    }
                });

                llayout.addView(rowView);
            }
        }
    }

    /**
     * Saves the shown rows. Every working entry needs all three term marks and a school year, else
     * a toast names the first missing item and nothing is saved. On success the year is written
     * into each entry, and each is merged into mapOfTranscript by Course_Identifier, overwriting
     * shared keys and keeping the rest, so marks for several levels build up side by side.
     */
    private void addTranscript() {
        if (listOfTempTranscript.size() > 0) {
            boolean isFound = true;
            for (HashMap<String, String> map : listOfTempTranscript) {
                String term1 = getText(map.get(strLevelName + "_Term_1_Calculated_Total_Marks"));
                String term2 = getText(map.get(strLevelName + "_Term_2_Calculated_Total_Marks"));
                String term3 = getText(map.get(strLevelName + "_Term_3_Calculated_Total_Marks"));
                if (term1.trim().length() == 0 || term2.trim().length() == 0
                        || term3.trim().length() == 0) {
                    isFound = false;
                    Utils.showToast(getActivity(),
                            "Enter Marks for All Subjects");
                    break;
                }
                // The school year is one field, so this check inside the loop settles it on the
                // first entry and stops there.
                if (getText(edtSchoolYear.getText().toString()).trim().length() == 0) {
                    isFound = false;
                    Utils.showToast(
                            getActivity(),
                            (getString(R.string.enter) + " " + getString(R.string.school_year)));
                    break;
                }
            }
            if (isFound) {
                for (HashMap<String, String> map : listOfTempTranscript) {
                    map.put(strLevelName + "_Academic_Year", edtSchoolYear.getText().toString());
                    if (mapOfTranscript.size() > 0) {
                        // An existing entry receives this entry's keys; a new course stores the
                        // working map object itself, which later setData calls leave alone because
                        // they build fresh maps.
                        if (mapOfTranscript.containsKey(map.get("Course_Identifier"))) {
                            HashMap<String, String> hashMap = mapOfTranscript.get(map.get("Course_Identifier"));

                            for (String key : map.keySet()) {
                                hashMap.put(key, map.get(key));
                            }
                            mapOfTranscript.put(map.get("Course_Identifier"), hashMap);
                        } else {
                            mapOfTranscript.put(map.get("Course_Identifier"),
                                    map);
                        }
                    } else {
                        mapOfTranscript.put(map.get("Course_Identifier"), map);
                    }
                }
                // Emptying the previous-classroom text readies the next level; the rows stay until
                // another classroom is picked or Clear is pressed.
                spnPreviousClass.setText("");
            }
        }
    }

    /**
     * Posts the transcript for the picked student: fixed format and category fields, timestamps
     * from Utils.getCurrentTimeAndDate2, the stored user name as creator and updater, and a
     * Courses array with one object per selected course copied key by key from mapOfTranscript.
     */
    private void sendData() {
        try {
            // studentIndex is the student picked, whose reports were loaded, whatever the box
            // shows now.
            int pos = studentIndex;

            String student_Identifier = listOfStudent.get(pos)
                    .getStudent_Identifier();

            JSONObject rootJson = new JSONObject();

            rootJson.put("Student_Identifier", student_Identifier);
            rootJson.put("Transcript_Format_Type", "GES");
            rootJson.put("Transcript_Category", "Official");
            rootJson.put("Created_Datetime", Utils.getCurrentTimeAndDate2());
            rootJson.put("Updated_Datetime", Utils.getCurrentTimeAndDate2());
            rootJson.put("Created_By", pref.getName());
            rootJson.put("Updated_By", pref.getName());

            JSONArray jsonArray = new JSONArray();

            // A successful save stores an entry for every selected course, since the working list
            // holds one per selected course, so once submit's check passes each lookup here finds
            // one.
            for (HashMap<String, String> hashMap : listOfSelectedCourses) {
                HashMap<String, String> map = mapOfTranscript.get(hashMap.get("Course_Identifier"));
                JSONObject jsonObject = new JSONObject();

                for (String key : map.keySet()) {
                    jsonObject.put(key, map.get(key));
                }
                jsonArray.put(jsonObject);
            }
            rootJson.put("Courses", jsonArray);
            // Nothing is sent when there are no selected courses.
            if (jsonArray.length() > 0) {
                String url = Constant.URL + "student/transcript";
                HashMap<String, Object> map = new HashMap<>();
                map.put("url", url);
                map.put("body", rootJson.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading),
                        new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String result) {
                                // On success the saved entries, both classroom texts and the rows
                                // are cleared; the student list and studentIndex stay as they
                                // were.
                                displaySuccessAlert(result);
                                edtSchoolYear.setText("");
                                spnPreviousClass.setText("");
                                mapOfTranscript.clear();
                                spnClassroom.setText("");
                                llayout.removeAllViews();
                            }

                            @Override
                            public void onFailed(String error) {
                                // On failure everything stays, so submit can be tried again.
                                displayErrorAlert(error);
                            }
                        });
            }

        } catch (Exception e) {
            // Errors while building or sending the request are only printed.
            e.printStackTrace();
        }
    }
}
