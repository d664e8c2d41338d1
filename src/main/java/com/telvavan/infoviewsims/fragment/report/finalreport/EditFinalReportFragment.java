/*
 * Edits one student's final report at a time, stepping through the student identifiers passed in
 * the fragment arguments. On start, several GET requests fill the caches: comment choices per
 * category, school programmes, creche assessment records, and every report for the class. The
 * report whose Student_Identifier matches the current index is copied into the shared field map
 * and the form by processCourseData. Saving, moving to another student, submitting and
 * regenerating all go through callWebService, which PUTs the form, writes the edits back into the
 * cached report list, optionally DELETEs removed course rows, and then reloads or regenerates.
 * dataIndex is the student being asked for and shownIndex is the one on screen, so a failed save
 * can fall back to what is displayed.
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
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all report state in instance fields, so the network callbacks below change the same lists
 * and map that the rows, spinners and save body read from.
 */
public class EditFinalReportFragment extends BaseFragment {


    /**
     * Lllinks is hidden while a save-and-switch request is pending, and shown again when
     * processCourseData loads a report or restoreShownStudent rolls back.
     */
    private LinearLayout Lllinks, llItems, llAwards;

    /**
     * The main text fields are loaded from the report and sent back on save; each one also has the
     * shared textListner so that typing marks unsaved changes.
     */
    private EditText etAttitude;
    private EditText etConduct;
    private EditText etInterest;
    private EditText etAge;
    private EditText etHeadMasterComment;
    private EditText etAttendance;
    private EditText etTeacherRemarks;


    /**
     * The "Other" fields receive text picked from the comment spinners. callWebService merges each
     * into its matching main field, and processCourseData empties them for every loaded report.
     * They carry no textListner, so picking a comment alone does not set the unsaved-changes flag.
     */
    private EditText etOtherAttitude;
    private EditText etOtherConduct;
    private EditText etOtherInterest;
    private EditText etOtherHeadMasterComment;
    private EditText etOtherTeacherRemarks;

    private EditText etAgeStage;
    private EditText etCGPA;
    private EditText etCGPARange;
    private EditText etMajorDiff;


    private EditText etOverallPosition;
    private EditText etLateness;

    private TextView tvStudentName, tvClassName, tvDate, tvTerm, tvAverageScore, tvAwards, tvPreview, tvRegenerate;

    /**
     * Five spinners only feed their paired "Other" field and then snap back to position 0.
     * spPromoClass instead keeps its selection and sets strPromoClassId.
     */
    private Spinner spAttitude, spConduct, spInterest, spHeadMasterComment, spTeacherRemarks, spPromoClass;
    private AutoCompleteTextView spMajor;
    private TextView tvGPA;
    /**
     * Only the first element of strHMRemark and strTeacherRemark is read later, as the placeholder
     * row that getComments puts at the top of the head-teacher and teacher spinners.
     */
    private String[] strAttitude, strConduct, strInterest, strHMRemark, strTeacherRemark;
    /**
     * Each flip box sets the merge order for one category in callWebService. Checked keeps the
     * main text first and appends the "Other" text; unchecked puts the "Other" text first.
     */
    private CheckBox chkflipComment, chkflipComment1, chkflipComment2, chkflipComment3, chkflipComment4;
    private EditText etAverageAge;
    private ImageView imgLockClose, imgLockOpen;


    private Button btnRecoverDeletedItems, btnViewChildAssessment, btnsubmit;

    private UserPreference pref;

    /**
     * urlCourse and urlCreche come from the "url" and "url2" arguments and are used by
     * getReportData and getData.
     */
    String urlCourse;
    String urlCreche;
    /**
     * Sent as Promoted_To_Identifier on save. processCourseData resets it to null for each report,
     * and only a non-zero spinner pick or a stored promotion sets it again.
     */
    private String strPromoClassId;
    /**
     * Course line items of the shown report, in row order; each row view's tag is its index in
     * this list.
     */
    private ArrayList<HashMap<String, String>> listOfCourse = new ArrayList<>();

    /**
     * Loaded from preferences in onActivityCreated. Index 0 is never offered in the promotion
     * spinner, because that spinner slot holds the "Promoted To" label instead.
     */
    private ArrayList<HashMap<String, String>> listOfClasses = new ArrayList<>();
    /**
     * listOfDeletedItems and deletedLineItemViews run in parallel: entry i of one is the data of
     * view i of the other. Recovery and the DELETE request both depend on that pairing.
     */
    private ArrayList<HashMap<String, String>> listOfDeletedItems = new ArrayList<>();
    private ArrayList<View> deletedLineItemViews = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfAttitude = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfClass = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfConduct = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfInterest = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfHeadMasterRemark = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfTeacherRemark = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfAwards = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfMajor = new ArrayList<>();
    /**
     * Cache of every report returned for the class; navigation reads from it, and
     * saveUpdatedFields replaces the saved student's entry.
     */
    private ArrayList<JSONObject> listOfReports = new ArrayList<>();
    /**
     * Creche assessment rows of the shown student, grouped so that each inner list shares one
     * Development_Category_Identifier.
     */
    private ArrayList<ArrayList<HashMap<String, String>>> ArrayOfData = new ArrayList<>();

    private List<String> listMajor = new ArrayList<>();

    /**
     * Header fields of the report on screen. processCourseData fills it, callWebService overwrites
     * the edited keys, and saveUpdatedFields turns it back into a cached report.
     */
    private HashMap<String, String> map = new HashMap<>();
    private JSONArray crecheDataArray;

    private String strPromoClass = "";

    /**
     * Taken from the shown report; callWebService sends it, so a save always targets the report on
     * screen, even when dataIndex already points at the next student.
     */
    private int finalReportId = 0;
    private int dataIndex = 0;
    /**
     * dataIndex is changed by the arrows before the save finishes. shownIndex only changes once
     * getDataSwitch actually loads a report, so restoreShownStudent can undo a failed move.
     */
    private int shownIndex = 0;
    /**
     * isFirstLoad mutes the dirty flag while the form is being filled. isSubmit makes a successful
     * save leave the screen. regenerate makes a successful save start report generation instead of
     * a plain reload.
     */
    private boolean isFirstLoad = true, isSubmit = false, regenerate = false;

    /**
     * Set from Report_Lock_Status for each loaded report. When true, saves are refused, the submit
     * button is disabled, and the arrows switch between cached reports without saving.
     */
    private boolean isLocked = false;
    /**
     * Student identifiers in navigation order; dataIndex indexes this array, and getDataSwitch
     * compares its entries to each report's Student_Identifier.
     */
    private String[] studentsArray;

    private ImageView imgBack, imgNext;


