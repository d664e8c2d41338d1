/*
 * Lets a reviewer search lesson plans over a date range and show them grouped by approval status.
 * The reviewer can then email a link for the picked plans, copy them into the plan-creation
 * screen, or export the listed rows. The dropdowns are backed by pairs of parallel lists: a name
 * list for matching typed text, and a source list whose entry at the same index supplies the
 * identifier. submit sends a GET request and sorts each returned row into a pending, approved or
 * rejected bucket. setData renders one bucket and resets mainlist and listOfExport, which the
 * checkboxes, generateLink, copyToCreate and exportCSV all read.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.LessonPlanDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.model.Teacher;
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
 * Screen for searching, selecting and acting on lesson plans. State moves from the search
 * (submit), to the status buckets, to the rendered list (setData), to the actions on the selected
 * or listed rows.
 */
public class LessonPlanReview extends BaseFragment {

    private AutoCompleteTextView spClassroom, spSubject, spStudent, spTerm, spTeacher ;
    private LinearLayout llItems;

    private EditText etStartDate;
    private EditText etEndDate;
    private CheckBox chkSelectAll;
    /**
     * Each source list is a copy of the shared static list, taken when the fragment is
     * constructed, so entries added to the static lists later are not seen here.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>(ClassRoom.listOfClassRoom);
    private ArrayList<HashMap<String, String>> listofSubjects = new ArrayList<>(Course.listofSubjects);
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    private ArrayList<Teacher> listofTeacher = new ArrayList<>(Teacher.listofTeacher);
    /**
     * Students of the most recently picked classroom, sorted by first name; stays empty until a
     * classroom is chosen from its dropdown.
     */
    private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<>();
    /**
     * Resource string arrays; strSubj[0] is the prompt shown when no listed subject is chosen, and
     * strStateStatus[0], [1] and [2] are the status values matched to the pending, approved and
     * rejected buckets.
     */
    private String[] strClass, strTerm,strTeacher, strSubj, strStateStatus;

    /**
     * The rows currently on screen; each row view's tag is its index in this list, and every
     * selection action reads the isChecked flag from these maps.
     */
    private ArrayList<HashMap<String, String>> mainlist;
    /**
     * Rows that exportCSV sends; it is reset together with mainlist on every setData call, so it
     * always holds the whole displayed bucket, checked or not.
     */
    private ArrayList<HashMap<String, String>> listOfExport;

    private RadioButton rbApproved, rbPending, rbRejected;
    /**
     * Status buckets filled by each successful search; the radio buttons switch the display
     * between them without a new request.
     */
    private ArrayList<HashMap<String, String>> listOfPendingItems = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfRejectedItems = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfApprovedItems = new ArrayList<>();
    /**
     * Display names, index-aligned with their source lists, because each is built by iterating the
     * source list in order; submit relies on indexOf here to find the matching identifier.
     */
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listSchoolTerm = new ArrayList<>();
    private List<String> listTeacher = new ArrayList<>();
    private List<String> listSubject = new ArrayList<>();
    private List<String> listStudent = new ArrayList<>();
    private UserPreference pref;
    private int termId = 0;
    private int teacherId = 0;
    private int classId = 0;
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Creates the fragment with the given arguments attached.
     */
    public static LessonPlanReview getInstance(Bundle bundle) {
        LessonPlanReview fragment = new LessonPlanReview();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUI runs before getData because getData attaches item listeners to the dropdown views
        // that initUI looks up; pref is created before any click can reach submit.
        View view = inflater.inflate(R.layout.lessonplanreview, container, false);
        initUI(view);
        mContext = getActivity();
        pref= new UserPreference(getActivity());
        getData();
        return view;
    }

    /**
     * Binds the views, wires the dropdowns and date pickers, and registers the handlers for the
     * status radios, select-all, generate-link, copy and export.
     */
    private void initUI(View view) {
        view.findViewById(R.id.btnsubmit).setOnClickListener(mBtnClickListener);
        llItems = view.findViewById(R.id.llayout);
        spTerm = view.findViewById(R.id.spschoolterm);
        spClassroom = view.findViewById(R.id.spclassroom);
        spSubject = view.findViewById(R.id.spcourse);
        spTeacher = view.findViewById(R.id.spteacher);
        spStudent = view.findViewById(R.id.spstudent);
        rbApproved = view.findViewById(R.id.rbapproved);
        rbPending = view.findViewById(R.id.rbpending);
        rbRejected = view.findViewById(R.id.rbrejected);
        etStartDate = view.findViewById(R.id.etstartdate);
        etEndDate = view.findViewById(R.id.etenddate);

        ImageView imgStartDate = view.findViewById(R.id.imgstartdate);
        ImageView imgEndDate = view.findViewById(R.id.imgenddate);

        imgStartDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);

