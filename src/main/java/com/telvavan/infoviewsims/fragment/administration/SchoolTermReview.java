/*
 * Fetches the terms of the logged-in user's school and draws one row per term into llayout.
 * getData clears the old state and sends the GET, fillTerms turns each JSON object into a string
 * map in listOfTerms, and setData inflates the rows from that list. Each row's tag is its index
 * into listOfTerms, which the click handler uses to pick the term handed to UpdateSchoolTerm.
 * Editing is gated by the update-term permission flag at tap time, so rows are drawn for every
 * user.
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

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the school's terms. Tapping a row opens UpdateSchoolTerm for that term; the term id is
 * handed over through UpdateSchoolTerm's static map, which that screen reads on start.
 */
public class SchoolTermReview extends BaseFragment {
    /**
     * One map per term, keyed by the API field names; a row's tag is its index here, so this list
     * and the drawn rows must stay in the same order.
     */
    private ArrayList<HashMap<String, String>> listOfTerms = new ArrayList<>();
    private LinearLayout llayout;
    private UserPreference pref;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schooltermreview, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.schooltermreview));
        llayout = view.findViewById(R.id.llayout);
        // Loaded on every view creation, so returning from UpdateSchoolTerm shows the saved values.
        getData();
        return view;
    }

    /**
     * Both the list and the views are cleared before the request, because fillTerms only appends
     * and a reload would otherwise show every term twice.
     */
    private void getData() {
        listOfTerms.clear();
        llayout.removeAllViews();
        HashMap<String, String> param = new HashMap<>();
        param.put("url", Constant.URL + "school_term?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                fillTerms(result);
            }

            @Override
            public void onFailed(String msg) {
                displayErrorAlert(msg);
            }
        });
    }

    /**
     * Id, name and both dates are read with getString, so a term missing one of them throws and
     * the whole response is shown as a message; School_Year and Current_Term_Indicator use
     * optString and become "" when absent.
     */
    private void fillTerms(String result) {
        try {
            JSONArray jsonArray = new JSONArray(result);
            // An empty array only shows a toast; the rows were already removed in getData, so the
            // screen stays empty.
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                    map.put("Term_Name", jsonObject.getString("Term_Name"));
                    map.put("School_Year", jsonObject.optString("School_Year"));
                    map.put("Begin_Date", jsonObject.getString("Begin_Date"));
                    map.put("End_Date", jsonObject.getString("End_Date"));
                    map.put("Current_Term_Indicator", jsonObject.optString("Current_Term_Indicator"));
                    listOfTerms.add(map);
                }
                setData();
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_term));
            }
        } catch (Exception e) {
            // Also reached when the server answers with something other than a JSON array, such as
            // an error object or plain text, which is then shown as is.
            displayMessage(result);
        }
    }

    private void setData() {
        llayout.removeAllViews();
        LayoutInflater minflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfTerms.size(); i++) {
            final View view = minflater.inflate(R.layout.rowschooltermreview, llayout, false);
            HashMap<String, String> map = listOfTerms.get(i);
            // The index is stored on the row so the listener below finds its term without holding
            // the map itself.
            view.setTag(i);
            TextView tvTermName = view.findViewById(R.id.tvtermname);
            TextView tvYear = view.findViewById(R.id.tvyear);
            TextView tvStartDate = view.findViewById(R.id.tvstartdate);
            TextView tvEndDate = view.findViewById(R.id.tvenddate);
            TextView tvCurrentTerm = view.findViewById(R.id.tvcurrentterm);
            tvTermName.setText(getText(map.get("Term_Name")));
            tvYear.setText(getText(map.get("School_Year")));
            tvStartDate.setText(Utils.getDateForAPP(map.get("Begin_Date")));
            tvEndDate.setText(Utils.getDateForAPP(map.get("End_Date")));
            // Only the exact string "1" shows yes; "0", "" or any other value shows no.
            tvCurrentTerm.setText("1".equals(map.get("Current_Term_Indicator")) ? getString(R.string.yes) : getString(R.string.no));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked on every tap rather than when drawing, so users without the flag see
                    // the list but get a toast instead of the edit screen.
                    if (pref.getPERMISSION_UPDATESCHOOLTERM()) {
                        int position = (int) view.getTag();
                        // UpdateSchoolTerm reads the id from its static map in onActivityCreated
                        // and then replaces the map's content with the loaded term.
                        UpdateSchoolTerm.map = new HashMap<>(listOfTerms.get(position));
                        mCommitCallback.onFragmentCommit(new UpdateSchoolTerm(), true);
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                }
            });
            llayout.addView(view);
        }
    }
}
