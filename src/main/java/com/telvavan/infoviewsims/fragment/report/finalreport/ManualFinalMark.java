/*
 * Hosts two child fragments, one for entering manual final marks and one for reviewing them, and
 * shows one pane at a time according to two radio buttons. Switching to review needs a permission
 * and carries the entry pane's term, classroom and, when possible, subject across. The review
 * filters left behind are kept so the review screen is cleared only when they change. Which pane
 * was shown is saved when the view is destroyed and restored when the activity is created again.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.utils.Utils;

public class ManualFinalMark extends BaseFragment {

	private LinearLayout llEntry, llReview;
	private RadioButton rbEntry, rbReview;
	private ManualFinalMarksEntryFragment fragEntry;
	private FinalMarksReviewFragment fragReview;
	/**
	 * Both stay false until the view has been destroyed once, so a first display keeps the
	 * layout's default visibility.
	 */
	private boolean entry, review;	//checked state of entry and review, kept when the view is destroyed

	private UserPreference pref;
	/**
	 * Review term, classroom and subject as they were when the user last switched back to entry.
	 */
	private String reviewTermInd = "", reviewClassInd = "", reviewSubjInd = "";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (entry) {
			llEntry.setVisibility(View.VISIBLE);
			llReview.setVisibility(View.GONE);
		} else if (review) {
			llEntry.setVisibility(View.GONE);
			llReview.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.manualfinalmarkentry, container, false);
		setTitle(getString(R.string.manual_final_mark));

		rbEntry = (RadioButton)view.findViewById(R.id.rb1);
		rbReview = (RadioButton)view.findViewById(R.id.rb2);

		llEntry = (LinearLayout)view.findViewById(R.id.llentries);
		llReview = (LinearLayout)view.findViewById(R.id.llreview);

		fragEntry = (ManualFinalMarksEntryFragment)getChildFragmentManager()
				.findFragmentById(R.id.fragentry);
		fragReview = (FinalMarksReviewFragment)getChildFragmentManager()
				.findFragmentById(R.id.fragreview);

		pref = new UserPreference(getActivity());

		rbEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rbEntry.isChecked()) {

					// Remembers the review filters at the moment of leaving, so a later return to
					// review can tell whether they changed.
					reviewClassInd = fragReview.spClassroom.getText().toString();
					reviewTermInd = fragReview.spSchoolTerm.getText().toString();
					reviewSubjInd = fragReview.spSubject.getText().toString();

					llEntry.setVisibility(View.VISIBLE);
					llReview.setVisibility(View.GONE);
				}
			}
		});

		rbReview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the review permission the click is undone by checking entry again and
				// showing a toast.
				if (pref.getPERMISSION_MANUALFINALMARKREVIEW()) {
					if (rbReview.isChecked()) {

						String termInd = fragEntry.spSchoolTerm.getText().toString();
						String classInd = fragEntry.spClassroom.getText().toString();
						String subjInd = fragEntry.spSubject.getText().toString();

						fragReview.spSchoolTerm.setText(termInd);
						fragReview.spClassroom.setText(classInd);

						// Clears review data when term or classroom differ from the remembered
						// values, e.g. entry "Term 1" and remembered "Term 2"; with both equal, it
						// clears only if a non-blank subject differs. The first switch compares
						// against "" and so clears whenever a term is set.
						if (!termInd.equalsIgnoreCase(reviewTermInd) || !classInd.equalsIgnoreCase(reviewClassInd)) {
							fragReview.clearScreen();
						} else if (subjInd.trim().length() > 0 && !subjInd.equalsIgnoreCase(reviewSubjInd))
							fragReview.clearScreen();

						// The subject is copied only when it is one of the entry pane's courses;
						// otherwise review keeps its own subject text.
						if (fragEntry.listCourse.contains(subjInd))
							fragReview.spSubject.setText(subjInd);

						llEntry.setVisibility(View.GONE);
						llReview.setVisibility(View.VISIBLE);
					}
				} else {
					rbEntry.setChecked(true);
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				}
			}
		});
		return view;
	}

	private void guideReportToggle() {
		GuidedReportToggle fragment = (GuidedReportToggle)getChildFragmentManager()
				.findFragmentById(R.id.guideFrag);
		fragment.UItitle = getString(R.string.manual_final_mark);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Runs after super.onDestroyView(); rbEntry and rbReview still point to the old views
		// here, so their checked states can be saved.
		entry = rbEntry.isChecked();
		review = rbReview.isChecked();
	}
}
