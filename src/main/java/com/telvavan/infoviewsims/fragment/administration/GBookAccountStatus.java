/*
 * Lists the students of one classroom with their legal guardians, shows which guardians already
 * have an account, and sends guardians their login details by e-mail and SMS. The classroom
 * dropdown is filled from a cached or fetched list, can be narrowed by branch, and picking a
 * classroom starts two GET requests: getData loads students and guardians and getLGAccounts loads
 * login records. setCreatedNot then splits students into created and not-created lists, which the
 * radio buttons pass to setData and setLGData for rendering. All selection state lives in the
 * "ischecked" strings inside the guardian maps held by mapLegalGuardians. The send methods read
 * those strings and match each checked guardian by Person_Identifier against listOfLGAccounts, so
 * a guardian with no matching login record is left out of the message.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.restapi.ParseController.HttpMethod;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the whole screen state in fields, so every callback below reads and writes the same lists
 * and maps rather than passing data around.
 */
public class GBookAccountStatus extends BaseFragment {
    /**
     * The three radio buttons are not kept exclusive by a group; each click listener in initUI
     * unchecks the other two by hand.
     */
    private RadioButton rbCreated, rbNotCreated, rbNone;
    private CheckBox chkAll;
    private Button btnSend;
    private LinearLayout linearLayout;
    private View viewLayout;
    /**
     * listOfAccounts holds one map per student of the current classroom, and the created and
     * not-created lists hold those same map objects, so a value put into one is seen through all
     * three. listOfLGAccounts holds login records keyed by Person_Identifier, and list is the copy
     * that the header sort reorders.
     */
    private ArrayList<HashMap<String, String>> listOfAccounts = new ArrayList<>(), listOfLGAccounts = new ArrayList<>(),
            listOfCreatedAccounts = new ArrayList<>(),
            listOfNotCreatedAccounts = new ArrayList<>(),
            list = new ArrayList<>();

    /**
     * spBranch narrows spnClassroom; both are free-text dropdowns, so typed text is matched back
     * to a record by its position in the name lists.
     */
    private AutoCompleteTextView spnClassroom, spBranch;
    /**
     * listOfClassroom and listClassroom are parallel: index i of the name list belongs to the map
     * at index i, which is how typed classroom text is turned into a Classroom_Identifier.
     * masterListOfClassroom keeps every classroom so a branch filter can be undone.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>(), masterListOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom), listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * listBranch and listOfBranch are parallel in the same way and are used to turn a branch name
     * into a Branch_Identifier.
     */
    private List<String> listClassroom = new ArrayList<>(), listBranch = new ArrayList<>(SchoolBranch.listBranch), listSelectedPersons = new ArrayList<String>();
    private String[] strSelectClass;
    /**
     * Maps Student_Identifier to that student's guardian maps; these maps carry the "ischecked"
     * flag that the checkboxes, chkAll, reset and both send paths share.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> mapLegalGuardians = new HashMap<String, ArrayList<HashMap<String, String>>>();
    private RelativeLayout relBranch;
    /**
     * Maps Student_Identifier to the full name built in getData, used to name the child in the
     * bulk welcome texts.
     */
    private HashMap<String, String> mapStudents = new HashMap<String, String>();
    private UserPreference pref;
    /**
     * Sort direction handed to the Utils sort helpers; it flips after each header click, so
     * repeated clicks alternate direction.
     */
    private boolean asc_desc = true;
    /**
     * Counts taps on the e-mail header; only the fifth tap changes the mode, and later taps change
     * nothing more.
     */
    private int bulkCount = 0;
    /**
     * Kept in a field so setBranch can remove the watcher it added earlier before adding a new
     * one.
     */
    private TextWatcher branchWatcher;

