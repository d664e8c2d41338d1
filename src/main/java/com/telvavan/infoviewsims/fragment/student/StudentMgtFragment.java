/*
 * Shows the student management menu as a fixed list of buttons. Each button's visibility and each
 * click go through isPermitted, which maps a button id to a permission flag in UserPreference.
 * createFragment maps the same ids to the screen to open. Adding a button takes an entry in
 * BUTTONS plus a case in both switches. An id without a case is hidden and refused, and one
 * missing only from createFragment does nothing when clicked.
 */
package com.telvavan.infoviewsims.fragment.student;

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
 * Student management menu screen. Each button is shown only when the permission flag the task
 * search uses for the same screen is set, and each click checks that flag again before opening
 * the screen.
 */
public class StudentMgtFragment extends BaseFragment {
    /**
     * The preferences are created in onCreateView and read by both isPermitted and the click
     * listener.
     */
    private UserPreference pref;

    /**
     * args is passed straight to setArguments and may be null.
     */
    public static StudentMgtFragment newInstance(Bundle args) {
        StudentMgtFragment fragment = new StudentMgtFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.studentmgt, container, false);
        // pref must exist before initUI, which reads the permission flags.
        pref = new UserPreference(getActivity());
        initUI(v);
        return v;
    }

    /**
     * initUI walks this array, so every id must exist in the studentmgt layout; findViewById is
     * used on each without a null check.
     */
    private static final int[] BUTTONS = {
            R.id.btnenrollstudent, R.id.btnsearchstudent, R.id.btnsearchinactivestudent,
            R.id.btnmovestudents, R.id.btnassignstudentgroup, R.id.btnmovestudentgroup,
            R.id.btnstudentbdayreport, R.id.btnstudentadmissionreport, R.id.btnstudentpopulationreport,
            R.id.btnstudentaward, R.id.btnreviewstudentaward, R.id.btnstudentsbygroup,
            R.id.btncreatestudenttranscript, R.id.btnstudenttranscriptstatus, R.id.btnigcsetranscript,
            R.id.btnpickupdropoff, R.id.btnpickupdropofflog, R.id.btnmedicalhistory,
            R.id.btnstudentsmedicalconditions, R.id.btnstudentdailyactivity,
            R.id.btnreviewstudentdailyactivity, R.id.btnstudentactiveinactivereason};

    private void initUI(View view) {
        setTitle(getString(R.string.sims_dashboard_student_management));
        // GONE, so buttons the user has no permission for take no space.
        for (int id : BUTTONS) {
            // Listeners are set even on hidden buttons; the click check still guards them.
            view.findViewById(id).setOnClickListener(onButtonClick);
            view.findViewById(id).setVisibility(isPermitted(id) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The flag for each button is the one SearchFragment uses for the same screen.
     */
    private boolean isPermitted(int id) {
        // Some flags cover two buttons: btnmovestudents and btnstudentbdayreport both read
        // getPERMISSION_MOVESTUDENTS, and both transcript buttons read
        // getPERMISSION_STUDENTMANAGEMENT.
        switch (id) {
            case R.id.btnenrollstudent:
                return pref.getPERMISSION_ENROLLMENT();
            case R.id.btnsearchstudent:
                return pref.getPERMISSION_STUDENTSEARCH();
            case R.id.btnsearchinactivestudent:
                return pref.getPERMISSION_SEARCHINACTIVESTUDENTS();
            case R.id.btnmovestudents:
            case R.id.btnstudentbdayreport:
                return pref.getPERMISSION_MOVESTUDENTS();
            case R.id.btnassignstudentgroup:
                return pref.getPERMISSION_ASSIGNSTUDENTGROUP();
            case R.id.btnmovestudentgroup:
                return pref.getPERMISSION_MOVESTUDENTGROUP();
            case R.id.btnstudentadmissionreport:
                return pref.getPERMISSION_STUDENTADMISSIONREPORT();
            case R.id.btnstudentpopulationreport:
                return pref.getPERMISSION_STUDENTPOPULATIONS();
            case R.id.btnstudentaward:
                return pref.getPERMISSION_STUDENTAWARD();
            case R.id.btnreviewstudentaward:
                return pref.getPERMISSION_REVIEWSTUDENTAWARD();
            case R.id.btnstudentsbygroup:
                return pref.getPERMISSION_STUDENTSBYGROUP();
            case R.id.btncreatestudenttranscript:
            case R.id.btnstudenttranscriptstatus:
                return pref.getPERMISSION_STUDENTMANAGEMENT();
            case R.id.btnigcsetranscript:
                return pref.getPERMISSION_CREATEIGCSETRANSCRIPT();
            case R.id.btnpickupdropoff:
                return pref.getPERMISSION_PICKUPANDROPOFF();
            case R.id.btnpickupdropofflog:
                return pref.getPERMISSION_STUDENTPICKUPDROPOFFLOG();
            case R.id.btnmedicalhistory:
                return pref.getPERMISSION_STUDENTMEDICALHISTORY();
            case R.id.btnstudentsmedicalconditions:
                return pref.getPERMISSION_UPDATESTUDENTMEDICALCONDITION();
            case R.id.btnstudentdailyactivity:
                return pref.getPERMISSION_STUDENTDAILYACTIVITY();
            case R.id.btnreviewstudentdailyactivity:
                return pref.getPERMISSION_REVIEWSTUDENTDAILYACTIVITY();
            case R.id.btnstudentactiveinactivereason:
                return pref.getPERMISSION_STUDENTACTIVEINACTIVEREASON();
            default:
                // An unknown id counts as not permitted, so its button is hidden.
                return false;
        }
    }

    private Fragment createFragment(int id) {
        // Each click builds a new fragment instance with no arguments.
        switch (id) {
            case R.id.btnenrollstudent:
                return new EnrollStudentFragment();
            case R.id.btnsearchstudent:
                return new SearchStudentFragment();
            case R.id.btnsearchinactivestudent:
                return new SearchInactiveStudentFragment();
            case R.id.btnmovestudents:
                return new MoveStudentsFragment();
            case R.id.btnassignstudentgroup:
                return new AssignStudentGroup();
            case R.id.btnmovestudentgroup:
                return new MoveStudentGroup();
            case R.id.btnstudentbdayreport:
                return new StudentBDayReportFragment();
            case R.id.btnstudentadmissionreport:
                return new StudentAdmissionReport();
            case R.id.btnstudentpopulationreport:
                return new StudentPopulationReportFragment();
            case R.id.btnstudentaward:
                return new StudentAward();
            case R.id.btnreviewstudentaward:
                return new ReviewStudentAward();
            case R.id.btnstudentsbygroup:
                return new StudentsByGroup();
            case R.id.btncreatestudenttranscript:
                return new CreateStudentTranscript();
            case R.id.btnstudenttranscriptstatus:
                return new StudentTranscriptStatus();
            case R.id.btnigcsetranscript:
                return new IGCSETranscriptCourses();
            case R.id.btnpickupdropoff:
                return new PickUpDropOff();
            case R.id.btnpickupdropofflog:
                return new Pick_Up_Drop_Off_Log();
            case R.id.btnmedicalhistory:
                return new Medical_History();
            case R.id.btnstudentsmedicalconditions:
                return new ReviewStudentsMedicalConditions();
            case R.id.btnstudentdailyactivity:
                return new StudentDailyActivity();
            case R.id.btnreviewstudentdailyactivity:
                return new ReviewStudentDailyActivity();
            case R.id.btnstudentactiveinactivereason:
                return new StudentActiveInactiveReason();
            default:
                // A null result makes the click do nothing after the permission check.
                return null;
        }
    }

    /**
     * This field is set when the fragment is constructed, so it exists before onCreateView hands
     * it to the buttons.
     */
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The permission is read again at click time; a denial shows permissionmsg and opens
            // nothing.
            if (!isPermitted(v.getId())) {
                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                return;
            }
            // The permission check runs first, so a fragment is created only for permitted
            // buttons.
            Fragment fragment = createFragment(v.getId());
            // The screen is passed with true to mCommitCallback.onFragmentCommit, which makes the
            // switch.
            if (fragment != null)
                mCommitCallback.onFragmentCommit(fragment, true);
        }
    };

}
