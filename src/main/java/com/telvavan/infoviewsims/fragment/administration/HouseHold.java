package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One household of the household report: its name, the number of students and one row per
 * student. HouseHoldReport passes "HH_Map" (House_Hold_Name, Num_Of_Students,
 * Legal_Guardian_Identifier) and "Student_List" (the household's entries of the report's
 * Students array, as text).
 */
public class HouseHold extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.household, container, false);
        setTitle(getString(R.string.house_hold_report));
        TextView tvHousehold = view.findViewById(R.id.tvhousehold);
        TextView tvNumber = view.findViewById(R.id.tvnumber);
        LinearLayout llayout = view.findViewById(R.id.llayout);

        Bundle bundle = getArguments();
        if (bundle != null) {
            HashMap<String, String> hMap = (HashMap<String, String>) bundle.getSerializable("HH_Map");
            ArrayList<String> studentList = bundle.getStringArrayList("Student_List");
            if (hMap != null) {
                tvHousehold.setText(getText(hMap.get("House_Hold_Name")));
                tvNumber.setText(getText(hMap.get("Num_Of_Students")));
            }
            if (studentList != null) {
                for (String student : studentList) {
                    View row = inflater.inflate(R.layout.rowhousehold, llayout, false);
                    TextView tvStudent = row.findViewById(R.id.tvstudentname);
                    TextView tvClassroom = row.findViewById(R.id.tvclassroom);
                    tvStudent.setText(studentName(student));
                    tvClassroom.setText(classroomName(student));
                    llayout.addView(row);
                }
            }
        }
        return view;
    }

    /**
     * An entry is either the student's name or a student object; for an object the name is built
     * as "Last, First Middle".
     */
    private String studentName(String student) {
        try {
            JSONObject object = new JSONObject(student);
            String first = object.has("Frist_Name") ? object.getString("Frist_Name") : object.optString("First_Name");
            return getText(object.optString("Last_Name")) + ", " + getText(first) + " " + getText(object.optString("Middle_Name"));
        } catch (Exception e) {
            return getText(student);
        }
    }

    private String classroomName(String student) {
        try {
            return getText(new JSONObject(student).optString("Classroom_Name"));
        } catch (Exception e) {
            return "";
        }
    }
}
