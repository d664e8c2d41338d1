package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;

/**
 * Shown by GBookAccountFragment right after a GBook account was created: the user name
 * ("username" argument) and password ("pass" argument) that were sent for it, so they can be
 * passed on to the guardian. OK only closes; no result goes back (the caller's request code 1 is
 * its student-search result).
 */
public class GBookUserAccount extends BaseDialogFragment {

    public static GBookUserAccount newInstance() {
        GBookUserAccount dialog = new GBookUserAccount();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gbookuseraccountdialog, container, false);
        TextView tvUserName = (TextView) view.findViewById(R.id.tvusername);
        TextView tvPassword = (TextView) view.findViewById(R.id.tvpassword);

        Bundle bundle = getArguments();
        if (bundle != null) {
            tvUserName.setText(getTextDesk(bundle.getString("username")));
            tvPassword.setText(getTextDesk(bundle.getString("pass")));
        }

        view.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
