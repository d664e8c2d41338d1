/*
 * Lets a user edit a saved employee assessment in three panels stacked in one LinearLayout: the
 * teacher details, the evaluation type with its categories, and the ratings with comments. The
 * arguments bring the saved header fields (empMap) and its saved line items (itemList). The
 * dropdowns are filled from cached terms, classrooms, courses, branches and employees, and setData
 * then selects the entries that match the saved identifiers. getEvaluation loads the evaluation
 * types from the server and keeps the one whose identifier matches. It marks the categories named
 * in itemList, and the evaluate button fetches those categories' list items and pre-checks the
 * saved ratings. Submit matches the rated items against the saved line items, flags unmatched ones
 * for deletion, and sends a PUT. The static evaluation, category and rating caches outlive one
 * instance until onDestroy, and currentPage (an evaluation type name) keys the per-page ratings
 * and comments.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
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

/**
 * Fragment for updating one existing assessment. Only one of the three panel views is visible at a
 * time, and each panel's back and next handlers switch between them by setting visibility.
 */
public class UpdateEmployeeAssessment extends BaseFragment {
    /**
     * The three panels, inflated once in init and added to the root in this order. They are never
     * removed, only shown or hidden.
     */
    private View viewTeacherDetails, viewEvaluationType, viewEvaluateEmp;
    /**
     * Each field works with a display list of names and a list of maps kept at the same indices,
     * so the index of the typed text in the name list gives the map with its identifiers.
     */
    private AutoCompleteTextView spBranch, spClassroom, spEmployee, spSchoolTerm, spSubject;
    private EditText edtStartDate, edtEndDate, edtStrand, edtSubStrand, edtDate, edtComment, edtPoints, edtSuggest;
    private LayoutInflater inflater;
    private LinearLayout llayout, llevaluate, llratings, lldetails;
    private TextView tvHeader, tvevalHeader;
    private UserPreference pref;
    private RelativeLayout relBranch;
    /**
     * Being static, this list survives from one fragment instance to the next. getEvaluation skips
     * the network call while it holds entries, and onDestroy empties it.
     */
    private static ArrayList<HashMap<String, String>> listOfEvaluations = new ArrayList<HashMap<String,String>>();
    /**
     * Each category map gains an "isselected" flag, set by setItemList for saved categories and
     * toggled by the category check boxes. The maps are changed in place.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> mapOfCategories = new HashMap<String, ArrayList<HashMap<String,String>>>(); //evaluation type name as key
    /**
     * Rating options per evaluation type, in server order. setRatings shows them and copies the
     * current page's list into listRatings.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> mapOfRatings = new HashMap<String, ArrayList<HashMap<String,String>>>(); //evaluation type name as key
    /**
     * Filled only from the category list response for the categories selected on the current page.
     * updateEvaluation writes saved line item identifiers into these item maps before building the
     * request.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> mapOfItems = new HashMap<String, ArrayList<HashMap<String,String>>>(); //category identifier as key
    /**
     * Rating options of the current page. Radio button tags are indexes into this list, so it must
     * be set by setRatings before setCategoryItem builds the radios.
     */
    private ArrayList<HashMap<String, String>> listRatings = new ArrayList<HashMap<String,String>>();
    /**
     * Each radio click stores a fresh copy of selectedRatings here, so the stored map does not
     * share later changes.
     */
    private HashMap<String, HashMap<String, String>> mapSelectedRatings = new HashMap<String, HashMap<String,String>>();  //evaluation type name & ( list identifier & rating code )
    private HashMap<String, HashMap<String, String>> mapComments = new HashMap<String, HashMap<String,String>>(); //evaluation type name & comments
    /**
     * Working map of list item identifier to chosen rating code for the page on screen.
     * setCategoryItem replaces it with the stored map for currentPage, or with an empty map when
     * none is stored.
     */
    private HashMap<String, String> selectedRatings = new HashMap<String, String>();
    private HashMap<String, String> mComments = new HashMap<String, String>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listofClassRoom = new ArrayList<HashMap<String, String>>();
    /**
     * All classrooms from the cache after the branch filter, sorted by name. Branch selection
     * narrows listofClassRoom from this list without changing it.
     */
    private ArrayList<HashMap<String, String>> masterListOfClasses = new ArrayList<HashMap<String, String>>();
    /**
     * Copy of the shared branch list taken when the fragment object is built. Its order matches
     * listBranch, which setBranch relies on when it looks up an index.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
    private ArrayList<HashMap<String, String>> listofEmployee = new ArrayList<HashMap<String, String>>();
    /**
     * Employees limited to the known branches. setEmployeeBranch filters from this list, while
     * listofEmployee starts as the full cached list.
     */
    private ArrayList<HashMap<String, String>> masterListofEmployee = new ArrayList<HashMap<String, String>>();
    /**
     * Courses parsed from the course cache. setSpSubject sorts this list by name so it stays
     * index-aligned with listCourse.
     */
    private ArrayList<Course> listOfCourse = new ArrayList<Course>();
    private ImageView imgNext;
    private List<String> listSchoolTerm = new ArrayList<String>();
    private List<String> listClassroom = new ArrayList<String>();
    private List<String> listBranch = new ArrayList<String> (SchoolBranch.listBranch);
    private List<String> listCourse = new ArrayList<String>();
    private List<String> listEmployee = new ArrayList<String>();
    /**
     * Name of the evaluation type being rated. It is set when that type's evaluate button is
     * clicked and is the key into mapSelectedRatings, mapComments, mapOfRatings and
     * mapOfCategories. It is empty before that.
     */
    private String currentPage = "";

    /**
     * True only after this instance fetched the evaluations from the server. setItemRatings clears
     * it, so the saved ratings in itemList are copied into mapSelectedRatings once, on the first
     * category load. Later loads keep the user's own choices.
     */
    private boolean setRate = false;
    /**
     * Saved assessment header fields. An empty map means no assessment was passed, and
     * onCreateView then skips setData and getEvaluation.
     */
    private HashMap<String, String> empMap = new HashMap<String, String>();
    private ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();

