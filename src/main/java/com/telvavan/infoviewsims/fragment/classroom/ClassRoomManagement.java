/*
 * Builds the classroom management menu, a screen of buttons that each open a classroom or lesson
 * screen through the shared fragment commit callback. On first creation it inflates the layout,
 * loads the user's permission flags from UserPreference, and shows or hides each button by its
 * flag. Every button shares one click listener, which checks the matching permission again and
 * either opens the target fragment or shows the permission toast. The inflated view is kept in a
 * field, so a later onCreateView can return it without rebuilding it.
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
import com.telvavan.infoviewsims.fragment.teacher.LessonNoteReviewFragment;
import com.telvavan.infoviewsims.fragment.teacher.LessonPlan;
import com.telvavan.infoviewsims.fragment.teacher.LessonPlanReview;
import com.telvavan.infoviewsims.fragment.teacher.LessonPlanner;
import com.telvavan.infoviewsims.fragment.teacher.LessonPlannerReview;
import com.telvavan.infoviewsims.utils.Utils;

public class ClassRoomManagement extends BaseFragment {
    private UserPreference pref;
    /**
     * Holds the inflated menu between onCreateView calls, so the buttons, listeners and visibility
     * set by initUI can be returned again without inflating a second time.
     */
    private View view;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When setView gives back a non-null result for the cached view, the old hierarchy is
        // returned as it is, and initUI and the permission reads below are skipped.
        if (setView(this.view) != null) {
            return this.view;
        }
        this.view = inflater.inflate(R.layout.frgclassroommanagement, container, false);
        this.view.setBackgroundColor(Color.WHITE);
        // pref must be set before initUI, because initUI reads every permission flag from it to
        // set the button visibility.
        this.pref = new UserPreference(getActivity());
        initUI(this.view);
        return this.view;
    }

    public static ClassRoomManagement newInstance(Bundle args) {
        ClassRoomManagement classroommanagementFrag = new ClassRoomManagement();
        classroommanagementFrag.setArguments(args);
        return classroommanagementFrag;
    }

    /**
     * Attaches the one shared listener to every button first, then sets the screen title, then
     * hides each button whose permission flag is false. Hidden buttons use View.GONE, so they take
     * up no space in the layout.
     */
    private void initUI(View view) {
        view.findViewById(R.id.btnnewclassroomsetup).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btnattendance1).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btngrades).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btnnotification).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btnstudentbyclassroom).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btnrawgraderecording).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btngradesreview).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btnclassroomnotificationhistory).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btnclassscheduletimetablereview).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btncreateclassscheduletimetable).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btnstudentminiprofile).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btnclassroomreview).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btnclassperformancereport).setOnClickListener(this.btnClickListener);

        view.findViewById(R.id.btnlessonnote).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btnschemeofworkreview).setOnClickListener(this.btnClickListener);

        view.findViewById(R.id.btnlessonnotereview).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btnlessonplan).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btnlessonplanreview).setOnClickListener(this.btnClickListener);
        view.findViewById(R.id.btnlessonplannerreview).setOnClickListener(this.btnClickListener);
        setTitle(getString(R.string.classmng));
        // Each ternary shows a button only when its getter returns true. For example, a false
        // PERMISSION_GRADES gives View.GONE for btngrades.
        view.findViewById(R.id.btnnewclassroomsetup).setVisibility(this.pref.getPERMISSION_NEWCLASSROOMSETUP() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btngrades).setVisibility(this.pref.getPERMISSION_GRADES() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnnotification).setVisibility(this.pref.getPERMISSION_CLASSROOMNOTIFICATION() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnstudentbyclassroom).setVisibility(this.pref.getPERMISSION_STUDENTSBYCLASSROOM() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnrawgraderecording).setVisibility(this.pref.getPERMISSION_RAWGRADERECORDING() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btngradesreview).setVisibility(this.pref.getPERMISSION_GRADESREVIEW() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnclassroomnotificationhistory).setVisibility(this.pref.getPERMISSION_CLASSNOTIFICATIONHISTORY() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnclassscheduletimetablereview).setVisibility(this.pref.getPERMISSION_CLASSROOMSCHEDULEREVIEW() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btncreateclassscheduletimetable).setVisibility(this.pref.getPERMISSION_CREATECLASSROOMSCHEDULE() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnstudentminiprofile).setVisibility(this.pref.getPERMISSION_STUDENTMINIPROFILE() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnclassroomreview).setVisibility(this.pref.getPERMISSION_CLASSROOMREVIEW() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnclassperformancereport).setVisibility(this.pref.getPERMISSION_CLASSPERFORMANCEREPORT() ? View.VISIBLE : View.GONE);
        // The lesson note button is gated by the lesson planner permission, and the lesson planner
        // review button by the scheme of work review permission. These are the same flags the
        // click listener checks for those buttons.
        view.findViewById(R.id.btnlessonnote).setVisibility(this.pref.getPERMISSION_LESSONPLANNER() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnlessonplannerreview).setVisibility(this.pref.getPERMISSION_SCHEMEOFWORKREVIEW() ? View.VISIBLE : View.GONE);
        // These entries are always hidden, regardless of permissions
        view.findViewById(R.id.btnlessonnotereview).setVisibility(View.GONE);
        view.findViewById(R.id.btnlessonplan).setVisibility(View.GONE);
        view.findViewById(R.id.btnlessonplanreview).setVisibility(View.GONE);
        // Attendance visibility is set last, but each call touches only its own button, so the
        // order of these calls does not change the result.
        view.findViewById(R.id.btnattendance1).setVisibility(this.pref.getPERMISSION_ATTENDANCE() ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles every button on the menu by switching on the clicked view's id. Each case reads the
     * permission again at click time and does not rely on the button's visibility. A denied click
     * shows the shared permission toast and opens nothing.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Stays null unless a case chooses a screen. The single commit at the end runs only
            // when it is non-null.
            BaseFragment fragment = null;
            switch (v.getId()) {
                case R.id.btnattendance1:
                    // Each case ends in a break on both branches, so a denied permission never
                    // falls through into the next case.
                    if (pref.getPERMISSION_ATTENDANCE()) {
                        fragment = new AttendanceFragment();
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        break;
                    }
                case R.id.btnclassperformancereport:
                    if (pref.getPERMISSION_CLASSPERFORMANCEREPORT()) {
                        fragment = new ClassPerformanceReport();
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));

                        break;
                    }

                case R.id.btnclassroomnotificationhistory:
                    if (pref.getPERMISSION_CLASSNOTIFICATIONHISTORY()) {
                        fragment = new ClassroomNotificationHistoryFragment();
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        break;
                    }
                case R.id.btnclassroomreview:
                    if (pref.getPERMISSION_CLASSROOMREVIEW()) {
                        // The review screen comes from its factory with no arguments. The other
                        // classroom screens are created with plain constructors.
                        fragment = ClassRoomReview.newInstance(null);
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        break;
                    }
                case R.id.btnclassscheduletimetablereview:
                    if (pref.getPERMISSION_CLASSROOMSCHEDULEREVIEW()) {
                        fragment = new ClassScheduleTimeTableReviewFragment();
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));

                        break;
                    }
                case R.id.btncreateclassscheduletimetable:
                    if (pref.getPERMISSION_CREATECLASSROOMSCHEDULE()) {
                        fragment = new CreateClassScheduleTimeTableFragment();
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        break;
                    }
                case R.id.btngrades:
                    if (pref.getPERMISSION_GRADES()) {
                        fragment = new GradeFragment();
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));

                        break;
                    }
                case R.id.btngradesreview:
                    if (pref.getPERMISSION_GRADESREVIEW()) {
                        fragment = new GradesReviewFragment();
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));

                        break;
                    }

                // The lesson screens are committed right here instead of through fragment.
                // fragment stays null, so the shared commit at the end does not run a second time.
                case R.id.btnlessonnote:
                    if (pref.getPERMISSION_LESSONPLANNER()) {
                        LessonPlanner lessonPlanner = new LessonPlanner();
                        mCommitCallback.onFragmentCommit(lessonPlanner, true);
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        break;
                    }

                // This case and the next two keep their own permission checks, even though initUI
                // always hides their buttons.
                case R.id.btnlessonnotereview:
                    if (pref.getPERMISSION_REVIEWLESSONNOTES()) {
                        LessonNoteReviewFragment reviewFragment = new LessonNoteReviewFragment();
                        mCommitCallback.onFragmentCommit(reviewFragment, true);
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));

                        break;
                    }

                case R.id.btnlessonplan:
                    if (pref.getPERMISSION_WEEKLYWORKPLAN()) {
                        LessonPlan lessonPlan = new LessonPlan();
                        mCommitCallback.onFragmentCommit(lessonPlan, true);
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        break;
                    }
                case R.id.btnlessonplanreview:
                    if (pref.getPERMISSION_WEEKLYWORKPLANREVIEW()) {
                        LessonPlanReview lessonPlanReview = new LessonPlanReview();
                        mCommitCallback.onFragmentCommit(lessonPlanReview, true);
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));

                        break;
                    }

                // The scheme of work review permission both shows this button in initUI and lets
                // the click open the lesson planner review screen.
                case R.id.btnlessonplannerreview:
                    if (pref.getPERMISSION_SCHEMEOFWORKREVIEW()) {
                        LessonPlannerReview lessonPlannerReview = new LessonPlannerReview();
                        mCommitCallback.onFragmentCommit(lessonPlannerReview, true);
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        break;
                    }
                case R.id.btnnewclassroomsetup:
                    if (pref.getPERMISSION_NEWCLASSROOMSETUP()) {
                        fragment = new NewClassRoomSetupFragment();
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        break;
                    }
                case R.id.btnnotification:
                    if (pref.getPERMISSION_CLASSROOMNOTIFICATION()) {
                        fragment = new ClassRoomNotification();
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        break;
                    }
                case R.id.btnrawgraderecording:
                    if (pref.getPERMISSION_RAWGRADERECORDING()) {
                        fragment = new RawGradeRecording();
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        break;
                    }
                case R.id.btnstudentbyclassroom:
                    if (pref.getPERMISSION_STUDENTSBYCLASSROOM()) {
                        fragment = new StudentsByClassroomFragment();
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        break;
                    }
                case R.id.btnstudentminiprofile:
                    if (pref.getPERMISSION_STUDENTMINIPROFILE()) {
                        // The student mini profile opens a find-student screen built by its
                        // factory with no arguments.
                        fragment = FindStudentFragment.newInstance(null);
                        break;
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        break;
                    }
            }
            // fragment is null after a denied permission, after a lesson case that has already
            // committed, and for a clicked id that matches no case. In each of these, nothing is
            // committed here.
            if (fragment != null) {
                mCommitCallback.onFragmentCommit(fragment, true);
            }
        }
    };
}
