/*
 * Runs a guided report picker built on a ViewPager. The first page is a three-step wizard for
 * school term, classroom (optionally narrowed by branch) and course; the later pages walk a tree
 * of guide questions fetched from the server. Submitting the wizard checks the choices, loads the
 * classroom's report groups, then loads the first group's questions into the static mainUIList and
 * mapUXQuestions and opens the Main Options page. Tapping a question copies it into selectedMap
 * and adds, then scrolls to, a page of its follow-up questions. Once the pager settles, a question
 * that names a client application resource opens the matching screen from SearchFragment's lists.
 * Every notifyDataSetChanged rebuilds all pages, so chosen text and the page-to-question map are
 * kept in fields that outlast the page views.
 */
package com.telvavan.infoviewsims.fragment.report;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SearchFragment;
import com.telvavan.infoviewsims.fragment.SimsDashboardFragment;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuidedReport extends BaseFragment {

    private ReportViewPager reportViewPager;
    private ViewPager vpReview;
    private View mainView;
    /**
     * Set true once the view has been built and false in onDestroy; because it is static, it can
     * be read without a reference to this fragment.
     */
    public static boolean isGuidedReport;

    /**
     * Copies of the SchoolBranch and SchoolTerm static lists, taken when the fragment is
     * constructed. Each name list is parallel to its map list: index i in one matches index i in
     * the other, which is what every indexOf lookup below relies on.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * masterListOfClassroom holds every classroom loaded from the cache; listOfClassroom is the
     * set currently offered, either all of them or one branch's. listClassroom holds the names of
     * listOfClassroom in the same order.
     */
    private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    private ArrayList<Course> listOfCourse = new ArrayList<>();
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listSchoolTerm = new ArrayList<>(SchoolTerm.listSchoolTerm);
    private List<String> listCourse = new ArrayList<>();

    private UserPreference pref;
    /**
     * selectedMap holds a copy of the last tapped question row until the pager's scroll settles.
     * The str fields hold the text chosen in each dropdown so that a rebuilt wizard page can
     * refill it.
     */
    private HashMap<String, String> selectedMap = new HashMap<>();
    private String strClass = "", strTerm = "", strCourse = "", strBranch = "";


    /**
     * The names are set from the dropdowns in checkBeforeCall and setInitialList and shown as the
     * header of every question page. selectedUI is the identifier of the most recently tapped
     * question.
     */
    public static String strClassName = "", strTermName = "", strCourseName = "", strBranchName = "", selectedUI = "";
    /**
     * mainUIList holds one row per question of the loaded group. mapUXQuestions maps a question
     * identifier to its option rows, and each option names the question it leads to through
     * UX_Guide_Question_Answer_Identifier.
     */
    public static ArrayList<HashMap<String, String>> mainUIList = new ArrayList<>();
    public static HashMap<String, ArrayList<HashMap<String, String>>> mapUXQuestions = new HashMap<>();


    @Override
    public void onDestroy() {
        super.onDestroy();
        isGuidedReport = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the fragment rebuilds every page, because getItemPosition reports all of
        // them as gone.
        reportViewPager.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, such as a return from the back
        // stack. It must be detached from its old parent first, since a view with a parent cannot
        // be added to another one. The early return also means initUI and the cache loads run only
        // the first time.
        if (mainView != null) {
            if (mainView.getParent() != null)
                ((ViewGroup) mainView.getParent()).removeView(mainView);

            return mainView;
        }


        mainView = inflater.inflate(R.layout.finalreport_uxguide, container, false);
        setTitle(getString(R.string.guided_report));
        pref = new UserPreference(getActivity());

        // The classroom and course name lists are filled from cached JSON here; page 0 binds its
        // dropdowns to these same list objects.
        initUI(mainView);
        getClassroom();
        getCourse();

        isGuidedReport = true;
        return mainView;
    }

    private void initUI(View v) {
        vpReview = (ViewPager) v.findViewById(R.id.pagelist);
        PagerTabStrip tabStrip = (PagerTabStrip) vpReview.findViewById(R.id.pager_header);
        tabStrip.setTabIndicatorColor(getResources().getColor(R.color.head_bottom_blue_color));
        reportViewPager = new ReportViewPager(getActivity());
        vpReview.setAdapter(reportViewPager);
        // These calls fill the SearchFragment static lists that goToUI indexes into, so they have
        // to run before any question can open a screen.
        SearchFragment.loadFragments();
        SearchFragment.loadPermissions(pref);
        SearchFragment.loadScreens(getActivity());

        vpReview.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Pages are rebuilt and a pending choice is acted on only after a swipe or
                // setCurrentItem animation has settled.
                if (i == ViewPager.SCROLL_STATE_IDLE) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the UI thread; rebuilding here refreshes every page once
                            // the scroll has stopped.
                            reportViewPager.notifyDataSetChanged();
                        }
                    });

                    // selectedMap is only non-empty right after a question tap, so checking it
                    // here makes navigation wait until the pager has finished scrolling to the new
                    // page.
                    if (selectedMap.size() > 0) {
                        if (selectedMap.containsKey("Client_Application_Resource_Identifier")) {
                            // The resource name is looked up in listOfSearchItems to get the index
                            // shared by listOfFragments and listOfPermissions. If there is no
                            // match, the result is -1 and no screen opens, although helpUrl has
                            // already been set.
                            int currentPos = SearchFragment.listOfSearchItems.indexOf(selectedMap.get("Client_Application_Resource_Name"));
                            GuidedReportToggle.helpUrl = getText(selectedMap.get("Help_File_Url"));
                            // Cleared before goToUI so that a later idle state does not open the
                            // same screen again.
                            selectedMap.clear();
                            if (currentPos > -1)
                                goToUI(currentPos);
                        } else {
                            // A question without a resource only drops the pending choice, so it
                            // is not checked again on the next idle state.
                            selectedMap.clear();
                        }
                    }

                }
            }
        });
    }

    /**
     * Serves a list of pages that grows as the user goes deeper: index 0 is the wizard, 1 lists
     * the initial questions, and each higher index lists the follow-ups of the question tapped to
     * open it. viewCount is the page count. position is the wizard's current step (0 term, 1
     * classroom, 2 course) and is kept when page 0 is rebuilt.
     */
    private class ReportViewPager extends PagerAdapter {
        Activity act;
        int viewCount = 1, position = 0;
        /**
         * Parallel lists of the report group rows and names for the chosen classroom.
         */
        ArrayList<HashMap<String, String>> listOfReportGroup = new ArrayList<>();
        List<String> listReportGroup = new ArrayList<>();

        AutoCompleteTextView spClassroom, spBranch, spSchoolTerm, spReportGroup, spSubject;
        RelativeLayout relClass, relTerm, relReport, relCourse, relBranch;
        LinearLayout llCourse;
        Button btnSubmit;
        ImageView imgBack, imgNext, imgNextBack;
        UserPreference pref;
        /**
         * Key is a page index as a string; value is the identifier of the question whose
         * follow-ups that page shows. Example: tapping initial question Q5 gives {"2": Q5}, then
         * tapping Q7 on page 2 adds "3" → Q7.
         */
        HashMap<String, String> viewMap = new HashMap<>();

        String termQ =  "Which term's report do you want to work on?",
                classQ =  "Which class do you want to work on?",
                courseQ =  "Do you want to work on a report of a particular course?";

        String termStep = "Step 1 out of 3", classStep = "Step 2 out of 3", courseStep = "Step 3 out of 3";
        String title = "";

        ReportViewPager(Activity act) {
            this.act = act;
            this.pref = new UserPreference(this.act);
        }

        // Forces every page to be rebuilt on notifyDataSetChanged
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and re-instantiate each live
            // page. The widget fields below are therefore reassigned to new views each time, and
            // anything that must survive is kept in other fields.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Starts at 1 (wizard only), becomes 2 once questions load, then grows by one per
            // question tap.
            return viewCount;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a ScrollView wrapping a vertical LinearLayout. The ScrollView itself is
            // returned as the key, which isViewFromObject compares by identity and destroyItem
            // casts back.
            ScrollView sv = new ScrollView(act);
            sv.setFillViewport(true);

            LinearLayout ll = new LinearLayout(act);
            ll.setOrientation(LinearLayout.VERTICAL);

            if (position == 0) {
                setDetails(ll);
            } else if (position == 1) {
                setInitialList(ll);
            } else {
                setInnerList(ll, position);
            }

            sv.addView(ll);
            container.addView(sv);
            return sv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ScrollView sv = (ScrollView) object;
            container.removeView(sv);
        }

        /**
         * Builds the wizard page. All three steps share one layout, and each step shows only its
         * own rows, chosen by the field position. A rebuilt page therefore reopens on the user's
         * step and refills the texts from strTerm, strClass, strCourse and strBranch.
         */
        private void setDetails(final LinearLayout ll) {
            LayoutInflater inflater = LayoutInflater.from(act);
            View v = inflater.inflate(R.layout.finalreport_guide_selectdetails, ll, false);

            spClassroom = (AutoCompleteTextView) v.findViewById(R.id.spclassroom);
            spBranch = (AutoCompleteTextView) v.findViewById(R.id.spbranch);
            spSchoolTerm = (AutoCompleteTextView) v.findViewById(R.id.spschoolterm);
            spSubject = (AutoCompleteTextView) v.findViewById(R.id.spcourse);
            TextView tvQuest = (TextView) v.findViewById(R.id.tvquestion);
            btnSubmit = (Button) v.findViewById(R.id.btnsubmit);
            imgNext = (ImageView) v.findViewById(R.id.imgnext);
            imgBack = (ImageView) v.findViewById(R.id.imgback);
            imgNextBack = (ImageView) v.findViewById(R.id.imgnextback);

            spReportGroup = (AutoCompleteTextView) v.findViewById(R.id.spreportgroup);
            relBranch = (RelativeLayout) v.findViewById(R.id.relbranch);

            // setBranch runs before the rows are hidden below, so the step logic overrides the
            // branch-row visibility it sets.
            setBranch();

            relClass = (RelativeLayout) v.findViewById(R.id.relclass);
            relTerm = (RelativeLayout) v.findViewById(R.id.relterm);
            relReport = (RelativeLayout) v.findViewById(R.id.relreportgroup);
            relCourse = (RelativeLayout) v.findViewById(R.id.relcourse);
            llCourse = (LinearLayout) v.findViewById(R.id.llcourse);

            // Everything starts hidden, and the step branch then reveals only what belongs to it.
            relClass.setVisibility(View.GONE);
            relTerm.setVisibility(View.GONE);
            relReport.setVisibility(View.GONE);
            relCourse.setVisibility(View.GONE);
            relBranch.setVisibility(View.GONE);
            llCourse.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.GONE);


            // Step 0 uses imgNextBack as a forward arrow. Step 1 shows the classroom row, plus the
            // branch row when any branches exist. Step 2 shows the course field with the submit
            // button.
            if(position ==0) {
                title = termStep;
                relBranch.setVisibility(View.GONE);
                relTerm.setVisibility(View.VISIBLE);
                imgNextBack.setVisibility(View.VISIBLE);
                imgNextBack.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                tvQuest.setText(termQ);
            }
            else if(position == 1){
                title = classStep;
                if(listOfBranch.size() >0)
                    relBranch.setVisibility(View.VISIBLE);
                relClass.setVisibility(View.VISIBLE);
                tvQuest.setText(classQ);
            }
            else if(position == 2){
                title = courseStep;
                relBranch.setVisibility(View.GONE);
                relCourse.setVisibility(View.VISIBLE);
                btnSubmit.setVisibility(View.VISIBLE);
                imgNext.setVisibility(View.INVISIBLE);
                imgBack.setVisibility(View.VISIBLE);
                tvQuest.setText(courseQ);
            }


            ImageView imgClassroom = (ImageView) v.findViewById(R.id.imgclassroom);
            ImageView imgBranch = (ImageView) v.findViewById(R.id.imgbranch);
            ImageView imgSchoolTerm = (ImageView) v.findViewById(R.id.imgschoolterm);
            ImageView imgReportGroup = (ImageView) v.findViewById(R.id.imgreportgroup);
            ImageView imgCourse = (ImageView) v.findViewById(R.id.imgcourse);

            // Each arrow icon opens a full dropdown over the same list object its text field uses.
            setDropdownFilter(spBranch, imgBranch, listBranch);
            setDropdownFilter(spClassroom, imgClassroom, listClassroom);
            setDropdownFilter(spSchoolTerm, imgSchoolTerm, listSchoolTerm);
            setDropdownFilter(spReportGroup, imgReportGroup, listReportGroup);
            setDropdownFilter(spSubject, imgCourse, listCourse);

            spSchoolTerm.setAdapter(spinnerAdap2(listSchoolTerm));
            spBranch.setAdapter(spinnerAdap2(listBranch));
            spClassroom.setAdapter(spinnerAdap2(listClassroom));
            spSubject.setAdapter(spinnerAdap2(listCourse));

            // Refills the fields after a rebuild from the values saved in the item click handlers.
            spSchoolTerm.setText(strTerm);
            spClassroom.setText(strClass);
            spSubject.setText(strCourse);
            spBranch.setText(strBranch);


            spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Picking a term saves it and advances at once through the arrow's handler,
                    // which also checks it.
                    strTerm = spSchoolTerm.getText().toString();
                    imgNextBack.performClick();
                }
            });

            spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Picking a classroom saves it and triggers imgNext, moving from step 1 to
                    // step 2 with the same check the arrow applies.
                    strClass = spClassroom.getText().toString();
                    imgNext.performClick();
                }
            });

            spSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Picking a course only stores it; the report loads when submit is tapped.
                    strCourse = spSubject.getText().toString();
                }
            });

            v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Submit and "no" both run the checks and load the report. Whatever text is
                    // left in spSubject, possibly empty, is what setInitialList later reads as the
                    // course.
                    checkBeforeCall();
                }
            });

            v.findViewById(R.id.btnno).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBeforeCall();
                }
            });

            v.findViewById(R.id.btnyes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // "Yes" swaps the yes/no prompt for the course dropdown and the submit button.
                    llCourse.setVisibility(View.GONE);
                    relCourse.setVisibility(View.VISIBLE);
                    btnSubmit.setVisibility(View.VISIBLE);
                }
            });

            imgBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    relClass.setVisibility(View.GONE);
                    relTerm.setVisibility(View.GONE);
                    relReport.setVisibility(View.GONE);
                    relCourse.setVisibility(View.GONE);
                    relBranch.setVisibility(View.GONE);
                    llCourse.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.GONE);
                    // The step is decremented first and clamped at 0 afterwards.
                    position--;

                    if(position ==0){
                        relBranch.setVisibility(View.GONE);
                        relTerm.setVisibility(View.VISIBLE);
                        imgBack.setVisibility(View.INVISIBLE);
                        imgNext.setVisibility(View.INVISIBLE);
                        imgNextBack.setVisibility(View.VISIBLE);
                        imgNextBack.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                        tvQuest.setText(termQ);
                        title = termStep;
                    }
                    else if(position == 1){
                        if(listOfBranch.size()> 0)
                            relBranch.setVisibility(View.VISIBLE);
                        relClass.setVisibility(View.VISIBLE);
                        tvQuest.setText(classQ);
                        title = classStep;
                        imgNextBack.setVisibility(View.INVISIBLE);
                        imgBack.setVisibility(View.VISIBLE);
                        imgNext.setVisibility(View.VISIBLE);
                    }
                    else if(position == 2){
                        relBranch.setVisibility(View.GONE);
                        relCourse.setVisibility(View.VISIBLE);
                        btnSubmit.setVisibility(View.VISIBLE);
                        tvQuest.setText(courseQ);
                        title = courseStep;
                        imgBack.setVisibility(View.INVISIBLE);
                        imgNext.setVisibility(View.INVISIBLE);
                        imgNextBack.setVisibility(View.VISIBLE);
                        imgNextBack.setImageDrawable(getResources().getDrawable(R.drawable.blue_back));
                    }

                    if(position <=0) {
                        position = 0;
                        imgBack.setVisibility(View.INVISIBLE);
                    }
                }
            });

            imgNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    relClass.setVisibility(View.GONE);
                    relTerm.setVisibility(View.GONE);
                    relReport.setVisibility(View.GONE);
                    relCourse.setVisibility(View.GONE);
                    relBranch.setVisibility(View.GONE);
                    llCourse.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.GONE);
                    // The step is incremented first. A failed check decrements it back, so the
                    // user stays on the same step and sees a toast.
                    position++;

                    if(position ==0){
                        relBranch.setVisibility(View.GONE);
                        relTerm.setVisibility(View.VISIBLE);
                        imgBack.setVisibility(View.INVISIBLE);
                        imgNext.setVisibility(View.INVISIBLE);
                        imgNextBack.setVisibility(View.VISIBLE);
                        imgNextBack.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                        tvQuest.setText(termQ);
                        title = termStep;
                    }
                    else if(position == 1){
                        // A term is accepted only if its text exactly equals an entry of
                        // listSchoolTerm; partly typed text fails.
                        if(listSchoolTerm.contains(spSchoolTerm.getText().toString())) {
                            if(listOfBranch.size()> 0)
                                relBranch.setVisibility(View.VISIBLE);
                            relClass.setVisibility(View.VISIBLE);
                            imgBack.setVisibility(View.VISIBLE);
                            imgNext.setVisibility(View.VISIBLE);
                            tvQuest.setText(classQ);
                            title = classStep;
                            imgNextBack.setVisibility(View.INVISIBLE);
                        }
                        else {
                            relBranch.setVisibility(View.GONE);
                            relTerm.setVisibility(View.VISIBLE);
                            tvQuest.setText(termQ);
                            position--;

                            Utils.showToast(getActivity(), getString(R.string.select_school_term));
                        }
                    }
                    else if(position == 2){
                        if(listClassroom.contains(spClassroom.getText().toString())) {
                            relBranch.setVisibility(View.GONE);
                            // If a course was already chosen, step 2 goes straight to the course
                            // field and submit; otherwise it first shows the yes/no question in
                            // llCourse.
                            if(strCourse.trim().length() >0) {
                                relCourse.setVisibility(View.VISIBLE);
                                btnSubmit.setVisibility(View.VISIBLE);
                            }
                            else {
                                llCourse.setVisibility(View.VISIBLE);
                            }
                            imgBack.setVisibility(View.INVISIBLE);
                            tvQuest.setText(courseQ);
                            title = courseStep;
                            imgBack.setVisibility(View.INVISIBLE);
                            imgNext.setVisibility(View.INVISIBLE);
                            imgNextBack.setVisibility(View.VISIBLE);
                            imgNextBack.setImageDrawable(getResources().getDrawable(R.drawable.blue_back));
                        }
                        else{
                            if(listOfBranch.size()> 0)
                                relBranch.setVisibility(View.VISIBLE);
                            relClass.setVisibility(View.VISIBLE);
                            tvQuest.setText(classQ);
                            position--;

                            Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                        }
                    }

                    // Keeps the step at 2 at most and hides the forward arrow there.
                    if(position >=2) {
                        position = 2;
                        imgNext.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // This one arrow means "next" on step 0 and "back" on step 2. Either way it lands on
            // step 1 when the term is valid; otherwise position is set to 1 and then decremented,
            // leaving step 0 shown.
            imgNextBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    relClass.setVisibility(View.GONE);
                    relTerm.setVisibility(View.GONE);
                    relReport.setVisibility(View.GONE);
                    relCourse.setVisibility(View.GONE);
                    relBranch.setVisibility(View.GONE);
                    llCourse.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.GONE);

                    if(listSchoolTerm.contains(spSchoolTerm.getText().toString())) {
                        position =1;
                        if(listOfBranch.size()> 0)
                            relBranch.setVisibility(View.VISIBLE);
                        relClass.setVisibility(View.VISIBLE);
                        imgBack.setVisibility(View.VISIBLE);
                        imgNext.setVisibility(View.VISIBLE);
                        tvQuest.setText(classQ);
                        title = classStep;
                        imgNextBack.setVisibility(View.INVISIBLE);
                    }
                    else {
                        position = 1;
                        relBranch.setVisibility(View.GONE);
                        relTerm.setVisibility(View.VISIBLE);
                        tvQuest.setText(termQ);
                        position--;

                        Utils.showToast(getActivity(), getString(R.string.select_school_term));
                    }
                }
            });

            ll.addView(v);
        }

        /**
         * Builds the Main Options page: the class, term and course header, then one row for each
         * question in mainUIList whose Initial_Question_Indicator equals "1".
         */
        private void setInitialList(LinearLayout ll) {
            LayoutInflater inflater = LayoutInflater.from(act);
            View view = inflater.inflate(R.layout.finalreport_guide_uxquestions, ll, false);

            LinearLayout llayout = (LinearLayout) view.findViewById(R.id.llayout);
            TextView tvClass = (TextView) view.findViewById(R.id.tvclassroom);
            TextView tvTerm = (TextView) view.findViewById(R.id.tvterm);
            TextView tvCourse = (TextView) view.findViewById(R.id.tvcourse);

            // The course is read from page 0's field when this page is built, so the header shows
            // whatever that field held at the last rebuild.
            strCourseName = spSubject.getText().toString().trim();
            strCourse = spSubject.getText().toString().trim();

            tvClass.setText(strClassName);
            tvTerm.setText(strTermName);
            tvCourse.setText(strCourseName);

            for (int i = 0; i < mainUIList.size(); i++) {
                HashMap<String, String> map = mainUIList.get(i);
                String  initialIndic = map.get("Initial_Question_Indicator");

                if (initialIndic.equalsIgnoreCase("1")) {
                    View v = inflater.inflate(R.layout.row_one_textview_image, llayout, false);
                    // The tag holds the row's index into mainUIList, which the click handler reads
                    // back.
                    v.setTag(i);
                    TextView tv1 = (TextView) v.findViewById(R.id.tv1);

                    tv1.setTextColor(act.getResources().getColor(R.color.black));
                    tv1.setTextSize(16);
                    tv1.setText(map.get("UX_Guide_Question"));

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap copies the row into selectedMap, records selectedUI, cuts the
                            // pager back to 3 pages and scrolls to page 2. viewMap is reset to map
                            // only page 2 to this question. If page 2 is built before viewMap is
                            // updated, it still shows this question, because setInnerList falls
                            // back to selectedUI.
                            int k = (int) v.getTag();
                            HashMap map = mainUIList.get(k);
                            selectedMap = new HashMap<>(mainUIList.get(k));
                            selectedUI = (String) map.get("UX_Guide_Question_Identifier");
                            viewCount =3;
                            notifyDataSetChanged();
                            vpReview.setCurrentItem(2, true);
                            viewMap.clear();
                            viewMap.put("2", selectedUI);
                        }
                    });

                    llayout.addView(v);
                }
            }
            ll.addView(view);
        }

        /**
         * Builds the follow-up page at index currentPos from the question mapped to that page.
         */
        private void setInnerList(LinearLayout ll, final int currentPos) {
            // The page starts empty.
            ll.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);
            View view = inflater.inflate(R.layout.finalreport_guide_uxquestions, ll, false);

            LinearLayout llayout = (LinearLayout) view.findViewById(R.id.llayout);
            TextView tvClass = (TextView) view.findViewById(R.id.tvclassroom);
            TextView tvTerm = (TextView) view.findViewById(R.id.tvterm);
            TextView tvCourse = (TextView) view.findViewById(R.id.tvcourse);

            tvClass.setText(strClassName);
            tvTerm.setText(strTermName);
            tvCourse.setText(strCourseName);

            ArrayList<HashMap<String, String>> list = null;

            // The question comes from viewMap when this page has an entry, and otherwise from the
            // last tapped question.
            if (viewMap.containsKey(String.valueOf(currentPos)))
                list = mapUXQuestions.get(viewMap.get(String.valueOf(currentPos)));
            else
                list = mapUXQuestions.get(selectedUI);

            final ArrayList<HashMap<String, String>> innerList = new ArrayList<>();

            // For each option of that question, all of mainUIList is scanned for questions whose
            // identifier equals the option's answer identifier, ignoring case. Matches are listed
            // in option order, and a question reached by two options appears twice. A question
            // with no options has no entry in mapUXQuestions, so the page shows only the header.
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    HashMap map = list.get(i);

                    for (HashMap<String, String> map1 : mainUIList) {
                        String strID = getText((String) map.get("UX_Guide_Question_Answer_Identifier"));

                        if (strID.equalsIgnoreCase(map1.get("UX_Guide_Question_Identifier"))) {
                            innerList.add(map1);
                        }
                    }
                }
            }

            for (int i = 0; i < innerList.size(); i++) {
                HashMap map = innerList.get(i);
                View v = inflater.inflate(R.layout.row_one_textview_image, llayout, false);
                v.setTag(i);
                TextView tv1 = (TextView) v.findViewById(R.id.tv1);

                tv1.setTextColor(act.getResources().getColor(R.color.black));
                tv1.setTextSize(16);
                tv1.setText((String) map.get("UX_Guide_Question"));

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int k = (int) v.getTag();
                        HashMap map = innerList.get(k);
                        selectedMap = new HashMap<>(innerList.get(k));
                        selectedUI = (String) map.get("UX_Guide_Question_Identifier");
                        // A tap adds one page and jumps to the new last page, then records that
                        // page currentPos + 1 shows this question. Example: tapping Q7 on page 2
                        // with viewCount 3 gives viewCount 4, current item 3 and "3" → Q7.
                        viewCount++;
                        notifyDataSetChanged();
                        vpReview.setCurrentItem(viewCount - 1, true);
                        viewMap.put(String.valueOf(currentPos + 1), selectedUI);
                    }
                });

                llayout.addView(v);
            }
            ll.addView(view);
        }

        /**
         * Checks the term, then the classroom, then the grade level. The first failure shows a
         * toast and stops.
         */
        private void checkBeforeCall() {
            if(!listSchoolTerm.contains(spSchoolTerm.getText().toString())) {
                Utils.showToast(act, act.getString(R.string.select_school_term));
            }
            else if(!listClassroom.contains(spClassroom.getText().toString())) {
                Utils.showToast(act, act.getString(R.string.selectclassroom));
            }
            else {
                // The index from listClassroom is used on listOfClassroom, which works because
                // both are filled in the same order. The check above guarantees the name is
                // present, so the index is not -1.
                String strGradeLevel = listOfClassroom.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Grade_Level");

                if(strGradeLevel != null && strGradeLevel.trim().length() >0){
                    // The header names are captured only after every check has passed.
                    strBranchName = spBranch.getText().toString();
                    strClassName = spClassroom.getText().toString();
                    strTermName = spSchoolTerm.getText().toString();
                    getReportGroup();
                }
                else {
                    Utils.showToast(act, "The classroom selected does not have a grade level");
                }
            }
        }

        /**
         * Fetches the active question groups for the chosen classroom. Results arrive in onSuccess
         * or onFailed.
         */
        private void getReportGroup() {
            String strClassID = listOfClassroom.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier");

            // With no classroom identifier nothing is fetched and the old groups stay.
            if (getText(strClassID).trim().length() == 0)
                return;

            // Cleared before the request so that an empty response leaves no earlier groups
            // behind.
            listOfReportGroup.clear();
            listReportGroup.clear();
            spReportGroup.setText("");
            HashMap map = new HashMap<>();
            map.put("url", Constant.URL + "final_report_ux_group?class_id=" + strClassID + "&status=Active");

            new ParseController(act, ParseController.HttpMethod.GET, map, true, act.getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONArray ja = new JSONArray(result);

                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i).getJSONObject("UX_Question_Group");

                            HashMap<String, String> map = new HashMap<>();
                            map.put("UX_Question_Group_Identifier", jo.getString("UX_Question_Group_Identifier"));
                            map.put("UX_Question_Group_Name", jo.getString("UX_Question_Group_Name"));

                            listOfReportGroup.add(map);
                            listReportGroup.add(jo.getString("UX_Question_Group_Name"));
                        }


                        spReportGroup.setAdapter(spinnerAdap2(listReportGroup));

                        // Only the first group's questions are loaded; the other groups just fill
                        // the dropdown.
                        if(listOfReportGroup.size() >0) {
                            String id = listOfReportGroup.get(0).get("UX_Question_Group_Identifier");
                            getReportUX(id);
                        }
                        else {
                            Utils.showToast(getActivity(), "Guided Report has not been setup for " +
                                    spClassroom.getText().toString() + "\nPlease contact your school admin.");
                        }

                    } catch (Exception e) {
                        // A parse error is printed and the wizard stays on screen unchanged.
                        e.printStackTrace();
                    }
                }

                // A failed request changes nothing here.
                @Override
                public void onFailed(String result) {

                }
            });
        }

        /**
         * Fetches every question of one group. The static lists are cleared before the request, so
         * pages built while it runs show no questions.
         */
        private void getReportUX(String strGroupID) {
            mainUIList.clear();
            mapUXQuestions.clear();

            HashMap map = new HashMap<>();
            map.put("url", Constant.URL + "final_report_ux?ux_group_id=" + strGroupID);

            new ParseController(act, ParseController.HttpMethod.GET, map, true, act.getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONArray ja = new JSONArray(result);

                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject joResult = ja.getJSONObject(i);

                            // getString throws when a field is absent. The catch then ends the
                            // loop, rows already added stay in mainUIList, and the pager does not
                            // advance.
                            String id = joResult.getString("UX_Guide_Question_Identifier");
                            String question = joResult.getString("UX_Guide_Question");
                            String initQueIndic = joResult.getString("Initial_Question_Indicator");
                            String status = joResult.getString("UX_Guide_Question_Status");
                            String strHelpUrl = joResult.getString("Help_File_Url");

                            HashMap<String, String> map = new HashMap<>();
                            map.put("UX_Guide_Question_Identifier", id);
                            map.put("UX_Guide_Question", question);
                            map.put("Initial_Question_Indicator", initQueIndic);
                            map.put("UX_Guide_Question_Status", status);
                            map.put("Help_File_Url", strHelpUrl);

                            // The resource is optional. Only questions that have one carry
                            // Client_Application_Resource_Identifier, the key that initUI's scroll
                            // listener tests.
                            JSONObject joAppRes = joResult.optJSONObject("Client_Application_Resource");

                            if (joAppRes != null) {
                                map.put("Client_Application_Resource_Identifier", joAppRes.getString("Client_Application_Resource_Identifier"));
                                map.put("Client_Application_Resource_Name", joAppRes.getString("Client_Application_Resource_Name"));
                            }

                            JSONArray jaset = joResult.optJSONArray("UX_Question_Options");

                            if (jaset != null) {
                                ArrayList<HashMap<String, String>> list = new ArrayList<>();

                                for (int j = 0; j < jaset.length(); j++) {
                                    JSONObject jo = jaset.getJSONObject(j);
                                    HashMap<String, String> map1 = new HashMap<>();
                                    map1.put("UX_Question_Option_Identifier", jo.getString("UX_Question_Option_Identifier"));
                                    map1.put("UX_Guide_Question_Answer_Identifier", jo.getString("UX_Guide_Question_Answer_Identifier"));
                                    map1.put("UX_Guide_Question_Identifier", jo.getString("UX_Guide_Question_Identifier"));

                                    list.add(map1);
                                }

                                // Options are stored under the question's own identifier, which
                                // setInnerList looks up through selectedUI or viewMap.
                                mapUXQuestions.put(joResult.getString("UX_Guide_Question_Identifier"), list);
                            }
                            mainUIList.add(map);
                        }

                        // The pager moves to page 1 only when at least one question arrived; an
                        // empty group leaves the wizard showing with no message.
                        if (mainUIList.size() > 0) {
                            viewCount = 2;
                            notifyDataSetChanged();
                            vpReview.setCurrentItem(1, true);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {

                }
            });
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(position ==0)
                return "Initial Selection";
            else if(position ==1)
                return "Main Options";
            else
                return "Sub Options";
        }

        /**
         * Shows the branch row only when branches exist and fills it in when there is exactly one.
         * Choosing a branch narrows the classroom list to that branch, and clearing the branch
         * text restores the full list.
         */
        private void setBranch() {
            if (listOfBranch.size() > 0) {
                relBranch.setVisibility(View.VISIBLE);

                try {
                    spBranch.setAdapter(spinnerAdap2(listBranch));

                    if (listBranch.size() == 1)
                        spBranch.setText(listBranch.get(0));

                    spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                            strBranch = spBranch.getText().toString();
                            // The classroom is cleared because it may not belong to the newly
                            // chosen branch.
                            spClassroom.setText("");

                            if (listBranch.contains(strBranch)) {
                                // The branch identifier is found through the parallel branch
                                // lists.
                                String branchId = listOfBranch.get(listBranch.indexOf(strBranch)).get("Branch_Identifier");
                                setClassroomBranch(branchId);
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
                        public void afterTextChanged(Editable arg0) {
                            if (arg0.toString().trim().length() == 0) {
                                // listOfClassroom is replaced with a copy of the master list,
                                // while listClassroom is cleared and refilled in place. Adapters
                                // and arrow icons that hold listClassroom therefore see the new
                                // names.
                                listOfClassroom = new ArrayList<>(masterListOfClassroom);
                                listClassroom.clear();

                                for (HashMap<String, String> map : listOfClassroom) {
                                    listClassroom.add(map.get("Classroom_Name"));
                                }

                                spClassroom.setAdapter(spinnerAdap2(listClassroom));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                relBranch.setVisibility(View.GONE);
        }

        /**
         * Refills listOfClassroom and listClassroom in place with the classrooms whose
         * Branch_Identifier matches, ignoring case, in master-list order. A classroom whose branch
         * identifier is empty matches only an empty branch identifier.
         */
        private void setClassroomBranch(String strBranchID) {
            listOfClassroom.clear();
            listClassroom.clear();

            for (HashMap<String, String> map : masterListOfClassroom) {
                if (strBranchID.equalsIgnoreCase(map.get("Branch_Identifier")))
                    listOfClassroom.add(map);
            }

            for (HashMap<String, String> map : listOfClassroom) {
                listClassroom.add(map.get("Classroom_Name"));
            }

            spClassroom.setAdapter(spinnerAdap2(listClassroom));
        }

        /**
         * Rows use spinner_item_dropdown, and the dropdown rows use spinner_item.
         */
        protected ArrayAdapter<String> spinnerAdap2(List<String> list1) {
            ArrayAdapter<String> adap = new ArrayAdapter<>(act, R.layout.spinner_item_dropdown,
                    list1);
            adap.setDropDownViewResource(R.layout.spinner_item);
            return adap;
        }

        /**
         * A fresh adapter on each tap discards any filtering left from typing, so the whole list
         * shows; tapping again while it is open closes it.
         */
        protected void setDropdownFilter(final AutoCompleteTextView actv, ImageView imgDrop, final List<String> list ) {
            imgDrop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(act, R.layout.spinner_item_dropdown, list);
                    actv.setAdapter(adapter);

                    if (actv.isPopupShowing())
                        actv.dismissDropDown();
                    else
                        actv.showDropDown();
                }
            });
        }

    }

    /**
     * Loads classroom rows from the cached JSON held in UserPreference.
     */
    private void getClassroom() {
        listOfClassroom.clear();

        try {
            JSONArray ja = new JSONArray(pref.getClassroomCache());

            // An empty cached array shows the fail_record toast.
            if (ja.length() > 0) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Classroom_Identifier", jo.getString("Classroom_Identifier"));
                    map.put("Classroom_Name", jo.getString("Classroom_Name"));
                    // Branch_Identifier is optional and becomes "" when absent. A missing required
                    // field throws, and the catch skips the rest, leaving the master list empty.
                    map.put("Branch_Identifier", jo.optString("Branch_Identifier"));
                    map.put("Grade_Level", jo.getString("Grade_Level"));
                    listOfClassroom.add(map);
                }
            } else
                Utils.showToast(getActivity(), getString(R.string.fail_record));

            if (listOfClassroom.size() > 0) {
                // The master copy is taken before setClassroom sorts listOfClassroom, so branch
                // filtering starts from the unsorted order.
                listOfClassroom  = new ArrayList<>(SchoolBranch.filterBranch(listOfClassroom));
                masterListOfClassroom = new ArrayList<>(listOfClassroom);
                setClassroom();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sorts listOfClassroom by name with case-sensitive String.compareTo, so "Zeta" comes before
     * "alpha". It then rebuilds the names in the same order, keeping the two lists parallel for
     * indexOf lookups.
     */
    public void setClassroom() {
        listClassroom.clear();

        Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return (lhs.get("Classroom_Name")).compareTo((rhs.get("Classroom_Name")));
            }
        });

        for (HashMap<String, String> map : listOfClassroom) {
            String strClassName = map.get("Classroom_Name");
            listClassroom.add(strClassName);
        }
    }

    //loads the cached courses into listOfCourse
    private void getCourse() {
        // Missing fields give "" and 0 through optString and optInt instead of throwing. The
        // finally block still sorts whatever was read before an error.
        listOfCourse.clear();

        try {
            JSONArray ja = new JSONArray(pref.getCOURSECACHE());
            if (ja.length() > 0) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    Course course = new Course();
                    course.setName(jo.optString("Name"));
                    course.setCourse_Identifier(jo.optInt("Course_Identifier"));
                    listOfCourse.add(course);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (listOfCourse.size() > 0) {
                setCourse();
            }
        }
    }

    //adds course to listCourse and sorts it alphabetically
    private void setCourse() {
        // Names are lowercased and trimmed for comparison, so " biology" sorts next to "Biology".
        // Only the names are copied; the identifiers stay in listOfCourse.
        listCourse.clear();

        Collections.sort(listOfCourse, new Comparator<Course>() {
            @Override
            public int compare(Course lhs, Course rhs) {
                return lhs.getName().toLowerCase().trim().compareTo((rhs.getName().toLowerCase().trim()));
            }
        });

        for (Course course : listOfCourse) {
            String strCourseName = course.getName();
            listCourse.add(strCourseName);
        }
    }

    /**
     * position indexes SearchFragment's parallel fragment and permission lists. Without permission
     * a toast is shown, and a null fragment does nothing.
     */
    private void goToUI(int position) {

        if (SearchFragment.listOfFragments.size() > 0) {

            if (SearchFragment.listOfPermissions.get(position)) {

                Fragment fragment = SearchFragment.listOfFragments.get(position);
                if (fragment != null) {
                    new SimsDashboardFragment();
                    // For index 0, the top back-stack entry is popped inclusively before the
                    // commit, with false passed; other indexes pass true.
                    // getBackStackEntryAt(count - 1) needs at least one entry on the back stack.
                    if (position == 0) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        int count = fm.getBackStackEntryCount();
                        int fragment_id = getActivity().getSupportFragmentManager().getBackStackEntryAt(count - 1).getId();
                        getActivity().getSupportFragmentManager().popBackStack(fragment_id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        mCommitCallback.onFragmentCommit(fragment, false);
                    } else {
                        mCommitCallback.onFragmentCommit(fragment, true);
                    }
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        }
    }
}
