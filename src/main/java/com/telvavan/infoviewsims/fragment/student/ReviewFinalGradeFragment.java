/*
 * Shows one student's final report for a term chosen in a spinner, and opens the recording screen
 * when the user has permission. onCreateView reads student_id from the arguments, then
 * getSchoolTerm fills the spinner from the cached term list behind a hint entry. Choosing a real
 * term calls getData, which requests the report for that term, the static classId and the student,
 * then fills the summary fields and, through setCourses, one row per course. The report block
 * stays hidden until a response has been read, and picking the hint hides it again. classId must
 * be set before a term is picked, since it is read only when the request URL is built.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One student's final report for a chosen term: total score, class average, position, comments
 * and one row per subject. Opened from the student dashboard, which sets the static classId and
 * passes its own arguments (student_id, student_name). "Record" opens RecordFinalGradeFragment
 * for the same student.
 */
public class ReviewFinalGradeFragment extends BaseFragment {

    /**
     * The student's classroom, set by the caller before getInstance.
     */
    public static String classId;

    private UserPreference pref;
    private Spinner spSchoolTerm;
    private LinearLayout llCourses;
    private LinearLayout llReport;
    private TextView tvTotalScore, tvAverage, tvPosition, tvComments;
    /**
     * Stays null when no arguments were given, and string concatenation then puts "null" into the
     * request URL.
     */
    private String mStudentID;
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();

    public static ReviewFinalGradeFragment getInstance(Bundle args) {
        ReviewFinalGradeFragment f = new ReviewFinalGradeFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reviewfinalgrade, container, false);
        pref = new UserPreference(getActivity());
        // student_name in the same bundle is not read here; the whole bundle is passed unchanged
        // to RecordFinalGradeFragment.
        Bundle bundle = getArguments();
        if (bundle != null)
            mStudentID = bundle.getString("student_id");
        initUI(v);
        getSchoolTerm();
        return v;
    }

    private void initUI(View v) {
        spSchoolTerm = (Spinner) v.findViewById(R.id.spschoolterm);
        llCourses = (LinearLayout) v.findViewById(R.id.llcourses);
        llReport = (LinearLayout) v.findViewById(R.id.llreport);
        tvTotalScore = (TextView) v.findViewById(R.id.tvtotalscore);
        tvAverage = (TextView) v.findViewById(R.id.tvaverage);
        tvPosition = (TextView) v.findViewById(R.id.tvposition);
        tvComments = (TextView) v.findViewById(R.id.tvcomments);
        // Hidden until getData has a report to show.
        llReport.setVisibility(View.GONE);
        setTitle(getString(R.string.final_report));

        v.findViewById(R.id.btnrecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the record permission only a toast appears; with it the recording screen
                // gets the same arguments, so it opens for the same student.
                if (pref.getPERMISSION_RECORDSTUDENTFINALGRADE())
                    mCommitCallback.onFragmentCommit(RecordFinalGradeFragment.getInstance(getArguments()), true);
                else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });
    }

    /**
     * Terms come from the cached term list, with a hint row at position 0 so that list index
     * equals spinner position. The current term is preselected.
     */
    private void getSchoolTerm() {
        List<String> term = new ArrayList<>();
        listOfSchoolTerm.clear();
        try {
            JSONArray array = new JSONArray(pref.getTermCache());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
                map.put("Term_Name", obj.getString("Term_Name"));
                map.put("Current_Term_Indicator", obj.optString("Current_Term_Indicator"));
                listOfSchoolTerm.add(map);
                term.add(obj.getString("Term_Name"));
            }
        } catch (Exception e) {
            // If the cache cannot be read, terms parsed before the failure stay and the hint is
            // still added, so the spinner always has at least the hint entry.
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
        HashMap<String, String> hint = new HashMap<>();
        // Identifier "0" is never requested, because the listener only loads positions above 0.
        hint.put("School_Term_Identifier", "0");
        hint.put("Term_Name", "");
        hint.put("Current_Term_Indicator", "");
        listOfSchoolTerm.add(0, hint);
        // The spinner label for the hint is the first item of the schoolterm string array; the
        // hint map's empty Term_Name is never shown.
        term.add(0, getResources().getStringArray(R.array.schoolterm)[0]);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, term);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spSchoolTerm.setAdapter(adapter);
        // Only a positive index selects a term, so a result of 0 or below leaves the hint selected
        // and the report hidden.
        int current = getCurrentTermIndex(listOfSchoolTerm);
        if (current > 0)
            spSchoolTerm.setSelection(current);
        // Spinner reports its selection after the next layout, so attaching the listener after
        // setSelection still loads the preselected term.
        spSchoolTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                if (pos > 0)
                    getData(listOfSchoolTerm.get(pos).get("School_Term_Identifier"));
                else
                    llReport.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void getData(String termId) {
        // The old summary and course rows are cleared before the request, so a failed or empty
        // response shows nothing from the previously chosen term.
        llReport.setVisibility(View.GONE);
        llCourses.removeAllViews();
        Map<String, String> params = new HashMap<>();
        // For term 3, classroom 7 and student 42 the query is term_id=3&class_id=7&student_id=42;
        // the values are appended as they are, without encoding.
        params.put("url", Constant.URL + "student/final_report_detail?term_id=" + termId + "&class_id=" + classId + "&student_id=" + mStudentID);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // The response can arrive after the user has left the screen, and getString on a
                // detached fragment throws, so late results are dropped.
                if (!isAdded())
                    return;
                try {
                    JSONArray array = new JSONArray(result);
                    if (array.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                        return;
                    }
                    // One final report per student and term; the first one is shown.
                    JSONObject report = array.getJSONObject(0);
                    tvTotalScore.setText(getString(R.string.total_marks) + ": " + getText(report.optString("Total_Score")));
                    tvAverage.setText(getText(report.optString("Average_Class_Score")));
                    tvPosition.setText(getString(R.string.overall_position) + ": " + getText(report.optString("Classroom_Ranking")));
                    tvComments.setText(getText(report.optString("Comments")));
                    // A missing Courses array throws here and lands in the catch, leaving the
                    // report hidden although the summary text was already set.
                    setCourses(report.getJSONArray("Courses"));
                    llReport.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse failure, including a non-array response, shows the raw response
                    // through displayMessage.
                    displayMessage(result);
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    private void setCourses(JSONArray courses) throws Exception {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < courses.length(); i++) {
            // Missing fields come back from optString as empty strings and go through getText like
            // the summary values.
            JSONObject course = courses.getJSONObject(i);
            View row = inflater.inflate(R.layout.rowreviewfinalgrade, llCourses, false);
            ((TextView) row.findViewById(R.id.tvsubject)).setText(getText(course.optString("Course_Name")));
            ((TextView) row.findViewById(R.id.tvclassscore)).setText(getText(course.optString("Calculated_Classroom_Score")));
            ((TextView) row.findViewById(R.id.tvexamscore)).setText(getText(course.optString("Calculated_Examination_Score")));
            ((TextView) row.findViewById(R.id.tvtotal)).setText(getText(course.optString("Calculated_Total_Marks")));
            ((TextView) row.findViewById(R.id.tvgrade)).setText(getText(course.optString("Calculated_Letter_Grade")));
            ((TextView) row.findViewById(R.id.tvposition)).setText(getText(course.optString("Calculated_Subject_Position")));
            // Rows appear in the order of the Courses array; nothing here sorts them.
            llCourses.addView(row);
        }
    }
}
