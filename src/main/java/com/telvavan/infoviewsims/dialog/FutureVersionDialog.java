/*
 * Builds a one-screen notice from the "title" argument. newInstance sets the untitled style, and
 * onCreateView puts the title and a sentence made from it into the layout. If there are no
 * arguments, or the title is empty, a generic subject is used instead.
 */
package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;

/**
 * Notice shown by FinancialStatementsFragment for a statement that this version of the app does
 * not offer yet. The statement's name comes in the "title" argument. OK only closes.
 */
public class FutureVersionDialog extends BaseDialogFragment {

    public static FutureVersionDialog newInstance() {
        FutureVersionDialog dialog = new FutureVersionDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.futureversiondialog, container, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvtitle);
        TextView tvMessage = (TextView) view.findViewById(R.id.tvmessage);

        String strTitle = getArguments() == null ? "" : getText(getArguments().getString("title"));
        tvTitle.setText(strTitle);
        // With an empty title the message reads "This feature will be available in a future
        // version of the app."
        tvMessage.setText((strTitle.length() > 0 ? strTitle : "This feature") + " will be available in a future version of the app.");

        // OK only dismisses; nothing goes back to the caller.
        view.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
