/*
 * Lets the user choose a school term, optional branch, one or more classrooms and a subject, then
 * loads each student's final report line for that subject and lists the students with class, total
 * marks and subject position. Every request reads the same shared state: the term and subject
 * text, `strSelectedClass` (comma-separated classroom identifiers returned by the classroom
 * dialog), and `listOfMarks` (one string map per student row). The calculate button asks for
 * confirmation, then PUTs each row's exclusion flag. On success it starts either one
 * auto-generation request or one calculation request per classroom, chosen by the first row's
 * report mode, and then reloads the list. Rows can be re-sorted from the column headers, opened in
 * a details dialog, or exported as CSV from `exportArray`, which `setData` rebuilds on every
 * render.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.FinalReportDetailsDialog;
import com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment screen for final report subject positions; its lists are copied from static model lists
 * when the instance is created, so later changes to those static lists do not reach an existing
 * instance.
 */
public class FinalReportSubjectPosition extends BaseFragment {

    /**
     * Root view kept across `onCreateView` calls so the existing hierarchy can be returned when
     * `setView(view)` yields non-null.
     */
    private View view;
    private TextView tvExcl;
    private ImageView imgLockClose, imgLockOpen;
    private FloatingActionButton imgCalculate;
    private LinearLayout llItems;
    private Button btnSelectClassroom;
    public AutoCompleteTextView spSchoolTerm, spBranch, spSubject;
    private UserPreference pref;
    /**
     * Courses in the same order as `listCourse`, so an index found by subject name in `listCourse`
     * picks the matching `Course` here.
     */
    private ArrayList<Course> listOfCourse = new ArrayList<>(Course.listOfCourses);
    /**
     * Branch maps aligned by index with `listBranch`; `Branch_Identifier` is read from the entry
     * at the index of the branch name.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * Term maps aligned by index with `listTerm`; every term lookup takes `indexOf` on `listTerm`
     * and reads `School_Term_Identifier` at that index here.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    /**
     * Classrooms left after the term and branch filters; this list is handed to the classroom
     * selection dialog.
     */
    private ArrayList<HashMap<String, String>> listofClassRoom = new ArrayList<>();
    /**
     * Classrooms narrowed by the selected term only; the branch filter is applied on top of this
     * list.
     */
    private ArrayList<HashMap<String, String>> masterListofClassRoom = new ArrayList<>(ClassRoom.listOfClassroom);
    /**
     * Unfiltered classroom copy, used to restore `masterListofClassRoom` when a term has no
     * classroom mapping.
     */
    private ArrayList<HashMap<String, String>> masterListofTermClass = new ArrayList<>(ClassRoom.listOfClassroom);
    /**
     * One map per student line from the last load, all values held as strings; each row view is
     * tagged with its index in this list, so re-sorting requires a re-render.
     */
    private ArrayList<HashMap<String, String>> listOfMarks = new ArrayList<>();
    /**
     * Classroom names rebuilt by `setClassroom` from `listofClassRoom`.
     */
    private List<String> listClassroom = new ArrayList<>();
    /**
     * Term names shown in the term dropdown; the term text must match one of these exactly before
     * any request is made.
     */
    private List<String> listTerm = new ArrayList<>(SchoolTerm.listSchoolTerm);
    /**
     * Subject names; `setCourse` clears and refills this same list object, so the filter already
     * attached to the subject field sees the filled list.
     */
    private List<String> listCourse = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * `asc_desc` is flipped before each header sort, so the first header click sorts with false.
     * `isLocked` becomes true if any loaded row reports a locked status. `isStudentChecked` only
     * changes the wording of the calculate confirmation.
     */
    private boolean asc_desc = true, isLocked = false, isStudentChecked = false;
    /**
     * Comma-separated classroom identifiers, for example "12,15". It stays empty until the dialog
     * returns, and it is cleared again when a term with mapped classrooms is picked.
     */
    private String strSelectedClass = "";
    /**
     * Rows for CSV export; it is null from the start of a reload until the response arrives, and
     * the export click treats null or empty as nothing to export.
     */
    private JSONArray exportArray;

