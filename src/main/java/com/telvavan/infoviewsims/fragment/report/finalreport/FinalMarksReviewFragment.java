/*
 * Loads, shows and edits the final report marks for one school term, classroom and subject.
 * onActivityCreated fills the three dropdowns from JSON caches held in preferences, and for a
 * guided report it also prefills them and fetches at once. callWebService checks the three
 * choices, fetches the line items into listOfMarks as string maps, works out the lock state, and
 * setData draws one row per map. Sorting, delete check boxes, the delete request and the hand-off
 * to the manual update screen all read or change listOfMarks. Each name list stays index-aligned
 * with the object list it was built from, so callWebService can turn a chosen name into an
 * identifier.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinalMarksReviewFragment extends BaseFragment {
    /**
     * Public so that outside code can read or set the three selections; each accepts only text
     * that appears in its matching name list.
     */
    public AutoCompleteTextView spClassroom, spSchoolTerm, spSubject;
    private ImageView imgLockOpen, imgLockClose;
    private String userschoolid;
    private Button btnOkayDelete, btnUpdate;
    private DatabaseHelper dbHelper;
    private UserPreference pref;
    /**
     * Element 0 of each resource array is the prompt text, shown as a toast when that selection is
     * invalid or used as the sole dropdown entry when there is no data.
     */
    private String[] strTerm, strClass, strSubj;
    private LinearLayout llItems;
    private ArrayList<Course> listOfCourse = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * One map per student row, keyed by the server field names plus "isDeleted" and, before the
     * hand-off, "classname"; rows, sorting, delete flags and the update screen all use this list.
     */
    private ArrayList<HashMap<String, String>> listOfMarks = new ArrayList<>();
    /**
     * A copy of ClassRoom.listOfClassRoom taken when this fragment instance is built; term
     * selection restores it when a term has no classroom mapping.
     */
    private ArrayList<ClassRoom> masterlistofClassRoomTerm = new ArrayList<>(ClassRoom.listOfClassRoom);
    /**
     * Parallel name lists: listClassroom[i] names listofClassRoom[i], listTerm[i] names
     * listOfSchoolTerm[i], listCourse[i] names listOfCourse[i]; they are rebuilt together whenever
     * the object lists change.
     */
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listTerm = new ArrayList<>();
    private List<String> listCourse = new ArrayList<>();
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>();
    /**
     * Name of the classroom the current rows were fetched for, so later changes to the classroom
     * field do not relabel rows already loaded.
     */
    private String loadedClassName;
    private boolean reload;
    /**
     * Direction flag passed to the sort helpers; each header click inverts it before sorting.
     */
    private boolean asc_desc = true;
    /**
     * True when any fetched row reports a locked status; it hides delete check boxes and disables
     * the delete and update buttons.
     */
    private boolean isLocked = false;


    /**
     * One listener serves all five column headers, choosing a text or numeric sort by the clicked
     * view id.
     */
    private View.OnClickListener sortListner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With no rows loaded, a header click changes nothing, not even the direction flag.
            if (listOfMarks.size() > 0) {
                // The flag flips before sorting, so the first click after load sorts with false,
                // since the field starts true; the flag is shared, so moving to another header
                // also flips it.
                asc_desc = !asc_desc;
                switch (v.getId()) {
                    case R.id.tvname:
                        sortData("Student_Name");
                        break;

                    case R.id.tvtotalmarks:
                        sortNumber("Calculated_Total_Marks");
                        break;

                    case R.id.tvclasstotal:
                        sortNumber("Calculated_Classroom_Score");
                        break;

                    case R.id.tvexamtotal:
                        sortNumber("Calculated_Examination_Score");
                        break;

                    case R.id.tvgrade:
                        sortData("Calculated_Letter_Grade");
                        break;

                }
                // Rows are redrawn from the re-sorted list, and their position tags are reassigned
                // to match the new order.
                setData();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dbHelper = new DatabaseHelper(getActivity());
        pref = new UserPreference(getActivity());
        userschoolid = pref.getSchoolId();
        // Must run before the guided prefill below, because callWebService only accepts text found
        // in the name lists this call builds.
        getSubjectdetails();

        // Guided mode carries the term, classroom and course names over from the guided report
        // screen, unless the guided toggle is active.
        if (GuidedReport.isGuidedReport && !GuidedReportToggle.isGuidedToggle) {
            spClassroom.setText(GuidedReport.strClassName);
            spSchoolTerm.setText(GuidedReport.strTermName);
            spSubject.setText(GuidedReport.strCourseName);
            setTitle(getString(R.string.finalmarksreview));
            // Fetches only when a course name was supplied; with a blank one the fields are filled
            // but nothing loads.
            if (GuidedReport.strCourseName.trim().length() > 0)
                callWebService();
        }

        // Runs whether or not guided mode applies.
        guideReportToggle();
    }

    /**
     * Expects a GuidedReportToggle child fragment at R.id.guideFrag in this layout and gives it
     * this screen's title.
     */
    private void guideReportToggle() {
        // ** Guided Toggle Display purpose. **//
        GuidedReportToggle guideLeftToggle = (GuidedReportToggle) getChildFragmentManager()
                .findFragmentById(R.id.guideFrag);
        guideLeftToggle.UItitle = getString(R.string.finalmarksreview);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment fields outlive their views while on the back stack, so rows from an earlier
        // view are dropped before the new view is built.
        listOfMarks.clear();

        View rootView = inflater.inflate(R.layout.finalmarksreview, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        Constant.setupUI((RelativeLayout) rootView.findViewById(R.id.hideshowkeyboard), getActivity());

        llItems = (LinearLayout) rootView.findViewById(R.id.llitems);
        spSchoolTerm = (AutoCompleteTextView) rootView.findViewById(R.id.spschoolterm);
        spClassroom = (AutoCompleteTextView) rootView.findViewById(R.id.spclassroom);
        spSubject = (AutoCompleteTextView) rootView.findViewById(R.id.spsubject);
        final ImageView imgTerm = (ImageView) rootView.findViewById(R.id.imgschoolterm);
        final ImageView imgClassroom = (ImageView) rootView.findViewById(R.id.imgclassroom);
        ImageView imgSubject = (ImageView) rootView.findViewById(R.id.imgsubject);
        btnOkayDelete = (Button) rootView.findViewById(R.id.btnok);
        btnUpdate = (Button) rootView.findViewById(R.id.btnupdate);
        imgLockClose = (ImageView) rootView.findViewById(R.id.imglockclose);
        imgLockOpen = (ImageView) rootView.findViewById(R.id.imglockopen);

        // Loaded before the dropdowns are set up, since their first elements serve as prompts and
        // toast messages.
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strClass = getResources().getStringArray(R.array.classroom);
        strSubj = getResources().getStringArray(R.array.selectsubject);

        setDropdownFilter(spSchoolTerm, imgTerm, listTerm);
        setDropdownFilter(spClassroom, imgClassroom, listClassroom);
        setDropdownFilter(spSubject, imgSubject, listCourse);

        // Each header gets the shared sort listener; the ids match the cases in sortListner.
        rootView.findViewById(R.id.tvname).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvclasstotal).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvexamtotal).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvtotalmarks).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvgrade).setOnClickListener(sortListner);

        // Submit either reloads or, when rows are marked for deletion, first asks; the code 0
        // makes "No" discard the marks by reloading.
        rootView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (btnOkayDelete.isEnabled()) {
                    saveChangesDialog("You have selected grade(s) to be deleted. Do you want to DELETE the selected " +
                                    "grade(s)?",
                            "Yes, Delete Grade(s)", "No, Don't Delete Grade(s)", 0);
                }
                else callWebService();
            }
        });

        // The same button acts as the delete button while rows are marked, with code 3, and
        // otherwise leaves the screen by popping the back stack.
        btnOkayDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (btnOkayDelete.isEnabled()) {
                    saveChangesDialog("You are about to DELETE the selected grade(s). Are you sure you want to delete " +
                                    "the selected grade(s)?",
                            "Yes, Delete Grade(s)", "No, Don't Delete Grade(s)", 3);
                } else {
                    // Returns to the previous fragment without any request.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        // Opens the manual update screen; if deletions are pending, it first asks, and with code 1
        // "No" opens the update screen anyway.
        btnUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (btnOkayDelete.isEnabled()) {
                    saveChangesDialog("You have selected grade(s) to be deleted. Do you want to DELETE the selected " +
                                    "grade(s)?",
                            "Yes, Delete Grade(s)", "No, Don't Delete Grade(s)", 1);
                } else {
                    // Nothing opens when no rows are loaded.
                    if (listOfMarks.size() > 0) {
                        for (HashMap<String, String> map : listOfMarks) {
                            // Each row gets the display name of the classroom the marks were
                            // loaded for.
                            map.put("classname", loadedClassName);

                        }
                        Bundle bundle = new Bundle();
                        // ArrayList and HashMap are Serializable, so the whole row list goes to
                        // the next fragment in its arguments Bundle.
                        bundle.putSerializable("listofmarks", listOfMarks);
                        ManualUpdateFinalMarksEntryFragment fragment = ManualUpdateFinalMarksEntryFragment.newInstance();
                        fragment.setArguments(bundle);
                        // The true flag is passed through to the host's commit callback along with
                        // the new fragment.
                        mCommitCallback.onFragmentCommit(fragment, true);
                    }
                }
            }
        });
        return rootView;
    }


    /**
     * Empties the rows and their views but leaves button states and the lock icon as they are.
     */
    public void clearScreen() {
        listOfMarks.clear();
        llItems.removeAllViews();
    }

    /**
     * Clears the current rows, resets the delete button and lock state, checks the three
     * selections, and on success fetches the line items for that term, classroom and course.
     */
    private void callWebService() {
        llItems.removeAllViews();

        listOfMarks.clear();
        // With the list empty, this disables the delete button and clears
        // MainActivity.hasMadeChanges.
        setDeleteButton();

        isLocked = false;

        // Checks run in the order term, classroom, subject, and only the first failure shows a
        // toast; text typed but not picked from a list fails here.
        if (!listTerm.contains(spSchoolTerm.getText().toString())) {
            Utils.showToast(getActivity(), strTerm[0]);
        } else if (!listClassroom.contains(spClassroom.getText().toString())) {
            Utils.showToast(getActivity(), strClass[0]);
        } else if (!listCourse.contains(spSubject.getText().toString())) {
            Utils.showToast(getActivity(), strSubj[0]);
        } else {
            // Works because the name lists are index-aligned: if "Term 2" sits at index 1 of
            // listTerm, listOfSchoolTerm.get(1) holds its School_Term_Identifier, which parseInt
            // turns into an int.
            final int school_term_id = Integer.parseInt(listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm
                    .getText().toString())).get("School_Term_Identifier"));
            final int classroom_id = Integer.parseInt(listofClassRoom.get(listClassroom.indexOf(spClassroom
                    .getText().toString())).getClassroom_identifier());
            // Kept for the update hand-off, where each row is labelled with this name.
            loadedClassName = listofClassRoom.get(listClassroom.indexOf(spClassroom
                    .getText().toString())).getClassroom_Name();
            final int course_id = listOfCourse.get(listCourse.indexOf(spSubject
                    .getText().toString())).getCourse_Identifier();

            Map<String, String> params = new HashMap<>();
            // The three identifiers go in as query parameters on a GET; the ParseController flag
            // and loading string come along with the request.
            params.put("url", Constant.URL + "student/final_report_line_item?" + "term_id=" + school_term_id + "&course_id="
                    + course_id + "&class_id=" + classroom_id);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String result) {
                            try {
                                // Cleared again in the callback, since rows may have been added
                                // between the request and its reply.
                                listOfMarks.clear();
                                JSONArray jsonArray = new JSONArray(result);
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        HashMap<String, String> map = new HashMap<>();
                                        JSONObject object = jsonArray.getJSONObject(i);


                                        map.put("Student_Final_Report_Line_Item_Identifier", object.getString
                                                ("Student_Final_Report_Line_Item_Identifier"));
                                        map.put("Calculated_Classroom_Score", object.getString
                                                ("Calculated_Classroom_Score"));
                                        map.put("Calculated_Examination_Score", object.getString
                                                ("Calculated_Examination_Score"));
                                        map.put("Calculated_Total_Marks", object.getString("Calculated_Total_Marks"));
                                        map.put("Calculated_Letter_Grade", object.getString("Calculated_Letter_Grade"));
                                        map.put("National_Grade_Score", object.getString("National_Grade_Score"));
                                        map.put("Teacher_Remark", object.getString("Teacher_Remark"));
                                        map.put("Student_Name", object.getString("Student_Name"));
                                        map.put("Teacher_Name", object.getString("Teacher_Name"));
                                        map.put("Student_Identifier", object.getString("Student_Identifier"));
                                        map.put("Student_Effort_Grade", object.getString("Student_Effort_Grade"));
                                        map.put("Additional_Comment", object.getString("Additional_Comment"));
                                        map.put("Report_Lock_Status", object.getString("Report_Lock_Status"));
                                        // The request identifiers are stored as strings in each
                                        // row, so deleteLineItems can parse them back without
                                        // reading the dropdowns again.
                                        map.put("Course_Identifier", course_id + "");
                                        map.put("Classroom_Identifier", classroom_id + "");
                                        map.put("School_Term_Identifier", school_term_id + "");
                                        // Every fetched row starts unmarked; the row check box
                                        // switches this between "true" and "false".
                                        map.put("isDeleted", "false");

                                        listOfMarks.add(map);

                                        // A single locked row locks the whole set.
                                        if (getText(object.getString("Report_Lock_Status")).equalsIgnoreCase("locked")) {
                                            isLocked = true;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Non-array or malformed replies are shown to the user; rows
                                // parsed before the error stay in the list.
                                displayMessage(result);
                            } finally {
                                // Sort rows by student name
                                Collections.sort(listOfMarks, new Comparator<HashMap<String, String>>() {
                                    public int compare(HashMap<String, String> one, HashMap<String, String> other) {
                                        return one.get("Student_Name").toLowerCase().trim().compareTo(other
                                                .get("Student_Name").toLowerCase().trim());
                                    }
                                });

                                // Locked: both action buttons are disabled and the closed-lock
                                // icon shows.
                                if (isLocked) {
                                    btnOkayDelete.setEnabled(false);
                                    btnUpdate.setEnabled(false);
                                    imgLockClose.setVisibility(View.VISIBLE);
                                } else {
                                    // Unlocked: only update is enabled here; the delete button
                                    // stays as setDeleteButton left it in callWebService,
                                    // disabled.
                                    btnUpdate.setEnabled(true);
                                    imgLockClose.setVisibility(View.GONE);
                                }
                                setData();
                            }

                        }

                        @Override
                        public void onFailed(String error) {
                            // A failed request shows the error and leaves the list empty, since it
                            // was cleared before the request.
                            Utils.showToast(getActivity(), error);
                        }
                    });
        }
    }

    /**
     * Rebuilds listCourse from listOfCourse, sorted by name, and sets the subject adapter.
     */
    private void setSpSubject() {

        listCourse.clear();
        // With no courses, the dropdown shows only the prompt; listCourse stays empty, so
        // callWebService always rejects the subject.
        if (listOfCourse == null || listOfCourse.size() == 0) {

            ArrayList<Course> temp = new ArrayList<>();
            Course obj = new Course();
            obj.setCourse_Identifier(0);
            obj.setName("Select Subject");
            temp.add(0, obj);
            List<String> list = new ArrayList<>();
            list.add(0, strSubj[0]);

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout
                    .spinner_item, list);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spSubject.setAdapter(spinnerArrayAdapter);
            return;
        }

        // Sort courses by name
        Collections.sort(listOfCourse, new Comparator<Course>() {
            public int compare(Course one, Course other) {
                return one.getName().toLowerCase().trim().compareTo(other.getName().toLowerCase().trim());
            }
        });

        for (Course object : listOfCourse) {
            listCourse.add(object.getName());
        }
        spSubject.setAdapter(spinnerAdap2(listCourse));

    }


    /**
     * Rebuilds classrooms, courses and terms from JSON cached in preferences, and sets each
     * dropdown after its own parse.
     */
    public void getSubjectdetails() {
        // Everything here needs a network connection even though it reads cached data; without one
        // only internetError is called.
        if (Utils.isNetworkAvailable(getActivity())) {
            listofClassRoom = new ArrayList<>();
            try {
                // The classroom cache uses getString, so a missing key stops the loop, and only
                // the classrooms parsed up to that point are kept.
                JSONArray jsonArray = new JSONArray(pref.getClassroomCache());
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ClassRoom data = new ClassRoom();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        data.setClassroom_Name(jsonObject.getString("Classroom_Name"));
                        data.setClassroom_identifier(jsonObject.getString("Classroom_Identifier"));
                        listofClassRoom.add(data);
                    }
                    // Insert Class Room to SQLite
                    if (pref.getCacheDataAllow()) {
                        dbHelper.insertClassrooms(listofClassRoom);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even after a parse error, so the classroom dropdown always shows what was
                // parsed.
                setSpClassRoom();
            }

            listOfCourse = new ArrayList<>();
            try {
                // Courses use the opt getters, so missing keys give empty strings or 0 instead of
                // stopping the parse.
                JSONArray jsonArray = new JSONArray(pref.getCOURSECACHE());
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Course data = new Course();
                        data.setName(jsonObject.optString("Name"));
                        data.setCourse_Identifier(jsonObject.optInt("Course_Identifier"));
                        data.setCreated_By(jsonObject.optString("Created_By"));
                        data.setCreated_Datetime(jsonObject.optString("Created_Datetime"));
                        data.setUpdated_By(jsonObject.optString("Updated_By"));
                        data.setTeacher_Identifier(jsonObject.optInt("Teacher_Identifier"));
                        data.setSchool_Identifier(jsonObject.optInt("School_Identifier"));
                        listOfCourse.add(data);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                setSpSubject();
            }

            try {
                JSONArray jsonArray = new JSONArray(pref.getTermCache());
                // Cleared only after the term JSON parses as an array, so a bad cache keeps the
                // previous term list.
                listOfSchoolTerm.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("School_Term_Identifier", object.getString("School_Term_Identifier"));
                    map.put("Begin_Date", object.getString("Begin_Date"));
                    map.put("End_Date", object.getString("End_Date"));
                    map.put("Term_Name", object.getString("Term_Name"));
                    map.put("Note_Comment", object.getString("Note_Comment"));
                    map.put("Current_Term_Indicator", object.getString("Current_Term_Indicator"));

                    listOfSchoolTerm.add(map);
                }
                // The term dropdown is set only when every term parsed; any failure shows the
                // fail_term toast instead.
                setSchoolTermSpinner();
            } catch (Exception e) {
                Utils.showToast(getActivity(), getString(R.string.fail_term));
            }
        } else {
            // Leaves all three dropdowns as they were.
            internetError();
        }
    }

    /**
     * Redraws one inflated row per map in listOfMarks, wiring the comment button and delete check
     * box of each row.
     */
    private void setData() {
        llItems.removeAllViews();
        // Views are removed before this return, so an empty list leaves a blank area.
        if (listOfMarks.size() == 0) return;
        LayoutInflater layoutinflater = getActivity().getLayoutInflater();
        layoutinflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < listOfMarks.size(); i++) {
            final int position = i;
            final HashMap<String, String> map = listOfMarks.get(i);
            final View convertView = layoutinflater.inflate(R.layout.rowfinalmarkreview, llItems, false);

            TextView tvstudentname = (TextView) convertView.findViewById(R.id.tvstudentname);
            TextView tvclasstotal = (TextView) convertView.findViewById(R.id.tvclasstotal);
            TextView tvexamtotal = (TextView) convertView.findViewById(R.id.tvexamtotal);
            TextView tvtotalmarks = (TextView) convertView.findViewById(R.id.tvtotalmarks);
            TextView tvgrade = (TextView) convertView.findViewById(R.id.tvgrade);
            TextView tveffort = (TextView) convertView.findViewById(R.id.tveffort);
            Button btncomment = (Button) convertView.findViewById(R.id.btncomment);

            final CheckBox btnDelete = (CheckBox) convertView.findViewById(R.id.chkdelete);

            // Locked rows hide the check box but keep its space, as INVISIBLE rather than GONE.
            if (isLocked) btnDelete.setVisibility(View.INVISIBLE);

            // Restores each check box from the row map, so marks survive a redraw after sorting.
            if (map.get("isDeleted").equalsIgnoreCase("true"))
                btnDelete.setChecked(true);
            else btnDelete.setChecked(false);


            // Shows the row's Teacher_Remark, but only while a valid subject is selected.
            btncomment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!listCourse.contains(spSubject.getText().toString())) {
                        Utils.showToast(getActivity(), strSubj[0]);
                    } else {
                        // Reads the position from the view tag at click time; setTag runs below
                        // before the row is added.
                        int i = (Integer) convertView.getTag();

                        HashMap<String, String> map = listOfMarks.get(i);

                        showComments(map.get("Teacher_Remark"));
                    }
                }
            });

            // Toggling writes "true" or "false" into the row map and recomputes the delete button
            // state.
            btnDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    int i = (Integer) convertView.getTag();

                    HashMap<String, String> map = listOfMarks.get(i);

                    if (btnDelete.isChecked())
                        map.put("isDeleted", "true");
                    else map.put("isDeleted", "false");

                    // The map is the same object already in the list; set puts it back at the same
                    // index.
                    listOfMarks.set(i, map);
                    setDeleteButton();
                }
            });

            tvstudentname.setText(getTextDesk(map.get("Student_Name")));
            tvclasstotal.setText(getTextDesk(map.get("Calculated_Classroom_Score")));
            tvexamtotal.setText(getTextDesk(map.get("Calculated_Examination_Score")));
            tvtotalmarks.setText(getTextDesk(map.get("Calculated_Total_Marks")));

            // Shows the letter grade, or National_Grade_Score when the letter grade is blank after
            // trimming.
            if (getText(map.get("Calculated_Letter_Grade")).trim().length() > 0)
                tvgrade.setText(getTextDesk(map.get("Calculated_Letter_Grade")));
            else tvgrade.setText(getTextDesk(map.get("National_Grade_Score")));

            tveffort.setText(getTextDesk(map.get("Student_Effort_Grade")));

            // The tag ties the row view to its index in listOfMarks for the click handlers.
            convertView.setTag(position);
            llItems.addView(convertView);

        }
    }


    /**
     * Opens a title-less dialog showing the given text as HTML, with a close button.
     */
    private void showComments(String desc) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.commentdialog);
        ((Button) dialog.findViewById(R.id.btnviewmessage)).setText(getString(R.string.message));

        TextView tvdetail = (TextView) dialog.findViewById(R.id.tvcomment);
        // The text is treated as HTML, so tags in the remark are rendered rather than shown.
        tvdetail.setText(Html.fromHtml(getText(desc)));
        // Lets links in the rendered HTML respond to taps.
        tvdetail.setMovementMethod(LinkMovementMethod.getInstance());


        dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Enables the delete button when at least one row is marked, and mirrors the same state into
     * MainActivity.hasMadeChanges.
     */
    private void setDeleteButton() {
        boolean isDelete = false;
        for (HashMap<String, String> map : listOfMarks) {
            if (map.get("isDeleted").equalsIgnoreCase("true")) {
                isDelete = true;
                break;
            }
        }
        if (isDelete) {
            btnOkayDelete.setEnabled(true);
            MainActivity.hasMadeChanges = true;
        } else {
            btnOkayDelete.setEnabled(false);
            MainActivity.hasMadeChanges = false;
        }
    }

    /**
     * Sends one DELETE request whose JSON body lists the identifiers of every marked row, then
     * reloads on success.
     */
    private void deleteLineItems() {
        final JSONArray jsonArray = new JSONArray();
        try {
            for (HashMap<String, String> map : listOfMarks) {
                // Only rows whose isDeleted is "true" go into the request body.
                if (map.get("isDeleted").equalsIgnoreCase("true")) {
                    JSONObject object = new JSONObject();
                    // Identifiers were stored as strings and go back into the request as JSON
                    // integers.
                    object.put("School_Term_Identifier", Integer.parseInt(map.get("School_Term_Identifier")));
                    object.put("Course_Identifier", Integer.parseInt(map.get("Course_Identifier")));
                    object.put("Classroom_Identifier", Integer.parseInt(map.get("Classroom_Identifier")));
                    object.put("Student_Identifier", Integer.parseInt(map.get("Student_Identifier")));
                    object.put("Student_Final_Report_Line_Item_Identifier",
                            Integer.parseInt(map.get("Student_Final_Report_Line_Item_Identifier")));
                    jsonArray.put(object);
                }
            }

            Map<String, String> params = new HashMap<>();
            // The body carries the array, e.g. one marked row gives
            // [{"School_Term_Identifier":3,...}].
            params.put("url", Constant.URL + "student/report_line_item");
            params.put("body", jsonArray.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, params, true,
                    getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // A JSON object reply with a "message" key shows a fixed success text;
                        // other objects show nothing here.
                        if (json.has("message")) {
                            displayMessage("Report items have been successfully deleted");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A reply that is not a JSON object is shown as is in a success alert.
                        displaySuccessAlert(result);
                    }
                    // The reload clears all marks; hasMadeChanges is then set to false.
                    callWebService();
                    MainActivity.hasMadeChanges = false;
                }
                @Override
                public void onFailed(String error) {
                    // On failure the marks and rows stay, so the user can try again.
                    displayErrorAlert(error);
                }
            });

        } catch (Exception e) {
        }

    }

    /**
     * Rebuilds listClassroom from listofClassRoom, sorted by name, and sets the classroom adapter.
     */
    private void setSpClassRoom() {
        listClassroom.clear();
        // With no classrooms, listClassroom is left empty and the adapter is not replaced, so any
        // classroom selection fails validation.
        if (listofClassRoom == null || listofClassRoom.size() == 0) return;

        // Sort classrooms by name
        Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
            public int compare(ClassRoom one, ClassRoom other) {
                return one.getClassroom_Name().toLowerCase().trim().compareTo(other.getClassroom_Name().toLowerCase().trim());
            }
        });

        for (ClassRoom object : listofClassRoom) {
            listClassroom.add(object.getClassroom_Name());
        }
        // Only this non-empty path sets a new adapter.
        spClassroom.setAdapter(spinnerAdap2(listClassroom));
    }

    /**
     * Builds listTerm from listOfSchoolTerm in its stored order and limits the classroom list to
     * the chosen term when a term is picked.
     */
    private void setSchoolTermSpinner() {
        listTerm.clear();
        // With no terms, a placeholder with identifier "0" goes into listOfSchoolTerm, but
        // listTerm stays empty, so term validation always fails.
        if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0) {
            final HashMap<String, String> map = new HashMap<>();
            map.put("School_Term_Identifier", "0");
            map.put("Begin_Date", "");
            map.put("End_Date", "");
            map.put("Term_Name", "");
            map.put("Note_Comment", "");
            map.put("Current_Term_Indicator", "");

            listOfSchoolTerm.add(0, map);

            List<String> list = new ArrayList<>();
            list.add(0, strTerm[0]);

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout
                    .spinner_item, list);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spSchoolTerm.setAdapter(spinnerArrayAdapter);
            return;
        }

        for (HashMap<String, String> map : listOfSchoolTerm) {
            listTerm.add(map.get("Term_Name"));
        }

        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));

        // Runs when a term is picked from the dropdown; picking filters the classrooms to those
        // mapped to that term.
        spSchoolTerm.setOnItemClickListener((arg0, arg1, arg2, arg3) -> {
            if (listTerm.contains(spSchoolTerm.getText().toString())) {
                int i = listTerm.indexOf(spSchoolTerm.getText().toString());
                // The term identifier string is the lookup key in SchoolTerm.mapOfTermClassroom.
                List<String> list = SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(i).get
                        ("School_Term_Identifier"));
                if (list != null) {
                    // Replaces the classroom list with the filtered set from
                    // ClassRoom.filterClassRoomTerm.
                    listofClassRoom = new ArrayList<>(ClassRoom.filterClassRoomTerm(list));

                    // The classroom text is cleared only when the term maps to at least one entry,
                    // so a classroom typed earlier must be picked again.
                    if (list.size() > 0) {
                        spClassroom.setText("");
                    }
                } else listofClassRoom = new ArrayList<>(masterlistofClassRoomTerm);
                setSpClassRoom();
            }
        });

    }

    /**
     * Sorts rows by the given text field through Utils.sortString, in the direction held by
     * asc_desc.
     */
    private void sortData(final String sortBy) {
        Collections.sort(listOfMarks, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> one, HashMap<String, String> other) {
                return Utils.sortString(one.get(sortBy), other.get(sortBy), asc_desc);
            }
        });
    }

    /**
     * Sorts rows by the given numeric field, turning each value with convertNullToZerp and
     * Double.valueOf before comparing through Utils.sortDouble.
     */
    private void sortNumber(final String sortBy) {
        Collections.sort(listOfMarks, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> one, HashMap<String, String> other) {
                return Utils.sortDouble(Double.valueOf(convertNullToZerp(one.get(sortBy))),
                        Double.valueOf(convertNullToZerp(other.get(sortBy))), asc_desc);
            }
        });
    }


    /**
     * Asks for delete confirmation; "Yes" always deletes the marked rows, and negaFunction picks
     * what "No" does: 0 reloads, 1 opens the update screen, 3 only closes.
     */
    private void saveChangesDialog(String message, String positivebuttonText, String negativebuttonText, final int negaFunction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete Grades");

        // set message
        builder.setMessage(message)

                // set positive button: Yes message
                .setPositiveButton(positivebuttonText,
                        new DialogInterface.OnClickListener() {
                            // Closes the dialog before starting the delete request.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                deleteLineItems();
                            }
                        })

                // set negative button: No message
                .setNegativeButton(negativebuttonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Reloading discards every mark, since fetched rows start
                                // unmarked.
                                if (negaFunction == 0) {
                                    callWebService();
                                } else if (negaFunction == 1) {
                                    // Opens the update screen with the rows still holding their
                                    // "isDeleted" values, after disabling the delete button.
                                    if (listOfMarks.size() > 0) {
                                        btnOkayDelete.setEnabled(false);
                                        for (HashMap<String, String> map : listOfMarks) {
                                            map.put("classname", loadedClassName);

                                        }
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("listofmarks", listOfMarks);
                                        ManualUpdateFinalMarksEntryFragment fragment = ManualUpdateFinalMarksEntryFragment.newInstance();
                                        fragment.setArguments(bundle);
                                        mCommitCallback.onFragmentCommit(fragment, true);
                                    }

                                }
                                // For codes 0 and 1 the pending changes are treated as dropped;
                                // code 3 leaves hasMadeChanges as it was, since the marks stay.
                                if (negaFunction != 3) MainActivity.hasMadeChanges = false;
                                dialog.dismiss();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        reload = true;
    }

}
