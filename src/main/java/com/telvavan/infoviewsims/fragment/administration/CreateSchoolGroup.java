/*
 * Collects a group's name, type and description and checks them in submit. save then posts the
 * JSON, and on success clears the form and reloads the group list into the preferences in the
 * background. submit builds the fields shared by any group, and save adds what belongs only to
 * creation. This lets a subclass override getTitleId, submit or save and reuse the same form. The
 * reload is sent only after a reply with a message, and a failed reload is ignored.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a school group (a named set of students, teachers or staff, by R.array.grouptype;
 * position 0 is the prompt). On success the school's group list is reloaded into the group cache,
 * which ReviewSchoolGroup and the group pickers read. UpdateSchoolGroup extends it.
 */
public class CreateSchoolGroup extends BaseFragment {
    /**
     * Protected so a subclass can fill and read the same form.
     */
    protected EditText etGroupName, etGroupDesc;
    protected Spinner spGroupType;
    /**
     * Spinner labels; the selected label itself is sent as Group_Type, so the entry at index 0 is
     * the prompt and is rejected.
     */
    protected String[] strGroupType;
    protected UserPreference pref;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.createschoolgroup, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(getTitleId()));
        etGroupName = view.findViewById(R.id.etgroupname);
        etGroupDesc = view.findViewById(R.id.etgroupdesc);
        spGroupType = view.findViewById(R.id.spgrouptype);
        strGroupType = getResources().getStringArray(R.array.grouptype);
        spGroupType.setAdapter(spinnerAdap(strGroupType));
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return view;
    }

    /**
     * Title resource for the screen; a subclass returns its own.
     */
    protected int getTitleId() {
        return R.string.schoolgroup;
    }

    protected void submit() {
        String strName = etGroupName.getText().toString().trim();
        if (strName.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.name));
            return;
        }
        // Position 0 is the prompt entry, so it means no type was chosen.
        if (spGroupType.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.type));
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            // parseInt throws on a non-numeric school id; the catch below then ends submit without
            // saving.
            obj.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
            obj.put("Group_Name", strName);
            obj.put("Group_Type", strGroupType[spGroupType.getSelectedItemPosition()]);
            obj.put("Group_Description", etGroupDesc.getText().toString().trim());
            obj.put("Updated_By", pref.getName());
            save(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the group the form describes (School_Identifier, Group_Name, Group_Type,
     * Group_Description, Updated_By): here as a new group.
     */
    protected void save(JSONObject obj) throws JSONException {
        // Created_By is added only here, so the fields built in submit hold nothing specific to
        // creation.
        obj.put("Created_By", pref.getName());
        obj.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Administration", "Create School Group"));
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/groups");
        params.put("body", obj.toString());
        new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // Only a reply with a message key resets the form and refreshes the cache; the
                    // alert is shown either way.
                    if (object.has("message")) {
                        etGroupName.setText("");
                        etGroupDesc.setText("");
                        // Back to the prompt entry, so the next submit again requires a type
                        // choice.
                        spGroupType.setSelection(0);
                        refreshGroupCache();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                displaySuccessAlert(result);
            }

            @Override
            public void onFailed(String error) {
                displayErrorAlert(error);
            }
        });
    }

    /**
     * Fetches the school's whole group list without a progress message; if the request fails, the
     * previous cache stays as it was.
     */
    private void refreshGroupCache() {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/groups?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // Stores the reply text as received, without parsing it.
                pref.setGroupCache(result);
            }

            @Override
            public void onFailed(String error) {
            }
        });
    }
}
