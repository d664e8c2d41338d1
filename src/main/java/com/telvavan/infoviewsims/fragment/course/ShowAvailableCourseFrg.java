/*
 * Lists the school's courses and opens an edit dialog for a tapped course. onActivityCreated GETs
 * the courses with detail=1, copies twelve fields of each into a string map, sorts the maps by
 * name and passes them to setData, which builds the adapter and the click handler. When the user
 * has the update-course permission, a tap hands the row's map to UpdateCourse through its static
 * updateMap and shows it as a dialog that targets this fragment. onActivityResult with request
 * code 10 repeats the whole load.
 */
package com.telvavan.infoviewsims.fragment.course;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.adapter.CourseAdapter;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowAvailableCourseFrg extends BaseFragment {

    private UserPreference pref;
    private ListView listViewCourse;
    public static String cName, cWeekday, cStatus, cTeacherName;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());

        Map<String, String> params = new HashMap<String, String>();
        // The school id from preferences goes into the query string as stored.
        params.put("url", Constant.URL + "course?school_id=" + pref.getSchoolId() + "&detail=1");

        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {

                        try {
                            // A reply that is not a JSON array, or a course missing any key read
                            // below, throws; the catch then shows the raw response as the error.
                            JSONArray jsonArray = new JSONArray(response);

                            if (jsonArray.length() > 0) {
                                final List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                                for (int rec = 0; rec < jsonArray.length(); rec++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(rec);
                                    HashMap<String, String> hm = new HashMap<String, String>();
                                    hm.put("Name", jsonObject.getString("Name"));
                                    hm.put("Course_Identifier", jsonObject.getString("Course_Identifier"));
                                    hm.put("Status", jsonObject.getString("Status"));
                                    hm.put("Created_By", jsonObject.getString("Created_By"));
                                    hm.put("Created_Datetime", jsonObject.getString("Created_Datetime"));
                                    hm.put("Updated_By", jsonObject.getString("Updated_By"));
                                    hm.put("Updated_Datetime", jsonObject.getString("Updated_Datetime"));
                                    hm.put("Start_Time", jsonObject.getString("Start_Time"));
                                    hm.put("End_Time", jsonObject.getString("End_Time"));
                                    hm.put("Weekdays", jsonObject.getString("Weekdays"));
                                    hm.put("Teacher_Identifier", jsonObject.getString("Teacher_Identifier"));
                                    hm.put("School_Identifier", jsonObject.getString("School_Identifier"));
                                    list.add(hm);
                                }

                                // String.compareTo is case-sensitive, so uppercase names sort
                                // before lowercase ones: "Math" comes before "art" because 'M'
                                // (77) is below 'a' (97).
                                Collections.sort(list, new Comparator<HashMap<String, String>>() {
                                    @Override
                                    public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                        return lhs.get("Name").compareTo(rhs.get("Name"));
                                    }
                                });
                                setData(list);
                            } else {
                                // An empty array clears the list so no stale rows remain.
                                setData(new ArrayList<HashMap<String, String>>());
                            }
                        } catch (Exception ex) {
                            displayErrorAlert(response);
                            ex.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailed(String exception) {
                        displayErrorAlert(exception);
                    }
                });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.showavailablecourse, container, false);

        this.listViewCourse = (ListView) view.findViewById(R.id.listviewcourse);
        setTitle(getString(R.string.showavailablecourse));
        return view;
    }

    /**
     * The click listener indexes the same list the adapter shows, so a tapped position maps
     * straight to its course map.
     */
    private void setData(final List<HashMap<String, String>> list) {

        CourseAdapter adapter = new CourseAdapter(getActivity(), list);
        listViewCourse.setAdapter(adapter);

        listViewCourse.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (pref.getPERMISSION_UPDATECOURSE()) {
                    HashMap<String, String> map = list.get(position);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // Any fragment already tagged "dialog" is removed in the same transaction, so
                    // only the new dialog remains under that tag.
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // The course is passed to the dialog through this static field, not through
                    // fragment arguments.
                    UpdateCourse.updateMap = map;
                    UpdateCourse df = new UpdateCourse();
                    // Request code 10 ties the dialog's result back to onActivityResult below.
                    df.setTargetFragment(ShowAvailableCourseFrg.this, 10);
                    df.show(ft, "dialog");
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10:
                // Calling onActivityCreated again refetches the courses and replaces the adapter;
                // any other request code is ignored.
                onActivityCreated(null);
                break;
        }

    }

}
