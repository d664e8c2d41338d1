/*
 * Lists students from the static Student.arrStudentlist, filters them by name or school ID, and
 * lets the user tick rows and set them inactive in bulk with a reason chosen from a
 * server-supplied list. onCreateView wires the views, then onActivityCreated copies the student
 * list into studentList and fetches the inactive reasons into listInActiveStatus. The search
 * buttons and the text watchers filter studentList into setData, which rebuilds one row view per
 * student. Ticking a row writes "active" into that Student's category, so "active" marks a
 * selection. The inactive label counts those students, and the dialog submits them through
 * callSetStudentApi, whose success path runs removeStudents and then the refresh button.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.EmailCall;
import com.telvavan.infoviewsims.dialog.SelectDropDownItemDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchStudentFragment extends BaseFragment {


    private EditText etStudentName, etStudentID;
    private TextView tvTotalStudents, tvInactiveStudent;
    private LinearLayout llayout;
    private ListView listView;
    /**
     * Shallow copy of the static guardian map, keyed by student identifier and taken when the
     * fragment is constructed. The inner lists are shared with Student.mapLegalGuadians, and
     * setLGData reads them when a row is expanded.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> mapLegalGuadians = new HashMap<>(Student.mapLegalGuadians);
    private UserPreference pref;
    private String userschoolid;
    private boolean reload;
    private String strStatus;
    /**
     * Reason texts shown by the drop-down in the inactive dialog. getInactiveReason clears and
     * refills this list in place, so the dialog sees whatever the last successful fetch produced.
     */
    private List<String> listInActiveStatus = new ArrayList<>();
    /**
     * Working copy of the student list that every filter, the selection count and the bulk update
     * read. It is empty until onActivityCreated replaces it, and removeStudents shrinks it after a
     * successful update.
     */
    private ArrayList<Student> studentList = new ArrayList<>();
    /**
     * Count shown in tvTotalStudents, seeded from Student.totalStudent in onCreateView and reduced
     * by removeStudents.
     */
    private int totalStudents = 0;
    private FloatingActionButton fabRefresh;
    /**
     * Pops this fragment off the activity's back stack when the view with id cancel is clicked;
     * any other id does nothing.
     */
    View.OnClickListener btnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel:
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;

                default:
                    break;
            }

        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so pref and studentList are set before any click or watcher can
        // read them; the listeners wired there read the fields at event time, not at wiring time.
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        userschoolid = pref.getSchoolId();
        studentList = new ArrayList<Student>(Student.arrStudentlist);
        // Fetched here, not at click time, so the reason list is usually ready before the dialog
        // opens. If the user opens the dropdown before the response arrives, it sees an empty
        // list.
        getInactiveReason();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.searchstudent_screen, container, false);
        // Constant.setupUI is given the root with id hidekeyboardui and the activity.
        Constant.setupUI(v.findViewById(R.id.hidekeyboardui), getActivity());
        v.findViewById(R.id.imgstdnamesearch).setOnClickListener(mSearch);
        v.findViewById(R.id.imgstdidsearch).setOnClickListener(mSearch);
        fabRefresh = (FloatingActionButton) v.findViewById(R.id.fabrefresh);
        llayout = (LinearLayout) v.findViewById(R.id.llayout);
        tvTotalStudents = (TextView) v.findViewById(R.id.tvtotal);
        etStudentID = (EditText) v.findViewById(R.id.studentid);
        etStudentName = (EditText) v.findViewById(R.id.studentname);
        tvInactiveStudent = (TextView) v.findViewById(R.id.tvactive);
        // Clicking this label sets the ticked students inactive. It first checks the
        // update-profile permission, then counts students whose category is "active" (the ticked
        // ones). With three ticked rows the dialog says "3 Students(s) Selected", and with none a
        // toast asks for a selection.
        tvInactiveStudent.setVisibility(View.VISIBLE);
        totalStudents = Student.totalStudent;
        tvTotalStudents.setText("Total Students: " + Student.totalStudent);
        tvInactiveStudent.setOnClickListener(view -> {
            if (pref.getPERMISSION_UPDATESTUDENTPROFILE()) {
                boolean isSelected = false;
                int count = 0;
                for (Student student : studentList) {
                    if (student.getCategory().equalsIgnoreCase("active")) {
                        count++;
                        isSelected = true;
                    }
                }
                if (isSelected)
                    setStudentActiveDialog(count);
                else
                    Utils.showToast(getActivity(), getString(R.string.select_onestudent));

            } else {
                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });
        // Typing does not filter; only the search buttons do. This watcher acts only when the ID
        // field becomes blank, for example cleared from "S-12" to "". Then it re-applies the name
        // filter if a name is entered, or else shows all of studentList.
        etStudentID.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() == 0) {
                    if (etStudentName.getText().toString().length() > 0) {
                        findStudentName(etStudentName.getText().toString());
                    } else {
                        findStudentID("");
                    }
                }
            }
        });
        // Mirror of the ID watcher: when the name field is cleared, the ID filter is re-applied if
        // an ID is present, or else the full list is shown.
        etStudentName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() == 0) {
                    if (etStudentID.getText().toString().length() > 0) {
                        findStudentID(etStudentID.getText().toString());
                    } else {
                        findStudentName("");
                    }
                }
            }
        });
        v.findViewById(R.id.fabrefresh).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Asks Student to reload the school's students, then clears both fields. Each
                // setText("") can fire the watchers above and render rows; for example clearing
                // the ID while a name is still typed renders the name filter first. removeAllViews
                // then discards whatever they rendered, so the screen ends empty until the next
                // search.
                Student.getStudents(pref.getSchoolId(), getActivity(), pref);
                etStudentID.setText("");
                etStudentName.setText("");
                llayout.removeAllViews();
            }
        });
        setTitle(getString(R.string.searchstudent));
        return v;
    }

    /**
     * Handles both search icons. The keyboard is hidden first, then only the filter for the
     * clicked icon runs, using that field's current text.
     */
    private View.OnClickListener mSearch = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Utils.hideSoftKeyboard(getActivity(), v);
            switch (v.getId()) {
                case R.id.imgstdnamesearch:
                    findStudentName(etStudentName.getText().toString());
                    break;
                case R.id.imgstdidsearch:
                    findStudentID(etStudentID.getText().toString());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Matches the query, lower-cased, as a substring of "first middle last", with the middle name
     * passed through getText. For example "marie l" matches "Ann Marie Lee". The emptiness check
     * trims the query but the match does not, so a leading space has to line up with a space in
     * the name. A blank query passes studentList itself, not a copy, to setData.
     */
    private void findStudentName(String etStdName) {
        ArrayList<Student> listStudent = new ArrayList<>();
        if (getText(etStdName).trim().length() > 0) {
            for (Student student : studentList) {
                String name = student.getFrist_Name() + " " + getText(student.getMiddle_Name()) + " " + student.getLast_Name();
                if (name.toLowerCase().contains(etStdName.toLowerCase())) {
                    listStudent.add(student);
                }
            }
        } else
            listStudent = studentList;
        setData(listStudent);
    }

    /**
     * Case-insensitive substring match on the school-generated ID; for example "12" matches
     * "S-1204" and "A120". A blank query shows the whole studentList.
     */
    private void findStudentID(String studentid) {
        ArrayList<Student> listStudent = new ArrayList<>();
        if (getText(studentid).trim().length() > 0) {
            for (Student student : studentList) {
                if (student.getSchoolGeneratedId().toLowerCase().contains(studentid.toLowerCase())) {
                    listStudent.add(student);
                }
            }
        } else
            listStudent = studentList;
        setData(listStudent);
    }

    /**
     * Builds a titleless dialog. FEATURE_NO_TITLE must be requested before setContentView, or the
     * window rejects it. count is only used in the message; the students actually sent are
     * recounted from their categories on submit.
     */
    private void setStudentActiveDialog(int count) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.setstudentactive_inactive_bulk);
        Button btnheader = (Button) dialog.findViewById(R.id.btnheader);
        Button btnsubmit = (Button) dialog.findViewById(R.id.btnsubmit);
        TextView tvmsg = (TextView) dialog.findViewById(R.id.tvmsg);
        EditText etstatus = (EditText) dialog.findViewById(R.id.etstatus);
        ImageView imgstatus = (ImageView) dialog.findViewById(R.id.imgstatus);
        btnheader.setText(getString(R.string.set_student_to_inactive));

        tvmsg.setText("You about to set the selected student(s) to inactive.\n" +
                "\n" +
                "Add a reason for setting the student(s) to inactive and tap on submit to set the student(s) to inactive.\n" +
                "\n" + count + " Students(s) Selected.");
        // SelectDropDownItemDialog takes its items from a static field, so the list is assigned
        // before show, and the picked value is written into etstatus.
        imgstatus.setOnClickListener(view -> {
            SelectDropDownItemDialog mDialog = new SelectDropDownItemDialog();
            SelectDropDownItemDialog.listOfItems = listInActiveStatus;
            mDialog.setEditTextToDisplay(etstatus);
            mDialog.show(getChildFragmentManager(), null);
        });
        // Tapping the text field opens the same picker as the icon.
        etstatus.setOnClickListener(view -> imgstatus.performClick());
        btnsubmit.setOnClickListener(v -> {
            // The trimmed reason is stored in a field because callSetStudentApi reads strStatus,
            // not the dialog. The dialog is dismissed right after the request is started, not
            // after it answers.
            strStatus = etstatus.getText().toString().trim();
            callSetStudentApi();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Sends one PUT to bulk_student_status carrying the status, the reason, the user's full name,
     * the current date and the identifiers of every ticked student. Each identifier is parsed with
     * Integer.valueOf, so a non-numeric one throws before the request is built; the catch then
     * only logs it and nothing is sent.
     */
    private void callSetStudentApi() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Status", "Inactive");
            jsonObject.put("Status_Reason", strStatus);
            jsonObject.put("Status_Reason_By", pref.getPREF_FULLNAME());
            jsonObject.put("Status_Change_Date", Utils.getCurrentDate());
            JSONArray jsonArray = new JSONArray();
            for (Student student : studentList) {
                if (student.getCategory().equalsIgnoreCase("active")) {
                    jsonArray.put(Integer.valueOf(student.getStudent_Identifier()));
                }
            }
            jsonObject.put("Student_Identifiers", jsonArray);
            HashMap<String, Object> map = new HashMap<>();
            map.put("url", Constant.URL + "bulk_student_status");
            map.put("body", jsonObject.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    // On success the ticked students are dropped locally; on failure the error is
                    // shown and nothing changes locally.
                    displaySuccessAlert(result);
                    removeStudents();
                }

                @Override
                public void onFailed(String msg) {
                    displayErrorAlert(msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every ticked ("active") student from studentList through the iterator, which is the
     * only way to remove during iteration without a ConcurrentModificationException. The total is
     * lowered by the number removed, for example 120 minus 3 shows "Total Students: 117". Clicking
     * the refresh button then reloads and clears the rows.
     */
    private void removeStudents() {
        Iterator<Student> it = studentList.iterator();
        int count = 0;
        while (it.hasNext()) {
            Student student = it.next();
            if (student.getCategory().equalsIgnoreCase("active")) {
                it.remove();
                count++;
            }

        }
        totalStudents = totalStudents - count;
        tvTotalStudents.setText("Total Students: " + totalStudents);
        fabRefresh.performClick();
    }

    private void getInactiveReason() {
        listInActiveStatus.clear();
        Map<String, Object> map = new HashMap<>();
        // The query string carries the school id, followed by the user-activity-log parameters
        // built by userActivityLogUrl.
        map.put("url", Constant.URL + "student/status_change_reason?school_id=" + pref.getSchoolId() + "&" +
                userActivityLogUrl(pref.getUserId(), "Student Management", "Student Profile"));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // The response can arrive after the fragment is detached; isAdded skips the update
                // in that case.
                if (isAdded()) {
                    try {
                        listInActiveStatus.clear();
                        JSONArray jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Keeps a reason only when its Reason_Status is active and its
                            // category is "Inactive Reason". getString throws if a key is missing,
                            // which ends the loop in the catch and leaves the list partly filled
                            // and unsorted.
                            if (getText(jsonObject.getString("Reason_Status")).equalsIgnoreCase("active")
                                    && getText(jsonObject.getString("Student_Status_Change_Category")).equalsIgnoreCase(
                                    "Inactive Reason")) {
                                listInActiveStatus.add(jsonObject.getString("Student_Status_Change_Reason"));
                            }
                        }
                        // Natural String order, which is case-sensitive, so "Transferred" sorts
                        // before "moved".
                        Collections.sort(listInActiveStatus, new Comparator<String>() {
                            @Override
                            public int compare(final String object1, final String object2) {
                                return object1.compareTo(object2);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String msg) {
            }
        });
    }

    /**
     * Rebuilds every row from scratch. Each row's tag holds its index into listStudent, and the
     * listeners read the tag back to find their Student.
     */
    private void setData(final ArrayList<Student> listStudent) {
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listStudent.size(); i++) {
            View convertView = inflater.inflate(R.layout.rowstudentsearch, llayout, false);
            convertView.setTag(i);
            final Student student = listStudent.get(i);

            TextView tvstudentname = (TextView) convertView.findViewById(R.id.tvstudentname);
            TextView tvclassname = (TextView) convertView.findViewById(R.id.tvclassname);
            TextView tvid = (TextView) convertView.findViewById(R.id.tvid);
            LinearLayout lldetail = (LinearLayout) convertView.findViewById(R.id.lldetail);

            LinearLayout llLG = (LinearLayout) convertView.findViewById(R.id.llayout);
            ImageView imgcollapse = (ImageView) convertView.findViewById(R.id.imgcollapse);
            CheckBox chkSelect = (CheckBox) convertView.findViewById(R.id.chkselect);
            chkSelect.setVisibility(View.VISIBLE);
            // The checkbox is set from the category before its listener is attached, so this
            // initial state does not write back into the Student.
            if (student.getCategory().equalsIgnoreCase("active")) {
                chkSelect.setChecked(true);
            } else {
                chkSelect.setChecked(false);
            }
            tvstudentname.setText(getTextDesk(student.getFrist_Name() + " " + getText(student.getMiddle_Name()) + " " + student.getLast_Name()));
            tvclassname.setText(student.getClassroom_Name());
            tvid.setText(getTextDesk(student.getSchoolGeneratedId()));
            // Ticking writes the selection into the shared Student object itself. The selection
            // therefore survives re-filtering and is what the inactive label and callSetStudentApi
            // count.
            chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    int pos = (int) convertView.getTag();
                    Student student = listStudent.get(pos);
                    if (b) {
                        student.setCategory("active");
                    } else {
                        student.setCategory("inactive");
                    }
                }
            });
            // Expanding builds the guardian rows and then animates the detail panel open.
            // Collapsing animates it closed and removes the rows, so each expansion rebuilds them
            // from mapLegalGuadians.
            imgcollapse.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (lldetail.getVisibility() == View.GONE) {
                        int pos = (int) convertView.getTag();
                        Student student = listStudent.get(pos);
                        setLGData(student.getStudent_Identifier(), llLG);
                        Utils.animateViewDown(lldetail);
                        imgcollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
                    } else {
                        Utils.animateViewUp(lldetail);
                        imgcollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                        llLG.removeAllViews();
                    }
                }
            });
            // Opening a student stores the identifiers on MainActivity and passes them in a
            // Bundle. The casts require the host activity to be MainActivity.
            tvstudentname.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utils.hideSoftKeyboard(getActivity(), v);
                    int pos = (int) convertView.getTag();
                    Student student = listStudent.get(pos);
                    ((MainActivity) getActivity()).studentId = student.getStudent_Identifier();
                    ((MainActivity) getActivity()).classId = student.getClassroom_Identifier();
                    ((MainActivity) getActivity()).studentName = student.getFrist_Name() + " " + student.getLast_Name();
                    ((MainActivity) getActivity()).Legal_GuardianIdentifier = student.getLegal_Guardian_Identifier();
                    Log.d("strName11", student.getFrist_Name() + " " + student.getLast_Name());
                    Bundle bundle = new Bundle();
                    bundle.putString("student_id", student.getStudent_Identifier());
                    bundle.putString("student_name", student.getFrist_Name() + " " + student.getLast_Name());
                    bundle.putString("classid", student.getClassroom_Identifier());
                    bundle.putString("School_Generated_Id", student.getSchoolGeneratedId());

                    StudentDashboardFragment studentDashboardFragment = StudentDashboardFragment.getInstance(bundle);
                    // mCommitCallback is inherited from BaseFragment and is given the dashboard
                    // fragment together with true.
                    mCommitCallback.onFragmentCommit(studentDashboardFragment, true);

                }
            });
            llayout.addView(convertView);
        }
    }

    /**
     * Expects mapLegalGuadians to hold a list for id; if get returns null, the size call throws.
     * Each guardian row shows the full name, the first mobile number and the first email address.
     */
    private void setLGData(String id, LinearLayout llLG) {
        llLG.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final ArrayList<HashMap<String, String>> listLegalGuardian = mapLegalGuadians.get(id);
        for (int i = 0; i < listLegalGuardian.size(); i++) {
            View convertView = inflater.inflate(R.layout.searchlistview, llLG, false);
            convertView.setTag(i);
            final HashMap<String, String> mapLG = listLegalGuardian.get(i);
            TextView tvstudentname = (TextView) convertView.findViewById(R.id.tvstudentname);
            TextView tvphonenumber = (TextView) convertView.findViewById(R.id.tvphonenumber);
            TextView tvemailaddress = (TextView) convertView.findViewById(R.id.tvemailaddress);
            tvstudentname.setText(mapLG.get("Legal_Guardian_First_Name") + " " + getText(mapLG.get("Legal_Guardian_Middle_Name")) + " " + mapLG.get("Legal_Guardian_Last_Name"));
            tvphonenumber.setText(mapLG.get("Legal_Guardian_Mobile_Phone_Number_1"));
            tvemailaddress.setText(mapLG.get("Legal_Guardian_Email_Address_1"));

            // The phone number is styled as a link: the head_bottom_blue_color colour plus an
            // underline added to its existing paint flags.
            tvphonenumber.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
            tvphonenumber.setPaintFlags(tvphonenumber.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tvphonenumber.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Calling needs the export-data permission; without it the tap does nothing.
                    // The guardian is looked up again through the row tag rather than the captured
                    // mapLG.
                    if (pref.getPERMISSION_EXPORTDATA()) {
                        HashMap<String, String> mapLG = listLegalGuardian.get((int) convertView.getTag());

                        HashMap<String, Object> hashMap = new HashMap<String, Object>();
                        hashMap.put("Email_Call_Type", "Call");
                        hashMap.put("Phone", mapLG.get("Legal_Guardian_Mobile_Phone_Number_1"));
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("Email_Call", hashMap);
                        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                        // Any fragment already tagged "dialog" is removed in the same transaction,
                        // so only one EmailCall dialog is shown. addToBackStack lets Back undo the
                        // transaction.
                        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        DialogFragment newFragment = EmailCall.newInstance();
                        newFragment.setArguments(bundle);
                        newFragment.show(ft, "dialog");
                    }

                }
            });
            llLG.addView(convertView);

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reload flag is set to true whenever the view is torn down.
        reload = true;
    }

}
