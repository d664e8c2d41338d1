/*
 * Shows the school's groups as a tappable list. When the group cache in user preferences holds a
 * non-empty JSON array, the list is built from it; otherwise it is fetched from the school groups
 * endpoint. Both sources go through fillGroup, which turns each JSON object into a string map in
 * listOfGroups, and then setData rebuilds the row views from that list. Tapping a column header
 * re-sorts the shared list and redraws it. Tapping a row opens the update screen for that group
 * when the stored permission allows it.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewSchoolGroup extends BaseFragment {
    /**
     * Shared by fillGroup, the sort listener and the row clicks. Row tags are indexes into this
     * list, so its order may change only if setData rebuilds the rows afterwards.
     */
    private ArrayList<HashMap<String, String>> listOfGroups = new ArrayList<>();
    private LinearLayout llayout;
    /**
     * Direction handed to Utils.sortString on the next sort. It starts true and flips after every
     * header tap, so tapping the same header twice reverses the order.
     */
    private boolean asc_desc = true;
    private UserPreference pref;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.reviewschoolgroup, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.reviewschoolgroup));
        initUI(view);
        return view;
    }

    private void initUI(final View view) {
        llayout = view.findViewById(R.id.llayout);

        view.findViewById(R.id.tvgroupname).setOnClickListener(sortListner);
        view.findViewById(R.id.tvgrouptype).setOnClickListener(sortListner);

        getData();
    }

    private void getData() {
        // Cleared first so that a repeated load replaces the earlier entries instead of appending
        // duplicates.
        listOfGroups.clear();
        try {
            // If the cached string is not a JSON array, this throws and the catch below only logs
            // it, so no request is made in that case.
            if (new JSONArray(pref.getGroupCache()).length() > 0) {
                fillGroup(pref.getGroupCache());
            } else {
                HashMap<String, String> param = new HashMap<>();
                // Asks for the groups of the school id stored in preferences.
                param.put("url", Constant.URL + "school/groups?school_id=" + pref.getSchoolId());
                new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String responseResult) {
                        fillGroup(responseResult);
                    }

                    @Override
                    public void onFailed(String msg) {
                        displayErrorAlert(msg);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillGroup(String responseResult) {
        try {
            JSONArray jsonArray = new JSONArray(responseResult);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    map.put("School_Group_Identifier", jsonObject.getString("School_Group_Identifier"));
                    map.put("Group_Name", jsonObject.getString("Group_Name"));
                    map.put("Group_Type", jsonObject.getString("Group_Type"));
                    map.put("Group_Description", jsonObject.getString("Group_Description"));
                    listOfGroups.add(map);
                }
            } else {
                // For an empty array the list stays empty, so setData is skipped and the layout is
                // left as it is.
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
            if (listOfGroups.size() > 0) {
                setData();
            }
        } catch (Exception e) {
            // Any parse failure, including a missing key on one object, shows the raw response
            // text instead. Maps added before the failing object stay in the list but are not
            // drawn.
            displayMessage(responseResult);
        }
    }

    private void setData() {
        // Old rows are removed so that redrawing after a sort does not stack a second copy of the
        // list.
        llayout.removeAllViews();
        LayoutInflater minflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfGroups.size(); i++) {
            final View view = minflater.inflate(R.layout.rowreviewschoolgroup, llayout, false);
            HashMap<String, String> map = listOfGroups.get(i);
            // The row's position is stored in its tag so the click handler can look up its map
            // when tapped. setData runs after every sort, so tags and list order stay in step.
            view.setTag(i);
            TextView tvgroupname = view.findViewById(R.id.tvgroupname);
            TextView tvgrouptype = view.findViewById(R.id.tvgrouptype);
            tvgroupname.setText(getText(map.get("Group_Name")));
            tvgrouptype.setText(getText(map.get("Group_Type")));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The permission is read on each tap, not when the rows are built.
                    if (pref.getPERMISSION_UPDATESCHOOLGROUP()) {
                        int position = (int) view.getTag();
                        HashMap<String, String> map = listOfGroups.get(position);
                        {
                            Bundle bundle = new Bundle();
                            // The whole row map, with its identifier, name, type and description,
                            // is passed to the update screen under the key "map".
                            bundle.putSerializable("map", map);
                            Fragment fragment = new UpdateSchoolGroup();
                            fragment.setArguments(bundle);
                            mCommitCallback.onFragmentCommit(fragment, true);
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                }
            });

            llayout.addView(view);
        }
    }

    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Before any data has loaded, header taps do nothing and leave the sort direction
            // unchanged.
            if (listOfGroups == null || listOfGroups.size() == 0) {
                return;
            }
            switch (v.getId()) {
                case R.id.tvgroupname:
                    sortStringData("Group_Name");
                    break;
                case R.id.tvgrouptype:
                    sortStringData("Group_Type");
                    break;
            }

            // The flip comes after sorting, so the first tap sorts with true and the second with
            // false.
            asc_desc = !asc_desc;
            setData();
        }
    };

    private void sortStringData(final String strField) {
        Collections.sort(listOfGroups, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                // Both maps are compared on the same field chosen by the tapped header, using the
                // current direction flag.
                return Utils.sortString(o1.get(strField), o2.get(strField), asc_desc);
            }
        });


    }

}
