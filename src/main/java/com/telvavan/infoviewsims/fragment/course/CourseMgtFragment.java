/*
 * Shows seven course-management buttons that share one click listener. initUI attaches the
 * listener and sets each button to visible or gone from its UserPreference flag. On a click, the
 * listener maps the button id to a new screen, checks the same flag again, and commits that screen
 * through mCommitCallback, or shows the permission toast instead.
 */
package com.telvavan.infoviewsims.fragment.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.utils.Utils;

/**
 * Course management menu screen. Each button is shown only when the permission flag the task
 * search uses for the same screen is set, and each click checks that flag again before opening
 * the screen.
 */
public class CourseMgtFragment extends BaseFragment {
    /**
     * Read both when the layout is built and again on every click, so a click uses the flag's
     * value at that moment, not the value when the screen was drawn.
     */
    private UserPreference pref;

    /**
     * args is passed straight to setArguments and may be null.
     */
    public static CourseMgtFragment newInstance(Bundle args) {
        // A new instance is built on each call.
        CourseMgtFragment fragment = new CourseMgtFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.coursemgt, container, false);
        // pref must be created before initUI, which reads the permission flags to decide which
        // buttons to show.
        pref = new UserPreference(getActivity());
        initUI(v);
        return v;
    }

    private void initUI(View view) {
        // All seven buttons share onButtonClick, which tells them apart by view id.
        view.findViewById(R.id.btnnewcoursesetup).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnshowavailablecourse).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnstudentsbycourse).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnassignstudentcourse).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnmovestudentcourse).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btncourseteacherlink).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnassigncoursecategory).setOnClickListener(onButtonClick);
        setTitle(getString(R.string.sims_dashboard_coursemanagement));
        // GONE rather than INVISIBLE, so buttons the user has no permission for take no space in
        // the layout.
        view.findViewById(R.id.btnnewcoursesetup).setVisibility(pref.getPERMISSION_NEWCOURSESETUP() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnshowavailablecourse).setVisibility(pref.getPERMISSION_SHOWAVAILABLECOURSE() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnstudentsbycourse).setVisibility(pref.getPERMISSION_STUDENTBYCOURSE() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnassignstudentcourse).setVisibility(pref.getPERMISSION_ASSIGNSTUDENTCOURSE() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnmovestudentcourse).setVisibility(pref.getPERMISSION_MOVESTUDENTCOURSE() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btncourseteacherlink).setVisibility(pref.getPERMISSION_COURSETEACHERLINK() ? View.VISIBLE : View.GONE);
        // This button follows the final report subject traits flag, the same flag its click
        // handler checks.
        view.findViewById(R.id.btnassigncoursecategory).setVisibility(pref.getPERMISSION_FINALREPORTSUBJECTTRAITS() ? View.VISIBLE : View.GONE);
    }

    /**
     * Assigned in the field initializer, so it already exists when initUI attaches it during
     * onCreateView.
     */
    View.OnClickListener onButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stays null when the permission is denied, so nothing is committed.
            Fragment newFragment = null;
            // An id not listed here leaves newFragment null, so nothing is committed.
            switch (v.getId()) {

                case R.id.btnnewcoursesetup:
                    if (pref.getPERMISSION_NEWCOURSESETUP())
                        newFragment = new NewCourseSetup();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnshowavailablecourse:
                    if (pref.getPERMISSION_SHOWAVAILABLECOURSE())
                        newFragment = new ShowAvailableCourseFrg();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnstudentsbycourse:
                    if (pref.getPERMISSION_STUDENTBYCOURSE())
                        newFragment = new StudentsByCourse();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnassignstudentcourse:
                    if (pref.getPERMISSION_ASSIGNSTUDENTCOURSE())
                        newFragment = new AssignStudentCourse();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnmovestudentcourse:
                    if (pref.getPERMISSION_MOVESTUDENTCOURSE())
                        newFragment = new MoveStudentCourse();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btncourseteacherlink:
                    if (pref.getPERMISSION_COURSETEACHERLINK())
                        newFragment = new CourseTeacherLinkFragment();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnassigncoursecategory:
                    // The task search gates this screen with the final report subject traits
                    // flag, and so does this button.
                    if (pref.getPERMISSION_FINALREPORTSUBJECTTRAITS())
                        newFragment = new AssignCourseCategory();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;
            }
            // Each click builds a new fragment instance, so repeated taps commit a fresh screen
            // each time.
            if (newFragment != null)
                mCommitCallback.onFragmentCommit(newFragment, true);
        }
    };

}
