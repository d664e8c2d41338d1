/*
 * Lets an administrator choose which school invoice items apply to each student, set per-item
 * discounts and an optional flag, and send the result to the server. Students are loaded in one of
 * four ways: by picking a classroom, by picking a student group, from the find-student dialog, or
 * from household arguments. Each of these goes through getClassInvoiceItems, which fetches the
 * class-scope items, fills studentsData and invoiceItemsDetailPerStudent, and then runs a
 * student-scope fetch that marks what each student already has. display() draws one row of
 * checkboxes per student from those two structures, and the row dialog and the select-all dialog
 * edit the same per-student maps that submitData turns into one PUT request. Group mode is
 * detected each time from the group field's text, and firstEntry, saveDialog and isFindStudent
 * together decide when the unsaved-changes prompt appears and what happens after it.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.StudentSearchDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupStudentInvoiceItems extends BaseFragment {

    private Button btnSubmit;
    private UserPreference pref;
    /**
     * Every classroom from the cache after SchoolBranch.filterBranch. Only getData reassigns it.
     * setClassroomBranch narrows from it and clearing the branch field restores from it, so this
     * list itself is never narrowed.
     */
    private ArrayList<HashMap<String, String>> masterListOfClasses = new ArrayList<HashMap<String, String>>();
    /**
     * Classrooms currently offered in the classroom field. It is kept in the same order as
     * listClassrom, so the position of a picked name gives its Classroom_Identifier.
     */
    private ArrayList<HashMap<String, String>> listOfClasses = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listOfStudents = new ArrayList<HashMap<String, String>>();
    /**
     * Template of the loaded class-scope items, each with ischecked "false" and Optional "0".
     * Every student gets its own copied maps from it, and the select-all dialog lists it as the
     * item page.
     */
    private ArrayList<HashMap<String, String>> listOfClassInvoiceItems = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listOfGroups = new ArrayList<HashMap<String, String>>();
    /**
     * listOfBranch and listBranch are copies of SchoolBranch's lists taken when the fragment is
     * built. setBranch relies on them sharing one order, so the index of a branch name finds its
     * Branch_Identifier.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
    private ArrayList<HashMap<String, String>> listOfHHStudents = new ArrayList<HashMap<String, String>>();
    /**
     * Per-student item state keyed by Student_Identifier, with a separate map copy for each item.
     * A map carries ischecked "true"/"false", Optional "0"/"1" and, once set, Discount (a
     * percentage), Discount_Amount and Discount_Description. The checkboxes, the discount dialog
     * and the select-all dialog write here, and submitData reads only this and studentsData.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> invoiceItemsDetailPerStudent;
    /**
     * Student identifiers and item identifiers ticked in the select-all dialog. Both lists are
     * cleared each time that dialog is opened from the select-all link.
     */
    private List<String> listSelectedStudents = new ArrayList<String>();
    private List<String> listSelectedItems = new ArrayList<String>();
    private List<String> listGroup = new ArrayList<String>();
    private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);
    private List<String> listClassrom = new ArrayList<String>();
    /**
     * Classroom and item identifiers joined with "-", e.g. "12-40". They are recorded only in
     * group mode, so display() can disable items that a student's classroom does not offer.
     */
    private List<String> listOfDistinct = new ArrayList<String>();
    private AutoCompleteTextView spnClassroom, spBranch;
    private LinearLayout llStudents;
    /**
     * Position of the picked name in listClassrom. The save prompt reuses it to load that
     * classroom after Save or Discard.
     */
    private int classroomIndex = 0;
    private RelativeLayout relBranch;
    private TextView tvTap, tvSelectAll;
    /**
     * A non-zero value, set from the find-student result, makes getStudents keep only that
     * student. display() puts it back to 0 after drawing.
     */
    private int studentId = 0;
    /**
     * Students returned by the group request. setStudentGroup turns them into rows once the class
     * items have arrived.
     */
    private JSONArray studentArray;
    /**
     * Students shown as rows, in row order; row views carry their index into this array as their
     * tag. A zero-length array means nothing is loaded, and Submit then refuses to send.
     */
    private HashMap<String, String>[] studentsData;
    private DatabaseHelper dbHelper;
    /**
     * True at start and again after Submit; set to false by a classroom pick or a find-student
     * tap. While it is false and rows are shown, those two actions ask about unsaved changes
     * first.
     */
    boolean firstEntry = true;
    /**
     * Set while the unsaved-changes prompt is driving submitData. An empty submission then stays
     * silent, and a successful one from a classroom pick keeps the freshly loaded screen.
     */
    boolean saveDialog = false;
    private AutoCompleteTextView spGroup;
    private ImageView imgClassroom;
    /**
     * Set by the find-student button so that the save prompt's buttons reopen the search dialog
     * instead of loading a classroom.
     */
    boolean isFindStudent = false;
    /**
     * Comma-separated student identifiers from household arguments. A non-empty value sends
     * loading down the household path.
     */
    private String studentFromHouseHold = "";
    /**
     * Records which page of the select-all dialog is showing, so the select-all box acts on
     * students or on items.
     */
    boolean isStudent = true;

    /**
     * getData and getSchoolGroup read cached JSON from UserPreference, so the classroom and group
     * fields fill without a network call. setBranch only wires listeners that later rebuild the
     * classroom adapter from masterListOfClasses, which getData has filled by then.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.setupstudentinvoiceitems, container, false);
        pref = new UserPreference(getActivity());
        dbHelper = new DatabaseHelper(getActivity());
        setTitle(getString(R.string.student_invoice_items));
        initUI(rootView);
        getData();
        getSchoolGroup();
        setBranch();
        return rootView;
    }

    /**
     * Finds the views, sizes the main layout, and attaches the Submit, select-all and find-student
     * listeners. When the fragment is opened from the household screen, it also starts the load
     * for the passed classroom and students.
     */
    private void initUI(View rootView) {
        imgClassroom = (ImageView) rootView.findViewById(R.id.imgclassroom);
        spnClassroom = (AutoCompleteTextView) rootView.findViewById(R.id.spclassroom);
        spGroup = (AutoCompleteTextView) rootView.findViewById(R.id.spgroup);
        spBranch = (AutoCompleteTextView) rootView.findViewById(R.id.spbranch);
        relBranch = (RelativeLayout) rootView.findViewById(R.id.relbranch);
        llStudents = (LinearLayout) rootView.findViewById(R.id.llstudents);
        tvTap = (TextView) rootView.findViewById(R.id.tvtap);
        tvSelectAll = (TextView) rootView.findViewById(R.id.tvselectall);
        btnSubmit = (Button) rootView.findViewById(R.id.btnsubmit);
        LinearLayout llMain = (LinearLayout) rootView.findViewById(R.id.llmain);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The main layout is made at least as wide as the display, measured in pixels once here.
        llMain.setMinimumWidth(size.x);
        ImageView imgBranch = (ImageView) rootView.findViewById(R.id.imgbranch);
        ImageView imgGroup = (ImageView) rootView.findViewById(R.id.imggroup);
        // listGroup is still empty at this point; setSchoolGroup later refills this same list
        // object rather than replacing it.
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spGroup, imgGroup, listGroup);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resetting firstEntry means the next classroom pick or find-student tap after
                // Submit loads without the unsaved-changes prompt.
                firstEntry = true;
                // studentsData is null before any load and empty after a load that found no
                // students; both cases show the select-one-student message.
                if (studentsData != null && studentsData.length > 0) {
                    submitData();
                } else {
                    displayMessage(getString(R.string.select_onestudent));
                }
            }
        });

        tvSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selections start empty each time the dialog opens, so ticks from an earlier run
                // are never reused.
                listSelectedStudents.clear();
                listSelectedItems.clear();
                selectAllDialog();
            }
        });
        rootView.findViewById(R.id.btnfindstudent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFindStudent is set before the prompt, so the prompt's Save and Discard know to
                // reopen the search dialog afterwards.
                isFindStudent = true;
                if (!firstEntry && studentsData != null && studentsData.length > 0)
                    saveDialog();
                else {
                    // Any dialog already tagged "dialog" is removed in the same transaction, so
                    // only one search dialog is shown. Setting this fragment as target with
                    // request code 1 routes the pick to onActivityResult.
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // Create and show the dialog.
                    DialogFragment newFragment = StudentSearchDialogFragment.newInstance();
                    newFragment.setTargetFragment(SetupStudentInvoiceItems.this, 1);
                    newFragment.show(ft, "dialog");
                }
                // Cleared whichever branch ran, so a later pick or search prompts once rows are
                // loaded.
                firstEntry = false;
            }
        });
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Household arguments carry "classid" and a comma-separated "studentid". Their load
            // starts straight away without any prompt.
            if (bundle.containsKey("fromUI")) {
                if (bundle.getString("fromUI").equalsIgnoreCase("HouseHold")) {
                    String classId = bundle.getString("classid");
                    studentFromHouseHold = bundle.getString("studentid");
                    if (llStudents.getVisibility() == View.VISIBLE)
                        llStudents.removeAllViews();
                    // The hint and the select-all link stay hidden until display() has drawn rows.
                    tvTap.setVisibility(View.INVISIBLE);
                    tvSelectAll.setVisibility(View.GONE);
                    getClassInvoiceItems(classId);
                    // Clearing the arguments stops a later re-creation of the view from starting
                    // the household load again.
                    setArguments(null);
                }
            }
        }
    }

    /**
     * Loads the cached classrooms into the classroom dropdown.
     */
    private void getData() {
        // The lists are cleared and the field emptied so that a repeated call does not append to
        // old entries.
        listOfClasses.clear();
        masterListOfClasses.clear();
        listClassrom.clear();
        spnClassroom.setText("");
        try {
            listOfClasses.clear();
            // A malformed cache ends in the JSONException log and leaves the field without an
            // adapter. An empty array also leaves it empty, with no selection listener attached.
            JSONArray arrClass = new JSONArray(pref.getClassroomCache());
            if (arrClass.length() > 0) {
                for (int i = 0; i < arrClass.length(); i++) {
                    HashMap<String, String> hmapClass = new HashMap<String, String>();
                    JSONObject job = arrClass.getJSONObject(i);
                    hmapClass.put("Classroom_Name", job.getString("Classroom_Name"));
                    hmapClass.put("Classroom_Identifier", job.getString("Classroom_Identifier"));
                    hmapClass.put("Branch_Identifier", job.getString("Branch_Identifier"));
                    masterListOfClasses.add(hmapClass);
                }
                masterListOfClasses = new ArrayList<HashMap<String, String>>(SchoolBranch.filterBranch(masterListOfClasses));
                // listOfClasses starts as a separate copy, so setClassroomBranch can clear it
                // without emptying masterListOfClasses.
                listOfClasses = new ArrayList<HashMap<String, String>>(masterListOfClasses);
                for (HashMap<String, String> hmap : listOfClasses) {
                    listClassrom.add(hmap.get("Classroom_Name"));
                }
                spnClassroom.setAdapter(spinnerAdap2(listClassrom));
                setDropdownFilter(spnClassroom, imgClassroom, listClassrom);
                spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The index is looked up by the field's text in listClassrom, which
                        // matches listOfClasses position by position. If two classrooms share a
                        // name, indexOf returns the first.
                        classroomIndex = listClassrom.indexOf(spnClassroom.getText().toString());
                        // Picking a classroom leaves group and household modes. An empty group
                        // field makes getClassInvoiceItems take the single-classroom path, and an
                        // empty studentFromHouseHold keeps it off the household path.
                        spGroup.setText("");
                        studentFromHouseHold = "";
                        // If rows have been loaded since the last Submit, the prompt first decides
                        // whether to send them; its buttons then load the classroom at
                        // classroomIndex.
                        if (!firstEntry && studentsData != null && studentsData.length > 0)
                            saveDialog();
                        else {
                            if (llStudents.getVisibility() == View.VISIBLE)
                                llStudents.removeAllViews();
                            tvTap.setVisibility(View.INVISIBLE);
                            tvSelectAll.setVisibility(View.GONE);
                            getClassInvoiceItems(listOfClasses.get(classroomIndex).get("Classroom_Identifier"));
                        }
                        firstEntry = false;
                    }
                });
            }
        } catch (JSONException e) {
            Log.e("Setup Classroom Items", e.getMessage());
        }
    }

    /**
     * Shows the branch picker only when SchoolBranch has branches. Picking a branch narrows the
     * classroom list, and clearing the branch text restores every classroom.
     */
    private void setBranch() {
        if (SchoolBranch.listOfBranch.size() > 0) {
            try {
                relBranch.setVisibility(View.VISIBLE);
                spBranch.setAdapter(spinnerAdap2(listBranch));
                // With a single branch, its name is filled in. This happens before the text
                // watcher is attached and does not fire the item-click listener, so the classroom
                // list stays unnarrowed.
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }
                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String selectedBranch = spBranch.getText().toString();
                        // Typed text that is not a branch name is ignored. For a match, the same
                        // index in listOfBranch gives the Branch_Identifier.
                        if (listBranch.contains(selectedBranch)) {
                            setClassroomBranch(listOfBranch.get(listBranch.indexOf(selectedBranch)).get("Branch_Identifier"));
                        }
                    }
                });
                spBranch.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Only an empty or whitespace-only field resets the list; other edits keep
                        // whatever the last branch pick produced. listClassrom is cleared and
                        // refilled in place, so the classroom listener keeps reading the same list
                        // object.
                        if (s.toString().trim().length() == 0) {
                            listOfClasses = new ArrayList<HashMap<String, String>>(masterListOfClasses);
                            listClassrom.clear();
                            for (HashMap<String, String> hMap : listOfClasses) {
                                listClassrom.add(hMap.get("Classroom_Name"));
                            }
                            spnClassroom.setAdapter(spinnerAdap2(listClassrom));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Rebuilds listOfClasses and listClassrom from masterListOfClasses for one branch, comparing
     * identifiers case-insensitively. The two lists are filled in the same order, so
     * classroomIndex still maps a name to its identifier. A branch with no classrooms leaves the
     * classroom dropdown empty.
     */
    private void setClassroomBranch(String branchId) {
        listOfClasses.clear();
        listClassrom.clear();
        for (HashMap<String, String> hMap : masterListOfClasses) {
            if (branchId.equalsIgnoreCase(hMap.get("Branch_Identifier")))
                listOfClasses.add(hMap);
        }
        for (HashMap<String, String> hmap : listOfClasses) {
            listClassrom.add(hmap.get("Classroom_Name"));
        }

        spnClassroom.setAdapter(spinnerAdap2(listClassrom));
    }

    /**
     * Keeps only cached groups whose Group_Type is "Student", in any letter case. An empty cache
     * shows the fail_group toast. A cache holding only other group types shows nothing and leaves
     * the group field without a listener, because setSchoolGroup runs only when at least one group
     * was kept.
     */
    private void getSchoolGroup() {
        listOfGroups.clear();
        try {
            JSONArray arrGroup = new JSONArray(pref.getGroupCache());
            if (arrGroup.length() > 0) {
                for (int i = 0; i < arrGroup.length(); i++) {
                    HashMap<String, String> hmap = new HashMap<String, String>();
                    JSONObject jsonObject = arrGroup.getJSONObject(i);
                    if (jsonObject.getString("Group_Type").equalsIgnoreCase("Student")) {
                        hmap.put("School_Group_Identifier", jsonObject.getString("School_Group_Identifier"));
                        hmap.put("Group_Name", jsonObject.getString("Group_Name"));
                        hmap.put("Group_Type", jsonObject.getString("Group_Type"));
                        hmap.put("Group_Description", jsonObject.getString("Group_Description"));
                        listOfGroups.add(hmap);
                    }
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_group));
            }
            if (listOfGroups.size() > 0)
                setSchoolGroup();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * listGroup is cleared and refilled in place, so it stays the object that initUI gave to
     * setDropdownFilter. It is filled in the same order as listOfGroups so that indexes line up.
     */
    private void setSchoolGroup() {
        listGroup.clear();
        for (HashMap<String, String> hmap : listOfGroups) {
            listGroup.add(hmap.get("Group_Name"));
        }
        spGroup.setAdapter(spinnerAdap2(listGroup));

        spGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedGroup = spGroup.getText().toString();
                // Only a name that is in listGroup starts a load. The classroom text is cleared
                // because the loaders later use the group field's text, not the classroom, to
                // choose group mode.
                if (listGroup.contains(selectedGroup)) {
                    // clear the classroom
                    spnClassroom.setText("");
                    // get students
                    getStudentGroup();
                }
            }
        });

    }

    /**
     * Fetches the group's students, collects their distinct classroom identifiers in first-seen
     * order, and passes them comma-joined to getClassInvoiceItems. For example, students in
     * classrooms 7, 7 and 9 give "7,9". studentArray is kept for setStudentGroup, which builds the
     * rows once the items arrive.
     */
    private void getStudentGroup() {
        // studentArray is nulled and the rows removed up front, so a failed request leaves nothing
        // from the previous load on screen.
        studentArray = null;
        llStudents.removeAllViews();

        final HashMap<String, String> map = new HashMap<String, String>();
        String selectedGroup = spGroup.getText().toString();
        // The index of the group name in listGroup is also the index of its entry in listOfGroups.
        String group_id = listOfGroups.get(listGroup.indexOf(selectedGroup)).get("School_Group_Identifier");
        String url = Constant.URL + "school/groups?group_id=" + group_id + "&class_school_id=" + pref.getSchoolId();
        map.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET,
                map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    StringBuilder classroomIdentifier = new StringBuilder();
                    JSONObject json = new JSONObject(result);
                    studentArray = json.getJSONArray("Students");
                    // stringList serves as the seen-set, so the StringBuilder receives each
                    // identifier once, followed by a comma.
                    List<String> stringList = new ArrayList<>();
                    if (studentArray.length() > 0) {
                        for (int i = 0; i < studentArray.length(); i++) {
                            JSONObject jsonObject = studentArray.getJSONObject(i);
                            if (!stringList.contains(jsonObject.getString("Classroom_Identifier"))) {
                                stringList.add(jsonObject.getString("Classroom_Identifier"));
                                classroomIdentifier.append(jsonObject.getString("Classroom_Identifier")).append(",");
                            }
                        }
                    }
                    if (classroomIdentifier.toString().length() > 0) {
                        // The trailing comma is cut off, so "7,9," becomes "7,9".
                        String classroomIds = classroomIdentifier.toString().substring(0, classroomIdentifier.toString().length() - 1);
                        getClassInvoiceItems(classroomIds);
                    } else
                        displayMessage(getString(R.string.fail_record));
                } catch (Exception e) {
                    // If the response cannot be read as the expected object, its raw text is
                    // passed to displaySuccessAlert.
                    e.printStackTrace();
                    displaySuccessAlert(result);
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /**
     * Every load path goes through here. It first discards the previous load: items, per-student
     * state, rows, studentsData (set to a zero-length array, not null) and the group pairs. It
     * then asks for the class-scope items of one classroom or a comma-joined list, and the
     * response decides which student loader runs next.
     */
    private void getClassInvoiceItems(String classIdentifier) {
        listOfClassInvoiceItems.clear();
        invoiceItemsDetailPerStudent = new HashMap<String, ArrayList<HashMap<String, String>>>();
        llStudents.removeAllViews();
        studentsData = new HashMap[0];
        listOfDistinct.clear();

        HashMap<String, String> map = new HashMap<String, String>();
        // classIdentifier is placed in the query as given, whether it is a single id or a list
        // joined by getStudentGroup.
        String url = Constant.URL + "transaction/school_invoice_items?school_id=" +
                pref.getSchoolId() + "&class_id=" + classIdentifier + "&scope=class";
        map.put("url", url);
        map.put("apiName", "getClassInvoiceItems");

        new ParseController(getActivity(), ParseController.HttpMethod.GET,
                map, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONArray jsonArray;
                            // The raw response is cached under the user id and
                            // "getClassInvoiceItems" before parsing, so even a response that fails
                            // to parse is stored.
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getClassInvoiceItems", result);
                            jsonArray = new JSONArray(result);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jobj = jsonArray.getJSONObject(i);
                                HashMap<String, String> hmapInvoice = new HashMap<String, String>();
                                hmapInvoice.put("School_Invoice_Item_Identifier", jobj.getString("School_Invoice_Item_Identifier"));
                                hmapInvoice.put("School_Invoice_Item_Name", jobj.getString("School_Invoice_Item_Name"));
                                hmapInvoice.put("Default_Amount", jobj.getString("Default_Amount"));
                                hmapInvoice.put("Classroom_Identifier", jobj.getString("Classroom_Identifier"));
                                // Every item starts unticked and not optional; the student-scope
                                // response later overrides this per student.
                                hmapInvoice.put("ischecked", "false");
                                hmapInvoice.put("Optional", "0");

                                // In group mode, a classroom-item pair is recorded for every row,
                                // repeats included. For example, item 40 offered in classrooms 7
                                // and 9 gives "7-40" and "9-40".
                                String list = jobj.getString("Classroom_Identifier") + "-" + jobj.getString("School_Invoice_Item_Identifier");
                                if (listGroup.contains(spGroup.getText().toString())) {
                                    listOfDistinct.add(list);
                                }
                                // The household path keeps every row because getHouseHoldStudents
                                // picks rows by each student's classroom, and a row dropped for
                                // repeating an item id would be lost to students in that row's
                                // classroom. The other paths keep only the first row per
                                // School_Invoice_Item_Identifier, so each student sees each item
                                // once.
                                if (studentFromHouseHold.trim().length() > 0) {
                                    listOfClassInvoiceItems.add(hmapInvoice);
                                } else {
                                    if (!Utils.isFound(hmapInvoice.get("School_Invoice_Item_Identifier"), listOfClassInvoiceItems, "School_Invoice_Item_Identifier")) {
                                        listOfClassInvoiceItems.add(hmapInvoice);
                                    }
                                }
                            }
                            // Order of modes: a group name in the group field wins, then a
                            // household list, and otherwise the classroom or find-student path
                            // runs. With no items, no students are loaded at all.
                            if (listOfClassInvoiceItems.size() > 0) {
                                if (listGroup.contains(spGroup.getText().toString()))
                                    setStudentGroup(classIdentifier);
                                else {
                                    if (studentFromHouseHold.length() > 0)
                                        getHouseHoldStudents(classIdentifier);
                                    else
                                        getStudents(classIdentifier);
                                }
                            } else {
                                displayMessage("No Class Invoice Items");
                            }

                        } catch (Exception e) {
                            displayMessage("No Class Invoice Items");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                    }
                });
    }

    /**
     * Marks what each loaded student already has. For each student in studentsData, it finds
     * response entries with the same Student_Identifier (case-insensitive). For each item in that
     * entry's Student_Invoice_Lists, it finds the student's map with the same
     * School_Invoice_Item_Identifier, ticks it and copies the discount fields in place. display()
     * runs on an empty response and after any exception, so rows are drawn with whatever was
     * marked before the failure.
     */
    private void getStudentsInvoice(String classIdentifier) {

        HashMap<String, String> map = new HashMap<String, String>();
        String url = Constant.URL + "transaction/school_invoice_items?school_id=" +
                pref.getSchoolId() + "&class_id=" + classIdentifier + "&scope=student";
        map.put("url", url);
        map.put("apiName", "getStudentInvoiceItems");

        new ParseController(getActivity(), ParseController.HttpMethod.GET,
                map, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            // Cached like the class-scope response, under
                            // "getStudentInvoiceItems".
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getStudentInvoiceItems", result);
                            JSONArray jArray = new JSONArray(result);
                            if (jArray.length() > 0) {

                                // The outer loop runs over studentsData, so response entries for
                                // students who are not shown are ignored.
                                for (int i = 0; i < studentsData.length; i++) {
                                    HashMap<String, String> hMap = studentsData[i];
                                    for (int j = 0; j < jArray.length(); j++) {
                                        JSONObject jobj = jArray.getJSONObject(j);
                                        if (hMap.get("Student_Identifier").equalsIgnoreCase(jobj.getString("Student_Identifier"))) {
                                            JSONArray jArr = jobj.getJSONArray("Student_Invoice_Lists");
                                            ArrayList<HashMap<String, String>> arrList = invoiceItemsDetailPerStudent.get(hMap.get("Student_Identifier"));
                                            for (int k = 0; k < jArr.length(); k++) {
                                                JSONObject job = jArr.getJSONObject(k).getJSONObject("School_Invoice_Item_List");
                                                for (int l = 0; l < arrList.size(); l++) {
                                                    HashMap<String, String> hmap = arrList.get(l);
                                                    if (hmap.get("School_Invoice_Item_Identifier").equalsIgnoreCase(job.getString("School_Invoice_Item_Identifier"))) {
                                                        // Item_Discount is stored under "Discount", the key
                                                        // that display and submitData read for a percentage.
                                                        // Item_Discount, Discount_Amount and Optional are
                                                        // copied only when they are not JSON null, so for a
                                                        // null the key stays absent or, for Optional, keeps
                                                        // "0".
                                                        hmap.put("Discount_Description", jArr.getJSONObject(k).getString("Discount_Description"));

                                                        hmap.put("ischecked", "true");
                                                        if (!jArr.getJSONObject(k).isNull("Item_Discount"))
                                                            hmap.put("Discount", jArr.getJSONObject(k).getString("Item_Discount"));
                                                        if (!jArr.getJSONObject(k).isNull("Discount_Amount"))
                                                            hmap.put("Discount_Amount", jArr.getJSONObject(k).getString("Discount_Amount"));
                                                        if (!jArr.getJSONObject(k).isNull("Optional"))
                                                            hmap.put("Optional", jArr.getJSONObject(k).getString("Optional"));
                                                        arrList.set(l, hmap);
                                                    }
                                                }
                                            }
                                            invoiceItemsDetailPerStudent.put(hMap.get("Student_Identifier"), arrList);
                                        }
                                    }
                                }
                                display();
                            } else
                                display();

                        } catch (Exception e) {
                            e.printStackTrace();
                            display();
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                    }
                });

    }

    /**
     * Builds studentsData from the group response in its order and keeps each student's
     * Classroom_Identifier, so display() can check classroom-item pairs. Each student gets copies
     * of all distinct items. Any exception ends the load with no rows and no student-scope
     * request.
     */
    private void setStudentGroup(String classIdentifier) {
        try {

            // studentsData is sized to the whole group response, so every group member gets a row.
            studentsData = new HashMap[studentArray.length()];
            for (int i = 0; i < studentArray.length(); i++) {
                JSONObject studObj = studentArray.getJSONObject(i);
                HashMap<String, String> hmap = new HashMap<String, String>();
                hmap.put("Student_Identifier", studObj.getString("Student_Identifier"));
                hmap.put("Frist_Name", studObj.getString("Frist_Name"));
                hmap.put("Last_Name", studObj.getString("Last_Name"));
                hmap.put("Middle_Name", studObj.getString("Middle_Name"));
                hmap.put("Classroom_Identifier", studObj.getString("Classroom_Identifier"));
                studentsData[i] = hmap;
                ArrayList<HashMap<String, String>> detailArrayList = new ArrayList<HashMap<String, String>>();
                for (HashMap<String, String> tempHmap0 : listOfClassInvoiceItems) {
                    // Each map is copied, so toggling a student's item changes only that student's
                    // copy and leaves the template and other students alone.
                    HashMap<String, String> tempHmap = new HashMap<String, String>(tempHmap0);
                    detailArrayList.add(tempHmap);
                }
                invoiceItemsDetailPerStudent.put(studObj.getString("Student_Identifier"), detailArrayList);

            }
            getStudentsInvoice(classIdentifier);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Splits the comma-separated identifiers, looks each student up with Student.getStudentMap,
     * and copies into that student's list only the items whose Classroom_Identifier matches the
     * student's own (case-insensitive). For example, with "5,8", student 5 in classroom 7 and
     * student 8 in classroom 9, student 5 gets the classroom 7 rows and student 8 the classroom 9
     * rows. listOfHHStudents keeps the order of the identifiers and later becomes studentsData.
     */
    private void getHouseHoldStudents(String classIdentifier) {
        String[] students = studentFromHouseHold.split(",");
        invoiceItemsDetailPerStudent = new HashMap<String, ArrayList<HashMap<String, String>>>();
        listOfHHStudents.clear();
        for (String studId : students) {
            // The looked-up map is copied into a new HashMap before it is stored in
            // listOfHHStudents.
            HashMap<String, String> hmap = new HashMap<>(Student.getStudentMap(studId));
            listOfHHStudents.add(hmap);
            ArrayList<HashMap<String, String>> detailArrayList = new ArrayList<HashMap<String, String>>();
            for (HashMap<String, String> tempHmap0 : listOfClassInvoiceItems) {
                if (getText(hmap.get("Classroom_Identifier")).equalsIgnoreCase(tempHmap0.get("Classroom_Identifier"))) {
                    HashMap<String, String> tempHmap = new HashMap<String, String>(tempHmap0);
                    detailArrayList.add(tempHmap);
                }
            }
            invoiceItemsDetailPerStudent.put(studId, detailArrayList);
        }
        getStudentsInvoiceHouseHold(classIdentifier);
    }

    /**
     * Reads the classroom's students through Student.getStudentClassroom, gives each kept student
     * copies of every item, and then requests the student-scope assignments. With an id from the
     * search dialog, only the student whose Student_Identifier equals that number as text is kept
     * (e.g. 42 matches "42"), in a one-slot studentsData. An empty student list shows fail_record
     * and stops before the second request.
     */
    private void getStudents(String classIdentifier) {
        try {
            JSONArray studArray = new JSONArray(Student.getStudentClassroom(classIdentifier));
            if (studArray.length() > 0) {
                if (studentId > 0) {
                    studentsData = new HashMap[1];
                    for (int i = 0; i < studArray.length(); i++) {
                        JSONObject jObj = studArray.getJSONObject(i);
                        String studentIdentifier = Integer.toString(studentId);
                        if (studentIdentifier.equalsIgnoreCase(jObj.getString("Student_Identifier"))) {
                            HashMap<String, String> hmap = new HashMap<String, String>();
                            hmap.put("Student_Identifier", jObj.getString("Student_Identifier"));
                            hmap.put("Frist_Name", jObj.getString("Frist_Name"));
                            hmap.put("Last_Name", jObj.getString("Last_Name"));
                            hmap.put("Middle_Name", jObj.optString("Middle_Name"));
                            studentsData[0] = hmap;
                            ArrayList<HashMap<String, String>> detailArrayList = new ArrayList<HashMap<String, String>>();
                            for (HashMap<String, String> tempHmap0 : listOfClassInvoiceItems) {
                                HashMap<String, String> tempHmap = new HashMap<String, String>(tempHmap0);
                                detailArrayList.add(tempHmap);
                            }
                            invoiceItemsDetailPerStudent.put(jObj.getString("Student_Identifier"), detailArrayList);
                            // The search stops at the first matching student.
                            break;
                        }
                    }
                } else {
                    // Every student returned for the classroom gets a row, in the order of that
                    // list.
                    studentsData = new HashMap[studArray.length()];
                    for (int i = 0; i < studArray.length(); i++) {
                        JSONObject jObj = studArray.getJSONObject(i);
                        HashMap<String, String> hmap = new HashMap<String, String>();
                        hmap.put("Student_Identifier", jObj.getString("Student_Identifier"));
                        hmap.put("Frist_Name", jObj.getString("Frist_Name"));
                        hmap.put("Last_Name", jObj.getString("Last_Name"));
                        hmap.put("Middle_Name", jObj.getString("Middle_Name"));
                        studentsData[i] = hmap;

                        ArrayList<HashMap<String, String>> detailArrayList = new ArrayList<HashMap<String, String>>();
                        for (HashMap<String, String> tempHmap0 : listOfClassInvoiceItems) {
                            HashMap<String, String> tempHmap = new HashMap<String, String>(tempHmap0);
                            detailArrayList.add(tempHmap);
                        }
                        invoiceItemsDetailPerStudent.put(jObj.getString("Student_Identifier"), detailArrayList);
                    }
                }
                getStudentsInvoice(classIdentifier);
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the student-scope list for the household's classrooms. Unlike getStudentsInvoice,
     * the response is not cached here. For each kept student, the matching item maps are ticked
     * and updated in place with name, account type, description, group tag and the discount
     * fields. A kept student with no list in invoiceItemsDetailPerStudent has its items left
     * alone.
     */
    private void getStudentsInvoiceHouseHold(String classIdentifier) {

        HashMap<String, String> map = new HashMap<String, String>();
        String url = Constant.URL + "transaction/school_invoice_items?school_id=" +
                pref.getSchoolId() + "&class_id=" + classIdentifier + "&scope=student";
        map.put("url", url);

        new ParseController(getActivity(), ParseController.HttpMethod.GET,
                map, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONArray studArray = new JSONArray(result);
                            String[] studId = studentFromHouseHold.split(",");
                            ArrayList<HashMap<String, String>> listOfHHStudent = new ArrayList<HashMap<String, String>>();
                            if (studArray.length() > 0) {
                                for (int i = 0; i < studArray.length(); i++) {
                                    JSONObject jObj = studArray.getJSONObject(i);
                                    HashMap<String, String> hmap = new HashMap<String, String>();
                                    hmap.put("Student_Identifier", jObj.getString("Student_Identifier"));
                                    hmap.put("Frist_Name", jObj.getString("First_Name"));
                                    hmap.put("Last_Name", jObj.getString("Last_Name"));
                                    hmap.put("Middle_Name", jObj.getString("Middle_Name"));
                                    hmap.put("Classroom_Identifier", jObj.getString("Classroom_Identifier"));

                                    // Students in the household list get ischecked "true" on their
                                    // own map. While that list is non-empty, any other student is
                                    // skipped by continue.
                                    if (studentFromHouseHold.contains(jObj.getString("Student_Identifier")))
                                        hmap.put("ischecked", "true");
                                    else if (studentFromHouseHold.trim().length() > 0
                                            && !studentFromHouseHold.contains(jObj.getString("Student_Identifier"))) {
                                        continue;
                                    } else {
                                        hmap.put("ischecked", "false");
                                    }
                                    JSONArray studInvArray = jObj.getJSONArray("Student_Invoice_Lists");
                                    ArrayList<HashMap<String, String>> arrList = invoiceItemsDetailPerStudent.get(jObj.getString("Student_Identifier"));

                                    try {
                                        if (arrList != null) {
                                            for (int j = 0; j < studInvArray.length(); j++) {
                                                JSONObject item = studInvArray.getJSONObject(j).getJSONObject("School_Invoice_Item_List");

                                                for (HashMap<String, String> hMap0 : arrList) {
                                                    if (getText(hMap0.get("School_Invoice_Item_Identifier")).equalsIgnoreCase(item.getString("School_Invoice_Item_Identifier"))) {
                                                        hMap0.put("School_Invoice_Item_Identifier", item.getString("School_Invoice_Item_Identifier"));
                                                        hMap0.put("School_Invoice_Item_Name", item.getString("School_Invoice_Item_Name"));
                                                        hMap0.put("GL_Account_Type_Identifier", item.getString("GL_Account_Type_Identifier"));
                                                        hMap0.put("School_Invoice_Item_Description", item.getString("School_Invoice_Item_Description"));
                                                        hMap0.put("Group_Tag", item.getString("Group_Tag"));
                                                        hMap0.put("Discount_Description", studInvArray.getJSONObject(j).getString("Discount_Description"));
                                                        hMap0.put("ischecked", "true");
                                                        if (!studInvArray.getJSONObject(j).isNull("Item_Discount"))
                                                            hMap0.put("Discount", studInvArray.getJSONObject(j).getString("Item_Discount"));
                                                        if (!studInvArray.getJSONObject(j).isNull("Discount_Amount"))
                                                            hMap0.put("Discount_Amount", studInvArray.getJSONObject(j).getString("Discount_Amount"));
                                                        if (!studInvArray.getJSONObject(j).isNull("Optional"))
                                                            hMap0.put("Optional", studInvArray.getJSONObject(j).getString("Optional"));
                                                    }
                                                }
                                            }
                                        }
                                        listOfHHStudent.add(hmap);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        displayMessage("No student setup for this class");
                                        return;
                                    }
                                    invoiceItemsDetailPerStudent.put(jObj.getString("Student_Identifier"), arrList);
                                }
                                // studentsData is sized from listOfHHStudents, filled by
                                // getHouseHoldStudents, so the rows follow the household
                                // identifiers rather than the response order.
                                studentsData = new HashMap[listOfHHStudents.size()];
                                for (int i = 0; i < listOfHHStudents.size(); i++) {
                                    studentsData[i] = listOfHHStudents.get(i);
                                }
                                display();
                            } else {
                                displayMessage("No student setup for this class");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            displayMessage("No student setup for this class");
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                    }
                });

    }

    /**
     * Redraws every row from studentsData and invoiceItemsDetailPerStudent, so calling it again
     * after any state change shows the current state. Each row has the student's name followed by
     * one checkbox per item, all with weight 1, and tapping a row opens that student's discount
     * dialog. After drawing, it shows the hint and the select-all link and resets studentId and
     * isFindStudent, so the next load is not limited to one student.
     */
    private void display() {
        llStudents.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // weightSum is the item count plus one for the name. For example, 3 items give 4, so each
        // cell takes a quarter of the row. A student with no entry keeps the previous value, which
        // starts at 2.
        int weightSum = 2;
        LinearLayout.LayoutParams paramLname = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        paramLname.gravity = Gravity.CENTER_VERTICAL;
        for (int i = 0; i < studentsData.length; i++) {
            final HashMap<String, String> hmap = studentsData[i];
            if (invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")) != null)
                weightSum = invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).size() + 1;
            View rowView = inflater.inflate(R.layout.rowsetupemployeeadditiondeduction, llStudents, false);
            // The row's tag is its index in studentsData.
            rowView.setTag(i);
            LinearLayout llayout = (LinearLayout) rowView.findViewById(R.id.llayout);
            llayout.setWeightSum(weightSum);
            llayout.setTag("linear" + i);
            final String name = hmap.get("Frist_Name") + " " + getText(hmap.get("Middle_Name")) + " " + hmap.get("Last_Name");

            TextView tv = new TextView(getActivity());
            tv.setText(name);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(getResources().getColor(R.color.black));
            llayout.addView(tv, paramLname);
            String classroom = hmap.get("Classroom_Identifier");
            for (int j = 0; j < invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).size(); j++) {
                final CheckBox chkbox = new CheckBox(getActivity());
                chkbox.setGravity(Gravity.CENTER);
                // The tag "chk" + j lets the click listener recover j with substring(3). For
                // example, "chk12" gives 12, the index into the student's item list.
                chkbox.setTag("chk" + j);
                chkbox.setText(invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(j).get("School_Invoice_Item_Name"));
                String id = classroom + "-" + invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(j).get("School_Invoice_Item_Identifier");
                // In group mode, an item whose pair with the student's classroom is not in
                // listOfDistinct gets a disabled checkbox, so the student cannot tick an item
                // their classroom does not offer. The checked state is still set from ischecked
                // just below.
                if (listGroup.contains(spGroup.getText().toString())) {
                    if (!listOfDistinct.contains(id)) {
                        chkbox.setEnabled(false);
                        chkbox.setChecked(false);
                    }
                }
                if (invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(j).get("ischecked").equalsIgnoreCase("true")) {
                    chkbox.setChecked(true);
                } else {
                    chkbox.setChecked(false);
                }
                llayout.addView(chkbox, paramLname);
                // Ticking only flips ischecked in the student's map; discount fields are left
                // untouched and stay in the map.
                chkbox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int studPos = (int) rowView.getTag();
                        String s = (String) chkbox.getTag();
                        String tag = s.substring(3, s.length());
                        if (chkbox.isChecked()) {
                            invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(Integer.parseInt(tag)).put("ischecked", "true");
                        } else {
                            invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(Integer.parseInt(tag)).put("ischecked", "false");
                        }
                    }
                });
            }
            // The dialog lists only the items ticked at the moment it opens. Unticked items keep
            // their discount fields in the map but are not shown.
            rowView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.setupstudentinvoiceitemdialog);
                    dialog.setTitle(name);
                    final LinearLayout llayout = (LinearLayout) dialog.findViewById(R.id.llinvoiceitems);
                    TextView tvSelectItem = (TextView) dialog.findViewById(R.id.tvselectitem);
                    Button btnOk = (Button) dialog.findViewById(R.id.btnok);
                    dialog.setCanceledOnTouchOutside(false);
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    // j counts the item rows shown. With none, the list is hidden and the
                    // select-item hint is shown instead.
                    int j = 0;
                    for (int i = 0; i < invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).size(); i++) {
                        if (invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(i).get("ischecked").equalsIgnoreCase("true")) {
                            j++;
                            View rowView = inflater.inflate(R.layout.rowsetupstudentinvoiceitems, llayout, false);
                            // Dialog rows are tagged "dia" + i, where i is the index in the
                            // student's item list, so substring(3) on the tag gives back the map
                            // each listener edits.
                            rowView.setTag("dia" + i);
                            TextView tvItemName = (TextView) rowView.findViewById(R.id.itemname);
                            EditText edtDiscount = (EditText) rowView.findViewById(R.id.itemdiscount);
                            EditText edtDiscountDesc = (EditText) rowView.findViewById(R.id.edtdiscountdesc);
                            CheckBox chkOptional = (CheckBox) rowView.findViewById(R.id.chkoptional);
                            RadioButton rbPercentage = (RadioButton) rowView.findViewById(R.id.rbpercentage);
                            RadioButton rbAmount = (RadioButton) rowView.findViewById(R.id.rbamount);
                            tvItemName.setText(invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(i).get("School_Invoice_Item_Name"));
                            if (invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(i).get("Optional").equalsIgnoreCase("1"))
                                chkOptional.setChecked(true);
                            else
                                chkOptional.setChecked(false);
                            // These setText calls run before the watchers are attached, so filling
                            // the dialog does not write back into the map. A percentage is shown
                            // with at least two integer digits (5 becomes "05.00") and an amount
                            // with at least one (5 becomes "5.00"). Both formats use US symbols,
                            // so the separator is always a dot. If both keys exist, the amount is
                            // applied second and wins.
                            if (invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(i).containsKey("Discount")) {
                                edtDiscount.setText((new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US))).format(Double.parseDouble(invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(i).get("Discount"))));
                                rbPercentage.setChecked(true);
                                rbAmount.setChecked(false);
                            }
                            if (invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(i).containsKey("Discount_Amount")) {
                                edtDiscount.setText((new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US))).format(Double.parseDouble(invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(i).get("Discount_Amount"))));
                                rbPercentage.setChecked(false);
                                rbAmount.setChecked(true);
                            }
                            edtDiscountDesc.setText(getText(invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(i).get("Discount_Description")));
                            // The optional flag is stored as "1" or "0", the only values that
                            // submitData compares against.
                            chkOptional.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String s = (String) rowView.getTag();
                                    String tag = s.substring(3, s.length());
                                    if (chkOptional.isChecked())
                                        invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(Integer.parseInt(tag)).put("Optional", "1");
                                    else
                                        invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(Integer.parseInt(tag)).put("Optional", "0");
                                }
                            });
                            edtDiscountDesc.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count,
                                                              int after) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Every keystroke stores the full description text in the map.
                                    String tag = (String) rowView.getTag();
                                    tag = tag.substring(3);
                                    invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(Integer.parseInt(tag)).put("Discount_Description", s.toString());
                                }
                            });
                            edtDiscount.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count,
                                                              int after) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Non-empty text that forms a number is stored as a double
                                    // string under the key of the selected type, e.g. "10" becomes
                                    // "10.0". Emptying the field unchecks both types but keeps the
                                    // stored value.
                                    if (s.toString().length() > 0) {
                                        String tag = (String) rowView.getTag();
                                        tag = tag.substring(3, tag.length());
                                        try {
                                            if (rbAmount.isChecked())
                                                invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(Integer.parseInt(tag)).put("Discount_Amount", Double.toString(Double.parseDouble(s.toString())));
                                            else
                                                invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(Integer.parseInt(tag)).put("Discount", Double.toString(Double.parseDouble(s.toString())));
                                        } catch (NumberFormatException e) {
                                            // Partial input such as "." or "-" is not stored until it forms a number.
                                        }
                                    } else {
                                        rbAmount.setChecked(false);
                                        rbPercentage.setChecked(false);
                                    }
                                }
                            });
                            // Choosing a type moves the current field value to that key and
                            // removes the other, so only one kind of discount remains for
                            // submitData. For example, the field "10" with Amount chosen stores
                            // Discount_Amount "10.0" and drops Discount. With an empty field,
                            // neither key changes.
                            rbAmount.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (rbAmount.isChecked()) {
                                        String s = (String) rowView.getTag();
                                        String tag = s.substring(3, s.length());
                                        String value = edtDiscount.getText().toString();
                                        if (getText(value).trim().length() > 0) {
                                            invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(Integer.parseInt(tag)).put("Discount_Amount", Double.toString(Double.parseDouble(value)));
                                            invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(Integer.parseInt(tag)).remove("Discount");
                                        }
                                    }
                                }
                            });
                            rbPercentage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (rbPercentage.isChecked()) {
                                        String s = (String) rowView.getTag();
                                        String tag = s.substring(3, s.length());
                                        String value = edtDiscount.getText().toString();
                                        if (getText(value).trim().length() > 0) {
                                            invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(Integer.parseInt(tag)).put("Discount", Double.toString(Double.parseDouble(value)));
                                            invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier")).get(Integer.parseInt(tag)).remove("Discount_Amount");
                                        }
                                    }
                                }
                            });
                            llayout.addView(rowView);
                        }
                    }
                    if (j == 0) {
                        llayout.setVisibility(View.GONE);
                        tvSelectItem.setVisibility(View.VISIBLE);
                    }
                    // Edits are written to the maps as they happen, so OK only checks and does not
                    // save. It closes the dialog only if every row with discount text has a type
                    // chosen. The first row without a type names its item in a toast and keeps the
                    // dialog open, while rows with an empty field pass.
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean isDiscountType = true;
                            String itemName = "";
                            for (int i = 0; i < llayout.getChildCount(); i++) {
                                View vwRow = llayout.getChildAt(i);
                                TextView tvItemName = (TextView) vwRow.findViewById(R.id.itemname);
                                EditText edtDiscount = (EditText) vwRow.findViewById(R.id.itemdiscount);
                                RadioButton rbPercentage = (RadioButton) vwRow.findViewById(R.id.rbpercentage);
                                RadioButton rbAmount = (RadioButton) vwRow.findViewById(R.id.rbamount);
                                if (edtDiscount.getText().toString().trim().length() > 0) {
                                    if (rbAmount.isChecked() || rbPercentage.isChecked()) {

                                    } else {
                                        isDiscountType = false;
                                        itemName = tvItemName.getText().toString();
                                        break;
                                    }
                                } else {

                                }
                                // A failing row breaks out of the loop before this reset, so the
                                // false value survives only for that row.
                                isDiscountType = true;
                            }
                            if (isDiscountType)
                                dialog.dismiss();
                            else
                                Utils.showToast(getActivity(), "Check discount type for " + itemName);
                        }
                    });
                    dialog.show();
                }
            });
            llStudents.addView(rowView);
        }
        tvTap.setVisibility(View.VISIBLE);
        tvSelectAll.setVisibility(View.VISIBLE);
        studentId = 0;
        isFindStudent = false;
    }

    /**
     * Two-page dialog sharing one container. Next and back swap between the student page and the
     * item page, isStudent records which page is up, and the select-all box acts on that page's
     * selection list. Done applies the picks through setSelectedStudentItems and closes the
     * dialog.
     */
    private void selectAllDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.studentinvoiceitemselectalldialog);
        final LinearLayout llayout = (LinearLayout) dialog.findViewById(R.id.llayout);
        final TextView tvHeader = (TextView) dialog.findViewById(R.id.tvheader1);
        final CheckBox chkSelectAll = (CheckBox) dialog.findViewById(R.id.chkselectall);
        ImageView imgNext = (ImageView) dialog.findViewById(R.id.imgnext);
        ImageView imgBack = (ImageView) dialog.findViewById(R.id.imgback);
        Button btnOk = (Button) dialog.findViewById(R.id.btndone);
        displayStudentDialog(llayout);
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedStudentItems();
                dialog.dismiss();
            }
        });
        imgNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tvHeader.setText(getString(R.string.select_invoice_item));
                isStudent = false;
                displayItemListDialog(llayout);
                // The select-all box shows whether the selection count equals the page's total.
                // For example, 3 of 4 items selected leaves it unticked.
                if (listSelectedItems.size() != listOfClassInvoiceItems.size())
                    chkSelectAll.setChecked(false);
                else
                    chkSelectAll.setChecked(true);
            }
        });
        imgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tvHeader.setText(getString(R.string.selectstudent));
                isStudent = true;
                displayStudentDialog(llayout);
                if (listSelectedStudents.size() != studentsData.length)
                    chkSelectAll.setChecked(false);
                else
                    chkSelectAll.setChecked(true);
            }
        });
        chkSelectAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all first clears the page's list and then, if ticked, adds every
                // identifier, so unticking it empties the selection. The page is then redrawn to
                // show the result.
                if (isStudent) {
                    listSelectedStudents.clear();
                    if (chkSelectAll.isChecked()) {
                        for (HashMap<String, String> hmap : studentsData) {
                            listSelectedStudents.add(hmap.get("Student_Identifier"));
                        }
                    }
                    displayStudentDialog(llayout);
                } else {
                    listSelectedItems.clear();
                    if (chkSelectAll.isChecked()) {
                        for (HashMap<String, String> hmap : listOfClassInvoiceItems) {
                            listSelectedItems.add(hmap.get("School_Invoice_Item_Identifier"));
                        }
                    }
                    displayItemListDialog(llayout);
                }
            }
        });
        dialog.show();
    }

    /**
     * Rows are rebuilt from scratch on each call and ticked from listSelectedStudents.
     * CheckedTextView does not toggle itself on click, so the listener flips it and adds or
     * removes the identifier; the contains check keeps each identifier in the list only once.
     */
    private void displayStudentDialog(final LinearLayout llayout) {
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < studentsData.length; i++) {
            View vw = inflater.inflate(R.layout.row_checked_textview, llayout, false);
            vw.setTag(i);
            HashMap<String, String> hMap = studentsData[i];
            final CheckedTextView chkStudent = (CheckedTextView) vw.findViewById(R.id.chktext);
            chkStudent.setText(hMap.get("Frist_Name") + " " + getText(hMap.get("Middle_Name")) + " " + hMap.get("Last_Name"));
            if (listSelectedStudents.contains(hMap.get("Student_Identifier")))
                chkStudent.setChecked(true);
            chkStudent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (int) vw.getTag();
                    HashMap<String, String> hMap = studentsData[tag];
                    if (chkStudent.isChecked()) {
                        chkStudent.setChecked(false);
                        listSelectedStudents.remove(hMap.get("Student_Identifier"));
                    } else {
                        chkStudent.setChecked(true);
                        if (!listSelectedStudents.contains(hMap.get("Student_Identifier")))
                            listSelectedStudents.add(hMap.get("Student_Identifier"));
                    }
                }
            });
            llayout.addView(vw);
        }
    }

    /**
     * Builds the item page from listOfClassInvoiceItems, ticking identifiers found in
     * listSelectedItems. The row tag is the item's index in that list, used on click to add or
     * remove its identifier without duplicates.
     */
    private void displayItemListDialog(final LinearLayout llayout) {
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfClassInvoiceItems.size(); i++) {
            View vw = inflater.inflate(R.layout.row_checked_textview, llayout, false);
            vw.setTag(i);
            HashMap<String, String> hMap = listOfClassInvoiceItems.get(i);
            final CheckedTextView chkItem = (CheckedTextView) vw.findViewById(R.id.chktext);
            chkItem.setText(hMap.get("School_Invoice_Item_Name"));
            if (listSelectedItems.contains(hMap.get("School_Invoice_Item_Identifier")))
                chkItem.setChecked(true);
            chkItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (int) vw.getTag();
                    HashMap<String, String> hMap = listOfClassInvoiceItems.get(tag);
                    if (chkItem.isChecked()) {
                        chkItem.setChecked(false);
                        listSelectedItems.remove(hMap.get("School_Invoice_Item_Identifier"));
                    } else {
                        chkItem.setChecked(true);
                        if (!listSelectedItems.contains(hMap.get("School_Invoice_Item_Identifier")))
                            listSelectedItems.add(hMap.get("School_Invoice_Item_Identifier"));
                    }
                }
            });
            llayout.addView(vw);
        }
    }

    /**
     * For each picked student, ticks each of their items whose identifier was picked. It only ever
     * sets ischecked to "true", so items ticked earlier stay ticked and nothing is unticked. For
     * example, picking students A and B with item 40 ticks item 40 for both. Picked students
     * without an entry are skipped, and display() then redraws every row.
     */
    private void setSelectedStudentItems() {
        for (String studentIdentifier : listSelectedStudents) {
            ArrayList<HashMap<String, String>> arrList = invoiceItemsDetailPerStudent.get(studentIdentifier);
            if (arrList != null) {
                for (int i = 0; i < arrList.size(); i++) {
                    HashMap<String, String> hmap = arrList.get(i);
                    if (listSelectedItems.contains(hmap.get("School_Invoice_Item_Identifier")))
                        hmap.put("ischecked", "true");
                    arrList.set(i, hmap);
                }
                invoiceItemsDetailPerStudent.put(studentIdentifier, arrList);
            }
        }
        display();
    }

    /**
     * Receives the student picked in StudentSearchDialogFragment under request code 1, with the
     * studentid, classid and classname extras; other request codes are ignored. The classroom
     * field shows the name, group and household modes are cleared, and the class is loaded with
     * studentId set, so getStudents keeps only that student.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            studentId = data.getIntExtra("studentid", 0);
            String classIdentifier = data.getStringExtra("classid");
            String className = data.getStringExtra("classname");
            // Setting the field's text does not fire its item-click listener, so no classroom
            // prompt or second load starts here.
            spnClassroom.setText(className);
            spGroup.setText("");
            studentFromHouseHold = "";
            if (llStudents.getVisibility() == View.VISIBLE)
                llStudents.removeAllViews();
            tvTap.setVisibility(View.INVISIBLE);
            tvSelectAll.setVisibility(View.GONE);
            getClassInvoiceItems(classIdentifier);
            Log.e("studentidentifier", "" + studentId);
        }
    }

    /**
     * Asks whether to send the shown students' ticks before moving on. Save calls submitData
     * first, which builds the request body from studentsData before returning, so the reload or
     * new search that follows can reset the state without losing what is sent. Both buttons then
     * reopen the search dialog when isFindStudent is set, or load the classroom at classroomIndex,
     * and finally clear isFindStudent.
     */
    private void saveDialog() {
        // Marks the coming submitData as driven by the prompt; Discard clears the flag again
        // because no submit follows.
        saveDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("You haven't submitted your changes");
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitData();
                // The rows are removed right after submitData has built its request, so the old
                // grid disappears while the reload or search runs.
                if (llStudents.getVisibility() == View.VISIBLE)
                    llStudents.removeAllViews();
                tvTap.setVisibility(View.INVISIBLE);
                tvSelectAll.setVisibility(View.GONE);
                if (isFindStudent) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // Create and show the dialog.
                    DialogFragment newFragment = StudentSearchDialogFragment.newInstance();
                    newFragment.setTargetFragment(SetupStudentInvoiceItems.this, 1);
                    newFragment.show(ft, "dialog");
                } else {
                    // classroomIndex was set by the classroom pick that raised the prompt, so this
                    // loads the newly picked classroom.
                    getClassInvoiceItems(listOfClasses.get(classroomIndex).get("Classroom_Identifier"));
                }
                isFindStudent = false;
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Discard", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveDialog = false;
                dialog.dismiss();
                if (isFindStudent) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // Create and show the dialog.
                    DialogFragment newFragment = StudentSearchDialogFragment.newInstance();
                    newFragment.setTargetFragment(SetupStudentInvoiceItems.this, 1);
                    newFragment.show(ft, "dialog");
                } else {
                    getClassInvoiceItems(listOfClasses.get(classroomIndex).get("Classroom_Identifier"));
                }
                isFindStudent = false;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Serializes every ticked item of every row into one array of Student_Identifier and
     * Student_Invoice_Data objects and sends it with PUT. Each item gets its identifier parsed to
     * an int, its description, Optional as 1 or 0, any positive discount, and the user's name as
     * creator and updater. Students with nothing ticked are left out. For example, one student
     * with item "40" ticked, Discount "10.0" and not optional gives one entry whose data holds
     * School_Invoice_Item_Identifier 40, Optional 0 and Item_Discount 10.0.
     */
    private void submitData() {
        try {
            JSONArray jArray = new JSONArray();
            for (int i = 0; i < studentsData.length; i++) {

                JSONObject jobj = new JSONObject();
                JSONArray arrJob = new JSONArray();
                HashMap<String, String> hmap = studentsData[i];
                ArrayList<HashMap<String, String>> arrList = invoiceItemsDetailPerStudent.get(hmap.get("Student_Identifier"));
                for (HashMap<String, String> hMap : arrList) {
                    if (hMap.get("ischecked").equalsIgnoreCase("true")) {
                        JSONObject job = new JSONObject();
                        job.put("Student_Identifier", hmap.get("Student_Identifier"));
                        job.put("School_Invoice_Item_Identifier", Integer.parseInt(hMap.get("School_Invoice_Item_Identifier")));
                        job.put("Discount_Description", hMap.get("Discount_Description"));
                        if (hMap.get("Optional").equalsIgnoreCase("1"))
                            job.put("Optional", 1);
                        else
                            job.put("Optional", 0);
                        // Discount is checked before Discount_Amount, so if both keys are present
                        // only the percentage is sent. A zero or negative value shows a message
                        // naming the item and student, and the item is still sent without a
                        // discount field.
                        if (hMap.containsKey("Discount")) {
                            Double discount = Double.parseDouble(hMap.get("Discount"));
                            if (discount > 0)
                                job.put("Item_Discount", discount);
                            else {
                                String studentName = hmap.get("Frist_Name") + " " + getText(hmap.get("Middle_Name"))
                                        + " " + hmap.get("Last_Name");
                                displayMessage("Enter discount for " + hMap.get("School_Invoice_Item_Name") + " \nfor " + studentName);
                            }
                        } else if (hMap.containsKey("Discount_Amount")) {
                            Double discount = Double.parseDouble(hMap.get("Discount_Amount"));
                            if (discount > 0)
                                job.put("Discount_Amount", discount);
                            else {
                                String studentName = hmap.get("Frist_Name") + " " + getText(hmap.get("Middle_Name"))
                                        + " " + hmap.get("Last_Name");
                                displayMessage("Enter discount for " + hMap.get("School_Invoice_Item_Name") + " \nfor " + studentName);
                            }
                        }
                        job.put("Created_By", pref.getName());
                        job.put("Updated_By", pref.getName());
                        arrJob.put(job);
                    }
                }

                if(arrJob.length() > 0){
                    jobj.put("Student_Identifier", hmap.get("Student_Identifier"));
                    jobj.put("Student_Invoice_Data", arrJob);
                    jArray.put(jobj);
                }
            }
            if (jArray.length() > 0) {
                // fromSavePrompt is read before saveDialog is reset, so the success callback still
                // knows the request came from a classroom pick's prompt rather than from Submit or
                // find student.
                final boolean fromSavePrompt = saveDialog && !isFindStudent;
                saveDialog = false;
                HashMap<String, String> map = new HashMap<String, String>();
                String url = Constant.URL + "update_student_invoice_item";
                map.put("url", url);
                map.put("body", jArray.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.PUT,
                        map, true, getString(R.string.loading),
                        new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    // After a successful update from Submit or find student the
                                    // screen is emptied, so a later change does not resend these
                                    // rows. From the classroom's save prompt the pending load has
                                    // already replaced them.
                                    if (!fromSavePrompt) {
                                        llStudents.removeAllViews();
                                        studentsData = new HashMap[0];
                                        invoiceItemsDetailPerStudent = new HashMap<>();
                                        spnClassroom.setText("");
                                        spGroup.setText("");
                                    }
                                    displaySuccessAlert(result);
                                } catch (Exception e) {
                                    Log.getStackTraceString(e);
                                }
                            }

                            @Override
                            public void onFailed(String result) {
                                // A failure shows the response through displayErrorAlert and
                                // leaves all rows and ticks as they were, so Submit can be pressed
                                // again.
                                displayErrorAlert(result);
                            }
                        });
            } else {
                // When the prompt's Save finds nothing ticked, the flag is reset quietly; from
                // Submit, the user is asked to select an item.
                if (saveDialog) {
                    saveDialog = false;
                } else
                    displayMessage("Select an item for at least a student");
            }
        } catch (JSONException e) {
            // A JSON error stops the submission before any request is made.
            Log.e("Post/StudentInvoiceItem", e.getMessage());
            e.printStackTrace();
        }
    }
}
