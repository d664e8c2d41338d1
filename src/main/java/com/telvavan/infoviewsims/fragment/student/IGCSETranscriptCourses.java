/*
 * Builds a two-level picker from cached data and turns the chosen classroom's students into
 * tappable rows. onCreateView loads every cached classroom into masterListOfClassroom once.
 * Picking a branch copies that branch's classrooms into listOfClassroom, and setClassroom sorts
 * them and rebuilds the parallel name list listClassroom that feeds the classroom dropdown.
 * Picking a classroom looks its name up in listClassroom to find the matching map, then reads that
 * classroom's students from the student cache. Each student gets a row in llStudents whose tap
 * commits the transcript screen.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry to the IGCSE transcript: the user picks branch and classroom, then taps one of the
 * classroom's students, which opens IGCSEStudentTranscript with StudentName, StudentID and
 * BranchID for that student.
 */
public class IGCSETranscriptCourses extends BaseFragment {

    private UserPreference pref;
    private AutoCompleteTextView spBranch, spClassroom;
    private LinearLayout llStudents;

    /**
     * These are copies, not shared lists, so changes here leave the SchoolBranch lists untouched;
     * lookups assume listBranch.get(i) names the branch held in listOfBranch.get(i).
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * All classrooms (after the user's branch filter) and the ones of the chosen branch. Positions
     * in listClassroom match listOfClassroom because both are built in the same sorted order.
     */
    private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    private List<String> listClassroom = new ArrayList<>();
    /**
     * Holds the students of the last classroom picked and is rebuilt on every classroom pick.
     */
    private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.igcsetranscriptcourses, container, false);
        pref = new UserPreference(getActivity());
        initUI(view);
        // getClassroom ends in setClassroom, which uses spClassroom, so it must run after initUI
        // has found the views.
        getClassroom();
        setTitle(getString(R.string.igcse_student_transcript));
        return view;
    }

    private void initUI(View view) {
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        spClassroom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
        llStudents = (LinearLayout) view.findViewById(R.id.llstudents);
        ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
        ImageView imgClassroom = (ImageView) view.findViewById(R.id.imgclassroom);
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spClassroom, imgClassroom, listClassroom);

        // The branch picker is shown only when branches exist; a single branch is preselected.
        if (listOfBranch.size() > 0)
            view.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);
        spBranch.setAdapter(spinnerAdap2(listBranch));
        // With exactly one branch its name is filled in, but setText fires no item click, so
        // listOfClassroom keeps every classroom from getClassroom instead of being filtered to
        // that branch.
        if (listBranch.size() == 1)
            spBranch.setText(listBranch.get(0));

        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // The branch is found by the shown text rather than by position, because the
                // position refers to the dropdown's possibly filtered entries; text that matches
                // no branch exactly is ignored.
                int index = listBranch.indexOf(spBranch.getText().toString());
                if (index < 0)
                    return;
                String branchId = listOfBranch.get(index).get("Branch_Identifier");
                // Filtering always starts from masterListOfClassroom, so choosing another branch
                // never narrows an already narrowed list; identifiers are compared ignoring case.
                listOfClassroom.clear();
                for (HashMap<String, String> map : masterListOfClassroom) {
                    if (branchId.equalsIgnoreCase(map.get("Branch_Identifier")))
                        listOfClassroom.add(map);
                }
                // The old classroom choice and its student rows do not belong to the new branch,
                // so both are cleared before the dropdown is rebuilt.
                spClassroom.setText("");
                llStudents.removeAllViews();
                setClassroom();
            }
        });

        spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // The index is valid in listOfClassroom because setClassroom built listClassroom
                // from listOfClassroom in the same sorted order.
                int index = listClassroom.indexOf(spClassroom.getText().toString());
                if (index > -1)
                    getStudent(listOfClassroom.get(index));
            }
        });
    }

    /**
     * Classrooms come from the cached classroom list, limited to the user's branches.
     */
    private void getClassroom() {
        // An empty cache ends with a toast and no classrooms; an entry missing
        // Classroom_Identifier or Classroom_Name aborts the whole load through the catch.
        listOfClassroom.clear();
        try {
            JSONArray array = new JSONArray(pref.getClassroomCache());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("Classroom_Identifier", obj.getString("Classroom_Identifier"));
                map.put("Classroom_Name", obj.getString("Classroom_Name"));
                map.put("Branch_Identifier", obj.optString("Branch_Identifier"));
                listOfClassroom.add(map);
            }
            if (listOfClassroom.size() == 0) {
                Utils.showToast(getActivity(), getString(R.string.fail_classroom));
                return;
            }
            // The branch filter runs only here; the master copy is taken before setClassroom sorts
            // listOfClassroom, so it keeps cache order.
            listOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(listOfClassroom));
            masterListOfClassroom = new ArrayList<>(listOfClassroom);
            setClassroom();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.fail_classroom));
        }
    }

    private void setClassroom() {
        // Sorting is case-sensitive String order, so for example "Year 10" comes before "Year 9",
        // and names starting with a capital come before lowercase ones.
        Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("Classroom_Name").compareTo(rhs.get("Classroom_Name"));
            }
        });
        listClassroom.clear();
        for (HashMap<String, String> map : listOfClassroom)
            listClassroom.add(map.get("Classroom_Name"));
        // The adapter gets its own copy because the next setClassroom clears listClassroom, which
        // would otherwise empty the list the current adapter shows.
        spClassroom.setAdapter(spinnerAdap2(new ArrayList<>(listClassroom)));
    }

    /**
     * Students of the classroom from the cached student list, sorted by first name.
     */
    private void getStudent(HashMap<String, String> classroom) {
        listOfStudent.clear();
        // Rows from the previous classroom are removed even when the new classroom turns out to
        // have no students.
        llStudents.removeAllViews();
        try {
            // A malformed entry stops parsing at that point; students read before it are still
            // listed.
            JSONArray array = new JSONArray(Student.getStudentClassroom(classroom.get("Classroom_Identifier")));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("Student_Identifier", json.getString("Student_Identifier"));
                // Name is first name, a space, then last name, so the sort below orders by first
                // name and then by last name.
                map.put("Name", json.getString("Frist_Name") + " " + json.getString("Last_Name"));
                // Each student takes the classroom's Branch_Identifier, which is later passed on
                // as BranchID.
                map.put("Branch_Identifier", classroom.get("Branch_Identifier"));
                listOfStudent.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listOfStudent.size() == 0) {
            Utils.showToast(getActivity(), getString(R.string.fail_student));
            return;
        }
        Collections.sort(listOfStudent, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("Name").compareTo(rhs.get("Name"));
            }
        });
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final HashMap<String, String> student : listOfStudent) {
            View row = inflater.inflate(R.layout.rowigcsetranscriptstudent, llStudents, false);
            ((TextView) row.findViewById(R.id.tvstudentname)).setText(student.get("Name"));
            // Each listener keeps its own student map, so a tap sends exactly that row's name and
            // identifiers.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("StudentName", student.get("Name"));
                    bundle.putString("StudentID", student.get("Student_Identifier"));
                    bundle.putString("BranchID", student.get("Branch_Identifier"));
                    mCommitCallback.onFragmentCommit(IGCSEStudentTranscript.newInstance(bundle), true);
                }
            });
            llStudents.addView(row);
        }
    }
}
