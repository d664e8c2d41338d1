/*
 * Shows a classroom timetable for a chosen school term and lets the user filter, delete, copy,
 * export or open its entries for editing. Term and teacher choices come from cached JSON in
 * UserPreference, and branch and classroom choices come from static lists on SchoolBranch,
 * ClassRoom and SchoolTerm. Choosing a term or branch rebuilds the classroom and teacher dropdowns
 * from master lists. Submitting calls changeCall, which fetches the schedule, keeps rows whose
 * classroom is in the current dropdown and passes them to setData to inflate one row per entry.
 * Checked rows fill listDelete for deleteItems, and the rendered rows are kept in listOfCopyData
 * for copying.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps several pairs of lists aligned by index: an object list that holds identifiers and a list
 * of display names that feeds a dropdown. Lookups pair indexOf on the name list with get on the
 * object list, so both lists of a pair must always be rebuilt together.
 */
public class ClassScheduleTimeTableReviewFragment extends BaseFragment {

    private LinearLayout llItems;
    private RelativeLayout relBranch;
    private AutoCompleteTextView spSchoolTerm, spClassroom, spWeekDays, spTeacher, spBranch;
    /**
     * Parsed term records, in the same order as listTerm, so listTerm.indexOf(name) selects the
     * matching School_Term_Identifier.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * listOfBranch mirrors listBranch by index. listOfTeacher is the branch-filtered view of
     * masterlistOfTeacher. listOfCopyData holds the rows that setData last rendered.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch), listOfTeacher = new ArrayList<>(), masterlistOfTeacher = new ArrayList<>(), listOfCopyData = new ArrayList<>();
    /**
     * masterlistofClassRoom is the current term/branch base set and listofClassRoom is what the
     * classroom dropdown shows. masterlistofClassTerm is a copy of every classroom, used when a
     * term has no classroom mapping.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>(), masterlistofClassRoom = new ArrayList<>(), masterlistofClassTerm = new ArrayList<>(ClassRoom.listOfClassRoom);
    private List<HashMap<String, String>> listofData = new ArrayList<>();
    /**
     * listClassroom and listClassroomIDs are filled in parallel from listofClassRoom. listDelete
     * holds the Classroom_Schedule_Identifier of each checked row.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch),
            listTerm = new ArrayList<>(),
            listClassroom = new ArrayList<>(),
            listClassroomIDs = new ArrayList<>(),
            listDays = new ArrayList<>(),
            listTeacher = new ArrayList<>(),
            listDelete = new ArrayList<>();
    View view;
    private UserPreference pref;
    private DecimalFormat formatter = new DecimalFormat("###,###,###,###.##");
    /**
     * Sort direction passed to the comparators. It is flipped after every header sort, so repeated
     * taps on a header alternate the order.
     */
    private boolean asc_desc = true;
    public static ClassScheduleTimeTableReviewFragment newInstance() {
        return new ClassScheduleTimeTableReviewFragment();
    }

