/*
 * Shows a menu of final-report tasks and, when the fragment is created, a yes/no dialog that
 * offers a guided flow instead. Most buttons in the inflated layout are shown or hidden by a
 * permission flag read from UserPreference. All clicks go through one shared listener, which maps
 * the button id to a new fragment, checks the same flag again and passes the fragment to
 * mCommitCallback, or shows a toast if the flag is off. The pref field is set in onCreateView, so
 * the listener relies on that method having run before any click arrives.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.classroom.StudentFinalReportReview;
import com.telvavan.infoviewsims.fragment.creachenursery.ClassDevelopAssessmentFragment;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.utils.Utils;

public class FinalReportManagement extends BaseFragment{

	/**
	 * One listener serves every menu button, and it switches on the clicked view's id. Each case
	 * checks its permission again even though onCreateView already hid buttons whose flag is off,
	 * so a denied click still ends in a toast rather than a navigation.
	 */
	private OnClickListener btnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Stays null when the id is not matched or the permission is denied, and a null value
			// means nothing is committed at the end.
			BaseFragment frag = null;
			switch (v.getId()) {
			case R.id.btnmanualfinalmarkentry:
				if(pref.getPERMISSION_MANUALFINALMARKENTRY())
					frag = new ManualFinalMark();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.btnfinalmarksreview:
				if(pref.getPERMISSION_MANUALFINALMARKREVIEW())
					frag = new FinalMarksReviewFragment();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.btnstudentfinalreportsreview:
				if(pref.getPERMISSION_STUDENTFINALMARKREVIEW())
					frag = new StudentFinalReportReview();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.btnautogeneratefinalreport:
				if(pref.getPERMISSION_GENERATEFINALREPORT())
					frag = new GenerateReportFragment();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.btnclassdevelopmentassessment:
				if(pref.getPERMISSION_CHILDDEVELOPMENTASSESSMENT())
					frag = new ClassDevelopAssessmentFragment();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.btnviewfinalreport:
				if(pref.getPERMISSION_VIEWFINALREPORT())
				{
					// classId is a static field shared by all ViewFinalReportFragment instances,
					// so it is reset here before the new instance is built; without this, a value
					// left from an earlier use would still be set when the screen opens.
					ViewFinalReportFragment.classId = null;
					frag = new ViewFinalReportFragment();
				}
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
				
			case R.id.btnstudentpromotion:
				if(pref.getPERMISSION_STUDENTPROMOTION())
					frag = new StudentPromotionFragment();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.btnsendfinalreport:
				if(pref.getPERMISSION_SENDFINALREPORT())
					frag = new SendFinalReportFragment();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.btnfinalreportgpa:
				if(pref.getPERMISSION_FINALREPORTGPA())
					frag = new FinalReportGPA();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.btnfinalreportcheck:
				if(pref.getPERMISSION_FINALREPORTQUALITYCHECK())
					frag = new ManualFinalReportCheck();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.btnfinalreportbroadsheet:
				if(pref.getPERMISSION_FINALREPORTBROADSHEET())
					frag = new FinalReportBroadSheet();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.btnfinalreportsubjectcomment:
				if(pref.getPERMISSION_FINALREPORTSUBJECTCOMMENT())
					frag = new FinalReportSubjectComment();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.btnfinalreportsubjectposition:
				if(pref.getPERMISSION_FINALREPORTSUBJECTPOSITION())
					frag = new FinalReportSubjectPosition();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.btnfinalreportstatus:
				if(pref.getPERMISSION_FINALREPORTSTATUS())
					frag = new FinalReportStatus();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			case R.id.btnexportannualfinalreport:
				if(pref.getPERMISSION_EXPORTANNUALREPORTPDF())
					frag = new ExportAnnualFinalReport();
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				break;
			// Any other id leaves frag null, so clicks from views not listed above do nothing.
			default:
				break;
			}
			// Only a recognised button with its permission granted reaches this call.
			if(frag!=null)
				mCommitCallback.onFragmentCommit(frag, true);
		}
	};

	/**
	 * Assigned in onCreateView and null before it; the click listener reads it on every click.
	 */
	UserPreference pref;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every onCreate, including when the fragment is recreated, so the guide prompt
		// can appear again each time this screen is rebuilt.
		guideReportQuestion();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.finalreportmanagement, container, false);
		
		// A fresh UserPreference is built on each view creation, so flags are read again whenever
		// the view is recreated.
		pref = new UserPreference(getActivity());
		
		// All fifteen buttons share btnClickListener; whether a button can be clicked at all
		// depends on the visibility settings below.
		view.findViewById(R.id.btnmanualfinalmarkentry).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnfinalmarksreview).setOnClickListener(btnClickListener);  
		view.findViewById(R.id.btnstudentfinalreportsreview).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnautogeneratefinalreport).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnclassdevelopmentassessment).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnviewfinalreport).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnstudentpromotion).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnsendfinalreport).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnfinalreportstatus).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnfinalreportgpa).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnfinalreportcheck).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnfinalreportbroadsheet).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnfinalreportsubjectcomment).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnfinalreportsubjectposition).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnexportannualfinalreport).setOnClickListener(btnClickListener);
		
		setTitle(getString(R.string.final_report));

		// GONE removes a button from the layout entirely, so a user without a flag sees no gap
		// where that button would be.
		view.findViewById(R.id.btnmanualfinalmarkentry).setVisibility(pref.getPERMISSION_MANUALFINALMARKENTRY() ? View.VISIBLE : View.GONE);
		// Unlike the other buttons, this one is hidden whatever
		// getPERMISSION_MANUALFINALMARKREVIEW returns, so its listener case is not reached through
		// this view.
		view.findViewById(R.id.btnfinalmarksreview).setVisibility(View.GONE);  
		view.findViewById(R.id.btnstudentfinalreportsreview).setVisibility(pref.getPERMISSION_STUDENTFINALMARKREVIEW() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnautogeneratefinalreport).setVisibility(pref.getPERMISSION_GENERATEFINALREPORT() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnclassdevelopmentassessment).setVisibility(pref.getPERMISSION_CHILDDEVELOPMENTASSESSMENT() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnviewfinalreport).setVisibility(pref.getPERMISSION_VIEWFINALREPORT() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnsendfinalreport).setVisibility(pref.getPERMISSION_SENDFINALREPORT() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnfinalreportstatus).setVisibility(pref.getPERMISSION_FINALREPORTSTATUS() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnfinalreportgpa).setVisibility(pref.getPERMISSION_FINALREPORTGPA() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnstudentpromotion).setVisibility(pref.getPERMISSION_STUDENTPROMOTION() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnfinalreportcheck).setVisibility(pref.getPERMISSION_FINALREPORTQUALITYCHECK() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnfinalreportbroadsheet).setVisibility(pref.getPERMISSION_FINALREPORTBROADSHEET() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnfinalreportsubjectcomment).setVisibility(pref.getPERMISSION_FINALREPORTSUBJECTCOMMENT() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnfinalreportsubjectposition).setVisibility(pref.getPERMISSION_FINALREPORTSUBJECTPOSITION() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnexportannualfinalreport).setVisibility(pref.getPERMISSION_EXPORTANNUALREPORTPDF() ? View.VISIBLE : View.GONE);
		
		// Runs after the buttons are set up; it depends on the layout holding a child fragment
		// under guideFrag.
		guideReportToggle();
		
		return view;
	}
	
	/**
	 * Looks up the embedded child fragment and casts it to GuidedReportToggle; a missing fragment
	 * gives a NullPointerException and a fragment of another type a ClassCastException.
	 */
	private void guideReportToggle(){
		((GuidedReportToggle) getChildFragmentManager().findFragmentById(R.id.guideFrag)).UItitle = "Final Report Mgmt";
	}
	
	private void guideReportQuestion(){
		// Final so the button listeners below can close this same dialog.
		final Dialog dialog = new Dialog(getActivity());
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		// Android requires window features to be requested before content is set, so this must
		// stay ahead of setContentView or the call throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		// Inflated with no parent; setContentView then makes the dialog's window its container.
		View view = inflater.inflate(com.telvavan.infoviewsims.R.layout.user_warning_prompt, null,false);
		
		dialog.setContentView(view);
		
		TextView tvmsg = (TextView) view.findViewById(R.id.tvmsg);
		Button btnNeg = (Button) view.findViewById(R.id.btnneg);
		Button btnPos = (Button) view.findViewById(R.id.btnpos);
		Button btnHeader = (Button) view.findViewById(R.id.btnheader);
		
		btnHeader.setText("Final Report Guide");
		tvmsg.setText("Do you want to be guided in preparing your final report?");
		
		btnPos.setText(getText(R.string.yes));
		btnNeg.setText(getText(R.string.no));
		
		// Dismisses the prompt first so it is not left showing over the guided screen, then
		// commits a new GuidedReport through the same callback the menu buttons use.
		btnPos.setOnClickListener( new OnClickListener() {  
			
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				final GuidedReport report = new GuidedReport();
				mCommitCallback.onFragmentCommit(report, true);
				
			}     
		});
		
		// Declining only closes the dialog, leaving the user on the menu.
		btnNeg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		
		// The dialog is shown at once, from onCreate, before this fragment's view has been built.
		dialog.show();
	}
	
}
