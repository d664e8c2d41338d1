/*
 * Builds a student bill for a classroom or a single student from preloaded lists, lets the user
 * edit one row per bill item, and posts the result as one transaction. onActivityCreated calls
 * callClassroom, which parses the cached classrooms, currencies and billable items; the
 * billable-item step ends in setInvoiceSpinner, which draws the first rows through setData, while
 * getSubAccountID fetches revenue account types in the background. Each row is a HashMap in
 * listofItems, and each row view's tag is its index in that list, so the spinner, text watchers
 * and checkbox can write back to the right map. changeTotalAmount recomputes totalAmount from
 * those maps after each edit. submitClick checks the form in a fixed order and sends a classroom
 * or student identifier depending on typein.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.StudentSearchDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.fragment.administration.SetupInvoiceItemBillFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a student bill for a whole classroom or for one student, item by item. The arguments
 * "class_id" and "student_id" preselect the classroom and the student; a copied bill arrives
 * through the static fields below instead.
 */
public class CreateSelectiveBill extends BaseFragment {
    public static final int SELECT_CAMERA = 101;
    public static final int SELECT_GALLERY = 102;

    /**
     * classId is the chosen classroom's identifier. studentId is non-zero only after a pick in the
     * student search dialog, and while set it takes precedence over the student dropdown on
     * submit. invoiceIndex is the row whose spinner chose "New".
     */
    private int classId, studentId = 0, invoiceIndex;
    /**
     * Positions of the last dropdown picks in listClassroom, listStudent and listCurrency. setData
     * restores the class and currency text from them only when they are above zero, so a pick of
     * the first entry is not restored that way.
     */
    private int spClassIndex, spStudentIndex, spCurrencyIndex;
    private LinearLayout layoutforItems;
    /**
     * Bill total as last computed by changeTotalAmount; submit refuses a total of zero or less and
     * sends this value as the bill Amount.
     */
    private double totalAmount = 0;
    private TextView tvTotalAmount, tvStudentName;
    private EditText etDueDate, etComment;
    private CheckBox chkNextTermBill, chkSendNotification, chkSummaryBill;
    private UserPreference pref;
    private SegmentedGroup sGroup;
    private RelativeLayout relClassroom, relStudent, relStudentName;
    private Button btnfindStudent;
    DatabaseHelper dbHelper;

    /**
     * Parsed server rows paired with display lists (listofStudents with listStudent,
     * listofCurrency with listCurrency); lookups go from dropdown text to an index in the display
     * list and then to the map at that same index, so each pair must stay in the same order.
     */
    private List<HashMap<String, String>> listofStudents = new ArrayList<>(), listofCurrency = new ArrayList<>();
    /**
     * Billable items parsed from the cache; a row's "pos" value is an index into this list.
     */
    private List<HashMap<String, String>> listofInvoice = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfAccountType = new ArrayList<>();
    /**
     * One map per bill row in display order. Row views are rebuilt from these maps on every
     * setData call, and "original_amount" and "original_details" hold the values to restore when a
     * row's opt-out box is cleared.
     */
    private ArrayList<HashMap<String, String>> listofItems = new ArrayList<>();
    /**
     * listofInvoiceItem holds the spinner entries: every item name from listofInvoice in order,
     * then a trailing "New". Its size is listofInvoice's size plus one, so index size - 2 is the
     * last real item.
     */
    private List<String> listofInvoiceItem, listCurrency = new ArrayList<>();
    private List<String> listClassroom = new ArrayList<>(), listReveneAccount = new ArrayList<>();
    private List<String> listStudent = new ArrayList<>();
    /**
     * Text fields used as dropdowns; a choice counts only when the field's text exactly matches an
     * entry in the paired display list.
     */
    private AutoCompleteTextView spClassRoom, spStudent, spRevenueAccountType, spCurrency;
    private ArrayList<ClassRoom> listofClassRoom;
    /**
     * 1 bills a classroom, 2 bills one student; set by the segmented control.
     */
    private int typein = 1;
    /**
     * isCalling blocks a second POST until the first one answers. newInvoiceCall is set when a row
     * chooses "New" and the invoice setup screen opens; while set, initUI leaves the dropdown
     * lists alone and setData adds no blank row.
     */
    private boolean isCalling = false, newInvoiceCall = false;
    /**
     * String arrays whose first entry is shown as the validation message for that field.
     */
    private String[] strClass, strStudent, strCurrency, strRevenueAccountType;

    ArrayList<Teacher> listofTeachers;
    /**
     * Zero means no revenue account is chosen, and submit refuses the bill.
     */
    private Integer glAccountIdentifier = 0;
    /**
     * Next term's begin date in API format, or empty when the cached terms give none; the
     * next-term box refuses to check while empty, and the value is sent as Created_Datetime.
     */
    private String strNextTermDate = "";
    /**
     * isCheck and isCheck2 hold the confirmed state of the next-term and notification boxes. The
     * box has already toggled when its click listener runs, so the handlers decide from these
     * flags and set the box explicitly.
     */
    boolean isCheck = false;
    boolean isCheck2 = false;
    /**
     * Set by BillDetailsFragment's copy-bill action before this screen is shown: the copied bill's
     * item rows (their "pos" holds the School_Invoice_Item_Identifier), its due date and its
     * description. They are used once, when the invoice items have loaded, and then cleared.
     */
    public static ArrayList<HashMap<String, String>> listOfCopyBills;
    /**
     * Both stay null unless a copied bill is pending.
     */
    public static String strBillDate, strBillDesc;

