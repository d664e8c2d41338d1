/*
 * Lets a user edit a batch of existing grade records, one form row per record, and send them back
 * in a single update request. The records arrive as maps in the fragment arguments, and each row's
 * text watchers and dropdown handlers write edits straight back into those shared maps, so the
 * maps, not the views, hold the current state. Three GET requests started on creation fill the
 * category, course category and teacher choice lists; the latter two callbacks rebuild every row,
 * which keeps the values already written to the maps. The update button checks each map's required
 * fields in order, and only when all pass does sendData turn them into JSON and PUT them.
 */
package com.telvavan.infoviewsims.fragment.classroom;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BulkEditGrade extends BaseFragment {
    private UserPreference pref;
    /**
     * listOfCourse holds course maps read by "Name" and "Course_Identifier"; listOfCategory holds
     * one "Grade_Category_Name" map per grade category; listOfCourseCategory holds course category
     * rows, each tied to a course by "Course_Identifier".
     */
    private ArrayList<HashMap<String, String>> listOfCourse, listOfCategory,
            listOfCourseCategory;
    /**
     * Name lists shown in the dropdowns. listCourse is built from listOfCourse in the same order,
     * so an index found in listCourse picks the matching course map; listCategory and listTeacher
     * are filled in step with listOfCategory and teacherObj.
     */
    private List<String> listCategory, listTeacher,listCourse;
    private LinearLayout llayout;
    private LinearLayout llmain;
    /**
     * Parallel to listTeacher: entry i of each describes the same teacher, which lets the teacher
     * dropdown turn a chosen display name into a Teacher_Identifier by index. A new list is made
     * on each teacher response.
     */
    private ArrayList<Teacher> teacherObj;
    /**
     * The records being edited. Each row view holds its index into this list as its tag, and the
     * row listeners write their field edits here; validation and sendData read only this list.
     */
    private ArrayList<HashMap<String, String>> listOfGrades;
    /**
     * Read from the arguments and used to build request URLs: gradeLevel for the grade categories,
     * classID for course categories and teachers.
     */
    String gradeLevel, classID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bulkeditgrade, container, false);
        setTitle(getString(R.string.editgrades));
        listOfCategory = new ArrayList<>();
        listOfCourseCategory = new ArrayList<>();
        listCategory = new ArrayList<>();
        listTeacher = new ArrayList<>();
        listCourse = new ArrayList<>();

        // A new list, so adding or removing entries here leaves Course.listofSubjects as it is; it
        // must be set before init, which derives listCourse from it.
        listOfCourse = new ArrayList<>(Course.listofSubjects);

        init(view);

        // Created before the three requests below, which read the school id and user id from it;
        // init runs earlier but its button handler reaches pref only later, through sendData.
        pref = new UserPreference(getActivity());
        Bundle bundle = getArguments();
        // Without a "listOfGrades" entry the fragment leaves the back stack; with one, rows are
        // drawn at once from the grade maps, before any choice list has loaded.
        if (bundle != null && bundle.containsKey("listOfGrades")) {
            listOfGrades = (ArrayList<HashMap<String, String>>) bundle.getSerializable("listOfGrades");
            classID = bundle.getString("Class_ID");
            gradeLevel = bundle.getString("GradeLevel");
            if (listOfGrades != null)
                setData();
        } else
            getActivity().getSupportFragmentManager().popBackStack();

        // The three requests run independently and may finish in any order; the course category
        // and teacher callbacks each redraw all rows so the rows pick up those lists whenever they
        // arrive.
        getCategorySpinner(gradeLevel);
        getCourseCategory("", classID);
        teachersCall(classID);

        return view;
    }

    /**
     * Binds the row container and the update button. Expects listOfCourse to be set already;
     * listCourse is cleared first so a repeated call does not duplicate names.
     */
    private void init(View view) {
        llayout = (LinearLayout) view.findViewById(R.id.llayout);
        llmain = (LinearLayout) view.findViewById(R.id.llmain);
        listCourse.clear();
        for (HashMap<String, String>map:listOfCourse)
            listCourse.add(map.get("Name"));

        // The click handler reads listOfGrades, which the row watchers keep current, rather than
        // the views. Per record it checks, in this order, the score, maximum score, Name,
        // Category, Teacher_Identifier and Created_Datetime.
        view.findViewById(R.id.btnupdate).setOnClickListener(v -> {
            ArrayList<HashMap<String, String>> list = new ArrayList<>();
            // Stops at the first incomplete record and reports its 1-based number
            boolean valid = true;
            for (int i = 0; i < listOfGrades.size(); i++) {
                if (getText(listOfGrades.get(i).get("Raw_Score_Value")).trim().length() == 0) {
                    Utils.showToast(getActivity(), "Enter Score for record number " + (i + 1));
                    valid = false;
                    break;
                } else if (getText(listOfGrades.get(i).get("Raw_Score_Maximum_Value")).trim().length() == 0) {
                    Utils.showToast(getActivity(), "Enter Maximum Score for record number " + (i + 1));
                    valid = false;
                    break;
                } else if (getText(listOfGrades.get(i).get("Name")).trim().length() == 0) {
                    Utils.showToast(getActivity(), "Select Subject for record number " + (i + 1));
                    valid = false;
                    break;
                } else if (getText(listOfGrades.get(i).get("Category")).trim().length() == 0) {
                    Utils.showToast(getActivity(), "Select Category for record number " + (i + 1));
                    valid = false;
                    break;
                } else if (getText(listOfGrades.get(i).get("Name")).trim().length() == 0) {
                    Utils.showToast(getActivity(), "Select Course for record number " + (i + 1));
                    valid = false;
                    break;
                } else if (getText(listOfGrades.get(i).get("Teacher_Identifier")).trim().length() == 0) {
                    Utils.showToast(getActivity(), "Select Teacher for record number " + (i + 1));
                    valid = false;
                    break;
                } else if (getText(listOfGrades.get(i).get("Created_Datetime")).trim().length() == 0) {
                    Utils.showToast(getActivity(), "Enter Date for record number " + (i + 1));
                    valid = false;
                    break;
                } else
                    list.add(listOfGrades.get(i));
            }
            // Reaches sendData only when every record passed, so list then holds all of
            // listOfGrades in order; an empty listOfGrades sends nothing.
            if (valid && list.size() > 0)
                sendData(list);

        });
    }

    /**
     * Loads the grade category names for the given grade level into listOfCategory and
     * listCategory; both are cleared before the request.
     */
    private void getCategorySpinner(String gradeArray) {
        listOfCategory.clear();
        listCategory.clear();
        Map<String, String> map = new HashMap<>();
        // Example: school id 7 and grade level "5" append school_id=7&grade_level=5 to the
        // grade_category path.
        map.put("url", Constant.URL + "school/grade_category?school_id=" + pref.getSchoolId() + "&grade_level=" + gradeArray);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // A response that is not a JSON array of objects with Grade_Category_Name goes
                    // to the catch, which shows the raw response text as a toast. Unlike the other
                    // two requests, this one does not redraw the rows.
                    JSONArray jsonArray = new JSONArray(response);
                    listOfCategory.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Grade_Category_Name", object.getString("Grade_Category_Name"));
                        listOfCategory.add(map);
                        listCategory.add(object.getString("Grade_Category_Name"));
                    }
                } catch (Exception e) {
                    Utils.showToast(getActivity(), response);
                }

            }

            // Failures are ignored here, so the category list stays as it was cleared.
            @Override
            public void onFailed(String response) {

            }
        });
    }

    /**
     * Loads the course categories of the whole classroom, for all its courses, into
     * listOfCourseCategory; each row later keeps only those of its own Course_Identifier.
     */
    private void getCourseCategory(String courseIdentifier, String classId) {
        try {
            listOfCourseCategory.clear();

            HashMap<String, String> hashMap = new HashMap<String, String>();
            // The query also carries the activity log parameters built by userActivityLogUrl for
            // the course category action.
            hashMap.put("url", Constant.URL + "course_category_classroom?class_id=" + classId + "&" + userActivityLogUrl(pref.getUserId(), "Course Management", "Assign Course Category"));

            new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                // Each entry keeps seven string fields; getString throws when one
                                // is missing, which stops the loop, shows the response through
                                // displayMessage and keeps the entries parsed so far.
                                JSONArray array = new JSONArray(response);
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    HashMap<String, String> hashMap = new HashMap<String, String>();
                                    hashMap.put("Course_Category_Classroom_Identifier", object.getString("Course_Category_Classroom_Identifier"));
                                    hashMap.put("Course_Category_Name", object.getString("Course_Category_Name"));
                                    hashMap.put("Course_Category_Type", object.getString("Course_Category_Type"));
                                    hashMap.put("Course_Category_Weight", object.getString("Course_Category_Weight"));
                                    hashMap.put("Course_Category_Percentage", object.getString("Course_Category_Percentage"));
                                    hashMap.put("Course_Identifier", object.getString("Course_Identifier"));
                                    hashMap.put("Classroom_Identifier", object.getString("Classroom_Identifier"));

                                    listOfCourseCategory.add(hashMap);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                displayMessage(response);
                            } finally {
                                // Runs after success and after a parse failure alike, so rows are
                                // redrawn with whatever was parsed; isAdded skips the redraw once
                                // the fragment has left its activity.
                                if (isAdded() && listOfGrades != null)
                                    setData();
                            }
                        }

                        @Override
                        public void onFailed(String response) {
                            displayErrorAlert(response);
                        }
                    });

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Loads the classroom's teachers into teacherObj and listTeacher, each shown as first name, a
     * space and last name; the role check below decides which of them are offered.
     */
    public void teachersCall(String classID) {
        Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("url", Constant.URL + "teacher?school_id=" + pref.getSchoolId() + "&classroom_id=" + classID);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        // The whole try statement, including the finally redraw, is the body of
                        // this check, so nothing runs once the fragment is detached.
                        if (isAdded())
                            try {
                                teacherObj = new ArrayList<>();
                                listTeacher.clear();
                                JSONArray array = new JSONArray(response);
                                if (array.length() > 0)
                                    for (int i = 0; i < array.length(); i++) {
                                        Teacher teacherObject = new Teacher();
                                        JSONObject obj = array.getJSONObject(i);
                                        teacherObject.setFrist_Name(obj.getString("Frist_Name"));
                                        teacherObject.setLast_Name(obj.getString("Last_Name"));
                                        teacherObject.setTeacher_Identifier(obj.getString("Teacher_Identifier"));
                                        teacherObject.setPerson_Identifier(obj
                                                .getString("Person_Identifier"));
                                        teacherObject.setStatus(obj.getString("Status"));

                                        // Teachers only see themselves; other roles see every teacher
                                        if (pref.getRole().equalsIgnoreCase("Class Teacher") || pref.getRole().equalsIgnoreCase("Teacher")) {
                                            // Example: with role "Teacher" and staff identifier
                                            // "42", only the entry whose Teacher_Identifier equals
                                            // "42", case ignored, is added; any other role adds
                                            // every entry.
                                            if (pref.getTeacherStaffIdentifier().equalsIgnoreCase(obj.getString("Teacher_Identifier"))) {
                                                teacherObj.add(teacherObject);
                                                listTeacher.add(obj.getString("Frist_Name") + " " + obj.getString("Last_Name"));
                                            }
                                        } else {
                                            teacherObj.add(teacherObject);
                                            listTeacher.add(obj.getString("Frist_Name") + " " + obj.getString("Last_Name"));
                                        }
                                    }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Redraws the rows even when parsing stopped partway, so the
                                // teacher dropdown offers the teachers parsed before the error.
                                setData();
                            }
                    }

                    @Override
                    public void onFailed(String response) {

                    }
                });
    }

    /**
     * Rebuilds one row per grade map. It can run from onCreateView and from both list callbacks,
     * so removeAllViews first keeps rows from piling up; rows are filled from the maps, not from
     * the old views.
     */
    private void setData() {
        llayout.removeAllViews();
        LayoutInflater inflator = LayoutInflater.from(getActivity());
        for (int position = 0; position < listOfGrades.size(); position++) {
            View view = inflator.inflate(R.layout.rowbulkeditgrade, llayout, false);

            HashMap<String, String> hashMap = listOfGrades.get(position);
            // The loop index cannot be read inside the listeners because it is not effectively
            // final, so each listener reads its row's index back from this tag.
            view.setTag(position);
            TextView tvcount = (TextView) view.findViewById(R.id.tvcount);
            TextView tvstudent = (TextView) view.findViewById(R.id.tvstudent);
            EditText etscore = (EditText) view.findViewById(R.id.etscore);
            EditText etmax = (EditText) view.findViewById(R.id.etmax);
            EditText edttopic = (EditText) view.findViewById(R.id.edttopic);
            AutoCompleteTextView spcat = (AutoCompleteTextView) view.findViewById(R.id.spcategory);
            AutoCompleteTextView spsubcat = (AutoCompleteTextView) view.findViewById(R.id.spsubcategory);
            AutoCompleteTextView spteacher = (AutoCompleteTextView) view.findViewById(R.id.spteacher);
            AutoCompleteTextView spcourse = (AutoCompleteTextView) view.findViewById(R.id.spcourse);
            EditText etdate = (EditText) view.findViewById(R.id.etdate);
            ImageView imgdate = (ImageView) view.findViewById(R.id.imgdate);
            ImageView imgcategory = (ImageView) view.findViewById(R.id.imgcategory);
            ImageView imgsubcate = (ImageView) view.findViewById(R.id.imgsubcate);
            ImageView imgteacher = (ImageView) view.findViewById(R.id.imgteacher);
            ImageView imgcourse = (ImageView) view.findViewById(R.id.imgcourse);
            // Course category names for this row's course only; it is filled a few lines below,
            // after the dropdowns are set up but before its adapter is set.
            List<String> listcourseCategory = new ArrayList<>();

            setDropdownFilter(spcat,imgcategory,listCategory);
            setDropdownFilter(spteacher,imgteacher,listTeacher);
            setDropdownFilter(spsubcat,imgsubcate,listcourseCategory);
            setDropdownFilter(spcourse,imgcourse,listCourse);


            tvcount.setText((position + 1) + ".");
            tvstudent.setText(hashMap.get("Student_First_Name") + " " + getText(hashMap.get("Student_Middle_Name")) + " " + hashMap.get("Student_Last_Name"));
            // Rows whose Type is anything other than "raw score", case ignored, become raw scores
            // out of 100: the score field and Raw_Score_Value both take the converted
            // Percentage_Value, the maximum becomes "100" and Type becomes "Raw Score", so a later
            // redraw takes the first branch.
            if (getText(hashMap.get("Type")).equalsIgnoreCase("raw score")) {
                etscore.setText(convertNullToZerp(hashMap.get("Raw_Score_Value")));
                etmax.setText(convertNullToZerp(hashMap.get("Raw_Score_Maximum_Value")));
            } else {
                etscore.setText(convertNullToZerp(hashMap.get("Percentage_Value")));
                etmax.setText(convertNullToZerp("100"));
                hashMap.put("Raw_Score_Value", convertNullToZerp(hashMap.get("Percentage_Value")));
                hashMap.put("Raw_Score_Maximum_Value",  "100");
                hashMap.put("Type", "Raw Score");
            }
            // These setText calls run before any watcher is added below, so filling a row does not
            // write back into its map.
            spcat.setText(hashMap.get("Category"));
            spsubcat.setText(getText(hashMap.get("Subject_Category")));
            // Shows the stored teacher name; the map's Teacher_Identifier stays as loaded until a
            // listed teacher is chosen or the field is cleared.
            spteacher.setText(hashMap.get("Teacher_First_Name") + " " + hashMap.get("Teacher_Last_Name"));
            spcourse.setText(getText(hashMap.get("Name")));
            edttopic.setText(getText(hashMap.get("Topic_Strand")));
            // The date field shows the value formatted by Utils.getDateForAPP. Once the user edits
            // it, the watcher stores that display text in Created_Datetime, which sendData turns
            // back into the API's form.
            etdate.setText(Utils.getDateForAPP(hashMap.get("Created_Datetime")));

            // The same shared name lists back every row, so all rows offer the same categories,
            // teachers and courses.
            spcat.setAdapter(spinnerAdap2(listCategory));
            spteacher.setAdapter(spinnerAdap2(listTeacher));
            spcourse.setAdapter(spinnerAdap2(listCourse));
            // Keeps the category names whose Course_Identifier matches this row.
            for (HashMap<String, String> map : listOfCourseCategory) {
                // Uses the Course_Identifier the row has at draw time; choosing another course
                // later changes this list only at the next redraw. A row without Course_Identifier
                // matches nothing.
                if (map.get("Course_Identifier").equalsIgnoreCase(hashMap.get("Course_Identifier"))) {
                    listcourseCategory.add(map.get("Course_Category_Name"));
                }
            }
            spsubcat.setAdapter(spinnerAdap2(listcourseCategory));


            // A picked item is stored only when it is one of the listed names; the watcher below
            // stores any typed text too, so a free-typed category also reaches the map.
            spcat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int l, long id) {
                    int pos = (int) view.getTag();
                    if (listCategory.contains(spcat.getText().toString()))
                        listOfGrades.get(pos).put("Category", spcat.getText().toString());
                }
            });
            spcat.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    int pos = (int) view.getTag();
                    listOfGrades.get(pos).put("Category", spcat.getText().toString());
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });
            // A chosen course category also sets Course_Category_Percentage, which the watcher
            // below never touches; typing alone updates only Subject_Category.
            spsubcat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
                    int pos = (int) view.getTag();
                    if (listcourseCategory.contains(spsubcat.getText().toString())) {
                        // The percentage is looked up by name among the categories of the course
                        // currently named in spcourse.
                        // Stays empty when the course text matches no known course. That yields an
                        // empty percentage.
                        String corseIdentfier="";
                        if(listCourse.contains(spcourse.getText().toString()))
                        corseIdentfier = listOfCourse.get(listCourse.indexOf(spcourse.getText().toString())).get("Course_Identifier");
                        // Example: if spcourse names a listed course with identifier "12" and the
                        // chosen name is "Homework", the percentage comes from the course category
                        // whose Course_Identifier is "12" and name is "Homework".
                        String percentage = getCourseCategoryPercentage(corseIdentfier, spsubcat.getText().toString());
                        listOfGrades.get(pos).put("Subject_Category", spsubcat.getText().toString());
                        listOfGrades.get(pos).put("Course_Category_Percentage", percentage);
                    }
                }
            });
            spsubcat.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    int pos = (int) view.getTag();
                    listOfGrades.get(pos).put("Subject_Category", spsubcat.getText().toString());
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });
            // The index found in listCourse is valid in listOfCourse because init built listCourse
            // in that order; with duplicate course names indexOf picks the first.
            spcourse.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int l, long id) {
                    int pos = (int) view.getTag();
                    if (listCourse.contains(spcourse.getText().toString())) {
                        String cour = listOfCourse.get(listCourse.indexOf(spcourse.getText().toString())).get("Course_Identifier");
                        listOfGrades.get(pos).put("Course_Identifier", cour);
                        listOfGrades.get(pos).put("Name", spcourse.getText().toString());
                    }
                }
            });
            // Course_Identifier and Name change only when the text equals a listed course name, so
            // typing "Mat" on the way to "Math" leaves the previous course in the map; clearing
            // the field stores an empty Name, which the update check then reports.
            spcourse.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    int pos = (int) view.getTag();
                    if (listCourse.contains(spcourse.getText().toString())) {
                        String cour = listOfCourse.get(listCourse.indexOf(spcourse.getText().toString())).get("Course_Identifier");
                        listOfGrades.get(pos).put("Course_Identifier", cour);
                        listOfGrades.get(pos).put("Name", spcourse.getText().toString());
                    } else if (s.toString().trim().length() == 0)
                        listOfGrades.get(pos).put("Name", spcourse.getText().toString());
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });
            // Resolves Teacher_Identifier through teacherObj at the name's index in listTeacher;
            // when two teachers share a display name, indexOf picks the first.
            spteacher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int l, long id) {
                    int pos = (int) view.getTag();
                    if (listTeacher.contains(spteacher.getText().toString())) {
                        String teac = teacherObj.get(listTeacher.indexOf(spteacher.getText().toString())).getTeacher_Identifier();
                        listOfGrades.get(pos).put("Teacher_Identifier", teac);
                    }
                }
            });
            // Only an exact listed name changes the identifier; an emptied field stores an empty
            // Teacher_Identifier so the update check reports the missing teacher, while other
            // partial text leaves the old identifier.
            spteacher.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    int pos = (int) view.getTag();
                    if (listTeacher.contains(spteacher.getText().toString())) {
                        String teac = teacherObj.get(listTeacher.indexOf(spteacher.getText().toString())).getTeacher_Identifier();
                        listOfGrades.get(pos).put("Teacher_Identifier", teac);
                    } else if (s.toString().trim().length() == 0)
                        listOfGrades.get(pos).put("Teacher_Identifier", spteacher.getText().toString());
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });
            // The picker is handed etdate; any text placed there reaches Created_Datetime through
            // the watcher below.
            imgdate.setOnClickListener(v->{
                PastDatePickerDialog pastDatePickerDialog = new PastDatePickerDialog();
                pastDatePickerDialog.setEditTextToDisplay(etdate);
                pastDatePickerDialog.show(getChildFragmentManager(), null);
            });
            etdate.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    int pos = (int) view.getTag();
                    listOfGrades.get(pos).put("Created_Datetime", s.toString());
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });
            etmax.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    int pos = (int) view.getTag();
                    listOfGrades.get(pos).put("Raw_Score_Maximum_Value", s.toString());
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });
            // Scores are stored as typed strings; neither here nor in the update check is there a
            // numeric test, only a test for blank values.
            etscore.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    int pos = (int) view.getTag();
                    listOfGrades.get(pos).put("Raw_Score_Value", s.toString());
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });
            // Topic_Strand is stored but not among the required fields checked before sending.
            edttopic.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    int pos = (int) view.getTag();
                    listOfGrades.get(pos).put("Topic_Strand", s.toString());
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });
            // Rows are added in list order, so the child at index i shows listOfGrades entry i,
            // matching its tag and its "i + 1." counter.
            llayout.addView(view);
        }
    }

    /**
     * Returns the percentage of the category with this name among the course's categories, or ""
     * when the course has none by that name.
     */
    private String getCourseCategoryPercentage(String coursName, String categoryName) {
        // Scans the whole list without stopping, so when several entries match, the last one's
        // percentage is returned; course identifiers are compared ignoring case, category names
        // exactly.
        String percentage = "";
        for (HashMap<String, String> map : listOfCourseCategory)
            if (map.get("Course_Identifier").equalsIgnoreCase(coursName)
                    && map.get("Course_Category_Name").equals(categoryName))
                percentage = map.get("Course_Category_Percentage");
        return percentage;
    }

    /**
     * Builds one JSON object per validated map under "Grades", adds the activity log data and PUTs
     * the body to grade_array.
     */
    private void sendData(ArrayList<HashMap<String, String>> list) {
        try {
            JSONObject mainObject = new JSONObject();
            JSONArray mainArray = new JSONArray();
            for (HashMap<String, String> map : list) {
                JSONObject object = new JSONObject();
                // Integer.valueOf throws on a null or non-numeric identifier. The outer catch then
                // shows a message, and none of the batch is sent.
                object.put("Grade_Identifier", Integer.valueOf(map.get("Grade_Identifier")));
                object.put("Classroom_Identifier", Integer.valueOf(map.get("Classroom_Identifier")));
                object.put("Student_Identifier", Integer.valueOf(map.get("Student_Identifier")));
                // Always "Raw Score", in line with setData turning percentage rows into raw scores
                // out of 100.
                object.put("Type", "Raw Score");
                object.put("Category", map.get("Category"));
                object.put("Course_Identifier", Integer.valueOf(map.get("Course_Identifier")));
                object.put("Teacher_Identifier", Integer.valueOf(map.get("Teacher_Identifier")));
                object.put("School_Term_Identifier", Integer.valueOf(map.get("School_Term_Identifier")));
                // Scores are sent as the strings held in the map, while the identifiers above go
                // as integers.
                object.put("Raw_Score_Value", map.get("Raw_Score_Value"));
                object.put("Raw_Score_Maximum_Value", map.get("Raw_Score_Maximum_Value"));
                object.put("Subject_Category", map.get("Subject_Category"));
                object.put("Topic_Strand", map.get("Topic_Strand"));
                object.put("Course_Category_Percentage", map.get("Course_Category_Percentage"));
                // Created_Datetime is either the value as loaded or, after an edit, the date
                // field's display text; both pass through Utils.sendDateToApi.
                object.put("Created_Datetime", Utils.sendDateToApi(map.get("Created_Datetime")));
                object.put("Updated_By", pref.getName());

                mainArray.put(object);
            }
            mainObject.put("Grades", mainArray);
            mainObject.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Grade Management", "Bulk Edit"));

            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("url", Constant.URL + "grade_array");
            hashMap.put("body", mainObject.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.PUT, hashMap, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            // On success the alert shows and the fragment leaves the back stack;
                            // on failure the screen stays, with the edits still in the maps.
                            displaySuccessAlert(response);
                            getActivity().getSupportFragmentManager().popBackStack();
                        }

                        @Override
                        public void onFailed(String response) {
                            displayErrorAlert(response);
                        }
                    });
        } catch (Exception e) {
            // Any exception while building the body lands here, before any request is made.
            e.printStackTrace();
            Utils.showToast(getActivity(), "Unable to update: a record is missing required details");
        }
    }

}
