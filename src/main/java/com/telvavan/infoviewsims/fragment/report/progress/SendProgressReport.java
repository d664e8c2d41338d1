/*
 * Screen for choosing a school term, classroom and grade category, ticking students, and posting a
 * request to send them progress reports. Terms and classrooms are parsed from JSON cached in
 * UserPreference. Picking a classroom loads its students from Student and fetches that grade's
 * categories over HTTP through ParseController. Each list that backs a spinner gets a blank entry
 * at index 0 to match the prompt string, so a spinner position indexes its list directly.
 * Selection lives as "ischecked" strings in listofStudents, which the select-all box, the row
 * toggles and the send step all share.
 */
package com.telvavan.infoviewsims.fragment.report.progress;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendProgressReport extends BaseFragment {
    private Spinner spSchoolTerm, spClassroom, spCategory;
    private CheckBox chkSelectAll;
    private LinearLayout linearLayout;

    /**
     * Classroom rows from the cache, sorted by name, with a blank entry at index 0 once
     * setClassroom runs; spinner position N maps to listofClass.get(N).
     */
    private List<HashMap<String, String>> listofClass = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * Grade categories for the chosen classroom's grade level, cleared before each fetch and given
     * a blank index-0 entry by setCategory.
     */
    private ArrayList<HashMap<String, String>> listOfCategory = new ArrayList<>();

    private String[] strClass, strCategory, strTerm;
    /**
     * One map per student in the chosen classroom; "ischecked" is always "true" or "false" and
     * decides who is sent in callWebservice.
     */
    private List<HashMap<String, String>> listofStudents = new ArrayList<>();

    int tag;

    private UserPreference pref;

    /**
     * Runs after onCreateView, so the spinners built in initUI exist before setClassroom and
     * setTermSpinner replace their adapters.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.send_progress_report));
        chkClassRoomList(pref.getClassroomCache());
        try {

            listOfSchoolTerm.clear();
            // A term cache that is not valid JSON, or a term missing any of the six keys
            // (getString throws), lands in the catch, so the term spinner keeps the resource
            // prompt array and a toast is shown.
            JSONArray responseSchoolTerm = new JSONArray(pref.getTermCache());
            for (int i = 0; i < responseSchoolTerm.length(); i++) {
                JSONObject jsonObjectTermitem = responseSchoolTerm.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("School_Term_Identifier", jsonObjectTermitem.getString("School_Term_Identifier"));
                map.put("Begin_Date", jsonObjectTermitem.getString("Begin_Date"));
                map.put("End_Date", jsonObjectTermitem.getString("End_Date"));
                map.put("Term_Name", jsonObjectTermitem.getString("Term_Name"));
                map.put("Note_Comment", jsonObjectTermitem.getString("Note_Comment"));
                map.put("Current_Term_Indicator", jsonObjectTermitem.getString("Current_Term_Indicator"));
                listOfSchoolTerm.add(map);
            }
            setTermSpinner();
        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sendprogressreport, container, false);
        initUI(view);
        return view;
    }

    /**
     * Every spinner first shows its resource string array; element 0 of each array is the prompt,
     * later reused as the toast text when that spinner is still at position 0.
     */
    private void initUI(View view) {
        linearLayout = (LinearLayout) view.findViewById(R.id.llreport);
        spSchoolTerm = (Spinner) view.findViewById(R.id.spschoolterm);
        spClassroom = (Spinner) view.findViewById(R.id.spclassroom);
        spCategory = (Spinner) view.findViewById(R.id.spcategory);
        chkSelectAll = (CheckBox) view.findViewById(R.id.chkselectall);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strCategory = getResources().getStringArray(R.array.selectcategory);
        strClass = getResources().getStringArray(R.array.classroom);

        spSchoolTerm.setAdapter(spinnerAdap(strTerm));
        spClassroom.setAdapter(spinnerAdap(strClass));
        spCategory.setAdapter(spinnerAdap(strCategory));

        // Send report
        view.findViewById(R.id.btnsend).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checked in the order classroom, term, category, so only the first missing choice
                // is reported; student selection is checked later inside callWebservice.
                if (spClassroom.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strClass[0]);
                } else if (spSchoolTerm.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strTerm[0]);
                } else if (spCategory.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strCategory[0]);
                } else {
                    callWebservice();
                }
            }
        });

        // --- check all
        chkSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every student's flag is overwritten, then all rows are rebuilt so the toggles
                // match; rows rebuilt as checked become non-clickable, so unticking the box is the
                // way to clear them again.
                if (chkSelectAll.isChecked()) {
                    for (int i = 0; i < listofStudents.size(); i++) {
                        HashMap<String, String> item = listofStudents.get(i);
                        item.put("ischecked", "true");
                        listofStudents.set(i, item);
                    }
                    setDataToView();
                } else {
                    for (int i = 0; i < listofStudents.size(); i++) {
                        HashMap<String, String> item = listofStudents.get(i);
                        item.put("ischecked", "false");
                        listofStudents.set(i, item);
                    }
                    setDataToView();
                }


            }
        });

    }

    /**
     * Prepends the blank term after the names are collected, keeping the two lists aligned: terms
     * A, B give a spinner of [prompt, A, B] and a list of [blank, A, B], so position 2 yields B's
     * School_Term_Identifier.
     */
    private void setTermSpinner() {
        List<String> listofString = new ArrayList<String>();
        for (HashMap<String, String> item : listOfSchoolTerm) {
            listofString.add(item.get("Term_Name"));
        }

        HashMap<String, String> item = new HashMap<String, String>();
        item.put("School_Term_Identifier", "");
        item.put("Begin_Date", "");
        item.put("End_Date", "");
        item.put("Term_Name", "");
        item.put("Note_Comment", "");
        item.put("Current_Term_Indicator", "");
        listOfSchoolTerm.add(0, item);

        listofString.add(0, strTerm[0]);

        spSchoolTerm.setAdapter(spinnerAdap2(listofString));
    }

    /**
     * optJSONObject and optString do not throw on missing fields; any other failure is only
     * printed, leaving whatever entries were added before it.
     */
    private void chkClassRoomList(String response) {
        try {
            listofClass.clear();
            JSONArray obj = new JSONArray(response);

            for (int i = 0; i < obj.length(); i++) {
                JSONObject object = obj.optJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Classroom_Name",
                        object.optString("Classroom_Name"));
                map.put("Classroom_Identifier",
                        object.optString("Classroom_Identifier"));
                map.put("Grade_Level",
                        object.optString("Grade_Level"));
                listofClass.add(map);

            }
            // With no classrooms, setClassroom never runs, so the spinner keeps its resource array
            // and no selection listener is attached.
            if (listofClass.size() > 0) {
                setClassroom();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setClassroom() {

        // String.compareTo orders by character code, so uppercase sorts before lowercase and "Room
        // 10" sorts before "Room 9".
        Collections.sort(listofClass, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> mapping1,
                               HashMap<String, String> mapping2) {
                return mapping1.get("Classroom_Name").compareTo(
                        mapping2.get("Classroom_Name"));
            }
        });

        List<String> listofString = new ArrayList<String>();
        for (HashMap<String, String> item : listofClass) {
            listofString.add(item.get("Classroom_Name"));
        }

        HashMap<String, String> item = new HashMap<String, String>();
        item.put("Classroom_Name", "");
        item.put("Classroom_Identifier", "");
        item.put("Grade_Level", "");
        listofClass.add(0, item);

        listofString.add(0, strClass[0]);
        spClassroom.setAdapter(spinnerAdap2(listofString));

        spClassroom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt entry and is ignored, so the setSelection(0) after a
                // successful send resets the spinner without reloading anything.
                if (position > 0) {
                    // The category spinner drops back to its prompt array and old rows are cleared
                    // before the new classroom's data arrives, so a previous grade's categories or
                    // students are not left on screen.
                    spCategory.setAdapter(spinnerAdap(strCategory));
                    linearLayout.removeAllViews();
                    getStudentsByClassRoom(listofClass.get(position).get("Classroom_Identifier"));
                    getCategory(listofClass.get(position).get("Grade_Level"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    private void getCategory(String grade_level) {


        // Cleared before the request, so a failed or empty response leaves no categories from an
        // earlier grade level.
        listOfCategory.clear();

        HashMap<String, String> params = new HashMap<String, String>();
        // GET to school/grade_category with the school id and the classroom's Grade_Level as query
        // parameters, concatenated as given.
        params.put("url", Constant.URL + "school/grade_category" + "?" + "school_id" + "=" + pref.getSchoolId() + "&" +
                "grade_level" + "=" + grade_level);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {

                            JSONArray responseCategory = new JSONArray(response);
                            // An empty array shows a message and leaves the category spinner on
                            // the prompt array set when the classroom was chosen.
                            if (responseCategory.length() > 0) {
                                for (int i = 0; i < responseCategory.length(); i++) {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    JSONObject jsonObject = responseCategory.getJSONObject(i);
                                    params.put("Grade_Category_Name", jsonObject.getString("Grade_Category_Name"));
                                    params.put("Grade_Category_Identifier", jsonObject.getString("Grade_Category_Identifier"));
                                    listOfCategory.add(params);
                                }
                            } else {
                                displayMessage(getString(R.string.fail_grade_category));
                            }


                            if (listOfCategory.size() > 0) {
                                setCategory();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String reason) {

                        displayErrorAlert(reason);
                    }
                });
    }


    /**
     * Same pattern as setClassroom: sort by name, build display strings, then insert the blank
     * entry and the prompt at index 0 of both lists.
     */
    private void setCategory() {

        Collections.sort(listOfCategory, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> mapping1,
                               HashMap<String, String> mapping2) {
                return mapping1.get("Grade_Category_Name").compareTo(
                        mapping2.get("Grade_Category_Name"));
            }
        });

        List<String> listofString = new ArrayList<String>();
        for (HashMap<String, String> item : listOfCategory) {
            listofString.add(item.get("Grade_Category_Name"));
        }

        HashMap<String, String> item = new HashMap<String, String>();
        item.put("Grade_Category_Name", "");
        item.put("Grade_Category_Identifier", "");
        listOfCategory.add(0, item);

        listofString.add(0, strCategory[0]);
        spCategory.setAdapter(spinnerAdap2(listofString));
    }


    // set data of student on linear layout
    private void setDataToView() {
        // Rows are rebuilt from scratch on every call, so the layout always mirrors
        // listofStudents; callers change the flags first and call this afterwards.
        linearLayout.removeAllViews();
        int limit = listofStudents.size();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < limit; i++) {
            final HashMap<String, String> item = listofStudents.get(i);
            View rootView = inflater.inflate(R.layout.rowmovestudent, linearLayout, false);
            TextView tvStudentName = (TextView) rootView.findViewById(R.id.tvstudentname);
            final ToggleButton btnItems = (ToggleButton) rootView.findViewById(R.id.btnitems);
            CheckBox chkClassRoom = (CheckBox) rootView.findViewById(R.id.chkclassroom);
            // INVISIBLE rather than GONE, so the hidden checkbox still takes up its space in the
            // row layout.
            chkClassRoom.setVisibility(View.INVISIBLE);

            String firstName = item.get("Frist_Name");
            String lastName = item.get("Last_Name");
            tvStudentName.setText(firstName + " " + lastName);


            btnItems.setText(getString(R.string.selectstudent));

            btnItems.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag is the row index stored a few lines below as an Integer, so toString
                    // and parseInt turn it back into the index into listofStudents, e.g. the third
                    // row gives 2.
                    int tag = Integer.parseInt(v.getTag().toString());
                    HashMap<String, String> item = listofStudents.get(tag);
                    if (btnItems.isChecked()) {
                        item.put("ischecked", "true");
                        listofStudents.set(tag, item);
                    } else {
                        item.put("ischecked", "false");
                        listofStudents.set(tag, item);
                    }

                }

            });

            // The index tag is set after the listener is attached; that is enough, because the
            // listener only reads it when the button is clicked.
            rootView.setTag(i);
            btnItems.setTag(i);
            if (item.get("ischecked").equals("true")) {
                btnItems.setChecked(true);
                // A row shown as checked is not clickable, so a student selected through
                // select-all or an earlier rebuild cannot be unticked by tapping that row.
                btnItems.setClickable(false);
            } else {
                btnItems.setChecked(false);
                btnItems.setClickable(true);
            }
            linearLayout.addView(rootView);
        }
    }

    /**
     * The students come from Student.getStudentClassroom as a JSON array string, which is parsed
     * here without a network call.
     */
    private void getStudentsByClassRoom(String Classroom_Identifier) {
        chkResponseStudentList(Student.getStudentClassroom(Classroom_Identifier), 2);
    }

    private void chkResponseStudentList(String response, int temp) {
        try {
            // The list is emptied even when parsing fails, so a bad response leaves no students to
            // send.
            listofStudents.clear();
            JSONArray obj = new JSONArray(response);
            if (obj.length() > 0) {
                listofStudents.clear();
                for (int i = 0; i < obj.length(); i++) {
                    JSONObject object = obj.optJSONObject(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("Classroom_Name",
                            object.optString("Classroom_Name"));
                    item.put("Student_Identifier",
                            object.optString("Student_Identifier"));
                    item.put("Frist_Name",
                            object.optString("Frist_Name"));
                    item.put("Last_Name",
                            object.optString("Last_Name"));
                    item.put("Middle_Name",
                            object.optString("Middle_Name"));
                    item.put("Last_Name",
                            object.optString("Last_Name"));
                    // Each student starts unselected, whatever the select-all box currently shows.
                    item.put("ischecked", "false");
                    listofStudents.add(item);
                }
            } else {
                displayMessage(getString(R.string.fail_record));
            }
            // Only a non-empty list is drawn; for an empty classroom the layout stays cleared by
            // the classroom listener.
            if (listofStudents.size() > 0) {
                setDataToView();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reached only after all three spinners are past position 0; builds the JSON body from the
     * ticked students and posts it.
     */
    private void callWebservice() {


        List<String> tempStudentIdentifier = new ArrayList<String>();
        for (HashMap<String, String> item : listofStudents) {
            if (item.get("ischecked").equals("true")) {
                Log.w("tag", item.get("ischecked"));
                tempStudentIdentifier.add(item.get("Student_Identifier"));
            }
        }
        // With nobody ticked, the request is never built and only a toast is shown.
        if (tempStudentIdentifier.size() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select_onestudent));
        } else {
            try {

                JSONObject requestBody = new JSONObject();
                JSONArray studentIdentifier = new JSONArray();

                // School id and term id are sent as integers, and each student id is parsed with
                // parseInt; a non-numeric value throws and is only printed by the outer catch, so
                // nothing is sent. Example body:
                // {"School_Identifier":5,"School_Term_Identifier":12,"Progress_Category":"Math","Student_List":[3,7]}.
                requestBody.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                requestBody.put("School_Term_Identifier",
                        Integer.valueOf(listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier")));
                // The category is sent as its display name taken from the spinner, not as
                // Grade_Category_Identifier.
                requestBody.put("Progress_Category",
                        spCategory.getSelectedItem().toString());
                for (int i = 0; i < tempStudentIdentifier.size(); i++) {
                    studentIdentifier.put(Integer.parseInt(tempStudentIdentifier.get(i)));
                }
                requestBody.put("Student_List", studentIdentifier);

                HashMap<String, String> params = new HashMap<String, String>();
                // The user id and the module and feature names are sent as query parameters; the
                // JSON body travels under the "body" key of params.
                params.put("url", Constant.URL + "student/send_progress_report_link" + "?" + "user_id" + "=" + pref.getUserId() + "&" +
                        "app_module" + "=" + "ProgressReportManagement" + "&" + "app_feature" + "=" + "SendProgressReport");
                params.put("body", requestBody.toString());

                new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading),
                        new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {
                                try {

                                    JSONObject responseMessage = new JSONObject(response);
                                    // Success is recognised only by a "message" field containing
                                    // that phrase; any other reply, including a valid JSON one, is
                                    // shown as an error with the raw response.
                                    if (responseMessage.has("message") && responseMessage.getString("message").contains("Report has been sent for:")) {
                                        displaySuccessAlert(response);
                                        // After a successful send the classroom and term go back
                                        // to their prompts, the students and rows are cleared and
                                        // the category spinner returns to its resource array, so
                                        // the next send requires choosing everything again.
                                        spClassroom.setSelection(0);
                                        spSchoolTerm.setSelection(0);
                                        listofStudents.clear();
                                        linearLayout.removeAllViews();
                                        spCategory.setAdapter(spinnerAdap(strCategory));
                                    } else {
                                        displayErrorAlert(response);
                                    }

                                } catch (Exception e) {
                                    // A reply that is not a JSON object is also shown as an error
                                    // alert containing the raw response text.
                                    e.printStackTrace();
                                    displayErrorAlert(response);
                                }
                            }

                            @Override
                            public void onFailed(String reason) {
                                displayErrorAlert(reason);
                            }
                        });


            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }
}
