/*
 * Lets the user enter percentage grades for one student and posts them to the student/grades
 * endpoint. Terms, teachers and courses are read from JSON cached in UserPreference, and grade
 * categories come from a GET request. Each source fills a backing list plus a matching spinner
 * list, with a prompt entry inserted at index 0. The user adds or removes grade rows, each with a
 * subject spinner, a category spinner and a percentage field, and every edit is written back into
 * listofItems as string positions and text. Submitting validates the header fields and every row,
 * then maps the stored positions through the backing lists to build the request body.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordGradeFragment extends BaseFragment {
    private Spinner spSchoolTerms;
    private String mStudentID;
    private EditText etDob;
    private ImageView imgSign;
    private UserPreference pref;
    /**
     * Term maps parsed from the cached term JSON. After getSchoolTerm runs, index 0 holds an empty
     * map, so a spinner position can be used directly as an index here.
     */
    private ArrayList<HashMap<String, String>> listofSchoolTerm = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listofClassRoom = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>();
    /**
     * Course maps holding Name and Course_Identifier, sorted by name, with a Select Course entry
     * whose identifier is "0" at index 0. listOfCourseName holds the same names in the same order.
     */
    private List<HashMap<String, String>> listofCourse = new ArrayList<>();
    private List<HashMap<String, String>> listOfCategory = new ArrayList<>();
    /**
     * Category names backing every row's category spinner. setCategorySpinner replaces this
     * reference rather than refilling it, so only rows built afterwards see the new list.
     */
    private List<String> listOfCategoryName = new ArrayList<>();
    private Spinner spTeacher;
    private String[] strTerm;
    private String[] strTeacher;
    private String[] strCategory;
    /**
     * Teachers in cache order after a placeholder with identifier "0" at index 0, aligned entry
     * for entry with the teacher spinner.
     */
    private ArrayList<Teacher> listofTeachers = new ArrayList<>();
    /**
     * One map per grade row. posforsubject and posforcategory are spinner positions stored as
     * strings, where "0" means nothing chosen, and pervalue is the trimmed percentage text. Row
     * views are always rebuilt from this list, so it is what submit reads, not the views.
     */
    private ArrayList<HashMap<String, String>> listofItems = new ArrayList<HashMap<String, String>>();
    private List<String> listOfCourseName = new ArrayList();
    private LinearLayout llItems;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Creates the fragment and attaches args as its arguments bundle.
     */
    public static RecordGradeFragment getInstance(Bundle args) {
        RecordGradeFragment fragment = new RecordGradeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.recordgradestudent, container, false);
        initUI(rootView);
        return rootView;
    }

    /**
     * Wires the buttons and date picker, sets the initial spinner adapters, then loads all four
     * data sources. The three cache reads fill their lists before this returns, but the category
     * list is filled only when the request's onSuccess runs.
     */
    private void initUI(View rootView) {
        pref = new UserPreference(getActivity());
        rootView.findViewById(R.id.btnsubmit).setOnClickListener(mBtnClickListener);
        rootView.findViewById(R.id.btnadditem).setOnClickListener(mBtnClickListener);
        rootView.findViewById(R.id.btndeleteitem).setOnClickListener(mBtnClickListener);
        spSchoolTerms = (Spinner) rootView.findViewById(R.id.spclassroom);
        spTeacher = (Spinner) rootView.findViewById(R.id.spteacher);
        llItems = (LinearLayout) rootView.findViewById(R.id.llitems);
        // The first entry of each of these arrays is the prompt text, used both as the spinner
        // placeholder and as the toast shown when nothing is chosen.
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strTeacher = getResources().getStringArray(R.array.selectteacher);
        strCategory = getResources().getStringArray(R.array.selectcategory);
        // The term and teacher spinners start with the plain resource arrays; getSchoolTerm and
        // setSpTeacher replace these adapters once the cached data parses.
        ArrayAdapter<String> spinnerArrayAdapter3 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.schoolterm));
        spinnerArrayAdapter3.setDropDownViewResource(R.layout.spinner_item);
        spSchoolTerms.setAdapter(spinnerArrayAdapter3);
        etDob = (EditText) rootView.findViewById(R.id.etdob);
        rootView.findViewById(R.id.imgdob).setOnClickListener(mShowDatePicker);
        ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.selectteacher));
        spinnerArrayAdapter1.setDropDownViewResource(R.layout.spinner_item);
        spTeacher.setAdapter(spinnerArrayAdapter1);
        getSchoolTerm(((MainActivity) getActivity()).studentId);
        getTechersList();
        getCourseList();
        getCategoryList(StudentDashboardFragment.classroomGradeLevel);
    }

    /**
     * Builds the category URL for the current school. A blank or whitespace-only level drops the
     * grade_level parameter, while a level such as "5" appends &grade_level=5 untrimmed.
     */
    private void getCategoryList(String grade_level) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (grade_level.trim().length() > 0) {
            map.put("url", Constant.URL + "school/grade_category?school_id=" + pref.getSchoolId() + "&grade_level=" + grade_level);
        } else {
            map.put("url", Constant.URL + "school/grade_category?school_id=" + pref.getSchoolId());
        }
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The response must be a JSON array of objects with Grade_Category_Name. On
                    // any parse error the fail_term toast is shown and setCategorySpinner is
                    // skipped, so the category names are not rebuilt.
                    JSONArray jsonResponseArray = new JSONArray(result);
                    // Cleared before refilling so a repeated request does not duplicate entries.
                    listOfCategory.clear();
                    for (int x = 0; x < jsonResponseArray.length(); x++) {
                        JSONObject jobj = jsonResponseArray.getJSONObject(x);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("Grade_Category_Name", jobj.getString("Grade_Category_Name"));
                        listOfCategory.add(map);
                    }
                    setCategorySpinner();
                } catch (Exception e) {
                    Utils.showToast(getActivity(), getString(R.string.fail_term));
                }
            }

            @Override
            public void onFailed(String error) {

            }
        });
    }

    /**
     * Rebuilds the term spinner from the cached term JSON. A missing key or invalid JSON lands in
     * the catch, which only logs, and the spinner keeps the adapter set in initUI.
     */
    private void getSchoolTerm(String studentid) {
        try {
            JSONArray array = new JSONArray(pref.getTermCache());
            listofSchoolTerm.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                hashMap.put("Begin_Date", jsonObject.getString("Begin_Date"));
                hashMap.put("End_Date", jsonObject.getString("End_Date"));
                hashMap.put("Term_Name", jsonObject.getString("Term_Name"));
                hashMap.put("Note_Comment", jsonObject.getString("Note_Comment"));
                hashMap.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
                listofSchoolTerm.add(hashMap);
            }
            List<String> date = new ArrayList<>();
            Iterator<HashMap<String, String>> it = listofSchoolTerm.iterator();
            while (it.hasNext()) {
                HashMap<String, String> item = it.next();
                date.add(item.get("Term_Name"));
            }
            // An empty map and the prompt text are inserted at index 0 together, so spinner
            // position n matches listofSchoolTerm index n. The prompt's map has no
            // School_Term_Identifier, which is why submit rejects position 0 first.
            HashMap<String, String> termlist = new HashMap<>();
            listofSchoolTerm.add(0, termlist);
            date.add(0, strTerm[0]);
            ArrayAdapter<String> arrayAdapter = spinnerAdap2(date);
            spSchoolTerms.setAdapter(arrayAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads teachers from the cached JSON. An empty array shows the fail_record toast and leaves
     * the previous list and spinner in place; a parse error is only logged.
     */
    private void getTechersList() {
        try {
            JSONArray array = new JSONArray(pref.getTeacherCache());
            if (array.length() > 0) {
                listofTeachers = new ArrayList<>();
                Teacher objTeach = null;
                for (int i = 0; i < array.length(); i++) {
                    objTeach = new Teacher();
                    JSONObject jsonObject = array.getJSONObject(i);
                    objTeach.setFrist_Name(jsonObject.getString("Frist_Name"));
                    objTeach.setLast_Name(jsonObject.getString("Last_Name"));
                    objTeach.setTeacher_Identifier(jsonObject.getString("Teacher_Identifier"));
                    listofTeachers.add(objTeach);
                }
                setSpTeacher();
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display names are first plus last name passed through Utils.toCamelCase. The prompt goes in
     * at index 0 of both lists; the spinner shows strTeacher[0], while the inserted Teacher
     * carries identifier "0".
     */
    private void setSpTeacher() {
        if (listofTeachers == null || listofTeachers.size() == 0)
            return;
        List<String> teacherlist = new ArrayList<>();
        for (Teacher list_item : listofTeachers) {
            teacherlist.add(Utils.toCamelCase(list_item.getFrist_Name() + " " + list_item.getLast_Name()));
        }
        Teacher teacherObj = new Teacher();
        teacherObj.setFrist_Name("Select Teacher");
        teacherObj.setMiddle_Name("");
        teacherObj.setLast_Name("");
        teacherObj.setTeacher_Identifier("0");
        listofTeachers.add(0, teacherObj);
        teacherlist.add(0, strTeacher[0]);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, teacherlist);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        spTeacher.setAdapter(arrayAdapter);
    }


    /**
     * Dispatches on view id; initUI registers this listener on the submit, add-item and
     * delete-item buttons.
     */
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btncancel:
                    back();
                    break;
                case R.id.btnsubmit:
                    submit();
                    break;
                case R.id.btnadditem:
                    // 1 appends a blank row and 2 removes the last row; see changeItem.
                    changeItem(1);
                    break;
                case R.id.btndeleteitem:
                    changeItem(2);
                    break;
            }
        }
    };

    /**
     * Pops the fragment back stack to return to the previous screen.
     */
    private void back() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: term, teacher, date
     * format, date not in the future, then each row's subject, category, non-empty percentage and
     * range. With no rows the loop passes and the request is sent with an empty Courses array.
     */
    private void submit() {
        if (spSchoolTerms.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), strTerm[0]);
            return;
        } else if (spTeacher.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), strTeacher[0]);
            return;
        } else if (!Utils.chkUIDateIsValid(etDob.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
        } else if (Utils.chkDateInFuture(etDob.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.datefuture));
        } else {
            // Rows are checked in order and the first bad field ends the check, so the toast names
            // only the first problem found.
            for (HashMap<String, String> item : listofItems) {
                if (item.get("posforsubject").equals("0")) {
                    Utils.showToast(getActivity(), getString(R.string.enter_subj_allitems));
                    return;
                } else if (item.get("posforcategory").equals("0")) {
                    Utils.showToast(getActivity(), getString(R.string.enter_category_allitems));
                    return;
                } else if (item.get("pervalue").equals("")) {
                    Utils.showToast(getActivity(), getString(R.string.enter_percent_allitems));
                    return;
                } else if (!isValidRange(item.get("pervalue"))) {
                    Utils.showToast(getActivity(), getString(R.string.enter_percent_allitems));
                    return;
                }
            }
            try {
                // Spinner positions index straight into the backing lists, which works because
                // each list has its placeholder at index 0, matching the prompt text. Any parse
                // failure here lands in the catch below, so no request is sent and an error
                // message is shown.
                int schoolTermNo = Integer.parseInt(listofSchoolTerm.get(spSchoolTerms.getSelectedItemPosition()).get("School_Term_Identifier"));
                // Classroom and student identifiers come from MainActivity as strings and must
                // parse as integers.
                int classid = Integer.parseInt(((MainActivity) getActivity()).classId);
                int studentId = Integer.parseInt(((MainActivity) getActivity()).studentId);
                int staffIdentifier = 1;
                // The teacher position indexes listofTeachers, which setSpTeacher keeps aligned
                // with the spinner.
                int teacherid = Integer.parseInt(listofTeachers.get(spTeacher.getSelectedItemPosition()).getTeacher_Identifier());
                JSONObject jObject = new JSONObject();
                jObject.put("Classroom_Identifier", classid);
                jObject.put("Student_Identifier", studentId);
                jObject.put("Staff_Identifier", staffIdentifier);
                jObject.put("School_Term_Identifier", schoolTermNo);
                jObject.put("Teacher_Identifier", teacherid);
                // Both audit fields are set to the name stored in UserPreference.
                jObject.put("Updated_By", pref.getName());
                jObject.put("Created_By", pref.getName());
                jObject.put("Approver_Signature", "Null");
                JSONArray array = new JSONArray();
                JSONObject obj = null;
                Iterator<HashMap<String, String>> it = listofItems.iterator();
                while (it.hasNext()) {
                    HashMap<String, String> a = it.next();
                    obj = new JSONObject();
                    obj.put("Type", "Percentage Grade");
                    // Category is sent as its display name, while the course is sent as its
                    // numeric identifier. Both lookups assume the row positions match the current
                    // list order; for example posforsubject "2" gives listofCourse index 2, the
                    // second course by name, because index 0 is the placeholder.
                    obj.put("Category", listOfCategoryName.get(Integer.parseInt(a.get("posforcategory"))));
                    obj.put("Percentage_Value", a.get("pervalue"));
                    obj.put("Course_Identifier", Integer.parseInt(listofCourse.get(Integer.parseInt(a.get("posforsubject"))).get("Course_Identifier")));
                    // Every course entry carries the same timestamp, derived from the single date
                    // field.
                    obj.put("Created_Datetime", Utils.getDateTimeForAPI(etDob.getText().toString()));
                    array.put(obj);
                }
                jObject.put("Courses", array);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("url", Constant.URL + "student/grades");
                map.put("body", jObject.toString());
                // Posts the assembled JSON as the request body to student/grades.
                new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        // On success the result is shown in an alert and this fragment is popped
                        // off the back stack.
                        displaySuccessAlert(result);
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void onFailed(String error) {
                        displayErrorAlert(error);
                    }
                });
            } catch (Exception e) {
                Utils.showToast(getActivity(), "Error");
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a PastDatePickerDialog bound to the date field when the calendar icon is tapped. It is
     * shown through the child fragment manager, so it is tied to this fragment.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog pastDateDailog = new PastDatePickerDialog();
            switch (v.getId()) {
                case R.id.imgdob:
                    pastDateDailog.setEditTextToDisplay(etDob);
                    break;
            }
            pastDateDailog.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Type 1 appends a blank row; any other value removes the last row if one exists. All row
     * views are then discarded and rebuilt from listofItems, so each row's spinners and text are
     * restored from its stored map rather than from the old views.
     */
    private void changeItem(int type) {
        if (type == 1) {
            HashMap<String, String> temp = new HashMap<>();
            temp.put("posforsubject", "0");
            temp.put("posforcategory", "0");
            temp.put("pervalue", "");
            listofItems.add(temp);
        } else {
            if (listofItems.size() != 0)
                listofItems.remove(listofItems.size() - 1);
        }

        if (listofItems.size() != 0) {
            llItems.removeAllViews();
            // The container is already cleared here, so a detached fragment returns with no row
            // views even though listofItems still holds the rows.
            if (getActivity() == null) return;
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            synchronized (listofItems) {
                for (int i = 0; i < listofItems.size(); i++) {
                    final HashMap<String, String> listItem = listofItems.get(i);
                    final View v = inflater.inflate(R.layout.rowrecordgrade, llItems, false);
                    final Spinner spSubject = (Spinner) v.findViewById(R.id.spsubject);
                    final Spinner spCategory = (Spinner) v.findViewById(R.id.spcategory);
                    final EditText etPercentageValue = (EditText) v.findViewById(R.id.etpvalue);
                    // Limits what can be typed using the decimal input filter from Utils.
                    etPercentageValue.setFilters(new InputFilter[]{new Utils.DecimalDigitsInputFilter(30, 2)});
                    // Each row's adapters wrap the current name lists; rows built before the
                    // categories arrive keep whatever category list existed at that time.
                    ArrayAdapter<String> termAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item, listOfCourseName);
                    termAdapter.setDropDownViewResource(R.layout.spinner_item);
                    spSubject.setAdapter(termAdapter);
                    ArrayAdapter<String> yrAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item, listOfCategoryName);
                    yrAdapter.setDropDownViewResource(R.layout.spinner_item);
                    spCategory.setAdapter(yrAdapter);

                    //pre set values
                    spSubject.setSelection(Integer.parseInt(listItem.get("posforsubject")));
                    spCategory.setSelection(Integer.parseInt(listItem.get("posforcategory")));
                    etPercentageValue.setText(listItem.get("pervalue"));

                    spSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The row index comes from the row view's tag, set to i below, and the
                            // tag lookup finds this row's own subject spinner. The map is replaced
                            // by a copy holding the new subject position and the other two fields
                            // unchanged; picking the third entry in row 1 sets posforsubject of
                            // listofItems[1] to "2".
                            int pos = (Integer) v.getTag();
                            Spinner spinner = (Spinner) v.findViewWithTag("subject" + pos);
                            HashMap<String, String> listItem = listofItems.get(pos);
                            HashMap<String, String> temp = new HashMap<>();
                            temp.put("posforsubject", String.valueOf(spinner.getSelectedItemPosition()));
                            temp.put("posforcategory", listItem.get("posforcategory"));
                            temp.put("pervalue", listItem.get("pervalue"));
                            listofItems.set(pos, temp);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Same pattern as the subject listener: the row index comes from the
                            // view tag, and a copied map replaces the old one with only
                            // posforcategory changed.
                            int pos = Integer.parseInt(v.getTag().toString());
                            Spinner spinner = (Spinner) v.findViewWithTag("category" + pos);
                            HashMap<String, String> listItem = listofItems.get(pos);
                            HashMap<String, String> temp = new HashMap<>();
                            temp.put("posforsubject", listItem.get("posforsubject"));
                            temp.put("posforcategory", String.valueOf(spinner.getSelectedItemPosition()));
                            temp.put("pervalue", listItem.get("pervalue"));
                            listofItems.set(pos, temp);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    etPercentageValue.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Empty or whitespace-only text is stored as "", which submit rejects;
                            // otherwise the trimmed text is stored, so " 85.5 " becomes "85.5".
                            EditText etpervalue = (EditText) v.findViewById(R.id.etpvalue);
                            int pos = Integer.parseInt(String.valueOf(v.getTag()));
                            HashMap<String, String> listItem = listofItems.get(pos);
                            String value = etpervalue.getText().toString().trim().length() == 0 ? "" : etpervalue.getText().toString().trim();
                            HashMap<String, String> temp = new HashMap<>();
                            temp.put("posforsubject", listItem.get("posforsubject"));
                            temp.put("posforcategory", listItem.get("posforcategory"));
                            temp.put("pervalue", value);
                            listofItems.set(pos, temp);
                        }
                    });
                    // Full-width rows with a 10 pixel top margin, since setMargins takes pixels.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 10, 0, 0);
                    v.setLayoutParams(layoutParams);
                    // Tags are set after the listeners are attached but before the row is added,
                    // so every listener reads this row's index i as an Integer from v.getTag().
                    spSubject.setTag("subject" + i);
                    spCategory.setTag("category" + i);
                    etPercentageValue.setTag("amount" + i);
                    v.setTag(i);
                    llItems.addView(v);
                }
            }
        } else {
            // With no rows left, the container is simply cleared.
            llItems.removeAllViews();
        }
    }

    /**
     * Reads courses from the cache and sorts them by name with String.compareTo, which is
     * case-sensitive: "Biology", "art", "Math" sort as Biology, Math, art, because capitals come
     * before lowercase letters.
     */
    private void getCourseList() {
        listofCourse.clear();
        try {
            JSONArray array = new JSONArray(pref.getCOURSECACHE());
            // An empty array shows the Error toast, and the course name list keeps its previous
            // contents.
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Name", jsonObject.getString("Name"));
                    map.put("Course_Identifier", jsonObject.getString("Course_Identifier"));
                    listofCourse.add(map);
                }
                Collections.sort(listofCourse, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                        return lhs.get("Name").compareTo(rhs.get("Name"));
                    }
                });
                listOfCourseName.clear();
                if (listofCourse.size() > 0) {
                    for (HashMap<String, String> map : listofCourse) {
                        listOfCourseName.add(map.get("Name"));
                    }
                    // The prompt goes in at index 0 of both course lists after sorting, so it
                    // stays first and positions stay aligned.
                    listOfCourseName.add(0, "Select Course");
                    final HashMap<String, String> map = new HashMap<>();
                    map.put("Name", "Select Course");
                    map.put("Course_Identifier", "0");
                    listofCourse.add(0, map);
                }
            } else {
                Utils.showToast(getActivity(), "Error");
            }
        } catch (Exception e) {
            Utils.showToast(getActivity(), "Error");
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds the category name list from listOfCategory and prepends the prompt to both lists.
     * With no categories, both lists end up holding only the prompt, so row spinners still have
     * one entry at position 0.
     */
    private void setCategorySpinner() {
        if (listOfCategory == null || listOfCategory.size() == 0) {
            final HashMap<String, String> map = new HashMap<>();
            map.put("Grade_Category_Name", "Select Category");
            listOfCategory.add(0, map);
            listOfCategoryName = new ArrayList<>();
            listOfCategoryName.add(0, strCategory[0]);
            return;
        }
        listOfCategoryName = new ArrayList<>();
        for (HashMap<String, String> map : listOfCategory) {
            listOfCategoryName.add(map.get("Grade_Category_Name"));
        }
        final HashMap<String, String> map = new HashMap<>();
        map.put("Grade_Category_Name", "Select Category");
        listOfCategory.add(0, map);
        listOfCategoryName.add(0, strCategory[0]);
    }

    /**
     * True only when the text parses as a double no greater than 100: "100" passes, "100.01"
     * fails, and text that does not parse, such as ".", returns false.
     */
    private boolean isValidRange(String value) {
        try {
            return Double.parseDouble(value) <= 100;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
