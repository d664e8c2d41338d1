/*
 * Lists each student's outstanding balance for a whole school (optionally narrowed to one branch)
 * or for one classroom, over an optional date range, in a currency chosen from a spinner. Submit
 * validates the inputs. getData requests the balances. setData redraws the rows, totals and export
 * array from listOfItems whenever the data, currency, sort order or selection changes. Each row
 * map carries an isSelected flag, set by the per-row boxes and the select-all box; the send button
 * posts the selected student identifiers. Tapping a row opens a dialog that loads that student's
 * bill statement and then the advance payments, summing both into shared totals for a pie chart
 * and two switchable lists.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.AdvancePaymentDialog;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultipleStudentsBalanceFragment extends BaseFragment {

    private RadioButton rSchoolWide, rClassWide;
    private Button btnSubmit;
    private LinearLayout  llStudents, dataItems, dataItemsLl;
    private ImageView imgClassroom;
    private CheckBox chkAll;
    private TextView tvTotal, tvTotalTrans;
    private EditText etStartDate, etEndDate;
    private UserPreference pref;
    private AutoCompleteTextView spBranch, spnClassroom, spSchoolTerm;
    private Spinner spCurrency;
    private RelativeLayout relClass, relBranch;
    private PieChart piechart;

    /**
     * listOfClasses and listClassroom are index-aligned: position i of the name list is the
     * Classroom_Name of map i. So indexOf on a typed name picks the map holding its
     * Classroom_Identifier. Both lists are rebuilt together in getSetupData, in setClassroomBranch
     * and when the branch text is cleared.
     */
    private ArrayList<HashMap<String, String>> listOfClasses = new ArrayList<>();
    /**
     * Working copy of ClassRoom.listOfClassroom that getSetupData narrows with
     * SchoolBranch.filterBranch. Every branch filter starts again from this list, so choosing one
     * branch never loses the classrooms a later branch choice needs.
     */
    private ArrayList<HashMap<String, String>> masterListOfClasses = new ArrayList<>(ClassRoom.listOfClassroom);
    /**
     * Terms and branches use the same pairing as classrooms. A name's index in listTerm or
     * listBranch is used directly as an index into listOfSchoolTerm or listOfBranch. The branch
     * pair is copied from two separate SchoolBranch lists, so it relies on those being in the same
     * order.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    /**
     * One map per student from the last balance response, kept sorted by name. Besides the
     * response fields, each map holds an isSelected flag stored as the string "true" or "false". A
     * tapped row's map also gains Destination, Start_Date and End_Date.
     */
    private ArrayList<HashMap<String, String>> listOfItems = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);

    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);

    private List<String> listClassroom = new ArrayList<>();
    private List<String> listTerm = new ArrayList<>();

    /**
     * Dialog state for the student whose statement is open. It holds the bill statement array and
     * the advance-payment list. displayDialog resets both before each load, and the Bills and
     * Payments radios switch which of them fills the dialog's list.
     */
    private JSONArray listOfStatementItems = new JSONArray();
    private ArrayList<HashMap<String, String>> listOfAdvancePaymentItems = new ArrayList<>();

    /**
     * Running totals for the dialog pie chart. They are float, so each compound += of a double
     * read from JSON narrows the sum back to float. totalPayments collects both the statement
     * payment amounts and the advance Amount_Paid values.
     */
    private float totalBills = 0, totalPayments = 0, totalBalanceRemaining = 0;
    /**
     * Position of the chosen classroom in listClassroom and listOfClasses. It is updated on item
     * click and recomputed in getData from the current text; branch filtering does not change it.
     */
    private int classroomIndex = 0;

    /**
     * Null until setData builds it, and set back to null when a new response arrives. The export
     * button needs it non-null and listOfItems non-empty.
     */
    private JSONArray exportArray = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.multiplestudentsbalance, container, false);
        pref = new UserPreference(getActivity());

        setTitle(getString(R.string.multiple_students_balances));
        // initUI must run first, because setBranch, setSchoolTerm and getSetupData attach
        // listeners to the views it looks up. linkFromUIs runs last because it may call getData,
        // which reads the filled lists and fields.
        initUI(rootView);
        setBranch();
        setSchoolTerm();
        getSetupData();
        linkFromUIs();
        return rootView;
    }

    private void initUI(View rootview) {
        rSchoolWide = (RadioButton) rootview.findViewById(R.id.rb1);
        rClassWide = (RadioButton) rootview.findViewById(R.id.rb2);

        llStudents = (LinearLayout) rootview.findViewById(R.id.llstudents);
        relClass = (RelativeLayout) rootview.findViewById(R.id.relclass);
        imgClassroom = (ImageView) rootview.findViewById(R.id.imgclassroom);
        etStartDate = (EditText) rootview.findViewById(R.id.edtstartdate);
        etEndDate = (EditText) rootview.findViewById(R.id.edtenddate);
        spnClassroom = (AutoCompleteTextView) rootview.findViewById(R.id.spclassroom);
        spSchoolTerm = (AutoCompleteTextView) rootview.findViewById(R.id.spterm);
        spBranch = (AutoCompleteTextView) rootview.findViewById(R.id.spbranch);
        btnSubmit = (Button) rootview.findViewById(R.id.btnsubmit);
        relBranch = (RelativeLayout) rootview.findViewById(R.id.relbranch);
        tvTotal = (TextView) rootview.findViewById(R.id.tvtotal);
        tvTotalTrans = (TextView) rootview.findViewById(R.id.tvtotaltrans);
        chkAll = (CheckBox) rootview.findViewById(R.id.chkall);
        ImageView imgBranch = (ImageView) rootview.findViewById(R.id.imgbranch);
        ImageView imgTerm = (ImageView) rootview.findViewById(R.id.imgterm);

        // listClassroom and listTerm are still empty here. They are later cleared and refilled in
        // place rather than replaced, so the list objects handed over now stay the ones being
        // updated.
        setDropdownFilter(spnClassroom, imgClassroom, listClassroom);
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spSchoolTerm, imgTerm, listTerm);

        rootview.findViewById(R.id.imgstartdate).setOnClickListener(listener);
        rootview.findViewById(R.id.imgenddate).setOnClickListener(listener);
        rootview.findViewById(R.id.btnexport).setOnClickListener(listener);
        chkAll.setOnClickListener(listener);

        rootview.findViewById(R.id.tvname).setOnClickListener(listener);
        rootview.findViewById(R.id.tvclassroom).setOnClickListener(listener);
        rootview.findViewById(R.id.tvbalance).setOnClickListener(listener);

        rootview.findViewById(R.id.btnsendaccountbalance).setOnClickListener(listener);

        rClassWide.setOnClickListener(listener);
        rSchoolWide.setOnClickListener(listener);
        btnSubmit.setOnClickListener(listener);

        spCurrency = (Spinner) rootview.findViewById(R.id.spcurrency);

        // Tapping the currency icon opens the spinner's own dropdown.
        rootview.findViewById(R.id.imgcurrency).setOnClickListener(view -> spCurrency.performClick());

        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency));
        // Starts on the school's base currency by finding its Currency_Identifier in
        // listCurrencyID. Spinner positions line up with listCurrencyID, and setData relies on
        // that to turn the selection back into an id.
        spCurrency.setSelection(SchoolCurrency.listCurrencyID.indexOf(SchoolCurrency.baseCurrencyMap.get("Currency_Identifier")));
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the currency redraws the existing rows in the new currency without a
                // new request. The size check stops the spinner's first selection event from
                // drawing an empty list.
                if (listOfItems.size() > 0) {
                    setData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Builds term names in the same order as listOfSchoolTerm, so a picked name's index finds its
     * term map. Picking a term only fills the two date fields from its Begin_Date and End_Date;
     * nothing is requested until Submit.
     */
    private void setSchoolTerm() {
        listTerm.clear();
        for (HashMap<String, String> item : listOfSchoolTerm) {
            listTerm.add(item.get("Term_Name"));
        }

        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listTerm.contains(spSchoolTerm.getText().toString())) {
                    int index = listTerm.indexOf(spSchoolTerm.getText().toString());
                    HashMap<String, String> item = listOfSchoolTerm.get(index);
                    etStartDate.setText(Utils.getDateForAPP((item.get("Begin_Date"))));
                    etEndDate.setText(Utils.getDateForAPP((item.get("End_Date"))));
                }
            }
        });
    }

    private void setBranch() {
        if (listOfBranch.size() > 0) {
            // The branch row is shown only when branches exist. With exactly one branch its name
            // is prefilled. That does not run the item-click listener, so classrooms are not
            // narrowed to that branch, but the school-wide request will include it because the
            // text matches.
            relBranch.setVisibility(View.VISIBLE);
            try {
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }

                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String name = spBranch.getText().toString();

                        // The picked name is looked up in listBranch instead of using the click
                        // position. A name that is not in the list changes nothing.
                        if (listBranch.contains(name)) {
                            int index = listBranch.indexOf(name);
                            HashMap<String, String> item = listOfBranch.get(index);
                            setClassroomBranch(item.get("Branch_Identifier"));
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
                        // Only an emptied branch field resets the classroom list to every
                        // classroom in masterListOfClasses. A partial name leaves the current
                        // filter as it is.
                        String name = s.toString().trim();
                        if (name.length() == 0) {
                            listOfClasses = new ArrayList<>(masterListOfClasses);
                            listClassroom.clear();
                            for (HashMap<String, String> item : listOfClasses) {
                                listClassroom.add(item.get("Classroom_Name"));
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps only the classrooms whose Branch_Identifier equals id, ignoring case, then rebuilds
     * the names in the same order. Example: for id B2, classrooms tagged b2 or B2 stay and those
     * tagged B1 go. classroomIndex is not reset here; getData recomputes it from the text.
     */
    private void setClassroomBranch(String id) {
        listOfClasses.clear();
        listClassroom.clear();
        for (HashMap<String, String> item : masterListOfClasses) {
            if (id.equalsIgnoreCase(item.get("Branch_Identifier")))
                listOfClasses.add(item);
        }

        for (HashMap<String, String> item : listOfClasses) {
            listClassroom.add(item.get("Classroom_Name"));
        }

    }

    private void getSetupData() {
        // Narrows the master classroom list with SchoolBranch.filterBranch, then copies it into
        // the working list, so later branch filters can start again from the master list.
        listClassroom.clear();
        masterListOfClasses = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClasses));
        listOfClasses = new ArrayList<>(masterListOfClasses);

        for (HashMap<String, String> hashMap : listOfClasses) {
            listClassroom.add(hashMap.get("Classroom_Name"));
        }

        // Records which classroom was picked. Text that is not an exact name keeps the earlier
        // index.
        spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listClassroom.contains(spnClassroom.getText().toString()))
                    classroomIndex = listClassroom.indexOf(spnClassroom.getText().toString());
            }
        });
    }

    /**
     * Builds the balance request from the radio choice and fires it. The date parameters are added
     * only when both fields are non-empty. Example: school-wide with a listed branch and both
     * dates gives
     * student_balance?id=school&type=School&branch_identifiers=branch&start_date=…&end_date=….
     * With no matching branch text and hasAllBranches false, the employee's branch is sent
     * instead; with hasAllBranches true, no branch parameter is sent.
     */
    private void getData() {
        String startDate = etStartDate.getText().toString().trim();
        String endDate = etEndDate.getText().toString().trim();

        HashMap<String, String> hashMap = new HashMap<>();
        String url;
        if (rSchoolWide.isChecked()) {
            url = "student_balance?id=" + pref.getSchoolId() + "&type=School";

            if (listBranch.contains(spBranch.getText().toString())) {
                int index = listBranch.indexOf(spBranch.getText().toString());
                HashMap<String, String> item = listOfBranch.get(index);
                String branchId = item.get("Branch_Identifier");
                url += "&branch_identifiers=" + branchId;
            } else {
                if (!SchoolBranch.hasAllBranches) {
                    url += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
                }
            }

            if (startDate.length() > 0 && endDate.length() > 0) {
                startDate = "&start_date=" + Utils.sendDateToApi(startDate);
                endDate = "&end_date=" + Utils.sendDateToApi(endDate);
                url = url + startDate + endDate;
            }

            hashMap.put("url", Constant.URL + url);
        } else if (rClassWide.isChecked()) {
            // The stored index is refreshed from the current text when it names a classroom in the
            // current list. Submit has already checked that the text names a classroom.
            if (listClassroom.contains(spnClassroom.getText().toString()))
                classroomIndex = listClassroom.indexOf(spnClassroom.getText().toString());
            // Class-wide requests send the classroom identifier as the id and carry no branch
            // parameter.
            String classroomId = listOfClasses.get(classroomIndex).get("Classroom_Identifier");
            url = "student_balance?id=" + classroomId + "&type=Class";

            if (startDate.length() > 0 && endDate.length() > 0) {
                startDate = "&start_date=" + Utils.sendDateToApi(startDate);
                endDate = "&end_date=" + Utils.sendDateToApi(endDate);
                url = url + startDate + endDate;
            }
            hashMap.put("url", Constant.URL + url);
        }

        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String data) {
                // Old rows, totals and the export array are cleared before parsing. A failed or
                // empty response therefore leaves an empty list and blocks export instead of
                // showing the previous results.
                listOfItems.clear();
                exportArray = null;
                llStudents.removeAllViews();
                tvTotal.setText("");
                tvTotalTrans.setText("");
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            HashMap<String, String> hashMap = new HashMap<>();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // The name is Last First, or Last Middle First when Middle_Name is
                            // present and not JSON null. This string is both the displayed name
                            // and the sort key. Any missing key makes getString throw, which lands
                            // in the catch and shows the failure message for the whole response.
                            String name = jsonObject.getString("Last_Name") + " " + jsonObject.getString("Frist_Name");
                            if (!jsonObject.isNull("Middle_Name")) {
                                name = jsonObject.getString("Last_Name") + " " + jsonObject.getString("Middle_Name") + " " + jsonObject.getString("Frist_Name");
                            }

                            hashMap.put("Name", name);
                            hashMap.put("Total_Base_Currency_Amt", jsonObject.getString("Total_Base_Currency_Amt"));
                            hashMap.put("Base_Currency_Identifier", jsonObject.getString("Base_Currency_Identifier"));
                            hashMap.put("Total_Foreign_Currency_Identifier_1_Amt", jsonObject.getString("Total_Foreign_Currency_Identifier_1_Amt"));
                            hashMap.put("Foreign_Currency_Identifier_1", jsonObject.getString("Foreign_Currency_Identifier_1"));
                            hashMap.put("Total_Foreign_Currency_Identifier_2_Amt", jsonObject.getString("Total_Foreign_Currency_Identifier_2_Amt"));
                            hashMap.put("Foreign_Currency_Identifier_2", jsonObject.getString("Foreign_Currency_Identifier_2"));
                            hashMap.put("Total_Foreign_Currency_Identifier_3_Amt", jsonObject.getString("Total_Foreign_Currency_Identifier_3_Amt"));
                            hashMap.put("Foreign_Currency_Identifier_3", jsonObject.getString("Foreign_Currency_Identifier_3"));
                            hashMap.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
                            hashMap.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
                            hashMap.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
                            // Every student starts unselected after a fresh load, whatever was
                            // ticked before.
                            hashMap.put("isSelected", "false");
                            listOfItems.add(hashMap);
                        }
                        // String.compareTo is case-sensitive, so names starting with an uppercase
                        // letter sort before those starting with a lowercase one.
                        Collections.sort(listOfItems, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                return (lhs.get("Name")).compareTo(rhs.get("Name"));
                            }
                        });
                        setData();
                    } else {
                        displayMessage(getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    displayMessage(getString(R.string.fail_record));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String message) {
                displayMessage(message);
                Log.println(Log.ERROR, "MultiStudentBalanceApi", message);
            }
        });
    }

    /**
     * Rebuilds every row from listOfItems on each call, so a row's tag always equals its current
     * index in the list. The row and checkbox listeners use that tag to find their map. The same
     * pass rebuilds exportArray and sums the total shown under the list.
     */
    private void setData() {
        llStudents.removeAllViews();
        // listOfExport is pointed at the same list object, so later changes to listOfItems are
        // seen through it.
        listOfExport = listOfItems;
        exportArray = new JSONArray();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        tvTotal.setText("");
        tvTotalTrans.setText("");
        // The spinner position indexes listCurrencyID, giving the id that is matched against each
        // student's currency fields.
        String currencyId = SchoolCurrency.listCurrencyID.get(spCurrency.getSelectedItemPosition());
        double total = 0;
        for (int m = 0; m < listOfItems.size(); m++) {
            final View view = inflater.inflate(R.layout.rowmultiplestudentsbalance, llStudents, false);
            view.setTag(m);
            final HashMap<String, String> hashMap = listOfItems.get(m);
            TextView tvName = (TextView) view.findViewById(R.id.tvname);
            TextView tvAmount = (TextView) view.findViewById(R.id.tvamount);
            TextView tvClass = (TextView) view.findViewById(R.id.tvclassroom);
            final CheckBox chk = (CheckBox) view.findViewById(R.id.chk);

            tvName.setText(hashMap.get("Name"));
            tvClass.setText((hashMap.get("Classroom_Name")));

            double amount = 0;
            // Each student has a base currency and up to three foreign ones. The amount comes from
            // the first slot whose identifier matches the selected id, tested in order: base, 1,
            // 2, 3. Example: if the selected id equals Foreign_Currency_Identifier_2,
            // Total_Foreign_Currency_Identifier_2_Amt is used. If no slot matches, the amount
            // stays 0, the row shows 0 and adds nothing to the total.
            if (currencyId.equalsIgnoreCase(hashMap.get("Base_Currency_Identifier"))) {
                amount = Double.parseDouble(convertNullToZerp(hashMap.get("Total_Base_Currency_Amt")));
            } else if (currencyId.equalsIgnoreCase(hashMap.get("Foreign_Currency_Identifier_1"))) {
                amount = Double.parseDouble(convertNullToZerp(hashMap.get("Total_Foreign_Currency_Identifier_1_Amt")));
            } else if (currencyId.equalsIgnoreCase(hashMap.get("Foreign_Currency_Identifier_2"))) {
                amount = Double.parseDouble(convertNullToZerp(hashMap.get("Total_Foreign_Currency_Identifier_2_Amt")));
            } else if (currencyId.equalsIgnoreCase(hashMap.get("Foreign_Currency_Identifier_3"))) {
                amount = Double.parseDouble(convertNullToZerp(hashMap.get("Total_Foreign_Currency_Identifier_3_Amt")));
            }
            tvAmount.setText(Utils.dFormatter.format(amount));

            // Rows are recreated on every redraw, so the tick is restored from the map's
            // isSelected flag.
            if (hashMap.get("isSelected").equalsIgnoreCase("true")) {
                chk.setChecked(true);
            } else {
                chk.setChecked(false);
            }

            // Writes the tick straight into the student's map without a redraw, so the row and the
            // total stay as they are.
            chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) view.getTag();
                    HashMap<String, String> map = listOfItems.get(position);
                    if (chk.isChecked()) {
                        map.put("isSelected", "true");
                    } else {
                        map.put("isSelected", "false");
                    }
                    listOfItems.set(position, map);
                }
            });

            // The total is the sum of the amounts shown, all in the selected currency.
            total += amount;

            // A row tap opens the statement dialog only when the balance-sheet permission is on;
            // otherwise it does nothing. The current dates are written into the student's own map,
            // so they stay on it for later taps.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    HashMap<String, String> item = listOfItems.get(position);
                    if (pref.getPERMISSION_BALANCESHEET()) {
                        item.put("Destination", "StudentFinancialStatement");
                        item.put("Start_Date", Utils.sendDateToApi(etStartDate.getText().toString()));
                        item.put("End_Date", Utils.sendDateToApi(etEndDate.getText().toString()));
                        displayDialog(item);
                    }
                }
            });

            llStudents.addView(view);

            try {
                // The export entry carries the same amount that is shown, so the file reflects the
                // selected currency. A failed put only skips this row's export entry; the row
                // stays on screen.
                JSONObject exportItem = new JSONObject();
                exportItem.put("Student Name", hashMap.get("Name"));
                exportItem.put("Classroom", hashMap.get("Classroom_Name"));
                exportItem.put("Balance Remaining", amount);
                exportArray.put(exportItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        tvTotal.setText(getString(R.string.total_amount) + ": " + Utils.dFormatter.format(total));
        // Shows how many students the response returned, not how many are selected.
        tvTotalTrans.setText(getString(R.string.total_trans) + ": " + listOfItems.size());
    }

    /**
     * Joins the Student_Identifier values with commas and drops the trailing one: ids 12 and 15
     * give "12,15". The only caller passes a non-empty list; an empty one would give substring an
     * end of -1 and throw into the catch, sending nothing. The ids go in the query string and the
     * body carries scope Student.
     */
    private void sendAccountBalance(final ArrayList<HashMap<String, String>> listOfBalances) {
        try {
            StringBuilder studentIds = new StringBuilder();
            for (HashMap<String, String> student : listOfBalances) {
                studentIds.append(student.get("Student_Identifier")).append(",");
            }

            String ids = studentIds.toString().substring(0, studentIds.toString().length() - 1);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("scope", "Student");

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("url", Constant.URL + "ondemand_account_balance?student_ids=" + ids);
            hashMap.put("body", jsonObject.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String data) {
                    // After a successful send, every selection is cleared, the rows are redrawn
                    // and select-all is unticked, so the next send starts from nothing.
                    displaySuccessAlert(data);
                    for (int i = 0; i < listOfItems.size(); i++) {
                        HashMap<String, String> hashMap = listOfItems.get(i);
                        hashMap.put("isSelected", "false");
                        listOfItems.set(i, hashMap);
                    }
                    setData();
                    chkAll.setChecked(false);
                }

                @Override
                public void onFailed(String message) {
                    displayErrorAlert(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the statement layout with its filter controls hidden, because the student and dates
     * come from the tapped row's map. It shows the dialog, resets the shared totals and lists,
     * then requests the bill statement. Advance payments are requested only after that response is
     * handled, so both feed the same totals before the chart is drawn.
     */
    private void displayDialog(final HashMap<String, String> hashMap) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.studentfinancialstatement);
        dialog.setTitle(getString(R.string.student_financial_statement));
        dialog.findViewById(R.id.relbranch).setVisibility(View.GONE);
        dialog.findViewById(R.id.relterm).setVisibility(View.GONE);
        dialog.findViewById(R.id.relclassroom).setVisibility(View.GONE);
        dialog.findViewById(R.id.student).setVisibility(View.GONE);
        dialog.findViewById(R.id.relstartdate).setVisibility(View.GONE);
        dialog.findViewById(R.id.relenddate).setVisibility(View.GONE);
        dialog.findViewById(R.id.submit).setVisibility(View.GONE);
        // dataItems, dataItemsLl and piechart are fields, so the later callbacks and the radio
        // handlers can draw into the open dialog.
        dataItems = (LinearLayout) dialog.findViewById(R.id.dataItems);
        dataItemsLl = (LinearLayout) dialog.findViewById(R.id.llitems);
        piechart = (PieChart) dialog.findViewById(R.id.piechart);
        final RadioButton rBills = (RadioButton) dialog.findViewById(R.id.rb1);
        RadioButton rPayments = (RadioButton) dialog.findViewById(R.id.rb2);
        final ProgressBar pBar = (ProgressBar) dialog.findViewById(R.id.pbar);
        pBar.setVisibility(View.VISIBLE);

        // Bills shows the statement rows and Payments shows the advance-payment rows. Both draw
        // into dataItemsLl and replace whatever was there.
        rBills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rBills.setChecked(true);
                setDialogData();
            }
        });

        rPayments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rPayments.setChecked(true);
                setDialogAdvancePaymentData();
            }
        });

        String studentAccountStatementUrl = Constant.URL + "transaction/student_account_statement?" +
                "school_id=" + pref.getSchoolId() +
                "&student_id=" + hashMap.get("Student_Identifier") +
                "&date_from=" + hashMap.get("Start_Date") +
                "&date_to=" + hashMap.get("End_Date");
        // Advance payments are the ledger items with Constant.ADVANCE_PAYMENT_ID, limited to the
        // same student and date range.
        String advancePaymentHistoryUrl = Constant.URL + "transaction/general_ledger_line_item_payment_history?" +
                "school_id=" + pref.getSchoolId() +
                "&school_invoice_item_id=" + Constant.ADVANCE_PAYMENT_ID +
                "&student_id=" + hashMap.get("Student_Identifier") +
                "&date_from=" + hashMap.get("Start_Date") +
                "&date_to=" + hashMap.get("End_Date");

        dialog.show();
        totalBalanceRemaining = 0;
        totalBills = 0;
        totalPayments = 0;
        listOfStatementItems = new JSONArray();
        listOfAdvancePaymentItems.clear();
        // The list area stays hidden until setDialogData or setDialogAdvancePaymentData runs.
        dataItems.setVisibility(View.GONE);

        HashMap<String, String> request = new HashMap<>();
        HashMap<String, String> requestAdvancePayment = new HashMap<>();
        request.put("url", studentAccountStatementUrl);
        requestAdvancePayment.put("url", advancePaymentHistoryUrl);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, request, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String data) {
                // The isAdded check skips the response if the fragment has left its activity,
                // since getString and getActivity need one. Each bill adds Original_Amount to
                // totalBills and Bill_Amount to totalBalanceRemaining, and each of its Payments
                // adds Amount. Example: bills of 300 and 200 with Bill_Amount 100 and 0, paid 200
                // each, give 500 billed, 100 balance and 400 paid.
                if (isAdded()) {
                    try {
                        pBar.setVisibility(View.GONE);
                        listOfStatementItems = new JSONArray(data);

                        if (listOfStatementItems.length() > 0) {
                            for (int m = 0; m < listOfStatementItems.length(); m++) {
                                JSONObject object = listOfStatementItems.getJSONObject(m);
                                totalBills += object.getDouble("Original_Amount");
                                totalBalanceRemaining += object.getDouble("Bill_Amount");

                                JSONArray jsonArray = object.getJSONArray("Payments");
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        totalPayments += jsonObject.getDouble("Amount");
                                    }
                                }
                            }

                        } else {
                            Utils.showToast(getActivity(), getString(R.string.no) + " " + getString(R.string.bill));
                        }
                    } catch (Exception e) {
                        Log.e("Json Parse Fail", "Student Financial Statement");
                        e.printStackTrace();
                    }
                    // Runs even when parsing failed, so the advance-payment step and the chart
                    // still run with whatever totals were reached.
                    getDialogAdvancePayment(requestAdvancePayment);
                }
            }

            // A failed statement request closes the dialog, and no advance-payment request is
            // made.
            @Override
            public void onFailed(String message) {
                displayMessage(message);
                pBar.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
    }

    /**
     * Reads the Items array of the response's first element and keeps each item as a map for the
     * payments list. A non-null Amount_Paid is added to totalPayments. Continuing the earlier
     * example, an advance payment of 50 brings the payments slice to 450.
     */
    private void getDialogAdvancePayment(HashMap<String, String> hashMap) {
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    JSONArray items = jsonArray.getJSONObject(0).getJSONArray("Items");
                    if (jsonArray.length() > 0) {
                        for (int m = 0; m < items.length(); m++) {
                            JSONObject jsonObject = items.getJSONObject(m);
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("GL_Item_Identifier", jsonObject.getString("GL_Item_Identifier"));
                            hashMap.put("General_Ledger_Identifier", jsonObject.getString("General_Ledger_Identifier"));
                            hashMap.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
                            hashMap.put("GL_Item_Name", jsonObject.getString("GL_Item_Name"));
                            hashMap.put("Payer_Payee", jsonObject.getString("Payer_Payee"));
                            hashMap.put("GL_Item_Description", jsonObject.getString("Description"));
                            hashMap.put("Bill_Line_Item_Status", jsonObject.getString("Bill_Line_Item_Status"));
                            hashMap.put("GL_Item_Amount_Balance", jsonObject.getString("GL_Item_Amount_Balance"));
                            hashMap.put("Frist_Name", jsonObject.getString("Frist_Name"));
                            hashMap.put("Middle_Name", jsonObject.getString("Middle_Name"));
                            hashMap.put("Last_Name", jsonObject.getString("Last_Name"));
                            hashMap.put("Currency_Short_Symbol", jsonObject.getString("Currency_Short_Symbol"));
                            hashMap.put("Amount_Paid", jsonObject.getString("Amount_Paid"));
                            hashMap.put("Payment_Date", jsonObject.getString("Payment_Date"));
                            // Created_By and Bill use optString, so their absence does not fail
                            // the item; a missing key read with getString throws into the catch.
                            hashMap.put("Created_By", jsonObject.optString("Created_By"));
                            hashMap.put("Bill", jsonObject.optString("Bill"));
                            hashMap.put("Description", jsonObject.getString("Description"));
                            if (!jsonObject.isNull("Amount_Paid")) {
                                totalPayments += jsonObject.getDouble("Amount_Paid");
                            }
                            listOfAdvancePaymentItems.add(hashMap);
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.no) + " " + getString(R.string.advancepayment));
                    }
                } catch (Exception e) {
                    // A parse failure, including an empty array that has no first element, shows
                    // the no-advance-payment toast and draws the chart and bill list from the
                    // statement totals.
                    Utils.showToast(getActivity(), getString(R.string.no) + " " + getString(R.string.advancepayment));
                    setDialogPiechart(totalBills, totalPayments, totalBalanceRemaining);
                    setDialogData();
                    e.printStackTrace();
                }

                // On the normal path, the chart and bill list are drawn only when either source
                // has items. With both empty, the list area stays hidden.
                if (listOfAdvancePaymentItems.size() > 0 || listOfStatementItems.length() > 0) {
                    setDialogPiechart(totalBills, totalPayments, totalBalanceRemaining);
                    setDialogData();
                }
            }

            @Override
            public void onFailed(String message) {
                displayMessage(message);
                // If the advance-payment request fails, the chart and bill list are still drawn
                // from the statement totals alone.
                setDialogPiechart(totalBills, totalPayments, totalBalanceRemaining);
                setDialogData();
            }
        });
    }

    /**
     * Draws three slices in fixed order: bills, payments and balance, with the values passed in.
     * Slice names are not drawn on the slices because entry labels are off. Values are drawn in
     * black at text size 13.
     */
    private void setDialogPiechart(float totalBills, float totalRtns, float totalBalance) {
        Log.e("Pie Chart", "Building Pie Chart");
        piechart.setDrawHoleEnabled(false);

        piechart.setHoleRadius(20f);
        piechart.setHoleColor(Color.WHITE);
        piechart.setTransparentCircleRadius(41f);
        // animateY takes milliseconds, so the slices animate in over one second.
        piechart.animateY(1000, Easing.EasingOption.EaseInOutCubic);
        piechart.setDrawEntryLabels(false);
        piechart.setEntryLabelColor(Color.WHITE);
        piechart.getDescription().setEnabled(false);
        ArrayList<PieEntry> yValues = new ArrayList<PieEntry>();
        yValues.add(new PieEntry(totalBills, "Total Bills"));
        yValues.add(new PieEntry(totalRtns, "Total Payments"));
        yValues.add(new PieEntry(totalBalance, "Total Balance"));

        PieDataSet dataSet = new PieDataSet(yValues, "");
        dataSet.setColors(ColorTemplate.COLORFUL_COLORS);
        dataSet.setSliceSpace(1f);
        dataSet.setSelectionShift(5f);

        PieData data = new PieData(dataSet);
        data.setValueTextSize(13f);
        data.setValueTextColor(Color.BLACK);
        piechart.setData(data);
    }

    /**
     * Builds one row per bill with its date, ledger id, original amount, Bill_Amount, status and
     * nested payment rows. Earlier rows are removed first, so switching back from Payments redraws
     * cleanly.
     */
    private void setDialogData() {
        dataItemsLl.removeAllViews();
        dataItems.setVisibility(View.VISIBLE);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (int m = 0; m < listOfStatementItems.length(); m++) {
            try {
                JSONObject object = listOfStatementItems.getJSONObject(m);
                JSONArray jsonArray = object.getJSONArray("Payments");

                View view = inflater.inflate(R.layout.rowstudentfinancialstatement, dataItemsLl, false);
                view.setTag(m);

                // Status example: Original_Amount 100 with Bill_Amount 40 is partially paid.
                // Bill_Amount 0 is paid. Bill_Amount 100, or any Bill_Amount above the original,
                // keeps the "Unpaid" text.
                String status = "Unpaid";
                if (object.getDouble("Original_Amount") > object.getDouble("Bill_Amount") && object.getDouble("Bill_Amount") != 0) {
                    status = getString(R.string.partiallypaid);
                } else if (object.getDouble("Bill_Amount") == 0) {
                    status = getString(R.string.paid);
                }

                TextView tvDate = (TextView) view.findViewById(R.id.tvcreateddate);
                TextView id = (TextView) view.findViewById(R.id.id);
                TextView tvAmount = (TextView) view.findViewById(R.id.tvamount);
                TextView tvBalance = (TextView) view.findViewById(R.id.tvbalance);
                TextView tvStatus = (TextView) view.findViewById(R.id.tvstatus);
                TextView tvTotalPayment = (TextView) view.findViewById(R.id.billpayments);
                LinearLayout llPayments = (LinearLayout) view.findViewById(R.id.llpayments);

                tvDate.setText(Utils.getDateForAPP(object.getString("Created_Datetime")));
                id.setText(object.getString("General_Ledger_Identifier"));
                // The pattern gives grouping by three and exactly two decimals: 1234.5 is shown as
                // 1,234.50.
                tvAmount.setText(object.getString("Currency_Short_Symbol") + " " + (new DecimalFormat("#,###,##0.00").format(object.getDouble("Original_Amount"))));
                tvBalance.setText(object.getString("Currency_Short_Symbol") + " " + (new DecimalFormat("#,###,##0.00").format(object.getDouble("Bill_Amount"))));
                tvStatus.setText(status);

                // The bill's payment total sums each payment's Amount, while each payment row
                // shows that payment's Original_Amount. A bill with no payments shows 0.00.
                double totalPayment = 0;
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        totalPayment += jsonObject.getDouble("Amount");

                        View paymentView = inflater.inflate(R.layout.rowstudentfinancialstatementpayment, llPayments, false);
                        paymentView.setTag(i);
                        TextView tvPayDate = (TextView) paymentView.findViewById(R.id.tvcreateddate);
                        TextView tvPayId = (TextView) paymentView.findViewById(R.id.id);
                        TextView tvPayAmount = (TextView) paymentView.findViewById(R.id.tvamount);

                        tvPayDate.setText(Utils.getDateForAPP(jsonObject.getString("Created_Datetime")));
                        tvPayId.setText(jsonObject.getString("General_Ledger_Identifier"));
                        tvPayAmount.setText(jsonObject.getString("Currency_Short_Symbol") + " " + (new DecimalFormat("#,###,##0.00").format(jsonObject.getDouble("Original_Amount"))));
                        llPayments.addView(paymentView);
                    }
                    tvTotalPayment.setText(new DecimalFormat("#,###,##0.00").format(totalPayment));
                } else {
                    tvTotalPayment.setText(new DecimalFormat("#,###,##0.00").format(totalPayment));
                }

                dataItemsLl.addView(view);
            } catch (Exception e) {
                Log.e("Json Parse Error", "Student Financial Statement");
                e.printStackTrace();
            }
        }
    }

    /**
     * Reuses the bill row layout. The payments label is removed (GONE) and the payments value
     * hidden (INVISIBLE, which keeps its space). Amount_Paid is shown as the raw response text,
     * without the decimal formatting used for bills.
     */
    public void setDialogAdvancePaymentData() {
        dataItemsLl.removeAllViews();
        dataItems.setVisibility(View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int m = 0; m < listOfAdvancePaymentItems.size(); m++) {
            View view = inflater.inflate(R.layout.rowstudentfinancialstatement, dataItemsLl, false);
            TextView date = (TextView) view.findViewById(R.id.tvcreateddate);
            TextView id = (TextView) view.findViewById(R.id.id);
            TextView amount = (TextView) view.findViewById(R.id.tvamount);
            TextView payments = (TextView) view.findViewById(R.id.billpayments);

            view.findViewById(R.id.paymentstext).setVisibility(View.GONE);
            payments.setVisibility(View.INVISIBLE);

            final HashMap<String, String> hashMap = listOfAdvancePaymentItems.get(m);
            String createdDate = Utils.getDateForAPP(hashMap.get("Payment_Date"));
            amount.setText(hashMap.get("Amount_Paid"));
            date.setText(createdDate);
            id.setText(hashMap.get("General_Ledger_Identifier"));
            final int position = m;
            view.setTag(position);
            // Adds two activity-log strings to the payment's map, then opens AdvancePaymentDialog
            // with that map through its static hashMap field. Any dialog already shown under tag
            // dialog1 is removed in the same transaction. The transaction goes on the back stack,
            // and this fragment becomes the target with request code 12.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    int pos = (Integer) view.getTag();
                    HashMap<String, String> map = listOfAdvancePaymentItems.get(pos);
                    map.put("Activity_Log_Data_Update", userActivityLog(pref.getUserId(), "Financial Management", "Edit Advance Payment").toString());
                    map.put("Activity_Log_Data_Delete", userActivityLog(pref.getUserId(), "Financial Management", "Delete Advance Payment").toString());

                    FragmentManager fragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    Fragment oldFragment = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
                    if (oldFragment != null)
                        ft.remove(oldFragment);

                    ft.addToBackStack(null);
                    AdvancePaymentDialog.hashMap = map;
                    DialogFragment newFragment = new AdvancePaymentDialog();
                    newFragment.setTargetFragment(MultipleStudentsBalanceFragment.this, 12);

                    // Create and show the dialog.
                    newFragment.show(ft, "dialog1");
                }
            });
            dataItemsLl.addView(view);
        }
    }

    /**
     * Sorts listOfItems by the given key through Utils.sortString with the current asc_desc, then
     * flips the flag and redraws. Repeated taps on a header therefore alternate direction,
     * starting with false. The flag is shared by all three headers, so changing header continues
     * the alternation instead of restarting it.
     */
    private void sortString(final String strValue) {
        Collections.sort(listOfItems, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return Utils.sortString((lhs.get(strValue)), (rhs.get(strValue)), asc_desc);
            }
        });

        asc_desc = !asc_desc;
        setData();
    }

    private boolean asc_desc = false;

    /**
     * A single listener handles every fragment-level control, switched on view id. A
     * DatePickerFragment is created on each click but shown only for the two date icons.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment date = new DatePickerFragment();
            switch (v.getId()) {
                case R.id.imgstartdate:
                    date.setEditTextToDisplay(etStartDate);
                    date.show(getChildFragmentManager(), null);
                    break;
                case R.id.imgenddate:
                    date.setEditTextToDisplay(etEndDate);
                    date.show(getChildFragmentManager(), null);
                    break;
                case R.id.btnexport:
                    // Export needs the student-balances permission, loaded rows and a built export
                    // array; each missing condition shows its own toast.
                    if (pref.getPERMISSION_STUDENTBALANCES()) {
                        if (listOfItems.size() > 0 && exportArray != null) {
                            final Dialog dialog = new Dialog(getActivity());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.selectexportreporttypedialog);
                            Button btnTitle = (Button) dialog.findViewById(R.id.btntitle);
                            btnTitle.setText(getString(R.string.enter_email));

                            final EditText edtEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);

                            View submit = dialog.findViewById(R.id.btnsubmit);
                            submit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    Utils.hideSoftKeyboard(getActivity(), arg0);
                                    // The file name embeds both date fields as typed; empty fields
                                    // leave blanks in the name.
                                    String fileName = "Account Receivable for ( " + etStartDate.getText().toString() + " to " + etEndDate.getText().toString() + " )";
                                    Utils.exportData(getText(edtEmail.getText().toString()), pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), fileName, getString(R.string.loading), exportArray, getActivity());
                                    dialog.dismiss();
                                }
                            });

                            View close = dialog.findViewById(R.id.btnclose);
                            close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                            // setLayout after show widens the dialog to the full screen width.
                            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.fail_export));
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.tvname:
                    sortString("Name");
                    break;
                case R.id.tvclassroom:
                    sortString("Classroom_Name");
                    break;
                case R.id.tvbalance:
                    // The balance header sorts on Total_Base_Currency_Amt whatever currency the
                    // spinner shows.
                    sortString("Total_Base_Currency_Amt");
                    break;
                case R.id.btnsubmit: {
                    // Checks in order: start date format, end date format, then the classroom name
                    // when class-wide. When both dates are given, it parses them as dd/MM/yyyy and
                    // refuses a start later than the end; equal dates pass. If either date is
                    // empty, getData omits the range. A parse exception is caught and no request
                    // is sent.
                    String startDate = etStartDate.getText().toString().trim();
                    String endDate = etEndDate.getText().toString().trim();

                    if (startDate.length() > 0 && !Utils.chkUIDateIsValid(startDate)) {
                        Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                    } else if (endDate.length() > 0 && !Utils.chkUIDateIsValid(endDate)) {
                        Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                    } else if (rClassWide.isChecked() && !listClassroom.contains(spnClassroom.getText().toString())) {
                        Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                    } else {
                        //check date
                        try {
                            if (endDate.length() > 0 && startDate.length() > 0) {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                Date date1 = sdf.parse(startDate);
                                Date date2 = sdf.parse(endDate);

                                if (date1.compareTo(date2) > 0) {
                                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                                    return;
                                }
                            }

                            getData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
                // Every click sets all rows to the checkbox's own checked state, so unchecking it
                // clears the selection.
                case R.id.chkall: {
                    for (int i = 0; i < listOfItems.size(); i++) {
                        HashMap<String, String> hashMap = listOfItems.get(i);
                        hashMap.put("isSelected", chkAll.isChecked() ? "true" : "false");
                        listOfItems.set(i, hashMap);
                    }
                    setData();
                }
                break;
                case R.id.btnsendaccountbalance:
                    if (pref.getPERMISSION_SENDSTUDENTTRANSCRIPTNOTIFICATION()) {
                        // Collects the maps whose isSelected is true. With zero selections a toast
                        // is shown instead of the prompt.
                        ArrayList<HashMap<String, String>> listIDs = new ArrayList<>();
                        for (HashMap<String, String> hashMap : listOfItems) {
                            if (hashMap.get("isSelected").equalsIgnoreCase("true")) {
                                listIDs.add(hashMap);
                            }
                        }

                        if (listIDs.size() > 0) {
                            accountBalancePrompt("You about to send unpaid student bill notification for the selected student(s). Verify the selected student(s) before you click send.", "Send", "Discard", listIDs);
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.select_onestudent));
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.rb1:
                    // The radios only show or hide the classroom row; the branch row stays visible
                    // in both modes.
                    relClass.setVisibility(View.GONE);
                    break;
                case R.id.rb2:
                    relClass.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    private void linkFromUIs() {
        // When the arguments carry both Start_Date and End_Date, fills the fields and loads at
        // once with whichever radio is checked, without Submit's validation.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("Start_Date") && bundle.containsKey("End_Date")) {
                etStartDate.setText(bundle.getString("Start_Date"));
                etEndDate.setText(bundle.getString("End_Date"));
                getData();
            }
        }
    }

    private void accountBalancePrompt(String message, String posBtn, String negBtn, final ArrayList<HashMap<String, String>> listIDs) {
        final Dialog adb = new Dialog(getActivity());
        // An Android window feature must be requested before content is set, so requestFeature
        // comes before setContentView. Send dismisses the prompt, then calls sendAccountBalance
        // with the list captured here; Discard only dismisses.
        adb.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        adb.setContentView(R.layout.user_warning_prompt);
        TextView tvMessage = (TextView) adb.findViewById(R.id.tvmsg);
        Button btnNeg = (Button) adb.findViewById(R.id.btnneg);
        Button btnPos = (Button) adb.findViewById(R.id.btnpos);
        Button btnHeader = (Button) adb.findViewById(R.id.btnheader);

        tvMessage.setText(message);
        btnNeg.setText(negBtn);
        btnPos.setText(posBtn);
        btnHeader.setText("Note");

        btnNeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adb.dismiss();
            }
        });

        btnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adb.dismiss();
                sendAccountBalance(listIDs);
            }
        });

        adb.show();
    }
}
