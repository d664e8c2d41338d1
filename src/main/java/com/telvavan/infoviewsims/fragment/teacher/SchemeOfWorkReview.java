/*
 * Shows a screen where a reviewer picks a school term, a course and optionally a teacher and
 * classroom, fetches the matching scheme-of-work entries and lists them by status. Dropdown
 * choices come from copies of shared static lists, and each visible name list is built in the same
 * order as its source list, so a name's index finds its identifier. The response is parsed into
 * three status maps keyed by classroom and creation time; filterList picks one map and setData
 * rebuilds the rows and the export JSON from it. Tapping a row opens a yearly, weekly or daily
 * review screen, chosen from the entry's category.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The selection lists and result buckets are kept as instance state, and the radio buttons, the
 * select-all box and the row clicks all work on the same mainlist.
 */
public class SchemeOfWorkReview extends BaseFragment {

    private CheckBox chkSelectAll;
    private RadioButton rbPending, rbApproved, rbRejected;
    private LinearLayout llItems;
    /**
     * Holds the rows now displayed. It is null until a response is shown and again while a new
     * request is pending, which the select-all and link buttons check first. Its maps are the same
     * objects held in the status maps, so flags written here survive a switch of status.
     */
    private ArrayList<HashMap<String, String>> mainlist;
    /**
     * Loaded from a resource array. Positions 0, 1 and 2 are compared with Lesson_Note_Status for
     * the pending, approved and rejected buckets, so the array needs at least three entries.
     */
    private String[] strStateStatus;

    private RelativeLayout relBranch;
    private AutoCompleteTextView spBranch, spClassroom, spTerm, spSubject, spTeacher;
    private ImageView imgBranch, imgclass, imgteacher, imgcourse, imgterm;

    /**
     * Copies of the static branch lists. The copy constructor makes a new list but shares the
     * element maps. listBranch and listOfBranch are read by the same index, so they must stay in
     * the same order.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);

    /**
     * Holds the classrooms of all permitted branches once getData has run. listofClassRoom is the
     * subset now offered and is rebuilt from this list whenever the branch changes.
     */
    private ArrayList<ClassRoom> masterListOfClassroom = new ArrayList<ClassRoom>();
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<ClassRoom>(ClassRoom.listOfClassRoom);

    private ArrayList<HashMap<String, String>> listofSubjects = new ArrayList<HashMap<String, String>>(Course.listofSubjects);
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>(SchoolTerm.listOfSchoolTerm);

    private ArrayList<Teacher> listofTeacher = new ArrayList<Teacher>(Teacher.listofTeacher);
    private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<HashMap<String, String>>();

    private ArrayList<HashMap<String, String>> listOfPendingItems = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listOfRejectedItems = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listOfApprovedItems = new ArrayList<HashMap<String, String>>();

    /**
     * Status buckets keyed by Sort_Key; each value holds every entry sharing that key, in response
     * order.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> mapOfPendingItems = new HashMap<String, ArrayList<HashMap<String, String>>>();
    private HashMap<String, ArrayList<HashMap<String, String>>> mapOfRejectedItems = new HashMap<String, ArrayList<HashMap<String, String>>>();
    private HashMap<String, ArrayList<HashMap<String, String>>> mapOfApprovedItems = new HashMap<String, ArrayList<HashMap<String, String>>>();

    /**
     * Display names that run parallel to their source lists: entry i here is the name of entry i
     * there. This is how callApi turns a chosen name back into an identifier.
     */
    private List<String> listClassroom = new ArrayList<String>();
    private List<String> listSchoolTerm = new ArrayList<String>();
    private List<String> listTeacher = new ArrayList<String>();
    private List<String> listSubject = new ArrayList<String>();
    private List<String> listStudent = new ArrayList<String>();
    private ArrayList<HashMap<String, String>> listOfExport;

