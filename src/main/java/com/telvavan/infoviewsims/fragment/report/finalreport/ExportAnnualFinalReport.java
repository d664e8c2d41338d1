/*
 * Runs a three-step wizard that sends an annual student performance report by e-mail: pick
 * classrooms (optionally narrowed by branch) and students, then school terms or whole academic
 * years, then courses, and finally a report type and a recipient. Each step redraws one of three
 * row containers, and the floating next, back and e-mail buttons move between them based on which
 * container is visible. The classroom picker returns comma-separated ids through onActivityResult,
 * which loads students. Moving forward fetches terms and courses for those ids, caching them until
 * the classroom selection changes. sendData posts one entry per chosen student, each carrying the
 * same term and course id arrays.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all wizard state in fields, so each step's selections survive going back and forward until
 * a new classroom pick or a successful send clears them.
 */
public class ExportAnnualFinalReport extends BaseFragment {

    private AutoCompleteTextView spBranch;
    private Button btnClassroom;

    private CheckBox chkSelectAll;
    private RelativeLayout relBranch;
    private RadioButton rbTerm, rbYear;

    private FloatingActionButton fabBack, fabEmail, fabNext;

    private LinearLayout llStudent, llTerm, llCourse;
    private TextView tvlabel;

    private SegmentedGroup segement;

    private UserPreference pref;

    /**
     * Classrooms offered to the picker dialog; reassigned to a branch-filtered copy of
     * masterlistOfClassroom when a branch is chosen.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    private ArrayList<HashMap<String, String>> masterlistOfClassroom = new ArrayList<>();
    /**
     * Branch maps and their display names in listBranch are index-parallel, so a name's index in
     * listBranch finds its Branch_Identifier here.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private ArrayList<HashMap<String, String>> listOfCourse = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfStudents = new ArrayList<>();

    /**
     * Copied from SchoolBranch so local changes do not touch the shared list.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private List<String> listCourse = new ArrayList<>();

    private List<String> listTerm = new ArrayList<>();
    private List<String> listTermYear = new ArrayList<>();
    private List<String> listStudent = new ArrayList<>();
    /**
     * Maps each School_Year to the School_Term_Identifier values in that year; sendData uses it to
     * expand a chosen year into term ids.
     */
    private HashMap<String, List<String>> mapOfTerms = new HashMap<>();

    /**
     * Selections hold identifiers, or year strings for selectedTermYear, never row indexes, so
     * rows can be rebuilt or reordered without losing checks.
     */
    private List<String> selectedlistTerm = new ArrayList<>();
    private List<String> selectedTermYear = new ArrayList<>();
    private List<String> selectedlistCourse = new ArrayList<>();
    private List<String> selectedlistStudent = new ArrayList<>();

