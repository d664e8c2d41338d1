/*
 * Builds a category picker from the static listofCategory, then sends every row of the static
 * arrayList back as one PUT body with that category stamped on each. onCreateView fills the
 * spinner and wires the two buttons; Submit hands the chosen name to assignGrades, which builds
 * the JSON, and only a successful response notifies the target fragment and closes the dialog.
 * Both static lists must be set before show(), and nothing clears them afterwards.
 */
package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Assigns a grade category to the grades checked on GradesReviewFragment (request code 125). The
 * user picks one of the school's grade categories; Assign saves every checked grade with that
 * category in one grade_array update, as the bulk grade editor saves grades. After a successful
 * save the target gets RESULT_OK under its request code.
 */
public class AssignGradesDialogFragment extends BaseDialogFragment {

    /**
     * The checked grade rows, assigned by the caller before show(). Each row carries
     * Grade_Identifier, Classroom_Identifier, Student_Identifier, Type, Category,
     * Course_Identifier, Teacher_Identifier, School_Term_Identifier and Raw_Score_Value.
     */
    public static ArrayList<HashMap<String, String>> arrayList;

    /**
     * The school's grade categories (Grade_Category_Name), assigned by the caller before show().
     * It may already start with the caller's "Select Category" entry.
     */
    public static ArrayList<HashMap<String, String>> listofCategory;

    /**
     * Read only on Submit; its position 0 is always the prompt row added in onCreateView.
     */
    private Spinner spCategory;
    /**
     * Created in onCreateView and used later by assignGrades for Updated_By and the activity-log
     * user id, so the save depends on the view having been built.
     */
    private UserPreference pref;

    public static AssignGradesDialogFragment newInstance() {
        AssignGradesDialogFragment dialog = new AssignGradesDialogFragment();
        // No title bar, so BaseDialogFragment.setTitle would show nothing; the tvselected text
        // does the heading's job.
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assigngradesdialog, container, false);
        pref = new UserPreference(getActivity());
        // With no checked rows there is nothing to save. Returning before the buttons get
        // listeners means Submit can never run on an empty list.
        if (arrayList == null || arrayList.size() == 0) {
            dismiss();
            return view;
        }
        TextView tvSelected = (TextView) view.findViewById(R.id.tvselected);
        spCategory = (Spinner) view.findViewById(R.id.spcategory);

        // For example, three checked rows show "3 grade(s) selected".
        tvSelected.setText(arrayList.size() + " grade(s) selected");

        // Row 0 is the prompt; the caller's own "Select Category" entry is not offered twice.
        List<String> listData = new ArrayList<String>();
        listData.add("Select Category");
        if (listofCategory != null) {
            for (HashMap<String, String> map : listofCategory) {
                String name = getText(map.get("Grade_Category_Name"));
                // Blank names are dropped, while other repeated names are kept. For example,
                // ["Select Category", "Homework", ""] becomes the list ["Select Category",
                // "Homework"].
                if (name.trim().length() > 0 && !name.equalsIgnoreCase("Select Category")) {
                    listData.add(name);
                }
            }
        }
        spCategory.setAdapter(spinnerAdap2(listData));

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt is row 0, so any real category sits at position 1 or later.
                if (spCategory.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), "Select Category");
                } else {
                    // The displayed name is what gets saved, because listData holds names only.
                    assignGrades(spCategory.getSelectedItem().toString());
                }
            }
        });

        view.findViewById(R.id.btncancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    private void assignGrades(String strCategory) {
        try {
            JSONArray mainArray = new JSONArray();
            // Missing ids go through convertNullToZero and are sent as 0 instead of throwing.
            for (HashMap<String, String> map : arrayList) {
                JSONObject object = new JSONObject();
                object.put("Grade_Identifier", Integer.valueOf(convertNullToZero(map.get("Grade_Identifier"))));
                object.put("Classroom_Identifier", Integer.valueOf(convertNullToZero(map.get("Classroom_Identifier"))));
                object.put("Student_Identifier", Integer.valueOf(convertNullToZero(map.get("Student_Identifier"))));
                // Type and Raw_Score_Value are copied from the row unchanged. Only Category is
                // replaced, and every row gets the same chosen value.
                object.put("Type", map.get("Type"));
                object.put("Category", strCategory);
                object.put("Course_Identifier", Integer.valueOf(convertNullToZero(map.get("Course_Identifier"))));
                object.put("Teacher_Identifier", Integer.valueOf(convertNullToZero(map.get("Teacher_Identifier"))));
                object.put("School_Term_Identifier", Integer.valueOf(convertNullToZero(map.get("School_Term_Identifier"))));
                object.put("Raw_Score_Value", map.get("Raw_Score_Value"));
                object.put("Updated_By", pref.getName());
                mainArray.put(object);
            }
            JSONObject mainObject = new JSONObject();
            mainObject.put("Grades", mainArray);
            // The activity-log entry goes in the same request body, so it is sent only together
            // with the grades.
            mainObject.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Grade Management", "Assign Grade"));

            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("url", Constant.URL + "grade_array");
            hashMap.put("body", mainObject.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    // The response can arrive after the dialog is gone. Without this check,
                    // getActivity() and dismiss() would act on a detached fragment.
                    if (!isAdded()) {
                        return;
                    }
                    displaySuccessAlert(response);
                    // The caller sets the target fragment and its request code; RESULT_OK with an
                    // empty Intent only signals that the save succeeded.
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
                    }
                    dismiss();
                }

                @Override
                public void onFailed(String reason) {
                    // On failure the dialog stays open, so the user can submit again or cancel.
                    if (isAdded()) {
                        displayErrorAlert(reason);
                    }
                }
            });
        } catch (Exception e) {
            // A JSON build error only gets logged, and no request is sent.
            e.printStackTrace();
        }
    }
}
