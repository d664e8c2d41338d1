/*
 * Records one school expense bill tied to exactly one employee or one vendor, built from editable
 * line items, with an optional signature or receipt image and optional fixed-asset or inventory
 * details. onActivityCreated fills lookup lists from cached preference JSON and from GET requests,
 * setExpenseItems draws one row per map in listOfItems, and changeTotalAmount keeps totalAmount in
 * step with the rows. Submit runs callPostWebService, then the fixed-asset or inventory dialog
 * when its box is ticked, then checkVoucher, which ends in submitBillOnly (bill, maybe with a
 * voucher) or expenseBillPaymentDialog (bill plus payment). Most lookups pair a list of maps with
 * a list of display strings in the same order, and find a map by the index of the text shown in a
 * dropdown.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.AddStockDialog;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.administration.CreateNewVendorFragment;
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
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks;

/**
 * Serves as the click listener for the buttons wired in onCreateView. It also receives
 * EasyPermissions callbacks, so a camera or gallery permission granted after a prompt still opens
 * the matching picker.
 */
public class RecordExpenseFragment extends BaseFragment implements OnClickListener, PermissionCallbacks
{
    /**
     * Source of cached lookup JSON, school and user ids, the signed-in name and feature
     * permissions. It is created in onActivityCreated, so nothing may read it before that callback
     * has run.
     */
    private UserPreference pref;
    private LinearLayout llayout;
    /**
     * Collects the validated bill values in callPostWebService: currency, branch, payee, note,
     * amount, transaction type and API-format dates. expenseBillPaymentDialog and submitBillOnly
     * read them back later. The bundle is never cleared, so a key such as Teacher_Identifier from
     * an earlier submit stays until it is overwritten.
     */
    Bundle globalBundle = new Bundle();
    private Button btnSignature, btnReceipt;
    /**
     * Each code is used twice: as the startActivityForResult request code and as the
     * EasyPermissions request code. That lets onActivityResult and onPermissionsGranted tell
     * camera from gallery with the same constants.
     */
    public static final int SELECT_CAMERA = 101;
    public static final int SELECT_GALLERY = 102;
    /**
     * imgView shows whichever of the signature or the receipt was set last, because both write to
     * it and to imagebase64format.
     */
    private ImageView btnAdd, imgView,imgCurrency,imgBranch,imgEmployee,imgVendor,imgBasis;
    private RelativeLayout relEmployee,relVendor,relBranch;
    /**
     * Dropdown text fields. Validation and submission use each field's current text, looked up in
     * the matching name list, rather than a selected position.
     */
    private AutoCompleteTextView spBranch,spCurrency,spEmployee,spVendor,spDepBasis;
    /**
     * One map per currency from the currency cache. listCurrency holds the Currency_Short_Symbol
     * of each map at the same index.
     */
    private List<HashMap<String, String>> listofCurrency= new ArrayList<>();
    private Spinner spRecordorPayBill;
    private TextView tvTotalAmount;
    private CheckBox chkFixedAsset,chkInventory;
    /**
     * Resource string arrays whose first element is used as prompt text in toasts. For example,
     * strEmployee[0] and strVendor[0] are joined with "or" when neither or both of employee and
     * vendor are filled.
     */
    private String[] strBranch, strCurrency,strEmployee,strVendor,strExpense,strPaymentMode;
    /**
     * listofEmployee is the set currently offered in spEmployee and can be narrowed to one branch
     * by setEmployeeBranch. masterListofEmployee is the wider set that the narrowing filters from.
     * listEmployee holds "Frist_Name Last_Name" for each listofEmployee map at the same index.
     */
    private ArrayList<HashMap<String, String>> listofEmployee = new ArrayList<>(),masterListofEmployee= new ArrayList<>();
    /**
     * masterListofExpenseType keeps every account type from the cache in server order.
     * listOfFixedAssetExpense and listOfInventory are the subsets offered when a checkbox is
     * ticked. listofExpenseType is whichever of these is active, sorted by GL_Account_Name, and
     * listExpenseType mirrors its names index for index.
     */
    private List<HashMap<String, String>> listofVendors = new ArrayList<>(),
    										masterListofExpenseType = new ArrayList<>(),
    										listofExpenseType = new ArrayList<>(),
                                            listOfFixedAssetExpense = new ArrayList<>(),
                                            listOfInventory = new ArrayList<>();
    /**
     * Inventory items from getInventoryItems, sorted by Item_Name. listInventItems holds the names
     * in the same order, so a picked name's index finds its map.
     */
    List<HashMap<String, String>> listOfInventoryItems = new ArrayList<>();
    List<String> listInventItems = new ArrayList<>();
    /**
     * Inventory categories from getCategories, sorted by Category_Name. listCategory, declared
     * with the other name lists, holds their names at the same indexes.
     */
    private List<HashMap<String, String>> listOfCategory = new ArrayList<>();

    /**
     * Filled by the inventory dialog's submit. It is sent as Inventory_Item_Identifier on the bill
     * and payment whenever chkInventory is ticked.
     */
    String inventoryID;
    /**
     * Copies of the SchoolBranch lists taken when the fragment is constructed. listofBranch and
     * listBranch are read together by index, so later changes to the static lists do not reach
     * this screen.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
    private List<HashMap<String, String>> listOfBankAccounts = new ArrayList<>();
    /**
     * One map per line-item row, with keys pos, GL_Item_Name, GL_Item_Amount, GL_Item_Description,
     * GL_Account_Type_Identifier and Expense_Voucher_Limit. Each row's views carry their position
     * as a tag and write edits straight back into the map at that position.
     */
    private List<HashMap<String, String>> listOfItems = new ArrayList<>();
    private EditText edtExpenseDueDate,edtPayee,edtExpenseDate,edtNote,edtAmount,etDetails;
    private ImageView imgExpenseDueDate,imgExpenseDate;
    /**
     * Authorised signers from the signature cache. listSignatures holds each Name at the same
     * index, and selectAuthorizedSign maps a picked name back to its ids.
     */
    private ArrayList<HashMap<String, String>> listOfSignatures = new ArrayList<>() ;
    private List<String> listCurrency = new ArrayList<>(),listEmployee = new ArrayList<>(),listVendors = new ArrayList<>(),listExpenseType = new ArrayList<>()
            		,listBranch = new ArrayList<String>(SchoolBranch.listBranch),listFinAccount = new ArrayList<>(),listSignatures = new ArrayList<>(),listCategory = new ArrayList<>();
    private DatabaseHelper dbHelper;
    /**
     * Views of the depreciation form. They are rebound every time showFixedAssetDialog opens, so
     * validateDepFormData and setDepFormData act on the most recently opened dialog.
     */
    private TextInputEditText etDepName,etDepRate,etDepYear,etBeginDate,etAssetNumber,etDepMethod,etDepLocation;
    /**
     * Sum of all line amounts, recomputed from listOfItems by changeTotalAmount. Validation
     * requires it to be above zero, and both submit paths send it as the bill amount.
     */
    private double totalAmount = 0;
    /**
     * requiresVoucher is recomputed on every submit in callPostWebService and cleared if the user
     * declines a voucher. newVendor is set when "New Vendor" is picked, so setVendorSpinner can
     * fill in the vendor created on the next screen.
     */
    private boolean requiresVoucher = false,newVendor=false;
    /**
     * Both are indexes into the payment dialog's account labels. The first label containing "cash"
     * sets them. If no label matches, they keep their earlier values, and the starting 0 points at
     * the "select account" placeholder.
     */
    private int cashAccountIndex = 0,dialogAccountIndex=-1;
    private Intent data;
    private String picturePath = "";
    private ContentValues values =  new ContentValues();
    /**
     * Base64 of the last signature or loaded receipt image, sent as GL_Document_Content. null
     * means no document. It is cleared by the Clear menu item and by resetUI.
     */
    private String imagebase64format = null;
    private String bankId="";
    /**
     * stock and purchasePrice pass between showInventoryDialog, openStockDialog and the stock
     * result in onActivityResult. Both are strings and are reset to "0" each time the inventory
     * dialog opens.
     */
    private String  purchasePrice;
    /**
     * Approver ids chosen in selectAuthorizedSign. submitBillOnly adds approver fields only when
     * strApproverID is non-empty.
     */
    private String strApproverID = "",strApproverTeacherID = "",strApproverStaffID = "";
    /**
     * Header text of the fixed-asset dialog: the current line item's name and a "position/total"
     * counter.
     */
    TextView tvName, tvCount;
    /**
     * One depreciation map per line item, matched by position to listOfItems. Both submit paths
     * read listDepForm.get(i) for line i. mapDepform is the scratch map that validateDepFormData
     * refills from the form fields.
     */
    private ArrayList<HashMap<String, String>> listDepForm = new ArrayList<>();
    private HashMap<String, String> mapDepform = new HashMap<>();
    private static int selectedExpenseType;
    private TextInputEditText edtStock;
    private String stock;
    int employeeOrVendor = 0;
    /**
     * listIndex is the zero-based form shown in the fixed-asset dialog, and listcount is its
     * one-based number in the counter. With three items, the second form has listIndex 1 and shows
     * "2/3".
     */
    private int listIndex,listcount;



    /**
     * Standard fragment factory. The bundle becomes the fragment's arguments.
     */
    public static RecordExpenseFragment newInstance(Bundle b){
        RecordExpenseFragment fragment = new RecordExpenseFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Runs after onCreateView, so the views that checkResponse and the spinner helpers touch,
        // such as llayout, chkInventory and the dropdowns, already exist here.
        super.onActivityCreated(savedInstanceState);


        dbHelper = new DatabaseHelper(getActivity());

        pref = new UserPreference(getActivity());

        // Clears the signature state shared through Constant. Otherwise a signature left there by
        // another screen would count as already drawn when the signature dialog opens.
        Constant.setSignature(false);
        Constant.setBitmapImage(null);

        // Expense account types come first. Case 1 ends by calling setExpenseItems(1), which puts
        // the first blank line-item row on screen. Branch and then employee setup follow from the
        // static branch and employee lists.
        checkResponse(1, pref.getAccountTypeCache());
        checkResponse(5, pref.getBranchCache());
        checkResponse(2, pref.getEmployeeCache());

        // Signers come from the preference cache synchronously. Inventory items and categories are
        // fetched in the background and only matter once the inventory dialog is opened.
        getAuthorisedSignature();
        getInventoryItems();
        getCategories();

        // Vendors are always fetched fresh. On success both vendor lists are rebuilt and the
        // dropdown is refreshed, and a failure shows the error alert. No loading text is passed,
        // so the request runs without a visible progress message.
        Map<String, String> mapVendors = new HashMap<>();
        mapVendors.put("url", Constant.URL + "school/vendors?school_id=" + pref.getSchoolId() );
        mapVendors.put("apiName", "getSchoolVendors");

        new ParseController(getActivity(), ParseController.HttpMethod.GET, mapVendors, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {

                try {

                    listVendors.clear();
                    listofVendors.clear();

                    HashMap<String, String> map;
                    JSONArray jsonArray = new JSONArray(response);

                    // An empty array leaves both vendor lists empty, and setVendorSpinner then
                    // binds an empty dropdown without the "New Vendor" entry.
                    if(jsonArray.length() > 0)
                    {
                        JSONObject jsonObject;

                        for(int k = 0; k < jsonArray.length(); k++)
                        {
                            map = new HashMap<>();


                            jsonObject = jsonArray.getJSONObject(k);

                            map.put("School_Vendor_Identifier", jsonObject.getString("School_Vendor_Identifier"));
                            map.put("Vendor_Name", jsonObject.getString("Vendor_Name"));
                            map.put("Vendor_Mobile_Number", jsonObject.getString("Vendor_Mobile_Number"));
                            map.put("Vendor_Email_Address", jsonObject.getString("Vendor_Email_Address"));

                            listofVendors.add(map);
                        }
                    }

                    // setVendorSpinner reverses listofVendors in place and puts a "New Vendor"
                    // entry at index 0 of both lists, so the server order is not the order shown.
                    setVendorSpinner();

                }catch (Exception ae)
                {
                    ae.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {

                RecordExpenseFragment.this.displayErrorAlert(error);

            }
        });

        // Asks only for account types named inventory. A non-empty answer both enables
        // chkInventory and becomes the expense-type list used when that box is ticked.
        Map<String, String> mapInventory = new HashMap<>();
        mapInventory.put("url", Constant.URL + "school/account_types?school_id=" + pref.getSchoolId() + "&account_name=inventory");
        mapInventory.put("apiName", "getInventoryAccountType");

        new ParseController(getActivity(), ParseController.HttpMethod.GET, mapInventory, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {

                // The response can arrive after the fragment has been detached. The isAdded check
                // stops the callback from touching chkInventory at that point.
                if (RecordExpenseFragment.this.isAdded()) {

                    try {



                        listOfInventory.clear();

                        HashMap<String, String> map;
                        JSONArray jsonArray = new JSONArray(response);

                        if (jsonArray.length() > 0) {

                            // Enabled only when at least one inventory account exists. A failed or
                            // empty response leaves chkInventory in whatever state the layout gave
                            // it.
                            chkInventory.setEnabled(true);

                            JSONObject jsonObject;

                            for (int k = 0; k < jsonArray.length(); k++) {
                                map = new HashMap<>();


                                jsonObject = jsonArray.getJSONObject(k);

                                map.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
                                map.put("GL_Account_Type_Parent_Identifier", jsonObject.getString("GL_Account_Type_Parent_Identifier"));
                                map.put("GL_Account_Name", jsonObject.getString("GL_Account_Name"));
                                map.put("GL_Account_Description", jsonObject.getString("GL_Account_Description"));
                                map.put("Revenue_Expense", jsonObject.getString("Revenue_Expense"));
                                map.put("Employee_Vendor", jsonObject.getString("Employee_Vendor"));

                                listOfInventory.add(map);
                            }
                        }
                    }catch (Exception ae){
                        ae.printStackTrace();
                    }
                }
            }

                // Failures are ignored here. listOfInventory stays empty, so ticking the box would
                // offer no expense types.
                @Override
                public void onFailed(String error) {

                }
            });

        // Currencies are parsed from the cache, and setCurrencySpinner preselects the entry whose
        // Default_School_Currency is "1".
        checkResponse(4, pref.getCurrencyCache());
        listOfBankAccounts.clear();
        listFinAccount.clear();
        try {

            HashMap<String, String> map;
            // Builds the bank account list used by the payment dialog. After all real accounts are
            // read, a placeholder is inserted at index 0, so real accounts start at index 1. That
            // is why the payment dialog rejects an account index below 1. If parsing throws first,
            // the placeholder is never inserted.
            JSONArray jsonArray = new JSONArray(pref.getBankAccountCache());
            JSONObject jsonObject;

            for (int k = 0; k < jsonArray.length(); k++) {
                map = new HashMap<>();

                jsonObject = jsonArray.getJSONObject(k);

                map.put("School_Bank_Account_Identifier", jsonObject.getString("School_Bank_Account_Identifier"));
                map.put("Bank_Account_Name", jsonObject.getString("Bank_Account_Name"));
                map.put("Bank_Name", jsonObject.getString("Bank_Name"));

                listOfBankAccounts.add(map);

            }
            // The placeholder carries a display name but no School_Bank_Account_Identifier. It
            // must never be sent, which the index check in the payment dialog ensures.
            map = new HashMap<>();
            map.put("Bank_Account_Name", getString(R.string.select_account));
            map.put("Bank_Name", "Name");
            listOfBankAccounts.add(0,map);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }


    }

