/*
 * Shows a school's inbound message log for a date range and lets the user narrow it locally.
 * onCreateView wires the views, loads terms, classrooms and courses from cached JSON in
 * UserPreference and static ClassRoom data, and picks parent or partner mode from two permissions.
 * Submitting fetches the log over HTTP with ParseController and keeps the rows that match the mode
 * and the known classrooms in masterList. sortNSearch then narrows masterList by classroom,
 * course, channel and search text, and display draws one row per entry. Picking a term only fills
 * the date fields and clears the drawn rows, so a new fetch needs the submit button, and switching
 * mode empties masterList.
 */
package com.telvavan.infoviewsims.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.CommentDialogFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SchoolNotificationCommentDialog;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParentMsgBoard extends BaseFragment {

    /**
     * masterList holds the rows of the last fetch that passed the mode and classroom checks;
     * sortNSearch and the clear button read it but never change it. listOfSchoolTerm, listofClass
     * and listOfCourse hold the parsed maps behind the dropdowns.
     */
    private ArrayList<HashMap<String, String>> masterList = new ArrayList<>(), listOfSchoolTerm = new ArrayList<>(), listofClass = new ArrayList<>(), listOfCourse = new ArrayList<>();
    /**
     * spnTermList and listClassroom hold display names at the same index as the maps they came
     * from, and listClassroomIDs runs parallel to listClassroom, so indexOf on a name finds the
     * matching ID.
     */
    private List<String> spnTermList = new ArrayList<>(), channelList = new ArrayList<>(), listClassroom = new ArrayList<>(), listClassroomIDs = new ArrayList<>();
    /**
     * Filled in the same order as listOfCourse, so a course name's index also locates its
     * identifier.
     */
    private List<String> listCourse = new ArrayList<>();
    private RadioButton rbParent, rbPartner;
    private AutoCompleteTextView spnTerm, spnChannel, spClassRoom, spCourse;
    private EditText edtSearch, edtstart, edtend;
    private Button btnsubmit, btnsearch, btnclear;
    private TextView tvReceiver, tvSender, tvChannel;
    private View view;
    private ImageView imgStart, imgEnd;
    private LinearLayout llayout;
    /**
     * Index into listOfSchoolTerm of the term marked current; it keeps its previous value, 0 at
     * first, when no term is marked, so the first term's dates are used.
     */
    private int currentTermPosition;
    private String selectClass[], selectChannel[];
    private UserPreference pref;

    public static ParentMsgBoard newInstance(Bundle setInputs) {
        ParentMsgBoard frag = new ParentMsgBoard();
        frag.setArguments(setInputs);
        return frag;
    }

    public ParentMsgBoard() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.parentmsgboad, container, false);
        llayout = (LinearLayout) view.findViewById(R.id.llayout);
        pref = new UserPreference(getActivity());
        selectClass = getResources().getStringArray(R.array.schoolterm);
        selectChannel = getResources().getStringArray(R.array.messagechannel);
        channelList.clear();
        for (String str : Arrays.asList(selectChannel)) {
            channelList.add(str);
        }
        // The first entry of the messagechannel array is dropped, so the channel dropdown offers
        // only the remaining entries.
        channelList.remove(0);
        rbParent = (RadioButton) view.findViewById(R.id.rb1);
        rbPartner = (RadioButton) view.findViewById(R.id.rb2);
        tvReceiver = (TextView) view.findViewById(R.id.tvreceive);
        tvSender = (TextView) view.findViewById(R.id.tvsender);
        tvChannel = (TextView) view.findViewById(R.id.tvchannel);
        // The channel column label starts as the course label because parent mode is the default;
        // the mode switch and the permission block below change it.
        tvChannel.setText(getString(R.string.course));

        spnTerm = (AutoCompleteTextView) view.findViewById(R.id.spterm);
        spnChannel = (AutoCompleteTextView) view.findViewById(R.id.spchannel);
        spClassRoom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
        spCourse = (AutoCompleteTextView) view.findViewById(R.id.spcourse);

        // These containers hold the classroom and course filters and are shown only in parent
        // mode.
        final RelativeLayout relClass = (RelativeLayout) view.findViewById(R.id.relclassroom);
        final RelativeLayout relCourse = (RelativeLayout) view.findViewById(R.id.relcourse);

        final ImageView imgTerm = (ImageView) view.findViewById(R.id.imgterm);
        final ImageView imgChannel = (ImageView) view.findViewById(R.id.imgchannel);
        final ImageView imgClassroom = (ImageView) view.findViewById(R.id.imgclassroom);
        final ImageView imgCourse = (ImageView) view.findViewById(R.id.imgcourse);

        // The term, classroom and course lists are still empty here; getInitData, chkClassRoomList
        // and setCourse fill them and set their adapters later.
        setDropdownFilter(spnTerm, imgTerm, spnTermList);
        setDropdownFilter(spnChannel, imgChannel, channelList);
        setDropdownFilter(spClassRoom, imgClassroom, listClassroom);
        setDropdownFilter(spCourse, imgCourse, listCourse);

        spnChannel.setAdapter(spinnerAdap2(channelList));
        spnTerm.setAdapter(spinnerAdap2(spnTermList));
        imgStart = (ImageView) view.findViewById(R.id.imgstartdate);
        imgEnd = (ImageView) view.findViewById(R.id.imgenddate);
        btnsubmit = (Button) view.findViewById(R.id.btnsubmit);
        btnsearch = (Button) view.findViewById(R.id.btnsearch);
        btnclear = (Button) view.findViewById(R.id.btnclear);
        edtstart = (EditText) view.findViewById(R.id.etstartdate);
        edtend = (EditText) view.findViewById(R.id.etenddate);
        edtSearch = (EditText) view.findViewById(R.id.edtstudentreceiver);
        // The keyboard's search action runs the same local filter as the search button; other
        // actions return false so default handling continues.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    sortNSearch();
                    return true;
                }
                return false;
            }
        });
        // Switching mode drops the drawn rows and masterList, because the mode decides which rows
        // a fetch keeps; the user must submit again to load rows for the new mode. Partner mode
        // hides the classroom and course filters, which sortNSearch also ignores in that mode.
        final SegmentedGroup segmented = (SegmentedGroup) view.findViewById(R.id.segmented);
        segmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                llayout.removeAllViews();
                masterList.clear();
                switch (checkId) {
                    case R.id.rb1:
                        rbParent.setChecked(true);
                        rbPartner.setChecked(false);
                        tvReceiver.setText(getString(R.string.receiver));
                        tvSender.setText(getString(R.string.sender));
                        tvChannel.setText(getString(R.string.course));
                        relClass.setVisibility(View.VISIBLE);
                        relCourse.setVisibility(View.VISIBLE);
                        break;
                    case R.id.rb2:
                        rbParent.setChecked(false);
                        rbPartner.setChecked(true);
                        tvReceiver.setText(getString(R.string.organization));
                        tvSender.setText(getString(R.string.sender));
                        tvChannel.setText(getString(R.string.channel));
                        relClass.setVisibility(View.GONE);
                        relCourse.setVisibility(View.GONE);
                        break;
                }
            }
        });
        imgStart.setOnClickListener(imgDisplayListerner);
        imgEnd.setOnClickListener(imgDisplayListerner);
        btnsubmit.setOnClickListener(submitListerner);
        btnsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortNSearch();
            }
        });
        // Clear empties the search text and redraws all of masterList, without reapplying the
        // classroom, course or channel filters.
        btnclear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtSearch.setText("");
                display(masterList);
            }
        });
        // These loaders run after every view lookup above because they write to spnTerm, the date
        // fields, spClassRoom and spCourse.
        getInitData();
        chkClassRoomList();
        getCourse();
        setTitle(getString(R.string.sims_dashboard_parentmsgboard));
        // Both permissions show the mode toggle with parent mode selected; a single permission
        // hides the toggle and fixes the mode to match it. If neither permission is granted, no
        // branch runs and the views keep their layout defaults.
        if (pref.getPERMISSION_VIEWPARENTMESSAGE() && pref.getPERMISSION_VIEWSCHOOLPARTNERMESSAGES()) {
            rbPartner.setVisibility(View.VISIBLE);
            rbParent.setVisibility(View.VISIBLE);
            rbParent.setChecked(true);
            rbPartner.setChecked(false);
            relClass.setVisibility(View.VISIBLE);
            relCourse.setVisibility(View.VISIBLE);
            tvChannel.setText(getString(R.string.course));
        } else if (pref.getPERMISSION_VIEWPARENTMESSAGE()) {
            rbPartner.setVisibility(View.GONE);
            rbParent.setVisibility(View.GONE);
            relClass.setVisibility(View.VISIBLE);
            relCourse.setVisibility(View.VISIBLE);
            rbParent.setChecked(true);
            rbPartner.setChecked(false);
            tvChannel.setText(getString(R.string.course));
        } else if (pref.getPERMISSION_VIEWSCHOOLPARTNERMESSAGES()) {
            rbPartner.setVisibility(View.GONE);
            rbParent.setVisibility(View.GONE);
            relClass.setVisibility(View.GONE);
            relCourse.setVisibility(View.GONE);
            rbParent.setChecked(false);
            rbPartner.setChecked(true);
            tvChannel.setText(getString(R.string.channel));
        }
        return view;
    }

    /**
     * Builds the term list from the cached term JSON and fills in the dates of the current term.
     * It runs only when the network is available, even though it reads the cache. Any parse error,
     * or an empty term array that makes the get calls at the end throw, ends in the fail_term
     * message, and the term and channel item listeners are then never attached.
     */
    private void getInitData() {
        if (Utils.isNetworkAvailable(getActivity())) {
            try {
                // This local counter shadows the field: it counts every term, and the field copies
                // it only at a term whose Current_Term_Indicator is "1".
                int currentTermPosition = 0;
                JSONArray jsonArrTerms = new JSONArray(pref.getTermCache());
                listOfSchoolTerm.clear();
                spnTermList.clear();
                for (int j = 0; j < jsonArrTerms.length(); j++) {
                    JSONObject jsonObjTerm = jsonArrTerms.getJSONObject(j);
                    HashMap<String, String> mapTerm = new HashMap();
                    mapTerm.put("School_Term_Identifier", jsonObjTerm.getString("School_Term_Identifier"));
                    mapTerm.put("Begin_Date", jsonObjTerm.getString("Begin_Date"));
                    mapTerm.put("End_Date", jsonObjTerm.getString("End_Date"));
                    mapTerm.put("Term_Name", jsonObjTerm.getString("Term_Name"));
                    mapTerm.put("Note_Comment", jsonObjTerm.getString("Note_Comment"));
                    mapTerm.put("Current_Term_Indicator", jsonObjTerm.getString("Current_Term_Indicator"));
                    listOfSchoolTerm.add(mapTerm);
                }
                // For terms A, B (indicator "1") and C, the counter runs 0, 1, 2, so the field
                // becomes 1 and B's name and dates are shown; if several terms are marked current,
                // the last one wins.
                for (HashMap schoolterm : listOfSchoolTerm) {
                    spnTermList.add(schoolterm.get("Term_Name").toString());
                    if (schoolterm.get("Current_Term_Indicator").toString().equalsIgnoreCase("1")) {
                        spnTerm.setText(schoolterm.get("Term_Name").toString());
                        this.currentTermPosition = currentTermPosition;
                    }
                    currentTermPosition++;
                }
                // The adapter is set again now that spnTermList is filled.
                spnTerm.setAdapter(spinnerAdap2(spnTermList));
                // Utils.getDateForAPP converts the cached dates for display; only getSubmitData
                // sends these fields on, and sortNSearch ignores them.
                edtstart.setText(Utils.getDateForAPP(listOfSchoolTerm.get(this.currentTermPosition).get("Begin_Date")));
                edtend.setText(Utils.getDateForAPP(listOfSchoolTerm.get(this.currentTermPosition).get("End_Date")));
                spnTerm.setOnItemClickListener(termListener);
                spnChannel.setOnItemClickListener(channelListener);
            } catch (Exception e) {
                e.printStackTrace();
                displayMessage(getString(R.string.fail_term));
            }
        }
    }

    /**
     * Choosing a channel only re-filters rows already fetched; nothing runs when masterList is
     * empty or the text is not one of the listed channels.
     */
    private AdapterView.OnItemClickListener channelListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (channelList.contains(spnChannel.getText().toString())) {
                if (masterList.size() > 0) {
                    sortNSearch();
                }
            }
        }
    };

    /**
     * Picking a term copies its begin and end dates into the date fields and clears the drawn
     * rows, while masterList keeps the old fetch until the next submit. indexOf finds the first
     * term with that name, and that index fits listOfSchoolTerm because both lists were filled in
     * the same order.
     */
    private AdapterView.OnItemClickListener termListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (spnTermList.contains(spnTerm.getText().toString())) {
                int position1 = spnTermList.indexOf(spnTerm.getText().toString());
                edtstart.setText(Utils.getDateForAPP(listOfSchoolTerm.get(position1).get("Begin_Date")));
                edtend.setText(Utils.getDateForAPP(listOfSchoolTerm.get(position1).get("End_Date")));
                llayout.removeAllViews();
            }
        }
    };

    private TextWatcher search = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            edtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Both date icons share this listener; the view ID picks which field the past-date picker
     * writes to, and a new picker is made for each click.
     */
    private View.OnClickListener imgDisplayListerner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog datePickerDialog = new PastDatePickerDialog();
            int id = v.getId();
            if (id == R.id.imgenddate) {
                datePickerDialog.setEditTextToDisplay(edtend);
            } else if (id == R.id.imgstartdate) {
                datePickerDialog.setEditTextToDisplay(edtstart);
            }
            datePickerDialog.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Copies the static ClassRoom.listOfClassroom and splits it into parallel name and ID lists.
     * The adapter and listeners are set only when there is at least one classroom; getSubmitData
     * also uses a non-empty ID list to drop rows from other classrooms.
     */
    private void chkClassRoomList() {
        listofClass = new ArrayList<>(ClassRoom.listOfClassroom);
        listClassroom.clear();
        listClassroomIDs.clear();
        for (HashMap classDetail : listofClass) {
            listClassroom.add(classDetail.get("Classroom_Name").toString());
            listClassroomIDs.add(classDetail.get("Classroom_Identifier").toString());
        }
        if (listofClass.size() > 0) {
            spClassRoom.setAdapter(spinnerAdap2(listClassroom));
            spClassRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    sortNSearch();
                }
            });
            // Clearing the classroom text re-runs the filter so the rows come back without the
            // classroom constraint; a partly typed name does not filter until an item is picked.
            spClassRoom.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.toString().trim().length() == 0)
                        sortNSearch();
                }
            });
        }
    }

    /**
     * Parses the cached course JSON into name and identifier maps. A parse failure is only
     * printed; setCourse is then skipped, so the course dropdown gets no adapter or listeners, and
     * entries parsed before the failure stay in listOfCourse.
     */
    private void getCourse() {
        listOfCourse.clear();
        listCourse.clear();
        try {
            final JSONArray jsonArrCourses = new JSONArray(pref.getCOURSECACHE());
            for (int j = 0; j < jsonArrCourses.length(); j++) {
                JSONObject jsonObjCourse = jsonArrCourses.getJSONObject(j);
                HashMap<String, String> mapCourse = new HashMap();
                mapCourse.put("Name", jsonObjCourse.getString("Name"));
                mapCourse.put("Course_Identifier", jsonObjCourse.getString("Course_Identifier"));
                listOfCourse.add(mapCourse);
            }
            setCourse();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * listCourse is rebuilt from listOfCourse in the same order, so sortNSearch can use a name's
     * index to read the course identifier. Picking a course or clearing its text re-runs the
     * filter, as with the classroom dropdown.
     */
    private void setCourse() {
        listCourse.clear();
        for (HashMap course : listOfCourse) {
            listCourse.add(course.get("Name").toString());
        }
        spCourse.setAdapter(spinnerAdap2(listCourse));
        spCourse.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                sortNSearch();
            }
        });
        spCourse.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().length() == 0)
                    sortNSearch();
            }
        });
    }

    /**
     * Fetches the inbound message log for the school and the two dates, and hides the search
     * controls until a fetch yields rows. Nothing is sent when the network is unavailable, and the
     * controls then stay hidden.
     */
    private void getSubmitData() {
        String sDate = edtstart.getText().toString().trim();
        String tDate = edtend.getText().toString().trim();
        edtSearch.setVisibility(View.INVISIBLE);
        btnsearch.setVisibility(View.INVISIBLE);
        btnclear.setVisibility(View.INVISIBLE);
        if (Utils.isNetworkAvailable(getActivity())) {
            Map<String, String> data = new HashMap<String, String>();
            // Utils.sendDateToApi turns the displayed dates into the form the API takes; its
            // results are concatenated into the query string as returned.
            data.put("url", Constant.URL + "school/inbound_message_log?" + "school_id=" + pref.getSchoolId() + "&start_date=" + Utils.sendDateToApi(sDate) + "&end_date=" + Utils.sendDateToApi(tDate));
            // ParseController runs the GET with a loading message, and one of the two callbacks
            // below handles the outcome.
            new ParseController(getActivity(), ParseController.HttpMethod.GET, data, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                @Override
                public void onSuccess(String response) {
                    // masterList is rebuilt on each success, so rows from an earlier fetch do not
                    // remain.
                    masterList.clear();
                    try {
                        JSONArray jarray = new JSONArray(response);
                        if (jarray.length() > 0) {
                            for (int i = 0; i < jarray.length(); i++) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                JSONObject e = jarray.getJSONObject(i);
                                map.put("Sender", e.getString("Sender"));
                                map.put("Message", e.getString("Message"));
                                map.put("Message_Channel", e.getString("Message_Channel"));
                                map.put("Date", e.getString("Date"));
                                map.put("Organization_Identifier", e.getString("Organization_Identifier"));
                                map.put("Inbound_Message_Log_Identifier", e.getString("Inbound_Message_Log_Identifier"));
                                map.put("Message_s3_URL", e.getString("Message_s3_URL"));
                                map.put("Student_Identifier", e.getString("Student_Identifier"));
                                map.put("Classroom_Identifier", e.getString("Classroom_Identifier"));
                                // Course fields use optString, so a row without them gets an empty
                                // string instead of failing; every other field uses getString, and
                                // a missing key throws into the catch below.
                                map.put("Course_Identifier", e.optString("Course_Identifier"));
                                map.put("Course_Name", e.optString("Course_Name"));
                                if (e.getString("Reciever").equalsIgnoreCase("{}")) {
                                    map.put("Reciever", "-");
                                } else {
                                    map.put("Reciever", e.getString("Reciever"));
                                }
                                // When classrooms are known, only rows from one of those
                                // classrooms are kept. Parent mode then keeps rows with an empty
                                // Organization_Identifier and partner mode keeps rows with a
                                // non-empty one; if neither button is checked, no row is kept.
                                if (listClassroomIDs.size() > 0) {
                                    if (listClassroomIDs.contains(map.get("Classroom_Identifier"))) {
                                        if (rbParent.isChecked()) {
                                            if (getText(map.get("Organization_Identifier")).trim().length() == 0)
                                                masterList.add(map);
                                        } else if (rbPartner.isChecked()) {
                                            if (getText(map.get("Organization_Identifier")).trim().length() > 0)
                                                masterList.add(map);
                                        }
                                    }
                                } else {
                                    if (rbParent.isChecked()) {
                                        if (getText(map.get("Organization_Identifier")).trim().length() == 0)
                                            masterList.add(map);
                                    } else if (rbPartner.isChecked()) {
                                        if (getText(map.get("Organization_Identifier")).trim().length() > 0)
                                            masterList.add(map);
                                    }
                                }
                            }
                        }
                        // An empty response array also re-filters, so rows already on screen are
                        // cleared.
                        sortNSearch();
                        // The search controls reappear only when the mode filter left rows, even
                        // if the later filters draw none.
                        if (masterList.size() > 0) {
                            edtSearch.setVisibility(View.VISIBLE);
                            btnsearch.setVisibility(View.VISIBLE);
                            btnclear.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        // On a parse error the raw response goes to displaySuccessAlert, and the
                        // rows parsed before the error are drawn without the local filters.
                        e.printStackTrace();
                        displaySuccessAlert(response);
                        display(masterList);
                    }
                }

                @Override
                public void onFailed(String result) {
                    // A failed request shows the error and clears masterList and the drawn rows,
                    // which also brings up the no-record toast.
                    displayErrorAlert(result);
                    masterList.clear();
                    display(masterList);
                }
            });
        }
    }

    private View.OnClickListener submitListerner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getSubmitData();
        }
    };

    /**
     * Replaces the drawn rows with one inflated row per entry of list. A null or empty list leaves
     * the layout empty and shows the fail_record toast.
     */
    private void display(final ArrayList<HashMap<String, String>> list) {
        llayout.removeAllViews();
        String type;

        if (list != null && list.size() != 0) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            for (int i = 0; i < list.size(); i++) {

                final HashMap<String, String> map = list.get(i);
                final View convertView = layoutInflater.inflate(R.layout.rowparentmsgboard, llayout, false);
                TextView tvSender = (TextView) convertView.findViewById(R.id.tvsender);
                TextView tvChannel = (TextView) convertView.findViewById(R.id.tvchannel);
                TextView tvDate = (TextView) convertView.findViewById(R.id.tvdate);
                TextView tvReceiver = (TextView) convertView.findViewById(R.id.tvreceive);

                // The click handler reads the row's tag, set to its index below, and looks up the
                // entry in the same list passed to display, so the tag must stay aligned with that
                // list.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int pos = (int) convertView.getTag();
                        HashMap<String, String> map1 = list.get(pos);

                        // These casts need getActivity() to be a MainActivity. Any fragment
                        // already tagged "dialog" is removed in the same transaction, which is
                        // also added to the back stack, so a single comment dialog is shown at a
                        // time.
                        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);

                        DialogFragment commentDialogFragment = SchoolNotificationCommentDialog.newInstance();
                        // The dialog's message, row map, source label and the isMsg flag are
                        // handed over through static fields, so they are assigned before show and
                        // hold this row's values until they are next assigned.
                        SchoolNotificationCommentDialog.strComment = map1.get("Message");
                        SchoolNotificationCommentDialog.replyMap = map1;
                        SchoolNotificationCommentDialog.fromUI = "Message Inbox";
                        CommentDialogFragment.isMsg = 1;

                        commentDialogFragment.setTargetFragment(ParentMsgBoard.this, 8);
                        commentDialogFragment.show(ft, "dialog");

                    }
                });

                // In parent mode the second column shows the course name, otherwise the message
                // channel.
                if (rbParent.isChecked())
                    type = getTextDesk(map.get("Course_Name"));
                else
                    type = getTextDesk(map.get("Message_Channel"));

                tvSender.setText(getText(map.get("Sender")));
                tvChannel.setText(type);
                tvDate.setText(Utils.getFormatDateAPP(map.get("Date")));

                // Shows "-" for an empty receiver or the literal "{}", just as getSubmitData
                // stores "-" for "{}".
                if (getText(map.get("Reciever")).trim().length() == 0 || getText(map.get("Reciever")).equalsIgnoreCase("{}"))
                    tvReceiver.setText("-");
                else
                    tvReceiver.setText(getText(map.get("Reciever")));

                convertView.setTag(i);
                if (type.equalsIgnoreCase("sms"))
                    ;
                else if (type.equalsIgnoreCase("email"))
                    ;
                else
                    ;
                llayout.addView(convertView);
            }
        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
        }
    }

    /**
     * Narrows masterList in four steps and draws the result: classroom, course, channel, then
     * search text. The classroom and course steps run only outside partner mode and only when the
     * field text exactly matches a listed name; a partial or unknown name skips that step instead
     * of matching nothing.
     */
    private void sortNSearch() {
        ArrayList<HashMap<String, String>> tempList = new ArrayList<>();
        if (!rbPartner.isChecked() && listClassroom.contains(spClassRoom.getText().toString())) {
            int pos = listClassroom.indexOf(spClassRoom.getText().toString());
            for (HashMap map : masterList) {
                if (getText((String) map.get("Classroom_Identifier")).equalsIgnoreCase(listClassroomIDs.get(pos))) {
                    tempList.add(map);
                }
            }
        } else {
            // With no classroom filter, tempList is masterList itself; every later step builds a
            // new list, so masterList is never modified here.
            tempList = masterList;
        }

        /** Course */
        ArrayList<HashMap<String, String>> finalList = new ArrayList<>();
        // The course name's index in listCourse is also its index in listOfCourse, whose
        // Course_Identifier is compared with the row's, ignoring case.
        if (!rbPartner.isChecked() && listCourse.contains(spCourse.getText().toString())) {
            int pos = listCourse.indexOf(spCourse.getText().toString());
            for (HashMap map : tempList) {
                if (getText((String) map.get("Course_Identifier")).equalsIgnoreCase(listOfCourse.get(pos).get("Course_Identifier"))) {
                    finalList.add(map);
                }
            }
            tempList = finalList;
        }
        /** Message Channel */
        String channel = spnChannel.getText().toString();
        ArrayList<HashMap<String, String>> tempList1 = new ArrayList<>();
        // Any non-blank channel text filters by case-insensitive equality, whether or not it is a
        // listed channel; blank text skips this step.
        if (channel.trim().length() > 0) {
            for (HashMap map : tempList) {
                if (getText((String) map.get("Message_Channel")).equalsIgnoreCase(channel)) {
                    tempList1.add(map);
                }
            }
            tempList = tempList1;
        }
        if (edtSearch.getText() == null) {
            display(tempList);

        } else {
            ArrayList<HashMap<String, String>> finallist = new ArrayList<>();
            // The search text is lowercased and matched as a substring of the lowercased sender,
            // then of the receiver, so an empty search matches every row. For example, "office"
            // keeps a row whose sender is "Main Office".
            CharSequence search = String.valueOf(edtSearch.getText()).toLowerCase();
            for (HashMap map : tempList) {
                if (getText((String) map.get("Sender")).toLowerCase().contains(search)) {
                    finallist.add(map);
                } else if (getText((String) map.get("Reciever")).toLowerCase().contains(search)) {
                    finallist.add(map);
                }
            }
            display(finallist);
        }
    }
}
