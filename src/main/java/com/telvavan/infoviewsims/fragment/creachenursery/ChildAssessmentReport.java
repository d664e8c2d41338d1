/*
 * Lets staff pick a classroom, a date range and an optional assessment type, fetch child
 * assessment records, and then either generate report PDFs from the grouped records or regenerate,
 * send or export reports that already exist. initUI wires the views, and getData loads terms and
 * classrooms from the preference caches and active assessment types from the server. The Get Data
 * button validates the input and calls getStudentsAssessments, whose response ProcessAssessments
 * parses into displayList, which setStudents renders. Ticks and teacher remarks live in the row
 * maps inside displayList, and the process methods turn ticked rows into JSON bodies for
 * generateReports, updateReport or sendReports. The two radio buttons set generateChecked, which
 * decides how responses are parsed and what a row click or submit does, and reset clears the
 * shared lists between runs.
 */
package com.telvavan.infoviewsims.fragment.creachenursery;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose fields are shared by the click listeners, the request callbacks and
 * ProcessAssessments. ProcessAssessments.doInBackground, and the processAssessment calls it makes,
 * run off the main thread and write listOfClassStudents and listOfNamesToSort.
 */
public class ChildAssessmentReport extends BaseFragment {

    private EditText etStartDate, etEndDate, edtSearch;
    private RadioButton rGenerate, rSend;
    private ImageView imgPeriod;
    private AutoCompleteTextView spnPeriod, spnClassroom,spSchoolTerm;
    /**
     * imgsend is shown only after the Send radio button is picked and hidden again for Generate.
     */
    private FloatingActionButton btnSubmit,imgsend;
    private TextView btnExport;
    private Button btnGetData;
    private LinearLayout llStudents;
    private CheckBox chkAll;
    private UserPreference pref;
    private ProgressBar progressBar;
    /**
     * Classrooms in cache order. classroomIndex is a position both in this list and in the
     * classroom dropdown, because the dropdown is built from this list in the same order.
     */
    private ArrayList<HashMap<String, String>> listOfClasses = new ArrayList<>();
    /**
     * Active assessment types whose name holds no "final", in response order. periodIndex points
     * into this list and into the period dropdown.
     */
    private ArrayList<HashMap<String, String>> listOfAssessmentTypes = new ArrayList<>();
    /**
     * Copy of the shared term maps in the same order as listTerm, so a position found in listTerm
     * by name reads the matching Begin_Date and End_Date here.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    /**
     * Generate-mode grouping keyed by Student_Identifier. Each value holds "Assessment_Types", the
     * list of titles built by processAssessment, and for each title T the keys T + "self", T +
     * "Start", T + "End" and T + "list". The "list" entry holds the category maps that
     * assessmentListDialog shows.
     */
    HashMap<String, HashMap<String, Object>> listOfClassStudents = new HashMap<>();

