/*
 * Builds a discount report screen. Picking a classroom sets classID and loads that class's active
 * students into the student dropdown. Submit validates the dates, resolves an optional student id,
 * and requests the report. The response fills discountReport, which is sorted by created date and
 * shown as one tapped-to-expand row per record. Tapping a row parses that record's details JSON
 * into listOfDetails and shows the line items in a dialog. Choosing a classroom before submitting
 * is what sets classID; otherwise it stays "" and is sent empty.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillDiscountReport extends BaseFragment {
    private AutoCompleteTextView classroom, student;
    private ImageView classimg, studentimg, startimg, endimg;
    private LinearLayout layout;
    private Button submit;
    private TextView Studname, StudAmount, StudentDate, discountAmount, StudDiscount;
    private EditText start, end;
    /**
     * classID starts as "" and changes only when a dropdown item is picked. sID, startDate and
     * endDate are rewritten on every submit and then read by getDiscountItems. Most of the
     * remaining strings are scratch values that showDiscountItems overwrites for each row.
     */
    String classID = "", startDate, endDate, discounted_amount, stud_amount, stud_discount, fname, Mname, Lname, student_full_name, time, discount_date, sID, date, edDate, strtDate, status;


    private String[] student_List, class_List;

    private UserPreference pref;
    /**
     * Holds the rows of the latest report response. It is cleared before each request and sorted
     * in place by setData before rendering.
     */
    private ArrayList<HashMap<String, String>> discountReport = new ArrayList<>();

    /**
     * Kept index-aligned with listClassroom, so the position of a picked name maps back to its
     * identifier.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    /**
     * Kept in the same order as listStudent. Submit reads the Student_Identifier of an entry whose
     * built name equals the typed text.
     */
    private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<>();
    /**
     * Holds the line items of the row last tapped. It is cleared at the start of each tap, so only
     * one dialog's data is held at a time.
     */
    private ArrayList<HashMap<String, String>> listOfDetails = new ArrayList<>();
    private List<String> listClassroom = new ArrayList<String>();
    private List<String> listStudent = new ArrayList<String>();
    private List<String> listTerm = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.billdiscountreport, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        setTitle("Discount Report");
        // Created before setClassroom runs, because setClassroom checks the preference's classroom
        // list.
        pref = new UserPreference(getActivity());
        initUI(rootView);
        // Runs after initUI because it wires the classroom and classimg views that initUI looks
        // up.
        setClassroom();
        return rootView;
    }

    private void initUI(View v) {
        submit = (Button) v.findViewById(R.id.subfind);
        layout = (LinearLayout) v.findViewById(R.id.Xlayout);
        classroom = (AutoCompleteTextView) v.findViewById(R.id.class_dropdown);
        classimg = (ImageView) v.findViewById(R.id.imgCdrop);
        student = (AutoCompleteTextView) v.findViewById(R.id.studdown);
        studentimg = (ImageView) v.findViewById(R.id.findme);
        start = (EditText) v.findViewById(R.id.startdate);
        end = (EditText) v.findViewById(R.id.end_date);
        startimg = (ImageView) v.findViewById(R.id.imgforStart);
        endimg = (ImageView) v.findViewById(R.id.imgEndCal);
        class_List = getResources().getStringArray(R.array.classroom);
        student_List = getResources().getStringArray(R.array.studentarray);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears earlier results at once, so a submit that fails validation leaves the
                // result area empty rather than stale.
                layout.removeAllViews();
                startDate = start.getText().toString().trim();
                endDate = end.getText().toString().trim();
                // An empty student box means no student filter (sID becomes ""). If the typed text
                // matches no loaded name, sID stays empty.
                if (student.getText().toString().trim().length() > 0) {
                    // Reset on every submit so an id from an earlier search is never reused.
                    sID = "";
                    if (listOfStudent.size() > 0) {
                        for (HashMap<String, String> map : listOfStudent) {
                            // Builds the name exactly as setStudent builds dropdown entries, so a
                            // picked suggestion matches character for character. For example, a
                            // null middle name gives "Asha" + two spaces + "Rao".
                            String studentName = (map.get("Frist_Name") + " " + map.get("Middle_Name") + " " + map.get("Last_Name")).replace("null", "");
                            // The loop does not stop at a match, so if two students share a name,
                            // the last one in the list supplies the id.
                            if (studentName.equals(student.getText().toString().trim())) {
                                sID = map.get("Student_Identifier");
                            }
                        }
                    }
                } else {
                    sID = "";
                }
                if (startDate != null || endDate != null) {
                    if (startDate.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.startdate));
                    } else if (endDate.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.enddate));
                    } else if (Utils.chkUIDateIsValid(startDate) && Utils.chkUIDateIsValid(endDate)) {
                        try {
                            // Both dates use the dd/MM/yyyy form. Because before() is strict,
                            // equal start and end dates pass, so a single-day range is allowed.
                            SimpleDateFormat dates = new SimpleDateFormat("dd/MM/yyyy");
                            Date d1 = dates.parse(startDate);
                            Date d2 = dates.parse(endDate);
                            if (d2.before(d1)) {
                                Utils.showToast(getActivity(), getString(R.string.dateerror));
                            } else {
                                getDiscountItems(sID);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                    }
                }

            }
        });
        startimg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap makes a new picker that writes its chosen date into the start field.
                // The end picker below does the same for the end field.
                DatePickerFragment date = new DatePickerFragment();
                date.setEditTextToDisplay(start);
                date.show(getChildFragmentManager(), null);
            }
        });

        endimg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerFragment date = new DatePickerFragment();
                date.setEditTextToDisplay(end);
                date.show(getChildFragmentManager(), null);
            }
        });

    }

    private void setClassroom() {
        // Runs only when the preference reports at least one classroom. The names themselves are
        // copied from ClassRoom.listOfClassroom, in that list's order.
        if (pref.getListOfClassroom().size() > 0) {
            listOfClassroom.clear();
            listClassroom.clear();
            // Replaces the list cleared just above with a new copy, so later edits here do not
            // touch ClassRoom's list.
            listOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom);
            for (HashMap<String, String> map : listOfClassroom) {
                listClassroom.add(map.get("Classroom_Name"));
            }
            setDropdownFilter(classroom, classimg, listClassroom);
            classroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The text in the box after the click is looked up in listClassroom. Its index
                    // then selects the identifier in listOfClassroom, and the student list is
                    // reloaded for that class.
                    if (listClassroom.contains(classroom.getText().toString())) {
                        final int itemPosition = listClassroom.indexOf(classroom.getText().toString());
                        classID = listOfClassroom.get(itemPosition).get("Classroom_Identifier");
                        setStudent();
                    }
                }
            });
        }
    }

    private void setStudent() {
        // Both student lists are emptied before the request, so students of the previously chosen
        // class do not linger if this class has none.
        listOfStudent.clear();
        listStudent.clear();

        HashMap<String, String> param = new HashMap<>();
        // Asks only for students marked active in the chosen school and classroom.
        param.put("url", Constant.URL + "student?school_id=" + pref.getSchoolId() + "&class_id=" + classID + "&status=active");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        // Skips all work if the fragment is no longer attached when the response
                        // arrives, since getActivity() would then return null.
                        if (isAdded()) {
                            try {
                                HashMap<String, String> hashmap;
                                JSONArray jAray = new JSONArray(result);
                                JSONObject jObj;
                                if (jAray.length() > 0) {
                                    for (int i = 0; i < jAray.length(); i++) {
                                        jObj = jAray.getJSONObject(i);
                                        hashmap = new HashMap<String, String>();
                                        // Stores the keys exactly as the server names them.
                                        // Submit's name matching reads these same keys.
                                        hashmap.put("Frist_Name", jObj.optString("Frist_Name"));
                                        hashmap.put("Middle_Name", jObj.optString("Middle_Name"));
                                        hashmap.put("Last_Name", jObj.optString("Last_Name"));
                                        hashmap.put("Student_Identifier", jObj.optString("Student_Identifier"));
                                        listOfStudent.add(hashmap);
                                    }
                                }
                                if (listOfStudent.size() > 0) {
                                    for (HashMap<String, String> map : listOfStudent) {
                                        String studentName = (map.get("Frist_Name") + " " + map.get("Middle_Name") + " " + map.get("Last_Name")).replace("null", "");
                                        listStudent.add(studentName);
                                        // Called once per student inside the loop. The last call
                                        // leaves the dropdown with the full list.
                                        setDropdownFilter(student, studentimg, listStudent);
                                    }
                                } else {
                                    // A class with no active students produces this toast and an
                                    // empty dropdown.
                                    Toast.makeText(mContext, "empty", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                // Malformed JSON is only logged. Any students parsed before the
                                // error stay in listOfStudent.
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        if (isAdded()) {
                            displayErrorAlert(result);
                        }
                    }
                });
    }


    private void showDiscountItems() {
        // Walks discountReport in its sorted order and adds one view per record. The shared string
        // fields end up holding the last record's values.
        for (int i = 0; i < discountReport.size(); i++) {
            final HashMap<String, String> hash = discountReport.get(i);
            fname = hash.get("First_Name");
            Mname = hash.get("Middle_Name");
            Lname = hash.get("Last_Name");
            student_full_name = fname + " " + Mname + " " + Lname;
            discounted_amount = hash.get("Discounted_Amount");
            stud_amount = hash.get("Total_Line_Item_Amount");
            stud_discount = hash.get("Discount");
            discount_date = hash.get("Created_Date");
            final String info = student_full_name;
            final String amount = stud_amount;
            final String discount = stud_discount;
            final String discountAmount = discounted_amount;
            final String discount_dates = discount_date;
            // The raw Discount_Details JSON text is passed along unparsed. It is parsed only when
            // its row is tapped.
            final String details = hash.get("details");
            displayInfo(info, amount, discount, discountAmount, discount_dates, details);
        }
    }

    private void setData() {
        layout.removeAllViews();
        // Orders rows by Created_Date parsed in the dd/MM/yyyy form getDateForAPP produced,
        // falling back to text comparison when a date cannot be parsed.
        final SimpleDateFormat createdFormat = new SimpleDateFormat("dd/MM/yyyy");
        // Sorts in ascending order of date. Collections.sort is stable, so rows created on the
        // same day keep the order the server sent.
        Collections.sort(discountReport, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                try {
                    return createdFormat.parse(o1.get("Created_Date")).compareTo(createdFormat.parse(o2.get("Created_Date")));
                } catch (Exception e) {
                    return (o1.get("Created_Date").compareTo(o2.get("Created_Date")));
                }
            }
        });
        // Rendering happens only after sorting, so views are added oldest first.
        showDiscountItems();
    }

    /**
     * The parameter shadows the sID field; submit passes the field's value.
     */
    private void getDiscountItems(String sID) {
        String schoolId = pref.getSchoolId();
        // Emptied before the request so the new response replaces the old rows instead of being
        // appended to them.
        discountReport.clear();
        layout.removeAllViews();
        HashMap<String, String> param = new HashMap<>();
        // An unselected classroom or student is sent as an empty value. Both dates are converted
        // from the UI form by Utils.sendDateToApi.
        param.put("url", Constant.URL + "discount_report?school_id=" + schoolId + "&classroom_id=" + classID + "&student_id=" + sID + "&start_date="
                + Utils.sendDateToApi(startDate) + "&end_date=" + Utils.sendDateToApi(endDate));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        if (isAdded()) {
                            try {
                                HashMap<String, String> hashmap;
                                JSONArray jAray = new JSONArray(result);
                                JSONObject jObj;
                                if (jAray.length() > 0) {
                                    for (int i = 0; i < jAray.length(); i++) {
                                        jObj = jAray.getJSONObject(i);
                                        hashmap = new HashMap<String, String>();
                                        hashmap.put("First_Name", jObj.optString("First_Name"));
                                        hashmap.put("Middle_Name", jObj.optString("Middle_Name"));
                                        hashmap.put("Last_Name", jObj.optString("Last_Name"));
                                        hashmap.put("Total_Line_Item_Amount", jObj.optString("Total_Line_Item_Amount"));
                                        hashmap.put("Discounted_Amount", jObj.optString("Discounted_Amount"));
                                        hashmap.put("Discount", jObj.optString("Discount"));
                                        // Converted to display form here, so setData's dd/MM/yyyy
                                        // parser can order the rows.
                                        hashmap.put("Created_Date", Utils.getDateForAPP(jObj.optString("Created_Date")));
                                        hashmap.put("details", jObj.optString("Discount_Details"));
                                        discountReport.add(hashmap);
                                    }
                                }
                                if (discountReport.size() > 0) {
                                    // setData runs only when rows arrived. Otherwise the toast
                                    // below shows over the layout that was already cleared.
                                    setData();
                                } else {
                                    Utils.showToast(getActivity(), "No records found");
                                }
                            } catch (Exception e) {
                                // Malformed JSON is only logged, and nothing is drawn.
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        if (isAdded()) {
                            displayErrorAlert(result);
                        }
                    }
                });
    }

    /**
     * Inflates one row and appends it to layout. The Studname and related fields are reassigned on
     * each call, so they point at the newest row. The click listener uses the final parameters
     * instead, so each row opens its own details.
     */
    private void displayInfo(final String info, final String Samount, final String disc, final String disc_amount, final String discount_date, final String details) {
        LayoutInflater in = LayoutInflater.from(getActivity());
        final View insertPoint = in.inflate(R.layout.billitemdiscountreport, layout, false);
        Studname = (TextView) insertPoint.findViewById(R.id.Sname);
        StudAmount = (TextView) insertPoint.findViewById(R.id.amount);
        discountAmount = (TextView) insertPoint.findViewById(R.id.discount_amount);
        StudDiscount = (TextView) insertPoint.findViewById(R.id.discount);
        StudentDate = (TextView) insertPoint.findViewById(R.id.date);
        Studname.setText(info);
        StudAmount.setText(Samount);
        StudentDate.setText(discount_date);
        StudDiscount.setText(disc);
        discountAmount.setText(disc_amount);

        insertPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listOfDetails.clear();
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                LayoutInflater in = LayoutInflater.from(getActivity());
                // Passing layout with attachToRoot false only supplies layout parameters. The
                // dialog view is never added to layout.
                final View view = in.inflate(R.layout.discountreportitems, layout, false);
                LinearLayout linear = (LinearLayout) view.findViewById(R.id.details);

                try {
                    HashMap<String, String> hashmap;
                    // A details string that is not a JSON array throws here. The dialog still
                    // opens, just with no line items.
                    JSONArray mainArray = new JSONArray(details);
                    JSONArray jAray = new JSONArray(mainArray.toString());
                    JSONObject jObj;
                    if (jAray.length() > 0) {
                        for (int i = 0; i < jAray.length(); i++) {
                            jObj = jAray.getJSONObject(i);
                            hashmap = new HashMap<String, String>();
                            hashmap.put("Total_Line_Item_Amount", jObj.optString("Total_Line_Item_Amount"));
                            hashmap.put("Discounted_Amount", jObj.optString("Discounted_Amount"));
                            hashmap.put("GL_Item_Name", jObj.optString("GL_Item_Name"));
                            hashmap.put("Discount", jObj.optString("Discount"));
                            // Line items carry no date of their own in this parsing, so each one
                            // shows its parent record's created date.
                            hashmap.put("Created_Date", discount_date);
                            listOfDetails.add(hashmap);
                        }
                    }
                    // When details is an empty array, the dialog opens with an empty list.
                    if (listOfDetails.size() > 0) {
                        setLine(linear);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A new dialog is built on every tap, showing the view filled above.
                alert.setView(view);
                alert.show();
            }
        });
        layout.addView(insertPoint);
    }

    /**
     * Inflates one row per entry of listOfDetails, in list order, and appends each to linear. Each
     * row shows the item name, amounts, discount and date.
     */
    private void setLine(LinearLayout linear) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfDetails.size(); i++) {
            View row = inflater.inflate(R.layout.discountitemreportinfo, linear, false);
            TextView name = (TextView) row.findViewById(R.id.txt_name);
            TextView amount = (TextView) row.findViewById(R.id.txt_amount);
            TextView discounted_amount = (TextView) row.findViewById(R.id.txt_discounted_amount);
            TextView discount = (TextView) row.findViewById(R.id.txt_discount);
            TextView date_v = (TextView) row.findViewById(R.id.txt_date);
            HashMap<String, String> hashmap = listOfDetails.get(i);
            String name_s = hashmap.get("GL_Item_Name");
            String amount_s = hashmap.get("Total_Line_Item_Amount");
            String discounted_amount_s = hashmap.get("Discounted_Amount");
            String discount_s = hashmap.get("Discount");
            String date_s = hashmap.get("Created_Date");
            name.setText(name_s);
            amount.setText(amount_s);
            discounted_amount.setText(discounted_amount_s);
            discount.setText(discount_s);
            date_v.setText(date_s);
            linear.addView(row);
        }
    }

}
