/*
 * Builds a screen that lists one employee's recorded app activities between two dates and can
 * export them as CSV. onCreateView wires the widgets, then loads teachers and staff from the
 * cached employee JSON and preselects either the employee passed in the arguments or the signed-in
 * user. A date-checked submit, or a matching argument, calls the user_activities endpoint; the
 * parsed rows and their distinct audit identifiers are kept in fields. setLoginSpinner numbers
 * those identifiers and setData draws the rows grouped by them, filling exportArray at the same
 * time. The fields outlive the view, so onActivityCreated can redraw rows that are already loaded.
 */
package com.telvavan.infoviewsims.fragment.settings;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.teacher.TeacherPerformanceReport;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsageReportFragment extends BaseFragment {
    private RelativeLayout relBranch, relEmployee, relLoginCount;
    private AutoCompleteTextView spBranch, spnSelectEmployee, spnSelectLogin, spSchoolTerm;
    /**
     * Shallow copies of the shared branch and term lists, so this screen can hold its own list
     * objects without changing the static lists.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>(SchoolTerm.listOfSchoolTerm);
    private ArrayList<HashMap<String, String>> listOfBranchEmployees = new ArrayList<HashMap<String, String>>();
    /**
     * One map per activity row from the last response, in response order; each drawn row stores
     * its index here as its tag, so it must not be reordered while rows are shown.
     */
    private ArrayList<HashMap<String, String>> listOfEmployeeLogins = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> masterListOfEmployees = new ArrayList<HashMap<String, String>>();
    /**
     * Kept in step with listEmployees: setEmployees fills listEmployees from this list after
     * sorting, so index k of the display names is index k here.
     */
    private ArrayList<HashMap<String, String>> listOfEmployees = new ArrayList<HashMap<String, String>>();
    private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);
    private ArrayList<String> listEmployeeLogins = new ArrayList<String>();
    private List<String> listTerm = new ArrayList<String>(SchoolTerm.listSchoolTerm);
    private ArrayList<String> listEmployees = new ArrayList<String>();
    /**
     * Sorted copy of setOfAppUserIds; list position decides both the login number in the dropdown
     * and the group order in the table.
     */
    private List<String> listOfAppUserIds = new ArrayList<String>();
    /**
     * Collects each distinct App_User_Audit_Identifier from the response, because several activity
     * rows share one login.
     */
    private Set<String> setOfAppUserIds = new HashSet<String>();
    private UserPreference pref;
    private Button submit;
    private String[] strEmployee, strLoginCount;
    private EditText etStartDate, etEndDate;
    private ImageButton ibStartCalendar, ibEndCalendar;
    private LinearLayout lLoginCount, linearTableHeader;
    /**
     * Stays null from the start of a fetch until setData rebuilds it, and holds one object per
     * drawn row for the CSV export.
     */
    private JSONArray exportArray;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The data fields survive when the view is rebuilt, so a non-empty list redraws its rows
        // without a new request. If the arguments path has already refetched in onCreateView, that
        // call cleared the list first, so no redraw happens here.
        if (listOfEmployeeLogins.size() > 0) {
            setData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.employee_activity_report, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.my_act_report));
        initUI(v);
        // Runs after initUI because setEmployees sets the adapter and text on spnSelectEmployee
        // and the date fields, and may start a request straight away.
        getSchoolEmployees();
        return v;
    }

    private void initUI(View v) {
        relBranch = (RelativeLayout) v.findViewById(R.id.relbranch);
        relEmployee = (RelativeLayout) v.findViewById(R.id.relemployee);
        relLoginCount = (RelativeLayout) v.findViewById(R.id.rellogincount);
        spBranch = (AutoCompleteTextView) v.findViewById(R.id.spbranch);
        spnSelectEmployee = (AutoCompleteTextView) v.findViewById(R.id.spemployee);
        spnSelectLogin = (AutoCompleteTextView) v.findViewById(R.id.splogincount);
        spSchoolTerm = (AutoCompleteTextView) v.findViewById(R.id.spschoolterm);
        submit = (Button) v.findViewById(R.id.btnSubmit);
        etStartDate = (EditText) v.findViewById(R.id.etstart_date);
        etEndDate = (EditText) v.findViewById(R.id.etend_date);
        ibStartCalendar = (ImageButton) v.findViewById(R.id.ibstart_calendar);
        ibStartCalendar.setOnClickListener(mShowDatePicker);
        ibEndCalendar = (ImageButton) v.findViewById(R.id.ibend_calendar);
        ibEndCalendar.setOnClickListener(mShowDatePicker);
        lLoginCount = (LinearLayout) v.findViewById(R.id.linearLoginCountRow);
        linearTableHeader = (LinearLayout) v.findViewById(R.id.linearTableHeader);
        TextView tvExport = (TextView) v.findViewById(R.id.tvexport);
        tvExport.setPaintFlags(tvExport.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        ImageView imgEmployee = (ImageView) v.findViewById(R.id.imgemployee);
        ImageView imgLoginCount = (ImageView) v.findViewById(R.id.imglogincount);
        ImageView imgBranch = (ImageView) v.findViewById(R.id.imgbranch);
        ImageView imgSchoolTerm = (ImageView) v.findViewById(R.id.imgschoolterm);
        setDropdownFilter(spnSelectEmployee, imgEmployee, listEmployees);
        setDropdownFilter(spnSelectLogin, imgLoginCount, listEmployeeLogins);
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
        strEmployee = getResources().getStringArray(R.array.employee);
        strLoginCount = getResources().getStringArray(R.array.login_count);

        // The employee row stays hidden, so the selection comes only from setEmployees, either
        // from the arguments or from the signed-in user.
        relEmployee.setVisibility(View.GONE);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String st1 = etStartDate.getText().toString();
                String st2 = etEndDate.getText().toString();
                // Checks are ordered from blank, to format, to order, so the user sees only the
                // first failing reason.
                if (getText(st1).trim().length() == 0 || getText(st2).trim().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter_startend_date));
                } else if (!Utils.chkUIDateIsValid(st1) || !Utils.chkUIDateIsValid(st2)) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.datevaliderror));
                } else if (Utils.chkUIDateIsValid(st1) && Utils.chkUIDateIsValid(st2)) {
                    // Both values are parsed with dd/MM/yyyy. If parsing fails, the exception is
                    // only printed and no request is sent.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    try {
                        Date start = sdf.parse(st1);
                        Date end = sdf.parse(st2);
                        // after() is strict, so a range that starts and ends on the same day is
                        // accepted and fetched.
                        if (start.after(end)) {
                            Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                            return;
                        } else {
                            getDetailedEmployeeLoginInfo();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                // Uses the typed text, not the clicked position, and reads the same index from
                // listTerm and listOfSchoolTerm, so the two copied term lists must stay in the
                // same order.
                if (listTerm.contains(spSchoolTerm.getText().toString())) {
                    int index = listTerm.indexOf(spSchoolTerm.getText().toString());
                    // Picking a term overwrites both date fields with its Begin_Date and End_Date,
                    // converted to the screen's date format.
                    etEndDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(index).get("End_Date")));
                    etStartDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(index).get("Begin_Date")));
                }
            }
        });

        tvExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export needs at least one loaded activity. exportArray comes from the last
                // setData run and matches the rows currently drawn.
                if (listOfEmployeeLogins.size() > 0) {
                    String reportTitle = "Activity Report of " + spnSelectEmployee.getText().toString() + " from " + etStartDate.getText().toString() + " - " + etEndDate.getText().toString();
                    normalCSVExportDialog(reportTitle, pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), exportArray);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.fail_record));
                }

            }
        });
    }

    /**
     * One listener serves both calendar buttons; the view id decides which EditText receives the
     * chosen date. Any other id leaves the picker without a target field.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        public void onClick(View v) {
            PastDatePickerDialog datepicker = new PastDatePickerDialog();
            switch (v.getId()) {
                case R.id.ibstart_calendar:
                    datepicker.setEditTextToDisplay(etStartDate);
                    break;

                case R.id.ibend_calendar:
                    datepicker.setEditTextToDisplay(etEndDate);
                    break;
            }
            datepicker.show(getChildFragmentManager(), null);
        }
    };

    private void getDetailedEmployeeLoginInfo() {
        // All previous results, rows, login labels and the export array are reset before the
        // request, so a failed or empty response leaves an empty table rather than stale data.
        listOfEmployeeLogins.clear();
        lLoginCount.removeAllViews();
        listOfAppUserIds.clear();
        listEmployeeLogins.clear();
        exportArray = null;
        if (setOfAppUserIds != null) {
            setOfAppUserIds.clear();
        }
        String sDate = etStartDate.getText().toString();
        String eDate = etEndDate.getText().toString();
        // The screen-format dates are converted for the API. The request has the shape
        // user_activities?start_date=S&end_date=E&teacher_id=T, or &staff_id=T for staff.
        String sDateSend = Utils.sendDateToApi(sDate);
        String eDateSend = Utils.sendDateToApi(eDate);
        String url = Constant.URL + "school/user_activities?start_date=" + sDateSend + "&end_date=" + eDateSend;
        // The employee is found by its shown "First Last" name, and the position in listEmployees
        // indexes listOfEmployees. If two people share a name, indexOf returns the first one in
        // the sorted order.
        if (listEmployees.contains(spnSelectEmployee.getText().toString())) {
            HashMap<String, String> data = listOfEmployees.get(listEmployees.indexOf(spnSelectEmployee.getText().toString()));
            // Staff maps are built without a Teacher_Identifier key, so a non-blank teacher id
            // marks a teacher and anything else sends staff_id.
            if (getText(data.get("Teacher_Identifier")).trim().length() > 0) {
                url += "&teacher_id=" + data.get("Teacher_Identifier");
            } else {
                url += "&staff_id=" + data.get("Staff_Identifier");
            }

            Map<String, String> params = new HashMap<>();
            params.put("url", url);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        // The response must be a JSON array. Every field except none is read with
                        // getString, so one element missing a key throws. Rows parsed before it
                        // are then discarded and a no-record message is shown.
                        JSONArray array = new JSONArray(result);
                        // An empty array shows the no-record message and skips setLoginSpinner,
                        // because the set of ids stays empty.
                        if (array.length() > 0) {
                            HashMap<String, String> h;
                            for (int i = 0; i < array.length(); i++) {
                                h = new HashMap<String, String>();
                                JSONObject object = array.getJSONObject(i);
                                h.put("Full_Name", object.getString("Full_Name"));
                                h.put("App_User_Audit_Activity_Identifier", object.getString("App_User_Audit_Activity_Identifier"));
                                h.put("Client_Application_Name", object.getString("Client_Application_Name"));
                                h.put("Client_Application_Feature", object.getString("Client_Application_Feature"));
                                h.put("Client_Application_Module", object.getString("Client_Application_Module"));
                                h.put("Created_Datetime", object.getString("Created_Datetime"));
                                h.put("Teacher_Identifier", object.getString("Teacher_Identifier"));
                                h.put("Staff_Identifier", object.getString("Staff_Identifier"));
                                h.put("Legal_Guardian_Identifier", object.getString("Legal_Guardian_Identifier"));
                                h.put("App_User_Audit_Identifier", object.getString("App_User_Audit_Identifier"));
                                listOfEmployeeLogins.add(h);
                                // Adding to a set drops repeats, so ten activities under two
                                // logins give two ids.
                                setOfAppUserIds.add(object.getString("App_User_Audit_Identifier"));
                            }
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                        }
                        // Rows and the login list are drawn only when at least one audit id was
                        // collected.
                        if (setOfAppUserIds != null && setOfAppUserIds.size() > 0) {
                            setLoginSpinner();
                        }
                    } catch (Exception e) {
                        // Any parse error clears the rows and ids gathered so far. The table was
                        // already emptied before the request, so nothing partial is shown.
                        e.printStackTrace();
                        listOfEmployeeLogins.clear();
                        setOfAppUserIds.clear();
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                }

                @Override
                public void onFailed(String result) {
                    // Failure text from the request layer is shown as it stands, and the cleared
                    // lists stay empty.
                    displayMessage(result);
                }
            });
        } else {
            Utils.showToast(getActivity(), "Please Login In As A Staff or Teacher");
        }
    }

    private void getSchoolEmployees() {
        listOfEmployees.clear();
        try {
            // The cache must be a JSON object with both Teachers and Staff arrays. A missing key
            // or bad JSON is caught and only printed, so the picker stays empty and nothing is
            // selected.
            JSONObject object = new JSONObject(pref.getEmployeeCache());
            JSONArray teachers = object.getJSONArray("Teachers");
            JSONArray staff = object.getJSONArray("Staff");
            HashMap<String, String> h;
            for (int i = 0; i < teachers.length(); i++) {
                h = new HashMap<String, String>();
                JSONObject object1 = teachers.getJSONObject(i);
                // The name is read from the cache key Frist_Name but stored under First_Name,
                // which setEmployees sorts and displays by.
                h.put("First_Name", object1.getString("Frist_Name"));
                h.put("Last_Name", object1.getString("Last_Name"));
                h.put("Teacher_Identifier", object1.getString("Teacher_Identifier"));
                // Branch_Identifier is the only optional field here. optString gives an empty
                // string when it is absent, while every other missing key throws and stops the
                // whole load.
                h.put("Branch_Identifier", object1.optString("Branch_Identifier"));
                h.put("User_Identifier", object1.getString("User_Identifier"));
                listOfEmployees.add(h);
            }
            for (int i = 0; i < staff.length(); i++) {
                h = new HashMap<String, String>();
                JSONObject object2 = staff.getJSONObject(i);
                h.put("First_Name", object2.getString("Frist_Name"));
                h.put("Last_Name", object2.getString("Last_Name"));
                h.put("Staff_Identifier", object2.getString("Staff_Identifier"));
                h.put("Branch_Identifier", object2.optString("Branch_Identifier"));
                h.put("User_Identifier", object2.getString("User_Identifier"));
                listOfEmployees.add(h);
            }
            if (listOfEmployees.size() > 0) {
                // Teachers are added before staff, then the combined list is passed through the
                // branch filter before anything is shown.
                listOfEmployees = SchoolBranch.filterBranch(listOfEmployees);
                // A copy is taken after filtering, so later sorting of listOfEmployees does not
                // reorder it.
                masterListOfEmployees = new ArrayList<HashMap<String, String>>(listOfEmployees);
                setEmployees();
            } else {
                Utils.showToast(getActivity(), "Please Login In As A Staff or Teacher");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setEmployees() {
        listEmployees.clear();
        // Sorts by first name only. Collections.sort is stable, so people with the same first name
        // keep their earlier relative order.
        Collections.sort(listOfEmployees, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> hashMap, HashMap<String, String> hashMap2) {
                return hashMap.get("First_Name").compareTo(hashMap2.get("First_Name"));
            }
        });
        for (HashMap<String, String> data : listOfEmployees) {
            String employeeName = data.get("First_Name") + " " + data.get("Last_Name");
            listEmployees.add(employeeName);
        }
        // The adapter gets its own copy of the names, so clearing listEmployees on a later call
        // does not clear the adapter's data.
        ArrayList<String> temp = new ArrayList<String>(listEmployees);
        spnSelectEmployee.setAdapter(spinnerAdap2(temp));
        Bundle args = getArguments();
        // An argument User_Identifier must match exactly, case included. On a match the passed
        // dates are set and the fetch starts at once; with no match nothing is selected or
        // fetched.
        if (args != null && args.containsKey("User_Identifier")) {
            for (int i = 0; i < listOfEmployees.size(); i++) {
                if (getText(listOfEmployees.get(i).get("User_Identifier")).equals(args.getString("User_Identifier"))) {
                    etStartDate.setText(args.getString("Start Date"));
                    etEndDate.setText(args.getString("End Date"));
                    spnSelectEmployee.setText(listEmployees.get(i));
                    getDetailedEmployeeLoginInfo();
                    return;
                }
            }
        } else {
            for (int i = 0; i < listOfEmployees.size(); i++) {
                // Without arguments, the signed-in user's id is compared as text, ignoring case,
                // and only the name is filled in. The user still has to press submit.
                if (getText(listOfEmployees.get(i).get("User_Identifier")).equalsIgnoreCase(String.valueOf(pref.getUserId()))) {
                    spnSelectEmployee.setText(listEmployees.get(i));
                    break;
                }
            }
        }
    }

    private void setLoginSpinner() {
        // Called after a fetch has cleared listOfAppUserIds, so the list holds only this
        // response's distinct ids.
        listOfAppUserIds.addAll(setOfAppUserIds);

        // Sorts as strings, not numbers, so ids "12", "30" and "9" sort as "12", "30", "9", and
        // "9" becomes the third login.
        Collections.sort(listOfAppUserIds, new Comparator<String>() {
            @Override
            public int compare(String id1, String id2) {
                return id1.compareTo(id2);
            }
        });
        // Labels are numbered from 1 in sorted order: with three ids the dropdown holds the login
        // text followed by 1, 2 and 3.
        int i = 1;
        for (String appUserId : listOfAppUserIds) {
            listEmployeeLogins.add(getString(R.string.login) + " " + i);
            ++i;
        }
        ArrayList<String> temp = new ArrayList<String>(listEmployeeLogins);
        spnSelectLogin.setAdapter(spinnerAdap2(temp));
        // The size check repeats the caller's check on the set, so rows are drawn only when there
        // is at least one id.
        if (listOfAppUserIds.size() > 0) {
            setData();
        }
    }

    private void setData() {
        lLoginCount.removeAllViews();
        // The export array is rebuilt together with the rows, so the two always hold the same
        // entries in the same order.
        exportArray = new JSONArray();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Nested loop: rows are grouped by login in sorted id order and keep response order inside
        // each group. The id match ignores case.
        for (int i = 0; i < listOfAppUserIds.size(); i++) {
            String appUserId = listOfAppUserIds.get(i);
            for (int j = 0; j < listOfEmployeeLogins.size(); j++) {
                HashMap<String, String> h = listOfEmployeeLogins.get(j);
                if (getText(h.get("App_User_Audit_Identifier")).equalsIgnoreCase(appUserId)) {
                    View row = inflater.inflate(R.layout.rowemployeeactivityreport, lLoginCount, false);
                    // The tag holds the row's index in listOfEmployeeLogins, not its drawn
                    // position. Grouping means these two can differ.
                    row.setTag(Integer.valueOf(j));
                    TextView tvActivities = (TextView) row.findViewById(R.id.tvactivities);
                    TextView tvDate = (TextView) row.findViewById(R.id.tvdate);
                    TextView tvTime = (TextView) row.findViewById(R.id.tvtime);
                    tvActivities.setText(h.get("Client_Application_Feature"));
                    tvDate.setText(getTextDesk(Utils.getDateForAPP(h.get("Created_Datetime"))));
                    tvTime.setText(getTextDesk(Utils.getTimeFromDate(h.get("Created_Datetime"))));
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reads the index from the tag, then looks up the map again, so the
                            // click uses the map that was current when the row was drawn.
                            int position = (Integer) row.getTag();
                            HashMap<String, String> data = listOfEmployeeLogins.get(position);
                            // Only teacher activities open the teacher report. Staff rows do
                            // nothing on click.
                            if (getText(data.get("Teacher_Identifier")).trim().length() > 0) {
                                Bundle b = new Bundle();
                                b.putString("Teacher_Identifier", data.get("Teacher_Identifier"));
                                // The activity's own day is passed as both start and end date, so
                                // the report covers that single day.
                                b.putString("Start Date", getText(Utils.getDateForAPP(data.get("Created_Datetime"))));
                                b.putString("End Date", getText(Utils.getDateForAPP(data.get("Created_Datetime"))));
                                TeacherPerformanceReport report = TeacherPerformanceReport.newInstance(b);
                                mCommitCallback.onFragmentCommit(report, true);
                            }

                        }
                    });
                    lLoginCount.addView(row);
                    //Store for export.
                    try {
                        JSONObject object3 = new JSONObject();
                        object3.put("Created_Date", tvDate.getText().toString());
                        object3.put("Time", tvTime.getText().toString());
                        object3.put("Activity", tvActivities.getText().toString());
                        exportArray.put(object3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
