/*
 * Menu screen for the account screens. One shared listener switches on the button id, checks the
 * matching UserPreference flag again and commits the chosen fragment through mCommitCallback, or
 * shows a permission toast. initUI attaches that listener and hides each button whose flag is
 * false. The inflated view is kept in a field so that a later onCreateView can return it without
 * rebuilding.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.utils.Utils;

/**
 * User accounts menu. Groups the screens that create and review login accounts: guardian (GBook)
 * accounts and their status, staff/teacher logins and their status, and another user's profile or
 * password. Each button is shown only when the matching UserPreference permission flag is true,
 * the same flags the task search uses for these screens.
 */
public class UserAccounts extends BaseFragment {

	private UserPreference pref;

	/**
	 * Holds the inflated menu so onCreateView can hand back the same view instead of inflating it
	 * again.
	 */
	private View view;

	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Stays null when the flag is false or the id matches no case, so nothing is
			// committed.
			BaseFragment fragment = null;

			switch (v.getId()) {
				case R.id.btngbookaccount:
					if (pref.getPERMISSION_GBOOKACCOUNT()) {
						fragment = new GBookAccountFragment();
					} else {
						Utils.showToast(getActivity(), getString(R.string.permissionmsg));
					}
					break;

				case R.id.btngbookaccountstatus:
					if (pref.getPERMISSION_GBOOKSTATUSREVIEW()) {
						fragment = new GBookAccountStatus();
					} else {
						Utils.showToast(getActivity(), getString(R.string.permissionmsg));
					}
					break;

				case R.id.btncreatestaffteacherlogin:
					if (pref.getPERMISSION_CREATESTAFFTEACHERLOGIN()) {
						fragment = new CreateStaffTeacherLogin();
					} else {
						Utils.showToast(getActivity(), getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnemployeeaccountstatus:
					// Employee account status is gated by the general administration flag.
					if (pref.getPERMISSION_ADMINISTRATION()) {
						fragment = new EmployeeAccountStatus();
					} else {
						Utils.showToast(getActivity(), getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnresetotheruser:
					if (pref.getPERMISSION_UPDATEOTHERUSERPROFILE()) {
						fragment = new ResetOtherUserFragment();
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// When setView returns non-null, the stored view is returned and the inflation, preference
		// and listener setup below is skipped.
		if (setView(view) != null)
			return view;

		view = inflater.inflate(R.layout.useraccounts, container, false);
		// The background is set in code, on top of whatever the layout declares.
		view.setBackgroundColor(Color.WHITE);
		pref = new UserPreference(getActivity());

		initUI(view);

		return view;
	}

	private void initUI(View view) {
		view.findViewById(R.id.btngbookaccount).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btngbookaccountstatus).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btncreatestaffteacherlogin).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnemployeeaccountstatus).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnresetotheruser).setOnClickListener(btnClickListener);

		// The title is set here, so a view returned early by onCreateView does not set it again.
		setTitle(getString(R.string.user_Accounts));

		// The same five flags control both visibility here and the check in the listener, so a
		// hidden button and a refused tap always agree.
		view.findViewById(R.id.btngbookaccount).setVisibility(
				pref.getPERMISSION_GBOOKACCOUNT() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btngbookaccountstatus).setVisibility(
				pref.getPERMISSION_GBOOKSTATUSREVIEW() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btncreatestaffteacherlogin).setVisibility(
				pref.getPERMISSION_CREATESTAFFTEACHERLOGIN() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnemployeeaccountstatus).setVisibility(
				pref.getPERMISSION_ADMINISTRATION() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnresetotheruser).setVisibility(
				pref.getPERMISSION_UPDATEOTHERUSERPROFILE() ? View.VISIBLE : View.GONE);
	}
}
