/*
 * Creates login accounts for a student's legal guardians. A student comes from the arguments
 * bundle or from the student search dialog's result. Either path stores the student's id, names
 * and birth date in fields and fetches the guardians, who fill listOfLG and get one expandable row
 * each in llayout. Saving a row puts the typed password into that guardian's map and makes sure
 * READ_PHONE_STATE is granted, resuming through the permission callbacks with the row index kept
 * in tag. It then posts a user record built from guardian, student, device and role data. The role
 * id comes from getSchoolRoles, which runs only on the first setup of the fragment, and the new
 * credentials go to the GBookUserAccount dialog.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.GBookUserAccount;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.StudentSearchDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.student.StudentProfileFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions callbacks so that a phone-state permission prompt raised from a row's
 * save button can return here and continue the save.
 */
public class GBookAccountFragment  extends BaseFragment implements EasyPermissions.PermissionCallbacks {


    private Button btnFindStudent,btnEdit,btnSubmit;
    /**
     * Request code for the phone-state prompt; onPermissionsGranted only continues a save when the
     * result carries this code.
     */
    private int REQUEST_TELEPHONE = 22;
    private EditText etFname,etMname,etLname,etDob,etMobile1,etMobile2,etMobile3,etEmail1,etEmail2,etEmail3,etOfficePhone,
            etAddressLine1,etAddressLine2,etProfession,etDistrict,etCountry,etState,etCity,etParentPassword;
    private Spinner spMobileNo1,spMobileNo2,spMobileNo3,spOfficePhone,spGender;
    private LinearLayout llayout;
    /**
     * A studentId of 0 means no student is selected yet, and the edit button checks for that.
     * parentRoleId stays 0 until getSchoolRoles finds a Parent role.
     */
    private int studentId = 0,Legal_Guardian_Identifier=0,parentRoleId=0;
    private String studentName = "";
    private String strStudentDOB = null;
    private TextView tvName;
    /**
     * Index of the guardian row whose save was last tapped, kept so that onPermissionsGranted can
     * resume the request for the same guardian after the permission dialog.
     */
    private int tag;
    private UserPreference pref;
    private String parentEmail = "",parentName = "",studentFName = "",studentLName = "";
    /**
     * One map per guardian, in server order; a row view's tag is its index here, so the list and
     * the rows must be rebuilt together.
     */
    private ArrayList<HashMap<String, String>> listOfLG = new ArrayList<>();
    /**
     * Set only when the roles response has entries but no entry is named Parent;
     * callWebServiceStudent then sends role 2 instead of parentRoleId.
     */
    private boolean noParentRole = false;
    /**
     * False for a new instance; onDestroyView sets it, so when the same instance gets a new view
     * from the back stack, onActivityCreated refetches guardians instead of roles.
     */
    private boolean reload;


    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnfindstudent:
                    // Any fragment already tagged "dialog" is removed in the same transaction, so
                    // at most one such dialog shows. The back-stack entry lets Back close it.
                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    DialogFragment dialogFragment = StudentSearchDialogFragment.newInstance();
                    // Request code 1 makes the search dialog's result arrive in onActivityResult's
                    // first branch with the chosen student's extras.
                    dialogFragment.setTargetFragment(GBookAccountFragment.this, 1);
                    dialogFragment.show(ft, "dialog");
                    break;
                case R.id.btnedit:
                    if (studentId == 0) {
                        Utils.showToast(getActivity(), getString(R.string.selectstudent));
                    } else {
                        ((MainActivity) getActivity()).studentId = String.valueOf(studentId);
                        mCommitCallback.onFragmentCommit(new StudentProfileFragment(), true);
                    }
                    break;
                case R.id.btnsubmit:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.alert);
                    builder.setMessage(R.string.pushmsg_lg);
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    break;
            }
        }
    };


    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PastDatePickerDialog newFragment = new PastDatePickerDialog();
            newFragment.setEditTextToDisplay(etDob);
            newFragment.show(getChildFragmentManager(), null);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        if (reload) {
            // The new view's label starts empty, so the stored name is written back before the
            // rows are refetched.
            tvName.setText(studentName);
            callWebServiceLG();
        } else
            getSchoolRoles();
    }

    /**
     * The bundle may carry "map" with guardian details and "studentMap" with student details, both
     * as serializable String maps.
     */
    public static GBookAccountFragment newInstance(Bundle bundle) {
        GBookAccountFragment f = new GBookAccountFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gbookaccount, container, false);
        initUI(v);
        Bundle bundle = getArguments();

        if (bundle != null && bundle.size() > 0) {
            if (bundle.containsKey("map")) {
                // Whenever "map" is present, "studentMap" must be present too, because its values
                // are read without a null check.
                HashMap<String,String> parentDetails = (HashMap<String, String>) bundle.getSerializable("map");
                HashMap<String,String> studentDetails = (HashMap<String, String>) bundle.getSerializable("studentMap");

                // Builds the label as "Last, First Middle", for example Last_Name "Rao",
                // First_Name "Ana" and Middle_Name "K" give "Rao, Ana K".
                String name = studentDetails.get("Last_Name") + ", " + studentDetails.get("First_Name") + " "+ getText(studentDetails.get("Middle_Name"));

                // Student_Identifier and Legal_Guardian_Identifier must hold numeric text, or the
                // parse throws while the view is being created.
                studentId = Integer.valueOf(studentDetails.get("Student_Identifier"));
                studentName = name;
                studentFName = studentDetails.get("First_Name");
                studentLName =  studentDetails.get("Last_Name");
                // The birth date is kept in the app's display format and converted back with
                // Utils.sendDateToApi when the account request is sent.
                strStudentDOB = Utils.getFormatDateAPP(studentDetails.get("Date_Of_Birth"));
                Legal_Guardian_Identifier = Integer.parseInt(parentDetails.get("Legal_Guardian_Identifier"));
                tvName.setText(studentName);

                callWebServiceLG();
                // Clearing the arguments stops a later view recreation from parsing them and
                // fetching again; onActivityCreated does the refetch on reload.
                bundle.clear();
            }
        }
        return v;
    }

    private void initUI(View v) {
        setTitle(getString(R.string.gbookaccount));
        btnFindStudent = (Button) v.findViewById(R.id.btnfindstudent);
        btnEdit = (Button) v.findViewById(R.id.btnedit);
        btnSubmit = (Button) v.findViewById(R.id.btnsubmit);
        llayout = (LinearLayout) v.findViewById(R.id.llayout);
        btnFindStudent.setOnClickListener(btnClickListener);
        btnEdit.setOnClickListener(btnClickListener);
        btnSubmit.setOnClickListener(btnClickListener);
        tvName = (TextView) v.findViewById(R.id.tvname);
        v.findViewById(R.id.imgdob).setOnClickListener(mShowDatePicker);

    }

    private void clearFields() {
        // Only the name label is reset; studentId, the guardian list and the drawn rows stay as
        // they were.
        tvName.setText("");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
           studentId = data.getIntExtra("studentid", 0);
            studentName = data.getStringExtra("studentname");
            studentFName = data.getStringExtra("firstname");
            studentLName = data.getStringExtra("lastname");
            strStudentDOB = Utils.getFormatDateAPP(data.getStringExtra("dob"));
            Legal_Guardian_Identifier = Integer.parseInt(data.getStringExtra("Legal_Guardian_Identifier"));
            tvName.setText(studentName);
            callWebServiceLG();
        } else if (requestCode == 105) {
            clearFields();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Fetches the selected student's guardians and redraws the rows. The list and its rows are
     * emptied first, so a failed request or unparsable response leaves them empty.
     */
    private void callWebServiceLG() {

        listOfLG.clear();
        llayout.removeAllViews();

        Map<String,String> map=new HashMap<>();
        // The student id goes in the query string, for example studentId 42 gives Constant.URL
        // followed by "legal_guardian?student_id=42".
        map.put("url",Constant.URL+"legal_guardian?student_id="+studentId);

        new ParseController(getActivity(), ParseController.HttpMethod.GET,map,true,getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i=0;i<jsonArray.length();i++){

                        JSONObject jsonObject=jsonArray.getJSONObject(i);

                        HashMap<String, String> m = new HashMap<>();
                        // Map keys must match the ones setData and callWebServiceStudent read, so
                        // "Frist_Name" is kept as spelled.
                        m.put("Frist_Name", jsonObject.getString("Frist_Name"));
                        m.put("Middle_Name", jsonObject.getString("Middle_Name"));
                        m.put("Last_Name", jsonObject.getString("Last_Name"));
                        // The server's first email address is the only one kept; it later serves
                        // as both user name and email of the new account.
                        m.put("Email_Address", jsonObject.getString("Email_Address_1"));
                        // A guardian missing any of these keys makes getString throw. The catch
                        // then skips setData, so no rows are drawn for that response.
                        m.put("Legal_Guardian_Identifier", jsonObject.getString("Legal_Guardian_Identifier"));

                        listOfLG.add(m);
                    }

                    // Rows are drawn only after the whole array has been parsed.
                    setData();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            @Override
            public void onFailed(String error) {
                displayErrorAlert(error);
            }
        });

    }

    private void setData() {

        // Clearing first keeps repeated calls from stacking duplicate rows.
        llayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < listOfLG.size(); i++) {
            View view = inflater.inflate(R.layout.rowgbookaccount, llayout, false);
            // The tag ties the row to its map in listOfLG, and the save handler reads it back.
            view.setTag(i);

            HashMap<String, String> map = listOfLG.get(i);

            TextView tvLgName = view.findViewById(R.id.tvlgname);
            TextView tvLgEmail = view.findViewById(R.id.tvlgemail);
            EditText edtPassword = view.findViewById(R.id.etparentdesiredpassword);
            ImageView imgVisiblePass = view.findViewById(R.id.imgvisiblepass);
            ImageView imgNonVisiblePass = view.findViewById(R.id.imgnonvisiblepass);
            ImageView imgCollapse = view.findViewById(R.id.imgcollapse);
            Button btnSave = view.findViewById(R.id.btnsave);

            LinearLayout llEmail=view.findViewById(R.id.ll0);
            LinearLayout llPass=view.findViewById(R.id.ll1);

            // Shows "First Middle Last", for example "Ana K Rao"; the middle name goes through
            // getText like the student name.
            tvLgName.setText(map.get("Frist_Name") +" "+ getText(map.get("Middle_Name"))+" "+ map.get("Last_Name"));
            tvLgEmail.setText(map.get("Email_Address"));

            // The two eye icons swap places. Tapping this one masks the password field and shows
            // the other icon, whose tap reveals the text again.
            imgVisiblePass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    imgVisiblePass.setVisibility(View.GONE);
                    imgNonVisiblePass.setVisibility(View.VISIBLE);
                }
            });
            imgNonVisiblePass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    imgNonVisiblePass.setVisibility(View.GONE);
                    imgVisiblePass.setVisibility(View.VISIBLE);
                }
            });

            // Email, password and save sections are hidden or shown together, decided by the email
            // section's current visibility. The arrow shows blue_next when collapsed and blue_down
            // when expanded.
            imgCollapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (llEmail.getVisibility()== View.VISIBLE){
                        llEmail.setVisibility(View.GONE);
                        llPass.setVisibility(View.GONE);
                        btnSave.setVisibility(View.GONE);
                        imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                    }else{
                        llEmail.setVisibility(View.VISIBLE);
                        llPass.setVisibility(View.VISIBLE);
                        btnSave.setVisibility(View.VISIBLE);
                        imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
                    }
                }
            });

            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blank or whitespace-only password is rejected, but the untrimmed text is
                    // what gets stored and sent; for example " pw " is saved as " pw ".
                    if (getText(edtPassword.getText().toString()).trim().length() == 0){
                        Utils.showToast(getActivity(), getString(R.string.enter_parentpassword));
                    }else {
                        // The row index is saved in the field so that a permission grant arriving
                        // later still knows which guardian to send.
                        tag = (Integer) view.getTag();
                        HashMap<String, String> map = listOfLG.get(tag);
                        // The password lives only in this in-memory map until
                        // callWebServiceStudent reads it; the set call stores the same map back at
                        // its index.
                        map.put("password",edtPassword.getText().toString());
                        listOfLG.set(tag,map);
                        // The request is sent now only when the permission is already held.
                        // Otherwise the prompt's result arrives through onRequestPermissionsResult
                        // and onPermissionsGranted.
                        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                            callWebServiceStudent(tag);
                        } else {
                            EasyPermissions.requestPermissions(GBookAccountFragment.this,
                                    getString(R.string.rationale_read_phone), REQUEST_TELEPHONE, Manifest.permission.READ_PHONE_STATE);
                        }
                    }

                }
            });
            llayout.addView(view);
        }

    }

    private void callWebService() {

        JSONObject body = new JSONObject();
        try {
            String profession = etProfession.getText().toString().trim();
            String firstName = etFname.getText().toString().trim();
            String middleName = etMname.getText().toString().trim();
            String lastName = etLname.getText().toString().trim();
            String mobileNo1 = etMobile1.getText().toString().trim();
            String mobileNo2 = etMobile2.getText().toString().trim();
            String mobileNo3 = etMobile3.getText().toString().trim();
            String officeNo = etOfficePhone.getText().toString().trim();
            String email1 = etEmail1.getText().toString().trim();
            String email2 = etEmail2.getText().toString().trim();
            String email3 = etEmail3.getText().toString().trim();
            String address1 = etAddressLine1.getText().toString().trim();
            String address2 = etAddressLine2.getText().toString().trim();
            String city = etCity.getText().toString().trim();
            String country = etCountry.getText().toString().trim();
            String state = etState.getText().toString().trim();
            String district = etDistrict.getText().toString().trim();

            parentEmail = etEmail1.getText().toString().trim();

            String strDOB = etDob.getText().toString();

            if (strDOB.length() > 0 && !Utils.chkUIDateIsValid(strDOB)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                return;
            }

            body.put("Profession", profession);
            body.put("Frist_Name", firstName);
            body.put("Middle_Name", middleName);
            body.put("Last_Name", lastName);
            body.put("Mobile_Phone_Number_1", mobileNo1);
            body.put("Mobile_Phone_Number_2", mobileNo2);
            body.put("Mobile_Phone_Number_3", mobileNo3);
            body.put("Land_Phone_Number", officeNo);
            body.put("Email_Address_1", email1);
            body.put("Email_Address_2", email2);
            body.put("Email_Address_3", email3);
            body.put("Gender", spGender.getSelectedItem().toString().trim());
            body.put("Date_Of_Birth", Utils.sendDateToApi(strDOB));

            body.put("Address_Line_1", address1);
            body.put("Address_Line_2", address2);
            body.put("City", city);
            body.put("Country", country);
            body.put("State_Provice_Region", state);
            body.put("District", district);

            Log.e("TAG", body.toString());

            Map<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "legal_guardian" + "/" + Legal_Guardian_Identifier + "/" + "update");
            params.put("body", body.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true,getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        if (obj.has("message") && obj.getString("message").equalsIgnoreCase("Record updated successfully")) {
                            Log.d("WEBSERVICE IF", "1");
                        } else {
                            Log.d("WEBSERVICE ELSE", "2");
                            Utils.showAlert(getActivity(), getString(R.string.error), result);
                        }
                    } catch (Exception e) {
                        Log.d("WEBSERVICE EXE", "3");
                        Utils.showAlert(getActivity(), getString(R.string.error), result);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error) {
                    Utils.showAlert(getActivity(), getString(R.string.error), error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a new user for the guardian at index pos. The body joins the guardian's email and
     * password, the selected student's school, names and birth date, details about this device,
     * and a single role id.
     */
    private void callWebServiceStudent(int pos) {

         try {
            HashMap<String, String> map = listOfLG.get(pos);

            JSONObject objectBody = new JSONObject();

            objectBody.put("User_Name", map.get("Email_Address"));
            objectBody.put("Email_Address", map.get("Email_Address"));
            objectBody.put("Pssword", map.get("password"));
            // Both audit fields take the signed-in user's name from preferences.
            objectBody.put("Created_By", pref.getName());
            objectBody.put("Updated_By", pref.getName());

            JSONObject studentDetailsObj = new JSONObject();
            studentDetailsObj.put("School_Name", pref.getSchoolName());
            studentDetailsObj.put("First_Name", studentFName);
            studentDetailsObj.put("Last_Name", studentLName);
            studentDetailsObj.put("Legal_Guardian_Identifier", map.get("Legal_Guardian_Identifier"));
            // Turns the display-format birth date stored at selection back into the API format.
            studentDetailsObj.put("Date_Of_Birth", Utils.sendDateToApi(strStudentDOB));

            TelephonyManager mngr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

            JSONObject device_details = new JSONObject();
            device_details.put("Operating_System", "Android");
            // The OS version is sent as the numeric API level, for example "33".
            device_details.put("Operating_System_Version", String.valueOf(Build.VERSION.SDK_INT));
            device_details.put("Location", pref.strGetLocation());
            device_details.put("IMEI_Number", "");
            JSONArray rolesAr = new JSONArray();
            // If getSchoolRoles found no Parent role, role 2 is sent. If it has not finished,
            // failed or got an empty list, the flag is still false and parentRoleId is still 0, so
            // 0 is sent.
            if (noParentRole) {
                rolesAr.put(2);
            } else {
                rolesAr.put(parentRoleId);
            }

            objectBody.put("Student_Details", studentDetailsObj);
            objectBody.put("Endpoint_Device_Details", device_details);
            objectBody.put("User_Roles", rolesAr);

             Map<String, String> params = new HashMap<>();
             params.put("url", Constant.URL + "user");
             params.put("body", objectBody.toString());

             new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                 @Override
                 public void onSuccess(String result) {
                     try {

                         JSONObject obj = new JSONObject(result);
                         // The create is treated as successful only when the response has an
                         // "identifier" key. Any other JSON, or text that is not JSON, is shown as
                         // an error alert.
                         if (obj.has("identifier")) {
                             Utils.showToast(getActivity(),"Gbook Account Created");

                             FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                             Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                             if (prev != null) {
                                 ft.remove(prev);
                             }
                             ft.addToBackStack(null);

                             // Passes the new user name and the password to the credentials
                             // dialog, replacing any "dialog"-tagged fragment the same way the
                             // search button does.
                             DialogFragment dialogFragment = GBookUserAccount.newInstance();
                             Bundle bundle = new Bundle();
                             bundle.putString("username",map.get("Email_Address"));
                             bundle.putString("pass",map.get("password"));
                             dialogFragment.setArguments(bundle);
                             dialogFragment.setTargetFragment(GBookAccountFragment.this, 1);
                             dialogFragment.show(ft, "dialog");

                         } else {
                             Utils.showAlert(getActivity(), getString(R.string.error), result);
                         }
                     } catch (Exception e) {
                         Utils.showAlert(getActivity(), getString(R.string.error), result);
                         e.printStackTrace();
                     }
                 }

                 @Override
                 public void onFailed(String error) {
                     // Any error containing "exist", in any case, is replaced by a fixed message;
                     // for example "Email already exists" shows "User Already Exist".
                     if (error.toLowerCase().contains("exist")) {
                         displayErrorAlert("User Already Exist");
                     } else {
                         displayErrorAlert(error);
                     }
                 }
             });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handing the result to EasyPermissions is what routes it to onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        if (requestCode == REQUEST_TELEPHONE) {
            // Continues the save for the row stored in tag, whose password is already in its map.
            callWebServiceStudent(tag);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // A denial asks again straight away. Once Android reports the permission as permanently
        // denied, the app settings dialog is shown instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(getActivity(), list)) {
            new AppSettingsDialog.Builder(getActivity()).build().show();
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.rationale_read_phone), REQUEST_TELEPHONE, Manifest.permission.READ_PHONE_STATE);
        }
    }

    private void getSchoolRoles() {

        Map<String, String> map = new HashMap<>();
        // Roles are looked up for the school id held in preferences.
        map.put("url", Constant.URL + "role" + "?school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
             @Override
             public void onSuccess(String result) {
                 try {
                     JSONArray jsonArray = new JSONArray(result);
                     for (int i = 0; i < jsonArray.length(); i++) {
                         // The first role named Parent, ignoring case, wins and ends the loop. The
                         // flag is set only when the last entry is checked and is not Parent. For
                         // example [Teacher, Parent] takes the second entry's id, [Teacher, Admin]
                         // sets noParentRole, and an empty array sets neither.
                         if (jsonArray.getJSONObject(i).get("Role_Name").toString().equalsIgnoreCase("Parent")) {
                             // Role_Identifier must hold numeric text; otherwise the parse throws,
                             // the catch swallows it and parentRoleId keeps its old value.
                             parentRoleId = Integer.parseInt(jsonArray.getJSONObject(i).get("Role_Identifier").toString());
                             break;
                         } else {
                             if (i == jsonArray.length() - 1) {
                                 noParentRole = true;
                             }
                         }

                     }
                 } catch (Exception e) {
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
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view is destroyed here, and the instance keeps its fields. The flag tells the
        // next onActivityCreated to restore the label and refetch guardians.
        reload = true;
    }
}
