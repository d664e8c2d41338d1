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

import org.json.JSONObject;

/**
 * Edits one school group. ReviewSchoolGroup passes the row in the arguments under "map"
 * (School_Group_Identifier, Group_Name, Group_Type, Group_Description). After a successful save
 * the group cache is reloaded and the screen closes, so the review list shows the change.
 */
public class UpdateSchoolGroup extends BaseFragment {
    private EditText etGroupName, etGroupDesc;
    private Spinner spGroupType;
    private String[] strGroupType;
    private HashMap<String, String> map;
    private UserPreference pref;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.createschoolgroup, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.updateschoolgroup));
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
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("map")) {
            map = (HashMap<String, String>) bundle.getSerializable("map");
            etGroupName.setText(getText(map.get("Group_Name")));
            etGroupDesc.setText(getText(map.get("Group_Description")));
            for (int i = 1; i < strGroupType.length; i++) {
                if (strGroupType[i].equalsIgnoreCase(getText(map.get("Group_Type")))) {
                    spGroupType.setSelection(i);
                    break;
                }
            }
        }
        return view;
    }

    private void submit() {
        if (map == null)
            return;
        String strName = etGroupName.getText().toString().trim();
        if (strName.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.name));
            return;
        }
        if (spGroupType.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.type));
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("School_Group_Identifier", Integer.parseInt(map.get("School_Group_Identifier")));
            obj.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
            obj.put("Group_Name", strName);
            obj.put("Group_Type", strGroupType[spGroupType.getSelectedItemPosition()]);
            obj.put("Group_Description", etGroupDesc.getText().toString().trim());
            obj.put("Updated_By", pref.getName());
            obj.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Administration", "Update School Group"));
            HashMap<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "school/groups");
            params.put("body", obj.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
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
        } catch (Exception e) {
            e.printStackTrace();
        }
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
                pref.setGroupCache(result);
                if (isAdded())
                    getActivity().getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onFailed(String error) {
                if (isAdded())
                    getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
