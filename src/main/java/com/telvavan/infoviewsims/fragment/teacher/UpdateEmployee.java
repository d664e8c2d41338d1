/*
 * Loads an employee's record into an edit form and saves the edited copy. onCreateView sets the
 * title from employeeType, builds the form in initUI and calls getEmployeeRecord. That method GETs
 * getLoadUrl() and passes Person_Details to setDetails. The submit button runs
 * updateEmployeeRecord, which validates the fields and PUTs them, with the identifier read from
 * map under idKey, to Constant.URL + savePath. On a recognised answer it refreshes the employee
 * lists, then either moves on to the dashboard or shows a success alert and leaves. Subclasses
 * supply only the constructor's three values and getLoadUrl, and map is read at several points but
 * never written here.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.LoginFragment;
import com.telvavan.infoviewsims.fragment.SimsDashboardFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Edits one employee's personal record: the common part of UpdateTeacher and UpdateStaff, which
 * name the record's identifier and the backend paths. The caller sets map (the employee row; it
 * must carry the identifier) before committing.
 * When map has Update_By_Employee "true" the employee is editing their own record and the status
 * choice is hidden; when it also has First_Time_Indicator "0" (first login, opened by MainActivity)
 * a successful save marks the first login as done and goes on to the dashboard.
 */
public abstract class UpdateEmployee extends BaseFragment {

    /**
     * Read for Status, Update_By_Employee, First_Time_Indicator and the idKey entry. A missing key
     * gives null from get.
     */
    public HashMap<String, String> map = new HashMap<String, String>();

    /**
     * Supplies the school identifier and the user's name for the save body.
     */
    protected UserPreference pref;
    private EditText etFname, etMname, etLname, etDOB, etMobileNo1, etMobileNo2, etMobileNo3,
            etEmail1, etEmail2, etEmail3;
    /**
     * Text fields with drop-down lists; the text each holds at save time is what gets sent as
     * Gender and Status.
     */
    private AutoCompleteTextView spGender, spStatus;
    /**
     * listOfGenders also decides, in setDetails, whether a loaded gender is shown.
     */
    private List<String> listOfGenders, listOfStatus;
    private final int employeeType;
    private final String idKey, savePath;

