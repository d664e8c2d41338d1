/*
 * Lets a teacher edit a daily scheme of work for one class level and course. It takes saved
 * lesson-note rows from its arguments, groups the curriculum rows read from LessonNotesDB by
 * strand, sub-strand, content standard, indicator, core competency and activity, and shows them as
 * five checkable pages in a ViewPager. The working selection lives in static fields that the
 * static nested ReviewPageAdapter reads and writes; the lesson-number field stores it per lesson
 * into selectedPlan and its companion maps, and reopens a stored lesson when its number is typed.
 * Submitting builds two JSON arrays from the stored lessons, asks for an approver from the cached
 * signature list, and sends one PUT request.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.LessonNotesDB;
import com.telvavan.infoviewsims.dialog.SelectDropDownItemDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateDailySchemeOfWork extends BaseFragment {
    private TextView tvClasslevel, tvCourse;
    private LinearLayout llEntry, llStrand;
    private AutoCompleteTextView spStrand, spSubStrand;
    private EditText edtLesson;
    // create a hashmap of strands obtained from the Teacher Lesson Note
    private static HashMap<String, ArrayList<HashMap<String, String>>> strandMap = new HashMap<>();
    // create a hashmap of substrands obtained from the Teacher Lesson Note
    private static HashMap<String, ArrayList<HashMap<String, String>>> subStrandMap = new HashMap<>();
    // create a hashmap of contents obtained from the Teacher Lesson Note
    private static HashMap<String, ArrayList<HashMap<String, String>>> contentMap = new HashMap<>();
    // create a hashmap of indicators obtained from the Teacher Lesson Note
    private static HashMap<String, ArrayList<HashMap<String, String>>> indicatorMap = new HashMap<>();
    // create a hashmap of corecomp obtained from the Teacher Lesson Note
    private static HashMap<String, ArrayList<HashMap<String, String>>> coreCompMap = new HashMap<>();
    // create a hashmap of indactivities obtained from the Teacher Lesson Note
    private static HashMap<String, ArrayList<HashMap<String, String>>> indicatorActMap = new HashMap<>();
    /**
     * Curriculum rows returned by LessonNotesDB for this class level and course; groupStrand
     * groups them by strand, and setInitialData matches their Activity_Description against
     * received activity rows to recover activity identifiers.
     */
    private ArrayList<HashMap<String, String>> listOfScheme = new ArrayList<>();
    /**
     * Rows of the chosen sub-strand; setDataForRest points this at the list held in subStrandMap
     * for that sub-strand and builds the content, indicator, competency and activity maps from it.
     */
    private ArrayList<HashMap<String, String>> listOfSubStrand = new ArrayList<>();
    /**
     * Working activities of the lesson being edited, keyed either "number-duration" as the
     * activity dialog builds it, or "attribute name-phase" as setInitialData builds it, each key
     * holding the activity rows ticked for it.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> ActivityMap = new HashMap<>();
    /**
     * Same keys as ActivityMap, each holding one map with the resource text and the lesson phase,
     * stored under Phase_Starter_Main for received rows or LessonPhase for rows added in the
     * dialog.
     */
    private static HashMap<String, HashMap<String, String>> ActivityResouceMap = new HashMap<>();
    /**
     * Working ticks for the lesson being edited, held as descriptions. They are static so the
     * static ReviewPageAdapter can change them from its click handlers.
     */
    private static List<String> selectedContentlist = new ArrayList<>();
    private static List<String> selectedIndicatorlist = new ArrayList<>();
    private static List<String> selectedCoreComp = new ArrayList<>();
    /**
     * Text of the performance indicator and key words page; the page's watchers overwrite these on
     * every edit, and saveNext copies them into performanceKeyWordsMap.
     */
    private static String strPerformance;
    private static String strKeywords;
    private LessonNotesDB lessonNotesDB;
    private ReviewPageAdapter reviewPageAdapter;
    /**
     * Sub-strand name shown as the title of the content page; set to "" whenever the strand or
     * sub-strand text stops matching a listed name.
     */
    private static String selectSubStrand;
    private ViewPager vpReview;
    /**
     * Approver rows parsed from the signature cache. Entry i here belongs to name i in
     * listSignatures, because both are filled in the same order after branch filtering; the
     * approver dialog relies on that alignment.
     */
    private ArrayList<HashMap<String, String>> listOfSignatures = new ArrayList<>();
    private UserPreference pref;
    /**
     * Stored plans keyed by the lesson field text exactly as typed, each holding the lists
     * "lContent", "lIndicator" and "lCoreComp". The three maps below use the same lesson keys.
     */
    private HashMap<String, HashMap<String, List<String>>> selectedPlan = new HashMap<>();
    /**
     * Lesson to activity key to ticked activity rows, the stored form of ActivityMap.
     */
    private HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> selectedActivityMap = new HashMap<>();
    /**
     * Lesson to activity key to resource and phase map, the stored form of ActivityResouceMap.
     */
    private HashMap<String, HashMap<String, HashMap<String, String>>> selectedActivityResouceMap = new HashMap<>();
    /**
     * Lesson to a map holding Performance_Indicator and Key_Words; submit reads it for every
     * lesson that has a match.
     */
    private HashMap<String, HashMap<String, String>> performanceKeyWordsMap = new HashMap<>();
    /**
     * Lesson-note rows received in the "listOfScheme" argument. The first row supplies the class,
     * course, term and teacher fields, and submit sends every row back with its own note
     * identifier.
     */
    private ArrayList<HashMap<String, String>> subStrandlist = new ArrayList<>();
    private List<String> listSignatures = new ArrayList<>();
    /**
     * Lesson number whose stored plan is loaded into the working fields, or null while the working
     * selection is unsaved work.
     */
    private String loadedLesson;
    /**
     * The unsaved working selection that loading a saved lesson replaced. It is put back when the
     * lesson number moves on to one that is not saved, as 1 does on the way to 12.
     */
    private List<String> keptContentlist, keptIndicatorlist, keptCoreComp;
    private HashMap<String, ArrayList<HashMap<String, String>>> keptActivityMap;
    private HashMap<String, HashMap<String, String>> keptActivityResouceMap;
    private String keptPerformance, keptKeywords;
    /**
     * staffTeacher and staffTeacherID are set by the approver dialog and decide whether callAPI
     * appends staff_id or teacher_id; strApproverID is reset to "" each time that dialog opens.
     */
    private String classLevelName, courseName, courseID, termID, teacherID, staffTeacher = "", staffTeacherID = "", strApproverID;
    /**
     * One-element array holding the classroom identifier of the last received row, sent as
     * Classroom_Identifier.
     */
    private JSONArray classroomArray;
    private ArrayList<HashMap<String, String>> selectedClassroom;

    /**
     * Prepares the lesson-note database before any view exists, since setInitialData queries it
     * during onCreateView.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        lessonNotesDB = new LessonNotesDB(getActivity());
        // loadSchemeOfLearning runs only when hasLoadedLesson reports false, so creating the
        // fragment again skips it once the database reports a loaded lesson.
        if (!lessonNotesDB.hasLoadedLesson()) {
            lessonNotesDB.loadSchemeOfLearning();
        }
    }

    /**
     * Builds the view, then reads the approver list and the received lesson notes. initUI has to
     * run first, because setInitialData writes into the strand fields and relies on the pager
     * adapter that initUI creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View view = inflater.inflate(R.layout.dailyschemeofwork, container, false);
        setTitle("Update Daily Scheme Of Work");
        pref = new UserPreference(getActivity());
        initUI(view);
        getAuthorisedSignature();
        Bundle bundle = getArguments();
        // Without a "listOfScheme" argument there is nothing to edit, so the fragment removes
        // itself from the back stack.
        if (bundle != null && bundle.containsKey("listOfScheme")) {
            setInitialData(bundle);
            // The arguments are cleared once they have been read. A later onCreateView on this
            // instance therefore finds no key and takes the pop branch.
            bundle.clear();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return view;
    }

    /**
     * Starts the screen on the strand step, with the entry pages and bottom buttons hidden until a
     * strand and sub-strand are confirmed with the next arrow.
     */
    private void initUI(View view) {
        llEntry = view.findViewById(R.id.llentries);
        llStrand = view.findViewById(R.id.llstrand);
        spStrand = view.findViewById(R.id.spstrand);
        spSubStrand = view.findViewById(R.id.spsubstrand);
        tvCourse = view.findViewById(R.id.tvcourse);
        tvClasslevel = view.findViewById(R.id.tvlevelname);
        edtLesson = view.findViewById(R.id.edtlesson);
        View llBottom = view.findViewById(R.id.llbottom);
        llStrand.setVisibility(View.VISIBLE);
        llEntry.setVisibility(View.GONE);
        llBottom.setVisibility(View.GONE);

        ImageView imgStrand = view.findViewById(R.id.imgstrand);
        ImageView imgSubStrand = view.findViewById(R.id.imgsubstrand);
        setDropdown(spStrand, imgStrand);

        View pageList = view.findViewById(R.id.pagelist);
        // The pager comes from the included page-list view, and its tab strip is tinted to match
        // the header.
        vpReview = (ViewPager) pageList;
        PagerTabStrip pagerTabStrip = pageList.findViewById(R.id.pager_header);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.head_bottom_blue_color));


        // Offers only the sub-strands of the current strand. The names reach the dialog through
        // its static listOfItems field, which must be set before show.
        imgSubStrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectDropDownItemDialog dialog = new SelectDropDownItemDialog();
                List<String> list = new ArrayList<>();
                list.addAll(subStrandMap.keySet());
                SelectDropDownItemDialog.listOfItems = list;
                dialog.setDropDownToDisplay(spSubStrand);
                dialog.show(getChildFragmentManager(), null);
            }
        });

        llBottom.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no stored plan, a lesson number is required and the on-screen selection is
                // saved under it before submitting. With stored plans, a typed number is saved
                // first so the visible selection is included, and an empty field submits only what
                // is already stored.
                if (selectedPlan.size() == 0) {
                    if (edtLesson.getText().toString().trim().length() > 0) {
                        saveNext();
                        submit();
                    } else {
                        Utils.showToast(getActivity(), "Please Save At Least One Plan");
                    }
                } else {
                    if (edtLesson.getText().toString().trim().length() > 0) {
                        saveNext();
                        submit();
                    } else {
                        submit();
                    }
                }
            }
        });

        // Stores the working selection under the typed lesson number and clears the screen for the
        // next lesson; an empty number is refused and the field is focused.
        llBottom.findViewById(R.id.btnnext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edtLesson.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter_lesson_number));
                    edtLesson.requestFocus();
                } else {
                    saveNext();
                }
            }
        });

        // Returns to the strand step without touching the selection, so the teacher can pick
        // another sub-strand for the same lesson.
        view.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llStrand.setVisibility(View.VISIBLE);
                llEntry.setVisibility(View.GONE);
                llBottom.setVisibility(View.GONE);
            }
        });

        // Both texts must be exact keys: the strand in strandMap and the sub-strand in
        // subStrandMap, which holds only the current strand's sub-strands. The content maps are
        // then rebuilt and every page is redrawn, because getItemPosition returns POSITION_NONE.
        view.findViewById(R.id.imgnext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strand = spStrand.getText().toString();
                String subStrand = spSubStrand.getText().toString();
                if (!strandMap.containsKey(strand)) {
                    Utils.showToast(getActivity(), "Select Strand");
                } else if (!subStrandMap.containsKey(subStrand)) {
                    Utils.showToast(getActivity(), "Select Sub - Strand");
                } else {
                    selectSubStrand = subStrand;
                    setDataForRest(subStrand);
                    reviewPageAdapter.notifyDataSetChanged();
                    llStrand.setVisibility(View.GONE);
                    llEntry.setVisibility(View.VISIBLE);
                    llBottom.setVisibility(View.VISIBLE);
                }
            }
        });

        reviewPageAdapter = new ReviewPageAdapter(getActivity());
        vpReview.setAdapter(reviewPageAdapter);
        // When a swipe settles, every page is rebuilt. This keeps one page in step with ticks made
        // on another; for example, the indicator page shows only the contents ticked on the first
        // page.
        vpReview.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reviewPageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        // Any non-empty edit of the lesson number runs loadPrevious, so typing "1" then "12"
        // checks both keys. The empty text set by saveNext skips it, so clearing the field never
        // reloads anything.
        edtLesson.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().length() > 0) {
                    loadPrevious();
                }
            }
        });
    }

    /**
     * Rebuilds the stored plans from the received rows. Header fields come from the first row, so
     * an empty list throws and ends here with an error. Each row adds its competency and content
     * once per lesson, plus every attribute whose name lacks "activity" as an indicator. For
     * example, two rows of lesson "3" with contents A and B give lContent [A, B].
     */
    private void setInitialData(Bundle bundle) {
        try {
            listOfScheme.clear();
            subStrandlist = (ArrayList<HashMap<String, String>>) bundle.getSerializable("listOfScheme");
            HashMap<String, ArrayList<HashMap<String, String>>> mapActivities = (HashMap<String, ArrayList<HashMap<String, String>>>) bundle.getSerializable("selectedActivityMap");
            performanceKeyWordsMap = (HashMap<String, HashMap<String, String>>) bundle.getSerializable("performanceKeyWordsMap");
            selectedPlan.clear();
            // Overwritten by each row in turn, so it ends as the classroom of the last row.
            String classID = "0";

            spStrand.setText(subStrandlist.get(0).get("Strand_Description"));
            spSubStrand.setText(subStrandlist.get(0).get("Sub_Strand_Description"));
            classLevelName = subStrandlist.get(0).get("Level_Name");
            courseName = subStrandlist.get(0).get("GES_Curriculum_Name");
            courseID = subStrandlist.get(0).get("Course_Identifier");
            termID = subStrandlist.get(0).get("School_Term_Identifier");
            teacherID = subStrandlist.get(0).get("Teacher_Identifier");
            // The database lookup uses the level name as received; the Primary-to-Basic
            // substitution below changes only what is displayed.
            listOfScheme = lessonNotesDB.getLessonNoteList(classLevelName, courseName);

            for (HashMap<String, String> map : subStrandlist) {
                String lesson = map.get("Lesson_Number");
                map.put("ischecked", "true");
                classID = map.get("Classroom_Identifier");
                // Each row carries its attributes as a JSON array string; text that fails to parse
                // throws and ends in the error alert.
                JSONArray jsonArray = new JSONArray(map.get("Teacher_Lesson_Note_Attributes"));

                // A repeated lesson number merges into its existing plan. Competencies and
                // contents are added only if they are new, while indicators are appended without a
                // duplicate check.
                if (selectedPlan.containsKey(lesson)) {
                    HashMap<String, List<String>> mapPlan = selectedPlan.get(lesson);
                    List<String> subCoreComp = new ArrayList<>(mapPlan.get("lCoreComp"));
                    List<String> subContent = new ArrayList<>(mapPlan.get("lContent"));
                    List<String> subIndicator = new ArrayList<>(mapPlan.get("lIndicator"));
                    if (!subCoreComp.contains(map.get("Core_Competencies"))) {
                        subCoreComp.add(map.get("Core_Competencies"));
                    }
                    if (!subContent.contains(map.get("Content_Standard_Description"))) {
                        subContent.add(map.get("Content_Standard_Description"));
                    }
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Attributes whose name contains "activity" in any case are left out,
                            // since activities are rebuilt from the activity map argument below.
                            if (!jsonArray.getJSONObject(i).getString("Lesson_Note_Attribute_Name").toLowerCase().contains("activity")) {
                                subIndicator.add(jsonArray.getJSONObject(i).getString("Lesson_Note_Attribute_Description"));
                            }
                        }
                    }

                    mapPlan.put("lCoreComp", subCoreComp);
                    mapPlan.put("lContent", subContent);
                    mapPlan.put("lIndicator", subIndicator);
                    selectedPlan.put(lesson, mapPlan);
                } else {
                    HashMap<String, List<String>> mapPlan = new HashMap<>();
                    List<String> subCoreComp = new ArrayList<>();
                    List<String> subContent = new ArrayList<>();
                    List<String> subIndicator = new ArrayList<>();

                    subCoreComp.add(map.get("Core_Competencies"));
                    subContent.add(map.get("Content_Standard_Description"));
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (!jsonArray.getJSONObject(i).getString("Lesson_Note_Attribute_Name").toLowerCase().contains("activity")) {
                                subIndicator.add(jsonArray.getJSONObject(i).getString("Lesson_Note_Attribute_Description"));
                            }
                        }
                    }


                    mapPlan.put("lCoreComp", subCoreComp);
                    mapPlan.put("lContent", subContent);
                    mapPlan.put("lIndicator", subIndicator);
                    selectedPlan.put(lesson, mapPlan);
                }
            }

            // Regroups each lesson's received activity rows under the key "attribute name-phase".
            // For example, two rows named "Activity 1: 10 minutes" in phase Starter share the key
            // "Activity 1: 10 minutes-Starter", which matches the name that submit builds.
            for (String key : mapActivities.keySet()) {
                ArrayList<HashMap<String, String>> list = mapActivities.get(key);

                HashMap<String, ArrayList<HashMap<String, String>>> mapList = new HashMap<>();
                HashMap<String, HashMap<String, String>> mapResources = new HashMap<>();

                for (int i = 0; i < list.size(); i++) {
                    HashMap<String, String> map = list.get(i);
                    String strKey = map.get("Lesson_Note_Attribute_Name") + "-" + map.get("Phase_Starter_Main");

                    if (mapList.containsKey(strKey)) {
                        ArrayList<HashMap<String, String>> subActivityList = mapList.get(strKey);
                        subActivityList.add(map);
                        mapList.put(strKey, subActivityList);
                    } else {
                        ArrayList<HashMap<String, String>> subActivityList = new ArrayList<>();
                        subActivityList.add(map);
                        mapList.put(strKey, subActivityList);
                    }

                    // The resource entry is written for every row, so for a shared key the last
                    // row's resource and phase are kept.
                    mapResources.put(strKey, map);
                }


                selectedActivityMap.put(key, mapList);
                selectedActivityResouceMap.put(key, mapResources);
            }


            // Integer.valueOf throws on a non-numeric classroom identifier, and that also ends in
            // the error alert.
            classroomArray = new JSONArray();
            classroomArray.put(Integer.valueOf(classID));


            // Gives each received activity row the Indicator_Examplar_Activity_Identifier of the
            // first curriculum activity whose description matches it, ignoring case. Rows with no
            // match keep what they had. submit later parses this field as an integer for every
            // activity row.
            for (String key : selectedActivityMap.keySet()) {
                HashMap<String, ArrayList<HashMap<String, String>>> hashMap = selectedActivityMap.get(key);
                for (String key2 : hashMap.keySet()) {
                    ArrayList<HashMap<String, String>> list = hashMap.get(key2);

                    for (int i = 0; i < list.size(); i++) {
                        HashMap<String, String> hashMap1 = list.get(i);

                        for (HashMap<String, String> listOfScheme1 : listOfScheme) {
                            if (hashMap1.get("Lesson_Note_Attribute_Description").equalsIgnoreCase(listOfScheme1.get("Activity_Description"))) {
                                hashMap1.put("Indicator_Examplar_Activity_Identifier", listOfScheme1.get("Indicator_Examplar_Activity_Identifier"));
                                break;
                            }
                        }

                        list.set(i, hashMap1);
                    }
                    hashMap.put(key2, list);
                }
                selectedActivityMap.put(key, hashMap);
            }

        } catch (Exception e) {
            e.printStackTrace();
            displayErrorAlert("Sorry, Could not read file");
            return;
        }

        if (classLevelName.contains("Primary")) {
            classLevelName = classLevelName.replace("Primary", "Basic");
        }
        // The strand picker is filled first; then the sub-strands of the first row's strand are
        // loaded, because that strand name was already placed in the field.
        groupStrand();
        setSubStrand(spStrand.getText().toString());
    }

    // group the various strands to display for the teacher
    private void groupStrand() {
        // strandMap is static and outlives the fragment, so it is emptied before regrouping.
        strandMap.clear();
        tvCourse.setText(courseName);
        tvClasslevel.setText(classLevelName);
        // Each strand keeps its rows in database order; the strand names themselves come out in
        // HashMap order.
        for (HashMap<String, String> map : listOfScheme) {
            if (strandMap.containsKey(map.get("Strand_Description"))) {
                ArrayList<HashMap<String, String>> subStrands = strandMap.get(map.get("Strand_Description"));
                subStrands.add(map);
                strandMap.put(map.get("Strand_Description"), subStrands);
            } else {
                ArrayList<HashMap<String, String>> subStrands =
                        new ArrayList<>();
                subStrands.add(map);
                strandMap.put(map.get("Strand_Description"), subStrands);
            }
        }

        // The strand adapter and its listeners are attached only when at least one strand exists.
        if (strandMap.size() > 0) {
            setStrand();
        }
    }

    /**
     * Stores copies of the working selection under the lesson number as typed, without trimming.
     * The copies matter because clearSelection empties the working lists and maps in place right
     * after; without copies the stored plan would be emptied too. Saving an existing number
     * replaces that lesson's plan.
     */
    private void saveNext() {
        String strLesson = edtLesson.getText().toString();

        HashMap<String, List<String>> mapSub = new HashMap<>();
        ArrayList<String> listContent = new ArrayList<>(selectedContentlist);
        ArrayList<String> listIndicators = new ArrayList<>(selectedIndicatorlist);
        ArrayList<String> listCoreComp = new ArrayList<>(selectedCoreComp);
        // A shallow copy is enough, because clearSelection clears the map itself and leaves the
        // activity lists it held untouched.
        HashMap<String, ArrayList<HashMap<String, String>>> mapActivities = new HashMap<>(ActivityMap);
        HashMap<String, HashMap<String, String>> mapResources = new HashMap<>(ActivityResouceMap);
        HashMap<String, String> mapSubKeyword = new HashMap<>();
        mapSubKeyword.put("Performance_Indicator", strPerformance);
        mapSubKeyword.put("Key_Words", strKeywords);

        mapSub.put("lContent", listContent);
        mapSub.put("lIndicator", listIndicators);
        mapSub.put("lCoreComp", listCoreComp);

        selectedPlan.put(strLesson, mapSub);
        selectedActivityMap.put(strLesson, mapActivities);
        selectedActivityResouceMap.put(strLesson, mapResources);
        performanceKeyWordsMap.put(strLesson, mapSubKeyword);
        clearSelection();
        // Clearing the field fires the lesson watcher with empty text, which does not call
        // loadPrevious.
        edtLesson.setText("");
        // Marks unsaved changes for MainActivity; a successful send sets the flag back to false.
        MainActivity.hasMadeChanges = true;
    }

    /**
     * Runs on every edit of the lesson field. When the text matches a saved lesson, the working
     * selection is replaced by copies of that lesson's plan, so typing a lesson number reopens it
     * for editing. An unknown number leaves the current selection as it is, unless it was loaded
     * from a saved lesson; then the unsaved selection that the load replaced is put back, so that
     * lesson 1 does not carry over to lesson 12 and what was ticked for 12 is not lost.
     */
    private void loadPrevious() {
        String strLesson = edtLesson.getText().toString();
         if (selectedPlan.containsKey(strLesson)) {
            // The unsaved selection is captured only on the first load. For example, if lessons 1
            // and 12 are both stored, typing "1" and then "12" keeps the work that existed before
            // "1" was typed.
            if (loadedLesson == null) {
                keptCoreComp = selectedCoreComp;
                keptContentlist = selectedContentlist;
                keptIndicatorlist = selectedIndicatorlist;
                keptActivityMap = ActivityMap;
                keptActivityResouceMap = ActivityResouceMap;
                keptPerformance = strPerformance;
                keptKeywords = strKeywords;
            }
            HashMap<String, List<String>> mapSub = selectedPlan.get(strLesson);
            // The stored lists are copied, so ticking while a lesson is open leaves its stored
            // plan unchanged until saveNext overwrites it.
            selectedCoreComp = new ArrayList<>(mapSub.get("lCoreComp"));
            selectedContentlist = new ArrayList<>(mapSub.get("lContent"));
            selectedIndicatorlist = new ArrayList<>(mapSub.get("lIndicator"));

            // A lesson with no stored activity or resource map leaves the current working maps in
            // place.
            if (selectedActivityMap.containsKey(strLesson)) {
                ActivityMap = new HashMap<>(selectedActivityMap.get(strLesson));
            }
            if (selectedActivityResouceMap.containsKey(strLesson)) {
                ActivityResouceMap = new HashMap<>(selectedActivityResouceMap.get(strLesson));
            }

            HashMap<String, String> mapSubKeyword = performanceKeyWordsMap.get(strLesson);
            strKeywords = mapSubKeyword.get("Key_Words");
            strPerformance = mapSubKeyword.get("Performance_Indicator");
            loadedLesson = strLesson;
            // Jumps back to the first page and rebuilds every page so the loaded ticks are shown.
            vpReview.setCurrentItem(0, true);
            reviewPageAdapter.notifyDataSetChanged();
        } else if (loadedLesson != null) {
            // The kept objects are restored themselves, not copies, so editing resumes on the same
            // lists.
            selectedCoreComp = keptCoreComp;
            selectedContentlist = keptContentlist;
            selectedIndicatorlist = keptIndicatorlist;
            ActivityMap = keptActivityMap;
            ActivityResouceMap = keptActivityResouceMap;
            strPerformance = keptPerformance;
            strKeywords = keptKeywords;
            loadedLesson = null;
            vpReview.setCurrentItem(0, true);
            reviewPageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties the working selection in place and forgets the loaded lesson, so the next typed
     * number starts from a blank selection unless it matches a stored plan.
     */
    private void clearSelection() {
        selectedCoreComp.clear();
        selectedContentlist.clear();
        selectedIndicatorlist.clear();
        ActivityMap.clear();
        ActivityResouceMap.clear();
        strPerformance = "";
        strKeywords = "";
        loadedLesson = null;
        vpReview.setCurrentItem(0, true);
        reviewPageAdapter.notifyDataSetChanged();
    }

    /**
     * Builds two arrays for one request. dailySchemeOfWork gets one entry for each ticked core
     * competency of each selected indicator found under each selected content standard (one
     * without a competency when none is ticked), plus one entry for each original lesson-note row.
     * lessonNotes gets the activities grouped per lesson. Lessons are visited in HashMap order, so
     * when several are incomplete, which one is reported is not fixed. Any
     * exception, such as a lesson number that is not numeric, is printed, an error is shown and
     * nothing is sent.
     */
    private void submit() {
        try {
            JSONArray lessonNotes = new JSONArray();
            JSONArray dailySchemeOfWork = new JSONArray();

            // Each lesson is validated before its entries are built. An early return drops the
            // partly built arrays, and nothing is sent.
            for (String key : selectedPlan.keySet()) {
                HashMap<String, List<String>> mapSub = selectedPlan.get(key);
                List<String> listContent = new ArrayList<>(mapSub.get("lContent"));
                List<String> listIndicators = new ArrayList<>(mapSub.get("lIndicator"));
                List<String> listCoreComp = new ArrayList<>(mapSub.get("lCoreComp"));

                if (listIndicators.size() == 0) {
                    Utils.showToast(getActivity(), "Select At Least One Indicator for Lesson " + key);
                    return;
                }

                if (listContent.size() == 0) {
                    Utils.showToast(getActivity(), "Select At Least One Content Standard for Lesson " + key);
                    return;
                }

                for (String strContent : listContent) {
                    // Looks up the indicator rows that setDataForRest grouped under this content
                    // standard for the sub-strand now selected.
                    ArrayList<HashMap<String, String>> listOfIndicator = indicatorMap.get(strContent);
                    for (HashMap<String, String> hashChild : listOfIndicator) {
                        // Each indicator row is compared with each ticked indicator, ignoring
                        // case. For example, lesson "2" with content C1, ticked indicator I1 and
                        // ticked competencies K1 and K2, both listed under I1 with identifiers,
                        // yields two entries that differ only in Core_Competency_Identifier.
                        for (String pos : listIndicators) {
                            JSONObject child = new JSONObject();
                            if (pos.equalsIgnoreCase(hashChild.get("Indicator_Examplar_Description"))) {
                                child.put("Lesson_Number", Integer.valueOf(key));
                                child.put("Strand_Sub_Strand_Content_Identifier", Integer.valueOf(hashChild.get("Strand_Sub_Strand_Content_Identifier")));
                                // Blank identifiers and identifiers reading "null" are left out
                                // rather than parsed.
                                if (getText(hashChild.get("Indicator_Examplar_Identifier")).trim().length() > 0) {
                                    child.put("Indicator_Examplar_Identifier", Integer.valueOf(hashChild.get("Indicator_Examplar_Identifier")));
                                }
                                HashMap<String, String> mapSubKeyword = performanceKeyWordsMap.get(key);
                                child.put("Performance_Indicator", getText(mapSubKeyword.get("Performance_Indicator")));
                                child.put("Keywords", getText(mapSubKeyword.get("Key_Words")));
                                // One entry goes for each core competency ticked under this
                                // indicator, or one without a competency when none is ticked.
                                boolean coreTicked = false;
                                for (HashMap<String, String> coreMap : coreCompMap.get(hashChild.get("Indicator_Examplar_Description"))) {
                                    if (listCoreComp.contains(coreMap.get("Core_Competency_Description")) && getText(coreMap.get("Core_Competency_Identifier")).trim().length() > 0) {
                                        // The entry is copied through its JSON text so that each
                                        // competency gets its own object; putting the identifier
                                        // on the shared entry would leave every added element
                                        // showing the last competency.
                                        dailySchemeOfWork.put(new JSONObject(child.toString()).put("Core_Competency_Identifier", Integer.valueOf(coreMap.get("Core_Competency_Identifier"))));
                                        coreTicked = true;
                                    }
                                }
                                if (!coreTicked) {
                                    dailySchemeOfWork.put(child);
                                }
                            }
                        }
                    }
                }

                // Each activity key becomes one object holding the identifiers of its ticked
                // activities together with their resource and phase.
                JSONArray indicatorExamplarActivity = new JSONArray();
                HashMap<String, ArrayList<HashMap<String, String>>> mapActivities = selectedActivityMap.get(key);
                HashMap<String, HashMap<String, String>> mapResources = selectedActivityResouceMap.get(key);
                if (mapActivities != null) {
                    for (String subKey : mapActivities.keySet()) {
                        JSONObject child = new JSONObject();

                        ArrayList<HashMap<String, String>> activities = mapActivities.get(subKey);
                        JSONArray examplarActivityIDs = new JSONArray();
                        if (activities != null) {
                            for (HashMap<String, String> station : activities) {
                                examplarActivityIDs.put(Integer.valueOf(station.get("Indicator_Examplar_Activity_Identifier")));
                            }
                        }

                        if (mapResources != null) {
                            HashMap<String, String> mapResource = mapResources.get(subKey);
                            child.put("Resource", mapResource.get("Resource"));
                            // Rows from the received notes store the phase as Phase_Starter_Main,
                            // while rows added in the dialog use LessonPhase.
                            if (mapResource.containsKey("Phase_Starter_Main"))
                                child.put("Phase_Starter_Main", mapResource.get("Phase_Starter_Main"));
                            else {
                                child.put("Phase_Starter_Main", mapResource.get("LessonPhase"));
                            }
                        }


                        child.put("Indicator_Examplar_Activity_Identifier", examplarActivityIDs);
                        // A key whose first part contains "activity" already carries the full
                        // name, as in "Activity 1: 10 minutes-Starter". A dialog key such as
                        // "2-30" becomes "Activity 2: 30 minutes".
                        String[] strCount = subKey.split("-");
                        String strActivityName = strCount[0].toLowerCase().contains("activity") ? strCount[0] : "Activity " + strCount[0] + ": " + strCount[1] + " minutes";
                        child.put("Lesson_Note_Attribute_Name", strActivityName);

                        indicatorExamplarActivity.put(child);
                    }
                }

                JSONObject childObject = new JSONObject();
                // Here the lesson number is sent as the key string, while the scheme entries above
                // parse it into an integer.
                childObject.put("Lesson_Number", key);
                childObject.put("Indicator_Examplar_Activity", indicatorExamplarActivity);
                lessonNotes.put(childObject);
            }

            // Every received lesson-note row is sent back as well, each with its own note
            // identifier wrapped in a one-element array.
            for (HashMap<String, String> stringHashMap : subStrandlist) {
                JSONObject child = new JSONObject();
                JSONArray array = new JSONArray();
                array.put(Integer.valueOf(stringHashMap.get("Teacher_Lesson_Note_Identifier")));
                child.put("Teacher_Lesson_Note_Identifiers", array);
                child.put("Strand_Sub_Strand_Content_Identifier", Integer.valueOf(stringHashMap.get("Strand_Sub_Strand_Content_Identifier")));
                if (getText(stringHashMap.get("Indicator_Examplar_Identifier")).trim().length() > 0) {
                    child.put("Indicator_Examplar_Identifier", Integer.valueOf(stringHashMap.get("Indicator_Examplar_Identifier")));
                }
                if (getText(stringHashMap.get("Core_Competency_Identifier")).trim().length() > 0) {
                    child.put("Core_Competency_Identifier", Integer.valueOf(stringHashMap.get("Core_Competency_Identifier")));
                }
                dailySchemeOfWork.put(child);
            }

            // The request is sent only after an approver has been chosen in the dialog.
            selectAuthorizedSign(dailySchemeOfWork, lessonNotes);
        } catch (Exception e) {
            e.printStackTrace();
            displayErrorAlert("Sorry, the plan could not be prepared for sending");
        }

    }

    /**
     * Wraps both arrays with the course, teacher, term, classroom, creator and current time, then
     * sends a PUT. An exception while the body is being built is only printed, and no request is
     * made.
     */
    private void callAPI(JSONArray dailySchemeOfWork, JSONArray lessonNotes) {
        try {
            JSONObject child = new JSONObject();
            child.put("Course_Identifier", Integer.valueOf(courseID));
            child.put("Teacher_Identifier", Integer.valueOf(teacherID));
            child.put("School_Term_Identifier", Integer.valueOf(termID));
            child.put("Classroom_Identifier", classroomArray);
            child.put("Created_By", pref.getName());
            child.put("Created_Datetime", Utils.getCurrentTimeAndDate2());
            child.put("Lesson_Notes", dailySchemeOfWork);
            child.put("Examplar_Activity", lessonNotes);

            HashMap<String, String> map = new HashMap<>();
            // The approver's user identifier goes in the query string together with the string
            // that userActivityLogUrl builds; the staff or teacher identifier chosen in the dialog
            // is appended next.
            String url = Constant.URL + "update_daily_scheme_of_work?approver_user_id=" + strApproverID + "&" + userActivityLogUrl(pref.getUserId(), "Classroom Management", "Daily Scheme Of Work");
            if (staffTeacher.equalsIgnoreCase("Staff")) {
                url = url + "&staff_id=" + staffTeacherID;
            } else {
                url = url + "&teacher_id=" + staffTeacherID;
            }
            map.put("url", url);
            map.put("body", child.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String message) {
                            displaySuccessAlert(message);
                            // Two pops remove this fragment and the entry beneath it from the back
                            // stack after a successful save.
                            getActivity().getSupportFragmentManager().popBackStack();
                            getActivity().getSupportFragmentManager().popBackStack();
                            MainActivity.hasMadeChanges = false;
                        }

                        @Override
                        public void onFailed(String error) {
                            displayErrorAlert(error);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // set the various strands to display
    private void setStrand() {
        final List<String> list = new ArrayList<>();
        // Strand names are offered in HashMap key order.
        list.addAll(strandMap.keySet());
        spStrand.setAdapter(spinnerAdap2(list));
        spStrand.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only an exact strand name reloads the sub-strands; partial text typed into the
                // field does nothing here.
                if (list.contains(spStrand.getText().toString())) {
                    setSubStrand(spStrand.getText().toString());
                }
            }
        });

        spStrand.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any text that is not a strand name drops the sub-strand choices and blanks the
                // sub-strand field, so the next arrow refuses to advance.
                if (!list.contains(editable.toString())) {
                    subStrandMap.clear();
                    spSubStrand.setText("");
                    selectSubStrand = "";
                }
            }
        });
    }

    /**
     * Groups the strand's rows by sub-strand and wires the sub-strand field. The strand must be a
     * key of strandMap.
     */
    private void setSubStrand(String strand) {
        listOfSubStrand.clear();
        subStrandMap.clear();
        ArrayList<HashMap<String, String>> subStrands = strandMap.get(strand);
        for (HashMap<String, String> map : subStrands) {
            if (subStrandMap.containsKey(map.get("Sub_Strand_Description"))) {
                ArrayList<HashMap<String, String>> contents = subStrandMap.get(map.get("Sub_Strand_Description"));
                contents.add(map);
                subStrandMap.put(map.get("Sub_Strand_Description"), contents);
            } else {
                ArrayList<HashMap<String, String>> contents =
                        new ArrayList<>();
                contents.add(map);
                subStrandMap.put(map.get("Sub_Strand_Description"), contents);
            }
        }

        final List<String> list = new ArrayList<>();
        list.addAll(subStrandMap.keySet());
        spSubStrand.setAdapter(spinnerAdap2(list));
        spSubStrand.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectSubStrand = spSubStrand.getText().toString();
                // Choosing a listed sub-strand rebuilds the content maps and redraws every page at
                // once, without waiting for the next arrow.
                if (list.contains(selectSubStrand)) {
                    setDataForRest(selectSubStrand);
                    reviewPageAdapter.notifyDataSetChanged();
                }
            }
        });
        spSubStrand.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This also runs when the strand watcher blanks this field; "" is never listed, so
                // the content and indicator maps are emptied and the pages are redrawn.
                if (!list.contains(editable.toString())) {
                    contentMap.clear();
                    indicatorMap.clear();
                    selectSubStrand = "";
                    reviewPageAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Builds four lookups from the rows of one sub-strand. contentMap keeps every row;
     * indicatorMap keeps one row per indicator description within a content; coreCompMap keeps one
     * row per competency within an indicator; indicatorActMap keeps every row per indicator. For
     * example, three rows for indicator I1 with activities A1, A2 and A3 and the same competency
     * K1 give coreCompMap[I1] one row and indicatorActMap[I1] three rows.
     */
    private void setDataForRest(String subStrand) {
        contentMap.clear();
        indicatorMap.clear();
        coreCompMap.clear();
        indicatorActMap.clear();
        listOfSubStrand = subStrandMap.get(subStrand);

        for (int i = 0; i < listOfSubStrand.size(); i++) {
            HashMap<String, String> map = listOfSubStrand.get(i);

            // get content details from the Teacher Lesson Note and store in hashmap
            if (contentMap.containsKey(map.get("Content_Standard_Description"))) {
                ArrayList<HashMap<String, String>> contents = contentMap.get(map.get("Content_Standard_Description"));
                contents.add(map);
                contentMap.put(map.get("Content_Standard_Description"), contents);
            } else {
                ArrayList<HashMap<String, String>> contents = new ArrayList<>();
                contents.add(map);
                contentMap.put(map.get("Content_Standard_Description"), contents);
            }

            // get indicator details from the Teacher Lesson Note and store in hashmap
            if (indicatorMap.containsKey(map.get("Content_Standard_Description"))) {
                ArrayList<HashMap<String, String>> indicatorexamplars = indicatorMap.get(map.get("Content_Standard_Description"));
                // A row is skipped when Utils.isFound reports its description already present
                // under that key, which keeps a single checkbox for each indicator.
                if (!Utils.isFound(map.get("Indicator_Examplar_Description"), indicatorexamplars, "Indicator_Examplar_Description")) {
                    indicatorexamplars.add(map);
                }
                indicatorMap.put(map.get("Content_Standard_Description"), indicatorexamplars);
            } else {
                ArrayList<HashMap<String, String>> indicatorexamplars = new ArrayList<>();
                indicatorexamplars.add(map);
                indicatorMap.put(map.get("Content_Standard_Description"), indicatorexamplars);
            }

            // get core competency details from the Teacher Lesson Note and store in hashmap
            if (coreCompMap.containsKey(map.get("Indicator_Examplar_Description"))) {
                ArrayList<HashMap<String, String>> corecomp = coreCompMap.get(map.get("Indicator_Examplar_Description"));
                if (!Utils.isFound(map.get("Core_Competency_Description"), corecomp, "Core_Competency_Description")) {
                    corecomp.add(map);
                }
                coreCompMap.put(map.get("Indicator_Examplar_Description"), corecomp);
            } else {
                ArrayList<HashMap<String, String>> corecomp = new ArrayList<>();
                corecomp.add(map);
                coreCompMap.put(map.get("Indicator_Examplar_Description"), corecomp);
            }

            // get Indicator activity details from the Teacher Lesson Note and store in hashmap
            if (indicatorActMap.containsKey(map.get("Indicator_Examplar_Description"))) {
                // Every row is kept here, because the activity dialog lists one checkbox per row
                // and unticking an indicator walks these rows to drop their competencies.
                ArrayList<HashMap<String, String>> indactivities = indicatorActMap.get(map.get("Indicator_Examplar_Description"));
                indactivities.add(map);
                indicatorActMap.put(map.get("Indicator_Examplar_Description"), indactivities);
            } else {
                ArrayList<HashMap<String, String>> indactivities = new ArrayList<>();
                indactivities.add(map);
                indicatorActMap.put(map.get("Indicator_Examplar_Description"), indactivities);
            }
        }
    }

    /**
     * Parses the cached approver list. A missing field makes getString throw; the rows read before
     * it stay in listOfSignatures, but no names are added, because the name list is filled only
     * after the loop. An empty cache shows a toast.
     */
    private void getAuthorisedSignature() {
        listOfSignatures.clear();
        listSignatures.clear();
        try {
            JSONArray array = new JSONArray(pref.getSignatureCache());
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject object = array.getJSONObject(i);
                    map.put("Name", object.getString("Name"));
                    map.put("Grade_Level", object.getString("Grade_Level"));
                    map.put("Authorized_Signature_Identifier", object.getString("Authorized_Signature_Identifier"));
                    map.put("Branch_Identifier", object.getString("Branch_Identifier"));
                    map.put("User_Identifier", object.getString("User_Identifier"));
                    map.put("Teacher_Identifier", object.getString("Teacher_Identifier"));
                    map.put("Staff_Identifier", object.getString("Staff_Identifier"));
                    listOfSignatures.add(map);
                }

                if (listOfSignatures.size() > 0) {
                    // When the user does not see every branch, SchoolBranch.filterBranch narrows
                    // the rows before the names are taken, so names and rows stay aligned.
                    if (!SchoolBranch.hasAllBranches) {
                        listOfSignatures = new ArrayList<>(SchoolBranch.filterBranch(listOfSignatures));
                    }
                    for (HashMap<String, String> hashList : listOfSignatures) {
                        listSignatures.add(hashList.get("Name"));
                    }
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the approver picker. The typed name must exactly match a listed name, and indexOf
     * picks the first match, so the row at the same index supplies the approver. A non-blank
     * Staff_Identifier wins over Teacher_Identifier.
     */
    private void selectAuthorizedSign(JSONArray dailySchemeOfWork, JSONArray lessonNotes) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dynamicdialog);

        final AutoCompleteTextView spAuthorise = dialog.findViewById(R.id.spdropdown);
        ImageView imgDropdown = dialog.findViewById(R.id.imgdropdown);
        spAuthorise.setHint(getString(R.string.enter) + " " + getString(R.string.approversignature));
        strApproverID = "";
        setDropdownFilter(spAuthorise, imgDropdown, listSignatures);

        dialog.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideSoftKeyboard(getActivity(), view);
                if (listSignatures.contains(spAuthorise.getText().toString())) {
                    int position = listSignatures.indexOf(spAuthorise.getText().toString());
                    strApproverID = listOfSignatures.get(position).get("User_Identifier");
                    if (getText(listOfSignatures.get(position).get("Staff_Identifier")).trim().length() > 0) {
                        staffTeacherID = listOfSignatures.get(position).get("Staff_Identifier");
                        staffTeacher = "Staff";
                    } else {
                        staffTeacherID = listOfSignatures.get(position).get("Teacher_Identifier");
                        staffTeacher = "Teacher";
                    }
                } else {
                    // On an unknown name the dialog stays open and nothing is sent.
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.approversignature));
                    return;
                }
                dialog.dismiss();
                callAPI(dailySchemeOfWork, lessonNotes);
            }
        });
        dialog.show();
        // The layout is set after show, once the dialog's window is in place, so that the picker
        // spans the full width.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The working selection is static and would carry into the next instance of this screen, so it
     * is emptied here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        selectedCoreComp.clear();
        selectedContentlist.clear();
        selectedIndicatorlist.clear();
        ActivityMap.clear();
        ActivityResouceMap.clear();
        strPerformance = "";
        strKeywords = "";
        reviewPageAdapter.notifyDataSetChanged();
    }

    /**
     * Supplies five fixed pages: content standards, indicators, core competencies, performance
     * text, and activities. It is a static class, so it reaches the selection only through the
     * fragment's static fields. Returning POSITION_NONE makes every notifyDataSetChanged rebuild
     * all pages from those fields.
     */
    private static class ReviewPageAdapter extends PagerAdapter {
        private Activity act;

        public ReviewPageAdapter(Activity value) {
            act = value;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a scrolling vertical layout that is filled by one builder and returned
            // as the page key for isViewFromObject.
            ScrollView scrollView = new ScrollView(act);
            scrollView.setFillViewport(true);
            LinearLayout layout = new LinearLayout(act);
            layout.setOrientation(LinearLayout.VERTICAL);
            switch (position) {
                case 0:
                    setContentAdap(layout);
                    break;
                case 1:
                    setIndicatorMap(layout);
                    break;
                case 2:
                    setCoreCompMap(layout);
                    break;
                case 3:
                    setPerformanceAndKeyWords(layout);
                    break;

                case 4:
                    setActivityMap(layout);
                    break;
            }
            scrollView.addView(layout);
            container.addView(scrollView);
            return scrollView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ScrollView) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Content Standards";
                case 1:
                    return "Indicators";
                case 2:
                    return "Core Competency";
                case 3:
                    return "Performance Indicator & Key Words";
                case 4:
                    return "Learner Activities";
            }
            return "";
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * One collapsible card lists every content standard of the sub-strand as a checkable row.
         * keyList maps each row's tag to its content name. The handler flips the check itself and
         * keeps selectedContentlist in step.
         */
        private void setContentAdap(final LinearLayout layout) {
            layout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);
            final View view = inflater.inflate(R.layout.rowedityearlyscheme, layout, false);
            view.setTag(0);

            final ImageView imgCollapse = view.findViewById(R.id.imgcollapse);
            TextView tvTitle = view.findViewById(R.id.tvtitle);
            final TextView tvContent = view.findViewById(R.id.tvsubstrands);
            final LinearLayout llist = view.findViewById(R.id.lldetail);
            tvTitle.setText("Sub - Strands: " + selectSubStrand);
            tvContent.setText("Content Standards");
            imgCollapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    if (llist.getVisibility() == View.GONE) {
                        int id = (int) view.getTag();
                        Utils.animateViewDown(llist);
                        imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));
                        tvContent.setVisibility(View.VISIBLE);
                    } else {
                        Utils.animateViewUp(llist);
                        imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
                        tvContent.setVisibility(View.GONE);
                    }
                }
            });

            Set<String> keySet = contentMap.keySet();
            final List<String> keyList = new ArrayList<>();
            llist.removeAllViews();
            int id = 0;
            for (final String key : keySet) {
                final View rowView = inflater.inflate(R.layout.row_checked_textview, layout, false);
                rowView.setTag(id);
                keyList.add(id, key);
                id++;
                final CheckedTextView chkContent = rowView.findViewById(R.id.chktext);
                chkContent.setText(key);
                if (selectedContentlist.contains(key)) {
                    chkContent.setChecked(true);
                } else {
                    chkContent.setChecked(false);
                }

                chkContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int id = (int) rowView.getTag();
                        String strKey = keyList.get(id);
                        if (chkContent.isChecked()) {
                            chkContent.setChecked(false);
                            // Unticking a content standard also drops the indicators of all its
                            // rows from the selection, so the indicator page cannot keep ticks
                            // under a hidden content. Its competencies stay ticked.
                            selectedContentlist.remove(strKey);
                            ArrayList<HashMap<String, String>> strIndicator = contentMap.get(strKey);
                            if (strIndicator != null) {
                                for (int i = 0; i < strIndicator.size(); i++) {
                                    HashMap<String, String> subMap = strIndicator.get(i);
                                    selectedIndicatorlist.remove(subMap.get("Indicator_Examplar_Description"));
                                }
                            }
                        } else {
                            // Ticking a content does not tick its indicators; they are chosen on
                            // the next page.
                            chkContent.setChecked(true);
                            if (!selectedContentlist.contains(strKey)) {
                                selectedContentlist.add(strKey);
                            }
                        }
                    }
                });
                llist.addView(rowView);

            }
            layout.addView(view);
        }

        /**
         * Builds one card per ticked content, in tick order, listing that content's distinct
         * indicators. Nothing is shown until a content is ticked.
         */
        private void setIndicatorMap(LinearLayout layout) {
            layout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);

            if (selectedContentlist.size() > 0) {
                for (String strContent : selectedContentlist) {
                    final View view = inflater.inflate(R.layout.rowedityearlyscheme, layout, false);
                    view.setTag(0);

                    final ImageView imgCollapse = view.findViewById(R.id.imgcollapse);
                    TextView tvTitle = view.findViewById(R.id.tvtitle);
                    final TextView tvIndicator = view.findViewById(R.id.tvsubstrands);
                    final LinearLayout llist = view.findViewById(R.id.lldetail);
                    tvTitle.setText("Content Standard: " + strContent);
                    tvIndicator.setText("Indicators");
                    imgCollapse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view2) {
                            if (llist.getVisibility() == View.GONE) {
                                int id = (int) view.getTag();
                                Utils.animateViewDown(llist);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));
                                tvIndicator.setVisibility(View.VISIBLE);
                            } else {
                                Utils.animateViewUp(llist);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
                                tvIndicator.setVisibility(View.GONE);
                            }
                        }
                    });

                    final ArrayList<HashMap<String, String>> listOfIndicator = indicatorMap.get(strContent);

                    llist.removeAllViews();
                    if (listOfIndicator != null) {

                        for (int i = 0; i < listOfIndicator.size(); i++) {
                            final View rowView = inflater.inflate(R.layout.row_checked_textview, layout, false);
                            rowView.setTag(i);
                            final HashMap<String, String> indicatorMap = listOfIndicator.get(i);
                            final CheckedTextView chkIndicator = rowView.findViewById(R.id.chktext);
                            chkIndicator.setText(getText(indicatorMap.get("Indicator_Examplar_Description")));

                            if (selectedIndicatorlist.contains(indicatorMap.get("Indicator_Examplar_Description"))) {
                                chkIndicator.setChecked(true);
                            } else {
                                chkIndicator.setChecked(false);
                            }
                            chkIndicator.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    int id = (int) rowView.getTag();
                                    HashMap<String, String> map = listOfIndicator.get(id);
                                    if (chkIndicator.isChecked()) {
                                        chkIndicator.setChecked(false);
                                        // Unticking an indicator also drops every competency found
                                        // on its rows, including a competency that another ticked
                                        // indicator shares.
                                        selectedIndicatorlist.remove(map.get("Indicator_Examplar_Description"));

                                        ArrayList<HashMap<String, String>> strCoreComp = indicatorActMap.get(map.get("Indicator_Examplar_Description"));
                                        if (strCoreComp != null) {
                                            for (int i = 0; i < strCoreComp.size(); i++) {
                                                HashMap<String, String> subMap = strCoreComp.get(i);
                                                selectedCoreComp.remove(subMap.get("Core_Competency_Description"));
                                            }
                                        }

                                    } else {
                                        chkIndicator.setChecked(true);
                                        if (!selectedIndicatorlist.contains(map.get("Indicator_Examplar_Description"))) {
                                            selectedIndicatorlist.add(map.get("Indicator_Examplar_Description"));
                                        }
                                    }
                                }
                            });
                            llist.addView(rowView);
                        }
                    }
                    layout.addView(view);
                }
            }
        }

        /**
         * Builds one card per ticked indicator listing its distinct competencies. A competency
         * listed under two indicators is a single entry in selectedCoreComp, so ticking it in one
         * card shows it ticked in both after a refresh.
         */
        private void setCoreCompMap(LinearLayout layout) {
            layout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);

            if (selectedIndicatorlist.size() > 0) {
                for (String strIndicator : selectedIndicatorlist) {
                    final View view = inflater.inflate(R.layout.rowedityearlyscheme, layout, false);
                    view.setTag(0);

                    final ImageView imgCollapse = view.findViewById(R.id.imgcollapse);
                    TextView tvTitle = view.findViewById(R.id.tvtitle);
                    final TextView tvIndicator = view.findViewById(R.id.tvsubstrands);
                    final LinearLayout llist = view.findViewById(R.id.lldetail);
                    tvTitle.setText("Indicator: " + strIndicator);
                    tvIndicator.setText("Core Competency");
                    imgCollapse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view2) {
                            if (llist.getVisibility() == View.GONE) {
                                int id = (int) view.getTag();
                                Utils.animateViewDown(llist);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));
                                tvIndicator.setVisibility(View.VISIBLE);
                            } else {
                                Utils.animateViewUp(llist);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
                                tvIndicator.setVisibility(View.GONE);
                            }
                        }
                    });

                    final ArrayList<HashMap<String, String>> listOfCoreComp = coreCompMap.get(strIndicator);

                    llist.removeAllViews();
                    if (listOfCoreComp != null) {
                        for (int i = 0; i < listOfCoreComp.size(); i++) {
                            final View rowView = inflater.inflate(R.layout.row_checked_textview, layout, false);
                            rowView.setTag(i);
                            final HashMap<String, String> coreMap = listOfCoreComp.get(i);
                            final CheckedTextView chkIndicator = rowView.findViewById(R.id.chktext);
                            chkIndicator.setText(getText(coreMap.get("Core_Competency_Description")));

                            if (selectedCoreComp.contains(coreMap.get("Core_Competency_Description"))) {
                                chkIndicator.setChecked(true);
                            } else {
                                chkIndicator.setChecked(false);
                            }
                            chkIndicator.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    int id = (int) rowView.getTag();
                                    HashMap<String, String> map = listOfCoreComp.get(id);
                                    if (chkIndicator.isChecked()) {
                                        chkIndicator.setChecked(false);
                                        selectedCoreComp.remove(map.get("Core_Competency_Description"));
                                    } else {
                                        chkIndicator.setChecked(true);
                                        if (!selectedCoreComp.contains(map.get("Core_Competency_Description"))) {
                                            selectedCoreComp.add(map.get("Core_Competency_Description"));
                                        }
                                    }
                                }
                            });
                            llist.addView(rowView);
                        }
                    }
                    layout.addView(view);
                }
            }
        }

        /**
         * Lists the working activities, with a button to add one. Tagging each row with its key
         * lets the clear button find and remove that row directly, without rebuilding the page.
         */
        private void setActivityMap(LinearLayout layout) {
            layout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);

            final View view = inflater.inflate(R.layout.rowcurriculumactivity, layout, false);
            final LinearLayout llActivity = view.findViewById(R.id.llayout);
            if (ActivityMap.size() > 0) {
                for (String strActivity : ActivityMap.keySet()) {
                    final View rowView = inflater.inflate(R.layout.row_two_textview_clear_image, llActivity, false);
                    rowView.setTag(strActivity);
                    TextView tvName = rowView.findViewById(R.id.tvstudent);
                    TextView tvDuration = rowView.findViewById(R.id.tvgpa);
                    // For "Activity 1: 10 minutes-Starter", the split on "-" and then ":" shows
                    // "Activity 1" and " 10 minutes". For a dialog key "2-30", the activity label
                    // plus "2" and "30 minutes" are shown.
                    String[] strCount = strActivity.split("-");

                    if (strCount[0].toLowerCase().contains("activity")) {
                        String[] split = strCount[0].split(":");
                        tvName.setText(split[0]);
                        tvDuration.setText(split[1]);
                    } else {
                        tvName.setText(act.getString(R.string.activity) + " " + strCount[0]);
                        tvDuration.setText(strCount[1] + " minutes");
                    }

                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String key = (String) rowView.getTag();
                            // The dialog works on a copy of the activity list, so ticks change the
                            // stored entry only when Done puts the copy back.
                            ArrayList<HashMap<String, String>> list = new ArrayList<>(ActivityMap.get(key));
                            curriculumActivityDialog(list, key);
                        }
                    });

                    rowView.findViewById(R.id.btnclear).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String key = (String) rowView.getTag();
                            ActivityMap.remove(key);
                            ActivityResouceMap.remove(key);
                            View pView = llActivity.findViewWithTag(key);
                            llActivity.removeView(pView);
                        }
                    });
                    llActivity.addView(rowView);
                }
            }

            FloatingActionButton fabAdd = view.findViewById(R.id.fabadd);
            fabAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty list and an empty key mean a new activity; Done then adds it
                    // without removing anything.
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    curriculumActivityDialog(list, "");
                }
            });
            layout.addView(view);
        }

        /**
         * Edits one activity entry: its number, duration, phase, resource and the ticked activity
         * rows. An empty strActivity means a new entry. selectedList is changed in place, and only
         * Done stores it under the key rebuilt from the fields.
         */
        private void curriculumActivityDialog(final ArrayList<HashMap<String, String>> selectedList, String strActivity) {
            final Dialog dialog = new Dialog(act);
            dialog.setContentView(R.layout.curriculum_activity);

            // Previously ticked activities are recognised by description. Received rows carry
            // Lesson_Note_Attribute_Description and dialog rows carry Activity_Description.
            final List<String> listSelectedActivity = new ArrayList<>();
            for (HashMap<String, String> map : selectedList) {
                if (map.containsKey("Lesson_Note_Attribute_Description")) {
                    listSelectedActivity.add(map.get("Lesson_Note_Attribute_Description"));
                } else {
                    listSelectedActivity.add(map.get("Activity_Description"));
                }

            }
            // "".split("-") gives one empty element; the second element is read only when an
            // existing key is being edited.
            String[] strCount = strActivity.split("-");

            final LinearLayout llayout = dialog.findViewById(R.id.llayout);
            final EditText edtActivityNumb = dialog.findViewById(R.id.edtactnumber);
            final EditText edtDuration = dialog.findViewById(R.id.edtduration);
            final EditText edtResources = dialog.findViewById(R.id.edtresource);
            final AutoCompleteTextView spLessonPhase = dialog.findViewById(R.id.splessonphase);
            ImageView imgLessonPhase = dialog.findViewById(R.id.imglessonphase);
            imgLessonPhase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (spLessonPhase.isPopupShowing()) {
                        spLessonPhase.dismissDropDown();
                    } else {
                        spLessonPhase.showDropDown();
                    }
                }
            });

            final List<String> listOfPhases = new ArrayList<>();
            listOfPhases.add("Starter");
            listOfPhases.add("Main");
            ArrayAdapter adapterPhase = new ArrayAdapter(act, R.layout.spinner_item_dropdown, listOfPhases);
            adapterPhase.setDropDownViewResource(R.layout.spinner_item);

            if (strActivity.trim().length() > 0) {
                HashMap<String, String> map = ActivityResouceMap.get(strActivity);
                edtResources.setText(getText(map.get("Resource")));
                if (map.containsKey("Phase_Starter_Main"))
                    spLessonPhase.setText(getText(map.get("Phase_Starter_Main")));
                else {
                    spLessonPhase.setText(getText(map.get("LessonPhase")));
                }
                // For the key "Activity 1: 10 minutes-Starter", the first part "Activity 1: 10
                // minutes" splits on ":" into "Activity 1" and " 10 minutes", which fill the
                // number "1" and the duration "10".
                if (strCount[0].toLowerCase().contains("activity")) {
                    String[] split = strCount[0].split(":");
                    String[] split1 = split[0].split(" ");
                    String[] split2 = split[1].trim().split(" ");
                    edtActivityNumb.setText(split1[1]);
                    edtDuration.setText(split2[0]);
                } else {
                    edtActivityNumb.setText(strCount[0]);
                    edtDuration.setText(strCount[1]);
                }
            }

            spLessonPhase.setAdapter(adapterPhase);

            dialog.findViewById(R.id.imgcancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.btndone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String strPhase = spLessonPhase.getText().toString();
                    // Only "Starter" and "Main" are accepted as a phase.
                    if (!listOfPhases.contains(strPhase)) {
                        Utils.showToast(act, act.getString(R.string.select_lesson_phase));
                        spLessonPhase.requestFocus();
                    } else if (edtActivityNumb.getText().toString().trim().length() == 0) {
                        Utils.showToast(act, act.getString(R.string.enter_activity_number));
                        edtActivityNumb.requestFocus();
                    } else if (edtDuration.getText().toString().trim().length() == 0) {
                        Utils.showToast(act, act.getString(R.string.enter_duration_mins));
                        edtDuration.requestFocus();
                    } else {
                        // The key is rebuilt from the fields, for example number 2 and duration 30
                        // give "2-30". A changed number or duration replaces the entry for
                        // strActivity.
                        String activityDuration = edtActivityNumb.getText().toString() + "-" + edtDuration.getText().toString();
                        if (strActivity.trim().length() > 0 && !strActivity.equals(activityDuration)) {
                            ActivityMap.remove(strActivity);
                            ActivityResouceMap.remove(strActivity);
                        }
                        ActivityMap.put(activityDuration, selectedList);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Resource", edtResources.getText().toString());
                        // The phase is stored under LessonPhase, which is why submit and the
                        // prefill above also check Phase_Starter_Main.
                        map.put("LessonPhase", spLessonPhase.getText().toString());
                        ActivityResouceMap.put(activityDuration, map);
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Redraws every page so the activity list shows the new or renamed
                                // entry.
                                notifyDataSetChanged();
                            }
                        });
                        dialog.dismiss();
                    }
                }
            });

            LayoutInflater inflater = LayoutInflater.from(act);
            // Candidate activities are the rows of each ticked indicator, one checkbox per row.
            // With no ticked indicator the list stays as inflated.
            if (selectedIndicatorlist.size() > 0) {
                llayout.removeAllViews();
                for (String strIndicator : selectedIndicatorlist) {
                    final ArrayList<HashMap<String, String>> listOfActivity = indicatorActMap.get(strIndicator);
                    if (listOfActivity != null) {
                        for (int i = 0; i < listOfActivity.size(); i++) {
                            final View rowView = inflater.inflate(R.layout.row_checked_textview, llayout, false);
                            rowView.setTag(i);
                            final HashMap<String, String> coreMap = listOfActivity.get(i);
                            final CheckedTextView chkIndicator = rowView.findViewById(R.id.chktext);
                            chkIndicator.setText(getText(coreMap.get("Activity_Description")));
                            if (listSelectedActivity.contains(coreMap.get("Activity_Description"))) {
                                chkIndicator.setChecked(true);
                            } else {
                                chkIndicator.setChecked(false);
                            }
                            View.OnClickListener rowClick;
                            rowClick = new View.OnClickListener() {
                                public void onClick(View view) {
                                    int id = (int) rowView.getTag();
                                    HashMap<String, String> map = listOfActivity.get(id);
                                    if (chkIndicator.isChecked()) {
                                        chkIndicator.setChecked(false);
                                        if (selectedList.size() > 0) {
                                            // remove the entry describing this activity, not the row position
                                            for (int j = 0; j < selectedList.size(); j++) {
                                                HashMap<String, String> selected = selectedList.get(j);
                                                String description = selected.containsKey("Lesson_Note_Attribute_Description")
                                                        ? selected.get("Lesson_Note_Attribute_Description")
                                                        : selected.get("Activity_Description");
                                                if (getText(description).equals(getText(map.get("Activity_Description")))) {
                                                    selectedList.remove(j);
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        chkIndicator.setChecked(true);
                                        // Ticking adds the curriculum row itself, which carries
                                        // the Indicator_Examplar_Activity_Identifier that submit
                                        // sends.
                                        selectedList.add(map);
                                    }
                                }
                            };
                            chkIndicator.setOnClickListener(rowClick);
                            llayout.addView(rowView);
                        }
                    }
                }
            }

            dialog.show();
        }

        /**
         * Two plain fields for the lesson's performance indicator and key words. They are filled
         * before the watchers are attached, so filling them does not write back, and every later
         * edit overwrites the static strings.
         */
        private void setPerformanceAndKeyWords(LinearLayout layout) {
            layout.removeAllViews();

            View rowView = LayoutInflater.from(act).inflate(R.layout.two_plain_edittext, layout, false);
            final EditText edtPerformance = rowView.findViewById(R.id.edtperformance);
            final EditText edtKeywords = rowView.findViewById(R.id.edtkeywords);
            edtPerformance.setHint("Enter Performance Indicator");
            edtKeywords.setHint("Enter Key Words");
            edtPerformance.setText(getText(strPerformance));
            edtKeywords.setText(getText(strKeywords));
            edtPerformance.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    strPerformance = edtPerformance.getText().toString();
                }
            });

            edtKeywords.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    strKeywords = edtKeywords.getText().toString();
                }
            });

            layout.addView(rowView);
        }

        /**
         * Treats null, the literal text "null" in any case, and blank text as "" so none of them
         * is displayed; any other value is returned untrimmed.
         */
        private String getText(String value) {
            if (value == null || value.equalsIgnoreCase("null") || value.trim().length() == 0) {
                return "";
            } else {
                return value;
            }
        }

    }

}