    /*
     *#########################################
     *#########################################
     *   OnCreate View
     *   @param LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
     *   @return view --this view
     *#########################################
     *#########################################
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recordexpense, container, false);
        Constant.setupUI(view.findViewById(R.id.hidekeyboardui), getActivity());
        llayout = (LinearLayout) view.findViewById(R.id.llayout);
        imgView = (ImageView) view.findViewById(R.id.imgview);
        btnAdd = (ImageView) view.findViewById(R.id.btnadd);
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        spEmployee = (AutoCompleteTextView) view.findViewById(R.id.spemployee);
        tvTotalAmount = (TextView) view.findViewById(R.id.tvtotalamount);
        spRecordorPayBill = (Spinner) view.findViewById(R.id.spnbillorpayment);
        spVendor = (AutoCompleteTextView) view.findViewById(R.id.spvendor);
        spCurrency = (AutoCompleteTextView) view.findViewById(R.id.spcurrency);
        relEmployee = (RelativeLayout) view.findViewById(R.id.relemployee);
        relVendor = (RelativeLayout) view.findViewById(R.id.relvendor);
        relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);
        chkFixedAsset = (CheckBox) view.findViewById(R.id.chkfixedasset);
        chkInventory = (CheckBox) view.findViewById(R.id.chkinventory);
        edtNote = (EditText) view.findViewById(R.id.edtnote);
        edtPayee = (EditText) view.findViewById(R.id.edtpayee);
        edtAmount = (EditText) view.findViewById(R.id.edtamount);
        edtExpenseDate = (EditText) view.findViewById(R.id.etexpensedate);
        edtExpenseDueDate = (EditText) view.findViewById(R.id.etduedate);
        imgExpenseDueDate = (ImageView) view.findViewById(R.id.imgduedate);
        imgExpenseDate = (ImageView) view.findViewById(R.id.imgexpensedate);
        // The expense date starts as today in the UI format that Utils.chkUIDateIsValid and
        // Utils.sendDateToApi expect.
        edtExpenseDate.setText(Utils.getCurrentDateUI());

        // Loaded before the spinner helpers run, because setEmployeeSpinner falls back to
        // strEmployee when no employees are loaded yet.
        strBranch = getResources().getStringArray(R.array.selectbranch);
        strCurrency = getResources().getStringArray(R.array.currency);
        strEmployee = getResources().getStringArray(R.array.selectemployee);
        strVendor = getResources().getStringArray(R.array.vendor);
        strExpense = getResources().getStringArray(R.array.expensetype);
        strPaymentMode = getResources().getStringArray(R.array.selectmodeofpaymentpayexpense);

        imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
        imgCurrency = (ImageView) view.findViewById(R.id.imgcurrency);
        imgEmployee = (ImageView) view.findViewById(R.id.imgemployee);
        imgVendor = (ImageView) view.findViewById(R.id.imgvendor);
        // Binds the dropdowns with whatever is loaded now. Only the branch lists are filled this
        // early, since they are copied at construction. onActivityCreated runs these helpers again
        // once the caches are parsed.
        setEmployeeSpinner();
        setVendorSpinner();
        setCurrencySpinner();
        setBranchSpinner();

        btnSignature = (Button) view.findViewById(R.id.btnsignature);
        btnReceipt = (Button) view.findViewById(R.id.btnreceipt);
        btnSignature.setOnClickListener(this);
        btnReceipt.setOnClickListener(this);

        imgExpenseDate.setOnClickListener(this);
        imgExpenseDueDate.setOnClickListener(this);

        // Submit starts the whole validate and post chain in callPostWebService.
        view.findViewById(R.id.submit).setOnClickListener(this);



        btnAdd.setOnClickListener(this);

        // Ticking swaps the expense types to the fixed-asset subset, clears and disables the
        // employee field, and unticks and disables inventory. Unticking restores the full list and
        // discards any depreciation forms. In both cases the names are re-sorted and rows are
        // redrawn without adding one.
        chkFixedAsset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the fixed-asset permission, the click is undone by unchecking the box,
                // and nothing else changes.
                if(pref.getPERMISSION_FIXEDASSET()) {
                    listExpenseType.clear();
                    if (chkFixedAsset.isChecked()) {
                        spEmployee.setText("");
                        spEmployee.setEnabled(false);
                        imgEmployee.setEnabled(false);
                        chkInventory.setChecked(false);
                        chkInventory.setEnabled(false);
                        // A copy is taken so that sorting it below leaves listOfFixedAssetExpense
                        // and masterListofExpenseType in their stored order.
                        listofExpenseType = new ArrayList<>(listOfFixedAssetExpense);
                    } else {
                        spEmployee.setEnabled(true);
                        imgEmployee.setEnabled(true);
                        chkInventory.setEnabled(true);
                        listDepForm.clear();
                        listofExpenseType = new ArrayList<>(masterListofExpenseType);
                    }

                    // listExpenseType is rebuilt only when the new list is non-empty. If it is
                    // empty, the clear above leaves the rows with no names to offer.
                    if (listofExpenseType.size() > 0) {
                        listExpenseType.clear();

                        Collections.sort(listofExpenseType, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                return lhs.get("GL_Account_Name").compareTo(rhs.get("GL_Account_Name"));
                            }
                        });


                        for (HashMap<String, String> map : listofExpenseType) {
                            listExpenseType.add(map.get("GL_Account_Name"));

                        }
                    }
                    // Rows keep their stored GL_Item_Name even when it is not in the new list.
                    // callPostWebService then rejects those rows with "Select Expense for all
                    // records" until a listed type is picked.
                    setExpenseItems(0);
                }else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    chkFixedAsset.setChecked(false);
                }
            }
        });

        // Inventory mode mirrors the fixed-asset toggle, but it also hides the add button and
        // keeps only the first row. The inventory request takes its GL_Account_Type_Id from
        // listOfItems.get(0) alone.
        chkInventory.setOnClickListener(v -> {
            if (pref.getPERMISSION_INVENTORYITEMS()){
                listExpenseType.clear();
                if (chkInventory.isChecked()){
                    spEmployee.setText("");
                    spEmployee.setEnabled(false);
                    imgEmployee.setEnabled(false);
                    chkFixedAsset.setChecked(false);
                    chkFixedAsset.setEnabled(false);
                    listofExpenseType = new ArrayList<>(listOfInventory);
                    btnAdd.setVisibility(View.INVISIBLE);
                    // For example, three rows shrink to a copy of row 0. setExpenseItems(0) below
                    // then draws that single row and changeTotalAmount drops the removed amounts
                    // from the total.
                    if (listOfItems.size()>1){
                        HashMap<String, String> map = new HashMap<>(listOfItems.get(0));
                        listOfItems.clear();
                        listOfItems.add(map);
                    }
                } else {
                    spEmployee.setEnabled(true);
                    imgEmployee.setEnabled(true);
                    chkFixedAsset.setEnabled(true);
                    listDepForm.clear();
                    listofExpenseType = new ArrayList<>(masterListofExpenseType);
                    btnAdd.setVisibility(View.VISIBLE);
                }
                if (listofExpenseType.size() > 0) {
                    listExpenseType.clear();

                    Collections.sort(listofExpenseType, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                            return lhs.get("GL_Account_Name").compareTo(rhs.get("GL_Account_Name"));
                        }
                    });


                    for (HashMap<String, String> map : listofExpenseType) {
                        listExpenseType.add(map.get("GL_Account_Name"));

                    }
                }

                setExpenseItems(0);

            } else {
                // Without the inventory permission, the tick is undone and the lists stay as they
                // were.
                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                chkInventory.setChecked(false);
            }
        });
        setTitle(getString(R.string.recordexpense));
        return view;
    }

    /*
     *#########################################
     *#########################################
     *   OnClick method
     *   @param View v
     *#########################################
     *#########################################
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the view id. The two checkboxes have their own listeners set in
        // onCreateView.
        switch (v.getId())
        {
            case R.id.btnsignature:
                openSignatureDialog();
                break;
            case R.id.btnreceipt:
                selectImage();
                break;
            case R.id.btnadd:
                setExpenseItems(1);
                break;
            case R.id.imgduedate:
                callDueDatePicker();
                break;
            case R.id.imgexpensedate:
                callDatePicker();
                break;
            case R.id.submit:
                callPostWebService();
                break;
        }
    }

    /*
     *#########################################
     *#########################################
     *   Call Expense Date Picker Dialog
     *#########################################
     *#########################################
     */
    private void callDatePicker() {
        // The expense date uses PastDatePickerDialog, while the due date below uses
        // DatePickerFragment. The picker writes the chosen date straight into the given EditText.
        PastDatePickerDialog datePicker = new PastDatePickerDialog();
        datePicker.setEditTextToDisplay(edtExpenseDate);
        datePicker.show(getChildFragmentManager(), null);
    }

    /*
     *#########################################
     *#########################################
     *   Call Due Date Picker Dialog
     *#########################################
     *#########################################
     */
    private void callDueDatePicker() {
        DatePickerFragment datePicker = new DatePickerFragment();
        datePicker.setEditTextToDisplay(edtExpenseDueDate);
        datePicker.show(getChildFragmentManager(), null);
    }

