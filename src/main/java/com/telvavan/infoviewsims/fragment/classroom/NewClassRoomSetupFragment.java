/*
 * Builds the screen that creates a new classroom and posts it to the server. onCreateView binds
 * the widgets and fills the dropdown lists from resource arrays and shared term and branch lists.
 * onActivityCreated, which the fragment lifecycle runs after onCreateView so the teacher container
 * already exists, reads cached teacher JSON and draws one row with two check boxes per teacher.
 * Those check boxes keep selectedTeachers current through setClassTeacher. The create button runs
 * callWebService, which checks the form, builds a JSON body from the widgets and selectedTeachers,
 * and sends it through ParseController.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.os.Bundle;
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

@SuppressWarnings("rawtypes")
public class NewClassRoomSetupFragment extends BaseFragment {
    private AutoCompleteTextView spSchoolTerm, spGradeLevel, spGradingScaleType, spCurrType, spBranch, spGradelevelNumber;
    private LinearLayout llayout, llcollapse, llteacher;
    private EditText etClassRoom, etDesc, etTotalStudent, etLocation, etClassroomCode, etExpectedAvg;
    private ImageView imgcollapse, imgSchoolTerm, imgGradeLevel, imgGradeScaleType, imgCurrType, imgBranch, imgGradelevelNumber;
    /**
     * Copied from the shared SchoolTerm lists when the fragment is built. listTerm holds display
     * names and listOfSchoolTerm holds the matching maps at the same index, so a name's position
     * in listTerm finds its identifier.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    /**
     * Sorted by name in setSpTeacher; each teacher row's tag is an index into this list.
     */
    private ArrayList<Teacher> listTeachercache;
    /**
     * Display names in the same order as listTeachercache, so index i names the teacher at index i
     * there.
     */
    private List<String> listTeacher = new ArrayList<>();
    private List<String> listTerm = new ArrayList<>(SchoolTerm.listSchoolTerm);
    private List<String> listGradeLevel = new ArrayList<>();
    private List<String> listGradingScale = new ArrayList<>();
    private List<String> listCurrType = new ArrayList<>();
    private List<String> listGradeLevelNum = new ArrayList<>();
    /**
     * Element 0 of each array is used as the toast text when that field is not chosen; the
     * matching lists drop that element in initUI.
     */
    private String[] strCurrType, strGradeLevel, strGradeScale, strTeacher;
    /**
     * One map per ticked teacher, holding "Teacher_Identifier" and, once a class-teacher box has
     * been touched, "Class_Teacher_Indicator" as "0" or "1".
     */
    private ArrayList<HashMap<String, String>> selectedTeachers = new ArrayList<>();
    private UserPreference userPreference;
    private String userschoolid;
    private DatabaseHelper dbHelper;
    /**
     * Both fields point at the shared SchoolBranch lists rather than copies. The two are parallel:
     * a name's index in listBranch finds its map in listOfBranch.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = SchoolBranch.listOfBranch;
    private List<String> listBranch = SchoolBranch.listBranch;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dbHelper = new DatabaseHelper(getActivity());
        userPreference = new UserPreference(getActivity());
        userschoolid = userPreference.getSchoolId();

        // Runs here and not in onCreateView because setSpTeacher adds rows to llayout, which
        // initUI sets up first.
        getTechersList();
    }

    private void getTechersList() {

        try {
            // A missing name field is read as "". A teacher missing its identifier throws, and the
            // catch shows the fail_record toast, as an empty array does.
            JSONObject bjTeacher = new JSONObject(userPreference.getEmployeeCache());
            JSONArray ArayTeachers = bjTeacher.getJSONArray("Teachers");

            // An array of teachers that parses but is empty gets the same toast as a parse
            // failure, and no rows are drawn.
            if (ArayTeachers.length() > 0) {
                listTeachercache = new ArrayList<>();
                for (int j = 0; j < ArayTeachers.length(); j++) {
                    Teacher ct = new Teacher();
                    JSONObject jObject = ArayTeachers.getJSONObject(j);

                    ct.setFrist_Name(jObject.optString("Frist_Name"));
                    ct.setMiddle_Name(jObject.optString("Middle_Name"));
                    ct.setLast_Name(jObject.optString("Last_Name"));
                    ct.setTeacher_Identifier(jObject.getString("Teacher_Identifier"));
                    listTeachercache.add(ct);
                }
                // Only reached when at least one teacher was parsed.
                setSpTeacher();
            } else {
                Utils.showToast(getActivity(),  getString(R.string.fail_record));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(),  getString(R.string.fail_record));
        }

    }

    private void setSpTeacher() {

        // Guards against a call made before any teacher was loaded.
        if (listTeachercache == null || listTeachercache.size() == 0)
            return;

        // Compares "first last" lowercased and trimmed, so "anna Lee" sorts after "Anna Brown"
        // ("anna brown" < "anna lee"). The sort must come before the names and rows are built,
        // because each row's tag is a position in the sorted list.
        Collections.sort(listTeachercache, new Comparator<Teacher>() {
            public int compare(Teacher s1, Teacher s2) {
                return (s1.getFrist_Name() + " " + s1.getLast_Name()).toLowerCase().trim().compareTo((s2.getFrist_Name() + " " + s2.getLast_Name()).toLowerCase().trim());
            }
        });

        for (Teacher subject : listTeachercache) {
            listTeacher.add(subject.getFrist_Name() + " " + subject.getLast_Name());
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Clears any earlier rows so each teacher appears once in the container.
        llayout.removeAllViews();

        for (int i = 0; i < listTeacher.size(); i++) {

            View v = inflater.inflate(R.layout.rowselectclassroomteacher, llayout, false);
            // The tag is the teacher's position, read back in both listeners to find its
            // identifier.
            v.setTag(i);
            TextView tvteacher = (TextView) v.findViewById(R.id.tvteacher);
            CheckBox chkselect = (CheckBox) v.findViewById(R.id.chkselect);
            CheckBox chkclassteacher = (CheckBox) v.findViewById(R.id.chkclassteacher);
            tvteacher.setText(listTeacher.get(i));

            // Clearing this box removes the teacher from selectedTeachers. The code then clears
            // the class-teacher box as well. setChecked does not fire an OnClickListener, so that
            // second change does not call setClassTeacher again.
            chkselect.setOnClickListener(v1 -> {
                int a = (Integer) v.getTag();
                setClassTeacher(chkselect.isChecked(), listTeachercache.get(a).getTeacher_Identifier(),"select");
                if (!chkselect.isChecked()) {
                    chkclassteacher.setChecked(false);
                }
            });

            // Ticking this box adds or flags the teacher with indicator "1". It also ticks the
            // select box without a click event, which keeps the two boxes in step with the single
            // map entry.
            chkclassteacher.setOnClickListener(v1 -> {
                int a = (Integer) v.getTag();
                setClassTeacher(chkclassteacher.isChecked(), listTeachercache.get(a).getTeacher_Identifier(),"Class Teacher");
                if (chkclassteacher.isChecked()) {
                    chkselect.setChecked(true);
                }
            });

            llayout.addView(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setupclassroom_screen, container, false);
        initUI(view);
        Constant.setupUI(view.findViewById(R.id.hidekeyboardui), getActivity());
        setTitle(getString(R.string.newclasssetup));

        return view;
    }

    private void initUI(View view) {

        spSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        llayout = (LinearLayout) view.findViewById(R.id.llayout);
        llcollapse = (LinearLayout) view.findViewById(R.id.llcollapse);
        llteacher = (LinearLayout) view.findViewById(R.id.llteacher);
        imgcollapse = (ImageView) view.findViewById(R.id.imgcollapse);
        spGradeLevel = (AutoCompleteTextView) view.findViewById(R.id.spgradelevel);
        spGradingScaleType = (AutoCompleteTextView) view.findViewById(R.id.spgradingscaletype);
        spCurrType = (AutoCompleteTextView) view.findViewById(R.id.spcurriculumtype);
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        spGradelevelNumber = (AutoCompleteTextView) view.findViewById(R.id.spgradelevelnum);
        imgSchoolTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
        imgGradeLevel = (ImageView) view.findViewById(R.id.imggradelevel);
        imgGradeScaleType = (ImageView) view.findViewById(R.id.imggradingscaletype);
        imgCurrType = (ImageView) view.findViewById(R.id.imgcurriculumtype);
        imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
        imgGradelevelNumber = (ImageView) view.findViewById(R.id.imggradelevelnum);

        strTeacher = getResources().getStringArray(R.array.selectteacher);
        strCurrType = getResources().getStringArray(R.array.curriculumtype);
        strGradeLevel = getResources().getStringArray(R.array.gradelevel);
        strGradeScale = getResources().getStringArray(R.array.gradingscaletype);
        // Kept local because only its list is needed. Unlike the other three lists, this one keeps
        // element 0, so that entry can be chosen.
        String[] strGradeLevelNum = getResources().getStringArray(R.array.grade_level_number);
        listCurrType.addAll(Arrays.asList(strCurrType));
        listGradeLevel.addAll(Arrays.asList(strGradeLevel));
        listGradingScale.addAll(Arrays.asList(strGradeScale));
        listGradeLevelNum.addAll(Arrays.asList(strGradeLevelNum));

        etClassRoom = (EditText) view.findViewById(R.id.classroom);
        etDesc = (EditText) view.findViewById(R.id.classroomdes);
        etTotalStudent = (EditText) view.findViewById(R.id.totalstudent);
        etLocation = (EditText) view.findViewById(R.id.location);
        etClassroomCode = (EditText) view.findViewById(R.id.etclassroomcode);
        etExpectedAvg = (EditText) view.findViewById(R.id.etexpectedavg);

        // Drops the prompt entry from each of these three lists, so it is neither offered nor
        // accepted by the checks in callWebService.
        listGradeLevel.remove(0);
        listGradingScale.remove(0);
        listCurrType.remove(0);

        setDropdownFilter(spGradeLevel, imgGradeLevel, listGradeLevel);
        setDropdownFilter(spGradingScaleType, imgGradeScaleType, listGradingScale);
        setDropdownFilter(spCurrType, imgCurrType, listCurrType);
        setDropdownFilter(spGradelevelNumber, imgGradelevelNumber, listGradeLevelNum);
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));

        // With no branches the branch row is hidden, and callWebService skips the branch check in
        // the same case.
        if (listOfBranch.size() > 0) {
            setDropdownFilter(spBranch, imgBranch, listBranch);
        } else
            view.findViewById(R.id.relbranch).setVisibility(View.GONE);

        // Shows or hides the teacher list, and the arrow icon follows the new state.
        llcollapse.setOnClickListener(v -> {

            if (llteacher.getVisibility() == View.VISIBLE) {
                llteacher.setVisibility(View.GONE);
                imgcollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
            } else {
                llteacher.setVisibility(View.VISIBLE);
                imgcollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
            }
        });

        Button createprofile = (Button) view.findViewById(R.id.createprofile);
        createprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callWebService();
            }
        });

        Button cancel = (Button) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen without sending anything; selections are discarded with the
                // fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void callWebService() {
        String classroomname = etClassRoom.getText().toString().trim();
        String totalstudent = etTotalStudent.getText().toString().trim();
        String desc = etDesc.getText().toString().trim();
        String location = etLocation.getText().toString().trim();
        String classroom_code = etClassroomCode.getText().toString().trim();

        // Checks run in this order, and only the first failure is shown. Nothing is sent unless
        // every check passes. Only the classroom name field is given focus on failure.
        if (classroomname.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.classroomname));
            etClassRoom.requestFocus();
        } else if (!listGradeLevel.contains(spGradeLevel.getText().toString())) {
            Utils.showToast(getActivity(), strGradeLevel[0]);
        } else if (!listGradeLevelNum.contains(spGradelevelNumber.getText().toString())) {
            Utils.showToast(getActivity(),  getString(R.string.select_grade_level_number));
        } else if (!listGradingScale.contains(spGradingScaleType.getText().toString())) {
            Utils.showToast(getActivity(), strGradeScale[0]);
        } else if (selectedTeachers.size() == 0) {
            Utils.showToast(getActivity(), strTeacher[0]);
        } else if (listOfBranch.size() > 0 && !listBranch.contains(spBranch.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.select_branch));
        } else {

            try {
                String gradeLevel = spGradeLevel.getText().toString().trim();
                String gradeLevelnumber = spGradelevelNumber.getText().toString().trim();
                String levelname;
                // The first selectable grade level gets the fixed "KG_" prefix; any other grade
                // uses its own text. For example, a grade "X" with number "2" gives "X_2".
                if (gradeLevel.equalsIgnoreCase(listGradeLevel.get(0))) {
                    levelname = "KG_" + gradeLevelnumber;
                } else {
                    levelname = gradeLevel + "_" + gradeLevelnumber;
                }

                JSONObject bodyObj = new JSONObject();
                bodyObj.put("Classroom_Name", classroomname);
                bodyObj.put("Grade_Level", gradeLevel);
                bodyObj.put("Grading_Scale_Type", spGradingScaleType.getText().toString());
                bodyObj.put("Level_Name", levelname);
                // Unlike the other text fields, this one is not trimmed and is put in the body
                // even when empty.
                bodyObj.put("Expected_Minimum_Average_Score", etExpectedAvg.getText());

                // Looks up the identifier at the same index in the parallel branch map list; it is
                // omitted when the text matches no branch.
                if (listBranch.contains(spBranch.getText().toString())) {
                    bodyObj.put("Branch_Identifier", listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier"));
                }

                // Optional. The stored identifier text is parsed to an int, and a non-numeric
                // value ends in the outer catch with no request sent.
                if (listTerm.contains(spSchoolTerm.getText().toString()))
                    bodyObj.put("School_Term_Identifier", Integer.parseInt(listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier")));

                // An unmatched curriculum type is sent as an empty string rather than left out.
                if (listCurrType.contains(spCurrType.getText().toString()))
                    bodyObj.put("Curriculum_Type", spCurrType.getText().toString());
                else
                    bodyObj.put("Curriculum_Type", "");

                bodyObj.put("Classroom_Code", classroom_code);

                if (desc.length() > 0)
                    bodyObj.put("Classroom_Description", desc);

                // Non-numeric or out-of-int-range text throws here. The outer catch logs it and
                // shows an error, so no request is sent. The same holds for the school id
                // parsed below.
                if (totalstudent.length() > 0)
                    bodyObj.put("Total_Students", Integer.parseInt(totalstudent));

                if (location.length() > 0)
                    bodyObj.put("Classroom_Location", etLocation.getText().toString().trim());

                JSONArray ArayTeacher = new JSONArray();
                // For each teacher, the identifier is sent as a number. The indicator is 0 when
                // its text is blank, and 0 or 1 when it parses to that value; any other number
                // leaves the key out of that teacher's object.
                if (selectedTeachers.size() > 0) {
                    for (HashMap<String, String> map : selectedTeachers) {
                        JSONObject objTeacher = new JSONObject();
                        objTeacher.put("Teacher_Identifier", Integer.valueOf(map.get("Teacher_Identifier")));
                        if (getText(map.get("Class_Teacher_Indicator")).trim().length() == 0)
                            objTeacher.put("Class_Teacher_Indicator", 0);
                        else if (Integer.parseInt(convertNullToZerp(map.get("Class_Teacher_Indicator"))) == 0)
                            objTeacher.put("Class_Teacher_Indicator", 0);
                        else if (Integer.parseInt(convertNullToZerp(map.get("Class_Teacher_Indicator"))) == 1)
                            objTeacher.put("Class_Teacher_Indicator", 1);

                        ArayTeacher.put(objTeacher);
                    }
                }

                bodyObj.put("School_Identifier", Integer.parseInt(userschoolid));
                bodyObj.put("Updated_By", userPreference.getName());
                bodyObj.put("Created_By", userPreference.getName());
                bodyObj.put("Status", "Active");
                // The teacher array goes under the same "Teacher_Identifier" key that each element
                // also uses for its own id.
                bodyObj.put("Teacher_Identifier", ArayTeacher);

                // A raw Map, hence the rawtypes suppression on the class. The request is described
                // by three keys: url, body and title.
                Map postParam = new HashMap<>();
                String postUrl = Constant.URL + "classroom";
                postParam.put("url", postUrl);
                postParam.put("body", bodyObj.toString());
                postParam.put("title", getString(R.string.newclasssetup));

                new ParseController(
                        getActivity(),
                        ParseController.HttpMethod.POST,
                        postParam,
                        true,
                        "Please wait...",
                        new ParseController.AsyncTaskCompleteListener() {

                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject jObject = new JSONObject(result);
                                    // Success needs a non-empty "Classroom_Identifier" in the
                                    // response. The classroom list is then reloaded before
                                    // returning to the previous screen.
                                    if (jObject.has("Classroom_Identifier") && jObject.getString("Classroom_Identifier").length() > 0) {
                                        Utils.showAlert(getActivity(), "Success", "Class Added successfully");
                                        LoginFragment.getClassroom(userPreference.getSchoolId(), getActivity(), userPreference);
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    } else if (jObject.has("Offline")) {
                                        displayErrorAlert(result);
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    } else {
                                        // Any other JSON response is shown as-is and the screen
                                        // stays, so the user can correct the form and send again.
                                        Utils.showAlert(getActivity(), "Error", result);
                                    }
                                } catch (Exception e) {
                                    // A response that is not JSON lands here and is shown raw.
                                    Utils.showAlert(getActivity(), "Error", result);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String error) {
                                Utils.showAlert(getActivity(), "Error", error);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                // String.valueOf keeps a null exception message from failing the alert; it shows
                // as "null".
                Utils.showAlert(getActivity(), "Error", String.valueOf(e.getMessage()));
            }
        }

    }

    /**
     * _tag is the new checked state, id the teacher identifier, and fromchk names which box was
     * clicked. Both id and fromchk are compared without case, so "Class Teacher" matches "class
     * Teacher".
     */
    private void setClassTeacher(boolean _tag, String id, String fromchk) {

        boolean isexits = false;
        int index = 0;
        // Linear search. There is at most one entry per id, since a map is added only when no
        // match is found.
        for (int i = 0; i < selectedTeachers.size(); i++) {
            if (id.equalsIgnoreCase(selectedTeachers.get(i).get("Teacher_Identifier"))) {
                isexits = true;
                index = i;
                break;
            }
        }

        // Clearing the select box removes the whole entry, including any class-teacher flag.
        if (isexits && !_tag && fromchk.equalsIgnoreCase("select")) {
            selectedTeachers.remove(index);
        } else if (isexits && !_tag && fromchk.equalsIgnoreCase("class Teacher")) {
            selectedTeachers.get(index).put("Class_Teacher_Indicator", "0");
        } else if (isexits && _tag && fromchk.equalsIgnoreCase("class Teacher")) {
            selectedTeachers.get(index).put("Class_Teacher_Indicator", "1");
        } else if (!isexits) {

            HashMap<String, String> map = new HashMap<>();
            map.put("Teacher_Identifier", id);

            if (fromchk.equalsIgnoreCase("class Teacher"))
                map.put("Class_Teacher_Indicator", "1");

            selectedTeachers.add(map);
        }
    }

}
