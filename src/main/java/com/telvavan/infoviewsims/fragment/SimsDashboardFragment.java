/*
 * Builds the school dashboard: it inflates a grid of module buttons, shows or hides each one from
 * a permission flag held in UserPreference, and routes every click through one shared listener.
 * The listener maps the clicked view id to a module fragment, checks the same permission flag
 * again, and passes any chosen fragment to mCommitCallback; a denied click shows a permission
 * alert instead. The exit button clears stored preferences and returns to LoginActivity. The pref
 * field is set in onCreateView before initUI runs, and both initUI and every click read from it.
 */
package com.telvavan.infoviewsims.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.LoginActivity;
import com.telvavan.infoviewsims.fragment.Inventory.InventoryMgtFragment;
import com.telvavan.infoviewsims.fragment.administration.AdministrationFragment;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;
import com.telvavan.infoviewsims.fragment.course.CourseMgtFragment;
import com.telvavan.infoviewsims.fragment.creachenursery.CrecheNurseryManagement;
import com.telvavan.infoviewsims.fragment.financial.FinanceMngFragment;
import com.telvavan.infoviewsims.fragment.notification.SchoolNoticeFragment;
import com.telvavan.infoviewsims.fragment.paidservices.BuySMSRequestSupport;
import com.telvavan.infoviewsims.fragment.payroll.PayrollManagement;
import com.telvavan.infoviewsims.fragment.report.ReportManagement;
import com.telvavan.infoviewsims.fragment.settings.SettingsFragment;
import com.telvavan.infoviewsims.fragment.student.StudentMgtFragment;
import com.telvavan.infoviewsims.fragment.teacher.TeacherManageFragment;
import com.telvavan.infoviewsims.utils.Utils;

/**
 * Dashboard screen whose only state is pref and the click listener, so each newly created view
 * reads the permission flags again.
 */
public class SimsDashboardFragment extends BaseFragment {
    /**
     * Created again in each onCreateView from the hosting activity; initUI and the listener read
     * the school name and permission flags from it, so it must be assigned before initUI is
     * called.
     */
    private UserPreference pref;

    /**
     * Only forwards to the superclass; this fragment does no extra setup at this stage.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Static factory rather than a constructor with arguments: the Bundle is stored through
     * setArguments so the framework can give it back when it recreates the fragment; a null bundle
     * is passed through unchanged.
     */
    public  static SimsDashboardFragment newInstance(Bundle options) {
        SimsDashboardFragment fragment = new SimsDashboardFragment();
        fragment.setArguments(options);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; the white background is then set in code, on top of whatever the layout defines.
        View view = inflater.inflate(R.layout.fragment_sims_dashboard, container, false);
        view.setBackgroundColor(Color.WHITE);
        // This must come before initUI, which reads the school name and every permission flag from
        // pref.
        pref=new UserPreference(getActivity());
        initUI(view);
        return view;
    }