    /**
     * @param employeeType the string resource naming the kind of employee, shown in the title
     * @param idKey the key of the record's identifier, in map, the saved body and the save's answer
     * @param savePath the path (after Constant.URL) the record is saved to with PUT
     */
    protected UpdateEmployee(int employeeType, String idKey, String savePath) {
        this.employeeType = employeeType;
        this.idKey = idKey;
        this.savePath = savePath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.updateemployee, container, false);
        pref = new UserPreference(getActivity());
        // For example, "Update" + " " + the string named by employeeType.
        setTitle(getString(R.string.update) + " " + getString(employeeType));
        initUI(view);
        // Runs after initUI, because setDetails writes into the views and consults listOfGenders.
        getEmployeeRecord();
        return view;
    }

    private void initUI(View view) {
        etFname = (EditText) view.findViewById(R.id.etfname);
        etMname = (EditText) view.findViewById(R.id.etmname);
        etLname = (EditText) view.findViewById(R.id.etlname);
        etDOB = (EditText) view.findViewById(R.id.etdob);
        etMobileNo1 = (EditText) view.findViewById(R.id.etmobileno1);
        etMobileNo2 = (EditText) view.findViewById(R.id.etmobileno2);
        etMobileNo3 = (EditText) view.findViewById(R.id.etmobileno3);
        etEmail1 = (EditText) view.findViewById(R.id.etemail1);
        etEmail2 = (EditText) view.findViewById(R.id.etemail2);
        etEmail3 = (EditText) view.findViewById(R.id.etemail3);
        spGender = (AutoCompleteTextView) view.findViewById(R.id.spgender);
        spStatus = (AutoCompleteTextView) view.findViewById(R.id.spstatus);
        ImageView imgGender = (ImageView) view.findViewById(R.id.imggender);
        ImageView imgStatus = (ImageView) view.findViewById(R.id.imgstatus);
        ImageView imgDOB = (ImageView) view.findViewById(R.id.imgdob);
        RelativeLayout relStatus = (RelativeLayout) view.findViewById(R.id.relstatus);
        Button btnSubmit = (Button) view.findViewById(R.id.btnsubmit);

        // Element 0 of the genders array is the "Select Gender" prompt, so it is left out.
        listOfGenders = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.genders)));
        listOfGenders.remove(0);
        spGender.setAdapter(spinnerAdap2(listOfGenders));
        setDropdown(spGender, imgGender);

        listOfStatus = new ArrayList<>();
        // Fixed in code; the chosen text is sent as Status exactly as written here.
        listOfStatus.add("Active");
        listOfStatus.add("Inactive");
        spStatus.setAdapter(spinnerAdap2(listOfStatus));
        setDropdown(spStatus, imgStatus);
        // The false argument sets the text without filtering, so no drop-down opens. The map's
        // status is shown before the record has loaded.
        spStatus.setText(getText(map.get("Status")), false);

        // An employee editing their own record cannot change their status.
        relStatus.setVisibility(isUpdateByEmployee() ? View.GONE : View.VISIBLE);

        imgDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PastDatePickerDialog datePickerFragment = new PastDatePickerDialog();
                datePickerFragment.setEditTextToDisplay(etDOB);
                datePickerFragment.show(getChildFragmentManager(), null);
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateEmployeeRecord();
            }
        });
    }

    /** The full URL the record is loaded from. */
    protected abstract String getLoadUrl();

    /**
     * Only "true" in any letter case counts. A missing key yields null, and equalsIgnoreCase(null)
     * returns false.
     */
    private boolean isUpdateByEmployee() {
        return "true".equalsIgnoreCase(map.get("Update_By_Employee"));
    }

    /**
     * Only "0" counts; "1" or a missing key keeps the normal save path.
     */
    private boolean isFirstTime() {
        return "0".equalsIgnoreCase(map.get("First_Time_Indicator"));
    }

    private void getEmployeeRecord() {
        Map<String, String> params = new HashMap<>();
        // The subclass decides which record is loaded, while the save goes to savePath.
        params.put("url", getLoadUrl());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // An answer without Person_Details is shown as a message and fills nothing.
                    if (object.has("Person_Details")) {
                        setDetails(object.getJSONObject("Person_Details"));
                        // The server's Status is used only when map gave none. For example, map
                        // Status "Inactive" keeps "Inactive" even if the record says "Active".
                        if (object.has("Status") && getText(map.get("Status")).length() == 0) {
                            spStatus.setText(getText(object.getString("Status")), false);
                        }
                    } else {
                        displayMessage(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    displayMessage(result);
                }
            }

            @Override
            public void onFailed(String error) {
                // A failed load only shows a toast, and the form stays empty.
                Utils.showToast(getActivity(), error);
            }
        });
    }

    private void setDetails(JSONObject personInfo) {
        etFname.setText(getText(personInfo.optString("Frist_Name")));
        etMname.setText(getText(personInfo.optString("Middle_Name")));
        etLname.setText(getText(personInfo.optString("Last_Name")));
        // Loaded with Utils.getFormatDateAPP and saved with Utils.getFormatDateAPI, so the two
        // have to agree on the on-screen format.
        etDOB.setText(Utils.getFormatDateAPP(getText(personInfo.optString("Date_Of_Birth"))));
        etMobileNo1.setText(getText(personInfo.optString("Mobile_Phone_Number_1")));
        etMobileNo2.setText(getText(personInfo.optString("Mobile_Phone_Number_2")));
        etMobileNo3.setText(getText(personInfo.optString("Mobile_Phone_Number_3")));
        etEmail1.setText(getText(personInfo.optString("Email_Address_1")));
        etEmail2.setText(getText(personInfo.optString("Email_Address_2")));
        etEmail3.setText(getText(personInfo.optString("Email_Address_3")));
        String gender = getText(personInfo.optString("Gender"));
        // indexOf compares exactly, so "male" does not match a "Male" entry and the gender field
        // then stays blank.
        if (listOfGenders.indexOf(gender) > -1) {
            spGender.setText(gender, false);
        }
    }

    private void updateEmployeeRecord() {
        String fname = etFname.getText().toString().trim();
        String mname = etMname.getText().toString().trim();
        String lname = etLname.getText().toString().trim();
        String dob = etDOB.getText().toString().trim();
        String gender = spGender.getText().toString().trim();
        String status = spStatus.getText().toString().trim();
        String email1 = etEmail1.getText().toString().trim();
        String email2 = etEmail2.getText().toString().trim();
        String email3 = etEmail3.getText().toString().trim();

        // Only the first failing check is reported. Gender and status are not checked here and go
        // out as the fields' text.
        if (fname.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_fname));
        } else if (lname.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_lname));
        } else if (dob.length() > 0 && !Utils.chkUIDateIsValid(dob)) {
            Utils.showToast(getActivity(), getString(R.string.invalid_date));
        } else if ((email1.length() > 0 && !Utils.isValidEmail(email1)) || (email2.length() > 0 && !Utils.isValidEmail(email2))
                || (email3.length() > 0 && !Utils.isValidEmail(email3))) {
            // Each address is checked only when filled, so an empty second address passes while
            // "abc" in any of the three fails.
            Utils.showToast(getActivity(), getString(R.string.invalid_email));
        } else {
            try {
                JSONObject personJson = new JSONObject();
                personJson.put("Frist_Name", fname);
                personJson.put("Middle_Name", mname);
                personJson.put("Last_Name", lname);
                personJson.put("Gender", gender);
                // An empty field is sent as "" without conversion.
                personJson.put("Date_Of_Birth", dob.length() > 0 ? Utils.getFormatDateAPI(dob) : "");
                personJson.put("Mobile_Phone_Number_1", etMobileNo1.getText().toString().trim());
                personJson.put("Mobile_Phone_Number_2", etMobileNo2.getText().toString().trim());
                personJson.put("Mobile_Phone_Number_3", etMobileNo3.getText().toString().trim());
                personJson.put("Email_Address_1", email1);
                personJson.put("Email_Address_2", email2);
                personJson.put("Email_Address_3", email3);

                JSONObject json = new JSONObject();
                // The identifier comes from map, not from the loaded record, so the caller's row
                // decides which employee is updated.
                json.put(idKey, map.get(idKey));
                json.put("School_Identifier", pref.getSchoolId());
                json.put("Person_Details", personJson);
                // Sent even when the status row is hidden, carrying whatever the field holds from
                // map or from the load.
                json.put("Status", status);
                // Normalised to lowercase "true" or "false", whatever the letter case in map.
                json.put("Update_By_Employee", isUpdateByEmployee() ? "true" : "false");
                // Forwarded only when the caller supplied it; otherwise the key is left out of the
                // body.
                if (map.containsKey("First_Time_Indicator")) {
                    json.put("First_Time_Indicator", map.get("First_Time_Indicator"));
                }
                json.put("Updated_By", pref.getName());

                Map<String, String> params = new HashMap<String, String>();
                params.put("url", Constant.URL + savePath);
                params.put("body", json.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // An answer with message or the idKey entry counts as success; any
                            // other JSON object goes to the error alert.
                            if (jsonObject.has("message") || jsonObject.has(idKey)) {
                                // Reloads the employee lists so the change shows elsewhere.
                                LoginFragment.getEmployee(pref.getSchoolId(), getActivity(), pref);
                                if (isFirstTime()) {
                                    // Stored before the dashboard is committed.
                                    pref.setFirstTimeIndicator("1");
                                    Utils.showToast(getActivity(), jsonObject.optString("message"));
                                    // The toast shows the answer's message, which is "" when
                                    // absent since optString returns "" for a missing key. The
                                    // dashboard is committed with false and null arguments.
                                    mCommitCallback.onFragmentCommit(SimsDashboardFragment.newInstance(null), false);
                                } else {
                                    displaySuccessAlert(result);
                                    // Called right after the alert is requested, so the screen
                                    // that opened this form comes back.
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            } else {
                                displayErrorAlert(result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // An answer that is not JSON also goes to the error alert.
                            displayErrorAlert(result);
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        displayErrorAlert(error);
                    }
                });
            } catch (Exception e) {
                // If building the body throws, the error is only printed and nothing is sent.
                e.printStackTrace();
            }
        }
    }
}
