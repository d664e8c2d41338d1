/*
 * Loads one classroom, lets the user edit its fields, its school term and its teacher list, and
 * writes the changes back through REST calls. The classroom id comes from the static hashmap,
 * which the opener must fill before onActivityCreated runs. getClassRoom fills the form and
 * remembers the first linked term, getClassroomTeacher keeps the current teacher links and marks
 * matching Teacher objects read from the employee cache, and setSpTeacher draws one checkbox row
 * per teacher, whose clicks edit selectedTeachers through setClassTeacher. Submit validates the
 * form and sends a PUT; only an "ok" reply leads sortClassroomTerm and sortClassroomTeacher to
 * diff the loaded state against the edits and send create, update or delete requests.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.LoginFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateClassroomFragment extends BaseFragment {

    private LinearLayout llayout, llcollapse, llteacher;
    private AutoCompleteTextView spGradeLevel, spGradingScaleType, spCurrType, spStatus, spBranch, spGradelevelNumber,
            spSchoolTerm;
    private EditText etClassRoomName, etDesc, etTotalStudent, etLocation, etClassroomCode, etExpectedAvg;
    private String[] strGradeLevel, strCurrType, strGradeScale, strStatus;
    private UserPreference userPreference;
    private ImageView imgcollapse, imgStatus, imgGradeLevel, imgGradeScaleType, imgCurrType, imgBranch,
            imgGradelevelNumber;
    private String userschoolid;
    private ArrayList<Teacher> listofTeachers;
    /**
     * Filled from outside before this fragment attaches; only its Classroom_Identifier entry is
     * read, parsed as an int in getClassRoom. Being static, it holds whatever the last opener
     * stored there.
     */
    public static HashMap<String, String> hashmap;
    private DatabaseHelper dbHelper;
    /**
     * Copy of the school's terms taken when the fragment is built; entry i must describe the same
     * term as entry i of listTerm, because term ids are found through listTerm.indexOf.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(
            SchoolTerm.listOfSchoolTerm);

    /**
     * classId is set by getClassRoom and goes into every URL and body; termID is the
     * School_Term_Identifier of the classroom's first linked term at load time, compared on submit
     * to decide whether the term changed.
     */
    private int classId = 0, termID;
    /**
     * Classroom_Terms array from the load reply; the term methods read its first entry, so a
     * submit relies on a load that reached this assignment.
     */
    private JSONArray termArray;
    /**
     * Valid choices for each dropdown, filled in initUI; both the load and the submit test field
     * text against them with contains, which is exact and case-sensitive.
     */
    private List<String> listGradeLevel = new ArrayList<>();
    private List<String> listGradingScale = new ArrayList<>();
    private List<String> listCurrType = new ArrayList<>();
    private List<String> listGradeLevelNum = new ArrayList<>();
    private List<String> listStatus = new ArrayList<>();
    private List<String> listTerm = new ArrayList<>(SchoolTerm.listSchoolTerm);
    /**
     * Shared with SchoolBranch, not copied; listBranch holds the branch names in the same order,
     * so a name's index in listBranch selects its map here.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = SchoolBranch.listOfBranch;
    /**
     * listOfClassTeachers is the set of teacher links as last loaded; selectedTeachers starts with
     * the same map objects and is then edited by the checkboxes. sortClassroomTeacher diffs the
     * two.
     */
    private ArrayList<HashMap<String, String>> listOfClassTeachers = new ArrayList<>();
    private ArrayList<HashMap<String, String>> selectedTeachers = new ArrayList<>();
    private List<String> listBranch = SchoolBranch.listBranch;

    /**
     * Runs after onCreateView, so initUI has already filled the choice lists that getClassRoom
     * checks against. getClassRoom must run first because it sets classId, which
     * getClassroomTeacher puts into its URL; getTechersList fills listofTeachers, which the
     * teacher reply callback walks to mark assigned teachers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dbHelper = new DatabaseHelper(getActivity());
        userPreference = new UserPreference(getActivity());
        userschoolid = userPreference.getSchoolId();

        getClassRoom();
        getClassroomTeacher();
        getTechersList();
    }

    /**
     * Fetches the classroom with detail=1 and copies the first element of the reply into the form.
     * Each dropdown is set only when the stored value is non-blank and is one of that dropdown's
     * choices, so an unknown value leaves the field empty and submit will then ask for a choice.
     * An empty array shows the fail_record message.
     */
    private void getClassRoom() {
        // The identifier must parse as an int; it is stored in classId here, before the request is
        // built.
        classId = Integer.parseInt(hashmap.get("Classroom_Identifier"));
        Map<String, String> param = new HashMap<>();
        param.put("url", Constant.URL + "classroom?class_id=" + classId + "&detail=1");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONArray array = new JSONArray(response);
                            if (array.length() > 0) {
                                JSONObject obj = array.getJSONObject(0);

                                etClassRoomName.setText(getText(obj.getString("Classroom_Name")));
                                etDesc.setText(getText(obj.getString("Classroom_Description")));
                                etTotalStudent.setText(getText(obj.getString("Total_Students")));
                                etLocation.setText(getText(obj.getString("Classroom_Location")));
                                etClassroomCode.setText(getText(obj.getString("Classroom_Code")));
                                etExpectedAvg.setText(getText(obj.getString("Expected_Minimum_Average_Score")));

                                String getGradeLevel = getText(obj.getString("Grade_Level"));
                                if (getGradeLevel.trim().length() > 0 && listGradeLevel.contains(getGradeLevel)) {
                                    spGradeLevel.setText(getGradeLevel);
                                }

                                String getGradingScaleType = getText(obj.getString("Grading_Scale_Type"));
                                if (getGradingScaleType.trim().length() > 0
                                        && listGradingScale.contains(getGradingScaleType)) {
                                    spGradingScaleType.setText(getGradingScaleType);
                                }

                                String getCurrType = getText(obj.getString("Curriculum_Type"));
                                if (getCurrType.trim().length() > 0 && listCurrType.contains(getCurrType)) {
                                    spCurrType.setText(getCurrType);
                                }

                                String getStatus = getText(obj.getString("Status"));
                                if (getStatus.trim().length() > 0 && listStatus.contains(getStatus)) {
                                    spStatus.setText(getStatus);
                                }

                                // Level_Name is stored as prefix_number by callWebService, e.g.
                                // "KG_3"; only the part after the first underscore fills the
                                // number dropdown, giving "3". A value with no underscore leaves
                                // the field untouched, and the prefix is never read back, since
                                // the grade level comes from Grade_Level.
                                String levelName = getText(obj.getString("Level_Name"));
                                if (getText(levelName).trim().length() > 0) {
                                    if (levelName.contains("_")) {
                                        levelName = levelName.split("_")[1];
                                        spGradelevelNumber.setText(levelName);
                                    }
                                }

                                // The branch name is found by identifier, ignoring case; when no
                                // branch matches, the dropdown stays empty.
                                String Branch_Identifier = getText(obj.getString("Branch_Identifier"));
                                if (getText(Branch_Identifier).trim().length() > 0) {
                                    for (HashMap<String, String> map : listOfBranch) {
                                        if (map.get("Branch_Identifier").equalsIgnoreCase(Branch_Identifier)) {
                                            spBranch.setText(map.get("Branch_Name"));
                                            break;
                                        }
                                    }
                                }
                                // Only the first linked term is shown and remembered; termID keeps
                                // its id so a submit can tell whether the user picked another
                                // term.
                                termArray = obj.getJSONArray("Classroom_Terms");
                                if(termArray.length() > 0){
                                    JSONObject termObj = termArray.getJSONObject(0);
                                    termID = termObj.getInt("School_Term_Identifier");
                                    String getTerm = String.valueOf(termID);
                                    if (getText(getTerm).trim().length() > 0) {
                                        for (HashMap<String, String> map : listOfSchoolTerm) {
                                            // Ids are compared as strings, ignoring case, against
                                            // the cached term list, and the matching map's
                                            // Term_Name is shown.
                                            if (getText(map.get("School_Term_Identifier")).equalsIgnoreCase(getTerm)) {
                                                spSchoolTerm.setText(map.get("Term_Name"));
                                                break;
                                            }
                                        }
                                    }

                                }

                            } else {
                                Utils.showToast(getActivity(), getString(R.string.fail_record));
                            }

                        } catch (Exception e) {
                            // Any exception while reading the reply, such as a missing key, shows
                            // the raw response as a toast.
                            Utils.showToast(getActivity(), response);
                        }
                    }

                    @Override
                    public void onFailed(String response) {
                        Utils.showToast(getActivity(), response);
                    }
                });

    }

    /**
     * Builds listofTeachers from the employee cache JSON held in UserPreference, reading only the
     * three name fields and the id of each entry under Teachers. With an empty array the list is
     * left as it was and the fail_record toast is shown; a missing key or bad JSON is only
     * printed.
     */
    private void getTechersList() {
        try {
            JSONObject localData = new JSONObject(userPreference.getEmployeeCache());
            JSONArray teacherList = localData.getJSONArray("Teachers");
            if (teacherList.length() > 0) {
                listofTeachers = new ArrayList<>();
                for (int k = 0; k < teacherList.length(); k++) {
                    Teacher list = new Teacher();
                    JSONObject obj = teacherList.getJSONObject(k);
                    list.setFrist_Name(obj.getString("Frist_Name"));
                    list.setMiddle_Name(obj.getString("Middle_Name"));
                    list.setLast_Name(obj.getString("Last_Name"));
                    list.setTeacher_Identifier(obj.getString("Teacher_Identifier"));
                    listofTeachers.add(list);
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the teacher rows in llayout, one per Teacher, sorted by first plus last name
     * compared lower-cased. Checkbox states come from flags that getClassroomTeacher sets: status
     * "true" means linked to this classroom, certificate "1" means class teacher. Nothing is drawn
     * when listofTeachers is null or empty.
     */
    private void setSpTeacher() {
        if (listofTeachers != null && listofTeachers.size() != 0) {
            // Sorting happens before the rows are tagged, so a row's tag is its index in the
            // sorted list; re-sorting without rebuilding the rows would point tags at other
            // teachers.
            Collections.sort(listofTeachers, new Comparator<Teacher>() {
                public int compare(Teacher arg0, Teacher arg1) {
                    String str0 = arg0.getFrist_Name() + " " + arg0.getLast_Name();
                    String str1 = arg1.getFrist_Name() + " " + arg1.getLast_Name();
                    return str0.toLowerCase().trim().compareTo(str1.toLowerCase().trim());
                }
            });

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Clearing first keeps a second call from stacking a duplicate set of rows.
            llayout.removeAllViews();
            // i is a one-element array so the listeners can write to it. Every row shares it and
            // the loop leaves it at the list size, so each listener first reloads its own row
            // index from the view tag.
            for (final int[] i = {0}; i[0] < listofTeachers.size(); i[0]++) {
                final View view = inflater.inflate(R.layout.rowselectclassroomteacher, llayout, false);
                view.setTag(i[0]);
                Teacher tech = listofTeachers.get(i[0]);
                TextView tvTeacher = (TextView) view.findViewById(R.id.tvteacher);
                final CheckBox chkSelect = (CheckBox) view.findViewById(R.id.chkselect);
                final CheckBox chkClassTeacher = (CheckBox) view.findViewById(R.id.chkclassteacher);

                tvTeacher.setText(tech.getFrist_Name() + " " + tech.getLast_Name());

                if ("1".equalsIgnoreCase(tech.getCertificate())) {
                    chkClassTeacher.setChecked(true);
                }
                if ("true".equalsIgnoreCase(tech.getStatus())) {
                    chkSelect.setChecked(true);
                }

                // Unticking select also unticks class teacher on screen. setChecked does not fire
                // the other box's click listener, so only the select change reaches
                // setClassTeacher, which removes the whole entry anyway.
                chkSelect.setOnClickListener(v -> {
                    i[0] = (int) view.getTag();
                    setClassTeacher(chkSelect.isChecked(), listofTeachers.get(i[0]).getTeacher_Identifier(), "select");
                    if (!chkSelect.isChecked()) {
                        chkClassTeacher.setChecked(false);
                    }
                });

                // Ticking class teacher also ticks select on screen. setClassTeacher with "Class
                // Teacher" adds an absent teacher with indicator "1", so no separate select call
                // is needed.
                chkClassTeacher.setOnClickListener(v -> {
                    i[0] = (int) view.getTag();
                    setClassTeacher(chkClassTeacher.isChecked(), listofTeachers.get(i[0]).getTeacher_Identifier(), "Class Teacher");
                    if (chkClassTeacher.isChecked()) {
                        chkSelect.setChecked(true);
                    }
                });
                llayout.addView(view);
            }
        }
    }

    /**
     * Inflates the layout and wires every view through initUI, so the views and choice lists exist
     * before onActivityCreated starts the loads.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.updateclassroom, container, false);
        initUI(view);
        Constant.setupUI(view.findViewById(R.id.hidekeyboardui), getActivity());
        setTitle(getString(R.string.updateclassroom));
        return view;
    }

    private void initUI(View view) {
        llayout = (LinearLayout) view.findViewById(R.id.llayout);
        llcollapse = (LinearLayout) view.findViewById(R.id.llcollapse);
        llteacher = (LinearLayout) view.findViewById(R.id.llteacher);
        spSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        spGradeLevel = (AutoCompleteTextView) view.findViewById(R.id.spgradelevel);
        spGradingScaleType = (AutoCompleteTextView) view.findViewById(R.id.spgradingscaletype);
        spCurrType = (AutoCompleteTextView) view.findViewById(R.id.spcurriculumtype);
        spStatus = (AutoCompleteTextView) view.findViewById(R.id.spstatus);
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        spGradelevelNumber = (AutoCompleteTextView) view.findViewById(R.id.spgradelevelnum);
        etClassRoomName = (EditText) view.findViewById(R.id.etclassroomname);
        etDesc = (EditText) view.findViewById(R.id.etclassroomdesc);
        etTotalStudent = (EditText) view.findViewById(R.id.ettotalstudent);
        etLocation = (EditText) view.findViewById(R.id.etlocation);
        etClassroomCode = (EditText) view.findViewById(R.id.etclassroomcode);
        etExpectedAvg = (EditText) view.findViewById(R.id.etexpectedavg);
        imgcollapse = (ImageView) view.findViewById(R.id.imgcollapse);
        imgStatus = (ImageView) view.findViewById(R.id.imgstatus);
        imgGradeLevel = (ImageView) view.findViewById(R.id.imggradelevel);
        imgGradeScaleType = (ImageView) view.findViewById(R.id.imggradingscaletype);
        imgCurrType = (ImageView) view.findViewById(R.id.imgcurriculumtype);
        imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
        imgGradelevelNumber = (ImageView) view.findViewById(R.id.imggradelevelnum);
        ImageView imgSchoolTerm = (ImageView) view.findViewById(R.id.imgschoolterm);

        // The three arrays kept as fields are needed later for their first entries, which
        // callWebService shows as prompts.
        strGradeLevel = getResources().getStringArray(R.array.gradelevel);
        strCurrType = getResources().getStringArray(R.array.curriculumtype);
        strGradeScale = getResources().getStringArray(R.array.gradingscaletype);
        strStatus = getResources().getStringArray(R.array.statusarray);
        String[] strGradeLevelNum = getResources().getStringArray(R.array.grade_level_number);

        listCurrType.addAll(Arrays.asList(strCurrType));
        listGradeLevel.addAll(Arrays.asList(strGradeLevel));
        listGradingScale.addAll(Arrays.asList(strGradeScale));
        listGradeLevelNum.addAll(Arrays.asList(strGradeLevelNum));
        listStatus.addAll(Arrays.asList(strStatus));

        // The first entry of these three arrays is kept out of the choices and is instead shown as
        // the toast when that field's text is not a valid choice. The number and status lists keep
        // every entry.
        listGradeLevel.remove(0);
        listGradingScale.remove(0);
        listCurrType.remove(0);

        setDropdownFilter(spGradeLevel, imgGradeLevel, listGradeLevel);
        setDropdownFilter(spGradingScaleType, imgGradeScaleType, listGradingScale);
        setDropdownFilter(spCurrType, imgCurrType, listCurrType);
        setDropdownFilter(spGradelevelNumber, imgGradelevelNumber, listGradeLevelNum);
        setDropdownFilter(spStatus, imgStatus, listStatus);

        // The term dropdown gets setDropdownFilter like the others and then has its adapter
        // replaced by spinnerAdap2 over the same list.
        setDropdownFilter(spSchoolTerm,imgSchoolTerm,listTerm);
        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));

        // Toggles the teacher section and swaps the arrow icon to match its new state.
        llcollapse.setOnClickListener(v -> {
            if (llteacher.getVisibility() == View.VISIBLE) {
                llteacher.setVisibility(View.GONE);
                imgcollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
            } else {
                llteacher.setVisibility(View.VISIBLE);
                imgcollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
            }
        });

        // With no branches the whole branch row is hidden, and callWebService skips the branch
        // check.
        if (listOfBranch.size() > 0) {
            setDropdownFilter(spBranch, imgBranch, listBranch);
        } else {
            view.findViewById(R.id.relbranch).setVisibility(View.GONE);
        }

        Button btnSubmit = (Button) view.findViewById(R.id.btnsubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callWebService();
            }

        });
    }

    /**
     * Validates the form in a fixed order, shows a toast for the first check that fails and stops
     * there. Name, description and location must be non-empty after trimming; total students and
     * code may be blank. Each dropdown must hold text equal to one of its choices. When all pass,
     * the whole classroom is sent as a PUT to classroom/{classId}.
     */
    private void callWebService() {
        String className = etClassRoomName.getText().toString().trim();
        String desc = etDesc.getText().toString().trim();
        String totalStudent = etTotalStudent.getText().toString().trim();
        String location = etLocation.getText().toString().trim();
        String classCodee = etClassroomCode.getText().toString().trim();

        if (className.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.classroomname));
            etClassRoomName.requestFocus();
        } else if (desc.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.description));
            etDesc.requestFocus();
        } else if (location.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.location));
            etLocation.requestFocus();
        } else if (!listGradeLevel.contains(spGradeLevel.getText().toString())) {
            Utils.showToast(getActivity(), strGradeLevel[0]);
        } else if (!listGradeLevelNum.contains(spGradelevelNumber.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.select_grade_level_number));
        } else if (!listGradingScale.contains(spGradingScaleType.getText().toString())) {
            Utils.showToast(getActivity(), strGradeScale[0]);
        } else if (!listCurrType.contains(spCurrType.getText().toString())) {
            Utils.showToast(getActivity(), strCurrType[0]);
        } else if (!listStatus.contains(spStatus.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.select_status));
        } else if (listOfBranch.size() > 0 && !listBranch.contains(spBranch.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.select_branch));
        } else {
            try {
                String gradeLevell = spGradeLevel.getText().toString().trim();
                String gradeLevelNum = spGradelevelNumber.getText().toString().trim();

                // The first remaining grade level choice is written with the prefix KG; any other
                // level uses its own text. For example level "X" with number "4" gives "X_4", and
                // getClassRoom reads back only the "4".
                String levelName;
                if (gradeLevell.equalsIgnoreCase(listGradeLevel.get(0))) {
                    levelName = "KG" + "_" + gradeLevelNum;
                } else {
                    levelName = gradeLevell + "_" + gradeLevelNum;
                }

                JSONObject data = new JSONObject();

                data.put("Classroom_Name", className);
                data.put("Classroom_Description", desc);
                data.put("Grade_Level", gradeLevell);
                // The trimmed count passes through convertNullToZerp and then Integer.parseInt; if
                // parsing throws, the outer catch prints the trace and no request is sent.
                data.put("Total_Students", Integer.parseInt(convertNullToZerp(totalStudent)));
                data.put("Classroom_Location", location);
                data.put("School_Identifier", Integer.parseInt(userschoolid));
                data.put("Updated_By", userPreference.getName());
                data.put("Status", spStatus.getText().toString());
                data.put("Grading_Scale_Type", spGradingScaleType.getText().toString());
                data.put("Curriculum_Type", spCurrType.getText().toString());
                data.put("Classroom_Code", classCodee);
                data.put("Level_Name", levelName);
                data.put("Expected_Minimum_Average_Score", etExpectedAvg.getText());

                // Branch names and maps line up by index, so the name's position in listBranch
                // selects the map whose identifier is sent as an int.
                if (listBranch.contains(spBranch.getText().toString())) {
                    HashMap<String, String> map = listOfBranch.get(listBranch.indexOf(spBranch.getText().toString()));
                    data.put("Branch_Identifier", Integer.valueOf(map.get("Branch_Identifier")));
                }

                Map<String, String> param = new HashMap<>();
                param.put("url", Constant.URL + "classroom/" + classId);
                param.put("body", data.toString());

                new ParseController(getActivity(), ParseController.HttpMethod.PUT, param, true, "Please wait...",
                        new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    // Success needs a "status" of "ok", in any case; any other
                                    // body is shown as the error. On success the term and teacher
                                    // requests are sent, the classroom list is reloaded and this
                                    // screen is popped. After a failure nothing of them has been
                                    // sent, so a second submit sends them once.
                                    if (object.has("status") && object.getString("status").equalsIgnoreCase("ok")) {
                                        sortClassroomTerm();
                                        sortClassroomTeacher();
                                        Utils.showAlert(getActivity(), "Success", "Class Updated successfully");
                                        LoginFragment.getClassroom(userPreference.getSchoolId(), getActivity(), userPreference);
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    } else {
                                        Utils.showAlert(getActivity(), "Error", response);
                                    }
                                } catch (Exception e) {
                                    Utils.showAlert(getActivity(), "Error", response);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String message) {
                                Utils.showAlert(getActivity(), "Error", message);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the classroom's teacher links; the URL also carries the activity-log query from
     * userActivityLogUrl. Each link's three fields go into one map, and each Teacher whose id
     * matches a link, ignoring case, gets status "true", plus certificate "1" when the link's
     * Class_Teacher_Indicator is "1".
     */
    private void getClassroomTeacher() {
        listOfClassTeachers.clear();
        Map<String, String> param = new HashMap<>();
        param.put("url", Constant.URL + "classroom_teacher?class_id="
                + classId + "&" + userActivityLogUrl(userPreference.getUserId(), "Classroom Management", "Update Classroom"));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, false, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Cleared again in the callback so a repeated reply cannot add the links
                        // twice.
                        listOfClassTeachers.clear();
                        selectedTeachers.clear();
                        try {
                            JSONArray array = new JSONArray(response);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("Classroom_Teacher_Identifier", obj.getString("Classroom_Teacher_Identifier"));
                                map.put("Class_Teacher_Indicator", obj.getString("Class_Teacher_Indicator"));
                                map.put("Teacher_Identifier", obj.getString("Teacher_Identifier"));
                                listOfClassTeachers.add(map);

                                // The same map object as the one just added to
                                // listOfClassTeachers. An indicator change made through
                                // selectedTeachers is therefore also seen there, while adding or
                                // removing entries affects only selectedTeachers.
                                selectedTeachers.add(map);
                            }

                            if (listOfClassTeachers.size() > 0) {
                                for (Teacher teacher : listofTeachers) {
                                    for (HashMap<String, String> map : listOfClassTeachers) {
                                        if (teacher.getTeacher_Identifier().equalsIgnoreCase(map.get("Teacher_Identifier"))) {
                                            teacher.setStatus("true");
                                            if ("1".equalsIgnoreCase(map.get("Class_Teacher_Indicator"))) {
                                                teacher.setCertificate("1");
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Rows are drawn after the catch, so a bad reply still shows the teacher
                        // list with whatever marks were set before the failure.
                        setSpTeacher();
                    }

                    @Override
                    public void onFailed(String message) {
                        displayErrorAlert(message);
                    }
                });
    }

    /**
     * Applies one checkbox click to selectedTeachers, finding the teacher by id, ignoring case.
     * Found and unticked from select: the entry is removed. Found and class teacher ticked or
     * unticked: the indicator becomes "1" or "0". Not found: a new entry is added, with indicator
     * "1" only when the click came from class teacher. Found and ticked from select changes
     * nothing. selectedFrom is matched ignoring case, so "Class Teacher" matches "class Teacher".
     */
    private void setClassTeacher(boolean isSelected, String teacherID, String selectedFrom) {
        boolean teacherExist = false;
        int pos = 0;
        for (int i = 0; i < selectedTeachers.size(); i++) {
            if (teacherID.equalsIgnoreCase(selectedTeachers.get(i).get("Teacher_Identifier"))) {
                teacherExist = true;
                pos = i;
                break;
            }
        }

        if (teacherExist && !isSelected && selectedFrom.equalsIgnoreCase("select")) {
            selectedTeachers.remove(pos);
        } else if (teacherExist && !isSelected && selectedFrom.equalsIgnoreCase("class Teacher")) {
            selectedTeachers.get(pos).put("Class_Teacher_Indicator", "0");
        } else if (teacherExist && isSelected && selectedFrom.equalsIgnoreCase("class Teacher")) {
            selectedTeachers.get(pos).put("Class_Teacher_Indicator", "1");
        } else if (!teacherExist) {
            HashMap<String, String> map = new HashMap<>();
            map.put("Teacher_Identifier", teacherID);
            if (selectedFrom.equalsIgnoreCase("class Teacher")) {
                map.put("Class_Teacher_Indicator", "1");
            }
            selectedTeachers.add(map);
        }

        Log.w("selectedTeachers", selectedTeachers.toString());
    }

    /**
     * Diffs the loaded links against selectedTeachers. A loaded teacher still selected is sent as
     * an update carrying the link's Classroom_Teacher_Identifier; one no longer selected has its
     * link id queued for deletion; selected teachers left over are created. For example loaded A
     * and B with B and C selected gives update B, delete A, create C.
     */
    private void sortClassroomTeacher() {
        ArrayList<HashMap<String, String>> listCreateClassTeacher = new ArrayList<>();
        ArrayList<HashMap<String, String>> listUpdateClassTeacher = new ArrayList<>();
        List<String> listDeleteClassTeacher = new ArrayList<>();

        // No selection at all deletes every loaded link; no loaded links means every selection is
        // created.
        if (selectedTeachers.size() > 0) {
            if (listOfClassTeachers.size() == 0) {
                listCreateClassTeacher.addAll(selectedTeachers);
            } else {
                for (HashMap<String, String> map : listOfClassTeachers) {
                    boolean teacherExist = false;
                    int pos = 0;
                    for (int i = 0; i < selectedTeachers.size(); i++) {
                        HashMap<String, String> temp = selectedTeachers.get(i);
                        if (getText(map.get("Teacher_Identifier")).equalsIgnoreCase(temp.get("Teacher_Identifier"))) {
                            teacherExist = true;
                            pos = i;
                            break;
                        }
                    }

                    if (teacherExist) {
                        // The selected map is copied before the link id is added, so the shared
                        // entry itself is left unchanged.
                        HashMap<String, String> temp = new HashMap<>(selectedTeachers.get(pos));
                        temp.put("Classroom_Teacher_Identifier", map.get("Classroom_Teacher_Identifier"));
                        listUpdateClassTeacher.add(temp);
                        // Removing the matched entry leaves only new teachers in selectedTeachers
                        // for the create group, so the selection is consumed by this call.
                        selectedTeachers.remove(pos);
                    } else {
                        listDeleteClassTeacher.add(map.get("Classroom_Teacher_Identifier"));
                    }
                }

                if (selectedTeachers.size() > 0) {
                    listCreateClassTeacher.addAll(selectedTeachers);
                }
            }
        } else if (listOfClassTeachers.size() > 0) {
            for (HashMap<String, String> map : listOfClassTeachers) {
                listDeleteClassTeacher.add(map.get("Classroom_Teacher_Identifier"));
            }
        }

        // Each non-empty group becomes one request; an empty group sends nothing.
        if (listCreateClassTeacher.size() > 0) {
            createClassTeacher(listCreateClassTeacher);
        }
        if (listUpdateClassTeacher.size() > 0) {
            updateClassTeacher(listUpdateClassTeacher);
        }
        if (listDeleteClassTeacher.size() > 0) {
            deleteClassTeacher(listDeleteClassTeacher);
        }
    }

    /**
     * Posts all new links in one body with Created_By and the activity-log data. Teacher ids are
     * sent as ints. A teacher added only through select has no indicator, and org.json drops a key
     * put with a null value, so that object carries no Class_Teacher_Indicator. The success reply
     * is not read; a failure shows an alert.
     */
    private void createClassTeacher(ArrayList<HashMap<String, String>> listCreateTeacher) {
        try {
            JSONObject data = new JSONObject();
            JSONArray array = new JSONArray();
            for (HashMap<String, String> map : listCreateTeacher) {
                JSONObject object = new JSONObject();
                object.put("Classroom_Identifier", classId);
                object.put("Teacher_Identifier", Integer.valueOf(map.get("Teacher_Identifier")));
                object.put("Class_Teacher_Indicator", map.get("Class_Teacher_Indicator"));
                array.put(object);
            }

            data.put("Created_By", userPreference.getName());
            data.put("Classroom_Teacher", array);
            data.put("Activity_Log_Data", userActivityLog(userPreference.getUserId(), "Classroom Management", "Update Classroom"));
            Map<String, String> param = new HashMap<>();
            param.put("url", Constant.URL + "classroom_teacher");
            param.put("body", data.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, param, false, "",
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                        }

                        @Override
                        public void onFailed(String message) {
                            displayErrorAlert(message);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one PUT holding every still-selected link with its link id, so unchanged links are
     * sent as well. Ids are converted to ints; indicators go as the strings held in the maps.
     */
    private void updateClassTeacher(ArrayList<HashMap<String, String>> listUpdateTeacher) {
        try {
            JSONObject data = new JSONObject();
            JSONArray array = new JSONArray();
            for (HashMap<String, String> map : listUpdateTeacher) {
                JSONObject object = new JSONObject();
                object.put("Classroom_Teacher_Identifier", Integer.valueOf(map.get("Classroom_Teacher_Identifier")));
                object.put("Classroom_Identifier", classId);
                object.put("Teacher_Identifier", Integer.valueOf(map.get("Teacher_Identifier")));
                object.put("Class_Teacher_Indicator", map.get("Class_Teacher_Indicator"));
                array.put(object);
            }
            data.put("Updated_By", userPreference.getName());
            data.put("Classroom_Teacher", array);
            data.put("Activity_Log_Data", userActivityLog(userPreference.getUserId(), "Classroom Management", "Update Classroom"));

            Map<String, String> param = new HashMap<>();
            param.put("url", Constant.URL + "classroom_teacher");
            param.put("body", data.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.PUT, param, false, "",
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                        }

                        @Override
                        public void onFailed(String message) {
                            displayErrorAlert(message);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a DELETE whose body lists the link ids to remove, as ints, with the activity-log query
     * appended to the URL.
     */
    private void deleteClassTeacher(List<String> listDeleteTeacher) {
        try {
            JSONObject data = new JSONObject();
            JSONArray array = new JSONArray();
            for (String temp : listDeleteTeacher) {
                array.put(Integer.valueOf(temp));
            }
            data.put("Classroom_Teacher_Identifier", array);

            Map<String, String> param = new HashMap<>();
            param.put("url", Constant.URL + "classroom_teacher?"
                    + userActivityLogUrl(userPreference.getUserId(), "Classroom Management", "Update Classroom"));
            param.put("body", data.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, param, false, "",
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                        }

                        @Override
                        public void onFailed(String message) {
                            displayErrorAlert(message);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one term action from the term linked at load and the term text now shown. No linked
     * term and a valid choice: create. A linked term and a valid choice with another id: update,
     * e.g. loaded id 7 and chosen id 9. A linked term and text that is not a choice: delete. The
     * same term, or no linked term and no valid choice, sends nothing.
     */
    private void sortClassroomTerm(){
        if(termArray.length() == 0){
            if(listTerm.contains(spSchoolTerm.getText().toString())) {
                createClassTerm();
            }
        }else if(termArray.length() > 0) {
            if(listTerm.contains(spSchoolTerm.getText().toString())) {
                // Term names and maps line up by index, so the name's position in listTerm gives
                // the map holding its id.
                int getSchoolTermID = Integer.parseInt(listOfSchoolTerm.get(listTerm
                        .indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier"));
                if(termID != getSchoolTermID){
                    updateClassTerm();
                }

            } else {
                deleteClassTerm();
            }

        }
    }

    /**
     * Links the chosen term as Active by POST. It is only reached once the text is known to be in
     * listTerm, so indexOf finds it.
     */
    private void createClassTerm(){

        int getSchoolTermID = Integer.parseInt(listOfSchoolTerm.get(listTerm
                .indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier"));

        try{
            JSONObject data = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("School_Term_Identifier", getSchoolTermID);
            object.put("Classroom_Identifier", classId);
            object.put("Classroom_Term_Status", "Active");
            array.put(object);

            data.put("Classroom_Term",array);
            data.put("Created_By",userPreference.getName());
            data.put("Activity_Log_Data", userActivityLog(userPreference.getUserId(), "Classroom Management", "Create Classroom Term"));

            Map<String, String> param = new HashMap<>();
            param.put("url", Constant.URL + "classroom_term");
            param.put("body", data.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, param, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                        }

                        @Override
                        public void onFailed(String result) {
                            displayErrorAlert(result);
                        }
                    });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the first loaded link, identified by its Classroom_Term_Identifier from termArray,
     * to point at the chosen term, keeping it Active.
     */
    private void updateClassTerm(){
        int getSchoolTermID = Integer.parseInt(listOfSchoolTerm.get(listTerm
                .indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier"));

        try{
            JSONObject data = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("School_Term_Identifier", getSchoolTermID);
            object.put("Classroom_Identifier",classId);
            object.put("Classroom_Term_Identifier", Integer.valueOf(termArray.getJSONObject(0)
                    .getString("Classroom_Term_Identifier")));
            object.put("Classroom_Term_Status","Active");
            array.put(object);

            data.put("Classroom_Term",array);
            data.put("Updated_By",userPreference.getName());
            data.put("Activity_Log_Data", userActivityLog(userPreference.getUserId(), "Classroom Management", "Update Classroom Term"));

            Map<String, String> param = new HashMap<>();
            param.put("url", Constant.URL + "classroom_term");
            param.put("body", data.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, param, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                        }

                        @Override
                        public void onFailed(String response) {
                            displayErrorAlert(response);
                        }
                    });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the first loaded term link; its id goes in the DELETE body and the activity-log
     * query in the URL.
     */
    private void deleteClassTerm(){
        try{
            JSONObject data = new JSONObject();
            JSONArray array = new JSONArray();
            array.put(Integer.valueOf(termArray.getJSONObject(0)
                    .getString("Classroom_Term_Identifier")));
            data.put("Classroom_Term_Identifier",array);


            Map<String, String> param = new HashMap<>();
            param.put("url", Constant.URL + "classroom_term?"
                    + userActivityLogUrl(userPreference.getUserId(), "Classroom Management", "Delete Classroom Term"));
            param.put("body",data.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, param, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                        }

                        @Override
                        public void onFailed(String message) {
                            displayErrorAlert(message);
                        }
                    });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
