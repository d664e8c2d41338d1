/*
 * Records a paid sale or an issue without payment of inventory stock to one student or employee,
 * and posts it to the school server. Revenue accounts and items load over the network, bank
 * accounts from a cached preference, and people and terms from static lists; a branch choice
 * narrows items, employees and students. Item rows are string maps in listOfInvenItems that
 * setInventoryData redraws, while text watchers keep row and overall totals current. Submit
 * validates, builds the mode's JSON body and posts it through callApi, which resets the form and
 * can show the newest receipt.
 */
package com.telvavan.infoviewsims.fragment.Inventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.PaymentHistoryDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form state lives in fields shared by every listener: name lists feed the dropdowns, while map
 * lists at the same indices hold the ids. Master copies keep the full sets so branch filtering can
 * always rebuild from them.
 */
public class InventoryStockSales extends BaseFragment {

    private AutoCompleteTextView spnCurrency, spnBankAccount, spnModeOfPayment, spnMobileNo, spnRevenueAccountType;
    private AutoCompleteTextView spSchoolTerm, spStudent, spEmployee, spBranch;
    private ImageView imgMobileNo, imgBankAccount, imgCurrency, imgemployee, imgstudent, imgModeOfPayment, imgDueDate, imgRevenueAccountType;
    private EditText etPayerName, etDueDate, etMobileNo, etChequeNumber, etDesc;
    private TextView tvStudentName, tvTotalAmount;
    private CheckBox chkSendNotification, chkViewReceipt;
    private ScrollView llMain;
    private RelativeLayout relmain, llmsg;
    private LinearLayout llInventory, layoutInventory;
    private RadioButton rbIssue, rbInventory;