    /**
     * Builds the panels before filling any dropdown, because each fill sets adapters on views
     * found in init. setData runs after all lists are filled because it selects entries by
     * matching saved identifiers against them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.employeeassessment_update, container, false);
        setTitle(getString(R.string.update_emp_assess));
        pref =  new UserPreference(getActivity());
        //get the data from the previous screen, or from the saved state when recreated
        Bundle data = savedInstanceState != null ? savedInstanceState : getArguments();
        //get the employee information
        if (data != null && data.containsKey("employeeMap")) {
            // itemList holds the saved line items of this assessment. Later steps read it.
            empMap = (HashMap<String, String>)data.getSerializable("employeeMap");
            itemList = (ArrayList<HashMap<String, String>>)data.getSerializable("itemList");
            // Removes the two entries from the bundle they came from. The values already read stay
            // in the fields, and onSaveInstanceState writes them out again when needed.
            data.clear();
        } else { //invalid, go back
            // Popping the back stack does not stop this method: the views are still built, and
            // with empMap empty setData and getEvaluation are skipped.
            getActivity().getSupportFragmentManager().popBackStack();
        }

        init(view);
        setTerm();  //set list of school term
        // Classrooms come from the cached JSON string in the preferences, not from the network.
        getClassroom(pref.getClassroomCache()); //set list of classroom
        getSubject(); //set list of course
        setBranch();
        // Employees are set up after branches. The branch listeners reset or filter the employee
        // list, and setData needs the list filled.
        getEmployee();
        selectTeacherDetails();

        // Only an assessment passed in gets its values placed on screen and its evaluation loaded.
        if (empMap.size() > 0) {
            setData();
            getEvaluation();
        }
        return view;
    }

    private void init(View view) {
        // The inflated layout's root must be a LinearLayout, because the three panels are appended
        // to it.
        LinearLayout llAll = (LinearLayout)view;
        inflater = LayoutInflater.from(getActivity());
        // Inflated with attachToRoot false so the layout params come from llAll. The panels are
        // added only after their views are bound, at the end of init.
        viewTeacherDetails = inflater.inflate(R.layout.employeeassessment_selectteacherdetails, llAll, false);
        viewEvaluationType = inflater.inflate(R.layout.employeeassessment_selectevaluationtypes, llAll, false);
        viewEvaluateEmp = inflater.inflate(R.layout.employeeassessment_evaluateemployee, llAll, false);

        setViewTeacherDetails();
        setViewEvaluationType();
        setViewEvaluateEmp();

        llAll.addView(viewTeacherDetails);
        llAll.addView(viewEvaluationType);
        llAll.addView(viewEvaluateEmp);
    }

    /***
     * Set Employee Information
     */
    private void setData() {
        // Saved dates pass through Utils.getDateForAPP before display. The next-button check later
        // reads them back in dd/MM/yyyy form.
        edtStartDate.setText(Utils.getDateForAPP(empMap.get("Start_Date")));
        edtEndDate.setText(Utils.getDateForAPP(empMap.get("End_Date")));
        edtDate.setText(Utils.getDateForAPP(empMap.get("Assessment_Date")));
        edtStrand.setText(empMap.get("Strand"));
        edtSubStrand.setText(empMap.get("Sub_Strand"));

        //set classroom
        for (int i = 0; i < listofClassRoom.size(); i++) {
            if (getText(listofClassRoom.get(i).get("Classroom_Identifier"))
                    .equalsIgnoreCase(empMap.get("Classroom_Identifier"))) {
                spClassroom.setText(listClassroom.get(i));
                break;
            }
        }

        //set school term
        for (int i = 0; i < listOfSchoolTerm.size(); i++) {
            if (getText(listOfSchoolTerm.get(i).get("School_Term_Identifier"))
                    .equalsIgnoreCase(empMap.get("School_Term_Identifier"))) {
                spSchoolTerm.setText(listSchoolTerm.get(i));
                break;
            }
        }

        //set course
        for (int i = 0; i < listOfCourse.size(); i++) {
            // The saved course identifier passes through convertNullToZerp and Integer.valueOf
            // before it is compared with each course's identifier. A value that is not numeric
            // throws here and ends onCreateView.
            if (listOfCourse.get(i).getCourse_Identifier() == Integer.valueOf(convertNullToZerp(empMap.get("Course_Identifier")))) {
                spSubject.setText(listCourse.get(i));
                break;
            }
        }

        //set employee on screen
        HashMap<String, String> hmap = null;
        // The loop does not break, so when several employees match, the last one's name is shown.
        // Whether empMap holds Teacher_Identifier decides whether teacher or staff identifiers are
        // compared.
        for (int i = 0; i < listofEmployee.size(); i++) {
            hmap = listofEmployee.get(i);
            if (empMap.containsKey("Teacher_Identifier")) {
                if (getText(hmap.get("Teacher_Identifier")).equalsIgnoreCase(empMap.get("Teacher_Identifier"))) {
                    spEmployee.setText(listEmployee.get(i));
                }
            } else { //check the staff identifier
                if (getText(hmap.get("Staff_Identifier")).equalsIgnoreCase(empMap.get("Staff_Identifier"))) {
                    spEmployee.setText(listEmployee.get(i));
                }
            }
        }

        //set comments in hashmap
        HashMap<String, String> hmap1 = new HashMap<String, String>();
        // The saved comment is stored under the evaluation type name so that setComments finds it
        // once currentPage takes that name. Points and suggestions start empty here.
        hmap1.put("Comments", empMap.get("Assessor_Comment"));
        hmap1.put("Points", "");
        hmap1.put("Suggest", "");
        mapComments.put(empMap.get("Evaluation_Type_Name"), hmap1);
    }

    /**
     * set item list value set in the hash map
     */
    private void setItemList() {
        // Marks as selected every category named by a saved line item. For example, two saved
        // items both under a category named "Planning" mark that one category once. Names are
        // matched case-insensitively, and each saved item marks only the first matching category.
        ArrayList<HashMap<String, String>> listItem = mapOfCategories.get(empMap.get("Evaluation_Type_Name"));
        HashMap<String, String> map = null;
        for (HashMap<String, String> hmap : itemList) { //set all selected category
            // When the evaluation type has no category list, nothing is marked and a null list is
            // put back under that name.
            if (listItem != null) {
                for (int i = 0; i < listItem.size(); i++) {
                    map = listItem.get(i);
                    if (getText(hmap.get("Category_Name")).equalsIgnoreCase(map.get("Category_Name"))) {
                        map.put("isselected", "true");
                        listItem.set(i, map);
                        break;
                    }
                }
            }
        }

        //set all the values in the map of list
        mapOfCategories.put(empMap.get("Evaluation_Type_Name"), listItem);
    }

    /**
     * set ratings for item that are selected
     */
    private void setItemRatings() {
        // Cleared first so this copy from itemList happens only on the first category load after
        // the evaluations were fetched.
        setRate = false; //set rate value in the list
        // One map covers all categories of the page, from list item identifier to the saved rating
        // code.
        HashMap<String, String> hmap = new HashMap<String, String>();

        for (String key : mapOfItems.keySet()) {
            ArrayList<HashMap<String, String>> listItems = mapOfItems.get(key);

            //set all the values in the list
            for (HashMap<String, String> lmap : listItems) {
                for (HashMap<String, String> hlmap : itemList) {
                    // Matching uses the list name alone, case-insensitively. A saved item's rating
                    // code therefore goes to every loaded list item with that name, in any
                    // category.
                    if (getText(lmap.get("Employee_Development_Assessment_List_Name"))
                            .equalsIgnoreCase(hlmap.get("Employee_Development_Assessment_List_Name"))) {
                        hmap.put(lmap.get("Employee_Development_Assessment_List_Identifier"), hlmap.get("Rating_Option_Code"));
                    }
                }
            }
        }

        // Overwrites any ratings already stored for the current page. setCategoryItem then reads
        // this map to pre-check the radios.
        mapSelectedRatings.put(currentPage, hmap);
    }

    /**
     * Binds the first panel's fields, its dropdown filters, its date pickers and the next button
     * that validates before moving on.
     */
    private void setViewTeacherDetails() {
        spBranch = (AutoCompleteTextView)viewTeacherDetails.findViewById(R.id.spbranch);
        spClassroom = (AutoCompleteTextView)viewTeacherDetails.findViewById(R.id.spclassroom);
        spSchoolTerm = (AutoCompleteTextView)viewTeacherDetails.findViewById(R.id.spterm);
        spSubject = (AutoCompleteTextView)viewTeacherDetails.findViewById(R.id.spcourse);
        spEmployee = (AutoCompleteTextView)viewTeacherDetails.findViewById(R.id.spemployee);
        relBranch = (RelativeLayout)viewTeacherDetails.findViewById(R.id.relbranch);
        edtStartDate = (EditText)viewTeacherDetails.findViewById(R.id.etstartdate);
        edtEndDate = (EditText)viewTeacherDetails.findViewById(R.id.etenddate);
        edtDate = (EditText)viewTeacherDetails.findViewById(R.id.etdate);
        edtStrand = (EditText)viewTeacherDetails.findViewById(R.id.etstrand);
        edtSubStrand = (EditText)viewTeacherDetails.findViewById(R.id.etsubstrand);

        ImageView imgBranch =(ImageView)viewTeacherDetails.findViewById(R.id.imgbranch);
        ImageView imgClassroom =(ImageView)viewTeacherDetails.findViewById(R.id.imgclassroom);
        ImageView imgTerm =(ImageView)viewTeacherDetails.findViewById(R.id.imgterm);
        ImageView imgCourse =(ImageView)viewTeacherDetails.findViewById(R.id.imgcourse);
        ImageView imgEmployee =(ImageView)viewTeacherDetails.findViewById(R.id.imgemployee);

        // The same list objects passed here are later cleared and refilled in place, never
        // replaced, so the filters see later changes to the lists.
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spClassroom, imgClassroom, listClassroom);
        setDropdownFilter(spSchoolTerm, imgTerm, listSchoolTerm);
        setDropdownFilter(spSubject, imgCourse, listCourse);
        setDropdownFilter(spEmployee, imgEmployee, listEmployee);

