package com.telvavan.infoviewsims.fragment;

/**
 * Implemented by the host activity. A screen sends its title when it is set and again each time
 * the screen resumes.
 */
public interface IOnFragmentResume {

    void onSetTitle(String title);
}
