/*
 * Loads one student's profile when the view is created and sends the edited copy back when Save is
 * tapped. onCreateView takes the student from MainActivity, builds the views in initUI and then
 * calls getProfile. getProfile's GET answer goes through setData into the fields, and
 * updateProfile later validates those fields and sends them with a PUT. The personId and
 * classroomId fields carry values from the load into the save. strGender, filled in initUI, gives
 * the spinner, the load and the save the same index-to-text mapping, so initUI has to run before
 * any answer can arrive.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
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
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One student's profile: loads it from student/{id}/profile, lets the user correct the student's
 * names, gender, birth date, school ID, phone and e-mail, and saves them back to the same path.
 * Classroom, status and the legal guardian are shown only. Callers pass no arguments: the
 * student is the one stored on MainActivity (studentId, and studentName for the title) before
 * this screen is committed.
 */
public class StudentProfileFragment extends BaseFragment {

    /**
     * Read only when saving, to fill Updated_By.
     */
    private UserPreference pref;
    private EditText etFirstName, etMiddleName, etLastName, etDob, etSchoolId, etPhone, etEmail;
    private Spinner spGender;
    private TextView tvClassroom, tvStatus, tvGuardianName, tvGuardianRelationship, tvGuardianPhone, tvGuardianEmail;
    /**
     * Backs the gender spinner, so spinner position i means strGender[i]. Index 0 is treated as
     * the unselected prompt: setData never matches it and updateProfile refuses it.
     */
    private String[] strGender;
    /**
     * A blank value means no student was chosen. Both getProfile and updateProfile then stop with
     * a toast before any request.
     */
    private String studentId;
    /**
     * Values from the loaded profile that the update sends back unchanged.
     */
    private String personId = "";
    /**
     * Starts from MainActivity's classId, so a save still has a classroom when the profile answer
     * carries no Classroom_Identifier.
     */
    private String classroomId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.studentprofile, container, false);
        pref = new UserPreference(getActivity());
        // The cast requires the host activity to be MainActivity.
        studentId = ((MainActivity) getActivity()).studentId;
        classroomId = getText(((MainActivity) getActivity()).classId);
        // initUI has to come first, because the answer to getProfile is written into these views
        // and matched against strGender, both of which initUI sets up.
        initUI(view);
        getProfile();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume rather than kept from onCreateView, so the title follows the
        // current studentName. An empty name falls back to the userprofile string.
        String name = ((MainActivity) getActivity()).studentName;
        setTitle(getText(name).length() > 0 ? name : getString(R.string.userprofile));
    }

    private void initUI(View view) {
        etFirstName = (EditText) view.findViewById(R.id.etfirstname);
        etMiddleName = (EditText) view.findViewById(R.id.etmiddlename);
        etLastName = (EditText) view.findViewById(R.id.etlastname);
        etDob = (EditText) view.findViewById(R.id.etdob);
        etSchoolId = (EditText) view.findViewById(R.id.etschoolid);
        etPhone = (EditText) view.findViewById(R.id.etphone);
        etEmail = (EditText) view.findViewById(R.id.etemail);
        spGender = (Spinner) view.findViewById(R.id.spgender);
        tvClassroom = (TextView) view.findViewById(R.id.tvclassroom);
        tvStatus = (TextView) view.findViewById(R.id.tvstatus);
        tvGuardianName = (TextView) view.findViewById(R.id.tvguardianname);
        tvGuardianRelationship = (TextView) view.findViewById(R.id.tvguardianrelationship);
        tvGuardianPhone = (TextView) view.findViewById(R.id.tvguardianphone);
        tvGuardianEmail = (TextView) view.findViewById(R.id.tvguardianemail);

        strGender = getResources().getStringArray(R.array.genders);
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, strGender);
        // The same spinner_item layout serves both the closed spinner and its drop-down rows.
        genderAdapter.setDropDownViewResource(R.layout.spinner_item);
        spGender.setAdapter(genderAdapter);

        view.findViewById(R.id.imgdob).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap and handed etDob as the field to show the
                // chosen date in.
                PastDatePickerDialog dialog = new PastDatePickerDialog();
                dialog.setEditTextToDisplay(etDob);
                dialog.show(getChildFragmentManager(), null);
            }
        });
        view.findViewById(R.id.btnsave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfile();
            }
        });
    }

    private void getProfile() {
        if (getText(studentId).trim().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.selectstudent));
            return;
        }
        Map<String, String> params = new HashMap<>();
        // For studentId "42" this requests Constant.URL + "student/42/profile", the same address
        // updateProfile later sends its PUT to.
        params.put("url", Constant.URL + "student/" + studentId + "/profile");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // The answer can arrive after the fragment has left its activity; in that case the
                // views are not filled.
                if (!isAdded())
                    return;
                try {
                    // An answer that is not a JSON object makes the constructor throw, and the raw
                    // text is then shown as a message instead of filling the form.
                    setData(new JSONObject(result));
                } catch (Exception e) {
                    e.printStackTrace();
                    displayMessage(result);
                }
            }

            @Override
            public void onFailed(String result) {
                // On failure the form stays empty and personId stays "", while classroomId keeps
                // the value taken from MainActivity.
                displayErrorAlert(result);
            }
        });
    }

    private void setData(JSONObject profile) {
        // Replaced on every load, even by an empty value, and sent back as Person_Identifier when
        // saving.
        personId = getText(profile.optString("Person_Identifier"));
        // Only a non-empty identifier replaces the one taken from MainActivity.
        if (getText(profile.optString("Classroom_Identifier")).length() > 0)
            classroomId = profile.optString("Classroom_Identifier");

        etFirstName.setText(getText(profile.optString("Frist_Name")));
        etMiddleName.setText(getText(profile.optString("Middle_Name")));
        etLastName.setText(getText(profile.optString("Last_Name")));
        String dob = getText(profile.optString("Date_Of_Birth"));
        // The API date is converted for display only when present. updateProfile turns it back
        // with Utils.sendDateToApi, so these two conversions have to agree on the on-screen
        // format.
        etDob.setText(dob.length() > 0 ? Utils.getDateForAPP(dob) : "");
        etSchoolId.setText(getText(profile.optString("School_Generated_Id")));
        etPhone.setText(getText(profile.optString("Mobile_Phone_Number_1")));
        etEmail.setText(getText(profile.optString("Email_Address_1")));
        // Gender is matched by text ignoring case; an unknown value leaves the hint row.
        List<String> genders = Arrays.asList(strGender);
        // Starting at 1 skips the prompt row. For example, "FEMALE" from the server still selects
        // a "Female" entry. If several entries matched, the last one would stay selected.
        for (int i = 1; i < genders.size(); i++) {
            if (genders.get(i).equalsIgnoreCase(profile.optString("Gender")))
                spGender.setSelection(i);
        }
        tvClassroom.setText(getText(profile.optString("Classroom_Name")));
        tvStatus.setText(getText(profile.optString("Status")));

        // Joining with a space and then trimming leaves no stray space when one part is empty; an
        // empty first name and last name "Smith" give "Smith".
        tvGuardianName.setText((getText(profile.optString("Legal_Guardian_First_Name")) + " "
                + getText(profile.optString("Legal_Guardian_Last_Name"))).trim());
        tvGuardianRelationship.setText(getText(profile.optString("Legal_Guardian_Relationship")));
        tvGuardianPhone.setText(getText(profile.optString("Legal_Guardian_Mobile_Phone_Number_1")));
        tvGuardianEmail.setText(getText(profile.optString("Legal_Guardian_Email_Address_1")));
    }

    private void updateProfile() {
        // Each value is trimmed first, so a field holding only spaces counts as empty.
        String strFirstName = etFirstName.getText().toString().trim();
        String strLastName = etLastName.getText().toString().trim();
        String strDob = etDob.getText().toString().trim();
        // The checks run in order (student, first name, last name, gender, date format, future
        // date), and the first failure shows its toast and returns. Only one problem is reported
        // per tap. This repeats getProfile's guard because Save can be tapped even when nothing
        // was loaded.
        if (getText(studentId).trim().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.selectstudent));
            return;
        }
        if (strFirstName.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_fname));
            etFirstName.requestFocus();
            return;
        }
        if (strLastName.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_lname));
            etLastName.requestFocus();
            return;
        }
        // Position 0 is the prompt row, so a gender has to be picked before saving, even if the
        // loaded profile had none.
        if (spGender.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select_gender));
            return;
        }
        // The birth date is optional: an empty field skips both date checks. The future-date check
        // only ever sees text that chkUIDateIsValid has already accepted.
        if (strDob.length() > 0 && !Utils.chkUIDateIsValid(strDob)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            etDob.requestFocus();
            return;
        }
        if (strDob.length() > 0 && Utils.chkDateInFuture(strDob)) {
            Utils.showToast(getActivity(), getString(R.string.datefuture));
            etDob.requestFocus();
            return;
        }
        try {
            JSONObject personDetails = new JSONObject();
            // Comes from the last load, and is "" when no load has succeeded.
            personDetails.put("Person_Identifier", personId);
            personDetails.put("Frist_Name", strFirstName);
            personDetails.put("Middle_Name", etMiddleName.getText().toString().trim());
            personDetails.put("Last_Name", strLastName);
            // The text sent is the resource entry at the selected position. A gender loaded as
            // "FEMALE" therefore goes back with the resource's own spelling.
            personDetails.put("Gender", strGender[spGender.getSelectedItemPosition()]);
            // An empty field is sent as "" rather than passed to sendDateToApi.
            personDetails.put("Date_Of_Birth", strDob.length() > 0 ? Utils.sendDateToApi(strDob) : "");
            personDetails.put("Mobile_Phone_Number_1", etPhone.getText().toString().trim());
            personDetails.put("Email_Address_1", etEmail.getText().toString().trim());

            // Student-level fields sit at the top of the body, and the person fields are nested
            // under Person_Details.
            JSONObject body = new JSONObject();
            body.put("Student_Identifier", studentId);
            body.put("Classroom_Identifier", classroomId);
            body.put("School_Generated_Id", etSchoolId.getText().toString().trim());
            body.put("Updated_By", pref.getName());
            body.put("Person_Details", personDetails);

            Map<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "student/" + studentId + "/profile");
            // ParseController receives the target under "url" and the serialized JSON under
            // "body".
            params.put("body", body.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    // The form is not reloaded after a successful save.
                    displaySuccessAlert(result);
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });
        } catch (Exception e) {
            // If building the body throws, the error is only printed; no request is sent and no
            // message is shown.
            e.printStackTrace();
        }
    }
}