        //navigate the next slide
        viewTeacherDetails.findViewById(R.id.imgnext).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //check whether the date is valid or not
                String sStartDate = edtStartDate.getText().toString();
                String sEndDate = edtEndDate.getText().toString();

                if (!listEmployee.contains(spEmployee.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_employee));
                } else if (!listSchoolTerm.contains(spSchoolTerm.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_school_term));
                } else if (!Utils.chkUIDateIsValid(sStartDate)) {
                    Utils.showToast(getActivity(), getString(R.string.invalid_date) + " : " + "Start Date");
                } else if (!Utils.chkUIDateIsValid(sEndDate)) {
                    Utils.showToast(getActivity(), getString(R.string.invalid_date) + " : " + "End Date");
                } else if (!Utils.chkUIDateIsValid(edtDate.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.invalid_date) + " : " + "Assessment Date");
                } else { //check the order of the date
                    try {
                        // Only start against end is checked. The same day passes because only an
                        // end date strictly before the start is rejected, and the assessment date
                        // is not compared with either.
                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                        Date startDate = format.parse(sStartDate);
                        Date endDate = format.parse(sEndDate);
                        if (endDate.before(startDate)) {
                            Utils.showToast(getActivity(), getString(R.string.date_order_check));
                        } else {
                            getEvaluation();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The assessee is fixed for an update. setData fills the field and the user cannot change
        // it.
        spEmployee.setEnabled(false);
        imgEmployee.setEnabled(false);

        //set onclick for the date
        viewTeacherDetails.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePickerDueDate);
        viewTeacherDetails.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePickerDueDate);
        viewTeacherDetails.findViewById(R.id.imgdate).setOnClickListener(mShowDatePickerDueDate);
    }

    private void setViewEvaluationType() {
        tvHeader = (TextView)viewEvaluationType.findViewById(R.id.tvheader1);
        llayout = (LinearLayout)viewEvaluationType.findViewById(R.id.llayout);
        imgNext = (ImageView)viewEvaluationType.findViewById(R.id.imgnext);
        // This panel has no forward arrow: the evaluate button in each evaluation row is the only
        // way forward.
        imgNext.setVisibility(View.GONE);

        //navigate the back screen
        viewEvaluationType.findViewById(R.id.imgback).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTeacherDetails();
            }
        });
    }

    private void setViewEvaluateEmp() {
        llevaluate = (LinearLayout)viewEvaluateEmp.findViewById(R.id.llayout);
        llratings = (LinearLayout)viewEvaluateEmp.findViewById(R.id.llrating);
        lldetails = (LinearLayout)viewEvaluateEmp.findViewById(R.id.lldetail);
        tvevalHeader = (TextView)viewEvaluateEmp.findViewById(R.id.tvheader1);
        edtComment = (EditText)viewEvaluateEmp.findViewById(R.id.etcomment);
        edtPoints =(EditText)viewEvaluateEmp.findViewById(R.id.etpoints);
        edtSuggest = (EditText)viewEvaluateEmp.findViewById(R.id.etsuggest);

        // This local shadows the field of the same name and refers to the evaluate panel's own
        // next icon, which the handlers below show and hide.
        final ImageView imgNext = (ImageView)viewEvaluateEmp.findViewById(R.id.imgnext);

        //navigate the back screen
        viewEvaluateEmp.findViewById(R.id.imgback).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //check the visibility of the details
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

        //navigate the next screen
        viewEvaluateEmp.findViewById(R.id.imgnext).setOnClickListener(new OnClickListener() {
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

        // Stores copies of the current ratings and comments under currentPage before
        // updateEvaluation, which reads them back from those maps by the same key.
        viewEvaluateEmp.findViewById(R.id.btnsubmit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //collect the data
                mapSelectedRatings.put(currentPage, new HashMap<String, String> (selectedRatings)) ;
                //comments for particular page
                HashMap<String, String> hmap1 = new HashMap<String, String> ();
                hmap1.put("Comments", edtComment.getText().toString());
                hmap1.put("Points", edtPoints.getText().toString());
                hmap1.put("Suggest", edtSuggest.getText().toString());

                mapComments.put(currentPage, new HashMap<String, String> (hmap1));
                updateEvaluation();
            }
        });
    }

    //select employee details page
    private void selectTeacherDetails() {
        // Shows only the teacher details panel. onCreateView calls this, and so does the back
        // arrow of the evaluation type panel.
        viewEvaluationType.setVisibility(View.GONE);
        viewEvaluateEmp.setVisibility(View.GONE);
        viewTeacherDetails.setVisibility(View.VISIBLE);
    }

    //select evaluation type page
    private void selectEvaluationType() {
        // Rebuilds the evaluation type panel from the static caches: one row per evaluation with a
        // check box per category, and an evaluate button that opens the rating panel for that
        // evaluation.
        viewEvaluationType.setVisibility(View.VISIBLE);
        viewTeacherDetails.setVisibility(View.GONE);
        viewEvaluateEmp.setVisibility(View.GONE);
        tvHeader.setText("Which evaluation do you want to assess " + spEmployee.getText().toString() + " on?");

        // Clears old rows first, so calling this again does not duplicate them.
        llayout.removeAllViews();
        HashMap<String, String> hmap = null;
        View view = null;
        View vdview = null;
        ArrayList<HashMap<String, String>> listItems = null;
        CheckedTextView chkCate = null;
        for (int i = 0; i < listOfEvaluations.size(); i++) {
            hmap = listOfEvaluations.get(i);
            view = inflater.inflate(R.layout.rowemployeeassessment_evaluate, llayout, false);
            // The row index is stored as a tag because the click handlers below look rows up by
            // tag, not by a captured loop variable.
            view.setTag(i);
            listItems = mapOfCategories.get(hmap.get("Evaluation_Type_Name"));

            ImageView imgCollapse = (ImageView)view.findViewById(R.id.imgcollapse);
            TextView tvTitle = (TextView)view.findViewById(R.id.tvtitle);
            final LinearLayout llist = (LinearLayout)view.findViewById(R.id.lldetail);
            // Category lists start expanded. The arrow and title clicks toggle them.
            llist.setVisibility(View.VISIBLE);
            tvTitle.setText(hmap.get("Evaluation_Type_Name"));


            // Built in code and added after the category rows only when the evaluation has a
            // category list.
            Button button = new Button(getActivity());
            button.setWidth(LayoutParams.MATCH_PARENT);
            button.setHeight(LayoutParams.WRAP_CONTENT);
            button.setBackgroundResource(R.drawable.bg_back_selector);
            button.setText(getString(R.string.evaluate_employee));
            button.setTextColor(getResources().getColor(R.color.whitecolor));
            button.setTag(i);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag gives the evaluation's index in listOfEvaluations. The handler goes
                    // on only if at least one category of that evaluation has "isselected" set to
                    // "true".
                    int pos = (Integer)v.getTag();
                    HashMap<String, String> hmap = listOfEvaluations.get(pos);

                    boolean isSelected = false;
                    ArrayList<HashMap<String, String>> listItem = mapOfCategories.get(hmap.get("Evaluation_Type_Name"));
                    for (HashMap<String, String> lmap : listItem) {
                        if (getText(lmap.get("isselected")).equalsIgnoreCase("true")) {
                            isSelected = true;
                            break;
                        }
                    }

                    if (isSelected) {
                        viewEvaluationType.setVisibility(View.GONE);
                        viewTeacherDetails.setVisibility(View.GONE);
                        viewEvaluateEmp.setVisibility(View.VISIBLE);
                        tvevalHeader.setText("Select ratings for " + spEmployee.getText().toString());
                        // currentPage must be set before getCategoryItems, because that method's
                        // response handler reads it through setItemRatings and setCategoryItem.
                        // setRatings runs synchronously, so listRatings is ready before the
                        // response arrives.
                        currentPage = hmap.get("Evaluation_Type_Name");
                        getCategoryItems(mapOfCategories.get(hmap.get("Evaluation_Type_Name")));
                        setRatings(mapOfRatings.get(hmap.get("Evaluation_Type_Name")));
                    } else {
                        Utils.showToast(getActivity(), "Select At Least One Category");
                    }
                }
            });

            //collapse and expand the information for ratings
            final View vdv = view;
            final ImageView imgView = imgCollapse;
            // Each click flips the list between shown and hidden with the Utils animations and
            // swaps the arrow icon to match.
            imgCollapse.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (llist.getVisibility() == View.GONE) {
                        int pos = (Integer)vdv.getTag();
                        Utils.animateViewDown(llist);
                        imgView.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
                    } else {
                        Utils.animateViewUp(llist);
                        imgView.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                    }
                }
            });

            // The title toggles the same list as the arrow, so either one works.
            tvTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (llist.getVisibility() == View.GONE) {
                        Utils.animateViewDown(llist);
                        imgView.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
                    } else {
                        Utils.animateViewUp(llist);
                        imgView.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                    }
                }
            });

            // Cleared so that only the category rows and the button built below appear in the
            // list.
            llist.removeAllViews(); //clean up the list before add the new view
            if (listItems != null) { //set available item
                for (int j = 0; j < listItems.size(); j++) {
                    vdview = inflater.inflate(R.layout.row_checked_textview, llist, false);
                    vdview.setTag(j);
                    hmap = listItems.get(j);
                    chkCate = (CheckedTextView)vdview.findViewById(R.id.chktext);
                    chkCate.setText(getText(hmap.get("Category_Name")));

                    //set the category items
                    if (getText(hmap.get("isselected")).equalsIgnoreCase("true")) {
                        chkCate.setChecked(true);
                    } else {
                        chkCate.setChecked(false);
                    }


                    final View vdRow = vdview;
                    final CheckedTextView chktxt = chkCate;
                    // l is the very list held in mapOfCategories, so toggling a check box writes
                    // "isselected" into the cached category map. Since the cache is static, the
                    // choice outlasts this panel.
                    final ArrayList<HashMap<String, String>> l = listItems;
                    chkCate.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row tag gives the category's index in l, which the loop set to
                            // j.
                            int pos = (Integer)vdRow.getTag();
                            HashMap<String, String> hmap = l.get(pos);
                            if (chktxt.isChecked()) {
                                chktxt.setChecked(false);
                                hmap.put("isselected", "false");
                            } else { //update to true
                                chktxt.setChecked(true);
                                hmap.put("isselected", "true");
                            }
                            l.set(pos, hmap);
                        }
                    });

                    llist.addView(vdview);
                }

                llist.addView(button);
            }


            llayout.addView(view);
        }
    }

    /**
     * Get the evaluation based on the school identifier
     */
    private void getEvaluation() {
        //if the list is 0 then bring information to the screen
        if (listOfEvaluations.size() > 0) {
            selectEvaluationType();
        } else {
            // The list is already empty on this branch, but the two maps may still hold entries,
            // so all three are cleared before refilling.
            listOfEvaluations.clear();
            mapOfCategories.clear();
            mapOfRatings.clear();
            HashMap<String, String> dataMap = new HashMap<String, String>();
            // Asks for one school's evaluations with the category, evaluation and rating data
            // included, through the query flags.
            dataMap.put("url", Constant.URL + "assessment_evaluation?school_id=" + pref.getSchoolId() + "&category=1&evaluation=1&rating=1");
            new ParseController(getActivity(), ParseController.HttpMethod.GET, dataMap, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String succMsg) {
                    try {
                        JSONArray jarray = new JSONArray(succMsg);
                        JSONObject jobject = null;
                        JSONArray jItems = null;
                        JSONObject jItem = null;
                        HashMap<String, String> hmap;
                        ArrayList<HashMap<String, String>> listCategories = null;
                        ArrayList<HashMap<String, String>> listRatings = null;

                        for (int i = 0; i < jarray.length(); i++) {
                            jobject = jarray.getJSONObject(i);
                            String type_identifier = jobject.getString("Evaluation_Type_Identifier");
                            // Types are compared case-insensitively as strings. Only matching
                            // types are stored, so the panel lists this assessment's own
                            // evaluation.
                            if (type_identifier.equalsIgnoreCase(empMap.get("Evaluation_Type_Identifier"))) {
                                hmap = new HashMap<String, String>();
                                listCategories = new ArrayList<HashMap<String, String>>();
                                listRatings = new ArrayList<HashMap<String, String>>();

                                //evaluation information
                                hmap.put("Evaluation_Type_Identifier", jobject.getString("Evaluation_Type_Identifier"));
                                hmap.put("Evaluation_Type_Name", jobject.getString("Evaluation_Type_Name"));
                                hmap.put("Evaluation_Type_Description", jobject.getString("Evaluation_Type_Description"));
                                hmap.put("Evaluation_Type_Status", jobject.getString("Evaluation_Type_Status"));

                                //set the categories information
                                jItems = jobject.getJSONArray("Employee_Development_Assessment_Categories");
                                for (int j = 0 ; j < jItems.length(); j++) {
                                    jItem = jItems.getJSONObject(j);
                                    HashMap<String, String> phmap = new HashMap<String, String>();
                                    phmap.put("Employee_Development_Assessment_Category_Identifier", jItem.getString("Employee_Development_Assessment_Category_Identifier"));
                                    phmap.put("Category_Name", jItem.getString("Category_Name"));
                                    phmap.put("Category_Status", jItem.getString("Category_Status"));
                                    listCategories.add(phmap);
                                }

                                //set the rating option items
                                jItems = jobject.getJSONArray("Employee_Development_Rating_Options");
                                for (int j = 0 ; j < jItems.length(); j++) {
                                    jItem = jItems.getJSONObject(j);
                                    HashMap<String, String> rhmap = new HashMap<String, String>();
                                    rhmap.put("Employee_Development_Rating_Option_Identifier", jItem.getString("Employee_Development_Rating_Option_Identifier"));
                                    rhmap.put("Rating_Option_Name", jItem.getString("Rating_Option_Name"));
                                    rhmap.put("Rating_Option_Code", jItem.getString("Rating_Option_Code"));
                                    rhmap.put("Rating_Option_Status", jItem.getString("Rating_Option_Status"));
                                    rhmap.put("Rating_Option_Weight", jItem.getString("Rating_Option_Weight"));

                                    listRatings.add(rhmap);
                                }


                                // The category and rating lists are stored under the type name,
                                // which is the same key currentPage later takes.
                                listOfEvaluations.add(hmap);
                                mapOfCategories.put(hmap.get("Evaluation_Type_Name"), listCategories);  //set the list of categories available
                                mapOfRatings.put(hmap.get("Evaluation_Type_Name"), listRatings); //set the list of ratings
                            }
                        }

                        // setRate is raised before setItemList so that the first category load
                        // also copies the saved ratings. If nothing matched, no panel change
                        // happens and the details panel stays.
                        if (listOfEvaluations.size() > 0) {
                            setRate = true;
                            setItemList();
                            selectEvaluationType();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error) {
                }
            });
        }

    }

    /**
     * Set comments for the category
     */
    private void setComments() {
        // Falls back to an empty map, so the fields are cleared for a page with no stored
        // comments.
        mComments = mapComments.get(currentPage);
        if (mComments == null) {
            mComments = new HashMap<String, String> ();
        }

        // Looks up the same views as the edtComment, edtPoints and edtSuggest fields found in
        // setViewEvaluateEmp.
        EditText edtComment = (EditText)viewEvaluateEmp.findViewById(R.id.etcomment);
        EditText edtPoints = (EditText)viewEvaluateEmp.findViewById(R.id.etpoints);
        EditText edtSuggest = (EditText)viewEvaluateEmp.findViewById(R.id.etsuggest);
        edtComment.setText(mComments.get("Comments"));
        edtPoints.setText(mComments.get("Points"));
        edtSuggest.setText(mComments.get("Suggest"));
    }

    /**
     * Get Comments for the evaluation
     */
    private void getComments() {
        // Stores a new map under currentPage, replacing any comments stored for it before.
        HashMap<String, String> hmap = new HashMap<String, String> ();
        EditText edtComment = (EditText)viewEvaluateEmp.findViewById(R.id.etcomment);
        EditText edtPoints = (EditText)viewEvaluateEmp.findViewById(R.id.etpoints);
        EditText edtSuggest = (EditText)viewEvaluateEmp.findViewById(R.id.etsuggest);
        hmap.put("Comments", edtComment.getText().toString());
        hmap.put("Points", edtPoints.getText().toString());
        hmap.put("Suggest", edtSuggest.getText().toString());
        mapComments.put(currentPage, hmap);
    }

    /**
     * Get category items for the selected category in comma separated
     * @param listCat
     */
    private void getCategoryItems(ArrayList<HashMap<String, String>> listCat) {
        // Starts from an empty item map and a cleared rating panel, so a failed or empty response
        // leaves the panel with no categories.
        mapOfItems.clear();

        //clean up the linearlayout
        llevaluate.removeAllViews();
        llevaluate.setVisibility(View.VISIBLE);
        llratings.setVisibility(View.VISIBLE);
        lldetails.setVisibility(View.GONE);

        if (listCat.size() > 0) {
            // Joins the identifiers of the selected categories with commas. For example, selected
            // identifiers 4 and 9 give "4,9,", and the substring below drops the last comma to
            // give "4,9".
            StringBuilder result = new StringBuilder();
            for (HashMap<String, String> hmap : listCat) {
                if (getText(hmap.get("isselected")).equalsIgnoreCase("true")) {
                    result.append(hmap.get("Employee_Development_Assessment_Category_Identifier"));
                    result.append(",");
                }
            }

            // With no category selected, no request is made. The button handler already requires
            // one, so this guards direct calls.
            if (result.toString().length() > 0) {
                String replace_cat_identifier = result.substring(0, result.length() - 1);
                HashMap<String, String> hmap = new HashMap<String, String>();
                hmap.put("url", Constant.URL + "assessment_category?school_id=" + pref.getSchoolId()
                        + "&category_id=" + replace_cat_identifier + "&list=1&category=1");
                new ParseController(getActivity(), ParseController.HttpMethod.GET, hmap, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String succMsg) {
                        try {
                            JSONArray jarray = new JSONArray(succMsg);
                            JSONObject jobject = null;
                            JSONObject jItem = null;
                            JSONArray jItems = null;
                            HashMap<String, String> hmap;
                            ArrayList<HashMap<String, String>> listItems = null;
                            // Each category object in the response becomes one list of item maps
                            // under its category identifier. The category name is copied into
                            // every item so the item can later be matched to saved line items.
                            for (int i = 0; i < jarray.length(); i++) {
                                listItems = new ArrayList<HashMap<String, String>>();
                                jobject = jarray.getJSONObject(i);
                                jItems = jobject.getJSONArray("Employee_Development_Assessment_Lists");
                                for (int j = 0; j < jItems.length(); j++) {
                                    jItem = jItems.getJSONObject(j);
                                    hmap = new HashMap<String, String>();
                                    hmap.put("Employee_Development_Assessment_List_Identifier", jItem.getString("Employee_Development_Assessment_List_Identifier"));
                                    hmap.put("Employee_Development_Assessment_List_Name", jItem.getString("Employee_Development_Assessment_List_Name"));
                                    hmap.put("Category_Name", jobject.getString("Category_Name"));
                                    listItems.add(hmap);
                                }
                                mapOfItems.put(jobject.getString("Employee_Development_Assessment_Category_Identifier"), listItems);
                            }

                            // Saved ratings are merged before setCategoryItem builds the radios,
                            // so the radios come up pre-checked.
                            if (mapOfItems.size() > 0) {
                                //display all list values
                                if (setRate) {
                                    setItemRatings(); //set item list value in the hash map
                                }

                                setCategoryItem();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                    }
                });
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void setCategoryItem() {
        // The screen width is used as each radio group's minimum width, so rating rows span the
        // screen.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout.LayoutParams lprams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        // Each radio gets weight 1 and the group's weight sum equals the number of ratings, so the
        // radios share the row equally. With four options, each takes a quarter.
        RadioGroup.LayoutParams rprams = new RadioGroup.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        lprams.gravity = Gravity.CENTER_VERTICAL;
        // selectedRatings becomes the stored map itself, not a copy. Radio clicks change that map
        // and then store a fresh copy under currentPage.
        selectedRatings = mapSelectedRatings.get(currentPage);
        if (selectedRatings == null) {
            selectedRatings = new HashMap<String, String>();
        }

        View view = null;
        HashMap<String, String> hmap = null;
        int m = 0;
        // mapOfItems is a HashMap, so the order of the categories on screen follows its key order,
        // not the server order.
        for (String key : mapOfItems.keySet()) {
            view = inflater.inflate(R.layout.rowemployeeassessment_evaluate, llevaluate, false);
            view.setTag(m);
            ArrayList<HashMap<String, String>> listItems = mapOfItems.get(key); //get all items
            ImageView imgCollapse = (ImageView)view.findViewById(R.id.imgcollapse);
            TextView tvTitle = (TextView)view.findViewById(R.id.tvtitle);
            LinearLayout llist = (LinearLayout)view.findViewById(R.id.lldetail);
            // The header takes the category name copied into the first item of the list.
            tvTitle.setText(listItems.get(0).get("Category_Name"));

            final View vdv = view;
            final ImageView imgView = imgCollapse;
            final LinearLayout lv = llist;
            imgView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lv.getVisibility() == View.GONE) {
                        int pos = (Integer)vdv.getTag();
                        Utils.animateViewDown(lv);
                        imgView.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
                    } else {
                        Utils.animateViewUp(lv);
                        imgView.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                    }
                }
            });

            // Cleared so a rebuilt panel does not keep old item rows.
            llist.removeAllViews();
            View vdview = null;
            if (listItems != null) {
                for (int i = 0; i < listItems.size(); i++) {
                    vdview = inflater.inflate(R.layout.rowemployeeassessment_ratings, llist, false);
                    vdview.setTag(i);
                    hmap = listItems.get(i);
                    TextView tv = (TextView)vdview.findViewById(R.id.tvitem);
                    RadioGroup llrating = (RadioGroup)vdview.findViewById(R.id.llitem);
                    tv.setText(hmap.get("Employee_Development_Assessment_List_Name"));

                    llrating.setMinimumWidth(width);
                    llrating.setWeightSum(listRatings.size());
                    RadioButton radio = null;
                    for (int j = 0; j < listRatings.size(); j++) {
                        // The rating map is cloned, so reading it here cannot change the cached
                        // rating options.
                        @SuppressWarnings("unchecked")
                        HashMap<String, String> phmap = (HashMap<String, String>)listRatings.get(j).clone();
                        radio = new RadioButton(getActivity());
                        radio.setTag(j);
                        radio.setText(phmap.get("Rating_Option_Code"));
                        final View vdRow = vdview;
                        final ArrayList<HashMap<String, String>> listItems1 = listItems;
                        // The row tag gives the item index and the radio tag the rating index. For
                        // example, row tag 2 and radio tag 1 store listRatings[1]'s code under
                        // item 2's list identifier.
                        radio.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //set the corresponding category with rating
                                int i = (Integer)vdRow.getTag(); //selected item
                                int j = (Integer)v.getTag();
                                HashMap<String, String> lhmap = (HashMap<String, String>)listItems1.get(i).clone();
                                HashMap<String, String> flhmap = (HashMap<String, String>)listRatings.get(j).clone();
                                selectedRatings.put(lhmap.get("Employee_Development_Assessment_List_Identifier"), flhmap.get("Rating_Option_Code"));
                                mapSelectedRatings.put(currentPage, new HashMap<String, String> (selectedRatings)); //update the evaluation
                            }
                        });

                        // The same layout params object is reused for every radio. Only its values
                        // matter when it is passed in.
                        llrating.addView(radio, rprams);

                        //check the rating option selected
                        if (getText(selectedRatings.get(hmap.get("Employee_Development_Assessment_List_Identifier")))
                                .equalsIgnoreCase(phmap.get("Rating_Option_Code"))) {
                            llrating.check(radio.getId());
                        }
                    }

                    // Odd rows, such as indexes 1 and 3, get a light gray background, so rows
                    // alternate in shade.
                    if (i%2 > 0) {
                        vdview.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    }
                    llist.addView(vdview);
                }
            }
            m++;
            llevaluate.addView(view);
        }
    }

    //set ratings value in the array list
    private void setRatings(ArrayList<HashMap<String, String>>listItem) {
        // The current page's rating options are kept in listRatings for setCategoryItem. The key
        // below is then shown as two columns, one row per view.
        listRatings = listItem;
        llratings.removeAllViews();
        List<String> list1 = new ArrayList<String>();
        List<String> list2 = new ArrayList<String>();

        HashMap<String, String> hmap = null;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = null;
        for (int i = 0; i < listItem.size(); i++) {
            hmap = listItem.get(i);
            // Even indexes go to the left column and odd indexes to the right. With five options,
            // the left column gets indexes 0, 2 and 4 and the right gets 1 and 3, so there are
            // three rows and the last right cell stays empty.
            if (i%2 == 0) {
                list1.add(hmap.get("Rating_Option_Code") + " = " + hmap.get("Rating_Option_Name"));
            } else {
                list2.add(hmap.get("Rating_Option_Code") + " = " + hmap.get("Rating_Option_Name"));
            }
        }

        for (int i = 0; i < list1.size(); i++) {
            view = inflater.inflate(R.layout.rowrating, llratings, false);
            TextView tv1 = (TextView)view.findViewById(R.id.tv1);
            TextView tv2 = (TextView)view.findViewById(R.id.tv2);
            tv1.setText("");
            tv1.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
            tv2.setText("");
            tv2.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));

            tv1.setText(list1.get(i));
            if (list2.size() > i) {
                tv2.setText(list2.get(i));
            }
            llratings.addView(view);
        }
    }

    //on click for the date picker
    private View.OnClickListener mShowDatePickerDueDate = new View.OnClickListener() {
        // One picker dialog per click. The EditText it is given is picked by the id of the clicked
        // calendar icon.
        @Override
        public void onClick(View v) {
            final DatePickerFragment newFragment = new DatePickerFragment();
            switch (v.getId()) {
                case R.id.imgstartdate:
                    newFragment.setEditTextToDisplay(edtStartDate);
                    break;
                case R.id.imgenddate:
                    newFragment.setEditTextToDisplay(edtEndDate);
                    break;
                case R.id.imgdate:
                    newFragment.setEditTextToDisplay(edtDate);
                    break;
            }
            // Shown through the child fragment manager, so the dialog belongs to this fragment.
            newFragment.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Set Term in the List
     */
    private void setTerm() {
        // Copies the shared term list, so later changes to the shared list do not reach this
        // screen.
        listOfSchoolTerm = new ArrayList<HashMap<String, String>>(SchoolTerm.listOfSchoolTerm);
        listSchoolTerm.clear();

        for(HashMap<String, String> hmap : listOfSchoolTerm) {
            listSchoolTerm.add(hmap.get("Term_Name"));
        }

        //set the current term
        if (SchoolTerm.currentTermIndex > -1) {
            spSchoolTerm.setText(listSchoolTerm.get(SchoolTerm.currentTermIndex));
        }

        spSchoolTerm.setAdapter(spinnerAdap2(listSchoolTerm));
    }

    /***
     * Get the classroom by passing the cache value
     * @param sjson
     */
    private void getClassroom(String sjson) {
        // Parses the cached classroom JSON into maps. Whether parsing succeeds or fails, the
        // finally block applies the branch filter and builds the dropdown from what was parsed.
        try {
            masterListOfClasses.clear();
            listClassroom.clear();
            JSONArray jarray = new JSONArray(sjson);

            if (jarray.length() > 0) {
                HashMap<String, String> hmap = null;
                JSONObject jobject = null;

                for (int i = 0; i < jarray.length(); i++) {
                    hmap = new HashMap<String, String>();
                    jobject = jarray.getJSONObject(i);
                    hmap.put("Classroom_Name", jobject.getString("Classroom_Name"));
                    hmap.put("Classroom_Identifier", jobject.getString("Classroom_Identifier"));
                    hmap.put("Branch_Identifier", jobject.getString("Branch_Identifier"));

                    masterListOfClasses.add(hmap);
                }

            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // SchoolBranch.filterBranch narrows the parsed list, and the result is copied into a
            // new list.
            masterListOfClasses = new ArrayList<HashMap<String,String>>(SchoolBranch.filterBranch(masterListOfClasses));
            setClassroom();
        }
    }

    /***
     *  set classroom for the list
     */
    private void setClassroom(){
        // Both lists are cleared first. An empty master list returns early and leaves the
        // dropdown's adapter as it was.
        listClassroom.clear();
        listofClassRoom.clear();

        if (masterListOfClasses == null || masterListOfClasses.size() == 0) {
            return;
        }

        // Sorted by trimmed, lower-cased name, so the branch filters that read masterListOfClasses
        // keep alphabetical order.
        Collections.sort(masterListOfClasses, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs,	HashMap<String, String> rhs) {
                return lhs.get("Classroom_Name").toLowerCase().trim().compareTo(rhs.get("Classroom_Name").toLowerCase().trim());
            }
        });

        for (HashMap<String, String> hmap : masterListOfClasses) {
            listClassroom.add(hmap.get("Classroom_Name"));
            listofClassRoom.add(hmap);
        }

        spClassroom.setAdapter(spinnerAdap2(listClassroom));
        spClassroom.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View arg1, int arg2,	long arg3) {

            }
        });
    }

    /**
     * Set value for the branch
     */
    private void setBranch() {
        // With no branches, the branch row is hidden, and the classroom and employee lists stay
        // unfiltered.
        if (listOfBranch.size() > 0) {
            try {
                spBranch.setAdapter(spinnerAdap2(listBranch));
                // This setText runs before either listener is attached, so prefilling a single
                // branch filters nothing until the user picks from the list.
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }
                spBranch.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                            long arg3) {
                        // Picking a branch narrows both classrooms and employees to that branch's
                        // identifier. The identifier is found by the index of the chosen name in
                        // listBranch.
                        String sBranchName = spBranch.getText().toString();
                        if (listBranch.contains(sBranchName)) {
                            //set the classroom
                            setClassroomBranch(listOfBranch.get(listBranch.indexOf(sBranchName)).get("Branch_Identifier"));
                            setEmployeeBranch(listOfBranch.get(listBranch.indexOf(sBranchName)).get("Branch_Identifier"));
                        }
                    }
                });

                spBranch.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clearing the branch text resets classrooms to the full master list and
                        // employees to the full cached employee list. The branch-filtered employee
                        // master list is not used here.
                        String sBranchName = s.toString().trim();
                        if (sBranchName.length() == 0) {
                            //reset the classroom data
                            listofClassRoom = new ArrayList<HashMap<String,String>>(masterListOfClasses);
                            listClassroom.clear();
                            for (HashMap<String, String> hmap : listofClassRoom) {
                                listClassroom.add(hmap.get("Classroom_Name"));
                            }

                            spClassroom.setAdapter(spinnerAdap2(listClassroom));
                            listofEmployee = new ArrayList<HashMap<String, String>> (Employee.listofEmployee);
                            listEmployee.clear();
                            for (HashMap<String, String> hmap : listofEmployee) {
                                listEmployee.add(hmap.get("Frist_Name") +" "+ hmap.get("Last_Name"));
                            }
                            spEmployee.setAdapter(spinnerAdap2(listEmployee));
                        }
                    }
                });
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            relBranch.setVisibility(View.GONE);
        }
    }

    /**
     * Set Class Room for the branch
     */
    private void setClassroomBranch(String branch_identifier) {
        // Builds the classrooms of one branch, comparing identifiers case-insensitively. They stay
        // in name order because the master list was sorted.
        listofClassRoom.clear();
        listClassroom.clear();

        for (HashMap<String, String>hmap : masterListOfClasses) {
            if (branch_identifier.equalsIgnoreCase(hmap.get("Branch_Identifier"))) {
                listofClassRoom.add(hmap);
            }
        }

        for (HashMap<String, String> hmap : listofClassRoom) {
            listClassroom.add(hmap.get("Classroom_Name"));
        }

        spClassroom.setAdapter(spinnerAdap2(listClassroom));
    }

    /**
     * Set Employee for the branch
     * @param branch_identifier
     */
    private void setEmployeeBranch(String branch_identifier) {
        // Builds the employees of one branch from the branch-limited master list. The names are
        // made the same way as in setEmployee, so indexes stay aligned.
        listofEmployee.clear();
        listEmployee.clear();
        for (HashMap<String, String>hmap : masterListofEmployee) {
            if (branch_identifier.equalsIgnoreCase(hmap.get("Branch_Identifier"))) {
                listofEmployee.add(hmap);
            }
        }

        for (HashMap<String, String> hmap : listofEmployee) {
            listEmployee.add(hmap.get("Frist_Name") +" "+ hmap.get("Last_Name"));
        }

        spEmployee.setAdapter(spinnerAdap2(listEmployee));
    }

    /**
     * get Subject from the course cache
     */
    private void getSubject() {
        // org.json's optString and optInt give an empty string or 0 for missing keys, so a course
        // without an identifier gets identifier 0. The finally block builds the dropdown even if
        // parsing fails partway.
        try {
            JSONArray jsonarr = new JSONArray(pref.getCOURSECACHE());
            if (jsonarr.length() > 0) {
                JSONObject jobject = null;
                Course course = null;
                for (int i = 0; i < jsonarr.length(); i++) {
                    jobject = jsonarr.getJSONObject(i);
                    course = new Course();
                    course.setName(jobject.optString("Name"));
                    course.setCourse_Identifier(jobject.optInt("Course_Identifier"));
                    course.setCreated_By(jobject.optString("Created_By"));
                    course.setCreated_Datetime(jobject.optString("Created_Datetime"));
                    course.setUpdated_By(jobject.optString("Updated_By"));
                    course.setTeacher_Identifier(jobject.optInt("Teacher_Identifier"));
                    course.setSchool_Identifier(jobject.optInt("School_Identifier"));
                    listOfCourse.add(course);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSpSubject();
        }
    }

    /**
     * Set Subject to the list
     */
    private void setSpSubject() {
        listCourse.clear();
        // The sort reorders listOfCourse itself, which keeps it aligned with the names added to
        // listCourse below.
        Collections.sort(listOfCourse, new Comparator<Course>() {
            @Override
            public int compare(Course lhs, Course rhs) {
                return lhs.getName().toLowerCase().trim().compareTo(rhs.getName().toLowerCase().trim());
            }
        });

        for (Course course : listOfCourse) {
            listCourse.add(course.getName());
        }
        spSubject.setAdapter(spinnerAdap2(listCourse));
        spSubject.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> a) {
            }

            @Override
            public void onItemSelected(AdapterView<?> a, View arg1, int arg2,
                                       long arg3) {
            }
        });
    }

    /**
     * Get Employee from the cached employee list
     */
    private void getEmployee() {
        //set employee for the branch
        masterListofEmployee = new ArrayList<HashMap<String, String>>(Employee.filterBranch(listOfBranch));
        listofEmployee = new ArrayList<HashMap<String, String>>(Employee.listofEmployee);
        setEmployee();
    }

    /**
     * Set Employee in the List
     */
    private void setEmployee() {
        // Each display name is first name, a space, then last name. Its index in listEmployee
        // matches listofEmployee.
        listEmployee.clear();
        for (HashMap<String, String> hmap : listofEmployee) {
            listEmployee.add(hmap.get("Frist_Name") +" "+ hmap.get("Last_Name"));
        }

        spEmployee.setAdapter(spinnerAdap2(listEmployee));
    }

    /**
     * Update Employee Assessment and send details to the server
     */
    private void updateEvaluation() {
        // Builds the update request body from the header fields, the current page's comments and
        // its rated items, then sends it as a PUT. An exception anywhere before the send is
        // printed and no request goes out.
        try {
            String sEmployee = spEmployee.getText().toString();
            String sTerm = spSchoolTerm.getText().toString();
            String sClassroom = spClassroom.getText().toString();
            String sCourse = spSubject.getText().toString();
            JSONObject jobject = new JSONObject();
            // The assessment and evaluation type identifiers come from the saved header, not from
            // the screen.
            jobject.put("Employee_Development_Assessment_Identifier", empMap.get("Employee_Development_Assessment_Identifier"));
            jobject.put("Evaluation_Type_Identifier", empMap.get("Evaluation_Type_Identifier"));
            // The employee is found by the index of the displayed name. Staff_Teacher "Teacher",
            // in any case, sends the teacher identifier, and any other value sends the staff
            // identifier.
            if (listofEmployee.get(listEmployee.indexOf(sEmployee)).get("Staff_Teacher").equalsIgnoreCase("Teacher")) {
                jobject.put("Assessee_Teacher_Identifier", Integer.valueOf(listofEmployee
                        .get(listEmployee.indexOf(sEmployee)).get("Teacher_Identifier")));
            } else {
                jobject.put("Assessee_Staff_Identifier", Integer.valueOf(listofEmployee
                        .get(listEmployee.indexOf(sEmployee)).get("Staff_Identifier")));
            }

            // Classroom, term and course go into the body only when the text exactly matches a
            // list entry, so unmatched text leaves the field out.
            if (listClassroom.contains(sClassroom)) {
                jobject.put("Classroom_Identifier", Integer.valueOf(listofClassRoom
                        .get(listClassroom.indexOf(sClassroom)).get("Classroom_Identifier")));
            }

            if (listSchoolTerm.contains(sTerm)) {
                jobject.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm
                        .get(listSchoolTerm.indexOf(sTerm)).get("School_Term_Identifier")));
            }

            if (listCourse.contains(sCourse)) {
                jobject.put("Course_Identifier", Integer.valueOf(listOfCourse
                        .get(listCourse.indexOf(sCourse)).getCourse_Identifier()));
            }


            // The assessor comes from the logged-in user's preferences. A role other than Teacher
            // or Staff sends no assessor identifier.
            if (pref.getTeacherStaff().equalsIgnoreCase("Teacher")) {
                jobject.put("Assessor_Teacher_Identifier", Integer.valueOf(pref.getTeacherStaffIdentifier()));
            } else if (pref.getTeacherStaff().equalsIgnoreCase("Staff")) {
                jobject.put("Assessor_Staff_Identifier", Integer.valueOf(pref.getTeacherStaffIdentifier()));
            }

            jobject.put("Strand", edtStrand.getText().toString());
            jobject.put("Sub_Strand", edtSubStrand.getText().toString());
            // Dates go out through Utils.sendDateToApi, the reverse direction of the display
            // conversion in setData.
            jobject.put("Assessment_Date", Utils.sendDateToApi(edtDate.getText().toString()));
            jobject.put("End_Date", Utils.sendDateToApi(edtEndDate.getText().toString()));
            jobject.put("Start_Date", Utils.sendDateToApi(edtStartDate.getText().toString()));
            jobject.put("Created_By", pref.getName());
            // Read back under currentPage. The submit handler stored the typed comments there just
            // before calling this method.
            HashMap<String, String> mapComment = mapComments.get(currentPage);
            jobject.put("Assessor_Comment", mapComment.get("Comments"));
            jobject.put("Points_For_Discussion", mapComment.get("Points"));
            jobject.put("Suggestions", mapComment.get("Suggest"));

            JSONArray items = new JSONArray();
            JSONObject litem = null;
            // Every rating option's weight is added, and weights that are not numbers are skipped.
            // With weights 1, 2, 3 and 4, maxVal is 10.0, sent as Maximum_Value on each line item.
            double maxVal = 0;
            HashMap<String, String> selectedMap = mapSelectedRatings.get(currentPage);
            ArrayList<HashMap<String, String>> ratingList = mapOfRatings.get(currentPage);
            ArrayList<HashMap<String, String>> catlist = mapOfCategories.get(currentPage);
            if (ratingList != null) {
                for (HashMap<String, String> hmap : ratingList) {
                    //sum the weight of all the rating options
                    if (Utils.isDouble(convertNullToZerp(hmap.get("Rating_Option_Weight")))) {
                        maxVal += Double.valueOf(convertNullToZerp(hmap.get("Rating_Option_Weight")));
                    }
                }
            }

            //set the line item identifier
            HashMap<String, String> phmap = null;
            // Works on a copy so itemList keeps every saved line item for later submits.
            ArrayList<HashMap<String, String>> remainingItems = new ArrayList<HashMap<String, String>>(itemList);
            for (String key : mapOfItems.keySet()) {
                ArrayList<HashMap<String, String>> listItems = mapOfItems.get(key);

                for (int i = 0; i < listItems.size(); i++) {
                    phmap = listItems.get(i);
                    for (HashMap<String, String> lhmap : remainingItems) {
                        // A saved line item is claimed only when both the category name and the
                        // list name match, ignoring case, and only the first match is taken.
                        if (getText(phmap.get("Category_Name"))
                                .equalsIgnoreCase(lhmap.get("Category_Name"))
                                && getText(phmap.get("Employee_Development_Assessment_List_Name"))
                                .equalsIgnoreCase(lhmap.get("Employee_Development_Assessment_List_Name"))) {
                            phmap.put("Employee_Development_Assessment_Line_Item_Identifier", lhmap.get("Employee_Development_Assessment_Line_Item_Identifier"));
                            // Removing while iterating remainingItems is only safe because the loop
                            // breaks straight after. The removal makes remainingItems end up holding
                            // only the saved line items that no current list item claimed.
                            remainingItems.remove(lhmap);
                            break;
                        }
                    }

                    listItems.set(i, phmap);
                }

                mapOfItems.put(key, listItems);
            }


            // totVal adds the weights of the chosen ratings only. Items rated with weights 4 and 3
            // give 7.0.
            double totVal = 0;
            if (catlist != null) {
                // Walks the categories in server order. Only selected categories have entries in
                // mapOfItems, so unselected ones are skipped.
                for (HashMap<String, String> chmap : catlist) {
                    if (mapOfItems.containsKey(chmap.get("Employee_Development_Assessment_Category_Identifier"))) {
                        ArrayList<HashMap<String, String>> listItems = mapOfItems.get(chmap.get("Employee_Development_Assessment_Category_Identifier"));

                        if (listItems != null) {
                            for (HashMap<String, String> ihmap : listItems) {
                                // Only items that have a chosen rating become line items. Unrated
                                // items are left out of the body.
                                if (ratingList != null
                                        && selectedMap.containsKey(ihmap.get("Employee_Development_Assessment_List_Identifier"))) {
                                    litem = new JSONObject();
                                    litem.put("Employee_Development_Assessment_List_Name", ihmap.get("Employee_Development_Assessment_List_Name"));
                                    litem.put("Category_Name", ihmap.get("Category_Name"));
                                    litem.put("Rating_Option_Code", selectedMap.get(ihmap.get("Employee_Development_Assessment_List_Identifier")));
                                    // Looks up the chosen code among the rating options to add its
                                    // name and weight. With no match, neither is added and the
                                    // total does not change.
                                    for (HashMap<String, String> rhmap : ratingList) {
                                        if (selectedMap.get(ihmap.get("Employee_Development_Assessment_List_Identifier"))
                                                .equalsIgnoreCase(rhmap.get("Rating_Option_Code"))) {
                                            litem.put("Rating_Option_Name", rhmap.get("Rating_Option_Name"));
                                            litem.put("Rating_Option_Weight", rhmap.get("Rating_Option_Weight"));

                                            if (Utils.isDouble(convertNullToZerp(rhmap.get("Rating_Option_Weight")))) {
                                                totVal += Double.valueOf(convertNullToZerp(rhmap.get("Rating_Option_Weight")));
                                            }

                                            break;
                                        }
                                    }

                                    //set if the value is available in the itemlineid
                                    if (ihmap.containsKey("Employee_Development_Assessment_Line_Item_Identifier")) {
                                        litem.put("Employee_Development_Assessment_Line_Item_Identifier",
                                                Integer.valueOf(ihmap.get("Employee_Development_Assessment_Line_Item_Identifier")));
                                    }

                                    litem.put("Maximum_Value", maxVal);
                                    items.put(litem);
                                }
                            }
                        }

                    }
                }

                //mark the remaining line items as deleted
                for (HashMap<String, String> chmap : remainingItems) {
                    // Each entry still in remainingItems was not matched above, so it goes out with only
                    // its identifier and Delete_Indicator 1. This runs only when catlist is not
                    // null and after the matching loop; run earlier, it would delete items that
                    // are still rated.
                    litem = new JSONObject();
                    litem.put("Employee_Development_Assessment_Line_Item_Identifier", chmap.get("Employee_Development_Assessment_Line_Item_Identifier"));
                    litem.put("Delete_Indicator", 1);
                    items.put(litem);
                }
            }

            //assign the value
            jobject.put("Total_Rating_Option_Value", totVal);
            // An empty item list stops the submit with a toast. Delete entries also count, so a
            // body holding only deletions is still sent.
            if (items.length() > 0) {
                jobject.put("Line_Item", items);
            } else {
                Utils.showToast(getActivity(), "Select At Least One Rating For One Category");
                return;
            }

            HashMap<String, String> hmap = new HashMap<String, String>();
            // The URL carries the activity log parameters built by userActivityLogUrl for this
            // screen and action.
            hmap.put("url", Constant.URL + "employee_assessment?"
                    + userActivityLogUrl(pref.getUserId(), "Staff_Teacher Management", "Update Employee Assessment"));
            hmap.put("body", jobject.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, hmap,
                    true, getString(R.string.loading), new AsyncTaskCompleteListener() {

                @Override
                public void onSuccess(String succMsg) {
                    // After a success alert, the fragment leaves the back stack. On failure, the
                    // error alert is shown and the screen keeps its input.
                    displaySuccessAlert(succMsg);
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onFailed(String error) {
                    displayErrorAlert(error);
                }
            });

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the two values only when an assessment was loaded. onCreateView reads the saved state
     * before the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (empMap.size() > 0) {
            outState.putSerializable("employeeMap", empMap);
            outState.putSerializable("itemList", itemList);
        }
    }

    /**
     * Emptying the static caches makes the next instance fetch again. Otherwise getEvaluation
     * would reuse the previous assessment's evaluation types.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        listOfEvaluations.clear();
        mapOfCategories.clear();
        mapOfRatings.clear();
    }
}
