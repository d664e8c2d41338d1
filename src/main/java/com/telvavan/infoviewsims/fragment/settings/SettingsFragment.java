/*
 * Builds the settings dashboard: buttons whose visibility and handlers depend on permission flags
 * in UserPreference, two toggles that write cache and auto-sync choices back to those preferences,
 * and an identification card image loaded from the server. Most buttons pick a fragment in
 * btnClickListener and hand it to mCommitCallback. The edit icon opens the staff or teacher update
 * screen pre-filled from Employee.masterListofEmployee, and the support and privacy buttons open
 * web pages outside the app. getEmployeeID requests the teacher or staff profile, and the matching
 * setter shows the card image and makes it tappable for a preview.
 */
package com.telvavan.infoviewsims.fragment.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.teacher.UpdateStaff;
import com.telvavan.infoviewsims.fragment.teacher.UpdateTeacher;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment {

	private ToggleButton tbCacheData;
	private ToggleButton tbAutoSyncToServer;
	private UserPreference pref;
	private ImageView imgID;
	private ImageView imgEdit;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public static SettingsFragment newInstance(Bundle args) {
		SettingsFragment fragment = new SettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater manager, ViewGroup container, Bundle savedInstanceState) {
		View viewHierarchy = manager.inflate(R.layout.settings, container, false);
		// pref must exist before initUI and getEmployeeID, because both read permissions and
		// identifiers from it.
		pref = new UserPreference(getActivity());
		initUI(viewHierarchy);
		getEmployeeID();
		return viewHierarchy;
	}

	private void initUI(View v) {
		imgID = (ImageView) v.findViewById(R.id.imgpic);
		imgEdit = (ImageView) v.findViewById(R.id.imgedit);

		v.findViewById(R.id.btnmyprofile).setOnClickListener(btnClickListener);
		v.findViewById(R.id.btnmyactivity).setVisibility(View.GONE);
		v.findViewById(R.id.btnprivacypolicty).setOnClickListener(btnClickListener);
		v.findViewById(R.id.btnonlinesupport).setOnClickListener(btnClickListener);
		v.findViewById(R.id.myperformance).setOnClickListener(btnClickListener);
		v.findViewById(R.id.mymessages).setOnClickListener(btnClickListener);
		v.findViewById(R.id.mypayslip).setOnClickListener(btnClickListener);
		v.findViewById(R.id.myattendance).setOnClickListener(btnClickListener);
		v.findViewById(R.id.imgedit).setOnClickListener(btnClickListener);
		tbCacheData = (ToggleButton) v.findViewById(R.id.tbcachedata);
		tbAutoSyncToServer = (ToggleButton) v.findViewById(R.id.tbautosynctoserver);
		// A click stores the toggle's checked state only when the local data cache permission is
		// granted; otherwise an alert is shown and the preference is not written.
		tbCacheData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pref.getPERMISSION_LOCALDATACACHE()) {
					ToggleButton button = (ToggleButton) v;
					pref.setCacheDataAllow(button.isChecked());
				} else {
					Utils.showAlert(getActivity(), "Permission", getString(R.string.permissionmsg));
				}
			}
		});

		tbAutoSyncToServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This works like the cache toggle above but is gated by the auto-sync permission
				// and writes the auto-sync preference.
				if (pref.getPERMISSION_AUTOSYNCTOSERVER()) {
					ToggleButton button = (ToggleButton) v;
					pref.setAutoSyncAllow(button.isChecked());
				} else {
					Utils.showAlert(getActivity(), "Permission", getString(R.string.permissionmsg));
				}
			}
		});

		tbCacheData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					pref.setAutoSyncAllow(true);
				} else {
					pref.setAutoSyncAllow(false);
				}
			}
		});
		// Every checked change is logged. When the cache permission is granted, the state is
		// mirrored into the cache preference, so changes made in code are saved as well as those
		// made by a click.
		tbCacheData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d("ischecked", "" + isChecked);
				if (!pref.getPERMISSION_LOCALDATACACHE())
					return;
				if (isChecked) {
					pref.setCacheDataAllow(true);
				} else {
					pref.setCacheDataAllow(false);
				}
			}

		});

		setTitle(getString(R.string.sims_dashboard_settings));

		// The profile button is always hidden here, and each remaining entry is shown only when
		// its own permission flag is true.
		v.findViewById(R.id.btnmyprofile).setVisibility(View.GONE);
		v.findViewById(R.id.myperformance).setVisibility(
				pref.getPERMISSION_MYACTIVITY() == true ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.mymessages).setVisibility(pref.getPERMISSION_MYMESSAGES() == true ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.mypayslip).setVisibility(pref.getPERMISSION_MYPAYSLIP() == true ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.myattendance).setVisibility(
				pref.getPERMISSION_MYATTENDANCE() == true ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.imgedit).setVisibility(pref.getPERMISSION_EMPLOYEESETUP() == true ? View.VISIBLE : View.GONE);
	}

	/**
	 * Cases that open a screen only set fragment, and the shared check at the end commits it; a
	 * denied permission leaves it null, so only the toast happens. The edit icon and the two link
	 * buttons act directly instead.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			BaseFragment fragment = null;
			switch (v.getId()) {
			case R.id.btnmyprofile:
				if (pref.getPERMISSION_MYPROFILE())
					fragment = new ProfileFragment();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.myperformance:
				if (pref.getPERMISSION_MYACTIVITY())
					fragment = new MyPerformanceFragment();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.btnmyactivity:
				if (pref.getPERMISSION_MYACTIVITY())
					fragment = new UsageReportFragment();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.mymessages:
				if (pref.getPERMISSION_MYMESSAGES())
					fragment = new MyMessages();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.imgedit:

				if (pref.getPERMISSION_MYPROFILE()) {

					// The role string in pref, compared without regard to case, decides which
					// identifier column locates the user in Employee.masterListofEmployee.
					if (pref.getTeacherStaff().equalsIgnoreCase("Staff")) {

						int index = Utils.isFoundIndex(pref.getTeacherStaffIdentifier(), Employee.masterListofEmployee,
								"Staff_Identifier");

						// The row is copied into a new map, so adding "Update_By_Employee" leaves
						// the shared master list unchanged.
						HashMap<String, String> map = new HashMap<String, String>(Employee.masterListofEmployee.get(index));
						map.put("Update_By_Employee", "true");
						UpdateStaff staff = new UpdateStaff();
						staff.map = map;
						mCommitCallback.onFragmentCommit(staff, true);

					} else if (pref.getTeacherStaff().equalsIgnoreCase("Teacher")) {
						int index = Utils.isFoundIndex(pref.getTeacherStaffIdentifier(), Employee.masterListofEmployee,
								"Teacher_Identifier");
						HashMap<String, String> map = new HashMap<String, String>(Employee.masterListofEmployee.get(index));
						map.put("Update_By_Employee", "true");
						UpdateTeacher teacher = new UpdateTeacher();
						teacher.map = map;
						mCommitCallback.onFragmentCommit(teacher, true);
					} else {
						// A role that is neither Staff nor Teacher has no update screen, so the
						// edit icon is hidden after the first tap.
						imgEdit.setVisibility(View.GONE);
					}

				} else {
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				}
				break;

			case R.id.mypayslip:
				if (pref.getPERMISSION_MYPAYSLIP())
					fragment = new MyPayslip();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.myattendance:
				if (pref.getPERMISSION_MYATTENDANCE())
					fragment = new MyAttendance();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.btnonlinesupport:
				// ACTION_VIEW hands the address to whatever app handles web links, and this
				// fragment stays where it is.
				Intent onlinesupport= new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/forms/online-support"));
				startActivity(onlinesupport);
				break;
			case R.id.btnprivacypolicty:
				Intent i= new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/documents/privacy-policy"));
				startActivity(i);
				break;
			case R.id.btnsynctoserver:
				if (pref.getPERMISSION_SYNCTOSERVER()) {
					ArrayList<String> list = new ArrayList<String>();
				} else {
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				}
				break;

			}
			if (fragment != null) {
				mCommitCallback.onFragmentCommit(fragment, true);
			}
		}
	};

	/**
	 * Teachers are fetched by teacher id alone, and any other role by staff id plus school id. The
	 * role is checked again in onSuccess to choose the matching parser.
	 */
	private void getEmployeeID() {
		Map<String, String> map = new HashMap<String, String>();
		String url = Constant.URL;
		if (pref.getTeacherStaff().equalsIgnoreCase("Teacher"))
			url += "teacher/profile?teacher_id=" + pref.getTeacherStaffIdentifier();
		else
			url += "staff?staff_id=" + pref.getTeacherStaffIdentifier() + "&school_id=" + pref.getSchoolId();

		map.put("url", url);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "",
				new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String jsonStr) {
				if (pref.getTeacherStaff().equalsIgnoreCase("Teacher"))
					setTeacherID(jsonStr);
				else
					setStaffID(jsonStr);
			}

			@Override
			public void onFailed(String result) {
			}
		});
	}

	/**
	 * Only the card image URL is read. When it is blank after trimming, no image is loaded but the
	 * preview click is still attached; if the key is missing, the exception is caught and neither
	 * is set.
	 */
	private void setStaffID(String result) {
		try {
			
			final String imageUrl = new JSONObject(result).getString("Identification_Card_Image_S3_URL");
			
			if (getText(imageUrl).trim().length() > 0) {
				Glide.with(getActivity()).load(imageUrl).fitCenter().into(imgID);
			}
			
			imgID.setOnClickListener(view -> Utils.previewEmployeeIDCard(getActivity(), imageUrl));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same steps as setStaffID, except that teacher images are scaled with centerCrop instead of
	 * fitCenter.
	 */
	private void setTeacherID(String result) {
		try {
			final String imageUrl = new JSONObject(result).getString("Identification_Card_Image_S3_URL");
			
			if (getText(imageUrl).trim().length() > 0) {
				Glide.with(getActivity()).load(imageUrl).centerCrop().into(imgID);
			}
			
			imgID.setOnClickListener(view -> Utils.previewEmployeeIDCard(getActivity(), imageUrl));
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
}
