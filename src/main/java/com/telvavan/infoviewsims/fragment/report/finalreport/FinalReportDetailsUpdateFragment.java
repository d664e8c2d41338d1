/*
 * Edits one student's final report at a time while paging through the class's students. All
 * reports of the class are fetched once into listOfReports; getDataSwitch picks the one for
 * studentsArray[dataIndex], and processCourseData copies it into hashMap, the header fields and
 * listOfCourse, from which setData builds one editable row per course. callWebService PUTs the
 * edited report and copies it back into listOfReports. It then deletes removed rows on the server
 * and either loads the target student, closes the screen or asks the server to regenerate the
 * report. Paging, submit and the comment dialog's save all go through it; a locked report is never
 * sent, and paging then reads the local copy.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.CommentFragment;
import com.telvavan.infoviewsims.dialog.FinalReportDetailsDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.administration.ViewChildAssessmentReport;
import com.telvavan.infoviewsims.fragment.student.StudentAward;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network callbacks here can arrive in any order. hashMap is null until the first report is shown,
 * and dataIndex runs ahead of loadedIndex while a save started by paging is in flight, so code
 * that runs after a request must not assume either is set or that the two are equal.
 */
public class FinalReportDetailsUpdateFragment extends BaseFragment {

    /**
     * urlCourse is the GET endpoint for every report of the class and urlCreche the one for the
     * assessment entries; both come from the arguments, as url and url2.
     */
    String urlCourse, urlCreche;
    private TextView tvPreview, tvRegenerate;
    private TextView tvStudentName;
    private TextView tvClassName;
    private TextView tvAwards;
    private TextView tvDate;
    private TextView tvAverageScore, tvTerm;
    private TextView tvGPA;
    private EditText etOverallPosition;
    private EditText etLateness;
    private EditText etAttitude;
    private EditText etConduct;
    private EditText etInterest;
    private EditText etHeadMasterComment;
    private EditText etAttendance;
    private EditText etTeacherRemarks;
    private EditText etAge;
    private EditText etOtherAttitude;
    private EditText etOtherConduct;
    private EditText etOtherInterest;
    private EditText etOtherHeadMasterComment;
    private EditText etOtherTeacherRemarks;
    private EditText etAgeStage,etCGPA,etCGPARange,etMajorDiff,etAverageAge;
    private Spinner spPromoClass, spAttitude, spConduct, spInterest, spHeadMasterComment, spTeacherRemarks;

    private Button btnsubmit, btnRecoverDeletedItems, btnViewChildAssessment;
    private CheckBox chkflipComment, chkflipComment1, chkflipComment2, chkflipComment3, chkflipComment4;
    private ImageView imgLockClose, imgLockOpen;
    private LinearLayout llItems,Lllinks;
    private ImageView imgBack, imgNext;
    private LinearLayout llAwards;
    /**
     * isSubmit makes a successful save close this screen, and regenerate makes it rebuild the
     * report instead of just reloading; both are reset when a save fails. isFirstLoad stays true
     * while fields are filled from data, so the watchers do not count that filling as an edit.
     */
    private boolean isSubmit = false, regenerate = false, isFirstLoad = true;
    /**
     * Mirrors Report_Lock_Status of the shown report; while true, rows hide their delete button,
     * submit is disabled and callWebService returns without sending anything.
     */
    private boolean isLocked = false;
    private UserPreference pref;
    /**
     * Assessment entries of the shown student grouped by development category: one inner list per
     * category, in the order each category first appears.
     */
    private ArrayList<ArrayList<HashMap<String, String>>> ArrayOfData = new ArrayList<ArrayList<HashMap<String, String>>>();
    /**
     * Index into studentsArray of the student to show next; paging changes it before the save
     * starts, and a failed save sets it back to loadedIndex.
     */
    private int dataIndex = 0;
    // Index of the student whose report is currently on screen.
    private int loadedIndex = 0;
    private String[] strAttitude, strConduct, strInterest, strHMRemark, strTeacherRemark;
    private ArrayList<HashMap<String, String>> listOfClass = new ArrayList<>();
    /**
     * Classroom id sent as Promoted_To_Identifier; only a non-zero position of the promotion
     * spinner sets it, so otherwise it keeps whatever value it last had.
     */
    private String strPromoClassId;
    /**
     * All assessment entries for every student, unfiltered; processCrecheData picks the shown
     * student's entries out of it each time a report is loaded.
     */
    private JSONArray crecheDataArray;
    private AutoCompleteTextView spMajor;
    /**
     * One map per course row of the shown report, keyed by the server's field names; a row view's
     * tag is its index here, and every edit in a row writes into the map at that index.
     */
    private ArrayList<HashMap<String, String>> listOfCourse = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfAwards = new ArrayList<>();
    /**
     * Maps of removed rows, kept in the same order as deletedLineItemViews so that entry i of each
     * list belongs to the same row; they are deleted on the server only after a save succeeds.
     */
    private ArrayList<HashMap<String, String>> listOfDeletedItems = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfMajor = new ArrayList<>();
    /**
     * Student ids in paging order, compared with each report's Student_Identifier to find the
     * report to show.
     */
    private String[] studentsArray;
    /**
     * Local copy of every report of the class; saveUpdatedFields replaces an entry after a save,
     * so paging back to that student shows the edited values without a new request.
     */
    private ArrayList<JSONObject> listOfReports = new ArrayList<>();
    private ArrayList<View> deletedLineItemViews = new ArrayList<>();
    /**
     * Header fields of the shown report; null until the first report has been processed. The award
     * button checks for null, the preview and save paths read it directly.
     */
    private HashMap<String, String> hashMap = null;
    /**
     * Programme names for the major field's dropdown, in the same order as the maps in
     * listOfMajor.
     */
    private List<String> listMajor = new ArrayList<>();
    /**
     * Comment choices per category from the server; the element at index 0 is the spinner's prompt
     * row, and spinner position i maps to element i of its list.
     */
    private ArrayList<HashMap<String, String>> listOfAttitude = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfConduct = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfInterest = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfHeadMasterRemark = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfTeacherRemark = new ArrayList<>();


