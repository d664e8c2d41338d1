/*
 * Shows one student's grades between two dates. StudentDateRangeReview checks the dates, requests
 * the URL built here, runs each JSON record through parseRecord, and calls setData only when at
 * least one record came back. parseRecord copies eight fields with optString, so a record missing
 * any of them still parses and gets empty strings. setData reads those same keys to build each row
 * and the count line.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * One student's grades over a date range, one row per grade with subject, category, score and
 * letter grade. Opened from the student dashboard with the dashboard's arguments (student_id,
 * classid).
 */
public class ReviewGradeFragment extends StudentDateRangeReview {

    /**
     * The base class reads student_id and classid from these arguments in onCreateView, so both
     * must be in the bundle before the fragment is shown.
     */
    public static ReviewGradeFragment getInstance(Bundle args) {
        ReviewGradeFragment f = new ReviewGradeFragment();
        f.setArguments(args);
        return f;
    }

    public ReviewGradeFragment() {
        // The base class inflates this layout, puts the rows into the llgrades container and sets
        // the gradesreview title.
        super(R.layout.reviewstudentgrade, R.id.llgrades, R.string.gradesreview);
    }

    @Override
    protected String getUrl(String apiFrom, String apiTo) {
        // The two dates arrive already converted by Utils.sendDateToApi. This endpoint names its
        // range start_date/end_date, while the attendance endpoint uses date_from/date_to.
        return Constant.URL + "grade/course?class_id=" + mClassID + "&student_id=" + mStudentID
                + "&start_date=" + apiFrom + "&end_date=" + apiTo;
    }

    @Override
    protected HashMap<String, String> parseRecord(JSONObject item) {
        HashMap<String, String> map = new HashMap<>();
        // The keys stored here are the exact keys setData reads back, so renaming one means
        // changing both places.
        map.put("Created_Datetime", item.optString("Created_Datetime"));
        map.put("Name", item.optString("Name"));
        map.put("Category", item.optString("Category"));
        map.put("Type", item.optString("Type"));
        map.put("Percentage_Value", item.optString("Percentage_Value"));
        map.put("Raw_Score_Value", item.optString("Raw_Score_Value"));
        map.put("Raw_Score_Maximum_Value", item.optString("Raw_Score_Maximum_Value"));
        map.put("Letter_Value", item.optString("Letter_Value"));
        return map;
    }

    /**
     * A raw grade shows as "raw/maximum" (e.g. "18/20"), a percentage grade as "75%". The summary
     * line gives the number of grades.
     */
    @Override
    protected void setData() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (HashMap<String, String> item : listOfRecords) {
            View row = inflater.inflate(R.layout.rowreviewstudentgrade, llRecords, false);
            String score;
            // The raw form is used only when both the raw value and the maximum are non-blank
            // after trimming. For example, raw 18 with maximum 20 gives "18/20", but raw 18 with a
            // blank maximum falls back to the percentage, e.g. "75%".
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
            // Rows only accumulate within one search, because the base class empties llRecords
            // before each request.
            llRecords.addView(row);
        }
        // This is listOfRecords.size(), which is at least 1 here because the base class calls
        // setData only for a non-empty list.
        tvSummary.setText(getString(R.string.total_grade_count) + ": " + listOfRecords.size());
    }
}
