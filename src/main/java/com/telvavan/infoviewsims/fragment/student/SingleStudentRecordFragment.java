/*
 * Shows and edits one student's final term report. When the activity is created, the current term
 * is looked up in the cached term list and two GET requests are made: one loads the preset comment
 * catalog for the class into the four spinners, and one loads the report header, four editable
 * comment fields and a row per course. The shared field map keeps the loaded report header, and
 * sendReport reads its identifier later when it builds the PUT body. So submitting only works
 * after the detail request has succeeded. Tapping a course row opens a details dialog for that
 * course.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.FinalReportDetailsDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleStudentRecordFragment extends BaseFragment {
    private TextView tvStudentName, tvClassroomName, tvAttendance, tvOverallPosition, tvDate, tvTerm;
    private Spinner spAttitude, spConduct, spInterest, spTeacherRemarks;
    private EditText etConduct, etAttitude, etInterest, etOverallComments;
    /**
     * Per-category comment lists filled from the catalog response; after a load, each list used by
     * a spinner holds a placeholder at index 0, so list index equals spinner position.
     */
    private ArrayList<HashMap<String,String>>listOfAttitude=new ArrayList<HashMap<String,String>>();
    private ArrayList<HashMap<String,String>>listOfConduct=new ArrayList<HashMap<String,String>>();
    private ArrayList<HashMap<String,String>>listOfInterest=new ArrayList<HashMap<String,String>>();
    private ArrayList<HashMap<String,String>>listOfHeadMasterRemark=new ArrayList<HashMap<String,String>>();
    private ArrayList<HashMap<String,String>>listOfTeacherRemark=new ArrayList<HashMap<String,String>>();
    /**
     * Resource arrays for the four spinners; only element 0 is used after loading, as the
     * placeholder text put back in front of the server-provided comments.
     */
    private String [] strAttitude,strConduct,strInterest,strTeacher;
    private LinearLayout llItems;
    /**
     * One map per course of the loaded report; the position in this list is the tag stored on the
     * matching row view, which is how a click finds its course.
     */
    private ArrayList<HashMap<String,String>>listOfCourse=new ArrayList<HashMap<String,String>>();
    /**
     * Header fields of the loaded report; sendReport parses its Final_Report_Identifier, so this
     * map must be filled before a submit can send anything.
     */
    private HashMap<String,String>map=new HashMap<String,String>();
    private String classId,studentId,strSchoolTermName;
    /**
     * Set from the cached term whose Current_Term_Indicator is "1"; it stays 0 if no such entry
     * exists, and in that case no request is made at all.
     */
    private int schoolTermId;
    private UserPreference pref;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // In the fragment lifecycle this runs after onCreateView, so the views from initUI already
        // exist and the ids taken from MainActivity here replace any ids read from the arguments
        // in initUI.
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        studentId = ((MainActivity) getActivity()).studentId;
        classId = ((MainActivity) getActivity()).classId;
        try {
            // The term cache is expected to be a JSON array string; if it fails to parse, or any
            // entry lacks the keys read below, the catch shows the fail_term toast and nothing is
            // loaded.
            JSONArray jsonArray = new JSONArray(pref.getTermCache());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Each entry marked current starts a full load; with two such entries,
                // getDataForUser runs twice and the later response's data stays on screen.
                if (jsonObject.getString("Current_Term_Indicator").equals("1")) {
                    // The identifier arrives as a string and is parsed here, so a non-numeric
                    // value throws and ends in the toast below.
                    schoolTermId = Integer.parseInt(jsonObject.getString("School_Term_Identifier"));
                    strSchoolTermName = jsonObject.getString("Term_Name");
                    Log.d("SCHOOL TERM ID", String.valueOf(schoolTermId));
                    getDataForUser();
                }
            }

        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view.
        View v = inflater.inflate(R.layout.singlestudentrecord, container, false);
        initUI(v);

        return v;
    }
    /**
     * Factory that stores the bundle as arguments; initUI reads student_name, student_id and
     * classid from it.
     */
    public static SingleStudentRecordFragment getInstance(Bundle bundle) {
        SingleStudentRecordFragment fragment = new SingleStudentRecordFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initUI(View v) {
        tvStudentName = (TextView) v.findViewById(R.id.tvstudentname);
        tvClassroomName = (TextView) v.findViewById(R.id.tvclassroomname);
        tvAttendance = (TextView) v.findViewById(R.id.tvattendance);
        tvOverallPosition = (TextView) v.findViewById(R.id.tvoverallposition);
        tvDate = (TextView) v.findViewById(R.id.tvdate);
        tvTerm = (TextView) v.findViewById(R.id.tvterm);
        etConduct = (EditText) v.findViewById(R.id.etconduct);
        etAttitude = (EditText) v.findViewById(R.id.etattitude);
        etInterest = (EditText) v.findViewById(R.id.etinterest);
        etOverallComments = (EditText) v.findViewById(R.id.etteachercomment);
        // The submit button only triggers sendReport; the body is built from whatever the spinners
        // and text fields hold at that moment.
        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });
        spAttitude = (Spinner) v.findViewById(R.id.spattitude);
        spConduct = (Spinner) v.findViewById(R.id.spconduct);
        spInterest = (Spinner) v.findViewById(R.id.spinterest);
        spTeacherRemarks = (Spinner) v.findViewById(R.id.spteachercomment);
        // Kept in fields because getData needs element 0 of each array later, after the response
        // arrives.
        strAttitude=getResources().getStringArray(R.array.selectattitude);
        strConduct=getResources().getStringArray(R.array.selectconduct);
        strInterest=getResources().getStringArray(R.array.selectinterest);
        strTeacher=getResources().getStringArray(R.array.selectteacherremark);
        // These first adapters show the full resource arrays until the catalog response replaces
        // each adapter with placeholder plus server comments.
        ArrayAdapter<String> adapterAttitude =new ArrayAdapter<String>(getActivity(),R.layout.spinner_item,getResources().getStringArray(R.array.selectattitude));
        //Specify the layout to use when the list of choices appears
        adapterAttitude.setDropDownViewResource(R.layout.spinner_item);
        //Apply the adapter to the spinner
        spAttitude.setAdapter(adapterAttitude);
        ArrayAdapter<String> adapterConduct = new  ArrayAdapter<String>(getActivity(),R.layout.spinner_item,getResources().getStringArray(R.array.selectconduct));
        //Specify the layout to use when the list of choices appears
        adapterConduct.setDropDownViewResource(R.layout.spinner_item);
        //Apply the adapter to the spinner
        spConduct.setAdapter(adapterConduct);
        ArrayAdapter<String> adapterInterest = new  ArrayAdapter<String>(getActivity(),R.layout.spinner_item,getResources().getStringArray(R.array.selectinterest));
        //Specify the layout to use when the list of choices appears
        adapterInterest.setDropDownViewResource(R.layout.spinner_item);
        //Apply the adapter to the spinner
        spInterest.setAdapter(adapterInterest);
        ArrayAdapter<String> adapterTeacher = new  ArrayAdapter<String>(getActivity(),R.layout.spinner_item,getResources().getStringArray(R.array.selectteacherremark));
        //Specify the layout to use when the list of choices appears
        adapterTeacher.setDropDownViewResource(R.layout.spinner_item);
        //Apply the adapter to the spinner
        spTeacherRemarks.setAdapter(adapterTeacher);
        llItems = (LinearLayout) v.findViewById(R.id.llitems);
        Bundle b = this.getArguments();
        // The arguments are used only when student_name is present; the title is set from the
        // name, and the ids read here are replaced in onActivityCreated.
        if (b != null && b.containsKey("student_name")) {
            String strName = b.getString("student_name");
            studentId = b.getString("student_id");
            classId = b.getString("classid");
            Log.d("strName", strName);
            setTitle(strName);
        }
    }
    private void getData(){
        Map<String, String> params = new HashMap<String, String>();
        // The class id is appended as it is; for classId "12" the URL ends in
        // final_report_comments_list?class_id=12.
        params.put("url", Constant.URL + "student/final_report_comments_list?class_id="+classId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onFailed(String errorMessage) {
            }
            @Override
            public void onSuccess(String json) {
                try {
                    // Any response that is not a JSON array throws, and the catch hands the raw
                    // text to displayMessage.
                    JSONArray jsonArray = new JSONArray(json);
                    // Clearing first means a second response replaces the lists instead of
                    // appending duplicates to them.
                    listOfAttitude.clear();
                    listOfConduct.clear();
                    listOfInterest.clear();
                    listOfHeadMasterRemark.clear();
                    listOfTeacherRemark.clear();
                    for(int i=0; i<jsonArray.length();i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // A new map per item, local to this loop, so each list entry is its own
                        // object; it shadows the field map, which is left untouched.
                        HashMap<String,String>map=new HashMap<String,String>();
                        map.put("Student_Report_Comment_Category",jsonObject.getString("Student_Report_Comment_Category"));
                        map.put("Student_Report_Comment_Detail",jsonObject.getString("Student_Report_Comment_Detail"));
                        map.put("Positive_Negative_Comment",jsonObject.getString("Positive_Negative_Comment"));
                        // Categories are matched without regard to case; an item whose category
                        // matches none of the five names is read but kept in no list.
                        if(jsonObject.getString("Student_Report_Comment_Category").equalsIgnoreCase("Attitude")){
                            listOfAttitude.add(map);
                        }
                        if(jsonObject.getString("Student_Report_Comment_Category").equalsIgnoreCase("Conduct")){
                            listOfConduct.add(map);
                        }
                        if(jsonObject.getString("Student_Report_Comment_Category").equalsIgnoreCase("Interest")){
                            listOfInterest.add(map);
                        }
                        if(jsonObject.getString("Student_Report_Comment_Category").equalsIgnoreCase("Headmaster Remark")){
                            listOfHeadMasterRemark.add(map);
                        }
                        if(jsonObject.getString("Student_Report_Comment_Category").equalsIgnoreCase("Teacher Remarks")){
                            listOfTeacherRemark.add(map);
                        }
                    }
                    // The placeholder is inserted at index 0 after the loop, so spinner position 0
                    // always means nothing was chosen; sendReport relies on this by only using
                    // positions above 0.
                    HashMap<String, String> hmAttitude = new HashMap<>();
                    hmAttitude.put("Student_Report_Comment_Category", "Attitude");
                    hmAttitude.put("Student_Report_Comment_Detail", strAttitude[0]);
                    hmAttitude.put("Positive_Negative_Comment", "");
                    listOfAttitude.add(0, hmAttitude);
                    // The spinner shows only the detail text; for catalog items Attitude "Polite"
                    // and "Rude", the list becomes the placeholder, "Polite", "Rude".
                    List<CharSequence> listAttitude = new ArrayList<CharSequence>();
                    for (HashMap<String,String>mp : listOfAttitude) {
                        CharSequence friendlyName = mp.get("Student_Report_Comment_Detail");
                        listAttitude.add(friendlyName);
                    }
                    // A new adapter replaces the one set in initUI, which resets the selection to
                    // position 0.
                    ArrayAdapter<CharSequence> adapterAttitude = new  ArrayAdapter<CharSequence>(getActivity(), R.layout.spinner_item, listAttitude);
                    adapterAttitude.setDropDownViewResource(R.layout.spinner_item);
                    spAttitude.setAdapter(adapterAttitude);
                    HashMap<String, String> hmConduct = new HashMap<>();
                    hmConduct.put("Student_Report_Comment_Category", "Conduct");
                    hmConduct.put("Student_Report_Comment_Detail", strConduct[0]);
                    hmConduct.put("Positive_Negative_Comment", "");
                    listOfConduct.add(0, hmConduct);
                    List<CharSequence> linstConduct = new ArrayList<CharSequence>();
                    for (HashMap<String,String>mp : listOfConduct) {
                        CharSequence friendlyName = mp.get("Student_Report_Comment_Detail");
                        linstConduct.add(friendlyName);
                    }
                    ArrayAdapter<CharSequence> adapterConduct = new  ArrayAdapter<CharSequence>(getActivity(), R.layout.spinner_item, linstConduct);
                    adapterConduct.setDropDownViewResource(R.layout.spinner_item);
                    spConduct.setAdapter(adapterConduct);
                    HashMap<String, String> hmInterest = new HashMap<>();
                    hmInterest.put("Student_Report_Comment_Category", "Interest");
                    hmInterest.put("Student_Report_Comment_Detail", strInterest[0]);
                    hmInterest.put("Positive_Negative_Comment", "");
                    listOfInterest.add(0, hmInterest);
                    List<CharSequence> listInterest = new ArrayList<CharSequence>();
                    for (HashMap<String,String>mp : listOfInterest) {
                        CharSequence friendlyName = mp.get("Student_Report_Comment_Detail");
                        listInterest.add(friendlyName);
                    }
                    ArrayAdapter<CharSequence> adapterInterest = new  ArrayAdapter<CharSequence>(getActivity(),R.layout.spinner_item, listInterest);
                    adapterInterest.setDropDownViewResource(R.layout.spinner_item);
                    spInterest.setAdapter(adapterInterest);
                    // Same pattern for teacher remarks: placeholder from strTeacher[0] at index 0,
                    // then the server remarks in response order.
                    HashMap<String, String> hmTeacherRemarks = new HashMap<>();
                    hmTeacherRemarks.put("Student_Report_Comment_Category", "Interest");
                    hmTeacherRemarks.put("Student_Report_Comment_Detail", strTeacher[0]);
                    hmTeacherRemarks.put("Positive_Negative_Comment", "");
                    listOfTeacherRemark.add(0, hmTeacherRemarks);
                    List<CharSequence> listTeacherRemarks = new ArrayList<CharSequence>();
                    for (HashMap<String,String>mp : listOfTeacherRemark) {
                        CharSequence friendlyName = mp.get("Student_Report_Comment_Detail");
                        listTeacherRemarks.add(friendlyName);
                    }
                    ArrayAdapter<CharSequence> adapterTeacherRemarks = new  ArrayAdapter<CharSequence>(getActivity(), R.layout.spinner_item, listTeacherRemarks);
                    adapterTeacherRemarks.setDropDownViewResource(R.layout.spinner_item);
                    spTeacherRemarks.setAdapter(adapterTeacherRemarks);
                }catch (Exception e) {
                    e.printStackTrace();
                    displayMessage(json);
                }
            }
        });
    }
    private void getDataForUser(){
        // Both requests start here; the catalog response fills the spinners and the detail
        // response fills the header, text fields and course rows, so they touch separate state.
        getData();

        Map<String, String> params = new HashMap<String, String>();
        // Built from the current term and both ids; for term 3, class "12" and student "45" it
        // ends in final_report_detail?term_id=3&class_id=12&student_id=45.
        params.put("url", Constant.URL + "student/final_report_detail?term_id="+schoolTermId+"&class_id="+classId+"&student_id="+studentId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onFailed(String errorMessage) {
            }
            @Override
            public void onSuccess(String json) {
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    // Only the first element of the array is used; an empty array throws and the
                    // catch shows the raw response.
                    JSONObject jsonObjectParent = jsonArray.getJSONObject(0);
                    // Every key is read with getString, which throws when a key is absent, so one
                    // missing field skips all of the screen updates below.
                    map.put("Final_Report_Identifier", jsonObjectParent.getString("Final_Report_Identifier"));
                    map.put("Student_Identifier", jsonObjectParent.getString("Student_Identifier"));
                    map.put("School_Term_Identifier", jsonObjectParent.getString("School_Term_Identifier"));
                    map.put("Classroom_Identifier", jsonObjectParent.getString("Classroom_Identifier"));
                    map.put("Class", jsonObjectParent.getString("Class"));
                    map.put("Classroom_Ranking", jsonObjectParent.getString("Classroom_Ranking"));
                    map.put("Grade_Level_Ranking", jsonObjectParent.getString("Grade_Level_Ranking"));
                    map.put("Total_Score", jsonObjectParent.getString("Total_Score"));
                    map.put("Created_Datetime", jsonObjectParent.getString("Created_Datetime"));
                    map.put("Created_By", jsonObjectParent.getString("Created_By"));
                    map.put("Total_Classroom_Students", jsonObjectParent.getString("Total_Classroom_Students"));
                    map.put("Total_Grade_Level_Students", jsonObjectParent.getString("Total_Grade_Level_Students"));
                    map.put("Comments", jsonObjectParent.getString("Comments"));
                    map.put("Signature", jsonObjectParent.getString("Signature"));
                    map.put("Report_Type", jsonObjectParent.getString("Report_Type"));
                    map.put("Assessment_Type", jsonObjectParent.getString("Assessment_Type"));
                    map.put("Student_Report_URL", jsonObjectParent.getString("Student_Report_URL"));
                    map.put("Head_Principal_Remark", jsonObjectParent.getString("Head_Principal_Remark"));
                    map.put("Conduct", jsonObjectParent.getString("Conduct"));
                    map.put("Attitude", jsonObjectParent.getString("Attitude"));
                    map.put("Interest", jsonObjectParent.getString("Interest"));
                    map.put("Calculated_Attendance", jsonObjectParent.getString("Calculated_Attendance"));
                    map.put("Student_Report_S3_URL", jsonObjectParent.getString("Student_Report_S3_URL"));
                    map.put("Average_Class_Score", jsonObjectParent.getString("Average_Class_Score"));
                    map.put("Student_Name", jsonObjectParent.getString("Student_Name"));
                    map.put("Term_Name", jsonObjectParent.getString("Term_Name"));
                    // Cleared before the course loop so a repeated response replaces the rows
                    // instead of adding to them.
                    listOfCourse.clear();
                    tvStudentName.setText(getString(R.string.name) + ": " + getText(map.get("Student_Name")));
                    tvClassroomName.setText(getString(R.string.classroom) + ": " + getText(map.get("Class")));
                    tvAttendance.setText(getString(R.string.attendance) + ": " + getText(map.get("Calculated_Attendance")));
                    tvOverallPosition.setText(getString(R.string.overall_position) + ": " + getText(map.get("Classroom_Ranking")));
                    // Created_Datetime is converted through Utils.getDateForAPP before display.
                    tvDate.setText(getString(R.string.date) + ": " + Utils.getDateForAPP(getText(map.get("Created_Datetime"))));
                    tvTerm.setText(getString(R.string.term) + ": " + getText(map.get("Term_Name")));
                    // The current comments are put into the editable fields, so a submit with no
                    // spinner choice sends the existing text back unchanged.
                    etConduct.setText(getText(map.get("Conduct")));
                    etAttitude.setText(getText(map.get("Attitude")));
                    etInterest.setText(getText(map.get("Interest")));
                    etOverallComments.setText(getText(map.get("Comments")));
                    // Courses is a nested array in the same first object; each element becomes one
                    // map in listOfCourse, in response order.
                    JSONArray jsonArrayCourse = jsonObjectParent.getJSONArray("Courses");
                    for(int j=0; j<jsonArrayCourse.length();j++){
                        JSONObject jsonObjectCourse = jsonArrayCourse.getJSONObject(j);
                        HashMap<String, String> hm = new HashMap<>();
                        hm.put("Student_Final_Report_Line_Item_Identifier", jsonObjectCourse.getString("Student_Final_Report_Line_Item_Identifier"));
                        hm.put("Course_Identifier", jsonObjectCourse.getString("Course_Identifier"));
                        hm.put("Calculated_Subject_Position", jsonObjectCourse.getString("Calculated_Subject_Position"));
                        hm.put("Calculated_Classroom_Score", jsonObjectCourse.getString("Calculated_Classroom_Score"));
                        hm.put("Calculated_Examination_Score", jsonObjectCourse.getString("Calculated_Examination_Score"));
                        hm.put("Calculated_Total_Marks", jsonObjectCourse.getString("Calculated_Total_Marks"));
                        hm.put("Calculated_Letter_Grade", jsonObjectCourse.getString("Calculated_Letter_Grade"));
                        hm.put("Calculated_Class_Average", jsonObjectCourse.getString("Calculated_Class_Average"));
                        hm.put("Teacher_Remark", jsonObjectCourse.getString("Teacher_Remark"));
                        hm.put("Teacher_Name", jsonObjectCourse.getString("Teacher_Name"));
                        hm.put("Created_By", jsonObjectCourse.getString("Created_By"));
                        hm.put("Created_Datetime", jsonObjectCourse.getString("Created_Datetime"));
                        hm.put("Course_Name", jsonObjectCourse.getString("Course_Name"));
                        hm.put("National_Grade_Score", jsonObjectCourse.getString("National_Grade_Score"));
                        listOfCourse.add(hm);
                    }
                    // Rows are built only after the whole course array has been read, so a parse
                    // error leaves the previous rows in place.
                    setData();
                }catch (Exception e) {
                    e.printStackTrace();
                    displayMessage(json);
                }
            }
        });
    }
    private void setData() {
        // Removing old rows first keeps the container in step with listOfCourse on every reload,
        // including the empty case below.
        llItems.removeAllViews();
        if (listOfCourse.size() == 0) {
            return;
        }

        getActivity().getLayoutInflater();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfCourse.size(); i++) {
            HashMap<String, String> hm = listOfCourse.get(i);
            // Inflated with a null parent, so each row is a separate view added to llItems at the
            // end of the loop.
            final View convertView = inflater.inflate(R.layout.rowfinalreportdetails,
                    null);
            TextView tvSubjectName = (TextView) convertView.findViewById(R.id.tvsubjectname);
            TextView tvClassTotal = (TextView) convertView.findViewById(R.id.tvclasstotal);
            TextView tvExamTotal = (TextView) convertView.findViewById(R.id.tvexamtotal);
            TextView tvTotalMarks = (TextView) convertView.findViewById(R.id.tvtotalmarks);
            TextView tvGrade = (TextView) convertView.findViewById(R.id.tvgrade);
            tvSubjectName.setText(getTextDesk(hm.get("Course_Name")));
            tvClassTotal.setText(getTextDesk(hm.get("Calculated_Classroom_Score")));
            tvExamTotal.setText(getTextDesk(hm.get("Calculated_Examination_Score")));
            tvTotalMarks.setText(getTextDesk(hm.get("Calculated_Total_Marks")));
            tvGrade.setText(getTextDesk(hm.get("Calculated_Letter_Grade")));
            // The row index is stored as the tag and read back on click, so the click looks up the
            // course in listOfCourse at that time.
            convertView.setTag(i);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If the list was reloaded since the row was built, setData has also rebuilt
                    // the rows, so the tag still matches the list.
                    int target = (Integer) convertView.getTag();
                    HashMap<String, String> hmContacts = listOfCourse.get(target);
                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    // An earlier dialog with the same "dialog" tag is removed in the same
                    // transaction, so at most one details dialog is shown.
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    // Adding the transaction to the back stack lets the back button close the
                    // dialog.
                    ft.addToBackStack(null);
                    FinalReportDetailsDialog finalReportDetailsDialog = FinalReportDetailsDialog.newInstance();
                    // The course map is handed over through a static field of the dialog class
                    // before show is called, not through arguments.
                    FinalReportDetailsDialog.hashMap = hmContacts;
                    // Sets this fragment as the target with request code 10.
                    finalReportDetailsDialog.setTargetFragment(SingleStudentRecordFragment.this, 10);
                    finalReportDetailsDialog.show(ft, "dialog");
                }
            });
            llItems.addView(convertView);
        }
    }

    private void sendReport (){
        try {
            JSONArray jsonArrayNew=new JSONArray();

            JSONObject jsonObjectParent = new JSONObject();
            // The identifier comes from the loaded header; before a successful detail load map.get
            // returns null, parseInt throws, and the catch ends the method without sending
            // anything.
            jsonObjectParent.put("Final_Report_Identifier", Integer.parseInt(map.get("Final_Report_Identifier")));
            String strAttitude=etAttitude.getText().toString().trim();
            String strConduct=etConduct.getText().toString().trim();
            String strInterest=etInterest.getText().toString().trim();
            String strTeacherComment=etOverallComments.getText().toString().trim();
            // A selected preset comment comes first; typed text is appended as an additional comment
            if(spAttitude.getSelectedItemPosition()>0){
                // For Attitude "Polite" with typed text "helps others", the result is "Polite",
                // then the additional_attidude_comment string, then "helps others"; with nothing
                // typed it is just "Polite".
                String strSelected=spAttitude.getSelectedItem().toString();
                if(strAttitude.length()>0){
                    strAttitude=strSelected+getString(R.string.additional_attidude_comment)+strAttitude;
                }else{
                    strAttitude=strSelected;
                }
            }
            if(spConduct.getSelectedItemPosition()>0){
                String strSelected=spConduct.getSelectedItem().toString();
                if(strConduct.length()>0){
                    strConduct=strSelected+getString(R.string.additional_conduct_comment)+strConduct;
                }else{
                    strConduct=strSelected;
                }
            }
            if(spInterest.getSelectedItemPosition()>0){
                String strSelected=spInterest.getSelectedItem().toString();
                if(strInterest.length()>0){
                    strInterest=strSelected+getString(R.string.additional_interest_comment)+strInterest;
                }else{
                    strInterest=strSelected;
                }
            }
            // The overall comments field is combined with the teacher remark spinner the same way
            // and sent as Teacher_Remark.
            if(spTeacherRemarks.getSelectedItemPosition()>0){
                String strSelected=spTeacherRemarks.getSelectedItem().toString();
                if(strTeacherComment.length()>0){
                    strTeacherComment=strSelected+getString(R.string.additional_teacher_comment)+strTeacherComment;
                }else{
                    strTeacherComment=strSelected;
                }
            }
            jsonObjectParent.put("Teacher_Remark", strTeacherComment);
            jsonObjectParent.put("Conduct", strConduct);
            jsonObjectParent.put("Attitude", strAttitude);
            jsonObjectParent.put("Interest", strInterest);
            // The current user name from preferences is sent as Updated_By.
            jsonObjectParent.put("Updated_By", pref.getName());
            // The server receives a JSON array holding this single object; Final_Report_Identifier
            // goes as a number, e.g. "17" becomes 17.
            jsonArrayNew.put(jsonObjectParent);
            Log.d("Test Json", jsonArrayNew.toString());
            Map<String, String> params = new HashMap<String, String>();
            params.put("url", Constant.URL + "student/final_report_comments");
            // The body travels in the params map next to the URL; ParseController is given PUT for
            // this request.
            params.put("body", jsonArrayNew.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new
                    ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String json) {
                            displaySuccessAlert(json);
                            // After the success alert, popping the back stack returns to the
                            // previous screen.
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        @Override
                        public void onFailed(String errorMessage) {
                            displayErrorAlert(errorMessage);
                        }
                    });
        }catch(Exception e){
            // JSON or parse errors while building the body are only printed, so a failed submit
            // shows no message.
            e.printStackTrace();
        }
    }

}