    // Declaration Of School Term Array List
    private List<String> listTerm = new ArrayList<>(SchoolTerm.listSchoolTerm);
    /**
     * Name and Student_Identifier of each student seen in generate mode. The list is sorted by
     * name before rows are built, so rows come out grouped per student in name order.
     */
    private ArrayList<HashMap<String, String>> listOfNamesToSort = new ArrayList<>();
    /**
     * Rows currently loaded. Each row map holds a string "index" equal to its own position here,
     * which lets listeners on a filtered sub-list write back to the right row. "ischecked" holds
     * "true" or "false".
     */
    private ArrayList<HashMap<String, String>> displayList = new ArrayList<>();
    /**
     * Dropdown positions, or -1 when nothing is chosen. Only the item-click listeners set them,
     * and Get Data clears one when its field text is empty.
     */
    int periodIndex = -1, classroomIndex = -1;
    /**
     * isSubmit makes the next reset clear the inputs as well. generateChecked mirrors the Generate
     * radio button and is read by ProcessAssessments. hasCommentChanged is set when a remark is
     * edited, and on Send it decides whether the user is asked to regenerate first.
     */
    private boolean isSubmit = false, generateChecked = true, hasCommentChanged = false;
    /**
     * Current term bounds as raw strings from the term cache. They are the fallback dates when a
     * generate row has no Start or End, and they keep the single-space default when no term is
     * flagged current. generalComments holds a remark as it was when the remark dialog opened.
     */
    private String currentTermStart = " ", currentTermEnd = " ", generalComments = "";
    /**
     * Number of ticked rows in the list that setStudents last drew. When it reaches that list's
     * size, the select-all box is ticked.
     */
    int selectCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.childassessmentreport, container, false);
        // pref must exist before initUI runs, because getData reads the caches and the school id
        // from it.
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.child_assessment_report));
        initUI(rootView);
        return rootView;
    }

    private void initUI(View rootView) {
        etStartDate = (EditText) rootView.findViewById(R.id.edtstartdate);
        etEndDate = (EditText) rootView.findViewById(R.id.edtenddate);
        edtSearch = (EditText) rootView.findViewById(R.id.edtsearch);
        rGenerate = (RadioButton) rootView.findViewById(R.id.rb1);
        rSend = (RadioButton) rootView.findViewById(R.id.rb2);
        imgPeriod = (ImageView) rootView.findViewById(R.id.imgperiod);
        spnPeriod = (AutoCompleteTextView) rootView.findViewById(R.id.spperiod);
        spnClassroom = (AutoCompleteTextView) rootView.findViewById(R.id.spclassroom);
        spSchoolTerm = (AutoCompleteTextView) rootView.findViewById(R.id.spschoolterm);
        btnSubmit = (FloatingActionButton) rootView.findViewById(R.id.btnsubmit);
        btnGetData = (Button) rootView.findViewById(R.id.btngetdata);
        imgsend = rootView.findViewById(R.id.btnsend);
        llStudents = (LinearLayout) rootView.findViewById(R.id.llstudents);
        progressBar = (ProgressBar) rootView.findViewById(R.id.indeterminateBar);
        chkAll = (CheckBox) rootView.findViewById(R.id.chkselectall);
        btnExport = rootView.findViewById(R.id.btnexport);
        ImageView imgclassroom = rootView.findViewById(R.id.imgclassroom);
        ImageView imgschoolterm = rootView.findViewById(R.id.imgschoolterm);

        setDropdown(spnPeriod, imgPeriod);
        setDropdown(spnClassroom, imgclassroom);

        setDropdownFilter(spSchoolTerm, imgschoolterm, listTerm);
        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));

        rootView.findViewById(R.id.imgstartdate).setOnClickListener(listener);
        rootView.findViewById(R.id.imgenddate).setOnClickListener(listener);
        btnGetData.setOnClickListener(listener);
        btnSubmit.setOnClickListener(listener);
        btnExport.setOnClickListener(listener);
        rGenerate.setOnClickListener(listener);
        rSend.setOnClickListener(listener);
        imgsend.setOnClickListener(listener);

        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen term is found by its text in listTerm, and that position is read from
                // listOfSchoolTerm, so the two lists must stay aligned. The begin and end dates
                // are then written to the date fields through Utils.getFormatDateAPP.
                int index = listTerm.indexOf(spSchoolTerm.getText().toString());
                String start_date = listOfSchoolTerm.get(index).get("Begin_Date");
                String end_date = listOfSchoolTerm.get(index).get("End_Date");
                etStartDate.setText(Utils.getFormatDateAPP(start_date));
                etEndDate.setText(Utils.getFormatDateAPP(end_date));
            }
        });

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters displayList with a case-insensitive substring match on Name. The matched
                // maps are the same objects held in displayList, so ticking a filtered row updates
                // the loaded data. When nothing matches, the rows already on screen stay as they
                // are. An empty search matches every row and redraws the full list.
                ArrayList<HashMap<String, String>> tempArray = new ArrayList<>();

                for (HashMap<String, String> data : displayList) {
                    if (data.get("Name").toLowerCase().contains(s.toString().toLowerCase()))
                        tempArray.add(data);
                }

                if (tempArray.size() > 0) {
                    setStudents(tempArray);
                }
            }
        });

        getData();
    }

    // Set Classroom List
    private void getData() {
        // Clears the period text and the rows on screen. It then fills the term bounds and the
        // classroom dropdown from the preference caches before it requests the assessment types. A
        // JSON error in either cache is logged and ends the method before the request is sent.
        spnPeriod.setText("");
        String url = "";
        llStudents.removeAllViews();
        try {
            JSONArray jarrSchoolTerm = new JSONArray(pref.getTermCache());
            if (jarrSchoolTerm.length() > 0) {
                // Every term flagged with Current_Term_Indicator "1" overwrites the bounds, so the
                // last flagged entry in the cache wins.
                for (int i = 0; i < jarrSchoolTerm.length(); i++) {
                    JSONObject jobj = jarrSchoolTerm.getJSONObject(i);
                    if (nullCheck("Current_Term_Indicator", jobj)) {
                        if (jobj.getString("Current_Term_Indicator").toLowerCase().equalsIgnoreCase("1")) {
                            currentTermStart = jobj.getString("Begin_Date");
                            currentTermEnd = jobj.getString("End_Date");
                        }
                    }
                }
            }

            // The list is rebuilt from the cache on each call, so classroom positions match the
            // new dropdown.
            listOfClasses.clear();
            JSONArray cacheString = new JSONArray(pref.getClassroomCache());
            if (cacheString.length() > 0) {
                for (int i = 0; i < cacheString.length(); i++) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    JSONObject jsonOBJ = cacheString.getJSONObject(i);

                    hashMap.put("Classroom_Name", jsonOBJ.getString("Classroom_Name"));
                    hashMap.put("Classroom_Identifier", jsonOBJ.getString("Classroom_Identifier"));

                    listOfClasses.add(hashMap);
                }

                List<String> listClass = new ArrayList<>();
                for (HashMap<String, String> class_details : listOfClasses) {
                    listClass.add(class_details.get("Classroom_Name"));
                }

                // The listener below captures this copy, so its indexOf searches the names that
                // were current when the adapter was set.
                List<String> finalListClass = new ArrayList<>(listClass);
                spnClassroom.setAdapter(spinnerAdap2(listClass));

                // When this fragment instance already holds a chosen classroom, for example
                // because its view is created again, the previous classroom, period and rows are
                // restored. The period name is read from listOfAssessmentTypes before the request
                // below replaces that list.
                if (classroomIndex > -1) {
                    spnClassroom.setText(finalListClass.get(classroomIndex));

                    if (periodIndex > -1) {
                        spnPeriod.setText(listOfAssessmentTypes.get(periodIndex).get("Name"));
                    }

                    if (displayList != null) {
                        setStudents(displayList);
                    }
                }

                spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position is found from the selected text, so when two classrooms
                        // share a name the first of them is used.
                        classroomIndex = finalListClass.indexOf(spnClassroom.getText().toString());
                    }
                });
            }

            // Assessment types are requested for the school id held in preferences, and the
            // response fills the period dropdown.
            url = Constant.URL + "child/child_assessment_type?school_id=" + pref.getSchoolId();
            Map<String, String> params = new HashMap<>();
            params.put("url", url);

            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONArray eventsArr = new JSONArray(result);
                        listOfAssessmentTypes.clear();
                        if (eventsArr.length() > 0) {
                            for (int i = 0; i < eventsArr.length(); i++) {

                                HashMap<String, String> obj = new HashMap<>();
                                JSONObject jsonobj2 = eventsArr.getJSONObject(i);


                                // A type is kept only when its Type_Status is present and equals
                                // "Active" in any letter case.
                                if (!jsonobj2.isNull("Type_Status")) {
                                    if (jsonobj2.getString("Type_Status").equalsIgnoreCase("Active")) {
                                        obj.put("Type_Identifier", jsonobj2.getString("Child_Assessment_Type_List_Identifier"));
                                        obj.put("Name", jsonobj2.getString("Type_Name"));
                                        // final report check
                                        obj.put("Final_Report_Indicator", jsonobj2.getString("Final_Report_Indicator"));

                                        // A type whose Type_Name contains "final" in any case is
                                        // left out, so a type named "Final Term" never appears as
                                        // a period.
                                        if (!jsonobj2.getString("Type_Name").toLowerCase().contains("final")) {
                                            listOfAssessmentTypes.add(obj);
                                        }
                                    }
                                }

                            }

                            List<String> listPeriod = new ArrayList<>();
                            for (HashMap<String, String> period_details : listOfAssessmentTypes) {
                                listPeriod.add(period_details.get("Name"));
                            }

                            // finalListPeriod is the copy the listener searches. As with
                            // classrooms, a duplicate name resolves to its first position.
                            List<String> finalListPeriod = new ArrayList<>(listPeriod);
                            spnPeriod.setAdapter(spinnerAdap2(listPeriod));

                            spnPeriod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    periodIndex = finalListPeriod.indexOf(spnPeriod.getText().toString());
                                }
                            });

                        } else {
                            // An empty response leaves listOfAssessmentTypes cleared and sets no
                            // new adapter on the period dropdown.
                            displayMessage("Sorry, no assessment type set for school");
                        }

                    } catch (Exception e) {
                        // Parse errors are only printed, so the dropdown keeps whatever adapter it
                        // had.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });

        } catch (JSONException e) {
            Log.e("ChildAssessmentReport", e.getMessage());
        }
    }

    /**
     * Loads rows for the chosen classroom and date range. Precondition: classroomIndex must be a
     * valid position. Get Data checks this, and the Regenerate path reaches here only through
     * processClassesForSend, which checks it as well. The collections are replaced with new
     * objects, and hasCommentChanged is cleared because every remark is about to be reloaded.
     */
    private void getStudentsAssessments() {
        displayList = new ArrayList<>();
        listOfClassStudents = new HashMap<>();
        listOfNamesToSort = new ArrayList<>();
        llStudents.removeAllViews();
        hasCommentChanged = false;

        HashMap<String, String> params = new HashMap<>();
        String url = "";
        // Both UI dates go through Utils.sendDateToApi before they are put in the query.
        String start_date = Utils.sendDateToApi(etStartDate.getText().toString().trim());
        String end_date = Utils.sendDateToApi(etEndDate.getText().toString().trim());
        String classroomId = listOfClasses.get(classroomIndex).get("Classroom_Identifier");

        // Generate
        if (rGenerate.isChecked()) {
            // Generate mode asks for raw assessment records and send mode asks for existing
            // reports. Both use the same class and date parameters.
            url = Constant.URL + "child/assessment?class_id=" + classroomId + "&start_date=" + start_date + "&end_date=" + end_date;
        }
        // Send
        if (rSend.isChecked()) {
            url = Constant.URL + "child/assessment_report?class_id=" + classroomId + "&start_date=" + start_date + "&end_date=" + end_date;
        }
        if (periodIndex > -1) {
            // The period filter is added only when a period was picked. Its displayed name is
            // encoded with Uri.encode, so "Term 1" is sent as Term%201.
            url += "&assessment_type=" + Uri.encode(spnPeriod.getText().toString());
        }

        params.put("url", url);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray eventsArr = new JSONArray(result);
                    // A non-empty response is parsed by ProcessAssessments off the main thread,
                    // and the rows appear only when that task finishes.
                    if (eventsArr.length() > 0) {
                        new ProcessAssessments().execute(eventsArr);

                    } else {
                        // An empty array leaves the list cleared, because the views were removed
                        // above.
                        displayMessage("No students with records");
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

    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A picker is created on every click, but it is shown only for the two date icons.
            DatePickerFragment date = new DatePickerFragment();
            /**
             * Set Up Current Date Into dialog
             */
            switch (v.getId()) {
                case R.id.imgstartdate:
                    date.setEditTextToDisplay(etStartDate);
                    date.show(getChildFragmentManager(), null);
                    break;

                case R.id.imgenddate:
                    date.setEditTextToDisplay(etEndDate);
                    date.show(getChildFragmentManager(), null);
                    break;

                case R.id.btngetdata:
                    try {
                        // Only the dropdown item listeners change the index fields, so an emptied
                        // field would otherwise keep its old position. Here it is reset to -1.
                        if (spnClassroom.getText().length() <= 0) {
                            classroomIndex = -1;
                        }
                        if (spnPeriod.getText().length() <= 0) {
                            periodIndex = -1;
                        }

                        if (classroomIndex > -1) {
                            // Check Date error
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                            // The checks run in this order: empty start, empty end, start format,
                            // end format, then range order. The first failure shows a toast,
                            // focuses the field concerned and stops.
                            String startDateString = etStartDate.getText().toString();
                            String endDateString = etEndDate.getText().toString();
                            if (startDateString.length() == 0) {
                                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
                                etStartDate.requestFocus();
                                return;
                            }

                            if (endDateString.length() == 0) {
                                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
                                etEndDate.requestFocus();
                                return;
                            }
                            if (!Utils.chkUIDateIsValid(startDateString)) {
                                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                                etStartDate.requestFocus();
                                return;
                            }
                            if (!Utils.chkUIDateIsValid(endDateString)) {
                                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                                etEndDate.requestFocus();
                                return;
                            }

                            // Both strings are parsed as dd/MM/yyyy. A one-day range passes,
                            // because only a start strictly after the end is refused. A start on
                            // day 10 with an end on day 9 of the same month fails, while day 10 to
                            // day 10 passes.
                            Date strDate = dateFormat.parse(startDateString);
                            Date endDate = dateFormat.parse(endDateString);
                            if (strDate.compareTo(endDate) > 0) {
                                Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                                etEndDate.requestFocus();
                                return;
                            }

                            getStudentsAssessments();
                        } else {
                            displayMessage(getString(R.string.selectclassroom));
                        }


                    } catch (Exception e) {
                        // A parse error is printed, and no request is made.
                        e.printStackTrace();
                    }

                    break;

                case R.id.rb1:
                    // Switching mode drops the loaded rows, because the two modes build rows of
                    // different shape. The export and send buttons are shown only in send mode.
                    reset();
                    btnExport.setVisibility(View.GONE);
                    imgsend.hide();
                    // generateChecked is read when a ProcessAssessments task is created and again
                    // when it finishes, so switching mode during parsing discards that task's
                    // rows.
                    generateChecked = true;
                    break;

                case R.id.rb2:
                    reset();
                    btnExport.setVisibility(View.VISIBLE);
                    imgsend.show();
                    generateChecked = false;
                    break;

                case R.id.btnsubmit:
                    // In generate mode, submit generates reports from the ticked records. In send
                    // mode it regenerates the ticked reports and then reloads the list.
                    if (rGenerate.isChecked()) {
                        processClassesForGenerate();
                    } else if (rSend.isChecked()) {
                        processClassesForSend("Regenerate");
                    }
                    break;

                case R.id.btnsend:
                    // The send button sends the ticked reports, and first offers to regenerate
                    // them when a remark was edited.
                    processClassesForSend("Send");
                    break;

                case R.id.btnexport:
                    // Export needs at least one loaded row. The dialog then chooses between a
                    // summary export and a merged detail export.
                    if (displayList.size() > 0) {
                        displayEmailDialog();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_export));
                    }
                    break;
            }
        }
    };

    /**
     * Parses the assessment response off the main thread. It fills listOfClassStudents and
     * listOfNamesToSort, which getStudentsAssessments replaced with fresh objects before the
     * request, and builds the rows apart, handing them to displayList on the main thread.
     */
    class ProcessAssessments extends AsyncTask<JSONArray, Void, String> {
        /**
         * onPostExecute compares this with generateChecked and drops rows that were parsed for a
         * mode the user has since left.
         */
        private final boolean generate = generateChecked;
        /**
         * Rows are built here, apart from displayList, so the worker thread never changes the list
         * on screen. They replace displayList only in onPostExecute.
         */
        private final ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar is shown only while the activity is not finishing.
            if (!getActivity().isFinishing()) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(JSONArray... params) {
            try {
                JSONArray eventsArr = params[0];
                String student_name = "";
                // Each record's name joins the name fields that are present with spaces. A record
                // with only a last name therefore gives a name that starts with a space.
                for (int i = 0; i < eventsArr.length(); i++) {

                    JSONObject jsonobj2 = eventsArr.getJSONObject(i);
                    student_name = "";

                    if (nullCheck("Frist_Name", jsonobj2)) {
                        student_name += jsonobj2.getString("Frist_Name");
                    }
                    if (nullCheck("Middle_Name", jsonobj2)) {
                        student_name += (" " + jsonobj2.getString("Middle_Name"));
                    }
                    if (nullCheck("Last_Name", jsonobj2)) {
                        student_name += (" " + jsonobj2.getString("Last_Name"));
                    }

                    // Uses the mode flag captured when the task was created, so the list is shaped
                    // for the radio choice current at that moment. Generate mode merges many rows
                    // per student; send mode keeps one row per report.
                    if (generate) {
                        HashMap<String, Object> obj = new HashMap<>();
                        if (nullCheck("Student_Identifier", jsonobj2)) {
                            ArrayList<String> assessmentTypes = new ArrayList<>();
                            // A student's first record starts an empty group and records the name
                            // for sorting. Later records reuse the stored group and its title
                            // list, which processAssessment then extends.
                            if (listOfClassStudents.containsKey(jsonobj2.getString("Student_Identifier"))) {
                                obj = listOfClassStudents.get(jsonobj2.getString("Student_Identifier"));
                                assessmentTypes = (ArrayList<String>) obj.get("Assessment_Types");
                            } else {
                                // Save User
                                HashMap<String, String> user = new HashMap<>();
                                user.put("Name", student_name);
                                user.put("Student_Identifier", jsonobj2.getString("Student_Identifier"));
                                listOfNamesToSort.add(user);
                            }

                            // Process Data
                            processAssessment(jsonobj2, obj, assessmentTypes);
                        }
                    }
                    else if (!generate) {
                        // Each record becomes one row. A field that is null in the record is
                        // simply absent from the row.
                        HashMap<String, String> obj = new HashMap<>();
                        obj.put("Name", student_name);

                        if (nullCheck("Student_Identifier", jsonobj2)) {
                            obj.put("Student_Identifier", jsonobj2.getString("Student_Identifier"));
                        }

                        // The title joins Report_Type with the two dates, each reformatted from
                        // yyyy-MM-dd to "weekday, dd/MM/yy" and separated by the R.string.to text.
                        // The raw dates are kept in Start and End, and their Utils.getDateForAPI
                        // forms are kept for the Regenerate request.
                        if (nullCheck("Start_Date", jsonobj2) && nullCheck("End_Date", jsonobj2) && nullCheck("Report_Type", jsonobj2)) {
                            SimpleDateFormat format = new SimpleDateFormat("EEE, dd/MM/yy");
                            SimpleDateFormat format_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");
                            String title = jsonobj2.getString("Report_Type");
                            title += " (" + format.format(format_yyyy_MM_dd.parse(jsonobj2.getString("Start_Date"))) + " ) " + getString(R.string.to);
                            title += ("  (" + format.format(format_yyyy_MM_dd.parse(jsonobj2.getString("End_Date"))) + " )");
                            obj.put("Assessment_Type", title);
                            obj.put("Start", jsonobj2.getString("Start_Date"));
                            obj.put("End", jsonobj2.getString("End_Date"));
                            obj.put("Report_Type", jsonobj2.getString("Report_Type"));
                            obj.put("Generate_Start_Date", Utils.getDateForAPI(jsonobj2.getString("Start_Date")));
                            obj.put("Generate_End_Date", Utils.getDateForAPI(jsonobj2.getString("End_Date")));
                        }
                        // url holds the stored report link. A row without it shows a no-link
                        // message when clicked and is left out of the detail export.
                        if (nullCheck("Student_Report_S3_URL", jsonobj2)) {
                            obj.put("url", jsonobj2.getString("Student_Report_S3_URL"));
                        }
                        if (nullCheck("Teacher_Remarks", jsonobj2)) {
                            obj.put("Teacher_Remarks", jsonobj2.getString("Teacher_Remarks"));
                        }

                        obj.put("ischecked", "false");
                        // In send mode each record that is processed adds exactly one row, so the
                        // loop position i equals the row's position in rows.
                        obj.put("index", Integer.toString(i));
                        rows.add(obj);
                    }
                }

                // Sort Array
                if (listOfNamesToSort.size() > 0) {
                    // Names are compared with String.compareTo, which is case-sensitive, so for
                    // example "Zoe" sorts before "amy".
                    Collections.sort(listOfNamesToSort, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                            return (lhs.get("Name")).compareTo(rhs.get("Name"));
                        }
                    });

                    // Save Sorted Data
                    for (HashMap<String, String> student : listOfNamesToSort) {
                        HashMap<String, Object> user = listOfClassStudents.get(student.get("Student_Identifier"));
                        // A student whose records were all skipped by processAssessment, because
                        // their types were null or final, has no group and gets no row.
                        if (user == null) continue;
                        ArrayList<String> assessmentTypes = (ArrayList<String>) user.get("Assessment_Types");
                        // Each distinct title gives one row, in the order the titles were first
                        // seen. For example, three records for one student, two with the same type
                        // and dates and one with a later end date, give two titles and so two
                        // rows. The first of those rows has two categories in its list.
                        for (String type : assessmentTypes) {
                            HashMap<String, String> obj = new HashMap<>();
                            obj.put("Student_Identifier", student.get("Student_Identifier"));
                            obj.put("Name", student.get("Name"));
                            obj.put("Assessment_Type", type);
                            String typeSTART = type + "Start";
                            String typeEND = type + "End";
                            String typeSELF = type + "self";
                            obj.put("Start", (String) user.get(typeSTART));
                            obj.put("End", (String) user.get(typeEND));
                            obj.put("Assessment", (String) user.get(typeSELF));

                            obj.put("ischecked", "false");
                            // The index comes from rows.size() before the add, so it again equals
                            // the row's position.
                            obj.put("index", Integer.toString(rows.size()));
                            // Generate rows start with an empty remark, which the add icon can
                            // fill before submit.
                            obj.put("Teacher_Remarks", "");
                            rows.add(obj);
                        }
                    }
                }

            } catch (Exception e) {
                // An exception stops the parsing, but the method still returns "true", so the rows
                // built before it are shown.
                e.printStackTrace();
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            // Rows are published only when the mode has not changed since the task was created.
            if (result.equalsIgnoreCase("true") && generate == generateChecked) {
                displayList = rows;
                setStudents(displayList);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Adds one record to a student's group in obj, unless its Assessment_Type is null or contains
     * "final". The title, which is the type plus the reformatted dates, identifies a group entry.
     * The first time a title is seen, its raw type and dates are stored under the title-based
     * keys. Later records with that title append their category map to the stored list. The
     * updated group is then put back in listOfClassStudents, which also adds it the first time.
     */
    private void processAssessment(JSONObject jsonobj2, HashMap<String, Object> obj, ArrayList<String> assessmentTypes) {
        try {
            if (nullCheck("Assessment_Type", jsonobj2)) {

                if (!jsonobj2.getString("Assessment_Type").toLowerCase().contains("final")) {
                    SimpleDateFormat format = new SimpleDateFormat("EEE, dd/MM/yy");
                    SimpleDateFormat format_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");

                    ArrayList<HashMap<String, String>> assessments = new ArrayList<>();
                    HashMap<String, String> assessment = new HashMap<>();
                    // Only the category fields that are not null go into the map.
                    // assessmentListDialog leaves the matching text view as inflated when a field
                    // is missing.
                    if (nullCheck("Development_Category", jsonobj2)) {
                        assessment.put("Development_Category", jsonobj2.getString("Development_Category"));
                    }
                    if (nullCheck("Development_Category_Assessment", jsonobj2)) {
                        assessment.put("Development_Category_Assessment", jsonobj2.getString("Development_Category_Assessment"));
                    }
                    if (nullCheck("Rating", jsonobj2)) {
                        assessment.put("Rating", jsonobj2.getString("Rating"));
                    }
                    if (nullCheck("Assessment_Date", jsonobj2)) {
                        assessment.put("Assessment_Date", format.format(format_yyyy_MM_dd.parse(jsonobj2.getString("Assessment_Date"))));
                    }

                    String title = jsonobj2.getString("Assessment_Type");
                    // Without both dates the title is the bare type name, so records of one type
                    // that have no dates share one group entry.
                    if (nullCheck("Start_Date", jsonobj2) && nullCheck("End_Date", jsonobj2)) {
                        title += " (" + format.format(format_yyyy_MM_dd.parse(jsonobj2.getString("Start_Date"))) + " ) " + getString(R.string.to);
                        title += ("  (" + format.format(format_yyyy_MM_dd.parse(jsonobj2.getString("End_Date"))) + " )");
                    }
                    String temp = title + "list";
                    // A new title starts a fresh list. A known title reuses the list saved under
                    // title + "list", so its assessments accumulate across records.
                    if (assessmentTypes.indexOf(title) == -1) {
                        assessmentTypes.add(title);
                        // Save type start, end date
                        String typeSTART = title + "Start";
                        String typeEND = title + "End";
                        obj.put(title + "self", jsonobj2.getString("Assessment_Type"));
                        obj.put(typeSTART, jsonobj2.getString("Start_Date"));
                        obj.put(typeEND, jsonobj2.getString("End_Date"));
                    } else {
                        assessments = (ArrayList<HashMap<String, String>>) obj.get(temp);
                    }
                    // add assessments
                    assessments.add(assessment);

                    obj.put("Assessment_Types", assessmentTypes);
                    obj.put(temp, assessments);

                    listOfClassStudents.put(jsonobj2.getString("Student_Identifier"), obj);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Redraws every row of listToDisplay, which is either displayList or a search subset holding
     * the same maps. The ticked state is restored from "ischecked". All writes go through the
     * row's "index" into displayList, so a position in a filtered list never clashes with a
     * position in the full one.
     */
    private void setStudents(ArrayList<HashMap<String, String>> listToDisplay) {
        llStudents.removeAllViews();
        // The count restarts at zero and is rebuilt from the restored boxes. With 3 rows that are
        // all ticked, it reaches 3, and select-all is ticked.
        selectCount = 0;
        chkAll.setChecked(false);
        LayoutInflater inft = LayoutInflater.from(getActivity());
        for (int i = 0; i < listToDisplay.size(); i++) {

            final View row = inft.inflate(R.layout.rowchildassessmentreport, llStudents, false);
            row.setTag(i);

            final HashMap<String, String> displayMap = listToDisplay.get(i);
            final TextView tvStudentname = (TextView) row.findViewById(R.id.tvstudentname);
            final TextView tvAssessmentType = (TextView) row.findViewById(R.id.tvassessmenttype);
            final CheckBox chkSelect = (CheckBox) row.findViewById(R.id.chkselect);
            final ImageView imgAdd = (ImageView) row.findViewById(R.id.imgadd);


            tvStudentname.setText(displayMap.get("Name"));
            tvAssessmentType.setText(displayMap.get("Assessment_Type"));
            // Restore checked state
            if (displayMap.get("ischecked").equalsIgnoreCase("true")) {
                chkSelect.setChecked(true);

                selectCount++;
                if (selectCount == listToDisplay.size()) {
                    chkAll.setChecked(true);
                }
            }

            chkSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // index is the row's place in displayList, not in listToDisplay. In a one-row
                    // search result, for example, the index could be 5.
                    int del = Integer.parseInt(displayMap.get("index"));

                    if (chkSelect.isChecked()) {
                        displayList.get(del).put("ischecked", "true");
                        selectCount++;
                        if (selectCount == listToDisplay.size()) {
                            chkAll.setChecked(true);
                        }
                    } else {
                        displayList.get(del).put("ischecked", "false");
                        selectCount--;
                        // Unticking any row also unticks select-all.
                        chkAll.setChecked(false);
                    }
                }
            });

            // The add icon edits the remark of this row's entry in displayList.
            imgAdd.setOnClickListener(v -> addTeacherReamrk(Integer.parseInt(displayMap.get("index"))));

            // Each row sets this listener again with the same behaviour, and the one set by the
            // last row stays. It marks every row of the shown list, not the whole of displayList,
            // and then redraws so the boxes match.
            chkAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (chkAll.isChecked()) {

                        if (displayList.size() > 0) {

                            for (HashMap<String, String> data : listToDisplay) {
                                int del = Integer.parseInt(data.get("index"));
                                displayList.get(del).put("ischecked", "true");
                            }

                            setStudents(listToDisplay);
                        }

                    } else {

                        if (displayList.size() > 0) {
                            for (HashMap<String, String> data : listToDisplay) {
                                int del = Integer.parseInt(data.get("index"));
                                displayList.get(del).put("ischecked", "false");
                            }

                            setStudents(listToDisplay);
                        }
                    }


                }
            });

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In generate mode a row click lists the categories grouped under its title.
                    // In send mode it previews the stored report PDF.
                    if (rGenerate.isChecked()) {
                        // Student Assessment
                        String temp = displayMap.get("Assessment_Type") + "list";
                        ArrayList<HashMap<String, String>> assessmentsList = (ArrayList<HashMap<String, String>>) listOfClassStudents.get(displayMap.get("Student_Identifier")).get(temp);
                        assessmentListDialog(displayMap);
                    } else if (rSend.isChecked()) {
                        if (displayMap.get("url") != null)
                            Utils.previewPdf(getActivity(), displayMap.get("url"));
                        else
                            displayMessage(getString(R.string.no) + " " + getString(R.string.link));
                    }

                }
            });

            llStudents.addView(row);
        }
    }

    /**
     * Edits one row's Teacher_Remarks in a dialog, where i is the row's position in displayList.
     * OK saves the remark even when it is unchanged. hasCommentChanged is set only when the new
     * text differs from the opening text ignoring case, so changing "good" to "Good" does not
     * count. The flag stays set until a reset or a reload.
     */
    private void addTeacherReamrk(final int i) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.commentclassnoticefragment);

        Button btnok = (Button) dialog.findViewById(R.id.btnok);
        final EditText etcomments = (EditText) dialog.findViewById(R.id.etcomment);
        etcomments.setHint(getString(R.string.teacher_remarks));
        etcomments.setText(getText(displayList.get(i).get("Teacher_Remarks")));

        generalComments = getText(displayList.get(i).get("Teacher_Remarks"));

        btnok.setOnClickListener(view -> {
            displayList.get(i).put("Teacher_Remarks", etcomments.getText().toString());
            String temp = etcomments.getText().toString();
            if (!generalComments.equalsIgnoreCase(temp)) {
                hasCommentChanged = true;
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Shows the category records stored under the row's title for its student. The lookup needs a
     * group for that Student_Identifier in listOfClassStudents, and only generate mode builds
     * those groups.
     */
    private void assessmentListDialog(HashMap<String, String> displayMap) {
        String temp = displayMap.get("Assessment_Type") + "list";
        ArrayList<HashMap<String, String>> assessmentsList = (ArrayList<HashMap<String, String>>) listOfClassStudents.get(displayMap.get("Student_Identifier")).get(temp);
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.childassessmentreportclassdialog);
        dialog.setTitle(getString(R.string.assessment_list));

        LinearLayout llAssessments = (LinearLayout) dialog.findViewById(R.id.llassessments);
        Button btnClose = (Button) dialog.findViewById(R.id.close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        LayoutInflater inft = LayoutInflater.from(getActivity());
        // When no list is stored under the title, the dialog opens with no category rows.
        if (assessmentsList != null) {
            for (int i = 0; i < assessmentsList.size(); i++) {

                final View row = inft.inflate(R.layout.rowchildassessmentreportstudentdialog, llAssessments, false);
                HashMap<String, String> assessment = assessmentsList.get(i);
                TextView tvCat = (TextView) row.findViewById(R.id.tvcategory);
                TextView tvCatAssessment = (TextView) row.findViewById(R.id.tvcategorylist);
                TextView tvRating = (TextView) row.findViewById(R.id.tvrating);
                TextView tvReview = (TextView) row.findViewById(R.id.tvreview);

                // Name of Category
                if (assessment.get("Development_Category") != null) {
                    tvCat.setText(assessment.get("Development_Category"));
                }
                // Assessment
                if (assessment.get("Development_Category_Assessment") != null) {
                    tvCatAssessment.setText(assessment.get("Development_Category_Assessment"));
                }
                // Rating
                if (assessment.get("Rating") != null) {
                    tvRating.setText(assessment.get("Rating"));
                }

                // The review label is underlined with a paint flag so that it looks like a link.
                tvReview.setPaintFlags(tvReview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                tvReview.setText(R.string.review);

                // Open the review screen for this category
                tvReview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            SimpleDateFormat format_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");
                            SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy");
                            // Opening the review needs the review permission from preferences.
                            // Without it, only a toast is shown.
                            if (pref.getPERMISSION_CHILDASSESSMENTREVIEW()) {
                                ChildAssessmentReview review = new ChildAssessmentReview();
                                Bundle bundle = new Bundle();
                                // Dates reach the review screen as dd/MM/yyyy, converted from the
                                // raw yyyy-MM-dd strings kept in the row.
                                if (displayMap.get("Start") != null)
                                    bundle.putString("Start_Date", format2.format(format_yyyy_MM_dd.parse(displayMap.get("Start"))));
                                if (displayMap.get("End") != null)
                                    bundle.putString("End_Date", format2.format(format_yyyy_MM_dd.parse(displayMap.get("End"))));
                                // The classroom and student ids are parsed to int. A non-numeric
                                // id throws, the exception is caught below, and the review does
                                // not open.
                                bundle.putInt("Classroom_Identifier", Integer.parseInt(listOfClasses.get(classroomIndex).get("Classroom_Identifier")));
                                bundle.putInt("Student_Identifier", Integer.parseInt(displayMap.get("Student_Identifier")));
                                // Only the first word of the title is passed, so "Term 1 (...)"
                                // gives "Term".
                                bundle.putString("Assessment_Type", displayMap.get("Assessment_Type").split(" ")[0]);
                                bundle.putString("Category", assessment.get("Development_Category"));
                                review.setArguments(bundle);
                                // The dialog is closed before the review fragment is committed
                                // through mCommitCallback.
                                dialog.dismiss();
                                mCommitCallback.onFragmentCommit(review, true);
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                llAssessments.addView(row);
            }
        }
        dialog.show();
    }

    /**
     * Builds the generate request from the ticked rows, with one entry per ticked title holding
     * its dates, its raw type from the "self" key and its remark. Nothing is sent when no
     * classroom is chosen or no row is ticked.
     */
    private void processClassesForGenerate() {
        try {
            SimpleDateFormat format_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");
            JSONObject jObjParent = new JSONObject();
            if (classroomIndex > -1) {
                jObjParent.put("Classroom_Identifier", listOfClasses.get(classroomIndex).get("Classroom_Identifier"));
                JSONArray jArray = new JSONArray();
                for (HashMap<String, String> selectedStudents : displayList) {
                    if (selectedStudents.get("ischecked").equalsIgnoreCase("true")) {
                        JSONObject jsonOBJ = new JSONObject();
                        jsonOBJ.put("Student_Identifier", selectedStudents.get("Student_Identifier"));

                        if (selectedStudents.get("Start") != null) {
                            // Row dates are parsed and formatted with the same yyyy-MM-dd pattern.
                            // This normalises them, and an unparsable value throws, which ends the
                            // method without a request.
                            jsonOBJ.put("Start_Date", format_yyyy_MM_dd.format(format_yyyy_MM_dd.parse(selectedStudents.get("Start"))));
                        } else {
                            // A row without its own dates falls back to the current term bounds
                            // that getData read.
                            jsonOBJ.put("Start_Date", format_yyyy_MM_dd.format(format_yyyy_MM_dd.parse(currentTermStart)));
                        }

                        if (selectedStudents.get("End") != null) {
                            jsonOBJ.put("End_Date", format_yyyy_MM_dd.format(format_yyyy_MM_dd.parse(selectedStudents.get("End"))));
                        } else {
                            jsonOBJ.put("End_Date", format_yyyy_MM_dd.format(format_yyyy_MM_dd.parse(currentTermEnd)));
                        }

                        // Type is the raw Assessment_Type kept under the title's "self" key, not
                        // the title that was shown.
                        jsonOBJ.put("Type", selectedStudents.get("Assessment"));
                        jsonOBJ.put("General_Comments", selectedStudents.get("Teacher_Remarks"));
                        jArray.put(jsonOBJ);
                    }
                }

                if (jArray.length() > 0) {
                    jObjParent.put("Student_Ids", jArray);
                    // User Activity Log
                    jObjParent.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Non-Academic Assessment", "Generate Child Assessment Report"));
                    generateReports(jObjParent);
                } else {
                    displayMessage(getString(R.string.select_assessment));
                }

            } else {
                displayMessage(getString(R.string.selectclassroom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the body for the ticked send-mode rows, with classroom and student ids as integers; a
     * non-numeric id ends the method in the catch. With type "Regenerate", the dates are replaced
     * by the Generate_Start_Date and Generate_End_Date values, and the list is reloaded after
     * regeneration. With "Send", the reports are sent directly, or updateDialog asks first when a
     * remark has changed.
     */
    private void processClassesForSend(String type) {
        try {

            SimpleDateFormat format_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");
            JSONObject jObjParent = new JSONObject();
            if (classroomIndex > -1) {
                jObjParent.put("Classroom_Identifier", Integer.valueOf(listOfClasses.get(classroomIndex).get("Classroom_Identifier")));
                jObjParent.put("Notification_Type", "Child Assessment Daily Report");
                JSONArray jArray = new JSONArray();
                for (HashMap<String, String> selectedStudents : displayList) {
                    if (selectedStudents.get("ischecked").equalsIgnoreCase("true")) {
                        JSONObject jsonOBJ = new JSONObject();
                        jsonOBJ.put("Student_Identifier", Integer.valueOf(selectedStudents.get("Student_Identifier")));

                        if (selectedStudents.get("Start") != null) {
                            Date start = format_yyyy_MM_dd.parse(selectedStudents.get("Start"));
                            // The start and end strings are parsed only as a format check. An
                            // unparsable date throws, and nothing is sent.
                            jsonOBJ.put("Start_Date", selectedStudents.get("Start"));
                        }

                        if (selectedStudents.get("End") != null) {
                            Date end = format_yyyy_MM_dd.parse(selectedStudents.get("End"));
                            jsonOBJ.put("End_Date", selectedStudents.get("End"));
                        }

                        jsonOBJ.put("Notification_Type", "Child Assessment Daily Report");
                        if (type.equalsIgnoreCase("Regenerate")) {
                            jsonOBJ.put("Start_Date", selectedStudents.get("Generate_Start_Date"));
                            jsonOBJ.put("End_Date", selectedStudents.get("Generate_End_Date"));
                        }

                        jsonOBJ.put("Type", selectedStudents.get("Report_Type"));
                        jsonOBJ.put("General_Comments", selectedStudents.get("Teacher_Remarks"));

                        jArray.put(jsonOBJ);
                    }
                }

                if (jArray.length() > 0) {
                    jObjParent.put("Student_Ids", jArray);
                    // User Activity Log
                    jObjParent.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Non-Academic Assessment", "Send Child Assessment Report"));

                    // Activity_Log_Data is a single key, so each later put replaces the earlier
                    // one. The send entry therefore remains only for a plain send with no remark
                    // change.
                    if (type.equalsIgnoreCase("Regenerate")) {
                        // User Activity Log
                        jObjParent.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Non-Academic Assessment", "Generate Child Assessment Report"));
                        // Generate First
                        updateReport(jObjParent, type);
                    } else {
                        if (hasCommentChanged) {
                            // User Activity Log
                            jObjParent.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Non-Academic Assessment", "Generate Child Assessment Report"));
                            // Update Dialog
                            updateDialog(jObjParent);
                        } else {
                            sendReports(jObjParent);
                        }
                    }


                } else {
                    displayMessage("Select report");
                }
            } else {
                displayMessage(getString(R.string.selectclassroom));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether changed remarks should be saved first. Yes regenerates with the same body and
     * then sends. No sends the existing reports as they are.
     */
    private void updateDialog(JSONObject jObjParent) {
        android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(getActivity());
        builder1.setTitle("Update Report");
        builder1.setMessage("There has been a change in the student(s) comments.\nDo you want to save the changes before sending the report?");
        builder1.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                updateReport(jObjParent, "Send");
            }
        });

        builder1.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Send Method
                sendReports(jObjParent);
            }
        });

        builder1.show();
    }

    /**
     * Posts the body to the generate endpoint. On success it waits 7000 ms behind a progress
     * dialog, then either sends the same body when type is "Send" or reloads the list for any
     * other type. The body already carries the Generate activity log set by the caller.
     */
    private void updateReport(final JSONObject jObjParent, final String type) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", pref.getURL() + "child/generate_child_assessment");
        params.put("body", jObjParent.toString());
        new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (type.equalsIgnoreCase("Send")) {
                            sendReports(jObjParent);
                        } else {
                            getStudentsAssessments();
                        }
                    }
                }, 7000);
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /**
     * Posts the generate body. On success it shows the result, waits 7000 ms behind a progress
     * dialog, and then clears everything, inputs included.
     */
    private void generateReports(final JSONObject jObjParent) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", pref.getURL() + "child/generate_child_assessment");
        params.put("body", jObjParent.toString());
        new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                displayAsyncMessage(result, "Child Assessment Report Generated Successfully");
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // isSubmit must be set before reset, so that the dates, the dropdowns and
                        // their indexes are cleared as well.
                        isSubmit = true;
                        reset();
                    }
                }, 7000);
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /**
     * Posts the send body. On success the rows and the inputs are cleared the same way as after
     * generating.
     */
    private void sendReports(final JSONObject jObjParent) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", pref.getURL() + "child/send_child_assessment");
        params.put("body", jObjParent.toString());
        new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                displaySuccessAlert(result);
                isSubmit = true;
                reset();
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /**
     * Lets the user choose between the two report types and enter a recipient e-mail. The report
     * map holds "true" or "false" for each type title. The check boxes act like radio buttons:
     * ticking one clears every box and flag, then marks only that one.
     */
    private void displayEmailDialog() {
        HashMap<String, String> report = new HashMap<String, String>();
        report.put(getString(R.string.detail_report), "false");
        report.put(getString(R.string.summary_report), "false");

        // The titles are iterated from a HashSet, so the order of the two boxes is not fixed.
        Set reportTitles = new HashSet<String>(report.keySet());

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.selectexportreporttypedialog);

        Button btntitle = (Button) dialog.findViewById(R.id.btntitle);
        btntitle.setText(getString(R.string.enter_email));

        final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);

        final LinearLayout llayout = (LinearLayout) dialog.findViewById(R.id.llayout);
        LayoutInflater inft = LayoutInflater.from(getActivity());

        // The type choice is shown only when more than one row is loaded. With one row no box can
        // be ticked, so the export is a summary.
        if (displayList.size() > 1) {
            llayout.setVisibility(View.VISIBLE);
        } else {
            llayout.setVisibility(View.GONE);
        }

        // One check box per report type; only one may be checked at a time
        for (Object data : reportTitles) {
            final View rowView = inft.inflate(R.layout.rowselectschool, llayout, false);
            rowView.setTag((String) data);
            TextView schoolname = (TextView) rowView.findViewById(R.id.schoolname);
            final CheckBox chkReport = (CheckBox) rowView.findViewById(R.id.chkschool);
            schoolname.setText((String) data);

            chkReport.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   String title = (String) rowView.getTag();
                   if (chkReport.isChecked()) {
                       for (Object data : reportTitles) {
                           report.put((String) data, "false");
                       }
                       int chkcount = llayout.getChildCount();
                       for (int j = 0; j < chkcount; j++) {
                           View rowView2 = llayout.getChildAt(j);
                           CheckBox chkReport2 = (CheckBox) rowView2.findViewById(R.id.chkschool);
                           // The e-mail field and the layout's own row hold no report box.
                           if (chkReport2 != null)
                               chkReport2.setChecked(false);
                       }
                       report.put(title, "true");
                       chkReport.setChecked(true);
                   } else {
                       report.put(title, "false");
                   }
               }
           });
            llayout.addView(rowView);
        }

        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getActivity(), v);
                // Only a ticked detail box selects detail, and no choice means summary. The e-mail
                // may be left blank. A non-blank value must pass Utils.isValidEmail before
                // anything is sent.
                boolean isDetail = getText(report.get(getString(R.string.detail_report))).equals("true");
                boolean isSummary = !isDetail;
                String receiver_email = edtReceiverEmail.getText().toString();
                if (getText(receiver_email).length() > 0 && !Utils.isValidEmail(receiver_email)) {
                    Utils.showToast(getActivity(), getString(R.string.invalid_email));
                } else {
                    // sendExport takes 1 for a summary and 0 for a detail export.
                    sendExport(isSummary ? 1 : 0, receiver_email);
                    dialog.dismiss();
                }
            }
        });

        dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sends one of two export requests, built from all of displayList whether rows are ticked or
     * not. Summary (1) sends one item per row, with classroom, student, title and link, to
     * utility/export_data. Detail (0) sends the non-blank report links to utility/merge_pdf, and
     * stops with a toast when there are none. On success the fragment is popped from the back
     * stack.
     */
    private void sendExport(int type, String receiver_email) {
        try {

            HashMap<String, String> params = new HashMap<>();
            if (type == 1) {  // Summary
                JSONObject jsonObject = new JSONObject();
                JSONArray items = new JSONArray();
                for (HashMap<String, String> data : displayList) {
                    JSONObject detailItem = new JSONObject();
                    detailItem.put("Classroom", spnClassroom.getText().toString());
                    detailItem.put("Student", data.get("Name"));
                    detailItem.put("Assessment", data.get("Assessment_Type"));
                    detailItem.put("Link", data.get("url"));
                    items.put(detailItem);
                }

                jsonObject.put("Items", items);
                jsonObject.put("Report_Name", "Child Assessment Report for " + spnClassroom.getText().toString());
                jsonObject.put("School_Name", pref.getSchoolName());
                jsonObject.put("School_Email", pref.getSchoolEmail());
                jsonObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));

                // A blank recipient falls back to the school e-mail from preferences.
                String emailId = receiver_email.trim().length() == 0 ? pref.getSchoolEmail() : receiver_email;
                jsonObject.put("Recepient_Email", emailId);

                params.put("url", Constant.URL + "utility/export_data?" + userActivityLogUrl(pref.getUserId(), "Child Assessment Report", "Merge Child Assessment Report PDF"));
                params.put("body", jsonObject.toString());
            } else {                      // Detail
                JSONObject jsonObject = new JSONObject();
                JSONArray URL = new JSONArray();
                JSONArray mergePdfArray = new JSONArray();

                for (HashMap<String, String> data : displayList) {
                    String pdf = data.get("url");
                    // Rows without a link, such as every generate-mode row, are skipped.
                    if (getText(pdf).trim().length() > 0) {
                        mergePdfArray.put(pdf);
                    }
                }

                if (mergePdfArray.length() == 0) {
                    Utils.showToast(getActivity(), "Sorry, No pdf links found to export.");
                    return;
                }

                jsonObject.put("Type_Id", URL);
                jsonObject.put("URL", mergePdfArray);
                jsonObject.put("User_Identifier", pref.getUserId());

                jsonObject.put("Type", "ChildAssessmentReport");
                jsonObject.put("School_Name", pref.getSchoolName());
                jsonObject.put("School_Email", pref.getSchoolEmail());
                jsonObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));

                String emailId = receiver_email.trim().length() == 0 ? pref.getSchoolEmail() : receiver_email;
                jsonObject.put("Email", emailId);
                jsonObject.put("Recepient_Email", emailId);

                params.put("url", Constant.URL + "utility/merge_pdf?" + userActivityLogUrl(pref.getUserId(), "Progress Report", "Merge Progress Report PDF"));
                params.put("body", jsonObject.toString());
            }

            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    displaySuccessAlert(result);
                    getActivity().getSupportFragmentManager().popBackStack();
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
     * Returns true when the key exists and is not JSON null. org.json's isNull is true both for a
     * missing key and for JSONObject.NULL.
     */
    private boolean nullCheck(String key, JSONObject json) {
        return !json.isNull(key);
    }

    /**
     * Clears the loaded rows, the groups, the search text and the remark state. Only when isSubmit
     * is set does it also clear the dates, the three dropdowns and their indexes. It then clears
     * isSubmit, so a later mode switch keeps the inputs.
     */
    private void reset() {
        // Clearing the search text runs its watcher, which redraws the old displayList. The
        // removeAllViews below then takes those rows off the screen.
        edtSearch.setText("");
        displayList = new ArrayList<>();
        llStudents.removeAllViews();
        listOfClassStudents = new HashMap<>();
        listOfNamesToSort = new ArrayList<>();
        chkAll.setChecked(false);
        generalComments = "";
        hasCommentChanged = false;

        if (isSubmit) {
            etStartDate.setText("");
            etEndDate.setText("");
            spnPeriod.setText("");
            spSchoolTerm.setText("");
            periodIndex = -1;
            spnClassroom.setText("");
            classroomIndex = -1;
            isSubmit = false;
        }
    }
}
