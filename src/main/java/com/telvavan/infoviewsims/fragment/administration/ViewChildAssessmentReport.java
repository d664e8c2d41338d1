/*
 * Draws a read-only child assessment from the "ArrayOfData" argument, a list of lists of string
 * maps. Empty inner lists are skipped, and each remaining one becomes a category block built from
 * rowchildassessmentcategory, holding one rowchildassessmentitem row per assessment. The student
 * name comes from the first row of the first non-empty category. Nothing is fetched; without the
 * argument the screen stays empty.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows a student's child (creche) assessment from a final-report screen. The arguments hold
 * "ArrayOfData": the assessment rows grouped by development category, each row with Frist_Name,
 * Middle_Name, Last_Name, Development_Category, Development_Category_Assessment, Rating and
 * optionally Teacher_Comment. One block is drawn per category with one line per assessment.
 */
public class ViewChildAssessmentReport extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewchildassessmentreport, container, false);
        setTitle(getString(R.string.child_assessment_report));
        TextView tvStudentName = view.findViewById(R.id.tvstudentname);
        LinearLayout llayout = view.findViewById(R.id.llayout);

        Bundle bundle = getArguments();
        // Without arguments or without "ArrayOfData", the screen shows a blank name and no
        // categories.
        if (bundle != null && bundle.containsKey("ArrayOfData")) {
            ArrayList<ArrayList<HashMap<String, String>>> arrayOfData =
                    (ArrayList<ArrayList<HashMap<String, String>>>) bundle.getSerializable("ArrayOfData");
            // Ensures the name is written once, from the first non-empty category, even though
            // every row carries the name fields.
            boolean nameSet = false;
            for (ArrayList<HashMap<String, String>> category : arrayOfData) {
                // Skipping empty lists keeps category.get(0) below from throwing.
                if (category.size() == 0)
                    continue;
                HashMap<String, String> first = category.get(0);
                if (!nameSet) {
                    // Written as "Last, First Middle": Last_Name A, Frist_Name B and Middle_Name C
                    // give "A, B C".
                    tvStudentName.setText(getText(first.get("Last_Name")) + ", " + getText(first.get("Frist_Name"))
                            + " " + getText(first.get("Middle_Name")));
                    nameSet = true;
                }
                View categoryView = inflater.inflate(R.layout.rowchildassessmentcategory, llayout, false);
                TextView tvCategory = categoryView.findViewById(R.id.tvcategory);
                LinearLayout llItems = categoryView.findViewById(R.id.llitems);
                // The heading is taken from the first row only; the other rows'
                // Development_Category is not read.
                tvCategory.setText(getText(first.get("Development_Category")));
                for (HashMap<String, String> map : category) {
                    View row = inflater.inflate(R.layout.rowchildassessmentitem, llItems, false);
                    TextView tvAssessment = row.findViewById(R.id.tvassessment);
                    TextView tvRating = row.findViewById(R.id.tvrating);
                    TextView tvComment = row.findViewById(R.id.tvcomment);
                    tvAssessment.setText(getText(map.get("Development_Category_Assessment")));
                    tvRating.setText(getText(map.get("Rating")));
                    String comment = getText(map.get("Teacher_Comment"));
                    tvComment.setText(comment);
                    // The comment line is hidden when getText returns an empty string, so rows
                    // without a teacher comment take no extra space.
                    tvComment.setVisibility(comment.length() > 0 ? View.VISIBLE : View.GONE);
                    llItems.addView(row);
                }
                llayout.addView(categoryView);
            }
        }
        return view;
    }
}
