/*
 * Builds a staff-notice form that sends a notice to staff and teachers, and tracks its length
 * limit while the user types. The teacher and staff pick lists are filled from the cached employee
 * JSON in the user preferences. When the audience is specific teachers or specific staff, the pick
 * lists are handed to a selection dialog through its static field. The dialog's comma-separated id
 * string comes back through onActivityResult into static fields on PayBillViaUIFragment.
 * callWebService validates the form, reads those fields and POSTs one JSON body to the
 * school_notification/staff endpoint. The back stack is popped when the server answers with a
 * "message" or "Offline" key.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.SelectStaffDialogFragment;
import com.telvavan.infoviewsims.dialog.SelectTeacherDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.financial.PayBillViaUIFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The spinner position numbers used below (0, 2 and 3) must stay in step with the order of the
 * stafftype and noticetype string arrays, because every branch compares positions, not text.
 */
public class StaffNoticeFragment extends BaseFragment {

    private Spinner spStaffType, spNoticeType;
    private String[] strNoticetype, strStaffType;
    private EditText etDetails;
    /**
     * Holds the last text cut down to 110 characters when a limited notice type is chosen.
     */
    private String strLimitDetails = "";
    private Button btnSelect;
    private TextView tvCharsLeft;
    /**
     * Each entry is keyed by the JSON field names, including the "Frist_Name" spelling, and the
     * selection dialogs read these same keys; staff entries also carry "isstaff"="true" and a
     * Staff_Identifier.
     */
    ArrayList<HashMap<String, String>> listofTeachers = new ArrayList<>();
    ArrayList<HashMap<String, String>> listofStaff = new ArrayList<>();
    UserPreference pref;

