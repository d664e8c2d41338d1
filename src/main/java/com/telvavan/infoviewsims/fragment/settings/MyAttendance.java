/*
 * Shows the attendance records of the teacher or staff identifier stored in UserPreference for a
 * chosen date range, as a table of rows and an on-time versus late pie chart. School terms come
 * from a JSON string cached in UserPreference or, when that is empty, from the school_term
 * endpoint; picking a term copies its begin and end dates into the two date fields. Submitting
 * checks those dates, requests teacher/attendance, stores every record in listofTeacherData,
 * builds the chart from it and renders rows through setData. The radio group's mode decides which
 * copy of that list setData shows. Column header taps sort listofTeacherData in place and redraw,
 * and each row can open its comment in a dialog or fetch and show its signature.
 */
package com.telvavan.infoviewsims.fragment.settings;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.chart.piechart.NoDecimalFormatter;
import com.telvavan.infoviewsims.dialog.CommentDialogFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the submit button wired in initUI; the date-picker icons
 * and the column headers get separate listener fields.
 */
public class MyAttendance extends BaseFragment implements View.OnClickListener {
    private AutoCompleteTextView spSchoolTerm, spTeacher, spBranch;
    private RelativeLayout relBranch;
    private UserPreference pref;
    private RadioGroup rg;
    private RadioButton rb3;
    private Button btnSubmit;
    private EditText etStartDate, etEndDate;
    private LinearLayout ll;
    private PieChart piechart;

    /**
     * A shallow copy of SchoolBranch.listOfBranch, taken when this fragment instance is built;
     * getTeacherList passes it to Employee.filterBranch.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private ArrayList<HashMap<String, String>> listofTeacher = new ArrayList<>();
    private ArrayList<HashMap<String, String>> masterListofEmployee = new ArrayList<>();
    /**
     * Full result of the last attendance request. getPieData counts it, sortListner reorders it in
     * place, and setData only ever filters copies of it, so switching radio modes never loses
     * records.
     */
    private List<HashMap<String, String>> listofTeacherData = new ArrayList<>();
    /**
     * Term records parsed by fillTerm; entry i lines up with name i in listTerm, which is how a
     * picked term name is mapped back to its dates.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();

    /**
     * Display names built as first name, space, last name, kept in the same order as
     * listofTeacher.
     */
    private List<String> listTeacher = new ArrayList<>();
    private List<String> listTerm = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private String[] strEmployee, strTerm;

