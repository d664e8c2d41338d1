/*
 * A screen for rating each trait of one report item with a spinner, and for returning the ratings
 * to the target fragment. onCreateView copies the arguments into the three lists, builds one
 * spinner row per trait, and preselects any rating already stored. save reads the spinners in the
 * same order as listOfCategory, updates or adds entries in listOfSelected, delivers them with
 * onActivityResult and pops the back stack. Cancel pops the back stack with no result.
 */
package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rates the subject traits of one final-report line item. It is committed as a screen by
 * FinalReportSubjectComment with the arguments "listOfCategory" (the traits:
 * Development_Category_List_Value under Development_Category_Name), "listOfRatings" (the rating
 * options: Rating_Option_Code, Rating_Option_Name), "listOfSelected" (the traits already stored for
 * the item, or null) and "ItemID". Save hands the target fragment (request 150) "ItemID" and
 * "listOfSelected": the stored traits with their new ratings (an emptied rating marks a stored
 * trait for deletion) plus the newly rated ones, as Course_Trait_Name, Course_Trait_Category and
 * Course_Trait_Rating (the option code).
 */
public class SubjectAssessmentDialog extends BaseFragment {

    /**
     * Kept as fields and cleared at the start of onCreateView, so that a recreated view does not
     * append the arguments a second time.
     */
    private final ArrayList<HashMap<String, String>> listOfCategory = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> listOfRatings = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> listOfSelected = new ArrayList<>();
    /**
     * Holds one spinner per entry of listOfCategory at the same index. save pairs the two lists by
     * that index.
     */
    private final List<Spinner> listOfSpinners = new ArrayList<>();
    /**
     * Returned unchanged in the result, so the caller can tell which item the ratings belong to.
     */
    private String itemID = "";

    public static SubjectAssessmentDialog newInstance() {
        return new SubjectAssessmentDialog();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subjectassessment, container, false);
        setTitle("Subject Assessment");

        Bundle args = getArguments();
        listOfCategory.clear();
        listOfRatings.clear();
        listOfSelected.clear();
        if (args != null) {
            itemID = getText(args.getString("ItemID"));
            if (args.getSerializable("listOfCategory") != null)
                listOfCategory.addAll((ArrayList<HashMap<String, String>>) args.getSerializable("listOfCategory"));
            if (args.getSerializable("listOfRatings") != null)
                listOfRatings.addAll((ArrayList<HashMap<String, String>>) args.getSerializable("listOfRatings"));
            if (args.getSerializable("listOfSelected") != null) {
                // Copies, so that the caller's stored traits change only when Save hands the
                // list back.
                for (HashMap<String, String> map : (ArrayList<HashMap<String, String>>) args.getSerializable("listOfSelected")) {
                    listOfSelected.add(new HashMap<>(map));
                }
            }
        }

        // Position 0 is a placeholder, and position p shows listOfRatings[p - 1]. For example,
        // ratings A = Excellent and B = Good give the entries "Select Rating", "A = Excellent", "B
        // = Good".
        List<String> listRating = new ArrayList<>();
        listRating.add("Select Rating");
        for (HashMap<String, String> rating : listOfRatings) {
            listRating.add(rating.get("Rating_Option_Code") + " = " + rating.get("Rating_Option_Name"));
        }

        LinearLayout llayout = view.findViewById(R.id.llayout);
        listOfSpinners.clear();
        // Builds one row per trait, in list order, which is the order save relies on.
        for (HashMap<String, String> category : listOfCategory) {
            View row = inflater.inflate(R.layout.rowsubjectassessment, llayout, false);
            ((TextView) row.findViewById(R.id.tvcategory)).setText(getText(category.get("Development_Category_Name")));
            ((TextView) row.findViewById(R.id.tvtrait)).setText(getText(category.get("Development_Category_List_Value")));
            Spinner spRating = row.findViewById(R.id.sprating);
            spRating.setAdapter(spinnerAdap2(listRating));
            // A trait that is already stored has its rating matched by code, ignoring case. For
            // example, a stored rating "b" matches B at index 1, which gives spinner position 2. A
            // stored code that matches no option leaves the spinner on "Select Rating".
            HashMap<String, String> stored = findSelected(category);
            if (stored != null) {
                for (int i = 0; i < listOfRatings.size(); i++) {
                    if (getText(listOfRatings.get(i).get("Rating_Option_Code")).equalsIgnoreCase(getText(stored.get("Course_Trait_Rating")))) {
                        spRating.setSelection(i + 1);
                        break;
                    }
                }
            }
            listOfSpinners.add(spRating);
            llayout.addView(row);
        }

        // Leaves without a result. Edits made here are lost, because listOfSelected holds copies.
        view.findViewById(R.id.btncancel).setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        view.findViewById(R.id.btnsave).setOnClickListener(v -> save());
        return view;
    }

    /**
     * A stored trait matches a category only if both the trait name and the category name are
     * equal, case-sensitive. The first match is returned.
     */
    private HashMap<String, String> findSelected(HashMap<String, String> category) {
        for (HashMap<String, String> map : listOfSelected) {
            if (getText(map.get("Course_Trait_Name")).equals(getText(category.get("Development_Category_List_Value")))
                    && getText(map.get("Course_Trait_Category")).equals(getText(category.get("Development_Category_Name")))) {
                return map;
            }
        }
        return null;
    }

    private void save() {
        for (int i = 0; i < listOfCategory.size(); i++) {
            HashMap<String, String> category = listOfCategory.get(i);
            int position = listOfSpinners.get(i).getSelectedItemPosition();
            // The placeholder gives an empty rating. Any other position maps back to its option's
            // code.
            String rating = position > 0 ? listOfRatings.get(position - 1).get("Rating_Option_Code") : "";
            HashMap<String, String> stored = findSelected(category);
            // A trait that is already stored always takes the spinner's value, including the empty
            // value.
            if (stored != null) {
                stored.put("Course_Trait_Rating", rating);
            } else if (rating.length() > 0) {
                HashMap<String, String> map = new HashMap<>();
                map.put("Course_Trait_Name", category.get("Development_Category_List_Value"));
                map.put("Course_Trait_Category", category.get("Development_Category_Name"));
                map.put("Course_Trait_Rating", rating);
                listOfSelected.add(map);
            }
        }

        Intent intent = new Intent();
        intent.putExtra("ItemID", itemID);
        // A new list is passed, so the extra holds the entries built here.
        intent.putExtra("listOfSelected", new ArrayList<>(listOfSelected));
        // The ratings reach the caller only if a target fragment was set. The screen closes either
        // way.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
