/*
 * A menu screen for creche and nursery management: it inflates the menu layout, builds a
 * UserPreference, and wires eleven buttons to one shared click listener. Each button is shown only
 * when its matching permission flag from the preference is true, and hidden otherwise. On a click,
 * the listener checks that permission again and creates the matching screen. It hands that screen
 * to the inherited mCommitCallback, or shows a permission toast instead. The preference must exist
 * before either the visibility setup or a click reads it, so onCreateView creates it first.
 */
package com.telvavan.infoviewsims.fragment.creachenursery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.utils.Utils;

public class CrecheNurseryManagement extends BaseFragment {
    /**
     * Created in onCreateView and read by both initUI and the click listener, so it is null until
     * the view has been created.
     */
    private UserPreference pref;



    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public CrecheNurseryManagement() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself; attaching
        // here as well would add it twice.
        View view = inflater.inflate(R.layout.crechenurserymng, container, false);
        // Must run before initUI, which calls the permission getters on pref right away.
        pref = new UserPreference(getActivity());
        initUI(view);
        return view;
    }

    /**
     * The bundle is only attached with setArguments; nothing in this class reads those arguments
     * back.
     */
    public static CrecheNurseryManagement newInstance(Bundle bundle) {
        CrecheNurseryManagement fragment = new CrecheNurseryManagement();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initUI(View view) {
        // setTitle comes from BaseFragment and receives the localized menu title.
        setTitle(getString(R.string.creachnurserymng));

        // All eleven buttons share one listener, which tells them apart by view id in its switch,
        // so a new button needs both a line here and a case there.
        view.findViewById(R.id.btnclassdevelopmentassessment).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnncgraderecording).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btncrecheassessmentreview).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnchildassessmentreview).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btngraderecordingreview).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btncreatedevelopmentcategory).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btndevelopmentcategoryreview).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnassignclasscategory).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnchilddevelopmentassessment).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnchildassessmentnotification).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnchildassessmentreport).setOnClickListener(btnClickListener);

        // Each button maps to one permission getter, and the same pairs are checked again in the
        // listener. For example, if getPERMISSION_ASSIGNCLASSCATEGORY() returns false,
        // btnassignclasscategory becomes GONE and takes no space in the layout. Visibility is set
        // only once per view creation, so later preference changes are not reflected until the
        // view is rebuilt.
        view.findViewById(R.id.btnclassdevelopmentassessment).setVisibility(pref.getPERMISSION_CLASSDEVELOPMENTASSESSMENT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnchilddevelopmentassessment).setVisibility(pref.getPERMISSION_CHILDDEVELOPMENTASSESSMENT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnncgraderecording).setVisibility(pref.getPERMISSION_NURSERYCRECHEGRADERECORDING() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btncrecheassessmentreview).setVisibility(pref.getPERMISSION_CRECHEASSESSMENTREVIEW() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnchildassessmentreview).setVisibility(pref.getPERMISSION_CHILDASSESSMENTREVIEW() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnchildassessmentnotification).setVisibility(pref.getPERMISSION_CHILDASSESSMENTNOTIFICATION() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnchildassessmentreport).setVisibility(pref.getPERMISSION_CHILDASSESSMENTREPORT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btngraderecordingreview).setVisibility(pref.getPERMISSION_NURSERYCRECHEGRADERECORDINGREVIEW() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btncreatedevelopmentcategory).setVisibility(pref.getPERMISSION_ADDCHILDASSESSMENTCATEGORY() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btndevelopmentcategoryreview).setVisibility(pref.getPERMISSION_DEVELOPMENTCATEGORYREVIEW() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnassignclasscategory).setVisibility(pref.getPERMISSION_ASSIGNCLASSCATEGORY() ? View.VISIBLE : View.GONE);

    }

    /**
     * Created when the fragment is constructed, before pref exists. This is fine because pref is
     * only read inside onClick, which runs after initUI has attached the listener.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays null when the permission is denied or the clicked id matches no case. In those
            // cases nothing is committed.
            BaseFragment fragment = null;
            switch (v.getId()) {
                case R.id.btnclassdevelopmentassessment:
                    // The permission is read again at click time rather than trusting the button's
                    // visibility. When it is false, the user sees the shared permission message
                    // and no screen is created.
                    if (pref.getPERMISSION_CLASSDEVELOPMENTASSESSMENT()) {
                        fragment = new ClassDevelopAssessmentFragment();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnncgraderecording:
                    if (pref.getPERMISSION_NURSERYCRECHEGRADERECORDING()) {
                        fragment = new NCRecordingGradeFragment();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btncrecheassessmentreview:
                    if (pref.getPERMISSION_CRECHEASSESSMENTREVIEW()) {
                      // Every case follows the same pattern: the permission is true, so a fresh
                      // screen instance is created; otherwise the same toast is shown.
                      fragment =   new CrecheAssessmentReview();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnchildassessmentreview:
                    if (pref.getPERMISSION_CHILDASSESSMENTREVIEW()) {
                        fragment = new ChildAssessmentReview();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btngraderecordingreview:
                    if (pref.getPERMISSION_NURSERYCRECHEGRADERECORDINGREVIEW()) {
                        fragment = new NCRecordingGradeReviewFragment();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btncreatedevelopmentcategory:
                    if (pref.getPERMISSION_ADDCHILDASSESSMENTCATEGORY()) {
                        fragment   = new CreateChildDevelopmentCategory();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btndevelopmentcategoryreview:
                    if (pref.getPERMISSION_DEVELOPMENTCATEGORYREVIEW()) {
                        fragment = new ChildCategoryReview();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnassignclasscategory:
                    if (pref.getPERMISSION_ASSIGNCLASSCATEGORY()) {
                        fragment = new AssignClassCategory();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnchilddevelopmentassessment:
                    if (pref.getPERMISSION_CHILDDEVELOPMENTASSESSMENT()) {
                        fragment = new ChildDevelopmentAssessment();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnchildassessmentnotification:
                    if (pref.getPERMISSION_CHILDASSESSMENTNOTIFICATION()) {
                        fragment = new ChildAssessmentNotification();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;

                // Handles the eleventh button wired in initUI; an id wired there but missing here
                // would silently do nothing.
                case R.id.btnchildassessmentreport:
                    if (pref.getPERMISSION_CHILDASSESSMENTREPORT()) {
                        fragment = new ChildAssessmentReport();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
            }
            // Guards the commit so that a denied permission or an unknown id only produces the
            // toast, or nothing at all.
            if (fragment != null) {
                // mCommitCallback is inherited from BaseFragment and performs the actual
                // transition, receiving the new screen and the flag true.
                mCommitCallback.onFragmentCommit(fragment, true);
            }
        }
    };

}