    private TextView tvSucess, tvRefNum;
    private String[] strCurrency, strBankAccount, strPaymentMode, strRevenueAccountType;
    private DecimalFormat formatter = new DecimalFormat("###,###,###,##0.00");
    private List<HashMap<String, String>> listofInvoice = new ArrayList<>();
    private UserPreference pref;
    private DatabaseHelper dbHelper;
    /**
     * Parallel copies of the static currency lists, so one index gives both a currency id and its
     * short symbol; getBankAccounts uses them to attach Currency_Short_Symbol.
     */
    private List<String> listCurrencySym = new ArrayList<>(SchoolCurrency.listShortCurrency);
    private List<String> listCurrencyID = new ArrayList<>(SchoolCurrency.listCurrencyID);
    private Button btnOkay;
    private int index;
    private int invoiceTag;
    /**
     * Branch maps and branch names share indices; the branch listener turns a picked name back
     * into its Branch_Identifier through indexOf on listBranch.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);

    private ArrayList<HashMap<String, String>> listofItems = new ArrayList<HashMap<String, String>>();
    /**
     * One map per item row on screen, with keys pos, amount, quantity, total_amount and name, all
     * strings. pos indexes both listOfInventorys and listInventoryItems, and stays empty until an
     * item is picked.
     */
    private ArrayList<HashMap<String, String>> listOfInvenItems = new ArrayList<>();
    /**
     * Items offered in the row dropdowns, possibly narrowed to one branch; masterlistOfInventorys
     * keeps the full loaded set so clearing the branch can restore it.
     */
    private ArrayList<HashMap<String, String>> listOfInventorys = new ArrayList<>();
    private ArrayList<HashMap<String, String>> masterlistOfInventorys = new ArrayList<>();
    /**
     * Employees and students follow the same master and filtered pattern; each filtered map list
     * shares indices with listEmployee or listStudent, whose entries are the labels shown.
     */
    private ArrayList<HashMap<String, String>> listofEmployee = new ArrayList<>();
    private ArrayList<HashMap<String, String>> masterListofEmployee = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listofStudent = new ArrayList<>();
    private ArrayList<HashMap<String, String>> masterListofStudent = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfBankAccount = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfServiceProvider = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfAccountType = new ArrayList<>();
    /**
     * Term maps share indices with the names in listSchoolTerm, which setTerm fills.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    private List<String> listSchoolTerm = new ArrayList<>(), listStudent = new ArrayList<>(), listEmployee = new ArrayList<>();
    private List<String> listInventoryItems;
    /**
     * bankAccountIndex starts at -1, meaning no account chosen, and a sale is refused until it is
     * 0 or more; currency 0 also blocks a sale. revenueAccountIndex counts the placeholder entry
     * at 0.
     */
    private int currencyIndex = 0, currency = 0, bankAccountIndex = -1, mobileNoIndex = 0, revenueAccountIndex = 0;
    /**
     * totalAmount is the signed sum of row totals from changeTotalAmount and is sent as Amount in
     * a sale.
     */
    private double totalAmount = 0.0, transaction_fee = 0;
    /**
     * studentId stays 0 unless a student is picked; viewReceipt puts it into the payment history
     * query.
     */
    private int classId = 0, studentId = 0;
    private String externalPaymentID;
    /**
     * isCalling is true while a submit POST is pending, so a second submit builds its body but
     * does not post it; isCheck1 and isCheck2 hold the receipt and notification box states.
     */
    private boolean isCalling = false, isCheck2 = false, isCheck1 = false, isFirstCall = true, isInventoryFirstCall = true;
    /**
     * 0 means no revenue account chosen, and submit stops with a message until it is nonzero.
     */
    private Integer glAccountIdentifier = 0;
    /**
     * Mirrors totalAmount after every recompute in changeTotalAmount.
     */
    private double price;
    private JSONObject resquestObj;
    private String visaMasterCard = "";
    private String key = "";
    private View paymentView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so every view the loaders touch already exists. pref is created
        // first because the network calls read the school id from it.
        super.onActivityCreated(savedInstanceState);
        dbHelper = new DatabaseHelper(getActivity());
        pref = new UserPreference(getActivity());
        // The two network loads finish later through callbacks; the other calls fill their
        // dropdowns at once from cache or static lists.
        getSubAccountID();
        getBankAccounts();
        getInventoryItems();
        getEmployee();
        getStudent();
        setTerm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.inventorystocksales, container, false);
        initUI(v);
        setTitle(getString(R.string.inventory_stock_sale_issue));
        return v;
    }

    /**
     * Binds views, attaches every listener and sets the starting visibility from the mode radio
     * buttons. It loads no data; onActivityCreated does that afterwards.
     */
    private void initUI(View v) {
        llMain = v.findViewById(R.id.llmain);
        llmsg = v.findViewById(R.id.llmsg);
        llInventory = v.findViewById(R.id.ll1);

        RelativeLayout relBank = v.findViewById(R.id.relbankaccount);
        RelativeLayout relModeOfPayment = v.findViewById(R.id.relmodeofpayment);
        RelativeLayout relEmp = v.findViewById(R.id.relemployee);
        layoutInventory = v.findViewById(R.id.llinventory);

        imgDueDate = v.findViewById(R.id.imgduedate);
        imgCurrency = v.findViewById(R.id.imgcurrency);
        imgBankAccount = v.findViewById(R.id.imgbankaccount);
        imgModeOfPayment = v.findViewById(R.id.imgmodeofpayment);
        imgRevenueAccountType = v.findViewById(R.id.imgrevenueaccounttype);
        imgMobileNo = v.findViewById(R.id.imgmobileno);

        etDueDate = v.findViewById(R.id.etduedate);
        etPayerName = v.findViewById(R.id.etpayername);
        etDesc = v.findViewById(R.id.etdesc);
        etMobileNo = v.findViewById(R.id.etmobile);
        etChequeNumber = v.findViewById(R.id.etcheque);

        tvStudentName = v.findViewById(R.id.tvname);

        spnCurrency = v.findViewById(R.id.spcurrency);
        spnBankAccount = v.findViewById(R.id.spbankaccount);
        spnRevenueAccountType = v.findViewById(R.id.sprevenueaccounttype);
        spSchoolTerm = v.findViewById(R.id.spschoolterm);
        spEmployee = v.findViewById(R.id.spemployee);
        spStudent = v.findViewById(R.id.spstudent);
        spnMobileNo = v.findViewById(R.id.spmobileno);
        spnModeOfPayment = v.findViewById(R.id.spmodeofpayment);

        spBranch = v.findViewById(R.id.spbranch);
        ImageView imgbranch = v.findViewById(R.id.imgbranch);

        ImageView imgschoolterm = v.findViewById(R.id.imgschoolterm);
        imgstudent = v.findViewById(R.id.imgstudent);
        imgemployee = v.findViewById(R.id.imgemployee);
        // Keeps mobileNoIndex in step with the picked country name; submitSales uses the same
        // index to read a prefix from listofCountryCode. Text that matches no name gives -1.
        spnMobileNo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mobileNoIndex = listofCountryName.indexOf(spnMobileNo.getText().toString());
            }
        });


        // The first entry of each array serves as prompt text: submit shows strBankAccount[0],
        // strCurrency[0] and strRevenueAccountType[0] as messages, and setRevenueAccountType uses
        // strRevenueAccountType[0] as its placeholder row.
        strCurrency = getResources().getStringArray(R.array.currency);
        strBankAccount = getResources().getStringArray(R.array.selectaccounttype);
        strPaymentMode = getResources().getStringArray(R.array.selectmodeofpayment);
        strRevenueAccountType = getResources().getStringArray(R.array.revenue_account_type);

        setDropdownFilter(spnMobileNo, imgMobileNo, listofCountryName);
        setDropdownFilter(spBranch, imgbranch, listBranch);
        // listSchoolTerm, listStudent and listEmployee are still empty here; setTerm, setStudent
        // and setEmployeeSpinner fill them later, and the last two also set adapters.
        setDropdownFilter(spSchoolTerm, imgschoolterm, listSchoolTerm);
        setDropdownFilter2(spnModeOfPayment, imgModeOfPayment, strPaymentMode);

        setDropdownFilter(spStudent, imgstudent, listStudent);
        setDropdownFilter(spEmployee, imgemployee, listEmployee);
        chkSendNotification = v.findViewById(R.id.chksendnotification);
        chkViewReceipt = v.findViewById(R.id.chkviewreceipt);
        rbIssue = v.findViewById(R.id.rb2);
        rbInventory = v.findViewById(R.id.rb1);

        tvRefNum = v.findViewById(R.id.tvref);
        tvSucess = v.findViewById(R.id.tvmsg);
        relmain = v.findViewById(R.id.relmain);
        btnOkay = v.findViewById(R.id.btnokay);


        v.findViewById(R.id.imgduedate).setOnClickListener(mShowDatePickerDueDate);
        v.findViewById(R.id.btnsubmit).setOnClickListener(submitClick);

        tvTotalAmount = v.findViewById(R.id.tvtotalamount);
        // Hidden at first because the screen starts with at most one row; the add and delete
        // handlers show it only while more than one row exists.
        ImageView btnDelete = v.findViewById(R.id.btndeleteitem);
        btnDelete.setVisibility(View.GONE);

        v.findViewById(R.id.btnadditem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows cannot be added before items are loaded, since a row's dropdown offers
                // those items.
                if (listOfInventorys.size() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.no_inventoryitems));
                    return;
                }
                setInventoryData(1);
                // The delete button appears only above one row, so this screen never deletes its
                // last remaining row through the button.
                if (listOfInvenItems.size() > 1) {
                    btnDelete.setVisibility(View.VISIBLE);
                }

            }
        });

        v.findViewById(R.id.btndeleteitem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listOfInventorys.size() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.no_inventoryitems));
                    return;
                }
                // Mode 2 drops the last row only; once one row is left the button hides again.
                setInventoryData(2);
                if (listOfInvenItems.size() <= 1) {
                    btnDelete.setVisibility(View.GONE);
                }

            }
        });

        chkSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A CheckBox has already toggled itself when its click listener runs, so isCheck2
                // holds the real state and every branch sets the box explicitly. Turning it on
                // needs the permission and a yes in a dialog that cannot be cancelled, so one of
                // its two buttons always settles the state.
                if (pref.getPERMISSION_SENDBILLNOTIFICATION()) {
                    if (isCheck2) {
                        chkSendNotification.setChecked(false);
                        isCheck2 = false;
                    } else {
                        final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        adb.setTitle(getString(R.string.notification));
                        adb.setMessage(getString(R.string.pushmessage_bills));
                        adb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                chkSendNotification.setChecked(true);
                                isCheck2 = true;
                            }
                        });
                        adb.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                chkSendNotification.setChecked(false);
                                isCheck2 = false;
                            }
                        });
                        adb.setCancelable(false);
                        adb.show();
                    }
                } else {
                    chkSendNotification.setChecked(false);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    isCheck2 = false;
                }

            }
        });

        chkViewReceipt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same pattern without a dialog: isCheck1 flips and drives the box, and without
                // the permission the box is forced off. callApi reads isChecked to decide whether
                // to fetch the receipt.
                if (pref.getPERMISSION_VIEWPATMENTRECEIPT()) {
                    if (!isCheck1) {
                        chkViewReceipt.setChecked(true);
                        isCheck1 = true;
                    } else {
                        chkViewReceipt.setChecked(false);
                        isCheck1 = false;
                    }
                } else {
                    chkViewReceipt.setChecked(false);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        spnModeOfPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Any payment mode whose text contains Cheque reveals the cheque field; other
                // modes clear and hide it, and submit asks for a cheque number only while the
                // field is visible.
                if (spnModeOfPayment.getText().toString().contains("Cheque")) {
                    etChequeNumber.setVisibility(View.VISIBLE);
                } else {
                    etChequeNumber.setText("");
                    etChequeNumber.setVisibility(View.GONE);
                }
            }
        });

        rbIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Issue mode needs no payment details, so bank, payment mode and payer name are
                // hidden and the employee picker shown. Rows are redrawn so each amount field
                // becomes a disabled 0.
                relBank.setVisibility(View.GONE);
                relModeOfPayment.setVisibility(View.GONE);
                relEmp.setVisibility(View.VISIBLE);
                etPayerName.setVisibility(View.GONE);
                if (listOfInvenItems.size() > 0) {
                    setInventoryData(0);
                }
            }
        });
        rbInventory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sale mode shows the payment fields and re-enables the student picker, which
                // choosing an employee disables. Redrawn rows are freshly inflated, so their
                // amount fields are editable again and show each row's stored amount.
                relEmp.setVisibility(View.GONE);
                relBank.setVisibility(View.VISIBLE);
                relModeOfPayment.setVisibility(View.VISIBLE);
                etPayerName.setVisibility(View.VISIBLE);
                spStudent.setEnabled(true);
                imgstudent.setEnabled(true);
                if (listOfInvenItems.size() > 0) {
                    setInventoryData(0);
                }
            }
        });

        // The branch picker appears only when branch data exists, and a single branch is filled in
        // at once. Filling the text does not fire the item-click filter below, so lists stay
        // unfiltered until a branch is picked from the dropdown.
        if (listofBranch.size() > 0) {
            v.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);
        }
        if (listBranch.size() == 1) {
            spBranch.setText(listBranch.get(0));
        }
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only a name present in listBranch filters; its index finds the branch map whose
                // Branch_Identifier selects matching items, employees and students, compared
                // ignoring case.
                String branchName = spBranch.getText().toString();
                if (listBranch.contains(branchName)) {
                    // The working list is cleared in place and refilled from the master, so the
                    // master must always stay the full set.
                    listOfInventorys.clear();
                    String branchId = listofBranch.get(listBranch.indexOf(branchName)).get("Branch_Identifier");
                    for (HashMap<String, String> item : masterlistOfInventorys) {
                        if (branchId.equalsIgnoreCase(item.get("Branch_Identifier"))) {
                            listOfInventorys.add(item);
                        }
                    }
                    setEmployeeBranch(listofBranch.get(listBranch.indexOf(branchName)).get("Branch_Identifier"));
                    setStudentBranch(listofBranch.get(listBranch.indexOf(branchName)).get("Branch_Identifier"));
                    // Existing rows hold pos indices into the old item list, so they are dropped
                    // and the total recomputed before any new row is added.
                    rebuildInventoryItems();
                    changeTotalAmount();
                    if (listOfInventorys.size() > 0) {
                        // The rows start again from one blank row when the branch has items.
                        setInventoryData(1);
                    }
                }

            }
        });

        spBranch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the branch text restores the full item, employee and student lists from
                // their masters and rebuilds their dropdowns; only empty or blank text counts, so
                // partial typing leaves the current filter in place.
                if (editable.toString().trim().length() == 0) {
                    listOfInventorys = new ArrayList<>(masterlistOfInventorys);
                    rebuildInventoryItems();
                    changeTotalAmount();
                    if (listOfInventorys.size() > 0) {
                        setInventoryData(1);
                    }
                    listofEmployee = new ArrayList<>(masterListofEmployee);
                    listofStudent = new ArrayList<>(masterListofStudent);
                    setStudent();
                    setEmployeeSpinner();
                }
            }
        });

        // Starting visibility mirrors the two radio click handlers, using rbIssue's checked state
        // from the layout.
        relEmp.setVisibility(rbIssue.isChecked() ? View.VISIBLE : View.GONE);
        relBank.setVisibility(rbIssue.isChecked() ? View.GONE : View.VISIBLE);
        relModeOfPayment.setVisibility(rbIssue.isChecked() ? View.GONE : View.VISIBLE);
        etPayerName.setVisibility(rbIssue.isChecked() ? View.GONE : View.VISIBLE);


    }

    /**
     * Rebuilds item names from listOfInventorys in the same order, so a row's pos indexes both
     * lists, then appends a blank row to any rows already present. It runs once the item load
     * succeeds.
     */
    private void setInventorySpinner() {
        listInventoryItems = new ArrayList<>();
        for (HashMap<String, String> item : listOfInventorys) {
            listInventoryItems.add(item.get("Item_Name"));
        }
        setInventoryData(1);
    }

    /**
     * Same name rebuild, but every row is dropped first, so mode 0 finds an empty list, clears the
     * layout and zeroes the total label.
     */
    private void rebuildInventoryItems() {
        listInventoryItems = new ArrayList<>();
        for (HashMap<String, String> item : listOfInventorys) {
            listInventoryItems.add(item.get("Item_Name"));
        }
        listOfInvenItems.clear();
        setInventoryData(0);
    }


    /**
     * Mode 1 appends a blank row, mode 2 removes the last row if there is one, and any other value
     * only redraws. Each call with rows removes all row views and inflates one per map, so the
     * maps in listOfInvenItems are the only state a redraw reads.
     */
    private void setInventoryData(int mode) {
        if (mode == 1) {//add
            HashMap<String, String> map = new HashMap<>();
            map.put("pos", "");
            map.put("amount", "");
            map.put("quantity", "");
            // total_amount starts at 0.0 while amount and quantity start empty; the watchers pass
            // empty text through convertNullToZerp before parsing.
            map.put("total_amount", "0.0");
            map.put("name", "");
            listOfInvenItems.add(map);
        } else if (mode == 2 && listOfInvenItems.size() != 0) {//delete
            listOfInvenItems.remove(listOfInvenItems.size() - 1);
        }
        if (listOfInvenItems.size() != 0) {
            layoutInventory.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < listOfInvenItems.size(); ++i) {
                final HashMap<String, String> data = listOfInvenItems.get(i);
                View v = inflater.inflate(R.layout.rowinventorypayment, layoutInventory, false);
                final AutoCompleteTextView spinner = (AutoCompleteTextView) v.findViewById(R.id.spitem);
                setDropdown(spinner, (ImageView) v.findViewById(R.id.imgitem));
                EditText amount = (EditText) v.findViewById(R.id.etamount);
                EditText quantity = (EditText) v.findViewById(R.id.etquantity);
                TextView tvtotal = (TextView) v.findViewById(R.id.tvtotal);
                // Each row gets its own copy of the names for its adapter.
                final List<String> listSpinnerItem = new ArrayList<>(listInventoryItems);
                // An empty pos means no item chosen yet; otherwise the stored index restores the
                // item name from listInventoryItems.
                if (getText(data.get("pos")).trim().length() > 0)
                    spinner.setText(listInventoryItems.get(Integer.parseInt(data.get("pos"))));
                spinner.setAdapter(spinnerAdap2(listSpinnerItem));
                // In issue mode the field shows a disabled 0, while the amount stored in the row
                // map is left as it was.
                if (rbIssue.isChecked()) {
                    amount.setText("0");
                    amount.setEnabled(false);
                } else {
                    amount.setText(data.get("amount"));
                }
                // These values are filled before the watchers below are attached, so setting up a
                // redrawn row does not rewrite its map or the total.
                quantity.setText(data.get("quantity"));
                tvtotal.setText(data.get("total_amount"));
                spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The picked item is found by looking up the dropdown text in
                        // listInventoryItems, and the row's own position comes from the row view's
                        // tag, set to i below before the view is added.
                        int spinnerPosition = listInventoryItems.indexOf(spinner.getText().toString());
                        int pos = (int) v.getTag();
                        HashMap<String, String> invenItems = listOfInventorys.get(spinnerPosition);
                        String unitPrice = invenItems.get("Selling_Unit_Price");
                        HashMap<String, String> dataT = listOfInvenItems.get(pos);
                        EditText eta = (EditText) v.findViewById(R.id.etamount);
                        // A unit price that is missing, empty or the text null leaves the amount
                        // alone. In sale mode the price fills an empty amount, or replaces a typed
                        // one only when the row's item changes.
                        if (unitPrice != null && !unitPrice.equalsIgnoreCase("null") && unitPrice.length() > 0 && eta != null) {
                            String amount = eta.getText().toString().trim();
                            if (rbIssue.isChecked()) {
                                dataT.put("amount", "0");
                                eta.setText("0");
                            } else {
                                if (amount.length() == 0) {
                                    dataT.put("amount", unitPrice);
                                    eta.setText(unitPrice);
                                } else {
                                    // Example: a row with pos 2 switched to item 5 gets item 5's
                                    // unit price, while picking item 2 again keeps any edited
                                    // amount.
                                    if (!dataT.get("pos").equals(spinnerPosition + "")) {
                                        dataT.put("amount", unitPrice);
                                        eta.setText(unitPrice);
                                    }
                                }
                            }
                        }
                        // Read again because eta.setText above fires the amount watcher, which
                        // swaps a new map with a fresh total_amount into this position; the copy
                        // below keeps that total and adds the new pos and name.
                        dataT = listOfInvenItems.get(pos);
                        HashMap<String, String> map1 = new HashMap<>();
                        map1.put("pos", spinnerPosition + "");
                        map1.put("name", invenItems.get("Item_Name"));
                        map1.put("amount", dataT.get("amount"));
                        map1.put("quantity", dataT.get("quantity"));
                        map1.put("total_amount", dataT.get("total_amount"));
                        // Rows are replaced by new maps rather than edited, which is why every
                        // handler reads the current map back by position.
                        listOfInvenItems.set(pos, map1);
                        changeTotalAmount();
                    }
                });
                amount.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Recomputes the row total as quantity times amount whenever the amount
                        // text changes; the row index comes from the row view's tag at event time.
                        int pos = Integer.parseInt(String.valueOf(v.getTag()));
                        final HashMap<String, String> data1 = listOfInvenItems.get(pos);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("pos", data1.get("pos"));
                        map.put("amount", s.toString());
                        map.put("quantity", data1.get("quantity"));
                        map.put("name", data1.get("name"));
                        // Example: quantity 3 and amount 2.50 give the double 7.5, stored as the
                        // text 7.5; a whole product such as 4 times 20 is stored as 80.0.
                        String result = String.valueOf(Double.valueOf(convertNullToZerp(data1.get("quantity"))) * Double.valueOf(convertNullToZerp(s.toString())));
                        map.put("total_amount", result);
                        TextView tvTotal = (TextView) v.findViewById(R.id.tvtotal);
                        // Only this row's label changes; no redraw happens while typing.
                        tvTotal.setText(map.get("total_amount"));
                        listOfInvenItems.set(pos, map);
                        changeTotalAmount();
                    }
                });
                quantity.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Mirror of the amount watcher with the roles swapped: quantity comes from
                        // the new text and amount from the stored map. Example: amount 40 with
                        // quantity typed as 2 stores total_amount 80.0.
                        int pos = Integer.parseInt(String.valueOf(v.getTag()));
                        final HashMap<String, String> data1 = listOfInvenItems.get(pos);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("pos", data1.get("pos"));
                        map.put("amount", data1.get("amount"));
                        map.put("name", data1.get("name"));
                        map.put("quantity", s.toString());
                        String result = String.valueOf(Double.valueOf(convertNullToZerp(s.toString())) * Double.valueOf(convertNullToZerp(data1.get("amount"))));
                        map.put("total_amount", result);
                        TextView tvTotal = (TextView) v.findViewById(R.id.tvtotal);
                        tvTotal.setText(map.get("total_amount"));
                        listOfInvenItems.set(pos, map);
                        changeTotalAmount();
                    }
                });
                // Tags are set after the listeners are built but before any event can fire, so
                // each handler reads its own row index; the amount field's tag takes the form
                // amount0, amount1 and so on.
                v.setTag(i);
                spinner.setTag(i);
                amount.setTag("amount" + i);
                layoutInventory.addView(v);
            }
        } else {
            // With no rows left the total is reset here, since no watcher or item pick will run
            // changeTotalAmount.
            layoutInventory.removeAllViews();
            totalAmount = 0.0;
            tvTotalAmount.setText(getString(R.string.total_payment_amount) + ": " + totalAmount);
        }
    }

    /**
     * Sums total_amount across rows. A value starting with a minus sign is added as it is when it
     * holds more than the sign; a non-negative value is subtracted when the row name is discount
     * or credit, ignoring case, and added otherwise. Empty or missing totals are skipped. Example:
     * 10.0, then 4.0 on a row named Discount, then -2.5 gives 3.5.
     */
    private void changeTotalAmount() {
        try {

            totalAmount = 0.0;
            for (HashMap<String, String> item : listOfInvenItems) {
                String amt = item.get("total_amount");
                if (amt == null || amt.length() == 0)
                    continue;
                if (amt.length() > 0 && amt.charAt(0) == '-' && item.get("total_amount").trim().length() > 1) {
                    double amt1 = Double.valueOf(item.get("total_amount"));
                    totalAmount += amt1;
                } else if (amt.length() > 0 && amt.charAt(0) != '-' && item.get("total_amount").trim().length() > 0) {
                    double amt1 = Double.valueOf(item.get("total_amount"));
                    if (item.get("name").equalsIgnoreCase("discount") || item.get("name").equalsIgnoreCase("credit"))
                        totalAmount -= amt1;
                    else
                        totalAmount += amt1;
                }
            }
            // The label uses US grouping, so 1234.5 shows as 1,234.5. If any total fails to parse,
            // the catch leaves price and the label at their previous values while totalAmount
            // holds the partial sum.
            price = totalAmount;
            String amt = NumberFormat.getNumberInstance(Locale.US).format(totalAmount);
            tvTotalAmount.setText(getString(R.string.total_payment_amount) + ": " + amt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the school's revenue account types with a GET and, once at least one arrives, builds
     * the revenue dropdown. A reply arriving after the fragment is detached is ignored, and a
     * failure only shows the message.
     */
    private void getSubAccountID() {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("url", Constant.URL + "school/account_types?school_id=" + pref.getSchoolId() + "&account_name=revenue");
        hashMap.put("apiName", "getRevenueAccountType");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (isAdded()) {
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HashMap<String, String> accMap = new HashMap<>();
                                JSONObject obj = jsonArray.getJSONObject(i);
                                // Each field is read with getString, so an entry missing any of
                                // these keys throws to the catch, which also skips
                                // setRevenueAccountType for entries already added.
                                accMap.put("GL_Account_Type_Identifier", obj.getString("GL_Account_Type_Identifier"));
                                accMap.put("GL_Account_Type_Parent_Identifier", obj.getString("GL_Account_Type_Parent_Identifier"));
                                accMap.put("GL_Account_Name", obj.getString("GL_Account_Name"));
                                accMap.put("Revenue_Expense", obj.getString("Revenue_Expense"));
                                accMap.put("Default_Revenue_Account_Indicator", obj.getString("Default_Revenue_Account_Indicator"));
                                listOfAccountType.add(accMap);
                            }
                            if (listOfAccountType.size() > 0) {
                                setRevenueAccountType();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String message) {
                Utils.showToast(getActivity(), message);
            }
        });
    }

    /**
     * Puts a placeholder with identifier 0 at index 0 of both the name list and listOfAccountType,
     * so a dropdown index maps straight to an account map, then preselects the first revenue
     * account whose default indicator is 1. The placeholder's empty Revenue_Expense stops the &&
     * before its missing indicator key is read.
     */
    private void setRevenueAccountType() {
        List<String> list = new ArrayList<>();
        for (HashMap<String, String> map : listOfAccountType) {
            list.add(map.get("GL_Account_Name"));
        }
        HashMap<String, String> m = new HashMap<>();
        m.put("GL_Account_Type_Identifier", "0");
        m.put("GL_Account_Name", strRevenueAccountType[0]);
        m.put("Revenue_Expense", "");
        listOfAccountType.add(0, m);
        list.add(0, strRevenueAccountType[0]);
        // list1 is a separate copy used only for index lookups; list itself goes to the dropdown.
        final List<String> list1 = new ArrayList<>(list);

        for (int i = 0; i < listOfAccountType.size(); i++) {
            HashMap<String, String> map = listOfAccountType.get(i);
            if (map.get("Revenue_Expense").equalsIgnoreCase("Revenue") && map.get("Default_Revenue_Account_Indicator")
                    .equalsIgnoreCase("1")) {
                glAccountIdentifier = Integer.valueOf(map.get("GL_Account_Type_Identifier"));
                revenueAccountIndex = i;
                spnRevenueAccountType.setText(map.get("GL_Account_Name"));
                break;
            }
        }
        setDropdownFilter(spnRevenueAccountType, imgRevenueAccountType, list);
        spnRevenueAccountType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0 is the placeholder and -1 means the text matched no account; both reset
                // the identifier to 0, which blocks submit.
                revenueAccountIndex = list1.indexOf(spnRevenueAccountType.getText().toString());
                if (revenueAccountIndex > 0)
                    glAccountIdentifier = Integer.valueOf(listOfAccountType.get(revenueAccountIndex)
                            .get("GL_Account_Type_Identifier"));
                else
                    glAccountIdentifier = 0;

            }
        });
    }

    /**
     * Builds bank accounts from the cached JSON in preferences, not the network. A currency symbol
     * is attached only when the account's Currency_Identifier is in listCurrencyID, and each label
     * comes from accountLabel, which is given the labels built so far.
     */
    private void getBankAccounts() {
        listOfBankAccount.clear();
        try {
            JSONArray jsonArray = new JSONArray(pref.getBankAccountCache());
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject obj = jsonArray.getJSONObject(i);
                map.put("School_Bank_Account_Identifier", obj.getString("School_Bank_Account_Identifier"));
                map.put("Bank_Account_Name", obj.getString("Bank_Account_Name"));
                map.put("Mobile_Money_Number", obj.getString("Mobile_Money_Number"));
                map.put("Bank_Name", obj.getString("Bank_Name"));
                map.put("Currency_Identifier", obj.getString("Currency_Identifier"));
                if (listCurrencyID.contains(obj.getString("Currency_Identifier")))
                    map.put("Currency_Short_Symbol", listCurrencySym.get(listCurrencyID.indexOf(obj.getString("Currency_Identifier"))));
                listOfBankAccount.add(map);
            }
            if (listOfBankAccount.size() > 0) {
                List<String> list = new ArrayList<>();
                for (HashMap<String, String> item : listOfBankAccount) {
                    list.add(accountLabel(list, item));
                }
                final List<String> list1 = new ArrayList<>(list);


                // Preselects the first label containing cash, in any case, whose account has a
                // non-blank currency id, so a cash sale can go through without touching the
                // picker. Without such an account, bankAccountIndex stays -1 and a sale asks for
                // an account.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).toLowerCase().contains("cash") && getText(listOfBankAccount.get(i).get("Currency_Identifier"))
                            .trim().length() > 0) {
                        spnBankAccount.setText(list.get(i));
                        bankAccountIndex = i;
                        currency = Integer.parseInt(convertNullToZerp(listOfBankAccount.get(i).get("Currency_Identifier")));
                        break;
                    }
                }

                setDropdownFilter(spnBankAccount, imgBankAccount, list);
                spnBankAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The picked label's index also selects the account map, whose currency id
                        // becomes currency; a sale whose currency is 0 is refused at submit.
                        bankAccountIndex = list1.indexOf(spnBankAccount.getText().toString());
                        currency = Integer.parseInt(convertNullToZerp(listOfBankAccount.get(bankAccountIndex)
                                .get("Currency_Identifier")));
                    }
                });

            }
        } catch (Exception e) {
            // A cache that is not a JSON array, or an account lacking a read key, ends here with
            // the accounts added so far and no dropdown set up.
            e.printStackTrace();
        }
    }

    /**
     * Refreshes term names in place from the static term list and shows the current term when
     * SchoolTerm.currentTermIndex is 0 or more. Terms have no click listener; submit matches the
     * text against listSchoolTerm instead.
     */
    private void setTerm() {
        listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
        listSchoolTerm.clear();
        for (HashMap<String, String> term : listOfSchoolTerm) {
            listSchoolTerm.add(term.get("Term_Name"));
        }
        if (SchoolTerm.currentTermIndex > -1) {
            spSchoolTerm.setText(listSchoolTerm.get(SchoolTerm.currentTermIndex));
        }
    }

    /**
     * Keeps the full employee list as the master and starts the working list as a copy of it.
     */
    private void getEmployee() {
        masterListofEmployee = new ArrayList<>(Employee.filterBranch(listofBranch));
        listofEmployee = new ArrayList<>(masterListofEmployee);
        setEmployeeSpinner();
    }

    /**
     * Labels join Frist_Name and Last_Name with a space, in listofEmployee order, which submit
     * relies on to find the map. Choosing a listed employee clears and disables the student
     * picker, zeroes studentId and hides the receipt option; blank employee text turns them back
     * on.
     */
    private void setEmployeeSpinner() {
        listEmployee.clear();
        for (HashMap<String, String> data : listofEmployee) {
            listEmployee.add(data.get("Frist_Name") + " " + data.get("Last_Name"));
        }
        spEmployee.setAdapter(spinnerAdap2(listEmployee));
        spEmployee.setOnItemClickListener((adapterView, view, i, l) -> {
            if (listEmployee.contains(spEmployee.getText().toString())) {
                spStudent.setEnabled(false);
                imgstudent.setEnabled(false);
                // Clearing the student text also fires the student watcher, which keeps the
                // employee picker enabled and studentId at 0.
                spStudent.setText("");
                studentId = 0;
                chkViewReceipt.setVisibility(View.GONE);
            }
        });
        spEmployee.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().length() == 0) {
                    spStudent.setEnabled(true);
                    imgstudent.setEnabled(true);
                    chkViewReceipt.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Narrows employees to one branch by Branch_Identifier, ignoring case, and rebuilds labels and
     * adapter; the listeners from setEmployeeSpinner stay as they are.
     */
    private void setEmployeeBranch(String branchId) {

        listofEmployee.clear();
        listEmployee.clear();
        for (HashMap<String, String> emp : masterListofEmployee) {
            if (branchId.equalsIgnoreCase(emp.get("Branch_Identifier"))) {
                listofEmployee.add(emp);

            }
        }
        for (HashMap<String, String> data : listofEmployee) {
            listEmployee.add(data.get("Frist_Name") + " " + data.get("Last_Name"));
        }
        spEmployee.setAdapter(spinnerAdap2(listEmployee));
    }

    /**
     * Copies each static student map and adds a Branch_Identifier from
     * ClassRoom.getClassStudentBranch for its classroom name, so branch filtering treats students
     * like employees and items; the static maps are left unchanged.
     */
    private void getStudent() {
        masterListofStudent.clear();
        for (HashMap<String, String> item : Student.studentList) {
            HashMap<String, String> stu = new HashMap<>(item);
            String studentClassroom = ClassRoom.getClassStudentBranch(item.get("Classroom_Name"));
            stu.put("Branch_Identifier", studentClassroom);
            masterListofStudent.add(stu);
        }
        listofStudent = new ArrayList<>(masterListofStudent);
        setStudent();
    }

    /**
     * Labels join first, middle and last name with single spaces after passing each through
     * getText, in listofStudent order. Picking a listed student clears and disables the employee
     * picker and stores its Student_Identifier in studentId for the receipt query.
     */
    private void setStudent() {
        listStudent.clear();
        for (HashMap<String, String> data : listofStudent) {
            String stuName = getText(data.get("Frist_Name")) + " " + getText(data.get("Middle_Name")) + " " + getText(data.get("Last_Name"));
            listStudent.add(stuName);
        }

        spStudent.setAdapter(spinnerAdap2(listStudent));
        spStudent.setOnItemClickListener((adapterView, view, i, l) -> {
            if (listStudent.contains(spStudent.getText().toString())) {
                spEmployee.setEnabled(false);
                imgemployee.setEnabled(false);
                spEmployee.setText("");
                int idx = listStudent.indexOf(spStudent.getText().toString());
                studentId = Integer.valueOf(listofStudent.get(idx).get("Student_Identifier"));
                chkViewReceipt.setVisibility(View.VISIBLE);
            }
        });
        spStudent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Blank student text re-enables the employee picker and resets studentId to 0.
                if (editable.toString().trim().length() == 0) {
                    spEmployee.setEnabled(true);
                    imgemployee.setEnabled(true);
                    studentId = 0;
                }
            }
        });
    }

    /**
     * Filters the master into listofStudent in place; setStudent then rebuilds labels, adapter and
     * listeners.
     */
    private void setStudentBranch(String branchId) {

        listofStudent.clear();
        for (HashMap<String, String> stu : masterListofStudent) {
            if (branchId.equalsIgnoreCase(stu.get("Branch_Identifier"))) {
                listofStudent.add(stu);

            }
        }
        setStudent();
    }

    /**
     * Loads the school's items with a GET. On success the items, narrowed by
     * SchoolBranch.filterBranch when totalEmployeeBranches is above 0, become both master and
     * working list and a first blank row appears. A failure while no items are loaded offers to
     * create one; a successful empty reply leaves the rows empty without that prompt.
     */
    private void getInventoryItems() {
        listOfInventorys.clear();
        isInventoryFirstCall = false;
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "inventory_item?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (isAdded()) {
                    // Cleared again in the callback so a reply replaces the list rather than
                    // adding to it.
                    listOfInventorys.clear();
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("Inventory_Item_Identifier", jsonObject.getString("Inventory_Item_Identifier"));
                                map.put("Item_Name", jsonObject.getString("Item_Name"));
                                map.put("Purchase_Unit_Price", jsonObject.getString("Purchase_Unit_Price"));
                                map.put("Selling_Unit_Price", jsonObject.getString("Selling_Unit_Price"));
                                map.put("Item_Description", jsonObject.getString("Item_Description"));
                                map.put("Item_Quantity", jsonObject.getString("Item_Quantity"));
                                map.put("Inventory_Category_Identifier", jsonObject.getString("Inventory_Category_Identifier"));
                                map.put("Created_By", jsonObject.getString("Created_By"));
                                map.put("Updated_By", jsonObject.getString("Updated_By"));
                                map.put("SKU", jsonObject.getString("SKU"));
                                map.put("Created_Datetime", jsonObject.getString("Created_Datetime"));
                                map.put("Updated_Datetime", jsonObject.getString("Updated_Datetime"));
                                // optString lets an item without Branch_Identifier still load,
                                // with an empty id that a branch filter does not match.
                                map.put("Branch_Identifier", jsonObject.optString("Branch_Identifier"));
                                listOfInventorys.add(map);
                            }
                        }
                        if (listOfInventorys.size() > 0) {
                            if (SchoolBranch.totalEmployeeBranches > 0) {
                                listOfInventorys = new ArrayList<>(SchoolBranch.filterBranch(listOfInventorys));
                            }
                            masterlistOfInventorys = new ArrayList<>(listOfInventorys);
                            setInventorySpinner();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String message) {
                if (isAdded() && listOfInventorys.size() == 0) {
                    redirectToInventory();
                }
            }
        });
    }

    /**
     * Hides the keyboard, then checks the form in a fixed order and shows only the first problem:
     * exactly one of student and employee, a listed term, and for a sale a payer name, a real
     * payment mode, an account and a currency; then a cheque number while its field shows, a
     * description, a due date, a revenue account and a valid date.
     */
    View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            String duedate = etDueDate.getText().toString().trim();
            String payername = etPayerName.getText().toString().trim();
            String sdesc = etDesc.getText().toString().trim();
            String schoolterm = spSchoolTerm.getText().toString();
            // Matching is by exact label, so typed text that is not a dropdown entry counts as no
            // selection.
            if (listStudent.contains(spStudent.getText().toString()) && listEmployee.contains(spEmployee.getText().toString())) {
                Utils.showToast(getActivity(), "You cannot select both Student and Employee. Please select only one.");
            } else if (!listStudent.contains(spStudent.getText().toString()) && !listEmployee.contains(spEmployee.getText().toString())) {
                Utils.showToast(getActivity(), "Please select student or employee.");
            } else if (!listSchoolTerm.contains(schoolterm)) {
                Utils.showToast(getActivity(), getString(R.string.select_school_term));
                spSchoolTerm.requestFocus();
            } else if (rbInventory.isChecked() && payername.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.no_payername));
            } else if (rbInventory.isChecked() && (spnModeOfPayment.getText().toString().equalsIgnoreCase(strPaymentMode[0]) || (spnModeOfPayment.getText().toString().length() <= 0))) {
                Utils.showToast(getActivity(), getString(R.string.select_modeofpayment));
            } else if (etChequeNumber.getVisibility() == View.VISIBLE && etChequeNumber.getText().toString().trim().length()
                    == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.cheque_number));
            } else if (rbInventory.isChecked() && bankAccountIndex < 0) {
                Utils.showToast(getActivity(), strBankAccount[0]);
            } else if (rbInventory.isChecked() && currency == 0) {
                Utils.showToast(getActivity(), strCurrency[0]);
            } else if (getText(sdesc).length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.description));
            } else if (duedate.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.billduedate));
            } else if (glAccountIdentifier == 0) {
                Utils.showToast(getActivity(), strRevenueAccountType[0]);
            } else if (!Utils.chkUIDateIsValid(duedate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etDueDate.requestFocus();
            } else {

                // The checked radio button decides which body is built; each helper catches its
                // own errors.
                try {
                    if (rbInventory.isChecked())
                        submitSales();
                    else if (rbIssue.isChecked())
                        submitIssue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Builds an issuance body with one entry in Stock holding who, when, which term and the items
     * with quantities; no amounts are sent. An employee goes out as Staff_Identifier or
     * Teacher_Identifier by its Staff_Teacher value, and any other value sends neither.
     */
    private void submitIssue() {
        try {
            String duedate = etDueDate.getText().toString().trim();
            String schoolterm = spSchoolTerm.getText().toString();

            JSONObject obj = new JSONObject();
            JSONArray arry = new JSONArray();
            JSONObject json = new JSONObject();
            json.put("Trasaction_Type", "Inventory Stock Issuance");
            json.put("User_Identifier", pref.getUserId());
            json.put("Created_By", pref.getName());
            json.put("Updated_By", pref.getName());
            json.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
            json.put("Transaction_Description", etDesc.getText().toString());
            // Both Created_Datetime fields hold the due date converted by Utils.sendDateToApi;
            // callApi reads the top-level one for the receipt query.
            json.put("Created_Datetime", Utils.sendDateToApi(duedate));
            if (listSchoolTerm.contains(schoolterm))
                json.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(listSchoolTerm.indexOf(schoolterm))
                        .get("School_Term_Identifier")));//optional
            if (listStudent.contains(spStudent.getText().toString()))
                json.put("Student_Identifier", Integer.parseInt(convertNullToZerp(listofStudent.get(listStudent.indexOf(spStudent.getText().toString())).get
                        ("Student_Identifier"))));//optional

            if (listEmployee.contains(spEmployee.getText().toString())) {
                String employee = spEmployee.getText().toString();
                if (listofEmployee.get(listEmployee.indexOf(employee)).get("Staff_Teacher").equalsIgnoreCase("Staff")) {
                    json.put("Staff_Identifier", Integer.parseInt(convertNullToZerp(listofEmployee.get(listEmployee.indexOf(employee))
                            .get("Staff_Identifier"))));//optional
                } else if (listofEmployee.get(listEmployee.indexOf(employee)).get("Staff_Teacher").equalsIgnoreCase("Teacher")) {
                    json.put("Teacher_Identifier", Integer.parseInt(convertNullToZerp(listofEmployee.get(listEmployee.indexOf
                            (employee)).get("Teacher_Identifier"))));//optional
                }
            }
            JSONArray arry2 = new JSONArray();
            for (int i = 0; i < listOfInvenItems.size(); i++) {
                JSONObject j = new JSONObject();
                HashMap<String, String> dataT = listOfInvenItems.get(i);
                // A row with no item picked has an empty "pos". parseInt then throws, and the
                // catch below ends the submit with a message, sending nothing.
                String name = listOfInventorys.get(Integer.parseInt(dataT.get("pos"))).get("Item_Name");
                int invenID = Integer.parseInt(listOfInventorys.get(Integer.parseInt(dataT.get("pos"))).get("Inventory_Item_Identifier"));
                int quantity = Integer.valueOf(convertNullToZerp(dataT.get("quantity")));
                // A zero or empty quantity stops the whole submit with a toast before anything is
                // sent; a quantity such as 1.5 throws NumberFormatException, handled by the catch
                // below.
                if (quantity == 0) {
                    Utils.showToast(getActivity(), "Enter quantity for all items");
                    return;
                }
                j.put("Inventory_Item_Identifier", invenID);
                j.put("Inventory_Quantity", Integer.valueOf(dataT.get("quantity")));
                j.put("GL_Item_Name", name);
                arry2.put(j);
            }
            json.put("Stock_Items", arry2);
            arry.put(json);
            obj.put("Stock", arry);
            obj.put("Created_Datetime", Utils.sendDateToApi(duedate));
            obj.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Inventory Stock Issuance"));
            // isCalling is set in callApi and cleared by its callbacks, so while a post is pending
            // this body is dropped.
            if (!isCalling)
                callApi(obj);
        } catch (NumberFormatException e) {
            Utils.showToast(getActivity(), "Select an item and enter a whole quantity for all items");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a flat sale body: account and currency from the chosen bank account, the running
     * total as Amount, the payer, payment mode, notification flag and revenue account, and one
     * Bill_Items entry per row with item, quantity and row total.
     */
    private void submitSales() {
        try {

            String duedate = etDueDate.getText().toString().trim();
            String payername = etPayerName.getText().toString().trim();
            String sdesc = etDesc.getText().toString().trim();
            String schoolterm = spSchoolTerm.getText().toString();
            JSONObject obj = new JSONObject();
            // curID1 stays 0 without an account, though submit reaches here in sale mode only with
            // bankAccountIndex at 0 or more.
            String curID1 = "0";
            if (bankAccountIndex > -1) {
                curID1 = listOfBankAccount.get(bankAccountIndex).get("Currency_Identifier");
                obj.put("School_Bank_Account_Identifier", listOfBankAccount.get(bankAccountIndex).get("School_Bank_Account_Identifier"));
            }
            obj.put("Currency_Identifier", Integer.parseInt(curID1));
            obj.put("Transaction_Description", sdesc);
            obj.put("Amount", totalAmount);
            if (listStudent.contains(spStudent.getText().toString()))
                obj.put("Student_Identifier", Integer.parseInt(convertNullToZerp(listofStudent.get(listStudent.indexOf(spStudent.getText().toString())).get("Student_Identifier"))));//optional

            if (listEmployee.contains(spEmployee.getText().toString())) {
                String employee = spEmployee.getText().toString();
                if (listofEmployee.get(listEmployee.indexOf(employee)).get("Staff_Teacher").equalsIgnoreCase("Staff")) {
                    obj.put("Staff_Identifier", Integer.parseInt(convertNullToZerp(listofEmployee.get(listEmployee.indexOf(employee))
                            .get("Staff_Identifier"))));//optional
                } else if (listofEmployee.get(listEmployee.indexOf(employee)).get("Staff_Teacher").equalsIgnoreCase("Teacher")) {
                    obj.put("Teacher_Identifier", Integer.parseInt(convertNullToZerp(listofEmployee.get(listEmployee.indexOf
                            (employee)).get("Teacher_Identifier"))));//optional
                }
            }
            obj.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
            obj.put("Cheque_Number", etChequeNumber.getText().toString());
            obj.put("Debit_Credit_Type", "Credit");
            obj.put("Payer_Payee", payername);
            obj.put("User_Identifier", pref.getUserId());
            obj.put("Created_By", pref.getName());
            obj.put("Updated_By", pref.getName());
            obj.put("GL_Document_Type", "document_type");
            obj.put("GL_Document_Content", "sdaddas");
            obj.put("Payment_Mode", spnModeOfPayment.getText().toString().trim());
            String mobNo = etMobileNo.getText().toString().trim();
            // A mobile number is sent only when typed; a country picked at an index above 0 puts
            // the code from listofCountryCode in front, while index 0 or -1 sends the number as
            // typed.
            if (mobNo.length() > 0) {
                mobNo = mobileNoIndex > 0 ? listofCountryCode.get(mobileNoIndex) + mobNo : mobNo;
                obj.put("Payer_Mobile_Phone_Number", mobNo);
            }
            obj.put("GL_Account_Type_Identifier", glAccountIdentifier);
            if (chkSendNotification.isChecked())
                obj.put("Send_Notification", 1);
            else
                obj.put("Send_Notification", 0);
            obj.put("Due_Date", Utils.sendDateToApi(duedate));
            // Due_Date and Created_Datetime carry the same converted due date.
            obj.put("Created_Datetime", Utils.sendDateToApi(duedate));
            if (listSchoolTerm.contains(schoolterm))
                obj.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(listSchoolTerm.indexOf(schoolterm))
                        .get("School_Term_Identifier")));
            JSONArray arry2 = new JSONArray();
            for (int i = 0; i < listOfInvenItems.size(); i++) {
                JSONObject j = new JSONObject();
                HashMap<String, String> dataT = listOfInvenItems.get(i);
                String name = listOfInventorys.get(Integer.parseInt(dataT.get("pos"))).get("Item_Name");
                int invenID = Integer.parseInt(listOfInventorys.get(Integer.parseInt(dataT.get("pos"))).get("Inventory_Item_Identifier"));
                int quantity = Integer.valueOf(convertNullToZerp(dataT.get("quantity")));
                if (quantity == 0) {
                    Utils.showToast(getActivity(), "Enter quantity for all items");
                    return;
                }
                // GL_Item_Amount is the row's total_amount, quantity times amount, not the unit
                // price; a total that is not numeric ends the submit through the
                // NumberFormatException catch.
                double price = Double.valueOf(dataT.get("total_amount"));
                j.put("GL_Item_Name", name);
                j.put("GL_Item_Amount", price);
                j.put("Inventory_Item_Identifier", invenID);
                j.put("Currency_Identifier", Integer.parseInt(curID1));
                j.put("Inventory_Quantity", Integer.valueOf(dataT.get("quantity")));
                j.put("Payer_Payee", payername);
                arry2.put(j);
            }
            obj.put("Trasaction_Type", "Inventory Payment");
            obj.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Inventory Payment"));
            obj.put("Bill_Items", arry2);
            if (!isCalling)
                callApi(obj);
        } catch (NumberFormatException e) {
            Utils.showToast(getActivity(), "Select an item and enter a whole quantity for all items");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callApi(JSONObject obj) {
        try {
            // Created_Datetime is read first, so a body without it fails here before isCalling is
            // set.
            String finalCreatedDate1 = obj.getString("Created_Datetime");
            isCalling = true;
            Map<String, String> params = new HashMap<>();
            // The endpoint follows the mode checked now; the body travels as text under the body
            // key beside the url.
            if (rbIssue.isChecked())
                params.put("url", Constant.URL + "inventory_stock_issuance");
            else if (rbInventory.isChecked())
                params.put("url", Constant.URL + "transaction/inventory");

            params.put("body", obj.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    isCalling = false;
                    try {
                        JSONObject obj = new JSONObject(response);
                        // A JSON reply with a message key counts as success. A JSON reply without
                        // one is shown as a note and a reply that is not JSON as an error, leaving
                        // the form as it was in both cases.
                        if (obj.has("message")) {
                            // The receipt fetch waits 7000 ms behind a progress dialog, then calls
                            // viewReceipt with the submitted date.
                            if (chkViewReceipt.isChecked()) {
                                final ProgressDialog progress = new ProgressDialog(getActivity());
                                progress.setMessage(getString(R.string.loading));
                                progress.show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                        viewReceipt(finalCreatedDate1);
                                    }
                                }, 7000);
                            }
                            // The success text follows the radio button checked when the reply
                            // arrives.
                            if (rbInventory.isChecked())
                                Utils.showAlert(getActivity(), "Success", "Item successfully sold");
                            else
                                Utils.showAlert(getActivity(), "Success", "Stock has been issued successfully.");
                            // Clears payment and payer fields, the description, the total and
                            // every row, then starts one blank row when items exist; branch, term,
                            // student or employee, bank account, revenue account and due date keep
                            // their values for the next entry.
                            spnCurrency.setText("");
                            spnModeOfPayment.setText("");
                            spnMobileNo.setText("");
                            etMobileNo.setText("");
                            etPayerName.setText("");
                            etDesc.setText("");
                            totalAmount = 0.0;
                            tvTotalAmount.setText(getString(R.string.total_payment_amount) + ": 0");
                            listofItems.clear();
                            listOfInvenItems.clear();
                            chkSendNotification.setChecked(false);
                            isCheck2 = false;
                            if (listOfInventorys.size() > 0) {
                                setInventoryData(1);
                            }

                        } else {
                            Utils.showAlert(getActivity(), "Note", response);
                        }
                    } catch (Exception e) {
                        Utils.showAlert(getActivity(), "Error", response);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String message) {
                    // A failure clears the busy flag so the form can be sent again.
                    isCalling = false;
                    displayErrorAlert(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prompt shown when items could not be loaded. Yes hands a new CreateInventoryItem to
     * mCommitCallback, no just closes; the header button only shows the title text.
     */
    private void redirectToInventory() {
        final Dialog adb = new Dialog(getActivity());
        adb.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.user_warning_prompt, null, false);
        adb.setContentView(v);
        TextView tvwarning = v.findViewById(R.id.tvmsg);
        Button btnCancel = v.findViewById(R.id.btnheader);
        Button btnOk = v.findViewById(R.id.btnneg);
        Button btnYes = v.findViewById(R.id.btnpos);
        btnCancel.setText("Note");

        tvwarning.setText("Your school does not have inventory stock items setup. You need to " +
                "setup stock before you can sell items to students. \nDo you want create an " +
                "inventory item?");

        btnYes.setText(getString(R.string.yes));
        btnOk.setText(getString(R.string.no));

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adb.dismiss();
                CreateInventoryItem inventoryItem = new CreateInventoryItem();
                mCommitCallback.onFragmentCommit(inventoryItem, true);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adb.dismiss();
            }
        });
        adb.show();
    }

    /**
     * Queries payment history for studentId with the submitted date as both ends of the range,
     * then shows the chosen entry in PaymentHistoryDialogFragment. An empty result, a parse error
     * or a failure pops the back stack instead.
     */
    private void viewReceipt(String finalCreatedDate1) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "transaction/payment_history?school_id=" + pref.getSchoolId() + "&student_id=" +
                    studentId + "&date_from=" + finalCreatedDate1 + "&date_to=" + finalCreatedDate1);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject json = new JSONObject(response);

                        JSONArray arry = json.getJSONArray("Students");
                        if (arry.length() > 0) {
                            HashMap<String, String> map = new HashMap<>();
                            int finalGlID = Integer.valueOf(arry.getJSONObject(0).getString("General_Ledger_Identifier"));
                            // keep the entry with the highest ledger identifier
                            for (int i = 0; i < arry.length(); i++) {
                                JSONObject jsonObject = arry.getJSONObject(i);
                                int glID = Integer.valueOf(jsonObject.getString("General_Ledger_Identifier"));
                                // The first entry is always copied because it equals the starting
                                // value, and later entries with an equal identifier replace
                                // earlier ones.
                                if (glID >= finalGlID) {
                                    finalGlID = Integer.valueOf(jsonObject.getString("General_Ledger_Identifier"));
                                    map.put("General_Ledger_Identifier", jsonObject.getString("General_Ledger_Identifier"));
                                    map.put("Name", jsonObject.getString("Name"));
                                    map.put("Amount", jsonObject.getString("Amount"));
                                    map.put("Original_Amount", jsonObject.getString("Original_Amount"));
                                    map.put("Created_Datetime", jsonObject.getString("Created_Datetime"));
                                    map.put("Due_Date", jsonObject.getString("Due_Date"));
                                    map.put("Bill_Status", jsonObject.getString("Bill_Status"));
                                    map.put("Transaction_Type", jsonObject.getString("Transaction_Type"));
                                    map.put("Payment_Mode", jsonObject.getString("Payment_Mode"));
                                    map.put("Bank_Account_Name", jsonObject.getString("Bank_Account_Name"));
                                    map.put("Related_Transaction_To", jsonObject.getString("Related_Transaction_To"));
                                    map.put("Transaction_Description", jsonObject.getString("Transaction_Description"));
                                    map.put("Payer_Payee", jsonObject.getString("Payer_Payee"));
                                    map.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
                                    map.put("Currency_Identifier", jsonObject.getString("Currency_Identifier"));
                                    map.put("Currency_Short_Symbol", jsonObject.getString("Currency_Short_Symbol"));
                                    map.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
                                    map.put("Bill_Payment_Receipt_S3_URL", getText(jsonObject.getString("Bill_Payment_Receipt_S3_URL")));
                                    map.put("Created_By", getText(jsonObject.getString("Created_By")));
                                    Log.w("Updated Datetime", Utils.getDateForAPP(jsonObject.getString("Updated_Datetime")));
                                    Log.w("Current Date", Utils.getCurrentDateUI());

                                }
                            }
                            if (map.size() > 0) {
                                Log.w("map", map.toString());
                                // Any dialog already under the tag dialog1 is removed in the same
                                // transaction, so one receipt dialog shows at a time.
                                FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                                Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
                                if (prev != null) {
                                    ft.remove(prev);
                                }
                                ft.addToBackStack(null);
                                // The entry reaches the dialog through the static
                                // PaymentHistoryDialogFragment.hashMap, set before the dialog is
                                // created.
                                PaymentHistoryDialogFragment.hashMap = map;
                                DialogFragment dialog = PaymentHistoryDialogFragment.newInstance();
                                dialog.setTargetFragment(InventoryStockSales.this, 12);
                                dialog.show(ft, "dialog1");
                            } else {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }

                        } else {
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }

                @Override
                public void onFailed(String message) {
                    displayMessage(message);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The picker writes its chosen date into etDueDate; the id check matches the only view this
     * listener is attached to.
     */
    private View.OnClickListener mShowDatePickerDueDate = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PastDatePickerDialog datepicker = new PastDatePickerDialog();
            if (v.getId() == R.id.imgduedate) {
                datepicker.setEditTextToDisplay(etDueDate);
            }
            datepicker.show(getChildFragmentManager(), null);
        }
    };


}
