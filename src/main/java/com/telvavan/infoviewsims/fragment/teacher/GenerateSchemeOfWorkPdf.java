/*
 * Collects the options for a scheme-of-work PDF and POSTs them as JSON to one of three endpoints,
 * chosen by the selected type (yearly, weekly or daily). Every dropdown's label list is built in
 * the same order as a backing list of records copied from static model lists, so a selected
 * label's index finds the record whose identifier is sent. Picking a branch narrows the classroom
 * lists to that branch, and clearing the branch text restores the full set. When the request
 * succeeds, the result is shown and the fragment is popped from the back stack.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GenerateSchemeOfWorkPdf extends BaseFragment {

    private EditText edtReceiverEmail, edtLessonNum, edtCreatedDate;
    private AutoCompleteTextView spLessonNoteType, spTerm, spCourse, spClassroom, spBranch, spTeacher;
    /**
     * Each label list runs parallel to its backing record list, so label i belongs to record i;
     * with duplicate labels, indexOf always resolves to the first one.
     */
    private List<String> listLessonType=new ArrayList<>(), listTerm = new ArrayList<>(),
            listSubject=new ArrayList<>(),  listClassroom = new ArrayList<>(), listTeacher = new ArrayList<>() ;
    /**
     * These are copies taken when the fragment is constructed. masterListOfClassroom keeps the
     * full branch-filtered set, while listOfClassroom is the current subset that setClassroom and
     * setClassroomBranch rebuild.
     */
    private ArrayList<HashMap<String, String>> listOfBranch= new ArrayList<>(SchoolBranch.listOfBranch),
            listOfClassroom = new ArrayList<>(), masterListOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(ClassRoom.listOfClassroom)),
            listOfCourse = new ArrayList<>(Course.listofSubjects), listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    private ArrayList<Teacher> listofTeacher = new ArrayList<>(Teacher.listofTeacher);
    private RelativeLayout relBranch;
    private UserPreference pref;
    /**
     * Branch labels run parallel to listOfBranch, so a label's index gives its Branch_Identifier.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.generate_work_of_scheme_pdf, container, false);

        pref=new UserPreference(getActivity());


        setTitle("Generate Scheme Of Work Pdf");

        // initUI must run first, because the set* methods and getTeacher attach adapters to the
        // views it looks up.
        initUI(rootView);
        setTerm();
        setCourse();
        setClassroom();
        setBranch();
        getTeacher();

        return rootView;

    }

    private void initUI(final View rootView){

        spCourse = (AutoCompleteTextView) rootView.findViewById(R.id.spcourse);
        spLessonNoteType = (AutoCompleteTextView)rootView.findViewById(R.id.splessonplantype);
        spBranch = (AutoCompleteTextView) rootView.findViewById(R.id.spbranch);
        spTeacher = (AutoCompleteTextView) rootView.findViewById(R.id.spteacher);
        spTerm = (AutoCompleteTextView) rootView.findViewById(R.id.spterm);
        spClassroom = (AutoCompleteTextView) rootView.findViewById(R.id.spclassroom);
        edtReceiverEmail = (EditText)rootView.findViewById(R.id.edtreceiver_email);
        edtCreatedDate =(EditText)rootView.findViewById(R.id.edtdate);
        edtLessonNum=(EditText)rootView.findViewById(R.id.edtlessonnum);

        relBranch = (RelativeLayout)rootView.findViewById(R.id.relbranch);

        final ImageView imgDate=(ImageView)rootView.findViewById(R.id.imgdate);
        ImageView imgCourse=(ImageView)rootView.findViewById(R.id.imgcourse);
        ImageView imgLessonPlanType=(ImageView)rootView.findViewById(R.id.imglessonplantype);
        ImageView imgBranch = (ImageView)rootView.findViewById(R.id.imgbranch);
        ImageView imgTeacher = (ImageView) rootView.findViewById(R.id.imgteacher);
        ImageView imgTerm = (ImageView) rootView.findViewById(R.id.imgterm);
        ImageView imgClassroom = (ImageView) rootView.findViewById(R.id.imgclassroom);

        setDropdown(spBranch, imgBranch);
        setDropdown(spLessonNoteType,imgLessonPlanType);
        setDropdown(spCourse,imgCourse);
        setDropdown(spTeacher, imgTeacher);
        setDropdown(spTerm, imgTerm);
        setDropdown(spClassroom, imgClassroom);


        // Positions matter: the listeners and generatePdf treat index 0 as yearly, 1 as weekly and
        // 2 as daily, so reordering these entries changes which endpoint is called.
        listLessonType.clear();
        listLessonType.add("GES Yearly Scheme Of Work");
        listLessonType.add("GES Weekly Scheme Of Work");
        listLessonType.add("GES Daily Scheme Of Work");


        spLessonNoteType.setAdapter(spinnerAdap2(listLessonType));
        spLessonNoteType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Date and lesson number only apply to the daily scheme
                if(listLessonType.indexOf(spLessonNoteType.getText().toString())==2){
                    edtCreatedDate.setEnabled(true);
                    edtLessonNum.setEnabled(true);
                    imgDate.setEnabled(true);
                }else {
                    edtCreatedDate.setEnabled(false);
                    edtLessonNum.setEnabled(false);
                    imgDate.setEnabled(false);
                }

            }
        });

        imgDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment newFragment = new DatePickerFragment();
                // The picker writes the chosen date back into edtCreatedDate, which is read again
                // at validation and submit time.
                newFragment.setEditTextToDisplay(edtCreatedDate);
                newFragment.show(getChildFragmentManager(), null);
            }
        });
        rootView.findViewById(R.id.btngenerate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String sreceiverEmail, slessonnum, screateddate;

                sreceiverEmail=edtReceiverEmail.getText().toString();
                slessonnum = edtLessonNum.getText().toString();
                screateddate = edtCreatedDate.getText().toString();

                // Checks run in order and stop at the first failure, showing a toast. Each
                // dropdown's text must exactly match one of its options, because generatePdf uses
                // indexOf on that text and an unmatched value would give -1.
                if (!listLessonType.contains(spLessonNoteType.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_lesson_plan_type));
                }else if (!listTerm.contains(spTerm.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_school_term));
                } else if (!listSubject.contains(spCourse.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_course));
                } else if (!listClassroom.contains(spClassroom.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                } else if (!listTeacher.contains(spTeacher.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_teacher));
                } else if (sreceiverEmail.trim().length()>0 && !Utils.isValidEmail(sreceiverEmail)) {
                    Utils.showToast(getActivity(),getString(R.string.invalid_email));
                }else if (listLessonType.indexOf(spLessonNoteType.getText().toString()) == 2 && slessonnum.trim().length()==0) {
                    Utils.showToast(getActivity(),getString(R.string.enter_lesson_number));
                }else if (listLessonType.indexOf(spLessonNoteType.getText().toString()) == 2 && !Utils.chkUIDateIsValid(screateddate)) {
                    Utils.showToast(getActivity(),getString(R.string.datevaliderror));
                    edtCreatedDate.requestFocus();
                }else {
                    generatePdf();
                }
            }
        });
    }

    private void generatePdf() {

        String termselect=spTerm.getText().toString();
        String courseselect=spCourse.getText().toString();
        String classroomselect=spClassroom.getText().toString();
        String teacherselect=spTeacher.getText().toString();
        String sreceiverEmail=edtReceiverEmail.getText().toString();
        String slessonnum = edtLessonNum.getText().toString();

        try {
            JSONObject jsonObject = new JSONObject();
            // Url stays empty only when the type text matches no option, which the click-time
            // validation rules out.
            String Url="";


            if(listLessonType.indexOf(spLessonNoteType.getText().toString())==0){
                jsonObject.put("Curriculum_Type","Yearly Scheme Of Work");
                Url = "generate_yearly_scheme_of_work";
            }else if(listLessonType.indexOf(spLessonNoteType.getText().toString())==1){
                jsonObject.put("Curriculum_Type","Weekly Scheme Of Work");
                Url = "generate_weekly_scheme_of_work";
            }else if(listLessonType.indexOf(spLessonNoteType.getText().toString())==2){
                jsonObject.put("Curriculum_Type","Daily Scheme Of Work");
                jsonObject.put("Lesson_Number",slessonnum);
                jsonObject.put("Created_Datetime", Utils.sendDateToApi(edtCreatedDate.getText().toString()));
                Url = "generate_daily_scheme_of_work";
            }
            // For example, if courseselect is the third entry of listSubject, indexOf gives 2, and
            // listOfCourse.get(2) supplies the Course_Identifier string, which is then parsed to
            // an Integer. A non-numeric value throws NumberFormatException, which is caught below.
            jsonObject.put("Course_Identifier", Integer.valueOf(listOfCourse.get(listSubject.indexOf(courseselect)).get("Course_Identifier")));
            jsonObject.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(listTerm.indexOf(termselect)).get("School_Term_Identifier")));
            // listOfClassroom holds the current, possibly branch-filtered, subset, so it stays
            // aligned with listClassroom as rebuilt by setClassroomBranch.
            jsonObject.put("Classroom_Identifier", Integer.valueOf(listOfClassroom.get(listClassroom.indexOf(classroomselect)).get("Classroom_Identifier")));
            jsonObject.put("Teacher_Identifier", Integer.valueOf(listofTeacher.get(listTeacher.indexOf(teacherselect)).getTeacher_Identifier()));
            jsonObject.put("User_Identifier", pref.getUserId());

            if(sreceiverEmail.trim().length()>0) {
                jsonObject.put("Recepient_Email", sreceiverEmail);
            } else {
                jsonObject.put("Recepient_Email", pref.getSchoolEmail());
            }

            jsonObject.put("Created_By",pref.getName() );
            HashMap<String,String> parms = new HashMap<String,String>();
            // The endpoint name chosen above is appended to the base URL from Constant.
            parms.put("url", Constant.URL+Url);
            parms.put("body",jsonObject.toString() );
            // On success, the result alert is shown and the fragment is popped off the back stack,
            // leaving the form. On failure, only the error alert is shown and the form stays open
            // for another try.
            new ParseController(getActivity(), ParseController.HttpMethod.POST,parms,true, getString(R.string.loading),new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    displaySuccessAlert(result);
                    getActivity().getSupportFragmentManager().popBackStack();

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


    private void setTerm() {
        listTerm.clear();
        // Each term is shown by its Term_Name, in the same order as listOfSchoolTerm.
        for (HashMap m : listOfSchoolTerm) {
            listTerm.add((String) m.get("Term_Name"));
        }
        spTerm.setAdapter(spinnerAdap2(listTerm));

    }

    private void setCourse() {
        listSubject.clear();
        // With no courses, no adapter is set and listSubject stays empty, so the course check in
        // the generate handler can never pass.
        if (listOfCourse!= null && listOfCourse.size()>0) {
            for (HashMap m : listOfCourse) {
                listSubject.add((String) m.get("Name"));
            }
            spCourse.setAdapter(spinnerAdap2(listSubject));
        }
    }

    private void setClassroom(){
        // A fresh copy is taken so that setClassroomBranch can clear listOfClassroom in place
        // without emptying masterListOfClassroom.
        listOfClassroom = new ArrayList<>(masterListOfClassroom);
        listClassroom.clear();
        if(listOfClassroom.size()>0) {
            for (HashMap m : listOfClassroom) {
                listClassroom.add((String) m.get("Classroom_Name"));
            }
            spClassroom.setAdapter(spinnerAdap2(listClassroom));
        }

    }



    private void setBranch() {
        // The branch row is shown only when branches exist. A single branch is filled in
        // automatically, but because setText runs before the listeners are attached, the classroom
        // list is not filtered for it.
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {
                spBranch.setAdapter(spinnerAdap2(listBranch));
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }

                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String branch = spBranch.getText().toString();
                        if (listBranch.contains(branch)) {
                            int branchIndex = listBranch.indexOf(branch);
                            setClassroomBranch(listOfBranch.get(branchIndex).get("Branch_Identifier"));
                        }
                    }
                });

                spBranch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clearing the branch restores the full classroom list
                        if (s.toString().trim().length() == 0) {
                            // Only a blank branch text resets the list; partly edited text leaves
                            // the last filter in place until an item is clicked.
                            setClassroom();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The classroom lists are rebuilt in place from masterListOfClassroom, keeping only records
     * whose Branch_Identifier matches case-insensitively; a record lacking that key never matches.
     * Any classroom text already typed may no longer be in listClassroom, so validation would
     * reject it.
     */
    private void setClassroomBranch(String Branch_Identifier){
        listOfClassroom.clear();
        listClassroom.clear();
        for(HashMap<String,String> m: masterListOfClassroom){
            if(Branch_Identifier.equalsIgnoreCase(m.get("Branch_Identifier"))){
                listOfClassroom.add(m);
            }
        }
        for(HashMap<String,String> m: listOfClassroom){
            listClassroom.add(m.get("Classroom_Name"));
        }
        spClassroom.setAdapter(spinnerAdap2(listClassroom));
    }

    private void getTeacher(){
        listTeacher.clear();
        if (listofTeacher != null && listofTeacher.size()!=0){
            for (Teacher t : listofTeacher){
                // Labels are "first last". Two teachers with the same full name both resolve to
                // the first one's identifier.
                listTeacher.add(t.getFrist_Name()+" "+t.getLast_Name());
            }
            spTeacher.setAdapter(spinnerAdap2(listTeacher));
        }
    }

}
