/*
 * Shows a form that creates a course for the current school and assigns it a teacher.
 * onActivityCreated reads the teacher list cached as JSON in UserPreference, drops repeated
 * identifiers and hands the list to setSpTeacher, which fills the teacher spinner; this relies on
 * initUI, called from onCreateView, having run first. Submitting validates the fields and POSTs
 * the course. On a reply with an identifier it refreshes the course cache, POSTs a teacher-course
 * link and leaves the screen. Cancel only pops the back stack.
 */
package com.telvavan.infoviewsims.fragment.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.TimePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.LoginFragment;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewCourseSetup extends BaseFragment {

    private UserPreference pref;
    private Spinner teachersspinner, spnWeekDay;
    private EditText etCourseName, etStartTime, etEndTime;
    private DatabaseHelper dbHelper;
    private EditText etWeekDays;
    private String[] strTeacher;

    /**
     * Teachers in spinner order once setSpTeacher has run. Index 0 is a placeholder with
     * identifier "0", so a spinner position is also an index into this list.
     */
    private ArrayList<Teacher> listofTeachers = new ArrayList<Teacher>();
    View.OnClickListener onButtonClick = new View.OnClickListener() {

        Fragment newFragment = null;

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.btnsubmit:
                    callWebAPI();
                    break;

                case R.id.btncancel:
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;
            }
            if (newFragment != null)
                mCommitCallback.onFragmentCommit(newFragment, true);

        }
    };

    /**
     * The bundle becomes the new fragment's arguments.
     */
    public static NewCourseSetup newInstance(Bundle bundle) {
        NewCourseSetup fragment = new NewCourseSetup();
        fragment.setArguments(bundle);
        return fragment;
    }

    private View.OnClickListener mShowTimePicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Show a time picker that fills the tapped time field.
            TimePickerFragment newFragment = new TimePickerFragment();
            switch (view.getId()) {
                case R.id.imgstarttime:
                    newFragment.setEditTextToDisplay(etStartTime);
                    break;
                case R.id.imgendtime:
                    newFragment.setEditTextToDisplay(etEndTime);
                    break;
            }
            newFragment.show(getChildFragmentManager(), null);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        dbHelper = new DatabaseHelper(getActivity());

        try {

            // Clearing first keeps entries from an earlier call out of the list, since isFound
            // checks against it.
            this.listofTeachers.clear();
            // Any parse failure, such as a missing name or identifier key, lands in the catch,
            // which shows an alert. The finally still fills the spinner with whatever teachers
            // were read before the failure.
            JSONArray JA = new JSONArray(pref.getTeacherCache());

            if (JA.length() > 0) {

                for (int i = 0; i < JA.length(); i++) {
                    Teacher teach = new Teacher();
                    JSONObject jsonObject = JA.getJSONObject(i);
                    teach.setFrist_Name(jsonObject.getString("Frist_Name"));
                    teach.setLast_Name(jsonObject.getString("Last_Name"));
                    teach.setTeacher_Identifier(jsonObject.getString("Teacher_Identifier"));
                    // Keeps only the first teacher for each identifier, compared ignoring case;
                    // two entries with identifier "12" add one row.
                    if (!isFound(teach.getTeacher_Identifier())) {
                        this.listofTeachers.add(teach);
                    }
                }
            }

        } catch (Exception ex) {
            displayErrorAlert(getString(R.string.fail_record));
            ex.printStackTrace();
        } finally {
            setSpTeacher();
        }

    }

    private void setSpTeacher() {
        // With no teachers the spinner keeps the adapter initUI gave it from the selectteacher
        // array.
        if (listofTeachers == null || listofTeachers.size() == 0) {
            return;
        }

        // Sorts by first and last name, lowercased and trimmed, so "bob Lee" and "Alice Zed" order
        // as "alice zed" then "bob lee".
        Collections.sort(this.listofTeachers, new Comparator<Teacher>() {
            @Override
            public int compare(Teacher lhs, Teacher rhs) {
                return (lhs.getFrist_Name() + " " + lhs.getLast_Name()).toLowerCase().trim().compareTo((rhs.getFrist_Name() + " " + rhs.getLast_Name()).toLowerCase().trim());
            }
        });
        List<String> listofTeacher = new ArrayList<String>();
        for (Teacher bean : listofTeachers) {

            listofTeacher.add(bean.getFrist_Name() + " " + bean.getLast_Name());
        }

        // The placeholder goes to index 0 of both lists after sorting, so the model list and the
        // display list stay aligned and position 0 means no teacher is chosen.
        Teacher newteacherbean = new Teacher();
        newteacherbean.setFrist_Name("Select Teacher");
        newteacherbean.setLast_Name("");
        newteacherbean.setTeacher_Identifier("0");
        listofTeachers.add(0, newteacherbean);
        // The placeholder's display text is the first entry of the selectteacher array, not the
        // model's name.
        listofTeacher.add(0, strTeacher[0]);
        teachersspinner.setAdapter(spinnerAdap2(listofTeacher));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.newcoursesetup, container, false);
        this.initUI(view);
        return view;
    }

    private void initUI(View view) {
        view.findViewById(R.id.btnsubmit).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btncancel).setOnClickListener(onButtonClick);
        view.findViewById(R.id.imgstarttime).setOnClickListener(mShowTimePicker);
        view.findViewById(R.id.imgendtime).setOnClickListener(mShowTimePicker);

        // Kept so setSpTeacher and the teacher check in callWebAPI can reuse its first entry as
        // placeholder text and as the prompt toast.
        strTeacher = getResources().getStringArray(R.array.selectteacher);
        teachersspinner = (Spinner) view.findViewById(R.id.teachersspinner);
        teachersspinner.setAdapter(spinnerAdap(getResources().getStringArray(R.array.selectteacher)));
        etStartTime = (EditText) view.findViewById(R.id.etstarttime);
        etEndTime = (EditText) view.findViewById(R.id.etendtime);
        etCourseName = (EditText) view.findViewById(R.id.etcoursename);
        spnWeekDay = (Spinner) view.findViewById(R.id.spnweekday);
        spnWeekDay.setAdapter(spinnerAdap(getResources().getStringArray(R.array.week)));
        setTitle(getString(R.string.newcoursesetup));
    }

    /**
     * Reads the form and stops at the first failed check with a toast. The checks run in order:
     * name, start, end, both time formats, teacher, weekday. Only then is the course sent.
     */
    public void callWebAPI() {
        final String cName = etCourseName.getText().toString().trim();
        final String sTime = etStartTime.getText().toString().trim();
        final String eTime = etEndTime.getText().toString().trim();
        final String weekday = spnWeekDay.getSelectedItem().toString().trim();
        // A 12-hour clock with an AM/PM marker, used here only to compare start and end.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");

        if (cName.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.coursename));
            return;
        } else if (sTime.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.starttime));
            return;
        } else if (eTime.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.endtime));
            return;
        } else if (!Utils.validateTime(sTime)) {
            Utils.showToast(getActivity(), getString(R.string.timevaliderror));
            return;
        } else if (!Utils.validateTime(eTime)) {
            Utils.showToast(getActivity(), getString(R.string.timevaliderror));
            return;
        } else if (teachersspinner.getSelectedItemPosition() <= 0) {
            Utils.showToast(getActivity(), strTeacher[0]);
            return;
        } else if (spnWeekDay.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.weekdays));
            return;
        }

        try {

            // Rejects a start strictly after the end, while equal times pass. Example: "09:00 AM"
            // and "08:30 PM" parse to 09:00 and 20:30, so the course is accepted. A ParseException
            // falls to the outer catch.
            if (simpleDateFormat.parse(sTime).compareTo(simpleDateFormat.parse(eTime)) > 0) {
                Utils.showToast(getActivity(), getResources().getString(R.string.timeerror));
                return;
            }

            // The position is at least 1 here, so this picks a real teacher from the aligned list.
            final String teacherId = listofTeachers.get(teachersspinner.getSelectedItemPosition()).getTeacher_Identifier();

            JSONObject json = new JSONObject();
            json.put("Name", cName);
            json.put("Start_Time", sTime);
            json.put("End_Time", eTime);
            json.put("Weekdays", weekday);
            // Integer.parseInt throws on a non-numeric id or school id. The outer catch shows
            // an error alert, so no request is sent.
            json.put("Teacher_Identifier", Integer.parseInt(teacherId));
            json.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
            json.put("Status", "Active");
            json.put("Updated_By", pref.getName());
            json.put("Created_By", pref.getName());

            Map<String, String> params = new HashMap<String, String>();
            params.put("url", Constant.URL + "course");
            params.put("body", json.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, "Please wait...",
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Only a reply holding "identifier" counts as created; any other
                                // JSON object is shown as the error text.
                                if (jsonObject.has("identifier")) {
                                    Utils.showAlert(getActivity(), "Success", "Course Created Successfully!!!");
                                    LoginFragment.getCourse(pref.getSchoolId(), getActivity(), pref);
                                    // Runs before popBackStack because it calls getActivity() and
                                    // getString on this fragment.
                                    linkCourseTeacher(teacherId, jsonObject.getString("identifier"));
                                    getActivity().getSupportFragmentManager().popBackStack();
                                } else {
                                    displayErrorAlert(response);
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
        } catch (Exception exx) {
            displayErrorAlert(getString(R.string.fail_record));
            exx.printStackTrace();
        }
    }

    /**
     * POSTs the link between the new course and the teacher. Its success reply is ignored, and
     * only a failure shows an alert.
     */
    private void linkCourseTeacher(String teacherId, String courseId) {
        // Held in a final local so the failure callback uses the activity fetched here.
        final FragmentActivity activity = getActivity();
        try {
            JSONObject jsonObjectlink = new JSONObject();
            jsonObjectlink.put("Type", "Assign Teacher");
            jsonObjectlink.put("Created_By", pref.getName());
            // A non-numeric course id throws here. The catch only prints the trace, so no link
            // request goes out and the user sees nothing.
            jsonObjectlink.put("Course_Identifier", Integer.parseInt(courseId));
            jsonObjectlink.put("Teacher_Identifier", teacherId);
            jsonObjectlink.put("DateTime", Utils.getCurrentTimeAndDate2());

            Map<String, String> params = new HashMap<String, String>();
            params.put("url", Constant.URL + "teacher/course_link");
            params.put("body", jsonObjectlink.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String response) {
                        }

                        @Override
                        public void onFailed(String exception) {
                            Utils.showAlert(activity, "Error", exception);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does a linear search of the teachers added so far, comparing ignoring case. It is called
     * once for each cached entry, so loading n teachers does up to about n*n/2 comparisons.
     */
    private boolean isFound(String ID) {
        for (Teacher Ps : this.listofTeachers) {
            if (Ps.getTeacher_Identifier().equalsIgnoreCase(ID)) {
                return true;
            }
        }
        return false;
    }

}
