/*
 * Shows one school term's calendar activities as a checkable, sortable list and lets the user open
 * an activity's details or delete the checked ones. On start it fills the term and branch
 * dropdowns from cached JSON in the user preferences, or from the server when the cache is empty.
 * Picking a term, or a branch while a term is chosen, calls getData, which fetches the activities
 * into listofData, and setData then redraws a row for each entry. The dropdown names and their
 * source records are kept in parallel lists, so a name's index in one finds its record in the
 * other. The IDs of checked rows build up in listDelete until deleteItems sends them and reloads
 * the list.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.ActivitySchoolCalendarDetailsDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewSchoolCalendarFragment extends BaseFragment {

    /**
     * Free-text dropdown for the branch; its text counts as a choice only when it exactly matches
     * an entry of listBranch.
     */
    private AutoCompleteTextView spBranch;
    private AutoCompleteTextView spTerm;
    /**
     * Container that setData fills with one inflated row per entry of listofData; row tags are
     * indexes into that list.
     */
    private LinearLayout layoutforItems;
    /**
     * Activity records from the last fetch, one map per JSON object, plus an "ischecked" flag
     * added by the select-all box.
     */
    private List<HashMap<String, String>> listofData = new ArrayList<>();
    /**
     * Term records in server order; index-aligned with listTerm, so listTerm.indexOf(name) selects
     * the matching map here.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>();
    private List<String> listTerm = new ArrayList<>();
    /**
     * Its first element is used as the toast message when no known term is chosen.
     */
    private String[] strTerm;
    private CheckBox chkAll;
    /**
     * School_Calendar_Identifier values of the checked rows, kept as strings and converted to
     * integers only when the delete body is built.
     */
    private List<String> listDelete = new ArrayList<>();
    private String[] strBranch;
    private UserPreference pref;
    private RelativeLayout relBranch;
    /**
     * Branch records index-aligned with listBranch, replaced wholesale by fillBranch.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>();

    /**
     * Direction for the next sort click; shared by all three sortable headers and flipped after
     * every sort.
     */
    private boolean asc_desc = true;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Preferences are created before the load because getTermAndBranchList reads the term and
        // branch caches from them. By this lifecycle step onCreateView has already run, so the
        // dropdowns it fills exist.
        super.onActivityCreated(savedInstanceState);

        pref = new UserPreference(getActivity());

        getTermAndBranchList();

    }

    /**
     * Builds the fragment with the caller's bundle as its arguments.
     */
    public static ReviewSchoolCalendarFragment newInstance(Bundle bundle) {
        ReviewSchoolCalendarFragment frag = new ReviewSchoolCalendarFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reviewschoolcalendar, container, false);
        initUI(v);
        setTitle(getString(R.string.reviewschoolcalendar));
        return v;
    }

    private void initUI(View v) {
        spTerm = (AutoCompleteTextView) v.findViewById(R.id.spschoolterm);
        spBranch = (AutoCompleteTextView) v.findViewById(R.id.spbranch);

        chkAll = (CheckBox) v.findViewById(R.id.chkall);

        Constant.setupUI(v.findViewById(R.id.hideshowui), getActivity());
        layoutforItems = (LinearLayout) v.findViewById(R.id.layoutforitems);

        relBranch = (RelativeLayout) v.findViewById(R.id.relbranch);

        ImageView imgBranch = (ImageView) v.findViewById(R.id.imgbranch);

        ImageView imgSchoolTerm = (ImageView) v.findViewById(R.id.imgschoolterm);

        // Both dropdowns are given their name lists now, while the lists are still empty; they are
        // filled in place later.
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spTerm, imgSchoolTerm, listTerm);

        strTerm = getResources().getStringArray(R.array.schoolterm);
        strBranch = getResources().getStringArray(R.array.selectbranch);

        v.findViewById(R.id.tvname).setOnClickListener(sortListner);
        v.findViewById(R.id.tvstartdate).setOnClickListener(sortListner);
        v.findViewById(R.id.tvenddate).setOnClickListener(sortListner);


        // Select-all rewrites every row's "ischecked" flag and rebuilds listDelete from scratch,
        // so checking it adds each ID exactly once and unchecking leaves the list empty. With no
        // rows loaded, a click does nothing.
        chkAll.setOnClickListener(view -> {

            if (listofData.size() > 0) {
                listDelete.clear();
                if (chkAll.isChecked()) {
                    for (HashMap<String, String> item : listofData) {
                        item.put("ischecked", "true");
                        listDelete.add(item.get("School_Calendar_Identifier"));

                    }
                } else {
                    for (HashMap<String, String> item : listofData) {
                        item.put("ischecked", "false");
                    }
                }
                setData();
            }

        });

        // Deletion needs at least one checked ID; otherwise only a toast is shown.
        v.findViewById(R.id.btndelete).setOnClickListener(arg0 -> {
            if (listDelete.size() > 0)
                deleteDialog();
            else
                Utils.showToast(getActivity(), getString(R.string.select_onerecord));
        });

    }

    /**
     * Every call first empties the rows, the data, the pending deletions and the select-all box,
     * so a failed or empty fetch leaves a blank list rather than stale rows.
     */
    private void getData() {
        layoutforItems.removeAllViews();
        listofData.clear();
        listDelete.clear();
        chkAll.setChecked(false);
        // The typed term text must match a name in listTerm exactly; an unknown text gives -1 and
        // stops here with a toast.
        int position = listTerm.indexOf(spTerm.getText().toString());
        if (position < 0) {
            Utils.showToast(getActivity(), strTerm[0]);
            return;
        }

        // Throws NumberFormatException if the stored term identifier is not an integer; a value of
        // 0 ends the fetch silently.
        int termID = Integer.parseInt(listOfSchoolTerm.get(position).get("School_Term_Identifier"));


        if (termID == 0)
            return;

        String strUrl = "school/calendar?term_id=" + termID;

        // The branch filter is added only when the branch text matches a loaded branch name. For
        // example, term 5 and a branch at index 1 whose Branch_Identifier is 7 give
        // "school/calendar?term_id=5&branch_id=7".
        if (listBranch.contains(spBranch.getText().toString())) {
            strUrl = strUrl + "&branch_id=" + listofBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");
        }

        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + strUrl);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {

                try {
                    listofData.clear();

                    // The response must be a JSON array, and each object must carry all thirteen
                    // keys. A missing key makes getString throw, which drops into the catch and
                    // shows the raw response as an error.
                    JSONArray arrJson = new JSONArray(result);

                    if (arrJson.length() > 0) {
                        for (int i = 0; i < arrJson.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject json = arrJson.getJSONObject(i);

                            map.put("School_Calendar_Identifier", json.getString("School_Calendar_Identifier"));
                            map.put("Branch_Identifier", json.getString("Branch_Identifier"));
                            map.put("Week_Number", json.getString("Week_Number"));
                            map.put("Activity_Name", json.getString("Activity_Name"));
                            map.put("Activity_Start_Date", json.getString("Activity_Start_Date"));
                            map.put("Activity_End_Date", json.getString("Activity_End_Date"));
                            map.put("Is_Holiday", json.getString("Is_Holiday"));
                            map.put("Audience_Type", json.getString("Audience_Type"));
                            map.put("Activity_Details", json.getString("Activity_Details"));
                            map.put("External_Comments", json.getString("External_Comments"));
                            map.put("Internal_Comments", json.getString("Internal_Comments"));
                            map.put("Created_By", json.getString("Created_By"));
                            map.put("Created_Datetime", json.getString("Created_Datetime"));

                            listofData.add(map);
                        }
                    }
                    // An empty array draws no rows; the list was already emptied at the start of
                    // getData.
                    if (listofData.size() > 0) {
                        setData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    displayErrorAlert(result);
                }

            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });

    }

    /**
     * Rebuilds every row from listofData in its current order, so it must run again after any sort
     * or bulk check change for row tags to match list indexes.
     */
    private void setData() {
        layoutforItems.removeAllViews();
        LayoutInflater inflate = LayoutInflater.from(getActivity());

        for (int i = 0; i < listofData.size(); i++) {
            HashMap<String, String> map = listofData.get(i);

            View v = inflate.inflate(R.layout.rowreviewschoolcalendar, layoutforItems, false);
            // The row's position is stored as its tag so the click handlers can find its map in
            // listofData after the list is redrawn.
            v.setTag(i);
            TextView tvActivityName = (TextView) v.findViewById(R.id.tvactivityname);

            TextView tvStartDate = (TextView) v.findViewById(R.id.tvstartdate);
            TextView tvEndDate = (TextView) v.findViewById(R.id.tvenddate);

            CheckBox chkSelect = (CheckBox) v.findViewById(R.id.chkselect);


            tvActivityName.setText(getTextDesk(map.get("Activity_Name")));
            tvStartDate.setText(Utils.getDateForAPP(map.get("Activity_Start_Date")));
            tvEndDate.setText(Utils.getDateForAPP(map.get("Activity_End_Date")));

            // getText turns the flag into a string before the comparison, so rows without an
            // "ischecked" entry start unchecked.
            if (getText(map.get("ischecked")).equalsIgnoreCase("true")) {
                chkSelect.setChecked(true);
            }

            // Checking a row adds its ID only if absent, which keeps listDelete free of
            // duplicates. Unchecking removes the ID and clears the select-all box, since not every
            // row is selected anymore.
            chkSelect.setOnClickListener(arg0 -> {
                int index = (int) v.getTag();
                HashMap<String, String> map1 = listofData.get(index);

                if (chkSelect.isChecked()) {
                    if (!listDelete.contains(map1.get("School_Calendar_Identifier")))
                        listDelete.add(map1.get("School_Calendar_Identifier"));

                } else {
                    listDelete.remove(map1.get("School_Calendar_Identifier"));
                    chkAll.setChecked(false);
                }
            });

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    HashMap<String, String> map = listofData.get(index);

                    // Any fragment tagged "dialog" is removed in the same transaction, and the
                    // transaction goes on the back stack so Back closes the details dialog.
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");

                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    int termPosition = listTerm.indexOf(spTerm.getText().toString());
                    if (termPosition < 0) {
                        Utils.showToast(getActivity(), strTerm[0]);
                        return;
                    }
                    // The current term's identifier is written into the row's own map before the
                    // map goes to the dialog.
                    map.put("School_Term_Identifier", listOfSchoolTerm.get(termPosition).get("School_Term_Identifier"));

                    DialogFragment newFragment = ActivitySchoolCalendarDetailsDialogFragment.newInstance();

                    // The row map is handed over through a static field on the dialog class rather
                    // than through arguments, so the dialog sees this same map object.
                    ActivitySchoolCalendarDetailsDialogFragment.map = map;

                    // Request code 10 identifies this fragment as the target that receives results
                    // from the details dialog.
                    newFragment.setTargetFragment(ReviewSchoolCalendarFragment.this, 10);
                    newFragment.show(ft, "dialogactivityschoolcalendardetails");

                }
            });

            layoutforItems.addView(v);
        }
    }

    /**
     * Confirmation prompt for deletion; it cannot be cancelled, so only Yes or No closes it, and
     * only Yes starts deleteItems.
     */
    private void deleteDialog() {
        final Dialog dialog = new Dialog(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View dialog_view = inflater.inflate(R.layout.user_warning_prompt, layoutforItems, false);

        Button btnheader = (Button) dialog_view.findViewById(R.id.btnheader);

        final Button btnNeg = (Button) dialog_view.findViewById(R.id.btnneg);
        final Button btnPos = (Button) dialog_view.findViewById(R.id.btnpos);

        dialog.setContentView(dialog_view);

        TextView tvmsg = (TextView) dialog_view.findViewById(R.id.tvmsg);
        btnheader.setText("Note");
        tvmsg.setText("You are about to delete the selected school calendar(s).\nAre you sure you want to delete these records?");

        btnPos.setText(getString(R.string.yes));
        btnNeg.setText(getString(R.string.no));

        btnPos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteItems();

            }
        });

        btnNeg.setOnClickListener(v -> dialog.dismiss());

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Sends every ID in listDelete as integers in one DELETE body; for example, IDs "12" and "15"
     * give {"School_Calendar_Identifier":[12,15]}. A non-numeric ID throws before any request is
     * made, and the catch only logs it.
     */
    private void deleteItems() {
        try {
            JSONArray arrLog = new JSONArray();
            for (String id : listDelete) {
                arrLog.put(Integer.valueOf(id));
            }

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("School_Calendar_Identifier", arrLog);

            Map<String, String> map = new HashMap<>();
            // The query string is built from the user ID plus a module label and an action label
            // for the activity log.
            map.put("url", Constant.URL + "school/calendar?" + userActivityLogUrl(pref.getUserId(), "Classroom_Management", "Delete School Calendar"));
            map.put("body", jsonBody.toString());


            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                @Override
                public void onSuccess(String result) {
                    displaySuccessAlert(result);
                    // After a successful delete the list is fetched again, which also clears
                    // listDelete and the select-all box.
                    getData();
                }

                @Override
                public void onFailed(String result) {

                    displayErrorAlert(result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The branch records are copied from SchoolBranch.listOfBranch, not parsed from result; result
     * is used only as the error text if this step throws.
     */
    private void fillBranch(String result) {
        try {
            listofBranch.clear();
            listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
            setBranchSpinner();

        } catch (Exception e) {
            e.printStackTrace();
            displayErrorAlert(result);
        }
    }

    private void getTermAndBranchList() {

        // Get School term API
        try {
            // A cache string that is not valid JSON throws here, so the catch only logs it and
            // neither the parse nor the network request runs for that dropdown.
            JSONArray termArray = new JSONArray(pref.getTermCache());

            // A non-empty cached term array is used as is; only an empty one triggers a term
            // request to the server.
            if (termArray.length() > 0)
                fillTerm(pref.getTermCache());
            else {
                Map<String, String> map = new HashMap<>();
                map.put("url", Constant.URL + "school_term?school_id=" + pref.getSchoolId());
                new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        fillTerm(result);
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get Branch API
        try {
            JSONArray branchArray = new JSONArray(pref.getBranchCache());

            if (branchArray.length() > 0)
                fillBranch(pref.getBranchCache());
            else {
                // Only the branch request checks connectivity first; without a network it reports
                // an internet error instead.
                if (Utils.isNetworkAvailable(getActivity())) {
                    Map<String, String> map = new HashMap<>();

                    map.put("url", Constant.URL +  "school/branch?school_id=" + pref.getSchoolId());

                    new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String result) {
                            fillBranch(result);
                        }

                        @Override
                        public void onFailed(String result) {
                            displayErrorAlert(result);
                        }
                    });
                } else {
                    internetError();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no branches the branch row is hidden and the fetch URL carries no branch filter.
     * Otherwise listBranch is rebuilt in the same order as listofBranch to keep the two aligned.
     */
    private void setBranchSpinner() {
        if (listofBranch == null || listofBranch.size() == 0) {
            relBranch.setVisibility(View.GONE);
        } else {
            relBranch.setVisibility(View.VISIBLE);
            listBranch.clear();
            for (HashMap<String, String> item : listofBranch) {
                listBranch.add(item.get("Branch_Name"));
            }

            spBranch.setAdapter(spinnerAdap2(listBranch));
            spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    // Choosing a branch fetches only when a known term is also chosen, since
                    // getData cannot run without a term.
                    if (listBranch.contains(spBranch.getText().toString()) && listTerm.contains(spTerm.getText().toString())) {
                        getData();
                    }

                }
            });
        }
    }

    /**
     * listOfSchoolTerm is cleared before parsing. If an object fails partway through, the entries
     * read so far remain, but the term dropdown is not updated and a failure toast is shown.
     */
    private void fillTerm(String result) {
        try {
            JSONArray arr = new JSONArray(result);
            listOfSchoolTerm.clear();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject json = arr.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("School_Term_Identifier", json.getString("School_Term_Identifier"));
                map.put("Begin_Date", json.getString("Begin_Date"));
                map.put("End_Date", json.getString("End_Date"));
                map.put("Term_Name", json.getString("Term_Name"));
                map.put("Note_Comment", json.getString("Note_Comment"));
                map.put("Current_Term_Indicator", json.getString("Current_Term_Indicator"));
                listOfSchoolTerm.add(map);
            }

            setTermSpinner();
        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
    }

    private void setTermSpinner() {

        // listTerm is rebuilt in the same order as listOfSchoolTerm so that an index in one is
        // valid in the other.
        listTerm.clear();
        for (HashMap<String, String> item : listOfSchoolTerm) {
            listTerm.add(item.get("Term_Name"));
        }

        spTerm.setAdapter(spinnerAdap2(listTerm));
        spTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (listTerm.contains(spTerm.getText().toString())) {
                    getData();
                }
            }
        });
    }

    private final View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The ID of the clicked header picks the column: name, start date or end date.
            int i = view.getId();

            if (listofData != null) {
                if (listofData.size() == 0)
                    return;
                if (i == R.id.tvname)
                    sortStringData("Activity_Name");
                else if (i == R.id.tvstartdate) {
                    // Start dates are converted with getDateForAPP before being compared, so both
                    // sides are in the same display format.
                    Collections.sort(listofData, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {

                            String startDate1 = Utils.getDateForAPP(map1.get("Activity_Start_Date"));
                            String startDate2 = Utils.getDateForAPP(map2.get("Activity_Start_Date"));

                            return Utils.sortDate(startDate1, startDate2, asc_desc);

                        }
                    });
                } else if (i == R.id.tvenddate) {
                    Collections.sort(listofData, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {

                            String startDate1 = Utils.getDateForAPP(map1.get("Activity_End_Date"));
                            String startDate2 = Utils.getDateForAPP(map2.get("Activity_End_Date"));

                            return Utils.sortDate(startDate1, startDate2, asc_desc);
                        }
                    });
                }

                // The flag flips after each sort, so a second click on any header sorts the other
                // way; the redraw then brings the rows into line with the new order.
                asc_desc = !asc_desc;
                setData();
            }
        }

    };

    /**
     * Sorts listofData in place by the text in strField, in the direction set by asc_desc at the
     * time of the call.
     */
    private void sortStringData(final String strField) {
        Collections.sort(listofData, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                return Utils.sortString(map1.get(strField), map2.get(strField), asc_desc);
            }
        });
    }
}
