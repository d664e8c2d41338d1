/*
 * Lets a teacher build a weekly scheme of work from the scheme rows in LessonPlanner.listOfScheme
 * and post it for approval. groupData() indexes those rows into static maps keyed by description
 * text. A five-page ViewPager then walks the user from strand to sub-strand to content standard to
 * indicator: the second to fourth pages list only the children of what was ticked on the page
 * before, and the fifth holds free-text resources. The ticks live in static lists shared with the
 * static adapter; saveNext() copies them into selectedPlan under the typed week number, and typing
 * a saved week brings its ticks back through loadPrevious(). submit() checks the saved weeks and
 * turns ticked indicators into JSON rows, selectAuthorizedSign() asks for an approver, and
 * callApi() merges the rows per week and content identifier and POSTs them.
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

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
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

public class WeeklySchemeOfWork extends BaseFragment
{
    /**
     * Source of the signature cache, user id and user name read by getAuthorisedSignature() and
     * callApi().
     */
    private UserPreference pref;
    private EditText edtWeekNum;
    private TextView tvCourse, tvLevelName;
    /**
     * Copied from the fragment arguments in onCreateView(); courseID, termID and teacherID must
     * parse as integers when callApi() builds the request body.
     */
    private String classLevelName, courseName, courseID, termID, teacherID;
    private ReviewPageAdapter reviewPageAdapter;
    private ViewPager vpReview;
    /**
     * Classroom maps from the arguments; only their Classroom_Identifier values are used, to build
     * classroomArray.
     */
    private ArrayList<HashMap<String,String>> selectedClassroom = new ArrayList<>();
    /**
     * Approver records parsed from the signature cache, possibly filtered by branch. Index i here
     * matches index i of listSignatures, which the approver dialog relies on to turn a typed name
     * back into identifiers.
     */
    private ArrayList<HashMap<String,String>> listOfSignatures = new ArrayList<>();
    /**
     * Integer classroom identifiers sent as Classroom_Identifier in the request body.
     */
    private JSONArray classroomArray;
    /**
     * Resources text for the week being edited; the adapter's resources page reads and writes it
     * directly, and saveNext() files it under the week number.
     */
    private static String strResource;
    /**
     * Strand description to scheme rows; a row is added to a strand's list only when Utils.isFound
     * does not already find its sub-strand description there. The strand page lists the keys and
     * the sub-strand page lists each ticked strand's rows.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> strandMap = new HashMap<>();
    private static HashMap<String, ArrayList<HashMap<String, String>>> subStrandMap = new HashMap<>();
    /**
     * Sub-strand description to rows, added only when their content standard description is not
     * already found in the list; feeds the content page and the untick cascades.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> contentMap = new HashMap<>();
    /**
     * Content standard description to rows, added only when their indicator description is not
     * already found; feeds the indicator page, the cascades and submit(), which reads the
     * identifiers from these rows.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> indicatorMap = new HashMap<>();
    /**
     * Week number text to the resources text saved with it; written together with selectedPlan, so
     * both hold the same weeks.
     */
    private static HashMap<String,String> resourcesMap = new HashMap<>();
    /**
     * One JSON row per matched indicator, rebuilt on each submit() and merged into lesson notes by
     * callApi().
     */
    private ArrayList<JSONObject> objList = new ArrayList<>();
    /**
     * Week number text to that week's saved ticks under the keys lStrand, lSubStrand, lContent and
     * lIndicator; saving a week again replaces its entry.
     */
    private HashMap<String,HashMap<String,List<String>>> selectedPlan = new HashMap<>();
    /**
     * These are static so the static ReviewPageAdapter can read and change them. They outlive this
     * fragment, which is why onDestroyView() and saveNext() clear them. loadPrevious() replaces
     * them with new lists, or puts back the ones it replaced.
     */
    private static List<String> selectedSubStrandlist = new ArrayList<>(), selectedStrandlist = new ArrayList<>(),
            selectedContentlist = new ArrayList<>(), selectedIndicatorlist = new ArrayList<>();
    /**
     * Approver names offered in the dialog's dropdown, in the same order as listOfSignatures.
     */
    private List<String> listSignatures = new ArrayList<>();
    /**
     * User_Identifier of the chosen approver, emptied each time the dialog opens and sent as
     * approver_user_id.
     */
    private String strApproverID;
    /**
     * Whether the approver is sent as staff_id or teacher_id, and the identifier to send; set in
     * the dialog from Staff_Identifier when that is non-empty, otherwise from Teacher_Identifier.
     */
    private String staffTeacher = "", staffTeacherID = "";
    /**
     * Week whose saved ticks are on screen, or null while the ticks are the user's unsaved work;
     * loadPrevious() uses it to decide whether the kept lists have anything to put back.
     */
    private String loadedWeek;
    /**
     * The unsaved selection and resources that loading a saved week replaced. They are put back
     * when the week number moves on to one that is not saved, as 1 does on the way to 12.
     */
    private List<String> keptStrandlist, keptSubStrandlist, keptContentlist, keptIndicatorlist;
    private String keptResource;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.weeklyschemeofwork, container, false);
        setTitle(getString(R.string.weekly_scheme_of_work));
        pref = new UserPreference(getActivity());

        Bundle bundle = getArguments();
        // Both the arguments and a non-empty LessonPlanner.listOfScheme are needed; otherwise the
        // fragment pops itself off the back stack, though initUI() and getAuthorisedSignature()
        // below still run on the empty state.
        if (bundle != null && !bundle.isEmpty() && LessonPlanner.listOfScheme.size() > 0)
        {
            courseName = bundle.getString("Course_Name");
            classLevelName = bundle.getString("Level_Name");
            courseID = bundle.getString("Course_Identifier");
            termID = bundle.getString("School_Term_Identifier");
            teacherID = bundle.getString("Teacher_Identifier");
            // The unchecked cast takes the argument as a list of maps; if it is absent,
            // selectedClassroom is null, the loop below throws, and the catch leaves
            // classroomArray empty.
            selectedClassroom = (ArrayList<HashMap<String, String>>) bundle.getSerializable("SelectedClassroom");
            // Only the displayed level text changes: for example Primary 4 is shown as Basic 4.
            // Every occurrence of Primary in the string is replaced.
            if (classLevelName.contains("Primary"))
            {
                classLevelName = classLevelName.replace("Primary", "Basic");
            }

            try
            {
                // The array is created before the loop, so an identifier that does not parse as an
                // integer ends the loop with the earlier identifiers kept and the rest dropped.
                classroomArray = new JSONArray();
                for (HashMap<String, String> classroomMap : selectedClassroom)
                {
                    classroomArray.put(Integer.valueOf(classroomMap.get("Classroom_Identifier")));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Rebuilds the static maps from listOfScheme before initUI() creates the adapter that
            // reads them.
            groupData();
            // The arguments Bundle is the same object on later calls, so a later onCreateView() on
            // this fragment finds it empty and takes the pop branch.
            bundle.clear();
        }
        else
        {
            getActivity().getSupportFragmentManager().popBackStack();
        }

        initUI(view);
        // Runs after the view exists; it only reads the cache into the two signature lists and may
        // show a toast.
        getAuthorisedSignature();
        return view;
    }

    private void initUI(View view)
    {
        edtWeekNum = (EditText) view.findViewById(R.id.edtweek);
        tvCourse = (TextView) view.findViewById(R.id.tvcourse);
        tvLevelName = (TextView) view.findViewById(R.id.tvlevelname);
        tvCourse.setText(courseName);
        tvLevelName.setText(classLevelName);

        // The included layout's root is itself the ViewPager, so the same view is cast and then
        // searched for its tab strip.
        View includedView = view.findViewById(R.id.pagelist);
        vpReview = (ViewPager) includedView;
        PagerTabStrip pgStrip = (PagerTabStrip) includedView.findViewById(R.id.pager_header);
        pgStrip.setTabIndicatorColor(getResources().getColor(R.color.head_bottom_blue_color));

        // The adapter keeps no copy of the data; it reads the static maps and lists each time a
        // page is built.
        reviewPageAdapter = new ReviewPageAdapter(getActivity());
        vpReview.setAdapter(reviewPageAdapter);

        view.findViewById(R.id.btnnext).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A week number is needed before saving. This check trims, but saveNext() keys the
                // plan by the untrimmed text.
                if (edtWeekNum.getText().toString().trim().length() == 0)
                {
                    Utils.showToast(getActivity(), getString(R.string.enter_week_number));
                    edtWeekNum.requestFocus();
                }
                else
                {
                    saveNext();
                }
            }
        });

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both branches save the current ticks first when a week is typed, so the week
                // being edited is included in what submit() sends. They differ only when the field
                // is empty: then at least one earlier save is required before submit() runs.
                if (selectedPlan.size() == 0)
                {
                    if (edtWeekNum.getText().toString().trim().length() > 0)
                    {
                        saveNext();
                        submit();
                    }
                    else
                    {
                        Utils.showToast(getActivity(), "Please Save At Least One Plan");
                    }
                }
                else
                {
                    if (edtWeekNum.getText().toString().trim().length() > 0)
                    {
                        saveNext();
                        submit();
                    }
                    else
                    {
                        submit();
                    }
                }
            }
        });

        edtWeekNum.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Only non-empty text triggers loadPrevious(), so emptying the field, including
                // the setText in saveNext(), leaves the ticks and loadedWeek as they are.
                if (edtWeekNum.getText().toString().trim().length() > 0)
                {
                    loadPrevious();
                }
            }
        });

        vpReview.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {
                // do nothing
            }

            @Override
            public void onPageSelected(int i)
            {
                // do nothing
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
                // on scroll end
                if (i == ViewPager.SCROLL_STATE_IDLE)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            reviewPageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fills listOfSignatures and the parallel listSignatures from the JSON array held in the
     * signature cache.
     */
    private void getAuthorisedSignature()
    {
        // Both lists are emptied first, so a repeat call does not append duplicates and their
        // indexes stay aligned.
        listOfSignatures.clear();
        listSignatures.clear();

        try
        {
            // Each entry must carry all seven keys. JSONObject.getString throws on a missing key,
            // and the catch then leaves listSignatures empty, since names are copied only after
            // the loop finishes.
            JSONArray signatureArray = new JSONArray(pref.getSignatureCache());
            if (signatureArray.length() > 0)
            {
                for (int i = 0; i < signatureArray.length(); i++)
                {
                    HashMap<String, String> signMap = new HashMap<>();
                    JSONObject signatureObj = signatureArray.getJSONObject(i);
                    signMap.put("Name", signatureObj.getString("Name"));
                    signMap.put("Grade_Level", signatureObj.getString("Grade_Level"));
                    signMap.put("Authorized_Signature_Identifier", signatureObj.getString("Authorized_Signature_Identifier"));
                    signMap.put("Branch_Identifier", signatureObj.getString("Branch_Identifier"));
                    signMap.put("User_Identifier", signatureObj.getString("User_Identifier"));
                    signMap.put("Teacher_Identifier", signatureObj.getString("Teacher_Identifier"));
                    signMap.put("Staff_Identifier", signatureObj.getString("Staff_Identifier"));
                    listOfSignatures.add(signMap);
                }

                if (listOfSignatures.size() > 0)
                {
                    // When SchoolBranch.hasAllBranches is false, the list is replaced by what
                    // SchoolBranch.filterBranch returns, before names are copied, so the two lists
                    // still line up index for index.
                    if (!SchoolBranch.hasAllBranches)
                    {
                        listOfSignatures = new ArrayList<>(SchoolBranch.filterBranch(listOfSignatures));
                    }

                    for (HashMap<String, String> signatureMap : listOfSignatures)
                    {
                        listSignatures.add(signatureMap.get("Name"));
                    }
                }
            }
            else
            {
                // An empty cache array shows the failure toast and leaves both lists empty, so no
                // typed name can pass the approver dialog.
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Example, if Utils.isFound matches on the named key: rows (S1, SS1, C1, I1), (S1, SS1, C1,
     * I2) and (S1, SS2, C2, I3) give strandMap S1 holding rows 1 and 3; contentMap SS1 holding row
     * 1 and SS2 holding row 3; and indicatorMap C1 holding rows 1 and 2 and C2 holding row 3.
     */
    private void groupData()
    {
        // The maps and strResource are static and may still hold a previous screen's data, so they
        // are emptied together with this fragment's saved plans. The selection lists are cleared
        // by onDestroyView() instead.
        strandMap.clear();
        subStrandMap.clear();
        contentMap.clear();
        indicatorMap.clear();
        selectedPlan.clear();
        resourcesMap.clear();
        strResource = "";

        for (HashMap<String, String> strandMapObject : LessonPlanner.listOfScheme)
        {
            if (strandMap.containsKey(strandMapObject.get("Strand_Description")))
            {
                ArrayList<HashMap<String, String>> listOfObj = strandMap.get(strandMapObject.get("Strand_Description"));
                if (!Utils.isFound(strandMapObject.get("Sub_Strand_Description"), listOfObj, "Sub_Strand_Description"))
                {
                    listOfObj.add(strandMapObject);

                }
                strandMap.put(strandMapObject.get("Strand_Description"), listOfObj);
            }
            else
            {
                ArrayList<HashMap<String, String>> listOfObj = new ArrayList<>();
                listOfObj.add(strandMapObject);
                strandMap.put(strandMapObject.get("Strand_Description"), listOfObj);
            }

            if (subStrandMap.containsKey(strandMapObject.get("Sub_Strand_Description")))
            {
                ArrayList<HashMap<String, String>> listOfObj = subStrandMap.get(strandMapObject.get("Sub_Strand_Description"));
                if (!Utils.isFound(strandMapObject.get("Sub_Strand_Description"), listOfObj, "Sub_Strand_Description"))
                {
                    listOfObj.add(strandMapObject);
                }
                subStrandMap.put(strandMapObject.get("Sub_Strand_Description"), listOfObj);
            }
            else
            {
                ArrayList<HashMap<String, String>> listOfObj = new ArrayList<>();
                listOfObj.add(strandMapObject);
                subStrandMap.put(strandMapObject.get("Sub_Strand_Description"), listOfObj);
            }

            if (contentMap.containsKey(strandMapObject.get("Sub_Strand_Description")))
            {
                ArrayList<HashMap<String, String>> listOfObj = contentMap.get(strandMapObject.get("Sub_Strand_Description"));
                if (!Utils.isFound(strandMapObject.get("Content_Standard_Description"), listOfObj, "Content_Standard_Description"))
                {
                    listOfObj.add(strandMapObject);
                }
                contentMap.put(strandMapObject.get("Sub_Strand_Description"), listOfObj);
            }
            else
            {
                ArrayList<HashMap<String, String>> listOfObj = new ArrayList<>();
                listOfObj.add(strandMapObject);
                contentMap.put(strandMapObject.get("Sub_Strand_Description"), listOfObj);
            }

            // Indicators are keyed by content description alone, so a content standard text that
            // appears under two sub-strands gathers the indicators of both under one key.
            if (indicatorMap.containsKey(strandMapObject.get("Content_Standard_Description")))
            {
                ArrayList<HashMap<String, String>> listOfObj = indicatorMap.get(strandMapObject.get("Content_Standard_Description"));
                if (!Utils.isFound(strandMapObject.get("Indicator_Examplar_Description"), listOfObj, "Indicator_Examplar_Description"))
                {
                    listOfObj.add(strandMapObject);
                }
                indicatorMap.put(strandMapObject.get("Content_Standard_Description"), listOfObj);
            }
            else
            {
                ArrayList<HashMap<String, String>> listOfObj = new ArrayList<>();
                listOfObj.add(strandMapObject);
                indicatorMap.put(strandMapObject.get("Content_Standard_Description"), listOfObj);
            }
        }
    }

    /**
     * Stores the current ticks and resources as the plan for the typed week, then resets the
     * screen for the next week.
     */
    private void saveNext()
    {
        String strWeekNum = edtWeekNum.getText().toString();
        HashMap<String,List<String>> planMap = new HashMap<>();
        // Copies are stored because clearSelection() below empties the live lists in place;
        // storing the live lists would leave the saved plan empty.
        List<String> selectedStrandlistt = new ArrayList<>(selectedStrandlist);
        List<String> selectedSubStrandlistt = new ArrayList<>(selectedSubStrandlist);
        List<String> selectedContentlistt = new ArrayList<>(selectedContentlist);
        List<String> selectedIndicatorlistt = new ArrayList<>(selectedIndicatorlist);
        planMap.put("lStrand", selectedStrandlistt);
        planMap.put("lSubStrand", selectedSubStrandlistt);
        planMap.put("lContent", selectedContentlistt);
        planMap.put("lIndicator", selectedIndicatorlistt);

        // The key is the raw field text, so 3 and 03 count as different weeks, and a week already
        // saved is overwritten.
        selectedPlan.put(strWeekNum, planMap);
        resourcesMap.put(strWeekNum, strResource);
        // clearSelection() also sets loadedWeek to null, so the setText below, which fires the
        // week watcher, has nothing to restore.
        clearSelection();
        edtWeekNum.setText("");
        // Marks unsaved work for MainActivity; callApi() clears the flag only after a successful
        // post.
        MainActivity.hasMadeChanges = true;
    }

    /**
     * This runs on every edit of the week field. A known week replaces the current selection with
     * copies of its saved lists, so any edits stay unsaved until saveNext(). An unknown week keeps
     * whatever is selected now, unless it was loaded from a saved week; then the unsaved selection
     * that the load replaced is put back so that, for example, week 1 does not carry over to week
     * 12 and what was ticked for week 12 is not lost.
     */
    private void loadPrevious()
    {
        String strWeekNum = edtWeekNum.getText().toString();
        if (selectedPlan.containsKey(strWeekNum))
        {
            // Only the first load in a run keeps the unsaved lists. Going from saved week 3
            // straight to saved week 5 keeps the ticks from before week 3, so edits made while
            // week 3 was shown are dropped.
            if (loadedWeek == null)
            {
                keptStrandlist = selectedStrandlist;
                keptSubStrandlist = selectedSubStrandlist;
                keptContentlist = selectedContentlist;
                keptIndicatorlist = selectedIndicatorlist;
                keptResource = strResource;
            }
            HashMap<String,List<String>> planMap = selectedPlan.get(strWeekNum);
            // The static fields now point at new lists, and the adapter reads the fields each time
            // it builds a page, so the refresh below shows them.
            selectedStrandlist = new ArrayList<>(planMap.get("lStrand"));
            selectedSubStrandlist = new ArrayList<>(planMap.get("lSubStrand"));
            selectedContentlist = new ArrayList<>(planMap.get("lContent"));
            selectedIndicatorlist = new ArrayList<>(planMap.get("lIndicator"));
            // There is always an entry here for a week found in selectedPlan, since saveNext()
            // writes both maps together.
            strResource = resourcesMap.get(strWeekNum);
            loadedWeek = strWeekNum;
            // Going back to the first page and notifying the adapter rebuilds every page from the
            // swapped lists.
            vpReview.setCurrentItem(0, true);
            reviewPageAdapter.notifyDataSetChanged();
        }
        else if (loadedWeek != null)
        {
            // The kept lists come back as the same objects, not copies, and the loaded week's
            // unsaved edits are discarded.
            selectedStrandlist = keptStrandlist;
            selectedSubStrandlist = keptSubStrandlist;
            selectedContentlist = keptContentlist;
            selectedIndicatorlist = keptIndicatorlist;
            strResource = keptResource;
            loadedWeek = null;
            vpReview.setCurrentItem(0, true);
            reviewPageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties the live lists in place, which is why saveNext() stores copies. Setting loadedWeek
     * to null means the kept lists are not put back when another unsaved week is typed.
     */
    private void clearSelection()
    {
        selectedStrandlist.clear();
        selectedSubStrandlist.clear();
        selectedContentlist.clear();
        selectedIndicatorlist.clear();
        strResource = "";
        loadedWeek = null;
        vpReview.setCurrentItem(0, true);
        reviewPageAdapter.notifyDataSetChanged();
    }

    /**
     * Validates the saved weeks and rebuilds objList, then opens the approver dialog; nothing is
     * sent until a listed approver is chosen.
     */
    private void submit()
    {
        try
        {
            // Weeks come in HashMap order. The first week that fails a check stops the whole
            // submit with its toast, before any dialog opens, and no other week is reported.
            Set<String> setKeys = selectedPlan.keySet();
            objList.clear();

            for (String strWeekNum : setKeys)
            {
                HashMap<String,List<String>> planMapFinal = selectedPlan.get(strWeekNum);
                List<String> contentListt = new ArrayList<>(planMapFinal.get("lContent"));
                List<String> indicatorListt = new ArrayList<>(planMapFinal.get("lIndicator"));

                // Indicators are checked before content standards, so a week with neither reports
                // the missing indicator.
                if (indicatorListt.size() == 0)
                {
                    Utils.showToast(getActivity(), "Select At Least One Indicator for Week " + strWeekNum);
                    return;
                }
                else if (contentListt.size() == 0)
                {
                    Utils.showToast(getActivity(), "Select At Least One Content Standard for Week " + strWeekNum);
                    return;
                }
                else
                {
                    // A row is made for each indicator row under a ticked content standard whose
                    // description matches a ticked indicator, ignoring case. Example: C1 ticked
                    // with indicator rows I1 and I2, and ticked indicators I2 and I7, gives one
                    // row for I2; I7 gives none unless it is listed under some ticked content
                    // standard.
                    for (String content : contentListt)
                    {
                        ArrayList<HashMap<String, String>> listOfIndicator = indicatorMap.get(content);
                        // The loop variable shadows the static indicatorMap field inside this
                        // loop.
                        for (HashMap<String, String> indicatorMap : listOfIndicator)
                        {
                            for (String indicator : indicatorListt)
                            {
                                // A JSONObject is created for every pairing, but only matching
                                // pairs are filled and added to objList.
                                JSONObject jObj = new JSONObject();
                                if (indicator.equalsIgnoreCase(indicatorMap.get("Indicator_Examplar_Description")))
                                {
                                    // The week goes in as its key text. Both identifiers must
                                    // parse as integers, or the catch below ends submit() with no
                                    // dialog shown.
                                    jObj.put("Week", strWeekNum);
                                    jObj.put("Term_Number", 1);
                                    jObj.put("Strand_Sub_Strand_Content_Identifier", Integer.valueOf(indicatorMap.get("Strand_Sub_Strand_Content_Identifier")));
                                    jObj.put("Indicator_Examplar_Identifier", Integer.valueOf(indicatorMap.get("Indicator_Examplar_Identifier")));
                                    // Every row of a week carries that week's resources text.
                                    jObj.put("Resources", resourcesMap.get(strWeekNum));
                                    objList.add(jObj);
                                }
                            }
                        }
                    }
                }
            }

            selectAuthorizedSign();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Merges objList into one lesson note per week and content identifier, then posts the notes
     * with the course, term, teacher and classrooms.
     */
    private void callApi()
    {
        try
        {
            JSONArray lessonNotesArray = new JSONArray();
            JSONObject mainObj = new JSONObject();
            // Example: rows (week 3, content 7, indicator 11), (3, 7, 12) and (3, 8, 11) become
            // two notes, week 3 content 7 with Indicator_Examplar_Identifiers [11, 12] and week 3
            // content 8 with [11]. A note keeps the single Indicator_Examplar_Identifier of the
            // row that started it.
            for (JSONObject jObj : objList)
            {
                // The first row always starts a note; each later row is compared with every note
                // built so far.
                if (lessonNotesArray.length() > 0)
                {
                    boolean isPresent = false;
                    for (int j=0; j < lessonNotesArray.length(); j++)
                    {
                        JSONObject tempObj = lessonNotesArray.getJSONObject(j);
                        // JSONObject.getString returns the stored integer identifiers as decimal
                        // text, so these comparisons match equal numbers.
                        if (tempObj.getString("Week").equalsIgnoreCase(jObj.getString("Week")))
                        {
                            if (tempObj.getString("Strand_Sub_Strand_Content_Identifier").equalsIgnoreCase(jObj.getString("Strand_Sub_Strand_Content_Identifier")))
                            {
                                // A row whose indicator equals the one that started the note adds
                                // nothing, but it still counts as present and is not added as a
                                // new note.
                                if (!tempObj.getString("Indicator_Examplar_Identifier").equalsIgnoreCase(jObj.getString("Indicator_Examplar_Identifier")))
                                {
                                    if (tempObj.has("Indicator_Examplar_Identifiers"))
                                    {
                                        JSONArray innerInd = tempObj.getJSONArray("Indicator_Examplar_Identifiers");
                                        innerInd.put(Integer.valueOf(jObj.getString("Indicator_Examplar_Identifier")));
                                    }
                                    else
                                    {
                                        JSONArray indicatorArry = new JSONArray();
                                        indicatorArry.put(Integer.valueOf(jObj.getString("Indicator_Examplar_Identifier")));
                                        tempObj.put("Indicator_Examplar_Identifiers", indicatorArry);
                                    }
                                }
                                isPresent = true;
                            }
                        }
                    }
                    if (!isPresent)
                    {
                        JSONArray indicatorArry = new JSONArray();
                        indicatorArry.put(Integer.valueOf(jObj.getString("Indicator_Examplar_Identifier")));
                        jObj.put("Indicator_Examplar_Identifiers", indicatorArry);
                        lessonNotesArray.put(jObj);
                    }
                }
                else
                {
                    JSONArray indicatorArry = new JSONArray();
                    indicatorArry.put(Integer.valueOf(jObj.getString("Indicator_Examplar_Identifier")));
                    jObj.put("Indicator_Examplar_Identifiers", indicatorArry);
                    lessonNotesArray.put(jObj);
                }
            }

            // courseID, termID and teacherID must parse as integers; a failure here, like any
            // exception in this method, is only printed and nothing is posted.
            mainObj.put("Course_Identifier", Integer.valueOf(courseID));
            mainObj.put("School_Term_Identifier", Integer.valueOf(termID));
            mainObj.put("Teacher_Identifier", Integer.valueOf(teacherID));
            mainObj.put("Classroom_Identifier", classroomArray);
            mainObj.put("Created_By", pref.getName());
            mainObj.put("Created_Datetime", Utils.getCurrentTimeAndDate2());
            mainObj.put("Lesson_Notes", lessonNotesArray);

            HashMap<String, String> paramController = new HashMap<>();
            String apiName =  "weekly_scheme_of_work";
            // The query carries approver_user_id, then the activity-log parameters from
            // userActivityLogUrl, then staff_id or teacher_id as chosen in the dialog.
            String paramString = "&" + userActivityLogUrl(pref.getUserId(), "Classroom Management", "Weekly Scheme Of Work");
            String url = Constant.URL + apiName + "?approver_user_id=" + strApproverID + paramString;
            url = staffTeacher.equalsIgnoreCase("Staff") ? (url + "&staff_id=" + staffTeacherID) : (url + "&teacher_id=" + staffTeacherID);
            paramController.put("url", url);
            paramController.put("body", mainObj.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, paramController, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
            {
                @Override
                public void onSuccess(String s)
                {
                    // Two pops remove this screen and the back-stack entry below it. The
                    // unsaved-changes flag set by saveNext() is cleared only on this path.
                    displaySuccessAlert(s);
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().popBackStack();
                    MainActivity.hasMadeChanges = false;
                }

                @Override
                public void onFailed(String s)
                {
                    // On failure the screen and every saved plan stay in place, so submit can be
                    // tried again.
                    displayErrorAlert(s);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * OK closes the dialog and calls callApi() only when the text matches a listed name. Otherwise
     * the dialog stays open and a prompt is shown.
     */
    private void selectAuthorizedSign()
    {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dynamicdialog);
        final AutoCompleteTextView spAuthorise = (AutoCompleteTextView) dialog.findViewById(R.id.spdropdown);
        final ImageView imgDropdown = (ImageView) dialog.findViewById(R.id.imgdropdown);
        spAuthorise.setHint(getString(R.string.enter) + " " + getString(R.string.approversignature));

        // Emptied so an approver picked in an earlier dialog is not reused.
        strApproverID = "";
        // The dropdown is given the names list built by getAuthorisedSignature().
        setDropdownFilter(spAuthorise, imgDropdown, listSignatures);
        dialog.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.hideSoftKeyboard(getActivity(), v);
                // The typed text must equal a listed name exactly. indexOf returns the first of
                // any duplicate names, and the same index reads listOfSignatures because both
                // lists are built in the same order.
                if (listSignatures.contains(spAuthorise.getText().toString()))
                {
                    int userIdPosisition = listSignatures.indexOf(spAuthorise.getText().toString());
                    strApproverID = listOfSignatures.get(userIdPosisition).get("User_Identifier");
                    // A Staff_Identifier that is non-empty after getText and trim marks the
                    // approver as staff; otherwise Teacher_Identifier is used and the approver is
                    // sent as a teacher.
                    if (getText(listOfSignatures.get(userIdPosisition).get("Staff_Identifier")).trim().length() > 0)
                    {
                        staffTeacherID = listOfSignatures.get(userIdPosisition).get("Staff_Identifier");
                        staffTeacher = "Staff";
                    }
                    else
                    {
                        staffTeacherID = listOfSignatures.get(userIdPosisition).get("Teacher_Identifier");
                        staffTeacher = "Teacher";
                    }
                }
                else
                {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.approversignature));
                    return;
                }
                dialog.dismiss();
                callApi();
            }
        });

        dialog.show();
        // The width is set after show(), stretching the dialog across the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The selection lists are static and outlive this view, so they are emptied here or they would
     * come back ticked the next time the screen opens; the maps are left for groupData() to reset.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        selectedStrandlist.clear();
        selectedSubStrandlist.clear();
        selectedContentlist.clear();
        selectedIndicatorlist.clear();
        reviewPageAdapter.notifyDataSetChanged();
    }

    /**
     * Static, so it reaches the fragment's data only through the static maps, lists and
     * strResource; it holds the Activity to inflate rows and load drawables.
     */
    private static class ReviewPageAdapter extends PagerAdapter
    {
        private Activity act;
        public ReviewPageAdapter(Activity activity)
        {
            act = activity;
        }

        @Override
        public int getCount()
        {
            return 5;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes every notifyDataSetChanged() destroy and rebuild each live page,
            // which is how ticks on one page reach the next.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                    return "Strand";
                case 1:
                    return "Sub - Strand";
                case 2:
                    return "Content Standards";
                case 3:
                    return "Indicators";
                case 4:
                    return "Resources";
            }
            return "";
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // The ScrollView returned by instantiateItem() is the page's key object, so identity
            // is the test.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Each page is a vertical list inside a scrolling container, built fresh from the
            // static state on every call.
            ScrollView scrollView = new ScrollView(act);
            scrollView.setFillViewport(true);

            LinearLayout linearLayout = new LinearLayout(act);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            switch (position)
            {
                case 0:
                    setStrandAdap(act, linearLayout);
                break;

                case 1:
                    setSubStrandAdap(linearLayout);
                break;

                case 2:
                    setContentAdap(linearLayout);
                break;

                case 3:
                    setIndicatorMap(linearLayout);
                break;

                case 4:
                    setResourceMap(linearLayout);
                break;
            }
            scrollView.addView(linearLayout);
            container.addView(scrollView);
            return scrollView;
        }

        @Override
        public void destroyItem (ViewGroup container, int position, Object object)
        {
            // Removing the old page view lets its rebuilt copy take its place.
            container.removeView((ScrollView) object);
        }

        /**
         * Lists every strand key in HashMap order, each ticked when it is in selectedStrandlist.
         */
        private void setStrandAdap(Activity act, LinearLayout linearLayout)
        {
            linearLayout.removeAllViews();
            Set<String> setkeys = strandMap.keySet();
            LayoutInflater flater = LayoutInflater.from(act);
            for (final String strand : setkeys)
            {
                View strandRow = flater.inflate(R.layout.row_checked_textview, linearLayout, false);
                final CheckedTextView chkStrand = (CheckedTextView) strandRow.findViewById(R.id.chktext);
                chkStrand.setText(strand);

                if (selectedStrandlist.contains(strand))
                {
                    chkStrand.setChecked(true);
                }
                else
                {
                    chkStrand.setChecked(false);
                }

                chkStrand.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // CheckedTextView does not toggle itself on click, so the checked state
                        // and the selection list are flipped here together. The strand's
                        // sub-strands, and the content standards and indicators beneath them,
                        // are deselected with it.
                        if (chkStrand.isChecked())
                        {
                            chkStrand.setChecked(false);
                            selectedStrandlist.remove(strand);
                            // Example with the rows shown for groupData(): unticking S1 removes
                            // sub-strands SS1 and SS2, content standards C1 and C2, and indicators
                            // I1, I2 and I3, whichever of them were ticked.
                            ArrayList<HashMap<String, String>> strandList = strandMap.get(strand);
                            if (strandList != null)
                            {
                                for (int i = 0; i < strandList.size(); i++)
                                {
                                    HashMap<String, String> strandRowMap = strandList.get(i);
                                    selectedSubStrandlist.remove(strandRowMap.get("Sub_Strand_Description"));
                                    ArrayList<HashMap<String, String>> contentList = contentMap.get(strandRowMap.get("Sub_Strand_Description"));
                                    if (contentList != null)
                                    {
                                        for (HashMap<String, String> content : contentList)
                                        {
                                            selectedContentlist.remove(content.get("Content_Standard_Description"));
                                            ArrayList<HashMap<String, String>> indicatorList = indicatorMap.get(content.get("Content_Standard_Description"));
                                            if (indicatorList != null)
                                            {
                                                for (HashMap<String, String> indicator : indicatorList)
                                                {
                                                    selectedIndicatorlist.remove(indicator.get("Indicator_Examplar_Description"));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            chkStrand.setChecked(true);
                            // Ticking adds only the strand; its sub-strands stay unticked until
                            // they are chosen on the next page.
                            if (!selectedStrandlist.contains(strand))
                            {
                                selectedStrandlist.add(strand);
                            }
                        }
                    }
                });
                linearLayout.addView(strandRow);
            }
        }

        /**
         * Builds one collapsible section per ticked strand, in tick order, listing that strand's
         * rows from strandMap as sub-strand checkboxes.
         */
        private void setSubStrandAdap(LinearLayout linearLayout)
        {
            linearLayout.removeAllViews();
            LayoutInflater flater = LayoutInflater.from(act);
            if (selectedStrandlist.size() > 0)
            {
                for (final String strand : selectedStrandlist)
                {
                    final View section = flater.inflate(R.layout.rowedityearlyscheme, linearLayout, false);
                    section.setTag(0);
                    final ImageView imgCollapse = (ImageView) section.findViewById(R.id.imgcollapse);
                    TextView tvTitle = (TextView) section.findViewById(R.id.tvtitle);
                    final TextView tvSubStrand = (TextView) section.findViewById(R.id.tvsubstrands);
                    final LinearLayout llist = (LinearLayout) section.findViewById(R.id.lldetail);
                    tvTitle.setText("Strands: " + strand);

                    imgCollapse.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The arrow and the label follow the detail list: opening shows the
                            // down arrow and the label, closing shows the right arrow and hides
                            // the label.
                            if (llist.getVisibility() == View.GONE)
                            {
                                int pos = (int) section.getTag();
                                Utils.animateViewDown(llist);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));
                                tvSubStrand.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                Utils.animateViewUp(llist);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
                                tvSubStrand.setVisibility(View.GONE);
                            }
                        }
                    });

                    final ArrayList<HashMap<String, String>> list = strandMap.get(strand);
                    llist.removeAllViews();
                    if (list != null)
                    {
                        for (int i = 0; i < list.size(); i++)
                        {
                            final View slist = flater.inflate(R.layout.row_checked_textview, linearLayout, false);
                            // The row index is stored as the view tag and read back on click to
                            // find the row in list.
                            slist.setTag(i);
                            HashMap<String, String> pieRow = list.get(i);
                            final CheckedTextView chkSubStrand = (CheckedTextView) slist.findViewById(R.id.chktext);
                            chkSubStrand.setText(pieRow.get("Sub_Strand_Description"));
                            if (selectedSubStrandlist.contains(pieRow.get("Sub_Strand_Description")))
                            {
                                chkSubStrand.setChecked(true);
                            }
                            else
                            {
                                chkSubStrand.setChecked(false);
                            }

                            chkSubStrand.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    int pos = (int) slist.getTag();
                                    HashMap<String, String> pieRow = list.get(pos);

                                    // Unticking removes the sub-strand and its content standards
                                    // but leaves their indicators in selectedIndicatorlist;
                                    // submit() sends indicators only through ticked content
                                    // standards.
                                    if (chkSubStrand.isChecked())
                                    {
                                        chkSubStrand.setChecked(false);
                                        selectedSubStrandlist.remove(pieRow.get("Sub_Strand_Description"));
                                        ArrayList<HashMap<String, String>> contentList = contentMap.get(pieRow.get("Sub_Strand_Description"));
                                        if (contentList != null)
                                        {
                                            for (int i = 0; i < contentList.size(); i++)
                                            {
                                                HashMap<String, String> content = contentList.get(i);
                                                selectedContentlist.remove(content.get("Content_Standard_Description"));
                                            }
                                        }
                                    }
                                    else
                                    {
                                        chkSubStrand.setChecked(true);
                                        // The contains check keeps the list free of duplicates, so
                                        // one remove() call later takes the entry out completely.
                                        if (!selectedSubStrandlist.contains(pieRow.get("Sub_Strand_Description")))
                                        {
                                            selectedSubStrandlist.add(pieRow.get("Sub_Strand_Description"));
                                        }
                                    }
                                }
                            });
                            llist.addView(slist);
                        }
                    }
                    linearLayout.addView(section);
                }
            }
        }

        /**
         * Builds one section per ticked sub-strand, listing the contentMap rows for it as content
         * standard checkboxes.
         */
        private void setContentAdap(LinearLayout linearLayout)
        {
            linearLayout.removeAllViews();
            LayoutInflater flater = LayoutInflater.from(act);
            if (selectedSubStrandlist.size() > 0)
            {
                for (final String subStrand : selectedSubStrandlist)
                {
                    final View section = flater.inflate(R.layout.rowedityearlyscheme, linearLayout, false);
                    section.setTag(0);
                    final ImageView imgCollapse = (ImageView) section.findViewById(R.id.imgcollapse);
                    TextView tvTitle = (TextView) section.findViewById(R.id.tvtitle);
                    final TextView tvContent = (TextView) section.findViewById(R.id.tvsubstrands);
                    final LinearLayout llist = (LinearLayout) section.findViewById(R.id.lldetail);
                    tvTitle.setText("Sub - Strands: " + subStrand);
                    // The shared row layout's second label is renamed for this page.
                    tvContent.setText("Content Standards");

                    imgCollapse.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (llist.getVisibility() == View.GONE)
                            {
                                int pos = (int) section.getTag();
                                Utils.animateViewDown(llist);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));
                                tvContent.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                Utils.animateViewUp(llist);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
                                tvContent.setVisibility(View.GONE);
                            }
                        }
                    });

                    final ArrayList<HashMap<String, String>> list = contentMap.get(subStrand);
                    llist.removeAllViews();
                    if (list != null)
                    {
                        for (int i = 0; i < list.size(); i++)
                        {
                            final View slist = flater.inflate(R.layout.row_checked_textview, linearLayout, false);
                            slist.setTag(i);
                            HashMap<String, String> pieRow = list.get(i);
                            final CheckedTextView chkContent = (CheckedTextView) slist.findViewById(R.id.chktext);
                            chkContent.setText(pieRow.get("Content_Standard_Description"));

                            if (selectedContentlist.contains(pieRow.get("Content_Standard_Description")))
                            {
                                chkContent.setChecked(true);
                            }
                            else
                            {
                                chkContent.setChecked(false);
                            }

                            chkContent.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    int pos = (int) slist.getTag();
                                    HashMap<String, String> pieRow = list.get(pos);

                                    // Unticking removes the content standard and every indicator
                                    // listed under it in indicatorMap. Indicators are matched by
                                    // text, so one with the same text under another ticked content
                                    // standard is unticked as well.
                                    if (chkContent.isChecked())
                                    {
                                        chkContent.setChecked(false);
                                        selectedContentlist.remove(pieRow.get("Content_Standard_Description"));
                                        ArrayList<HashMap<String, String>> indicatorList = indicatorMap.get(pieRow.get("Content_Standard_Description"));
                                        if (indicatorList != null)
                                        {
                                            for (int i = 0; i < indicatorList.size(); i++)
                                            {
                                                HashMap<String, String> indicator = indicatorList.get(i);
                                                selectedIndicatorlist.remove(indicator.get("Indicator_Examplar_Description"));
                                            }
                                        }
                                    }
                                    else
                                    {
                                        chkContent.setChecked(true);
                                        if (!selectedContentlist.contains(pieRow.get("Content_Standard_Description")))
                                        {
                                            selectedContentlist.add(pieRow.get("Content_Standard_Description"));
                                        }
                                    }
                                }
                            });
                            llist.addView(slist);
                        }
                    }
                    linearLayout.addView(section);
                }
            }
        }

        /**
         * Builds one section per ticked content standard, listing its indicatorMap rows as
         * checkboxes; unticking here removes only the indicator itself.
         */
        private void setIndicatorMap(LinearLayout linearLayout)
        {
            linearLayout.removeAllViews();
            LayoutInflater flater = LayoutInflater.from(act);
            if (selectedContentlist.size() > 0)
            {
                for (final String content : selectedContentlist)
                {
                    final View section = flater.inflate(R.layout.rowedityearlyscheme, linearLayout, false);
                    section.setTag(0);

                    final ImageView imgCollapse = (ImageView) section.findViewById(R.id.imgcollapse);
                    TextView tvTitle = (TextView) section.findViewById(R.id.tvtitle);
                    final TextView tvIndicator = (TextView) section.findViewById(R.id.tvsubstrands);
                    final LinearLayout llist = (LinearLayout) section.findViewById(R.id.lldetail);
                    tvTitle.setText("Content Standard: " + content);
                    tvIndicator.setText("Indicators");

                    imgCollapse.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (llist.getVisibility() == View.GONE)
                            {
                                int pos = (int) section.getTag();
                                Utils.animateViewDown(llist);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));
                                tvIndicator.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                Utils.animateViewUp(llist);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
                                tvIndicator.setVisibility(View.GONE);
                            }
                        }
                    });

                    final ArrayList<HashMap<String, String>> list = indicatorMap.get(content);
                    llist.removeAllViews();
                    if (list != null)
                    {
                        for (int i = 0; i < list.size(); i++)
                        {
                            final View slist = flater.inflate(R.layout.row_checked_textview, linearLayout, false);
                            slist.setTag(i);
                            HashMap<String, String> pieRow = list.get(i);
                            final CheckedTextView chkIndicator = (CheckedTextView) slist.findViewById(R.id.chktext);
                            chkIndicator.setText(pieRow.get("Indicator_Examplar_Description"));

                            // Ticks are matched by description, so the same indicator text under
                            // two content standards shows ticked in both sections.
                            if (selectedIndicatorlist.contains(pieRow.get("Indicator_Examplar_Description")))
                            {
                                chkIndicator.setChecked(true);
                            }
                            else
                            {
                                chkIndicator.setChecked(false);
                            }

                            chkIndicator.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    int pos = (int) slist.getTag();
                                    HashMap<String, String> pieRow = list.get(pos);

                                    if (chkIndicator.isChecked())
                                    {
                                        chkIndicator.setChecked(false);
                                        selectedIndicatorlist.remove(pieRow.get("Indicator_Examplar_Description"));
                                    }
                                    else
                                    {
                                        chkIndicator.setChecked(true);
                                        if (!selectedIndicatorlist.contains(pieRow.get("Indicator_Examplar_Description")))
                                        {
                                            selectedIndicatorlist.add(pieRow.get("Indicator_Examplar_Description"));
                                        }
                                    }
                                }
                            });
                            llist.addView(slist);
                        }
                    }
                    linearLayout.addView(section);
                }
            }
        }

        /**
         * The resources page is a single text box bound to the static strResource.
         */
        private void setResourceMap(LinearLayout linearLayout)
        {
            linearLayout.removeAllViews();
            LayoutInflater flater = LayoutInflater.from(act);

            final View resourceRow = flater.inflate(R.layout.edittext_plain, linearLayout, false);
            final EditText edtResource = (EditText) resourceRow;
            edtResource.setHint("Enter Resources");
            // The text is filled before the watcher is attached, so restoring it on a rebuild does
            // not fire afterTextChanged.
            edtResource.setText(strResource);
            edtResource.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Every edit writes straight to the static field, which saveNext() files under
                    // the week and loadPrevious() swaps out.
                    strResource = edtResource.getText().toString();
                }
            });

            linearLayout.addView(resourceRow);
        }
    }
}
