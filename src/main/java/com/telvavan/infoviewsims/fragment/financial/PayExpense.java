/*
 * Records payments against a school's unpaid expense bills. On creation it fills the dropdowns
 * from several sources: account types, bank accounts and terms cached in UserPreference, the
 * shared Employee and SchoolBranch lists, and a vendor request to the server. Submit checks the
 * search fields, then getExpense fetches unpaid bills, which setExpense draws as rows whose
 * toggles build selectedMaps and set the amount, payee and comment fields. Pay checks the form and
 * sendData posts one payment per selected bill, then resets the form and searches again when the
 * last bill's success callback runs. A signature drawn in a dialog, or a receipt image from the
 * camera or gallery, becomes the base64 document attached to each payment.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SchoolExpenseDetailsDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SignatureView;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.ImageUtility;
import com.telvavan.infoviewsims.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Receives runtime-permission outcomes through EasyPermissions. onRequestPermissionsResult passes
 * them on, and the library calls back onPermissionsGranted or onPermissionsDenied with the request
 * code that was used to ask.
 */
public class PayExpense extends BaseFragment implements EasyPermissions.PermissionCallbacks {

    /**
     * Activity request codes.
     */
    public static final int SELECT_CAMERA = 101;
    public static final int SELECT_GALLERY = 102;
    /**
     * Permission request codes. A grant under REQUEST_WRITE_EXTERNAL_MEMORY reopens the camera and
     * a grant under REQUEST_WRITE_EXTERNAL_MEMORY_2 reopens the gallery picker. SELECT_CAMERA also
     * serves as a permission code when read permission is asked for after a photo.
     */
    private int REQUEST_WRITE_EXTERNAL_MEMORY_2 = 19;
    private int REQUEST_WRITE_EXTERNAL_MEMORY = 9;
    /**
     * Label arrays loaded from resources, where element 0 of each is prompt text.
     * strPaymentMode[0] is treated as "no mode chosen", and strEmployee[0] with strVendor[0] form
     * the both-filled toast. The whole employee or vendor array becomes the dropdown when no real
     * entries exist.
     */
    private String[] strAccount, strTerm, strPaymentMode, strAccountType;
    private String[] strEmployee, strVendor;
    private ProgressBar progressBar;
    private ImageView imgView;
    /**
     * picturePath holds the file path of the receipt image on screen. imagebase64format is the
     * encoded signature or receipt sent as GL_Document_Content with every payment. Whichever of
     * the two was produced last is kept, and it goes back to null after a completed payment.
     */
    private String picturePath = "", imagebase64format = null;
    private Button btnSignature, btnReceipt;
    /**
     * Account type maps parsed from the cached JSON. accountTypeIndex points into this list, so
     * its order must match the labels given to spnAccountType.
     */
    private ArrayList<HashMap<String, String>> listOfAccounts = new ArrayList<>();
    /**
     * Unpaid bills for the current search. Each row's view tag is its position here, and
     * selectedMaps holds the same map objects. Values written into these maps, such as Payee_Name,
     * are therefore what sendData reads.
     */
    private ArrayList<HashMap<String, String>> listOfExpense = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * The list the employee dropdown currently shows, aligned by index with the labels in
     * listEmployee. getExpense relies on that alignment to turn a typed name back into a teacher
     * or staff id.
     */
    private ArrayList<HashMap<String, String>> listofEmployee = new ArrayList<>();
    /**
     * Source for branch narrowing: setEmployeeBranch filters this list and leaves it unchanged.
     */
    private ArrayList<HashMap<String, String>> masterListofEmployee = new ArrayList<>();
    /**
     * Vendor maps aligned by index with listVendors. After setVendorSpinner runs, both lists start
     * with the "New Vendor" entry whose id is "0".
     */
    private List<HashMap<String, String>> listofVendors = new ArrayList<>();
    /**
     * Bank accounts from the cache with a placeholder map at index 0, aligned by index with the
     * labels shown in spnAccount.
     */
    private List<HashMap<String, String>> listOfBankAccounts = new ArrayList<>();
    /**
     * Copies of the shared branch maps and names. listBranch.indexOf(name) is used as an index
     * into listOfBranch, so both must keep the same order.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(
            SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private List<String> listEmployee = new ArrayList<>();
    private List<String> listVendors = new ArrayList<>();
    /**
     * selectedMap is the bill from the last toggle tap. selectedMaps holds the checked bills in
     * tap order, and its size decides whether the form edits one bill or locks the fields for a
     * batch.
     */
    private HashMap<String, String> selectedMap = new HashMap<>();
    private ArrayList<HashMap<String, String>> selectedMaps = new ArrayList<>();
    private ContentValues values = new ContentValues();
    private AutoCompleteTextView spnAccountType, spnSchoolTerm, spnAccount,
            spnModeOfPayment, spBranch, spEmployee, spVendor;
    private LinearLayout llayout;
    private EditText etStartDate, etEndDate, etComment, etAmount, etDateOfPayment,
            etChequeNumber, etPayee;
    private UserPreference pref;
    /**
     * Bank account id sent as School_Bank_Account_Identifier. It keeps this blank value unless a
     * cash account is found at load or an entry after the placeholder is picked.
     */
    private String bankId = " ";
    private int cashAccountIndex = 0;
    /**
     * -1 means no account type is chosen. accountIndex 0 is the placeholder row of the bank list,
     * and cashAccountIndex records where the preselected cash account sits.
     */
    private int accountTypeIndex = -1;
    private int schoolTermIndex = 0;
    private int accountIndex = 0;
    private ImageView imgAccountType, imgSchoolTerm, imgAccount,
            imgModeOfPayment;
    private RelativeLayout relBranch;

    /**
     * Reads the payment modes before initUI, which hands them to the mode dropdown. Then it resets
     * the shared signature state in Constant so that no bitmap from an earlier screen is shown or
     * sent. initUI must run before the loaders below, because each loader writes into views that
     * initUI looks up.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.payexpense, container, false);
        setTitle(getString(R.string.pay_expense));
        pref = new UserPreference(getActivity());
        strPaymentMode = getResources().getStringArray(
                R.array.selectmodeofpaymentpayexpense);
        // Constant holds the signature flag and bitmap across screens; both start cleared here and
        // are set again by the signature dialog.
        Constant.setSignature(false);
        Constant.setBitmapImage(null);
        initUI(rootView);

        // Branch, term, account type and bank account come from local data and finish in these
        // calls. getVendor starts a network request whose result fills the vendor dropdown later.
        setBranch();
        getTerm();
        getAccountType();
        getBankAccount();
        getEmployee();
        getVendor();
        return rootView;
    }

    /**
     * Binds the views, wires the dropdowns and date icons, and installs the submit and pay
     * handlers. spnAccount, spnAccountType and spnSchoolTerm get their lists later from the
     * loaders, not here.
     */
    private void initUI(View view) {
        imgView = view.findViewById(R.id.imgview);
        btnSignature = view.findViewById(R.id.btnsignature);
        btnReceipt = view.findViewById(R.id.btnreceipt);
        spnAccountType = view.findViewById(R.id.spaccounttype);
        spnSchoolTerm = view.findViewById(R.id.spschoolterm);
        spnAccount = view.findViewById(R.id.spaccount);
        spnModeOfPayment = view.findViewById(R.id.spmodeofpayment);
        spBranch = view.findViewById(R.id.spbranch);
        spEmployee = view.findViewById(R.id.spemployee);
        spVendor = view.findViewById(R.id.spvendor);
        relBranch = view.findViewById(R.id.relbranch);

        imgAccountType = view.findViewById(R.id.imgaccounttype);
        imgSchoolTerm = view.findViewById(R.id.imgschoolterm);
        imgAccount = view.findViewById(R.id.imgaccount);
        imgModeOfPayment = view.findViewById(R.id.imgmodeofpayment);
        ImageView imgEmployee = view.findViewById(R.id.imgemployee);
        ImageView imgVendor = view.findViewById(R.id.imgvendor);
        ImageView imgBranch = view.findViewById(R.id.imgbranch);

        setDropdownFilter2(spnModeOfPayment, imgModeOfPayment, strPaymentMode);
        // listEmployee and listVendors are still empty at this point. setEmployeeSpinner and
        // setVendorSpinner give those dropdowns new adapters once the lists are filled.
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spEmployee, imgEmployee, listEmployee);
        setDropdownFilter(spVendor, imgVendor, listVendors);

