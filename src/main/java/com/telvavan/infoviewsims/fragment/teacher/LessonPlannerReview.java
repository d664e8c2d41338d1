/*
 * Offers three review types in one dropdown, and the next button opens the matching review screen
 * through mCommitCallback. The typed text must exactly equal one of the options, otherwise a toast
 * asks for a selection. The field is cleared before each navigation, so the dropdown is empty
 * again when this screen returns.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class LessonPlannerReview extends BaseFragment {

    private AutoCompleteTextView spLessonNoteType;
    private List<String> listLessonType=new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.lessonplannerreview, container, false);

        setTitle(getString(R.string.lesson_planner_review));
        initUI(rootView);
        // The dropdown starts empty, so a fresh choice is always required before moving on.
        spLessonNoteType.setText("");
        return rootView;
    }

    private void initUI(final View rootView){
        spLessonNoteType =(AutoCompleteTextView)rootView.findViewById(R.id.splessonplantype);

        ImageView imgLessonPlanType=(ImageView)rootView.findViewById(R.id.imglessonplantype);
        listLessonType.clear();
        // Order matters: index 0 opens SchemeOfWorkReview, 1 opens LessonNoteReviewFragment, and 2
        // opens LessonPlanReview in the click handler below.
        listLessonType.add(getString(R.string.scheme_of_work_review));
        listLessonType.add(getString(R.string.lessonnotereview));
        listLessonType.add(getString(R.string.weekly_work_plan_review));
        // The same list passed here is the one the click handler uses to validate the typed text
        // and find its position.
        setDropdownFilter(spLessonNoteType, imgLessonPlanType, listLessonType);
        rootView.findViewById(R.id.imgnext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String slesstuype=spLessonNoteType.getText().toString();
                if(listLessonType.contains(slesstuype)){
                    int pos=listLessonType.indexOf(slesstuype);
                    if(pos==0){
                        spLessonNoteType.setText("");
                        SchemeOfWorkReview fragment = new SchemeOfWorkReview();
                        mCommitCallback.onFragmentCommit(fragment, true);

                    }else if(pos==1) {
                        spLessonNoteType.setText("");
                        LessonNoteReviewFragment fragment = new LessonNoteReviewFragment();
                        mCommitCallback.onFragmentCommit(fragment, true);
                    }else{
                        spLessonNoteType.setText("");
                        LessonPlanReview fragment = new LessonPlanReview();
                        mCommitCallback.onFragmentCommit(fragment, true);
                    }
                }else{
                    Utils.showToast(getActivity(),"Select Lesson Plan Type");
                }
            }
        });
    }
}
