package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.ReviewEmployeeAssessmentDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.Employee;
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

public class ReviewEmployeeAssessment extends BaseFragment{
    private AutoCompleteTextView spBranch, spClassroom, spSchoolTerm, spSubject, spEmployee;
    private ArrayList<HashMap<String, String>> listOfEvaluation = new ArrayList<>();
    private HashMap<String, ArrayList<HashMap<String,String>>> mapAssessmentItems = new HashMap<>();
    private ArrayList<HashMap<String,String>> listOfSchoolTerm = new ArrayList<>(), listofClassRoom=new ArrayList<>(),
            masterListOfClasses = new ArrayList<>(), listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch),
            listofEmployee = new ArrayList<>(),masterListofEmployee = new ArrayList<>();
    private ArrayList<Course> listOfCourse=new ArrayList<>();
    private List<String> listSchoolTerm = new ArrayList<>(),listClassroom= new ArrayList<>(),listBranch = new ArrayList<String>(SchoolBranch.listBranch),
            listCourse=new ArrayList<>(),listEmployee = new ArrayList<>(), selectedEmp = new ArrayList<>(),selectedPdfs = new ArrayList<>(), selectedPdfIDs = new ArrayList<>();
    private LinearLayout llayout;
    private EditText edtStartDate,edtEndDate;
    private TextView tvGenerate,tvSend,tvExport;
    private RelativeLayout relBranch;
    private UserPreference pref;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.employeeassessment_review, container, false);
        setTitle(getString(R.string.review_emp_assessment));
        pref = new UserPreference(getActivity());
        initUI(rootView);
        setTerm();
        getClassroom(pref.getClassroomCache());
        getSubject();
        setBranch();
        getEmployee();
        return rootView;
    }
    private void initUI(View v){
        spBranch = (AutoCompleteTextView) v.findViewById(R.id.spbranch);
        spClassroom = (AutoCompleteTextView) v.findViewById(R.id.spclassroom);
        spSchoolTerm = (AutoCompleteTextView) v.findViewById(R.id.spterm);
        spSubject = (AutoCompleteTextView) v.findViewById(R.id.spcourse);
        spEmployee = (AutoCompleteTextView)v.findViewById(R.id.spemployee);
        relBranch = (RelativeLayout)v.findViewById(R.id.relbranch);
        llayout = (LinearLayout)v.findViewById(R.id.llayout);
        edtStartDate = (EditText)v.findViewById(R.id.etstartdate);
        edtEndDate = (EditText)v.findViewById(R.id.etenddate);
        tvGenerate = (TextView)v.findViewById(R.id.tvgenerate);
        tvSend = (TextView)v.findViewById(R.id.tvsend);
        tvExport = (TextView)v.findViewById(R.id.tvexport);
        tvGenerate.setPaintFlags(tvGenerate.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvSend.setPaintFlags(tvSend.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvExport.setPaintFlags(tvExport.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        ImageView imgBranch = (ImageView)v.findViewById(R.id.imgbranch);
        ImageView imgClassroom = (ImageView)v.findViewById(R.id.imgclassroom);
        ImageView imgTerm = (ImageView)v.findViewById(R.id.imgterm);
        ImageView imgCourse = (ImageView)v.findViewById(R.id.imgcourse);
        ImageView imgEmployee = (ImageView)v.findViewById(R.id.imgemployee);
        setDropdownFilter(spBranch,imgBranch,listBranch);
        setDropdownFilter(spClassroom,imgClassroom,listClassroom);
        setDropdownFilter(spSchoolTerm,imgTerm,listSchoolTerm);
        setDropdownFilter(spSubject,imgCourse,listCourse);
        setDropdownFilter(spEmployee,imgEmployee,listEmployee);

        v.findViewById(R.id.imgstartdate).setOnClickListener(mShowGDatePicker);
        v.findViewById(R.id.imgenddate).setOnClickListener(mShowGDatePicker);
        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String startdate = edtStartDate.getText().toString();
                String enddate = edtEndDate.getText().toString();
                if (!listSchoolTerm.contains(spSchoolTerm.getText().toString())){
                    Utils.showToast(getActivity(),getString(R.string.select_school_term));
                }else if (!Utils.chkUIDateIsValid(startdate)){
                    Utils.showToast(getActivity(),getString(R.string.invalid_date) + " : Start Date");
                }else if (!Utils.chkUIDateIsValid(enddate)){
                    Utils.showToast(getActivity(),getString(R.string.invalid_date) + " : End Date");
                }else if (Utils.isEndDateBefore(startdate,enddate)){
                    Utils.showToast(getActivity(),getString(R.string.date_order_check));
                }else {
                   getData();
                }
            }
        });
        tvGenerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pref.getPERMISSION_GENERATEEMPLOYEEEVALUATION()) {
                    if (listOfEvaluation.size() > 0)
                    selectEmployeeDialog();
                    else Utils.showToast(getActivity(), getString(R.string.fail_record));
                }else Utils.showToast(getActivity(),getString(R.string.permissionmsg));
            }
        });
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pref.getPERMISSION_SENDEMPLOYEEEVALUATIION()) {
                    if (listOfEvaluation.size() > 0) {
                        selectedPdfIDs.clear();
                        selectedPdfs.clear();
                        sendEmployeeDialog("Send");
                    }else Utils.showToast(getActivity(),getString(R.string.fail_record));
                }else Utils.showToast(getActivity(),getString(R.string.permissionmsg));
            }
        });
        tvExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pref.getPERMISSION_EXPORTEMPLOYEEEVALUATION()) {
                    if (listOfEvaluation.size() > 0) {
                        selectedPdfIDs.clear();
                        selectedPdfs.clear();
                        sendEmployeeDialog("Export");
                    }else Utils.showToast(getActivity(),getString(R.string.fail_record));
                }else Utils.showToast(getActivity(),getString(R.string.permissionmsg));
            }
        });

    }
    private void setTerm(){
        listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
        listSchoolTerm.clear();
        for (HashMap<String, String> hashMap : listOfSchoolTerm) {
            listSchoolTerm.add(hashMap.get("Term_Name"));
        }
        if (SchoolTerm.currentTermIndex>-1){
            spSchoolTerm.setText(listSchoolTerm.get(SchoolTerm.currentTermIndex));
        }
        spSchoolTerm.setAdapter(spinnerAdap2(listSchoolTerm));
    }
    private void getClassroom(String classlist){
        try {
            masterListOfClasses.clear();
            listClassroom.clear();
            JSONArray jsonArray = new JSONArray(classlist);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> hashmap = new HashMap<>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    hashmap.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
                    hashmap.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
                    hashmap.put("Branch_Identifier",jsonObject.getString("Branch_Identifier"));
                    masterListOfClasses.add(hashmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            masterListOfClasses = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClasses));
            setClassroom();
        }
    }
    private void setClassroom() {
        listClassroom.clear();
        listofClassRoom.clear();
        if (masterListOfClasses != null && masterListOfClasses.size() != 0) {
            Collections.sort(masterListOfClasses, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> item1, HashMap<String, String> item2) {
                    return item1.get("Classroom_Name").toLowerCase().trim().compareTo(item2.get("Classroom_Name").toLowerCase().trim());
                }
            });
            for (HashMap<String, String> HashMap : masterListOfClasses) {
                listClassroom.add(HashMap.get("Classroom_Name"));
                listofClassRoom.add(HashMap);
            }
            spClassroom.setAdapter(spinnerAdap2(listClassroom));
            spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                }
            });
        }
    }
    private void setBranch(){
        if (listOfBranch.size()>0) {
            try {
                spBranch.setAdapter(spinnerAdap2(listBranch));
                if (listBranch.size() == 1)spBranch.setText(listBranch.get(0));
                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String strBranch = spBranch.getText().toString();
                        if (listBranch.contains(strBranch)) {
                            setClassroomBranch(listOfBranch.get(listBranch.indexOf(strBranch)).get("Branch_Identifier"));
                            setEmployeeBranch(listOfBranch.get(listBranch.indexOf(strBranch)).get("Branch_Identifier"));
                        }
                    }
                });

                spBranch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (editable.toString().trim().length()==0){
                            listofClassRoom = new ArrayList<>(masterListOfClasses);
                            listClassroom.clear();
                            for (HashMap<String, String> hashmap : listofClassRoom) {
                                listClassroom.add(hashmap.get("Classroom_Name"));
                            }
                            spClassroom.setAdapter(spinnerAdap2(listClassroom));

                            listofEmployee = new ArrayList<>(Employee.listofEmployee);
                            listEmployee.clear();
                            for (HashMap<String, String> hashmap : listofEmployee) {
                                listEmployee.add(hashmap.get("Frist_Name")+ " " + hashmap.get("Last_Name"));
                            }
                            spEmployee.setAdapter(spinnerAdap2(listEmployee));
                        }
                    }
                });
            }catch (Exception e){e.printStackTrace();}
        }else relBranch.setVisibility(View.GONE);
    }
    private void setClassroomBranch(String branch){
        listofClassRoom.clear();
        listClassroom.clear();
        for (HashMap<String, String> hashmap : masterListOfClasses) {
            if (branch.equalsIgnoreCase(hashmap.get("Branch_Identifier"))){
                listofClassRoom.add(hashmap);
            }
        }
        for (HashMap<String, String> HashMap : listofClassRoom) {
            listClassroom.add(HashMap.get("Classroom_Name"));
        }
        spClassroom.setAdapter(spinnerAdap2(listClassroom));
    }
    private void setEmployeeBranch(String branch){
        listofEmployee.clear();
        listEmployee.clear();
        for (HashMap<String, String> hashmap : masterListofEmployee) {
            if (branch.equalsIgnoreCase(hashmap.get("Branch_Identifier"))){
                listofEmployee.add(hashmap);
            }
        }
        for (HashMap<String, String> hashmap : listofEmployee) {
            listEmployee.add(hashmap.get("Frist_Name")+ " " + hashmap.get("Last_Name"));
        }
        spEmployee.setAdapter(spinnerAdap2(listEmployee));
    }
    private void getSubject() {
        try {
            JSONArray jsonArray1 = new JSONArray(pref.getCOURSECACHE());
            if (jsonArray1.length() > 0) {
                for (int i = 0; i < jsonArray1.length(); i++) {
                    JSONObject jsonObject = jsonArray1.getJSONObject(i);
                    Course course = new Course();
                    course.setName(jsonObject.optString("Name"));
                    course.setCourse_Identifier(jsonObject.optInt("Course_Identifier"));
                    course.setCreated_By(jsonObject.optString("Created_By"));
                    course.setCreated_Datetime(jsonObject.optString("Created_Datetime"));
                    course.setUpdated_By(jsonObject.optString("Updated_By"));
                    course.setTeacher_Identifier(jsonObject.optInt("Teacher_Identifier"));
                    course.setSchool_Identifier(jsonObject.optInt("School_Identifier"));
                    listOfCourse.add(course);
                }
            }
        } catch (Exception e) {e.printStackTrace();}finally {setSpSubject();}
    }
    private void setSpSubject() {
        listCourse.clear();
        Collections.sort(listOfCourse, new Comparator<Course>() {
            public int compare(Course item1, Course item2) {
                return item1.getName().toLowerCase().trim().compareTo(item2.getName().toLowerCase().trim());
            }
        });
        for (Course course : listOfCourse) {
            listCourse.add(course.getName());
        }
        spSubject.setAdapter(spinnerAdap2(listCourse));
        spSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
            }
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
    }
    private void getEmployee(){
        masterListofEmployee = new ArrayList<>(Employee.filterBranch(listOfBranch));
        listofEmployee = new ArrayList<>(Employee.listofEmployee);
        setEmployee();
    }
    private void setEmployee(){
        listEmployee.clear();
        for (HashMap<String, String> hashMap : listofEmployee) {
            listEmployee.add(hashMap.get("Frist_Name")+ " " + hashMap.get("Last_Name"));
        }
        spEmployee.setAdapter(spinnerAdap2(listEmployee));
    }
    private void getData() {
        llayout.removeAllViews();
        listOfEvaluation.clear();
        mapAssessmentItems.clear();
        String strEmployee = spEmployee.getText().toString(),
                strTerm = spSchoolTerm.getText().toString(),strClassroom = spClassroom.getText().toString(),
                strCourse = spSubject.getText().toString(),
                strStartDate = edtStartDate.getText().toString(),strEndDate = edtEndDate.getText().toString();
        String url = "employee_assessment?start_date=" + Utils.sendDateToApi(strStartDate)
                + "&end_date="+Utils.sendDateToApi(strEndDate);
        if (getText(strEmployee).length() > 0 && listEmployee.contains(strEmployee)) {
            if (listofEmployee.get(listEmployee.indexOf(strEmployee)).get("Staff_Teacher").equalsIgnoreCase("Teacher")) {
                url+= "&teacher_id="+listofEmployee.get(listEmployee.indexOf(strEmployee)).get("Teacher_Identifier");
            } else url+= "&staff_id="+listofEmployee.get(listEmployee.indexOf(strEmployee)).get("Staff_Identifier");
        }
        if (strTerm.trim().length() > 0) {
            url += "&term_id=" + listOfSchoolTerm.get(listSchoolTerm.indexOf(strTerm)).get("School_Term_Identifier");
        }
        if (strClassroom.trim().length() > 0 && listClassroom.contains(strClassroom)) {
            url += "&class_id=" + listofClassRoom.get(listClassroom.indexOf(strClassroom)).get("Classroom_Identifier");
        }
        if (strCourse.trim().length() > 0 && listCourse.contains(strCourse)) {
            url += "&course_id=" + listOfCourse.get(listCourse.indexOf(strCourse)).getCourse_Identifier();
        }
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("url", Constant.URL + url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String strResponse) {
                try {
                    JSONArray array = new JSONArray(strResponse);
                    for (int i = 0; i < array.length(); i++) {
                        HashMap<String, String> hashmap = new HashMap<>();
                        JSONObject jObj = array.getJSONObject(i);
                        hashmap.put("Employee_Development_Assessment_Identifier",
                                jObj.getString("Employee_Development_Assessment_Identifier"));
                        hashmap.put("Strand",jObj.getString("Strand"));
                        hashmap.put("Sub_Strand",jObj.getString("Sub_Strand"));
                        hashmap.put("Assessment_Date",jObj.getString("Assessment_Date"));
                        hashmap.put("Assessor_Comment",jObj.getString("Assessor_Comment"));
                        hashmap.put("School_Term_Identifier",jObj.getString("School_Term_Identifier"));
                        hashmap.put("Course_Identifier",jObj.getString("Course_Identifier"));
                        hashmap.put("Classroom_Identifier",jObj.getString("Classroom_Identifier"));
                        hashmap.put("Evaluation_Type_Identifier",jObj.getString("Evaluation_Type_Identifier"));
                        hashmap.put("Evaluation_Type_Name",jObj.getString("Evaluation_Type_Name"));
                        hashmap.put("Term_Name",jObj.getString("Term_Name"));
                        hashmap.put("Classroom_Name",jObj.getString("Classroom_Name"));
                        hashmap.put("Course_Name",jObj.getString("Course_Name"));
                        hashmap.put("Total_Rating_Option_Value",jObj.getString("Total_Rating_Option_Value"));
                        hashmap.put("Total_Percentage_Value",jObj.getString("Total_Percentage_Value"));
                        hashmap.put("Employee_Assessment_URL",jObj.getString("Employee_Assessment_URL"));
                        hashmap.put("Start_Date",jObj.getString("Start_Date"));
                        hashmap.put("End_Date",jObj.getString("End_Date"));

                        if (jObj.getJSONArray("Teachers").length()>0) {
                            JSONArray jTeachers = jObj.getJSONArray("Teachers");
                            hashmap.put("Teacher_Identifier", jTeachers.getJSONObject(0).getString("Teacher_Identifier"));
                            hashmap.put("Person_Identifier", jTeachers.getJSONObject(0).getJSONObject("Person").getString("Person_Identifier"));
                            hashmap.put("Frist_Name", jTeachers.getJSONObject(0).getJSONObject("Person").getString("Frist_Name"));
                            hashmap.put("Middle_Name", jTeachers.getJSONObject(0).getJSONObject("Person").getString("Middle_Name"));
                            hashmap.put("Last_Name", jTeachers.getJSONObject(0).getJSONObject("Person").getString("Last_Name"));
                        }else if (jObj.getJSONArray("Staffs").length()>0){
                            JSONArray jStaffs = jObj.getJSONArray("Staffs");
                            hashmap.put("Staff_Identifier",jStaffs.getJSONObject(0).getString("Staff_Identifier"));
                            hashmap.put("Person_Identifier", jStaffs.getJSONObject(0).getJSONObject("Person").getString("Person_Identifier"));
                            hashmap.put("Frist_Name", jStaffs.getJSONObject(0).getJSONObject("Person").getString("Frist_Name"));
                            hashmap.put("Middle_Name", jStaffs.getJSONObject(0).getJSONObject("Person").getString("Middle_Name"));
                            hashmap.put("Last_Name", jStaffs.getJSONObject(0).getJSONObject("Person").getString("Last_Name"));
                        }

                        JSONArray jItems = jObj.getJSONArray("Employee_Development_Assessment_Line_Items");
                        ArrayList<HashMap<String, String>> itemList = new ArrayList<>();
                        for (int a = 0; a<jItems.length();a++){
                            HashMap<String, String> item = new HashMap<>();
                            JSONObject item1 = jItems.getJSONObject(a);
                            item.put("Employee_Development_Assessment_Line_Item_Identifier",
                                    item1.getString("Employee_Development_Assessment_Line_Item_Identifier"));
                            item.put("Category_Name",item1.getString("Category_Name"));
                            item.put("Employee_Development_Assessment_List_Name",item1.getString("Employee_Development_Assessment_List_Name"));
                            item.put("Rating_Option_Name",item1.getString("Rating_Option_Name"));
                            item.put("Rating_Option_Code",item1.getString("Rating_Option_Code"));
                            item.put("Rating_Option_Weight",item1.getString("Rating_Option_Weight"));
                            item.put("Comments",item1.getString("Comments"));
                            itemList.add(item);
                        }
                        mapAssessmentItems.put(hashmap.get("Employee_Development_Assessment_Identifier"),itemList);
                        listOfEvaluation.add(hashmap);
                    }
                    if (listOfEvaluation.size()>0) setData();
                }catch (Exception e){displaySuccessAlert(strResponse); e.printStackTrace();}
            }
            @Override
            public void onFailed(String strResponse) {
                displayErrorAlert(strResponse);
            }
        });
    }
    private void setData() {
        llayout.removeAllViews();
        LayoutInflater infalInflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfEvaluation.size(); i++) {
            final View childView = infalInflater.inflate(R.layout.rowemployeeassessment_review, llayout, false);
            childView.setTag(i);
            HashMap<String,String> map = listOfEvaluation.get(i);
            TextView tvEmployee = (TextView) childView.findViewById(R.id.tvemployee),
                    tvEvType = (TextView) childView.findViewById(R.id.tvevaluation),
                    tvClass = (TextView) childView.findViewById(R.id.tvclassroom),
                    tvSub = (TextView) childView.findViewById(R.id.tvsubject),
                    tvStrand = (TextView) childView.findViewById(R.id.tvstrand),
                    tvDate = (TextView) childView.findViewById(R.id.tvdate);
            ImageView imgPDF = (ImageView) childView.findViewById(R.id.imgpdf);
            tvEmployee.setText(map.get("Frist_Name") + " " + getText(map.get("Middle_Name"))
                    + " " + map.get("Last_Name"));
            tvEmployee.setPaintFlags(tvEmployee.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
            tvEvType.setText(getText(map.get("Evaluation_Type_Name")));
            tvClass.setText(getText(map.get("Classroom_Name")));
            tvSub.setText(getText(map.get("Course_Name")));
            tvDate.setText(Utils.getDateForAPP(map.get("Assessment_Date")));
            tvStrand.setText(getText(map.get("Strand")));
            if (i % 2 == 1) {
                childView.setBackgroundColor(getResources().getColor(R.color.light_gray));
            }
            if (getText(map.get("Employee_Assessment_URL")).trim().length()>0){
                imgPDF.setVisibility(View.VISIBLE);
            }
            imgPDF.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) childView.getTag();
                    HashMap<String,String> hashMap = listOfEvaluation.get(pos);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(hashMap.get("Employee_Assessment_URL")));
                    startActivity(browserIntent);
                }
            });
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pref.getPERMISSION_UPDATEEMPLOYEEEVALUATION()) {
                        int pos = (int) childView.getTag();
                        HashMap<String, String> hashMap = listOfEvaluation.get(pos);
                        ArrayList<HashMap<String, String>> list = mapAssessmentItems.get(hashMap.get("Employee_Development_Assessment_Identifier"));
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) ft.remove(prev);
                        ft.addToBackStack(null);
                        ReviewEmployeeAssessmentDialog dialogFragment = ReviewEmployeeAssessmentDialog.newInstance();
                        ReviewEmployeeAssessmentDialog.hashMap = hashMap;
                        ReviewEmployeeAssessmentDialog.itemList = list;
                        dialogFragment.setTargetFragment(ReviewEmployeeAssessment.this, 12);
                        dialogFragment.show(ft, "bill details");
                    }
                }
            });
            llayout.addView(childView);
        }
    }
    private void sendEmployeeDialog(final String strExportSend) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialogstudentnotificationsettings);
        final LinearLayout linearLayout = (LinearLayout)dialog.findViewById(R.id.llayout);
        final CheckedTextView chkSelectAll = (CheckedTextView)dialog.findViewById(R.id.chkselectall);
        RadioButton rbStudent = (RadioButton)dialog.findViewById(R.id.rbstudent),
                rbClassroom = (RadioButton)dialog.findViewById(R.id.rbclassroom);
        SegmentedGroup segmentedGroup = (SegmentedGroup)dialog.findViewById(R.id.segmented);
        final Button btnDone = (Button)dialog.findViewById(R.id.btndone);
        if (strExportSend.equalsIgnoreCase("Send")) btnDone.setText(getString(R.string.send));else btnDone.setText(getString(R.string.export));
        rbClassroom.setVisibility(View.GONE);
        segmentedGroup.setWeightSum(1);
        rbStudent.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        rbStudent.setText(getString(R.string.select_employee));

        dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (strExportSend.equalsIgnoreCase("Send")) sendPdf(); else export();
            }
        });
        chkSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkSelectAll.isChecked()) {
                    chkSelectAll.setChecked(false);
                } else {
                    chkSelectAll.setChecked(true);
                }
                if (chkSelectAll.isChecked()) {
                    selectAllSendEmp(linearLayout);
                } else {
                    selectedPdfIDs.clear();
                    selectedPdfs.clear();
                    setSendEmp(linearLayout);
                }
            }
        });
        setSendEmp(linearLayout);
        dialog.show();
    }
    private void selectEmployeeDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialogstudentnotificationsettings);
        final LinearLayout linearLayout = (LinearLayout)dialog.findViewById(R.id.llayout);
        final CheckedTextView chkSelectAll = (CheckedTextView)dialog.findViewById(R.id.chkselectall);
        RadioButton rbStudent = (RadioButton)dialog.findViewById(R.id.rbstudent),
                rbClassroom = (RadioButton)dialog.findViewById(R.id.rbclassroom);
        SegmentedGroup segmentedGroup = (SegmentedGroup)dialog.findViewById(R.id.segmented);
        final Button btnDone = (Button)dialog.findViewById(R.id.btndone);
        btnDone.setText(getString(R.string.generate));
        rbClassroom.setVisibility(View.GONE);
        segmentedGroup.setWeightSum(1);
        rbStudent.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        rbStudent.setText(getString(R.string.select_employee));

        dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedEmp.size()==0){
                    Utils.showToast(getActivity(),getString(R.string.select_at_least_employee));
                }else {
                    dialog.dismiss();
                    generateLink();
                }
            }
        });
        chkSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkSelectAll.isChecked()) {
                    chkSelectAll.setChecked(false);
                } else {
                    chkSelectAll.setChecked(true);
                }
                if (chkSelectAll.isChecked()) {
                    selectAllEmp(linearLayout);
                } else {
                    selectedEmp.clear();
                    setEmpList(linearLayout);
                }
            }
        });
        setEmpList(linearLayout);
        dialog.show();
    }
    private void selectAllEmp(final LinearLayout linearLayout) {
        selectedEmp.clear();
        for (HashMap<String,String> hashMap : listOfEvaluation) {
            selectedEmp.add(hashMap.get("Employee_Development_Assessment_Identifier"));
        }
        setEmpList(linearLayout);
    }
    private void selectAllSendEmp(final LinearLayout linearLayout) {
        selectedPdfs.clear();
        selectedPdfIDs.clear();
        for (HashMap<String,String> hashMap : listOfEvaluation) {
            if (getText(hashMap.get("Employee_Assessment_URL")).trim().length()>0) {
                selectedPdfs.add(hashMap.get("Employee_Assessment_URL"));
                selectedPdfIDs.add(hashMap.get("Employee_Development_Assessment_Identifier"));
            }
        }
        setSendEmp(linearLayout);
    }
    private void setEmpList(final LinearLayout llay) {
        llay.removeAllViews();
        LayoutInflater infalInflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfEvaluation.size(); i++) {
            final View childView = infalInflater.inflate(R.layout.row_checked_textview, llay, false);
            childView.setTag(i);
            HashMap<String,String> map = listOfEvaluation.get(i);
            String strTemp = map.get("Frist_Name") + " " + getText(map.get("Middle_Name"))
                    + " " + map.get("Last_Name");
            final CheckedTextView chks = (CheckedTextView)childView.findViewById(R.id.chktext);
            chks.setText(strTemp);
            if (selectedEmp.contains(map.get("Employee_Development_Assessment_Identifier"))) {
                chks.setChecked(true);
            }
            chks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) childView.getTag();
                    HashMap<String,String> hashMap = listOfEvaluation.get(pos);
                    if (chks.isChecked()) {
                        chks.setChecked(false);
                    } else {
                        chks.setChecked(true);
                    }
                    if (chks.isChecked()) {
                        if (!selectedEmp.contains(hashMap.get("Employee_Development_Assessment_Identifier"))) {
                            selectedEmp.add(hashMap.get("Employee_Development_Assessment_Identifier"));
                        }
                    } else {
                        selectedEmp.remove(hashMap.get("Employee_Development_Assessment_Identifier"));
                    }
                }
            });
            llay.addView(childView);
        }
    }
    private void setSendEmp(final LinearLayout llay) {
        llay.removeAllViews();
        LayoutInflater infalInflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfEvaluation.size(); i++) {
            HashMap<String,String> map = listOfEvaluation.get(i);
            if (getText(map.get("Employee_Assessment_URL")).trim().length() > 0) {
                final View childView = infalInflater.inflate(R.layout.row_checked_textview, llay, false);
                childView.setTag(i);
                String strTemp = map.get("Frist_Name") + " " + getText(map.get("Middle_Name"))
                        + " " + map.get("Last_Name");
                final CheckedTextView chks = (CheckedTextView) childView.findViewById(R.id.chktext);
                chks.setText(strTemp);
                if (selectedPdfs.contains(map.get("Employee_Assessment_URL"))) {
                    chks.setChecked(true);
                }
                chks.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int) childView.getTag();
                        HashMap<String, String> hashMap = listOfEvaluation.get(pos);
                        if (chks.isChecked()) {
                            chks.setChecked(false);
                        } else {
                            chks.setChecked(true);
                        }
                        if (chks.isChecked()) {
                            if (!selectedPdfs.contains(hashMap.get("Employee_Assessment_URL"))) {
                                selectedPdfs.add(hashMap.get("Employee_Assessment_URL"));
                                selectedPdfIDs.add(hashMap.get("Employee_Development_Assessment_Identifier"));
                            }
                        } else {
                            selectedPdfs.remove(hashMap.get("Employee_Assessment_URL"));
                            selectedPdfIDs.remove(hashMap.get("Employee_Development_Assessment_Identifier"));
                        }
                    }
                });
                llay.addView(childView);
            }
        }
    }
    private void generateLink(){
        try {
            JSONObject object = new JSONObject();
            object.put("Grade_Level","Nursery");
            object.put("School_Identifier",Integer.valueOf(pref.getSchoolId()));
            JSONArray array = new JSONArray();
            for (String s : selectedEmp){
                for (int a = 0;a < listOfEvaluation.size();a++){
                    HashMap<String, String> map = listOfEvaluation.get(a);
                    if (getText(map.get("Employee_Development_Assessment_Identifier")).equalsIgnoreCase(s)){
                        JSONObject obj = new JSONObject();
                        obj.put("Employee_Development_Assessment_Identifier",Integer.valueOf(map.get("Employee_Development_Assessment_Identifier")));
                        if (map.containsKey("Teacher_Identifier"))
                            obj.put("Teacher_Identifier",Integer.valueOf(map.get("Teacher_Identifier")));
                        else obj.put("Staff_Identifier",Integer.valueOf(map.get("Staff_Identifier")));
                        obj.put("Type",map.get("Evaluation_Type_Name"));
                        obj.put("Start_Date",map.get("Start_Date"));
                        obj.put("End_Date",map.get("End_Date"));
                        array.put(obj);
                    }
                }
            }
            object.put("Employee_Ids",array);
            object.put("Activity_Log_Data",
                    userActivityLog(pref.getUserId(), "Staff/Teacher Management", "Generate Assessment Pdf"));
            HashMap<String, String> hashmap = new HashMap<>();
            hashmap.put("url", Constant.URL + "employee/generate_assessment");
            hashmap.put("body", object.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, hashmap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String strResponse) {
                    displaySuccessAlert(strResponse);
                    getData();
                }

                @Override
                public void onFailed(String strResponse) {

                }
            });
        }catch (Exception e){e.printStackTrace();}
    }
    private void export(){
        if (selectedPdfs.size()==0) {
            Utils.showToast(getActivity(), getString(R.string.select_at_least_employee));
        }else {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.selectexportreporttypedialog);
            ((Button)dialog.findViewById(R.id.btntitle)).setText(getString(R.string.enter_email));
            final EditText edtReceiverEmail = (EditText)dialog.findViewById(R.id.edtreceiver_email);
            dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.hideSoftKeyboard(getActivity(),v);
                    String strReceiver = edtReceiverEmail.getText().toString(),
                            strEmail = pref.getSchoolEmail();
                    try {
                        JSONObject parentObj = new JSONObject();
                        parentObj.put("School_Identifier",Integer.valueOf(pref.getSchoolId()));
                        parentObj.put("School_Name",pref.getSchoolName());
                        parentObj.put("School_Email",pref.getSchoolEmail());
                        if (strReceiver.trim().length() > 0) parentObj.put("Recepient_Email", strReceiver);
                        else parentObj.put("Recepient_Email", strEmail);
                        parentObj.put("Report_Name", "Employee Evaluation Form");
                        JSONArray array1 = new JSONArray();
                        if (selectedPdfs.size() <= 1) {
                            JSONObject objRow = new JSONObject();
                            for (HashMap<String,String> hashMap : listOfEvaluation){
                                if (selectedPdfs.contains(getText(hashMap.get("Employee_Assessment_URL")))){
                                    objRow.put("Name",hashMap.get("Frist_Name")+" "+getText(hashMap.get("Middle_Name"))+
                                            " "+hashMap.get("Last_Name"));
                                    objRow.put("Pdf", hashMap.get("Employee_Assessment_URL"));
                                    array1.put(objRow);
                                    break;
                                }
                            }
                            parentObj.put("Items",array1);
                            HashMap<String, String> hashmap = new HashMap<>();
                            hashmap.put("url", Constant.URL + "utility/export_data");
                            hashmap.put("body", parentObj.toString());
                            new ParseController(getActivity(), ParseController.HttpMethod.POST, hashmap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                                @Override
                                public void onSuccess(String strResponse) {
                                    displaySuccessAlert(strResponse);
                                }

                                @Override
                                public void onFailed(String strResponse) {
                                    displayErrorAlert(strResponse);
                                }
                            });
                        } else {
                            JSONArray array2 = new JSONArray();
                            for (HashMap<String,String> hashMap : listOfEvaluation){
                                if (selectedPdfs.contains(getText(hashMap.get("Employee_Assessment_URL")))){
                                    array1.put(Integer.parseInt(hashMap.get("Employee_Development_Assessment_Identifier")));
                                    array2.put(new URL(hashMap.get("Employee_Assessment_URL")));
                                }
                            }
                            parentObj.put("URL", array2);
                            parentObj.put("User_Identifier", pref.getUserId());
                            parentObj.put("Type_Identifier", array1);
                            // On the development server, merging goes to a separate host with its own credentials;
                            // the user's own credentials and address come back when it answers
                            final String userAuth = pref.getBase64string(), userUrl = pref.getURL();
                            if (Constant.URL.equalsIgnoreCase("https://dev.school-portal.example/")) {
                                String auth = "MERGE_USER:MERGE_PASSWORD";
                                byte[] data = auth.getBytes();
                                String base64 = "Basic " + Base64.encodeToString(data, android.util.Base64.NO_WRAP);
                                pref.setBase64(base64);
                                pref.setURL("http://203.0.113.10:3000/");
                            }
                            HashMap<String, String> hashmap = new HashMap<>();
                            hashmap.put("url", pref.getURL() + "utility/merge_pdf");
                            hashmap.put("body", parentObj.toString());
                            new ParseController(getActivity(), ParseController.HttpMethod.POST, hashmap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                                @Override
                                public void onSuccess(String strResponse) {
                                    displaySuccessAlert(strResponse);
                                    pref.setBase64(userAuth);
                                    pref.setURL(userUrl);
                                }
                                @Override
                                public void onFailed(String strResponse) {
                                    displayErrorAlert(strResponse);
                                    pref.setBase64(userAuth);
                                    pref.setURL(userUrl);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }
    private void sendPdf() {
        if (selectedPdfIDs.size() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select_at_least_employee));
        } else {
            try {
                JSONArray jsonArray = new JSONArray();
                JSONObject parentObj = new JSONObject();
                for (HashMap<String,String> hashMap : listOfEvaluation){
                    if (selectedPdfIDs.contains(hashMap.get("Employee_Development_Assessment_Identifier"))){
                        JSONObject obj = new JSONObject();
                        obj.put("Employee_Development_Assessment_Identifier",Integer.valueOf(hashMap.get("Employee_Development_Assessment_Identifier")));
                        obj.put("Type","Employee_Assessment");
                        if (hashMap.containsKey("Teacher_Identifier")) obj.put("Teacher_Identifier",Integer.valueOf(hashMap.get("Teacher_Identifier")));
                        jsonArray.put(obj);
                    }
                }
                parentObj.put("Employee_Ids", jsonArray);
                parentObj.put("Activity_Log_Data",
                        userActivityLog(pref.getUserId(), "Staff/Teacher Management", "Send Employee Assessment PDF"));
                HashMap<String, String> hashmap = new HashMap<>();
                hashmap.put("url", Constant.URL + "employee/send_assessment");
                hashmap.put("body", parentObj.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, hashmap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String strResponse) {
                        displaySuccessAlert(strResponse);
                    }

                    @Override
                    public void onFailed(String strResponse) {
                        displayErrorAlert(strResponse);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private View.OnClickListener mShowGDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment newFragment = new DatePickerFragment();
            switch (v.getId()) {
                case R.id.imgstartdate:
                    newFragment.setEditTextToDisplay(edtStartDate);
                    break;
                case R.id.imgenddate:
                    newFragment.setEditTextToDisplay(edtEndDate);
                    break;
            }
            newFragment.show(getChildFragmentManager(), null);
        }
    };
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            getData();
        }
    }
}