    /**
     * Runs after onCreateView, so the dropdown views already exist when the loaders below set
     * adapters on them. setBranchSpinner comes last so its listeners act on master lists that are
     * already loaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.classscheduletimetablereview));
        pref = new UserPreference(getActivity());
        getSubjectdetails();
        getTeacher();
        setBranchSpinner();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.classscheduletimetablereview, container, false);
        Constant.setupUI(view.findViewById(R.id.hideshowkeyboard), getActivity());
        llItems = view.findViewById(R.id.llitems);
        relBranch = view.findViewById(R.id.relbranch);
        spSchoolTerm = view.findViewById(R.id.spschoolterm);
        spClassroom = view.findViewById(R.id.spclassroom);
        spWeekDays = view.findViewById(R.id.spweekdays);
        spTeacher = view.findViewById(R.id.spteacher);
        spBranch = view.findViewById(R.id.spbranch);

        // Entry 0 of the weekdays array is skipped, so listDays holds entries 1 to n-1. The edit
        // handler in setData searches the full array, so its weekPosition counts that first entry.
        String[] week = getResources().getStringArray(R.array.weekdays);
        listDays.clear();
        for (int i = 1; i < week.length; i++) {
            listDays.add(week[i]);
        }

        ImageView imgSchoolTerm = view.findViewById(R.id.imgschoolterm);
        ImageView imgClassroom = view.findViewById(R.id.imgclassroom);
        ImageView imgWeekDays = view.findViewById(R.id.imgweekdays);
        ImageView imgTeacher = view.findViewById(R.id.imgteacher);
        ImageView imgBranch = view.findViewById(R.id.imgbranch);

        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
        setDropdownFilter(spClassroom, imgClassroom, listClassroom);
        setDropdownFilter(spWeekDays, imgWeekDays, listDays);
        setDropdownFilter(spTeacher, imgTeacher, listTeacher);
        setDropdownFilter(spBranch, imgBranch, listBranch);

        // The term text must match a loaded term name exactly. Free text typed into the
        // AutoCompleteTextView that matches no term is rejected before any request is built.
        view.findViewById(R.id.btnsubmit).setOnClickListener(v -> {
            if (!listTerm.contains(spSchoolTerm.getText().toString())) {
                Utils.showToast(getActivity(), getString(R.string.select_school_term));
            } else {
                changeCall();
            }
        });
        // Only rows whose checkbox was ticked since the last setData are in listDelete, because
        // setData clears it when it rebuilds the rows.
        view.findViewById(R.id.btndelete).setOnClickListener(v -> {
            if (listDelete.size() > 0) {
                deleteDialog();
            } else {
                Utils.showToast(getActivity(), getString(R.string.select_onerecord));
            }
        });
        // Copying needs a valid term, at least one rendered row and the copy permission, checked
        // in that order, so the first failed check decides which toast is shown.
        view.findViewById(R.id.imgcopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!listTerm.contains(spSchoolTerm.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_school_term));
                } else {
                    if (listOfCopyData.size() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    } else {
                        if (pref.getPERMISSION_COPYCLASSROOMSCHEDULE()) {
                            copyData();
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        }

                    }
                }
            }
        });
        view.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The export dialog only collects a receiver address. The export itself is handed
                // to exportData with the screen title and the typed email, and the dialog closes
                // right after that call.
                if (pref.getPERMISSION_CLASSROOMREVIEWEXPORT()) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    Button btnTitle = (Button) dialog.findViewById(R.id.btntitle);
                    btnTitle.setText(getString(R.string.enter_email));
                    EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);

                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exportData(pref, getString(R.string.classscheduletimetablereview), edtReceiverEmail.getText().toString());
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // The window size is set after show(), so the dialog fills the screen width
                    // and wraps its height.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
        return view;

    }

    /*---Call API method change---*/
    private void changeCall() {
        String termid = listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier");
        String url = Constant.URL + "classroom/schedule?term_id=" + termid;
        if (listClassroom.contains(spClassroom.getText().toString())) {
            // The classroom id is taken from listofClassRoom at the index of the name in
            // listClassroom. This relies on setSpClassRoom building both lists in the same sorted
            // order.
            url = url + "&class_id=" + listofClassRoom.get(listClassroom.indexOf(spClassroom.getText().toString())).getClassroom_identifier();
        }
        if (listDays.contains(spWeekDays.getText().toString())) {
            url = url + "&week_day=" + spWeekDays.getText().toString();
        }
        if (Utils.isNetworkAvailable(getActivity())) {
            Map<String, String> param = new HashMap<>();
            param.put("url", url);

            new ParseController(getActivity(), ParseController.HttpMethod.GET,
                    param, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String output) {
                    // Old rows are discarded before parsing, so a parse failure leaves an empty
                    // list rather than stale data from an earlier query.
                    listofData.clear();
                    llItems.removeAllViews();
                    try {
                        JSONArray response = new JSONArray(output);
                        if (response.length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                        }
                        for (int i = 0; i < response.length(); i++) {
                            // getString throws when any of these keys is missing. The whole
                            // response then falls to the catch, which shows the raw output as a
                            // toast.
                            JSONObject object = response.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Classroom_Name", object.getString("Classroom_Name"));
                            map.put("Course_Name", object.getString("Course_Name"));
                            map.put("Teacher_Name", object.getString("Teacher_Name"));
                            map.put("Classroom_Period", object.getString("Classroom_Period"));
                            map.put("Week_Day", object.getString("Week_Day"));
                            map.put("Scheduled_Detail", object.getString("Scheduled_Detail"));
                            map.put("Start_Time", object.getString("Start_Time"));
                            map.put("End_Time", object.getString("End_Time"));
                            map.put("Course_Identifier", object.getString("Course_Identifier"));
                            map.put("Teacher_Identifier", object.getString("Teacher_Identifier"));
                            map.put("Classroom_Schedule_Identifier", object.getString("Classroom_Schedule_Identifier"));

                            // Rows are kept only when their classroom name is in the current
                            // classroom dropdown, so term and branch filters also narrow the
                            // server result when no classroom was chosen.
                            if (listClassroom.contains(map.get("Classroom_Name"))) {
                                listofData.add(map);
                            }
                        }
                        if (listofData.size() > 0) {
                            listOfCopyData.clear();
                            setData(listofData);
                        } else {
                            setData(listofData);
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.showToast(getActivity(), output);
                    }
                }

                @Override
                public void onFailed(String message) {
                    // On failure the row area and the copy/export state are reset through setData
                    // with the empty list before the error is shown.
                    listofData.clear();
                    setData(listofData);
                    displayErrorAlert(message);
                }
            });
        } else {
            internetError();
        }
    }

    /*---Classroom master list---*/
    private void getClassRoomList() {
        masterlistofClassRoom = ClassRoom.filterBranch(listOfBranch);
        listofClassRoom = new ArrayList<>(masterlistofClassRoom);
        setSpClassRoom();
    }

    /*---Load school terms from cache---*/
    public void getSubjectdetails() {
        if (Utils.isNetworkAvailable(getActivity())) {
            try {
                JSONArray jsonArray = new JSONArray(pref.getTermCache());
                listOfSchoolTerm.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject elem = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("School_Term_Identifier", elem.getString("School_Term_Identifier"));
                    map.put("Begin_Date", elem.getString("Begin_Date"));
                    map.put("End_Date", elem.getString("End_Date"));
                    map.put("Term_Name", elem.getString("Term_Name"));
                    map.put("Note_Comment", elem.getString("Note_Comment"));
                    map.put("Current_Term_Indicator", elem.getString("Current_Term_Indicator"));
                    listOfSchoolTerm.add(map);
                }
                setSchoolTermSpinner();
            } catch (Exception e) {
                Utils.showToast(getActivity(), getString(R.string.fail_term));
            }
            getClassRoomList();
        } else {
            internetError();
        }
    }

    /**
     * Renders the given rows and makes them the current copy set. Each row stores its index as a
     * tag, and the click handlers read that index back from the list passed in here. Because this
     * parameter shadows the field, a filtered list passed in is the one that clicks resolve
     * against.
     */
    private void setData(final List<HashMap<String, String>> listofData) {
        listOfCopyData = new ArrayList<>(listofData);
        // The rebuilt checkboxes all start unchecked, so any earlier delete selection is cleared
        // to match.
        listDelete.clear();
        if (listofData.size() > 0) {
            view.findViewById(R.id.btnexport).setVisibility(View.VISIBLE);
            listOfExport = new ArrayList<>(listofData);
        } else {
            view.findViewById(R.id.btnexport).setVisibility(View.GONE);
        }
        llItems.removeAllViews();
        getActivity().getLayoutInflater();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listofData.size(); i++) {
            final HashMap<String, String> map = listofData.get(i);
            View convertView = inflater.inflate(R.layout.rowclassscheduletimereview, llItems, false);
            convertView.setTag(i);

            TextView tvCourse = (TextView) convertView.findViewById(R.id.tvcourse);
            TextView tvClassPeriod = (TextView) convertView.findViewById(R.id.tvclassperiod);
            TextView tvTime = (TextView) convertView.findViewById(R.id.tvtime);
            TextView tvDay = (TextView) convertView.findViewById(R.id.tvday);
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.chkselect);
            TextView tvComment = (TextView) convertView.findViewById(R.id.tvcomment);
            TextView tvTeacher = (TextView) convertView.findViewById(R.id.tvteacher);
            tvCourse.setText(getTextDesk(map.get("Course_Name")));
            tvClassPeriod.setText("Period: " + getTextDesk(map.get("Classroom_Period")));
            tvTime.setText(getText(map.get("Start_Time")) + " - " + getText(map.get("End_Time")));
            tvComment.setText(getTextDesk(map.get("Scheduled_Detail")));
            tvTeacher.setText(getTextDesk(map.get("Teacher_Name")));
            tvDay.setText(getTextDesk(map.get("Week_Day")));

            // Toggles this row's schedule id in listDelete. The contains check stops duplicates
            // when the box is checked again, and remove takes out the single matching entry.
            checkBox.setOnClickListener(v -> {
                int int_position = (int) convertView.getTag();
                HashMap<String, String> obj = listofData.get(int_position);
                if (checkBox.isChecked()) {
                    if (!listDelete.contains(obj.get("Classroom_Schedule_Identifier"))) {
                        listDelete.add(obj.get("Classroom_Schedule_Identifier"));
                    }
                } else {
                    listDelete.remove(obj.get("Classroom_Schedule_Identifier"));
                }
            });

            // Opens the edit screen for this row. The term and classroom positions are the list
            // index plus one. For example, the third term (index 2) gives termPosition 3, the same
            // offset as weekPosition, which is an index into the full weekdays array.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pref.getPERMISSION_UPDATECLASSROOMSCHEDULE()) {
                        if (listTerm.contains(spSchoolTerm.getText().toString())) {
                            int int_position = (int) convertView.getTag();
                            HashMap<String, String> obj = listofData.get(int_position);

                            String[] week = getResources().getStringArray(R.array.weekdays);
                            UpdateClassScheduleTimeTableFragment fragment = new UpdateClassScheduleTimeTableFragment();
                            fragment.hashMap = obj;
                            fragment.termPosition = listTerm.indexOf(spSchoolTerm.getText().toString()) + 1;
                            for (int j = 0; j < week.length; j++) {
                                if (week[j].equalsIgnoreCase(obj.get("Week_Day"))) {
                                    fragment.weekPosition = j;
                                    break;
                                }
                            }
                            // indexOf returns -1 when the row's classroom is no longer in the
                            // dropdown, so classPosition becomes 0 in that case.
                            fragment.classPosition = listClassroom.indexOf(obj.get("Classroom_Name")) + 1;
                            mCommitCallback.onFragmentCommit(fragment, true);
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.select_school_term));
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                }
            });
            llItems.addView(convertView);
        }
    }

    /*---method for delete alert---*/
    private void deleteDialog() {
        final Dialog dialog = new Dialog(getActivity());
        LayoutInflater minflater = LayoutInflater.from(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View minflatview = minflater.inflate(R.layout.user_warning_prompt, llItems, false);
        dialog.setContentView(minflatview);
        TextView tvmsg = (TextView) minflatview.findViewById(R.id.tvmsg);
        Button btnneg = (Button) minflatview.findViewById(R.id.btnneg);
        Button btnpos = (Button) minflatview.findViewById(R.id.btnpos);
        Button btnheader = (Button) minflatview.findViewById(R.id.btnheader);
        btnheader.setText("Note");
        tvmsg.setText("You are about to delete the selected classroom schedule(s).\nAre you sure you want to delete these records?");
        btnpos.setText(getString(R.string.yes));
        btnneg.setText(getString(R.string.no));
        btnpos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteItems();
            }
        });
        btnneg.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /*---call api for delete data---*/
    private void deleteItems() {
        // Each selected id is sent as an integer. A non-numeric id throws NumberFormatException,
        // which the catch below absorbs, so no request is sent. For example, ids "3" and "5" give
        // the body {"Classroom_Schedule_Identifier":[3,5]}.
        try {
            JSONArray jsonArray = new JSONArray();
            for (String key : listDelete) {
                jsonArray.put(Integer.valueOf(key));
            }
            JSONObject param = new JSONObject();
            param.put("Classroom_Schedule_Identifier", jsonArray);
            Map<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "classroom/schedule?" + userActivityLogUrl(pref.getUserId(), "Classroom_Management", "Delete Class Schedule"));
            params.put("body", param.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.DELETE,
                    params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String output) {
                    // The list is re-queried after a delete with the same filters. The refresh
                    // re-renders the rows through setData, which also empties listDelete.
                    displaySuccessAlert(output);
                    changeCall();
                }

                @Override
                public void onFailed(String message) {
                    displayErrorAlert(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts by trimmed, lower-cased name so case and surrounding spaces do not affect the order,
     * then rebuilds the name and id lists from that one order to keep their indexes aligned.
     */
    private void setSpClassRoom() {
        Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
            @Override
            public int compare(ClassRoom t1, ClassRoom t2) {
                return t1.getClassroom_Name().toLowerCase().trim().compareTo(t2.getClassroom_Name().toLowerCase().trim());
            }
        });
        listClassroom.clear();
        listClassroomIDs.clear();
        for (ClassRoom data : listofClassRoom) {
            listClassroom.add(data.getClassroom_Name());
            listClassroomIDs.add(data.getClassroom_identifier());
        }
        spClassroom.setAdapter(spinnerAdap2(listClassroom));
    }

    /*---school term spinner setting---*/
    private void setSchoolTermSpinner() {
        listTerm.clear();
        for (HashMap<String, String> title : listOfSchoolTerm) {
            listTerm.add(title.get("Term_Name"));
        }
        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
        // Picking a term from the dropdown re-filters classrooms immediately. Typing a term name
        // without picking it changes nothing until Submit.
        spSchoolTerm.setOnItemClickListener((adapterView, view, i, l) -> {
            if (listTerm.contains(spSchoolTerm.getText().toString())) {
                setClassTermFilter();
            }
        });
    }

    /*---set classroom filter base on the term---*/
    private void setClassTermFilter() {
        int position = listTerm.indexOf(spSchoolTerm.getText().toString());
        List<String> list = SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(position).get("School_Term_Identifier"));
        if (list != null) {
            masterlistofClassRoom = new ArrayList<>(ClassRoom.filterClassRoomTerm(list));
            // The typed classroom is cleared only when the term maps to at least one classroom. An
            // empty mapping keeps the old text.
            if (list.size() > 0) {
                spClassroom.setText("");
            }
        } else {
            masterlistofClassRoom = new ArrayList<>(masterlistofClassTerm);
        }

        String branchname = spBranch.getText().toString();
        if (listBranch.contains(branchname)) {
            listofClassRoom = ClassRoom.filterBranchById(masterlistofClassRoom,
                    listOfBranch.get(listBranch.indexOf(branchname)).get("Branch_Identifier"));
        } else {
            listofClassRoom = new ArrayList<>(masterlistofClassRoom);
        }
        setSpClassRoom();
    }

    /*---get all teacher---*/
    private void getTeacher() {
        listOfTeacher.clear();
        masterlistOfTeacher.clear();
        try {
            JSONArray jsonArray = new JSONArray(pref.getTeacherCache());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Frist_Name", object.getString("Frist_Name"));
                    map.put("Last_Name", object.getString("Last_Name"));
                    map.put("Person_Identifier", object.getString("Person_Identifier"));
                    map.put("Teacher_Identifier", object.getString("Teacher_Identifier"));
                    map.put("Branch_Identifier", object.getString("Branch_Identifier"));
                    map.put("Status", object.getString("Status"));
                    if (!Utils.isFound(map.get("Teacher_Identifier"), masterlistOfTeacher, "Teacher_Identifier")) {
                        masterlistOfTeacher.add(map);
                    }
                }
            }
            if (masterlistOfTeacher.size() > 0) {
                // Narrows the teachers to the loaded branches before the first display, so the
                // master list already excludes teachers of other branches.
                masterlistOfTeacher = SchoolBranch.filterBranch(masterlistOfTeacher);
                listOfTeacher = new ArrayList<>(masterlistOfTeacher);
                setTeacherSpinner();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sorts on Frist_Name with String.compareTo, which is case-sensitive, so upper-case names sort
     * before lower-case ones. The display names are then built in that order, matching
     * listOfTeacher by index.
     */
    private void setTeacherSpinner() {
        Collections.sort(listOfTeacher, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> first, HashMap<String, String> second) {
                return first.get("Frist_Name").compareTo(second.get("Frist_Name"));
            }
        });
        listTeacher.clear();
        for (HashMap<String, String> title : listOfTeacher) {
            String name = title.get("Frist_Name") + " " + title.get("Last_Name");
            listTeacher.add(name);
        }
        spTeacher.setAdapter(spinnerAdap2(listTeacher));

    }

    /**
     * With no branches the selector is hidden. With exactly one branch its name is filled in
     * before the listeners are attached, so that initial text does not trigger the clear handler.
     */
    private void setBranchSpinner() {
        if (listOfBranch == null || listOfBranch.size() == 0) {
            relBranch.setVisibility(View.GONE);
        } else {
            if (listBranch.size() == 1) {
                spBranch.setText(listBranch.get(0));
            }

            spBranch.setAdapter(spinnerAdap2(listBranch));
            spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    String branchname = spBranch.getText().toString();
                    if (listBranch.contains(branchname)) {
                        listofClassRoom = ClassRoom.filterBranchById(masterlistofClassRoom,
                                listOfBranch.get(listBranch.indexOf(branchname)).get("Branch_Identifier"));
                        listOfTeacher = SchoolBranch.filterBranchById(masterlistOfTeacher,
                                listOfBranch.get(listBranch.indexOf(branchname)).get("Branch_Identifier"));
                        setSpClassRoom();
                        setTeacherSpinner();
                    }
                }
            });
            spBranch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.toString().trim().length() == 0) {
                        listofClassRoom = new ArrayList<>(masterlistofClassRoom);
                        listOfTeacher = new ArrayList<>(masterlistOfTeacher);
                        setSpClassRoom();
                        setTeacherSpinner();
                    }
                }
            });
        }
    }

    /**
     * Passes the rows rendered by the last setData to the create screen as a Serializable under
     * "listofData". The copy therefore follows any filtering applied when the rows were drawn.
     */
    private void copyData() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("listofData", listOfCopyData);
        CreateClassScheduleTimeTableFragment fragment = CreateClassScheduleTimeTableFragment.newInstance(bundle);
        mCommitCallback.onFragmentCommit(fragment, true);
    }

    /**
     * Filters the loaded rows to one teacher by Teacher_Identifier. Position 0 and an empty row
     * list are ignored, and the display list is replaced only when at least one row matches.
     */
    private void setTeacherData(int position) {
        if (position > 0) {
            if (listofData.size() > 0) {
                List<HashMap<String, String>> list = new ArrayList<>();
                for (int i = 0; i < listofData.size(); i++) {
                    HashMap<String, String> map = listofData.get(i);
                    if (map.get("Teacher_Identifier").equals(listOfTeacher.get(position).get("Teacher_Identifier"))) {
                        list.add(map);
                    }
                }
                if (list.size() > 0) {
                    listOfCopyData.clear();
                    setData(list);
                } else {
                    llItems.removeAllViews();
                    Utils.showToast(getActivity(), getString(R.string.no_schedule));
                }
            }
        }
    }

    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listofData.size() > 0) {
                switch (v.getId()) {
                    case R.id.tvclassperiod:
                        sortStringData("Classroom_Period");
                        break;
                    case R.id.tvcourse:
                        sortStringData("Course_Name");
                        break;
                    case R.id.tvday:
                        sortStringData("Week_Day");
                        break;
                    case R.id.tvendtime:
                        // Times are compared through Utils.sortTime on the getText form of each
                        // value rather than as raw strings.
                        Collections.sort(listofData, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> first, HashMap<String, String> second) {
                                return Utils.sortTime(getText(first.get("End_Time")), getText(second.get("End_Time")), asc_desc);
                            }
                        });
                        break;
                    case R.id.tvstarttime:
                        Collections.sort(listofData, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> first, HashMap<String, String> second) {
                                return Utils.sortTime(getText(first.get("Start_Time")), getText(second.get("Start_Time")), asc_desc);
                            }
                        });
                        break;
                    case R.id.tvteacher:
                        sortStringData("Teacher_Name");
                        break;
                }
                asc_desc = !asc_desc;

                if (listTeacher.contains(spTeacher.getText().toString())) {
                    listOfCopyData.clear();
                    setData(listofData);
                } else {
                    List<HashMap<String, String>> lt = new ArrayList<>();
                    for (int i = 0; i < listofData.size(); i++) {
                        HashMap<String, String> map = listofData.get(i);
                        if (getText(map.get("Teacher_Identifier")).equalsIgnoreCase(listOfTeacher.get(listTeacher.indexOf(spTeacher.getText().toString())).get("Teacher_Identifier"))) {
                            lt.add(map);
                        }
                    }
                    if (lt.size() > 0) {
                        listOfCopyData.clear();
                        setData(lt);
                    }
                }

            }
        }
    };

    /**
     * Sorts the shared listofData field in place through Utils.sortString with the current
     * direction. Callers re-render the rows afterwards, since the sort does not change the views.
     */
    private void sortStringData(final String strField) {
        Collections.sort(listofData, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> t1, HashMap<String, String> t2) {
                return Utils.sortString(t1.get(strField), t2.get(strField), asc_desc);
            }
        });
    }

}
