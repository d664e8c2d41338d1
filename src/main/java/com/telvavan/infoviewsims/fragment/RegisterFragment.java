/*
 * Builds a registration form screen that loads schools and roles from the REST service, checks the
 * user's input and posts a new user as JSON. Lifecycle order matters: onCreateView wires the views
 * and fills each spinner with its static prompt array, and only after that does onActivityCreated
 * ensure a basic-auth header is stored and start the school and role requests. Their callbacks
 * replace the spinner adapters with prompt-plus-sorted-names lists. On submit, the role spinner's
 * position indexes listofRoles directly, so the placeholder inserted by setRoleSpinner keeps both
 * lists aligned.
 */
package com.telvavan.infoviewsims.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterFragment extends BaseFragment {

    /**
     * Form inputs; all are bound in initUI, so every method that reads them depends on
     * onCreateView having run first.
     */
    private EditText etFname, etMname, etLname, etEmail, etPassword, etMobileNo, etDOB;
    private Spinner spGender, spRole, spMobileNo, spSchool;
    /**
     * Static prompt arrays from resources; element 0 of each is both the spinner's first entry and
     * the toast text shown when that spinner is left at position 0.
     */
    private String strGenders[], strRole[], strSchool[];
    private UserPreference pref;
    /**
     * One map per school holding School_Name and School_Identifier, sorted by name; submitUser
     * sends the spinner's selected text as the school, not a value from this list.
     */
    private List<HashMap<String, String>> listofSchool = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        // Fall back to the setup account's basic-auth header when none is stored
        if (pref.getBase64string().trim().length() == 0) {
            // The header is "Basic " followed by the Base64 of the credential text; NO_WRAP keeps
            // the encoding on a single line, so it can be used as one header value.
            String base64EncodedCredentials = "Basic " + Base64.encodeToString("appsetup:<PASSWORD>".getBytes(), Base64.NO_WRAP);
            pref.setBase64(base64EncodedCredentials);
        }
        // Both requests start here because the spinners they fill already exist, created in
        // onCreateView.
        getSchoolList();
        getRoleList();
    }

    /**
     * Fetches all schools and rebuilds the school spinner as the prompt followed by the school
     * names in case-insensitive order; a parse error shows the raw response in an alert.
     */
    private void getSchoolList() {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school");
        ParseController asyncTask = new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    // Clearing first means a repeated call replaces the entries instead of adding
                    // duplicates.
                    listofSchool.clear();
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            HashMap<String, String> map;
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            map = new HashMap<>();
                            // optString returns an empty string for a missing key, so the name
                            // comparison below never receives null.
                            map.put("School_Name", jsonObject.optString("School_Name"));
                            map.put("School_Identifier", jsonObject.optString("School_Identifier"));
                            listofSchool.add(map);
                        }
                        if (listofSchool.size() > 0) {
                            Collections.sort(listofSchool, new Comparator<HashMap<String, String>>() {
                                @Override
                                public int compare(HashMap<String, String> arg0,
                                                   HashMap<String, String> arg1) {
                                    // The comparison ignores case and surrounding spaces, so "
                                    // beta" sorts after "Alpha".
                                    return arg0.get("School_Name").toLowerCase().trim()
                                            .compareTo(arg1.get("School_Name").toLowerCase().trim());
                                }
                            });
                            List<String> spinnerList = new ArrayList<>();
                            for (HashMap<String, String> map1 : listofSchool
                                    ) {
                                spinnerList.add(map1.get("School_Name"));
                            }
                            // The prompt is inserted after sorting so it stays at position 0,
                            // which submitUser treats as "nothing selected".
                            spinnerList.add(0, strSchool[0]);

                            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                                    R.layout.spinner_item, spinnerList);
                            spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
                            spSchool.setAdapter(spinnerAdapter);
                        }
                    }
                } catch (Exception e) {
                    displayErrorAlert(result);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                displayErrorAlert(error);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        mContext = getActivity();
        initUI(rootView);
        return rootView;
    }

    /**
     * Binds every view and gives each spinner a static adapter, which stays in place if a request
     * returns no rows; spinnerAdap, spinnerAdap2 and listofCountryName are inherited from the base
     * class.
     */
    private void initUI(View view) {
        view.findViewById(R.id.btnsubmit).setOnClickListener(mSubmitClick);
        view.findViewById(R.id.btncancel).setOnClickListener(mSubmitClick);

        spSchool = (Spinner) view.findViewById(R.id.spschool);
        etFname = (EditText) view.findViewById(R.id.etfname);
        etMname = (EditText) view.findViewById(R.id.etmname);
        etLname = (EditText) view.findViewById(R.id.etlname);
        etMobileNo = (EditText) view.findViewById(R.id.etmobileno);
        etEmail = (EditText) view.findViewById(R.id.etemail);
        etDOB = (EditText) view.findViewById(R.id.etdob);
        etPassword = (EditText) view.findViewById(R.id.etpassword);
        view.findViewById(R.id.imgdob).setOnClickListener(mShowDatePicker);
        spGender = (Spinner) view.findViewById(R.id.spgender);
        spRole = (Spinner) view.findViewById(R.id.sprole);
        spMobileNo = (Spinner) view.findViewById(R.id.spmobileno);
        strGenders = getResources().getStringArray(R.array.genders);
        strRole = getResources().getStringArray(R.array.role);
        strSchool = getResources().getStringArray(R.array.selectschool);

        spGender.setAdapter(spinnerAdap(strGenders));
        spRole.setAdapter(spinnerAdap(strRole));
        spSchool.setAdapter(spinnerAdap(strSchool));
        spMobileNo.setAdapter(spinnerAdap2(listofCountryName));
        setTitle(getString(R.string.main_register));
    }

    /**
     * One listener serves both buttons and picks the action by view id.
     */
    private View.OnClickListener mSubmitClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btncancel:
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;
                case R.id.btnsubmit:
                    submitUser();
                    break;
            }
        }
    };

    /**
     * Runs the checks in a fixed order and shows a toast for the first one that fails, so only one
     * problem is reported per tap; only when all of them pass is the request built and sent.
     */
    private void submitUser() {
        String strFname = etFname.getText().toString().trim();
        String strMname = etMname.getText().toString().trim();
        String strLname = etLname.getText().toString().trim();
        String strMobileNo = etMobileNo.getText().toString().trim();
        String strEmail = etEmail.getText().toString().trim();
        String strDOB = etDOB.getText().toString().trim();
        String strPassword = etPassword.getText().toString().trim();

        // Position 0 of each spinner is the prompt entry, so a selection of 0 counts as missing.
        if (spSchool.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), strSchool[0]);
        } else if (strFname.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_fname));
        } else if (strLname.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_lname));
        } else if (!Utils.isValidEmail(strEmail)) {
            Utils.showToast(getActivity(), getString(R.string.invalid_email));
        } else if (!Utils.chkUIDateIsValid(strDOB)) {
            Utils.showToast(getActivity(), getResources().getString(R.string.datevaliderror));
        } else if (strPassword.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_password));
        } else if (spGender.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), strGenders[0]);
        } else if (spRole.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), strRole[0]);
        } else {

            try {
                String gender = spGender.getSelectedItem().toString();
                String strSchoolName = spSchool.getSelectedItem().toString();
                JSONObject obj = new JSONObject();
                obj.put("Email_Address", strEmail);
                obj.put("User_Name", strEmail);
                obj.put("Pssword", strPassword);

                // The role check below guarantees a position of at least 1, and the empty map at
                // index 0 keeps the positions aligned: after sorting [Teacher, Admin], listofRoles
                // is [{}, Admin, Teacher], so position 2 resolves to Teacher's Role_Identifier. A
                // non-numeric identifier throws NumberFormatException, which the outer catch shows
                // in an alert.
                int roleId = Integer.parseInt(listofRoles.get(spRole.getSelectedItemPosition()).get("Role_Identifier"));
                JSONArray rArr = new JSONArray();
                rArr.put(roleId);
                obj.put("User_Roles", rArr);

                JSONObject person = new JSONObject();
                person.put("Date_Of_Birth", Utils.getFormatDateAPI(strDOB));
                person.put("Email_Address_1", strEmail);
                person.put("Frist_Name", strFname);
                // Middle_Name is omitted from the JSON entirely when blank, rather than sent as an
                // empty string.
                if (strMname.length() > 0)
                    person.put("Middle_Name", strMname);
                // The code at the same index is joined directly in front of the digits with no
                // separator, so code "91" and number "98765" become "9198765"; with no code
                // chosen, or no number, the number is sent unchanged.
                if (spMobileNo.getSelectedItemPosition() > 0 && strMobileNo.length() > 0)
                    strMobileNo = listofCountryCode.get(spMobileNo.getSelectedItemPosition()) + strMobileNo;

                person.put("Gender", gender);
                person.put("Last_Name", strLname);
                person.put("Mobile_Phone_Number_1", strMobileNo);
                person.put("School_Name", strSchoolName);
                obj.put("Person_Details", person);

                // The app's versionName is sent in the device details under
                // Operating_System_Version; a lookup failure is caught by the outer catch.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                String version = pInfo.versionName;
                final TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                JSONObject dObj = new JSONObject();
                dObj.put("Operating_System_Version", version);
                dObj.put("IMEI_Number", tm.getDeviceId());
                // The stored location is sent as one "latitude,longitude" string.
                dObj.put("Location", pref.getLocation().latitude + "," + pref.getLocation().longitude);
                dObj.put("Operating_System", "Android");
                obj.put("Endpoint_Device_Details", dObj);
                String userName = pref.getName().trim();

                // With no stored name, the audit fields use the same account name as the fallback
                // credentials built in onActivityCreated.
                if (userName != null && userName.length() > 0) {
                    obj.put("Created_By", userName);
                    obj.put("Updated_By", userName);
                } else {
                    obj.put("Created_By", "appsetup");
                    obj.put("Updated_By", "appsetup");
                }

                Map<String, String> map = new HashMap<>();
                map.put("url", Constant.URL + "user");
                map.put("body", obj.toString());
                ParseController asyncTask = new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject mainObj = new JSONObject(result);
                            // The server response counts as a success only if the returned JSON
                            // object has an "identifier" key; any other body, or one that fails to
                            // parse, is shown as is in an error alert.
                            if (mainObj.has("identifier")) {
                                Utils.showAlert(getActivity(), "Success", "Register Successfully");
                                getActivity().getSupportFragmentManager().popBackStack();
                            } else {
                                Utils.showAlert(getActivity(), "Error", result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.showAlert(getActivity(), "Error", result);
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        displayErrorAlert(error);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showAlert(getActivity(), "Error", e.toString());
            }
        }
    }

    /**
     * Requests the roles for the stored school id; getJSONObject and getString throw on a missing
     * key, which stops the loop, but the finally block still builds the spinner from whatever rows
     * were parsed before the error.
     */
    private void getRoleList() {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "role?school_id=" + pref.getSchoolId());
        ParseController asyncTask = new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    listofRoles.clear();
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject object = jsonArray.getJSONObject(i);
                            map.put("Role_Identifier", object.getString("Role_Identifier"));
                            map.put("Role_Name", object.getString("Role_Name"));
                            map.put("Role_Description", object.getString("Role_Description"));
                            listofRoles.add(map);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    setRoleSpinner();
                }
            }

            @Override
            public void onFailed(String error) {
                displayErrorAlert(error);
            }
        });

    }

    /**
     * After setRoleSpinner runs, index 0 holds an empty map that matches the prompt entry in the
     * role spinner.
     */
    private ArrayList<HashMap<String, String>> listofRoles = new ArrayList<>();

    /**
     * Sorts roles by name, then puts a placeholder at index 0 in both listofRoles and the display
     * list; if there are no roles, the static prompt adapter from initUI stays in place.
     */
    private void setRoleSpinner() {
        if (listofRoles != null && listofRoles.size() != 0) {
            Collections.sort(listofRoles, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> arg0,
                                   HashMap<String, String> arg1) {
                    return arg0.get("Role_Name").toLowerCase().trim()
                            .compareTo(arg1.get("Role_Name").toLowerCase().trim());
                }
            });
            List<String> spinnerList = new ArrayList<>();

            for (HashMap<String, String> map : listofRoles
                    ) {
                spinnerList.add(map.get("Role_Name"));
            }
            HashMap<String, String> map = new HashMap<>();

            listofRoles.add(0, map);
            spinnerList.add(0, strRole[0]);
            // The response can arrive after the fragment has been detached, when getActivity would
            // not give a usable context, so the adapter is only set while the fragment is still
            // added.
            if (isAdded()) {
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.spinner_item, spinnerList);
                spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
                spRole.setAdapter(spinnerAdapter);
            }

        }
    }

    /**
     * Opens a past-date picker; the date field is attached only when the click comes from the date
     * icon, which is the only view given this listener.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PastDatePickerDialog pastDate = new PastDatePickerDialog();
            if (v.getId() == R.id.imgdob) {
                pastDate.setEditTextToDisplay(etDOB);
            }
            // Using the child fragment manager ties the dialog to this fragment; the null tag
            // means no tag is set.
            pastDate.show(getChildFragmentManager(), null);
        }
    };
}
