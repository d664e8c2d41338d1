package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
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
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.LoginFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets a user who belongs to several schools pick the one to work in, at login and from
 * Administration's "switch school account". The pick becomes the current school in the
 * preferences, the school's cached data is loaded again the way a one-school login loads it, and
 * the target fragment is told with "School_Identifier" and "School_Name".
 */
public class SelectSchoolDialog extends BaseDialogFragment {

    /**
     * The saved school rows (School_Identifier, School_Name, School_Email, Branch_Indicator), set
     * before show().
     */
    public static ArrayList<HashMap<String, String>> listOfSchool = new ArrayList<>();

    public static SelectSchoolDialog newInstance() {
        SelectSchoolDialog frag = new SelectSchoolDialog();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectsingledialog, container, false);
        ((TextView) view.findViewById(R.id.tvtitle)).setText("Select School");
        LinearLayout llayout = view.findViewById(R.id.llayout);

        if (listOfSchool != null) {
            for (final HashMap<String, String> map : listOfSchool) {
                View row = inflater.inflate(R.layout.rowselectsingle, llayout, false);
                ((TextView) row.findViewById(R.id.tvitem)).setText(getText(map.get("School_Name")));
                row.setOnClickListener(v -> selectSchool(map));
                llayout.addView(row);
            }
        }

        view.findViewById(R.id.btncancel).setOnClickListener(v -> dismiss());
        return view;
    }

    private void selectSchool(HashMap<String, String> map) {
        Activity activity = getActivity();
        UserPreference pref = new UserPreference(activity);
        String schoolId = map.get("School_Identifier");
        pref.setSchoolId(schoolId);
        pref.setSchoolEmail(getText(map.get("School_Email")));
        pref.setSchoolName(getText(map.get("School_Name")));
        LoginFragment.hasBranch = "1".equalsIgnoreCase(map.get("Branch_Indicator"));

        LoginFragment.callCachedApis(schoolId, getText(pref.getRole()), activity, pref);

        Intent intent = new Intent();
        intent.putExtra("School_Identifier", schoolId);
        intent.putExtra("School_Name", map.get("School_Name"));
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
    }
}
