/*
 * Shows an employee setup screen with Staff and Teacher tabs over two panels. Tapping a tab shows
 * its panel, hides the other, and hides the prompt text. It also gives the tapped tab the pressed
 * background with white text and resets the other tab to the plain frame with black text.
 * newInstance passes its bundle to the fragment as arguments.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;

public class EmployeeSetupFragment extends BaseFragment{
	private LinearLayout llteacher,llstaff;
	private UserPreference pref;
	public EmployeeSetupFragment() {
	}

	public static EmployeeSetupFragment newInstance(Bundle bundle) {
		EmployeeSetupFragment employeesetupfragment = new EmployeeSetupFragment();
		employeesetupfragment.setArguments(bundle);
		return employeesetupfragment;
	}

	/**
	 * Both panels and the prompt start as the layout defines them, and only a tab tap changes
	 * them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		pref = new UserPreference(getActivity());
		View v = inflater.inflate(R.layout.fragment_employee_setup, container, false);
		setTitle(getString(R.string.btnemployeeSetup));
		llteacher=v.findViewById(R.id.llteacher_setup);
		llstaff=v.findViewById(R.id.llstaff_setup);
		final TextView tvQ=v.findViewById(R.id.tvquestion);
		final TextView tvStaff=v.findViewById(R.id.tvstaff);
		final TextView tvTeacher=v.findViewById(R.id.tvteacher);

		tvStaff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				llstaff.setVisibility(View.VISIBLE);
				llteacher.setVisibility(View.GONE);
				tvStaff.setBackground(getResources().getDrawable(R.drawable.bg_back_pressed));
				tvStaff.setTextColor(getResources().getColor(R.color.whitecolor));
				tvTeacher.setBackground(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
				tvTeacher.setTextColor(getResources().getColor(R.color.black));
				tvQ.setVisibility(View.GONE);

			}
		});
		// Mirrors the Staff handler with the roles swapped, so each tap leaves exactly one panel
		// visible.
		tvTeacher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				llteacher.setVisibility(View.VISIBLE);
				llstaff.setVisibility(View.GONE);
				tvQ.setVisibility(View.GONE);
				tvTeacher.setBackground(getResources().getDrawable(R.drawable.bg_back_pressed));
				tvTeacher.setTextColor(getResources().getColor(R.color.whitecolor));
				tvStaff.setBackground(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
				tvStaff.setTextColor(getResources().getColor(R.color.black));

			}
		});
		return v;
	}


}
