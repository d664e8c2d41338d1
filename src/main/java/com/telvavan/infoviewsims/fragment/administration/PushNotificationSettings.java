/*
 * Loads and saves one person's push notification switches. onCreateView binds the master box and
 * the category boxes and reads Person_ID and Name from the arguments. Only when the id is positive
 * does it fetch the current values with GET. Save sends every box back with PUT to the same
 * endpoint. CATEGORIES and chkCategories are paired by index, and both the load and the save build
 * each field name as "Push_" + category + "_Notification_Allowed", so the two directions always
 * use the same keys.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Push (app) notification settings of one person: a master switch and one switch per notification
 * category, the same categories as the SMS/e-mail settings. NotificationSettingFragment opens it
 * through newInstance with "Person_ID" (the person's Person_Identifier) and "Name" (shown on top).
 * A box is checked when its field reads "1", and is sent back as 1 or 0.
 */
public class PushNotificationSettings extends BaseFragment {

    /**
     * Field name parts of the categories, in the order of the category boxes.
     */
    private static final String[] CATEGORIES = {"Acct_Balance", "Attendance", "Behavior", "Bill",
            "Birthday", "Calendar", "Class", "Grades", "Receipt", "Report", "School",
            "Child_Assessment", "Child_Assessment_Daily_Report"};

    private CheckBox chkPush;
    /**
     * This must have the same length and order as CATEGORIES (13 each). If a category is added to
     * CATEGORIES but not here, the loops throw ArrayIndexOutOfBoundsException.
     */
    private CheckBox[] chkCategories;
    /**
     * The id stays 0 when there are no arguments or no Person_ID key. Zero means no person: the
     * load is skipped and saving is refused.
     */
    private int personId = 0;
    private UserPreference pref;

    public static PushNotificationSettings newInstance(Bundle bundle) {
        PushNotificationSettings fragment = new PushNotificationSettings();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pushnotificationsettings, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.push_notification_settings));
        TextView tvName = view.findViewById(R.id.tvname);
        chkPush = view.findViewById(R.id.chkpush);
        // The order must match CATEGORIES. For example, index 7 is chkgrades and CATEGORIES[7] is
        // "Grades", so that box reads and writes Push_Grades_Notification_Allowed.
        chkCategories = new CheckBox[]{
                view.findViewById(R.id.chkacctbal),
                view.findViewById(R.id.chkattendance),
                view.findViewById(R.id.chkbehavior),
                view.findViewById(R.id.chkbill),
                view.findViewById(R.id.chkbirthday),
                view.findViewById(R.id.chkcalendar),
                view.findViewById(R.id.chkclass),
                view.findViewById(R.id.chkgrades),
                view.findViewById(R.id.chkreceipt),
                view.findViewById(R.id.chkreport),
                view.findViewById(R.id.chkschool),
                view.findViewById(R.id.chkchildassessment),
                view.findViewById(R.id.chkchildassessmentreport)};

        Bundle bundle = getArguments();
        if (bundle != null) {
            personId = bundle.getInt("Person_ID", 0);
            tvName.setText(getText(bundle.getString("Name")));
        }

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        // With no positive id, the boxes keep their layout state and no request is made.
        if (personId > 0)
            getSettings();
        return view;
    }

    private void getSettings() {
        HashMap<String, String> map = new HashMap<>();
        // Both ids go into the query string as they are; the school id is not parsed here, unlike
        // in saveSettings.
        map.put("url", Constant.URL + "push_notification_setting?school_id=" + pref.getSchoolId() + "&person_id=" + personId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString returns "" for a missing field, so a missing field or any value
                    // other than "1" leaves the box unchecked. A numeric 1 also reads as "1".
                    chkPush.setChecked(jsonObject.optString("Push_Notification_Allowed").equals("1"));
                    for (int i = 0; i < CATEGORIES.length; i++) {
                        chkCategories[i].setChecked(jsonObject.optString("Push_" + CATEGORIES[i] + "_Notification_Allowed").equals("1"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that is not a JSON object is shown as-is in the error alert, and the
                    // boxes stay as they were.
                    displayErrorAlert(response);
                }
            }

            @Override
            public void onFailed(String error) {
                displayErrorAlert(error);
            }
        });
    }

    private void saveSettings() {
        // Without a person, saving is refused with a toast instead of sending Person_Identifier 0.
        if (personId == 0) {
            Utils.showToast(getActivity(), getString(R.string.select_onerecord));
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("Person_Identifier", personId);
            obj.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
            // Each box goes out as the integer 1 or 0, which matches the "1" test used when
            // loading.
            obj.put("Push_Notification_Allowed", chkPush.isChecked() ? 1 : 0);
            for (int i = 0; i < CATEGORIES.length; i++) {
                obj.put("Push_" + CATEGORIES[i] + "_Notification_Allowed", chkCategories[i].isChecked() ? 1 : 0);
            }
            // Updated_By is the logged-in user's name from preferences, not an id.
            obj.put("Updated_By", pref.getName());
            HashMap<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "push_notification_setting");
            params.put("body", obj.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    displaySuccessAlert(result);
                }

                @Override
                public void onFailed(String error) {
                    displayErrorAlert(error);
                }
            });
        } catch (Exception e) {
            // This is reached when the school id is not numeric. No request is sent and the user
            // sees nothing.
            e.printStackTrace();
        }
    }
}
