/*
 * Shows a student medical history report for a chosen date range, with optional branch, classroom,
 * student and school-term filters. At creation it fills the classroom, branch and term dropdowns
 * from cached data. Picking a branch narrows the classroom list, picking a classroom loads that
 * classroom's students, and picking a term copies the term's dates into the start and end fields.
 * On submit the inputs are checked and a GET request is built, and its JSON reply is parsed into
 * medicalHistory, sorted and drawn one row per record. At the same time jsonArray is filled for
 * CSV export, and tapping a row opens Medical_Update with that record's details.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Medical_History extends BaseFragment {

    /**
     * sID is the Student_Identifier resolved from the student field on the last submit, or empty
     * when no name matched. status is overwritten for each record while rows are drawn.
     */
    String sID, status;
    private FloatingActionButton fabButt;
    private LinearLayout layout;
    private TextView IssDate, stats, medIssue, Studname, Studclass;
    private Button submit;
    private ImageView studImg, dropImg, startCal, endCal, imgtermView;
    /**
     * classID is set only when a classroom is picked from its dropdown and stays empty until then.
     * The name and issue fields are scratch values that showIssues reuses for each record.
     */
    String Mname, Lname, student_full_name, fname, stud_class, classID = "", med_Issue, date, medicalHistoryID = "";
    /**
     * strtDate and edDate hold the picked term's dates in display format. startDate and endDate
     * are the trimmed field texts captured on submit and later converted for the request URL.
     */
    String strtDate, edDate, startDate, endDate, time;
    private AutoCompleteTextView schoolterm, classroom, student;
    private String[] class_List, stud_List, school_term;
    private EditText start, end;
    private UserPreference pref;
    /**
     * Holds one map per record from the latest successful request. It is cleared when each request
     * starts, and row clicks search it by medical history id.
     */
    private ArrayList<HashMap<String, String>> medicalHistory = new ArrayList<>();
    /**
     * The classrooms currently offered in the dropdown. It is parallel by index to listClassroom,
     * and either all classrooms or only those of one branch.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * Label lists that are parallel by index to the map lists above. Lookups use indexOf on the
     * typed text, so duplicate labels always resolve to the first entry.
     */
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listStudent = new ArrayList<>();
    private List<String> listTerm = new ArrayList<>();

    /**
     * The rows offered for export. It is set to null when a request starts and replaced with a
     * fresh array when results are drawn, so export works only after a successful search.
     */
    private JSONArray jsonArray;
    private AutoCompleteTextView spBranch;
    private RelativeLayout relBranch;
    /**
     * Unfiltered classroom list, kept so the full list can be restored when the branch field is
     * cleared.
     */
    private ArrayList<HashMap<String, String>> masterlistOfClassroom = new ArrayList<>();
    /**
     * Copies of the shared SchoolBranch lists, taken when the fragment is constructed. Index i of
     * listBranch names entry i of listOfBranch.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.medical_history_viewpage, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        setTitle(getString(R.string.med_history));
        // pref must exist before setClassroom and the click handlers read it. initUI must run
        // before the setup calls below because they use the views it looks up.
        pref = new UserPreference(getActivity());
        initUI(rootView);
        // setClassroom fills masterlistOfClassroom before setBranch installs the listener that
        // restores classrooms from it.
        setClassroom();
        setBranch();
        getSchoolTerm();
        return rootView;
    }

    private void initUI(View rootView) {


        submit = rootView.findViewById(R.id.subfind);
        fabButt = rootView.findViewById(R.id.fab);
        layout = rootView.findViewById(R.id.Xlayout);
        classroom = rootView.findViewById(R.id.class_dropdown);
        dropImg = rootView.findViewById(R.id.imgCdrop);
        student = rootView.findViewById(R.id.studdown);
        studImg = rootView.findViewById(R.id.findme);
        start = rootView.findViewById(R.id.startdate);
        end = rootView.findViewById(R.id.end_date);
        startCal = rootView.findViewById(R.id.imgforStart);
        endCal = rootView.findViewById(R.id.imgEndCal);
        imgtermView = rootView.findViewById(R.id.imgtermdrop);
        schoolterm = rootView.findViewById(R.id.term_drop);
        spBranch = rootView.findViewById(R.id.spbranch);
        relBranch = rootView.findViewById(R.id.relbranch);

        fabButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Without the add permission only a toast is shown and no fragment is
                    // committed.
                    if (pref.getPERMISSION_ADDSTUDENTMEDICALCONDITION()) {
                        Medical_Add fragment = new Medical_Add();
                        mCommitCallback.onFragmentCommit(fragment, true);
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }

            }
        });

        ImageView imgBranch = rootView.findViewById(R.id.imgbranch);

        // These resource arrays are placeholders. setClassroom and setStudent replace the adapters
        // once real data exist.
        class_List = getResources().getStringArray(R.array.classroom);
        classroom.setAdapter(spinnerAdap(class_List));
        stud_List = getResources().getStringArray(R.array.studentarray);
        student.setAdapter(spinnerAdap(stud_List));


        setDropdownFilter(student, studImg, listStudent);
        setDropdownFilter(classroom, dropImg, listClassroom);
        setDropdownFilter(schoolterm, imgtermView, listTerm);
        setDropdownFilter(spBranch, imgBranch, listBranch);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startDate = start.getText().toString().trim();
                endDate = end.getText().toString().trim();
                // Reset on every submit so that an id from an earlier search is never reused when
                // the name no longer matches.
                sID = "";
                if (student.getText().toString().trim().length() > 0) {
                    if (listOfStudent.size() > 0) {
                        for (HashMap<String, String> item : listOfStudent) {
                            // Builds the label the same way setStudent does. Replacing "null"
                            // strips the text that missing name parts produce, so "Ann null Lee"
                            // becomes "Ann  Lee", which equals the dropdown label. The loop does
                            // not stop at a match, so with duplicate names the last match wins.
                            String studentName = item.get("Frist_Name") + " " + item.get("Middle_Name") + " " + item.get("Last_Name");
                            studentName = studentName.replace("null", "");
                            if (studentName.trim().equals(student.getText().toString().trim())) {
                                sID = item.get("Student_Identifier");
                            }
                        }
                    }
                } else {
                    sID = "";
                }
                // The checks run in order: start missing, end missing, either date invalid per
                // Utils.chkUIDateIsValid, then end before start. Only input that passes all of
                // them sends a request.
                if (startDate != null || endDate != null) {
                    if (startDate.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.startdate));
                    } else if (endDate.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.enddate));
                    } else if (Utils.chkUIDateIsValid(startDate) && Utils.chkUIDateIsValid(endDate)) {
                        try {
                            // Both fields are parsed with the dd/MM/yyyy pattern. before() is
                            // strict, so a range whose start and end are the same day is accepted.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            Date startingDate = sdf.parse(startDate);
                            Date endingDate = sdf.parse(endDate);
                            if (endingDate.before(startingDate)) {
                                Utils.showToast(getActivity(), getString(R.string.dateerror));
                            } else {
                                // Hit api
                                getMedicalHistory(sID);
                            }
                        } catch (Exception e) {
                            // A parse failure is only logged; no message is shown and no request
                            // is sent.
                            e.printStackTrace();
                        }

                    } else {
                        Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                    }
                }
            }
        });

        startCal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each picker is bound to one EditText and writes the chosen date into it.
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setEditTextToDisplay(start);
                newFragment.show(getChildFragmentManager(), null);
            }
        });

        endCal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setEditTextToDisplay(end);
                newFragment.show(getChildFragmentManager(), null);
            }
        });

        rootView.findViewById(R.id.tvexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export needs at least one drawn record. The title uses the raw field texts,
                // which may have changed since the search was run.
                if (jsonArray != null && jsonArray.length() != 0) {
                    String title = "Student Medical History (" + start.getText().toString()
                            + " - " + end.getText().toString() + ")";
                    normalCSVExportDialog(title, pref.getSchoolId() , pref.getSchoolName(), pref.getSchoolEmail(), jsonArray);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.fail_export));
                }
            }
        });


    }

    private void setBranch() {
        // With no cached branches the branch row is hidden, and requests then rely on the fallback
        // branch rule in getMedicalHistory.
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {
                spBranch.setAdapter(spinnerAdap2(listBranch));
                // A single branch is preselected. setText does not fire the item-click listener,
                // so the classroom list stays unfiltered until a branch is picked by hand.
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }

                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The lookup goes by text rather than by position, because the position
                        // counts within the filtered dropdown and not within listBranch.
                        String targetBranch = spBranch.getText().toString();
                        if (listBranch.contains(targetBranch)) {
                            String branch_id = listOfBranch.get(listBranch.indexOf(targetBranch)).get("Branch_Identifier");
                            setClassroomBranch(branch_id);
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
                        // Only a fully cleared field restores every classroom. Partly edited text
                        // leaves the current branch filter in place.
                        if(s.toString().trim().length() == 0){
                            // A new list is copied from the master so that the in-place clear() in
                            // setClassroomBranch never empties masterlistOfClassroom.
                            listOfClassroom = new ArrayList<>(masterlistOfClassroom);
                            listClassroom.clear();
                            for (HashMap<String, String> item : listOfClassroom) {
                                listClassroom.add(item.get("Classroom_Name"));
                            }

                            classroom.setAdapter(spinnerAdap2(listClassroom));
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


    private void setClassroomBranch(String branch_id) {
        // Clears in place. listOfClassroom is always a separate copy, so the master list is not
        // touched.
        listOfClassroom.clear();
        listClassroom.clear();

        for (HashMap<String, String> item : masterlistOfClassroom) {
            // Classrooms whose Branch_Identifier differs or is missing are left out.
            if (branch_id.equalsIgnoreCase(item.get("Branch_Identifier"))) {
                listOfClassroom.add(item);
            }
        }
        for (HashMap<String, String> item : listOfClassroom) {
            listClassroom.add(item.get("Classroom_Name"));
        }
        classroom.setAdapter(spinnerAdap2(listClassroom));

    }

    private void setClassroom() {
        // The preference list only decides whether to proceed. The entries themselves come from
        // the shared ClassRoom list.
        if (pref.getListOfClassroom().size() > 0) {
            listOfClassroom.clear();
            listClassroom.clear();
            masterlistOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom);
            // A separate copy, so filtering by branch never changes the master list.
            listOfClassroom = new ArrayList<>(masterlistOfClassroom);
            for (HashMap<String, String> item : listOfClassroom) {
                listClassroom.add(item.get("Classroom_Name"));
            }

            classroom.setAdapter(spinnerAdap2(listClassroom));

            classroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View arg1,
                                        int arg2, long arg3) {
                    // The text is matched against the labels to find the index. classID is then
                    // used to load students and is later passed to Medical_Update.
                    if (listClassroom.contains(classroom.getText().toString())) {
                        int sIndex = listClassroom.indexOf(classroom.getText().toString());
                        classID = listOfClassroom.get(sIndex).get("Classroom_Identifier");
                        setStudent();
                    }

                }
            });


        }
    }

    private void setStudent() {

        listOfStudent.clear();
        listStudent.clear();

        try {
            // Student.getStudentClassroom supplies JSON text for the students of classID.
            // Unparsable text ends in the catch below, leaving both student lists empty.
            JSONArray jArray = new JSONArray(Student.getStudentClassroom(classID));
            if (jArray.length() > 0) {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject obj = jArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    // The key spelling "Frist_Name" matches the JSON field and the key the submit
                    // handler reads back.
                    map.put("Frist_Name", obj.optString("Frist_Name"));
                    map.put("Middle_Name", obj.optString("Middle_Name"));
                    map.put("Last_Name", obj.optString("Last_Name"));
                    map.put("Student_Identifier", obj.optString("Student_Identifier"));

                    listOfStudent.add(map);
                }
            }

            if (listOfStudent.size() > 0) {

                for (HashMap<String, String> item : listOfStudent) {
                    String studentName = item.get("Frist_Name") + " " + item.get("Middle_Name") + " " + item.get("Last_Name");
                    // Built exactly like the label in the submit handler, so a picked student
                    // resolves back to its Student_Identifier.
                    studentName = studentName.replace("null", "");
                    listStudent.add(studentName);
                    student.setAdapter(spinnerAdap2(listStudent));
                }

            } else {
                // Shown when the chosen classroom has no students.
                Toast.makeText(mContext, "empty", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void getSchoolTerm() {
        try {
            listOfSchoolTerm.clear();
            // getString throws if an entry lacks any of these keys. The catch then ends parsing,
            // so terms read before that entry stay in listOfSchoolTerm but the dropdown is never
            // set up.
            JSONArray jArray = new JSONArray(pref.getTermCache());
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = jArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
                map.put("Begin_Date", obj.getString("Begin_Date"));
                map.put("End_Date", obj.getString("End_Date"));
                map.put("Term_Name", obj.getString("Term_Name"));
                map.put("Note_Comment", obj.getString("Note_Comment"));
                map.put("Current_Term_Indicator", obj.getString("Current_Term_Indicator"));
                map.put("Next_Term_Begin_Date", obj.getString("Next_Term_Begin_Date"));

                listOfSchoolTerm.add(map);
            }
            if (jArray.length() > 0) {
                setSpSchoolTerm();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSpSchoolTerm() {

        listTerm.clear();

        for (HashMap<String, String> item : listOfSchoolTerm) {
            listTerm.add(item.get("Term_Name"));
        }

        schoolterm.setAdapter(spinnerAdap2(listTerm));

        schoolterm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1,
                                    int arg2, long arg3) {
                // Picking a term fills both date fields. The submit handler validates them like
                // typed dates.
                if (listTerm.contains(schoolterm.getText().toString())) {
                    int termIndex = listTerm.indexOf(schoolterm.getText().toString());

                    strtDate = Utils.getFormatDateAPP(listOfSchoolTerm.get(termIndex).get("Begin_Date"));
                    edDate = Utils.getFormatDateAPP(listOfSchoolTerm.get(termIndex).get("End_Date"));

                    start.setText(strtDate);
                    end.setText(edDate);

                }

            }
        });

    }


    private void showIssues() {

        // A fresh export array for each render. displayInfo appends one object per drawn row.
        jsonArray = new JSONArray();

        for (int i = 0; i < medicalHistory.size(); i++) {

            HashMap<String, String> map = medicalHistory.get(i);
            fname = map.get("Student_First_Name");
            Mname = getText(map.get("Student_Middle_Name"));
            Lname = map.get("Student_Last_Name");
            student_full_name = fname + " " + Mname + " " + Lname;
            stud_class = map.get("Classroom_Name");
            med_Issue = map.get("Health_Issue");
            date = map.get("Date_Of_Issue");
            status = map.get("Event");
            medicalHistoryID = map.get("Student_Medical_History_Identifier");
            String studentID = map.get("Student_Identifier");

            // This name goes to displayInfo as print.
            String primaryParent = getText(map.get("User_First_Name")) + " " + getText(map.get("User_Middle_Name")) + " " + getText(map.get("User_Last_Name"));
            displayInfo(student_full_name, stud_class, date, med_Issue, status, medicalHistoryID, studentID, primaryParent);
        }
    }

    private void setData() {

        layout.removeAllViews();
        // Compares Date_Of_Issue as strings, so the order follows the server's text format. Every
        // record has the key because parsing uses getString for it.
        Collections.sort(medicalHistory, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> one, HashMap<String, String> other) {
                return one.get("Date_Of_Issue").compareTo(other.get("Date_Of_Issue"));
            }
        });
        showIssues();


    }

    private void getMedicalHistory(String sID) {

        // Old records and rows are cleared before the request, so a failed or empty search leaves
        // the list blank, and the null jsonArray blocks export meanwhile.
        medicalHistory.clear();
        layout.removeAllViews();

        jsonArray = null;

        HashMap<String, String> map = new HashMap<>();
        // student_id is always sent, empty when no student was matched. Both dates go through
        // Utils.sendDateToApi before being added.
        String url = "student/medical_history?student_id=" + sID + "&start_date=" + Utils.sendDateToApi(startDate) + "&end_date=" + Utils.sendDateToApi(endDate) + "&school_id=" + pref.getSchoolId();

        // The classroom filter is added only when the field text exactly matches a listed
        // classroom.
        if (listClassroom.contains(classroom.getText().toString())) {
            String classRoomID = listOfClassroom.get(listClassroom.indexOf(classroom.getText().toString())).get("Classroom_Identifier");
            url += "&classroom_id=" + classRoomID;
        }

        // A matched branch is sent as branch_ids. Otherwise users without access to all branches
        // are limited to their own branch id, and users with it get no branch filter.
        if (listBranch.contains(spBranch.getText().toString())) {
            String branchID = listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");
            url += "&branch_ids=" + branchID;
        } else {
            if(!SchoolBranch.hasAllBranches){
                url +="&branch_ids="+SchoolBranch.getEmployeeBranchId();
            }
        }

        map.put("url", Constant.URL + url);

        // Sends a GET request with a loading message and reports the body to onSuccess or
        // onFailed.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // The reply can arrive after the fragment is detached. Then getActivity() is null
                // and the views must not be touched, so the reply is dropped.
                if (isAdded()) {
                    try {

                        // This local array shadows the export field, which stays null until
                        // setData draws the rows.
                        JSONArray jsonArray = new JSONArray(result);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject temp = jsonArray.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("Student_First_Name", temp.optString("Student_First_Name"));
                                map.put("Student_Middle_Name", temp.optString("Student_Middle_Name"));
                                map.put("Student_Last_Name", temp.optString("Student_Last_Name"));
                                map.put("Hospital_Visited", temp.optString("Hospital_Visited"));
                                map.put("Hospital_Contact_Details", temp.optString("Hospital_Contact_Details"));
                                map.put("Doctor_Name", temp.optString("Doctor_Name"));
                                map.put("Doctor_Number", temp.optString("Doctor_Number"));
                                // These keys use getString, so a record missing Date_Of_Issue,
                                // Student_Temperature, Medical_Incident_Report or
                                // Student_Identifier throws. Earlier records stay in
                                // medicalHistory, but setData is skipped and nothing is drawn.
                                map.put("Date_Of_Issue", temp.getString("Date_Of_Issue"));
                                map.put("Updated_By", temp.optString("Updated_By"));
                                map.put("Type_Of_Person", temp.optString("Type_Of_Person"));
                                map.put("Created_By", temp.optString("Created_By"));
                                map.put("Assisted_First_Name", temp.optString("Assisted_First_Name"));
                                map.put("Assisted_Middle_Name", temp.optString("Assisted_Middle_Name"));
                                map.put("Assisted_Last_Name", temp.optString("Assisted_Last_Name"));
                                map.put("Classroom_Name", temp.optString("Classroom_Name"));
                                map.put("Health_Issue", temp.optString("Health_Issue"));
                                map.put("Action_Taken", temp.optString("Action_Taken"));
                                map.put("Recommended_Medication", temp.optString("Recommended_Medication"));
                                map.put("Student_Temperature", temp.getString("Student_Temperature"));
                                map.put("Medical_Incident_Report", temp.getString("Medical_Incident_Report"));
                                map.put("Student_Identifier", temp.getString("Student_Identifier"));
                                map.put("Student_Medical_History_Identifier", temp.optString("Student_Medical_History_Identifier"));

                                map.put("User_First_Name", temp.optString("User_First_Name"));
                                map.put("User_Middle_Name", temp.optString("User_Middle_Name"));
                                map.put("User_Last_Name", temp.optString("User_Last_Name"));


                                medicalHistory.add(map);
                            }

                        }
                        // An empty reply array, or one whose records all failed, gives the
                        // no-records toast.
                        if (medicalHistory.size() > 0) {
                            setData();
                        } else {
                            Utils.showToast(getActivity(), "No records found");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailed(String jsonString) {
               // Errors are shown only while the fragment is attached.
               if (isAdded()) {
                   displayErrorAlert(jsonString);
               }
            }
        });
    }

    /**
     * print carries the primary parent's name. It is shown in the issue view; Created_By is passed
     * on from the record itself.
     */
    private void displayInfo(String student_name, String stud_class, String date,
                             String med_Issue, String status, final String medhisID, final String studID, String print) {

        // Inflated with layout as parent for its layout params but not attached; addView below
        // appends it, so rows keep the sorted order.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.medical_history_data, layout, false);
        // These fields are overwritten on every row, so after a render they point at the last row.
        // The click handler relies only on its captured parameters.
        Studname = v.findViewById(R.id.Sname);
        Studclass = v.findViewById(R.id.Sclass);
        IssDate = v.findViewById(R.id.Sdate);
        medIssue = v.findViewById(R.id.Med_issue);
        stats = v.findViewById(R.id.Sstat);

        Studname.setText(student_name);
        Studclass.setText(stud_class);
        // The date is shown in month-date form. The export below stores it without that
        // conversion.
        IssDate.setText(getTextDesk(Utils.getMonthDateForAPP(date)));
        medIssue.setText(print);
        stats.setText(status);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Without the update permission only a toast is shown.
                    if (pref.getPERMISSION_UPDATESTUDENTMEDICALCONDITION()) {
                        Fragment fragment = new Medical_Update();
                        mCommitCallback.onFragmentCommit(fragment, true);
                        Bundle args = new Bundle();
                        // classID is the classroom last picked in the dropdown, read at click
                        // time, and is empty if none was picked.
                        args.putString("classId", classID);
                        args.putString("medicalHistoryID", medhisID);
                        args.putString("studentID", studID);
                        args.putString("Date", Utils.getFormatDateAPP(date));

                        // Matching is by record, so the details in args belong to the same record
                        // that medicalHistoryID names.
                        for (int i = 0; i < medicalHistory.size(); i++) {
                            HashMap<String, String> map = medicalHistory.get(i);
                            if (medhisID.equals(map.get("Student_Medical_History_Identifier"))) {
                                // Same full-name layout as the row label, with the middle name
                                // passed through getText.
                                String studentName = map.get("Student_First_Name") + " " + getText(map.get("Student_Middle_Name")) + " " + map.get("Student_Last_Name");
                                String classRoomName = map.get("Classroom_Name");
                                String healthIssue = map.get("Health_Issue");
                                String dateOFIssue = map.get("Date_Of_Issue");
                                String hospitalVisited = map.get("Hospital_Visited");
                                String hospitalNumber = map.get("Hospital_Contact_Details");
                                String doctorName = map.get("Doctor_Name");
                                String doctorNumber = map.get("Doctor_Number");
                                String updatedby = map.get("Updated_By");
                                String actiontaken = map.get("Action_Taken");
                                String recommendedMedication = map.get("Recommended_Medication");

                                args.putString("Student_Name", studentName);
                                args.putString("Classroom", classRoomName);
                                args.putString("Health_Issue", healthIssue);
                                args.putString("Date_of_Issue", dateOFIssue);
                                args.putString("Hospital_Visited", hospitalVisited);
                                args.putString("Hospital_Contact_Details", hospitalNumber);
                                args.putString("Doctor_Name", doctorName);
                                args.putString("Doctor_Number", doctorNumber);
                                args.putString("Updated_By", updatedby);
                                args.putString("Action_Taken", actiontaken);
                                args.putString("Recommended_Medication", recommendedMedication);
                                args.putString("Medical_Incident_Report", map.get("Medical_Incident_Report"));
                                args.putString("Student_Temperature", map.get("Student_Temperature"));
                                args.putString("Created_By", map.get("Created_By"));
                            }
                        }
                        fragment.setArguments(args);
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
            }
        });
        layout.addView(v);
        // The export object holds the medical issue, while the row shows the parent name.
        // jsonArray is non-null here because showIssues creates it before drawing.
        try {
            JSONObject obj = new JSONObject();
            obj.put("Student", student_name);
            obj.put("Classroom", stud_class);
            obj.put("Date", getTextDesk(date));
            obj.put("Medical_Issue", med_Issue);

            jsonArray.put(obj);

        } catch (Exception e) {
            // A failure to build the export object only skips that object; the row is already
            // added.
            e.printStackTrace();
        }


    }


}
