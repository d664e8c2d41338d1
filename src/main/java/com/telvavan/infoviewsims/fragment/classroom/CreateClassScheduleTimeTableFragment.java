/*
 * Lets a user build one weekday's timetable for a chosen school term and classroom as a list of
 * editable rows, then posts it as JSON to the classroom/schedule endpoint. Term, course, classroom
 * and teacher choices are loaded from UserPreference caches into lists whose index 0 is a
 * placeholder, so each list lines up position for position with its spinner. Rows live in
 * listofData, one string map per row; changeData rebuilds every row view from those maps, and each
 * row's listeners write edits straight back into the map at the row's tag. On creation the load
 * chain runs getSubjectdetails, then getClassRoomList, then teachersCall, which ends by rendering
 * rows; arguments can seed listofData with rows to copy. sendTimeTableToServer checks the spinners
 * and every row before sending, and after a reply carrying a message it clears the rows and the
 * weekday for the next entry.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateClassScheduleTimeTableFragment extends BaseFragment
{

    /**
     * The three header spinners; each gets an adapter led by a placeholder, and position 0 on any
     * of them blocks submission.
     */
    private Spinner spSchoolTerm, spClassroom, spWeekDays;
    /**
     * String arrays from resources; element 0 of each is the placeholder label, which also serves
     * as the toast text when that choice is missing.
     */
    private String[] strClass, strTerm, strWeek, strCourse, strTeacher;
    private LinearLayout llItems;
    private UserPreference pref;

    /**
     * Classrooms shown in spClassroom, with a placeholder carrying identifier "0" at index 0 once
     * setSpClassRoom has run; submission reads the identifier at the spinner's selected position.
     */
    private ArrayList<ClassRoom> listofClassRoom;
    /**
     * Term maps lined up with spSchoolTerm positions once setSchoolTermSpinner has inserted its
     * placeholder at index 0.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * A shallow copy of ClassRoom.listOfClassRoom taken when the fragment is constructed; it
     * becomes the classroom list for a term that has no entry in SchoolTerm.mapOfTermClassroom.
     */
    private ArrayList<ClassRoom> masterlistofClassTerm = new ArrayList<ClassRoom>(ClassRoom.listOfClassRoom);

    /**
     * One map per schedule row with keys Classroom_Period, Scheduled_Detail, Start_Time, End_Time,
     * Teacher_Identifier and Course_Identifier, all held as strings; "0" in either identifier
     * means nothing has been chosen.
     */
    private ArrayList<HashMap<String, String>> listofData = new ArrayList<>();
    /**
     * Courses and their display names kept in the same order, with the placeholder at index 0 in
     * both; every row's course spinner adapter wraps listOfCourseName.
     */
    private ArrayList<Course> listOfCourse;
    private List<String> listOfCourseName = new ArrayList<>();
    /**
     * Teachers and their display names, kept in the same order, so a teacher spinner position
     * indexes teacherObj directly.
     */
    private ArrayList<Teacher> teacherObj;
    private List<String> listOfTeacherName = new ArrayList<>();

    public CreateClassScheduleTimeTableFragment() {
    }

    /**
     * The arguments may carry a listofData entry holding rows to copy in, which onCreateView picks
     * up.
     */
    public static CreateClassScheduleTimeTableFragment newInstance(Bundle args)
    {
        CreateClassScheduleTimeTableFragment fragment = new CreateClassScheduleTimeTableFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.classscheduletimetable));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.createclassscheduletimetable, container, false);
        Constant.setupUI(v.findViewById(R.id.hideshowkeyboard), getActivity());
        initUI(v);
        // pref is created only after initUI, which does not read it; getSubjectdetails needs it
        // and starts the chain that fills terms, courses, classrooms and teachers and finally
        // renders the rows.
        pref = new UserPreference(getActivity());
        getSubjectdetails();

        Bundle bundle = getArguments();
        // With arguments present, the bundled rows replace listofData and teachersCall runs again,
        // so that its changeData(0) renders them with teacher and course spinners preselected from
        // each row's identifiers.
        if (bundle != null) {
            listofData = (ArrayList<HashMap<String, String>>) bundle.getSerializable("listofData");
            teachersCall(pref.getSchoolId(), 0);
            Utils.showAlert(getActivity(), getString(R.string.alert), getString(R.string.copy_school_schedule_msg));
        }
        return v;
    }

    /**
     * Gives the header spinners their resource-array adapters as a first state;
     * setSchoolTermSpinner and setSpClassRoom may later replace the term and classroom adapters
     * with data-backed ones.
     */
    private void initUI(View v)
    {
        llItems = (LinearLayout) v.findViewById(R.id.llitems);
        spSchoolTerm = (Spinner) v.findViewById(R.id.spschoolterm);
        spClassroom = (Spinner) v.findViewById(R.id.spclassroom);
        spWeekDays = (Spinner) v.findViewById(R.id.spweekdays);

        strClass = getResources().getStringArray(R.array.classroom);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strWeek = getResources().getStringArray(R.array.weekdays);
        strCourse = getResources().getStringArray(R.array.selectsubject);
        strTeacher = getResources().getStringArray(R.array.selectteacher);

        spSchoolTerm.setAdapter(spinnerAdap(strTerm));
        spClassroom.setAdapter(spinnerAdap(strClass));
        spWeekDays.setAdapter(spinnerAdap(strWeek));

        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                sendTimeTableToServer();
            }
        });

        // Add appends a blank row and Delete drops the last row; both redraw every row through
        // changeData.
        v.findViewById(R.id.btnaddcourse).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                changeData(1);
            }
        });

        v.findViewById(R.id.btndelete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                changeData(2);
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first problem with a toast: term, classroom and
     * weekday must not be on position 0, at least one row must exist, then each row is checked in
     * turn. A bad row anywhere means nothing is posted, since the request is only sent after the
     * loop finishes.
     */
    private void sendTimeTableToServer()
    {
        if (spSchoolTerm.getSelectedItemPosition() == 0)
        {
            Utils.showToast(getActivity(), strTerm[0]);
        } else if (spClassroom.getSelectedItemPosition() == 0)
        {
            Utils.showToast(getActivity(), strClass[0]);
        } else if (spWeekDays.getSelectedItemPosition() == 0)
        {
            Utils.showToast(getActivity(), strWeek[0]);
        } else if (listofData.size() == 0)
        {
            Utils.showToast(getActivity(), getString(R.string.one_record));
        } else
        {
            try {
                // The selected positions index straight into listOfSchoolTerm and listofClassRoom
                // because both carry their placeholder at index 0, matching the spinners. Example:
                // choosing the second real term selects position 2, which reads
                // listOfSchoolTerm.get(2).
                int schholTerm = Integer.parseInt(listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier"));
                int classroom = Integer.parseInt(listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier());

                JSONObject jsonObject = new JSONObject();
                JSONArray courseListJsonArray = new JSONArray();

                jsonObject.put("School_Term_Identifier", schholTerm);
                jsonObject.put("Classroom_Identifier", classroom);
                jsonObject.put("Created_By", pref.getName());
                jsonObject.put("Created_Datetime", Utils.getCurrentTimeAndDate2());
                // Week_Day is sent as the displayed text of the selected weekday, not its
                // position.
                jsonObject.put("Week_Day", spWeekDays.getSelectedItem().toString());

                for (int i = 0; i < listofData.size(); i++) {
                    HashMap<String, String> hashMap = listofData.get(i);
                    JSONObject courseObject = new JSONObject();
                    // Per-row checks run in this order: course chosen, period filled, both times
                    // filled, both times accepted by Utils.validateTime, start not after end, then
                    // teacher chosen.
                    if (hashMap.get("Course_Identifier").equalsIgnoreCase("0")) {
                        Utils.showToast(getActivity(), getString(R.string.enter_courseall));
                        return;
                    } else if (hashMap.get("Classroom_Period").length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter_classroomall));
                        return;
                    } else if (hashMap.get("Start_Time").length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter_startimeall));
                        return;
                    } else if (hashMap.get("End_Time").length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter_endtimeall));
                        return;
                    } else if (!Utils.validateTime(hashMap.get("Start_Time"))) {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.valid_time) + " hh:mm a");
                        return;
                    } else if (!Utils.validateTime(hashMap.get("End_Time"))) {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.valid_time) + " hh:mm a");
                        return;
                    } else {

                        /*check selected time with start and end time*/
                        SimpleDateFormat inFormat = new SimpleDateFormat("hh:mm a");
                        Date date1 = inFormat.parse(hashMap.get("Start_Time"));
                        Date date2 = inFormat.parse(hashMap.get("End_Time"));
                        if (date1.after(date2)) {
                            Utils.showToast(getActivity(), "Start Time cannot be later than End Time");
                            return;
                        }

                    }
                    if (hashMap.get("Teacher_Identifier").equalsIgnoreCase("0")) {
                        Utils.showToast(getActivity(), getString(R.string.enter_teacherall));
                        return;
                    }

                    // Identifiers go out as numbers, while period, detail and times go out as the
                    // strings kept in the row; Scheduled_Detail stays the empty string unless the
                    // comment dialog set it.
                    courseObject.put("Teacher_Identifier", Integer.parseInt(hashMap.get("Teacher_Identifier")));
                    courseObject.put("Course_Identifier", Integer.parseInt(hashMap.get("Course_Identifier")));
                    courseObject.put("Classroom_Period", hashMap.get("Classroom_Period"));
                    courseObject.put("Scheduled_Detail", hashMap.get("Scheduled_Detail"));
                    courseObject.put("Start_Time", hashMap.get("Start_Time"));
                    courseObject.put("End_Time", hashMap.get("End_Time"));

                    courseListJsonArray.put(courseObject);
                }

                jsonObject.put("Course_List", courseListJsonArray);

                // The JSON is fully built before the network check, so without a connection
                // internetError is shown, no request is made and the rows stay as they are.
                if (Utils.isNetworkAvailable(getActivity()))
                {
                    Map<String, String> params = new HashMap<String, String>();
                    // user_id and the app module and feature names travel as query parameters; the
                    // schedule itself goes as the request body.
                    String url = Constant.URL + "classroom/schedule?user_id=" + pref.getUserId()
                            + "&app_module=Classroom%20Management&app_feature=Create%20Class%20Schedule";
                    params.put("url", url);
                    params.put("body", jsonObject.toString());

                    new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
                    {
                        @Override
                        public void onSuccess(String result)
                        {
                            try {
                                JSONObject object = new JSONObject(result);
                                // Success is recognised only by a message field in the JSON reply;
                                // term and classroom stay selected while the weekday returns to
                                // its placeholder and all rows are dropped, ready for the next
                                // day's entry.
                                if (object.has("message"))
                                {
                                    Utils.showAlert(getActivity(), "Success", object.getString("message"));
                                    spWeekDays.setSelection(0);
                                    listofData.clear();
                                    llItems.removeAllViews();
                                    return;
                                }
                                Utils.showAlert(getActivity(), "Error", getString(R.string.fail_upload));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Utils.showAlert(getActivity(), "Error", result);
                            }

                        }

                        @Override
                        public void onFailed(String result) {
                            Utils.showAlert(getActivity(), "Error", result);
                        }
                    });
                } else {
                    internetError();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showAlert(getActivity(), "Error", getString(R.string.fail_upload));
            }

        }
    }

    /**
     * Builds listofClassRoom from the cached classroom maps starting at index 1, so the first
     * cached entry is not added, then fills the classroom spinner and loads teachers from the
     * cache, which in turn renders the rows.
     */
    private void getClassRoomList()
    {
        ArrayList<HashMap<String, String>> listofValues = pref.getListOfClassroom();
        listofClassRoom = new ArrayList<>();
        for (int i = 1; i < listofValues.size(); i++) {
            ClassRoom obj = new ClassRoom();
            HashMap<String, String> mapValues = listofValues.get(i);
            obj.setClassroom_Name(mapValues.get("Classroom_Name"));
            obj.setClassroom_identifier(mapValues.get("Classroom_Identifier"));
            listofClassRoom.add(obj);
        }

        setSpClassRoom();
        teachersCall(pref.getSchoolId(), 0);
    }

    /**
     * Needs a connection even though it only reads cached JSON; without one it shows internetError
     * and getClassRoomList is not reached, so the classroom spinner keeps its resource adapter.
     */
    public void getSubjectdetails()
    {
        if (Utils.isNetworkAvailable(getActivity())) {
            try {
                // A term cache that fails to parse, or an entry missing any of these keys, ends
                // the term loop with a toast and skips setSchoolTermSpinner; terms added before
                // the failure stay in listOfSchoolTerm.
                JSONArray jsonArray = new JSONArray(pref.getTermCache());
                listOfSchoolTerm.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    HashMap<String, String> hashmap = new HashMap<String, String>();
                    hashmap.put("School_Term_Identifier", object.getString("School_Term_Identifier"));
                    hashmap.put("Begin_Date", object.getString("Begin_Date"));
                    hashmap.put("End_Date", object.getString("End_Date"));
                    hashmap.put("Term_Name", object.getString("Term_Name"));
                    hashmap.put("Note_Comment", object.getString("Note_Comment"));
                    hashmap.put("Current_Term_Indicator", object.getString("Current_Term_Indicator"));
                    listOfSchoolTerm.add(hashmap);
                }
                setSchoolTermSpinner();
            } catch (Exception e) {
                Utils.showToast(getActivity(), getString(R.string.fail_term));
            }

            // Course fields use the opt getters, so missing keys become empty strings or 0 instead
            // of failing.
            listOfCourse = new ArrayList<Course>();
            try {
                JSONArray array = new JSONArray(pref.getCOURSECACHE());
                if (array.length() > 0) {
                    for (int a = 0; a < array.length(); a++) {
                        JSONObject json_data = array.getJSONObject(a);

                        Course obj = new Course();
                        obj.setName(json_data.optString("Name"));
                        obj.setCourse_Identifier(json_data.optInt("Course_Identifier"));
                        obj.setCreated_By(json_data.optString("Created_By"));
                        obj.setCreated_Datetime(json_data.optString("Created_Datetime"));
                        obj.setUpdated_By(json_data.optString("Updated_By"));
                        obj.setTeacher_Identifier(json_data.optInt("Teacher_Identifier"));
                        obj.setSchool_Identifier(json_data.optInt("School_Identifier"));
                        listOfCourse.add(obj);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                setSpSubject();
                if (isAdded())
                    getClassRoomList();
            }
        } else {
            internetError();
        }
    }

    /**
     * Type 1 appends a blank row, type 2 removes the last row (and does nothing when there are
     * none), and any other value, such as the 0 from teachersCall, only redraws. The container is
     * emptied first in every case, so with no rows the method returns leaving it empty.
     */
    private void changeData(int type)
    {
        llItems.removeAllViews();
        if (type == 1) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Classroom_Period", "");
            hashMap.put("Scheduled_Detail", "");
            hashMap.put("Start_Time", "");
            hashMap.put("End_Time", "");
            hashMap.put("Teacher_Identifier", "0");
            hashMap.put("Course_Identifier", "0");
            listofData.add(hashMap);
        } else if (type == 2) {
            if (listofData.size() == 0)
            {
                return;
            }
            listofData.remove(listofData.size() - 1);
        }

        if (listofData.size() == 0)
        {
            return;
        }
        // Every row is inflated afresh from its map on each call, so nothing is kept in the views
        // themselves; the listeners below write each edit into the map at once, which is what
        // preserves it across redraws.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listofData.size(); i++)
        {
            HashMap<String, String> hashmap = listofData.get(i);
            final View convertView = inflater.inflate(R.layout.rowcreateclassscheduletime, llItems, false);

            // The row's tag is its index in listofData, and every listener of the row finds its
            // map through it; redrawing the whole list after each add or delete keeps tags equal
            // to indices.
            convertView.setTag(i);
            Spinner spCourse = (Spinner) convertView.findViewById(R.id.spcourse);
            Spinner spTeacher = (Spinner) convertView.findViewById(R.id.spteacher);
            EditText etClassPeriod = (EditText) convertView.findViewById(R.id.etclassperiod);
            EditText etStartTime = (EditText) convertView.findViewById(R.id.etstarttime);
            EditText etEndTime = (EditText) convertView.findViewById(R.id.etendtime);
            final TextView tvStartTime = (TextView) convertView.findViewById(R.id.tvstarttime);
            final TextView tvEndTime = (TextView) convertView.findViewById(R.id.tvendtime);
            tvEndTime.setVisibility(View.GONE);
            tvStartTime.setVisibility(View.GONE);
            final ImageView imgStartTime = (ImageView) convertView.findViewById(R.id.imgstarttime);
            final ImageView imgEndTime = (ImageView) convertView.findViewById(R.id.imgendtime);
            final ImageView imgComment = (ImageView) convertView.findViewById(R.id.imgcomment);

            // Each row gets its own adapter over the shared listOfCourseName and listOfTeacherName
            // lists, whose index 0 is the placeholder.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, listOfCourseName);
            dataAdapter.setDropDownViewResource(R.layout.spinner_item);
            spCourse.setAdapter(dataAdapter);

            ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, listOfTeacherName);
            dataAdapter2.setDropDownViewResource(R.layout.spinner_item);
            spTeacher.setAdapter(dataAdapter2);

            // The period text is set before its TextWatcher is attached further down, so filling
            // the field from the map does not trigger a write back.
            etClassPeriod.setText(getText(hashmap.get("Classroom_Period")));
            // A stored time replaces the clock icon with a text view showing it; the literal text
            // "null" is treated like an empty value and leaves the icon in place.
            if (hashmap.get("Start_Time") != null) {
                if (!hashmap.get("Start_Time").equalsIgnoreCase("null") && !hashmap.get("Start_Time").equals("")) {
                    imgStartTime.setVisibility(View.GONE);
                    tvStartTime.setVisibility(View.VISIBLE);
                    tvStartTime.setText(getText(hashmap.get("Start_Time")));
                }
            }

            if (hashmap.get("End_Time") != null) {
                if (!hashmap.get("End_Time").equalsIgnoreCase("null") && !hashmap.get("End_Time").equals("")) {
                    imgEndTime.setVisibility(View.GONE);
                    tvEndTime.setVisibility(View.VISIBLE);
                    tvEndTime.setText(getText(hashmap.get("End_Time")));
                }
            }
            imgStartTime.setTag(i);
            imgEndTime.setTag(i);

            // The dialog edits this row's Scheduled_Detail; the text is trimmed and stored only
            // when OK is pressed, so closing the dialog another way keeps the old value.
            imgComment.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    final int tag = (int) convertView.getTag();
                    final HashMap<String, String> mapValue = listofData.get(tag);

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialogcomment);
                    final EditText etComment = (EditText) dialog.findViewById(R.id.etcomment);
                    etComment.setText(getText(mapValue.get("Scheduled_Detail")));
                    Button btnOK = (Button) dialog.findViewById(R.id.btnok);

                    btnOK.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            String comment = etComment.getText().toString().trim();

                            HashMap<String, String> mapValues = listofData.get(tag);
                            mapValues.put("Scheduled_Detail", comment);
                            listofData.set(tag, mapValues);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });

            // The start and end EditTexts receive the picker's result: the time picker writes into
            // them, and their watchers copy the text into the row map and the visible text view.
            // The icon and the text view open the same picker.
            imgStartTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText etStartTime = (EditText) convertView.findViewById(R.id.etstarttime);
                    final int tag = (int) convertView.getTag();
                    TimePickerFragment newFragment = new TimePickerFragment();
                    if (v.getId() == R.id.imgstarttime) {
                        newFragment.setEditTextToDisplay(etStartTime);
                    }
                    newFragment.show(getChildFragmentManager(), null);
                }
            });

            imgEndTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText etEndTime = (EditText) convertView.findViewById(R.id.etendtime);
                    final int tag = (int) convertView.getTag();
                    TimePickerFragment newFragment = new TimePickerFragment();
                    if (v.getId() == R.id.imgendtime) {
                        newFragment.setEditTextToDisplay(etEndTime);
                    }
                    newFragment.show(getChildFragmentManager(), null);
                }
            });

            tvStartTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText etStartTime = (EditText) convertView.findViewById(R.id.etstarttime);
                    final int tag = (int) convertView.getTag();
                    TimePickerFragment newFragment = new TimePickerFragment();
                    if (v.getId() == R.id.tvstarttime) {
                        newFragment.setEditTextToDisplay(etStartTime);
                    }
                    newFragment.show(getChildFragmentManager(), null);
                }
            });

            tvEndTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText etEndTime = (EditText) convertView.findViewById(R.id.etendtime);
                    final int tag = (int) convertView.getTag();
                    TimePickerFragment newFragment = new TimePickerFragment();
                    if (v.getId() == R.id.tvendtime) {
                        newFragment.setEditTextToDisplay(etEndTime);
                    }
                    newFragment.show(getChildFragmentManager(), null);
                }
            });

            // Fires when the picker fills etStartTime; stores the raw text as Start_Time and swaps
            // the icon for the text view showing it. Its format is only checked at submission,
            // through Utils.validateTime.
            etStartTime.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    final int tag = (int) convertView.getTag();
                    final HashMap<String, String> mapValue = listofData.get(tag);
                    mapValue.put("Start_Time", s.toString());

                    listofData.set(tag, mapValue);
                    tvStartTime.setText(s.toString());
                    imgStartTime.setVisibility(View.GONE);
                    tvStartTime.setVisibility(View.VISIBLE);
                }
            });

            // Same as the start watcher, for End_Time.
            etEndTime.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    final int tag = (int) convertView.getTag();
                    final HashMap<String, String> mapValue = listofData.get(tag);
                    mapValue.put("End_Time", s.toString());
                    listofData.set(tag, mapValue);
                    imgEndTime.setVisibility(View.GONE);
                    tvEndTime.setVisibility(View.VISIBLE);
                    tvEndTime.setText(s.toString());
                }
            });

            // Preselects the teacher by matching the row's identifier against teacherObj, using
            // the match index as the spinner position since teacherObj and listOfTeacherName share
            // order. Example: teacherObj holding the placeholder, then ids 12 and 7, and a row
            // with Teacher_Identifier 7 gives position 2; a value of 0 keeps the placeholder.
            int name = Integer.parseInt(hashmap.get("Teacher_Identifier"));
            if (name > 0) {
                for (int a = 0; a < teacherObj.size(); a++) {
                    if (Integer.parseInt(teacherObj.get(a).getTeacher_Identifier()) == name) {
                        spTeacher.setSelection(a);
                        break;
                    }
                }
            }
            // Stores the identifier of the teacher at the chosen position; choosing the
            // placeholder stores "0", which submission rejects.
            spTeacher.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final int tag = (int) convertView.getTag();
                    final HashMap<String, String> mapValue = listofData.get(tag);
                    mapValue.put("Teacher_Identifier", teacherObj.get(position).getTeacher_Identifier());
                    listofData.set(tag, mapValue);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Course preselection works the same way against listOfCourse, whose placeholder has
            // identifier 0 and so never matches a positive id.
            int id = Integer.parseInt(hashmap.get("Course_Identifier"));
            if (id > 0) {
                for (int a = 0; a < listOfCourse.size(); a++) {
                    if (listOfCourse.get(a).getCourse_Identifier() == id) {
                        spCourse.setSelection(a);
                        break;
                    }
                }
            }
            // The course identifier is an int on Course and is turned into a string for the map,
            // keeping the "0" placeholder convention.
            spCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final int tag = (int) convertView.getTag();
                    final HashMap<String, String> mapValue = listofData.get(tag);
                    mapValue.put("Course_Identifier", "" + listOfCourse.get(position).getCourse_Identifier());
                    listofData.set(tag, mapValue);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Keeps Classroom_Period in step with every edit of the field, so a redraw or a submit
            // sees the latest text.
            etClassPeriod.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    final int tag = (int) convertView.getTag();
                    final HashMap<String, String> mapValue = listofData.get(tag);
                    mapValue.put("Classroom_Period", s.toString());
                    listofData.set(tag, mapValue);
                }
            });

            llItems.addView(convertView);
        }

    }

    /**
     * With classId above 0 the teacher list comes from the server, otherwise from the cached JSON;
     * both paths rebuild teacherObj from scratch and end in setSpTeacher and changeData(0), even
     * when parsing fails part way. Every call in this class passes 0.
     */
    public void teachersCall(String schoolId, int classId)
    {
        Map<String, String> params = new HashMap<String, String>();
        String url = Constant.URL + "teacher?school_id=" + schoolId;
        // Only this path uses the network; its failure callback leaves the lists and rows as they
        // were.
        if (classId > 0) {
            params.put("url", url + "&classId=" + classId);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        teacherObj = new ArrayList<Teacher>();
                        JSONArray jsonArray = new JSONArray(result);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Teacher obj = new Teacher();
                                JSONObject object = jsonArray.getJSONObject(i);
                                obj.setFrist_Name(object.getString("Frist_Name"));
                                obj.setLast_Name(object.getString("Last_Name"));
                                String teacherid = object.getString("Teacher_Identifier");
                                obj.setTeacher_Identifier(teacherid);
                                obj.setPerson_Identifier(object.getString("Person_Identifier"));
                                obj.setStatus(object.getString("Status"));

                                // An entry is added only when Teacher.isTeacherFound returns false
                                // for its id against the teachers gathered so far.
                                if (!Teacher.isTeacherFound(teacherid, teacherObj)) {
                                    teacherObj.add(obj);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        setSpTeacher();
                        changeData(0);
                    }
                }

                @Override
                public void onFailed(String result) {

                }
            });
        } else {
            try {
                // A new list on each call means a placeholder inserted by an earlier setSpTeacher
                // is not carried over and doubled.
                teacherObj = new ArrayList<Teacher>();
                JSONArray jsonArray = new JSONArray(pref.getTeacherCache());
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Teacher obj = new Teacher();
                        JSONObject object = jsonArray.getJSONObject(i);
                        obj.setFrist_Name(object.getString("Frist_Name"));
                        obj.setLast_Name(object.getString("Last_Name"));
                        String teacherid = object.getString("Teacher_Identifier");
                        obj.setTeacher_Identifier(teacherid);
                        obj.setPerson_Identifier(object.getString("Person_Identifier"));
                        obj.setStatus(object.getString("Status"));

                        if (!Teacher.isTeacherFound(teacherid, teacherObj)) {
                            teacherObj.add(obj);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                setSpTeacher();
                changeData(0);
            }
        }
    }

    /**
     * Sorts teachers by lowercased, trimmed full name, rebuilds the names in the same order, then
     * inserts a placeholder with identifier "0" at index 0 of both lists. With no teachers it
     * returns early without a placeholder, leaving listOfTeacherName as it was.
     */
    private void setSpTeacher()
    {
        if (teacherObj == null || teacherObj.size() == 0)
            return;

        Collections.sort(teacherObj, new Comparator<Teacher>()
        {
            @Override
            public int compare(Teacher o1, Teacher o2) {
                String left = (o1.getFrist_Name() + " " + o1.getLast_Name()).toLowerCase().trim();
                String right = (o2.getFrist_Name() + " " + o2.getLast_Name()).toLowerCase().trim();
                return left.compareTo(right);
            }
        });

        // The name list is cleared and refilled rather than replaced, because the row adapters
        // hold this same list object.
        listOfTeacherName.clear();
        for (Teacher obj : teacherObj) {
            listOfTeacherName.add(obj.getFrist_Name() + " " + obj.getLast_Name());
        }

        Teacher obj = new Teacher();
        obj.setFrist_Name("Select Teacher");
        obj.setLast_Name("");
        obj.setTeacher_Identifier("0");
        // The placeholder's stored name differs from the displayed strTeacher[0]; only the display
        // list reaches the spinner.
        teacherObj.add(0, obj);
        listOfTeacherName.add(0, strTeacher[0]);
    }

    /**
     * Same scheme for courses: sort by lowercased, trimmed name, rebuild the names, and insert an
     * identifier-0 placeholder at index 0 of both lists. Its one caller, getSubjectdetails, builds
     * a fresh listOfCourse first, so the placeholder is not doubled.
     */
    private void setSpSubject()
    {
        if (listOfCourse == null || listOfCourse.size() == 0)
            return;

        Collections.sort(listOfCourse, new Comparator<Course>() {
            @Override
            public int compare(Course o1, Course o2) {
                return o1.getName().toLowerCase().trim().compareTo(o2.getName().toLowerCase().trim());
            }
        });
        listOfCourseName.clear();
        for (Course obj : listOfCourse)
        {
            listOfCourseName.add(obj.getName());
        }

        Course obj = new Course();
        obj.setCourse_Identifier(0);
        obj.setName("Select Subject");
        listOfCourse.add(0, obj);
        listOfCourseName.add(0, strCourse[0]);

    }

    /**
     * Sorts the current listofClassRoom by name, puts the placeholder at index 0 and sets a new
     * adapter on spClassroom. It changes the list in place, and both callers, getClassRoomList and
     * the term listener, hand it a freshly built list.
     */
    private void setSpClassRoom()
    {
        if (listofClassRoom == null)
            return;
        Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
            @Override
            public int compare(ClassRoom o1, ClassRoom o2) {
                return o1.getClassroom_Name().toLowerCase().trim().compareTo(o2.getClassroom_Name().toLowerCase().trim());
            }
        });
        List<String> listofAllClass = new ArrayList<String>();

        for (ClassRoom obj : listofClassRoom) {
            listofAllClass.add(obj.getClassroom_Name());
        }
        ClassRoom obj = new ClassRoom();
        obj.setClassroom_identifier("0");
        obj.setSchool_identifier("0");
        obj.setClassroom_Name("Select Classroom");
        listofClassRoom.add(0, obj);
        listofAllClass.add(0, strClass[0]);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, listofAllClass);
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        spClassroom.setAdapter(dataAdapter);
    }

    /**
     * With no terms, only a placeholder is offered and no selection listener is set, so the
     * classroom list stays as getClassRoomList built it. Otherwise the term names get a
     * placeholder at index 0 of both lists, and choosing a term rebuilds the classroom spinner
     * from that term's classrooms.
     */
    private void setSchoolTermSpinner()
    {
        if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0) {
            HashMap<String, String> hashmap = new HashMap<String, String>();
            hashmap.put("School_Term_Identifier", "0");
            hashmap.put("Begin_Date", "");
            hashmap.put("End_Date", "");
            hashmap.put("Term_Name", "");
            hashmap.put("Note_Comment", "");
            hashmap.put("Current_Term_Indicator", "");
            listOfSchoolTerm.add(0, hashmap);

            List<String> myList = new ArrayList<String>();
            myList.add(0, strTerm[0]);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, myList);
            dataAdapter.setDropDownViewResource(R.layout.spinner_item);
            spSchoolTerm.setAdapter(dataAdapter);
            spSchoolTerm.setSelection(getCurrentTermIndex(listOfSchoolTerm));
        } else {
            List<String> myList = new ArrayList<String>();
            // Names are collected before the placeholder map is inserted, then the placeholder
            // goes in at index 0 of both lists, keeping them aligned.
            for (HashMap<String, String> hasmap : listOfSchoolTerm) {
                myList.add(hasmap.get("Term_Name"));
            }
            HashMap<String, String> hashmap = new HashMap<String, String>();
            hashmap.put("School_Term_Identifier", "0");
            hashmap.put("Begin_Date", "");
            hashmap.put("End_Date", "");
            hashmap.put("Term_Name", "Select School Term");
            hashmap.put("Note_Comment", "");
            hashmap.put("Current_Term_Indicator", "");

            listOfSchoolTerm.add(0, hashmap);
            myList.add(0, strTerm[0]);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, myList);
            dataAdapter.setDropDownViewResource(R.layout.spinner_item);
            spSchoolTerm.setAdapter(dataAdapter);
            spSchoolTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the placeholder and leaves the classroom spinner untouched.
                    // Otherwise the term's identifier keys SchoolTerm.mapOfTermClassroom: a listed
                    // term narrows the classrooms through ClassRoom.filterClassRoomTerm, and an
                    // unlisted one falls back to the master copy, with a new list built either way
                    // before setSpClassRoom adds its placeholder.
                    if (position > 0) {
                        List<String> listofClass = SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(position).get("School_Term_Identifier"));

                        if (listofClass != null) {
                            listofClassRoom = new ArrayList<ClassRoom>(ClassRoom.filterClassRoomTerm(listofClass));
                        } else {
                            listofClassRoom = new ArrayList<ClassRoom>(masterlistofClassTerm);
                        }
                        setSpClassRoom();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }
    }

}
