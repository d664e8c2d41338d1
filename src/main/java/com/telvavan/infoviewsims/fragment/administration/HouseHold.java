/*
 * Reads the household map and the list of student entries from the arguments, fills the header,
 * and adds one row per entry with the student's name and classroom. Each entry is parsed as JSON
 * when needed. If parsing fails, the entry is treated as a plain name, so both forms display. join
 * turns the same list into the comma-separated id strings and the name list that the billing and
 * invoice-item screens take. With no arguments, the header stays unfilled, no rows are added and
 * the buttons get no click actions.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.financial.HouseHoldBilling;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One household of the household report: its name, the number of students and one row per
 * student. HouseHoldReport passes "HH_Map" (House_Hold_Name, Num_Of_Students,
 * Legal_Guardian_Identifier) and "Student_List" (the household's entries of the report's
 * Students array, as text). "Billing" and "Invoice items" open HouseHoldBilling and
 * SetupStudentInvoiceItems for the household's students.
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
        UserPreference pref = new UserPreference(getActivity());
        Button btnBilling = view.findViewById(R.id.btnbilling);
        Button btnInvoiceItems = view.findViewById(R.id.btninvoiceitems);
        // Permission decides only visibility; the click listeners are set below, and only when
        // arguments exist.
        btnBilling.setVisibility(pref.getPERMISSION_HOUSEHOLDBILLING() ? View.VISIBLE : View.GONE);
        btnInvoiceItems.setVisibility(pref.getPERMISSION_SETUPSTUDENTINVOICEITEMS() ? View.VISIBLE : View.GONE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            HashMap<String, String> hMap = (HashMap<String, String>) bundle.getSerializable("HH_Map");
            ArrayList<String> studentList = bundle.getStringArrayList("Student_List");
            // The lambdas capture studentList, so the values are joined at click time from the
            // list passed in.
            btnBilling.setOnClickListener(v -> {
                Bundle args = new Bundle();
                args.putString("fromUI", "HouseHold");
                // Ids go as a comma-separated string of distinct values, for example 4,7; names go
                // as First Last joined by a comma and a space.
                args.putString("student_id", join(studentList, "Student_Identifier"));
                args.putString("student_name", join(studentList, null));
                mCommitCallback.onFragmentCommit(HouseHoldBilling.newInstance(args), true);
            });
            btnInvoiceItems.setOnClickListener(v -> {
                Bundle args = new Bundle();
                args.putString("fromUI", "HouseHold");
                // Distinct classroom ids, so two students in one classroom give a single id.
                args.putString("classid", join(studentList, "Classroom_Identifier"));
                args.putString("studentid", join(studentList, "Student_Identifier"));
                SetupStudentInvoiceItems invoiceItems = new SetupStudentInvoiceItems();
                invoiceItems.setArguments(args);
                mCommitCallback.onFragmentCommit(invoiceItems, true);
            });
            if (hMap != null) {
                tvHousehold.setText(getText(hMap.get("House_Hold_Name")));
                tvNumber.setText(getText(hMap.get("Num_Of_Students")));
            }
            if (studentList != null) {
                for (String student : studentList) {
                    // Inflated with the container as parent for its layout params but not
                    // attached, then added explicitly.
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
            // Frist_Name is read first; First_Name is used only when Frist_Name is absent.
            String first = object.has("Frist_Name") ? object.getString("Frist_Name") : object.optString("First_Name");
            return getText(object.optString("Last_Name")) + ", " + getText(first) + " " + getText(object.optString("Middle_Name"));
        } catch (Exception e) {
            // The entry is not a JSON object, so the entry itself is shown as the name.
            return getText(student);
        }
    }

    private String classroomName(String student) {
        try {
            return getText(new JSONObject(student).optString("Classroom_Name"));
        } catch (Exception e) {
            // A plain-name entry has no classroom, so the row's classroom text is blank.
            return "";
        }
    }

    /**
     * The distinct values of a field of the student entries, comma-separated (e.g. the classroom
     * ids "1,2"); with no field, the students' names "First Last" joined by ", ".
     */
    private String join(ArrayList<String> students, String field) {
        ArrayList<String> values = new ArrayList<>();
        if (students != null) {
            for (String student : students) {
                String value;
                try {
                    JSONObject object = new JSONObject(student);
                    String first = object.has("Frist_Name") ? object.getString("Frist_Name") : object.optString("First_Name");
                    // For example, an entry with First_Name Ann and Last_Name Lee gives Ann Lee
                    // when no field is given, or its Student_Identifier value when that field is
                    // asked for; optString gives an empty string for a missing key.
                    value = field == null ? getText(first) + " " + getText(object.optString("Last_Name")) : object.optString(field);
                } catch (Exception e) {
                    value = field == null ? getText(student) : "";
                }
                // Blank values are skipped. Duplicates are dropped only when a field is given, so
                // two students with the same name both appear, while classroom ids 1, 2, 1 give
                // 1,2.
                if (value.trim().length() > 0 && (field == null || !values.contains(value))) {
                    values.add(value);
                }
            }
        }
        // Field values are joined with a bare comma, names with a comma and a space.
        return TextUtils.join(field == null ? ", " : ",", values);
    }
}
