/*
 * Lets a user edit a student's GES transcript marks level by level and add extra subjects, then
 * sends everything back in one PUT. Classrooms and courses are parsed from JSON cached in
 * UserPreference, and the transcript's detail rows are fetched by GET into listOfData. Choosing a
 * classroom sets strLevelName, which prefixes every mark key. It then redraws two row lists:
 * listOfTempData for the loaded subjects in llayout, and listOfTempTranscript for added subjects
 * in llayout2. Save copies the current level's edits into listOfData or mapOfTranscript and resets
 * the classroom spinner. Update joins both collections into the request body.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;

/**
 * Row views hold no state of their own; every TextWatcher and spinner listener writes straight
 * into the map at its row's tag index, and rows are rebuilt from these lists on each classroom
 * change or removal.
 */
public class UpdateStudentTranscript extends BaseFragment {

    private android.widget.Spinner spClassroom;
    private android.widget.TextView tvStudentName;
    private android.widget.EditText edtSchoolYear;
    private android.widget.LinearLayout llayout;
    private android.widget.LinearLayout llayout2;

    /**
     * Classroom maps with Classroom_Identifier, Classroom_Name and Level_Name, sorted by name;
     * after setClassroom, index 0 holds a placeholder, so a classroom spinner position is also an
     * index into this list.
     */
    private ArrayList<java.util.HashMap<String, String>> listOfClassroom = new java.util.ArrayList<>();
    /**
     * strClass fills the classroom spinner until setClassroom replaces its adapter, and
     * strClass[0] then labels the empty choice; strCourse[0] labels the empty subject choice.
     */
    private String[] strClass, strCourse;
    /**
     * Subject spinner labels, kept index-aligned with listOfCourse so that a selected spinner
     * position also picks the matching course identifier.
     */
    private java.util.List<String> listCourseName = new ArrayList<>();
    /**
     * strLevelName prefixes every mark key; for example, a level named A gives
     * A_Term_1_Calculated_Total_Marks. It is set to an empty string when the placeholder classroom
     * is chosen.
     */
    private String strStudentID, strStudentName, strClassName, strLevelName, strTranscriptID;
    private ArrayList<Student> listOfStudent = new ArrayList<>();
    /**
     * Courses parsed from the cache, plus a placeholder with identifier 0 inserted at index 0 by
     * setSpSubject.
     */
    private ArrayList<Course> listOfCourse = new ArrayList<>();
    /**
     * One entry per added subject, holding Course_Identifier, Course_Name, index (spinner
     * position) and remove ("no" or "yes"); entries marked "yes" stay here until addTranscript
     * passes validation and drops them.
     */
    private ArrayList<java.util.HashMap<String, String>> listOfSelectedCourses = new ArrayList<>();
    /**
     * Detail rows of the loaded transcript, each holding every key of the server's detail object
     * as a string; saved edits are merged into these rows by Course_Name.
     */
    private ArrayList<java.util.HashMap<String, String>> listOfData = new ArrayList<>();
    private UserPreference pref;
    /**
     * Per-level copies of the listOfData rows that back the llayout views; list indices match the
     * row views' tags.
     */
    private ArrayList<java.util.HashMap<String, String>> listOfTempData = new ArrayList<>();
    /**
     * Rows for added subjects shown in llayout2; indices match the row views' tags, and each
     * redraw in addNewSubject renumbers them.
     */
    private ArrayList<java.util.HashMap<String, String>> listOfTempTranscript = new ArrayList<>();
    /**
     * Saved extra subjects, keyed by Course_Identifier as a string. These maps are sent together
     * with listOfData.
     */
    private java.util.HashMap<String, java.util.HashMap<String, String>> mapOfTranscript = new java.util.HashMap<>();

    /**
     * The bundle is expected to carry Student_Transcript_Identifier, Student_Identifier,
     * Student_Name and Classroom_Name, which onCreateView reads.
     */
    public static UpdateStudentTranscript newInstance(Bundle data){
       UpdateStudentTranscript fragment = new UpdateStudentTranscript();
        fragment.setArguments(data);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reviewstudenttranscript, viewGroup, false);

        pref = new UserPreference(getActivity());

        setTitle(getString(R.string.update_student_transcript));

        // The student fields are filled only when the bundle holds a transcript identifier;
        // otherwise the fragment pops the back stack.
        Bundle b = getArguments();
        if(b!=null && b.containsKey("Student_Transcript_Identifier")) {
            strTranscriptID = b.getString("Student_Transcript_Identifier");
            strStudentID = b.getString("Student_Identifier");
            strStudentName = b.getString("Student_Name");
            strClassName = b.getString("Classroom_Name");
        }else{
            getActivity().getSupportFragmentManager().popBackStack();
        }

