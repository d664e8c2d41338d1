/*
 * Lets a user narrow grades by school term, classroom, one or more courses, optional grade
 * categories and a date range, fetch the matching grades from the server, and act on them as a
 * checkable list. Choosing a term fills the date fields and narrows the classrooms. Choosing a
 * classroom loads its grade categories. Submit validates the filters, builds a GET query and
 * renders one row per grade. Every grade map carries an "ischecked" string that select-all, the
 * row checkboxes, assign, delete and notify all read. initUI binds the views in onCreateView,
 * which must happen before onActivityCreated fills the dropdowns.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.AssignGradesDialogFragment;
import com.telvavan.infoviewsims.dialog.GradeReviewDialogFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolTerm;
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

public class GradesReviewFragment extends BaseFragment {
    private EditText etFromDate;
    private EditText etToDate;
    private ListView lvBehaviorList;
    private TextView tvTotalGradeCount;
    private AutoCompleteTextView spClassroom;
    private AutoCompleteTextView spSchoolTerm;
    private LinearLayout lLayout;
    private CheckBox chkSelectAll;
    private UserPreference userprefences;
    /**
     * Grades currently shown, in display order. Each row view stores its index in this list as its
     * tag, so the list must not be reordered without calling setData again.
     */
    private ArrayList<HashMap<String, String>> listofGrades = new ArrayList<>();
    /**
     * Classrooms offered for the chosen term. It starts as a copy of every classroom, is replaced
     * by setClassTermFilter, and is sorted by name in setSPClassroom.
     */
    private List<HashMap<String, String>> listofClass = new ArrayList<>(ClassRoom.listOfClassroom);
    /**
     * Unfiltered copy of all classrooms, used to restore listofClass when a term has no classroom
     * mapping.
     */
    private ArrayList<HashMap<String, String>> masterListofTermClass = new ArrayList<>(ClassRoom.listOfClassroom);
    private Button btnSelectCategory;
    private Button btnSelectCourse;
    private ArrayList<HashMap<String, String>> listOfCategory = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * Sort direction for the next header click. It is flipped after each sort, so repeated clicks
     * on a header alternate the order.
     */
    private boolean asc_desc = true;
    private String mStudentID;
    /**
     * Resource string arrays loaded in initUI. Where these are read, only their first element is
     * used, as a prompt or as toast text.
     */
    private String[] strCategory;
    private String[] strGradeType;
    private String[] strClass;
    private String[] strSubj;
    private String[] strTerm;
    /**
     * Classroom names in the same order as listofClass. An index found in this list by name is
     * used directly as an index into listofClass.
     */
    private List<String> listClass = new ArrayList<>();
    /**
     * Term names, index-aligned with listOfSchoolTerm in the same way.
     */
    private List<String> listTerm = new ArrayList<>();
    /**
     * Course identifiers, held as strings, chosen in the course dialog. Submit joins them into the
     * course_id query value.
     */
    private List<String> listSelectedCourse = new ArrayList<>();
    /**
     * Category names chosen in the category dialog. The list is cleared whenever categories are
     * reloaded or the classroom list is rebuilt, so a reload starts with nothing selected.
     */
    private List<String> listSelectedCategory = new ArrayList<>();

    /**
     * Courses read from the preference cache by getCourse. The row click and the course dialog
     * both read this list.
     */
    private ArrayList<Course> listOfCourse;
    /**
     * Creates the fragment with the given bundle as its arguments. onResume later reads an
     * optional student_id string from it.
     */
    public static GradesReviewFragment getInstance(Bundle bundle) {
        GradesReviewFragment fragment = new GradesReviewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the views bound by initUI exist when the classroom and term
        // dropdowns are filled here. The preference object is created first because getCourse and
        // getSchoolTerm read their cached JSON from it. Term setup runs last and may replace the
        // classroom list through setClassTermFilter.
        super.onActivityCreated(savedInstanceState);
        userprefences = new UserPreference(getActivity());
        setTitle(getString(R.string.gradesreview));
        setSPClassroom();
        getCourse();
        getSchoolTerm();
    }

    /**
     * Loads the grade categories for one grade level. Callers pass the selected classroom's
     * Grade_Level value as schoolId, which is sent as grade_level alongside the school id from
     * preferences. Both the category list and the current category selection are cleared first, so
     * until the response arrives the category dialog shows nothing.
     */
    private void getCategorySpinner(String schoolId){
        listOfCategory.clear();
        listSelectedCategory.clear();
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/grade_category?school_id=" +
                userprefences.getSchoolId() +"&grade_level=" + schoolId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params,
                true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Each array element contributes only its Grade_Category_Name. If the body
                        // is not a JSON array, or an element lacks that key, the raw response text
                        // is shown as a toast. Any entries parsed before the failure stay in the
                        // list.
                        try {
                            JSONArray reponseArray = new JSONArray(response);
                            listOfCategory.clear();
                            for (int i = 0; i < reponseArray.length(); i++) {
                                JSONObject jsonData = reponseArray.getJSONObject(i);
                                HashMap<String, String> mapData = new HashMap<>();
                                mapData.put("Grade_Category_Name", jsonData.getString("Grade_Category_Name"));
                                listOfCategory.add(mapData);

                            }

                        } catch (Exception e) {
                            Utils.showToast(getActivity(), response);
                        }
                    }

                    // Request failures produce no message, and the cleared category list stays
                    // empty.
                    @Override
                    public void onFailed(String error) {

                    }
                });
    }
    /**
     * Puts a placeholder entry at position 0 of listOfCategory and the first categories string at
     * position 0 of a display list, so both lists stay index-aligned. In the non-empty case the
     * placeholder also carries the identifier "0".
     */
    private void setCategorySpinner() {
        if (listOfCategory == null || listOfCategory.size() == 0) {
            HashMap<String, String> mapData = new HashMap<>();
            mapData.put("Grade_Category_Name", "Select Category");
            listOfCategory.add(0, mapData);
            List<String> listData = new ArrayList<>();
            listData.add(0, strCategory[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, listData);
            adapter.setDropDownViewResource(R.layout.spinner_item);
        } else {
            List<String> listData = new ArrayList<>();
            for (HashMap<String, String> mapData : listOfCategory) {
                listData.add(mapData.get("Grade_Category_Name"));
            }
            HashMap<String, String> mapData = new HashMap<>();
            mapData.put("Grade_Category_Name", "Select Category");
            mapData.put("Grade_Category_Identifier", "0");
            listOfCategory.add(0, mapData);
            listData.add(0, strCategory[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, listData);
            adapter.setDropDownViewResource(R.layout.spinner_item);
        }

    }

    /**
     * Rebuilds listClass from listofClass and attaches it to the classroom dropdown. It does
     * nothing when listofClass is empty, so listClass then keeps its previous names.
     */
    private void setSPClassroom() {
        if (listofClass.size() > 0) {
            listClass.clear();
            listSelectedCategory.clear();
            // Sorting listofClass in place before copying the names keeps listClass and
            // listofClass in the same order, which every indexOf lookup on listClass relies on.
            // The comparison uses the lower-cased Classroom_Name, so "art" sorts before "Biology".
            Collections.sort(listofClass, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> lhs,
                                   HashMap<String, String> rhs) {
                    String str1 = lhs.get("Classroom_Name");
                    String str2 = rhs.get("Classroom_Name");

                    return str1.toLowerCase().compareTo(str2.toLowerCase());

                }
            });

            for (int i = 0; i < listofClass.size(); i++) {
                HashMap<String, String> map = listofClass.get(i);
                listClass.add(map.get("Classroom_Name"));
            }
            spClassroom.setAdapter(spinnerAdap2(listClass));
            spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position argument is not used. The index comes from looking up the
                    // chosen text in listClass, and it matches the listofClass position because
                    // both lists were built in the same order.
                    int index = listClass.indexOf(spClassroom.getText().toString());
                    String schoolId = listofClass.get(index).get("Grade_Level");
                    getCategorySpinner(schoolId);
                }
            });

        }
    }

    /**
     * Builds listOfCourse from the course JSON cached in preferences. optString and optInt return
     * "" and 0 for missing keys, so a course without Course_Identifier gets identifier 0. Any
     * parse error is printed, and listOfCourse keeps the courses read before it.
     */
    private void getCourse() {
        listOfCourse = new ArrayList<>();
        listSelectedCourse.clear();
        try {
            JSONArray resArray = new JSONArray(userprefences.getCOURSECACHE());

            if (resArray.length() > 0) {
                for (int i = 0; i < resArray.length(); i++) {
                    JSONObject obj = resArray.getJSONObject(i);
                    Course course = new Course();
                    course.setName(obj.optString("Name"));
                    course.setCourse_Identifier(obj.optInt("Course_Identifier"));
                    course.setCreated_By(obj.optString("Created_By"));
                    course.setCreated_Datetime(obj.optString("Created_Datetime"));
                    course.setUpdated_By(obj.optString("Updated_By"));
                    course.setTeacher_Identifier(obj.optInt("Teacher_Identifier"));
                    course.setSchool_Identifier(obj.optInt("School_Identifier"));

                    listOfCourse.add(course);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gradesreviewfrag, container, false);
        initUI(rootView);
        // mContext is set only after initUI returns. initUI itself uses getActivity and
        // getResources instead.
        mContext = getActivity();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again on every resume. mStudentID stays unchanged when the key is absent.
        Bundle argument = getArguments();
        if (argument != null) {
            if (argument.containsKey("student_id")) {
                mStudentID = argument.getString("student_id");
            }
        }
    }

    /**
     * Binds the views and wires every click handler. The resource arrays are loaded here, before
     * any handler can fire, because submit and the edit button read their first elements.
     */
    private void initUI(final View rootView) {

        // set listener
        rootView.findViewById(R.id.chooseStartDate_ImageView_StudentGradesFragment).setOnClickListener(mShowDatePicker);
        rootView.findViewById(R.id.chooseEndDate_ImageView_StudentGradesFragment).setOnClickListener(mShowDatePicker);
        rootView.findViewById(R.id.cancel_Button_StudentGradesFragment).setOnClickListener(mBtnClickListener);
        rootView.findViewById(R.id.submit_Button_StudentGradesFragment).setOnClickListener(mBtnClickListener);
        rootView.findViewById(R.id.btnsendnotification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each action checks its own permission flag from preferences at click time, not
                // when the button is wired.
                if (userprefences.getPERMISSION_RESENDGRADENOTIFICATION()) {
                    sendNotification();
                } else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });

        rootView.findViewById(R.id.btnassigngrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects the rows whose "ischecked" flag is "true", compared ignoring case. At
                // least one row is required before the dialog is shown.
                ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
                boolean IsstudentSelect = false;
                for (int i = 0; i < listofGrades.size(); i++) {
                    HashMap<String, String> mapData = listofGrades.get(i);
                    String strIsChecked = mapData.get("ischecked");
                    if (strIsChecked.equalsIgnoreCase("true")) {
                        arrayList.add(mapData);
                        IsstudentSelect = true;
                    }
                }
                if (IsstudentSelect) {

                    // Any dialog already shown under the "dialog" tag is removed in the same
                    // transaction before the new one is added, and the transaction goes onto the
                    // back stack.
                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    if (userprefences.getPERMISSION_ASSIGNGRADE()) {
                        // The selected rows and the category list are handed over through static
                        // fields of the dialog class, assigned before show. Request code 125
                        // identifies this dialog to the target fragment; the single-grade dialog
                        // uses 115.
                        DialogFragment newFragment = AssignGradesDialogFragment.newInstance();
                        AssignGradesDialogFragment.arrayList = arrayList;
                        AssignGradesDialogFragment.listofCategory = listOfCategory;
                        newFragment.setTargetFragment(GradesReviewFragment.this, 125);
                        newFragment.show(ft, "dialog");
                    } else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                } else
                    Utils.showToast(getActivity(), getString(R.string.select_onestudent));

            }
        });

        // Bulk edit needs the permission, at least one loaded grade and a classroom text that
        // matches an entry, because the classroom identifier and grade level are read at that
        // index. The whole grade list is passed, not just the checked rows. An ArrayList of string
        // HashMaps can be stored as a Serializable.
        rootView.findViewById(R.id.btnedit).setOnClickListener(v -> {
            if (userprefences.getPERMISSION_BULKGRADEEDIT()) {
                if (listofGrades.size() > 0) {
                    String strClassName = spClassroom.getText().toString();
                    int classIndex = listClass.indexOf(strClassName);
                    if (classIndex < 0) {
                        Utils.showToast(getActivity(), strClass[0]);
                        return;
                    }
                    BulkEditGrade bulkEditGrade = new BulkEditGrade();
                    Bundle arg = new Bundle();
                    arg.putSerializable("listOfGrades", listofGrades);
                    arg.putString("Class_ID", listofClass.get(classIndex).get("Classroom_Identifier"));
                    arg.putString("GradeLevel", listofClass.get(classIndex).get("Grade_Level"));
                    bulkEditGrade.setArguments(arg);
                    mCommitCallback.onFragmentCommit(bulkEditGrade, true);
                } else
                    Utils.showToast(getActivity(), getString(R.string.fail_record));
            } else
                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
        });



        // Collects the checked rows the same way as assign. The selection is captured now, so the
        // confirmation dialog acts on the rows that were checked when delete was pressed.
        rootView.findViewById(R.id.btndelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
                boolean IsstudentSelect = false;
                for (int i = 0; i < listofGrades.size(); i++) {
                    HashMap<String, String> mapData = listofGrades.get(i);
                    String strIsChecked = mapData.get("ischecked");
                    if (strIsChecked.equalsIgnoreCase("true")) {
                        arrayList.add(mapData);
                        IsstudentSelect = true;
                    }
                }
                if (IsstudentSelect) {
                    if (userprefences.getPERMISSION_DELETEGRADE()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.pushmessage_deletegrades));
                        builder.setTitle(R.string.delete_grades);
                        builder.setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteGrades(arrayList);
                                    }
                                });

                        builder.setNegativeButton(getString(R.string.no),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                } else
                    Utils.showToast(getActivity(), getString(R.string.select_onestudent));

            }
        });

        // Shows a small dialog asking for a receiver email. Its submit button passes the email
        // text, unchanged, to exportData together with the screen title, then closes the dialog.
        rootView.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userprefences.getPERMISSION_GRADEEXPORT()) {

                    final Dialog exportDialog = new Dialog(getActivity());
                    exportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    exportDialog.setContentView(R.layout.selectexportreporttypedialog);
                    Button btnTitle = (Button) exportDialog.findViewById(R.id.btntitle);
                    btnTitle.setText(getString(R.string.enter_email));
                    final EditText edtReceiverEmail = (EditText) exportDialog.findViewById(R.id.edtreceiver_email);
                    exportDialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exportData(userprefences, getString(R.string.gradesreview), edtReceiverEmail.getText().toString());
                            exportDialog.dismiss();
                        }
                    });
                    exportDialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exportDialog.dismiss();
                        }
                    });
                    exportDialog.show();
                    // The width is set to match the parent after show, on the window that is now
                    // visible.
                    exportDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                } else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));

            }
        });

        btnSelectCategory = (Button) rootView.findViewById(R.id.btnselectcategory);
        btnSelectCourse = (Button) rootView.findViewById(R.id.btnselectcourse);

        btnSelectCourse.setOnClickListener(v -> {
            courseDialog();
        });
        btnSelectCategory.setOnClickListener(v -> {
            categoryDialog();
        });
        etFromDate = (EditText) rootView.findViewById(R.id.startDate_EditText_StudentGradesFragment);
        etToDate = (EditText) rootView.findViewById(R.id.endDate_EditText_StudentGradesFragment);
        lvBehaviorList = (ListView) rootView.findViewById(R.id.behavior_ListView_StudentGradesFragment);
        tvTotalGradeCount = (TextView) rootView.findViewById(R.id.tvtotalgradecount);

        // Categories
        strCategory = getResources().getStringArray(R.array.categories);

        // Classroom
        strClass = getResources().getStringArray(R.array.classroom);

        // Subject
        strSubj = getResources().getStringArray(R.array.selectsubject);

        // Term
        strTerm = getResources().getStringArray(R.array.schoolterm);

        // Grade Type
        strGradeType = getResources().getStringArray(R.array.type2);

        spClassroom = (AutoCompleteTextView) rootView.findViewById(R.id.spclassroom);
        spSchoolTerm = (AutoCompleteTextView)
                rootView.findViewById(R.id.spschoolterm);
        ImageView ivClassroom = (ImageView) rootView.findViewById(R.id.imgclassroom);
        ImageView ivSchoolTerm = (ImageView) rootView.findViewById(R.id.imgschoolterm);
        setDropdownFilter(spClassroom, ivClassroom, listClass);
        setDropdownFilter(spSchoolTerm, ivSchoolTerm, listTerm);

        lLayout = (LinearLayout) rootView.findViewById(R.id.llayout);
        chkSelectAll = (CheckBox) rootView.findViewById(R.id.chkselectall);

        // Select-all writes "true" or "false" into every grade map and then redraws. The row
        // checkboxes are only set from the maps, inside setData.
        chkSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CheckBox cb = (CheckBox) view;
                if (cb.isChecked()) {
                    for (int i = 0; i < listofGrades.size(); i++) {
                        HashMap<String, String> mapData = listofGrades.get(i);
                        mapData.put("ischecked", "true");
                        listofGrades.set(i, mapData);
                    }
                } else {
                    for (int i = 0; i < listofGrades.size(); i++) {
                        HashMap<String, String> mapData = listofGrades.get(i);
                        mapData.put("ischecked", "false");
                        listofGrades.set(i, mapData);
                    }
                }
                setData();
            }
        });

        // All four column headers share one listener, which switches on the clicked view's id.
        rootView.findViewById(R.id.tvdate).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvstudent).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvtype).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvteacher).setOnClickListener(sortListner);
    }

    // Listener on Buttons
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cancel pops the fragment back stack; submit runs the full validation and query.
            switch (v.getId()) {
                case R.id.cancel_Button_StudentGradesFragment:
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;

                case R.id.submit_Button_StudentGradesFragment:
                    submit();
                    break;
            }
        }
    };

    /**
     * Clears the export list, the rows, the grade list and the count before validating. A rejected
     * submit therefore leaves an empty table with a count of 0.
     */
    private void submit() {
        listOfExport.clear();
        String strStart = etFromDate.getText().toString().trim();
        String strEnd = etToDate.getText().toString().trim();

        lLayout.removeAllViews();

        listofGrades.clear();
        tvTotalGradeCount.setText(getString(R.string.total_grade_count) + ": " + 0);

        // The checks run in order and stop at the first failure. The classroom text must exactly
        // match a listed name, at least one course must be selected, both dates must be present
        // and valid, and the start date must not be in the future. The end date is never checked
        // against today.
        if (!listClass.contains(spClassroom.getText().toString())) {
            Utils.showToast(getActivity(), strClass[0]);
        } else if (listSelectedCourse.size() == 0) {
            Utils.showToast(getActivity(), strSubj[0]);
        } else if (strStart.length() == 0) {
            Utils.showToast(getActivity(),
                    getString(R.string.enter) + " " + getString(R.string.start_date));
        } else if (!Utils.chkUIDateIsValid(strStart)) {
            Utils.showToast(getActivity(),
                    getString(R.string.datevaliderror));
        } else if (strEnd.length() == 0) {
            Utils.showToast(getActivity(),
                    getString(R.string.enter) + " " + getString(R.string.end_date));
        } else if (!Utils.chkUIDateIsValid(strEnd)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
        } else if (Utils.chkDateInFuture(strStart)) {
            Utils.showToast(getActivity(),
                    getString(R.string.datefuture));
            etFromDate.requestFocus();
        } else {
            // Both dates are parsed as day/month/year, and a start date after the end date aborts
            // with an error. If parsing throws, the exception is only printed and the request
            // still goes ahead.
            SimpleDateFormat ft = new SimpleDateFormat(
                    "dd/MM/yyyy");
            Date sDate = null;
            Date eDate = null;

            try {
                sDate = ft.parse(strStart);
                eDate = ft.parse(strEnd);
                if (sDate.compareTo(eDate) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final String strStartDate = Utils.sendDateToApi(strStart);
            final String strEndDate = Utils.sendDateToApi(strEnd);
            StringBuilder courseBuilder = new StringBuilder();

            // Each identifier is followed by a comma, and the last comma is cut off. For example,
            // selected "12" and "7" build "12,7,", which is sent as "12,7". The classroom
            // identifier comes from listofClass at the index of the typed name in listClass, which
            // validation has just confirmed exists.
            for (String strCource : listSelectedCourse) {
                courseBuilder.append(strCource).append(",");
            }

            String strURL = "grade/course?course_id=" + courseBuilder.toString().substring(0, courseBuilder.toString().lastIndexOf(","))
                    + "&class_id=" + listofClass.get(listClass.indexOf(spClassroom.getText()
                    .toString())).get("Classroom_Identifier") + "&start_date=" + strStartDate
                    + "&end_date=" + strEndDate;
            // Categories are added only when some are selected. Each name is URL-encoded before
            // joining, so a name with a space, such as "Unit Test", is sent as "Unit%20Test".
            if (listSelectedCategory.size() > 0) {
                StringBuilder categoryBuilder = new StringBuilder();
                for (String category : listSelectedCategory) {
                    categoryBuilder.append(Uri.encode(category)).append(",");
                }
                strURL = strURL + "&category=" + categoryBuilder.toString().substring(0, categoryBuilder.toString().lastIndexOf(","));
            }

            Map<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + strURL);

            new ParseController(getActivity(), ParseController.HttpMethod.GET, params,
                    true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONArray reponseArray = new JSONArray(response);
                                // Both lists are cleared again on arrival, so only this response's
                                // rows end up in them.
                                listofGrades.clear();
                                listOfExport.clear();
                                if (reponseArray.length() == 0) {
                                    Utils.showToast(getActivity(), getString(R.string.fail_record));
                                } else {
                                    for (int i = 0; i < reponseArray.length(); i++) {
                                        JSONObject jsonData = reponseArray.getJSONObject(i);
                                        // Keys read through optString become empty strings when
                                        // missing. Topic_Strand and Subject_Category use
                                        // getString, which throws when the key is absent. That
                                        // drops into the catch, which empties the list and shows
                                        // the no-record message.
                                        HashMap<String, String> mapData = new HashMap<>();
                                        mapData.put("Classroom_Identifier", jsonData.optString("Classroom_Identifier"));
                                        mapData.put("Student_Identifier", jsonData.optString("Student_Identifier"));
                                        mapData.put("Type", jsonData.optString("Type"));
                                        mapData.put("Category", jsonData.optString("Category"));
                                        mapData.put("Percentage_Value", jsonData.optString("Percentage_Value"));
                                        mapData.put("Letter_Value", jsonData.optString("Letter_Value"));
                                        mapData.put("Signature_Code", jsonData.optString("Signature_Code"));
                                        mapData.put("Course_Identifier", jsonData.optString("Course_Identifier"));
                                        mapData.put("Grade_Category_Identifier", jsonData.optString("Grade_Category_Identifier"));
                                        mapData.put("Grade_Identifier", jsonData.optString("Grade_Identifier"));
                                        mapData.put("Staff_Identifier", jsonData.optString("Staff_Identifier"));
                                        mapData.put("Teacher_Identifier", jsonData.optString("Teacher_Identifier"));
                                        mapData.put("Approver_Signature_Identifier", jsonData.optString("Approver_Signature_Identifier"));
                                        mapData.put("School_Term_Identifier", jsonData.optString("School_Term_Identifier"));
                                        mapData.put("National_Grade_Score", jsonData.optString("National_Grade_Score"));
                                        mapData.put("Teacher_Remark", jsonData.optString("Teacher_Remark"));
                                        mapData.put("National_Grade_Remark", jsonData.optString("National_Grade_Remark"));
                                        mapData.put("Grade_Comment", jsonData.optString("Grade_Comment"));
                                        mapData.put("Name", jsonData.optString("Name"));
                                        mapData.put("Student_First_Name", jsonData.optString("Student_First_Name"));
                                        mapData.put("Student_Last_Name", jsonData.optString("Student_Last_Name"));
                                        mapData.put("Student_Middle_Name", jsonData.optString("Student_Middle_Name"));
                                        mapData.put("Teacher_First_Name", jsonData.optString("Teacher_First_Name"));
                                        mapData.put("Teacher_Last_Name", jsonData.optString("Teacher_Last_Name"));
                                        mapData.put("Created_Datetime", jsonData.optString("Created_Datetime"));
                                        mapData.put("Raw_Score_Value", jsonData.optString("Raw_Score_Value"));
                                        mapData.put("Grade_Status", jsonData.optString("Grade_Status"));
                                        mapData.put("Raw_Score_Maximum_Value", jsonData.optString("Raw_Score_Maximum_Value"));
                                        mapData.put("Comments", jsonData.optString("Comments"));
                                        mapData.put("Classroom_Name", jsonData.optString("Classroom_Name"));

                                        mapData.put("Topic_Strand", jsonData.getString("Topic_Strand"));
                                        mapData.put("Subject_Category", jsonData.getString("Subject_Category"));

                                        // Builds the display name in last, first, middle order and
                                        // stores it as Student_Name, which each row shows.
                                        String strStudentName = getText(mapData.get("Student_Last_Name")) + " "
                                                + getText(mapData.get("Student_First_Name") + " "
                                                + getText(mapData.get("Student_Middle_Name")));
                                        mapData.put("Student_Name", strStudentName);
                                        // Every row starts unchecked. The other handlers compare
                                        // this flag with "true" using equals or equalsIgnoreCase,
                                        // so each map must carry it.
                                        mapData.put("ischecked", "false");

                                        listofGrades.add(mapData);
                                    }

                                    // The count comes from the parsed rows. The list is then
                                    // sorted by lower-cased Student_Last_Name before rendering,
                                    // replacing any order left by a previous header sort.
                                    tvTotalGradeCount.setText(getString(R.string.total_grade_count) + ": " + listofGrades.size());

                                    Collections.sort(listofGrades, new Comparator<HashMap<String, String>>() {
                                        @Override
                                        public int compare(HashMap<String, String> lhs,
                                                           HashMap<String, String> rhs) {

                                            String str1 = lhs.get("Student_Last_Name");
                                            String str2 = rhs.get("Student_Last_Name");

                                            return str1.toLowerCase().compareTo(str2.toLowerCase());
                                        }
                                    });


                                    setData();

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                listofGrades.clear();
                                Utils.showToast(getActivity(), getString(R.string.fail_record));
                            }
                        }

                        @Override
                        public void onFailed(String error) {

                        }
                    });
        }
    }

    // Listener on Show Date Picker
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {

        // Each calendar icon opens a past-date picker bound to its own date field. For any other
        // view, no field is set before the picker is shown.
        @Override
        public void onClick(View v) {
            PastDatePickerDialog dialogFragment = new PastDatePickerDialog();
            switch (v.getId()) {
                case R.id.chooseEndDate_ImageView_StudentGradesFragment:
                    dialogFragment.setEditTextToDisplay(etToDate);
                    break;

                case R.id.chooseStartDate_ImageView_StudentGradesFragment:
                    dialogFragment.setEditTextToDisplay(etFromDate);
                    break;
                default:
                    break;
            }
            dialogFragment.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Reads terms from the term cache in preferences. Every field is read with getString, so a
     * term missing any of the six keys aborts the whole load into the catch, which shows the term
     * failure toast. The dropdown is set up only when the cache holds at least one term.
     */
    private void getSchoolTerm() {
        listOfSchoolTerm.clear();
        try {
            JSONArray resArray = new JSONArray(userprefences.getTermCache());
            listOfSchoolTerm.clear();
            for (int i = 0; i < resArray.length(); i++) {
                JSONObject obj = resArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
                map.put("Begin_Date", obj.getString("Begin_Date"));
                map.put("End_Date", obj.getString("End_Date"));
                map.put("Term_Name", obj.getString("Term_Name"));
                map.put("Note_Comment", obj.getString("Note_Comment"));
                map.put("Current_Term_Indicator", obj.getString("Current_Term_Indicator"));


                listOfSchoolTerm.add(map);
            }
            if (resArray.length() > 0)
                setSpSchoolTerm();
        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
    }
    private void setSpSchoolTerm() {
        listTerm.clear();
        if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, getResources().getStringArray(R.array.schoolterm));
            adapter.setDropDownViewResource(R.layout.spinner_item);
            ArrayAdapter<String> adap = adapter;
            spSchoolTerm.setAdapter(adap);
        }

        // listTerm is filled in listOfSchoolTerm order, so an index in one list is valid in the
        // other.
        for (HashMap<String, String> mapData : listOfSchoolTerm) {
            listTerm.add(mapData.get("Term_Name"));
        }
        // When getCurrentTermIndex returns 0 or more, that term is preselected. Its name goes into
        // the dropdown text, its begin and end dates are converted with Utils.getDateForAPP into
        // the date fields, and the classroom list is narrowed to it. When it returns -1, the
        // fields are left as they were.
        int index = getCurrentTermIndex(listOfSchoolTerm);

        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
        if (index > -1) {
            spSchoolTerm.setText(listTerm.get(index));
            // Start Date
            String strStartDate = listOfSchoolTerm
                    .get(index)
                    .get("Begin_Date");
            // End Date
            String strEndDate = listOfSchoolTerm
                    .get(index)
                    .get("End_Date");
            strStartDate = Utils.getDateForAPP(strStartDate);
            strEndDate = Utils.getDateForAPP(strEndDate);

            etFromDate.setText(strStartDate);
            etToDate.setText(strEndDate);

            setClassTermFilter();
        }

        // Picking a term repeats the preselection steps for the picked name. The index is found by
        // text, so it matches listOfSchoolTerm, and text with no match changes nothing.
        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = listTerm.indexOf(spSchoolTerm.getText().toString());
                if (index > -1) {
                    // Start Date
                    String strStartDate = listOfSchoolTerm
                            .get(index)
                            .get("Begin_Date");
                    // End Date
                    String strEndDate = listOfSchoolTerm
                            .get(index)
                            .get("End_Date");
                    strStartDate = Utils.getDateForAPP(strStartDate);
                    strEndDate = Utils.getDateForAPP(strEndDate);

                    etFromDate.setText(strStartDate);
                    etToDate.setText(strEndDate);
                    setClassTermFilter();
                }
            }
        });
    }
    /**
     * Narrows listofClass to the classrooms mapped to the current term in
     * SchoolTerm.mapOfTermClassroom, keyed by School_Term_Identifier. Both callers run it only
     * after the term text has matched an entry, so termPosition is a valid index here.
     */
    private void setClassTermFilter() {
        int termPosition = listTerm.indexOf(spSchoolTerm.getText().toString());
        String strClassIdentifier = listOfSchoolTerm.get(termPosition).get("School_Term_Identifier");
        List classIdentifier = SchoolTerm.mapOfTermClassroom.get(strClassIdentifier);
        // With a mapping, the filtered classrooms replace the list, and a non-empty mapping clears
        // the classroom text so a classroom from another term does not stay in the field. Without
        // a mapping, the full master list is restored. Either way, setSPClassroom then rebuilds
        // the names and the adapter.
        if (classIdentifier != null) {

            listofClass = new ArrayList<>(ClassRoom.filterClassroomTerm(classIdentifier));
            if (classIdentifier.size() > 0) {
                spClassroom.setText("");
            }
        } else {
            listofClass = new ArrayList<>(masterListofTermClass);


        }
        setSPClassroom();
    }

    View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Header clicks do nothing while no grades are loaded.
            if (listofGrades.size() > 0) {
                switch (view.getId()) {
                    // The date header sorts by Created_Datetime after converting both values with
                    // Utils.getDateForAPP. Utils.sortDate receives asc_desc to choose the
                    // direction.
                    case R.id.tvdate:
                        Collections.sort(listofGrades, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> lhs,
                                               HashMap<String, String> rhs) {

                                return Utils.sortDate(Utils.getDateForAPP(lhs.get("Created_Datetime")),
                                        Utils.getDateForAPP(rhs.get("Created_Datetime")), asc_desc);
                            }
                        });

                        break;
                    case R.id.tvstudent:
                        // The student header opens a dialog for choosing how names are displayed
                        // and sorted, and its submit button redraws the list. The direction toggle
                        // and redraw below still run as soon as the dialog opens.
                        final Dialog dialogStudent = new Dialog(getActivity());
                        LayoutInflater in1 = LayoutInflater.from(getActivity());
                        // requestFeature has to come before setContentView, because a window
                        // feature cannot be requested once content is set.
                        dialogStudent.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        View dialogueView1 = in1.inflate(R.layout.sort_and_display, lLayout, false);
                        dialogStudent.setContentView(dialogueView1);
                        AutoCompleteTextView spDisplay = (AutoCompleteTextView)
                                dialogueView1.findViewById(R.id.spdisplay);
                        AutoCompleteTextView spSort = (AutoCompleteTextView)
                                dialogueView1.findViewById(R.id.spsort);
                        ImageView ivDisplay = (ImageView) dialogueView1.findViewById(R.id.imgdisplay);
                        ImageView ivSort = (ImageView) dialogueView1.findViewById(R.id.imgsort);

                        universalDisplayName(listofGrades, spDisplay, ivDisplay,
                                "Student_First_Name", "Student_Middle_Name", "Student_Last_Name", "Student_Name");
                        universalSortName(listofGrades, spSort, ivSort,
                                "Student_First_Name", "Student_Last_Name");
                        dialogueView1.findViewById(R.id.btnsubmit).setOnClickListener(v -> {
                            dialogStudent.dismiss();
                            setData();
                        });

                        dialogStudent.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        dialogStudent.show();
                        break;

                    // The teacher header sorts by first name only. The type header sorts by the
                    // Category field, which is also what the type column shows.
                    case R.id.tvteacher:
                        sortData("Teacher_First_Name");
                        break;

                    case R.id.tvtype:
                        sortData("Category");
                        break;
                }
                // The direction flips after the sort. The first click uses the current value, and
                // the next click on any sortable header uses the opposite: true, then false, then
                // true again.
                asc_desc = !asc_desc;
                setData();
            }
        }
    };

    /**
     * Sorts listofGrades in place by one string field. Utils.sortString receives both values and
     * asc_desc and decides the order.
     */
    private void sortData(final String strField) {
        Collections.sort(listofGrades, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs,
                               HashMap<String, String> rhs) {

                return Utils.sortString(lhs.get(strField), rhs.get(strField), asc_desc);
            }
        });
    }

    /**
     * Redraws every grade row from listofGrades and snapshots the list into listOfExport, so
     * export follows the current order. Each row's tag holds its index in listofGrades and is read
     * only at click time. The tags stay correct only as long as the list is not reordered without
     * a redraw.
     */
    private void setData() {
        lLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        listOfExport = new ArrayList<>(listofGrades);
        for (int i = 0; i < listofGrades.size(); i++) {

            final HashMap<String, String> mapGrades = listofGrades.get(i);

            final View row = inflater.inflate(R.layout.rowgradereview, lLayout, false);

            CheckBox chkItem = (CheckBox) row.findViewById(R.id.chkitem);
            TextView tvStudentName = (TextView) row.findViewById(R.id.tvstudentname);
            TextView tvGrade = (TextView) row.findViewById(R.id.tvgrade);
            TextView tvDate = (TextView) row.findViewById(R.id.tvdate);
            TextView tvType = (TextView) row.findViewById(R.id.tvtype);
            TextView tvTeacherName = (TextView) row.findViewById(R.id.tvteachername);

            tvStudentName.setText(mapGrades.get("Student_Name"));


            // The checkbox only mirrors the map's flag here; toggling it writes back through the
            // listener below.
            String strIsChecked = mapGrades.get("ischecked");
            if (strIsChecked.equals("true")) {
                chkItem.setChecked(true);
            } else {
                chkItem.setChecked(false);
            }
            // The grade text depends on Type. A raw score shows value over maximum, so plain
            // values 18 and 20 give "18/20". A percentage that already contains "/" is kept as is;
            // otherwise "/100" is appended, so "85" shows "85/100". A letter grade shows the
            // letter, and any other type shows "-".
            String strGradeType = mapGrades.get("Type");
            if (strGradeType.equalsIgnoreCase("Raw Score")) {
                String strGradeValue = getText(mapGrades.get("Raw_Score_Value")) + "/"
                        + getText(mapGrades.get("Raw_Score_Maximum_Value"));
                tvGrade.setText(strGradeValue);
            } else if (strGradeType.equalsIgnoreCase("Percentage Grade")) {
                String strGradeValue = getTextDesk(mapGrades.get("Percentage_Value"));
                if (strGradeValue.length() > 0 && strGradeValue.contains("/")) {
                    tvGrade.setText(strGradeValue);
                } else {
                    strGradeValue = strGradeValue + "/100";
                    tvGrade.setText(strGradeValue);
                }
            } else if (strGradeType.equalsIgnoreCase("Letter Grade")) {
                String strGradeValue = getTextDesk(mapGrades.get("Letter_Value"));
                tvGrade.setText(strGradeValue);
            } else {
                tvGrade.setText("-");
            }


            chkItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The position comes from the row's tag, which is set later in this loop but
                    // before the row can be clicked. The change is written into that grade's map,
                    // so it survives redraws.
                    int pos = (int) row.getTag();
                    Log.d("Position", pos + "");

                    CheckBox cb = (CheckBox) view;
                    HashMap<String, String> mapData = listofGrades.get(pos);
                    if (cb.isChecked()) {
                        mapData.put("ischecked", "true");
                    } else {
                        mapData.put("ischecked", "false");
                    }
                    listofGrades.set(pos, mapData);


                }
            });

            tvDate.setText(Utils.getDateForAPP(mapGrades.get("Created_Datetime")));
            tvType.setText(mapGrades.get("Category"));
            tvTeacherName.setText(mapGrades.get("Teacher_First_Name") + " "
                    + mapGrades.get("Teacher_Last_Name"));
            // The row tag is the grade's index. A row click opens the single-grade dialog for that
            // entry.
            row.setTag(i);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Before the dialog opens, the grade map is enriched in place. It gets the
                    // classroom name and grade level of the selected classroom, the matching
                    // course name under "subject", and an empty "ui_type". No "subject" key is
                    // added when no cached course has the grade's Course_Identifier.
                    int pos = (int) view.getTag();

                    HashMap<String, String> mapData = listofGrades.get(pos);


                    int classIndex = listClass.indexOf(spClassroom.getText().toString());
                    if (classIndex < 0) {
                        Utils.showToast(getActivity(), strClass[0]);
                        return;
                    }
                    mapData.put("classroom", listofClass.get(classIndex).get("Classroom_Name"));

                    for (Course course : listOfCourse) {
                        if (course.getCourse_Identifier() == Integer.parseInt(mapData.get("Course_Identifier"))) {
                            mapData.put("subject", course.getName());
                            break;
                        }
                    }
                    mapData.put("ui_type", "");
                    mapData.put("Grade_Level", listofClass.get(classIndex).get("Grade_Level"));

                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // The grade map is passed through a static field of the dialog class, and
                    // request code 115 marks results from this dialog.
                    DialogFragment newFragment = GradeReviewDialogFragment.newInstance();
                    GradeReviewDialogFragment.map = mapData;
                    newFragment.setTargetFragment(GradesReviewFragment.this, 115);
                    newFragment.show(ft, "dialog");
                }
            });

            lLayout.addView(row);
        }

    }

    /**
     * Sorts listOfCourse by trimmed, lower-cased name and inserts a placeholder course, identifier
     * 0 and named "Select Subject", at position 0. The placeholder lines up with the first subject
     * string at the front of the display list.
     */
    private void setSpSubject() {
        if (listOfCourse == null || listOfCourse.size() == 0) {
            ArrayList<Course> listData = new ArrayList<>();
            Course course = new Course();
            course.setCourse_Identifier(0);
            course.setName("Select Subject");

            listData.add(0, course);
            List<String> listDataStr = new ArrayList<>();
            listDataStr.add(0, strSubj[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, listDataStr);
            adapter.setDropDownViewResource(R.layout.spinner_item);

        } else {
            Collections.sort(listOfCourse, new Comparator<Course>() {
                @Override
                public int compare(Course lhs,
                                   Course rhs) {

                    return lhs.getName().toLowerCase().trim().compareTo(rhs.getName().toLowerCase().trim());
                }
            });
            List<String> listData = new ArrayList<>();
            for (Course course : listOfCourse) {
                listData.add(course.getName());
            }
            Course course = new Course();
            course.setCourse_Identifier(0);
            course.setName("Select Subject");

            listOfCourse.add(0, course);

            listData.add(0, strSubj[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, listData);
            adapter.setDropDownViewResource(R.layout.spinner_item);

        }

    }


    /**
     * Posts a notification request for every checked grade. For example, checked grades with
     * identifiers 41 and 57 give {"Grade_Identifier":[41,57],"send_date":...}, with the date from
     * Utils.getCurrentDate. With nothing checked, only a toast is shown. A Grade_Identifier that
     * is not an integer throws, the exception is printed, and nothing is sent.
     */
    public void sendNotification() {
        try {
            JSONObject objMain = new JSONObject();
            JSONArray array = new JSONArray();
            for (HashMap<String, String> mapData : listofGrades) {
                String strIsChecked = mapData.get("ischecked");
                if (strIsChecked.equals("true")) {
                    array.put(Integer.parseInt(mapData
                            .get("Grade_Identifier")));
                }
            }
            if (array.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select_onestudent));
            } else {

                objMain
                        .put("Grade_Identifier",
                                array);
                objMain
                        .put("send_date", Utils.getCurrentDate());
                Log.d("objMain", objMain.toString());

                Map<String, String> params = new HashMap<>();
                params.put("url", Constant.URL + "grade/send_notification");
                params.put("body", objMain.toString());

                new ParseController(getActivity(),
                        ParseController.HttpMethod.POST, params, true, getString(R.string.loading),
                        new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {
                                // Success is recognised only by a "message" key in the response
                                // object. The message is then shown, every checked row is
                                // unchecked and the list is redrawn. A response without that key
                                // changes nothing.
                                try {
                                    JSONObject jsonData = new JSONObject(response);
                                    if (jsonData.has("message")) {
                                        Utils.showAlert(getActivity(), "Success", jsonData
                                                .getString("message"));
                                        for (int i = 0; i < listofGrades.size(); i++) {
                                            HashMap<String, String> mapData = listofGrades.get(i);
                                            String strIsChecked = mapData.get("ischecked");
                                            if (strIsChecked.equals("true")) {
                                                mapData.put("ischecked", "false");
                                                listofGrades.set(i, mapData);
                                            }
                                        }
                                        setData();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String error) {
                                displayErrorAlert(error);
                            }
                        });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends a DELETE with the same body shape as the notification request, listing the identifiers
     * of the rows captured when delete was pressed. On success it shows the response and calls
     * submit, which re-runs validation and the query with the current filters. The deleted grades
     * disappear only if the server no longer returns them.
     */
    private void deleteGrades(ArrayList<HashMap<String, String>> arrayList) {
        try {
            JSONObject objMain = new JSONObject();

            JSONArray array = new JSONArray();

            for (int i = 0; i < arrayList.size(); i++) {
                HashMap<String, String> mapData = arrayList.get(i);
                array.put(Integer.valueOf(mapData
                        .get("Grade_Identifier")));
            }

            objMain
                    .put("Grade_Identifier",
                            array);

            Map<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "grade/delete");
            params.put("body", objMain.toString());

            new ParseController(getActivity(),
                    ParseController.HttpMethod.DELETE, params, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            displaySuccessAlert(response);
                            submit();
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

    /**
     * Opens a multi-select dialog of cached courses. Ticking a row changes listSelectedCourse
     * immediately. The dialog's submit button only closes the dialog and updates the button label;
     * for example, three selected identifiers give "3 Courses Selected".
     */
    private void courseDialog() {
        final Dialog courseDialog = new Dialog(getActivity());
        courseDialog.setContentView(R.layout.selectmultipleitems);
        CheckBox chkSelectAll = (CheckBox) courseDialog.findViewById(R.id.chkselectall);

        final LinearLayout linearLayout = (LinearLayout) courseDialog.findViewById(R.id.llstudent);
        TextView tv1 = (TextView) courseDialog.findViewById(R.id.tv1);
        setCourseLayout(linearLayout);
        courseDialog.findViewById(R.id.btnsubmit).setOnClickListener(view -> {
            courseDialog.dismiss();
            if (listSelectedCourse.size() > 0) {
                btnSelectCourse.setText(listSelectedCourse.size() + " Courses Selected");
            } else {
                btnSelectCourse.setText(getString(R.string.select_course));
            }
        });

        tv1.setText(getString(R.string.select_course));
        // The dialog's select-all replaces the selection with every course identifier, or empties
        // it, then rebuilds the rows so their checkboxes follow. This local checkbox hides the
        // field of the same name.
        chkSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listSelectedCourse.clear();
                CheckBox cb = (CheckBox) view;
                if (cb.isChecked()) {
                    for (int j = 0; j < listOfCourse.size(); j++) {
                        Course course = listOfCourse.get(j);
                        listSelectedCourse.add(String.valueOf(course.getCourse_Identifier()));
                    }
                }

                setCourseLayout(linearLayout);
            }
        });
        courseDialog.show();
    }

    /**
     * Adds one checkbox row per course, checked when its identifier is already in
     * listSelectedCourse.
     */
    private void setCourseLayout(final LinearLayout linearLayout) {
        linearLayout.removeAllViews();

        LayoutInflater inDialog = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfCourse.size(); i++) {
            final View rowSelect = inDialog.inflate(R.layout.rowselectstudent, linearLayout, false);
            final CheckBox checkbox = (CheckBox) rowSelect.findViewById(R.id.checkbox);
            Course course = listOfCourse.get(i);
            checkbox.setText(getText(course.getName()));
            if (listSelectedCourse.contains(String.valueOf(course.getCourse_Identifier()))) {
                checkbox.setChecked(true);
            } else {
                checkbox.setChecked(false);
            }

            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The course index comes from the row tag. Adding first checks for a
                    // duplicate. Removal passes a String to List.remove, so it removes the
                    // matching identifier rather than the element at a position.
                    int pos = (int) rowSelect.getTag();
                    Course course = listOfCourse.get(pos);
                    if (checkbox.isChecked()) {
                        if (!listSelectedCourse.contains(String.valueOf(course.getCourse_Identifier()))) {
                            listSelectedCourse.add(String.valueOf(course.getCourse_Identifier()));
                        }
                    } else {
                        listSelectedCourse.remove(String.valueOf(course.getCourse_Identifier()));
                    }
                }
            });


            rowSelect.setTag(i);
            checkbox.setTag(i);
            linearLayout.addView(rowSelect);
        }
    }

    /**
     * Works like the course dialog but for categories. Names are the selection keys, so categories
     * that share a name share one entry. Two selected names give the label "2 Categories
     * Selected".
     */
    private void categoryDialog() {
        final Dialog courseDialog = new Dialog(getActivity());
        courseDialog.setContentView(R.layout.selectmultipleitems);
        CheckBox chkSelectAll = (CheckBox) courseDialog.findViewById(R.id.chkselectall);

        final LinearLayout linearLayout = (LinearLayout) courseDialog.findViewById(R.id.llstudent);
        TextView tv1 = (TextView) courseDialog.findViewById(R.id.tv1);
        setCategoryLayout(linearLayout);
        courseDialog.findViewById(R.id.btnsubmit).setOnClickListener(view -> {
            if (listSelectedCategory.size() > 0) {
                btnSelectCategory.setText(listSelectedCategory.size() + " Categories Selected");
            } else {
                btnSelectCategory.setText(getString(R.string.select_category));
            }
            courseDialog.dismiss();
        });

        tv1.setText(getString(R.string.select_category));
        chkSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listSelectedCategory.clear();
                CheckBox cb = (CheckBox) view;
                if (cb.isChecked()) {
                    for (int j = 0; j < listOfCategory.size(); j++) {
                        HashMap<String, String> mapData = listOfCategory.get(j);
                        listSelectedCategory.add(mapData.get("Grade_Category_Name"));
                    }
                }

                setCategoryLayout(linearLayout);
            }
        });
        courseDialog.show();
    }

    /**
     * Adds one checkbox row per category, checked when its name is already selected.
     */
    private void setCategoryLayout(final LinearLayout linearLayout) {
        linearLayout.removeAllViews();

        LayoutInflater inDialog = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfCategory.size(); i++) {
            final View rowSelect = inDialog.inflate(R.layout.rowselectstudent, linearLayout, false);
            final CheckBox checkbox = (CheckBox) rowSelect.findViewById(R.id.checkbox);
            HashMap<String, String> mapData = listOfCategory.get(i);
            checkbox.setText(getText(mapData.get("Grade_Category_Name")));
            if (listSelectedCategory.contains(mapData.get("Grade_Category_Name"))) {
                checkbox.setChecked(true);
            } else {
                checkbox.setChecked(false);
            }

            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The category index comes from the row tag. As with courses, adding skips
                    // duplicates and removal passes the name to List.remove, so it removes by
                    // value.
                    int pos = (int) rowSelect.getTag();
                    HashMap<String, String> mapData = listOfCategory.get(pos);
                    if (checkbox.isChecked()) {
                        if (!listSelectedCategory.contains(mapData.get("Grade_Category_Name"))) {
                            listSelectedCategory.add(mapData.get("Grade_Category_Name"));
                        }
                    } else {
                        listSelectedCategory.remove(mapData.get("Grade_Category_Name"));
                    }
                }
            });


            rowSelect.setTag(i);
            checkbox.setTag(i);
            linearLayout.addView(rowSelect);
        }
    }
}
