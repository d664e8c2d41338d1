/*
 * Lets a user find unpaid revenue bills for a date range and record payments against the ones they
 * select. On creation, branch, term and bank-account lists are built from SchoolBranch and cached
 * preferences, while account types are fetched over the network; submitting the filter calls
 * getRevenue, whose response rebuilds the bill rows in setRevenue. Toggling rows fills
 * selectedMaps and keeps etAmount at their summed Amount, and the pay button validates the form
 * before sendData posts one request per selected bill. A signature or receipt image, kept as
 * base64 in imagebase64format, is attached to each request, and the activity-result and permission
 * callbacks drive the camera and gallery flow.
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so that onRequestPermissionsResult can hand
 * results to EasyPermissions, which then calls onPermissionsGranted or onPermissionsDenied on this
 * fragment.
 */
public class PayRevenueFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    private AutoCompleteTextView spnAccountType, spnSchoolTerm, spnAccount, spBranch;
    private ImageView imgAccountType, imgSchoolTerm, imgAccount, imgView, imgModeOfPayment;
    private EditText etStartDate, etEndDate, etAmount, etComment, etPayee, etDateOfPayment, etChequeNumber;
    private Button btnSignature, btnReceipt;
    /**
     * Set to true just before the signature dialog opens and to false just before the photo
     * chooser opens, so it records which button started the current image flow.
     */
    private boolean isSign;
    private ProgressBar progressBar;
    private LinearLayout llayout;
    private UserPreference pref;
    /**
     * Index 0 of strTerm becomes the placeholder first entry of the term dropdown, and index 0 of
     * strPaymentMode is treated by the pay button as "no mode chosen".
     */
    private String[] strAccountType, strTerm, strAccount, strPaymentMode;
    /**
     * Permission request code that onPermissionsGranted answers by opening the gallery picker.
     */
    private int REQUEST_WRITE_EXTERNAL_MEMORY_2 = 19;
    /**
     * Permission request code used when the camera needs storage permission; onPermissionsGranted
     * reopens the camera for it, and onPermissionsDenied asks again under the same code.
     */
    private int REQUEST_WRITE_EXTERNAL_MEMORY = 9;
    /**
     * File path of the last picked or captured image; it is reset to empty after a successful
     * payment.
     */
    private String picturePath = "";
    /**
     * Base64 form of the current signature or receipt image, sent as GL_Document_Content with each
     * payment; null until one is chosen and again after a successful payment.
     */
    private String imagebase64format = null;
    private RelativeLayout relBranch;

    private AutoCompleteTextView spnModeOfPayment;

    /**
     * listOfAccounts keeps the server's order so accountTypeIndex can index it directly;
     * listOfRevenue holds the rows on screen, where a row's view tag is its index here;
     * listOfSchoolTerm gets a placeholder inserted at index 0 by setSpSchoolTerm.
     */
    private ArrayList<HashMap<String, String>> listOfAccounts = new ArrayList<>(),
            listOfRevenue = new ArrayList<>(),
            listOfSchoolTerm = new ArrayList<>();
    /**
     * Parallel to listBankAccount: the label at position i describes the account map at position
     * i, so indexOf on a label finds its School_Bank_Account_Identifier.
     */
    private List<HashMap<String, String>> listOfBankAccounts = new ArrayList<>();
    /**
     * Copied from SchoolBranch and parallel to listBranch, so a branch label's index selects its
     * Branch_Identifier in getRevenue.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * Dropdown labels for listOfBankAccounts; the same list object is given to the dropdown in
     * initUI and filled later in getAccountType.
     */
    private List<String> listBankAccount = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * The row map most recently toggled; used to find the matching entry to remove from
     * selectedMaps.
     */
    private HashMap<String, String> selectedMap = new HashMap<>();
    /**
     * Bills toggled on, in toggle order; each entry is the same map object held in listOfRevenue.
     * It is cleared whenever the list is reloaded, so a selection never outlives the rows it came
     * from.
     */
    private ArrayList<HashMap<String, String>> selectedMaps = new ArrayList<>();

    /**
     * Result codes for startActivityForResult; SELECT_CAMERA is also used as a permission request
     * code when reading storage after a capture.
     */
    public static final int SELECT_CAMERA = 101, SELECT_GALLERY = 102;
    private ContentValues values = new ContentValues();
    /**
     * School_Bank_Account_Identifier sent with each payment. It starts as a single space, is set
     * from the cash account when bank accounts load, from a dropdown pick, and once more from the
     * typed label when Pay passes validation.
     */
    private String bankId = " ";
    /**
     * accountIndex of -1 means no bank account label matched. For accountTypeIndex, -1 means no
     * account type is chosen, and only values of 0 or more add an account type filter in
     * getRevenue.
     */
    private int cashAccountIndex = 0, accountTypeIndex = -1, schoolTermIndex = 0, accountIndex = -1;

    /**
     * The order of steps matters: strPaymentMode must be loaded before initUI hands it to
     * setDropdownFilter2, and initUI must find the views before setBranch, getTerm and
     * getAccountType write into them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.payrevenue, container,
                false);
        setTitle(getString(R.string.pay_revenue));
        pref = new UserPreference(getActivity());
        strPaymentMode = getResources().getStringArray(R.array.selectmodeofpayment);
        // For signature setting in public class
        Constant.setSignature(false);
        Constant.setBitmapImage(null);
        initUI(rootView);
        setBranch();
        getTerm();
        getAccountType();
        return rootView;
    }

    /**
     * Finds every view, binds the dropdowns to their lists and installs the button, dropdown and
     * date listeners; no data is loaded here.
     */
    private void initUI(View view) {
        imgView = (ImageView) view.findViewById(R.id.imgview);
        btnSignature = (Button) view.findViewById(R.id.btnsignature);
        btnReceipt = (Button) view.findViewById(R.id.btnreceipt);
        spnAccountType = (AutoCompleteTextView) view.findViewById(R.id.spaccounttype);
        spnSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        spnAccount = (AutoCompleteTextView) view.findViewById(R.id.spaccount);
        spnModeOfPayment = (AutoCompleteTextView) view.findViewById(R.id.spmodeofpayment);
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);
        imgAccountType = (ImageView) view.findViewById(R.id.imgaccounttype);
        imgSchoolTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
        imgAccount = (ImageView) view.findViewById(R.id.imgaccount);
        imgModeOfPayment = (ImageView) view.findViewById(R.id.imgmodeofpayment);
        ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
        setDropdownFilter(spnAccount, imgAccount, listBankAccount);
        setDropdownFilter2(spnModeOfPayment, imgModeOfPayment, strPaymentMode);
        setDropdownFilter(spBranch, imgBranch, listBranch);
        etStartDate = (EditText) view.findViewById(R.id.etstart_date);
        etEndDate = (EditText) view.findViewById(R.id.etend_date);
        etAmount = (EditText) view.findViewById(R.id.etamount);
        etComment = (EditText) view.findViewById(R.id.etcomment);
        etDateOfPayment = (EditText) view.findViewById(R.id.etdateofpayment);
        etChequeNumber = (EditText) view.findViewById(R.id.etcheque);
        etPayee = (EditText) view.findViewById(R.id.etpayee);
        progressBar = (ProgressBar) view.findViewById(R.id.pbar);
        llayout = (LinearLayout) view.findViewById(R.id.layoutforitems);
        strAccountType = getResources().getStringArray(R.array.selectaccounttype);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strAccount = getResources().getStringArray(R.array.bankaccount);

        // The signature path fills imagebase64format from the drawn bitmap in openSignatureDialog.
        btnSignature.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isSign = true;
                openSignatureDialog();
            }
        });
        // The receipt path goes through selectImage and then onActivityResult, which fills
        // imagebase64format once the chosen image has loaded.
        btnReceipt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isSign = false;
                selectImage();
            }
        });

        // The cheque number field is shown only when the chosen mode's text contains "Cheque"
        // (case-sensitive). Other choices empty it, which matters because sendData always sends
        // the field's text as Cheque_Number.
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

        // The three date icons share one listener, which picks the target field from the clicked
        // view's id.
        view.findViewById(R.id.imgdate).setOnClickListener(mShowDatePicker);
        view.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePicker);
        view.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePicker);

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {


            // Old rows and the old selection are dropped before validation, so even a rejected
            // search leaves the list empty. Here the dates are only checked for presence and
            // format; getRevenue checks that the start is not after the end.
            @Override
            public void onClick(View v) {
                listOfRevenue.clear();
                selectedMaps.clear();
                llayout.removeAllViews();
                String strstartdate = etStartDate.getText().toString();
                String strenddate = etEndDate.getText().toString();

                if (strstartdate.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter)
                            + " " + getString(R.string.start_date));
                } else if (strenddate.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter)
                            + " " + getString(R.string.end_date));
                } else if (!Utils.chkUIDateIsValid(strstartdate)) {
                    Utils.showToast(getActivity(),
                            getString(R.string.datevaliderror));
                } else if (!Utils.chkUIDateIsValid(strenddate)) {
                    Utils.showToast(getActivity(),
                            getString(R.string.datevaliderror));
                } else {
                    getRevenue();
                }

            }

        });
        view.findViewById(R.id.btnpay).setOnClickListener(new View.OnClickListener() {


            // Checks run in a fixed order and stop at the first failure: a selection exists, an
            // amount is typed, a payment mode is chosen, payee, comment and payment date are
            // filled, the amount is positive and within the bill, the cheque number is given when
            // its field is visible, and the bank account label is known.
            @Override
            public void onClick(View v) {
                String strnameOfitem = etAmount.getText().toString().trim();
                String strPayee = etPayee.getText().toString().trim();
                String strComment = etComment.getText().toString().trim();
                String strDate = etDateOfPayment.getText().toString().trim();
                String BankAccount = spnAccount.getText().toString();


                if (selectedMaps == null || selectedMaps.size() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.select_bill));
                    return;
                } else if (strnameOfitem.length() == 0) {

                    Utils.showToast(getActivity(), getString(R.string.bill_less_zero));
                    etAmount.requestFocus();

                } else if (spnModeOfPayment.getText().toString().equalsIgnoreCase(strPaymentMode[0]) || spnModeOfPayment.getText().toString().length() <= 0) {
                    Utils.showToast(getActivity(), strPaymentMode[0]);
                    spnModeOfPayment.requestFocus();
                } else {

                    if (strPayee.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter)
                                + " " + getString(R.string.payee));
                        etPayee.requestFocus();

                    } else if (strComment.length() == 0) {

                        Utils.showToast(getActivity(), getString(R.string.enter)
                                + " " + getString(R.string.comments));
                        etComment.requestFocus();
                    } else if (strDate.length() == 0) {
                        Utils.showToast(getActivity(),
                                getString(R.string.select_paymentdate));
                        etDateOfPayment.requestFocus();
                    } else if (Double.valueOf(strnameOfitem) <= 0) {

                        Utils.showAlert(getActivity(), "Amount",
                                getString(R.string.bill_less_zero));

                    } else if (selectedMaps.size() == 1 && Double.valueOf(strnameOfitem) > Double.valueOf(selectedMaps.get(0).get("Amount"))) {
                        Utils.showAlert(getActivity(), "Amount",
                                getString(R.string.higheramount));

                    } else if (etChequeNumber.getVisibility() == View.VISIBLE && etChequeNumber.getText().toString().trim().length() == 0) {
                        Utils.showToast(getActivity(),
                                getString(R.string.enter) + " " + getString(R.string.cheque_number));
                    } else if (!listBankAccount.contains(BankAccount)) {
                        Utils.showToast(getActivity(),
                                getString(R.string.selectbankaccount));

                    } else {
                        // The label's index in listBankAccount picks the parallel map; for labels
                        // ["Cash", "B - 0700"] and the text "Cash", index 0 gives
                        // listOfBankAccounts.get(0)'s identifier.
                        bankId = listOfBankAccounts.get(listBankAccount.indexOf(BankAccount)).get("School_Bank_Account_Identifier");
                        sendData();
                    }

                }

            }

        });
    }

    /**
     * Rebuilds the bill list from scratch with one rowpaybill view per listOfRevenue entry,
     * tagging each view with its index so the click listeners can find their row after the loop
     * variable has moved on.
     */
    private void setRevenue() {

        llayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < listOfRevenue.size(); i++) {
            final View view = inflater.inflate(R.layout.rowpaybill, llayout,
                    false);
            view.setTag(Integer.valueOf(i));

            HashMap<String, String> hashMap = listOfRevenue.get(i);

            TextView tvduedate = (TextView) view.findViewById(R.id.tvduedate);
            TextView tvamount = (TextView) view.findViewById(R.id.tvamount);
            TextView tvcomment = (TextView) view.findViewById(R.id.tvcomment);
            final ToggleButton btnselect = (ToggleButton) view
                    .findViewById(R.id.btnselect);

            tvduedate.setText(hashMap.get("Organization_Name"));
            tvamount.setText(hashMap.get("Currency_Short_Symbol") + " "
                    + hashMap.get("Amount"));
            tvcomment.setText(getText(hashMap.get("Transaction_Description")));

            // getRevenue always stores isActive as "false", so freshly loaded rows start
            // unchecked, in line with selectedMaps having just been cleared.
            if (listOfRevenue.get(i).get("isActive").equals("true")) {
                btnselect.setChecked(true);
            } else {
                btnselect.setChecked(false);
            }
            btnselect.setOnClickListener(new View.OnClickListener() {

                // The ToggleButton has already flipped its state when onClick runs, so "not
                // checked" here means the user has just deselected the row.
                @Override
                public void onClick(View v) {
                    selectedMap = null;


                    int pos = (Integer) view.getTag();

                    selectedMap = listOfRevenue.get(pos);
                    if (!btnselect.isChecked()) {
                        // Removal matches on General_Ledger_Identifier, ignoring case, and removes
                        // only the first match before stopping.
                        for (int i = 0; i < selectedMaps.size(); i++) {
                            if (selectedMaps.get(i).get("General_Ledger_Identifier").equalsIgnoreCase(selectedMap.get("General_Ledger_Identifier"))) {
                                selectedMaps.remove(i);
                                break;
                            }
                        }
                    } else {
                        selectedMaps.add(listOfRevenue.get(pos));
                    }

                    // With more than one bill the amount must be their exact sum, so editing is
                    // turned off; with zero or one it is turned back on.
                    if (selectedMaps.size() > 1) {
                        etAmount.setEnabled(false);
                    } else {
                        etAmount.setEnabled(true);
                    }
                    // The total is recomputed from all selected rows on every toggle: Amounts
                    // "200" and "150.5" give 350.5, and String.valueOf writes a whole total such
                    // as 300 as "300.0". Each Amount goes through convertNullToZerp before
                    // parsing.
                    double totalamount = 0;
                    for (HashMap<String, String> map : selectedMaps) {
                        totalamount += Double.parseDouble(convertNullToZerp(map.get("Amount")));
                    }
                    etAmount.setText(String.valueOf(totalamount));

                }

            });

            view.setTag(Integer.valueOf(i));
            // A tap on the row body, as opposed to its toggle, opens SchoolExpenseDetailsDialog
            // with this bill's fields. The amount entry uses Original_Amount and Item_Balance uses
            // the current Amount, each prefixed with the currency symbol.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = (Integer) view.getTag();

                    HashMap<String, String> post_data = new HashMap<>();
                    post_data.put("name", listOfRevenue.get(position).get("Organization_Name"));
                    post_data.put("Id", listOfRevenue.get(position).get("General_Ledger_Identifier"));
                    post_data.put("amount", listOfRevenue.get(position).get("Currency_Short_Symbol") + " " + listOfRevenue.get(position).get("Original_Amount"));
                    post_data.put("Payer_Payee", listOfRevenue.get(position).get("Payer_Payee"));
                    post_data.put("Trasaction_Type", listOfRevenue.get(position).get("Trasaction_Type"));
                    post_data.put("Transaction_Description", listOfRevenue.get(position).get("Transaction_Description"));
                    post_data.put("Created_Datetime", listOfRevenue.get(position).get("Created_Datetime"));
                    post_data.put("Status", listOfRevenue.get(position).get("Bill_Status"));
                    post_data.put("Created_By", listOfRevenue.get(position).get("Created_By"));
                    post_data.put("Payment_Mode", "");
                    post_data.put("Account_Name", "");
                    post_data.put("Item_Balance", listOfRevenue.get(position).get("Currency_Short_Symbol") + " " + listOfRevenue.get(position).get("Amount"));
                    FragmentManager fragmentManager =
                            ((MainActivity) getActivity()).getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    // Any fragment already shown under the "dialog" tag is removed in the same
                    // transaction, so no more than one details dialog is shown at a time.
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    DialogFragment callLogDialogFragment = SchoolExpenseDetailsDialog.newInstance();
                    // The dialog receives its data through a static field assigned before show,
                    // not through arguments.
                    SchoolExpenseDetailsDialog.hashMap = post_data;
                    // Target request code 8 matches the case in onActivityResult that reloads the
                    // revenue list.
                    callLogDialogFragment.setTargetFragment(PayRevenueFragment.this, 8);
                    callLogDialogFragment.show(ft, "dialog");
                }
            });
            llayout.addView(view);
        }

    }

    /**
     * Does two separate jobs: it starts an asynchronous fetch of revenue account types, then
     * builds the bank account lists from the cached JSON straight away, without waiting for the
     * network reply.
     */
    private void getAccountType() {
        listOfAccounts.clear();
        if (Utils.isNetworkAvailable(getActivity())) {

            Map<String, String> hashMap = new HashMap<>();
            // The query asks only for account types under the "revenue" account name for the
            // current school.
            hashMap.put("url", Constant.URL + "school/account_types?school_id=" + pref.getSchoolId() + "&account_name=" + "revenue");
            new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, false, "", new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {

                    try {
                        JSONArray array = new JSONArray(result);

                        // An empty array leaves listOfAccounts empty and shows fail_record;
                        // setAccountType then never runs, so the account type dropdown keeps no
                        // entries.
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                HashMap<String, String> obj = new HashMap<>();
                                JSONObject import_list = array
                                        .getJSONObject(i);
                                obj.put("GL_Account_Type_Identifier", import_list.getString("GL_Account_Type_Identifier"));
                                obj.put("GL_Account_Type_Parent_Identifier", import_list.getString("GL_Account_Type_Parent_Identifier"));
                                obj.put("GL_Account_Name", import_list.getString("GL_Account_Name"));
                                obj.put("GL_Account_Description", import_list.getString("GL_Account_Description"));
                                obj.put("Revenue_Expense", import_list.getString("Revenue_Expense"));
                                obj.put("Default", import_list.getString("Default_Revenue_Account_Indicator"));
                                listOfAccounts.add(obj);
                            }
                            setAccountType();
                        } else {
                            displayMessage(getString(R.string.fail_record));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }

            });
        } else {
            internetError();
        }
        // Both bank lists are cleared first so a second call does not append duplicates.
        listOfBankAccounts.clear();
        listBankAccount.clear();
        try {
            JSONArray jsonArrays = new JSONArray(pref.getBankAccountCache());
            for (int index = 0; index < jsonArrays.length(); index++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject obj = jsonArrays.getJSONObject(index);
                map.put("School_Bank_Account_Identifier", obj.getString("School_Bank_Account_Identifier"));
                map.put("Bank_Account_Name", obj.getString("Bank_Account_Name"));
                map.put("Bank_Name", obj.getString("Bank_Name"));
                // An account with a non-null Mobile_Money_Number is marked as mobile. It is kept
                // only when both Bank_Name and Number are non-empty; other accounts are kept when
                // Bank_Name is non-empty.
                if (!obj.isNull("Mobile_Money_Number")) {
                    map.put("Mobile_Account", "Yes");
                    map.put("Number", obj.getString("Mobile_Money_Number"));
                }
                if (map.containsKey("Mobile_Account")) {
                    if (map.get("Bank_Name").length() > 0 && map.get("Number").length() > 0) {
                        listOfBankAccounts.add(map);
                    }
                } else {
                    if (map.get("Bank_Name").length() > 0) {
                        listOfBankAccounts.add(map);
                    }
                }
            }

            // Labels are built in the same order as listOfBankAccounts to keep the two lists
            // parallel: a mobile account shows "Bank_Name - Number", such as "M - 0700", and any
            // other shows Bank_Account_Name.
            for (int index = 0; index < listOfBankAccounts.size(); index++) {
                HashMap<String, String> map = listOfBankAccounts.get(index);
                if (map.containsKey("Mobile_Account")) {
                    listBankAccount.add(map.get("Bank_Name") + " - " + map.get("Number"));
                } else {
                    listBankAccount.add(map.get("Bank_Account_Name"));
                }
            }
            // The first label containing "cash" in any case becomes the default account and sets
            // both indexes; if none matches, accountIndex stays -1 and bankId keeps its earlier
            // value.
            for (int index = 0; index < listBankAccount.size(); index++) {
                if (listBankAccount.get(index).toLowerCase().contains("cash")) {
                    spnAccount.setText(listBankAccount.get(index));
                    accountIndex = index;
                    cashAccountIndex = index;
                    break;
                }
            }
            if (accountIndex > -1) {
                bankId = listOfBankAccounts.get(accountIndex).get("School_Bank_Account_Identifier");
            }
            // A dropdown pick finds the picked text in listBankAccount; a text with no match gives
            // -1 and leaves bankId unchanged.
            spnAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    accountIndex = listBankAccount.indexOf(spnAccount.getText().toString());
                    if (accountIndex > -1) {
                        bankId = listOfBankAccounts.get(accountIndex).get("School_Bank_Account_Identifier");
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the account type dropdown with GL_Account_Name values in listOfAccounts order, so a
     * label's index is also its index in listOfAccounts.
     */
    private void setAccountType() {
        List<String> listAccount = new ArrayList<>();
        for (HashMap<String, String> obj : listOfAccounts) {
            listAccount.add(obj.get("GL_Account_Name"));
        }

        // The listener looks up the chosen text in this separate copy, so the index keeps
        // following listOfAccounts order whatever setDropdownFilter does with the list it is
        // given. A text that matches nothing sets -1, which drops the account type filter in
        // getRevenue.
        final List<String> listCopy = new ArrayList<String>(listAccount);
        setDropdownFilter(spnAccountType, imgAccountType, listAccount);
        spnAccountType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                accountTypeIndex = listCopy.indexOf(spnAccountType.getText().toString());
            }
        });
    }

    /**
     * The branch row is made visible only when branches exist; with exactly one branch it is
     * filled in, so getRevenue filters by that branch without a pick.
     */
    private void setBranch() {
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Parses the cached term JSON into listOfSchoolTerm. A missing key ends the loop through the
     * catch, and the dropdown is still built from any terms parsed before it only if the exception
     * came after setSpSchoolTerm, which in practice means a failure before the end leaves the
     * dropdown unset.
     */
    private void getTerm() {
        listOfSchoolTerm.clear();
        try {
            JSONArray jsonArrays = new JSONArray(pref.getTermCache());
            for (int index = 0; index < jsonArrays.length(); index++) {
                JSONObject import_list = jsonArrays
                        .getJSONObject(index);
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("School_Term_Identifier", import_list.getString("School_Term_Identifier"));
                hashMap.put("Begin_Date", import_list.getString("Begin_Date"));
                hashMap.put("End_Date", import_list.getString("End_Date"));
                hashMap.put("Term_Name", import_list.getString("Term_Name"));
                hashMap.put("Note_Comment", import_list.getString("Note_Comment"));
                hashMap.put("Current_Term_Indicator", import_list.getString("Current_Term_Indicator"));
                hashMap.put("Next_Term_Begin_Date", import_list.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(hashMap);
            }
            if (listOfSchoolTerm.size() > 0) {
                setSpSchoolTerm();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Inserts a placeholder at index 0 of both the label list and listOfSchoolTerm so that a
     * label's index still selects its term map.
     */
    private void setSpSchoolTerm() {
        List<String> listTerm = new ArrayList<>();
        for (HashMap<String, String> obj : listOfSchoolTerm) {
            listTerm.add(obj.get("Term_Name"));
        }
        listTerm.add(0, strTerm[0]);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("School_Term_Identifier", "0");
        hashMap.put("Begin_Date", "0");
        hashMap.put("End_Date", "0");
        hashMap.put("Term_Name", "Select School Term");
        hashMap.put("Note_Comment", "");
        hashMap.put("Current_Term_Indicator", "");
        hashMap.put("Next_Term_Begin_Date", "");
        listOfSchoolTerm.add(0, hashMap);
        final List<String> listCopy = new ArrayList<String>(listTerm);
        // The term chosen by getCurrentTermIndex is shown, and its Begin_Date and End_Date fill
        // the search date fields.
        schoolTermIndex = getCurrentTermIndex(listOfSchoolTerm);
        spnSchoolTerm.setText(listTerm.get(schoolTermIndex));
        etStartDate.setText(Utils.getDateForAPP((listOfSchoolTerm.get(schoolTermIndex)).get("Begin_Date")));
        etEndDate.setText(Utils.getDateForAPP((listOfSchoolTerm.get(schoolTermIndex)).get("End_Date")));
        setDropdownFilter(spnSchoolTerm, imgSchoolTerm, listTerm);
        spnSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking the placeholder gives index 0, which leaves the date fields as they
                // were; a real term replaces them with that term's begin and end dates.
                schoolTermIndex = listCopy.indexOf(spnSchoolTerm.getText().toString());
                if (schoolTermIndex != 0) {
                    String beginDate = Utils.getDateForAPP((listOfSchoolTerm.get(schoolTermIndex)).get("Begin_Date"));
                    String endDate = Utils.getDateForAPP((listOfSchoolTerm.get(schoolTermIndex)).get("End_Date"));
                    beginDate = Utils.getDateForAPP(beginDate);
                    endDate = Utils.getDateForAPP(endDate);
                    etStartDate.setText(beginDate);
                    etEndDate.setText(endDate);
                }
            }
        });
    }

    /**
     * Posts one payment request per selected bill, all started inside the loop without waiting for
     * earlier replies. Each carries the same payee, comment, date, payment mode, bank account,
     * cheque number and image.
     */
    private void sendData() {
        try {
            for (int i = 0; i < selectedMaps.size(); i++) {
                HashMap<String, String> selectedMap = selectedMaps.get(i);
                final String accountTypeId = selectedMap.get("GL_Account_Type_Identifier");
                JSONObject mainObj = new JSONObject();
                mainObj.put("GL_Related_Identifier", selectedMap.get("General_Ledger_Identifier"));
                mainObj.put("Created_Datetime", Utils.sendDateToApi(etDateOfPayment.getText().toString()));
                mainObj.put("Created_By", pref.getName());
                mainObj.put("Updated_By", pref.getName());
                mainObj.put("School_Identifier", pref.getSchoolId());
                mainObj.put("Currency_Identifier", selectedMap.get("Currency_Identifier"));
                JSONObject invoice = new JSONObject();
                invoice.put("GL_Document_Type", "Revenue Payment Receipt Image");
                invoice.put("GL_Document_Content", imagebase64format);
                JSONObject payment_details = new JSONObject();
                // A single bill sends the typed amount, which may be a partial payment. Several
                // bills each send their own Amount, so bills of 200 and 150 give two posts of 200
                // and 150 rather than one of 350.
                if (selectedMaps.size() == 1) {
                    payment_details.put("Amount", Double.valueOf(etAmount.getText().toString()));
                } else {
                    payment_details.put("Amount", selectedMap.get("Amount"));
                }
                // The transaction type is the bill's account name plus " Payment", so "Tuition"
                // becomes "Tuition Payment".
                payment_details.put("Trasaction_Type", selectedMap.get("GL_Account_Name") + " Payment");
                payment_details.put("Payer_Payee", etPayee.getText().toString().trim());
                payment_details.put("Transaction_Description", etComment.getText().toString());
                payment_details.put("GL_Account_Type_Identifier", accountTypeId);
                payment_details.put("Currency_Identifier", selectedMap.get("Currency_Identifier"));
                payment_details.put("School_Bank_Account_Identifier", bankId);
                payment_details.put("Cheque_Number", etChequeNumber.getText().toString());
                payment_details.put("Debit_Credit_Type", "Credit");
                payment_details.put("Payment_Mode", spnModeOfPayment.getText().toString().trim());
                payment_details.put("Created_Datetime", Utils.sendDateToApi(etDateOfPayment.getText().toString()));
                payment_details.put("Organization_Identifier", selectedMap.get("Organization_Identifier"));
                mainObj.put("Payment_Details", payment_details);
                mainObj.put("Invoice_Details", invoice);
                mainObj.put("Activity_Log_Data", userActivityLog(
                        pref.getUserId(),
                        "Financial Management", "Create Revenue Payment"));
                // The loop index is copied into a final local so the callback can tell whether it
                // belongs to the last bill.
                final int count = i;
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("url", Constant.URL + "revenue");
                hashMap.put("body", mainObj.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // Only the reply for the last bill in the loop shows a message and
                            // resets the form; successes for the others are ignored, while any
                            // failure shows its own error alert.
                            if (count == selectedMaps.size() - 1) {
                                // The server's text is compared with "Revenue paid" ignoring case;
                                // any other body is shown unchanged as a note.
                                if (result.equalsIgnoreCase("Revenue paid")) {
                                    Utils.showAlert(getActivity(), "Success", "You have successfully recorded payment of a revenue transaction");
                                } else {
                                    Utils.showAlert(getActivity(), "Note", result);
                                }
                                // The form and indexes are reset, but the search dates are left in
                                // place so the getRevenue call below can reuse them to reload the
                                // list, which no longer shows bills that are now paid.
                                etAmount.setText("");
                                etComment.setText("");
                                etPayee.setText("");
                                etDateOfPayment.setText("");
                                imagebase64format = null;
                                picturePath = "";
                                spnModeOfPayment.setText("");
                                spnAccount.setText("");
                                spnSchoolTerm.setText("");
                                spnAccountType.setText("");
                                accountIndex = -1;
                                accountTypeIndex = -1;
                                schoolTermIndex = 0;
                                selectedMaps.clear();
                                imgView.setImageBitmap(null);
                                Constant.setBitmapImage(null);
                                getRevenue();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Utils.showAlert(getActivity(), "Note", result);
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }

                });

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Clears the rows and selection, checks the date order, then fetches the school's revenue
     * bills for the range and keeps those not yet paid.
     */
    private void getRevenue() {
        llayout.removeAllViews();
        listOfRevenue.clear();
        selectedMaps.clear();
        String strstartdate = etStartDate.getText().toString();
        String strenddate = etEndDate.getText().toString();

        // The date fields are parsed as dd/MM/yyyy; a parse failure drops into the outer catch, so
        // no request is made and no message is shown.
        SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy");

        try {
            Date date1 = format1.parse(strstartdate);
            Date date2 = format1.parse(strenddate);


            // A start date later than the end date shows dateerror and sends no request; equal
            // dates are allowed.
            if (date1.compareTo(date2) > 0) {
                Utils.showToast(getActivity(),
                        getResources().getString(R.string.dateerror));
            } else {
                progressBar.setVisibility(View.VISIBLE);
                // The account type filter is added only when an account type has been picked;
                // accountId is not used when accountTypeIndex is -1.
                int accountId = accountTypeIndex >= 0 ? Integer.parseInt(listOfAccounts.get(accountTypeIndex).get("GL_Account_Type_Identifier")) : 0;
                String url = Constant.URL + "school_revenue?school_id=" + pref.getSchoolId();
                // Branch filter: a branch text that matches a label sends that branch's
                // identifier; otherwise a user without access to all branches is limited to their
                // own branch, and one with access to all gets no branch filter.
                if (listBranch.contains(spBranch.getText().toString())) {
                    url += "&branch_identifiers=" + listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");
                } else if (!SchoolBranch.hasAllBranches) {
                    url += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
                }
                if (accountTypeIndex >= 0) {
                    url = url + "&account_type_id=" + accountId;
                }
                Map<String, String> hashMap = new HashMap<>();
                // The dates go to the API through Utils.getFormatDateAPI, not in the dd/MM/yyyy
                // form shown on screen.
                hashMap.put("url", url + "&start_date=" + Utils.getFormatDateAPI(strstartdate)
                        + "&end_date=" + Utils.getFormatDateAPI(strenddate));
                new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            listOfRevenue.clear();
                            // The progress bar is hidden before parsing, so it also goes away when
                            // the reply cannot be parsed.
                            progressBar.setVisibility(View.GONE);

                            JSONArray importJson = new JSONArray(result);

                            if (importJson.length() > 0) {
                                for (int i = 0; i < importJson.length(); i++) {

                                    JSONObject import_list = importJson
                                            .getJSONObject(i);
                                    HashMap<String, String> obj = new HashMap<String, String>();
                                    // Bills with an empty status or a status of "Paid" in any case
                                    // are skipped; every other bill is kept with isActive "false".
                                    if (getText(import_list.getString("Bill_Status")).trim().length() > 0) {
                                        if (!import_list.getString("Bill_Status").equalsIgnoreCase("Paid")) {
                                            obj.put("General_Ledger_Identifier",
                                                    import_list.getString("General_Ledger_Identifier"));
                                            obj.put("Trasaction_Type",
                                                    import_list.getString("Trasaction_Type"));
                                            obj.put("Transaction_Description",
                                                    import_list.getString("Transaction_Description"));
                                            obj.put("Currency_Short_Symbol",
                                                    import_list.getString("Currency_Short_Symbol"));
                                            obj.put("School_Identifier",
                                                    import_list.getString("School_Identifier"));
                                            obj.put("Payer_Payee",
                                                    import_list.getString("Payer_Payee"));
                                            obj.put("Created_By",
                                                    import_list.getString("Created_By"));
                                            obj.put("Bill_Status",
                                                    import_list.getString("Bill_Status"));
                                            obj.put("Original_Amount",
                                                    import_list.getString("Original_Amount"));
                                            obj.put("Amount",
                                                    import_list.getString("Amount"));
                                            obj.put("GL_Account_Type_Identifier",
                                                    import_list.getString("GL_Account_Type_Identifier"));
                                            obj.put("GL_Account_Name",
                                                    import_list.getString("GL_Account_Name"));
                                            obj.put("Created_Datetime",
                                                    import_list.getString("Created_Datetime"));
                                            // The last three fields use optString, so a missing
                                            // key becomes an empty string instead of throwing. A
                                            // missing key read with getString ends the parse in
                                            // the catch before setRevenue runs, so none of the
                                            // rows gathered so far are shown.
                                            obj.put("Organization_Name",
                                                    import_list.optString("Organization_Name"));
                                            obj.put("Organization_Identifier",
                                                    import_list.optString("Organization_Identifier"));
                                            obj.put("Currency_Identifier",
                                                    import_list.optString("Currency_Identifier"));

                                            obj.put("isActive", "false");
                                            listOfRevenue.add(obj);
                                        }
                                    }
                                }
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.fail_record));
                            }
                            // An empty reply shows fail_record once from the branch above; a
                            // non-empty reply in which every bill was skipped shows the same
                            // message from here.
                            if (listOfRevenue.size() > 0) {
                                setRevenue();
                            } else if (importJson.length() > 0) {
                                Utils.showToast(getActivity(),
                                        getString(R.string.fail_record));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();


                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        // A failed request shows the server's message and hides the progress bar,
                        // leaving the list empty.
                        Utils.showToast(getActivity(), result);
                        progressBar.setVisibility(View.GONE);
                    }

                });

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Both pickers are created on every click but only one is shown: the payment date uses
     * PastDatePickerDialog, and the start and end dates use DatePickerFragment. Each writes the
     * chosen date into the field it was given.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PastDatePickerDialog datePickerFragment = new PastDatePickerDialog();
            DatePickerFragment picker = new DatePickerFragment();

            switch (v.getId()) {
                case R.id.imgdate:
                    datePickerFragment
                            .setEditTextToDisplay(etDateOfPayment);
                    datePickerFragment.show(
                            getChildFragmentManager(),
                            null);
                    break;
                case R.id.imgstartdate:
                    picker.setEditTextToDisplay(etStartDate);
                    picker.show(
                            getChildFragmentManager(), null
                    );
                    break;
                case R.id.imgenddate:
                    picker.setEditTextToDisplay(etEndDate);
                    picker.show(
                            getChildFragmentManager(), null
                    );
                    break;

            }
        }
    };

    /**
     * Opens the signature pad in a plain Dialog; Clear and Done keep the shared Constant signature
     * state, the preview image and imagebase64format in step.
     */
    private void openSignatureDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.signature_screen);
        dialog.setTitle("Signature");
        dialog.show();

        final SignatureView mSignatureView = (SignatureView) dialog
                .findViewById(R.id.signatureView);


        Button btnClear = (Button) dialog.findViewById(R.id.clear);
        btnClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing resets the pad, the shared bitmap and flag, and empties the preview.
                mSignatureView.clearSignature();
                Constant.setSignature(false);
                Constant.setBitmapImage(null);
                imgView.setImageBitmap(Constant.getBitmapImage());
                imgView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
            }
        });

        Button btnDone = (Button) dialog.findViewById(R.id.done);
        btnDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A non-null bitmap becomes the attachment, encoded to base64 and also stored in
                // Constant as the preview. A null one clears the shared state instead, and either
                // way the dialog closes.
                Bitmap bitmap = mSignatureView.getImage();
                if (bitmap != null) {
                    imagebase64format = Constant.encodeTobase64(bitmap);
                    Constant.setBitmapImage(bitmap);
                    Constant.setSignature(true);
                    imgView.setImageBitmap(Constant.getBitmapImage());
                    imgView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
                } else {
                    Constant.setSignature(false);
                    Constant.setBitmapImage(null);
                    imgView.setImageBitmap(Constant.getBitmapImage());
                    imgView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
                }
                dialog.dismiss();
            }

        });

        // When no signature is saved in the shared state, the pad is explicitly cleared after the
        // dialog is shown.
        if (Constant.getSignature() == false) {
            mSignatureView.clearSignature();
        }

    }

    /**
     * Offers camera, gallery or cancel; the tapped option is recognised by comparing its text with
     * the same localized strings used to build the list.
     */
    private void selectImage() {
        final CharSequence[] options = {getString(R.string.takephoto), getString(R.string.select_gallery), getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.addphoto));
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getString(R.string.takephoto))) {

                    values.put(MediaStore.Images.Media.TITLE, "Camera_Example.jpg");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");

                    // The camera opens only with storage write permission. Without it the
                    // permission is requested under REQUEST_WRITE_EXTERNAL_MEMORY, and
                    // onPermissionsGranted opens the camera once it is granted.
                    if (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(Intent.createChooser(cameraIntent,
                                "Select Picture"), SELECT_CAMERA);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_MEMORY);
                    }

                } else if (options[item]
                        .equals(getString(R.string.select_gallery))) {

                    // The gallery picker is opened through ACTION_GET_CONTENT with no permission
                    // check.
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_GALLERY);
                } else if (options[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }

            }

        });
        builder.show();

    }

    /**
     * The camera returns a bitmap in the "data" extra. That bitmap is inserted into MediaStore to
     * get a content Uri, and the code below handles that Uri the same way as a gallery pick.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri imageUri = null;
        switch (requestCode) {

            case SELECT_CAMERA:

                // Reading storage permission is needed before the photo is inserted into
                // MediaStore. Without it the permission is requested under SELECT_CAMERA, imageUri
                // stays null so fail_image is shown, and a later grant relaunches the camera
                // through onPermissionsGranted.
                if (resultCode == Activity.RESULT_OK && data != null) {

                    if (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Bitmap photo = (Bitmap) data.getExtras().get("data");

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        String path = MediaStore.Images.Media.insertImage(
                                getActivity().getContentResolver(), photo, "title", null);
                        imageUri = Uri.parse(path);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, SELECT_CAMERA);
                    }
                }
                break;
            case SELECT_GALLERY:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    imageUri = data.getData();
                }
                break;
            // Request code 8 is the details dialog's target code; it reloads the list and returns
            // before the image handling below.
            case 8:
                getRevenue();
                return;

        }
        // A cancelled pick, missing data, or any request code not handled above reaches this point
        // with no Uri and shows fail_image.
        if (imageUri == null) {
            Utils.showToast(getActivity(), getString(R.string.fail_image));
            return;
        }
        // Before KitKat the file path is read from the DATA column of the content Uri; later
        // versions resolve it below, depending on whether the image came from the gallery or the
        // camera.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Cursor cursor = null;
            try {
                String[] projection = {MediaStore.Images.Media.DATA};
                cursor = getActivity().getContentResolver().query(imageUri, projection, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(projection[0]);
                // The file is shown through the activity's shared image loader, and its listener
                // turns the loaded bitmap into the base64 attachment.
                picturePath = cursor.getString(columnIndex);
                ((MainActivity) getActivity()).imageLoader.displayImage(
                        "file://" + picturePath, imgView,
                        ((MainActivity) getActivity()).options,
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String arg0, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String arg0,
                                                        View arg1, FailReason arg2) {

                            }

                            @Override
                            public void onLoadingComplete(
                                    String arg0, View view, Bitmap arg2) {
                                imagebase64format = Constant.encodeTobase64(arg2);
                                ((ImageView) view).setBackgroundColor(getResources().getColor(R.color.transparent));
                            }

                            @Override
                            public void onLoadingCancelled(String arg0,
                                                           View arg1) {

                            }
                        });
                cursor.close();
            } catch (Exception e) {
                // If the query or loading fails, the cursor is still closed here when it was
                // opened.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

        } else {

            // A gallery Uri is turned into a file path with ImageUtility.getKitkatMediaPath.
            if (requestCode == SELECT_GALLERY) {
                picturePath = ImageUtility.getKitkatMediaPath(getActivity(), imageUri);
            } else if (requestCode == SELECT_CAMERA) {
                // Copy the captured photo into the app's media file
                try {
                    ParcelFileDescriptor parcelFileDescriptor =
                            getActivity().getContentResolver().openFileDescriptor(imageUri, "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    // The captured image is decoded from the MediaStore entry and written as a
                    // JPEG at quality 90 to the file from Constant.getOutputMediaFile(1), whose
                    // path becomes picturePath.
                    Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    parcelFileDescriptor.close();

                    File directory = Constant.getOutputMediaFile(1);
                    picturePath = directory.getPath();
                    FileOutputStream out;
                    try {
                        out = new FileOutputStream(directory);
                        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        if (image != null) {
                            image.recycle();
                        }
                        out.close();
                    } catch (
                            FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (
                        FileNotFoundException e) {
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
                        public void onLoadingStarted(String arg0, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String arg0,
                                                    View arg1, FailReason arg2) {

                        }

                        @Override
                        public void onLoadingComplete(
                                String arg0, View view, Bitmap arg2) {
                            imagebase64format = Constant.encodeTobase64(arg2);
                            ((ImageView) view).setBackgroundColor(getResources().getColor(R.color.transparent));
                        }

                        @Override
                        public void onLoadingCancelled(String arg0,
                                                       View arg1) {

                        }
                    });

        }
    }

    /**
     * Passes the result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied for the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Both the storage write request and the storage read request made after a capture end by
        // launching the camera again.
        if (requestCode == REQUEST_WRITE_EXTERNAL_MEMORY || requestCode == SELECT_CAMERA) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(Intent.createChooser(cameraIntent,
                    "Select Picture"), SELECT_CAMERA);
        }
        // The REQUEST_WRITE_EXTERNAL_MEMORY_2 code opens the gallery picker once granted.
        if (requestCode == REQUEST_WRITE_EXTERNAL_MEMORY_2) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_GALLERY);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Whatever request was denied, storage write permission is asked for again with the
        // rationale, under REQUEST_WRITE_EXTERNAL_MEMORY.
        EasyPermissions.requestPermissions(
                getActivity(),
                getString(R.string.rationale_memory),
                REQUEST_WRITE_EXTERNAL_MEMORY,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When any of the denied permissions has been permanently denied, the app settings dialog
        // is also shown, since asking again cannot bring up the system prompt.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }
}
