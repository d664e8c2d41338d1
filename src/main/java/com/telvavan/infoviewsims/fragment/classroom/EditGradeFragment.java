/*
 * Edits one grade record held in the static hashMap. onCreateView fills the labels and score
 * fields from that record, then starts two GET requests that reload the category and teacher
 * spinners and preselect the record's current values. Each spinner starts with an adapter built
 * from a resource array. On a successful load the adapter is replaced, with a placeholder at index
 * 0, so a spinner position is also an index into listofCategory or listofTeacher. On submit, the
 * listener checks the choices and the score for the record's type, builds a JSON body from the
 * edited values plus the record's stored identifiers, and PUTs it; a reply with status "ok" pops
 * the back stack.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edits one grade record of the classroom grade review: category, teacher, topic and the score in
 * the record's own form (raw score over a maximum, a percentage, or a letter). The record's
 * classroom, student, subject and term are kept.
 */
public class EditGradeFragment extends BaseFragment {

    /**
     * The record being edited, set by GradeReviewDialogFragment before this fragment is committed
     * (the same map object as the review row). Besides the grade/course keys it holds "classroom",
     * "subject" and "Grade_Level", added by GradesReviewFragment.
     */
    public static HashMap<String, String> hashMap;

    /**
     * Supplies the school id for both lookups and the user name written as Updated_By.
     */
    private UserPreference pref;
    private Spinner spCategory, spTeacher;
    private EditText etScore, etMaxScore, etTopic;
    /**
     * Item 0 of each resource array is the spinner prompt and also the toast shown when that
     * spinner is left on position 0.
     */
    private String[] strCategory, strTeacher;
    /**
     * Read once in onCreateView and reused on submit, so the fields checked and sent match the
     * fields that were shown.
     */
    private String strType;
    /**
     * Once getCategory succeeds, this runs parallel to the category spinner's items, with an
     * empty-named placeholder at index 0.
     */
    private ArrayList<HashMap<String, String>> listofCategory = new ArrayList<>();
    /**
     * Once getTeachers succeeds, this runs parallel to the teacher spinner's items, with a
     * placeholder whose identifier is "0" at index 0.
     */
    private ArrayList<Teacher> listofTeacher = new ArrayList<>();