    private UserPreference pref;
    /**
     * JSON rows for the export dialog. setData rebuilds it from the shown rows, and callApi sets
     * it to null.
     */
    private JSONArray exportArray;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reviewschemeofwork, container, false);

        setTitle(getString(R.string.scheme_of_work_review));

        pref = new UserPreference(getActivity());

        // initUI must run first, because getData fills the dropdown views that initUI looks up.
        initUI(v);
        getData();

        return v;
    }

    private void initUI(View v) {

        relBranch = (RelativeLayout) v.findViewById(R.id.relbranch);
        spBranch = (AutoCompleteTextView) v.findViewById(R.id.spbranch);
        llItems = (LinearLayout) v.findViewById(R.id.llayout);
        spTerm = (AutoCompleteTextView) v.findViewById(R.id.spschoolterm);
        spClassroom = (AutoCompleteTextView) v.findViewById(R.id.spclassroom);
        spSubject = (AutoCompleteTextView) v.findViewById(R.id.spcourse);
        spTeacher = (AutoCompleteTextView) v.findViewById(R.id.spteacher);
        imgBranch = (ImageView) v.findViewById(R.id.imgbranch);
        imgclass = (ImageView) v.findViewById(R.id.imgclassroom);
        imgcourse = (ImageView) v.findViewById(R.id.imgcourse);
        imgteacher = (ImageView) v.findViewById(R.id.imgteacher);
        imgterm = (ImageView) v.findViewById(R.id.imgschoolterm);

        rbApproved = (RadioButton) v.findViewById(R.id.rbapproved);
        rbPending = (RadioButton) v.findViewById(R.id.rbpending);
        rbRejected = (RadioButton) v.findViewById(R.id.rbrejected);

        strStateStatus = getResources().getStringArray(R.array.state_status);

        // Each status radio only refilters the buckets already loaded and sends no request. The
        // isChecked guard ignores clicks that leave the button unchecked.
        rbRejected.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (rbRejected.isChecked()) {
                    filterList("Rejected");
                }
            }
        });
        rbApproved.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (rbApproved.isChecked()) {
                    filterList("Approved");
                }
            }
        });
        rbPending.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (rbPending.isChecked()) {
                    filterList("Pending");
                }
            }
        });

        chkSelectAll = (CheckBox) v.findViewById(R.id.chkselectall);
        // The box starts hidden. When clicked, its listener marks every shown row and redraws the
        // list.
        chkSelectAll.setVisibility(View.GONE);
        chkSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mainlist != null) {
                    for (int i = 0; i < mainlist.size(); i++) {

                        HashMap<String, String> map = mainlist.get(i);

                        // Sets the flag on each shown map to match the box. For example, checking
                        // it with three rows writes true into all three, and setData then redraws
                        // them.
                        if (chkSelectAll.isChecked()) {
                            map.put("isChecked", "true");
                        } else {
                            map.put("isChecked", "false");
                        }

                        mainlist.set(i, map);
                    }

                    setData();
                }
            }
        });

        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Term and course text must equal a list entry exactly, so typed text that matches
                // no dropdown item is rejected. Teacher and classroom are optional and are checked
                // later in callApi.
                String strSubject = spSubject.getText().toString();
                String strSchoolTerm = spTerm.getText().toString();

                if (!listSchoolTerm.contains(strSchoolTerm)) {
                    Utils.showToast(getActivity(), getString(R.string.select_school_term));
                    return;
                }

                if (!listSubject.contains(strSubject)) {
                    Utils.showToast(getActivity(), getString(R.string.select_course));
                    return;
                }

                callApi();
            }
        });

        v.findViewById(R.id.btngeneratelink).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mainlist != null) {

                    // Requires at least one map whose isChecked is true. Every map built in
                    // onSuccess starts with isChecked set to false.
                    boolean isChk = false;
                    for (HashMap<String, String> item : mainlist) {
                        if (item.get("isChecked").equalsIgnoreCase("true")) {
                            isChk = true;
                            break;
                        }
                    }

                    if (!isChk) {
                        Utils.showToast(getActivity(), "Select at least one record");
                        return;
                    }

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);

                    // Read inside the click handler below. It is effectively final, which an
                    // anonymous class needs in order to use a local.
                    EditText edtReceiver = (EditText) dialog.findViewById(R.id.edtreceiver_email);

                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mainlist != null) {

                                // A valid address only closes the dialog; an invalid one keeps it
                                // open and shows a toast.
                                if (Utils.isValidEmail(edtReceiver.getText().toString())) {
                                    dialog.dismiss();
                                } else {
                                    Utils.showToast(getActivity(), getString(R.string.invalid_email));
                                }

                            } else {
                                Utils.showToast(getActivity(), getString(R.string.fail_record));
                            }
                        }
                    });

                    dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    // The window layout is set after show so that the dialog spans the full width.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                } else {
                    Utils.showToast(getActivity(), getString(R.string.fail_record));
                }
            }
        });

        // The lambda reads exportArray at click time, so the export reflects the latest setData.
        // The school details come from the stored preferences.
        v.findViewById(R.id.btnexport).setOnClickListener(view -> normalCSVExportDialog("Scheme Of Learning Report", pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), exportArray));

        // The branch row is made visible only when at least one branch exists.
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
        }

        setDropdownFilter(spBranch, imgBranch, listBranch);
        spBranch.setAdapter(spinnerAdap2(listBranch));

        // A single branch is filled in automatically. The text watcher is attached further down,
        // so this setText does not run it.
        if (listBranch.size() == 1) {
            spBranch.setText(listBranch.get(0));
        }

        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Choosing a new branch clears the classroom choice and the student lists before
                // the classroom list is rebuilt.
                spClassroom.setText("");
                listOfStudent.clear();
                listStudent.clear();

                // The branch name's position in listBranch is used to read the identifier from
                // listOfBranch at the same position.
                int branchPosition = listBranch.indexOf(spBranch.getText().toString());
                String brachID = listOfBranch.get(branchPosition).get("Branch_Identifier");

                if (listBranch.contains(spBranch.getText().toString())) {

                    listofClassRoom.clear();
                    // Keeps only the classrooms whose branch identifier equals the chosen branch,
                    // ignoring case.
                    for (ClassRoom modal : masterListOfClassroom) {
                        if (brachID.equalsIgnoreCase(modal.getBranch_identifier())) {
                            listofClassRoom.add(modal);
                        }
                    }

                    // Sorts by lowercased, trimmed name, so "A class" comes before "b Class".
                    // setSpClassRoom then rebuilds the names in this order, which keeps names and
                    // classrooms aligned.
                    Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
                        @Override
                        public int compare(ClassRoom ordering, ClassRoom t1) {
                            return ordering.getClassroom_Name().toLowerCase().trim().compareTo(t1.getClassroom_Name()
                                    .toLowerCase().trim());
                        }
                    });

                    setSpClassRoom();
                }
            }
        });

        spBranch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Only an empty or blank branch field resets the classrooms; partial text leaves
                // the current list unchanged.
                String val = s.toString().trim();
                if (val.length() == 0) {

                    listofClassRoom.clear();
                    // The field is replaced with a fresh copy of the master list, so the old list
                    // object is no longer used.
                    listofClassRoom = new ArrayList<ClassRoom>(masterListOfClassroom);

                    Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
                        @Override
                        public int compare(ClassRoom ordering, ClassRoom t1) {
                            return ordering.getClassroom_Name().toLowerCase().trim().compareTo(t1.getClassroom_Name()
                                    .toLowerCase().trim());
                        }
                    });
                    setSpClassRoom();
                }
            }
        });
    }

    private void callApi() {

        // Clears the old rows and buckets and resets the radio to pending before sending, so
        // nothing from the last response shows while loading.
        llItems.removeAllViews();
        mainlist = null;
        exportArray = null;
        rbPending.setChecked(true);
        mapOfApprovedItems.clear();
        mapOfPendingItems.clear();
        mapOfRejectedItems.clear();

        String strClassroom = spClassroom.getText().toString();
        String strSchoolTerm = spTerm.getText().toString();
        String strSubject = spSubject.getText().toString();
        String strTeacher = spTeacher.getText().toString();

        // Names map back to identifiers by index. For example, a term name at position 2 of
        // listSchoolTerm reads School_Term_Identifier from entry 2 of listOfSchoolTerm; with
        // duplicate names the first one wins. The submit handler has already checked that both
        // names are present.
        String strSchoolTermID = listOfSchoolTerm.get(listSchoolTerm.indexOf(strSchoolTerm)).get("School_Term_Identifier");
        String strCourseID = listofSubjects.get(listSubject.indexOf(strSubject)).get("Course_Identifier");
        // With term 3, course 5 and teacher 9, the path becomes
        // review_main_lesson?term_id=3&course_id=5&teacher_id=9, appended to Constant.URL.
        String strUrl = "review_main_lesson?term_id=" + strSchoolTermID + "&course_id=" + strCourseID;

        // The teacher and classroom filters are added only when the field text exactly matches a
        // listed name. Otherwise the request covers all teachers or all classrooms.
        if (listTeacher.contains(strTeacher)) {
            String strTeacherID = listofTeacher.get(listTeacher.indexOf(strTeacher)).getTeacher_Identifier();
            strUrl = strUrl + "&teacher_id=" + strTeacherID;
        }

        if (listClassroom.contains(strClassroom)) {
            String strClassroomID = listofClassRoom.get(listClassroom.indexOf(strClassroom)).getClassroom_identifier();
            strUrl = strUrl + "&class_id=" + strClassroomID;
        }

        HashMap<String, String> hashmap = new HashMap<String, String>();
        hashmap.put("url", Constant.URL + strUrl);
        // Sent to ParseController as a GET with a loading message; the result arrives in onSuccess
        // or onFailed.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashmap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String response) {

                try {

                    // The buckets are cleared again so that only this response fills them.
                    mapOfApprovedItems.clear();
                    mapOfPendingItems.clear();
                    mapOfRejectedItems.clear();

                    JSONArray jsonArray = new JSONArray(response);

                    for (int i = 0; i < jsonArray.length(); i++) {

                        HashMap<String, String> map = new HashMap<String, String>();

                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Skips entries whose content identifier is missing or is empty after
                        // getText and trimming. The same value is also stored as
                        // GES_Curriculum_Name.
                        if (jsonObject.has("Strand_Sub_Strand_Content_Identifier") && getText(jsonObject.getString("Strand_Sub_Strand_Content_Identifier")).trim().length() > 0) {
                            // getString throws for any missing key; control then goes to the catch
                            // block, which shows the raw response as an error.
                            map.put("Teacher_Lesson_Note_Identifier", jsonObject.getString("Teacher_Lesson_Note_Identifier"));
                            map.put("Course_Identifier", jsonObject.getString("Course_Identifier"));
                            map.put("Reference_Material", jsonObject.getString("Reference_Material"));
                            map.put("Strand_Code", jsonObject.getString("Strand_Code"));
                            map.put("Sub_Strand_Code", jsonObject.getString("Sub_Strand_Code"));
                            map.put("Content_Standards", jsonObject.getString("Content_Standards"));
                            map.put("Strand_Sub_Strand_Content_Identifier", jsonObject.getString("Strand_Sub_Strand_Content_Identifier"));
                            map.put("Created_Datetime", jsonObject.getString("Created_Datetime"));

                            map.put("Performance_Indicator", jsonObject.getString("Performance_Indicator"));
                            map.put("Keywords", jsonObject.getString("Keywords"));
                            map.put("Core_Competencies", jsonObject.getString("Core_Competencies"));
                            map.put("Lesson_Number", jsonObject.getString("Lesson_Number"));
                            map.put("Lesson_Note_Status", jsonObject.getString("Lesson_Note_Status"));

                            map.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
                            map.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                            map.put("Classroom_Lesson_Week_Number", jsonObject.getString("Classroom_Lesson_Week_Number"));

                            map.put("Term_Number", jsonObject.getString("Term_Number"));
                            map.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
                            map.put("Level_Name", jsonObject.getString("Level_Name"));
                            map.put("Total_Students", jsonObject.getString("Total_Students"));
                            map.put("Name", jsonObject.getString("Name"));

                            map.put("GES_Curriculum_Name", jsonObject.getString("Strand_Sub_Strand_Content_Identifier"));
                            map.put("Teacher_Lesson_Category", jsonObject.getString("Teacher_Lesson_Category"));

                            map.put("Teacher_First_Name", jsonObject.getString("Teacher_First_Name"));
                            map.put("Teacher_Middle_Name", jsonObject.getString("Teacher_Middle_Name"));
                            map.put("Teacher_Last_Name", jsonObject.getString("Teacher_Last_Name"));
                            map.put("Teacher_Identifier", jsonObject.getString("Teacher_Identifier"));
                            map.put("SOL_S3_PDF_URL", jsonObject.getString("SOL_S3_PDF_URL"));

                            // Each new entry starts unselected.
                            map.put("isChecked", "false");
                            // Entries are grouped by classroom and creation time
                            map.put("Sort_Key", jsonObject.getString("Classroom_Identifier") + "_" + jsonObject.getString("Created_Datetime"));

                            // The status comparison ignores case, and an entry whose status
                            // matches none of the three is dropped. Entries that share a Sort_Key
                            // join one list; for example, two pending rows from classroom 7 with
                            // the same creation time T both go under key 7_T.
                            if (map.get("Lesson_Note_Status").equalsIgnoreCase(strStateStatus[0])) {

                                if (mapOfPendingItems.containsKey(map.get("Sort_Key"))) {
                                    mapOfPendingItems.get(map.get("Sort_Key")).add(map);
                                } else {
                                    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                                    list.add(map);
                                    mapOfPendingItems.put(map.get("Sort_Key"), list);
                                }
                            }
                            if (map.get("Lesson_Note_Status").equalsIgnoreCase(strStateStatus[1])) {

                                if (mapOfApprovedItems.containsKey(map.get("Sort_Key"))) {
                                    mapOfApprovedItems.get(map.get("Sort_Key")).add(map);
                                } else {
                                    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                                    list.add(map);
                                    mapOfApprovedItems.put(map.get("Sort_Key"), list);
                                }
                            }
                            if (map.get("Lesson_Note_Status").equalsIgnoreCase(strStateStatus[2])) {

                                if (mapOfRejectedItems.containsKey(map.get("Sort_Key"))) {
                                    mapOfRejectedItems.get(map.get("Sort_Key")).add(map);
                                } else {
                                    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                                    list.add(map);
                                    mapOfRejectedItems.put(map.get("Sort_Key"), list);
                                }
                            }
                        }
                    }

                    // Shows the first non-empty bucket in the order pending, approved, rejected,
                    // and moves the radio to match. Pending needs no radio change because callApi
                    // already checked it.
                    if (mapOfPendingItems.size() > 0) {

                        filterList("Pending");
                    } else if (mapOfApprovedItems.size() > 0) {
                        rbApproved.setChecked(true);
                        filterList("Approved");
                    } else if (mapOfRejectedItems.size() > 0) {
                        rbRejected.setChecked(true);
                        filterList("Rejected");
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));

                    }

                } catch (Exception e) {
                    // Parse errors, including a response that is not a JSON array, show the
                    // response text through displayErrorAlert. Buckets filled before the error
                    // keep their entries but are not displayed.
                    e.printStackTrace();
                    displayErrorAlert(response);
                }
            }

            @Override
            public void onFailed(String failResult) {
                displayErrorAlert(failResult);
            }
        });
    }

    private void getData() {
        // The term dropdown is set up only when terms exist. With none, the submit check on the
        // term can never pass.
        if (listOfSchoolTerm.size() > 0) {
            setSchoolTermSpinner();
        }

        // Classrooms start from ClassRoom.filterBranch applied to the copied branch list. That
        // result becomes the master list that the branch listeners filter and restore from.
        listofClassRoom = new ArrayList<ClassRoom>(ClassRoom.filterBranch(listOfBranch));
        masterListOfClassroom = new ArrayList<ClassRoom>(listofClassRoom);

        setSpClassRoom();
        setSpSubject();

        // The teacher dropdown is built only if teachers exist; otherwise callApi never adds a
        // teacher filter.
        if (listofTeacher.size() > 0)
            setSpTeacher();
    }

    /**
     * Rebuilds the names from listofClassRoom in its current order. It must be called after every
     * change to that list so that index lookups stay aligned.
     */
    private void setSpClassRoom() {
        listClassroom.clear();
        for (ClassRoom ele : listofClassRoom) {
            listClassroom.add(ele.getClassroom_Name());
        }

        setDropdownFilter(spClassroom, imgclass, listClassroom);
        spClassroom.setAdapter(spinnerAdap2(listClassroom));

        // Registered again on each rebuild, which replaces the earlier listener.
        spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (listClassroom.contains(spClassroom.getText().toString())) {

                    int clIndex = listClassroom.indexOf(spClassroom.getText().toString());
                    String clid = listofClassRoom.get(clIndex).getClassroom_identifier();
                }
            }
        });
    }

    private void setSpSubject() {
        listSubject.clear();
        // With no subjects, the dropdown gets no adapter and listSubject stays empty, so submit
        // always rejects the course.
        if (listofSubjects != null && listofSubjects.size() > 0) {
            for (HashMap<String, String> ele : listofSubjects) {

                listSubject.add(ele.get("Name"));
            }

            setDropdownFilter(spSubject, imgcourse, listSubject);
            spSubject.setAdapter(spinnerAdap2(listSubject));
        }
    }

    private void setSpTeacher() {
        listTeacher.clear();
        for (Teacher ele : listofTeacher) {
            // The display name is first and last name. Two teachers with the same pair map to the
            // first one's identifier in callApi.
            listTeacher.add(ele.getFrist_Name() + " " + ele.getLast_Name());
        }

        setDropdownFilter(spTeacher, imgteacher, listTeacher);
        spTeacher.setAdapter(spinnerAdap2(listTeacher));

        // A single teacher is preset and both the field and its arrow are disabled, so every
        // request filters by that teacher.
        if (listTeacher.size() == 1) {
            spTeacher.setText(listTeacher.get(0));
            spTeacher.setEnabled(false);
            imgteacher.setEnabled(false);
        }
    }

    private void setSchoolTermSpinner() {
        listSchoolTerm.clear();
        // Term_Name values in term order, matched by index with listOfSchoolTerm.
        for (HashMap<String, String> ele : listOfSchoolTerm) {
            listSchoolTerm.add(ele.get("Term_Name"));
        }

        setDropdownFilter(spTerm, imgterm, listSchoolTerm);
        spTerm.setAdapter(spinnerAdap2(listSchoolTerm));

        spTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Finds the term by the field text rather than the clicked position, then converts
                // its begin and end dates with Utils.getDateForAPP.
                int position = listSchoolTerm.indexOf(spTerm.getText().toString());
                String startDate = listOfSchoolTerm.get(position).get("Begin_Date");
                String endDate = listOfSchoolTerm.get(position).get("End_Date");
                startDate = Utils.getDateForAPP(startDate);
                endDate = Utils.getDateForAPP(endDate);
            }
        });
    }

    /**
     * Replaces mainlist with the first map of each bucket for the given status; an unknown status
     * leaves it empty. Row order follows the HashMap's key iteration, which is not Sort_Key order.
     */
    private void filterList(String strStatus) {

        mainlist = new ArrayList<HashMap<String, String>>();

        // Only the first entry of each group is listed
        if (strStatus.equalsIgnoreCase("Pending")) {

            Iterator iterator = mapOfPendingItems.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                ArrayList<HashMap<String, String>> list = mapOfPendingItems.get(key);
                mainlist.add(list.get(0));
            }

        } else if (strStatus.equalsIgnoreCase("Approved")) {

            Iterator iterator = mapOfApprovedItems.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                ArrayList<HashMap<String, String>> list = mapOfApprovedItems.get(key);
                mainlist.add(list.get(0));
            }
        } else if (strStatus.equalsIgnoreCase("Rejected")) {

            Iterator iterator = mapOfRejectedItems.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                ArrayList<HashMap<String, String>> list = mapOfRejectedItems.get(key);
                mainlist.add(list.get(0));
            }
        }

        setData();
    }

    private void setData() {

        // Takes a snapshot of the shown rows and restarts the export array, so both match what is
        // drawn.
        listOfExport = new ArrayList<>(mainlist);
        exportArray = new JSONArray();

        Log.w("mainlist", mainlist.toString());

        llItems.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < mainlist.size(); i++) {
            final View row = inflater.inflate(R.layout.rowschemeofworkreview, llItems, false);
            HashMap<String, String> map = mainlist.get(i);
            // The tag stores the row's index into mainlist for the click handler. Rows are rebuilt
            // on every call, so a tag never outlives the list it indexes.
            row.setTag(i);

            CheckBox chkSelect = (CheckBox) row.findViewById(R.id.chkselect);
            TextView tvTeacher = (TextView) row.findViewById(R.id.tvteacher);
            TextView tvSubject = (TextView) row.findViewById(R.id.tvsubject);
            TextView tvClassroom = (TextView) row.findViewById(R.id.tvclassroom);
            TextView tvType = (TextView) row.findViewById(R.id.tvtype);
            TextView tvStatus = (TextView) row.findViewById(R.id.tvstatus);

            // The row checkbox is hidden but still mirrors the map's isChecked flag.
            chkSelect.setVisibility(View.GONE);
            if (map.get("isChecked").equalsIgnoreCase("true")) {
                chkSelect.setChecked(true);
            } else {
                chkSelect.setChecked(false);
            }
            String strTeacher = map.get("Teacher_First_Name") + " " + map.get("Teacher_Last_Name");
            tvTeacher.setText(strTeacher);
            tvSubject.setText(map.get("Name"));
            // The classroom passes through getTextDesk for display, while the export uses the raw
            // Classroom_Name.
            tvClassroom.setText(getTextDesk(map.get("Classroom_Name")));
            tvType.setText(map.get("Teacher_Lesson_Category"));
            // The status text is blank on every row; the checked radio shows which status is
            // listed.
            tvStatus.setText("");

            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    int mainpos = (Integer) row.getTag();
                    HashMap<String, String> map = mainlist.get(mainpos);

                    Bundle args = new Bundle();
                    args.putString("Teacher_Lesson_Category", map.get("Teacher_Lesson_Category"));
                    args.putString("Teacher_Identifier", map.get("Teacher_Identifier"));
                    args.putString("Course_Identifier", map.get("Course_Identifier"));
                    args.putString("School_Term_Identifier", map.get("School_Term_Identifier"));
                    args.putString("Classroom_Identifier", map.get("Classroom_Identifier"));
                    args.putString("Lesson_Number", map.get("Lesson_Number"));
                    args.putString("Created_Datetime", map.get("Created_Datetime"));

                    // The category is lowercased and checked for yearly, then weekly, then daily.
                    // The first match picks the review screen, which is handed to mCommitCallback
                    // with the argument bundle; a category containing none of the three does
                    // nothing.
                    if (map.get("Teacher_Lesson_Category").toLowerCase().contains("yearly")) {
                        YearlySchemeOfWorkReview fragment = new YearlySchemeOfWorkReview();
                        fragment.setArguments(args);
                        mCommitCallback.onFragmentCommit(fragment, true);
                    } else if (map.get("Teacher_Lesson_Category").toLowerCase().contains("weekly")) {
                        WeeklySchemeOfWorkReview fragment = new WeeklySchemeOfWorkReview();
                        fragment.setArguments(args);
                        mCommitCallback.onFragmentCommit(fragment, true);
                    } else if (map.get("Teacher_Lesson_Category").toLowerCase().contains("daily")) {
                        DailySchemeOfWorkReview fragment = new DailySchemeOfWorkReview();
                        fragment.setArguments(args);
                        mCommitCallback.onFragmentCommit(fragment, true);
                    }
                }
            });

            llItems.addView(row);

            try {

                // Builds one export object per shown row with teacher, subject, classroom,
                // category, status and PDF link. An exception on one row skips only that row.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Teacher", strTeacher);
                jsonObject.put("Subject", map.get("Name"));
                jsonObject.put("Classroom", map.get("Classroom_Name"));
                jsonObject.put("Category", map.get("Teacher_Lesson_Category"));
                jsonObject.put("Status", map.get("Lesson_Note_Status"));
                jsonObject.put("Pdf_Link", map.get("SOL_S3_PDF_URL"));

                exportArray.put(jsonObject);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
