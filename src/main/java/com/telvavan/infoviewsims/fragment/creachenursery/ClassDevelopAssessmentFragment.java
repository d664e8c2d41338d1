/*
 * Records one development assessment for a whole classroom. The teacher picks a school term,
 * classroom, development category, category list item and assessment type, rates each student with
 * one rating code and can add a comment, and the result is posted as a single JSON body. Picking a
 * classroom starts a category request, loads students from the Student cache and starts a rating
 * request. Picking a category fetches its list items, and setData builds one row per student with
 * a radio group of rating codes, which submit reads back by row index. Selections are kept as
 * index fields, where -1 means none, and identifier fields, where 0 means none.
 */
package com.telvavan.infoviewsims.fragment.creachenursery;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.CrecheCommentFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SelectDropDownItemDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolTerm;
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
 * Students are kept in two parallel lists, listofStudents and arrStudent, and radio buttons follow
 * the order of listOfRating. Row i, student i and button j must therefore match across lists, so
 * anything that reorders one list must reorder the others the same way.
 */
public class ClassDevelopAssessmentFragment extends BaseFragment {
    /**
     * Each AutoCompleteTextView serves as a dropdown. Its text is the current selection, and the
     * index fields are derived from that text by looking it up in the matching name list.
     */
    private AutoCompleteTextView spnPeriod, spnClassroom, spnCategory, spnCategoryList, spSchoolTerm;
    private LinearLayout llItems;
    private LinearLayout lldates, llRating;
    private EditText etStartDate, etEndDate, etRecordDate;
    private UserPreference pref;
    /**
     * Maps holding Classroom_Name and Classroom_Identifier, sorted by name and parallel with
     * listClassroom, so classroomIndex addresses both lists.
     */
    private ArrayList<HashMap<String, String>> listofClassRoom = new ArrayList<>();
    /**
     * A copy of ClassRoom.listOfClassroom taken when the fragment is built. setClassTermFilter
     * falls back to it when a term has no classroom mapping.
     */
    private ArrayList<HashMap<String, String>> masterListofTermClass = new ArrayList<>(ClassRoom.listOfClassroom);
    /**
     * Holds one entry per distinct Development_Category_Identifier, limited to rows with an empty
     * Course_Identifier. Its order matches the category dropdown, so categoryIndex addresses it
     * directly.
     */
    private ArrayList<HashMap<String, String>> listofDevCategory = new ArrayList<>();
    /**
     * Items of the selected category, parallel with listAssessment, the visible values.
     * categoryListIndex addresses both lists.
     */
    private ArrayList<HashMap<String, String>> listofAssessment = new ArrayList<>();
    /**
     * Active assessment types from the server. Their names feed spnPeriod, whose text is sent as
     * Assessment_Type.
     */
    private ArrayList<HashMap<String, String>> listOfAssessmentTypes = new ArrayList<>();
    /**
     * Holds only the Assessment-type rating options. Each student row gets one radio button per
     * entry in this order, so the checked child index selects the rating to send.
     */
    private ArrayList<HashMap<String, String>> listOfRating = new ArrayList<>();
    /**
     * Student rows as maps, parallel with arrStudent, which holds the comments. Both lists are
     * sorted with the same key in setData.
     */
    private ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>();
    /**
     * Term maps carrying Begin_Date, End_Date and School_Term_Identifier, parallel with listTerm
     * names.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    private ArrayList<Student> arrStudent = new ArrayList<Student>();

    /**
     * Resource arrays whose element 0 is used as the toast text for a missing category or
     * assessment type.
     */
    private String[] strClass, strDevCate, strAssType;
    private List<String> listAssessment = new ArrayList<>();
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listTerm = new ArrayList<>(SchoolTerm.listSchoolTerm);
    int schoolTermId;
    int classId = 0;
    /**
     * Selection state shared by the listeners and submit. Index fields use -1 for no selection,
     * and identifier fields use 0 for none.
     */
    int devId = 0, cateId = 0, classroomIndex = -1, categoryIndex = -1, categoryListIndex = -1, periodIndex = -1;
    /**
     * Bounds of the selected term, copied from listOfSchoolTerm. submit uses them as the date
     * range when the assessment type is a final one.
     */
    private String currentTermStart = " ", currentTermEnd = " ";
    ImageView imgPeriod;
    /**
     * Kept so setCategory can detach the previous watcher before adding a new one. Without this,
     * every category reload would stack another watcher, and each one would call getAssessment.
     */
    private TextWatcher categoryWatcher;
    /**
     * Shared by the action buttons. Submit passes 2, which leaves the screen after a successful
     * post, and add-new passes 1, which resets part of the form and stays.
     */
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btncancel:
                    back();
                    break;
                case R.id.btnsubmit:
                    submit(2);
                    break;
                case R.id.btnaddnew:
                    submit(1);
                    break;
            }
        }
    };

    /**
     * Creates the fragment with the given arguments bundle attached.
     */
    public static ClassDevelopAssessmentFragment getInstance(Bundle bundle) {
        ClassDevelopAssessmentFragment f = new ClassDevelopAssessmentFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Runs after onCreateView, so initUI has already filled listClassroom and listofClassRoom from
     * the cache by the time the guided path looks up a classroom name.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // In a guided report without the toggle, the classroom is preselected by name. This
        // repeats the reset-and-load steps of the classroom click listener.
        if (GuidedReport.isGuidedReport && !GuidedReportToggle.isGuidedToggle) {

            spnClassroom.setText(GuidedReport.strClassName);
            listofAssessment.clear();
            listAssessment.clear();
            // The guided classroom name must appear in listClassroom. If it does not, indexOf
            // returns -1 and the following get throws.
            classroomIndex = listClassroom.indexOf(spnClassroom.getText().toString());
            classId = Integer.parseInt(listofClassRoom.get(classroomIndex).get("Classroom_Identifier"));
            listofDevCategory.clear();
            llItems.removeAllViews();
            categoryIndex = -1;
            cateId = 0;
            spnCategory.setText("");
            categoryListIndex = -1;
            spnCategoryList.setText("");
            devId = 0;
            classId = Integer.parseInt(listofClassRoom.get(classroomIndex).get("Classroom_Identifier"));
            String classRoomId = listofClassRoom.get(classroomIndex).get("Classroom_Identifier");
            // The category and rating requests are asynchronous, but students load synchronously
            // from the cache. The rating response therefore redraws the rows once ratings are
            // known.
            getDevelopmentCategory();
            getStudentsByClassRoom();
            getRating(classRoomId);
        }
        // Expects a GuidedReportToggle with id guideFrag in this fragment's child layout, and
        // passes it the screen title.
        guideReportToggle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.childdevelopassefragment, container, false);
        initUI(view);
        return view;
    }


    /**
     * Binds views and listeners, then loads classrooms and school terms. All later listeners
     * depend on these fields being set.
     */
    private void initUI(View v) {
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.classdevelopmentassessment));
        spnClassroom = (AutoCompleteTextView) v.findViewById(R.id.spclassroom);
        spnCategory = (AutoCompleteTextView) v.findViewById(R.id.spcategory);
        spnCategoryList = (AutoCompleteTextView) v.findViewById(R.id.spcategorylist);
        imgPeriod = (ImageView) v.findViewById(R.id.imgperiod);
        spnPeriod = (AutoCompleteTextView) v.findViewById(R.id.spperiod);
        spSchoolTerm = (AutoCompleteTextView) v.findViewById(R.id.spschoolterm);

        ImageView imgC = (ImageView) v.findViewById(R.id.imgclassroom);
        ImageView imgCat = (ImageView) v.findViewById(R.id.imgcategory);
        ImageView imgCatList = (ImageView) v.findViewById(R.id.imgcategorylist);
        ImageView imgSchoolTerm = (ImageView) v.findViewById(R.id.imgschoolterm);

        // The term dropdown gets listTerm for filtering. The other four dropdowns get adapters
        // later, once their data arrives.
        setDropdown(spnPeriod, imgPeriod);
        setDropdown(spnClassroom, imgC);
        setDropdown(spnCategory, imgCat);
        setDropdown(spnCategoryList, imgCatList);
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);

        // Lists the current category names in the dropdown dialog. The dialog reads its items from
        // the static listOfItems, so that field must be set before show.
        imgCat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectDropDownItemDialog dialog = new SelectDropDownItemDialog();
                List<String> temp = new ArrayList<>();
                for (HashMap<String, String> hashMap : listofDevCategory) {
                    temp.add(hashMap.get("Development_Category_Name"));
                }
                // Text set into spnCategory that exactly matches a category name is handled by the
                // watcher registered in setCategory.
                SelectDropDownItemDialog.listOfItems = temp;
                dialog.setDropDownToDisplay(spnCategory);
                dialog.show(getChildFragmentManager(), null);
            }
        });

        // Lists the values of the selected category's items. No watcher is attached to
        // spnCategoryList, and submit resolves devId from its text.
        imgCatList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectDropDownItemDialog dialog = new SelectDropDownItemDialog();
                List<String> temp = new ArrayList<>();
                for (int i = 0; i < listofAssessment.size(); i++) {
                    temp.add(listofAssessment.get(i).get("Development_Category_List_Value"));
                }
                SelectDropDownItemDialog.listOfItems = temp;
                dialog.setDropDownToDisplay(spnCategoryList);
                dialog.show(getChildFragmentManager(), null);
            }
        });

        lldates = (LinearLayout) v.findViewById(R.id.lldates);
        // Loaded once here. strDevCate[0] and strAssType[0] serve as validation messages in submit
        // and the row comment icons.
        strClass = getResources().getStringArray(R.array.classroom);
        strDevCate = getResources().getStringArray(R.array.selectcategory);
        strAssType = getResources().getStringArray(R.array.crecheassessmenttype);

        etStartDate = (EditText) v.findViewById(R.id.edtstartdate);
        etEndDate = (EditText) v.findViewById(R.id.edtenddate);
        etRecordDate = (EditText) v.findViewById(R.id.etassementdate);

        llRating = (LinearLayout) v.findViewById(R.id.llrating);

        //buttons
        v.findViewById(R.id.btnaddnew).setOnClickListener(mBtnClickListener);
        v.findViewById(R.id.btnsubmit).setOnClickListener(mBtnClickListener);

        // All three calendar icons share one listener, which picks the target EditText by the
        // clicked icon's id.
        v.findViewById(R.id.imgrecorddate).setOnClickListener(mShowDatePicker);
        v.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePicker);
        v.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePicker);
        llItems = (LinearLayout) v.findViewById(R.id.layoutforitems);
        // The classroom list is built before the term adapter. The term click later replaces that
        // classroom list through setClassTermFilter.
        getClassRooomList();
        getSchoolTerm();

    }

    /**
     * Sets the guide fragment's title field to this screen's title.
     */
    private void guideReportToggle() {
        GuidedReportToggle toggle = (GuidedReportToggle) getChildFragmentManager()
                .findFragmentById(R.id.guideFrag);
        toggle.UItitle = getString(R.string.classdevelopmentassessment);

    }

    /**
     * Opens a past-date picker that writes into the EditText matching the clicked icon. An unknown
     * id falls through and shows a picker with no target set.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PastDatePickerDialog myNewFragment = new PastDatePickerDialog();
            switch (v.getId()) {
                case R.id.imgenddate:
                    myNewFragment.setEditTextToDisplay(etEndDate);
                    break;
                case R.id.imgstartdate:
                    myNewFragment.setEditTextToDisplay(etStartDate);
                    break;
                case R.id.imgrecorddate:
                    myNewFragment.setEditTextToDisplay(etRecordDate);
                    break;
            }
            myNewFragment.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Builds the classroom dropdown from the cached JSON and then requests the school's assessment
     * types. Both steps sit in one try, so a parse failure of the cache also skips the assessment
     * type request.
     */
    private void getClassRooomList() {
        try {
            listofClassRoom.clear();
            listClassroom.clear();
            // The cache string must be a JSON array. An empty or non-array value throws here and
            // lands in the outer catch.
            JSONArray objAry = new JSONArray(pref.getClassroomCache());
            for (int i = 0; i < objAry.length(); i++) {
                JSONObject obj = objAry.optJSONObject(i);
                HashMap<String, String> objHash = new HashMap<String, String>();
                objHash.put("Classroom_Name", obj.optString("Classroom_Name"));
                objHash.put("Classroom_Identifier", obj.optString("Classroom_Identifier"));
                listofClassRoom.add(objHash);
            }
            if (listofClassRoom.size() > 0) {
                // Sorts by name with String.compareTo, which is case-sensitive. For example,
                // "Blue" sorts before "apple" because uppercase letters order first.
                Collections.sort(listofClassRoom, new Comparator<HashMap<String, String>>() {
                    public int compare(HashMap<String, String> first, HashMap<String, String> second) {
                        return first.get("Classroom_Name").compareTo(second.get("Classroom_Name"));
                    }
                });
                for (int i = 0; i < listofClassRoom.size(); i++) {
                    HashMap<String, String> hash = listofClassRoom.get(i);
                    listClassroom.add(hash.get("Classroom_Name"));
                }

                if (listClassroom.size() > 0) {
                    spnClassroom.setAdapter(spinnerAdap2(listClassroom));

                    // Restores a classroom when classId is already set, for example when the view
                    // is rebuilt while the fragment keeps its fields. It runs the same loads as a
                    // manual pick.
                    if (classId > 0) {
                        for (int j = 0; j < listofClassRoom.size(); j++) {
                            if (classId == Integer.parseInt(listofClassRoom.get(j).get("Classroom_Identifier"))) {
                                spnClassroom.setText(listClassroom.get(j));
                                classroomIndex = j;
                                listofDevCategory.clear();
                                llItems.removeAllViews();
                                spnCategory.setHint(getString(R.string.select_category));
                                String classRoomId = listofClassRoom.get(classroomIndex).get("Classroom_Identifier");
                                getDevelopmentCategory();
                                getStudentsByClassRoom();
                                getRating(classRoomId);
                                break;
                            }
                        }
                    }
                    spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View arg1, int pos, long arg3) {
                            listofAssessment.clear();
                            listAssessment.clear();
                            // The index comes from the displayed text rather than pos, because pos
                            // counts positions in the possibly filtered adapter, not in
                            // listClassroom.
                            classroomIndex = listClassroom.indexOf(spnClassroom.getText().toString());
                            classId = Integer.parseInt(listofClassRoom.get(classroomIndex).get("Classroom_Identifier"));
                            listofDevCategory.clear();
                            llItems.removeAllViews();
                            // Changing classroom clears everything chosen below it: category,
                            // category item and the rendered student rows.
                            categoryIndex = -1;
                            cateId = 0;
                            spnCategory.setText("");
                            categoryListIndex = -1;
                            spnCategoryList.setText("");
                            devId = 0;
                            classId = Integer.parseInt(listofClassRoom.get(classroomIndex).get("Classroom_Identifier"));
                            String classRoomId = listofClassRoom.get(classroomIndex).get("Classroom_Identifier");
                            getDevelopmentCategory();
                            getStudentsByClassRoom();
                            getRating(classRoomId);
                        }
                    });

                }
            }


            // Asynchronous request. Its callback fills spnPeriod and handles the
            // final-versus-dated visibility of the date fields.
            final HashMap<String, String> apimap = new HashMap<String, String>();
            apimap.put("url", Constant.URL + "child/child_assessment_type?school_id=" + pref.getSchoolId());
            ParseController pc = new ParseController(getActivity(), ParseController.HttpMethod.GET, apimap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HashMap<String, String> hash = new HashMap<String, String>();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Only entries whose Type_Status is non-null and equals "Active",
                                // ignoring case, become selectable.
                                if (!jsonObject.isNull("Type_Status")) {
                                    if (jsonObject.getString("Type_Status").equalsIgnoreCase("Active")) {
                                        hash.put("Type_Identifier", jsonObject.getString("Child_Assessment_Type_List_Identifier"));
                                        hash.put("Name", jsonObject.getString("Type_Name"));
                                        hash.put("Final_Report_Indicator", jsonObject.getString("Final_Report_Indicator"));
                                        listOfAssessmentTypes.add(hash);
                                    }
                                }
                            }
                            List<String> temp = new ArrayList<>();
                            for (HashMap<String, String> hashMap : listOfAssessmentTypes) {
                                temp.add(hashMap.get("Name"));
                            }
                            List<String> listAssType = new ArrayList<>(temp);
                            spnPeriod.setAdapter(spinnerAdap2(temp));
                            // Sets periodIndex from the current text. With empty text this is
                            // normally -1, which submit rejects.
                            periodIndex = listAssType.indexOf(spnPeriod.getText().toString());
                            spnPeriod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    periodIndex = listAssType.indexOf(spnPeriod.getText().toString());
                                    // A case-insensitive "final" anywhere in the name hides the
                                    // date range, because submit then sends the term's own bounds.
                                    // For example, "Final Report" hides it and "Mid Term" shows
                                    // it.
                                    if (spnPeriod.getText().toString().toLowerCase().contains("final")) {
                                        lldates.setVisibility(View.GONE);
                                    } else {
                                        lldates.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        } else {
                            // Fires only when the server returns an empty array. Entries that are
                            // all inactive leave an empty dropdown without this message.
                            displayMessage("Sorry, no assessment type set for school");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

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
     * Clears the rows, then reads the class's students from the Student cache by the current
     * classId.
     */
    private void getStudentsByClassRoom() {
        llItems.removeAllViews();
        chkResponseStudentList(Student.getStudentClassroom(String.valueOf(classId)));
    }


    /**
     * Parses student JSON into the two parallel lists and renders them. Only the first name, last
     * name and comment are copied onto each Student.
     */
    private void chkResponseStudentList(String response) {
        try {
            JSONArray objArr = new JSONArray(response);
            listofStudents.clear();
            // A fresh list is assigned, so Student objects already handed to a comment dialog are
            // not the ones edited afterwards.
            arrStudent = new ArrayList<Student>();
            arrStudent.clear();
            if (objArr.length() > 0) {
                for (int i = 0; i < objArr.length(); i++) {

                    JSONObject obj = objArr.optJSONObject(i);
                    HashMap<String, String> objHash = new HashMap<String, String>();

                    objHash.put("Classroom_Name", obj.optString("Classroom_Name"));
                    objHash.put("Student_Identifier", obj.optString("Student_Identifier"));
                    objHash.put("Frist_Name", obj.optString("Frist_Name"));
                    objHash.put("Last_Name", obj.optString("Last_Name"));
                    objHash.put("Middle_Name", obj.optString("Middle_Name"));
                    objHash.put("Last_Name", obj.optString("Last_Name"));
                    objHash.put("Mobile_Phone_Number_1", obj.optString("Mobile_Phone_Number_1"));
                    objHash.put("Email_Address_1", obj.optString("Email_Address_1"));
                    objHash.put("Gender", obj.optString("Gender"));
                    objHash.put("Date_Of_Birth", obj.optString("Date_Of_Birth"));
                    objHash.put("Legal_Guardian_Relationship", obj.optString("Legal_Guardian_Relationship"));
                    objHash.put("Person_Identifier", obj.optString("Person_Identifier"));
                    objHash.put("Classroom_Identifier", obj.optString("Classroom_Identifier"));
                    objHash.put("Status", obj.optString("Status"));
                    objHash.put("Created_By", obj.optString("Created_By"));
                    objHash.put("Created_Datetime", obj.optString("Created_Datetime"));
                    objHash.put("Updated_By", obj.optString("Updated_By"));
                    objHash.put("Updated_Datetime", obj.optString("Updated_Datetime"));
                    objHash.put("Legal_Guardian_Identifier", obj.optString("Legal_Guardian_Identifier"));
                    objHash.put("Course_Identifier", obj.optString("Course_Identifier"));
                    objHash.put("Sport_Interest", obj.optString("Sport_Interest"));
                    objHash.put("Music_Interest", obj.optString("Music_Interest"));
                    objHash.put("Other_Interest_1", obj.optString("Other_Interest_1"));
                    objHash.put("Other_Interest_2", obj.optString("Other_Interest_2"));
                    objHash.put("Health_Needs", obj.optString("Health_Needs"));
                    objHash.put("Health_Needs_Detail", obj.optString("Health_Needs_Detail"));
                    objHash.put("Student_Image", obj.optString("Student_Image"));

                    Student s = new Student();
                    // Starts every comment as a single space. That value is sent as
                    // Teacher_Comment for students whose comment was never edited.
                    s.setComment(" ");
                    // getString throws when a name key is absent. That ends the loop in the catch,
                    // so setData is not called for that response.
                    s.setFrist_Name(obj.getString("Frist_Name"));
                    s.setLast_Name(obj.getString("Last_Name"));

                    arrStudent.add(s);

                    listofStudents.add(objHash);

                }
                // Rows are drawn only for a non-empty list. With no students, llItems simply stays
                // empty because getStudentsByClassRoom already cleared it.
                setData();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetches all category rows for the classroom. setCategory reduces them to one entry per
     * category.
     */
    private void getDevelopmentCategory() {
        HashMap<String, String> apimap = new HashMap<String, String>();
        apimap.put("url", Constant.URL + "child/development_category?class_id=" + classId);
        ParseController pc = new ParseController(getActivity(), ParseController.HttpMethod.GET, apimap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                setCategory(result);
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /**
     * The response has one row per category item, so categories repeat. They are deduplicated by
     * Development_Category_Identifier, keeping the first kept row's fields.
     */
    private void setCategory(String response) {
        try {
            listofDevCategory.clear();
            JSONArray objAry = new JSONArray(response);
            // The toast only informs. Processing continues and simply finds nothing to add.
            if (objAry.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.no_category));
            }

            for (int i = 0; i < objAry.length(); i++) {
                JSONObject object = objAry.optJSONObject(i);
                HashMap<String, String> hash = new HashMap<String, String>();

                // iscontain checks only rows already kept. A row skipped for having a course
                // identifier does not block a later row of the same category that has none.
                if (!iscontain(listofDevCategory, object.optString("Development_Category_Identifier"))) {
                    hash.put("Development_Category_List_Identifier", object.optString("Development_Category_List_Identifier"));
                    hash.put("Development_Category_List_Value", object.optString("Development_Category_List_Value"));
                    hash.put("Development_Category_Identifier", object.optString("Development_Category_Identifier"));
                    hash.put("Development_Category_Name", object.optString("Development_Category_Name"));

                    // Keeps only rows whose Course_Identifier text is empty after trimming. A
                    // missing key makes getString throw, which aborts the whole parse.
                    if (getText(object.getString("Course_Identifier")).trim().length() == 0) {
                        listofDevCategory.add(hash);
                    }
                }
            }

            if (listofDevCategory.size() > 0) {

                List<String> temp = new ArrayList<>();
                for (HashMap<String, String> hashMap : listofDevCategory) {
                    temp.add(hashMap.get("Development_Category_Name"));
                }
                List<String> listCategory = new ArrayList<>(temp);
                spnCategory.setAdapter(spinnerAdap2(temp));

                // When cateId survives from an earlier selection, the category text is restored
                // and its items are fetched again. categoryIndex itself is not reset here.
                if (cateId > 0) {
                    for (int j = 0; j < listofDevCategory.size(); j++) {
                        if (cateId == Integer.parseInt(listofDevCategory.get(j).get("Development_Category_Identifier"))) {
                            spnCategory.setText(listCategory.get(j));
                            getAssessment(Integer.toString(cateId));
                            break;
                        }
                    }
                }
                spnCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adap, View arg1,
                                            int pos, long arg3) {
                        // As with classrooms, the index is looked up from the displayed text, not
                        // from the filtered position.
                        categoryIndex = listCategory.indexOf(spnCategory.getText().toString());
                        // A new category invalidates the chosen item, so devId and the item text
                        // are cleared before the new items load.
                        listofAssessment.clear();
                        listAssessment.clear();
                        devId = 0;
                        spnCategoryList.setText("");
                        categoryListIndex = -1;
                        if (categoryIndex != -1) {
                            HashMap<String, String> st = listofDevCategory.get(categoryIndex);
                            String devCatId = st.get("Development_Category_Identifier");

                            cateId = Integer.parseInt(devCatId);
                            getAssessment(devCatId);
                        }
                    }
                });
                // Removes the watcher from the previous load, so one text change triggers at most
                // one fetch from this method's watchers.
                if (categoryWatcher != null) {
                    spnCategory.removeTextChangedListener(categoryWatcher);
                }
                categoryWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Reacts only when the full text equals a category name. Partial typing
                        // such as "Lan" for "Language" does nothing.
                        if (listCategory.contains(s.toString())) {
                            categoryIndex = listCategory.indexOf(spnCategory.getText().toString());
                            listofAssessment.clear();
                            listAssessment.clear();
                            devId = 0;
                            spnCategoryList.setText("");
                            categoryListIndex = -1;
                            if (categoryIndex != -1) {
                                HashMap<String, String> st = listofDevCategory.get(categoryIndex);
                                String devCatId = st.get("Development_Category_Identifier");

                                cateId = Integer.parseInt(devCatId);
                                getAssessment(devCatId);
                            }
                        }
                    }
                };
                spnCategory.addTextChangedListener(categoryWatcher);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the category endpoint with category_id to get just that category's items. The result
     * fills listofAssessment and listAssessment.
     */
    private void getAssessment(String catid) {
        HashMap<String, String> apimap = new HashMap<String, String>();
        apimap.put("url", Constant.URL + "child/development_category?class_id=" + classId + "&category_id=" + catid);
        ParseController pc = new ParseController(getActivity(), ParseController.HttpMethod.GET, apimap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {

                    JSONArray objArr = new JSONArray(result);
                    listofAssessment.clear();
                    listAssessment.clear();
                    for (int j = 0; j < objArr.length(); j++) {
                        JSONObject obj = objArr.getJSONObject(j);
                        HashMap<String, String> objhash = new HashMap<String, String>();
                        objhash.put("Development_Category_List_Identifier", obj.getString("Development_Category_List_Identifier"));
                        objhash.put("Development_Category_List_Value", obj.getString("Development_Category_List_Value"));
                        objhash.put("Development_Category_Identifier", obj.getString("Development_Category_Identifier"));
                        objhash.put("Development_Category_Name", obj.getString("Development_Category_Name"));
                        listofAssessment.add(objhash);
                    }

                    if (listofAssessment.size() > 0) {
                        for (int i = 0; i < listofAssessment.size(); i++) {
                            HashMap<String, String> st = listofAssessment.get(i);
                            listAssessment.add(st.get("Development_Category_List_Value"));
                        }
                        // Re-resolves the item from text still in spnCategoryList. This lets a
                        // restored selection regain its devId after items reload.
                        categoryListIndex = listAssessment.indexOf(spnCategoryList.getText().toString());
                        if (categoryListIndex > -1) {
                            // With no category index, this returns before the adapter and listener
                            // are attached, so the item dropdown keeps its previous adapter.
                            if (categoryIndex == -1)
                                return;
                            HashMap<String, String> st = listofAssessment.get(categoryListIndex);
                            devId = Integer.parseInt(st.get("Development_Category_List_Identifier"));
                        }

                        spnCategoryList.setAdapter(spinnerAdap2(listAssessment));

                        spnCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> adap, View arg1,
                                                    int pos, long arg3) {
                                // Every pick first clears devId. It is only set again when a
                                // category is selected, otherwise a toast asks for one.
                                devId = 0;
                                // An emptied category box counts as no category, even if
                                // categoryIndex still holds an old value.
                                if (spnCategory.getText().length() <= 0)
                                    categoryIndex = -1;
                                if (categoryIndex > -1) {
                                    categoryListIndex = listAssessment.indexOf(spnCategoryList.getText().toString());
                                    HashMap<String, String> st = listofAssessment.get(categoryListIndex);
                                    devId = Integer.parseInt(st.get("Development_Category_List_Identifier"));
                                } else
                                    Utils.showToast(getActivity(), strDevCate[0]);
                            }
                        });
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

    /**
     * Loads the rating legend and the options used for radio buttons. It clears both first, so
     * rows drawn in the meantime have no buttons.
     */
    private void getRating(String cid) {

        llRating.removeAllViews();
        listOfRating.clear();
        HashMap<String, String> apimap = new HashMap<String, String>();
        String url = Constant.URL + "child/development_rating?school_id=" + pref.getSchoolId();
        // class_id is appended only for a non-blank id, otherwise the request covers the whole
        // school.
        if (cid.trim().length() > 0) {
            url = url + "&class_id=" + cid;
        }
        apimap.put("url", url);
        listOfRating.clear();

        ParseController pc = new ParseController(getActivity(), ParseController.HttpMethod.GET, apimap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {

                    JSONArray objArr = new JSONArray(result);
                    listOfRating.clear();
                    List<String> leftcontainer = new ArrayList<>();
                    List<String> rightcontainer = new ArrayList<>();

                    LayoutInflater lf = LayoutInflater.from(getActivity());

                    for (int i = 0; i < objArr.length(); i++) {
                        JSONObject obj = objArr.getJSONObject(i);
                        HashMap<String, String> objHash = new HashMap<String, String>();
                        objHash.put("Rating_Option_Identifier", obj.getString("Rating_Option_Identifier"));
                        objHash.put("Rating_Option_Code", obj.getString("Rating_Option_Code"));
                        objHash.put("Rating_Option_Name", obj.getString("Rating_Option_Name"));
                        objHash.put("Rating_Option_Type", obj.getString("Rating_Option_Type"));

                        String type = getText(objHash.get("Rating_Option_Type"));
                        // Only options of type "Assessment", ignoring case, are kept. The other
                        // types appear neither in the legend nor as buttons.
                        if (type.equalsIgnoreCase("Assessment")) {
                            listOfRating.add(objHash);

                            // Kept options alternate between the legend columns by their index in
                            // listOfRating. Indices 0, 2 and 4 go left, and 1 and 3 go right.
                            if ((listOfRating.size() - 1) % 2 == 0) {
                                String temp = obj.getString("Rating_Option_Code") + " = " + obj.getString("Rating_Option_Name");

                                leftcontainer.add(temp);
                            } else {
                                String temp = obj.getString("Rating_Option_Code") + " = " + obj.getString("Rating_Option_Name");

                                rightcontainer.add(temp);
                            }
                        }

                    }

                    // One legend row per left entry, with the right entry beside it when there is
                    // one. For example, five options give three rows, and the third row's right
                    // side stays empty.
                    for (int j = 0; j < leftcontainer.size(); j++) {
                        View child = lf.inflate(R.layout.rowrating, llRating, false);
                        TextView tv1 = (TextView) child.findViewById(R.id.tv1);
                        TextView tv2 = (TextView) child.findViewById(R.id.tv2);
                        tv1.setText("");
                        tv2.setText("");
                        tv1.setText(leftcontainer.get(j));
                        if (rightcontainer.size() > j) {
                            tv2.setText(rightcontainer.get(j));
                        }
                        llRating.addView(child);
                    }

                    // Redraws the student rows so each one gets radio buttons for the ratings just
                    // loaded.
                    if (listofStudents.size() > 0)
                        setData();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {

            }
        });
    }

    /**
     * Renders one row per student, each holding a name, a comment icon and a radio group of rating
     * codes. Row order is the order that submit and the comment dialog rely on.
     */
    private void setData() {
        llItems.removeAllViews();
        if (listofStudents == null || listofStudents.size() == 0) {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
        } else {
            // Both lists are sorted by the lowercased last name taken from the same JSON field.
            // Collections.sort is stable, so students with equal last names keep the same relative
            // order in both lists, and index i stays aligned.
            Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {
                public int compare(HashMap<String, String> first, HashMap<String, String> second) {
                    return first.get("Last_Name").toLowerCase().compareTo(second.get("Last_Name").toLowerCase());
                }
            });

            Collections.sort(arrStudent, new Comparator<Student>() {
                public int compare(Student first, Student second) {
                    String st = first.getLast_Name().toLowerCase();
                    String nd = second.getLast_Name().toLowerCase();
                    return st.compareTo(nd);
                }
            });

            LayoutInflater lf = LayoutInflater.from(getActivity());
            for (int i = 0; i < listofStudents.size(); i++) {
                HashMap<String, String> hashMap = listofStudents.get(i);
                View v = lf.inflate(R.layout.rowchilddevelopassessment, llItems, false);
                TextView tvStudentName = (TextView) v.findViewById(R.id.tvstudentname);

                LinearLayout llRatings = (LinearLayout) v.findViewById(R.id.llratings);
                ImageView img = (ImageView) v.findViewById(R.id.imgcomment);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Comments need a selected category, because the remark list URL is built
                        // from that category's identifier.
                        if (categoryIndex <= -1) {
                            Utils.showToast(getActivity(), strDevCate[0]);
                        } else {
                            String devCatId = listofDevCategory.get(categoryIndex).get("Development_Category_Identifier");
                            // the row view carries the student position as its tag
                            int pos = (int) v.getTag();
                            showComments(Constant.URL + "development_remark_list?dev_cat_id=" + devCatId, pos);
                        }
                    }
                });

                // The group's tag "rbg" + i is how submit finds it again in row i. RadioGroup
                // generates ids for child buttons added without one, which getCheckedRadioButtonId
                // relies on.
                RadioGroup rbg = new RadioGroup(getActivity());
                rbg.setId(i);
                rbg.setTag("rbg" + i);
                rbg.setOrientation(LinearLayout.HORIZONTAL);
                // Buttons follow listOfRating order, so button j stands for listOfRating entry j.
                for (int j = 0; j < listOfRating.size(); j++) {
                    HashMap<String, String> st = listOfRating.get(j);
                    RadioButton rb = new RadioButton(getActivity());
                    rb.setTag("rb" + j);
                    rb.setText(st.get("Rating_Option_Code"));
                    rb.setTextColor(Color.BLACK);
                    rbg.addView(rb);
                }

                llRatings.addView(rbg);
                // Shows the name as last, first, middle, each passed through getText.
                tvStudentName.setText(getText(hashMap.get("Last_Name"))
                        + " " + getText(hashMap.get("Frist_Name"))
                        + " " + getText(hashMap.get("Middle_Name")));
                // The tag stores the row's position, which equals the student's index in both
                // sorted lists.
                v.setTag(i);
                llItems.addView(v);
            }
        }

    }

    /**
     * Opens the comment dialog for one student. The dialog returns its result to onActivityResult
     * with request code 101, carrying the position passed here.
     */
    private void showComments(String url, int pos) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("student");
        // Removes any dialog still shown under the tag "student", so only one comment dialog is
        // active at a time.
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        Student student = arrStudent.get(pos);
        CrecheCommentFragment f = CrecheCommentFragment.newInstance();
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putInt("position", pos);
        b.putSerializable("student", student);
        // Passes the current comment separately, so the dialog can show the text already stored
        // for this student.
        b.putSerializable("comment", student.getComment());
        f.setArguments(b);
        f.setTargetFragment(this, 101);
        f.show(ft, "student");
    }

    /**
     * Leaves the screen by popping the activity's back stack.
     */
    private void back() {
        getActivity().getSupportFragmentManager().popBackStack();
    }


    /**
     * Validates the selections and builds one JSON assessment containing a line for each rated
     * student, then posts it. buttonid decides what happens after a successful post.
     */
    private void submit(final int buttonid) {

        int layoutLength = llItems.getChildCount();
        String recorddate = etRecordDate.getText().toString().trim();
        String assesmentValue = spnCategoryList.getText().toString();

        // An empty box invalidates the index or identifier derived from it, so stale values from
        // earlier picks cannot pass validation.
        if (spnPeriod.getText().length() <= 0)
            periodIndex = -1;

        if (spnClassroom.getText().length() <= 0) {
            classId = 0;
            classroomIndex = -1;
        }
        if (spnCategory.getText().length() <= 0) {
            categoryIndex = -1;
            cateId = 0;
        }
        if (spnCategoryList.getText().length() <= 0) {
            categoryListIndex = -1;
            devId = 0;

        } else {
            // Resolves devId from the item text whether it was picked or typed. Text not found in
            // listAssessment leaves devId at its previous value.
            if (listAssessment.contains(assesmentValue)) {
                categoryListIndex = listAssessment.indexOf(assesmentValue);
                HashMap<String, String> st = listofAssessment.get(categoryListIndex);
                devId = Integer.parseInt(st.get("Development_Category_List_Identifier"));
            }
        }

        // Checks run in a fixed order: term, classroom, category, item, rendered students, record
        // date, date format, then assessment type. Each failure shows one toast and stops.
        if (!listTerm.contains(spSchoolTerm.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.select_school_term));
            return;
        }

        if (classroomIndex <= -1) {
            Utils.showToast(getActivity(), getString(R.string.selectclassroom));
            return;
        }

        if (categoryIndex <= -1) {
            Utils.showToast(getActivity(), strDevCate[0]);
            return;
        }

        if (devId == 0) {
            Utils.showToast(getActivity(), getString(R.string.select_assessment));
            return;
        }

        // Counts rendered rows, not students with ratings. Whether any rating is chosen is checked
        // after the loop below.
        if (layoutLength == 0) {
            Utils.showToast(getActivity(), getString(R.string.selectstudent));
            return;
        }

        if (recorddate.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.record_date));
            return;
        }

        if (!Utils.chkUIDateIsValid(recorddate)) {
            Utils.showToast(getActivity(), getResources().getString(R.string.datevaliderror));
            return;
        }

        if (periodIndex <= -1) {
            Utils.showToast(getActivity(), strAssType[0]);
            return;
        }


        try {

            JSONObject mainobj = new JSONObject();
            // The term text was just confirmed to be in listTerm, so termIndex is a valid index
            // into the parallel listOfSchoolTerm.
            int termIndex = listTerm.indexOf(spSchoolTerm.getText().toString());
            currentTermStart = listOfSchoolTerm.get(termIndex).get("Begin_Date");
            currentTermEnd = listOfSchoolTerm.get(termIndex).get("End_Date");
            schoolTermId = Integer.parseInt(listOfSchoolTerm.get(termIndex).get("School_Term_Identifier"));
            HashMap<String, String> objClassHash = listofClassRoom.get(classroomIndex);
            // Takes the identifier from the currently selected classroom row, shadowing the
            // classId field.
            int classId = Integer.parseInt(objClassHash.get("Classroom_Identifier"));


            // Both dates are formatted even when the type is final and they end up unused.
            String formatStartdt = Utils.sendDateToApi(etStartDate.getText().toString().trim());
            String formatEnddt = Utils.sendDateToApi(etEndDate.getText().toString().trim());

            mainobj.put("Classroom_Identifier", classId);
            mainobj.put("School_Term_Identifier", schoolTermId);
            mainobj.put("Development_Category_List_Identifier", devId);
            mainobj.put("Assessement_Date", Utils.sendDateToApi(recorddate));
            mainobj.put("Created_By", pref.getName());
            mainobj.put("Assessment_Type", spnPeriod.getText().toString());

            // Types whose name does not contain "final" send the user's date range. Final types
            // send the selected term's bounds, converted from the stored format to the app format
            // and then to the API format.
            if (!spnPeriod.getText().toString().toLowerCase().contains("final")) {
                mainobj.put("Start_Date", formatStartdt);
                mainobj.put("End_Date", formatEnddt);
            } else {
                String formatCurrentTermStart = Utils.getFormatDateAPP(this.currentTermStart);
                String formatCurrentEndDate = Utils.getFormatDateAPP(this.currentTermEnd);
                mainobj.put("Start_Date", Utils.sendDateToApi(formatCurrentTermStart));
                mainobj.put("End_Date", Utils.sendDateToApi(formatCurrentEndDate));
            }

            JSONArray jsonArr = new JSONArray();
            // Row i's radio group has the tag "rbg" + i. With nothing checked,
            // getCheckedRadioButtonId is -1, findViewById returns null and indexOfChild gives -1,
            // so that student is skipped.
            for (int i = 0; i < layoutLength; i++) {

                View child = llItems.getChildAt(i);
                RadioGroup rbg = (RadioGroup) child.findViewWithTag("rbg" + i);

                View radioButton = child.findViewById(rbg.getCheckedRadioButtonId());
                int checkedIndex = rbg.indexOfChild(radioButton);

                if (checkedIndex >= 0) {

                    // Row index i selects the student identifier from listofStudents and the
                    // comment from arrStudent, relying on the aligned sort in setData.
                    int studenrIndex = Integer.parseInt(listofStudents.get(i).get("Student_Identifier"));
                    JSONObject object = new JSONObject();
                    object.put("Student_Identifier", studenrIndex);
                    object.put("Rating_Option_Name", listOfRating.get(checkedIndex).get("Rating_Option_Name"));
                    object.put("Rating_Option_Code", listOfRating.get(checkedIndex).get("Rating_Option_Code"));
                    object.put("Teacher_Comment", arrStudent.get(i).getComment());
                    jsonArr.put(object);
                }

            }
            // At least one student must have a rating, otherwise nothing is posted.
            if (jsonArr.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select_rating_studentt));
                return;
            }
            mainobj.put("Students", jsonArr);
            Log.d("Send Data", mainobj.toString());
            final HashMap<String, String> apimap = new HashMap<String, String>();
            apimap.put("url", Constant.URL + "child/assessment");
            apimap.put("body", mainobj.toString());
            ParseController pc = new ParseController(getActivity(), ParseController.HttpMethod.POST, apimap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        // The reply must parse as a JSON object. If it does not, the success alert
                        // is skipped and the raw result is shown as an error.
                        JSONObject jsonResponse = new JSONObject(result);
                        String msg = getString(R.string.assessment_success);
                        Utils.showAlert(getActivity(), "Success", msg);
                        // Submit leaves the screen. Add-new clears the category, item and
                        // assessment type and redraws the rows, which drops all checked ratings.
                        // Comments held in arrStudent are kept.
                        if (buttonid == 2) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else {
                            devId = 0;
                            spnCategoryList.setText("");
                            categoryListIndex = -1;
                            spnCategory.setText("");
                            categoryIndex = -1;
                            cateId = 0;
                            listofAssessment.clear();

                            periodIndex = -1;
                            spnPeriod.setText("");
                            setData();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        displayErrorAlert(result);
                    }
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
     * Fills the term dropdown. Picking a term records its bounds and identifier, then narrows the
     * classroom list.
     */
    private void getSchoolTerm() {
        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // The index comes from the chosen text, because the adapter position can refer to
                // a filtered list.
                int termIndex = listTerm.indexOf(spSchoolTerm.getText().toString());
                currentTermStart = listOfSchoolTerm.get(termIndex).get("Begin_Date");
                currentTermEnd = listOfSchoolTerm.get(termIndex).get("End_Date");
                schoolTermId = Integer.parseInt(listOfSchoolTerm.get(termIndex).get("School_Term_Identifier"));

                setClassTermFilter();
            }
        });
    }

    /**
     * Filters the classrooms by the selected term; if the term has no classroom list,
     * the master classroom list is used, and the adapter is set with the new list.
     */
    private void setClassTermFilter() {
        // Looks up the term's classrooms by its identifier in SchoolTerm.mapOfTermClassroom.
        int termIndex = listTerm.indexOf(spSchoolTerm.getText().toString());
        List list = SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(termIndex).get("School_Term_Identifier"));
        if (list != null) {
            // Replaces the listofClassRoom field itself. The classroom click listener reads the
            // field, so it sees the new list.
            listofClassRoom = new ArrayList<>(ClassRoom.filterClassroomTerm(list));
            if (list.size() > 0) {
                // Clears the classroom text only when the mapped list is non-empty, so the user
                // must pick again from the filtered choices.
                spnClassroom.setText("");
            }
        } else {
            listofClassRoom = new ArrayList<>(masterListofTermClass);
        }
        listClassroom.clear();

        for (int i = 0; i < listofClassRoom.size(); i++) {
            HashMap<String, String> pair = listofClassRoom.get(i);
            listClassroom.add(pair.get("Classroom_Name"));
        }
        spnClassroom.setAdapter(spinnerAdap2(listClassroom));
    }

    /**
     * Reports whether any kept category has this identifier, comparing case-insensitively. Stored
     * identifiers come from optString, so get never returns null here.
     */
    private boolean iscontain(List<HashMap<String, String>> listofDevCategory, String id) {
        for (HashMap<String, String> map : listofDevCategory) {
            if (map.get("Development_Category_Identifier").equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives results addressed to this fragment. For both request codes handled below, data must
     * be non-null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onactivityresult", "callling...");
        switch (requestCode) {
            case 101:
                // Result of the comment dialog. The comment is stored on the student at the
                // returned position, defaulting to 0, and is sent in the next submit.
                String strComment = data.getStringExtra("comment");
                Log.e("strComment", strComment);
                int pos = data.getIntExtra("position", 0);
                Log.e("pos", pos + "");
                Student student = arrStudent.get(pos);
                student.setComment(strComment);
                arrStudent.set(pos, student);
                break;
            case 210:
                // Request 210 sets devId from the "devid" string extra, which must parse as an
                // integer.
                devId = Integer.parseInt(data.getStringExtra("devid"));
                Log.d("data", data.getStringExtra("devname") + " = " + devId);
                break;
        }
    }
}
