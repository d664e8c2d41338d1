/*
 * Builds one row per guardian from listOfLegalGuardians, each labelled with the tidied full name.
 * A tap turns the row's Person_Identifier into an int argument, closes this dialog and hands a new
 * PushNotificationSettings fragment to the commit callback.
 */
package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.administration.PushNotificationSettings;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the legal guardians of the student chosen on NotificationSettingFragment. Tapping one
 * opens that guardian's push-notification settings with the arguments the other branches of the
 * caller use: "Person_ID" (the guardian's Person_Identifier) and "Name".
 */
public class SelectSingleLegalGuardian extends BaseDialogFragment {

    /**
     * The caller's guardian rows (Person_Identifier, Frist_Name, Middle_Name, Last_Name ...), set
     * before show().
     */
    public static ArrayList<HashMap<String, String>> listOfLegalGuardians = new ArrayList<>();

    /**
     * The style is set in the constructor, so it applies however the fragment is created, not only
     * through a factory method.
     */
    public SelectSingleLegalGuardian() {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectsingledialog, container, false);
        ((TextView) view.findViewById(R.id.tvtitle)).setText("Select Legal Guardian");
        LinearLayout llayout = view.findViewById(R.id.llayout);

        for (final HashMap<String, String> map : listOfLegalGuardians) {
            View row = inflater.inflate(R.layout.rowselectsingle, llayout, false);
            // The text "null" is removed from the middle name, and the whitespace collapse below
            // closes the gap. For example, "Ann", "null", "Lee" gives "Ann  Lee", which is shown
            // as "Ann Lee".
            final String name = getText(map.get("Frist_Name")) + " " + getText(map.get("Middle_Name")).replace("null", "")
                    + " " + getText(map.get("Last_Name"));
            ((TextView) row.findViewById(R.id.tvitem)).setText(name.replaceAll("\\s+", " ").trim());
            row.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                try {
                    // An identifier that will not parse as an int ends the click here; the dialog
                    // stays open and nothing else opens.
                    bundle.putInt("Person_ID", Integer.parseInt(map.get("Person_Identifier")));
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // The bundle carries the same cleaned name that the row shows.
                bundle.putString("Name", name.replaceAll("\\s+", " ").trim());
                dismiss();
                mCommitCallback.onFragmentCommit(PushNotificationSettings.newInstance(bundle), true);
            });
            llayout.addView(row);
        }

        view.findViewById(R.id.btncancel).setOnClickListener(v -> dismiss());
        return view;
    }
}
