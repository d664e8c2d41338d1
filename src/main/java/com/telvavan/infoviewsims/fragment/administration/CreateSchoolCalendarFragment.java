/*
 * Builds a form for creating school calendar events: the user picks a term and a branch from
 * filterable dropdowns, adds or removes event rows, and submits all rows as one JSON POST to the
 * school/calendar endpoint. Term, branch and classroom lists come from cached JSON in
 * UserPreference, or from GET requests through ParseController when a cache holds an empty array.
 * Each event row is backed by a HashMap in listofItems, and every row listener writes edits back
 * into that map, using the row index kept in the row view's tag. setData rebuilds all row views
 * from listofItems, so each change to the list's size is followed by a call to it. Classroom
 * choice for a row goes through SelectMultipleClassRoomDialogFragment, whose result returns
 * through onActivityResult under request code 109.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.FutureDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers such as setTitle, setDropdownFilter, spinnerAdap2, getText, displayErrorAlert,
 * displaySuccessAlert and internetError are called here but not declared in this class, so they
 * come from the BaseFragment chain.
 */
public class CreateSchoolCalendarFragment extends BaseFragment {

    /**
     * Container that setData empties and refills with one inflated row per entry of listofItems.
     */
    private LinearLayout layoutforItems;
    /**
     * The typed text of each picker is matched exactly against listTerm or listBranch, and the
     * matching index selects the record in listOfSchoolTerm or listofBranch.
     */
    private AutoCompleteTextView spBranch, spTerm;
    private UserPreference pref;
    /**
     * Index of the row whose classroom button was pressed last; onActivityResult writes the
     * dialog's result into the map at this index.
     */
    private int selectClassroomTag;
    /**
     * Wraps the branch picker; setBranchSpinner hides it when there are no branches.
     */
    private RelativeLayout relBranch;
    /**
     * strTerm[0] and strBranch[0] serve as toast prompts during submit; strAudience[1] is the
     * audience value for which classrooms are shown and sent.
     */
    private String[] strBranch, strTerm, strAudience;
    /**
     * Comma-separated classroom identifiers from the latest dialog result, e.g. "12,15".
     */
    private String selectedClassroom = "";
    /**
     * Branch records copied from SchoolBranch.listOfBranch; listBranch holds their Branch_Name
     * values at the same indices.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>();
    /**
     * Term records parsed by fillTerm; listTerm holds their Term_Name values at the same indices.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * listofItems holds one map per event row with keys name, details, startdate, enddate,
     * audience, isholiday, classroomidentifier and count; listofClassRoom is the classroom list
     * offered to the dialog, possibly narrowed to one branch; masterListOfClasses is the full list
     * it is restored from.
     */
    private ArrayList<HashMap<String, String>> listofItems = new ArrayList<>(), listofClassRoom = new ArrayList<>(), masterListOfClasses = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>();
    private List<String> listTerm = new ArrayList<String>();
    private List<String> listClassroom = new ArrayList<String>();

