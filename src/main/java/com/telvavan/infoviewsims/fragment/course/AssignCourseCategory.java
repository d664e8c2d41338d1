/*
 * Lets a user pick a branch, classroom, course and category type, loads the categories stored on
 * the server for that classroom and course, shows them as editable name and percentage rows, and
 * saves the result. A valid selection fires the hidden submit button, whose listener calls
 * getData. getData fills listOfData, and setData renders it as rows whose text watchers write
 * edits back into listOfData and recompute totalWeight. The save button checks the selection and
 * the total, then sendData, with an optional classroom and course picker, hands off to sortData.
 * sortData splits rows into create and update records and sends POST, PUT and DELETE requests; the
 * close flags let closeUI leave the screen once each request it started has succeeded.
 */
package com.telvavan.infoviewsims.fragment.course;

import android.app.AlertDialog;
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
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses the Android Dialog and AlertDialog classes and calls getSupportFragmentManager on its
 * activity, so the host activity must provide the support fragment manager.
 */
public class AssignCourseCategory extends BaseFragment {
    /**
     * Each dropdown is a free-text AutoCompleteTextView, so a choice counts as valid only when its
     * text exactly matches an entry in the matching name list (listClassroom, listBranch,
     * listSubject or listCateType).
     */
    private AutoCompleteTextView spClassroom, spBranch, spSubject, spCateType;
    private TextView tvWeight;
    private LinearLayout llayout;
    private Button btnSubmit;
    private UserPreference pref;

    /**
     * Rows currently on screen. A row's index here equals the tag on its row view. Rows loaded
     * from the server also carry Course_Category_Classroom_Identifier, Classroom_Identifier and
     * Course_Identifier. Rows added blank carry only a name and a percentage.
     */
    private ArrayList<HashMap<String, String>> listOfData = new ArrayList<>();
    /**
     * Filled by sortData. It holds one record per row and target pair that has no stored match,
     * and each record is sent by POST.
     */
    private ArrayList<HashMap<String, String>> listCreateCourseCategory = new ArrayList<>();
    /**
     * Filled by sortData. It holds records whose target pair equals the pair the row was loaded
     * from, and each is sent by PUT with its stored identifier.
     */
    private ArrayList<HashMap<String, String>> listUpdateCourseCategory = new ArrayList<>();
    /**
     * Classroom maps currently offered, possibly narrowed to one branch. listClassroom holds their
     * names in the same order, so indexOf on a name finds the matching map.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    /**
     * These copy constructors copy the shared static lists but not the maps inside them.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom);
    private ArrayList<HashMap<String, String>> listOfSubject = new ArrayList<>(Course.listofSubjects);
    /**
     * Filled from listOfClassroom by setClassroom and used both as the dropdown's adapter data and
     * as the validity check for typed classroom text.
     */
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private List<String> listSubject = new ArrayList<>();
    private List<String> listCateType = new ArrayList<>();
    /**
     * Course and classroom identifiers that a save targets. The save button resets each list to
     * the single on-screen choice, and the picker dialog can add more.
     */
    private List<String> selectedCourse = new ArrayList<>();
    private List<String> selectedClassroom = new ArrayList<>();
    /**
     * Identifiers of stored rows removed with the delete icon, sent by callDeleteApi. The list is
     * cleared on every load, so deletions never carry over to another selection.
     */
    private List<String> deletedCourseCategory = new ArrayList<>();

