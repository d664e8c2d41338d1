/*
 * Shows the logged-in teacher's performance report for a chosen date range. The term spinner is
 * filled from the cached term list. Picking a term, or the current term on load, copies that
 * term's begin and end dates into the two date fields, which can also be set with a date picker.
 * Submit checks the role and the dates, then requests the report for the teacher id kept in
 * preferences. The response's sections are flattened into listofPerformance, and setData turns
 * each entry into a row of rlItems.
 */
package com.telvavan.infoviewsims.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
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
 * "My performance" from Settings: the logged-in teacher's own performance report (the report the
 * teacher performance screen shows for any teacher), for a term or a date range.
 */
public class MyPerformanceFragment extends BaseFragment {

    private UserPreference pref;
    private Spinner spSchoolTerm;
    private EditText etStartDate, etEndDate;
    private LinearLayout rlItems;
    /**
     * Indexed like the term spinner: position 0 is the empty prompt record added in fillTerm, so a
     * spinner position reads its term record directly.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * Holds report rows keyed by name and value, and separator entries that carry only view1.
     * setData tells the two apart by the name key.
     */
    private List<HashMap<String, String>> listofPerformance = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.myperformance, container, false);
        // Created before initUI, which reads the term cache through it.
        pref = new UserPreference(getActivity());
        setTitle("My Performance");
        initUI(v);
        return v;
    }

    private void initUI(View v) {
        spSchoolTerm = (Spinner) v.findViewById(R.id.spschoolterm);
        etStartDate = (EditText) v.findViewById(R.id.etstartdate);
        etEndDate = (EditText) v.findViewById(R.id.etenddate);
        rlItems = (LinearLayout) v.findViewById(R.id.rlitems);
        // A placeholder adapter from the resource array. fillTerm replaces it when the cached
        // terms parse.
        spSchoolTerm.setAdapter(spinnerAdap(getResources().getStringArray(R.array.schoolterm)));
        v.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePicker);
        v.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePicker);
        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMyPerformance();
            }
        });
        fillTerm(pref.getTermCache());
    }

    /**
     * Term names from the cached terms; the current term fills the dates.
     */
    private void fillTerm(String response) {
        try {
            JSONArray arrSchoolTerm = new JSONArray(response);
            List<String> list = new ArrayList<>();
            // The first resource entry stays the prompt, paired with the empty record below so
            // both lists share indexes. For example, two cached terms give spinner items prompt,
            // A, B and records at 0, 1 and 2.
            list.add(getResources().getStringArray(R.array.schoolterm)[0]);
            HashMap<String, String> prompt = new HashMap<>();
            prompt.put("Term_Name", "");
            prompt.put("Begin_Date", "");
            prompt.put("End_Date", "");
            prompt.put("Current_Term_Indicator", "");
            listOfSchoolTerm.add(prompt);
            for (int i = 0; i < arrSchoolTerm.length(); i++) {
                JSONObject objSchoolTerm = arrSchoolTerm.getJSONObject(i);
                HashMap<String, String> item = new HashMap<>();
                item.put("Term_Name", objSchoolTerm.getString("Term_Name"));
                item.put("Begin_Date", objSchoolTerm.getString("Begin_Date"));
                item.put("End_Date", objSchoolTerm.getString("End_Date"));
                item.put("Current_Term_Indicator", objSchoolTerm.getString("Current_Term_Indicator"));
                listOfSchoolTerm.add(item);
                list.add(objSchoolTerm.getString("Term_Name"));
            }
            spSchoolTerm.setAdapter(spinnerAdap2(list));
            int index = getCurrentTermIndex(listOfSchoolTerm);
            spSchoolTerm.setSelection(index);
            // Index 0 is the prompt, so the dates are filled only when the current term sits at 1
            // or above.
            if (index > 0) {
                etStartDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(index).get("Begin_Date")));
                etEndDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(index).get("End_Date")));
            }
            spSchoolTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Choosing the prompt leaves whatever dates are already in the fields.
                    if (pos > 0) {
                        etStartDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(pos).get("Begin_Date")));
                        etEndDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(pos).get("End_Date")));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (Exception e) {
            // A cache that is not a JSON array, or a term missing any of the four keys, is caught
            // before the adapter is replaced. The spinner then keeps the placeholder and gets no
            // selection listener.
            e.printStackTrace();
        }
    }

    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment newFragment = new DatePickerFragment();
            // One listener serves both calendar icons. The clicked id picks the field that
            // receives the chosen date.
            switch (v.getId()) {
                case R.id.imgstartdate:
                    newFragment.setEditTextToDisplay(etStartDate);
                    break;
                case R.id.imgenddate:
                    newFragment.setEditTextToDisplay(etEndDate);
                    break;
            }
            newFragment.show(getChildFragmentManager(), null);
        }
    };

    private void getMyPerformance() {
        // The role check comes first, so non-teachers are stopped whatever the date fields hold.
        if (!pref.getTeacherStaff().equalsIgnoreCase("Teacher")) {
            Utils.showToast(getActivity(), "The performance report is kept for teachers only");
            return;
        }
        String startdate = etStartDate.getText().toString().trim();
        String enddate = etEndDate.getText().toString().trim();
        if (startdate.length() == 0 || enddate.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_startend_date));
            return;
        }
        if (!Utils.chkUIDateIsValid(startdate) || !Utils.chkUIDateIsValid(enddate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            return;
        }
        // Dates are converted to the API form before the order check, which parses that form.
        startdate = Utils.sendDateToApi(startdate);
        enddate = Utils.sendDateToApi(enddate);
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // Only a start strictly after the end is refused, so equal dates ask for a single day.
            // A parse failure is only logged, and the request is still sent.
            if (format.parse(startdate).compareTo(format.parse(enddate)) > 0) {
                Utils.showToast(getActivity(), getString(R.string.dateerror));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Old rows are dropped before the request. A failed or unreadable reply therefore leaves
        // the list blank instead of showing the previous report.
        listofPerformance.clear();
        rlItems.removeAllViews();
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "report/teacher?teacher_id=" + pref.getTeacherStaffIdentifier()
                + "&start_date=" + startdate + "&end_date=" + enddate);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject objPerformance = new JSONObject(response);
                            // Sections are read in this fixed order. optJSONArray gives null for a
                            // missing or non-array key, and such sections and empty ones are
                            // skipped.
                            String[] sections = {"section1", "section2", "section3", "section4", "section5"};
                            for (int s = 0; s < sections.length; s++) {
                                JSONArray arrSection = objPerformance.optJSONArray(sections[s]);
                                if (arrSection == null || arrSection.length() == 0)
                                    continue;
                                // A separator row goes between two sections.
                                if (!listofPerformance.isEmpty()) {
                                    HashMap<String, String> separator = new HashMap<>();
                                    // The entry has no name key, which makes setData draw it as a
                                    // divider.
                                    separator.put("view1", "");
                                    listofPerformance.add(separator);
                                }
                                for (int i = 0; i < arrSection.length(); i++) {
                                    JSONObject objItem = arrSection.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    // getString throws if an item lacks name or value. Rows
                                    // gathered so far are then never drawn, because setData is
                                    // skipped and rlItems was already emptied.
                                    map.put("name", objItem.getString("name"));
                                    map.put("value", objItem.getString("value"));
                                    listofPerformance.add(map);
                                }
                            }
                            setData();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        displayMessage(result);
                    }
                });
    }

    private void setData() {
        // Cleared again so repeated calls never stack rows.
        rlItems.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (HashMap<String, String> item : listofPerformance) {
            // Inflated against rlItems without attaching, so the row gets that parent's layout
            // params and is added exactly once below.
            View v = inflater.inflate(R.layout.rowteacherperformance, rlItems, false);
            TextView tvTitle = (TextView) v.findViewById(R.id.tvtitle);
            TextView tvNumber = (TextView) v.findViewById(R.id.tvnumber);
            View view = v.findViewById(R.id.view1);
            // For example, sections holding 2, 0 and 1 items give name, name, separator, name:
            // three text rows and one divider.
            if (item.containsKey("name")) {
                tvTitle.setText(item.get("name"));
                tvNumber.setText(item.get("value"));
                tvTitle.setVisibility(View.VISIBLE);
                tvNumber.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
            } else {
                tvTitle.setVisibility(View.GONE);
                tvNumber.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
            rlItems.addView(v);
        }
    }
}