    /**
     * Attaches one listener to sixteen buttons, which it tells apart by view id, then sets
     * visibility for only the fourteen module buttons; the exit and test buttons keep whatever
     * visibility the layout gives them.
     */
    private void initUI(View view) {
        view.findViewById(R.id.settings_Button_SimsDashboardFragment).setOnClickListener(mSButtonClick);
        view.findViewById(R.id.administration_Button_SimsDashboardFragment).setOnClickListener(mSButtonClick);
        view.findViewById(R.id.notification_Button_SimsDashboardFragment).setOnClickListener(mSButtonClick);
        view.findViewById(R.id.parentMsgBoard_Button_SimsDashboardFragment).setOnClickListener(mSButtonClick);
        view.findViewById(R.id.buysmsrequest_Button_SimsDashboardFragment).setOnClickListener(mSButtonClick);
        view.findViewById(R.id.coursemng_Button_SimsDashboardFragment).setOnClickListener(mSButtonClick);
        view.findViewById(R.id.studentMgt_Button_SimsDashboardFragment).setOnClickListener(mSButtonClick);
        view.findViewById(R.id.teacherMgt_Button_SimsDashboardFragment).setOnClickListener(mSButtonClick);
        view.findViewById(R.id.financialMgt_Button_SimsDashboardFragment).setOnClickListener(mSButtonClick);
        view.findViewById(R.id.reportMgt_Button_SimsDashboardFragment).setOnClickListener(mSButtonClick);
        view.findViewById(R.id.payrollMgt_Button_SimsDashBoardFragment).setOnClickListener(mSButtonClick);
        view.findViewById(R.id.inventoryMgt_Button_SimsDashboardFragment).setOnClickListener(mSButtonClick);
        view.findViewById(R.id.classroomMgt_Button_SimsDashboardFragment).setOnClickListener(mSButtonClick);
        view.findViewById(R.id.btncreachnurserymng).setOnClickListener(mSButtonClick);
        view.findViewById(R.id.exit_Button_SimsDashboardFragment).setOnClickListener(mSButtonClick);
        view.findViewById(R.id.test).setOnClickListener(mSButtonClick);
        // The title comes from the school name stored in preferences, through setTitle inherited
        // from BaseFragment.
        setTitle(pref.getSchoolName());

        // A false flag makes the button GONE rather than INVISIBLE, so it takes no space in the
        // layout; for example, if only the settings and student flags are true, just those two
        // module buttons remain, plus exit and test.
        view.findViewById(R.id.settings_Button_SimsDashboardFragment).setVisibility(pref.getPERMISSION_SETTINGS()?View.VISIBLE:View.GONE);
        view.findViewById(R.id.administration_Button_SimsDashboardFragment).setVisibility(pref.getPERMISSION_ADMINISTRATION()?View.VISIBLE:View.GONE);
        view.findViewById(R.id.notification_Button_SimsDashboardFragment).setVisibility(pref.getPERMISSION_NOTIFICATION()?View.VISIBLE:View.GONE);
        view.findViewById(R.id.parentMsgBoard_Button_SimsDashboardFragment).setVisibility(pref.getPERMISSION_PARENTMESSAGEBOARD()?View.VISIBLE:View.GONE);
        view.findViewById(R.id.buysmsrequest_Button_SimsDashboardFragment).setVisibility(pref.getPERMISSION_BUYSMSREQUESTSUPPORT()?View.VISIBLE:View.GONE);
        view.findViewById(R.id.coursemng_Button_SimsDashboardFragment).setVisibility(pref.getPERMISSION_COURSEMANAGEMENT()?View.VISIBLE:View.GONE);
        view.findViewById(R.id.studentMgt_Button_SimsDashboardFragment).setVisibility(pref.getPERMISSION_STUDENTMANAGEMENT()?View.VISIBLE:View.GONE);
        view.findViewById(R.id.teacherMgt_Button_SimsDashboardFragment).setVisibility(pref.getPERMISSION_STAFFTEACHERMANAGEMENT()?View.VISIBLE:View.GONE);
        view.findViewById(R.id.financialMgt_Button_SimsDashboardFragment).setVisibility(pref.getPERMISSION_FINANCIALMANAGEMENT()?View.VISIBLE:View.GONE);
        view.findViewById(R.id.reportMgt_Button_SimsDashboardFragment).setVisibility(pref.getPERMISSION_REPORTMANAGEMENT()?View.VISIBLE:View.GONE);
        view.findViewById(R.id.payrollMgt_Button_SimsDashBoardFragment).setVisibility(pref.getPERMISSION_PAYROLLMANAGEMENT()?View.VISIBLE:View.GONE);
        view.findViewById(R.id.inventoryMgt_Button_SimsDashboardFragment).setVisibility(pref.getPERMISSION_INVENTORYMANAGEMENT()?View.VISIBLE:View.GONE);
        view.findViewById(R.id.classroomMgt_Button_SimsDashboardFragment).setVisibility(pref.getPERMISSION_CLASSROOMMANAGEMENT()?View.VISIBLE:View.GONE);
        view.findViewById(R.id.btncreachnurserymng).setVisibility(pref.getPERMISSION_CRECHENURSERYMANAGEMENT()?View.VISIBLE:View.GONE);

    }