    /**
     * In guided report mode without the toggle, term and subject are prefilled from `GuidedReport`
     * and a load is attempted at once. `callWebService` still validates these fields, so it only
     * shows a toast unless classrooms are already selected.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (GuidedReport.isGuidedReport) {
            if (!GuidedReportToggle.isGuidedToggle) {
                spSchoolTerm.setText(GuidedReport.strTermName);
                spSubject.setText(GuidedReport.strCourseName);
                callWebService();
            }
        }

        // Runs on every activity creation, guided or not, and sets the title on the embedded guide
        // fragment.
        guideReportToggle();
    }

    @Override
    public void onDestroy() {
        // Resets the checked-classroom selection held by `ClassRoom` before the fragment goes
        // away, so a later screen does not inherit the ticks.
        ClassRoom.resetCheckedClassroom();
        super.onDestroy();
    }

    /**
     * `pref` must exist before `initUI`, which reads a permission from it. `initUI` must run
     * before the setters because they fill the dropdown views it looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (setView(view) != null) {
            return view;
        }
        view = inflater.inflate(R.layout.finalreportsubjectposition, container,
                false);
        setTitle(getString(R.string.final_report_subj_pos));
        pref = new UserPreference(getActivity());
        initUI(view);
        setClassroom();
        setBranch();
        setCourse();

        return view;
    }

    /**
     * Looks up the views, attaches the dropdown filters and adapters, and registers every click
     * handler. `saveChangesDialog` and the network methods are reached only through these
     * handlers.
     */
    private void initUI(final View view) {
        llItems = (LinearLayout) view.findViewById(R.id.llitems);
        spSchoolTerm = (AutoCompleteTextView) view
                .findViewById(R.id.spschoolterm);
        spSubject = (AutoCompleteTextView) view.findViewById(R.id.spsubject);
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        tvExcl = (TextView) view.findViewById(R.id.tvexcl);
        imgCalculate = (FloatingActionButton) view.findViewById(R.id.btnupdate);
        imgLockClose = (ImageView) view.findViewById(R.id.imglockclose);
        imgLockOpen = (ImageView) view.findViewById(R.id.imglockopen);
        btnSelectClassroom = (Button) view.findViewById(R.id.btnselectclassroom);

        ImageView imgSchoolTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
        ImageView imgSubject = (ImageView) view.findViewById(R.id.imgsubject);
        ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);

        // The subject filter is attached while `listCourse` is still empty; it is filled in place
        // later by `setCourse`.
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
        setDropdownFilter(spSubject, imgSubject, listCourse);
        setDropdownFilter(spBranch, imgBranch, listBranch);

