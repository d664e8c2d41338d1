package com.telvavan.infoviewsims.fragment;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the host activity. Screens and dialogs hand the next screen to it instead of
 * committing fragments themselves.
 */
public interface IOnFragmentCommit {

    /**
     * Places the fragment in the host's content container.
     *
     * @param fragment              the screen to show
     * @param isAllowBackNavigation true to add the change to the back stack, so Back returns to
     *                              the previous screen
     */
    void onFragmentCommit(Fragment fragment, boolean isAllowBackNavigation);
}
