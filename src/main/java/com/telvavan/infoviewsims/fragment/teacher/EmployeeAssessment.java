/*
 * Runs a multi-step employee assessment. A guided two-page wizard or a single details form
 * collects the employee, term, dates and optional classroom, course and strand; the user then
 * ticks categories under an evaluation type, rates each category's list items and adds comments.
 * The four sections share one LinearLayout, and every step change is a visibility change.
 * Evaluation types, categories and rating options are fetched once into static collections that
 * are kept until onDestroy, while list items are fetched each time an evaluation is opened.
 * Ratings and comments are kept per evaluation name under currentPage, and submitting either POSTs
 * a new assessment or, once getData has reloaded the saved record, PUTs an update.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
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

public class EmployeeAssessment extends BaseFragment {

    /**
     * llmain is the fragment's root layout. llayout holds the evaluation type rows, llevaluate
     * holds the category item rows of the rating page, llratings holds the rating legend and
     * lldetails the comments panel; llayout and llevaluate come from different inflated sections
     * even though both use the id llayout.
     */
    private LinearLayout llmain, llayout, llratings, lldetails, llevaluate;
    /**
     * The four step sections are inflated once in initUI and all stay children of llmain, so
     * showing a step means setting one VISIBLE and the others GONE.
     */
    private View viewGuide, viewEvaluationType, viewEvaluateEmp, viewTeacherDetails;
    private ScrollView svEval;
    private TextView tvHeader, tvevalHeader;
    private ImageView imgNext;
    private EditText edtComment, edtPoints, edtSuggest;
    /**
     * Fields of the plain details form. The G-prefixed fields on the next line are the guided
     * wizard's copies. sendData, getData and updateEvaluation read only these unprefixed fields,
     * which is why the wizard copies its values across before any request is built.
     */
    private AutoCompleteTextView spBranch, spClassroom, spSchoolTerm, spSubject, spEmployee;
    private AutoCompleteTextView spGBranch, spGClassroom, spGSchoolTerm, spGSubject, spGEmployee;
    private Button btnEvaluate;
    private EditText edtDate, edtStartDate, edtEndDate, edtStrand, edtSubStrand;
    private EditText edtGDate, edtGStartDate, edtGEndDate, edtGStrand, edtGSubStrand;
    private RelativeLayout relBranch, relGBranch;
    private LayoutInflater inflater;
    /**
     * Maps each category identifier to its list items for the evaluation being rated.
     * getCategoryItems clears and refills it on every open of an evaluation, and updateEvaluation
     * writes line item identifiers into the item maps it holds.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> mapOfItems = new HashMap<>();
    /**
     * The rating options of the evaluation being rated, set by setRatings. setCategoryItem creates
     * one radio button per entry, so this must be set before the item rows are drawn.
     */
    private ArrayList<HashMap<String, String>> listRatings = new ArrayList<>();
    /**
     * Maps an assessment identifier to the saved line items that getData reloads after a save.
     * updateEvaluation removes entries from these lists as it matches them, so what is left over
     * is marked for deletion.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> mapAssessmentItems = new HashMap<>();
    /**
     * Maps an evaluation name to its choices, each mapping a list item identifier to the chosen
     * rating code. selectedRatings is the working map for currentPage, and every radio click
     * stores a copy of it here.
     */
    private HashMap<String, HashMap<String, String>> mapSelectedRatings = new HashMap<>();
    /**
     * Maps an evaluation name to a map with the keys Comments, Points and Suggest, as read by
     * getComments.
     */
    private HashMap<String, HashMap<String, String>> mapComments = new HashMap<>();
    private HashMap<String, String> selectedRatings = new HashMap<>(), mComments = new HashMap<>();
    private UserPreference pref;
    /**
     * These are static, so the fetched catalogue is shared by every instance of the fragment.
     * getEvaluation skips its request while this list has entries. The Submitted, assessment
     * identifier and Created_Datetime values that a save adds to these maps also last until
     * onDestroy clears them.
     */
    private static ArrayList<HashMap<String, String>> listOfEvaluations = new ArrayList<>();
    /**
     * Both maps are keyed by Evaluation_Type_Name. The category maps also carry an "isselected"
     * string that the check rows toggle, so ticks survive a rebuild of the evaluation list.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> mapOfCategories = new HashMap<>();
    private static HashMap<String, ArrayList<HashMap<String, String>>> mapOfRatings = new HashMap<>();

    /**
     * Each map list here has a display list of names on the line below, built in the same order.
     * Lookups find a typed name with indexOf on the display list and read the map list at that
     * index, so the two lists must always be rebuilt together. The master lists are the sources
     * that branch filtering draws from.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(), listofClassRoom = new ArrayList<>(), masterListOfClasses = new ArrayList<>(), listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch), listofEmployee = new ArrayList<>(), masterListofEmployee = new ArrayList<>();
    private ArrayList<Course> listOfCourse = new ArrayList<>();
    private List<String> listSchoolTerm = new ArrayList<>(), listClassroom = new ArrayList<>(), listBranch = new ArrayList<>(SchoolBranch.listBranch), listCourse = new ArrayList<>(), listEmployee = new ArrayList<>();
    /**
     * currentPage is the Evaluation_Type_Name of the evaluation being rated and the key into every
     * per-evaluation map. It stays empty until an evaluate button is pressed.
     */
    private String currentPage = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUI must run before the loaders below, because they set adapters and text on the
        // dropdowns that initUI binds. The last call shows the guided wizard first.
        View view = inflater.inflate(R.layout.view_main_layout, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.employee_assessment));
        initUI(view);
        // These loaders fill the dropdowns from cached preference data and the static term, branch
        // and employee lists, so no request is made until evaluations are loaded.
        setTerm();
        getClassroom(pref.getClassroomCache());
        getSubject();
        setBranch();
        getEmployee();
        selectTeacherDetailsGuided();
        return view;
    }

    private void initUI(View v) {
        llmain = (LinearLayout) v;
        inflater = LayoutInflater.from(getActivity());
        // Each section is inflated with attachToRoot false and added below. viewGuide is added
        // last, and the listeners bound in the set* calls read fields of other sections only when
        // they are clicked, by which time all four sections are bound.
        viewGuide = inflater.inflate(R.layout.employeeassessment_guidesteps, llmain, false);
        viewTeacherDetails = inflater.inflate(R.layout.employeeassessment_selectteacherdetails, llmain, false);
        viewEvaluationType = inflater.inflate(R.layout.employeeassessment_selectevaluationtypes, llmain, false);
        viewEvaluateEmp = inflater.inflate(R.layout.employeeassessment_evaluateemployee, llmain, false);
        setGuidedView();
        setViewTeacherDetails();
        setViewEvaluationType();
        setViewEvaluateEmp();
        llmain.addView(viewTeacherDetails);
        llmain.addView(viewEvaluationType);
        llmain.addView(viewEvaluateEmp);
        llmain.addView(viewGuide);
    }

    /**
     * The wizard holds two pages in one view: llteacher (employee, term and dates) and llclass
     * (classroom, course and strands). The visibility of imgBack doubles as the page marker:
     * INVISIBLE means the first page and VISIBLE the second.
     */
    private void setGuidedView() {
        final LinearLayout llteacher = viewGuide.findViewById(R.id.llteacher);
        final LinearLayout llclass = viewGuide.findViewById(R.id.llclass);
        final TextView tvQuest = viewGuide.findViewById(R.id.tvguide);
        TextView tvSkip = viewGuide.findViewById(R.id.tvskip);
        final ImageView imgNext = viewGuide.findViewById(R.id.imgnext);
        final ImageView imgBack = viewGuide.findViewById(R.id.imgback);
        llteacher.setVisibility(View.VISIBLE);
        imgBack.setVisibility(View.INVISIBLE);
        spGBranch = viewGuide.findViewById(R.id.spbranch);
        spGClassroom = viewGuide.findViewById(R.id.spclassroom);
        spGSchoolTerm = viewGuide.findViewById(R.id.spterm);
        spGSubject = viewGuide.findViewById(R.id.spcourse);
        spGEmployee = viewGuide.findViewById(R.id.spemployee);
        relGBranch = viewGuide.findViewById(R.id.relbranch);
        edtGStartDate = viewGuide.findViewById(R.id.etstartdate);
        edtGEndDate = viewGuide.findViewById(R.id.etenddate);
        edtGDate = viewGuide.findViewById(R.id.etdate);
        edtGStrand = viewGuide.findViewById(R.id.etstrand);
        edtGSubStrand = viewGuide.findViewById(R.id.etsubstrand);
        ImageView imgGBranch = viewGuide.findViewById(R.id.imgbranch);
        ImageView imgGClassroom = viewGuide.findViewById(R.id.imgclassroom);
        ImageView imgGTerm = viewGuide.findViewById(R.id.imgterm);
        ImageView imgGCourse = viewGuide.findViewById(R.id.imgcourse);
        ImageView imgGEmployee = viewGuide.findViewById(R.id.imgemployee);
        setDropdownFilter(spGBranch, imgGBranch, listBranch);
        setDropdownFilter(spGClassroom, imgGClassroom, listClassroom);
        setDropdownFilter(spGSchoolTerm, imgGTerm, listSchoolTerm);
        setDropdownFilter(spGSubject, imgGCourse, listCourse);
        setDropdownFilter(spGEmployee, imgGEmployee, listEmployee);
        viewGuide.findViewById(R.id.imgstartdate).setOnClickListener(mShowGDatePicker);
        viewGuide.findViewById(R.id.imgenddate).setOnClickListener(mShowGDatePicker);
        viewGuide.findViewById(R.id.imgdate).setOnClickListener(mShowGDatePicker);
        // Skip hides the wizard and shows the plain form without copying anything typed in the
        // wizard.
        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewGuide.setVisibility(View.GONE);
                selectTeacherDetails();
            }
        });
        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second page is showing. Its classroom, course and strand values are copied
                // into the plain form so that sendData reads them, and then the evaluations are
                // loaded.
                if (imgBack.getVisibility() == View.VISIBLE) {
                    spClassroom.setText(spGClassroom.getText());
                    spSubject.setText(spGSubject.getText());
                    edtStrand.setText(edtGStrand.getText());
                    edtSubStrand.setText(edtGSubStrand.getText());
                    viewGuide.setVisibility(View.GONE);
                    getEvaluation();
                } else {
                    // First page. The checks run in this order and stop at the first failure.
                    // Employee and term must equal a list entry exactly, because List.contains
                    // compares strings with equals; "term 1" does not match an entry "Term 1".
                    String startDate = edtGStartDate.getText().toString();
                    String endDate = edtGEndDate.getText().toString();
                    if (!listEmployee.contains(spGEmployee.getText().toString())) {
                        Utils.showToast(getActivity(), getString(R.string.select_employee));
                    } else if (!listSchoolTerm.contains(spGSchoolTerm.getText().toString())) {
                        Utils.showToast(getActivity(), getString(R.string.select_school_term));
                    } else if (!Utils.chkUIDateIsValid(startDate)) {
                        Utils.showToast(getActivity(), getString(R.string.invalid_date) + " : Start Date");
                    } else if (!Utils.chkUIDateIsValid(endDate)) {
                        Utils.showToast(getActivity(), getString(R.string.invalid_date) + " : End Date");
                    } else if (!Utils.chkUIDateIsValid(edtGDate.getText().toString())) {
                        Utils.showToast(getActivity(), getString(R.string.invalid_date) + " : Assessment Date");
                    } else if (Utils.isEndDateBefore(startDate, endDate)) {
                        Utils.showToast(getActivity(), getString(R.string.date_order_check));
                    } else {
                        // The first-page values are copied into the plain form now, because that
                        // form is never shown on the guided path, yet sendData and getData read
                        // its fields.
                        spBranch.setText(spGBranch.getText());
                        spEmployee.setText(spGEmployee.getText());
                        spSchoolTerm.setText(spGSchoolTerm.getText());
                        edtDate.setText(edtGDate.getText());
                        edtStartDate.setText(edtGStartDate.getText());
                        edtEndDate.setText(edtGEndDate.getText());
                        if (spGEmployee.getText().toString().length() > 0) {
                            String name = spGEmployee.getText().toString();
                            tvQuest.setText("Which Class and Course do you want to evaluate " + name + " on?");
                        } else {
                            tvQuest.setText("Which Class and Course do you want to evaluate the employee on?");
                        }
                        imgBack.setVisibility(View.VISIBLE);
                        llteacher.setVisibility(View.GONE);
                        llclass.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back also copies the second-page entries into the plain form before the
                // first page is shown again.
                spClassroom.setText(spGClassroom.getText());
                spSubject.setText(spGSubject.getText());
                edtStrand.setText(edtGStrand.getText());
                edtSubStrand.setText(edtGSubStrand.getText());
                tvQuest.setText("Which employee do you want to evaluate and for what duration?");
                // Making imgBack INVISIBLE marks the first page, so the next imgNext click
                // validates the employee, term and dates again.
                imgBack.setVisibility(View.INVISIBLE);
                imgNext.setVisibility(View.VISIBLE);
                llteacher.setVisibility(View.VISIBLE);
                llclass.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Binds the plain form. Its imgnext check matches the first wizard page, but on success it
     * loads the evaluations directly, because the classroom, course and strands sit on the same
     * page.
     */
    private void setViewTeacherDetails() {
        spBranch = viewTeacherDetails.findViewById(R.id.spbranch);
        spClassroom = viewTeacherDetails.findViewById(R.id.spclassroom);
        spSchoolTerm = viewTeacherDetails.findViewById(R.id.spterm);
        spSubject = viewTeacherDetails.findViewById(R.id.spcourse);
        spEmployee = viewTeacherDetails.findViewById(R.id.spemployee);
        relBranch = viewTeacherDetails.findViewById(R.id.relbranch);
        edtStartDate = viewTeacherDetails.findViewById(R.id.etstartdate);
        edtEndDate = viewTeacherDetails.findViewById(R.id.etenddate);
        edtDate = viewTeacherDetails.findViewById(R.id.etdate);
        edtStrand = viewTeacherDetails.findViewById(R.id.etstrand);
        edtSubStrand = viewTeacherDetails.findViewById(R.id.etsubstrand);
        ImageView imgBranch = viewTeacherDetails.findViewById(R.id.imgbranch);
        ImageView imgClassroom = viewTeacherDetails.findViewById(R.id.imgclassroom);
        ImageView imgTerm = viewTeacherDetails.findViewById(R.id.imgterm);
        ImageView imgCourse = viewTeacherDetails.findViewById(R.id.imgcourse);
        ImageView imgEmployee = viewTeacherDetails.findViewById(R.id.imgemployee);
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spClassroom, imgClassroom, listClassroom);
        setDropdownFilter(spSchoolTerm, imgTerm, listSchoolTerm);
        setDropdownFilter(spSubject, imgCourse, listCourse);
        setDropdownFilter(spEmployee, imgEmployee, listEmployee);
        viewTeacherDetails.findViewById(R.id.imgnext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String startDate = edtStartDate.getText().toString();
                String endDate = edtEndDate.getText().toString();
                // Classroom and course are not validated. sendData and updateEvaluation send their
                // identifiers only when the typed text matches a list entry.
                if (!listEmployee.contains(spEmployee.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_employee));
                } else if (!listSchoolTerm.contains(spSchoolTerm.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_school_term));
                } else if (!Utils.chkUIDateIsValid(startDate)) {
                    Utils.showToast(getActivity(), getString(R.string.invalid_date) + " : Start Date");
                } else if (!Utils.chkUIDateIsValid(endDate)) {
                    Utils.showToast(getActivity(), getString(R.string.invalid_date) + " : End Date");
                } else if (!Utils.chkUIDateIsValid(edtDate.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.invalid_date) + " : Assessment Date");
                } else if (Utils.isEndDateBefore(startDate, endDate)) {
                    Utils.showToast(getActivity(), getString(R.string.date_order_check));
                } else {
                    getEvaluation();
                }
            }
        });
        viewTeacherDetails.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePickerDueDate);
        viewTeacherDetails.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePickerDueDate);
        viewTeacherDetails.findViewById(R.id.imgdate).setOnClickListener(mShowDatePickerDueDate);
    }

    /**
     * The evaluation type step moves on through each evaluation's own button, so its imgNext is
     * hidden. Its back button returns to the plain form, not to the wizard.
     */
    private void setViewEvaluationType() {
        svEval = viewEvaluationType.findViewById(R.id.scroll0);
        tvHeader = viewEvaluationType.findViewById(R.id.tvheader1);
        llayout = viewEvaluationType.findViewById(R.id.llayout);
        btnEvaluate = viewEvaluationType.findViewById(R.id.btnrate);
        imgNext = viewEvaluationType.findViewById(R.id.imgnext);
        imgNext.setVisibility(View.GONE);
        viewEvaluationType.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTeacherDetails();
            }
        });
    }

    /**
     * The rating step has two sub-pages: ratings (llevaluate and llratings) and comments
     * (lldetails). Which one is showing is read from the visibility of lldetails.
     */
    private void setViewEvaluateEmp() {
        llevaluate = viewEvaluateEmp.findViewById(R.id.llayout);
        llratings = viewEvaluateEmp.findViewById(R.id.llrating);
        lldetails = viewEvaluateEmp.findViewById(R.id.lldetail);
        tvevalHeader = viewEvaluateEmp.findViewById(R.id.tvheader1);
        edtComment = viewEvaluateEmp.findViewById(R.id.etcomment);
        edtPoints = viewEvaluateEmp.findViewById(R.id.etpoints);
        edtSuggest = viewEvaluateEmp.findViewById(R.id.etsuggest);
        final ImageView imgNext = viewEvaluateEmp.findViewById(R.id.imgnext);
        viewEvaluateEmp.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the comments page, back saves what was typed with getComments and returns
                // to the ratings page. From the ratings page, it returns to the evaluation list.
                if (lldetails.getVisibility() == View.VISIBLE) {
                    llevaluate.setVisibility(View.VISIBLE);
                    llratings.setVisibility(View.VISIBLE);
                    lldetails.setVisibility(View.GONE);
                    imgNext.setVisibility(View.VISIBLE);
                    getComments();
                    tvevalHeader.setText("Select ratings for " + spEmployee.getText().toString());
                } else {
                    viewEvaluationType.setVisibility(View.VISIBLE);
                    viewTeacherDetails.setVisibility(View.GONE);
                    viewEvaluateEmp.setVisibility(View.GONE);
                }
            }
        });
        // Moving to the comments page calls setComments, which restores this evaluation's saved
        // comments into the three boxes.
        viewEvaluateEmp.findViewById(R.id.imgnext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llevaluate.setVisibility(View.GONE);
                lldetails.setVisibility(View.VISIBLE);
                llratings.setVisibility(View.GONE);
                imgNext.setVisibility(View.GONE);
                tvevalHeader.setText("Enter comments for " + spEmployee.getText().toString());
                setComments();
            }
        });
        viewEvaluateEmp.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ratings are stored once more and comments are read from the boxes, so sendData
                // sees both up to date. mapComments is filled only by getComments, so this call is
                // what ensures that sendData and updateEvaluation find an entry for currentPage.
                mapSelectedRatings.put(currentPage, new HashMap<String, String>(selectedRatings));
                getComments();
                sendData();
            }
        });
    }

    /**
     * One listener serves the three date icons of the plain form. The clicked view's id chooses
     * which EditText receives the picked date. The wizard reuses the same ids in its own view, so
     * it has a separate listener below.
     */
    private View.OnClickListener mShowDatePickerDueDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment date = new DatePickerFragment();
            switch (v.getId()) {
                case R.id.imgstartdate:
                    date.setEditTextToDisplay(edtStartDate);
                    break;
                case R.id.imgenddate:
                    date.setEditTextToDisplay(edtEndDate);
                    break;
                case R.id.imgdate:
                    date.setEditTextToDisplay(edtDate);
                    break;
            }
            date.show(getChildFragmentManager(), null);
        }
    };

    /**
     * The same id-based choice as the listener above, but targeting the wizard's date fields.
     */
    private View.OnClickListener mShowGDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment date = new DatePickerFragment();
            switch (v.getId()) {
                case R.id.imgstartdate:
                    date.setEditTextToDisplay(edtGStartDate);
                    break;
                case R.id.imgenddate:
                    date.setEditTextToDisplay(edtGEndDate);
                    break;
                case R.id.imgdate:
                    date.setEditTextToDisplay(edtGDate);
                    break;
            }
            date.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Shows only the wizard and hides the three other sections.
     */
    private void selectTeacherDetailsGuided() {
        viewEvaluationType.setVisibility(View.GONE);
        viewEvaluateEmp.setVisibility(View.GONE);
        viewTeacherDetails.setVisibility(View.GONE);
        viewGuide.setVisibility(View.VISIBLE);
    }

    /**
     * viewGuide is not changed here, so a caller coming from the wizard must hide it itself, as
     * the Skip handler does.
     */
    private void selectTeacherDetails() {
        viewEvaluationType.setVisibility(View.GONE);
        viewEvaluateEmp.setVisibility(View.GONE);
        viewTeacherDetails.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the evaluation list from listOfEvaluations each time it is shown. Each row has a
     * title, a collapsible list of checkable categories and an evaluate button after them.
     * Category ticks are read from the "isselected" values in the static lists, so earlier choices
     * reappear.
     */
    private void selectEvaluationType() {
        viewEvaluationType.setVisibility(View.VISIBLE);
        viewTeacherDetails.setVisibility(View.GONE);
        viewEvaluateEmp.setVisibility(View.GONE);
        tvHeader.setText("Which evaluation do you want to assess " + spEmployee.getText().toString() + " on?");
        llayout.removeAllViews();
        for (int i = 0; i < listOfEvaluations.size(); i++) {
            HashMap<String, String> map = listOfEvaluations.get(i);
            final View view1 = inflater.inflate(R.layout.rowemployeeassessment_evaluate, llayout, false);
            // The tag is the row's index into listOfEvaluations.
            view1.setTag(i);
            final ArrayList<HashMap<String, String>> list = mapOfCategories.get(map.get("Evaluation_Type_Name"));
            final ImageView imgCollapse = view1.findViewById(R.id.imgcollapse);
            final TextView tvTitle = view1.findViewById(R.id.tvtitle);
            final LinearLayout llist = view1.findViewById(R.id.lldetail);
            tvTitle.setText(map.get("Evaluation_Type_Name"));
            // The evaluate button is built in code and tagged with the same index. It is added
            // only when mapOfCategories has a list for this name (see the null check below); an
            // empty list still gets a button.
            Button btn = new Button(getActivity());
            btn.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            btn.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            btn.setBackgroundResource(R.drawable.bg_back_selector);
            btn.setText(getString(R.string.evaluate_employee));
            btn.setTextColor(getResources().getColor(R.color.whitecolor));
            btn.setTag(i);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The evaluation and its category list are looked up again by tag when
                    // clicked, so the latest ticks count. With three categories and none ticked,
                    // only the toast is shown.
                    int pos = (int) v.getTag();
                    boolean isSelected = false;
                    HashMap<String, String> map = listOfEvaluations.get(pos);
                    ArrayList<HashMap<String, String>> list = mapOfCategories.get(map.get("Evaluation_Type_Name"));
                    for (HashMap<String, String> map2 : list) {
                        if (getText(map2.get("isselected")).equalsIgnoreCase("true")) {
                            isSelected = true;
                            break;
                        }
                    }
                    if (isSelected) {
                        viewEvaluationType.setVisibility(View.GONE);
                        viewTeacherDetails.setVisibility(View.GONE);
                        viewEvaluateEmp.setVisibility(View.VISIBLE);
                        tvevalHeader.setText("Select ratings for " + spEmployee.getText().toString());
                        // currentPage must be set before getCategoryItems and setRatings, because
                        // setCategoryItem restores choices from
                        // mapSelectedRatings.get(currentPage).
                        currentPage = map.get("Evaluation_Type_Name");
                        getCategoryItems(mapOfCategories.get(map.get("Evaluation_Type_Name")));
                        setRatings(mapOfRatings.get(map.get("Evaluation_Type_Name")));
                    } else {
                        Utils.showToast(getActivity(), "Select At Least One Category");
                    }
                }
            });
            imgCollapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (llist.getVisibility() == View.GONE) {
                        int pos = (int) view1.getTag();
                        Utils.animateViewDown(llist);
                        imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
                    } else {
                        Utils.animateViewUp(llist);
                        imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                    }
                }
            });
            tvTitle.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
                    if (llist.getVisibility() == View.GONE) {
                        Utils.animateViewDown(llist);
                        imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
                    } else {
                        Utils.animateViewUp(llist);
                        imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                    }
                }
            });
            llist.removeAllViews();
            if (list != null) {
                for (int j = 0; j < list.size(); j++) {
                    final View v = inflater.inflate(R.layout.row_checked_textview, llist, false);
                    v.setTag(j);
                    HashMap<String, String> map2 = list.get(j);
                    final CheckedTextView chkCate = v.findViewById(R.id.chktext);
                    chkCate.setText(getText(map2.get("Category_Name")));
                    if (getText(map2.get("isselected")).equalsIgnoreCase("true")) {
                        chkCate.setChecked(true);
                    } else {
                        chkCate.setChecked(false);
                    }
                    chkCate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view2) {
                            // Toggles the check mark and the stored flag together. The map belongs
                            // to the static category list, so the evaluate button and
                            // getCategoryItems see the change without any further step.
                            int pos = (int) v.getTag();
                            HashMap<String, String> map = list.get(pos);
                            if (chkCate.isChecked()) {
                                chkCate.setChecked(false);
                                map.put("isselected", "false");
                            } else {
                                chkCate.setChecked(true);
                                map.put("isselected", "true");
                            }
                            list.set(pos, map);
                        }
                    });
                    llist.addView(v);
                }
                // The button goes inside the collapsible part, after the category rows.
                llist.addView(btn);
            }
            llayout.addView(view1);
        }
    }

    /**
     * Loads the evaluation catalogue once. When listOfEvaluations already has entries, it only
     * shows them. Otherwise it requests evaluation types with their categories and rating options
     * for the school in preferences.
     */
    private void getEvaluation() {
        if (listOfEvaluations.size() > 0) {
            selectEvaluationType();
            return;
        }
        // listOfEvaluations is already empty here. The two maps are cleared with it so that all
        // three start from the same state.
        listOfEvaluations.clear();
        mapOfCategories.clear();
        mapOfRatings.clear();
        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "assessment_evaluation?school_id=" + pref.getSchoolId() + "&category=1&evaluation=1&rating=1");
        map.put("apiName", "getAssessmentEvaluation");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // Each element is an evaluation type with nested category and rating option
                    // arrays. getString and getJSONArray throw on a missing key. The exception is
                    // caught below, the entries added before the bad element stay in the static
                    // list, and the evaluation step is not shown.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject job = jsonArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        ArrayList<HashMap<String, String>> categoryList = new ArrayList<>();
                        ArrayList<HashMap<String, String>> ratingList = new ArrayList<>();
                        map.put("Evaluation_Type_Identifier", job.getString("Evaluation_Type_Identifier"));
                        map.put("Evaluation_Type_Name", job.getString("Evaluation_Type_Name"));
                        map.put("Evaluation_Type_Description", job.getString("Evaluation_Type_Description"));
                        map.put("Evaluation_Type_Status", job.getString("Evaluation_Type_Status"));
                        JSONArray jsonarray = job.getJSONArray("Employee_Development_Assessment_Categories");
                        for (int j = 0; j < jsonarray.length(); j++) {
                            JSONObject json = jsonarray.getJSONObject(j);
                            HashMap<String, String> m = new HashMap<>();
                            m.put("Employee_Development_Assessment_Category_Identifier", json.getString("Employee_Development_Assessment_Category_Identifier"));
                            m.put("Category_Name", json.getString("Category_Name"));
                            m.put("Category_Status", json.getString("Category_Status"));
                            categoryList.add(m);
                        }
                        jsonarray = job.getJSONArray("Employee_Development_Rating_Options");
                        for (int j = 0; j < jsonarray.length(); j++) {
                            JSONObject json = jsonarray.getJSONObject(j);
                            HashMap<String, String> m = new HashMap<>();
                            m.put("Employee_Development_Rating_Option_Identifier", json.getString("Employee_Development_Rating_Option_Identifier"));
                            m.put("Rating_Option_Name", json.getString("Rating_Option_Name"));
                            m.put("Rating_Option_Code", json.getString("Rating_Option_Code"));
                            m.put("Rating_Option_Status", json.getString("Rating_Option_Status"));
                            m.put("Rating_Option_Weight", json.getString("Rating_Option_Weight"));
                            ratingList.add(m);
                        }
                        // Entries are keyed by Evaluation_Type_Name, so a repeated name replaces
                        // the earlier categories and ratings while both entries stay in
                        // listOfEvaluations.
                        listOfEvaluations.add(map);
                        mapOfCategories.put(map.get("Evaluation_Type_Name"), categoryList);
                        mapOfRatings.put(map.get("Evaluation_Type_Name"), ratingList);
                    }
                    // An empty response leaves the list empty, so the next call to getEvaluation
                    // requests again.
                    if (listOfEvaluations.size() > 0) {
                        selectEvaluationType();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored here. The list stays empty, and the next attempt sends a new
            // request.
            @Override
            public void onFailed(String result) {}
        });
    }

    /**
     * Copies the static term list and builds display names in the same order, so an index is valid
     * for both lists.
     */
    private void setTerm() {
        listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
        listSchoolTerm.clear();
        for (HashMap<String, String> hashMap : listOfSchoolTerm) {
            listSchoolTerm.add(hashMap.get("Term_Name"));
        }
        // currentTermIndex is used as an index into listSchoolTerm to preselect the current term
        // in both sections; -1 leaves the fields empty.
        if (SchoolTerm.currentTermIndex > -1) {
            spSchoolTerm.setText(listSchoolTerm.get(SchoolTerm.currentTermIndex));
            spGSchoolTerm.setText(listSchoolTerm.get(SchoolTerm.currentTermIndex));
        }
        spSchoolTerm.setAdapter(spinnerAdap2(listSchoolTerm));
        spGSchoolTerm.setAdapter(spinnerAdap2(listSchoolTerm));
    }

    /**
     * Parses the cached classroom JSON. The finally block always runs setClassroom; after a parse
     * failure, masterListOfClasses holds only the rows read before the failure.
     */
    private void getClassroom(String result) {
        try {
            masterListOfClasses.clear();
            listClassroom.clear();
            JSONArray jsonArray = new JSONArray(result);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    hashMap.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
                    hashMap.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
                    hashMap.put("Branch_Identifier", jsonObject.getString("Branch_Identifier"));
                    masterListOfClasses.add(hashMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The result of SchoolBranch.filterBranch is copied into a new ArrayList before it
            // becomes the master list.
            masterListOfClasses = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClasses));
            setClassroom();
        }
    }

    /**
     * Sorts the master list by lowercased, trimmed Classroom_Name and then builds both parallel
     * lists from it. For example, "b Room" and "A room" sort as "A room", "b Room". Because the
     * master list itself is sorted, later branch filters and resets keep this order. An empty
     * master list leaves both lists empty and the adapter unchanged.
     */
    private void setClassroom() {
        listClassroom.clear();
        listofClassRoom.clear();
        if (masterListOfClasses != null && masterListOfClasses.size() != 0) {
            Collections.sort(masterListOfClasses, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                    return lhs.get("Classroom_Name").toLowerCase().trim().compareTo(rhs.get("Classroom_Name").toLowerCase().trim());
                }
            });
            for (HashMap<String, String> hashMap : masterListOfClasses) {
                listClassroom.add(hashMap.get("Classroom_Name"));
                listofClassRoom.add(hashMap);
            }
            spClassroom.setAdapter(spinnerAdap2(listClassroom));
            spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
            });
        }
    }

    /**
     * Does its work only when branches exist; with none, both branch rows are hidden. The single
     * branch is preselected in both sections before the listeners are added, and text set in code
     * does not fire the item-click listeners, so that preselection does not filter classrooms or
     * employees.
     */
    private void setBranch() {
        if (listOfBranch.size() > 0) {
            try {
                spBranch.setAdapter(spinnerAdap2(listBranch));
                spGBranch.setAdapter(spinnerAdap2(listBranch));
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                    spGBranch.setText(listBranch.get(0));
                }
                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The name is read from the field's text rather than the clicked position,
                        // because a filtered dropdown's positions do not match listBranch. indexOf
                        // then maps the name back to its entry in listOfBranch.
                        String name = spBranch.getText().toString();
                        if (listBranch.contains(name)) {
                            setClassroomBranch(listOfBranch.get(listBranch.indexOf(name)).get("Branch_Identifier"));
                            setEmployeeBranch(listOfBranch.get(listBranch.indexOf(name)).get("Branch_Identifier"));
                        }
                    }
                });
                spGBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String name = spGBranch.getText().toString();
                        if (listBranch.contains(name)) {
                            setClassroomBranch(listOfBranch.get(listBranch.indexOf(name)).get("Branch_Identifier"));
                            setEmployeeBranch(listOfBranch.get(listBranch.indexOf(name)).get("Branch_Identifier"));
                        }
                    }
                });
                spBranch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Only blank text resets the lists. Typing part of a name leaves the last
                        // filtered classrooms and employees in place.
                        if (s.toString().trim().length() == 0) {
                            listofClassRoom = new ArrayList<>(masterListOfClasses);
                            listClassroom.clear();
                            for (HashMap<String, String> hashMap : listofClassRoom) {
                                listClassroom.add(hashMap.get("Classroom_Name"));
                            }
                            spClassroom.setAdapter(spinnerAdap2(listClassroom));
                            spGClassroom.setAdapter(spinnerAdap2(listClassroom));
                            // After a reset, the employees come from Employee.listofEmployee,
                            // whereas a branch selection filters masterListofEmployee.
                            listofEmployee = new ArrayList<>(Employee.listofEmployee);
                            listEmployee.clear();
                            for (HashMap<String, String> hashMap : listofEmployee) {
                                // The key is used as spelled, "Frist_Name". String concatenation
                                // turns a missing part into the text "null", so a row without
                                // Last_Name shows as "Ann null".
                                String fname = hashMap.get("Frist_Name");
                                String lname = hashMap.get("Last_Name");
                                listEmployee.add(fname + " " + lname);
                            }
                            spEmployee.setAdapter(spinnerAdap2(listEmployee));
                            spGEmployee.setAdapter(spinnerAdap2(listEmployee));
                        }
                    }
                });
                // Mirrors the watcher above for the wizard's branch field. Both watchers rebuild
                // the dropdowns of both sections, because the two sections share the same backing
                // lists.
                spGBranch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.toString().trim().length() == 0) {
                            listofClassRoom = new ArrayList<>(masterListOfClasses);
                            listClassroom.clear();
                            for (HashMap<String, String> hashMap : listofClassRoom) {
                                listClassroom.add(hashMap.get("Classroom_Name"));
                            }
                            spClassroom.setAdapter(spinnerAdap2(listClassroom));
                            spGClassroom.setAdapter(spinnerAdap2(listClassroom));
                            listofEmployee = new ArrayList<>(Employee.listofEmployee);
                            listEmployee.clear();
                            for (HashMap<String, String> hashMap : listofEmployee) {
                                String fname = hashMap.get("Frist_Name");
                                String lname = hashMap.get("Last_Name");
                                listEmployee.add(fname + " " + lname);
                            }
                            spEmployee.setAdapter(spinnerAdap2(listEmployee));
                            spGEmployee.setAdapter(spinnerAdap2(listEmployee));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            relBranch.setVisibility(View.GONE);
            relGBranch.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the master classrooms whose Branch_Identifier equals branch_id, ignoring case, and
     * keeps their master order. Both sections get new adapters, since they share listClassroom.
     */
    private void setClassroomBranch(String branch_id) {
        listofClassRoom.clear();
        listClassroom.clear();
        for (HashMap<String, String> hashMap : masterListOfClasses) {
            if (branch_id.equalsIgnoreCase(hashMap.get("Branch_Identifier"))) {
                listofClassRoom.add(hashMap);
            }
        }
        for (HashMap<String, String> hashMap : listofClassRoom) {
            listClassroom.add(hashMap.get("Classroom_Name"));
        }
        spClassroom.setAdapter(spinnerAdap2(listClassroom));
        spGClassroom.setAdapter(spinnerAdap2(listClassroom));
    }

    /**
     * Filters masterListofEmployee the same way and rebuilds the "first last" display names for
     * both employee fields.
     */
    private void setEmployeeBranch(String branch_id) {
        listofEmployee.clear();
        listEmployee.clear();
        for (HashMap<String, String> hashMap : masterListofEmployee) {
            if (branch_id.equalsIgnoreCase(hashMap.get("Branch_Identifier"))) {
                listofEmployee.add(hashMap);
            }
        }
        for (HashMap<String, String> hashMap : listofEmployee) {
            String fname = hashMap.get("Frist_Name");
            String lname = hashMap.get("Last_Name");
            listEmployee.add(fname + " " + lname);
        }
        spEmployee.setAdapter(spinnerAdap2(listEmployee));
        spGEmployee.setAdapter(spinnerAdap2(listEmployee));
    }

    /**
     * Parses the cached course JSON into Course objects and appends them to listOfCourse without
     * clearing it. The opt* getters turn missing fields into "" or 0 instead of throwing, and the
     * finally block always calls setSpSubject.
     */
    private void getSubject() {
        try {
            JSONArray jsonArray = new JSONArray(pref.getCOURSECACHE());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Course courseObject = new Course();
                    courseObject.setName(jsonObject.optString("Name"));
                    courseObject.setCourse_Identifier(jsonObject.optInt("Course_Identifier"));
                    courseObject.setCreated_By(jsonObject.optString("Created_By"));
                    courseObject.setCreated_Datetime(jsonObject.optString("Created_Datetime"));
                    courseObject.setUpdated_By(jsonObject.optString("Updated_By"));
                    courseObject.setTeacher_Identifier(jsonObject.optInt("Teacher_Identifier"));
                    courseObject.setSchool_Identifier(jsonObject.optInt("School_Identifier"));
                    listOfCourse.add(courseObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSpSubject();
        }
    }

    /**
     * Sorts the courses by lowercased, trimmed name and then builds listCourse in that order, so
     * indexOf on a name also indexes listOfCourse. Courses parsed above have a name of at least
     * "", since optString never returns null.
     */
    private void setSpSubject() {
        listCourse.clear();
        Collections.sort(listOfCourse, new Comparator<Course>() {
            public int compare(Course c1, Course c2) {
                return c1.getName().toLowerCase().trim().compareTo(c2.getName().toLowerCase().trim());
            }
        });

        for (Course course : listOfCourse) {
            listCourse.add(course.getName());
        }
        spSubject.setAdapter(spinnerAdap2(listCourse));
        spSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * The master list used by branch filtering comes from Employee.filterBranch(listOfBranch). The
     * visible list starts as the full Employee.listofEmployee.
     */
    private void getEmployee() {
        masterListofEmployee = new ArrayList<>(Employee.filterBranch(listOfBranch));
        listofEmployee = new ArrayList<>(Employee.listofEmployee);
        setEmployee();
    }

    /**
     * Rebuilds the "first last" names from listofEmployee, in the same order, and sets only the
     * plain form's adapter.
     */
    private void setEmployee() {
        listEmployee.clear();
        for (HashMap<String, String> hashMap : listofEmployee) {
            String fname = hashMap.get("Frist_Name");
            String lname = hashMap.get("Last_Name");
            listEmployee.add(fname + " " + lname);
        }
        spEmployee.setAdapter(spinnerAdap2(listEmployee));
    }

    /**
     * Resets the rating step to its ratings sub-page and requests the list items of the ticked
     * categories. Ticked identifiers 4 and 9 build "4,9,", and the substring drops the last comma
     * to give "4,9". With nothing ticked, no request is sent and the page stays empty.
     */
    private void getCategoryItems(ArrayList<HashMap<String, String>> list) {
        mapOfItems.clear();
        llevaluate.removeAllViews();
        llevaluate.setVisibility(View.VISIBLE);
        llratings.setVisibility(View.VISIBLE);
        lldetails.setVisibility(View.GONE);
        if (list.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (HashMap<String, String> hashMap : list) {
                if (getText(hashMap.get("isselected")).equalsIgnoreCase("true")) {
                    builder.append(hashMap.get("Employee_Development_Assessment_Category_Identifier"));
                    builder.append(",");
                }
            }
            if (builder.toString().length() > 0) {
                String id = builder.substring(0, builder.length() - 1);
                HashMap<String, String> map = new HashMap<>();
                map.put("url", Constant.URL + "assessment_category?school_id=" + pref.getSchoolId() + "&category_id=" + id + "&list=1&category=1");
                map.put("apiName", "getCategoryItems");
                new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            // Each returned category becomes an entry keyed by its identifier. Its
                            // Category_Name is copied into every item, so setCategoryItem can
                            // title the row from the first item, and sendData can put the name on
                            // each line item.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                ArrayList<HashMap<String, String>> itemList = new ArrayList<>();
                                JSONObject job = jsonArray.getJSONObject(i);
                                JSONArray listArray = job.getJSONArray("Employee_Development_Assessment_Lists");
                                for (int j = 0; j < listArray.length(); j++) {
                                    JSONObject jsonObject = listArray.getJSONObject(j);
                                    HashMap<String, String> hmap = new HashMap<>();
                                    hmap.put("Employee_Development_Assessment_List_Identifier", jsonObject.getString("Employee_Development_Assessment_List_Identifier"));
                                    hmap.put("Employee_Development_Assessment_List_Name", jsonObject.getString("Employee_Development_Assessment_List_Name"));
                                    hmap.put("Category_Name", job.getString("Category_Name"));
                                    itemList.add(hmap);
                                }
                                mapOfItems.put(job.getString("Employee_Development_Assessment_Category_Identifier"), itemList);
                            }
                            // The rows are drawn only when at least one category came back; until
                            // then llevaluate stays empty, because it was cleared before the
                            // request.
                            if (mapOfItems.size() > 0) {
                                setCategoryItem();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String result) {}
                });
            }
        }
    }

    /**
     * Draws one collapsible row per category, with a row per list item holding a RadioGroup that
     * has one RadioButton per rating option. The weight sum equals the option count and each
     * button has weight 1, so four options each take a quarter of the width. Categories appear in
     * HashMap key order, not in the order the server returned them.
     */
    private void setCategoryItem() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        RadioGroup.LayoutParams params2 = new RadioGroup.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.gravity = android.view.Gravity.CENTER_VERTICAL;

        // selectedRatings becomes the stored map itself, so clicks change it directly. An
        // evaluation with no entry starts from a new empty map.
        selectedRatings = mapSelectedRatings.get(currentPage);
        if (selectedRatings == null) selectedRatings = new HashMap<>();

        int k = 0;
        for (String id : mapOfItems.keySet()) {
            final View view = inflater.inflate(R.layout.rowemployeeassessment_evaluate, llevaluate, false);
            view.setTag(k);
            final ArrayList<HashMap<String, String>> itemList = mapOfItems.get(id);
            final ImageView imgCollapse = view.findViewById(R.id.imgcollapse);
            final TextView tvTitle = view.findViewById(R.id.tvtitle);
            final LinearLayout llist = view.findViewById(R.id.lldetail);
            if (itemList != null && itemList.size() > 0) tvTitle.setText(itemList.get(0).get("Category_Name"));
            imgCollapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (llist.getVisibility() == View.GONE) {
                        int pos = (int) view.getTag();
                        Utils.animateViewDown(llist);
                        imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
                    } else {
                        Utils.animateViewUp(llist);
                        imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                    }
                }
            });
            llist.removeAllViews();
            if (itemList != null) {
                for (int i = 0; i < itemList.size(); i++) {
                    final View view1 = inflater.inflate(R.layout.rowemployeeassessment_ratings, llist, false);
                    view1.setTag(i);
                    HashMap<String, String> hashMap = itemList.get(i);
                    TextView t = view1.findViewById(R.id.tvitem);
                    RadioGroup llitem = view1.findViewById(R.id.llitem);
                    t.setText(hashMap.get("Employee_Development_Assessment_List_Name"));
                    llitem.setMinimumWidth(size.x);
                    // The screen width from the Display becomes the group's minimum width.
                    llitem.setWeightSum(listRatings.size());
                    for (int j = 0; j < listRatings.size(); j++) {
                        HashMap<String, String> hashMap2 = listRatings.get(j);
                        RadioButton rbt = new RadioButton(getActivity());
                        rbt.setTag(j);
                        rbt.setText(hashMap2.get("Rating_Option_Code"));
                        // A button starts checked when the code stored for this item's identifier
                        // equals its option code, ignoring case; a stored "g" checks the option
                        // coded "G".
                        if (getText(selectedRatings.get(hashMap.get("Employee_Development_Assessment_List_Identifier"))).equalsIgnoreCase(hashMap2.get("Rating_Option_Code"))) {
                            rbt.setChecked(true);
                        } else {
                            rbt.setChecked(false);
                        }
                        // The row tag p selects the item and the button tag pos selects the
                        // option, so the click records the item identifier mapped to the option
                        // code.
                        rbt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int p = (int) view1.getTag();
                                int pos = (int) v.getTag();
                                selectedRatings.put(itemList.get(p).get("Employee_Development_Assessment_List_Identifier"), listRatings.get(pos).get("Rating_Option_Code"));
                                // A copy is stored, while selectedRatings stays the working map
                                // for further clicks.
                                mapSelectedRatings.put(currentPage, new HashMap<String, String>(selectedRatings));
                            }
                        });
                        llitem.addView(rbt, params2);
                    }
                    // Odd rows (1, 3, 5 and so on) get a light gray background, which stripes the
                    // items.
                    if (i % 2 > 0) {
                        view1.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    }
                    llist.addView(view1);
                }
            }
            k++;
            llevaluate.addView(view);
        }
    }

    /**
     * listRatings takes the same list object that mapOfRatings holds. The legend uses two columns:
     * options at even indices go left and odd ones go right, and row i pairs one[i] with two[i].
     * With five options, indices 0, 2 and 4 fill the left column, 1 and 3 fill the right, and the
     * third row's right cell stays empty.
     */
    private void setRatings(ArrayList<HashMap<String, String>> list) {
        listRatings = list;
        llratings.removeAllViews();
        List<String> one = new ArrayList<>();
        List<String> two = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < list.size(); i++) {
            HashMap<String, String> hashmap = list.get(i);
            if (i % 2 == 0) {
                one.add(hashmap.get("Rating_Option_Code") + " = " + hashmap.get("Rating_Option_Name"));
            } else {
                two.add(hashmap.get("Rating_Option_Code") + " = " + hashmap.get("Rating_Option_Name"));
            }
        }
        for (int i = 0; i < one.size(); i++) {
            View v = inflater.inflate(R.layout.rowrating, llratings, false);
            TextView txt1 = v.findViewById(R.id.tv1);
            TextView txt2 = v.findViewById(R.id.tv2);
            txt1.setText("");
            txt1.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
            txt2.setText("");
            txt2.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
            txt1.setText(one.get(i));
            if (two.size() > i) {
            	txt2.setText(two.get(i));
            }
            llratings.addView(v);
        }
    }

    /**
     * Reads the three boxes into a new map and replaces any earlier entry for currentPage.
     */
    private void getComments() {
        HashMap<String, String> map = new HashMap<>();
        EditText etcomment = viewEvaluateEmp.findViewById(R.id.etcomment);
        EditText etpoints = viewEvaluateEmp.findViewById(R.id.etpoints);
        EditText etsuggest = viewEvaluateEmp.findViewById(R.id.etsuggest);
        map.put("Comments", etcomment.getText().toString());
        map.put("Points", etpoints.getText().toString());
        map.put("Suggest", etsuggest.getText().toString());
        mapComments.put(currentPage, map);
    }

    /**
     * A missing entry becomes an empty map, whose get calls return null for all three boxes.
     */
    private void setComments() {
        mComments = mapComments.get(currentPage);
        if (mComments == null) mComments = new HashMap<>();
        EditText etcomment = viewEvaluateEmp.findViewById(R.id.etcomment);
        EditText etpoints = viewEvaluateEmp.findViewById(R.id.etpoints);
        EditText etsuggest = viewEvaluateEmp.findViewById(R.id.etsuggest);
        etcomment.setText(mComments.get("Comments"));
        etpoints.setText(mComments.get("Points"));
        etsuggest.setText(mComments.get("Suggest"));
    }

    /**
     * Builds the POST body for a new assessment. The employee's Staff_Teacher value decides
     * between the teacher and staff assessee keys. If the employee text is not in listEmployee,
     * indexOf gives -1, the get throws, the outer catch takes it and nothing is sent.
     */
    private void sendData() {
        try {
            String name = spEmployee.getText().toString();
            String term = spSchoolTerm.getText().toString();
            String classroom = spClassroom.getText().toString();
            String course = spSubject.getText().toString();
            // The timestamp is taken before the request and sent as Created_Datetime. getData
            // later finds the saved record by it and parses it with "yyyy-MM-dd HH:mm:ss", so
            // Utils.getCurrentTimeAndDate2 must produce that pattern.
            String strDate = Utils.getCurrentTimeAndDate2();
            JSONObject job = new JSONObject();
            if (listofEmployee.get(listEmployee.indexOf(name)).get("Staff_Teacher").equalsIgnoreCase("Teacher")) {
                job.put("Assessee_Teacher_Identifier", Integer.valueOf(listofEmployee.get(listEmployee.indexOf(name)).get("Teacher_Identifier")));
            } else {
                job.put("Assessee_Staff_Identifier", Integer.valueOf(listofEmployee.get(listEmployee.indexOf(name)).get("Staff_Identifier")));
            }
            if (listClassroom.contains(classroom)) {
                job.put("Classroom_Identifier", Integer.valueOf(listofClassRoom.get(listClassroom.indexOf(classroom)).get("Classroom_Identifier")));
            }
            if (listSchoolTerm.contains(term)) {
                job.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(listSchoolTerm.indexOf(term)).get("School_Term_Identifier")));
            }
            if (listCourse.contains(course)) {
                job.put("Course_Identifier", Integer.valueOf(listOfCourse.get(listCourse.indexOf(course)).getCourse_Identifier()));
            }
            // The assessor comes from preferences. A value that is neither "Teacher" nor "Staff",
            // ignoring case, adds no assessor key.
            if (pref.getTeacherStaff().equalsIgnoreCase("Teacher")) {
                job.put("Assessor_Teacher_Identifier", Integer.valueOf(pref.getTeacherStaffIdentifier()));
            } else if (pref.getTeacherStaff().equalsIgnoreCase("Staff")) {
                job.put("Assessor_Staff_Identifier", Integer.valueOf(pref.getTeacherStaffIdentifier()));
            }
            job.put("Strand", edtStrand.getText().toString());
            job.put("Sub_Strand", edtSubStrand.getText().toString());
            job.put("Assessment_Date", Utils.sendDateToApi(edtDate.getText().toString()));
            job.put("End_Date", Utils.sendDateToApi(edtEndDate.getText().toString()));
            job.put("Start_Date", Utils.sendDateToApi(edtStartDate.getText().toString()));
            job.put("Created_Datetime", strDate);
            // An evaluation that was already submitted is updated instead of created again
            for (HashMap<String, String> hashmap : listOfEvaluations) {
                // A matching evaluation always gets its type identifier in the body. If it is
                // marked Submitted, updateEvaluation builds its own body and this one is dropped.
                if (getText(hashmap.get("Evaluation_Type_Name")).equalsIgnoreCase(currentPage)) {
                    job.put("Evaluation_Type_Identifier", Integer.valueOf(hashmap.get("Evaluation_Type_Identifier")));
                    if (getText(hashmap.get("Submitted")).equalsIgnoreCase("true")) {
                        updateEvaluation(hashmap);
                        return;
                    }
                }
            }
            // mapComments.get(currentPage) is present because the submit handler calls getComments
            // just before sendData.
            job.put("Created_By", pref.getName());
            job.put("Assessor_Comment", mapComments.get(currentPage).get("Comments"));
            job.put("Points_For_Discussion", mapComments.get(currentPage).get("Points"));
            job.put("Suggestions", mapComments.get(currentPage).get("Suggest"));
            JSONArray jsonArray = new JSONArray();
            HashMap<String, String> hashMap = mapSelectedRatings.get(currentPage);
            ArrayList<HashMap<String, String>> ratings = mapOfRatings.get(currentPage);
            ArrayList<HashMap<String, String>> categories = mapOfCategories.get(currentPage);
            // maximumValue is the sum of the weights of every rating option of this evaluation,
            // not the largest weight. Each weight goes through convertNullToZerp and counts only
            // if Utils.isDouble accepts it. Weights 1, 2, 3 and 4 give 10.
            double maximumValue = 0;
            if (ratings != null) {
                for (HashMap<String, String> map : ratings) {
                    if (Utils.isDouble(convertNullToZerp(map.get("Rating_Option_Weight")))) {
                        maximumValue = maximumValue + Double.valueOf(convertNullToZerp(map.get("Rating_Option_Weight")));
                    }
                }
            }
            // total adds up the weight of the chosen option for each rated item. Three items rated
            // with weights 4, 3 and 3 give 10.
            double total = 0;
            if (categories != null) {
                for (HashMap<String, String> map : categories) {
                    // Walks this evaluation's categories in catalogue order and uses only those
                    // whose items were fetched, which means the ticked ones. Items with no chosen
                    // rating are skipped. hashMap is present because the submit handler stored it
                    // just before.
                    if (mapOfItems.containsKey(map.get("Employee_Development_Assessment_Category_Identifier"))) {
                        ArrayList<HashMap<String, String>> arrayList = mapOfItems.get(map.get("Employee_Development_Assessment_Category_Identifier"));
                        if (arrayList != null) {
                            for (HashMap<String, String> map1 : arrayList) {
                                if (ratings != null && hashMap.containsKey(map1.get("Employee_Development_Assessment_List_Identifier"))) {
                                    JSONObject json = new JSONObject();
                                    json.put("Employee_Development_Assessment_List_Name", map1.get("Employee_Development_Assessment_List_Name"));
                                    json.put("Category_Name", map1.get("Category_Name"));
                                    json.put("Rating_Option_Code", hashMap.get(map1.get("Employee_Development_Assessment_List_Identifier")));
                                    // The first option whose code equals the chosen code, ignoring
                                    // case, supplies the name and weight. If none matches, the
                                    // line item goes without them and nothing is added to total.
                                    for (HashMap<String, String> map2 : ratings) {
                                        if (hashMap.get(map1.get("Employee_Development_Assessment_List_Identifier")).equalsIgnoreCase(map2.get("Rating_Option_Code"))) {
                                            json.put("Rating_Option_Name", map2.get("Rating_Option_Name"));
                                            json.put("Rating_Option_Weight", map2.get("Rating_Option_Weight"));
                                            if (Utils.isDouble(convertNullToZerp(map2.get("Rating_Option_Weight")))) {
                                                total = total + Double.valueOf(convertNullToZerp(map2.get("Rating_Option_Weight")));
                                            }
                                            break;
                                        }
                                    }
                                    // Every line item carries the same Maximum_Value; with options
                                    // weighing 1, 2, 3 and 4, each item gets 10.0.
                                    json.put("Maximum_Value", maximumValue);
                                    jsonArray.put(json);
                                }
                            }
                        }
                    }
                }
            }
            job.put("Total_Rating_Option_Value", total);
            // At least one rated item is required; otherwise only the toast is shown.
            if (jsonArray.length() > 0) {
                job.put("Line_Item", jsonArray);
                HashMap<String, String> map = new HashMap<>();
                map.put("url", Constant.URL + "employee_assessment?" +
                        userActivityLogUrl(pref.getUserId(), "Staff_Teacher Management", "Create Employee Assessment"));
                map.put("body", job.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        // On success, the evaluation is marked Submitted, so its next submit goes
                        // to updateEvaluation. getData then reloads the saved record to get the
                        // identifier and line items that the update needs.
                        displaySuccessAlert(result);
                        viewEvaluationType.setVisibility(View.VISIBLE);
                        viewTeacherDetails.setVisibility(View.GONE);
                        viewEvaluateEmp.setVisibility(View.GONE);
                        // The map is changed in place; set writes back the same object.
                        for (int i = 0; i < listOfEvaluations.size(); i++) {
                            HashMap<String, String> map = listOfEvaluations.get(i);
                            if (getText(map.get("Evaluation_Type_Name")).equalsIgnoreCase(currentPage)) {
                                map.put("Submitted", "true");
                                listOfEvaluations.set(i, map);
                                break;
                            }
                        }
                        getData(strDate);
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
            } else {
                Utils.showToast(getActivity(), "Select At Least One Rating For One Category");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the assessment query from the form's current values and then looks for the record
     * created at strDatetime.
     */
    private void getData(final String strDatetime) {
        String strName = spEmployee.getText().toString();
        String strTerm = spSchoolTerm.getText().toString();
        String strClassRoom = spClassroom.getText().toString();
        String strCourse = spSubject.getText().toString();
        String strStartDate = edtDate.getText().toString();
        String strEndDate = edtDate.getText().toString();
        String url = "";
        url = url + "employee_assessment?start_date=" + Utils.sendDateToApi(strStartDate) + "&end_date=" + Utils.sendDateToApi(strEndDate);
        if (getText(strName).length() > 0) {
            // The name and term texts must be in their display lists, or indexOf gives -1 and the
            // lookup throws. Classroom and course are added only when in theirs.
            if (listofEmployee.get(listEmployee.indexOf(strName)).get("Staff_Teacher").equalsIgnoreCase("Teacher")) {
                url = url + "&teacher_id=" + listofEmployee.get(listEmployee.indexOf(strName)).get("Teacher_Identifier");
            } else {
                url = url + "&staff_id=" + listofEmployee.get(listEmployee.indexOf(strName)).get("Staff_Identifier");
            }
        }
        // A blank term adds no term filter.
        if (strTerm.trim().length() > 0) {
            url = url + "&term_id=" + listOfSchoolTerm.get(listSchoolTerm.indexOf(strTerm)).get("School_Term_Identifier");
        }
        // Classroom and course filters are added only when their text matches a list entry.
        if (listClassroom.contains(strClassRoom)) {
            url = url + "&class_id=" + listofClassRoom.get(listClassroom.indexOf(strClassRoom)).get("Classroom_Identifier");
        }
        if (listCourse.contains(strCourse)) {
            url = url + "&course_id=" + listOfCourse.get(listCourse.indexOf(strCourse)).getCourse_Identifier();
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + url);
        // The stored time is parsed with the first pattern and written out with the second, whose
        // 'T' and 'Z' are literal text. Since the parsed value has no milliseconds, the SSS field
        // is always 000. Both formatters use the device's default time zone, so the match relies
        // on the server returning the same wall-clock time it received.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    // A strDatetime that does not fit the pattern throws here and ends in the
                    // catch below.
                    Date date = formatter.parse(strDatetime);
                    JSONArray jsonArray = new JSONArray(result);
                    // The saved assessment is found by its creation time
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject job = jsonArray.getJSONObject(i);
                        // The first record whose Created_Datetime equals the reformatted time,
                        // ignoring case, is taken as the one just saved.
                        if (job.getString("Created_Datetime").equalsIgnoreCase(newFormat.format(date))) {
                            // The identifier and creation time are stored on the evaluation's
                            // entry. updateEvaluation reads the identifier for its body and
                            // lookup, and passes Created_Datetime to getData after its own save.
                            for (int j = 0; j < listOfEvaluations.size(); j++) {
                                HashMap<String, String> map = listOfEvaluations.get(j);
                                if (getText(map.get("Evaluation_Type_Name")).equalsIgnoreCase(currentPage)) {
                                    map.put("Employee_Development_Assessment_Identifier", job.getString("Employee_Development_Assessment_Identifier"));
                                    map.put("Created_Datetime", strDatetime);
                                    listOfEvaluations.set(j, map);
                                    break;
                                }
                            }
                            // Each saved line item must carry every key read below, or getString
                            // throws and the whole response is shown as an error.
                            JSONArray jarray = job.getJSONArray("Employee_Development_Assessment_Line_Items");
                            ArrayList<HashMap<String, String>> itemList = new ArrayList<>();
                            for (int j = 0; j < jarray.length(); j++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject json = jarray.getJSONObject(j);
                                map.put("Employee_Development_Assessment_Line_Item_Identifier", json.getString("Employee_Development_Assessment_Line_Item_Identifier"));
                                map.put("Category_Name", json.getString("Category_Name"));
                                map.put("Employee_Development_Assessment_List_Name", json.getString("Employee_Development_Assessment_List_Name"));
                                map.put("Rating_Option_Name", json.getString("Rating_Option_Name"));
                                map.put("Rating_Option_Code", json.getString("Rating_Option_Code"));
                                map.put("Rating_Option_Weight", json.getString("Rating_Option_Weight"));
                                map.put("Comments", json.getString("Comments"));
                                itemList.add(map);
                            }
                            // The saved items replace any earlier list under this identifier,
                            // including one that updateEvaluation had partly emptied.
                            mapAssessmentItems.put(job.getString("Employee_Development_Assessment_Identifier"), itemList);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any parsing failure, including a bad time or a missing key, shows the raw
                    // response in the error alert.
                    displayErrorAlert(result);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {}
        });
    }

    /**
     * Builds the PUT body for an evaluation that was already saved. empMap is the evaluation's
     * entry in listOfEvaluations, so the assessment identifier stored there by getData and the
     * type identifier stored by getEvaluation are both sent.
     */
    private void updateEvaluation(final HashMap<String, String> empMap) {
        try {
            String name = spEmployee.getText().toString();
            String term = spSchoolTerm.getText().toString();
            String classroom = spClassroom.getText().toString();
            String course = spSubject.getText().toString();
            JSONObject job = new JSONObject();
            job.put("Employee_Development_Assessment_Identifier", empMap.get("Employee_Development_Assessment_Identifier"));
            job.put("Evaluation_Type_Identifier", empMap.get("Evaluation_Type_Identifier"));
            if (listofEmployee.get(listEmployee.indexOf(name)).get("Staff_Teacher").equalsIgnoreCase("Teacher")) {
                job.put("Assessee_Teacher_Identifier", Integer.valueOf(listofEmployee.get(listEmployee.indexOf(name)).get("Teacher_Identifier")));
            } else {
                job.put("Assessee_Staff_Identifier", Integer.valueOf(listofEmployee.get(listEmployee.indexOf(name)).get("Staff_Identifier")));
            }
            if (listClassroom.contains(classroom)) {
                job.put("Classroom_Identifier", Integer.valueOf(listofClassRoom.get(listClassroom.indexOf(classroom)).get("Classroom_Identifier")));
            }
            if (listSchoolTerm.contains(term)) {
                job.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(listSchoolTerm.indexOf(term)).get("School_Term_Identifier")));
            }
            if (listCourse.contains(course)) {
                job.put("Course_Identifier", Integer.valueOf(listOfCourse.get(listCourse.indexOf(course)).getCourse_Identifier()));
            }
            job.put("Strand", edtStrand.getText().toString());
            job.put("Sub_Strand", edtSubStrand.getText().toString());
            job.put("Assessment_Date", Utils.sendDateToApi(edtDate.getText().toString()));
            job.put("End_Date", Utils.sendDateToApi(edtEndDate.getText().toString()));
            job.put("Start_Date", Utils.sendDateToApi(edtStartDate.getText().toString()));
            job.put("Created_By", pref.getName());
            // The comment entry is present because the submit handler called getComments before
            // sendData passed control here.
            job.put("Assessor_Comment", mapComments.get(currentPage).get("Comments"));
            job.put("Points_For_Discussion", mapComments.get(currentPage).get("Points"));
            job.put("Suggestions", mapComments.get(currentPage).get("Suggest"));
            JSONArray jsonArray = new JSONArray();
            // selected is present because the submit handler stored it just before sendData.
            HashMap<String, String> selected = mapSelectedRatings.get(currentPage);
            ArrayList<HashMap<String, String>> ratings = mapOfRatings.get(currentPage);
            ArrayList<HashMap<String, String>> categories = mapOfCategories.get(currentPage);
            Log.w("mapAssessmentItems", mapAssessmentItems.toString());
            Log.w("empMap", empMap.toString());
            // data holds the line items that getData stored after the last save. The update path
            // depends on getData having found and stored that record under this identifier; until
            // it has, there is nothing to update and the user is told so.
            ArrayList<HashMap<String, String>> data = mapAssessmentItems.get(empMap.get("Employee_Development_Assessment_Identifier"));
            if (data == null) {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
                return;
            }
            // Matched line items keep their identifier; the rest are sent for deletion
            for (String key : mapOfItems.keySet()) {
                ArrayList<HashMap<String, String>> itemList = mapOfItems.get(key);
                // A fetched item matches a saved one when both Category_Name and list name are
                // equal, ignoring case. The match copies the saved line item identifier into the
                // fetched item's map, where it stays for later updates.
                for (int i = 0; i < itemList.size(); i++) {
                    HashMap<String, String> hashMap = itemList.get(i);
                    for (HashMap<String, String> map : data) {
                        if (getText(hashMap.get("Category_Name")).equalsIgnoreCase(map.get("Category_Name")) &&
                                getText(hashMap.get("Employee_Development_Assessment_List_Name")).equalsIgnoreCase(map.get("Employee_Development_Assessment_List_Name"))) {
                            hashMap.put("Employee_Development_Assessment_Line_Item_Identifier", map.get("Employee_Development_Assessment_Line_Item_Identifier"));
                            // data is the list held in mapAssessmentItems, so the removal changes
                            // the stored list, and each saved item can be matched only once. The
                            // break right after remove leaves the for-each before its iterator is
                            // used again, which avoids a ConcurrentModificationException.
                            data.remove(map);
                            break;
                        }
                    }
                    itemList.set(i, hashMap);
                }
                mapOfItems.put(key, itemList);
            }
            // This loop builds the rated line items in the same way as sendData, but sends no
            // totals.
            if (categories != null) {
                for (HashMap<String, String> map : categories) {
                    if (mapOfItems.containsKey(map.get("Employee_Development_Assessment_Category_Identifier"))) {
                        ArrayList<HashMap<String, String>> arrayList = mapOfItems.get(map.get("Employee_Development_Assessment_Category_Identifier"));
                        if (arrayList != null) {
                            for (HashMap<String, String> map1 : arrayList) {
                                if (ratings != null && selected.containsKey(map1.get("Employee_Development_Assessment_List_Identifier"))) {
                                    JSONObject json = new JSONObject();
                                    json.put("Employee_Development_Assessment_List_Name", map1.get("Employee_Development_Assessment_List_Name"));
                                    json.put("Category_Name", map1.get("Category_Name"));
                                    json.put("Rating_Option_Code", selected.get(map1.get("Employee_Development_Assessment_List_Identifier")));
                                    for (HashMap<String, String> map2 : ratings) {
                                        if (selected.get(map1.get("Employee_Development_Assessment_List_Identifier")).equalsIgnoreCase(map2.get("Rating_Option_Code"))) {
                                            json.put("Rating_Option_Name", map2.get("Rating_Option_Name"));
                                            json.put("Rating_Option_Weight", map2.get("Rating_Option_Weight"));
                                            break;
                                        }
                                    }
                                    // Items matched above send their line item identifier as an
                                    // integer so the existing row is updated; the others go
                                    // without one and are new.
                                    if (map1.containsKey("Employee_Development_Assessment_Line_Item_Identifier")) {
                                        json.put("Employee_Development_Assessment_Line_Item_Identifier", Integer.valueOf(map1.get("Employee_Development_Assessment_Line_Item_Identifier")));
                                    }
                                    jsonArray.put(json);
                                }
                            }
                        }
                    }
                }
                // Saved items that no fetched item matched remain in data and are sent with
                // Delete_Indicator 1.
                for (HashMap<String, String> hashMap : data) {
                    JSONObject json = new JSONObject();
                    json.put("Employee_Development_Assessment_Line_Item_Identifier", hashMap.get("Employee_Development_Assessment_Line_Item_Identifier"));
                    json.put("Delete_Indicator", 1);
                    jsonArray.put(json);
                }
            }
            // The array may hold only deletions and is still sent.
            if (jsonArray.length() > 0) {
                job.put("Line_Item", jsonArray);
                HashMap<String, String> map = new HashMap<>();
                map.put("url", Constant.URL + "employee_assessment?" +
                        userActivityLogUrl(pref.getUserId(), "Staff_Teacher Management", "Update Employee Assessment"));
                map.put("body", job.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        displaySuccessAlert(result);
                        viewEvaluationType.setVisibility(View.VISIBLE);
                        viewTeacherDetails.setVisibility(View.GONE);
                        viewEvaluateEmp.setVisibility(View.GONE);
                        // Reloads the record using the creation time stored at the first save, so
                        // the identifiers are current for the next update.
                        getData(empMap.get("Created_Datetime"));
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
            } else {
                Utils.showToast(getActivity(), "Select At Least One Rating For One Category");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A PagerAdapter that shows one page per evaluation whose own "isselected" is "true". Each
     * page is a ScrollView of checkable categories that write "isselected" into the static
     * category lists. The page count is fixed when the adapter is constructed.
     */
    private static class selectCategoryAdap extends PagerAdapter {
        int count = 0;
        List<String> selectedEvaluation = new ArrayList<>();
        Activity act;

        /**
         * Collects the names of the selected evaluations from the static list, in list order; that
         * order sets both the page order and the titles.
         */
        private selectCategoryAdap(Activity act) {
            this.act = act;
            for (HashMap<String, String> map : listOfEvaluations) {
                if (getText(map.get("isselected")).equalsIgnoreCase("true")) {
                    selectedEvaluation.add(map.get("Evaluation_Type_Name"));
                }
            }
            count = selectedEvaluation.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * POSITION_NONE tells a ViewPager that every page has changed, so all pages are destroyed
         * and rebuilt when notifyDataSetChanged is called.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return selectedEvaluation.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast holds because instantiateItem returns the ScrollView itself, which is also
            // the key that isViewFromObject compares by identity.
            container.removeView((ScrollView) object);
        }

        /**
         * Builds a page for the evaluation at this position and returns the page's view as its
         * key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ScrollView sv = new ScrollView(act);
            sv.setFillViewport(true);
            LinearLayout llayout = new LinearLayout(act);
            llayout.setOrientation(LinearLayout.VERTICAL);
            setCategory(mapOfCategories.get(selectedEvaluation.get(position)), llayout);
            sv.addView(llayout);
            container.addView(sv);
            return sv;
        }

        /**
         * The tick is toggled on the shared category maps, so a tick on a page changes the same
         * flags that selectEvaluationType reads.
         */
        private void setCategory(final ArrayList<HashMap<String, String>> list, LinearLayout llayout) {
            llayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);
            for (int i = 0; i < list.size(); i++) {
                final HashMap<String, String> map = list.get(i);
                final View v = inflater.inflate(R.layout.row_checked_textview, llayout, false);
                v.setTag(i);
                final CheckedTextView chkEval = v.findViewById(R.id.chktext);
                chkEval.setText(map.get("Category_Name"));
                if (getText(map.get("isselected")).equalsIgnoreCase("true")) {
                    chkEval.setChecked(true);
                } else {
                    chkEval.setChecked(false);
                }
                chkEval.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        // The row tag gives the index in list, so the click changes the right
                        // category's map.
                        int pos = (int) v.getTag();
                        HashMap<String, String> map = list.get(pos);
                        if (chkEval.isChecked()) {
                            chkEval.setChecked(false);
                            map.put("isselected", "false");
                        } else {
                            chkEval.setChecked(true);
                            map.put("isselected", "true");
                        }
                        list.set(pos, map);
                    }
                });
                llayout.addView(v);
            }
        }

        /**
         * Treats null, the text "null" in any case, and blank text as "". Other text is returned
         * untrimmed, so " a " stays " a ".
         */
        private static String getText(String text) {
            if (text != null && !text.equalsIgnoreCase("null") && text.trim().length() != 0) {
                return text;
            } else {
                return "";
            }
        }
    }

    /**
     * Clearing the static catalogue makes the next instance fetch again, and the "isselected" and
     * Submitted flags are cleared with it. The per-instance rating and comment maps go away with
     * the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        listOfEvaluations.clear();
        mapOfCategories.clear();
        mapOfRatings.clear();
    }
}
