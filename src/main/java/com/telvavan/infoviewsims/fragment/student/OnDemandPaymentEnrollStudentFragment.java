/*
 * Records an on-demand payment for one student, whose id and name arrive in the arguments bundle.
 * On start it reads invoice items from a cached preference string and requests revenue account
 * types, bank accounts, active payment service providers and inventory items; each response fills
 * a list of string maps that backs an AutoCompleteTextView dropdown. The user builds either bill
 * rows (listofItems) or inventory rows (listOfInvenItems), and every edit replaces the row's map
 * and recomputes totalAmount and price through changeTotalAmount. Submit validates the form in a
 * fixed order and builds one JSON transaction. That transaction goes to a plain transaction post,
 * an advance-payment billing call, a mobile-money request, or a card flow that auto-posts a hidden
 * form in a WebView and reports the redirect back to the server. Selection indexes such as
 * bankAccountIndex, glAccountIdentifier, mobileNoIndex and invoiceTag are written by dropdown
 * listeners and read later by the submit path.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

import com.google.firebase.iid.FirebaseInstanceId;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SelectSingleInvoiceItem;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.financial.PayBillUIFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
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
 * Extends BaseFragment and uses members it inherits from there, such as spinnerAdap, spinnerAdap2,
 * setDropdown, setDropdownFilter, setDropdownFilter2, listofCountryName, listofCountryCode,
 * userActivityLog, getText, convertNullToZerp and mCommitCallback.
 */
public class OnDemandPaymentEnrollStudentFragment  extends BaseFragment {

    /**
     * Used only by cardProcessing for Payment_Amount: two fixed decimals with grouping, so 1234.5
     * becomes "1,234.50" when the default locale uses comma grouping and a dot decimal.
     */
    private DecimalFormat formatter = new DecimalFormat("###,###,###,##0.00");
    /**
     * The et* fields come from the fragment's own layout in initUI, while the edt* fields belong
     * to the inflated payment popup and stay null until setPaymentView binds them.
     */
    private EditText etDueDate, etPayerName, etDesc, etMobileNo,etChequeNumber,edtMMNumber,edtMMPayer,edtVoucherCode,edtCardName,
            edtCardPhoneNumber,edtCardNum,edtMonth,edtCVV,edtYear;
    /**
     * These AutoCompleteTextViews act as selectors. The chosen value is read back as plain text
     * and matched with indexOf against a parallel string list, so the text must equal a list entry
     * exactly; anything else gives index -1.
     */
    private AutoCompleteTextView spnCurrency, spnBankAccount,spnRevenueAccountType,spnModeOfPayment,spnMobileNo,spSchoolTerm;
    private LinearLayout layoutforItems,llInventory,llItems,layoutInventory,llcard,llMM;
    private UserPreference pref;
    private CheckBox chkSendNotification,chkViewReceipt;
    /**
     * Invoice items parsed from the cache, with any item named "Advance Payment"
     * (case-insensitive) left out. A bill row's "pos" indexes both this list and
     * listofInvoiceItem, which are built in the same order.
     */
    private List<HashMap<String, String>> listofInvoice = new ArrayList<>();
    /**
     * Item names only, rebuilt by setInvoiceSpinner in the same order as listofInvoice, so one
     * index addresses the same item in both lists.
     */
    private List<String> listofInvoiceItem;
    /**
     * Names from listOfInventorys in the same order, so an inventory row's "pos" indexes both
     * lists.
     */
    private List<String> listInventoryItems;
    private String[] strCurrency,strBankAccount,strRevenueAccountType,strPaymentMode;
    private RadioButton rbBill,rbInventory;
    private DatabaseHelper dbHelper;
    /**
     * Copied once from the static SchoolCurrency lists. They are parallel: the index of a currency
     * id in listCurrencyID gives its short symbol in listCurrencySym, which getBankAccounts uses
     * to tag each account.
     */
    private List<String> listCurrencySym = new ArrayList<>(SchoolCurrency.listShortCurrency);
    private List<String> listCurrencyID = new ArrayList<>(SchoolCurrency.listCurrencyID);
    /**
     * Bill rows. Each map has pos, name, amount and details, plus invoiceID once an advance target
     * is picked. A row's list index equals the tag set on its row view by setData.
     */
    private ArrayList<HashMap<String, String>> listofItems = new ArrayList<>();
    /**
     * Inventory rows, each holding pos, name, amount (unit price), quantity and total_amount as
     * strings.
     */
    private ArrayList<HashMap<String, String>> listOfInvenItems = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfInventorys = new ArrayList<>();
    /**
     * After a successful load, index 0 is a placeholder whose School_Bank_Account_Identifier is
     * "0". bankAccountIndex addresses this list, so 0 means no real account is chosen.
     */
    private ArrayList<HashMap<String, String>> listOfBankAccount = new ArrayList<>();
    /**
     * Holds only providers whose Status is "active", sorted by name. Each name plus " - ONLINE"
     * becomes an extra payment mode, and that label is how the online paths find the provider
     * again.
     */
    private ArrayList<HashMap<String, String>> listOfServiceProvider = new ArrayList<>();
    /**
     * Revenue account types. setRevenueAccountType inserts a placeholder at index 0, which keeps
     * it aligned with the dropdown's label list.
     */
    private ArrayList<HashMap<String, String>> listOfAccountType = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    private List<String> listSchoolTerm = new ArrayList<>();
    /**
     * currency holds the chosen bank account's Currency_Identifier, not a list index, and submit
     * refuses 0. mobileNoIndex indexes listofCountryName and listofCountryCode; 0 or -1 means the
     * number is sent without a country code.
     */
    private int currencyIndex = 0,currency = 0, bankAccountIndex = 0,mobileNoIndex = 0,
            revenueAccountIndex = 0;
    /**
     * Reset and re-summed by changeTotalAmount on every row change; submit refuses values at or
     * below zero.
     */
    private double totalAmount = 0;
    private TextView tvStudentName,tvTotalAmount,tvRefNum,tvSucess;
    /**
     * studentId comes from the arguments bundle, and 0 blocks submit. classId is sent as
     * Classroom_Identifier by createAdvancePayment.
     */
    private int classId = 0, studentId = 0;
    /**
     * isCalling blocks a second request while one is running. isCheck2 records the confirmed state
     * of the notification checkbox. isFirstCall lets cardPaymentCallBack run once, even if the
     * WebView finishes several pages on the server host.
     */
    private boolean isCalling = false, isCheck2 = false,isCheck1 = false,isFirstCall = true;
    /**
     * Identifier of the chosen revenue account type. 0 means none is chosen and fails submit
     * validation.
     */
    private Integer glAccountIdentifier = 0;
    private ImageView imgDueDate, imgCurrency, imgBankAccount, imgMobileNo,imgRevenueAccountType,imgModeOfPayment,imgSchoolTerm;
    /**
     * visaMasterCard holds the card label detected from the card number's first digits (empty when
     * unrecognised) and is matched against provider names. externalPaymentID is the part of the
     * order id after its last '-'. key is the provider's Provider_Web_Portal_User_Name, passed to
     * Utils.encryptText.
     */
    private String visaMasterCard = "",externalPaymentID,key="",fromUI = "";
    private RelativeLayout llmsg,relmain;
    private WebView webSite;
    private Button btnOkay;
    /**
     * transaction_fee is set by cardProcessing and added to price in sendCardDetails. price
     * mirrors totalAmount after each successful changeTotalAmount.
     */
    private double transaction_fee = 0,price;
    /**
     * Card request fields kept after sendCardDetails so cardPaymentCallBack can attach them,
     * passed through Utils.withoutCardData, to its status report.
     */
    private JSONObject resquestObj;
    /**
     * Popup layout inflated into llmode. Its card and mobile-money fields are looked up through
     * this view.
     */
    private View paymentView;
    private ScrollView llMain;
    private LinearLayout llmode;



    /**
     * The bundle must hold "studentid" and "studentname", or initUI pops this fragment off the
     * back stack. "From_UI" is optional and decides how far callApi pops after success.
     */
    public static OnDemandPaymentEnrollStudentFragment newInstance(Bundle bundle) {
        OnDemandPaymentEnrollStudentFragment fragment = new OnDemandPaymentEnrollStudentFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so every view used by the loaders below is already bound. Each
        // loader fills its own list and dropdown in its own callback.
        super.onActivityCreated(savedInstanceState);
        dbHelper = new DatabaseHelper(getActivity());
        pref = new UserPreference(getActivity());
        getCurrencyAndInvoiceItems();
        getSubAccountID();
        getBankAccounts();
        getServiceProvider();
        getInventoryItems();
        setTerm();
        // Without the date-picker permission the due date is fixed to today, and both the field
        // and its calendar icon are disabled.
        if(!pref.getPERMISSION_ONDEMANDDATEPICKER()) {
            imgDueDate.setEnabled(false);
            etDueDate.setEnabled(false);
            etDueDate.setText(Utils.getCurrentDateUI());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without attaching; initUI binds the views and wires the listeners
        // before the view is returned.
        View rootView = inflater.inflate(R.layout.ondemadpayment, container, false);
        initUI(rootView);
        setTitle(getString(R.string.ondemandpayment));
        return rootView;
    }

    /**
     * Binds the views, reads the four prompt string arrays, checks the arguments and installs
     * every click and selection listener. Several listeners here read fields that later callbacks
     * fill, such as listofInvoice and listOfServiceProvider.
     */
    private void initUI(View rootView) {
        llMain = rootView.findViewById(R.id.llmain);
        llmode = rootView.findViewById(R.id.llmode);
        llmsg = rootView.findViewById(R.id.llmsg);
        llInventory = rootView.findViewById(R.id.ll1);
        llItems = rootView.findViewById(R.id.ll0);
        layoutInventory = rootView.findViewById(R.id.llinventory);
        imgDueDate = rootView.findViewById(R.id.imgduedate);
        imgCurrency = rootView.findViewById(R.id.imgcurrency);
        imgBankAccount = rootView.findViewById(R.id.imgbankaccount);
        imgModeOfPayment = rootView.findViewById(R.id.imgmodeofpayment);
        imgRevenueAccountType = rootView.findViewById(R.id.imgrevenueaccounttype);
        imgMobileNo = rootView.findViewById(R.id.imgmobileno);
        imgSchoolTerm = rootView.findViewById(R.id.imgschoolterm);

        // Inflated with attachToRoot false and then added by hand, so paymentView references the
        // popup's own root and setPaymentView can search inside it.
        paymentView = LayoutInflater.from(getActivity()).inflate(R.layout.payexternalpopup, llmode, false);
        llmode.addView(paymentView);

        etDueDate = rootView.findViewById(R.id.etduedate);
        etPayerName = rootView.findViewById(R.id.etpayername);
        etDesc = rootView.findViewById(R.id.etdesc);
        etMobileNo = rootView.findViewById(R.id.etmobile);
        etChequeNumber = rootView.findViewById(R.id.etcheque);
        tvStudentName = rootView.findViewById(R.id.tvname);
        spnCurrency = rootView.findViewById(R.id.spcurrency);
        spnBankAccount = rootView.findViewById(R.id.spbankaccount);
        spnRevenueAccountType = rootView.findViewById(R.id.sprevenueaccounttype);
        spSchoolTerm = rootView.findViewById(R.id.spschoolterm);
        spnMobileNo = rootView.findViewById(R.id.spmobileno);
        spnModeOfPayment = rootView.findViewById(R.id.spmodeofpayment);
        layoutforItems = rootView.findViewById(R.id.layoutforitems);
        chkSendNotification = rootView.findViewById(R.id.chksendnotification);
        rootView.findViewById(R.id.relviewreceipt).setVisibility(View.INVISIBLE);
        rbBill = rootView.findViewById(R.id.rb1);
        rbInventory = rootView.findViewById(R.id.rb2);
        // Element 0 of each array is a prompt. It serves as the placeholder entry in the dropdowns
        // and as the toast text when that selection is missing.
        strCurrency = getResources().getStringArray(R.array.currencyarray);
        strBankAccount = getResources().getStringArray(R.array.selectaccounttype);
        strPaymentMode = getResources().getStringArray(R.array.selectmodeofpayment);
        strRevenueAccountType = getResources().getStringArray(R.array.revenue_account_type);

        tvRefNum = rootView.findViewById(R.id.tvref);
        tvSucess = rootView.findViewById(R.id.tvmsg);
        relmain = rootView.findViewById(R.id.relmain);
        webSite = rootView.findViewById(R.id.webview);
        btnOkay = rootView.findViewById(R.id.btnokay);

        // Must come after spnMobileNo and spnModeOfPayment are bound, since it sets their
        // adapters.
        setDefaultSpinner();
        rootView.findViewById(R.id.imgduedate).setOnClickListener(mShowDatePickerDueDate);

        rootView.findViewById(R.id.btnsubmit).setOnClickListener(submitClick);
        rootView.findViewById(R.id.btnfindstudent).setVisibility(View.GONE);

        Bundle bundle = getArguments();
        // Both keys are required. When either is missing the fragment pops itself, but the rest of
        // initUI still runs with studentId 0, which submit rejects.
        if (bundle != null && bundle.containsKey("studentid") && bundle.containsKey("studentname") ) {
            tvStudentName.setText("Bills for " + bundle.getString("studentname"));
            studentId = bundle.getInt("studentid",0);
            if(bundle.containsKey("From_UI")){
                fromUI = bundle.getString("From_UI");
            }else {
                fromUI = "";
            }
            Log.e("studentidentifier", "" + studentId);
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }

        tvTotalAmount = rootView.findViewById(R.id.tvtotalamount);

        // The shared delete button starts hidden because bill rows carry their own per-row delete
        // icons. It is shown only in inventory mode.
        final ImageView btnDelete = rootView.findViewById(R.id.btndeleteitem);
        btnDelete.setVisibility(View.GONE);
        // In inventory mode a row is added only when the catalogue is not empty, because
        // setInventoryData(1) reads its first entry. In bill mode at least one invoice item is
        // needed, since setData(1) reads listofInvoice.get(0).
        rootView.findViewById(R.id.btnadditem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(layoutInventory.getVisibility() == View.VISIBLE){
                    if(listOfInventorys.size() > 0){
                        setInventoryData(1);
                    }
                    return;
                }
                if(listofInvoice.size() == 0){
                    Utils.showToast(getActivity(),getString(R.string.no_invoiceitem));
                    return;
                }
                setData(1);
            }
        });

