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
import com.telvavan.infoviewsims.utils.Utils;

/**
 * Change-password dialog of ProfileFragment (request code 102). The user enters the current
 * password, which must match the "currpass" argument, and the new one twice. The new password is
 * sent back as the "newpass" extra; ProfileFragment keeps it and stores it with the profile's next
 * save. Cancel sends nothing.
 */
public class ChangePassword extends BaseDialogFragment {

    private EditText etCurrentPassword, etNewPassword, etConfirmPassword;

    public static ChangePassword newInstance() {
        ChangePassword dialog = new ChangePassword();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.changepassworddialog, container, false);
        etCurrentPassword = (EditText) view.findViewById(R.id.etcurrentpassword);
        etNewPassword = (EditText) view.findViewById(R.id.etnewpassword);
        etConfirmPassword = (EditText) view.findViewById(R.id.etconfirmpassword);

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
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

    /**
     * The checks run in order and only the first failing one is shown.
     */
    private void changePassword() {
        String strCurrent = getArguments() == null ? "" : getText(getArguments().getString("currpass"));
        String strNew = etNewPassword.getText().toString();
        String strConfirm = etConfirmPassword.getText().toString();

        if (!etCurrentPassword.getText().toString().equals(strCurrent)) {
            Utils.showToast(getActivity(), "The current password is not correct");
            etCurrentPassword.requestFocus();
        } else if (strNew.trim().length() == 0) {
            Utils.showToast(getActivity(), "Enter the new password");
            etNewPassword.requestFocus();
        } else if (!strNew.equals(strConfirm)) {
            Utils.showToast(getActivity(), "The new passwords do not match");
            etConfirmPassword.requestFocus();
        } else {
            Intent intent = new Intent();
            intent.putExtra("newpass", strNew);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            dismiss();
        }
    }
}
