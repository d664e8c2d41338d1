/*
 * Edits an existing school group by reusing CreateSchoolGroup's form and checks. onCreateView lets
 * the parent build the form, then fills the name, description and group type from the "map"
 * argument. submit does nothing until that map is present, and save adds the group id and an
 * activity-log entry to the given JSON object before sending it as a PUT. A reply that carries
 * "message" counts as saved: the group cache is fetched again and the screen is popped, while any
 * other reply is shown and the form stays open.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one school group. ReviewSchoolGroup passes the row in the arguments under "map"
 * (School_Group_Identifier, Group_Name, Group_Type, Group_Description). After a successful save
 * the group cache is reloaded and the screen closes, so the review list shows the change.
 * The form and its checks are CreateSchoolGroup's.
 */
public class UpdateSchoolGroup extends CreateSchoolGroup {
    /**
     * Null until arguments with "map" are read; submit returns silently while it is null.
     */
    private HashMap<String, String> map;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("map")) {
            map = (HashMap<String, String>) bundle.getSerializable("map");
            etGroupName.setText(getText(map.get("Group_Name")));
            etGroupDesc.setText(getText(map.get("Group_Description")));
            // Index 0 is never matched. The comparison ignores case, so "class" selects "Class",
            // and with no match the spinner keeps the parent's selection.
            for (int i = 1; i < strGroupType.length; i++) {
                if (strGroupType[i].equalsIgnoreCase(getText(map.get("Group_Type")))) {
                    spGroupType.setSelection(i);
                    break;
                }
            }
        }
        return view;
    }

    @Override
    protected int getTitleId() {
        return R.string.updateschoolgroup;
    }

    @Override
    protected void submit() {
        if (map == null)
            return;
        super.submit();
    }

    @Override
    protected void save(JSONObject obj) throws JSONException {
        // The id is held as a string and sent as an integer; a non-numeric value throws
        // NumberFormatException out of save.
        obj.put("School_Group_Identifier", Integer.parseInt(map.get("School_Group_Identifier")));
        obj.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Administration", "Update School Group"));
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/groups");
        params.put("body", obj.toString());
        new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // Only a JSON object with "message" leads to the reload; any other JSON or a
                    // non-JSON reply is shown through displaySuccessAlert and the screen stays
                    // open.
                    if (object.has("message")) {
                        Utils.showToast(getActivity(), object.getString("message"));
                        reloadGroupsAndClose();
                    } else {
                        displaySuccessAlert(result);
                    }
                } catch (Exception e) {
                    displaySuccessAlert(result);
                }
            }

            @Override
            public void onFailed(String error) {
                displayErrorAlert(error);
            }
        });
    }

    /**
     * ReviewSchoolGroup draws from the group cache, so the cache is reloaded before going back.
     */
    private void reloadGroupsAndClose() {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/groups?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // The reply is stored as the cache without being parsed.
                pref.setGroupCache(result);
                // The reload can finish after this fragment has left its activity; without
                // isAdded, getActivity could be null here.
                if (isAdded())
                    getActivity().getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onFailed(String error) {
                // A failed reload still closes the screen; the cache then keeps its previous
                // content.
                if (isAdded())
                    getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