    /**
     * The bundle only becomes the arguments; the record itself is read from the static hashMap.
     */
    public static EditGradeFragment getInstance(Bundle bundle) {
        EditGradeFragment fragment = new EditGradeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.editgrade, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.editgrades));

        spCategory = (Spinner) view.findViewById(R.id.spcategory);
        spTeacher = (Spinner) view.findViewById(R.id.spteacher);
        etScore = (EditText) view.findViewById(R.id.etscore);
        etMaxScore = (EditText) view.findViewById(R.id.etmaxscore);
        etTopic = (EditText) view.findViewById(R.id.ettopic);
        strCategory = getResources().getStringArray(R.array.selectcategory);
        strTeacher = getResources().getStringArray(R.array.selectteacher);
        // These adapters show the prompts until the requests below return and replace them.
        spCategory.setAdapter(spinnerAdap(strCategory));
        spTeacher.setAdapter(spinnerAdap(strTeacher));

        ((TextView) view.findViewById(R.id.tvstudentname)).setText(getText(hashMap.get("Student_Last_Name"))
                + " " + getText(hashMap.get("Student_First_Name")) + " " + getText(hashMap.get("Student_Middle_Name")));
        ((TextView) view.findViewById(R.id.tvclassroom)).setText(getText(hashMap.get("classroom")));
        ((TextView) view.findViewById(R.id.tvsubject)).setText(getText(hashMap.get("subject")));
        etTopic.setText(getText(hashMap.get("Topic_Strand")));

        // The score fields follow the record's type. Only a raw score has a maximum.
        strType = getText(hashMap.get("Type"));
        LinearLayout llMaxScore = (LinearLayout) view.findViewById(R.id.llmaxscore);
        // Matching ignores case, so "raw score" counts too; any type that is neither this nor
        // "Percentage Grade" falls through to the letter field.
        if (strType.equalsIgnoreCase("Raw Score")) {
            etScore.setText(getText(hashMap.get("Raw_Score_Value")));
            etMaxScore.setText(getText(hashMap.get("Raw_Score_Maximum_Value")));
            llMaxScore.setVisibility(View.VISIBLE);
        } else if (strType.equalsIgnoreCase("Percentage Grade")) {
            etScore.setText(getText(hashMap.get("Percentage_Value")));
            llMaxScore.setVisibility(View.GONE);
        } else {
            etScore.setText(getText(hashMap.get("Letter_Value")));
            llMaxScore.setVisibility(View.GONE);
        }

        view.findViewById(R.id.btnsubmit).setOnClickListener(btnSubmitListener);

        // Both requests start together, and each callback touches only its own list and spinner,
        // so it does not matter which one finishes first.
        getCategory();
        getTeachers();
        return view;
    }

    private void getCategory() {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school/grade_category?school_id=" + pref.getSchoolId()
                + "&grade_level=" + getText(hashMap.get("Grade_Level")));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // Clearing keeps the list parallel to the new adapter if this callback runs
                    // again.
                    listofCategory.clear();
                    List<String> spList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        HashMap<String, String> category = new HashMap<>();
                        // getString throws if a row lacks the key; the catch below shows the
                        // failure toast, and the spinner keeps whatever adapter it had.
                        category.put("Grade_Category_Name", object.getString("Grade_Category_Name"));
                        listofCategory.add(category);
                        spList.add(object.getString("Grade_Category_Name"));
                    }
                    // The placeholder goes in at index 0 of both lists, so a spinner position is
                    // also the index into listofCategory.
                    HashMap<String, String> placeholder = new HashMap<>();
                    placeholder.put("Grade_Category_Name", "");
                    listofCategory.add(0, placeholder);
                    // The spinner shows the resource prompt, while the placeholder in
                    // listofCategory holds an empty name.
                    spList.add(0, strCategory[0]);
                    spCategory.setAdapter(spinnerAdap2(spList));
                    // The record keeps the category by name.
                    for (int i = 1; i < listofCategory.size(); i++) {
                        // Example: a record Category of "quiz" matches a loaded "Quiz" at position
                        // 2, so position 2 is selected; with no match the spinner stays on the
                        // placeholder and submit will ask for a category.
                        if (listofCategory.get(i).get("Grade_Category_Name").equalsIgnoreCase(getText(hashMap.get("Category")))) {
                            spCategory.setSelection(i);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showToast(getActivity(), getString(R.string.fail_grade_category));
                }
            }

            @Override
            public void onFailed(String result) {
                Utils.showToast(getActivity(), getString(R.string.fail_grade_category));
            }
        });
    }

    private void getTeachers() {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "teacher?school_id=" + pref.getSchoolId()
                + "&classroom_id=" + hashMap.get("Classroom_Identifier"));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // Cleared for the same reason as the category list, keeping positions parallel
                    // to the adapter.
                    listofTeacher.clear();
                    List<String> spList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        Teacher teacher = new Teacher();
                        teacher.setFrist_Name(object.getString("Frist_Name"));
                        teacher.setLast_Name(object.getString("Last_Name"));
                        teacher.setTeacher_Identifier(object.getString("Teacher_Identifier"));
                        listofTeacher.add(teacher);
                        spList.add(teacher.getFrist_Name() + " " + teacher.getLast_Name());
                    }
                    Teacher placeholder = new Teacher();
                    placeholder.setFrist_Name("Select Teacher");
                    placeholder.setLast_Name("");
                    // The "0" identifier is never sent, because submit rejects position 0 before
                    // parsing a teacher id.
                    placeholder.setTeacher_Identifier("0");
                    listofTeacher.add(0, placeholder);
                    spList.add(0, strTeacher[0]);
                    spTeacher.setAdapter(spinnerAdap2(spList));
                    for (int i = 1; i < listofTeacher.size(); i++) {
                        // Identifiers are compared as exact strings, so "7" and "07" do not match;
                        // with no match the placeholder stays selected.
                        if (listofTeacher.get(i).getTeacher_Identifier().equals(hashMap.get("Teacher_Identifier"))) {
                            spTeacher.setSelection(i);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showToast(getActivity(), "Unable to load teachers");
                }
            }

            @Override
            public void onFailed(String result) {
                // A failed teacher request shows an error alert, while a failed category request
                // only shows a toast.
                displayErrorAlert(result);
            }
        });
    }

    private View.OnClickListener btnSubmitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String strScore = etScore.getText().toString().trim();
            // Read for every type but checked only for a raw score.
            String strMax = etMaxScore.getText().toString().trim();
            // Checks run in screen order and only the first failure is reported.
            if (spCategory.getSelectedItemPosition() == 0) {
                Utils.showToast(getActivity(), strCategory[0]);
                return;
            }
            if (spTeacher.getSelectedItemPosition() == 0) {
                Utils.showToast(getActivity(), strTeacher[0]);
                return;
            }
            // An empty score is rejected for every type before the type-specific checks run.
            if (strScore.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter_grade));
                return;
            }
            try {
                JSONObject json = new JSONObject();
                if (strType.equalsIgnoreCase("Raw Score")) {
                    if (strMax.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter_max));
                        return;
                    }
                    // Both values must pass Utils.isDouble before either is parsed.
                    if (!Utils.isDouble(strScore) || !Utils.isDouble(strMax)) {
                        Utils.showToast(getActivity(), getString(R.string.enter_value));
                        return;
                    }
                    // Example: score 18 with maximum 20 passes, 20 with 20 passes, and 21 with 20
                    // is rejected.
                    if (Double.parseDouble(strScore) > Double.parseDouble(strMax)) {
                        Utils.showToast(getActivity(), getString(R.string.score_notgreater));
                        return;
                    }
                    // Raw values are sent as the trimmed strings, while a percentage is sent as a
                    // number.
                    json.put("Raw_Score_Value", strScore);
                    json.put("Raw_Score_Maximum_Value", strMax);
                } else if (strType.equalsIgnoreCase("Percentage Grade")) {
                    // Short-circuit order keeps parseDouble from running on text that isDouble
                    // rejected; the bounds are inclusive, so 0 and 100 pass and 100.5 fails.
                    if (!Utils.isDouble(strScore) || Double.parseDouble(strScore) < 0
                            || Double.parseDouble(strScore) > 100) {
                        Utils.showToast(getActivity(), getString(R.string.percentagevalue_between));
                        return;
                    }
                    json.put("Percentage_Value", Double.parseDouble(strScore));
                } else {
                    // A letter value is sent as typed, with no further check.
                    json.put("Letter_Value", strScore);
                }
                // Classroom, student, course and term come from the stored record.
                json.put("Classroom_Identifier", Integer.valueOf(hashMap.get("Classroom_Identifier")));
                // If a stored identifier is missing or not an integer, Integer.valueOf throws, the
                // outer catch only logs it, and no request is sent.
                json.put("Student_Identifier", Integer.valueOf(hashMap.get("Student_Identifier")));
                json.put("Type", strType);
                // The spinner position indexes the list directly because both carry the
                // placeholder at index 0.
                json.put("Category", listofCategory.get(spCategory.getSelectedItemPosition()).get("Grade_Category_Name"));
                json.put("Course_Identifier", Integer.valueOf(hashMap.get("Course_Identifier")));
                json.put("Teacher_Identifier", Integer.valueOf(listofTeacher.get(spTeacher.getSelectedItemPosition()).getTeacher_Identifier()));
                json.put("School_Term_Identifier", Integer.valueOf(hashMap.get("School_Term_Identifier")));
                json.put("Topic_Strand", etTopic.getText().toString().trim());
                // The remark cannot be edited here; it is sent back from the record so the PUT
                // keeps it.
                json.put("Teacher_Remark", getText(hashMap.get("Teacher_Remark")));
                json.put("Updated_By", pref.getName());

                // Without a network, internetError runs and nothing is sent.
                if (Utils.isNetworkAvailable(getActivity())) {
                    Map<String, String> map = new HashMap<>();
                    // PUT replaces the grade named by the record's Grade_Identifier.
                    map.put("url", Constant.URL + "grade/" + hashMap.get("Grade_Identifier"));
                    map.put("body", json.toString());
                    new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true,
                            getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // Only a status of exactly "ok" counts as success; any other reply
                                // leaves the screen open so the user can submit again.
                                if (jsonObject.has("status") && jsonObject.getString("status").equals("ok")) {
                                    Utils.showToast(getActivity(), "Grades Updated successfully!");
                                    getActivity().getSupportFragmentManager().popBackStack();
                                } else {
                                    Utils.showToast(getActivity(), getString(R.string.fail_upload));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A reply that is not JSON is shown as-is in a toast.
                                Utils.showToast(getActivity(), result);
                            }
                        }

                        @Override
                        public void onFailed(String result) {
                            displayErrorAlert(result);
                        }
                    });
                } else {
                    internetError();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
