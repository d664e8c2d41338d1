/*
 * Shows a review screen where staff choose a school term or date range, a classroom, a development
 * category and optionally a category item and an assessment type, then load matching child
 * assessment records from the server and list them one row per student. The choices cascade:
 * picking a classroom fetches its categories, picking a category fetches its items and reloads the
 * records, and picking an assessment type filters the loaded records locally without a new
 * request. Shared fields hold the fetched lists plus the selected positions and server
 * identifiers, where -1 means nothing chosen, and each step resets the choices below it. Rows open
 * an edit screen or the teacher comment, or can be checked and sent through a dialog that posts a
 * new assessment type for each checked record. A delete button passes the records of the chosen
 * type to a delete screen.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Navigation to the edit and delete screens goes through mCommitCallback, and messages and
 * dropdown setup go through helpers that this class calls without declaring them.
 */
public class CrecheAssessmentReview extends BaseFragment {

    /**
     * Both fields hold display-format text in dd/MM/yyyy, as parsed in callWebServiceData; the
     * date pickers or the chosen term's begin and end dates fill them.
     */
    private EditText etStartDate, etEndDate;
    /**
     * setData refills this container with one inflated row per record, and it is cleared whenever
     * the filters change so stale rows never sit beside new results.
     */
    private LinearLayout llItems;
    /**
     * The code reads each dropdown's current text and maps it back to a list position with
     * indexOf, so the text, not the clicked position, decides the selection.
     */
    private AutoCompleteTextView spnSchoolTerm, spnClassroom, spnCategory, spnCategoryList, spnPeriod;
    /**
     * Resource arrays; element 0 of strClass, strCategory and strAssessmentTypes is shown as the
     * prompt when that choice is missing.
     */
    private String[] strTerm, strClass, strCategory, strAssessmentTypes;
    /**
     * Classrooms read from the cached JSON; setSpClassRoom sorts them by name so their positions
     * match the dropdown list.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>();
    /**
     * listofDevCategory holds one entry per development category of the chosen classroom;
     * listOfSchoolTerm holds the cached terms in cache order.
     */
    private ArrayList<HashMap<String, String>> listofDevCategory = new ArrayList<>(), listOfSchoolTerm = new ArrayList<>();
    /**
     * listofAssessment holds the items of the chosen category, listOfData every record from the
     * last records request, and listOfAssessmentTypes the school's active assessment types.
     */
    private ArrayList<HashMap<String, String>> listofAssessment = new ArrayList<>(), listOfData = new ArrayList<>(), listOfAssessmentTypes = new ArrayList<>();
    /**
     * The Id fields keep server identifiers and the Index fields keep positions in the matching
     * lists, with -1 in either meaning no choice. The identifiers let setSpClassRoom, setCategory
     * and setSchoolTermSpinner restore a choice after their lists are rebuilt.
     */
    int classId = -1, devId = -1, termId = -1, cateId = -1, schoolTermIndex = -1, classroomIndex = -1, categoryIndex = -1, categoryListIndex = -1, periodIndex = -1;
    ImageView imgPeriod;
    private UserPreference pref;
    /**
     * Records currently shown, sorted by last name, where each row view's tag is its position in
     * this list. The maps are the same objects held in listOfData, so a checkbox change is seen
     * through both lists.
     */
    private ArrayList<HashMap<String, String>> listOfRecords = new ArrayList<>();
    /**
     * Kept so the previous watcher can be removed before a new one is added when a list is
     * rebuilt, which stops several watchers from reacting to one text change.
     */
    private TextWatcher categoryWatcher, categoryListWatcher;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Factory that attaches the given bundle as the fragment's arguments.
     */
    public static CrecheAssessmentReview getInstance(Bundle bundle) {
        CrecheAssessmentReview fragment = new CrecheAssessmentReview();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crecheassementreview, container, false);
        // Preferences must exist before initUI, because initUI ends by calling getData, which
        // reads the cached terms and classrooms from them.
        pref=new UserPreference(getActivity());
        initUI(view);

