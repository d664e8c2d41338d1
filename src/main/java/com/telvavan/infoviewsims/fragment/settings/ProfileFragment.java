/*
 * Shows and edits the signed-in user's profile. Once the activity exists, it fetches the profile
 * with a GET that carries the stored user id and fills the form from the reply; if the request
 * fails, it falls back to the profile JSON kept in UserPreference. setProfile also keeps the
 * person id, role id, role name and current password in fields, because callWEBAPI sends them back
 * unchanged in the PUT body. The submit button validates the form, prefixes each phone number with
 * its chosen country code and sends the update, popping the back stack on success. Tapping the
 * password text opens ChangePassword, and its result under request code 102 replaces the stored
 * password that later submits send.
 */
package com.telvavan.infoviewsims.fragment.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.ChangePassword;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileFragment extends BaseFragment {
	private EditText etUsername;
	private EditText etFname, etMname, etLname, etDob;
	private EditText etMobileNo1, etMobileNo2, etMobileNo3, etPn;
	private Spinner spMobileNo1, spMobileNo2, spMobileNo3;
	private TextView tvRole;
	private TextView tvPassword;

	/**
	 * These keep their defaults (0 and null) until setProfile parses them, and callWEBAPI then
	 * echoes them to the server as they stand.
	 */
	private int personId, roleId;
	private String strCurrPassword, strRoleName;

	private UserPreference pref;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pref = new UserPreference(getActivity());
		Map<String, String> map = new HashMap<String, String>();
		// The request is described by a map whose "url" entry holds the address; the PUT in
		// callWEBAPI adds a "body" entry beside it.
		map.put("url", Constant.URL + "user/profile?user_id=" + pref.getUserId());
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String jsonStr) {
						setProfile(jsonStr);
					}

					@Override
					public void onFailed(String result) {
						// The last saved profile string stands in for the server reply. If that
						// string cannot be parsed either, setProfile catches the exception and the
						// form stays empty.
						setProfile(pref.getUserProfile());
					}
				});
	}

	public static ProfileFragment newInstance(Bundle args) {
		ProfileFragment fragment = new ProfileFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater manager, ViewGroup container, Bundle savedInstanceState) {
		View viewHierarchy = manager.inflate(R.layout.profile, null);
		initUI(viewHierarchy);
		return viewHierarchy;
	}

	private void initUI(View viewHierarchy) {
		etUsername = (EditText) viewHierarchy.findViewById(R.id.etusername);
		etFname = (EditText) viewHierarchy.findViewById(R.id.etfname);
		etMname = (EditText) viewHierarchy.findViewById(R.id.etmname);
		etLname = (EditText) viewHierarchy.findViewById(R.id.etlname);

		etDob = (EditText) viewHierarchy.findViewById(R.id.etdob);
		etPn = (EditText) viewHierarchy.findViewById(R.id.etpn);

		etMobileNo1 = (EditText) viewHierarchy.findViewById(R.id.etmobileno1);
		etMobileNo2 = (EditText) viewHierarchy.findViewById(R.id.etmobileno2);
		etMobileNo3 = (EditText) viewHierarchy.findViewById(R.id.etmobileno3);

		spMobileNo1 = (Spinner) viewHierarchy.findViewById(R.id.spmobileno1);
		spMobileNo2 = (Spinner) viewHierarchy.findViewById(R.id.spgmobileno1);
		spMobileNo3 = (Spinner) viewHierarchy.findViewById(R.id.spgmobileno2);

		// One adapter over listofCountryName serves all three spinners, so a spinner position is
		// used directly as the index into listofCountryCode in callWEBAPI.
		ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, listofCountryName);
		adapter.setDropDownViewResource(R.layout.spinner_item);
		spMobileNo1.setAdapter(adapter);
		spMobileNo2.setAdapter(adapter);
		spMobileNo3.setAdapter(adapter);

		tvRole = (TextView) viewHierarchy.findViewById(R.id.tvrole);

		tvPassword = (TextView) viewHierarchy.findViewById(R.id.tvpassword);
		tvPassword.setOnClickListener(clickListener);
		viewHierarchy.findViewById(R.id.btnsubmit).setOnClickListener(clickListener);

		viewHierarchy.findViewById(R.id.imgdob).setOnClickListener(mShowDatePickerDOB);

		setTitle(getString(R.string.myprofile));
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnsubmit:
				callWEBAPI();
				break;
			case R.id.tvpassword:
				showPasswordChangeDialog();
				break;
			}
		}
	};

	private View.OnClickListener mShowDatePickerDOB = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final DialogFragment newFragment = new PastDatePickerDialog();
			// The picker is given etDob to fill only when the tap came from the date icon, which
			// is the only view this listener is attached to.
			if (v.getId() == R.id.imgdob) {
				((PastDatePickerDialog) newFragment).setEditTextToDisplay(etDob);
			}
			newFragment.show(getChildFragmentManager(), null);
		}
	};

	/**
	 * The fields are checked in a fixed order: username in email form, first name, last name, then
	 * a valid date. Only the first failure is toasted, and the request is built only when all four
	 * pass. Middle name, phone numbers and preferred network may stay empty.
	 */
	private void callWEBAPI() {
		String strUsername = etUsername.getText().toString().trim();
		String strFname = etFname.getText().toString().trim();
		String strMname = etMname.getText().toString().trim();
		String strLname = etLname.getText().toString().trim();
		String strDob = etDob.getText().toString().trim();
		String strMobileNo1 = etMobileNo1.getText().toString().trim();
		String strMobileNo2 = etMobileNo2.getText().toString().trim();
		String strMobileNo3 = etMobileNo3.getText().toString().trim();
		String strPrefMobileNetwork = etPn.getText().toString().trim();

		if (!Utils.isValidEmail(strUsername)) {
			Utils.showToast(getActivity(), getString(R.string.valid_username));
		} else if (strFname.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.setup_first_name));
		} else if (strLname.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.setup_last_name));
		} else if (!Utils.chkUIDateIsValid(strDob)) {
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
		} else {
			try {
				// Position 0 counts as no country chosen, and an empty number stays empty rather
				// than becoming a bare code. For example, position 2 with "5551234" sends
				// listofCountryCode.get(2) followed by "5551234".
				if (spMobileNo1.getSelectedItemPosition() > 0 && strMobileNo1.length() > 0) {
					strMobileNo1 = listofCountryCode.get(spMobileNo1.getSelectedItemPosition()) + strMobileNo1;
				}

				if (spMobileNo2.getSelectedItemPosition() > 0 && strMobileNo2.length() > 0) {
					strMobileNo2 = listofCountryCode.get(spMobileNo2.getSelectedItemPosition()) + strMobileNo2;
				}

				if (spMobileNo3.getSelectedItemPosition() > 0 && strMobileNo3.length() > 0) {
					strMobileNo3 = listofCountryCode.get(spMobileNo3.getSelectedItemPosition()) + strMobileNo3;
				}

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("Person_Identifier", personId);
				jsonObject.put("Frist_Name", strFname);
				if (strMname.length() > 0) {
					jsonObject.put("Middle_Name", strMname);
				} else {
					jsonObject.put("Middle_Name", "");
				}
				jsonObject.put("Last_Name", strLname);
				jsonObject.put("Mobile_Phone_Number_1", strMobileNo1);
				jsonObject.put("Mobile_Phone_Number_2", strMobileNo2);
				jsonObject.put("Mobile_Phone_Number_3", strMobileNo3);
				// The date is converted from the on-screen format to the API format; setProfile
				// does the reverse with getFormatDateAPP.
				jsonObject.put("Date_Of_Birth", Utils.getFormatDateAPI(strDob));

				jsonObject.put("Mobile_Phone_Number_1", strMobileNo1);
				jsonObject.put("Mobile_Phone_Number_2", strMobileNo2);
				jsonObject.put("Mobile_Phone_Number_3", strMobileNo3);
				jsonObject.put("Role_Identifier", roleId);
				jsonObject.put("User_Identifier", pref.getUserId());
				jsonObject.put("User_Name", strUsername);
				// This is the password loaded by setProfile, or the one returned by the
				// change-password dialog, so the user is not asked to retype it here.
				jsonObject.put("Password", strCurrPassword);
				jsonObject.put("Status", 1);
				jsonObject.put("Preferred_Mobile_Network", strPrefMobileNetwork);
				jsonObject.put("Updated_By", pref.getName());
				Map<String, String> map = new HashMap<String, String>();
				map.put("url", Constant.URL + "user/profile");
				map.put("body", jsonObject.toString());
				new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading),
						new ParseController.AsyncTaskCompleteListener() {
							@Override
							public void onSuccess(String result) {
								try {
									JSONObject jsonObject = new JSONObject(result);
									// An update counts as done only when Message holds this exact
									// text. Any other reply, including one that is not JSON or has
									// no Message key, is toasted raw and the screen stays open.
									if (jsonObject.getString("Message").equals("User profile has been updated.")) {
										Utils.showToast(getActivity(), jsonObject.getString("Message"));
										// On success this leaves the profile screen by undoing the
										// transaction that opened it.
										getActivity().getSupportFragmentManager().popBackStack();
									} else {
										Utils.showToast(getActivity(), result);
									}
								} catch (Exception e) {
									Utils.showToast(getActivity(), result);
									e.printStackTrace();
								}

							}

							@Override
							public void onFailed(String result) {
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * All keys are read inside one try in a fixed order, so a missing key or a non-numeric id
	 * stops at that point. Fields set before the failure keep their new values and the rest keep
	 * their old ones. The two identifiers arrive as strings and go through Integer.parseInt, so
	 * "42" becomes 42.
	 */
	private void setProfile(String jsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			strCurrPassword = jsonObject.getString("Pssword");
			strRoleName = jsonObject.getString("Role_Name");
			personId = Integer.parseInt(jsonObject.getString("Person_Identifier"));
			roleId = Integer.parseInt(jsonObject.getString("Role_Identifier"));
			etUsername.setText(getText(jsonObject.getString("User_Name")));
			etFname.setText(getText(jsonObject.getString("First_Name")));
			etMname.setText(getText(jsonObject.getString("Middle_Name")));
			etLname.setText(getText(jsonObject.getString("Last_Name")));
			// The server date is turned into the on-screen format that chkUIDateIsValid and
			// getFormatDateAPI expect on submit.
			etDob.setText(Utils.getFormatDateAPP(jsonObject.getString("Date_Of_Birth")));
			tvRole.setText(getString(R.string.role) + ": " + strRoleName);
			etMobileNo1.setText(getText(jsonObject.getString("Mobile_Phone_Number_1")));
			etMobileNo2.setText(getText(jsonObject.getString("Mobile_Phone_Number_2")));
			etMobileNo3.setText(getText(jsonObject.getString("Mobile_Phone_Number_3")));
			etPn.setText(getText(jsonObject.getString("Preferred_Mobile_Network")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any fragment tagged "dialog" is removed in the same transaction that shows the new dialog.
	 * Because the transaction is added to the back stack, Back dismisses the dialog by reversing
	 * it.
	 */
	private void showPasswordChangeDialog() {
		FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
		Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		DialogFragment newFragment = ChangePassword.newInstance();
		Bundle bundle = new Bundle();
		// The current password reaches the dialog under "currpass", and setTargetFragment with 102
		// lets the dialog report back to onActivityResult below.
		bundle.putString("currpass", strCurrPassword);
		newFragment.setArguments(bundle);
		newFragment.setTargetFragment(this, 102);
		newFragment.show(ft, "changepassworddialog");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 102 matches the code passed to setTargetFragment. The "newpass" extra replaces
		// strCurrPassword so the next submit sends it, and an alert confirms the change.
		if (requestCode == 102) {
			strCurrPassword = data.getStringExtra("newpass");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.new_password);
			builder.setPositiveButton(getString(R.string.ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}
