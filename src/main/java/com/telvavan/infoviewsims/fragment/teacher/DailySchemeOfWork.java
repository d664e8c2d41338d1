/*
 * Builds daily lesson plans for one course, term and set of classrooms from the scheme rows in
 * LessonPlanner.listOfScheme, then posts them for approval. The user first picks a strand and a
 * sub-strand. For each lesson number they then tick content standards, indicators and core
 * competencies, type a performance indicator and key words, and add timed activities on a
 * five-page ViewPager. The fragment and its static ReviewPageAdapter share the static maps and
 * selection lists below: the adapter's pages read and change the working selection, and saveNext
 * copies it into per-lesson maps keyed by the lesson number. On submit those per-lesson snapshots
 * become two JSON arrays, the approver dialog picks an approver, and callAPI sends a single POST.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

/**
 * The static fields are shared by every instance of this fragment and by the static nested
 * adapter, which has no reference to the fragment. onDestroyView empties only the working
 * selection; the grouped scheme maps stay filled until groupStrand or setSubStrand rebuild them.
 */
public class DailySchemeOfWork extends BaseFragment {

    /**
     * callAPI parses the first three with Integer.valueOf, so a non-numeric argument ends up in
     * its catch block and nothing is sent. strApproverID is reset to an empty string each time the
     * approver dialog opens, and is then set from the chosen row's User_Identifier.
     */
    private String courseID, termID, teacherID, strApproverID;
    private UserPreference pref;
    private AutoCompleteTextView spStrand, spSubStrand;
    /**
     * Signature rows read from the cached signature JSON, after the branch filter. Index i here
     * always matches index i in listSignatures, because that list is filled from this one in the
     * same order.
     */
    private ArrayList<HashMap<String, String>> listOfSignatures = new ArrayList<>();
    /**
     * setDataForRest points this at the chosen sub-strand's row list inside subStrandMap; the list
     * is shared, not copied.
     */
    private ArrayList<HashMap<String, String>> listOfSubStrand = new ArrayList<>();
    /**
     * Classroom rows passed in the arguments; each row's Classroom_Identifier is turned into an
     * int in classroomArray.
     */
    private ArrayList<HashMap<String, String>> selectedClassroom;
    /**
     * Strand_Description mapped to every scheme row of that strand; rebuilt by groupStrand.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> strandMap = new HashMap<>();
    /**
     * Sub_Strand_Description mapped to its rows, for the chosen strand only; setSubStrand rebuilds
     * it. Its keys fill the sub-strand picker and are the test at the strand step's next button.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> subStrandMap = new HashMap<>();
    // KEY IN MAP BELOW WILL BE CONTENTSTANDARD -> VALUES WILL BE ARRAY OF MAP
    private static HashMap<String, ArrayList<HashMap<String, String>>> contentMap = new HashMap<>();
    /**
     * Content standard mapped to one row per distinct indicator description. saveNext copies it
     * per lesson, because choosing another sub-strand later rebuilds the static map.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> indicatorMap = new HashMap<>();
    /**
     * Indicator description mapped to one row per distinct core competency description; it is
     * copied per lesson for the same reason.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> coreCompMap = new HashMap<>();
    /**
     * Indicator description mapped to every row of that indicator, with no de-duplication. It
     * feeds the activity checklist and the removal of competencies when an indicator is unticked.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> indicatorActMap = new HashMap<>();
    /**
     * Activities of the lesson being edited, keyed "number-minutes"; for example "2-15" is
     * activity 2 lasting 15 minutes. Each value is the list of ticked activity rows.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> ActivityMap = new HashMap<>();
    /**
     * Same keys as ActivityMap, each mapped to the entered Resource and the LessonPhase ("Starter"
     * or "Main").
     */
    private static HashMap<String, HashMap<String, String>> ActivityResouceMap = new HashMap<>();
    /**
     * Descriptions ticked on pages 0 to 2 for the lesson being edited. Each list holds a
     * description at most once, because every add is guarded by contains.
     */
    private static List<String> selectedContentlist = new ArrayList<>(), selectedIndicatorlist = new ArrayList<>(),
            selectedCoreComp = new ArrayList<>();
    private String classLevelName;
    private TextView tvCourse, tvClasslevel;
    private LinearLayout llEntry, llStrand;
    /**
     * Integer classroom identifiers sent as Classroom_Identifier in the request body.
     */
    private JSONArray classroomArray;
    private EditText edtLesson;
    private ViewPager vpReview;
    private ReviewPageAdapter reviewPageAdapter;
    // LESSON NUMBER AS KEY IN MAPS BELOW
    private HashMap<String, HashMap<String, List<String>>> selectedPlan = new HashMap<>();
    /**
     * Lesson number mapped to a copy of ActivityMap taken by saveNext.
     */
    private HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> selectedActivityMap = new HashMap<>();
    /**
     * Lesson number mapped to a copy of ActivityResouceMap.
     */
    private HashMap<String, HashMap<String, HashMap<String, String>>> selectedActivityResouceMap = new HashMap<>();
    /**
     * Lesson number mapped to a copy of indicatorMap, which submit walks to find the rows of
     * ticked indicators.
     */
    private HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> selectedIndicatorMap = new HashMap<>();
    /**
     * Lesson number mapped to a copy of coreCompMap, which submit uses to expand each indicator
     * into one entry per ticked competency.
     */
    private HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> selectedCoreCompMap = new HashMap<>();
    /**
     * Lesson number mapped to its Performance_Indicator and Key_Words text.
     */
    private HashMap<String, HashMap<String, String>> performanceKeyWordsMap = new HashMap<>();
    /**
     * The text watchers on page 3 write the first two as the user types. selectSubStrand is shown
     * in the title of page 0 and is set to an empty string when the strand or sub-strand text
     * stops matching a known key.
     */
    private static String strPerformance, strKeywords, selectSubStrand;
    /**
     * Approver names shown in the approver dropdown, in the same order as listOfSignatures.
     */
    private List<String> listSignatures = new ArrayList<>();
    /**
     * "Staff" or "Teacher", set by the approver dialog; callAPI uses it to choose between staff_id
     * and teacher_id.
     */
    private String staffTeacher = "";
    private String staffTeacherID = "";
    /**
     * Lesson number whose saved snapshot now fills the working selection, or null while that
     * selection is the user's own unsaved work.
     */
    private String loadedLesson;
    // THE UNSAVED SELECTION A LOADED LESSON REPLACED, PUT BACK WHEN THE LESSON NUMBER MOVES ON TO ONE NOT SAVED (1 ON THE WAY TO 12)
    private List<String> keptContentlist, keptIndicatorlist, keptCoreComp;
    /**
     * These hold references, not copies, and loadPrevious fills them only on the first load after
     * unsaved work (loadedLesson null). Moving from one saved lesson to another therefore keeps
     * the original unsaved work.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> keptActivityMap;
    private HashMap<String, HashMap<String, String>> keptActivityResouceMap;
    private String keptPerformance, keptKeywords;

    private String courseName;

    public DailySchemeOfWork() {

    }

    /**
     * initUI has to run before groupStrand, because groupStrand writes into tvCourse and
     * tvClasslevel and setStrand fills spStrand. getAuthorisedSignature needs pref, so pref is
     * created first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dailyschemeofwork, container, false);
        setTitle(getString(R.string.daily_scheme_of_work));
        pref = new UserPreference(getActivity());
        initUI(v);
        getAuthorisedSignature();

        Bundle bd = getArguments();
        // The screen needs both non-empty arguments and at least one scheme row; otherwise it pops
        // itself off the back stack straight away.
        if (bd != null && !bd.isEmpty() && LessonPlanner.listOfScheme.size() > 0) {
            courseName = bd.getString("Course_Name");
            classLevelName = bd.getString("Level_Name");
            courseID = bd.getString("Course_Identifier");
            termID = bd.getString("School_Term_Identifier");
            teacherID = bd.getString("Teacher_Identifier");
            selectedClassroom = (ArrayList<HashMap<String, String>>) bd.getSerializable("SelectedClassroom");
            // Only the label text changes, for example "Primary 4" becomes "Basic 4";
            // classLevelName is used only for tvClasslevel.
            if (classLevelName.contains("Primary")) {
                classLevelName = classLevelName.replace("Primary", "Basic");
            }
            // A missing or non-numeric Classroom_Identifier throws inside the loop and is caught
            // here, leaving classroomArray with only the identifiers put before it.
            try {
                classroomArray = new JSONArray();
                for (HashMap<String, String> classroom : selectedClassroom) {
                    classroomArray.put(Integer.valueOf(classroom.get("Classroom_Identifier")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            groupStrand();
            // getArguments returns this same Bundle, so once it is cleared a later onCreateView on
            // this fragment finds it empty and pops the screen instead of rebuilding it.
            bd.clear();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }

        return v;
    }

    /**
     * Three areas make up the screen: the strand step (llStrand), the lesson entry pager (llEntry)
     * and the Save/Submit bar (llBottom). It starts on the strand step, and imgnext and imgback
     * switch between the steps.
     */
    private void initUI(View v) {
        llEntry = (LinearLayout) v.findViewById(R.id.llentries);
        llStrand = (LinearLayout) v.findViewById(R.id.llstrand);
        spStrand = (AutoCompleteTextView) v.findViewById(R.id.spstrand);
        spSubStrand = (AutoCompleteTextView) v.findViewById(R.id.spsubstrand);
        tvCourse = (TextView) v.findViewById(R.id.tvcourse);
        tvClasslevel = (TextView) v.findViewById(R.id.tvlevelname);
        edtLesson = (EditText) v.findViewById(R.id.edtlesson);
        final View llBottom = v.findViewById(R.id.llbottom);
        llStrand.setVisibility(View.VISIBLE);
        llEntry.setVisibility(View.GONE);
        llBottom.setVisibility(View.GONE);

        ImageView imgStrand = (ImageView) v.findViewById(R.id.imgstrand);
        ImageView imgSubStrand = (ImageView) v.findViewById(R.id.imgsubstrand);
        setDropdown(spStrand, imgStrand);

        vpReview = (ViewPager) v.findViewById(R.id.pagelist);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) vpReview.findViewById(R.id.pager_header);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.head_bottom_blue_color));

        // The sub-strand dialog lists the keys of subStrandMap at the moment of the click, so it
        // is empty until a strand has been picked from the strand dropdown. The list is handed
        // over through the dialog's static listOfItems field before show.
        imgSubStrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectDropDownItemDialog sdd = new SelectDropDownItemDialog();
                List<String> list = new ArrayList<>();
                list.addAll(subStrandMap.keySet());
                SelectDropDownItemDialog.listOfItems = list;
                sdd.setDropDownToDisplay(spSubStrand);
                sdd.show(getChildFragmentManager(), null);
            }
        });

        llBottom.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each branch with a typed lesson number does the same thing: saveNext stores the
                // current work under that number, then submit sends every saved lesson. With no
                // lesson number and no saved plan the user is told to save one; with no lesson
                // number but saved plans only the saved plans are sent.
                if (selectedPlan.size() == 0) {
                    // NO SAVED PLAN
                    if (edtLesson.getText().toString().trim().length() > 0) {
                        // TYPED IN LESSON BUT DIDNT SAVE, SO SAVE NOW
                        saveNext();
                        // SAVED LESSON AND NOW SUBMIT
                        submit();
                    } else {
                        // DIDNT TYPE IN LESSON OR SAVE
                        Utils.showToast(getActivity(), "Please Save At Least One Plan");
                    }
                } else {
                    // PLANS EXIST
                    if (edtLesson.getText().toString().trim().length() > 0) {
                        // TYPED IN LESSON NUMBER BUT DIDNT SAVE
                        saveNext();
                        // saveNext clears edtLesson, so submit sees the typed lesson among the
                        // saved plans.
                        submit();
                    } else {
                        // TYPED IN LESSON NUMBER AND SAVED
                        submit();
                    }
                }
            }
        });

        // Saving needs a lesson number because it is the key of every per-lesson map. After
        // saveNext the pager shows an empty selection for the next lesson.
        llBottom.findViewById(R.id.btnnext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edtLesson.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter_lesson_number));
                    edtLesson.requestFocus();
                    return;
                }
                saveNext();
            }
        });

        // Going back to the strand step keeps every selection and every saved lesson.
        v.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llStrand.setVisibility(View.VISIBLE);
                llEntry.setVisibility(View.GONE);
                llBottom.setVisibility(View.GONE);
            }
        });

        // Both texts must be exact keys of the grouped maps; text typed by hand that matches no
        // strand or sub-strand is turned away here.
        v.findViewById(R.id.imgnext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = spStrand.getText().toString();
                String sub = spSubStrand.getText().toString();
                if (!strandMap.containsKey(str)) {
                    Utils.showToast(getActivity(), "Select Strand");
                    return;
                } else if (!subStrandMap.containsKey(sub)) {
                    Utils.showToast(getActivity(), "Select Sub - Strand");
                    return;
                }
                // selectSubStrand is set before notifyDataSetChanged so that page 0 rebuilds with
                // the new title, and setDataForRest refills the content, indicator, competency and
                // activity maps for this sub-strand.
                selectSubStrand = sub;
                setDataForRest(sub);
                reviewPageAdapter.notifyDataSetChanged();
                llStrand.setVisibility(View.GONE);
                llEntry.setVisibility(View.VISIBLE);
                llBottom.setVisibility(View.VISIBLE);
            }
        });

        // The adapter is made here, before groupStrand runs, because several listeners call
        // reviewPageAdapter.notifyDataSetChanged.
        reviewPageAdapter = new ReviewPageAdapter(getActivity());
        vpReview.setAdapter(reviewPageAdapter);

        vpReview.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once a swipe settles, every page is rebuilt from the current selection. For
                // example, a content standard ticked on page 0 then shows up as a section on page
                // 1.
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

        edtLesson.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each non-empty edit of the lesson number calls loadPrevious. The setText("") in
                // saveNext leaves the field empty, so it loads nothing.
                if (s.toString().trim().length() > 0) {
                    loadPrevious();
                }
            }
        });
    }

    /**
     * Clears the saved per-lesson plans, then groups the scheme rows by strand. For example, rows
     * with strands A, B, A give A → two rows and B → one row.
     */
    private void groupStrand() {
        strandMap.clear();
        selectedPlan.clear();
        selectedActivityMap.clear();
        selectedActivityResouceMap.clear();
        selectedIndicatorMap.clear();
        performanceKeyWordsMap.clear();
        tvCourse.setText(courseName);
        tvClasslevel.setText(classLevelName);

        // LOOP THROUGH SCHEMEARRAY TO GROUP STRAND AND SUBSTRAND
        for (HashMap<String, String> substrand : LessonPlanner.listOfScheme) {
            // A strand seen before gets the row added to its existing list; a new strand starts a
            // one-row list.
            if (strandMap.containsKey(substrand.get("Strand_Description"))) {
                ArrayList<HashMap<String, String>> listSub = strandMap.get(substrand.get("Strand_Description"));
                listSub.add(substrand);
                strandMap.put(substrand.get("Strand_Description"), listSub);
            } else {
                ArrayList<HashMap<String, String>> listSub = new ArrayList<>();
                listSub.add(substrand);
                strandMap.put(substrand.get("Strand_Description"), listSub);
            }
        }
        // With no rows the strand dropdown keeps no adapter or listeners.
        if (strandMap.size() > 0) {
            setStrand();
        }
    }

    /**
     * Takes a snapshot of the working selection under the typed lesson number, replacing any plan
     * already saved under that number. The lists are copied, so clearSelection can clear the
     * working lists in place afterwards without touching the snapshot. The activity maps are new
     * HashMaps over the same value lists.
     */
    private void saveNext() {
        String lesson = edtLesson.getText().toString();

        HashMap<String, List<String>> map = new HashMap<>();

        List<String> tempContent = new ArrayList<>(selectedContentlist);
        List<String> tempIndicator = new ArrayList<>(selectedIndicatorlist);
        List<String> tempCore = new ArrayList<>(selectedCoreComp);
        HashMap<String, ArrayList<HashMap<String, String>>> tempActivity = new HashMap<>(ActivityMap);
        HashMap<String, HashMap<String, String>> tempResource = new HashMap<>(ActivityResouceMap);
        HashMap<String, String> tempPerformanceKey = new HashMap<>();
        tempPerformanceKey.put("Performance_Indicator", strPerformance);
        tempPerformanceKey.put("Key_Words", strKeywords);

        map.put("lContent", tempContent);
        map.put("lIndicator", tempIndicator);
        map.put("lCoreComp", tempCore);
        selectedPlan.put(lesson, map);
        selectedActivityMap.put(lesson, tempActivity);
        selectedActivityResouceMap.put(lesson, tempResource);
        // indicatorMap and coreCompMap hold only the current sub-strand, so each lesson keeps its
        // own copy; submit can then resolve lessons saved under different sub-strands.
        selectedIndicatorMap.put(lesson, new HashMap<>(indicatorMap));
        selectedCoreCompMap.put(lesson, new HashMap<>(coreCompMap));
        performanceKeyWordsMap.put(lesson, tempPerformanceKey);

        // clearSelection sets loadedLesson to null before the lesson field is emptied, so the next
        // lesson number typed starts from a blank selection.
        clearSelection();
        edtLesson.setText("");
        // Marks the screen as having unsaved changes; callAPI sets this back to false after a
        // successful post.
        MainActivity.hasMadeChanges = true;
    }

    /**
     * Shows a saved lesson when the typed number matches one, and puts the user's own work back
     * when the number moves on to an unsaved one. For example, with lesson 1 saved, typing "12"
     * passes through "1": lesson 1 is loaded and the work in progress kept, then "12" matches
     * nothing, so the kept work returns and loadedLesson becomes null.
     */
    private void loadPrevious() {
        String lesson = edtLesson.getText().toString();
        if (selectedPlan.containsKey(lesson)) {
            if (loadedLesson == null) {
                keptCoreComp = selectedCoreComp;
                keptContentlist = selectedContentlist;
                keptIndicatorlist = selectedIndicatorlist;
                keptActivityMap = ActivityMap;
                keptActivityResouceMap = ActivityResouceMap;
                keptPerformance = strPerformance;
                keptKeywords = strKeywords;
            }
            HashMap<String, List<String>> planMap = selectedPlan.get(lesson);
            // Copies are taken so that changes made while viewing a saved lesson do not alter its
            // snapshot; they are stored only if Save is pressed again.
            selectedCoreComp = new ArrayList<>(planMap.get("lCoreComp"));
            selectedContentlist = new ArrayList<>(planMap.get("lContent"));
            selectedIndicatorlist = new ArrayList<>(planMap.get("lIndicator"));

            ActivityMap = new HashMap<>(selectedActivityMap.get(lesson));
            ActivityResouceMap = new HashMap<>(selectedActivityResouceMap.get(lesson));

            HashMap<String, String> temp = performanceKeyWordsMap.get(lesson);
            strKeywords = temp.get("Key_Words");
            strPerformance = temp.get("Performance_Indicator");
            loadedLesson = lesson;

            vpReview.setCurrentItem(0, true);
            reviewPageAdapter.notifyDataSetChanged();
        } else if (loadedLesson != null) {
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
     * Empties the working lists and maps in place rather than replacing them, then shows page 0
     * and rebuilds the pages.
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
     * Turns every saved lesson into entries of two JSON arrays, then opens the approver dialog,
     * which makes the call. Lessons are visited in HashMap key order. The first lesson found with
     * no indicator or no content standard stops the whole submit with a toast, and nothing is
     * sent.
     */
    private void submit() {
        try {
            JSONArray notesList = new JSONArray();
            JSONArray indicatorArray = new JSONArray();


            for (String lesson : selectedPlan.keySet()) {
                HashMap<String, List<String>> plan = selectedPlan.get(lesson);
                List<String> contentArrayList = new ArrayList<>(plan.get("lContent"));
                List<String> indicatorArrayList = new ArrayList<>(plan.get("lIndicator"));
                List<String> coreArrayList = new ArrayList<>(plan.get("lCoreComp"));

                Log.w("lContent", contentArrayList.toString());

                // CHECK FOR INDICATOR AND CONTENT STANDARD SELECTION
                if (indicatorArrayList.size() == 0) {
                    // The indicator check comes before the content check, so a lesson missing both
                    // reports the indicator.
                    Utils.showToast(getActivity(), "Select At Least One Indicator for Lesson " + lesson);
                    return;
                }
                if (contentArrayList.size() == 0) {
                    Utils.showToast(getActivity(), "Select At Least One Content Standard for Lesson " + lesson);
                    return;
                }

                // For each ticked content standard, every stored indicator row under it is
                // compared with each ticked indicator description. For example, content C1 with
                // rows I1 and I2 and only I1 ticked produces entries for I1 alone. An indicator
                // ticked under a content standard that was later unticked matches no row and is
                // left out.
                for (String content : contentArrayList) {
                    for (HashMap<String, String> hashMap : selectedIndicatorMap.get(lesson).get(content)) {
                        for (String indicatorContent : indicatorArrayList) {
                            JSONObject object = new JSONObject();
                            if (indicatorContent.equalsIgnoreCase(hashMap.get("Indicator_Examplar_Description"))) {
                                object.put("Lesson_Number", Integer.valueOf(lesson));
                                object.put("Strand_Sub_Strand_Content_Identifier", Integer.valueOf(hashMap.get("Strand_Sub_Strand_Content_Identifier")));
                                // Indicator_Examplar_Identifier is added only when non-blank;
                                // Lesson_Number and the content identifier must parse as ints, or
                                // the catch below ends the submit.
                                if (getText(hashMap.get("Indicator_Examplar_Identifier")).trim().length() > 0) {
                                    object.put("Indicator_Examplar_Identifier", Integer.valueOf(hashMap.get("Indicator_Examplar_Identifier")));
                                }
                                HashMap<String, String> temp = performanceKeyWordsMap.get(lesson);
                                object.put("Performance_Indicator", temp.get("Performance_Indicator"));
                                object.put("Keywords", temp.get("Key_Words"));
                                // ONE ENTRY PER CORE COMPETENCY TICKED UNDER THIS INDICATOR, OR ONE WITHOUT A COMPETENCY WHEN NONE IS TICKED
                                boolean coreTicked = false;
                                // Example: indicator I1 lists competencies K1 and K2 and only K2
                                // is ticked, so there is one entry with K2's identifier; with
                                // neither ticked, a single entry without
                                // Core_Competency_Identifier is added.
                                for (HashMap<String, String> coreMap : selectedCoreCompMap.get(lesson).get(hashMap.get("Indicator_Examplar_Description"))) {
                                    if (coreArrayList.contains(coreMap.get("Core_Competency_Description")) && getText(coreMap.get("Core_Competency_Identifier")).trim().length() > 0) {
                                        // Each entry is a fresh copy of object made through its
                                        // JSON text, so adding the competency identifier does not
                                        // change the other entries.
                                        indicatorArray.put(new JSONObject(object.toString()).put("Core_Competency_Identifier", Integer.valueOf(coreMap.get("Core_Competency_Identifier"))));
                                        coreTicked = true;
                                    }
                                }
                                if (!coreTicked) {
                                    indicatorArray.put(object);
                                }
                            }
                        }
                    }
                }


                JSONArray examplarActivityArray = new JSONArray();

                // BUILD THE ACTIVITY JSON
                HashMap<String, ArrayList<HashMap<String, String>>> actMap = selectedActivityMap.get(lesson);
                // One activity object per "number-minutes" key of this lesson, carrying the
                // identifiers of its ticked activity rows, its Resource and its lesson phase.
                HashMap<String, HashMap<String, String>> resourceMap = selectedActivityResouceMap.get(lesson);
                for (String key : actMap.keySet()) {
                    JSONObject object = new JSONObject();
                    ArrayList<HashMap<String, String>> activityArray = actMap.get(key);
                    JSONArray actArray = new JSONArray();
                    for (HashMap<String, String> activityList2 : activityArray) {
                        actArray.put(Integer.valueOf(activityList2.get("Indicator_Examplar_Activity_Identifier")));
                    }
                    HashMap<String, String> temp = resourceMap.get(key);
                    object.put("Resource", temp.get("Resource"));
                    object.put("Phase_Starter_Main", temp.get("LessonPhase"));
                    object.put("Indicator_Examplar_Activity_Identifier", actArray);
                    // The key comes from the activity dialog as "number-minutes"; for "2-15" the
                    // attribute name is "Activity 2: 15 minutes".
                    String[] h = key.split("-");
                    object.put("Lesson_Note_Attribute_Name", "Activity " + h[0] + ": " + h[1] + " minutes");
                    examplarActivityArray.put(object);
                }


                // BUILD THE JSONOBJECT FOR THE LESSON NOTE
                JSONObject object = new JSONObject();
                // Here the lesson number is sent as the typed string, while the indicator entries
                // above carry it as an int.
                object.put("Lesson_Number", lesson);
                object.put("Indicator_Examplar_Activity", examplarActivityArray);
                notesList.put(object);
            }

            // Nothing is sent here; the dialog calls callAPI only once a listed approver has been
            // chosen.
            selectAuthorizedSign(indicatorArray, notesList);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one request body for the course, teacher, term and classrooms. The indicator entries
     * from submit go under Lesson_Notes and the per-lesson activity objects under
     * Examplar_Activity. It is sent as a POST through ParseController; a failure in building the
     * body is caught and nothing is sent.
     */
    private void callAPI(JSONArray indicatorArray, JSONArray notesList) {
        try {
            JSONObject objectHard = new JSONObject();
            objectHard.put("Course_Identifier", Integer.valueOf(courseID));
            objectHard.put("Teacher_Identifier", Integer.valueOf(teacherID));
            objectHard.put("School_Term_Identifier", Integer.valueOf(termID));
            objectHard.put("Classroom_Identifier", classroomArray);
            objectHard.put("Created_By", pref.getName());
            objectHard.put("Created_Datetime", Utils.getCurrentTimeAndDate2());
            objectHard.put("Lesson_Notes", indicatorArray);
            objectHard.put("Examplar_Activity", notesList);

            HashMap<String, String> hashMap = new HashMap<>();

            // The approver's user identifier and the activity-log parameters from
            // userActivityLogUrl are added to the query string.
            String url = Constant.URL + "daily_scheme_of_work?approver_user_id=" + strApproverID+"&"+userActivityLogUrl(pref.getUserId(),"Classroom Management","Daily Scheme Of Work");
            // An approver with a staff identifier is sent as staff_id; otherwise the approver's
            // Teacher_Identifier is sent as teacher_id.
            if (staffTeacher.equalsIgnoreCase("Staff"))
                url += "&staff_id=" + staffTeacherID;
            else {
                url += "&teacher_id=" + staffTeacherID;
            }
            hashMap.put("url", url);
            hashMap.put("body", objectHard.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, hashMap,
                    true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    displaySuccessAlert(result);
                    // Two pops close this screen and the one it was opened from.
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().popBackStack();
                    MainActivity.hasMadeChanges = false;
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the strand dropdown with the strandMap keys. Picking an exact strand builds its
     * sub-strands, and any text that is not a strand clears the sub-strand choice.
     */
    private void setStrand() {
        final List<String> list = new ArrayList<>();
        list.addAll(strandMap.keySet());
        spStrand.setAdapter(spinnerAdap2(list));
        spStrand.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only an exact match builds the sub-strand map; setSubStrand would otherwise look
                // up a missing strand.
                if (list.contains(spStrand.getText().toString())) {
                    setSubStrand(spStrand.getText().toString());
                }
            }
        });
        spStrand.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that matches no strand empties subStrandMap, so the sub-strand dialog shows
                // nothing and the next-button check fails until a real strand is picked.
                if (!list.contains(s.toString())) {
                    subStrandMap.clear();
                    spSubStrand.setText("");
                    selectSubStrand = "";
                }
            }
        });
    }

    /**
     * Groups the chosen strand's rows by Sub_Strand_Description, the same way groupStrand groups
     * by strand, and sets up the sub-strand dropdown.
     */
    private void setSubStrand(String strand) {
        listOfSubStrand.clear();
        subStrandMap.clear();
        ArrayList<HashMap<String, String>> mapList = strandMap.get(strand);

        for (HashMap<String, String> sub : mapList) {
            if (subStrandMap.containsKey(sub.get("Sub_Strand_Description"))) {
                ArrayList<HashMap<String, String>> subList = subStrandMap.get(sub.get("Sub_Strand_Description"));
                subList.add(sub);
                subStrandMap.put(sub.get("Sub_Strand_Description"), subList);
            } else {
                ArrayList<HashMap<String, String>> subList = new ArrayList<>();
                subList.add(sub);
                subStrandMap.put(sub.get("Sub_Strand_Description"), subList);
            }
        }

        final List<String> list = new ArrayList<>();
        list.addAll(subStrandMap.keySet());
        spSubStrand.setAdapter(spinnerAdap2(list));
        spSubStrand.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectSubStrand = spSubStrand.getText().toString();
                // An exact sub-strand refills the content and indicator maps at once, so the pages
                // match it before the strand step is left.
                if (list.contains(selectSubStrand)) {
                    setDataForRest(selectSubStrand);
                    reviewPageAdapter.notifyDataSetChanged();
                }
            }
        });
        spSubStrand.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A sub-strand text that matches no key empties the content and indicator maps, so
                // pages 0 and 1 show no choices.
                if (!list.contains(s.toString())) {
                    contentMap.clear();
                    indicatorMap.clear();
                    selectSubStrand = "";
                    reviewPageAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Splits the chosen sub-strand's rows four ways. Example rows (C1,I1,K1), (C1,I1,K2),
     * (C1,I2,K1) give contentMap C1 → 3 rows; indicatorMap C1 → one I1 row and one I2 row;
     * coreCompMap I1 → K1, K2 and I2 → K1; indicatorActMap I1 → 2 rows and I2 → 1 row.
     */
    private void setDataForRest(String selectsub) {
        contentMap.clear();
        indicatorMap.clear();
        coreCompMap.clear();
        indicatorActMap.clear();
        listOfSubStrand = subStrandMap.get(selectsub);
        for (HashMap<String, String> substrand : listOfSubStrand) {
            if (contentMap.containsKey(substrand.get("Content_Standard_Description"))) {
                ArrayList<HashMap<String, String>> listSub = contentMap.get(substrand.get("Content_Standard_Description"));
                listSub.add(substrand);
                contentMap.put(substrand.get("Content_Standard_Description"), listSub);
            } else {
                ArrayList<HashMap<String, String>> listSub = new ArrayList<>();
                listSub.add(substrand);
                contentMap.put(substrand.get("Content_Standard_Description"), listSub);
            }

            if (indicatorMap.containsKey(substrand.get("Content_Standard_Description"))) {
                ArrayList<HashMap<String, String>> listSub = indicatorMap.get(substrand.get("Content_Standard_Description"));
                // A row joins the content standard's indicator list only when Utils.isFound finds
                // no row there with the same indicator description.
                if (!Utils.isFound(substrand.get("Indicator_Examplar_Description"), listSub, "Indicator_Examplar_Description")) {
                    listSub.add(substrand);
                }
                indicatorMap.put(substrand.get("Content_Standard_Description"), listSub);
            } else {
                ArrayList<HashMap<String, String>> listSub = new ArrayList<>();
                listSub.add(substrand);
                indicatorMap.put(substrand.get("Content_Standard_Description"), listSub);
            }

            if (coreCompMap.containsKey(substrand.get("Indicator_Examplar_Description"))) {
                ArrayList<HashMap<String, String>> listSub = coreCompMap.get(substrand.get("Indicator_Examplar_Description"));
                // The same de-duplication, applied to competency descriptions under each
                // indicator.
                if (!Utils.isFound(substrand.get("Core_Competency_Description"), listSub, "Core_Competency_Description")) {
                    listSub.add(substrand);
                }
                coreCompMap.put(substrand.get("Indicator_Examplar_Description"), listSub);
            } else {
                ArrayList<HashMap<String, String>> listSub = new ArrayList<>();
                listSub.add(substrand);
                coreCompMap.put(substrand.get("Indicator_Examplar_Description"), listSub);
            }

            // Every row is kept, so each activity on an indicator's rows appears in the activity
            // dialog.
            if (indicatorActMap.containsKey(substrand.get("Indicator_Examplar_Description"))) {
                ArrayList<HashMap<String, String>> listSub = indicatorActMap.get(substrand.get("Indicator_Examplar_Description"));
                listSub.add(substrand);
                indicatorActMap.put(substrand.get("Indicator_Examplar_Description"), listSub);
            } else {
                ArrayList<HashMap<String, String>> listSub = new ArrayList<>();
                listSub.add(substrand);
                indicatorActMap.put(substrand.get("Indicator_Examplar_Description"), listSub);
            }
        }
    }

    /**
     * Reads the approver list from the cached signature JSON held in UserPreference. A missing key
     * throws partway through; the exception is caught, and only the names of rows read before it,
     * and before the branch filter, are shown. An empty array shows the fail-record toast.
     */
    private void getAuthorisedSignature() {
        listOfSignatures.clear();
        listSignatures.clear();
        try {
            JSONArray teacherArray = new JSONArray(pref.getSignatureCache());
            if (teacherArray.length() > 0) {
                for (int i = 0; i < teacherArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject object = teacherArray.getJSONObject(i);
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
                    // When the user is not allowed every branch, SchoolBranch.filterBranch narrows
                    // the rows before the names are listed.
                    if (!SchoolBranch.hasAllBranches) {
                        listOfSignatures = new ArrayList<>(SchoolBranch.filterBranch(listOfSignatures));
                    }
                    for (HashMap<String, String> m : listOfSignatures) {
                        listSignatures.add(m.get("Name"));
                    }
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // DIALOG TO SELECT APPROVER FOR LESSONS
    private void selectAuthorizedSign(final JSONArray indicatorJSON, final JSONArray notesList) {
        // Asks for an approver from listSignatures; OK is accepted only for an exact name from the
        // list and then sends the request with the arrays built by submit.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dynamicdialog);

        final AutoCompleteTextView spAuthorise = (AutoCompleteTextView) dialog.findViewById(R.id.spdropdown);
        ImageView imgDropdown = (ImageView) dialog.findViewById(R.id.imgdropdown);
        spAuthorise.setHint(getString(R.string.enter) + " " + getString(R.string.approversignature));
        // Reset so that a choice from an earlier dialog is not used.
        strApproverID = "";

        setDropdownFilter(spAuthorise, imgDropdown, listSignatures);

        dialog.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getActivity(), v);
                // indexOf gives the first row with that name, and listOfSignatures is read at the
                // same index because the two lists share their order.
                if (listSignatures.contains(spAuthorise.getText().toString())) {
                    int index = listSignatures.indexOf(spAuthorise.getText().toString());
                    strApproverID = listOfSignatures.get(index).get("User_Identifier");
                    // A non-blank Staff_Identifier makes the approver staff; otherwise the row's
                    // Teacher_Identifier is used.
                    if (getText(listOfSignatures.get(index).get("Staff_Identifier")).trim().length() > 0) {
                        staffTeacherID = listOfSignatures.get(index).get("Staff_Identifier");
                        staffTeacher = "Staff";
                    } else {
                        staffTeacherID = listOfSignatures.get(index).get("Teacher_Identifier");
                        staffTeacher = "Teacher";
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.approversignature));
                    return;
                }
                dialog.dismiss();
                callAPI(indicatorJSON, notesList);
            }
        });
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Empties the static working selection so the next instance of this screen starts blank. The
     * grouped scheme maps and strandMap are left as they are.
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
     * Builds the five pager pages from the static maps and lists it shares with the fragment:
     * content standards, indicators, core competencies, performance text and activities. Each page
     * is rebuilt from scratch whenever notifyDataSetChanged runs.
     */
    private static class ReviewPageAdapter extends PagerAdapter {

        private Activity act;

        public ReviewPageAdapter(Activity activity) {
            this.act = activity;
        }


        /**
         * Each page is a fresh vertical LinearLayout inside a ScrollView; the position picks which
         * builder fills it, and a position outside 0 to 4 gives an empty page.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ScrollView sv = new ScrollView(act);
            sv.setFillViewport(true);
            LinearLayout llay = new LinearLayout(act);
            llay.setOrientation(LinearLayout.VERTICAL);
            switch (position) {
                case 0:
                    setContentAdap(llay);
                    break;
                case 1:
                    setIndicatorMap(llay);
                    break;
                case 2:
                    setCoreCompMap(llay);
                    break;
                case 3:
                    setPerformanceAndKeyWords(llay);
                    break;
                case 4:
                    setActivityMap(llay);
                    break;
            }

            sv.addView(llay);
            container.addView(sv);
            return sv;
        }

        /**
         * Removes the ScrollView that instantiateItem returned for this page.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ScrollView) object);
        }


        /**
         * Lists every content standard of the current sub-strand as a checkbox under a collapsible
         * header that shows the sub-strand's name.
         */
        private void setContentAdap(LinearLayout llay) {
            llay.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);
            final View rowView = inflater.inflate(R.layout.rowedityearlyscheme, llay, false);

            rowView.setTag(0);
            final ImageView imgCollapse = (ImageView) rowView.findViewById(R.id.imgcollapse);
            TextView tvTitle = (TextView) rowView.findViewById(R.id.tvtitle);
            final TextView tvContent = (TextView) rowView.findViewById(R.id.tvsubstrands);
            final LinearLayout llist = (LinearLayout) rowView.findViewById(R.id.lldetail);

            tvTitle.setText("Sub - Strands: " + selectSubStrand);
            tvContent.setText("Content Standards");
            // The header arrow shows or hides the list with an animation and switches between the
            // down and next icons.
            imgCollapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (llist.getVisibility() == View.GONE) {
                        int rv = (int) rowView.getTag();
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

            Set<String> keys = contentMap.keySet();
            int count = 0;
            final List<String> keyList = new ArrayList<>();
            llist.removeAllViews();
            // Each row's tag is its position, and keyList maps that position back to the content
            // standard, so the click handler reads the key through the tag.
            for (final String key : keys) {
                final View view = inflater.inflate(R.layout.row_checked_textview, llay, false);
                view.setTag(count);
                keyList.add(count, key);
                count++;
                final CheckedTextView chkContent = (CheckedTextView) view.findViewById(R.id.chktext);
                chkContent.setText(key);
                if (selectedContentlist.contains(key)) {
                    chkContent.setChecked(true);
                } else {
                    chkContent.setChecked(false);
                }
                chkContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int tag = (int) view.getTag();
                        String mapKey = keyList.get(tag);
                        // A CheckedTextView does not toggle itself on click, so the handler flips
                        // the check and updates selectedContentlist by hand.
                        if (chkContent.isChecked()) {
                            chkContent.setChecked(false);
                            selectedContentlist.remove(mapKey);
                            // LOOP THROUGH CONTENTMAP AND REMOVE CORRESPONDING INDICATORS
                            ArrayList<HashMap<String, String>> listOfIndicator = contentMap.get(mapKey);
                            // Unticking a content standard also unticks every indicator named in
                            // its rows, so page 1 does not keep indicators of a standard that is
                            // gone.
                            if (listOfIndicator != null) {
                                for (int j = 0; j < listOfIndicator.size(); j++) {
                                    HashMap<String, String> map2 = listOfIndicator.get(j);
                                    selectedIndicatorlist.remove(map2.get("Indicator_Examplar_Description"));
                                }
                            }
                        } else {
                            chkContent.setChecked(true);
                            if (!selectedContentlist.contains(mapKey)) {
                                selectedContentlist.add(mapKey);
                            }
                        }
                    }
                });
                llist.addView(view);
            }
            llay.addView(rowView);
        }

        /**
         * One collapsible section per ticked content standard, listing its de-duplicated
         * indicators; with nothing ticked on page 0 the page is empty.
         */
        private void setIndicatorMap(LinearLayout llay) {
            llay.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);
            if (selectedContentlist.size() > 0) {
                for (final String contentStandard : selectedContentlist) {
                    final View rowView = inflater.inflate(R.layout.rowedityearlyscheme, llay, false);

                    rowView.setTag(0);
                    final ImageView imgCollapse = (ImageView) rowView.findViewById(R.id.imgcollapse);
                    TextView tvTitle = (TextView) rowView.findViewById(R.id.tvtitle);
                    final TextView tvIndicator = (TextView) rowView.findViewById(R.id.tvsubstrands);
                    final LinearLayout llist = (LinearLayout) rowView.findViewById(R.id.lldetail);

                    tvTitle.setText("Content Standard: " + contentStandard);
                    tvIndicator.setText("Indicators");
                    imgCollapse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (llist.getVisibility() == View.GONE) {
                                int rv = (int) rowView.getTag();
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
                    ArrayList<HashMap<String, String>> list = indicatorMap.get(contentStandard);
                    llist.removeAllViews();
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            final View view = inflater.inflate(R.layout.row_checked_textview, llay, false);
                            view.setTag(i);
                            final HashMap<String, String> map = list.get(i);

                            final CheckedTextView chkIndicator = (CheckedTextView) view.findViewById(R.id.chktext);
                            chkIndicator.setText(getText(map.get("Indicator_Examplar_Description")));
                            // The check state is set from selectedIndicatorlist, so it survives
                            // each rebuild of the page.
                            if (selectedIndicatorlist.contains(map.get("Indicator_Examplar_Description"))) {
                                chkIndicator.setChecked(true);
                            } else {
                                chkIndicator.setChecked(false);
                            }
                            chkIndicator.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int tag = (int) view.getTag();
                                    final HashMap<String, String> map = list.get(tag);
                                    // Unticking an indicator also removes from selectedCoreComp
                                    // every competency named in that indicator's rows in
                                    // indicatorActMap.
                                    if (chkIndicator.isChecked()) {
                                        chkIndicator.setChecked(false);
                                        selectedIndicatorlist.remove(map.get("Indicator_Examplar_Description"));
                                        // LOOP THROUGH INDICATORACTMAP AND REMOVE CORRESPONDING CORE COMPETENCIES
                                        ArrayList<HashMap<String, String>> listOfIndicator = indicatorActMap.get(map.get("Indicator_Examplar_Description"));
                                        if (listOfIndicator != null) {
                                            for (int j = 0; j < listOfIndicator.size(); j++) {
                                                HashMap<String, String> map2 = listOfIndicator.get(j);
                                                selectedCoreComp.remove(map2.get("Core_Competency_Description"));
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
                            llist.addView(view);
                        }
                    }
                    llay.addView(rowView);
                }
            }
        }

        /**
         * One collapsible section per ticked indicator, listing its de-duplicated competencies
         * from coreCompMap; with no indicator ticked the page is empty.
         */
        private void setCoreCompMap(LinearLayout llay) {
            llay.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);
            if (selectedIndicatorlist.size() > 0) {
                for (final String indicatorName : selectedIndicatorlist) {
                    final View rowView = inflater.inflate(R.layout.rowedityearlyscheme, llay, false);

                    rowView.setTag(0);
                    final ImageView imgCollapse = (ImageView) rowView.findViewById(R.id.imgcollapse);
                    TextView tvTitle = (TextView) rowView.findViewById(R.id.tvtitle);
                    final TextView tvIndicator = (TextView) rowView.findViewById(R.id.tvsubstrands);
                    final LinearLayout llist = (LinearLayout) rowView.findViewById(R.id.lldetail);

                    tvTitle.setText("Indicator: " + indicatorName);
                    tvIndicator.setText("Core Competency");
                    imgCollapse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (llist.getVisibility() == View.GONE) {
                                int rv = (int) rowView.getTag();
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
                    ArrayList<HashMap<String, String>> list = coreCompMap.get(indicatorName);
                    llist.removeAllViews();
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            final View view = inflater.inflate(R.layout.row_checked_textview, llay, false);
                            view.setTag(i);
                            final HashMap<String, String> map = list.get(i);

                            final CheckedTextView chkIndicator = (CheckedTextView) view.findViewById(R.id.chktext);
                            chkIndicator.setText(getText(map.get("Core_Competency_Description")));
                            if (selectedCoreComp.contains(map.get("Core_Competency_Description"))) {
                                chkIndicator.setChecked(true);
                            } else {
                                chkIndicator.setChecked(false);
                            }
                            chkIndicator.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int tag = (int) view.getTag();
                                    final HashMap<String, String> map = list.get(tag);
                                    // Only selectedCoreComp changes here; nothing depends on a
                                    // competency, so nothing further is removed.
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
                            llist.addView(view);
                        }
                    }
                    llay.addView(rowView);
                }
            }
        }


        /**
         * Shows one row per saved activity of the lesson being edited, plus a floating button to
         * add an activity.
         */
        private void setActivityMap(LinearLayout llay) {
            llay.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);
            final View rowView = inflater.inflate(R.layout.rowcurriculumactivity, llay, false);

            LinearLayout llActivity = (LinearLayout) rowView.findViewById(R.id.llayout);
            // SHOW SAVED ACTIVITY IN ROWS
            if (ActivityMap.size() > 0) {
                // Each row is tagged with its "number-minutes" key, so the click handlers and
                // findViewWithTag can find it again; "2-15" shows as activity 2 and "15 minutes".
                for (final String key : ActivityMap.keySet()) {
                    final View viewrow = inflater.inflate(R.layout.row_two_textview_clear_image, llActivity, false);
                    viewrow.setTag(key);
                    TextView tvActivity = (TextView) viewrow.findViewById(R.id.tvstudent);
                    TextView tvMinutes = (TextView) viewrow.findViewById(R.id.tvgpa);
                    String[] numMin = key.split("-");
                    tvActivity.setText(act.getString(R.string.activity) + " " + numMin[0]);
                    tvMinutes.setText(numMin[1] + " minutes");

                    // Editing passes a copy of the activity list, so ticks changed in the dialog
                    // affect the stored list only when Done saves it.
                    viewrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String numMin = (String) viewrow.getTag();
                            ArrayList<HashMap<String, String>> selectedList = new ArrayList<>(ActivityMap.get(numMin));
                            curriculumActivityDialog(selectedList, numMin);
                        }
                    });

                    // TO DELETE SAVED RECORD
                    viewrow.findViewById(R.id.btnclear).setOnClickListener(new View.OnClickListener() {
                        // Deleting drops the key from ActivityMap and removes the row at once,
                        // without rebuilding the page.
                        @Override
                        public void onClick(View v) {
                            String numMin = (String) viewrow.getTag();
                            ActivityMap.remove(numMin);
                            View viewTag = llActivity.findViewWithTag(numMin);
                            llActivity.removeView(viewTag);
                        }
                    });

                    llActivity.addView(viewrow);
                }
            }

            // SHOW DIALOG TO ADD NEW ACTIVITY
            ((FloatingActionButton) rowView.findViewById(R.id.fabadd)).setOnClickListener(new View.OnClickListener() {
                // An empty key makes the dialog start blank and save a new activity.
                @Override
                public void onClick(View v) {
                    ArrayList<HashMap<String, String>> selectedList = new ArrayList<>();
                    curriculumActivityDialog(selectedList, "");
                }
            });

            llay.addView(rowView);
        }

        /**
         * Edits one activity: its number, duration, resource, phase and ticked activities. numMin
         * is the existing key, or an empty string for a new activity. Done stores the result under
         * the key "number-duration" and rebuilds the pages.
         */
        private void curriculumActivityDialog(final ArrayList<HashMap<String, String>> selectedList, String numMin) {
            final Dialog dialog = new Dialog(act);
            dialog.setContentView(R.layout.curriculum_activity);

            List<String> selectedAct = new ArrayList<>();
            for (HashMap<String, String> temp : selectedList) {
                selectedAct.add(temp.get("Activity_Description"));
            }
            // "".split("-") gives one element, so numMins[1] is read only in the branch below,
            // when numMin is not empty.
            String[] numMins = numMin.split("-");
            LinearLayout llay = (LinearLayout) dialog.findViewById(R.id.llayout);
            final EditText edtActivityNumb = (EditText) dialog.findViewById(R.id.edtactnumber);
            final EditText edtDuration = (EditText) dialog.findViewById(R.id.edtduration);
            final EditText edtResources = (EditText) dialog.findViewById(R.id.edtresource);
            final AutoCompleteTextView spLessonPhase = (AutoCompleteTextView) dialog.findViewById(R.id.splessonphase);
            ImageView imgLessonPhase = (ImageView) dialog.findViewById(R.id.imglessonphase);
            imgLessonPhase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (spLessonPhase.isPopupShowing()) {
                        spLessonPhase.dismissDropDown();
                    } else {
                        spLessonPhase.showDropDown();
                    }
                }
            });
            final List<String> lessonPhase = new ArrayList<>();
            lessonPhase.add("Starter");
            lessonPhase.add("Main");
            ArrayAdapter adap = new ArrayAdapter(act, R.layout.spinner_item_dropdown, lessonPhase);
            adap.setDropDownViewResource(R.layout.spinner_item);

            // Editing fills the fields from the stored resource entry and from the two halves of
            // the key.
            if (numMin.trim().length() > 0) {
                HashMap<String, String> temp = ActivityResouceMap.get(numMin);
                edtResources.setText(getText(temp.get("Resource")));
                spLessonPhase.setText(getText(temp.get("LessonPhase")));
                edtActivityNumb.setText(numMins[0]);
                edtDuration.setText(numMins[1]);
            }
            spLessonPhase.setAdapter(adap);

            dialog.findViewById(R.id.imgcancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The phase must be exactly "Starter" or "Main", and the number and duration must be
            // non-blank, before anything is stored.
            dialog.findViewById(R.id.btndone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lessonPlan = spLessonPhase.getText().toString();
                    if (!lessonPhase.contains(lessonPlan)) {
                        Utils.showToast(act, act.getString(R.string.select_lesson_phase));
                        spLessonPhase.requestFocus();
                        return;
                    } else if (edtActivityNumb.getText().toString().trim().length() == 0) {
                        Utils.showToast(act, act.getString(R.string.enter_activity_number));
                        edtActivityNumb.requestFocus();
                        return;
                    } else if (edtDuration.getText().toString().trim().length() == 0) {
                        Utils.showToast(act, act.getString(R.string.enter_duration_mins));
                        edtDuration.requestFocus();
                        return;
                    } else {
                        String keyNumMin = edtActivityNumb.getText().toString() + "-" + edtDuration.getText().toString();
                        // Changing the number or duration renames the entry: for example, editing
                        // "2-15" to 20 minutes removes "2-15" from both maps and stores "2-20".
                        if (numMin.trim().length() > 0 && !numMin.equals(keyNumMin)) {
                            ActivityMap.remove(numMin);
                            ActivityResouceMap.remove(numMin);
                        }
                        ActivityMap.put(keyNumMin, selectedList);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Resource", edtResources.getText().toString());
                        map.put("LessonPhase", spLessonPhase.getText().toString());
                        ActivityResouceMap.put(keyNumMin, map);
                        // The pages are rebuilt so that the activity page shows the new or renamed
                        // row.
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                        dialog.dismiss();
                    }
                }
            });

            LayoutInflater inflater = LayoutInflater.from(act);
            // Lists the activities of every ticked indicator; with no indicator ticked the dialog
            // shows no activity list. An activity already in the list is shown ticked when its
            // description matches.
            if (selectedIndicatorlist.size() > 0) {
                llay.removeAllViews();
                for (String temp : selectedIndicatorlist) {
                    ArrayList<HashMap<String, String>> list = indicatorActMap.get(temp);
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            final View view = inflater.inflate(R.layout.row_checked_textview, llay, false);
                            view.setTag(i);
                            final HashMap<String, String> map = list.get(i);

                            final CheckedTextView chkIndicator = (CheckedTextView) view.findViewById(R.id.chktext);
                            chkIndicator.setText(getText(map.get("Activity_Description")));
                            if (selectedAct.contains(map.get("Activity_Description"))) {
                                chkIndicator.setChecked(true);
                            } else {
                                chkIndicator.setChecked(false);
                            }
                            chkIndicator.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int tag = (int) view.getTag();
                                    final HashMap<String, String> map = list.get(tag);
                                    if (chkIndicator.isChecked()) {
                                        chkIndicator.setChecked(false);
                                        // remove compares rows by HashMap equality, so it drops a
                                        // row with the same contents even when it is a different
                                        // object from the stored one.
                                        selectedList.remove(map);
                                    } else {
                                        chkIndicator.setChecked(true);
                                        selectedList.add(map);
                                    }
                                }
                            });
                            llay.addView(view);
                        }
                    }
                }
            }

            dialog.show();
        }

        /**
         * Two text fields bound to strPerformance and strKeywords; each keystroke updates the
         * static field, and saveNext reads it from there.
         */
        private void setPerformanceAndKeyWords(LinearLayout llay) {
            llay.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);
            final View rowView = inflater.inflate(R.layout.two_plain_edittext, llay, false);

            final EditText edtPerformance = (EditText) rowView.findViewById(R.id.edtperformance);
            final EditText edtKeywords = (EditText) rowView.findViewById(R.id.edtkeywords);
            edtPerformance.setHint("Enter Performance Indicator");
            edtKeywords.setHint("Enter Key Words");
            edtPerformance.setText(getText(strPerformance));
            edtKeywords.setText(getText(strKeywords));

            edtPerformance.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    strPerformance = edtPerformance.getText().toString();
                }
            });
            edtKeywords.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    strKeywords = edtKeywords.getText().toString();
                }
            });
            llay.addView(rowView);
        }

        /**
         * Treats null, the text "null" in any case, and blank text as empty; for example "NULL"
         * and "  " both give "".
         */
        private String getText(String s) {
            if (s == null || s.equalsIgnoreCase("null") || s.trim().length() == 0) {
                return "";
            }
            return s;
        }

        /**
         * A fixed five pages, matching the cases in instantiateItem and getPageTitle.
         */
        @Override
        public int getCount() {
            return 5;
        }

        /**
         * POSITION_NONE makes the ViewPager drop and rebuild every page on notifyDataSetChanged,
         * which is how the pages pick up changed selections.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * A page's view is the ScrollView that instantiateItem returned.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        /**
         * The tab titles follow the page order built in instantiateItem.
         */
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
    }
}
