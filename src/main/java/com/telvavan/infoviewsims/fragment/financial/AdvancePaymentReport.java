/*
 * Builds a report of advance payments that the user filters by branch, classroom, student, term
 * dates and creator, then lists, totals, sorts and exports. onActivityCreated fills the filter
 * dropdowns from cached preferences, static branch and classroom lists, and a server call for
 * creators, and finds the invoice item id for advance payments. getData turns the current filter
 * state into a query URL, keeps the returned items whose balance is positive or blank, and hands
 * them to setData, which draws one row each and the totals. Parallel lists link each dropdown's
 * display names to the maps that hold identifiers: every name list is index-aligned with its map
 * list, so a selected text's position in one locates the record in the other. studentId is shared
 * state that is set by the student search dialog or a dashboard link, cleared by the clear button
 * or a classroom pick, and used by getData when the student dropdown holds no known name.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.AdvancePaymentDialog;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.StudentSearchDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Depends on the fragment lifecycle order: onCreateView binds every view first, and
 * onActivityCreated then loads data into those views.
 */
public class AdvancePaymentReport extends BaseFragment {

    /**
     * Free-text dropdowns; a filter applies only when its text exactly matches an entry in the
     * matching name list.
     */
    private AutoCompleteTextView spnClassroom, spnSchoolTerm, spnStudent, spBranch, spnCreatedBy;
    /**
     * Term maps from the cached term JSON, index-aligned with listTerm.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<HashMap<String, String>>();
    /**
     * Snapshot of ClassRoom.listOfClassroom taken when the fragment is built; getClassroom narrows
     * it to the user's branches, and it is never cleared, so branch filtering can always restart
     * from it.
     */
    private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<HashMap<String, String>>(ClassRoom.listOfClassroom);
    /**
     * Student maps for the selected classroom, index-aligned with listStudent after setStudent
     * sorts them.
     */
    private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<HashMap<String, String>>();
    /**
     * Report rows from the last query; sorting, currency conversion and row clicks all act on this
     * list, and row tags are positions in it.
     */
    private ArrayList<HashMap<String, String>> listOfInvoice = new ArrayList<HashMap<String, String>>();

