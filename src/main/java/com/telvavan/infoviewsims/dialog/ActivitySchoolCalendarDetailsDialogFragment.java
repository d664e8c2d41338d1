/*
 * Shows a read-only details dialog for one school calendar activity, built from the static map
 * that the caller must fill before the dialog creates its view. onCreateView loads the user
 * preference, inflates the layout and hands off to initUI, which adds seven label and value rows
 * and wires the close and update buttons. The update button works only with edit permission: it
 * dismisses the dialog, passes the same map to the update screen through that screen's static
 * hashMap, and asks the inherited commit callback to show it.
 */
package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.administration.UpdateSchoolCalendarFragment;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * This Dialog use for show All Details
 * About ActivitySchool Calander
 */
public class ActivitySchoolCalendarDetailsDialogFragment extends BaseDialogFragment {

    /**
     * Static, so it is shared by every instance and must hold the keys read in initUI
     * (Activity_Name, Activity_Start_Date, Activity_End_Date, Activity_Details, Is_Holiday,
     * Created_By, Created_Datetime) before onCreateView runs.
     */
    public static HashMap<String, String> map;

    /**
     * Created in onCreateView and read later by the update button's click handler to check
     * permission.
     */
    public UserPreference pref;

    public ActivitySchoolCalendarDetailsDialogFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    /**
     * STYLE_NO_TITLE with theme 0 keeps the default theme for that style and removes the dialog's
     * title area.
     */
    public static ActivitySchoolCalendarDetailsDialogFragment newInstance() {
        ActivitySchoolCalendarDetailsDialogFragment frag = new ActivitySchoolCalendarDetailsDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        pref = new UserPreference(getActivity());
        View view = inflater.inflate(R.layout.activityschoolcalendardetailsdialog, container, false);
        // Also asks the dialog window to drop its title feature, alongside the style set in
        // newInstance.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        LinearLayout llitemsrevenue = view.findViewById(R.id.llitemsrevenue);
        LayoutInflater li = LayoutInflater.from(getActivity());
        TextView tvinfo, tv1;
        View addedView;

        // One pass per case 0 to 6, so rows appear in this order. For example, i = 1 builds the
        // "From: " row, with Activity_Start_Date formatted by Utils.getDateForAPP.
        for (int i = 0; i < 7; i++) {
            // Inflated with attachToRoot false so the row gets the container's layout params but
            // is only added by the explicit addView below.
            addedView = li.inflate(R.layout.rowrevenuedialog, llitemsrevenue, false);
            tvinfo = addedView.findViewById(R.id.tvinfo);
            tv1 = addedView.findViewById(R.id.tv1);

            switch (i) {
                case 0:
                    tv1.setText(getString(R.string.activityname) + ": ");
                    tvinfo.setText(getTextDesk(map.get("Activity_Name")));
                    break;
                case 1:
                    tv1.setText(getString(R.string.from) + ": ");
                    tvinfo.setText(Utils.getDateForAPP(map.get("Activity_Start_Date")));
                    break;
                case 2:
                    tv1.setText(getString(R.string.to) + ": ");
                    tvinfo.setText(Utils.getDateForAPP(map.get("Activity_End_Date")));
                    break;
                case 3:
                    tv1.setText(getString(R.string.details) + ": ");
                    tvinfo.setText(getTextDesk(map.get("Activity_Details")));
                    break;
                case 4:
                    tv1.setText(getString(R.string.holidiay) + ": ");
                    // The comparison ignores case and matches only the text "1", which shows yes;
                    // any other value, such as "0", shows no.
                    if(map.get("Is_Holiday").equalsIgnoreCase("1"))
                        tvinfo.setText(getString(R.string.yes));
                    else
                        tvinfo.setText(getString(R.string.no));

                    break;
                case 5:
                    tv1.setText(getString(R.string.created_by) + ": ");
                    tvinfo.setText(getTextDesk(map.get("Created_By")));
                    break;

                case 6:
                    tv1.setText(getString(R.string.created_on)+": ");
                    tvinfo.setText(Utils.getDateForAPP(map.get("Created_Datetime")));
                    break;

            }
            // Appending in loop order keeps the label sequence fixed on screen.
            llitemsrevenue.addView(addedView);
        }
        view.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        view.findViewById(R.id.btnupdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without getPERMISSION_EDITGRADE the dialog stays open and only a toast is shown.
                if(pref.getPERMISSION_EDITGRADE()) {
                    // This dialog is dismissed first. The transaction below is never committed:
                    // no fragment tagged "dialog" is open here, and committing it would only add
                    // an empty back-stack entry. The update screen opens in its own transaction.
                    dismiss();
                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    UpdateSchoolCalendarFragment checkOutFragment = UpdateSchoolCalendarFragment.getInstance(new Bundle());
                    // Assigns the same map reference to the update fragment's static field before
                    // the commit, so the fragment finds the data when it builds its view.
                    UpdateSchoolCalendarFragment.hashMap = map;
                    // Shows the new fragment through the inherited commit callback rather than
                    // through the transaction built above.
                    mCommitCallback.onFragmentCommit(checkOutFragment, true);
                }else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
    }
}
