/*
 * Edits and saves one class-schedule row. Term, course, teacher and classroom choices come from
 * JSON and lists stored in UserPreference, the row held in the static hashMap is shown as an
 * editable form, and the result goes out in a PUT request. onActivityCreated starts a chain that
 * runs after onCreateView has found the views: getSubjectdetails parses terms and courses,
 * getClassRoomList builds classrooms and calls teachersCall, and its setSpTeacher loads the row
 * into listofData and calls setData. Each option list gets a prompt at index 0 in both its object
 * list and its name list, so a spinner position indexes the matching object directly. Row widgets
 * write every edit back into listofData, which sendTimeTableToServer reads into the request body.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.TimePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateClassScheduleTimeTableFragment extends BaseFragment {

    public static UpdateClassScheduleTimeTableFragment newInstance(){ return new UpdateClassScheduleTimeTableFragment();}
    private UserPreference pref;
    private LinearLayout llItems;

    private Spinner spSchoolTerm, spClassroom, spWeekDays;
    /**
     * Resource string arrays. Element 0 of each is the prompt text that is shown in validation
     * toasts and inserted at spinner index 0.
     */
    private String[] strTerm, strClass, strWeek, strSubj, strTeacher;
    /**
     * Maps parsed from the term cache. After setSchoolTermSpinner runs, index 0 holds a
     * placeholder whose School_Term_Identifier is "0", so the term spinner position equals the
     * list index.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * Name lists shared by the course and teacher adapters of every row. They stay index-aligned
     * with listOfCourse and teacherObj because both sides get their prompt inserted at index 0
     * together.
     */
    private List<String> listOfCourseName = new ArrayList<>();
    private List<String> listOfTeacherName = new ArrayList<>();
    /**
     * Row map that setSpTeacher makes the only entry of listofData. Its Teacher_Identifier,
     * Course_Identifier and Classroom_Schedule_Identifier values must be integer strings, because
     * setData and sendTimeTableToServer parse them.
     */
    public static HashMap<String, String> hashMap;
    View view;
    /**
     * Created in getSubjectdetails and dismissed at the end of setSpTeacher.
     */
    ProgressDialog progressDialog;
    private ArrayList<Course> listOfCourse;
    private ArrayList<Teacher> teacherObj;

    /**
     * Static, so the values are shared by every instance of this fragment. They are read to
     * preselect the classroom, term and weekday spinners and must lie within the range of those
     * adapters.
     */
    public static int classPosition, termPosition, weekPosition;
    boolean isFirstTime=true;
    /**
     * Classrooms sorted by name, with a placeholder whose identifier is "0" at index 0 once
     * setSpClassRoom has run.
     */
    private ArrayList<ClassRoom> listofClassRoom;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.classscheduletimetable));
        // pref must exist before getSubjectdetails, which reads every cache and list from it.
        pref = new UserPreference(getActivity());

        // onCreateView has already run at this point, so the spinners and llItems the chain fills
        // are set.
        getSubjectdetails();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.updateclassscheduletimetable, container, false);
        // Set up touch listener for non-text box views to hide keyboard.
        Constant.setupUI(view.findViewById(R.id.hideshowkeyboard), getActivity());

        llItems = (LinearLayout)view.findViewById(R.id.llitems);
        spSchoolTerm = (Spinner) view.findViewById(R.id.spschoolterm);
        spClassroom = (Spinner) view.findViewById(R.id.spclassroom);
        spWeekDays = (Spinner) view.findViewById(R.id.spweekdays);
        // Each array's index 0 is the prompt that the validation checks and the placeholders rely
        // on.
        strClass = getResources().getStringArray(R.array.classroom);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strWeek = getResources().getStringArray(R.array.weekdays);
        strSubj = getResources().getStringArray(R.array.selectsubject);
        strTeacher = getResources().getStringArray(R.array.selectteacher);

        // These resource adapters are temporary for term and classroom. setSpClassRoom and
        // setSchoolTermSpinner replace them when data exists. The weekday spinner keeps its
        // resource list, so its selected text is what gets sent as Week_Day.
        spClassroom.setAdapter(spinnerAdap(strClass));
        spSchoolTerm.setAdapter(spinnerAdap(strTerm));
        spWeekDays.setAdapter(spinnerAdap(strWeek));
        spWeekDays.setSelection(weekPosition);


        spWeekDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (i>0)
                {
                    if (!isFirstTime) {
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Validation, body building and the request all happen in sendTimeTableToServer.
                sendTimeTableToServer();

            }
        });

        return view;
    }

    private void sendTimeTableToServer() {

        // Checks term, then classroom, then weekday. The first one still at its prompt position 0
        // toasts that prompt and nothing is sent.
        if (spSchoolTerm.getSelectedItemPosition()==0)
        {
            Utils.showToast(getActivity(), strTerm[0]);
        }
        else if (spClassroom.getSelectedItemPosition()==0)
        {
            Utils.showToast(getActivity(), strClass[0]);
        }
        else if (spWeekDays.getSelectedItemPosition()==0)
        {
            Utils.showToast(getActivity(), strWeek[0]);
        }
        else
        {
            try {
                // The spinner position works as a list index because of the placeholder at index
                // 0. For example, position 2 picks listOfSchoolTerm.get(2), which is the second
                // term from the cache, and its identifier string is parsed to an int.
                int School_Term_ID_Value = Integer.parseInt(listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier"));
                JSONObject JS = new JSONObject();
                JSONArray JA = new JSONArray();

                JS.put("School_Term_Identifier", School_Term_ID_Value);
                // The classroom position indexes listofClassRoom the same way. The identifier is
                // kept as a string and parsed here.
                JS.put("Classroom_Identifier", Integer.parseInt(listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier()));
                JS.put("Created_By", pref.getName());
                JS.put("Created_Datetime", Utils.getCurrentTimeAndDate2());
                // Sends the weekday's displayed text, not its position.
                JS.put("Week_Day", spWeekDays.getSelectedItem().toString());

                // Adds one Course_List element per row in listofData. Each map holds the values
                // last written by that row's spinner and text listeners.
                for (int i=0;i<listofData.size();i++) {
                    HashMap<String, String> map = listofData.get(i);

                    JSONObject js = new JSONObject();
                    // parseInt throws on a null or non-numeric value, which lands in the outer
                    // catch, so no request is sent. A prompt choice stores "0", which parses to 0.
                    js.put("Teacher_Identifier", Integer.parseInt(map.get("Teacher_Identifier")));
                    js.put("Course_Identifier", Integer.parseInt(map.get("Course_Identifier")));
                    // Period, detail and times are sent as the raw strings typed or picked.
                    js.put("Classroom_Period", map.get("Classroom_Period"));
                    js.put("Scheduled_Detail", map.get("Scheduled_Detail"));
                    js.put("Start_Time", map.get("Start_Time"));
                    js.put("End_Time", map.get("End_Time"));
                    js.put("Classroom_Schedule_Identifier", Integer.parseInt(map.get("Classroom_Schedule_Identifier")));
                    JA.put(js);
                }
                JS.put("Course_List", JA);

                // The body is built before the network check, so a bad value is reported even when
                // offline.
                if (Utils.isNetworkAvailable(getActivity()))
                {
                    Map<String, String> map = new HashMap<>();
                    // The path carries 0 and the schedule row identifiers travel in the body. The
                    // query adds the user id and fixed module and feature labels with spaces
                    // encoded as %20.
                    map.put("url", Constant.URL + "classroom/schedule/0/update?user_id=" + pref.getUserId() + "&app_module=Classroom%20Management&app_feature=Update%20Class%20Schedule");
                    map.put("body", JS.toString());
                    new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // Success is judged only by a "message" key in the reply. The
                                // alert shows that text and popping the back stack leaves this
                                // screen.
                                if (jsonObject.has("message")) {
                                    Utils.showAlert(getActivity(), "Success", jsonObject.getString("message"));
                                    getActivity().getSupportFragmentManager().popBackStack();
                                } else {
                                    Utils.showAlert(getActivity(), "Error", getString(R.string.fail_upload));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A reply that is not a JSON object is shown raw.
                                Utils.showAlert(getActivity(), "Error", result);
                            }
                        }

                        @Override
                        public void onFailed(String msg) {
                            Utils.showAlert(getActivity(), "Error", msg);
                        }
                    });
                }else{
                    internetError();
                }

            } catch (Exception e) {
                // Any failure while building the body ends here. No request is sent and the user
                // sees an error.
                e.printStackTrace();
                Utils.showAlert(getActivity(), "Error", getString(R.string.fail_upload));
            }

        }
    }

    /**
     * Fetches the schedule rows matching the chosen filters and rebuilds the form from them. A
     * term is required. The classroom and weekday filters are added only when they are off their
     * prompt.
     */
    private void changeCall() {
        if (spSchoolTerm.getSelectedItemPosition()==0)
        {
            Utils.showToast(getActivity(), strTerm[0]);
        }
        else {
            Log.w("SetData", "1");
            listofData.clear();
            // Reads the term identifier by spinner position, so position 0 would give the
            // placeholder's "0". That case is stopped by the check above.
            String School_ID = listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier");
            String url = Constant.URL + "classroom/schedule?term_id=" + School_ID  ;
            if (spClassroom.getSelectedItemPosition()>0)
            {
                // For example, term "5", a classroom with identifier "12" and weekday "Monday"
                // give classroom/schedule?term_id=5&class_id=12&week_day=Monday.
                url = url + "&class_id="+ listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier();
            }
            if (spWeekDays.getSelectedItemPosition()>0)
            {
                url = url + "&week_day="+ spWeekDays.getSelectedItem().toString();
            }
            if (Utils.isNetworkAvailable(getActivity())) {
                Map<String, String> map = new HashMap<>();
                map.put("url", url);
                new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        Log.w("SetData", "2");
                        // Clears both the data and the views so rows from an earlier reply never
                        // mix with this one.
                        listofData.clear();
                        llItems.removeAllViews();
                        try {
                            JSONArray jay = new JSONArray(result);
                            // An empty array toasts a message but still falls through to setData,
                            // which leaves the form empty.
                            if (jay.length()==0)
                            {
                                Utils.showToast(getActivity(), getString(R.string.fail_record));
                            }
                            for (int i = 0; i < jay.length(); i++) {
                                JSONObject jobj = jay.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                // getString throws if a key is missing. That aborts the loop,
                                // skips setData and toasts the raw reply, leaving any rows parsed
                                // so far in listofData.
                                map.put("Classroom_Name", jobj.getString("Classroom_Name"));
                                map.put("Course_Name", jobj.getString("Course_Name"));
                                map.put("Course_Identifier", jobj.getString("Course_Identifier"));
                                map.put("Teacher_Identifier", jobj.getString("Teacher_Identifier"));
                                map.put("Teacher_Name", jobj.getString("Teacher_Name"));
                                map.put("Classroom_Period", jobj.getString("Classroom_Period"));
                                map.put("Week_Day", jobj.getString("Week_Day"));
                                map.put("Scheduled_Detail", jobj.getString("Scheduled_Detail"));
                                map.put("Start_Time", jobj.getString("Start_Time"));
                                map.put("End_Time", jobj.getString("End_Time"));
                                map.put("Classroom_Schedule_Identifier", jobj.getString("Classroom_Schedule_Identifier"));
                                // These keys are the ones setData reads and sendTimeTableToServer
                                // sends.
                                listofData.add(map);

                            }
                            setData();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.showToast(getActivity(), result);
                        }

                    }

                    @Override
                    public void onFailed(String msg) {

                    }
                });
            }else {
                internetError();
            }
        }

    }

    private void getClassRoomList() {
        ArrayList<HashMap<String, String>> listofclassroom = pref.getListOfClassroom();
        listofClassRoom = new ArrayList<>();
        // Starts at 1, so the entry at index 0 of the stored list is not copied. setSpClassRoom
        // inserts its own prompt at index 0 after sorting. With a stored list of 0 or 1 entries,
        // listofClassRoom stays empty and the classroom spinner keeps the resource array.
        for (int i = 1; i < listofclassroom.size(); i++) {

            ClassRoom c = new ClassRoom();
            HashMap<String, String> map = listofclassroom.get(i);

            c.setClassroom_Name(map.get("Classroom_Name"));
            c.setClassroom_identifier(map.get("Classroom_Identifier"));

            listofClassRoom.add(c);
        }


        setSpClassRoom();
        // Passing 0 selects the cache branch of teachersCall. That branch runs synchronously, so
        // the teacher list and the row form are built before this method returns.
        teachersCall(pref.getSchoolId(),0);

    }


    /**
     * One map per form row. A row's view tag is its index here, and its listeners replace values
     * in that map by key.
     */
    ArrayList<HashMap<String, String>> listofData = new ArrayList<>();

    int Classroom_Schedule_Identifier=0;
    public void getSubjectdetails(){

        // A new dialog is created on every call. It is shown only while the fragment is attached.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        // When offline, nothing is parsed, the dialog is not shown and internetError handles the
        // screen.
        if (Utils.isNetworkAvailable(getActivity())){

            if (isAdded()){
                progressDialog.show();
            }

            try {
                // Any failure here, such as bad JSON or a key missing for getString, toasts
                // fail_term and skips setSchoolTermSpinner. The course step below still runs.
                JSONArray jsa = new JSONArray(pref.getTermCache());
                // Clearing first keeps a repeated call from stacking terms and placeholders.
                listOfSchoolTerm.clear();
                for (int ik = 0; ik < jsa.length(); ik++) {
                    JSONObject obj = jsa.getJSONObject(ik);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
                    map.put("Begin_Date", obj.getString("Begin_Date"));
                    map.put("End_Date", obj.getString("End_Date"));
                    map.put("Term_Name", obj.getString("Term_Name"));
                    map.put("Note_Comment", obj.getString("Note_Comment"));
                    map.put("Current_Term_Indicator", obj.getString("Current_Term_Indicator"));
                    listOfSchoolTerm.add(map);
                }

                setSchoolTermSpinner();

            }catch (Exception e){
                Utils.showToast(getActivity(), getString(R.string.fail_term));
            }


            listOfCourse =  new ArrayList<>();

            try {

                // Courses use optString and optInt, so a missing key yields "" or 0 instead of
                // aborting the loop.
                JSONArray array = new JSONArray(pref.getCOURSECACHE());

                if(array.length() > 0){
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Course c = new Course();
                        c.setName(obj.optString("Name"));
                        c.setCourse_Identifier(obj.optInt("Course_Identifier"));
                        c.setCreated_By(obj.optString("Created_By"));
                        c.setCreated_Datetime(obj.optString("Created_Datetime"));
                        c.setUpdated_By(obj.optString("Updated_By"));
                        c.setTeacher_Identifier(obj.optInt("Teacher_Identifier"));
                        c.setSchool_Identifier(obj.optInt("School_Identifier"));
                        listOfCourse.add(c);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                setSpSubject();
                getClassRoomList();
            }

        }else {
            internetError();
        }

    }
    /**
     * Rebuilds llItems with one inflated row per listofData map. Each row gets its own adapters
     * over the shared name lists, and its tag records its index so every listener finds its map at
     * event time.
     */
    private void setData() {
        Log.w("SetData", "setdata");
        llItems.removeAllViews();
        getActivity().getLayoutInflater();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int j = 0; j < listofData.size(); j++) {
            HashMap<String, String> map = listofData.get(j);
            final View convertView = inflater.inflate(R.layout.rowclassscheduletime, llItems, false);
            convertView.setTag(j);
            final Spinner spCourse = (Spinner) convertView.findViewById(R.id.spcourse);
            final Spinner spTeacher = (Spinner) convertView.findViewById(R.id.spteacher);
            final EditText etperiod = (EditText) convertView.findViewById(R.id.etclassperiod);
            final EditText etcomment = (EditText) convertView.findViewById(R.id.etcomment);
            final EditText etstarttime = (EditText) convertView.findViewById(R.id.etstarttime);
            final EditText etendtime = (EditText) convertView.findViewById(R.id.etendtime);
            final TextView tvstarttime = (TextView) convertView.findViewById(R.id.tvstarttime);
            final TextView tvendtime = (TextView) convertView.findViewById(R.id.tvendtime);

            // Because of the aligned prompt, spinner position i corresponds to
            // listOfCourse.get(i).
            ArrayAdapter<String> adapterSubj = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_item, listOfCourseName);
            adapterSubj.setDropDownViewResource(R.layout.spinner_item);
            spCourse.setAdapter(adapterSubj);

            ArrayAdapter<String> adapterTeacher = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_item, listOfTeacherName);
            adapterTeacher.setDropDownViewResource(R.layout.spinner_item);
            spTeacher.setAdapter(adapterTeacher);

            etperiod.setText(getText(map.get("Classroom_Period")));
            etcomment.setText(getText(map.get("Scheduled_Detail")));
            // Each time is put both in a TextView, which is the tap target, and in an EditText,
            // whose watcher keeps the map current.
            tvstarttime.setText(getText(map.get("Start_Time")));
            tvendtime.setText(getText(map.get("End_Time")));
            etstarttime.setText(getText(map.get("Start_Time")));
            etendtime.setText(getText(map.get("End_Time")));
            String teacherid = map.get("Teacher_Identifier");
            // Selects the first teacher whose id matches ignoring case. With no match, the new
            // adapter stays at position 0, the prompt.
            for (int s = 0; s < teacherObj.size(); s++) {
                if (teacherObj.get(s).getTeacher_Identifier().equalsIgnoreCase(teacherid)) {
                    spTeacher.setSelection(s);
                    break;
                }
            }

            // Tapping the start time opens a TimePickerFragment pointed at this row's EditText.
            // That EditText's watcher then updates the map and this TextView.
            tvstarttime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(
                        View view) {

                    final EditText etstarttime = (EditText) convertView.findViewById(R.id.etstarttime);
                    int k = (int) convertView.getTag();
                    TimePickerFragment newFragment = new TimePickerFragment();
                    if (view.getId() == R.id.tvstarttime) {
                        newFragment.setEditTextToDisplay(etstarttime);
                    }
                    // The child fragment manager ties the picker dialog to this fragment.
                    newFragment.show(getChildFragmentManager(), null);
                }
            });

            tvendtime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(
                        View view) {
                    final EditText etendtime = (EditText) convertView.findViewById(R.id.etendtime);
                    int k = (int) convertView.getTag();
                    TimePickerFragment newFragment = new TimePickerFragment();
                    if (view.getId() == R.id.tvendtime) {
                        newFragment.setEditTextToDisplay(etendtime);
                    }
                    newFragment.show(getChildFragmentManager(), null);
                }
            });
            // Stores the chosen teacher's id in this row's map. Position 0 stores "0" from the
            // placeholder. For example, with sorted [prompt, Amy, Zed], position 2 stores Zed's
            // id.
            spTeacher.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(
                        AdapterView<?> adapterView,
                        View view, int i, long l) {
                    int k = (int) convertView.getTag();
                    HashMap<String, String> mp = listofData.get(k);
                    mp.put("Teacher_Identifier", teacherObj.get(i).getTeacher_Identifier());
                    listofData.set(k, mp);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            String courseid = map.get("Course_Identifier");
            // parseInt throws if the row has no numeric course id.
            int crsid = Integer.parseInt(courseid);
            for (int g = 0; g < listOfCourse.size(); g++) {
                // Compares against the int ids in listOfCourse. The placeholder has id 0, so a row
                // with course id 0 selects the prompt.
                if (listOfCourse.get(g).getCourse_Identifier() == crsid) {
                    spCourse.setSelection(g);
                    break;
                }
            }
            spCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(
                        AdapterView<?> adapterView,
                        View view, int i, long l) {
                    int k = (int) convertView.getTag();
                    HashMap<String, String> mp = listofData.get(k);
                    // Stored as a string so that sendTimeTableToServer can parse it back.
                    mp.put("Course_Identifier", listOfCourse.get(i).getCourse_Identifier()+"");
                    listofData.set(k, mp);
                }

                @Override
                public void onNothingSelected(
                        AdapterView<?> adapterView) {

                }
            });

            // Each text watcher writes after every change, so the map always holds the field's
            // current text.
            etperiod.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(
                        CharSequence charSequence,
                        int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(
                        CharSequence charSequence,
                        int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(final Editable editable) {
                    int k = (int) convertView.getTag();
                    HashMap<String, String> mp = listofData.get(k);
                    mp.put("Classroom_Period", editable.toString());
                    listofData.set(k, mp);
                }
            });

            etcomment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(
                        CharSequence charSequence,
                        int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(
                        CharSequence charSequence,
                        int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(final Editable editable) {
                    int k = (int) convertView.getTag();
                    HashMap<String, String> mp = listofData.get(k);
                    mp.put("Scheduled_Detail", editable.toString());
                    listofData.set(k, mp);
                }
            });

            etstarttime.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(
                        CharSequence charSequence,
                        int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(
                        CharSequence charSequence,
                        int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(final Editable editable) {
                    int k = (int) convertView.getTag();
                    HashMap<String, String> mp = listofData.get(k);
                    mp.put("Start_Time", editable.toString());
                    listofData.set(k, mp);
                    // Mirrors the picked or typed time into the visible TextView.
                    tvstarttime.setText(editable.toString());
                }
            });

            etendtime.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(
                        CharSequence charSequence,
                        int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(
                        CharSequence charSequence,
                        int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(
                        final Editable editable) {
                    int k = (int) convertView.getTag();
                    HashMap<String, String> mp = listofData.get(k);
                    mp.put("End_Time", editable.toString());
                    listofData.set(k, mp);
                    tvendtime.setText(editable.toString());
                }
            });

            // Rows are added in listofData order, matching their tags.
            llItems.addView(convertView);
        }

    }


    /**
     * Builds teacherObj either from a GET filtered by classId when i is positive, or from the
     * teacher cache when i is 0. Both paths skip duplicate ids and end in setSpTeacher.
     */
    public void teachersCall(String School_ID, final int i){

        Map<String, String> map = new HashMap<>();

        String url1 = Constant.URL + "teacher?school_id=" + School_ID;

        if (i>0)
        {
            map.put("url", url1 + "&classId=" + i);

            new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {

                    try {
                        // A fresh list each time keeps setSpTeacher from inserting a second
                        // placeholder.
                        teacherObj = new ArrayList<>();

                        JSONArray array = new JSONArray(result);
                        if(array.length() > 0){
                            for (int i = 0; i < array.length(); i++) {
                                Teacher t = new Teacher();
                                JSONObject obj = array.getJSONObject(i);
                                t.setFrist_Name(obj.getString("Frist_Name"));
                                t.setLast_Name(obj.getString("Last_Name"));
                                String tid = obj.getString("Teacher_Identifier");
                                t.setTeacher_Identifier(tid);
                                t.setPerson_Identifier(obj.getString("Person_Identifier"));
                                t.setStatus(obj.getString("Status"));

                                // When Teacher.isTeacherFound reports the id is already listed,
                                // the later entry is dropped and the first occurrence kept.
                                if (!Teacher.isTeacherFound(tid, teacherObj)) {
                                    teacherObj.add(t);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block runs even when parsing stops midway, using the
                        // teachers read so far.
                        setSpTeacher();
                    }

                }

                @Override
                public void onFailed(String msg) {

                }
            });
        }else {

            try {
                teacherObj = new ArrayList<>();

                // The cache branch runs on the calling thread, unlike the request branch.
                JSONArray array = new JSONArray(pref.getTeacherCache());
                if(array.length() > 0){
                    for (int i1 = 0; i1 < array.length(); i1++) {
                        Teacher t = new Teacher();
                        JSONObject obj = array.getJSONObject(i1);
                        t.setFrist_Name(obj.getString("Frist_Name"));
                        t.setLast_Name(obj.getString("Last_Name"));
                        String tid = obj.getString("Teacher_Identifier");
                        t.setTeacher_Identifier(tid);
                        t.setPerson_Identifier(obj.getString("Person_Identifier"));
                        t.setStatus(obj.getString("Status"));

                        if (!Teacher.isTeacherFound(tid, teacherObj)) {
                            teacherObj.add(t);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                setSpTeacher();
            }


        }



    }


    /**
     * Sorts teachers, builds their names, and inserts a placeholder at index 0 of both lists so
     * positions stay aligned. Then it resets the rows. The loading dialog is closed in
     * every case, also when there are no teachers.
     */
    private void setSpTeacher() {

        if (teacherObj != null) {

            if(teacherObj.size() != 0){


                // Compares lowercased, trimmed full names, so "bob smith" sorts after "Alice
                // Jones".
                Collections.sort(teacherObj, new Comparator<Teacher>() {
                    @Override
                    public int compare(Teacher lhs, Teacher rhs) {

                        String teacher_name_lhs = lhs.getFrist_Name()+" "+lhs.getLast_Name();
                        String teacher_name_rhs = rhs.getFrist_Name()+" "+rhs.getLast_Name();

                        return teacher_name_lhs.toLowerCase().trim().compareTo(teacher_name_rhs.toLowerCase().trim());
                    }
                });

                listOfTeacherName.clear();

                for (Teacher t : teacherObj) {
                    listOfTeacherName.add(t.getFrist_Name()+" "+t.getLast_Name());
                }

                Teacher t = new Teacher();
                t.setFrist_Name("Select Teacher");
                t.setLast_Name("");
                t.setTeacher_Identifier("0");
                teacherObj.add(0,t);
                // The name list shows strTeacher[0] at index 0, while the placeholder object
                // carries id "0".
                listOfTeacherName.add(0, strTeacher[0]);

                Log.w("SetData", "3");
                // Resets the form to the single static row, discarding any earlier rows. When no
                // teachers exist, this block is skipped and the form is not built.
                listofData.clear();
                listofData.add(hashMap);
                setData();
                isFirstTime=false;
            }
        }

        // Closes the dialog opened in getSubjectdetails, whether or not teachers loaded.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    /**
     * Sorts courses by lowercased, trimmed name, rebuilds the shared name list and inserts a
     * placeholder with id 0 at index 0 of both lists. It must run before setData, whose course
     * adapters read listOfCourseName. An empty list changes nothing.
     */
    private void setSpSubject() {

        if (listOfCourse != null) {

            if (listOfCourse.size() != 0) {

                Collections.sort(listOfCourse, new Comparator<Course>() {
                    @Override
                    public int compare(Course lhs, Course rhs) {
                        return lhs.getName().toLowerCase().trim().compareTo(rhs.getName().toLowerCase().trim());
                    }
                });

                listOfCourseName.clear();

                for (Course c : listOfCourse) {
                    listOfCourseName.add(c.getName());
                }

                Course c = new Course();
                c.setCourse_Identifier(0);
                c.setName("Select Subject");
                listOfCourse.add(0, c);
                listOfCourseName.add(0, strSubj[0]);
            }
        }
    }

    /**
     * Sorts classrooms by lowercased, trimmed name, prepends the prompt to both lists and replaces
     * the classroom adapter. classPosition is then applied, so it must fit the new size.
     */
    private void setSpClassRoom() {

        if (listofClassRoom != null) {
            if (listofClassRoom.size() != 0) {

                Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
                    @Override
                    public int compare(ClassRoom lhs, ClassRoom rhs) {
                        String grade_lhs = lhs.getClassroom_Name();
                        String grade_rhs = rhs.getClassroom_Name();
                        return grade_lhs.toLowerCase().trim().compareTo(grade_rhs.toLowerCase().trim());
                    }
                });

                List<String> listclassroomname = new ArrayList<>();
                for (ClassRoom g : listofClassRoom) {
                    listclassroomname.add(g.getClassroom_Name());
                }

                ClassRoom gd = new ClassRoom();
                gd.setClassroom_identifier("0");
                gd.setSchool_identifier("0");
                gd.setClassroom_Name("Select Classroom");
                listofClassRoom.add(0, gd);
                listclassroomname.add(0, strClass[0]);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.spinner_item, listclassroomname);
                adapter.setDropDownViewResource(R.layout.spinner_item);
                spClassroom.setAdapter(adapter);

                spClassroom.setSelection(classPosition);

            }
        }

    }

    /**
     * Term names keep the cache order without sorting. A placeholder is always added at index 0 so
     * that spinner positions match list indices.
     */
    private void setSchoolTermSpinner() {

        if (listOfSchoolTerm != null){
            if (listOfSchoolTerm.size()!=0){

                List<String> listTermName = new ArrayList<>();

                for (HashMap<String, String> gd : listOfSchoolTerm) {
                    listTermName.add(gd.get("Term_Name"));
                }


                HashMap<String, String> map = new HashMap<>();
                map.put("School_Term_Identifier","0");
                map.put("Begin_Date","");
                map.put("End_Date","");
                map.put("Term_Name","Select School Term");
                map.put("Note_Comment","");
                map.put("Current_Term_Indicator","");
                listOfSchoolTerm.add(0, map);
                listTermName.add(0, strTerm[0]);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.spinner_item, listTermName);
                adapter.setDropDownViewResource(R.layout.spinner_item);
                spSchoolTerm.setAdapter(adapter);

                // termPosition must fit the new list, which is one longer than the parsed terms.
                spSchoolTerm.setSelection(termPosition);

            }else {

                // With no terms, only the placeholder and the prompt exist, so the spinner stays
                // at 0 and sendTimeTableToServer stops at the term check.
                HashMap<String, String> map = new HashMap<>();
                map.put("School_Term_Identifier","0");
                map.put("Begin_Date","");
                map.put("End_Date","");
                map.put("Term_Name","");
                map.put("Note_Comment","");
                map.put("Current_Term_Indicator","");
                listOfSchoolTerm.add(0, map);

                List<String> listTermName = new ArrayList<>();
                listTermName.add(0, strTerm[0]);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.spinner_item, listTermName);
                adapter.setDropDownViewResource(R.layout.spinner_item);
                spSchoolTerm.setAdapter(adapter);

            }
        }
    }
}