        // initUI runs first because the loaders below write into its views and read strClass and
        // strCourse. getClassroom and getCourse parse cached JSON synchronously, so the classroom
        // spinner and subject labels exist before the transcript GET returns.
        initUI(rootView);
        getClassroom();
        getCourse(strStudentID);
        getTranscript();

       return rootView;
    }

    private void initUI(View rootView){

        spClassroom = rootView.findViewById(R.id.sppreviousclassroom);
        tvStudentName = rootView.findViewById(R.id.tvstudentname);
        edtSchoolYear = rootView.findViewById(R.id.edtschoolyear);
        llayout = rootView.findViewById(R.id.llayout);
        llayout2 = rootView.findViewById(R.id.llayout2);

        strClass = getResources().getStringArray(R.array.previousclassroom);
        strCourse = getResources().getStringArray(R.array.selectsubject);

        spClassroom.setAdapter(spinnerAdap(strClass));
        tvStudentName.setText(strStudentName + " (" + strClassName + ")");

        rootView.findViewById(R.id.btnadd).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Appends a blank subject row and its selected-course entry, then redraws
                // llayout2.
                addNewSubject(1);
            }
        });

        rootView.findViewById(R.id.btnsave).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Validates the current level's edits and stores them in memory only; nothing
                // reaches the server until Update is pressed.
                addTranscript();
            }
        });

        rootView.findViewById(R.id.btnupdate).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Sending needs the update-transcript permission flag from UserPreference; without
                // it only a toast is shown.
                if(pref.getPERMISSION_UPDATESTUDENTTRANSCRIPT())
                    sendData();
                else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });

    }

    /**
     * Parses the classroom cache. A JSONException, such as a missing key in one object, is
     * printed, skips setClassroom and leaves the strClass adapter that initUI set.
     */
    private void getClassroom(){
        listOfClassroom.clear();
        try {
            String data = pref.getClassroomCache();
            org.json.JSONArray mainArray = new org.json.JSONArray(data);
            // An empty cache array shows the fail_classroom toast, and the spinner keeps its
            // initial adapter.
            if (mainArray.length() > 0) {
                for(int i = 0; i < mainArray.length(); i++){
                    org.json.JSONObject classObj = mainArray.getJSONObject(i);
                    java.util.HashMap<String, String> classMap = new java.util.HashMap<String, String>();
                    classMap.put("Classroom_Identifier", classObj.getString("Classroom_Identifier"));
                    classMap.put("Classroom_Name", classObj.getString("Classroom_Name"));
                    classMap.put("Level_Name", classObj.getString("Level_Name"));
                    listOfClassroom.add(classMap);
                }
            }else{
                Utils.showToast(getActivity(), getString(R.string.fail_classroom));
            }

            if (listOfClassroom.size() > 0) {
                setClassroom();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Sorting happens before the placeholder is inserted, so the placeholder stays at index 0 and
     * listName stays aligned with listOfClassroom.
     */
    private void setClassroom(){
        java.util.Collections.sort(listOfClassroom, new java.util.Comparator<java.util.HashMap<String,String>>() {
            @Override
            public int compare(java.util.HashMap<String,String> s1, java.util.HashMap<String,String> s2) {
                return s1.get("Classroom_Name").compareTo(s2.get("Classroom_Name"));
            }
        });

        java.util.List<String> listName = new ArrayList<>();
        for(java.util.HashMap<String, String> map : listOfClassroom){
            listName.add(map.get("Classroom_Name"));
        }
        // The placeholder map has no Level_Name, and the listener never reads that key for
        // position 0.
        java.util.HashMap<String, String> emptyMap = new java.util.HashMap<>();
        emptyMap.put("Classroom_Identifier", "0");
        emptyMap.put("Classroom_Name", "");
        listOfClassroom.add(0, emptyMap);
        listName.add(0 , strClass[0]);
        spClassroom.setAdapter(spinnerAdap2(listName));

        spClassroom.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> adapterView, android.view.View view, int pos, long l) {
                // A real classroom loads that level's marks through setData(0) and rebuilds the
                // added subjects with any saved marks through addNewSubject(2). The placeholder
                // clears the level and shows blank rows through setData(3) and addNewSubject(3).
                // addTranscript relies on this branch when it resets the selection to 0.
                if(pos > 0) {
                    strLevelName = listOfClassroom.get(pos).get("Level_Name");
                    setData(0);
                    addNewSubject(2);
                }else{
                    strLevelName = "";
                    setData(3);
                    addNewSubject(3);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Fetches the student's transcripts and keeps only the detail rows of the transcript whose
     * Student_Transcript_Identifier equals strTranscriptID.
     */
    private void getTranscript(){
        listOfData.clear();
        llayout.removeAllViews();
        java.util.HashMap<String, String> urlParam = new java.util.HashMap<String, String>();
        // The response is read as a JSON array of transcripts, so the loop below still filters by
        // identifier even though transcript_id is in the query.
        urlParam.put("url", Constant.URL + "student/transcript?school_id=" + pref.getSchoolId()
                + "&student_id=" + strStudentID + "&transcript_id=" + strTranscriptID + "&detail=1&transcript_type=ges");
        new ParseController(getActivity(), ParseController.HttpMethod.GET,
                urlParam, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try{
                    org.json.JSONArray mainArray = new org.json.JSONArray(result);
                    if(mainArray.length() > 0){
                        for(int i = 0; i < mainArray.length(); i++){
                            org.json.JSONObject transcriptObj = mainArray.getJSONObject(i);
                            // Identifiers are compared as strings, and the loop breaks at the
                            // first match, so only one transcript's details are kept.
                            if(transcriptObj.getString("Student_Transcript_Identifier").equals(strTranscriptID)){
                                org.json.JSONArray detailArray = transcriptObj.getJSONArray("GES_Student_Transcript_Details");
                                if(detailArray.length() > 0){
                                    for(int b=0; b < detailArray.length(); b++){
                                        org.json.JSONObject detailObj = detailArray.getJSONObject(b);
                                        java.util.HashMap<String, String> data = new java.util.HashMap<String, String>();
                                        // Every key of the detail object is copied, so fields this
                                        // screen never edits are still included when sendData
                                        // builds the PUT body.
                                        java.util.Iterator<String> iter = detailObj.keys();
                                        while (iter.hasNext()) {
                                            String key = iter.next();
                                            String value = detailObj.getString(key);
                                            data.put(key, value);
                                        }
                                        listOfData.add(data);
                                    }
                                }
                                break;
                            }
                        }
                    }else{
                        // An empty response shows fail_record, while a matching transcript with no
                        // details leaves listOfData empty with no message.
                        displayMessage(getString(R.string.fail_record));
                    }

                    // Rows are drawn with blank marks through type 3; choosing a classroom later
                    // fills them through setData(0).
                    if (listOfData.size() > 0) {
                        setData(3);
                    }

                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            @Override
            public void onFailed(String error) {
                displayErrorAlert(error);
            }
        });
    }

    /**
     * Parses the course cache; optString and optInt return an empty string and 0 for a missing
     * Name or Course_Identifier, so one incomplete object does not stop the parse.
     */
    private void getCourse(String strStudentID){
        listOfCourse.clear();
        try {
            String data = pref.getCOURSECACHE();
            org.json.JSONArray mainArray = new org.json.JSONArray(data);
            if (mainArray.length() > 0) {
                for(int i = 0; i < mainArray.length(); i++){
                    org.json.JSONObject classObj = mainArray.getJSONObject(i);
                    Course course = new Course();
                    course.setName(classObj.optString("Name"));
                    course.setCourse_Identifier(classObj.optInt("Course_Identifier"));
                    listOfCourse.add(course);
                }
            }

            // Subject labels and the placeholder are built only when at least one course was
            // parsed.
            if (listOfCourse.size() > 0) {
                setSpSubject();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Labels are built from the cached courses first, then the strCourse[0] placeholder goes to
     * index 0 of both lists so positions stay aligned. For example, courses X and Y give labels
     * placeholder, X, Y and identifiers 0, X's id, Y's id.
     */
    private void setSpSubject(){
        listCourseName.clear();
        for(Course course : listOfCourse){
            listCourseName.add(course.getName());
        }
        Course course = new Course();
        course.setName(strCourse[0]);
        course.setCourse_Identifier(0);
        listCourseName.add(0, strCourse[0]);
        listOfCourse.add(0, course);
    }

    // type 3 shows the loaded subjects with empty marks; any other type fills in the marks of strLevelName
    private void setData(int type){
        // Rebuilds every llayout row from listOfData, discarding any edits in listOfTempData that
        // were not saved, and clears the school year field first.
        llayout.removeAllViews();
        listOfTempData.clear();
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(getActivity());
        edtSchoolYear.setText("");
        if(type == 3){
            // With the placeholder classroom, strLevelName is empty, so the keys become, for
            // example, _Term_1_Calculated_Total_Marks.
            for(java.util.HashMap<String, String> data : listOfData){
                java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
                map.put("Course_Name", data.get("Course_Name"));
                map.put(strLevelName + "_Term_1_Calculated_Total_Marks", "");
                map.put(strLevelName + "_Term_2_Calculated_Total_Marks", "");
                map.put(strLevelName + "_Term_3_Calculated_Total_Marks", "");
                listOfTempData.add(map);
            }
        }else{

            for(java.util.HashMap<String, String> data : listOfData){
                // Each row overwrites the school year field, so it ends with the last row's
                // academic year for this level.
                edtSchoolYear.setText(getText(data.get(strLevelName + "_Academic_Year")));
                java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
                map.put("Course_Name", data.get("Course_Name"));
                map.put(strLevelName + "_Term_1_Calculated_Total_Marks", data.get(strLevelName + "_Term_1_Calculated_Total_Marks"));
                map.put(strLevelName + "_Term_2_Calculated_Total_Marks", data.get(strLevelName + "_Term_2_Calculated_Total_Marks"));
                map.put(strLevelName + "_Term_3_Calculated_Total_Marks", data.get(strLevelName + "_Term_3_Calculated_Total_Marks"));
                listOfTempData.add(map);
            }
        }
         if(listOfTempData.size() > 0) {
            for (int i = 0; i < listOfTempData.size(); i++) {
                final android.view.View view = inflater.inflate(R.layout.rowreviewstudenttranscript, llayout, false);
                // The tag is the row's index in listOfTempData, which the watchers use to find
                // their map.
                view.setTag((i));
                final java.util.HashMap<String, String> map = listOfTempData.get(i);
                android.widget.TextView tvSubject = view.findViewById(R.id.tvsubject);
                android.widget.EditText edtTerm1 = view.findViewById(R.id.edtterm1);
                android.widget.EditText edtTerm2 = view.findViewById(R.id.edtterm2);
                android.widget.EditText edtTerm3 = view.findViewById(R.id.edtterm3);
                tvSubject.setText(map.get("Course_Name"));
                // Texts are set before the watchers are attached, so loading saved marks does not
                // fire them, and no average is written until the user edits a term.
                if(type != 3) {
                    edtTerm1.setText(getText(map.get(strLevelName + "_Term_1_Calculated_Total_Marks")));
                    edtTerm2.setText(getText(map.get(strLevelName + "_Term_2_Calculated_Total_Marks")));
                    edtTerm3.setText(getText(map.get(strLevelName + "_Term_3_Calculated_Total_Marks")));
                }

                edtTerm1.addTextChangedListener(new android.text.TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(android.text.Editable editable) {
                        // Stores the new term 1 text, then recomputes the level average from all
                        // three terms, each passed through convertNullToZerp. For example, 70, 80
                        // and 90 give 240 / 3 = 80.0, stored as "80.0".
                        int index = (int)view.getTag();
                        java.util.HashMap<String , String> map1 = listOfTempData.get(index);
                        map1.put(strLevelName + "_Term_1_Calculated_Total_Marks", editable.toString());
                        double avg = (Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_1_Calculated_Total_Marks")))
                                + Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_2_Calculated_Total_Marks")))
                                + Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_3_Calculated_Total_Marks")))) / 3;
                        map1.put(strLevelName + "_Avg_Calculated_Total_Marks", String.valueOf(avg));
                        listOfTempData.set(index, map1);
                    }
                });

                edtTerm2.addTextChangedListener(new android.text.TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(android.text.Editable editable) {
                        // Same update for term 2; for example, 85, 90 and 92 give 267 / 3 = 89.0,
                        // stored as "89.0".
                        int index = (int)view.getTag();
                        java.util.HashMap<String , String> map1 = listOfTempData.get(index);
                        map1.put(strLevelName + "_Term_2_Calculated_Total_Marks", editable.toString());
                        double avg = (Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_1_Calculated_Total_Marks")))
                                + Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_2_Calculated_Total_Marks")))
                                + Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_3_Calculated_Total_Marks")))) / 3;
                        map1.put(strLevelName + "_Avg_Calculated_Total_Marks", String.valueOf(avg));
                        listOfTempData.set(index, map1);
                    }
                });

                edtTerm3.addTextChangedListener(new android.text.TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(android.text.Editable editable) {
                        // Same update for term 3; the _Avg_Calculated_Total_Marks key is written
                        // only by these watchers, never by setData itself.
                        int index = (int)view.getTag();
                        java.util.HashMap<String , String> map1 = listOfTempData.get(index);
                        map1.put(strLevelName + "_Term_3_Calculated_Total_Marks", editable.toString());
                        double avg = (Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_1_Calculated_Total_Marks")))
                                + Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_2_Calculated_Total_Marks")))
                                + Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_3_Calculated_Total_Marks")))) / 3;
                        map1.put(strLevelName + "_Avg_Calculated_Total_Marks", String.valueOf(avg));
                        listOfTempData.set(index, map1);
                    }
                });

                llayout.addView(view);
            }
        }
    }

    // type 1 appends an empty subject row, type 2 rebuilds the rows for the selected classroom
    private void addNewSubject(int type){
        // Types other than 1 and 2 (0 after a row is cleared, 3 for the placeholder classroom)
        // keep listOfTempTranscript as it is and only redraw it.
        llayout2.removeAllViews();
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(getActivity());
        if(type == 1){
            // A new row starts with identifier "0" and spinner index 0, and its twin entry in
            // listOfSelectedCourses tracks the chosen course across redraws and level changes.
            java.util.HashMap<String, String> map = new java.util.HashMap<>();
            map.put("Course_Name", "");
            map.put("Course_Identifier", "0");
            map.put("index", "0");
            map.put(strLevelName + "_Term_1_Calculated_Total_Marks", "");
            map.put(strLevelName + "_Term_2_Calculated_Total_Marks", "");
            map.put(strLevelName + "_Term_3_Calculated_Total_Marks", "");
            listOfTempTranscript.add(map);

            java.util.HashMap<String, String> map1 = new java.util.HashMap<String, String>();
            map1.put("Course_Name", "");
            map1.put("Course_Identifier", "0");
            map1.put("index", "0");
            map1.put("remove","no");
            listOfSelectedCourses.add(map1);
        }else if(type == 2){
             // When subjects have been saved, a course found in mapOfTranscript is shown through
             // its saved map, so marks entered for this level reappear; other courses get blank
             // rows for the new level.
             if(mapOfTranscript.size() > 0){
                 listOfTempTranscript.clear();
                 for(int i= 0; i < listOfSelectedCourses.size(); i++) {
                     java.util.HashMap<String, String> map = listOfSelectedCourses.get(i);
                     if(map.get("remove").equals("no")) {
                         if (mapOfTranscript.get(map.get("Course_Identifier")) != null) {
                             if (mapOfTranscript.get(map.get("Course_Identifier")).size() > 0) {
                                 // The saved map object itself goes into the row list, not a copy,
                                 // so later watcher edits on this row change the map held in
                                 // mapOfTranscript directly.
                                 listOfTempTranscript.add(mapOfTranscript.get(map.get("Course_Identifier")));
                             } else {
                                 java.util.HashMap<String, String> map1 = new java.util.HashMap<>();
                                 map1.put("Course_Name", map.get("Course_Name"));
                                 map1.put("Course_Identifier", map.get("Course_Identifier"));
                                 map1.put("index", map.get("index"));
                                 map1.put(strLevelName + "_Term_1_Calculated_Total_Marks", "");
                                 map1.put(strLevelName + "_Term_2_Calculated_Total_Marks", "");
                                 map1.put(strLevelName + "_Term_3_Calculated_Total_Marks", "");
                                 listOfTempTranscript.add(map1);
                             }
                         } else {
                             java.util.HashMap<String, String> map1 = new java.util.HashMap<>();
                             map1.put("Course_Name", map.get("Course_Name"));
                             map1.put("Course_Identifier", map.get("Course_Identifier"));
                             map1.put("index", map.get("index"));
                             map1.put(strLevelName + "_Term_1_Calculated_Total_Marks", "");
                             map1.put(strLevelName + "_Term_2_Calculated_Total_Marks", "");
                             map1.put(strLevelName + "_Term_3_Calculated_Total_Marks", "");
                             listOfTempTranscript.add(map1);
                         }
                     }
                 }
            }else {
                 // With nothing saved yet, every entry not marked "yes" is rebuilt as a blank row
                 // for the new level, keeping its chosen course and spinner index.
                 listOfTempTranscript.clear();
                 for (java.util.HashMap<String, String> map : listOfSelectedCourses) {
                     if(map.get("remove").equals("yes")) continue;
                     java.util.HashMap<String, String> map1 = new java.util.HashMap<>();
                     map1.put("Course_Name", map.get("Course_Name"));
                     map1.put("Course_Identifier", map.get("Course_Identifier"));
                     map1.put("index", map.get("index"));
                     map1.put(strLevelName + "_Term_1_Calculated_Total_Marks", "");
                     map1.put(strLevelName + "_Term_2_Calculated_Total_Marks", "");
                     map1.put(strLevelName + "_Term_3_Calculated_Total_Marks", "");
                     listOfTempTranscript.add(map1);
                 }
             }
        }

        if(listOfTempTranscript.size() > 0) {
            for (int i = 0; i < listOfTempTranscript.size(); i++) {
                final android.view.View view = inflater.inflate(R.layout.rowreviewstudenttranscript, llayout2, false);
                view.setTag((i));
                java.util.HashMap<String, String> map = listOfTempTranscript.get(i);
                // Added-subject rows hide the fixed subject label and show a subject spinner and a
                // clear button instead.
                view.findViewById(R.id.tvsubject).setVisibility(android.view.View.GONE);
                final android.widget.Spinner spSubject = view.findViewById(R.id.spsubject);
                android.widget.ImageView imgClearButton = view.findViewById(R.id.imgclearbtn);
                android.widget.EditText edtTerm1 = view.findViewById(R.id.edtterm1);
                android.widget.EditText edtTerm2 = view.findViewById(R.id.edtterm2);
                android.widget.EditText edtTerm3 = view.findViewById(R.id.edtterm3);

                spSubject.setVisibility(android.view.View.VISIBLE);
                imgClearButton.setVisibility(android.view.View.VISIBLE);
                spSubject.setAdapter(spinnerAdap2(listCourseName));
                // The stored position restores the chosen subject; it indexes listCourseName,
                // whose entry 0 is the placeholder.
                spSubject.setSelection(Integer.valueOf(map.get("index")));
                // Type 3 leaves the term fields blank on screen, while the rows' maps keep
                // whatever marks they already hold.
                if(type != 3) {
                    edtTerm1.setText(getText(map.get(strLevelName + "_Term_1_Calculated_Total_Marks")));
                    edtTerm2.setText(getText(map.get(strLevelName + "_Term_2_Calculated_Total_Marks")));
                    edtTerm3.setText(getText(map.get(strLevelName + "_Term_3_Calculated_Total_Marks")));
                }

                imgClearButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View clearView) {
                        // Marks the first selected-course entry with the same identifier as
                        // removed, drops the row, and redraws with type 0 so that tags are
                        // renumbered to match the shorter list. The saved map in mapOfTranscript
                        // is dropped later, by addTranscript.
                        int index = (int)view.getTag();
                        java.util.HashMap<String , String> map1 = listOfTempTranscript.get(index);
                        for(int b = 0; b < listOfSelectedCourses.size(); b++) {
                            java.util.HashMap<String, String> map2 = listOfSelectedCourses.get(b);
                            if(map2.get("Course_Identifier").equals(map1.get("Course_Identifier"))) {
                                map2.put("remove", "yes");
                                listOfSelectedCourses.set(b, map2);
                                break;
                            }
                        }
                        listOfTempTranscript.remove(index);
                        addNewSubject(0);
                    }
                });

                spSubject.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(android.widget.AdapterView<?> adapterView, android.view.View v, int position, long l) {
                        // Copies the chosen course into the row's map, then updates the first
                        // selected-course entry whose identifier equals the row's previous one.
                        // The position is valid in listOfCourse because listCourseName and
                        // listOfCourse are aligned.
                        int index = (int)view.getTag();
                        java.util.HashMap<String , String> map1 = listOfTempTranscript.get(index);
                        String orgId = map1.get("Course_Identifier");
                        map1.put("Course_Identifier", String.valueOf(listOfCourse.get(position).getCourse_Identifier()));
                        map1.put("Course_Name", spSubject.getSelectedItem().toString());
                        map1.put("index", String.valueOf(position));
                        listOfTempTranscript.set(index, map1);
                        for(int b = 0; b < listOfSelectedCourses.size(); b++) {
                            java.util.HashMap<String, String> map2 = listOfSelectedCourses.get(b);
                            if(map2.get("Course_Identifier").equals(orgId)) {
                                map2.put("Course_Identifier", String.valueOf(listOfCourse.get(position).getCourse_Identifier()));
                                map2.put("Course_Name", spSubject.getSelectedItem().toString());
                                map2.put("index", String.valueOf(position));
                                listOfSelectedCourses.set(b, map2);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

                    }
                });

                edtTerm1.addTextChangedListener(new android.text.TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(android.text.Editable editable) {
                        // Same term 1 update and averaging as the llayout rows, applied to the
                        // added subject's map in listOfTempTranscript.
                        int index = (int)view.getTag();
                        java.util.HashMap<String , String> map1 = listOfTempTranscript.get(index);
                        map1.put(strLevelName + "_Term_1_Calculated_Total_Marks", editable.toString());
                        double avg = (Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_1_Calculated_Total_Marks")))
                                + Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_2_Calculated_Total_Marks")))
                                + Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_3_Calculated_Total_Marks")))) / 3;
                        map1.put(strLevelName + "_Avg_Calculated_Total_Marks", String.valueOf(avg));
                        listOfTempTranscript.set(index, map1);
                    }
                });

                edtTerm2.addTextChangedListener(new android.text.TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(android.text.Editable editable) {
                        // Term 2 update for the added subject; for example, blank terms 1 and 3
                        // contribute whatever convertNullToZerp yields for them.
                        int index = (int)view.getTag();
                        java.util.HashMap<String , String> map1 = listOfTempTranscript.get(index);
                        map1.put(strLevelName + "_Term_2_Calculated_Total_Marks", editable.toString());
                        double avg = (Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_1_Calculated_Total_Marks")))
                                + Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_2_Calculated_Total_Marks")))
                                + Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_3_Calculated_Total_Marks")))) / 3;
                        map1.put(strLevelName + "_Avg_Calculated_Total_Marks", String.valueOf(avg));
                        listOfTempTranscript.set(index, map1);
                    }
                });

                edtTerm3.addTextChangedListener(new android.text.TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(android.text.Editable editable) {
                        // Term 3 update for the added subject, writing the average under the
                        // current level's key.
                        int index = (int)view.getTag();
                        java.util.HashMap<String , String> map1 = listOfTempTranscript.get(index);
                        map1.put(strLevelName + "_Term_3_Calculated_Total_Marks", editable.toString());
                        double avg = (Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_1_Calculated_Total_Marks")))
                                + Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_2_Calculated_Total_Marks")))
                                + Double.valueOf(convertNullToZerp(map1.get(strLevelName + "_Term_3_Calculated_Total_Marks")))) / 3;
                        map1.put(strLevelName + "_Avg_Calculated_Total_Marks", String.valueOf(avg));
                        listOfTempTranscript.set(index, map1);
                    }
                });

                llayout2.addView(view);
            }
        }
    }

    /**
     * Validates and commits the current level's edits for both row lists in turn. Each part stops
     * at its first row with a blank term or a blank school year and shows a toast.
     */
    private void addTranscript(){
        boolean check = true;
        if (listOfTempTranscript.size() > 0) {
            for (java.util.HashMap<String, String> map : listOfTempTranscript) {
                // Term checks come first, so a blank school year is reported only for a row whose
                // three terms are all filled.
                if (getText(map.get(strLevelName + "_Term_1_Calculated_Total_Marks")).trim().length() == 0
                        || getText(map.get(strLevelName + "_Term_2_Calculated_Total_Marks")).trim().length() == 0
                        || getText(map.get(strLevelName + "_Term_3_Calculated_Total_Marks")).trim().length() == 0) {
                    Utils.showToast(getActivity(), "Enter Marks for All Subjects");
                    check = false;
                    break;
                } else if (getText(edtSchoolYear.getText().toString()).trim().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.school_year));
                    check = false;
                    break;
                }
            }

            if(check) {
                // Removals are applied only after validation passes, and each entry marked "yes"
                // also drops its saved map from mapOfTranscript.
                java.util.List<String> listOfIndex = new ArrayList<>();
                for(int i= 0; i < listOfSelectedCourses.size(); i++){
                    java.util.HashMap<String, String> map = listOfSelectedCourses.get(i);
                    if(map.get("remove").equals("yes")) {
                        mapOfTranscript.remove(map.get("Course_Identifier"));
                        listOfIndex.add(String.valueOf(i));
                    }
                }

                // remove from the highest index down so the earlier indices stay valid
                for (int j = listOfIndex.size() - 1; j >= 0; j--) {
                    int i = Integer.parseInt(listOfIndex.get(j));
                    listOfSelectedCourses.remove(i);
                }

                // Each row is stamped with the school year and transcript identifier, then merged
                // by Course_Identifier. An existing saved map receives every key of the row, so
                // marks from other levels stay (a map holding level A marks gains the level B
                // keys). A new course stores the row map itself.
                for (java.util.HashMap<String, String> map : listOfTempTranscript) {
                    map.put(strLevelName + "_Academic_Year", edtSchoolYear.getText().toString());
                    map.put("Student_Transcript_Identifier", strTranscriptID);
                    if(mapOfTranscript.size() > 0){
                        if(mapOfTranscript.containsKey(map.get("Course_Identifier"))){
                            java.util.HashMap<String, String> map1 = mapOfTranscript.get(map.get("Course_Identifier"));
                            for (String key : map.keySet()) {
                               map1.put(key, map.get(key));
                            }
                            mapOfTranscript.put(map.get("Course_Identifier"), map1);
                        }else{
                            mapOfTranscript.put(map.get("Course_Identifier"), map);
                        }
                    }else {
                        mapOfTranscript.put(map.get("Course_Identifier"), map);
                    }
                }
                // Moving back to the placeholder classroom lets the spinner listener redraw both
                // lists as blank rows.
                spClassroom.setSelection(0);
            }
        }

        // The loaded-subject rows are checked and committed separately, whether or not the
        // added-subject check above passed.
        if (listOfTempData.size() > 0) {
            boolean check2 = true;
            for (java.util.HashMap<String, String> map1 : listOfTempData) {
                if (getText(map1.get(strLevelName + "_Term_1_Calculated_Total_Marks")).trim().length() == 0
                        || getText(map1.get(strLevelName + "_Term_2_Calculated_Total_Marks")).trim().length() == 0
                        || getText(map1.get(strLevelName + "_Term_3_Calculated_Total_Marks")).trim().length() == 0) {
                    Utils.showToast(getActivity(), "Enter Marks for All Subjects");
                    check2 = false;
                    break;
                } else if (getText(edtSchoolYear.getText().toString()).trim().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.school_year));
                    check2 = false;
                    break;
                }
            }
            if(check2) {
                for (java.util.HashMap<String, String> map1 : listOfTempData) {
                    for (int i = 0; i < listOfData.size(); i++) {
                        java.util.HashMap<String, String> data = listOfData.get(i);
                        // Rows are matched by Course_Name, and there is no break, so every
                        // listOfData row with that name receives the current level's terms,
                        // average and school year.
                        if (map1.get("Course_Name").equals(data.get("Course_Name"))) {
                            data.put(strLevelName + "_Term_1_Calculated_Total_Marks", map1.get(strLevelName + "_Term_1_Calculated_Total_Marks"));
                            data.put(strLevelName + "_Term_2_Calculated_Total_Marks", map1.get(strLevelName + "_Term_2_Calculated_Total_Marks"));
                            data.put(strLevelName + "_Term_3_Calculated_Total_Marks", map1.get(strLevelName + "_Term_3_Calculated_Total_Marks"));
                            data.put(strLevelName + "_Avg_Calculated_Total_Marks", map1.get(strLevelName + "_Avg_Calculated_Total_Marks"));
                            data.put(strLevelName + "_Academic_Year", edtSchoolYear.getText().toString());
                        }
                        listOfData.set(i, data);
                    }
                }
               spClassroom.setSelection(0);
            }
        }
    }

    /**
     * Sends the loaded rows followed by the saved extra subjects as one JSON array in a PUT body;
     * the saved maps follow HashMap iteration order, which is unspecified.
     */
    private void sendData(){
        try {
            // Copying keeps listOfData free of the appended maps, so pressing Update again after a
            // failed request does not duplicate them.
            ArrayList<java.util.HashMap<String, String>> listToSend = new ArrayList<>(listOfData);
            if(mapOfTranscript.size() > 0){
                // Each map is appended to a copy of listOfData, so it is sent alongside the loaded rows.
                for(String key : mapOfTranscript.keySet()){
                    java.util.HashMap<String, String> map = mapOfTranscript.get(key);
                    listToSend.add(map);
                }
            }
            org.json.JSONArray mainArray = new org.json.JSONArray();
            for(java.util.HashMap<String, String> map : listToSend){
                org.json.JSONObject jObject = new org.json.JSONObject();
                // Every value goes into the JSON object as the string held in the map.
                for(String key : map.keySet()){
                    jObject.put(key, map.get(key));
                }
                mainArray.put(jObject);
            }

            java.util.HashMap<String, String> urlParam = new java.util.HashMap<String, String>();
            urlParam.put("url", Constant.URL + "student/transcript");
            urlParam.put("body", mainArray.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.PUT,
                    urlParam, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    // On success the fragment leaves the back stack after the alert; on failure it
                    // stays, with all in-memory edits intact.
                    displaySuccessAlert(result);
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onFailed(String error) {
                    displayErrorAlert(error);
                }
            });
        }catch(Exception ex){
            // A JSONException while building the body is printed, and no request is made.
            ex.printStackTrace();
        }
    }
}
