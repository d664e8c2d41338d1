package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;

/**
 * Shows a comment or a message in full: the teacher's comment of a crèche assessment
 * (ChildAssessmentReview, CrecheAssessmentReview), an attendance comment (MyAttendance,
 * ReviewStaffTeacherAttendanceFragment). Callers target request code 8 but read nothing back;
 * the dialog only closes.
 */
public class CommentDialogFragment extends BaseDialogFragment {

    /**
     * The text to show, assigned by the caller before show().
     */
    public static String strComment;

    /**
     * 1 puts the dialog in message mode (titled "Message"); anything else shows it as a comment.
     * The inbox screens set it to 1 just before showing their message dialogs, so it is consumed
     * here and reset: a later opener that does not set it gets the comment title.
     */
    public static int isMsg;

    public static CommentDialogFragment newInstance() {
        CommentDialogFragment dialog = new CommentDialogFragment();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.commentviewdialog, container, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvtitle);
        TextView tvComment = (TextView) view.findViewById(R.id.tvcomment);

        tvTitle.setText(isMsg == 1 ? "Message" : "Comment");
        isMsg = 0;
        tvComment.setText(getTextDesk(strComment));

        view.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
