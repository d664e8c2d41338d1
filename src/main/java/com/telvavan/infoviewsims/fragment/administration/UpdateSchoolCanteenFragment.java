/*
 * Lets the user edit one school canteen menu item, held in the static hashMap, and sends the
 * change to the server with an HTTP PUT. onCreateView builds the term, branch, classroom and grade
 * level spinners from still-empty lists and fills the single menu row from hashMap.
 * onActivityCreated then loads the term, branch and classroom lists from the UserPreference cache
 * or the server and rebuilds those spinners, preselecting the ids found in hashMap. Row listeners
 * write the user's edits back into hashMap, and submitClick validates the choices and builds the
 * request from hashMap and the spinners. Each backing list gets a placeholder at index 0, so
 * spinner positions equal list indices.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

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

public class UpdateSchoolCanteenFragment extends BaseFragment {
    /**
     * Validation runs in a fixed order and stops at the first failure: branch (skipped when
     * SchoolBranch.hasAllBranches is true), grade level, a non-empty hashMap, then weekday and
     * menu type. Position 0 of a spinner counts as nothing chosen.
     */
    View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!SchoolBranch.hasAllBranches && spBranch.getSelectedItemPosition() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select_branch));
            } else if (spGradeLevel.getSelectedItemPosition() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select_gradelevel));
            } else if (hashMap.size() == 0) {
                Utils.showToast(getActivity(), getString(R.string.add_menu));
            } else {
                try {
                    // Index 0 of the weekday and menu type arrays counts as no choice, so a stored
                    // position of "0" blocks the submit just as a missing key does.
                    if (!hashMap.containsKey("weekdayposition") || hashMap.get("weekdayposition").trim().equalsIgnoreCase("0")) {
                        Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.weekdays));
                        return;
                    } else if (!hashMap.containsKey("menutypeposition") || hashMap.get("menutypeposition").trim().equalsIgnoreCase("0")) {
                        Utils.showToast(getActivity(), getString(R.string.selectmenutype));
                        return;
                    }
                    JSONObject jobj = new JSONObject();
                    // The school id is stored as a string and sent as an integer. A non-numeric
                    // value throws NumberFormatException, which the outer catch only logs, so
                    // nothing is sent and no message appears.
                    jobj.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
                    // Optional ids are read from the backing list at the spinner's position. This
                    // works because each list has the same placeholder at index 0 as its spinner.
                    // For example, spTerm position 2 reads listOfSchoolTerm.get(2), the second
                    // real term.
                    if (spTerm.getSelectedItemPosition() > 0) {
                        jobj.put("School_Term_Identifier", Integer.parseInt(listOfSchoolTerm.get(spTerm.getSelectedItemPosition()).get("School_Term_Identifier")));
                    }

                    if (spBranch.getSelectedItemPosition() > 0) {
                        jobj.put("Branch_Identifier", Integer.parseInt(listofBranch.get(spBranch.getSelectedItemPosition()).get("Branch_Identifier")));
                    }

                    if (spClassroom.getSelectedItemPosition() > 0) {
                        jobj.put("Classroom_Identifier", Integer.parseInt(listofClassRoom.get(spClassroom.getSelectedItemPosition()).get("Classroom_Identifier")));
                    }

                    // The grade level is sent as the spinner's displayed text, not as its index.
                    if (spGradeLevel.getSelectedItemPosition() > 0) {
                        jobj.put("Grade_Level", spGradeLevel.getSelectedItem().toString());
                    }

                    jobj.put("Updated_By", pref.getName());
                    jobj.put("Updated_Datetime", Utils.getCurrentTimeAndDate2());


                    // Menus always holds exactly one object, built from hashMap.
                    JSONArray menuArray = new JSONArray();
                    String Weekdays[] = getResources().getStringArray(R.array.weekday);
                    String MenuType[] = getResources().getStringArray(R.array.menutype);

                    JSONObject menuObject = new JSONObject();
                    menuObject.put("School_Cafeteria_Menu_Identifier", Integer.parseInt(hashMap.get("School_Cafeteria_Menu_Identifier")));
                    // Stored positions are turned back into display strings. A weekdayposition of
                    // "3" sends Weekdays[3], the same entry the row spinner showed at position 3,
                    // because both read R.array.weekday.
                    menuObject.put("Week_Day", Weekdays[Integer.parseInt(hashMap.get("weekdayposition"))]);
                    menuObject.put("Menu_Type", MenuType[Integer.parseInt(hashMap.get("menutypeposition"))]);
                    // Menu_Image is sent as the four-letter text "null", not as a JSON null.
                    menuObject.put("Menu_Image", "null");
                    menuObject.put("Menu_Details", hashMap.get("Menu_Details"));
                    menuArray.put(menuObject);
                    jobj.put("Menus", menuArray);

                    Log.e("json", jobj.toString());

                    Map<String, String> httpParams = new HashMap<>();
                    httpParams.put("url", Constant.URL + "school/canteen_menu/update");
                    httpParams.put("body", jobj.toString());

                    // The URL and JSON body travel in httpParams, and the result arrives in
                    // exactly one of the two callbacks below.
                    new ParseController(getActivity(), ParseController.HttpMethod.PUT, httpParams, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject jsObj = new JSONObject(response);
                                // Only this exact message, compared ignoring case, counts as
                                // success: it is shown and the fragment leaves the back stack. Any
                                // other message changes nothing on screen. A body that is not JSON
                                // or lacks "message" throws, and the raw response is shown in an
                                // error alert.
                                if (jsObj.getString("message").equalsIgnoreCase("Menu item(s) have been updated.")) {
                                    Utils.showToast(getActivity(), jsObj.getString("message"));
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            } catch (Exception e) {
                                displayErrorAlert(response);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(String error) {
                            displayErrorAlert(error);
                        }
                    });
                } catch (Exception e) {
                    // Any JSON or number parsing failure while building the request lands here and
                    // is only logged, so the PUT is not made.
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Holds the single inflated menu row. setData empties it before adding, so calling it again
     * still leaves one row.
     */
    private LinearLayout layoutforItems;
    /**
     * After setBranchSpinner runs, this is a copy of SchoolBranch.listOfBranch with a "Select
     * Branch" entry at index 0. Both submit and the branch listener index into it by spinner
     * position.
     */
    private List<HashMap<String, String>> listofBranch = new ArrayList<>();
    /**
     * The classrooms currently offered: either all of masterListOfClasses or one branch's share,
     * sorted by name, with a placeholder at index 0.
     */
    private ArrayList<HashMap<String, String>> listofClassRoom = new ArrayList<>();
    /**
     * The full classroom list as returned by SchoolBranch.filterBranch. It is kept apart from
     * listofClassRoom so that choosing the branch placeholder can bring back every classroom.
     */
    private ArrayList<HashMap<String, String>> masterListOfClasses = new ArrayList<>();
    /**
     * Only element 0 of each array is used, as the label of the matching spinner's placeholder.
     */
    private String[] strBranch, strClass, strTerm;
    private Spinner spTerm, spBranch, spClassroom, spGradeLevel;
    /**
     * Holds only terms flagged as current, plus the placeholder at index 0 once the spinner is
     * built.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * Created in onActivityCreated, so it is still null while initUI runs from onCreateView.
     */
    private UserPreference pref;
    /**
     * The menu item being edited, keyed by server field names such as Week_Day, Menu_Type,
     * Menu_Details and the term, branch and classroom ids. It must be set before the view is
     * created, or initUI pops the fragment. This fragment adds weekdayposition and
     * menutypeposition and overwrites values as the user edits. Being static, it is shared by
     * every instance.
     */
    public static HashMap<String, String> hashMap;


    /**
     * Attaches the bundle as arguments. The record to edit is taken from the static hashMap, not
     * from the bundle.
     */
    public static UpdateSchoolCanteenFragment newInstance(Bundle bundle) {
        UpdateSchoolCanteenFragment addStudentFrag = new UpdateSchoolCanteenFragment();
        addStudentFrag.setArguments(bundle);
        return addStudentFrag;
    }

    /**
     * This runs after onCreateView, so the spinners already exist when the lists arrive and are
     * rebuilt.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        getTermAndBranchList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.updatecanteen, container, false);
        initUI(view);
        setTitle(getString(R.string.updatecanteen));
        return view;
    }

    /**
     * At this point the lists are still empty. The term and classroom spinners therefore get their
     * string-array defaults and the branch spinner is hidden until getTermAndBranchList rebuilds
     * them.
     */
    private void initUI(View view) {
        spBranch = (Spinner) view.findViewById(R.id.spbranch);
        spTerm = (Spinner) view.findViewById(R.id.spterm);
        spClassroom = (Spinner) view.findViewById(R.id.spclassroom);
        spGradeLevel = (Spinner) view.findViewById(R.id.spgradelevel);

        strBranch = getResources().getStringArray(R.array.selectbranch);
        strClass = getResources().getStringArray(R.array.classroom);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        layoutforItems = (LinearLayout) view.findViewById(R.id.layoutforitems);

        setTermSpinner();
        setBranchSpinner();
        setSpClassRoom();

        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.gradelevel));
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spGradeLevel.setAdapter(adapter);


        view.findViewById(R.id.btnsubmit).setOnClickListener(submitClick);

        // Without a record there is nothing to edit, so the fragment removes itself from the back
        // stack.
        if (hashMap != null) {
            setData();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }


    /**
     * Loads the three lists one after another, each in its own try so a failure in one does not
     * stop the others. A non-empty cached JSON array is used directly. Otherwise, with a network,
     * a GET by school id is made; with no network, internetError is called. A cache string that is
     * not valid JSON throws in the length check, is logged, and that list is skipped.
     */
    private void getTermAndBranchList() {
        //Get Term List
        try {
            if (new JSONArray(pref.getTermCache()).length() > 0) {
                fillTerm(pref.getTermCache());
            } else if (Utils.isNetworkAvailable(getActivity())) {
                Map<String, String> httpParam = new HashMap<>();
                httpParam.put("url", Constant.URL + "school_term?school_id=" + pref.getSchoolId());

                // The term request passes false where the branch and classroom requests pass true,
                // and its failure callback does nothing.
                new ParseController(getActivity(), ParseController.HttpMethod.GET, httpParam, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        fillTerm(response);
                    }

                    @Override
                    public void onFailed(String error) {

                    }

                });
            } else {
                internetError();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Get Branch List
        try {
            if (new JSONArray(pref.getBranchCache()).length() > 0) {
                fillBranch(pref.getBranchCache());
            } else if (Utils.isNetworkAvailable(getActivity())) {
                Map<String, String> httpParam = new HashMap<>();
                httpParam.put("url", Constant.URL + "school/branch?school_id=" + pref.getSchoolId());

                new ParseController(getActivity(), ParseController.HttpMethod.GET, httpParam, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        // The response body is not used here; fillBranch receives
                        // pref.getBranchCache() and builds its list from
                        // SchoolBranch.listOfBranch.
                        fillBranch(pref.getBranchCache());
                    }

                    @Override
                    public void onFailed(String error) {
                        // Of the three requests, only the branch request reports a failure to the
                        // user.
                        displayErrorAlert(error);
                    }

                });
            } else {
                internetError();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Get ClassRoom List
        try {
            if (new JSONArray(pref.getClassroomCache()).length() > 0) {
                fillClassroom(pref.getClassroomCache());
            } else if (Utils.isNetworkAvailable(getActivity())) {
                Map<String, String> httpParam = new HashMap<>();
                httpParam.put("url", Constant.URL + "classroom?school_id=" + pref.getSchoolId());

                new ParseController(getActivity(), ParseController.HttpMethod.GET, httpParam, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        fillClassroom(response);
                    }

                    @Override
                    public void onFailed(String error) {

                    }

                });
            } else {
                internetError();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only terms whose Current_Term_Indicator is "1", copying six fields of each into a map.
     * A missing field throws, so the fail_record toast appears and setTermSpinner is not called.
     */
    private void fillTerm(String response) {
        try {
            JSONArray jArray = new JSONArray(response);
            // Clearing is needed because setTermSpinner inserts a placeholder into this list;
            // without it, a second load would add duplicate terms and a second placeholder.
            listOfSchoolTerm.clear();

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObject = jArray.getJSONObject(i);
                if (jObject.getString("Current_Term_Indicator").equalsIgnoreCase("1")) {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("School_Term_Identifier", jObject.getString("School_Term_Identifier"));
                    hashMap.put("Begin_Date", jObject.getString("Begin_Date"));
                    hashMap.put("End_Date", jObject.getString("End_Date"));
                    hashMap.put("Term_Name", jObject.getString("Term_Name"));
                    hashMap.put("Note_Comment", jObject.getString("Note_Comment"));
                    hashMap.put("Current_Term_Indicator", jObject.getString("Current_Term_Indicator"));
                    listOfSchoolTerm.add(hashMap);
                }
            }
            setTermSpinner();
        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
        }
    }

    /**
     * Parses the response with ClassRoom.getClassRoomList and passes the result through
     * SchoolBranch.filterBranch to form the master list, then shows a copy. Because it is a copy,
     * the later clear in setClassroomBranch cannot empty the master list.
     */
    private void fillClassroom(String response) {
        listofClassRoom.clear();
        masterListOfClasses = ClassRoom.getClassRoomList(response);
        masterListOfClasses = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClasses));
        listofClassRoom = new ArrayList<>(masterListOfClasses);
        setSpClassRoom();
    }

    /**
     * Replaces the list with a fresh copy of SchoolBranch.listOfBranch, so the placeholder added
     * by setBranchSpinner never lands in the shared list. The response is shown only if building
     * the spinner throws.
     */
    private void fillBranch(String response) {
        try {
            listofBranch.clear();
            listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
            setBranchSpinner();
        } catch (Exception e) {
            e.printStackTrace();
            displayErrorAlert(response);
        }
    }

    /**
     * Builds the one editable row from hashMap: the grade level, weekday and menu type are
     * preselected and the details text is filled in. Listeners then keep hashMap in step with the
     * user's edits.
     */
    private void setData() {
        layoutforItems.removeAllViews();

        String Grade_Level = hashMap.get("Grade_Level");
        // Only the array entry is trimmed before the case-insensitive compare. On a match, that
        // index is selected; otherwise the spinner stays at position 0.
        if (Grade_Level != null && Grade_Level.trim().length() > 0) {
            String grade[] = getResources().getStringArray(R.array.gradelevel);
            for (int i = 0; i < grade.length; i++) {
                if (grade[i].trim().equalsIgnoreCase(Grade_Level)) {
                    spGradeLevel.setSelection(i);
                    break;
                }
            }
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        final View rootView;
        rootView = layoutInflater.inflate(R.layout.rowupdateschoolcanteen, layoutforItems, false);
        rootView.setTag(0);

        final EditText etmeal = (EditText) rootView.findViewById(R.id.etmeal);
        final Spinner spdays = (Spinner) rootView.findViewById(R.id.spday);
        final Spinner spmenu = (Spinner) rootView.findViewById(R.id.spmenu);

        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.weekday));
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spdays.setAdapter(adapter);

        ArrayAdapter adap = new ArrayAdapter(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.menutype));
        adap.setDropDownViewResource(R.layout.spinner_item);
        spmenu.setAdapter(adap);

        String Weekdays[] = getResources().getStringArray(R.array.weekday);
        String MenuType[] = getResources().getStringArray(R.array.menutype);

        // Both positions are reset to "0" before matching. A Week_Day or Menu_Type that matches no
        // array entry therefore leaves "0", and submit asks the user to choose.
        hashMap.put("weekdayposition", "0");
        hashMap.put("menutypeposition", "0");

        //auto check weekday
        String Week_Day = hashMap.get("Week_Day");
        // For example, if Week_Day equals Weekdays[2] ignoring case, the spinner shows index 2 and
        // weekdayposition becomes "2".
        if (Week_Day != null && Week_Day.trim().length() > 0) {
            for (int i = 0; i < Weekdays.length; i++) {
                if (Weekdays[i].trim().equalsIgnoreCase(Week_Day)) {
                    spdays.setSelection(i);
                    hashMap.put("weekdayposition", "" + i);
                    break;
                }
            }
        }

        //auto check Menu Type
        String Menu_Type = hashMap.get("Menu_Type");
        if (Menu_Type != null && Menu_Type.trim().length() > 0) {
            for (int i = 0; i < MenuType.length; i++) {
                if (MenuType[i].trim().equalsIgnoreCase(Menu_Type)) {
                    spmenu.setSelection(i);
                    hashMap.put("menutypeposition", "" + i);
                    break;
                }
            }
        }

        // The text is set before the watcher is attached, so this initial fill does not go through
        // afterTextChanged; Menu_Details already holds the value.
        etmeal.setText(hashMap.get("Menu_Details"));

        // Every selection overwrites the stored position as a string, and submit parses it back to
        // index the weekday array.
        spdays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                hashMap.put("weekdayposition", "" + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Same mechanism as the weekday spinner, but for menutypeposition and the menu type array.
        spmenu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                hashMap.put("menutypeposition", "" + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        etmeal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit replaces Menu_Details with the full current text, which submit sends
                // as typed.
                hashMap.put("Menu_Details", editable.toString());
            }
        });

        layoutforItems.addView(rootView);
    }

    /**
     * Builds the term spinner from listOfSchoolTerm with a placeholder at index 0, then selects
     * the term whose id matches School_Term_Identifier in hashMap. The placeholder's spinner
     * position 0 makes submit omit the term id. An empty list shows the schoolterm string array
     * instead.
     */
    private void setTermSpinner() {

        if (listOfSchoolTerm.size() != 0) {
            List<String> mYearList = new ArrayList<>();
            // Names are collected before the placeholder is inserted. Once both the list and the
            // label list gain entry 0, spinner index i matches listOfSchoolTerm index i.
            for (HashMap hash : listOfSchoolTerm) {
                mYearList.add((String) hash.get("Term_Name"));
            }

            HashMap<String, String> hashschoolTerms = new HashMap<>();
            hashschoolTerms.put("School_Term_Identifier", "0");
            hashschoolTerms.put("Begin_Date", "");
            hashschoolTerms.put("End_Date", "");
            hashschoolTerms.put("Term_Name", "Select School Term");
            hashschoolTerms.put("Note_Comment", "");
            hashschoolTerms.put("Current_Term_Indicator", "");

            listOfSchoolTerm.add(0, hashschoolTerms);
            // The spinner shows strTerm[0], not the placeholder map's Term_Name.
            mYearList.add(0, strTerm[0]);

            ArrayAdapter<String> schoolTermsAdap = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, mYearList);
            schoolTermsAdap.setDropDownViewResource(R.layout.spinner_item);
            spTerm.setAdapter(schoolTermsAdap);

            String School_Term_Identifier = hashMap.get("School_Term_Identifier");
            for (int i = 0; i < listOfSchoolTerm.size(); i++) {
                // If hashMap has no term id, equalsIgnoreCase(null) is false for every entry and
                // the selection stays where setAdapter left it.
                if (listOfSchoolTerm.get(i).get("School_Term_Identifier").equalsIgnoreCase(School_Term_Identifier)) {
                    spTerm.setSelection(i);
                    break;
                }
            }
        } else {
            ArrayAdapter adapte = new ArrayAdapter(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.schoolterm));
            adapte.setDropDownViewResource(R.layout.spinner_item);
            spTerm.setAdapter(adapte);
        }
    }

    /**
     * The branch spinner is shown only when branches exist; otherwise it is hidden. The
     * placeholder and preselection follow the same scheme as the term spinner.
     */
    private void setBranchSpinner() {
        if (listofBranch != null && listofBranch.size() != 0) {
            spBranch.setVisibility(View.VISIBLE);
            List<String> branchList = new ArrayList<>();
            for (HashMap hash : listofBranch) {
                branchList.add((String) hash.get("Branch_Name"));
            }

            HashMap<String, String> branchName = new HashMap<String, String>();
            branchName.put("Branch_Identifier", "0");
            branchName.put("Branch_Name", "Select Branch");
            listofBranch.add(0, branchName);

            branchList.add(0, strBranch[0]);
            spBranch.setAdapter(spinnerAdap2(branchList));

            String Branchid = hashMap.get("Branch_Identifier");
            if (Branchid != null && Branchid.trim().length() > 0) {
                for (int i = 0; i < listofBranch.size(); i++) {
                    if (Branchid.equalsIgnoreCase(listofBranch.get(i).get("Branch_Identifier"))) {
                        spBranch.setSelection(i);
                        break;
                    }
                }
            }

            // Choosing a branch narrows the classroom spinner to that branch, and choosing the
            // placeholder restores every classroom from the master list. Either way setSpClassRoom
            // runs again and retries the classroom preselection from hashMap.
            spBranch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (i > 0) {
                        setClassroomBranch(listofBranch.get(i).get("Branch_Identifier"));
                    } else {
                        listofClassRoom = new ArrayList<>(masterListOfClasses);
                        setSpClassRoom();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

        } else {
            spBranch.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds listofClassRoom from master entries whose Branch_Identifier equals branchid,
     * ignoring case. For example, branchid "4" keeps only the classrooms tagged with branch 4.
     * Clearing first also drops the old placeholder, which setSpClassRoom adds back.
     */
    private void setClassroomBranch(String branchid) {
        listofClassRoom.clear();
        for (HashMap<String, String> hash : masterListOfClasses) {
            if (branchid.equalsIgnoreCase(hash.get("Branch_Identifier"))) {
                listofClassRoom.add(hash);
            }
        }
        setSpClassRoom();
    }

    /**
     * Sorts by name, ignoring case and surrounding spaces, before inserting the placeholder, so
     * the placeholder stays first. The labels are then built in the same order so positions line
     * up. The classroom whose id matches hashMap is selected only if it is in the current list, so
     * one from another branch is not found. An empty list shows the classroom string array
     * instead.
     */
    private void setSpClassRoom() {
        if (listofClassRoom != null && listofClassRoom.size() != 0) {
            //sorting array
            Collections.sort(listofClassRoom, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> item, HashMap<String, String> item2) {
                    return item.get("Classroom_Name").toLowerCase().trim().compareTo(item2.get("Classroom_Name").toLowerCase().trim());
                }
            });

            List<String> classlist = new ArrayList<>();
            for (HashMap hash : listofClassRoom) {
                classlist.add((String) hash.get("Classroom_Name"));
            }

            HashMap<String, String> classname = new HashMap<String, String>();
            classname.put("Classroom_Name", "Select Classroom");
            classname.put("Classroom_Identifier", "0");
            listofClassRoom.add(0, classname);

            classlist.add(0, strClass[0]);
            spClassroom.setAdapter(spinnerAdap2(classlist));

            // Runs on every rebuild, so returning to the placeholder branch reselects the edited
            // record's classroom when it is present again.
            String ClassiD = hashMap.get("Classroom_Identifier");
            if (ClassiD != null && ClassiD.trim().length() > 0) {
                for (int i = 0; i < listofClassRoom.size(); i++) {
                    if (ClassiD.equalsIgnoreCase(listofClassRoom.get(i).get("Classroom_Identifier"))) {
                        spClassroom.setSelection(i);
                        break;
                    }
                }
            }
        } else {
            ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.classroom));
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spClassroom.setAdapter(adapter);
        }
    }
}
