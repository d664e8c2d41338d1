/*
 * Fragment for searching a school's inactive students and setting selected ones back to active.
 * onActivityCreated creates the preferences object, loads classrooms from the cached JSON,
 * preselects the current term's dates and requests the status-change reasons. The submit button
 * builds a GET query from the filter fields. Its response fills arrStudentlist (the shown rows),
 * masterArrStudentlist (the full result) and jsonArray (rows for CSV export). setData draws one
 * row per shown student, and each row's checkbox marks its Student's category as "active". The
 * activate action sends those marked students' ids in one PUT request and then reruns the search.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.SelectDropDownItemDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Student.category is used here as a selection flag rather than a status: "inactive" means
 * unchecked and "active" means checked for reactivation.
 */
public class SearchInactiveStudentFragment extends BaseFragment {
    private RelativeLayout relfilter,relBranch,relReason;
    private LinearLayout llfilter ,listView;
    private EditText etFname, etLname,etStartDate,etEndDate;
    private UserPreference pref;
    private String userschoolid,strStatus;
    private ImageView imgfilter;
    private Button btnSubmit;
    private TextView tvStudentCount;
    /**
     * listBranch holds branch names and listOfBranch holds the matching maps in the same order, so
     * a name's index in listBranch finds its "Branch_Identifier" in listOfBranch.
     */
    private ArrayList<HashMap<String, String>> listOfBranch= new ArrayList<>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * masterListOfClassroom keeps every classroom available to the user. listofClassRoom is the
     * subset for the chosen branch. After setSpClassRoom runs, listClassroom holds the names of
     * listofClassRoom in the same order, so a name's index finds its classroom.
     */
    private ArrayList<ClassRoom> masterListOfClassroom = new ArrayList<>();
    /**
     * arrStudentlist is what is drawn, and the row tags index into it. masterArrStudentlist keeps
     * the whole last search result so the reason filter can be undone. Both lists hold the same
     * Student objects, so a checked state survives filtering.
     */
    private ArrayList<Student> arrStudentlist = new ArrayList<>(),masterArrStudentlist=new ArrayList<>();
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>();
    private String strClass[];
    /**
     * Null until a search is submitted and reset to null on each submit; the export button only
     * works when this holds at least one row.
     */
    private JSONArray jsonArray;
    /**
     * Term maps parallel to listTerm's names: the same index gives a term's "Begin_Date" and
     * "End_Date".
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    private ArrayList<HashMap<String, String>> listOfReason = new ArrayList<>();

    private Spinner spClassroom;
    private AutoCompleteTextView spnClassroom, spBranch,spReason,spTerm;
    private List<String> listTerm=new ArrayList<>(SchoolTerm.listSchoolTerm);
    /**
     * listReason gets reasons whose category is "Inactive Reason" and feeds the reason filter.
     * listActiveStatus gets every other active reason and feeds the reactivation dialog.
     */
    private List<String> listReason=new ArrayList<>();
    private List<String> listActiveStatus=new ArrayList<>();
    private List<String> listClassroom = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.searchinactivestudent, container, false);


        relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        spReason = (AutoCompleteTextView) view.findViewById(R.id.spreason);
        spTerm = (AutoCompleteTextView) view.findViewById(R.id.spterm);
        spnClassroom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
        btnSubmit = (Button) view.findViewById(R.id.btnsubmit);
        listView = (LinearLayout) view.findViewById(R.id.lvStudentSearch);

        llfilter = (LinearLayout) view.findViewById(R.id.llfilter);
        relfilter = (RelativeLayout) view.findViewById(R.id.relfilter);
        relReason = (RelativeLayout) view.findViewById(R.id.relreason);
        imgfilter = (ImageView) view.findViewById(R.id.imgfilter);
        Constant.setupUI(view.findViewById(R.id.hidekeyboardui) ,getActivity());

        etFname = (EditText) view.findViewById(R.id.etfname);
        etLname = (EditText) view.findViewById(R.id.etlname);
        etStartDate = (EditText) view.findViewById(R.id.etstartdate);
        etEndDate = (EditText) view.findViewById(R.id.etenddate);
        tvStudentCount = view.findViewById(R.id.tvstudentcount);

        strClass = getResources().getStringArray(R.array.classroom);


        ImageView imgbranch = (ImageView) view.findViewById(R.id.imgbranch);
        ImageView imgclassroom = (ImageView) view.findViewById(R.id.imgclassroom);
        ImageView imgterm = (ImageView) view.findViewById(R.id.imgterm);
        ImageView imgreason = (ImageView) view.findViewById(R.id.imgreason);

        // The classroom field is set up without a list because setSpClassRoom gives it its adapter
        // once the classrooms are loaded. listReason is still empty here and is filled later by
        // setStatusChange.
        setDropdownFilter(spBranch,imgbranch,listBranch);
        setDropdown(spnClassroom,imgclassroom);
        setDropdownFilter(spTerm,imgterm,listTerm);
        setDropdownFilter(spReason,imgreason,listReason);


        // Each tap creates a fresh date picker that writes the chosen date into the matching
        // field.
        view.findViewById(R.id.imgstartdate).setOnClickListener(v -> {
            DatePickerFragment dialog = new DatePickerFragment();
            dialog.setEditTextToDisplay(etStartDate);
            dialog.show(getChildFragmentManager(), null);
        });
        view.findViewById(R.id.imgenddate).setOnClickListener(v -> {
            DatePickerFragment dialog = new DatePickerFragment();
            dialog.setEditTextToDisplay(etEndDate);
            dialog.show(getChildFragmentManager(), null);
        });


        // Toggles the filter panel. The reason row is shown only while the panel is collapsed, so
        // results are narrowed by reason after a search rather than as part of it.
        relfilter.setOnClickListener(v -> {
            if (llfilter.getVisibility() == View.VISIBLE) {
                Utils.animateViewUp(llfilter);
                imgfilter.setImageDrawable(getResources().getDrawable(R.drawable.sort_down));
                relReason.setVisibility(View.VISIBLE);
            } else {
                Utils.animateViewDown(llfilter);
                imgfilter.setImageDrawable(getResources().getDrawable(R.drawable.black_cancel));
                relReason.setVisibility(View.GONE);
            }
        });



        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the count and the export rows first, so a failed or empty search leaves
                // nothing from the previous search to export.
                tvStudentCount.setText("");
                jsonArray=null;
                // Every query is restricted to status Inactive and the user's school and asks for
                // detail=1; the optional filters below are appended to it.
                String fullUrl = Constant.URL + "student" + "?status=Inactive&school_id=" + userschoolid + "&detail="+1;
                String studentFName = etFname.getText().toString();
                String studentSurname = etLname.getText().toString();

                // Names are URI-encoded, so a first name such as "Mary Ann" is sent as
                // "Mary%20Ann". An empty field adds no parameter.
                if (studentFName.length() > 0)
                    fullUrl = fullUrl + "&student_first_name=" + Uri.encode(studentFName);

                if (studentSurname.length() > 0)
                    fullUrl = fullUrl + "&student_last_name=" + Uri.encode(studentSurname);

                // The classroom is sent only when the typed text exactly matches a listed name;
                // free text is ignored. The name's index in listClassroom picks the classroom at
                // the same index in listofClassRoom.
                if(listClassroom.indexOf(spnClassroom.getText().toString())>-1){
                    int classidpos = listClassroom.indexOf(spnClassroom.getText().toString());
                    fullUrl = fullUrl + "&class_id=" + Integer.parseInt(listofClassRoom.get(classidpos).getClassroom_identifier());
                }

                // A date range is sent only when both dates pass the check; if either is blank or
                // invalid, neither date is sent.
                if(Utils.chkUIDateIsValid(etStartDate.getText().toString()) && Utils.chkUIDateIsValid(etEndDate.getText().toString())){
                    fullUrl =  fullUrl + "&start_date=" + Utils.sendDateToApi(etStartDate.getText().toString()) +
                            "&end_date=" + Utils.sendDateToApi(etEndDate.getText().toString());
                }

                // An exact branch name sends that branch's identifier. Otherwise, a user without
                // access to all branches is limited to SchoolBranch.getEmployeeBranchId(). A user
                // with all branches and no branch chosen gets no branch filter.
                if(listBranch.contains(spBranch.getText().toString())){
                    fullUrl = fullUrl + "&branch_ids=" +listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");
                }else if(!SchoolBranch.hasAllBranches){
                    fullUrl = fullUrl + "&branch_ids=" +SchoolBranch.getEmployeeBranchId();
                }


                // Reuses the filter panel's click listener to toggle the panel once the query is
                // built.
                relfilter.performClick();
                Map<String, String> params = new HashMap();
                params.put("url", fullUrl);
                // Old rows are removed before the request, so previous results do not stay on
                // screen while the new ones load.
                listView.removeAllViews();

                // The built URL is passed in the params map under "url".
                ParseController parseController = new ParseController(getActivity(), ParseController.HttpMethod.GET,
                        params, true, getString(R.string.loading),
                        new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {
                                hideKeyboard();
                                try {
                                    // Both lists are emptied, and jsonArray becomes an empty array
                                    // that collects export rows in step with the accepted
                                    // students.
                                    arrStudentlist.clear();
                                    masterArrStudentlist.clear();
                                    jsonArray = new JSONArray();
                                    JSONArray jarrayStudentCache = new JSONArray(response);
                                    // An empty array only shows a toast. setData is not called, so
                                    // the count stays blank and no rows are shown.
                                    if (jarrayStudentCache.length() == 0) {
                                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                                    } else {
                                        try {


                                            // getString throws JSONException when a key is
                                            // missing. The inner catch then ends the loop, and
                                            // students parsed before that object are still drawn
                                            // by setData below.
                                            for (int i = 0; i < jarrayStudentCache.length(); i++) {
                                                JSONObject explrObject = jarrayStudentCache.getJSONObject(i);
                                                Student student = new Student();
                                                student.setClassroom_Identifier(explrObject.getString("Classroom_Identifier"));
                                                student.setClassroom_Name(explrObject.getString("Classroom_Name"));
                                                student.setFrist_Name(explrObject.getString("Frist_Name"));
                                                student.setLast_Name(explrObject.getString("Last_Name"));
                                                student.setGender(explrObject.getString("Gender"));
                                                student.setStudent_Identifier(explrObject.getString("Student_Identifier"));
                                                student.setLegal_Guardian_Identifier(explrObject.getString("Legal_Guardian_Identifier"));

                                                student.setLegal_Guardian_Mobile_Number_1(explrObject.getString("Legal_Guardian_Mobile_Phone_Number_1"));
                                                student.setLegal_Guardian_Email_Address_1(explrObject.getString("Legal_Guardian_Email_Address_1"));
                                                student.setSchoolGeneratedId(explrObject.getString("School_Generated_Id"));

                                                student.setStatusReason(getText(explrObject.getString("Status_Reason")));
                                                student.setStatusBy(getText(explrObject.getString("Status_Reason_By")));
                                                student.setStatusDate(getText(explrObject.getString("Status_Change_Date")));
                                                // Every fetched student starts unchecked.
                                                student.setCategory("inactive");

                                                // Duplicate Student_Identifier values, compared
                                                // ignoring case, are skipped: the first occurrence
                                                // is kept for both display and export.
                                                if(!isFound(student.getStudent_Identifier())){
                                                    arrStudentlist.add(student);
                                                    masterArrStudentlist.add(student);

                                                    JSONObject obj = new JSONObject();
                                                    obj.put("Student",explrObject.getString("Frist_Name") + " " + explrObject.getString("Last_Name"));
                                                    obj.put("Classroom",explrObject.getString("Classroom_Name"));
                                                    obj.put("Contact",getText(explrObject.getString("Legal_Guardian_Mobile_Phone_Number_1")));
                                                    obj.put("Email",getText(explrObject.getString("Legal_Guardian_Email_Address_1")));
                                                    obj.put("Status_Reason",getText(explrObject.getString("Status_Reason")));
                                                    obj.put("Status_Reason_By",getText(explrObject.getString("Status_Reason_By")));
                                                    // The export row carries the status date in the
                                                    // app's display format.
                                                    obj.put("Status_Change_Date",Utils.getDateForAPP(getText(explrObject.getString("Status_Change_Date"))));
                                                    jsonArray.put(obj);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        Log.d("Size", "" + arrStudentlist.size());
                                        setData();

                                    }
                                } catch (Exception e) {
                                    Utils.showToast(getActivity(), response);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String errMsg) {
                                Utils.showToast(getActivity(), errMsg);
                            }


                        });

            }
        });


        // The branch row is shown only when the user has branches.
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
        }
        spBranch.setAdapter(spinnerAdap2(listBranch));
        // With exactly one branch it is preselected, so the search filters by it without the user
        // choosing.
        if(listBranch.size()==1)
            spBranch.setText(listBranch.get(0));

        // Choosing a branch clears the classroom text and rebuilds listofClassRoom from the master
        // list. A classroom is kept when its branch identifier equals the chosen one, ignoring
        // case. listClassroom is cleared first because setSpClassRoom appends to it.
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String branchName = spBranch.getText().toString();
                String branchIdentifier = listOfBranch.get(listBranch.indexOf(branchName)).get("Branch_Identifier");
                if (listBranch.contains(branchName)) {
                    spnClassroom.setText("");
                    listofClassRoom.clear();
                    listClassroom.clear();
                    for (ClassRoom classRoom : masterListOfClassroom) {
                        if (branchIdentifier.equalsIgnoreCase(classRoom.getBranch_identifier())) {
                            listofClassRoom.add(classRoom);
                        }
                    }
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
                // Only a blank branch text restores all classrooms; a partial edit leaves the
                // current classroom list as it is.
                if (s.toString().trim().length() == 0) {
                    spnClassroom.setText("");
                    listofClassRoom.clear();
                    listClassroom.clear();
                    listofClassRoom = new ArrayList<>(masterListOfClassroom);
                    setSpClassRoom();
                }
            }
        });

        setTitle(getString(R.string.search_inactive_students));




        // The report uses the school's id, name and email from preferences and the rows collected
        // by the last search.
        view.findViewById(R.id.tvexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jsonArray!=null && jsonArray.length()!=0){
                    normalCSVExportDialog("Student Inactive Report",pref.getSchoolId(),pref.getSchoolName()
                            ,pref.getSchoolEmail(),jsonArray);
                }else {
                    Utils.showToast(getActivity(), getString(R.string.fail_export));
                }
            }
        });


        // Needs the update-student-profile permission. It counts checked students in
        // arrStudentlist only, so checked students hidden by the reason filter are not counted.
        view.findViewById(R.id.tvactive).setOnClickListener(v ->{
            if(pref.getPERMISSION_UPDATESTUDENTPROFILE()) {
                boolean flag = false;
                int count = 0;
                for(Student student:arrStudentlist){
                    if(student.getCategory().equalsIgnoreCase("active")){
                        count++;
                        flag=true;
                    }
                }
                if(flag){
                    setStudentActiveDialog(count);
                }else{
                    Utils.showToast(getActivity(),getString(R.string.select_onestudent));
                }
            }else{
                Utils.showToast(getActivity(),getString(R.string.permissionmsg));
            }
        });


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pref is created here, after onCreateView has installed listeners that read it, so those
        // listeners rely on this having run before any tap.
        pref = new UserPreference(getActivity());
        userschoolid = pref.getSchoolId();
        // Loads classrooms from the cache, then the term defaults, then starts the reasons
        // request.
        getClassRoomList();
        setSchoolTerm();
        getInactiveReason();
    }

    /**
     * Checks whether a student with the given identifier is already in the list
     */
    public boolean isFound(String sId){
        // Linear scan that ignores case, so building a result of n students costs on the order of
        // n² comparisons.
        boolean flag = false;

            for(Student student:arrStudentlist){
                if(student.getStudent_Identifier().equalsIgnoreCase(sId)){
                    flag=true;
                    break;
                }
            }

        return flag;
    }


    /**
     * This Method is used for Send Bulk Student to Active
     */
    private void setStudentActiveDialog(int count) {
        // Plain dialog without a title bar, laid out for the bulk status change.
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.setstudentactive_inactive_bulk);
        Button btnheader=dialog.findViewById(R.id.btnheader);
        Button btnSubmit=dialog.findViewById(R.id.btnsubmit);
        TextView tvMsg = dialog.findViewById(R.id.tvmsg);
        EditText etstatus=dialog.findViewById(R.id.etstatus);
        ImageView imgstatus=dialog.findViewById(R.id.imgstatus);



        btnheader.setText(getString(R.string.set_student_to_active));
        // The message ends with the count passed in; for example, three checked students read "3
        // Students(s) Selected."
        tvMsg.setText("You about to set the selected student(s) to active.\n" +
                "\n" +
                "Add a reason for setting the student(s) to active and tap on submit to set the student(s) to active.\n\n" + count + " Students(s) Selected.");


        // The picker offers listActiveStatus and writes the choice into the reason field. Tapping
        // the field opens the same picker.
        imgstatus.setOnClickListener(v->{
            SelectDropDownItemDialog dialog1 = new SelectDropDownItemDialog();
            dialog1.listOfItems = listActiveStatus;
            dialog1.setEditTextToDisplay(etstatus);
            dialog1.show(getChildFragmentManager(), null);
        });
        etstatus.setOnClickListener(v->{
            imgstatus.performClick();
        });


        // strStatus must be set before callSetStudentApi, which reads it. A blank reason does not
        // block the submit.
        btnSubmit.setOnClickListener(v ->{
            strStatus = etstatus.getText().toString().trim();
                callSetStudentApi();
            dialog.dismiss();
        });

        dialog.show();

    }

    /**
     * Method for Student Bulk Active
     */
    private void callSetStudentApi() {
        try {
            // The request body holds Status "Active", the chosen reason, the current user's full
            // name and today's date, applied to every listed id.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Status", "Active");
            jsonObject.put("Status_Reason",strStatus);

            jsonObject.put("Status_Reason_By",pref.getPREF_FULLNAME());
            jsonObject.put("Status_Change_Date", Utils.getCurrentDate());

            // This local array hides the export field of the same name, so the export rows are not
            // changed here.
            JSONArray jsonArray =new JSONArray();
            for (Student student:arrStudentlist){
                if(student.getCategory().equalsIgnoreCase("active")){
                    // Ids are sent as integers. A non-numeric id throws NumberFormatException,
                    // which the outer catch swallows, and then no request is made.
                    jsonArray.put(Integer.valueOf(student.getStudent_Identifier()));
                }
            }
            jsonObject.put("Student_Identifiers", jsonArray);


            HashMap<String, String> paramsList = new HashMap<String, String>();
            paramsList.put("url", Constant.URL + "bulk_student_status");
            paramsList.put("body", jsonObject.toString());

            // Sends the body as a PUT to bulk_student_status, with the JSON text under "body".
            ParseController putResponse = new ParseController(getActivity(), ParseController.HttpMethod.PUT,
                    paramsList, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            // After success, Student.getStudents is called for the school and the
                            // search is rerun through the submit button, so the list reflects the
                            // statuses now on the server.
                            displaySuccessAlert(response);
                            Student.getStudents(pref.getSchoolId(),getActivity(),pref);
                            btnSubmit.performClick();

                        }

                        @Override
                        public void onFailed(String errMsg) {
                            displayErrorAlert(errMsg);

                        }

                       });

        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }





    private void setSpClassRoom() {
        // Does nothing for an empty or null list. It appends to listClassroom without clearing it,
        // so callers that rebuild the names clear it first.
        if (listofClassRoom != null && listofClassRoom.size() != 0) {

            // Sorts by trimmed, lower-cased name. For example, " beta" and "Alpha" order as
            // "Alpha", " beta". Sorting listofClassRoom before copying the names keeps both lists
            // index-aligned.
            Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
                @Override
                public int compare(final ClassRoom object1, final ClassRoom object2) {
                    return object1.getClassroom_Name().toLowerCase().trim().compareTo(object2.getClassroom_Name().toLowerCase().trim());

                }
            });

            for (ClassRoom classRoom : listofClassRoom)
                listClassroom.add(classRoom.getClassroom_Name());

            // The adapter gets a copy, so clearing listClassroom later does not change the
            // dropdown's current data.
            ArrayList<String> listFilter = new ArrayList<>(listClassroom);
            // The adapter needs the activity, so building it is skipped once the fragment is
            // detached; the name list is already filled by then.
            if (!isAdded())
                return;
            // Creating ArrayAdapter using the classroom names
            ArrayAdapter<String> classRoomAdapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_item, listFilter);

            // Specify layout to be used when list of choices appears
            classRoomAdapter.setDropDownViewResource(R.layout.spinner_item);

            // Applying the adapter to the classroom field
            spnClassroom.setAdapter(classRoomAdapter);

        }
    }

    /**
     * Parses the classroom cache from preferences. Branch_Identifier is optional, and optString
     * yields an empty string when it is absent.
     */
    private void getClassRoomList() {
        try {
            listofClassRoom.clear();
            JSONArray jArrayclassRoom = new JSONArray(pref.getClassroomCache());

            if (jArrayclassRoom.length() > 0) {
                for (int i = 0; i < jArrayclassRoom.length(); i++) {
                    ClassRoom classroom = new ClassRoom();
                    JSONObject explrObject = jArrayclassRoom.getJSONObject(i);
                    classroom.setClassroom_Name(explrObject.getString("Classroom_Name"));
                    classroom.setClassroom_identifier(explrObject.getString("Classroom_Identifier"));
                    classroom.setBranch_identifier(explrObject.optString("Branch_Identifier"));
                    listofClassRoom.add(classroom);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            // Whether or not parsing succeeded, listofClassRoom is replaced by what
            // ClassRoom.filterBranch returns for the user's branches, and that list becomes the
            // master list.
            listofClassRoom = ClassRoom.filterBranch(listOfBranch);
            masterListOfClassroom = new ArrayList<>(listofClassRoom);
            setSpClassRoom();
        }
    }


    /**
     * Method for getting Inactive Reason
     */
    private void getInactiveReason(){
        listReason.clear();
        listOfReason.clear();

        Map<String, String> params = new HashMap();
        // The query carries the school id plus the activity-log parameters from
        // userActivityLogUrl. A failure is ignored, so the reason lists stay empty.
        params.put("url", Constant.URL + "student/status_change_reason?school_id=" + pref.getSchoolId()+"&"+userActivityLogUrl(pref.getUserId(),"Student Management","Student Profile"));
        ParseController parseController = new ParseController(getActivity(), ParseController.HttpMethod.GET,
                params, false, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        // The response may arrive after the fragment is detached; in that case it
                        // is dropped.
                        if (isAdded())
                            setStatusChange(response);
                    }

                    @Override
                    public void onFailed(String errMsg) {
                    }


                });
    }


    /**
     * Method for setting Inactive Reason
     */
    private void setStatusChange(String response) {
        try {
            listReason.clear();
            listActiveStatus.clear();
            JSONArray jArr = new JSONArray(response);
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jObj = jArr.getJSONObject(i);
                // Only reasons whose Reason_Status is "active" are kept. They are split by
                // category: "Inactive Reason" goes to the filter list, anything else goes to the
                // reactivation list.
                if (getText(jObj.getString("Reason_Status")).equalsIgnoreCase("active")) {
                    if (getText(jObj.getString("Student_Status_Change_Category")).equalsIgnoreCase("Inactive Reason")) {
                        listReason.add(jObj.getString("Student_Status_Change_Reason"));
                    } else {
                        listActiveStatus.add(jObj.getString("Student_Status_Change_Reason"));
                    }
                }
            }
            // Plain String order is case-sensitive, so "Zebra" sorts before "apple".
            Collections.sort(listReason, new Comparator<String>() {
                @Override
                public int compare(final String object1, final String object2) {
                    return object1.compareTo(object2);

                }
            });

            Collections.sort(listActiveStatus, new Comparator<String>() {
                @Override
                public int compare(final String object1, final String object2) {
                    return object1.compareTo(object2);

                }
            });

            spReason.setAdapter(spinnerAdap2(listReason));
            // Picking a reason rebuilds arrStudentlist from the master list, keeping students
            // whose status reason matches ignoring case, and redraws the rows.
            spReason.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listReason.indexOf(spReason.getText().toString())>-1) {
                            arrStudentlist.clear();
                            for (Student student:masterArrStudentlist){
                                if(student.getStatusReason().equalsIgnoreCase(spReason.getText().toString())) {
                                    arrStudentlist.add(student);
                                }
                            }
                            setData();
                        }
                    }
                });

                spReason.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clearing the reason text shows the full search result again.
                        if (s.toString().trim().length() == 0) {
                                arrStudentlist=new ArrayList<>(masterArrStudentlist);
                                setData();
                        }
                    }
                });
            } catch(Exception e){
                e.printStackTrace();
            }
        }


    /**
     * Method for setting term
     */
    private void setSchoolTerm(){
        // The current term and its dates are preselected only when terms exist and the current
        // term index is valid.
        if (listOfSchoolTerm.size() > 0 && SchoolTerm.currentTermIndex > -1 ){
            spTerm.setText(listTerm.get(SchoolTerm.currentTermIndex));
            etStartDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(SchoolTerm.currentTermIndex).get("Begin_Date")));
            etEndDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(SchoolTerm.currentTermIndex).get("End_Date")));
        }

        spTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The term's index in listTerm selects the term map at the same index in
                // listOfSchoolTerm.
                int position1 = listTerm.indexOf(spTerm.getText().toString());
                etStartDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(position1).get("Begin_Date")));
                etEndDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(position1).get("End_Date")));
            }
        });



    }



    /**
     * This method is used to set student's data
     */
    private void setData() {
        // All rows are rebuilt as child views of a LinearLayout on each call; nothing is recycled.
        tvStudentCount.setText(getString(R.string.total_student) + ": " + arrStudentlist.size());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        listView.removeAllViews();

        for (int i = 0; i < arrStudentlist.size(); i++) {
            View view = inflater.inflate(R.layout.rowinactivestudent, listView, false);
            Student student = arrStudentlist.get(i);
            // The tag stores the row's position in arrStudentlist. The checkbox and the row tap
            // use it to look up the student, which works because each change to arrStudentlist
            // here is followed by removing or redrawing the rows.
            view.setTag(i);
            final TextView tvStudentName = (TextView) view.findViewById(R.id.tvstudentname);
            final TextView tvClassName = (TextView) view.findViewById(R.id.tvclassname);
            final TextView tvPhoneNumber = (TextView) view.findViewById(R.id.tvphonenumber);
            final TextView tvEmailAddress = (TextView) view.findViewById(R.id.tvemailaddress);
            final TextView tvStatusDate = (TextView) view.findViewById(R.id.tvstatusdate);
            final TextView tvStatusBy = (TextView) view.findViewById(R.id.tvstatusby);
            final TextView tvStatus = (TextView) view.findViewById(R.id.tvstatus);
            CheckBox chkselect=view.findViewById(R.id.chkselect);

            tvClassName.setVisibility(View.VISIBLE);
            tvStudentName.setText(student.getFrist_Name() +" "+student.getLast_Name());
            tvClassName.setText(student.getClassroom_Name());
            tvPhoneNumber.setText(student.getLegal_Guardian_Mobile_Number_1());
            tvEmailAddress.setText(student.getLegal_Guardian_Email_Address_1());
            tvStatusDate.setText(getTextDesk(Utils.getMonthDateForAPP(student.getStatusDate())));




            setTextHyperLink(tvPhoneNumber);
            // The checked state is set before the listener is attached below, so restoring it does
            // not fire the listener.
            if(student.getCategory().equalsIgnoreCase("active")){
                chkselect.setChecked(true);
            }else{
                chkselect.setChecked(false);
            }

            // The "by" and reason lines appear only when a status-by name exists; otherwise both
            // are hidden.
            if (getText(student.getStatusBy()).trim().length() > 0) {
                tvStatusBy.setText("Set To Inactive By: " +getText(student.getStatusBy()));
                tvStatus.setText("Reason: " +getText(student.getStatusReason()));
            }else{
                tvStatus.setVisibility(View.GONE);
                tvStatusBy.setVisibility(View.GONE);
            }



            tvPhoneNumber.setOnClickListener(v ->{
                Utils.callExternalAction(getActivity(), "Phone", tvPhoneNumber.getText().toString());
            });


            // The checkbox writes the selection back into the student's category, which the
            // activate action and callSetStudentApi read.
            chkselect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = (int)view.getTag();
                    Student stud=arrStudentlist.get(pos);
                    if(isChecked){
                        stud.setCategory("active");
                    }else{
                        stud.setCategory("inactive");
                    }
                }
            });

            // A row tap stores the student's ids and name on MainActivity and opens the student
            // dashboard with isInactive set to true.
            view.setOnClickListener(v -> {
                int pos = (int) view.getTag();
                Student student1 = arrStudentlist.get(pos);
                ((MainActivity) getActivity()).studentId = student1.getStudent_Identifier();
                ((MainActivity) getActivity()).classId = student1.getClassroom_Identifier();
                ((MainActivity) getActivity()).studentName = student1.getFrist_Name() +" "+student1.getLast_Name();
                ((MainActivity) getActivity()).Legal_GuardianIdentifier = student1.getLegal_Guardian_Identifier();

                Log.d("strName11", student1.getFrist_Name() +" "+student1.getLast_Name());
                Bundle bundles = new Bundle();
                bundles.putString("student_id", student1.getStudent_Identifier());
                bundles.putString("student_name", student1.getFrist_Name() +" "+student1.getLast_Name());
                bundles.putString("classid", student1.getClassroom_Identifier());
                bundles.putBoolean("isInactive",true);
                bundles.putString("School_Generated_Id", student1.getSchoolGeneratedId());

                StudentDashboardFragment studentDashboardFragment = StudentDashboardFragment.getInstance(bundles);
                mCommitCallback.onFragmentCommit(studentDashboardFragment, true);
            });
            listView.addView(view);
        }

    }


    /**
     * View.OnClickListener is used for Button Click Listener
     */
    View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.cancel) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    };

    /**
     * Acts only when some view has focus. It uses etFname's window token, which belongs to the
     * same window as the focused view.
     */
    private void hideKeyboard() {
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(etFname.getWindowToken(), 0);
        }
    }

    /**
     * BaseAdapter over arrStudentlist that draws the same row layout. Its count, items and ids are
     * list positions.
     */
    class ListAdapterStudent extends BaseAdapter {
        LayoutInflater mInflater;
        ViewHolder viewHolder;

        public ListAdapterStudent() {
            mInflater = LayoutInflater.from(getActivity());
        }

        public int getCount() {
            return arrStudentlist.size();
        }

        public Object getItem(int position) {
            return arrStudentlist.get(position);
        }

        public long getItemId(int position) {
            return position;
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A holder is created once per inflated row and kept in the view's tag. The text
                // views are still looked up again on each call below.
                viewHolder = new ViewHolder();


                convertView = mInflater.inflate(R.layout.rowinactivestudent, null);

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            Student student = arrStudentlist.get(position);

            viewHolder.tvStudentName = (TextView) convertView.findViewById(R.id.tvstudentname);
            viewHolder.tvClassName = (TextView) convertView.findViewById(R.id.tvclassname);
            viewHolder.tvPhoneNumber = (TextView) convertView.findViewById(R.id.tvphonenumber);
            viewHolder.tvEmailAddress = (TextView) convertView.findViewById(R.id.tvemailaddress);
            viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.tvstatus);

            viewHolder.tvClassName.setVisibility(View.VISIBLE);
            viewHolder.tvStudentName.setText(student.getFrist_Name() +" "+student.getLast_Name());
            viewHolder.tvClassName.setText(student.getClassroom_Name());
            viewHolder.tvPhoneNumber.setText(student.getLegal_Guardian_Mobile_Number_1());
            viewHolder.tvEmailAddress.setText(student.getLegal_Guardian_Email_Address_1());

            // The status line reads, for example, "Set to Inactive by <name> on <date>", with the
            // date in the app's display format. It is written only when a status-by name exists.
            if (getText(student.getStatusBy()).trim().length() > 0) {
                String string = "Set to Inactive by " +getText(student.getStatusBy()) +" on "+Utils.getDateForAPP(student.getStatusDate());
                        viewHolder.tvStatus.setText(string);
            }

            return convertView;
        }

        class ViewHolder {

            LinearLayout llayout;
            TextView tvStudentName;
            TextView tvClassName;
            TextView tvPhoneNumber;
            TextView tvEmailAddress;
            TextView tvStatus;
        }
    }


}