        strClass = getResources().getStringArray(R.array.classroom);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strTeacher = getResources().getStringArray(R.array.selectteacher);
        strSubj = getResources().getStringArray(R.array.selectsubject);
        strStateStatus = getResources().getStringArray(R.array.state_status);

        ImageView imgClassroom = view.findViewById(R.id.imgclassroom);
        ImageView imgCourse = view.findViewById(R.id.imgcourse);
        ImageView imgTeacher = view.findViewById(R.id.imgteacher);
        ImageView imgSchoolTerm = view.findViewById(R.id.imgschoolterm);
        ImageView imgStudent = view.findViewById(R.id.imgstudent);

        // The name lists passed here are the same objects that getData and getStudent later clear
        // and refill in place, so the dropdowns are set up before they have any content.
        setDropdownFilter(spClassroom, imgClassroom, listClassroom);
        setDropdownFilter(spSubject, imgCourse, listSubject);
        setDropdownFilter(spTeacher, imgTeacher, listTeacher);
        setDropdownFilter(spTerm, imgSchoolTerm, listSchoolTerm);
        setDropdownFilter(spStudent, imgStudent, listStudent);

        view.findViewById(R.id.btnsubmit).setOnClickListener(mBtnClickListener);
        setTitle(getString(R.string.weekly_work_plan_review));

