/*
 * Collects a new school's details from a form, checks a few of them and posts them as one JSON
 * body to the school endpoint. onActivityCreated makes sure a basic-auth header is stored, which
 * is in place before the submit button can send anything. initUI fills the three lists from
 * resource arrays and wires the map, submit and cancel buttons. The map button round-trips through
 * MapviewActivity, and onActivityResult writes the returned coordinates into tvLocation, which
 * submitSchool later sends as plain text. submitSchool stops at the first failed check with a
 * toast; otherwise it nests the address and contact person under the school object and posts the
 * result.
 */
package com.telvavan.infoviewsims.fragment.school;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MapviewActivity;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.School;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sign-up of a new school, opened from the login screen before anyone is signed in. It collects
 * the school's profile, address, location and person of contact, the same data the school profile
 * update (administration.UpdateSchoolFragment) sends, and posts it as a new school. On success the
 * user is returned to the previous screen.
 */
public class NewSchoolSetupFragment extends BaseFragment {

    /**
     * Read only in submitSchool, always as trimmed text.
     */
    private EditText etSchoolName, etSchoolCode, etSchoolEmail, etSchoolPhone, etWebsite,
            etTotalClassrooms, etTotalStudents, etLicenceNumber, etAddressLine1, etAddressLine2,
            etCity, etState, etDistrict, etCountry, etFname, etMname, etLname, etMobileNo, etEmail;
    /**
     * Each list's first item is a prompt, so position 0 counts as no choice.
     */
    private Spinner spSchoolType, spEducationType, spGender;
    /**
     * Holds the picked position as "lat,lng" text and is sent as-is under
     * Physical_Geographical_Location.
     */
    private TextView tvLocation;
    private UserPreference pref;

