package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One student's grades over a date range, one row per grade with subject, category, score and
 * letter grade. Opened from the student dashboard with the dashboard's arguments (student_id,
 * classid).
 */
public class ReviewGradeFragment extends BaseFragment {

    private EditText etFromDate, etToDate;
    private LinearLayout llGrades;
    private TextView tvSummary;
    private String mStudentID;
    private String mClassID;
    private ArrayList<HashMap<String, String>> listOfGrades = new ArrayList<>();

    public static ReviewGradeFragment getInstance(Bundle args) {
        ReviewGradeFragment f = new ReviewGradeFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reviewstudentgrade, container, false);
        mContext = getActivity();
        Bundle bundle = getArguments();
        if (bundle != null) {
            mStudentID = bundle.getString("student_id");
            mClassID = bundle.getString("classid");
        }
        initUI(v);
        return v;
    }

    private void initUI(View v) {
        etFromDate = (EditText) v.findViewById(R.id.etstartdate);
        etToDate = (EditText) v.findViewById(R.id.etenddate);
        llGrades = (LinearLayout) v.findViewById(R.id.llgrades);
        tvSummary = (TextView) v.findViewById(R.id.tvsummary);

        v.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePicker);
        v.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePicker);
        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        setTitle(getString(R.string.gradesreview));
    }

    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog dialog = new PastDatePickerDialog();
            if (v.getId() == R.id.imgstartdate)
                dialog.setEditTextToDisplay(etFromDate);
            else
                dialog.setEditTextToDisplay(etToDate);
            dialog.show(getChildFragmentManager(), null);
        }
    };

    private void submit() {
        if (mStudentID == null || mStudentID.isEmpty()) {
            Utils.showToast(mContext, getString(R.string.error) + " " + getString(R.string.studentid));
            return;
        }
        String strFrom = etFromDate.getText().toString().trim();
        String strTo = etToDate.getText().toString().trim();
        if (strFrom.isEmpty()) {
            Utils.showToast(mContext, getString(R.string.enter) + " " + getString(R.string.start_date));
            return;
        }
        if (!Utils.chkUIDateIsValid(strFrom)) {
            Utils.showToast(mContext, getString(R.string.datevaliderror));
            return;
        }
        if (strTo.isEmpty()) {
            Utils.showToast(mContext, getString(R.string.enter) + " " + getString(R.string.end_date));
            return;
        }
        if (!Utils.chkUIDateIsValid(strTo)) {
            Utils.showToast(mContext, getString(R.string.datevaliderror));
            return;
        }
        if (Utils.isEndDateBefore(strFrom, strTo)) {
            Utils.showToast(mContext, getString(R.string.dateerror));
            return;
        }

        // Rows and counts from an earlier search are cleared before the request.
        llGrades.removeAllViews();
        tvSummary.setText("");
        listOfGrades.clear();

        Map<String, String> data = new HashMap<>();
        data.put("url", Constant.URL + "grade/course?class_id=" + mClassID + "&student_id=" + mStudentID
                + "&start_date=" + Utils.sendDateToApi(strFrom) + "&end_date=" + Utils.sendDateToApi(strTo));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, data, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                if (!isAdded())
                    return;
                try {
                    JSONArray array = new JSONArray(result);
                    listOfGrades.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Created_Datetime", item.optString("Created_Datetime"));
                        map.put("Name", item.optString("Name"));
                        map.put("Category", item.optString("Category"));
                        map.put("Type", item.optString("Type"));
                        map.put("Percentage_Value", item.optString("Percentage_Value"));
                        map.put("Raw_Score_Value", item.optString("Raw_Score_Value"));
                        map.put("Raw_Score_Maximum_Value", item.optString("Raw_Score_Maximum_Value"));
                        map.put("Letter_Value", item.optString("Letter_Value"));
                        listOfGrades.add(map);
                    }
                    if (listOfGrades.size() > 0)
                        setData();
                    else
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                } catch (Exception e) {
                    e.printStackTrace();
                    displayMessage(result);
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /**
     * A raw grade shows as "raw/maximum" (e.g. "18/20"), a percentage grade as "75%". The summary
     * line gives the number of grades.
     */
    private void setData() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (HashMap<String, String> item : listOfGrades) {
            View row = inflater.inflate(R.layout.rowreviewstudentgrade, llGrades, false);
            String score;
            if (getText(item.get("Raw_Score_Maximum_Value")).trim().length() > 0
                    && getText(item.get("Raw_Score_Value")).trim().length() > 0)
                score = item.get("Raw_Score_Value") + "/" + item.get("Raw_Score_Maximum_Value");
            else
                score = getText(item.get("Percentage_Value")) + "%";
            ((TextView) row.findViewById(R.id.tvdate)).setText(Utils.getDateForAPP(item.get("Created_Datetime")));
            ((TextView) row.findViewById(R.id.tvsubject)).setText(getText(item.get("Name")));
            ((TextView) row.findViewById(R.id.tvcategory)).setText(getText(item.get("Category")));
            ((TextView) row.findViewById(R.id.tvscore)).setText(score);
            ((TextView) row.findViewById(R.id.tvgrade)).setText(getText(item.get("Letter_Value")));
            llGrades.addView(row);
        }
        tvSummary.setText(getString(R.string.total_grade_count) + ": " + listOfGrades.size());
    }
}
