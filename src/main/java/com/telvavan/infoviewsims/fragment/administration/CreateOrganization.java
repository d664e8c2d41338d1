/*
 * Builds the form for creating an organization together with its point-of-contact person, or for
 * adding a contact to an existing organization, and submits it to the school's REST endpoints. On
 * creation the view loads the school's organizations and roles in the background, filling the
 * organization dropdown and remembering the identifier of the "Parent" role. Choosing a known
 * organization fills and locks its fields and sets organizationID, and typing any other name
 * unlocks and clears them again. On submit, sendData validates every field in a fixed order and
 * then calls either sendPOC directly, for an existing organization, or sendOrg, which posts the
 * organization and chains sendPOC once the server returns its new identifier.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in the fields below. organizationID decides whether submission creates a new
 * organization (0) or only a contact for an existing one (greater than 0).
 */
public class CreateOrganization extends BaseFragment{

    private EditText etOrgName,etOrgDesc,etOrgTax,etOrgCert,etOrgPhone1,etOrgPhone2,etOrgEmail1,etOrgEmail2,etOrgAdd,etOrgCity,etOrgState,etOrgDigitalAdd;
    private EditText etOrgWeb,etOrgCountry,etOrgDistrict,etOrgLocation,etUsername,etPassword;
    private EditText etPocfName,etPocMName,etPocLName,etPocPhone1,etPocPhone2,etPocPhone3,etPocEmail1,etPocEmail2,etPocEmail3,etPocDob;
    private AutoCompleteTextView spOrganization, spOrgPhone,spOrgPhone2,spPocPhone1,spPocPhone2,spPocPhone3,spPocGender;
    private DatabaseHelper dbHelper;
    private UserPreference pref;
    /**
     * organizationID is set by picking a loaded organization or by a successful sendOrg response,
     * and reset to 0 when the name no longer matches. parentRoleId stays 0 until getSchoolRoles
     * finds the Parent role, and sendPOC sends whatever value it holds at that moment.
     */
    private int organizationID = 0,parentRoleId = 0;
    /**
     * One map per organization from the server, in response order, so index i here matches index i
     * in listOrganization.
     */
    private ArrayList<HashMap<String,String>> listOfOrganization = new ArrayList<>();
    /**
     * Organization names only, used as the dropdown's items and to look a selection up again by
     * index in listOfOrganization.
     */
    private List<String> listOrganization = new ArrayList<>();
    /**
     * Filled from the genders array resource: entry 0 serves as the prompt shown when no valid
     * gender is picked, and entries 1 and 2 are the only values sendData accepts.
     */
    private String[] strGender;