    /**
     * Copy of the static branch list, index-aligned with listBranch, which is copied from the same
     * class.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
    /**
     * Creator maps from the server after branch filtering, index-aligned with listCreatedBy.
     */
    private ArrayList<HashMap<String, String>> listOfCreatedBy = new ArrayList<HashMap<String, String>>();
    private List<String> listClassroom = new ArrayList<String>();
    private List<String> listStudent = new ArrayList<String>();
    private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);
    private List<String> listCreatedBy = new ArrayList<String>();

    private List<String> listTerm = new ArrayList<String>();
    private String[] strClass, strTerm, strStudent;
    private EditText etStartDate, etEndDate;
    private ImageView imgStartDate, imgEndDate;
    private TextView tvTotal, tvStudentName, tvTotalTrans;
    private LinearLayout linearLayout;
    /**
     * Amount keys that changeListCurrency converts; getData fills it with the two amount fields
     * each time a query succeeds.
     */
    private List<String> amtKeys = new ArrayList<String>();
    private RelativeLayout relStudentName, relBranch;
    private Spinner spCurrency;
    private SchoolCurrency schoolCurrency;

    /**
     * billInvoiceId stays 0 until getInvoiceItem finds the advance payment item, and getData
     * refuses to query while it is 0; studentId is 0 when no student comes from search or a
     * dashboard link.
     */
    private int billInvoiceId = 0, studentId = 0;
    /**
     * Sort direction shared by all sortable columns; each header click flips it before sorting.
     */
    private boolean asc_desc = true;
    private UserPreference pref;
    private ImageView imgclass, imgstudent, imgterm, imgbranch, imgcreated;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Preferences must exist before any loader runs, because they supply the caches, school
        // id, permissions and user id.
        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();
        setTitle(getString(R.string.advancepaymentreport));
        // The branch spinner is set before getClassroom, so its listeners are in place when
        // classrooms load; linkDashBoard runs last because it looks up classrooms that
        // getClassroom has just filled.
        setBranchSpinner();
        getSchoolTerm();
        getClassroom();
        getInvoiceItem();
        getCreatedBy();
        Bundle bundle = getArguments();
        // Only arguments carrying a "From" key trigger the dashboard shortcut; a normal open waits
        // for the user to submit.
        if (bundle != null && bundle.containsKey("From")) {
            linkDashBoard(bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View currentView = inflater.inflate(R.layout.advancepaymentreport, container, false);
        spnClassroom = (AutoCompleteTextView) currentView.findViewById(R.id.spclassroom);
        spnSchoolTerm = (AutoCompleteTextView) currentView.findViewById(R.id.spschoolterm);
        spnStudent = (AutoCompleteTextView) currentView.findViewById(R.id.spstudent);
        spBranch = (AutoCompleteTextView) currentView.findViewById(R.id.spbranch);
        spnCreatedBy = (AutoCompleteTextView) currentView.findViewById(R.id.spcreatedby);
        etStartDate = (EditText) currentView.findViewById(R.id.etstartdate);
        etEndDate = (EditText) currentView.findViewById(R.id.etenddate);
        imgStartDate = (ImageView) currentView.findViewById(R.id.imgstartdate);
        imgEndDate = (ImageView) currentView.findViewById(R.id.imgenddate);
        tvTotal = (TextView) currentView.findViewById(R.id.tvtotal);
        tvStudentName = (TextView) currentView.findViewById(R.id.tvstudentname);
        tvTotalTrans = (TextView) currentView.findViewById(R.id.tvtotaltrans);
        linearLayout = (LinearLayout) currentView.findViewById(R.id.linearlayout);
        relStudentName = (RelativeLayout) currentView.findViewById(R.id.relstudentname);
        relBranch = (RelativeLayout) currentView.findViewById(R.id.relbranch);

        // These resource arrays are placeholder adapters only; setSchoolTerm, setClassroom and
        // setStudent replace them once real data loads.
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strClass =  getResources().getStringArray(R.array.classroom);
        strStudent =  getResources().getStringArray(R.array.studentarray);

        spnClassroom.setAdapter(spinnerAdap(strClass));
        spnSchoolTerm.setAdapter(spinnerAdap(strTerm));
        spnStudent.setAdapter(spinnerAdap(strStudent));
        imgclass = (ImageView) currentView.findViewById(R.id.imgclassroom);
        imgstudent = (ImageView) currentView.findViewById(R.id.imgstudent);
        imgterm = (ImageView) currentView.findViewById(R.id.imgschoolterm);
        imgbranch = (ImageView) currentView.findViewById(R.id.imgbranch);
        imgcreated = (ImageView) currentView.findViewById(R.id.imgcreatedby);
        // The name lists passed here are the same objects that later loaders clear and refill in
        // place; none of them is ever reassigned.
        setDropdownFilter(spnStudent, imgstudent, listStudent);
        setDropdownFilter(spnClassroom, imgclass, listClassroom);
        setDropdownFilter(spnSchoolTerm, imgterm, listTerm);
        setDropdownFilter(spBranch, imgbranch, listBranch);
        setDropdownFilter(spnCreatedBy, imgcreated, listCreatedBy);

        spCurrency = (Spinner) currentView.findViewById(R.id.spcurrency);
        // Tapping the currency icon opens the spinner as though the spinner itself had been
        // tapped.
        currentView.findViewById(R.id.imgcurrency).setOnClickListener(view -> spCurrency.performClick());
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        spCurrency.setSelection(0);

        /*---- Set item selected listener ----*/
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Converts the loaded rows to the chosen currency and redraws them; position 0 hides
            // the total and any other position shows it.
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // listCurrencyID2 is read by the same position as listShortCurrency2 in the
                // adapter, so the two lists must stay in step.
                String currencyType = SchoolCurrency.listCurrencyID2.get(pos);
                if (pos == 0) {
                    tvTotal.setVisibility(View.INVISIBLE);
                } else {
                    tvTotal.setVisibility(View.VISIBLE);
                }
                // Nothing to convert before a query has run; when rows exist, the converted list
                // replaces listOfInvoice and amtKeys names the fields to change.
                if (listOfInvoice.size() > 0) {
                    listOfInvoice = schoolCurrency.changeListCurrency(listOfInvoice, amtKeys, currencyType);
                    setData();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Both date icons share one listener, which decides by view id which field the picker
        // fills.
        imgStartDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowStartDateDialog);

        currentView.findViewById(R.id.btnfindstudent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any fragment already shown under the "dialog" tag is removed first, so at most
                // one student search dialog is open.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                DialogFragment newFragment = StudentSearchDialogFragment.newInstance();
                // Request code 1 is the case onActivityResult handles to read the chosen student
                // back.
                newFragment.setTargetFragment(AdvancePaymentReport.this, 1);
                newFragment.show(ft, "dialog");
            }
        });

        currentView.findViewById(R.id.imgclearbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the searched student sets studentId to 0, so getData falls back to the
                // dropdown filters only.
                tvStudentName.setText("");
                relStudentName.setVisibility(View.GONE);
                studentId = 0;
            }
        });

        currentView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });

        currentView.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the export permission only a toast appears and no dialog opens.
                if (pref.getPERMISSION_ADVANCEPAYMENTEXPORT()) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    Button btnTitle = (Button) dialog.findViewById(R.id.btntitle);
                    btnTitle.setText(getString(R.string.enter_email));
                    final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    View btnSubmit = dialog.findViewById(R.id.btnsubmit);
                    btnSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The receiver address is passed exactly as typed, with no format
                            // check here.
                            exportData(pref, getString(R.string.advancepaymentreport), edtReceiverEmail.getText().toString());
                            dialog.dismiss();
                        }
                    });
                    View btnClose = dialog.findViewById(R.id.btnclose);
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // The window size is set after show() so the dialog fills the screen width
                    // while its height wraps its content.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        currentView.findViewById(R.id.tvname).setOnClickListener(sortListner);
        currentView.findViewById(R.id.tvamount).setOnClickListener(sortListner);
        currentView.findViewById(R.id.tvdate).setOnClickListener(sortListner);

        return currentView;
    }

    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sorting does nothing when no rows are loaded, so asc_desc flips only when there is
            // data.
            if (listOfInvoice.size() > 0) {
                // The flag is shared, so moving from one column to another also reverses the
                // direction used.
                asc_desc = !asc_desc;
                switch (v.getId()) {
                    case R.id.tvdate:
                        Collections.sort(listOfInvoice, new Comparator<HashMap<String, String>>() {
                            public int compare(HashMap<String, String> c1, HashMap<String, String> c2) {
                                // Payment dates are turned into app format first, so the
                                // comparison works on display dates rather than raw API strings.
                                return Utils.sortDate(Utils.getDateForAPP(c1.get("Payment_Date")), Utils.getDateForAPP(c2.get("Payment_Date")), asc_desc);
                            }
                        });
                        break;
                    case R.id.tvname:
                        sortData("Last_Name");
                        break;
                    case R.id.tvamount:
                        Collections.sort(listOfInvoice, new Comparator<HashMap<String, String>>() {
                            public int compare(HashMap<String, String> c1, HashMap<String, String> c2) {
                                // Amounts compare by the same field that each row shows, as chosen
                                // by shownAmount.
                                return Utils.sortDouble(shownAmount(c1), shownAmount(c2), asc_desc);
                            }
                        });
                        break;
                }
                // Rows are rebuilt after every sort, which also resets each row's tag to its new
                // position.
                setData();
            }
        }
    };

    private void getSchoolTerm() {
        listOfSchoolTerm.clear();
        try {
            // Terms come from the cached preference JSON, not from the server; if the cache cannot
            // be parsed or a key is missing, the catch shows a generic error toast.
            JSONArray jsonArray = new JSONArray(pref.getTermCache());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("School_Term_Identifier",jsonObject.getString("School_Term_Identifier"));
                    hashMap.put("Current_Term_Indicator",jsonObject.getString("Current_Term_Indicator"));
                    hashMap.put("Begin_Date",jsonObject.getString("Begin_Date"));
                    hashMap.put("End_Date",jsonObject.getString("End_Date"));
                    hashMap.put("Term_Name",jsonObject.getString("Term_Name"));
                    listOfSchoolTerm.add(hashMap);
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_term));
            }
            // With no terms the dropdown keeps its placeholder adapter and gets no item listener.
            if (listOfSchoolTerm.size() > 0) {
                setSchoolTerm();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.error));
        }
    }

    /**
     * Term names are added in the same order as listOfSchoolTerm, so a name's index finds its date
     * range.
     */
    private void setSchoolTerm() {
        listTerm.clear();
        String termName;
        for (HashMap<String, String> map : listOfSchoolTerm) {
            termName = map.get("Term_Name");
            listTerm.add(termName);
        }
        spnSchoolTerm.setAdapter(spinnerAdap2(listTerm));
        spnSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The contains check guards indexOf, because the text can be typed freely and
                // indexOf would return -1.
                if (listTerm.contains(spnSchoolTerm.getText().toString())) {
                    int i = listTerm.indexOf(spnSchoolTerm.getText().toString());
                    String startDate = listOfSchoolTerm.get(i).get("Begin_Date");
                    String endDate = listOfSchoolTerm.get(i).get("End_Date");
                    // Picking a term fills both date fields in app format; getData later sends
                    // these dates as the date filter.
                    etStartDate.setText(Utils.getDateForAPP(startDate));
                    etEndDate.setText(Utils.getDateForAPP(endDate));
                }
            }
        });
    }

    private void setBranchSpinner() {
        // The branch row appears only when branches exist; otherwise it keeps whatever visibility
        // the layout gives it.
        if (listOfBranch != null && listOfBranch.size() != 0) {
            relBranch.setVisibility(View.VISIBLE);
            spBranch.setAdapter(spinnerAdap2(listBranch));
            // A school with one branch gets that branch prefilled; setText does not fire the item
            // click listener, so setClassroomBranch does not run here.
            if (listBranch.size() == 1) {
                spBranch.setText(listBranch.get(0));
            }

            spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    String branchName = spBranch.getText().toString();
                    if (listBranch.contains(branchName)) {
                        int i = listBranch.indexOf(branchName);
                        String branchId = listOfBranch.get(i).get("Branch_Identifier");
                        // The classroom dropdown is narrowed to classrooms whose Branch_Identifier
                        // matches the picked branch.
                        setClassroomBranch(branchId);
                    }
                }
            });

            spBranch.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Emptying the branch field restores the full branch-filtered classroom list;
                    // a fresh copy is made so listOfClassroom never shares a list with
                    // masterListOfClassroom.
                    if (s.toString().trim().length() == 0) {
                        listOfClassroom = new ArrayList<HashMap<String, String>>(masterListOfClassroom);
                        setClassroom();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
        }
    }

    /**
     * listOfClassroom is cleared in place while masterListOfClassroom is read; if the two were the
     * same list the loop would find nothing, which is why other code always copies the master.
     */
    private void setClassroomBranch(String branchId) {
        listOfClassroom.clear();
        listClassroom.clear();
        for (HashMap<String, String> hashMap : masterListOfClassroom) {
            // Branch ids are compared ignoring case; a classroom without Branch_Identifier is
            // never matched.
            if (branchId.equalsIgnoreCase(hashMap.get("Branch_Identifier"))) {
                listOfClassroom.add(hashMap);
            }
        }

        String className;
        for (HashMap<String, String> map : listOfClassroom) {
            className = map.get("Classroom_Name");
            listClassroom.add(className);
        }
        // Only the adapter changes; the item click listener set earlier by setClassroom still
        // resolves positions through the narrowed lists.
        spnClassroom.setAdapter(spinnerAdap2(listClassroom));
    }

    private void getClassroom() {
        try {
            // SchoolBranch.filterBranch narrows the snapshot to the user's branches; exceptions
            // are only printed, leaving the placeholder adapter.
            masterListOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClassroom));
            listOfClassroom = new ArrayList<HashMap<String, String>>(masterListOfClassroom);
            if (listOfClassroom.size() > 0) {
                setClassroom();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds classroom names from listOfClassroom in order and attaches the listener that loads
     * students for the picked class.
     */
    public void setClassroom() {
        listClassroom.clear();
        String className;
        for (HashMap<String, String> hashMap : listOfClassroom) {
            className = hashMap.get("Classroom_Name");
            listClassroom.add(className);
        }
        spnClassroom.setAdapter(spinnerAdap2(listClassroom));
        spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (listClassroom.contains(spnClassroom.getText().toString())) {
                    // A new classroom choice drops any student chosen earlier through search or
                    // the dashboard before students reload.
                    studentId = 0;
                    getStudent();
                }
            }
        });
    }

    private void getStudent() {
        listOfStudent.clear();
        listStudent.clear();
        // The caller must already have checked that the classroom text is in listClassroom; this
        // line runs outside the try, so an index of -1 would throw here.
        int i = listClassroom.indexOf(spnClassroom.getText().toString());
        String classroomId = listOfClassroom.get(i).get("Classroom_Identifier");
        try {
            // Students for the class are read through Student.getStudentClassroom as a JSON array
            // string; a parse failure or missing key shows the same toast as an empty result.
            JSONArray jsonArray = new JSONArray(Student.getStudentClassroom(classroomId));
            if (jsonArray.length() > 0) {
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(j);
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
                    hashMap.put("Frist_Name", jsonObject.getString("Frist_Name"));
                    hashMap.put("Middle_Name", jsonObject.getString("Middle_Name"));
                    hashMap.put("Last_Name", jsonObject.getString("Last_Name"));
                    listOfStudent.add(hashMap);
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
            if (listOfStudent.size() > 0) {
                setStudent();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.fail_record));
        }
    }

    /**
     * Sorts students by Last_Name with a case-sensitive String compare, builds "first middle last"
     * names in that order, and swaps the student adapter.
     */
    public void setStudent() {
        listStudent.clear();
        Collections.sort(listOfStudent, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> c1, HashMap<String, String> c2) {
                return c1.get("Last_Name").compareTo(c2.get("Last_Name"));
            }
        });

        for (HashMap<String, String> map : listOfStudent) {
            String name = map.get("Frist_Name") + " " + getText(map.get("Middle_Name")) + " " + map.get("Last_Name");
            listStudent.add(name);
            // Integer.valueOf is unboxed for the == check, so ids are compared by value; a preset
            // studentId selects the matching name in the dropdown.
            if ((studentId > 0) && (Integer.valueOf(map.get("Student_Identifier")) == studentId)) {
                spnStudent.setText(name);
            }
        }
        spnStudent.setAdapter(spinnerAdap2(listStudent));
        // When a student was preset, the report loads at once without the user pressing submit.
        if (studentId > 0) getData();
    }

    /**
     * Scans the cached billable items for the one named "Advance Payment", ignoring case; if
     * several match, the last one wins, and if none match billInvoiceId stays 0.
     */
    private void getInvoiceItem() {
        try {
            JSONArray jArray = new JSONArray(pref.getbillabeItemsCache());
            JSONObject jsonObject;
            for (int i = 0; i < jArray.length(); i++) {
                jsonObject = jArray.getJSONObject(i);
                if (jsonObject.getString("School_Invoice_Item_Name").equalsIgnoreCase("Advance Payment")) {
                    billInvoiceId = Integer.valueOf(jsonObject.getString("School_Invoice_Item_Identifier"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every query first clears the totals, rows, export list, row list and amount keys, so results
     * from an earlier query or currency never mix with new ones.
     */
    private void getData() {
        tvTotal.setText("");
        tvTotalTrans.setText("");
        linearLayout.removeAllViews();
        listOfExport = new ArrayList<HashMap<String, String>>();
        listOfInvoice.clear();
        amtKeys.clear();
        // These indexes may be -1; each is used only after a contains check on the same text
        // below.
        int i = listClassroom.indexOf(spnClassroom.getText().toString());
        int k = listStudent.indexOf(spnStudent.getText().toString());
        int l = listCreatedBy.indexOf(spnCreatedBy.getText().toString());

        // This check comes after the screen is cleared, so a missing advance payment item leaves
        // an empty report and a toast.
        if (billInvoiceId == 0) {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
            return;
        }

        String url = Constant.URL + "transaction/general_ledger_line_item_payment_history?"
                + "school_id=" + pref.getSchoolId() +
                "&school_invoice_item_id=" + billInvoiceId;

        // Without a class or student filter the employee's branches limit the result
        boolean noClassOrStudent = true;
        // Classroom and student filters can both be sent; a student name from the dropdown takes
        // priority over a searched studentId.
        if (listClassroom.contains(spnClassroom.getText().toString())) {
            url += "&class_id=" + Integer.parseInt(listOfClassroom.get(i).get("Classroom_Identifier"));
            noClassOrStudent = false;
        }

        if (listStudent.contains(spnStudent.getText().toString())) {
            url += "&student_id=" + Integer.parseInt(listOfStudent.get(k).get("Student_Identifier"));
            noClassOrStudent = false;
        } else if (studentId > 0) {
            url += "&student_id=" + studentId;
            noClassOrStudent = false;
        }

        if (listBranch.contains(spBranch.getText().toString())) {
            // An explicit branch choice is always sent, even when a class or student is also set.
            String branchId = listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");
            url += "&branch_identifiers=" + branchId;
        } else if (noClassOrStudent && !SchoolBranch.hasAllBranches) {
            url += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
        }

        if (listCreatedBy.contains(spnCreatedBy.getText().toString())) {
            // The filter sends the selected creator's Created_By value, not its user or person id.
            url += "&created_by=" + listOfCreatedBy.get(l).get("Created_By");
        }

        String startDate = etStartDate.getText().toString().trim();
        String endDate = etEndDate.getText().toString().trim();
        // The date filter needs both fields; if only one is filled, no dates are sent at all.
        if (startDate.length() > 0 && endDate.length() > 0) {
            if (!Utils.chkUIDateIsValid(startDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return;
            } else if (!Utils.chkUIDateIsValid(endDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();
                return;
            }

            // The dd/MM/yyyy pattern must match the UI date format that chkUIDateIsValid accepts;
            // a start date later than the end date stops the query.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date d1 = format.parse(startDate);
                Date d2 = format.parse(endDate);
                if (d1.compareTo(d2) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Dates are converted to API format only after they pass validation.
            url += "&date_from=" + Utils.sendDateToApi(startDate) + "&date_to=" + Utils.sendDateToApi(endDate);
        }

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("url", url);
        // The true flag and loading text go to ParseController along with the GET URL in the "url"
        // entry.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // The response is an array whose first element holds the rows under "Items".
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    JSONArray json_array = jsonObject.getJSONArray("Items");
                    // These two names are the fields the currency spinner later converts for each
                    // row.
                    amtKeys.add("GL_Item_Amount_Balance");
                    amtKeys.add("Amount_Paid");
                    for (int i = 0; i < json_array.length(); i++) {
                        jsonObject = json_array.getJSONObject(i);
                        // Skips an item when its balance is not above zero but non-empty; for
                        // example balance "0" parses to 0 and is dropped, while "150.5" is kept.
                        if (!(Double.parseDouble(convertNullToZerp(jsonObject.getString("GL_Item_Amount_Balance"))) > 0)
                                && getText(jsonObject.getString("GL_Item_Amount_Balance")).length() > 0) {
                            continue;
                        }
                        HashMap<String, String> itemHash = new HashMap<String, String>();
                        itemHash.put("GL_Item_Identifier", jsonObject.getString("GL_Item_Identifier"));
                        itemHash.put("General_Ledger_Identifier", jsonObject.getString("General_Ledger_Identifier"));
                        itemHash.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
                        itemHash.put("GL_Item_Name", jsonObject.getString("GL_Item_Name"));
                        itemHash.put("Payer_Payee", jsonObject.getString("Payer_Payee"));
                        itemHash.put("GL_Item_Description", jsonObject.getString("Description"));
                        itemHash.put("General_Ledger_Description", jsonObject.getString("General_Ledger_Description"));
                        itemHash.put("Payment_Mode", jsonObject.getString("Payment_Mode"));
                        itemHash.put("School_Bank_Account_Identifier", jsonObject.getString("School_Bank_Account_Identifier"));
                        // Fields read with optString may be absent; a missing key read with
                        // getString throws, and the catch below then shows the raw response
                        // instead of any rows.
                        itemHash.put("Cheque_Number", jsonObject.optString("Cheque_Number"));
                        itemHash.put("Bill_Line_Item_Status", jsonObject.getString("Bill_Line_Item_Status"));
                        itemHash.put("GL_Item_Amount_Balance", jsonObject.getString("GL_Item_Amount_Balance"));
                        itemHash.put("Frist_Name", jsonObject.getString("Frist_Name"));
                        itemHash.put("Middle_Name", jsonObject.getString("Middle_Name"));
                        itemHash.put("Last_Name", jsonObject.getString("Last_Name"));
                        itemHash.put("Currency_Short_Symbol", jsonObject.getString("Currency_Short_Symbol"));
                        // Currency_Identifier is taken from the position of the short symbol in
                        // listShortCurrency within listCurrencyID; an unknown symbol leaves the
                        // key out of the map.
                        if (SchoolCurrency.listShortCurrency.contains(jsonObject.getString("Currency_Short_Symbol"))) {
                            String currencyType = SchoolCurrency.listCurrencyID.get(SchoolCurrency.listShortCurrency.indexOf(jsonObject.getString("Currency_Short_Symbol")));
                            itemHash.put("Currency_Identifier", currencyType);
                        }
                        itemHash.put("Amount_Paid", jsonObject.getString("Amount_Paid"));
                        itemHash.put("Payment_Date", jsonObject.getString("Payment_Date"));
                        itemHash.put("Created_By", jsonObject.optString("Created_By"));
                        itemHash.put("Bill", jsonObject.optString("Bill"));
                        itemHash.put("Description", jsonObject.getString("Description"));
                        itemHash.put("Base_Currency_Identifier", jsonObject.optString("Base_Currency_Identifier"));
                        itemHash.put("Base_Currency_Exchange_Rate", jsonObject.optString("Base_Currency_Exchange_Rate"));
                        itemHash.put("Foreign_Currency_Identifier_1", jsonObject.optString("Foreign_Currency_Identifier_1"));
                        itemHash.put("Foreign_Currency_Identifier_1_Exchange_Rate", jsonObject.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                        itemHash.put("Foreign_Currency_Identifier_2", jsonObject.optString("Foreign_Currency_Identifier_2"));
                        itemHash.put("Foreign_Currency_Identifier_2_Exchange_Rate", jsonObject.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                        itemHash.put("Foreign_Currency_Identifier_3", jsonObject.optString("Foreign_Currency_Identifier_3"));
                        itemHash.put("Foreign_Currency_Identifier_3_Exchange_Rate", jsonObject.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));
                        listOfInvoice.add(itemHash);
                    }
                    // Moves the display currency back to the first entry, since fresh rows hold
                    // the server's amounts.
                    spCurrency.setSelection(0);
                    if (listOfInvoice.size() > 0) {
                        // New results are sorted by last name using the current asc_desc, without
                        // flipping it.
                        sortData("Last_Name");
                        setData();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    displayMessage(response);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                displayMessage(error);
            }
        });
    }

    public void setData() {
        linearLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The export list gets a copy of the rows as now shown, so it matches sorting and currency
        // conversion.
        listOfExport = new ArrayList<HashMap<String, String>>(listOfInvoice);
        double total = 0;
        String amount;
        for (HashMap<String, String> map : listOfInvoice) {
            // Unpaid rows add Amount_Paid and all others add GL_Item_Amount_Balance; an Unpaid row
            // paying 100 plus a Paid row with balance 50 gives a total of 150.
            total = (map.get("Bill_Line_Item_Status").equalsIgnoreCase("Unpaid")) ? total + Double.parseDouble(map.get("Amount_Paid")) : total + Double.parseDouble(map.get("GL_Item_Amount_Balance"));
        }

        // US number format adds grouping, so a total of 1234.5 appears as "1,234.5".
        amount = NumberFormat.getNumberInstance(Locale.US).format(total);
        tvTotal.setText(getString(R.string.total_amount) + ": " + amount);

        View v;
        TextView tvName, tvCLassName, tvDate, tvCreatedBy;

        for (int i = 0; i < listOfInvoice.size(); i++) {
            v = inflater.inflate(R.layout.rowadvancepaymentreport, linearLayout, false);
            tvName = (TextView) v.findViewById(R.id.tvname);
            tvCLassName = (TextView) v.findViewById(R.id.tvclassroom);
            tvDate = (TextView) v.findViewById(R.id.tvcontactnumber);
            tvCreatedBy = (TextView) v.findViewById(R.id.tvcreatedby);
            final HashMap map = listOfInvoice.get(i);
            // The name shows last, first, middle, unlike the dropdowns, which show first, middle,
            // last.
            final String strName=  getTextDesk(getText((String) map.get("Last_Name")) + " " +
                    getText((String) map.get("Frist_Name")) + " " +
                    getText((String) map.get("Middle_Name")));
            if(((String) map.get("Bill_Line_Item_Status")).equalsIgnoreCase("Unpaid")){
                amount = (String) map.get("Currency_Short_Symbol") + " "+ getTextDesk((String) map.get("Amount_Paid"));
            }else {
                amount = (String) map.get("Currency_Short_Symbol") + " "+ getTextDesk((String) map.get("GL_Item_Amount_Balance"));
            }

            // The view with id tvcontactnumber in the row layout shows the payment date.
            final String strDate = Utils.getDateForAPP((String) map.get("Payment_Date"));
            tvName.setText(strName);
            tvCLassName.setText(amount);
            tvDate.setText(strDate);
            tvCreatedBy.setText((String) map.get("Created_By"));
            // The tag holds the row's index in listOfInvoice; this stays correct because every
            // sort or conversion redraws all rows.
            v.setTag(i);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i = (int) v.getTag();
                    HashMap<String, String> map = listOfInvoice.get(i);
                    // The two activity log entries are written into the live row map, so they stay
                    // in listOfInvoice after the dialog closes.
                    map.put("Activity_Log_Data_Update", userActivityLog(pref.getUserId(), "Financial Management", "Edit Advance Payment").toString());
                    map.put("Activity_Log_Data_Delete", userActivityLog(pref.getUserId(), "Financial Management", "Delete Advance Payment").toString());
                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // The dialog reads its row from the static AdvancePaymentDialog.hashMap, so
                    // the copy must be set before show() is called.
                    AdvancePaymentDialog.hashMap = new HashMap<String, String>(map);
                    DialogFragment newFragment = new AdvancePaymentDialog();
                    // Request code 12 marks results coming back from the edit dialog.
                    newFragment.setTargetFragment(AdvancePaymentReport.this, 12);
                    newFragment.show(ft, "dialog1");
                }
            });
            linearLayout.addView(v);
        }
        // The count shows every drawn row, after zero-balance items were skipped.
        tvTotalTrans.setText(getString(R.string.total_trans) + ": " + listOfInvoice.size());
    }

    /**
     * Loads the creator list from the server for the school, without the blocking loader, because
     * the report can be used before it arrives.
     */
    private void getCreatedBy() {
        listCreatedBy.clear();
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("url", Constant.URL + "school/financial_createdby?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                // The reply can arrive after the fragment is detached; without this check
                // getString and adapter calls could fail.
                if (!isAdded()) return;
                listOfCreatedBy.clear();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject jsonObject;
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            hashMap.put("Created_By", jsonObject.getString("Created_By"));
                            hashMap.put("User_Identifier", jsonObject.getString("User_Identifier"));
                            hashMap.put("Person_Identifier", jsonObject.getString("Person_Identifier"));
                            hashMap.put("Frist_Name", jsonObject.getString("Frist_Name"));
                            hashMap.put("Middle_Name", jsonObject.getString("Middle_Name"));
                            hashMap.put("Last_Name", jsonObject.getString("Last_Name"));
                            hashMap.put("Branch_Identifier", jsonObject.getString("Branch_Identifier"));
                            listOfCreatedBy.add(hashMap);
                        }
                    }
                    if (listOfCreatedBy.size() > 0) {
                        // Branch filtering runs before the names are built, so listCreatedBy stays
                        // index-aligned with listOfCreatedBy.
                        listOfCreatedBy = new ArrayList<>(SchoolBranch.filterBranch(listOfCreatedBy));
                        for (HashMap<String, String> map : listOfCreatedBy) {
                            String name = map.get("Frist_Name") + " " + getText(map.get("Middle_Name")) + " " + map.get("Last_Name");
                            listCreatedBy.add(name);
                        }
                        spnCreatedBy.setAdapter(spinnerAdap2(listCreatedBy));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
            }
        });
    }

    /**
     * Only a "StudentAccounts" source is handled: it preselects the classroom and student and
     * leads through getStudent and setStudent to an automatic getData.
     */
    private void linkDashBoard(Bundle bundle) {
        if (bundle.getString("From").equalsIgnoreCase("StudentAccounts")) {
            String classId = bundle.getString("Classroom_Identifier");
            studentId = Integer.parseInt(bundle.getString("Student_Identifier"));
            for (int i = 0; i < listOfClassroom.size(); i++) {
                if (listOfClassroom.get(i).get("Classroom_Identifier").equalsIgnoreCase(classId)) {
                    // setText does not fire the item click listener, so getStudent is called
                    // directly below.
                    spnClassroom.setText(listClassroom.get(i));
                    break;
                }
            }

            // If the classroom id is not in the branch-filtered list, nothing loads and the preset
            // studentId stays for later searches.
            if (studentId > 0 && listClassroom.contains(spnClassroom.getText().toString())) {
                getStudent();
            }
        } else {
            return;
        }
    }

    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        public void onClick(View v) {
            // A new picker is made on each tap and told which date field to fill.
            DatePickerFragment mDatePickerFragment = new DatePickerFragment();
            switch (v.getId()) {
                case R.id.imgstartdate:
                    mDatePickerFragment.setEditTextToDisplay(etStartDate);
                    break;
                case R.id.imgenddate:
                    mDatePickerFragment.setEditTextToDisplay(etEndDate);
                    break;
            }
            // The child fragment manager ties the picker to this fragment.
            mDatePickerFragment.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Sorts listOfInvoice by a string field using the current asc_desc, leaving the flag
     * unchanged.
     */
    private void sortData(final String strField) {
        Collections.sort(listOfInvoice, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> c1, HashMap<String, String> c2) {
                return Utils.sortString(c1.get(strField), c2.get(strField), asc_desc);
            }
        });
    }

    /**
     * Like sortData, but parses the field as a double after convertNullToZerp, so the values
     * compare as numbers.
     */
    private void sortNumber(final String strField) {
        Collections.sort(listOfInvoice, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> c1, HashMap<String, String> c2) {
                return Utils.sortDouble(Double.valueOf(convertNullToZerp(c1.get(strField))), Double.valueOf(convertNullToZerp(c2.get(strField))), asc_desc);
            }
        });
    }

    /**
     * Returns the amount a row displays: Amount_Paid for Unpaid rows (status compared ignoring
     * case) and GL_Item_Amount_Balance for others, so a Paid row with balance "75" gives 75.0.
     */
    private Double shownAmount(HashMap<String, String> map) {
        String field = "Unpaid".equalsIgnoreCase(map.get("Bill_Line_Item_Status")) ? "Amount_Paid" : "GL_Item_Amount_Balance";
        return Double.valueOf(convertNullToZerp(map.get(field)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1 is the student search dialog started from the find student button.
            case 1:
                String strName = data.getStringExtra("studentname");
                studentId = data.getIntExtra("studentid", 0);
                if (studentId > 0) {
                    // Clearing both dropdowns stops stale names from taking priority over the
                    // searched studentId in getData, and the old rows are removed until the user
                    // submits again.
                    spnClassroom.setText("");
                    spnStudent.setText("");
                    relStudentName.setVisibility(View.VISIBLE);
                    tvStudentName.setText(strName);
                    linearLayout.removeAllViews();
                }
                break;
        }
    }
}
