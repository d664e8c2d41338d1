/*
 * Shows the per-student final report records for one school term and classroom, and sends the
 * server requests that calculate, generate, export, merge, lock and unlock those reports.
 * onCreateView binds the views and button handlers, then onActivityCreated fills the classroom,
 * branch and term dropdowns from cached lists. Picking a term narrows the classrooms by that term
 * and by the chosen branch. Whenever both the term and classroom texts exactly match list entries,
 * getData fetches the rows into listOfFinalReport and setData draws one row view per map. Each
 * name list stays parallel to a list of maps (listTerm with listOfSchoolTerm, listClassroom with
 * listOfClassroom, listBranch with listOfBranch), so an index found by name selects the matching
 * identifier; most successful server actions end by calling getData again.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.FinalReportStatusDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All screen state lives in instance fields shared by the handlers; onCreateView runs before
 * onActivityCreated, so the dropdown and layout fields are set by the time the setters below use
 * them.
 */
public class FinalReportStatus extends BaseFragment {

    /**
     * A dropdown counts as selected only when its text equals an entry of the matching name list
     * exactly; typed text that differs in any character is treated as no selection by every check
     * below.
     */
    private AutoCompleteTextView spnClassroom, spnSchoolTerm, spBranch;
    private String[] strClass, strTerm;
    /**
     * listOfSchoolTerm, listOfClassroom and listOfBranch hold the maps behind the names in
     * listTerm, listClassroom and listBranch at the same indices. masterlistOfClassroom is the
     * term-filtered classroom set before the branch filter. masterListofTermClass is a copy of all
     * classrooms taken at construction, used when a term has no entry in the term-classroom map.
     * listOfFinalReport holds one map of string fields per student row, and listOfSelectedReports
     * holds the checked rows gathered for link generation.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(), listOfClassroom = new ArrayList<>(),
                                              masterlistOfClassroom = new ArrayList<>(), masterListofTermClass = new ArrayList<>(ClassRoom.listOfClassroom),
                                              listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch), listOfFinalReport = new ArrayList<>(),
                                              listOfSelectedReports = new ArrayList<>();
    /**
     * listBranch and listOfBranch are copied from two separate static lists, so their indices line
     * up only as far as those static lists do. listTerm and listClassroom are cleared and refilled
     * in place, never reassigned.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch), listTerm = new ArrayList<>(), listClassroom = new ArrayList<>();
    private RelativeLayout relBranch;
    private LinearLayout linearLayout;
    /**
     * asc_desc flips on every header click, so the first click sorts with true and the next with
     * false. isLocked is set by getData when any row is locked, and it blocks the calculate button
     * until a reload finds no locked row.
     */
    private boolean asc_desc = false, isSelectAll=true, isLocked=false;
    private UserPreference pref;
    private CheckBox chkSelectAll;


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The button handlers set up in onCreateView read pref, so they rely on this assignment
        // having run before any click.
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.finalreportstatus));
        // The classroom list is filled before setBranch runs, so it starts without a branch filter
        // even when setBranch prefills a single branch; the branch filter is applied later, when a
        // term or a branch is picked.
        getClassroom();
        setBranch();
        getSchoolTerm();

        // In guided mode the class and term are prefilled and the data loads right away when both
        // match list entries, unless the guided toggle is on.
        if (GuidedReport.isGuidedReport && !GuidedReportToggle.isGuidedToggle) {
            spnClassroom.setText(GuidedReport.strClassName);
            spnSchoolTerm.setText(GuidedReport.strTermName);
            // getData looks up identifiers by the index of these texts, so it is called only when
            // both prefilled names are present in the loaded lists; otherwise the user must pick
            // from the dropdowns.
            if (listTerm.contains(spnSchoolTerm.getText().toString()) && listClassroom.contains(spnClassroom.getText().toString()))
                getData();
        }
        guideReportToggle();
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.finalreportstatus, container, false);

        spnClassroom = (AutoCompleteTextView) rootView.findViewById(R.id.spclassroom);
        spnSchoolTerm = (AutoCompleteTextView) rootView.findViewById(R.id.spschoolterm);
        spBranch = (AutoCompleteTextView) rootView.findViewById(R.id.spbranch);
        relBranch = (RelativeLayout) rootView.findViewById(R.id.relbranch);
        linearLayout = (LinearLayout) rootView.findViewById(R.id.llayout);
        chkSelectAll = (CheckBox) rootView.findViewById(R.id.tvselect);

        ImageView imgSchoolTerm = (ImageView) rootView.findViewById(R.id.imgschoolterm), imgClassroom = (ImageView) rootView.findViewById(R.id.imgclassroom),
                  imgBranch = (ImageView) rootView.findViewById(R.id.imgbranch);

        setDropdownFilter(spnSchoolTerm, imgSchoolTerm, listTerm);
        setDropdownFilter(spnClassroom, imgClassroom, listClassroom);
        setDropdownFilter(spBranch, imgBranch, listBranch);

        rootView.findViewById(R.id.btngeneratelink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The classroom is validated before the term, so when both are invalid only the
                // classroom prompt is shown.
                if (!listClassroom.contains(spnClassroom.getText().toString()))
                    Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                else if (!listTerm.contains(spnSchoolTerm.getText().toString()))
                    Utils.showToast(getActivity(), getString(R.string.select_school_term));
                else {
                    // Cleared on each click so that rows unchecked since the last click are not
                    // sent again.
                    listOfSelectedReports.clear();
                    for(int k=0; k<listOfFinalReport.size(); k++){
                       // Only rows whose flag is exactly "true" are selected; setData and the
                       // select-all handler only ever store "true" or "false".
                       if(listOfFinalReport.get(k).get("ischecked").equals("true"))
                           listOfSelectedReports.add(listOfFinalReport.get(k));
                    }
                    // Example: with 12 rows of which 3 are checked, generateReport sends those 3
                    // students; with none checked, only a toast appears.
                    if(listOfSelectedReports.size()>0)
                        generateReport();
                    else
                        Utils.showToast(getActivity(), getString(R.string.no_reportselected));
                }
            }
        });

        rootView.findViewById(R.id.btncalulate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isLocked comes from the last getData, so one locked row refuses calculation for
                // the whole class. With no rows loaded, isLocked is false and the empty-list toast
                // shows instead.
                if(isLocked)
                    Utils.showToast(getActivity(),"A student in the selected class has a locked report. \nPlease unlock to proceed.");
                else if(listOfFinalReport.size()>0)
                    getFinalReportDetails();
                else
                    Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        });

        rootView.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export needs the export permission and at least one row with a non-blank report
                // link; rows without a link are left out. Example: of 5 rows, 2 with links, the
                // dialog opens and only those 2 are exported.
                if (pref.getPERMISSION_FINALREPORTEXPORT()) {
                    if (listOfFinalReport.size() > 0) {
                        ArrayList listOfExportReport = new ArrayList();
                        for (HashMap hashMap : listOfFinalReport) {
                            if (hashMap.containsKey("Student_Report_S3_URL") && getText((String) hashMap.get("Student_Report_S3_URL")).trim().length() > 0) {
                                listOfExportReport.add(hashMap);
                            }
                        }
                        if (listOfExportReport.size() > 0) {
                            final Dialog dialog = new Dialog(getActivity());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.selectexportreporttypedialog);
                            dialog.findViewById(R.id.ll0).setVisibility(View.VISIBLE);
                            final Button button = (Button) dialog.findViewById(R.id.btntitle);
                            final CheckBox chkAll = (CheckBox) dialog.findViewById(R.id.chkall);
                            final CheckBox chkPreview = (CheckBox) dialog.findViewById(R.id.chkpreview);
                            button.setText(getString(R.string.enter_email));
                            final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                            dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The two checkboxes become 0 or 1 flags. exportFinalReport
                                    // picks the endpoint from them and falls back to the school
                                    // email when the email field is blank.
                                    int i = (chkAll.isChecked() ? 1 : 0);
                                    int j = (chkPreview.isChecked() ? 1 : 0);
                                    exportFinalReport(listOfExportReport, edtReceiverEmail.getText().toString(), i, j);
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                            // The size is set after show(), once the window exists.
                            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.fail_export));
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_export));
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        // Lock sends status "Locked" for rows that are now unlocked; lock and unlock both require
        // the report-lock permission before any selection check.
        rootView.findViewById(R.id.btnlockclose).setOnClickListener(view -> {
            if(pref.getPERMISSION_STUDENTFINALREPORTLOCK())
                setLockedUnlocked("Locked", "You are about to lock final reports for students in this class. Locked reports cannot be updated or deleted.\n" +
                                  "Are you sure you want to lock these reports", "Lock Student Report");
            else
                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
        });

        // Unlock is the mirror case: status "Unlocked" is sent for rows that are now locked.
        rootView.findViewById(R.id.btnlockopen).setOnClickListener(view -> {
            if(pref.getPERMISSION_STUDENTFINALREPORTLOCK())
                setLockedUnlocked("Unlocked", "You are about to unlock final report for students in this class. Unlocked reports can be updated or deleted.\n" +
                        "Are you sure you want to unlock these reports", "Unlock Student Report");
            else
                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
        });

        // All five header views share one listener that branches on view id. R.id.tvselect is also
        // the view bound to chkSelectAll, so select-all clicks go through sortListner as well.
        rootView.findViewById(R.id.tvname).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvlink).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvdate).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvtime).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvselect).setOnClickListener(sortListner);

        return rootView;
    }

    private void guideReportToggle(){
        // The layout must host a GuidedReportToggle in guideFrag; the cast and the field write
        // rely on it being there when this runs.
        GuidedReportToggle fragment = (GuidedReportToggle) getChildFragmentManager().findFragmentById(R.id.guideFrag);
        fragment.UItitle = getString(R.string.finalreportstatus);
    }

    /*****************************lock/unlock final report***********************************/
    private void setLockedUnlocked(String strStatus, String strMsg, String strTitle){
        // Confirms, then changes the lock status of every row currently in the opposite state. A
        // "Locked" request collects rows whose Report_Lock_Status is "Unlocked" (case ignored),
        // and an "Unlocked" request the reverse; a row with any other status value is in neither
        // set.
        if (!listClassroom.contains(spnClassroom.getText().toString()))
            Utils.showToast(getActivity(), getString(R.string.selectclassroom));
        else if (!listTerm.contains(spnSchoolTerm.getText().toString()))
            Utils.showToast(getActivity(), getString(R.string.select_school_term));
        else {
            // strExISTSTATus is the status a row must have now in order to be changed; strAction
            // only feeds the toast text.
            String strExISTSTATus = "Unlocked", strAction;
            if (strStatus.equalsIgnoreCase("Unlocked")) {
                strExISTSTATus = "Locked";
                strAction = "unlock";
            }else
                strAction = "lock";

            JSONArray studentIDS= new JSONArray();
            for(int i=0; i<listOfFinalReport.size(); i++){
                // A row with no Report_Lock_Status gives null here, and equalsIgnoreCase(null) is
                // false, so that row is skipped.
                if(strExISTSTATus.equalsIgnoreCase(listOfFinalReport.get(i).get("Report_Lock_Status")))
                    studentIDS.put(Integer.valueOf(listOfFinalReport.get(i).get("Student_Identifier")));
            }
            // Example: requesting a lock when every row is already locked collects nothing and
            // shows "No Report to lock" without opening a dialog.
            if(studentIDS.length()==0)
                Utils.showToast(getActivity(), "No Report to " + strAction);
            else {
                Dialog dialog = new Dialog(getActivity());
                // The title must be removed before setContentView, because Android rejects feature
                // requests once content has been added.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.user_warning_prompt);
                TextView textView = (TextView) dialog.findViewById(R.id.tvmsg);
                Button btnneg = (Button) dialog.findViewById(R.id.btnneg);
                Button btnpos = (Button) dialog.findViewById(R.id.btnpos);
                ((Button) dialog.findViewById(R.id.btnheader)).setText(strTitle);
                textView.setText(strMsg);
                btnpos.setText(getString(R.string.yes));
                btnneg.setText(getString(R.string.no));
                // Yes closes the prompt, then sends the ids captured when the prompt was built;
                // the rows are not re-read at that point.
                btnpos.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        sendLockedUnlocked(strStatus, studentIDS);
                    }
                });
                btnneg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Sends a PUT to report_lock with the new status, the term id and the student id array, plus
     * an activity log entry built by the base class. On success it shows the response and reloads
     * the rows, which refreshes the lock icons and isLocked.
     */
    private void sendLockedUnlocked(String strstatus, JSONArray studentIdentifier) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Report_Lock_Status", strstatus);
            // The term id is looked up again from the term dropdown's current text, so that text
            // must still match a listTerm entry.
            jsonObject.put("School_Term_Identifier", Integer.parseInt(listOfSchoolTerm.get(listTerm.indexOf(spnSchoolTerm.getText().toString())).get("School_Term_Identifier")));
            jsonObject.put("Student_Identifier", studentIdentifier);
            jsonObject.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Final Report", "Lock/Unlock Student Final Report"));

            HashMap map = new HashMap();
            map.put("url", Constant.URL+"report_lock");
            map.put("body", jsonObject.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                public void onFailed(String s) {
                    displayErrorAlert(s);
                }

                public void onSuccess(String response) {
                    displaySuccessAlert(response);
                    getData();
                }
            });
        } catch (Exception e) {
            // Any failure while building the request is only printed, and nothing is sent.
            e.printStackTrace();
        }
    }

    /*******************************School term of classroom********************************/
    private void getSchoolTerm(){
        // Reads the terms from the cached JSON in preferences, not from the server. Each entry
        // must carry all five fields; a missing one makes getString throw and the catch shows an
        // error toast. Terms copied before that point stay in listOfSchoolTerm, and the dropdown
        // is not set up.
        listOfSchoolTerm.clear();
        try {
            JSONArray jsonArray = new JSONArray(pref.getTermCache());
            // An empty cache array shows the term-failure toast and leaves the term dropdown
            // without an adapter.
            if(jsonArray.length()>0)
                for ( int i=0; i<jsonArray.length(); i++){
                    JSONObject jSchoolTerm = jsonArray.getJSONObject(i);
                    HashMap<String, String> hashSchoolTerm = new HashMap();
                    hashSchoolTerm.put("School_Term_Identifier", jSchoolTerm.getString("School_Term_Identifier"));
                    hashSchoolTerm.put("Current_Term_Indicator", jSchoolTerm.getString("Current_Term_Indicator"));
                    hashSchoolTerm.put("Begin_Date", jSchoolTerm.getString("Begin_Date"));
                    hashSchoolTerm.put("End_Date", jSchoolTerm.getString("End_Date"));
                    hashSchoolTerm.put("Term_Name", jSchoolTerm.getString("Term_Name"));
                    listOfSchoolTerm.add(hashSchoolTerm);
                }
            else
                Utils.showToast(getActivity(), getString(R.string.fail_term));

            if(listOfSchoolTerm.size()>0)
                setSchoolTerm();
            
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.error));
        }
    }

    private void setSchoolTerm(){
        // Names are added in the same order as listOfSchoolTerm, which keeps index i of both lists
        // on the same term.
        listTerm.clear();
        for (HashMap<String, String> item : listOfSchoolTerm){
            String termName = item.get("Term_Name");
            listTerm.add(termName);
        }
        spnSchoolTerm.setAdapter(spinnerAdap2(listTerm));
        spnSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a term reruns the classroom filter, which may reload the rows.
                if (listTerm.contains(spnSchoolTerm.getText().toString()))
                    setClassTermFilter();
            }
        });
    }
    
    /****************************Classroom dropdown***************************/
    private void setClassTermFilter(){
        // Looks up the classrooms linked to the chosen term in SchoolTerm.mapOfTermClassroom,
        // keyed by its School_Term_Identifier string. A term with no entry falls back to every
        // classroom captured at construction.
        List list = SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(listTerm.indexOf(spnSchoolTerm.getText().toString())).get("School_Term_Identifier"));
        if (list != null) {
            masterlistOfClassroom = new ArrayList<>(ClassRoom.filterClassroomTerm(list));
            // The classroom text is cleared only when the term has linked classrooms. In that case
            // the check at the end fails, and no reload happens until a classroom is picked. With
            // an empty linked list the text is kept, and the rows reload if that name is still in
            // listClassroom.
            if(list.size()>0)
            spnClassroom.setText("");
        } else
            masterlistOfClassroom = new ArrayList<>(masterListofTermClass);
        
        // The branch filter is applied on top of the term filter only when the branch text matches
        // a listBranch entry; blank or unmatched text keeps the whole term set.
        String strTermackBranch = spBranch.getText().toString();
        if (listBranch.contains(strTermackBranch))
            listOfClassroom = SchoolBranch.filterBranchById(masterlistOfClassroom, listOfBranch.get(listBranch.indexOf(strTermackBranch)).get("Branch_Identifier"));
        else
            listOfClassroom = new ArrayList<>(masterlistOfClassroom);

        // The name list must be rebuilt before the check below, which tests against the new
        // classroom names.
        setClassroom();
        if(listClassroom.contains(spnClassroom.getText().toString()))
            getData();
    }

    private void getClassroom() {
        // Starts from a copy of all cached classrooms, with no term or branch filter; an empty
        // cache leaves the classroom dropdown without an adapter.
        listOfClassroom.clear();
        masterlistOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom);
        listOfClassroom = new ArrayList<>(masterlistOfClassroom);
        if(listOfClassroom.size() > 0)
            setClassroom();
    }

    private void setClassroom(){
        // Names are rebuilt in listOfClassroom order so that the indices match; this runs after
        // every change to listOfClassroom.
        listClassroom.clear();
        for (HashMap<String, String> item : listOfClassroom){
            String className = item.get("Classroom_Name");
            listClassroom.add(className);
        }
        spnClassroom.setAdapter(spinnerAdap2(listClassroom));
        // Each call installs a new item listener, replacing the previous one. Picking a classroom
        // reloads the rows only if the term text is valid too.
        spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listTerm.contains(spnSchoolTerm.getText().toString()))
                    if (listClassroom.contains(spnClassroom.getText().toString()))
                        getData();
            }
        });
    }
    
    private void setBranch(){
        // With no branches, the branch row is hidden and the adapter and listeners are skipped, so
        // the branch text stays empty and no branch filter is ever applied.
        if (listOfBranch.size() == 0) {
            relBranch.setVisibility(View.GONE);
            return;
        }
        // With exactly one branch, its name is prefilled, and setClassTermFilter applies that
        // branch when a term is chosen.
        if (listBranch.size() == 1)
            spBranch.setText(listBranch.get(0));

        spBranch.setAdapter(spinnerAdap2(listBranch));
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a branch narrows the current term set (masterlistOfClassroom) by
                // Branch_Identifier and rebuilds the names; it neither clears the classroom text
                // nor reloads the rows.
                String strBranch = spBranch.getText().toString();
                if (listBranch.contains(strBranch)) {
                    listOfClassroom = SchoolBranch.filterBranchById(masterlistOfClassroom, listOfBranch.get(listBranch.indexOf(strBranch)).get("Branch_Identifier"));
                    setClassroom();
                }
            }
        });

        spBranch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Only blank or whitespace-only text acts here, restoring the term set without a
                // branch filter; partial edits leave the current filter in place.
                if (s.toString().trim().length() == 0) {
                    listOfClassroom = new ArrayList<>(masterlistOfClassroom);
                    setClassroom();
                }
            }
        });
    }

    /**************************************final report calculation**************************/
    private void getFinalReportDetails(){
        // Asks the server to calculate final reports for the chosen term and classroom. The
        // identifiers come from the dropdown texts at click time. If either text no longer
        // matches, indexOf gives -1 and the lookup throws; the catch below only prints it, so
        // nothing is sent.
        try{
            HashMap map = new HashMap();
            String strClassroomId=listOfClassroom.get(listClassroom.indexOf(spnClassroom.getText().toString())).get("Classroom_Identifier");
            int intschoolterm=Integer.valueOf(listOfSchoolTerm.get(listTerm.indexOf(spnSchoolTerm.getText().toString())).get("School_Term_Identifier"));

            JSONObject json= new JSONObject();
            json.put("School_Term_Identifier",intschoolterm);
            json.put("Classroom_Identifier", Integer.valueOf(strClassroomId));
            json.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));

            map.put("body",json.toString());
            map.put("url", Constant.URL + "final_report_async");
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject json= new JSONObject(response);
                        // Only a response whose status is "ok" (case ignored) reports success and
                        // reloads; any other valid JSON shows nothing.
                        if (json.has("status") && json.getString("status").equalsIgnoreCase("ok")){
                            Utils.showAlert(getActivity(), "Success", "Final Report Successfully Calculated");
                            getData();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A response that is not JSON is shown as it stands through the success
                        // alert.
                        displaySuccessAlert(response);
                    }
                }

                @Override
                public void onFailed(String error) {
                    displayErrorAlert(error);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /*************************getting data from final_report_detail*****************************/
    private void getData(){
        // Fetches the rows for the chosen term and classroom and rebuilds the list. Old rows,
        // views and the lock flag are cleared before the request, so the screen is empty while the
        // request runs and stays empty if it fails.
        linearLayout.removeAllViews();
        listOfFinalReport.clear();
        // Reset here so that a class with no locked rows no longer blocks calculation.
        isLocked=false;
        HashMap map = new HashMap();
        // Precondition: both the term and classroom texts must exactly match list entries.
        // Otherwise indexOf gives -1 and get(-1) throws. Every caller checks this first.
        int intScholTerm=Integer.valueOf(listOfSchoolTerm.get(listTerm.indexOf(spnSchoolTerm.getText().toString())).get("School_Term_Identifier"));
        int intClassId = Integer.valueOf(listOfClassroom.get(listClassroom.indexOf(spnClassroom.getText().toString())).get("Classroom_Identifier"));
        // Both ids travel in the query string of a GET request.
        map.put("url", Constant.URL + "student/final_report_detail?term_id="+intScholTerm+"&class_id="+intClassId);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jArray = new JSONArray(response);
                    if (jArray.length() > 0) {
                        /********************************setting data***********************************/
                        for (int i = 0; i < jArray.length(); i++) {
                            // Each row is built from eleven named fields read with getString. A
                            // row missing any of them throws, and the catch passes the whole
                            // response to displayMessage; rows read before that point stay in
                            // listOfFinalReport but are not drawn.
                            HashMap<String, String> hashQuizType = new HashMap();

                            JSONObject jsonObject = jArray.getJSONObject(i);
                            hashQuizType.put("Final_Report_Identifier", jsonObject.getString("Final_Report_Identifier"));
                            hashQuizType.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
                            hashQuizType.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                            hashQuizType.put("Class", jsonObject.getString("Class"));
                            hashQuizType.put("Classroom_Ranking", jsonObject.getString("Classroom_Ranking"));
                            hashQuizType.put("Total_Score", jsonObject.getString("Total_Score"));
                            hashQuizType.put("Student_Name", jsonObject.getString("Student_Name"));
                            hashQuizType.put("Term_Name", jsonObject.getString("Term_Name"));
                            hashQuizType.put("Updated_Datetime", jsonObject.getString("Updated_Datetime"));
                            hashQuizType.put("Student_Report_S3_URL", jsonObject.getString("Student_Report_S3_URL"));
                            hashQuizType.put("Report_Lock_Status", jsonObject.getString("Report_Lock_Status"));
                            // "ischecked" is the per-row selection flag, stored as "true" or
                            // "false"; each reload starts with every row unchecked.
                            hashQuizType.put("ischecked", "false");
                            // One locked row is enough to set isLocked for the whole class.
                            if(getText(jsonObject.getString("Report_Lock_Status")).equalsIgnoreCase("locked"))
                                isLocked=true;
                            listOfFinalReport.add(hashQuizType);
                        }
                    }else
                        Utils.showToast(getActivity(), getString(R.string.fail_record));

                    if(listOfFinalReport.size()>0)
                        setData();
                } catch (Exception e) {
                    e.printStackTrace();
                    displayMessage(response);
                }
            }

            @Override
            public void onFailed(String error) {
                Utils.showToast(getActivity(), error);
            }
        });
    }

    private void setData(){
        // Rebuilds every row view from listOfFinalReport in its current order. Each view's tag
        // holds its list index, and the handlers reach the map through that index, so setData must
        // run again after any reorder, as sortListner does.
        linearLayout.removeAllViews();

        LayoutInflater inflater= LayoutInflater.from(getActivity());
        for(int i=0; i<listOfFinalReport.size(); i++){
            View rowView= inflater.inflate(R.layout.rowfinalreportstatus, linearLayout, false);
            final HashMap<String, String> hashRec=listOfFinalReport.get(i);
            rowView.setTag(i);
            TextView tvname=(TextView)rowView.findViewById(R.id.tvname);
            ImageView imgLink=(ImageView)rowView.findViewById(R.id.imglink);
            TextView tvdate=(TextView)rowView.findViewById(R.id.tvdate);
            TextView tvtime=(TextView)rowView.findViewById(R.id.tvtime);
            final CheckBox chkSelect=(CheckBox)rowView.findViewById(R.id.chkselect);
            ImageView imglockclose=(ImageView)rowView.findViewById(R.id.imglockclose);
            ImageView imglockopen=(ImageView)rowView.findViewById(R.id.imglockopen);

            tvname.setText(hashRec.get("Student_Name"));
            tvdate.setText(Utils.getDateForAPP(hashRec.get("Updated_Datetime")));
            tvtime.setText(Utils.getTimeFromDate(hashRec.get("Updated_Datetime")));

            // INVISIBLE keeps the icon's space; the icon turns visible only for a non-blank report
            // link.
            imgLink.setVisibility(View.INVISIBLE);
            if(getText(hashRec.get("Student_Report_S3_URL")).trim().length()>0)
                imgLink.setVisibility(View.VISIBLE);

            // Exactly one of the two lock icons shows; any status other than "Locked" (case
            // ignored) counts as open.
            if(getText(hashRec.get("Report_Lock_Status")).equalsIgnoreCase("Locked")){
                imglockclose.setVisibility(View.VISIBLE);
                imglockopen.setVisibility(View.GONE);
            }else{
                imglockclose.setVisibility(View.GONE);
                imglockopen.setVisibility(View.VISIBLE);
            }

            chkSelect.setChecked(false);
            if(hashRec.get("ischecked").equals("true"))
                chkSelect.setChecked(true);

            chkSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is read from the tag at click time and the stored map is updated.
                    // That flag in listOfFinalReport is what the generate handler and setSelectAll
                    // read.
                    int intRecPos=(int)rowView.getTag();
                    HashMap<String, String> hashRec= listOfFinalReport.get(intRecPos);
                    if(chkSelect.isChecked())
                        hashRec.put("ischecked", "true");
                    else
                        hashRec.put("ischecked", "false");

                    listOfFinalReport.set(intRecPos, hashRec);
                    setSelectAll();
                }
            });

            // Tapping a row opens FinalReportStatusDialog for that record. Any fragment already
            // tagged "dialog" is removed in the same transaction, and the transaction is added to
            // the back stack.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int intRecPos= (int)rowView.getTag();
                    HashMap<String, String> hashmaprec= listOfFinalReport.get(intRecPos);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    DialogFragment dialogFragment = FinalReportStatusDialog.newInstance();
                    // The row map is handed over through a static field, set before show().
                    FinalReportStatusDialog.hashMap=hashmaprec;
                    dialogFragment.setTargetFragment(FinalReportStatus.this, 100);
                    dialogFragment.show(ft, "dialog");
                }
            });
            linearLayout.addView(rowView);
        }
    }

    private void setSelectAll(){
        // The header box is checked only when no row has "false" (case ignored). Example: rows
        // true, false, true stop at the second row and uncheck the box; with no rows the loop
        // never runs and the box is checked.
        int k=0;
        boolean isCheck=true;
        for(k=0; k<listOfFinalReport.size(); k++){
            if(listOfFinalReport.get(k).get("ischecked").equalsIgnoreCase("false")) {
                isCheck=false;
                break;
            }
        }
        if(isCheck)
            chkSelectAll.setChecked(true);
        else
            chkSelectAll.setChecked(false);
    }

    /**
     * Sends the exported rows to one of two endpoints. The dialog passes only 0 or 1 for IsAll and
     * mergePreview, so the two branches below cover every combination. On success with
     * mergePreview 1, preview polling starts; otherwise a message field is toasted or the raw
     * response is shown.
     */
    private void exportFinalReport(ArrayList<HashMap<String, String>> listOfExportReport, String mailid, int IsAll, int mergePreview) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("School_Identifier", pref.getSchoolId());
            jsonObject.put("School_Name", pref.getSchoolName());
            jsonObject.put("School_Email", pref.getSchoolEmail());
            // A blank email field (after getText and trim) falls back to the school email, here
            // and again for the merge body's Email field.
            if (getText(mailid).trim().length() > 0) {
                jsonObject.put("Recepient_Email", mailid);
            } else {
                jsonObject.put("Recepient_Email", pref.getSchoolEmail());
            }
            // The classroom name is the export title; the merge path below overwrites it with
            // "Merged Link for <classroom> Final Report".
            jsonObject.put("Report_Name", (this.spnClassroom.getText().toString()));
            HashMap<String, String> hashMap = new HashMap();
            // If neither box is ticked, a table of student, link and date goes to export_data. If
            // either box is ticked, the links and Final_Report_Identifiers go to merge_pdf
            // instead. That path builds its URL on pref.getURL(), falling back to Constant.URL when it
            // is blank.
            if (IsAll == 0 && mergePreview == 0) {
                JSONArray jsonArray = new JSONArray();
                for (HashMap report : listOfExportReport) {
                    JSONObject item = new JSONObject();
                    item.put("Student", report.get("Student_Name"));
                    item.put("PDF Link", report.get("Student_Report_S3_URL"));
                    item.put("Generated Date", Utils.getDateForAPP((String) report.get("Updated_Datetime")));
                    jsonArray.put(item);
                }
                jsonObject.put("Items", jsonArray);
                hashMap.put("url", Constant.URL + "utility/export_data");
                hashMap.put("body", jsonObject.toString());
            } else if (IsAll == 1 || mergePreview == 1) {
                if (getText(mailid).trim().length() > 0) {
                    jsonObject.put("Email", mailid);
                } else {
                    jsonObject.put("Email", pref.getSchoolEmail());
                }
                JSONArray idArray = new JSONArray();
                JSONArray urlArray = new JSONArray();
                for (HashMap report : listOfExportReport) {
                    // Identifiers and links are added in the same row order, so position i in both
                    // arrays is the same report. A non-numeric identifier or a malformed link
                    // throws, and the outer catch prints it without sending anything.
                    idArray.put(Integer.parseInt((String) report.get("Final_Report_Identifier")));
                    urlArray.put(new URL((String) report.get("Student_Report_S3_URL")));
                }
                jsonObject.put("URL", urlArray);
                jsonObject.put("User_Identifier", pref.getUserId());
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Merged Link for ");
                stringBuilder.append(this.spnClassroom.getText().toString());
                stringBuilder.append(" Final Report");
                jsonObject.put("Report_Name", stringBuilder.toString());
                jsonObject.put("Type", "FinalReport");
                jsonObject.put("Type_Identifier", idArray);
                hashMap.put("url", (pref.getURL().trim().length() == 0 ? Constant.URL : pref.getURL()) + "utility/merge_pdf");
                hashMap.put("body", jsonObject.toString());
            }
            new ParseController(getActivity(), ParseController.HttpMethod.POST, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                public void onFailed(String s) {
                    Utils.showToast(getActivity(), s);
                }

                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // The preview flag takes priority over any message in the response:
                        // previewLoopCount is reset to 1 and polling starts with the current time
                        // as the request time.
                        if (mergePreview == 1) {
                            String requestTime = Utils.getCurrentTimeAndDate();
                            Log.w("requestTime", requestTime);
                            previewLoopCount = 1;
                            previewLoopCall(pref, requestTime);
                        } else if (json.has("message"))
                            Utils.showToast(getActivity(), json.getString("message"));
                        else
                            displayMessage(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests report links for the checked students of the chosen class, always on Constant.URL.
     * The term, classroom and grade level come from the dropdown texts at click time, after the
     * click handler has checked that both are valid.
     */
    private void generateReport() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            jsonObject.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(listTerm.indexOf(spnSchoolTerm.getText().toString())).get("School_Term_Identifier")));
            jsonObject.put("Classroom_Identifier", Integer.valueOf(listOfClassroom.get(listClassroom.indexOf(spnClassroom.getText().toString())).get("Classroom_Identifier")));
            jsonObject.put("Grade_Level", listOfClassroom.get(listClassroom.indexOf(spnClassroom.getText().toString())).get("Grade_Level"));
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < listOfSelectedReports.size(); i++) {
                // A non-numeric Student_Identifier throws here; the outer catch prints it and no
                // request is sent.
                jsonArray.put(Integer.valueOf(listOfSelectedReports.get(i).get("Student_Identifier")));
            }

            jsonObject.put("Student_List", jsonArray);
            jsonObject.put("user_id", pref.getUserId());
            jsonObject.put("app_module", "FinalReportManagement");
            jsonObject.put("app_feature", "GenerateLink");
            String str = "";
            if (pref.getURL().trim().length() == 0) {
                str = str + Constant.URL;
            }

            HashMap hashMap = new HashMap();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Constant.URL);
            stringBuilder.append("classroom/student/generate_final_report_link");
            hashMap.put("url", stringBuilder.toString());
            hashMap.put("body", jsonObject.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, hashMap, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String  response) {
                            try {
                                // A null or empty response shows no alert at all.
                                if (response != null && response.length() > 0) {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // A JSON response with either a message or a status counts as
                                    // success. Otherwise getString("message") throws because that
                                    // key is absent, and the catch shows the raw response in a
                                    // "Note" alert.
                                    if (jsonObject.has("message") || jsonObject.has("status")) {
                                        Utils.showAlert(getActivity(), "Success", "Report has been generated for: " + pref.getSchoolName() + "." );
                                        final ProgressDialog pDialog = new ProgressDialog(getActivity());
                                        pDialog.setMessage(getString(R.string.loading));
                                        pDialog.show();
                                        final Runnable mRunnable = new Runnable() {
                                            public void run() {
                                                pDialog.dismiss();
                                                getData();
                                            }
                                        };
                                        // The progress dialog stays up for 7000 ms, then it is
                                        // closed and the rows are reloaded; new links appear only
                                        // if the server has stored them by then.
                                        delayHandler.postDelayed(mRunnable, 7000);
                                    } else {
                                        Utils.showAlert(getActivity(), "Note", jsonObject.getString("message"));
                                    }
                                }
                            } catch (Exception e) {
                                Utils.showAlert(getActivity(), "Note", response);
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
        }
    }

    /**
     * Shared handler for the header views. With no rows it does nothing. Otherwise it flips the
     * direction, then sorts or changes the selection according to the clicked id, and finally
     * redraws so the row tags match the new order.
     */
    private View.OnClickListener sortListner= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listOfFinalReport!=null){
                if(listOfFinalReport.size()==0)
                    return;
            }else
                return;

            asc_desc=!asc_desc;
            switch (v.getId()) {
                case R.id.tvname:
                    sortStringData("Student_Name");
                    break;
                case R.id.tvlink:
                    // The link column sorts by whether a report link exists, not by the link text.
                    sortNumber("Student_Report_S3_URL");
                    break;
                case R.id.tvdate:
                    // Dates and times are compared through their app-formatted strings, so these
                    // orders follow the Utils comparisons on those strings.
                    Collections.sort(listOfFinalReport, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                            return Utils.sortDate(Utils.getDateForAPP(o1.get("Updated_Datetime")), Utils.getDateForAPP(o2.get("Updated_Datetime")), asc_desc);
                        }
                    });
                    break;
                case R.id.tvtime:
                    Collections.sort(listOfFinalReport, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                            return Utils.sortTime(Utils.getTimeFromDate(o1.get("Updated_Datetime")), Utils.getTimeFromDate(o2.get("Updated_Datetime")), asc_desc);
                        }
                    });
                    break;
                case R.id.tvselect:
                    if(listOfFinalReport.size()>0){
                        // Select-all copies the header box's new checked state onto every row.
                        isSelectAll=chkSelectAll.isChecked();
                        for(int i=0; i<listOfFinalReport.size(); i++){
                            HashMap<String, String> hashRec= listOfFinalReport.get(i);
                            if(isSelectAll)
                                hashRec.put("ischecked", "true");
                            else
                                hashRec.put("ischecked", "false");

                            listOfFinalReport.set(i, hashRec);
                        }
                    }
                    break;
                default:
                    break;
            }
            setData();
        }
    };

    /**
     * Sorts rows by a text field in the current direction. Collections.sort is stable, so rows
     * with equal values keep their previous relative order.
     */
    private void sortStringData(final String strField) {
        Collections.sort(listOfFinalReport, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                String mapValue = o1.get(strField);
                String mapValue1 = o2.get(strField);
                return Utils.sortString(mapValue, mapValue1, asc_desc);
            }
        });
    }

    private void sortNumber(final String strField) {
        Collections.sort(listOfFinalReport, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                // Each row maps to 1 when the field has text and to 0 otherwise, so the list
                // splits into two groups, and the stable sort keeps the earlier order inside each
                // group. Example: links on rows A and C but not on B put A and C together and B
                // apart, with one group before the other as Utils.sortDouble orders 1 and 0.
                return Utils.sortDouble(getText(o1.get(strField)).length()>0?1f:0f, getText(o2.get(strField)).length()>0?1f:0f, asc_desc);
            }
        });
    }

}
