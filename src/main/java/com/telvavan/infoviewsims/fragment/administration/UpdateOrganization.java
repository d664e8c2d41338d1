/*
 * Lets a user edit an organization passed in through the static organizationMap, along with its
 * contact people, and saves both to the REST API. On creation it fills the organization form from
 * that map, fetches the organization's contacts into listOfPOC, and looks up the id of the
 * school's "Parent" role. All contacts share one form, which the back and next arrows page
 * through, and index points at the contact on screen. Submitting validates the organization fields
 * and PUTs the organization first. Only after the server answers with a "message" key are the
 * on-screen contact edits saved and each contact PUT in its own request. The fragment pops itself
 * off the back stack when no organization map was supplied, when there are no contacts after the
 * organization save, or when the response for the last contact position arrives.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.restapi.ParseController.HttpMethod;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateOrganization extends BaseFragment {

	/**
	 * The phone dropdowns first list country names. Once a name is picked they hold its dialling
	 * code, which is prefixed to the matching number field when data is saved.
	 */
	private AutoCompleteTextView spOrgStatus, spPocStatus, spOrgPhone,
			spOrgPhone2, spPocPhone1, spPocPhone2, spPocPhone3, spPocGender;
	private EditText etOrgName, etOrgDesc, etOrgPhone1, etOrgPhone2,
			etOrgEmail1, etOrgEmail2, etOrgCert, etOrgTax, etOrgLocation,
			etOrgWeb, etOrgAdd, etOrgCity, etOrgCountry, etOrgState,
			etOrgDistrict, etOrgDigitalAdd, etPocfName, etPocMName, etPocLName,
			etPocPhone1, etPocPhone2, etPocPhone3, etPocEmail1, etPocEmail2,
			etPocEmail3, etPocDob, etUsername, etPassword;

	private UserPreference pref;
	/**
	 * Static so the caller can set it before the fragment is shown. initUI reads
	 * Organization_Identifier from it, and sendOrg and sendPOC read the identifiers again at save
	 * time, so it must stay set until the saves finish.
	 */
	public static HashMap<String, String> organizationMap;
	/**
	 * Loaded from resources in initUI. strStatus holds the accepted status values. strGender uses
	 * entry 0 as the prompt message and entries 1 and 2 as the accepted genders.
	 */
	private String[] strStatus, strGender;
	/**
	 * One map of string fields per contact person, keyed by the API field names; getPOC fills it,
	 * savePOC updates it from the form and sendPOC sends it.
	 */
	private ArrayList<HashMap<String, String>> listOfPOC = new ArrayList<HashMap<String, String>>();
	private ImageView imgBack, imgNext;
	private TextView tvCount;
	/**
	 * index is the position in listOfPOC of the contact shown in the form; it moves by one per
	 * next or back press, and getPOC resets it to 0.
	 */
	private int index = 0, count = 1;
	/**
	 * Stays 0 until the roles response arrives, and also if no role named "Parent" exists; it is
	 * sent only for contacts that get a new user account.
	 */
	private int parentRoleId = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.update_organisation, container,
				false);
		setTitle(getString(R.string.update_organization));
		pref = new UserPreference(getActivity());
		// initUI starts the contact request before getSchoolRoles starts the role request, so both
		// run concurrently; parentRoleId is read only later, on submit.
		initUI(view);
		getSchoolRoles();
		return view;
	}

	/**
	 * Binds every view and wires the dropdown adapters and listeners. It then either loads the
	 * organization and its contacts or leaves the screen when no organization map was supplied.
	 */
	private void initUI(View view) {
		// Organization Details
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

		// Contact person details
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
		etUsername = (EditText) view.findViewById(R.id.etusername);
		etPassword = (EditText) view.findViewById(R.id.etpassword);

		spOrgStatus = (AutoCompleteTextView) view
				.findViewById(R.id.sporgstatus);
		spPocStatus = (AutoCompleteTextView) view
				.findViewById(R.id.sppocstatus);
		spOrgPhone = (AutoCompleteTextView) view
				.findViewById(R.id.spmobileno1);
		spOrgPhone2 = (AutoCompleteTextView) view
				.findViewById(R.id.spmobileno2);
		spPocPhone1 = (AutoCompleteTextView) view
				.findViewById(R.id.spmobilenog1);
		spPocPhone2 = (AutoCompleteTextView) view
				.findViewById(R.id.spmobilenog2);
		spPocPhone3 = (AutoCompleteTextView) view
				.findViewById(R.id.spmobilenog3);
		spPocGender = (AutoCompleteTextView) view.findViewById(R.id.spgender);

		imgBack = (ImageView) view.findViewById(R.id.imgback);
		imgNext = (ImageView) view.findViewById(R.id.imgnext);
		tvCount = (TextView) view.findViewById(R.id.tvcount);

		// Both arrows start hidden. getPOC shows next only when more than one contact loads, and
		// after that the arrows toggle each other as the user pages.
		imgNext.setVisibility(View.GONE);
		imgBack.setVisibility(View.GONE);

		final ImageView imgOrgStatus = (ImageView) view
				.findViewById(R.id.imgorgstatus);
		final ImageView imgPocStatus = (ImageView) view
				.findViewById(R.id.imgpocstatus);
		final ImageView imgMobileNo1 = (ImageView) view
				.findViewById(R.id.imgmobileno1);
		final ImageView imgMobileNo2 = (ImageView) view
				.findViewById(R.id.imgmobileno2);
		final ImageView imgMobileNog1 = (ImageView) view
				.findViewById(R.id.imgmobilenog1);
		final ImageView imgMobileNog2 = (ImageView) view
				.findViewById(R.id.imgmobilenog2);
		final ImageView imgMobileNog3 = (ImageView) view
				.findViewById(R.id.imgmobilenog3);
		final ImageView imgGender = (ImageView) view
				.findViewById(R.id.imggender);
		final ImageView imgVisiblePass = (ImageView) view
				.findViewById(R.id.imgvisiblepass);
		final ImageView imgNonVisiblePass = (ImageView) view
				.findViewById(R.id.imgnonvisiblepass);

		setDropdown(spOrgStatus, imgOrgStatus);
		setDropdown(spPocStatus, imgPocStatus);
		setDropdown(spOrgPhone, imgMobileNo1);
		setDropdown(spOrgPhone2, imgMobileNo2);
		setDropdown(spPocPhone1, imgMobileNog1);
		setDropdown(spPocPhone2, imgMobileNog2);
		setDropdown(spPocPhone3, imgMobileNog3);
		setDropdown(spPocGender, imgGender);

		strGender = getResources().getStringArray(R.array.genders);
		strStatus = getResources().getStringArray(R.array.statusarray);

		spOrgStatus.setAdapter(spinnerAdap(strStatus));
		spPocStatus.setAdapter(spinnerAdap(strStatus));
		spPocGender.setAdapter(spinnerAdap(strGender));
		// The phone dropdowns list country names from listofCountryName, inherited from
		// BaseFragment; the click listeners below swap the chosen name for its code.
		spOrgPhone2.setAdapter(spinnerAdap2(listofCountryName));
		spOrgPhone.setAdapter(spinnerAdap2(listofCountryName));
		spPocPhone1.setAdapter(spinnerAdap2(listofCountryName));
		spPocPhone2.setAdapter(spinnerAdap2(listofCountryName));
		spPocPhone3.setAdapter(spinnerAdap2(listofCountryName));

		view.findViewById(R.id.imggdob).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The picker fills etPocDob directly; savePOC later copies that text, and
						// sendPOC converts it with Utils.sendDateToApi.
						PastDatePickerDialog dateFragment = new PastDatePickerDialog();
						dateFragment.setEditTextToDisplay(etPocDob);
						dateFragment.show(getChildFragmentManager(), null);
					}
				});

		// Replace the picked country name with its dialling code
		spOrgPhone.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// This local index is a position in the country list and hides the contact index
				// field. listofCountryName and listofCountryCode are read as parallel lists, so a
				// name at position 5 is replaced by the code at position 5.
				int index = listofCountryName.indexOf(spOrgPhone.getText()
						.toString());
				spOrgPhone.setText(listofCountryCode.get(index));

			}
		});
		spOrgPhone2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				int index = listofCountryName.indexOf(spOrgPhone2.getText()
						.toString());
				spOrgPhone2.setText(listofCountryCode.get(index));

			}
		});
		spPocPhone1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				int index = listofCountryName.indexOf(spPocPhone1.getText()
						.toString());
				spPocPhone1.setText(listofCountryCode.get(index));

			}
		});
		spPocPhone2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				int index = listofCountryName.indexOf(spPocPhone2.getText()
						.toString());
				spPocPhone2.setText(listofCountryCode.get(index));

			}
		});

		spPocPhone3.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				int index = listofCountryName.indexOf(spPocPhone3.getText()
						.toString());
				spPocPhone3.setText(listofCountryCode.get(index));

			}
		});

		imgVisiblePass.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tapping the visible-password icon masks the password again and swaps in the
				// other icon; each listener hides its own icon and shows the other.
				etPassword.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				imgVisiblePass.setVisibility(View.GONE);
				imgNonVisiblePass.setVisibility(View.VISIBLE);
			}
		});

		imgNonVisiblePass.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				etPassword.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				imgNonVisiblePass.setVisibility(View.GONE);
				imgVisiblePass.setVisibility(View.VISIBLE);
			}
		});

		view.findViewById(R.id.btnsubmit).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The status must equal one of the strStatus entries exactly, so free text
						// typed into the dropdown fails here. Checks run in order, and only the
						// first failing field is reported.
						if (!Arrays.asList(strStatus).contains(
								spOrgStatus.getText().toString())) {
							Utils.showToast(
									getActivity(),
									getString(R.string.select)
											+ " "
											+ getString(R.string.status));
							spOrgStatus.requestFocus();
						} else if (etOrgName.getText().toString().trim()
								.length() == 0) {
							Utils.showToast(
									getActivity(),
									getString(R.string.enter)
											+ " "
											+ getString(R.string.organization_name));
						} else if (etOrgLocation.getText().toString().trim()
								.length() == 0) {
							Utils.showToast(
									getActivity(),
									getString(R.string.enter)
											+ " "
											+ getString(R.string.location));
						} else if (etOrgPhone1.getText().toString().trim()
								.length() == 0) {
							Utils.showToast(
									getActivity(),
									getString(R.string.enter)
											+ " "
											+ getString(R.string.mobilephone1));
						} else if (etOrgEmail1.getText().toString().trim()
								.length() == 0) {
							Utils.showToast(
									getActivity(),
									getString(R.string.enter)
											+ " "
											+ getString(R.string.emailaddress1));
							etOrgEmail1.requestFocus();
						} else if (etOrgAdd.getText().toString().trim()
								.length() == 0) {
							Utils.showToast(
									getActivity(),
									getString(R.string.enter)
											+ " "
											+ getString(R.string.address));
							etOrgAdd.requestFocus();
						} else if (etOrgCity.getText().toString().trim()
								.length() == 0) {
							Utils.showToast(
									getActivity(),
									getString(R.string.enter)
											+ " "
											+ getString(R.string.city));
							etOrgCity.requestFocus();
						} else if (etOrgCountry.getText().toString().trim()
								.length() == 0) {
							Utils.showToast(
									getActivity(),
									getString(R.string.enter)
											+ " "
											+ getString(R.string.country));
							etOrgCountry.requestFocus();
						} else if (etOrgState.getText().toString().trim()
								.length() == 0) {
							Utils.showToast(
									getActivity(),
									getString(R.string.enter)
											+ " "
											+ getString(R.string.stateprovice));
							etOrgState.requestFocus();
						} else if (etOrgDistrict.getText().toString().trim()
								.length() == 0) {
							Utils.showToast(
									getActivity(),
									getString(R.string.enter)
											+ " "
											+ getString(R.string.district));
							etOrgDistrict.requestFocus();
						} else {
							// Only organization fields are checked on submit. The contact form is
							// copied into listOfPOC later, in sendOrg's success callback.
							sendOrg();
						}
					}
				});

		imgNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The same contact checks guard next and back, so the user cannot leave a contact
				// with a missing first name, last name, first phone, first email, gender or date
				// of birth.
				if (etPocfName.getText().toString().trim().length() == 0) {
					Utils.showToast(
							getActivity(),
							getString(R.string.enter)
									+ " "
									+ getString(R.string.setup_first_name));
				} else if (etPocLName.getText().toString().trim().length() == 0) {
					Utils.showToast(
							getActivity(),
							getString(R.string.enter)
									+ " "
									+ getString(R.string.setup_last_name));
				} else if (etPocPhone1.getText().toString().trim().length() == 0) {
					Utils.showToast(
							getActivity(),
							getString(R.string.enter)
									+ " "
									+ getString(R.string.mobilephone1));
					etPocPhone1.requestFocus();
				} else if (etPocEmail1.getText().toString().trim().length() == 0) {
					Utils.showToast(
							getActivity(),
							getString(R.string.enter)
									+ " "
									+ getString(R.string.emailaddress1));
					etPocEmail1.requestFocus();
				} else if (!spPocGender.getText().toString().trim()
						.equalsIgnoreCase(strGender[1])
						&& !spPocGender.getText().toString().trim()
								.equalsIgnoreCase(strGender[2])) {
					Utils.showToast(getActivity(), strGender[0]);
				} else if (etPocDob.getText().toString().trim().length() == 0) {
					Utils.showToast(
							getActivity(),
							getString(R.string.enter)
									+ " "
									+ getString(R.string.dob));
					etPocDob.requestFocus();
				} else if (getText(etUsername.getText().toString()).length() > 0
						&& getText(etPassword.getText().toString()).length() == 0) {
					Utils.showToast(getActivity(),
							getString(R.string.enter_password));
				} else if (getText(etUsername.getText().toString()).length() == 0
						&& getText(etPassword.getText().toString()).length() > 0) {
					Utils.showToast(getActivity(),
							getString(R.string.enter_username));
				} else {
					// Worked example with three contacts: at index 0, next makes index 1, saves
					// contact 0 from the form, shows contact 1, sets the counter to "2/3" and
					// shows back. At index 2, next makes index 3, which is not below 3, so the
					// else branch runs.
					index = index + 1;
					if (index < listOfPOC.size()) {
						savePOC(index - 1);
						setPOC(listOfPOC.get(index));
						tvCount.setText((index + 1) + "/" + listOfPOC.size());
						imgBack.setVisibility(View.VISIBLE);
					} else {
						// Next stays visible on the last contact until it is pressed once more.
						// This branch clamps index back and hides next without saving or changing
						// the form.
						index = listOfPOC.size() - 1;
						imgNext.setVisibility(View.GONE);
					}
				}
			}
		});

		imgBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (etPocfName.getText().toString().trim().length() == 0) {
					Utils.showToast(
							getActivity(),
							getString(R.string.enter)
									+ " "
									+ getString(R.string.setup_first_name));
				} else if (etPocLName.getText().toString().trim().length() == 0) {
					Utils.showToast(
							getActivity(),
							getString(R.string.enter)
									+ " "
									+ getString(R.string.setup_last_name));
				} else if (etPocPhone1.getText().toString().trim().length() == 0) {
					Utils.showToast(
							getActivity(),
							getString(R.string.enter)
									+ " "
									+ getString(R.string.mobilephone1));
					etPocPhone1.requestFocus();
				} else if (etPocEmail1.getText().toString().trim().length() == 0) {
					Utils.showToast(
							getActivity(),
							getString(R.string.enter)
									+ " "
									+ getString(R.string.emailaddress1));
					etPocEmail1.requestFocus();
				} else if (!spPocGender.getText().toString().trim()
						.equalsIgnoreCase(strGender[1])
						&& !spPocGender.getText().toString().trim()
								.equalsIgnoreCase(strGender[2])) {
					Utils.showToast(getActivity(), strGender[0]);
				} else if (etPocDob.getText().toString().trim().length() == 0) {
					Utils.showToast(
							getActivity(),
							getString(R.string.enter)
									+ " "
									+ getString(R.string.dob));
					etPocDob.requestFocus();
				} else if (getText(etUsername.getText().toString()).length() > 0
						&& getText(etPassword.getText().toString()).length() == 0) {
					Utils.showToast(getActivity(),
							getString(R.string.enter_password));
				} else if (getText(etUsername.getText().toString()).length() == 0
						&& getText(etPassword.getText().toString()).length() > 0) {
					Utils.showToast(getActivity(),
							getString(R.string.enter_username));
				} else {
					// Mirror of next: from index 1, back makes index 0, saves contact 1 from the
					// form and shows contact 0 as "1/3". From index 0 it drops to -1, is reset to
					// 0 and back is hidden.
					index = index - 1;
					if (index >= 0) {
						savePOC(index + 1);
						setPOC(listOfPOC.get(index));
						tvCount.setText((index + 1) + "/" + listOfPOC.size());
						imgNext.setVisibility(View.VISIBLE);
					} else {
						index = 0;
						imgBack.setVisibility(View.GONE);
					}
				}

			}
		});

		// Integer.valueOf throws NumberFormatException if Organization_Identifier is absent or not
		// a number. Without a map, the fragment leaves through popBackStack.
		if (organizationMap != null && organizationMap.size() > 0) {
			getPOC(Integer.valueOf(organizationMap
					.get("Organization_Identifier")));
			setOrganizationDetails(organizationMap);
		} else {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Fetches the school's roles and keeps the id of the first role named "Parent", compared
	 * ignoring case.
	 */
	private void getSchoolRoles() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + "role?school_id="
				+ pref.getSchoolId());
		new ParseController(getActivity(), HttpMethod.GET, map, true,
				getString(R.string.loading),
				new AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String str) {
						// isAdded skips the response if the fragment is no longer attached. Parse
						// errors are only logged, leaving parentRoleId at 0.
						if (isAdded()) {
							try {
								JSONArray jsonArray = new JSONArray(str);
								for (int i = 0; i < jsonArray.length(); i++) {
									if (jsonArray.getJSONObject(i)
											.get("Role_Name").toString()
											.equalsIgnoreCase("Parent")) {
										parentRoleId = Integer
												.parseInt(jsonArray
														.getJSONObject(i)
														.get("Role_Identifier")
														.toString());
										break;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailed(String str) {
						if (isAdded()) {
							displayErrorAlert(str);
						}
					}
				});
	}

	/**
	 * Resets the paging state before the request, so the counter reads "0/0" until contacts arrive
	 * and stays that way if none are returned.
	 */
	private void getPOC(int id) {
		listOfPOC.clear();
		index = 0;
		tvCount.setText(0 + "/" + 0);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL
				+ "organization_person?organization_id=" + id);

		new ParseController(getActivity(), HttpMethod.GET, map, true,
				getString(R.string.loading),
				new AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String str) {
						try {
							JSONArray jsonArray = new JSONArray(str);
							if (jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									JSONObject jo = jsonArray.getJSONObject(i);
									// getString throws if a key is absent, which ends the loop and
									// jumps to the catch below; contacts parsed before that stay
									// in listOfPOC but are not shown.
									map.put("First_Name",
											jo.getString("First_Name"));

									map.put("Middle_Name",
											jo.getString("Middle_Name"));
									map.put("Last_Name",
											jo.getString("Last_Name"));
									map.put("Mobile_Phone_Number_1",
											jo.getString("Mobile_Phone_Number_1"));
									map.put("Mobile_Phone_Number_2",
											jo.getString("Mobile_Phone_Number_2"));
									map.put("Mobile_Phone_Number_3",
											jo.getString("Mobile_Phone_Number_3"));
									map.put("Email_Address_1",
											jo.getString("Email_Address_1"));
									map.put("Email_Address_2",
											jo.getString("Email_Address_2"));
									map.put("Email_Address_3",
											jo.getString("Email_Address_3"));
									map.put("Gender", jo.getString("Gender"));
									// Dates are converted to the app's display form here and
									// converted back with Utils.sendDateToApi in sendPOC.
									map.put("Date_Of_Birth",
											Utils.getDateForAPP(jo.getString("Date_Of_Birth")));
									map.put("Status", jo.getString("Status"));
									map.put("Person_Identifier",
											jo.getString("Person_Identifier"));
									map.put("Organization_Contact_Person_Identifier",
											jo.getString("Organization_Contact_Person_Identifier"));
									map.put("User_Name",
											jo.getString("User_Name"));
									// The stored password is kept in the map so setPOC can show it
									// and sendPOC can send it back.
									map.put("Password", jo.getString("Password"));
									map.put("User_Identifier",
											jo.getString("User_Identifier"));

									listOfPOC.add(map);
								}

								// The first contact is shown and index stays 0, giving "1/n"; next
								// appears only when there is a second contact.
								if (listOfPOC.size() > 0) {
									setPOC(listOfPOC.get(0));
									tvCount.setText((index + 1) + "/"
											+ listOfPOC.size());
									if (listOfPOC.size() > 1) {
										imgNext.setVisibility(View.VISIBLE);
									}
								}
							}
						} catch (Exception e) {
							// A response that is not a JSON array, or a contact missing a field,
							// ends here, and the raw response text is passed to
							// displaySuccessAlert.
							e.printStackTrace();
							displaySuccessAlert(str);
						}
					}

					@Override
					public void onFailed(String str) {
						displayErrorAlert(str);
					}
				});

	}

	/**
	 * The status dropdown is set only when the stored value exactly matches an entry of strStatus.
	 * Otherwise it stays empty, and submit then asks for a status.
	 */
	private void setOrganizationDetails(HashMap<String, String> map) {
		etOrgName.setText(map.get("Organization_Name"));
		etOrgDesc.setText(getText(map.get("Organization_Details")));
		etOrgPhone1.setText(getText(map.get("Phone_Number_1")));
		etOrgPhone2.setText(getText(map.get("Phone_Number_2")));
		etOrgEmail1.setText(getText(map.get("Email_Address_1")));
		etOrgEmail2.setText(getText(map.get("Email_Address_2")));
		etOrgCert.setText(getText(map.get("Certificate_Of_Incorporation")));
		etOrgTax.setText(getText(map.get("Tax_Identification_Number")));
		etOrgWeb.setText(getText(map.get("Website")));
		etOrgAdd.setText(getText(map.get("Address_Line_1")));
		etOrgCity.setText(getText(map.get("City")));
		etOrgCountry.setText(getText(map.get("Country")));
		etOrgState.setText(getText(map.get("State_Provice_Region")));
		etOrgDistrict.setText(getText(map.get("District")));
		etOrgDigitalAdd.setText(getText(map.get("Digital_Address")));
		etOrgLocation.setText(getText(map.get("Location")));
		if (Arrays.asList(strStatus).contains(map.get("Organization_Status")))
			spOrgStatus.setText(getText(map.get("Organization_Status")));

	}

	/**
	 * Shows one contact in the shared form. Stored status and gender are applied only when they
	 * exactly match a resource entry; otherwise those dropdowns keep the previous contact's text.
	 * The phone code dropdowns are not touched.
	 */
	private void setPOC(HashMap<String, String> map) {
		etPocfName.setText(map.get("First_Name"));
		etPocMName.setText(getText(map.get("Middle_Name")));
		etPocLName.setText(getText(map.get("Last_Name")));
		etPocPhone1.setText(getText(map.get("Mobile_Phone_Number_1")));
		etPocPhone2.setText(getText(map.get("Mobile_Phone_Number_2")));
		etPocPhone3.setText(getText(map.get("Mobile_Phone_Number_3")));
		etPocEmail1.setText(getText(map.get("Email_Address_1")));
		etPocEmail2.setText(getText(map.get("Email_Address_2")));
		etPocEmail3.setText(getText(map.get("Email_Address_3")));
		etPocDob.setText(getText(map.get("Date_Of_Birth")));
		etUsername.setText(getText(map.get("User_Name")));
		etPassword.setText(getText(map.get("Password")));

		List<String> listOfStatus = Arrays.asList(strStatus);

		List<String> listOfGender = Arrays.asList(strGender);

		if (listOfStatus.contains(map.get("Status")))
			spPocStatus.setText(getText(map.get("Status")));

		if (listOfGender.contains(map.get("Gender")))
			spPocGender.setText(getText(map.get("Gender")));
	}

	/**
	 * Writes the form back into the contact map at the given position, changing that map in place.
	 * Callers pass the position the form was showing before index moved.
	 */
	private void savePOC(int index) {
		HashMap<String, String> map = listOfPOC.get(index);
		map.put("First_Name", etPocfName.getText().toString().trim());
		map.put("Middle_Name", etPocMName.getText().toString().trim());
		map.put("Last_Name", etPocLName.getText().toString().trim());
		
		// A number is prefixed only when the dropdown holds a known code: code "+44" with
		// "7700900123" gives "+447700900123". Otherwise the field text is stored alone.
		if (listofCountryCode.contains(spPocPhone1.getText()
				.toString())) {
			map.put("Mobile_Phone_Number_1",spPocPhone1.getText()
					.toString()
					+ etPocPhone1.getText().toString());
		} else {
			map.put("Mobile_Phone_Number_1",
					etPocPhone1.getText()
							.toString());
		}	
		
		// Blank optional phones and emails are stored as empty strings rather than keeping their
		// loaded values.
		if (etPocPhone2.getText().toString().trim().length() > 0) {
			if (listofCountryCode.contains(spPocPhone2.getText()
					.toString())) {
				map.put("Mobile_Phone_Number_2",
						spPocPhone2.getText()
								.toString()
								+ etPocPhone2.getText()
										.toString());
			} else {
				map.put("Mobile_Phone_Number_2",
						etPocPhone2.getText()
								.toString());
			}
		} else {
			map.put("Mobile_Phone_Number_2", "");
		}
		
		if (etPocPhone3.getText().toString().trim().length() > 0) {
			if (listofCountryCode.contains(spPocPhone3.getText()
					.toString())) {
				map.put("Mobile_Phone_Number_3",
						spPocPhone3.getText()
								.toString()
								+ etPocPhone3.getText()
										.toString());
			} else {
				map.put("Mobile_Phone_Number_3",
						etPocPhone3.getText()
								.toString());
			}
		} else {
			map.put("Mobile_Phone_Number_3", "");
		}
		map.put("Email_Address_1", etPocEmail1.getText().toString());

		if (etPocEmail2.getText().toString().trim().length() > 0) {
			map.put("Email_Address_2", etPocEmail2.getText()
					.toString());
		} else {
			map.put("Email_Address_2", "");
		}

		if (etPocEmail3.getText().toString().trim().length() > 0) {
			map.put("Email_Address_3", etPocEmail3.getText().toString());
		} else {
			map.put("Email_Address_3", "");
		}
		map.put("Status", spPocStatus.getText().toString().trim());
		map.put("Gender", spPocGender.getText().toString().trim());
		map.put("Date_Of_Birth", etPocDob.getText().toString().trim());

		// With a blank username, the stored User_Name and Password stay as loaded, so sendPOC
		// still sends user details for an account that already had a username.
		if (etUsername.getText().toString().trim().length() > 0) {
			map.put("User_Name", etUsername.getText().toString());
			map.put("Password", etPassword.getText().toString());
		}

		listOfPOC.set(index, map);
	}

	/**
	 * Builds the organization body from the form and the identifiers in organizationMap, then PUTs
	 * it to the organization endpoint.
	 */
	private void sendOrg() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Organization_Name", etOrgName.getText().toString()
					.trim());
			jsonObject.put("Organization_Details", etOrgDesc.getText()
					.toString().trim());
			// Same prefix rule as savePOC: the first phone gets the dropdown's dialling code only
			// if that text is in listofCountryCode.
			if (!listofCountryCode.contains(spOrgPhone.getText()
					.toString())) {
				jsonObject.put("Phone_Number_1", etOrgPhone1.getText()
						.toString().trim());
			} else {
				jsonObject.put("Phone_Number_1",
						spOrgPhone.getText().toString()
								+ etOrgPhone1.getText()
										.toString());
			}
			
			// When their fields are blank, the second phone and second email keys are left out of
			// the body entirely.
			if (etOrgPhone2.getText().toString().trim().length() > 0) {
				if (listofCountryCode.contains(spOrgPhone2
						.getText().toString())) {
					jsonObject.put("Phone_Number_2", spOrgPhone2
							.getText().toString()
							+ etOrgPhone2.getText()
									.toString());
				} else {
					jsonObject.put("Phone_Number_2",
							etOrgPhone2.getText()
									.toString());
				}
			}
			jsonObject.put("Email_Address_1", etOrgEmail1.getText().toString()
					.trim());

			if (etOrgEmail2.getText().toString().trim().length() > 0) {
				jsonObject.put("Email_Address_2", etOrgEmail2.getText()
						.toString().trim());
			}
			jsonObject.put("Certificate_Of_Incorporation", etOrgCert.getText()
					.toString().trim());
			jsonObject.put("Tax_Identification_Number", etOrgTax.getText()
					.toString().trim());
			jsonObject.put("Location", etOrgLocation.getText().toString()
					.trim());
			jsonObject.put("Website", etOrgWeb.getText().toString().trim());
			jsonObject.put("Organization_Status", spOrgStatus.getText()
					.toString());
			jsonObject.put("Updated_By", pref.getName());
			// pref.getSchoolId() and the two map identifiers are parsed with Integer.valueOf. A
			// non-numeric value throws, is caught below, and no request is sent.
			jsonObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
			jsonObject
					.put("Organization_Identifier", Integer
							.valueOf(organizationMap.get("Organization_Identifier")));
			jsonObject.put("Address_Identifier", Integer
					.valueOf(organizationMap.get("Address_Identifier")));
			// The address goes in a nested Organization_Address object, next to the
			// Address_Identifier taken from the original map.
			JSONObject addressObject = new JSONObject();
			addressObject.put("Address_Line_1", etOrgAdd.getText().toString()
					.trim());
			addressObject.put("City", etOrgCity.getText().toString().trim());
			addressObject
					.put("Country", etOrgCountry.getText().toString().trim());
			addressObject.put("State_Provice_Region", etOrgState.getText()
					.toString().trim());
			addressObject.put("District", etOrgDistrict.getText().toString()
					.trim());
			addressObject.put("Digital_Address", etOrgDigitalAdd.getText()
					.toString().trim());

			jsonObject.put("Organization_Address", addressObject);

			// ParseController is given the target under "url" and the JSON text under "body".
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("url", Constant.URL + "organization");
			map.put("body", jsonObject.toString());

			new ParseController(getActivity(), HttpMethod.PUT, map, true,
					getString(R.string.loading),
					new AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String str) {
							try {
								JSONObject jo = new JSONObject(str);
								// A response without a "message" key stops here, with no alert and
								// no contact saves.
								if (jo.has("message")) {
									displaySuccessAlert(str);
									if (listOfPOC.size() > 0) {
										// Captures edits to the contact still on screen, which
										// next and back have not saved, before every contact is
										// sent.
										savePOC(index);
										loopPOC();
									} else {
										getActivity().getSupportFragmentManager()
												.popBackStack();
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailed(String str) {
							displayErrorAlert(str);
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts one PUT per contact, all in one pass, without waiting for earlier requests to finish.
	 */
	private void loopPOC() {
		for (int i = 0; i < listOfPOC.size(); i++) {
			sendPOC(listOfPOC.get(i), i);
		}
	}

	/**
	 * count is the contact's position in listOfPOC and hides the count field. Person fields go
	 * under Person_Details, while the link identifiers and status sit at the top level of the
	 * body.
	 */
	private void sendPOC(HashMap<String, String> map, final int count) {
		try {

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Frist_Name", map.get("First_Name"));
			jsonObject.put("Middle_Name", map.get("Middle_Name"));
			jsonObject.put("Last_Name", map.get("Last_Name"));
			jsonObject.put("Mobile_Phone_Number_1",
					map.get("Mobile_Phone_Number_1"));
			jsonObject.put("Mobile_Phone_Number_2",
					map.get("Mobile_Phone_Number_2"));
			jsonObject.put("Mobile_Phone_Number_3",
					map.get("Mobile_Phone_Number_3"));
			jsonObject.put("Email_Address_1", map.get("Email_Address_1"));
			jsonObject.put("Email_Address_2", map.get("Email_Address_2"));
			jsonObject.put("Email_Address_3", map.get("Email_Address_3"));
			jsonObject.put("Gender", map.get("Gender"));
			jsonObject
					.put("Date_Of_Birth", Utils.sendDateToApi(map.get("Date_Of_Birth")));
			jsonObject.put("Updated_By", pref.getName());

			JSONObject jsonObjects = new JSONObject();
			jsonObjects.put("Organization_Identifier",
					Integer.valueOf(organizationMap.get("Organization_Identifier")));
			jsonObjects.put("Person_Identifier", map.get("Person_Identifier"));
			jsonObjects.put("Organization_Contact_Person_Identifier",
					map.get("Organization_Contact_Person_Identifier"));
			jsonObjects.put("Status", map.get("Status"));
			jsonObjects.put("Person_Details", jsonObject);

			// User details are attached only when the contact has a username, and the password
			// comes from the stored map.
			if (getText(map.get("User_Name")).length() > 0) {
				JSONObject object = new JSONObject();
				object.put("User_Name", map.get("User_Name"));
				object.put("Pssword", map.get("Password"));

				jsonObjects.put("User_Details", object);

				// Existing users are referenced by id, new ones get the parent role
				if (getText(map.get("User_Identifier")).trim().length() > 0) {
					jsonObjects.put("User_Identifier",
							map.get("User_Identifier"));
				} else {
					jsonObjects.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
					jsonObjects.put("Role_Identifier", parentRoleId);
				}
			}

			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("url", Constant.URL + "organization_person");
			hashMap.put("body", jsonObjects.toString());

			new ParseController(getActivity(), HttpMethod.PUT, hashMap, true,
					getString(R.string.loading),
					new AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String str) {
							// Only the response for the last list position shows the success alert
							// and leaves the screen. Success responses for the other contacts are
							// not acted on, while any failure shows an error alert.
							if (count == listOfPOC.size() - 1) {
								displaySuccessAlert(str);

								getActivity().getSupportFragmentManager()
										.popBackStack();
							}
						}

						@Override
						public void onFailed(String str) {
							displayErrorAlert(str);
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
