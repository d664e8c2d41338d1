/*
 * Edits an existing student medical-history record. Values passed in the fragment arguments
 * prefill the form, two GET requests load the school's health conditions and treatments, and a PUT
 * sends the edited record back. The selected condition and treatment names live in two string
 * lists. These start from comma-separated strings in the arguments, are changed by the checkable
 * rows that setMedicalCondition and setActionTaken build, and are joined back into comma-separated
 * strings by update. Four radio buttons switch which panel of the form is visible, and a
 * successful save pops the fragment off the back stack.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Medical_Update extends BaseFragment {
    UserPreference pref;
    private EditText UpIssDate,UpRecMedi,UpDocContact,UpDocName,edtTemp,edtDetails,UpHosContact,UpHosName,student,classroom;
    private ImageView cal;
    private Button update;
    private LinearLayout llMedical, llTreatment;
    private LinearLayout llHealth, llOther, llmedics, lltreat;
    private String classroomID, studentID;
    private String medID;
    private String UpdatedBy;
    private String action;
    private String medication;
    private String createdBy;
    private String temp;
    private String details;
    private String HosVisited;
    private String HosContact;
    private String DocName;
    private String DocNum;
    private String med_Issue;
    private String date;
    /**
     * Condition rows from the server, one map per row with keys such as Health_Condition; a row's
     * index in this list is also the tag on its checkable view.
     */
    private ArrayList<HashMap<String, String>> listOfMedicalContions = new ArrayList<>();
    /**
     * Treatment rows from the server, one map per row, matched against the selection by
     * Medical_Treatment_Name.
     */
    private ArrayList<HashMap<String, String>> listOfActionTaken = new ArrayList<>();
    /**
     * Names of the currently selected conditions; rows are matched with equals, so a row shows as
     * checked only when its text is identical, including case and spaces.
     */
    private List<String> medicalCondition = new ArrayList<>();
    /**
     * Names of the currently selected treatments, kept in step with the treatment rows the same
     * way.
     */
    private List<String>actionTaken = new ArrayList<>();
    private String stud_class, student_full_name;
    private String dateGet;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.medical_history_update, container, false);
        view.setBackgroundColor(Color.WHITE);
        setTitle("Students Medical Info Update");
        pref = new UserPreference(getActivity());
        // The record being edited arrives keyed by the server's field names; any key that is
        // absent leaves its field null.
        Bundle b = getArguments();
        if(b !=null){
            classroomID = b.getString("classId");
            medID = b.getString("medicalHistoryID");
            studentID = b.getString("studentID");
            dateGet = b.getString("Date");
            student_full_name = b.getString("Student_Name");
            stud_class = b.getString("Classroom");
            med_Issue = b.getString("Health_Issue");
            date = b.getString("Date_of_Issue");
            HosVisited = b.getString("Hospital_Visited");
            HosContact = b.getString("Hospital_Contact_Details");
            DocName = b.getString("Doctor_Name");
            DocNum = b.getString("Doctor_Number");
            UpdatedBy = b.getString("Updated_By");
            action = b.getString("Action_Taken");
            medication = b.getString("Recommended_Medication");
            createdBy = b.getString("Created_By");
            temp = b.getString("Student_Temperature");
            details = b.getString("Medical_Incident_Report");
        }

        // initUI runs before the lookups because it finds the views and seeds the selection lists
        // through accessData, and the row builders read those lists when marking rows checked.
        initUI(view);
        // Both lookups are asynchronous; only the condition lookup draws its rows when it
        // finishes, while treatment rows are drawn when the second radio button is pressed.
        getSchoolMedicalConditions();
        getMedicalActionTaken();
        return view;
    }

    private void initUI(View view) {
        student = view.findViewById(R.id.Upstuddropdown);
        classroom = view.findViewById(R.id.Upclass);
        UpHosName = view.findViewById(R.id.UpHosName);
        UpHosContact = view.findViewById(R.id.UpHosContact);
        UpDocName = view.findViewById(R.id.UpDocName);
        UpDocContact = view.findViewById(R.id.UpDocContact);
        UpRecMedi = view.findViewById(R.id.UpRecMedi);
        UpIssDate = view.findViewById(R.id.UpIssDate);
        update = view.findViewById(R.id.update_data);
        cal = view.findViewById(R.id.imgIssDate);
        edtTemp = view.findViewById(R.id.edttemp);
        edtDetails = view.findViewById(R.id.etdetails);

        llMedical = view.findViewById(R.id.llmedical);
        llTreatment = view.findViewById(R.id.lltreatment);
        llHealth = view.findViewById(R.id.llhealthcenter);
        llmedics = view.findViewById(R.id.llayout);
        lltreat = view.findViewById(R.id.llayout2);
        llOther = view.findViewById(R.id.llotherinfo);

        // Each radio button hides the other panels so only one section shows at a time; the first
        // two also rebuild their check lists from the current selection.
        View radioButton1 = view.findViewById(R.id.rb1);
        radioButton1.setOnClickListener((v)->{
            llHealth.setVisibility(View.GONE);
            llTreatment.setVisibility(View.GONE);
                llMedical.setVisibility(View.GONE);
                llOther.setVisibility(View.GONE);
                setMedicalCondition();
            });
        View radioButton2 = view.findViewById(R.id.rb2);
        radioButton2.setOnClickListener((v)->{
            llHealth.setVisibility(View.GONE);
                llTreatment.setVisibility(View.GONE);
                llMedical.setVisibility(View.GONE);
                llOther.setVisibility(View.GONE);

                setActionTaken();
            });
        // Shows only llHealth and leaves the rows of the other panels as they were.
        View radioButton3 = view.findViewById(R.id.rb3);
        radioButton3.setOnClickListener((v)->{
            llHealth.setVisibility(View.VISIBLE);
                llTreatment.setVisibility(View.GONE);
                llMedical.setVisibility(View.GONE);
                llOther.setVisibility(View.GONE);

            });
        View radioButton4 = view.findViewById(R.id.rb4);
        radioButton4.setOnClickListener((v)->{
            llOther.setVisibility(View.VISIBLE);
                llHealth.setVisibility(View.GONE);
                llTreatment.setVisibility(View.GONE);
                llMedical.setVisibility(View.GONE);

            });

        // Runs after every view above is found, since it writes into those fields.
        accessData();

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks read the selection lists, not the views, so entries carried over from
                // the arguments count even if their rows were never drawn or never matched.
                if(medicalCondition.size() == 0){
                    Utils.showToast(getActivity(),"Select At Least One Health Condition");
                }else if(actionTaken.size() == 0){
                    Utils.showToast(getActivity(),"Select At Least One Treatment");
                }else{
                    update();
                }
            }
        });


        cal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The picker writes the chosen date into UpIssDate, which update later converts
                // with Utils.sendDateToApi.
                DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.setEditTextToDisplay(UpIssDate);
                datePickerFragment.show(getChildFragmentManager(), null);
            }
        });
    }

    private void update() {
        try {
            StringBuilder ur = new StringBuilder();
            // Joins names with commas and no spaces, e.g. [Fever, Cough] becomes Fever,Cough, the
            // same form accessData splits on, so a saved record reloads into the same selection.
            for (int i = 0; i < medicalCondition.size(); i++){
                if (i == 0){
                    ur.append(medicalCondition.get(i));
                }else {
                    ur.append(",");
                    ur.append(medicalCondition.get(i));
                }
            }
            // Same comma join for the treatment names.
            StringBuilder ar = new StringBuilder();
            for (int i = 0; i < actionTaken.size(); i++){
                if (i == 0){
                    ar.append(actionTaken.get(i));
                }else {
                    ar.append(",");
                    ar.append(actionTaken.get(i));
                }
            }

            JSONObject jsonObject = new JSONObject();

            // medID and studentID from the arguments pick the record to overwrite; Created_By is
            // sent back unchanged, while Updated_By and Person_Identifier come from the signed-in
            // user's preferences.
            jsonObject.put("Student_Medical_History_Identifier", medID);
            jsonObject.put("Student_Identifier", studentID);
            jsonObject.put("Person_Identifier", pref.getTeacherStaffIdentifier());
            jsonObject.put("Health_Issue",ur.toString());
            jsonObject.put("Created_By", createdBy);
            jsonObject.put("Action_Taken", ar.toString());
            // The hospital, doctor and medication fields are trimmed; temperature and report text
            // are sent exactly as typed.
            jsonObject.put("Recommended_Medication", UpRecMedi.getText().toString().trim());
            jsonObject.put("Hospital_Visited", UpHosName.getText().toString().trim());
            jsonObject.put("Hospital_Contact_Details", UpHosContact.getText().toString().trim());
            jsonObject.put("Doctor_Name", UpDocName.getText().toString().trim());
            jsonObject.put("Doctor_Number", UpDocContact.getText().toString().trim());
            jsonObject.put("Date_Of_issue", Utils.sendDateToApi(UpIssDate.getText().toString()));
            jsonObject.put("Student_Temperature", edtTemp.getText().toString());
            jsonObject.put("Medical_Incident_Report", edtDetails.getText().toString());
            jsonObject.put("Updated_By", pref.getName());

            // ParseController receives the target address under url and the JSON text under body.
            HashMap<String, String> jsonMap = new HashMap<>();
            jsonMap.put("url", Constant.URL + "student/" + "medical_history");
            jsonMap.put("body", jsonObject.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, jsonMap, true,
                    "loading",
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String success) {
                            // After the success alert the fragment leaves the back stack,
                            // returning to the previous screen.
                            displaySuccessAlert(success);
                            getActivity().getSupportFragmentManager().popBackStack();

                        }

                        @Override
                        public void onFailed(String message) {
                            displayErrorAlert(message);

                        }
                    });

        } catch (Exception e) {

            // An exception while building the JSON is only logged, so no request is sent and the
            // user sees no message.
            e.printStackTrace();

        }

    }

    private void accessData() {
        classroom.setText(getText(stud_class));
        student.setText(getText(student_full_name));
        UpHosName.setText(getText(HosVisited));
        UpHosContact.setText(getText(HosContact));
        UpDocName.setText(getText(DocName));
        UpDocContact.setText(getText(DocNum));
        UpRecMedi.setText(getText(medication));
        // The date goes through Utils.getDateForAPP to turn the stored value into the display
        // form, unlike the other fields.
        UpIssDate.setText(Utils.getDateForAPP(date));
        edtTemp.setText(getText(temp));
        edtDetails.setText(getText(details));

        // Splits without trimming, so "Fever, Cough" gives a second entry " Cough" with a leading
        // space that will not match the row named Cough.
        String[] accMe = med_Issue.split(",");
        String[] accAc = action.split(",");

        // Mutable copies, since the check lists add and remove entries later
        medicalCondition = new ArrayList<>(Arrays.asList(accMe));
        actionTaken = new ArrayList<>(Arrays.asList(accAc));
    }

    private void setMedicalCondition() {
        llMedical.setVisibility(View.VISIBLE);
        // Clearing first lets this run again on every radio click and after the download without
        // stacking duplicate rows.
        llmedics.removeAllViews();
        for (int i = 0; i < listOfMedicalContions.size(); i++) {

            HashMap<String, String> classroomList = listOfMedicalContions.get(i);
            final View layView = LayoutInflater.from(getActivity()).inflate(R.layout.row_checked_textview, llmedics, false);
            // The tag stores the row index so the click handler can fetch the same row from
            // listOfMedicalContions.
            layView.setTag(i);

            final CheckedTextView cheText = layView.findViewById(R.id.chktext);
            cheText.setText(classroomList.get("Health_Condition"));
            // Rows whose name is already selected start checked, which restores the saved record's
            // choices.
            if (medicalCondition.contains(classroomList.get("Health_Condition"))) {
                cheText.setChecked(true);
            }
            cheText.setOnClickListener((v)->{
                int pos = (int) layView.getTag();
                HashMap<String, String> classroomList1 = listOfMedicalContions.get(pos);

                // The handler flips the checked state itself and keeps medicalCondition in step;
                // the contains test stops a name being added twice, and remove drops only its
                // first match.
                if (cheText.isChecked()) {

                    cheText.setChecked(false);
                    medicalCondition.remove(classroomList1.get("Health_Condition"));

                } else {
                    cheText.setChecked(true);
                    if (!medicalCondition.contains(classroomList1.get("Health_Condition"))) {
                        medicalCondition.add(classroomList1.get("Health_Condition"));
                    }
                }
            });



            llmedics.addView(layView);
        }
    }

    private void setActionTaken() {
        // Mirrors setMedicalCondition for treatments: clears lltreat, draws one checkable row per
        // entry and shows llTreatment.
        llTreatment.setVisibility(View.VISIBLE);
        lltreat.removeAllViews();
        for (int i = 0; i < listOfActionTaken.size(); i++) {

            HashMap<String, String> classroomList = listOfActionTaken.get(i);
            final View layView = LayoutInflater.from(getActivity()).inflate(R.layout.row_checked_textview, lltreat, false);
            // Row index kept as the tag for lookup in listOfActionTaken on click.
            layView.setTag(i);

            final CheckedTextView cheText = layView.findViewById(R.id.chktext);
            cheText.setText(classroomList.get("Medical_Treatment_Name"));
            if (actionTaken.contains(classroomList.get("Medical_Treatment_Name"))) {
                cheText.setChecked(true);
            }
            cheText.setOnClickListener((v)->{
                int pos = (int) layView.getTag();
                HashMap<String, String> classroomList1 = listOfActionTaken.get(pos);

                // Toggles the row and updates actionTaken; a name is added only if absent, and
                // unchecking removes its first match.
                if (cheText.isChecked()) {

                    cheText.setChecked(false);
                    actionTaken.remove(classroomList1.get("Medical_Treatment_Name"));

                } else {
                    cheText.setChecked(true);
                    if (!actionTaken.contains(classroomList1.get("Medical_Treatment_Name"))) {
                        actionTaken.add(classroomList1.get("Medical_Treatment_Name"));
                    }
                }
            });



            lltreat.addView(layView);
        }
    }

    private void getSchoolMedicalConditions(){
        // Old rows are dropped at once; the list is refilled only when the response arrives.
        this.listOfMedicalContions.clear();
        HashMap<String, String> params = new HashMap<>();
        // The query carries the school id from preferences and enrollment_ind fixed at 0.
        params.put("url", Constant.URL + "medical_condition?school_id=" + pref.getSchoolId() + "&enrollment_ind=" + 0);
        params.put("apiName", "getMedicCondition");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String success) {
                try {
                    // getString throws when a field is missing, which ends the loop; rows already
                    // added stay in the list.
                    JSONArray jsonArray = new JSONArray(success);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        HashMap<String, String> classInfo = new HashMap<>();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        classInfo.put("Medical_Condition_Identifier",jsonObject.getString("Medical_Condition_Identifier"));
                        classInfo.put("Health_Condition",jsonObject.getString("Health_Condition"));
                        classInfo.put("Medical_Condition_Type",jsonObject.getString("Medical_Condition_Type"));
                        classInfo.put("School_Identifier",jsonObject.getString("School_Identifier"));
                        classInfo.put("Created_User_Identifier",jsonObject.getString("Created_User_Identifier"));
                        listOfMedicalContions.add(classInfo);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // Runs in finally so llMedical becomes visible with whatever rows were parsed,
                    // even after a parse error.
                    setMedicalCondition();
                }
            }

            @Override
            public void onFailed(String message) {
                // On failure the condition list stays empty, so no condition rows can be drawn.
                displayErrorAlert(message);
            }
        });
    }

    private void getMedicalActionTaken(){
        // Cleared before the request, so the treatment panel shows nothing until the response has
        // been parsed.
        this.listOfActionTaken.clear();
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school_medical_treatment?school_id=" + pref.getSchoolId());
        params.put("apiName", "getSchoolMedicalTreatment");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String success) {
                try {
                    // Each row must carry all six fields; a missing one throws and stops parsing,
                    // keeping the rows read so far.
                    JSONArray jsonArray = new JSONArray(success);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        HashMap<String, String> classInfo = new HashMap<>();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        classInfo.put("School_Medical_Treatment_Identifier",jsonObject.getString("School_Medical_Treatment_Identifier"));
                        classInfo.put("Medical_Treatment_List_Identifier",jsonObject.getString("Medical_Treatment_List_Identifier"));
                        classInfo.put("Medical_Treatment_Name",jsonObject.getString("Medical_Treatment_Name"));
                        classInfo.put("Medical_Treatment_Description",jsonObject.getString("Medical_Treatment_Description"));
                        classInfo.put("School_Identifier",jsonObject.getString("School_Identifier"));
                        classInfo.put("Created_User_Identifier",jsonObject.getString("Created_User_Identifier"));
                        listOfActionTaken.add(classInfo);
                    }
                }catch (Exception e){
                    // Nothing is drawn here; the parsed rows appear on the next press of the
                    // second radio button.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String message) {
                // On failure the treatment list stays empty, so pressing the second radio button
                // shows an empty panel.
                displayErrorAlert(message);
            }
        });
    }
}
