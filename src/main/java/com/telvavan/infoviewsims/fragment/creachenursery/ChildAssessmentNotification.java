/*
 * Lets a user pick a classroom, an optional assessment type and a date range, then fetches that
 * class's child assessments. It lists one checkable row per student and assessment type and posts
 * the checked rows as child assessment notifications. Classrooms come from a cached JSON string in
 * the user preferences, while assessment types and assessments come from GET requests through
 * ParseController and are handled in their success callbacks. Records are grouped per student in
 * listOfClassStudents, flattened into displayList and drawn by setStudents. The search box, the
 * select-all box and the row checkboxes all edit the "ischecked" flags in displayList, which the
 * submit path later reads.
 */
package com.telvavan.infoviewsims.fragment.creachenursery;

import android.app.Dialog;
import android.graphics.Paint;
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
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that gathers the selections, fetches and groups assessments, and sends notifications
 * for the rows the user checks.
 */
public class ChildAssessmentNotification extends BaseFragment {

    private EditText etStartDate, etEndDate, edtSearch;
    private ImageView imgPeriod;
    private AutoCompleteTextView spnPeriod, spnClassroom;
    private LinearLayout llStudents;
    private CheckBox chkAll;
    private Button btnSubmit, btnGetData;
    /**
     * Built in onCreateView. It supplies the classroom cache, school id, user id and the review
     * permission.
     */
    private UserPreference pref;
    /**
     * Each classroom map holds "Classroom_Name" and "Classroom_Identifier". Each assessment type
     * map holds "Type_Identifier", "Name" and "Final_Report_Indicator". The dropdown positions
     * index into these lists.
     */
    private ArrayList<HashMap<String, String>> listOfClasses = new ArrayList<HashMap<String, String>>(),
            listOfAssessmentTypes = new ArrayList<HashMap<String, String>>();
    /**
     * Keyed by Student_Identifier. Each value holds "Assessment_Types", a list of type names, plus
     * one list of rating rows per type under the key type + "list". For example, type "Term 1" is
     * stored under "Term 1list".
     */
    HashMap<String, HashMap<String, Object>> listOfClassStudents = new HashMap<String, HashMap<String, Object>>();
    /**
     * listOfNamesToSort has one name/id map per student, in first-seen order until sorted.
     * displayList has one row per student and type, and each row carries its own position in
     * "index" and a "true"/"false" string in "ischecked".
     */
    private ArrayList<HashMap<String, String>> listOfNamesToSort = new ArrayList<HashMap<String, String>>(),
            displayList = new ArrayList<HashMap<String, String>>();
    /**
     * The two indexes are -1 while nothing is chosen. selectCount counts the checked rows among
     * those currently drawn and is rebuilt on every setStudents call.
     */
    int periodIndex = -1, classroomIndex = -1, selectCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching, because the fragment machinery adds the
        // returned view to the container.
        View rootView = inflater.inflate(R.layout.childassessmentnotification, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.child_assessment_notificaton));
        // initUI ends by calling getData, so every new view starts the classroom and assessment
        // type loading again.
        initUI(rootView);
        return rootView;
    }

    /**
     * Looks up the views, wires the date icons and both buttons to the shared listener, attaches
     * the live name filter, then starts loading.
     */
    private void initUI(View rootView) {
        etStartDate = (EditText) rootView.findViewById(R.id.edtstartdate);
        etEndDate = (EditText) rootView.findViewById(R.id.edtenddate);
        edtSearch = (EditText) rootView.findViewById(R.id.edtsearch);
        imgPeriod = (ImageView) rootView.findViewById(R.id.imgperiod);
        spnPeriod = (AutoCompleteTextView) rootView.findViewById(R.id.spperiod);
        spnClassroom = (AutoCompleteTextView) rootView.findViewById(R.id.spclassroom);
        btnSubmit = (Button) rootView.findViewById(R.id.btnsubmit);
        btnGetData = (Button) rootView.findViewById(R.id.btngetdata);
        llStudents = (LinearLayout) rootView.findViewById(R.id.llstudents);
        chkAll = (CheckBox) rootView.findViewById(R.id.chkselectall);
        ImageView imgClassroom = (ImageView) rootView.findViewById(R.id.imgclassroom);
        setDropdown(spnPeriod, imgPeriod);
        setDropdown(spnClassroom, imgClassroom);

        // Only the calendar icons open the pickers; the date fields themselves get no click
        // handler here.
        rootView.findViewById(R.id.imgstartdate).setOnClickListener(listener);
        rootView.findViewById(R.id.imgenddate).setOnClickListener(listener);
        btnSubmit.setOnClickListener(listener);
        btnGetData.setOnClickListener(listener);

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ArrayList<HashMap<String, String>> temp = new ArrayList<HashMap<String, String>>();
                for (HashMap<String, String> current : displayList) {
                    if (current.get("Name").toLowerCase().contains(s.toString().toLowerCase())) {
                        temp.add(current);
                    }
                }
                // When nothing matches, setStudents is not called and the rows already drawn stay
                // on screen. An empty query matches every row and redraws the full list.
                if (temp.size() > 0)
                    setStudents(temp);
            }
        });

        getData();
    }

    /**
     * Fills the classroom dropdown from the cache, restores earlier selections, then requests the
     * school's assessment types.
     */
    private void getData() {
        // The period text is cleared first and refilled below only if periodIndex still points to
        // a type.
        spnPeriod.setText("");
        llStudents.removeAllViews();
        try {
            listOfClasses.clear();
            // A cache that is not valid JSON throws JSONException and jumps to the catch at the
            // end, so the assessment-type request below is not sent either.
            JSONArray temp = new JSONArray(pref.getClassroomCache());
            if (temp.length() > 0) {
                for (int i = 0; i < temp.length(); i++) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    JSONObject value = temp.getJSONObject(i);
                    hashMap.put("Classroom_Name", value.getString("Classroom_Name"));
                    hashMap.put("Classroom_Identifier", value.getString("Classroom_Identifier"));
                    listOfClasses.add(hashMap);
                }

                List<String> classNames = new ArrayList<>();
                for (HashMap<String, String> classVal : listOfClasses)
                    classNames.add(classVal.get("Classroom_Name"));

                // The listener below uses this copy to turn the chosen text back into a position
                // in listOfClasses. Both lists share the same order.
                final List<String> classNamesCopy = new ArrayList<String>(classNames);
                spnClassroom.setAdapter(spinnerAdap2(classNames));

                // classroomIndex survives view recreation, so returning to this fragment shows the
                // earlier classroom and type again and redraws the rows kept in displayList with
                // their checked states.
                if (classroomIndex > -1) {
                    spnClassroom.setText(classNamesCopy.get(classroomIndex));

                    if (periodIndex > -1) {
                        // This reads the assessment types held from the previous load, since the
                        // fresh request below has not returned yet.
                        spnPeriod.setText(listOfAssessmentTypes.get(periodIndex).get("Name"));
                    }

                    if (displayList != null)
                        setStudents(displayList);
                }

                spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The position is found by matching the text, so two classrooms with the
                        // same name both resolve to the first one.
                        int newIndex = classNamesCopy.indexOf(spnClassroom.getText().toString());
                        // Picking a different classroom drops the old rows and their selections.
                        // Picking the same classroom again keeps them.
                        if (newIndex != classroomIndex) {
                            displayList = new ArrayList<HashMap<String, String>>();
                            llStudents.removeAllViews();
                            chkAll.setChecked(false);
                        }
                        classroomIndex = newIndex;
                    }
                });

            }

            //get classroom assessment type
            Map<String, String> params = new HashMap<>();
            // Assessment types are fetched per school. ParseController runs the GET and calls
            // onSuccess or onFailed with the outcome.
            params.put("url", Constant.URL + "child/child_assessment_type?school_id=" + pref.getSchoolId());
            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // Only a non-empty array replaces listOfAssessmentTypes. An empty array
                        // shows a message and leaves the previous list and dropdown as they were.
                        JSONArray temp = new JSONArray(response);
                        if (temp.length() > 0) {
                            listOfAssessmentTypes.clear();

                            for (int i = 0; i < temp.length(); i++) {
                                HashMap<String, String> hashMap = new HashMap<>();
                                JSONObject value = temp.getJSONObject(i);
                                // Entries with a null or missing Type_Status, or with any status
                                // other than "Active" (case ignored), are skipped.
                                if (!value.isNull("Type_Status")) {
                                    if (value.getString("Type_Status").equalsIgnoreCase("Active")) {
                                        hashMap.put("Type_Identifier", value.getString("Child_Assessment_Type_List_Identifier"));
                                        hashMap.put("Name", value.getString("Type_Name"));
                                        hashMap.put("Final_Report_Indicator", value.getString("Final_Report_Indicator"));

                                        // Types whose name contains "final" in any case are left
                                        // out of the dropdown. The assessment parser below drops
                                        // the same records.
                                        if (!value.getString("Type_Name").toLowerCase().contains("final")) {
                                            listOfAssessmentTypes.add(hashMap);
                                        }
                                    }
                                }
                            }

                            List<String> assessmentNames = new ArrayList<>();
                            for (HashMap<String, String> current : listOfAssessmentTypes) {
                                assessmentNames.add(current.get("Name"));
                            }

                            final List<String> assessmentCopy = new ArrayList<String>(assessmentNames);
                            spnPeriod.setAdapter(spinnerAdap2(assessmentNames));
                            spnPeriod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    // periodIndex is found by text match, like the classroom
                                    // index. It is set back to -1 by the Get Data handler when the
                                    // field is emptied.
                                    periodIndex = assessmentCopy.indexOf(spnPeriod.getText().toString());
                                }
                            });
                        } else {
                            displayMessage("Sorry, no assessment type set for school");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String serverResponseCode) {
                    displayErrorAlert(serverResponseCode);
                }
            });
        } catch (JSONException e) {
            Log.e("ChildAssessmentReport", e.getMessage());
        }
    }

    /**
     * Requests assessments for the chosen classroom and dates and groups them per student and
     * type. It then builds displayList sorted by student name and draws it.
     */
    private void getStudentsAssessments() {
        // The grouping maps are replaced before the request. displayList is only replaced further
        // down, when at least one student is parsed.
        listOfClassStudents = new HashMap<String, HashMap<String, Object>>();
        listOfNamesToSort = new ArrayList<>();

        Map<String, String> params = new HashMap<>();
        // Utils.sendDateToApi converts the dd/MM/yyyy text from the fields into the form the API
        // expects. The Get Data handler has already validated both dates.
        String start_date = Utils.sendDateToApi(etStartDate.getText().toString().trim());
        String end_date = Utils.sendDateToApi(etEndDate.getText().toString().trim());
        // classroomIndex must be above -1 here. The only caller checks this before calling.
        String url = Constant.URL + "child/assessment?class_id=" + listOfClasses.get(classroomIndex).get("Classroom_Identifier") + "&start_date=" + start_date + "&end_date=" + end_date;
        String temp;
        if (periodIndex > -1)
            temp = url + "&assessment_type=" + Uri.encode(spnPeriod.getText().toString());
        else
            temp = url;

        params.put("url", temp);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray temp = new JSONArray(response);
                    if (temp.length() > 0) {
                        for (int i = 0; i < temp.length(); i++) {
                            JSONObject value = temp.getJSONObject(i);

                            HashMap<String, Object> assessmentList = new HashMap<String, Object>();
                            ArrayList<String> assessmentType = new ArrayList<>();
                            ArrayList<HashMap<String, String>> assessmentsList = new ArrayList<>();

                            // A record counts only if both Student_Identifier and Assessment_Type
                            // are present and not JSON null.
                            if (nullCheck("Student_Identifier", value) && nullCheck("Assessment_Type", value)) {
                                // "final" types are skipped in any case, matching the filter on
                                // the dropdown.
                                if (!value.getString("Assessment_Type").toLowerCase().contains("final")) {
                                    // Each record becomes one rating row. Fields that are null or
                                    // missing are simply left out of the map, and the dialog later
                                    // treats them as blank.
                                    HashMap<String, String> eachList = new HashMap<>();
                                    if (nullCheck("Development_Category", value))
                                        eachList.put("Development_Category", value.getString("Development_Category"));

                                    if (nullCheck("Development_Category_Assessment", value))
                                        eachList.put("Development_Category_Assessment", value.getString("Development_Category_Assessment"));

                                    if (nullCheck("Rating", value))
                                        eachList.put("Rating", value.getString("Rating"));

                                    String type = value.getString("Assessment_Type"), assessmentListKey = type + "list";

                                    // There are three cases. A new student gets a fresh type list,
                                    // list of rows and display name. A known student with a new
                                    // type gets that type added and an empty row list. A known
                                    // student with a known type gets the stored row list so the
                                    // new row is appended to it.
                                    if (listOfClassStudents.containsKey(value.getString("Student_Identifier"))) {
                                        // student already listed: extend its assessment types
                                        assessmentList = listOfClassStudents.get(value.getString("Student_Identifier"));
                                        assessmentType = (ArrayList<String>) assessmentList.get("Assessment_Types");


                                        if (assessmentType.indexOf(type) == -1) {
                                            assessmentType.add(type);
                                        } else {
                                            // The type is already recorded, so this fetches the
                                            // list that earlier rows for the same student and type
                                            // were added to. Without it, the put below would
                                            // overwrite them.
                                            assessmentsList = (ArrayList<HashMap<String, String>>) assessmentList.get(assessmentListKey);
                                        }

                                    } else {
                                        // The name comes only from the student's first record.
                                        // Missing parts are skipped, so a record with only
                                        // Last_Name gives a name that starts with a space.
                                        String name = "";
                                        if (nullCheck("Frist_Name", value))
                                            name += value.getString("Frist_Name");

                                        if (nullCheck("Middle_Name", value))
                                            name += " " + value.getString("Middle_Name");

                                        if (nullCheck("Last_Name", value))
                                            name += " " + value.getString("Last_Name");

                                        HashMap<String, String> hashMap = new HashMap<>();
                                        assessmentType.add(type);
                                        hashMap.put("Name", name);
                                        hashMap.put("Student_Identifier", value.getString("Student_Identifier"));
                                        listOfNamesToSort.add(hashMap);
                                    }
                                    // At this point assessmentsList is either a new list or the
                                    // stored one, and the put writes it back under that type's
                                    // key. For example, two "Term 1" records for one student end
                                    // as a two-element "Term 1list".
                                    assessmentsList.add(eachList);
                                    assessmentList.put(assessmentListKey, assessmentsList);
                                    assessmentList.put("Assessment_Types", assessmentType);

                                    // Writing the map back is needed for new students. For known
                                    // students it puts back the same map object.
                                    listOfClassStudents.put(value.getString("Student_Identifier"), assessmentList);

                                }
                            }
                        }


                        // If every record was skipped, displayList and the rows on screen are left
                        // as they were before this fetch.
                        if (listOfNamesToSort.size() > 0) {
                            Collections.sort(listOfNamesToSort, new Comparator<HashMap<String, String>>() {
                                @Override
                                public int compare(HashMap<String, String> first, HashMap<String, String> second) {
                                    // Plain String.compareTo, so the order is case-sensitive:
                                    // upper-case initials sort before lower-case ones, and a name
                                    // starting with a space sorts first.
                                    return first.get("Name").compareTo(second.get("Name"));
                                }
                            });

                            displayList = new ArrayList<HashMap<String, String>>();
                            for (HashMap<String, String> eachStudent : listOfNamesToSort) {
                                HashMap<String, Object> tempInnerList = listOfClassStudents.get(eachStudent.get("Student_Identifier"));
                                // Expands each student into one row per assessment type, in the
                                // order the types were first seen. For example, student A with
                                // "Term 1" then "Term 2", followed by student B with "Term 1",
                                // gives rows with index 0, 1 and 2.
                                for (String tempAssessmentList : (ArrayList<String>) tempInnerList.get("Assessment_Types")) {
                                    HashMap<String, String> newStudentEntry = new HashMap<String, String>();
                                    newStudentEntry.put("Student_Identifier", eachStudent.get("Student_Identifier"));
                                    newStudentEntry.put("Name", eachStudent.get("Name"));
                                    newStudentEntry.put("Assessment_Type", tempAssessmentList);
                                    newStudentEntry.put("ischecked", "false");
                                    // "index" is this row's position in displayList. The checkbox
                                    // handlers use it to reach the row in displayList even when a
                                    // filtered subset is on screen.
                                    newStudentEntry.put("index", Integer.toString(displayList.size()));
                                    displayList.add(newStudentEntry);
                                }
                            }

                            setStudents(displayList);
                        }
                    } else {
                        displayMessage("No students with records");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String serverResponseCode) {
                displayErrorAlert(serverResponseCode);
            }
        });
    }

    /**
     * Redraws llStudents from the given list, which is either displayList or a filtered subset
     * whose maps are also in displayList. It rebuilds selectCount and the select-all state from
     * the "ischecked" flags.
     */
    private void setStudents(final ArrayList<HashMap<String, String>> listOfDisplayItems) {
        llStudents.removeAllViews();
        selectCount = 0;
        // Select-all starts unchecked and is turned on below only once every drawn row has been
        // found checked.
        chkAll.setChecked(false);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfDisplayItems.size(); i++) {
            View rowView = inflater.inflate(R.layout.rowchildassessmentnotification, llStudents, false);
            rowView.setTag(i);
            final HashMap<String, String> displayMap = listOfDisplayItems.get(i);

            final TextView tvStudentName = (TextView) rowView.findViewById(R.id.tvstudentname),
                    tvAssessmentType = (TextView) rowView.findViewById(R.id.tvassessmenttype);
            final CheckBox chkSelect = (CheckBox) rowView.findViewById(R.id.chkselect);
            tvStudentName.setText(displayMap.get("Name"));
            tvAssessmentType.setText(displayMap.get("Assessment_Type"));

            if (displayMap.get("ischecked").equalsIgnoreCase("true")) {
                chkSelect.setChecked(true);
                selectCount++;
                // The check runs inside the loop, so select-all is ticked only when the last
                // checked row is found and the count equals the number of drawn rows.
                if (selectCount == listOfDisplayItems.size()) {
                    chkAll.setChecked(true);
                }
            }

            chkSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is written through displayList, not displayMap. Both refer to the
                    // same map, so either way the submit path sees the change.
                    int index = Integer.parseInt(displayMap.get("index"));
                    if (chkSelect.isChecked()) {
                        displayList.get(index).put("ischecked", "true");
                        selectCount++;
                        // selectCount and the comparison cover only the rows drawn, so ticking
                        // every row of a filtered view also ticks select-all.
                        if (selectCount == listOfDisplayItems.size()) {
                            chkAll.setChecked(true);
                        }
                    } else {
                        displayList.get(index).put("ischecked", "false");
                        selectCount--;
                        chkAll.setChecked(false);
                    }
                }
            });

            // This listener is set again for each row. Every copy captures the same list, so the
            // last one set acts the same as any other.
            chkAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Select-all changes only the rows currently drawn, found by their "index". It
                    // then redraws them so every row checkbox shows the new state.
                    if (chkAll.isChecked()) {
                        if (displayList.size() > 0) {
                            for (HashMap<String, String> current : listOfDisplayItems) {
                                int index = Integer.parseInt(current.get("index"));
                                displayList.get(index).put("ischecked", "true");
                            }
                            setStudents(listOfDisplayItems);
                        }
                    } else {
                        if (displayList.size() > 0) {
                            for (HashMap<String, String> current : listOfDisplayItems) {
                                int index = Integer.parseInt(current.get("index"));
                                displayList.get(index).put("ischecked", "false");
                            }
                            setStudents(listOfDisplayItems);
                        }
                    }
                }
            });

            // Tapping a row, rather than its checkbox, opens the stored ratings for that student
            // and assessment type.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    assessmentListDialog(displayMap);
                }
            });
            llStudents.addView(rowView);
        }

    }

    /**
     * Shows a dialog with one line per stored rating row for the given student and type. Each line
     * has a review link that opens ChildAssessmentReview.
     */
    private void assessmentListDialog(final HashMap<String, String> displayMap) {
        String listName = displayMap.get("Assessment_Type") + "list";
        // A student not in the current results, or with no rows stored under this type, gives
        // null, which the check below handles by showing an empty dialog.
        HashMap<String, Object> studentEntry = listOfClassStudents.get(displayMap.get("Student_Identifier"));
        ArrayList<HashMap<String, String>> listOfAssessments = studentEntry == null ? null : (ArrayList<HashMap<String, String>>) studentEntry.get(listName);


        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.childassessmentreportclassdialog);
        dialog.setTitle(getString(R.string.assessment_list));


        LinearLayout llContent = (LinearLayout) dialog.findViewById(R.id.llassessments);
        Button btnClose = (Button) dialog.findViewById(R.id.close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        if (listOfAssessments != null) {
            for (int i = 0; i < listOfAssessments.size(); i++) {
                View rowView = inflater.inflate(R.layout.rowchildassessmentreportstudentdialog, llContent, false);
                final HashMap<String, String> temp = listOfAssessments.get(i);
                TextView tvDevelopmentCategory = (TextView) rowView.findViewById(R.id.tvcategory),
                        tvCategoryListItem = (TextView) rowView.findViewById(R.id.tvcategorylist),
                        tvRating = (TextView) rowView.findViewById(R.id.tvrating),
                        tvReview = (TextView) rowView.findViewById(R.id.tvreview);
                if (temp.get("Development_Category") != null)
                    tvDevelopmentCategory.setText(temp.get("Development_Category"));

                if (temp.get("Development_Category_Assessment") != null)
                    tvCategoryListItem.setText(temp.get("Development_Category_Assessment"));

                if (temp.get("Rating") != null)
                    tvRating.setText(temp.get("Rating"));

                // Sets the underline flag with a bitwise OR so the paint flags already on the view
                // are kept.
                tvReview.setPaintFlags(tvReview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                tvReview.setText(R.string.review);

                tvReview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Without the review permission, only a toast is shown and the dialog
                            // stays open.
                            if (pref.getPERMISSION_CHILDASSESSMENTREVIEW()) {
                                ChildAssessmentReview frag = new ChildAssessmentReview();
                                Bundle args = new Bundle();

                                // The dates are passed exactly as they appear in the fields, not
                                // in the API form that sendDateToApi gives.
                                args.putString("Start_Date", etStartDate.getText().toString());
                                args.putString("End_Date", etEndDate.getText().toString());
                                // The identifiers are sent as ints. Text that does not parse
                                // throws NumberFormatException, which the catch below only logs.
                                args.putInt("Classroom_Identifier", Integer.parseInt(listOfClasses.get(classroomIndex).get("Classroom_Identifier")));
                                args.putInt("Student_Identifier", Integer.parseInt(displayMap.get("Student_Identifier")));
                                args.putString("Assessment_Type", displayMap.get("Assessment_Type"));
                                args.putString("Category", temp.get("Development_Category"));
                                frag.setArguments(args);
                                // The dialog is dismissed before the new fragment is committed
                                // through mCommitCallback.
                                dialog.dismiss();
                                mCommitCallback.onFragmentCommit(frag, true);
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                llContent.addView(rowView);
            }

        }
        dialog.show();
    }

    /**
     * Shared click handler for both calendar icons, Submit and Get Data, chosen by view id.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            switch (view.getId()) {
                case R.id.imgstartdate:
                    // The picker is told which field to fill, and it writes the chosen date into
                    // that EditText.
                    datePickerFragment.setEditTextToDisplay(etStartDate);
                    datePickerFragment.show(getChildFragmentManager(), null);
                    break;
                case R.id.imgenddate:
                    datePickerFragment.setEditTextToDisplay(etEndDate);
                    datePickerFragment.show(getChildFragmentManager(), null);
                    break;
                case R.id.btnsubmit:
                    processClassesForSend();
                    break;
                case R.id.btngetdata:
                    try {
                        // An emptied dropdown clears its stored index, so leftover positions are
                        // not used after the user deletes the text.
                        if (spnClassroom.getText().length() <= 0)
                            classroomIndex = -1;

                        if (spnPeriod.getText().length() <= 0)
                            periodIndex = -1;

                        if (classroomIndex > -1) {
                            // Used only to compare the two dates after Utils.chkUIDateIsValid has
                            // accepted both strings.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            String startDate = etStartDate.getText().toString();
                            String endDate = etEndDate.getText().toString();
                            // Checks run in this order and stop at the first failure: start empty,
                            // end empty, start invalid, end invalid, start after end. Each failure
                            // shows a toast and focuses the field at fault.
                            if (startDate.length() == 0) {
                                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
                                etStartDate.requestFocus();
                            } else if (endDate.length() == 0) {
                                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
                                etEndDate.requestFocus();
                            } else if (!Utils.chkUIDateIsValid(startDate)) {
                                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                                etStartDate.requestFocus();
                            } else if (!Utils.chkUIDateIsValid(endDate)) {
                                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                                etEndDate.requestFocus();
                            } else if (sdf.parse(startDate).compareTo(sdf.parse(endDate)) > 0) {
                                Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                                etEndDate.requestFocus();
                            } else {
                                getStudentsAssessments();
                            }
                        } else {
                            displayMessage(getString(R.string.selectclassroom));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Builds the notification body from the checked rows of displayList and sends it. It requires
     * a classroom and at least one checked row.
     */
    private void processClassesForSend() {
        try {
            JSONObject body = new JSONObject();
            if (classroomIndex > -1) {

                body.put("Classroom_Identifier", listOfClasses.get(classroomIndex).get("Classroom_Identifier"));
                body.put("Notification_Type", "Child Assessment");

                JSONArray studentIds = new JSONArray();
                // Reads all of displayList, so rows hidden by the search filter are still sent if
                // they are checked.
                for (HashMap<String, String> current : displayList) {
                    if (current.get("ischecked").equalsIgnoreCase("true")) {
                        // A student checked under two types produces two entries, each with its
                        // own "Type".
                        JSONObject eachStudent = new JSONObject();
                        eachStudent.put("Student_Identifier", current.get("Student_Identifier"));
                        // The dates are read from the fields at send time, so they reflect any
                        // edits made after the last Get Data.
                        eachStudent.put("Start_Date", Utils.sendDateToApi(etStartDate.getText().toString()));
                        eachStudent.put("End_Date", Utils.sendDateToApi(etEndDate.getText().toString()));
                        eachStudent.put("Notification_Type", "Child Assessment");
                        eachStudent.put("Type", current.get("Assessment_Type"));
                        studentIds.put(eachStudent);
                    }
                }
                if (studentIds.length() > 0) {
                    body.put("Student_Ids", studentIds);
                } else {
                    // With no checked row, nothing is sent and the body built so far is discarded.
                    displayMessage("Select report");
                    return;
                }

                body.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Non-Academic Assessment", "Send Child Assessment Notification"));
                sendReports(body);
            } else {
                displayMessage(getString(R.string.selectclassroom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the body as a JSON string to the send endpoint, and on success shows a confirmation
     * and clears the form.
     */
    private void sendReports(JSONObject body) {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "child/send_child_assessment");
        params.put("body", body.toString());
        new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                displaySuccessAlert(getString(R.string.child_assessment_notification_sucess));
                // reset runs only after a successful POST. On failure the selections stay so the
                // user can retry.
                reset();
            }

            @Override
            public void onFailed(String serverResponseCode) {
                displayErrorAlert(serverResponseCode);
            }
        });
    }

    /**
     * JSONObject.isNull is true for a missing key or a JSON null, so this returns true only when
     * the key holds a real value.
     */
    private boolean nullCheck(String key, JSONObject value) {
        return !value.isNull(key);
    }

    /**
     * Clears the dates, type, search text, rows and grouped data, but keeps the chosen classroom
     * and classroomIndex.
     */
    private void reset() {
        etStartDate.setText("");
        etEndDate.setText("");
        spnPeriod.setText("");
        periodIndex = -1;
        // Clearing the search box runs the watcher on the old displayList, and since an empty
        // query matches every row, it redraws them. The removeAllViews call below is what leaves
        // the list empty.
        edtSearch.setText("");
        displayList = new ArrayList<>();
        llStudents.removeAllViews();
        listOfClassStudents = new HashMap<String, HashMap<String, Object>>();
        listOfNamesToSort = new ArrayList<HashMap<String, String>>();
        chkAll.setChecked(false);
    }
}
