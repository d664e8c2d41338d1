/*
 * Reconciles one day's fee payments for one bill item across a set of chosen classrooms. The user
 * picks a branch, which narrows the classroom list offered by a multi-select dialog, then a bill
 * item, whose default amount fills the per-student price, and then a date. Submit starts an
 * attendance request, builds the student list from the shared student array, and then requests
 * that day's payments; the payment response ends in setData, which turns these lists into
 * collected, expected and remaining totals and a not-paid list. The radio buttons and the refresh
 * icon recompute the totals from the lists already held, without new requests.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyFeePaymentReconciliation extends BaseFragment
{
    private AutoCompleteTextView spBillItemType,spBranch;
    private EditText edtprice,edtDate;
    /**
     * Classrooms offered to the multi-select dialog. It is narrowed in place by a branch pick and
     * replaced by a fresh copy of the master list when the branch field is emptied.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<HashMap<String,String>>();
    /**
     * Starts as a copy of the shared classroom list. setClassroom replaces it with the
     * branch-filtered result, and every narrowing of listOfClassroom starts from it.
     */
    private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<HashMap<String,String>>(ClassRoom.listOfClassroom);
    private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<HashMap<String,String>>();
    private ArrayList<HashMap<String, String>> listOfBillItems = new ArrayList<HashMap<String,String>>();
    /**
     * Payment rows for the chosen bill item and date. They are kept between calls, so setData can
     * recompute totals at any time.
     */
    private ArrayList<HashMap<String, String>> listOfPayments = new ArrayList<HashMap<String,String>>();
    private ArrayList<HashMap<String, String>>listOfNotPaidStudents = new ArrayList<HashMap<String,String>>();
    /**
     * Classrooms returned by the dialog. An empty list blocks submit, and its Classroom_Identifier
     * values decide which students and which attendance rows count.
     */
    private ArrayList<HashMap<String, String>> listOfSelectedClassroom = new ArrayList<HashMap<String,String>>();
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String,String>>(SchoolBranch.listOfBranch);
    /**
     * Bill item names in the same order as listOfBillItems, so an index found here is used
     * directly on that list.
     */
    private List<String> listBillItem = new ArrayList<String>();
    /**
     * Kept index-aligned with listOfBranch, which the branch click handler relies on to map a name
     * back to its identifier.
     */
    private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);
    private String[] strClass,strBillItem;
    private Button btnClassroom;
    private TextView tvTotalAmountCollected,tvTotalAmountExpected,tvTotalAmountRemaining,tvNotPaidStudent;
    /**
     * Reset on every submit and rebuilt by setData, so values shown on screen always come from the
     * latest recomputation.
     */
    private double totalAmountExpected = 0,totalAmountCollected = 0,totalAmountRemaining = 0;
    private UserPreference pref;
    private DecimalFormat decimalFormat = new DecimalFormat("#,###,###0.00");
    private RadioButton rbAttendance,rbPopulation;
    private RelativeLayout relBranch;
    /**
     * Sum of Total_Present over the selected classrooms for the chosen day. It is zeroed on submit
     * and filled by the attendance callback, and it is used only when the attendance radio is
     * checked.
     */
    private int totalAttendancePresent = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.dailyfeepaymentreconciliation, container, false);
        // Created before initUI because getBillItemType reads the bill item cache from it during
        // setup.
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.daily_payment_fee_reconciliation));
        initUI(rootView);
        return rootView;
    }

    private void initUI(View rootView)
    {
        spBillItemType = (AutoCompleteTextView)rootView.findViewById(R.id.spbillitemtype);
        spBranch = (AutoCompleteTextView)rootView.findViewById(R.id.spbranch);
        btnClassroom = (Button) rootView.findViewById(R.id.btnclassroom);
        edtprice = (EditText)rootView.findViewById(R.id.edtprice);
        edtDate = (EditText)rootView.findViewById(R.id.edtdate);
        tvTotalAmountCollected = (TextView)rootView.findViewById(R.id.tvtotalamountcollected);
        tvTotalAmountExpected = (TextView)rootView.findViewById(R.id.tvtotalamountexpected);
        tvTotalAmountRemaining = (TextView)rootView.findViewById(R.id.tvtotalamountremaining);
        tvNotPaidStudent = (TextView)rootView.findViewById(R.id.tvnotpaidstudent);
        rbAttendance = (RadioButton)rootView.findViewById(R.id.rbattendance);
        rbPopulation = (RadioButton)rootView.findViewById(R.id.rbpopulation);
        relBranch = (RelativeLayout)rootView.findViewById(R.id.relbranch);

        strClass = getResources().getStringArray(R.array.classroom);
        strBillItem = getResources().getStringArray(R.array.selectbillitemtype);

        ImageView imgBillItemType = (ImageView)rootView.findViewById(R.id.imgbillitemtype);
        ImageView imgBranch = (ImageView)rootView.findViewById(R.id.imgbranch);
        // listBillItem is still empty here and is filled in place later by setBillItem, so the
        // list object passed now is the one that later holds the names.
        setDropdownFilter(spBillItemType,imgBillItemType,listBillItem);
        setDropdownFilter(spBranch,imgBranch,listBranch);
        edtDate.setText(Utils.getCurrentDateUI());

        // Runs before the classroom dialog can be opened, so the dialog always receives a
        // branch-filtered list.
        setBranchSpinner();
        setClassroom();
        getBillItemType();

        rootView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks run in a fixed order: classrooms selected, then an exact bill item name
                // after trimming, then a valid date. Only the first failing check shows its
                // message.
                String datemmddyy = edtDate.getText().toString().trim();
                if(listOfSelectedClassroom.size() == 0)
                {
                    Utils.showToast(getActivity(),strClass[0]);
                }
                else if(!listBillItem.contains(spBillItemType.getText().toString().trim()))
                {
                    Utils.showToast(getActivity(),strBillItem[0]);
                }
                else if(!Utils.chkUIDateIsValid(datemmddyy))
                {
                    Utils.showToast(getActivity(),getString(R.string.datevaliderror));
                }
                else
                {
                    // Clears every total and label from the previous run, so a failed request does
                    // not leave stale figures on screen.
                    totalAttendancePresent = 0;
                    totalAmountCollected = totalAmountExpected = totalAmountRemaining = 0;
                    tvTotalAmountCollected.setText("0.00");
                    tvTotalAmountExpected.setText("0.00");
                    tvTotalAmountRemaining.setText("0.00");
                    tvNotPaidStudent.setVisibility(View.GONE);

                    // The attendance request runs asynchronously. getStudent continues at once and
                    // starts the payment request, so the attendance total takes effect only in
                    // setData calls made after that callback has run.
                    getDailyAttendance(datemmddyy);

                    getStudent();
                }
            }
        });
        tvNotPaidStudent.setPaintFlags(tvNotPaidStudent.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        tvNotPaidStudent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                studentDialog();
            }
        });

        rbAttendance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                if(isChecked)
                {
                    // The two radio buttons are made exclusive here in code: checking one unchecks
                    // the other, then the totals are recomputed for the new mode.
                    rbPopulation.setChecked(false);
                    setData();
                }
            }
        });
        rbPopulation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                if(isChecked)
                {
                    rbAttendance.setChecked(false);
                    setData();
                }
            }
        });

        rootView.findViewById(R.id.imgrefresh).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Recomputes from the lists already held; nothing is fetched again.
                setData();
            }
        });
        rootView.findViewById(R.id.imgdate).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DatePickerFragment datePicker = new DatePickerFragment();
                datePicker.setEditTextToDisplay(edtDate);
                datePicker.show(getChildFragmentManager(), null);
            }
        });

        btnClassroom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Any existing fragment tagged "dialog" is removed first, so repeated taps do not
                // stack several classroom dialogs.
                FragmentTransaction fmt = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null)
                {
                    fmt.remove(prev);
                }
                fmt.addToBackStack(null);
                DialogFragment dialogFragment = SelectMultipleClassRoomDialogFragment.newInstance();
                // The dialog reads its choices from this static field, so it must be assigned
                // before show. It receives the list object as it stands now, branch-filtered or
                // not.
                SelectMultipleClassRoomDialogFragment.listofClassRoom1 = listOfClassroom;
                // 109 is the request code that onActivityResult matches to read back the
                // selection.
                dialogFragment.setTargetFragment(DailyFeePaymentReconciliation.this, 109);
                dialogFragment.show(fmt, "dialog");
            }
        });
    }

    private void setBranchSpinner()
    {
        // The branch row stays hidden when no branches exist. In that case classrooms are never
        // narrowed by branch and listOfClassroom remains the full filtered master copy.
        if(listOfBranch != null && listOfBranch.size() != 0)
        {
            relBranch.setVisibility(View.VISIBLE);
            // With exactly one branch, its name is filled in for the user.
            if(listBranch.size() == 1)
            {
                spBranch.setText(listBranch.get(0));
            }
            spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,int position, long id)
                {
                    String branchName = spBranch.getText().toString();
                    if (listBranch.contains(branchName))
                    {
                        // The position of the name in listBranch is used as an index into
                        // listOfBranch, which depends on the two lists being in the same order.
                        int getPosition = listBranch.indexOf(branchName);
                        HashMap<String, String> map = listOfBranch.get(getPosition);
                        String plantId = map.get("Branch_Identifier");
                        setClassroomBranch(plantId);
                    }
                }
            });
            spBranch.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    if(s.toString().trim().length() == 0)
                    {
                        // Emptying the branch field restores every classroom by building a new
                        // list, not by refilling the old one.
                        listOfClassroom = new ArrayList<HashMap<String,String>>(masterListOfClassroom);
                    }
                }
            });
        }
    }

    private void setClassroomBranch(String plantId)
    {
        // Refills the existing list object in place, keeping only classrooms whose
        // Branch_Identifier matches case-insensitively. For example, picking branch "B2" from
        // master rows B1, B2, b2 keeps the last two.
        listOfClassroom.clear();
        for(HashMap<String, String> map:masterListOfClassroom)
        {
            String plantid = map.get("Branch_Identifier");
            if (plantId.equalsIgnoreCase(plantid))
            {
                listOfClassroom.add(map);
            }
        }
    }

    private void setClassroom()
    {
        listOfClassroom.clear();
        // The master list is replaced by the result of SchoolBranch.filterBranch, and the working
        // list is then copied from that result.
        masterListOfClassroom = new ArrayList<HashMap<String,String>>(SchoolBranch.filterBranch(masterListOfClassroom));
        listOfClassroom = new ArrayList<HashMap<String,String>>(masterListOfClassroom);
    }

    private void getBillItemType()
    {
        listOfBillItems.clear();
        listBillItem.clear();

        try
        {
            // Bill items come from the cached JSON in preferences, not from a request. getString
            // throws when a row lacks any of the five keys; the catch then skips setBillItem, so
            // listBillItem stays empty and submit stops at the bill item check.
            JSONArray jsonArray = new JSONArray(pref.getbillabeItemsCache());
            for(int i = 0;i<jsonArray.length();i++)
            {
                JSONObject mainObject = jsonArray.getJSONObject(i);
                HashMap<String , String >map = new HashMap<String, String>();
                map.put("School_Invoice_Item_Identifier",mainObject.getString("School_Invoice_Item_Identifier"));
                map.put("School_Invoice_Item_Name",mainObject.getString("School_Invoice_Item_Name"));
                map.put("School_Invoice_Item_Description",mainObject.getString("School_Invoice_Item_Description"));
                map.put("Default_Amount",mainObject.getString("Default_Amount"));
                map.put("Priority",mainObject.getString("Priority"));
                listOfBillItems.add(map);
            }
            // With no rows, no click or text listeners are attached to the bill item field.
            if(listOfBillItems.size() > 0)
            {
                setBillItem();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void setBillItem()
    {
        listBillItem.clear();

        for(HashMap<String, String> map:listOfBillItems)
        {
            // Names are added in the same order as listOfBillItems, which keeps the two lists
            // index-aligned.
            listBillItem.add(map.get("School_Invoice_Item_Name"));
        }
        spBillItemType.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id)
            {
                // The selected text is looked up by exact name, and the matching row's
                // Default_Amount becomes the per-student price used by setData.
                int getIndex = listBillItem.indexOf(spBillItemType.getText().toString());
                HashMap<String, String> getMap = listOfBillItems.get(getIndex);
                edtprice.setText(getText(getMap.get("Default_Amount")));
            }
        });
        spBillItemType.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Clearing the bill item empties the price and the payments and then recomputes,
                // so the totals no longer describe a bill item that is no longer selected.
                if(s.toString().trim().length() == 0)
                {
                    edtprice.setText("");
                    listOfPayments.clear();
                    setData();
                }
            }
        });
    }

    private void getStudent()
    {
        listOfStudent.clear();

        StringBuilder classroomArray = new StringBuilder();

        List <String>listOfClass = new ArrayList<String>();
        // Collects the selected classroom identifiers. Students are later matched against these
        // with an exact, case-sensitive List.contains.
        for(HashMap<String, String> map:listOfSelectedClassroom)
        {
            classroomArray.append("&class_id[]=");
            classroomArray.append(map.get("Classroom_Identifier"));
            listOfClass.add(map.get("Classroom_Identifier"));
        }

        try
        {
            // Students come from the shared in-memory array, not from a request. Each record must
            // have Classroom_Identifier, because getString throws when it is missing and the catch
            // ends the loop.
            JSONArray jsonArray = Student.distinctStudentJSONArray;
            listOfStudent.clear();
            // getPayments, and so setData, runs only when the shared array has entries; with an
            // empty array the screen keeps the zeroed totals from submit.
            if(jsonArray.length() > 0)
            {
                for(int i = 0;i < jsonArray.length();i++)
                {
                    JSONObject object = jsonArray.optJSONObject(i);
                    if(listOfClass.contains(object.getString("Classroom_Identifier")))
                    {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("Classroom_Name",object.optString("Classroom_Name"));
                        map.put("Classroom_Identifier",object.getString("Classroom_Identifier"));
                        map.put("Student_Identifier", object.optString("Student_Identifier"));
                        map.put("Frist_Name", object.optString("Frist_Name"));
                        map.put("Last_Name", object.optString("Last_Name"));
                        map.put("Middle_Name", object.optString("Middle_Name"));
                        map.put("Legal_Guardian_Mobile_Phone_Number_1", object.optString("Legal_Guardian_Mobile_Phone_Number_1"));
                        map.put("Legal_Guardian_Email_Address_1", object.optString("Legal_Guardian_Email_Address_1"));
                        listOfStudent.add(map);
                    }
                }
                getPayments();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void getDailyAttendance(String datemmddyy)
    {
        HashMap<String,String> hashMap = new HashMap<>();
        // start_date and end_date are the same converted date, so the summary covers that single
        // day.
        hashMap.put("url", Constant.URL + "daily_attendance/summary?school_id=" + pref.getSchoolId() + "&start_date=" + Utils.sendDateToApi(datemmddyy) + "&end_date=" + Utils.sendDateToApi(datemmddyy));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
        {
            @Override
            public void onSuccess(String response)
            {
                ArrayList<HashMap<String, String>> listOfAttendance = new ArrayList<HashMap<String, String>>();
                try
                {
                    JSONArray jsonArray = new JSONArray(response);
                    // Rows are parsed until the first malformed one; rows read before an exception
                    // are still counted below.
                    if(jsonArray.length() > 0)
                    {
                        for(int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject object = jsonArray.getJSONObject(i);
                            HashMap<String , String >map = new HashMap<String, String>();
                            map.put("Classroom_Identifier",object.getString("Classroom_Identifier"));
                            map.put("Total_Present",object.getString("Total_Present"));
                            map.put("Total_Absent",object.getString("Total_Absent"));
                            listOfAttendance.add(map);
                        }
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }

                if (listOfAttendance.size() > 0)
                {
                    for (HashMap<String, String> map:listOfSelectedClassroom)
                    {
                        for (HashMap<String, String> map1:listOfAttendance)
                        {
                            String classRoomId = map1.get("Classroom_Identifier");
                            // Adds Total_Present for each attendance row whose classroom matches a
                            // selected one, case-insensitively. For example, selected rooms A and
                            // B with rows A=12, B=9 and C=7 give 21.
                            if(classRoomId.equalsIgnoreCase(map.get("Classroom_Identifier")))
                            {
                                totalAttendancePresent += Integer.valueOf(map1.get("Total_Present"));
                            }
                        }
                    }
                }
            }

            // A failed request leaves totalAttendancePresent at the zero set on submit.
            @Override
            public void onFailed(String response)
            {
            }
        });
    }

    private void getPayments()
    {
        listOfPayments.clear();

        // Switching to population mode fires that radio's listener, which recomputes once with the
        // new student list before payments arrive. If it is already checked, no listener fires.
        rbPopulation.setChecked(true);

        String datemmddyy = edtDate.getText().toString();
        // indexOf returns -1 for trimmed text that is not exactly a bill item name, and get(-1)
        // throws. This relies on the name being matched before the call.
        int getIndexOfItemType = listBillItem.indexOf(spBillItemType.getText().toString().trim());
        HashMap<String, String> getMapOfBillItem = listOfBillItems.get(getIndexOfItemType);
        String billItemId = getMapOfBillItem.get("School_Invoice_Item_Identifier");

        HashMap<String,String> hashMap = new HashMap<>();
        // date_from and date_to are the same date, so only that day's payments for the chosen bill
        // item are returned.
        hashMap.put("url", Constant.URL + "transaction/general_ledger_line_item_payment_history?school_id=" + pref.getSchoolId() + "&school_invoice_item_id=" + billItemId + "&date_from=" + Utils.sendDateToApi(datemmddyy) + "&date_to=" + Utils.sendDateToApi(datemmddyy));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
        {
            @Override
            public void onSuccess(String response)
            {
                listOfPayments.clear();
                try
                {
                    JSONArray jsonArray = new JSONArray(response);
                    // The response is expected to be an array whose first element holds an Items
                    // array and a Totals object.
                    JSONObject object = jsonArray.getJSONObject(0);
                    JSONArray jsonArray1 = object.getJSONArray("Items");
                    // The Totals object is only checked for presence. When it is absent the call
                    // throws before any item is read, so the catch path runs with an empty payment
                    // list.
                    object.getJSONObject("Totals");
                    for(int i = 0; i < jsonArray1.length(); i++)
                    {
                        JSONObject object1 = jsonArray1.getJSONObject(i);
                        HashMap<String , String >map = new HashMap<String, String>();
                        map.put("GL_Item_Identifier",object1.getString("GL_Item_Identifier"));
                        map.put("Student_Identifier",object1.getString("Student_Identifier"));
                        map.put("General_Ledger_Identifier",object1.getString("General_Ledger_Identifier"));
                        map.put("GL_Item_Name",object1.getString("GL_Item_Name"));
                        map.put("GL_Item_Amount_Balance",object1.getString("GL_Item_Amount_Balance"));
                        map.put("Payer_Payee",object1.getString("Payer_Payee"));
                        map.put("Bill_Line_Item_Status",object1.getString("Bill_Line_Item_Status"));
                        map.put("Frist_Name",object1.getString("Frist_Name"));
                        map.put("Middle_Name",object1.getString("Middle_Name"));
                        map.put("Last_Name",object1.getString("Last_Name"));
                        map.put("Currency_Short_Symbol",object1.getString("Currency_Short_Symbol"));
                        map.put("Amount_Paid",object1.getString("Amount_Paid"));
                        map.put("Payment_Date",object1.getString("Payment_Date"));
                        map.put("Bill",object1.getString("Bill"));
                        map.put("Description",object1.getString("Description"));
                        // Classroom_Identifier is optional in a payment row; every other key is
                        // required, and a missing one throws and leaves the rows parsed so far.
                        map.put("Classroom_Identifier",object1.optString("Classroom_Identifier"));
                        map.put("Created_By",object1.getString("Created_By"));
                        listOfPayments.add(map);
                    }
                    setData();

                }
                catch(Exception ex)
                {
                    // Even when parsing fails, totals are recomputed so expected and remaining
                    // still show, with collected based on the rows parsed before the error.
                    setData();
                    displayMessage(response);
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailed(String response)
            {
                displayMessage(response);
                setData();
            }
        });
    }

    private void setData()
    {
        listOfNotPaidStudents.clear();
        totalAmountRemaining = 0;
        totalAmountExpected = 0;
        totalAmountCollected = 0;

        // Collected counts only payments whose Student_Identifier matches a student in the current
        // list, case-insensitively, so payments for students outside the selected classrooms are
        // ignored.
        for(HashMap<String, String> map:listOfPayments)
        {
            for(HashMap<String, String> map1:listOfStudent)
            {
                if(map.get("Student_Identifier").equalsIgnoreCase(map1.get("Student_Identifier")))
                {
                    if(getText(map.get("Amount_Paid")).trim().length() > 0)
                    {
                        totalAmountCollected = totalAmountCollected + Double.valueOf(convertNullToZerp(map.get("Amount_Paid")));
                    }
                }
            }
        }

        // The per-student price comes from the price field at the moment setData runs, so editing
        // that field and pressing refresh changes the expected total.
        double perChild = Double.valueOf(convertNullToZerp(edtprice.getText().toString()));
        double allChild = 0;

        // Population mode multiplies by the number of students. For example, 3 students at 50.00
        // expect 150.00; with payments of 50 and 20 for two of them, 70.00 is collected and 80.00
        // remains.
        allChild = listOfStudent.size();
        totalAmountExpected = allChild * perChild;

        // Attendance mode replaces the head count with the present count. With the figures above
        // and 2 present, 100.00 is expected and 30.00 remains.
        if(rbAttendance.isChecked())
        {
            allChild = totalAttendancePresent;
            totalAmountExpected = allChild * perChild;
        }

        // Remaining can be negative when more is collected than expected, for example when
        // attendance is lower than the number of payers.
        totalAmountRemaining = totalAmountExpected - totalAmountCollected;
        // The format always shows two decimal places, so 70 appears as "70.00".
        tvTotalAmountCollected.setText(decimalFormat.format(totalAmountCollected));
        tvTotalAmountExpected.setText(decimalFormat.format(totalAmountExpected));
        tvTotalAmountRemaining.setText(decimalFormat.format(totalAmountRemaining));

        // Students without any payment entry are listed as not paid
        for(HashMap<String, String> map:listOfStudent)
        {
            boolean isRemoved = true;
            for(HashMap<String, String> map1:listOfPayments)
            {
                // Any matching payment row counts as paid, whatever its amount; the check looks
                // only at Student_Identifier, case-insensitively.
                if(map1.get("Student_Identifier").equalsIgnoreCase(map.get("Student_Identifier")))
                {
                    isRemoved = false;
                    break;
                }
            }

            if(isRemoved)
            {
                listOfNotPaidStudents.add(map);
            }
        }
        // The underlined not-paid link is shown only when there is someone to list.
        if(listOfNotPaidStudents.size() > 0)
        {
            tvNotPaidStudent.setVisibility(View.VISIBLE);
        }
        else
        {
            tvNotPaidStudent.setVisibility(View.GONE);
        }
    }

    private void studentDialog()
    {
        final Dialog dialog = new Dialog(getActivity());
        // requestFeature has to run before setContentView, because the window rejects feature
        // requests once content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dailyfeepaymentdialog);

        TextView tvStudentName=null,tvPhoneNumber=null,tvEmailAddress=null,tvClassName=null;

        final LinearLayout llayout = (LinearLayout)dialog.findViewById(R.id.llayout);

        dialog.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Adds one row per not-paid student as it stands at the last setData, each row tagged with
        // its index in that list.
        for (int i = 0; i < listOfNotPaidStudents.size(); i++)
        {
            View addView = inflater.inflate(R.layout.searchlistview, llayout, false);
            addView.setTag(i);
            HashMap<String , String > hashMap = listOfNotPaidStudents.get(i);

            tvStudentName = (TextView)addView.findViewById(R.id.tvstudentname);
            tvPhoneNumber = (TextView)addView.findViewById(R.id.tvphonenumber);
            tvEmailAddress = (TextView)addView.findViewById(R.id.tvemailaddress);
            tvClassName = (TextView)addView.findViewById(R.id.tvclassname);

            // Only first and last names are shown; Middle_Name is not used here.
            tvStudentName.setText(hashMap.get("Frist_Name") + " " + hashMap.get("Last_Name"));
            tvPhoneNumber.setText(getTextDesk(hashMap.get("Legal_Guardian_Mobile_Phone_Number_1")));
            tvEmailAddress.setText(getTextDesk(hashMap.get("Legal_Guardian_Email_Address_1")));
            tvClassName.setText(getTextDesk(hashMap.get("Classroom_Name")));

            llayout.addView(addView);
        }
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);
        switch (requestCode)
        {
            case 109:
                String selectedClass = resultData.getStringExtra("selectedclassroomname");
                btnClassroom.setText(selectedClass);
                // The selection count defaults to 1 when the extra is missing.
                int selectedclass = resultData.getIntExtra("selectednumber",1);
                listOfSelectedClassroom.clear();
                // The selected list is replaced by the one returned in the "Mark" extra; the clear
                // above empties the previous list object before the reference changes.
                listOfSelectedClassroom = (ArrayList<HashMap<String, String>>) resultData.getSerializableExtra("Mark");

                // A count equal to the offered classroom list size is labelled as all classrooms,
                // and a count of one gets the select-classroom label. Any other count keeps the
                // names from the selectedclassroomname extra.
                if (selectedclass == listOfClassroom.size())
                {
                    btnClassroom.setText(R.string.allclassrooms);
                }
                else if(selectedclass == 1)
                {
                    btnClassroom.setText(R.string.selectclassroom);
                }
                // Recomputes at once with the new selection but the old student and payment lists,
                // which are rebuilt only on the next submit.
                setData();
                break;
        }
    }
}