    /**
     * Shared by the header EditTexts to mark unsaved work; the five Other comment fields are not
     * attached to it.
     */
    private TextWatcher textListner = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // While a report is being filled from data nothing is flagged; afterwards a change
            // counts as unsaved only when the report is unlocked, because a locked report cannot
            // be saved anyway.
            if (!isFirstLoad)
                MainActivity.hasMadeChanges = !isLocked;
        }
    };

    /**
     * Runs after onCreateView; pref is created again here, although onCreateView already created
     * it because the requests it starts need it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(getString(R.string.edit_final_report));

        pref = new UserPreference(getActivity());
    }

    /**
     * Binds every view and wires the handlers, then, given arguments, starts three independent
     * requests: the class's reports, the assessment entries plus comment lists, and the school's
     * programmes. With no arguments the screen pops itself at once and shows a toast.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.finalreportdetailsupdate, container, false);


        Constant.setupUI(rootView.findViewById(R.id.hideshowkeyboard), getActivity());

        pref = new UserPreference(getActivity());

        llItems = (LinearLayout) rootView.findViewById(R.id.llitems);
        Lllinks = (LinearLayout) rootView.findViewById(R.id.lllinks);
        tvPreview = (TextView) rootView.findViewById(R.id.tvpreview);
        tvRegenerate = (TextView) rootView.findViewById(R.id.tvregenerate);
        // Underlines the preview and regenerate labels so they read as links.
        tvPreview.setPaintFlags(tvPreview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvRegenerate.setPaintFlags(tvRegenerate.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvStudentName = (TextView) rootView.findViewById(R.id.tvstudentname);
        tvClassName = (TextView) rootView.findViewById(R.id.tvclassroomname);
        tvAwards = (TextView) rootView.findViewById(R.id.tvawards);
        tvGPA = (TextView) rootView.findViewById(R.id.tvgpa);
        imgLockClose = (ImageView) rootView.findViewById(R.id.imglockclose);
        imgLockOpen = (ImageView) rootView.findViewById(R.id.imglockopen);
        btnsubmit = (Button) rootView.findViewById(R.id.btnsubmit);
        tvAverageScore = (TextView) rootView.findViewById(R.id.tvaverage_score);
        tvDate = (TextView) rootView.findViewById(R.id.tvdate);
        tvTerm = (TextView) rootView.findViewById(R.id.tvterm);
        etOverallPosition = (EditText) rootView.findViewById(R.id.etoverallposition);
        etLateness = (EditText) rootView.findViewById(R.id.etlateness);
        etAttitude = (EditText) rootView.findViewById(R.id.etattitude);
        etConduct = (EditText) rootView.findViewById(R.id.etconduct);
        etInterest = (EditText) rootView.findViewById(R.id.etinterest);
        etHeadMasterComment = (EditText) rootView.findViewById(R.id.etheadmastercomment);
        etAttendance = (EditText) rootView.findViewById(R.id.etattendance);
        etTeacherRemarks = (EditText) rootView.findViewById(R.id.etteachercomment);
        etOtherAttitude = (EditText) rootView.findViewById(R.id.etotherattitude);
        etOtherConduct = (EditText) rootView.findViewById(R.id.etotherconduct);
        etOtherInterest = (EditText) rootView.findViewById(R.id.etotherinterest);
        etOtherHeadMasterComment = (EditText) rootView.findViewById(R.id.etotherheadcomment);
        etOtherTeacherRemarks = (EditText) rootView.findViewById(R.id.etotherteacher);
        etAge = (EditText) rootView.findViewById(R.id.etAge);
        etAgeStage = (EditText) rootView.findViewById(R.id.etstage);

        etCGPA = (EditText) rootView.findViewById(R.id.etgpa);
        etCGPARange = (EditText) rootView.findViewById(R.id.etcgparange);
        etMajorDiff = (EditText) rootView.findViewById(R.id.etmajordiff);
        etAverageAge = (EditText) rootView.findViewById(R.id.etaverageage);

        spMajor = (AutoCompleteTextView) rootView.findViewById(R.id.spmajor);

        // Header fields whose edits count as unsaved work; typing only in an Other comment field
        // does not set the change flag.
        etOverallPosition.addTextChangedListener(textListner);
        etLateness.addTextChangedListener(textListner);
        etAttitude.addTextChangedListener(textListner);
        etConduct.addTextChangedListener(textListner);
        etInterest.addTextChangedListener(textListner);
        etHeadMasterComment.addTextChangedListener(textListner);
        etAttendance.addTextChangedListener(textListner);
        etTeacherRemarks.addTextChangedListener(textListner);
        etAge.addTextChangedListener(textListner);

        etAgeStage.addTextChangedListener(textListner);
        etCGPA.addTextChangedListener(textListner);
        etCGPARange.addTextChangedListener(textListner);
        etMajorDiff.addTextChangedListener(textListner);
        etAverageAge.addTextChangedListener(textListner);

        spPromoClass = (Spinner) rootView.findViewById(R.id.sppromoclass);
        spAttitude = (Spinner) rootView.findViewById(R.id.spattitude);
        spConduct = (Spinner) rootView.findViewById(R.id.spconduct);
        spInterest = (Spinner) rootView.findViewById(R.id.spinterest);
        spHeadMasterComment = (Spinner) rootView.findViewById(R.id.spheadmastercomment);
        spTeacherRemarks = (Spinner) rootView.findViewById(R.id.spteachercomment);
        chkflipComment = (CheckBox) rootView.findViewById(R.id.chkflipcomment);
        chkflipComment1 = (CheckBox) rootView.findViewById(R.id.chkflipcomment1);
        chkflipComment2 = (CheckBox) rootView.findViewById(R.id.chkflipcomment2);
        chkflipComment3 = (CheckBox) rootView.findViewById(R.id.chkflipcomment3);
        chkflipComment4 = (CheckBox) rootView.findViewById(R.id.chkflipcomment4);
        imgBack = (ImageView) rootView.findViewById(R.id.imgback);
        imgNext = (ImageView) rootView.findViewById(R.id.imgnext);

        // Each array's first element is the prompt shown at position 0 until the server's comment
        // lists replace these adapters, and it becomes the prompt row when the server gives no
        // index-0 entry.
        strAttitude = getResources().getStringArray(R.array.selectattitude);
        strConduct = getResources().getStringArray(R.array.selectconduct);
        strInterest = getResources().getStringArray(R.array.selectinterest);
        strHMRemark = getResources().getStringArray(R.array.selectheadmastercomment);
        strTeacherRemark = getResources().getStringArray(R.array.selectteacherremark);

        spAttitude.setAdapter(spinnerAdap(strAttitude));
        spConduct.setAdapter(spinnerAdap(strConduct));
        spInterest.setAdapter(spinnerAdap(strInterest));
        spHeadMasterComment.setAdapter(spinnerAdap(strHMRemark));
        spTeacherRemarks.setAdapter(spinnerAdap(strTeacherRemark));

        ImageView imgMajor = (ImageView) rootView.findViewById(R.id.imgmajor);

        // listMajor is still empty here; getSchoolProgramme fills this same list object later and
        // then sets a new adapter on spMajor.
        setDropdownFilter(spMajor, imgMajor, listMajor);

        btnRecoverDeletedItems = (Button) rootView.findViewById(R.id.btnrecoverdeleteditems);
        btnViewChildAssessment = (Button) rootView.findViewById(R.id.btnviewchildassessment);

        // Picking a canned comment copies its text into the Other field and snaps the spinner back
        // to the prompt row, so the same item can be picked again; the reset's own callback at
        // position 0 fails the check and does nothing. Before the server lists arrive they are
        // empty, and the size check stops any copy.
        spAttitude.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position < listOfAttitude.size()) {
                    etOtherAttitude.setText(listOfAttitude.get(position).get("Student_Report_Comment_Detail"));
                    spAttitude.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same copy-and-reset rule as the attitude spinner, for conduct comments.
        spConduct.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position < listOfConduct.size()) {
                    etOtherConduct.setText(listOfConduct.get(position).get("Student_Report_Comment_Detail"));
                    spConduct.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same copy-and-reset rule as the attitude spinner, for interest comments.
        spInterest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position < listOfInterest.size()) {
                    etOtherInterest.setText(listOfInterest.get(position).get("Student_Report_Comment_Detail"));
                    spInterest.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same copy-and-reset rule as the attitude spinner, for the headmaster remark.
        spHeadMasterComment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position < listOfHeadMasterRemark.size()) {
                    etOtherHeadMasterComment.setText(listOfHeadMasterRemark.get(position).get("Student_Report_Comment_Detail"));
                    spHeadMasterComment.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Same copy-and-reset rule as the attitude spinner, for the teacher remark.
        spTeacherRemarks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position < listOfTeacherRemark.size()) {
                    etOtherTeacherRemarks.setText(listOfTeacherRemark.get(position).get("Student_Report_Comment_Detail"));
                    spTeacherRemarks.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        tvPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the stored report file named by Student_Report_S3_URL of the shown report;
                // hashMap must already be set when this is tapped.
                Utils.previewPdf(getActivity(), hashMap.get("Student_Report_S3_URL"));
            }
        });

        tvRegenerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Regenerating first saves the current edits; only a successful save moves on to
                // getFinalReportDetails and then regenerateLink.
                regenerate = true;
                callWebService();
            }
        });

        btnViewChildAssessment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the grouped assessment entries of the shown student to the assessment
                // view, or shows the permission message.
                if (pref.getPERMISSION_VIEWASSESSMENTREPORT()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ArrayOfData", ArrayOfData);
                    ViewChildAssessmentReport details = new ViewChildAssessmentReport();
                    details.setArguments(bundle);
                    mCommitCallback.onFragmentCommit(details, true);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }

            }
        });


        btnRecoverDeletedItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Re-attaches removed rows at the end of the list, not at their old places.
                // Example: with three rows left and two removed, the views get tags 3 and 4 and
                // their maps are appended at indexes 3 and 4, so each handler's tag lookup reaches
                // its own map. Both removed lists are then emptied, so nothing is sent for
                // deletion.
                int lastIndexFromCourse = listOfCourse.size();
                if (deletedLineItemViews.size() > 0) {
                    for (int i = 0; i < deletedLineItemViews.size(); i++) {
                        View lineItem = deletedLineItemViews.get(i);
                        lineItem.setTag(lastIndexFromCourse + i);
                        listOfCourse.add(lastIndexFromCourse + i, listOfDeletedItems.get(i));
                        llItems.addView(lineItem);
                    }
                    listOfDeletedItems.clear();
                    deletedLineItemViews.clear();
                    btnRecoverDeletedItems.setVisibility(View.GONE);
                }

            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is allowed from index 1 upward; at index 0 the arrow is hidden instead. An
                // unlocked report is saved before moving and the save's success handler loads the
                // new index, while a locked one is switched directly from the local copy.
                if (dataIndex > 0 && dataIndex < (studentsArray.length)) {
                    if (imgNext.getVisibility() == View.INVISIBLE)
                        imgNext.setVisibility(View.VISIBLE);

                    // dataIndex moves before the save so that getDataSwitch, called from the
                    // save's success handler, loads the new student rather than the current one.
                    dataIndex -= 1;
                    // Resets the static award map shared with StudentAward before another student
                    // is shown.
                    StudentAward.awardMap = new HashMap<String, String>();
                    btnRecoverDeletedItems.setVisibility(View.GONE);
                    // The links stay hidden until processCourseData shows the next report, or
                    // until a failed save shows them again.
                    Lllinks.setVisibility(View.INVISIBLE);
                    if (isLocked)
                        getDataSwitch();
                    else
                        callWebService();
                } else {
                    imgBack.setVisibility(View.INVISIBLE);
                }
            }
        });

        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next needs at least one student after the current one. Example: with five
                // students, index 4 fails the check because 4 < 4 is false and the arrow is
                // hidden, while index 3 moves on to 4.
                if (dataIndex >= 0 && dataIndex < (studentsArray.length - 1)) {
                    if (imgBack.getVisibility() == View.INVISIBLE)
                        imgBack.setVisibility(View.VISIBLE);

                    dataIndex += 1;
                    StudentAward.awardMap = new HashMap<String, String>();
                    btnRecoverDeletedItems.setVisibility(View.GONE);
                    Lllinks.setVisibility(View.INVISIBLE);
                    if (isLocked)
                        getDataSwitch();
                    else
                        callWebService();
                } else {
                    imgNext.setVisibility(View.INVISIBLE);
                }
            }
        });

        rootView.findViewById(R.id.btnaward).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.btnaward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing can be awarded until a report is loaded.
                if (hashMap == null)
                    return;

                // Passes the shown report's classroom, class name, student and term to
                // StudentAward through its static awardMap, then opens it; the course rows are
                // removed from the screen first.
                if (pref.getPERMISSION_STUDENTAWARD()) {
                    llItems.removeAllViews();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Classroom_Identifier", hashMap.get("Classroom_Identifier"));
                    map.put("Classroom_Name", hashMap.get("Class"));
                    map.put("Student_Identifier", hashMap.get("Student_Identifier"));
                    map.put("School_Term_Identifier", hashMap.get("School_Term_Identifier"));

                    StudentAward studentAward = new StudentAward();
                    StudentAward.awardMap = map;
                    mCommitCallback.onFragmentCommit(studentAward, true);
                } else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));


            }
        });



        rootView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Submit saves with isSubmit set, so a successful save, followed by deletion of
                // removed rows when there are any, closes this screen.
                StudentAward.awardMap = new HashMap<String, String>();
                isSubmit = true;
                callWebService();
            }
        });

        // The screen needs its arguments: url, url2, student, students and classid are all read
        // from them.
        if (getArguments() == null) {
            getActivity().getSupportFragmentManager().popBackStack();
            Utils.showToast(getActivity(), "try again");
        } else {
            urlCourse = getArguments().getString("url");
            urlCreche = getArguments().getString("url2");
            // The starting student is both the target and the shown index until the first report
            // loads.
            dataIndex = getArguments().getInt("student");
            loadedIndex = dataIndex;
            studentsArray = (String[]) getArguments().getSerializable("students");
            // The three requests run independently; processCourseData also re-filters the
            // assessment data, so it does not matter whether reports or assessment data answer
            // first.
            getReportData();
            getData();
            getSchoolProgramme();
        }

        return rootView;
    }


    /**
     * Fetches the school's programmes and fills listOfMajor and listMajor side by side, one entry
     * per programme, then gives spMajor a new adapter over the names. A failed request or bad JSON
     * leaves the major field without suggestions, and the result is dropped if the fragment is no
     * longer attached.
     */
    private void getSchoolProgramme() {

        listMajor.clear();
        listOfMajor.clear();

        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school/programme?school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {

                if (isAdded()) {

                    try {
                        JSONArray array = new JSONArray(result);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json_data = array.getJSONObject(i);
                            HashMap<String, String> map1 = new HashMap<>();
                            map1.put("Program_Name", json_data.getString("Program_Name"));
                            map1.put("Program_Identifier", json_data.getString("Program_Identifier"));
                            listOfMajor.add(map1);
                            listMajor.add(json_data.getString("Program_Name"));

                        }

                        spMajor.setAdapter(spinnerAdap2(listMajor));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }

            @Override
            public void onFailed(String result) {

            }
        });

    }


    /**
     * Starts two requests. The assessment entries at urlCreche are kept whole in crecheDataArray
     * and filtered for the shown student, and the class's canned comments fill the five comment
     * lists and rebuild the five spinners. A failure of either request shows nothing to the user.
     */
    private void getData() {
        ArrayOfData.clear();

        Map<String, String> map = new HashMap<>();
        map.put("url", urlCreche);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (isAdded()) {

                        // If no report has been shown yet, hashMap is null and the filtering
                        // throws inside processCrecheData, which catches it; processCourseData
                        // filters again once a report loads.
                        crecheDataArray = new JSONArray(result);
                        processCrecheData();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {

            }
        });


        // Comment choices are per classroom, taken from the classid argument.
        String classroom_id = getArguments().getString("classid");
        map = new HashMap<>();
        map.put("url", Constant.URL + "student/final_report_comments_list?class_id=" + classroom_id);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);

                    // Each flag stays true until the server supplies an entry with Index "0" for that category
                    boolean isAttitudeEmpty = true, isConductEmpty = true, isInterestEmpty = true, isHeadmasterRemarkEmpty = true,isTeacherRemarkEmpty=true;

                    // Each entry goes to the list of its category, matched without regard to case,
                    // and entries of other categories are dropped. An entry with Index "0" is put
                    // at the front and the rest keep server order. Example: Attitude entries A, B
                    // and C with Index 2, 0 and 1 give the list B, A, C.
                    for (int i=0; i<array.length(); i++) {

                        JSONObject json_data = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Student_Report_Comment_Category", json_data.getString("Student_Report_Comment_Category"));
                        map.put("Student_Report_Comment_Detail", json_data.getString("Student_Report_Comment_Detail"));
                        map.put("Positive_Negative_Comment", json_data.getString("Positive_Negative_Comment"));

                        if (json_data.getString("Student_Report_Comment_Category").equalsIgnoreCase("Attitude")) {
                            if (json_data.getString("Index").equalsIgnoreCase("0")) {
                                isAttitudeEmpty = false;
                                listOfAttitude.add(0, map);
                            } else
                                listOfAttitude.add(map);
                        }

                        if (json_data.getString("Student_Report_Comment_Category").equalsIgnoreCase("Conduct")) {
                            if (json_data.getString("Index").equalsIgnoreCase("0")) {
                                isConductEmpty = false;
                                listOfConduct.add(0, map);
                            } else
                                listOfConduct.add(map);
                        }

                        if (json_data.getString("Student_Report_Comment_Category").equalsIgnoreCase("Interest")) {
                            if (json_data.getString("Index").equalsIgnoreCase("0")) {
                                isInterestEmpty = false;
                                listOfInterest.add(0, map);
                            } else
                                listOfInterest.add(map);
                        }

                        if (json_data.getString("Student_Report_Comment_Category").equalsIgnoreCase("Headmaster Remark")) {
                            if (json_data.getString("Index").equalsIgnoreCase("0")) {
                                isHeadmasterRemarkEmpty = false;
                                listOfHeadMasterRemark.add(0, map);
                            } else
                                listOfHeadMasterRemark.add(map);
                        }

                        if (json_data.getString("Student_Report_Comment_Category").equalsIgnoreCase("Teacher Remarks")) {
                            if (json_data.getString("Index").equalsIgnoreCase("0")) {
                                isTeacherRemarkEmpty = false;
                                listOfTeacherRemark.add(0, map);
                            } else
                                listOfTeacherRemark.add(map);
                        }


                    }

                    // Without an index-0 entry the list gets the first resource string as its
                    // front element, so position 0 is always a prompt row that the spinner handler
                    // never copies. If several entries had Index "0", the last one read sits at
                    // position 0.
                    if (isAttitudeEmpty) {
                        HashMap<String, String>  map2 = new HashMap<>();
                        map2.put("Student_Report_Comment_Category", "Interest");
                        map2.put("Student_Report_Comment_Detail", strAttitude[0]);
                        map2.put("Positive_Negative_Comment", "");
                        listOfAttitude.add(0, map2);
                    }

                    // The labels are built from the same list in the same order, which keeps
                    // spinner position i equal to list index i for the selection handler.
                    List<String> list2 = new ArrayList<>();
                    for (HashMap<String, String> map1 : listOfAttitude) {
                        list2.add(map1.get("Student_Report_Comment_Detail"));
                    }

                    ArrayAdapter dataAdapter2 = new ArrayAdapter(getActivity(), R.layout.spinner_item, list2);

                    dataAdapter2.setDropDownViewResource(R.layout.spinner_item);
                    spAttitude.setAdapter(dataAdapter2);


                    if (isConductEmpty) {
                        HashMap<String, String>  map2 = new HashMap<>();
                        map2.put("Student_Report_Comment_Category", "Interest");
                        map2.put("Student_Report_Comment_Detail", strConduct[0]);
                        map2.put("Positive_Negative_Comment", "");
                        listOfConduct.add(0, map2);
                    }

                    List<String> list3 = new ArrayList<>();
                    for (HashMap<String, String> map1 : listOfConduct) {
                        list3.add(map1.get("Student_Report_Comment_Detail"));
                    }

                    ArrayAdapter dataAdapter3 = new ArrayAdapter(getActivity(), R.layout.spinner_item, list3);

                    dataAdapter3.setDropDownViewResource(R.layout.spinner_item);
                    spConduct.setAdapter(dataAdapter3);

                    if (isInterestEmpty) {
                        HashMap<String, String>  map2 = new HashMap<>();
                        map2.put("Student_Report_Comment_Category", "Interest");
                        map2.put("Student_Report_Comment_Detail", strInterest[0]);
                        map2.put("Positive_Negative_Comment", "");
                        listOfInterest.add(0, map2);
                    }

                    List<String> list4 = new ArrayList<>();
                    for (HashMap<String, String> map1 : listOfInterest) {
                        list4.add(map1.get("Student_Report_Comment_Detail"));
                    }

                    ArrayAdapter dataAdapter4 = new ArrayAdapter(getActivity(), R.layout.spinner_item, list4);

                    dataAdapter4.setDropDownViewResource(R.layout.spinner_item);
                    spInterest.setAdapter(dataAdapter4);

                    if (isHeadmasterRemarkEmpty) {
                        HashMap<String, String>  map2 = new HashMap<>();
                        map2.put("Student_Report_Comment_Category", "Interest");
                        map2.put("Student_Report_Comment_Detail", strHMRemark[0]);
                        map2.put("Positive_Negative_Comment", "");
                        listOfHeadMasterRemark.add(0, map2);
                    }

                    List<String> list5 = new ArrayList<>();
                    for (HashMap<String, String> map1 : listOfHeadMasterRemark) {
                        list5.add(map1.get("Student_Report_Comment_Detail"));
                    }

                    ArrayAdapter dataAdapter5 = new ArrayAdapter(getActivity(), R.layout.spinner_item, list5);

                    dataAdapter5.setDropDownViewResource(R.layout.spinner_item);
                    spHeadMasterComment.setAdapter(dataAdapter5);

                    if (isTeacherRemarkEmpty) {
                        HashMap<String, String>  map2 = new HashMap<>();
                        map2.put("Student_Report_Comment_Category", "Interest");
                        map2.put("Student_Report_Comment_Detail", strTeacherRemark[0]);
                        map2.put("Positive_Negative_Comment", "");
                        listOfTeacherRemark.add(0, map2);
                    }

                    List<String> list6 = new ArrayList<>();
                    for (HashMap<String, String> map1 : listOfTeacherRemark) {
                        list6.add(map1.get("Student_Report_Comment_Detail"));
                    }

                    ArrayAdapter dataAdapter6 = new ArrayAdapter(getActivity(), R.layout.spinner_item, list6);

                    dataAdapter6.setDropDownViewResource(R.layout.spinner_item);
                    spTeacherRemarks.setAdapter(dataAdapter6);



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
     * Rebuilds every course row from listOfCourse, discarding earlier row views and numbering tags
     * from zero. Each row's watchers write straight back into its map and recompute the total from
     * the two scores. Setting the field texts fires those watchers, so when this runs after the
     * first load, as after a delete or a returned comment, the rebuild alone marks the report as
     * changed.
     */
    private void setData() {
        llItems.removeAllViews();
        // With no courses the method returns before isFirstLoad is cleared.
        if (listOfCourse.size() == 0) {
            return;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfCourse.size(); i++) {
            final HashMap<String, String> mapOfMarks = listOfCourse.get(i);
            final View convertView = inflater.inflate(R.layout.rowfinalreportdetailsupdate, llItems, false);
            // Handlers read the position from this tag when they fire, not from i, so they still
            // reach the right map after deletions and recoveries renumber the rows.
            convertView.setTag(i);
            final TextView tvSubjectName = (TextView) convertView.findViewById(R.id.tvsubjectname);
            final EditText etClassTotal = (EditText) convertView.findViewById(R.id.etclasstotal);
            final EditText etExamTotal = (EditText) convertView.findViewById(R.id.etexamtotal);
            final EditText etEfforts = (EditText) convertView.findViewById(R.id.eteffort);
            final CheckBox chkExclude = (CheckBox) convertView.findViewById(R.id.chkexclude);
            final TextView tvTotal = (TextView) convertView.findViewById(R.id.tvtotal);
            Button btnComment = (Button) convertView.findViewById(R.id.btncomment);
            Button btnDelete = (Button) convertView.findViewById(R.id.imgdelete);

            // Without the permission the exclude box is hidden, but the row's stored exclude value
            // is still sent on save.
            if (!pref.getPERMISSION_EXCLUDESTUDENTFROMREPORT())
                chkExclude.setVisibility(View.GONE);

            // A locked report shows rows without the delete button.
            if (isLocked)
                btnDelete.setVisibility(View.GONE);

            btnComment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The course id must be numeric, since it is parsed to int for the query; the
                    // remark and total passed on are the row's current values, including unsaved
                    // edits.
                    int pos = (Integer) convertView.getTag();
                    String courseId = listOfCourse.get(pos).get("Course_Identifier");
                    int courseIdInt = Integer.parseInt(courseId);
                    String remarks = getText(mapOfMarks.get("Teacher_Remark"));

                    String classTotal = getTextDesk(mapOfMarks.get("Calculated_Total_Marks"));
                    String url_comments = Constant.URL + "course/teacher_remarks?" + "school_id=" + pref.getSchoolId() + "&course_id=" + courseIdInt;
                    showComments(url_comments, pos, classTotal, remarks);
                }
            });


            // The last row's fields end input on the keyboard; all others move focus to the next
            // field.
            if (i == (listOfCourse.size() - 1)) {
                etClassTotal.setImeOptions(EditorInfo.IME_ACTION_DONE);
                etExamTotal.setImeOptions(EditorInfo.IME_ACTION_DONE);
                etEfforts.setImeOptions(EditorInfo.IME_ACTION_DONE);
            } else {
                etClassTotal.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                etExamTotal.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                etEfforts.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }

            etClassTotal.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {

                    // Stores the raw text as the classroom score, then recomputes the row total
                    // from both scores, skipping a score that is blank. The exam watcher below
                    // does the same after storing its own field.
                    int pos = (Integer) convertView.getTag();
                    HashMap<String, String> map = listOfCourse.get(pos);

                    map.put("Calculated_Classroom_Score", s.toString());
                    listOfCourse.set(pos, map);

                    TextView tvTolal = (TextView) convertView.findViewById(R.id.tvtotal);
                    tvTolal.setText("0");
                    BigDecimal total = BigDecimal.ZERO;

                    // The sum is kept exact, so fractions in the scores are kept in the total
                    // that is stored and shown: "35.5" and "50.7" give "86.2", "30" and "45"
                    // give "75".
                    if (map.get("Calculated_Classroom_Score").trim().length() > 0)
                        total = total.add(BigDecimal.valueOf(Double.parseDouble(convertNullToZerp(map.get("Calculated_Classroom_Score")))));
                    if (map.get("Calculated_Examination_Score").trim().length() > 0)
                        total = total.add(BigDecimal.valueOf(Double.parseDouble(convertNullToZerp(map.get("Calculated_Examination_Score")))));

                    map.put("Calculated_Total_Marks", total.stripTrailingZeros().toPlainString());
                    listOfCourse.set(pos, map);
                    tvTolal.setText(total.stripTrailingZeros().toPlainString());


                    if (!isFirstLoad)
                        MainActivity.hasMadeChanges = true;

                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });

            etExamTotal.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {

                    // Mirrors the classroom watcher. Example: with a classroom score of "30" and
                    // the exam changed to "45.50", the total becomes "75.5" in both the map and
                    // the row.
                    int pos = (Integer) convertView.getTag();
                    HashMap<String, String> map = listOfCourse.get(pos);

                    map.put("Calculated_Examination_Score", s.toString());
                    listOfCourse.set(pos, map);

                    TextView tvTolal = (TextView) convertView.findViewById(R.id.tvtotal);
                    tvTolal.setText("0");
                    BigDecimal total = BigDecimal.ZERO;

                    if (map.get("Calculated_Classroom_Score").trim().length() > 0)
                        total = total.add(BigDecimal.valueOf(Double.parseDouble(convertNullToZerp(map.get("Calculated_Classroom_Score")))));
                    if (map.get("Calculated_Examination_Score").trim().length() > 0)
                        total = total.add(BigDecimal.valueOf(Double.parseDouble(convertNullToZerp(map.get("Calculated_Examination_Score")))));

                    map.put("Calculated_Total_Marks", total.stripTrailingZeros().toPlainString());
                    listOfCourse.set(pos, map);
                    tvTolal.setText(total.stripTrailingZeros().toPlainString());

                    if (!isFirstLoad)
                        MainActivity.hasMadeChanges = true;

                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });

            etEfforts.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {

                    int pos = (Integer) convertView.getTag();
                    HashMap<String, String> map = listOfCourse.get(pos);

                    // The effort grade is stored trimmed, unlike the scores; showComments later
                    // hands this value to the comment dialog.
                    map.put("Student_Effort_Grade", s.toString().trim());
                    listOfCourse.set(pos, map);

                    if (!isFirstLoad)
                        MainActivity.hasMadeChanges = true;
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });

            // Removing a row is local until the next save: the view and its map are parked for
            // recovery, the map is dropped from listOfCourse and all rows are rebuilt, which
            // renumbers the remaining tags.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At least one row must stay. Example: with one row left, delete only shows
                    // the cannot-delete message.
                    if (listOfCourse.size() > 1) {
                        int pos = (Integer) convertView.getTag();
                        deletedLineItemViews.add(convertView);
                        listOfDeletedItems.add(mapOfMarks);
                        listOfCourse.remove(pos);
                        setData();

                        if (btnRecoverDeletedItems.getVisibility() == View.GONE)
                            btnRecoverDeletedItems.setVisibility(View.VISIBLE);
                    } else {
                        displayMessage(getString(R.string.cannot_delete_all_items));
                    }
                }
            });

            // Stores the exclusion as "1" or "0" in the row's map; the save body sends this string
            // unchanged.
            chkExclude.setOnClickListener(view -> {
                int pos = (Integer) convertView.getTag();
                if (chkExclude.isChecked())
                    listOfCourse.get(pos).put("Exclude_Student_From_Report_Calculation", "1");
                else
                    listOfCourse.get(pos).put("Exclude_Student_From_Report_Calculation", "0");
            });

            etClassTotal.setTag("score" + i);
            // Only "1", in any case, checks the box; any other value, blank included, leaves it
            // clear.
            if (getText(mapOfMarks.get("Exclude_Student_From_Report_Calculation")).equalsIgnoreCase("1"))
                chkExclude.setChecked(true);
            else
                chkExclude.setChecked(false);
            etExamTotal.setText(getText(mapOfMarks.get("Calculated_Examination_Score")));
            etClassTotal.setText(getText(mapOfMarks.get("Calculated_Classroom_Score")));
            etEfforts.setText(getText(mapOfMarks.get("Student_Effort_Grade")));
            tvSubjectName.setText(getTextDesk(mapOfMarks.get("Course_Name")));
            // The score watchers fired when the two fields above were filled, and they already
            // rewrote Calculated_Total_Marks from the scores. The total shown here is therefore
            // the recomputed sum, not the server's value.
            tvTotal.setText(getTextDesk(mapOfMarks.get("Calculated_Total_Marks")));

            // Tapping a row opens the details dialog, which receives this row's own map object
            // through the dialog's static hashMap field, with this fragment as target under
            // request code 120.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    int pos = (Integer) convertView.getTag();
                    HashMap<String, String> map = listOfCourse.get(pos);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    FinalReportDetailsDialog dialog = FinalReportDetailsDialog.newInstance();
                    FinalReportDetailsDialog.hashMap = map;
                    dialog.setTargetFragment(FinalReportDetailsUpdateFragment.this, 120);//requestcode = 120
                    dialog.show(ft, "dialog");

                }
            });

            llItems.addView(convertView);
        }

        // From here on, watcher callbacks count as user edits.
        isFirstLoad = false;

    }

    /**
     * Opens the comment dialog for one course row with the row's current remark, effort,
     * additional comment and topic, plus a Student built from the report header carrying the row
     * total. The row index travels in the arguments and comes back in the result, which
     * onActivityResult uses to write into the right map.
     */
    private void showComments(String url_comments, int position, String classroomtotal, String comment) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        Student student = new Student();
        student.setClassroomTotal(classroomtotal);
        // The whole student name goes into the first name and the last name is left empty.
        student.setFrist_Name(hashMap.get("Student_Name"));
        student.setLast_Name("");
        student.setClassroom_Name(hashMap.get("Class"));
        CommentFragment dialog = CommentFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("url", url_comments);
        bundle.putString("comment", comment);
        bundle.putString("Effort", listOfCourse.get(position).get("Student_Effort_Grade"));
        bundle.putString("additional_comment", listOfCourse.get(position).get("Additional_Comment"));
        bundle.putString("topic", listOfCourse.get(position).get("Topic_Strand"));
        bundle.putInt("position", position);
        bundle.putSerializable("student", student);
        dialog.setArguments(bundle);
        dialog.setTargetFragment(FinalReportDetailsUpdateFragment.this, 111);//requestcode = 111
        dialog.show(ft, "commentdialog");
    }

    /**
     * Handles only the comment dialog's result, request code 111. The four returned values are
     * written into the row at the returned position, the rows are rebuilt, and the user is asked
     * to save now or keep editing. Saving calls callWebService with dataIndex unchanged, so the
     * same student is reloaded afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 111) {

            String strComment = data.getStringExtra("comment");
            String effort = data.getStringExtra("Effort");
            String additional_comment = data.getStringExtra("additional_comment");
            String topic = data.getStringExtra("topic");
            Log.e("strComment", strComment);


            // A result without a position writes into row 0.
            final int pos = data.getIntExtra("position", 0);
            Log.e("pos", pos + "");

            HashMap<String, String> map = listOfCourse.get(pos);

            map.put("Teacher_Remark", strComment);
            map.put("Student_Effort_Grade", effort);
            map.put("Additional_Comment", additional_comment);
            map.put("Topic_Strand", topic);

            listOfCourse.set(pos, map);

            setData();

            String strMsg = "You have just entered comments for " + hashMap.get("Student_Name") + ". Do you want to save them or do you want continue?";

            // Marks unsaved work directly, whether or not the rebuild's watchers already did;
            // saveChangesDialog clears it again for a locked report.
            MainActivity.hasMadeChanges = true;
            saveChangesDialog(strMsg, "Save", "Continue", 3);

        }


    }


    /**
     * Saves the shown report with one PUT whose body is a one-element array holding the header
     * fields, the merged comments and every course row. On success the same values are copied into
     * hashMap and listOfReports, removed rows are deleted if there are any, and the screen
     * continues according to regenerate and isSubmit. Any failure, including an error while
     * building the body, resets both flags and shows the links again.
     */
    private void callWebService() {

        // A locked report is never sent; the change flag and regenerate are cleared so nothing
        // waits on this save.
        if (isLocked) {
            Utils.showToast(getActivity(), "This report has been locked. \nPlease unlock to proceed.");
            MainActivity.hasMadeChanges = false;
            regenerate = false;
            return;
        }

        try {

            JSONArray array = new JSONArray();

            final JSONObject object = new JSONObject();

            String strAttitude = etAttitude.getText().toString().trim();
            String strConduct = etConduct.getText().toString().trim();
            String strInterest = etInterest.getText().toString().trim();
            String strHeadComm = etHeadMasterComment.getText().toString().trim();
            String strTeacherComm = etTeacherRemarks.getText().toString().trim();
            String strAge = etAge.getText().toString().trim();

            String strOAttitude = etOtherAttitude.getText().toString().trim();
            String strOConduct = etOtherConduct.getText().toString().trim();
            String strOInterest = etOtherInterest.getText().toString().trim();
            String strOHeadComm = etOtherHeadMasterComment.getText().toString().trim();
            String strOTeacherComm = etOtherTeacherRemarks.getText().toString().trim();


            // The Other text is merged with the main text using a separator string: a checked box
            // puts it after the main text, an unchecked one puts it in front. Example: main
            // "Good", Other "Polite", checked gives "Good", separator, "Polite"; an empty main
            // gives just "Polite"; an empty Other leaves the main text as it is.
            if (strOAttitude.length() > 0) {
                if (chkflipComment.isChecked()) {
                    if (strAttitude.trim().length() > 0)
                        strAttitude += getString(R.string.additional_attidude_comment) + strOAttitude;
                    else
                        strAttitude = strOAttitude;

                } else {
                    if (strAttitude.trim().length() > 0)
                        strAttitude = strOAttitude + getString(R.string.additional_attidude_comment) + strAttitude;
                    else
                        strAttitude = strOAttitude;

                }
            }

            // Same merge for conduct, ordered by chkflipComment1.
            if (strOConduct.length() > 0) {
                if (chkflipComment1.isChecked()) {
                    if (strConduct.trim().length() > 0)
                        strConduct += getString(R.string.additional_conduct_comment) + strOConduct;
                    else
                        strConduct = strOConduct;
                } else {
                    if (strConduct.trim().length() > 0)
                        strConduct = strOConduct + getString(R.string.additional_conduct_comment) + strConduct;
                    else
                        strConduct = strOConduct;
                }
            }

            // Same merge for interest, ordered by chkflipComment2.
            if (strOInterest.length() > 0) {
                if (chkflipComment2.isChecked()) {
                    if (strInterest.trim().length() > 0)
                        strInterest += getString(R.string.additional_interest_comment) + strOInterest;
                    else
                        strInterest = strOInterest;
                } else {
                    if (strInterest.trim().length() > 0)
                        strInterest = strOInterest + getString(R.string.additional_interest_comment) + strInterest;
                    else
                        strInterest = strOInterest;
                }
            }

            // Same merge for the headmaster remark, ordered by chkflipComment3.
            if (strOHeadComm.length() > 0) {
                if (chkflipComment3.isChecked()) {
                    if (strHeadComm.trim().length() > 0)
                        strHeadComm += getString(R.string.additional_headM_comment) + strOHeadComm;
                    else
                        strHeadComm = strOHeadComm;
                } else {
                    if (strHeadComm.trim().length() > 0)
                        strHeadComm = strOHeadComm + getString(R.string.additional_headM_comment) + strHeadComm;
                    else
                        strHeadComm = strOHeadComm;
                }
            }

            // Same merge for the teacher remark, ordered by chkflipComment4.
            if (strOTeacherComm.length() > 0) {
                if (chkflipComment4.isChecked()) {
                    if (strTeacherComm.trim().length() > 0)
                        strTeacherComm += getString(R.string.additional_teacher_comment) + strOTeacherComm;
                    else
                        strTeacherComm = strOTeacherComm;
                } else {
                    if (strTeacherComm.trim().length() > 0)
                        strTeacherComm = strOTeacherComm + getString(R.string.additional_teacher_comment) + strTeacherComm;
                    else
                        strTeacherComm = strOTeacherComm;
                }
            }

            object.put("Attitude", strAttitude);
            object.put("Conduct", strConduct);
            object.put("Interest", strInterest);
            object.put("Head_Principal_Remark", strHeadComm);
            object.put("Teacher_Remark", strTeacherComm);
            object.put("Calculated_Attendance", etAttendance.getText().toString().trim());
            object.put("Attendance_Lateness", etLateness.getText().toString().trim());
            object.put("Updated_By", pref.getName());
            // Null when no non-zero promotion position has been chosen since the screen opened;
            // JSONObject.put with a null value removes the key, so the field is then left out of
            // the body.
            object.put("Promoted_To_Identifier", strPromoClassId);
            object.put("Age", strAge);

            object.put("Program_Name_Major", spMajor.getText().toString());
            object.put("Program_Difficulty_Level", etMajorDiff.getText().toString());
            object.put("Student_Age_Stage", etAgeStage.getText().toString());
            object.put("Cumulative_GPA", etCGPA.getText().toString());
            object.put("Cumulative_GPA_Date_Range", etCGPARange.getText().toString());
            object.put("Average_Age", etAverageAge.getText().toString());

            // Parsed to a number; a non-numeric id throws, the catch below handles it, and nothing
            // is sent.
            object.put("Final_Report_Identifier", Integer.parseInt(hashMap.get("Final_Report_Identifier")));

            String ranking = etOverallPosition.getText().toString().trim();
            if (ranking.length() > 0)
                object.put("Classroom_Ranking", ranking);
            else
                object.put("Classroom_Ranking", "");

            // hashMap takes the same values so saveUpdatedFields can write them into
            // listOfReports; the teacher remark is stored under Comments, the key
            // processCourseData reads it from.
            hashMap.put("Attitude", strAttitude);
            hashMap.put("Conduct", strConduct);
            hashMap.put("Interest", strInterest);
            hashMap.put("Head_Principal_Remark", strHeadComm);
            hashMap.put("Comments", strTeacherComm);
            hashMap.put("Calculated_Attendance", etAttendance.getText().toString().trim());
            hashMap.put("Attendance_Lateness", etLateness.getText().toString().trim());
            hashMap.put("Updated_By", pref.getName());
            hashMap.put("Promoted_To_Identifier", strPromoClassId);
            hashMap.put("Age", strAge);
            hashMap.put("Classroom_Ranking", object.getString("Classroom_Ranking"));


            hashMap.put("Program_Name_Major", spMajor.getText().toString());
            hashMap.put("Program_Difficulty_Level", etMajorDiff.getText().toString());
            hashMap.put("Student_Age_Stage", etAgeStage.getText().toString());
            hashMap.put("Cumulative_GPA", etCGPA.getText().toString());
            hashMap.put("Cumulative_GPA_Date_Range", etCGPARange.getText().toString());
            hashMap.put("Average_Age", etAverageAge.getText().toString());


            final JSONArray arrayCourses = new JSONArray();


            // Scores and totals are sent as numbers and the rest as strings; rows that were
            // removed and not recovered are absent here and are deleted separately after the save.
            for (int i = 0; i < listOfCourse.size(); i++) {
                HashMap<String, String> map = listOfCourse.get(i);

                JSONObject objectInner = new JSONObject();
                objectInner.put("Student_Final_Report_Line_Item_Identifier", Integer.parseInt(map.get("Student_Final_Report_Line_Item_Identifier")));
                objectInner.put("Course_Identifier", Integer.parseInt(map.get("Course_Identifier")));
                objectInner.put("Calculated_Classroom_Score", Double.parseDouble(convertNullToZerp(map.get("Calculated_Classroom_Score"))));
                objectInner.put("Calculated_Examination_Score", Double.parseDouble(convertNullToZerp(map.get("Calculated_Examination_Score"))));
                objectInner.put("Calculated_Total_Marks", Double.parseDouble(convertNullToZerp(map.get("Calculated_Total_Marks"))));
                objectInner.put("Student_Effort_Grade", map.get("Student_Effort_Grade"));
                objectInner.put("Teacher_Remark", map.get("Teacher_Remark"));
                objectInner.put("Additional_Comment", map.get("Additional_Comment"));
                objectInner.put("Updated_By", pref.getName());
                objectInner.put("Updated_Datetime", Utils.getCurrentTimeAndDate());
                objectInner.put("Topic_Strand", map.get("Topic_Strand"));
                objectInner.put("Exclude_Student_From_Report_Calculation", map.get("Exclude_Student_From_Report_Calculation"));

                arrayCourses.put(objectInner);
            }


            object.put("Courses", arrayCourses);

            array.put(object);

            Log.e("json array", array.toString());
            Map<String, String> map = new HashMap<>();
            // The action and module names are added to the query by userActivityLogUrl.
            String action = "Update Manual Report";
            String url = Constant.URL + "student/final_report?" + userActivityLogUrl(pref.getUserId(), "Final Report Management", action);
            map.put("url", url);
            map.put("body", array.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, "Saving...", new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    // The server accepted the save, so the change flag clears first.
                    // saveUpdatedFields must run before getDataSwitch, or the reload would show
                    // the old cached values.
                    MainActivity.hasMadeChanges = false;

                    saveUpdatedFields();

                    // With rows to delete, deleteLineItems takes over the rest of the flow;
                    // otherwise the flow ends here.
                    if (listOfDeletedItems != null && listOfDeletedItems.size() > 0) {
                        deleteLineItems();
                    } else {
                        displayMessage(result);
                        listOfDeletedItems.clear();
                        deletedLineItemViews.clear();

                        if (regenerate)
                            getFinalReportDetails();
                        else
                            getDataSwitch();

                        // Submit closes the screen after the reload started above.
                        if (isSubmit) {
                            displaySuccessAlert(result);
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }


                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                    // Removed rows are forgotten rather than kept for another try, so they are not
                    // deleted on the server.
                    listOfDeletedItems.clear();
                    deletedLineItemViews.clear();
                    isSubmit = false;
                    regenerate = false;
                    // The index goes back to the student still shown.
                    dataIndex = loadedIndex;
                    // The links were hidden when paging began; the shown student stays, so they
                    // are shown again.
                    Lllinks.setVisibility(View.VISIBLE);
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
            isSubmit = false;
            regenerate = false;
            dataIndex = loadedIndex;
            Lllinks.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the student's awards for the term and shows their names through setAwards; with a
     * blank student or term id nothing is requested. Each response item must hold a nested
     * School_Award with Award_Name, or parsing stops and the awards text is left as it was.
     */
    private void getAwards(String student_id, String term_id) {
        listOfAwards.clear();

        if (getText(student_id).trim().length() > 0 && getText(term_id).trim().length() > 0) {
            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "student/student_awards?" + "school_id=" + pref.getSchoolId() + "&student_id=" + student_id + "&term_id=" + term_id);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        if (isAdded()) {
                            JSONArray array = new JSONArray(result);
                            if (array.length() > 0) {

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    JSONObject awards = object.getJSONObject("School_Award");
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("Student_Award_Identifier", object.getString("Student_Award_Identifier"));
                                    map.put("School_Award_Identifier", object.getString("School_Award_Identifier"));
                                    map.put("Terminal_Report_Indicator", object.getString("Terminal_Report_Indicator"));
                                    map.put("Award_Comment", object.getString("Award_Comment"));
                                    map.put("Award_Name", awards.getString("Award_Name"));

                                    listOfAwards.add(map);
                                }
                            }

                            setAwards();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailed(String result) {
                    displayMessage(result);
                }
            });
        }

    }


    /**
     * Joins award names with " / " and then drops the last slash. Example: Gold and Art give "Gold
     * / Art / ", then "Gold / Art  " with two trailing spaces. With no awards the text is "-".
     */
    private void setAwards() {
        if (listOfAwards.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (HashMap<String, String> server : listOfAwards) {
                stringBuilder.append(server.get("Award_Name"));
                stringBuilder.append(" / ");
            }
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("/"));
            String strValues = stringBuilder.toString();
            tvAwards.setText(strValues);
        } else
            tvAwards.setText("-");
    }

    /**
     * Fills the promotion spinner so that position i always matches listOfClass index i, with
     * position 0 as the prompt. It preselects the student's own classroom, then the saved
     * promotion class when there is one, which takes precedence.
     */
    private void setSpPromoClass() {
        listOfClass.clear();
        if (pref.getListOfClassroom().size() > 0) {
            // The preference list is used as returned; its first entry's name is not shown,
            // because the label slot at position 0 is taken by the prompt text.
            listOfClass = pref.getListOfClassroom();
            if (listOfClass.size() > 0) {
                List<String> listClass = new ArrayList<String>();
                for (int i = 1; i < listOfClass.size(); i++) {
                    listClass.add(listOfClass.get(i).get("Classroom_Name"));
                }

                listClass.add(0, getString(R.string.promostring));

                spPromoClass.setAdapter(spinnerAdap2(listClass));

                for (int i = 0; i < listOfClass.size(); i++) {
                    HashMap<String, String> map = listOfClass.get(i);
                    // The loop runs to the end, so if the classroom id appears twice the later
                    // position is the one selected.
                    if (hashMap.get("Classroom_Identifier").equals(map.get("Classroom_Identifier"))) {
                        spPromoClass.setSelection(i);
                    }
                }
            }

        } else {
            // Without a preference list the cached JSON is parsed, sorted by name and given a
            // prompt entry with id "0" at the front, keeping names and ids at the same positions.
            try {
                JSONArray array = new JSONArray(pref.getClassroomCache());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.optJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Classroom_Name", jsonObject.optString("Classroom_Name"));
                    map.put("Classroom_Identifier", jsonObject.optString("Classroom_Identifier"));
                    listOfClass.add(map);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (listOfClass.size() > 0) {

                // Sorting happens before the prompt entry is inserted, so the prompt stays first.
                Collections.sort(listOfClass, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                        return lhs.get("Classroom_Name").compareTo(rhs.get("Classroom_Name"));
                    }
                });

                List<String> listClass = new ArrayList<String>();
                for (HashMap<String, String> classroom : listOfClass) {
                    listClass.add(classroom.get("Classroom_Name"));
                }

                HashMap<String, String> map = new HashMap<>();
                map.put("Classroom_Name", getString(R.string.promostring));
                map.put("Classroom_Identifier", "0");

                listOfClass.add(0, map);

                listClass.add(0, map.get("Classroom_Name"));

                spPromoClass.setAdapter(spinnerAdap2(listClass));

                for (int i = 0; i < listOfClass.size(); i++) {
                    HashMap<String, String> map2 = listOfClass.get(i);
                    if (hashMap.get("Classroom_Identifier").equals(map2.get("Classroom_Identifier"))) {
                        spPromoClass.setSelection(i);
                    }
                }
            }
        }
        // A saved promotion class overrides the preselection above; ids are compared without
        // regard to case.
        if (getText(hashMap.get("Promoted_To_Identifier")).trim().length() > 0) {
            for (int i = 0; i < listOfClass.size(); i++) {
                if (listOfClass.get(i).get("Classroom_Identifier").equalsIgnoreCase(hashMap.get("Promoted_To_Identifier"))) {
                    spPromoClass.setSelection(i);
                    break;
                }
            }
        }

        spPromoClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt and leaves strPromoClassId unchanged.
                if (position != 0) {
                    strPromoClassId = listOfClass.get(position).get("Classroom_Identifier");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Sends one DELETE whose body lists every removed row with the shown report's term, classroom
     * and student ids. It runs only after a successful save, and its success ends the flow the
     * same way: submit closes the screen, otherwise the removed lists are emptied and the report
     * is reloaded or regenerated. A non-numeric id throws while the body is built, the catch
     * swallows it, and no request goes out.
     */
    private void deleteLineItems() {
        try {
            JSONArray array = new JSONArray();
            for (HashMap<String, String> map : listOfDeletedItems) {
                JSONObject object = new JSONObject();
                object.put("School_Term_Identifier", Integer.parseInt(hashMap.get("School_Term_Identifier")));
                object.put("Course_Identifier", Integer.parseInt(map.get("Course_Identifier")));
                object.put("Classroom_Identifier", Integer.parseInt(hashMap.get("Classroom_Identifier")));
                object.put("Student_Identifier", Integer.parseInt(hashMap.get("Student_Identifier")));
                object.put("Student_Final_Report_Line_Item_Identifier", Integer.parseInt(map.get("Student_Final_Report_Line_Item_Identifier")));

                array.put(object);
            }


            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "student/report_line_item");
            map.put("body", array.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    if (isSubmit) {
                        displaySuccessAlert(result);
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        displayMessage(result);

                        listOfDeletedItems.clear();
                        deletedLineItemViews.clear();

                        if (regenerate)
                            getFinalReportDetails();
                        else
                            getDataSwitch();
                    }
                }

                @Override
                public void onFailed(String result) {
                    Utils.showToast(getActivity(), result);
                    listOfDeletedItems.clear();
                    deletedLineItemViews.clear();
                    isSubmit = false;
                    regenerate = false;
                    dataIndex = loadedIndex;
                    Lllinks.setVisibility(View.VISIBLE);
                }
            });

        } catch (Exception e) {

        }
    }


    /**
     * Replaces listOfReports with every report from urlCourse and shows the one for dataIndex. An
     * empty array leaves the screen as it was, and unparsable text is shown as a toast. It is
     * called again after a successful regeneration to reload every report.
     */
    private void getReportData() {
        listOfReports.clear();
        Map<String, String> map = new HashMap<>();
        map.put("url", urlCourse);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {

                    JSONArray array = new JSONArray(result);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            listOfReports.add(array.getJSONObject(i));
                        }

                        getDataSwitch();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showToast(getActivity(), result);
                }
            }

            @Override
            public void onFailed(String result) {

            }
        });


    }


    /**
     * Finds the report whose Student_Identifier equals studentsArray[dataIndex], ignoring case.
     * loadedIndex follows dataIndex only when a match is found, so with no match the previous
     * student stays shown and loadedIndex keeps its value.
     */
    private void getDataSwitch() {
        try {
            for (JSONObject object : listOfReports) {
                if (object.getString("Student_Identifier").equalsIgnoreCase(studentsArray[dataIndex])) {
                    loadedIndex = dataIndex;
                    processCourseData(object);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the shown report in the shape the server sent it, from hashMap and listOfCourse,
     * and replaces the matching entry of listOfReports by Student_Identifier. The key set must
     * stay the same as the one processCourseData reads, because a missing key makes its getString
     * throw and aborts the display of that report.
     */
    private void saveUpdatedFields() {
        try {
            JSONObject object = new JSONObject();

            object.put("Final_Report_Identifier", hashMap.get("Final_Report_Identifier"));
            object.put("Student_Identifier", hashMap.get("Student_Identifier"));
            object.put("School_Term_Identifier", hashMap.get("School_Term_Identifier"));
            object.put("Classroom_Identifier", hashMap.get("Classroom_Identifier"));
            object.put("Class", hashMap.get("Class"));
            object.put("Classroom_Ranking", hashMap.get("Classroom_Ranking"));
            object.put("Grade_Level_Ranking", hashMap.get("Grade_Level_Ranking"));
            object.put("Total_Score", hashMap.get("Total_Score"));
            object.put("Created_Datetime", hashMap.get("Created_Datetime"));
            object.put("Created_By", hashMap.get("Created_By"));
            object.put("Total_Classroom_Students", hashMap.get("Total_Classroom_Students"));
            object.put("Total_Grade_Level_Students", hashMap.get("Total_Grade_Level_Students"));
            object.put("Comments", hashMap.get("Comments"));
            object.put("Report_Type", hashMap.get("Report_Type"));
            object.put("Assessment_Type", hashMap.get("Assessment_Type"));
            object.put("Student_Report_URL", hashMap.get("Student_Report_URL"));
            object.put("Head_Principal_Remark", hashMap.get("Head_Principal_Remark"));
            object.put("Conduct", hashMap.get("Conduct"));
            object.put("Attitude", hashMap.get("Attitude"));
            object.put("Interest", hashMap.get("Interest"));
            object.put("Calculated_Attendance", hashMap.get("Calculated_Attendance"));
            object.put("Attendance_Lateness", hashMap.get("Attendance_Lateness"));
            object.put("Student_Report_S3_URL", hashMap.get("Student_Report_S3_URL"));
            object.put("Average_Class_Score", hashMap.get("Average_Class_Score"));
            object.put("Student_Name", hashMap.get("Student_Name"));
            object.put("Term_Name", hashMap.get("Term_Name"));

            object.put("Grading_Scale_Type", hashMap.get("Grading_Scale_Type"));
            object.put("Age", hashMap.get("Age"));
            object.put("Promoted_To_Identifier", hashMap.get("Promoted_To_Identifier"));
            object.put("Student_Award_Identifier", hashMap.get("Student_Award_Identifier"));

            object.put("Program_Name_Major", hashMap.get("Program_Name_Major"));
            object.put("Program_Difficulty_Level", hashMap.get("Program_Difficulty_Level"));
            object.put("Student_Age_Stage", hashMap.get("Student_Age_Stage"));
            object.put("GPA", hashMap.get("GPA"));
            object.put("Cumulative_GPA", hashMap.get("Cumulative_GPA"));
            object.put("Cumulative_GPA_Date_Range", hashMap.get("Cumulative_GPA_Date_Range"));
            object.put("Report_Lock_Status", hashMap.get("Report_Lock_Status"));


            object.put("Average_Age", hashMap.get("Average_Age"));


            JSONArray arrayCourses = new JSONArray();


            for (int i = 0; i < listOfCourse.size(); i++) {
                JSONObject objectInner = new JSONObject();

                HashMap<String, String> map = listOfCourse.get(i);

                // Row values are kept as strings here, unlike the numbers sent in the PUT body,
                // matching how processCourseData reads them back.
                objectInner.put("Student_Final_Report_Line_Item_Identifier", map.get("Student_Final_Report_Line_Item_Identifier"));
                objectInner.put("Course_Identifier", map.get("Course_Identifier"));
                objectInner.put("Calculated_Subject_Position", map.get("Calculated_Subject_Position"));
                objectInner.put("Calculated_Classroom_Score", map.get("Calculated_Classroom_Score"));
                objectInner.put("Calculated_Examination_Score", map.get("Calculated_Examination_Score"));
                objectInner.put("Calculated_Total_Marks", map.get("Calculated_Total_Marks"));
                objectInner.put("Calculated_Letter_Grade", map.get("Calculated_Letter_Grade"));
                objectInner.put("Calculated_Class_Average", map.get("Calculated_Class_Average"));
                objectInner.put("Teacher_Remark", map.get("Teacher_Remark"));
                objectInner.put("Additional_Comment", map.get("Additional_Comment"));
                objectInner.put("Teacher_Name", map.get("Teacher_Name"));
                objectInner.put("Created_By", map.get("Created_By"));
                objectInner.put("Created_Datetime", map.get("Created_Datetime"));
                objectInner.put("Course_Name", map.get("Course_Name"));
                objectInner.put("National_Grade_Score", map.get("National_Grade_Score"));
                objectInner.put("Student_Effort_Grade", map.get("Student_Effort_Grade"));
                objectInner.put("Topic_Strand", map.get("Topic_Strand"));
                objectInner.put("Calculated_Subject_Attendance", map.get("Calculated_Subject_Attendance"));
                objectInner.put("Exclude_Student_From_Report_Calculation", map.get("Exclude_Student_From_Report_Calculation"));

                arrayCourses.put(objectInner);
            }


            object.put("Courses", arrayCourses);

            // Only the first entry for this student is replaced.
            for (int i = 0; i < listOfReports.size(); i++) {
                if (listOfReports.get(i).getString("Student_Identifier").equalsIgnoreCase(object.getString("Student_Identifier"))) {
                    listOfReports.set(i, object);
                    break;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows one report: copies its header into a new hashMap, sets the lock state, fills the
     * header fields and empties the Other fields, fills the promotion spinner, rebuilds
     * listOfCourse and its rows, re-filters the assessment data and loads the awards. Every key is
     * read with getString, so one missing key stops the method there and leaves the rest of the
     * screen showing the previous student.
     */
    private void processCourseData(JSONObject object) {
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("Final_Report_Identifier", object.getString("Final_Report_Identifier"));
            map.put("Student_Identifier", object.getString("Student_Identifier"));
            map.put("School_Term_Identifier", object.getString("School_Term_Identifier"));
            map.put("Classroom_Identifier", object.getString("Classroom_Identifier"));
            map.put("Class", object.getString("Class"));
            map.put("Classroom_Ranking", object.getString("Classroom_Ranking"));
            map.put("Grade_Level_Ranking", object.getString("Grade_Level_Ranking"));
            map.put("Total_Score", object.getString("Total_Score"));
            map.put("Created_Datetime", object.getString("Created_Datetime"));
            map.put("Created_By", object.getString("Created_By"));
            map.put("Total_Classroom_Students", object.getString("Total_Classroom_Students"));
            map.put("Total_Grade_Level_Students", object.getString("Total_Grade_Level_Students"));
            map.put("Comments", object.getString("Comments"));
            map.put("Report_Type", object.getString("Report_Type"));
            map.put("Assessment_Type", object.getString("Assessment_Type"));
            map.put("Student_Report_URL", object.getString("Student_Report_URL"));
            map.put("Head_Principal_Remark", object.getString("Head_Principal_Remark"));
            map.put("Conduct", object.getString("Conduct"));
            map.put("Attitude", object.getString("Attitude"));
            map.put("Interest", object.getString("Interest"));
            map.put("Calculated_Attendance", object.getString("Calculated_Attendance"));
            map.put("Attendance_Lateness", object.getString("Attendance_Lateness"));
            map.put("Student_Report_S3_URL", object.getString("Student_Report_S3_URL"));
            map.put("Average_Class_Score", object.getString("Average_Class_Score"));
            map.put("Student_Name", object.getString("Student_Name"));
            map.put("Term_Name", object.getString("Term_Name"));

            map.put("Grading_Scale_Type", object.getString("Grading_Scale_Type"));
            map.put("Age", object.getString("Age"));
            map.put("Promoted_To_Identifier", object.getString("Promoted_To_Identifier"));
            map.put("Student_Award_Identifier", object.getString("Student_Award_Identifier"));

            map.put("Program_Name_Major", object.getString("Program_Name_Major"));
            map.put("Program_Difficulty_Level", object.getString("Program_Difficulty_Level"));
            map.put("Student_Age_Stage", object.getString("Student_Age_Stage"));
            map.put("GPA", object.getString("GPA"));
            map.put("Cumulative_GPA", object.getString("Cumulative_GPA"));
            map.put("Cumulative_GPA_Date_Range", object.getString("Cumulative_GPA_Date_Range"));
            map.put("Report_Lock_Status", object.getString("Report_Lock_Status"));

            map.put("Average_Age", object.getString("Average_Age"));

            hashMap = map;
            // Filling the fields below from data is not an edit.
            isFirstLoad = true;

            // Only the value "locked", in any case, locks the report.
            isLocked = getText(object.getString("Report_Lock_Status")).equalsIgnoreCase("locked");


            if (isLocked) {
                imgLockClose.setVisibility(View.VISIBLE);
                imgLockOpen.setVisibility(View.GONE);
                btnsubmit.setEnabled(false);
            } else {
                imgLockClose.setVisibility(View.GONE);
                imgLockOpen.setVisibility(View.VISIBLE);
                btnsubmit.setEnabled(true);
            }

            // Cleared before the header fields are set; the rows still on screen are replaced when
            // setData runs below.
            listOfCourse.clear();
            tvStudentName.setText(getText(hashMap.get("Student_Name")));
            tvClassName.setText(getText(hashMap.get("Class")));

            etAttendance.setText(getText(hashMap.get("Calculated_Attendance")));
            etOverallPosition.setText(getText(hashMap.get("Classroom_Ranking")));
            etLateness.setText(getText(hashMap.get("Attendance_Lateness")));
            tvAverageScore.setText(getText(hashMap.get("Average_Class_Score")));
            etAge.setText(getText(hashMap.get("Age")));

            tvDate.setText("Date: " + Utils.getDateForAPP(getText(hashMap.get("Created_Datetime"))));
            tvTerm.setText("Term: " + getText(hashMap.get("Term_Name")));
            tvGPA.setText(getText(hashMap.get("GPA")));

            etAgeStage.setText(getText(hashMap.get("Student_Age_Stage")));
            etMajorDiff.setText(getText(hashMap.get("Program_Difficulty_Level")));
            etCGPA.setText(getText(hashMap.get("Cumulative_GPA")));
            etCGPARange.setText(getText(hashMap.get("Cumulative_GPA_Date_Range")));
            spMajor.setText(getText(hashMap.get("Program_Name_Major")));
            etAverageAge.setText(getText(hashMap.get("Average_Age")));


            etConduct.setText(getText(hashMap.get("Conduct")));
            etAttitude.setText(getText(hashMap.get("Attitude")));
            etInterest.setText(getText(hashMap.get("Interest")));

            etHeadMasterComment.setText(getText(hashMap.get("Head_Principal_Remark")));
            etTeacherRemarks.setText(getText(hashMap.get("Comments")));

            // The Other comment fields start empty for each student; their text only reaches the
            // server merged into the main comments.
            etOtherAttitude.setText("");
            etOtherConduct.setText("");
            etOtherHeadMasterComment.setText("");
            etOtherInterest.setText("");
            etOtherTeacherRemarks.setText("");
            setSpPromoClass();
            JSONArray arrayCourses = object.getJSONArray("Courses");
            for (int i = 0; i < arrayCourses.length(); i++) {
                JSONObject jsonObject = arrayCourses.getJSONObject(i);
                HashMap<String, String> mapInner = new HashMap<>();
                mapInner.put("Student_Final_Report_Line_Item_Identifier", jsonObject.getString("Student_Final_Report_Line_Item_Identifier"));
                mapInner.put("Course_Identifier", jsonObject.getString("Course_Identifier"));
                mapInner.put("Calculated_Subject_Position", jsonObject.getString("Calculated_Subject_Position"));
                mapInner.put("Calculated_Classroom_Score", jsonObject.getString("Calculated_Classroom_Score"));
                mapInner.put("Calculated_Examination_Score", jsonObject.getString("Calculated_Examination_Score"));
                mapInner.put("Calculated_Total_Marks", jsonObject.getString("Calculated_Total_Marks"));
                mapInner.put("Calculated_Letter_Grade", jsonObject.getString("Calculated_Letter_Grade"));
                mapInner.put("Calculated_Class_Average", jsonObject.getString("Calculated_Class_Average"));
                mapInner.put("Teacher_Remark", jsonObject.getString("Teacher_Remark"));
                mapInner.put("Additional_Comment", jsonObject.getString("Additional_Comment"));
                mapInner.put("Teacher_Name", jsonObject.getString("Teacher_Name"));
                mapInner.put("Created_By", jsonObject.getString("Created_By"));
                mapInner.put("Created_Datetime", jsonObject.getString("Created_Datetime"));
                mapInner.put("Course_Name", jsonObject.getString("Course_Name"));
                mapInner.put("National_Grade_Score", jsonObject.getString("National_Grade_Score"));
                mapInner.put("Student_Effort_Grade", jsonObject.getString("Student_Effort_Grade"));
                mapInner.put("Topic_Strand", jsonObject.getString("Topic_Strand"));
                mapInner.put("Calculated_Subject_Attendance", jsonObject.getString("Calculated_Subject_Attendance"));
                mapInner.put("Exclude_Student_From_Report_Calculation", jsonObject.getString("Exclude_Student_From_Report_Calculation"));

                listOfCourse.add(mapInner);
            }

            // setData clears isFirstLoad at its end, so edits after this point count as unsaved
            // work.
            setData();
            processCrecheData();
            Lllinks.setVisibility(View.VISIBLE);


            // Awards are requested only when the report names an award id; otherwise "-" is shown
            // without a request.
            if (getText(hashMap.get("Student_Award_Identifier")).trim().length() > 0) {
                getAwards(hashMap.get("Student_Identifier"), hashMap.get("School_Term_Identifier"));

            } else {
                tvAwards.setText("-");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Groups the given entries by Development_Category_Identifier into ArrayOfData: each new id
     * starts a group at the end, and later entries join their group. Example: ids 7, 3, 7 give
     * [[first, third], [second]]. Teacher_Comment is copied only when the entry has it.
     */
    private void getCrecheData(JSONArray array) {
        ArrayOfData.clear();
        try {


            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);

                HashMap<String, String> map = new HashMap<>();
                map.put("Frist_Name", object.getString("Frist_Name"));
                map.put("Middle_Name", object.getString("Middle_Name"));
                map.put("Last_Name", object.getString("Last_Name"));
                map.put("Development_Category", object.getString("Development_Category"));
                map.put("Development_Category_Assessment", object.getString("Development_Category_Assessment"));
                map.put("Rating", object.getString("Rating"));
                map.put("Development_Category_Identifier", object.getString("Development_Category_Identifier"));
                if (object.has("Teacher_Comment"))
                    map.put("Teacher_Comment", object.getString("Teacher_Comment"));
                ArrayList<HashMap<String, String>> items = new ArrayList<>();

                // Group entries by development category
                if (ArrayOfData.size() == 0) {
                    items.add(map);
                    ArrayOfData.add(items);
                } else {
                    boolean isNew = true;
                    for (int j = 0; j < ArrayOfData.size(); j++) {
                        items = ArrayOfData.get(j);
                        // The break right after adding is needed: adding to items while the
                        // for-each is still iterating it would throw
                        // ConcurrentModificationException on the next step.
                        for (HashMap<String, String> map1 : items) {
                            if (map1.get("Development_Category_Identifier").equals(map.get("Development_Category_Identifier"))) {
                                items.add(map);
                                ArrayOfData.set(j, items);
                                isNew = false;
                                break;
                            }
                        }
                    }

                    if (isNew) {
                        items = new ArrayList<>();
                        items.add(map);
                        ArrayOfData.add(items);
                    }
                }

            }

            // Shows the assessment button once any group exists; this method does not hide it when
            // there are none.
            if (ArrayOfData.size() > 0)
                btnViewChildAssessment.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Picks the shown student's entries out of crecheDataArray, matching Student_Identifier
     * without regard to case, and groups them. It does nothing until the assessment request has
     * answered.
     */
    private void processCrecheData() {
        try {
            if (crecheDataArray != null) {


                JSONArray array = new JSONArray();

                for (int i = 0; i < crecheDataArray.length(); i++) {
                    JSONObject object = crecheDataArray.getJSONObject(i);

                    if (object.getString("Student_Identifier").equalsIgnoreCase(hashMap.get("Student_Identifier")))
                        array.put(object);

                }
                getCrecheData(array);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks the server to generate the report for this one student, adding the classroom's
     * Grade_Level from ClassRoom.listOfClassroom when that list holds the classroom. Only a reply
     * whose message matches the expected text naming the school reloads all reports. Any other
     * message is shown in an alert, and a reply that is not JSON is shown as it came.
     */
    private void regenerateLink() {
        try {


            JSONObject object = new JSONObject();
            object.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            object.put("School_Term_Identifier", Integer.parseInt(hashMap.get("School_Term_Identifier")));
            object.put("Classroom_Identifier", Integer.valueOf(hashMap.get("Classroom_Identifier")));
            for (final HashMap<String, String> map : ClassRoom.listOfClassroom) {
                if (getText(map.get("Classroom_Identifier")).equalsIgnoreCase(hashMap.get("Classroom_Identifier"))) {
                    object.put("Grade_Level", map.get("Grade_Level"));
                    break;
                }
            }
            JSONArray arrayStudent = new JSONArray();
            arrayStudent.put(Integer.parseInt(hashMap.get("Student_Identifier")));
            object.put("Student_List", arrayStudent);
            object.put("user_id", pref.getUserId());
            object.put("app_module", "FinalReportManagement");
            object.put("app_feature", "GenerateLink");


            String api_url;
            if (pref.getURL().trim().length() > 0)
                api_url = Constant.URL;
            else
                api_url = Constant.URL;

            Map<String, String> map = new HashMap<>();
            String action = "EditFinalReport";
            String url = api_url + "classroom/student/generate_final_report_link?" + "user_id=" + pref.getUserId() + "&app_module=FinalReportManagement&app_feature=" + action;
            map.put("url", url);
            map.put("body", object.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, "Regenerating Link...", new ParseController.AsyncTaskCompleteListener() {

                @Override
                public void onSuccess(String result) {
                    try {
                        regenerate = false;
                        if (result != null && result.length() > 0) {
                            JSONObject jsonObject = new JSONObject(result);
                            // The comparison ignores only case, so any other difference in the
                            // server's wording goes to the alert path.
                            if (jsonObject.getString("message").equalsIgnoreCase("Report has been generated for: " + pref.getSchoolName() + ".")) {

                                getReportData();
                            } else {
                                Utils.showAlert(getActivity(), "Note", jsonObject.getString("message"));
                            }
                        }
                    } catch (Exception e) {
                        Utils.showAlert(getActivity(), "Note", result);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {
                    regenerate = false;
                    displayErrorAlert(result);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First step of regeneration: posts the term, classroom and school to report_detail, then
     * calls regenerateLink whether that post succeeds or fails.
     */
    private void getFinalReportDetails() {
        try {
            final Map<String, String> map = new HashMap<>();
            String classroomId = hashMap.get("Classroom_Identifier");
            int term_id = Integer.parseInt(hashMap.get("School_Term_Identifier"));
            JSONObject object = new JSONObject();
            object.put("School_Term_Identifier", term_id);
            object.put("Classroom_Identifier", Integer.valueOf(classroomId));
            object.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));

            map.put("body", object.toString());
            map.put("url", Constant.URL + "report_detail");
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, "Saving...", new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        regenerateLink();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {
                    regenerateLink();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks whether to save now. The positive button runs callWebService, while the negative one
     * only closes the dialog and leaves the change flag set. For a locked report no dialog appears
     * and the flag is cleared, since the save would be refused.
     */
    private void saveChangesDialog(String msg, String positiveButton, String negetiveButton, final int diaId) {
        AlertDialog.Builder alertDialog

                = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Save Changes");

        alertDialog.setMessage(msg);

        alertDialog.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callWebService();
            }
        });

        alertDialog.setNegativeButton(negetiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        if (isLocked)
            MainActivity.hasMadeChanges = false;
        else
            alertDialog.create().show();


    }
}