    /**
     * Shared by all sixteen buttons. fragment starts as null and is set only when a module case
     * passes its permission check, and the commit happens once after the switch, so a denied
     * click, exit, test or any unknown id commits nothing.
     */
    private View.OnClickListener mSButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            BaseFragment fragment = null;
            switch (v.getId()) {
                case R.id.settings_Button_SimsDashboardFragment:
                        // The flag is read again at click time rather than relying on the button
                        // being hidden; a false flag shows the alert built from the permission
                        // string resources and leaves fragment null.
                        if (pref.getPERMISSION_SETTINGS()) {
                            fragment = SettingsFragment.newInstance(null);
                        } else {
                            Utils.showAlert(getActivity(), getString(R.string.permission), getString(R.string.permissionmsg));
                        }
                    break;
                case R.id.administration_Button_SimsDashboardFragment:
                    if (pref.getPERMISSION_ADMINISTRATION()) {
                        fragment = AdministrationFragment.newInstance(null);
                    }else {
                        Utils.showAlert(getActivity(), getString(R.string.permission), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.notification_Button_SimsDashboardFragment:
                    if (pref.getPERMISSION_NOTIFICATION()) {
                        // The stored copy message is reset to an empty string only on the
                        // permitted path, and before SchoolNoticeFragment is created, so the new
                        // fragment is built after the reset.
                        pref.setSchoolNotificationCopyMessage("");
                        fragment = SchoolNoticeFragment.newInstance(null);
                    }else {
                        Utils.showAlert(getActivity(), getString(R.string.permission), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.parentMsgBoard_Button_SimsDashboardFragment:
                    if (pref.getPERMISSION_PARENTMESSAGEBOARD()) {
                        // ParentMsgBoard sits in this same package, which is why it needs no
                        // import.
                        fragment = ParentMsgBoard.newInstance(null);
                    }else {
                        Utils.showAlert(getActivity(), getString(R.string.permission), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.buysmsrequest_Button_SimsDashboardFragment:
                    if (pref.getPERMISSION_BUYSMSREQUESTSUPPORT()) {
                        fragment = BuySMSRequestSupport.newInstance(null);
                    }else {
                        Utils.showAlert(getActivity(), getString(R.string.permission), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.coursemng_Button_SimsDashboardFragment:
                    if (pref.getPERMISSION_COURSEMANAGEMENT()) {
                        fragment = CourseMgtFragment.newInstance(null);
                    }else {
                        Utils.showAlert(getActivity(), getString(R.string.permission), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.studentMgt_Button_SimsDashboardFragment:
                    if (pref.getPERMISSION_STUDENTMANAGEMENT()) {
                        fragment = StudentMgtFragment.newInstance(null);
                    }else {
                        Utils.showAlert(getActivity(), getString(R.string.permission), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.teacherMgt_Button_SimsDashboardFragment:
                    if (pref.getPERMISSION_STAFFTEACHERMANAGEMENT()) {
                        fragment = TeacherManageFragment.newInstance(null);
                    } else {
                        Utils.showAlert(getActivity(), getString(R.string.permission), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.financialMgt_Button_SimsDashboardFragment:
                    if (pref.getPERMISSION_FINANCIALMANAGEMENT()) {
                        fragment = FinanceMngFragment.newInstance(null);
                    } else {
                        Utils.showAlert(getActivity(), getString(R.string.permission), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.reportMgt_Button_SimsDashboardFragment:
                    if (pref.getPERMISSION_REPORTMANAGEMENT()) {
                        fragment = ReportManagement.newInstance(null);
                    } else {
                        Utils.showAlert(getActivity(), getString(R.string.permission), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.payrollMgt_Button_SimsDashBoardFragment:
                    if (pref.getPERMISSION_PAYROLLMANAGEMENT()) {
                        fragment = PayrollManagement.newInstance(null);
                    } else {
                        Utils.showAlert(getActivity(), getString(R.string.permission), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.inventoryMgt_Button_SimsDashboardFragment:
                    if (pref.getPERMISSION_INVENTORYMANAGEMENT()) {
                        fragment = InventoryMgtFragment.newInstance(null);
                    } else {
                        Utils.showAlert(getActivity(), getString(R.string.permission), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.classroomMgt_Button_SimsDashboardFragment:
                    if (pref.getPERMISSION_CLASSROOMMANAGEMENT()) {
                        fragment = ClassRoomManagement.newInstance(null);
                    } else {
                        Utils.showAlert(getActivity(), getString(R.string.permission), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btncreachnurserymng:
                    if (pref.getPERMISSION_CRECHENURSERYMANAGEMENT()) {
                        fragment = CrecheNurseryManagement.newInstance(null);
                    } else {
                        Utils.showAlert(getActivity(), getString(R.string.permission), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.exit_Button_SimsDashboardFragment:

                    // The steps run in this order: stored preferences, including the permission
                    // flags and school name, are cleared first, then LoginActivity is started, and
                    // then the hosting activity is finished so that Back does not lead to it
                    // again.
                    pref.clearAllData();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();


                // There is no break after the exit steps, so control runs on through this label
                // and the default label; both only break, fragment is still null, and nothing is
                // committed. The test button has a listener but no action of its own.
                case R.id.test:

                default:
                    break;
            }

            // Only a fragment that passed its permission check is non-null here; it goes to
            // mCommitCallback, inherited from BaseFragment, with true as the second argument.
            if (fragment != null) {
                mCommitCallback.onFragmentCommit(fragment, true);
            }
        }
    };
}