        // Only the term adapter is set here; the branch and subject adapters are set in
        // `setBranch` and `setCourse`.
        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));

        // All four headers share one listener, which tells them apart by view id.
        view.findViewById(R.id.tvname).setOnClickListener(sortListner);
        view.findViewById(R.id.tvclass).setOnClickListener(sortListner);
        view.findViewById(R.id.tvtotalmarks).setOnClickListener(sortListner);
        view.findViewById(R.id.tvposition).setOnClickListener(sortListner);

        // Reapplies the classroom filter only when the chosen text is a known term name, so a
        // partial entry leaves the classroom list unchanged.
        spSchoolTerm.setOnItemClickListener((parent, view1, position, id) -> {
            if (listTerm.contains(spSchoolTerm.getText().toString())) {
                setClassTermFilter();
            }
        });

        // Hides the exclusion column header when rows are locked or the user lacks the
        // subject-position permission; the row checkboxes follow the same rule in `setData`.
        if (isLocked || !pref.getPERMISSION_FINALREPORTSUBJECTPOSITION()) {
            tvExcl.setVisibility(View.INVISIBLE);
        }

        view.findViewById(R.id.tvexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export is only offered after a load that produced rows; the file name carries
                // the current subject text, which may differ from the loaded subject if the user
                // edited it afterwards.
                if (exportArray != null && exportArray.length() != 0) {
                    String fileName = "Final Exams Position for " + spSubject.getText().toString();
                    normalCSVExportDialog(fileName, pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), exportArray);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.fail_export));
                }
            }
        });

        // Removes any fragment already tagged "dialog" before showing the classroom picker, so
        // only one such dialog is on screen.
        btnSelectClassroom.setOnClickListener(v -> {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }

            ft.addToBackStack(null);
            // Create and show the dialog.
            DialogFragment newFragment = SelectMultipleClassRoomDialogFragment.newInstance();
            // The candidate classrooms are handed to the dialog through a static field, and
            // request code 109 brings the selection back through `onActivityResult`.
            SelectMultipleClassRoomDialogFragment.listofClassRoom1 = listofClassRoom;
            newFragment.setTargetFragment(FinalReportSubjectPosition.this, 109);
            newFragment.show(ft, "dialog");
        });

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit only reloads; it sends no changes.
                callWebService();
            }
        });
        // Repeats the three checks of `callWebService` before asking to calculate. If no rows are
        // loaded, nothing is shown at all.
        imgCalculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!listTerm.contains(spSchoolTerm.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_school_term));
                } else if (getText(strSelectedClass).trim().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.select_oneclass));
                } else if (!listCourse.contains(spSubject.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_course));
                } else if (listOfMarks.size() > 0) {
                    String message = "You about to calculate the subject positions for " + spSubject.getText().toString();
                    if (isStudentChecked) {
                        message = message + "\nAny student(s) checked would be excluded from this calculations.";
                    }
                    message = message + "\nDo you want to continue with calculating these records?";
                    // Action code 5 is the only code `saveChangesDialog` acts on; it leads to
                    // `saveRecords`.
                    saveChangesDialog(message, getString(R.string.continue1),
                            getString(R.string.cancel), 5);
                }
            }
        });

        // With no branches the branch row is hidden, and classrooms are then filtered by term
        // alone.
        if (listOfBranch.size() == 0) {
            view.findViewById(R.id.relbranch).setVisibility(View.GONE);
        }
    }

    /**
     * Assumes the layout contains the `GuidedReportToggle` child fragment under `guideFrag`; the
     * cast and field write act on it directly.
     */
    private void guideReportToggle() {
        GuidedReportToggle frag = (GuidedReportToggle) getChildFragmentManager()
                .findFragmentById(R.id.guideFrag);
        frag.UItitle = getString(R.string.final_report_subj_comment);
    }

    /**
     * Example: term text at index 2 of `listTerm` reads `School_Term_Identifier` from
     * `listOfSchoolTerm.get(2)` and looks up its classroom names in
     * `SchoolTerm.mapOfTermClassroom`. A hit narrows the master list; a miss restores the
     * unfiltered copy.
     */
    private void setClassTermFilter() {

        int index = listTerm.indexOf(spSchoolTerm.getText().toString());

        List<String> listFilteredClass = SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(index).get("School_Term_Identifier"));
        if (listFilteredClass != null) {
            masterListofClassRoom = new ArrayList<>(ClassRoom.filterClassroomTerm(listFilteredClass));
            // A non-empty mapping clears the earlier classroom selection, since those classrooms
            // may not belong to the new term.
            if (listFilteredClass.size() > 0) {
                strSelectedClass = "";
                btnSelectClassroom.setText(getString(R.string.select_classes));
            }
        } else {
            masterListofClassRoom = new ArrayList<>(masterListofTermClass);
        }

        // The branch filter is reapplied on the new term list only when the branch text exactly
        // matches a known branch.
        String strBranch = spBranch.getText().toString();
        if (listBranch.contains(strBranch)) {
            listofClassRoom = SchoolBranch.filterBranchById(masterListofClassRoom, listOfBranch.get(listBranch.indexOf(strBranch)).get("Branch_Identifier"));
        } else {
            listofClassRoom = new ArrayList<>(masterListofClassRoom);
        }
        setClassroom();
    }

    /**
     * Refills the shared `listCourse` in `listOfCourse` order, keeping both lists index-aligned
     * for identifier lookups.
     */
    private void setCourse() {
        listCourse.clear();
        for (Course c : listOfCourse) {
            listCourse.add(c.getName());
        }
        spSubject.setAdapter(spinnerAdap2(listCourse));
    }

    /**
     * When filtering leaves no classrooms, it falls back to the term-level master list. Example: a
     * branch with zero classrooms in the term shows every classroom of the term instead of none.
     */
    private void setClassroom() {
        listClassroom.clear();
        if(listofClassRoom.size() == 0){
            listofClassRoom = new ArrayList<>(masterListofClassRoom);
        }

        for (HashMap<String, String> hashMap : listofClassRoom) {
            listClassroom.add(hashMap.get("Classroom_Name"));
        }
    }

    /**
     * With exactly one branch, its name is filled in before the adapter is set; with none, the row
     * was already hidden by `initUI`.
     */
    private void setBranch() {

        if (listBranch.size() == 1) {
            spBranch.setText(listBranch.get(0));
        }
        spBranch.setAdapter(spinnerAdap2(listBranch));
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Picking a branch filters the term-narrowed master list by that branch's
                // identifier; the term filter is not recomputed here.
                String strBranch = spBranch.getText().toString();
                if (listBranch.contains(strBranch)) {
                    listofClassRoom = SchoolBranch.filterBranchById(masterListofClassRoom, listOfBranch.get(listBranch.indexOf(strBranch)).get("Branch_Identifier"));
                    setClassroom();
                }

            }
        });
        spBranch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Clearing the branch text drops the branch filter and returns to the term-level
                // list.
                if (s.toString().trim().length() == 0) {
                    listofClassRoom = new ArrayList<>(masterListofClassRoom);
                    setClassroom();
                }
            }
        });

    }

    /**
     * Builds one PUT object per loaded row, converting identifiers from their stored strings to
     * integers and sending the exclusion flag as the string "1" or "0" stored in the row. After
     * the server accepts the update, `callApi` runs the calculation.
     */
    private void saveRecords() {
        try {
            JSONArray sendArray = new JSONArray();
            listOfCourse.get(listCourse.indexOf(spSubject.getText().toString())).getCourse_Identifier();
            for (int j = 0; j < listOfMarks.size(); j++) {
                HashMap<String, String> hashMap = listOfMarks.get(j);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Student_Final_Report_Line_Item_Identifier", Integer.parseInt(hashMap.get("Student_Final_Report_Line_Item_Identifier")));
                jsonObject.put("Course_Identifier", Integer.valueOf(hashMap.get("Course_Identifier")));
                jsonObject.put("Classroom_Identifier", Integer.parseInt(hashMap.get("Classroom_Identifier")));
                jsonObject.put("School_Term_Identifier", Integer.parseInt(hashMap.get("School_Term_Identifier")));
                jsonObject.put("Exclude_Student_From_Report_Calculation", hashMap.get("Exclude_Student_From_Report_Calculation"));
                jsonObject.put("Updated_By", pref.getName());
                sendArray.put(jsonObject);
            }
            // The array is empty only when no rows are loaded, which the calculate button already
            // guards against.
            if (sendArray.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select_onestudent));
            } else {
                Map<String, String> map = new HashMap<>();
                // The query string adds the user activity log parameters for this action.
                map.put("url", Constant.URL + "student/final_report_line_item?" + userActivityLogUrl(pref.getUserId(), "Final Report Management", "Final Report Subject Comments"));
                map.put("body", sendArray.toString());
                map.put("title", getString(R.string.final_report_subj_pos));
                new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading),
                        new ParseController.AsyncTaskCompleteListener() {

                            @Override
                            public void onSuccess(String result) {
                                callApi();
                            }

                            @Override
                            public void onFailed(String result) {
                                displayErrorAlert(result);
                            }
                        });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A locked row blocks the calculation entirely. Otherwise the first row's
     * `Manual_Automated_Report` value picks the path for all selected classrooms: "Auto" in any
     * case means `generateAutoReport`, anything else means `getFinalReportDetails`.
     */
    private void callApi() {
        if (isLocked) {
            Utils.showToast(getActivity(), "A student in the selected class has a locked report. \nPlease unlock to proceed.");
        } else if (listOfMarks.size() > 0) {
            if ("Auto".equalsIgnoreCase(listOfMarks.get(0).get("Manual_Automated_Report"))) {
                generateAutoReport();
            } else {
                getFinalReportDetails();
            }
        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
        }
    }

    /**
     * Sends one POST per selected classroom identifier. Example: "12,15" yields two requests, for
     * classrooms 12 and 15, both with the same term and school identifiers.
     */
    private void getFinalReportDetails() {
        try {

            String[] arrayClass = strSelectedClass.split(",");
            if (arrayClass.length > 0) {
                for (int i = 0; i < arrayClass.length; i++) {
                    HashMap<String, String> map = new HashMap<>();
                    String classroomId = arrayClass[i];

                    // The term identifier is looked up again from the current term text on each
                    // pass; it is the same for every classroom in one call.
                    int schoolTermId = Integer.valueOf(listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier"));

                    JSONObject jsonget = new JSONObject();
                    jsonget.put("School_Term_Identifier", schoolTermId);
                    jsonget.put("Classroom_Identifier", Integer.valueOf(classroomId));
                    jsonget.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));

                    map.put("body", jsonget.toString());
                    map.put("url", Constant.URL + "final_report_async");

                    int FinalI = i;
                    new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading),
                            new ParseController.AsyncTaskCompleteListener() {

                                @Override
                                public void onSuccess(String result) {
                                    // Only the response for the last classroom triggers the refresh
                                    if (FinalI == arrayClass.length - 1) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(result);
                                            if (jsonObject.has("status")) {
                                                if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                                    Utils.showAlert(getActivity(), "Success", "Final Report Successfully Calculated");
                                                    callWebService();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            displaySuccessAlert(result);
                                        }
                                    }
                                }

                                @Override
                                public void onFailed(String result) {
                                    // A failure on any single classroom request raises its own
                                    // error alert.
                                    displayErrorAlert(result);
                                }
                            });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends all selected classrooms in one POST as an integer array. Example: "12,15" becomes
     * `Classroom_List` [12,15]. The school and term identifiers are parsed before the try block.
     */
    private void generateAutoReport() {
        int schoolId = Integer.parseInt(pref.getSchoolId());
        int schoolTermId = Integer.parseInt(listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier"));
        try {
            JSONObject object = new JSONObject();
            object.put("School_Identifier", schoolId);
            object.put("School_Term_Identifier", schoolTermId);

            String[] strClass = strSelectedClass.split(",");
            JSONArray classList = new JSONArray();
            for (int i = 0; i < strClass.length; i++) {
                classList.put(Integer.parseInt(strClass[i]));
            }
            // A selection string made only of commas, such as ",", splits into zero parts and
            // stops here.
            if (classList.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                return;
            }
            object.put("Classroom_List", classList);

            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "school/generate_report?user_id=" + pref.getUserId() + "&app_module=FinalReportManagement&app_feature=AutoGenerateReport");
            map.put("body", object.toString());
            map.put("title", getString(R.string.autogeneratefinalreport));

            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, "Your list of reports is being generated...",
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String result) {
                            try {
                                // Only the exact text "Report generation completed", in any case,
                                // counts as success. The reload is then delayed by 5000 ms behind
                                // a non-cancelable progress dialog.
                                if (result != null && result.length() > 0 && result.equalsIgnoreCase("Report generation completed")) {
                                    Utils.showAlert(getActivity(), "Success", "Final Report Successfully Calculated");
                                    final ProgressDialog pd = new ProgressDialog(getActivity());
                                    pd.setMessage(getString(R.string.loading));
                                    pd.setCancelable(false);
                                    pd.show();
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            pd.dismiss();
                                            callWebService();
                                        }
                                    }, 5000);

                                } else if(result.toLowerCase().contains("offline")){
                                    displaySuccessAlert(result);
                                } else {
                                    displayErrorAlert(result);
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
     * Stops with a toast unless the term and subject exactly match known names and a classroom
     * selection exists. It then clears the rows, lock state, exclusion hint and export data before
     * the GET request, so a failed load leaves an empty list.
     */
    private void callWebService() {

        if (!listTerm.contains(spSchoolTerm.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.select_school_term));
            return;
        } else if (getText(strSelectedClass).trim().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select_oneclass));
            return;
        } else if (!listCourse.contains(spSubject.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.select_course));
            return;
        }

        isLocked = false;
        llItems.removeAllViews();
        listOfMarks.clear();
        exportArray = null;
        isStudentChecked = false;

        // Although named for a term class, this holds the `School_Term_Identifier` of the selected
        // term.
        int termClassId = Integer.parseInt(listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier"));
        int courseId = listOfCourse.get(listCourse.indexOf(spSubject.getText().toString())).getCourse_Identifier();

        Map<String, String> map = new HashMap<>();
        // `class_id` carries the comma-separated selection unchanged, so several classrooms are
        // fetched in one request.
        map.put("url", Constant.URL + "class_report_export?term_id=" + termClassId + "&course_id=" + courseId + "&class_id=" + strSelectedClass + "&" +
                userActivityLogUrl(pref.getUserId(), "Final Report Management", "Final Report Subject Position"));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    listOfMarks.clear();
                    exportArray = new JSONArray();
                    JSONArray array = new JSONArray(result);
                    if (array.length() > 0) {
                        for (int j = 0; j < array.length(); j++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject jsonObject = array.getJSONObject(j);
                            map.put("Final_Report_Identifier", jsonObject.getString("Final_Report_Identifier"));
                            map.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
                            map.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
                            map.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                            // A row without `Report_Lock_Status` counts as "Unlocked";
                            // `Course_Name` and `Calculated_Total_Marks` may also be missing.
                            // Every other key is required, and a missing one throws, which ends
                            // the loop and keeps only the rows parsed so far.
                            map.put("Report_Lock_Status", jsonObject.optString("Report_Lock_Status", "Unlocked"));
                            map.put("First_Name", jsonObject.getString("First_Name"));
                            map.put("Middle_Name", jsonObject.getString("Middle_Name"));
                            map.put("Last_Name", jsonObject.getString("Last_Name"));
                            map.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
                            map.put("Course_Identifier", jsonObject.getString("Course_Identifier"));
                            map.put("Course_Name", jsonObject.optString("Course_Name"));
                            // The term name comes from the current input text rather than the
                            // response, because the export uses it.
                            map.put("Term_Name", spSchoolTerm.getText().toString());

                            map.put("Student_Final_Report_Line_Item_Identifier", jsonObject.getString("Student_Final_Report_Line_Item_Identifier"));
                            map.put("Calculated_Classroom_Score", jsonObject.getString("Calculated_Classroom_Score"));
                            map.put("Calculated_Examination_Score", jsonObject.getString("Calculated_Examination_Score"));
                            map.put("Calculated_Total_Marks", jsonObject.optString("Calculated_Total_Marks"));
                            map.put("Calculated_Subject_Position", jsonObject.getString("Calculated_Subject_Position"));
                            map.put("Calculated_Letter_Grade", jsonObject.getString("Calculated_Letter_Grade"));
                            map.put("National_Grade_Score", jsonObject.getString("National_Grade_Score"));
                            map.put("Calculated_Class_Average", jsonObject.getString("Calculated_Class_Average"));
                            map.put("Exclude_Student_From_Report_Calculation", jsonObject.getString("Exclude_Student_From_Report_Calculation"));
                            map.put("Manual_Automated_Report", jsonObject.getString("Manual_Automated_Report"));

                            // Every loaded row starts with `isDeleted` set to "false";
                            // `deleteLineItems` sends only rows where it is "true".
                            map.put("isDeleted", "false");
                            String fullName = jsonObject.getString("First_Name") + " " +
                                    getText(jsonObject.getString("Middle_Name")) + " " + jsonObject.getString("Last_Name");
                            map.put("Student_Name", fullName);
                            listOfMarks.add(map);

                            String status = getText(map.get("Report_Lock_Status"));
                            // A single locked row locks the whole screen: calculate is disabled
                            // and the closed-lock icon is shown.
                            if (status.equalsIgnoreCase("locked")) {
                                isLocked = true;
                            }
                        }
                    } else {
                        displayMessage(getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    displayMessage(result);
                } finally {
                    // Runs even after a parse failure: rows are ordered by total marks using the
                    // current `asc_desc`, the lock icons are updated, and the list is rendered.
                    if (listOfMarks.size() > 0) {
                        sortNumber("Calculated_Total_Marks");
                    }

                    if (isLocked) {
                        setImgEnable(imgCalculate, false);
                        imgLockClose.setVisibility(View.VISIBLE);
                        imgLockOpen.setVisibility(View.GONE);
                    } else {
                        setImgEnable(imgCalculate, true);
                        imgLockClose.setVisibility(View.GONE);
                        imgLockOpen.setVisibility(View.VISIBLE);
                    }
                    setData();
                }
            }

            @Override
            public void onFailed(String result) {
                // A failed request leaves the list empty, because it was cleared before the call.
                Utils.showToast(getActivity(), result);
            }
        });
    }

    /**
     * Rebuilds every row view and the export array from `listOfMarks` in its current order. With
     * no rows, the export array is left empty, so export reports a failure.
     */
    private void setData() {
        llItems.removeAllViews();
        exportArray = new JSONArray();
        if (listOfMarks.size() == 0) {
            return;
        }
        getActivity().getLayoutInflater();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfMarks.size(); i++) {
            HashMap<String, String> map = listOfMarks.get(i);
            final View convertView = inflater.inflate(R.layout.rowfinalreportsubjpos, llItems, false);
            TextView tvStudentName = (TextView) convertView.findViewById(R.id.tvstudentname);
            final TextView tvClass = (TextView) convertView.findViewById(R.id.tvclass);
            TextView tvTotalMarks = (TextView) convertView.findViewById(R.id.tvtotalmarks);
            TextView tvPosition = (TextView) convertView.findViewById(R.id.tvposition);
            final CheckBox chkSelect = (CheckBox) convertView.findViewById(R.id.chkselect);

            // Checkboxes are hidden on locked data or without permission, but they still show the
            // loaded exclusion state.
            if (isLocked || !pref.getPERMISSION_FINALREPORTSUBJECTPOSITION()) {
                chkSelect.setVisibility(View.INVISIBLE);
            }

            String status = getText(map.get("Exclude_Student_From_Report_Calculation"));
            // Only the value "1" counts as excluded; any other value, including empty, shows
            // unchecked.
            if (status.equalsIgnoreCase("1")) {
                chkSelect.setChecked(true);
            } else {
                chkSelect.setChecked(false);
            }
            chkSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The row's list index comes from the tag set below, so the click updates the
                    // map at that index in `listOfMarks`; `saveRecords` later sends the updated
                    // flag.
                    int position = (int) convertView.getTag();
                    HashMap<String, String> map = listOfMarks.get(position);
                    if (chkSelect.isChecked()) {
                        // Unchecking does not reset `isStudentChecked`; it only changes the
                        // confirmation wording until the next load.
                        isStudentChecked = true;
                        map.put("Exclude_Student_From_Report_Calculation", "1");
                    } else {
                        map.put("Exclude_Student_From_Report_Calculation", "0");
                    }
                    listOfMarks.set(position, map);
                }
            });

            tvStudentName.setText(getTextDesk(map.get("Student_Name")));
            tvClass.setText(getTextDesk(map.get("Classroom_Name")));
            tvPosition.setText(getTextDesk(map.get("Calculated_Subject_Position")));
            tvTotalMarks.setText(getTextDesk(map.get("Calculated_Total_Marks")));

            // The tag equals the row's index in the current order; `setData` must run again after
            // any sort to keep tags and maps matched.
            convertView.setTag(i);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) convertView.getTag();

                    final HashMap<String, String> map = listOfMarks.get(position);

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }

                    ft.addToBackStack(null);
                    // Create and show the dialog.
                    DialogFragment newFragment = FinalReportDetailsDialog.newInstance();
                    // The row map is passed to the details dialog through a static field; request
                    // code 120 has no case in `onActivityResult`.
                    FinalReportDetailsDialog.hashMap = map;
                    newFragment.setTargetFragment(FinalReportSubjectPosition.this, 120);
                    newFragment.show(ft, "dialog");
                }
            });

            llItems.addView(convertView);

            try {
                if (exportArray != null) {
                    JSONObject object = new JSONObject();
                    object.put("Student", map.get("Student_Name"));
                    object.put("Classroom", map.get("Classroom_Name"));
                    object.put("Term", map.get("Term_Name"));
                    object.put("Subject", map.get("Course_Name"));
                    object.put("Class_Score", getText(map.get("Calculated_Classroom_Score")));
                    object.put("Exam_Score", getText(map.get("Calculated_Examination_Score")));
                    object.put("Total_Score", getText(map.get("Calculated_Total_Marks")));
                    object.put("Letter_Grade", getText(map.get("Calculated_Letter_Grade")));
                    object.put("Numeric_Grade", getText(map.get("National_Grade_Score")));
                    // Slashes in the position become pipes for export. Example: "3/40" is written
                    // as "3|40".
                    object.put("Subject_Position", getText(map.get("Calculated_Subject_Position")).replace("/", "|"));

                    exportArray.put(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each click flips the direction and re-sorts, so repeated clicks on one header alternate the
     * order. The class header sorts by numeric classroom identifier, and both the position and
     * total headers order by `Calculated_Total_Marks`.
     */
    private View.OnClickListener sortListner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listOfMarks.size() > 0) {
                asc_desc = !asc_desc;
                switch (v.getId()) {
                    case R.id.tvname:
                        sortData("Student_Name");
                        break;
                    case R.id.tvclass:
                        sortNumber("Classroom_Identifier");
                        break;
                    case R.id.tvposition:
                        sortNumber("Calculated_Total_Marks");
                        break;
                    case R.id.tvtotalmarks:
                        sortNumber("Calculated_Total_Marks");
                        break;
                    default:
                        break;
                }
                // Re-rendering after the sort refreshes the row tags and the export order.
                setData();
            }
        }
    };

    /**
     * Compares the field as text through `Utils.sortString`, with direction taken from `asc_desc`
     * when the comparison runs.
     */
    private void sortData(final String strField) {
        Collections.sort(listOfMarks, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs,
                               HashMap<String, String> rhs) {
                String onevalue = lhs.get(strField);
                String twovalue = rhs.get(strField);
                return Utils.sortString(onevalue, twovalue, asc_desc);
            }
        });
    }

    /**
     * Values pass through `convertNullToZerp` and must then parse as doubles; `Double.valueOf`
     * throws on any other text. Example: totals "72.5" and "68" compare as 72.5 against 68.
     */
    private void sortNumber(final String strField) {
        Collections.sort(listOfMarks, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs,
                               HashMap<String, String> rhs) {
                Double onevalue = Double.valueOf(convertNullToZerp(lhs.get(strField)));
                Double twovalue = Double.valueOf(convertNullToZerp(rhs.get(strField)));
                return Utils.sortDouble(onevalue, twovalue, asc_desc);
            }
        });
    }

    private void setDeleteButton() {
        Iterator<HashMap<String, String>> iterator = listOfMarks.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get("isDeleted").equalsIgnoreCase("true")) {
                break;
            }
        }
    }

    /**
     * Enables or disables the calculate button and tints it blue or gray to match.
     */
    private void setImgEnable(FloatingActionButton img, boolean isEnable) {
        img.setEnabled(isEnable);
        if (isEnable) {
            img.setColorFilter(getResources().getColor(R.color.head_bottom_blue_color));
        } else {
            img.setColorFilter(getResources().getColor(R.color.gray));
        }
    }

    /**
     * Shows a titleless two-button prompt. The title feature has to be requested before
     * `setContentView`, as Android requires. Only the action code 5 does anything on confirm;
     * cancel just dismisses.
     */
    private void saveChangesDialog(String strMessage, String positiveText, String NegativeText, final int isNegativeFun) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View popuplayout = inflater.inflate(R.layout.user_warning_prompt, llItems, false);
        dialog.setContentView(popuplayout);

        TextView tvMessage = (TextView) popuplayout.findViewById(R.id.tvmsg);
        Button btnNegative = (Button) popuplayout.findViewById(R.id.btnneg);
        Button btnPositive = (Button) popuplayout.findViewById(R.id.btnpos);
        Button btnHeader = (Button) popuplayout.findViewById(R.id.btnheader);

        tvMessage.setText(strMessage);
        btnNegative.setText(NegativeText);
        btnPositive.setText(positiveText);
        btnHeader.setText(getString(R.string.note));

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                if (isNegativeFun == 5) {
                    saveRecords();
                }
            }
        });
        dialog.show();
    }

    /**
     * Sends a DELETE with one object per row whose `isDeleted` is "true". A JSON reply containing
     * "message" gives a confirmation, and a reply that is not JSON is shown as an alert. The list
     * is reloaded either way.
     */
    private void deleteLineItems() {
        try {
            JSONArray sendArray = new JSONArray();
            for (HashMap<String, String> map : listOfMarks) {
                if (getText(map.get("isDeleted")).equalsIgnoreCase("true")) {
                    JSONObject object = new JSONObject();
                    object.put("School_Term_Identifier", Integer.parseInt(map.get("School_Term_Identifier")));
                    object.put("Course_Identifier", Integer.parseInt(map.get("Course_Identifier")));
                    object.put("Classroom_Identifier", Integer.parseInt(map.get("Classroom_Identifier")));
                    object.put("Student_Identifier", Integer.parseInt(map.get("Student_Identifier")));
                    object.put("Student_Final_Report_Line_Item_Identifier", Integer.parseInt(map.get("Student_Final_Report_Line_Item_Identifier")));
                    sendArray.put(object);
                }
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "student/report_line_item");
            map.put("body", sendArray.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, map, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject object = new JSONObject(result);
                                if (object.has("message")) {
                                    displayMessage("Report items have been successfully deleted");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                displaySuccessAlert(result);
                            }
                            callWebService();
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
     * Request code 109 carries the classroom dialog result: a count for the button label and the
     * comma-separated identifiers. A null intent keeps the earlier selection; a count of zero
     * restores the default label.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 109:
                if (data != null) {
                    strSelectedClass = "";
                    int selectedNumber = data.getIntExtra("selectedcnumber", 0);
                    if (selectedNumber > 0) {
                        btnSelectClassroom.setText(selectedNumber + " Classroom(s) Selected");
                    } else {
                        btnSelectClassroom.setText(getString(R.string.select_classes));
                    }

                    // The selection is taken from the extra as sent, so its identifiers go
                    // directly into later URLs and request bodies.
                    strSelectedClass = data.getStringExtra("selectedclassroom");
                }
                break;
            default:
                break;
        }
    }
}