    /**
     * Reuses the view built on the first call, which keeps the chosen classroom and branch text
     * when the fragment comes back from the back stack.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (viewLayout != null) {
            // A view can have only one parent, so the kept view is detached from its old container
            // before it is returned again.
            ViewGroup parent = (ViewGroup) viewLayout.getParent();
            if (null != parent) {
                parent.removeView(viewLayout);
            }
            // Reloads students and statuses for the classroom still shown, so changes made in a
            // pushed fragment appear; only getData runs here, so listOfLGAccounts keeps the
            // records loaded earlier.
            if (listClassroom.contains(spnClassroom.getText().toString())) {
                getData(listOfClassroom.get(listClassroom.indexOf(spnClassroom.getText().toString())).get("Classroom_Identifier"));
            }
            return viewLayout;
        }
        // First creation: the lists are emptied and the widgets and listeners are wired before any
        // data arrives.
        viewLayout = inflater.inflate(R.layout.gbookaccountstatus, container, false);
        listOfAccounts.clear();
        listOfCreatedAccounts.clear();
        listOfNotCreatedAccounts.clear();
        this.initUI(viewLayout);
        return viewLayout;
    }

    /**
     * Runs after onCreateView, and pref is only created here, so setBranch and getClassroom must
     * come after that assignment; the click listeners from initUI read pref only when tapped.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        setBranch();
        getClassroom();
        setTitle(getString(R.string.gbookaccountstatus));
    }

    /**
     * Binds the widgets and attaches every listener; no request is made here, data is loaded later
     * in onActivityCreated.
     */
    private void initUI(View viewLayout) {
        spnClassroom = (AutoCompleteTextView) viewLayout.findViewById(R.id.spclassroom);
        spBranch = (AutoCompleteTextView) viewLayout.findViewById(R.id.spbranch);
        linearLayout = (LinearLayout) viewLayout.findViewById(R.id.llayout);
        relBranch = (RelativeLayout) viewLayout.findViewById(R.id.relbranch);

        rbCreated = (RadioButton) viewLayout.findViewById(R.id.rbcreated);
        rbNotCreated = (RadioButton) viewLayout.findViewById(R.id.rbnotcreated);
        rbNone = (RadioButton) viewLayout.findViewById(R.id.rbnone);

        chkAll = (CheckBox) viewLayout.findViewById(R.id.chkall);
        btnSend = (Button) viewLayout.findViewById(R.id.btnsend);

        // The branch row stays hidden unless setBranch finds at least one branch.
        relBranch.setVisibility(View.GONE);
        strSelectClass = getResources().getStringArray(R.array.classroom);
        // The name lists passed here are the same objects that setClassroom clears and refills in
        // place.
        setDropdownFilter(spnClassroom, (ImageView) viewLayout.findViewById(R.id.imgclassroom), listClassroom);
        setDropdownFilter(spBranch, (ImageView) viewLayout.findViewById(R.id.imgbranch), listBranch);

        // Shows only students with at least one created account; list gets a copy so sorting does
        // not reorder listOfCreatedAccounts itself.
        rbCreated.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rbNotCreated.setChecked(false);
                rbNone.setChecked(false);
                if (rbCreated.isChecked()) {
                    if (listOfCreatedAccounts != null) {
                        list = new ArrayList<>(listOfCreatedAccounts);
                        setData(listOfCreatedAccounts);
                    }
                }
            }
        });

        // Shows students none of whose guardians has a created account.
        rbNotCreated.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rbCreated.setChecked(false);
                rbNone.setChecked(false);
                if (rbNotCreated.isChecked()) {
                    if (listOfNotCreatedAccounts != null) {
                        list = new ArrayList<>(listOfNotCreatedAccounts);
                        setData(listOfNotCreatedAccounts);
                    }
                }

            }
        });

        // Shows every student of the classroom, the default that getData selects.
        rbNone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rbNotCreated.setChecked(false);
                rbCreated.setChecked(false);
                if (rbNone.isChecked()) {
                    if (listOfAccounts != null) {
                        list = new ArrayList<>(listOfAccounts);
                        setData(listOfAccounts);
                    }
                }

            }
        });

        // Sends details for every checked guardian after a permission check; listSelectedPersons
        // is gathered only to confirm that at least one guardian is checked, since
        // sendLoginDetails reads mapLegalGuardians itself.
        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getPERMISSION_RESENDLGLOGIN()) {
                    if (mapLegalGuardians.size() > 0) {
                        listSelectedPersons.clear();
                        for (String strStudentID : mapLegalGuardians.keySet()) {
                            ArrayList<HashMap<String, String>> listOfLegalGuardians = mapLegalGuardians.get(strStudentID);
                            for (HashMap<String, String> map : listOfLegalGuardians) {
                                if (getText(map.get("ischecked")).equalsIgnoreCase("true")) {
                                    listSelectedPersons.add(map.get("Person_Identifier"));
                                }
                            }
                        }
                    }
                    if (listSelectedPersons.size() > 0) {
                        // The mode follows the button label: the plain label gives the short
                        // message (isbulk false), and any other label, such as the one set by the
                        // fifth header tap, gives the bulk welcome texts.
                        if (btnSend.getText().toString().equalsIgnoreCase("Send Account Details")) {
                            sendLoginDetails(false);
                        } else {
                            sendLoginDetails(true);
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.select_onestudent));
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
        // Tapping the e-mail header five times switches to bulk sending of account details.
        viewLayout.findViewById(R.id.tvemail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bulkCount++;
                // On the fifth tap the button label switches to bulk mode and the created-accounts
                // view is forced, since only guardians with an account have visible checkboxes.
                if (bulkCount == 5) {
                    btnSend.setText("Send Bulk Account Details");
                    rbCreated.setChecked(true);
                    rbNotCreated.setChecked(false);
                    rbNone.setChecked(false);
                    if (rbCreated.isChecked()) {
                        if (listOfCreatedAccounts != null) {
                            list = new ArrayList<>(listOfCreatedAccounts);
                            setData(listOfCreatedAccounts);
                        }
                    }
                }
            }
        });
        // Checks or unchecks every guardian whose Gbook_Account_Created is "1" among students in
        // listOfCreatedAccounts, and leaves guardians without an account as they are.
        chkAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listOfCreatedAccounts.size() > 0) {
                    for (int i = 0; i < listOfCreatedAccounts.size(); i++) {
                        HashMap<String, String> mapStudent = listOfCreatedAccounts.get(i);
                        // Looks up the guardians by Student_Identifier; the list objects are the
                        // ones setLGData reads, so the rows are redrawn afterwards to show the new
                        // check state.
                        ArrayList<HashMap<String, String>> listOfLGs = mapLegalGuardians.get(mapStudent.get("Student_Identifier"));
                        for (int j = 0; j < listOfLGs.size(); j++) {
                            HashMap<String, String> map = listOfLGs.get(j);
                            if (map.get("Gbook_Account_Created").equalsIgnoreCase("1")) {
                                if (chkAll.isChecked()) {
                                    map.put("ischecked", "true");
                                } else {
                                    map.put("ischecked", "false");
                                }
                            }
                            listOfLGs.set(j, map);
                        }
                        mapLegalGuardians.put(mapStudent.get("Student_Identifier"), listOfLGs);
                    }
                    // Only the created and all-students views are redrawn, because the not-created
                    // view has no guardian with a visible checkbox.
                    if (rbCreated.isChecked()) {
                        setData(listOfCreatedAccounts);
                    } else if (rbNone.isChecked()) {
                        setData(listOfAccounts);
                    }
                }
            }
        });
        // Clicking the student-name header sorts the shown list by Last_Name through sortListner.
        viewLayout.findViewById(R.id.tvstudentname).setOnClickListener(sortListner);
    }

    /**
     * Shows the branch row and wires branch selection only when at least one branch exists; with
     * none, classrooms are never filtered by branch.
     */
    private void setBranch() {
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {
                // With a single branch its name is filled in directly, since there is nothing to
                // choose.
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }
                // Picking a branch turns its name into a Branch_Identifier through the parallel
                // lists and narrows the classroom dropdown to that branch.
                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        String strBranch = spBranch.getText().toString();
                        if (listBranch.contains(strBranch)) {
                            setClassroomBranch(listOfBranch.get(listBranch.indexOf(strBranch)).get("Branch_Identifier"));
                        }
                    }
                });
                // Removes the watcher from an earlier call so repeated calls do not stack
                // listeners that each rebuild the classroom list.
                spBranch.removeTextChangedListener(branchWatcher);
                spBranch.addTextChangedListener(branchWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable s) {
                        // Clearing the branch text undoes the filter: the classroom lists are
                        // rebuilt from masterListOfClassroom and set on a new adapter.
                        if (s.toString().trim().length() == 0) {
                            listOfClassroom = new ArrayList<>(masterListOfClassroom);
                            listClassroom.clear();
                            for (HashMap<String, String> map : listOfClassroom) {
                                listClassroom.add(map.get("Classroom_Name"));
                            }
                            spnClassroom.setAdapter(spinnerAdap2(listClassroom));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds both parallel classroom lists for one branch, comparing Branch_Identifier without
     * case; for example, branch "2" over classrooms A(1), B(2), C(2) leaves names [B, C] at
     * indices 0 and 1.
     */
    private void setClassroomBranch(String strBranch) {
        listOfClassroom.clear();
        listClassroom.clear();
        for (HashMap<String, String> map : masterListOfClassroom) {
            if (strBranch.equalsIgnoreCase(map.get("Branch_Identifier"))) {
                listOfClassroom.add(map);
            }
        }
        for (HashMap<String, String> map : listOfClassroom) {
            listClassroom.add(map.get("Classroom_Name"));
        }
        // A fresh adapter is set so the dropdown offers the filtered names.
        spnClassroom.setAdapter(spinnerAdap2(listClassroom));
    }

    /**
     * Uses the cached classroom JSON when it parses to a non-empty array and fetches from the
     * server otherwise; a cache that is not valid JSON throws into the catch, so nothing is loaded
     * and no message is shown.
     */
    private void getClassroom() {
        listOfClassroom.clear();
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "classroom?school_id=" + pref.getSchoolId());

        try {
            JSONArray jsonArray = new JSONArray(pref.getClassroomCache());
            if (jsonArray.length() > 0) {
                fillClassroom(pref.getClassroomCache());
            } else {
                if (Utils.isNetworkAvailable(getActivity())) {
                    new ParseController(getActivity(), HttpMethod.GET, map, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            // The response is stored and ClassRoom is refreshed from pref before
                            // fillClassroom, because fillClassroom reads ClassRoom.listOfClassroom
                            // and not the response string.
                            pref.setClassroomCache(response);
                            ClassRoom.setClassroom(pref);
                            fillClassroom(response);
                        }

                        @Override
                        public void onFailed(String ex) {
                            displayErrorAlert(ex);
                        }
                    });
                } else {
                    // With no network and no usable cache the dropdown stays empty after the error
                    // is shown.
                    internetError();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The response argument is used only as error text; the classrooms come from
     * ClassRoom.listOfClassroom narrowed by SchoolBranch.filterBranch.
     */
    private void fillClassroom(String response) {
        try {
            masterListOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(ClassRoom.listOfClassroom));
            // A separate copy is taken so branch filtering, which clears listOfClassroom, cannot
            // empty the master list.
            listOfClassroom = new ArrayList<>(masterListOfClassroom);
            if (listOfClassroom.size() > 0) {
                setClassroom();
            }
        } catch (Exception e) {
            displayErrorAlert(response);
        }
    }

    /**
     * Fills the name list in the same order as listOfClassroom so the two stay index-aligned, then
     * wires classroom selection.
     */
    private void setClassroom() {
        listClassroom.clear();
        for (HashMap<String, String> map : listOfClassroom) {
            listClassroom.add(map.get("Classroom_Name"));
        }

        spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen text is found in the name list, and its index selects the map with
                // the same index; text that matches no classroom does nothing.
                int i = listClassroom.indexOf(spnClassroom.getText().toString());
                if (i > -1) {
                    String strClassroom = listOfClassroom.get(i).get("Classroom_Identifier");
                    // Both requests start together: getData builds the rows and getLGAccounts
                    // loads the login records that viewing and sending depend on.
                    getData(strClassroom);
                    getLGAccounts(strClassroom);
                }
            }
        });
    }

    /**
     * Clears the rows, the student lists, the selection and the radio state before the request, so
     * nothing from the previous classroom stays visible or selected while it loads.
     */
    private void getData(String strClassroom) {
        linearLayout.removeAllViews();
        listOfAccounts.clear();
        listOfNotCreatedAccounts.clear();
        listOfCreatedAccounts.clear();
        listSelectedPersons.clear();
        rbNone.setChecked(true);
        mapStudents.clear();
        Map<String, String> map = new HashMap<String, String>();
        // The classroom and school ids are added to the query string.
        map.put("url", Constant.URL + "school/gbook_account_status?school_id=" + pref.getSchoolId() + "&class_id=" + strClassroom);
        new ParseController(getActivity(), HttpMethod.GET, map, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                // The lists are cleared again when the response arrives so it is built on empty
                // lists; mapLegalGuardians is emptied only here.
                listOfAccounts.clear();
                listOfNotCreatedAccounts.clear();
                listOfCreatedAccounts.clear();
                mapLegalGuardians.clear();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // This local map shadows the mapStudents field, which is why the field
                            // is reached as GBookAccountStatus.this.mapStudents further down.
                            HashMap<String, String> mapStudents = new HashMap<>();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // getString and getJSONArray throw on any missing key, which sends the
                            // whole response to the catch and shows it as an error; students
                            // parsed before that point stay in the lists.
                            JSONArray jsonArrayLegalGuardians = jsonObject.getJSONArray("Legal_Guardians");
                            mapStudents.put("First_Name", jsonObject.getString("First_Name"));
                            mapStudents.put("Last_Name", jsonObject.getString("Last_Name"));
                            mapStudents.put("Middle_Name", jsonObject.getString("Middle_Name"));
                            mapStudents.put("Date_Of_Birth", jsonObject.getString("Date_Of_Birth"));
                            mapStudents.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
                            mapStudents.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
                            String fullname = jsonObject.getString("First_Name") + " " + getText(jsonObject.getString("Middle_Name")) + " " + jsonObject.getString("Last_Name");
                            ArrayList<HashMap<String, String>> listOfLegalGuardians = new ArrayList<>();
                            for (int j = 0; j < jsonArrayLegalGuardians.length(); j++) {
                                // This local map shadows the mapLegalGuardians field only inside
                                // the loop; the put after the loop reaches the field again.
                                HashMap<String, String> mapLegalGuardians = new HashMap<>();
                                JSONObject jsonObjectLG = jsonArrayLegalGuardians.getJSONObject(j);
                                mapLegalGuardians.put("Legal_Guardian_Identifier", jsonObjectLG.getString("Legal_Guardian_Identifier"));
                                mapLegalGuardians.put("Gbook_Account_Created", jsonObjectLG.getString("Gbook_Account_Created"));
                                mapLegalGuardians.put("Gbook_Account_Created_Datetime", jsonObjectLG.getString("Gbook_Account_Created_Datetime"));
                                mapLegalGuardians.put("Legal_Guardian_Email", jsonObjectLG.getString("Legal_Guardian_Email"));
                                mapLegalGuardians.put("Guardian_First_Name", jsonObjectLG.getString("Guardian_First_Name"));
                                mapLegalGuardians.put("Guardian_Last_Name", jsonObjectLG.getString("Guardian_Last_Name"));
                                mapLegalGuardians.put("Guardian_Middle_Name", jsonObjectLG.getString("Guardian_Middle_Name"));
                                // Person_Identifier is read with optString, so a guardian without
                                // one gets an empty string instead of failing the parse.
                                mapLegalGuardians.put("Person_Identifier", jsonObjectLG.optString("Person_Identifier"));
                                mapLegalGuardians.put("Student_Identifier", mapStudents.get("Student_Identifier"));
                                // Every guardian starts unchecked after a load.
                                mapLegalGuardians.put("ischecked", "false");
                                listOfLegalGuardians.add(mapLegalGuardians);
                            }
                            // Records the student's full name for the bulk messages, keyed like
                            // mapLegalGuardians.
                            GBookAccountStatus.this.mapStudents.put(mapStudents.get("Student_Identifier"), fullname);
                            mapLegalGuardians.put(mapStudents.get("Student_Identifier"), listOfLegalGuardians);
                            listOfAccounts.add(mapStudents);

                        }
                        // Runs once all guardians are known, because the split counts each
                        // student's guardian list.
                        setCreatedNot();
                    } else {
                        // An empty array shows a message and leaves the lists empty, so no rows
                        // are drawn.
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                    // A new load always shows every student, matching the rbNone state set before
                    // the request.
                    if (listOfAccounts.size() > 0) {
                        list = new ArrayList<>(listOfAccounts);
                        setData(listOfAccounts);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    displayErrorAlert(response);
                }
            }

            @Override
            public void onFailed(String ex) {
                displayErrorAlert(ex);
            }
        });
    }

    /**
     * Loads the login records (user name, password, phone) of the classroom's guardians;
     * sendLoginDetails and the local viewLoginDetails find a guardian here by Person_Identifier.
     */
    private void getLGAccounts(String strClassroom) {
        listOfLGAccounts.clear();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "student_legal_accounts?class_id=" + strClassroom);
        new ParseController(getActivity(), HttpMethod.GET, map, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                listOfLGAccounts.clear();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject object = jsonArray.getJSONObject(i);
                            // getString throws on a missing field, which stops the loop; records
                            // added before that point remain in the list.
                            map.put("User_Identifier", object.getString("User_Identifier"));
                            map.put("User_Name", object.getString("User_Name"));
                            map.put("Password", object.getString("Password"));
                            map.put("Person_Identifier", object.getString("Person_Identifier"));
                            map.put("First_Name", object.getString("First_Name"));
                            map.put("Middle_Name", object.getString("Middle_Name"));
                            map.put("Last_Name", object.getString("Last_Name"));
                            map.put("Mobile_Phone_Number_1", object.getString("Mobile_Phone_Number_1"));
                            listOfLGAccounts.add(map);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    displayErrorAlert(response);
                }
            }

            @Override
            public void onFailed(String ex) {
                displayErrorAlert(ex);
            }
        });
    }

    /**
     * Writes a "created/total" status into each student map and files the student by whether the
     * count is above zero; for example, three guardians with one "1" gives "1/3" and the created
     * list, while no guardians gives "0/0" and the not-created list.
     */
    private void setCreatedNot() {
        for (int i = 0; i < listOfAccounts.size(); i++) {
            HashMap<String, String> mapStudents = listOfAccounts.get(i);
            // Expects every student of listOfAccounts to have an entry in mapLegalGuardians, which
            // getData guarantees by putting one for each student.
            ArrayList<HashMap<String, String>> list = mapLegalGuardians.get(mapStudents.get("Student_Identifier"));
            int count = 0;
            for (HashMap<String, String> map : list) {
                if (map.get("Gbook_Account_Created").equalsIgnoreCase("1"))
                    count++;
            }
            mapStudents.put("gBook_Status", count + "/" + list.size());
            if (count > 0) {
                listOfCreatedAccounts.add(mapStudents);
            } else {
                listOfNotCreatedAccounts.add(mapStudents);
            }
            listOfAccounts.set(i, mapStudents);
        }
    }

    /**
     * Rebuilds every student row from the given list; the parameter shadows the list field, so
     * callers pass whichever list they want shown.
     */
    private void setData(final ArrayList<HashMap<String, String>> list) {
        linearLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < list.size(); i++) {
            final View view = inflater.inflate(R.layout.rowgbookaccountstatus, linearLayout, false);
            // The tag is the row's position in the list passed in.
            view.setTag(i);
            final HashMap<String, String> mapStudents = list.get(i);
            TextView tvStudent = (TextView) view.findViewById(R.id.tvstudent);
            TextView tvGbookstatus = (TextView) view.findViewById(R.id.tvgbookstatus);
            LinearLayout llayout = (LinearLayout) view.findViewById(R.id.llayout);
            final LinearLayout llmain = (LinearLayout) view.findViewById(R.id.llmain);
            final ImageView imgCollapse = (ImageView) view.findViewById(R.id.imgcollapse);
            CheckBox chkBox = (CheckBox) view.findViewById(R.id.chkbox);
            // Shows the name as "Last, First Middle", with the middle name passed through getText.
            tvStudent.setText(mapStudents.get("Last_Name") + ", " + mapStudents.get("First_Name") + " " + getText(mapStudents.get("Middle_Name")));
            tvGbookstatus.setText(getTextDesk(mapStudents.get("gBook_Status")));
            // Fills the guardian rows under this student; chkBox is this student's own checkbox,
            // which setLGData may hide.
            setLGData(mapStudents, llayout, chkBox);
            // Toggles the guardian area with an animation and swaps the arrow icon to match the
            // new state.
            imgCollapse.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (llmain.getVisibility() == View.VISIBLE) {
                        Utils.animateViewUp(llmain);
                        imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                    } else {
                        Utils.animateViewDown(llmain);
                        imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
                    }
                }
            });
            linearLayout.addView(view);
        }
    }

    /**
     * Draws one row per guardian of a student from the maps in mapLegalGuardians, so each checkbox
     * reads and writes the shared "ischecked" value.
     */
    private void setLGData(final HashMap<String, String> mapStudents, LinearLayout llayout, final CheckBox chkBox) {
        llayout.removeAllViews();
        final ArrayList<HashMap<String, String>> listOfLG = mapLegalGuardians.get(mapStudents.get("Student_Identifier"));
        if (listOfLG != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < listOfLG.size(); i++) {
                HashMap<String, String> map = listOfLG.get(i);
                final View view = inflater.inflate(R.layout.rowgbookstatusdialog, llayout, false);
                // The tag holds the guardian's index in listOfLG, which the click listeners use to
                // find its map again.
                view.setTag(i);
                TextView tvName = (TextView) view.findViewById(R.id.tvlgname);
                TextView tvMail = (TextView) view.findViewById(R.id.tvemail);
                ImageView imgGbook = (ImageView) view.findViewById(R.id.tvgbookstatus);
                final CheckBox chk = (CheckBox) view.findViewById(R.id.chkbox);
                final Button btnView = (Button) view.findViewById(R.id.btnview);
                btnView.setTag(i);
                tvName.setText(map.get("Guardian_Last_Name") + " " + map.get("Guardian_First_Name") + " " + getText(map.get("Guardian_Middle_Name")));
                tvMail.setText(map.get("Legal_Guardian_Email"));
                // The exact string "1" reveals the status icon, the view button and the checkbox;
                // any other value hides the student-level chkBox, so it is left visible only when
                // every guardian so far had an account.
                if (map.get("Gbook_Account_Created").equals("1")) {
                    imgGbook.setVisibility(View.VISIBLE);
                    btnView.setVisibility(View.VISIBLE);
                    chk.setVisibility(View.VISIBLE);
                } else {
                    chkBox.setVisibility(View.GONE);
                }
                // The checkbox is set from the stored flag, so a redraw keeps earlier choices.
                if (getText(map.get("ischecked")).equalsIgnoreCase("true")) {
                    chk.setChecked(true);
                } else {
                    chk.setChecked(false);
                }
                // Writes the new check state into the guardian's shared map; unchecking also
                // clears chkAll so it no longer shows everything as selected.
                chk.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) view.getTag();
                        HashMap<String, String> map = listOfLG.get(position);
                        if (chk.isChecked()) {
                            map.put("ischecked", "true");
                        } else {
                            map.put("ischecked", "false");
                            chkAll.setChecked(false);
                        }
                        listOfLG.set(position, map);
                        mapLegalGuardians.put(mapStudents.get("Student_Identifier"), listOfLG);
                    }
                });
                // A guardian with Gbook_Account_Created "0" opens the account-creation screen with
                // the guardian and student maps; any other value opens the reset screen with the
                // guardian's e-mail, each behind its own permission.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) view.getTag();
                        HashMap<String, String> map = listOfLG.get(position);
                        if (map.get("Gbook_Account_Created").equals("0")) {
                            if (pref.getPERMISSION_GBOOKACCOUNT()) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("map", map);
                                bundle.putSerializable("studentMap", mapStudents);
                                Fragment fragment = new GBookAccountFragment();
                                fragment.setArguments(bundle);
                                mCommitCallback.onFragmentCommit(fragment, true);
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                            }
                        } else {
                            if (pref.getPERMISSION_UPDATEOTHERUSERPROFILE()) {
                                String strEmail = map.get("Legal_Guardian_Email");
                                Bundle bundle = new Bundle();
                                bundle.putString("LGEmail", strEmail);
                                Fragment fragment = new ResetOtherUserFragment();
                                fragment.setArguments(bundle);
                                mCommitCallback.onFragmentCommit(fragment, true);
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                            }
                        }
                    }
                });
                // With a Person_Identifier the login record is looked up in listOfLGAccounts; with
                // an empty one the profile is fetched from the server by the guardian's e-mail
                // instead.
                btnView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) btnView.getTag();
                        String strLGEmail = listOfLG.get(position).get("Legal_Guardian_Email");
                        String strStudentID = listOfLG.get(position).get("Student_Identifier");
                        String strPersonID = listOfLG.get(position).get("Person_Identifier");
                        String strLGID = listOfLG.get(position).get("Legal_Guardian_Identifier");
                        if (pref.getPERMISSION_RESENDLGLOGIN()) {
                            // getText is applied before trim, so a missing value counts as empty
                            // and takes the e-mail path.
                            if (getText(strPersonID).trim().length() > 0) {
                                viewLoginDetails(strPersonID, strLGID, strStudentID);
                            } else {
                                viewLoginDetails(strLGEmail, strStudentID);
                            }
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        }
                    }
                });
                llayout.addView(view);
            }
        }
    }

    /**
     * Shows the login record of the first entry in listOfLGAccounts whose Person_Identifier
     * matches, ignoring case; with no match nothing opens and no message is shown.
     */
    private void viewLoginDetails(String strPersonID, final String strLGID, final String strStudentID) {
        for (int i = 0; i < listOfLGAccounts.size(); i++) {
            HashMap<String, String> map = listOfLGAccounts.get(i);
            if (strPersonID.equalsIgnoreCase(map.get("Person_Identifier"))) {
                final String strUserName = getText(map.get("User_Name"));
                final String strPassword = getText(map.get("Password"));
                String strFirstName = getText(map.get("First_Name"));
                String strMiddleName = getText(map.get("Middle_Name"));
                String strLastName = getText(map.get("Last_Name"));
                final Dialog dialog = new Dialog(getActivity());
                // requestFeature has to be called before setContentView on a Dialog, so this order
                // cannot be swapped.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.studentgroupinfodialog);
                Button btnviewMsg = (Button) dialog.findViewById(R.id.btnviewmessage);
                btnviewMsg.setText(getString(R.string.details));
                final TextView tvName = (TextView) dialog.findViewById(R.id.tv1);
                final TextView tvUName = (TextView) dialog.findViewById(R.id.tv2);
                final TextView tvPwd = (TextView) dialog.findViewById(R.id.tv3);
                final Button btnClose = (Button) dialog.findViewById(R.id.btnclose);
                final Button btnSend = (Button) dialog.findViewById(R.id.btnsend);
                btnSend.setVisibility(View.VISIBLE);
                tvName.setText(getString(R.string.name) + ": " + strFirstName + " " + strMiddleName + " " + strLastName);
                tvUName.setText(getString(R.string.setup_user_name) + ": " + strUserName);
                tvPwd.setText(getString(R.string.password) + ": " + strPassword);
                btnClose.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Sending from this dialog marks this guardian as checked and then sends the short
                // message for every checked guardian, including any checked earlier in the list.
                btnSend.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ArrayList<HashMap<String, String>> listOfLG = mapLegalGuardians.get(strStudentID);
                        if (listOfLG != null) {
                            for (int i = 0; i < listOfLG.size(); i++) {
                                HashMap<String, String> map = listOfLG.get(i);
                                if (strLGID.equalsIgnoreCase(map.get("Legal_Guardian_Identifier"))) {
                                    map.put("ischecked", "true");
                                    listOfLG.set(i, map);
                                    break;
                                }
                            }
                            sendLoginDetails(false);
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Stops after the first matching record so only one dialog opens.
                break;
            }

        }
    }

    /**
     * Fetches the profile by user name, using the guardian's e-mail; Uri.encode escapes characters
     * such as @ and + so the query string stays intact.
     */
    private void viewLoginDetails(String strLgEmail, final String strStudentID) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "user/profile?user_name=" + Uri.encode(strLgEmail));

        new ParseController(getActivity(), HttpMethod.GET, map, true, getString(R.string.loading), new AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    final String strUserName = getText(object.getString("User_Name"));
                    final String strPassword = getText(object.getString("Pssword"));
                    String strFirstName = getText(object.getString("First_Name"));
                    String strMiddleName = getText(object.getString("Middle_Name"));
                    String strLastName = getText(object.getString("Last_Name"));
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.studentgroupinfodialog);
                    Button btnviewMsg = (Button) dialog.findViewById(R.id.btnviewmessage);
                    btnviewMsg.setText(getString(R.string.details));
                    final TextView tvName = (TextView) dialog.findViewById(R.id.tv1);
                    final TextView tvUName = (TextView) dialog.findViewById(R.id.tv2);
                    final TextView tvPwd = (TextView) dialog.findViewById(R.id.tv3);
                    final Button btnClose = (Button) dialog.findViewById(R.id.btnclose);
                    final Button btnSend = (Button) dialog.findViewById(R.id.btnsend);
                    btnSend.setVisibility(View.VISIBLE);
                    tvName.setText(getString(R.string.name) + ": " + strFirstName + " " + strMiddleName + " " + strLastName);
                    tvUName.setText(getString(R.string.setup_user_name) + ": " + strUserName);
                    tvPwd.setText(getString(R.string.password) + ": " + strPassword);
                    btnClose.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // The message is built from the dialog's label texts, so each line carries its
                    // label prefix such as the name and password labels.
                    btnSend.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            sendLoginDetails(tvName.getText().toString(), tvUName.getText().toString(), tvPwd.getText().toString(), strStudentID);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                } catch (Exception e) {
                    // A response that is not an object with all the read keys is shown as an
                    // error, and no dialog opens.
                    displayErrorAlert(response);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String ex) {
                displayErrorAlert(ex);
            }
        });
    }

    /**
     * Builds one send_message request with an entry for each checked guardian across all students;
     * a checked guardian with no matching record in listOfLGAccounts is skipped without a message.
     */
    private void sendLoginDetails(boolean isbulk) {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject object = new JSONObject();
            for (String strStudentID : mapLegalGuardians.keySet()) {
                ArrayList<HashMap<String, String>> listOfLegalGuardians = mapLegalGuardians.get(strStudentID);
                for (int i = 0; i < listOfLegalGuardians.size(); i++) {
                    HashMap<String, String> map = listOfLegalGuardians.get(i);
                    // getText is applied before the compare, so a missing flag counts as
                    // unchecked.
                    String ischecked = getText(map.get("ischecked"));
                    if (ischecked.equalsIgnoreCase("true")) {
                        // Only the first matching account of a checked guardian is used.
                        for (HashMap<String, String> mapLg : listOfLGAccounts) {
                            if (map.get("Person_Identifier").equalsIgnoreCase(mapLg.get("Person_Identifier"))) {
                                JSONObject object2 = new JSONObject();
                                String strUserName = getText(mapLg.get("User_Name"));
                                String strPassword = getText(mapLg.get("Password"));
                                String strName = getText(mapLg.get("First_Name")) + " " + getText(mapLg.get("Middle_Name")) + " " + getText(mapLg.get("Last_Name"));
                                // Integer.valueOf throws NumberFormatException on a non-numeric
                                // identifier; the outer catch only prints it, so nothing is sent
                                // and the user sees no message.
                                object2.put("Legal_Guardian_Identifier", Integer.valueOf(map.get("Legal_Guardian_Identifier")));
                                object2.put("Student_Identifier", Integer.valueOf(strStudentID));
                                // The short mode puts the same text in both the e-mail and SMS
                                // fields; Charge and Message_Type sit on the outer object and are
                                // rewritten for each entry, but isbulk is fixed for the call, so
                                // every entry writes the same values.
                                if (!isbulk) {
                                    String empty = "";
                                    // One school gets its own download link.
                                    if(pref.getSchoolId().equalsIgnoreCase("17142")){
                                        empty = "Parent Name: " + strName + "\n" +
                                                "Username: " + strUserName + "\n" +
                                                "Password: " + strPassword + "\n" +
                                                "Click on this link to download gBook: http://app-download.example/school-app";
                                    }else{
                                        empty = "Parent Name: " + strName + "\n" +
                                                "Username: " + strUserName + "\n" +
                                                "Password: " + strPassword + "\n" +
                                                "Click on this link to download gBook: https://app-download.example/gbook";
                                    }
                                    object2.put("Email_Message", empty);
                                    object2.put("SMS_Message", empty);
                                    object.put("Charge", 1);
                                    object.put("Message_Type", "School_Notification");
                                } else {
                                    String strEmail = "";
                                    String strMsg = "";
                                    // The same school id test as above chooses that school's own
                                    // welcome texts in bulk mode.
                                    if(pref.getSchoolId().equalsIgnoreCase("17142")){
                                        strEmail = "Dear Parent/Guardian, welcome to the Greenfield Learning Academy mobile " +
                                                "application powered by InfoView.This application gives you access to " +
                                                "the academic records of "+ mapStudents.get(strStudentID)+" at " +
                                                "" + pref.getSchoolName() + " anywhere anytime via your mobile device. " +
                                                "This application is free to download and it also provides you real-time messages from " + pref.getSchoolName() + " " +
                                                "regarding your child/ward’s performance on a daily basis. " +
                                                "Click on this link http://app-download.example/school-app to dowload the FREE app " +
                                                " Your username is: " + strUserName + " Your password is: " + strPassword + " " +
                                                "" +
                                                " Enjoy, from the " + pref.getSchoolName() + " and InfoView team.";
                                        strMsg = "Dear Parent/Guardian, welcome to the Greenfield Learning Academy mobile application. " +
                                                "This application gives you access to the academic records of "+ mapStudents.get(strStudentID)+" at " + pref.getSchoolName() + ". " +
                                                "Enjoy this free app. " +
                                                "Your username is: " + strUserName + " and your password is: " + strPassword + " Click on this link http://app-download.example/school-app to download the FREE app";

                                    }else{
                                        strEmail = "Welcome " + strName + ", to InfoView gBook mobile application. This application will allow you to access "+ mapStudents.get(strStudentID)+" academic records at " + pref.getSchoolName() + " anywhere anytime via your mobile device." +
                                                " This application is free to download and it also provides you real-time messages from " + pref.getSchoolName() + " " +
                                                "regarding your child’s performance on a daily basis. " +
                                                "Click on this link https://app-download.example/gbook to dowload the FREE app " +
                                                " Your username is: " + strUserName + " Your password is: " + strPassword + " " +
                                                "" +
                                                " Enjoy, from InfoView SIMS and InfoView gBook team.";
                                        strMsg = "Welcome " + strName + ", to InfoView gBook mobile application. This application will allow you to access "+ mapStudents.get(strStudentID)+" academic records at " + pref.getSchoolName() + ". " +
                                                "Enjoy this free app. " +
                                                "Your username is: " + strUserName + " and your password is: " + strPassword + " Click on this link https://app-download.example/gbook to download the FREE app";
                                    }

                                    // Bulk mode sends a long e-mail and a shorter SMS, with Charge
                                    // 0 and the "New User" type.
                                    object2.put("Email_Message", strEmail);
                                    object2.put("SMS_Message", strMsg);
                                    object.put("Charge", 0);
                                    object.put("Message_Type", "New User");
                                }
                                // The SMS destination is an array holding the single phone number
                                // from the login record.
                                JSONArray jsonArraymob = new JSONArray();
                                jsonArraymob.put(mapLg.get("Mobile_Phone_Number_1"));
                                object2.put("Destination_Address_SMS", jsonArraymob);
                                object2.put("Destination_Address_Email", map.get("Legal_Guardian_Email"));
                                // Only one entry is added per guardian, because the loop breaks
                                // after the first match.
                                jsonArray.put(object2);
                                break;
                            }
                        }
                    }
                }
            }
            // With no entry built, whether nothing was checked or nothing matched, the user is
            // told to select a student and no request is made.
            if (jsonArray.length() > 0) {
                object.put("Message_Array", jsonArray);
                // The school id is parsed to a number, so a non-numeric id throws into the catch
                // and nothing is sent.
                object.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                object.put("Email_Indicator", 1);
                object.put("SMS_Indicator", 1);
                object.put("Created_By", pref.getName());

                Map<String, String> map = new HashMap<String, String>();
                map.put("url", Constant.URL + "school/send_message");
                map.put("body", object.toString());
                new ParseController(getActivity(), HttpMethod.POST, map, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        // After a successful send every check is cleared and the rows are redrawn.
                        displaySuccessAlert(response);
                        reset();
                    }

                    @Override
                    public void onFailed(String ex) {
                        displayErrorAlert(ex);
                    }
                });
            } else {
                Utils.showToast(getActivity(), getString(R.string.select_onestudent));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets every guardian's flag back to "false" and redraws the list that matches the checked
     * radio button; chkAll keeps its state, and the source list is drawn, so any header sort order
     * is dropped.
     */
    private void reset() {
        for (String strStudentID : mapLegalGuardians.keySet()) {
            ArrayList<HashMap<String, String>> listOfLegalGuardians = mapLegalGuardians.get(strStudentID);
            for (int i = 0; i < listOfLegalGuardians.size(); i++) {
                HashMap<String, String> map = listOfLegalGuardians.get(i);
                map.put("ischecked", "false");

            }
            mapLegalGuardians.put(strStudentID, listOfLegalGuardians);
        }
        if (rbCreated.isChecked()) {
            setData(listOfCreatedAccounts);
        } else if (rbNotCreated.isChecked()) {
            setData(listOfNotCreatedAccounts);
        } else {
            setData(listOfAccounts);
        }

    }

    /**
     * Sends a student-scope notification for one student, used by the profile dialog; unlike the
     * other send it checks the network first and reports the result from the response instead of
     * resetting the checks.
     */
    private void sendLoginDetails(String strName, String strUName, String strPwd, String strStudentID) {
        if (Utils.isNetworkAvailable(getActivity())) {
            try {
                String pass = strName + "\n" +
                        strUName + "\n" +
                        strPwd + "\n" +
                        "Click on this link to download gBook: https://app-download.example/gbook";
                JSONObject object = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                // The student id goes in as a one-element numeric array; a non-numeric id throws
                // into the catch and nothing is sent.
                jsonArray.put(Integer.valueOf(strStudentID));
                object.put("Notification_Type", "Parent Login Details");
                object.put("Notification_Message", pass);
                object.put("Created_By", pref.getName());
                object.put("school_id", Integer.parseInt(pref.getSchoolId()));
                object.put("Student_Identifier", jsonArray);
                object.put("Notification_Scope", "student");
                object.put("Email_Indicator", 1);
                object.put("SMS_Indicator", 1);

                Map<String, String> map = new HashMap<String, String>();
                map.put("url", Constant.URL + "school_notification/lg");
                map.put("body", object.toString());
                new ParseController(getActivity(), HttpMethod.POST, map, true, getString(R.string.loading), new AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // A response with a "status" field is shown as a toast; any other JSON
                            // object is shown whole in an alert.
                            if (object.has("status")) {
                                Utils.showToast(getActivity(), object.optString("status"));
                            } else {
                                Utils.showAlert(getActivity(), "Error", object.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String ex) {
                        displayErrorAlert(ex);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            internetError();
        }
    }


    /**
     * Sorts the list copy on the key chosen by the clicked header and redraws it; a null or empty
     * list returns early without flipping asc_desc.
     */
    private OnClickListener sortListner = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (list != null) {
                if (list.size() == 0) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.tvstudentname:
                        sortStringData("Last_Name");
                        break;
                    case R.id.tvemail:
                        sortStringData("Legal_Guardian_Email");
                        break;
                    case R.id.tvgbookstatus:
                        sortNumber("Gbook_Account_Created");
                        break;

                }
                // The direction flips after sorting, so the first click passes true and the next
                // one false.
                asc_desc = !asc_desc;
                // Only the sorted copy is drawn; the radio buttons and reset later draw the source
                // lists in their original order.
                setData(list);
            }
        }

    };

    /**
     * Compares values as numbers after convertNullToZerp; Double.valueOf throws
     * NumberFormatException on any value that is not numeric text.
     */
    private void sortNumber(final String strField) {

        Collections.sort(list, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                return Utils.sortDouble(Double.valueOf(convertNullToZerp(map1.get(strField))),
                        Double.valueOf(convertNullToZerp(map2.get(strField))), asc_desc);
            }
        });
    }

    /**
     * Compares the raw string values of the field through Utils.sortString in the current
     * direction.
     */
    private void sortStringData(final String strField) {
        Collections.sort(list, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> arg0,
                               HashMap<String, String> arg1) {

                return Utils.sortString(arg0.get(strField),
                        arg1.get(strField), asc_desc);
            }
        });
    }

}