    /**
     * Arguments may carry "class_id" and "student_id" as strings, read by onCreateView and
     * chkResponseStudentList.
     */
    public static CreateSelectiveBill newInstance(Bundle args) {
        CreateSelectiveBill fragment = new CreateSelectiveBill();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the views set up by initUI exist before the cached lists are
        // parsed into them.
        super.onActivityCreated(savedInstanceState);
        dbHelper = new DatabaseHelper(getActivity());
        pref = new UserPreference(getActivity());
        callClassroom();
        getSubAccountID();
        // classId is non-zero here only when the arguments carried "class_id". The loop matches it
        // by identifier to find the classroom's display name, which sits at the same index in
        // listClassroom.
        if (classId > 0 && listofClassRoom != null) {
            for (int i = 0; i < listofClassRoom.size(); i++) {
                ClassRoom c = listofClassRoom.get(i);
                if (String.valueOf(classId).equalsIgnoreCase(c.getClassroom_identifier())) {
                    spClassRoom.setText(listClassroom.get(i));
                    break;
                }
            }
            // typein is 2 when onCreateView checked rb3; students are then loaded so
            // chkResponseStudentList can preselect the student from the arguments.
            if (typein == 2) {
                if (Utils.isNetworkAvailable(getActivity()))
                    getStudentsByClassRoom();
            } else setDefaultSpinnerStudent();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.createinvoice, container, false);
        initUI(view);
        setTitle(getString(R.string.createbill));
        Bundle bundle = getArguments();
        // Both keys must be present. Checking rb3 fires the segmented listener, which switches to
        // student scope before onActivityCreated reads typein; the student is matched later, once
        // the student list has loaded.
        if (bundle != null && bundle.containsKey("class_id") && bundle.containsKey("student_id")) {
            RadioButton rb = (RadioButton) sGroup.findViewById(R.id.rb3);
            rb.setChecked(true);
            classId = Integer.valueOf(bundle.getString("class_id"));

        }
        return view;
    }

