/*
 * Shows a child's development-assessment records for a chosen classroom, student and date range,
 * and lets staff narrow them by category, category item and assessment type, open a record for
 * editing, send matching records to a delete screen, or post checked records again under a new
 * assessment type. School terms and classrooms come from cached JSON held by UserPreference, while
 * assessment types, categories, category items, students and the records themselves come from GET
 * requests built on Constant.URL. The dropdowns form a chain: picking a classroom loads its
 * categories and students, and picking a student, term, category or item reloads the records
 * through callWebServiceData, whose result setData renders. Selections are kept as positional
 * indices into the backing lists, with -1 meaning nothing chosen. Fragment arguments can preset
 * the classroom, student, dates and dropdown texts for the first load.
 */
package com.telvavan.infoviewsims.fragment.creachenursery;

import android.app.Dialog;
import android.net.Uri;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.CommentDialogFragment;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.SelectDropDownItemDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildAssessmentReview extends BaseFragment {

    /**
     * Classrooms parsed from the classroom cache and sorted by name in setSpClassRoom;
     * classroomIndex points into this list after the sort.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>();
    /**
     * Development categories of the current classroom, with each category identifier kept once;
     * categoryIndex points into this list, and the category dropdown shows its names in the same
     * order.
     */
    private ArrayList<HashMap<String, String>> listofDevCategory = new ArrayList<>();
    /**
     * Every record returned by the last assessment request. The period filter, the delete button
     * and getAssessment all select from this full set rather than from the rows on screen.
     */
    private ArrayList<HashMap<String, String>> listOfData = new ArrayList<>();
    /**
     * Students of the current classroom, sorted by first name in setSpStudent so that studentIndex
     * matches the dropdown order.
     */
    private ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * Items of the chosen category, filled by getAssessment; categoryListIndex and devId are
     * derived from its entries.
     */
    private ArrayList<HashMap<String, String>> listofAssessment = new ArrayList<>();
    /**
     * Active assessment types from the server; their names feed both the period dropdown and the
     * type spinners of the assign dialog.
     */
    private ArrayList<HashMap<String, String>> listOfAssessmentTypes = new ArrayList<>();
    /**
     * The records currently rendered, sorted by last name. Row tags are indices into this list,
     * and it holds the same map objects as listOfData, so a checkbox state written here can also
     * be seen through listOfData.
     */
    private ArrayList<HashMap<String, String>> listOfRecords = new ArrayList<>();
    AutoCompleteTextView spnSchoolTerm, spnClassroom, spnPeriod, spnCategory, spnStudent, spnCategoryList;
    /**
     * Of these arrays, only the first entries of strCategory and strAssessmentTypes are read, as
     * prompt messages when a category or an assessment type is missing.
     */
    private String[] strClass, strTerm, strAssessment, strCategory, strStudent, strAssessmentTypes;
    /**
     * Fragment arguments. setData sets this to null after the first non-empty render, so presets
     * only shape the initial load.
     */
    Bundle bundle;
    ImageView imgPeriod;
    private EditText etStartDate, etEndDate;
    private LinearLayout llItems;
    private UserPreference pref;
    /**
     * Kept so setCategory and getAssessment can detach the previous watcher before attaching a new
     * one; without that, each reload would add another watcher and one text change would start
     * several requests.
     */
    private TextWatcher categoryWatcher, categoryListWatcher;
    /**
     * Ids and indices start at -1 for nothing chosen. classId and stdId can be preset from the
     * arguments. The index fields point into the backing lists and are recomputed from dropdown
     * text with indexOf, so a text that matches no entry gives -1.
     */
    int classId = -1, devId = -1, termId = -1, cateId = -1, stdId = -1, schoolTermIndex = -1,
            classroomIndex = -1, studentIndex = -1, categoryIndex = -1, periodIndex = -1, categoryListIndex = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Creates the fragment with the given bundle as its arguments. onCreateView and initUI read
     * Classroom_Identifier and Student_Identifier as ints, and Start_Date, End_Date,
     * Assessment_Type, Category and Category_List as strings.
     */
    public static ChildAssessmentReview getInstance(Bundle bundle) {
        ChildAssessmentReview childAssessmentReview = new ChildAssessmentReview();
        childAssessmentReview.setArguments(bundle);

        return childAssessmentReview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.childassementreview, container,
                false);
        pref = new UserPreference(getActivity());

        // The preset ids are stored before initUI runs, because getData and the classroom setup it
        // triggers use classId and stdId to preselect entries and start the chain of requests.
        bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("Classroom_Identifier")) {
                classId = bundle.getInt("Classroom_Identifier");
            }
            if (bundle.containsKey("Student_Identifier")) {
                stdId = bundle.getInt("Student_Identifier");
            }
        }
        initUI(view);
        mContext = getActivity();
        return view;
    }

    /**
     * Binds the views, wires every dropdown and button, writes the argument presets into the text
     * fields and then starts loading through getData. The presets are written before the related
     * watchers are attached, so these texts start no request by themselves; each is matched later,
     * when its list arrives.
     */
    private void initUI(View view) {
        // Cleared on each view creation so that records held from an earlier view of this fragment
        // instance are not rendered again.
        listOfData.clear();
        etStartDate = view.findViewById(R.id.edtstartdate);
        etEndDate = view.findViewById(R.id.edtenddate);
        llItems = view.findViewById(R.id.llayout);
        spnSchoolTerm = view.findViewById(R.id.spterm);
        spnClassroom = view.findViewById(R.id.spclassroom);
        spnCategory = view.findViewById(R.id.spcategory);
        spnCategoryList = view.findViewById(R.id.spcategorylist);
        spnStudent = view.findViewById(R.id.spstudent);
        imgPeriod = view.findViewById(R.id.imgperiod);
        spnPeriod = view.findViewById(R.id.spperiod);


        strClass = getResources().getStringArray(R.array.classroom);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strCategory = getResources().getStringArray(R.array.categories);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strAssessmentTypes = getResources().getStringArray(R.array.crecheassessmenttype);

        ImageView imgTerm = view.findViewById(R.id.imgterm);
        ImageView imgClassroom = view.findViewById(R.id.imgclassroom);
        ImageView imgStudent = view.findViewById(R.id.imgstudent);
        ImageView imgCategory = view.findViewById(R.id.imgcategory);
        ImageView imgCategoryList = view.findViewById(R.id.imgcategorylist);

        setDropdown(spnSchoolTerm, imgTerm);
        setDropdown(spnClassroom, imgClassroom);
        setDropdown(spnStudent, imgStudent);
        setDropdown(spnCategory, imgCategory);
        setDropdown(spnPeriod, imgPeriod);
        setDropdown(spnCategoryList, imgCategoryList);


        // The category icon opens a list dialog instead of the dropdown. The items reach
        // SelectDropDownItemDialog through its static field, so they are assigned just before
        // show, and the dialog is told to display into spnCategory.
        imgCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SelectDropDownItemDialog dialog = new SelectDropDownItemDialog();
                List<String> listOfItems = new ArrayList<>();
                for (HashMap<String, String> map : listofDevCategory) {
                    listOfItems.add(map.get("Development_Category_Name"));
                }
                SelectDropDownItemDialog.listOfItems = listOfItems;
                dialog.setDropDownToDisplay(spnCategory);
                dialog.show(getChildFragmentManager(), null);
            }
        });

        // The same pattern for category items, listed from listofAssessment; that list stays empty
        // until getAssessment has run for a category.
        imgCategoryList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SelectDropDownItemDialog dialog = new SelectDropDownItemDialog();
                List<String> listOfItems = new ArrayList<>();
                for (int i = 0; i < listofAssessment.size(); i++) {
                    listOfItems.add(listofAssessment.get(i).get("Development_Category_List_Value"));
                }
                SelectDropDownItemDialog.listOfItems = listOfItems;
                dialog.setDropDownToDisplay(spnCategoryList);
                dialog.show(getChildFragmentManager(), null);
            }
        });

        // Each preset is applied only when its key holds a string. The classroom and student
        // presets were read as ints in onCreateView.
        if (bundle != null) {
            if (bundle.getString("Start_Date") != null) {
                etStartDate.setText(bundle.getString("Start_Date"));
            }
            if (bundle.getString("End_Date") != null) {
                etEndDate.setText(bundle.getString("End_Date"));
            }
            if (bundle.getString("Assessment_Type") != null) {
                spnPeriod.setText(bundle.getString("Assessment_Type"));
            }
            if (bundle.getString("Category") != null) {
                spnCategory.setText(bundle.getString("Category"));
            }
            if (bundle.getString("Category_List") != null) {
                spnCategoryList.setText(bundle.getString("Category_List"));
            }
        }

        // When the period text becomes empty, the unfiltered listOfData is rendered again. A
        // non-empty text is handled by the dropdown's item listener in getData, which filters by
        // type.
        spnPeriod.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int position = s.length();
                if (position == 0) {
                    setData(listOfData);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Both date icons open a date picker that writes into its field. Changing a date does not
        // reload records by itself; a later term, student, category or item selection does.
        view.findViewById(R.id.imgstartdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setEditTextToDisplay(etStartDate);
                newFragment.show(getChildFragmentManager(), null);
            }
        });

        view.findViewById(R.id.imgenddate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setEditTextToDisplay(etEndDate);
                newFragment.show(getChildFragmentManager(), null);
            }
        });

        // Deletion needs the delete permission and a chosen assessment type. It gathers every row
        // of the full listOfData whose Assessment_Type equals the period text, ignoring case, and
        // passes them to the delete screen through its public field.
        view.findViewById(R.id.btndelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pref.getPERMISSION_DELETECHILDASSESSMENT()) {
                    if (spnPeriod.getText().toString().length() > 0) {
                        ArrayList<HashMap<String, String>> listofLoglist = new ArrayList<>();

                        for (HashMap<String, String> map : listOfData) {
                            if (map.get("Assessment_Type").equalsIgnoreCase(spnPeriod.getText().toString())) {
                                listofLoglist.add(map);
                            }
                        }
                        if (listofLoglist.size() > 0) {
                            ChildAssessmentDelete childAssessmentDelete = new ChildAssessmentDelete();
                            childAssessmentDelete.listOfRecords = listofLoglist;
                            mCommitCallback.onFragmentCommit(childAssessmentDelete, true);
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                        }
                    } else {
                        // With no type chosen, the first entry of the assessment-type string array
                        // is shown as the prompt.
                        displayMessage(strAssessmentTypes[0]);
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        // Assigning works on the rendered rows only. Rows whose isChecked flag is "true" go to
        // assignDialog; with none checked, a toast asks for at least one.
        view.findViewById(R.id.btnassigngrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<HashMap<String, String>> mapList = new ArrayList<>();
                for (int i = 0; i < listOfRecords.size(); i++) {
                    HashMap<String, String> map = listOfRecords.get(i);
                    if (getText(map.get("isChecked")).equalsIgnoreCase("true")) {
                        mapList.add(map);
                    }
                }

                if (mapList.size() > 0) {
                    assignDialog(mapList);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.select_onestudent));
                }

            }
        });

        setTitle(getString(R.string.childassessmentreview));
        getData();
    }

    /**
     * Loads school terms and classrooms from the cache and fetches the assessment types
     */
    private void getData() {
        // The term cache is parsed in its own try, so a bad or empty cache only costs the term
        // dropdown and shows a toast; the classroom and type loading below still run.
        try {

            JSONArray responseJson = new JSONArray(pref.getTermCache());
            listOfSchoolTerm.clear();
            for (int i = 0; i < responseJson.length(); i++) {

                JSONObject json_data = responseJson.getJSONObject(i);

                HashMap<String, String> map = new HashMap<>();

                // getString throws when a key is missing. That ends the term loop at that point
                // and skips setSchoolTermSpinner, and the catch shows the failure toast.
                map.put("School_Term_Identifier", json_data.getString("School_Term_Identifier"));
                map.put("Begin_Date", json_data.getString("Begin_Date"));
                map.put("End_Date", json_data.getString("End_Date"));
                map.put("Term_Name", json_data.getString("Term_Name"));
                map.put("Note_Comment", json_data.getString("Note_Comment"));
                map.put("Current_Term_Indicator",
                        json_data.getString("Current_Term_Indicator"));
                listOfSchoolTerm.add(map);
            }
            setSchoolTermSpinner();
        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
        try {

            // A fresh list, filled one classroom at a time; if parsing fails partway, the finally
            // block still builds the dropdown from the classrooms parsed so far.
            listofClassRoom = new ArrayList<>();
            JSONArray responseJson = new JSONArray(pref.getClassroomCache());
            if (responseJson.length() > 0) {
                for (int i = 0; i < responseJson.length(); i++) {
                    ClassRoom objClassRoom = new ClassRoom();
                    JSONObject json_data = responseJson.getJSONObject(i);
                    objClassRoom.setClassroom_Name(json_data.getString("Classroom_Name"));
                    objClassRoom.setClassroom_identifier(json_data.getString("Classroom_Identifier"));
                    listofClassRoom.add(objClassRoom);
                }
            }

            Map<String, String> map = new HashMap<>();
            // Assessment types are requested for the user's school.
            map.put("url", Constant.URL + "child/child_assessment_type?school_id=" + pref.getSchoolId());
            new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        listOfAssessmentTypes.clear();
                        JSONArray responseJson = new JSONArray(response);
                        if (responseJson.length() > 0) {
                            for (int i = 0; i < responseJson.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject jsonObject = responseJson.getJSONObject(i);
                                // Only types whose Type_Status is present and equals Active, in
                                // any case, are kept; a null status is skipped before getString
                                // reads it.
                                if (!jsonObject.isNull("Type_Status") && jsonObject.getString("Type_Status").equalsIgnoreCase("Active")) {
                                    map.put("Type_Identifier", jsonObject.getString("Child_Assessment_Type_List_Identifier"));
                                    map.put("Name", jsonObject.getString("Type_Name"));
                                    map.put("Final_Report_Indicator", jsonObject.getString("Final_Report_Indicator"));
                                    listOfAssessmentTypes.add(map);
                                }
                            }
                            List<String> listTypes = new ArrayList<>();
                            for (HashMap<String, String> map : listOfAssessmentTypes) {
                                listTypes.add(map.get("Name"));
                            }
                            List<String> list = new ArrayList<>(listTypes);
                            // A periodIndex set before this response arrives writes that type's
                            // name back into the field. The index is then recomputed from the
                            // field text, which also picks up an Assessment_Type preset: for types
                            // [Term, Midterm] and a preset text Midterm the index becomes 1, and a
                            // text not in the list gives -1.
                            if (periodIndex > -1) {
                                spnPeriod.setText(list.get(periodIndex));
                            }

                            spnPeriod.setAdapter(spinnerAdap2(listTypes));
                            periodIndex = list.indexOf(spnPeriod.getText().toString());
                            // Picking a type filters the full listOfData by Assessment_Type,
                            // ignoring case, and renders only that subset; no request is made.
                            spnPeriod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    periodIndex = list.indexOf(spnPeriod.getText().toString());
                                    if (periodIndex > -1) {
                                        ArrayList<HashMap<String, String>> mapList = new ArrayList<>();
                                        for (HashMap<String, String> map : listOfData) {
                                            if (map.get("Assessment_Type").equalsIgnoreCase(spnPeriod.getText().toString())) {
                                                mapList.add(map);
                                            }
                                        }
                                        setData(mapList);
                                    }
                                }
                            });
                        } else {
                            // An empty response leaves the period dropdown with no items and shows
                            // this message.
                            displayMessage("Sorry, no assessment type set for school");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error) {
                    displayErrorAlert(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the block above threw, so the classroom dropdown is built and a
            // preset classId is applied even when the classroom cache fails to parse.
            setSpClassRoom();
        }
    }

    /**
     * Reloads the records for the current filters. It clears the rendered rows and listOfData and
     * resets every index whose dropdown text is empty. It then checks dates and required
     * selections in a fixed order, showing the first failing check as a toast, and only then
     * issues the GET request. The response replaces listOfData and is rendered whole through
     * setData.
     */
    private void callWebServiceData() {
        llItems.removeAllViews();
        listOfData.clear();

        // While argument presets are still pending (bundle not yet cleared by setData), the period
        // text is kept so it can be sent as a filter; otherwise the type filter is dropped on each
        // reload. If the text changes here, the period watcher renders the just-emptied
        // listOfData, which leaves the container empty.
        if (bundle == null) {
            spnPeriod.setText("");
            periodIndex = -1;
        }

        // An empty dropdown text means the selection was removed, so its index and id go back to
        // -1 before the checks below read them.
        if (spnClassroom.getText().length() <= 0) {
            classId = -1;
            classroomIndex = -1;
        }

        if (spnStudent.getText().length() <= 0) {
            studentIndex = -1;
            stdId = -1;
        }

        if (spnCategory.getText().length() <= 0) {
            categoryIndex = -1;
            cateId = -1;
        }

        if (spnCategoryList.getText().length() <= 0) {
            categoryListIndex = -1;
            devId = -1;
        }

        try {
            // The date fields hold day/month/year text. Text that SimpleDateFormat cannot parse
            // throws here and reaches the outer catch, with no toast and no request.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            String strFrom = etStartDate.getText().toString();
            String strTo = etEndDate.getText().toString();
            Date dateStart;
            Date dateEnd;
            dateStart = strFrom.length() == 0 ? null : dateFormat.parse(strFrom);
            dateEnd = strTo.length() == 0 ? null : dateFormat.parse(strTo);
            // The checks run in this order and stop at the first failure: missing start, missing
            // end, invalid start, invalid end, start after end, no classroom, no student. A start
            // date a week after the end date passes the first four and gets the date-order toast;
            // equal dates compare as 0 and are accepted.
            if (strFrom.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.start_date));
            } else if (strTo.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.end_date));
            } else if (!Utils.chkUIDateIsValid(strFrom)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            } else if (!Utils.chkUIDateIsValid(strTo)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            } else if (dateStart.compareTo(dateEnd) > 0) {
                Utils.showToast(getActivity(), getString(R.string.dateerror));
            } else if (classroomIndex == -1) {
                Utils.showToast(getActivity(), getString(R.string.selectclassroom));
            } else if (studentIndex == -1) {
                Utils.showToast(getActivity(), getString(R.string.selectstudent));
            } else {
                // The identifiers are looked up through the current indices rather than classId
                // and stdId, so they follow the dropdown positions.
                int selectClassId = Integer.parseInt(listofClassRoom.get(classroomIndex).getClassroom_identifier());
                int slectStudentId = Integer.parseInt(listofStudents.get(studentIndex).get("Student_Identifier"));
                try {
                    String startdate = Utils.sendDateToApi(etStartDate.getText().toString());
                    String enddate = Utils.sendDateToApi(etEndDate.getText().toString());
                    // Category, category item and assessment type are appended only when chosen.
                    // The type name goes through Uri.encode so that spaces and symbols survive in
                    // the query; a space, for example, becomes %20.
                    String url = Constant.URL + "child/assessment?class_id=" + selectClassId + "&student_id=" + slectStudentId + "&start_date=" + startdate + "&end_date=" + enddate;
                    if (categoryIndex > -1) {
                        int catid = Integer.parseInt(listofDevCategory.get(categoryIndex).get("Development_Category_Identifier"));
                        url += "&category_id=" + catid;
                    }
                    // devId is the category item identifier set by getAssessment or its listeners;
                    // at -1, no item filter is sent.
                    if (devId > -1) {
                        url += "&category_assessment_id=" + devId;
                    }
                    if (periodIndex > -1) {
                        url += "&assessment_type=" + Uri.encode(spnPeriod.getText().toString());
                    }
                    Map<String, String> map = new HashMap<>();
                    map.put("url", url);
                    new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                listOfData.clear();
                                JSONArray responseJson = new JSONArray(response);
                                // Every listed key is read with getString, so a record missing any
                                // of them throws and stops parsing. Records added before it stay
                                // in listOfData, but nothing is rendered. Only Teacher_Comment is
                                // optional.
                                for (int i = 0; i < responseJson.length(); i++) {
                                    JSONObject json_data = responseJson.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("Frist_Name", json_data.getString("Frist_Name"));
                                    map.put("Middle_Name", json_data.getString("Middle_Name"));
                                    map.put("Last_Name", json_data.getString("Last_Name"));
                                    map.put("Development_Category", json_data.getString("Development_Category"));
                                    map.put("Development_Category_Assessment", json_data.getString("Development_Category_Assessment"));
                                    map.put("Rating", json_data.getString("Rating"));
                                    map.put("Rating_Code", json_data.getString("Rating_Code"));
                                    map.put("Assessment_Date", json_data.getString("Assessment_Date"));
                                    map.put("Start_Date", json_data.getString("Start_Date"));
                                    map.put("End_Date", json_data.getString("End_Date"));
                                    map.put("Development_Category_List_Identifier", json_data.getString("Development_Category_List_Identifier"));
                                    map.put("Student_Identifier", json_data.getString("Student_Identifier"));
                                    map.put("School_Term_Identifier", json_data.getString("School_Term_Identifier"));
                                    map.put("Classroom_Identifier", json_data.getString("Classroom_Identifier"));
                                    map.put("Development_Category_Identifier", json_data.getString("Development_Category_Identifier"));
                                    map.put("Development_Assessment_Identifier", json_data.getString("Development_Assessment_Identifier"));
                                    if (json_data.has("Teacher_Comment")) {
                                        map.put("Teacher_Comment", json_data.getString("Teacher_Comment"));
                                    }
                                    map.put("Assessment_Type", json_data.getString("Assessment_Type"));
                                    // isChecked and isselected start as "false"; isChecked is the
                                    // flag that the row checkboxes and the assign button read.
                                    map.put("isChecked", "false");
                                    map.put("isselected", "false");
                                    listOfData.add(map);
                                }
                                if (listOfData.size() > 0) {
                                    setData(listOfData);
                                } else {
                                    Utils.showToast(getActivity(), getString(R.string.fail_record));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(String error) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the given rows into llItems. It works on a copy stored in listOfRecords and sorted
     * there, and the row tags are positions in that copy, so every row listener finds its record
     * by index into this list. The maps are shared with the caller's list, which keeps checkbox
     * states when the same data is filtered again.
     */
    private void setData(ArrayList<HashMap<String, String>> listOfData) {
        llItems.removeAllViews();
        listOfRecords = new ArrayList<>(listOfData);
        // An empty list only clears the container, and bundle is left as it is, so argument
        // presets stay active until a non-empty result is shown.
        if (listOfRecords != null && listOfRecords.size() != 0) {
            // Sorts by lowercased Last_Name so that capitalisation does not split the order; plain
            // String comparison ranks every uppercase letter before any lowercase one, so "b..."
            // would otherwise come after "Z...".
            Collections.sort(listOfRecords, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> s1, HashMap<String, String> s2) {
                    String student1 = s1.get("Last_Name").toLowerCase();
                    String student2 = s2.get("Last_Name").toLowerCase();
                    return student1.compareTo(student2);
                }
            });

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < listOfRecords.size(); i++) {

                HashMap<String, String> map = listOfRecords.get(i);

                View view = inflater.inflate(R.layout.rowchilddevassessreview,
                        llItems, false);
                final TextView tvCategory = view.findViewById(R.id.tvcategory);
                final TextView tvAssessment = view.findViewById(R.id.tvassessment);
                final TextView tvRating = view.findViewById(R.id.tvrating);
                final CheckBox chkSelect = view.findViewById(R.id.chkselect);

                tvCategory.setText(getText(map.get("Development_Category")));
                tvAssessment.setText(getText(map.get("Development_Category_Assessment")));
                tvRating.setText(getText(map.get("Rating")));

                // The checkbox mirrors the stored flag, so rows shown again after a filter change
                // keep their selection.
                if (getText(map.get("isChecked")).equalsIgnoreCase("true")) {
                    chkSelect.setChecked(true);
                } else {
                    chkSelect.setChecked(false);
                }

                Button btnmessage = view.findViewById(R.id.btnmessage);

                // Opens the record's teacher comment in a comment dialog. Any earlier fragment
                // tagged dialog is removed in the same transaction first. The comment text and
                // mode reach CommentDialogFragment through its static fields, which are set before
                // show.
                btnmessage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // view here is the row itself, whose tag is set below before any click can
                        // happen.
                        final int position = (int) view.getTag();

                        HashMap<String, String> map = listOfRecords.get(position);

                        FragmentTransaction ft = ((MainActivity) getActivity())
                                .getSupportFragmentManager().beginTransaction();
                        Fragment prev = ((MainActivity) getActivity())
                                .getSupportFragmentManager()
                                .findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }

                        ft.addToBackStack(null);

                        DialogFragment newFragment = CommentDialogFragment
                                .newInstance();
                        CommentDialogFragment.strComment = map.get("Teacher_Comment");
                        CommentDialogFragment.isMsg = 1;
                        newFragment.setTargetFragment(
                                ChildAssessmentReview.this, 8);
                        newFragment.show(ft, "dialog");

                    }
                });
                // Writes the checkbox state into the shared record map as the string "true" or
                // "false"; set then stores the same map back at its index.
                chkSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int in = (int) view.getTag();
                        HashMap<String, String> map = listOfRecords.get(in);
                        if (chkSelect.isChecked()) {
                            map.put("isChecked", "true");
                        } else {
                            map.put("isChecked", "false");
                        }

                        listOfRecords.set(in, map);
                    }
                });
                // The tag must be the index into the sorted listOfRecords; all three listeners of
                // the row rely on it.
                view.setTag(i);
                // Tapping a row opens the edit screen for that record when the edit permission is
                // granted, passing the record map through a public field.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (pref.getPERMISSION_CRECHEASSESSMENTEDIT()) {
                            int i = (int) view.getTag();
                            HashMap<String, String> map = listOfRecords.get(i);
                            ChildAssessmentUpdate childAssessmentUpdate = new ChildAssessmentUpdate();
                            childAssessmentUpdate.map = map;
                            mCommitCallback.onFragmentCommit(childAssessmentUpdate, true);
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        }
                    }
                });

                llItems.addView(view);

            }
            // Once a non-empty result is rendered, the argument presets are dropped, so later
            // reloads clear the period filter as usual.
            bundle = null;
        }
    }

    /**
     * Shows a dialog that lists the checked records, each with a type spinner, plus a header
     * spinner that sets every row at once. Each choice is written into the record's New_Type key,
     * and submit requires a New_Type on every record before posting them through callWebService.
     * The parameter hides the listOfRecords field, so only the checked subset is touched here.
     */
    private void assignDialog(final ArrayList<HashMap<String, String>> listOfRecords) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialogassigngrades);
        final LinearLayout llItems = dialog.findViewById(R.id.llitem);
        TextView tvTitle = dialog.findViewById(R.id.tvdialogtitle);
        TextView tvStudent = dialog.findViewById(R.id.tvstudent);
        TextView tvGrade = dialog.findViewById(R.id.tvgrade);
        TextView tvType = dialog.findViewById(R.id.tvtype);
        TextView tvCategory = dialog.findViewById(R.id.tvcategory);
        final Spinner spCategory = dialog.findViewById(R.id.spmaincategory);
        spCategory.setVisibility(View.VISIBLE);
        tvTitle.setText("Assign Assessment");
        tvStudent.setText("Category");
        tvGrade.setText("Assessment");
        tvType.setText("Rating");
        tvCategory.setText("Type");

        List<String> listSubject = new ArrayList<>();
        for (HashMap<String, String> map : listOfAssessmentTypes) {
            listSubject.add(map.get("Name"));
        }
        // The prompt at position 0 shifts every type by one: for types [A, B] the spinners list
        // [Select Type, A, B], and position 0 means no type.
        listSubject.add(0, "Select Type");

        spCategory.setAdapter(spinnerAdap2(listSubject));

        // Choosing in the header spinner sets the same position on every row spinner. That fires
        // each row's listener, which updates the row's New_Type.
        spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                for (int i = 0; i < llItems.getChildCount(); i++) {

                    View v = llItems.getChildAt(i);
                    if (v != null) {
                        final Spinner sp = v.findViewById(R.id.spcategory);
                        sp.setSelection(position);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfRecords.size(); i++) {

            final View view = inflater.inflate(R.layout.rowassigngrade, llItems, false);
            HashMap<String, String> map = listOfRecords.get(i);
            // The row's index into the checked subset is kept in its tag, so the row listener
            // finds the matching record.
            view.setTag(i);

            TextView tvStudent1 = view.findViewById(R.id.tvstudent);
            TextView tvGrade1 = view.findViewById(R.id.tvgrade);
            TextView tvType1 = view.findViewById(R.id.tvtype);
            final Spinner spCategory1 = view.findViewById(R.id.spcategory);

            tvStudent1.setText(getText(map.get("Development_Category")));
            tvGrade1.setText(getText(map.get("Development_Category_Assessment")));
            tvType1.setText(getText(map.get("Rating")));
            spCategory1.setAdapter(spinnerAdap2(listSubject));
            spCategory1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                    int i = (int) view.getTag();
                    HashMap<String, String> map = listOfRecords.get(i);
                    // Position 0 is the prompt and stores an empty New_Type; any other position
                    // stores the type name shown. For [Select Type, A, B], position 2 stores B.
                    if (position > 0) {
                        map.put("New_Type", spCategory1.getSelectedItem().toString());
                    } else {
                        map.put("New_Type", "");
                    }
                    listOfRecords.set(i, map);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            llItems.addView(view);

        }

        // Every record needs a non-empty New_Type after trimming. A single missing type blocks the
        // whole submission with a toast.
        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                boolean isValidated = true;
                for (int i = 0; i < listOfRecords.size(); i++) {
                    HashMap<String, String> map = listOfRecords.get(i);
                    if (getText(map.get("New_Type")).trim().length() == 0) {
                        isValidated = false;
                    }
                }
                if (isValidated) {
                    callWebService(listOfRecords, dialog);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.select_category_allstudent));
                }
            }
        });
        dialog.show();

    }


    /**
     * Posts each selected record as its own request to child/assessment. Each request carries the
     * record's classroom, term, category item, dates and new type, plus a one-element Students
     * array with the student's rating and comment. The stored dates are converted with
     * getDateForAPP and then with sendDateToApi. Only the callback whose captured index is the
     * last one shows the success alert, closes the dialog and reloads the records; for three
     * records, that is the callback with count 2.
     */
    private void callWebService(final ArrayList<HashMap<String, String>> listOfRecords, final Dialog dialog) {
        try {
            for (int index = 0; index < listOfRecords.size(); index++) {
                final int count = index;
                HashMap<String, String> map = listOfRecords.get(index);

                JSONArray arrStudents = new JSONArray();
                JSONObject jsonobj = new JSONObject();
                String strdate = Utils.getDateForAPP(map.get("Assessment_Date"));
                String strStartdate = Utils.getDateForAPP(map.get("Start_Date"));
                String strEnddate = Utils.getDateForAPP(map.get("End_Date"));
                // Integer.valueOf throws on a missing or non-numeric identifier. The outer catch
                // then ends the loop, and the records before this one have already been handed to
                // their requests.
                jsonobj.put("Classroom_Identifier",
                        Integer.valueOf(map.get("Classroom_Identifier")));
                jsonobj.put("School_Term_Identifier",
                        Integer.valueOf(map.get("School_Term_Identifier")));
                jsonobj.put("Development_Category_List_Identifier",
                        Integer.valueOf(map.get("Development_Category_List_Identifier")));
                jsonobj.put("Assessement_Date", Utils.sendDateToApi(strdate));
                jsonobj.put("Created_By", pref.getName());
                jsonobj.put("Assessment_Type", map.get("New_Type"));
                jsonobj.put("Start_Date", Utils.sendDateToApi(strStartdate));
                jsonobj.put("End_Date", Utils.sendDateToApi(strEnddate));

                JSONObject subjson = new JSONObject();
                subjson.put("Student_Identifier", Integer.valueOf(map.get("Student_Identifier")));
                subjson.put("Rating_Option_Name", map.get("Rating"));
                subjson.put("Rating_Option_Code", map.get("Rating_Code"));
                subjson.put("Teacher_Comment", map.get("Teacher_Comment"));

                arrStudents.put(subjson);
                jsonobj.put("Students", arrStudents);
                Log.d("Send Data", jsonobj.toString());
                Map<String, String> map1 = new HashMap<>();
                map1.put("url", Constant.URL + "child/assessment");
                map1.put("body", jsonobj.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, map1, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            String strVal = getString(R.string.assessment_success);
                            // count is the loop index captured for each request, so each callback
                            // knows which record it belongs to.
                            if (count == listOfRecords.size() - 1) {
                                Utils.showAlert(getActivity(), "Success", strVal);
                                dialog.dismiss();

                                callWebServiceData();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            displaySuccessAlert(response);
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        displayErrorAlert(error);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the classroom dropdown from listofClassRoom sorted by trimmed, lowercased name, so
     * dropdown positions match list positions. A preset classId selects its classroom and loads
     * its categories and students at once. Picking a classroom resets the student, category, item
     * and type choices and loads both lists again.
     */
    private void setSpClassRoom() {
        if (listofClassRoom != null || listofClassRoom.size() != 0) {
            Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
                @Override
                public int compare(ClassRoom s1, ClassRoom s2) {
                    String item1 = s1.getClassroom_Name().toLowerCase().trim();
                    String item2 = s2.getClassroom_Name().toLowerCase().trim();
                    return item1.compareTo(item2);
                }
            });
            List<String> listClass = new ArrayList<>();
            for (ClassRoom objClassRoom : listofClassRoom) {
                listClass.add(objClassRoom.getClassroom_Name());
            }
            final List<String> list = new ArrayList<>(listClass);
            spnClassroom.setAdapter(spinnerAdap2(listClass));
            if (classId > -1) {
                for (int i = 0; i < listofClassRoom.size(); i++) {
                    // Identifiers are compared as ints, so a classroom with a non-numeric
                    // identifier makes parseInt throw before any later classroom is checked.
                    if (classId == Integer.parseInt(listofClassRoom.get(i).getClassroom_identifier())) {
                        spnClassroom.setText(list.get(i));
                        classroomIndex = i;
                        getDevelopmentCategory();
                        getStudentsByClassRoom();
                        break;
                    }
                }
            }
            spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The index is taken from the chosen text, so when two classrooms share a
                    // name, indexOf returns the first.
                    classroomIndex = list.indexOf(spnClassroom.getText().toString());
                    classId = Integer.parseInt(listofClassRoom.get(classroomIndex).getClassroom_identifier());
                    // Dependent selections are cleared before the new lists load, so no index
                    // points into the previous classroom's lists. Clearing the period text makes
                    // the period watcher render the old listOfData, and getStudentsByClassRoom
                    // then clears the container again.
                    listofStudents.clear();
                    listofDevCategory.clear();
                    studentIndex = -1;
                    categoryIndex = -1;
                    categoryListIndex = -1;
                    periodIndex = -1;
                    spnStudent.setText("");
                    spnCategory.setText("");
                    spnCategoryList.setText("");
                    spnPeriod.setText("");
                    getDevelopmentCategory();
                    getStudentsByClassRoom();

                }
            });
        }
    }

    /**
     * Fetches the development categories of classId and hands the response to setCategory; a
     * failed request is not reported.
     */
    private void getDevelopmentCategory() {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "child/development_category?class_id=" + classId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                setCategory(response);
            }

            @Override
            public void onFailed(String error) {

            }
        });
    }

    /**
     * Rebuilds the category list and dropdown from the response and attaches categoryWatcher
     * again. Rows are kept only when their Course_Identifier is empty, and each category
     * identifier is kept once. A category given by cateId, or named by the text already in the
     * field, is selected. The text path also loads that category's items and, when a classroom and
     * a student are chosen, the records.
     */
    private void setCategory(String result) {
        try {
            listofDevCategory.clear();
            // The old watcher is removed first, so the text written below does not trigger it and
            // only one watcher is attached after this call.
            if (categoryWatcher != null) {
                spnCategory.removeTextChangedListener(categoryWatcher);
            }
            JSONObject json_data;
            JSONArray jsonarray = new JSONArray(result);

            // An empty response shows a toast and runs on with an empty list, which leaves the old
            // adapter in place and attaches no watcher.
            if (jsonarray.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.no_category));
            }
            for (int i = 0; i < jsonarray.length(); i++) {
                json_data = jsonarray.optJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                // The duplicate check covers only entries already added and ignores case. For two
                // rows with the same category id and empty Course_Identifier, the first is kept. A
                // row with a non-empty Course_Identifier is never added, so it does not block a
                // later row with the same id.
                if (!iscontain(listofDevCategory, json_data.optString("Development_Category_Identifier"))) {
                    map.put("Development_Category_List_Identifier", json_data.optString("Development_Category_List_Identifier"));
                    map.put("Development_Category_List_Value", json_data.optString("Development_Category_List_Value"));
                    map.put("Development_Category_Identifier", json_data.optString("Development_Category_Identifier"));
                    map.put("Development_Category_Name", json_data.optString("Development_Category_Name"));
                    // getString throws if Course_Identifier is missing, which ends the whole
                    // method through the catch before the dropdown is rebuilt.
                    if (getText(json_data.getString("Course_Identifier")).trim().length() == 0) {
                        listofDevCategory.add(map);
                    }
                }
            }
            if (listofDevCategory.size() > 0) {
                List<String> listCategory = new ArrayList<>();
                for (HashMap<String, String> map : listofDevCategory) {
                    listCategory.add(map.get("Development_Category_Name"));
                }
                final List<String> list = new ArrayList<>(listCategory);
                spnCategory.setAdapter(spinnerAdap2(listCategory));
                // A cateId above -1 means a category was chosen before this reload. Its name is
                // written back into the field and categoryIndex restored, without starting any
                // request.
                if (cateId > -1) {
                    for (int i = 0; i < listofDevCategory.size(); i++) {
                        if (cateId == Integer.parseInt(listofDevCategory.get(i).get("Development_Category_Identifier"))) {
                            spnCategory.setText(list.get(i));
                            categoryIndex = i;
                            break;
                        }
                    }
                }
                // With no cateId, a Category preset that matches a name is turned into an index
                // and an id. The items of that category are then fetched, and the records too when
                // a classroom and a student are already chosen.
                if (cateId == -1 && list.contains(spnCategory.getText().toString())) {
                    categoryIndex = list.indexOf(spnCategory.getText().toString());
                    cateId = Integer.parseInt(listofDevCategory.get(categoryIndex).get("Development_Category_Identifier"));
                    getAssessment(listofDevCategory.get(categoryIndex).get("Development_Category_Identifier"));
                    if (studentIndex > -1 && classroomIndex > -1) {
                        callWebServiceData();
                    }
                }
                // Reacts only to text that exactly matches a category name, whether typed, picked
                // from the dropdown or written by the category dialog. A new category clears the
                // item, period and their indices. With a student and a classroom chosen, it then
                // loads the category's items and reloads the records; otherwise only categoryIndex
                // and cateId change.
                categoryWatcher = new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        String value = s.toString();
                        if (list.contains(value)) {
                            categoryIndex = list.indexOf(spnCategory.getText().toString());
                            listofAssessment.clear();
                            devId = -1;
                            spnCategoryList.setText("");
                            categoryListIndex = -1;
                            spnPeriod.setText("");
                            periodIndex = -1;
                            cateId = Integer.parseInt(listofDevCategory.get(categoryIndex).get("Development_Category_Identifier"));
                            if (categoryIndex > -1 && studentIndex > -1 && classroomIndex > -1) {
                                if (listofDevCategory.size() > 0) {
                                    String categoryid = listofDevCategory.get(categoryIndex).get("Development_Category_Identifier");
                                    getAssessment(categoryid);
                                    callWebServiceData();
                                }
                            }
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                };
                spnCategory.addTextChangedListener(categoryWatcher);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the items of one category of classId into listofAssessment and rebuilds the item
     * dropdown. Text already in the item field, such as a Category_List preset, is matched first:
     * if it names an item and a category is chosen, devId is set and the records reload. The item
     * listeners are attached afterwards.
     */
    private void getAssessment(final String categoryid) {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "child/development_category?class_id=" + classId + "&category_id=" + categoryid);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray responseJson = new JSONArray(response);
                    listofAssessment.clear();
                    for (int i = 0; i < responseJson.length(); i++) {
                        JSONObject jsonObject = responseJson.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Development_Category_List_Identifier", jsonObject.getString("Development_Category_List_Identifier"));
                        map.put("Development_Category_List_Value", jsonObject.getString("Development_Category_List_Value"));
                        map.put("Development_Category_Identifier", jsonObject.getString("Development_Category_Identifier"));
                        map.put("Development_Category_Name", jsonObject.getString("Development_Category_Name"));
                        listofAssessment.add(map);
                    }
                    if (listofAssessment.size() > 0) {
                        final List<String> listTypes = new ArrayList<>();
                        for (int i = 0; i < listofAssessment.size(); i++) {
                            listTypes.add(listofAssessment.get(i).get("Development_Category_List_Value"));
                        }
                        final List<String> list = new ArrayList<>(listTypes);
                        // indexOf on the field text gives the item's position when a preset or
                        // earlier choice names an item of this category, and -1 for anything else.
                        categoryListIndex = list.indexOf(spnCategoryList.getText().toString());
                        if (categoryListIndex > -1) {
                            // With no category chosen, the method returns here before the adapter
                            // and listeners are attached, so the item dropdown keeps its previous
                            // state.
                            if (categoryIndex == -1) {
                                return;
                            }
                            // callWebServiceData builds its URL from devId before it returns, so
                            // this request carries the item filter even though devId is reset at
                            // the end of this callback.
                            devId = Integer.parseInt(listofAssessment.get(categoryListIndex).get("Development_Category_List_Identifier"));
                            callWebServiceData();
                        }
                        spnCategoryList.setAdapter(spinnerAdap2(listTypes));
                        // Picking an item needs a chosen category, checked through the category
                        // text and index. The pick clears the period filter, sets
                        // categoryListIndex and devId from the picked text, and reloads.
                        spnCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                if (spnCategory.getText().length() <= 0) {
                                    categoryIndex = -1;
                                }
                                if (categoryIndex <= -1) {
                                    Utils.showToast(getActivity(), strCategory[0]);
                                } else {
                                    spnPeriod.setText("");
                                    periodIndex = -1;
                                    categoryListIndex = list.indexOf(spnCategoryList.getText().toString());
                                    devId = Integer.parseInt(listofAssessment.get(categoryListIndex).get("Development_Category_List_Identifier"));
                                    callWebServiceData();
                                }
                            }
                        });
                        // The old item watcher is removed, so repeated loads do not stack watchers
                        // that each reload the records.
                        if (categoryListWatcher != null) {
                            spnCategoryList.removeTextChangedListener(categoryListWatcher);
                        }
                        // Handles text that exactly matches an item in the same way as the click
                        // listener. A pick from the dropdown also changes the text, so it reaches
                        // this watcher as well as the click listener.
                        categoryListWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                String data = editable.toString();
                                if (list.contains(data)) {
                                    if (spnCategory.getText().length() <= 0) {
                                        categoryIndex = -1;
                                    }
                                    if (categoryIndex <= -1) {
                                        Utils.showToast(getActivity(), strCategory[0]);
                                    } else {
                                        spnPeriod.setText("");
                                        periodIndex = -1;
                                        categoryListIndex = list.indexOf(spnCategoryList.getText().toString());
                                        devId = Integer.parseInt(listofAssessment.get(categoryListIndex).get("Development_Category_List_Identifier"));
                                        callWebServiceData();
                                    }
                                }
                            }
                        };
                        spnCategoryList.addTextChangedListener(categoryListWatcher);
                        // If a type filter is active, the rows of listOfData with that
                        // Assessment_Type are rendered again, so the filter survives the new
                        // adapter.
                        if (periodIndex > -1) {
                            ArrayList<HashMap<String, String>> list1 = new ArrayList<>();
                            for (HashMap<String, String> map : listOfData) {
                                if (map.get("Assessment_Type").equalsIgnoreCase(spnPeriod.getText().toString())) {
                                    list1.add(map);
                                }
                            }
                            setData(list1);
                        }
                        // devId is cleared once the item list is bound. The request started above
                        // has already used it, and a later item pick sets it again.
                        devId = -1;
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

    /**
     * Fills the term dropdown from listOfSchoolTerm, and a termId above -1 writes its name back
     * into the field. Picking a term copies its begin and end dates into the date fields and, when
     * a classroom and a student are chosen, reloads the records for that range.
     */
    private void setSchoolTermSpinner() {
        if (listOfSchoolTerm != null && listOfSchoolTerm.size() != 0) {
            List<String> listTerm = new ArrayList<>();
            for (HashMap<String, String> map : listOfSchoolTerm) {
                listTerm.add(map.get("Term_Name"));
            }
            final List<String> list = new ArrayList<>(listTerm);
            spnSchoolTerm.setAdapter(spinnerAdap2(listTerm));
            if (termId > -1) {
                for (int i = 0; i < listOfSchoolTerm.size(); i++) {
                    if (termId == Integer.parseInt(listOfSchoolTerm.get(i).get("School_Term_Identifier"))) {
                        spnSchoolTerm.setText(list.get(i));
                        break;
                    }
                }
            }
            spnSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The index is taken from the picked text, so when two terms share a name, the
                    // first one is used.
                    schoolTermIndex = list.indexOf(spnSchoolTerm.getText().toString());
                    String strStartDate = listOfSchoolTerm.get(schoolTermIndex).get("Begin_Date");
                    String strEndDate = listOfSchoolTerm.get(schoolTermIndex).get("End_Date");

                    // The term dates go through Utils.getDateForAPP before they are shown;
                    // callWebServiceData later parses these fields as day/month/year.
                    String startdate = Utils.getDateForAPP(strStartDate);
                    String enddate = Utils.getDateForAPP(strEndDate);
                    etStartDate.setText(startdate);
                    etEndDate.setText(enddate);

                    if (schoolTermIndex == -1) {
                        termId = -1;
                    } else {
                        termId = Integer.parseInt(listOfSchoolTerm.get(schoolTermIndex).get("School_Term_Identifier"));
                        if (schoolTermIndex > -1 && classroomIndex > -1 && studentIndex > -1) {
                            callWebServiceData();
                        }
                    }
                }
            });
        }
    }

    /**
     * Get students by classroom selection
     */
    private void getStudentsByClassRoom() {
        // The rendered rows are cleared as soon as the new classroom's students are requested,
        // because those rows belong to the previous selection.
        llItems.removeAllViews();
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "student?school_id=" + pref.getSchoolId() + "&class_id=" + classId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                chkResponseStudentList(response);
            }

            @Override
            public void onFailed(String error) {

            }
        });
    }

    /**
     * Parses the student list with optString, so missing keys become empty strings rather than
     * errors. An empty array clears listofStudents but skips setSpStudent, which leaves the
     * student dropdown's adapter unchanged.
     */
    private void chkResponseStudentList(String result) {
        try {
            JSONObject json_data;
            JSONArray jsonarray = new JSONArray(result);
            listofStudents.clear();
            if (jsonarray.length() > 0) {
                for (int i = 0; i < jsonarray.length(); i++) {
                    json_data = jsonarray.optJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Classroom_Name", json_data.optString("Classroom_Name"));
                    map.put("Student_Identifier", json_data.optString("Student_Identifier"));
                    map.put("Frist_Name", json_data.optString("Frist_Name"));
                    map.put("Last_Name", json_data.optString("Last_Name"));
                    map.put("Middle_Name", json_data.optString("Middle_Name"));
                    map.put("Last_Name", json_data.optString("Last_Name"));
                    map.put("Mobile_Phone_Number_1", json_data.optString("Mobile_Phone_Number_1"));
                    map.put("Email_Address_1", json_data.optString("Email_Address_1"));
                    map.put("Gender", json_data.optString("Gender"));
                    map.put("Date_Of_Birth", json_data.optString("Date_Of_Birth"));
                    map.put("Legal_Guardian_Relationship", json_data.optString("Legal_Guardian_Relationship"));
                    map.put("Person_Identifier", json_data.optString("Person_Identifier"));
                    map.put("Classroom_Identifier", json_data.optString("Classroom_Identifier"));
                    map.put("Status", json_data.optString("Status"));
                    map.put("Created_By", json_data.optString("Created_By"));
                    map.put("Created_Datetime", json_data.optString("Created_Datetime"));
                    map.put("Updated_By", json_data.optString("Updated_By"));
                    map.put("Updated_Datetime", json_data.optString("Updated_Datetime"));
                    map.put("Legal_Guardian_Identifier", json_data.optString("Legal_Guardian_Identifier"));
                    map.put("Course_Identifier", json_data.optString("Course_Identifier"));
                    map.put("Sport_Interest", json_data.optString("Sport_Interest"));
                    map.put("Music_Interest", json_data.optString("Music_Interest"));
                    map.put("Other_Interest_1", json_data.optString("Other_Interest_1"));
                    map.put("Other_Interest_2", json_data.optString("Other_Interest_2"));
                    map.put("Health_Needs", json_data.optString("Health_Needs"));
                    map.put("Health_Needs_Detail", json_data.optString("Health_Needs_Detail"));
                    map.put("Student_Image", json_data.optString("Student_Image"));
                    listofStudents.add(map);
                }
                setSpStudent();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when a map already holds the given Development_Category_Identifier, compared
     * ignoring case; it scans the whole list, so each call costs the list's current size.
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
     * Builds the student dropdown from listofStudents sorted by lowercased first name, each shown
     * as first and last name. A matching stdId selects its student and reloads the records at
     * once. Picking a student sets studentIndex and stdId, clears the type filter and reloads.
     */
    private void setSpStudent() {
        if (listofStudents != null || listofStudents.size() != 0) {
            Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> s1, HashMap<String, String> s2) {
                    String item1 = s1.get("Frist_Name").toLowerCase().trim();
                    String item2 = s2.get("Frist_Name").toLowerCase().trim();
                    return item1.compareTo(item2);
                }
            });
            List<String> studentslist = new ArrayList<>();
            for (HashMap<String, String> map : listofStudents) {
                studentslist.add(map.get("Frist_Name") + " " + map.get("Last_Name"));
            }
            final List<String> list = new ArrayList<>(studentslist);
            spnStudent.setAdapter(spinnerAdap2(studentslist));
            for (int i = 0; i < listofStudents.size(); i++) {
                // With stdId preset from the arguments or from an earlier pick, the same student
                // is selected again after a classroom reload. An empty Student_Identifier makes
                // parseInt throw, and chkResponseStudentList catches it.
                if (stdId == Integer.parseInt(listofStudents.get(i).get("Student_Identifier"))) {
                    spnStudent.setText(list.get(i));
                    studentIndex = i;
                    callWebServiceData();
                    break;
                }
            }
            spnStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Display strings are first and last name, so when two students share a full
                    // name, indexOf picks the first of them.
                    studentIndex = list.indexOf(spnStudent.getText().toString());
                    stdId = Integer.parseInt(listofStudents.get(studentIndex).get("Student_Identifier"));
                    spnPeriod.setText("");
                    periodIndex = -1;
                    callWebServiceData();
                }
            });

        }
    }
}