        etStartDate = view.findViewById(R.id.etstart_date);
        etEndDate = view.findViewById(R.id.etend_date);
        etAmount = view.findViewById(R.id.etamount);
        etComment = view.findViewById(R.id.etcomment);
        etDateOfPayment = view.findViewById(R.id.etdateofpayment);
        etChequeNumber = view.findViewById(R.id.etcheque);
        etPayee = view.findViewById(R.id.etpayee);

        progressBar = view.findViewById(R.id.pbar);
        llayout = view.findViewById(R.id.layoutforitems);

        strAccountType = getResources().getStringArray(R.array.selectaccounttype);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strAccount = getResources().getStringArray(R.array.bankaccount);
        strEmployee = getResources().getStringArray(R.array.selectemployee);
        strVendor = getResources().getStringArray(R.array.vendor);

        btnSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignatureDialog();
            }
        });
        btnReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectImage();
            }
        });

        // Shows the cheque number field only when the chosen mode's text contains "Cheque",
        // matched case-sensitively. Hiding the field also empties it, because sendData sends the
        // field's text with every payment whatever the mode.
        spnModeOfPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (spnModeOfPayment.getText().toString().contains("Cheque")) {
                    etChequeNumber.setVisibility(View.VISIBLE);
                } else {
                    etChequeNumber.setText("");
                    etChequeNumber.setVisibility(View.GONE);
                }
            }
        });
        // All three date icons share mShowDatePicker, which tells them apart by view id.
        ImageView imgDate = view.findViewById(R.id.imgdate);
        imgDate.setOnClickListener(mShowDatePicker);

        ImageView imgStartDate = view.findViewById(R.id.imgstartdate);
        imgStartDate.setOnClickListener(mShowDatePicker);

        ImageView imgEndDate = view.findViewById(R.id.imgenddate);
        imgEndDate.setOnClickListener(mShowDatePicker);

        // Without the date picker permission, the payment date is locked to today's date. The
        // reset after a payment restores this same value.
        if (!pref.getPERMISSION_PAYBILLDATEPICKER()) {
            imgDate.setEnabled(false);
            etDateOfPayment.setEnabled(false);
            etDateOfPayment.setText(Utils.getCurrentDateUI());
        }

        // Searches for unpaid bills. The list and its rows are cleared before any check, so a
        // failed check leaves the screen empty, while selectedMaps is cleared only once getExpense
        // runs. The checks stop at the first failure, in this order: employee and vendor both
        // filled, empty start or end date, then each date's format.
        view.findViewById(R.id.btnsubmit).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listOfExpense.clear();
                        llayout.removeAllViews();
                        String startDate = etStartDate.getText().toString();
                        String endDate = etEndDate.getText().toString();
                        String emplyoee = spEmployee.getText().toString().trim();
                        String vendors = spVendor.getText().toString().trim();
                        // A search can filter by an employee or by a vendor, not both. Any
                        // employee text plus any vendor text shows strEmployee[0], the word for
                        // "or", and strVendor[0], and nothing is fetched.
                        if (emplyoee.length() > 0 && vendors.length() > 0) {
                            Utils.showToast(getActivity(), strEmployee[0]
                                    + " " + getString(R.string.or) + " " + strVendor[0]);
                        } else if (startDate.length() == 0) {
                            Utils.showToast(
                                    getActivity(),
                                    getString(R.string.enter) + " "
                                            + getString(R.string.start_date));
                        } else if (endDate.length() == 0) {
                            Utils.showToast(
                                    getActivity(),
                                    getString(R.string.enter) + " "
                                            + getString(R.string.end_date));
                        } else if (!Utils.chkUIDateIsValid(startDate)) {
                            // Only the format is checked here, by Utils. Whether the start date
                            // falls after the end date is checked later in getExpense.
                            Utils.showToast(getActivity(),
                                    getString(R.string.datevaliderror));
                        } else if (!Utils.chkUIDateIsValid(endDate)) {
                            Utils.showToast(
                                    getActivity(),
                                    getString(R.string.datevaliderror));
                        } else {
                            getExpense();
                        }
                    }
                });


        // Validates the payment form for the checked bills and calls sendData, which posts one
        // payment per bill.
        view.findViewById(R.id.btnpay).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String amount = etAmount.getText().toString().trim();
                        String payee = etPayee.getText().toString().trim();
                        String comment = etComment.getText().toString().trim();
                        String date = etDateOfPayment.getText().toString().trim();
                        // The checks run in order, and the first one that fails shows its message
                        // and stops. The empty checks come before Double.valueOf so it never sees
                        // an empty string. Payee and comment are asked for only with one bill;
                        // with several they are locked empty and each bill sends its own.
                        if (selectedMaps == null || selectedMaps.size() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.select_bill));
                        } else if (amount.length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.bill_less_zero));
                            etAmount.requestFocus();
                        } else if (spnModeOfPayment.getText().toString()
                                .equalsIgnoreCase(strPaymentMode[0])
                                || spnModeOfPayment.getText().toString().length() <= 0) {
                            Utils.showToast(getActivity(), strPaymentMode[0]);
                            spnModeOfPayment.requestFocus();
                        } else if (selectedMaps.size() == 1 && payee.length() == 0) {
                            Utils.showToast(
                                    getActivity(),
                                    getString(R.string.enter) + " "
                                            + getString(R.string.payee));
                            etPayee.requestFocus();
                        } else if (selectedMaps.size() == 1 && comment.length() == 0) {
                            Utils.showToast(
                                    getActivity(),
                                    getString(R.string.enter) + " "
                                            + getString(R.string.comments));
                            etComment.requestFocus();
                        } else if (date.length() == 0) {
                            Utils.showToast(getActivity(),
                                    getString(R.string.select_paymentdate));
                            etDateOfPayment.requestFocus();
                        } else if (Double.valueOf(amount) <= 0) {
                            Utils.showAlert(getActivity(), "Amount",
                                    getString(R.string.bill_less_zero));
                        } else if (selectedMaps.size() == 1 && Double.valueOf(amount) > Double.valueOf(selectedMaps.get(0).get("Amount"))) {
                            Utils.showAlert(getActivity(), "Amount",
                                    getString(R.string.higheramount));
                        } else if (etChequeNumber.getVisibility() == View.VISIBLE && etChequeNumber.getText().toString().trim().length() == 0) {
                            Utils.showToast(
                                    getActivity(),
                                    getString(R.string.enter) + " "
                                            + getString(R.string.cheque_number));
                        } else {
                            sendData();
                        }


                    }
                });
    }

    /**
     * Draws one row per bill in listOfExpense and tags each row with its index. Tapping a row's
     * toggle adds that bill to selectedMaps or removes it, and refreshes the amount, payee and
     * comment fields. Tapping elsewhere on the row opens the bill's details dialog.
     */
    private void setExpense() {
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < listOfExpense.size(); i++) {
            final View view = inflater.inflate(R.layout.rowpaybill, llayout, false);
            view.setTag(i);
            HashMap<String, String> data = listOfExpense.get(i);
            TextView tvDate = (TextView) view.findViewById(R.id.tvduedate);
            TextView tvAmount = (TextView) view.findViewById(R.id.tvamount);
            TextView tvComment = (TextView) view.findViewById(R.id.tvcomment);
            final ToggleButton tbSelect = (ToggleButton) view.findViewById(R.id.btnselect);

            // The payee label takes the first non-empty party in the order vendor, teacher, staff.
            // If all three are empty, the text stays as the layout left it, and that text is still
            // copied into Payee_Name below.
            if (getText(data.get("School_Vendor_Identifier")).trim().length() > 0) {
                tvDate.setText(data.get("Vendor_Name"));
            } else if (getText(data.get("Teacher_Identifier")).trim().length() > 0) {
                tvDate.setText(data.get("Teacher_First_Name") + " " + data.get("Teacher_Last_Name"));
            } else if (getText(data.get("Staff_Identifier")).trim().length() > 0) {
                tvDate.setText(data.get("Staff_First_Name") + " " + data.get("Staff_Last_Name"));
            }
            // Stores the label in the bill's own map. sendData uses it as Payer_Payee when several
            // bills are paid, and a single-bill toggle copies it into etPayee.
            data.put("Payee_Name", tvDate.getText().toString());

            // A voucher that is not approved freezes the toggle and shows the status as its text,
            // so the bill cannot be selected. An empty status leaves the toggle usable.
            if (getText(data.get("Voucher_Status")).trim().length() > 0) {
                if (!data.get("Voucher_Status").equalsIgnoreCase("approved")) {
                    tbSelect.setTextOff(data.get("Voucher_Status"));
                    tbSelect.setTextOn(data.get("Voucher_Status"));
                    tbSelect.setEnabled(false);
                }
            }

            // Shows Amount, the balance to pay, rather than Original_Amount; the details dialog
            // shows both.
            tvAmount.setText(data.get("Currency_Short_Symbol") + " " + data.get("Amount"));
            tvComment.setText(getText(data.get("Transaction_Description")));

            //noinspection ConstantConditions
            if (data.get("isActive").equals("true")) {
                // getExpense stores "false" in isActive for every bill it keeps, so fetched rows
                // start unchecked. When the value is "true", the row starts checked and the bill
                // picks which button is enabled: the signature button when there is no vendor
                // name, the receipt button when there is one.
                tbSelect.setChecked(true);
                //noinspection ConstantConditions
                String str = listOfExpense.get(i).get("Vendor_Name");
                if (str == null || str == "") {
                    btnSignature.setEnabled(true);
                    btnReceipt.setEnabled(false);
                } else {
                    btnReceipt.setEnabled(true);
                    btnSignature.setEnabled(false);
                }
            } else {
                tbSelect.setChecked(false);
            }
            // A ToggleButton flips its state before calling the click listener, so isChecked
            // inside reports the new state.
            tbSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectedMap always points at the row tapped most recently, checked or not.
                    selectedMap = null;
                    // The index comes from the row's tag, because the loop variable i is not final
                    // and cannot be captured.
                    int pos = (Integer) view.getTag();
                    selectedMap = listOfExpense.get(pos);
                    // Unchecking removes the first selected bill with the same
                    // General_Ledger_Identifier. getExpense keeps those ids unique within a
                    // search, so at most one entry matches.
                    if (!tbSelect.isChecked()) {
                        for (int l = 0; l < selectedMaps.size(); l++) {
                            if (selectedMaps.get(l)
                                    .get("General_Ledger_Identifier")
                                    .equalsIgnoreCase(
                                            selectedMap
                                                    .get("General_Ledger_Identifier"))) {
                                selectedMaps.remove(l);
                                break;
                            }
                        }
                        if (selectedMaps.size() == 0) {
                            etComment.setText("");
                        }
                    } else {
                        // Checking appends the shared map object, not a copy.
                        selectedMaps.add(listOfExpense.get(pos));

                    }

                    // With two or more bills, amount, payee and comment are locked and payee and
                    // comment are emptied, since each bill then sends its own values. Dropping
                    // back to one bill unlocks them and fills payee and comment from that bill.
                    // With none left, the fields are only unlocked.
                    if (selectedMaps.size() > 1) {
                        etAmount.setEnabled(false);
                        etComment.setEnabled(false);
                        etPayee.setEnabled(false);
                        etComment.setText("");
                        etPayee.setText("");
                    } else {
                        etAmount.setEnabled(true);
                        etComment.setEnabled(true);
                        etPayee.setEnabled(true);
                        if (selectedMaps.size() > 0) {
                            etComment.setText(selectedMaps.get(0).get("Transaction_Description"));
                            etPayee.setText(selectedMaps.get(0).get("Payee_Name"));
                        }
                    }

                    // The amount field is recomputed from the selected bills on every tap,
                    // overwriting any edit. Bills of "100" and "50.5" give 150.5, shown as
                    // "150.5". A single bill of "100" shows "100.0", since String.valueOf formats
                    // a double. With nothing selected it shows "0.0".
                    double am = 0;
                    for (HashMap<String, String> map : selectedMaps) {
                        am += Double.parseDouble(convertNullToZerp(map.get("Amount")));
                    }
                    etAmount.setText(String.valueOf(am));
                }
            });
            view.setTag(i);
            // Opens the details dialog for this bill. The map it builds uses the dialog's keys:
            // amount comes from Original_Amount, Item_Balance from Amount and Status from
            // Bill_Status. Payment_Mode and Account_Name are left blank.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) view.getTag();
                    HashMap<String, String> map = new HashMap<>();
                    // The name follows the same vendor, teacher, staff order used for the row
                    // label.
                    if (getText(listOfExpense.get(pos).get("School_Vendor_Identifier")).trim().length() > 0) {
                        Log.w("vendor", "here");
                        map.put("name", listOfExpense.get(pos).get("Vendor_Name"));
                    } else if (getText(listOfExpense.get(pos).get("Teacher_Identifier")).trim().length() > 0) {
                        Log.w("teacher", "here");
                        map.put("name", listOfExpense.get(pos).get("Teacher_First_Name") + " " + listOfExpense.get(pos).get("Teacher_Last_Name"));
                    } else if (getText(listOfExpense.get(pos).get("Staff_Identifier")).trim().length() > 0) {
                        Log.w("staff", "here");
                        map.put("name", listOfExpense.get(pos).get("Staff_First_Name") + " " + listOfExpense.get(pos).get("Staff_Last_Name"));
                    }

                    map.put("Id", listOfExpense.get(pos).get("General_Ledger_Identifier"));
                    map.put("amount", listOfExpense.get(pos).get("Currency_Short_Symbol") + " " + listOfExpense.get(pos).get("Original_Amount"));
                    map.put("Payer_Payee", listOfExpense.get(pos).get("Payer_Payee"));
                    map.put("Trasaction_Type", listOfExpense.get(pos).get("Trasaction_Type"));
                    map.put("Transaction_Description", listOfExpense.get(pos).get("Transaction_Description"));
                    map.put("Created_Datetime", listOfExpense.get(pos).get("Created_Datetime"));
                    map.put("Status", listOfExpense.get(pos).get("Bill_Status"));
                    map.put("Created_By", listOfExpense.get(pos).get("Created_By"));
                    map.put("Payment_Mode", "");
                    map.put("Account_Name", "");
                    map.put("Item_Balance", listOfExpense.get(pos).get("Currency_Short_Symbol") + " " + listOfExpense.get(pos).get("Amount"));

                    // The host activity must be MainActivity, or these casts fail. Any dialog
                    // already tagged "dialog" is removed in the same transaction, so only one is
                    // shown.
                    FragmentTransaction ft = ((MainActivity) getActivity())
                            .getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((MainActivity) getActivity())
                            .getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    DialogFragment dig = SchoolExpenseDetailsDialog
                            .newInstance();
                    // The map reaches the dialog through a static field, which is set before show.
                    // Target request code 8 is the code that onActivityResult answers by fetching
                    // the bills again.
                    SchoolExpenseDetailsDialog.hashMap = map;
                    dig.setTargetFragment(PayExpense.this, 8);
                    dig.show(ft, "dialog");
                }
            });

            llayout.addView(view);

        }
    }

    /**
     * Parses the cached account types. Any JSON error, including a missing key in one entry, skips
     * setAccountType, so the dropdown gets no list and the raw cache text is shown through
     * displayMessage. Entries parsed before the bad one stay in listOfAccounts.
     */
    private void getAccountType() {
        listOfAccounts.clear();
        try {
            listOfAccounts.clear();
            JSONArray jsonArray = new JSONArray(pref.getAccountTypeCache());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> hashmap = new HashMap<>();
                    JSONObject response = jsonArray.getJSONObject(i);
                    hashmap.put("GL_Account_Type_Identifier", response.getString("GL_Account_Type_Identifier"));
                    hashmap.put("GL_Account_Type_Parent_Identifier", response.getString("GL_Account_Type_Parent_Identifier"));
                    hashmap.put("GL_Account_Name", response.getString("GL_Account_Name"));
                    hashmap.put("GL_Account_Description", response.getString("GL_Account_Description"));
                    listOfAccounts.add(hashmap);
                }
            }
            setAccountType();

        } catch (Exception e) {
            e.printStackTrace();
            displayMessage(pref.getAccountTypeCache());
        }
    }

    /**
     * Parses the cached bank accounts, puts a placeholder first and labels each entry through
     * accountLabel. It then preselects the first label that contains "cash" in any case. A parse
     * error leaves the dropdown without a list and bankId unchanged.
     */
    private void getBankAccount() {

        listOfBankAccounts.clear();
        try {
            JSONArray jsonArray = new JSONArray(pref.getBankAccountCache());
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> hashmap = new HashMap<>();
                JSONObject response = jsonArray.getJSONObject(i);
                hashmap.put("School_Bank_Account_Identifier", response.getString("School_Bank_Account_Identifier"));
                hashmap.put("Bank_Account_Name", response.getString("Bank_Account_Name"));
                hashmap.put("Bank_Name", response.getString("Bank_Name"));
                listOfBankAccounts.add(hashmap);
            }

            HashMap<String, String> map = new HashMap<>();
            // The placeholder has no School_Bank_Account_Identifier, which is why the click
            // handler reads an id only for indexes above 0.
            map.put("Bank_Account_Name", getString(R.string.select_account));
            map.put("Bank_Name", "Name");
            listOfBankAccounts.add(0, map);

            final List<String> list = new ArrayList<>();
            for (int i = 0; i < listOfBankAccounts.size(); i++) {
                map = listOfBankAccounts.get(i);
                // accountLabel receives the labels built so far along with the current map.
                list.add(accountLabel(list, map));
            }

            final List<String> listCopy = new ArrayList<>(list);
            // Preselect the first cash account
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).toLowerCase().contains("cash")) {
                    spnAccount.setText(list.get(i));
                    accountIndex = i;
                    cashAccountIndex = i;
                    bankId = listOfBankAccounts.get(accountIndex).get("School_Bank_Account_Identifier");
                    break;
                }
            }
            setDropdownFilter(spnAccount, imgAccount, list);
            spnAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View v, int position, long id) {

                    // Looks up the chosen text in the snapshot. With labels [placeholder, "Cash",
                    // "Main"], picking "Main" gives index 2, so bankId becomes the id in the third
                    // map. Picking the placeholder, or text that matches no label, leaves bankId
                    // at its previous value.
                    accountIndex = listCopy.indexOf(spnAccount.getText().toString());
                    if (accountIndex > 0) {
                        bankId = listOfBankAccounts.get(accountIndex).get("School_Bank_Account_Identifier");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the account type dropdown with the GL_Account_Name values in listOfAccounts order.
     * Picking one stores its position. Text that matches no name stores -1, which getExpense
     * treats as no account type filter.
     */
    private void setAccountType() {

        List<String> list = new ArrayList<>();
        for (HashMap<String, String> map : listOfAccounts) {
            list.add(map.get("GL_Account_Name"));
        }
        final List<String> listCopy = new ArrayList<>(list);
        setDropdownFilter(spnAccountType, imgAccountType, list);
        spnAccountType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View v, int position, long id) {
                accountTypeIndex = listCopy.indexOf(spnAccountType.getText().toString());
            }
        });

    }

    /**
     * Runs only when the user has branches, and a lone branch is typed in for the user. Both
     * listeners are attached after that, so the preset name does not narrow the employee list;
     * picking a branch does.
     */
    private void setBranch() {
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {
                spBranch.setAdapter(spinnerAdap2(listBranch));
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }
                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Picking a name found in listBranch narrows the employees to that
                        // branch's Branch_Identifier.
                        String branchName = spBranch.getText().toString();
                        if (listBranch.contains(branchName)) {
                            setEmployeeBranch(listOfBranch.get(listBranch.indexOf(branchName))
                                    .get("Branch_Identifier"));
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
                        // Emptying the branch text brings back the full employee list.
                        // listofEmployee gets a new list here, so later narrowing clears this copy
                        // and not Employee.listofEmployee.
                        if (s.toString().trim().length() == 0) {
                            listofEmployee = new ArrayList<>(
                                    Employee.listofEmployee);
                            listEmployee.clear();
                            for (HashMap<String, String> hashMap : listofEmployee) {
                                listEmployee.add(hashMap.get("Frist_Name") + " " + hashMap.get("Last_Name"));
                            }
                            spEmployee.setAdapter(spinnerAdap2(listEmployee));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the employee dropdown from the members of masterListofEmployee whose
     * Branch_Identifier equals id, ignoring case. Both lists are cleared and refilled together so
     * labels and maps stay aligned. A branch with no members leaves an empty dropdown, and id must
     * not be null.
     */
    private void setEmployeeBranch(String id) {
        listofEmployee.clear();
        listEmployee.clear();
        for (HashMap<String, String> hashMap : masterListofEmployee) {
            if (id.equalsIgnoreCase(hashMap.get("Branch_Identifier"))) {
                listofEmployee.add(hashMap);
            }
        }

        for (HashMap<String, String> hashMap : listofEmployee) {
            listEmployee.add(hashMap.get("Frist_Name") + " " + hashMap.get("Last_Name"));
        }
        spEmployee.setAdapter(spinnerAdap2(listEmployee));
    }

    /**
     * Parses the cached terms. The dropdown and default dates are set only when at least one term
     * parsed and no error occurred. An error part way through leaves the earlier terms in the list
     * but sets no dropdown.
     */
    private void getTerm() {
        listOfSchoolTerm.clear();

        try {
            JSONArray jsonArray = new JSONArray(pref.getTermCache());

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject response = jsonArray.getJSONObject(i);

                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("School_Term_Identifier",
                        response.getString("School_Term_Identifier"));
                hashMap.put("Begin_Date", response.getString("Begin_Date"));
                hashMap.put("End_Date", response.getString("End_Date"));
                hashMap.put("Term_Name", response.getString("Term_Name"));
                hashMap.put("Note_Comment", response.getString("Note_Comment"));
                hashMap.put("Current_Term_Indicator",
                        response.getString("Current_Term_Indicator"));
                hashMap.put("Next_Term_Begin_Date",
                        response.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(hashMap);
            }

            if (listOfSchoolTerm.size() > 0) {
                setSpSchoolTerm();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preselects the term that getCurrentTermIndex picks and copies its begin and end dates into
     * the start and end fields used by the search, after conversion by Utils.getDateForAPP. Needs
     * a non-empty listOfSchoolTerm, which getTerm checks before calling.
     */
    private void setSpSchoolTerm() {

        List<String> list = new ArrayList<>();
        for (HashMap<String, String> hashMap : listOfSchoolTerm) {
            list.add(hashMap.get("Term_Name"));
        }
        final List<String> listCopy = new ArrayList<>(list);
        schoolTermIndex = getCurrentTermIndex(listOfSchoolTerm);
        spnSchoolTerm.setText(list.get(schoolTermIndex));
        String beginDate = listOfSchoolTerm.get(schoolTermIndex).get(
                "Begin_Date");
        String endDate = listOfSchoolTerm.get(schoolTermIndex).get("End_Date");
        String strStartDate = Utils.getDateForAPP(beginDate);
        String strEndDate = Utils.getDateForAPP(endDate);
        etStartDate.setText(strStartDate);
        etEndDate.setText(strEndDate);
        setDropdownFilter(spnSchoolTerm, imgSchoolTerm, list);
        spnSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View v, int position, long id) {
                schoolTermIndex = listCopy.indexOf(spnSchoolTerm.getText().toString());
                // Text matching no listed term leaves the date fields unchanged.
                if (schoolTermIndex >= 0) {

                    String beginDate = listOfSchoolTerm.get(schoolTermIndex).get(
                            "Begin_Date");
                    String endDate = listOfSchoolTerm.get(schoolTermIndex).get("End_Date");
                    String strStartDate = Utils.getDateForAPP(beginDate);
                    String strEndDate = Utils.getDateForAPP(endDate);
                    etStartDate.setText(strStartDate);
                    etEndDate.setText(strEndDate);
                }
            }
        });
    }

    /**
     * Posts one expense payment per selected bill; all requests start in this loop without waiting
     * for earlier replies. Every request shares the payment date, mode, bank account, cheque
     * number and image. Amount, description and payee come from the form for a single bill and
     * from each bill's map for several.
     */
    private void sendData() {
        try {
            for (int l = 0; l < selectedMaps.size(); l++) {


                final HashMap<String, String> map = selectedMaps.get(l);
                // The account type comes from the bill itself, not from the account type dropdown.
                String id = map.get("GL_Account_Type_Identifier");

                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("GL_Related_Identifier", map.get("General_Ledger_Identifier"));
                // The payment date is sent twice, at the top level and inside Payment_Details,
                // both converted by Utils.sendDateToApi.
                jsonObject.put("Created_Datetime", Utils.sendDateToApi(etDateOfPayment
                        .getText().toString()));
                jsonObject.put("Created_By", pref.getName());
                jsonObject.put("Updated_By", pref.getName());
                jsonObject.put("School_Identifier", pref.getSchoolId());
                jsonObject.put("Currency_Identifier", map.get("Currency_Identifier"));

                JSONObject document = new JSONObject();
                document.put("GL_Document_Type", "Expense Payment Receipt Image");
                document.put("GL_Document_Content", imagebase64format);
                document.put("User_Identifier", pref.getUserId());

                JSONObject data = new JSONObject();
                // One bill of 100 paid with 80 in the field sends the number 80.0 with the typed
                // comment and payee. Two bills of 100 and 50 send two requests whose Amount values
                // are the strings "100" and "50" taken from the maps.
                if (selectedMaps.size() == 1) {
                    data.put("Amount", Double.valueOf(etAmount.getText().toString()));
                    data.put("Transaction_Description", etComment.getText().toString());
                    data.put("Payer_Payee", etPayee.getText().toString().trim());
                } else {
                    data.put("Amount", map.get("Amount"));
                    data.put("Transaction_Description", map.get("Transaction_Description"));
                    data.put("Payer_Payee", map.get("Payee_Name"));
                }

                data.put("Trasaction_Type", "Expense Bill Payment");
                data.put("GL_Account_Type_Identifier", id);
                data.put("Currency_Identifier", map.get("Currency_Identifier"));

                data.put("School_Bank_Account_Identifier", bankId);
                data.put("Cheque_Number", etChequeNumber.getText().toString());
                data.put("Debit_Credit_Type", "Debit");
                data.put("User_Identifier", pref.getUserId());

                // Branch_Identifier is sent as a number only when the bill has one.
                // Integer.valueOf throws on non-numeric text, and the outer catch then ends the
                // loop, so bills after it are not posted.
                if (getText(map.get("Branch_Identifier")).trim().length() > 0) {
                    data.put("Branch_Identifier",
                            Integer.valueOf(map.get("Branch_Identifier")));
                }
                // The mode is sent as the text shown in the dropdown.
                data.put("Payment_Mode", spnModeOfPayment.getText().toString().trim());
                data.put("Created_Datetime", Utils.sendDateToApi(etDateOfPayment
                        .getText().toString()));

                // At most one party id is sent, chosen in the order teacher, staff, vendor.
                if (getText(map.get("Teacher_Identifier")).trim().length() > 0) {
                    data.put("Teacher_Identifier",
                            map.get("Teacher_Identifier"));
                } else if (getText(map.get("Staff_Identifier")).trim().length() > 0) {
                    data.put("Staff_Identifier",
                            map.get("Staff_Identifier"));
                } else if (getText(map.get("School_Vendor_Identifier")).trim().length() > 0) {
                    data.put("School_Vendor_Identifier",
                            map.get("School_Vendor_Identifier"));
                }

                jsonObject.put("Payment_Details", data);
                jsonObject.put("Invoice_Details", document);
                // Each payment carries an activity log entry built by userActivityLog for the
                // current user.
                JSONObject logJson = userActivityLog(pref.getUserId(), "Financial Management", "Create Expense Payment");
                jsonObject.put("Activity_Log_Data", logJson);
                // counter records this request's position. The reset runs in the callback whose
                // counter equals the last index at that moment. The reset clears selectedMaps,
                // which makes the last index -1, so it runs at most once per batch.
                final int counter = l;
                HashMap<String, String> values = new HashMap<>();
                // Posted to transaction/expense under Constant.URL, with the JSON text as the
                // body.
                values.put("url", Constant.URL + "transaction/expense");
                values.put("body", jsonObject.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, values, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String data) {
                        try {
                            // Reset the form once the last payment has been recorded
                            if (counter == selectedMaps.size() - 1) {
                                // The reply "Expense paid", in any letter case, gets a fixed
                                // success message. Any other reply text is shown through
                                // displaySuccessAlert.
                                if (data.equalsIgnoreCase("Expense paid")) {
                                    Utils.showAlert(getActivity(), "Success", "You have successfully recorded payment of an expense transaction");
                                } else {
                                    displaySuccessAlert(data);
                                }
                                etAmount.setText("");
                                etComment.setText("");
                                etPayee.setText("");
                                // With the date picker permission the date is emptied for a fresh
                                // pick; without it, the date goes back to today.
                                etDateOfPayment.setText(pref.getPERMISSION_PAYBILLDATEPICKER() ? "" : Utils.getCurrentDateUI());
                                imagebase64format = null;
                                picturePath = "";
                                spnModeOfPayment.setText("");
                                spnAccount.setText("");
                                spnSchoolTerm.setText("");
                                spnAccountType.setText("");
                                accountIndex = 0;
                                accountTypeIndex = -1;
                                schoolTermIndex = 0;
                                selectedMaps.clear();
                                imgView.setImageBitmap(null);
                                Constant.setBitmapImage(null);
                                // The account type text and accountTypeIndex were cleared above,
                                // so this search has no account type filter. The branch, employee,
                                // vendor and date fields keep their values.
                                getExpense();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            displayErrorAlert(data);
                        }
                    }

                    @Override
                    public void onFailed(String data) {
                        // Each failed request shows its own error. The other requests that were
                        // already started still run.
                        displayErrorAlert(data);
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The dates are parsed as dd/MM/yyyy. If the start date is after the end date, a toast is
     * shown and no request is made. A failure before the request hides the progress bar and
     * shows the error message.
     */
    private void getExpense() {
        // Clears the rows, the selection and the amount before parsing the dates, so a date error
        // also leaves an empty list.
        llayout.removeAllViews();
        listOfExpense.clear();
        selectedMaps.clear();
        etAmount.setText("");
        String startDate = etStartDate.getText().toString();
        String endDate = etEndDate.getText().toString();
        String employee = spEmployee.getText().toString().trim();
        String vendor = spVendor.getText().toString().trim();
        SimpleDateFormat sdf = new SimpleDateFormat(
                "dd/MM/yyyy");
        try {
            // Empty or unparsable text makes parse throw, which ends in the catch below.
            // SimpleDateFormat is lenient by default, so an out-of-range day rolls over into a
            // later date instead of failing here.
            Date dobsdate = sdf.parse(startDate);
            Date doberdate = sdf.parse(endDate);

            // Equal dates pass; only a start date after the end date is refused.
            if (dobsdate.compareTo(doberdate) > 0) {
                Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
            } else {
                progressBar.setVisibility(View.VISIBLE);
                // -1 means no account type is chosen, and no account type filter is sent.
                int accountTypeId = accountTypeIndex >= 0 ? Integer.parseInt(listOfAccounts.get(accountTypeIndex).get("GL_Account_Type_Identifier")) : 0;
                String url = Constant.URL + "school/unpaid_expense_bills?school_id="
                        + pref.getSchoolId();
                // Branch filter: the picked branch if its name is listed. Otherwise, for a user
                // without access to all branches, that user's own branch from SchoolBranch.
                // Otherwise no branch filter.
                if (listBranch.contains(spBranch.getText().toString())) {
                    url += "&branch_identifiers=" + listOfBranch.get(listBranch.indexOf(spBranch.getText().toString()))
                            .get("Branch_Identifier");
                } else if (!SchoolBranch.hasAllBranches) {
                    url += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
                }
                if (accountTypeIndex >= 0) {
                    url += "&account_type_id=" + accountTypeId;
                }
                // The employee filter wins over the vendor filter, though submit already refuses
                // both together. For an employee, the teacher id is used if present, else the
                // staff id. The "New Vendor" entry maps to id 0, so picking it sends vendor_id=0.
                if (listEmployee.contains(employee)) {
                    if (getText(listofEmployee.get(listEmployee.indexOf(employee)).get("Teacher_Identifier")).length() > 0) {
                        url += "&teacher_id=" + Integer.parseInt(listofEmployee.get(listEmployee.indexOf(employee)).get("Teacher_Identifier"));
                    } else if (getText(listofEmployee.get(listEmployee.indexOf(employee)).get("Staff_Identifier")).length() > 0) {
                        url += "&staff_id=" + Integer.parseInt(listofEmployee.get(listEmployee.indexOf(employee)).get("Staff_Identifier"));
                    }
                } else if (listVendors.contains(vendor)) {
                    url += "&vendor_id=" + Integer.parseInt(listofVendors.get(listVendors.indexOf(vendor)).get("School_Vendor_Identifier"));
                }

                // The dates are converted from the dd/MM/yyyy screen form by
                // Utils.getFormatDateAPI.
                url += "&start_date=" + Utils.getFormatDateAPI(startDate) + "&end_date=" + Utils.getFormatDateAPI(endDate);

                Map<String, String> param = new HashMap<>();
                param.put("url", url);
                // On success, each entry with a non-empty Bill_Status other than "Paid" becomes a
                // map, skipping any General_Ledger_Identifier already kept. An empty reply and a
                // reply with nothing kept both show fail_record. If a required key is missing from
                // an entry, parsing throws, and the catch keeps the bills parsed so far but never
                // draws them.
                new ParseController(getActivity(), ParseController.HttpMethod.GET, param, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String data) {
                        try {
                            listOfExpense.clear();
                            progressBar.setVisibility(View.GONE);
                            JSONArray jsonArray = new JSONArray(data);

                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject response = jsonArray
                                            .getJSONObject(i);

                                    HashMap<String, String> map = new HashMap<>();
                                    if (getText(
                                            response.getString("Bill_Status"))
                                            .trim().length() > 0) {
                                        if (!response.getString("Bill_Status")
                                                .equalsIgnoreCase("Paid")) {
                                            // Fields read with getString are required and throw
                                            // when absent. Fields read with optString become an
                                            // empty string when absent.
                                            map.put("General_Ledger_Identifier",
                                                    response.getString("General_Ledger_Identifier"));
                                            map.put("Trasaction_Type",
                                                    response.getString("Trasaction_Type"));
                                            map.put("Transaction_Description",
                                                    response.getString("Transaction_Description"));
                                            map.put("Currency_Short_Symbol",
                                                    response.getString("Currency_Short_Symbol"));
                                            map.put("School_Identifier",
                                                    response.getString("School_Identifier"));
                                            map.put("Payer_Payee",
                                                    response.getString("Payer_Payee"));
                                            map.put("Branch_Identifier",
                                                    response.getString("Branch_Identifier"));
                                            map.put("Created_By",
                                                    response.getString("Created_By"));
                                            map.put("Bill_Status",
                                                    response.getString("Bill_Status"));
                                            map.put("Original_Amount",
                                                    response.getString("Original_Amount"));
                                            map.put("Amount",
                                                    response.getString("Amount"));
                                            map.put("GL_Account_Type_Identifier",
                                                    response.getString("GL_Account_Type_Identifier"));
                                            map.put("GL_Account_Name",
                                                    response.optString("GL_Account_Name"));
                                            map.put("School_Vendor_Identifier",
                                                    response.getString("School_Vendor_Identifier"));
                                            map.put("Teacher_Identifier",
                                                    response.optString("Teacher_Identifier"));
                                            map.put("Staff_Identifier",
                                                    response.optString("Staff_Identifier"));
                                            map.put("Created_Datetime", response.getString("Created_Datetime"));
                                            map.put("Vendor_Name", response.optString("Vendor_Name"));
                                            map.put("Teacher_First_Name", response.optString("Teacher_First_Name"));
                                            map.put("Teacher_Last_Name", response.optString("Teacher_Last_Name"));
                                            map.put("Staff_Last_Name", response.optString("Staff_Last_Name"));
                                            map.put("Staff_First_Name", response.optString("Staff_First_Name"));
                                            map.put("Currency_Identifier", response.optString("Currency_Identifier"));
                                            map.put("Voucher_Status", response.getString("Voucher_Status"));
                                            // Every kept bill starts unselected.
                                            map.put("isActive", "false");

                                            if (!Utils.isFound(response
                                                            .getString("General_Ledger_Identifier"),
                                                    listOfExpense,
                                                    "General_Ledger_Identifier")) {
                                                listOfExpense.add(map);
                                            }

                                        }
                                    }
                                }
                            } else {
                                Utils.showToast(
                                        getActivity(),
                                        getString(R.string.fail_record));
                            }
                            if (listOfExpense.size() > 0) {
                                setExpense();
                            } else if (jsonArray.length() > 0) {
                                Utils.showToast(
                                        getActivity(),
                                        getString(R.string.fail_record));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String data) {
                        // The progress bar is hidden on failure too, and the search fields keep
                        // their values.
                        Utils.showToast(getActivity(), data);
                        progressBar.setVisibility(View.GONE);

                    }
                });

            }

        } catch (Exception e) {
            // Reached on an unparsable date, or when the url cannot be built, for example when
            // Integer.parseInt gets a non-numeric id.
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            Utils.showToast(getActivity(), getString(R.string.error_message));
        }
    }

    /**
     * Narrowing by branch draws from Employee.filterBranch(listOfBranch), while the dropdown
     * starts with the full Employee.listofEmployee.
     */
    private void getEmployee() {
        masterListofEmployee = new ArrayList<>(Employee.filterBranch(listOfBranch));
        listofEmployee = new ArrayList<>(Employee.listofEmployee);
        setEmployeeSpinner();
    }

    /**
     * Loads the school's vendors from the server. Success replaces both vendor lists and rebuilds
     * the dropdown. A parse error leaves the lists partly filled with no new dropdown, and a
     * failed request only shows its message.
     */
    private void getVendor() {
        Map<String, String> param = new HashMap<>();
        param.put("url", Constant.URL + "school/vendors?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    listVendors.clear();
                    listofVendors.clear();
                    JSONArray jsonArray = new JSONArray(data);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject response = jsonArray.getJSONObject(i);

                            HashMap<String, String> map = new HashMap<>();
                            map.put("School_Vendor_Identifier",
                                    response.getString("School_Vendor_Identifier"));
                            map.put("Vendor_Name",
                                    response.getString("Vendor_Name"));
                            map.put("Vendor_Mobile_Number",
                                    response.getString("Vendor_Mobile_Number"));
                            map.put("Vendor_Email_Address",
                                    response.getString("Vendor_Email_Address"));
                            listofVendors.add(map);
                        }
                    }

                    setVendorSpinner();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailed(String data) {
                Utils.showToast(getActivity(), data);
            }
        });
    }

    /**
     * With no employees, the dropdown shows the strEmployee resource labels, which match no map,
     * so getExpense applies no employee filter. Otherwise each label is the first and last name
     * joined by a space; a missing key appears as "null" in the label.
     */
    private void setEmployeeSpinner() {
        listEmployee.clear();
        if (listofEmployee == null || listofEmployee.size() == 0) {
            spEmployee.setAdapter(spinnerAdap(strEmployee));
        } else {
            for (HashMap<String, String> map : listofEmployee) {
                listEmployee.add(map.get("Frist_Name") + " " + map.get("Last_Name"));
            }
            spEmployee.setAdapter(spinnerAdap2(listEmployee));
        }

    }

    /**
     * Reverses the server order, then puts a "New Vendor" entry with id "0" at the front of both
     * lists so their indexes stay aligned. If vendors A, B and C arrive, the labels become "New
     * Vendor", C, B, A. The reverse works in place, so it relies on getVendor having cleared and
     * refilled listofVendors first.
     */
    private void setVendorSpinner() {
        listVendors.clear();
        if (listofVendors == null || listofVendors.size() == 0) {
            spVendor.setAdapter(spinnerAdap(strVendor));
        } else {
            Collections.reverse(listofVendors);
            for (HashMap<String, String> map : listofVendors) {
                listVendors.add(map.get("Vendor_Name"));
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("School_Vendor_Identifier", "0");
            map.put("Vendor_Name", "New Vendor");
            listofVendors.add(0, map);
            listVendors.add(0, "New Vendor");
            spVendor.setAdapter(spinnerAdap2(listVendors));

        }
    }

    /**
     * Opens a drawing dialog. Done encodes a non-null drawing into imagebase64format and stores it
     * in Constant as the current signature. Clear, or Done with nothing drawn, clears the shared
     * bitmap and the preview. Every path paints the preview background white.
     */
    private void openSignatureDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.signature_screen);
        dialog.setTitle("Signature");
        dialog.show();
        final SignatureView mSignatureView = (SignatureView) dialog
                .findViewById(R.id.signatureView);

        Button clear = (Button) dialog.findViewById(R.id.clear);

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignatureView.clearSignature();
                Constant.setSignature(false);
                Constant.setBitmapImage(null);
                imgView.setImageBitmap(Constant.getBitmapImage());// to clear
                imgView.setBackgroundColor(getResources().getColor(
                        R.color.whitecolor));

            }
        });

        Button done = (Button) dialog.findViewById(R.id.done);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bitmap bitmap = mSignatureView.getImage();
                if (bitmap != null) {
                    // Encoding happens when Done is pressed, so the base64 text matches the bitmap
                    // in the preview.
                    imagebase64format = Constant.encodeTobase64(bitmap);
                    Constant.setBitmapImage(bitmap);
                    Constant.setSignature(true);
                    imgView.setImageBitmap(Constant.getBitmapImage());
                    imgView.setBackgroundColor(getResources().getColor(
                            R.color.whitecolor));
                } else {
                    Constant.setSignature(false);
                    Constant.setBitmapImage(null);
                    imgView.setImageBitmap(Constant.getBitmapImage());
                    imgView.setBackgroundColor(getResources().getColor(
                            R.color.whitecolor));
                }
                dialog.dismiss();
            }
        });

        // The pad is cleared when Constant says no signature is held.
        if (!Constant.getSignature()) {
            mSignatureView.clearSignature();
        }

    }

    /**
     * Offers camera, gallery or cancel, matching the tapped item by its label text. The camera
     * needs write-storage permission first. If it is missing, it is requested under
     * REQUEST_WRITE_EXTERNAL_MEMORY, and the grant opens the camera. The gallery opens directly,
     * and its permission is checked when the result comes back.
     */
    private void selectImage() {
        final CharSequence[] options = {getString(R.string.takephoto),
                getString(R.string.select_gallery), getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.addphoto));
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getString(R.string.takephoto))) {
                    values.put(MediaStore.Images.Media.TITLE, "Camera_Example.jpg");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");

                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(Intent.createChooser(cameraIntent, "Select Picture"), SELECT_CAMERA);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_MEMORY);

                    }
                } else if (options[item].equals(getString(R.string.select_gallery))) {
                    Intent galleryIntent = new Intent();
                    galleryIntent.setType("image/*");
                    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(
                            Intent.createChooser(galleryIntent, "Select Picture"),
                            SELECT_GALLERY);

                } else if (options[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();

                }
            }
        });
        builder.show();

    }

    /**
     * Request codes SELECT_CAMERA and SELECT_GALLERY are the camera and gallery results, and 8 is
     * the return from the details dialog. Every other outcome without an image Uri, including a
     * cancelled pick, ends in the fail_image toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri imageUri = null;
        // The camera returns a small bitmap in the "data" extra. It is inserted into MediaStore to
        // get a content Uri for the display path below. Without read permission, that permission
        // is requested and no image is taken from this result.
        if (requestCode == SELECT_CAMERA && resultCode == Activity.RESULT_OK && data != null) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "title", null);
                imageUri = Uri.parse(path);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, SELECT_CAMERA);
            }
        } else if (requestCode == SELECT_GALLERY && resultCode == Activity.RESULT_OK && data != null) {
            // A gallery pick keeps its Uri only with write permission. Otherwise that permission
            // is requested under REQUEST_WRITE_EXTERNAL_MEMORY_2, and its grant reopens the
            // picker.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                imageUri = data.getData();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_MEMORY_2);
            }
        } else if (requestCode == 8) {
            // Code 8 is the details dialog's target code; the bill list is fetched again.
            getExpense();
        }
        if (imageUri != null) {
            // Below API 19, the file path comes from the DATA column of the Uri's media row.
            if (Build.VERSION.SDK_INT < 19) {
                try {

                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver()
                            .query(imageUri, projection, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    picturePath = cursor.getString(columnIndex);
                    ((MainActivity) getActivity()).imageLoader.displayImage(
                            "file://" + picturePath, imgView,
                            ((MainActivity) getActivity()).options,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri,
                                                             View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri,
                                                            View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri,
                                                              View view, Bitmap loadedImage) {
                                    // Once the image is on screen, the loaded bitmap becomes the
                                    // document sent with payments, and the preview background
                                    // turns transparent.
                                    imagebase64format = Constant
                                            .encodeTobase64(loadedImage);
                                    ((ImageView) view).setBackgroundColor(getResources()
                                            .getColor(R.color.transparent));

                                }

                                @Override
                                public void onLoadingCancelled(String imageUri,
                                                               View view) {

                                }
                            });

                    cursor.close();

                } catch (Exception e) {
                }
            } else {

                // From API 19, ImageUtility turns a gallery Uri into a path. A camera Uri is
                // decoded and rewritten as a JPEG at quality 90 into a file from
                // Constant.getOutputMediaFile(1), and that file's path is shown.
                if (requestCode == SELECT_GALLERY) {
                    picturePath = ImageUtility.getKitkatMediaPath(getActivity(), imageUri);
                } else if (requestCode == SELECT_CAMERA) {
                    try {
                        ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(imageUri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        Bitmap photo = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        parcelFileDescriptor.close();
                        File mediaFile = Constant.getOutputMediaFile(1);
                        picturePath = mediaFile.getPath();
                        try {
                            FileOutputStream fos = new FileOutputStream(mediaFile);
                            photo.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            if (photo != null)
                                photo.recycle();
                            fos.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                ((MainActivity) getActivity()).imageLoader.displayImage(
                        "file://" + picturePath, imgView,
                        ((MainActivity) getActivity()).options,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri,
                                                         View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri,
                                                        View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap loadedImage) {
                                // The same completion step as the pre-19 branch: the loaded bitmap
                                // is encoded into imagebase64format.
                                imagebase64format = Constant
                                        .encodeTobase64(loadedImage);
                                ((ImageView) view).setBackgroundColor(getResources()
                                        .getColor(R.color.transparent));
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri,
                                                           View view) {

                            }
                        });
            }
        } else if (requestCode != 8) {
            // Any result other than code 8 that ends without a Uri shows fail_image. This includes
            // a cancelled pick and a result that triggered a permission request.
            Utils.showToast(getActivity(), getString(R.string.fail_image));
        }

    }

    /**
     * Hands the result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A grant retries the action that needed it. The write code from the camera path and the
        // read code after a photo reopen the camera; the gallery code reopens the picker.
        if (requestCode == REQUEST_WRITE_EXTERNAL_MEMORY || requestCode == SELECT_CAMERA) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(Intent.createChooser(cameraIntent, "Select Picture"), SELECT_CAMERA);
        }
        if (requestCode == REQUEST_WRITE_EXTERNAL_MEMORY_2) {
            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), SELECT_GALLERY);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // Whatever was denied, write-storage permission is asked for again with the rationale
        // under REQUEST_WRITE_EXTERNAL_MEMORY, whose grant opens the camera. If any denied
        // permission is marked as permanently denied, the app settings dialog is also shown.
        EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_memory), REQUEST_WRITE_EXTERNAL_MEMORY, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }

    }

    /**
     * Opens a date picker for the tapped icon: PastDatePickerDialog for the payment date, and
     * DatePickerFragment for the start and end dates. Each picker is handed the EditText it fills,
     * inside this fragment's child fragment manager.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog newFragment1 = new PastDatePickerDialog();
            DatePickerFragment d = new DatePickerFragment();
            switch (v.getId()) {
                case R.id.imgdate:
                    newFragment1.setEditTextToDisplay(etDateOfPayment);
                    newFragment1.show(getChildFragmentManager(), null);

                    break;

                case R.id.imgstartdate:
                    d.setEditTextToDisplay(etStartDate);
                    d.show(getChildFragmentManager(), null);
                    break;

                case R.id.imgenddate:
                    d.setEditTextToDisplay(etEndDate);
                    d.show(getChildFragmentManager(), null);
                    break;
            }
        }
    };

}