        mContext = getActivity();
        return view;
    }

    /**
     * Finds the views, wires every dropdown, date picker and button, and then loads the initial
     * data. The listeners read the lists only when clicked, so they can be registered before those
     * lists are filled.
     */
    private void initUI(View view) {
        etStartDate = view.findViewById(R.id.edtstartdate);
        etEndDate = view.findViewById(R.id.edtenddate);
        llItems = view.findViewById(R.id.llayout);

        spnSchoolTerm = view.findViewById(R.id.spterm);
        spnClassroom = view.findViewById(R.id.spclassroom);
        spnCategory = view.findViewById(R.id.spcategory);
        spnCategoryList = view.findViewById(R.id.spcategorylist);
        imgPeriod = view.findViewById(R.id.imgperiod);
        spnPeriod = view.findViewById(R.id.spperiod);

        ImageView imgschoolterm = view.findViewById(R.id.imgterm);
        ImageView imgclassroom = view.findViewById(R.id.imgclassroom);
        ImageView imgcategory = view.findViewById(R.id.imgcategory);
        ImageView imgcategorylist = view.findViewById(R.id.imgcategorylist);


        setDropdown(spnPeriod,imgPeriod);
        setDropdown(spnSchoolTerm, imgschoolterm);
        setDropdown(spnClassroom, imgclassroom);
        setDropdown(spnCategory, imgcategory);
        setDropdown(spnCategoryList, imgcategorylist);

        strTerm = getResources().getStringArray(R.array.schoolterm);
        strClass = getResources().getStringArray(R.array.classroom);
        strCategory = getResources().getStringArray(R.array.selectcategory);
        strAssessmentTypes = getResources().getStringArray(R.array.crecheassessmenttype);

        imgcategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectDropDownItemDialog cdd = new SelectDropDownItemDialog();
                List<String> listNames = new ArrayList<>();
                // Names are built on each click so the picker shows the categories of the current
                // classroom, in listofDevCategory order; the list is empty until
                // getDevelopmentCategory has answered.
                for (HashMap<String, String> hashMap : listofDevCategory) {
                    listNames.add(hashMap.get("Development_Category_Name"));
                }
                // The picker dialog gets its entries through a static field, so the list must be
                // assigned before show is called.
                SelectDropDownItemDialog.listOfItems = listNames;
                cdd.setDropDownToDisplay(spnCategory);
                cdd.show(getChildFragmentManager(), null);
            }
        });
        imgcategorylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectDropDownItemDialog cdd = new SelectDropDownItemDialog();
                List<String> listNames = new ArrayList<>();
                // Item values of the current category, empty before a category is chosen; the item
                // field later finds the picked value's position with indexOf.
                for (int i = 0; i < listofAssessment.size(); i++) {
                    listNames.add(listofAssessment.get(i).get("Development_Category_List_Value"));
                }
                SelectDropDownItemDialog.listOfItems = listNames;
                cdd.setDropDownToDisplay(spnCategoryList);
                cdd.show(getChildFragmentManager(), null);
            }
        });

        view.findViewById(R.id.imgstartdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment dpd = new DatePickerFragment();
                // The picker writes the chosen date into the start field; no request is made until
                // another choice triggers callWebServiceData.
                dpd.setEditTextToDisplay(etStartDate);

                dpd.show(getChildFragmentManager(), null);
            }
        });
        view.findViewById(R.id.imgenddate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment dpd = new DatePickerFragment();
                dpd.setEditTextToDisplay(etEndDate);
                dpd.show(getChildFragmentManager(), null);
            }
        });



        view.findViewById(R.id.btndelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting needs the delete permission and a chosen assessment type; without a
                // type the prompt from strAssessmentTypes is shown and nothing else happens.
                if (pref.getPERMISSION_DELETECHILDASSESSMENT()) {
                    if (spnPeriod.getText().toString().length() <= 0) {
                        displayMessage(strAssessmentTypes[0]);
                        return;
                    }
                    ArrayList<HashMap<String, String>> listOfDeleteItems = new ArrayList<>();

                    // Filters listOfData, the full last response, not the rows on screen, matching
                    // Assessment_Type against the field text ignoring case.
                    for (HashMap<String, String> hashMap : listOfData) {
                        if (hashMap.get("Assessment_Type").equalsIgnoreCase(spnPeriod.getText().toString())) {
                            listOfDeleteItems.add(hashMap);
                        }
                    }
                    if (listOfDeleteItems.size() > 0) {
                        ChildAssessmentDelete f2 = new ChildAssessmentDelete();
                        // The delete screen receives its records through a static field set before
                        // the fragment is committed.
                        ChildAssessmentDelete.listOfRecords = listOfDeleteItems;
                        mCommitCallback.onFragmentCommit(f2, true);
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        view.findViewById(R.id.btnassigngrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<HashMap<String, String>> listOfSelected = new ArrayList<>();

                // Collects the rows whose isChecked flag the row checkboxes set to true; only
                // records in the current listOfRecords are considered, so rows hidden by a type
                // filter are left out.
                for (int j = 0; j < listOfRecords.size(); j++) {
                    HashMap<String, String> hashMap = listOfRecords.get(j);
                    if (getText(hashMap.get("isChecked")).equalsIgnoreCase("true")) {
                        listOfSelected.add(hashMap);
                    }
                }
                if (listOfSelected.size() > 0) {
                    assignDialog(listOfSelected);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.select_onestudent));
                }
            }
        });

        setTitle(getResources().getString(R.string.crecheassessmentreview));
        getData();

    }
    /**
     * Loads the term and classroom lists from cached JSON in preferences and fetches the school's
     * assessment types, feeding each into its dropdown. The two caches are parsed in separate try
     * blocks, so a broken term cache only shows a toast and the classrooms still load.
     */
    private void getData()
    {
        try {
            JSONArray jsonArray = new JSONArray(pref.getTermCache());
            listOfSchoolTerm.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> hashMap = new HashMap<>();

                // getString throws when a key is missing, which jumps to the catch and shows the
                // term failure toast; terms parsed before that entry stay in the list but the term
                // dropdown is not set up.
                hashMap.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                hashMap.put("Begin_Date", jsonObject.getString("Begin_Date"));
                hashMap.put("End_Date", jsonObject.getString("End_Date"));
                hashMap.put("Term_Name", jsonObject.getString("Term_Name"));
                hashMap.put("Note_Comment", jsonObject.getString("Note_Comment"));
                hashMap.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));

                listOfSchoolTerm.add(hashMap);
            }

            setSchoolTermSpinner();
        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
        try {
            // A fresh list replaces the old one, so running getData again does not duplicate
            // classrooms.
            listofClassRoom = new ArrayList<>();
            JSONArray ja = new JSONArray(pref.getClassroomCache());
            if (ja.length() > 0) {
                for (int p = 0; p < ja.length(); p++) {
                    ClassRoom obj = new ClassRoom();
                    JSONObject jo = ja.getJSONObject(p);
                    obj.setClassroom_Name(jo.getString("Classroom_Name"));
                    obj.setClassroom_identifier(jo.getString("Classroom_Identifier"));

                    listofClassRoom.add(obj);
                }
            }

            Map<String, String> data = new HashMap<>();
            data.put("url", Constant.URL + "child/child_assessment_type?school_id=" + pref.getSchoolId());

            new ParseController(getActivity(), ParseController.HttpMethod.GET, data, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        listOfAssessmentTypes.clear();

                        JSONArray jArr = new JSONArray(response);
                        if (jArr.length() > 0) {
                            for (int i = 0; i < jArr.length(); i++) {
                                HashMap<String, String> hashMap = new HashMap<>();
                                JSONObject jsonObject = jArr.getJSONObject(i);
                                // Types with no Type_Status or a status other than Active,
                                // compared ignoring case, are left out; three types with statuses
                                // Active, Inactive and null yield one entry.
                                if (!jsonObject.isNull("Type_Status")) {
                                    if (jsonObject.getString("Type_Status").equalsIgnoreCase("Active")) {
                                        hashMap.put("Type_Identifier", jsonObject.getString("Child_Assessment_Type_List_Identifier"));
                                        hashMap.put("Name", jsonObject.getString("Type_Name"));
                                        hashMap.put("Final_Report_Indicator", jsonObject.getString("Final_Report_Indicator"));
                                        listOfAssessmentTypes.add(hashMap);
                                    }
                                }
                            }
                            List<String> uList = new ArrayList<>();
                            for (HashMap<String, String> hashMap : listOfAssessmentTypes) {
                                uList.add(hashMap.get("Name"));
                            }
                            final List<String> list = new ArrayList<>(uList);
                            // Restores the previously chosen type by position, then recomputes
                            // periodIndex from the field text so it is -1 whenever that text is
                            // not one of the loaded names.
                            if (periodIndex > -1) {
                                spnPeriod.setText(list.get(periodIndex));
                            }
                            spnPeriod.setAdapter(spinnerAdap2(uList));
                            periodIndex = list.indexOf(spnPeriod.getText().toString());
                            spnPeriod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Filtering is local: the records already in listOfData whose
                                    // Assessment_Type matches the chosen name, ignoring case, go
                                    // to setData without a new request.
                                    periodIndex = list.indexOf(spnPeriod.getText().toString());
                                    if (periodIndex > -1) {
                                        ArrayList<HashMap<String, String>> listOfItems = new ArrayList<>();

                                        for (HashMap<String, String> hashMap : listOfData) {

                                            if (hashMap.get("Assessment_Type").equalsIgnoreCase(spnPeriod.getText().toString())) {
                                                listOfItems.add(hashMap);
                                            }
                                        }

                                        setData(listOfItems);
                                    }
                                }
                            });
                        } else {
                            // Shown when the server answers with an empty array.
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
        } finally {
            // The classroom dropdown is set up whether the classroom cache parsed or threw.
            setSpClassRoom();
        }
    }

    /**
     * Validates the filters and requests the assessment records for the chosen classroom, category
     * and date range, replacing listOfData and the rows. The rows and the type filter are cleared
     * before validating, so a failed check leaves an empty list rather than stale rows.
     */
    private void callWebServiceData() {

        llItems.removeAllViews();
        listOfData.clear();
        spnPeriod.setText("");
        periodIndex = -1;
        // A field the user emptied drops its stored index and id, so it counts as not chosen in
        // the checks below.
        if (spnClassroom.getText().length() <= 0) {
            classId = -1;
            classroomIndex = -1;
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
            // The checks run in order and only the first failing one shows a toast.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String startdate = etStartDate.getText().toString();
            String enddate = etEndDate.getText().toString();

            if (startdate.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.start_date));
            } else if (enddate.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.end_date));
            } else if (!Utils.chkUIDateIsValid(startdate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            } else if (!Utils.chkUIDateIsValid(enddate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            } else if (sdf.parse(startdate).compareTo(sdf.parse(enddate)) > 0) {
                Utils.showToast(getActivity(), getString(R.string.dateerror));
            } else if (classroomIndex == -1) {
                Utils.showToast(getActivity(), strClass[0]);
            } else if (categoryIndex == -1) {
                Utils.showToast(getActivity(), strCategory[0]);
            } else {

                // Positions are turned back into server identifiers here: classroomIndex points
                // into the sorted listofClassRoom and categoryIndex into listofDevCategory.
                final int cid = Integer.parseInt(listofClassRoom.get(classroomIndex).getClassroom_identifier());
                final int catId = Integer.parseInt(listofDevCategory.get(categoryIndex).get("Development_Category_Identifier"));

                try {

                    String stDate = Utils.sendDateToApi(etStartDate.getText().toString());
                    String endDate2 = Utils.sendDateToApi(etEndDate.getText().toString());

                    // Example: classroom 5 and category 12 with no item give
                    // child/assessment?class_id=5&category_id=12&start_date=...&end_date=... with
                    // both dates in the form Utils.sendDateToApi returns; choosing item 40 appends
                    // &category_assessment_id=40.
                    String url = Constant.URL + "child/assessment?class_id=" + cid + "&category_id=" + catId + "&start_date=" + stDate + "&end_date=" + endDate2;
                    if (devId > -1) {
                        url += "&category_assessment_id=" + devId;
                    }
                    if (periodIndex > -1) {
                        // Uri.encode escapes spaces and other reserved characters in the type
                        // name.
                        url += "&assessment_type=" + Uri.encode(spnPeriod.getText().toString());
                    }

                    Map<String, String> request = new HashMap<String, String>();
                    request.put("url", url);
                    new ParseController(getActivity(), ParseController.HttpMethod.GET, request, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            // Cleared before filling so the list holds only this response.
                            listOfData.clear();
                            try {
                                JSONArray jArr = new JSONArray(response);
                                for (int i = 0; i < jArr.length(); i++) {
                                    JSONObject jsonObject = jArr.getJSONObject(i);
                                    HashMap<String, String> hashMap = new HashMap<>();

                                    // The same keys are read later by setData, assignDialog and
                                    // callWebService, so renaming a key means changing it in every
                                    // one of those places.
                                    hashMap.put("Frist_Name", jsonObject.getString("Frist_Name"));
                                    hashMap.put("Middle_Name", jsonObject.getString("Middle_Name"));
                                    hashMap.put("Last_Name", jsonObject.getString("Last_Name"));
                                    hashMap.put("Development_Category", jsonObject.getString("Development_Category"));
                                    hashMap.put("Development_Category_Assessment", jsonObject.getString("Development_Category_Assessment"));
                                    hashMap.put("Rating", jsonObject.getString("Rating"));
                                    hashMap.put("Rating_Code", jsonObject.getString("Rating_Code"));
                                    hashMap.put("Assessment_Date", jsonObject.getString("Assessment_Date"));
                                    hashMap.put("Start_Date", jsonObject.getString("Start_Date"));
                                    hashMap.put("End_Date", jsonObject.getString("End_Date"));
                                    hashMap.put("Development_Category_List_Identifier", jsonObject.getString("Development_Category_List_Identifier"));
                                    hashMap.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
                                    hashMap.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                                    hashMap.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
                                    hashMap.put("Development_Category_Identifier", jsonObject.getString("Development_Category_Identifier"));
                                    hashMap.put("Development_Assessment_Identifier", jsonObject.getString("Development_Assessment_Identifier"));
                                    // Teacher_Comment is optional in the response; when absent the
                                    // map has no such key, and the comment dialog and
                                    // callWebService get null from it.
                                    if (jsonObject.has("Teacher_Comment")) {
                                        hashMap.put("Teacher_Comment", jsonObject.getString("Teacher_Comment"));
                                    }
                                    hashMap.put("Assessment_Type", jsonObject.getString("Assessment_Type"));
                                    // Every record starts unchecked, so a new request clears
                                    // earlier checkbox choices.
                                    hashMap.put("isChecked", "false");
                                    hashMap.put("isselected", "false");

                                    listOfData.add(hashMap);
                                }
                                // An empty result leaves the rows empty, since they were cleared
                                // before the request, and shows a no-record toast.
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
                        public void onFailed(String result) {
                            displayErrorAlert(result);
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
     * Rebuilds the rows from the given records sorted by last name; the sort works on a copy, so
     * the caller's list keeps its order. Each row's tag is its index in listOfRecords, which every
     * row listener uses to find its record.
     */
    private void setData(ArrayList<HashMap<String, String>> listOfItems) {
        llItems.removeAllViews();

        listOfRecords = new ArrayList<>(listOfItems);

        if (listOfRecords == null || listOfRecords.size() == 0) {
            return;
        }

        Collections.sort(listOfRecords, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> obj1, HashMap<String, String> obj2) {

                // Case-insensitive order by Last_Name, so Zeta, alpha, Beta become alpha, Beta,
                // Zeta.
                return obj1.get("Last_Name").toLowerCase().compareTo(obj2.get("Last_Name").toLowerCase());

            }
        });
        LayoutInflater inflater = (LayoutInflater.from(getActivity()));

        for (int i = 0; i < listOfRecords.size(); i++) {
            HashMap<String, String> hashMap = listOfRecords.get(i);
            final View view = inflater.inflate(R.layout.rowcrecheassessreview, llItems, false);
            TextView tvname = view.findViewById(R.id.tvname);
            TextView tvassessment = view.findViewById(R.id.tvassessment);
            TextView tvrating = view.findViewById(R.id.tvrating);
            final CheckBox chkselect = view.findViewById(R.id.chkselect);

            tvname.setText(getText(hashMap.get("Frist_Name")) + " " + getText(hashMap.get("Middle_Name")) + " " + getText(hashMap.get("Last_Name")));
            tvassessment.setText(getText(hashMap.get("Development_Category_Assessment")));
            tvrating.setText(getText(hashMap.get("Rating")));

            // isChecked survives a local type filter because the maps are shared, so a row checked
            // before filtering shows as checked again.
            if (getText(hashMap.get("isChecked")).equalsIgnoreCase("true")) {
                chkselect.setChecked(true);
            } else {
                chkselect.setChecked(false);
            }
            Button btnMsg = view.findViewById(R.id.btnmessage);
            btnMsg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Reads the row's tag at click time; the tag is set later in this loop, before
                    // any click can happen.
                    int pos = (Integer) view.getTag();
                    HashMap<String, String> hashMap = listOfRecords.get(pos);

                    // Any dialog already shown under the tag dialog is removed in the same
                    // transaction before the comment dialog is added, so only one stays open.
                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    Fragment f2 = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");

                    if (f2 != null) {
                        ft.remove(f2);
                    }
                    ft.addToBackStack(null);
                    DialogFragment newFragment;
                    newFragment = CommentDialogFragment.newInstance();
                    // The comment dialog gets its text and mode through static fields assigned
                    // before show.
                    CommentDialogFragment.strComment = hashMap.get("Teacher_Comment");
                    CommentDialogFragment.isMsg = 1;
                    newFragment.setTargetFragment(CrecheAssessmentReview.this, 8);
                    newFragment.show(ft, "dialog");

                }
            });
            chkselect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes the new state into the shared map; set stores the same map object at
                    // its position again.
                    int pos = (Integer) view.getTag();
                    HashMap<String, String> hashMap = listOfRecords.get(pos);

                    if (chkselect.isChecked()) {
                        hashMap.put("isChecked", "true");
                    } else {
                        hashMap.put("isChecked", "false");
                    }
                    listOfRecords.set(pos, hashMap);
                }
            });

            view.setTag(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Editing needs the edit permission; the edit screen gets the row's map object
                    // through a static field, not a copy.
                    if (pref.getPERMISSION_CRECHEASSESSMENTEDIT()) {
                        int pos = (Integer) view.getTag();
                        HashMap<String, String> hashMap = listOfRecords.get(pos);
                        ChildAssessmentUpdate f2 = new ChildAssessmentUpdate();
                        ChildAssessmentUpdate.map = hashMap;
                        mCommitCallback.onFragmentCommit(f2, true);
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }

                }
            });

            llItems.addView(view);
        }
    }

    /**
     * Opens a dialog listing the checked records, each with a type dropdown, and submits only when
     * every record has a new type. The chosen type is stored in each record's map under New_Type,
     * which callWebService reads.
     */
    private void assignDialog(final ArrayList<HashMap<String, String>> listofData) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialogassigngrades);
        final LinearLayout llitem = dialog.findViewById(R.id.llitem);

        TextView tvDialogTitle = dialog.findViewById(R.id.tvdialogtitle);
        TextView tvstudent = dialog.findViewById(R.id.tvstudent);
        TextView tvgrade = dialog.findViewById(R.id.tvgrade);
        TextView tvType = dialog.findViewById(R.id.tvtype);

        final TextView tvCategory = dialog.findViewById(R.id.tvcategory);

        final Spinner spCategoryAll = dialog.findViewById(R.id.spmaincategory);
        spCategoryAll.setVisibility(View.VISIBLE);

        tvDialogTitle.setText("Assign Assessment");
        tvstudent.setText("Name");
        tvgrade.setText("Assessment");
        tvType.setText("Rating");
        tvCategory.setText("Type");

        // Position 0 in every dropdown here is the Select Type prompt, so position j above zero is
        // listOfAssessmentTypes entry j minus 1; with types A and B the list is Select Type, A, B.
        List<String> listAssessmentType = new ArrayList<>();
        for (HashMap<String, String> hashMap : listOfAssessmentTypes) {
            listAssessmentType.add(hashMap.get("Name"));
        }
        listAssessmentType.add(0, "Select Type");

       spCategoryAll.setAdapter(spinnerAdap2(listAssessmentType));

        // Picking a type in the top dropdown sets the same position in every row dropdown, whose
        // own listeners then store New_Type; Spinner also reports its initial selection 0 once
        // laid out, which resets all rows to the prompt.
        spCategoryAll.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int j, long l) {
                for (int i = 0; i < llitem.getChildCount(); i++) {
                    View view1 = llitem.getChildAt(i);
                    if (view1 != null) {
                        Spinner spCategory = view1.findViewById(R.id.spcategory);
                        spCategory.setSelection(j);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        LayoutInflater inflater = (LayoutInflater.from(getActivity()));

        for (int i = 0; i < listofData.size(); i++) {
            final View view = inflater.inflate(R.layout.rowassigngrade, llitem, false);
            HashMap<String, String> hashMap = listofData.get(i);
            // The tag is the record's position in listofData, read back by the row's dropdown
            // listener.
            view.setTag(i);

            TextView tvstudent2 = view.findViewById(R.id.tvstudent);
            TextView tvgrade2 = view.findViewById(R.id.tvgrade);
            TextView tvtype2 = view.findViewById(R.id.tvtype);
            final Spinner spCategory = view.findViewById(R.id.spcategory);

            tvstudent2.setText(getText(hashMap.get("Frist_Name")) + " " + getText(hashMap.get("Middle_Name")) + " " + getText(hashMap.get("Last_Name")));
            tvgrade2.setText(getText(hashMap.get("Development_Category_Assessment")));
            tvtype2.setText(getText(hashMap.get("Rating")));


            spCategory.setAdapter(spinnerAdap2(listAssessmentType));


            spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View selectedView, int j, long l) {
                    // the row view carries the position of its record
                    int pos = (Integer) view.getTag();
                    HashMap<String, String> hashMap = listofData.get(pos);

                    // Position 0 stores an empty New_Type, which the submit check treats as not
                    // chosen.
                    if (j > 0) {
                        hashMap.put("New_Type", spCategory.getSelectedItem().toString());
                    } else {
                        hashMap.put("New_Type", "");
                    }
                    listofData.set(pos, hashMap);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            llitem.addView(view);
        }

        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single record with a blank New_Type after trimming blocks the whole submit
                // with one toast, so nothing is sent until every row has a type.
                for (int i = 0; i < listofData.size(); i++) {
                    HashMap<String, String> hashmap = listofData.get(i);
                    if (getText(hashmap.get("New_Type")).trim().length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.select_category_allstudent));
                        return;
                    }
                }
                callWebService(listofData, dialog);
            }


        });
        dialog.show();
    }

    /**
     * Posts one request per record, each with a single student in its Students array, carrying the
     * record's term, classroom, item, dates, rating and comment plus the new type. The requests
     * are started in a loop and finish through their callbacks; only the callback whose loop index
     * is the last one closes the dialog and reloads.
     */
    private void callWebService(final ArrayList<HashMap<String, String>> listOfTransfer, final Dialog dialog) {
        try {
            for (int i = 0; i < listOfTransfer.size(); i++) {
                final int count = i;
                HashMap<String, String> hashMap = listOfTransfer.get(i);
                Map<String, String> request = new HashMap<String, String>();
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();

                // Record dates come in the server form; they are turned into display form and back
                // with sendDateToApi, the same conversion used for the request filters.
                String Assessement_Date = Utils.getDateForAPP(hashMap.get("Assessment_Date"));
                String Start_Date = Utils.getDateForAPP(hashMap.get("Start_Date"));
                String End_Date = Utils.getDateForAPP(hashMap.get("End_Date"));

                // Integer.valueOf throws on a missing or non-numeric identifier, which leaves the
                // loop through the outer catch, so records after it are not sent while those
                // before it already were.
                jsonObject.put("Classroom_Identifier", Integer.valueOf(hashMap.get("Classroom_Identifier")));
                jsonObject.put("School_Term_Identifier", Integer.valueOf(hashMap.get("School_Term_Identifier")));
                jsonObject.put("Development_Category_List_Identifier", Integer.valueOf(hashMap.get("Development_Category_List_Identifier")));
                jsonObject.put("Assessement_Date", Utils.sendDateToApi(Assessement_Date));
                // Created_By is the user name stored in preferences.
                jsonObject.put("Created_By", pref.getName());
                jsonObject.put("Assessment_Type", hashMap.get("New_Type"));
                jsonObject.put("Start_Date", Utils.sendDateToApi(Start_Date));
                jsonObject.put("End_Date", Utils.sendDateToApi(End_Date));


                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("Student_Identifier", Integer.valueOf(hashMap.get("Student_Identifier")));
                jsonObject1.put("Rating_Option_Name", hashMap.get("Rating"));
                jsonObject1.put("Rating_Option_Code", hashMap.get("Rating_Code"));
                jsonObject1.put("Teacher_Comment", hashMap.get("Teacher_Comment"));

                jsonArray.put(jsonObject1);

                jsonObject.put("Students", jsonArray);
                Log.d("Send Data", jsonObject.toString());


                request.put("url", Constant.URL + "child/assessment");
                request.put("body", jsonObject.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, request, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        String msg = "";
                        try {
                            msg = getString(R.string.assessment_success);
                            // With three records the callbacks carry counts 0, 1 and 2, and only
                            // count 2 shows the alert, dismisses the dialog and reloads; this keys
                            // on the loop position, not on which response arrives last.
                            if (count == listOfTransfer.size() - 1) {
                                Utils.showAlert(getActivity(), "Success", msg);
                                dialog.dismiss();
                                // Reloading through callWebServiceData clears the type filter and
                                // fetches every record for the current filters again.
                                callWebServiceData();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            displaySuccessAlert(response);
                        }

                    }

                    @Override
                    public void onFailed(String result) {
                        // Each failing request shows its own error alert; the dialog is dismissed
                        // only when the request with the last loop index succeeds.
                        displayErrorAlert(result);
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the classrooms by trimmed, lowercased name and fills the classroom dropdown, restoring
     * a remembered classId by matching identifiers. list2 copies the names in sorted order, so a
     * position found in it is also the position in listofClassRoom.
     */
    private void setSpClassRoom() {
        if (listofClassRoom != null || listofClassRoom.size() != 0) {
            Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
                public int compare(ClassRoom obj1, ClassRoom obj2) {
                    return obj1.getClassroom_Name().toLowerCase().trim().compareTo(obj2.getClassroom_Name().toLowerCase().trim());

                }
            });

            List<String> list = new ArrayList<>();
            for (ClassRoom classRoom : listofClassRoom) {
                list.add(classRoom.getClassroom_Name());
            }
            final List<String> list2 = new ArrayList<>(list);

            spnClassroom.setAdapter(spinnerAdap2(list));
            // Restoring sets the field text and reloads categories for classId, clearing the
            // categories, rows and records first so nothing from another classroom stays visible.
            if (classId > -1) {
                for (int i = 0; i < listofClassRoom.size(); i++) {
                    if (classId == Integer.parseInt(listofClassRoom.get(i).getClassroom_identifier())) {
                        spnClassroom.setText(list2.get(i));
                        listofDevCategory.clear();
                        llItems.removeAllViews();
                        listOfData.clear();
                        spnCategory.setText("");
                        getDevelopmentCategory();
                        break;
                    }
                }
            }

            spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position comes from the field text, not the clicked index, because the
                    // dropdown can show a filtered subset of names.
                    classroomIndex = list2.indexOf(spnClassroom.getText().toString());

                    classId = Integer.parseInt(listofClassRoom.get(classroomIndex).getClassroom_identifier());
                    // A new classroom invalidates every choice below it, so category, item and
                    // type are cleared in that order before the new categories are requested.
                    listofDevCategory.clear();
                    llItems.removeAllViews();
                    listOfData.clear();
                    categoryIndex = -1;
                    spnCategory.setText("");
                    categoryListIndex = -1;
                    spnCategoryList.setText("");
                    periodIndex = -1;
                    spnPeriod.setText("");
                    getDevelopmentCategory();
                }
            });
        }
    }

    /**
     * Requests the categories of classId and hands the response to setCategory; callers set
     * classId first, either from a click or when setSpClassRoom restores it.
     */
    private void getDevelopmentCategory() {
        Map<String, String> data = new HashMap<>();
        data.put("url", Constant.URL + "child/development_category?class_id=" + classId);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, data, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                setCategory(response);
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });

    }

    /**
     * Builds the category dropdown, keeping one entry per Development_Category_Identifier and only
     * rows with an empty Course_Identifier. The old watcher is removed first, so restoring a
     * remembered cateId does not fire it, and that path calls getAssessment and callWebServiceData
     * itself.
     */
    private void setCategory(String response) {
        try {
            listofDevCategory.clear();
            spnCategory.removeTextChangedListener(categoryWatcher);
            JSONArray jArr = new JSONArray(response);
            if (jArr.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.no_category));
            }
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jsonObject = jArr.optJSONObject(i);
                HashMap<String, String> hashMap = new HashMap<>();
                // iscontain checks only entries already kept, so rows (7, course set), (7, no
                // course), (7, no course) keep only the second. getString throws when
                // Course_Identifier is missing, ending the parse in the catch with no dropdown
                // set.
                if (!iscontain(listofDevCategory, jsonObject.optString("Development_Category_Identifier"))) {
                    hashMap.put("Development_Category_List_Identifier", jsonObject.optString("Development_Category_List_Identifier"));
                    hashMap.put("Development_Category_List_Value", jsonObject.optString("Development_Category_List_Value"));
                    hashMap.put("Development_Category_Identifier", jsonObject.optString("Development_Category_Identifier"));
                    hashMap.put("Development_Category_Name", jsonObject.optString("Development_Category_Name"));
                    if (getText(jsonObject.getString("Course_Identifier")).trim().length() == 0) {
                        listofDevCategory.add(hashMap);
                    }
                }

            }

            if (listofDevCategory.size() > 0) {
                List<String> categoryList = new ArrayList<>();

                for (HashMap<String, String> hashMap : listofDevCategory) {
                    categoryList.add(hashMap.get("Development_Category_Name"));
                }
                final List<String> list2 = new ArrayList<>(categoryList);
                spnCategory.setAdapter(spinnerAdap2(categoryList));
                // Restores the remembered category by identifier, setting categoryIndex directly
                // because the new watcher is not attached yet.
                if (cateId > -1) {
                    for (int i = 0; i < listofDevCategory.size(); i++) {
                        if (cateId == Integer.parseInt(listofDevCategory.get(i).get("Development_Category_Identifier"))) {
                            categoryIndex = i;
                            spnCategory.setText(list2.get(i));
                            getAssessment(Integer.toString(cateId));
                            callWebServiceData();
                            break;
                        }
                    }
                }
                // The watcher acts only when the text equals one of the names exactly, so partial
                // typing does nothing; a match clears the item and type choices, then loads the
                // category's items and the records.
                spnCategory.addTextChangedListener(categoryWatcher = new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {


                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (list2.contains(s.toString())) {
                            categoryIndex = list2.indexOf(spnCategory.getText().toString());
                            listofAssessment.clear();

                            devId = -1;
                            spnCategoryList.setText("");
                            categoryListIndex = -1;
                            spnPeriod.setText("");

                            periodIndex = -1;
                            if (categoryIndex != -1) {

                                String cateId2 = listofDevCategory.get(categoryIndex).get("Development_Category_Identifier");
                                cateId = Integer.parseInt(cateId2);
                                getAssessment(cateId2);
                                callWebServiceData();
                            }
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the items of category cateId within classId from the category endpoint with
     * category_id added, filling listofAssessment and the item dropdown. The parameter shadows the
     * cateId field, so the URL uses the value passed in.
     */
    private void getAssessment(String cateId) {
        Map<String, String> data = new HashMap<>();

        data.put("url", Constant.URL + "child/development_category?class_id=" + classId + "&category_id=" + cateId);

        Log.d("URL OW ", Constant.URL + "child/development_category?class_id=" + classId + "&category_id=" + cateId);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, data, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jArr = new JSONArray(response);
                    listofAssessment.clear();
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject jsonObject = jArr.getJSONObject(i);
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("Development_Category_List_Identifier", jsonObject.getString("Development_Category_List_Identifier"));
                        hashMap.put("Development_Category_List_Value", jsonObject.getString("Development_Category_List_Value"));
                        hashMap.put("Development_Category_Identifier", jsonObject.getString("Development_Category_Identifier"));
                        hashMap.put("Development_Category_Name", jsonObject.getString("Development_Category_Name"));

                        listofAssessment.add(hashMap);
                    }


                    if (listofAssessment.size() > 0) {
                        List<String> categoryName = new ArrayList<>();

                        for (int i = 0; i < listofAssessment.size(); i++) {
                            categoryName.add(listofAssessment.get(i).get("Development_Category_List_Value"));
                        }
                        final List<String> lisDevCatValue = new ArrayList<>(categoryName);
                        // A remembered categoryListIndex picks the item at that same position in
                        // the new list to rebuild devId and reload the records; with no category
                        // chosen the method returns before the dropdown is set.
                        if (categoryListIndex > -1) {
                            if (categoryIndex == -1) {
                                return;
                            }
                            devId = Integer.parseInt(listofAssessment.get(categoryListIndex).get("Development_Category_List_Identifier"));
                            callWebServiceData();
                        }
                        spnCategoryList.setAdapter(spinnerAdap2(categoryName));
                        // Choosing an item needs a chosen category; the position again comes from
                        // the field text, then devId is set and the type filter cleared before
                        // reloading.
                        spnCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                if (spnCategory.getText().length() <= 0) {
                                    categoryIndex = -1;
                                }
                                if (categoryIndex <= -1) {
                                    Utils.showToast(getActivity(), strCategory[0]);
                                } else {
                                    categoryListIndex = lisDevCatValue.indexOf(spnCategoryList.getText().toString());
                                    devId = Integer.parseInt(listofAssessment.get(categoryListIndex).get("Development_Category_List_Identifier"));
                                    spnPeriod.setText("");
                                    periodIndex = -1;
                                    callWebServiceData();
                                }
                            }
                        });
                        // Removing the previous watcher before adding a new one keeps a single
                        // watcher across repeated calls; on the first call categoryListWatcher is
                        // still null.
                        spnCategoryList.removeTextChangedListener(categoryListWatcher);
                        spnCategoryList.addTextChangedListener(categoryListWatcher = new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {


                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // As with the category watcher, only an exact item name triggers
                                // the reload.
                                if (lisDevCatValue.contains(s.toString())) {
                                    if (spnCategory.getText().length() <= 0) {
                                        categoryIndex = -1;
                                    }
                                    if (categoryIndex <= -1) {
                                        Utils.showToast(getActivity(), strCategory[0]);
                                    } else {
                                        categoryListIndex = lisDevCatValue.indexOf(spnCategoryList.getText().toString());
                                        devId = Integer.parseInt(listofAssessment.get(categoryListIndex).get("Development_Category_List_Identifier"));
                                        spnPeriod.setText("");
                                        periodIndex = -1;
                                        callWebServiceData();

                                    }
                                }
                            }
                        });

                        // Reapplies a type filter that is still set when the items arrive, showing
                        // only the matching records from listOfData.
                        if (periodIndex > -1) {
                            ArrayList<HashMap<String, String>> listOfItems = new ArrayList<>();

                            for (HashMap<String, String> hashMap : listOfData) {

                                if (hashMap.get("Assessment_Type").equalsIgnoreCase(spnPeriod.getText().toString())) {
                                    listOfItems.add(hashMap);
                                }
                            }

                            setData(listOfItems);
                        }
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
     * Fills the term dropdown from listOfSchoolTerm in cache order and restores a remembered
     * termId by matching School_Term_Identifier; it returns at once when no terms were parsed.
     */
    private void setSchoolTermSpinner() {

        if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0) {
            return;
        }

        List<String> list = new ArrayList<>();

        for (HashMap<String, String> hashMap : listOfSchoolTerm) {
            list.add(hashMap.get("Term_Name"));
        }
        final List<String> list2 = new ArrayList<>(list);

        spnSchoolTerm.setAdapter(spinnerAdap2(list));

        if (termId > -1) {

            for (int i = 0; i < listOfSchoolTerm.size(); i++) {
                HashMap<String, String> hashMap = listOfSchoolTerm.get(i);
                String termName = hashMap.get("School_Term_Identifier");

                if (termId == Integer.parseInt(termName)) {
                    spnSchoolTerm.setText(list2.get(i));
                    break;
                }

            }

        }

        spnSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a term copies its begin and end dates into the date fields in display
                // form and records termId. It reloads only when a classroom and a category are
                // already chosen, and the term itself is not a request parameter, it only sets the
                // dates.
                schoolTermIndex = list2.indexOf(spnSchoolTerm.getText().toString());

                String startDate = listOfSchoolTerm.get(schoolTermIndex).get("Begin_Date");
                String endDate = listOfSchoolTerm.get(schoolTermIndex).get("End_Date");

                String sDate = Utils.getDateForAPP(startDate);
                String eDate = Utils.getDateForAPP(endDate);

                etStartDate.setText(sDate);
                etEndDate.setText(eDate);

                if (schoolTermIndex == -1) {
                    termId = -1;
                } else {
                    termId = Integer.parseInt(listOfSchoolTerm.get(schoolTermIndex).get("School_Term_Identifier"));
                    if (schoolTermIndex > -1 && classroomIndex > -1 && categoryIndex > -1) {

                        callWebServiceData();

                    }
                }
            }
        });
    }

    /**
     * Reports whether any map in the list has the given Development_Category_Identifier, compared
     * ignoring case; an empty list gives false.
     */
    private boolean iscontain(List<HashMap<String, String>> listOfHashMap, String id) {
        for (HashMap<String, String> hashMap : listOfHashMap) {
            if (hashMap.get("Development_Category_Identifier").equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }


}
