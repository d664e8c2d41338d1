/*
 * Lets a user assign teachers or staff members to a school group and posts the assignment to the
 * school/group/assign endpoint. Groups come from the cached group JSON in UserPreference and are
 * split into teacher and staff lists, sorted by name and bound to dropdown adapters. Employees
 * come from Employee.listofEmployee, narrowed by branch, and are split into sorted teacher and
 * staff lists that a selection dialog shows. The dialog returns comma-separated ids through
 * onActivityResult. Submit checks the group type and group, then sendData builds the JSON body
 * from the stored ids.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.SelectStaffDialogFragment;
import com.telvavan.infoviewsims.dialog.SelectTeacherDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssignStaffTeacherGroup extends BaseFragment {
    private AutoCompleteTextView spBranch, spGroup, spGroupType;
    /**
     * Both adapters stay null until setGroupSpinner finds at least one group of their type, so
     * they are only attached after a size check on the matching group list.
     */
    ArrayAdapter<String> adapterTeacher, adapterStaff;
    private RelativeLayout relBranch;
    private String[] strGroupType, strGroup;
    /**
     * The copy constructor gives this screen its own list, but the branch maps inside are the same
     * objects as in SchoolBranch.listOfBranch. A branch name's position in listBranch is used as
     * an index into this list, so the two lists must keep the same order.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<String>(
            SchoolBranch.listBranch);
    /**
     * Holds the group type options minus the removed entries; position 0 means teacher groups and
     * position 1 means staff groups throughout the class.
     */
    private ArrayList<String> listGroupType = new ArrayList<String>();
    private ArrayList<HashMap<String, String>> listOfStaffGroups = new ArrayList<HashMap<String, String>>();
    /**
     * Display names in the same order as listOfStaffGroups, so a name's index is also the index of
     * its group map.
     */
    private ArrayList<String> listStaffGroups = new ArrayList<String>();
    private ArrayList<HashMap<String, String>> listOfTeacherGroups = new ArrayList<HashMap<String, String>>();
    private ArrayList<String> listTeacherGroups = new ArrayList<String>();
    private ArrayList<HashMap<String, String>> listOfStaff = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listOfTeachers = new ArrayList<HashMap<String, String>>();
    private UserPreference pref;
    /**
     * Arrays.asList returns a fixed-size list, which is why initUI copies it into an ArrayList
     * before removing entries.
     */
    private List<String> list = new ArrayList<String>();
    private Button btnSubmit, btnStaffTeacher;
    /**
     * Comma-separated numeric ids returned by the selection dialogs, for example "12,7"; they stay
     * empty until a dialog reports back.
     */
    private String selectedTeachers = "", selectedStaff = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assignstaffteachergroup,
                container, false);
        // pref must exist before getGroup runs, since getGroup reads the school id and the group
        // cache from it.
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.assignstaffteachergroup));
        // Groups are loaded before initUI so that the type listener and the submit check find
        // filled name lists and adapters.
        getGroup();
        // Fills Employee.listofEmployee with the user's branches, as the other employee screens do.
        Employee.filterBranch(listOfBranch);
        // Builds the teacher and staff lists from the freshly filtered employees so the selection
        // dialogs have data before any branch is picked.
        getEmployee();
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        spGroupType = (AutoCompleteTextView) view.findViewById(R.id.spngrouptype);
        ImageView imggroupType = (ImageView) view.findViewById(R.id.imggrouptype);
        relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        ImageView imgbranch = (ImageView) view.findViewById(R.id.imgbranch);
        spGroup = (AutoCompleteTextView) view.findViewById(R.id.spngroup);
        ImageView imggroup = (ImageView) view.findViewById(R.id.imggroup);
        setDropdown(spGroupType, imggroupType);
        setDropdown(spBranch, imgbranch);
        setDropdown(spGroup, imggroup);
        strGroupType = getResources().getStringArray(R.array.grouptype);
        strGroup = getResources().getStringArray(R.array.selectgroup);

        list = Arrays.asList(getResources().getStringArray(
                R.array.grouptype));
        final ArrayList<String> localList = new ArrayList<String>(list);
        // Index 3 is removed before index 0, so the first removal does not shift the second. With
        // a four-entry array A,B,C,D this leaves B,C. The dropped first entry is still used
        // through strGroupType[0] as the submit prompt.
        localList.remove(3);
        localList.remove(0);
        listGroupType = new ArrayList<String>(localList);
        spGroupType.setAdapter(spinnerAdap2(localList));
        spGroup.setAdapter(spinnerAdap(strGroup));
        btnStaffTeacher = (Button) view.findViewById(R.id.btnstaffteacher);
        btnSubmit = (Button) view.findViewById(R.id.btnsubmit);


        spGroupType.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The index is looked up from the chosen text, not from position. This works
                // because the adapter and listGroupType hold the same entries. Text matching
                // neither option gives -1 and changes nothing.
                int index = listGroupType.indexOf(spGroupType.getText()
                        .toString());
                if (index == 0) {
                    btnStaffTeacher.setVisibility(View.VISIBLE);
                    btnStaffTeacher.setText(getString(R.string.teacher));
                    // A non-empty teacher group list means setGroupSpinner has already built
                    // adapterTeacher.
                    if (listOfTeacherGroups.size() > 0) {
                        spGroup.setAdapter(adapterTeacher);
                    } else {
                        Utils.showToast(getActivity(),
                                getString(R.string.no_teacher_group));
                        // The fallback entries are placeholders. Submit only accepts a name that
                        // appears in listTeacherGroups or listStaffGroups.
                        spGroup.setAdapter(spinnerAdap(strGroup));
                    }
                } else if (index == 1) {
                    btnStaffTeacher.setVisibility(View.VISIBLE);
                    btnStaffTeacher.setText(R.string.staff);
                    if (listOfStaffGroups.size() > 0) {
                        spGroup.setAdapter(adapterStaff);
                    } else {
                        Utils.showToast(getActivity(),
                                getString(R.string.no_staff_group));
                        spGroup.setAdapter(spinnerAdap(strGroup));
                    }
                }
            }
        });
        // Show branch selection when branches are available
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
        }
        spBranch.setAdapter(spinnerAdap2(listBranch));
        // With a single branch the field is filled in. Because the text is not empty, the
        // TextWatcher below does not reset the filter.
        if (listBranch.size() == 1) {
            spBranch.setText((listBranch.get(0).toString()));
        }
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String branchName = spBranch.getText().toString();
                // The branch name's position in listBranch picks the matching map in listOfBranch,
                // relying on the two lists sharing order.
                String branchID = listOfBranch.get(listBranch.indexOf(branchName)).get("Branch_Identifier");
                if (listBranch.contains(branchName)) {

                    ArrayList<HashMap<String, String>> localList = new ArrayList<HashMap<String, String>>();
                    localList.add(listOfBranch.get(listBranch
                            .indexOf(branchName)));
                    // The employee data is narrowed to the chosen branch, then the teacher and
                    // staff lists are rebuilt from it. Ids picked earlier in a dialog are kept as
                    // they are.
                    Employee.filterBranch(localList);
                    getEmployee();

                }

            }
        });
        spBranch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Clearing the branch text, even down to only spaces, restores all of the user's
                // branches and rebuilds both employee lists.
                if (arg0.toString().trim().length() == 0) {
                    Employee.filterBranch(listOfBranch);
                    getEmployee();
                }
            }
        });

        btnStaffTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (spGroupType.getText().toString().equalsIgnoreCase("Teacher")) {
                    // A dialog still registered under the same tag is removed in the same
                    // transaction before the new one is shown. Adding the transaction to the back
                    // stack lets Back close the dialog.
                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialogteacher");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // Create and show the dialog.
                    DialogFragment newFragment = SelectTeacherDialogFragment.newInstance();
                    // The dialog reads its employee list from this static field, so the field is
                    // assigned before show.
                    SelectTeacherDialogFragment.listofTeacher = listOfTeachers;
                    // Request code 107 routes the dialog's result to the teacher branch of
                    // onActivityResult.
                    newFragment.setTargetFragment(AssignStaffTeacherGroup.this, 107);
                    newFragment.show(ft, "dialogteacher");

                } else if (spGroupType.getText().toString().equalsIgnoreCase("Staff")) {
                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialogstaff");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // Create and show the dialog.
                    DialogFragment newFragment = SelectStaffDialogFragment.newInstance();
                    SelectStaffDialogFragment.listofStaff = listOfStaff;
                    // Request code 205 routes the result to the staff branch of onActivityResult.
                    newFragment.setTargetFragment(AssignStaffTeacherGroup.this, 205);
                    newFragment.show(ft, "dialogstaff");

                }

            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 means the typed or chosen text is not one of the two group type options.
                if (listGroupType.indexOf(spGroupType.getText().toString()) <= -1) {
                    Utils.showToast(getActivity(), strGroupType[0]);
                } else if (!(listGroupType.indexOf(spGroupType.getText().toString()) == 0
                        ? listTeacherGroups : listStaffGroups).contains(spGroup.getText()
                        .toString())) {
                    // The group text must be one of the real group names for the chosen type;
                    // teacher names when the type index is 0, otherwise staff names.
                    Utils.showToast(getActivity(), strGroup[0]);
                } else {
                    sendData();
                }
            }
        });
    }

    private void sendData() {
        try {

            JSONObject obj = new JSONObject();
            if (listGroupType.indexOf(spGroupType.getText()
                    .toString()) == 0) {
                // Both list checks in the submit listener have already passed; this makes sure at
                // least one teacher was picked in the dialog.
                if (selectedTeachers == null || selectedTeachers.trim().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.select_oneteacher));
                    return;
                }

                // The group name's index in listTeacherGroups is the same as its map's index in
                // listOfTeacherGroups, because setGroupSpinner fills the names in sorted map
                // order. If the names are "Art","Math", then "Math" gives index 1 and that map's
                // identifier. The identifier must parse as an integer.
                obj.put("school_group_id", Integer.parseInt(
                        listOfTeacherGroups.get(
                                listTeacherGroups.indexOf(spGroup.getText()
                                        .toString())).get("School_Group_Identifier")));

                obj.put("Created_By", pref.getName());

                JSONArray arry = new JSONArray();
                // Each comma-separated piece is parsed as an integer, so "12,7" becomes [12,7].
                // Any piece that is not a number throws, the outer catch logs it, and no request
                // is sent.
                String teacherIds[] = selectedTeachers.split(",");
                for (String id : teacherIds) {
                    arry.put(Integer.parseInt(id));
                }
                obj.put("teacher_id", arry);

            } else if (listGroupType.indexOf(spGroupType.getText()
                    .toString()) == 1) {
                if (selectedStaff == null || selectedStaff.trim().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.select_onestaff));
                    return;
                }

                obj.put("school_group_id", Integer.parseInt(
                        listOfStaffGroups.get(
                                listStaffGroups.indexOf(spGroup.getText()
                                        .toString())).get("School_Group_Identifier")));
                obj.put("Created_By", pref.getName());

                JSONArray arry = new JSONArray();
                String staffIds[] = selectedStaff.split(",");
                for (String id : staffIds) {
                    arry.put(Integer.parseInt(id));
                }
                obj.put("staff_id", arry);
            }

            // ParseController takes the request as a map holding the target url, the JSON body and
            // a title.
            HashMap<String, String> allData = new HashMap<String, String>();
            allData.put("url", Constant.URL + "school/group/assign");
            allData.put("body", obj.toString());
            allData.put("title",
                    getString(R.string.assignstaffteachergroup));

            new ParseController(getActivity(), ParseController.HttpMethod.POST, allData, true,
                    getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String result) {
                            try {
                                // Only a JSON response counts as success
                                new JSONObject(result);
                                // After the success alert the screen is popped off the back stack,
                                // returning the user to the previous screen.
                                displaySuccessAlert(result);
                                getActivity().getSupportFragmentManager().popBackStack();
                            } catch (Exception e) {
                                // A reply that does not parse as a JSON object is shown to the
                                // user as a plain message instead.
                                displayMessage(result);
                            }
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

    private void getGroup() {
        HashMap<String, String> allData = new HashMap<String, String>();
        allData.put(
                "url",
                Constant.URL
                        + "school/groups?school_id=" + pref.getSchoolId());
        // Both lists are cleared first so that calling this again does not duplicate groups.
        listOfStaffGroups.clear();
        listOfTeacherGroups.clear();

        // Groups are read from the cached group list
        try {
            JSONArray result = new JSONArray(pref.getGroupCache());
            if (result.length() > 0) {
                for (int i = 0; i < result.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    JSONObject data = result.getJSONObject(i);
                    // Group_Type is matched case-insensitively. Entries of any other type are
                    // skipped. A missing key throws and jumps to the catch, which leaves the lists
                    // partly filled and setGroupSpinner uncalled.
                    if (data.getString("Group_Type").equalsIgnoreCase("Staff")) {
                        map.put("School_Group_Identifier", data.getString("School_Group_Identifier"));
                        map.put("Group_Name", data.getString("Group_Name"));
                        map.put("Group_Type", data.getString("Group_Type"));
                        map.put("Group_Description", data.getString("Group_Description"));
                        listOfStaffGroups.add(map);
                    }
                    if (data.getString("Group_Type").equalsIgnoreCase("Teacher")) {

                        map.put("School_Group_Identifier", data.getString("School_Group_Identifier"));
                        map.put("Group_Name", data.getString("Group_Name"));
                        map.put("Group_Type", data.getString("Group_Type"));
                        map.put("Group_Description", data.getString("Group_Description"));
                        listOfTeacherGroups.add(map);
                    }
                }
            } else {
                // An empty cache array still reaches setGroupSpinner, which then clears the name
                // lists and builds no adapters.
                Utils.showToast(getActivity(), getString(R.string.fail_group));
            }
            setGroupSpinner();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getEmployee() {
        // Both lists are cleared so that a branch change replaces the employees instead of adding
        // to them. The maps added here are the same objects held in Employee.listofEmployee.
        listOfStaff.clear();
        listOfTeachers.clear();
        for (HashMap<String, String> map : Employee.listofEmployee) {
            // Employees without a Staff_Teacher entry are skipped. The value is matched
            // case-insensitively against both roles.
            if (map.containsKey("Staff_Teacher")) {
                if (map.get("Staff_Teacher").equalsIgnoreCase("Teacher")) {
                    listOfTeachers.add(map);
                }

                if (map.get("Staff_Teacher").equalsIgnoreCase("Staff")) {
                    listOfStaff.add(map);
                }
            }
        }
        Collections.sort(listOfTeachers, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs,
                               HashMap<String, String> rhs) {
                // String.compareTo is case-sensitive, so "Zoe" sorts before "adam" because
                // uppercase letters come first.
                return lhs.get("Frist_Name").compareTo(rhs.get("Frist_Name"));
            }
        });
        Collections.sort(listOfStaff, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs,
                               HashMap<String, String> rhs) {
                return lhs.get("Frist_Name").compareTo(rhs.get("Frist_Name"));
            }
        });
    }

    /**
     * Rebuilds the display name lists from the group maps. An adapter is only replaced when its
     * type has groups, so with no groups the previous adapter object is kept.
     */
    private void setGroupSpinner() {

        listStaffGroups.clear();
        listTeacherGroups.clear();
        if (listOfTeacherGroups.size() > 0) {
            Collections.sort(listOfTeacherGroups,
                    new Comparator<HashMap<String, String>>() {

                        @Override
                        public int compare(HashMap<String, String> lhs,
                                           HashMap<String, String> rhs) {
                            // Names are compared lowercased and trimmed, so " math" and "Math"
                            // compare as equal and "art" sorts before "Biology".
                            return lhs.get("Group_Name").toLowerCase().trim().compareTo(
                                    rhs.get("Group_Name").toLowerCase().trim());
                        }
                    });

            for (HashMap<String, String> map : listOfTeacherGroups) {
                listTeacherGroups.add(map.get("Group_Name"));
            }

            // The adapter wraps listTeacherGroups directly, which also serves as the lookup list
            // for group ids in sendData.
            adapterTeacher = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_item,
                    listTeacherGroups);
            adapterTeacher.setDropDownViewResource(R.layout.spinner_item);
        }

        if (listOfStaffGroups.size() > 0) {
            Collections.sort(listOfStaffGroups,
                    new Comparator<HashMap<String, String>>() {

                        @Override
                        public int compare(HashMap<String, String> lhs,
                                           HashMap<String, String> rhs) {
                            return lhs.get("Group_Name").toLowerCase().trim().compareTo(
                                    rhs.get("Group_Name").toLowerCase().trim());
                        }
                    });

            for (HashMap<String, String> map : listOfStaffGroups) {
                listStaffGroups.add(map.get("Group_Name"));
            }

            adapterStaff = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_item,
                    listStaffGroups);
            adapterStaff.setDropDownViewResource(R.layout.spinner_item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both dialogs return their comma-separated ids under the same "selectedstudent" extra.
        // Only the request code tells teachers and staff apart.
        if (requestCode == 107) {
            selectedTeachers = data.getStringExtra("selectedstudent");
            Log.d("TESt", selectedTeachers);
        } else if (requestCode == 205) {
            selectedStaff = data.getStringExtra("selectedstudent");
            Log.d("TESt1", selectedStaff);
        }
    }
}
