/*
 * Builds a screen for recording letter grades for one classroom's children and posting them to the
 * school API. Term, classroom and subject choices come from cached JSON in UserPreference, while
 * teachers, grade categories, rating options and students are fetched with ParseController
 * requests. Each spinner's backing list holds a placeholder at index 0, so a selected position
 * indexes that list directly. Picking a classroom starts rating, category and student requests,
 * and the ratings and students responses both rebuild the student rows, one radio group per child.
 * Submit reads the checked button in each row, pairs it with that child's comment and posts a
 * single JSON object.
 */
package com.telvavan.infoviewsims.fragment.creachenursery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.CrecheCommentFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Student;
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

public class NCRecordingGradeFragment extends BaseFragment {

    /**
     * Only ends up checked when the user has the resend-notification permission and answers Yes in
     * the confirmation dialog; its state becomes Send_Notification 1 or 0 in the submitted body.
     */
    private CheckBox chkSendNotification;
    private UserPreference pref;
    /**
     * Holds one inflated row per student, in the same order as listofStudents and arrStudent;
     * submit walks these children by index.
     */
    private LinearLayout llItems;
    /**
     * For each spinner, the selected position is used as an index into its backing list, which
     * works because each list gets a placeholder at index 0 when its adapter is built.
     */
    private Spinner spTerm, spClassroom,spCategory,spSubject,spTeacher;
    /**
     * After setSpClassRoom runs, index 0 is a placeholder with identifier "0" and the rest are
     * sorted by name, so spClassroom position N maps to element N.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>();
    private EditText etRecordDate;
    /**
     * Shows the rating legend in two columns, built by getRating.
     */
    private LinearLayout llRating;
    /**
     * Element 0 of each array is the prompt text, used both as the spinner's first entry and as
     * the toast shown when submit finds that spinner still on position 0.
     */
    private String[] strTerm,strClass,strCategory,strSubj,strTeacher;
    /**
     * Category names for the selected classroom's grade level; index 0 is the "Select Category"
     * placeholder once setCategorySpinner has run.
     */
    private ArrayList<HashMap<String, String>> listofDevCategory = new ArrayList<>();
    /**
     * Subjects from the course cache, each holding Name and Course_Identifier; a placeholder is
     * inserted at index 0 only when the list is non-empty.
     */
    private ArrayList<HashMap<String, String>> listofSubjects= new ArrayList<>();
    /**
     * Rating options in server order; that order sets both the radio button order in each row and
     * the legend columns, and submit maps a checked button index back into this list.
     */
    private ArrayList<HashMap<String,String>> listOfRating = new ArrayList<>();
    /**
     * Raw student fields keyed by JSON name; row i in llItems and arrStudent element i refer to
     * the same child.
     */
    private ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>();
    /**
     * Only terms whose Current_Term_Indicator is "1" are kept, plus the index-0 placeholder.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * Filled from the teacher request and sorted by full name, with the placeholder then put at
     * index 0.
     */
    private ArrayList<Teacher> listofTeacher = new ArrayList<>();
    /**
     * Holds the comment for each student, starting as a single space; onActivityResult overwrites
     * it and submit sends it as Teacher_Remark.
     */
    private ArrayList<Student> arrStudent = new ArrayList<>();
    /**
     * Set when a real classroom is picked and read by getStudentsByClassRoom to build the student
     * request URL.
     */
    int classId=0;
    /**
     * Runs after onCreateView in the fragment lifecycle, so the spinners already exist when
     * getData fills them; pref is created here before any data is read.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        getData();
    }

    /**
     * Factory that attaches the given bundle as the fragment's arguments.
     */
    public static NCRecordingGradeFragment getInstance(Bundle mBundle) {
        NCRecordingGradeFragment fragment = new NCRecordingGradeFragment();
        fragment.setArguments(mBundle);
        return fragment;
    }

