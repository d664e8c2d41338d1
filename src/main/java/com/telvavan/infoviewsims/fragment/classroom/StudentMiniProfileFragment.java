/*
 * Shows a white mini-profile screen with a find-student button. A click opens FindStudentFragment
 * through mCommitCallback only when the stored new-classroom-setup permission is set, and
 * otherwise shows a permission toast.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.utils.Utils;

public class StudentMiniProfileFragment extends BaseFragment {

	private UserPreference pref;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;

		view = inflater.inflate(R.layout.studentminiprofile, container, false);
		view.setBackgroundColor(Color.WHITE);
		initUI(view);
		// pref is read only inside the click listener, so creating it after initUI still sets it
		// before any click can reach the listener.
		pref = new UserPreference(getActivity());
		return view;
	}

	public static StudentMiniProfileFragment newInstance(Bundle bundle) {
		StudentMiniProfileFragment fragment = new StudentMiniProfileFragment();

		fragment.setArguments(bundle);
		return fragment;
	}

	private void initUI(View v) {

		v.findViewById(R.id.btnfindstudent).setOnClickListener(btnClickListener);
		setTitle(getString(R.string.studentminiprofile));

	}

	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FindStudentFragment fragment = null;

			if (v.getId() == R.id.btnfindstudent) {
				if (pref.getPERMISSION_NEWCLASSROOMSETUP()) {
					fragment = new FindStudentFragment();
				} else {
					Utils.showToast(getActivity(),
							getString(R.string.permissionmsg));
				}
			}
			// fragment stays null when the permission is missing, so nothing is committed.
			if (fragment != null)
				mCommitCallback.onFragmentCommit(fragment, true);
		}

	};

}
