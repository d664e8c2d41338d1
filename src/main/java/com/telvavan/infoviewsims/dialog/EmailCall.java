package com.telvavan.infoviewsims.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Contact action for a person listed in the student and staff search screens
 * (StudentSearchDialogFragment, StudentsByClassroomFragment, SearchEmployee,
 * SearchStudentFragment): it shows the number or address and, on confirmation, calls it or writes
 * an e-mail to it. The "Email_Call" argument is a map with "Email_Call_Type" ("Call" or "Email")
 * and "Phone" or "Email".
 */
public class EmailCall extends BaseDialogFragment {

    public static EmailCall newInstance() {
        EmailCall dialog = new EmailCall();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emailcalldialog, container, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvtitle);
        TextView tvContact = (TextView) view.findViewById(R.id.tvcontact);
        Button btnAction = (Button) view.findViewById(R.id.btnaction);

        // Callers build the map as HashMap<String, String> or HashMap<String, Object>.
        HashMap<String, Object> map = getArguments() == null ? null : (HashMap<String, Object>) getArguments().getSerializable("Email_Call");
        if (map == null) {
            dismiss();
            return view;
        }
        final boolean isEmail = "Email".equalsIgnoreCase(String.valueOf(map.get("Email_Call_Type")));
        Object contact = map.get(isEmail ? "Email" : "Phone");
        final String strContact = getText(contact == null ? null : String.valueOf(contact));

        tvTitle.setText(isEmail ? "Send e-mail" : "Call");
        tvContact.setText(getTextDesk(strContact));
        btnAction.setText(isEmail ? "E-mail" : "Call");
        // Without a number or address there is nothing to call or write to.
        btnAction.setEnabled(strContact.trim().length() > 0);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (isEmail) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + strContact.trim()));
                    startActivity(Intent.createChooser(intent, "Send e-mail"));
                } else {
                    Utils.dialPhone(getActivity(), strContact.trim());
                }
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
