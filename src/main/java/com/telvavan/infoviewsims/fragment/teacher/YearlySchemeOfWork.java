/*
 * Builds a yearly scheme of work for one course: the teacher ticks sub-strands for a chosen week
 * and term, reviews the picks per term, and posts them with an approving signatory. Arguments
 * passed in set the course, term, teacher and classrooms, and LessonPlanner.listOfScheme supplies
 * the rows, which are grouped by strand into strandMap. Each press of Next copies the ticked rows
 * into selectedSubStrandMap under a "week-Term n-strand" key. Review mode renders that map in
 * three term pages, and Submit turns it into one JSON object per selected sub-strand. Both maps
 * are held as fields, and the edit view is rebuilt from strandMap after each change.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class YearlySchemeOfWork extends BaseFragment {

    /**
     * Holds the signatory picker; it is shown only in review mode, where Submit needs it.
     */
    private RelativeLayout relAuthorised;
    /**
     * Its caption doubles as the mode flag: the click handler saves when it reads Next and submits
     * otherwise.
     */
    private Button btnSubmitNext;
    private AutoCompleteTextView spTerm;
    private AutoCompleteTextView spAuthorisedSignature;
    private LinearLayout llayoutEdit;
    private LinearLayout llEdit;
    private LinearLayout llReview;
    private EditText edtWeekNum;
    /**
     * Shown in the header, with any "Primary" in the passed name replaced by "Basic".
     */
    private String classLevelName;
    private String courseName;
    /**
     * Rows passed in under "SelectedClassroom"; only their Classroom_Identifier values are used,
     * to build classroomArray.
     */
    private ArrayList<HashMap<String, String>> selectedClassroom = new ArrayList<>();
    /**
     * Integer classroom ids, sent unchanged in every submitted object.
     */
    private JSONArray classroomArray;
    private String teacherID;
    private String termID;
    private String courseID;
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    /**
     * Parallel to listSignatures: the same index gives a signatory's full record and its display
     * name, which submit depends on.
     */
    private ArrayList<HashMap<String, String>> listOfSignatures = new ArrayList<>();
    private List<String> listTerm = new ArrayList<>();
    private List<String> listSignatures = new ArrayList<>();
    /**
     * Strand description to its unique sub-strand rows; each row map carries an "ischecked" flag
     * that drives the edit checkboxes.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> strandMap = new HashMap<>();
    /**
     * Keyed "week-Term n-strand", for example "3-Term 2-Number"; the value lists the rows ticked
     * for that week, term and strand, and a key is dropped once nothing is ticked.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> selectedSubStrandMap = new HashMap<>();
    private UserPreference pref;
    private ViewPager vpReview;
    private TextView tvCourse;
    private TextView tvLevelName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Loads the signatory list and the fixed terms before reading arguments, so both dropdowns
        // have data before any row is built.
        View v = inflater.inflate(R.layout.yearlyschemeofwork, container, false);
        setTitle(getString(R.string.yearly_scheme_of_work));
        pref = new UserPreference(getActivity());
        initUI(v);
        setTerm();
        getAuthorisedSignature();
        Bundle bundle = this.getArguments();
        // Without arguments or scheme rows there is nothing to plan, so the fragment pops itself
        // off the back stack.
        if (bundle != null && !bundle.isEmpty() && LessonPlanner.listOfScheme.size() > 0) {
            courseName = bundle.getString("Course_Name");
            classLevelName = bundle.getString("Level_Name");
            courseID = bundle.getString("Course_Identifier");
            termID = bundle.getString("School_Term_Identifier");
            teacherID = bundle.getString("Teacher_Identifier");
            // Unchecked cast; the caller is expected to put an ArrayList of maps under this key.
            selectedClassroom = (ArrayList<HashMap<String, String>>) bundle.getSerializable("SelectedClassroom");

            if (classLevelName.contains("Primary")) {
                classLevelName = classLevelName.replace("Primary", "Basic");
            }
            // A missing or non-numeric Classroom_Identifier throws here, and the array keeps only
            // the ids added before that point.
            try {
                classroomArray = new JSONArray();
                for (HashMap<String, String> item : selectedClassroom) {
                    classroomArray.put(Integer.valueOf(item.get("Classroom_Identifier")));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            groupStrands();
            // Clearing the arguments means a recreated view reads an empty bundle and takes the
            // pop-back branch.
            bundle.clear();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return v;
    }

    private void initUI(View v) {
        edtWeekNum = v.findViewById(R.id.edtweek);
        spTerm = v.findViewById(R.id.spterm);
        spAuthorisedSignature = v.findViewById(R.id.spauthorisedsignature);
        llayoutEdit = v.findViewById(R.id.llayoutedit);
        llEdit = v.findViewById(R.id.lledit);
        llReview = v.findViewById(R.id.llreview);
        relAuthorised = v.findViewById(R.id.relauthorisedsignature);


        vpReview = v.findViewById(R.id.pagereview);
        // The tab strip sits inside the pager, so it is looked up on vpReview and not on the root
        // view.
        PagerTabStrip pagerTabStrip = vpReview.findViewById(R.id.pager_header);
        pagerTabStrip.setTabIndicatorColor(getResources().
                getColor(R.color.head_bottom_blue_color));

        btnSubmitNext = v.findViewById(R.id.btnsubmit);
        tvCourse = v.findViewById(R.id.tvcourse);
        tvLevelName = v.findViewById(R.id.tvlevelname);

        ImageView imgTerm = v.findViewById(R.id.imgterm);
        ImageView imgAuthorisedSignature = v.findViewById(R.id.imgauthorisedsignature);

        setDropdownFilter(spTerm, imgTerm, listTerm);
        setDropdownFilter(spAuthorisedSignature, imgAuthorisedSignature, listSignatures);
        llEdit.setVisibility(View.VISIBLE);
        // Create mode shows the ticking UI and hides the signatory, and resets the button to Next
        // so the next press saves.
        v.findViewById(R.id.rbcreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSubmitNext.setText(getString(R.string.next));
                llReview.setVisibility(View.GONE);
                llEdit.setVisibility(View.VISIBLE);
                relAuthorised.setVisibility(View.GONE);
            }
        });

        // Review mode builds a new adapter each time, so the pages show selectedSubStrandMap as it
        // stands now.
        v.findViewById(R.id.rbreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSubmitNext.setText(getString(R.string.submit));
                llEdit.setVisibility(View.GONE);
                llReview.setVisibility(View.VISIBLE);
                relAuthorised.setVisibility(View.VISIBLE);
                ReviewPageAdapter adapter = new ReviewPageAdapter(getActivity(), selectedSubStrandMap);
                vpReview.setAdapter(adapter);
            }
        });

        btnSubmitNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnSubmitNext.getText().toString().equalsIgnoreCase(getString(R.string.next))) {
                    save();
                } else {
                    // In submit mode the button needs at least one saved week-term-strand entry
                    // and a typed name that exactly matches a listed signatory.
                    if (selectedSubStrandMap.size() == 0) {
                        Utils.showToast(getActivity(), "Select At Least One Sub Strand For At Least One Term And One Week");
                    } else if (!listSignatures.contains(spAuthorisedSignature.getText().toString())) {
                        Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.authorizing_person));
                    } else {
                        submit();
                    }
                }
            }
        });

        // Choosing a term with a week already typed clears all ticks and then re-ticks what was
        // saved for that week and term.
        spTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String week = edtWeekNum.getText().toString();
                String term = spTerm.getText().toString();
                if (getText(week).trim().length() > 0 && listTerm.contains(term)) {
                    reset();
                    load();
                }
            }
        });

        edtWeekNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The same reload runs on every week edit; clearing the field in save fires this too,
            // but an empty week skips the reload.
            @Override
            public void afterTextChanged(Editable s) {
                String week = edtWeekNum.getText().toString();
                String term = spTerm.getText().toString();
                if (getText(week).trim().length() > 0 && listTerm.contains(term)) {
                    reset();
                    load();
                }
            }
        });
    }

    /**
     * Groups the scheme rows by Strand_Description. Within a strand, a row is skipped when
     * Utils.isFound reports its Sub_Strand_Description as already present, so the first row for
     * each description is kept. The edit list is then drawn from the result, and earlier
     * selections are cleared.
     */
    private void groupStrands() {
        ArrayList<HashMap<String, String>> subStrandList;
        tvCourse.setText(courseName);
        tvLevelName.setText(classLevelName);
        strandMap.clear();
        selectedSubStrandMap.clear();
        for (HashMap<String, String> item : LessonPlanner.listOfScheme) {
            if (strandMap.containsKey(item.get("Strand_Description"))) {
                subStrandList = strandMap.get(item.get("Strand_Description"));
                if (!Utils.isFound(item.get("Sub_Strand_Description"), subStrandList, "Sub_Strand_Description")) {
                    subStrandList.add(item);
                }
                // Put back under the same key; the list was changed in place, so this only keeps
                // the map consistent.
                strandMap.put(item.get("Strand_Description"), subStrandList);
            } else {
                subStrandList = new ArrayList<>();
                subStrandList.add(item);
                strandMap.put(item.get("Strand_Description"), subStrandList);
            }
        }
        if (strandMap.size() > 0) {
            setData();
        }
    }

    /**
     * These exact strings are keys: they are matched against the term text, embedded in selection
     * keys and split apart again in submit and review.
     */
    private void setTerm() {
        listTerm.clear();
        listTerm.add("Term 1");
        listTerm.add("Term 2");
        listTerm.add("Term 3");
    }

    /**
     * Rebuilds the signatory lists from the JSON cached in preferences. A missing field in any
     * object makes getString throw, which ends the parse with only the earlier records kept. An
     * empty array shows a failure toast.
     */
    private void getAuthorisedSignature() {
        listOfSignatures.clear();
        listSignatures.clear();
        try {
            JSONArray jr = new JSONArray(pref.getSignatureCache());
            if (jr.length() > 0) {
                for (int i = 0; i < jr.length(); i++) {
                    HashMap<String, String> hm = new HashMap<>();
                    JSONObject job = jr.getJSONObject(i);
                    hm.put("Name", job.getString("Name"));
                    hm.put("Grade_Level", job.getString("Grade_Level"));
                    hm.put("Authorized_Signature_Identifier", job.getString("Authorized_Signature_Identifier"));
                    hm.put("Branch_Identifier", job.getString("Branch_Identifier"));
                    hm.put("User_Identifier", job.getString("User_Identifier"));
                    hm.put("Teacher_Identifier", job.getString("Teacher_Identifier"));
                    hm.put("Staff_Identifier", job.getString("Staff_Identifier"));
                    listOfSignatures.add(hm);
                }
                if (listOfSignatures.size() > 0) {
                    // When the user does not see all branches, only records that
                    // SchoolBranch.filterBranch keeps are offered.
                    if (!SchoolBranch.hasAllBranches) {
                        listOfSignatures = new ArrayList<>(SchoolBranch.filterBranch(listOfSignatures));
                    }
                    for (HashMap<String, String> item : listOfSignatures) {
                        listSignatures.add(item.get("Name"));
                    }
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends every saved selection in one POST. Each key splits on "-": "3-Term 2-Number" gives
     * week "3", and "Term 2" split on a space gives term number "2". One object is added per
     * selected sub-strand, carrying the shared course, classroom, term and teacher ids. The chosen
     * signatory goes in the URL instead of the body.
     */
    private void submit() {
        try {
            JSONArray array = new JSONArray();
            Set<String> weekTermStrandSet = selectedSubStrandMap.keySet();
            // indexOf finds the first matching name; the button handler has already checked that
            // the name is in the list, so the index is valid.
            int position = listSignatures.indexOf(spAuthorisedSignature.getText().toString());

            String userID = listOfSignatures.get(position).get("User_Identifier");
            String signatureID;
            String signatureOf;
            // A record with a non-blank Staff_Identifier is sent as staff; otherwise its
            // Teacher_Identifier is used as the teacher approver.
            if (getText(listOfSignatures.get(position).get("Staff_Identifier")).trim().length() > 0) {
                signatureID = listOfSignatures.get(position).get("Staff_Identifier");
                signatureOf = "Staff";
            } else {
                signatureID = listOfSignatures.get(position).get("Teacher_Identifier");
                signatureOf = "Teacher";
            }
            for (String weekTermStrand : weekTermStrandSet) {
                String[] details = weekTermStrand.split("-");
                ArrayList<HashMap<String, String>> subStrandList = selectedSubStrandMap.get(weekTermStrand);
                String[] detail2 = details[1].split(" ");
                for (HashMap<String, String> subStrand : subStrandList) {
                    JSONObject json = new JSONObject();
                    json.put("Week", details[0]);
                    json.put("Term_Number", detail2[1]);
                    // These Integer.valueOf calls throw on non-numeric ids; the catch below then
                    // stops the submit before any request is made.
                    json.put("Strand_Sub_Strand_Content_Identifier", Integer.valueOf(subStrand.get("Strand_Sub_Strand_Content_Identifier")));
                    json.put("Course_Identifier", Integer.valueOf(courseID));
                    json.put("Classroom_Identifier", classroomArray);
                    json.put("School_Term_Identifier", Integer.valueOf(termID));
                    json.put("Teacher_Identifier", Integer.valueOf(teacherID));
                    json.put("Created_By", pref.getName());
                    json.put("Created_Datetime", Utils.getCurrentTimeAndDate2());
                    array.put(json);
                }
            }

            HashMap<String, String> param = new HashMap<>();
            String url = Constant.URL + "yearly_scheme_of_work?approver_user_id=" + userID + "&" +
                    userActivityLogUrl(pref.getUserId(), "Classroom Management", "Yearly Scheme Of Work");
            if (signatureOf.equalsIgnoreCase("Staff")) {
                url = url + "&staff_id=" + signatureID;
            } else {
                url = url + "&teacher_id=" + signatureID;
            }
            param.put("url", url);
            param.put("body", array.toString());
            Log.w("arrayMain", array.toString());
            // The request runs asynchronously with a loading message; the listener handles both
            // outcomes.
            new ParseController(getActivity(), ParseController.HttpMethod.POST, param, true,
                    getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    displayMessage(result);
                    // Two pops leave this screen and the screen that opened it, and the
                    // unsaved-changes flag is cleared because everything has been posted.
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().popBackStack();
                    MainActivity.hasMadeChanges = false;
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Redraws one collapsible row per strand. The rows follow HashMap iteration order, not the
     * order of listOfScheme.
     */
    private void setData() {
        int position = 0;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        llayoutEdit.removeAllViews();
        for (final String key : strandMap.keySet()) {
            final View view = inflater.inflate(R.layout.rowedityearlyscheme, llayoutEdit, false);
            view.setTag(position);
            final ImageView imgCollapse = view.findViewById(R.id.imgcollapse);
            final TextView tvTitle = view.findViewById(R.id.tvtitle);
            final TextView tvSubStrand = view.findViewById(R.id.tvsubstrands);
            final LinearLayout llSubStrand = view.findViewById(R.id.lldetail);
            tvTitle.setText("Strands: " + key);
            setSubStrand(key, llSubStrand);
            position++;
            imgCollapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (llSubStrand.getVisibility() == View.GONE) {
                        // This read of the row's tag is not used by the expand step.
                        int position = (int) view.getTag();
                        Utils.animateViewDown(llSubStrand);
                        imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
                        tvSubStrand.setVisibility(View.VISIBLE);

                    } else {
                        Utils.animateViewUp(llSubStrand);
                        imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                        tvSubStrand.setVisibility(View.GONE);
                    }
                }
            });
            llayoutEdit.addView(view);
        }
    }

    /**
     * Fills a strand's row with one checkbox per sub-strand. Each box is set from that row map's
     * "ischecked" value, and a missing flag counts as unchecked.
     */
    private void setSubStrand(String subStrandName, final LinearLayout llSubStrand) {
        llSubStrand.removeAllViews();
        final ArrayList<HashMap<String, String>> list = strandMap.get(subStrandName);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < list.size(); i++) {
            final View view = inflater.inflate(R.layout.row_checked_textview, llSubStrand, false);
            view.setTag(i);
            HashMap<String, String> item = list.get(i);
            final CheckedTextView chkSubStrand = view.findViewById(R.id.chktext);
            chkSubStrand.setText(item.get("Sub_Strand_Description"));
            if (item.containsKey("ischecked")) {
                if (item.get("ischecked").equalsIgnoreCase("true")) {
                    chkSubStrand.setChecked(true);
                } else {
                    chkSubStrand.setChecked(false);
                }
            } else {
                chkSubStrand.setChecked(false);
            }
            // The tap is handled here rather than by the widget: the view is toggled and the same
            // row map is updated, so save and reset see the new state.
            chkSubStrand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) view.getTag();
                    HashMap<String, String> item = list.get(position);
                    if (chkSubStrand.isChecked()) {
                        chkSubStrand.setChecked(false);
                        item.put("ischecked", "false");
                    } else {
                        chkSubStrand.setChecked(true);
                        item.put("ischecked", "true");
                    }
                    list.set(position, item);
                }
            });
            llSubStrand.addView(view);
        }
    }

    /**
     * Checks that a week is typed and the term is one of the three listed. For each strand it then
     * stores the ticked rows under "week-term-strand", or removes that key when none are ticked,
     * so saving a week again replaces its earlier picks.
     */
    private void save() {
        String week = edtWeekNum.getText().toString();
        String term = spTerm.getText().toString();

        if (week.trim().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_week_number));
            edtWeekNum.requestFocus();
        } else if (!listTerm.contains(term)) {
            Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.term));
        } else {
            for (String strand : strandMap.keySet()) {
                ArrayList<HashMap<String, String>> subStrandList = strandMap.get(strand);
                ArrayList<HashMap<String, String>> selectedList = new ArrayList<>();
                for (HashMap<String, String> subStrand : subStrandList) {
                    if (subStrand.containsKey("ischecked") && subStrand.get("ischecked").equalsIgnoreCase("true")) {
                        // The selected list holds the same map objects as strandMap, so a later
                        // reset also changes their "ischecked" flags. Membership is kept by the
                        // list itself, not by the flag.
                        selectedList.add(subStrand);
                    }
                }
                if (selectedList.size() > 0) {
                    // Selections are keyed as "week-term-strand"
                    String weekTermStrand = week + "-" + spTerm.getText().toString() + "-" + strand;
                    selectedSubStrandMap.put(weekTermStrand, selectedList);
                } else {
                    selectedSubStrandMap.remove(week + "-" + spTerm.getText().toString() + "-" + strand);
                }
            }
            // Flags unsaved work whenever any selection exists, for use outside this fragment.
            MainActivity.hasMadeChanges = selectedSubStrandMap.size() > 0;
            reset();
            // Clearing the week after saving prepares the form for the next week without reloading
            // it.
            edtWeekNum.setText("");
        }
    }

    /**
     * Sets every row's flag to false and redraws, so the checkboxes start blank before load
     * re-applies a saved week.
     */
    private void reset() {
        for (String strand : strandMap.keySet()) {
            ArrayList<HashMap<String, String>> subStrandList = strandMap.get(strand);
            for (int i = 0; i < subStrandList.size(); i++) {
                HashMap<String, String> map = subStrandList.get(i);
                map.put("ischecked", "false");
                subStrandList.set(i, map);
            }
            strandMap.put(strand, subStrandList);
        }
        setData();
    }

    /**
     * Re-ticks the rows saved for the current week and term. A row counts as saved only when all
     * four ids (content, exemplar, exemplar activity and core competency) match a saved entry.
     * Rows not matched keep their current flag, which reset has just set to false.
     */
    private void load() {
        String week = edtWeekNum.getText().toString();
        String term = spTerm.getText().toString();
        for (String strand : strandMap.keySet()) {
            ArrayList<HashMap<String, String>> subStrandList = strandMap.get(strand);
            String weekTermStrand = week + "-" + term + "-" + strand;
            if (selectedSubStrandMap.containsKey(weekTermStrand)) {
                ArrayList<HashMap<String, String>> selectedList = selectedSubStrandMap.get(weekTermStrand);
                for (HashMap<String, String> subStrand : selectedList) {
                    for (int i = 0; i < subStrandList.size(); i++) {
                        HashMap<String, String> map = subStrandList.get(i);
                        if (subStrand.get("Strand_Sub_Strand_Content_Identifier")
                                .equalsIgnoreCase(map.get("Strand_Sub_Strand_Content_Identifier"))
                                && subStrand.get("Indicator_Examplar_Identifier")
                                .equalsIgnoreCase(map.get("Indicator_Examplar_Identifier"))
                                && subStrand.get("Indicator_Examplar_Activity_Identifier")
                                .equalsIgnoreCase(map.get("Indicator_Examplar_Activity_Identifier"))
                                && subStrand.get("Core_Competency_Identifier")
                                .equalsIgnoreCase(map.get("Core_Competency_Identifier"))) {
                            map.put("ischecked", "true");
                        }
                        subStrandList.set(i, map);
                    }
                }
            }
            strandMap.put(strand, subStrandList);
        }
        setData();
    }

    /**
     * Read-only review pages, one per term. The adapter holds a reference to the fragment's
     * selection map and does not copy it.
     */
    private static class ReviewPageAdapter extends PagerAdapter {
        private Activity act;
        private HashMap<String, ArrayList<HashMap<String, String>>> selectedSubStrandMap;

        public ReviewPageAdapter(Activity act, HashMap<String, ArrayList<HashMap<String, String>>> map) {
            this.act = act;
            this.selectedSubStrandMap = map;
        }

        @Override
        public int getCount() {
            // Fixed at three, matching the three terms offered in the term dropdown.
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ScrollView scroll = new ScrollView(act);
            scroll.setFillViewport(true);
            LinearLayout llayout = new LinearLayout(act);
            llayout.setOrientation(LinearLayout.VERTICAL);
            // Page positions 0 to 2 are shifted to term numbers 1 to 3 for filtering.
            setDataAdap(position + 1, llayout);
            scroll.addView(llayout);
            container.addView(scroll);
            return scroll;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Term " + (position + 1);
        }

        /**
         * Groups the selection keys by their "week-Term n" prefix, so that all strands picked for
         * one week appear together. The groups are sorted by week number and only those whose
         * prefix contains this page's "Term n" are drawn. Each drawn row is titled with its week
         * and lists every selected sub-strand description for that week.
         */
        private void setDataAdap(int term, final LinearLayout llayoutEdit) {
            int position = 0;
            LayoutInflater inflater = LayoutInflater.from(act);
            llayoutEdit.removeAllViews();
            Set<String> set = selectedSubStrandMap.keySet();
            HashMap<String, List<String>> termWeekMap = new HashMap<>();
            for (String item : set) {
                String[] weekTermStrand = item.split("-");
                String weekTerm = weekTermStrand[0] + "-" + weekTermStrand[1];
                if (termWeekMap.containsKey(weekTerm)) {
                    List<String> newSet = termWeekMap.get(weekTerm);
                    newSet.add(item);
                    termWeekMap.put(weekTerm, newSet);
                } else {
                    List<String> newSet = new ArrayList<>();
                    newSet.add(item);
                    termWeekMap.put(weekTerm, newSet);
                }
            }
            Set<String> weekTermKey = termWeekMap.keySet();
            List<String> weekTermList = new ArrayList(weekTermKey);
            Collections.sort(weekTermList, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    String[] item1 = s1.split("-");
                    String[] item2 = s2.split("-");
                    // Orders groups numerically by week, so week 10 comes after week 9 rather than
                    // after week 1 as a string sort would place it.
                    return Integer.valueOf(item1[0]).compareTo(Integer.valueOf(item2[0]));
                }
            });
            for (String weekTerm : weekTermList) {
                if (weekTerm.contains("Term " + term)) {
                    final View view = inflater.inflate(R.layout.rowedityearlyscheme, llayoutEdit, false);
                    view.setTag(position);
                    final ImageView imgCollapse = view.findViewById(R.id.imgcollapse);
                    TextView tvTitle = view.findViewById(R.id.tvtitle);
                    final TextView tvSubStrand = view.findViewById(R.id.tvsubstrands);
                    final LinearLayout llSubStrand = view.findViewById(R.id.lldetail);
                    tvTitle.setText("Week " + weekTerm.split("-")[0]);
                    tvSubStrand.setVisibility(View.GONE);
                    List<String> weekStrand = termWeekMap.get(weekTerm);
                    List<String> subStrands = new ArrayList<>();
                    for (String item : weekStrand) {
                        ArrayList<HashMap<String, String>> weekSubStrand = selectedSubStrandMap.get(item);
                        // Guards against a key whose entry is missing; otherwise the descriptions
                        // from every strand of the week are added in turn.
                        if (weekSubStrand != null) {
                            for (HashMap<String, String> map : weekSubStrand) {
                                subStrands.add(map.get("Sub_Strand_Description"));
                            }
                        }
                    }
                    setSubStrandAdap(subStrands, llSubStrand);
                    position++;
                    imgCollapse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (llSubStrand.getVisibility() == View.GONE) {
                                int position = (int) view.getTag();
                                Utils.animateViewDown(llSubStrand);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));

                            } else {
                                Utils.animateViewUp(llSubStrand);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
                            }
                        }
                    });
                    llayoutEdit.addView(view);
                }
            }
        }

        /**
         * Lists the descriptions as plain text: the check mark is removed and no click handler is
         * set, so nothing here can be changed.
         */
        private void setSubStrandAdap(List<String> list, LinearLayout llSubStrand) {
            llSubStrand.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);
            for (int i = 0; i < list.size(); i++) {
                final View view = inflater.inflate(R.layout.row_checked_textview, llSubStrand, false);
                view.setTag(i);
                final CheckedTextView chkText = view.findViewById(R.id.chktext);
                chkText.setText(list.get(i));
                chkText.setCheckMarkDrawable(null);
                llSubStrand.addView(view);
            }
        }
    }

}