    public CreateOrganization() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_organization, container, false);
        setTitle(getString(R.string.create_orgranization));

        // pref must exist before getOrganization and getSchoolRoles run, because both build their
        // URLs from the school id it returns.
        pref = new UserPreference(getActivity());

        initUI(rootView);

        // dbHelper is created before either request starts, since both success callbacks use it to
        // cache the raw response.
        dbHelper = new DatabaseHelper(getActivity());
        // The two requests run independently and may finish in either order; neither depends on
        // the other's result.
        getOrganization();

        getSchoolRoles();
        return rootView;
    }

    /**
     * Binds every input, attaches adapters and listeners, and wires the submit button. It has to
     * run before getOrganization, whose callback sets an adapter on spOrganization.
     */
    private void initUI(View view){

        etOrgName = (EditText) view.findViewById(R.id.etname);
        etOrgDesc = (EditText) view.findViewById(R.id.etdesc);
        etOrgTax = (EditText) view.findViewById(R.id.ettax);
        etOrgCert = (EditText) view.findViewById(R.id.etcertificatedegree);
        etOrgPhone1 = (EditText) view.findViewById(R.id.etmobile1);
        etOrgPhone2 = (EditText) view.findViewById(R.id.etmobile2);
        etOrgEmail1 = (EditText) view.findViewById(R.id.etemail1);
        etOrgEmail2 = (EditText) view.findViewById(R.id.etemail2);
        etOrgWeb = (EditText) view.findViewById(R.id.etwebsite);
        etOrgAdd = (EditText) view.findViewById(R.id.etgaddress);
        etOrgCity = (EditText) view.findViewById(R.id.etgcity);
        etOrgCountry = (EditText) view.findViewById(R.id.etgcountry);
        etOrgState = (EditText) view.findViewById(R.id.etgstateprovince);
        etOrgDistrict = (EditText) view.findViewById(R.id.etdistrict);
        etOrgDigitalAdd = (EditText) view.findViewById(R.id.etdigitaladdress);
        etOrgLocation = (EditText) view.findViewById(R.id.etlocation);
        etUsername = (EditText) view.findViewById(R.id.etusername);
        etPassword = (EditText) view.findViewById(R.id.etpassword);

        etPocfName = (EditText) view.findViewById(R.id.etgfname);
        etPocMName = (EditText) view.findViewById(R.id.etmname);
        etPocLName = (EditText) view.findViewById(R.id.etglname);
        etPocPhone1 = (EditText) view.findViewById(R.id.etmobileg1);
        etPocPhone2 = (EditText) view.findViewById(R.id.etmobileg2);
        etPocPhone3 = (EditText) view.findViewById(R.id.etmobileg3);
        etPocEmail1 = (EditText) view.findViewById(R.id.etgemail1);
        etPocEmail2 = (EditText) view.findViewById(R.id.etgemail2);
        etPocEmail3 = (EditText) view.findViewById(R.id.etgemail3);
        etPocDob = (EditText) view.findViewById(R.id.etgdob);

        spOrganization = (AutoCompleteTextView) view.findViewById(R.id.sporganisation);

        spOrgPhone = (AutoCompleteTextView) view.findViewById(R.id.spmobileno1);
        spOrgPhone2 = (AutoCompleteTextView) view.findViewById(R.id.spmobileno2);
        spPocPhone1 = (AutoCompleteTextView) view.findViewById(R.id.spmobilenog1);
        spPocPhone2 = (AutoCompleteTextView) view.findViewById(R.id.spmobilenog2);
        spPocPhone3 = (AutoCompleteTextView) view.findViewById(R.id.spmobilenog3);
        spPocGender = (AutoCompleteTextView) view.findViewById(R.id.spgender);
        ImageView imgOrganisation = (ImageView)view.findViewById(R.id.imgorganisation);
        ImageView imgOrgPhone = (ImageView) view.findViewById(R.id.imgmobileno1);
        ImageView imgOrgPhone2 = (ImageView)view.findViewById(R.id.imgmobileno2);
        ImageView imgPocPhone1 = (ImageView)view.findViewById(R.id.imgmobilenog1);
        ImageView imgPocPhone2 = (ImageView)view.findViewById(R.id.imgmobilenog2);
        ImageView imgPocPhone3 = (ImageView)view.findViewById(R.id.imgmobilenog3);
        ImageView imgGender = (ImageView)view.findViewById(R.id.imggender);

        final ImageView imgVisiblePass = (ImageView)view.findViewById(R.id.imgvisiblepass);
        final ImageView imgNonVisiblePass = (ImageView)view.findViewById(R.id.imgnonvisiblepass);


        // Each dropdown field is paired with its arrow image so the image can be used to open the
        // list.
        setDropdown(spOrganization, imgOrganisation);
        setDropdown(spOrgPhone, imgOrgPhone);
        setDropdown(spOrgPhone2, imgOrgPhone2);
        setDropdown(spPocPhone1, imgPocPhone1);
        setDropdown(spPocPhone2, imgPocPhone2);
        setDropdown(spPocPhone3, imgPocPhone3);
        setDropdown(spPocGender, imgGender);

        strGender = getResources().getStringArray(R.array.genders);
        // The gender field lists the raw array, including entry 0, so that entry can be picked but
        // is then rejected by sendData.
        spPocGender.setAdapter(spinnerAdap(strGender));
        // All five phone-prefix fields show country names. Picking a name replaces it with the
        // matching dialing code through the item listeners below.
        spOrgPhone2.setAdapter(spinnerAdap2(listofCountryName));
        spOrgPhone.setAdapter(spinnerAdap2(listofCountryName));
        spPocPhone1.setAdapter(spinnerAdap2(listofCountryName));
        spPocPhone2.setAdapter(spinnerAdap2(listofCountryName));
        spPocPhone3.setAdapter(spinnerAdap2(listofCountryName));

        // The two eye icons are swapped on every tap, so exactly one is visible at a time. Each
        // tap also switches the password field between masked and plain text input.
        imgVisiblePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD);
                imgVisiblePass.setVisibility(View.GONE);
                imgNonVisiblePass.setVisibility(View.VISIBLE);
            }
        });

        imgNonVisiblePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                imgNonVisiblePass.setVisibility(View.GONE);
                imgVisiblePass.setVisibility(View.VISIBLE);
            }
        });


        // Opens a date picker that writes the chosen date into etPocDob. sendPOC later converts
        // that text with Utils.sendDateToApi.
        view.findViewById(R.id.imggdob).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PastDatePickerDialog newFragment = new PastDatePickerDialog();
                new EditText(getActivity());
                newFragment.setEditTextToDisplay(etPocDob);
                newFragment.show(getChildFragmentManager(), null);
            }
        });


        // The country name list and the country code list are parallel, so the position of the
        // chosen name gives its code. For example, a name at index 5 turns the field's text into
        // the code at index 5. That converted text is what sendData later checks with
        // listofCountryCode.contains.
        spOrgPhone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = listofCountryName.indexOf(spOrgPhone.getText().toString());
                spOrgPhone.setText(listofCountryCode.get(index));
            }
        });

        spOrgPhone2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = listofCountryName.indexOf(spOrgPhone2.getText().toString());
                spOrgPhone2.setText(listofCountryCode.get(index));
            }
        });

        spPocPhone1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = listofCountryName.indexOf(spPocPhone1.getText().toString());
                spPocPhone1.setText(listofCountryCode.get(index));
            }
        });

        spPocPhone2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = listofCountryName.indexOf(spPocPhone2.getText().toString());
                spPocPhone2.setText(listofCountryCode.get(index));
            }
        });

        spPocPhone3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = listofCountryName.indexOf(spPocPhone3.getText().toString());
                spPocPhone3.setText(listofCountryCode.get(index));
            }
        });

        // All validation and sending start here. No request is sent unless sendData finds every
        // checked field acceptable.
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendData();
            }
        });

    }

    /**
     * Checks run as one else-if chain, so only the first failing rule shows a toast, and some
     * rules also move focus to the offending field. Text is trimmed for the empty checks. When all
     * rules pass, the optional second and third contact phones are checked, and then the request
     * path is chosen from organizationID.
     */
    private void sendData(){
        if(etOrgName.getText().toString().trim().length() == 0){
            Utils.showToast(getActivity(),getString(R.string.enter) +" "+ getString(R.string.organization_name));
        }else if(etOrgLocation.getText().toString().trim().length() == 0){
            Utils.showToast(getActivity(),getString(R.string.enter) +" "+ getString(R.string.location));
        }else  if(organizationID == 0 && !listofCountryCode.contains(spOrgPhone.getText().toString())){
            Utils.showToast(getActivity(),getString(R.string.selectcountryerror));
        }else if(etOrgPhone1.getText().toString().trim().length() == 0){
            Utils.showToast(getActivity(),getString(R.string.enter) +" "+ getString(R.string.mobilephone1));
        }else if(etOrgEmail1.getText().toString().trim().length() == 0){
            Utils.showToast(getActivity(), getString(R.string.enter) +" "+getString(R.string.emailaddress1));
        }else if(!Utils.isValidEmail(etOrgEmail1.getText().toString().trim())){
            Utils.showToast(getActivity(), getString(R.string.invalid_email));
            etOrgEmail1.requestFocus();
        }else if(etOrgAdd.getText().toString().trim().length() == 0){
            Utils.showToast(getActivity(),getString(R.string.enter) +" "+ getString(R.string.address));
            etOrgAdd.requestFocus();
        }else if(etOrgCity.getText().toString().trim().length() == 0){
            Utils.showToast(getActivity(),getString(R.string.enter) +" "+ getString(R.string.city));
            etOrgCity.requestFocus();
        }else if(etOrgCountry.getText().toString().trim().length() == 0){
            Utils.showToast(getActivity(),getString(R.string.enter) +" "+ getString(R.string.country));
            etOrgCountry.requestFocus();
        }else if(etOrgState.getText().toString().trim().length() == 0){
            Utils.showToast(getActivity(),getString(R.string.enter) +" "+ getString(R.string.stateprovice));
            etOrgState.requestFocus();
        }else if(etOrgDistrict.getText().toString().trim().length() == 0){
            Utils.showToast(getActivity(),getString(R.string.enter) +" "+ getString(R.string.district));
            etOrgDistrict.requestFocus();
        }else if(etPocfName.getText().toString().trim().length() == 0){
            Utils.showToast(getActivity(),getString(R.string.enter) +" "+ getString(R.string.setup_first_name));
            etPocfName.requestFocus();
        }else if(etPocLName.getText().toString().trim().length() == 0){
            Utils.showToast(getActivity(),getString(R.string.enter) +" "+ getString(R.string.setup_last_name));
            etPocLName.requestFocus();
        }else if(!listofCountryCode.contains(spPocPhone1.getText().toString())){
            Utils.showToast(getActivity(),getString(R.string.selectcountryerror));
            spPocPhone1.requestFocus();
        }else if(etPocPhone1.getText().toString().trim().length() == 0){
            Utils.showToast(getActivity(),getString(R.string.enter) +" "+ getString(R.string.mobilephone1));
            etPocPhone1.requestFocus();
        }else if(etPocEmail1.getText().toString().trim().length() == 0){
            Utils.showToast(getActivity(), getString(R.string.enter) +" "+getString(R.string.emailaddress1));
            etPocEmail1.requestFocus();
        }else if(!Utils.isValidEmail(etPocEmail1.getText().toString().trim())){
            Utils.showToast(getActivity(), getString(R.string.invalid_email));
            etPocEmail1.requestFocus();
        }else if(!spPocGender.getText().toString().trim().equalsIgnoreCase(strGender[1]) && !spPocGender.getText().toString().trim().equalsIgnoreCase(strGender[2])){
            Utils.showToast(getActivity(),strGender[0]);
        }else if(etPocDob.getText().toString().trim().length() == 0 ){
            Utils.showToast(getActivity(),getString(R.string.enter) +" "+ getString(R.string.dob));
            etPocDob.requestFocus();

        }else if(getText(etUsername.getText().toString()).length() > 0 && getText(etPassword.getText().toString()).length() == 0){
            Utils.showToast(getActivity(),getString(R.string.enter_password));
        }else if(getText(etUsername.getText().toString()).length() == 0 && getText(etPassword.getText().toString()).length() > 0){
            Utils.showToast(getActivity(),getString(R.string.enter_username));
        }else{
            // The second and third contact phones are optional, but once a number is typed its
            // prefix must be a known dialing code. These checks run only after every required
            // field has passed.
            if(etPocPhone2.getText().toString().trim().length() > 0 && !listofCountryCode.contains(spPocPhone2.getText().toString())){
                Utils.showToast(getActivity(), getString(R.string.selectcountryerror));
                spPocPhone2.requestFocus();

            }else if(etPocPhone3.getText().toString().trim().length() > 0 && !listofCountryCode.contains(spPocPhone3.getText().toString())){
                Utils.showToast(getActivity(), getString(R.string.selectcountryerror));
                spPocPhone3.requestFocus();

            }else{
                // A positive organizationID means the organization already exists, so only the
                // contact is posted. Otherwise sendOrg creates the organization first and calls
                // sendPOC itself.
                if(organizationID > 0){
                    sendPOC();
                }else{
                    sendOrg();
                }
            }
        }
    }

    /**
     * Fetches the school's roles and stores the identifier of the first role whose name equals
     * "Parent", ignoring case. If there is no such role, or parsing fails, parentRoleId keeps its
     * previous value, which is 0 unless set before.
     */
    private void getSchoolRoles(){
        HashMap<String, String> data = new HashMap<>();
        data.put("url", Constant.URL+ "role?school_id="+pref.getSchoolId());
        data.put("apiName", "getSchoolRole");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, data, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // The response may arrive after this fragment has left its activity. isAdded skips
                // both caching and parsing in that case.
                if(isAdded()) {
                    try {
                        dbHelper.saveCachedAPIs(pref.getUserId(),"getSchoolRole" , result);
                        JSONArray arrayRole = new JSONArray(result);
                        for(int i = 0; i < arrayRole.length(); i++){
                            JSONObject objRole = arrayRole.getJSONObject(i);
                            if(objRole.get("Role_Name").toString().equalsIgnoreCase("Parent")){
                                // The identifier is read with toString and then parsed, so it
                                // works whether the JSON holds it as a number or as a numeric
                                // string. A non-numeric value throws and is caught below.
                                parentRoleId = Integer.parseInt(objRole.get("Role_Identifier").toString());
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String result) {
                if(isAdded()){
                    // Failures are shown only while the fragment is attached, so the alert has an
                    // activity to appear in.
                    displayErrorAlert(result);
                }
            }
        });
    }


    /**
     * Both lists are emptied before the request so they cannot hold stale or duplicated entries.
     * The success callback then refills them in the same order. The dropdown adapter and its
     * listeners are attached only when at least one organization is returned.
     */
    private void getOrganization(){
        listOfOrganization.clear();
        listOrganization.clear();
        HashMap<String, String> data = new HashMap<>();
        data.put("url", Constant.URL+ "organization?school_id="+pref.getSchoolId());
        data.put("apiName", "getOrganization");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, data, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    if(isAdded()) {
                        dbHelper.saveCachedAPIs(pref.getUserId(),"getOrganization" , result);
                        JSONArray arrayOrganization = new JSONArray(result);
                        if (arrayOrganization.length() > 0) {
                            for (int i = 0; i < arrayOrganization.length(); i++) {
                                // getString throws if any listed key is absent. One incomplete
                                // entry therefore aborts the whole loop into the catch below,
                                // before the adapter is set.
                                JSONObject objOrganization = arrayOrganization.getJSONObject(i);
                                HashMap<String, String> organizationDetails = new HashMap<>();
                                organizationDetails.put("Organization_Identifier", objOrganization.getString("Organization_Identifier"));
                                organizationDetails.put("Organization_Name", objOrganization.getString("Organization_Name"));
                                organizationDetails.put("Organization_Details", objOrganization.getString("Organization_Details"));
                                organizationDetails.put("Email_Address_1", objOrganization.getString("Email_Address_1"));
                                organizationDetails.put("Email_Address_2", objOrganization.getString("Email_Address_2"));
                                organizationDetails.put("Phone_Number_1", objOrganization.getString("Phone_Number_1"));
                                organizationDetails.put("Phone_Number_2", objOrganization.getString("Phone_Number_2"));
                                organizationDetails.put("Certificate_Of_Incorporation", objOrganization.getString("Certificate_Of_Incorporation"));
                                organizationDetails.put("Tax_Identification_Number", objOrganization.getString("Tax_Identification_Number"));
                                organizationDetails.put("Website", objOrganization.getString("Website"));
                                organizationDetails.put("Organization_Status", objOrganization.getString("Organization_Status"));
                                organizationDetails.put("Address_Line_1", objOrganization.getString("Address_Line_1"));
                                organizationDetails.put("City", objOrganization.getString("City"));
                                organizationDetails.put("State_Provice_Region", objOrganization.getString("State_Provice_Region"));
                                organizationDetails.put("Country", objOrganization.getString("Country"));
                                organizationDetails.put("District", objOrganization.getString("District"));
                                organizationDetails.put("Digital_Address", objOrganization.getString("Digital_Address"));
                                organizationDetails.put("Location", objOrganization.getString("Location"));
                                listOfOrganization.add(organizationDetails);
                            }
                            if (listOfOrganization.size() > 0) {
                                // The names are added in the same order as the maps, keeping the
                                // two lists index-aligned for the lookup in the item listener.
                                for (HashMap<String, String> organization : listOfOrganization) {
                                    listOrganization.add(organization.get("Organization_Name"));
                                }

                                spOrganization.setAdapter(spinnerAdap2(listOrganization));
                                // Picking a name fills the form from that organization's map,
                                // locks the fields, and sets organizationID, so the next submit
                                // only posts a contact. With duplicate names, indexOf always
                                // resolves to the first entry.
                                spOrganization.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        if (listOrganization.contains(spOrganization.getText().toString())) {
                                            HashMap<String, String> organizationDetail = listOfOrganization.get(listOrganization.indexOf(spOrganization.getText().toString()));
                                            organizationID = Integer.valueOf(organizationDetail.get("Organization_Identifier"));
                                            setOrganizationDetails(organizationDetail);
                                        }
                                    }
                                });

                                // Only afterTextChanged does work. Whenever the typed text,
                                // trimmed, is not a loaded name, the form returns to
                                // new-organization mode with editable, empty fields.
                                spOrganization.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        // Selecting an item also changes the text, but the new
                                        // text is a listed name, so this branch does not undo the
                                        // selection. clearOrganization does not touch
                                        // spOrganization, so this watcher does not trigger itself
                                        // again.
                                        if (!listOrganization.contains(s.toString().trim())) {
                                            disableOrganizationFields(true);
                                            clearOrganization();
                                            organizationID = 0;
                                        }
                                    }
                                });
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // A failed organization fetch is ignored. The dropdown simply has no items, and every
            // submission creates a new organization.
            @Override
            public void onFailed(String result) {

            }
        });
    }

    /**
     * Copies a loaded organization into the form and then disables the fields, so sendData's
     * checks still see filled values but the user cannot edit them. Every value except the name
     * passes through getText before display.
     */
    private void setOrganizationDetails(HashMap<String, String> details){
        etOrgName.setText(details.get("Organization_Name"));
        etOrgDesc.setText(getText(details.get("Organization_Details")));
        etOrgPhone1.setText(getText(details.get("Phone_Number_1")));
        etOrgPhone2.setText(getText(details.get("Phone_Number_2")));
        etOrgEmail1.setText(getText(details.get("Email_Address_1")));
        etOrgEmail2.setText(getText(details.get("Email_Address_2")));
        etOrgCert.setText(getText(details.get("Certificate_Of_Incorporation")));
        etOrgTax.setText(getText(details.get("Tax_Identification_Number")));
        etOrgWeb.setText(getText(details.get("Website")));
        etOrgAdd.setText(getText(details.get("Address_Line_1")));
        etOrgCity.setText(getText(details.get("City")));
        etOrgCountry.setText(getText(details.get("Country")));
        etOrgState.setText(getText(details.get("State_Provice_Region")));
        etOrgDistrict.setText(getText(details.get("District")));
        etOrgDigitalAdd.setText(getText(details.get("Digital_Address")));
        etOrgLocation.setText(getText(details.get("Location")));

        disableOrganizationFields(false);
    }

    /**
     * Empties only the organization fields. Contact fields, login fields and the organization
     * dropdown keep their text.
     */
    private void clearOrganization(){
        etOrgName.setText("");
        etOrgDesc.setText("");
        etOrgPhone1.setText("");
        etOrgPhone2.setText("");
        etOrgEmail1.setText("");
        etOrgEmail2.setText("");
        etOrgCert.setText("");
        etOrgTax.setText("");
        etOrgWeb.setText("");
        etOrgAdd.setText("");
        etOrgCity.setText("");
        etOrgCountry.setText("");
        etOrgState.setText("");
        etOrgDistrict.setText("");
        etOrgDigitalAdd.setText("");
        etOrgLocation.setText("");
    }

    /**
     * Despite the name, true enables and false disables. Both phone-prefix dropdowns follow the
     * same state, which is why sendData skips the first prefix check for an existing organization.
     */
    private void disableOrganizationFields(boolean status){
        etOrgName.setEnabled(status);
        etOrgDesc.setEnabled(status);
        etOrgPhone1.setEnabled(status);
        etOrgPhone2.setEnabled(status);
        etOrgEmail1.setEnabled(status);
        etOrgEmail2.setEnabled(status);
        etOrgCert.setEnabled(status);
        etOrgTax.setEnabled(status);
        etOrgWeb.setEnabled(status);
        etOrgAdd.setEnabled(status);
        etOrgCity.setEnabled(status);
        etOrgCountry.setEnabled(status);
        etOrgState.setEnabled(status);
        etOrgDistrict.setEnabled(status);
        etOrgDigitalAdd.setEnabled(status);
        etOrgLocation.setEnabled(status);
        spOrgPhone2.setEnabled(status);
        spOrgPhone.setEnabled(status);
    }

    /**
     * Builds the organization JSON, with the address nested under Organization_Address, and posts
     * it. On success it continues with sendPOC. Any exception while building, such as a
     * non-numeric school id, is caught, and no request is sent.
     */
    private void sendOrg(){
        try{
            JSONObject body = new JSONObject();
            body.put("Organization_Name", etOrgName.getText().toString().trim());
            body.put("Organization_Details", etOrgDesc.getText().toString().trim());
            // For an existing organization the phone is sent as stored. Otherwise the dialing code
            // text and the number are joined with no separator, e.g. "+1" and "5550100" give
            // "+15550100".
            if(organizationID > 0){
                body.put("Phone_Number_1", etOrgPhone1.getText().toString().trim());
            }else {
                body.put("Phone_Number_1", spOrgPhone.getText().toString() + etOrgPhone1.getText().toString());
            }
            // The second phone is validated here rather than in sendData. A typed number with an
            // unknown prefix stops the whole send before any request is made. An empty number
            // leaves the key out entirely.
            if(etOrgPhone2.getText().toString().trim().length() > 0){
                if(!listofCountryCode.contains(spOrgPhone2.getText().toString())){
                    Utils.showToast(getActivity(),getString(R.string.selectcountryerror));
                    spOrgPhone2.requestFocus();
                    return;
                }else{
                    body.put("Phone_Number_2", spOrgPhone2.getText().toString() + etOrgPhone2.getText().toString());
                }
            }
            body.put("Email_Address_1", etOrgEmail1.getText().toString().trim());
            // The optional second email is included only when non-empty. The other optional text
            // fields are always sent, even when empty.
            if(etOrgEmail2.getText().toString().trim().length() > 0){
                body.put("Email_Address_2", etOrgEmail2.getText().toString().trim());
            }
            body.put("Certificate_Of_Incorporation", etOrgCert.getText().toString().trim());
            body.put("Tax_Identification_Number", etOrgTax.getText().toString().trim());
            body.put("Location", etOrgLocation.getText().toString().trim());
            body.put("Website", etOrgWeb.getText().toString().trim());
            body.put("Organization_Status", "Active");
            body.put("Created_By", pref.getName());
            body.put("Updated_By", pref.getName());
            // The school id is sent as an integer, so a non-numeric stored value throws
            // NumberFormatException and lands in the outer catch.
            body.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));

            JSONObject objOrganization_Address = new JSONObject();
            objOrganization_Address.put("Address_Line_1", etOrgAdd.getText().toString().trim());
            // The form has no second address line, so an empty string is always sent for it.
            objOrganization_Address.put("Address_Line_2", "");
            objOrganization_Address.put("City", etOrgCity.getText().toString().trim());
            objOrganization_Address.put("Country", etOrgCountry.getText().toString().trim());
            objOrganization_Address.put("State_Provice_Region", etOrgState.getText().toString().trim());
            objOrganization_Address.put("District", etOrgDistrict.getText().toString().trim());
            objOrganization_Address.put("Digital_Address", etOrgDigitalAdd.getText().toString().trim());

            body.put("Organization_Address", objOrganization_Address);

            HashMap<String, String> data = new HashMap<>();
            data.put("url", Constant.URL+ "organization");
            data.put("body", body.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, data, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject objResultOrganization = new JSONObject(result);
                        // The contact can only be linked once the new organization's identifier is
                        // known. If the response lacks it, nothing further happens and no message
                        // is shown.
                        if(objResultOrganization.has("Organization_Identifier")) {
                            // Storing the identifier before calling sendPOC matters because
                            // sendPOC reads organizationID when building its body.
                            organizationID = objResultOrganization.getInt("Organization_Identifier");
                            sendPOC();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the contact person under organizationID, which must already be positive, either from a
     * selection or from sendOrg. The person's fields are nested in Person_Details, and only those
     * fields are untrimmed, unlike the organization fields.
     */
    private void sendPOC(){
        try{

            JSONObject objPersonDetail = new JSONObject();
            objPersonDetail.put("Frist_Name", etPocfName.getText().toString());
            objPersonDetail.put("Middle_Name", etPocMName.getText().toString());
            objPersonDetail.put("Last_Name", etPocLName.getText().toString());
            // The first mobile is always the dialing code text plus the number with no separator.
            // The second and third are added the same way only when their numbers are non-empty.
            objPersonDetail.put("Mobile_Phone_Number_1",spPocPhone1.getText().toString() + etPocPhone1.getText().toString());
            if(etPocPhone2.getText().toString().trim().length() > 0){
                objPersonDetail.put("Mobile_Phone_Number_2", spPocPhone2.getText().toString() + etPocPhone2.getText().toString());
            }
            if(etPocPhone3.getText().toString().trim().length() > 0){
                objPersonDetail.put("Mobile_Phone_Number_3",spPocPhone3.getText().toString() + etPocPhone3.getText().toString());
            }
            objPersonDetail.put("Email_Address_1", etPocEmail1.getText().toString());
            if(etPocEmail2.getText().toString().trim().length() > 0){
                objPersonDetail.put("Email_Address_2", etPocEmail2.getText().toString());
            }
            if(etPocEmail3.getText().toString().trim().length() > 0){
                objPersonDetail.put("Email_Address_3", etPocEmail3.getText().toString());
            }

            // Login details are added only when a username is given. sendData has already ensured
            // that the password is then non-empty too.
            if(etUsername.getText().toString().trim().length() > 0){
                objPersonDetail.put("User_Name", etUsername.getText().toString());
                objPersonDetail.put("Password", etPassword.getText().toString());
            }
            objPersonDetail.put("Gender", spPocGender.getText().toString());
            objPersonDetail.put("Date_Of_Birth", Utils.sendDateToApi(etPocDob.getText().toString()));
            objPersonDetail.put("Updated_By", pref.getName());
            objPersonDetail.put("Created_By", pref.getName());
            // This is the Parent role id found by getSchoolRoles. It is still 0 if that request
            // has not finished or found no match.
            objPersonDetail.put("Role_Identifier", parentRoleId);

            JSONObject body = new JSONObject();
            body.put("Organization_Identifier", organizationID);
            body.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            body.put("Status", "Active");
            body.put("Person_Details", objPersonDetail);

            HashMap<String, String> data = new HashMap<>();
            data.put("url", Constant.URL+ "organization_person");
            data.put("body", body.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, data, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    // After the fragment detaches, the result is dropped, because the alerts and
                    // the back stack both need the activity.
                    if(!isAdded()){
                        return;
                    }
                    // A name still matching a loaded organization means only a contact was added,
                    // so the server's own message is shown. Otherwise a fixed message reports that
                    // both records were created.
                    if(listOrganization.contains(spOrganization.getText().toString().trim())){
                        displaySuccessAlert(result);
                    }else {
                        Utils.showAlert(getActivity(),"Success", "Organization and Person Of Contact has been created successfully.");
                    }
                    // The current form is popped and a fresh CreateOrganization is committed, so
                    // the next entry starts empty and reloads organizations, including any just
                    // created.
                    getActivity().getSupportFragmentManager().popBackStack();
                    mCommitCallback.onFragmentCommit(new CreateOrganization(),true);
                }

                @Override
                public void onFailed(String result) {
                    // Errors from the contact post are shown without an isAdded check, unlike the
                    // success path above.
                    displayErrorAlert(result);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
