/*
 * Shows two menu buttons that open the notification purchase and the support request screens, both
 * gated by one permission flag from UserPreference. onCreateView creates pref before initUI, which
 * wires both buttons to one shared listener and hides them when the flag is off. The listener
 * reads the flag again on each click and hands the chosen screen to mCommitCallback.
 */
package com.telvavan.infoviewsims.fragment.paidservices;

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
 * Buy SMS / request support menu screen. Its two buttons open the notification-bundle purchase and
 * the paid-support request; each is shown and opened only with the permission flag the task search
 * uses for it.
 */
public class BuySMSRequestSupport extends BaseFragment {
    private UserPreference pref;

    /**
     * args goes straight to setArguments; nothing on this screen reads it.
     */
    public static BuySMSRequestSupport newInstance(Bundle args) {
        BuySMSRequestSupport fragment = new BuySMSRequestSupport();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.buysmsrequestsupport, container, false);
        pref = new UserPreference(getActivity());
        initUI(v);
        return v;
    }

    private void initUI(View view) {
        view.findViewById(R.id.btnbuynotification).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnrequestsupport).setOnClickListener(onButtonClick);
        setTitle(getString(R.string.buysms_requestsupport));
        // One flag drives both buttons, so they are always shown or hidden together.
        view.findViewById(R.id.btnbuynotification).setVisibility(pref.getPERMISSION_BUYSMSREQUESTSUPPORT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnrequestsupport).setVisibility(pref.getPERMISSION_BUYSMSREQUESTSUPPORT() ? View.VISIBLE : View.GONE);
    }

    View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays null when the flag is off or the id matches neither case, so nothing is
            // committed.
            Fragment newFragment = null;
            switch (v.getId()) {
                case R.id.btnbuynotification:
                    if (pref.getPERMISSION_BUYSMSREQUESTSUPPORT())
                        newFragment = new BuyNotification();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnrequestsupport:
                    if (pref.getPERMISSION_BUYSMSREQUESTSUPPORT())
                        newFragment = new RequestSupport();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;
            }
            // Each allowed click builds a new screen instance and passes it with true to
            // onFragmentCommit.
            if (newFragment != null)
                mCommitCallback.onFragmentCommit(newFragment, true);
        }
    };
}