    /**
     * Inflates the layout and wires the views; data loading waits until onActivityCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ncgraderecording, container, false);
        initUI(view);
        mContext = getActivity();
        return view;
    }

    /**
     * Looks up the views and gives every spinner a starting adapter built from its string array,
     * so each shows its prompt until real data replaces the adapter.
     */
    private void initUI(View view) {
        view.findViewById(R.id.btnsubmit).setOnClickListener(mBtnClickListener);
        llItems = (LinearLayout) view.findViewById(R.id.llayout);
        spTerm = (Spinner)view.findViewById(R.id.spterm);
        spClassroom = (Spinner)view.findViewById(R.id.spclassroom);
        spCategory = (Spinner)view.findViewById(R.id.spcategory);
        spSubject = (Spinner)view.findViewById(R.id.spsubject);
        spTeacher = (Spinner)view.findViewById(R.id.spteacher);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strClass = getResources().getStringArray(R.array.classroom);
        strCategory = getResources().getStringArray(R.array.selectcategory);
        strSubj = getResources().getStringArray(R.array.selectsubject);
        strTeacher = getResources().getStringArray(R.array.selectteacher);
        spTerm.setAdapter(spinnerAdap(strTerm));
        spCategory.setAdapter(spinnerAdap(strCategory));
        spClassroom.setAdapter(spinnerAdap(strClass));
        spTeacher.setAdapter(spinnerAdap(strTeacher));
        spSubject.setAdapter(spinnerAdap(strSubj));
        etRecordDate = (EditText)view.findViewById(R.id.etrecorddate);
        llRating = (LinearLayout)view.findViewById(R.id.llrating);
        view.findViewById(R.id.btnsubmit).setOnClickListener(mBtnClickListener);
        chkSendNotification = view.findViewById(R.id.chksendnotification);
        // The box is unchecked at once on every click; with the permission, the dialog's Yes
        // button checks it again and No leaves it unchecked, and without the permission a toast
        // explains why it stays off.
        chkSendNotification.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (pref.getPERMISSION_RESENDGRADENOTIFICATION()) {
                    chkSendNotification.setChecked(false);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getString(R.string.notification));
                    alertDialogBuilder.setMessage(getResources().getString(R.string.pushmessage));
                    alertDialogBuilder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {chkSendNotification.setChecked(true);}
                    });
                    alertDialogBuilder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {chkSendNotification.setChecked(false);}
                    });
                    alertDialogBuilder.show();
                } else {
                    chkSendNotification.setChecked(false);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
        // The calendar icon opens the past-date picker that writes into etRecordDate.
        view.findViewById(R.id.imgrecorddate).setOnClickListener(mShowDatePicker);
        setTitle(getString(R.string.ncgraderecording));
    }

    /**
     * Loads the form's choices only when a network is available: terms, classrooms and subjects
     * come from cached JSON strings, and teachers come from a GET request whose response fills the
     * teacher spinner.
     */
    private void getData() {
        if (Utils.isNetworkAvailable(getActivity())) {
            try {
                JSONArray response = new JSONArray(pref.getTermCache());
                listOfSchoolTerm.clear();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject c = response.getJSONObject(i);
                    // Terms that are not current are skipped, so with three cached terms of which
                    // one has indicator "1", the spinner shows the prompt plus that one term.
                    if (c.getString("Current_Term_Indicator").equals("1")) {
                        HashMap<String, String> hashMap_term = new HashMap<>();
                        String School_Term_Identifier = c.getString("School_Term_Identifier");
                        String Begin_Date = c.getString("Begin_Date");
                        String End_Date = c.getString("End_Date");
                        String Term_Name = c.getString("Term_Name");
                        String Note_Comment = c.getString("Note_Comment");
                        String Current_Term_Indicator = c.getString("Current_Term_Indicator");
                        hashMap_term.put("School_Term_Identifier", School_Term_Identifier);
                        hashMap_term.put("Begin_Date", Begin_Date);
                        hashMap_term.put("End_Date", End_Date);
                        hashMap_term.put("Term_Name", Term_Name);
                        hashMap_term.put("Note_Comment", Note_Comment);
                        hashMap_term.put("Current_Term_Indicator", Current_Term_Indicator);
                        listOfSchoolTerm.add(hashMap_term);
                    }
                }
                setSchoolTermSpinner();
            } catch (Exception e) {
                Utils.showToast(getActivity(), getString(R.string.fail_term));
            }

            try {
                listofClassRoom = new ArrayList<>();
                JSONArray arrClass = new JSONArray(pref.getClassroomCache());
                if (arrClass.length() > 0) {
                    for (int i = 0; i < arrClass.length(); i++) {
                        ClassRoom classroom = new ClassRoom();
                        JSONObject jclass = arrClass.getJSONObject(i);
                        classroom.setClassroom_Name(jclass
                                .getString("Classroom_Name"));
                        classroom.setClassroom_identifier(jclass
                                .getString("Classroom_Identifier"));
                        classroom.setGrade_level(jclass.getString("Grade_Level"));
                        listofClassRoom.add(classroom);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                setSpClassRoom();
            }

            Map<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "teacher?school_id=" + pref.getSchoolId());
            // Each teacher in the response is appended to listofTeacher, and the finally block
            // builds the teacher spinner whether or not parsing succeeded.
            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        public void onSuccess(String response) {
                            try {
                                JSONArray arrClass = new JSONArray(response);
                                if (arrClass.length() > 0) {
                                    for (int i = 0; i < arrClass.length(); i++) {
                                        Teacher classroom = new Teacher();
                                        JSONObject jclass = arrClass.getJSONObject(i);
                                        classroom.setFrist_Name(jclass.getString("Frist_Name"));
                                        classroom.setLast_Name(jclass.getString("Last_Name"));
                                        classroom.setTeacher_Identifier(jclass.getString("Teacher_Identifier"));
                                        classroom.setPerson_Identifier(jclass.getString("Person_Identifier"));
                                        classroom.setStatus(jclass.getString("Status"));
                                        listofTeacher.add(classroom);
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                setSpTeacher();
                            }
                        }
                        @Override
                        public void onFailed(String error) {
                        }
                    });
            try {
                listofSubjects.clear();
                JSONArray arrClass = new JSONArray(pref.getCOURSECACHE());
                if (arrClass.length() > 0) {
                    for (int i = 0; i < arrClass.length(); i++) {
                        JSONObject jclass = arrClass.getJSONObject(i);
                        HashMap<String, String> hashMap_dev = new HashMap<>();
                        // optString gives an empty string for a missing key, so a course without
                        // Name still gets an entry instead of ending the loop.
                        hashMap_dev.put("Name", (jclass.optString("Name")));
                        hashMap_dev.put("Course_Identifier", jclass.optString("Course_Identifier"));
                        listofSubjects.add(hashMap_dev);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                setSpSubject();
            }
        }
    }
    /**
     * Loads the rating options, either for a classroom or school-wide when classRoomId is blank,
     * and rebuilds the legend and, if students are loaded, the student rows.
     */
    private void getRating(String classRoomId) {

        // Clearing before the request means the legend and option list stay empty if the request
        // fails.
        llRating.removeAllViews();
        listOfRating.clear();

        Map<String, String> params = new HashMap<>();
        String url = Constant.URL + "child/development_rating?school_id=" + pref.getSchoolId();
        // An empty or blank id leaves the class_id parameter out; this is the path used when the
        // classroom spinner returns to its placeholder.
        if(classRoomId.trim().length()>0) {
            url = url + "&class_id=" + classRoomId;
        }

        params.put("url", url);
        listOfRating.clear();
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    public void onSuccess(String response) {
                        try {

                            JSONArray arrClass = new JSONArray(response);
                            // Cleared again inside the callback so only this response's options
                            // remain in the list.
                            listOfRating.clear();
                            llRating.removeAllViews();
                            List<String> list1Grade = new ArrayList<>();
                            List<String> list2Grade = new ArrayList<>();
                            LayoutInflater mInflater = LayoutInflater.from(getActivity());
                            for (int i = 0; i < arrClass.length(); i++) {
                                JSONObject jclass = arrClass.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("Rating_Option_Identifier", jclass.getString("Rating_Option_Identifier"));
                                hashMap.put("Rating_Option_Code", jclass.getString("Rating_Option_Code"));
                                hashMap.put("Rating_Option_Name", jclass.getString("Rating_Option_Name"));
                                listOfRating.add(hashMap);
                                // Options alternate between two columns: with five options,
                                // indexes 0, 2 and 4 go left and 1 and 3 go right, giving three
                                // legend rows.
                                if(i%2==0) {
                                    list1Grade.add(jclass.getString("Rating_Option_Code")+" = "+jclass.getString("Rating_Option_Name"));
                                } else {
                                    list2Grade.add(jclass.getString("Rating_Option_Code")+" = "+jclass.getString("Rating_Option_Name"));
                                }
                            }

                            // One legend row per left entry; the right cell is filled only while
                            // list2Grade still has an element, so with five options the third
                            // row's right cell stays blank.
                            for (int i = 0; i < list1Grade.size(); i++) {
                                View v = mInflater.inflate(R.layout.rowrating, llRating, false);
                                TextView tv1 = (TextView)v.findViewById(R.id.tv1);
                                TextView tv2 = (TextView)v.findViewById(R.id.tv2);
                                tv1.setText("");
                                tv2.setText("");
                                tv1.setText(list1Grade.get(i));
                                if( list2Grade.size()>i) {
                                    tv2.setText(list2Grade.get(i));
                                }
                                llRating.addView(v);
                            }
                            // Rebuilds the student rows so their radio buttons match the new
                            // options; when students have not arrived yet, chkResponseStudentList
                            // builds the rows later.
                            if(listofStudents.size() > 0) {
                                setData();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                    }
                });
    }
    /**
     * Shared click handler that routes the submit button to submit().
     */
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnsubmit) {
                submit();
            }
        }
    };

    /**
     * Checks the form in a fixed order and toasts the first missing choice, then builds the grade
     * request from the selections and the checked radio button in each student row.
     */
    private void submit() {
        // Holds the record date text despite its name.
        String etWeeks = etRecordDate.getText().toString().trim();
        // Position 0 is the placeholder in each spinner, so it counts as nothing selected; the
        // toast reuses the prompt text from the string array.
        if(spTerm.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), strTerm[0]);
            return;
        } if(spClassroom.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), strClass[0]);
            return;
        }if(spCategory.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), strCategory[0]);
            return;
        }if(spSubject.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), strSubj[0]);
            return;
        }if(spTeacher.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), strTeacher[0]);
            return;
        }if(etWeeks.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select)+" "+getString(R.string.record_date));
            return;
        }
        // A non-empty date that the utility reports as invalid is rejected before any JSON is
        // built.
        if(!Utils.chkUIDateIsValid(etWeeks)) {
            Utils.showToast(getActivity(), getResources().getString(R.string.datevaliderror));
            return;
        }
        JSONArray ja;
        // The row count comes from the inflated views, not from listofStudents, and the loop below
        // assumes the two match index by index.
        int sz = llItems.getChildCount();
        try {
            JSONObject jobj = new JSONObject();
            // Each identifier is looked up by spinner position in its backing list and parsed as
            // an int; a non-numeric value throws, the outer catch only prints it, and no request
            // is sent.
            int classIdentifier = Integer.parseInt(listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier());
            int schoolIdentifier = Integer.parseInt(listOfSchoolTerm.get(spTerm.getSelectedItemPosition()).get("School_Term_Identifier"));
            int couseId = Integer.parseInt(listofSubjects.get(spSubject.getSelectedItemPosition()).get("Course_Identifier"));
            int teacherId = Integer.parseInt(listofTeacher.get(spTeacher.getSelectedItemPosition()).getTeacher_Identifier());

            jobj.put("Classroom_Identifier", classIdentifier);
            // The category is sent by name, not by an identifier.
            jobj.put("Category", listofDevCategory.get(spCategory.getSelectedItemPosition()).get("Grade_Category_Name"));
            jobj.put("School_Term_Identifier", schoolIdentifier);
            jobj.put("Course_Identifier", couseId);
            // Sent as the literal string "null", not as a JSON null.
            jobj.put("Signature_Code", "null");
            jobj.put("Created_By", pref.getName());
            jobj.put("Updated_By", pref.getName());
            jobj.put("Teacher_Identifier", teacherId);
            // The grade type is fixed to this value for every submission from this screen.
            jobj.put("Type", "Letter Grade");
            jobj.put("Created_Datetime", Utils.sendDateToApi(etWeeks));

            // Send_Notification is sent as an int, 1 or 0.
            if(chkSendNotification.isChecked()) {
                jobj.put("Send_Notification", 1);
            } else {
                jobj.put("Send_Notification", 0);
            }

            ja = new JSONArray();
            // Builds one Grade entry per row that has a checked button; rows left unrated are
            // skipped rather than sent empty.
            for (int i = 0; i < sz; i++) {
                View rdbtnchecked;
                View view = llItems.getChildAt(i);
                // The radio group is found by the tag "rbg" plus the row index, as set in setData.
                RadioGroup rdbgroup = (RadioGroup) view.findViewWithTag("rbg" + i);
                int selectedId = rdbgroup.getCheckedRadioButtonId();
                rdbtnchecked = view.findViewById(selectedId);
                // With nothing checked the id is -1, no view is found, and indexOfChild gives -1,
                // which skips the row; otherwise the button's index equals its rating's index in
                // listOfRating.
                int selposition = rdbgroup.indexOfChild(rdbtnchecked);
                if (selposition >= 0) {
                    int studentId = Integer.parseInt(listofStudents.get(i).get("Student_Identifier"));
                    JSONObject jstud = new JSONObject();
                    jstud.put("Student_Identifier", studentId);
                    // Example: with options A, B, C and the second button checked, selposition is
                    // 1 and the code of listOfRating element 1 is sent as Letter_Value.
                    jstud.put("Letter_Value", listOfRating.get(selposition).get("Rating_Option_Code"));
                    jstud.put("Teacher_Remark", arrStudent.get(i).getComment());
                    ja.put(jstud);
                }
            }

            // If every row was left unrated, nothing is posted and the user is told to rate at
            // least one student.
            if(ja.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select_rating_studentt));
                return;
            }
            // The body has the shape of the fields above plus Grade, an array of objects with
            // Student_Identifier, Letter_Value and Teacher_Remark.
            jobj.put("Grade", ja);

            Log.d("Send Data", jobj.toString());

            Map<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "grade/async");
            params.put("body", jobj.toString());
            // Posts the body to grade/async; only a JSON object response containing a status key
            // counts as success.
            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        public void onSuccess(String response) {
                            try {
                                JSONObject object=new JSONObject(response);
                                if(object.has("status")){
                                    Utils.showToast(getActivity(), "Grades Recorded Successfully...");
                                    // On success every spinner returns to its placeholder and the
                                    // rows and date are cleared for the next entry.
                                    spTeacher.setSelection(0);
                                    spCategory.setSelection(0);
                                    spClassroom.setSelection(0);
                                    spTerm.setSelection(0);
                                    spSubject.setSelection(0);
                                    llItems.removeAllViews();
                                    etRecordDate.setText("");
                                    // Clearing arrStudent and listofStudents together with the
                                    // rows keeps the index pairing for the next class that is loaded.
                                    arrStudent.clear();
                                    listofStudents.clear();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(String error) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the student rows from listofStudents, each with a comment icon and one radio group
     * holding a button per rating option.
     */
    private void setData() {
        llItems.removeAllViews();
        // An empty student list shows a failure toast and leaves llItems empty.
        if (listofStudents == null || listofStudents.size() == 0) {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
        } else {
            // Both lists are sorted by lowercased last name; Collections.sort is stable and both
            // were filled in the same order with the same names, so after sorting index i still
            // means the same child in each.
            Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(final HashMap<String, String> object1, final HashMap<String, String> object2) {
                    return object1.get("Last_Name").toLowerCase().compareTo(object2.get("Last_Name").toLowerCase());
                }
            });
            Collections.sort(arrStudent, new Comparator<Student>() {
                @Override
                public int compare(final Student object1, final Student object2) {
                    return object1.getLast_Name().toLowerCase().compareTo(object2.getLast_Name().toLowerCase());
                }
            });

            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < listofStudents.size(); i++) {
                HashMap<String, String> hashMap = listofStudents.get(i);
                View v = mInflater.inflate(R.layout.rowchilddevelopassessment, llItems, false);
                // The row index is stored as the tag so the comment click can recover which child
                // it belongs to.
                v.setTag(i);
                TextView tvname = (TextView)v.findViewById(R.id.tvstudentname);
                LinearLayout llayoutratings = (LinearLayout)v.findViewById(R.id.llratings);
                ImageView imgcomment = (ImageView)v.findViewById(R.id.imgcomment);

                imgcomment.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View clicked) {
                        // The comment URL needs a course id, so without a chosen subject only the
                        // prompt toast is shown.
                        if(spSubject.getSelectedItemPosition() == 0) {
                            Utils.showToast(getActivity(), strSubj[0]);
                        } else {
                            String courseId = listofSubjects.get(spSubject.getSelectedItemPosition()).get("Course_Identifier");
                            // The row view holds the student position as its tag
                            int position = (int) v.getTag();
                            showComments(Constant.URL + "course/teacher_remarks?school_id=" + pref.getSchoolId() + "&course_id=" + courseId, position);
                        }

                    }
                });

                RadioButton rdb;
                // The group's tag "rbg" plus the index is what submit uses to find it again.
                RadioGroup rdbg = new RadioGroup(getActivity());
                rdbg.setId(i);
                rdbg.setTag("rbg" + i);
                rdbg.setOrientation(RadioGroup.HORIZONTAL);
                // Buttons are added in listOfRating order, so a button's position in the group is
                // the index of its rating option.
                for (int j = 0; j < listOfRating.size(); j++) {
                    HashMap<String, String> hashMapRadiobtn = listOfRating.get(j);
                    rdb = new RadioButton(getActivity());
                    rdb.setTag("rb" + j);
                    rdb.setText(hashMapRadiobtn.get("Rating_Option_Code"));
                    rdb.setTextColor(Color.BLACK);
                    rdbg.addView(rdb);
                }

                llayoutratings.addView(rdbg);
                // The displayed name is last, first, then middle, separated by spaces.
                tvname.setText(
                        getText(hashMap.get("Last_Name"))+" "+getText(hashMap.get("Frist_Name"))+" "+ getText(hashMap.get("Middle_Name")));
                llItems.addView(v);
            }
        }
    }

    /**
     * Requests the grade categories for the chosen classroom's grade level and rebuilds the
     * category spinner from the response.
     */
    private void getCategorySpinner(String gradeLevel) {

        // The list is emptied before the request, so until the response arrives it has no
        // placeholder at index 0.
        listofDevCategory.clear();
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/grade_category?school_id=" + pref.getSchoolId()+"&grade_level="+gradeLevel);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    public void onSuccess(String response) {
                        try {
                            JSONArray arrst = new JSONArray(response);
                            listofDevCategory.clear();
                            for (int i = 0; i < arrst.length(); i++) {
                                JSONObject jst = arrst.getJSONObject(i);
                                HashMap<String, String> hashMap_dev = new HashMap<>();
                                hashMap_dev.put("Grade_Category_Name", jst.getString("Grade_Category_Name"));
                                listofDevCategory.add(hashMap_dev);
                            }
                            setCategorySpinner();
                        } catch (Exception toastError) {
                            // When the response is not a JSON array it is shown as the error text,
                            // and the category spinner is reset to its placeholder.
                            Utils.showToast(getActivity(), response);
                            setCategorySpinner();
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                    }
                });
    }

    /**
     * Opens the comment dialog for the child at the given row index, passing the remarks URL, the
     * index, the Student and its current comment.
     */
    private void showComments(String url, int position) {

        // A comment dialog already tagged "student" is removed before the new one is shown, and
        // the transaction goes on the back stack.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("student");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // arrStudent and the rows share indexes, so position picks the same child the comment icon
        // belongs to.
        Student studObj = arrStudent.get(position);

        CrecheCommentFragment commentsFragment = CrecheCommentFragment.newInstance();
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putInt("position", position);
        b.putSerializable("student",studObj);
        b.putSerializable("comment", studObj.getComment());
        commentsFragment.setArguments(b);
        // Request code 101 is what onActivityResult checks to accept the comment coming back from
        // the dialog.
        commentsFragment.setTargetFragment(this, 101);
        commentsFragment.show(ft, "student");
    }

    /**
     * Sorts the classrooms by trimmed, lowercased name, inserts the placeholder at index 0 in both
     * the list and the labels, and reacts to each selection; nothing is built when there are no
     * classrooms.
     */
    private void setSpClassRoom() {

        if (listofClassRoom != null && listofClassRoom.size() != 0) {

            Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
                @Override
                public int compare(final ClassRoom object1, final ClassRoom object2) {
                    return object1.getClassroom_Name().toLowerCase().trim().compareTo(object2.getClassroom_Name().toLowerCase().trim());
                }
            });
            List<String> list = new ArrayList<>();
            for (ClassRoom mc : listofClassRoom) {
                list.add(mc.getClassroom_Name());
            }
            // The placeholder keeps label positions and list indexes equal: with classes "b" and
            // "A", the sorted labels become prompt, A, b, and position 1 picks A.
            ClassRoom classRoom = new ClassRoom();
            classRoom.setClassroom_identifier("0");
            classRoom.setSchool_identifier("0");
            classRoom.setClassroom_Name("Select Classroom");
            listofClassRoom.add(0, classRoom);
            list.add(0, strClass[0]);
            ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,
                    list);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spClassroom.setAdapter(adapter);

            // A real choice sets classId first, then requests ratings, categories and students;
            // classId must be set before getStudentsByClassRoom because that request reads it.
            spClassroom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    if(position != 0) {
                        classId =
                                Integer.parseInt(listofClassRoom.get(position)
                                        .getClassroom_identifier());

                        String selectedClassId = listofClassRoom.get(position).getClassroom_identifier();
                        String gradeLevel = listofClassRoom.get(position).getGrade_level();
                        getRating(selectedClassId);
                        getCategorySpinner(gradeLevel);
                        getStudentsByClassRoom();
                    } else {
                        getRating("");
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });



        }
    }

    /**
     * Fills the term spinner from listOfSchoolTerm in cache order, always inserting a placeholder
     * with identifier "0" at index 0 so positions match list indexes.
     */
    private void setSchoolTermSpinner() {

        List<String> list;
        if (listOfSchoolTerm != null && listOfSchoolTerm.size() != 0) {
            list = new ArrayList<>();
            for (HashMap<String, String> tr : listOfSchoolTerm) {
                list.add(tr.get("Term_Name"));
            }

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("School_Term_Identifier", "0");
            hashMap.put("Begin_Date", "");
            hashMap.put("End_Date", "");
            hashMap.put("Term_Name", "Select School Term");
            hashMap.put("Note_Comment", "");
            hashMap.put("Current_Term_Indicator", "");
            listOfSchoolTerm.add(0, hashMap);
            list.add(0, strTerm[0]);
            ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,
                    list);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spTerm.setAdapter(adapter);
        } else {
            // With no current terms, a placeholder entry is still added, so index 0 exists and the
            // spinner shows only the prompt.
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("School_Term_Identifier", "0");
            hashMap.put("Begin_Date", "");
            hashMap.put("End_Date", "");
            hashMap.put("Term_Name", "");
            hashMap.put("Note_Comment", "");
            hashMap.put("Current_Term_Indicator", "");
            listOfSchoolTerm.add(0, hashMap);
            list = new ArrayList<>();
            list.add(0, strTerm[0]);
            ArrayAdapter adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, list);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spTerm.setAdapter(adapter);
        }
    }

    /**
     * Fills the category spinner and always inserts the "Select Category" entry at index 0 of
     * listofDevCategory, whether or not the server returned categories.
     */
    private void setCategorySpinner() {

        List<String> list;
        if (listofDevCategory != null && listofDevCategory.size() != 0) {
            list = new ArrayList<>();
            for (HashMap<String, String> tr : listofDevCategory) {
                list.add(tr.get("Grade_Category_Name"));
            }

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Grade_Category_Name", "Select Category");
            listofDevCategory.add(0, hashMap);
            list.add(0, strCategory[0]);
            ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,
                    list);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spCategory.setAdapter(adapter);
        } else {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Grade_Category_Name", "Select Category");
            listofDevCategory.add(0, hashMap);
            list = new ArrayList<>();
            list.add(0, strCategory[0]);
            ArrayAdapter adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, list);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spCategory.setAdapter(adapter);
        }
    }

    /**
     * Sorts teachers by lowercased, trimmed "first last" name and shows them after the prompt
     * entry.
     */
    private void setSpTeacher() {

        List<String> list;
        if (listofTeacher != null && listofTeacher.size() != 0) {


            Collections.sort(listofTeacher, new Comparator<Teacher>() {
                @Override
                public int compare(final Teacher object1, final Teacher object2) {
                    final String a = object1.getFrist_Name() + " " + object1.getLast_Name();
                    final String b = object2.getFrist_Name() + " " + object2.getLast_Name();
                    return a.toLowerCase().trim().compareTo(b.toLowerCase().trim());
                }
            });

            list = new ArrayList<>();
            for (Teacher mc : listofTeacher) {
                list.add(mc.getFrist_Name() + " " + mc.getLast_Name());
            }
            // The placeholder has identifier "0" and is inserted after sorting so it stays at
            // index 0.
            Teacher classRoom = new Teacher();
            classRoom.setFrist_Name("Select Teacher");
            classRoom.setLast_Name("");
            classRoom.setTeacher_Identifier("0");
            listofTeacher.add(0, classRoom);
            list.add(0, strTeacher[0]);

            ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, list);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spTeacher.setAdapter(adapter);
        } else {
            ArrayList<Teacher> placeholderTeachers = new ArrayList<>();
            Teacher classRoom = new Teacher();
            classRoom.setFrist_Name("Select Teacher");
            classRoom.setLast_Name("");
            classRoom.setTeacher_Identifier("0");
            placeholderTeachers.add(0, classRoom);
            list = new ArrayList<>();
            list.add(0, strTeacher[0]);
            ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                    list);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spTeacher.setAdapter(adapter);
        }
    }

    /**
     * Opens the past-date picker on the child fragment manager and, for the calendar icon, points
     * it at etRecordDate so the chosen date is written there.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PastDatePickerDialog newFragment = new PastDatePickerDialog();
            if (view.getId() == R.id.imgrecorddate) {
                newFragment.setEditTextToDisplay(etRecordDate);
            }

            newFragment.show(getChildFragmentManager(), null);
        }
    };
    /**
     * Clears the rows and requests the students for the class in classId; the response goes to
     * chkResponseStudentList.
     */
    private void getStudentsByClassRoom() {
        llItems.removeAllViews();
        // The class before's children go with their rows, so ratings answering first cannot rebuild them.
        listofStudents.clear();
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "student?school_id=" + pref.getSchoolId()+"&class_id="+classId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    public void onSuccess(String response) {
                        chkResponseStudentList(response);
                    }

                    @Override
                    public void onFailed(String error) {
                    }
                });
    }
    /**
     * Parses the student array into listofStudents and a matching arrStudent entry per child, then
     * builds the rows; an empty array leaves both lists empty and builds nothing.
     */
    private void chkResponseStudentList(String response) {
        try {
            JSONArray mArrayStudentList = new JSONArray(response);
            listofStudents.clear();
            // A new list replaces arrStudent, so comments saved for the previous class are not
            // carried over.
            arrStudent =new ArrayList<Student>();
            arrStudent.clear();
            if (mArrayStudentList.length() > 0) {
                for (int i = 0; i < mArrayStudentList.length(); i++) {
                    JSONObject jStudent = mArrayStudentList.optJSONObject(i);
                    HashMap<String, String> hashMapStudent = new HashMap<>();
                    hashMapStudent.put("Classroom_Name", jStudent.optString("Classroom_Name"));
                    hashMapStudent.put("Student_Identifier", jStudent.optString("Student_Identifier"));
                    hashMapStudent.put("Frist_Name", jStudent.optString("Frist_Name"));
                    hashMapStudent.put("Last_Name", jStudent.optString("Last_Name"));
                    hashMapStudent.put("Middle_Name", jStudent.optString("Middle_Name"));
                    hashMapStudent.put("Last_Name", jStudent.optString("Last_Name"));
                    hashMapStudent.put("Mobile_Phone_Number_1", jStudent.optString("Mobile_Phone_Number_1"));
                    hashMapStudent.put("Email_Address_1", jStudent.optString("Email_Address_1"));
                    hashMapStudent.put("Gender", jStudent.optString("Gender"));
                    hashMapStudent.put("Date_Of_Birth", jStudent.optString("Date_Of_Birth"));
                    hashMapStudent.put("Legal_Guardian_Relationship", jStudent.optString("Legal_Guardian_Relationship"));
                    hashMapStudent.put("Person_Identifier", jStudent.optString("Person_Identifier"));
                    hashMapStudent.put("Classroom_Identifier", jStudent.optString("Classroom_Identifier"));
                    hashMapStudent.put("Status", jStudent.optString("Status"));
                    hashMapStudent.put("Created_By", jStudent.optString("Created_By"));
                    hashMapStudent.put("Created_Datetime", jStudent.optString("Created_Datetime"));
                    hashMapStudent.put("Updated_By", jStudent.optString("Updated_By"));
                    hashMapStudent.put("Updated_Datetime", jStudent.optString("Updated_Datetime"));
                    hashMapStudent.put("Legal_Guardian_Identifier", jStudent.optString("Legal_Guardian_Identifier"));
                    hashMapStudent.put("Course_Identifier", jStudent.optString("Course_Identifier"));
                    hashMapStudent.put("Sport_Interest", jStudent.optString("Sport_Interest"));
                    hashMapStudent.put("Music_Interest", jStudent.optString("Music_Interest"));
                    hashMapStudent.put("Other_Interest_1", jStudent.optString("Other_Interest_1"));
                    hashMapStudent.put("Other_Interest_2", jStudent.optString("Other_Interest_2"));
                    hashMapStudent.put("Health_Needs", jStudent.optString("Health_Needs"));
                    hashMapStudent.put("Health_Needs_Detail", jStudent.optString("Health_Needs_Detail"));
                    hashMapStudent.put("Student_Image", jStudent.optString("Student_Image"));

                    Student student=new Student();
                    // Each comment starts as a single space, which is what submit sends as
                    // Teacher_Remark for a child who got no comment.
                    student.setComment(" ");
                    // getString throws when Frist_Name or Last_Name is missing, which ends the
                    // loop in the catch and skips setData, leaving the lists partly filled.
                    student.setFrist_Name(jStudent.getString("Frist_Name"));
                    student.setLast_Name(jStudent.getString("Last_Name"));
                    arrStudent.add(student);
                    listofStudents.add(hashMapStudent);
                }
                setData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the subjects by lowercased, trimmed Name and puts the placeholder at index 0; when the
     * list is empty the spinner keeps the adapter from initUI.
     */
    private void setSpSubject() {

        if (listofSubjects != null && listofSubjects.size() > 0) {
            Collections.sort(listofSubjects, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(final HashMap<String, String> object1, final HashMap<String, String> object2) {
                    return object1.get("Name").toLowerCase().trim().compareTo(object2.get("Name").toLowerCase().trim());
                }
            });


            List<String> list = new ArrayList<>();
            for (HashMap<String, String> tr : listofSubjects) {
                list.add(tr.get("Name"));
            }
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Name", "Select Subject");
            listofSubjects.add(0, hashMap);
            list.add(0, strSubj[0]);
            ArrayAdapter adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, list);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spSubject.setAdapter(adapter);
        }
    }
    /**
     * Receives the comment dialog's result and stores the returned comment on the Student at the
     * returned index, so the next submit sends it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onactivityresult","callling...");
        if (requestCode == 101) {
            String strComment = data.getStringExtra("comment");
            Log.e("strComment",strComment);
            // A missing position extra falls back to 0, which would put the comment on the first
            // child.
            int pos = data.getIntExtra("position", 0);
            Log.e("pos",""+pos);
            Student studObjq = arrStudent.get(pos);
            studObjq.setComment(strComment);
            arrStudent.set(pos, studObjq);
        }
    }
}
