/*
 * Builds a per-student attendance summary for one classroom over a date range. onCreateView fills
 * the classroom spinner from the cached ClassRoom list, copies the static classroom id and dates
 * into the form, and runs the report at once when all three are present. getData validates the
 * form, writes the chosen values back to the static fields and requests the attendance records.
 * chkResponse tallies Present, Late and Absent per student, counts distinct dates and draws the
 * rows sorted by name. The static fields are shared with the review screens and keep their values
 * between openings.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attendance summary for one classroom over a date range: per student, the number of days marked
 * Present, Late and Absent. The review screens hand the classroom and dates over through the
 * static fields below; opened from the task search they are blank and the user picks them here.
 */
public class AttendanceSummaryReportFragment extends BaseFragment {

    /**
     * Set by AttendanceReviewFragment and AttendanceBySubjectReview before the commit. The dates
     * are in the UI form dd/MM/yyyy and may be empty.
     */
    public static String strClassId, strStartDate, strEndDate;

    private UserPreference pref;
    private Spinner spClassroom;
    private EditText etStartDate, etEndDate;
    private TextView tvTotalDays;
    private LinearLayout llSummary;
    /**
     * Entry 0 is both the spinner placeholder and the toast text shown when no classroom is
     * chosen.
     */
    private String[] strClass;
    /**
     * Rebuilt by setSpClassRoom with the placeholder at index 0, so it stays aligned with the
     * spinner positions.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.attendancesummaryreport, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.attendancesummaryreport));

        spClassroom = (Spinner) view.findViewById(R.id.spclassroom);
        etStartDate = (EditText) view.findViewById(R.id.etstartdate);
        etEndDate = (EditText) view.findViewById(R.id.etenddate);
        tvTotalDays = (TextView) view.findViewById(R.id.tvtotaldays);
        llSummary = (LinearLayout) view.findViewById(R.id.llsummary);
        strClass = getResources().getStringArray(R.array.classroom);

        view.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePicker);
        view.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePicker);
        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });

        setSpClassRoom();
        // The handed-over dates are put into the fields first, so the validation in getData
        // applies to them as well.
        etStartDate.setText(getText(strStartDate));
        etEndDate.setText(getText(strEndDate));

        // Handed a classroom and both dates, the report runs at once.
        if (spClassroom.getSelectedItemPosition() > 0 && getText(strStartDate).length() > 0
                && getText(strEndDate).length() > 0) {
            getData();
        }
        return view;
    }

    /**
     * Classrooms come from the cached list, sorted by name, with the placeholder at index 0 so a
     * spinner position is also the index into listofClassRoom. The handed-over classroom is
     * preselected.
     */
    private void setSpClassRoom() {
        // A copy is sorted and given the placeholder, so the shared ClassRoom.listOfClassRoom
        // keeps its own order and contents.
        listofClassRoom = new ArrayList<>(ClassRoom.listOfClassRoom);
        Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
            @Override
            public int compare(ClassRoom o1, ClassRoom o2) {
                // Names are compared ignoring case, so "b Class" sorts after "A Class".
                return getText(o1.getClassroom_Name()).compareToIgnoreCase(getText(o2.getClassroom_Name()));
            }
        });
        List<String> names = new ArrayList<>();
        for (ClassRoom classRoom : listofClassRoom) {
            names.add(classRoom.getClassroom_Name());
        }
        ClassRoom placeholder = new ClassRoom();
        placeholder.setClassroom_Name(strClass[0]);
        // The placeholder gets id "0", but getData blocks position 0 before any id is read.
        placeholder.setClassroom_identifier("0");
        listofClassRoom.add(0, placeholder);
        names.add(0, strClass[0]);
        spClassroom.setAdapter(spinnerAdap2(names));

        // The search starts at 1 so the placeholder is never preselected; a null or unknown
        // strClassId leaves the spinner on the placeholder.
        for (int i = 1; i < listofClassRoom.size(); i++) {
            if (listofClassRoom.get(i).getClassroom_identifier().equals(strClassId)) {
                spClassroom.setSelection(i);
                break;
            }
        }
    }

    /**
     * Both calendar icons share this listener; the clicked id decides which field the picker
     * fills, and the picker is shown through the child fragment manager.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog pickerDialog = new PastDatePickerDialog();
            if (v.getId() == R.id.imgstartdate) {
                pickerDialog.setEditTextToDisplay(etStartDate);
            } else {
                pickerDialog.setEditTextToDisplay(etEndDate);
            }
            pickerDialog.show(getChildFragmentManager(), null);
        }
    };

    private void getData() {
        String startDate = etStartDate.getText().toString().trim();
        String endDate = etEndDate.getText().toString().trim();

        // Checks run in this order: classroom, both dates present, each date valid, then start not
        // after end; the first failure stops the request.
        if (spClassroom.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), strClass[0]);
            return;
        }
        if (startDate.length() == 0 || endDate.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_startend_date));
            return;
        }
        if (!Utils.chkUIDateIsValid(startDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            etStartDate.requestFocus();
            return;
        }
        if (!Utils.chkUIDateIsValid(endDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            etEndDate.requestFocus();
            return;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            // For example, 05/03 as start and 01/03 as end in the same year compare as greater
            // than 0 and are rejected.
            if (sdf.parse(startDate).compareTo(sdf.parse(endDate)) > 0) {
                Utils.showToast(getActivity(), getString(R.string.dateerror));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the other date checks, a parse failure here stops the request.
            return;
        }

        // The values are written back only after validation, so the next opening preselects what
        // was last run successfully.
        strClassId = listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier();
        strStartDate = startDate;
        strEndDate = endDate;

        llSummary.removeAllViews();
        // Reset before the request, so a failed or empty result shows 0 days rather than the
        // previous total.
        tvTotalDays.setText(getString(R.string.total_days_recorded) + ": 0");

        Map<String, String> map = new HashMap<>();
        // Both dates go through getFormatDateAPI to convert from the dd/MM/yyyy form used in the
        // fields.
        map.put("url", Constant.URL + "attendance?class_id=" + strClassId
                + "&date_from=" + Utils.getFormatDateAPI(startDate)
                + "&date_to=" + Utils.getFormatDateAPI(endDate));

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // The reply can arrive after the user has left; without isAdded, drawing rows
                // would need an activity that is gone.
                if (isAdded())
                    chkResponse(result);
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /**
     * Counts the marks per student. The keys of each summary map are Name, Present, Late and
     * Absent; the distinct attendance dates give the number of days recorded.
     */
    private void chkResponse(String result) {
        try {
            JSONArray jsonArray = new JSONArray(result);
            if (jsonArray.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
                return;
            }
            // One counter map per Student_Identifier, created when the student's first record is
            // seen.
            LinkedHashMap<String, HashMap<String, Integer>> mapCounts = new LinkedHashMap<>();
            HashMap<String, String> mapNames = new HashMap<>();
            List<String> listOfDates = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String studentId = object.optString("Student_Identifier");
                // Days are counted as distinct getDateForAPP strings: five records spread over two
                // distinct strings give 2 days recorded.
                String date = Utils.getDateForAPP(object.optString("Attendance_Datetime"));
                if (!listOfDates.contains(date))
                    listOfDates.add(date);

                HashMap<String, Integer> counts = mapCounts.get(studentId);
                if (counts == null) {
                    counts = new HashMap<>();
                    counts.put("Present", 0);
                    counts.put("Late", 0);
                    counts.put("Absent", 0);
                    mapCounts.put(studentId, counts);
                    // The display name comes from the student's first record and is reused for
                    // sorting and for the row.
                    mapNames.put(studentId, getText(object.optString("Last_Name")) + " "
                            + getText(object.optString("Frist_Name")));
                }
                // The value is matched against the three keys ignoring case: "present", "Present",
                // "Late" or "late" give Present 2, Late 1, Absent 0. Any other value is counted
                // nowhere, though the student still gets a row.
                String value = object.optString("Attendance_Value");
                for (String key : counts.keySet()) {
                    if (key.equalsIgnoreCase(value)) {
                        counts.put(key, counts.get(key) + 1);
                        break;
                    }
                }
            }

            // Days recorded cover the whole class, not each student.
            tvTotalDays.setText(getString(R.string.total_days_recorded) + ": " + listOfDates.size());

            List<String> listOfStudents = new ArrayList<>(mapCounts.keySet());
            final HashMap<String, String> names = mapNames;
            Collections.sort(listOfStudents, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Sorted by the "Last First" name ignoring case; students with the same name
                    // keep no defined order relative to each other.
                    return names.get(o1).compareToIgnoreCase(names.get(o2));
                }
            });

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (String studentId : listOfStudents) {
                HashMap<String, Integer> counts = mapCounts.get(studentId);
                View row = inflater.inflate(R.layout.rowattendancesummaryreport, llSummary, false);
                ((TextView) row.findViewById(R.id.tvname)).setText(mapNames.get(studentId));
                ((TextView) row.findViewById(R.id.tvpresent)).setText(getString(R.string.present) + ": " + counts.get("Present"));
                ((TextView) row.findViewById(R.id.tvlate)).setText(getString(R.string.late) + ": " + counts.get("Late"));
                ((TextView) row.findViewById(R.id.tvabsent)).setText(getString(R.string.absent) + ": " + counts.get("Absent"));
                llSummary.addView(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
            displayMessage(result);
        }
    }
}