    /**
     * Creates the fragment with the given bundle set as its arguments.
     */
    public static CreateSchoolCalendarFragment newInstance(Bundle bundle) {
        CreateSchoolCalendarFragment fragment = new CreateSchoolCalendarFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Inflates the form, wires its views and seeds one blank event row through initUI before the
     * view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.createschoolcalendar, container, false);
        initUI(view);
        setTitle(getString(R.string.createschoolcalendar));
        return view;
    }


    /**
     * Runs after onCreateView, so the views used by the fill methods already exist when the lists
     * load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pref is created here rather than in initUI, so nothing reached from initUI may read it.
        pref = new UserPreference(getActivity());
        // Classrooms load first; setBranchSpinner's listeners later filter or restore the
        // classroom lists this fills.
        callClassRoomm();
        getTermAndBranchList();
    }

    /**
     * Looks up the views, loads the prompt and audience arrays, and attaches the add, delete and
     * submit handlers.
     */
    private void initUI(View view) {
        spTerm = view.findViewById(R.id.spschoolterm);
        spBranch = view.findViewById(R.id.spbranch);
        layoutforItems = view.findViewById(R.id.layoutforitems);
        relBranch = view.findViewById(R.id.relbranch);

        strBranch = getResources().getStringArray(R.array.selectbranch);
        strTerm = getResources().getStringArray(R.array.schoolterm);

        strAudience = getResources().getStringArray(R.array.audience);
        ImageView imgTerm = view.findViewById(R.id.imgschoolterm),
                imgBranch = view.findViewById(R.id.imgbranch);
        // listTerm and listBranch are still empty here; setTermSpinner and setBranchSpinner later
        // clear and refill these same list objects rather than replacing them.
        setDropdownFilter(spTerm, imgTerm, listTerm);
        setDropdownFilter(spBranch, imgBranch, listBranch);

        view.findViewById(R.id.btnsubmit).setOnClickListener(submitClick);
        // Appends one blank row and redraws all rows.
        view.findViewById(R.id.btnaddevent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setData(1);
            }
        });
        // Drops the last row, if any, and redraws the rest.
        view.findViewById(R.id.btndeleteevent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setData(2);
            }
        });
        // Starts the form with one blank row so there is always an event to fill in on open.
        setData(1);
    }

    /**
     * Loads terms and then branches, each cache-first: a cache that parses to a non-empty
     * JSONArray is used as is, an empty one triggers a GET when a network is available, otherwise
     * internetError is shown. The two parts sit in separate try blocks, so a failure in the term
     * part does not stop the branch part; a cache string that is not valid JSON throws in the
     * JSONArray constructor and that part is only logged.
     */
    private void getTermAndBranchList() {
        try {
            JSONArray jsonArray = new JSONArray(pref.getTermCache());
            if (jsonArray.length() > 0) {
                // The cache string is parsed a second time inside fillTerm, which builds the term
                // records and the picker.
                fillTerm(pref.getTermCache());
            } else {
                if (Utils.isNetworkAvailable(getActivity())) {
                    Map<String, String> params = new HashMap<>();
                    params.put("url", Constant.URL + "school_term?school_id=" + pref.getSchoolId());
                    new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading),
                            new ParseController.AsyncTaskCompleteListener() {
                                @Override
                                public void onSuccess(String response) {
                                    fillTerm(response);
                                }

                                @Override
                                public void onFailed(String error) {
                                    displayErrorAlert(error);
                                }
                            });
                } else {
                    internetError();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Same cache-first rule as for terms, applied to the branch cache.
            JSONArray branchArray = new JSONArray(pref.getBranchCache());
            if (branchArray.length() > 0) {
                fillBranch(pref.getBranchCache());
            } else {
                if (Utils.isNetworkAvailable(getActivity())) {
                    Map<String, String> params = new HashMap<>();
                    params.put("url", Constant.URL + "school/branch?school_id=" + pref.getSchoolId());
                    new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true,
                            getString(R.string.loading),
                            new ParseController.AsyncTaskCompleteListener() {
                                @Override
                                public void onSuccess(String response) {
                                    // fillBranch fills from SchoolBranch.listOfBranch, so the
                                    // response text is used only in its error alert.
                                    fillBranch(response);
                                }

                                @Override
                                public void onFailed(String error) {
                                    displayErrorAlert(error);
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
     * Loads classrooms cache-first like getTermAndBranchList, but with no network check and an
     * empty onFailed, so a failed request leaves both classroom lists as they were.
     */
    private void callClassRoomm() {
        try {
            JSONArray classroomArray = new JSONArray(pref.getClassroomCache());
            if (classroomArray.length() > 0) {
                fillClass(pref.getClassroomCache());
            } else {
                Map<String, String> params = new HashMap<>();
                params.put("url", Constant.URL + "classroom?school_id=" + pref.getSchoolId());
                new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true,
                        getString(R.string.loading),
                        new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    listofClassRoom.clear();
                                    fillClass(response);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String error) {
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates in a fixed order and stops at the first failure with a toast: the term text must
     * equal a loaded term name, the branch text must equal a loaded branch name unless
     * SchoolBranch.hasAllBranches is set, at least one row must exist, and then each row in turn
     * is checked for name, dates, audience and date order.
     */
    View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!listTerm.contains(spTerm.getText().toString())) {
                Utils.showToast(getActivity(), strTerm[0]);
                return;
            } else if (!SchoolBranch.hasAllBranches && !listBranch.contains(spBranch.getText().toString())) {
                Utils.showToast(getActivity(), strBranch[0]);
                return;
            } else if (listofItems.size() == 0) {
                Utils.showToast(getActivity(), getString(R.string.add_one_event));
                return;
            }
            try {
                for (HashMap<String, String> map : listofItems) {
                    // A missing key and a blank or all-space value are treated alike, so a row
                    // whose name is only spaces is rejected.
                    if (!map.containsKey("name") || map.get("name").trim().length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter_activity_name));
                        return;
                    } else if (!map.containsKey("startdate") || map.get("startdate").trim().length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter_startdate_events));
                        return;
                    } else if (!map.containsKey("enddate") || map.get("enddate").trim().length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter_enddate_events));
                        return;
                    } else if (!map.containsKey("audience") || map.get("audience").trim().length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.selectaudience));
                        return;
                    }
                    String startDate = map.get("startdate");
                    String endDate = map.get("enddate");
                    // Both dates must pass Utils.chkUIDateIsValid before they are compared.
                    if (!Utils.chkUIDateIsValid(startDate)) {
                        Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                        return;
                    } else if (!Utils.chkUIDateIsValid(endDate)) {
                        Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                        return;
                    } else {
                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                        try {
                            // Compares the dates as dd/MM/yyyy; a start one day after the end
                            // makes compareTo return 1, so the row is rejected, while equal dates
                            // give 0 and pass.
                            if (format.parse(map.get("startdate")).compareTo(format.parse(map.get("enddate"))) > 0) {
                                Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                                return;
                            }
                        } catch (Exception e) {
                            // If parsing fails here the row is not rejected on date order; the
                            // exception is only logged.
                            e.printStackTrace();
                        }
                    }
                }
                // listTerm was built from listOfSchoolTerm in the same order, so the typed name's
                // index in listTerm picks its record; the second term name gives index 1 and
                // listOfSchoolTerm.get(1).
                int termId = Integer.parseInt(listOfSchoolTerm.get(listTerm.indexOf(spTerm.getText().toString())).get("School_Term_Identifier"));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("School_Term_Identifier", termId);
                // Branch_Identifier is sent only when the text matches a branch, so with
                // hasAllBranches set and a blank branch the payload has no branch field.
                if (listBranch.contains(spBranch.getText().toString())) {
                    jsonObject.put("Branch_Identifier", Integer.parseInt(listofBranch.get(listBranch.indexOf(spBranch.getText().toString()))
                            .get("Branch_Identifier")));
                }
                jsonObject.put("Created_By", pref.getName());
                // Creator and creation time go at the top level, shared by all events in the
                // payload.
                jsonObject.put("Created_Datetime", Utils.getCurrentDate());

                JSONArray jArray1 = new JSONArray();
                // Builds one Event entry per row, in the same order as the rows on screen.
                for (int i = 0; i < listofItems.size(); i++) {
                    JSONObject jsonObject1 = new JSONObject();
                    HashMap<String, String> m = listofItems.get(i);
                    // Week_Number is derived by Utils.getWeek from the row's UI start date.
                    jsonObject1.put("Week_Number", Utils.getWeek(m.get("startdate")));
                    // Utils.sendDateToApi converts each UI date to the form sent to the server.
                    jsonObject1.put("Activity_Start_Date", Utils.sendDateToApi(m.get("startdate")));
                    String endDate = Utils.sendDateToApi(m.get("enddate"));
                    jsonObject1.put("Activity_End_Date", endDate);
                    jsonObject1.put("Activity_Details", m.get("details"));
                    jsonObject1.put("Activity_Name", m.get("name"));
                    jsonObject1.put("Audience_Type", m.get("audience"));
                    // The row stores its holiday flag as "true" or "false"; the payload carries
                    // "1" or "0".
                    if (getText(m.get("isholiday")).equals("true")) {
                        jsonObject1.put("Is_Holiday", "1");
                    } else {
                        jsonObject1.put("Is_Holiday", "0");
                    }
                    // Classroom_Identifier is added only when the audience equals strAudience[1]
                    // and identifiers were picked, so classrooms chosen before switching the
                    // audience stay in the map but are not sent.
                    if (m.get("audience").equals(strAudience[1])) {
                        if (m.get("classroomidentifier") != null) {
                            if (m.get("classroomidentifier").trim().length() > 0) {
                                jsonObject1.put("Classroom_Identifier", m.get("classroomidentifier"));
                            }
                        }
                    }
                    jArray1.put(jsonObject1);
                }
                jsonObject.put("Event", jArray1);
                Log.e("json", jsonObject.toString());
                // ParseController reads the target, JSON body and title from this map.
                Map<String, String> params = new HashMap<>();
                params.put("url", Constant.URL + "school/calendar");
                params.put("body", jsonObject.toString());
                params.put("title", getString(R.string.createschoolcalendar));
                new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading),
                        new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    // Success is recognised only by that exact message, compared
                                    // without case, or by an Offline key; any other JSON reply
                                    // leaves the form untouched with no message.
                                    if (object.has("message") && object.getString("message").equalsIgnoreCase("Record has been inserted")) {
                                        Utils.showToast(getActivity(), "Successfully sent");
                                        // Resets the form: clears both pickers, drops all rows and
                                        // redraws with one blank row.
                                        spTerm.setText("");
                                        spBranch.setText("");
                                        listofItems.clear();
                                        setData(1);
                                    } else if (object.has("Offline")) {
                                        displaySuccessAlert(response);
                                        spTerm.setText("");
                                        spBranch.setText("");
                                        listofItems.clear();
                                        setData(1);
                                    }
                                } catch (Exception e) {
                                    // Reached when the reply is not a JSON object.
                                    Utils.showToast(getActivity(), getString(R.string.fail_eventdate));
                                    e.printStackTrace();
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
    };

    /**
     * Rebuilds listOfSchoolTerm from a JSON array of term objects and refreshes the picker.
     * getString throws if any of the six keys is missing, which ends the loop, shows fail_term and
     * skips setTermSpinner, leaving listOfSchoolTerm with only the terms parsed before the failing
     * one.
     */
    private void fillTerm(String response) {
        try {
            JSONArray array = new JSONArray(response);
            listOfSchoolTerm.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("School_Term_Identifier", object.getString("School_Term_Identifier"));
                map.put("Begin_Date", object.getString("Begin_Date"));
                map.put("End_Date", object.getString("End_Date"));
                map.put("Term_Name", object.getString("Term_Name"));
                map.put("Note_Comment", object.getString("Note_Comment"));
                map.put("Current_Term_Indicator", object.getString("Current_Term_Indicator"));
                listOfSchoolTerm.add(map);
            }
            setTermSpinner();
        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
    }

    /**
     * Replaces listofBranch with a fresh copy of SchoolBranch.listOfBranch and redraws the branch
     * picker; any exception shows the response text in an error alert.
     */
    private void fillBranch(String response) {
        try {
            listofBranch.clear();
            listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
            setBranchSpinner();
        } catch (Exception e) {
            e.printStackTrace();
            displayErrorAlert(response);
        }

    }

    /**
     * Parses classrooms with ClassRoom.getClassRoomList and narrows them with
     * SchoolBranch.filterBranch. listofClassRoom is a separate copy of the master list, so
     * setClassroomBranch can clear and refill it without emptying masterListOfClasses.
     */
    private void fillClass(String response) {
        listofClassRoom.clear();
        masterListOfClasses = ClassRoom.getClassRoomList(response);
        masterListOfClasses = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClasses));
        listofClassRoom = new ArrayList<>(masterListOfClasses);
    }

    /**
     * tag 1 appends a blank row, tag 2 removes the last row if any, and any other tag, such as 3
     * from onActivityResult, only redraws. Every row view is then rebuilt from scratch; with three
     * rows, tag 2 leaves two maps and inflates two views tagged 0 and 1.
     */
    private void setData(int tag) {

        if (tag == 1) {
            HashMap<String, String> map = new HashMap<>();
            map.put("name", "");
            map.put("details", "");
            map.put("startdate", "");
            map.put("classroomidentifier", "");
            map.put("enddate", "");
            map.put("audience", "");
            map.put("isholiday", "false");
            // count "0" means no classrooms were picked, so the classroom button keeps its layout
            // label.
            map.put("count", "0");
            listofItems.add(map);
        } else {
            if (listofItems.size() != 0) {
                if (tag == 2) {
                    listofItems.remove(listofItems.size() - 1);
                }
            } else {
                layoutforItems.removeAllViews();
            }
        }
        if (listofItems.size() != 0) {
            // Old row views are removed first so redrawing never duplicates rows.
            layoutforItems.removeAllViews();
            // Without an attached activity there is nothing to inflate from, so the row views stay
            // removed until the next redraw.
            if (getActivity() == null) {
                return;
            }
            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            synchronized (listofItems) {
                for (int i = 0; i < listofItems.size(); i++) {
                    HashMap<String, String> map = listofItems.get(i);
                    final View view = mInflater.inflate(R.layout.rowcreateschoolcalendar, layoutforItems, false);
                    // Each listener reads this tag when it fires to find its map; since every
                    // redraw assigns tags 0 to n-1 again, tags match list indices after a delete.
                    view.setTag(i);
                    EditText etname = view.findViewById(R.id.etname), etdetails = view.findViewById(R.id.etdetails),
                            etstartdate = view.findViewById(R.id.etstartdate), etenddate = view.findViewById(R.id.etenddate);
                    Spinner spAudience = view.findViewById(R.id.spaudience);
                    final Button select_class = view.findViewById(R.id.select_class);
                    CheckBox chkHoliday = view.findViewById(R.id.chkholiday);
                    ArrayAdapter<String> adapt = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.audience));
                    adapt.setDropDownViewResource(R.layout.spinner_item);
                    spAudience.setAdapter(adapt);
                    // A non-zero count, e.g. "3", labels the button "3" followed by the classes
                    // string.
                    if (Integer.parseInt(map.get("count")) != 0)
                        select_class.setText(map.get("count") + " " + getResources().getString(R.string.classes));
                    // Position 0 clears the audience, position 1 stores it and shows the classroom
                    // button, and any later position stores it and hides the button.
                    spAudience.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view1, int position, long id) {
                            int position1 = (int) view.getTag();
                            HashMap<String, String> map = listofItems.get(position1);
                            if (position > 0) {
                                if (position == 1) {
                                    select_class.setVisibility(View.VISIBLE);
                                    map.put("audience", spAudience.getSelectedItem().toString());
                                } else {
                                    map.put("audience", spAudience.getSelectedItem().toString());
                                    select_class.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                if (position == 0)
                                    map.put("audience", "");
                            }
                            listofItems.set(position1, map);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    // Offers the current classroom list with every map's ischecked reset to
                    // "false", then sets "true" on each map whose Classroom_Identifier appears in
                    // this row's comma-separated classroomidentifier; with "12,15" the classrooms
                    // 12 and 15 come up checked. The maps are the same objects held in
                    // listofClassRoom, so these flags are written into that list as well.
                    select_class.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v1) {
                            int position = (int) view.getTag();
                            // Remembered so onActivityResult updates this row and not the last row
                            // drawn.
                            selectClassroomTag = position;
                            HashMap<String, String> map = listofItems.get(selectClassroomTag);
                            ArrayList<HashMap<String, String>> arrList = new ArrayList<>();
                            for (HashMap<String, String> m : listofClassRoom) {
                                m.put("ischecked", "false");
                                arrList.add(m);
                            }
                            if (map.containsKey("classroomidentifier")) {
                                String identifier = map.get("classroomidentifier");
                                if (getText(identifier).trim().length() > 0) {
                                    String[] arrIdentifier = identifier.split(",");
                                    for (int i = 0; i < arrList.size(); i++) {
                                        HashMap<String, String> m = arrList.get(i);
                                        for (String temp : arrIdentifier) {
                                            if (temp.equalsIgnoreCase(m.get("Classroom_Identifier"))) {
                                                m.put("ischecked", "true");
                                            }
                                        }
                                        arrList.set(i, m);
                                    }
                                }
                            }
                            // Removes any fragment already tagged "dialog" before showing the new
                            // one, and adds the transaction to the back stack so back navigation
                            // reverts it.
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            ft.addToBackStack(null);
                            // Create and show the dialog.
                            DialogFragment dialogFragment = SelectMultipleClassRoomDialogFragment.newInstance();
                            // The classroom list reaches the dialog through a static field on its
                            // class, assigned here before show.
                            SelectMultipleClassRoomDialogFragment.listofClassRoom1 = arrList;
                            // Request code 109 routes the dialog's result to onActivityResult
                            // below.
                            dialogFragment.setTargetFragment(CreateSchoolCalendarFragment.this, 109);
                            dialogFragment.show(ft, "dialog");

                        }
                    });
                    // Stores the checkbox state as the strings "true" and "false", which submit
                    // turns into "1" and "0".
                    chkHoliday.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int) view.getTag();
                            HashMap<String, String> map = listofItems.get(position);
                            if (chkHoliday.isChecked()) {
                                map.put("isholiday", "true");
                            } else {
                                map.put("isholiday", "false");
                            }
                            listofItems.set(position, map);
                        }
                    });

                    // Points the date picker at this row's start field and copies the field's
                    // current text into the map before the picker opens; the date picked later
                    // reaches the map through etstartdate's TextWatcher.
                    view.findViewById(R.id.imgstartdate).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v1) {
                            EditText etDate = view.findViewById(R.id.etstartdate);
                            int position = (int) view.getTag();
                            DatePickerFragment dialogFragment = new DatePickerFragment();
                            switch (v1.getId()) {
                                case R.id.imgstartdate:
                                    dialogFragment.setEditTextToDisplay(etDate);
                                    HashMap<String, String> map = listofItems.get(position);
                                    map.put("startdate", etDate.getText().toString());
                                    listofItems.set(position, map);
                                    break;
                            }
                            dialogFragment.show(getChildFragmentManager(), null);

                        }
                    });
                    // Uses FutureDatePickerDialog for the end field; the chosen date reaches the
                    // map only through etenddate's TextWatcher.
                    view.findViewById(R.id.imgenddate).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v1) {
                            EditText etDate = view.findViewById(R.id.etenddate);
                            FutureDatePickerDialog dialogFragment = new FutureDatePickerDialog();
                            switch (v1.getId()) {
                                case R.id.imgenddate:
                                    dialogFragment.setEditTextToDisplay(etDate);
                                    break;
                            }
                            dialogFragment.show(getChildFragmentManager(), null);

                        }
                    });
                    // The date watchers are attached before the fields are filled below, so that
                    // fill fires them and writes the same values back into the map.
                    etstartdate.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            int position = (int) view.getTag();
                            HashMap<String, String> map = listofItems.get(position);
                            map.put("startdate", s.toString());
                            listofItems.set(position, map);
                        }
                    });

                    etenddate.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            int position = (int) view.getTag();
                            HashMap<String, String> map = listofItems.get(position);
                            map.put("enddate", s.toString());
                            listofItems.set(position, map);
                        }
                    });
                    // Restores the row's values into the freshly inflated views, since every
                    // redraw discards the old ones.
                    etname.setText(map.get("name"));
                    etdetails.setText(map.get("details"));
                    etstartdate.setText(map.get("startdate"));
                    etenddate.setText(map.get("enddate"));
                    if (map.get("isholiday").equals("true")) {
                        chkHoliday.setChecked(true);
                    } else {
                        chkHoliday.setChecked(false);
                    }
                    // Selects the audience entry whose text equals the stored value; if none
                    // matches, the spinner keeps its default selection.
                    String[] strRespondedDatas = getResources().getStringArray(R.array.audience);
                    for (int j = 0; j < strRespondedDatas.length; j++) {
                        if (map.get("audience").equals(strRespondedDatas[j])) {
                            spAudience.setSelection(j);
                            break;
                        }
                    }
                    // The name and details watchers are attached after the fields are filled, so
                    // the restore above does not fire them.
                    etname.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            int position = (int) view.getTag();
                            HashMap<String, String> map = listofItems.get(position);
                            map.put("name", s.toString());
                            listofItems.set(position, map);
                        }
                    });
                    etdetails.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            int position = (int) view.getTag();
                            HashMap<String, String> map = listofItems.get(position);
                            map.put("details", s.toString());
                            listofItems.set(position, map);
                        }
                    });

                    layoutforItems.addView(view);
                }
            }
        } else {
            layoutforItems.removeAllViews();
        }
    }

    /**
     * Rebuilds listTerm from listOfSchoolTerm in order, keeping both lists index-aligned for the
     * lookup in submit.
     */
    private void setTermSpinner() {
        listTerm.clear();
        for (HashMap<String, String> map : listOfSchoolTerm) {
            listTerm.add(map.get("Term_Name"));
        }
        ArrayAdapter adapter = spinnerAdap2(listTerm);
        spTerm.setAdapter(adapter);

    }

    /**
     * Hides the branch picker when there are no branches; otherwise fills listBranch in the order
     * of listofBranch and attaches the classroom filters.
     */
    private void setBranchSpinner() {
        if (listofBranch == null || listofBranch.size() == 0) {
            relBranch.setVisibility(View.GONE);
        } else {
            relBranch.setVisibility(View.VISIBLE);
            listBranch.clear();
            for (HashMap<String, String> map : listofBranch) {
                listBranch.add(map.get("Branch_Name"));
            }
            spBranch.setAdapter(spinnerAdap2(listBranch));
            // Picking a branch from the dropdown narrows listofClassRoom to that branch's
            // classrooms.
            spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listBranch.contains(spBranch.getText().toString())) {
                        setClassroomBranch(listofBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier"));
                    }
                }
            });
            // Only a blank branch text restores the full classroom list; typing a different name
            // without picking it leaves the previous filter in place.
            spBranch.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                    if (s.toString().trim().length() == 0)
                        listofClassRoom = new ArrayList<>(masterListOfClasses);
                }
            });
        }
    }

    /**
     * Refills listofClassRoom with the master entries whose Branch_Identifier matches, compared
     * without case; masterListOfClasses itself is never changed here.
     */
    private void setClassroomBranch(String branch_identifier) {
        listofClassRoom.clear();
        for (HashMap<String, String> map : masterListOfClasses) {
            if (branch_identifier.equalsIgnoreCase(map.get("Branch_Identifier"))) {
                listofClassRoom.add(map);
            }
        }
    }

    /**
     * Takes the dialog's comma-separated classroom identifiers and count for request 109, stores
     * them in the row at selectClassroomTag, and redraws through setData(3) so the classroom
     * button shows the new count.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 109) {
            selectedClassroom = data.getStringExtra("selectedclassroom");
            HashMap<String, String> map = listofItems.get(selectClassroomTag);
            map.put("classroomidentifier", selectedClassroom);
            // The count is kept as a string and defaults to 0 when the extra is absent; 3 is
            // stored as "3" and labels the button "3" plus the classes string.
            map.put("count", (data.getIntExtra("selectedcnumber", 0)) + "");
            listofItems.set(selectClassroomTag, map);
            setData(3);
        }
    }
}
