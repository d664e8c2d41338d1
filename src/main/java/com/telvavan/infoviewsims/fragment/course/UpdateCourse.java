/*
 * Shows an edit dialog for one course, prefilled from the static updateMap, which the opener must
 * fill before the view is built. onCreateView binds the fields and copies the course values.
 * onActivityCreated then reads the cached teacher JSON, selects the course's current teacher and
 * fills the teacher suggestions. On update the inputs are checked and sent as a PUT to
 * update_course; on success the target fragment gets request code 10 with RESULT_OK and the dialog
 * closes. listofTeachers and listTeachers are kept in the same order, so a chosen name maps back
 * to its teacher identifier.
 */
package com.telvavan.infoviewsims.fragment.course;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.BaseDialogFragment;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateCourse extends BaseDialogFragment {
    private String[] daysOfWeek;
    private String[] statusOptions;
    private DatabaseHelper dbHelper;
    private UserPreference pref;
    /**
     * Teacher models, deduplicated by identifier and sorted by full name; entry i matches the name
     * at index i in listTeachers.
     */
    private ArrayList<Teacher> listofTeachers = new ArrayList<>();
    /**
     * Display names "first last", built from listofTeachers in its sorted order; these are the
     * only accepted teacher choices and are used to look a teacher up by index.
     */
    private ArrayList<String> listTeachers = new ArrayList<>();
    private Button btnUpdate;
    private AutoCompleteTextView atvCourseName;
    private AutoCompleteTextView atvStatus;
    private AutoCompleteTextView atvWeekDay;
    private AutoCompleteTextView atvTeachName;
    private ImageView imgDropStatus;
    private ImageView imgDropWeekday;
    private ImageView imgDropTeacher;
    private TextView tvUpdate;
    private ImageView imgClose;
    /**
     * Static, so it must be assigned before onCreateView runs; course columns are read from it by
     * key, and a missing key gives null.
     */
    public static HashMap<String, String> updateMap;
    private String courseId, schoolId, createdBy, createdDate, updatedBy, updatedDate;
    private String startTime, endTime;
    private String teacherId;

    public UpdateCourse() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialogupdatecourse, container, false);
        // The window feature has to be requested before the dialog's content is set, which has not
        // yet happened while the view is being inflated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        tvUpdate = (TextView) view.findViewById(R.id.TVupdate);
        btnUpdate = (Button) view.findViewById(R.id.update);
        atvCourseName = (AutoCompleteTextView) view.findViewById(R.id.coursename);
        atvStatus = (AutoCompleteTextView) view.findViewById(R.id.status);
        atvWeekDay = (AutoCompleteTextView) view.findViewById(R.id.weekday);
        atvTeachName = (AutoCompleteTextView) view.findViewById(R.id.teachname);
        imgClose = (ImageView) view.findViewById(R.id.close);
        imgDropStatus = (ImageView) view.findViewById(R.id.dropdown);
        imgDropWeekday = (ImageView) view.findViewById(R.id.dropdown2);
        imgDropTeacher = (ImageView) view.findViewById(R.id.dropdown3);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        daysOfWeek = getResources().getStringArray(R.array.week);
        statusOptions = getResources().getStringArray(R.array.statusactive);

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the course name is trimmed, so a name made of spaces is rejected, while
                // status and weekday just need any text.
                if (atvCourseName.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(), "Enter Course Name");
                    return;
                }
                if (atvStatus.getText().toString().length() == 0) {
                    Utils.showToast(getActivity(), "Select a Status");
                    return;
                }
                if (atvWeekDay.getText().toString().length() == 0) {
                    Utils.showToast(getActivity(), "Select a Weekday");
                    return;
                }
                // Needs an exact match with a listed name, which also guarantees that
                // updateSubmit's indexOf finds the name and does not return -1; for example "ann
                // lee" is rejected when the list holds "Ann Lee".
                if (!listTeachers.contains(atvTeachName.getText().toString())) {
                    Utils.showToast(getActivity(), "Select a teacher from the list");
                } else {
                    updateSubmit();
                }
            }
        });

        atvCourseName.setText(updateMap.get("Name"));
        atvStatus.setText(updateMap.get("Status"));
        atvWeekDay.setText(updateMap.get("Weekdays"));
        courseId = updateMap.get("Course_Identifier");
        createdBy = updateMap.get("Created_By");
        createdDate = updateMap.get("Created_Datetime");
        updatedBy = updateMap.get("Updated_By");
        updatedDate = updateMap.get("Updated_Datetime");
        schoolId = updateMap.get("School_Identifier");
        startTime = updateMap.get("Start_Time");
        endTime = updateMap.get("End_Time");

        setDropdown(atvStatus, imgDropStatus);
        setDropdown(atvTeachName, imgDropTeacher);
        setDropdown(atvWeekDay, imgDropWeekday);
        atvStatus.setAdapter(spinnerAdap(statusOptions));
        atvWeekDay.setAdapter(spinnerAdap(daysOfWeek));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so atvTeachName already exists when getTeachers selects the
        // current teacher; pref is created here and is later read by updateSubmit for Updated_By.
        pref = new UserPreference(getActivity());
        dbHelper = new DatabaseHelper(getActivity());
        getTeachers(pref.getTeacherCache());
    }

    /**
     * Parses the cached teacher array and puts the full name of the teacher whose identifier
     * matches updateMap's Teacher_Identifier (ignoring case) into the teacher field. Both lists
     * are cleared first, and identifiers already present are skipped.
     */
    private void getTeachers(String response) {
        try {
            listofTeachers.clear();
            listTeachers.clear();
            JSONArray array = new JSONArray(response);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    Teacher model = new Teacher();
                    JSONObject object = array.getJSONObject(i);
                    model.setFrist_Name(object.getString("Frist_Name"));
                    model.setLast_Name(object.getString("Last_Name"));
                    model.setTeacher_Identifier(object.getString("Teacher_Identifier"));

                    if (model.getTeacher_Identifier().equalsIgnoreCase(updateMap.get("Teacher_Identifier")))
                    {
                        String fullname = object.getString("Frist_Name") + " " + object.getString("Last_Name");
                        atvTeachName.setText(fullname);
                    }


                    if (!isFound(model.getTeacher_Identifier())) {
                        listofTeachers.add(model);
                    }
                }

                pref.getCacheDataAllow();
            }
        } catch (Exception e) {
            Utils.showAlert(getActivity(), "Error", response);
            e.printStackTrace();
        } finally {
            setSpTeacher();
        }
    }

    private void setSpTeacher() {
        if (listofTeachers == null || listofTeachers.size() == 0) {
            return;
        }

        // Case-insensitive order on the trimmed full name: "bob Ray" sorts before "Carl Fox",
        // although plain string order would put the uppercase "C" first.
        Collections.sort(listofTeachers, new Comparator<Teacher>() {
            @Override
            public int compare(Teacher lhs, Teacher rhs) {
                String lhsFullname = lhs.getFrist_Name() + " " + lhs.getLast_Name();
                String rhsFullname = rhs.getFrist_Name() + " " + rhs.getLast_Name();
                return lhsFullname.toLowerCase().trim().compareTo(rhsFullname.toLowerCase().trim());
            }
        });

        // Names are appended in sorted order, keeping index i in listTeachers paired with index i
        // in listofTeachers.
        for (Teacher entity : listofTeachers) {
            String name = entity.getFrist_Name() + " " + entity.getLast_Name();
            listTeachers.add(name);
        }

        ArrayList<String> listTeachersSort = new ArrayList<>(listTeachers);
        atvTeachName.setAdapter(spinnerAdap2(listTeachersSort));
    }

    private void updateSubmit() {
        try {
            JSONObject object = new JSONObject();
            object.put("Course_Identifier", courseId);
            object.put("Name", atvCourseName.getText().toString());
            object.put("Weekdays", atvWeekDay.getText().toString());
            object.put("Status", atvStatus.getText().toString());
            // Maps the chosen name back to its teacher by their shared index. For example, with
            // listTeachers ["Ann Lee", "Bob Ray"], choosing "Bob Ray" gives index 1, so the
            // identifier of listofTeachers.get(1) is sent. If two teachers share a full name,
            // indexOf picks the first.
            object.put("Teacher_Identifier", listofTeachers.get(listTeachers.indexOf(atvTeachName.getText().toString())).getTeacher_Identifier());
            object.put("Updated_By", pref.getUserName());

            HashMap<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "update_course");
            map.put("body", object.toString());
            // On failure only a toast is shown and the dialog stays open, so the user can submit
            // again.
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, "Loading", new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    Utils.showToast(getActivity(), "Successfully Updated");
                    apiCall();
                }

                @Override
                public void onFailed(String response) {
                    Utils.showToast(getActivity(), "Update Failed");
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear, case-insensitive search by identifier, used by getTeachers to drop repeats; "T1" and
     * "t1" count as the same teacher.
     */
    private boolean isFound(String teacher_identifier) {
        boolean isFound = false;
        for (Teacher entity : listofTeachers) {
            if (entity.getTeacher_Identifier().equalsIgnoreCase(teacher_identifier)) {
                isFound = true;
                break;
            }
        }
        return isFound;
    }

    /**
     * Reports RESULT_OK with request code 10 to the fragment the opener set as target, then closes
     * the dialog; without a target, getTargetFragment returns null.
     */
    private void apiCall() {
        Intent returnIntent = new Intent();
        getTargetFragment().onActivityResult(10, Activity.RESULT_OK, returnIntent);
        dismiss();
    }

}
