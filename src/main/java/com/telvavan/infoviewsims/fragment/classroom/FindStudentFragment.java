/*
 * Searches Student.arrStudentlist in memory, with no network request, and lists each match as a
 * tappable row. The search button hides the keyboard and calls findStudent, which clears old rows,
 * filters the list by the search text, sorts matches by last name, and inflates one row per match
 * into llStudents. Tapping a row publishes that student on MainActivity and commits the student
 * dashboard through mCommitCallback.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.student.StudentDashboardFragment;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Student mini profile: finds students of the cached student list by name or school id and shows
 * each match's classroom, gender, date of birth and guardian contact. Tapping a match opens that
 * student's dashboard.
 */
public class FindStudentFragment extends BaseFragment {

    private EditText etSearch;
    /**
     * Holds one inflated row per match; it is emptied at the start of every search.
     */
    private LinearLayout llStudents;

    /**
     * The bundle becomes the fragment's arguments; callers pass null.
     */
    public static FindStudentFragment newInstance(Bundle bundle) {
        FindStudentFragment fragment = new FindStudentFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.findstudent, container, false);
        setTitle(getString(R.string.studentminiprofile));
        etSearch = (EditText) view.findViewById(R.id.etsearch);
        llStudents = (LinearLayout) view.findViewById(R.id.llstudents);
        view.findViewById(R.id.btnfindstudent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getActivity(), v);
                findStudent();
            }
        });
        return view;
    }

    /**
     * A student matches when the text is part of the first, middle or last name, or of the school
     * generated id, ignoring case.
     */
    private void findStudent() {
        // Lowercased once here, with each candidate lowercased below, so matching ignores case;
        // for example "ann" matches the name "Anna Lee" and the id "ANN-04".
        String strSearch = etSearch.getText().toString().trim().toLowerCase();
        // Rows are removed before the empty check, so an empty search also clears the previous
        // results.
        llStudents.removeAllViews();
        if (strSearch.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.student_name));
            return;
        }
        ArrayList<Student> listOfMatches = new ArrayList<>();
        for (Student student : Student.arrStudentlist) {
            // The name parts are joined with single spaces, so for example first "Mary" and middle
            // "Ann" give "mary ann …", and the search "mary ann" matches across both parts.
            String name = (getText(student.getFrist_Name()) + " " + getText(student.getMiddle_Name()) + " "
                    + getText(student.getLast_Name())).toLowerCase();
            if (name.contains(strSearch)
                    || getText(student.getSchoolGeneratedId()).toLowerCase().contains(strSearch)) {
                listOfMatches.add(student);
            }
        }
        // When no student matches, the list stays empty and only the toast is shown.
        if (listOfMatches.size() == 0) {
            Utils.showToast(getActivity(), getString(R.string.fail_student));
            return;
        }
        // Only the last name is compared, via Utils.sortString.
        Collections.sort(listOfMatches, new Comparator<Student>() {
            @Override
            public int compare(Student lhs, Student rhs) {
                return Utils.sortString(getText(lhs.getLast_Name()), getText(rhs.getLast_Name()), true);
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final Student student : listOfMatches) {
            // Inflating with llStudents as parent but without attaching gives the row that
            // container's layout params; addView below then attaches it.
            View row = inflater.inflate(R.layout.rowfindstudent, llStudents, false);
            ((TextView) row.findViewById(R.id.tvname)).setText(getText(student.getLast_Name()) + " "
                    + getText(student.getFrist_Name()) + " " + getText(student.getMiddle_Name()));
            ((TextView) row.findViewById(R.id.tvclassroom)).setText(getString(R.string.classroom) + ": "
                    + getText(student.getClassroom_Name()));
            ((TextView) row.findViewById(R.id.tvstudentid)).setText(getString(R.string.studentid) + ": "
                    + getText(student.getSchoolGeneratedId()));
            ((TextView) row.findViewById(R.id.tvgender)).setText(getText(student.getGender()));
            ((TextView) row.findViewById(R.id.tvdob)).setText(getString(R.string.dob) + ": "
                    + Utils.getDateForAPP(student.getDate_Of_Birth()));
            ((TextView) row.findViewById(R.id.tvguardianphone)).setText(getString(R.string.legal_guardian) + ": "
                    + getText(student.getLegal_Guardian_Mobile_Number_1()));
            row.setOnClickListener(new View.OnClickListener() {
                // Publishes the chosen student on MainActivity and also passes it in the bundle,
                // then opens the dashboard, as the student search does.
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).studentId = student.getStudent_Identifier();
                    ((MainActivity) getActivity()).classId = student.getClassroom_Identifier();
                    ((MainActivity) getActivity()).studentName = student.getFrist_Name() + " " + student.getLast_Name();
                    ((MainActivity) getActivity()).Legal_GuardianIdentifier = student.getLegal_Guardian_Identifier();
                    Bundle bundle = new Bundle();
                    bundle.putString("student_id", student.getStudent_Identifier());
                    bundle.putString("student_name", student.getFrist_Name() + " " + student.getLast_Name());
                    bundle.putString("classid", student.getClassroom_Identifier());
                    bundle.putString("School_Generated_Id", student.getSchoolGeneratedId());
                    StudentDashboardFragment studentDashboardFragment = StudentDashboardFragment.getInstance(bundle);
                    mCommitCallback.onFragmentCommit(studentDashboardFragment, true);
                }
            });
            llStudents.addView(row);
        }
    }
}
