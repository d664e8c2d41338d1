/*
 * Builds an edit screen for one existing student award. The record arrives as a serialized map in
 * the fragment arguments and fills the form at once. A GET then loads the school's award
 * catalogue, and setAward rebuilds the spinner from it, sorted by name with a prompt row at
 * position zero, and selects the record's current award. The update button validates the form and
 * sends a PUT built from the fields and the chosen catalogue row, then returns to the previous
 * screen on success. listOfAwards is shared by the fetch and the send, and spinner positions index
 * straight into it.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateStudentAward extends BaseFragment {

    private Spinner spAward;
    private EditText edtDesc, edtAwardBy, edtAwardDate;
    private CheckBox chkFinalReport;
    /**
     * Catalogue rows from the award fetch; once setAward runs, index i matches spinner position i,
     * with the prompt row at index 0.
     */
    private ArrayList<HashMap<String, String>> listOfAwards = new ArrayList<>();
    /**
     * The record being edited; it is read when filling the form and again for the PUT body's
     * Student_Award_Identifier.
     */
    private HashMap<String, String> hashMap;
    private UserPreference pref;
    /**
     * The first item serves as the spinner prompt and as the toast text when no award is chosen.
     */
    private String[] strAward;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.updatestudentaward, container, false);
        pref = new UserPreference(getActivity());
        this.setTitle(getString(R.string.update_student_award));
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        spAward = (Spinner) view.findViewById(R.id.spnaward);
        edtAwardBy = (EditText) view.findViewById(R.id.etawardby);
        edtAwardDate = (EditText) view.findViewById(R.id.etawarddate);
        edtDesc = (EditText) view.findViewById(R.id.etdesc);
        chkFinalReport = (CheckBox) view.findViewById(R.id.chkfinal);

        strAward = getResources().getStringArray(R.array.studentaward);
        // This static list shows until the catalogue arrives and setAward replaces the adapter.
        spAward.setAdapter(spinnerAdap(strAward));

        Bundle args = getArguments();
        // Without a "map" argument there is no record to edit, so the fragment pops itself off the
        // back stack.
        if (args != null && args.containsKey("map")) {
            hashMap = (HashMap<String, String>) args.getSerializable("map");
            // The fetch is asynchronous, so the text fields below are filled first and the spinner
            // selection happens later in setAward.
            getAward();
            edtAwardDate.setText(Utils.getDateForAPP(hashMap.get("Award_Date")));
            edtAwardBy.setText(getText(hashMap.get("Awarded_by")));
            edtDesc.setText(getText(hashMap.get("Award_Comment")));
            // Only the string "1", in any case, ticks the box; any other value leaves it
            // unchecked.
            if (hashMap.get("Terminal_Report_Indicator").equalsIgnoreCase("1")) {
                chkFinalReport.setChecked(true);
            }
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }

        view.findViewById(R.id.imgdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.setEditTextToDisplay(edtAwardDate);
                datePickerFragment.show(getChildFragmentManager(), null);
            }
        });

        view.findViewById(R.id.btnupdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String date = edtAwardDate.getText().toString().trim();
                // Position 0 is the prompt in both the static and the rebuilt adapter, so it means
                // no award is selected.
                if (spAward.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strAward[0]);
                } else if (date.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.date));
                } else if (!Utils.chkUIDateIsValid(date)) {
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                } else {
                    sendData();
                }
            }
        });
    }


    private void getAward() {
        // Clearing first keeps a repeated fetch from appending a second copy of the catalogue.
        listOfAwards.clear();
        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school/school_awards?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String output) {
                try {
                    JSONArray array = new JSONArray(output);
                    // An empty array shows a toast and leaves the list empty, so setAward is
                    // skipped and the spinner keeps the static list.
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("School_Award_Identifier", object.getString("School_Award_Identifier"));
                            map.put("Award_Name", object.getString("Award_Name"));
                            map.put("Award_Description", object.getString("Award_Description"));
                            map.put("Grade_Level", object.getString("Grade_Level"));
                            listOfAwards.add(map);
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (listOfAwards.size() > 0) {
                    setAward();
                }
            }

            @Override
            public void onFailed(String output) {
                displayMessage(output);
            }
        });
    }

    private void setAward() {
        // Sorting before the name list is built keeps names and rows in the same order, e.g.
        // "Merit", "Art" becomes "Art", "Merit".
        Collections.sort(listOfAwards, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                String mapValue1 = lhs.get("Award_Name");
                String mapValue2 = rhs.get("Award_Name");
                return mapValue1.compareTo(mapValue2);
            }
        });

        List<String> strListDesignation = new ArrayList<>();
        for (HashMap<String, String> map : listOfAwards) {
            strListDesignation.add(map.get("Award_Name"));
        }
        // The prompt goes first in the name list; the matching row inserted below keeps both lists
        // the same length.
        strListDesignation.add(0, strAward[0]);

        // Placeholder entry keeps list indices aligned with spinner positions
        HashMap<String, String> map = new HashMap<>();
        // The prompt row's identifier "0" would become integer 0 if it were ever sent.
        map.put("School_Award_Identifier", "0");
        map.put("Award_Name", strAward[0]);
        map.put("Award_Description", "");
        map.put("Grade_Level", "");
        listOfAwards.add(0, map);

        spAward.setAdapter(spinnerAdap2(strListDesignation));
        // The loop does not stop at the first match, so if identifiers repeat, the last matching
        // position ends up selected.
        for (int i = 0; i < listOfAwards.size(); i++) {
            if (listOfAwards.get(i).get("School_Award_Identifier").equalsIgnoreCase(hashMap.get("School_Award_Identifier"))) {
                spAward.setSelection(i);
            }
        }
    }

    private void sendData() {
        // If the catalogue never loaded, listOfAwards is empty while the spinner still shows the
        // static list. Any position is then >= 0 == size, so a toast is shown instead of indexing
        // past the list.
        if (spAward.getSelectedItemPosition() >= listOfAwards.size()) {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("Student_Award_Identifier", hashMap.get("Student_Award_Identifier"));
            body.put("Award_Date", Utils.sendDateToApi(edtAwardDate.getText().toString()));
            // The spinner position indexes listOfAwards directly, and the identifier string is
            // parsed to an integer for the body.
            body.put("School_Award_Identifier", Integer.valueOf(listOfAwards.get(spAward.getSelectedItemPosition()).get("School_Award_Identifier")));
            body.put("Awarded_By", edtAwardBy.getText().toString().trim());
            // Both the creator and updater fields get the current user's name from preferences.
            body.put("Created_By", pref.getName());
            body.put("Updated_By", pref.getName());
            body.put("Award_Comment", edtDesc.getText().toString().trim());
            // The checkbox maps to 1 or 0, matching the "1" checked when the form is filled.
            if (chkFinalReport.isChecked()) {
                body.put("Terminal_Report_Indicator", 1);
            } else {
                body.put("Terminal_Report_Indicator", 0);
            }

            HashMap<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "student/student_awards");
            map.put("body", body.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String output) {
                    displaySuccessAlert(output);
                    // After the success alert the fragment leaves, returning to the screen that
                    // opened it.
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onFailed(String output) {
                    displayErrorAlert(output);
                }
            });

        } catch (Exception e) {
            // A failure while building the body is only printed, and no request is sent.
            e.printStackTrace();
        }
    }
}
