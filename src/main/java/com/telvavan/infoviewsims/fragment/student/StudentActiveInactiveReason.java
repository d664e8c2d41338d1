/*
 * Keeps an editable list of the school's status-change reasons. getReasons loads them into
 * listOfReason, and setData draws one checkbox row per entry. Toggling a checkbox writes the new
 * Reason_Status and an isChanged mark into that same map, and updateReasons later sends only the
 * marked maps in one PUT. addReason posts a single new reason as Active. After either write
 * succeeds, getReasons reloads the list, which also resets every isChanged mark to "false".
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Setup of the reasons offered when students are set inactive ("Inactive Reason") or active
 * again ("Active Reason"): lists the school's reasons, adds a new one, and switches reasons
 * between Active and Inactive. SearchStudentFragment and SearchInactiveStudentFragment offer only
 * the reasons whose Reason_Status is active.
 */
public class StudentActiveInactiveReason extends BaseFragment {

    /**
     * The spinner shows this array in this order, and addReason indexes it with the spinner
     * position, so the two must stay aligned.
     */
    private static final String[] CATEGORIES = {"Inactive Reason", "Active Reason"};

    private UserPreference pref;
    private Spinner spCategory;
    private EditText etReason;
    private LinearLayout llReasons;
    /**
     * This is the state the load, the checkbox listeners and the save share. Each entry is the map
     * a row's listener edits in place.
     */
    private ArrayList<HashMap<String, String>> listOfReason = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.studentactiveinactivereason, container, false);
        pref = new UserPreference(getActivity());
        spCategory = (Spinner) view.findViewById(R.id.spcategory);
        etReason = (EditText) view.findViewById(R.id.etreason);
        llReasons = (LinearLayout) view.findViewById(R.id.llreasons);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, CATEGORIES);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spCategory.setAdapter(adapter);

        view.findViewById(R.id.btnadd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addReason();
            }
        });
        view.findViewById(R.id.btnsave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateReasons();
            }
        });
        setTitle(getString(R.string.student_active_inactive_reason));
        // The list loads once, when the view is created; afterwards it reloads only after a
        // successful add or save.
        getReasons();
        return view;
    }

    private void getReasons() {
        Map<String, String> map = new HashMap<>();
        // After the school id comes the query string userActivityLogUrl builds from the user id,
        // the module name and the screen name.
        map.put("url", Constant.URL + "student/status_change_reason?school_id=" + pref.getSchoolId() + "&" +
                userActivityLogUrl(pref.getUserId(), "Student Management", "Student Active Inactive Reason"));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // The answer can arrive after the fragment has left its activity; in that case it
                // is dropped, so no view is touched.
                if (!isAdded())
                    return;
                try {
                    JSONArray array = new JSONArray(result);
                    // Maps are rebuilt rather than updated, so unsaved switches are discarded on
                    // every reload.
                    listOfReason.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        HashMap<String, String> reason = new HashMap<>();
                        reason.put("Student_Status_Change_Category", obj.getString("Student_Status_Change_Category"));
                        reason.put("Student_Status_Change_Reason", obj.getString("Student_Status_Change_Reason"));
                        // getString makes a reason missing any of these three fields fail the
                        // whole load, and the catch then shows the raw answer.
                        reason.put("Reason_Status", obj.getString("Reason_Status"));
                        // The identifier names the stored reason an update switches.
                        reason.put("Student_Status_Change_Reason_Identifier", obj.optString("Student_Status_Change_Reason_Identifier"));
                        // "isChanged" marks rows whose status was switched here and not yet saved.
                        reason.put("isChanged", "false");
                        listOfReason.add(reason);
                    }
                    setData();
                } catch (Exception e) {
                    e.printStackTrace();
                    // This also covers an answer that is not a JSON array, e.g. a server message,
                    // which is shown as it is.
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
     * One row per reason; the checkbox shows and switches whether the reason is active.
     */
    private void setData() {
        // Old rows are removed first because setData runs again after every reload.
        llReasons.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final HashMap<String, String> reason : listOfReason) {
            View row = inflater.inflate(R.layout.rowstudentactiveinactivereason, llReasons, false);
            ((TextView) row.findViewById(R.id.tvcategory)).setText(reason.get("Student_Status_Change_Category"));
            ((TextView) row.findViewById(R.id.tvreason)).setText(reason.get("Student_Status_Change_Reason"));
            CheckBox chkActive = (CheckBox) row.findViewById(R.id.chkactive);
            // Only a status equal to "active", ignoring case, shows as checked; any other value
            // shows unchecked.
            chkActive.setChecked(getText(reason.get("Reason_Status")).equalsIgnoreCase("active"));
            // The listener is attached after setChecked, so the initial state does not mark the
            // row as changed. A row switched on and then off again is still marked and will be
            // sent.
            chkActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The map is edited in place, so updateReasons sees the new status without
                    // reading the checkboxes.
                    reason.put("Reason_Status", isChecked ? "Active" : "Inactive");
                    reason.put("isChanged", "true");
                }
            });
            llReasons.addView(row);
        }
    }

    private void addReason() {
        String strReason = etReason.getText().toString().trim();
        if (strReason.length() == 0) {
            // A blank or all-space reason is rejected before any request is made.
            Utils.showToast(getActivity(), getString(R.string.enter) + " Reason");
            etReason.requestFocus();
            return;
        }
        // The spinner position picks the category from CATEGORIES, e.g. position 1 gives "Active
        // Reason".
        String category = CATEGORIES[spCategory.getSelectedItemPosition()];
        try {
            JSONObject body = new JSONObject();
            body.put("School_Identifier", pref.getSchoolId());
            body.put("Student_Status_Change_Category", category);
            body.put("Student_Status_Change_Reason", strReason);
            // New reasons always start Active, so the search screens offer them at once; the
            // checkbox list can switch them later.
            body.put("Reason_Status", "Active");
            body.put("Created_By", pref.getName());

            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "student/status_change_reason");
            map.put("body", body.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    // The success alert is shown before the isAdded check; only the field reset
                    // and the reload need the fragment attached.
                    displaySuccessAlert(result);
                    if (isAdded()) {
                        etReason.setText("");
                        getReasons();
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the rows whose status was switched, as a JSON array of
     * {School_Identifier, Student_Status_Change_Reason_Identifier, Student_Status_Change_Category, Student_Status_Change_Reason,
     * Reason_Status, Updated_By}.
     */
    private void updateReasons() {
        try {
            JSONArray body = new JSONArray();
            for (HashMap<String, String> reason : listOfReason) {
                // Rows whose status was never switched since the last load are skipped. For
                // example, switching two of ten reasons sends an array of two objects.
                if (!"true".equals(reason.get("isChanged")))
                    continue;
                JSONObject obj = new JSONObject();
                obj.put("School_Identifier", pref.getSchoolId());
                obj.put("Student_Status_Change_Reason_Identifier", reason.get("Student_Status_Change_Reason_Identifier"));
                obj.put("Student_Status_Change_Category", reason.get("Student_Status_Change_Category"));
                obj.put("Student_Status_Change_Reason", reason.get("Student_Status_Change_Reason"));
                obj.put("Reason_Status", reason.get("Reason_Status"));
                obj.put("Updated_By", pref.getName());
                body.put(obj);
            }
            // If no row was switched, the user is asked to select a record and nothing is sent.
            if (body.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select_onerecord));
                return;
            }
            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "student/status_change_reason");
            map.put("body", body.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    displaySuccessAlert(result);
                    // Reloading replaces every map, which clears the isChanged marks, so the same
                    // rows are not sent twice.
                    if (isAdded())
                        getReasons();
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