        // In inventory mode the last row is removed: setInventoryData removes on any tag other
        // than 1. In bill mode setData(2) removes the last bill row and redraws.
        rootView.findViewById(R.id.btndeleteitem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(layoutInventory.getVisibility() == View.VISIBLE){
                    setInventoryData(2);
                    changeTotalAmount();
                    return;
                }
                if(listofInvoice.size() == 0){
                    Utils.showToast(getActivity(),getString(R.string.no_invoiceitem));
                    return;
                }
                setData(2);
            }
        });


        // A tap has already toggled the box by the time this runs, so the code sets the checked
        // state itself and treats isCheck2 as the real state. Tapping a confirmed box clears it at
        // once. Tapping a clear box asks first, and the non-cancelable dialog's Yes or No decides
        // the final state.
        chkSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(pref.getPERMISSION_RESENDBILLNOTIFICATION()) {
                    if (isCheck2) {
                        chkSendNotification.setChecked(false);
                        isCheck2 = false;
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.notification));
                        builder.setMessage(getString(R.string.pushmessage_bills));
                        builder.setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        chkSendNotification.setChecked(true);
                                        isCheck2 = true;
                                    }
                                });
                        builder.setNegativeButton(getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        chkSendNotification.setChecked(false);
                                        isCheck2 = false;
                                    }
                                });
                        builder.setCancelable(false);
                        builder.show();
                    }
                }else{
                    // Without the resend permission the box is forced off whatever the tap did.
                    chkSendNotification.setChecked(false);
                    Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                    isCheck2 = false;
                }

            }
        });

        // Must run before any mode is picked, because the mode listener below toggles llcard and
        // llMM, which setPaymentView binds.
        setPaymentView();

        // Modes whose label contains "ONLINE" slide the payment popup in; other modes slide it
        // out. Card versus mobile money is chosen by whether the label contains "Card"
        // (case-sensitive).
        spnModeOfPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if(spnModeOfPayment.getText().toString().contains("ONLINE")){
                    llmode.setVisibility(View.VISIBLE);
                    llmode.animate()
                            .translationX(0)
                            .setDuration(500)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    llmode.clearAnimation();
                                }
                            });
                    if(spnModeOfPayment.getText().toString().contains("Card")){
                        llcard.setVisibility(View.VISIBLE);
                        llMM.setVisibility(View.GONE);
                    }else {
                        llMM.setVisibility(View.VISIBLE);
                        llcard.setVisibility(View.GONE);
                    }
                    // Online payments fix the due date to today and hide the payer-name field. The
                    // popup's payer-name watchers keep etPayerName filled, so the payer-name check
                    // in submit still passes.
                    etDueDate.setText(Utils.getCurrentDateUI());
                    etDueDate.setEnabled(false);
                    imgDueDate.setEnabled(false);
                    etPayerName.setVisibility(View.GONE);
                    // The cheque field follows the label text in both branches. An online label
                    // shows it only if the provider name itself contains "Cheque".
                    if(spnModeOfPayment.getText().toString().contains("Cheque")){
                        etChequeNumber.setVisibility(View.VISIBLE);
                    }else{
                        etChequeNumber.setText("");
                        etChequeNumber.setVisibility(View.GONE);
                    }
                    // The label is lowercased first, so this keyword test ignores case. The same
                    // test in submit and mobileMoney requires a voucher code and adds it to the
                    // request.
                    if(spnModeOfPayment.getText().toString().toLowerCase().contains("vodafone")){
                        edtVoucherCode.setVisibility(View.VISIBLE);
                        checkVodafoneVoucher();
                    }else {
                        edtVoucherCode.setText("");
                        edtVoucherCode.setVisibility(View.GONE);
                    }
                }else{
                    // Only a visible popup is animated: it slides left by a distance equal to its
                    // own height and is hidden when the animation ends.
                    if(llmode.getVisibility() == View.VISIBLE) {
                        llmode.animate()
                                .translationX(-llmode.getHeight())
                                .setDuration(500)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        llmode.setVisibility(View.GONE);
                                        llmode.clearAnimation();
                                    }
                                });
                    }
                    // Leaving online mode clears the mobile number and payer name and unlocks the
                    // due date again.
                    etMobileNo.setText("");
                    etMobileNo.setEnabled(true);
                    etPayerName.setVisibility(View.VISIBLE);
                    etPayerName.setText("");
                    imgDueDate.setEnabled(true);
                    etDueDate.setEnabled(true);
                    if(spnModeOfPayment.getText().toString().contains("Cheque")){
                        etChequeNumber.setVisibility(View.VISIBLE);
                    }else{
                        etChequeNumber.setText("");
                        etChequeNumber.setVisibility(View.GONE);
                    }

                }
            }
        });
        // Switching to bills shows the bill rows, hides the inventory rows and the shared delete
        // button, and recomputes the total from listofItems because the visibility test in
        // changeTotalAmount has changed.
        rbBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutforItems.setVisibility(View.VISIBLE);
                llItems.setVisibility(View.VISIBLE);
                layoutInventory.setVisibility(View.GONE);
                llInventory.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
                changeTotalAmount();

                // The mode list is the prompt, then the rest of the array, then one online label
                // per provider. Array [prompt, A, B] plus provider "P" gives [prompt, A, B, "P -
                // ONLINE"].
                final List<String> listMode = new ArrayList<>();
                listMode.add(strPaymentMode[0]);
                for(int i = 1; i < strPaymentMode.length; i++){
                    listMode.add(strPaymentMode[i]);
                }
                for(HashMap<String, String> serviceProvider: listOfServiceProvider){
                    listMode.add(serviceProvider.get("Payment_Service_Provider_Name") + " - ONLINE");
                }

                spnModeOfPayment.setAdapter(spinnerAdap2(listMode));
                setDropdownFilter(spnModeOfPayment,imgModeOfPayment,listMode);
            }
        });
        // Inventory mode offers only the built-in modes from the string array, with no provider
        // labels, and recomputes the total from the inventory rows.
        rbInventory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutforItems.setVisibility(View.GONE);
                llItems.setVisibility(View.GONE);
                layoutInventory.setVisibility(View.VISIBLE);
                llInventory.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.VISIBLE);
                changeTotalAmount();
                spnModeOfPayment.setAdapter(spinnerAdap(strPaymentMode));
                setDropdownFilter2(spnModeOfPayment, imgModeOfPayment, strPaymentMode);
            }
        });

    }

    /**
     * The invoice items are parsed from the cached preference string, not fetched. Network
     * availability only decides between parsing and showing the connection error.
     */
    private void getCurrencyAndInvoiceItems(){
        if (Utils.isNetworkAvailable(getActivity())) {
            chkResponseGetInvoiceItem(pref.getbillabeItemsCache());
        } else {
            internetError();
        }
    }

    /**
     * Rebuilds the term names from the static SchoolTerm list in the same order, so an index in
     * listSchoolTerm also addresses listOfSchoolTerm. The current term is shown only when
     * currentTermIndex is at least 0.
     */
    private void setTerm(){
        listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
        listSchoolTerm.clear();
        for (HashMap<String, String> hashMap : listOfSchoolTerm) {
            listSchoolTerm.add(hashMap.get("Term_Name"));
        }
        if(SchoolTerm.currentTermIndex > -1){
            spSchoolTerm.setText(listSchoolTerm.get(SchoolTerm.currentTermIndex));
        }

        spSchoolTerm.setAdapter(spinnerAdap2(listSchoolTerm));
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listSchoolTerm);

    }

    private void chkResponseCurrencyList(String response) {
        try {
            JSONArray array = new JSONArray(response);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject object = array.getJSONObject(i);
                    map.put("Currency_Identifier", object.getString("Currency_Identifier"));
                    map.put("Currency_Short_Symbol", object.getString("Currency_Short_Symbol"));
                    map.put("Currency_Name", object.getString("Currency_Name"));
                    map.put("Country_Name", object.getString("Country_Name"));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSpCurrency();
        }
    }

    private void setSpCurrency() {
    }

    /**
     * Clears the list first so a repeat call does not duplicate items. If parsing fails partway,
     * the items read so far remain, and setInvoiceSpinner still runs from the finally block.
     */
    private void chkResponseGetInvoiceItem(String response) {
        try {
            listofInvoice.clear();
            JSONArray array = new JSONArray(response);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject object = array.getJSONObject(i);
                    map.put("School_Invoice_Item_Identifier", object.getString("School_Invoice_Item_Identifier"));
                    map.put("School_Invoice_Item_Name", object.getString("School_Invoice_Item_Name"));
                    map.put("School_Invoice_Item_Description", object.getString("School_Invoice_Item_Description"));
                    map.put("Default_Amount", object.getString("Default_Amount"));
                    if(!map.get("School_Invoice_Item_Name").equalsIgnoreCase("Advance Payment"))
                        listofInvoice.add(map);
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setInvoiceSpinner();
        }
    }

    /**
     * Rebuilds the name list in the same order as listofInvoice. The first bill row is then
     * created only when there is an item for it to show.
     */
    private void setInvoiceSpinner() {
        listofInvoiceItem = new ArrayList<>();
        for (HashMap<String, String> hashMap : listofInvoice) {
            listofInvoiceItem.add(hashMap.get("School_Invoice_Item_Name"));
        }
        // the first row needs at least one invoice item to show
        if (listofInvoice.size() > 0) {
            setData(1);
        }
    }

    /**
     * Called only after the catalogue has loaded with at least one item, which setInventoryData(1)
     * needs for its default row.
     */
    private void setInventorySpinner(){
        listInventoryItems = new ArrayList<>();
        for (HashMap<String, String> hashMap : listOfInventorys) {
            listInventoryItems.add(hashMap.get("Item_Name"));
        }
        setInventoryData(1);
    }

    /**
     * Tag 1 appends a row that shows the first invoice item with empty amount and details. Tag 2
     * removes the last row. Any other tag, such as 0 from the callers, only redraws. The row maps
     * are the source of truth, and the views are rebuilt from them each time.
     */
    private void setData(final int tag) {
        if (tag == 1) {
            HashMap<String, String> map = new HashMap<>();
            map.put("pos", "0");
            map.put("amount", "");
            map.put("details", "");
            map.put("name", listofInvoice.get(0).get("School_Invoice_Item_Name"));
            listofItems.add(map);
        } else if (tag == 2 && listofItems.size() != 0) {
            listofItems.remove(listofItems.size() - 1);
        }
        if (listofItems.size() != 0) {
            // All row views are discarded and rebuilt, so listeners attached to old views go away
            // with them.
            layoutforItems.removeAllViews();
            if (getActivity() == null)
                return;

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            synchronized (listofItems) {
                for (int i = 0; i < listofItems.size(); i++) {
                    final HashMap<String, String> map = listofItems.get(i);
                    final View view1 = inflater.inflate(R.layout.rowcreateselectivebill, layoutforItems, false);
                    final AutoCompleteTextView spinner = (AutoCompleteTextView) view1.findViewById(R.id.spitem);
                    final ImageView imgitem = view1.findViewById(R.id.imgitem);
                    setDropdown(spinner,imgitem);

                    final EditText etamount = (EditText) view1.findViewById(R.id.etamount);
                    final EditText etdetails = (EditText) view1.findViewById(R.id.etdetails);
                    final ImageView delbtn = (ImageView) view1.findViewById(R.id.imgdelete);
                    final ImageView impmore = view1.findViewById(R.id.imgmore);

                    // The text and amounts are set before the text watchers are attached, so
                    // restoring a row does not fire them or rewrite the map.
                    spinner.setText(listofInvoiceItem.get(Integer.parseInt(map.get("pos"))));
                    etamount.setText(map.get("amount"));
                    etdetails.setText(map.get("details"));

                    // Each row's adapter gets its own copy, so the shared name list is never any
                    // adapter's backing list.
                    List<String> invoiceItem = new ArrayList<>(listofInvoiceItem);
                    spinner.setAdapter(spinnerAdap2(invoiceItem));

                    // A row already showing "Advance Payment" gets the menu icon, which reopens
                    // the bill-item picker for that row.
                    if("Advance Payment".equalsIgnoreCase(spinner.getText().toString())){
                        impmore.setVisibility(View.VISIBLE);
                        impmore.setImageDrawable(getResources().getDrawable(R.drawable.menu_icon));

                    }else{
                        impmore.setVisibility(View.GONE);
                    }

                    // The row index is read from the view's tag at click time and stored in
                    // invoiceTag, which onActivityResult uses to write the picked item back into
                    // this row.
                    impmore.setOnClickListener(v1 -> {
                        invoiceTag = (int) view1.getTag();
                        advanceInvoiceDialog(listofItems.get(invoiceTag).get("invoiceID"));
                    });

                    // Removes the row at this view's tag and redraws with setData(0), which
                    // renumbers the remaining tags from 0 so later clicks still match list
                    // positions.
                    delbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            int tag = (int) view1.getTag();
                            if (listofItems.size() > tag) {
                                listofItems.remove(tag);
                                setData(0);
                                changeTotalAmount();
                            }
                        }
                    });
                    spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            // who is the chosen item's index in listofInvoiceItem, which also
                            // indexes listofInvoice.
                            int who = listofInvoiceItem.indexOf(spinner.getText().toString());

                            int tag = (int) view1.getTag();
                            HashMap<String,String>  mapNew = listofInvoice.get(who);
                            String name = mapNew.get("School_Invoice_Item_Name");
                            String defalutAmount = mapNew.get("Default_Amount");

                            HashMap<String, String> map = listofItems.get(tag);

                            EditText etAmount = (EditText)view1.findViewById(R.id.etamount);

                            // A Default_Amount of "null" (the text getString returns for a JSON
                            // null) or an empty one is ignored. Otherwise it fills an empty
                            // amount, or replaces the amount when the item changed. Row at pos 0
                            // holding "50", with item 2 defaulting to "120", becomes "120";
                            // re-picking item 2 keeps whatever was typed.
                            if(defalutAmount != null && !defalutAmount.equalsIgnoreCase("null") && defalutAmount.length() > 0 && etAmount != null){
                                if(etAmount.getText().toString().trim().length() == 0){
                                    map.put("amount","" + defalutAmount);
                                    etAmount.setText("" + defalutAmount);
                                }else if (!map.get("pos").equals("" + who)){
                                    map.put("amount","" + defalutAmount);
                                    etAmount.setText("" + defalutAmount);

                                }
                            }


                            // The row is replaced by a new map with the new pos and name, keeping
                            // the amount, details and invoiceID. The setText above has already
                            // fired the amount watcher, so the amount here is current.
                            HashMap<String, String> map2 = new HashMap<>();
                            map2.put("pos", "" + who);
                            map2.put("name", name);
                            map2.put("amount", map.get("amount"));
                            map2.put("details", map.get("details"));
                            map2.put("invoiceID", map.get("invoiceID"));
                            listofItems.set(tag, map2);

                            invoiceTag = tag;
                            changeTotalAmount();
                            // Picking the advance item asks whether to tie it to a specific bill
                            // item, and shows the menu icon on the first view inside
                            // layoutforItems that has the clear-button id.
                            if("Advance Payment".equalsIgnoreCase(name)){
                                advanceInvoiceQuest(map.get("invoiceID"));
                                ImageView imgClear = layoutforItems.findViewById(R.id.imgclearbtn);
                                imgClear.setVisibility(View.VISIBLE);
                                imgClear.setImageDrawable(getResources().getDrawable(R.drawable.menu_icon));
                            }else{
                                impmore.setVisibility(View.GONE);
                            }
                        }
                    });

                    // Each keystroke replaces the row map with a copy holding the new amount, then
                    // recomputes the total.
                    etamount.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The tag is stored as a boxed Integer, so it is turned into a String
                            // and parsed back to an int index.
                            int tag = Integer.parseInt(String.valueOf(view1.getTag()));
                            HashMap<String, String> map = listofItems.get(tag);
                            HashMap<String, String> map2 = new HashMap<>();
                            map2.put("pos", map.get("pos"));
                            map2.put("amount", s.toString());
                            map2.put("details", map.get("details"));
                            map2.put("name", map.get("name"));
                            map2.put("invoiceID", map.get("invoiceID"));
                            listofItems.set(tag, map2);
                            changeTotalAmount();
                        }
                    });

                    // Details do not change the total, so only the row map is replaced and no
                    // recompute follows.
                    etdetails.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            int tag = Integer.parseInt(String.valueOf(view1.getTag()));
                            HashMap<String, String> map = listofItems.get(tag);
                            HashMap<String, String> map2 = new HashMap<>();
                            map2.put("pos", map.get("pos"));
                            map2.put("amount", map.get("amount"));
                            map2.put("name", map.get("name"));
                            map2.put("details", s.toString());
                            map2.put("invoiceID", map.get("invoiceID"));

                            listofItems.set(tag, map2);
                        }
                    });
                    // The tags are read only when an event fires, so after a redraw each listener
                    // sees its row's current position.
                    view1.setTag(i);
                    spinner.setTag(i);
                    etamount.setTag("amount" + i);
                    layoutforItems.addView(view1);
                }
            }
        } else {
            // With no rows left, the views are cleared and the total is set to zero directly,
            // without changeTotalAmount.
            layoutforItems.removeAllViews();
            totalAmount = 0;
            tvTotalAmount.setText(getString(R.string.total_payment_amount) +  ": " + totalAmount);
        }
    }

    /**
     * Tag 1 appends a row for the first catalogue item, with an empty price and quantity and total
     * "0.0". Any other tag removes the last row. As in setData, all row views are rebuilt from the
     * maps.
     */
    private void setInventoryData(final int tag) {
        if (tag == 1) {
            HashMap<String, String> map = new HashMap<>();
            map.put("pos", "0");
            map.put("amount", "");
            map.put("quantity", "");
            map.put("total_amount", "0.0");
            map.put("name", listOfInventorys.get(0).get("Item_Name"));
            listOfInvenItems.add(map);
        } else if (listOfInvenItems.size() != 0) {
            listOfInvenItems.remove(listOfInvenItems.size() - 1);
        }
        if (listOfInvenItems.size() != 0) {
            layoutInventory.removeAllViews();
            if (getActivity() == null)
                return;

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < listOfInvenItems.size(); i++) {
                final HashMap<String, String> map = listOfInvenItems.get(i);
                final View view1 = inflater.inflate(R.layout.rowinventorypayment, layoutInventory, false);
                final AutoCompleteTextView spitem = (AutoCompleteTextView) view1.findViewById(R.id.spitem);
                final ImageView imgitem = view1.findViewById(R.id.imgitem);
                setDropdown(spitem,imgitem);

                final EditText etamount = (EditText) view1.findViewById(R.id.etamount);
                final EditText etquantity = (EditText) view1.findViewById(R.id.etquantity);
                final TextView tvtotal = (TextView) view1.findViewById(R.id.tvtotal);

                // Each row's adapter gets its own copy of the inventory names, as with the bill
                // rows.
                List<String> invenItems = new ArrayList<>(listInventoryItems);
                spitem.setAdapter(spinnerAdap2(invenItems));

                spitem.setText(listInventoryItems.get(Integer.parseInt(map.get("pos"))));
                etamount.setText(map.get("amount"));
                etquantity.setText(map.get("quantity"));
                tvtotal.setText(map.get("total_amount"));

                // Applies Selling_Unit_Price by the same rule as the bill rows: it fills an empty
                // price or replaces it when the item changed.
                spitem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // who indexes both listInventoryItems and listOfInventorys, since they
                        // share an order.
                        int who = listInventoryItems.indexOf(spitem.getText().toString());

                        int tag = (int) view1.getTag();
                        HashMap<String,String>  mapNew = listOfInventorys.get(who);
                        String name = mapNew.get("Item_Name");
                        String defalutAmount = mapNew.get("Selling_Unit_Price");
                        HashMap<String, String> map = listOfInvenItems.get(tag);

                        EditText etAmount = view1.findViewById(R.id.etamount);

                        if(defalutAmount != null && !defalutAmount.equalsIgnoreCase("null") && defalutAmount.length() > 0 && etAmount != null){
                            if(etAmount.getText().toString().trim().length() == 0){
                                map.put("amount","" + defalutAmount);
                                etAmount.setText("" + defalutAmount);
                            }else if (!map.get("pos").equals("" + who)){
                                map.put("amount","" + defalutAmount);
                                etAmount.setText("" + defalutAmount);

                            }
                        }

                        // Re-read because the setText above fired the price watcher, which
                        // replaced the row map with one that has a recomputed total_amount.
                        // Reading the old map would carry a stale total.
                        map = listOfInvenItems.get(tag);
                        HashMap<String, String> map2 = new HashMap<>();
                        map2.put("pos", "" + who);
                        map2.put("name", name);
                        map2.put("amount", map.get("amount"));
                        map2.put("quantity", map.get("quantity"));
                        map2.put("total_amount", map.get("total_amount"));

                        listOfInvenItems.set(tag, map2);

                        changeTotalAmount();
                    }
                });

                // total_amount is quantity times unit price. Quantity "3" and price "12.5" give
                // "37.5", shown as the raw double string in tvtotal.
                etamount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        int tag = Integer.parseInt(String.valueOf(view1.getTag()));
                        HashMap<String, String> map = listOfInvenItems.get(tag);
                        HashMap<String, String> map2 = new HashMap<>();
                        map2.put("pos", map.get("pos"));
                        map2.put("amount", s.toString());
                        map2.put("quantity", map.get("quantity"));
                        map2.put("name", map.get("name"));
                        map2.put("total_amount", "" + (Double.valueOf(convertNullToZerp(map.get("quantity"))) * Double.valueOf(convertNullToZerp(s.toString()))));
                        tvtotal.setText(map2.get("total_amount"));
                        listOfInvenItems.set(tag, map2);
                        changeTotalAmount();
                    }
                });

                // Same product as the price watcher, taken from the new quantity and the stored
                // unit price, so either field can be edited first.
                etquantity.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        int tag = Integer.parseInt(String.valueOf(view1.getTag()));
                        HashMap<String, String> map = listOfInvenItems.get(tag);
                        HashMap<String, String> map2 = new HashMap<>();
                        map2.put("pos", map.get("pos"));
                        map2.put("amount", map.get("amount"));
                        map2.put("name", map.get("name"));
                        map2.put("quantity", s.toString());
                        map2.put("total_amount", "" + (Double.valueOf(convertNullToZerp(s.toString())) * Double.valueOf(convertNullToZerp(map.get("amount")))));
                        tvtotal.setText(map2.get("total_amount"));
                        listOfInvenItems.set(tag, map2);
                        changeTotalAmount();
                    }
                });
                view1.setTag(i);
                spitem.setTag(i);
                etamount.setTag("amount" + i);
                layoutInventory.addView(view1);
            }
        } else {
            // With no inventory rows left, the views are cleared and the total is shown as zero
            // directly.
            layoutInventory.removeAllViews();
            totalAmount = 0;
            tvTotalAmount.setText(getString(R.string.total_payment_amount) +  ": " + totalAmount);
        }
    }

    /**
     * Recomputes totalAmount and price from the inventory row totals when the inventory rows are
     * shown, and otherwise from the bill rows in listofItems. A value that starts with
     * '-' is added as typed, so it is already negative. A non-negative value is subtracted when
     * the row name is "discount" or "credit" (any case) and added otherwise. Example: rows 100,
     * discount 20 and "-5" give 100 - 20 - 5 = 75.
     */
    private void changeTotalAmount() {
        try {
            totalAmount = 0;
            // Inventory mode sums total_amount only; the discount and credit sign rule applies
            // only to bill rows.
            if (layoutInventory.getVisibility() == View.VISIBLE) {
                for (HashMap<String, String> hashMap : listOfInvenItems) {
                    totalAmount = totalAmount + Double.valueOf(convertNullToZerp(hashMap.get("total_amount")));
                }
            } else
            for (HashMap<String, String> hashMap : listofItems) {
                String strAmount = hashMap.get("amount");
                // A lone "-" is skipped because a negative value needs at least two characters.
                // Empty amounts are skipped too.
                if (strAmount != null && strAmount.length() > 0 && strAmount.charAt(0) == '-' && hashMap.get("amount").trim().length() > 1) {
                    double amount = new Double(hashMap.get("amount"));
                    totalAmount = totalAmount +  amount;
                } else if (strAmount != null && strAmount.length() > 0 && strAmount.charAt(0) != '-' && hashMap.get("amount").trim().length() > 0) {
                    double amount = new Double(hashMap.get("amount"));
                    if(hashMap.get("name").equalsIgnoreCase("discount") || hashMap.get("name").equalsIgnoreCase("credit")){
                        totalAmount =  totalAmount -  amount;
                    }else{
                        totalAmount =  totalAmount +  amount;
                    }

                }
            }

            // If any amount fails to parse, the catch below ends the method early, leaving
            // totalAmount partly summed and price and the label unchanged.
            price = totalAmount;
            // The US number instance groups thousands and keeps at most three decimals, so 1234.5
            // is shown as "1,234.5".
            String strTotalAmount = NumberFormat.getNumberInstance(Locale.US).format(totalAmount);
            tvTotalAmount.setText(getString(R.string.total_payment_amount) + ": " + strTotalAmount);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the keyboard, then runs the checks in order. The first one that fails shows its toast
     * and ends the click, so the order decides which message the user sees.
     */
    View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            String duedate = etDueDate.getText().toString().trim();
            String payername = etPayerName.getText().toString().trim();
            String remarks = etDesc.getText().toString().trim();
            String spinnerSchoolterm = spSchoolTerm.getText().toString();
            String paymentMode = spnModeOfPayment.getText().toString().trim();

            // Zero means the arguments gave no student id.
            if(studentId == 0){
                Utils.showToast(getActivity(),getString(R.string.selectstudent));
                return;
            }

            // The term text must equal one of the listed names exactly.
            if(!listSchoolTerm.contains(spinnerSchoolterm)){
                Utils.showToast(getActivity(),getString(R.string.select_school_term));
                spSchoolTerm.requestFocus();
                return;
            }

            // The payer name is checked before the mode, so an empty payer is reported even when
            // no mode is chosen.
            if (payername.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.no_payername));
            } else if (!spnModeOfPayment.getText().toString().equalsIgnoreCase(strPaymentMode[0]) && spnModeOfPayment.getText().toString().length() > 0) {
                if(etChequeNumber.getVisibility() == View.VISIBLE && etChequeNumber.getText().toString().trim().length() == 0){
                    Utils.showToast(getActivity(),getString(R.string.enter) + " " + getString(R.string.cheque_number));
                }else if(bankAccountIndex == 0){
                    Utils.showToast(getActivity(), strBankAccount[0]);
                } else if (currency == 0) {
                    Utils.showToast(getActivity(), strCurrency[0]);
                } else if (getText(remarks).length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.description));
                } else if (duedate.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.billduedate));
                } else if (llmode.getVisibility() == View.VISIBLE &&  llMM.getVisibility() == View.VISIBLE &&  edtMMPayer.getText().toString().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " +  getString(R.string.payer));
                }else if (llmode.getVisibility() == View.VISIBLE &&  llMM.getVisibility() == View.VISIBLE && !Utils.isValidPhone(edtMMNumber.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.phonenumber));
                }else if (llmode.getVisibility() == View.VISIBLE &&  llMM.getVisibility() == View.VISIBLE && paymentMode.toLowerCase().contains("vodafone") && edtVoucherCode.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.voucher_number));
                } else if (llmode.getVisibility() == View.VISIBLE &&  llcard.getVisibility() == View.VISIBLE &&  edtCardName.getText().toString().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " +  getString(R.string.payer));
                }else if (llmode.getVisibility() == View.VISIBLE &&  llcard.getVisibility() == View.VISIBLE && !Utils.isValidPhone(edtCardPhoneNumber.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.phonenumber));
                }else if (llmode.getVisibility() == View.VISIBLE &&  llcard.getVisibility() == View.VISIBLE &&  edtCardNum.getText().toString().length() == 0) {
                    // The leading-zero check below rejects local numbers such as "024…".
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " +  getString(R.string.card_number));
                }else if (llmode.getVisibility() == View.VISIBLE &&  llcard.getVisibility() == View.VISIBLE && edtCardPhoneNumber.getText().toString().substring(0, 1).equalsIgnoreCase("0")) {
                    Utils.showToast(getActivity(), "Number should be in International Format");
                }else if (llmode.getVisibility() == View.VISIBLE &&  llcard.getVisibility() == View.VISIBLE &&  visaMasterCard.trim().length() == 0) {
                    Utils.showToast(getActivity(), "Please use Visa or MasterCard ");
                }else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && edtMonth.getText().toString().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " +   getString(R.string.month));
                }else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && edtYear.getText().toString().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " +  getString(R.string.year));
                }else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && edtCVV.getText().toString().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " +   getString(R.string.cvv));
                }else if (layoutforItems.getVisibility() == View.VISIBLE && listofItems.size() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.add_one_bill));
                }else if (totalAmount <= 0) {
                    Utils.showToast(getActivity(), getString(R.string.bill_less_zero));
                 }
                 else if (glAccountIdentifier == 0) {
                    Utils.showToast(getActivity(), strRevenueAccountType[0]);
                } else if (!Utils.chkUIDateIsValid(duedate)) {
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                    etDueDate.requestFocus();
                } else {
                    try {
                        // bankAccountIndex is above 0 here, so this is a real account. Its
                        // Currency_Identifier goes into the header and into every bill item.
                        HashMap<String, String> map = listOfBankAccount.get(bankAccountIndex);
                        String transType = "On Demand Payment";
                        JSONObject object = new JSONObject();
                        object.put("Currency_Identifier", Integer.parseInt(map.get("Currency_Identifier")));
                        object.put("Trasaction_Type", transType);
                        object.put("Transaction_Description", remarks);
                        object.put("Amount", totalAmount);
                        object.put("Student_Identifier", studentId);
                        object.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
                        object.put("School_Bank_Account_Identifier", listOfBankAccount.get(bankAccountIndex).get("School_Bank_Account_Identifier"));
                        object.put("Cheque_Number", etChequeNumber.getText().toString());
                        object.put("Debit_Credit_Type", "Credit");
                        object.put("Payer_Payee", payername);
                        object.put("User_Identifier", pref.getUserId());
                        object.put("Created_By", pref.getName());
                        object.put("Updated_By", pref.getName());
                        object.put("GL_Document_Type", "document_type");
                        object.put("GL_Document_Content", "sdaddas");
                        object.put("Payment_Mode", spnModeOfPayment.getText().toString().trim());
                        String mobileno = etMobileNo.getText().toString().trim();
                        // A country picked from the list (index above 0) puts its code in front of
                        // the typed number; otherwise the number is sent as typed.
                        if(mobileno.length() > 0) {
                            object.put("Payer_Mobile_Phone_Number", mobileNoIndex > 0 ? "" + listofCountryCode.get(mobileNoIndex) + mobileno : mobileno);
                        }
                        object.put("GL_Account_Type_Identifier", glAccountIdentifier);
                        if (chkSendNotification.isChecked()) {
                            object.put("Send_Notification", 1);
                        } else {
                            object.put("Send_Notification", 0);
                        }
                        // Created_Datetime carries the due date, not the current time.
                        object.put("Due_Date", Utils.sendDateToApi(duedate));
                        object.put("Created_Datetime", Utils.sendDateToApi(duedate));

                        // The term id is found through the parallel lists: the name's index in
                        // listSchoolTerm picks the map in listOfSchoolTerm.
                        if(listSchoolTerm.contains(spinnerSchoolterm)){
                            object.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(listSchoolTerm.indexOf(spinnerSchoolterm)).get("School_Term_Identifier")));
                        }

                        JSONArray array = new JSONArray();
                        boolean advance = false, itemAdd = false;
                        // Item name and identifier come from listofInvoice by pos, while the
                        // discount and credit test reads the row's own name field.
                        if (layoutforItems.getVisibility() == View.VISIBLE) {

                            for (int i = 0; i < listofItems.size(); i++) {
                                JSONObject jsonObject = new JSONObject();
                                HashMap<String, String> map2 = listofItems.get(i);
                                String name = listofInvoice.get(Integer.parseInt(map2.get("pos"))).get("School_Invoice_Item_Name");
                                int invoiceItemIdentifier = Integer.parseInt(listofInvoice.get(Integer.parseInt(map2.get("pos"))).get("School_Invoice_Item_Identifier"));

                                if(name.equalsIgnoreCase("Advance Payment")){
                                    advance = true;
                                }else{
                                    itemAdd = true;
                                }
                                // One empty amount stops the whole submit; nothing is sent.
                                if (map2.get("amount").trim().length() == 0) {
                                    Utils.showToast(getActivity(), getString(R.string.enter_amountall));
                                    return;
                                }

                                // Discount and credit amounts are sent negated, so a typed 20 goes
                                // out as -20, matching how changeTotalAmount subtracted it.
                                String amount = map2.get("amount");
                                if(map2.get("name").equalsIgnoreCase("discount") || map2.get("name").equalsIgnoreCase("credit")){
                                    amount = "-" + amount;
                                }
                                jsonObject.put("GL_Item_Name", name);
                                jsonObject.put("GL_Item_Amount", new Double(amount));
                                jsonObject.put("GL_Item_Description", map2.get("details"));
                                jsonObject.put("School_Invoice_Item_Identifier", invoiceItemIdentifier);
                                jsonObject.put("Currency_Identifier", Integer.parseInt(map.get("Currency_Identifier")));
                                jsonObject.put("Payer_Payee", payername);

                                array.put(jsonObject);

                            }

                            // A mix is rejected. A list made only of advance items goes to
                            // createAdvancePayment, which edits this object and builds its own
                            // item array.
                            if(advance && itemAdd){
                                Utils.showToast(getActivity(),"Sorry, you cannot mix advance payment with other payments.");
                                return;
                            }
                            if(advance){

                                createAdvancePayment(object);
                                return;
                            }else{
                                object.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create OnDemand Payment"));
                            }
                        } else if(layoutInventory.getVisibility() == View.VISIBLE){

                            // Each inventory row must have a non-zero total. The quantity is sent
                            // as the typed string.
                            for (int i = 0; i < listOfInvenItems.size(); i++) {
                                JSONObject jsonObject = new JSONObject();
                                HashMap<String, String> map2 = listOfInvenItems.get(i);
                                String name = listOfInventorys.get(Integer.parseInt(map2.get("pos"))).get("Item_Name");
                                int invoiceItemIdentifier = Integer.parseInt(listOfInventorys.get(Integer.parseInt(map2.get("pos"))).get("Inventory_Item_Identifier"));

                                String totalAmountS = map2.get("total_amount");
                                double check = Double.valueOf(convertNullToZerp(totalAmountS));
                                if (check == 0) {
                                    Utils.showToast(getActivity(), "Enter unit price and quantity for all items");
                                    return;
                                }
                                // This local shadows the totalAmount field inside the loop; the
                                // header's Amount was already set from the field.
                                String totalAmount = map2.get("total_amount");

                                jsonObject.put("GL_Item_Name", name);
                                jsonObject.put("GL_Item_Amount", Double.valueOf(totalAmount));
                                jsonObject.put("Inventory_Item_Identifier", invoiceItemIdentifier);
                                jsonObject.put("Currency_Identifier", Integer.parseInt(map.get("Currency_Identifier")));
                                jsonObject.put("Inventory_Quantity", map2.get("quantity"));
                                jsonObject.put("Payer_Payee", payername);

                                array.put(jsonObject);

                            }

                                object.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Inventory Payment"));

                        }

                        object.put("Bill_Items", array);

                        // isCalling blocks a second submit while a request started from here is
                        // running. callApi sets it and clears it when the request returns.
                        if (!isCalling) {
                            // A visible card panel sends to cardProcessing and a visible
                            // mobile-money panel to mobileMoney; every other mode posts the
                            // transaction directly.
                            if (llmode.getVisibility() == View.VISIBLE &&  llcard.getVisibility() == View.VISIBLE) {
                                cardProcessing(object);
                            }else if (llmode.getVisibility() == View.VISIBLE &&  llMM.getVisibility() == View.VISIBLE) {
                                mobileMoney(object);
                            }else{
                                callApi(object);
                            }

                        }

                    } catch (Exception e) {
                        // Any exception while building the request, such as a non-numeric amount,
                        // is only logged, so the click ends with nothing sent and no message
                        // shown.
                        e.printStackTrace();
                    }
                }
            }else {
                // Reached when the mode is empty or still the prompt entry.
                Utils.showToast(getActivity(), getString(R.string.select_modeofpayment));
            }
        }
    };

    /**
     * This listener is attached only to the due-date icon. The picker writes the chosen date into
     * etDueDate.
     */
    private View.OnClickListener mShowDatePickerDueDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog dialog = new PastDatePickerDialog();
            if (v.getId() == R.id.imgduedate) {
                dialog.setEditTextToDisplay(etDueDate);
            }
            dialog.show(getChildFragmentManager(), null);
        }
    };

    private void setDefaultSpinner() {

        // The country dropdown uses the inherited name list. The same index in listofCountryCode
        // supplies the dialing prefix used in submit.
        spnMobileNo.setAdapter(spinnerAdap2(listofCountryName));
        setDropdownFilter(spnMobileNo,imgMobileNo,listofCountryName);

        spnMobileNo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
                // Text that is not in the list gives -1, which submit treats like no country.
                mobileNoIndex = listofCountryName.indexOf(spnMobileNo.getText().toString());
            }
        });

        // Built-in modes only, for now. getServiceProvider and the bill radio button later replace
        // this adapter with one that adds the provider labels.
        spnModeOfPayment.setAdapter(spinnerAdap(getResources().getStringArray(R.array.selectmodeofpayment)));
        setDropdownFilter2(spnModeOfPayment, imgModeOfPayment,  getResources().getStringArray(R.array.selectmodeofpayment));

    }

    /**
     * Requests the school's revenue account types and hands them to setRevenueAccountType when at
     * least one arrives.
     */
    private void getSubAccountID() {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school/account_types?school_id=" + pref.getSchoolId() + "&account_name=revenue");

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                // The response can arrive after the fragment is detached. Returning early avoids
                // touching views or getActivity() then.
                if (!isAdded())
                    return;
                try {
                    JSONArray array = new JSONArray(response);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject object = array.getJSONObject(i);
                            map.put("GL_Account_Type_Identifier", object.getString("GL_Account_Type_Identifier"));
                            map.put("GL_Account_Type_Parent_Identifier", object.getString("GL_Account_Type_Parent_Identifier"));
                            map.put("GL_Account_Name", object.getString("GL_Account_Name"));
                            map.put("Revenue_Expense", object.getString("Revenue_Expense"));
                            map.put("Default_Revenue_Account_Indicator", object.getString("Default_Revenue_Account_Indicator"));

                            // Appended without clearing, so the list grows with each call.
                            listOfAccountType.add(map);
                        }

                        if (listOfAccountType.size() > 0)
                            setRevenueAccountType();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                Utils.showToast(getActivity(), result);
            }
        });
    }

    /**
     * Inserts a placeholder with id "0" at index 0 of both the map list and the label list,
     * keeping their indexes aligned, then preselects the server's default revenue account.
     */
    private void setRevenueAccountType() {
        List<String> listRevenueAccountType = new ArrayList<>();
        for (HashMap<String, String> hashMap : listOfAccountType) {
            listRevenueAccountType.add(hashMap.get("GL_Account_Name"));
        }
        HashMap<String, String> map1 = new HashMap<>();
        map1.put("GL_Account_Type_Identifier", "0");
        map1.put("GL_Account_Name", strRevenueAccountType[0]);
        map1.put("Revenue_Expense", "");
        listOfAccountType.add(0, map1);
        listRevenueAccountType.add(0, strRevenueAccountType[0]);
        // A separate copy is kept for indexOf in the listener, so the lookups do not go through
        // the list the adapter was given.
        final List<String> listRevenueAccountType2 = new ArrayList<>(listRevenueAccountType);

        spnRevenueAccountType.setAdapter(spinnerAdap2(listRevenueAccountType));
        setDropdownFilter(spnRevenueAccountType, imgRevenueAccountType, listRevenueAccountType);


        for(int i = 0; i < listOfAccountType.size(); i++){
            HashMap<String, String> accountMap = listOfAccountType.get(i);
            // The placeholder's empty Revenue_Expense makes the && stop early, so its missing
            // indicator is never read. The first account with "Revenue" and indicator "1" wins.
            if(accountMap.get("Revenue_Expense").equalsIgnoreCase("Revenue") && accountMap.get("Default_Revenue_Account_Indicator").equalsIgnoreCase("1")){
                glAccountIdentifier = Integer.valueOf(accountMap.get("GL_Account_Type_Identifier"));
                revenueAccountIndex = i;
                spnRevenueAccountType.setText(accountMap.get("GL_Account_Name"));
                break;
            }
        }

        spnRevenueAccountType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The index is -1 for unlisted text and 0 for the placeholder; both leave
                // glAccountIdentifier at 0, which submit rejects.
                revenueAccountIndex = listRevenueAccountType2.indexOf(spnRevenueAccountType.getText().toString());
                if (revenueAccountIndex > 0) {
                    glAccountIdentifier = Integer.valueOf(listOfAccountType.get(revenueAccountIndex).get("GL_Account_Type_Identifier"));
                } else {
                    glAccountIdentifier = 0;
                }
            }
        });


    }

    /**
     * Loads bank accounts, adds the placeholder at index 0 and preselects an account whose label
     * mentions cash, setting bankAccountIndex and currency together.
     */
    private void getBankAccounts() {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school/school_bank_account?school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (!isAdded())
                    return;
                listOfBankAccount.clear();
                try {
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        JSONObject object = array.getJSONObject(i);
                        map.put("School_Bank_Account_Identifier", object.getString("School_Bank_Account_Identifier"));
                        map.put("Bank_Account_Name", object.getString("Bank_Account_Name"));
                        map.put("Mobile_Money_Number", object.getString("Mobile_Money_Number"));
                        map.put("Bank_Name", object.getString("Bank_Name"));
                        map.put("Currency_Identifier", object.getString("Currency_Identifier"));
                        // The short symbol is added only when the currency id is in the copied
                        // SchoolCurrency list; otherwise the map has no symbol entry.
                        if (listCurrencyID.contains(object.getString("Currency_Identifier")))
                            map.put("Currency_Short_Symbol", listCurrencySym.get(listCurrencyID.indexOf(object.getString("Currency_Identifier"))));

                        listOfBankAccount.add(map);
                    }

                    if (listOfBankAccount.size() > 0) {
                        List<String> listBankAccount = new ArrayList<>();
                        for (HashMap<String, String> hashMap : listOfBankAccount) {
                            // Each label comes from accountLabel, given the labels built so far
                            // and the account's map.
                            listBankAccount.add(accountLabel(listBankAccount, hashMap));
                        }

                        HashMap<String, String> map1 = new HashMap<>();
                        map1.put("School_Bank_Account_Identifier", "0");
                        map1.put("Bank_Account_Name", strBankAccount[0]);
                        map1.put("Mobile_Money_Number", "00");
                        map1.put("Bank_Name", strBankAccount[0]);

                        // The placeholder goes at index 0 of both lists so that label indexes and
                        // account indexes stay the same.
                        listOfBankAccount.add(0, map1);
                        listBankAccount.add(0, strBankAccount[0]);
                        final List<String> listBankAccount2 = new ArrayList<>(listBankAccount);

                        spnBankAccount.setAdapter(spinnerAdap2(listBankAccount));
                        setDropdownFilter(spnBankAccount, imgBankAccount, listBankAccount);

                        // The first label containing "cash" in any case is preselected. Labels
                        // [prompt, "Main", "Petty Cash"] select index 2 and take that account's
                        // currency.
                        for(int i = 0; i < listBankAccount.size(); i++){
                            if(listBankAccount.get(i).toLowerCase().contains("cash")){
                                spnBankAccount.setText(listBankAccount.get(i));
                                bankAccountIndex = i;
                                currency = Integer.parseInt(convertNullToZerp(listOfBankAccount.get(i).get("Currency_Identifier")));
                                break;
                            }
                        }

                        spnBankAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                                // The label's index in the copy picks the account map in
                                // listOfBankAccount, and its currency id replaces currency.
                                bankAccountIndex = listBankAccount2.indexOf(spnBankAccount.getText().toString());
                                currency = Integer.parseInt(convertNullToZerp(listOfBankAccount.get(bankAccountIndex).get("Currency_Identifier")));
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // On failure no dropdown is set up, so bankAccountIndex stays 0 and submit stops at
            // the bank-account prompt.
            @Override
            public void onFailed(String result) {
            }
        });
    }

    /**
     * Asks whether the user knows how to get a voucher code. Yes dials the shown code through
     * Utils.dialPhone; No opens the picture help.
     */
    private void checkVodafoneVoucher(){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Vodafone Cash");
        alert.setMessage("You Need A Voucher Code To Use Vodafone Cash.Do You Know How To Generate A Voucher Code?");

        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Utils.dialPhone(getActivity(), "*110#");
            }
        });

        alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                viewVoucherCardHelp();
            }
        });
        alert.create().show();
    }

    /**
     * Position in the help images. It is shared with the dialog's click handlers and reset to 0
     * each time the dialog opens.
     */
    private int index;
    /**
     * Shows five pictures one at a time with back and next buttons that stop at each end, plus a
     * button that dials the same code.
     */
    private void viewVoucherCardHelp(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.vodafonehelpdialog);
        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        ImageView imgNext = (ImageView) dialog.findViewById(R.id.imgnext);
        ImageView imgBack = (ImageView) dialog.findViewById(R.id.imgback);
        ImageView imgCall = (ImageView) dialog.findViewById(R.id.imgcall);
        index = 0;

        final List<Integer> listImages = new ArrayList<>();
        listImages.add(R.drawable.v1);
        listImages.add(R.drawable.v2);
        listImages.add(R.drawable.v3);
        listImages.add(R.drawable.v4);
        listImages.add(R.drawable.v6);
        image.setImageResource(listImages.get(index));

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first picture, back shows it again instead of moving before the start.
                if (index == 0) {
                    image.setImageResource(listImages.get(index));
                } else {
                    image.setImageResource(listImages.get(--index));
                }
            }
        });

        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last picture, next shows it again instead of running past the list.
                if (index == (listImages.size() - 1)) {
                    image.setImageResource(listImages.get(index));
                } else {
                    image.setImageResource(listImages.get(++index));
                }
            }
        });

        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Utils.dialPhone(getActivity(), "*110#");
            }
        });
        dialog.show();
    }

    /**
     * Adapts the shared payment popup to this screen. It hides the popup's own radio buttons, pay
     * button and amount texts, since submit here drives the payment, and binds llcard, llMM and
     * the edt* fields.
     */
    private void setPaymentView(){
        RadioButton rbMM = paymentView.findViewById(R.id.rbmm);
        RadioButton rbcard = paymentView.findViewById(R.id.rbcard);
        TextView tvFee = paymentView.findViewById(R.id.tvfee);
        TextView tvAmount = paymentView.findViewById(R.id.tvamount);
        TextView tvFee1 = paymentView.findViewById(R.id.tvfee1);
        TextView tvAmount1 = paymentView.findViewById(R.id.tvamount1);

        rbMM.setVisibility(View.GONE);
        rbcard.setVisibility(View.GONE);
        tvFee.setVisibility(View.VISIBLE);
        tvFee1.setVisibility(View.VISIBLE);
        tvAmount.setVisibility(View.GONE);
        tvAmount1.setVisibility(View.GONE);

        llcard = paymentView.findViewById(R.id.llcard);
        llMM = paymentView.findViewById(R.id.llmobilemoney);
        paymentView.findViewById(R.id.btnpay).setVisibility(View.GONE);
        LinearLayout ll0 = paymentView.findViewById(R.id.ll0);
        LinearLayout ll1 = paymentView.findViewById(R.id.ll1);

        // One LayoutParams object with 10-pixel top and bottom margins is shared by all the listed
        // fields.
        LinearLayout.LayoutParams paramsP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsP.setMargins(0,10,0,10);

        edtMMNumber = paymentView.findViewById(R.id.edtmobilemoneynum);
        edtMMPayer = paymentView.findViewById(R.id.edtpayerpayee);
        edtVoucherCode = paymentView.findViewById(R.id.edtvoucher);
        edtCardName = paymentView.findViewById(R.id.edtname);
        edtCardPhoneNumber = paymentView.findViewById(R.id.edtcardphonenum);
        edtCardNum = paymentView.findViewById(R.id.edtcard);
        edtMonth = paymentView.findViewById(R.id.edtmonth);
        edtCVV = paymentView.findViewById(R.id.edtcvv);
        edtYear = paymentView.findViewById(R.id.edtyear);
        final ImageView imgcard = paymentView.findViewById(R.id.imgcard);
        imgcard.setImageBitmap(null);

        edtMMPayer.setLayoutParams(paramsP);
        edtMMNumber.setLayoutParams(paramsP);
        edtVoucherCode.setLayoutParams(paramsP);
        edtCardName.setLayoutParams(paramsP);
        edtCardPhoneNumber.setLayoutParams(paramsP);
        ll0.setLayoutParams(paramsP);
        ll1.setLayoutParams(paramsP);

        // Copies the mobile-money payer into the hidden etPayerName, so the payer check and
        // Payer_Payee in the transaction use the popup's value.
        edtMMPayer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                etPayerName.setText(s.toString());
            }
        });
        // Likewise mirrors the cardholder name into etPayerName.
        edtCardName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                etPayerName.setText(editable.toString());

            }
        });

        // Detects the card label from its leading digits. A first digit of 4 gives the first
        // label, and a two-digit prefix from 51 to 55 gives the second; anything else clears it,
        // which blocks submit. "5412..." has prefix 54, so it gets the second label. A single "5"
        // shows nothing until the second digit.
        edtCardNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String card = editable.toString().trim();
                if(card.length() == 1){
                    if(Integer.valueOf(card.substring(0,1)) == 4){
                        imgcard.setImageResource(R.drawable.visa);
                        visaMasterCard ="Visa Card";
                    }else {
                        imgcard.setImageBitmap(null);
                        visaMasterCard ="";

                    }
                }else if(card.length() > 1){
                    String first = card.substring(0, 1);
                    String second = card.substring(0, 2);
                    if(Integer.valueOf(first) == 4){
                        imgcard.setImageResource(R.drawable.visa);
                        visaMasterCard ="Visa Card";
                    }else if(Integer.valueOf(second) >= 51 && Integer.valueOf(second) <= 55 ){
                        imgcard.setImageResource(R.drawable.mastercard_logo);
                        visaMasterCard ="Master Card";
                    }else{
                        visaMasterCard ="";
                        imgcard.setImageBitmap(null);

                    }
                }
            }
        });
    }
    /**
     * Loads providers, keeps the active ones, sorts them by name and rebuilds the mode dropdown
     * with one online label per provider.
     */
    private void getServiceProvider() {
        listOfServiceProvider.clear();
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "service_provider?school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (!isAdded())
                    return;
                try {
                    JSONArray array = new JSONArray(response);

                    if(array.length() > 0){
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            // Status is compared ignoring case, so "Active" and "active" are both
                            // kept.
                            if(object.getString("Status").equalsIgnoreCase("active")) {
                                map.put("Payment_Service_Provider_Identifier", object.getString("Payment_Service_Provider_Identifier"));
                                map.put("Payment_Service_Provider_Name", object.getString("Payment_Service_Provider_Name"));
                                map.put("Minimum_Transaction_Fee_Percentage", object.optString("Minimum_Transaction_Fee_Percentage"));
                                map.put("Maximum_Transaction_Fee_Percentage", object.optString("Maximum_Transaction_Fee_Percentage"));
                                map.put("Status", object.optString("Status"));
                                map.put("Provider_Method", object.optString("Provider_Method"));
                                map.put("Provider_Web_Portal_User_Name",object.getString("Provider_Web_Portal_User_Name"));
                                listOfServiceProvider.add(map);
                            }
                        }
                    }

                    if (listOfServiceProvider.size() > 0) {
                        Collections.sort(listOfServiceProvider, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                // String.compareTo is case-sensitive, so names starting with
                                // capitals sort before lowercase ones.
                                return lhs.get("Payment_Service_Provider_Name").compareTo(rhs.get("Payment_Service_Provider_Name"));
                            }
                        });

                        // The list is built as in the bill radio button: the prompt, the rest of
                        // the array, then the provider labels.
                        List<String> listPaymentMode = new ArrayList<>();
                        listPaymentMode.add(strPaymentMode[0]);
                        for(int i = 1; i < strPaymentMode.length; i++){
                            listPaymentMode.add(strPaymentMode[i]);
                        }

                        for (HashMap<String, String> hashMap : listOfServiceProvider) {
                            listPaymentMode.add(hashMap.get("Payment_Service_Provider_Name") + " - ONLINE");
                        }

                        spnModeOfPayment.setAdapter(spinnerAdap2(listPaymentMode));
                        setDropdownFilter(spnModeOfPayment, imgModeOfPayment, listPaymentMode);


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                displayMessage(result);
            }
        });
    }
    /**
     * Loads the inventory catalogue. Only a non-empty result creates the first inventory row,
     * since setInventoryData(1) reads entry 0.
     */
    private void getInventoryItems() {
        listOfInventorys.clear();
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "inventory_item?school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (!isAdded())
                    return;
                // Cleared again here, because the clear before the request and the arrival of the
                // response are separate events.
                listOfInventorys.clear();
                try {
                    JSONArray array = new JSONArray(response);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Inventory_Item_Identifier", object.getString("Inventory_Item_Identifier"));
                            map.put("Item_Name", object.getString("Item_Name"));
                            map.put("Purchase_Unit_Price", object.getString("Purchase_Unit_Price"));
                            map.put("Selling_Unit_Price", object.getString("Selling_Unit_Price"));
                            map.put("Item_Description", object.getString("Item_Description"));
                            map.put("Item_Quantity", object.getString("Item_Quantity"));
                            map.put("Inventory_Category_Identifier", object.getString("Inventory_Category_Identifier"));
                            map.put("Created_By", object.getString("Created_By"));
                            map.put("Updated_By", object.getString("Updated_By"));
                            map.put("SKU", object.getString("SKU"));
                            map.put("Created_Datetime",object.getString("Created_Datetime"));
                            map.put("Updated_Datetime",object.getString("Updated_Datetime"));

                            listOfInventorys.add(map);
                        }
                    }

                    if (listOfInventorys.size() > 0) {
                        setInventorySpinner();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                if(isAdded())
                Utils.showToast(getActivity(), result);
            }
        });
    }

    /**
     * Posts the finished transaction. isCalling is set before the request and cleared in both
     * callbacks, so submit can run again after any answer.
     */
    private void callApi(JSONObject object) {
        try {
            isCalling = true;
            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "transaction/double");
            map.put("body", object.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    isCalling = false;
                    try {
                        JSONObject result = new JSONObject(response);
                        // Success is a JSON reply with a "message" key. A JSON reply without it
                        // only clears isCalling, and a non-JSON reply falls to the catch, which
                        // shows it with displaySuccessAlert.
                        if(result.has("message")) {
                            Utils.showAlert(getActivity(), "Success", "Successfully sent");
                            // When opened from "StudentDashboard" one back-stack entry is popped;
                            // otherwise two are.
                            if(fromUI.equalsIgnoreCase("StudentDashboard")){
                                getActivity().getSupportFragmentManager().popBackStack();
                            }else{
                                getActivity().getSupportFragmentManager().popBackStack();
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        }
                    } catch (Exception e) {
                        displaySuccessAlert(response);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {
                    isCalling = false;
                    displayErrorAlert(result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Wraps the transaction in a mobile-money request to one of three endpoints chosen from
     * keywords in the mode label.
     */
    private void mobileMoney(JSONObject object){

        String serviceProviderID = "0",mobileNo = edtMMNumber.getText().toString().trim();
        try{
            // A leading 0 is replaced once: "0201112222" becomes "+233201112222".
            if(mobileNo.substring(0, 1).equalsIgnoreCase("0")){
                mobileNo = mobileNo.replaceFirst("0","+233");
            }
            double transaction_fee = 0;
            // The provider name is the label's text before its first '-', trimmed, so "P - ONLINE"
            // gives "P".
            String strPayMode = spnModeOfPayment.getText().toString().substring(0,spnModeOfPayment.getText().toString().indexOf("-"));
            for(HashMap<String,String> map : listOfServiceProvider){
                if(map.get("Payment_Service_Provider_Name").equalsIgnoreCase(strPayMode.trim()) && map.get("Status").equalsIgnoreCase("Active")){
                    serviceProviderID = map.get("Payment_Service_Provider_Identifier");
                    // The fee is the provider's Maximum_Transaction_Fee_Percentage value times
                    // price, used as stored: 0.02 and a price of 150 give 3.0. The loop stops at
                    // the first matching active provider.
                    transaction_fee =  Double.valueOf(convertNullToZerp(map.get("Maximum_Transaction_Fee_Percentage"))) * price;
                    break;
                }

            }

            // The whole transaction goes inside a single-element External_Transaction_Body array.
            JSONArray array = new JSONArray();
            array.put(object);

            final JSONObject objectSend = new JSONObject();
            objectSend.put("Student_Identifier", studentId);
            objectSend.put("Payment_Service_Provider_Identifier", Integer.valueOf(serviceProviderID));
            objectSend.put("Payment_Amount",String.valueOf(price));
            objectSend.put("Payment_Mode", strPayMode.trim());
            objectSend.put("Payer_Payee", edtMMPayer.getText().toString());
            objectSend.put("Mobile_Money_Phone_Number", mobileNo);
            objectSend.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            objectSend.put("Device_ID", FirebaseInstanceId.getInstance().getToken());
            objectSend.put("Datetime", Utils.getCurrentTimeAndDate());
            objectSend.put("Created_By", pref.getName());
            objectSend.put("Client_Application_Name", "SIMS App");
            objectSend.put("Transaction_Fee", String.valueOf(transaction_fee));
            objectSend.put("Currency_Identifier", currency);
            if(spnModeOfPayment.getText().toString().toLowerCase().contains("vodafone")){
                objectSend.put("VoucherCode", edtVoucherCode.getText().toString());
            }
            objectSend.put("External_Transaction_Type", "OnDemand Payment");
            objectSend.put("External_Transaction_Body", array);
            Map<String, String> map = new HashMap<>();
            String url = Constant.URL + "paid_services";
            // A label with the first keyword keeps the default endpoint. Otherwise the voucher
            // keyword picks its own endpoint, and every other provider uses the third.
            if(!spnModeOfPayment.getText().toString().toLowerCase().contains("mtn")){
                if(spnModeOfPayment.getText().toString().toLowerCase().contains("vodafone")){
                    url = Constant.URL + "paid_services_vodafone";
                }else{
                    url = Constant.URL + "paid_services_interpay";
                }
            }
            map.put("url", url);
            map.put("body", objectSend.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // The same keyword that kept the default endpoint also chooses the reply
                        // handler.
                        if(spnModeOfPayment.getText().toString().toLowerCase().contains("mtn")){
                            displayMTN(object);
                        }else{
                            displayOtherNetworks(object);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Registers the card payment with the server. The "message" in the reply is the order id that
     * sendCardDetails needs.
     */
    private void cardProcessing(JSONObject objectBilling){
        String cardNumber = edtCardNum.getText().toString().trim();
        String mobileNo = edtCardPhoneNumber.getText().toString().trim();
        try{
            String serviceProviderID = "0";
            // No break here, so when several providers match the card label the last one sets the
            // fee and key.
            for(HashMap<String,String> map : listOfServiceProvider){
                if(map.get("Payment_Service_Provider_Name").equalsIgnoreCase(visaMasterCard)){
                    serviceProviderID = map.get("Payment_Service_Provider_Identifier");
                    transaction_fee = Double.valueOf(convertNullToZerp(map.get("Maximum_Transaction_Fee_Percentage"))) * price;
                    key = map.get("Provider_Web_Portal_User_Name");
                }

            }

            // only the last four digits of the card are sent
            String temp = "";
            if(cardNumber.length() > 4){
                temp = cardNumber.substring(cardNumber.length() - 4);
            }else{
                temp = cardNumber;
            }

            JSONArray array = new JSONArray();
            array.put(objectBilling);

            JSONObject object = new JSONObject();
            object.put("Student_Identifier", studentId);
            object.put("Payment_Service_Provider_Identifier", Integer.valueOf(serviceProviderID));
            // Payment_Amount is formatted with grouping and two decimals, for example "1,234.50",
            // while Transaction_Fee is the raw double string.
            object.put("Payment_Amount", String.valueOf(formatter.format(totalAmount)));
            object.put("Payment_Mode", visaMasterCard);
            object.put("Payer_Payee", edtCardName.getText().toString());
            object.put("Mobile_Money_Phone_Number", mobileNo);
            object.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            object.put("Datetime", Utils.getCurrentTimeAndDate());
            object.put("Device_ID", FirebaseInstanceId.getInstance().getToken());
            object.put("Created_By", pref.getName());
            object.put("Card_Number", temp);
            object.put("Client_Application_Name", "SIMS App");
            object.put("Transaction_Fee", String.valueOf(transaction_fee));
            object.put("Currency_Identifier", currency);
            object.put("External_Transaction_Type", "OnDemand Payment");
            object.put("External_Transaction_Body", array);

            Map<String, String> map = new HashMap<>();
            String url = Constant.URL + "paid_service_cardpaymentcc";
            map.put("url", url);
            map.put("body", object.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if(object.has("message"))
                             sendCardDetails(object.getString("message"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayMessage(result);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds encrypted card fields and a signature, then shows a WebView that auto-posts them to
     * the card gateway.
     */
    private void sendCardDetails(String order_id) {
        try {
            final ProgressDialog pdialog = new ProgressDialog(getActivity(), 0);
            String app_id, signature;
            // The order id is split at its first and last '-': "A1-x-57" gives app_id "A1" and
            // externalPaymentID "57". cardPaymentCallBack later parses the latter as an integer.
            app_id = order_id.substring(0,order_id.indexOf("-"));
            externalPaymentID = order_id.substring(order_id.lastIndexOf("-")+1,order_id.length());
            String TimeStamp = Utils.getCurrentTimeAndDate3();
            // The charged amount is price plus the fee from cardProcessing: 150 + 3.0 = 153.0. The
            // signature input joins amount, order id, currency code and timestamp in that order
            // with no separators.
            double amount = price + transaction_fee;
            signature = Utils.encryptText(amount + order_id + "GHS" + TimeStamp, key);
            String cardnumber= Utils.encryptText(edtCardNum.getText().toString().trim(), key);
            String cardmonth = Utils.encryptText(edtMonth.getText().toString().trim(), key);
            String cardyear = Utils.encryptText(edtYear.getText().toString().trim(), key);
            String cvv= Utils.encryptText(edtCVV.getText().toString(), key);

            resquestObj = new JSONObject();
            resquestObj.put("signature", signature);
            resquestObj.put("cardnumber",  cardnumber);
            resquestObj.put("cardmonth", cardmonth);
            resquestObj.put("cardyear", cardyear);
            resquestObj.put("cvv", cvv);
            resquestObj.put("app_id", app_id);
            resquestObj.put("currency", "GHS");
            resquestObj.put("amount", amount);
            resquestObj.put("mobile", edtCardPhoneNumber.getText().toString());
            resquestObj.put("order_desc", "InfoView Payment");
            resquestObj.put("order_id", order_id);
            resquestObj.put("TimeStamp", TimeStamp);

            // Hides the form and message panel so only the WebView is visible during the gateway
            // exchange.
            relmain.setVisibility(View.GONE);
            llmsg.setVisibility(View.GONE);
            llMain.setVisibility(View.GONE);
            webSite.setVisibility(View.VISIBLE);
            webSite.getSettings().setJavaScriptEnabled(true);
            webSite.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return false;
                }

                // A modal progress dialog covers each page load and is hidden again in
                // onPageFinished.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    pdialog.setMessage("Processing...");
                    pdialog.setCanceledOnTouchOutside(false);
                    pdialog.setCancelable(false);
                    pdialog.show();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    pdialog.hide();
                    // A finished page on the Constant.URL host is taken as the return page: the
                    // WebView is hidden, the message panel is shown, and the result is reported
                    // once through isFirstCall.
                    if(webSite.getUrl().contains(Constant.URL)){
                        relmain.setVisibility(View.GONE);
                        webSite.setVisibility(View.GONE);
                        llmsg.setVisibility(View.VISIBLE);
                        if(isFirstCall) {
                            cardPaymentCallBack(webSite.getUrl());
                        }
                    }
                }
            });

            // Hidden form holding the encrypted card fields and the signature, with return_url
            // pointing to the server. The onload script clicks the submit button, so the form
            // posts without user action.
            String site = "<!DOCTYPE html>\n" +
                    "<html lang=\"en\">\n" +
                    "<head>\n" +
                    "    <meta charset=\"UTF-8\">\n" +
                    "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                    "    <meta http-equiv=\"X-UA-Compatible\" content=\"ie=edge\">\n" +
                    "    <title>InfoView Payment</title>\n" +
                    "</head>\n" +
                    "<body>\n" +
                    "    <style>\n" +
                    "        form input{\n" +
                    "            padding: 2px;\n" +
                    "        }    \n" +
                    "\n" +
                    "    </style>\n" +
                    "\n" +
                    "    <form method=\"post\" action=\"https://secure.interpayafrica.com/CardPaymentCC/\" hidden>\n" +
                    "        <label>App ID</label>\n" +
                    "        <input id=\"app_id\" name=\"app_id\" type=\"text\" placeholder=\"App ID\" value = \""+ app_id +"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Currency </label>\n" +
                    "        <input id=\"currency\" name=\"currency\" type=\"text\" placeholder=\"Currency\" value = \"GHS\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Amount </label>\n" +
                    "        <input id=\"amount\" name=\"amount\" type=\"text\" placeholder=\"Amount\" value = \""+ amount +"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <!--label>name </label>\n" +
                    "        <input id=\"name\" name=\"name\" type=\"text\" placeholder=\"name\" value = \"\">\n" +
                    "        <br-->\n" +
                    "\n" +
                    "        <!--label>email </label>\n" +
                    "        <input id=\"email\" name=\"email\" type=\"text\" placeholder=\"email\" value = \"\">\n" +
                    "        <br-->\n" +
                    "\n" +
                    "        <label>mobile </label>\n" +
                    "        <input id=\"mobile\" name=\"mobile\" type=\"text\" placeholder=\"mobile\" value = \""+ edtCardPhoneNumber.getText().toString() +"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>order id </label>\n" +
                    "        <input id=\"order_id\" name=\"order_id\" type=\"text\" placeholder=\"order id\" value = \""+ order_id +"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>order desc </label>\n" +
                    "        <input id=\"order_desc\" name=\"order_desc\" type=\"text\" placeholder=\"order desc\" value = \"InfoView Payment\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>return url </label>\n" +
                    "        <input id=\"\" type=\"text\" name=\"return_url\" placeholder=\"return url\" value = \""+ Constant.URL + "interpay" +"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card Number </label>\n" +
                    "        <input id=\"cardnumber\" name=\"cardnumber\" type=\"text\" placeholder=\"Card Number\" value = \""+ cardnumber.trim() +"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card Expiry Month </label>\n" +
                    "        <input id=\"cardmonth\" name=\"cardmonth\" type=\"text\" placeholder=\"Card Expiry Month\" value = \""+ cardmonth.trim() +"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card Expiry Year </label>\n" +
                    "        <input id=\"cardyear\" name=\"cardyear\" type=\"text\" placeholder=\"Card Expiry Year\" value = \""+ cardyear.trim() +"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card CVV </label>\n" +
                    "        <input id=\"cvv\" name=\"cvv\" type=\"text\" placeholder=\"Card CVV\" value = \""+ cvv.trim() +"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Signature </label>\n" +
                    "        <input id=\"signature\" name=\"signature\" type=\"text\" placeholder=\"Signature\" value = \""+ signature.trim() +"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>TimeStamp </label>\n" +
                    "        <input id=\"TimeStamp\" name=\"TimeStamp\" type=\"text\" placeholder=\"TimeStamp\" value = \""+ TimeStamp +"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <input id=\"submit_btn\" type=\"submit\" value=\"Submit\">\n" +
                    "\n" +
                    "    </form>\n" +
                    " \n" +
                    "<script type=\"text/javascript\">\n" +
                    "\t\twindow.onload =  function(){\n" +
                    "\t\t\tvar simulateClick = function (elem) {\n" +
                    "\t\t\t\t// Create our event (with options)\n" +
                    "\t\t\t\tvar evt = new MouseEvent('click', {\n" +
                    "\t\t\t\t\tbubbles: true,\n" +
                    "\t\t\t\t\tcancelable: false,\n" +
                    "\t\t\t\t\tview: window\n" +
                    "\t\t\t\t});\n" +
                    "\t\t\t\t// If cancelled, don't dispatch our event\n" +
                    "\t\t\t\tvar canceled = !elem.dispatchEvent(evt);\n" +
                    "\t\t\t};\n" +
                    "\n" +
                    "\t\t\tvar someLink = document.getElementById('submit_btn');\n" +
                    "\n" +
                    "\t\t\tsimulateClick(someLink);\n" +
                    "\n" +
                    "\t\t};\n" +
                    "\n" +
                    "\t</script>\n" +
                    "</body>\n" +
                    "</html> \n";

            // Passing the HTML as base64 keeps characters such as '#' and '%' from being read as
            // URL syntax by loadData.
            String encodedSite = Base64.encodeToString(site.getBytes(), Base64.NO_PADDING);
            webSite.loadData(encodedSite, "text/html", "base64");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the gateway's result from the return URL's query, sends a PUT to update the stored
     * payment, and on success sends a POST with the same values to the callback endpoint. The last
     * reply's text, or any failure text, is shown in tvSucess.
     */
    private void cardPaymentCallBack(String url){
        try{
            Uri parsed = Uri.parse(url);
            // Cleared before any request, so another page finishing on the server host cannot
            // report the result twice.
            isFirstCall = false;

            Map<String, String> map1 = new HashMap<>();
            map1.put("status_code",parsed.getQueryParameter("status_code"));
            map1.put("status_message",parsed.getQueryParameter("status_message"));
            map1.put("trans_ref_no",parsed.getQueryParameter("trans_ref_no"));
            map1.put("order_id",parsed.getQueryParameter("order_id"));
            map1.put("signature",parsed.getQueryParameter("signature"));

            final JSONObject object = new JSONObject();
            // externalPaymentID comes from sendCardDetails and must be numeric, or the catch below
            // ends the report before anything is sent.
            object.put("External_Payment_Identifier", Integer.valueOf(externalPaymentID));
            object.put("External_Payment_Status", parsed.getQueryParameter("status_message"));
            object.put("External_Payment_Status_Code", parsed.getQueryParameter("status_code"));
            object.put("Request_Response_Message_Content", "Request: " + Utils.withoutCardData(resquestObj).toString() + " Response: " + map1.toString());
            object.put("MTN_Invoice_Identifier_Received", parsed.getQueryParameter("trans_ref_no"));

            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "paid_services_cardpaymentcc");
            map.put("body", object.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, "Processing...", new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject object2 = new JSONObject();
                        // The callback body repeats the gateway's five query values and adds the
                        // cardholder name, phone and school email.
                        object2.put("status_code",String.valueOf(parsed.getQueryParameter("status_code")));
                        object2.put("status_message",parsed.getQueryParameter("status_message"));
                        object2.put("trans_ref_no",parsed.getQueryParameter("trans_ref_no"));
                        object2.put("order_id",parsed.getQueryParameter("order_id"));
                        object2.put("signature",parsed.getQueryParameter("signature"));
                        object2.put("name",edtCardName.getText().toString());
                        object2.put("mobile",edtCardPhoneNumber.getText().toString());
                        object2.put("email",pref.getSchoolEmail());

                        Map<String, String> map = new HashMap<>();
                        map.put("url", Constant.URL + "interpay_callback");
                        map.put("body", object2.toString());

                        new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, "Processing...", new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {
                                try {

                                    tvSucess.setText(parsed.getQueryParameter("status_message"));
                                    tvRefNum.setText("Reference Number: " + externalPaymentID);
                                } catch (Exception e) {
                                    tvSucess.setText(response);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String result) {
                                tvSucess.setText(result);

                            }
                        });
                    } catch (Exception e) {
                        tvSucess.setText(response);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {
                    tvSucess.setText(result);
                }
            });
            // Installed only here, so the Okay button works only after a result has been reported.
            // It leaves this screen and opens the bill payment screen.
            btnOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    PayBillUIFragment fragment = PayBillUIFragment.newInstance(null);
                    mCommitCallback.onFragmentCommit(fragment, true);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A positive External_Payment_Id means the request started: a toast and the approval-steps
     * dialog are shown, then this screen is replaced by the bill payment screen. Any other reply
     * does nothing.
     */
    private void displayMTN(JSONObject object){
        try{
            if(object.has("External_Payment_Id") && Integer.valueOf(object.getString("External_Payment_Id")) > 0){
                Utils.showToast(getActivity(),getString(R.string.payment_intiated));

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Mobile Money Steps");
                alert.setMessage("Payer should follow these steps to approve the payment: \n1. Dial *170# \n2. Choose Option: 7) Wallet \n3. Choose Option: 3) My Approvals \n4. Enter your MOMO Pin to retrieve your pending approval list \n5. Choose a pending transaction with amount for the bundle selected \n6. Choose Option 1 to approve");
                alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alert.create().show();
                getActivity().getSupportFragmentManager().popBackStack();
                PayBillUIFragment fragment = PayBillUIFragment.newInstance(null);
                mCommitCallback.onFragmentCommit(fragment, true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same success test as the handler above, with a plain note instead of the steps. A failed
     * reply is shown raw as JSON text.
     */
    private void displayOtherNetworks(JSONObject object){
        try{
            if(object.has("External_Payment_Id") && Integer.valueOf(object.getString("External_Payment_Id")) > 0){
                Utils.showAlert(getActivity(),"Note",getString(R.string.payment_intiated));
                getActivity().getSupportFragmentManager().popBackStack();
                PayBillUIFragment fragment = PayBillUIFragment.newInstance(null);
                mCommitCallback.onFragmentCommit(fragment, true);
            }else{
                displayMessage(object.toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns the submit object into a paid classroom bill for this one student. It drops the
     * document fields and Student_Identifier, sends the id in a Student_Identifiers array, and
     * rebuilds the items under "items".
     */
    private void createAdvancePayment(JSONObject object){
        try{
            String duedate = etDueDate.getText().toString().trim();

            object.remove("GL_Document_Type");
            object.remove("GL_Document_Content");
            object.remove("Student_Identifier");

            object.put("Trasaction_Type", "Student Bill Payment");

            object.put("Due_Date", Utils.sendDateToApi(duedate));

            object.put("Bill_Status", "Paid");
            object.put("Transaction_Scope", "Classroom");
            object.put("Classroom_Identifier", classId);
            object.put("Show_Bill_On_Invoice", 0);

            JSONArray array = new JSONArray();
            array.put(studentId);
            object.put("Student_Identifiers", array);

            JSONArray array2 = new JSONArray();

            for (int i = 0; i < listofItems.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                HashMap<String, String> map2 = listofItems.get(i);
                String name = listofInvoice.get(Integer.parseInt(map2.get("pos"))).get("School_Invoice_Item_Name");
                int invoiceItemIdentifier = Integer.parseInt(listofInvoice.get(Integer.parseInt(map2.get("pos"))).get("School_Invoice_Item_Identifier"));
                // The item number in this message is the 0-based row index.
                if (map2.get("amount").trim().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.details) + " " + getString(R.string.forstring) + " item at " + i);
                    return;
                }
                String amount = map2.get("amount");
                if(map2.get("name").equalsIgnoreCase("discount") || map2.get("name").equalsIgnoreCase("credit")){
                    amount = "-" + amount;
                }
                jsonObject.put("GL_Item_Name", name);
                jsonObject.put("GL_Item_Amount", new Double(amount));
                jsonObject.put("GL_Item_Description", map2.get("details"));
                jsonObject.put("School_Invoice_Item_Identifier", invoiceItemIdentifier);
                // Here the item currency comes from the currency field, which was set from the
                // same chosen bank account.
                jsonObject.put("Currency_Identifier", currency);
                // A row without invoiceID puts null, which JSONObject.put treats as removing the
                // key, so that item has no advance target.
                jsonObject.put("Advance_Payment_Invoice_Item_Identifier",map2.get("invoiceID"));

                array2.put(jsonObject);
            }

            object.put("items", array2);
            object.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create Advance Payment"));

            // Unlike the card and mobile-money paths, this path sets and clears isCalling itself.
            if (!isCalling) {

                isCalling = true;
                Map<String, String> map = new HashMap<>();
                map.put("url", Constant.URL + "transaction/student_selective_billing");
                map.put("body", object.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        isCalling = false;
                        try {
                            JSONObject object = new JSONObject(response);
                            // A missing "status" key throws and lands in the catch, which shows
                            // the raw reply. On "ok" the form is reset and one default row is
                            // added back through setData(1).
                            if(object.getString("status").equalsIgnoreCase("ok")) {
                                Utils.showAlert(getActivity(),"Success","Successfully sent");
                                spnCurrency.setText("");
                                spnModeOfPayment.setText("");
                                spnMobileNo.setText("");
                                mobileNoIndex = 0;
                                etMobileNo.setText("");
                                etPayerName.setText("");
                                etDueDate.setText("");
                                etDesc.setText("");
                                totalAmount = 0;
                                tvTotalAmount.setText(getString(R.string.total_payment_amount) + ": 0");
                                listofItems.clear();
                                chkSendNotification.setChecked(false);
                                isCheck2 = false;
                                setData(1);
                            }else{
                                displayMessage(response);
                            }
                        } catch (Exception e) {
                            Utils.showAlert(getActivity(), "Note", response);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        isCalling = false;
                        displayErrorAlert(result);

                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Index of the bill row whose advance target is being picked. It is set by item selection and
     * the menu icon, and read by onActivityResult.
     */
    private int invoiceTag;
    /**
     * Yes opens the bill-item picker. No only redraws, and the redraw gives the advance row its
     * menu icon so the picker can be opened later.
     */
    private void advanceInvoiceQuest(final String invoiceID){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage("Do you want to specify which bill item to apply this advance payment to?");

        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                advanceInvoiceDialog(invoiceID);
            }
        });

        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                setData(0);
            }
        });
        alert.create().show();
    }

    /**
     * Shows the picker as the only fragment tagged "dialog", on the back stack. The static
     * invoiceID is set before showing, and the target request code 110 routes the result to
     * onActivityResult. The host activity must be a MainActivity.
     */
    private void advanceInvoiceDialog(String invoiceID){
        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment newFragment = SelectSingleInvoiceItem.newInstance();
        SelectSingleInvoiceItem.invoiceID = invoiceID;
        newFragment.setTargetFragment(OnDemandPaymentEnrollStudentFragment.this, 110);
        newFragment.show(ft, "dialog");
    }

    /**
     * For request 110 with data, stores the picked invoiceID in the row at invoiceTag. It sets
     * details to "Advance Payment for" plus the item name, or empty when the name is blank, then
     * redraws so the row shows the new details.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 110) {
            if (data != null) {
                listofItems.get(invoiceTag).put("invoiceID", data.getStringExtra("invoiceID"));
                if(getText(data.getStringExtra("invoiceName")).trim().length() > 0) {
                    listofItems.get(invoiceTag).put("details", "Advance Payment for " + data.getStringExtra("invoiceName"));
                }else{
                    listofItems.get(invoiceTag).put("details","");
                }
                setData(0);
            }
        }
    }

}