    /**
     * Sum of all row percentages from calTotalWeight, or NaN when a value cannot be summed.
     */
    private double totalWeight = 0.0;
    /**
     * True means no request of that kind is pending. sortData sets a flag false before sending,
     * and the success callback sets it back to true.
     */
    private boolean closeCreate = true, closeUpdate = true, closeDelete = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the views used below already exist.
        super.onActivityCreated(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            if (arg.containsKey("Class")) {
                spClassroom.setText(arg.getString("Class"));
            }
            if (arg.containsKey("Course")) {
                spSubject.setText(arg.getString("Course"));
            }
            if (arg.containsKey("Type")) {
                spCateType.setText(arg.getString("Type"));
            }
            // The button is hidden, but performClick still runs its listener. If the prefilled
            // text does not match a list entry, the listener only shows a toast and loads nothing.
            btnSubmit.performClick();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.coursecategoryclassroom_layout, container, false);
        setTitle(getString(R.string.assign_course_cate));
        pref = new UserPreference(getActivity());
        // initUI must run first because the three setters below attach adapters and listeners to
        // the views it looks up.
        initUI(v);
        setBranch();
        setClassroom();
        setSubject();
        return v;
    }

    private void initUI(View v) {
        spClassroom = v.findViewById(R.id.spclassroom);
        spBranch = v.findViewById(R.id.spbranch);
        spSubject = v.findViewById(R.id.spsubject);
        spCateType = v.findViewById(R.id.spcategorytype);
        btnSubmit = v.findViewById(R.id.btnsubmit);
        // Never shown; it serves only as a shared trigger that validates the three dropdowns and
        // loads data.
        btnSubmit.setVisibility(View.GONE);
        RelativeLayout relBranch = v.findViewById(R.id.relbranch);
        tvWeight = v.findViewById(R.id.tvtotal);
        llayout = v.findViewById(R.id.llayout);
        // These exact strings are the only accepted category types. The chosen one is sent as
        // Course_Category_Type and compared without regard to case against each loaded row's type.
        listCateType.add("Class Work Category");
        listCateType.add("Final Exams Category");
        listCateType.add("Mock Exams Category");
        ImageView imgClassroom = v.findViewById(R.id.imgclassroom);
        ImageView imgBranch = v.findViewById(R.id.imgbranch);
        ImageView imgSubject = v.findViewById(R.id.imgsubject);
        ImageView imgCateType = v.findViewById(R.id.imgcategorytype);
        setDropdownFilter(spClassroom, imgClassroom, listClassroom);
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spSubject, imgSubject, listSubject);
        setDropdownFilter(spCateType, imgCateType, listCateType);
        // Appends a blank row and re-renders all rows.
        v.findViewById(R.id.imgadd).setOnClickListener(v14 -> setData(0));
        // With no branches there is nothing to filter by, so the branch field is hidden and every
        // classroom stays offered.
        if (listOfBranch.size() == 0) {
            relBranch.setVisibility(View.GONE);
        }
        // Choosing a type reloads the rows, but only when the classroom and course text already
        // match valid entries.
        spCateType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listClassroom.contains(spClassroom.getText().toString()) &&
                        listSubject.contains(spSubject.getText().toString())) {
                    btnSubmit.performClick();
                }
            }
        });
        v.findViewById(R.id.btnsave).setOnClickListener(v1 -> {
            // The permission check comes before any validation, so a user without update
            // permission gets only the permission message.
            if (pref.getPERMISSION_ASSIGNCOURSECATEGORYUPDATE()) {
                if (!listClassroom.contains(spClassroom.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                } else if (!listSubject.contains(spSubject.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_course));
                } else if (!listCateType.contains(spCateType.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_category_type));
                } else if (totalWeight != 0 && totalWeight != 100) {
                    Utils.showToast(getActivity(), "Sorry, Total Weight must be 0 or 100. \nPlease add more weight to reach 100 or reduce the weight to 0.");
                } else {
                    selectedClassroom.clear();
                    selectedCourse.clear();
                    // The contains checks above guarantee that indexOf finds the entry here.
                    // Resetting both lists first means that answering No in sendData saves only
                    // the on-screen classroom and course pair.
                    selectedCourse.add(listOfSubject.get(listSubject.indexOf(spSubject.getText().toString())).get("Course_Identifier"));
                    selectedClassroom.add(listOfClassroom.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier"));
                    sendData();
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }

        });
        btnSubmit.setOnClickListener(v12 -> {
            if (!listClassroom.contains(spClassroom.getText().toString())) {
                Utils.showToast(getActivity(), getString(R.string.selectclassroom));
            } else if (!listSubject.contains(spSubject.getText().toString())) {
                Utils.showToast(getActivity(), getString(R.string.select_course));
            } else if (!listCateType.contains(spCateType.getText().toString())) {
                Utils.showToast(getActivity(), getString(R.string.select_category_type));
            } else {
                getData();
            }
        });
        // Starts the form with one blank row when nothing is loaded yet.
        if (listOfData.size() == 0) {
            setData(0);
        }
    }

    private void setClassroom() {
        listClassroom.clear();
        // An empty list falls back to every classroom. This also happens when a branch filter
        // matches no classroom, which leaves the full list on offer.
        if (listOfClassroom.size() == 0) {
            listOfClassroom = new ArrayList<>(masterListOfClassroom);
        }
        for (HashMap<String, String> h : listOfClassroom) {
            listClassroom.add(h.get("Classroom_Name"));
        }
        spClassroom.setAdapter(spinnerAdap2(listClassroom));
        // This is a click listener on the field itself rather than an item listener, so tapping
        // the classroom field reloads when the course and type are already valid.
        spClassroom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listSubject.contains(spSubject.getText().toString()) &&
                        listCateType.contains(spCateType.getText().toString())) {
                    btnSubmit.performClick();
                }
            }
        });
    }

    private void setBranch() {
        // With a single branch it is filled in directly. The text is not empty, so the text
        // watcher below leaves the classroom list unchanged.
        if (listBranch.size() == 1) {
            spBranch.setText(listBranch.get(0));
        }
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String ss = spBranch.getText().toString();
                if (listBranch.contains(ss)) {
                    // Relies on listBranch and listOfBranch holding the same branches in the same
                    // order, so the name's index picks its map.
                    int index = listBranch.indexOf(ss);
                    HashMap<String, String> h = listOfBranch.get(index);
                    // Narrows the offered classrooms to the chosen branch, and setClassroom then
                    // rebuilds the names and the adapter.
                    listOfClassroom = SchoolBranch.filterBranchById(masterListOfClassroom, h.get("Branch_Identifier"));
                    setClassroom();
                }
            }
        });
        spBranch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the branch text, including leaving only spaces, restores the full
                // classroom list.
                if (s.toString().trim().length() == 0) {
                    listOfClassroom = new ArrayList<>(masterListOfClassroom);
                    setClassroom();
                }
            }
        });
    }

    private void setSubject() {
        listSubject.clear();
        for (HashMap<String, String> h : listOfSubject) {
            // Names are added in listOfSubject order, so indexOf on a course name finds its map.
            listSubject.add(h.get("Name"));
        }
        spSubject.setAdapter(spinnerAdap2(listSubject));
        spSubject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listClassroom.contains(spClassroom.getText().toString()) &&
                        listCateType.contains(spCateType.getText().toString())) {
                    btnSubmit.performClick();
                }
            }
        });
    }

    private void getData() {
        try {
            // Both lists are cleared before the request, so rows and pending deletions from the
            // previous selection do not survive a reload.
            listOfData.clear();
            deletedCourseCategory.clear();
            String type = spCateType.getText().toString();
            // btnSubmit validated the three dropdowns before calling here, so both indexOf lookups
            // find an entry.
            String courseId = listOfSubject.get(listSubject.indexOf(spSubject.getText().toString())).get("Course_Identifier");
            String classId = listOfClassroom.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier");
            HashMap<String, String> param = new HashMap<>();
            // The course and classroom identifiers go in the query string, followed by the
            // activity-log parameters built from the user id.
            param.put("url", Constant.URL + "course_category_classroom?course_id=" + courseId + "&class_id=" + classId + "&" + userActivityLogUrl(pref.getUserId(), "Course Management", "Assign Course Category"));
            new ParseController(getActivity(),
                    ParseController.HttpMethod.GET, param, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONArray arr = new JSONArray(response);
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject ob = arr.getJSONObject(i);
                                    HashMap<String, String> h = new HashMap<>();
                                    h.put("Course_Category_Classroom_Identifier", ob.getString("Course_Category_Classroom_Identifier"));
                                    h.put("Course_Category_Name", ob.getString("Course_Category_Name"));
                                    h.put("Course_Category_Type", ob.getString("Course_Category_Type"));
                                    h.put("Course_Category_Weight", ob.getString("Course_Category_Weight"));
                                    h.put("Course_Category_Percentage", ob.getString("Course_Category_Percentage"));
                                    h.put("Course_Identifier", ob.getString("Course_Identifier"));
                                    h.put("Classroom_Identifier", ob.getString("Classroom_Identifier"));
                                    // The response can hold rows of every category type for this
                                    // pair, and only rows whose type matches the chosen one are
                                    // kept. For example, with Final Exams Category chosen, Class
                                    // Work rows are skipped.
                                    if (type.equalsIgnoreCase(ob.getString("Course_Category_Type"))) {
                                        listOfData.add(h);
                                    }
                                }
                                // With no matching rows, a single blank row is shown so the user
                                // can start entering categories.
                                if (listOfData.size() > 0) {
                                    setData(-1);
                                } else {
                                    setData(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A response that is not a JSON array of the expected objects is
                                // shown to the user as-is.
                                displayMessage(response);
                            }
                        }

                        @Override
                        public void onFailed(String result) {
                            // listOfData was cleared before the request, so after a failure the
                            // form holds only one blank row.
                            setData(0);
                            displayErrorAlert(result);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A flag of 0 appends a blank row before rendering. Any other value, -1 here, re-renders
     * listOfData unchanged. Every call discards and rebuilds all row views, then recomputes the
     * total.
     */
    private void setData(int flag) {
        if (flag == 0) {
            HashMap<String, String> h = new HashMap<>();
            h.put("Course_Category_Name", "");
            h.put("Course_Category_Percentage", "");
            listOfData.add(h);
        }
        LayoutInflater vi = LayoutInflater.from(getActivity());
        llayout.removeAllViews();
        for (int i = 0; i < listOfData.size(); i++) {
            View view = vi.inflate(R.layout.rowcoursecategoryclassroom, llayout, false);
            // Because every add or delete rebuilds all rows, each tag always equals the row's
            // current index in listOfData.
            view.setTag(i);
            EditText edtcate = view.findViewById(R.id.edtcategory);
            EditText edtweight = view.findViewById(R.id.edtweight);
            ImageView imgdelete = view.findViewById(R.id.imgdelete);
            HashMap<String, String> h = listOfData.get(i);
            // The text is set before the watchers are attached, so filling the row does not fire
            // them.
            edtcate.setText(getText(h.get("Course_Category_Name")));
            edtweight.setText(getText(h.get("Course_Category_Percentage")));
            edtcate.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Writes the edit straight into the row's map, so listOfData always holds what
                    // is on screen when sortData reads it, and updates the total on each
                    // keystroke.
                    int index = (int) view.getTag();
                    HashMap<String, String> h = listOfData.get(index);
                    h.put("Course_Category_Name", s.toString());
                    calTotalWeight();
                }
            });
            edtweight.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int index = (int) view.getTag();
                    HashMap<String, String> h = listOfData.get(index);
                    h.put("Course_Category_Percentage", s.toString());
                    calTotalWeight();
                }
            });
            imgdelete.setOnClickListener(v -> {
                int index = (int) view.getTag();
                // Only rows that came from the server have an identifier to delete remotely. Blank
                // rows are simply dropped.
                if (listOfData.get(index).containsKey("Course_Category_Classroom_Identifier")) {
                    deletedCourseCategory.add(listOfData.get(index).get("Course_Category_Classroom_Identifier"));
                }
                listOfData.remove(index);
                // Re-rendering with -1 adds no blank row, so deleting the last row leaves the form
                // empty with a total of 0.
                setData(-1);
            });

            llayout.addView(view);

        }
        calTotalWeight();
    }

    /**
     * Sums the row percentages with BigDecimal.valueOf, which takes each double's shortest decimal
     * form. For example, 33.3 + 33.3 + 33.4 sums to exactly 100, so the check against 100 in the
     * save button works.
     */
    private void calTotalWeight() {
        BigDecimal sum = BigDecimal.ZERO;
        for (HashMap<String, String> h : listOfData) {
            try {
                sum = sum.add(BigDecimal.valueOf(Double.parseDouble(convertNullToZerp(h.get("Course_Category_Percentage")))));
            } catch (NumberFormatException e) {
                // convertNullToZerp passes "NaN" and "Infinity" through, and BigDecimal rejects
                // them, so the total shows NaN.
                sum = null;
                break;
            }
        }
        // A NaN total appears in the label as "NaN".
        totalWeight = sum == null ? Double.NaN : sum.doubleValue();
        tvWeight.setText("Total Weight: " + totalWeight + "%");
        // A total of 0 shows in the blue colour, exactly 100 in green, and any other positive
        // total in red. A negative or NaN total matches no branch and keeps the previous colour.
        if (totalWeight == 0) {
            tvWeight.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
        } else if (totalWeight == 100) {
            tvWeight.setTextColor(getResources().getColor(R.color.green2));
        } else if ((totalWeight > 0 && totalWeight < 100) || totalWeight > 100) {
            tvWeight.setTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Asks whether to apply the rows to more classrooms and courses. No goes straight to sortData
     * with the single pair set by the save button, and Yes opens the picker dialog first.
     */
    private void sendData() {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
        builder2.setMessage("Do you want apply these categories and weights to other classrooms and subjects?");
        builder2.setTitle("Note");
        builder2.setPositiveButton(getString(R.string.yes),
                (dialog, which) -> {
                    dialog.dismiss();
                    displayDialog();
                }
        );
        builder2.setNegativeButton(getString(R.string.no),
                (dialog, which) -> {
                    dialog.dismiss();
                    sortData();
                }
        );
        AlertDialog dialog2 = builder2.create();
        dialog2.show();
    }

    /**
     * A two-page picker that shares selectedClassroom and selectedCourse with the rest of the
     * fragment, so the on-screen pair starts out checked. imgNext switches between the classroom
     * page and the course page.
     */
    private void displayDialog() {
        final Dialog dialog = new Dialog(getActivity());
        // requestFeature has to be called before setContentView, or Android throws an exception.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.selectmultipleitems);
        CheckBox chkSelectAll = dialog.findViewById(R.id.chkselectall);
        chkSelectAll.setVisibility(View.GONE);
        LinearLayout llLayout = dialog.findViewById(R.id.llstudent);
        TextView tvTitle = dialog.findViewById(R.id.tv1);
        Button btnSubmit = dialog.findViewById(R.id.btnsubmit);
        ImageView imgNext = dialog.findViewById(R.id.imgnext);
        btnSubmit.setText(getString(R.string.submit));
        tvTitle.setText(getString(R.string.select_classes));
        // Submit stays hidden on the classroom page, and its visibility doubles as the record of
        // which page is showing.
        btnSubmit.setVisibility(View.INVISIBLE);
        imgNext.setVisibility(View.VISIBLE);
        setClassLayout(llLayout);
        imgNext.setOnClickListener(v -> {
            // A visible submit button means the course page is showing, so this branch goes back
            // to classrooms and swaps the icon to next.
            if (btnSubmit.getVisibility() == View.VISIBLE) {
                imgNext.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                btnSubmit.setVisibility(View.INVISIBLE);
                setClassLayout(llLayout);
                tvTitle.setText(getString(R.string.select_classes));
            } else {
                imgNext.setImageDrawable(getResources().getDrawable(R.drawable.blue_back));
                btnSubmit.setVisibility(View.VISIBLE);
                setSubjLayout(llLayout);
                tvTitle.setText(getString(R.string.select_course));
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sortData sends the cross product of classrooms and courses, so it needs at least
                // one of each.
                if (selectedClassroom.size() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.select_oneclass));
                } else if (selectedCourse.size() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.select_onesubject));
                } else {
                    dialog.dismiss();
                    sortData();

                }
            }
        });
        dialog.show();
    }

    /**
     * Builds one checkbox per classroom in listOfClassroom, which is the branch-filtered list.
     * Checks come from selectedClassroom, so they survive rebuilds when the user switches pages.
     */
    private void setClassLayout(LinearLayout llayout) {
        llayout.removeAllViews();
        LayoutInflater vi = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfClassroom.size(); i++) {
            View v = vi.inflate(R.layout.rowselectstudent, llayout, false);
            v.setTag(i);
            CheckBox chkBox = v.findViewById(R.id.checkbox);
            HashMap<String, String> h = listOfClassroom.get(i);
            chkBox.setText(getText(h.get("Classroom_Name")));
            if (selectedClassroom.contains(h.get("Classroom_Identifier"))) {
                chkBox.setChecked(true);
            } else {
                chkBox.setChecked(false);
            }
            chkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int) v.getTag();
                    if (chkBox.isChecked()) {
                        // Skipping identifiers already present keeps sortData from building the
                        // same record twice.
                        if (!selectedClassroom.contains(listOfClassroom.get(index).get("Classroom_Identifier"))) {
                            selectedClassroom.add(listOfClassroom.get(index).get("Classroom_Identifier"));
                        }
                    } else {
                        selectedClassroom.remove(listOfClassroom.get(index).get("Classroom_Identifier"));
                    }
                }
            });
            llayout.addView(v);
        }

    }

    /**
     * Builds one checkbox per course from the full listOfSubject. Checks come from selectedCourse,
     * so they survive rebuilds when the user switches pages.
     */
    private void setSubjLayout(LinearLayout llayout) {
        llayout.removeAllViews();
        LayoutInflater vi = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfSubject.size(); i++) {
            View v = vi.inflate(R.layout.rowselectstudent, llayout, false);
            v.setTag(i);
            CheckBox chkBox = v.findViewById(R.id.checkbox);
            HashMap<String, String> h = listOfSubject.get(i);
            chkBox.setText(getText(h.get("Name")));
            if (selectedCourse.contains(h.get("Course_Identifier"))) {
                chkBox.setChecked(true);

            } else {
                chkBox.setChecked(false);
            }
            chkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int) v.getTag();
                    if (chkBox.isChecked()) {
                        if (!selectedCourse.contains(listOfSubject.get(index).get("Course_Identifier"))) {
                            selectedCourse.add(listOfSubject.get(index).get("Course_Identifier"));
                        }
                    } else {
                        selectedCourse.remove(listOfSubject.get(index).get("Course_Identifier"));
                    }
                }
            });
            llayout.addView(v);
        }
    }

    /**
     * Builds one record for each row, classroom and course. For example, 2 rows, 3 classrooms and
     * 1 course give 6 records. A record becomes an update only when its classroom and course equal
     * the ones its row was loaded from. Blank rows have no Classroom_Identifier, and
     * equalsIgnoreCase(null) returns false, so they always become creates.
     */
    private void sortData() {
        listCreateCourseCategory.clear();
        listUpdateCourseCategory.clear();
        for (HashMap<String, String> h2 : listOfData) {
            for (String classroomId : selectedClassroom) {
                for (String subjectId : selectedCourse) {
                    HashMap<String, String> classwork = new HashMap<>();
                    classwork.put("Classroom_Identifier", classroomId);
                    classwork.put("Course_Identifier", subjectId);
                    classwork.put("Course_Category_Name", h2.get("Course_Category_Name"));
                    classwork.put("Course_Category_Type", spCateType.getText().toString());
                    classwork.put("Course_Category_Percentage", convertNullToZerp(h2.get("Course_Category_Percentage")));
                    // The weight is the percentage divided by 100, so 25 becomes 0.25. The "%2f"
                    // format writes six decimals, giving "0.250000". Locale.ROOT keeps '.' as the
                    // separator so Double.parseDouble can read the value back.
                    classwork.put("Course_Category_Weight", String.format(Locale.ROOT, "%2f", (Double.parseDouble(convertNullToZerp(h2.get("Course_Category_Percentage"))) / 100)));

                    if (classroomId.equalsIgnoreCase(h2.get("Classroom_Identifier")) && subjectId.equalsIgnoreCase(h2.get("Course_Identifier"))) {
                        classwork.put("Course_Category_Classroom_Identifier", h2.get("Course_Category_Classroom_Identifier"));
                        listUpdateCourseCategory.add(classwork);
                    } else {
                        listCreateCourseCategory.add(classwork);
                    }
                }
            }
        }
        // Each kind is sent only when it has records. The three requests run independently, and
        // each clears its flag first so closeUI waits for it.
        if (listCreateCourseCategory.size() > 0) {
            closeCreate = false;
            callCreateApi();
        }
        if (listUpdateCourseCategory.size() > 0) {
            closeUpdate = false;
            callUpdateApi();
        }
        if (deletedCourseCategory.size() > 0) {
            closeDelete = false;
            callDeleteApi();
        }
    }

    /**
     * Sends a PUT with every update record, converting the identifiers to JSON integers and the
     * weight and percentage to numbers, and names the user in Updated_By.
     */
    private void callUpdateApi() {
        try {
            JSONArray arr = new JSONArray();
            for (HashMap<String, String> h : listUpdateCourseCategory) {
                JSONObject ob1 = new JSONObject();
                // If an identifier is not an integer, the outer catch only logs it. No request is
                // sent and closeUpdate stays false.
                ob1.put("Course_Category_Classroom_Identifier", Integer.parseInt(h.get("Course_Category_Classroom_Identifier")));
                ob1.put("Classroom_Identifier", Integer.parseInt(h.get("Classroom_Identifier")));
                ob1.put("Course_Identifier", Integer.parseInt(h.get("Course_Identifier")));
                ob1.put("Course_Category_Name", h.get("Course_Category_Name"));
                ob1.put("Course_Category_Type", h.get("Course_Category_Type"));
                ob1.put("Course_Category_Weight", Double.parseDouble(h.get("Course_Category_Weight")));
                ob1.put("Course_Category_Percentage", Double.parseDouble(h.get("Course_Category_Percentage")));
                arr.put(ob1);
            }
            JSONObject obParam = new JSONObject();
            obParam.put("Course_Category", arr);
            obParam.put("Updated_By", pref.getName());
            obParam.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Course Management", "Update Assign Course Category"));
            HashMap<String, String> param = new HashMap<>();
            param.put("url", Constant.URL + "course_category_classroom");
            param.put("body", obParam.toString());
            new ParseController(getActivity(),
                    ParseController.HttpMethod.PUT, param, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            // The flag is set before closeUI, so the screen closes only if the
                            // create and delete requests from the same save have also succeeded or
                            // were never started.
                            closeUpdate = true;
                            displaySuccessAlert(response);
                            closeUI();
                        }

                        @Override
                        public void onFailed(String result) {
                            // After a failure the flag stays false, so the fragment stays open
                            // with the user's edits.
                            displayErrorAlert(result);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a POST with every create record. It carries no row identifier and names the user in
     * Created_By.
     */
    private void callCreateApi() {
        try {
            JSONArray arr = new JSONArray();
            for (HashMap<String, String> h : listCreateCourseCategory) {
                JSONObject ob1 = new JSONObject();
                ob1.put("Classroom_Identifier", Integer.parseInt(h.get("Classroom_Identifier")));
                ob1.put("Course_Identifier", Integer.parseInt(h.get("Course_Identifier")));
                ob1.put("Course_Category_Name", h.get("Course_Category_Name"));
                ob1.put("Course_Category_Type", h.get("Course_Category_Type"));
                ob1.put("Course_Category_Weight", Double.parseDouble(h.get("Course_Category_Weight")));
                ob1.put("Course_Category_Percentage", Double.parseDouble(h.get("Course_Category_Percentage")));
                arr.put(ob1);
            }
            JSONObject obParam = new JSONObject();
            obParam.put("Course_Category", arr);
            obParam.put("Created_By", pref.getName());
            obParam.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Course Management", "Update Assign Course Category"));
            HashMap<String, String> param = new HashMap<>();
            param.put("url", Constant.URL + "course_category_classroom");
            param.put("body", obParam.toString());
            new ParseController(getActivity(),
                    ParseController.HttpMethod.POST, param, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            closeCreate = true;
                            displaySuccessAlert(response);
                            closeUI();
                        }

                        @Override
                        public void onFailed(String result) {
                            displayErrorAlert(result);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a DELETE whose JSON body lists the removed row identifiers as integers under
     * Course_Category_Identifier.
     */
    private void callDeleteApi() {
        try {
            JSONArray arr = new JSONArray();
            for (String s : deletedCourseCategory) {
                arr.put(Integer.parseInt(s));
            }
            JSONObject obParam = new JSONObject();
            obParam.put("Course_Category_Identifier", arr);
            HashMap<String, String> param = new HashMap<>();
            param.put("url", Constant.URL + "course_category_classroom");
            param.put("body", obParam.toString());
            new ParseController(getActivity(),
                    ParseController.HttpMethod.DELETE, param, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            closeDelete = true;
                            displaySuccessAlert(response);
                            closeUI();
                        }

                        @Override
                        public void onFailed(String result) {
                            displayErrorAlert(result);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All three flags start true, so request kinds that were never sent do not block closing. The
     * fragment leaves the back stack once every started request has succeeded.
     */
    private void closeUI() {
        if (closeUpdate && closeCreate && closeDelete) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

}
