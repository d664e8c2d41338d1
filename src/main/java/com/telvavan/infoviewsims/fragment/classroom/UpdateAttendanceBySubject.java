/*
 * Shows one class's existing attendance records as editable rows and sends the edits back to the
 * server as a single PUT request. The records and class id come in through the static
 * listOfAttendance and classId, which must be set before the view is created. The subject spinner
 * is filled at once from the course cache in preferences. The teacher list arrives by an
 * asynchronous GET, and only when it returns are the rows built by setData. Row spinners, the
 * comment dialog and the date field all write into the shared record maps, and the submit button
 * turns those maps into a JSON array.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateAttendanceBySubject extends BaseFragment {

    private EditText etStartDate;
    private ImageView imgStartDate;
    /**
     * Shared across instances; each map is one student's attendance record and is edited in place
     * by the row widgets before submission.
     */
    public static List<HashMap<String, String>> listOfAttendance;
    private LinearLayout linearLayout;
    /**
     * Classroom id used in the teacher query; a value of 0 is only logged, and the request is
     * still made.
     */
    public static int classId;

    /**
     * After setTeacherList runs, index 0 holds a placeholder with an empty identifier, so spinner
     * positions equal indexes here.
     */
    private ArrayList<HashMap<String, String>> listOfTeachers = new ArrayList<HashMap<String, String>>();
    /**
     * After setSpSubject runs, index 0 holds a placeholder whose Course_Identifier is "0", keeping
     * spinner positions aligned with this list.
     */
    private ArrayList<HashMap<String, String>> listOfSubject = new ArrayList<HashMap<String, String>>();
    private Spinner spnSubject;
    private String[] strSubj, strTeacher;
    /**
     * Display names for the teacher spinner, built in the same order as listOfTeachers.
     */
    private List<String> list = new ArrayList<String>();
    private UserPreference pref;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.updateattendancebysubject));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.attendanceupdate, container,
                false);
        pref = new UserPreference(getActivity());
        initUI(v);
        return v;
    }

    /**
     * Binds the views, starts the subject and teacher loading when there are records, and wires
     * the submit button.
     */
    private void initUI(View v) {
        linearLayout = (LinearLayout) v.findViewById(R.id.llayout);
        etStartDate = (EditText) v.findViewById(R.id.etstartdate);
        imgStartDate = (ImageView) v.findViewById(R.id.imgstartdate);
        spnSubject = (Spinner) v.findViewById(R.id.spsubject);
        spnSubject.setVisibility(View.VISIBLE);

        imgStartDate.setOnClickListener(mShowDatePicker);

        strSubj = getResources().getStringArray(
                R.array.selectsubject);
        strTeacher = getResources().getStringArray(
                R.array.selectteacher);

        // Starts with the raw selectsubject array; setSpSubject replaces this adapter once cached
        // courses are loaded.
        spnSubject.setAdapter(spinnerAdap(strSubj));


        // With no records, nothing is loaded, no rows are built, and submit only shows the
        // no_updateattendance toast.
        if (listOfAttendance.size() > 0) {

            if (classId == 0)
                Log.w("classID", "initUI: No class ID");
            // getTeacher returns before its response arrives, while getSubject below finishes
            // synchronously, so the subject spinner is set before any row exists.
            getTeacher();
            getSubject();

            // The date field starts from the first record's date, and that single date is later
            // applied to every record.
            etStartDate.setText(Utils.getDateForAPP(listOfAttendance.get(0).get("Attendance_Datetime")));
        }


        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rows exist only after the teacher request kept at least one teacher, so an empty
                // filtered teacher list also leads to the no_updateattendance toast.
                if (listOfAttendance.size() > 0 && linearLayout.getChildCount() > 0) {

                    try {
                        JSONArray jsonArray = new JSONArray();

                        String date=etStartDate.getText().toString().trim();
                        // One JSON object per record, in list order, with values read from the
                        // maps as the row listeners last left them.
                        for (int i = 0; i < listOfAttendance.size(); i++) {
                            HashMap<String, String> map = listOfAttendance.get(i);
                            JSONObject jsonObject = new JSONObject();

                            jsonObject.put("Attendance_Identifier",
                                    map.get("Attendance_Identifier"));
                            jsonObject.put("Teacher_Identifier",
                                    map.get("Teacher_Identifier"));
                            jsonObject.put("Student_Identifier",
                                    map.get("Student_Identifier"));
                            jsonObject.put("Classroom_Identifier",
                                    map.get("Classroom_Identifier"));
                            // Every record gets the course chosen in the subject spinner; position
                            // 0 maps to the placeholder id "0". If no courses were cached,
                            // listOfSubject is empty, this get throws, and the catch below shows
                            // the error toast.
                            jsonObject.put(
                                    "Course_Identifier",
                                    listOfSubject
                                            .get(spnSubject
                                                    .getSelectedItemPosition())
                                            .get("Course_Identifier"));
                            jsonObject.put("Attendance_Value",
                                    map.get("Attendance_Value"));
                            // Converts the app-format date from the field into the API format for
                            // every record alike.
                            jsonObject.put("Attendance_Datetime",Utils.getDateTimeForAPI(date));

                            // A comment is sent only when the key exists and is non-blank after
                            // trimming, so a comment cleared in the dialog is left out of the
                            // body.
                            if (map.containsKey("Commnt")
                                    && map.get("Commnt").trim().length() > 0) {
                                jsonObject.put("Commnt", map.get("Commnt"));
                            }
                            jsonObject.put("Updated_By", pref.getName());
                            jsonObject.put("Updated_Datetime", Utils.getCurrentTimeAndDate());

                            jsonArray.put(jsonObject);
                        }


                        HashMap<String, String> hm = new HashMap<>();

                        // ParseController receives the target in the url key and the JSON payload
                        // in body.
                        hm.put("url", Constant.URL +
                                "attendance/update?"+"user_id="+pref.getUserId()
                                +"&app_module=Classroom%20Management"
                                +"&app_feature=Update%20Class%20Attendance");
                        hm.put("body", jsonArray.toString());

                        sendToApi(hm);

                    } catch (Exception e) {
                        // Any failure while building the body is printed and shown as the error
                        // toast, and no request is made.
                        e.printStackTrace();
                        Utils.showToast(getActivity(), getString(R.string.error));
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.no_updateattendance));
                }
            }
        });

    }

    /**
     * Sends the built request as a PUT and reports the outcome in an alert.
     */
    private void sendToApi(HashMap<String, String> dataToSend) {

        new ParseController(getActivity(), ParseController.HttpMethod.PUT,
                dataToSend, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only a JSON object with status equal to "ok" counts as success; any
                            // other JSON, or a response that fails to parse, is shown raw as the
                            // error text.
                            if (jsonObject.has("status")
                                    && jsonObject.getString("status").equals(
                                    "ok")) {
                                Utils.showAlert(getActivity(), "Success",
                                        "Attendance Updated Successfully");

                                // Returns to the previous screen only after a successful update.
                                getActivity().getSupportFragmentManager().popBackStack();
                            } else {
                                Utils.showAlert(getActivity(), "Error", response);
                            }
                        } catch (Exception e) {
                            Utils.showAlert(getActivity(), "Error", response);
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        Utils.showAlert(getActivity(), "Error", message);
                    }
                });
    }


    //getting Assigned teachers
    private void getTeacher() {
        // Reads the static class id at call time, so classId must already be set for the query to
        // target the right classroom.
        int classRoomId = classId;
        pref = new UserPreference(getActivity());
        HashMap<String, String> hm = new HashMap<>();
        hm.put("url", Constant.URL + "teacher?school_id=" + pref.getSchoolId()
                + "&classroom_id=" + classRoomId);
        // Both lists are cleared before the request, so a repeat call does not keep older
        // teachers.
        listOfTeachers.clear();
        list.clear();
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hm,
                true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray
                                            .getJSONObject(i);
                                    HashMap<String, String> hm = new HashMap<>();
                                    hm.put("Frist_Name",
                                            jsonObject.getString("Frist_Name"));
                                    hm.put("Last_Name",
                                            jsonObject.getString("Last_Name"));
                                    hm.put("Teacher_Identifier", jsonObject
                                            .getString("Teacher_Identifier"));

                                    // Users whose role is Class Teacher or Teacher
                                    // (case-insensitive) keep only the entry matching their own
                                    // staff identifier; any other role keeps every teacher
                                    // returned.
                                    if (pref.getRole()
                                            .equalsIgnoreCase(
                                                    "Class Teacher")
                                            || pref.getRole()
                                            .equalsIgnoreCase(
                                                    "Teacher")) {
                                        if (pref.getTeacherStaffIdentifier()
                                                .equalsIgnoreCase(
                                                        jsonObject.getString("Teacher_Identifier"))) {
                                            listOfTeachers.add(hm);
                                        }
                                    } else {

                                        listOfTeachers.add(hm);
                                    }
                                }
                            } else {
                                // An empty array only shows a toast; the list stays empty, so no
                                // rows are built.
                                Utils.showToast(getActivity(), getString(R.string.no_updateattendance));
                            }
                            // setTeacherList, and with it every row, runs only when at least one
                            // teacher survived the role filter.
                            if (listOfTeachers.size() > 0)
                                setTeacherList();

                        } catch (Exception e) {
                            e.printStackTrace();
                            // A response that is not a JSON array, or an entry missing one of the
                            // three fields, is passed to displayMessage.
                            displayMessage(response);
                        }

                    }

                    @Override
                    public void onFailed(String message) {
                        Utils.showToast(getActivity(), message);
                    }
                });

    }

    /**
     * Builds the spinner labels, then inserts the placeholder at index 0 of both lists. For
     * example, teachers A and B give labels [first selectteacher entry, "A …", "B …"], and picking
     * position 2 reads listOfTeachers.get(2), which is B.
     */
    private void setTeacherList() {

        for (HashMap<String, String> map : listOfTeachers) {

            String name;

            name = map.get("Frist_Name") + " " + map.get("Last_Name");
            list.add(name);
        }
        // The placeholder's empty identifier lets a record whose Teacher_Identifier is empty match
        // position 0.
        HashMap<String, String> hm = new HashMap<>();
        hm.put("Frist_Name", "");
        hm.put("Last_Name", "");
        hm.put("Teacher_Identifier", "");
        listOfTeachers.add(0, hm);
        list.add(0, strTeacher[0]);
        setData(list);
    }

    /**
     * Subjects come from the course JSON cached in preferences, not from the network, so they are
     * ready before this returns.
     */
    private void getSubject() {
        listOfSubject.clear();
        try {

            JSONArray jsonArray = new JSONArray(pref.getCOURSECACHE());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put("Course_Identifier",
                            jsonObject.getString("Course_Identifier"));
                    hm.put("Name", jsonObject.getString("Name"));

                    listOfSubject.add(hm);
                }

            } else {
                // An empty cache leaves listOfSubject empty and the spinner on the raw
                // selectsubject array.
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
            if (listOfSubject.size() > 0) {
                setSpSubject();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.error));
        }
    }

    /**
     * Uses a local label list, separate from the teacher label field, and adds the placeholder in
     * the same way as setTeacherList.
     */
    private void setSpSubject() {
        List<String> list = new ArrayList<String>();
        for (HashMap<String, String> map : listOfSubject) {
            list.add(map.get("Name"));
        }

        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("Course_Identifier", "0");
        hm.put("Name", "");
        listOfSubject.add(0, hm);
        list.add(0, strSubj[0]);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_item, list);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        spnSubject.setAdapter(arrayAdapter);

        // Preselects the course of the first record. For example, if the first record has course
        // "12" and the cache holds courses "5" and "12", the list is ["0", "5", "12"] and position
        // 2 is selected; with no match the spinner stays at 0.
        for (int i = 0; i < listOfSubject.size(); i++) {
            if (listOfAttendance.get(0).get("Course_Identifier")
                    .equals(listOfSubject.get(i).get("Course_Identifier"))) {
                spnSubject.setSelection(i);
                break;
            }
        }


    }

    /**
     * Rebuilds every row from scratch; the parameter is the teacher label list, which must be kept
     * parallel to listOfTeachers.
     */
    private void setData(List<String> listOfTeachers1) {
        linearLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());


        for (int i = 0; i < listOfAttendance.size(); i++) {

            final View view = inflater.inflate(R.layout.rowattendanceupdate,
                    linearLayout, false);

            final HashMap<String, String> map = listOfAttendance.get(i);

            // The tag holds the record index, which each listener reads back to find the record it
            // edits.
            view.setTag(i);

            TextView tvName = (TextView) view.findViewById(R.id.tvname);

            final Spinner spAttendance = (Spinner) view
                    .findViewById(R.id.spattendance);
            final Spinner spTeacher = (Spinner) view
                    .findViewById(R.id.spteacher);
            final Button btnCmnt = (Button) view.findViewById(R.id.btncomment);

            tvName.setText(getText(map.get("Last_Name")) + " "
                    + getText(map.get("Frist_Name")) + " "
                    + getText(map.get("Middle_Name")));

            //setting attendace value in spinner

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.attendancetype));
            arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spAttendance
                    .setAdapter(arrayAdapter);

            // Matches case-insensitively and assumes Present, Absent and Late sit at positions 1
            // to 3 of the attendancetype array; any other value, or a null one, selects position
            // 0.
            if (map.get("Attendance_Value").equalsIgnoreCase("Present")) {
                spAttendance.setSelection(1);
            } else if (map.get("Attendance_Value").equalsIgnoreCase("Absent")) {
                spAttendance.setSelection(2);
            } else if (map.get("Attendance_Value").equalsIgnoreCase("Late")) {
                spAttendance.setSelection(3);
            } else {
                spAttendance.setSelection(0);
            }

            //setting teacher list in spinner
            ArrayAdapter<String> atAdapter = new ArrayAdapter<String>(
                    getActivity(), R.layout.spinner_item, listOfTeachers1);
            atAdapter.setDropDownViewResource(R.layout.spinner_item);
            spTeacher.setAdapter(atAdapter);
            // Each non-matching entry resets the selection to 0 and a match stops the loop, so the
            // row ends on the first matching teacher or on the placeholder.
            for (int m = 0; m < listOfTeachers.size(); m++) {
                if (map.get("Teacher_Identifier").equals(
                        listOfTeachers.get(m).get("Teacher_Identifier"))) {
                    spTeacher.setSelection(m);
                    break;
                }
                spTeacher.setSelection(0);
            }


            spAttendance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View v,
                                           int position, long id) {
                    // Position 0 is never written back, so the stored value stays as it was until
                    // a real choice is made.
                    if (position > 0) {
                        int index = (int) view.getTag();
                        HashMap<String, String> map1 = listOfAttendance
                                .get(index);
                        // Stores the spinner's label text as the value, so the attendancetype
                        // labels are what the API receives.
                        map1.put("Attendance_Value", spAttendance
                                .getSelectedItem().toString());
                        listOfAttendance.set(index, map1);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spTeacher.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View v,
                                           int position, long id) {
                    // Picking the placeholder leaves the record's teacher unchanged; otherwise the
                    // identifier at the same index in listOfTeachers is stored.
                    if (position > 0) {
                        int index = (int) view.getTag();
                        HashMap<String, String> map1 = listOfAttendance
                                .get(index);
                        map1.put(
                                "Teacher_Identifier",
                                listOfTeachers.get(
                                        spTeacher.getSelectedItemPosition()).get("Teacher_Identifier"));
                        listOfAttendance.set(index, map1);
                    }


                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            // Opens a dialog to edit this record's comment.
            btnCmnt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final int index = (int) view.getTag();
                    final HashMap<String, String> map = listOfAttendance
                            .get(index);
                    final Dialog dialog;
                    dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialogcomment);
                    final EditText etComment = (EditText) dialog
                            .findViewById(R.id.etcomment);

                    etComment.setText(getText(map.get("Commnt")));
                    Button btOK = (Button) dialog.findViewById(R.id.btnok);
                    btOK.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String str = etComment.getText().toString().trim();
                            // Writes into the same map object held in listOfAttendance, so the
                            // comment reaches the submit loop. Cancelling the dialog leaves the
                            // map unchanged.
                            map.put("Commnt", str);
                            // The button label then shows the comment text; rows rebuilt by
                            // setData show the layout's default label instead.
                            btnCmnt.setText(str);
                            dialog.dismiss();
                        }
                    });

                    // Puts back the same map reference, so the list does not change here.
                    listOfAttendance.set(index, map);

                    dialog.show();
                }

            });
            linearLayout.addView(view);
        }
    }

    //show date picker dialog for selecting date
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PastDatePickerDialog picker = new PastDatePickerDialog();
            picker.setEditTextToDisplay(etStartDate);
            picker.show(getChildFragmentManager(), null);
        }
    };

}
