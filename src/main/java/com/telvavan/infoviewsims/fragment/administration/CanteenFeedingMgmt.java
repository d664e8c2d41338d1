package com.telvavan.infoviewsims.fragment.administration;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.student.ReviewStudentDailyActivity;
import com.telvavan.infoviewsims.fragment.student.StudentDailyActivity;
import com.telvavan.infoviewsims.utils.Utils;

/**
 * Canteen feeding menu. Feeding is recorded as a student daily activity: the daily activity
 * screens and the daily activity summary switch to their canteen mode when they get a "title"
 * argument (any value), which preselects the meal-related activity and hides its picker. This
 * menu opens them that way, and also opens the weekly canteen menu setup and review.
 */
public class CanteenFeedingMgmt extends BaseFragment {

	private UserPreference pref;

	private View view;

	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			BaseFragment fragment = null;
			// Puts the daily activity screens into canteen mode.
			Bundle bundle = new Bundle();
			bundle.putString("title", "Canteen");

			switch (v.getId()) {
				case R.id.btnrecordcanteen:
					fragment = new StudentDailyActivity();
					fragment.setArguments(bundle);
					break;

				case R.id.btnreviewcanteen:
					fragment = new ReviewStudentDailyActivity();
					fragment.setArguments(bundle);
					break;

				case R.id.btncanteensummary:
					fragment = new SchoolDailyActivitySummary();
					fragment.setArguments(bundle);
					break;

				case R.id.btnschoolcanteen:
					if (pref.getPERMISSION_SCHOOLCANTEEN()) {
						fragment = new SchoolCanteenFragment();
					} else {
						Utils.showToast(getActivity(), getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnschoolcanteenreview:
					if (pref.getPERMISSION_SCHOOLCANTEENREIVEW()) {
						fragment = new SchoolCanteenReviewFragment();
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
		if (setView(view) != null)
			return view;

		view = inflater.inflate(R.layout.canteenfeedingmgmt, container, false);
		view.setBackgroundColor(Color.WHITE);
		pref = new UserPreference(getActivity());

		view.findViewById(R.id.btnrecordcanteen).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnreviewcanteen).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btncanteensummary).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnschoolcanteen).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnschoolcanteenreview).setOnClickListener(btnClickListener);

		setTitle(getString(R.string.canteen_feeding));

		view.findViewById(R.id.btnschoolcanteen).setVisibility(
				pref.getPERMISSION_SCHOOLCANTEEN() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnschoolcanteenreview).setVisibility(
				pref.getPERMISSION_SCHOOLCANTEENREIVEW() ? View.VISIBLE : View.GONE);

		return view;
	}
}
