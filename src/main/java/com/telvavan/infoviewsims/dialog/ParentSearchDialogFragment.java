package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds an existing parent/guardian while enrolling a student (EnrollStudentFragment, request
 * code 106). It loads the school's active guardians and filters them by name, phone number or
 * e-mail as the user types. Tapping a guardian sends the guardian's record back as the "map" extra
 * (Legal_Guardian_Identifier, Frist_Name, Last_Name, Mobile_Phone_Number_1 ... as the server
 * sends them), which the enrolment form fills in and locks. Closing sends nothing.
 */
public class ParentSearchDialogFragment extends BaseDialogFragment {

    private UserPreference pref;
    private EditText etSearch;
    protected TextView tvTotal;
    protected LinearLayout llayout;
    private ArrayList<HashMap<String, String>> listOfGuardians = new ArrayList<HashMap<String, String>>();

    public static ParentSearchDialogFragment newInstance() {
        ParentSearchDialogFragment dialog = new ParentSearchDialogFragment();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parentsearchdialog, container, false);
        pref = new UserPreference(getActivity());
        etSearch = (EditText) view.findViewById(R.id.etsearch);
        tvTotal = (TextView) view.findViewById(R.id.tvtotal);
        llayout = (LinearLayout) view.findViewById(R.id.llayout);
        etSearch.setHint(getHint());

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });

        view.findViewById(R.id.imgsearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getActivity(), v);
                filter(etSearch.getText().toString());
            }
        });

        view.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        loadList();
        return view;
    }

    protected String getHint() {
        return "Guardian name, phone or e-mail";
    }

    /**
     * Fills the list when the dialog opens: here with all the school's active guardians.
     */
    protected void loadList() {
        getGuardians("", null);
    }

    /**
     * Loads the school's active guardians, narrowed by studentQuery (e.g. "student_id=5&", or ""
     * for all), and hands them to showGuardians.
     */
    protected void getGuardians(String studentQuery, final String studentName) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "legal_guardian?" + studentQuery + "school_id=" + pref.getSchoolId() + "&status=Active");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (!isAdded()) {
                    return;
                }
                ArrayList<HashMap<String, String>> listOfGuardians = new ArrayList<HashMap<String, String>>();
                try {
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        HashMap<String, String> guardian = new HashMap<String, String>();
                        Iterator<String> keys = object.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            guardian.put(key, object.optString(key));
                        }
                        listOfGuardians.add(guardian);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    displayErrorAlert("Could not load guardians.");
                    return;
                }
                showGuardians(studentName, listOfGuardians);
            }

            @Override
            public void onFailed(String reason) {
                if (isAdded()) {
                    displayErrorAlert(reason);
                }
            }
        });
    }

    /**
     * Keeps the loaded guardians and lists those the search text matches.
     */
    protected void showGuardians(String studentName, ArrayList<HashMap<String, String>> listOfGuardians) {
        this.listOfGuardians = listOfGuardians;
        filter(etSearch.getText().toString());
    }

    /**
     * Lists the guardians whose full name, first phone number or first e-mail contains the text,
     * ignoring case; an empty text lists all of them.
     */
    protected void filter(String text) {
        String strFilter = text.trim().toLowerCase();
        llayout.removeAllViews();
        int count = 0;
        for (final HashMap<String, String> guardian : listOfGuardians) {
            if (strFilter.length() > 0 && !guardianName(guardian).toLowerCase().contains(strFilter)
                    && !getText(guardian.get("Mobile_Phone_Number_1")).toLowerCase().contains(strFilter)
                    && !getText(guardian.get("Email_Address_1")).toLowerCase().contains(strFilter)) {
                continue;
            }
            count++;
            addGuardianRow(guardian);
        }
        tvTotal.setText("Guardians: " + count);
    }

    private String guardianName(HashMap<String, String> guardian) {
        return (getText(guardian.get("Frist_Name")) + " " + getText(guardian.get("Middle_Name")) + " "
                + getText(guardian.get("Last_Name"))).replace("  ", " ").trim();
    }

    /**
     * Adds a guardian's row: name, phone and e-mail. Tapping it sends the guardian's record back
     * as the "map" extra.
     */
    protected void addGuardianRow(final HashMap<String, String> guardian) {
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.rowparentsearch, llayout, false);
        ((TextView) row.findViewById(R.id.tvname)).setText(getTextDesk(guardianName(guardian)));
        ((TextView) row.findViewById(R.id.tvdetail)).setText(getTextDesk((getText(guardian.get("Mobile_Phone_Number_1"))
                + "  " + getText(guardian.get("Email_Address_1"))).trim()));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("map", guardian);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
            }
        });
        llayout.addView(row);
    }
}
