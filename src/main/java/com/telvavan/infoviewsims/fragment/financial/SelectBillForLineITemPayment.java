/*
 * Shows a filter screen for picking one unpaid student bill to pay: school term with due-date
 * range, classroom and student, or a student chosen by search or passed in the arguments. Terms
 * and classrooms are parsed from cached JSON in UserPreference, and the students of a picked
 * classroom come from Student.getStudentClassroom. getData sends the chosen studentId and optional
 * date range to the transaction endpoint. It keeps the bills not marked Paid, sortData orders them
 * by due date, and setData draws one row per bill that opens PayBillItem with that bill's map. The
 * chosen student is held in studentId and strName across dropdown picks, the search dialog result
 * and view rebuilds.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.StudentSearchDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectBillForLineITemPayment extends BaseFragment {
    private UserPreference pref;
    private AutoCompleteTextView spnSchoolTerm, spnClassroom, spnStudent;
    /**
     * Each list of maps holds parsed records, and the matching string list below holds their
     * display names in the same order, so a name's indexOf is also the index of its record; keep
     * both in step when sorting or clearing.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfInvoice = new ArrayList<>();
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listStudent = new ArrayList<>();
    private List<String> listTerm = new ArrayList<>();
    /**
     * Loaded from string-array resources; only element 0 of the classroom and student arrays is
     * read, as the toast text when a required dropdown value is missing.
     */
    private String[] strTerm, strClass, strStudent;
    private EditText etStartDate, etEndDate;
    private ImageView imgStartDate, imgEndDate;
    private TextView tvTotal,tvStudentName;
    private LinearLayout linearLayout;
    private RelativeLayout relStudentName;
    /**
     * studentId 0 means no student has been chosen; a positive value, from the dropdown, the
     * search dialog or the arguments, is what getData sends as student_id.
     */
    private int billID = 0,studentId=0;
    /**
     * Kept on the fragment rather than on the view so the chosen student's name can be shown again
     * when onCreateView rebuilds the layout.
     */
    private String strName="";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.selectbill));
        // These run after onCreateView has bound the views, since both fill dropdowns and
        // setSchoolTerm reads relStudentName's visibility.
        getSchoolTerm();
        getClassroom();
        Bundle bundle = getArguments();
        // When opened from the student accounts screen, a student is already chosen and that
        // student's bills load at once, without the classroom and student dropdowns. The "student"
        // argument is parsed with Integer.valueOf, so it must hold a decimal integer string.
        if (bundle != null && bundle.containsKey("From_UI")) {
            String fromUI = bundle.getString("From_UI");
            if (fromUI.equalsIgnoreCase("StudentAccounts")) {
                strName=bundle.getString("name");
                tvStudentName.setText(strName);
                studentId=Integer.valueOf(bundle.getString("student"));
                relStudentName.setVisibility(View.VISIBLE);
                getData();
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectbillforlineitempayment, container, false);
        spnClassroom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
        spnSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        spnStudent = (AutoCompleteTextView) view.findViewById(R.id.spstudent);
        etStartDate = (EditText) view.findViewById(R.id.etstartdate);
        etEndDate = (EditText) view.findViewById(R.id.etenddate);
        imgStartDate = (ImageView) view.findViewById(R.id.imgstartdate);
        imgEndDate = (ImageView) view.findViewById(R.id.imgenddate);
        tvTotal = (TextView) view.findViewById(R.id.tvtotal);
        tvStudentName= (TextView) view.findViewById(R.id.tvstudentname);
        linearLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
        relStudentName = (RelativeLayout) view.findViewById(R.id.relstudentname);
        TextView tvStudent = (TextView) view.findViewById(R.id.tvname);
        TextView tvDate = (TextView) view.findViewById(R.id.tvdate);
        tvDate.setText(getString(R.string.duedate));
        tvStudent.setText(getString(R.string.bill));
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strClass = getResources().getStringArray(R.array.classroom);
        strStudent = getResources().getStringArray(R.array.studentarray);
        ImageView imgClass = (ImageView) view.findViewById(R.id.imgclassroom);
        ImageView imgStudent = (ImageView) view.findViewById(R.id.imgstudent);
        ImageView imgTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
        // The list objects passed here are later filled with clear and add and are never
        // reassigned, so the dropdowns are wired to lists that are still empty at this point.
        setDropdownFilter(spnClassroom, imgClass, listClassroom);
        setDropdownFilter(spnStudent, imgStudent, listStudent);
        setDropdownFilter(spnSchoolTerm, imgTerm, listTerm);
        // Both date icons share one listener, which picks the target field from the clicked view's
        // id.
        imgStartDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowStartDateDialog);
        View btnExport = view.findViewById(R.id.btnexport);
        btnExport.setVisibility(View.GONE);
        // Restores the chosen student row when the view is rebuilt, for example on returning from
        // the payment screen, because strName outlives the view.
        if (strName.trim().length() > 0) {
            relStudentName.setVisibility(View.VISIBLE);
            tvStudentName.setText(strName);
        }
        view.findViewById(R.id.btnfindstudent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any fragment already tagged "dialog" is removed in the same transaction so only
                // one search dialog is shown; request code 1, set below, is the code
                // onActivityResult checks.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                DialogFragment newFragment = StudentSearchDialogFragment.newInstance();
                newFragment.setTargetFragment(SelectBillForLineITemPayment.this, 1);
                newFragment.show(ft, "dialog");
            }
        });
        view.findViewById(R.id.imgclearbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing resets studentId to 0, so the next submit again requires a classroom
                // and a student from the dropdowns.
                tvStudentName.setText("");
                strName="";
                relStudentName.setVisibility(View.GONE);
                studentId=0;
            }
        });
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dropdown checks apply only while studentId is 0; once a student comes from
                // search or arguments, submit goes straight to getData. Example: with studentId 0,
                // a classroom typed exactly as listed and the student box empty, the first check
                // passes and the second shows strStudent[0].
                if (!listClassroom.contains(spnClassroom.getText().toString().trim()) && studentId==0) {
                    Utils.showToast(getActivity(), strClass[0]);
                } else if (!listStudent.contains(spnStudent.getText().toString().trim()) && studentId==0) {
                    Utils.showToast(getActivity(), strStudent[0]);
                } else {
                    getData();
                }

            }
        });
        return view;
    }

    private void getSchoolTerm() {
        listOfSchoolTerm.clear();
        listTerm.clear();
        try {
            // The term cache is read as a JSON array string; an empty array shows fail_term, and a
            // parse failure or a record missing one of these five keys lands in the catch and
            // shows the generic error.
            JSONArray jsonArray = new JSONArray(pref.getTermCache());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                    map.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
                    map.put("Begin_Date", jsonObject.getString("Begin_Date"));
                    map.put("End_Date", jsonObject.getString("End_Date"));
                    map.put("Term_Name", jsonObject.getString("Term_Name"));
                    listOfSchoolTerm.add(map);
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_term));
            }
            if (listOfSchoolTerm.size() > 0) {
                setSchoolTerm();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.error));
        }
    }

    private void setSchoolTerm() {
        for (HashMap<String, String> map : listOfSchoolTerm) {
            String name = map.get("Term_Name");
            listTerm.add(name);
        }
        // The term returned by getCurrentTermIndex and its begin and end dates are filled in only
        // while the student row is hidden; when the row is visible the term box and date fields
        // are left as they are.
        if(relStudentName.getVisibility()==View.GONE) {
            spnSchoolTerm.setText(listTerm.get(getCurrentTermIndex(listOfSchoolTerm)));
            // The same index is used on listOfSchoolTerm, which is valid because listTerm was
            // built from that list in the same order.
            int strTermIdentifier = getCurrentTermIndex(listOfSchoolTerm);
            String strStartDateInformation = listOfSchoolTerm.get(strTermIdentifier).get("Begin_Date");
            String strEndDateInformation = listOfSchoolTerm.get(strTermIdentifier).get("End_Date");
            etStartDate.setText(Utils.getDateForAPP(strStartDateInformation));
            etEndDate.setText(Utils.getDateForAPP(strEndDateInformation));
        }
        spnSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen text is matched by exact name, and because listTerm and
                // listOfSchoolTerm are parallel, its index yields that term's dates, converted by
                // Utils.getDateForAPP for display.
                if (listTerm.contains(spnSchoolTerm.getText().toString())) {
                    int index = listTerm.indexOf(spnSchoolTerm.getText().toString());
                    String strStartDateInformation = listOfSchoolTerm.get(index).get("Begin_Date");
                    String strEndDateInformation = listOfSchoolTerm.get(index).get("End_Date");
                    etStartDate.setText(Utils.getDateForAPP(strStartDateInformation));
                    etEndDate.setText(Utils.getDateForAPP(strEndDateInformation));
                }
            }
        });
    }

    private void getClassroom() {
        listOfClassroom.clear();
        try {
            // Like terms, classrooms come from a cached JSON array; an empty array shows
            // fail_record, while exceptions are only printed.
            JSONArray jsonArray = new JSONArray(pref.getClassroomCache());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
                    map.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
                    listOfClassroom.add(map);
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
            if (listOfClassroom.size() > 0) {
                setClassroom();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setClassroom() {
        listClassroom.clear();
        // Sorting by Classroom_Name with String.compareTo orders case-sensitively, uppercase
        // before lowercase; listClassroom is rebuilt after the sort so it stays index-aligned with
        // listOfClassroom.
        Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> mapDateTime1, HashMap<String, String> mapDateTime2) {
                String strDate1 = mapDateTime1.get("Classroom_Name");
                String strDate2 = mapDateTime2.get("Classroom_Name");
                return strDate1.compareTo(strDate2);
            }
        });
        for (HashMap<String, String> map : listOfClassroom) {
            String name = map.get("Classroom_Name");
            listClassroom.add(name);
        }

        spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a classroom drops any student chosen by search, hides its row and
                // reloads the student list for that classroom.
                if (listClassroom.contains(spnClassroom.getText().toString())) {
                    studentId=0;
                    strName="";
                    tvStudentName.setText("");
                    relStudentName.setVisibility(View.GONE);
                    getStudent();
                }
            }
        });

        spnClassroom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Any edit that leaves the classroom box not exactly matching a listed name clears
                // the student box, so a student from another classroom cannot stay selected.
                if (!listClassroom.contains(editable.toString().trim())) {
                    spnStudent.setText("");
                }
            }
        });
    }

    private void getStudent() {
        listOfStudent.clear();
        listStudent.clear();
        // Reached only from the classroom item click after its contains check, so the index is not
        // -1 here.
        int index = listClassroom.indexOf(spnClassroom.getText().toString().trim());
        String strClassroomID = listOfClassroom.get(index).get("Classroom_Identifier");

        try {
            listOfStudent.clear();
            // Student.getStudentClassroom supplies a JSON array string for the classroom id;
            // "Frist_Name" is the key these records carry, and setStudent reads back the same
            // spelling.
            JSONArray jsonArray = new JSONArray(Student.getStudentClassroom(strClassroomID));
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
                    map.put("Frist_Name", jsonObject.getString("Frist_Name"));
                    map.put("Middle_Name", jsonObject.getString("Middle_Name"));
                    map.put("Last_Name", jsonObject.getString("Last_Name"));
                    listOfStudent.add(map);
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }


            if (listOfStudent.size() > 0) {
                setStudent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStudent() {
        listStudent.clear();
        // Sorted by Last_Name before the names are built, so listStudent matches listOfStudent
        // index for index.
        Collections.sort(listOfStudent, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> mapDateTime1, HashMap<String, String> mapDateTime2) {
                String strDate1 = mapDateTime1.get("Last_Name");
                String strDate2 = mapDateTime2.get("Last_Name");
                return strDate1.compareTo(strDate2);
            }
        });
        for (HashMap<String, String> map : listOfStudent) {
            // Names are joined as first, middle and last with single spaces; the middle part goes
            // through getText first.
            String str = map.get("Frist_Name") + " " + getText(map.get("Middle_Name")) + " " + map.get("Last_Name");
            listStudent.add(str);
        }

        spnStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                linearLayout.removeAllViews();
                // Maps the selected text back with indexOf, so if two students share a displayed
                // name, the first one's id is used. Removing the rows first drops bills shown for
                // the previous student.
                int index = listStudent.indexOf(spnStudent.getText().toString());
                studentId = Integer.parseInt(listOfStudent.get(index).get("Student_Identifier"));
            }
        });
    }

    private void getData() {
        // Clearing the rows and listOfInvoice up front means row tags from an earlier load never
        // point into the new list.
        tvTotal.setText("");
        linearLayout.removeAllViews();
        listOfExport=new ArrayList<>();
        listOfInvoice.clear();
        // Text in the student dropdown that matches a listed student overrides studentId. This is
        // why onActivityResult clears that field after a search.
        if (spnStudent.getText().toString().trim().length() > 0) {
            int index = listStudent.indexOf(spnStudent.getText().toString().trim());
            if (index >= 0) {
                studentId = Integer.parseInt(listOfStudent.get(index).get("Student_Identifier"));
            }
        }
        // Limited to transactions of type "Student bill", with the space encoded as %20, for one
        // student in the user's school.
        String strURL = Constant.URL + "transaction?transaction_type=Student%20bill&student_id="
                + studentId + "&school_id=" + pref.getSchoolId();
        String strStartDate = etStartDate.getText().toString().trim();
        String strEndDate = etEndDate.getText().toString().trim();
        // The date range is sent only when both fields are filled; with either empty, no date
        // filter is added. Both must pass chkUIDateIsValid, and the start must not be after the
        // end: a start on the tenth of a month against an end on the first of that month is
        // rejected with dateerror.
        if (strStartDate.length() > 0 && strEndDate.length() > 0) {
            if (!Utils.chkUIDateIsValid(strStartDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return;
            } else if (!Utils.chkUIDateIsValid(strEndDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();
                return;
            } else {
                // Parsed as dd/MM/yyyy only for the order check; if parsing throws, the check is
                // skipped and the request still goes out, with both dates converted by
                // Utils.sendDateToApi.
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                try {
                    Date dateStartDate = formatter.parse(strStartDate);
                    Date dateEndDate = formatter.parse(strEndDate);
                    if (dateStartDate.compareTo(dateEndDate) > 0) {
                        Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                strStartDate = Utils.sendDateToApi(strStartDate);
                strEndDate = Utils.sendDateToApi(strEndDate);
                strURL += "&date_from=" + strStartDate + "&date_to=" + strEndDate;
            }
        }
        Map<String, String> map = new HashMap<>();
        map.put("url", strURL);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Any missing key in a record throws into the catch, which passes the
                            // raw result to displayMessage, and no rows are drawn for that load.
                            JSONArray jsonArray = jsonObject.getJSONArray("Students");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                String strBillStatus=object.getString("Bill_Status");
                                map.put("General_Ledger_Identifier", object.getString("General_Ledger_Identifier"));
                                map.put("Name", object.getString("Name"));
                                map.put("Amount", object.getString("Amount"));
                                map.put("Original_Amount", object.getString("Original_Amount"));
                                map.put("Due_Date", object.getString("Due_Date"));
                                map.put("Bill_Status",strBillStatus);
                                map.put("Transaction_Description", object.getString("Transaction_Description"));
                                map.put("Student_Identifier", object.getString("Student_Identifier"));
                                map.put("Currency_Identifier", object.getString("Currency_Identifier"));
                                map.put("Currency_Short_Symbol", object.getString("Currency_Short_Symbol"));
                                map.put("Classroom_Name", object.getString("Classroom_Name"));
                                map.put("Bill_Payment_Receipt_S3_URL", getText(object.getString("Bill_Payment_Receipt_S3_URL")));
                                map.put("Created_By", object.getString("Created_By"));
                                map.put("Classroom_Identifier",object.getString("Classroom_Identifier"));
                                map.put("GL_Account_Type_Identifier", object.getString("GL_Account_Type_Identifier"));
                                // Bills whose status is "Paid", in any letter case, are skipped,
                                // so only bills still owed can be chosen.
                                if(!strBillStatus.equalsIgnoreCase("Paid")) {
                                    listOfInvoice.add(map);
                                }
                            }
                            if (listOfInvoice.size() > 0) {
                                sortData();
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.fail_record));
                            }

                        } catch (Exception e) {
                            displayMessage(result);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        displayMessage(result);
                    }
                });

    }

    private void sortData() {
        // Orders bills by due date, latest first, because date2 is compared to date1: a bill due
        // in March sorts before one due in January of the same year. Due_Date values that are
        // empty or the text "null" go to the end, and a pair that fails to parse as yyyy-MM-dd
        // counts as equal.
        Collections.sort(listOfInvoice, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> mapDateTime1, HashMap<String, String> mapDateTime2) {
                String strStartDate = mapDateTime1.get("Due_Date");
                String strEndDate = mapDateTime2.get("Due_Date");
                try {
                    String strFormat = "yyyy-MM-dd";
                    if ((strStartDate.equals(null) || strStartDate.trim().length() == 0
                            || strStartDate.equalsIgnoreCase("null")) && (strEndDate.equals(null)
                            || strEndDate.trim().length() == 0 || strEndDate.equalsIgnoreCase("null"))) {
                        return 0;
                    } else if ((strStartDate.equals(null) || strStartDate.trim().length() == 0
                            || strStartDate.equalsIgnoreCase("null"))) {
                        return 1;
                    } else if ((strEndDate.equals(null) || strEndDate.trim().length() == 0
                            || strEndDate.equalsIgnoreCase("null"))) {
                        return -1;
                    } else {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat);
                        Date date1 = dateFormat.parse(strStartDate);
                        Date date2 = dateFormat.parse(strEndDate);
                        return date2.compareTo(date1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });

        setData();
    }

    private void setData() {
        linearLayout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfInvoice.size(); i++) {
            // The row layout's fields are reused: tvname shows the transaction description,
            // tvclassroom the currency symbol and amount, and tvcontactnumber the due date
            // formatted by Utils.getFormatDateAPP.
            View view = layoutInflater.inflate(R.layout.rowunbilledstudentreport, linearLayout, false);
            TextView tvName = (TextView) view.findViewById(R.id.tvname);
            TextView tvClassroom = (TextView) view.findViewById(R.id.tvclassroom);
            TextView tvContactNumber = (TextView) view.findViewById(R.id.tvcontactnumber);
            HashMap<String, String> map = listOfInvoice.get(i);
            String strName = getTextDesk(map.get("Transaction_Description"));
            String strClassroom = map.get("Currency_Short_Symbol") + " " + getTextDesk(map.get("Amount"));
            String strContactNumber = map.get("Due_Date");
            strContactNumber = Utils.getFormatDateAPP(strContactNumber);
            tvName.setText(strName);
            tvClassroom.setText(strClassroom);
            tvContactNumber.setText(strContactNumber);
            // The tag is the row's position in listOfInvoice, whose order sortData fixed before
            // any row was built, so the click handler gets back the same bill map.
            view.setTag(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The term box is emptied before navigating; the bill's HashMap goes into the
                    // bundle as a Serializable for PayBillItem.
                    spnSchoolTerm.setText("");
                    int index = (int) view.getTag();
                    HashMap<String, String> map = listOfInvoice.get(index);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("map", map);
                    PayBillItem frag = PayBillItem.newInstance(bundle);
                    mCommitCallback.onFragmentCommit(frag, true);
                }
            });
            linearLayout.addView(view);
        }
    }

    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DatePickerFragment fragment = new DatePickerFragment();
            // Only the two date icons use this listener; any other id would leave the picker with
            // no target field.
            switch (v.getId()) {
                case R.id.imgstartdate:
                    fragment.setEditTextToDisplay(etStartDate);
                    break;
                case R.id.imgenddate:
                    fragment.setEditTextToDisplay(etEndDate);
                    break;
            }
            fragment.show(getChildFragmentManager(), null);
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one given to the search dialog. A positive studentid replaces any
        // dropdown choice: both boxes are cleared, the name row is shown and old bill rows are
        // removed until the user submits again.
        if (requestCode == 1) {
            strName=data.getStringExtra("studentname");
            studentId=data.getIntExtra("studentid",0);
            if (studentId>0) {
                spnClassroom.setText("");
                spnStudent.setText("");
                relStudentName.setVisibility(View.VISIBLE);
                tvStudentName.setText(strName);
                linearLayout.removeAllViews();
            }
        }
    }
}
