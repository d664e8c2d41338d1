package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;

/**
 * Comment editor for ClassRoomNotification (the notification's comment) and PickUpDropOff (a
 * student's pick-up details). Done sends the edited text back as the "comment" extra with
 * RESULT_OK under the target's request code (253 for both callers). Cancel sends nothing, so the
 * caller keeps its text.
 */
public class CommentClassFragmentFragment extends BaseDialogFragment {

    /**
     * The current text, assigned by the caller before show(); the editor opens with it.
     */
    public static String strComment;

    private EditText etComment;

    public static CommentClassFragmentFragment newInstance() {
        CommentClassFragmentFragment dialog = new CommentClassFragmentFragment();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.commentclassdialog, container, false);
        etComment = (EditText) view.findViewById(R.id.etcomment);
        etComment.setText(getText(strComment));
        etComment.setSelection(etComment.getText().length());

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("comment", etComment.getText().toString().trim());
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
            }
        });

        view.findViewById(R.id.btncancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