    /**
     * Comma-separated classroom ids from the picker, or empty when none are chosen; used both to
     * load students and as the class_id query value.
     */
    private String strSelectedClassroom = "";
    /**
     * Classroom ids whose terms and courses are already loaded; getTermCourse compares it with
     * strSelectedClassroom to skip refetching.
     */
    private String prevClassess = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.exportannualfinalreport, container, false);
        setTitle(getString(R.string.export_annual_final_report));
        pref = new UserPreference(getActivity());
        initUI(rootView);

        // The branch listeners read masterlistOfClassroom only when they fire, so filling it in
        // getClassroom after attaching them still gives them the loaded list.
        setBranch();
        getClassroom();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clears the checked flags kept in the shared ClassRoom state, so the next screen that
        // uses the picker starts with nothing selected.
        ClassRoom.resetCheckedClassroom();
        super.onDestroy();
    }

    private void initUI(View rootView) {

        llStudent = (LinearLayout) rootView.findViewById(R.id.llayout);

        llTerm = (LinearLayout) rootView.findViewById(R.id.llayout2);
        llCourse = (LinearLayout) rootView.findViewById(R.id.llayout1);

        relBranch = (RelativeLayout) rootView.findViewById(R.id.relbranch);

        segement = (SegmentedGroup) rootView.findViewById(R.id.segmented);

        spBranch = (AutoCompleteTextView) rootView.findViewById(R.id.spbranch);
        btnClassroom = (Button) rootView.findViewById(R.id.btnselectclassroom);
        
        chkSelectAll = (CheckBox) rootView.findViewById(R.id.chkall);
        tvlabel = (TextView) rootView.findViewById(R.id.tvlabel);
        rbYear = (RadioButton) rootView.findViewById(R.id.rb1);
        rbTerm = (RadioButton) rootView.findViewById(R.id.rb2);

        fabBack = (FloatingActionButton) rootView.findViewById(R.id.fabback);
        fabEmail = (FloatingActionButton) rootView.findViewById(R.id.fabmail);
        fabNext = (FloatingActionButton) rootView.findViewById(R.id.fabnext);

        ImageView imgbranch = (ImageView) rootView.findViewById(R.id.imgbranch);

        // Wires the branch field's drop-down to listBranch.
        setDropdownFilter(spBranch, imgbranch, listBranch);

        btnClassroom.setOnClickListener(v -> {
            // Removes any earlier dialog tagged "dialog" and puts the transaction on the back
            // stack, so repeated taps never stack two pickers.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            DialogFragment dialogFrag = SelectMultipleClassRoomDialogFragment.newInstance();
            // The picker reads its rows from this static field, so it must be set before show; it
            // receives the current, possibly branch-filtered, list.
            SelectMultipleClassRoomDialogFragment.listofClassRoom1 = listOfClassroom;
            // Request code 109 is what onActivityResult matches to accept the picker's result.
            dialogFrag.setTargetFragment(ExportAnnualFinalReport.this, 109);
            dialogFrag.show(ft, "dialog");
        });

        // The select-all box serves both the student and course steps; it rebuilds that step's
        // selection as everything or nothing, then redraws the rows to match.
        chkSelectAll.setOnClickListener(view -> {
            // The term step hides this box, so only these two branches can occur.
            if (llStudent.getVisibility() == View.VISIBLE) {
                selectedlistStudent.clear();
                if (chkSelectAll.isChecked()) {
                    for (HashMap<String, String> student : listOfStudents) {
                        selectedlistStudent.add(student.get("Student_Identifier"));
                    }
                }
                setStudent();
            } else if (llCourse.getVisibility() == View.VISIBLE) {
                selectedlistCourse.clear();
                if (chkSelectAll.isChecked()) {
                    for (HashMap<String, String> course : listOfCourse) {
                        selectedlistCourse.add(course.get("Course_Identifier"));
                    }
                }
                setCourse();
            }
        });

        // Only the student and term steps show the next button; the course step replaces it with
        // the e-mail button.
        fabNext.setOnClickListener(view -> {
            if (llStudent.getVisibility() == View.VISIBLE) {
                if (selectedlistStudent.size() > 0) {
                    // Loading is asynchronous, so the back button is shown before the term step
                    // may have appeared.
                    getTermCourse();
                    fabBack.show();
                } else {
                    Utils.showToast(getActivity(), getString(R.string.select_onestudent));
                }
            } else if (llTerm.getVisibility() == View.VISIBLE) {
                // Which list must be non-empty depends on the mode radio: term ids in term mode,
                // year strings in year mode.
                if ((rbTerm.isChecked() && selectedlistTerm.size() > 0) || (rbYear.isChecked() && selectedTermYear.size() > 0)) {
                    chkSelectAll.setChecked(false);
                    segement.setVisibility(View.GONE);
                    setCourse();
                    fabNext.hide();
                    fabEmail.show();
                } else if (rbYear.isChecked()) {
                    Utils.showToast(getActivity(), "Select At Least One Academic Year");
                } else {
                    Utils.showToast(getActivity(), getString(R.string.select_oneterm));
                }
            }
        });

        // Walks one step back, course to term or term to student; the student step has no back
        // button.
        fabBack.setOnClickListener(view -> {
            if (llCourse.getVisibility()== View.VISIBLE) {
                segement.setVisibility(View.VISIBLE);
                setTerm();
                fabEmail.hide();
                fabNext.show();
            } else if (llTerm.getVisibility()== View.VISIBLE) {
                setStudent();
                segement.setVisibility(View.GONE);
                fabBack.hide();
            }
        });

        // Report and recipient are only asked for once at least one course is ticked.
        fabEmail.setOnClickListener(view -> {
            if (selectedlistCourse.size() > 0) {
                displayEmailDialog();
            } else {
                Utils.showToast(getActivity(), getString(R.string.select_onesubject));
            }
        });

        // Both mode radios redraw the term step so rows switch between single terms and whole
        // years; each mode keeps its own selection.
        rbTerm.setOnClickListener(view -> {
            setTerm();
        });

        rbYear.setOnClickListener(view -> {
            setTerm();
        });

    }

    /**
     * Copies the shared classroom list into a master copy and a working copy, so branch filtering
     * never changes the shared list or the master.
     */
    private void getClassroom() {
        listOfClassroom.clear();
        masterlistOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom);
        listOfClassroom = new ArrayList<>(masterlistOfClassroom);
    }

    /**
     * With no branches the branch row is hidden and no adapter or listeners are attached, leaving
     * the full classroom list in use.
     */
    private void setBranch() {
        if (listOfBranch.size() == 0) {
            relBranch.setVisibility(View.GONE);
            return;
        } else {
            // A single branch is filled in for the user but still must be picked from the
            // drop-down to filter the classrooms.
            if (listBranch.size() == 1) {
                spBranch.setText(listBranch.get(0));
            }
        }
        spBranch.setAdapter(spinnerAdap2(listBranch));
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String strBranch = spBranch.getText().toString();

                if (listBranch.contains(strBranch)) {
                    // Finds the clicked name's index in listBranch and uses the same index in
                    // listOfBranch to get the Branch_Identifier that filters the master list.
                    listOfClassroom = SchoolBranch.filterBranchById(masterlistOfClassroom, listOfBranch.get(listBranch.indexOf(strBranch)).get("Branch_Identifier"));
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
                // Clearing the branch text restores the unfiltered list; other text that matches
                // no branch leaves the previous list in place.
                if (s.toString().trim().length() == 0) {
                    listOfClassroom = new ArrayList<>(masterlistOfClassroom);
                }
            }
        });
    }

    // Fill students for selected classrooms (rooms coming from popup)
    private void getClassStudents() {
        listOfStudents.clear();
        selectedlistStudent.clear();
        listStudent.clear();
        // Splits the picker's id string, e.g. "4,9" gives "4" and "9", and loads each classroom's
        // students in turn.
        String[] ss = strSelectedClassroom.split(",");
        if (ss.length > 0) {
            for (String s : ss) {
                // Parse errors are caught per classroom, so one bad classroom's data does not stop
                // the others from loading.
                try {
                    JSONArray ja = new JSONArray(Student.getStudentClassroom(s));
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        HashMap<String, String> hm = new HashMap<>();
                        hm.put("Classroom_Identifier", jo.getString("Classroom_Identifier"));
                        hm.put("Classroom_Name", jo.getString("Classroom_Name"));
                        hm.put("Frist_Name", jo.getString("Frist_Name"));
                        hm.put("Last_Name", jo.getString("Last_Name"));
                        hm.put("Middle_Name", jo.getString("Middle_Name"));
                        hm.put("Gender", jo.getString("Gender"));
                        hm.put("Student_Identifier", jo.getString("Student_Identifier"));
                        // The middle name goes through getText before joining; the same full-name
                        // form is shown in each row by setStudent.
                        String name = hm.get("Frist_Name") + " " + getText(hm.get("Middle_Name")) + " " + hm.get("Last_Name");
                        listStudent.add(name);
                        listOfStudents.add(hm);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Always draws the student step, even when no students were found.
        setStudent();
    }

    /**
     * Rebuilds the student step from listOfStudents, checking rows whose Student_Identifier is in
     * selectedlistStudent.
     */
    private void setStudent() {
        llStudent.setVisibility(View.VISIBLE);
        llCourse.setVisibility(View.GONE);
        llTerm.setVisibility(View.GONE);
        chkSelectAll.setVisibility(View.VISIBLE);

        // The student step is the first step, so only next is available here.
        fabBack.hide();
        fabEmail.hide();
        fabNext.show();

        tvlabel.setText(getString(R.string.selectstudent));

        llStudent.removeAllViews();
        LayoutInflater vi = LayoutInflater.from(getActivity());

        for (int i = 0; i < listOfStudents.size(); i++) {
            View v = vi.inflate(R.layout.row_two_textview_check, llStudent, false);
            // Each row is tagged with its index into listOfStudents, which its click handler uses
            // to find the student.
            v.setTag(i);
            HashMap<String, String> c = listOfStudents.get(i);

            TextView tv1 = (TextView) v.findViewById(R.id.tv1);
            TextView tv2 = (TextView) v.findViewById(R.id.tv2);
            CheckBox chk = (CheckBox) v.findViewById(R.id.chkselect);

            tv1.setText(c.get("Frist_Name") + " " + getText(c.get("Middle_Name")) + " " + c.get("Last_Name"));
            tv2.setText(getText(c.get("Classroom_Name")));

            if (selectedlistStudent.contains(c.get("Student_Identifier"))) {
                chk.setChecked(true);
            } else {
                chk.setChecked(false);
            }

            // Checking adds the id once; unchecking removes it and clears select-all, but checking
            // every row by hand does not tick select-all.
            chk.setOnClickListener(view -> {
                int position = ((Integer) v.getTag()).intValue();
                HashMap<String, String> c1 = listOfStudents.get(position);
                if (chk.isChecked()) {
                    if (!selectedlistStudent.contains(c1.get("Student_Identifier"))) {
                        selectedlistStudent.add(c1.get("Student_Identifier"));
                    }
                } else {
                    selectedlistStudent.remove(c1.get("Student_Identifier"));
                    // Keeps select-all from showing as ticked once any student is left out.
                    chkSelectAll.setChecked(false);
                }
            });

            llStudent.addView(v);
        }
    }

    /**
     * Loads terms and courses for the chosen classrooms, or just reshows the term step when they
     * were loaded for the same id string.
     */
    private void getTermCourse() {
        // The cache is keyed by the exact id string, compared ignoring case, so a different order
        // of the same classrooms still triggers a fetch.
        if (prevClassess.equalsIgnoreCase(strSelectedClassroom)) {
            setTerm();
        } else {
            // Saved before the request so the cache key matches what is loading; both error paths
            // reset it so the next tap fetches again.
            prevClassess = strSelectedClassroom;
            listOfSchoolTerm.clear();
            listOfCourse.clear();
            mapOfTerms.clear();
            listTerm.clear();
            listCourse.clear();
            selectedlistTerm.clear();
            selectedTermYear.clear();
            selectedlistCourse.clear();

            segement.setVisibility(View.GONE);

            HashMap<String, String> queryValues = new HashMap<>();
            // class_id carries the comma-separated ids as they came from the picker.
            queryValues.put("url", Constant.URL + "final_report_term_course?class_id=" + strSelectedClassroom);

            new ParseController(getActivity(), ParseController.HttpMethod.GET, queryValues, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jo = new JSONObject(result);

                        JSONArray ja1 = jo.getJSONArray("School_Term_Data");
                        JSONArray ja2 = jo.getJSONArray("Course_Data");

                        for (int i = 0; i < ja1.length(); i++) {
                            JSONObject jo1 = ja1.getJSONObject(i);
                            HashMap<String, String> hm = new HashMap<>();
                            hm.put("School_Term_Identifier", jo1.getString("School_Term_Identifier"));
                            hm.put("Term_Name", jo1.getString("Term_Name"));
                            hm.put("School_Year", jo1.getString("School_Year"));

                            listOfSchoolTerm.add(hm);
                        }

                        for (int i = 0; i < ja2.length(); i++) {
                            JSONObject jo1 = ja2.getJSONObject(i);
                            HashMap<String, String> hm = new HashMap<>();
                            hm.put("Course_Identifier", jo1.getString("Course_Identifier"));
                            hm.put("Name", jo1.getString("Name"));

                            listCourse.add(hm.get("Name"));
                            // Every fetched course starts selected, so the course step first shows
                            // all boxes checked.
                            selectedlistCourse.add(hm.get("Course_Identifier"));
                            listOfCourse.add(hm);
                        }
                        // Sorts terms by School_Year string, newest first; the sort is stable, so
                        // terms within one year keep the server's order.
                        Collections.sort(listOfSchoolTerm, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                return rhs.get("School_Year").compareTo(lhs.get("School_Year"));
                            }
                        });

                        // Must run after the sort above so the year groups are built from the
                        // sorted terms.
                        sortTermYear();
                        setTerm();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A reply that cannot be parsed is treated like a failed request, so the
                        // next attempt refetches.
                        prevClassess = "";
                        displayErrorAlert(result);
                    }
                }

                @Override
                public void onFailed(String result) {
                    prevClassess = "";
                    displayErrorAlert(result);
                }
            });
        }
    }

    /**
     * Groups terms by year and builds the descending year list. For example, terms 5 and 6 in year
     * "B" and term 7 in year "A" give {"B":[5,6],"A":[7]} and the list ["B","A"].
     */
    private void sortTermYear(){

        mapOfTerms.clear();
        listTermYear.clear();
        for (HashMap<String,String> hm : listOfSchoolTerm) {
            if (mapOfTerms.containsKey(hm.get("School_Year"))) {
                // An existing year gets the term added; a new year also gets its one entry in
                // listTermYear, so each year appears there once.
                mapOfTerms.get(hm.get("School_Year")).add(hm.get("School_Term_Identifier"));
            } else {
                List<String> terms = new ArrayList<>();
                terms.add(hm.get("School_Term_Identifier"));
                mapOfTerms.put(hm.get("School_Year"), terms);
                listTermYear.add(hm.get("School_Year"));
            }
        }

        // Descending string order; it matches numeric order only when the years have the same
        // length and format.
        Collections.sort(listTermYear, new Comparator<String>() {
            @Override
            public int compare(String t, String t1) {
                return t1.compareTo(t);
            }
        });
    }

    /**
     * Shows the course step, listing names in ascending order and ticking the boxes whose ids are
     * selected.
     */
    private void setCourse() {
        llStudent.setVisibility(View.GONE);
        llCourse.setVisibility(View.VISIBLE);
        llTerm.setVisibility(View.GONE);
        chkSelectAll.setVisibility(View.VISIBLE);

        tvlabel.setText(getString(R.string.select_course));

        llCourse.removeAllViews();
        LayoutInflater vi = LayoutInflater.from(getActivity());

        Collections.sort(listCourse, new Comparator<String>() {
            @Override
            public int compare(String s11, String s2) {
                return s11.compareTo(s2);
            }
        });
        // Keep the course maps in the same order as the sorted names shown in each row
        Collections.sort(listOfCourse, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("Name").compareTo(rhs.get("Name"));
            }
        });

        // Ticks select-all when the counts match, e.g. 3 selected of 3 courses; selections only
        // ever add ids taken from listOfCourse, so equal counts mean all are chosen.
        if (selectedlistCourse.size() == listOfCourse.size()) {
            chkSelectAll.setChecked(true);
        } else {
            chkSelectAll.setChecked(false);
        }

        for (int i = 0; i < listOfCourse.size(); i++) {
            View v = vi.inflate(R.layout.row_one_textview_select, llCourse, false);
            v.setTag(i);
            HashMap<String, String> c = listOfCourse.get(i);
            TextView tv = (TextView) v.findViewById(R.id.tv1);
            CheckBox chk = (CheckBox) v.findViewById(R.id.chkselect);

            tv.setText(listCourse.get(i));

            if (selectedlistCourse.contains(c.get("Course_Identifier"))) {
                chk.setChecked(true);
            } else {
                chk.setChecked(false);
            }

            chk.setOnClickListener(view -> {
                int position = ((Integer) v.getTag()).intValue();
                HashMap<String, String> c1 = listOfCourse.get(position);
                if (chk.isChecked()) {
                    if (!selectedlistCourse.contains(c1.get("Course_Identifier"))) {
                        selectedlistCourse.add(c1.get("Course_Identifier"));
                    }
                } else {
                    selectedlistCourse.remove(c1.get("Course_Identifier"));
                }
            });

            llCourse.addView(v);
        }
    }

    /**
     * Shows the term step in one of two modes chosen by the term radio; select-all is hidden
     * because this step has no bulk selection.
     */
    private void setTerm() {
        llStudent.setVisibility(View.GONE);
        llCourse.setVisibility(View.GONE);
        llTerm.setVisibility(View.VISIBLE);
        chkSelectAll.setVisibility(View.GONE);

        segement.setVisibility(View.VISIBLE);

        llTerm.removeAllViews();
        LayoutInflater vi = LayoutInflater.from(getActivity());

        // Term mode lists each term with its year and stores School_Term_Identifier values in
        // selectedlistTerm.
        if (rbTerm.isChecked()) {
            tvlabel.setText(getString(R.string.select_school_term));
            for (int i = 0; i < listOfSchoolTerm.size(); i++) {
                View v = vi.inflate(R.layout.row_two_textview_check, llTerm, false);
                v.setTag(i);
                HashMap<String, String> c = listOfSchoolTerm.get(i);

                TextView tv1 = (TextView) v.findViewById(R.id.tv1);
                TextView tv2 = (TextView) v.findViewById(R.id.tv2);
                CheckBox chk = (CheckBox) v.findViewById(R.id.chkselect);

                tv1.setText(c.get("Term_Name"));
                tv2.setText(c.get("School_Year"));

                if (selectedlistTerm.contains(c.get("School_Term_Identifier"))) {
                    chk.setChecked(true);
                } else {
                    chk.setChecked(false);
                }

                chk.setOnClickListener(view -> {
                    int position = ((Integer) v.getTag()).intValue();
                    HashMap<String, String> c1 = listOfSchoolTerm.get(position);
                    if (chk.isChecked()) {
                        if (!selectedlistTerm.contains(c1.get("School_Term_Identifier"))) {
                            selectedlistTerm.add(c1.get("School_Term_Identifier"));
                        }
                    } else {
                        selectedlistTerm.remove(c1.get("School_Term_Identifier"));
                    }
                });

                llTerm.addView(v);
            }
        } else {
            // Year mode lists each distinct year from listTermYear and stores the year strings in
            // selectedTermYear.
            tvlabel.setText("Select Academic Year");

            for (String term : listTermYear) {
                View v = vi.inflate(R.layout.row_two_textview_check, llTerm, false);
                // Rows are tagged with the year string itself, so the handler needs no index
                // lookup.
                v.setTag(term);

                TextView tv1 = (TextView) v.findViewById(R.id.tv1);
                TextView tv2 = (TextView) v.findViewById(R.id.tv2);
                CheckBox chk = (CheckBox) v.findViewById(R.id.chkselect);

                tv1.setText(term);
                tv2.setText("");

                if (selectedTermYear.contains(term)) {
                    chk.setChecked(true);
                } else {
                    chk.setChecked(false);
                }

                chk.setOnClickListener(view -> {
                    String termYear = ((String)v.getTag());
                    if (chk.isChecked()) {
                        if (!selectedTermYear.contains(termYear)) {
                            selectedTermYear.add(termYear);
                        }
                    } else {
                        selectedTermYear.remove(termYear);
                    }
                });

                llTerm.addView(v);
            }
        }
    }

    /**
     * Receives the picker's result: the number of classrooms chosen and their comma-separated ids.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 109 is the request code set with setTargetFragment when the picker opens.
        if (requestCode == 109) {
            if (data != null) {
                // Cleared first so a zero count leaves no stale ids.
                strSelectedClassroom = "";
                int count = data.getIntExtra("selectedcnumber", 0);
                // With a positive count the students are reloaded; with zero only the button label
                // resets, and the rows already drawn stay on screen.
                if (count > 0) {
                    btnClassroom.setText(count + " Classroom(s) Selected");
                    strSelectedClassroom = data.getStringExtra("selectedclassroom");
                    getClassStudents();
                } else {
                    btnClassroom.setText(getString(R.string.select_classes));
                }
            }
        }
    }

    /**
     * Shows a dialog where at most one of the detail or summary report types is ticked, with an
     * optional recipient e-mail, then calls sendData.
     */
    private void displayEmailDialog() {

        HashMap<String, String> hmreport = new HashMap<>();
        hmreport.put(getString(R.string.detail_report), "false");
        hmreport.put(getString(R.string.summary_report), "false");

        // The rows iterate over this set, a HashSet, so the order of the two rows is not fixed.
        Set<String> key = new HashSet<>(hmreport.keySet());

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.selectexportreporttypedialog);

        Button btntitle = dialog.findViewById(R.id.btntitle);
        btntitle.setText(getString(R.string.enter_email));

        final EditText edtReceiverEmail = dialog.findViewById(R.id.edtreceiver_email);
        final LinearLayout llayout = dialog.findViewById(R.id.llayout);

        LayoutInflater vi = LayoutInflater.from(getActivity());

        // With one student the report type rows are hidden, so nothing can be ticked and the
        // report type stays detail.
        if (selectedlistStudent.size() == 1) {
            llayout.setVisibility(View.GONE);
        }

        // Each row is tagged with its label, which is also its key in hmreport.
        for (final String s : key) {
            final View v = vi.inflate(R.layout.rowselectschool, llayout, false);
            v.setTag(s);

            TextView tv = (TextView) v.findViewById(R.id.schoolname);
            final CheckBox chk = (CheckBox) v.findViewById(R.id.chkschool);

            tv.setText(s);

            chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String scode = (String) v.getTag();
                    if (chk.isChecked()) {
                        // Ticking a row first clears every flag and every box, then sets only this
                        // one, so the boxes behave like radio buttons.
                        for (String st1 : key) {
                            hmreport.put(st1, "false");
                        }
                        int count = llayout.getChildCount();
                        for (int i = 0; i < count; i++) {
                            CheckBox chk1 = llayout.getChildAt(i).findViewById(R.id.chkschool);
                            // The e-mail field and the layout's own row hold no report box.
                            if (chk1 != null)
                                chk1.setChecked(false);
                        }
                        hmreport.put(scode, "true");
                        chk.setChecked(true);
                    } else {
                        // Unticking leaves both flags false, which submits as a detail report.
                        hmreport.put(scode, "false");
                    }
                }
            });
            llayout.addView(v);
        }

        Button btnSubmit = dialog.findViewById(R.id.btnsubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Utils.hideSoftKeyboard(getActivity(), arg0);
                // Reads the flags through the same string resources used as keys, so the keys and
                // labels always match.
                boolean isDetail = getText(hmreport.get(getString(R.string.detail_report))).equals("true");
                boolean isSummary = getText(hmreport.get(getString(R.string.summary_report))).equals("true");
                // Detail report (1) is the default; only a ticked summary row changes it to 0.
                String reportType = "1";

                if (isSummary){
                    reportType = "0";
                }

                String strEmail = edtReceiverEmail.getText().toString();

                // A blank field falls back to the school e-mail stored in preferences.
                if (getText(strEmail).trim().length() == 0) {
                    strEmail = pref.getSchoolEmail();
                }
                // Only a non-empty address is checked for validity; an invalid one keeps the
                // dialog open, while an empty result is sent as is.
                if (getText(strEmail).length() > 0) {
                    if (!Utils.isValidEmail(strEmail)) {
                        Utils.showToast(getActivity(), getString(R.string.invalid_email));
                    } else {
                        sendData(strEmail, Integer.parseInt(reportType));
                        dialog.dismiss();
                    }
                } else {
                    sendData(strEmail, Integer.parseInt(reportType));
                    dialog.dismiss();
                }
            }
        });
        Button btnClose = (Button) dialog.findViewById(R.id.btnclose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Builds the report request and posts it. Ids are turned into numbers with Integer.valueOf; a
     * non-numeric id throws, is caught by the outer catch and printed, and no request is sent.
     */
    private void sendData(String strEmail,int reportType) {
        try {
            JSONArray ja = new JSONArray();

            JSONArray jtermid = new JSONArray();

            // In year mode each selected year expands into all its term ids through mapOfTerms,
            // e.g. year "B" mapped to [5,6] adds 5 and 6.
            if (rbTerm.isChecked()){
                for (String s : selectedlistTerm) {
                    jtermid.put(Integer.valueOf(s));
                }
            } else {
                for (String s : selectedTermYear) {
                    for (String s1 : mapOfTerms.get(s)) {
                        jtermid.put(Integer.valueOf(s1));
                    }
                }
            }

            JSONArray jcourseid = new JSONArray();
            for (String s : selectedlistCourse) {
                jcourseid.put(Integer.valueOf(s));
            }

            // Every student entry shares the same term and course arrays, so all students get the
            // same terms and courses.
            for (String s : selectedlistStudent) {
                JSONObject jo = new JSONObject();
                jo.put("Student_Identifier", Integer.valueOf(s));
                jo.put("School_Term_Identifier", jtermid);
                jo.put("Course_Identifier", jcourseid);
                ja.put(jo);
            }

            JSONObject jo = new JSONObject();
            jo.put("User_Identifier", pref.getUserId());
            // Detail carries the number from the dialog: 1 for detail, 0 for summary.
            jo.put("Detail", reportType);
            jo.put("Send_Notification", 1);
            jo.put("Recepient_Email", strEmail);
            jo.put("Student_List", ja);

            HashMap<String, String> queryValues = new HashMap<>();
            queryValues.put("url", Constant.URL + "student_performance_report");
            queryValues.put("body", jo.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, queryValues, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        // Only the exact message "Rendering completed.", compared ignoring case,
                        // shows the success alert naming the recipient; any other parsed reply
                        // shows nothing.
                        if (jo.optString("message").equalsIgnoreCase("Rendering completed.")) {
                            jo = new JSONObject();
                            jo.put("message", "Annual Report Generated Successfully. \nThe report will be sent to " + strEmail + " shortly");
                            displaySuccessAlert(jo.toString());
                        }
                    } catch (Exception e) {
                        // A reply that is not JSON is shown as raw text.
                        displayMessage(result);
                    }
                    // After any success reply, student and term selections are cleared and the
                    // wizard returns to the student step; course selections and the cached terms
                    // remain for the next report.
                    selectedlistStudent.clear();
                    selectedlistTerm.clear();
                    selectedTermYear.clear();
                    chkSelectAll.setChecked(false);
                    setStudent();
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

}