    public StaffNoticeFragment() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        // A null bundle means a fresh screen rather than a restore, so selections left in the
        // shared static fields are wiped; after a restore they are kept.
        if (savedInstanceState == null) {
            PayBillViaUIFragment.selectedTeachers = null;
            PayBillViaUIFragment.selectedStaff = null;
        }
        setTitle(getString(R.string.staffnotice));
        getData();
    }

    /**
     * Rebuilds both lists from pref.getEmployeeCache(). getJSONArray throws when "Teachers" or
     * "Staff" is absent, and the catch then leaves the lists partly filled and unsorted.
     */
    private void getData() {
        listofStaff.clear();
        listofTeachers.clear();

        try {
            JSONObject jsonobject = new JSONObject(pref.getEmployeeCache());
            JSONArray jsonarrayteachers = jsonobject.getJSONArray("Teachers");

            if (jsonarrayteachers != null) {
                if (jsonarrayteachers.length() > 0) {

                    for (int i = 0; i < jsonarrayteachers.length(); i++) {
                        JSONObject jobj = jsonarrayteachers.getJSONObject(i);
                        HashMap<String, String> singleteacher = new HashMap<>();
                        singleteacher.put("Frist_Name", jobj.getString("Frist_Name"));
                        singleteacher.put("Last_Name", jobj.getString("Last_Name"));
                        singleteacher.put("Middle_Name", jobj.getString("Middle_Name"));
                        singleteacher.put("Teacher_Identifier", jobj.getString("Teacher_Identifier"));
                        // Entries whose first or last name is blank after trimming are dropped,
                        // while a blank middle name is allowed; getString throws if any of the
                        // read fields is missing.
                        if (!TextUtils.isEmpty(jobj.getString("Frist_Name").trim()) && !TextUtils.isEmpty(jobj.getString("Last_Name").trim()))
                            listofTeachers.add(singleteacher);
                    }
                }
            }

            // Staff parsing starts only after every teacher has parsed, so a bad teacher record
            // also leaves the staff list empty.
            JSONArray jsonarraystaff = jsonobject.getJSONArray("Staff");

            if (jsonarraystaff != null) {
                if (jsonarraystaff.length() > 0) {

                    for (int i = 0; i < jsonarraystaff.length(); i++) {
                        JSONObject jobj = jsonarraystaff.getJSONObject(i);
                        HashMap<String, String> singleStaff = new HashMap<>();
                        singleStaff.put("isstaff", "true");
                        singleStaff.put("Frist_Name", jobj.getString("Frist_Name"));
                        singleStaff.put("Last_Name", jobj.getString("Last_Name"));
                        singleStaff.put("Middle_Name", jobj.getString("Middle_Name"));
                        singleStaff.put("Staff_Identifier", jobj.getString("Staff_Identifier"));
                        singleStaff.put("Teacher_Identifier", jobj.getString("Teacher_Identifier"));
                        if (!TextUtils.isEmpty(jobj.getString("Frist_Name").trim()) && !TextUtils.isEmpty(jobj.getString("Last_Name").trim()))
                            listofStaff.add(singleStaff);
                    }
                }
            }

            // String.compareTo orders by UTF-16 code units, so the sort is case-sensitive: "Zoe"
            // comes before "adam" because 'Z' (90) is less than 'a' (97).
            Collections.sort(listofTeachers, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> hs1, HashMap<String, String> hs2) {

                    return hs1.get("Frist_Name").compareTo(hs2.get("Frist_Name"));
                }
            });

            Collections.sort(listofStaff, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> hs1, HashMap<String, String> hs2) {

                    return hs1.get("Frist_Name").compareTo(hs2.get("Frist_Name"));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.staffnotice, container, false);
        initUI(rootView);
        return rootView;
    }

    /**
     * Stores args with setArguments, so they are restored together with the fragment.
     */
    public static StaffNoticeFragment newInstance(Bundle args) {
        StaffNoticeFragment fragment = new StaffNoticeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initUI(View rootView) {

        etDetails = rootView.findViewById(R.id.etdetails);
        // A Scroller, the scrollbar and ScrollingMovementMethod together let the multi-line
        // details box scroll its own text instead of growing.
        etDetails.setScroller(new Scroller(getActivity()));
        etDetails.setVerticalScrollBarEnabled(true);
        etDetails.setMovementMethod(new ScrollingMovementMethod());

        btnSelect = rootView.findViewById(R.id.btnselect);
        strNoticetype = getResources().getStringArray(R.array.noticetype);
        strStaffType = getResources().getStringArray(R.array.stafftype);
        // The audience spinner is bound to the view id spclassroom.
        spStaffType = (Spinner) rootView.findViewById(R.id.spclassroom);
        spNoticeType = (Spinner) rootView.findViewById(R.id.spnoticetype);
        spStaffType.setAdapter(spinnerAdap(strStaffType));
        spNoticeType.setAdapter(spinnerAdap(strNoticetype));
        final Button btnSubmit = rootView.findViewById(R.id.btnsubmit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callWebService();
            }
        });

        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSelect();
            }
        });

        tvCharsLeft = rootView.findViewById(R.id.tvcharsleft);
        // The starting count matches the 110-character limit enforced in the listeners below.
        tvCharsLeft.setText("110 " + getString(R.string.char_left));

        spStaffType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Positions 0 and 1 hide the Select button. Position 0 is also the prompt that
                // callWebService rejects.
                if (i == 0 || i == 1) {
                    btnSelect.setVisibility(View.GONE);

                } else if (i == 2) {
                    // Position 2 is the teacher audience and position 3 the staff audience;
                    // onClickSelect and callWebService use these same numbers.
                    btnSelect.setVisibility(View.VISIBLE);
                    btnSelect.setText(getString(R.string.select) + " " + getString(R.string.teacher));

                } else if (i == 3) {
                    btnSelect.setVisibility(View.VISIBLE);
                    btnSelect.setText(getString(R.string.select) + " " + getString(R.string.staff));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spNoticeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Notice-type position 2 has no length limit, so the counter is hidden and submit
                // is re-enabled even when the text is over 110.
                if (i == 2) {
                    tvCharsLeft.setVisibility(View.GONE);
                    btnSubmit.setEnabled(true);

                } else {
                    tvCharsLeft.setVisibility(View.VISIBLE);

                    // Switching back to a limited type cuts the text: 150 characters becomes
                    // substring(0, 110). The setText triggers afterTextChanged, which shows 0 left
                    // and re-enables submit.
                    if (etDetails.getText().toString().length() > 110) {
                        strLimitDetails = etDetails.getText().toString().substring(0, 110);
                        etDetails.setText(strLimitDetails);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        etDetails.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable getword) {

                // The count is not clamped, so 120 typed characters shows "-10" before the
                // char_left text.
                tvCharsLeft.setText(110 - getword.toString().length() + " " + getString(R.string.char_left));

                // Submit is disabled only when the text is over 110 and the notice type is not the
                // unlimited position 2.
                if (getword.length() > 110 && spNoticeType.getSelectedItemPosition() != 2) {
                    btnSubmit.setEnabled(false);
                } else
                    btnSubmit.setEnabled(true);

            }
        });

    }

    /**
     * Opens the teacher or staff picker for audience positions 2 and 3, and does nothing for any
     * other position. An earlier dialog with the same tag is removed in the same transaction, so
     * only one picker shows. The list is handed over through the dialog's static field before
     * show(). The request codes 107 and 205 are what onActivityResult matches on.
     */
    public void onClickSelect() {

        if (spStaffType.getSelectedItemPosition() == 2) { // teacher

            // The cast needs the host activity to be MainActivity, or a ClassCastException is
            // thrown.
            FragmentTransaction t = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
            Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialogteacher");
            if (prev != null) {
                t.remove(prev);
            }
            t.addToBackStack(null);

            DialogFragment mFragment = SelectTeacherDialogFragment.newInstance();
            SelectTeacherDialogFragment.listofTeacher = listofTeachers;
            mFragment.setTargetFragment(this, 107);
            mFragment.show(t, "dialogteacher");

        } else if (spStaffType.getSelectedItemPosition() == 3) { // staff

            FragmentTransaction t = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
            Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialogstaff");
            if (prev != null) {
                t.remove(prev);
            }
            t.addToBackStack(null);

            DialogFragment mFragment = SelectStaffDialogFragment.newInstance();
            SelectStaffDialogFragment.listofStaff = listofStaff;
            mFragment.setTargetFragment(this, 205);
            mFragment.show(t, "dialogstaff");
        }
    }

    /**
     * Checks run in order: audience prompt, then notice-type prompt, then empty details after
     * trimming. The toast for each check reuses the spinner's first entry as its message. Only
     * when all pass is the JSON body built and sent.
     */
    public void callWebService() {
        String strDetails = etDetails.getText().toString().trim();

        if (spStaffType.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), strStaffType[0]);

        } else if (spNoticeType.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), strNoticetype[0]);

        } else if (strDetails.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.details));

        } else {
            try {
                JSONObject jsonobj = new JSONObject();
                // School_Id is sent as a number, so a non-numeric stored id throws
                // NumberFormatException into the outer catch and nothing is sent.
                jsonobj.put("School_Id", Integer.parseInt(pref.getSchoolId()));
                jsonobj.put("Message_Type", spNoticeType.getSelectedItem().toString());
                jsonobj.put("Employee_Type", spStaffType.getSelectedItem().toString());
                // The sender's full name is appended after a run of spaces, so the server receives
                // more text than the 110 characters counted on screen.
                jsonobj.put("Notification_Message", strDetails + "          Message sent by - " + pref.getPREF_FULLNAME());
                jsonobj.put("Created_By", pref.getName());
                JSONArray jarray = new JSONArray();


                // Audience position 1 adds no Employee_Type_Identifier; only positions 2 and 3
                // need a selection.
                if (spStaffType.getSelectedItemPosition() == 2) {

                    // Selections live in static fields on PayBillViaUIFragment. They are cleared
                    // when this screen is first created and set by onActivityResult.
                    if (PayBillViaUIFragment.selectedTeachers == null || PayBillViaUIFragment.selectedTeachers.length() == 0) {

                        Utils.showToast(getActivity(), getString(R.string.select_oneteacher));
                        return;
                    }

                    Log.d("TESt", PayBillViaUIFragment.selectedTeachers);

                    // Each comma-separated piece must parse as an int, so a space or empty piece
                    // throws into the outer catch and no request is sent.
                    String[] tutorId = PayBillViaUIFragment.selectedTeachers.split(",");

                    for (String s : tutorId) {
                        jarray.put(Integer.parseInt(s));
                    }
                    // The ids go in as the JSON array's text, not as a nested array: "3,7" is sent
                    // as the string "[3,7]".
                    jsonobj.put("Employee_Type_Identifier", jarray.toString());

                }

                if (spStaffType.getSelectedItemPosition() == 3) {

                    if (PayBillViaUIFragment.selectedStaff == null || PayBillViaUIFragment.selectedStaff.length() == 0) {

                        Utils.showToast(getActivity(), getString(R.string.select_onestaff));
                        return;
                    }

                    Log.d("TESt1", PayBillViaUIFragment.selectedStaff);

                    // Staff ids come from the staff dialog's result but are packed exactly like
                    // the teacher ids: "12,4" becomes "[12,4]".
                    String[] tutorId = PayBillViaUIFragment.selectedStaff.split(",");

                    for (String s : tutorId) {
                        jarray.put(Integer.parseInt(s));
                    }
                    jsonobj.put("Employee_Type_Identifier", jarray.toString());

                }

                Log.v("JSON SEND", jsonobj.toString());

                Map<String, String> map = new HashMap<>();
                // The map carries the full URL, the serialized body and a title for
                // ParseController. The extra arguments pass true and the loading string.
                map.put("url", Constant.URL + "school_notification/staff");
                map.put("body", jsonobj.toString());
                map.put("title", getString(R.string.staffnotice));

                new ParseController(getActivity(), ParseController.HttpMethod.POST, map,
                        true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonobj = new JSONObject(response);

                            // Response keys are tested in order "message", "Offline", "error"; a
                            // response with none of them produces no feedback and the screen stays
                            // open.
                            if (jsonobj.has("message")) {
                                Utils.showToast(getActivity(), jsonobj.optString("message"));
                                getActivity().getSupportFragmentManager().popBackStack();

                            } else if (jsonobj.has("Offline")) {
                                displaySuccessAlert(response);
                                getActivity().getSupportFragmentManager().popBackStack();

                            } else if (jsonobj.has("error")) {
                                displayErrorAlert(response);
                            }

                        } catch (Exception e) {
                            // A response that is not valid JSON is shown as an error alert with
                            // the raw text.
                            displayErrorAlert(response);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String response) {
                        displayErrorAlert(response);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request codes 107 and 205 are the ones set in onClickSelect. Both dialogs return their
     * comma-separated ids under the "selectedstudent" extra, which replaces any earlier selection
     * for that audience.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 107) {

            PayBillViaUIFragment.selectedTeachers = data.getStringExtra("selectedstudent");
            Log.d("TESt", PayBillViaUIFragment.selectedTeachers);

        } else if (requestCode == 205) {

            PayBillViaUIFragment.selectedStaff = data.getStringExtra("selectedstudent");
            Log.d("TESt1", PayBillViaUIFragment.selectedStaff);
        }
    }
}