    /**
     * Binds the views, wires every listener and starts the form in classroom scope; the cached
     * lists are loaded afterwards by onActivityCreated.
     */
    private void initUI(View view) {
        etDueDate = (EditText) view.findViewById(R.id.etduedate);
        etComment = (EditText) view.findViewById(R.id.etcomment);
        spClassRoom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
        spStudent = (AutoCompleteTextView) view.findViewById(R.id.spstudent);
        spCurrency = (AutoCompleteTextView) view.findViewById(R.id.spcurrency);
        spRevenueAccountType = (AutoCompleteTextView) view.findViewById(R.id.sprevenueaccounttype);
        chkNextTermBill = (CheckBox) view.findViewById(R.id.chknexttermbill);
        chkSendNotification = (CheckBox) view.findViewById(R.id.chksendnotification);
        chkSummaryBill = (CheckBox) view.findViewById(R.id.chksummarybill);
        relStudentName = (RelativeLayout) view.findViewById(R.id.relstudentname);
        relStudent = (RelativeLayout) view.findViewById(R.id.relstudent);
        relClassroom = (RelativeLayout) view.findViewById(R.id.relclass);
        btnfindStudent = (Button) view.findViewById(R.id.btnfindstudent);
        tvStudentName = (TextView) view.findViewById(R.id.tvstudentname);

        // The first entry of each array is used later as the validation message for its field.
        strClass = getResources().getStringArray(R.array.classroom);
        strCurrency = getResources().getStringArray(R.array.currency);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strRevenueAccountType = getResources().getStringArray(R.array.revenue_account_type);
        // Filled from a resource array first; setRevenueAccountType later fills listReveneAccount
        // with the names fetched from the server.
        spRevenueAccountType.setAdapter(spinnerAdap(strRevenueAccountType));

        // Starts in classroom scope, so the student row stays hidden until rb3 is checked.
        relStudent.setVisibility(View.GONE);
        layoutforItems = (LinearLayout) view.findViewById(R.id.layoutforitems);
        ImageView imgClassroom = (ImageView) view.findViewById(R.id.imgclassroom);
        ImageView imgstudent = (ImageView) view.findViewById(R.id.imgstudent);
        ImageView imginsurance = (ImageView) view.findViewById(R.id.imgrevenueaccount);
        ImageView imgcurrency = (ImageView) view.findViewById(R.id.imgcurrency);
        // The same list objects stay in use for the life of the fragment; later code only clears
        // and refills them, never reassigns them.
        setDropdownFilter(spClassRoom, imgClassroom, listClassroom);
        setDropdownFilter(spStudent, imgstudent, listStudent);
        setDropdownFilter(spRevenueAccountType, imginsurance, listReveneAccount);
        setDropdownFilter(spCurrency, imgcurrency, listCurrency);

        // When coming back from the invoice setup screen the lists are left as they are instead of
        // being cleared.
        if (!newInvoiceCall) {
            setDefaultSpinnerClassRoom();
            setDefaultSpinnerStudent();
            setDefaultSpinnerCurrency();
        }
        sGroup = (SegmentedGroup) view.findViewById(R.id.segmented);
        sGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    // Classroom scope drops any student chosen in the search dialog, so submit
                    // goes back to the classroom dropdown and the dropdowns are enabled again.
                    case R.id.rb2: // Classroom
                        typein = 1;
                        relClassroom.setVisibility(View.VISIBLE);
                        relStudent.setVisibility(View.GONE);
                        btnfindStudent.setVisibility(View.GONE);
                        tvStudentName.setText("");
                        relStudentName.setVisibility(View.GONE);
                        studentId = 0;
                        spClassRoom.setEnabled(true);
                        spStudent.setEnabled(true);
                        break;
                    case R.id.rb3: // Student
                        typein = 2;
                        relClassroom.setVisibility(View.VISIBLE);
                        relStudent.setVisibility(View.VISIBLE);
                        btnfindStudent.setVisibility(View.VISIBLE);
                        // Students are loaded only when the classroom text matches a known
                        // classroom; otherwise the student list is just emptied.
                        if (listClassroom.contains(spClassRoom.getText().toString())) {
                            getStudentsByClassRoom();
                        } else setDefaultSpinnerStudent();
                        break;
                }
            }
        });

        btnfindStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes any open fragment tagged "dialog" before showing a new search dialog.
                // Request code 1 routes the picked student back to onActivityResult.
                FragmentManager ft = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = ft.beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    fragmentTransaction.remove(prev);
                }
                fragmentTransaction.addToBackStack(null);
                DialogFragment dialogFragment = StudentSearchDialogFragment.newInstance();
                dialogFragment.setTargetFragment(CreateSelectiveBill.this, 1);
                dialogFragment.show(fragmentTransaction, "dialog");
            }
        });

        view.findViewById(R.id.imgclearbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undoes a search-dialog pick: studentId returns to 0, so submit falls back to the
                // classroom and student dropdowns.
                tvStudentName.setText("");
                relStudentName.setVisibility(View.GONE);
                studentId = 0;
                spClassRoom.setEnabled(true);
                spStudent.setEnabled(true);
            }
        });
        view.findViewById(R.id.imgduedate).setOnClickListener(mShowDatePickerDueDate);
        view.findViewById(R.id.btnsubmit).setOnClickListener(submitClick);
        tvTotalAmount = (TextView) view.findViewById(R.id.tvtotalamount);

        view.findViewById(R.id.btnadditem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 appends a blank row that uses the first billable item.
                setData(1);
            }
        });

        view.findViewById(R.id.btndeleteitem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 2 removes the last row, whichever one is being edited.
                setData(2);
            }
        });

        chkNextTermBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on a confirmed box unchecks it. A click on an unconfirmed box asks
                // first, and only Yes leaves it checked.
                if (isCheck) {
                    chkNextTermBill.setChecked(false);
                    isCheck = false;
                } else {
                    // Without a next-term date the box cannot be checked, because submit would
                    // have no date to send as Created_Datetime.
                    if (strNextTermDate.equals("")) {
                        Utils.showToast(getActivity(), getString(R.string.no_nexttermdate));
                        chkNextTermBill.setChecked(false);
                        isCheck = false;
                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle(getString(R.string.notification));
                        alertDialogBuilder.setMessage(getString(R.string.pushmessage_nexttermbill));
                        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                chkNextTermBill.setChecked(true);
                                isCheck = true;
                            }
                        });

                        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                chkNextTermBill.setChecked(false);
                                isCheck = false;
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        // Not cancelable, so the user must pick Yes or No, and one of those
                        // buttons always sets both the box and isCheck.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }

                }
            }
        });

        chkSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the bill-notification permission the box is forced off and a permission
                // message is shown.
                if (pref.getPERMISSION_SENDBILLNOTIFICATION()) {
                    if (isCheck2) {
                        chkSendNotification.setChecked(false);
                        isCheck2 = false;
                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle(getString(R.string.notification));
                        alertDialogBuilder.setMessage(getString(R.string.pushmessage_bills));
                        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                chkSendNotification.setChecked(true);
                                isCheck2 = true;
                            }
                        });

                        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                chkSendNotification.setChecked(false);
                                isCheck2 = false;
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();

                    }
                } else {
                    chkSendNotification.setChecked(false);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    isCheck2 = false;
                }
            }
        });
        chkSummaryBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The summary-bill box uses the same notification permission; it has no
                // confirmation dialog and no flag, so submit reads the box directly.
                if (!pref.getPERMISSION_SENDBILLNOTIFICATION()) {
                    chkSummaryBill.setChecked(false);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
    }

    /**
     * Resolves the classroom text to its identifier through the matching index in listofClassRoom,
     * then parses the students returned by Student.getStudentClassroom. It returns early when
     * classrooms are not loaded or the text matches none.
     */
    private void getStudentsByClassRoom() {
        if (listofClassRoom == null) return;
        if (listClassroom.contains(spClassRoom.getText().toString())) {
            ClassRoom c = listofClassRoom.get(listClassroom.indexOf(spClassRoom.getText().toString()));
            classId = Integer.parseInt(c.getClassroom_identifier());
        } else return;
        String response = Student.getStudentClassroom(String.valueOf(classId));
        chkResponseStudentList(response);
    }

    private void callClassroom() {
        // Online, data comes from cached JSON strings in the preferences. The billable-item step
        // also draws the item rows. Offline, only classrooms come back, from the database and only
        // when caching is allowed, while currencies and billable items stay unloaded.
        if (Utils.isNetworkAvailable(getActivity())) {
            chkResponseClassroomList(pref.getClassroomCache());
            chkResponseCurrencyList(pref.getCurrencyCache());
            chkResponseGetInvoiceItem(pref.getbillabeItemsCache());
            try {
                JSONArray jArray = new JSONArray(pref.getTermCache());
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject object = jArray.getJSONObject(i);
                    // A term with Current_Term_Indicator 1 is the current one; if several match,
                    // the last one's next-term date wins.
                    int currentTermIdentifier = Integer.valueOf(object.getString("Current_Term_Indicator"));
                    if (currentTermIdentifier == 1) {
                        strNextTermDate = getText(object.getString("Next_Term_Begin_Date"));

                        // The date goes through the app display format into the API format; a
                        // blank date stays blank, which keeps the next-term box disabled.
                        if (strNextTermDate.trim().length() > 0) {
                            strNextTermDate = Utils.getDateForAPP(strNextTermDate);
                            strNextTermDate = Utils.sendDateToApi(strNextTermDate);
                        }
                        Log.w("Next Term", "onSuccess: " + strNextTermDate);

                    }
                }
            } catch (Exception e) {
                // Any failure while reading the term cache, including a non-numeric indicator,
                // shows this toast; strNextTermDate keeps whatever value it had.
                Utils.showToast(getActivity(), getString(R.string.fail_term));
            }
        } else {
            if (pref.getCacheDataAllow()) {
                listofClassRoom = dbHelper.getClassRooms();
                setSpClassRoom();
            } else internetError();
        }
    }

    /**
     * Sorts the classrooms by lowercased, trimmed name and rebuilds listClassroom in that same
     * order, so index i in both lists names the same classroom. A null or empty list leaves
     * listClassroom empty and sets no listener.
     */
    private void setSpClassRoom() {
        listClassroom.clear();
        if (listofClassRoom == null || listofClassRoom.size() == 0) return;
        Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
            @Override
            public int compare(ClassRoom lhs, ClassRoom rhs) {
                return lhs.getClassroom_Name().toLowerCase().trim().compareTo(rhs.getClassroom_Name().toLowerCase().trim());
            }
        });
        for (ClassRoom r : listofClassRoom) {
            listClassroom.add(r.getClassroom_Name());
        }
        spClassRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only text that exactly matches a classroom counts. The student index resets to 0
                // because an earlier index pointed into a different classroom's students.
                if (listClassroom.contains(spClassRoom.getText().toString())) {
                    spClassIndex = listClassroom.indexOf(spClassRoom.getText().toString());
                    classId = Integer.parseInt(listofClassRoom.get(spClassIndex).getClassroom_identifier());
                    spStudentIndex = 0;
                    if (typein == 2) {
                        if (Utils.isNetworkAvailable(getActivity())) {
                            getStudentsByClassRoom();
                        }
                    } else setDefaultSpinnerStudent();
                }
            }
        });
    }

    /**
     * Parses the student JSON into listofStudents, then builds listStudent. An empty array, or a
     * parse error caught below, leaves both lists empty, and setSpStudent is not called.
     */
    private void chkResponseStudentList(String response) {
        try {
            listofStudents.clear();
            listStudent.clear();
            JSONArray jArray = new JSONArray(response);
            if (jArray.length() > 0) {
                listofStudents.clear();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject object = jArray.optJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Classroom_Name", object.optString("Classroom_Name"));
                    map.put("Student_Identifier", object.optString("Student_Identifier"));
                    map.put("Frist_Name", object.optString("Frist_Name"));
                    map.put("Last_Name", object.optString("Last_Name"));
                    map.put("Middle_Name", object.optString("Middle_Name"));
                    map.put("Mobile_Phone_Number_1", object.optString("Mobile_Phone_Number_1"));
                    map.put("Email_Address_1", object.optString("Email_Address_1"));
                    map.put("Gender", object.optString("Gender"));
                    map.put("Date_Of_Birth", object.optString("Date_Of_Birth"));
                    map.put("Legal_Guardian_Relationship", object.optString("Legal_Guardian_Relationship"));
                    map.put("Person_Identifier", object.optString("Person_Identifier"));

                    map.put("Classroom_Identifier", object.optString("Classroom_Identifier"));
                    map.put("Status", object.optString("Status"));
                    map.put("Created_By", object.optString("Created_By"));
                    map.put("Created_Datetime", object.optString("Created_Datetime"));
                    map.put("Updated_By", object.optString("Updated_By"));
                    map.put("Updated_Datetime", object.optString("Updated_Datetime"));
                    map.put("Legal_Guardian_Identifier", object.optString("Legal_Guardian_Identifier"));
                    map.put("Course_Identifier", object.optString("Course_Identifier"));
                    map.put("Sport_Interest", object.optString("Sport_Interest"));
                    map.put("Music_Interest", object.optString("Music_Interest"));
                    map.put("Other_Interest_1", object.optString("Other_Interest_1"));
                    map.put("Other_Interest_2", object.optString("Other_Interest_2"));
                    map.put("Health_Needs", object.optString("Health_Needs"));
                    map.put("Health_Needs_Detail", object.optString("Health_Needs_Detail"));
                    map.put("Student_Image", object.optString("Student_Image"));
                    listofStudents.add(map);
                }
                setSpStudent();
                // Restores the previous student pick by position when it is above zero.
                if (spStudentIndex > 0) spStudent.setText(listStudent.get(spStudentIndex));
                Bundle bundle = getArguments();
                if (bundle != null) {
                    // One-time preselection from the arguments: the student whose identifier
                    // matches "student_id" is put in the field.
                    if (bundle.containsKey("class_id") && bundle.containsKey("student_id")) {
                        for (int i = 0; i < listofStudents.size(); i++) {
                            HashMap<String, String> map = listofStudents.get(i);
                            if (bundle.getString("student_id").equalsIgnoreCase(map.get("Student_Identifier"))) {
                                spStudent.setText(listStudent.get(i));
                                break;
                            }
                        }
                        // Clearing the arguments stops this preselection on later reloads, so the
                        // user's own choice is kept.
                        setArguments(null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh classroom list from the JSON and, when caching is allowed, stores it in the
     * database, which is what the offline path reads. The finally block rebuilds listClassroom
     * even after a parse error, from whatever rows parsed before the error.
     */
    private void chkResponseClassroomList(String response) {
        try {
            listofClassRoom = new ArrayList<>();
            JSONArray jsa = new JSONArray(response);
            if (jsa.length() > 0) {
                for (int i = 0; i < jsa.length(); i++) {
                    ClassRoom classroom = new ClassRoom();
                    JSONObject jso = jsa.getJSONObject(i);
                    classroom.setClassroom_Name(jso.getString("Classroom_Name"));
                    classroom.setClassroom_identifier(jso.getString("Classroom_Identifier"));
                    listofClassRoom.add(classroom);
                }
                if (pref.getCacheDataAllow()) {
                    dbHelper.insertClassrooms(listofClassRoom);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSpClassRoom();
        }
    }

    /**
     * Parses currencies into maps. The finally block always rebuilds listCurrency from whatever
     * parsed; with nothing parsed it is left empty.
     */
    private void chkResponseCurrencyList(String response) {
        try {
            listofCurrency.clear();
            listCurrency.clear();
            JSONArray jsa = new JSONArray(response);
            if (jsa.length() > 0) {
                for (int i = 0; i < jsa.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject jso = jsa.getJSONObject(i);
                    map.put("Currency_Identifier", jso.getString("Currency_Identifier"));
                    map.put("Currency_Short_Symbol", jso.getString("Currency_Short_Symbol"));
                    map.put("Currency_Name", jso.getString("Currency_Name"));
                    map.put("Country_Name", jso.getString("Country_Name"));
                    listofCurrency.add(map);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSpCurrency();
        }
    }

    /**
     * Parses the billable items. The finally block always calls setInvoiceSpinner, so the rows are
     * drawn even after a parse error; with no items, setData shows the no_invoiceitem toast.
     */
    private void chkResponseGetInvoiceItem(String response) {
        try {
            listofInvoice.clear();
            JSONArray jsa = new JSONArray(response);
            if (jsa.length() > 0) {
                for (int i = 0; i < jsa.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject jso = jsa.getJSONObject(i);
                    map.put("School_Invoice_Item_Identifier", jso.getString("School_Invoice_Item_Identifier"));
                    map.put("School_Invoice_Item_Name", jso.getString("School_Invoice_Item_Name"));
                    map.put("School_Invoice_Item_Description", jso.getString("School_Invoice_Item_Description"));
                    map.put("GL_Account_Type_Identifier", jso.getString("GL_Account_Type_Identifier"));
                    map.put("Default_Amount", jso.getString("Default_Amount"));
                    listofInvoice.add(map);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setInvoiceSpinner();
        }
    }

    private void setInvoiceSpinner() {
        // Example: items A and B give the spinner [A, B, "New"]; "pos" 1 selects B, and "New" is
        // at index 2.
        listofInvoiceItem = new ArrayList<>();
        for (HashMap<String, String> map : listofInvoice) {
            listofInvoiceItem.add(map.get("School_Invoice_Item_Name"));
        }
        listofInvoiceItem.add(listofInvoiceItem.size(), "New");
        // A pending copied bill replaces the usual single blank row.
        if (listOfCopyBills != null && listOfCopyBills.size() > 0) setCopyBill();
        else setData(1);
    }

    /**
     * Fills the rows from a copied bill. Each copied "pos" (an invoice item identifier) becomes
     * that item's index in listofInvoice; an item missing from the billable list is left out. The
     * copied due date and description go into the due date and comment fields.
     */
    private void setCopyBill() {
        // Rows are rebuilt from the copied bill, so any earlier rows are dropped.
        listofItems.clear();
        for (HashMap<String, String> copy : listOfCopyBills) {
            for (int i = 0; i < listofInvoice.size(); i++) {
                if (listofInvoice.get(i).get("School_Invoice_Item_Identifier").equals(copy.get("pos"))) {
                    // Copying the map leaves the copied bill's own maps untouched. The "original_"
                    // keys are seeded from the copied amount and details, so clearing an opt-out
                    // box later restores them.
                    HashMap<String, String> map = new HashMap<>(copy);
                    map.put("pos", String.valueOf(i));
                    map.put("original_amount", copy.get("amount"));
                    map.put("original_details", copy.get("details"));
                    listofItems.add(map);
                    break;
                }
            }
        }
        if (strBillDate != null) etDueDate.setText(Utils.getDateForAPP(strBillDate));
        if (strBillDesc != null) etComment.setText(getText(strBillDesc));
        // Cleared so the same copy is not applied again the next time this screen loads.
        listOfCopyBills = null;
        strBillDate = null;
        strBillDesc = null;
        // Type 0 only redraws the copied rows; with none left a blank row is added as usual.
        setData(listofItems.size() > 0 ? 0 : 1);
    }

    /**
     * Type 1 appends a blank row, type 2 removes the last row, and any other type only redraws.
     * Every row view is then rebuilt from listofItems. Example: with two rows and type 2, the
     * second map is removed and one row view is drawn again.
     */
    private void setData(int type) {
        if (spClassIndex > 0) spClassRoom.setText(listClassroom.get(spClassIndex));
        if (spCurrencyIndex > 0) spCurrency.setText(listCurrency.get(spCurrencyIndex));
        // With no billable items nothing is added or redrawn, because every row's "pos" must index
        // into listofInvoice.
        if (listofInvoice == null || listofInvoice.size() == 0) {
            Utils.showToast(getActivity(), getString(R.string.no_invoiceitem));
            return;
        }
        if (type == 1) {
            // After a return from the "New" screen no row is added; the existing rows are redrawn,
            // and the row that chose "New" is moved below.
            if (!newInvoiceCall) {
                HashMap<String, String> map = new HashMap<>();
                // A new row points at the first item with a blank amount; onItemSelected fills in
                // that item's Default_Amount when the amount box is empty.
                map.put("pos", "0");
                map.put("amount", "");
                map.put("details", "");
                map.put("name", listofInvoice.get(0).get("School_Invoice_Item_Name"));
                map.put("ischecked", "false");
                map.put("original_amount", "");
                map.put("original_details", "");
                listofItems.add(map);
            }
        } else if (type == 2) {
            // On an empty list, delete does nothing, and the else branch below clears the views
            // and resets the total.
            if (listofItems.size() != 0) {
                listofItems.remove(listofItems.size() - 1);
            }
        }
        if (listofItems.size() != 0) {
            layoutforItems.removeAllViews();
            LayoutInflater inflater;
            // Without an activity no inflater can be made, and the views were already removed
            // above.
            if (getActivity() == null) return;
            inflater = LayoutInflater.from(getActivity());
            synchronized (listofItems) {
                for (int i = 0; i < listofItems.size(); i++) {
                    HashMap<String, String> map = listofItems.get(i);
                    // Its own row layout: rowcreateinvoice's item field is a dropdown text field for
                    // its other users, while the rows here pick the item with a Spinner.
                    final View view = inflater.inflate(R.layout.rowcreatebill, layoutforItems, false);
                    final Spinner spinner = (Spinner) view.findViewById(R.id.spitem);
                    final EditText etAmount = (EditText) view.findViewById(R.id.etamount);
                    final EditText etDetails = (EditText) view.findViewById(R.id.etdetails);
                    final CheckBox chkBox = (CheckBox) view.findViewById(R.id.chkbox);
                    // Each row has its own adapter over the shared listofInvoiceItem, so the
                    // spinner indexes match listofInvoice for every real item.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, listofInvoiceItem);
                    adapter.setDropDownViewResource(R.layout.spinner_item);
                    spinner.setAdapter(adapter);
                    spinner.setSelection(Integer.parseInt(map.get("pos")));
                    etAmount.setText(map.get("amount"));
                    etDetails.setText(map.get("details"));
                    Log.w("chkbox_" + i + ":", map.get("ischecked"));
                    // Opted-out rows are drawn with amount "0" and locked. These setText calls run
                    // before the watchers are attached, so they do not write back into the map.
                    if (map.containsKey("ischecked")) {
                        if (map.get("ischecked").equals("true")) {

                            chkBox.setChecked(true);

                            etAmount.setText("0");
                            etAmount.setEnabled(false);
                            etAmount.setClickable(false);
                            spinner.setEnabled(false);
                        }
                    }
                    Log.d("AMount", map.get("amount"));
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
                            // Choosing "New" opens the invoice item setup screen only with
                            // permission, and it remembers this row through invoiceIndex. Without
                            // permission nothing is stored and the spinner stays on "New".
                            if (spinner.getSelectedItem().equals("New")) {
                                if (pref.getPERMISSION_SETUPNEWINVOICE()) {
                                    newInvoiceCall = true;
                                    invoiceIndex = (int) view.getTag();
                                    mCommitCallback.onFragmentCommit(new SetupInvoiceItemBillFragment(), true);

                                }
                            } else {
                                // The row index comes from the view tag. The item's Default_Amount
                                // fills an empty amount box, and it replaces a typed amount only
                                // when the chosen item differs from the row's "pos". Example: a
                                // row on "pos" 0 with "500" that switches to an item whose default
                                // is "300" gets "300"; the initial call for "pos" 0 keeps "500".
                                int pos = (int) view.getTag();
                                HashMap<String, String> map1 = listofInvoice.get(position);
                                String strAmount = map1.get("Default_Amount");
                                HashMap<String, String> map2 = listofItems.get(pos);
                                EditText et = (EditText) view.findViewById(R.id.etamount);
                                if (strAmount != null && !strAmount.equalsIgnoreCase("null") && strAmount.length() > 0 && et != null) {
                                    if (et.getText().toString().trim().length() == 0) {
                                        map2.put("amount", strAmount);
                                        // setText fires the amount watcher, which also writes this
                                        // amount into the row map and its original_amount before
                                        // map2 is copied below.
                                        et.setText(strAmount);
                                    } else if (!map2.get("pos").equals("" + position)) {
                                        map2.put("amount", strAmount);
                                        et.setText(strAmount);
                                    }
                                }
                                // A fresh map replaces the row, so keys outside those copied here,
                                // such as "isedited", are dropped.
                                HashMap<String, String> curItem = new HashMap<>();
                                curItem.put("pos", String.valueOf(position));
                                curItem.put("name", map1.get("School_Invoice_Item_Name"));
                                curItem.put("amount", map2.get("amount"));
                                curItem.put("details", map2.get("details"));
                                curItem.put("original_amount", map2.get("original_amount"));
                                curItem.put("original_details", map2.get("original_details"));
                                curItem.put("ischecked", map2.get("ischecked"));
                                listofItems.set(pos, curItem);
                                Log.w("map2:", curItem.toString());
                                changeTotalAmount();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    etAmount.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            // Keeps amount and original_amount equal to the typed text and copies
                            // the current details into original_details, then recomputes the
                            // total.
                            int pos = (int) view.getTag();
                            HashMap<String, String> map = listofItems.get(pos);
                            Log.d("AMount", s.toString());
                            map.put("amount", s.toString());
                            map.put("original_amount", s.toString());
                            map.put("original_details", etDetails.getText().toString().trim());
                            listofItems.set(pos, map);
                            changeTotalAmount();
                        }
                    });

                    etDetails.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Replaces the row with a new map that carries the typed details in
                            // both "details" and "original_details" and marks it "isedited".
                            int pos = (int) view.getTag();
                            HashMap<String, String> map = listofItems.get(pos);
                            HashMap<String, String> curItem = new HashMap<>();
                            curItem.put("pos", map.get("pos"));
                            curItem.put("amount", map.get("amount"));
                            curItem.put("name", map.get("name"));
                            curItem.put("isedited", "true");
                            curItem.put("details", s.toString());
                            curItem.put("original_details", s.toString());
                            curItem.put("original_amount", map.get("original_amount"));
                            curItem.put("ischecked", map.get("ischecked"));
                            listofItems.set(pos, curItem);
                        }
                    });
                    chkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // map is fetched before the setText calls below. Those calls fire this
                            // row's watchers, which replace or rewrite the list entry, so setting
                            // map back at the end makes it the row again, with its original_amount
                            // and original_details as they were before the click.
                            int pos = (int) view.getTag();
                            HashMap<String, String> map = listofItems.get(pos);
                            if (chkBox.isChecked()) {
                                String amount = etAmount.getText().toString().trim();
                                // Opting out replaces the details with a note holding the old
                                // amount, shown with the currency symbol when a known currency is
                                // chosen. For example, amount 250 with a chosen symbol reads "Opt
                                // & Excluded from Bill -( symbol 250 )". The amount then becomes 0
                                // and the row locks.
                                if (listCurrency.contains(spCurrency.getText().toString())) {
                                    String details = "Opt & Excluded from Bill -( " + spCurrency.getText().toString() + " " + amount + " )";
                                    etDetails.setText(details);
                                    etAmount.setText("0");
                                    etAmount.setEnabled(false);
                                    etAmount.setClickable(false);
                                    spinner.setEnabled(false);
                                    map.put("details", details);
                                } else {
                                    String details = "Opt & Excluded from Bill -( " + amount + " )";
                                    etDetails.setText(details);
                                    etAmount.setText("0");
                                    etAmount.setEnabled(false);
                                    etAmount.setClickable(false);
                                    spinner.setEnabled(false);
                                    map.put("details", details);
                                }
                                map.put("ischecked", "true");
                                map.put("amount", String.valueOf(0));

                            } else {
                                // Unchecking restores the details and amount saved before the
                                // opt-out and unlocks the row.
                                etDetails.setText(map.get("original_details"));
                                etAmount.setText(map.get("original_amount"));
                                etAmount.setEnabled(true);
                                etAmount.setClickable(true);
                                spinner.setEnabled(true);
                                map.put("details", map.get("original_details"));
                                map.put("amount", map.get("original_amount"));
                                map.put("ischecked", "false");

                            }
                            listofItems.set(pos, map);
                            changeTotalAmount();

                        }
                    });
                    // Tags are set before any user input reaches the listeners, and each listener
                    // reads its row index from the tag at the time of the event.
                    view.setTag(i);
                    spinner.setTag(i);
                    String tag = "amount" + i;
                    etAmount.setTag(tag);
                    // The row that chose "New" is set to the last real item, the entry just before
                    // "New".
                    if (newInvoiceCall) {
                        if (i == invoiceIndex)
                            spinner.setSelection(listofInvoiceItem.size() - 2);
                    }
                    layoutforItems.addView(view);

                }

            }
            // Reset so later redraws add blank rows again and stop moving the invoiceIndex row.
            if (newInvoiceCall) {
                newInvoiceCall = false;
            }
        } else {
            layoutforItems.removeAllViews();
            totalAmount = 0;
            tvTotalAmount.setText(getString(R.string.total_amount) + ": " + totalAmount);
        }
    }

    /**
     * Sums the row amounts into totalAmount. A missing, blank or lone "-" amount is skipped, a
     * value starting with "-" is added as written, and a positive value on a row named "discount"
     * or "credit" (any case) is subtracted. Example: 1000 tuition, 200 Discount and -50 on another
     * item give 1000 - 200 - 50 = 750.
     */
    private void changeTotalAmount() {
        try {
            double tempTotal = 0;
            totalAmount = 0;
            for (HashMap<String, String> map : listofItems) {
                String strAmount = map.get("amount");
                if (strAmount != null) {
                    if (strAmount.length() > 0) {
                        if (strAmount.charAt(0) == '-') {
                            if (map.get("amount").trim().length() > 1) {
                                tempTotal = new Double(map.get("amount"));
                            } else {
                                continue;
                            }
                        } else if (map.get("amount").trim().length() > 0) {
                            tempTotal = new Double(map.get("amount"));
                            if (map.get("name").equalsIgnoreCase("discount") || map.get("name").equalsIgnoreCase("credit"))
                                tempTotal = tempTotal * -1;
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
                totalAmount += tempTotal;
            }
            // Formatted with US grouping, so 1250.5 shows as "1,250.5".
            String format = NumberFormat.getNumberInstance(Locale.US).format(totalAmount);
            tvTotalAmount.setText(getString(R.string.total_amount) + ": " + format);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the students by lowercased, trimmed first name and lists them as "first last" in that
     * order, so indexes match listofStudents. An empty list just clears listStudent.
     */
    private void setSpStudent() {
        listStudent.clear();
        if (listofStudents == null || listofStudents.size() == 0) {
            setDefaultSpinnerStudent();
            return;
        }
        Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("Frist_Name").toLowerCase().trim().compareTo(rhs.get("Frist_Name").toLowerCase().trim());
            }
        });
        for (HashMap<String, String> map : listofStudents) {
            String name = map.get("Frist_Name") + " " + map.get("Last_Name");
            listStudent.add(name);
        }
        spStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A known student from the dropdown disables the search button; any other text
                // enables it again.
                if (listStudent.contains(spStudent.getText().toString())) {
                    spStudentIndex = listStudent.indexOf(spStudent.getText().toString());
                    btnfindStudent.setEnabled(false);
                } else btnfindStudent.setEnabled(true);
            }
        });
    }

    /**
     * Lists currencies by short symbol in parse order, so index i matches listofCurrency. Unknown
     * text resets spCurrencyIndex to 0, which setData does not restore.
     */
    private void setSpCurrency() {
        listCurrency.clear();
        if (listofCurrency == null || listofCurrency.size() == 0) {
            setDefaultSpinnerCurrency();
            return;
        }
        for (HashMap<String, String> map : listofCurrency) {
            listCurrency.add(map.get("Currency_Short_Symbol"));
        }
        spCurrency.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listCurrency.contains(spCurrency.getText().toString()))
                    spCurrencyIndex = listCurrency.indexOf(spCurrency.getText().toString());
                else spCurrencyIndex = 0;
            }
        });
    }

    /**
     * Requests the school's revenue account types. The lists are cleared before the request and
     * filled only in the callback, and a response that arrives after the fragment is detached is
     * ignored.
     */
    private void getSubAccountID() {
        listReveneAccount.clear();
        listOfAccountType.clear();
        Map<String, String> map = new HashMap<>();
        String url = Constant.URL + "school/account_types?school_id=" + pref.getSchoolId() + "&account_name=revenue";
        map.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (!CreateSelectiveBill.this.isAdded()) return;
                try {
                    JSONArray jArray = new JSONArray(response);
                    if (jArray.length() > 0) {
                        for (int i = 0; i < jArray.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject jsonObject = jArray.getJSONObject(i);
                            map.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
                            map.put("GL_Account_Type_Parent_Identifier", jsonObject.getString("GL_Account_Type_Parent_Identifier"));
                            map.put("GL_Account_Name", jsonObject.getString("GL_Account_Name"));
                            map.put("Revenue_Expense", jsonObject.getString("Revenue_Expense"));
                            map.put("Default_Revenue_Account_Indicator", jsonObject.getString("Default_Revenue_Account_Indicator"));
                            listOfAccountType.add(map);
                        }
                        if (listOfAccountType.size() > 0) {
                            setRevenueAccountType();
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String emptyResponse) {
                Utils.showToast(getActivity(), emptyResponse);
            }
        });
    }


    /**
     * Preselects the first account marked "Revenue" whose default indicator is "1". If none
     * matches, glAccountIdentifier keeps its value until the user picks an account by name.
     */
    private void setRevenueAccountType() {
        listReveneAccount.clear();
        for (HashMap<String, String> map : listOfAccountType) {
            listReveneAccount.add(map.get("GL_Account_Name"));
        }
        for (int i = 0; i < listOfAccountType.size(); i++) {
            HashMap<String, String> map = listOfAccountType.get(i);
            if (map.get("Revenue_Expense").equalsIgnoreCase("Revenue")) {
                if (map.get("Default_Revenue_Account_Indicator").equalsIgnoreCase("1")) {
                    glAccountIdentifier = Integer.valueOf(map.get("GL_Account_Type_Identifier"));
                    spRevenueAccountType.setText(map.get("GL_Account_Name"));
                    break;
                }
            }

        }
        spRevenueAccountType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                // Text that matches no account sets the identifier back to 0, which submit
                // rejects.
                if (listReveneAccount.contains(spRevenueAccountType.getText().toString())) {
                    HashMap<String, String> map = listOfAccountType.get(listReveneAccount.indexOf(spRevenueAccountType.getText().toString()));
                    glAccountIdentifier = Integer.valueOf(map.get("GL_Account_Type_Identifier"));
                } else glAccountIdentifier = 0;
            }
        });

    }

    /**
     * The default setters only empty their lists; nothing is added in their place.
     */
    private void setDefaultSpinnerClassRoom() {
        listClassroom.clear();
    }

    private void setDefaultSpinnerStudent() {
        listStudent.clear();
    }

    private void setDefaultSpinnerCurrency() {
        listCurrency.clear();
    }

    /**
     * Checks run in a fixed order and stop at the first failure with its toast: classroom,
     * student, currency, due date (present, valid, not passed), rows, positive total, revenue
     * account, comment. Only then is the body built and posted.
     */
    View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String duedate = etDueDate.getText().toString().trim();
            String comment = etComment.getText().toString().trim();
            if (typein == 1 && !listClassroom.contains(spClassRoom.getText().toString())) {
                Utils.showToast(getActivity(), strClass[0]);
            } else if (typein == 2 && !listClassroom.contains(spClassRoom.getText().toString()) && studentId == 0) {
                Utils.showToast(getActivity(), strClass[0]);
            } else if (typein == 2 && !listStudent.contains(spStudent.getText().toString()) && studentId == 0) {
                Utils.showToast(getActivity(), strStudent[0]);
            } else if (!listCurrency.contains(spCurrency.getText().toString())) {
                Utils.showToast(getActivity(), strCurrency[0]);
            } else if (duedate.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.billduedate));
            } else if (!Utils.chkUIDateIsValid(duedate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            } else if (Utils.chkDatePassed(duedate)) {
                Utils.showToast(getActivity(), getString(R.string.date_passed));
            } else if (listofItems.size() == 0) {
                Utils.showToast(getActivity(), getString(R.string.add_one_bill));
            } else if (totalAmount <= 0) {
                Utils.showToast(getActivity(), getString(R.string.bill_less_zero));
            } else if (glAccountIdentifier == 0) {
                Utils.showToast(getActivity(), strRevenueAccountType[0]);

            } else if (comment.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.comments));
            } else {
                try {
                    String scope;
                    // Any typein other than 2 is sent as classroom scope.
                    if (typein == 1) scope = "classroom";
                    else if (typein == 2) scope = "student";
                    else scope = "classroom";
                    // The currency identifier is found through the shared index of listCurrency
                    // and listofCurrency.
                    String currencyId = listofCurrency.get(listCurrency.indexOf(spCurrency.getText().toString())).get("Currency_Identifier");
                    JSONObject object = new JSONObject();
                    object.put("Currency_Identifier", Integer.parseInt(currencyId));
                    object.put("Amount", totalAmount);
                    object.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
                    object.put("Due_Date", Utils.getFormatDateAPI(duedate));
                    object.put("Transaction_Scope", scope);
                    object.put("Bill_Status", "Unpaid");
                    object.put("Payer_Payee", "Legal Guardian");
                    object.put("Created_By", pref.getName());
                    object.put("Updated_By", pref.getName());
                    object.put("Transaction_Description", comment);
                    object.put("Trasaction_Type", "Student Bill");
                    object.put("GL_Account_Type_Identifier", glAccountIdentifier);

                    // A checked next-term box sends the next term's begin date as
                    // Created_Datetime; otherwise the field is left out.
                    if (chkNextTermBill.isChecked())
                        object.put("Created_Datetime", strNextTermDate);
                    if (chkSendNotification.isChecked())
                        object.put("Send_Notification", 1);
                    else object.put("Send_Notification", 0);
                    if (chkSummaryBill.isChecked())
                        object.put("Show_Bill_On_Invoice", 1);
                    else object.put("Show_Bill_On_Invoice", 0);
                    // Classroom scope sends the classroom identifier. Student scope sends the
                    // searched studentId when set, and otherwise the dropdown student's
                    // identifier.
                    if (typein == 1) {
                        object.put("Classroom_Identifier", Integer.parseInt(listofClassRoom.get(listClassroom.indexOf(spClassRoom.getText().toString())).getClassroom_identifier()));
                    } else if (typein == 2) {
                        if (studentId > 0)
                            object.put("Student_Identifier", studentId);
                        else
                            object.put("Student_Identifier", Integer.parseInt(listofStudents.get(listStudent.indexOf(spStudent.getText().toString())).get("Student_Identifier")));
                    }
                    JSONArray arr = new JSONArray();
                    // Builds one item entry per row. An "Advance Payment" item or a blank amount
                    // on any row stops the whole submit with a toast, and nothing is sent.
                    for (int i = 0; i < listofItems.size(); i++) {
                        JSONObject object1 = new JSONObject();
                        HashMap<String, String> map = listofItems.get(i);
                        String invoiceItem = listofInvoice.get(Integer.parseInt(map.get("pos"))).get("School_Invoice_Item_Name");
                        int itemId = Integer.parseInt(listofInvoice.get(Integer.parseInt(map.get("pos"))).get("School_Invoice_Item_Identifier"));
                        if (invoiceItem.equalsIgnoreCase("Advance Payment")) {
                            Utils.showToast(getActivity(), getString(R.string.create_advancepayment));
                            return;
                        } else if (map.get("amount").trim().length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.enter_amountall));
                            return;
                        } else {
                            String tempAmount;
                            tempAmount = map.get("amount");
                            // Discount and credit amounts are sent negative. "200" becomes "-200"
                            // while "-200" stays as it is, which matches how changeTotalAmount
                            // counted them.
                            if ((map.get("name").equalsIgnoreCase("discount") || map.get("name").equalsIgnoreCase("credit")) && !tempAmount.trim().startsWith("-")) {
                                tempAmount = "-" + tempAmount;
                            }

                            object1.put("GL_Item_Name", invoiceItem);
                            object1.put("GL_Item_Amount", new Double(tempAmount));
                            object1.put("GL_Item_Description", map.get("details"));
                            object1.put("School_Invoice_Item_Identifier", itemId);
                            object1.put("Currency_Identifier", Integer.parseInt(currencyId));

                        }
                        arr.put(object1);
                    }
                    object.put("items", arr);
                    // Attaches an activity log entry for this bill creation to the request body.
                    object.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create Student Bill"));
                    // A click while a request is pending does nothing; both callbacks clear the
                    // flag.
                    if (!isCalling) {
                        isCalling = true;
                        Map<String, String> map = new HashMap<>();
                        String url = Constant.URL + "transaction";
                        map.put("url", url);
                        map.put("body", object.toString());
                        new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {
                                isCalling = false;
                                try {
                                    JSONObject object = new JSONObject(response);
                                    // Only an "ok" status resets the form and leaves one blank
                                    // row; any other status leaves the form as it was.
                                    if (object.getString("status").equalsIgnoreCase("ok")) {
                                        Utils.showAlert(getActivity(), "Success", "Successfully sent");
                                        spCurrency.setText("");
                                        spClassRoom.setText("");
                                        spStudent.setText("");
                                        classId = 0;
                                        studentId = 0;
                                        chkNextTermBill.setChecked(false);
                                        chkSendNotification.setChecked(false);
                                        chkSummaryBill.setChecked(false);
                                        isCheck = false;
                                        isCheck2 = false;
                                        etDueDate.setText("");
                                        etComment.setText("");
                                        totalAmount = 0;
                                        tvTotalAmount.setText(getString(R.string.total_amount) + ": " + 0);
                                        listofItems.clear();
                                        setData(1);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A response that is not JSON, or lacks "status", is shown raw
                                    // in an alert.
                                    Utils.showAlert(getActivity(), "Note", response);
                                }
                            }

                            @Override
                            public void onFailed(String emptyResponse) {
                                isCalling = false;
                                displayErrorAlert(emptyResponse);
                            }
                        });
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        }
    };

    private View.OnClickListener mShowDatePickerDueDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker writes the chosen date into the due date field.
            DatePickerFragment birthdatePicker = new DatePickerFragment();
            switch (v.getId()) {
                case R.id.imgduedate:
                    birthdatePicker.setEditTextToDisplay(etDueDate);
                    break;


            }
            birthdatePicker.show(getChildFragmentManager(), null);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the student search dialog. studentId is overwritten even when the
        // result carries no id, which resets it to 0. A positive id clears and locks both
        // dropdowns and shows the student's name instead.
        if (requestCode == 1) {
            String studentname = data.getStringExtra("studentname");
            studentId = data.getIntExtra("studentid", 0);
            if (studentId > 0) {
                spClassRoom.setText("");
                spStudent.setText("");
                spStudent.setEnabled(false);
                spClassRoom.setEnabled(false);
                relStudentName.setVisibility(View.VISIBLE);
                tvStudentName.setText(studentname);
            }
        }

    }

}
