/*
 * Shows a screen for moving chosen students from one student group to another. Student groups come
 * from a JSON cache in the user preferences. Picking the source group fetches its students from
 * the server and builds a classroom list from them, and the branch and classroom fields narrow
 * which students are listed. Each listed row's toggle writes an "ischecked" flag into that
 * student's map, and these flags drive both the selected count and the members that are submitted.
 * The name lists (listStudentGroups, listBranch, listClassroom) are kept in the same order as
 * their map lists, so an index found by name picks the matching map.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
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

public class MoveStudentGroup extends BaseFragment {
    /**
     * Loaded from a string-array resource in initUI; only element 0 is used, as the toast when the
     * source group is not a known group or does not match the loaded students.
     */
    private String[] strGroupFrom;
    private String[] strGroupTo;
    private AutoCompleteTextView spnGroupFrom, spnGroupTo, spBranch, spClassroom;
    private LinearLayout llItems;
    private TextView tvTotalSelectedStudents;
    private ArrayList<HashMap<String, String>> listofGroupClassRoom = new ArrayList<>();
    /**
     * Each distinct classroom that holds at least one student of the loaded group, copied from
     * ClassRoom.listOfClassroom.
     */
    private ArrayList<HashMap<String, String>> masterListOfGroupClasses = new ArrayList<>();
    /**
     * All students of the loaded group. listOfStudents holds the displayed subset and shares the
     * same map objects, so a flag set on a displayed row is also seen in this list.
     */
    private ArrayList<HashMap<String, String>> masterlistOfStudents = new ArrayList<>();
    /**
     * Copy of SchoolBranch.listOfBranch taken when the fragment object is created, in the same
     * order as listBranch.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * Groups of type Student from the cache, sorted by name by setGroupSpinner; listStudentGroups
     * holds their names at the same positions.
     */
    private ArrayList<HashMap<String, String>> listOfStudentGroups = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfStudents = new ArrayList<>();
    private ArrayList<String> listStudentGroups = new ArrayList<String>();
    private List<String> listBranch = new ArrayList<>();
    private List<String> listClassroom = new ArrayList<>();
    private RelativeLayout relBranch, relClassroom;
    private UserPreference pref;
    private CheckBox chkSelectAll;
    /**
     * School_Group_Identifier of the group whose students were last requested. It stays null until
     * the first fetch, so sendData's equals check rejects any submit made before a group is
     * loaded.
     */
    private String loadedGroupId;

    /**
     * Runs after onCreateView in the fragment lifecycle, so the views bound in initUI exist before
     * getStudentGroups and setBranch attach adapters to them. pref must be created first because
     * getStudentGroups reads the group cache through it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        listOfStudentGroups.clear();
        getStudentGroups();
        setBranch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.movestudents, container, false);
        initUI(view);
        setTitle(getString(R.string.movestudentsgroup));
        return view;
    }

    /**
     * Binds the views and wires every listener. The dropdowns are handed the shared name lists,
     * which are filled later by getStudentGroups, setBranch and the group fetch.
     */
    private void initUI(View viw) {
        spnGroupFrom = (AutoCompleteTextView) viw.findViewById(R.id.spclassroomfrom);
        spnGroupFrom.setHint("Group From");
        spnGroupTo = (AutoCompleteTextView) viw.findViewById(R.id.spclassroomto);
        spnGroupTo.setHint("Group To");
        spBranch = (AutoCompleteTextView) viw.findViewById(R.id.spgroupbranch);
        spClassroom = (AutoCompleteTextView) viw.findViewById(R.id.spclassroom);
        relBranch = (RelativeLayout) viw.findViewById(R.id.relgroupbranch);
        relClassroom = (RelativeLayout) viw.findViewById(R.id.relclassroom);
        relBranch.setVisibility(View.VISIBLE);
        relClassroom.setVisibility(View.VISIBLE);
        ImageView imgGroupFrom = (ImageView) viw.findViewById(R.id.imgclassroomfrom);
        ImageView imgGroupTo = (ImageView) viw.findViewById(R.id.imgclassroomto);
        ImageView imgClassroom = (ImageView) viw.findViewById(R.id.imgclassroom);
        ImageView imgBranch = (ImageView) viw.findViewById(R.id.imggroupbranch);
        setDropdownFilter(spnGroupFrom, imgGroupFrom, listStudentGroups);
        setDropdownFilter(spnGroupTo, imgGroupTo, listStudentGroups);
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spClassroom, imgClassroom, listClassroom);
        llItems = (LinearLayout) viw.findViewById(R.id.llitems);
        tvTotalSelectedStudents = (TextView) viw.findViewById(R.id.tvtotalselectedstudents);
        strGroupFrom = getResources().getStringArray(R.array.groupfrom);
        strGroupTo = getResources().getStringArray(R.array.groupto);
        chkSelectAll = (CheckBox) viw.findViewById(R.id.chkselectall);
        // Sets the flag of every displayed student to the checkbox state and then redraws. While
        // the checkbox is on, setData forces each row to checked and disables its toggle. Students
        // hidden by a filter keep their own flags.
        chkSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = ((CheckBox) view).isChecked();
                if (isChecked) {
                    for (int i = 0; i < listOfStudents.size(); i++) {
                        HashMap<String, String> mm = listOfStudents.get(i);
                        mm.put("ischecked", "true");
                        listOfStudents.set(i, mm);
                    }
                } else {
                    for (int i = 0; i < listOfStudents.size(); i++) {
                        HashMap<String, String> mm = listOfStudents.get(i);
                        mm.put("ischecked", "false");
                        listOfStudents.set(i, mm);
                    }
                }
                setData();

                totalCheckedStudents();
            }
        });
        // Because listClassroom and listofGroupClassRoom are built in the same order, the picked
        // name's index finds its classroom map. For example, if "Room B" is at index 1, it reads
        // listofGroupClassRoom.get(1) and lists only the students whose Classroom_Identifier
        // matches, ignoring case.
        spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                String classroom = spClassroom.getText().toString();
                if (listClassroom.contains(classroom)) {
                    listOfStudents.clear();
                    int index = listClassroom.indexOf(classroom);
                    HashMap<String, String> mm = listofGroupClassRoom.get(index);
                    String classroomId = mm.get("Classroom_Identifier");
                    for (HashMap<String, String> mmm : masterlistOfStudents) {
                        if (mmm.get("Classroom_Identifier").equalsIgnoreCase(classroomId)) {
                            listOfStudents.add(mmm);
                        }
                    }
                    setData();
                }
            }
        });
        // Emptying the classroom text lists the students of all classrooms currently offered
        // again, so any branch filter still applies.
        spClassroom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String classroom = editable.toString().trim();
                if (classroom.length() == 0) {
                    filterStudent();
                }
            }
        });
        // indexOf returns -1 when the typed text is not exactly a group name. If both fields hold
        // the same name, the two indices are equal and the group_fromto toast is shown. Groups
        // that share a name resolve to the first one's index.
        viw.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int groupfromindex = listStudentGroups.indexOf(spnGroupFrom.getText().toString());
                int grouptoindex = listStudentGroups.indexOf(spnGroupTo.getText().toString());

                if (groupfromindex <= -1) {
                    Utils.showToast(getActivity(), strGroupFrom[0]);
                } else if (grouptoindex <= -1) {
                    Utils.showToast(getActivity(), strGroupTo[0]);
                } else if (listStudentGroups.indexOf(spnGroupTo.getText().toString()) == listStudentGroups.indexOf(spnGroupFrom.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.group_fromto));
                } else {
                    sendData();
                }
            }
        });
    }

    /**
     * Builds and posts the move request. Any exception while building the body, such as a
     * non-numeric Student_Identifier or school id, is printed and no request is sent.
     */
    private void sendData() {
        try {
            JSONObject json = new JSONObject();
            json.put("From_Group_Type", "Student");
            // The from field can be edited after students were loaded, so its group id is checked
            // against loadedGroupId before anything is built.
            String fromGroupId = listOfStudentGroups.get(listStudentGroups.indexOf(spnGroupFrom.getText().toString())).get("School_Group_Identifier");
            // The listed students must belong to the group named in the "from" field.
            if (!fromGroupId.equals(loadedGroupId)) {
                Utils.showToast(getActivity(), strGroupFrom[0]);
                return;
            }
            json.put("From_School_Group_Identifier", fromGroupId);
            JSONArray jsonMembers = new JSONArray();
            // Only displayed rows whose flag is "true" are sent, each Student_Identifier parsed to
            // an int. For example, three listed students with two toggled gives a two-element
            // array.
            for (HashMap<String, String> hash : listOfStudents) {
                if (hash.get("ischecked").equalsIgnoreCase("true")) {
                    jsonMembers.put(Integer.parseInt(hash.get("Student_Identifier")));
                }
            }
            // An empty selection stops the submit here, before the request is created.
            if (jsonMembers.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select_onestudent));
                return;
            }
            json.put("Member_Identifier", jsonMembers);
            json.put("To_Group_Type", "Student");
            json.put("To_School_Group_Identifier", listOfStudentGroups.get(listStudentGroups.indexOf(spnGroupTo.getText().toString())).get("School_Group_Identifier"));
            json.put("Created_By", pref.getName());
            json.put("Created_Datetime", Utils.getCurrentTimeAndDate());
            json.put("school_id", Integer.valueOf(pref.getSchoolId()));
            Map<String, String> pairs = new HashMap<>();
            pairs.put("url", Constant.URL + "school/move_member_from_group");
            pairs.put("body", json.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, pairs, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    displaySuccessAlert(response);
                    listOfStudents.clear();
                    llItems.removeAllViews();
                    tvTotalSelectedStudents.setText(getString(R.string.total_selectedstudents) + ": " + 0);
                    spnGroupFrom.setText("");
                    spnGroupTo.setText("");
                    chkSelectAll.setChecked(false);
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });

        } catch (Exception pe) {
            pe.printStackTrace();
        }
    }

    /**
     * Parses the cached JSON array and keeps only entries whose Group_Type is "Student", ignoring
     * case. A missing key makes getString throw, and the catch then abandons the remaining entries
     * without filling the dropdowns.
     */
    private void getStudentGroups() {
        listOfStudentGroups.clear();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(pref.getGroupCache());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> groups = new HashMap<>();
                    JSONObject json = jsonArray.getJSONObject(i);
                    if (json.getString("Group_Type").equalsIgnoreCase("Student")) {
                        groups.put("School_Group_Identifier", json.getString("School_Group_Identifier"));
                        groups.put("Group_Name", json.getString("Group_Name"));
                        groups.put("Group_Type", json.getString("Group_Type"));
                        groups.put("Group_Description", json.getString("Group_Description"));
                        listOfStudentGroups.add(groups);
                    }
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_group));
            }
            if (listOfStudentGroups.size() > 0) {
                setGroupSpinner();
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_studentgroup));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sorts the groups by trimmed, lower-cased name, for example "beta" before "Gamma", and then
     * rebuilds the name list in that order.
     */
    private void setGroupSpinner() {

        Collections.sort(listOfStudentGroups, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> hashMap, HashMap<String, String> hashMap2) {
                String x1 = hashMap.get("Group_Name").toLowerCase().trim();
                String x2 = hashMap2.get("Group_Name").toLowerCase().trim();
                return x1.compareTo(x2);
            }
        });
        // listStudentGroups is emptied first so its positions match listOfStudentGroups.
        listStudentGroups.clear();
        for (HashMap<String, String> h : listOfStudentGroups) {
            listStudentGroups.add(h.get("Group_Name"));
        }
        // Each dropdown receives its own copy of the names rather than listStudentGroups itself.
        ArrayList<String> listStudentGroups1 = new ArrayList<>(listStudentGroups);
        ArrayList<String> listStudentGroups2 = new ArrayList<>(listStudentGroups);
        spnGroupFrom.setAdapter(spinnerAdap2(listStudentGroups1));
        spnGroupTo.setAdapter(spinnerAdap2(listStudentGroups2));
        // Only picking a source group triggers a fetch; picking the target group loads nothing.
        spnGroupFrom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                if (listStudentGroups.indexOf(spnGroupFrom.getText().toString()) > -1) {
                    getStudentByGroup();
                }
            }
        });
    }

    /**
     * With no branches, the branch row is hidden and no branch listeners are attached, so the
     * classroom list always covers every classroom of the loaded group.
     */
    private void setBranch() {
        if (listofBranch.size() == 0) {
            relBranch.setVisibility(View.GONE);
        } else {
            listBranch.clear();
            for (HashMap<String, String> hash : listofBranch) {
                listBranch.add(hash.get("Branch_Name"));
            }
            spBranch.setAdapter(spinnerAdap2(listBranch));
            spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                    // The typed text must exactly match a branch name; its index in listBranch
                    // finds the branch map in listofBranch.
                    if (listBranch.contains(spBranch.getText().toString())) {
                        int x = listBranch.indexOf(spBranch.getText().toString());
                        String branchId = listofBranch.get(x).get("Branch_Identifier");
                        setClassroomBranch(branchId);
                    }
                }
            });
            spBranch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String branch = editable.toString().trim();
                    if (branch.length() == 0) {
                        // No branch selected: show classrooms of all branches again
                        listofGroupClassRoom = new ArrayList<>(masterListOfGroupClasses);
                        listClassroom.clear();
                        for (HashMap<String, String> hash : listofGroupClassRoom) {
                            listClassroom.add(hash.get("Classroom_Name"));
                        }
                        spClassroom.setAdapter(spinnerAdap2(listClassroom));
                        filterStudent();
                    }
                }
            });
        }

    }

    /**
     * Rebuilds the offered classrooms from the master list, keeping those whose Branch_Identifier
     * matches ignoring case, and then shows only their students. A classroom with no
     * Branch_Identifier never matches, because equalsIgnoreCase returns false for null.
     */
    private void setClassroomBranch(String branchId) {
        listofGroupClassRoom.clear();
        listClassroom.clear();
        for (HashMap<String, String> hash : masterListOfGroupClasses) {
            if (branchId.equalsIgnoreCase(hash.get("Branch_Identifier"))) {
                listofGroupClassRoom.add(hash);
            }
        }
        for (HashMap<String, String> hash : listofGroupClassRoom) {
            listClassroom.add(hash.get("Classroom_Name"));
        }
        spClassroom.setAdapter(spinnerAdap2(listClassroom));
        filterStudent();
    }

    /**
     * Loops over classrooms first, so students come out grouped in classroom order. For example,
     * with classrooms [A, B] and students s1 in B and s2 in A, the result is [s2, s1]. Existing
     * flags are left unchanged.
     */
    private void filterStudent() {
        listOfStudents.clear();
        for (HashMap<String, String> hash : listofGroupClassRoom) {
            for (HashMap<String, String> hash1 : masterlistOfStudents) {
                if ((hash1.get("Classroom_Identifier").equalsIgnoreCase(hash.get("Classroom_Identifier")))) {
                    listOfStudents.add(hash1);
                }
            }
        }
        setData();
    }

    /**
     * Records the requested group and wipes every derived list before the request. The lists are
     * cleared before spClassroom is emptied, so if its watcher runs, filterStudent finds nothing
     * and no rows are drawn. Select-all is turned off so the new rows start unchecked.
     */
    private void getStudentByGroup() {
        Map<String, String> pair = new HashMap<>();
        String schoolClassId = listOfStudentGroups.get(listStudentGroups.indexOf(spnGroupFrom.getText().toString())).get("School_Group_Identifier");
        pair.put("url", Constant.URL + "school/groups?group_id=" + schoolClassId);
        loadedGroupId = schoolClassId;
        listOfStudents.clear();
        masterlistOfStudents.clear();
        masterListOfGroupClasses.clear();
        listofGroupClassRoom.clear();
        listClassroom.clear();
        spClassroom.setText("");
        llItems.removeAllViews();
        chkSelectAll.setChecked(false);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, pair, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                // Each student starts unchecked. A missing key or a missing "Students" array
                // throws, and the raw response is then shown as a toast.
                try {
                    JSONObject mainJsonObject = new JSONObject(response);
                    JSONArray jsonArray = mainJsonObject.getJSONArray("Students");
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            HashMap<String, String> students = new HashMap<>();
                            JSONObject json = jsonArray.getJSONObject(i);
                            students.put("Last_Name", json.getString("Last_Name"));
                            students.put("Frist_Name", json.getString("Frist_Name"));
                            students.put("Middle_Name", json.getString("Middle_Name"));
                            students.put("Classroom_Name", json.getString("Classroom_Name"));
                            students.put("Student_Identifier", json.getString("Student_Identifier"));
                            students.put("Classroom_Identifier", json.getString("Classroom_Identifier"));
                            students.put("ischecked", "false");
                            masterlistOfStudents.add(students);
                            // Collect each student's classroom once
                            for (HashMap<String, String> hash : ClassRoom.listOfClassroom) {
                                if (hash.get("Classroom_Identifier").equalsIgnoreCase(students.get("Classroom_Identifier"))) {
                                    if (!(Utils.isFound(hash.get("Classroom_Identifier"), masterListOfGroupClasses, "Classroom_Identifier"))) {
                                        masterListOfGroupClasses.add(new HashMap<>(hash));
                                    }
                                    break;
                                }
                            }
                        }
                        // Fresh copies keep the masters intact when setClassroomBranch later
                        // clears the working lists.
                        listofGroupClassRoom = new ArrayList<>(masterListOfGroupClasses);
                        listOfStudents = new ArrayList<>(masterlistOfStudents);
                        // If a branch is already chosen, it is applied to the new students.
                        // Otherwise every classroom is offered; listClassroom was emptied before
                        // the request, so names are not duplicated.
                        if (listBranch.contains(spBranch.getText().toString())) {
                            int x = listBranch.indexOf(spBranch.getText().toString());
                            String branchId = listofBranch.get(x).get("Branch_Identifier");
                            setClassroomBranch(branchId);
                        } else {
                            for (HashMap<String, String> hash : listofGroupClassRoom) {
                                listClassroom.add(hash.get("Classroom_Name"));
                            }
                            spClassroom.setAdapter(spinnerAdap2(listClassroom));
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_studentgroup));
                    }
                    if (listOfStudents.size() > 0) {
                        setData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showToast(getActivity(), response);
                }
            }

            @Override
            public void onFailed(String result) {
                Utils.showToast(getActivity(), result);
            }
        });
    }

    /**
     * Redraws every displayed student as a row whose toggle tag is its index in listOfStudents.
     * Because the rows are rebuilt each time that list changes, the tags stay valid.
     */
    private void setData() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        llItems.removeAllViews();
        for (int i = 0; i < listOfStudents.size(); i++) {
            HashMap<String, String> hashMap = listOfStudents.get(i);
            View rowView = inflater.inflate(R.layout.rowmovestudent, llItems, false);
            TextView tv = (TextView) rowView.findViewById(R.id.tvstudentname);
            ToggleButton btnitem = (ToggleButton) rowView.findViewById(R.id.btnitems);
            CheckBox chkclassroom = (CheckBox) rowView.findViewById(R.id.chkclassroom);
            chkclassroom.setVisibility(View.INVISIBLE);
            tv.setText(hashMap.get("Frist_Name") + " " + hashMap.get("Last_Name"));
            btnitem.setText(getString(R.string.select));
            // Rows drawn while select-all is on are flagged as checked.
            if (chkSelectAll.isChecked()) {
                hashMap.put("ischecked", "true");
            }
            // The toggle's state is set before its listener and tag are attached, so this initial
            // setChecked does not run the listener.
            if (hashMap.containsKey("ischecked") && hashMap.get("ischecked").equals("true")) {
                btnitem.setChecked(true);
            } else {
                btnitem.setChecked(false);
            }
            btnitem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The tag maps the row back to its student, and the listener stores the new
                    // state as the string "true" or "false".
                    int post = (int) compoundButton.getTag();
                    HashMap<String, String> hash = listOfStudents.get(post);
                    hash.put("ischecked", "" + b);
                    listOfStudents.set(post, hash);
                    totalCheckedStudents();
                }
            });
            // With select-all on, the toggles are disabled, so flags can only change through the
            // select-all checkbox.
            if (chkSelectAll.isChecked()) {
                btnitem.setEnabled(false);
            } else {
                btnitem.setEnabled(true);
            }
            rowView.setTag(i);

            btnitem.setTag(i);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int post = (int) view.getTag();
                }
            });
            llItems.addView(rowView);
        }
        // The count is recomputed from the flags after each redraw.
        totalCheckedStudents();
    }

    /**
     * Counts the displayed students flagged "true". Every student map is given the key when it is
     * parsed, so get never returns null here.
     */
    private void totalCheckedStudents() {
        int i = 0;
        for (HashMap<String, String> h : listOfStudents) {
            if (h.get("ischecked").equals("true")) {
                i++;
            }
        }
        tvTotalSelectedStudents.setText(getString(R.string.total_selectedstudents) + ": " + i);
    }
}