        // Each radio shows its bucket through setData; because setData copies the list but not the
        // maps, checks made earlier on those rows are still shown.
        rbRejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rbRejected.isChecked()) {
                    setData(listOfRejectedItems);
                }
            }
        });
        rbApproved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rbApproved.isChecked()) {
                    setData(listOfApprovedItems);
                }
            }
        });
        rbPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rbPending.isChecked()) {
                    setData(listOfPendingItems);
                }
            }
        });

        chkSelectAll = view.findViewById(R.id.chkselectall);
        // Writes the select-all state into every displayed row, then redraws so each row checkbox
        // matches. The maps are shared with the status bucket, so the flags also persist there.
        chkSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mainlist is null only before the first search returns; after an empty search it
                // is an empty list, so the loop simply does nothing.
                if (((mainlist != null))) {
                    for (int i = 0; i < mainlist.size(); i++) {
                        HashMap<String, String> allmap = mainlist.get(i);
                        if (chkSelectAll.isChecked()) {
                            allmap.put("isChecked", "true");
                        } else {
                            allmap.put("isChecked", "false");
                        }
                        mainlist.set(i, allmap);
                    }
                    setData(mainlist);
                }
            }
        });
        // Sends a link for the checked rows: it requires at least one checked row, then asks for a
        // recipient address in a dialog.
        view.findViewById(R.id.btngeneratelink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((mainlist != null))) {
                    boolean isSelected = false;
                    // Stops at the first checked row; one is enough to allow the action.
                    for (HashMap<String, String> map : mainlist) {
                        if (map.get("isChecked").equalsIgnoreCase("true")) {
                            isSelected = true;
                            break;
                        }
                    }
                    if (isSelected) {

                        final Dialog dialog = new Dialog(getActivity());

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.selectexportreporttypedialog);

                        final EditText edtReceiver = dialog.findViewById(R.id.edtreceiver_email);

                        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (((mainlist != null))) {
                                    // The address must pass Utils.isValidEmail before generateLink
                                    // runs; on failure the dialog stays open so the reviewer can
                                    // correct it.
                                    if (Utils.isValidEmail(edtReceiver.getText().toString())) {
                                        generateLink(edtReceiver.getText().toString());
                                        Utils.hideSoftKeyboard(getActivity(), view);
                                        dialog.dismiss();
                                    } else {
                                        Utils.showToast(getActivity(), getString(R.string.invalid_email));
                                    }

                                } else {
                                    Utils.showToast(getActivity() , getString(R.string.fail_record));
                                }
                            }
                        });

                        dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                        // The window size is set after show(), so the dialog spans the screen
                        // width and wraps its height.
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);


                    } else {
                        Utils.showToast(getActivity(), "Select at least one record");
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.fail_record));
                }
            }
        });

        // Copy needs at least one checked row; the same selection scan as generate-link decides
        // whether copyToCreate runs.
        view.findViewById(R.id.btncopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((mainlist != null))) {
                    boolean isSelected = false;
                    for (HashMap<String, String> map : mainlist) {
                        if (map.get("isChecked").equalsIgnoreCase("true")) {
                            isSelected = true;
                            break;
                        }
                    }
                    if (isSelected) {
                       copyToCreate();

                    } else {
                        Utils.showToast(getActivity(), "Select at least one record");
                    }

                } else {
                    Utils.showToast(getActivity(), getString(R.string.fail_record));
                }
            }
        });

        // Export has no selection check: exportCSV sends every row of the displayed bucket. The
        // address is not validated here; exportCSV chooses the recipient from it.
        view.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.selectexportreporttypedialog);
                final EditText edtReceiver = dialog.findViewById(R.id.edtreceiver_email);


                dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (((mainlist != null))) {
                            Utils.hideSoftKeyboard(getActivity(), view);
                            exportCSV(edtReceiver.getText().toString());
                            dialog.dismiss();
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                        }

                    }
                });

                dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });
    }

    /**
     * Builds the dropdown name lists. Term and teacher lists are built only when their source has
     * entries; the classroom and subject builders handle empty sources themselves.
     */
    private void getData() {
        if(listOfSchoolTerm.size() > 0){
            setSchoolTermSpinner();
        }
        setSpClassRoom();
        setSpSubject();
       if(listofTeacher.size() > 0){
           setSpTeacher();
       }
    }

    /**
     * Validates the search fields in a fixed order, builds the query, fetches plans and fills the
     * status buckets. Each failed check shows one toast and stops, so only the first problem is
     * reported.
     */
    private void submit() {
        String startDate = etStartDate.getText().toString().trim();
        String endDate = etEndDate.getText().toString().trim();
        if (startDate.trim().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
        } else if (endDate.trim().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
        } else if (!listSubject.contains(spSubject.getText().toString())) {
            Utils.showToast(getActivity(), strSubj[0]);
        } else {
            try {

                // The format checks run before parsing, so sdf.parse below is only reached with
                // text that Utils.chkUIDateIsValid accepted.
                if (!Utils.chkUIDateIsValid(startDate)) {
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                    etStartDate.requestFocus();
                    return;
                }
                if (!Utils.chkUIDateIsValid(endDate)) {
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                    etEndDate.requestFocus();
                    return;
                }

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                // Rejects a start later than the end; for example, a start one day after the end
                // gives compareTo 1. Equal dates give 0 and pass, allowing a single-day range.
                if (sdf.parse(startDate).compareTo(sdf.parse(endDate)) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }
                String strBeginConvertDate = Utils.sendDateToApi(startDate);
                String strEndConvertDate = Utils.sendDateToApi(endDate);

                // Clearing the buckets and rows before the request empties the screen while the
                // response is loading.
                listOfApprovedItems.clear();
                listOfRejectedItems.clear();
                listOfPendingItems.clear();
                llItems.removeAllViews();

                String strClassName = spClassroom.getText().toString();
                // The term text is not added to the query. The term only affects the
                // search through the dates it fills in.
                String strTeacherName = spTeacher.getText().toString();
                String strCourseName = spSubject.getText().toString();
                String strStudentName = spStudent.getText().toString();


                // Start and end dates, school and Detail=All are always sent. The other filters
                // are appended only when the dropdown text exactly matches a listed name, so
                // unmatched text adds no filter. For example, a matched subject with an unmatched
                // teacher adds only Course_Identifier.
                String url = "teacher/lesson_plan?Start_Date="+strBeginConvertDate+"&End_Date="+strEndConvertDate+"&School_Identifier="+ pref.getSchoolId();

                if(listSubject.contains(strCourseName)){
                    url +="&Course_Identifier="+listofSubjects.get(listSubject.indexOf(strCourseName)).get("Course_Identifier");
                }
                if(listTeacher.contains(strTeacherName)){
                    url +="&Teacher_Identifier="+listofTeacher.get(listTeacher.indexOf(strTeacherName)).getTeacher_Identifier();
                }
                // A selected student takes precedence over the classroom filter
                if(listStudent.contains(strStudentName)){
                    url +="&Student_Identifier="+listOfStudent.get(listStudent.indexOf(strStudentName)).get("Student_Identifier");
                }

                else if(listClassroom.contains(strClassName)){
                    url +="&Classroom_Identifier="+listofClassRoom.get(listClassroom.indexOf(strClassName)).getClassroom_identifier();
                }
                url +="&Detail=All";
                Map<String, String> maplike = new HashMap<>();
                maplike.put("url", Constant.URL+url);
                new ParseController(getActivity(), ParseController.HttpMethod.GET,
                        maplike, true, getString(R.string.loading),
                        new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String result) {
                                try {

                                    // Cleared again when the response arrives, so the buckets hold
                                    // only this response's rows even if another search finished in
                                    // between.
                                    listOfApprovedItems.clear();
                                    listOfRejectedItems.clear();
                                    listOfPendingItems.clear();
                                    llItems.removeAllViews();

                                    JSONArray jsonArray = new JSONArray(result);
                                    if (jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // getString throws when a key is missing, so any row
                                            // lacking a field aborts parsing of the whole response
                                            // and ends in displayErrorAlert.
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            HashMap<String, String> map = new HashMap<>();
                                            map.put("Teacher_First_Name", jsonObject.getString("Teacher_First_Name"));
                                            map.put("Teacher_Middle_Name", jsonObject.getString("Teacher_Middle_Name"));
                                            map.put("Teacher_Last_Name", jsonObject.getString("Teacher_Last_Name"));
                                            map.put("Teacher_Lesson_Plan_Identifier", jsonObject.getString("Teacher_Lesson_Plan_Identifier"));
                                            map.put("Start_Date", jsonObject.getString("Start_Date"));
                                            map.put("End_Date", jsonObject.getString("End_Date"));
                                            // Some server fields are stored under other keys, for
                                            // example Approver_Remarks as Evaluation_Comment; both
                                            // visibility keys come from the same field.
                                            map.put("Evaluation_Comment", jsonObject.getString("Approver_Remarks"));
                                            map.put("Planner_Remarks", jsonObject.getString("Planner_Remarks"));
                                            map.put("Topic", jsonObject.getString("Topic"));
                                            map.put("Sub_Topic", jsonObject.getString("Sub_Topic"));
                                            map.put("Reference_Material", jsonObject.getString("Reference_Material"));
                                            map.put("Notes_Visible_to_Parents", jsonObject.getString("Plan_Visible_To_Parents"));
                                            map.put("Approval_By", jsonObject.getString("Lesson_Plan_Approval_By"));
                                            map.put("Approval_Datetime", jsonObject.getString("Lesson_Plan_Approval_Datetime"));
                                            map.put("Created_By", jsonObject.getString("Created_By"));
                                            map.put("Plan_Type", jsonObject.getString("Plan_Type"));
                                            map.put("Plan_Status", jsonObject.getString("Plan_Status"));
                                            map.put("Plan_Visible_To_Parents", jsonObject.getString("Plan_Visible_To_Parents"));
                                            // A non-blank Student_Identifier marks a student-level
                                            // plan and takes the Student_* fields. Other rows take
                                            // the Classroom_* fields, so student rows have no
                                            // Classroom_Name and classroom rows have no student
                                            // names.
                                            if(getText(jsonObject.getString("Student_Identifier")).trim().length() > 0){
                                                map.put("Tools", jsonObject.getString("Student_Lesson_Tools"));
                                                map.put("Week_Number", jsonObject.getString("Student_Lesson_Week_Number"));
                                                map.put("URL", jsonObject.getString("Student_Lesson_S3_URL"));
                                                map.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
                                                map.put("Student_First_Name", jsonObject.getString("Student_First_Name"));
                                                map.put("Student_Middle_Name", jsonObject.getString("Student_Middle_Name"));
                                                map.put("Student_Last_Name", jsonObject.getString("Student_Last_Name"));
                                                map.put("School_Term_Identifier", jsonObject.getString("Student_Term"));
                                                map.put("Lesson_Materials", jsonObject.getString("Student_Lesson_Materials"));
                                                map.put("Status", jsonObject.getString("Student_Lesson_Status"));
                                            }
                                            else{
                                                map.put("Tools", jsonObject.getString("Classroom_Lesson_Tools"));
                                                map.put("URL", jsonObject.getString("Classroom_Lesson_S3_URL"));
                                                map.put("Classroom_Identifier", jsonObject.getString("Plan_Classroom_Id"));
                                                map.put("School_Term_Identifier", jsonObject.getString("Classroom_Term"));
                                                map.put("Lesson_Materials", jsonObject.getString("Classroom_Lesson_Materials"));
                                                map.put("Classroom_Name", jsonObject.getString("Plan_Class_Name"));
                                                map.put("Status", jsonObject.getString("Classroom_Lesson_Status"));
                                                map.put("Week_Number", jsonObject.getString("Classroom_Lesson_Week_Number"));
                                            }
                                            map.put("Course_Identifier", jsonObject.getString("Course_Identifier"));
                                            map.put("Course_Name", jsonObject.getString("Course_Name"));
                                            // Every row starts unselected; this key is always
                                            // present, so the isChecked lookups elsewhere never
                                            // see a missing value.
                                            map.put("isChecked", "false");

                                            // Status matching ignores case, and a row whose status
                                            // matches none of the three values lands in no bucket
                                            // and is never shown.
                                            if (map.get("Plan_Status").equalsIgnoreCase(strStateStatus[0])) {
                                                listOfPendingItems.add(map);
                                            }
                                            if (map.get("Plan_Status").equalsIgnoreCase(strStateStatus[1])) {
                                                listOfApprovedItems.add(map);
                                            }
                                            if (map.get("Plan_Status").equalsIgnoreCase(strStateStatus[2])) {
                                                listOfRejectedItems.add(map);
                                            }
                                        }
                                    } else {
                                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                                    }

                                    // Shows the first non-empty bucket in the order pending,
                                    // approved, rejected, and checks its radio to match.
                                    if (listOfPendingItems.size() > 0) {
                                        setData(listOfPendingItems);
                                        rbPending.setChecked(true);
                                        rbPending.setSelected(true);
                                    } else if (listOfApprovedItems.size() > 0) {
                                        setData(listOfApprovedItems);
                                        rbApproved.setChecked(true);
                                        rbApproved.setSelected(true);
                                    } else if (listOfRejectedItems.size() > 0) {
                                        setData(listOfRejectedItems);
                                        rbRejected.setChecked(true);
                                        rbRejected.setSelected(true);
                                    } else {
                                        // With no rows at all, this clears the list and sets
                                        // mainlist to an empty, non-null list. The action buttons
                                        // then report no selection instead of the no-record
                                        // message.
                                        setData(listOfPendingItems);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                    displayErrorAlert(result);
                                }

                            }

                            @Override
                            public void onFailed(String error) {
                                displayMessage(error);
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Renders a bucket as rows. mainlist and listOfExport are new lists holding the same map
     * objects as the bucket, so flag changes made through mainlist also show in the bucket.
     */
    private void setData(ArrayList<HashMap<String, String>> itemlist) {
        llItems.removeAllViews();

        listOfExport = new ArrayList<>(itemlist);
        mainlist = new ArrayList<>(itemlist);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < mainlist.size(); i++) {
            final View view = inflater.inflate(R.layout.rowlessonnotereview, llItems, false);
            // The tag is the row's index in mainlist and is read back by both click handlers
            // below.
            view.setTag(i);
            HashMap<String, String> map = mainlist.get(i);

            final CheckBox chkSelect = view.findViewById(R.id.chkselect);
            TextView tvTopic = view.findViewById(R.id.tvtopic);
            TextView tvSubTopic = view.findViewById(R.id.tvsubtopi);
            TextView tvDuration = view.findViewById(R.id.tvduration);
            TextView tvStatus = view.findViewById(R.id.tvstatus);

            // The first column shows the teacher's full name, built from the three name parts
            // separated by spaces.
            tvTopic.setText(getTextDesk(getText(map.get("Teacher_First_Name"))+ " "+getText(map.get("Teacher_Middle_Name"))+ " "+getText(map.get("Teacher_Last_Name"))));
            tvSubTopic.setText(getTextDesk(map.get("Course_Name")));
            tvDuration.setText(getTextDesk(map.get("Week_Number")));
            tvStatus.setText(getTextDesk(map.get("Status")));

            if (map.get("isChecked").equalsIgnoreCase("true")) {
                chkSelect.setChecked(true);
            } else {
                chkSelect.setChecked(false);
            }
            chkSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row position is stored on the row view, not on the checkbox
                    int pos = (int) view.getTag();
                    HashMap<String, String> map = mainlist.get(pos);
                    if (chkSelect.isChecked()) {
                        map.put("isChecked", "true");
                    } else {
                        map.put("isChecked", "false");
                        // Unchecking any row also clears select-all; checking a row never sets it,
                        // even when all rows end up checked.
                        chkSelectAll.setChecked(false);
                    }
                    mainlist.set(pos, map);
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening the edit dialog requires the update permission; without it only a
                    // toast is shown.
                    if (pref.getPERMISSION_UPDATEWEEKLYWORKPLAN()) {
                        int pos = (int) view.getTag();
                        HashMap<String, String> map = mainlist.get(pos);

                        Bundle args = new Bundle();
                        // The row's map is passed as a Serializable argument, so the dialog
                        // receives the row's values without a new request.
                        args.putSerializable("map", map);

                        // The host activity is cast to MainActivity, so this click needs that
                        // activity. Any dialog already shown under the "dialog" tag is removed
                        // before the new one is shown.
                        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);

                        LessonPlanDialog dialog = LessonPlanDialog.newInstance(args);
                        dialog.show(ft, "dialog");

                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }

                }
            });
            llItems.addView(view);
        }

    }

    private void exportPdf() {
    }


    /**
     * Builds the classroom names and reloads the student list whenever a classroom is picked.
     */
    private void setSpClassRoom() {
        listClassroom.clear();
        for (ClassRoom classRoom : listofClassRoom) {
            listClassroom.add(classRoom.getClassroom_Name());
        }
        spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The lookup uses the text now in the field, not the clicked position, and maps it
                // to the classroom identifier through the aligned lists.
                if (listClassroom.contains(spClassroom.getText().toString())) {
                    int pos = listClassroom.indexOf(spClassroom.getText().toString());
                    String classID = listofClassRoom.get(pos).getClassroom_identifier();
                    getStudent(classID);
                } else {
                    // Clearing the names alone is enough: submit adds a student filter only when
                    // the text matches a name in listStudent.
                    listStudent.clear();
                }
            }
        });
    }

    /**
     * Loads the students of a classroom from the JSON text returned by
     * Student.getStudentClassroom. It leaves both student lists empty if the array is empty or
     * cannot be parsed.
     */
    private void getStudent(String classID) {
        listOfStudent.clear();
        listStudent.clear();
        try {
            JSONArray jsonArray = new JSONArray(Student.getStudentClassroom(classID));
            listOfStudent.clear();
            listStudent.clear();
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // optString returns an empty string for a missing key, so every map has all
                    // five keys and the sort below never reads a null.
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Classroom_Name", jsonObject.optString("Classroom_Name"));
                    map.put("Student_Identifier", jsonObject.optString("Student_Identifier"));
                    map.put("Frist_Name", jsonObject.optString("Frist_Name"));
                    map.put("Last_Name", jsonObject.optString("Last_Name"));
                    map.put("Middle_Name", jsonObject.optString("Middle_Name"));
                    listOfStudent.add(map);
                }
                // Sorts by first name, ignoring case and surrounding spaces; the names are built
                // only after sorting, so indices stay aligned with listOfStudent.
                Collections.sort(listOfStudent, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> hashMap, HashMap<String, String> t1) {
                        return hashMap.get("Frist_Name").toLowerCase().trim().compareTo(t1.get("Frist_Name").toLowerCase().trim());
                    }
                });
                setSpStudent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each display name is first and last name; two students with the same pair share one entry
     * text, and indexOf then always resolves to the first of them.
     */
    private void setSpStudent() {
        listStudent.clear();
        for (HashMap<String, String> map : listOfStudent) {
            listStudent.add(map.get("Frist_Name") + " " + map.get("Last_Name"));
        }
    }

    /**
     * Routes the submit button to submit(); any other view id is ignored.
     */
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnsubmit) {
                submit();
            }
        }
    };
    /**
     * Opens a date picker in the child fragment manager and hands it the start-date field to fill
     * in.
     */
    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            if (v.getId() == R.id.imgstartdate) {
                datePickerFragment.setEditTextToDisplay(etStartDate);
            }
            datePickerFragment.show(getChildFragmentManager(), null);
        }
    };
    /**
     * Same as the start-date picker, but it fills the end-date field.
     */
    private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            if (v.getId() == R.id.imgenddate) {
                datePickerFragment.setEditTextToDisplay(etEndDate);
            }
            datePickerFragment.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Builds the term names; picking a term fills both date fields with that term's begin and end
     * dates, which submit then uses as the range.
     */
    private void setSchoolTermSpinner() {
        listSchoolTerm.clear();
        for (HashMap<String, String> map : listOfSchoolTerm) {
            listSchoolTerm.add(map.get("Term_Name"));
        }

        spTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                // The index comes from the current field text and selects the term map from the
                // aligned listOfSchoolTerm.
                int selectedIndex = listSchoolTerm.indexOf(spTerm.getText().toString());
                String strStartDate = listOfSchoolTerm.get(selectedIndex).get("Begin_Date");
                String strEndDate = listOfSchoolTerm.get(selectedIndex).get("End_Date");
                String strStartDateConverted = Utils.getDateForAPP(strStartDate);
                String strEndDateConverted = Utils.getDateForAPP(strEndDate);

                etStartDate.setText(strStartDateConverted);
                etEndDate.setText(strEndDateConverted);

            }
        });
    }

        /**
         * Subject names come from each map's Name key; an empty source leaves the list empty, so
         * submit will reject every subject text.
         */
        private void setSpSubject() {
        listSubject.clear();
        if (listofSubjects != null && listofSubjects.size() > 0) {
            for (HashMap<String, String> map : listofSubjects) {
                listSubject.add(map.get("Name"));
            }
        }
    }

    /**
     * Teacher display names are first and last name; duplicate names resolve to the first matching
     * teacher in submit.
     */
    private void setSpTeacher(){
        listTeacher.clear();
        for (Teacher teacher : listofTeacher) {
            listTeacher.add(teacher.getFrist_Name() + " " + teacher.getLast_Name());
        }
    }
    /**
     * Posts the whole displayed list for emailed export. A blank address falls back to the school
     * email, and an empty list gives only a toast.
     */
    private void exportCSV(String strEmail) {
        if (listOfExport.size() > 0) {
            try {
                JSONObject maininputObject = new JSONObject();

                // A school id that is not numeric throws here; the outer catch then swallows it,
                // so nothing is sent and no message is shown.
                maininputObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                maininputObject.put("School_Name", pref.getSchoolName());
                maininputObject.put("School_Email", pref.getSchoolEmail());
                if(getText(strEmail).trim().length() > 0){
                    maininputObject.put("Recepient_Email", strEmail);
                }
                else{
                    maininputObject.put("Recepient_Email", pref.getSchoolEmail());
                }

                // The report name uses the date fields as they are now, which can differ from the
                // range of the last search if the fields were edited afterwards.
                maininputObject.put("Report_Name","Weekly Work Plan" + " (" + etStartDate.getText().toString() + " - " + etEndDate.getText().toString() + ")");

                JSONArray jsonArray = new JSONArray();


                for (int i = 0; i < listOfExport.size(); i++) {
                    HashMap<String, String> map = listOfExport.get(i);

                    JSONObject mainObj = new JSONObject();

                    String strStartDate = Utils.getFormatDateAPP(map.get("Start_Date"));
                    String strEndDate = Utils.getDateForAPP(map.get("End_Date"));

                    String strStartConvertDate = Utils.sendDateToApi(strStartDate);
                    String strEndConvertDate = Utils.sendDateToApi(strEndDate);


                    mainObj.put("Teacher", getText(map.get("Teacher_First_Name"))+" "+getText(map.get("Teacher_Middle_Name"))+" "+getText(map.get("Teacher_Last_Name")));
                    mainObj.put("Subject", getText(map.get("Course_Name")));
                    // Student rows have no Classroom_Name, and putting a null value into a
                    // JSONObject removes the key, so those items are sent without a Classroom
                    // field.
                    mainObj.put("Classroom", map.get("Classroom_Name"));
                    mainObj.put("Student", getText(map.get("Student_First_Name"))+" "+getText(map.get("Student_Middle_Name"))+" "+getText(map.get("Student_Last_Name")));
                    mainObj.put("Week", map.get("Week_Number"));
                    mainObj.put("Start Date", getText(strStartConvertDate));
                    mainObj.put("End Date", strEndConvertDate);
                    mainObj.put("Topic", map.get("Topic"));
                    mainObj.put("Sub Topic", map.get("Sub_Topic"));
                    mainObj.put("Reference Materials", map.get("Reference_Material"));
                    mainObj.put("Lesson Materials", map.get("Lesson_Materials"));
                    mainObj.put("Tools", map.get("Tools"));
                    mainObj.put("Planner Remarks", map.get("Planner_Remarks"));
                    jsonArray.put(mainObj);
                }
                maininputObject.put("Items", jsonArray);

                Map<String, String> map = new HashMap<>();
                map.put("url", Constant.URL + "utility/export_data");
                map.put("body", maininputObject.toString());

                new ParseController(getActivity(), ParseController.HttpMethod.POST,
                        map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // A JSON reply with a message key is shown as a toast, and other JSON
                            // is shown whole. A reply that is not JSON throws and is only logged.
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.has("message")) {
                                Utils.showToast(getActivity(), jsonObject.getString("message"));
                            } else {
                                displayMessage(result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        Utils.showToast(getActivity() , error);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_export));
        }

    }

    /**
     * Posts the identifiers of the checked plans so a lesson-plan link is sent to the given
     * address, or to the school email when the address is blank.
     */
    private void generateLink(String strEmail) {
        try {
            JSONObject maininputObject = new JSONObject();

            maininputObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            JSONArray itemsArray = new JSONArray();

            for (HashMap<String, String> map : mainlist) {
                if (map.get("isChecked").equalsIgnoreCase("true")) {

                    // Written once per checked row, so the term of the last checked row is the one
                    // sent; for example, checked rows with terms 3 then 5 send 5.
                    maininputObject.put("School_Term_Identifier", Integer.valueOf(map.get("School_Term_Identifier")));

                    // A plan identifier that is not numeric throws here; the outer catch stops the
                    // request without any message.
                    itemsArray.put(Integer.valueOf( map.get("Teacher_Lesson_Plan_Identifier")));

                }
            }
            maininputObject.put("Teacher_Lesson_Plan_Identifiers", itemsArray);
            maininputObject.put("Type", "LessonPlan");
            if(strEmail.trim().length() > 0){
                maininputObject.put("Recepient_Email", strEmail);
            }
            else{
                maininputObject.put("Recepient_Email", pref.getSchoolEmail());
            }
            maininputObject.put("User_Identifier", pref.getUserId());

            Map<String, String> map = new HashMap<>();
            // This request uses the base URL from the user preferences, while the search and
            // export requests use Constant.URL.
            map.put("url", pref.getURL()+ "teacher/generate_lesson_plan");
            map.put("body", maininputObject.toString());


            new ParseController(getActivity(), ParseController.HttpMethod.POST,
                    map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    displaySuccessAlert(result);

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
     * Opens the plan-creation screen prefilled from the checked rows. It passes a header map and
     * the list of checked rows in the bundle.
     */
    private void copyToCreate(){
        HashMap<String, String> map = new HashMap<>();
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for(HashMap<String, String> datamap : mainlist){
            if(datamap.get("isChecked").equalsIgnoreCase("true")){

                // The added keys and reformatted dates are written into the same maps held by
                // mainlist and the status buckets, so those rows keep the changes after the copy.
                datamap.put("WeekNumber", datamap.get("Week_Number"));
                datamap.put("Start_Date", Utils.getFormatDateAPP(datamap.get("Start_Date")));
                datamap.put("End_Date",  Utils.getFormatDateAPP(datamap.get("End_Date")));
                datamap.put("Subtopic",datamap.get("Sub_Topic"));
                datamap.put("Reference",datamap.get("Reference_Material"));
                datamap.put("Lesson_Tools",datamap.get("Tools"));
                list.add(datamap);
            }
        }
        // With exactly one checked row, the header comes from that row, with the term name found
        // by matching its term identifier. With several rows, it comes from the current dropdown
        // texts.
        if(list.size() == 1){
            HashMap<String, String> tempHash = list.get(0);
            // If no term matches the row's identifier, School_Term is left out of the header map.
            for(HashMap<String, String> datamap : listOfSchoolTerm){
                if(datamap.get("School_Term_Identifier").equalsIgnoreCase(tempHash.get("School_Term_Identifier"))){
                    map.put("School_Term", datamap.get("Term_Name"));
                    break;
                }
            }
            map.put("Classroom", tempHash.get("Classroom_Name"));
            map.put("Student", getText(tempHash.get("Student_First_Name")) +" " +getText(tempHash.get("Student_Last_Name")));
            map.put("Teacher", getText(tempHash.get("Teacher_First_Name"))+" "+getText(tempHash.get("Teacher_Last_Name")));
            map.put("Course", tempHash.get("Course_Name"));
        }
        else{
            map.put("School_Term", spTerm.getText().toString());
            map.put("Classroom", spClassroom.getText().toString());
            map.put("Student", spStudent.getText().toString());
            map.put("Teacher", spTeacher.getText().toString());
            map.put("Course", spSubject.getText().toString());
        }


        Bundle bundle = new Bundle();
        bundle.putSerializable("map", map);
        bundle.putSerializable("list", list);

        LessonPlan fragment = new LessonPlan();
        fragment.setArguments(bundle);
        // The new fragment is handed to the host through mCommitCallback instead of a transaction
        // started here.
        mCommitCallback.onFragmentCommit(fragment, true);
    }
}
