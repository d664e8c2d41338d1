/*
 * Records student pick-ups and drop-offs through three panels that take turns on screen: choose a
 * student, choose a responsible person, then tick students and submit. A student is reached by a
 * classroom dropdown, by a name search over the cached student list, or by a QR scan whose result
 * comes back through onActivityResult. Every path ends in getLegalGuardian, which sets
 * legalGuardainID and leads to getResponsiblePerson. Picking a responsible person sets
 * responsibleID, studentID and strType, then starts the fetch of the guardian's students and the
 * fetch of today's pending log entries. Ticks, temperatures and comments live in the maps of
 * listOfLegalGuardianStudents, and sendData turns those maps into a log POST, reconciliation PUTs
 * and medical-history POSTs.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.CommentClassFragmentFragment;
import com.telvavan.infoviewsims.dialog.ScanResponsiblePersonQRCode;
import com.telvavan.infoviewsims.dialog.ScanStudentQRCode;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickUpDropOff extends BaseFragment {
    private UserPreference pref;
    private LinearLayout llayout, llayoutPickupStudent, llayoutResPerson;
    private RelativeLayout relBranch, relType, relStudent, relClassroom;
    private View layoutChooseStudent, layoutResponsiblePerson, layoutPickUpDropStudent;
    /**
     * Classrooms currently offered in the classroom dropdown. This is either all of
     * masterListOfClassroom or the part of it that belongs to the chosen branch.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<HashMap<String, String>>();
    /**
     * Students parsed by getStudent from Student.distinctStudentJSONArray. searchStudent matches
     * against this list by name, and setStudent and isFound read it as well.
     */
    private ArrayList<HashMap<String, String>> listOfStudents = new ArrayList<HashMap<String, String>>();
    /**
     * Students of the picked classroom. Each entry sits at the same index as its display name in
     * listClassStudents.
     */
    private ArrayList<HashMap<String, String>> listOfClassStudents = new ArrayList<HashMap<String, String>>();
    /**
     * Guardians returned by the most recent guardian lookup. The list is cleared at the start of
     * each getLegalGuardian call.
     */
    private ArrayList<HashMap<String, String>> listOfLegalGuardians = new ArrayList<HashMap<String, String>>();
    /**
     * Holds classroom names at the same indexes as the maps in listOfClassroom, so indexOf on a
     * picked name finds that classroom's map. listClassStudents pairs with listOfClassStudents in
     * the same way.
     */
    private List<String> listClassroom = new ArrayList<String>();
    private List<String> listClassStudents = new ArrayList<String>();
    private AutoCompleteTextView spnStudents, spnClassroom, spBranch, spnType;
    /**
     * strPickUpType is the pickup_type array without its last entry. Its first entry is the toast
     * text shown when submit is pressed with no valid type.
     */
    private String[] strClass, strStudent, strPickUpType, strGender;
    private List<String> listType = new ArrayList<String>();
    private EditText edtSearch;
    /**
     * legalGuardainID must be set before getResponsiblePerson and getStudentByLegalGuardian run,
     * because both build their URLs from it. studentID is the student tied to the chosen
     * responsible record, and 0 leaves every row editable. responsibleID is reset to 0 on each
     * responsible lookup. studentTag is the row index whose comment dialog is open.
     */
    private int legalGuardainID = 0, studentID = 0, responsibleID = 0, studentTag = 0;
    /**
     * Every classroom left after the branch filter. It is kept unchanged so that a branch pick or
     * a cleared branch can rebuild listOfClassroom from it.
     */
    private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<HashMap<String, String>>();
    /**
     * Copies of the SchoolBranch static lists. Branch names in listBranch sit at the same index as
     * their maps in listOfBranch.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * Student_Identifier strings of today's log entries with status Pending for the chosen
     * responsible record. They mark rows with the pending icon, and on Pick Up they send those
     * students to reconciliation.
     */
    private List<String> listPendingStudents = new ArrayList<String>();
    private ArrayList<HashMap<String, String>> listOfResponsiblePerson = new ArrayList<HashMap<String, String>>();
    /**
     * Students of the current guardian in this school, one map per row. Each map carries
     * isSelected as "true" or "false" and may gain Temperature, Details and Classroom_Name keys.
     */
    private ArrayList<HashMap<String, String>> listOfLegalGuardianStudents = new ArrayList<HashMap<String, String>>();
    /**
     * strType is the type of the chosen responsible record. scanStudentID and scanStudentTemp come
     * from the last student scan and are used to prefill the temperature of the matching row.
     */
    private String strType = "", scanStudentTemp = "", scanStudentID = "";
    private DatabaseHelper dbHelper;
    /**
     * Holds the guardian picker while it is open. getResponsiblePerson dismisses it once at least
     * one responsible person is found.
     */
    private Dialog dialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pickup_dropoff, container, false);

        pref = new UserPreference(getActivity());
        dbHelper = new DatabaseHelper(getActivity());


        setTitle(getString(R.string.pickup_dropoff));
        // initUI must run first, because setClassroom below sets an adapter and a listener on
        // spnClassroom, which initUI looks up.
        initUI(rootView);

        // Both calls fill lists from in-memory static data without any network request.
        setClassroom();
        getStudent();

        return rootView;
    }

    private void initUI(View rootView) {
        relBranch = (RelativeLayout) rootView.findViewById(R.id.relbranch);
        relClassroom = (RelativeLayout) rootView.findViewById(R.id.relclassroom);
        relStudent = (RelativeLayout) rootView.findViewById(R.id.relstudent);
        relType = (RelativeLayout) rootView.findViewById(R.id.reltype);
        spBranch = (AutoCompleteTextView) rootView.findViewById(R.id.spbranch);
        spnClassroom = (AutoCompleteTextView) rootView.findViewById(R.id.spclassroom);
        spnStudents = (AutoCompleteTextView) rootView.findViewById(R.id.spstudent);
        spnType = (AutoCompleteTextView) rootView.findViewById(R.id.sptype);
        Button btnScanStudent = (Button) rootView.findViewById(R.id.tvscanstudent);
        Button btnScanResPerson = (Button) rootView.findViewById(R.id.tvscanresperson);
        btnScanStudent.setVisibility(View.VISIBLE);
        btnScanResPerson.setVisibility(View.VISIBLE);

        ImageView imgType = (ImageView) rootView.findViewById(R.id.imgtype);
        ImageView imgStudent = (ImageView) rootView.findViewById(R.id.imgstudent);
        ImageView imgClassroom = (ImageView) rootView.findViewById(R.id.imgclassroom);
        ImageView imgBranch = (ImageView) rootView.findViewById(R.id.imgbranch);
        // The lists passed here are only cleared and refilled, never reassigned, so these same
        // list objects stay in use for as long as the fragment view exists.
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spnClassroom, imgClassroom, listClassroom);
        setDropdownFilter(spnStudents, imgStudent, listClassStudents);
        edtSearch = (EditText) rootView.findViewById(R.id.edtsearch);
        llayout = (LinearLayout) rootView.findViewById(R.id.llayout);
        llayoutResPerson = (LinearLayout) rootView.findViewById(R.id.llayoutresperson);
        llayoutPickupStudent = (LinearLayout) rootView.findViewById(R.id.llayoutpickupstudent);
        layoutChooseStudent = rootView.findViewById(R.id.layout_choosestudent);
        layoutResponsiblePerson = rootView.findViewById(R.id.layout_selectresponsible_person);
        layoutPickUpDropStudent = rootView.findViewById(R.id.layout_pickup_dropoff_student);
        strClass = getResources().getStringArray(R.array.classroom);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strGender = getResources().getStringArray(R.array.genders);
        String[] type = getResources().getStringArray(R.array.pickup_type);
        // Copies every entry except the last. For an array [e0, e1, e2, e3], strPickUpType becomes
        // [e0, e1, e2].
        strPickUpType = new String[type.length - 1];
        for (int i = 0; i < type.length - 1; i++) {
            strPickUpType[i] = type[i];
        }

        List<String> list1 = Arrays.asList(strPickUpType);
        listType = new ArrayList<String>(list1);
        // Also drops the first entry, so in the same example listType is [e1, e2]. The submit
        // check accepts only these entries, while e0 serves as the toast text.
        listType.remove(0);
        ArrayList<String> type2 = new ArrayList<String>(listType);
        // The adapter gets its own copy of listType.
        spnType.setAdapter(spinnerAdap2(type2));

        setDropdownFilter(spnType, imgType, listType);


        // Both scan dialogs target this fragment. The student scan uses request code 12, which
        // onActivityResult handles.
        btnScanResPerson.setOnClickListener(v -> displayResponsibleScan());

        btnScanStudent.setOnClickListener(v -> displayStudentScan());

        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit rebuilds the search results from scratch.
                searchStudent(s.toString());
            }
        });

        rootView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Counts the ticked rows; only the isSelected value stored in each map is read.
                int count = 0;
                for (Iterator iterator = listOfLegalGuardianStudents.iterator(); iterator.hasNext(); ) {

                    HashMap<String, String> map = (HashMap<String, String>) iterator.next();
                    if (map.get("isSelected").equalsIgnoreCase("true")) {
                        count++;
                    }
                }

                // The type text must equal an entry of listType exactly, because indexOf is
                // case-sensitive. The type is checked first, then that at least one student is
                // ticked, and only then does sendData run.
                if (listType.indexOf(spnType.getText().toString()) <= -1) {
                    Utils.showToast(getActivity(), strPickUpType[0]);
                } else if (count == 0) {
                    Utils.showToast(getActivity(), getString(R.string.select_onestudent));
                } else {
                    sendData();
                }


            }
        });

        //Selection Fragment Back Button
        rootView.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns from the responsible-person panel to the student-choice panel.
                layoutResponsiblePerson.setVisibility(View.GONE);
                layoutChooseStudent.setVisibility(View.VISIBLE);
            }
        });

        //Responsible Person Fregment Back Button
        rootView.findViewById(R.id.imgback2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns from the student panel to the responsible-person panel.
                layoutResponsiblePerson.setVisibility(View.VISIBLE);
                layoutPickUpDropStudent.setVisibility(View.GONE);
            }
        });

        if (listOfBranch.size() > 0) {
            // The branch row appears only when at least one branch exists.
            relBranch.setVisibility(View.VISIBLE);
        }
        spBranch.setAdapter(spinnerAdap2(listBranch));
        //Preselect the branch when it is the only one
        if (listBranch.size() == 1) {
            // setText does not fire the item-click listener, and the text watcher below is not
            // registered yet. The classroom dropdown therefore keeps the unfiltered list that
            // setClassroom builds after initUI.
            spBranch.setText(listBranch.get(0));
        }

        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String strBranch = spBranch.getText().toString();
                // The picked name's index in listBranch finds its map in listOfBranch, because the
                // two lists are aligned.
                HashMap<String, String> map = listOfBranch.get(listBranch.indexOf(strBranch));
                String strBranchID = map.get("Branch_Identifier");

                if (listBranch.contains(strBranch)) {
                    //Reset classroom text and adapter to the selected branch
                    spnClassroom.setText("");
                    listOfClassroom.clear();
                    listClassroom.clear();
                    // Keeps only the classrooms whose Branch_Identifier equals the branch id,
                    // ignoring case. listOfClassroom and listClassroom are rebuilt together so
                    // that their indexes still line up.
                    for (HashMap<String, String> obj : masterListOfClassroom) {
                        if (strBranchID.equalsIgnoreCase(obj.get("Branch_Identifier"))) {
                            listOfClassroom.add(obj);
                        }
                    }

                    for (int i = 0; i < listOfClassroom.size(); i++) {
                        HashMap<String, String> hash = listOfClassroom.get(i);
                        String ccroomName = hash.get("Classroom_Name");
                        listClassroom.add(ccroomName);
                    }
                    ArrayList<String> classList1 = new ArrayList<String>(listClassroom);
                    spnClassroom.setAdapter(spinnerAdap2(classList1));


                    // Picking a classroom maps its name through listClassroom to the aligned entry
                    // in listOfClassroom and loads that classroom's students. A name that is not
                    // in the list resets the student dropdown to the studentarray resource.
                    spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String classroomName = spnClassroom.getText().toString();

                            int pos = listClassroom.indexOf(classroomName);

                            if (pos > -1) {
                                HashMap<String, String> mapclass = listOfClassroom.get(pos);
                                String strClassID = mapclass.get("Classroom_Identifier");
                                setStudent(strClassID);
                            } else {
                                spnStudents.setAdapter(spinnerAdap(strStudent));
                            }

                        }
                    });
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
                // Clearing the branch text, including clearing it to whitespace only, restores
                // every classroom from the master list and clears the classroom text.
                if (s.toString().trim().length() == 0) {
                    spnClassroom.setText("");
                    listOfClassroom.clear();
                    listClassroom.clear();
                    // Replaced with a new copy, so later clears of listOfClassroom never touch
                    // masterListOfClassroom.
                    listOfClassroom = new ArrayList<>(masterListOfClassroom);
                    for (int i = 0; i < listOfClassroom.size(); i++) {
                        HashMap<String, String> hash = listOfClassroom.get(i);
                        String ccroomName = hash.get("Classroom_Name");
                        listClassroom.add(ccroomName);
                    }
                    ArrayList<String> classList1 = new ArrayList<String>(listClassroom);
                    spnClassroom.setAdapter(spinnerAdap2(classList1));
                }

            }
        });

    }


    private void displayStudentScan() {
        // Any earlier dialog tagged "dialog1" is removed in the same transaction that shows the
        // new one. Both scan dialogs share this tag, so each one replaces the other.
        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = new ScanStudentQRCode();
        // Request code 12 matches the branch in onActivityResult that reads the Student_ID,
        // Temperature and Type extras.
        newFragment.setTargetFragment(this, 12);
        newFragment.show(ft, "dialog1");
    }

    private void displayResponsibleScan() {
        // Follows the same steps as displayStudentScan, but shows ScanResponsiblePersonQRCode with
        // request code 120.
        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = new ScanResponsiblePersonQRCode();
        newFragment.setTargetFragment(this, 120);
        newFragment.show(ft, "dialog1");
    }

    /**
     * Matches on a case-insensitive substring of Frist_Name or Last_Name. For example, "an"
     * matches both "Daniel" and "Hana". Empty text matches every student, because every string
     * contains "".
     */
    private void searchStudent(String text) {
        // Old result rows are removed first, so the list always reflects only the current text.
        llayout.removeAllViews();
        ArrayList<HashMap<String, String>> listStudents = new ArrayList<HashMap<String, String>>();
        for (HashMap<String, String> map : listOfStudents) {
            if (map.get("Frist_Name").toLowerCase().contains(text.toLowerCase()) || map.get("Last_Name").toLowerCase().contains(text.toLowerCase())) {
                listStudents.add(map);
            }
        }

        if (listStudents.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            for (int i = 0; i < listStudents.size(); i++) {
                final View view = inflater.inflate(R.layout.row_search_fragment, llayout, false);
                int pos = i;
                // The tag is the row's index into this call's listStudents, which the click
                // listener reads back.
                view.setTag(pos);

                HashMap<String, String> map = listStudents.get(pos);
                TextView tvName = (TextView) view.findViewById(R.id.tvsearch);
                tvName.setText(map.get("Frist_Name") + " " + map.get("Last_Name"));


                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        InputMethodManager inputManager = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the keyboard before the guardian lookup starts.
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        int tagPos = (Integer) view.getTag();
                        HashMap<String, String> map = listStudents.get(tagPos);
                        final String studentID = map.get("Student_Identifier");
                        getLegalGuardian(studentID);

                    }
                });

                llayout.addView(view);

            }
        }
    }

    private void getLegalGuardian(String studentID) {
        // Cleared before the request, so guardians of a previously chosen student never mix with
        // the new ones.
        listOfLegalGuardians.clear();
        String strUrl = Constant.URL + "legal_guardian?student_id=" + studentID + "&school_id=" + pref.getSchoolId();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", strUrl);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    // If parsing fails partway, the guardians already added stay in the list and
                    // drive the branch below. With zero guardians nothing further happens and the
                    // panels stay as they are.
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);

                        HashMap<String, String> hash = new HashMap<String, String>();
                        hash.put("Legal_Guardian_Identifier", jo.getString("Legal_Guardian_Identifier"));
                        hash.put("Frist_Name", jo.getString("Frist_Name"));
                        hash.put("Last_Name", jo.getString("Last_Name"));
                        listOfLegalGuardians.add(hash);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With several guardians the user picks one; a single guardian is used
                // directly. legalGuardainID must be set before getResponsiblePerson, which builds
                // its URL from it.
                if (listOfLegalGuardians.size() > 1) {
                    selectLegalGuardian();
                } else if (listOfLegalGuardians.size() == 1) {
                    HashMap<String, String> map = listOfLegalGuardians.get(0);
                    legalGuardainID = Integer.valueOf(convertNullToZerp(map.get("Legal_Guardian_Identifier")));

                    getResponsiblePerson();
                }


            }

            @Override
            public void onFailed(String result) {
                displayMessage(result);
            }
        });

    }


    private void selectLegalGuardian() {
        // Kept in the field so that getResponsiblePerson can dismiss it. When no responsible
        // person is found, the picker stays open and another guardian can be tapped.
        dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.selectsinglelegalguadians);


        LinearLayout lllg = (LinearLayout) dialog.findViewById(R.id.lllg);
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < listOfLegalGuardians.size(); i++) {
            final View view = inflater.inflate(R.layout.row_one_textview, lllg, false);
            int pos = i;
            // The tag is the index into listOfLegalGuardians, which the click listener reads back.
            view.setTag(pos);

            HashMap<String, String> map = listOfLegalGuardians.get(pos);
            TextView tvName = (TextView) view.findViewById(R.id.tv1);
            tvName.setText(map.get("Frist_Name") + " " + map.get("Last_Name"));
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int tagPos = (Integer) view.getTag();
                    HashMap<String, String> map = listOfLegalGuardians.get(tagPos);

                    legalGuardainID = Integer.valueOf(convertNullToZerp(map.get("Legal_Guardian_Identifier")));
                    // Tapping a row does not close the picker itself; closing waits for the
                    // responsible lookup to succeed.
                    getResponsiblePerson();

                }
            });

            lllg.addView(view);

        }
        dialog.show();

    }


    private void setClassroom() {
        // Runs only when the preference holds classrooms, but the data itself comes from
        // ClassRoom.listOfClassroom after SchoolBranch.filterBranch. When the preference list is
        // empty, the classroom dropdown gets no adapter here.
        if (pref.getListOfClassroom().size() > 0) {
            listOfClassroom.clear();
            listClassroom.clear();
            masterListOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(ClassRoom.listOfClassroom));
            // A separate copy of the master list, so that branch filtering can clear it without
            // touching the master.
            listOfClassroom = new ArrayList<>(masterListOfClassroom);

            for (int i = 0; i < listOfClassroom.size(); i++) {
                HashMap<String, String> hash = listOfClassroom.get(i);
                String ccroomName = hash.get("Classroom_Name");
                listClassroom.add(ccroomName);
            }
            spnClassroom.setAdapter(spinnerAdap2(listClassroom));

            spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String classroomName = spnClassroom.getText().toString();

                    // The typed text is mapped back to its aligned entry in listOfClassroom. If
                    // the name is not found, the student dropdown falls back to the studentarray
                    // resource.
                    int pos = listClassroom.indexOf(classroomName);

                    if (pos > -1) {
                        HashMap<String, String> map = listOfClassroom.get(pos);
                        String strClassID = map.get("Classroom_Identifier");
                        setStudent(strClassID);
                    } else {
                        spnStudents.setAdapter(spinnerAdap(strStudent));
                    }

                }
            });
        }

    }

    private void getStudent() {
        listOfStudents.clear();
        listClassStudents.clear();
        // Converts the static array to a string and parses it again, so this method works on its
        // own JSONArray.
        String students = Student.distinctStudentJSONArray.toString();
        try {
            JSONArray ja = new JSONArray(students);
            if (ja.length() > 0) {

                for (int i = 0; i < ja.length(); i++) {
                    HashMap<String, String> hash = new HashMap<String, String>();
                    // getString throws when a key is missing, which ends the loop through the
                    // catch below. Students parsed before the failing one stay in the list.
                    JSONObject jo = ja.getJSONObject(i);

                    hash.put("Frist_Name", jo.getString("Frist_Name"));
                    hash.put("Last_Name", jo.getString("Last_Name"));
                    hash.put("Middle_Name", jo.getString("Middle_Name"));
                    hash.put("Person_Identifier", jo.getString("Person_Identifier"));
                    hash.put("Student_Identifier", jo.getString("Student_Identifier"));
                    hash.put("Status", jo.getString("Status"));
                    hash.put("Gender", jo.getString("Gender"));

                    hash.put("Classroom_Name", jo.getString("Classroom_Name"));
                    hash.put("Classroom_Identifier", jo.getString("Classroom_Identifier"));
                    // The School_Generated_Id value is stored under the key
                    // School_Generated_Identifier.
                    hash.put("School_Generated_Identifier", jo.getString("School_Generated_Id"));
                    listOfStudents.add(hash);
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns true at the first entry in listOfStudents whose Student_Identifier matches, ignoring
     * case, and false when nothing matches or the list is empty.
     */
    private boolean isFound(String studentID) {
        boolean flag = false;
        for (HashMap<String, String> map : listOfStudents) {
            String id = map.get("Student_Identifier");
            if (id.equalsIgnoreCase(studentID)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    private void setStudent(String strClassID) {
        // Both student lists are cleared together so that their indexes stay aligned.
        listOfClassStudents.clear();
        listClassStudents.clear();
        if (listOfStudents.size() > 0) {

            for (HashMap<String, String> map : listOfStudents) {
                String id = map.get("Classroom_Identifier");
                // A student belongs to the classroom when its Classroom_Identifier equals the id,
                // ignoring case.
                if (strClassID.equalsIgnoreCase(id)) {
                    listOfClassStudents.add(map);
                }
            }

        } else {
            // With no cached students, the dropdown gets the list that was just cleared, so it
            // offers no names.
            spnStudents.setAdapter(spinnerAdap2(listClassStudents));
        }
        if (listOfClassStudents.size() > 0) {

            for (HashMap<String, String> map : listOfClassStudents) {
                String firstName = map.get("Frist_Name");
                String lastName = map.get("Last_Name");
                // The display name is "first last". Because indexOf returns the first match, two
                // students with the same display name both resolve to the earlier one.
                listClassStudents.add(firstName + " " + lastName);
            }
            ArrayList<String> studentList = new ArrayList<String>(listClassStudents);
            spnStudents.setAdapter(spinnerAdap2(studentList));

            spnStudents.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String studentName = spnStudents.getText().toString();
                    int pos = listClassStudents.indexOf(studentName);
                    if (pos > -1) {
                        HashMap<String, String> map = listOfClassStudents.get(pos);
                        final String studentID = map.get("Student_Identifier");
                        // Choosing a student from the dropdown starts the same guardian chain as
                        // search and scan.
                        getLegalGuardian(studentID);

                    }

                }
            });
        }

    }

    private void getResponsiblePerson() {
        listOfResponsiblePerson.clear();
        // Reset before the request, so a record chosen for an earlier guardian cannot carry into
        // this one.
        responsibleID = 0;
        // Built from legalGuardainID, so that field must already hold the chosen guardian. Only
        // Active records are requested, with detail=1.
        String url = Constant.URL + "responsible_person?school_id=" + pref.getSchoolId() + "&legal_guardian_id=" + legalGuardainID + "&status=Active&detail=1";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    listOfResponsiblePerson.clear();
                    JSONArray ja = new JSONArray(result);
                    if (ja.length() > 0) {
                        for (int i = 0; i < ja.length(); i++) {
                            HashMap<String, String> hash = new HashMap<String, String>();
                            JSONObject jo = ja.getJSONObject(i);

                            hash.put("First_Name", jo.getString("First_Name"));
                            hash.put("Last_Name", jo.getString("Last_Name"));
                            hash.put("Middle_Name", jo.getString("Middle_Name"));
                            hash.put("Person_Identifier", jo.getString("Person_Identifier"));
                            hash.put("Student_Identifier", jo.getString("Student_Identifier"));
                            hash.put("Responsible_Person_Picture", jo.getString("Responsible_Person_Picture"));
                            hash.put("Student_Pick_Up_Drop_Off_Identifier", jo.getString("Student_Pick_Up_Drop_Off_Identifier"));
                            hash.put("Pick_Up_Drop_Off_Type", jo.getString("Pick_Up_Drop_Off_Type"));
                            hash.put("Pick_Up_Allowed", jo.getString("Pick_Up_Allowed"));
                            hash.put("Responsible_Person_Card_Type", jo.getString("Responsible_Person_Card_Type"));
                            hash.put("Responsible_Person_Card", jo.getString("Responsible_Person_Card"));
                            hash.put("Pick_Up_Drop_Off_Start_Date", jo.getString("Pick_Up_Drop_Off_Start_Date"));
                            hash.put("Pick_Up_Drop_Off_End_Date", jo.getString("Pick_Up_Drop_Off_End_Date"));
                            hash.put("School_Identifier", jo.getString("School_Identifier"));
                            hash.put("Email", jo.getString("Email"));
                            hash.put("Mobile_Phone_Number", jo.getString("Mobile_Phone_Number"));

                            listOfResponsiblePerson.add(hash);
                        }
                    }

                    // Switches panels and closes the guardian picker only when at least one
                    // responsible person came back. Otherwise a toast is shown and the current
                    // panel stays.
                    if (listOfResponsiblePerson.size() > 0) {
                        layoutChooseStudent.setVisibility(View.GONE);
                        layoutResponsiblePerson.setVisibility(View.VISIBLE);
                        setResponsiblePerson();
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } else {
                        Utils.showToast(getActivity(), "No Responsible Person Available");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailed(String result) {
                displayMessage(result);
            }
        });
    }

    private void setResponsiblePerson() {
        llayoutResPerson.removeAllViews();
        responsibleID = 0;

        // Sorted by First_Name before the rows are built, so each row's tag indexes the sorted
        // list. compareTo is case-sensitive, so "Zoe" sorts before "adam".
        Collections.sort(listOfResponsiblePerson, new Comparator<HashMap<String, String>>() {

            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return (lhs.get("First_Name")).compareTo(rhs.get("First_Name"));
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfResponsiblePerson.size(); i++) {
            final View view = inflater.inflate(R.layout.row_select_responsible_person, llayoutResPerson, false);
            int pos = i;
            view.setTag(pos);

            HashMap<String, String> hash = listOfResponsiblePerson.get(pos);
            TextView tvName = (TextView) view.findViewById(R.id.tvname);
            TextView tvDuration = (TextView) view.findViewById(R.id.tvduration);
            TextView tvAllowed = (TextView) view.findViewById(R.id.tvallowed);
            TextView tvType = (TextView) view.findViewById(R.id.tvtype);
            TextView tvDetails = (TextView) view.findViewById(R.id.tvdetails);
            ImageView imgPic = (ImageView) view.findViewById(R.id.imgpic);

            tvDetails.setPaintFlags(tvDetails.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tvName.setText(hash.get("First_Name") + " " + hash.get("Last_Name"));
            // Shows the start and end dates as formatted by Utils.getDateForAPP, joined by " - ".
            tvDuration.setText(Utils.getDateForAPP(hash.get("Pick_Up_Drop_Off_Start_Date")) + " - " + Utils.getDateForAPP(hash.get("Pick_Up_Drop_Off_End_Date")));
            // Pick_Up_Allowed must be exactly "1", ignoring case, for the row to show as allowed.
            // The same rule gates selection below.
            if (hash.get("Pick_Up_Allowed").equalsIgnoreCase("1")) {
                tvAllowed.setText(getString(R.string.allowed));
            } else {
                tvAllowed.setText(getString(R.string.not_allowed));
            }
            tvType.setText(hash.get("Pick_Up_Drop_Off_Type"));

            // The picture arrives as Base64. When decoding gives null, the image view keeps
            // whatever the row layout provides.
            Bitmap bitmap = Constant.decodeBase64(hash.get("Responsible_Person_Picture"));
            if (bitmap != null) {
                imgPic.setImageBitmap(bitmap);
            }

            tvDetails.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int tagPos = (Integer) view.getTag();
                    HashMap<String, String> map = listOfResponsiblePerson.get(tagPos);
                    // The details link opens a dialog for this person only; it sets no selection
                    // state.
                    showDialog(map);


                }
            });

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int tagPos = (Integer) view.getTag();
                    HashMap<String, String> map = listOfResponsiblePerson.get(tagPos);
                    // Selecting a row sets responsibleID, studentID and strType before any check,
                    // so these fields change even when the checks below reject the person.
                    responsibleID = Integer.valueOf(map.get("Student_Pick_Up_Drop_Off_Identifier"));
                    studentID = Integer.valueOf(convertNullToZerp(map.get("Student_Identifier")));
                    strType = map.get("Pick_Up_Drop_Off_Type");

                    if (map.get("Pick_Up_Allowed").equalsIgnoreCase("1")) {
                        String endDate = getText(map.get("Pick_Up_Drop_Off_End_Date"));
                        // An empty end date means the permission has no end, so it is accepted
                        // without a date check.
                        if (endDate.trim().length() <= 0) {

                            // If the record's type equals a listType entry, ignoring case, that
                            // entry is written into the type field and the type row is disabled.
                            // Otherwise the type field is left as it was.
                            for (int j = 0; j < listType.size(); j++) {
                                String type = listType.get(j);
                                if (strType.equalsIgnoreCase(type)) {

                                    spnType.setText(listType.get(j));
                                    relType.setEnabled(false);
                                    break;
                                }
                            }

                            // The two requests run at the same time. getStudentByLegalGuardian
                            // draws the rows with whatever pending ids already exist, and
                            // getPendingPickUpStudents redraws only if the students are already
                            // loaded. In either order, the pending markers end up shown.
                            getStudentByLegalGuardian();
                            getPendingPickUpStudents();
                        } else {


                            try {
                                // Both dates are parsed as dd/MM/yyyy, so the comparison is by day
                                // only. An end date of today still passes, while yesterday's end
                                // date shows the expired toast.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                Date currentDate = sdf.parse(Utils.getCurrentDateUI());
                                Date endDateTime = sdf.parse(Utils.getDateForAPP(map.get("Pick_Up_Drop_Off_End_Date")));
                                if (endDateTime.after(currentDate) || endDateTime.equals(currentDate)) {

                                    for (int j = 0; j < listType.size(); j++) {
                                        String type = listType.get(j);
                                        if (strType.equalsIgnoreCase(type)) {
                                            spnType.setText(listType.get(j));
                                            relType.setEnabled(false);
                                            break;
                                        }
                                    }
                                    getStudentByLegalGuardian();
                                    getPendingPickUpStudents();
                                } else {
                                    Utils.showToast(getActivity(), "Responsible Person Allowed Date Has Expired");
                                }
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    } else {
                        Utils.showToast(getActivity(), "Responsible Person Is Not Allowed");
                    }


                }
            });
            llayoutResPerson.addView(view);
        }
    }

    private void getPendingPickUpStudents() {
        listPendingStudents.clear();
        // Asks for today's log of the chosen responsible record, with both start_date and end_date
        // set to the current date.
        String url = Constant.URL + "pick_up_drop_off_log?pick_up_drop_off_id=" + responsibleID + "&school_id=" + pref.getSchoolId() + "&start_date=" + Utils.getCurrentDate() + "&end_date=" + Utils.getCurrentDate();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        // optString returns "" for a missing status, and such entries are skipped.
                        // Only Pending entries, ignoring case, are collected.
                        String pickUpStatus = jo.optString("Pick_Up_Drop_Off_Status");
                        if ("Pending".equalsIgnoreCase(pickUpStatus)) {
                            listPendingStudents.add(jo.getString("Student_Identifier"));
                        }
                    }
                    // Redraws only when the students are already loaded. If they are not, the
                    // later student load draws the rows and reads these pending ids.
                    if (listPendingStudents.size() > 0 && listOfLegalGuardianStudents.size() > 0) {
                        setLegalGuardianStudent();
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    private void getStudentByLegalGuardian() {
        // Stale students and rows are cleared before the request. The list is cleared again on
        // success, in case anything filled it in the meantime.
        listOfLegalGuardianStudents.clear();

        llayoutPickupStudent.removeAllViews();
        String url = Constant.URL + "student?legal_guardian_id=" + legalGuardainID;

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    listOfLegalGuardianStudents.clear();

                    JSONArray ja = new JSONArray(result);
                    if (ja.length() > 0) {
                        for (int i = 0; i < ja.length(); i++) {
                            HashMap<String, String> hash = new HashMap<String, String>();
                            JSONObject jo = ja.getJSONObject(i);
                            String sch_id = jo.getString("School_Identifier");
                            // Keeps only students whose School_Identifier equals the current
                            // school id, ignoring case.
                            if (sch_id.equalsIgnoreCase(pref.getSchoolId())) {
                                hash.put("Frist_Name", jo.getString("Frist_Name"));
                                hash.put("Last_Name", jo.getString("Last_Name"));
                                hash.put("Middle_Name", jo.getString("Middle_Name"));
                                hash.put("Person_Identifier", jo.getString("Person_Identifier"));
                                hash.put("Student_Identifier", jo.getString("Student_Identifier"));
                                hash.put("Status", jo.getString("Status"));
                                hash.put("Gender", jo.getString("Gender"));
                                hash.put("School_Identifier", jo.getString("School_Identifier"));
                                hash.put("Classroom_Identifier", jo.getString("Classroom_Identifier"));
                                // Every row starts unticked.
                                hash.put("isSelected", "false");

                                listOfLegalGuardianStudents.add(hash);

                            }


                        }
                    }

                    if (listOfLegalGuardianStudents.size() > 0) {
                        for (int i = 0; i < listOfLegalGuardianStudents.size(); i++) {
                            HashMap<String, String> hash = listOfLegalGuardianStudents.get(i);
                            // Classroom_Name is taken from the current listOfClassroom, which may
                            // be filtered by branch. A student whose classroom is not in that list
                            // gets no Classroom_Name, and the class label stays empty.
                            for (int j = 0; j < listOfClassroom.size(); j++) {
                                HashMap<String, String> map = listOfClassroom.get(j);
                                String classID = hash.get("Classroom_Identifier");

                                if (classID.equalsIgnoreCase(map.get("Classroom_Identifier"))) {
                                    hash.put("Classroom_Name", map.get("Classroom_Name"));
                                    listOfLegalGuardianStudents.set(i, hash);
                                }

                            }

                        }
                        layoutResponsiblePerson.setVisibility(View.GONE);
                        layoutPickUpDropStudent.setVisibility(View.VISIBLE);
                        setLegalGuardianStudent();
                    } else {
                        Utils.showToast(getActivity(), "No Responsible Person Available");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                displayMessage(result);
            }
        });
    }

    private void setLegalGuardianStudent() {
        llayoutPickupStudent.removeAllViews();

        // Sorted by Frist_Name, so row tags index the sorted order. Sorting moves the same map
        // objects, so ticks, temperatures and comments survive a redraw.
        Collections.sort(listOfLegalGuardianStudents, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return (lhs.get("Frist_Name")).compareTo(rhs.get("Frist_Name"));
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfLegalGuardianStudents.size(); i++) {
            final View view = inflater.inflate(R.layout.row_pickup_dropoff_student, llayoutPickupStudent, false);
            int pos = i;
            view.setTag(pos);

            HashMap<String, String> map = listOfLegalGuardianStudents.get(pos);
            TextView tvName = (TextView) view.findViewById(R.id.tvstudentname);
            TextView tvClass = (TextView) view.findViewById(R.id.tvclass);
            EditText edtTemp = (EditText) view.findViewById(R.id.edttemp);
            CheckBox chkSelect = (CheckBox) view.findViewById(R.id.chkselect);
            ImageView img = (ImageView) view.findViewById(R.id.imgpending);
            ImageView imgComment = (ImageView) view.findViewById(R.id.imgcomment);
            chkSelect.setTag(pos);
            tvName.setText(map.get("Frist_Name") + " " + map.get("Last_Name"));
            tvClass.setText(map.get("Classroom_Name"));
            String studentIDStr = getText(map.get("Student_Identifier"));

            // The scanned student's row is prefilled with the scanned temperature. The map is
            // written directly because the text watcher is attached only after this setText.
            if (studentIDStr.equalsIgnoreCase(scanStudentID)) {
                edtTemp.setText(scanStudentTemp);
                map.put("Temperature", scanStudentTemp);
            }
            if (listPendingStudents.contains(map.get("Student_Identifier"))) {
                img.setVisibility(View.VISIBLE);
            }
            // When the responsible record names one student, every other row loses its checkbox
            // and comment button and its temperature field is disabled. When studentID is 0, all
            // rows stay editable.
            if (studentID > 0) {
                if (!studentIDStr.equalsIgnoreCase(String.valueOf(studentID))) {
                    chkSelect.setVisibility(View.INVISIBLE);
                    imgComment.setVisibility(View.INVISIBLE);
                    edtTemp.setEnabled(false);
                }
            }
            // The checkbox is restored from isSelected, so a redraw from getPendingPickUpStudents
            // keeps the user's ticks.
            String strSelect = getText(map.get("isSelected"));
            if (strSelect.equalsIgnoreCase("true")) {
                chkSelect.setChecked(true);
            } else {
                chkSelect.setChecked(false);
            }
            chkSelect.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The checkbox tag gives the row index in listOfLegalGuardianStudents.
                    int pos = (Integer) chkSelect.getTag();
                    HashMap<String, String> map = listOfLegalGuardianStudents.get(pos);
                    if (chkSelect.isChecked()) {
                        map.put("isSelected", "true");

                    } else {
                        map.put("isSelected", "false");
                    }

                    listOfLegalGuardianStudents.set(pos, map);

                }
            });
            edtTemp.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int pos = (Integer) view.getTag();
                    HashMap<String, String> map = listOfLegalGuardianStudents.get(pos);
                    // Each edit stores the current text as Temperature. sendData later treats any
                    // value that is not blank as a reading to record.
                    map.put("Temperature", s.toString());
                    listOfLegalGuardianStudents.set(pos, map);

                }
            });

            imgComment.setOnClickListener(v -> {

                int Tag = (Integer) view.getTag();
                // studentTag remembers the row, so the comment result for request code 253 is
                // written into that row's map.
                studentTag = Tag;
                HashMap<String, String> hash = listOfLegalGuardianStudents.get(Tag);

                FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                DialogFragment newFragment = CommentClassFragmentFragment.newInstance();
                // The row's current Details value is handed to the dialog through a static field
                // before the dialog is shown.
                CommentClassFragmentFragment.strComment = hash.get("Details");
                // Inside a lambda, this still refers to the fragment, so the comment result comes
                // back to this onActivityResult.
                newFragment.setTargetFragment(this, 253);
                newFragment.show(ft, "dialog");

            });
            llayoutPickupStudent.addView(view);

        }
    }

    private void sendData() {
        try {
            JSONArray jaStudent = new JSONArray();

            ArrayList<HashMap<String, String>> listReconciliation = new ArrayList<HashMap<String, String>>();
            ArrayList<HashMap<String, String>> listTempratures = new ArrayList<HashMap<String, String>>();

            // Only maps with isSelected "true" produce output. Each such map becomes one log
            // entry, a reconciliation, or a temperature record, and can produce both a temperature
            // record and one of the other two.
            for (HashMap<String, String> map : listOfLegalGuardianStudents) {
                String isSelect = map.get("isSelected");

                if (isSelect.equalsIgnoreCase("true")) {
                    JSONObject jo = new JSONObject();
                    jo.put("Student_Pick_Up_Drop_Off_Identifier", responsibleID);
                    // A Student_Identifier that is not numeric throws NumberFormatException here.
                    // The outer catch then stops the whole send, including the requests for rows
                    // not yet processed.
                    jo.put("Student_Identifier", Integer.valueOf(map.get("Student_Identifier")));
                    jo.put("Pick_Up_Drop_Off_Type", spnType.getText().toString());
                    jo.put("Pick_Up_Drop_Off_Status", "Success");
                    jo.put("Created_By", pref.getName());
                    jo.put("Updated_By", pref.getName());
                    String strDateTime = Utils.getCurrentTimeAndDate2();
                    jo.put("Pick_Up_Drop_Off_Datetime", strDateTime);
                    jo.put("Pick_Up_Drop_Off_Details", getText(map.get("Details")));

                    String temp = getText(map.get("Temperature"));
                    // Any Temperature that is not blank leads to a medical record, whichever path
                    // the student takes below.
                    if (temp.trim().length() > 0) {
                        listTempratures.add(map);
                    }

                    // On Pick Up, pending students are reconciled instead of logged, and continue
                    // skips the put. On any other type they are logged like everyone else. For
                    // example, if A is pending and B is not on Pick Up, A goes to reconciliation
                    // and B goes into the log POST.
                    if (listPendingStudents.contains(map.get("Student_Identifier"))) {

                        if (spnType.getText().toString().equalsIgnoreCase("Pick Up")) {
                            listReconciliation.add(map);
                            continue;
                        } else {
                            jaStudent.put(jo);
                        }
                    } else {

                        jaStudent.put(jo);
                    }


                }

            }

            // Reconciliation and medical calls show only a failure; their success is not waited for.
            if (listReconciliation.size() > 0) {
                // Reconciliation and medical requests are started before the log POST and run
                // independently of it.
                pickUpReconciliation(listReconciliation);
            }
            if (listTempratures.size() > 0) {
                saveMedicalCondition(listTempratures);
            }
            // The log POST goes out only when at least one entry was collected. If the only ticked
            // students were reconciled, success is shown locally without waiting for those PUTs.
            if (jaStudent.length() > 0) {
                JSONObject jobj = new JSONObject();
                jobj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                jobj.put("Student_Data", jaStudent);
                String strUrl = Constant.URL + "pick_up_drop_off_log";

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("url", strUrl);
                map.put("body", jobj.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {
                        displaySuccessAlert(result);
                        // After a successful POST the inputs are cleared and the first panel is
                        // shown again.
                        clearUI();
                        layoutPickUpDropStudent.setVisibility(View.GONE);
                        layoutChooseStudent.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
            } else if (listReconciliation.size() > 0) {
                String msg = "Student " + spnType.getText().toString() + " Successfully";
                Utils.showAlert(getActivity(), "Success", msg);
                clearUI();
                layoutPickUpDropStudent.setVisibility(View.GONE);
                layoutChooseStudent.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveMedicalCondition(ArrayList<HashMap<String, String>> listTempratures) {
        for (HashMap<String, String> map : listTempratures) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("Student_Identifier", map.get("Student_Identifier"));
                // "Drop Off", ignoring case, selects the drop-off texts. Any other type, including
                // an empty one, records the pick-up texts.
                if (spnType.getText().toString().equalsIgnoreCase("Drop Off")) {
                    jo.put("Health_Issue", "Routine Drop Off Temperature Check");
                    jo.put("Medical_Incident_Report", "Temperature Check At Drop Of");
                } else {
                    jo.put("Health_Issue", "Routine Pick Up Temperature Check");
                    jo.put("Medical_Incident_Report", "Temperature Check At Pick Up");
                }

                jo.put("Created_By", pref.getName());
                jo.put("Action_Taken", "Student Temperature Recorded");
                jo.put("Student_Temperature", map.get("Temperature"));
                jo.put("Date_Of_Issue", Utils.getCurrentDate());
                jo.put("Updated_By", pref.getName());
                jo.put("User_Identifier", pref.getUserId());

                // The id goes under Teacher_Identifier when the preference says "Teacher",
                // ignoring case, and under Staff_Identifier otherwise.
                if (pref.getTeacherStaff().equalsIgnoreCase("Teacher")) {
                    jo.put("Teacher_Identifier", pref.getTeacherStaffIdentifier());
                } else {
                    jo.put("Staff_Identifier", pref.getTeacherStaffIdentifier());
                }


                HashMap<String, String> hash = new HashMap<String, String>();
                hash.put("url", Constant.URL + "student/medical_history");
                hash.put("body", jo.toString());
                hash.put("title", getString(R.string.stud_med_entry));

                JSONObject jObj = new JSONObject();
                jObj.put("url", hash.get("url"));
                jObj.put("body", hash.get("body"));


                // One POST is sent for each student. Only a failure is reported to the user.
                new ParseController(getActivity(), ParseController.HttpMethod.POST, hash, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {


                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }

                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void pickUpReconciliation(ArrayList<HashMap<String, String>> listReconciliation) {
        for (HashMap<String, String> map : listReconciliation) {

            try {
                // One PUT is sent for each pending student, covering today as both start and end
                // date.
                JSONObject jo = new JSONObject();
                jo.put("Student_Identifier", Integer.valueOf(map.get("Student_Identifier")));
                jo.put("Start_Date", Utils.getCurrentDate());
                jo.put("End_Date", Utils.getCurrentDate());
                // With org.json, putting a null value removes the key, so a student without a
                // comment is sent with no Pick_Up_Drop_Off_Details field at all.
                jo.put("Pick_Up_Drop_Off_Details", map.get("Details"));

                HashMap<String, String> hash = new HashMap<String, String>();
                hash.put("url", Constant.URL + "reconcile_student_pick_up");
                hash.put("body", jo.toString());

                JSONObject jObj = new JSONObject();
                jObj.put("url", hash.get("url"));
                jObj.put("body", hash.get("body"));


                new ParseController(getActivity(), ParseController.HttpMethod.PUT, hash, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {

                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    private void showDialog(HashMap<String, String> map) {
        // This local dialog hides the field of the same name, so opening details never affects the
        // guardian picker that getResponsiblePerson dismisses.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.pickup_dropoff_detail_dialog);

        TextView tvName = (TextView) dialog.findViewById(R.id.tvname);
        TextView tvDuration = (TextView) dialog.findViewById(R.id.tvduration);
        TextView tvAllowed = (TextView) dialog.findViewById(R.id.tvallowed);
        TextView tvType = (TextView) dialog.findViewById(R.id.tvtype);
        TextView tvCard = (TextView) dialog.findViewById(R.id.tvcard);
        TextView tvCardNum = (TextView) dialog.findViewById(R.id.tvcardnum);
        TextView tvEmail = (TextView) dialog.findViewById(R.id.tvemail);
        TextView tvMobile = (TextView) dialog.findViewById(R.id.tvmobilephone);
        ImageView imgPic = (ImageView) dialog.findViewById(R.id.imgpic);

        Bitmap bitmap = Constant.decodeBase64(map.get("Responsible_Person_Picture"));
        if (bitmap != null) {
            imgPic.setImageBitmap(bitmap);
        }


        // Unlike the list row, the details dialog includes the middle name.
        tvName.setText(map.get("First_Name") + " " + map.get("Middle_Name") + " " + map.get("Last_Name"));

        tvDuration.setText(Utils.getDateForAPP(map.get("Pick_Up_Drop_Off_Start_Date")) + " - " + Utils.getDateForAPP(map.get("Pick_Up_Drop_Off_End_Date")));
        if (map.get("Pick_Up_Allowed").equalsIgnoreCase("1")) {
            tvAllowed.setText(getString(R.string.allowed));
        } else {
            tvAllowed.setText(getString(R.string.not_allowed));
        }
        tvType.setText(map.get("Pick_Up_Drop_Off_Type"));
        tvCard.setText(map.get("Responsible_Person_Card_Type"));
        tvCardNum.setText(map.get("Responsible_Person_Card"));
        tvEmail.setText(map.get("Email"));
        tvMobile.setText(map.get("Mobile_Phone_Number"));

        dialog.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Resets the inputs and search results and clears the type, so the next submit needs a type
     * again. The branch, the classroom lists and listOfLegalGuardianStudents are left as they are.
     */
    private void clearUI() {
        spnClassroom.setText("");
        spnStudents.setText("");
        edtSearch.setText("");
        llayout.removeAllViews();
        listOfClassStudents.clear();
        listClassStudents.clear();
        spnStudents.setAdapter(spinnerAdap2(listClassStudents));
        spnType.setText("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 12 is the student scan. It stores the id and temperature for prefilling,
        // puts the scanned type into the type field, and starts the guardian chain.
        if (requestCode == 12) {

            if (data != null) {
                String strStudentID = data.getStringExtra("Student_ID");
                scanStudentID = strStudentID;
                if (data.hasExtra("Temperature")) {
                    scanStudentTemp = data.getStringExtra("Temperature");
                } else {
                    // A scan without a Temperature extra resets the stored value, so an older
                    // reading is never prefilled for a new scan.
                    scanStudentTemp = "";
                }
                spnType.setText(data.getStringExtra("Type"));
                getLegalGuardian(strStudentID);


            }
        } else if (requestCode == 253) {
            // Request code 253 is the comment dialog. The comment is stored as Details on the row
            // at studentTag, where sendData and pickUpReconciliation read it.
            if (data != null) {
                String strComment = data.getStringExtra("comment");
                HashMap<String, String> hash = listOfLegalGuardianStudents.get(studentTag);
                hash.put("Details", strComment);


            }

        }

    }

}
