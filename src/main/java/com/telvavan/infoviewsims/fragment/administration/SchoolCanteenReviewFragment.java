/*
 * Shows a school's canteen menu, letting the user filter, sort, export and copy it.
 * onActivityCreated fills the term and branch spinners, from the term cache or a server call and
 * from SchoolBranch. Submit builds a GET URL from the spinners, parses the JSON reply into
 * listofData, and setData draws one row per map while rebuilding exportArray. Header taps flip
 * asc_desc, re-sort listofData and redraw it. Copy groups listofData by day and menu type and
 * passes spinner positions to SchoolCanteenFragment. The term and branch lists get a placeholder
 * at index 0 so spinner positions index them directly.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolCanteenReviewFragment extends BaseFragment {
    View view;
    private Spinner spSchoolTerm, spGradeLevel, spWeekDays, spBranch;
    private String[] strTerm, strBranch;
    private LinearLayout llItems;
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    private UserPreference pref;
    private DecimalFormat formatter = new DecimalFormat("###,###,###,###.##");
    private List<HashMap<String, String>> listofData = new ArrayList<HashMap<String, String>>();
    private List<HashMap<String, String>> listofBranch = new ArrayList<HashMap<String, String>>();
    boolean isFirstTime = true;
    /**
     * Sort direction passed to Utils.sortString; it is flipped before every sort, so the first
     * header tap sorts with false.
     */
    boolean asc_desc = true;
    /**
     * One listener serves all four headers and they share one direction flag, so tapping a
     * different column still reverses the direction used by the previous tap.
     */
    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no rows the tap does nothing: the direction is not flipped and nothing is
            // redrawn.
            if (listofData == null || listofData.size() == 0) {
                return;
            }

            if (asc_desc) {
                asc_desc = false;
            } else {
                asc_desc = true;
            }

            // An id not listed here leaves the order unchanged, but the rows are still redrawn.
            switch (view.getId()) {
                case R.id.tvgradelevel:
                    sortStringData("Grade_Level");
                    break;

                case R.id.tvday:
                    sortStringData("Week_Day");
                    break;

                case R.id.tvmenutype:
                    sortStringData("Menu_Type");
                    break;

                case R.id.tvmeal:
                    sortStringData("Menu_Details");
                    break;
            }
            setData();
        }
    };
    /**
     * Built by setData in the current display order, so it follows the latest sort; it is null
     * until the first setData call.
     */
    private JSONArray exportArray;

    public static SchoolCanteenReviewFragment newInstance() {
        return new SchoolCanteenReviewFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.schoolcanteenreview));
        // pref must exist before getSubjectdetails, which reads the term cache and the school id
        // from it; the spinners were already created in onCreateView.
        pref = new UserPreference(getActivity());
        isFirstTime = true;
        getSubjectdetails();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.schoolcanteenreview, container, false);
        Constant.setupUI(view.findViewById(R.id.hideshowkeyboard), getActivity());

        llItems = (LinearLayout) view.findViewById(R.id.llitems);
        spSchoolTerm = (Spinner) view.findViewById(R.id.spschoolterm);
        spGradeLevel = (Spinner) view.findViewById(R.id.spgradelevel);
        spWeekDays = (Spinner) view.findViewById(R.id.spweekdays);
        spBranch = (Spinner) view.findViewById(R.id.spbranch);

        // The first entries of these arrays are reused later as the placeholder labels of the
        // rebuilt term and branch spinners.
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strBranch = getResources().getStringArray(R.array.selectbranch);

        // Position 0 of each spinner means "no filter": changeCall only adds a URL parameter when
        // a position above 0 is selected.
        spGradeLevel.setAdapter(spinnerAdap(getResources().getStringArray(R.array.gradelevel)));
        spWeekDays.setAdapter(spinnerAdap(getResources().getStringArray(R.array.weekdays)));
        spSchoolTerm.setAdapter(spinnerAdap(getResources().getStringArray(R.array.schoolterm)));
        spBranch.setAdapter(spinnerAdap(strBranch));

        view.findViewById(R.id.tvday).setOnClickListener(sortListner);
        view.findViewById(R.id.tvgradelevel).setOnClickListener(sortListner);
        view.findViewById(R.id.tvmenutype).setOnClickListener(sortListner);
        view.findViewById(R.id.tvmeal).setOnClickListener(sortListner);

        view.findViewById(R.id.btncopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // copyCanteen sends the chosen grade and the chosen term's identifier, so both
                // must be selected beyond their placeholder.
                if (spGradeLevel.getSelectedItemPosition() > 0 && spSchoolTerm.getSelectedItemPosition() > 0) {
                    if (pref.getPERMISSION_COPYSCHOOLCANTEEN())
                        copyCanteen();
                    else
                        Utils.showAlert(getActivity(), "Note", getString(R.string.permissionmsg));
                } else {
                    // The message joins the term placeholder label with the grade-level prompt.
                    Utils.showToast(getActivity(), strTerm[0] + " and " + getString(R.string.select_gradelevel));
                }
            }
        });


        view.findViewById(R.id.btnsubmit).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeCall();
                    }
                });

        view.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                normalCSVExportDialog("School Canteen", pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), exportArray);
            }
        });

        return view;
    }

    /**
     * Old rows are cleared before the request, so an empty or failed reply leaves the list blank
     * instead of showing stale data. Example: school id 7, the second real term with identifier 15
     * and the day spinner on Monday give
     * ...canteen_menu?school_id=7&term_id=15&week_day=Monday&day=Monday.
     */
    private void changeCall() {
        listofData.clear();
        llItems.removeAllViews();
        String url = Constant.URL + "school/canteen_menu?school_id=" + pref.getSchoolId();

        if (spSchoolTerm.getSelectedItemPosition() > 0) {
            // Depends on the placeholder at index 0 of listOfSchoolTerm, so that spinner position
            // 2 selects the second real term.
            url = url + "&term_id=" + listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier");
        }

        if (spWeekDays.getSelectedItemPosition() > 0) {
            url = url + "&week_day=" + spWeekDays.getSelectedItem().toString();
        }

        if (spGradeLevel.getSelectedItemPosition() > 0) {
            url = url + "&grade_level=" + spGradeLevel.getSelectedItem().toString();
        }

        // Sends the same selected day text a second time, under the key day.
        if (spWeekDays.getSelectedItemPosition() > 0) {
            url = url + "&day=" + spWeekDays.getSelectedItem().toString();
        }

        if (spBranch.getSelectedItemPosition() > 0) {
            // Uses the same index alignment: setBranchSpinner inserts a placeholder at index 0 of
            // listofBranch.
            url = url + "&branch_id=" + listofBranch.get(spBranch.getSelectedItemPosition()).get("Branch_Identifier");
        }


        if (Utils.isNetworkAvailable(getActivity())) {
            Map<String, String> params = new HashMap<>();
            params.put("url", url);

            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONArray json = new JSONArray(result);

                        // An empty array still reaches setData below, which leaves no rows and an
                        // empty exportArray.
                        if (json.length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                        }

                        for (int i = 0; i < json.length(); i++) {
                            JSONObject objects = json.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            // getString throws if a key is missing. The catch then stops parsing,
                            // so rows already added stay in listofData but are not drawn, and
                            // setData is not called.
                            map.put("School_Identifier", objects.getString("School_Identifier"));
                            map.put("School_Cafeteria_Menu_Identifier", objects.getString("School_Cafeteria_Menu_Identifier"));
                            map.put("Week_Day", objects.getString("Week_Day"));
                            map.put("Menu_Details", objects.getString("Menu_Details"));
                            map.put("Menu_Type", objects.getString("Menu_Type"));
                            map.put("Grade_Level", objects.getString("Grade_Level"));
                            map.put("School_Term_Identifier", objects.getString("School_Term_Identifier"));
                            map.put("Branch_Identifier", objects.getString("Branch_Identifier"));
                            map.put("Classroom_Identifier", objects.getString("Classroom_Identifier"));
                            map.put("Classroom_Name", objects.getString("Classroom_Name"));
                            map.put("Branch_Name", objects.getString("Branch_Name"));
                            map.put("Term_Name", objects.getString("Term_Name"));
                            listofData.add(map);
                        }
                        setData();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Also reached when the reply is not a JSON array, such as an error
                        // object, since the JSONArray constructor then throws.
                        displayErrorAlert(result);
                    }
                }

                @Override
                public void onFailed(String result) {
                }
            });

        } else {
            internetError();
        }

    }


    /**
     * A non-empty cached term array is used without a network call. If the cached text does not
     * parse as an array, the catch skips the server fetch as well and the terms stay unfilled.
     */
    public void getSubjectdetails() {
        try {
            JSONArray json = new JSONArray(pref.getTermCache());

            if (json.length() > 0) {
                fillTerm(pref.getTermCache());
            } else {
                if (Utils.isNetworkAvailable(getActivity())) {
                    Map<String, String> params = new HashMap<>();
                    params.put("url", Constant.URL + "school_term?school_id=" + pref.getSchoolId());

                    new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            // The fetched terms fill the spinner but are not written back to the
                            // cache in this method.
                            fillTerm(result);
                        }

                        @Override
                        public void onFailed(String result) {
                        }
                    });

                } else {
                    internetError();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Branch setup has its own try, so a failure in term loading does not stop it.
        try {
            listofBranch.clear();
            // A new ArrayList is made so the placeholder inserted by setBranchSpinner does not
            // change the shared SchoolBranch.listOfBranch; the maps inside are the same objects.
            listofBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
            setBranchSpinner();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The placeholder is inserted at index 0 of both the names and the maps, keeping them aligned.
     * With exactly one real branch, for example North, the list becomes [strBranch[0], North]: the
     * spinner is set to North and locked, so every query carries North's branch_id.
     */
    private void setBranchSpinner() {
        if (listofBranch != null && listofBranch.size() != 0) {
            spBranch.setVisibility(View.VISIBLE);
            List<String> list = new ArrayList<String>();
            for (HashMap<String, String> map : listofBranch) {
                list.add(map.get("Branch_Name"));
            }
            HashMap<String, String> blank = new HashMap<String, String>();
            blank.put("Branch_Identifier", "0");
            blank.put("Branch_Name", "Select Branch");
            listofBranch.add(0, blank);
            list.add(0, strBranch[0]);

            spBranch.setAdapter(spinnerAdap2(list));
            if (list.size() == 2) {
                spBranch.setSelection(1);
                spBranch.setEnabled(false);
            }
        } else {
            spBranch.setVisibility(View.GONE);
        }

    }

    /**
     * Clears and rebuilds listOfSchoolTerm. Bad JSON or a missing key shows the fail_term toast,
     * skips setSchoolTermSpinner and may leave the list partly filled.
     */
    private void fillTerm(String result) {
        try {
            JSONArray arr = new JSONArray(result);
            listOfSchoolTerm.clear();

            for (int i = 0; i < arr.length(); i++) {
                JSONObject js = arr.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("School_Term_Identifier", js.getString("School_Term_Identifier"));
                map.put("Begin_Date", js.getString("Begin_Date"));
                map.put("End_Date", js.getString("End_Date"));
                map.put("Term_Name", js.getString("Term_Name"));
                map.put("Note_Comment", js.getString("Note_Comment"));
                map.put("Current_Term_Indicator", js.getString("Current_Term_Indicator"));
                listOfSchoolTerm.add(map);
            }
            setSchoolTermSpinner();

        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
    }

    /**
     * Rebuilds every row and exportArray from listofData in its current order, so it must run
     * after each change or sort of the list.
     */
    private void setData() {
        llItems.removeAllViews();
        exportArray = new JSONArray();
        getActivity().getLayoutInflater();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < listofData.size(); i++) {
            final HashMap<String, String> map = listofData.get(i);
            final View convertView = inflater.inflate(R.layout.rowschoolcanteenreview, llItems, false);
            // The tag is the row's index at build time. It stays correct because every sort calls
            // setData, which rebuilds all rows.
            convertView.setTag(i);
            TextView tvday = (TextView) convertView.findViewById(R.id.tvday);
            TextView tvgradelevel = (TextView) convertView.findViewById(R.id.tvgradelevel);
            TextView tvmenutype = (TextView) convertView.findViewById(R.id.tvmenutype);
            TextView tvmeal = (TextView) convertView.findViewById(R.id.tvmeal);

            tvday.setText(getTextDesk(map.get("Week_Day")));
            tvgradelevel.setText(getTextDesk(map.get("Grade_Level")));
            tvmenutype.setText(getTextDesk(map.get("Menu_Type")));
            tvmeal.setText(getTextDesk(map.get("Menu_Details")));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int getPosition = (Integer) convertView.getTag();
                    UpdateSchoolCanteenFragment fragment = new UpdateSchoolCanteenFragment();
                    // The selected map is handed over through a static field on
                    // UpdateSchoolCanteenFragment before the commit. It is the same map object
                    // held in listofData.
                    UpdateSchoolCanteenFragment.hashMap = listofData.get(getPosition);
                    mCommitCallback.onFragmentCommit(fragment, true);
                }
            });
            llItems.addView(convertView);

            try {
                // Export keys are column titles. Classroom goes through getText, while the other
                // fields are the raw map values.
                JSONObject exportObject = new JSONObject();
                exportObject.put("Day", map.get("Week_Day"));
                exportObject.put("Grade Level", map.get("Grade_Level"));
                exportObject.put("Classroom", getText(map.get("Classroom_Name")));
                exportObject.put("Menu Type", map.get("Menu_Type"));
                exportObject.put("Meal", map.get("Menu_Details"));
                exportObject.put("Term", map.get("Term_Name"));
                exportArray.put(exportObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both branches put a placeholder map at index 0, so position 0 never stands for a real term.
     * With no terms the spinner shows only the placeholder label.
     */
    private void setSchoolTermSpinner() {
        if (listOfSchoolTerm != null && listOfSchoolTerm.size() != 0) {
            List<String> list = new ArrayList<String>();
            for (HashMap<String, String> map : listOfSchoolTerm) {
                list.add(map.get("Term_Name"));
            }
            HashMap<String, String> blank = new HashMap<String, String>();
            blank.put("School_Term_Identifier", "0");
            blank.put("Begin_Date", "");
            blank.put("End_Date", "");
            blank.put("Term_Name", "Select School Term");
            blank.put("Note_Comment", "");
            blank.put("Current_Term_Indicator", "");
            listOfSchoolTerm.add(0, blank);
            list.add(0, strTerm[0]);
            spSchoolTerm.setAdapter(spinnerAdap2(list));
            isFirstTime = false;
        } else {
            HashMap<String, String> blank = new HashMap<String, String>();
            blank.put("School_Term_Identifier", "0");
            blank.put("Begin_Date", "");
            blank.put("End_Date", "");
            blank.put("Term_Name", "");
            blank.put("Note_Comment", "");
            blank.put("Current_Term_Indicator", "");
            listOfSchoolTerm.add(0, blank);
            List<String> list = new ArrayList<String>();
            list.add(0, strTerm[0]);
            spSchoolTerm.setAdapter(spinnerAdap2(list));
        }
    }

    /**
     * Sorts listofData in place using the current asc_desc. The caller flips the flag first and
     * redraws with setData afterwards.
     */
    private void sortStringData(final String strField) {
        Collections.sort(listofData, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> s1, HashMap<String, String> s2) {
                return Utils.sortString(s1.get(strField), s2.get(strField), asc_desc);
            }
        });
    }

    private void copyCanteen() {
        // Group the menu items by week day, keeping only the first item of each menu type per day
        ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>> outerAL = new ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>>();

        // Each map in outerAL holds exactly one day key. Example: Mon/Lunch A, Mon/Lunch B,
        // Mon/Snack C, Tue/Lunch D gives [{Mon:[A,C]}, {Tue:[D]}]. B is dropped because Monday
        // already has a Lunch item.
        for (HashMap<String, String> item : listofData) {
            if (outerAL.size() == 0) {
                ArrayList<HashMap<String, String>> innerAL = new ArrayList<HashMap<String, String>>();
                innerAL.add(item);
                HashMap<String, ArrayList<HashMap<String, String>>> innerHM = new HashMap<String, ArrayList<HashMap<String, String>>>();
                innerHM.put(item.get("Week_Day"), innerAL);
                outerAL.add(innerHM);
            } else {
                {
                    // bl stays true only if no existing group has this item's day, which triggers
                    // creating a new group below.
                    boolean bl = true;
                    ArrayList<HashMap<String, String>> innerAL = null;
                    for (int i = 0; i < outerAL.size(); i++) {
                        HashMap<String, ArrayList<HashMap<String, String>>> innerHM = outerAL.get(i);
                        if (innerHM.containsKey(item.get("Week_Day"))) {
                            bl = false;
                            innerAL = innerHM.get(item.get("Week_Day"));
                            if (innerAL != null) {
                                boolean bl2 = true;
                                for (int j = 0; j < innerAL.size(); j++) {
                                    HashMap<String, String> innerInnerHM = innerAL.get(j);
                                    // Menu types are compared as exact, case-sensitive strings.
                                    if (innerInnerHM.get("Menu_Type").equals(item.get("Menu_Type"))) {
                                        bl2 = false;
                                        break;
                                    }
                                }
                                if (bl2) {
                                    innerAL.add(item);
                                }
                                // innerAL was already changed in place, so these two calls store
                                // the same objects again.
                                innerHM.put(item.get("Week_Day"), innerAL);
                                outerAL.set(i, innerHM);
                            }

                        }
                    }
                    if (bl) {
                        ArrayList<HashMap<String, String>> innerInnerAL = new ArrayList<HashMap<String, String>>();
                        innerInnerAL.add(item);
                        HashMap<String, ArrayList<HashMap<String, String>>> innerInnerHM = new HashMap<String, ArrayList<HashMap<String, String>>>();
                        innerInnerHM.put(item.get("Week_Day"), innerInnerAL);
                        outerAL.add(innerInnerHM);
                    }
                }
            }

        }

        // Convert the grouped items into the spinner positions and details expected by SchoolCanteenFragment
        ArrayList<HashMap<String, String>> listOfItems = new ArrayList<HashMap<String, String>>();
        String[] weekDays = getResources().getStringArray(R.array.weekdays);
        String[] menuType = getResources().getStringArray(R.array.menutype);

        // Groups are visited in the order their days first appear in listofData, which may be
        // sorted. listOfItems therefore follows that order, not the order of the weekdays array.
        for (HashMap<String, ArrayList<HashMap<String, String>>> innerHM : outerAL) {
            // Starts at 1 to skip the weekdays placeholder. A day name not found in the array is
            // left out of the copy.
            for (int i = 1; i < weekDays.length; i++) {
                if (innerHM.containsKey(weekDays[i])) {
                    HashMap<String, String> innerDayAL = new HashMap<String, String>();
                    innerDayAL.put("weekdayposition", String.valueOf(i));
                    ArrayList<HashMap<String, String>> innerInnerAL = innerHM.get(weekDays[i]);
                    for (int j = 0; j < innerInnerAL.size(); j++) {
                        HashMap<String, String> innerInnerHM = innerInnerAL.get(j);
                        for (int k = 0; k < menuType.length; k++) {
                            // containsValue matches when any field of the item equals the
                            // menu-type name, not only Menu_Type. If several k match, the last one
                            // written wins.
                            if (innerInnerHM.containsValue(menuType[k])) {
                                // Slots are numbered from 1 by the item's place in its day group.
                                // Example: Monday [A(Lunch), C(Snack)] with a menu-type array
                                // [label, Lunch, Snack] gives menutypeposition1=1 with A's details
                                // and menutypeposition2=2 with C's details.
                                innerDayAL.put("menutypeposition" + (j + 1), String.valueOf(k));
                                innerDayAL.put("Menu_Details_" + (j + 1), innerInnerHM.get("Menu_Details"));
                            }
                        }
                    }
                    innerDayAL.put("Menu_Image", "101010101");
                    listOfItems.add(innerDayAL);
                }
            }
        }

        // If no group matched a known day, for example when listofData is empty, the copy does
        // nothing and shows no message.
        if (listOfItems.size() > 0) {
            Log.w("copyCanteen2: ", listOfItems.toString());
            Bundle bundle = new Bundle();
            bundle.putSerializable("listOfItems", listOfItems);
            bundle.putString("gradeLevel", spGradeLevel.getSelectedItem().toString());
            // The button check guarantees a term position above 0, so this reads a real term's
            // identifier.
            bundle.putString("termId", String.valueOf(listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier")));

            SchoolCanteenFragment fragment = SchoolCanteenFragment.newInstance(bundle);
            mCommitCallback.onFragmentCommit(fragment, true);
        }
    }
}
