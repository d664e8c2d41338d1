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
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds an existing parent/guardian through a student already enrolled, e.g. a sibling
 * (EnrollStudentFragment, request code 106). The user searches the school's students by name;
 * tapping a student lists that student's active guardians, and tapping a guardian sends the
 * guardian's record back as the "map" extra, as ParentSearchDialogFragment does. Closing sends
 * nothing.
 */
public class ParentSearchByStudent extends BaseDialogFragment {

    private UserPreference pref;
    private EditText etSearch;
    private TextView tvTotal;
    private LinearLayout llayout;

    public static ParentSearchByStudent newInstance() {
        ParentSearchByStudent dialog = new ParentSearchByStudent();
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
        etSearch.setHint("Student name");

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                findStudent(s.toString());
            }
        });

        view.findViewById(R.id.imgsearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getActivity(), v);
                findStudent(etSearch.getText().toString());
            }
        });

        view.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findStudent("");
        return view;
    }

    /**
     * Lists the students loaded for the school (Student.arrStudentlist) whose name contains the
     * text, ignoring case.
     */
    private void findStudent(String text) {
        String strFilter = text.trim().toLowerCase();
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int count = 0;
        for (final Student student : Student.arrStudentlist) {
            final String name = (getText(student.getFrist_Name()) + " " + getText(student.getMiddle_Name()) + " "
                    + getText(student.getLast_Name())).replace("  ", " ").trim();
            if (strFilter.length() > 0 && !name.toLowerCase().contains(strFilter)) {
                continue;
            }
            count++;
            View row = inflater.inflate(R.layout.rowparentsearch, llayout, false);
            ((TextView) row.findViewById(R.id.tvname)).setText(getTextDesk(name));
            ((TextView) row.findViewById(R.id.tvdetail)).setText(getTextDesk(student.getClassroom_Name()));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.hideSoftKeyboard(getActivity(), v);
                    getGuardians(student.getStudent_Identifier(), name);
                }
            });
            llayout.addView(row);
        }
        tvTotal.setText("Students: " + count);
    }

    private void getGuardians(String studentId, final String studentName) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "legal_guardian?student_id=" + studentId + "&school_id=" + pref.getSchoolId() + "&status=Active");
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
                }
                setGuardians(studentName, listOfGuardians);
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
     * Replaces the student list with the chosen student's guardians. Searching again brings the
     * students back.
     */
    private void setGuardians(String studentName, ArrayList<HashMap<String, String>> listOfGuardians) {
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        tvTotal.setText("Guardians of " + studentName + ": " + listOfGuardians.size());
        for (final HashMap<String, String> guardian : listOfGuardians) {
            String name = (getText(guardian.get("Frist_Name")) + " " + getText(guardian.get("Middle_Name")) + " "
                    + getText(guardian.get("Last_Name"))).replace("  ", " ").trim();
            View row = inflater.inflate(R.layout.rowparentsearch, llayout, false);
            ((TextView) row.findViewById(R.id.tvname)).setText(getTextDesk(name));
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
}