    /**
     * Only attaches the bundle; the form never reads it.
     */
    public static NewSchoolSetupFragment newInstance(Bundle bundle) {
        NewSchoolSetupFragment fragment = new NewSchoolSetupFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in a field initialiser because it needs the activity.
        pref = new UserPreference(getActivity());
        // Nobody is signed in yet: like registration, the setup account's basic-auth header is
        // used when none is stored.
        if (pref.getBase64string().trim().length() == 0) {
            String basicAuth = "Basic " + Base64.encodeToString("appsetup:APP_SETUP_PASSWORD".getBytes(), Base64.NO_WRAP);
            // The check trims first, so a stored value made only of spaces is treated as missing
            // and replaced.
            pref.setBase64(basicAuth);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.newschoolsetup, container, false);
        view.setBackgroundColor(Color.WHITE);
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        etSchoolName = view.findViewById(R.id.etschoolname);
        etSchoolCode = view.findViewById(R.id.etschoolshortcode);
        etSchoolEmail = view.findViewById(R.id.etschoolemailaddress);
        etSchoolPhone = view.findViewById(R.id.etschoolphonenumber);
        etWebsite = view.findViewById(R.id.etwebsite);
        etTotalClassrooms = view.findViewById(R.id.ettotalclassrooms);
        etTotalStudents = view.findViewById(R.id.ettotalstudentpopulation);
        etLicenceNumber = view.findViewById(R.id.etlicencenumber);
        etAddressLine1 = view.findViewById(R.id.etaddressline1);
        etAddressLine2 = view.findViewById(R.id.etaddressline2);
        etCity = view.findViewById(R.id.etcity);
        etState = view.findViewById(R.id.etstate);
        etDistrict = view.findViewById(R.id.etdistrict);
        etCountry = view.findViewById(R.id.etcountry);
        etFname = view.findViewById(R.id.etfname);
        etMname = view.findViewById(R.id.etmname);
        etLname = view.findViewById(R.id.etlname);
        etMobileNo = view.findViewById(R.id.etmobileno);
        etEmail = view.findViewById(R.id.etemail);
        tvLocation = view.findViewById(R.id.tvlocation);
        spSchoolType = view.findViewById(R.id.spschooltype);
        spEducationType = view.findViewById(R.id.speducationtype);
        spGender = view.findViewById(R.id.spgender);

        // The three lists are rebuilt from resources every time the view is created, so a picked
        // value does not survive view recreation.
        spSchoolType.setAdapter(spinnerAdap(getResources().getStringArray(R.array.schooltype)));
        spEducationType.setAdapter(spinnerAdap(getResources().getStringArray(R.array.higesteducationlevel)));
        spGender.setAdapter(spinnerAdap(getResources().getStringArray(R.array.genders)));

        view.findViewById(R.id.btngps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map screen hands the chosen position back under request code 202, as for
                // the school profile update.
                Intent intent = new Intent(getActivity(), MapviewActivity.class);
                intent.putExtra(getString(R.string.schoolcontacts), new School());
                intent.putExtra("navUtils", 0);
                startActivityForResult(intent, 202);
            }
        });
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSchool();
            }
        });
        view.findViewById(R.id.btncancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves without sending anything, and the typed values are dropped with
                // the screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        setTitle(getString(R.string.schoolprofile));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 202 is handled, and only the presence of data is checked, not the result
        // code. A missing lat or lng extra reads as 0.
        if (requestCode == 202 && data != null) {
            Double lat = data.getDoubleExtra("lat", 0);
            Double lng = data.getDoubleExtra("lng", 0);
            // Double concatenation gives text such as lat 6.45 and lng 3.39 shown as "6.45,3.39".
            tvLocation.setText(lat + "," + lng);
        }
    }

    private void submitSchool() {
        // These five are read before the checks because the checks and the body both use them.
        String schoolName = etSchoolName.getText().toString().trim();
        String schoolEmail = etSchoolEmail.getText().toString().trim();
        String fName = etFname.getText().toString().trim();
        String lName = etLname.getText().toString().trim();
        String totalClassrooms = etTotalClassrooms.getText().toString().trim();

        // Checks run in order: school name, school email, first name, last name. The first one
        // that fails shows its toast and nothing is sent. All other fields are optional.
        if (schoolName.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " school name");
        } else if (!Utils.isValidEmail(schoolEmail)) {
            Utils.showToast(getActivity(), getString(R.string.invalid_email));
        } else if (fName.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_fname));
        } else if (lName.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_lname));
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("School_Name", schoolName);
                String web = etWebsite.getText().toString().trim();
                // Website is the only field left out when blank; the other text fields are sent as
                // empty strings.
                if (web.length() > 0) {
                    jsonObject.put("Website", web);
                }
                String schoolPhone = etSchoolPhone.getText().toString().trim();
                // One phone entry fills three keys: both school phone keys here and the contact's
                // Land_Phone_Number below.
                jsonObject.put("Main_Phone_Number", schoolPhone);
                jsonObject.put("School_Phone_Number", schoolPhone);
                // Blank skips the key. "12" is sent as the number 12, while "twelve" shows a toast
                // and returns before any request.
                if (totalClassrooms.length() > 0) {
                    try {
                        jsonObject.put("Total_Classrooms", Integer.parseInt(totalClassrooms));
                    } catch (NumberFormatException e) {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " a valid number of classrooms");
                        return;
                    }
                }
                // Unlike the classroom count, the student population is sent as the raw typed
                // string with no number check.
                jsonObject.put("Student_Population", etTotalStudents.getText().toString().trim());
                // Position 0 of each list is the prompt and is sent as no choice.
                jsonObject.put("Education_Type", spEducationType.getSelectedItemPosition() > 0
                        ? spEducationType.getSelectedItem().toString() : "");
                jsonObject.put("Public_Private_Category", spSchoolType.getSelectedItemPosition() > 0
                        ? spSchoolType.getSelectedItem().toString() : "");
                // Sends the label's current text, so it carries whatever the layout set if no
                // location was picked.
                jsonObject.put("Physical_Geographical_Location", tvLocation.getText().toString());
                jsonObject.put("License_Certificate__Number", etLicenceNumber.getText().toString().trim());
                // Status and the creator and updater names are fixed values, not taken from the
                // form.
                jsonObject.put("Status", "Active");
                jsonObject.put("School_Email", schoolEmail);
                jsonObject.put("School_Code", etSchoolCode.getText().toString().trim());
                jsonObject.put("Created_By", "appsetup");
                jsonObject.put("Updated_By", "appsetup");

                // The address is sent as a nested object under School_Address.
                JSONObject address = new JSONObject();
                address.put("Address_Line_1", etAddressLine1.getText().toString().trim());
                address.put("Address_Line_2", etAddressLine2.getText().toString().trim());
                address.put("City", etCity.getText().toString().trim());
                address.put("Country", etCountry.getText().toString().trim());
                address.put("State_Provice_Region", etState.getText().toString().trim());
                address.put("District", etDistrict.getText().toString().trim());
                jsonObject.put("School_Address", address);

                // The contact person is nested under Person_Of_Contact and reuses the school phone
                // as its land line.
                JSONObject person = new JSONObject();
                person.put("Frist_Name", fName);
                person.put("Middle_Name", etMname.getText().toString().trim());
                person.put("Last_Name", lName);
                person.put("Mobile_Phone_Number_1", etMobileNo.getText().toString().trim());
                person.put("Land_Phone_Number", schoolPhone);
                person.put("Email_Address_1", etEmail.getText().toString().trim());
                person.put("Gender", spGender.getSelectedItemPosition() > 0
                        ? spGender.getSelectedItem().toString() : "");
                jsonObject.put("Person_Of_Contact", person);

                // ParseController receives the endpoint under "url" and the serialised JSON under
                // "body" for the POST.
                Map<String, String> map = new HashMap<>();
                map.put("url", Constant.URL + "school");
                map.put("body", jsonObject.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true,
                        getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject response = new JSONObject(result);
                            // Success is either a School_Identifier key in the reply or a status
                            // of "ok" in any letter case, for example {"status":"OK"}.
                            if (response.has("School_Identifier")
                                    || (response.has("status") && response.getString("status").equalsIgnoreCase("ok"))) {
                                Utils.showAlert(getActivity(), "Success", "School registered successfully");
                                // The alert is shown first and then the screen is popped, which
                                // returns the user to where the sign-up was opened.
                                getActivity().getSupportFragmentManager().popBackStack();
                            } else {
                                displaySuccessAlert(result);
                            }
                        } catch (Exception e) {
                            // A reply that is not a JSON object ends here, and the raw reply text
                            // is shown as the error.
                            displayErrorAlert(result);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        // Request failures show the error text that ParseController passes in.
                        displayErrorAlert(error);
                    }
                });
            } catch (Exception e) {
                // A JSONException while building the body is only logged, so no request is made
                // and no message is shown.
                e.printStackTrace();
            }
        }
    }
}