    /**
     * One watcher shared by every main field: any text change after the first load marks the
     * activity as having unsaved changes, unless the report is locked.
     */
    private TextWatcher textListner = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Without this guard, the setText calls in processCourseData would mark every freshly
            // loaded report as edited.
            if (!isFirstLoad) {
                MainActivity.hasMadeChanges = isLocked ? false : true;
            }


        }
    };

    /**
     * Runs after onCreateView, so the views are bound and urlCourse, urlCreche and studentsArray
     * are already read from the arguments before these requests start.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.edit_final_report));

        pref = new UserPreference(getActivity());
        // Must be loaded before setSpPromoClass, which builds its spinner entries from this list.
        listOfClasses = pref.getListOfClassroom();

        // processCrecheData is reached both from getData's callback and from processCourseData.
        // Whichever of the creche and report responses is handled last therefore builds the groups
        // for the shown student.
        getComments();
        setSpPromoClass();
        getData();
        getReportData();
        getSchoolProgramme();

    }

    /**
     * Binds every view, wires the listeners and reads the navigation arguments. If the arguments
     * are missing it pops itself off the back stack, but still returns the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.editfinalreport, container, false);
        Constant.setupUI(view.findViewById(R.id.hideshowkeyboard), getActivity());

        Lllinks = (LinearLayout) view.findViewById(R.id.lllinks);
        llItems = (LinearLayout) view.findViewById(R.id.llitems);
        llAwards = (LinearLayout) view.findViewById(R.id.llaward);
        tvPreview = (TextView) view.findViewById(R.id.tvpreview);
        tvRegenerate = (TextView) view.findViewById(R.id.tvregenerate);
        /*UnderLined Links*/
        tvPreview.setPaintFlags(tvPreview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvRegenerate.setPaintFlags(tvRegenerate.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        tvStudentName = (TextView) view.findViewById(R.id.tvstudentname);
        tvClassName = (TextView) view.findViewById(R.id.tvclassroomname);
        etOverallPosition = (EditText) view.findViewById(R.id.etoverallposition);
        etLateness = (EditText) view.findViewById(R.id.etlateness);
        tvDate = (TextView) view.findViewById(R.id.tvdate);
        tvTerm = (TextView) view.findViewById(R.id.tvterm);
        tvAverageScore = (TextView) view.findViewById(R.id.tvaverage_score);
        tvAwards = (TextView) view.findViewById(R.id.tvawards);
        tvGPA = (TextView) view.findViewById(R.id.tvgpa);


        imgLockClose = (ImageView) view.findViewById(R.id.imglockclose);
        imgLockOpen = (ImageView) view.findViewById(R.id.imglockopen);

        btnsubmit = (Button) view.findViewById(R.id.btnsubmit);

        etAttitude = (EditText) view.findViewById(R.id.etattitude);
        etConduct = (EditText) view.findViewById(R.id.etconduct);
        etInterest = (EditText) view.findViewById(R.id.etinterest);
        etAge = (EditText) view.findViewById(R.id.etAge);
        etHeadMasterComment = (EditText) view.findViewById(R.id.etheadmastercomment);
        etAttendance = (EditText) view.findViewById(R.id.etattendance);
        etTeacherRemarks = (EditText) view.findViewById(R.id.etteachercomment);


        etOtherAttitude = (EditText) view.findViewById(R.id.etotherattitude);
        etOtherConduct = (EditText) view.findViewById(R.id.etotherconduct);
        etOtherInterest = (EditText) view.findViewById(R.id.etotherinterest);
        etOtherHeadMasterComment = (EditText) view.findViewById(R.id.etotherheadcomment);
        etOtherTeacherRemarks = (EditText) view.findViewById(R.id.etotherteacher);


        etAge = (EditText) view.findViewById(R.id.etAge);
        etAgeStage = (EditText) view.findViewById(R.id.etstage);
        etCGPA = (EditText) view.findViewById(R.id.etgpa);
        etCGPARange = (EditText) view.findViewById(R.id.etcgparange);
        etMajorDiff = (EditText) view.findViewById(R.id.etmajordiff);
        etAverageAge = (EditText) view.findViewById(R.id.etaverageage);

        // Only the main fields and the numeric/detail fields get the watcher. The five "Other"
        // fields are left out, so spinner picks alone never mark changes.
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

        spPromoClass = (Spinner) view.findViewById(R.id.sppromoclass);
        spAttitude = (Spinner) view.findViewById(R.id.spattitude);
        spConduct = (Spinner) view.findViewById(R.id.spconduct);
        spInterest = (Spinner) view.findViewById(R.id.spinterest);
        spHeadMasterComment = (Spinner) view.findViewById(R.id.spheadmastercomment);
        spTeacherRemarks = (Spinner) view.findViewById(R.id.spteachercomment);
        spMajor = (AutoCompleteTextView) view.findViewById(R.id.spmajor);
        chkflipComment = (CheckBox) view.findViewById(R.id.chkflipcomment);
        chkflipComment1 = (CheckBox) view.findViewById(R.id.chkflipcomment1);
        chkflipComment2 = (CheckBox) view.findViewById(R.id.chkflipcomment2);
        chkflipComment3 = (CheckBox) view.findViewById(R.id.chkflipcomment3);
        chkflipComment4 = (CheckBox) view.findViewById(R.id.chkflipcomment4);

        // These arrays keep the resource text. getComments uses their first element as the
        // placeholder entry.
        strAttitude = getResources().getStringArray(R.array.selectattitude);
        strConduct = getResources().getStringArray(R.array.selectconduct);
        strInterest = getResources().getStringArray(R.array.selectinterest);
        strHMRemark = getResources().getStringArray(R.array.selectheadmastercomment);
        strTeacherRemark = getResources().getStringArray(R.array.selectteacherremark);
        imgBack = (ImageView) view.findViewById(R.id.imgback);
        imgNext = (ImageView) view.findViewById(R.id.imgnext);
        ImageView imgMajor = (ImageView) view.findViewById(R.id.imgmajor);
        setDropdownFilter(spMajor, imgMajor, listMajor);


        // Temporary adapters from resources, shown until getComments replaces them with the
        // server's comment lists. Until then, the size checks in the listeners below block every
        // pick.
        spAttitude.setAdapter(spinnerAdap(getResources().getStringArray(R.array.selectattitude)));
        spConduct.setAdapter(spinnerAdap(getResources().getStringArray(R.array.selectconduct)));
        spInterest.setAdapter(spinnerAdap(getResources().getStringArray(R.array.selectinterest)));
        spHeadMasterComment.setAdapter(spinnerAdap(getResources().getStringArray(R.array.selectheadmastercomment)));
        spTeacherRemarks.setAdapter(spinnerAdap(getResources().getStringArray(R.array.selectteacherremark)));

        btnRecoverDeletedItems = (Button) view.findViewById(R.id.btnrecoverdeleteditems);
        btnViewChildAssessment = (Button) view.findViewById(R.id.btnviewchildassessment);


        spAttitude.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // Position 0 is the header row, and the upper bound protects against the resource
                // adapter still being in place while the list is empty or shorter.
                if (position > 0 && position < listOfAttitude.size()) {
                    HashMap<String, String> hashMap = listOfAttitude.get(position);
                    etOtherAttitude.setText(hashMap.get("Student_Report_Comment_Detail"));
                    // Snapping back to 0 lets the same comment be picked again. The position 0
                    // guard makes the selection event this call fires a no-op.
                    spAttitude.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spConduct.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position > 0 && position < listOfConduct.size()) {
                    HashMap<String, String> hashMap = listOfConduct.get(position);
                    etOtherConduct.setText(hashMap.get("Student_Report_Comment_Detail"));
                    spConduct.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spInterest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                if (position > 0 && position < listOfInterest.size()) {
                    HashMap<String, String> hashMap = listOfInterest.get(position);
                    etOtherInterest.setText(hashMap.get("Student_Report_Comment_Detail"));
                    spInterest.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spHeadMasterComment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position > 0 && position < listOfHeadMasterRemark.size()) {
                    HashMap<String, String> hashMap = listOfHeadMasterRemark.get(position);
                    etOtherHeadMasterComment.setText(hashMap.get("Student_Report_Comment_Detail"));
                    spHeadMasterComment.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spTeacherRemarks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position > 0 && position < listOfTeacherRemark.size()) {
                    HashMap<String, String> hashMap = listOfTeacherRemark.get(position);
                    etOtherTeacherRemarks.setText(hashMap.get("Student_Report_Comment_Detail"));
                    spTeacherRemarks.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        tvPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the stored PDF link of the report currently on screen.
                Utils.previewPdf(getActivity(), map.get("Student_Report_S3_URL"));
            }
        });


        tvRegenerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving comes first; callWebService sees the flag on success and goes on to
                // getFinalReportDetails, and then regenerateLink, instead of just reloading.
                regenerate = true;
                callWebService();
            }
        });


        btnViewChildAssessment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without the permission only a toast appears. With it, the grouped creche data is
                // handed to ViewChildAssessmentReport through a serialized bundle.
                if (pref.getPERMISSION_VIEWASSESSMENTREPORT()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ArrayOfData", ArrayOfData);
                    ViewChildAssessmentReport fragment = new ViewChildAssessmentReport();
                    fragment.setArguments(bundle);


                    mCommitCallback.onFragmentCommit(fragment, true);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        // Puts every deleted row back at the end of the list, not at its old place. For example,
        // with 3 rows left and 2 deleted views, the views get tags 3 and 4 and their data is
        // inserted at indexes 3 and 4. Then both pending-delete lists are emptied, so no DELETE
        // request is sent for them.
        btnRecoverDeletedItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int count = listOfCourse.size();
                if (deletedLineItemViews.size() > 0) {


                    for (int i = 0; i < deletedLineItemViews.size(); i++) {
                        final View view1 = deletedLineItemViews.get(i);
                        int position = count + i;
                        // The old view objects are reused, and their listeners read the tag at
                        // click time, so retagging keeps them pointing at the right listOfCourse
                        // index. setData's removeAllViews detached them earlier, which lets
                        // addView accept them again.
                        view1.setTag(position);
                        listOfCourse.add(position, listOfDeletedItems.get(i));
                        llItems.addView(view1);
                    }

                    listOfDeletedItems.clear();
                    deletedLineItemViews.clear();
                    btnRecoverDeletedItems.setVisibility(View.GONE);
                }

            }
        });


        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saving with isSubmit set makes the success path show an alert and pop this
                // fragment.
                isSubmit = true;
                callWebService();
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Moves one student back. At index 0 the click only hides the back arrow; for
                // example, with dataIndex 0 the else branch runs and nothing is saved.
                if (dataIndex > 0 && dataIndex < studentsArray.length) {
                    if (imgNext.getVisibility() == View.INVISIBLE) {
                        imgNext.setVisibility(View.VISIBLE);
                    }
                    dataIndex--;
                    btnRecoverDeletedItems.setVisibility(View.GONE);
                    btnViewChildAssessment.setVisibility(View.GONE);
                    Lllinks.setVisibility(View.INVISIBLE);
                    // A locked report cannot be saved, so it switches straight from the cache.
                    // Otherwise the current report is saved first, and the success callback loads
                    // studentsArray[dataIndex].
                    if (isLocked) {
                        getDataSwitch();
                    } else {
                        callWebService();
                    }

                } else imgBack.setVisibility(View.INVISIBLE);

            }
        });

        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one student forward. With 3 students and dataIndex 2, the check 2 < 2
                // fails, so the click only hides the next arrow.
                if (dataIndex >= 0 && dataIndex < (studentsArray.length - 1)) {
                    if (imgBack.getVisibility() == View.INVISIBLE) {
                        imgBack.setVisibility(View.VISIBLE);
                    }
                    dataIndex++;
                    btnRecoverDeletedItems.setVisibility(View.GONE);
                    btnViewChildAssessment.setVisibility(View.GONE);
                    Lllinks.setVisibility(View.INVISIBLE);
                    if (isLocked) {
                        getDataSwitch();
                    } else {
                        callWebService();
                    }
                } else imgNext.setVisibility(View.INVISIBLE);
            }
        });
        // Without arguments there are no URLs or student list to work from. Returning the view
        // after popping still lets onActivityCreated run.
        if (getArguments() == null) {
            getActivity().getSupportFragmentManager().popBackStack();
            Utils.showToast(getActivity(), "try again");

        } else {

            urlCourse = getArguments().getString("url");
            urlCreche = getArguments().getString("url2");
            dataIndex = getArguments().getInt("student");
            // shownIndex starts equal to the requested index, so a failed first save rolls back to
            // the same student.
            shownIndex = dataIndex;
            studentsArray = (String[]) getArguments().getSerializable("students");

        }
        return view;
    }

    /**
     * Loads the school's programmes into listOfMajor and the name-only listMajor, then gives the
     * names to the major auto-complete field. Both lists are cleared first, so a repeat call
     * replaces the entries rather than adding to them.
     */
    private void getSchoolProgramme() {
        listMajor.clear();
        listOfMajor.clear();
        // This local map shadows the report field map and only carries the request URL.
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school/programme?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {

                        // The response may arrive after the fragment is detached, and building an
                        // adapter then would have no activity.
                        if (isAdded()) {

                            try {

                                JSONArray jsonArray = new JSONArray(response);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("Program_Name", jsonObject.getString("Program_Name"));
                                    map.put("Program_Identifier", jsonObject.getString("Program_Identifier"));
                                    listOfMajor.add(map);
                                    listMajor.add(jsonObject.getString("Program_Name"));

                                }
                                spMajor.setAdapter(spinnerAdap2(listMajor));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                    }
                });
    }


    /**
     * Fetches the creche assessment records for the whole class and keeps the raw array, so each
     * student switch can filter it again without a new request.
     */
    private void getData() {
        ArrayOfData.clear();

        Map<String, String> map = new HashMap<>();
        map.put("url", urlCreche);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {


                try {


                    // Processed at once as well, so if a report is already shown its groups
                    // appear; if none is loaded yet, the filter matches nothing and the groups
                    // stay empty.
                    crecheDataArray = new JSONArray(response);
                    processCrecheData();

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
     * Fetches the comment library for the class from the "classid" argument and sorts entries into
     * five lists by category, ignoring case. An entry whose Index is "0" is put at the front of
     * its list, every other entry is appended, and entries of any other category are dropped.
     */
    private void getComments() {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "student/final_report_comments_list?class_id=" + getArguments().getString("classid"));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {

                        if (isAdded()) {

                            try {

                                JSONArray jsonArray = new JSONArray(response);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("Student_Report_Comment_Category", jsonObject.getString("Student_Report_Comment_Category"));
                                    map.put("Student_Report_Comment_Detail", jsonObject.getString("Student_Report_Comment_Detail"));
                                    map.put("Positive_Negative_Comment", jsonObject.getString("Positive_Negative_Comment"));

                                    // For Attitude, Conduct and Interest the front entry becomes
                                    // spinner position 0, which the listeners never copy, so it
                                    // acts as the header.
                                    if (jsonObject.getString("Student_Report_Comment_Category").equalsIgnoreCase("Attitude")) {
                                        if (jsonObject.getString("Index").equalsIgnoreCase("0")) {
                                            listOfAttitude.add(0, map);
                                        } else {
                                            listOfAttitude.add(map);
                                        }
                                    }

                                    if (jsonObject.getString("Student_Report_Comment_Category").equalsIgnoreCase("Conduct")) {
                                        if (jsonObject.getString("Index").equalsIgnoreCase("0")) {
                                            listOfConduct.add(0, map);
                                        } else {
                                            listOfConduct.add(map);
                                        }
                                    }

                                    if (jsonObject.getString("Student_Report_Comment_Category").equalsIgnoreCase("Interest")) {
                                        if (jsonObject.getString("Index").equalsIgnoreCase("0")) {
                                            listOfInterest.add(0, map);
                                        } else {
                                            listOfInterest.add(map);
                                        }
                                    }

                                    if (jsonObject.getString("Student_Report_Comment_Category").equalsIgnoreCase("Headmaster Remark")) {
                                        if (jsonObject.getString("Index").equalsIgnoreCase("0")) {
                                            listOfHeadMasterRemark.add(0, map);
                                        } else {
                                            listOfHeadMasterRemark.add(map);
                                        }
                                    }

                                    if (jsonObject.getString("Student_Report_Comment_Category").equalsIgnoreCase("Teacher Remarks")) {
                                        if (jsonObject.getString("Index").equalsIgnoreCase("0")) {
                                            listOfTeacherRemark.add(0, map);
                                        } else {
                                            listOfTeacherRemark.add(map);
                                        }
                                    }

                                }


                                // Each adapter shows the detail text in list order, so spinner
                                // position i matches index i of its list, which is what the
                                // selection listeners rely on.
                                List<String> list = new ArrayList<String>();
                                for (HashMap<String, String> hashMap : listOfAttitude) {
                                    list.add(hashMap.get("Student_Report_Comment_Detail"));
                                }

                                ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(getActivity(),
                                        R.layout.spinner_item, list);
                                dataAdapter3.setDropDownViewResource(R.layout.spinner_item);

                                spAttitude.setAdapter(dataAdapter3);


                                List<String> list1 = new ArrayList<String>();
                                for (HashMap<String, String> hashMap : listOfConduct) {
                                    list1.add(hashMap.get("Student_Report_Comment_Detail"));
                                }

                                ArrayAdapter<String> dataAdapter4 = new ArrayAdapter<String>(getActivity(),
                                        R.layout.spinner_item, list1);
                                dataAdapter4.setDropDownViewResource(R.layout.spinner_item);

                                spConduct.setAdapter(dataAdapter4);


                                List<String> list2 = new ArrayList<String>();
                                for (HashMap<String, String> hashMap : listOfInterest) {
                                    list2.add(hashMap.get("Student_Report_Comment_Detail"));
                                }

                                ArrayAdapter<String> dataAdapter5 = new ArrayAdapter<String>(getActivity(),
                                        R.layout.spinner_item, list2);
                                dataAdapter5.setDropDownViewResource(R.layout.spinner_item);
                                spInterest.setAdapter(dataAdapter5);

                                // Head-teacher and teacher remarks get a resource placeholder
                                // inserted at index 0 after sorting. A server entry with Index "0"
                                // therefore lands at position 1 and can be picked.
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("Student_Report_Comment_Category", "Interest");
                                hashMap.put("Student_Report_Comment_Detail", strHMRemark[0]);
                                hashMap.put("Positive_Negative_Comment", "");
                                listOfHeadMasterRemark.add(0, hashMap);

                                List<String> list3 = new ArrayList<String>();
                                for (HashMap<String, String> hashMap1 : listOfHeadMasterRemark) {
                                    list3.add(hashMap1.get("Student_Report_Comment_Detail"));

                                }
                                ArrayAdapter<String> dataAdapter6 = new ArrayAdapter<String>(getActivity(),
                                        R.layout.spinner_item, list3);
                                dataAdapter6.setDropDownViewResource(R.layout.spinner_item);


                                spHeadMasterComment.setAdapter(dataAdapter6);


                                HashMap<String, String> hashMap1 = new HashMap<>();
                                hashMap1.put("Student_Report_Comment_Category", "Interest");
                                hashMap1.put("Student_Report_Comment_Detail", strTeacherRemark[0]);
                                hashMap1.put("Positive_Negative_Comment", "");
                                listOfTeacherRemark.add(0, hashMap1);

                                List<String> list4 = new ArrayList<String>();
                                for (HashMap<String, String> hashMap2 : listOfTeacherRemark) {
                                    list4.add(hashMap2.get("Student_Report_Comment_Detail"));
                                }

                                ArrayAdapter<String> dataAdapter7 = new ArrayAdapter<String>(getActivity(),
                                        R.layout.spinner_item, list4);
                                dataAdapter7.setDropDownViewResource(R.layout.spinner_item);

                                spTeacherRemarks.setAdapter(dataAdapter7);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                    }

                    @Override
                    public void onFailed(String error) {


                    }
                });
    }

    /**
     * Rebuilds every course row from listOfCourse and tags each view with its list index. With an
     * empty list it returns before clearing isFirstLoad, so text edits stay unflagged until a
     * report with rows is shown.
     */
    private void setData() {
        llItems.removeAllViews();
        if (listOfCourse.size() == 0) {
            return;
        }

        // Only the from(getActivity()) call supplies the inflater used below.
        LayoutInflater inflater = null;
        getActivity().getLayoutInflater();
        inflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < listOfCourse.size(); i++) {
            final HashMap<String, String> mapOfMarks = listOfCourse.get(i);
            final View convertView = inflater.inflate(R.layout.roweditfinalreports, llItems, false);
            // The tag is read again by every click handler, which lets recovery and rebuilds
            // renumber rows without new listeners.
            convertView.setTag(i);
            TextView tvSubjectName = (TextView) convertView.findViewById(R.id.tvsubjectname);
            TextView tvClassTotal = (TextView) convertView.findViewById(R.id.tvclasstotal);
            TextView tvExamTotal = (TextView) convertView.findViewById(R.id.tvexamtotal);
            TextView tvTotalMarks = (TextView) convertView.findViewById(R.id.tvtotalmarks);
            TextView tvGrade = (TextView) convertView.findViewById(R.id.tvgrade);
            Button btnDelete = (Button) convertView.findViewById(R.id.imgdelete);
            Button btnComment = (Button) convertView.findViewById(R.id.btncomment);
            CheckBox chkExclude = (CheckBox) convertView.findViewById(R.id.chkexclude);

            // Locked reports hide the delete button, though the comment and exclude controls stay
            // active.
            if (isLocked) {
                btnDelete.setVisibility(View.GONE);
            }

            if (!pref.getPERMISSION_EXCLUDESTUDENTFROMREPORT()) {
                chkExclude.setVisibility(View.GONE);
            }

            // Only the text "1", ignoring case, counts as excluded; any other value leaves the box
            // unchecked.
            if (getText(mapOfMarks.get("Exclude_Student_From_Report_Calculation")).equalsIgnoreCase("1")) {
                chkExclude.setChecked(true);
            } else chkExclude.setChecked(false);

            tvExamTotal.setText(mapOfMarks.get("Calculated_Examination_Score"));
            tvClassTotal.setText(mapOfMarks.get("Calculated_Classroom_Score"));
            tvSubjectName.setText(getTextDesk(mapOfMarks.get("Course_Name")));
            tvTotalMarks.setText(getTextDesk(mapOfMarks.get("Calculated_Total_Marks")));


            // Reports on a "Numeric Grade" scale show National_Grade_Score; every other scale type
            // shows Calculated_Letter_Grade.
            if (map.get("Grading_Scale_Type").equalsIgnoreCase("Numeric Grade")) {
                tvGrade.setText(getTextDesk(mapOfMarks.get("National_Grade_Score")));
            } else tvGrade.setText(getTextDesk(mapOfMarks.get("Calculated_Letter_Grade")));


            btnComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) convertView.getTag();
                    HashMap<String, String> hashMap = listOfCourse.get(position);
                    // Course_Identifier must be numeric text; parseInt throws on anything else.
                    int courseId = Integer.parseInt(hashMap.get("Course_Identifier"));
                    String strComment = getText(mapOfMarks.get("Teacher_Remark"));

                    // The course's remark suggestions come from the URL built here, and the row
                    // index travels with the dialog so that onActivityResult can write the answer
                    // back into the same row.
                    showComments(Constant.URL + "course/teacher_remarks?school_id=" + pref.getSchoolId() + "&course_id=" + courseId, position, getTextDesk(mapOfMarks.get("Calculated_Total_Marks")), strComment);

                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // At least one row must remain. For example, with rows tagged 0, 1 and 2,
                    // deleting tag 1 removes index 1 and rebuilds rows 0 and 1 with fresh views,
                    // while the old view keeps its stale tag until recovery renumbers it.
                    if (listOfCourse.size() > 1) {
                        MainActivity.hasMadeChanges = true;
                        int tag = (int) convertView.getTag();
                        deletedLineItemViews.add(convertView);
                        listOfDeletedItems.add(mapOfMarks);
                        listOfCourse.remove(tag);
                        setData();
                        if (btnRecoverDeletedItems.getVisibility() == View.GONE) {
                            btnRecoverDeletedItems.setVisibility(View.VISIBLE);
                        }
                    } else displayMessage(getString(R.string.cannot_delete_all_items));


                }
            });

            // Writes "1" or "0" straight into the row's map; the value is sent on the next save
            // but does not mark unsaved changes.
            chkExclude.setOnClickListener(view -> {

                int position = (int) convertView.getTag();
                if (chkExclude.isChecked()) {
                    listOfCourse.get(position).put("Exclude_Student_From_Report_Calculation", "1");
                } else {
                    listOfCourse.get(position).put("Exclude_Student_From_Report_Calculation", "0");
                }
            });

            // Opens the detail dialog for the tapped row. Any dialog already shown under the tag
            // "dialog" is removed first, so only one is open. The row data is handed over through
            // a static field on the dialog class, not through arguments.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int position = (int) convertView.getTag();

                    HashMap<String, String> hashMap = listOfCourse.get(position);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    FinalReportDetailsDialog dialog = FinalReportDetailsDialog.newInstance();

                    FinalReportDetailsDialog.hashMap = hashMap;
                    dialog.setTargetFragment(EditFinalReportFragment.this, 120);
                    dialog.show(ft, "dialog");
                }
            });


            llItems.addView(convertView);
        }
        // Reached only when at least one row was built; from here on, text changes count as edits.
        isFirstLoad = false;
    }


    /**
     * Shows the comment dialog for one course row, pre-filled with that row's remark, effort
     * grade, additional comment and topic. Request code 111 routes the answer back to
     * onActivityResult.
     */
    private void showComments(String strUrl, int position, String total, String strComment) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);


        // The Student object only carries display text for the dialog: the name goes entirely into
        // the first-name field with an empty last name.
        Student student = new Student();
        student.setClassroomTotal(total);
        student.setFrist_Name(map.get("Student_Name"));
        student.setLast_Name("");
        student.setClassroom_Name(map.get("Class"));


        // Create and show the dialog.
        CommentFragment newFragment = CommentFragment.newInstance();
        Bundle b = new Bundle();
        b.putString("url", strUrl);
        b.putString("comment", strComment);
        b.putString("Effort", listOfCourse.get(position).get("Student_Effort_Grade"));
        b.putString("additional_comment", listOfCourse.get(position).get("Additional_Comment"));
        b.putString("topic", listOfCourse.get(position).get("Topic_Strand"));
        b.putInt("position", position);
        b.putSerializable("student", student);
        newFragment.setArguments(b);
        newFragment.setTargetFragment(EditFinalReportFragment.this, 111);
        newFragment.show(ft, "commentdialog");

    }


    /**
     * Groups the shown student's creche rows by Development_Category_Identifier, keeping
     * first-seen order. For example, rows with ids 4, 7, 4 give [[row1, row3], [row2]].
     */
    private void getCrecheData(JSONArray jsonArray) {
        ArrayOfData.clear();
        try {

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();

                map.put("Frist_Name", jsonObject.getString("Frist_Name"));
                map.put("Middle_Name", jsonObject.getString("Middle_Name"));
                map.put("Last_Name", jsonObject.getString("Last_Name"));
                map.put("Development_Category", jsonObject.getString("Development_Category"));
                map.put("Development_Category_Assessment", jsonObject.getString("Development_Category_Assessment"));
                map.put("Rating", jsonObject.getString("Rating"));
                map.put("Development_Category_Identifier", jsonObject.getString("Development_Category_Identifier"));
                if (jsonObject.has("Teacher_Comment"))
                    map.put("Teacher_Comment", jsonObject.getString("Teacher_Comment"));
                ArrayList<HashMap<String, String>> list = new ArrayList<>();

                if (ArrayOfData.size() == 0) {
                    list.add(map);
                    ArrayOfData.add(list);

                } else {
                    boolean val = false;
                    for (int j = 0; j < ArrayOfData.size(); j++) {
                        ArrayList<HashMap<String, String>> list2 = ArrayOfData.get(j);
                        for (HashMap<String, String> map2 : list2) {
                            // The break right after adding is required: continuing the for-each
                            // over list2 after it has grown would throw
                            // ConcurrentModificationException.
                            if (map2.get("Development_Category_Identifier").equals(map.get("Development_Category_Identifier"))) {
                                list2.add(map);
                                ArrayOfData.set(j, list2);
                                val = true;
                                break;


                            }
                        }
                    }

                    if (val == false) {
                        ArrayList<HashMap<String, String>> list2 = new ArrayList<>();
                        list2.add(map);
                        ArrayOfData.add(list2);
                    }


                }


            }

            // The button is only made visible here, never hidden; navigation hides it before each
            // switch.
            if (ArrayOfData.size() > 0) {
                btnViewChildAssessment.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles results from the target-fragment dialogs. Code 222 only logs. Code 111 writes a
     * course comment back and offers to save at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 222) {
            String strComment = data.getStringExtra("comment");
            Log.e("strComment", strComment);
        } else if (requestCode == 111) {
            String strComment = data.getStringExtra("comment");
            String strEffort = data.getStringExtra("Effort");
            String strAdditionalComment = data.getStringExtra("additional_comment");
            String strTopic = data.getStringExtra("topic");
            Log.e("strComment", strComment);


            // A missing position defaults to 0, which would update the first row.
            int pos = data.getIntExtra("position", 0);
            Log.e("pos", pos + "");
            HashMap<String, String> hashMap = listOfCourse.get(pos);
            hashMap.put("Teacher_Remark", strComment);
            hashMap.put("Student_Effort_Grade", strEffort);
            hashMap.put("Additional_Comment", strAdditionalComment);
            hashMap.put("Topic_Strand", strTopic);

            listOfCourse.set(pos, hashMap);
            // Rows are rebuilt so that later comment taps read the new values; the flag is set
            // after the rebuild, because setData does not set it.
            setData();
            String msg = "You have just entered comments for " + map.get("Student_Name") + ". Do you want to save them or do you want continue?";

            MainActivity.hasMadeChanges = true;
            // "Save" runs callWebService for the current report; "Continue" only closes the dialog
            // and leaves the flag set.
            saveChangesDialog(msg,"Save","Continue", 3);


        }
    }

    /**
     * Saves the report on screen. It merges the "Other" comments into their main fields, builds
     * one PUT body with the header and every remaining course row, and mirrors the sent values
     * into map. On success, the cache is updated and the code goes on to delete, regenerate,
     * reload or leave. On failure, or on a build exception, the submit and regenerate flags are
     * reset and the shown student is restored.
     */
    private void callWebService() {

        // Locked reports are never sent, and the flag is cleared so that leaving the screen does
        // not prompt about edits that cannot be saved.
        if (isLocked) {
            Utils.showToast(getActivity(), "This report has been locked. \nPlease unlock to proceed.");
            MainActivity.hasMadeChanges = false;
        } else {

            try {
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                String strAttitude = etAttitude.getText().toString().trim();
                String strConduct = etConduct.getText().toString().trim();
                String strInterest = etInterest.getText().toString().trim();
                String strHeadMsComment = etHeadMasterComment.getText().toString().trim();
                String strTeacherRemarks = etTeacherRemarks.getText().toString().trim();
                String strAge = etAge.getText().toString().trim();

                String strOtherAttitude = etOtherAttitude.getText().toString().trim();
                String strOtherConduct = etOtherConduct.getText().toString().trim();
                String strOtherInterest = etOtherInterest.getText().toString().trim();
                String strOtherHeadMsComment = etOtherHeadMasterComment.getText().toString().trim();
                String strOtherTeacherRemarks = etOtherTeacherRemarks.getText().toString().trim();

                // Each category merges the same way, using its own joining string resource. For
                // example, with main "Polite", other "Helpful" and the flip box unchecked, the
                // result is "Helpful", then the joiner, then "Polite"; checked gives the reverse.
                // With an empty main field the result is just "Helpful", and with an empty "Other"
                // field the main text is unchanged.
                if (strOtherAttitude.length() > 0) {
                    if (chkflipComment.isChecked()) {
                        if (strAttitude.trim().length() > 0)
                            strAttitude = strAttitude + getString(R.string.additional_attidude_comment) + strOtherAttitude;
                        else strAttitude = strOtherAttitude;
                    } else {
                        if (strAttitude.trim().length() > 0)
                            strAttitude = strOtherAttitude + getString(R.string.additional_attidude_comment) + strAttitude;
                        else strAttitude = strOtherAttitude;
                    }

                }

                if (strOtherConduct.length() > 0) {
                    if (chkflipComment1.isChecked()) {
                        if (strConduct.trim().length() > 0)
                            strConduct = strConduct + getString(R.string.additional_conduct_comment) + strOtherConduct;
                        else strConduct = strOtherConduct;
                    } else {
                        if (strConduct.trim().length() > 0)
                            strConduct = strOtherConduct + getString(R.string.additional_conduct_comment) + strConduct;
                        else strConduct = strOtherConduct;
                    }

                }
                if (strOtherInterest.length() > 0) {
                    if (chkflipComment2.isChecked()) {
                        if (strInterest.trim().length() > 0)
                            strInterest = strInterest + getString(R.string.additional_interest_comment) + strOtherInterest;
                        else strInterest = strOtherInterest;
                    } else {
                        if (strInterest.trim().length() > 0)
                            strInterest = strOtherInterest + getString(R.string.additional_interest_comment) + strInterest;
                        else strInterest = strOtherInterest;
                    }

                }

                if (strOtherHeadMsComment.length() > 0) {
                    if (chkflipComment3.isChecked()) {
                        if (strHeadMsComment.trim().length() > 0)
                            strHeadMsComment = strHeadMsComment + getString(R.string.additional_headM_comment) + strOtherHeadMsComment;
                        else strHeadMsComment = strOtherHeadMsComment;
                    } else {
                        if (strHeadMsComment.trim().length() > 0)
                            strHeadMsComment = strOtherHeadMsComment + getString(R.string.additional_headM_comment) + strHeadMsComment;
                        else strHeadMsComment = strOtherHeadMsComment;
                    }

                }
                if (strOtherTeacherRemarks.length() > 0) {
                    if (chkflipComment4.isChecked()) {
                        if (strTeacherRemarks.trim().length() > 0)
                            strTeacherRemarks = strTeacherRemarks + getString(R.string.additional_teacher_comment) + strOtherTeacherRemarks;
                        else strTeacherRemarks = strOtherTeacherRemarks;
                    } else {
                        if (strTeacherRemarks.trim().length() > 0)
                            strTeacherRemarks = strOtherTeacherRemarks + getString(R.string.additional_teacher_comment) + strTeacherRemarks;
                        else strTeacherRemarks = strOtherTeacherRemarks;
                    }

                }


                // finalReportId still belongs to the displayed report, so arrow navigation saves
                // the old student before loading the new one.
                jsonObject.put("Final_Report_Identifier", finalReportId);
                jsonObject.put("Promoted_To_Identifier", strPromoClassId);
                jsonObject.put("Age", strAge);
                jsonObject.put("Attitude", strAttitude);
                jsonObject.put("Conduct", strConduct);
                jsonObject.put("Interest", strInterest);
                jsonObject.put("Head_Principal_Remark", strHeadMsComment);
                jsonObject.put("Teacher_Remark", strTeacherRemarks);
                jsonObject.put("Program_Name_Major", spMajor.getText().toString());
                jsonObject.put("Program_Difficulty_Level", etMajorDiff.getText().toString());
                jsonObject.put("Student_Age_Stage", etAgeStage.getText().toString());
                jsonObject.put("Average_Age", etAverageAge.getText().toString());
                jsonObject.put("Cumulative_GPA", etCGPA.getText().toString());
                jsonObject.put("Cumulative_GPA_Date_Range", etCGPARange.getText().toString());

                // An empty position sends 0, and "3" sends 3. Text such as "3rd" makes parseInt
                // throw, and the catch below cancels the save without sending anything.
                String ranking = etOverallPosition.getText().toString().trim();
                if (ranking.length() > 0)
                    jsonObject.put("Classroom_Ranking", Integer.parseInt(ranking));
                else
                    jsonObject.put("Classroom_Ranking", 0);
                jsonObject.put("Calculated_Attendance", etAttendance.getText().toString().trim());
                jsonObject.put("Attendance_Lateness", etLateness.getText().toString().trim());


                jsonObject.put("Updated_By", pref.getName());


                // These copies let saveUpdatedFields rebuild the cached report without another
                // fetch. Teacher remarks are stored under "Comments", the key processCourseData
                // reads them from, and the ranking is read back from the JSON, so an empty field
                // is cached as "0".
                map.put("Final_Report_Identifier", jsonObject.getString("Final_Report_Identifier"));
                map.put("Promoted_To_Identifier", getText(strPromoClassId));
                map.put("Age", strAge);
                map.put("Attitude", strAttitude);
                map.put("Conduct", strConduct);
                map.put("Interest", strInterest);
                map.put("Head_Principal_Remark", strHeadMsComment);
                map.put("Comments", strTeacherRemarks);
                map.put("Calculated_Attendance", etAttendance.getText().toString().trim());
                map.put("Attendance_Lateness", etLateness.getText().toString().trim());
                map.put("Updated_By", pref.getName());
                map.put("Classroom_Ranking", jsonObject.getString("Classroom_Ranking"));
                map.put("Program_Name_Major", spMajor.getText().toString());
                map.put("Program_Difficulty_Level", etMajorDiff.getText().toString());
                map.put("Student_Age_Stage", etAgeStage.getText().toString());
                map.put("Average_Age", etAverageAge.getText().toString());
                map.put("Cumulative_GPA", etCGPA.getText().toString());
                map.put("Cumulative_GPA_Date_Range", etCGPARange.getText().toString());


                // Only rows still in listOfCourse are sent; deleted rows are removed separately by
                // deleteLineItems after this succeeds.
                JSONArray subjectArray = new JSONArray();
                for (int i = 0; i < listOfCourse.size(); i++) {
                    HashMap<String, String> hashMap = listOfCourse.get(i);
                    JSONObject object = new JSONObject();
                    // Both identifiers are parsed as integers, so a row with non-numeric ids
                    // aborts the whole save through the catch below.
                    object.put("Student_Final_Report_Line_Item_Identifier", Integer.parseInt(hashMap.get("Student_Final_Report_Line_Item_Identifier")));
                    object.put("Course_Identifier", Integer.parseInt(hashMap.get("Course_Identifier")));
                    object.put("Student_Effort_Grade", hashMap.get("Student_Effort_Grade"));
                    object.put("Teacher_Remark", hashMap.get("Teacher_Remark"));
                    object.put("Additional_Comment", hashMap.get("Additional_Comment"));
                    object.put("Updated_By", pref.getName());
                    object.put("Updated_Datetime", Utils.getCurrentTimeAndDate());
                    object.put("Topic_Strand", hashMap.get("Topic_Strand"));
                    object.put("Exclude_Student_From_Report_Calculation", hashMap.get("Exclude_Student_From_Report_Calculation"));
                    subjectArray.put(object);
                }
                jsonObject.put("Courses", subjectArray);
                jsonArray.put(jsonObject);


                Map<String, String> map1 = new HashMap<>();

                // The activity-log query parameters from userActivityLogUrl are appended to the
                // endpoint; the body is a one-element array holding this report.
                map1.put("url", Constant.URL + "student/final_report?" + userActivityLogUrl(pref.getUserId(), "Final Report Management", "Update Auto Report"));

                map1.put("body", jsonArray.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.PUT, map1, true, "Saving...",
                        new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {

                                // Order matters here. The dirty flag is cleared first. Then the
                                // edited values are written into listOfReports, and only after
                                // that is a report reloaded from that cache.
                                MainActivity.hasMadeChanges = false;
                                saveUpdatedFields();


                                // With pending deletions, deleteLineItems takes over the follow-up
                                // work, including the regenerate, reload and submit handling, once
                                // its own request succeeds.
                                if (listOfDeletedItems != null && listOfDeletedItems.size() > 0) {
                                    deleteLineItems();
                                } else {
                                    displayMessage(response);
                                    listOfDeletedItems.clear();
                                    deletedLineItemViews.clear();
                                    // A reload here shows studentsArray[dataIndex], which is the
                                    // new student after an arrow move, or the same report with its
                                    // saved values otherwise.
                                    if (regenerate) {
                                        getFinalReportDetails();
                                    } else {
                                        getDataSwitch();
                                    }
                                    // On submit the fragment is popped right after the reload, so
                                    // the success alert is the last thing the user sees of this
                                    // screen.
                                    if (isSubmit) {
                                        displaySuccessAlert(response);
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                }

                            }

                            @Override
                            public void onFailed(String error) {
                                // Nothing was saved, so the pending deletions are dropped together
                                // with the flags, and dataIndex falls back to the shown student.
                                displayErrorAlert(error);
                                isSubmit = false;
                                regenerate = false;
                                restoreShownStudent();
                                listOfDeletedItems.clear();
                                deletedLineItemViews.clear();

                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                isSubmit = false;
                regenerate = false;
                restoreShownStudent();
            }
        }
    }

    /**
     * Undoes what the arrow handlers did before a save: the index returns to the student on screen
     * and the hidden links come back. The child-assessment button returns only if creche groups
     * exist.
     */
    private void restoreShownStudent() {
        dataIndex = shownIndex;
        Lllinks.setVisibility(View.VISIBLE);
        if (ArrayOfData.size() > 0) {
            btnViewChildAssessment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the student's awards for the term and shows them via setAwards. The list is cleared
     * first; with a blank student or term id no request is sent, and the panel keeps its previous
     * state.
     */
    private void getAwards(String studentId, String termId) {
        listOfAwards.clear();
        if (getText(studentId).trim().length() > 0 && getText(termId).trim().length() > 0 ) {

            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "student/student_awards?school_id=" + pref.getSchoolId() + "&student_id=" + studentId + "&term_id=" + termId);

            new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {

                            if (isAdded()) {
                                try {

                                    JSONArray jsonArray = new JSONArray(response);
                                    // An empty response still reaches setAwards, which then hides
                                    // the awards panel.
                                    if (jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            JSONObject obj = jsonObject.getJSONObject("School_Award");

                                            HashMap<String, String> map = new HashMap<>();
                                            map.put("Student_Award_Identifier", jsonObject.getString("Student_Award_Identifier"));
                                            map.put("School_Award_Identifier", jsonObject.getString("School_Award_Identifier"));
                                            map.put("Terminal_Report_Indicator", jsonObject.getString("Terminal_Report_Indicator"));
                                            map.put("Award_Comment", jsonObject.getString("Award_Comment"));
                                            map.put("Award_Name", obj.getString("Award_Name"));

                                            listOfAwards.add(map);
                                        }
                                    }
                                    setAwards();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                        }

                        @Override
                        public void onFailed(String error) {
                            displayMessage(error);

                        }
                    });
        }
    }

    /**
     * Joins award names with " / " and removes the last slash. For example, "Gold" and "Merit"
     * give "Gold / Merit / ", which becomes "Gold / Merit  " with two trailing spaces; a single
     * "Gold" becomes "Gold  ".
     */
    private void setAwards() {
        if (listOfAwards.size() > 0) {
            llAwards.setVisibility(View.VISIBLE);
            StringBuilder s = new StringBuilder();
            for (HashMap<String, String> hashMap : listOfAwards) {
                s.append(hashMap.get("Award_Name"));
                s.append(" / ");

            }
            s.deleteCharAt(s.lastIndexOf("/"));
            String strAwards = s.toString();
            tvAwards.setText(strAwards);
        } else {
            llAwards.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the promotion spinner from listOfClasses, skipping index 0 and putting the "Promoted
     * To" label in its place, so spinner position i is listOfClasses index i. For example, classes
     * [A, B, C] give ["Promoted To", B, C], and position 2 picks C.
     */
    private void setSpPromoClass() {
        List<String> list = new ArrayList<String>();
        for (int i = 1; i < listOfClasses.size(); i++) {
            list.add(listOfClasses.get(i).get("Classroom_Name"));
        }

        list.add(0, "Promoted To");
        spPromoClass.setAdapter(spinnerAdap2(list));
        spPromoClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the label does not clear the previous pick, so strPromoClassId keeps
                // its last value.
                if (position != 0) {
                    strPromoClassId = listOfClasses.get(position).get("Classroom_Identifier");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }


    private void processCourseData(JSONObject object) {
        // Filling the form from a report is not an edit. setData clears the flag again once the
        // rows are rebuilt.
        isFirstLoad = true;
        try {
            // The identifier must be numeric text; parseInt failing here jumps to the catch and
            // leaves the form partly filled.
            finalReportId = Integer.parseInt(object.getString("Final_Report_Identifier"));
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
            map.put("Promoted_To_Identifier", object.getString("Promoted_To_Identifier"));
            map.put("Age", object.getString("Age"));
            map.put("Student_Award_Identifier", object.getString("Student_Award_Identifier"));
            map.put("Program_Name_Major", object.getString("Program_Name_Major"));
            map.put("Program_Difficulty_Level", object.getString("Program_Difficulty_Level"));
            map.put("Student_Age_Stage", object.getString("Student_Age_Stage"));
            map.put("GPA", object.getString("GPA"));
            map.put("Cumulative_GPA", object.getString("Cumulative_GPA"));
            map.put("Cumulative_GPA_Date_Range", object.getString("Cumulative_GPA_Date_Range"));
            map.put("Report_Lock_Status", object.getString("Report_Lock_Status"));
            map.put("Average_Age", object.getString("Average_Age"));


            listOfCourse.clear();

            // Restores the promotion spinner by searching listOfClasses. This relies on spinner
            // position i matching listOfClasses index i. With no stored class, the spinner returns
            // to its label and no class is kept.
            strPromoClassId = null;
            if (getText(map.get("Promoted_To_Identifier")).trim().length() > 0) {
                strPromoClassId = map.get("Promoted_To_Identifier");
                Log.e("here", map.get("Promoted_To_Identifier"));
                for (int i = 0; i < listOfClasses.size(); i++) {
                    HashMap<String, String> hashMap = listOfClasses.get(i);
                    if (hashMap.get("Classroom_Identifier").equalsIgnoreCase(map.get("Promoted_To_Identifier"))) {
                        spPromoClass.setSelection(i);
                        break;
                    }

                }
            } else {
                spPromoClass.setSelection(0);
            }

            // Only a status equal to "locked", ignoring case, locks the report; any other value
            // unlocks it and re-enables submit.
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

            tvStudentName.setText("Name: " + getText(map.get("Student_Name")));
            tvClassName.setText("Class: " + getText(map.get("Class")));
            etAttendance.setText(getText(map.get("Calculated_Attendance")));
            etLateness.setText(getText(map.get("Attendance_Lateness")));
            etOverallPosition.setText(getText(map.get("Classroom_Ranking")));
            tvDate.setText("Date: " + Utils.getDateForAPP(getText(map.get("Created_Datetime"))));
            tvTerm.setText("Term: " + getText(map.get("Term_Name")));
            tvAverageScore.setText(getTextDesk(map.get("Average_Class_Score")));
            tvGPA.setText(getText(map.get("GPA")));

            etAgeStage.setText(getText(map.get("Student_Age_Stage")));
            etMajorDiff.setText(getText(map.get("Program_Difficulty_Level")));
            etCGPA.setText(getText(map.get("Cumulative_GPA")));
            etCGPARange.setText(getText(map.get("Cumulative_GPA_Date_Range")));
            spMajor.setText(getText(map.get("Program_Name_Major")));


            etConduct.setText(getText(map.get("Conduct")));
            etAttitude.setText(getText(map.get("Attitude")));
            etInterest.setText(getText(map.get("Interest")));
            etHeadMasterComment.setText(getText(map.get("Head_Principal_Remark")));
            etTeacherRemarks.setText(getText(map.get("Comments")));
            etAge.setText(getText(map.get("Age")));
            etAverageAge.setText(getText(map.get("Average_Age")));


            // The "Other" fields are emptied so that picks made for the previous student are not
            // merged into this one on the next save.
            etOtherAttitude.setText("");
            etOtherConduct.setText("");
            etOtherHeadMasterComment.setText("");
            etOtherInterest.setText("");
            etOtherTeacherRemarks.setText("");

            // Every key below is read with getString, so a course object missing any of them stops
            // the load at that point.
            JSONArray jsonArray2 = object.getJSONArray("Courses");
            for (int i = 0; i < jsonArray2.length(); i++) {
                JSONObject object1 = jsonArray2.getJSONObject(i);
                // This map shadows the field only inside the loop body; the award check after the
                // loop reads the report-level field again.
                HashMap<String, String> map = new HashMap<>();
                map.put("Student_Final_Report_Line_Item_Identifier", object1.getString("Student_Final_Report_Line_Item_Identifier"));
                map.put("Course_Identifier", object1.getString("Course_Identifier"));
                map.put("Calculated_Subject_Position", object1.getString("Calculated_Subject_Position"));
                map.put("Calculated_Classroom_Score", object1.getString("Calculated_Classroom_Score"));
                map.put("Calculated_Examination_Score", object1.getString("Calculated_Examination_Score"));
                map.put("Calculated_Total_Marks", object1.getString("Calculated_Total_Marks"));
                map.put("Calculated_Letter_Grade", object1.getString("Calculated_Letter_Grade"));
                map.put("Calculated_Class_Average", object1.getString("Calculated_Class_Average"));
                map.put("Student_Effort_Grade", object1.getString("Student_Effort_Grade"));
                map.put("Additional_Comment", object1.getString("Additional_Comment"));
                map.put("Teacher_Remark", object1.getString("Teacher_Remark"));
                map.put("Teacher_Name", object1.getString("Teacher_Name"));
                map.put("Created_By", object1.getString("Created_By"));
                map.put("Created_Datetime", object1.getString("Created_Datetime"));
                map.put("Course_Name", object1.getString("Course_Name"));
                map.put("National_Grade_Score", object1.getString("National_Grade_Score"));
                map.put("Topic_Strand", object1.getString("Topic_Strand"));
                map.put("Calculated_Subject_Attendance", object1.getString("Calculated_Subject_Attendance"));
                map.put("Exclude_Student_From_Report_Calculation", object1.getString("Exclude_Student_From_Report_Calculation"));
                listOfCourse.add(map);
            }

            // Runs after map holds the new Student_Identifier, so the creche filter picks this
            // student's rows.
            processCrecheData();

            Lllinks.setVisibility(View.VISIBLE);
            // Rebuilding the rows also clears isFirstLoad, ending the quiet period that began at
            // the top of this method.
            setData();


            // Awards are only fetched when the report carries an award identifier; otherwise a
            // dash is shown, although llAwards keeps its previous visibility.
            if (getText(map.get("Student_Award_Identifier")).trim().length() > 0) {
                getAwards(map.get("Student_Identifier"), map.get("School_Term_Identifier"));
            } else tvAwards.setText("-");


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Filters the cached creche array down to rows whose Student_Identifier matches the shown
     * report, ignoring case, then regroups them. Before any report is loaded, map has no
     * identifier, so nothing matches and the groups stay empty.
     */
    private void processCrecheData() {
        try {
            if (crecheDataArray != null) {
                JSONArray crecheArray = new JSONArray();
                for (int i = 0; i < crecheDataArray.length(); i++) {
                    JSONObject object2 = crecheDataArray.getJSONObject(i);
                    if (object2.getString("Student_Identifier").equalsIgnoreCase(map.get("Student_Identifier"))) {
                        crecheArray.put(object2);
                    }

                }
                getCrecheData(crecheArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one DELETE listing every removed row with the report's term, classroom and student
     * ids. It runs only after a successful save and ends the same way that save would have:
     * submit, regenerate or reload.
     */
    private void deleteLineItems() {
        try {

            JSONArray jArray = new JSONArray();
            for (HashMap<String, String> item : listOfDeletedItems) {
                JSONObject object = new JSONObject();
                object.put("School_Term_Identifier", Integer.parseInt(map.get("School_Term_Identifier")));
                object.put("Course_Identifier", Integer.parseInt(item.get("Course_Identifier")));
                object.put("Classroom_Identifier", Integer.parseInt(map.get("Classroom_Identifier")));
                object.put("Student_Identifier", Integer.parseInt(map.get("Student_Identifier")));
                object.put("Student_Final_Report_Line_Item_Identifier", Integer.parseInt(item.get("Student_Final_Report_Line_Item_Identifier")));
                jArray.put(object);
            }
            HashMap<String, String> bodyMap = new HashMap<>();
            bodyMap.put("url", Constant.URL + "student/report_line_item");
            bodyMap.put("body", jArray.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, bodyMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {

                    // On submit the fragment is left straight away, so the pending lists are not
                    // cleared first.
                    if (isSubmit) {
                        displaySuccessAlert(response);
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        displayMessage(response);
                        listOfDeletedItems.clear();
                        deletedLineItemViews.clear();


                        if (regenerate) {
                            getFinalReportDetails();
                        } else {
                            getDataSwitch();
                        }

                    }

                }

                // The save already succeeded, but the rows were not deleted on the server; the
                // pending lists are dropped and the form goes back to the shown student.
                @Override
                public void onFailed(String error) {
                    Utils.showToast(getActivity(), error);
                    listOfDeletedItems.clear();
                    deletedLineItemViews.clear();
                    isSubmit = false;
                    regenerate = false;
                    restoreShownStudent();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Reloads the whole class report list and then shows studentsArray[dataIndex]. The cache is
     * emptied when the request starts, so a switch in the meantime finds nothing to load.
     */
    private void getReportData() {
        listOfReports.clear();
        Map<String, String> map = new HashMap<>();
        map.put("url", urlCourse);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {


                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // An empty array loads nothing and leaves the form as it is.
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            listOfReports.add(jsonArray.getJSONObject(i));
                        }
                        getDataSwitch();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A body that is not a JSON array is shown as a toast, since it is taken to be
                    // a server message.
                    Utils.showToast(getActivity(), response);
                }
            }

            @Override
            public void onFailed(String error) {

            }
        });
    }

    /**
     * Loads the cached report whose Student_Identifier equals studentsArray[dataIndex], ignoring
     * case, and only then moves shownIndex. If no report matches, the form and shownIndex stay as
     * they were.
     */
    private void getDataSwitch() {
        try {
            for (JSONObject jsonObject : listOfReports) {
                if (jsonObject.getString("Student_Identifier").equalsIgnoreCase(studentsArray[dataIndex])) {
                    processCourseData(jsonObject);
                    shownIndex = dataIndex;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the server to rebuild the report link for the shown student alone. The body carries
     * school, term and classroom ids, plus the Grade_Level found for the classroom in the shared
     * classroom list when it is there.
     */
    private void regenerateLink() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            jsonObject.put("School_Term_Identifier", Integer.parseInt(map.get("School_Term_Identifier")));
            jsonObject.put("Classroom_Identifier", Integer.valueOf(map.get("Classroom_Identifier")));

            for (HashMap<String, String> hashMap : ClassRoom.listOfClassroom) {
                if (getText(hashMap.get("Classroom_Identifier")).equalsIgnoreCase(map.get("Classroom_Identifier"))) {
                    jsonObject.put("Grade_Level", hashMap.get("Grade_Level"));
                    break;
                }
            }

            JSONArray jsonArray = new JSONArray();
            // Student_List always holds exactly one id, the shown student's.
            jsonArray.put(Integer.parseInt(map.get("Student_Identifier")));
            jsonObject.put("Student_List", jsonArray);
            jsonObject.put("user_id", pref.getUserId());
            jsonObject.put("app_module", "FinalReportManagement");
            jsonObject.put("app_feature", "GenerateLink");

            if (pref.getURL().trim().length() == 0) {
                String strURL = Constant.URL;
            }

            Map<String, String> mapPost = new HashMap<>();
            mapPost.put("url", Constant.URL + "classroom/student/generate_final_report_link?user_id=" + pref.getUserId() + "&app_module=FinalReportManagement&app_feature=EditFinalReport");
            mapPost.put("body", jsonObject.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, mapPost, true, "Regenerating...", new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {

                    try {
                        // Cleared on any parsed or failed response, so the next plain save reloads
                        // instead of regenerating.
                        regenerate = false;
                        if (response != null && response.length() > 0) {
                            JSONObject object = new JSONObject(response);
                            // Only a message equal, ignoring case, to that sentence with the
                            // school's name reloads the report cache. Any other message is shown
                            // in a "Note" alert, and a null or empty body does nothing.
                            if (object.getString("message").equalsIgnoreCase("Report has been generated for: " + pref.getSchoolName() + ".")) {
                                getReportData();
                            } else {
                                Utils.showAlert(getActivity(), "Note", object.getString("message"));
                            }

                        }
                    } catch (Exception e) {
                        // A response that is not a JSON object is shown as-is.
                        Utils.showAlert(getActivity(), "Note", response);

                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailed(String error) {
                    regenerate = false;
                    displayErrorAlert(error);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Regenerates the final reports for the shown student's whole classroom and term, then chains
     * to regenerateLink. Link generation runs whether the generation request succeeds or fails.
     */
    private void getFinalReportDetails() {


        int schoolId = Integer.parseInt(pref.getSchoolId());
        int schoolTermId = Integer.parseInt(map.get("School_Term_Identifier"));

        String classroomId = map.get("Classroom_Identifier");


        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("School_Identifier", schoolId);
            jsonObject.put("School_Term_Identifier", schoolTermId);


            JSONArray jsonArray = new JSONArray();
            jsonArray.put(Integer.parseInt(classroomId));

            if (jsonArray.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                return;
            }

            jsonObject.put("Classroom_List", jsonArray);

            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "school/generate_report?user_id=" + pref.getUserId() + "&app_module=FinalReportManagement&app_feature=AutoGenerateReport");
            map.put("body", jsonObject.toString());
            map.put("title", getString(R.string.autogeneratefinalreport));
            // The request carries a title entry next to the URL and body, plus its own progress
            // text.
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, "Your list of reports is being generated...",
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {

                            try {
                                regenerateLink();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailed(String error) {
                            regenerateLink();
                        }
                    });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Rebuilds the shown report from map and listOfCourse and replaces the cached report with the
     * same Student_Identifier, so a later switch back shows the saved values without refetching.
     * Every key processCourseData reads is written here; org.json's put drops a key whose value is
     * null, and getString on it would then stop the reload. If no cached report matches, nothing
     * is replaced.
     */
    private void saveUpdatedFields() {
        try {
            JSONObject object = new JSONObject();
            object.put("Final_Report_Identifier", map.get("Final_Report_Identifier"));
            object.put("Student_Identifier", map.get("Student_Identifier"));
            object.put("School_Term_Identifier", map.get("School_Term_Identifier"));
            object.put("Classroom_Identifier", map.get("Classroom_Identifier"));
            object.put("Class", map.get("Class"));
            object.put("Classroom_Ranking", map.get("Classroom_Ranking"));
            object.put("Grade_Level_Ranking", map.get("Grade_Level_Ranking"));
            object.put("Total_Score", map.get("Total_Score"));
            object.put("Created_Datetime", map.get("Created_Datetime"));
            object.put("Created_By", map.get("Created_By"));
            object.put("Total_Classroom_Students", map.get("Total_Classroom_Students"));
            object.put("Total_Grade_Level_Students", map.get("Total_Grade_Level_Students"));
            object.put("Comments", map.get("Comments"));
            object.put("Report_Type", map.get("Report_Type"));
            object.put("Assessment_Type", map.get("Assessment_Type"));
            object.put("Student_Report_URL", map.get("Student_Report_URL"));
            object.put("Head_Principal_Remark", map.get("Head_Principal_Remark"));
            object.put("Conduct", map.get("Conduct"));
            object.put("Attitude", map.get("Attitude"));
            object.put("Interest", map.get("Interest"));
            object.put("Calculated_Attendance", map.get("Calculated_Attendance"));
            object.put("Attendance_Lateness", map.get("Attendance_Lateness"));
            object.put("Student_Report_S3_URL", map.get("Student_Report_S3_URL"));
            object.put("Average_Class_Score", map.get("Average_Class_Score"));
            object.put("Student_Name", map.get("Student_Name"));
            object.put("Term_Name", map.get("Term_Name"));
            object.put("Grading_Scale_Type", map.get("Grading_Scale_Type"));
            object.put("Age", map.get("Age"));
            object.put("Promoted_To_Identifier", map.get("Promoted_To_Identifier"));
            object.put("Student_Award_Identifier", map.get("Student_Award_Identifier"));
            object.put("Program_Name_Major", map.get("Program_Name_Major"));
            object.put("Program_Difficulty_Level", map.get("Program_Difficulty_Level"));
            object.put("Student_Age_Stage", map.get("Student_Age_Stage"));
            object.put("GPA", map.get("GPA"));
            object.put("Cumulative_GPA", map.get("Cumulative_GPA"));
            object.put("Cumulative_GPA_Date_Range", map.get("Cumulative_GPA_Date_Range"));
            object.put("Report_Lock_Status", map.get("Report_Lock_Status"));
            object.put("Average_Age", map.get("Average_Age"));

            JSONArray subjectArray = new JSONArray();
            // Rows deleted before the save are already out of listOfCourse, so the cached copy no
            // longer shows them.
            for (int i = 0; i < this.listOfCourse.size(); i++) {
                JSONObject object1 = new JSONObject();
                HashMap<String, String> hashMap = this.listOfCourse.get(i);
                object1.put("Student_Final_Report_Line_Item_Identifier", hashMap.get("Student_Final_Report_Line_Item_Identifier"));
                object1.put("Course_Identifier", hashMap.get("Course_Identifier"));
                object1.put("Calculated_Subject_Position", hashMap.get("Calculated_Subject_Position"));
                object1.put("Calculated_Classroom_Score", hashMap.get("Calculated_Classroom_Score"));
                object1.put("Calculated_Examination_Score", hashMap.get("Calculated_Examination_Score"));
                object1.put("Calculated_Total_Marks", hashMap.get("Calculated_Total_Marks"));
                object1.put("Calculated_Letter_Grade", hashMap.get("Calculated_Letter_Grade"));
                object1.put("Calculated_Class_Average", hashMap.get("Calculated_Class_Average"));
                object1.put("Teacher_Remark", hashMap.get("Teacher_Remark"));
                object1.put("Additional_Comment", hashMap.get("Additional_Comment"));
                object1.put("Teacher_Name", hashMap.get("Teacher_Name"));
                object1.put("Created_By", hashMap.get("Created_By"));
                object1.put("Created_Datetime", hashMap.get("Created_Datetime"));
                object1.put("Course_Name", hashMap.get("Course_Name"));
                object1.put("National_Grade_Score", hashMap.get("National_Grade_Score"));
                object1.put("Student_Effort_Grade", hashMap.get("Student_Effort_Grade"));
                object1.put("Topic_Strand", hashMap.get("Topic_Strand"));
                object1.put("Calculated_Subject_Attendance", hashMap.get("Calculated_Subject_Attendance"));
                object1.put("Exclude_Student_From_Report_Calculation", hashMap.get("Exclude_Student_From_Report_Calculation"));
                subjectArray.put(object1);
            }
            object.put("Courses", subjectArray);

            for (int j = 0; j < this.listOfReports.size(); j++) {
                if (this.listOfReports.get(j).getString("Student_Identifier").equalsIgnoreCase(object.getString("Student_Identifier"))) {
                    this.listOfReports.set(j, object);
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks whether to save course comments at once. "Save" calls callWebService for the current
     * report; the other button only dismisses. For a locked report no dialog is shown and the
     * unsaved-changes flag is cleared.
     */
    private void saveChangesDialog(String strMsg, String positiveText, String negativeText, final int position) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Save Changes");

        alertDialog.setMessage(strMsg);
        alertDialog.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callWebService();

            }
        });
        alertDialog.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });


        // onActivityResult sets the flag just before calling this, so the locked branch undoes it
        // for a report that cannot be saved.
        if (isLocked) {
            MainActivity.hasMadeChanges = false;
        } else {
            alertDialog.create().show();

        }

    }
}
