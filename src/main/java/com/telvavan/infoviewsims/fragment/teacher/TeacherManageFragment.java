/*
 * Builds the staff and teacher management menu and routes each button to its screen. onCreateView
 * creates pref and then calls initUI, which gives all 24 buttons one shared listener and hides
 * every button whose permission flag is off. btnClickListener switches on the tapped button's id
 * and asks pref for the same flag again. When the flag is set it hands a new screen to
 * mCommitCallback; otherwise it shows the permissionmsg toast. Each button therefore appears in
 * three places: a listener line, a visibility line and a case in the switch, each naming the same
 * flag.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.utils.Utils;

/**
 * Staff/Teacher management menu screen. Each button opens one screen of the module and is shown
 * only when the permission flag the task search uses for that screen is set; each click checks the
 * flag again. Generate Scheme Of Work Pdf has no search row and follows the scheme-of-work review
 * flag.
 */
public class TeacherManageFragment extends BaseFragment {
    /**
     * Shared by initUI and the click listener. It is set in onCreateView, so it is null until the
     * view has been created.
     */
    private UserPreference pref;

    /**
     * Attaches args through setArguments and returns the new fragment.
     */
    public static TeacherManageFragment newInstance(Bundle args) {
        TeacherManageFragment fragment = new TeacherManageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.teachermanage, container, false);
        // Must come before initUI, which reads pref for every visibility check.
        pref = new UserPreference(getActivity());
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        // Every button, Generate Scheme Of Work Pdf included, goes to the same listener, which
        // tells them apart only by view id. A new button needs its own line here, or its taps are
        // ignored.
        view.findViewById(R.id.btnemployeesetup).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnstaffsetup).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnstaffnotice).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnstaffteacherbygroup).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnassignstaffteachergroup).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnmovestaffteachergroup).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnviewinactiveemployees).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnsearchemployee).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnteacherperformancereport).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnemployeeattendance).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnreviewstaffteacherattendance).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnemployeeactivityreport).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnloginaudit).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnemployeeassessment).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnreviewemployeeassessment).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnlessonplanner).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnlessonnote).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnlessonnotereview).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnweeklyworkplan).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnweeklyworkplanreview).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnupdateweeklyworkplan).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnschemeofworkreview).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnlessonplannerreview).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btngenerateschemeofworkpdf).setOnClickListener(btnClickListener);
        // Set once for each created view, before the permission checks below.
        setTitle(getString(R.string.sims_dashboard_teacher_management));

        // GONE rather than INVISIBLE, so hidden buttons take no space and the visible ones close
        // up. Hiding a button does not remove the listener set above.
        view.findViewById(R.id.btnemployeesetup).setVisibility(pref.getPERMISSION_NEWTEACHERSETUP() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnstaffsetup).setVisibility(pref.getPERMISSION_NEWSTAFFSETUP() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnstaffnotice).setVisibility(pref.getPERMISSION_STAFFNOTICE() ? View.VISIBLE : View.GONE);
        // Each visibility line reads the same getter as its click case below; changing one without
        // the other would show a button that only ever toasts, or hide one that would open.
        view.findViewById(R.id.btnstaffteacherbygroup).setVisibility(pref.getPERMISSION_STAFFTEACHERBYGROUP() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnassignstaffteachergroup).setVisibility(pref.getPERMISSION_ASSIGNSTAFFTEACHERGROUP() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnmovestaffteachergroup).setVisibility(pref.getPERMISSION_MOVESTAFFTEACHERGROUP() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnviewinactiveemployees).setVisibility(pref.getPERMISSION_SEARCHINACTIVEEMPLOYEES() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnsearchemployee).setVisibility(pref.getPERMISSION_SEARCHEMPLOYEE() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnteacherperformancereport).setVisibility(pref.getPERMISSION_TEACHERPERFORMANCE() ? View.VISIBLE : View.GONE);
        // The attendance-recording button uses RECORDSTAFFTEACHERATTENDANCE, the same flag its
        // click case checks.
        view.findViewById(R.id.btnemployeeattendance).setVisibility(pref.getPERMISSION_RECORDSTAFFTEACHERATTENDANCE() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnreviewstaffteacherattendance).setVisibility(pref.getPERMISSION_REVIEWSTAFFTEACHERATTENDANCE() ? View.VISIBLE : View.GONE);
        // The activity report and the login audit both follow STAFFTEACHERMANAGEMENT, so they
        // always show or hide together.
        view.findViewById(R.id.btnemployeeactivityreport).setVisibility(pref.getPERMISSION_STAFFTEACHERMANAGEMENT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnloginaudit).setVisibility(pref.getPERMISSION_STAFFTEACHERMANAGEMENT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnemployeeassessment).setVisibility(pref.getPERMISSION_EMPLOYEEEVALUATION() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnreviewemployeeassessment).setVisibility(pref.getPERMISSION_REVIEWEMPLOYEEEVALUATION() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnlessonplanner).setVisibility(pref.getPERMISSION_LESSONPLANNER() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnlessonnote).setVisibility(pref.getPERMISSION_LESSONNOTES() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnlessonnotereview).setVisibility(pref.getPERMISSION_REVIEWLESSONNOTES() ? View.VISIBLE : View.GONE);
        // The weekly work plan buttons here and on the next two lines lead to LessonPlan,
        // LessonPlanReview and UpdateLessonPlan in the switch, each with its own flag.
        view.findViewById(R.id.btnweeklyworkplan).setVisibility(pref.getPERMISSION_WEEKLYWORKPLAN() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnweeklyworkplanreview).setVisibility(pref.getPERMISSION_WEEKLYWORKPLANREVIEW() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnupdateweeklyworkplan).setVisibility(pref.getPERMISSION_UPDATEWEEKLYWORKPLAN() ? View.VISIBLE : View.GONE);
        // The last three buttons share SCHEMEOFWORKREVIEW, so that one flag shows or hides
        // scheme-of-work review, lesson planner review and the PDF screen at once.
        view.findViewById(R.id.btnschemeofworkreview).setVisibility(pref.getPERMISSION_SCHEMEOFWORKREVIEW() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnlessonplannerreview).setVisibility(pref.getPERMISSION_SCHEMEOFWORKREVIEW() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btngenerateschemeofworkpdf).setVisibility(pref.getPERMISSION_SCHEMEOFWORKREVIEW() ? View.VISIBLE : View.GONE);
    }

    /**
     * Created together with the fragment, before pref exists. This works because pref is read only
     * inside onClick, which cannot run before onCreateView has set it.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays null when the permission is denied, so nothing is committed.
            BaseFragment fragment = null;
            // Case labels need R.id values that are compile-time constants. An id with no case
            // leaves fragment null, so its tap does nothing.
            switch (v.getId()) {
                case R.id.btnemployeesetup:
                    // Each case checks its flag again instead of trusting that hidden buttons
                    // cannot be tapped, and builds a fresh fragment on every tap, so no screen
                    // instance is reused.
                    if (pref.getPERMISSION_NEWTEACHERSETUP()) {
                        fragment = new EmployeeSetupFragment();
                    } else {
                        // A denied tap stops with this toast; fragment stays null, so the commit
                        // below is skipped.
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnstaffsetup:
                    if (pref.getPERMISSION_NEWSTAFFSETUP()) {
                        // Opens StaffSetup, gated by NEWSTAFFSETUP, just as employee setup is
                        // gated by NEWTEACHERSETUP.
                        fragment = new StaffSetup();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnstaffnotice:
                    if (pref.getPERMISSION_STAFFNOTICE()) {
                        fragment = new StaffNoticeFragment();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnstaffteacherbygroup:
                    if (pref.getPERMISSION_STAFFTEACHERBYGROUP()) {
                        fragment = new StaffTeacherByGroup();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnassignstaffteachergroup:
                    if (pref.getPERMISSION_ASSIGNSTAFFTEACHERGROUP()) {
                        fragment = new AssignStaffTeacherGroup();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnmovestaffteachergroup:
                    if (pref.getPERMISSION_MOVESTAFFTEACHERGROUP()) {
                        fragment = new MoveStaffTeacherGroup();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnviewinactiveemployees:
                    if (pref.getPERMISSION_SEARCHINACTIVEEMPLOYEES()) {
                        // Opens ViewInactiveEmployee under SEARCHINACTIVEEMPLOYEES, the flag the
                        // visibility line uses for this button.
                        fragment = new ViewInactiveEmployee();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnsearchemployee:
                    if (pref.getPERMISSION_SEARCHEMPLOYEE()) {
                        fragment = new SearchEmployee();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnteacherperformancereport:
                    if (pref.getPERMISSION_TEACHERPERFORMANCE()) {
                        fragment = new TeacherPerformanceReport();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnemployeeattendance:
                    if (pref.getPERMISSION_RECORDSTAFFTEACHERATTENDANCE()) {
                        // Recording attendance opens RecordTeachersAttendance; reviewing it, in
                        // the next case, has a separate REVIEWSTAFFTEACHERATTENDANCE flag.
                        fragment = new RecordTeachersAttendance();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnreviewstaffteacherattendance:
                    if (pref.getPERMISSION_REVIEWSTAFFTEACHERATTENDANCE()) {
                        fragment = new ReviewStaffTeacherAttendanceFragment();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnemployeeactivityreport:
                    // Gated by the same flag as the login audit case below, so a user who may open
                    // one may open both.
                    if (pref.getPERMISSION_STAFFTEACHERMANAGEMENT()) {
                        fragment = new EmployeeActivityReport();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnloginaudit:
                    if (pref.getPERMISSION_STAFFTEACHERMANAGEMENT()) {
                        fragment = new EmployeeLoginAudit();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnemployeeassessment:
                    if (pref.getPERMISSION_EMPLOYEEEVALUATION()) {
                        // Assessment screens are gated by the EVALUATION flags: EMPLOYEEEVALUATION
                        // here and REVIEWEMPLOYEEEVALUATION in the next case.
                        fragment = new EmployeeAssessment();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnreviewemployeeassessment:
                    if (pref.getPERMISSION_REVIEWEMPLOYEEEVALUATION()) {
                        fragment = new ReviewEmployeeAssessment();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnlessonplanner:
                    if (pref.getPERMISSION_LESSONPLANNER()) {
                        fragment = new LessonPlanner();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnlessonnote:
                    if (pref.getPERMISSION_LESSONNOTES()) {
                        // Lesson notes and their review, in the next case, have separate flags, so
                        // a user may write notes without reviewing them, or the reverse.
                        fragment = new LessonNoteFragment();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnlessonnotereview:
                    if (pref.getPERMISSION_REVIEWLESSONNOTES()) {
                        fragment = new LessonNoteReviewFragment();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnweeklyworkplan:
                    if (pref.getPERMISSION_WEEKLYWORKPLAN()) {
                        // The weekly work plan opens LessonPlan; its review and update open
                        // LessonPlanReview and UpdateLessonPlan in the next two cases.
                        fragment = new LessonPlan();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnweeklyworkplanreview:
                    if (pref.getPERMISSION_WEEKLYWORKPLANREVIEW()) {
                        fragment = new LessonPlanReview();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnupdateweeklyworkplan:
                    if (pref.getPERMISSION_UPDATEWEEKLYWORKPLAN()) {
                        fragment = new UpdateLessonPlan();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnschemeofworkreview:
                    if (pref.getPERMISSION_SCHEMEOFWORKREVIEW()) {
                        fragment = new SchemeOfWorkReview();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnlessonplannerreview:
                    // Lesson planner review is gated by the scheme-of-work review flag, not by
                    // LESSONPLANNER, which only gates the planner itself.
                    if (pref.getPERMISSION_SCHEMEOFWORKREVIEW()) {
                        fragment = new LessonPlannerReview();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btngenerateschemeofworkpdf:
                    if (pref.getPERMISSION_SCHEMEOFWORKREVIEW()) {
                        // Uses the same check as the two cases above, so the PDF screen opens for
                        // exactly the users who can open scheme-of-work review.
                        fragment = new GenerateSchemeOfWorkPdf();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
            }
            // Only a case that passed its check reaches this point with a fragment; denied taps
            // and unmatched ids skip the commit.
            if (fragment != null) {
                // Passes true here, whereas UpdateEmployee's first-login path commits the
                // dashboard with false.
                mCommitCallback.onFragmentCommit(fragment, true);
            }
        }
    };
}
