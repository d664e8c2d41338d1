/*
 * Builds a form that creates a user login for an existing teacher or staff member. Employees are
 * read from a JSON cache in UserPreference, while roles and person details come from REST calls
 * through ParseController, and each callback writes its data back into the form. Choosing an
 * employee leads to getTeacherStaff and then to setDetails; so does arriving with a "map"
 * argument, while a filled static enrollMap is passed to setDetails directly. Submitting checks
 * the fields in a fixed order and needs READ_PHONE_STATE before it builds the JSON body. It then
 * posts the body and pops the back stack when the response has an "identifier".
 */
package com.telvavan.infoviewsims.fragment.administration;

import static android.Manifest.permission.READ_PHONE_STATE;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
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

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Receives EasyPermissions callbacks so that a submit blocked by the phone-state permission can
 * run again once the permission is granted.
 */
public class CreateStaffTeacherLogin extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    private Spinner spSchool, spGender, spMobileNo, spRole,spEmployee;
    private EditText etFname, etMname, etLname, etMobileNo, etEmail, etDOB, etPassword;
    private UserPreference pref;
    /**
     * Filled only by getSchoolList; after that call, index 0 is an empty placeholder, so list
     * positions match spSchool positions.
     */
    private List<HashMap<String, String>> listofSchool = new ArrayList<>();
    /**
     * Index 0 of each array is used as the placeholder label for the role and employee spinners;
     * strEmployee is set only when the fragment has no arguments.
     */
    private String[] strRole,strEmployee;
    /**
     * After setRoleSpinner runs, index 0 is an empty map, so submitUser can read Role_Identifier
     * at the spinner's selected position.
     */
    private ArrayList<HashMap<String, String>> listofRoles = new ArrayList<>();
    /**
     * Teachers are loaded first, then staff; setEmployee sorts the list and inserts a placeholder
     * at index 0 to match spEmployee positions.
     */
    private ArrayList<HashMap<String, String>> listOfEmployee = new ArrayList<>();
    /**
     * Static, so it outlives any one instance: another screen can fill it before opening this one.
     * onCreateView reads it once and clears it.
     */
    public static HashMap<String, String> enrollMap = new HashMap<>();
    /**
     * Set to 1 when the form was filled from enrollMap; after a successful submit it picks which
     * back-stack entry to pop.
     */
    private int popBackValue = 0;
    /**
     * Type ("Staff" or "Teacher") and identifier of the employee that setEmployee should
     * preselect; both stay "" when enrollMap is empty, so nothing is preselected.
     */
    private String staffTeacher;
    private String strID;
    /**
     * Request code sent with the permission request and checked in onPermissionsGranted, which
     * runs the submit again.
     */
    private int REQUEST_TELEPHONE = 22;
    /**
     * Fragment arguments; when they hold "map", the employee spinner is limited to that one
     * person.
     */
    Bundle incomingEmpBundle;
    /**
     * Holds the single display name shown when the screen is limited to one employee.
     */
    List<String> incomingName = new ArrayList<>();



    /**
     * Inflates the form, wires it, and applies any prefill data before the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup group, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register, group, false);
        v.setBackgroundColor(Color.WHITE);
        mContext = getActivity();
        // Reset for each new view; setEmployee reads these values to choose its preselection.
        strID ="";
        staffTeacher="";
        incomingEmpBundle = getArguments();

        initUI(v);
        // With a "map" argument, the employee load runs here, so pref must be created first,
        // because onActivityCreated has not run yet.
        if(incomingEmpBundle!=null && incomingEmpBundle.containsKey("map")){
            pref = new UserPreference(getActivity());
            getEmployee();
        }

        // Without arguments, getEmployee runs later in onActivityCreated, after strID and
        // staffTeacher are set here, so setEmployee can preselect this person.
        if (CreateStaffTeacherLogin.enrollMap.size() > 0) {
            HashMap<String, String> cacheMap = CreateStaffTeacherLogin.enrollMap;
            setDetails(cacheMap);
            popBackValue = 1;
            // Staff_Identifier is checked first, so a map that holds both keys is treated as
            // Staff.
            if(enrollMap.containsKey("Staff_Identifier")) {
                strID = enrollMap.get("Staff_Identifier");
                staffTeacher="Staff";
            }
            else if(enrollMap.containsKey("Teacher_Identifier")) {
                strID = enrollMap.get("Teacher_Identifier");
                staffTeacher="Teacher";
            }
            // Clears the shared map after its values are copied into the fields, so the next
            // opening of this screen starts empty.
            CreateStaffTeacherLogin.enrollMap.clear();
        }

        return v;
    }

    /**
     * Binds views and listeners and installs placeholder adapters; the network and cache loads
     * later replace the role and employee adapters.
     */
    private void initUI(View v) {

        // Both buttons share one listener, which switches on the view id.
        v.findViewById(R.id.btnsubmit).setOnClickListener(mSubmitClick);
        v.findViewById(R.id.btncancel).setOnClickListener(mSubmitClick);
        spSchool = v.findViewById(R.id.spschool);
        etFname = v.findViewById(R.id.etfname);
        etMname = v.findViewById(R.id.etmname);
        etLname = v.findViewById(R.id.etlname);
        etMobileNo = v.findViewById(R.id.etmobileno);
        etEmail = v.findViewById(R.id.etemail);
        etDOB = v.findViewById(R.id.etdob);
        etPassword = v.findViewById(R.id.etpassword);

        // The school spinner is hidden; submitUser takes the school name from pref instead.
        spSchool.setVisibility(View.GONE);
        v.findViewById(R.id.imgdob).setOnClickListener(mShowDatePicker);

        spGender = v.findViewById(R.id.spgender);
        spRole = v.findViewById(R.id.sprole);
        spMobileNo = v.findViewById(R.id.spmobileno);
        spEmployee=v.findViewById(R.id.spemployee);
        spEmployee.setVisibility(View.VISIBLE);

        ArrayAdapter<String> adapterSchool = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.selectschool));
        adapterSchool.setDropDownViewResource(R.layout.spinner_item);
        spSchool.setAdapter(adapterSchool);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item, mContext.getResources().getStringArray(R.array.genders));
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spGender.setAdapter(adapter);

        ArrayAdapter<String> roleAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item, mContext.getResources().getStringArray(R.array.role));
        roleAdapter.setDropDownViewResource(R.layout.spinner_item);
        spRole.setAdapter(roleAdapter);



        // listofCountryName must match listofCountryCode position for position, because submitUser
        // and separateCountryCode look up codes by spinner index.
        ArrayAdapter<String> mobileAdap = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, listofCountryName);
        mobileAdap.setDropDownViewResource(R.layout.spinner_item);
        spMobileNo.setAdapter(mobileAdap);
        ArrayAdapter<String> employeeAdap = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,getResources().getStringArray(R.array.employee));
        employeeAdap.setDropDownViewResource(R.layout.spinner_item);

        // strEmployee[0] is later used as the placeholder label in setEmployee.
        if(incomingEmpBundle==null)
            strEmployee=getResources().getStringArray(R.array.employee);
        // A temporary adapter built from the resource array; getEmployee replaces it once the
        // cache is parsed.
        spEmployee.setAdapter(spinnerAdap(getResources().getStringArray(R.array.employee)));
        // strRole[0] becomes the placeholder label when setRoleSpinner rebuilds the role spinner.
        strRole = getResources().getStringArray(R.array.role);

        setTitle(getString(R.string.createstaffteacherlogin));
    }

    /**
     * Creates pref, makes sure an auth header is stored, and then starts the employee and role
     * loads in that order.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        // Fall back to the setup account's basic-auth header when none is stored
        if (pref.getBase64string().trim().length() == 0) {
            String base64EncodedCredentials = "Basic " + Base64.encodeToString("appsetup:APP_SETUP_PASSWORD".getBytes(), Base64.NO_WRAP);
            pref.setBase64(base64EncodedCredentials);
        }
        // Skips the employee load when onCreateView already did it for a "map" argument, so the
        // list is not parsed twice.
        if (incomingEmpBundle == null || !incomingEmpBundle.containsKey("map")) {
            getEmployee();
        }
        // The role request is scoped by pref.getSchoolId(), so pref must be ready before this
        // call.
        getRoleList();
    }

    private View.OnClickListener mSubmitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnsubmit:
                    submitUser();
                    break;
                case R.id.btncancel:
                    // Cancel leaves the screen without saving anything.
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;
            }
        }
    };

    /**
     * The dialog writes the picked date into the EditText it is given.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog date = new PastDatePickerDialog();
            switch (v.getId()) {
                case R.id.imgdob:
                    // Only imgdob sets a target field; the dialog is shown for any view that uses
                    // this listener.
                    date.setEditTextToDisplay(etDOB);
            }
            date.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Loads schools, sorts them by name ignoring case, adds a placeholder at index 0, and selects
     * and locks the spinner on the school stored in pref.
     */
    private void getSchoolList() {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school");

        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    listofSchool.clear();
                    JSONArray json = new JSONArray(result);
                    if (json.length() > 0) {
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject object = json.optJSONObject(i);
                            HashMap<String, String> temp = new HashMap<>();
                            temp.put("School_Name", object.optString("School_Name"));
                            temp.put("School_Identifier", object.optString("School_Identifier"));

                            listofSchool.add(temp);
                        }
                        if (listofSchool.size() > 0) {

                            Collections.sort(listofSchool, new Comparator<HashMap<String, String>>() {
                                public int compare(HashMap<String, String> entry1, HashMap<String, String> entry2) {
                                    // The comparison lowercases and trims both names, so "alpha"
                                    // and " Beta" sort as "alpha" before "beta".
                                    return entry1.get("School_Name").toLowerCase().trim().compareTo(entry2.get("School_Name").toLowerCase().trim());
                                }
                            });
                            List<String> strSchoolsName = new ArrayList<>();
                            for (HashMap<String, String> temp : listofSchool) {
                                strSchoolsName.add(temp.get("School_Name"));
                            }

                            // The label and the empty map are both inserted at index 0, which
                            // keeps names and identifiers at matching positions.
                            strSchoolsName.add(0, "Select School Name");

                            HashMap<String, String> temp = new HashMap<>();
                            temp.put("School_Identifier", "");
                            temp.put("School_Name", "");
                            listofSchool.add(0, temp);
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, strSchoolsName);
                            adapter.setDropDownViewResource(R.layout.spinner_item);
                            spSchool.setAdapter(adapter);

                            // The first matching identifier selects and disables the spinner, then
                            // returns. If none matches, the spinner stays on the placeholder and
                            // can still be changed.
                            for (int i = 0; i < listofSchool.size(); i++) {
                                HashMap<String, String> tmpData = listofSchool.get(i);
                                if (tmpData.get("School_Identifier").equals(pref.getSchoolId())) {
                                    spSchool.setSelection(i);
                                    spSchool.setEnabled(false);
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A response that is not a JSON array lands here, and its raw text is shown as
                    // the message.
                    Utils.showToast(getActivity(), result);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                Utils.showToast(getActivity(), error);
            }
        });
    }

    /**
     * Checks run in a fixed order, and only the first failure is shown: an empty first name
     * together with a bad email shows only the first-name message.
     */
    private void submitUser() {
        String Fname = etFname.getText().toString().trim();
        String Mname = etMname.getText().toString().trim();
        String Lname = etLname.getText().toString().trim();
        String MobileNo = etMobileNo.getText().toString().trim();
        String Email = etEmail.getText().toString().trim();
        String DOB = etDOB.getText().toString().trim();
        String Password = etPassword.getText().toString().trim();


        if (Fname.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_fname));
        } else if (Lname.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_lname));
        } else if (!Utils.isValidEmail(Email)) {
            Utils.showToast(getActivity(), getString(R.string.invalid_email));
        } else if (!Utils.chkUIDateIsValid(DOB)) {
            Utils.showToast(getActivity(), getResources().getString(R.string.datevaliderror));
        } else if (Password.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_password));
        } else if (spGender.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select_gender));
        } else if (spRole.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), getString(R.string.no_role));
        } else if (ContextCompat.checkSelfPermission(mContext, READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                String Gender = spGender.getSelectedItem().toString();
                JSONObject json = new JSONObject();
                json.put("Email_Address", Email);
                // The email is sent both as the address and as the user name.
                json.put("User_Name", Email);
                json.put("Pssword", Password);
                // Role spinner position 2 reads listofRoles.get(2), the second role after sorting,
                // because of the placeholder at index 0. A non-numeric identifier throws and is
                // reported by the outer catch.
                int positionRole = Integer.parseInt(listofRoles.get(spRole.getSelectedItemPosition()).get("Role_Identifier"));
                JSONArray roleArray = new JSONArray();
                roleArray.put(positionRole);
                json.put("User_Roles", roleArray);

                JSONObject personDetails = new JSONObject();
                personDetails.put("Date_Of_Birth", Utils.getFormatDateAPI(DOB));
                personDetails.put("Email_Address_1", Email);
                personDetails.put("Frist_Name", Fname);
                if (Mname.length() > 0) {
                    personDetails.put("Middle_Name", Mname);
                }
                // The code is prefixed only when a country is chosen and a number is typed: with
                // "+44" at the chosen position and "7700900123", the stored value is
                // "+447700900123".
                String strMobileNo = spMobileNo.getSelectedItemPosition() > 0 && MobileNo.length() > 0
                        ? listofCountryCode.get(spMobileNo.getSelectedItemPosition()) + MobileNo : MobileNo;
                personDetails.put("Gender", Gender);
                personDetails.put("Last_Name", Lname);
                personDetails.put("Mobile_Phone_Number_1", strMobileNo);
                // The school name comes from pref, not from the hidden school spinner.
                personDetails.put("School_Name", pref.getSchoolName());
                json.put("Person_Details", personDetails);

                // Operating_System_Version below is filled with this app's versionName from its
                // package info.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                String version = pInfo.versionName;
                TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                JSONObject endpointDetails = new JSONObject();
                endpointDetails.put("Operating_System_Version", version);
                // The stored location from pref is sent as "latitude,longitude".
                endpointDetails.put("Location", pref.getLocation().latitude + "," + pref.getLocation().longitude);
                endpointDetails.put("Operating_System", "Android");
                json.put("Endpoint_Device_Details", endpointDetails);
                // Uses the logged-in name from pref for both audit fields; when it is blank,
                // "appsetup" is used instead.
                String createdby = pref.getName().trim();
                if (createdby != null && createdby.length() > 0) {
                    json.put("Created_By", createdby);
                    json.put("Updated_By", createdby);

                } else {
                    json.put("Created_By", "appsetup");
                    json.put("Updated_By", "appsetup");
                }
                Map<String, String> params = new HashMap<>();
                params.put("url", Constant.URL + "user");
                params.put("body", json.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject object = new JSONObject(result);
                            // Success is decided only by whether the response has an "identifier"
                            // key; any other JSON body is shown as the message.
                            if (object.has("identifier")) {
                                Utils.showToast(getActivity(), "Login Created");
                                if (popBackValue == 1) {
                                    // When the form was prefilled from enrollMap, this pops back
                                    // to the named entry and keeps it on top (flag 0); otherwise
                                    // only this screen is popped.
                                    getActivity().getSupportFragmentManager().popBackStack("com.telvavan.infoviewsims.fragment.teacher.TeacherManageFragment", 0);
                                } else {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            } else {
                                Utils.showToast(getActivity(), result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.showToast(getActivity(), result);


                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        Utils.showToast(getActivity(), error);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showToast(getActivity(), String.valueOf(e.getMessage()));
            }
        } else {
            requestPermissions(new String[]{READ_PHONE_STATE}, REQUEST_TELEPHONE);
        }

    }

    /**
     * Fetches the school's roles. Because setRoleSpinner is called from finally, the spinner is
     * rebuilt even when parsing stops partway.
     */
    private void getRoleList() {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "role?school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    listofRoles.clear();
                    JSONArray json = new JSONArray(result);
                    if (json.length() > 0) {
                        for (int i = 0; i < json.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject object = json.getJSONObject(i);
                            // getString throws on a missing key, which ends the loop and keeps
                            // only the roles parsed before that entry.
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
                Utils.showToast(getActivity(), error);
            }
        });
    }

    /**
     * An empty role list leaves the resource adapter from initUI in place, and submitUser's
     * position check then still guards against the prompt.
     */
    private void setRoleSpinner() {
        if (listofRoles != null && listofRoles.size() != 0) {
            // Sorts roles by name ignoring case, so the displayed order and the list order match
            // before the placeholder is added.
            Collections.sort(listofRoles, new Comparator<HashMap<String, String>>() {
                public int compare(HashMap<String, String> entry1, HashMap<String, String> entry2) {
                    return entry1.get("Role_Name").toLowerCase().trim().compareTo(entry2.get("Role_Name").toLowerCase().trim());
                }
            });
            List<String> strRoleNames = new ArrayList<>();
            for (HashMap<String, String> temp : listofRoles) {
                strRoleNames.add(temp.get("Role_Name"));
            }
            HashMap<String, String> temp = new HashMap<>();
            // The empty map at index 0 pairs with the strRole[0] label, keeping list positions
            // equal to spinner positions.
            listofRoles.add(0, temp);
            strRoleNames.add(0, strRole[0]);

            // The response can arrive after the fragment is detached, when getActivity() would be
            // null; the list is still updated, but the spinner is not.
            if (isAdded()) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, strRoleNames);
                adapter.setDropDownViewResource(R.layout.spinner_item);
                spRole.setAdapter(adapter);
            }
        }
    }

    /**
     * Parses the cached employee JSON, which has "Teachers" and "Staff" arrays. Every entry must
     * have all six keys, or the exception stops the load with a partial list and leaves the
     * spinner unchanged.
     */
    private void getEmployee()
    {
        try
        {
            listOfEmployee.clear();
            JSONObject obj = new JSONObject(pref.getEmployeeCache());
            JSONArray teacherArray = obj.getJSONArray("Teachers");
            if (teacherArray.length() > 0) {
                for (int i = 0; i< teacherArray.length(); i++) {
                    HashMap<String, String> temp = new HashMap<>();
                    JSONObject log = teacherArray.getJSONObject(i);
                    temp.put("Frist_Name", log.getString("Frist_Name"));
                    temp.put("Middle_Name", log.getString("Middle_Name"));
                    temp.put("Last_Name", log.getString("Last_Name"));
                    temp.put("Teacher_Identifier", log.getString("Teacher_Identifier"));
                    temp.put("Person_Identifier", log.getString("Person_Identifier"));

                    temp.put("Staff_Identifier", log.getString("Staff_Identifier"));
                    listOfEmployee.add(temp);
                }
            }


            JSONArray staffArray = obj.getJSONArray("Staff");
            if (staffArray.length() > 0) {
                for (int i = 0; i<  staffArray.length(); i++) {
                    HashMap<String, String> temp = new HashMap<>();
                    JSONObject log = staffArray.getJSONObject(i);
                    temp.put("Frist_Name", log.getString("Frist_Name"));
                    temp.put("Middle_Name", log.getString("Middle_Name"));
                    temp.put("Last_Name", log.getString("Last_Name"));
                    temp.put("Teacher_Identifier", log.getString("Teacher_Identifier"));
                    temp.put("Person_Identifier", log.getString("Person_Identifier"));
                    temp.put("Staff_Identifier", log.getString("Staff_Identifier"));
                    listOfEmployee.add(temp);
                }
            }
            // With a "map" argument, only the matching person is looked up and shown; otherwise
            // the full list goes to setEmployee.
            if (listOfEmployee.size() > 0)
            {
                if(incomingEmpBundle!=null && incomingEmpBundle.containsKey("map")){
                   HashMap<String,String> passingValue= (HashMap<String, String>) incomingEmpBundle.getSerializable("map");
                    for(int i=0;i<listOfEmployee.size();i++) {
                        // Matches on Person_Identifier, which both teacher and staff entries
                        // carry.
                        if(listOfEmployee.get(i).get("Person_Identifier").equals(passingValue.get("Person_Identifier"))) {
                            // Employee_Type is compared ignoring case; any other value still shows
                            // the name but fetches no details.
                            if(passingValue.get("Employee_Type").equalsIgnoreCase("Staff"))
                            {
                                getTeacherStaff(passingValue.get("Employee_Type"), listOfEmployee.get(i).get("Staff_Identifier"));

                            }
                            else if(passingValue.get("Employee_Type").equalsIgnoreCase("Teacher")){
                                getTeacherStaff(passingValue.get("Employee_Type"), listOfEmployee.get(i).get("Teacher_Identifier"));

                            }
                            incomingName.add(listOfEmployee.get(i).get("Frist_Name")+" "+listOfEmployee.get(i).get("Last_Name"));
                            // The spinner then holds just this one name, so the user cannot pick a
                            // different employee.
                            spEmployee.setAdapter(spinnerAdap2(incomingName));
                            // Stops at the first match; if there is none, the spinner keeps the
                            // adapter set in initUI.
                            break;
                        }
                    }
                }else {
                    setEmployee();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sorts employees by "first last" ignoring case, so "anna lee" comes before "Bob Ray". It then
     * adds a placeholder, preselects any employee passed through enrollMap, and listens for picks.
     */
    private void setEmployee(){
        Collections.sort(listOfEmployee, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> entry1, HashMap<String, String> entry2) {
                return (entry1.get("Frist_Name") + " " + entry1.get("Last_Name")).toLowerCase().trim().compareTo((entry2.get("Frist_Name") + " " + entry2.get("Last_Name")).toLowerCase().trim());
            }
        });

        List<String> strEmployeeNames = new ArrayList<>();
        for (HashMap<String, String> temp : listOfEmployee) {
            strEmployeeNames.add(temp.get("Frist_Name") + " " + temp.get("Last_Name"));
        }
        // The placeholder has Teacher_Identifier "0" and no Staff_Identifier; the containsKey
        // guards below exist for entries like this.
        HashMap<String, String> temp = new HashMap<>();
        temp.put("Frist_Name", "Select Employee");
        temp.put("Last_Name", "");
        temp.put("Teacher_Identifier", "0");
        listOfEmployee.add(0, temp);
        strEmployeeNames.add(0, strEmployee[0]);
        spEmployee.setAdapter(spinnerAdap2(strEmployeeNames));
        // Only the first entry whose identifier of the requested type equals strID is selected;
        // with staffTeacher "" nothing is selected.
        for (int i = 0; i < listOfEmployee.size(); i++) {
            HashMap<String, String> tmpData = listOfEmployee.get(i);
            if(staffTeacher.equals("Staff"))
            {
                if(tmpData.containsKey("Staff_Identifier")){
                    if(tmpData.get("Staff_Identifier").equals(strID)){
                        spEmployee.setSelection(i);
                        break;
                    }
                }

            }
            else if(staffTeacher.equals("Teacher")){
                if(tmpData.containsKey("Teacher_Identifier")){
                    if( tmpData.get("Teacher_Identifier").equals(strID)) {
                        spEmployee.setSelection(i);
                        break;
                    }
                }
            }
        }

        spEmployee.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder and does not trigger a lookup.
                if (position> 0) {
                    String staffTeacher="",strId="";
                    // An entry with an empty Teacher_Identifier is treated as Staff. The next
                    // check runs afterwards, so if both identifiers are empty it becomes Teacher
                    // with an empty id.
                    if(getText(listOfEmployee.get(position).get("Teacher_Identifier")).length()==0) {
                        strId=listOfEmployee.get(position).get("Staff_Identifier");
                        staffTeacher="Staff";
                    }
                    if(getText(listOfEmployee.get(position).get("Staff_Identifier")).length()==0) {
                        strId=listOfEmployee.get(position).get("Teacher_Identifier");
                        staffTeacher="Teacher";
                    }
                      // If both identifiers are non-empty, staffTeacher stays "" and
                      // getTeacherStaff makes no request.
                      getTeacherStaff(staffTeacher,strId);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Requests one person's details by type and passes the Person_Details fields to setDetails; a
     * type other than Staff or Teacher sends nothing.
     */
    private void getTeacherStaff(String staffTeacher, String strID){
        Map<String, String> params = new HashMap<>();
        if(staffTeacher.equalsIgnoreCase("Staff")) {
            // Staff details are scoped to the school in pref, and detail=1 is part of the request.
            params.put("url", Constant.URL + "staff?staff_id=" + strID + "&school_id=" + pref.getSchoolId()+ "&detail=1");
            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        // For staff, the check is on the top-level object; a missing
                        // Person_Details or a missing field throws and leaves the form unchanged.
                        if (object.length() > 0) {
                            HashMap<String, String> temp = new HashMap<>();
                            JSONObject personInfo = object.getJSONObject("Person_Details");

                            temp.put("Frist_Name", personInfo.getString("Frist_Name"));
                            temp.put("Middle_Name", personInfo.getString("Middle_Name"));
                            temp.put("Last_Name", personInfo.getString("Last_Name"));

                            temp.put("Mobile_Phone_Number_1", personInfo.getString("Mobile_Phone_Number_1"));
                            temp.put("Email_Address_1", personInfo.getString("Email_Address_1"));
                            temp.put("Gender", personInfo.getString("Gender"));
                            temp.put("Date_Of_Birth", personInfo.getString("Date_Of_Birth"));

                            setDetails(temp);


                        } else {
                            CreateStaffTeacherLogin.this.displayMessage(result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error) {
                    Utils.showToast(getActivity(), error);
                }
            });
        }
        else if(staffTeacher.equalsIgnoreCase("Teacher")){
            params.put("url", Constant.URL + "teacher/profile?teacher_id=" + strID);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject object = new JSONObject(result);

                        JSONObject personInfo = object.getJSONObject("Person_Details");
                        // For teachers, the check is on Person_Details itself, which is read
                        // before the check.
                        if (personInfo.length() > 0) {
                            HashMap<String, String> temp = new HashMap<>();

                            temp.put("Frist_Name", personInfo.getString("Frist_Name"));
                            temp.put("Middle_Name", personInfo.getString("Middle_Name"));
                            temp.put("Last_Name", personInfo.getString("Last_Name"));

                            temp.put("Mobile_Phone_Number_1", personInfo.getString("Mobile_Phone_Number_1"));
                            temp.put("Email_Address_1", personInfo.getString("Email_Address_1"));
                            temp.put("Gender", personInfo.getString("Gender"));
                            temp.put("Date_Of_Birth", personInfo.getString("Date_Of_Birth"));

                            setDetails(temp);

                        } else {
                            CreateStaffTeacherLogin.this.displayMessage(result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error) {
                    Utils.showToast(getActivity(), error);
                }
            });
        }
    }
    /**
     * Tests every country code against the number ignoring case; each match selects its spinner
     * position and removes that code, so a later match overrides an earlier selection.
     * "+447700900123" with "+44" in the list selects that position and returns "7700900123".
     */
    private String separateCountryCode(String strMobileNo, Spinner spMobileNo) {
        for (int i = 0; i < listofCountryCode.size(); i++) {
            if (strMobileNo.toLowerCase().contains(listofCountryCode.get(i).toLowerCase())) {
                spMobileNo.setSelection(i);
                strMobileNo = strMobileNo.replace(listofCountryCode.get(i), "");
            }
        }
        return strMobileNo;
    }
    /**
     * Copies person details into the form. The password is cleared and the role reset to the
     * prompt, so each prefill needs a fresh choice of both.
     */
    private void setDetails(HashMap<String, String> temp) {
        etFname.setText(getText(temp.get("Frist_Name")));
        etMname.setText(getText(temp.get("Middle_Name")));
        etLname.setText(getText(temp.get("Last_Name")));
        String strMobileNo = temp.get("Mobile_Phone_Number_1");
        String strMobileNo1 = separateCountryCode(strMobileNo, spMobileNo);
        etMobileNo.setText(strMobileNo1);
        etEmail.setText(getText(temp.get("Email_Address_1")));
        // The date is converted from the API format to the display format that submitUser checks
        // with chkUIDateIsValid.
        etDOB.setText(Utils.getFormatDateAPP(getText(temp.get("Date_Of_Birth"))));
        etPassword.setText("");
        spRole.setSelection(0);

        String gender = getText(temp.get("Gender"));
        // Positions 1 and 2 must match the order of R.array.genders; any other value keeps the
        // previous selection.
        if (gender.equalsIgnoreCase("Female")) {
            spGender.setSelection(1);
        } else if (gender.equalsIgnoreCase("Male")) {
            spGender.setSelection(2);
        }
    }



    /**
     * Forwards the result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Runs the submit again, which now passes the permission check and sends the request.
        if (requestCode == REQUEST_TELEPHONE) {
            submitUser();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        Utils.showToast(getActivity(), getString(R.string.rationale_read_phone));
        // Once a permission is permanently denied, the system no longer shows its prompt, so the
        // app settings dialog is shown instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(getActivity(), list)) {
            new AppSettingsDialog.Builder(getActivity()).build().show();
        }
    }
}