    /*
     *#########################################
     *#########################################
     *   Call Post Webservice
     *#########################################
     *#########################################
     */
    private void callPostWebService()
    {
        // Reset on every submit so the line-item loop below decides afresh whether this bill
        // crosses a voucher limit.
        requiresVoucher = false;
        String strEmp =  spEmployee.getText().toString().trim();
        String strVen =  spVendor.getText().toString().trim();
        String strPayee = edtPayee.getText().toString().trim();
        String strNote = edtNote.getText().toString().trim();
        String strExpenseDate = edtExpenseDate.getText().toString().trim();
        String strExpenseDueDate = edtExpenseDueDate.getText().toString().trim();


        // A branch is required only for users without access to all branches. Users with access to
        // all branches may leave it blank, and then no Branch_Identifier is sent.
        if(!SchoolBranch.hasAllBranches && !listBranch.contains(spBranch.getText().toString()))
        {
            Utils.showToast(getActivity(), getString(R.string.select_branch));
        }
        else if(!listEmployee.contains(strEmp) && !listVendors.contains(strVen))
        {
            Utils.showToast(getActivity(), strEmployee[0] + " " + getString(R.string.or) + " " + strVendor[0]);
        }
        else if(strEmp.length() >0 && strVen.length() > 0)
        {
            Utils.showToast(getActivity(), strEmployee[0] + " " + getString(R.string.or) + " " + strVendor[0]);
        }
        else if(strPayee.length() == 0)
        {
            Utils.showToast(getActivity(), getString(R.string.payee_amount));
        }
        else if(!listCurrency.contains(spCurrency.getText().toString())) {
            Utils.showToast(getActivity(), strCurrency[0]);
        }
        else if(strExpenseDate.length()==0)
        {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.expense_date));
        }
        else if(strExpenseDueDate.length()==0)
        {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.expense_due_date));

        }
        else if(!Utils.chkUIDateIsValid(strExpenseDate) || !Utils.chkUIDateIsValid(strExpenseDueDate))
        {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
        }
        else if(totalAmount <= 0.0){
            Utils.showToast(getActivity(), getString(R.string.bill_less_zero));
        }
        else {
            try {
                // The due date may equal the expense date but not fall before it. A parse failure
                // is only logged, and the ordering check is skipped.
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                Date date1 = formatter.parse(strExpenseDate);
                Date date2 = formatter.parse(strExpenseDueDate);
                if (date2.before(date1)) {
                    Utils.showToast(getActivity(), "Expense Due Date Cannot Be Before The Expense Date");
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            try {
                // Looks up the currency map through the index of the shown symbol. The earlier
                // contains check guarantees the index is not -1.
                int currencyId = Integer.parseInt(listofCurrency.get(listCurrency.indexOf(spCurrency.getText().toString())).get("Currency_Identifier"));

                globalBundle.putString("Currency_Identifier", Integer.toString(currencyId));
                globalBundle.putString("GL_Document_Content", imagebase64format);


                // Branch is optional at this point. A blank branch allowed by the all-branches
                // rule just leaves Branch_Identifier out.
                if(listBranch.contains(spBranch.getText().toString())) {
                    int intbranchId = Integer.parseInt(listofBranch.get(listBranch.indexOf(spBranch.getText().toString()))
                            .get("Branch_Identifier"));

                    globalBundle.putString("Branch_Identifier", Integer.toString(intbranchId));
                }
                // An employee is either a teacher or a staff member. Teacher_Identifier is tried
                // first, so an employee with both ids is recorded as a teacher.
                if(listEmployee.contains(strEmp))
                {
                    if(getText(listofEmployee.get(listEmployee.indexOf(strEmp))
                            .get("Teacher_Identifier")).length() >0)
                    {
                        int strTeacherID = Integer.parseInt(listofEmployee.get(listEmployee.indexOf(strEmp))
                                .get("Teacher_Identifier"));

                        globalBundle.putString("Teacher_Identifier", String.valueOf(strTeacherID));

                        globalBundle.putString("GL_Document_Type", "Expense Signature Image");


                    }
                    else if(getText(listofEmployee.get(listEmployee.indexOf(strEmp))
                            .get("Staff_Identifier")).length()>0)
                    {
                        int strStaffID = Integer.parseInt(listofEmployee.get(listEmployee.indexOf(strEmp))
                                .get("Staff_Identifier"));
                        globalBundle.putString("Staff_Identifier", String.valueOf(strStaffID));
                        globalBundle.putString("GL_Document_Type", "Expense Signature Image");

                    }

                }
                else if(listVendors.contains(strVen))
                {
                    // The "New Vendor" entry is in listVendors with identifier "0", so this parse
                    // also succeeds for it.
                    int intvendorid = Integer.parseInt(listofVendors.get(listVendors.indexOf(strVen)).get("School_Vendor_Identifier"));

                    globalBundle.putString("GL_Document_Type", "Expense Receipt Image");

                    globalBundle.putString("School_Vendor_Identifier", Integer.toString(intvendorid));
                }
                else {
                    Utils.showToast(getActivity(), strEmployee[0] + " " + getString(R.string.or) + " " + strVendor[0]);
                }
                globalBundle.putString("Payer_Payee", strPayee);

                globalBundle.putString("Transaction_Description", strNote);
                // Amount and Transaction_Type are rewritten on every submit. Changes made to
                // Transaction_Type by the payment dialog on an earlier attempt therefore do not
                // carry over.
                globalBundle.putString("Amount", String.valueOf(totalAmount));
                globalBundle.putString("Transaction_Type", "Expense Bill");

                // Dates are converted to the API format once here, and both submit paths read
                // these converted values.
                globalBundle.putString("Expense_Date", Utils.sendDateToApi(strExpenseDate));
                globalBundle.putString("Expense_Due_Date", Utils.sendDateToApi(strExpenseDueDate));

                // Every row must name a listed expense type and carry a positive amount, and the
                // first bad row stops the submit. A name that was typed but not picked from the
                // dropdown counts as unnamed, because only onItemClick stores GL_Item_Name.
                for (HashMap<String, String> map : listOfItems) {
                    if (getText(map.get("GL_Item_Name")).trim().length() == 0 || !listExpenseType.contains(map.get("GL_Item_Name"))) {
                        Utils.showToast(getActivity(), "Select Expense for all records");
                        llayout.requestFocus();
                        return;
                    } else if (getText(map.get("GL_Item_Amount")).trim().length() == 0 || Double.valueOf(map.get("GL_Item_Amount")) <= 0) {
                        Utils.showToast(getActivity(), "Expense amount cannot be zero(0)");
                        llayout.requestFocus();
                        return;
                    } else {
                        // The voucher rule compares each line's limit with the whole bill total,
                        // not the line amount. With a limit of 500 and lines of 300 and 250, the
                        // total of 550 reaches the limit and a voucher is offered. A limit of 0
                        // never triggers one.
                        double voucherLimit = Double.parseDouble(convertNullToZerp(map.get("Expense_Voucher_Limit")));
                        if (voucherLimit > 0 && voucherLimit <= totalAmount) {
                            requiresVoucher = true;
                        }
                    }
                }

                    // Each branch leads to checkVoucher: directly here, or after the fixed-asset
                    // forms are saved or the inventory item request succeeds.
                    if(chkFixedAsset.isChecked())
                    {
                        showFixedAssetDialog();
                    } else if (chkInventory.isChecked()) {
                        showInventoryDialog();
                    }
                    else
                        {
                        checkVoucher();
                    }
            }catch (Exception ae)
            {
                ae.printStackTrace();
            }

        }

    }

    /**
     * Decides between the two submit paths. Without a voucher, or after NO, it asks whether to pay
     * now in confirmPaymentDialog. After YES it goes through approver selection to submitBillOnly,
     * so a bill with a voucher is always posted unpaid.
     */
    final void checkVoucher(){
        if(requiresVoucher) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Expense Payment Voucher");
            builder.setMessage("The total amount entered has exceeded limit for the selected expense account(s).\n" +
                    "Do you want to create and expense payment voucher ?");
            builder.setNegativeButton("NO, Don't create a voucher", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // The flag is cleared so that a bill-only submit chosen next does not build a
                    // voucher.
                    requiresVoucher = false;
                    confirmPaymentDialog();
                }
            });

            builder.setPositiveButton("YES, Create a voucher", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    selectAuthorizedSign();


                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        else {
            confirmPaymentDialog();
        }
    }

    /**
     * Opens a dialog for drawing a signature. Done stores the drawing in imgView, in Constant and
     * as base64 in imagebase64format, replacing any receipt image. An empty drawing clears them
     * instead.
     */
    private void openSignatureDialog()
    {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.signature_screen);
        dialog.setTitle("Signature");
        dialog.show();

        final SignatureView mSignatureView = dialog.findViewById(R.id.signatureView);
        Button btnClear = dialog.findViewById(R.id.clear);
        btnClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignatureView.clearSignature();
            }
        });



        Button btnDone = dialog.findViewById(R.id.done);
        btnDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // getImage returning null is treated as "no signature". The shared flag and bitmap
                // are cleared, but imagebase64format keeps its previous value.
                Bitmap imgBitmap = mSignatureView.getImage();
                if(imgBitmap !=null)
                {
                    imagebase64format = Constant.encodeTobase64(imgBitmap);
                    Constant.setBitmapImage(imgBitmap);
                    Constant.setSignature(true);
                    imgView.setImageBitmap(Constant.getBitmapImage());
                    imgView.setBackgroundColor(getResources().getColor(R.color.whitecolor));

                }
                else
                {
                    Constant.setSignature(false);
                    Constant.setBitmapImage(null);
                    imgView.setImageBitmap(Constant.getBitmapImage());
                    imgView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
                }

                dialog.dismiss();

            }
        });
        // When no signature is saved, the pad is cleared explicitly.
        if(!Constant.getSignature())
        {
            mSignatureView.clearSignature();
        }

    }

    /**
     * Collects one depreciation form per line item, paged with back and next arrows that save the
     * current form before moving. Save closes the dialog only once listDepForm holds a form for
     * every item, then continues to checkVoucher. Cancel keeps any forms saved so far for the next
     * opening.
     */
    private void showFixedAssetDialog() {
        Dialog dialogFixedAsset = new Dialog(getActivity());
        dialogFixedAsset.setContentView(R.layout.depreciation_form_layout);

        tvName = (TextView) dialogFixedAsset.findViewById(R.id.tvname);
        tvCount = (TextView) dialogFixedAsset.findViewById(R.id.tvcount);
        etDepName = (TextInputEditText) dialogFixedAsset.findViewById(R.id.etdepname);
        etDepRate = (TextInputEditText) dialogFixedAsset.findViewById(R.id.etdeprate);
        etDepYear = (TextInputEditText) dialogFixedAsset.findViewById(R.id.etdepyear);
        etBeginDate = (TextInputEditText) dialogFixedAsset.findViewById(R.id.etbegindate);
        etAssetNumber = (TextInputEditText) dialogFixedAsset.findViewById(R.id.etassestnum);
        etDepMethod = (TextInputEditText) dialogFixedAsset.findViewById(R.id.etdepmethod);
        etDepLocation = (TextInputEditText) dialogFixedAsset.findViewById(R.id.etdeplocation);
        etDetails  = (EditText) dialogFixedAsset.findViewById(R.id.edtdesc);
        imgBasis = (ImageView) dialogFixedAsset.findViewById(R.id.imgdepbasis);
        spDepBasis = (AutoCompleteTextView) dialogFixedAsset.findViewById(R.id.spdepbasis);

        ImageView imgBack = (ImageView) dialogFixedAsset.findViewById(R.id.imgback);
        ImageView imgNext = (ImageView) dialogFixedAsset.findViewById(R.id.imgnext);
        List<String> listBasis = new ArrayList<>();
        listBasis.add("Month");
        listBasis.add("Year");

        setDropdownFilter(spDepBasis,imgBasis,listBasis);



        // Each opening starts at the first form, and formCount is fixed at the current number of
        // rows.
        listIndex = 0;
        listcount=1;
        int formCount = listOfItems.size();
        // Reopening shows the first saved form. mapDepform then refers to the stored map itself,
        // so the next validation refills that stored entry in place.
        if (listDepForm.size() > 0){
            mapDepform = listDepForm.get(0);
            setDepFormData(mapDepform);
        } else {
            setDepFormData(new HashMap<>());
        }
        imgBack.setEnabled(false);
        tvCount.setText(listcount+"/"+formCount);

        // Back saves the current form at listIndex, replacing or appending, and steps back one. If
        // validation fails, the index stays and the fields are reloaded from listDepForm, or
        // blanked, which drops what was typed. At the first form, listIndex reaches -1, and the
        // else branch resets to form 1 and disables back.
        imgBack.setOnClickListener(v -> {
            if (listIndex <= formCount-1 && validateDepFormData()) {
                HashMap<String, String> listMap2 = new HashMap<>(mapDepform);
                if (listIndex < listDepForm.size()) {
                    listDepForm.set(listIndex, listMap2);
                } else {
                    listDepForm.add(listMap2);
                }
                // With three items at index 1 and a valid form: the form is stored at 1, listIndex
                // becomes 0 and the counter shows "1/3".
                listIndex--;
                listcount = listIndex+1;
            }
            if (listIndex >= 0) {
                if (listIndex < listDepForm.size()) {
                    setDepFormData(listDepForm.get(listIndex));
                } else {
                    setDepFormData(new HashMap<>());
                }
                tvCount.setText(listcount+"/"+formCount);
                imgNext.setEnabled(true);
            } else {
                imgBack.setEnabled(false);
                listcount = 1;
                listIndex = 0;
                tvCount.setText(listcount+"/"+formCount);
            }
        });
        // Next saves the current form, replacing it when one exists at listIndex and appending
        // otherwise, then advances. Going past the last form is clamped back to it and disables
        // next. With two items at index 1: the form is stored, listIndex becomes 2 and listcount 3
        // > 2, so both are clamped to the second form.
        imgNext.setOnClickListener(v -> {

            if (listIndex == 0) {
                if (listDepForm.size() > 0) {
                    if (validateDepFormData()) {
                        // A copy is stored because validateDepFormData clears and refills the
                        // single mapDepform. Storing the object itself would let the next form
                        // overwrite this entry.
                        HashMap<String, String> listMap2 = new HashMap<>(mapDepform);
                        listDepForm.set(listIndex, listMap2);
                        listIndex++;
                        listcount = listIndex+1;
                    }
                } else {
                    if (validateDepFormData()) {
                        HashMap<String, String> listMap2 = new HashMap<>(mapDepform);
                        listDepForm.add(listMap2);
                        listIndex++;
                        listcount = listIndex+1;
                    }
                }
            } else if (listIndex < formCount) {
                if (listIndex < listDepForm.size()) {
                    if (validateDepFormData()) {
                        HashMap<String, String> listMap2 = new HashMap<>(mapDepform);
                        listDepForm.set(listIndex, listMap2);
                        listIndex++;
                        listcount = listIndex+1;
                    }
                } else {
                    if (validateDepFormData()) {
                        HashMap<String, String> listMap2 = new HashMap<>(mapDepform);
                        listDepForm.add(listMap2);
                        listIndex++;
                        listcount = listIndex+1;
                    }
                }
            }
            // The clamp below runs before setDepFormData, which reads listOfItems.get(listIndex),
            // so that read never goes past the last row.
            if (listcount <= formCount) {
                if (listIndex < listDepForm.size()) {
                    setDepFormData(listDepForm.get(listIndex));
                } else {
                    setDepFormData(new HashMap<>());
                }
                tvCount.setText(listcount+"/"+formCount);
                imgBack.setEnabled(true);
            } else {
                imgNext.setEnabled(false);
                listcount = formCount;
                listIndex = formCount-1;
                tvCount.setText(listcount+"/"+formCount);
            }
        });

        // The begin date uses DatePickerFragment, which writes into etBeginDate.
        dialogFixedAsset.findViewById(R.id.imgdate).setOnClickListener(v -> {
            DatePickerFragment dialogFragment = new DatePickerFragment();
            dialogFragment.setEditTextToDisplay(etBeginDate);
            dialogFragment.show(getChildFragmentManager(), null);

        });

        // Save validates and stores the current form. mapDepform itself is stored here, not a
        // copy, so it stays shared with listDepForm.
        dialogFixedAsset.findViewById(R.id.btnsave).setOnClickListener(v -> {
            if (validateDepFormData()) {
                if (listIndex < listDepForm.size()) {
                    listDepForm.set(listIndex, mapDepform);
                } else {
                    listDepForm.add(mapDepform);
                }
                // For example, three line items with two saved forms shows the "enter info for all
                // assets" toast and keeps the dialog open.
                if (listDepForm.size() == listOfItems.size()) {

                    dialogFixedAsset.dismiss();
                    checkVoucher();


                } else {
                    Utils.showToast(getActivity(), getString(R.string.enter_info_all_assets));
                }
            }
        });

        dialogFixedAsset.findViewById(R.id.imgcancel).setOnClickListener(v -> {
            dialogFixedAsset.dismiss();
        });





        dialogFixedAsset.show();
    }

    /**
     * Creates or updates the inventory item behind an inventory expense. Picking an existing item
     * fills the fields and locks the name. Submit sends a PUT for an existing item or a POST for a
     * new one, and continues to checkVoucher only when the server accepts it.
     */
    private void showInventoryDialog() {
        AutoCompleteTextView spInvItems,spCategory;
        ImageView imgCategory,imgInvItems;
        TextInputEditText edtName,edtPrice,edtSKU,edtDesc;

        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.createupdate_inventoryitem);

        spInvItems = (AutoCompleteTextView) dialog.findViewById(R.id.spinventoryitem);
        spCategory = (AutoCompleteTextView) dialog.findViewById(R.id.spcategory);
        imgCategory = (ImageView) dialog.findViewById(R.id.imgcategory);
        imgInvItems = (ImageView) dialog.findViewById(R.id.imginventoryitem);
        edtName = (TextInputEditText) dialog.findViewById(R.id.edtname);
        edtPrice = (TextInputEditText) dialog.findViewById(R.id.edtprice);
        edtSKU = (TextInputEditText) dialog.findViewById(R.id.edtsku);
        edtStock = (TextInputEditText) dialog.findViewById(R.id.edtstock);
        edtDesc = (TextInputEditText) dialog.findViewById(R.id.edtdesc);


        // The adapters take listInventItems and listCategory as they are now. Items or categories
        // that arrive later appear only when the dialog is opened again.
        spInvItems.setAdapter(spinnerAdap2(listInventItems));
        spCategory.setAdapter(spinnerAdap2(listCategory));
        setDropdownFilter(spCategory, imgCategory,listCategory);
        setDropdownFilter(spInvItems, imgInvItems,listInventItems);



        // Reset for every opening so that values from an earlier item are not sent with a new one.
        // Picking an item or returning from AddStockDialog overwrites them.
        stock = "0";
        purchasePrice = "0";
        // Looks up the picked name's map by index and copies its fields into the form. Name is
        // disabled so the PUT keeps the stored name.
        spInvItems.setOnItemClickListener((parent, view, position, id) -> {
            HashMap<String, String> map;
            if(listInventItems.contains(spInvItems.getText().toString()))
            {
                int indexOfItem = listInventItems.indexOf(spInvItems.getText().toString());
                map = listOfInventoryItems.get(indexOfItem);
                edtName.setText(map.get("Item_Name"));
                edtName.setEnabled(false);
                edtPrice.setText(map.get("Selling_Unit_Price"));
                edtSKU.setText(getText(map.get("SKU")));
                purchasePrice = convertNullToZerp(map.get("Purchase_Unit_Price"));
                String tempStock = convertNullToZerp(map.get("Item_Quantity"));
                // A non-empty quantity shows as, for example, "5 In Stock", and stock takes that
                // quantity. Otherwise the field invites the user to receive stock and stock stays
                // "0".
                if(tempStock.trim().length()>0){
                    tempStock = tempStock + " In Stock";
                    stock = convertNullToZerp(map.get("Item_Quantity"));
                    edtStock.setText(tempStock);
                } else {
                    edtStock.setText("Receive Stock");
                }
                edtDesc.setText(getText(map.get("Item_Description")));

                // Category is matched by identifier, ignoring case. If no category matches,
                // spCategory keeps its current text.
                for (HashMap<String, String> category:listOfCategory) {
                    if (getText(map.get("Inventory_Category_Identifier")).equalsIgnoreCase(category.get("Inventory_Category_Identifier"))){
                        spCategory.setText(category.get("Category_Name"));
                        break;
                    }
                }

            }
        });

        spInvItems.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the item text unlocks the name, so a new item can be typed and posted
                // instead.
                if(s.toString().trim().length() == 0)
                {
                    edtName.setEnabled(true);
                }
            }
        });

        // Stock is edited only through AddStockDialog. Its result comes back in onActivityResult
        // and updates stock, purchasePrice and this field.
        edtStock.setOnClickListener(view -> {
            openStockDialog();
        });


        dialog.findViewById(R.id.btnsubmit).setOnClickListener(v -> {
            try {
                // Name is the only field checked before the request.
                if (edtName.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(), "Enter Inventory Item Name");
                    return;
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("inventory_name", edtName.getText().toString().trim());
                jsonObject.put("item_name", edtName.getText().toString().trim());
                // The school id is sent under two key spellings, like the name and branch, as the
                // inventory_item endpoint receives them.
                jsonObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                jsonObject.put("school_id", Integer.valueOf(pref.getSchoolId()));
                if (listCategory.contains(spCategory.getText().toString())) {
                    jsonObject.put("category_id", listOfCategory.get(listCategory.indexOf(spCategory.getText().toString()))
                            .get("Inventory_Category_Identifier"));
                } else {
                    // JSONObject.put with a null value removes the key, so no category_id is sent
                    // when the category text is not a listed name.
                    jsonObject.put("category_id", null);
                }
                jsonObject.put("purchase_price", purchasePrice);
                // An empty or non-numeric price makes Double.valueOf throw. The outer catch logs
                // it, the dialog stays open and nothing is sent.
                jsonObject.put("selling_price", Double.valueOf(edtPrice.getText().toString()));
                jsonObject.put("sku", edtSKU.getText().toString());
                jsonObject.put("description", edtDesc.getText().toString().trim());
                // stock is "0", a picked item's quantity, or the value returned by AddStockDialog.
                jsonObject.put("quantity", Double.valueOf(stock));
                jsonObject.put("Created_By", pref.getName());
                // The account type comes from the first row only, which is why inventory mode
                // keeps a single row.
                jsonObject.put("GL_Account_Type_Id", listOfItems.get(0).get("GL_Account_Type_Identifier"));

                if (listBranch.contains(spBranch.getText().toString())) {
                    jsonObject.put("Branch_Identifier", listofBranch.get(
                            listBranch.indexOf(spBranch.getText().toString()))
                            .get("Branch_Identifier"));
                    jsonObject.put("branch_id", listofBranch.get(
                            listBranch.indexOf(spBranch.getText().toString()))
                            .get("Branch_Identifier"));
                }

                // The picked item's id is kept for the bill; a new item has none yet.
                inventoryID = null;
                if (listInventItems.contains(spInvItems.getText().toString())) {
                    inventoryID = listOfInventoryItems.get(
                            listInventItems.indexOf(spInvItems.getText().toString()))
                            .get("Inventory_Item_Identifier");
                    jsonObject.put("inventory_item_id", Integer.valueOf(inventoryID));
                }

                // The same body goes to one URL. The HTTP method chosen below decides between
                // update and create.
                Map<String,String> map  = new HashMap<>();
                map.put("body", jsonObject.toString());
                map.put("url", Constant.URL + "inventory_item");
                // The dialog closes before the request. On failure the user is back on the main
                // form with the values still filled in, and can submit again.
                dialog.dismiss();
                if (listInventItems.contains(spInvItems.getText().toString())) {
                    new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {

                            try {

                                JSONObject jsonObject = new JSONObject(response);
                                // For the PUT, any "status" key counts as success, and the
                                // returned quantity is written into the cached item.
                                if (jsonObject.has("status")) {

                                    try {
                                        listOfInventoryItems.get(listInventItems.indexOf(spInvItems.getText().toString())).put("Item_Quantity", String.format(Locale.US, "%s", jsonObject.getString("quantity")));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Cleared after the update, so the stock value is not sent
                                    // again by a later submit in this dialog.
                                    stock = "";
                                    checkVoucher();

                                } else {
                                    displayErrorAlert(jsonObject.getString("message"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                        }

                        @Override
                        public void onFailed(String error) {
                            displayErrorAlert(error);
                        }
                    });
                } else {
                    new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            try {

                                JSONObject jsonObject = new JSONObject(response);
                                // For the POST, only a status of "ok" counts as success. Items are
                                // reloaded so the new item shows in later openings, while
                                // inventoryID stays null for this bill.
                                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("ok")) {

                                    getInventoryItems();
                                    checkVoucher();
                                } else {
                                    displayErrorAlert(jsonObject.getString("message"));
                                    stock = "";
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }

                        @Override
                        public void onFailed(String message) {
                            displayErrorAlert(message);
                            stock = "";
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        dialog.show();
    }

    /**
     * Shows AddStockDialog with the current stock and purchase price. Any dialog already shown
     * under the "dialog1" tag is removed first so only one is open. The target fragment returns
     * the result to onActivityResult. The cast requires the host activity to be MainActivity.
     */
    private void openStockDialog(){
        FragmentTransaction ft = ((MainActivity) getActivity())
                .getSupportFragmentManager().beginTransaction();

        Fragment prev = ((MainActivity) getActivity())
                .getSupportFragmentManager().findFragmentByTag("dialog1");

        if (prev != null) {
            ft.remove(prev);
        }

        // The transaction goes on the back stack, so Back closes the stock dialog before it leaves
        // this screen.
        ft.addToBackStack(null);

        Bundle b1 = new Bundle();
        b1.putString("stock_number", String.valueOf(stock));
        b1.putString("purchase_price", String.valueOf(purchasePrice));

        DialogFragment newFragment = new AddStockDialog();

        newFragment.setArguments(b1);
        newFragment.setTargetFragment(this, 12);
        newFragment.show(ft, "dialog1");
    }

    /**
     * Reloads the inventory items. Both lists are cleared before parsing, so a malformed response
     * leaves them empty or partly filled rather than stale.
     */
    private void getInventoryItems() {
        Map<String,String> map = new HashMap<>();
        map.put("url", Constant.URL + "inventory_item?school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                // isAdded guards against the response arriving after the fragment has left its
                // activity.
                if (RecordExpenseFragment.this.isAdded()) {
                    listOfInventoryItems.clear();
                    listInventItems.clear();

                    try {



                        JSONArray jsonArray = new JSONArray(response);
                        HashMap<String, String> map;
                        JSONObject jsonObject;

                        if (jsonArray.length() > 0) {
                            for (int k = 0; k < jsonArray.length(); k++) {
                                jsonObject = jsonArray.getJSONObject(k);

                                map = new HashMap<>();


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
                                // Branch_Identifier uses optString because not every item has one.
                                // The other fields use getString, so a single missing field throws
                                // and ends the parse for the rest of the items.
                                map.put("Branch_Identifier", jsonObject.optString("Branch_Identifier"));


                                listOfInventoryItems.add(map);
                            }
                        }



                        // listInventItems is built only after sorting, so its order matches
                        // listOfInventoryItems. A parse exception before this point leaves the
                        // name list empty.
                        if (listOfInventoryItems.size() > 0) {

                            Collections.sort(listOfInventoryItems, new Comparator<HashMap<String, String>>() {
                                @Override
                                public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                    return lhs.get("Item_Name").compareTo(rhs.get("Item_Name"));
                                }
                            });


                            for (HashMap<String, String> map1 : listOfInventoryItems) {
                                listInventItems.add(map1.get("Item_Name"));
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String message) {
                if (RecordExpenseFragment.this.isAdded()) {
                }
            }
        });
    }

    /**
     * Same pattern as getInventoryItems, for categories sorted by Category_Name. The inventory
     * dialog uses these to turn a category name into its identifier.
     */
    private void getCategories() {
        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "inventory_category?school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (RecordExpenseFragment.this.isAdded()) {
                    listOfCategory.clear();
                    listCategory.clear();
                    try {


                        JSONArray jsonArray = new JSONArray(response);
                        HashMap<String, String> map;
                        JSONObject jsonObject;

                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject = jsonArray.getJSONObject(i);

                                map = new HashMap<>();

                                map.put("Inventory_Category_Identifier", jsonObject.getString("Inventory_Category_Identifier"));
                                map.put("Category_Name", jsonObject.getString("Category_Name"));
                                map.put("Category_Description", jsonObject.getString("Category_Description"));
                                map.put("Branch_Identifier", jsonObject.optString("Branch_Identifier"));
                                map.put("Total_Selling_Value", jsonObject.getString("Total_Selling_Value"));
                                map.put("Total_Purchase_Value", jsonObject.getString("Total_Purchase_Value"));
                                map.put("Category_Quantity", jsonObject.getString("Category_Quantity"));
                                map.put("Category_Item_Quantity", jsonObject.getString("Category_Item_Quantity"));
                                map.put("Created_By", jsonObject.getString("Created_By"));
                                map.put("Updated_By", jsonObject.getString("Updated_By"));
                                map.put("Created_Datetime", jsonObject.getString("Created_Datetime"));
                                map.put("Updated_Datetime", jsonObject.getString("Updated_Datetime"));




                                listOfCategory.add(map);
                            }
                        }



                        if (listOfCategory.size() > 0) {
                            Collections.sort(listOfCategory, new Comparator<HashMap<String, String>>() {
                                @Override
                                public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                    return lhs.get("Category_Name").compareTo(rhs.get("Category_Name"));
                                }
                            });


                            for (HashMap<String, String> map1 : listOfCategory) {
                                listCategory.add(map1.get("Category_Name"));
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailed(String message) {
                if (RecordExpenseFragment.this.isAdded()) {
                }

            }
        });
    }

    /**
     * Asset name, rate, years, begin date and description are required, checked in that order with
     * the first gap shown as a toast. Asset number, method, location and basis may be empty. Only
     * a full pass refills mapDepform and returns true.
     */
    private boolean validateDepFormData() {
        boolean result = false;
        if (getText(etDepName.getText().toString()).trim().length() == 0) {
            Utils.showToast(getActivity(), "Enter Asset Name");
        } else if (getText(etDepRate.getText().toString()).trim().length() == 0) {
            Utils.showToast(getActivity(), "Enter Depreciation Rate");
        } else if (getText(etDepYear.getText().toString()).trim().length() == 0) {
            Utils.showToast(getActivity(), "Enter Depreciation Years");
        } else if (getText(etBeginDate.getText().toString()).trim().length() == 0) {
            Utils.showToast(getActivity(), "Enter Begin Date");
        }  else if (getText(etDetails.getText().toString()).trim().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.description));
        } else {
            // mapDepform is cleared before refilling. Any list entry that is this same map object
            // therefore changes too, which is why the navigation handlers store copies.
            mapDepform.clear();
            mapDepform.put("Asset_Name", etDepName.getText().toString());
            mapDepform.put("Dep_Rate", etDepRate.getText().toString());
            mapDepform.put("Dep_Year", etDepYear.getText().toString());
            mapDepform.put("Begin_Year", etBeginDate.getText().toString());
            mapDepform.put("Details", etDetails.getText().toString());
            mapDepform.put("Asset_Number", etAssetNumber.getText().toString());
            mapDepform.put("Basis", spDepBasis.getText().toString());
            mapDepform.put("Dep_Location", etDepLocation.getText().toString());
            mapDepform.put("Dep_Method", etDepMethod.getText().toString());
            result = true;
        }
        return result;
    }

    /**
     * Fills the form from one stored map, where missing keys show as empty fields. The header
     * always names the row at listIndex, so the caller must set listIndex first. The parameter
     * shadows the mapDepform field.
     */
    private void setDepFormData(HashMap<String, String> mapDepform) {

        List<String> listBasis = new ArrayList<>();
        listBasis.add("Month");
        listBasis.add("Year");

        tvName.setText(listOfItems.get(listIndex).get("GL_Item_Name"));
        etDepName.setText(mapDepform.get("Asset_Name"));
        etDepRate.setText(mapDepform.get("Dep_Rate"));
        etDepYear.setText(mapDepform.get("Dep_Year"));
        etBeginDate.setText(mapDepform.get("Begin_Year"));
        etAssetNumber.setText(mapDepform.get("Asset_Number"));
        etDetails.setText(mapDepform.get("Details"));
        etDepLocation.setText(mapDepform.get("Dep_Location"));
        etDepMethod.setText(mapDepform.get("Dep_Method"));
        // Basis is set only when the stored value matches Month or Year, ignoring case. Otherwise
        // the field keeps its previous text.
        for (String basis : listBasis) {
            if (basis.equalsIgnoreCase(mapDepform.get("Basis"))) {
                spDepBasis.setText(basis);
            }
        }
    }

    /*
     *#########################################
     *#########################################
     *   OnActivityResult
     *   @params int requestCode, int resultCode, Intent data
     *#########################################
     *#########################################
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        // Handles three results: a camera photo, a gallery pick, and the stock result from
        // AddStockDialog. The image cases end with a Uri in selectedImage, which the code below
        // turns into a file path and shows in imgView.
        super.onActivityResult(requestCode,resultCode,data);
        Uri selectedImage = null;
        this.data = data;

        // 12 is the target request code set in openStockDialog.
        switch (requestCode){
            case SELECT_CAMERA:
                if (resultCode==Activity.RESULT_OK && data !=null) {
                    // The capture intent carries no output location, so the camera returns only a
                    // small bitmap in the "data" extra. It is inserted into the media store to get
                    // a content Uri like a gallery pick.
                    Bitmap bmp = (Bitmap) data.getExtras().get("data");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    final String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),bmp, "title" , null);
                    selectedImage = Uri.parse(path);
                }
                break;
            case SELECT_GALLERY:
                if (resultCode==Activity.RESULT_OK && data !=null) {
                    selectedImage = data.getData();
                }
                break;
            case 12:
                String temp;

                // The stock dialog returns the quantity as a string and the price as a double. A
                // missing price becomes "0.0".
                stock = data.getStringExtra("stock_number");
                purchasePrice = String.valueOf(data.getDoubleExtra("purchase_price", 0));
                if (stock.trim().length() > 0) {
                    temp = stock + " In Stock";
                    edtStock.setText(temp);
                } else {
                    edtStock.setText("Receive Stock");
                }        break;
        }


        // Only the image cases set selectedImage, so case 12 reaches the else branch, which toasts
        // only for SELECT_CAMERA and SELECT_GALLERY.
        if (selectedImage != null)
        {
            // Before API 19 the file path comes from the DATA column of the content Uri. From API
            // 19 a gallery Uri goes through ImageUtility, and a camera Uri is decoded and written
            // to a new JPEG file.
            if(Build.VERSION.SDK_INT < 19)
            {
                try {
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // The image loader shows the local file. imagebase64format is filled only when
                    // loading completes, so a submit before then sends the previous value.
                    picturePath = cursor.getString(columnIndex);
                    ((MainActivity) getActivity()).imageLoader.displayImage("file://" + picturePath, imgView, ((MainActivity) getActivity()).options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            imagebase64format= Constant.encodeTobase64(loadedImage);
                            ((ImageView)view).setBackgroundColor(getResources().getColor(R.color.transparent));

                        }
                    });


                    cursor.close();
                } catch (Exception ex) {
                    Utils.showToast(getActivity(),getString(R.string.fail_image));

                }
            }
            else {

                if (requestCode==SELECT_GALLERY)
                {
                    // From API 19 a gallery document Uri has no DATA column to query, so the path
                    // comes from ImageUtility.getKitkatMediaPath instead.
                    picturePath = ImageUtility.getKitkatMediaPath(getActivity(), selectedImage);
                }
                else if(requestCode==SELECT_CAMERA ) {

                    try {

                        ParcelFileDescriptor parcelFileDescriptor = null;
                        parcelFileDescriptor =
                                getActivity().getContentResolver().openFileDescriptor(selectedImage, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        // The camera image is decoded from the content Uri and saved again as JPEG
                        // at quality 90. picturePath points at that file, and the bitmap is
                        // recycled once written.
                        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        parcelFileDescriptor.close();

                        FileOutputStream out = null;

                        File pictureFile = Constant.getOutputMediaFile(1);

                        picturePath = pictureFile.getPath();

                        try {
                            out = new FileOutputStream(pictureFile);
                            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            if(image!=null)
                                image.recycle();
                            out.close();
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
                ((MainActivity) getActivity()).imageLoader.displayImage("file://" + picturePath, imgView, ((MainActivity) getActivity()).options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        imagebase64format= Constant.encodeTobase64(loadedImage);
                        ((ImageView)view).setBackgroundColor(getResources().getColor(R.color.transparent));


                    }
                });
            }

            }
            else
        {
            if (requestCode==SELECT_CAMERA || requestCode==SELECT_GALLERY)
            {
                Utils.showToast(getActivity(),getString(R.string.fail_image));
            }
        }
    }

    /*
       *#########################################
       *#########################################
       *  Select Image
       *#########################################
       *########################################
    */
    private  void selectImage()
    {
        // Menu choices are matched by their label text, so each label must be distinct. Clear
        // removes both the image and the signature state.
        final CharSequence[] items = {getString(R.string.takephoto), getString(R.string.select_gallery), getString(R.string.clear),getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.addphoto));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals(getString(R.string.takephoto))) {



                    // The permission request reuses SELECT_CAMERA as its code, so a grant after
                    // the prompt reaches onPermissionsGranted, which calls cameraIntent.
                    if(EasyPermissions.hasPermissions(getActivity(), Manifest.permission.CAMERA)){
                        cameraIntent();
                    }else {
                        EasyPermissions.requestPermissions(RecordExpenseFragment.this,
                                getString(R.string.rationale_camera),
                                SELECT_CAMERA, Manifest.permission.CAMERA);
                    }

                } else if (items[item].equals(getString(R.string.select_gallery))) {


                    if(EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)){
                        imageIntent();
                    }else {
                        EasyPermissions.requestPermissions(RecordExpenseFragment.this,
                                getString(R.string.rationale_memory),
                                SELECT_GALLERY, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }

                }
                else if (items[item].equals(getString(R.string.clear))) {

                    // Clearing removes the document sent with the bill and the shared signature
                    // flag, so the signature dialog opens empty next time.
                    imagebase64format = null;
                    picturePath = "";

                    Constant.setSignature(false);
                    Constant.setBitmapImage(null);

                    imgView.setImageResource(R.color.whitecolor);


                } else if (items[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /*
 *#########################################
 *#########################################
 *  Launch Camera
 *#########################################
 *#########################################
 */
    private void cameraIntent()
    {
        // Builds a plain image-capture intent wrapped in a chooser and waits for the SELECT_CAMERA
        // result.
        values.put(MediaStore.Images.Media.TITLE, "Camera_Example.jpg");
        values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

        Intent mediaButtonIntent = new Intent();
        mediaButtonIntent.setAction("android.intent.action.CAMERA_BUTTON");

        startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                SELECT_CAMERA);
    }

    /*
        *#########################################
        *#########################################
        *  Launch Gallery
        *#########################################
        *#########################################
        */
    private void imageIntent()
    {
        Intent intent = new Intent();
        // Show only  Images
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"),SELECT_GALLERY);
    }

    /**
     * Parses one cached payload, chosen by apiType: 1 expense account types, 2 employees (the
     * string is ignored in favour of the Employee lists), 3 vendors, 4 currencies, 5 branches. Any
     * exception is only logged, leaving the lists as far as they got.
     */
    private void checkResponse(int apiType, String object)
    {
        try {

            switch (apiType) {
                case 1:
                    HashMap<String, String> map;
                    masterListofExpenseType.clear();
                    listofExpenseType.clear();
                    listOfFixedAssetExpense.clear();
                    listExpenseType.clear();
                    // Rows are removed here because the expense-type names they offer are about to
                    // change.
                    llayout.removeAllViews();
                    JSONArray jsonArray = new JSONArray(object);
                    if (jsonArray.length() > 0) {
                        JSONObject jsonObject;

                        for (int k = 0; k < jsonArray.length(); k++) {
                            map = new HashMap<>();


                            jsonObject = jsonArray.getJSONObject(k);

                            map.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
                            map.put("GL_Account_Type_Parent_Identifier", jsonObject.getString("GL_Account_Type_Parent_Identifier"));
                            map.put("GL_Account_Name", jsonObject.getString("GL_Account_Name"));
                            map.put("GL_Account_Description", jsonObject.getString("GL_Account_Description"));
                            map.put("Revenue_Expense", jsonObject.getString("Revenue_Expense"));
                            map.put("Employee_Vendor", jsonObject.getString("Employee_Vendor"));
                            map.put("Expense_Voucher_Limit", jsonObject.getString("Expense_Voucher_Limit"));
                            map.put("Balance_Sheet_Category_Section",jsonObject.getString("Balance_Sheet_Category_Section"));
                            // An account counts as a fixed asset when its balance-sheet section is
                            // either spelling, ignoring case. It goes into both the fixed-asset
                            // subset and the master list.
                            if (map.get("Balance_Sheet_Category_Section").equalsIgnoreCase("Fixed Asset") ||
                                    map.get("Balance_Sheet_Category_Section").equalsIgnoreCase("Fixed / Long Term Asset")) {
                                listOfFixedAssetExpense.add(map);
                            }

                            masterListofExpenseType.add(map);
                        }
                        // listofExpenseType is a copy, so sorting it by name leaves
                        // masterListofExpenseType in server order.
                        listofExpenseType = new ArrayList<>(masterListofExpenseType);
                    }
                    if (listofExpenseType.size() > 0) {

                        Collections.sort(listofExpenseType, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                return lhs.get("GL_Account_Name").compareTo(rhs.get("GL_Account_Name"));
                            }
                        });


                        for (HashMap<String, String> map1 : listofExpenseType) {
                            listExpenseType.add(map1.get("GL_Account_Name"));

                        }
                        // Adds one blank row to listOfItems and draws it. An empty cache adds no
                        // row, so the user must press add first.
                        setExpenseItems(1);
                    }
                    break;
                case 2:
                    // The master list comes from Employee.filterBranch with this screen's branch
                    // list, while the shown list starts from Employee.listofEmployee.
                    // setEmployeeBranch later narrows from the master.
                    masterListofEmployee = new ArrayList<HashMap<String, String>>(Employee.filterBranch(listofBranch));

                    listofEmployee = new ArrayList<HashMap<String, String>>(Employee.listofEmployee );

                    setEmployeeSpinner();
                    break;
                case 3:
                    listofVendors.clear();
                    listVendors.clear();

                    JSONArray jsonArrayVendor = new JSONArray(object);
                    if (jsonArrayVendor.length() > 0) {
                        JSONObject jsonObject;

                        for (int k = 0; k < jsonArrayVendor.length(); k++) {
                            map = new HashMap<>();


                            jsonObject = jsonArrayVendor.getJSONObject(k);

                            map.put("School_Vendor_Identifier", jsonObject.getString("School_Vendor_Identifier"));
                            map.put("Vendor_Name", jsonObject.getString("Vendor_Name"));
                            map.put("Vendor_Mobile_Number", jsonObject.getString("Vendor_Mobile_Number"));
                            map.put("Vendor_Email_Address", jsonObject.getString("Vendor_Email_Address"));

                            listofVendors.add(map);
                        }
                    }
                    setVendorSpinner();

                    break;

                case 4:
                    listofCurrency.clear();
                    listCurrency.clear();


                    JSONArray jsonArrayCurrency = new JSONArray(object);

                    if (jsonArrayCurrency.length() > 0) {
                        JSONObject jsonObject;

                        for (int k = 0; k < jsonArrayCurrency.length(); k++) {
                            map = new HashMap<>();


                            jsonObject = jsonArrayCurrency.getJSONObject(k);

                            map.put("Currency_Identifier", jsonObject.getString("Currency_Identifier"));
                            map.put("Currency_Short_Symbol", jsonObject.getString("Currency_Short_Symbol"));
                            map.put("Currency_Name", jsonObject.getString("Currency_Name"));
                            map.put("Country_Name", jsonObject.getString("Country_Name"));
                            map.put("Default_School_Currency", jsonObject.getString("Default_School_Currency"));


                            listofCurrency.add(map);
                        }
                    }
                    setCurrencySpinner();
                    break;
                // Case 5 has no break and runs into default, which only breaks, so the effect is
                // the same.
                case 5:
                   setBranchSpinner();

                default:
                    break;
            }
        }catch (Exception ae)
        {
            ae.printStackTrace();
        }
    }

    /*
     *#########################################
     *#########################################
     *   Expense Items
     *   @params int i
     *#########################################
     *#########################################
     */
    private void setExpenseItems(int i)
    {
        // Every call redraws all rows from listOfItems. Passing 1 first appends a blank row, while
        // 0 only redraws after a list change or removal.
        llayout.removeAllViews();



        LayoutInflater inflater = LayoutInflater.from(getActivity());

        if(i==1) {

            HashMap<String, String> map = new HashMap<>();

            map.put("pos", "");
            map.put("GL_Item_Name", "");
            map.put("GL_Item_Amount", "");
            map.put("GL_Item_Description", "");
            map.put("GL_Account_Type_Identifier", "");
            map.put("Expense_Voucher_Limit", "");
            listOfItems.add(map);
        }



        for (int p=0; p < listOfItems.size(); p++)
        {
            final View view = inflater.inflate(R.layout.rowrecordexpense, llayout,false);
            // The tag is the row's position in listOfItems. Because every change redraws all rows,
            // tags stay equal to list positions after a removal.
            view.setTag(p);

            final HashMap<String, String> map = listOfItems.get(p);
            final AutoCompleteTextView spNewExpense =  view.findViewById(R.id.sptransactiontype);
            final EditText etRemoveAmount = view.findViewById(R.id.etamount);
            final EditText etRemoveDesc =  view.findViewById(R.id.etdesc);
            ImageView imgNewExpense = view.findViewById(R.id.imgtransactiontype);
            ImageView imgRemovelExpense = view.findViewById(R.id.imgclearbtn);



            spNewExpense.setTag(p);
            etRemoveAmount.setTag(p);
            etRemoveDesc.setTag(p);


            setDropdownFilter(spNewExpense, imgNewExpense,listExpenseType);
            spNewExpense.setAdapter(spinnerAdap2(listExpenseType));

            // Choosing a type stores its name, position, account type id and voucher limit in the
            // row's map. Because listExpenseType and listofExpenseType share one sorted order, the
            // name's index finds its map. With names [Fuel, Rent], picking Rent stores pos "1" and
            // the id of listofExpenseType.get(1).
            spNewExpense.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int pos = (Integer) spNewExpense.getTag();



                    int index = listExpenseType.indexOf(spNewExpense.getText().toString());

                    HashMap<String, String> map = listOfItems.get(pos);
                    map.put("pos", String.valueOf(index));
                    map.put("GL_Item_Name", spNewExpense.getText().toString());
                    map.put("GL_Account_Type_Identifier",listofExpenseType.get(index).get("GL_Account_Type_Identifier"));
                    map.put("Expense_Voucher_Limit",listofExpenseType.get(index).get("Expense_Voucher_Limit") );



                    listOfItems.set(pos, map);

                }
            });

            // When pos is valid, the row first shows the name at that position. The stored
            // GL_Item_Name set next then replaces it, so the stored name is what the user sees.
            if (map.containsKey("pos") && map.get("pos").length() > 0 && Integer.parseInt(map.get("pos")) < listofExpenseType.size()) {

                spNewExpense.setText(listExpenseType.get(Integer.parseInt(map.get("pos"))));
            }

            spNewExpense.setText(map.get("GL_Item_Name"));

            // The saved amount and description are set before the watchers are added, so filling
            // the row does not write back into the map.
            etRemoveAmount.setText(map.get("GL_Item_Amount"));
            etRemoveDesc.setText(map.get("GL_Item_Description"));



            // Every edit stores the trimmed amount text and recomputes the total at once. The
            // row's position comes from its tag.
            etRemoveAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {


                    int pos = (Integer) etRemoveAmount.getTag();

                    HashMap<String, String> map = listOfItems.get(pos);
                    map.put("GL_Item_Amount",s.toString().trim());
                    listOfItems.set(pos,map);

                    changeTotalAmount();

                }
            });


            etRemoveDesc.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {


                    int pos = (Integer) etRemoveDesc.getTag();

                    HashMap<String, String> map = listOfItems.get(pos);
                    map.put("GL_Item_Description",s.toString().trim());
                    listOfItems.set(pos,map);

                }
            });


            // Removes this row's map, which shifts later rows down by one, then redraws with fresh
            // tags.
            imgRemovelExpense.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View vdw)
                {
                    int j = (Integer) view.getTag();
                    listOfItems.remove(j);

                    setExpenseItems(0);
                    changeTotalAmount();
                }
            });

            llayout.addView(view);

            // Runs once for each rebuilt row, and only the last call matters. When listOfItems is
            // empty the loop never runs, so the label is not refreshed here; resetUI and the
            // delete button refresh it themselves.
            changeTotalAmount();
        }

    }


    /**
     * Adds up every row amount and shows it with US grouping. Empty amounts and a lone "-" are
     * skipped, and negative amounts are subtracted. Rows "100", "-20" and "-" give 80. A
     * non-numeric amount throws, leaving totalAmount at the partial sum and the label unchanged.
     */
    private void changeTotalAmount()
    {
        try {

            totalAmount = 0;
            for (HashMap<String, String> map : listOfItems) {
                // The two branches differ only in the sign test. A minus sign needs at least one
                // more character, so half-typed input like "-" is not parsed.
                if (map.get("GL_Item_Amount") != null && map.get("GL_Item_Amount").length() > 0 && map.get("GL_Item_Amount").charAt(0) == '-' && map.get("GL_Item_Amount").trim().length() > 1) {
                    double dAllowAmt = Double.valueOf(map.get("GL_Item_Amount"));
                    totalAmount = totalAmount + dAllowAmt;

                } else if (map.get("GL_Item_Amount") != null && map.get("GL_Item_Amount").length() > 0 && map.get("GL_Item_Amount").charAt(0) != '-' && map.get("GL_Item_Amount").trim().length() > 0) {
                    double dAllowAmt = Double.valueOf(map.get("GL_Item_Amount"));
                    totalAmount = totalAmount + dAllowAmt;

                }
            }

            // For example 1234.5 is shown as "1,234.5". The number format rounds the label to
            // three decimals at most, while totalAmount keeps full precision.
            String newString = NumberFormat.getNumberInstance(Locale.US).format(totalAmount);

            tvTotalAmount.setText(getString(R.string.total_amount) + ": " + newString);
        }catch (Exception ae)
        {
            ae.printStackTrace();
        }
    }

    /*
     *#########################################
     *#########################################
     *   Set Employee Spinner
     *#########################################
     *#########################################
     */
    private void setEmployeeSpinner() {
        // With no employees loaded yet, the dropdown shows the prompt array. Otherwise it lists
        // "Frist_Name Last_Name", in the same order as listofEmployee.
        listEmployee.clear();
        if (listofEmployee == null || listofEmployee.size() == 0) {

            spEmployee.setAdapter(spinnerAdap(strEmployee));

        } else {

            for (HashMap<String, String> map : listofEmployee) {

                listEmployee.add(map.get("Frist_Name") + " " + map.get("Last_Name"));

            }
            setDropdownFilter(spEmployee,imgEmployee,listEmployee);
        }
    }

    /*
     *#########################################
     *#########################################
     *   Set Currency Spinner
     *#########################################
     *#########################################
     */
    private void setCurrencySpinner() {
        // Also binds the record-or-pay-bill spinner from its resource array, each time currencies
        // are (re)loaded.
        listCurrency.clear();
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.recordorpaybill));
        adapter1.setDropDownViewResource(R.layout.spinner_item);
        spRecordorPayBill.setAdapter(adapter1);

        if (listofCurrency == null || listofCurrency.size() == 0) {

            setDropdownFilter(spCurrency, imgCurrency,listCurrency);

        } else {

            for (HashMap<String, String> map : listofCurrency) {

                listCurrency.add(map.get("Currency_Short_Symbol"));

                // The default currency is the one whose Default_School_Currency is "1". If several
                // match, the last one wins.
                if (map.get("Default_School_Currency").equalsIgnoreCase("1")) {
                    spCurrency.setText(map.get("Currency_Short_Symbol"));
                }
            }
            setDropdownFilter(spCurrency, imgCurrency, listCurrency);
        }


    }

    /*
     *#########################################
     *#########################################
     *   Set Branch Spinner
     *#########################################
     *#########################################
     */
    private void setBranchSpinner()
    {

       // Without any branch data, the branch row is hidden. Validation is then left to
       // SchoolBranch.hasAllBranches, because the branch text stays empty.
       if (listofBranch == null || listofBranch.size() == 0) {

            relBranch.setVisibility(View.GONE);

        } else {
           // A single branch is filled in automatically, but the employee list is not narrowed to
           // it until a branch is picked.
           if(listBranch.size() == 1)
           {
               spBranch.setText(listBranch.get(0));
           }
           setDropdownFilter(spBranch, imgBranch, listBranch);

           // Picking a branch narrows the employee dropdown to that branch through
           // setEmployeeBranch.
           spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                   String branch = spBranch.getText().toString();
                   if(listBranch.contains(branch)) {
                       setEmployeeBranch(listofBranch.get(
                               listBranch.indexOf(branch))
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

                  // Clearing the branch text restores every employee from Employee.listofEmployee,
                  // not only the branch-filtered master list.
                  if(s.toString().trim().length() == 0)
                  {
                      listofEmployee = new ArrayList<HashMap<String, String>>(Employee.listofEmployee );
                      listEmployee.clear();
                      for (HashMap<String, String> map : listofEmployee) {

                          listEmployee.add(map.get("Frist_Name") + " " + map.get("Last_Name"));

                      }
                      spEmployee.setAdapter(spinnerAdap2(listEmployee));
                  }
              }
          });

        }
    }

    /*
     *#########################################
     *#########################################
     *   Set Employee Branch
     *#########################################
     *#########################################
     */
    private void setEmployeeBranch(String branchID) {
        // Keeps masterListofEmployee maps whose Branch_Identifier equals the id, ignoring case,
        // and rebuilds the names in that order. Any employee text already typed is left as it is.
        listofEmployee.clear();
        listEmployee.clear();
        for(HashMap<String, String> map:masterListofEmployee)
        {
            if(branchID.equalsIgnoreCase(map.get("Branch_Identifier")))
            {
                listofEmployee.add(map);
            }
        }
        for (HashMap<String, String> map : listofEmployee) {

            listEmployee.add(map.get("Frist_Name") + " " + map.get("Last_Name"));

        }

        spEmployee.setAdapter(spinnerAdap2(listEmployee));

    }

    /*
     *#########################################
     *#########################################
     *   Set Vendor Spinner
     *#########################################
     *#########################################
     */
    private void setVendorSpinner() {

        // Rebuilds the vendor names from listofVendors. Callers clear both lists before filling
        // listofVendors again, because this method reverses and prepends in place.
        listVendors.clear();

        if (listofVendors == null || listofVendors.size() == 0) {
            setDropdownFilter(spVendor, imgVendor,listVendors);

        } else {
            // The reversal is done in place, so listofVendors and listVendors share the reversed
            // order that indexOf relies on.
            Collections.reverse(listofVendors);

            for (HashMap<String, String> map : listofVendors) {
                listVendors.add(map.get("Vendor_Name"));
            }
            // "New Vendor" goes at index 0 of both lists with identifier "0", so it passes
            // validation like a real vendor.
            HashMap<String, String> newVendorMap = new HashMap<>();
            newVendorMap.put("School_Vendor_Identifier", "0");
            newVendorMap.put("Vendor_Name", "New Vendor");
            listofVendors.add(0, newVendorMap);
            listVendors.add(0, "New Vendor");
            setDropdownFilter(spVendor, imgVendor,listVendors);
            // Picking "New Vendor" removes the row views, marks newVendor and opens
            // CreateNewVendorFragment. listOfItems is kept, so the rows can be drawn again later.
            spVendor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(spVendor.getText().toString().equalsIgnoreCase("new vendor") )
                    {
                        llayout.removeAllViews();
                        Bundle b = new Bundle();
                        b.putString("from","newvendor");
                        newVendor = true;
                        Fragment fragment = CreateNewVendorFragment.newInstance(b);
                        mCommitCallback.onFragmentCommit(fragment,true);


                    }
                }
            });

            // When returning from vendor creation, the new vendor's name is filled in. It counts
            // as valid only once the refreshed vendor list contains it.
            if(CreateNewVendorFragment.strVendorName!=null && newVendor == true)
            {
                spVendor.setText(CreateNewVendorFragment.strVendorName);
            }


        }
    }

    /*
     *#########################################
     *#########################################
     *   Show Cofirm payment dialog
     *#########################################
     *#########################################
     */
    private void confirmPaymentDialog() {
        // YES opens the payment dialog, so the bill and its payment are posted together. NO posts
        // the bill alone as unpaid.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.recordexpensebilldialogstring);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                expenseBillPaymentDialog();
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                submitBillOnly();

                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /*
     *#########################################
     *#########################################
     *   Expense Bill payment Date dialog
     *#########################################
     *#########################################
     */
    private void expenseBillPaymentDialog()
    {
        // Collects the payment for a new bill and posts bill and payment in one request. The date
        // defaults to the expense date and the amount to the full total. Validation failures show
        // a toast and keep the dialog open, and a successful post closes it and resets the form.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.recordexpensebillpayment);
        dialog.setTitle(getString(R.string.paybill));
        final EditText etAmount = dialog.findViewById(R.id.edtamount);
        final EditText etCheque = dialog.findViewById(R.id.etcheque);
        final AutoCompleteTextView spAccount = dialog.findViewById(R.id.spaccount);
        final ImageView imgAccount = dialog.findViewById(R.id.imgaccount);
        final AutoCompleteTextView spModeofPayment = dialog.findViewById(R.id.spmodeofpayment);
        final ImageView imgModeOfPayment = dialog.findViewById(R.id.imgmodeofpayment);
        final EditText etPaymentDate =  dialog.findViewById(R.id.etpaymentdate);
        final ImageView imgPaymentDate = dialog.findViewById(R.id.imgpaymentdate);
        setDropdownFilter2(spModeofPayment, imgModeOfPayment, strPaymentMode);
        etPaymentDate.setText(edtExpenseDate.getText().toString().trim());
        etAmount.setText(String.valueOf(totalAmount));

        imgPaymentDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PastDatePickerDialog datePicker = new PastDatePickerDialog();
                datePicker.setEditTextToDisplay(etPaymentDate);
                datePicker.show(getChildFragmentManager(), null);
            }
        });

        // Without the date-picker permission, the payment date is forced to today and cannot be
        // edited.
        if(!pref.getPERMISSION_RECORDEXPENSEDATEPICKER())
        {
            imgPaymentDate.setEnabled(false);
            etPaymentDate.setEnabled(false);
            etPaymentDate.setText(Utils.getCurrentDateUI());

        }
        spModeofPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The cheque number field shows for any payment mode whose text contains "Cheque".
                // Its visibility decides whether a number is required on submit.
                if(spModeofPayment.getText().toString().contains("Cheque")) {
                    etCheque.setVisibility(View.VISIBLE);

                }
                else{
                    etCheque.setVisibility(View.GONE);

                }

            }
        });

        // Labels are built from listOfBankAccounts in order, starting with the placeholder. A
        // label's index therefore finds its account map, which the submit relies on.
        final List<String> list = new ArrayList<>();
        for (
                int j = 0 ; j < listOfBankAccounts.size(); j++)
        {
            HashMap<String, String> map = listOfBankAccounts.get(j);

            list.add(accountLabel(list, map));

        }
        final List<String> listFinAccount = new ArrayList<>(list);
        setDropdownFilter(spAccount, imgAccount, listFinAccount);

        // Preselects the first label containing "cash", ignoring case, and remembers its index.
        for (int k=0; k < list.size(); k++)
        {
            if(list.get(k).toLowerCase().contains("cash"))
            {
                spAccount.setText(list.get(k));
                dialogAccountIndex = k;
                cashAccountIndex = k;
                break;
            }
        }

        if(dialogAccountIndex > -1)
        {
            bankId = listOfBankAccounts.get(dialogAccountIndex).get("School_Bank_Account_Identifier");
        }
        // When no label contained "cash", cashAccountIndex keeps its earlier value. On the first
        // opening that is 0, so the placeholder is shown and must be changed before submit.
        if (cashAccountIndex < listFinAccount.size()) {
            spAccount.setText(listFinAccount.get(cashAccountIndex));
        }

        // Picking an account updates dialogAccountIndex and bankId. Unknown text gives -1 and
        // leaves bankId as it was.
        spAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialogAccountIndex = listFinAccount.indexOf(spAccount.getText().toString());
                if(dialogAccountIndex > -1)
                {
                    bankId = listOfBankAccounts.get(dialogAccountIndex).get("School_Bank_Account_Identifier");
                }
            }
        });




        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three objects make up the request: the main object (creator, currency, school),
                // Invoice_Details for the bill and its lines, and Payment_Details for the payment.
                JSONObject jsonMainObject = new JSONObject();
                JSONObject jsonBillObject = new JSONObject();
                JSONObject jsonPaymentObject = new JSONObject();

                if(globalBundle!=null) {


                    String strAmount = etAmount.getText().toString().trim();
                    String strDate = etPaymentDate.getText().toString().trim();
                    // A payment mode other than the prompt entry must be chosen first. Without
                    // one, the prompt text itself is shown as the toast.
                    if(!spModeofPayment.getText().toString().equalsIgnoreCase(strPaymentMode[0]) && spModeofPayment.getText().toString().length() > 0) {
                        if (etCheque.getVisibility() == View.VISIBLE && etCheque.getText().toString().trim().length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.cheque_number));
                        } else if (strDate.length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.payment_date));
                        } else if (!Utils.chkUIDateIsValid(strDate)) {
                            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                        } else if (strAmount.length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.amount));
                        } else if (Double.parseDouble(strAmount) > Double.parseDouble(globalBundle.getString("Amount"))) {
                            Utils.showToast(getActivity(), "Payment amount is more than bill amount");
                        } else if (listFinAccount.indexOf(spAccount.getText().toString()) < 1) {
                            Utils.showToast(getActivity(), getString(R.string.select_account));
                        } else {

                            try {


                                jsonMainObject.put("Created_By", pref.getName());
                                jsonMainObject.put("Updated_By", pref.getName());
                                jsonMainObject.put("Currency_Identifier", globalBundle.get("Currency_Identifier"));
                                jsonMainObject.put("School_Identifier", pref.getSchoolId());


                                // The bill's Created_Datetime is the expense date that
                                // callPostWebService converted. The payment date below is
                                // converted separately from this dialog.
                                jsonBillObject.put("Created_Datetime", globalBundle.getString("Expense_Date"));
                                jsonBillObject.put("Due_Date", globalBundle.get("Expense_Due_Date"));
                                jsonBillObject.put("Trasaction_Type", globalBundle.get("Transaction_Type"));
                                jsonBillObject.put("Transaction_Description", globalBundle.get("Transaction_Description"));
                                jsonBillObject.put("Amount", globalBundle.get("Amount"));
                                // JSONObject.put with null removes the key, so the header sends no
                                // account type of its own and the accounts come from the line
                                // items.
                                jsonBillObject.put("GL_Account_Type_Identifier", null);
                                jsonBillObject.put("GL_Document_Content", imagebase64format);
                                jsonBillObject.put("User_Identifier", pref.getUserId());
                                jsonBillObject.put("Debit_Credit_Type", "Credit");
                                jsonBillObject.put("Payer_Payee", edtPayee.getText().toString());
                                // Inventory also renames the stored transaction type, so the
                                // payment below becomes "Inventory Expense Payment" instead of
                                // "Expense Bill Payment".
                                if(chkInventory.isChecked()){
                                    jsonBillObject.put("Inventory_Item_Identifier",inventoryID);
                                    jsonPaymentObject.put("Inventory_Item_Identifier", inventoryID);
                                    jsonBillObject.put("Trasaction_Type", "Inventory Expense Bill");
                                    globalBundle.putString("Transaction_Type", "Inventory Expense");
                                }
                                if (listBranch.contains(spBranch.getText().toString())) {
                                    int BranchId = Integer.parseInt(listofBranch.get(listBranch.indexOf(spBranch.getText().toString()))
                                            .get("Branch_Identifier"));

                                    jsonBillObject.put("Branch_Identifier", Integer.toString(BranchId));
                                }
                                // The employee and vendor lookup repeats callPostWebService's
                                // rules. The employee wins, and a teacher id is preferred over a
                                // staff id. The payment carries the same party id as the bill.
                                if (listEmployee.contains(spEmployee.getText().toString())) {
                                    jsonBillObject.put("Transaction_Scope", "Employee");
                                    if (getText(listofEmployee.get(listEmployee.indexOf(spEmployee.getText().toString()))
                                            .get("Teacher_Identifier")).length() > 0) {
                                        int strTeacherID = Integer.parseInt(listofEmployee.get(listEmployee.indexOf(spEmployee.getText().toString()))
                                                .get("Teacher_Identifier"));
                                        jsonBillObject.put("Teacher_Identifier", strTeacherID);

                                        jsonPaymentObject.put("Teacher_Identifier", strTeacherID);
                                        jsonBillObject.put("GL_Document_Type", "Expense Signature Image");

                                    } else if (getText(listofEmployee.get(listEmployee.indexOf(spEmployee.getText().toString()))
                                            .get("Staff_Identifier")).length() > 0) {
                                        int strStaffID = Integer.parseInt(listofEmployee.get(listEmployee.indexOf(spEmployee.getText().toString()))
                                                .get("Staff_Identifier"));
                                        jsonBillObject.put("Staff_Identifier", strStaffID);
                                        jsonPaymentObject.put("Staff_Identifier", strStaffID);
                                        jsonBillObject.put("GL_Document_Type", "Expense Signature Image");

                                    }
                                } else if (listVendors.contains(spVendor.getText().toString())) {
                                    int intvendorid = Integer.parseInt(listofVendors.get(listVendors.indexOf(spVendor.getText().toString())).get("School_Vendor_Identifier"));
                                    jsonBillObject.put("School_Vendor_Identifier", intvendorid);
                                    jsonPaymentObject.put("School_Vendor_Identifier", intvendorid);
                                    jsonBillObject.put("GL_Document_Type", "Expense Receipt Image");

                                    jsonBillObject.put("Transaction_Scope", "Vendor");
                                    jsonBillObject.put("User_Identifier", pref.getUserId());

                                } else {
                                    Utils.showToast(getActivity(), strEmployee[0] + " " + getString(R.string.or) + " " + strVendor[0]);
                                    return;
                                }
                                JSONArray jsonArray = new JSONArray();
                                JSONObject objectItem;

                                // Line i is paired with depreciation form i. The fixed-asset
                                // dialog closes only when the two lists are the same size, so
                                // listDepForm.get(assetIndex) stays in range.
                                int assetIndex = 0;
                                for (HashMap<String, String> map : listOfItems) {
                                    objectItem = new JSONObject();

                                    objectItem.put("GL_Item_Name", map.get("GL_Item_Name"));
                                    objectItem.put("GL_Item_Amount", map.get("GL_Item_Amount"));
                                    objectItem.put("GL_Item_Amount_Balance", map.get("GL_Item_Amount"));
                                    objectItem.put("GL_Item_Description", map.get("GL_Item_Description"));
                                    objectItem.put("GL_Account_Type_Identifier", map.get("GL_Account_Type_Identifier"));

                                    if (chkFixedAsset.isChecked() && listDepForm.size() > 0) {
                                        HashMap<String, String> map1 = listDepForm.get(assetIndex);
                                        objectItem.put("Depreciation_Rate", Double.valueOf(map1.get("Dep_Rate")));
                                        objectItem.put("Asset_Description", map1.get("Details"));
                                        objectItem.put("Asset_Useful_Life", map1.get("Dep_Year"));
                                        objectItem.put("Calculation_Basis", map1.get("Basis"));
                                        objectItem.put("Begin_Date", Utils.sendDateToApi(map1.get("Begin_Year")));
                                        objectItem.put("Asset_Number", map1.get("Asset_Number"));
                                        objectItem.put("Asset_Name", map1.get("Asset_Name"));
                                        objectItem.put("Asset_Location", map1.get("Dep_Location"));
                                        objectItem.put("Depreciation_Method", map1.get("Dep_Method"));
                                        objectItem.put("Asset_Depreciation_Status", "Active");

                                        // Fixed asset items rename both the bill type and the
                                        // stored transaction type, so the payment below becomes
                                        // "Fixed Asset Payment".
                                        jsonBillObject.put("Trasaction_Type", "Fixed Asset Bill");
                                        globalBundle.putString("Transaction_Type", "Fixed Asset");
                                    }
                                    jsonArray.put(objectItem);
                                    assetIndex += 1;
                                }

                                jsonBillObject.put("GL_Line_Item", jsonArray);
                                jsonMainObject.put("Invoice_Details", jsonBillObject);

                                jsonPaymentObject.put("Amount", strAmount);
                                // The type is formed from the bundle's type plus " Payment". With
                                // no checkbox ticked that gives "Expense Bill Payment".
                                jsonPaymentObject.put("Trasaction_Type", globalBundle.get("Transaction_Type") + " Payment");
                                jsonPaymentObject.put("Payer_Payee", globalBundle.get("Payer_Payee"));
                                jsonPaymentObject.put("Transaction_Description", globalBundle.get("Transaction_Description"));
                                jsonPaymentObject.put("GL_Account_Type_Identifier", null);
                                jsonPaymentObject.put("Payment_Mode", spModeofPayment.getText().toString());
                                // The account id is taken by the label's index in listFinAccount,
                                // which lines up with listOfBankAccounts because both come from
                                // the same loop.
                                jsonPaymentObject.put("School_Bank_Account_Identifier", listOfBankAccounts.get(listFinAccount.indexOf(spAccount.getText().toString())).get("School_Bank_Account_Identifier"));
                                jsonPaymentObject.put("Cheque_Number", etCheque.getText().toString());
                                jsonPaymentObject.put("Created_Datetime", Utils.sendDateToApi(strDate));
                                jsonPaymentObject.put("Debit_Credit_Type", "Debit");
                                jsonPaymentObject.put("User_Identifier", pref.getUserId());

                                if (listBranch.contains(spBranch.getText().toString())) {
                                    int BranchId = Integer.parseInt(listofBranch.get(listBranch.indexOf(spBranch.getText().toString()))
                                            .get("Branch_Identifier"));

                                    jsonPaymentObject.put("Branch_Identifier", Integer.toString(BranchId));
                                }

                                jsonMainObject.put("Payment_Details", jsonPaymentObject);

                                // The activity log names a fixed asset payment only when
                                // depreciation forms were collected.
                                if (chkFixedAsset.isChecked() && listDepForm.size() > 0) {
                                    jsonMainObject.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create Fixed Asset Payment"));
                                } else {
                                    jsonMainObject.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create Expense Payment"));
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                return;
                            }

                            HashMap<String, String> map = new HashMap<>();
                            map.put("url", Constant.URL + "transaction/expense");
                            map.put("body", jsonMainObject.toString());

                            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                                @Override
                                public void onSuccess(String response) {
                                    // The checkbox is read before resetUI unticks it. A failed
                                    // request keeps the dialog open so the user can try again.
                                    if (chkFixedAsset.isChecked()) {
                                        displayMessage("Asset has been recorded");
                                    } else {
                                        displaySuccessAlert(response);
                                    }
                                    dialog.dismiss();
                                    resetUI();
                                }

                                @Override
                                public void onFailed(String error) {
                                    displayErrorAlert(error);

                                }
                            });
                        }
                    }
                    else
                    {
                        Utils.showToast(getActivity(), strPaymentMode[0]);
                    }
                }

            }
        });

        dialog.show();
    }

    /*
     *#########################################
     *#########################################
     *   SUBMIT Bill Only
     *#########################################
     *#########################################
     */
    private void submitBillOnly()
    {
        // Posts the bill as unpaid to transaction/expense_bill. When requiresVoucher is set, it
        // also adds an unapproved expense voucher with its own line items and optional approver
        // ids.
        JSONObject jsonMainObject = new JSONObject();
        JSONObject jsonBillObject = new JSONObject();
        String strNote = edtNote.getText().toString().trim();
        // Indexes are taken once from the current texts. callPostWebService has already checked
        // that the currency text is a listed symbol, so the parse below finds a map.
        int intvendorid = listVendors.indexOf(spVendor.getText().toString());
        int intempid = listEmployee.indexOf(spEmployee.getText().toString());
        int intcurrencyid = Integer.parseInt(listofCurrency.get(listCurrency.indexOf(spCurrency.getText().toString())).get("Currency_Identifier"));
        HashMap<String, String> map;

        try {

            // The voucher repeats the bill's total, party, currency and branch, with status "Not
            // Approved".
            if (requiresVoucher) {
                JSONObject jsonVoucherObject = new JSONObject();
                jsonVoucherObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                jsonVoucherObject.put("Trasaction_Type", "Expense Voucher");
                jsonVoucherObject.put("GL_Account_Type_Identifier", null);

                // The description falls back from the note to "Voucher for" plus the employee
                // name, then plus the vendor name.
                if (edtNote.getText().toString().length() > 0) {
                    jsonVoucherObject.put("Transaction_Description", edtNote.getText().toString());
                } else if (spEmployee.getText().toString().length() > 0) {
                    jsonVoucherObject.put("Transaction_Description", "Voucher for " + spEmployee.getText().toString());

                } else {
                    jsonVoucherObject.put("Transaction_Description", "Voucher for " + spVendor.getText().toString());

                }

                if (listEmployee.contains(spEmployee.getText().toString())) {
                    if (getText(listofEmployee.get(intempid)
                            .get("Teacher_Identifier")).length() > 0) {

                        jsonVoucherObject.put("Teacher_Identifier", Integer.parseInt(listofEmployee.get(intempid)
                                .get("Teacher_Identifier")));

                    } else if (getText(listofEmployee.get(intempid)
                            .get("Staff_Identifier")).length() > 0) {
                        jsonVoucherObject.put("Staff_Identifier", Integer.parseInt(listofEmployee.get(intempid)
                                .get("Staff_Identifier")));

                    }
                } else if (listVendors.contains(spVendor.getText().toString())) {
                    jsonVoucherObject.put("School_Vendor_Identifier", Integer.toString(Integer.parseInt(listofVendors.get(intvendorid).get("School_Vendor_Identifier"))));

                } else {
                    Utils.showToast(getActivity(), strEmployee[0] + " " + getString(R.string.or) + " " + strVendor[0]);
                    return;
                }
                jsonVoucherObject.put("Amount", String.valueOf(totalAmount));
                jsonVoucherObject.put("Original_Amount", String.valueOf(totalAmount));
                jsonVoucherObject.put("Currency_Identifier", intcurrencyid);
                jsonVoucherObject.put("Created_By", pref.getName());
                jsonVoucherObject.put("Updated_By", pref.getName());
                jsonVoucherObject.put("User_Identifier", pref.getUserId());
                jsonVoucherObject.put("Voucher_Status", "Not Approved");
                if (listBranch.contains(spBranch.getText().toString())) {
                    jsonVoucherObject.put("Branch_Identifier", Integer.toString(Integer.parseInt(listofBranch.get(listBranch.indexOf(spBranch.getText().toString()))
                            .get("Branch_Identifier"))));
                }

                JSONArray voucherLineArray = new JSONArray();
                JSONObject voucherLineObject;
                for (HashMap<String, String> mapItem : listOfItems) {
                    voucherLineObject = new JSONObject();
                    voucherLineObject.put("GL_Item_Name", mapItem.get("GL_Item_Name"));
                    voucherLineObject.put("GL_Item_Amount", mapItem.get("GL_Item_Amount"));
                    voucherLineObject.put("GL_Item_Amount_Balance", mapItem.get("GL_Item_Amount"));
                    voucherLineObject.put("GL_Item_Description", mapItem.get("GL_Item_Description"));
                    voucherLineObject.put("GL_Account_Type_Identifier", mapItem.get("GL_Account_Type_Identifier"));

                    voucherLineArray.put(voucherLineObject);
                }
                jsonMainObject.put("Voucher_Item", jsonVoucherObject);
                jsonMainObject.put("Voucher_Line_Item", voucherLineArray);
                jsonMainObject.put("User_Identifier", pref.getUserId());
                // Approver fields are sent only when a signer was matched in selectAuthorizedSign.
                // Staff and teacher ids are added only when present.
                if (getText(strApproverID).trim().length() > 0) {
                    jsonMainObject.put("Approver_User_Identifier", Integer.valueOf(strApproverID));
                    if (getText(strApproverStaffID).trim().length() > 0) {
                        jsonMainObject.put("Approver_Staff_Identifier", Integer.valueOf(strApproverStaffID));
                    }

                    if (getText(strApproverTeacherID).trim().length() > 0) {
                        jsonMainObject.put("Approver_Teacher_Identifier", Integer.valueOf(strApproverTeacherID));
                    }
                }
                // The bill is marked with the voucher's status only when a voucher is created.
                jsonBillObject.put("Voucher_Status", "Not Approved");
            }

            // The bill header keeps the bill's dates, payee, note and document. The party fields
            // below follow the same employee-first rule as the payment path.
            jsonBillObject.put("School_Identifier", pref.getSchoolId());
            jsonBillObject.put("Trasaction_Type", "Expense Bill");
            jsonBillObject.put("GL_Account_Type_Identifier", null);
            jsonBillObject.put("Transaction_Description", strNote);
            jsonBillObject.put("GL_Document_Content", imagebase64format);
            jsonBillObject.put("Created_Datetime", globalBundle.get("Expense_Date"));
            jsonBillObject.put("Debit_Credit_Type", "Credit");
            jsonBillObject.put("Due_Date", globalBundle.get("Expense_Due_Date"));
            jsonBillObject.put("Payer_Payee", edtPayee.getText().toString());
            if (listBranch.contains(spBranch.getText().toString())) {
                jsonBillObject.put("Branch_Identifier", Integer.toString(Integer.parseInt(listofBranch.get(listBranch.indexOf(spBranch.getText().toString()))
                        .get("Branch_Identifier"))));

            }
            if (listEmployee.contains(spEmployee.getText().toString())) {
                if (getText(listofEmployee.get(intempid)
                        .get("Teacher_Identifier")).length() > 0) {

                    jsonBillObject.put("Teacher_Identifier", Integer.parseInt(listofEmployee.get(intempid)
                            .get("Teacher_Identifier")));

                    jsonBillObject.put("GL_Document_Type", "Expense Signature Image");

                } else if (getText(listofEmployee.get(intempid)
                        .get("Staff_Identifier")).length() > 0) {
                    jsonBillObject.put("Staff_Identifier", Integer.parseInt(listofEmployee.get(intempid)
                            .get("Staff_Identifier")));
                    jsonBillObject.put("GL_Document_Type", "Expense Signature Image");

                }
            } else if (listVendors.contains(spVendor.getText().toString())) {
                jsonBillObject.put("School_Vendor_Identifier", Integer.toString(Integer.parseInt(listofVendors.get(intvendorid).get("School_Vendor_Identifier"))));
                jsonBillObject.put("GL_Document_Type", "Expense Receipt Image");

            } else {
                Utils.showToast(getActivity(), strEmployee[0] + " " + getString(R.string.or) + " " + strVendor[0]);
                return;
            }


            // Amount and Original_Amount are both the full total, and Bill_Status starts as
            // "Unpaid".
            jsonBillObject.put("Amount", totalAmount);
            jsonBillObject.put("Original_Amount", totalAmount);
            jsonBillObject.put("Bill_Status", "Unpaid");
            jsonBillObject.put("Currency_Identifier", intcurrencyid);
            jsonBillObject.put("Created_By", pref.getName());
            jsonBillObject.put("Updated_By", pref.getName());
            jsonBillObject.put("User_Identifier", pref.getUserId());

            // For a new inventory item inventoryID is null, so put drops Inventory_Item_Identifier
            // while the type still changes.
            if(chkInventory.isChecked()){
                jsonBillObject.put("Inventory_Item_Identifier",inventoryID);
                jsonBillObject.put("Trasaction_Type", "Inventory Expense Bill");
            }

            JSONArray jsonArray = new JSONArray();
            JSONObject objectItem;
            // As in the payment path, line i takes depreciation form i, and the type becomes
            // "Fixed Asset Bill".
            int assetIndex = 0;
            for (HashMap<String, String> mapItem : listOfItems) {
                objectItem = new JSONObject();

                objectItem.put("GL_Item_Name", mapItem.get("GL_Item_Name"));
                objectItem.put("GL_Item_Amount", mapItem.get("GL_Item_Amount"));
                objectItem.put("GL_Item_Amount_Balance", mapItem.get("GL_Item_Amount"));
                objectItem.put("GL_Item_Description", mapItem.get("GL_Item_Description"));
                objectItem.put("GL_Account_Type_Identifier", mapItem.get("GL_Account_Type_Identifier"));
                if (chkFixedAsset.isChecked() && listDepForm.size() > 0) {
                    HashMap<String, String> map1 = listDepForm.get(assetIndex);
                    objectItem.put("Depreciation_Rate", Double.valueOf(map1.get("Dep_Rate")));
                    objectItem.put("Asset_Description", map1.get("Details"));
                    objectItem.put("Asset_Useful_Life", map1.get("Dep_Year"));
                    objectItem.put("Calculation_Basis", map1.get("Basis"));
                    objectItem.put("Begin_Date", Utils.sendDateToApi(map1.get("Begin_Year")));
                    objectItem.put("Asset_Number", map1.get("Asset_Number"));
                    objectItem.put("Asset_Name", map1.get("Asset_Name"));
                    objectItem.put("Asset_Location", map1.get("Dep_Location"));
                    objectItem.put("Depreciation_Method", map1.get("Dep_Method"));
                    objectItem.put("Asset_Depreciation_Status", "Active");

                    jsonBillObject.put("Trasaction_Type", "Fixed Asset Bill");
                }
                jsonArray.put(objectItem);
                assetIndex += 1;
            }

            // This endpoint expects the header under GL_Item and the lines under GL_Line_Item,
            // unlike the Invoice_Details and Payment_Details keys of the payment request.
            jsonMainObject.put("GL_Item", jsonBillObject);
            jsonMainObject.put("GL_Line_Item", jsonArray);

            if (chkFixedAsset.isChecked() && listDepForm.size() > 0) {
                jsonMainObject.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create Fixed Asset Bill"));
            } else {
                jsonMainObject.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create Expense Bill"));
            }

            map = new HashMap<>();
            map.put("url", Constant.URL + "transaction/expense_bill");
            map.put("body", jsonMainObject.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // A status of "ok" always shows the voucher approval prompt. A response
                        // with "message" shows a message chosen by checkbox, and anything else
                        // goes to the success alert.
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("ok")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Success");
                            builder.setMessage("Expense recorded and Voucher created for approval.\n" +
                                    "Do you want to approve it now ?");
                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            // YES opens the voucher report screen, where the new voucher can be
                            // approved.
                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    VoucherReport voucherReport = new VoucherReport();
                                    mCommitCallback.onFragmentCommit(voucherReport, true);
                                }
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            // resetUI runs while the alert is open. The alert's buttons do not
                            // read the form, so clearing it here is harmless to them.
                            resetUI();
                        } else if (jsonObject.has("message")) {

                            // The checkboxes are read before resetUI, which unticks both.
                            if (chkFixedAsset.isChecked()) {
                                displayMessage("Fixed Asset has been recorded successfully");
                            } else if (chkInventory.isChecked()) {
                                displayMessage("Inventory Expense(s) has been recorded successfully");
                            } else {
                                displayMessage("Expense Bills have been recorded successfully");
                            }
                            resetUI();

                        } else {
                            displaySuccessAlert(response);
                            resetUI();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                }                                @Override
                public void onFailed(String error) {
                    displayErrorAlert(error);

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks for an approver, then always continues to submitBillOnly. An unmatched or empty name
     * sends the voucher without approver fields.
     */
    private void selectAuthorizedSign()
    {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dynamicdialog);

        final AutoCompleteTextView spAuthorise = (AutoCompleteTextView) dialog.findViewById(R.id.spdropdown);
        ImageView imgAuth = (ImageView) dialog.findViewById(R.id.imgdropdown);
        spAuthorise.setHint(getString(R.string.enter) + " " + getString(R.string.approversignature));
        // Cleared on each opening, so an approver from an earlier voucher is not reused by
        // accident.
        strApproverID = "";
        setDropdownFilter(spAuthorise,imgAuth,listSignatures);
        dialog.findViewById(R.id.btnok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getActivity(), v);
                if(listSignatures.contains(spAuthorise.getText().toString()))
                {
                    int indexsign = listSignatures.indexOf(spAuthorise.getText().toString());
                    strApproverID = listOfSignatures.get(indexsign).get( "User_Identifier");
                    strApproverTeacherID =listOfSignatures.get(indexsign).get("Teacher_Identifier");
                    strApproverStaffID =listOfSignatures.get(indexsign).get("Staff_Identifier");
                }
                dialog.dismiss();
                submitBillOnly();
            }
        });
        dialog.show();
        // The window is resized after show, so the dialog spans the screen width.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    }

    /*
     *#########################################
     *#########################################
     *   Authorized Signatures
     *#########################################
     *#########################################
     */
    private void getAuthorisedSignature()
    {
        // Builds the approver list from the cached signatures. Users without access to all
        // branches see only the signers that SchoolBranch.filterBranch keeps, and names are added
        // in that order.
        listOfSignatures.clear();
        listSignatures.clear();
        try {

            JSONArray jsonArray = new JSONArray(pref.getSignatureCache());
            if(jsonArray.length() > 0 ) {

                JSONObject jsonWebObject;
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonWebObject = jsonArray.getJSONObject(i);

                    HashMap<String, String> map = new HashMap<>();
                    map.put("Name", jsonWebObject.getString("Name"));
                    map.put("Grade_Level", jsonWebObject.getString("Grade_Level"));
                    map.put("Authorized_Signature_Identifier", jsonWebObject.getString("Authorized_Signature_Identifier"));
                    map.put("Branch_Identifier", jsonWebObject.getString("Branch_Identifier"));
                    map.put("User_Identifier", jsonWebObject.getString("User_Identifier"));
                    map.put("Teacher_Identifier", jsonWebObject.getString("Teacher_Identifier"));
                    map.put("Staff_Identifier", jsonWebObject.getString("Staff_Identifier"));
                    listOfSignatures.add(map);
                }
                if(listOfSignatures.size() > 0) {
                    if(!SchoolBranch.hasAllBranches)
                    {

                        listOfSignatures= new ArrayList<HashMap<String, String>>(SchoolBranch.filterBranch(listOfSignatures));

                    }
                    for (HashMap<String, String> singleSign : listOfSignatures) {

                        listSignatures.add(singleSign.get("Name"));
                    }

                }
            }
            else
            {
                // An empty signature cache only shows a toast, and the approver dialog then offers
                // no names.
                Utils.showToast(getActivity(),getString(R.string.fail_record));
            }

        }catch (Exception ae)

        {
            ae.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        // SELECT_CAMERA opens the camera and SELECT_GALLERY opens the gallery, matching the codes
        // used in selectImage.
        if(requestCode == SELECT_CAMERA) {
            cameraIntent();
        }
        if(requestCode == SELECT_GALLERY)
        {
            imageIntent();
        }

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // A denial requests the same permission again, using the memory rationale for both codes.
        if(requestCode == SELECT_CAMERA)
        {
            EasyPermissions.requestPermissions(getActivity(),getString(R.string.rationale_memory), SELECT_CAMERA, Manifest.permission.CAMERA);
        }
        if(requestCode == SELECT_GALLERY)
        {
            EasyPermissions.requestPermissions(getActivity(),getString(R.string.rationale_memory), SELECT_GALLERY, Manifest.permission.READ_EXTERNAL_STORAGE);

        }

        // When the user has chosen never to be asked again, the prompt cannot show, so the app
        // settings screen is offered instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }

    }

    /**
     * Same Uri-to-path-and-preview steps as the image part of onActivityResult. Here a null Uri
     * always shows the image failure toast, whatever the request code.
     */
    private void setPicture(Uri selectedImage, int requestCode)
    {

        if (selectedImage != null)
        {
            if(Build.VERSION.SDK_INT < 19)
            {
                try {
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                    ((MainActivity) getActivity()).imageLoader.displayImage("file://" + picturePath, imgView, ((MainActivity) getActivity()).options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            imagebase64format= Constant.encodeTobase64(loadedImage);
                            ((ImageView)view).setBackgroundColor(getResources().getColor(R.color.transparent));

                        }
                    });


                    cursor.close();
                } catch (Exception ex) {
                    Utils.showToast(getActivity(),getString(R.string.fail_image));

                }
            }
            else {

                if (requestCode==SELECT_GALLERY)
                {
                    picturePath = ImageUtility.getKitkatMediaPath(getActivity(), selectedImage);
                }
                else if(requestCode==SELECT_CAMERA ) {

                    try {

                        ParcelFileDescriptor parcelFileDescriptor = null;
                        parcelFileDescriptor =
                                getActivity().getContentResolver().openFileDescriptor(selectedImage, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        parcelFileDescriptor.close();

                        FileOutputStream out = null;

                        File pictureFile = Constant.getOutputMediaFile(1);

                        picturePath = pictureFile.getPath();

                        try {
                            out = new FileOutputStream(pictureFile);
                            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            if(image!=null)
                                image.recycle();
                            out.close();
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
                ((MainActivity) getActivity()).imageLoader.displayImage("file://" + picturePath, imgView, ((MainActivity) getActivity()).options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        imagebase64format= Constant.encodeTobase64(loadedImage);
                        ((ImageView)view).setBackgroundColor(getResources().getColor(R.color.transparent));


                    }
                });
            }

        }
        else
        {
            Utils.showToast(getActivity(),getString(R.string.fail_image));
        }
    }

    /**
     * Clears the form after a successful post: party fields, rows, depreciation forms, image,
     * notes and dates, both checkboxes, and the add button. Expense types go back to the full
     * sorted list. No blank row is added, so the user presses add to start a new bill.
     */
    private void resetUI()
    {
        spBranch.setText("");
        // The currency is cleared and the default is not applied again, so the next bill needs a
        // currency picked by hand.
        spCurrency.setText("");
        spEmployee.setText("");
        spEmployee.setEnabled(true);
        imgEmployee.setEnabled(true);
        listOfItems.clear();
        listDepForm.clear();
        llayout.removeAllViews();
        spVendor.setText("");
        spVendor.setEnabled(true);
        btnSignature.setEnabled(true);
        btnReceipt.setEnabled(true);
        imgView.setImageBitmap(null);
        imagebase64format = null;
        imgView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
        edtNote.setText("");
        edtPayee.setText("");
        edtExpenseDate.setText(Utils.getCurrentDateUI());
        edtExpenseDueDate.setText("");
        relVendor.setVisibility(View.VISIBLE);
        relEmployee.setVisibility(View.VISIBLE);
        chkFixedAsset.setChecked(false);
        chkInventory.setChecked(false);
        chkInventory.setEnabled(true);
        chkFixedAsset.setEnabled(true);
        btnAdd.setVisibility(View.VISIBLE);
        listDepForm.clear();
        listofExpenseType = new ArrayList<>(masterListofExpenseType);
        Collections.sort(listofExpenseType, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("GL_Account_Name").compareTo(rhs.get("GL_Account_Name"));
            }
        });
        listExpenseType.clear();
        for (HashMap<String, String> map : listofExpenseType) {
            listExpenseType.add(map.get("GL_Account_Name"));
        }
        // With listOfItems now empty, this sets totalAmount to 0 and the label to a zero total.
        changeTotalAmount();
    }

}
