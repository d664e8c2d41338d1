/*
 * Shows and edits the final-report rows for one classroom in one school term. Branch, term,
 * classroom and signature dropdowns are filled from cached lists, and each display list lines up
 * by index with a list of maps. The selected class's rows are fetched into listofComments, and
 * setDataToView rebuilds one view per row. Attendance edits, exclusion ticks and the comment
 * dialog write straight back into those row maps and set MainActivity.hasMadeChanges. Saving sends
 * every row in one PUT; calculating saves first, then asks the server to generate or calculate the
 * report, and reloads the rows. A locked row anywhere in the class disables save and calculate.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.adapter.RecommendListAdapter;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most lookups here take the index of the text typed in a dropdown within a display list, such as
 * listClassroom or listTerm, and read the map at that index in the matching list of maps. The two
 * lists must therefore be rebuilt together and in the same order.
 */
public class ViewFinalReportFragment extends BaseFragment {

    /**
     * Static, so the value is shared by every instance and outlives a single fragment. The
     * guided-report path and a row click write it, and setSpClassRoom reads it to preselect the
     * classroom whose Classroom_Identifier matches.
     */
    public static String classId;
    /**
     * masterlistofClass holds the classes allowed for the selected term. listofClass is that set
     * narrowed to the selected branch, and it is what the classroom dropdown shows, index for
     * index with listClassroom.
     */
    private ArrayList<HashMap<String, String>> listofClass = new ArrayList<>(),masterlistofClass = new ArrayList<>();
    /**
     * Snapshot of ClassRoom.listOfClassroom, taken when the fragment object is built.
     * setClassTermFilter falls back to it when the selected term has no classroom mapping.
     */
    private ArrayList<HashMap<String, String>> masterListofTermClass = new ArrayList<>(ClassRoom.listOfClassroom);
    /**
     * One map per student, filled by getStudentList. Each row view's tag is an index into this
     * list, so after any sort the views must be rebuilt with setDataToView for the tags to match
     * again.
     */
    private ArrayList<HashMap<String, String>> listofComments = new ArrayList<>();
    /**
     * Term maps parsed from the term cache, index-aligned with listTerm.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * Signature maps sorted by Name in setAuthorisedSignature, index-aligned with listSign.
     */
    private ArrayList<HashMap<String, String>> listOfSignatures = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>();
    /**
     * Option lists for the comment dialog's five spinners, filled by getHeadmasterComment. While
     * one is empty, the dialog uses the matching resource array instead.
     */
    private List<String> listHeadMasterRemark = new ArrayList<>();
    private List<String> listOfAttitude = new ArrayList<>();
    private List<String> listOfConduct = new ArrayList<>();
    private List<String> listOfInterest = new ArrayList<>();
    private List<String> listOfTeacher = new ArrayList<>();
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listTerm = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>();
    private List<String> listSign = new ArrayList<>();
    private UserPreference pref;
    private Bundle bundle;
    private AutoCompleteTextView spClassroom, spSchoolTerm, spAuthorisedSignature,spBranch;
    /**
     * String arrays loaded from resources in initUI. Element 0 serves as a prompt or placeholder:
     * as toast text, as the first spinner option, and as the item put in front of the server
     * comment lists.
     */
    private String[] strAttitude, strBranch, strClass, strConduct, strHMRemark, strInterest, strSignature, strTeacherRemark, strTerm;
    private FloatingActionButton btnSave, btnCalculate;
    /**
     * tag holds the index of the row whose comment dialog or report was opened last;
     * saveCommentData and the dialog's report branch read it later. A schoolTermId of 0 means no
     * term has been chosen yet, which makes getAndSetSpnSchoolTerm pick the current term.
     */
    private int tag, schoolTermId = 0;
    private LinearLayout linearLayout;
    private RelativeLayout relBranch;
    /**
     * asc_desc flips on each column-header click, so the next sort runs the other way. isLocked is
     * true when any loaded row is locked. isStudentChecked only adds an exclusion warning to the
     * save and calculate prompts.
     */
    private boolean  asc_desc = true, isLocked = false, isStudentChecked = false;
    /**
     * The five comment strings hold the last texts composed by the comment dialog's cancel paths,
     * which saveCommentData copies into the row. strRankScore and strRankPos are row-map keys that
     * choose which score and which position appear in the rows and drive the sorts.
     */
    private String strAttitude1 = "", strConduct1 = "", strInterest1 = "", strHeadMasterComment1 = "", strTeacherRemark1 = "", strRankScore = "", strRankPos = "";
    private  ImageView imglockClose, imglockOpen;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // pref is created in onCreateView, which runs first, so it is ready before the cache reads
        // below.
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.viewfinalreport));
        // Branches load first because the term setup ends in setClassTermFilter, which reads
        // spBranch and listBranch to filter classes. The class list must be in place before the
        // term filter rebuilds it.
        setBranch ();
        chkClassRoomList(pref.getClassroomCache());
        getTerm();
        getAuthorisedSignature();
        MainActivity.hasMadeChanges = false;
        // The guided flow fills in branch, class and term from GuidedReport and loads the rows at
        // once, with no "get data" click, unless the guided toggle is set.
        if (GuidedReport.isGuidedReport && !GuidedReportToggle.isGuidedToggle) {
            spBranch.setText(GuidedReport.strBranchName);
            spClassroom.setText(GuidedReport.strClassName);
            spSchoolTerm.setText(GuidedReport.strTermName);

            // Finds the guided class by name, ignoring case, and records its identifier in the
            // static classId.
            for (int i = 0; i < listofClass.size(); i++) {
                HashMap<String, String> map = listofClass.get(i);
                String value = map.get("Classroom_Name");
                if (value.equalsIgnoreCase(GuidedReport.strClassName)) {
                    classId = listofClass.get(i).get("Classroom_Identifier");
                    Log.w("classroom", String.valueOf(i));
                    break;
                }
            }

            // Requires the guided class name to appear in listClassroom exactly as typed.
            // Otherwise indexOf returns -1 and the get throws.
            String classroomID = listofClass.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier");
            getStudentList(classroomID);
            getHeadmasterComment(classroomID);
            MainActivity.hasMadeChanges = false;
        }
        // Runs whether or not the guided path was taken, so the child guide fragment always
        // receives this screen's title.
        guideReportToggle();
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle savedInstanceState) {
        // The row container, buttons and dropdowns found in initUI all belong to this layout, so
        // later methods rely on them being non-null.
        View view = layoutinflater.inflate(R.layout.viewfinalreport, viewgroup, false);
        view.setBackgroundColor(Color.WHITE);
        pref = new UserPreference(getActivity());
        initUI(view);
        return view;
    }

    private void initUI(final View view) {
        spClassroom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
        spSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        spAuthorisedSignature = (AutoCompleteTextView) view.findViewById(R.id.spauthorisedsignature);
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        linearLayout = (LinearLayout) view.findViewById(R.id.llreport);
        relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);
        btnSave = (FloatingActionButton) view.findViewById(R.id.btnsubmit);
        btnCalculate = (FloatingActionButton) view.findViewById(R.id.btncalposition);
        imglockClose = (ImageView) view.findViewById(R.id.imglockclose);
        imglockOpen = (ImageView) view.findViewById(R.id.imglockopen);
        // These adapters come from resource arrays and only fill the dropdowns until the cached
        // lists replace them in onActivityCreated.
        spClassroom.setAdapter(spinnerAdap(getResources().getStringArray(R.array.classroom)));
        spSchoolTerm.setAdapter(spinnerAdap(getResources().getStringArray(R.array.schoolterm)));
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strClass = getResources().getStringArray(R.array.classroom);
        strBranch = getResources().getStringArray(R.array.selectbranch);
        strHMRemark = getResources().getStringArray(R.array.selectheadmastercomment);
        strSignature = getResources().getStringArray(R.array.selectauthorisedsignature);
        strAttitude = getResources().getStringArray(R.array.selectattitude);
        strConduct = getResources().getStringArray(R.array.selectconduct);
        strInterest = getResources().getStringArray(R.array.selectinterest);
        strTeacherRemark = getResources().getStringArray(R.array.selectteacherremark);
        spAuthorisedSignature.setAdapter(spinnerAdap(strSignature));
        spBranch.setAdapter(spinnerAdap(strBranch));

        ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
        ImageView imgTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
        ImageView imgClasroom = (ImageView) view.findViewById(R.id.imgclassroom);
        ImageView imgSign = (ImageView) view.findViewById(R.id.imgauthorisedsignature);

        // Pairs each dropdown with its arrow image and its display list. listTerm, listClassroom
        // and listSign are later cleared and refilled in place, so they stay the same objects.
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spSchoolTerm, imgTerm, listTerm);
        setDropdownFilter(spClassroom, imgClasroom, listClassroom);
        setDropdownFilter(spAuthorisedSignature, imgSign, listSign);

        // Without the exclusion permission, the column header is hidden here, and setDataToView
        // hides each row's checkbox as well.
        if (!pref.getPERMISSION_EXCLUDESTUDENTFROMREPORT()) {
            view.findViewById(R.id.tvexcl).setVisibility(View.GONE);
        }

        ImageView imgSort = (ImageView) view.findViewById(R.id.imgsort);

        // The sort icon opens the four ranking choices; picking one changes both columns shown and
        // re-sorts by position.
        imgSort.setOnClickListener(v -> rankingStudents());

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no rows loaded there is nothing to save, so the prompt is skipped and a
                // toast appears instead.
                if (listofComments.size() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.fail_student));
                } else {
                    // Code 5 makes the positive button call saveReport(false), which saves without
                    // calculating.
                    String msg = "You about to save your report records.";
                    if (isStudentChecked) {
                        msg += "\nAny student(s) checked would be excluded from the final report calculations.";
                    }
                    msg+="\nDo you want to continue with saving these records?";
                    saveChangesDialog(msg,getString(R.string.continue1),getString(R.string.cancel),5);
                }
            }
        });

        view.findViewById(R.id.btngetdata).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // contains is exact and case-sensitive, so text typed into a dropdown that does
                // not match an entry fails these checks. Term is checked before classroom.
                if (!listTerm.contains(spSchoolTerm.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_school_term));
                } else if (!listClassroom.contains(spClassroom.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                } else if (!MainActivity.hasMadeChanges) {
                    // With nothing unsaved, the rows and the comment option lists reload at once
                    // for the chosen class.
                    String classroomID = listofClass.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier");
                    getStudentList(classroomID);
                    getHeadmasterComment(classroomID);
                    MainActivity.hasMadeChanges = false;
                } else {
                    // With unsaved edits the user is asked first. With code 1, discarding reloads
                    // the selected class.
                    String msg = getString(R.string.backpressed_changes_prompt);
                    saveChangesDialog(msg,getString(R.string.save),getString(R.string.discard),1);
                }
            }
        });

        btnCalculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The failure toasts reuse strTerm[0] and strClass[0], the prompt entries of the
                // resource arrays.
                String msg = "You about to calculate your report records." +
                        " Any changes made to the student(s) attendance and comments would be saved.";
                if (!listTerm.contains(spSchoolTerm.getText().toString())) {
                    Utils.showToast(getActivity(), strTerm[0]);
                } else if (!listClassroom.contains(spClassroom.getText().toString())) {
                    Utils.showToast(getActivity(), strClass[0]);
                } else if (listofComments.size() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.fail_record));
                } else {
                    if (isStudentChecked) {
                        msg+="\nAny student(s) checked would be excluded from the final report calculations.";
                    }
                    msg+="\nDo you want to continue with calculating these records?";
                    // Code 0 routes the positive button to calculateReport(false), which saves the
                    // rows before calculating.
                    saveChangesDialog(msg,getString(R.string.continue1),getString(R.string.cancel),0);
                }
            }
        });

        // All three headers share one listener, which tells them apart by view id.
        view.findViewById(R.id.tvname).setOnClickListener(sortListner);
        view.findViewById(R.id.tvscore).setOnClickListener(sortListner);
        view.findViewById(R.id.tvposition).setOnClickListener(sortListner);
    }
    private void guideReportToggle() {
        // Assumes the layout holds a GuidedReportToggle child fragment with id guideFrag; if it is
        // absent, the cast result is null and the assignment throws.
        GuidedReportToggle guidedReportToggle = (GuidedReportToggle) getChildFragmentManager().findFragmentById(R.id.guideFrag);
        String strTitle = getString(R.string.viewfinalreport);
        guidedReportToggle.UItitle = strTitle;
    }
    private void getTerm(){
        // Terms are read only from the preference cache; no network call is made here.
        getAndSetSpnSchoolTerm(pref.getTermCache());
    }

    // negaFunction: 1 reloads the list, 2 opens the report, 4 keeps the comments, 5 saves, anything else calculates
    private void saveChangesDialog(String message, String yesBtnText, String noBtnText, final int negaFunction) {
        Button btnPos, btnNeg, btnHeader;
        final Dialog dialog = new Dialog(getActivity());
        // Android requires window features to be requested before content is set, so this must
        // come before setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // linearLayout is passed only so the root's layout params resolve; attachToRoot is false,
        // so the prompt is not added to the row container.
        View view = inflater.inflate(R.layout.user_warning_prompt, linearLayout, false);
        dialog.setContentView(view);

        TextView msgBox = (TextView) view.findViewById(R.id.tvmsg);
        btnNeg = (Button) view.findViewById(R.id.btnneg);
        btnPos = (Button) view.findViewById(R.id.btnpos);
        btnHeader = (Button) view.findViewById(R.id.btnheader);

        msgBox.setText(message);
        btnNeg.setText(noBtnText);
        btnPos.setText(yesBtnText);
        btnHeader.setText(getString(R.string.note));

        btnNeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, so any prompt or screen opened below appears
                // without this one behind it.
                dialog.dismiss();
                // Code 2 opens the report with the tag and bundle stored by the last row click.
                if (negaFunction == 1) {
                    String classroomID = listofClass.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier");
                    getStudentList(classroomID);
                    getHeadmasterComment(classroomID);
                } else if (negaFunction == 2) {
                    editReport(tag, bundle);
                }
            }
        });

        btnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Code 5 saves only, code 4 copies the dialog's composed comments into the row,
                // and any other code runs the save-then-calculate path.
                if (negaFunction == 5) {
                    saveReport(false);
                } else if (negaFunction == 4) {
                    saveCommentData();
                } else {
                    calculateReport(false);
                }
            }
        });

        if (isLocked) {
            MainActivity.hasMadeChanges = false;
            // A locked class has nothing unsaved, so it goes on as Discard does, unasked.
            btnNeg.performClick();
        } else {
            dialog.show();
        }
    }

    private void getAuthorisedSignature() {
        // Cleared first so a second load does not duplicate entries.
        listOfSignatures.clear();
        try {
            JSONArray array = new JSONArray(pref.getSignatureCache());
            // An empty cache shows a toast and leaves the signature dropdown with its resource
            // placeholder.
            if (array.length() <= 0) {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
                return;
            }

            for (int i = 0; i < array.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject object = array.getJSONObject(i);
                // getString throws JSONException when a key is missing. The catch below then
                // leaves the maps parsed so far unsorted, and the dropdown is not rebuilt.
                map.put("Name", object.getString("Name"));
                map.put("Grade_Level", object.getString("Grade_Level"));
                map.put("Authorized_Signature_Identifier", object.getString("Authorized_Signature_Identifier"));
                map.put("Branch_Identifier", object.getString("Branch_Identifier"));
                listOfSignatures.add(map);
            }

            if (listOfSignatures.size() > 0) {
                // Users without access to every branch see only the signatures
                // SchoolBranch.filterBranch keeps.
                if(!SchoolBranch.hasAllBranches){
                    listOfSignatures=new ArrayList<>(SchoolBranch.filterBranch(listOfSignatures));
                }
                // Sorting and building listSign happen together, so the indexes stay aligned.
                setAuthorisedSignature();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The report mode comes from the first student only, so listofComments must not be empty. Both
     * prompts check its size before reaching here, and saveReport calls back before it clears the list.
     */
    private void calculateReport(boolean saved) {
        // This lock check also covers direct calls with saved set, since the save's own check only
        // runs on the first pass.
        if (isLocked) {
            Utils.showToast(getActivity(), "A student in the selected class has a locked report. \nPlease unlock to proceed.");
            MainActivity.hasMadeChanges = false;
            return;
        }
        // saveReport sends its PUT asynchronously. The calculation request below is issued only
        // from the save's success path, which calls back here with saved set.
        if (!saved) {
            saveReport(true);
            return;
        }
        // "Auto" sends the class to server-side generation. Any other value runs the calculate
        // request followed by a position reset.
        if ("Auto".equalsIgnoreCase(listofComments.get(0).get("Manual_Automated_Report"))) {
            generateAutoReport();
        } else {
            try {
                // Cleared before the request, since the rows were just saved on the first pass.
                MainActivity.hasMadeChanges = false;
                HashMap<String, String> map = new HashMap<>();
                String classroomIdentifier = listofClass.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier");
                // Both identifiers come from the current dropdown text through the parallel lists;
                // the school and classroom ids are sent as JSON integers.
                int school_Term_Identifier = Integer.parseInt(listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier"));

                JSONObject object = new JSONObject();
                object.put("School_Term_Identifier", school_Term_Identifier);
                object.put("Classroom_Identifier", Integer.valueOf(classroomIdentifier));
                object.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));

                map.put("body", object.toString());
                map.put("url", Constant.URL + "final_report_async");

                new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String responseBody) {
                        try {
                            JSONObject object = new JSONObject(responseBody);
                            // Only a status of "ok", in any case, goes on; any other status, or a
                            // body without one, ends quietly.
                            if (object.has("status")) {
                                String value = object.getString("status");
                                if (value.equalsIgnoreCase("ok")) {
                                    Utils.showAlert(getActivity(), "Success", "Final Report Successfully Calculated");
                                    // A non-cancelable progress dialog covers a fixed 5000 ms wait
                                    // before the position reset runs.
                                    final ProgressDialog pd = new ProgressDialog(getActivity());
                                    pd.setMessage(getString(R.string.loading));
                                    pd.setCancelable(false);
                                    pd.show();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            pd.dismiss();
                                            calculatePosition();
                                        }
                                    },5000);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String responseBody) {
                        // A failed calculation still runs the position reset, which reloads the
                        // rows once it answers.
                        calculatePosition();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void generateAutoReport() {
        // These lookups sit outside the try below, so they rely on callers having checked that the
        // term and class texts match entries.
        int school_id = Integer.parseInt(pref.getSchoolId());
        int school_term_id = Integer.parseInt(listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier"));
        final String class_id = listofClass.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier");
        try {
            JSONObject objRequest = new JSONObject();
            objRequest.put("School_Identifier", school_id);
            objRequest.put("School_Term_Identifier", school_term_id);
            JSONArray arrClassroom = new JSONArray();
            arrClassroom.put(Integer.parseInt(class_id));
            if (arrClassroom.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                return;
            }
            objRequest.put("Classroom_List", arrClassroom);
            Map<String, String> params = new HashMap<>();
            // The query adds the user id and module and feature names; the body lists the single
            // selected classroom.
            params.put("url", Constant.URL + "school/generate_report?" + "user_id=" + pref.getUserId() + "&app_module=FinalReportManagement" + "&app_feature=AutoGenerateReport");
            params.put("body", objRequest.toString());
            params.put("title", getString(R.string.autogeneratefinalreport));
            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, "Your list of reports is being generated...", new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String json) {
                    try {
                        // Success requires the whole body to equal the completion phrase, ignoring
                        // case. A body that mentions "offline" gets the success-style alert with
                        // its own text; anything else is shown as an error.
                        if (json != null && json.length() > 0 && json.equalsIgnoreCase("Report generation completed")) {
                            Utils.showAlert(getActivity(), "Success", "Final Report Successfully Calculated");
                            getStudentList(class_id);
                        } else if (json.toLowerCase().contains("offline")) {
                            displaySuccessAlert(json);
                        } else {
                            displayErrorAlert(json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String json) {
                    displayErrorAlert(json);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void calculatePosition() {
        // This local classId hides the static field, so the reload below uses the id read at call
        // time and leaves the field unchanged.
        final String classId = listofClass.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier");
        final String termid = listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier");
        try {
            JSONObject object = new JSONObject();
            // Unlike calculateReport, the ids go into this body as strings.
            object.put("Classroom_Identifier", classId);
            object.put("School_Term_Identifier", termid);
            object.put("School_Identifier", pref.getSchoolId());

            HashMap<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "classroom/student/reset_position");
            map.put("body", object.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String responseBody) {
                    // The server's reply is shown and the class reloaded, which brings back the
                    // new positions and resets the lock and change flags.
                    displayMessage(responseBody);
                    getStudentList(classId);
                }

                @Override
                public void onFailed(String responseBody) {
                    // A JSON failure body with a "message" is shown and the class reloaded. A body
                    // that will not parse is shown raw as a toast. JSON without a message does
                    // nothing.
                    try {
                        JSONObject jResponse = new JSONObject(responseBody);
                        if (jResponse.has("message")) {
                            String value = jResponse.getString("message");
                            displayMessage(value);
                            getStudentList(classId);
                        }
                    } catch (Exception e) {
                        Utils.showToast(getActivity(), responseBody);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ViewFinalReportFragment newInstance(Bundle bundle) {
        // Arguments go through setArguments, so the system can rebuild the fragment with them.
        ViewFinalReportFragment fragment = new ViewFinalReportFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void setBranch () {
        listOfBranch.clear();
        // With no branches cached, the branch row is hidden and listBranch stays empty, so
        // setClassTermFilter shows every class for the term.
        if (SchoolBranch.listOfBranch.size() > 0) {
            try {
                listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
                listBranch = new ArrayList<>(SchoolBranch.listBranch);
                spBranch.setAdapter(spinnerAdap2(listBranch));
                // With exactly one branch, it is filled in so classes filter without a pick.
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }
                // Picking a branch narrows the term's classes to those with that
                // Branch_Identifier, using the map at the same index in listOfBranch.
                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String strBranch = spBranch.getText().toString();
                        if (listBranch.contains(strBranch)){
                            int index = listBranch.indexOf(strBranch);
                            String strIndex = listOfBranch.get(index).get("Branch_Identifier");
                            listofClass =SchoolBranch.filterBranchById(masterlistofClass,strIndex);
                            setSpClassRoom();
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
                        // Only a fully cleared branch field acts: it restores every class for the
                        // term. Partial edits leave the class list as it is.
                        String strBranch = s.toString().trim();
                        if(strBranch.length()==0){
                            listofClass =  new ArrayList<>(masterlistofClass);
                            setSpClassRoom();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            relBranch.setVisibility(View.GONE);
        }
    }

    private void setClassroomBranch (String branchID) {
        listofClass.clear();
        for (HashMap<String, String> tmp : masterlistofClass) {
            if (branchID.equalsIgnoreCase(tmp.get("Branch_Identifier"))) {
                listofClass.add(tmp);
            }
        }
        setSpClassRoom();
    }

    private void chkClassRoomList(String pref) {
        // Both lists are rebuilt from ClassRoom.listOfClassroom, and the dropdown shows every
        // class until the term filter runs.
        try {
            masterlistofClass.clear();
            listofClass.clear();
            masterlistofClass = new ArrayList<>(ClassRoom.listOfClassroom);
            listofClass = new ArrayList<>(masterlistofClass);
            setSpClassRoom();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getAndSetSpnSchoolTerm(String json) {
        try {
            // Maps are rebuilt from the cached JSON. A parse error or missing key shows the
            // term-failure toast and keeps whatever was parsed before it.
            listOfSchoolTerm.clear();
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject object = arr.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("School_Term_Identifier", object.getString("School_Term_Identifier"));
                map.put("Begin_Date", object.getString("Begin_Date"));
                map.put("End_Date", object.getString("End_Date"));
                map.put("Term_Name", object.getString("Term_Name"));
                map.put("Note_Comment", object.getString("Note_Comment"));
                map.put("Current_Term_Indicator", object.getString("Current_Term_Indicator"));
                map.put("Next_Term_Begin_Date", object.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(map);
            }
        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }

        // With no terms, the method returns before setting the adapter or running the class
        // filter.
        if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0) {
            return;
        }

        listTerm.clear();
        for (HashMap<String, String> map : listOfSchoolTerm) {
            listTerm.add(map.get("Term_Name"));
        }

        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
        // A term already chosen (non-zero id) is reselected by identifier. Otherwise the current
        // term is shown and its id stored, so getStudentList has a term to query.
        if (schoolTermId != 0) {
            for (int k = 0; k < listOfSchoolTerm.size(); k++) {
                String strTermid = listOfSchoolTerm.get(k).get("School_Term_Identifier");
                if (strTermid.equals(String.valueOf(schoolTermId))) {
                    spSchoolTerm.setText(listTerm.get(k));
                    break;
                }
            }
        } else {
            spSchoolTerm.setText(listTerm.get(getCurrentTermIndex(listOfSchoolTerm)));
            int currentIndex = getCurrentTermIndex(listOfSchoolTerm);
            schoolTermId = Integer.parseInt(listOfSchoolTerm.get(currentIndex).get("School_Term_Identifier"));
        }

        // The class list now follows the term shown in the field.
        setClassTermFilter();
        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Only a pick that matches a term updates schoolTermId, which getStudentList puts
                // in its URL.
                if (listTerm.contains(spSchoolTerm.getText().toString())) {
                    int i = listTerm.indexOf(spSchoolTerm.getText().toString());
                    schoolTermId = Integer.parseInt(listOfSchoolTerm.get(i).get("School_Term_Identifier"));
                    setClassTermFilter();
                }
            }
        });
    }

    private void setClassTermFilter(){
        // Assumes the term text matches an entry, as both callers arrange; indexOf would otherwise
        // give -1 and the get would throw.
        int index = listTerm.indexOf(spSchoolTerm.getText().toString());
        String TermSchoolID = listOfSchoolTerm.get(index).get("School_Term_Identifier");
        // Example: if term id "12" maps to classroom ids "3" and "5", the master list becomes
        // those two classes. A branch then chosen keeps only the ones with its Branch_Identifier.
        List<String> listString=SchoolTerm.mapOfTermClassroom.get(TermSchoolID);
        if( listString!=null) {
            masterlistofClass = new ArrayList<>(ClassRoom.filterClassroomTerm(listString));
            // A term with mapped classes clears the classroom text, so a class from the previous
            // term cannot stay selected.
            if(listString.size()>0){
                spClassroom.setText("");
            }
        }else{
            masterlistofClass=new ArrayList<>(masterListofTermClass);
        }
        // The branch filter is applied again on top of the new term set, so changing term keeps
        // the chosen branch.
        String strBranch=spBranch.getText().toString();
        if (listBranch.contains(strBranch)){
            int indexBranch=listBranch.indexOf(strBranch);
            String indexID=listOfBranch.get(indexBranch).get("Branch_Identifier");
            listofClass=SchoolBranch.filterBranchById(masterlistofClass,indexID);
        }else{
            listofClass=new ArrayList<>(masterlistofClass);
        }
        setSpClassRoom();
    }

    private void setSpClassRoom() {
        // An empty filter result returns early, leaving the dropdown and listClassroom as they
        // were.
        if (listofClass == null || listofClass.size() == 0) {
            return;
        }
        listClassroom.clear();
        for (HashMap<String, String> map : listofClass) {
            listClassroom.add(map.get("Classroom_Name"));
        }
        spClassroom.setAdapter(spinnerAdap2(listClassroom));

        // When the static classId matches a class in the new list, that class is preselected;
        // otherwise the text is left alone.
        if (classId != null && classId.trim().length() > 0) {
            for (int position = 0; position < listofClass.size(); position++) {
                String tmp = listofClass.get(position).get("Classroom_Identifier");
                if (classId.equalsIgnoreCase(tmp)) {
                    spClassroom.setText(listofClass.get(position).get("Classroom_Name"));
                    break;
                }
            }
        }
    }

    private void setAuthorisedSignature() {
        // compareTo is case-sensitive, so names starting with capitals sort before lowercase ones.
        Collections.sort(listOfSignatures, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                return map1.get("Name").compareTo(map2.get("Name"));
            }
        });

        listSign.clear();
        for (HashMap<String, String> map : listOfSignatures) {
            String name = map.get("Name");
            listSign.add(name);
        }
        spAuthorisedSignature.setAdapter(spinnerAdap2(listSign));
    }

    private View.OnClickListener sortListner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Header clicks do nothing until rows are loaded.
            if (listofComments != null) {
                if (listofComments.size() == 0) {
                    return;
                }
                int id = v.getId();
                // The score header sorts by the key chosen in the ranking dialog, defaulting to
                // Total_Score after a load.
                if (id == R.id.tvscore) {
                    sortNumber(strRankScore);
                } else if (id == R.id.tvposition) {
                    sortNumber(strRankPos);
                } else if (id == R.id.tvname) {

                    final Dialog dialog = new Dialog(getActivity());
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    View view = inflater.inflate(R.layout.sort_and_display, linearLayout, false);
                    dialog.setContentView(view);
                    View btnSubmit;
                    final AutoCompleteTextView spDisplay, spSort;
                    ImageView imgDisplay, imgSort;
                    spDisplay = (AutoCompleteTextView) view.findViewById(R.id.spdisplay);
                    spSort = (AutoCompleteTextView) view.findViewById(R.id.spsort);
                    imgDisplay = (ImageView) view.findViewById(R.id.imgdisplay);
                    imgSort = (ImageView) view.findViewById(R.id.imgsort);
                    btnSubmit = view.findViewById(R.id.btnsubmit);
                    universalDisplayName(listofComments, spDisplay, imgDisplay, "Frist_Name", "Middle_Name", "Last_Name", "Student_Name");
                    universalSortName(listofComments, spSort, imgSort, "Frist_Name", "Last_Name");

                    btnSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            setDataToView();
                        }
                    });
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.show();
                }
                // The flag flips after the sort, so clicks alternate: the first sorts with true,
                // the next with false. The name branch also ends up here.
                asc_desc = !asc_desc;
                setDataToView();
            }
        }
    };

    private void rankingStudents() {
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.recommendlistlayout);
        TextView title = (TextView) dialog.findViewById(R.id.tvheader1);
        ListView list = (ListView) dialog.findViewById(R.id.llist);
        Button cancelBtn = (Button) dialog.findViewById(R.id.btncancel);
        List<String> listOfString = new ArrayList<>();
        // The positions of these four labels match the switch cases below.
        listOfString.add("Classroom Ranking By Total Score");
        listOfString.add("Classroom Ranking By Average Score");
        listOfString.add("Grade Level Ranking By Total Score");
        listOfString.add("Grade Level Ranking By Average Score");
        title.setText("Ranking Options");

        RecommendListAdapter adap = new RecommendListAdapter(getContext(), listOfString);
        list.setAdapter(adap);
        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        list.setOnItemClickListener((parent, v1, position, id) -> {
            switch (position) {
                case 0:
                    // Each option pairs a position key with the score key it ranks by; the
                    // total-score options use Total_Score and the average-score options use
                    // Average_Class_Score.
                    strRankPos = "Classroom_Ranking";
                    strRankScore = "Total_Score";
                    break;
                case 1:
                    strRankPos = "Classroom_Ranking_By_Average_Score";
                    strRankScore = "Average_Class_Score";
                    break;
                case 2:
                    strRankPos = "Grade_Level_Ranking";
                    strRankScore = "Total_Score";
                    break;
                case 3:
                    strRankPos = "Grade_Level_Name_Ranking_By_Average_Score";
                    strRankScore = "Average_Class_Score";
                    break;
            }
            // Sorting by position and redrawing shows the new columns in rank order.
            sortNumber(strRankPos);
            setDataToView();
            dialog.dismiss();
        });
        dialog.show();
    }

    private void getStudentList(String classroomID) {
        Map<String, String> map = new HashMap<>();
        // The term comes from the schoolTermId field, not from the dropdown text, so a term typed
        // without a pick still queries the previously chosen term.
        map.put("url", Constant.URL + "student/final_report_comments?" + "class_id=" + classroomID + "&school_term_id=" + schoolTermId);
        // Rows and flags are reset before the request, so rows from another class cannot be saved
        // while it loads and a lock from that class no longer counts.
        listofComments.clear();
        linearLayout.removeAllViews();
        MainActivity.hasMadeChanges = false;
        isLocked = false;
        isStudentChecked = false;
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,  getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String json) {
                boolean toggle = true;
                try {
                    // Cleared again when the reply arrives, so two requests answering in turn do
                    // not add up their rows.
                    listofComments.clear();
                    linearLayout.removeAllViews();
                    JSONArray arr = new JSONArray(json);
                    // An empty reply leaves no rows; the buttons and lock icons keep their earlier
                    // state.
                    if (arr.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                        return;
                    }

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject object = arr.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Student_Identifier", object.getString("Student_Identifier"));
                        // A missing required key throws JSONException, caught at the end. Rows
                        // parsed before it stay in listofComments but are never drawn.
                        map.put("Frist_Name", object.getString("Frist_Name"));
                        map.put("Last_Name", object.getString("Last_Name"));
                        map.put("Middle_Name", object.optString("Middle_Name"));
                        // Example: "Ada", middle "K" and "Obi" give "Ada K Obi".
                        String studentname = map.get("Frist_Name") + " " + getText(map.get("Middle_Name")) + " " + map.get("Last_Name");
                        map.put("Student_Name", studentname);

                        map.put("Final_Report_Identifier", object.getString("Final_Report_Identifier"));

                        map.put("Classroom_Ranking", object.getString("Classroom_Ranking"));
                        map.put("Grade_Level_Ranking", object.getString("Grade_Level_Ranking"));
                        map.put("Total_Score", object.getString("Total_Score"));
                        map.put("Classroom_Ranking_By_Average_Score", object.getString("Classroom_Ranking_By_Average_Score"));
                        map.put("Grade_Level_Name_Ranking_By_Average_Score", object.getString("Grade_Level_Name_Ranking_By_Average_Score"));
                        map.put("Average_Class_Score", object.getString("Average_Class_Score"));
                        map.put("Calculated_Attendance", object.optString("Calculated_Attendance"));

                        map.put("Head_Principal_Remark", object.getString("Head_Principal_Remark"));
                        map.put("Conduct", object.getString("Conduct"));
                        map.put("Attitude", object.getString("Attitude"));
                        map.put("Interest",object.getString("Interest"));
                        map.put("Teacher_Remark", object.getString("Teacher_Remark"));
                        map.put("Manual_Automated_Report", object.getString("Manual_Automated_Report"));
                        map.put("Report_Lock_Status", object.getString("Report_Lock_Status"));
                        map.put("Exclude_Student_From_Report_Calculation", object.getString("Exclude_Student_From_Report_Calculation"));
                        if (object.has("Authorized_Signature_Identifier")) {
                            map.put("Authorized_Signature_Identifier", object.getString("Authorized_Signature_Identifier"));
                        }

                        // One locked row is enough to mark the whole class as locked.
                        if ("locked".equalsIgnoreCase(getText(object.getString("Report_Lock_Status")))) {
                            isLocked = true;
                        }
                        listofComments.add(map);
                    }

                    // The first row's signature identifier preselects the signature dropdown;
                    // index k is valid in listSign because both lists are sorted and built
                    // together.
                    JSONObject object = arr.getJSONObject(0);
                    if (object.has("Authorized_Signature_Identifier") && listOfSignatures.size() > 0) {
                        for (int k = 0; k < listOfSignatures.size(); k++) {
                            String string = object.getString("Authorized_Signature_Identifier");
                            String string1 = listOfSignatures.get(k).get("Authorized_Signature_Identifier");
                            if (string.equalsIgnoreCase(string1)) {
                                spAuthorisedSignature.setText(listSign.get(k));
                                break;
                            }
                        }
                    }

                    if (isLocked) {
                        toggle = false;
                    }
                    // toggle is false only when locked, so both buttons are enabled exactly when
                    // the class is unlocked.
                    btnCalculate.setEnabled(!isLocked);
                    btnSave.setEnabled(!isLocked && toggle);

                    if (isLocked) {
                        imglockClose.setVisibility(View.VISIBLE);
                        imglockOpen.setVisibility(View.GONE);
                    } else {
                        imglockClose.setVisibility(View.GONE);
                        imglockOpen.setVisibility(View.VISIBLE);
                    }

                    // Each load resets the ranking to classroom total score and shows rows in
                    // classroom rank order.
                    strRankPos = "Classroom_Ranking";
                    strRankScore = "Total_Score";
                    sortNumber(strRankPos);
                    setDataToView();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String json) {
            }
        });
    }

    private void setDataToView() {
        Log.d("listofComments",""+listofComments.size());
        // Every row is rebuilt on each call. Listeners read the row's tag when they fire, so the
        // tags must match the current order of listofComments.
        linearLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int j = 0; j < listofComments.size(); j++) {
            HashMap<String, String> map = listofComments.get(j);
            final View view = inflater.inflate(R.layout.rowviewfinalreport, linearLayout, false);
            view.setTag(j);

            TextView tvname = (TextView) view.findViewById(R.id.tvStudentName);
            TextView tvscore = (TextView) view.findViewById(R.id.tvscore);
            TextView tvposition = (TextView) view.findViewById(R.id.tvposition);
            final EditText edAttendance = (EditText) view.findViewById(R.id.edtattendance);
            ImageView btnComment = (ImageView) view.findViewById(R.id.btncomment);
            final CheckBox chk = (CheckBox) view.findViewById(R.id.checkbox);

            tvname.setText(map.get("Student_Name"));
            // A missing or empty score or position shows as "N/A".
            if (getText(map.get(strRankScore)).length() == 0) {
                tvscore.setText("N/A");
            } else {
                tvscore.setText(map.get(strRankScore));
            }

            if (getText(map.get(strRankPos)).length() == 0) {
                tvposition.setText("N/A");
            } else {
                tvposition.setText(map.get(strRankPos));
            }

            if (!pref.getPERMISSION_EXCLUDESTUDENTFROMREPORT()) {
                chk.setVisibility(View.GONE);
            }

            // "1" means excluded from the calculation; any other value leaves the box unchecked.
            if ("1".equalsIgnoreCase(getText(map.get("Exclude_Student_From_Report_Calculation")))) {
                chk.setChecked(true);
            } else {
                chk.setChecked(false);
            }

            // The text is set before the watcher is added, so filling the field does not count as
            // a change.
            edAttendance.setText(getText(map.get("Calculated_Attendance")));

            // Ticking updates the row map and the prompt warning, but it does not set
            // hasMadeChanges.
            chk.setOnClickListener(v1 -> {
                int tagIndex = (Integer) view.getTag();
                isStudentChecked = true;

                if (chk.isChecked()) {
                    listofComments.get(tagIndex).put("Exclude_Student_From_Report_Calculation", "1");
                } else {
                    listofComments.get(tagIndex).put("Exclude_Student_From_Report_Calculation", "0");
                }
            });

            edAttendance.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
                }

                @Override
                public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Each keystroke stores the raw text; saveReport later requires it to contain
                    // "/".
                    int tag = (Integer) view.getTag();
                    listofComments.get(tag).put("Calculated_Attendance",editable.toString());
                    MainActivity.hasMadeChanges = true;
                }
            });

            btnComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field keeps this row's index for saveCommentData, which runs after the
                    // dialog closes.
                    tag = (Integer) view.getTag();
                    Button btnNext;
                    final Spinner spAttitude, spConduct, spInterest, spHeadMasterComment, spTeacherRemarks;
                    final EditText etAttitude, etConduct, etInterest, etHeadMasterComment, etTeacherRemarks, etOtherAttitude, etOtherConduct, etOtherInterest, etOtherHeadMasterComment, etOtherTeacherRemarks;
                    final CheckBox chkflipComment, chkflipComment1, chkflipComment2, chkflipComment3, chkflipComment4;
                    ImageView imgCancel;


                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialogcomment123);

                    chkflipComment = (CheckBox) dialog.findViewById(R.id.chkflipcomment);
                    chkflipComment1 = (CheckBox) dialog.findViewById(R.id.chkflipcomment1);
                    chkflipComment2 = (CheckBox) dialog.findViewById(R.id.chkflipcomment2);
                    chkflipComment3 = (CheckBox) dialog.findViewById(R.id.chkflipcomment3);
                    chkflipComment4 = (CheckBox) dialog.findViewById(R.id.chkflipcomment4);

                    spAttitude = (Spinner) dialog.findViewById(R.id.spattitude);
                    spConduct = (Spinner) dialog.findViewById(R.id.spconduct);
                    spInterest = (Spinner) dialog.findViewById(R.id.spinterest);
                    spHeadMasterComment = (Spinner) dialog.findViewById(R.id.spheadmastercomment);
                    spTeacherRemarks = (Spinner) dialog.findViewById(R.id.spteachercomment);
                    etAttitude = (EditText) dialog.findViewById(R.id.etattitude);
                    etConduct = (EditText) dialog.findViewById(R.id.etconduct);
                    etInterest = (EditText) dialog.findViewById(R.id.etinterest);
                    etHeadMasterComment = (EditText) dialog.findViewById(R.id.etheadmastercomment);
                    etTeacherRemarks = (EditText) dialog.findViewById(R.id.etteachercomment);
                    etOtherAttitude = (EditText) dialog.findViewById(R.id.etotherattitude);
                    etOtherConduct = (EditText) dialog.findViewById(R.id.etotherconduct);
                    etOtherInterest = (EditText) dialog.findViewById(R.id.etotherinterest);
                    etOtherHeadMasterComment = (EditText) dialog.findViewById(R.id.etotherheadcomment);
                    etOtherTeacherRemarks = (EditText) dialog.findViewById(R.id.etotherteacher);
                    btnNext = (Button) dialog.findViewById(R.id.btndone);

                    // Each field starts with the row's stored text. Spinners use the server lists
                    // when loaded and the resource arrays otherwise.
                    etHeadMasterComment.setText(getText(listofComments.get(tag).get("Head_Principal_Remark")));
                    if (listHeadMasterRemark.size() > 0) {
                        spHeadMasterComment.setAdapter(spinnerAdap2(listHeadMasterRemark));
                    } else {
                        spHeadMasterComment.setAdapter(spinnerAdap(strHMRemark));
                    }

                    etAttitude.setText(getText(listofComments.get(tag).get("Attitude")));
                    if (listOfAttitude.size() > 0) {
                        spAttitude.setAdapter(spinnerAdap2(listOfAttitude));
                    } else {
                        spAttitude.setAdapter(spinnerAdap(strAttitude));
                    }

                    etConduct.setText(getText(listofComments.get(tag).get("Conduct")));
                    if (listOfConduct.size() > 0) {
                        spConduct.setAdapter(spinnerAdap2(listOfConduct));
                    } else {
                        spConduct.setAdapter(spinnerAdap(strConduct));
                    }

                    etInterest.setText(getText(listofComments.get(tag).get("Interest")));
                    if (listOfInterest.size() > 0) {
                        spInterest.setAdapter(spinnerAdap2(listOfInterest));
                    } else {
                        spInterest.setAdapter(spinnerAdap(strInterest));
                    }

                    etTeacherRemarks.setText(getText(listofComments.get(tag).get("Teacher_Remark")));
                    if (listOfTeacher.size() > 0) {
                        spTeacherRemarks.setAdapter(spinnerAdap2(listOfTeacher));
                    } else {
                        spTeacherRemarks.setAdapter(spinnerAdap(strTeacherRemark));
                    }

                    // Watchers are added after the fields are filled, so only real edits set
                    // hasMadeChanges.
                    etAttitude.addTextChangedListener(commentDialogTextWatcher);
                    etConduct.addTextChangedListener(commentDialogTextWatcher);
                    etHeadMasterComment.addTextChangedListener(commentDialogTextWatcher);
                    etInterest.addTextChangedListener(commentDialogTextWatcher);
                    etTeacherRemarks.addTextChangedListener(commentDialogTextWatcher);

                    spAttitude.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            // Position 0 is the placeholder. Any other pick goes into the matching
                            // "other" field, and the spinner goes back to 0 so the same option can
                            // be picked again; that reset arrives here as position 0 and is
                            // ignored.
                            if (pos > 0) {
                                etOtherAttitude.setText(parent.getItemAtPosition(pos).toString());
                                spAttitude.setSelection(0);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });


                    spConduct.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            if (pos > 0) {
                                etOtherConduct.setText(parent.getItemAtPosition(pos).toString());
                                spConduct.setSelection(0);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });

                    spInterest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            if (pos > 0) {
                                etOtherInterest.setText(parent.getItemAtPosition(pos).toString());
                                spInterest.setSelection(0);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });

                    spHeadMasterComment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            if (pos > 0) {
                                etOtherHeadMasterComment.setText(parent.getItemAtPosition(pos).toString());
                                spHeadMasterComment.setSelection(0);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });

                    spTeacherRemarks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            if (pos > 0) {
                                etOtherTeacherRemarks.setText(parent.getItemAtPosition(pos).toString());
                                spTeacherRemarks.setSelection(0);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });

                    btnNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each category merges its main field and its "other" field; the flip
                            // checkbox for that category decides which comes first.
                            String strattitude = etAttitude.getText().toString().trim();
                            String strconduct = etConduct.getText().toString().trim();
                            String strinterest = etInterest.getText().toString().trim();
                            String strheadcomment = etHeadMasterComment.getText().toString().trim();
                            String strteacher = etTeacherRemarks.getText().toString().trim();
                            String otherAttitude = etOtherAttitude.getText().toString().trim();
                            String otherConduct = etOtherConduct.getText().toString().trim();
                            String otherInterest = etOtherInterest.getText().toString().trim();
                            String otherHeadMasterComment = etOtherHeadMasterComment.getText().toString().trim();
                            String otherTeacherRemarks = etOtherTeacherRemarks.getText().toString().trim();

                            // Example: main "Polite" and other "Helpful". Checked, the result is
                            // "Polite", then the category's separator string, then "Helpful";
                            // unchecked, the order is reversed. An empty main field gives just
                            // "Helpful".
                            if (otherAttitude.length() > 0) {
                                if (chkflipComment.isChecked()) {
                                    if (strattitude.trim().length() > 0) {
                                        strattitude = strattitude + getString(R.string.additional_attidude_comment) + otherAttitude;
                                    } else {
                                        strattitude = otherAttitude;
                                    }
                                } else {
                                    if (strattitude.trim().length() > 0) {
                                        strattitude = otherAttitude + getString(R.string.additional_attidude_comment) + strattitude;
                                    } else {
                                        strattitude = otherAttitude;
                                    }
                                }
                            }

                            if (otherConduct.length() > 0) {
                                if (chkflipComment1.isChecked()) {
                                    if (strconduct.trim().length() > 0) {
                                        strconduct = strconduct + getString(R.string.additional_conduct_comment) + otherConduct;
                                    } else {
                                        strconduct = otherConduct;
                                    }
                                } else {
                                    if (strconduct.trim().length() > 0) {
                                        strconduct = otherConduct + getString(R.string.additional_conduct_comment) + strconduct;
                                    } else {
                                        strconduct = otherConduct;
                                    }
                                }
                            }

                            if (otherInterest.length() > 0) {
                                if (chkflipComment2.isChecked()) {
                                    if (strinterest.trim().length() > 0) {
                                        strinterest = strinterest + getString(R.string.additional_interest_comment) + otherInterest;
                                    } else {
                                        strinterest = otherInterest;
                                    }
                                } else {
                                    if (strinterest.trim().length() > 0) {
                                        strinterest = otherInterest + getString(R.string.additional_interest_comment) + strinterest;
                                    } else {
                                        strinterest = otherInterest;
                                    }
                                }
                            }

                            if (otherHeadMasterComment.length() > 0) {
                                if (chkflipComment3.isChecked()) {
                                    if (strheadcomment.trim().length() > 0) {
                                        strheadcomment = strheadcomment + getString(R.string.additional_headM_comment) + otherHeadMasterComment;
                                    } else {
                                        strheadcomment = otherHeadMasterComment;
                                    }
                                } else {
                                    if (strheadcomment.trim().length() > 0) {
                                        strheadcomment = otherHeadMasterComment + getString(R.string.additional_headM_comment) + strheadcomment;
                                    } else {
                                        strheadcomment = otherHeadMasterComment;
                                    }
                                }
                            }

                            if (otherTeacherRemarks.length() > 0) {
                                if (chkflipComment4.isChecked()) {
                                    if (strteacher.trim().length() > 0) {
                                        strteacher = strteacher + getString(R.string.additional_teacher_comment) + otherTeacherRemarks;
                                    } else {
                                        strteacher = otherTeacherRemarks;
                                    }
                                } else {
                                    if (strteacher.trim().length() > 0) {
                                        strteacher = otherTeacherRemarks + getString(R.string.additional_teacher_comment) + strteacher;
                                    } else {
                                        strteacher = otherTeacherRemarks;
                                    }
                                }
                            }

                            strAttitude1 = strattitude;
                            strHeadMasterComment1 = strheadcomment;
                            strConduct1 = strconduct;
                            strInterest1 = strinterest;
                            strTeacherRemark1 = strteacher;

                            HashMap<String, String> tmp = listofComments.get(tag);
                            // Changes are compared ignoring case, and they only count as unsaved
                            // while the class is unlocked.
                            if (!strattitude.equalsIgnoreCase(tmp.get("Attitude")) || !strconduct.equalsIgnoreCase(tmp.get("Conduct"))
                                    || !strinterest.equalsIgnoreCase(tmp.get("Interest")) || !strteacher.equalsIgnoreCase(tmp.get("Teacher_Remark"))
                                    || !strheadcomment.equalsIgnoreCase(tmp.get("Head_Principal_Remark"))) {
                                MainActivity.hasMadeChanges = !isLocked;
                            }

                            // The map is the row's own object, so these puts update listofComments
                            // directly.
                            tmp.put("Head_Principal_Remark", strheadcomment);
                            tmp.put("Conduct", strconduct);
                            tmp.put("Attitude", strattitude);
                            tmp.put("Interest", strinterest);
                            tmp.put("Teacher_Remark", strteacher);
                            listofComments.set(tag, tmp);

                            dialog.dismiss();
                            setDataToView();
                        }
                    });
                    imgCancel = (ImageView) dialog.findViewById(R.id.imgcancel);
                    imgCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cancel icon composes the same texts but leaves the row
                            // unchanged. They are kept in the fields, and the code 4 prompt lets
                            // Save copy them in through saveCommentData.
                            String strattitude = etAttitude.getText().toString().trim();
                            String strconduct = etConduct.getText().toString().trim();
                            String strinterest = etInterest.getText().toString().trim();
                            String strheadcomment = etHeadMasterComment.getText().toString().trim();
                            String strteacher = etTeacherRemarks.getText().toString().trim();
                            String otherAttitude = etOtherAttitude.getText().toString().trim();
                            String otherConduct = etOtherConduct.getText().toString().trim();
                            String otherInterest = etOtherInterest.getText().toString().trim();
                            String otherHeadMasterComment = etOtherHeadMasterComment.getText().toString().trim();
                            String otherTeacherRemarks = etOtherTeacherRemarks.getText().toString().trim();

                            if (otherAttitude.length() > 0) {
                                if (chkflipComment.isChecked()) {
                                    if (strattitude.trim().length() > 0) {
                                        strattitude = strattitude + getString(R.string.additional_attidude_comment) + otherAttitude;
                                    } else {
                                        strattitude = otherAttitude;
                                    }
                                } else {
                                    if (strattitude.trim().length() > 0) {
                                        strattitude = otherAttitude + getString(R.string.additional_attidude_comment) + strattitude;
                                    } else {
                                        strattitude = otherAttitude;
                                    }
                                }
                            }

                            if (otherConduct.length() > 0) {
                                if (chkflipComment1.isChecked()) {
                                    if (strconduct.trim().length() > 0) {
                                        strconduct = strconduct + getString(R.string.additional_conduct_comment) + otherConduct;
                                    } else {
                                        strconduct = otherConduct;
                                    }
                                } else {
                                    if (strconduct.trim().length() > 0) {
                                        strconduct = otherConduct + getString(R.string.additional_conduct_comment) + strconduct;
                                    } else {
                                        strconduct = otherConduct;
                                    }
                                }
                            }

                            if (otherInterest.length() > 0) {
                                if (chkflipComment2.isChecked()) {
                                    if (strinterest.trim().length() > 0) {
                                        strinterest = strinterest + getString(R.string.additional_interest_comment) + otherInterest;
                                    } else {
                                        strinterest = otherInterest;
                                    }
                                } else {
                                    if (strinterest.trim().length() > 0) {
                                        strinterest = otherInterest + getString(R.string.additional_interest_comment) + strinterest;
                                    } else {
                                        strinterest = otherInterest;
                                    }
                                }
                            }

                            if (otherHeadMasterComment.length() > 0) {
                                if (chkflipComment3.isChecked()) {
                                    if (strheadcomment.trim().length() > 0) {
                                        strheadcomment = strheadcomment + getString(R.string.additional_headM_comment) + otherHeadMasterComment;
                                    } else {
                                        strheadcomment = otherHeadMasterComment;
                                    }
                                } else {
                                    if (strheadcomment.trim().length() > 0) {
                                        strheadcomment = otherHeadMasterComment + getString(R.string.additional_headM_comment) + strheadcomment;
                                    } else {
                                        strheadcomment = otherHeadMasterComment;
                                    }
                                }
                            }

                            if (otherTeacherRemarks.length() > 0) {
                                if (chkflipComment4.isChecked()) {
                                    if (strteacher.trim().length() > 0) {
                                        strteacher = strteacher + getString(R.string.additional_teacher_comment) + otherTeacherRemarks;
                                    } else {
                                        strteacher = otherTeacherRemarks;
                                    }
                                } else {
                                    if (strteacher.trim().length() > 0) {
                                        strteacher = otherTeacherRemarks + getString(R.string.additional_teacher_comment) + strteacher;
                                    } else {
                                        strteacher = otherTeacherRemarks;
                                    }
                                }
                            }

                            strAttitude1 = strattitude;
                            strHeadMasterComment1 = strheadcomment;
                            strConduct1 = strconduct;
                            strInterest1 = strinterest;
                            strTeacherRemark1 = strteacher;

                            dialog.dismiss();
                            setDataToView();
                            if (MainActivity.hasMadeChanges) {
                                String msg = getString(R.string.backpressed_changes_prompt);
                                saveChangesDialog(msg,getString(R.string.save),getString(R.string.discard),4);
                            }
                        }
                    });
                    // Back press or an outside touch builds the same merge and prompt. A plain
                    // dismiss, as from Done, does not reach this listener.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            String attitude = etAttitude.getText().toString().trim();
                            String conduct = etConduct.getText().toString().trim();
                            String interest = etInterest.getText().toString().trim();
                            String headW = etHeadMasterComment.getText().toString().trim();
                            String teacher = etTeacherRemarks.getText().toString().trim();
                            String Otherattitude = etOtherAttitude.getText().toString().trim();
                            String Otherconduct = etOtherConduct.getText().toString().trim();
                            String Otherinterest = etOtherInterest.getText().toString().trim();
                            String OtherheadW = etOtherHeadMasterComment.getText().toString().trim();
                            String Otherteacher = etOtherTeacherRemarks.getText().toString().trim();
                            if (Otherattitude.length() > 0) {
                                if (chkflipComment.isChecked()) {
                                    if (attitude.trim().length() > 0) {
                                        attitude = attitude + getString(R.string.additional_attidude_comment) + Otherattitude;
                                    } else {
                                        attitude = Otherattitude;
                                    }
                                } else {
                                    if (attitude.trim().length() > 0) {
                                        attitude = Otherattitude + getString(R.string.additional_attidude_comment) + attitude;
                                    } else {
                                        attitude = Otherattitude;
                                    }
                                }
                            }
                            if (Otherconduct.length() > 0) {
                                if (chkflipComment1.isChecked()) {
                                    if (conduct.trim().length() > 0) {
                                        conduct = conduct + getString(R.string.additional_conduct_comment) + Otherconduct;
                                    } else {
                                        conduct = Otherconduct;
                                    }
                                } else {
                                    if (conduct.trim().length() > 0) {
                                        conduct = Otherconduct + getString(R.string.additional_conduct_comment) + conduct;
                                    } else {
                                        conduct = Otherconduct;
                                    }
                                }
                            }
                            if (Otherinterest.length() > 0) {
                                if (chkflipComment2.isChecked()) {
                                    if (interest.trim().length() > 0) {
                                        interest = interest + getString(R.string.additional_interest_comment) + Otherinterest;
                                    } else {
                                        interest = Otherinterest;
                                    }
                                } else {
                                    if (interest.trim().length() > 0) {
                                        interest = Otherinterest + getString(R.string.additional_interest_comment) + interest;
                                    } else {
                                        interest = Otherinterest;
                                    }
                                }
                            }
                            if (OtherheadW.length() > 0) {
                                if (chkflipComment3.isChecked()) {
                                    if (headW.trim().length() > 0) {
                                        headW = headW + getString(R.string.additional_headM_comment) + OtherheadW;
                                    } else {
                                        headW = OtherheadW;
                                    }
                                } else {
                                    if (headW.trim().length() > 0) {
                                        headW = OtherheadW + getString(R.string.additional_headM_comment) + headW;
                                    } else {
                                        headW = OtherheadW;
                                    }
                                }
                            }
                            if (Otherteacher.length() > 0) {
                                if (chkflipComment4.isChecked()) {
                                    if (teacher.trim().length() > 0) {
                                        teacher = teacher + getString(R.string.additional_teacher_comment) + Otherteacher;
                                    } else {
                                        teacher = Otherteacher;
                                    }
                                } else {
                                    if (teacher.trim().length() > 0) {
                                        teacher = Otherteacher + getString(R.string.additional_teacher_comment) + teacher;
                                    } else {
                                        teacher = Otherteacher;
                                    }
                                }
                            }

                            strAttitude1 = attitude;
                            strHeadMasterComment1 = headW;
                            strConduct1 = conduct;
                            strInterest1 = interest;
                            strTeacherRemark1 = teacher;

                            if (MainActivity.hasMadeChanges) {
                                String msg = getString(R.string.backpressed_changes_prompt);
                                saveChangesDialog(msg,getString(R.string.save),getString(R.string.discard),4);
                            }
                        }
                    });
                    dialog.show();
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tag = (Integer) view.getTag();
                    // The class id is stored in the static field, so setSpClassRoom can preselect
                    // this class when the screen is shown again.
                    classId = listofClass.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier");
                    String stuId = listofComments.get(tag).get("Student_Identifier");
                    // Student ids follow the current display order, so the opened report sees the
                    // same order and this row's index.
                    String[] students = new String[listofComments.size()];

                    for (int i = 0; i < listofComments.size(); i++) {
                        students[i] = listofComments.get(i).get("Student_Identifier");
                    }

                    bundle = new Bundle();
                    // Both URLs carry the term and class; the second asks for final assessments.
                    bundle.putString("url", Constant.URL + "student/final_report_detail?" + "term_id=" + schoolTermId + "&class_id=" + classId);
                    bundle.putString("url2", Constant.URL + "child/assessment?" + "term_id=" + schoolTermId + "&class_id=" + classId + "&assessment_type=final");
                    bundle.putString("classid", classId);
                    bundle.putInt("student", tag);
                    bundle.putSerializable("students", students);

                    // Unsaved edits prompt first with code 2, where discarding opens the report
                    // without saving.
                    if (MainActivity.hasMadeChanges) {
                        String msg = getString(R.string.backpressed_changes_prompt);
                        saveChangesDialog(msg,getString(R.string.save),getString(R.string.discard),2);
                    } else {
                        editReport(tag, bundle);
                    }
                }
            });

            linearLayout.addView(view);
        }
    }

    private void saveCommentData() {
        // Relies on tag still holding the row whose dialog produced the stored texts.
        HashMap<String, String> map = listofComments.get(tag);
        map.put("Head_Principal_Remark", strHeadMasterComment1);
        map.put("Conduct", strConduct1);
        map.put("Attitude", strAttitude1);
        map.put("Interest", strInterest1);
        map.put("Teacher_Remark", strTeacherRemark1);
        listofComments.set(tag, map);
    }

    private void editReport(int tag, Bundle bundle) {
        MainActivity.hasMadeChanges=false;
        if (listofComments.get(tag).get("Manual_Automated_Report").equalsIgnoreCase("Auto")) {
            EditFinalReportFragment editFragment = new EditFinalReportFragment();
            editFragment.setArguments(bundle);
            mCommitCallback.onFragmentCommit(editFragment, true);
        } else {
            FinalReportDetailsUpdateFragment updateFragment = new FinalReportDetailsUpdateFragment();
            updateFragment.setArguments(bundle);
            mCommitCallback.onFragmentCommit(updateFragment, true);
        }
    }

    /**
     * This saves every student row in one PUT. It is also the first step of calculateReport, which
     * it runs again once the save has succeeded when calculate is set.
     */
    private void saveReport(final boolean calculate) {
        try {
            // A locked class saves nothing and drops the change flag, so no further save prompts
            // appear.
            if (isLocked) {
                Utils.showToast(getActivity(), "A student in the selected class has a locked report. \nPlease unlock to proceed.");
                MainActivity.hasMadeChanges = false;
                return;
            }

            for (HashMap<String, String> map : listofComments) {
                // Example: "45/60" passes and "45" fails. One bad row stops the whole save before
                // anything is sent; empty attendance is allowed.
                if (getText(map.get("Calculated_Attendance")).trim().length() > 0) {
                    if (!map.get("Calculated_Attendance").contains("/")) {
                        Utils.showToast(getActivity(), "Attendance is suppose to be in this format: Days Present/Number Of Term Days");
                        return;
                    }
                }
            }

            MainActivity.hasMadeChanges = false;
            JSONArray array = new JSONArray();
            for (int i = 0; i < listofComments.size(); i++) {
                HashMap<String, String> map = listofComments.get(i);
                JSONObject object = new JSONObject();
                // A non-numeric report identifier throws, and the catch below ends the save
                // without a request.
                object.put("Final_Report_Identifier", Integer.parseInt(map.get("Final_Report_Identifier")));
                object.put("Head_Principal_Remark", map.get("Head_Principal_Remark"));
                object.put("Conduct", getText(map.get("Conduct")));
                object.put("Attitude", getText(map.get("Attitude")));
                object.put("Interest", getText(map.get("Interest")));
                object.put("Teacher_Remark", getText(map.get("Teacher_Remark")));
                object.put("Calculated_Attendance", getText(map.get("Calculated_Attendance")));
                object.put("Updated_By", pref.getName());
                object.put("Exclude_Student_From_Report_Calculation", map.get("Exclude_Student_From_Report_Calculation"));
                // The chosen signature is written into every row, but only when the text matches a
                // signature exactly; otherwise the key is left out.
                if (listSign.contains(spAuthorisedSignature.getText().toString())) {
                    object.put("Authorized_Signature_Identifier", listOfSignatures.get(listSign.indexOf(spAuthorisedSignature.getText().toString())).get("Authorized_Signature_Identifier"));
                }
                array.put(object);
            }

            Map<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "student/final_report_comments?" + "user_id=" + pref.getUserId() + "&app_module=FinalReportManagement" + "&app_feature=UpdateFinalReportComment");
            params.put("body", array.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String json) {
                    try {
                        JSONObject object = new JSONObject(json);
                        if (object.has("message")) {
                            String value = object.getString("message");
                            // Only this exact message, ignoring case, counts as success; any other
                            // reply leaves the rows as they are.
                            if (value.equalsIgnoreCase("Comments updated successfully")) {
                                Utils.showAlert(getActivity(), "Success", object.getString("message"));
                                if (calculate) {
                                    calculateReport(true);
                                }
                                // After a successful save the rows are cleared and loaded again
                                // from the server, so the screen shows the stored values.
                                linearLayout.removeAllViews();
                                listofComments.clear();
                                String strAttitude = listofClass.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier");
                                getStudentList(strAttitude);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String errResponse) {
                    displayErrorAlert(errResponse);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getHeadmasterComment(String classId) {

        // The five option lists are cleared before the request, so until the reply arrives the
        // comment dialog uses the resource arrays.
        listHeadMasterRemark.clear();
        listOfAttitude.clear();
        listOfConduct.clear();
        listOfInterest.clear();
        listOfTeacher.clear();

        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "student/final_report_comments_list" + "?class_id=" + classId);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONArray arr = new JSONArray(json);
                    boolean flagAttitude = true, flagConduct = true, flagInterest = true, flagHead = true, flagTeacher = true;
                    ArrayList<HashMap<String, String>> listComments, listAttitude, listInterest, listConduct, listTeacher;
                    listComments = new ArrayList<HashMap<String, String>>();
                    listAttitude = new ArrayList<HashMap<String, String>>();
                    listInterest = new ArrayList<HashMap<String, String>>();
                    listConduct = new ArrayList<HashMap<String, String>>();
                    listTeacher = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject object = arr.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Student_Report_Comment_Category", object.getString("Student_Report_Comment_Category"));
                        map.put("Student_Report_Comment_Detail", object.getString("Student_Report_Comment_Detail"));
                        map.put("Positive_Negative_Comment", object.getString("Positive_Negative_Comment"));

                        // An entry whose Index is "0" goes to the front of its category and marks
                        // that a placeholder came from the server; other entries keep server
                        // order.
                        if (object.getString("Student_Report_Comment_Category").equalsIgnoreCase("Attitude")) {
                            if (object.getString("Index").equalsIgnoreCase("0")) {
                                listAttitude.add(0, map);
                                flagAttitude = false;
                            } else {
                                listAttitude.add(map);
                            }
                        }
                        if (object.getString("Student_Report_Comment_Category").equalsIgnoreCase("Conduct")) {
                            if (object.getString("Index").equalsIgnoreCase("0")) {
                                listConduct.add(0, map);
                                flagConduct = false;
                            } else {
                                listConduct.add(map);
                            }
                        }
                        if (object.getString("Student_Report_Comment_Category").equalsIgnoreCase("Interest")) {
                            if (object.getString("Index").equalsIgnoreCase("0")) {
                                listInterest.add(0, map);
                                flagInterest = false;
                            } else {
                                listInterest.add(map);
                            }
                        }

                        if (object.getString("Student_Report_Comment_Category").equalsIgnoreCase("Headmaster Remark")) {
                            if (object.getString("Index").equalsIgnoreCase("0")) {
                                listComments.add(0, map);
                                flagHead = false;
                            } else {
                                listComments.add(map);
                            }
                        }

                        if (object.getString("Student_Report_Comment_Category").equalsIgnoreCase("Teacher Remarks")) {
                            if (object.getString("Index").equalsIgnoreCase("0")) {
                                listTeacher.add(0, map);
                                flagTeacher = false;
                            } else {
                                listTeacher.add(map);
                            }
                        }
                    }

                    // Without a server placeholder, element 0 of the resource array is put first,
                    // because the dialog spinners treat position 0 as no choice.
                    if (flagAttitude) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Student_Report_Comment_Category", "Attitude");
                        map.put("Student_Report_Comment_Detail", strAttitude[0]);
                        map.put("Positive_Negative_Comment", "");
                        listAttitude.add(0, map);
                    }
                    for (HashMap<String, String> map : listAttitude) {
                        listOfAttitude.add(map.get("Student_Report_Comment_Detail"));
                    }

                    if (flagConduct) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Student_Report_Comment_Category", "Conduct");
                        map.put("Student_Report_Comment_Detail", strConduct[0]);
                        map.put("Positive_Negative_Comment", "");
                        listConduct.add(0, map);
                    }
                    for (HashMap<String, String> map : listConduct) {
                        listOfConduct.add(map.get("Student_Report_Comment_Detail"));
                    }

                    if (flagInterest) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Student_Report_Comment_Category", "Interest");
                        map.put("Student_Report_Comment_Detail", strInterest[0]);
                        map.put("Positive_Negative_Comment", "");
                        listInterest.add(0, map);
                    }
                    for (HashMap<String, String> map : listInterest) {
                        listOfInterest.add(map.get("Student_Report_Comment_Detail"));
                    }

                    if (flagHead) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Student_Report_Comment_Category", "Interest");
                        map.put("Student_Report_Comment_Detail", strHMRemark[0]);
                        map.put("Positive_Negative_Comment", "");
                        listComments.add(0, map);
                    }
                    for (HashMap<String, String> map : listComments) {
                        listHeadMasterRemark.add(map.get("Student_Report_Comment_Detail"));
                    }

                    if (flagTeacher) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Student_Report_Comment_Category", "Interest");
                        map.put("Student_Report_Comment_Detail", strTeacherRemark[0]);
                        map.put("Positive_Negative_Comment", "");
                        listTeacher.add(0, map);
                    }
                    for (HashMap<String, String> map : listTeacher) {
                        listOfTeacher.add(map.get("Student_Report_Comment_Detail"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailed(String json) {
            }
        });
    }

    /**
     * Shared by all five comment fields of every dialog; any edit marks the screen as changed.
     */
    TextWatcher commentDialogTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            MainActivity.hasMadeChanges=true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    private void sortStringData(final String strField) {
        Collections.sort(listofComments, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                return Utils.sortString(map1.get(strField), map2.get(strField), asc_desc);
            }
        });
    }

    private void sortNumber(final String strField) {
        // Collections.sort is stable, so students with equal values keep their relative order.
        // asc_desc sets the direction when the sort runs.
        Collections.sort(listofComments, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                return Utils.sortDouble(Double.valueOf(convertNullToZerp(map1.get(strField))), Double.valueOf(convertNullToZerp(map2.get(strField))), asc_desc);
            }
        });
    }

}
