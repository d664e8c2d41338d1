package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;

import java.util.List;

/**
 * Offers the suggestions for one lesson-note or lesson-plan field (aspect, core points,
 * objectives, ...). Tapping one sends it back to the target fragment as the "Field" extra with
 * RESULT_OK under the target's request code (210 for every caller: LessonPlan, UpdateLessonPlan,
 * UpdateLessonNotes, LessonNoteFragment); the caller decides which field receives it. Closing
 * without a choice sends nothing.
 */
public class LessonNoteFieldDialog extends BaseDialogFragment {

    /**
     * The suggestions, assigned by the caller before show().
     */
    public static List<String> list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers create this dialog with its constructor, so the title bar is removed here.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lessonnotefielddialog, container, false);
        LinearLayout llayout = (LinearLayout) view.findViewById(R.id.llayout);

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                final View row = inflater.inflate(R.layout.rowlessonnotefield, llayout, false);
                row.setTag(i);
                TextView tvField = (TextView) row.findViewById(R.id.tvfield);
                tvField.setText(list.get(i));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) row.getTag();
                        Intent intent = new Intent();
                        intent.putExtra("Field", list.get(position));
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        dismiss();
                    }
                });
                llayout.addView(row);
            }
        }

        view.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