    /**
     * Order flag passed to Utils.sortString; sortListner flips it after every sort, so repeated
     * header taps alternate the order.
     */
    private boolean asc_desc = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.my_attendance));
        listofTeacher.clear();
        getSchoolTerm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reviewstaffteacherattendance, container, false);
        pref = new UserPreference(getActivity());
        initUI(view);
        return view;
    }

    /**
     * Binds the views and wires every listener; it must run before any data arrives because
     * fillTerm, getData and setData write into the views cached here.
     */
    private void initUI(View view) {
        piechart = (PieChart) view.findViewById(R.id.piechart);
        spTeacher = (AutoCompleteTextView) view.findViewById(R.id.spteacher);
        spSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);

        ImageView imgt = (ImageView) view.findViewById(R.id.imgschoolterm);
        ImageView imge = (ImageView) view.findViewById(R.id.imgteacher);
        ImageView imgb = (ImageView) view.findViewById(R.id.imgbranch);

        // The lists are passed by reference, so later code fills these same list objects in place
        // and then sets a fresh adapter on the dropdown.
        setDropdownFilter(spSchoolTerm, imgt, listTerm);
        setDropdownFilter(spTeacher, imge, listTeacher);
        setDropdownFilter(spBranch, imgb, listBranch);

        strEmployee = getResources().getStringArray(R.array.selectemployee);
        strTerm = getResources().getStringArray(R.array.schoolterm);

        btnSubmit = (Button) view.findViewById(R.id.btnsubmit);
        btnSubmit.setOnClickListener(this);
        etStartDate = (EditText) view.findViewById(R.id.etstartdate);
        etEndDate = (EditText) view.findViewById(R.id.etenddate);

        rg = (RadioGroup) view.findViewById(R.id.rg);
        rb3 = (RadioButton) view.findViewById(R.id.rb3);

        // Branch and teacher pickers stay hidden: the request in getData is built only from the
        // role and identifier stored in UserPreference, not from any picked employee.
        view.findViewById(R.id.relbranch).setVisibility(View.GONE);
        view.findViewById(R.id.relteacher).setVisibility(View.GONE);

        // Maps each radio button to a setData mode: 1 drops Time Out records, 2 drops Time In
        // records, 3 shows everything, 4 keeps only late Time In records and 5 keeps only on-time
        // ones. Any other id leaves the rows unchanged.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.rb1) {
                    setData(1);
                } else if (i == R.id.rb2) {
                    setData(2);
                } else if (i == R.id.rb3) {
                    setData(3);
                } else if (i == R.id.rb4) {
                    setData(4);
                } else if (i == R.id.rb5) {
                    setData(5);
                }
            }
        });

        // Both calendar icons share one listener, which uses the tapped view's id to choose which
        // field receives the picked date.
        view.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePickerDueDate);
        view.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePickerDueDate);

        // Each header cell shares one listener that sorts by the matching record key; Name sorts
        // by Last_Name.
        view.findViewById(R.id.rsta_name).setOnClickListener(sortListner);
        view.findViewById(R.id.rsta_date).setOnClickListener(sortListner);
        view.findViewById(R.id.rsta_time).setOnClickListener(sortListner);
        view.findViewById(R.id.rsta_attendance).setOnClickListener(sortListner);
        view.findViewById(R.id.rsta_arrival).setOnClickListener(sortListner);
        ll = (LinearLayout) view.findViewById(R.id.ll);
    }

    private void setBranchSpinner() {
        if (listofBranch == null || listofBranch.size() == 0) {
            relBranch.setVisibility(View.GONE);
        } else {
            spBranch.setAdapter(spinnerAdap2(listBranch));

            if (listBranch.size() == 1) {
                spBranch.setText(listBranch.get(0));
            }

            spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    String brach = spBranch.getText().toString();
                    if (listBranch.contains(brach)) {
                        String branchId = listofBranch.get(listBranch.indexOf(brach)).get("Branch_Identifier");
                        setEmployeeBranch(branchId);
                    }
                }
            });

            spBranch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().trim().length() == 0) {
                        listofTeacher = new ArrayList<>(Employee.listofEmployee);
                        listTeacher.clear();
                        for (HashMap<String, String> map : listofTeacher) {
                            listTeacher.add(map.get("Frist_Name") + " " + map.get("Last_Name"));
                        }
                        spTeacher.setAdapter(spinnerAdap2(listTeacher));
                    }
                }
            });
        }
    }

    private void setEmployeeBranch(String branchIdentifier) {
        listofTeacher.clear();
        listTeacher.clear();
        for (HashMap<String, String> map : masterListofEmployee) {
            if (branchIdentifier.equalsIgnoreCase(map.get("Branch_Identifier"))) {
                listofTeacher.add(map);
            }
        }
        for (HashMap<String, String> map : listofTeacher) {
            listTeacher.add(map.get("Frist_Name") + " " + map.get("Last_Name"));
        }
        spTeacher.setAdapter(spinnerAdap2(listTeacher));
    }

    /**
     * Rebuilds masterListofEmployee from the employees of the branches in listofBranch, resets
     * listofTeacher to a copy of Employee.listofEmployee, then lets setEmployee sort it into the
     * teacher dropdown.
     */
    public void getTeacherList() {
        listofTeacher.clear();
        masterListofEmployee = new ArrayList<>(Employee.filterBranch(listofBranch));
        listofTeacher = new ArrayList<>(Employee.listofEmployee);
        setEmployee();
    }

    /**
     * Sorts listofTeacher by lower-cased, trimmed first name and rebuilds listTeacher in that
     * order, so dropdown name i matches employee record i. An empty list leaves the dropdown as it
     * was.
     */
    private void setEmployee() {
        if (listofTeacher.size() != 0) {
            Collections.sort(listofTeacher, new Comparator<HashMap<String, String>>() {
                public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                    String empf1 = map1.get("Frist_Name").toLowerCase().trim();
                    String empf2 = map2.get("Frist_Name").toLowerCase().trim();
                    return empf1.compareTo(empf2);
                }
            });
            listTeacher.clear();
            for (HashMap<String, String> map : listofTeacher) {
                listTeacher.add(map.get("Frist_Name") + " " + map.get("Last_Name"));
            }
            spTeacher.setAdapter(spinnerAdap2(listTeacher));
        }
    }

    /**
     * Uses the term JSON cached in UserPreference when it parses to a non-empty array and
     * otherwise asks the server; in both cases fillTerm does the parsing and fills the dropdown.
     */
    private void getSchoolTerm() {
        try {
            // If the cached string is not a JSON array, this constructor throws, the catch below
            // only prints the trace, and no request is made, so the term dropdown stays empty.
            JSONArray jsonArray = new JSONArray(pref.getTermCache());
            if (jsonArray.length() > 0) {
                fillTerm(pref.getTermCache());
            } else {
                Map<String, String> mapData = new HashMap<>();
                // The request goes to Constant.URL plus school_term, filtered by the school id
                // from UserPreference.
                mapData.put("url", Constant.URL + "school_term?school_id=" + pref.getSchoolId());
                new ParseController(getActivity(), ParseController.HttpMethod.GET, mapData, true, getString(R.string.loading),
                        new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String strResult) {
                                fillTerm(strResult);
                            }

                            // Nothing happens on a failed request: no message is shown and the
                            // term dropdown stays empty.
                            @Override
                            public void onFailed(String strResult) {
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a JSON array of term objects into listOfSchoolTerm, then rebuilds the dropdown when
     * at least one term arrived.
     */
    private void fillTerm(String strResult) {
        try {
            JSONArray jsonArray = new JSONArray(strResult);
            listOfSchoolTerm.clear();
            // getString throws when any of the seven keys is missing, which jumps to the catch:
            // terms parsed before that stay in listOfSchoolTerm, but setSpSchoolTerm is never
            // reached.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("School_Term_Identifier", object.getString("School_Term_Identifier"));
                map.put("Begin_Date", object.getString("Begin_Date"));
                map.put("End_Date", object.getString("End_Date"));
                map.put("Term_Name", object.getString("Term_Name"));
                map.put("Note_Comment", object.getString("Note_Comment"));
                map.put("Current_Term_Indicator", object.getString("Current_Term_Indicator"));
                map.put("Next_Term_Begin_Date", object.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(map);
            }

            if (jsonArray.length() > 0) {
                setSpSchoolTerm();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds listTerm from Term_Name in the same order as listOfSchoolTerm, so a position in one
     * indexes the other.
     */
    private void setSpSchoolTerm() {
        listTerm.clear();
        for (HashMap<String, String> map : listOfSchoolTerm) {
            listTerm.add(map.get("Term_Name"));
        }
        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));

        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Looks the chosen text up in listTerm instead of using the adapter position i,
                // which refers to the possibly filtered dropdown list; with duplicate term names
                // the first match wins.
                int termPos = listTerm.indexOf(spSchoolTerm.getText().toString());
                if (termPos > -1) {
                    String bDate = listOfSchoolTerm.get(termPos).get("Begin_Date");
                    String eDate = listOfSchoolTerm.get(termPos).get("End_Date");
                    // Server dates go through Utils.getDateForAPP before display, the same
                    // conversion setData applies to each record's Attendance_Date.
                    bDate = Utils.getDateForAPP(bDate);
                    eDate = Utils.getDateForAPP(eDate);
                    etStartDate.setText(bDate);
                    etEndDate.setText(eDate);
                }
            }
        });
    }

    /**
     * Opens a PastDatePickerDialog bound to the start or end date field, chosen by which calendar
     * icon was tapped.
     */
    private View.OnClickListener mShowDatePickerDueDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog newFragment = new PastDatePickerDialog();
            int id = v.getId();
            switch (id) {
                case R.id.imgstartdate:
                    newFragment.setEditTextToDisplay(etStartDate);
                    break;
                case R.id.imgenddate:
                    newFragment.setEditTextToDisplay(etEndDate);
                    break;
            }
            // Shown through the child fragment manager with no tag; a view id other than the two
            // icons still shows the picker, just with no target field set.
            newFragment.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Shows the signature in a plain Dialog with an OK button that dismisses it. A null bitmap
     * still opens the dialog, leaving the image view as the layout defines it and only logging.
     */
    private void showSign(Bitmap bitmap) {
        final Dialog di = new Dialog(getActivity());
        di.setContentView(R.layout.showsignature);
        di.setTitle(getString(R.string.signautre));
        di.show();
        Button btn_ok = (Button) di.findViewById(R.id.btnok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di.dismiss();
            }
        });
        ImageView imgs = (ImageView) di.findViewById(R.id.imgsign);
        if (bitmap != null) {
            imgs.setImageBitmap(bitmap);
        } else {
            Log.d("Bitmap", "its null");
        }
    }

    /**
     * Handles the submit button: it resets the filter, clears the chart and starts the request.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnsubmit:
                // Checking rb3 returns the filter to show-all, so new results appear unfiltered.
                // If rb3 was not already checked, its listener redraws the old rows once; getData
                // clears them only after its checks pass.
                rb3.setChecked(true);
                // Cleared before the request so an empty or failed response does not leave the
                // previous chart on screen.
                piechart.clear();
                getData();
                break;
            case R.id.btncancel:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Sorts the stored records by the tapped column and redraws them.
     */
    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps before any records have loaded are ignored, so asc_desc only flips when
            // something was actually sorted.
            if (listofTeacherData == null)
                return;
            if (listofTeacherData.size() == 0)
                return;
            int id = view.getId();
            switch (id) {
                case R.id.rsta_name:
                    sortStringData("Last_Name");
                    break;
                case R.id.rsta_date:
                    sortStringData("Attendance_Date");
                    break;
                case R.id.rsta_time:
                    sortStringData("Attendance_Time");
                    break;
                case R.id.rsta_attendance:
                    sortStringData("Attendance_Value");
                    break;
                case R.id.rsta_arrival:
                    sortStringData("Arrival_Time");
                    break;
            }
            // Flipped after sorting, so the first tap uses the initial value true and the next tap
            // uses false.
            asc_desc = !asc_desc;
            // Redraws in mode 3, i.e. all records, whatever radio button is currently checked.
            setData(3);
        }
    };


    // Web Service Call
    public void getData() {
        // Both start empty so only the parameter for the stored role is added to the URL below.
        String teacherid = "", staffid = "";
        String strBegin = etStartDate.getText().toString().trim();
        String strEnd = etEndDate.getText().toString().trim();

        // Each field must pass Utils.chkUIDateIsValid; on failure a toast is shown, focus moves to
        // that field and no request is made.
        if (!Utils.chkUIDateIsValid(strBegin)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            etStartDate.requestFocus();
            return;
        }

        if (!Utils.chkUIDateIsValid(strEnd)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            etEndDate.requestFocus();
            return;
        }

        // The UI dates are read as dd/MM/yyyy. A start after the end is refused, while equal dates
        // pass, giving a one-day range.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date startDate = sdf.parse(strBegin);
            Date endDate = sdf.parse(strEnd);
            if (startDate.compareTo(endDate) > 0) {
                Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                return;
            }

            // strEnd is reused to hold the whole date suffix, "&date_from=" plus begin plus
            // "&date_to=" plus end, both converted by Utils.getFormatDateAPI; it is appended last
            // to the URL.
            strBegin = Utils.getFormatDateAPI(strBegin);
            strEnd = Utils.getFormatDateAPI(strEnd);
            strEnd = "&date_from=" + strBegin + "&date_to=" + strEnd;
        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure here ends the call silently with only a stack trace.
            return;
        }

        // The role string from UserPreference decides the parameter, compared ignoring case:
        // "Teacher" adds teacher_id, "Staff" adds staff_id, and anything else shows a toast and
        // stops.
        if (pref.getTeacherStaff().equalsIgnoreCase("Teacher")) {
            teacherid = pref.getTeacherStaffIdentifier();
            teacherid = "&teacher_id=" + teacherid;
        } else if (pref.getTeacherStaff().equalsIgnoreCase("Staff")) {
            staffid = pref.getTeacherStaffIdentifier();
            staffid = "&staff_id=" + staffid;
        } else {
            Utils.showToast(getActivity(), "No Teacher or Staff ID found. Please contact Admin");
            return;
        }

        // Old records and rows are dropped before the request, so they cannot mix with the new
        // response.
        listofTeacherData.clear();
        ll.removeAllViews();
        Map<String, String> mapData = new HashMap<>();
        // Resulting URL shape: Constant.URL + "teacher/attendance?school_id=" + school id, then
        // either "&teacher_id=" or "&staff_id=" with the stored identifier, then the date suffix.
        mapData.put("url", Constant.URL + "teacher/attendance?school_id=" + pref.getSchoolId() + teacherid + staffid + strEnd);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, mapData, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String strResult) {
                        try {
                            // getString throws when a listed key is missing, which sends control
                            // to the catch: records parsed before it stay in listofTeacherData,
                            // but no chart or rows are built.
                            JSONArray jsonArray = new JSONArray(strResult);
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();

                                    map.put("Teacher_Staff_Attendance_Identifier", object.getString("Teacher_Staff_Attendance_Identifier"));
                                    map.put("Teacher_Identifier", object.getString("Teacher_Identifier"));
                                    map.put("Staff_Identifier", object.getString("Staff_Identifier"));
                                    map.put("User_Identifier", object.getString("User_Identifier"));
                                    map.put("School_Identifier", object.getString("School_Identifier"));
                                    map.put("School_Term_Identifier", object.getString("School_Term_Identifier"));
                                    map.put("Attendance_Value", object.getString("Attendance_Value"));
                                    map.put("Attendance_Date", object.getString("Attendance_Date"));
                                    map.put("Attendance_Time", object.getString("Attendance_Time"));
                                    map.put("Attendance_Comment", object.getString("Attendance_Comment"));
                                    map.put("Signature", object.getString("Signature"));
                                    map.put("Branch_Identifier", object.getString("Branch_Identifier"));
                                    map.put("Frist_Name", object.getString("Frist_Name"));
                                    map.put("Middle_Name", object.getString("Middle_Name"));
                                    map.put("Last_Name", object.getString("Last_Name"));
                                    // Arrival_Time takes Staff_Arrival_Time when it is non-blank
                                    // and otherwise Teacher_Arrival_Time; optString yields an
                                    // empty string for a missing key, so a record may end up with
                                    // an empty arrival time.
                                    if (getText(object.optString("Staff_Arrival_Time")).trim().length() > 0) {
                                        map.put("Arrival_Time", object.optString("Staff_Arrival_Time")); //Staff_Arrival_Time or Teacher_Arrival_Time
                                    } else {
                                        map.put("Arrival_Time", object.optString("Teacher_Arrival_Time")); //Staff_Arrival_Time or Teacher_Arrival_Time
                                    }
                                    listofTeacherData.add(map);
                                }
                                // The chart and rows are built only for a non-empty array; an
                                // empty array leaves both blank with no message.
                                getPieData();
                                setData(3);
                            }
                        } catch (Exception e) {
                            // A response that is not a JSON array, or a record missing a key,
                            // lands here, and the raw response text is passed to displayMessage.
                            displayMessage(strResult);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String strResult) {
                        displayErrorAlert(strResult);
                    }
                });
    }

    /**
     * Redraws the rows from a filtered copy of listofTeacherData for the given radio mode (1 to
     * 5); the container is emptied first, so with no records the table simply stays blank.
     */
    private void setData(int id) {
        ll.removeAllViews();
        if (listofTeacherData == null)
            return;
        if (listofTeacherData.size() == 0)
            return;

        // Filters remove entries from this copy only; the master list keeps every record for later
        // mode changes and for sorting.
        List<HashMap<String, String>> listofData = new ArrayList<>(listofTeacherData);
        if (id == 1) {
            Iterator<HashMap<String, String>> iter = listofData.iterator();
            while (iter.hasNext()) {
                HashMap<String, String> map = iter.next();
                String sta = map.get("Attendance_Value");
                // Time Out is matched ignoring case, whereas the Time In checks in modes 4 and 5
                // and in the row colouring use exact equals.
                if (sta.equalsIgnoreCase("Time Out")) {
                    iter.remove();
                }
            }
        }
        if (id == 2) {
            Iterator<HashMap<String, String>> iter = listofData.iterator();
            while (iter.hasNext()) {
                HashMap<String, String> map = iter.next();
                String sta = map.get("Attendance_Value");
                if (sta.equalsIgnoreCase("Time In")) {
                    iter.remove();
                }
            }
        }

        // Mode 4, late only: Time Out is removed and a Time In not after its arrival time is
        // removed. For example 09:00 AM against 09:00:00 is on time and dropped, while 09:10 AM
        // against 09:00:00 stays. Time In rows with a blank time or a parse error, and other
        // attendance values, are kept.
        if (id == 4) {
            Iterator<HashMap<String, String>> iter = listofData.iterator();
            while (iter.hasNext()) {
                HashMap<String, String> map = iter.next();
                String sta = map.get("Attendance_Value");
                if (sta.equalsIgnoreCase("Time Out")) {
                    iter.remove();
                } else {
                    if (sta.equals("Time In")) {
                        if (getText(map.get("Arrival_Time")).trim().length() > 0 && getText(map.get("Attendance_Time")).trim().length() > 0) {
                            try {
                                // Attendance_Time is read as a 12-hour time with an English AM/PM
                                // marker and Arrival_Time as hh:mm:ss without one. Both carry no
                                // date, so they parse onto the same base day and after() compares
                                // time of day only.
                                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                                SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());
                                Date date = timeFormat.parse(map.get("Attendance_Time"));
                                Date arrivalTime = parseFormat.parse(map.get("Arrival_Time"));
                                if (!date.after(arrivalTime)) {
                                    iter.remove();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // Mode 5, on time only: the mirror of mode 4. Time Out is removed and a Time In whose
        // Attendance_Time is after Arrival_Time is removed, so 09:10 AM against 09:00:00 is
        // dropped. Blank or unparseable times are kept.
        if (id == 5) {
            Iterator<HashMap<String, String>> iter = listofData.iterator();
            while (iter.hasNext()) {
                HashMap<String, String> map = iter.next();
                String sta = map.get("Attendance_Value");
                if (sta.equalsIgnoreCase("Time Out")) {
                    iter.remove();
                } else {
                    if (sta.equals("Time In")) {
                        if (getText(map.get("Arrival_Time")).trim().length() > 0 && getText(map.get("Attendance_Time")).trim().length() > 0) {
                            try {
                                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                                SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());
                                Date date = timeFormat.parse(map.get("Attendance_Time"));
                                Date arrivalTime = parseFormat.parse(map.get("Arrival_Time"));
                                if (date.after(arrivalTime)) {
                                    iter.remove();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listofData.size(); i++) {
            final HashMap<String, String> map = listofData.get(i);
            View rowView = inflater.inflate(R.layout.rowreviewstaffteacherattendance, ll, false);
            // The tag is the row's index in listofData, the filtered copy, which is the list the
            // comment and signature listeners below read from.
            rowView.setTag(i);

            TextView tvname = (TextView) rowView.findViewById(R.id.tvstudentname);
            TextView tvdate = (TextView) rowView.findViewById(R.id.tvdate);
            TextView tvattendance = (TextView) rowView.findViewById(R.id.tvattendance);
            TextView tvtime = (TextView) rowView.findViewById(R.id.tvtime);
            TextView tvarrival = (TextView) rowView.findViewById(R.id.tvarrivaltime);

            ImageView imgc = (ImageView) rowView.findViewById(R.id.imgcomment);
            ImageView imgs = (ImageView) rowView.findViewById(R.id.imgsign);

            // Names are shown as last, first, middle.
            tvname.setText(getText(map.get("Last_Name") + " " + getText(map.get("Frist_Name")) + " " + getText(map.get("Middle_Name"))));
            String adate = Utils.getDateForAPP(map.get("Attendance_Date"));
            tvdate.setText(getTextDesk(adate));
            tvattendance.setText(getTextDesk(map.get("Attendance_Value")));
            tvtime.setText(getTextDesk(map.get("Attendance_Time")));
            tvarrival.setText(getTextDesk(map.get("Arrival_Time")));

            // Uses the same late test as modes 4 and 5 and getPieData, so red rows are exactly the
            // ones counted in the late slice.
            String sta = map.get("Attendance_Value");
            if (sta.equals("Time In")) {
                if (getText(map.get("Arrival_Time")).trim().length() > 0 && getText(map.get("Attendance_Time")).trim().length() > 0) {
                    try {
                        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                        SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());
                        Date date = timeFormat.parse(map.get("Attendance_Time"));
                        Date arrivalTime = parseFormat.parse(map.get("Arrival_Time"));
                        // Late entries are highlighted in red
                        if (date.after(arrivalTime)) {
                            tvname.setTextColor(getResources().getColor(R.color.red));
                            tvdate.setTextColor(getResources().getColor(R.color.red));
                            tvattendance.setTextColor(getResources().getColor(R.color.red));
                            tvtime.setTextColor(getResources().getColor(R.color.red));
                            tvarrival.setTextColor(getResources().getColor(R.color.red));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Opens the row's Attendance_Comment in a CommentDialogFragment, replacing any
            // fragment already showing under the "dialog" tag.
            imgc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = (int) rowView.getTag();
                    HashMap<String, String> mapData = listofData.get(pos);

                    // The cast assumes the host activity is MainActivity; any other host would
                    // throw ClassCastException here.
                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager()
                            .beginTransaction();
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager()
                            .findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    // Added to the back stack, so Back closes the dialog rather than leaving this
                    // screen.
                    ft.addToBackStack(null);

                    DialogFragment dialogFragment = CommentDialogFragment.newInstance();
                    // The comment travels through the static CommentDialogFragment.strComment, so
                    // each tap overwrites the value left by the previous one.
                    CommentDialogFragment.strComment = mapData.get("Attendance_Comment");
                    dialogFragment.setTargetFragment(MyAttendance.this, 8);
                    dialogFragment.show(ft, "dialog");
                }
            });

            // Signatures are not kept in the row data; each tap sends a new request by the
            // record's attendance identifier.
            imgs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = (int) rowView.getTag();
                    String attendanceId = listofData.get(pos).get("Teacher_Staff_Attendance_Identifier");
                    getSignature(attendanceId);
                }
            });
            ll.addView(rowView);
        }
    }

    /**
     * Requests a single attendance record by its identifier and shows the Signature string of the
     * first returned element, converted by Constant.StringToBitMap, in showSign.
     */
    private void getSignature(String attendanceId) {
        Map<String, String> mapData = new HashMap<>();
        mapData.put("url", Constant.URL + "teacher/attendance?school_id=" + pref.getSchoolId() + "&teacher_staff_attendance_id=" + attendanceId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, mapData, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String strResult) {
                        try {
                            JSONArray jsonArray = new JSONArray(strResult);
                            if (jsonArray.length() > 0) {
                                JSONObject object = jsonArray.getJSONObject(0);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("Signature", object.getString("Signature"));
                                Bitmap bitmap = Constant.StringToBitMap(map.get("Signature"));
                                showSign(bitmap);
                            } else
                                Utils.showToast(getActivity(), getString(R.string.fail_record));
                        } catch (Exception e) {
                            // A non-array response or a missing Signature key shows the raw
                            // response through displayErrorAlert.
                            displayErrorAlert(strResult);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String strResult) {

                    }
                });
    }

    /**
     * Sorts the master list listofTeacherData in place by one string key, comparing through
     * Utils.sortString with the current asc_desc; setData then shows the new order in every mode.
     */
    private void sortStringData(final String strField) {
        Collections.sort(listofTeacherData, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                String f1 = map1.get(strField);
                String f2 = map2.get(strField);
                return Utils.sortString(f1, f2, asc_desc);
            }
        });
    }

    private void sortNumber(final String strField) {
        Collections.sort(listofTeacherData, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                Double f1 = Double.valueOf(convertNullToZerp(map1.get(strField)));
                Double f2 = Double.valueOf(convertNullToZerp(map2.get(strField)));
                return Utils.sortDouble(f1, f2, asc_desc);
            }
        });
    }

    /**
     * Draws two slices from val: val[0] labelled ntlate in realgreen and val[1] labelled late in
     * red. The colors list must stay in the same order as the entries, because colours are taken
     * by position.
     */
    private void buildPieChart(int[] val) {
        Log.e("Pie Chart", "Building Pie Chart");
        piechart.setDrawHoleEnabled(true);
        piechart.setHoleRadius(10f);
        piechart.setHoleColor(Color.WHITE);
        piechart.setTransparentCircleRadius(4f);

        // The chart fills in over 1000 ms with an ease-in-out cubic curve.
        piechart.animateY(1000, Easing.EasingOption.EaseInOutCubic);
        // Slice labels are hidden, so only the values are drawn on the slices.
        piechart.setDrawEntryLabels(false);
        piechart.setEntryLabelColor(Color.WHITE);
        Description des = piechart.getDescription();
        des.setEnabled(false);
        List<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(val[0], getString(R.string.ntlate)));
        entries.add(new PieEntry(val[1], getString(R.string.late)));

        piechart.setEntryLabelTextSize(13.0f);
        List<Integer> colors = new ArrayList<>();
        colors.add(getResources().getColor(R.color.realgreen));
        colors.add(getResources().getColor(R.color.red));
        PieDataSet dataset = new PieDataSet(entries, "");
        dataset.setColors(colors);
        dataset.setSliceSpace(1f);
        dataset.setSelectionShift(5f);
        PieData data = new PieData(dataset);
        data.setValueTextSize(13.0f);
        data.setValueTextColor(Color.BLACK);
        // NoDecimalFormatter is used because the values are whole record counts.
        data.setValueFormatter(new NoDecimalFormatter());
        piechart.setData(data);
    }

    /**
     * Counts Time In records as on time or late with the same parse-and-compare as setData. For
     * example, 08:50 AM, 09:00 AM and 09:10 AM against an arrival of 09:00:00 give val = {2, 1},
     * since an equal time is not after the arrival time.
     */
    private void getPieData() {
        int[] val = new int[2];
        val[0] = 0;
        val[1] = 0;
        for (int i = 0; i < listofTeacherData.size(); i++) {
            HashMap<String, String> map = listofTeacherData.get(i);
            // Time Out records, Time In records with a blank time and those whose times fail to
            // parse fall into neither slice, so the two counts can sum to fewer than the records
            // shown.
            if (map.get("Attendance_Value").equals("Time In")) {
                if (getText(map.get("Arrival_Time")).trim().length() > 0 && getText(map.get("Attendance_Time")).trim().length() > 0) {
                    try {
                        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                        SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());
                        Date date = timeFormat.parse(map.get("Attendance_Time"));
                        Date arrivalTime = parseFormat.parse(map.get("Arrival_Time"));
                        // val[0] counts on-time entries, val[1] late ones
                        if (date.after(arrivalTime)) {
                            val[1] = val[1] + 1;
                        } else {
                            val[0] = val[0] + 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        buildPieChart(val);
    }
}
