/*
 * Builds the school administration menu: a screen of buttons that each open another screen, gated
 * by permission flags read from UserPreference. onCreateView inflates the layout once, creates the
 * preference reader and calls initUI, which attaches one shared click listener to every button and
 * then shows or hides each button from its flag. On click, the listener checks the flag again,
 * builds the target fragment and hands it to the host through the commit callback inherited from
 * BaseFragment, or shows a permission toast. The switch-school button instead opens a school
 * picker dialog. The management daily report and student notification history buttons always end
 * up hidden.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.SelectSchoolDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.paidservices.RequestSupport;
import com.telvavan.infoviewsims.fragment.student.ReviewStudentDailyActivity;
import com.telvavan.infoviewsims.fragment.student.StudentDailyActivity;
import com.telvavan.infoviewsims.utils.Utils;

public class AdministrationFragment extends BaseFragment {

	/**
	 * Source of every permission flag and of the school list; created in onCreateView before
	 * initUI, so both initUI and later clicks can read it.
	 */
	private UserPreference pref;

	/**
	 * Root view kept across onCreateView calls so a second call can return it instead of inflating
	 * and wiring the layout again.
	 */
	private View view;

	/**
	 * Only delegates to the superclass; all setup happens in onCreateView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Stores the given bundle with setArguments, the Android mechanism that keeps arguments when
	 * the fragment is recreated, so callers should use this rather than the bare constructor.
	 */
	public static AdministrationFragment newInstance(Bundle args) {
		AdministrationFragment fragment = new AdministrationFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * One listener shared by all buttons, told apart by view id. It reads pref when a click
	 * happens, not when the field is created, so it relies on onCreateView having set pref first;
	 * clicks can only arrive once that view exists.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Stays null when the permission check fails or the id matches no case, and the null
			// check after the switch then skips navigation.
			BaseFragment fragment = null;

			// For example, a tap on btnsetupnewvendor with getPERMISSION_SETUPNEWVENDOR() true
			// sets fragment to CreateNewVendorFragment; with it false, only the permissionmsg
			// toast appears.
			int id = v.getId();

			switch (id) {

				case R.id.btnstudentnotificationlimit:
					// Flags are re-read on each click even though initUI already hid buttons whose
					// flag was false, so a flag read here can differ from the one used to set
					// visibility when the view was built.
					if (pref.getPERMISSION_STUDENTNOTIFICATIONLIMIT()) {
						fragment = new StudentNotificationSettings();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnupdateschoolprofile:
					if (pref.getPERMISSION_UPDATESCHOOLPROFILE()) {
						fragment = new UpdateSchoolFragment();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnsetupnewinvoicebillbillitem:
					if (pref.getPERMISSION_SETUPNEWINVOICE()) {
						fragment = new SetupInvoiceItemBillFragment();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btncreategradingscale:
					if (pref.getPERMISSION_CREATESCHOOLGRADINGSCALE()) {
						fragment = new SchoolGradingScale();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnreviewgradingscale:
					if (pref.getPERMISSION_REVIEWSCHOOLGRADINGSCALE()) {
						fragment = new ReviewSchoolGradingScale();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnsetupnewvendor:
					if (pref.getPERMISSION_SETUPNEWVENDOR()) {
						fragment = new CreateNewVendorFragment();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnsetupnewexpenseaccount:
					if (pref.getPERMISSION_SETUPNEWEXPENSEACCOUNT()) {
						fragment = new CreateExpenseAccount();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnchartofaccounts:
					if (pref.getPERMISSION_CHARTOFACCOUNTS()) {
						fragment = new ChartOfAccountsFragment();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnuseraccounts:
					if (pref.getPERMISSION_USERACCOUNTS()) {
						fragment = new UserAccounts();
					}
					break;

				case R.id.btnschoolmessagetemplate:
					if (pref.getPERMISSION_SCHOOLMESSAGETEMPLATE()) {
						fragment = new SchoolMessageTemplate();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnaddnewschoolterm:
					if (pref.getPERMISSION_ADDNEWSCHOOLTERM()) {
						fragment = new TermDetailsFragment();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnreviewschoolinvoiceitem:
					if (pref.getPERMISSION_REVIEWSCHOOLINVOICEITEMS()) {
						fragment = new SchoolInvoiceItemReviewFragment();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnsetupclassroominvoice:
					if (pref.getPERMISSION_SETUPCLASSROOMINVOICEITEMS()) {
						fragment = new SetupClassroomInvoiceItemFragment();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnsetupstudentinvoice:
					if (pref.getPERMISSION_SETUPSTUDENTINVOICEITEMS()) {
						fragment = new SetupStudentInvoiceItems();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnschooltermreview:
					if (pref.getPERMISSION_SCHOOLTTERMREVIEW()) {
						fragment = new SchoolTermReview();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btncreateschoolgroup:
					if (pref.getPERMISSION_CREATESCHOOLGROUP()) {
						fragment = new CreateSchoolGroup();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnreviewschoolgroup:
					if (pref.getPERMISSION_REVIEWSCHOOLGROUP()) {
						fragment = new ReviewSchoolGroup();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btncreateschoolcalendar:
					if (pref.getPERMISSION_CREATESCHOOLCALENDAR()) {
						fragment = new CreateSchoolCalendarFragment();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnreviewschoolcalendar:
					if (pref.getPERMISSION_CREATESCHOOLCALENDAR()) {
						fragment = new ReviewSchoolCalendarFragment();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnmanagementdailyreport:
					if (pref.getPERMISSION_MANAGEMENTDAILYREPORT()) {
						fragment = new ManagementDailyReportFragment();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnnotificationsettings:
					if (pref.getPERMISSION_NOTIFICATIONSETTINGS()) {
						fragment = new NotificationSettingFragment();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnchildassessmentnotificationsettings:
					// The button id mentions child assessment notifications, but the gate is the
					// backend-service-settings flag and the screen is BackendServiceSettings, so
					// search by flag or class, not id, when changing it.
					if (pref.getPERMISSION_BACKENDSERVICESETTINGS()) {
						fragment = new BackendServiceSettings();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnschoolcanteen:
					if (pref.getPERMISSION_CANTEENFEEDINGMGMT()) {
						fragment = new CanteenFeedingMgmt();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnschoolnotificationreport:
					if (pref.getPERMISSION_SCHOOLNOTIFICATIONREPORT()) {
						fragment = new SchoolNotificationReportFragment();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnapproversignature:
					if (pref.getPERMISSION_APPROVERSIGNATURE()) {
						fragment = new ApprovedSignatureFragment();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnschoolnotificationsummary:
					if (pref.getPERMISSION_SCHOOLNOTIFICATIONSUMMARY()) {
						fragment = new SchoolNotificationSummaryFragment();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				// Unlike the other cases this one never sets fragment, so nothing is passed to the
				// commit callback; the picker dialog is shown directly.
				case R.id.btnswitchschoolaccount:
					if (pref.getPERMISSION_SWITCHSCHOOLACCOUNT()) {
						// An empty school list leads to the fail_schoolaccount toast and no
						// dialog, even when the permission flag is true.
						if(pref.getSCHOOL_ARRAY().size()>0) {
							// Removing any fragment already tagged "dialog" in the same
							// transaction prevents a second picker from stacking on a first after
							// repeated taps; adding to the back stack lets Back pop this
							// transaction.
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
							if (prev != null) {
								ft.remove(prev);
							}
							ft.addToBackStack(null);
							DialogFragment dialogFragment = SelectSchoolDialog.newInstance();
							// The list goes into a static field on SelectSchoolDialog rather than
							// into arguments; it is assigned before show commits the transaction,
							// and the dialog is created only after that commit.
							SelectSchoolDialog.listOfSchool = pref.getSCHOOL_ARRAY();
							// Makes this fragment the dialog's target with request code 0, so the
							// dialog can reach it through getTargetFragment.
							dialogFragment.setTargetFragment(AdministrationFragment.this, 0);
							dialogFragment.show(ft, "dialog");
						}else{
							Utils.showToast(getActivity(),
									getString(R.string.fail_schoolaccount));
						}
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btncreatepickupdropoffperson:
					if (pref.getPERMISSION_CREATEPICKUPPERSON()) {
						fragment = new CreatePickUpDropOffPerson();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnbulkpdfstatus:
					if (pref.getPERMISSION_BULKPDFSTATUS()) {
						fragment = new BulkPdfStatus();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnrequestsupport:
					if (pref.getPERMISSION_REQUESTSUPPORT()) {
						fragment = new RequestSupport();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnschooldailyact:
					if (pref.getPERMISSION_STUDENTDAILYACTIVITY()) {
						fragment = new StudentDailyActivity();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnreviewschooldailyact:
					if (pref.getPERMISSION_STUDENTDAILYACTIVITY()) {
						// Static field set before the fragment is created; being static, it keeps
						// this value for any later ReviewStudentDailyActivity until another caller
						// assigns it.
						ReviewStudentDailyActivity.fromUI= "Administration";
						fragment = new ReviewStudentDailyActivity();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnschooldailyattendancesummary:
					if (pref.getPERMISSION_DAILYATTENDANCESUMMARY()) {
						fragment = new SchoolDailyAttendanceSummary();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnschooldailyactsummary:
					if (pref.getPERMISSION_SCHOOLDAILYACTIVITYSUMMARY()) {
						fragment = new SchoolDailyActivitySummary();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnschoolnetworkprotection:
					if (pref.getPERMISSION_SCHOOLNETWORK()) {
						fragment = new SchoolNetworkProctection();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btncreateorganization:
					if (pref.getPERMISSION_CREATEORGANIZATION()) {
						fragment = new CreateOrganization();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnrevieworganization:
					if (pref.getPERMISSION_REVIEWORGANIZATION()) {
						fragment = new ReviewOrganization();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;

				case R.id.btnstudentnotificationhistory:
					if (pref.getPERMISSION_STUDENTNOTIFICATIONHISTORY()) {
						fragment = new StudentNotificationHistory();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
					break;
				// Last case of the switch; like the others it leaves fragment null when the flag
				// is false.
				case R.id.btnsetupschoolcurrency:
					if (pref.getPERMISSION_SETUPSCHOOLCURRENCY()) {
						fragment = new SetupSchoolCurrency();
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
			}

			// The single navigation point for every case that built a fragment; the flag true is
			// passed as the callback's second argument in every case.
			if (fragment != null) {
				mCommitCallback.onFragmentCommit(fragment, true);
			}
		}
	};

	/**
	 * Either returns the cached root unchanged or builds it: inflate, white background, create
	 * pref, then initUI, which needs pref already set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// When setView reports a non-null result, the cached view is returned and inflation, pref
		// creation and initUI are all skipped, so button visibility keeps the values from the
		// first build.
		if (setView(view) != null)
			return view;

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.administration, container, false);
		view.setBackgroundColor(Color.WHITE);
		// Must come before initUI, which reads permission flags for every button, and before any
		// click, which reads them again.
		pref = new UserPreference(getActivity());

		initUI(view);

		return view;
	}

	/**
	 * Works in two passes over the buttons: first every button gets the shared listener, then the
	 * title is set and each button's visibility is taken from its flag. A later visibility call on
	 * the same button overrides an earlier one, so the order of these calls decides the final
	 * state.
	 */
	private void initUI(View view) {
		view.findViewById(R.id.btnstudentnotificationlimit)
				.setOnClickListener(btnClickListener);

		view.findViewById(R.id.btnupdateschoolprofile).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnsetupnewinvoicebillbillitem)
				.setOnClickListener(btnClickListener);

		view.findViewById(R.id.btncreategradingscale).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnreviewgradingscale).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnsetupnewvendor).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnsetupnewexpenseaccount).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnchartofaccounts).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnuseraccounts).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnschoolmessagetemplate).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnaddnewschoolterm).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnreviewschoolinvoiceitem).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnsetupclassroominvoice).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnsetupstudentinvoice).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnschooltermreview).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btncreateschoolgroup).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnreviewschoolgroup).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btncreateschoolcalendar).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnreviewschoolcalendar).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnmanagementdailyreport).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnnotificationsettings).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnchildassessmentnotificationsettings).setOnClickListener(
				btnClickListener);

		// Wired here in the listener pass; its visibility comes later from the
		// daily-attendance-summary flag.
		view.findViewById(R.id.btnschooldailyattendancesummary).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnschoolcanteen).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnschoolnotificationreport).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnapproversignature).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnschoolnotificationsummary).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnswitchschoolaccount).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btncreatepickupdropoffperson).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnbulkpdfstatus).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnrequestsupport).setOnClickListener(
				btnClickListener);

		//Management Daily Report
		(view.findViewById(R.id.btnmanagementdailyreport)).setVisibility(View.GONE);

		// Listener wiring continues after the management daily report button is hidden; wiring and
		// visibility are independent, so a hidden button still holds the listener.
		view.findViewById(R.id.btnschoolnetworkprotection).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btncreateorganization).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnrevieworganization).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnschooldailyact).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnschooldailyactsummary).setOnClickListener(
				btnClickListener);

		view.findViewById(R.id.btnreviewschooldailyact).setOnClickListener(
				btnClickListener);

		//Student notification history
		view.findViewById(R.id.btnstudentnotificationhistory).setOnClickListener(
				btnClickListener);

		// Last listener attachment; the setup-school-currency case in the switch depends on it.
		view.findViewById(R.id.btnsetupschoolcurrency).setOnClickListener(
				btnClickListener);

		// Title text comes from the schooladministration string resource, passed to BaseFragment's
		// setTitle.
		setTitle(getString(R.string.schooladministration));

		// From here each button is VISIBLE when its flag is true and GONE otherwise, so with
		// getPERMISSION_UPDATESCHOOLPROFILE() false the update-profile button takes no space in
		// the layout.
		view.findViewById(R.id.btnupdateschoolprofile).setVisibility(
				pref.getPERMISSION_UPDATESCHOOLPROFILE() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnsetupnewinvoicebillbillitem).setVisibility(
				pref.getPERMISSION_SETUPNEWINVOICE() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnreviewschoolinvoiceitem).setVisibility(
				pref.getPERMISSION_REVIEWSCHOOLINVOICEITEMS() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnsetupclassroominvoice).setVisibility(
				pref.getPERMISSION_SETUPCLASSROOMINVOICEITEMS() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnsetupstudentinvoice).setVisibility(
				pref.getPERMISSION_SETUPSTUDENTINVOICEITEMS() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnsetupnewvendor).setVisibility(
				pref.getPERMISSION_SETUPNEWVENDOR() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnsetupnewexpenseaccount).setVisibility(
				pref.getPERMISSION_SETUPNEWEXPENSEACCOUNT() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnchartofaccounts).setVisibility(
				pref.getPERMISSION_CHARTOFACCOUNTS() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnaddnewschoolterm).setVisibility(
				pref.getPERMISSION_ADDNEWSCHOOLTERM() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnschooltermreview).setVisibility(
				pref.getPERMISSION_SCHOOLTTERMREVIEW() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btncreateschoolgroup).setVisibility(
				pref.getPERMISSION_CREATESCHOOLGROUP() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnreviewschoolgroup).setVisibility(
				pref.getPERMISSION_REVIEWSCHOOLGROUP() ? View.VISIBLE : View.GONE);

		// The create and review calendar buttons both take their visibility from the
		// create-calendar flag, and the click handler checks that same flag for both.
		view.findViewById(R.id.btncreateschoolcalendar).setVisibility(
				pref.getPERMISSION_CREATESCHOOLCALENDAR() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnreviewschoolcalendar).setVisibility(
				pref.getPERMISSION_CREATESCHOOLCALENDAR() ? View.VISIBLE : View.GONE);

		//Management Daily report
		view.findViewById(R.id.btnmanagementdailyreport).setVisibility(
				pref.getPERMISSION_MANAGEMENTDAILYREPORT() ? View.VISIBLE : View.GONE);

		// Visibility for the notification settings button uses the same flag its click case
		// checks.
		view.findViewById(R.id.btnnotificationsettings).setVisibility(
				pref.getPERMISSION_NOTIFICATIONSETTINGS() ?View.VISIBLE : View.GONE);

		// This flag also gates the click case for btnstudentnotificationlimit, the first case in
		// the switch.
		view.findViewById(R.id.btnstudentnotificationlimit).setVisibility(
				pref.getPERMISSION_STUDENTNOTIFICATIONLIMIT() ? View.VISIBLE : View.GONE);

		//Student notification history
		view.findViewById(R.id.btnstudentnotificationhistory).setVisibility(View.GONE);

		view.findViewById(R.id.btnchildassessmentnotificationsettings).setVisibility(
				pref.getPERMISSION_BACKENDSERVICESETTINGS() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnschoolcanteen).setVisibility(
				pref.getPERMISSION_CANTEENFEEDINGMGMT() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnschoolnotificationreport).setVisibility(
				pref.getPERMISSION_SCHOOLNOTIFICATIONREPORT() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnapproversignature).setVisibility(
				pref.getPERMISSION_APPROVERSIGNATURE() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnschoolnotificationsummary).setVisibility(
				pref.getPERMISSION_SCHOOLNOTIFICATIONSUMMARY() ? View.VISIBLE : View.GONE);

		// Only the permission flag decides visibility here; whether the school list is empty is
		// checked later, at click time.
		view.findViewById(R.id.btnswitchschoolaccount).setVisibility(
				pref.getPERMISSION_SWITCHSCHOOLACCOUNT() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnschooldailyattendancesummary).setVisibility(
				pref.getPERMISSION_DAILYATTENDANCESUMMARY() ? View.VISIBLE : View.GONE);

		// The daily activity button and the review daily activity button below both follow the
		// student-daily-activity flag, so with that flag false both are hidden together.
		view.findViewById(R.id.btnschooldailyact).setVisibility(
				pref.getPERMISSION_STUDENTDAILYACTIVITY() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnreviewschooldailyact).setVisibility(
				pref.getPERMISSION_STUDENTDAILYACTIVITY() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnschooldailyactsummary).setVisibility(
				pref.getPERMISSION_SCHOOLDAILYACTIVITYSUMMARY() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnbulkpdfstatus).setVisibility(
				pref.getPERMISSION_BULKPDFSTATUS() ? View.VISIBLE : View.GONE);

		// Visibility follows the user-accounts flag; when it is false the button is GONE and
		// cannot be tapped.
		view.findViewById(R.id.btnuseraccounts).setVisibility(
				pref.getPERMISSION_USERACCOUNTS() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnschoolmessagetemplate).setVisibility(
				pref.getPERMISSION_SCHOOLMESSAGETEMPLATE() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnrequestsupport).setVisibility(
				pref.getPERMISSION_REQUESTSUPPORT() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btncreatepickupdropoffperson).setVisibility(
				pref.getPERMISSION_CREATEPICKUPPERSON() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnschoolnetworkprotection).setVisibility(
				pref.getPERMISSION_SCHOOLNETWORK() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btncreateorganization).setVisibility(
				pref.getPERMISSION_CREATEORGANIZATION() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnrevieworganization).setVisibility(
				pref.getPERMISSION_REVIEWORGANIZATION() ? View.VISIBLE : View.GONE);

		// Create and review grading scale each have their own flag, matching the two separate
		// checks in the click handler.
		view.findViewById(R.id.btncreategradingscale).setVisibility(
				pref.getPERMISSION_CREATESCHOOLGRADINGSCALE() ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.btnreviewgradingscale).setVisibility(
				pref.getPERMISSION_REVIEWSCHOOLGRADINGSCALE() ? View.VISIBLE : View.GONE);

		// Last flag-driven visibility call; the statement after it sets the management daily
		// report button to GONE again, overriding its flag-based setting, so that button always
		// ends hidden.
		view.findViewById(R.id.btnsetupschoolcurrency).setVisibility(
				pref.getPERMISSION_SETUPSCHOOLCURRENCY() ? View.VISIBLE : View.GONE);

		//Management Daily Report
		(view.findViewById(R.id.btnmanagementdailyreport)).setVisibility(View.GONE);
	}
}
