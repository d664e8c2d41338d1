/*
 * Fetches the household report for the user's school, turns each group of guardians into one row
 * map with a display name, a joined identifier and a student count, and lists the rows in a
 * scrolling layout. getHouseHold resets state and requests data; sortData fills listOfHouseHold
 * and mapStudents and then calls setData to draw rows. Header clicks re-sort the shared list
 * through the two comparators, which read asc_desc, and searchHH re-applies the current search
 * text. Tapping a row opens a HouseHold fragment with that household's student list and row map.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HouseHoldReport extends BaseFragment {

    private View view;
    private UserPreference pref;
    private ImageView imgsearch;
    private EditText etSearch;
    private LinearLayout llayout;
    private TextView tvTotal;
    /**
     * Full, unfiltered rows as parsed; each map holds Legal_Guardian_Identifier, House_Hold_Name
     * and Num_Of_Students as strings. Sorting reorders this list in place.
     */
    private ArrayList<HashMap<String, String>> listOfHouseHold = new ArrayList<>();
    /**
     * Student entries per household, keyed by the same identifier string stored in each row, so a
     * tapped row can find its students.
     */
    private HashMap<String, ArrayList<String>> mapStudents = new HashMap<>();

    /**
     * Package-visible so both comparators can read it during a sort; header clicks flip it after
     * each sort.
     */
    boolean asc_desc = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // When setView returns non-null for the view kept from an earlier call, that view is
        // returned as is and no new request is made.
        if (setView(view) != null) {
            return view;
        }
        view = inflater.inflate(R.layout.householdreport_layout, container, false);
        setTitle(getString(R.string.house_hold_report));

        pref = new UserPreference(getActivity());
        initUI(view);
        getHouseHold();
        return view;
    }

    private void initUI(View view) {

        etSearch = (EditText) view.findViewById(R.id.edtsearch);
        imgsearch = (ImageView) view.findViewById(R.id.imgsearch);
        llayout = (LinearLayout) view.findViewById(R.id.llayout);
        tvTotal = (TextView) view.findViewById(R.id.tvtotal);

        view.findViewById(R.id.tvhousehold).setOnClickListener(view1 -> {

            // The comparator reads asc_desc while sorting, so this sort uses the value from before
            // the toggle below; the next click sorts the other way.
            Collections.sort(listOfHouseHold, new HouseHoldNameComparator(HouseHoldReport.this));
            asc_desc = !asc_desc;
            // Redraws through searchHH so any search text still filters the newly ordered list.
            searchHH();
        });

        view.findViewById(R.id.tvnumber).setOnClickListener(view1 -> {

            Collections.sort(listOfHouseHold, new StudentCountComparator(HouseHoldReport.this));
            asc_desc = !asc_desc;
            searchHH();
        });


        etSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {


                // Only clearing the field restores the full list; typed text filters nothing until
                // the search icon is tapped.
                if (s.toString().length() == 0) {


                    setData(listOfHouseHold);

                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {


            }
        });


        imgsearch.setOnClickListener(view1 -> {

            searchHH();
        });
    }

    private void searchHH() {

        // Case-insensitive substring match on the household name; for example, searching "ee"
        // keeps "Lee/Park". Empty text shows every row.
        if (etSearch.getText().toString().length() > 0) {

            ArrayList<HashMap<String, String>> searchList = new ArrayList<>();

            String searchHH = etSearch.getText().toString().toLowerCase();
            for (HashMap<String, String> map : listOfHouseHold) {

                if (map.get("House_Hold_Name").toLowerCase().contains(searchHH)) {

                    searchList.add(map);
                }
            }

            setData(searchList);

        } else {
            setData(listOfHouseHold);
        }
    }

    private void getHouseHold() {

        // Clears old rows and both stores before the request so a reload does not append to
        // earlier results.
        llayout.removeAllViews();
        listOfHouseHold.clear();
        mapStudents.clear();

        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "householding_report?school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {

                sortData(result);
            }

            @Override
            public void onFailed(String result) {

                displayErrorAlert(result);
            }
        });
    }

    /**
     * Expects a JSON array of groups, each an array of guardian objects; a group of one becomes a
     * row named by first and last name, a larger group a row named by its joined last names.
     */
    private void sortData(String result) {

        try {

            JSONArray jsonArray = new JSONArray(result);

            // Counts groups in the response; setData overwrites it with the number of rows
            // actually built.
            tvTotal.setText("No. Of Families: " + jsonArray.length());

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONArray jsonArray1 = jsonArray.getJSONArray(i);

                if (jsonArray1.length() == 1) {

                    JSONObject jsonObject = jsonArray1.getJSONObject(0);

                    HashMap<String, String> map1 = new HashMap<>();
                    map1.put("Legal_Guardian_Identifier", jsonObject.getString("Legal_Guardian_Identifier"));
                    map1.put("House_Hold_Name", jsonObject.getString("Legal_Guardian_First_Name") + " " + jsonObject.getString("Legal_Guardian_Last_Name"));

                    ArrayList<String> s = new ArrayList<>();
                    JSONArray sArray = jsonObject.getJSONArray("Students");
                    for (int a = 0; a < sArray.length(); a++) {

                        s.add(sArray.getString(a));
                    }

                    map1.put("Num_Of_Students", String.valueOf(s.size()));
                    mapStudents.put(map1.get("Legal_Guardian_Identifier"), s);

                    listOfHouseHold.add(map1);

                } else {

                    // Several guardians share one household: join distinct last names and all identifiers
                    String Legal_Guardian_Last_Name = "";
                    String Legal_Guardian_Identifier = "";
                    // Identifiers are joined with underscores, for example A1 and B2 give "A1_B2",
                    // which becomes the row's key in mapStudents.
                    for (int j = 0; j < jsonArray1.length(); j++) {

                        JSONObject jsonObject = jsonArray1.getJSONObject(j);
                        // Each last name is matched as a whole entry of the joined text, so only
                        // exact repeats are skipped. For example, Lee, Lee, Park gives
                        // "Lee/Park".
                        if (!("/" + Legal_Guardian_Last_Name).contains("/" + jsonObject.getString("Legal_Guardian_Last_Name") + "/")) {
                            Legal_Guardian_Last_Name = Legal_Guardian_Last_Name + jsonObject.getString("Legal_Guardian_Last_Name") + "/";
                        }

                        Legal_Guardian_Identifier = Legal_Guardian_Identifier + jsonObject.getString("Legal_Guardian_Identifier") + "_";
                    }

                    // Drops the trailing separator, for example "Lee/Park/" becomes "Lee/Park". A
                    // group with no guardians makes lastIndexOf return -1, so substring throws and
                    // the catch below ends parsing.
                    Legal_Guardian_Last_Name = Legal_Guardian_Last_Name.substring(0, Legal_Guardian_Last_Name.lastIndexOf("/"));
                    Legal_Guardian_Identifier = Legal_Guardian_Identifier.substring(0, Legal_Guardian_Identifier.lastIndexOf("_"));


                    HashMap<String, String> map1 = new HashMap<>();
                    map1.put("Legal_Guardian_Identifier", Legal_Guardian_Identifier);
                    map1.put("House_Hold_Name", Legal_Guardian_Last_Name);


                    ArrayList<String> s = new ArrayList<>();

                    // The student list is taken from the first guardian in the group only.
                    JSONArray sArray = jsonArray1.getJSONObject(0).getJSONArray("Students");
                    for (int a = 0; a < sArray.length(); a++) {

                        s.add(sArray.getString(a));
                    }

                    map1.put("Num_Of_Students", String.valueOf(s.size()));
                    mapStudents.put(map1.get("Legal_Guardian_Identifier"), s);

                    listOfHouseHold.add(map1);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {

             // Runs whether or not parsing failed, so the rows parsed so far are drawn even after
             // an error.
             setData(listOfHouseHold);
        }

    }


    private void setData(ArrayList<HashMap<String, String>> result) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        llayout.removeAllViews();

        tvTotal.setText("No. Of Families: " + result.size());

        for (int i = 0; i < result.size(); i++) {

            View view = inflater.inflate(R.layout.row_house_hold_report, llayout, false);
            // The tag is the index into result, the list this row was built from, which may be a
            // filtered copy rather than listOfHouseHold.
            view.setTag(i);
            TextView tvHousehold = (TextView) view.findViewById(R.id.tvhousehold);
            TextView tvNumber = (TextView) view.findViewById(R.id.tvnumber);

            HashMap<String, String> map = result.get(i);

            tvHousehold.setText(map.get("House_Hold_Name"));
            tvNumber.setText(map.get("Num_Of_Students"));

            view.setOnClickListener((v) -> {
                int pos = (int) view.getTag();
                HashMap<String, String> hMap = result.get(pos);

                // Rows whose identifier has no entry in mapStudents do nothing when tapped.
                if (mapStudents.containsKey(hMap.get("Legal_Guardian_Identifier"))) {

                    ArrayList<String> studentList = mapStudents.get(hMap.get("Legal_Guardian_Identifier"));

                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("Student_List", studentList);
                    bundle.putSerializable("HH_Map", hMap);

                    HouseHold make_profile = new HouseHold();
                    make_profile.setArguments(bundle);
                    // Passes the HouseHold fragment, carrying the student list and the row map, to
                    // mCommitCallback for display.
                    mCommitCallback.onFragmentCommit(make_profile, true);
                }
            });
            llayout.addView(view);

        }
    }
}
