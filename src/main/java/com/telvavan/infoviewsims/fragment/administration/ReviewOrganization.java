/*
 * Fetches the school's organizations once, when the view is created. Each reply row is kept as a
 * string map in listOfOrganization. setData redraws the rows into llayout every time the search
 * text changes. Filtering runs on the cached list as a case-insensitive substring match on
 * Organization_Name, with no new request. When a row is tapped, a copy of its map goes into
 * UpdateOrganization.organizationMap before that fragment is committed, so the static field
 * carries the row to the next screen.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the school's organizations, filtered by the search text. Tapping a row opens
 * UpdateOrganization, which takes the row through its static organizationMap (it needs
 * Organization_Identifier and Address_Identifier, plus the fields it shows).
 */
public class ReviewOrganization extends BaseFragment {
    /**
     * Holds every fetched row. The filter only hides rows and never removes them, and each row
     * view's tag is an index into this list.
     */
    private ArrayList<HashMap<String, String>> listOfOrganization = new ArrayList<>();
    private LinearLayout llayout;
    private EditText etSearch;
    private UserPreference pref;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.revieworganization, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.review_organization));
        llayout = view.findViewById(R.id.llayout);
        etSearch = view.findViewById(R.id.etsearch);
        // Each edit redraws the list. If text is typed before the reply arrives, setData runs over
        // an empty list and draws nothing.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setData(s.toString().trim());
            }
        });
        getOrganization();
        return view;
    }

    private void getOrganization() {
        // Clearing the list and views first keeps a repeated call from appending duplicate rows.
        listOfOrganization.clear();
        llayout.removeAllViews();
        HashMap<String, String> param = new HashMap<>();
        param.put("url", Constant.URL + "organization?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Every field of the row is kept, so UpdateOrganization finds all the
                            // keys it fills its form from.
                            HashMap<String, String> map = new HashMap<>();
                            Iterator<String> keys = jsonObject.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Every value is stored as text, so numeric fields such as
                                // Organization_Identifier reach UpdateOrganization as strings.
                                map.put(key, jsonObject.getString(key));
                            }
                            listOfOrganization.add(map);
                        }
                        // The current search text is applied as soon as data arrives, so anything
                        // typed during loading still filters.
                        setData(etSearch.getText().toString().trim());
                    } else {
                        // An empty array only shows a toast, and the list stays empty.
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    // On a parse failure, the reply text is shown. Rows parsed before the failure
                    // stay in the list but are not drawn, because setData is not reached.
                    displayMessage(result);
                }
            }

            @Override
            public void onFailed(String msg) {
                displayErrorAlert(msg);
            }
        });
    }

    private void setData(String strSearch) {
        llayout.removeAllViews();
        LayoutInflater minflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfOrganization.size(); i++) {
            HashMap<String, String> map = listOfOrganization.get(i);
            // An empty search shows every row. Otherwise both sides are lowercased, so "lib"
            // matches "City Library".
            if (strSearch.length() > 0 && !getText(map.get("Organization_Name")).toLowerCase().contains(strSearch.toLowerCase()))
                continue;
            final View view = minflater.inflate(R.layout.rowrevieworganization, llayout, false);
            // The tag is the index in the full list, not the visible position, so filtering cannot
            // open the wrong row. For example, with rows A, B and C and only C matching, C's tag
            // is still 2.
            view.setTag(i);
            TextView tvName = view.findViewById(R.id.tvname);
            TextView tvPhone = view.findViewById(R.id.tvphone);
            TextView tvEmail = view.findViewById(R.id.tvemail);
            TextView tvStatus = view.findViewById(R.id.tvstatus);
            tvName.setText(getText(map.get("Organization_Name")));
            tvPhone.setText(getText(map.get("Phone_Number_1")));
            tvEmail.setText(getText(map.get("Email_Address_1")));
            tvStatus.setText(getText(map.get("Organization_Status")));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) view.getTag();
                    // The map is copied, so changes made through organizationMap do not touch the
                    // cached row.
                    UpdateOrganization.organizationMap = new HashMap<>(listOfOrganization.get(position));
                    mCommitCallback.onFragmentCommit(new UpdateOrganization(), true);
                }
            });
            llayout.addView(view);
        }
    }
}
