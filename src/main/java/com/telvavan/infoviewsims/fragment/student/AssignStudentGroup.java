/*
 * Lets a user choose a student group and build rows that each pair a classroom with students
 * picked in a multi-select dialog, then posts all picked student ids to a group-assignment
 * endpoint. Groups and classrooms are parsed from caches held in UserPreference, and choosing a
 * branch narrows the classroom names offered to every row. Rows live in parallel lists:
 * listOfItems holds each row's classroom and selection count, and ArrayOfSelectedStudents holds
 * the chosen ids at the same index. The shared field tag records which row last opened the dialog,
 * so onActivityResult writes back to that row. setData rebuilds every row view from listOfItems
 * after each change.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.SelectMultipleStudentDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Assign student to their group
 * */
public class AssignStudentGroup extends BaseFragment {

    private AutoCompleteTextView spGroup, spBranch;
    private String[] strGroup, strClass;
    private Button btnAdd, btnRemove, btnSubmit;
    private LinearLayout llayout;
    private RelativeLayout relBranch;
    private UserPreference pref;
    /**
     * Both branch lists are copied from SchoolBranch when the fragment is constructed and are read
     * as parallel lists: the name at index i in listBranch is looked up by indexOf and paired with
     * the map at index i in listOfBranch.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * After setGroupSpinner, listOfGroups and listGroups are in the same sorted order, so the
     * index of a group name in listGroups selects its map in listOfGroups when submitting.
     */
    private ArrayList<HashMap<String, String>> listOfGroups = new ArrayList<>();
    private ArrayList<String> listGroups = new ArrayList<>();
    /**
     * masterListOfClassroom keeps the full sorted, branch-filtered classroom list; listOfClassroom
     * is the current subset for the chosen branch; listClassroom holds their names in the same
     * order and is rebuilt by setClassroom.
     */
    private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    private List<String> listClassroom = new ArrayList<>();
    /**
     * Ids already chosen for the row being edited, loaded in setStudentByClassroom so the dialog
     * can show them pre-checked.
     */
    private List<String> listOfSelectedStudents = new ArrayList<>();
    /**
     * One list of student ids per row, at the same index as listOfItems; it may be shorter than
     * listOfItems when later rows have no selection yet.
     */
    private ArrayList<List<String>> ArrayOfSelectedStudents = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfStudents = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfItems = new ArrayList<>();
    /**
     * Index of the row whose classroom dropdown or select button was used last; onActivityResult
     * relies on it to know which row to update.
     */
    private int tag = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assignstudentgroup, container, false);
        // pref must exist before getData runs, because getData reads both caches from it, and
        // initUI must run first because getData fills the group adapter and draws rows into
        // llayout.
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.assignstudentgroup));
        initUI(view);
        getData();
        return view;
    }

    private void initUI(View v) {

        relBranch = (RelativeLayout) v.findViewById(R.id.relbranch);
        spBranch = (AutoCompleteTextView) v.findViewById(R.id.spbranch);
        ImageView imgSeleBranch = (ImageView) v.findViewById(R.id.imgbranch);

        spGroup = (AutoCompleteTextView) v.findViewById(R.id.spngroup);
        ImageView imgGroup;
        imgGroup = (ImageView) v.findViewById(R.id.imggroup);

        setDropdownFilter(spBranch, imgSeleBranch, listBranch);
        setDropdownFilter(spGroup, imgGroup, listGroups);

        btnAdd = (Button) v.findViewById(R.id.btnadd);
        btnRemove = (Button) v.findViewById(R.id.btnremove);
        btnSubmit = (Button) v.findViewById(R.id.btnsubmit);
        llayout = (LinearLayout) v.findViewById(R.id.llayout);
        btnAdd.setOnClickListener(btnClickListner);
        btnRemove.setOnClickListener(btnClickListner);
        btnSubmit.setOnClickListener(btnClickListner);

        strGroup = getResources().getStringArray(R.array.selectgroup);
        strClass = getResources().getStringArray(R.array.classroom);


        // The branch area is made visible only when at least one branch is loaded; otherwise it
        // keeps the visibility set in the layout.
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
        }
        spBranch.setAdapter(spinnerAdap2(listBranch));
        // With exactly one branch its name is filled in; this setText does not fire the item-click
        // listener below, so the classroom list is not narrowed by it.
        if (listBranch.size() == 1) {
            spBranch.setText(listBranch.get(0));
        }

        // Picking a branch keeps only the master classrooms whose Branch_Identifier matches the
        // branch's identifier ignoring case, then rebuilds the names; for a branch whose
        // identifier is "7", only classrooms with Branch_Identifier "7" remain offered.
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long arg3) {
                String strSelectedBranch = spBranch.getText().toString();
                String strSelectedIdentifier = listOfBranch.get(listBranch.indexOf(strSelectedBranch)).get("Branch_Identifier");
                //filter the Classroom list
                if (listBranch.contains(strSelectedBranch)) {
                    listOfClassroom.clear();
                    for (HashMap<String, String> map : masterListOfClassroom) {
                        if (strSelectedIdentifier.equalsIgnoreCase(map.get("Branch_Identifier")))
                            listOfClassroom.add(map);
                    }
                    setClassroom();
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

                // Clearing the branch text, even to spaces only, restores the full master
                // classroom list; any other edit leaves the current filter in place.
                if (s.toString().trim().length() == 0) {
                    listOfClassroom.clear();
                    listOfClassroom = new ArrayList<>(masterListOfClassroom);
                    setClassroom();
                }
            }
        });

    }

    /**
     * Add appends an empty row and Remove drops the last row, both through setData. Submit needs
     * the group text to match a loaded group name exactly, plus at least one row and at least one
     * stored selection list, before anything is sent.
     */
    View.OnClickListener btnClickListner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btnadd:
                    setData(1);
                    break;
                case R.id.btnremove:
                    setData(2);
                    break;
                case R.id.btnsubmit:
                    if (listGroups.indexOf(spGroup.getText().toString()) > -1) {
                        if (ArrayOfSelectedStudents.size() != 0 && ArrayOfSelectedStudents != null && listOfItems.size() != 0) {
                            sendToApi();
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.select_onestudent));
                        }
                    } else {
                        // The first entry of the selectgroup string array is used as the prompt
                        // when no valid group is entered.
                        Utils.showToast(getActivity(), strGroup[0]);
                    }
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * Builds the request body from the group chosen by name, whose identifier is parsed as an int,
     * the current user's name, and every row's student ids flattened in row order; rows
     * [["a","b"],["c"]] give student_id ["a","b","c"]. Ids repeated across rows are sent as they
     * are.
     */
    private void sendToApi() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("school_group_id", Integer.parseInt(listOfGroups.get(listGroups.indexOf(spGroup.getText().toString())).get("School_Group_Identifier")));
            obj.put("Created_By", pref.getName());
            JSONArray jsonArray = new JSONArray();
            for (List<String> string : ArrayOfSelectedStudents) {
                for (int i = 0; i < string.size(); i++) {
                    jsonArray.put(string.get(i));
                }
            }
            obj.put("student_id", jsonArray);

            // Only when the stored school id parses to the value checked here does the body also
            // carry school_id and duplicate_school_id.
            if (Integer.valueOf(pref.getSchoolId()) == 17048) {
                obj.put("school_id", 17048);
                obj.put("duplicate_school_id", 17049);
            }

            // The map hands ParseController the endpoint, the JSON body and a title; the request
            // is sent as a POST while the loading message is shown.
            HashMap<String, String> map = new HashMap<>();
            map.put("url", Constant.URL+"school/group/assign");
            map.put("body", obj.toString());
            map.put("title", getString(R.string.assignstudentgroup));

            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {


                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // A response with an "error" array goes through displayErrorAlert,
                        // showing only the first error object.
                        if (obj.has("error")) {
                            JSONArray jsonArray = obj.getJSONArray("error");
                            displayErrorAlert(jsonArray.getJSONObject(0).toString());
                        } else {
                            displaySuccessAlert(response);
                            // The screen is popped only after a response without an error. If
                            // parsing fails, the catch keeps the user here.
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String msg) {
                    // On failure the message is shown and the screen stays open with all rows
                    // intact, so the user can submit again.
                    displayErrorAlert(msg);

                }
            });
        } catch (Exception e) {
            // A group identifier that is not a valid integer, or a JSON error, lands here: the
            // stack trace is printed and no request is made.
            e.printStackTrace();
        }
    }

    /**
     * Fills groups and then classrooms from the two caches, each in its own try so a bad group
     * cache does not stop the classrooms from loading.
     */
    private void getData() {
        /*
         * Group Data Pull Use local Cache Method
         * */
        listOfGroups.clear();
        try {
            JSONArray jsGroup = new JSONArray(pref.getGroupCache());
            if (jsGroup.length() > 0) {
                for (int i = 0; i < jsGroup.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject obGroup = jsGroup.getJSONObject(i);
                    // Only groups whose Group_Type equals "Student", ignoring case, are kept.
                    // getString throws if any of the four fields is missing, which ends the loop
                    // early and skips setGroupSpinner.
                    if (obGroup.getString("Group_Type").equalsIgnoreCase("Student")) {
                        map.put("School_Group_Identifier", obGroup.getString("School_Group_Identifier"));
                        map.put("Group_Name", obGroup.getString("Group_Name"));
                        map.put("Group_Type", obGroup.getString("Group_Type"));
                        map.put("Group_Description", obGroup.getString("Group_Description"));
                        listOfGroups.add(map);
                    }
                }
            } else {
                // An empty cache shows this toast and then the one below as well, since no groups
                // were added.
                Utils.showToast(getActivity(), getString(R.string.fail_group));
            }
            if (listOfGroups.size() > 0) {
                setGroupSpinner();
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_studentgroup));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /*
         * Classroom Data Pull Use local Cache Method
         * */
        listOfClassroom.clear();
        try {
            JSONArray jsClassroom = new JSONArray(pref.getClassroomCache());
            if (jsClassroom.length() > 0) {
                for (int i = 0; i < jsClassroom.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject obj = jsClassroom.getJSONObject(i);
                    map.put("Classroom_Name", obj.getString("Classroom_Name"));
                    map.put("Classroom_Identifier", obj.getString("Classroom_Identifier"));
                    // Branch_Identifier is read with optString, so a missing one becomes an empty
                    // string; Classroom_Name and Classroom_Identifier are required and a missing
                    // one aborts the whole classroom load.
                    map.put("Branch_Identifier", obj.optString("Branch_Identifier"));
                    map.put("ischecked", "false");
                    listOfClassroom.add(map);
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_classroom));
            }
            if (listOfClassroom.size() > 0) {
                // Classrooms are ordered by lowercased, trimmed name, so "b Class" sorts after " A
                // class".
                Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> s1, HashMap<String, String> s2) {
                        return s1.get("Classroom_Name").toLowerCase().trim().compareTo(s2.get("Classroom_Name").toLowerCase().trim());
                    }
                });

                // The sorted list is passed through SchoolBranch.filterBranch, and its result
                // becomes the master snapshot that branch selection filters and restores from.
                listOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(listOfClassroom));
                masterListOfClassroom = new ArrayList<>(listOfClassroom);
                setClassroom();
                // One empty row is added only when none exist, so the screen opens with a single
                // blank row; if no classroom loads, no row is drawn.
                if (listOfItems.isEmpty()) {
                    setData(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the names so that position i in listClassroom always names the map at position i in
     * listOfClassroom, which the row dropdown listener depends on.
     */
    private void setClassroom() {
        listClassroom.clear();
        for (HashMap<String, String> map : listOfClassroom) {
            listClassroom.add(map.get("Classroom_Name"));

        }
    }

    /**
     * type 1 appends a blank row, type 2 removes the last row, and any other value, such as the 0
     * passed by onActivityResult, only redraws. Every call removes all row views and inflates a
     * fresh one per row.
     */
    private void setData(int type) {
        llayout.removeAllViews();

        if (type == 1) {
            HashMap<String, String> map = new HashMap<>();
            map.put("Classroom_Name", "");
            map.put("Classroom_Identifier", "");
            map.put("selected_student_size", "0");
            map.put("ischecked", "false");
            listOfItems.add(map);

        } else if (type == 2) {
            if (listOfItems.size() > 0) {
                int lastPos = listOfItems.size() - 1;
                listOfItems.remove(lastPos);
                // The selection list is removed only when one exists at that index; with three
                // rows and one selection list, removing row index 2 leaves the selections
                // unchanged.
                if (ArrayOfSelectedStudents.size() > lastPos) {
                    ArrayOfSelectedStudents.remove(lastPos);
                }
            }
        }

        if (listOfItems.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < listOfItems.size(); i++) {
                final View view = inflater.inflate(R.layout.rowassigngroup, llayout, false);
                HashMap<String, String> map = listOfItems.get(i);

                // Each row view carries its index as its tag, so the listeners below can set the
                // shared tag to the row they belong to.
                view.setTag(i);

                final Button btnSelect = (Button) view.findViewById(R.id.selecttype);

                final AutoCompleteTextView spClassroom;

                final ImageView imgClassroom;

                spClassroom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);

                imgClassroom = (ImageView) view.findViewById(R.id.imgclassroom);

                spClassroom.setAdapter(spinnerAdap2(listClassroom));
                setDropdownFilter(spClassroom, imgClassroom, listClassroom);

                spClassroom.setText(map.get("Classroom_Name"));

                // A count above zero shows as the number followed by the selected-students text,
                // for example "3 " plus that string; zero shows the plain select prompt.
                if (Integer.valueOf(map.get("selected_student_size")) > 0) {
                    btnSelect.setText(map.get("selected_student_size") + " " + getString(R.string.selected_students));
                } else {
                    btnSelect.setText(getString(R.string.selectstudent));
                }

                // Picking a classroom finds its position in listClassroom, takes the identifier at
                // the same position in listOfClassroom, stores both in this row's map, and at once
                // loads that class's students and opens the dialog.
                spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View arg1, int pos, long arg3) {
                        tag = (int) view.getTag();
                        if (listClassroom.contains(spClassroom.getText().toString())) {
                            int classPos = listClassroom.indexOf(spClassroom.getText().toString());
                            String strIdentifier = listOfClassroom.get(classPos).get("Classroom_Identifier");
                            HashMap<String, String> map = listOfItems.get(tag);
                            map.put("Classroom_Identifier", strIdentifier);
                            map.put("Classroom_Name", listClassroom.get(classPos));
                            listOfItems.set(tag, map);
                            getSudentByClassroom(strIdentifier);
                        }
                    }
                });

                // The button reopens the dialog for the classroom already stored in this row; a
                // row whose identifier is blank after trimming only gets a toast asking for a
                // classroom.
                btnSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tag = (int) view.getTag();
                        Log.w("onClick:", String.valueOf(tag));
                        HashMap<String, String> map = listOfItems.get(tag);
                        if (getText(map.get("Classroom_Identifier")).trim().length() > 0) {
                            getSudentByClassroom(map.get("Classroom_Identifier"));
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                        }
                    }
                });

                llayout.addView(view);
            }
        }


    }

    /**
     * Groups are sorted by lowercased, trimmed name before their names are appended, keeping
     * listGroups in the same order as listOfGroups; the adapter receives a separate copy of the
     * names.
     */
    private void setGroupSpinner() {
        Collections.sort(listOfGroups, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> s1,
                               HashMap<String, String> s2) {
                return s1.get("Group_Name").toLowerCase().trim().compareTo(s2.get("Group_Name").toLowerCase().trim());
            }
        });
        for (HashMap<String, String> map : listOfGroups) {
            listGroups.add(map.get("Group_Name"));
        }
        ArrayList<String> list = new ArrayList<>(listGroups);
        spGroup.setAdapter(spinnerAdap2(list));
    }

    /**
     * The student list comes back as a string from Student.getStudentClassroom and is parsed
     * straight away, so the dialog opens within this call.
     */
    private void getSudentByClassroom(String strIdentifier) {
        String response = Student.getStudentClassroom(strIdentifier);
        setStudentByClassroom(response);
    }

    /**
     * Turns the class's student JSON into maps and marks each one checked when its id is already
     * in this row's selection, then shows the multi-select dialog.
     */
    private void setStudentByClassroom(String response) {

        try {
            if (ArrayOfSelectedStudents.size() > tag) {
                listOfSelectedStudents = new ArrayList<>();
                // listOfSelectedStudents becomes the same list object stored for the row, not a
                // copy.
                listOfSelectedStudents = ArrayOfSelectedStudents.get(tag);
            } else {
                // No selection stored for this row yet
                listOfSelectedStudents = new ArrayList<>();
            }
            listOfStudents.clear();
            JSONArray jsonArray = new JSONArray(response);
            if (jsonArray.length() > 0) {
                listOfStudents.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.optJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Classroom_Name", obj.optString("Classroom_Name"));
                    map.put("Student_Identifier", obj.optString("Student_Identifier"));
                    map.put("Frist_Name", obj.optString("Frist_Name"));
                    map.put("Last_Name", obj.optString("Last_Name"));
                    map.put("Middle_Name", obj.optString("Middle_Name"));
                    map.put("Last_Name", obj.optString("Last_Name"));
                    map.put("Mobile_Phone_Number_1", obj.optString("Mobile_Phone_Number_1"));
                    map.put("Email_Address_1", obj.optString("Email_Address_1"));
                    map.put("Gender", obj.optString("Gender"));
                    map.put("Date_Of_Birth", obj.optString("Date_Of_Birth"));
                    map.put("Legal_Guardian_Relationship", obj.optString("Legal_Guardian_Relationship"));
                    map.put("Person_Identifier", obj.optString("Person_Identifier"));
                    map.put("Classroom_Identifier", obj.optString("Classroom_Identifier"));
                    map.put("Status", obj.optString("Status"));
                    map.put("Created_By", obj.optString("Created_By"));
                    map.put("Created_Datetime", obj.optString("Created_Datetime"));
                    map.put("Updated_By", obj.optString("Updated_By"));
                    map.put("Updated_Datetime", obj.optString("Updated_Datetime"));
                    map.put("Legal_Guardian_Identifier", obj.optString("Legal_Guardian_Identifier"));
                    map.put("Course_Identifier", obj.optString("Course_Identifier"));
                    map.put("Sport_Interest", obj.optString("Sport_Interest"));
                    map.put("Music_Interest", obj.optString("Music_Interest"));
                    map.put("Other_Interest_1", obj.optString("Other_Interest_1"));
                    map.put("Other_Interest_2", obj.optString("Other_Interest_2"));
                    map.put("Health_Needs", obj.optString("Health_Needs"));
                    map.put("Health_Needs_Detail", obj.optString("Health_Needs_Detail"));
                    map.put("Student_Image", obj.optString("Student_Image"));
                    // A student is checked when its id matches any stored id ignoring case; the
                    // break stops at the first match so a later mismatch cannot reset it. Stored
                    // ["S2"] and a student "s2" give "true".
                    if (listOfSelectedStudents.size() > 0) {
                        for (int j = 0; j < listOfSelectedStudents.size(); j++) {
                            if (obj.getString("Student_Identifier").equalsIgnoreCase(listOfSelectedStudents.get(j))) {
                                map.put("ischecked", "true");
                                break;
                            } else {
                                map.put("ischecked", "false");
                            }
                        }
                    } else {
                        map.put("ischecked", "false");
                    }


                    listOfStudents.add(map);
                }

                // Any fragment already tagged "dialog" is removed first, so only one selection
                // dialog is shown at a time.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                DialogFragment dialogFragment = SelectMultipleStudentDialogFragment.newInstance();
                // The students reach the dialog through its static listofStudents field rather
                // than through arguments, and request code 110 routes the result back to
                // onActivityResult here.
                SelectMultipleStudentDialogFragment.listofStudents = listOfStudents;
                dialogFragment.setTargetFragment(this, 110);
                dialogFragment.show(ft, "dialog");
            } else {
                // An empty array shows a no-record toast and no dialog opens.
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
            // A response that is not a JSON array, or an element that is not an object, is only
            // printed here; no dialog is shown.
            e.printStackTrace();
        }
    }

    /**
     * Receives results for the row in tag: code 110 carries chosen student ids from the selection
     * dialog, code 108 carries a classroom id and name.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 110) {
            try {
                String students = data.getStringExtra("studentid");
                // A null intent or a missing extra throws inside this try and shows the error
                // toast; an empty or blank string leaves the row unchanged.
                if (!students.isEmpty() && students.trim().length() != 0) {

                    JSONArray array = new JSONArray(students);
                    // This is true only when tag < size. An existing row's selection is replaced;
                    // otherwise empty lists fill any gap and the new list is appended at the row's index.
                    if (tag <= ArrayOfSelectedStudents.size() && tag != ArrayOfSelectedStudents.size()) {
                        if (tag < ArrayOfSelectedStudents.size()) {
                            List<String> string = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                string.add(array.getString(i));
                            }
                            ArrayOfSelectedStudents.set(tag, string);
                        }
                    } else {
                        List<String> string = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            string.add(array.getString(i));
                        }
                        // With tag 3 and one stored list, two empty lists are added, making the
                        // size 3, and the new list is appended at index 3.
                        while (ArrayOfSelectedStudents.size() < tag) {
                            ArrayOfSelectedStudents.add(new ArrayList<String>());
                        }
                        ArrayOfSelectedStudents.add(string);
                    }
                    // The row's count becomes the number of returned ids, and setData(0) redraws
                    // all rows without adding or removing any.
                    listOfItems.get(tag).put("selected_student_size", String.valueOf(array.length()));
                    setData(0);
                    Log.w("onActivityResult:", ArrayOfSelectedStudents.toString());
                }
            } catch (Exception e) {
                Utils.showToast(getActivity(), "Error, Students not returned");
            }
        } else if (requestCode == 108) {

            // For code 108 the returned classroom is stored in row tag, the rows are redrawn so
            // the name shows, and then the students of that classroom are loaded, which opens the
            // selection dialog.
            String classData = data.getStringExtra("classid");
            String classname = data.getStringExtra("classname");

            HashMap<String, String> mapData = listOfItems.get(tag);
            mapData.put("Classroom_Identifier", classData);
            mapData.put("Classroom_Name", classname);

            listOfItems.set(tag, mapData);

            setData(0);
            getSudentByClassroom(classData);
        }
    }
}
