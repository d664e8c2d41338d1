/*
 * Lets the user pick a school term and then classrooms or single students, and posts a request
 * that locks the final report for the chosen student IDs. Classroom rows are built from the cached
 * classroom JSON into listofClass. Each row map carries "ischecked" and "selected_students" flags,
 * and setDataToView redraws every row from scratch after each change. Picking a term replaces
 * listofClass with that term's classrooms. Choosing a whole classroom, using the select-all
 * controls or using the student dialog all add or remove ID strings in listofSelectedStudent, and
 * callWebservice sends that list. onCreateView must build the view before onActivityCreated runs,
 * because onActivityCreated reads the spinner, radio button and checkbox fields.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.SelectStudentDialogForSendFinalReportFragment;
import com.telvavan.infoviewsims.dialog.SelectStudentDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendFinalReportFragment extends BaseFragment {

    /**
     * Term rows parsed from the term cache. Once setTermSpinner has run, a placeholder row sits at
     * index 0, so a spinner position indexes this list directly.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm;
    private LinearLayout linearLayout;
    private Spinner spSchoolTerm;
    private SegmentedGroup sGroup;
    private String[] strTerm;
    /**
     * Classroom rows shown on screen. Rows built by chkClassRoomList hold "Classroom_Name",
     * "Classroom_Identifier", "ischecked" ("true" or "false") and "selected_students" (blank, a
     * count, or the all-students label). The whole list is replaced when a term is chosen.
     */
    private List<HashMap<String, String>> listofClass = new ArrayList<>();
    /**
     * Copied when the fragment is constructed and used as the classroom list for a term with no
     * entry in SchoolTerm.mapOfTermClassroom. The copy holds the same map objects, so flags
     * written into those rows later are visible through it too.
     */
    private ArrayList<HashMap<String, String>> masterlistofClassTerm = new ArrayList<>(ClassRoom.listOfClassroom);
    private UserPreference pref;
    /**
     * Index into listofClass of the row whose student dialog was opened last.
     * chkResponseStudentList and onActivityResult both act on this row, so it must not change
     * before the dialog returns.
     */
    int tag;
    /**
     * Name of that same classroom, handed to the student dialog.
     */
    String strClassName = "";
    /**
     * Set when a guided report matched a term. It tells the spinner listener to mark the guided
     * classroom after it rebuilds listofClass, because the rebuild drops any marks made earlier.
     */
    private boolean guidedClassPending;
    private RadioButton rbClass;
    private CheckBox chkSelectAll;
    /**
     * Student_Identifier strings chosen for sending. Every add path skips IDs already present
     * (compared ignoring case), so repeated selections don't duplicate an ID.
     */
    private List<String> listofSelectedStudent;
    /**
     * Students of the classroom loaded most recently. Both loaders clear this static list before
     * refilling it, so each load replaces the previous one. Only chkResponseStudentList gives
     * these maps an "ischecked" key.
     */
    public static ArrayList<HashMap<String, String>> listofStudents = new ArrayList<HashMap<String, String>>();

    public SendFinalReportFragment() {
        listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
        listofSelectedStudent = new ArrayList<>();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.sendfinalreport));
        // Classroom rows are built and drawn before the terms are read, so all cached classrooms
        // appear even when no term is chosen or the term cache fails to parse.
        chkClassRoomList(pref.getClassroomCache());
        try {
            // A parse error or a missing key stops reading the remaining terms and skips
            // setTermSpinner. The spinner then keeps the resource-array adapter from initUI and
            // gets no selection listener.
            JSONArray jsonArray = new JSONArray(pref.getTermCache());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> hashLocation = new HashMap<>();
                hashLocation.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                hashLocation.put("Begin_Date", jsonObject.getString("Begin_Date"));
                hashLocation.put("End_Date", jsonObject.getString("End_Date"));
                hashLocation.put("Term_Name", jsonObject.getString("Term_Name"));
                hashLocation.put("Note_Comment", jsonObject.getString("Note_Comment"));
                hashLocation.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
                listOfSchoolTerm.add(hashLocation);
            }
            setTermSpinner();

        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
        // Guided mode (guided report on, toggle off) preselects the term and the classroom named
        // in GuidedReport, both matched ignoring case.
        if (GuidedReport.isGuidedReport) {
            if (GuidedReportToggle.isGuidedToggle) {
            } else {
                // Index i already counts the placeholder at 0, so it equals the spinner position.
                // Example: cached terms A and B give [placeholder, A, B], and a guided name "b"
                // selects position 2. When the spinner listener fires it replaces listofClass,
                // which is why guidedClassPending is set.
                for (int i = 0; i < listOfSchoolTerm.size(); i++) {
                    HashMap<String, String> hash = listOfSchoolTerm.get(i);
                    if (hash.get("Term_Name").equalsIgnoreCase(GuidedReport.strTermName)) {
                        guidedClassPending = true;
                        spSchoolTerm.setSelection(i);
                        break;
                    }
                }
                // Marks the guided classroom on the rows shown now, so it appears checked at once.
                // This loop only sets flags and adds no IDs to listofSelectedStudent.
                for (int i = 0; i < listofClass.size(); i++) {
                    HashMap<String, String> hash = listofClass.get(i);
                    hash.put("ischecked", "false");
                    if (hash.get("Classroom_Name").equalsIgnoreCase(GuidedReport.strClassName)) {
                        hash.put("ischecked", "true");

                    }
                    listofClass.set(i, hash);
                }
                // Selects the second segment and clears select-all, so the controls match a single
                // chosen classroom.
                rbClass.setChecked(true);
                rbClass.setSelected(true);
                chkSelectAll.setChecked(false);
                setDataToView(2);
            }

        }

        // Passes this screen's title to the embedded guide fragment, which must be present in the
        // inflated layout.
        guideReportToggle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.generatereport, container, false);
        initUI(view);
        return view;
    }

    /**
     * init UI of fragment
     */
    private void initUI(View view) {
        sGroup = (SegmentedGroup) view.findViewById(R.id.segmented);
        linearLayout = (LinearLayout) view.findViewById(R.id.llreport);
        spSchoolTerm = (Spinner) view.findViewById(R.id.spschoolterm);
        rbClass = (RadioButton) view.findViewById(R.id.rb2);
        chkSelectAll = (CheckBox) view.findViewById(R.id.chkselectall);

        // strTerm[0] is used later as the spinner placeholder label and as the toast shown when no
        // term is chosen. This first adapter stays only if setTermSpinner takes its empty branch
        // or never runs.
        strTerm = getResources().getStringArray(R.array.schoolterm);
        spSchoolTerm.setAdapter(spinnerAdap(getResources().getStringArray(R.array.schoolterm)));

        sGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Both segments flip the "ischecked" flag on every classroom, add or remove each
                // classroom's students in listofSelectedStudent, and redraw.
                switch (i) {
                    // rb1 also ticks the select-all box so both controls agree, and rb2 clears it.
                    case R.id.rb1:
                        for (int j = 0; j < listofClass.size(); j++) {
                            HashMap<String, String> hash = listofClass.get(j);
                            hash.put("ischecked", "true");
                            getStudentsByClassroomForChkBok(hash.get("Classroom_Identifier"), true);
                            listofClass.set(j, hash);
                        }
                        chkSelectAll.setChecked(true);
                        setDataToView(1);
                        break;
                    case R.id.rb2:
                        for (int j = 0; j < listofClass.size(); j++) {
                            HashMap<String, String> hash = listofClass.get(j);
                            hash.put("ischecked", "false");
                            getStudentsByClassroomForChkBok(hash.get("Classroom_Identifier"), false);
                            listofClass.set(j, hash);
                        }
                        chkSelectAll.setChecked(false);
                        setDataToView(2);
                        break;
                    default:
                        break;
                }
            }
        });
        // button click to send the final report
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callWebservice checks the term and the selection itself before sending anything.
                callWebservice();
            }
        });
        chkSelectAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Like the segments, this sets or clears "ischecked" on every classroom row and
                // adds or removes each classroom's students in listofSelectedStudent.
                if (chkSelectAll.isChecked()) {
                    for (int i = 0; i < listofClass.size(); i++) {
                        HashMap<String, String> hash = listofClass.get(i);
                        hash.put("ischecked", "true");
                        getStudentsByClassroomForChkBok(hash.get("Classroom_Identifier"), true);
                        listofClass.set(i, hash);
                    }
                    setDataToView(3);
                } else {
                    for (int i = 0; i < listofClass.size(); i++) {
                        HashMap<String, String> hash = listofClass.get(i);
                        hash.put("ischecked", "false");
                        getStudentsByClassroomForChkBok(hash.get("Classroom_Identifier"), false);
                        listofClass.set(i, hash);
                    }
                    setDataToView(4);
                }
            }
        });
    }

    private void guideReportToggle() {
        GuidedReportToggle guideFrag = (GuidedReportToggle) getChildFragmentManager().findFragmentById(R.id.guideFrag);
        guideFrag.UItitle = getString(R.string.sendfinalreport);
    }

    /**
     * set term data spinner
     */
    private void setTermSpinner() {
        // With no terms the spinner shows only the resource labels and gets no listener. Choosing
        // one therefore never changes the rows that chkClassRoomList built.
        if (listOfSchoolTerm.size() == 0) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.schoolterm));
            dataAdapter.setDropDownViewResource(R.layout.spinner_item);
            spSchoolTerm.setAdapter(dataAdapter);
        } else {
            List<String> list = new ArrayList<String>();
            for (HashMap<String, String> hash : listOfSchoolTerm) {
                list.add(hash.get("Term_Name"));
            }
            // A placeholder row with identifier "0" goes to index 0 of both the term list and the
            // label list, keeping spinner positions and listOfSchoolTerm indices aligned.
            HashMap<String, String> hashLocation = new HashMap<>();
            hashLocation.put("School_Term_Identifier", "" + 0);
            hashLocation.put("Begin_Date", "");
            hashLocation.put("End_Date", "");
            hashLocation.put("Term_Name", "Select School Term");
            hashLocation.put("Note_Comment", "");
            hashLocation.put("Current_Term_Indicator", "");
            listOfSchoolTerm.add(0, hashLocation);
            list.add(0, strTerm[0]);
            spSchoolTerm.setAdapter(spinnerAdap2(list));
            // spinner event
            spSchoolTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the placeholder, so picking it leaves the current rows
                    // untouched.
                    if (position > 0) {
                        // Replacing listofClass drops the flags on the previous rows but leaves
                        // listofSelectedStudent alone, so IDs picked under an earlier term stay
                        // selected.
                        List<String> listOfClassroom = SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(position).get("School_Term_Identifier"));
                        if (listOfClassroom != null) {
                            listofClass = new ArrayList<HashMap<String, String>>(ClassRoom.filterClassroomTerm(listOfClassroom));
                        } else {
                            listofClass = new ArrayList<HashMap<String, String>>(masterlistofClassTerm);
                        }
                        // Runs once after a guided preselection. Only the classroom named in
                        // GuidedReport is checked, and its students are added to the selection.
                        if (guidedClassPending) {
                            guidedClassPending = false;
                            for (HashMap<String, String> hash : listofClass) {
                                boolean isGuidedClass = hash.get("Classroom_Name").equalsIgnoreCase(GuidedReport.strClassName);
                                hash.put("ischecked", "" + isGuidedClass);
                                if (isGuidedClass) {
                                    getStudentsByClassroomForChkBok(hash.get("Classroom_Identifier"), true);
                                }
                            }
                        }
                        setDataToView(2);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * send final report link webservice calling
     */
    private void callWebservice() {

        // Position 0 means no term was chosen. An empty selection is also refused with its own
        // toast.
        if (spSchoolTerm.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), strTerm[0]);
        } else if (listofSelectedStudent.size() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select_onestudent));

        } else {
            // termId and schoolId are parsed outside the try, so a non-numeric value here throws
            // out of this click handler instead of reaching the catch below.
            int termId = Integer.parseInt(listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier"));
            int schoolId = Integer.parseInt(pref.getSchoolId());

            try {
                // Example body: term 3, school 9 and IDs "12", "40" give
                // {"School_Identifier":9,"School_Term_Identifier":3,"Report_Lock_Status":"Locked","Student_List":[12,40]}.
                // Each ID is parsed to an int, and one non-numeric ID throws into the catch so
                // nothing is sent.
                JSONObject mainObject = new JSONObject();
                mainObject.put("School_Identifier", schoolId);
                mainObject.put("School_Term_Identifier", termId);
                mainObject.put("Report_Lock_Status", "Locked");

                JSONArray childArr = new JSONArray();
                for (int i = 0; i < listofSelectedStudent.size(); i++) {
                    childArr.put(Integer.parseInt(listofSelectedStudent.get(i)));
                }
                mainObject.put("Student_List", childArr);

                Map<String, String> params = new HashMap<>();
                // The query string carries the user id and the module and feature pair, and the
                // JSON goes as the POST payload.
                params.put("url", Constant.URL + "classroom/student/send_final_report_link?user_id=" + pref.getUserId() + "&app_module=FinalReportManagement&app_feature=SendFinalReport");
                params.put("body", mainObject.toString());
                params.put("title", getString(R.string.sendfinalreport));
                // On success the selection is emptied and the rows redrawn, but each row keeps its
                // "ischecked" and "selected_students" values. On failure only the error alert is
                // shown.
                new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        displaySuccessAlert(result);
                        listofSelectedStudent.clear();
                        setDataToView(1);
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
    }

    /**
     * create instance for the fragment
     */
    public static SendFinalReportFragment newInstance(Bundle bundle) {
        SendFinalReportFragment fragment = new SendFinalReportFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds fresh rows from the classroom cache JSON, every row unchecked with no selected
     * students. Because the list is cleared first, a parse failure leaves it empty, and any error
     * skips the redraw.
     */
    private void chkClassRoomList(String s) {

        try {
            listofClass.clear();
            JSONArray arrobj = new JSONArray(s);
            for (int i = 0; i < arrobj.length(); i++) {
                JSONObject obj = arrobj.optJSONObject(i);
                HashMap<String, String> hash = new HashMap<>();
                hash.put("Classroom_Name", "" + obj.optString("Classroom_Name"));
                hash.put("Classroom_Identifier", "" + obj.optString("Classroom_Identifier"));
                hash.put("ischecked", "false");
                hash.put("selected_students", "");
                listofClass.add(hash);
            }
            setDataToView(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recreates one rowmovestudent view per listofClass entry. The toggle and the row checkbox
     * find their row through the tag i stored on their views, then read the current listofClass
     * entry at that index.
     */
    private void setDataToView(int val) {
        linearLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ToggleButton toggleButton;
        for (int i = 0; i < listofClass.size(); i++) {
            final HashMap<String, String> hash = listofClass.get(i);
            View view = inflater.inflate(R.layout.rowmovestudent, linearLayout, false);
            TextView tvStudent = (TextView) view.findViewById(R.id.tvstudentname);
            toggleButton = (ToggleButton) view.findViewById(R.id.btnitems);
            final CheckBox chkBoxClassRoom = (CheckBox) view.findViewById(R.id.chkclassroom);
            tvStudent.setText(hash.get("Classroom_Name"));

            // Label rules: a blank "selected_students" shows the select-student text. A checked
            // row shows the value as it is (the all-students label set by the row checkbox). An
            // unchecked row shows it as a count followed by the selected-students text, e.g. "3"
            // after a dialog that picked three students.
            if (getText(hash.get("selected_students")).trim().length() > 0) {
                if (getText(hash.get("ischecked")).equalsIgnoreCase("true")) {
                    toggleButton.setText(hash.get("selected_students"));
                    toggleButton.setTextOn(hash.get("selected_students"));
                    toggleButton.setTextOff(hash.get("selected_students"));
                } else {
                    toggleButton.setText(hash.get("selected_students") + " " + getString(R.string.selected_students));
                    toggleButton.setTextOn(hash.get("selected_students") + " " + getString(R.string.selected_students));
                    toggleButton.setTextOff(hash.get("selected_students") + " " + getString(R.string.selected_students));
                }
            } else {
                toggleButton.setText(getString(R.string.selectstudent));
            }

            view.setTag(i);

            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Each state change writes back into the row's "ischecked", whether it comes
                    // from the setChecked calls below or from the flip a user click causes.
                    int position = (int) compoundButton.getTag();
                    HashMap<String, String> hashModify = listofClass.get(position);
                    hashModify.put("ischecked", "" + b);
                    listofClass.set(position, hashModify);
                }
            });


            // on toggle button click show the students of the classroom
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show student list
                    listofStudents.clear();
                    strClassName = "";
                    // The row index and name are kept in fields because the dialog result arrives
                    // later in onActivityResult, which updates row tag.
                    tag = (int) v.getTag();
                    strClassName = listofClass.get(tag).get("Classroom_Name");
                    getStudentsByClassRoom(listofClass.get(tag).get("Classroom_Identifier"));
                }
            });
            view.setTag(i);
            toggleButton.setTag(i);

            // A checked row's toggle is made non-clickable, so the student dialog can't open for a
            // fully selected classroom. Unchecking the row checkbox makes it clickable again.
            if (getText(hash.get("ischecked")).equals("true")) {
                toggleButton.setChecked(true);
                chkBoxClassRoom.setChecked(true);
                toggleButton.setClickable(false);

            } else {
                toggleButton.setChecked(false);
                chkBoxClassRoom.setChecked(false);
                toggleButton.setClickable(true);

            }

            chkBoxClassRoom.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The row index comes from the row view's tag, set to i above.
                    final int position = (int) view.getTag();
                    HashMap<String, String> hashModify = listofClass.get(position);
                    if (chkBoxClassRoom.isChecked()) {
                        hashModify.put("ischecked", "true");
                        // Checking a row selects all its students and labels it with the
                        // all-students text. Unchecking clears the label and removes those
                        // students' IDs.
                        hashModify.put("selected_students", getString(R.string.allstudents));
                        getStudentsByClassroomForChkBok(listofClass.get(position).get("Classroom_Identifier"), true);
                    } else {
                        hashModify.put("ischecked", "false");
                        hashModify.put("selected_students", "");
                        // Unchecking reloads this classroom's students into listofStudents and
                        // removes their IDs.
                        getStudentsByClassroomForChkBok(listofClass.get(position).get("Classroom_Identifier"), false);
                        if (listofStudents.size() > 0) {
                            List<String> listOfStudentIds = new ArrayList<String>();
                            for (int i = 0; i < listofStudents.size(); i++) {
                                listOfStudentIds.add(listofStudents.get(i).get("Student_Identifier"));
                            }
                            for (String selectId : listOfStudentIds) {
                                for (int j = 0; j < listofSelectedStudent.size(); j++) {
                                    if (listofSelectedStudent.get(j).equalsIgnoreCase(selectId)) {
                                        listofSelectedStudent.remove(j);
                                    }
                                }
                            }
                        }
                    }
                    listofClass.set(position, hashModify);
                    // Redrawing applies the new label, check state and toggle clickability for
                    // this row.
                    setDataToView(5);
                }
            });
            linearLayout.addView(view);
        }
    }

    /**
     * get Student list by Classroom
     */
    private void getStudentsByClassRoom(String identifier) {
        // Gets the classroom's students as a JSON string and hands it to chkResponseStudentList,
        // which opens the picker dialog.
        chkResponseStudentList(Student.getStudentClassroom(identifier), 2);
    }

    /**
     * validate student response and show dialog for select student
     */
    private void chkResponseStudentList(String s, int val) {
        // The toggle click that led here flipped the row's "ischecked" through its change
        // listener. The flag is reset to false and the row redrawn before the dialog opens.
        HashMap<String, String> hashModify = listofClass.get(tag);
        hashModify.put("ischecked", "false");
        listofClass.set(tag, hashModify);
        setDataToView(5);

        try {
            listofStudents.clear();
            JSONArray arrobj = new JSONArray(s);

            if (arrobj.length() > 0) {

                listofStudents.clear();
                for (int i = 0; i < arrobj.length(); i++) {
                    JSONObject obj = arrobj.optJSONObject(i);
                    HashMap<String, String> hash = new HashMap<>();
                    hash.put("Classroom_Name", "" + obj.optString("Classroom_Name"));
                    hash.put("Student_Identifier", "" + obj.optString("Student_Identifier"));
                    hash.put("Frist_Name", "" + obj.optString("Frist_Name"));
                    hash.put("Last_Name", "" + obj.optString("Last_Name"));
                    hash.put("Middle_Name", "" + obj.optString("Middle_Name"));
                    hash.put("Last_Name", "" + obj.optString("Last_Name"));
                    hash.put("Mobile_Phone_Number_1", "" + obj.optString("Mobile_Phone_Number_1"));
                    hash.put("Email_Address_1", "" + obj.optString("Email_Address_1"));
                    hash.put("Gender", "" + obj.optString("Gender"));
                    hash.put("Date_Of_Birth", "" + obj.optString("Date_Of_Birth"));
                    hash.put("Legal_Guardian_Relationship", "" + obj.optString("Legal_Guardian_Relationship"));
                    hash.put("Person_Identifier", "" + obj.optString("Person_Identifier"));
                    hash.put("Classroom_Identifier", "" + obj.optString("Classroom_Identifier"));
                    hash.put("Status", "" + obj.optString("Status"));
                    hash.put("Created_By", "" + obj.optString("Created_By"));
                    hash.put("Created_Datetime", "" + obj.optString("Created_Datetime"));
                    hash.put("Updated_By", "" + obj.optString("Updated_By"));
                    hash.put("Updated_Datetime", "" + obj.optString("Updated_Datetime"));
                    hash.put("Legal_Guardian_Identifier", "" + obj.optString("Legal_Guardian_Identifier"));
                    hash.put("Course_Identifier", "" + obj.optString("Course_Identifier"));
                    hash.put("Sport_Interest", "" + obj.optString("Sport_Interest"));
                    hash.put("Music_Interest", "" + obj.optString("Music_Interest"));
                    hash.put("Other_Interest_1", "" + obj.optString("Other_Interest_1"));
                    hash.put("Other_Interest_2", "" + obj.optString("Other_Interest_2"));
                    hash.put("Health_Needs", "" + obj.optString("Health_Needs"));
                    hash.put("Health_Needs_Detail", "" + obj.optString("Health_Needs_Detail"));
                    hash.put("Student_Image", "" + obj.optString("Student_Image"));

                    // Each student is pre-marked when its ID is already in listofSelectedStudent
                    // (ignoring case), so earlier picks show as chosen. Example: selection
                    // ["12","40"] marks student 40 "true" and student 7 "false".
                    if (listofSelectedStudent.size() > 0) {
                        for (int j = 0; j < listofSelectedStudent.size(); j++) {
                            if (obj.getString("Student_Identifier").equalsIgnoreCase(listofSelectedStudent.get(j))) {
                                hash.put("ischecked", "true");
                                break;
                            } else {
                                hash.put("ischecked", "false");
                            }
                        }
                    } else {
                        hash.put("ischecked", "false");

                    }
                    listofStudents.add(hash);
                }
                Log.d("size", "" + listofStudents.size());

                // Any fragment tagged "dialog" is removed before the new one is shown under that
                // tag, and the transaction is added to the back stack.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");

                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                DialogFragment f = SelectStudentDialogForSendFinalReportFragment.newInstance();
                Bundle bundle = new Bundle();


                // The dialog always starts with select-all off, and the classroom name reaches it
                // through a static field.
                SelectStudentDialogFragment.isAllSelect = false;
                bundle.putBoolean("selectall1", SelectStudentDialogFragment.isAllSelect);
                SelectStudentDialogForSendFinalReportFragment.strClassName = strClassName;
                f.setArguments(bundle);
                // Request code 107 routes the dialog's result to onActivityResult below.
                f.setTargetFragment(this, 107);
                f.show(ft, "dialog");
            } else {
                // An empty classroom gets a toast and no dialog, and its row stays unchecked.
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a classroom's students into listofStudents, then adds (b true) or removes (b false)
     * all their IDs in listofSelectedStudent. Bulk callers call it once per row. An empty
     * classroom shows a toast and, since listofStudents was cleared, changes no IDs.
     */
    private void getStudentsByClassroomForChkBok(String identifier, boolean b) {
        try {
            listofStudents.clear();
            JSONArray arrobj = new JSONArray(Student.getStudentClassroom(identifier));
            if (arrobj.length() > 0) {

                listofStudents.clear();
                for (int i = 0; i < arrobj.length(); i++) {
                    JSONObject obj = arrobj.optJSONObject(i);
                    HashMap<String, String> hash = new HashMap<>();
                    hash.put("Classroom_Name", "" + obj.optString("Classroom_Name"));
                    hash.put("Student_Identifier", "" + obj.optString("Student_Identifier"));
                    hash.put("Frist_Name", "" + obj.optString("Frist_Name"));
                    hash.put("Last_Name", "" + obj.optString("Last_Name"));
                    hash.put("Middle_Name", "" + obj.optString("Middle_Name"));
                    hash.put("Last_Name", "" + obj.optString("Last_Name"));
                    hash.put("Mobile_Phone_Number_1", "" + obj.optString("Mobile_Phone_Number_1"));
                    hash.put("Email_Address_1", "" + obj.optString("Email_Address_1"));
                    hash.put("Gender", "" + obj.optString("Gender"));
                    hash.put("Date_Of_Birth", "" + obj.optString("Date_Of_Birth"));
                    hash.put("Legal_Guardian_Relationship", "" + obj.optString("Legal_Guardian_Relationship"));
                    hash.put("Person_Identifier", "" + obj.optString("Person_Identifier"));
                    hash.put("Classroom_Identifier", "" + obj.optString("Classroom_Identifier"));
                    hash.put("Status", "" + obj.optString("Status"));
                    hash.put("Created_By", "" + obj.optString("Created_By"));
                    hash.put("Created_Datetime", "" + obj.optString("Created_Datetime"));
                    hash.put("Updated_By", "" + obj.optString("Updated_By"));
                    hash.put("Updated_Datetime", "" + obj.optString("Updated_Datetime"));
                    hash.put("Legal_Guardian_Identifier", "" + obj.optString("Legal_Guardian_Identifier"));
                    hash.put("Course_Identifier", "" + obj.optString("Course_Identifier"));
                    hash.put("Sport_Interest", "" + obj.optString("Sport_Interest"));
                    hash.put("Music_Interest", "" + obj.optString("Music_Interest"));
                    hash.put("Other_Interest_1", "" + obj.optString("Other_Interest_1"));
                    hash.put("Other_Interest_2", "" + obj.optString("Other_Interest_2"));
                    hash.put("Health_Needs", "" + obj.optString("Health_Needs"));
                    hash.put("Health_Needs_Detail", "" + obj.optString("Health_Needs_Detail"));
                    hash.put("Student_Image", "" + obj.optString("Student_Image"));
                    listofStudents.add(hash);
                }
                Log.d("size", "" + listofStudents.size());

            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listofStudents.size() > 0) {
            List<String> listOfStudentIds = new ArrayList<String>();
            for (int i = 0; i < listofStudents.size(); i++) {
                listOfStudentIds.add(listofStudents.get(i).get("Student_Identifier"));
            }

            // Adding skips IDs already present (compared ignoring case) and stores the trimmed ID.
            // Example: selection ["5"] and classroom IDs ["5","7"] give ["5","7"].
            if (b) {
                if (listOfStudentIds.size() > 0) {
                    boolean isAdd = false;
                    for (String selectId : listOfStudentIds) {
                        for (int j = 0; j < listofSelectedStudent.size(); j++) {
                            if (listofSelectedStudent.get(j).equalsIgnoreCase(selectId)) {
                                isAdd = true;
                                break;
                            } else {
                                isAdd = false;
                            }
                        }
                        if (!isAdd) {
                            listofSelectedStudent.add(selectId.trim());
                        }
                    }
                }
            }

            // Removal matches IDs ignoring case.
            if (!b) {
                if (listOfStudentIds.size() > 0) {
                    for (String selectId : listOfStudentIds) {
                        for (int j = 0; j < listofSelectedStudent.size(); j++) {
                            if (listofSelectedStudent.get(j).equalsIgnoreCase(selectId)) {
                                listofSelectedStudent.remove(j);
                            }
                        }
                    }
                }
            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 107 is the request code set on the student dialog, and tag still points at the row whose
        // toggle opened it.
        if (requestCode == 107) {
            // The dialog's select-all state becomes the row's "ischecked".
            boolean isallSelect = data.getBooleanExtra("chkall", false);
            HashMap<String, String> hashModify;
            hashModify = listofClass.get(tag);
            hashModify.put("ischecked", "" + isallSelect);
            String strTotalSelectedStudents = data.getStringExtra("selectedstudent");
            // "selectedstudent" is a comma-separated ID list whose length becomes the row's count
            // label; for example "12,40,41" stores "3". Each ID not yet selected is added in
            // trimmed form.
            if (strTotalSelectedStudents != null && strTotalSelectedStudents.trim().length() > 0) {
                String array[] = strTotalSelectedStudents.split(",");
                hashModify.put("selected_students", "" + array.length);
                boolean isAdd = false;
                for (String selectId : array) {
                    for (int j = 0; j < listofSelectedStudent.size(); j++) {
                        if (listofSelectedStudent.get(j).equalsIgnoreCase(selectId)) {
                            isAdd = true;
                            break;
                        } else {
                            isAdd = false;
                        }
                    }
                    if (!isAdd) {
                        listofSelectedStudent.add(selectId.trim());
                    }
                }
                listofClass.set(tag, hashModify);
                setDataToView(5);

            } else {
                // No chosen students clears the row label, so it shows the select-student text
                // again.
                hashModify.put("selected_students", "");
                listofClass.set(tag, hashModify);
                setDataToView(5);

            }

            // "unselectedstudent" IDs are removed after the additions, so an ID in both lists ends
            // up unselected. This match is case-sensitive, unlike the other ID checks in this
            // class.
            String strTotalUnSelectedStudents = data.getStringExtra("unselectedstudent");
            if (strTotalUnSelectedStudents != null && strTotalUnSelectedStudents.trim().length() > 0) {
                String array[] = strTotalUnSelectedStudents.split(",");
                for (String selectId : array) {
                    for (int j = 0; j < listofSelectedStudent.size(); j++) {
                        if (listofSelectedStudent.get(j).equals(selectId)) {
                            listofSelectedStudent.remove(j);
                        }
                    }
                }
            }
        }
    }

}
