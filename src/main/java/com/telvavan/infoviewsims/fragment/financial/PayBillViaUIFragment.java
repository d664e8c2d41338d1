/*
 * Records payments against one student's unpaid bills, either as plain ledger payments or through
 * online mobile-money and card providers. onCreateView builds the form and loads providers, cached
 * bank accounts and revenue account types; onActivityCreated then fetches the bills, which setData
 * shows as rows whose typed amounts add up in etAmount. onClickSubmit validates the form, splits
 * bills into normal payments and overpayments, and sends each normal one through callApi, which
 * posts to the ledger or passes to mobileMoney or cardProcessing. Overpayments go through
 * advanceQuestion and processAdvance to submitAdvancePayment, and all these steps share fields
 * rather than arguments.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.iid.FirebaseInstanceId;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.BillDetailsFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.PaymentHistoryDialogFragment;
import com.telvavan.infoviewsims.dialog.SelectMultipleInvoiceItem;
import com.telvavan.infoviewsims.dialog.StudentSearchDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.SignatureView;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its arguments Bundle to hold a Serializable HashMap under "map" and a "type" string. The
 * map supplies General_Ledger_Identifier and the starting Amount shown in the header, and type is
 * passed on unchanged to the bill details dialog.
 */
public class PayBillViaUIFragment extends BaseFragment {

    private Button btnOkay;
    private UserPreference pref;
    private RelativeLayout llmsg;
    private ScrollView llMain;
    private LinearLayout llmode, llcard, llMM;
    private ProgressBar progressBar;
    private TextView tvName, tvRefNum, tvSucess, tvPayInfo, tvRemainingBalance;
    private ImageView imgViewGDOB, imgSign, imgAccount, imgPaymentMode, imgMobileNo;
    private EditText etMobileNo, etAmount, etDateofPayment, etChequeNumber, etComment, etPaidBy;
    private CheckBox chkSendNotification, chkViewReceipt;
    /**
     * Static, so a value set before this fragment opens, or left by an earlier instance, is what
     * the header and labels use. chkResponse rewrites strSymbol from the fetched bills each time
     * they load.
     */
    public static String strSymbol = "", studentName = "";
    /**
     * Zero means no student is chosen yet: onClickSubmit refuses to submit, while callWebService
     * still sends it in the bill query. The student search result in onActivityResult replaces it.
     */
    public static int studentId;
    public static String selectedTeachers, selectedStaff;
    private String[] strBankAccount, strPaymentMode, strPaymentType;
    private HashMap<String, String> map;
    private WebView webSite;
    private AutoCompleteTextView spnModeOfPayment, spnBankAccount, spnMobileNo;
    /**
     * Two decimals with thousands grouping: 1234.5 formats as "1,234.50" and 0 as "0.00".
     * cardProcessing also uses it for Payment_Amount, so that value carries the grouping commas.
     */
    DecimalFormat formatter = new DecimalFormat("###,###,###,##0.00");
    private RelativeLayout relmain;
    /**
     * Most of these are copied from the form by onClickSubmit and read again by callApi and
     * submitAdvancePayment after asynchronous replies, so they hold the values from the last
     * submit rather than whatever the fields show by then.
     */
    private String generalLedgerIdentifier, strDateofPayment, strPaidBy, strMobile, externalPaymentID,
            strAmount, strComment, type, totalAmount, totalFormattedAmount, currentFormattedAmount, classId, currentAmount = "0";
    /**
     * price is the amount handed to the online flows: callApi sets it from sendAmount and
     * cardProcessing overwrites it with the etAmount total. transaction_fee is set in
     * cardProcessing and added to price in sendCardDetails.
     */
    private double transaction_fee = 0.0, price;
    /**
     * The card request built in sendCardDetails, kept so cardPaymentCallBack can log it, passed
     * through Utils.withoutCardData, after the provider page returns.
     */
    private JSONObject resquestObj;
    /**
     * Guards callApi: a request goes out only while this is false, and sending sets it true. The
     * ledger reply or failure resets it, and onClickSubmit and processAdvance clear it before each
     * call.
     */
    private boolean isCalling = false;
    private LinearLayout layoutForItems;
    /**
     * One map per unpaid bill in reply order; the tag on each row built by setData is an index
     * into this list. finallist points at the same list once setData has run.
     */
    List<HashMap<String, String>> listofBills = new ArrayList<>();
    List<HashMap<String, String>> finallist = new ArrayList<>();
    /**
     * Mirror the notification and receipt check boxes, because each click handler sets the box's
     * state itself from its flag instead of keeping the toggle the click made.
     */
    private boolean isCheck2 = false;
    private boolean isCheck1 = false;
    private SchoolCurrency schoolCurrency;
    private EditText edtMMNumber, edtMMPayer, edtVoucherCode, edtCardName, edtCardPhoneNumber, edtCardNum, edtMonth, edtCVV, edtYear;
    private Spinner spPaymentType;
    private View paymentView;
    /**
     * index is the page shown in the voucher help dialog. finalI carries the advance bill's
     * position across the invoice item picker so onActivityResult can pass it to processAdvance.
     */
    private int index, finalI;
    private ArrayList<HashMap<String, String>> listOfAccountType = new ArrayList<>();
    /**
     * Builds the fragment with the given arguments; initUI reads "map" and "type" from them, so
     * both must be present when the screen is created.
     */
    public static PayBillViaUIFragment newInstance(Bundle args) {
        PayBillViaUIFragment fragment = new PayBillViaUIFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Bills are fetched here rather than in onCreateView because chkResponse and setData write
     * into views that onCreateView must have created first.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        callWebService();
    }

    /**
     * Runs the three loaders in this order on every view creation. Providers and account types
     * arrive later through network callbacks, while bank accounts are read from the cache at once,
     * so bankAccountIndex is already set when the bills from onActivityCreated are converted.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.paybillui, container, false);
        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();
        initUI(view);
        getServiceProvider();
        getBankAccounts();
        getAccountType();
        return view;
    }

    /**
     * Finds the views, wires every listener and fills the header from the arguments. The
     * mobile-money and card panel is inflated into llmode here so that setPaymentView can look up
     * its fields before any payment mode is picked.
     */
    private void initUI(View view) {

        llMain = view.findViewById(R.id.llmain);
        llmode = view.findViewById(R.id.llmode);
        llmsg = view.findViewById(R.id.llmsg);
        paymentView = LayoutInflater.from(getActivity()).inflate(R.layout.payexternalpopup, llmode, false);
        llmode.addView(paymentView);
        view.findViewById(R.id.btnfindstudent).setOnClickListener(btnClickListener);
        spnBankAccount = view.findViewById(R.id.spbankaccount);
        spnMobileNo = view.findViewById(R.id.spnmobileno);
        spnModeOfPayment = view.findViewById(R.id.spnmodeofpayment);
        etMobileNo = view.findViewById(R.id.etmobile);
        etDateofPayment = view.findViewById(R.id.etdateofpayment);
        etChequeNumber = view.findViewById(R.id.etcheque);
        layoutForItems = view.findViewById(R.id.layoutforitems);
        progressBar = view.findViewById(R.id.pbar);
        // Tints only the progress bar's indeterminate drawable with the theme blue; the bar itself
        // is shown and hidden by callWebService.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.head_bottom_blue_color),
                PorterDuff.Mode.MULTIPLY);
        strPaymentType = getResources().getStringArray(R.array.paymenttype);
        strPaymentMode = getResources().getStringArray(R.array.selectmodeofpayment);
        // The first entries of these arrays act as placeholders: onClickSubmit treats
        // strPaymentMode[0] as no mode chosen and shows strBankAccount[0] as the prompt when no
        // account is picked.
        strBankAccount = getResources().getStringArray(R.array.selectaccounttype);
        String[] arr = mContext.getResources().getStringArray(R.array.countrycode);
        String[] arr1 = mContext.getResources().getStringArray(R.array.countrycodearray);
        // The two arrays are read as parallel lists: the position of the country picked in
        // listofCountryName selects the code in listofCountryCode that callApi puts before the
        // mobile number.
        listofCountryName = Arrays.asList(arr);
        listofCountryCode = Arrays.asList(arr1);


        TextView tvDueList1 = view.findViewById(R.id.tvselect);
        TextView tvDueList2 = view.findViewById(R.id.tvglname);
        TextView tvDueList3 = view.findViewById(R.id.tvamount);
        TextView tvDueList4 = view.findViewById(R.id.tvcomment);

        // Of the due-list header only the title stays visible, and it is set to "Unpaid Bills"
        // below.
        tvDueList1.setVisibility(View.GONE);
        tvDueList3.setVisibility(View.GONE);
        tvDueList4.setVisibility(View.GONE);

        tvDueList2.setText("Unpaid Bills");
        tvDueList1.setText(getString(R.string.pay));

        tvName = view.findViewById(R.id.tvname);
        tvPayInfo = view.findViewById(R.id.tvpayinfo);
        tvRemainingBalance = view.findViewById(R.id.tvremainbal);
        // With more than one school currency these two labels start hidden; setRemAmount, run at
        // the end of every setData, makes tvPayInfo visible again with totals in the account
        // currency.
        if (listCurrencyID.size() > 1) {
            tvPayInfo.setVisibility(View.INVISIBLE);
            tvRemainingBalance.setVisibility(View.INVISIBLE);
        }
        imgSign = view.findViewById(R.id.imgsign);
        imgAccount = view.findViewById(R.id.imgbankaccount);
        imgPaymentMode = view.findViewById(R.id.imgmodeofpayment);
        imgMobileNo = view.findViewById(R.id.imgmobileno);

        imgSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opendailog();
            }
        });
        setTitle(getString(R.string.paybill));
        // studentName is static, so this shows the name set before the fragment opened; picking
        // another student rewrites the label in onActivityResult.
        tvName.setText(getString(R.string.pay_billfor) + " " + studentName);
        view.findViewById(R.id.btnsubmit).setOnClickListener(btnClickListener);
        // The mode dropdown starts with the fixed modes from resources; getServiceProvider
        // replaces it once providers arrive, appending one "- ONLINE" entry per active provider.
        setDropdownFilter2(spnModeOfPayment, imgPaymentMode, strPaymentMode);
        setDropdownFilter(spnMobileNo, imgMobileNo, listofCountryName);

        Bundle bundle = getArguments();
        // A bundle without a map closes this screen by popping the back stack.
        map = (HashMap<String, String>) bundle.getSerializable("map");
        if (map == null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        imgViewGDOB = view.findViewById(R.id.imgdateofpayment);
        imgViewGDOB.setOnClickListener(mShowDatePicker);
        // Without the date-picker permission the date field and its button are disabled and the
        // field is filled from Utils.getCurrentDateUI, so the user cannot change the payment date.
        if (!pref.getPERMISSION_PAYBILLDATEPICKER()) {
            imgViewGDOB.setEnabled(false);
            etDateofPayment.setEnabled(false);
            etDateofPayment.setText(Utils.getCurrentDateUI());
        }

        // The identifier from the arguments is kept here; callApi does not read it and takes the
        // bill to pay from selectedMap.
        generalLedgerIdentifier = map.get("General_Ledger_Identifier");
        type = bundle.getString("type");
        tvPayInfo = view.findViewById(R.id.tvpayinfo);
        tvRefNum = view.findViewById(R.id.tvref);
        tvSucess = view.findViewById(R.id.tvmsg);
        relmain = view.findViewById(R.id.relmain);
        webSite = view.findViewById(R.id.webview);
        btnOkay = view.findViewById(R.id.btnokay);
        etAmount = view.findViewById(R.id.etamount);
        // etAmount cannot be typed into: the per-bill rows in setData fill it with the sum of
        // their amounts.
        etAmount.setEnabled(false);
        chkSendNotification = view.findViewById(R.id.chksendnotification);
        chkViewReceipt = view.findViewById(R.id.chkviewreceipt);
        etPaidBy = view.findViewById(R.id.etpaidby);
        etComment = view.findViewById(R.id.etcomment);

        totalAmount = map.get("Amount"); // Balance from bill.
        // The literal text "null" is treated like a missing amount, and the label then shows 0.0
        // instead of formatting it.
        if (totalAmount != null && !totalAmount.equalsIgnoreCase("null") && totalAmount.trim().length() > 0) {
            totalFormattedAmount = formatter.format(new Double(totalAmount));
            tvPayInfo.setText(getString(R.string.payamount) + " " + strSymbol + " " + totalFormattedAmount);

        } else {
            tvPayInfo.setText(getString(R.string.payamount) + " " + strSymbol + " 0.0");
        }

        // Fires whenever a bill row changes etAmount, keeping the header labels in step with the
        // entered total.
        etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // With several currencies the sum is compared in the account currency by
                // setRemAmount. Otherwise the remaining balance is the bill total minus the
                // entered amount: a total of 150 with 40 entered shows 110.00; an empty field
                // shows the full total.
                String amount = etAmount.getText().toString().trim();

                if (listCurrencyID.size() > 1) {
                    setRemAmount();
                } else {
                    if (amount.length() == 0) {
                        tvRemainingBalance.setText(getString(R.string.bal_remaining) + " " + strSymbol + " " + totalFormattedAmount);
                    } else {
                        // totalAmount is the string chkResponse wrote from the summed bills, so it
                        // always parses once bills are loaded.
                        double amt = new Double(amount);
                        double total = new Double(totalAmount);
                        tvPayInfo.setText(getString(R.string.payamount) + " " + strSymbol + " " + totalFormattedAmount);
                        String formattedRemAmount = formatter.format(new Double(total - amt + ""));
                        tvRemainingBalance.setText(getString(R.string.bal_remaining) + " " + strSymbol + " " + formattedRemAmount);
                    }
                }
            }
        });

        // The click has already toggled the box, so the handler sets the final state itself.
        // Unticking needs no dialog; ticking asks for confirmation and only Yes leaves the box
        // checked. Without the notification permission the box is forced off with a toast. callApi
        // sends Send_Notification as 1 or 0 from the box's final state.
        chkSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getPERMISSION_SENDBILLNOTIFICATION()) {
                    if (isCheck2) {
                        chkSendNotification.setChecked(false);
                        isCheck2 = false;
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.notification));
                        builder.setMessage(getString(R.string.pushmessage_bills));
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                chkSendNotification.setChecked(true);
                                isCheck2 = true;
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                chkSendNotification.setChecked(false);
                                isCheck2 = false;
                            }
                        });
                        // The dialog cannot be dismissed by tapping outside or back, so the box
                        // ends up set by one of its two buttons.
                        builder.setCancelable(false);
                        builder.show();
                    }

                } else {
                    // Without permission the flag is also cleared, so the next click with
                    // permission starts from the unchecked branch.
                    chkSendNotification.setChecked(false);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    isCheck2 = false;
                }
            }
        });

        // if user has this permission then check otherwise not
        chkViewReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receipt box flips between checked and unchecked according to isCheck1;
                // without the permission it is forced off with a toast. When checked, the success
                // paths in callApi and submitAdvancePayment wait and then open viewReceipt.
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
        // The index is looked up from the chosen text rather than the click position, because a
        // filtered dropdown's positions need not match the full country list. It stays -1 until a
        // country is picked, and callApi then sends the number without a prefix.
        spnMobileNo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mobileNoIndex = listofCountryName.indexOf(spnMobileNo.getText().toString());
            }
        });
        // Must run before the mode listener below is used, since it assigns llcard, llMM and
        // edtVoucherCode, which that listener reads.
        setPaymentView();
        spnModeOfPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Entries built from providers end in "- ONLINE" and slide the provider panel in;
                // any other mode slides it out. An online mode fixes the date and hides Paid By,
                // since the panel's payer fields copy their text into etPaidBy.
                if (spnModeOfPayment.getText().toString().contains("ONLINE")) {
                    llmode.setVisibility(View.VISIBLE);
                    llmode.animate().translationX(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            llmode.clearAnimation();
                        }
                    });
                    if (spnModeOfPayment.getText().toString().contains("Card")) {
                        llcard.setVisibility(View.VISIBLE);
                        // Keeps the provider name without its suffix for cardProcessing, which
                        // matches it against provider names: "Card Pay - ONLINE" gives "Card Pay".
                        visaMasterCard = spnModeOfPayment.getText().toString().replace(" - ONLINE", "");
                        llMM.setVisibility(View.GONE);
                    } else {
                        llMM.setVisibility(View.VISIBLE);
                        llcard.setVisibility(View.GONE);
                    }
                    etDateofPayment.setText(Utils.getCurrentDateUI());
                    etDateofPayment.setEnabled(false);
                    etPaidBy.setVisibility(View.GONE);
                    imgViewGDOB.setEnabled(false);
                    // The cheque field is only for modes whose text contains "Cheque"; hiding it
                    // also clears it, so no earlier cheque number is posted with another mode.
                    if (spnModeOfPayment.getText().toString().contains("Cheque")) {
                        etChequeNumber.setVisibility(View.VISIBLE);
                    } else {
                        etChequeNumber.setText("");
                        etChequeNumber.setVisibility(View.GONE);
                    }
                    // Modes naming the voucher provider show the voucher field and open the
                    // guidance dialog; onClickSubmit then requires a code while the mobile-money
                    // fields are showing. Other modes clear and hide the field.
                    if (spnModeOfPayment.getText().toString().toLowerCase().contains("vodafone")) {
                        edtVoucherCode.setVisibility(View.VISIBLE);
                        //Show Dialog
                        checkVodafoneVoucher();
                    } else {
                        edtVoucherCode.setText("");
                        edtVoucherCode.setVisibility(View.GONE);
                    }
                } else {
                    // The panel slides left by its own height and is set GONE only when the 500 ms
                    // animation ends, so it stays visible while moving.
                    if (llmode.getVisibility() == View.VISIBLE) {
                        llmode.animate().translationX(-llmode.getHeight()).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                llmode.setVisibility(View.GONE);
                                llmode.clearAnimation();
                            }
                        });
                    }
                    // Date editing returns only with the permission. The mobile number and Paid By
                    // are emptied so values from an online mode do not carry into the offline
                    // entry.
                    if (pref.getPERMISSION_PAYBILLDATEPICKER()) {
                        imgViewGDOB.setEnabled(true);
                        etDateofPayment.setEnabled(true);
                    }
                    etMobileNo.setText("");
                    etMobileNo.setEnabled(true);
                    etPaidBy.setVisibility(View.VISIBLE);
                    etPaidBy.setText("");

                    if (spnModeOfPayment.getText().toString().contains("Cheque")) {
                        etChequeNumber.setVisibility(View.VISIBLE);
                    } else {
                        etChequeNumber.setText("");
                        etChequeNumber.setVisibility(View.GONE);
                    }
                }

            }
        });
        // Resets the signature kept in the shared Constant store, so callApi sends an empty
        // GL_Document_Content unless a signature is drawn on this screen.
        Constant.setSignature(false);
        Constant.setBitmapImage(null);
    }

    /**
     * Asks whether the payer knows how to create a voucher code. Yes dials the fixed code through
     * Utils.dialPhone; No opens the picture guide in viewVoucherCardHelp.
     */
    private void checkVodafoneVoucher() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Vodafone Cash");
        builder.setMessage("You Need A Voucher Code To Use Vodafone Cash.Do You Know How To Generate A Voucher Code?");
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Utils.dialPhone(getActivity(), "*110#");
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                viewVoucherCardHelp();
            }
        });
        builder.create().show();
    }

    /**
     * Shows the guide images one at a time in a dialog. Back and next stop at the first and last
     * page instead of wrapping, so with five images index runs from 0 to 4. The call button closes
     * the dialog and dials the same code as checkVodafoneVoucher.
     */
    private void viewVoucherCardHelp() {
        List<Integer> listImages;
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.vodafonehelpdialog);
        ImageView image = dialog.findViewById(R.id.image);
        ImageView next = dialog.findViewById(R.id.imgnext);
        ImageView back = dialog.findViewById(R.id.imgback);
        ImageView imgCall = dialog.findViewById(R.id.imgcall);
        // index is a field shared by both button handlers, so it is reset to the first page each
        // time the guide opens.
        index = 0;
        listImages = new ArrayList<>();
        listImages.add(R.drawable.v1);
        listImages.add(R.drawable.v2);
        listImages.add(R.drawable.v3);
        listImages.add(R.drawable.v4);
        listImages.add(R.drawable.v6);

        image.setImageResource(listImages.get(index));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first page back redraws the same image rather than moving below 0.
                if (index == 0) {
                    image.setImageResource(listImages.get(index));
                } else {
                    index = index - 1;
                    image.setImageResource(listImages.get(index));
                }

            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page next redraws the same image, so index never passes
                // listImages.size() - 1.
                if (index == listImages.size() - 1) {
                    image.setImageResource(listImages.get(index));
                } else {
                    index = index + 1;
                    image.setImageResource(listImages.get(index));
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

    private void setPaymentView() {
        // Adapts the shared payment layout to sit inside this form: its own pay button and radio
        // buttons are hidden because the mode dropdown chooses between card and mobile money, and
        // the fee labels show while the amount labels stay hidden.
        paymentView.findViewById(R.id.btnpay).setVisibility(View.GONE);
        paymentView.findViewById(R.id.rbmm).setVisibility(View.GONE);
        paymentView.findViewById(R.id.rbcard).setVisibility(View.GONE);
        paymentView.findViewById(R.id.tvfee).setVisibility(View.VISIBLE);
        paymentView.findViewById(R.id.tvfee1).setVisibility(View.VISIBLE);
        paymentView.findViewById(R.id.tvamount).setVisibility(View.GONE);
        paymentView.findViewById(R.id.tvamount1).setVisibility(View.GONE);

        // llcard and llMM are the two halves of the panel; which one is visible decides the route
        // in callApi and which fields onClickSubmit checks.
        llcard = paymentView.findViewById(R.id.llcard);
        llMM = paymentView.findViewById(R.id.llmobilemoney);
        LinearLayout ll0 = paymentView.findViewById(R.id.ll0);
        LinearLayout ll1 = paymentView.findViewById(R.id.ll1);

        // One params object with 10-pixel top and bottom margins is given to each of the listed
        // views, so they all share the same spacing.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 10, 0, 10);

        //MMPayer, MMNumber
        edtMMNumber = paymentView.findViewById(R.id.edtmobilemoneynum);
        edtMMPayer = paymentView.findViewById(R.id.edtpayerpayee);
        edtVoucherCode = paymentView.findViewById(R.id.edtvoucher);
        //Card Name, phone, card number, month, cvc,year
        edtCardName = paymentView.findViewById(R.id.edtname);
        edtCardPhoneNumber = paymentView.findViewById(R.id.edtcardphonenum);
        edtCardNum = paymentView.findViewById(R.id.edtcard);
        edtMonth = paymentView.findViewById(R.id.edtmonth);
        edtCVV = paymentView.findViewById(R.id.edtcvv);
        edtYear = paymentView.findViewById(R.id.edtyear);
        ImageView imgCard = paymentView.findViewById(R.id.imgcard);
        imgCard.setImageBitmap(null);
        edtMMPayer.setLayoutParams(lp);
        edtMMNumber.setLayoutParams(lp);
        edtVoucherCode.setLayoutParams(lp);
        edtCardName.setLayoutParams(lp);
        edtCardPhoneNumber.setLayoutParams(lp);
        ll0.setLayoutParams(lp);
        ll1.setLayoutParams(lp);


        // Both payer-name fields copy into etPaidBy, so the Paid By check in onClickSubmit and the
        // Payer_Payee sent by callApi use the name typed in the panel even though etPaidBy is
        // hidden for online modes.
        edtMMPayer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                etPaidBy.setText(s.toString());
            }
        });
        edtCardName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                etPaidBy.setText(s.toString());
            }
        });
    }

    /**
     * Fetches the school's payment service providers, keeps those whose Status is "active" in any
     * case, sorts them by name and rebuilds the mode dropdown. mobileMoney and cardProcessing
     * later find providers in listOfServiceProvider by the names shown there.
     */
    private void getServiceProvider() {
        // Cleared first because the list is a field and onCreateView, which calls this, can run
        // more than once for the same fragment.
        listOfServiceProvider.clear();
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "service_provider?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String response) {
                        // A reply reaching a detached fragment is dropped, since the dropdown and
                        // resources are no longer usable.
                        if (isAdded()) {
                            try {
                                JSONArray mainArray = new JSONArray(response);
                                if (mainArray.length() > 0) {
                                    for (int i = 0; i < mainArray.length(); i++) {
                                        JSONObject object = mainArray.getJSONObject(i);
                                        HashMap<String, String> map = new HashMap<>();
                                        // Fields read with getString must exist on an active
                                        // entry; a missing one throws into the catch below, which
                                        // ends the parse and leaves the dropdown as initUI set it.
                                        if (object.getString("Status").equalsIgnoreCase("active")) {
                                            map.put("Payment_Service_Provider_Identifier", object.getString("Payment_Service_Provider_Identifier"));
                                            map.put("Payment_Service_Provider_Name", object.getString("Payment_Service_Provider_Name"));
                                            map.put("Minimum_Transaction_Fee_Percentage", object.optString("Minimum_Transaction_Fee_Percentage"));
                                            map.put("Maximum_Transaction_Fee_Percentage", object.optString("Maximum_Transaction_Fee_Percentage"));
                                            map.put("Status", object.optString("Status"));
                                            map.put("Provider_Method", object.optString("Provider_Method"));
                                            map.put("Provider_Web_Portal_User_Name", object.getString("Provider_Web_Portal_User_Name"));
                                            listOfServiceProvider.add(map);
                                        }


                                    }

                                }
                                // With no active provider the dropdown keeps the fixed modes from
                                // initUI, so no online mode can be chosen.
                                if (listOfServiceProvider.size() > 0) {

                                    // Sorting by name fixes the order of the online entries:
                                    // providers "B" and "A" appear as "A - ONLINE" then "B -
                                    // ONLINE".
                                    Collections.sort(listOfServiceProvider, new Comparator<HashMap<String, String>>() {
                                        @Override
                                        public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                            return lhs.get("Payment_Service_Provider_Name").compareTo(rhs.get("Payment_Service_Provider_Name"));
                                        }
                                    });

                                    // The fixed modes keep their resource order, including the
                                    // placeholder at index 0 that onClickSubmit rejects, and the
                                    // online entries follow them.
                                    List<String> serviceProviderNames = new ArrayList<>();
                                    serviceProviderNames.add(strPaymentMode[0]);
                                    for (int i = 1; i < strPaymentMode.length; i++) {
                                        serviceProviderNames.add(strPaymentMode[i]);
                                    }
                                    for (HashMap<String, String> mapServiceProvider : listOfServiceProvider) {
                                        serviceProviderNames.add(mapServiceProvider.get("Payment_Service_Provider_Name") + " - ONLINE");
                                    }
                                    setDropdownFilter(spnModeOfPayment, imgPaymentMode, serviceProviderNames);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        displayMessage(result);
                    }
                });
    }

    /**
     * Serves both buttons. Find student opens StudentSearchDialogFragment with request code 1,
     * handled in onActivityResult; submit hides the keyboard, empties the two payment lists and
     * runs onClickSubmit.
     */
    private final View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnfindstudent) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // A dialog already tagged "dialog" is removed in the same transaction, so only one
                // picker is on screen.
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null)
                    ft.remove(prev);
                ft.addToBackStack(null);
                DialogFragment studentDialogFragment = StudentSearchDialogFragment.newInstance();
                studentDialogFragment.setTargetFragment(PayBillViaUIFragment.this, 1);
                studentDialogFragment.show(ft, "dialog");
            } else if (id == R.id.btnsubmit) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Both lists are rebuilt on every submit; without clearing, bills from an earlier
                // attempt would be sent again with the new ones.
                normalPayments.clear();
                advancePayments.clear();
                onClickSubmit();
            }

        }
    };
    /**
     * The picker writes the chosen date straight into etDateofPayment, which onClickSubmit reads
     * back as text and callApi converts with Utils.sendDateToApi.
     */
    private final View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog frag = new PastDatePickerDialog();
            if (v.getId() == R.id.imgdateofpayment)
                frag.setEditTextToDisplay(etDateofPayment);
            frag.show(getChildFragmentManager(), null);

        }
    };
    /**
     * Opens a pad for drawing a signature. Done keeps the drawn bitmap in the shared Constant
     * store and shows it behind imgSign; callApi later sends that bitmap, encoded by
     * Constant.encodeTobase64, as the signature document.
     */
    void opendailog() {

        final Dialog dialog = new Dialog(getActivity());

        dialog.setContentView(R.layout.signature_screen);
        dialog.setTitle(getString(R.string.signautre));
        dialog.show();
        final SignatureView mSignatureView = dialog.findViewById(R.id.signatureView);
        dialog.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignatureView.clearSignature();
            }
        });
        dialog.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null image clears the stored signature and resets imgSign to plain white, so
                // callApi sends an empty document.
                Bitmap bitmap = mSignatureView.getImage();
                if (bitmap != null) {
                    Constant.setBitmapImage(bitmap);
                    Constant.setSignature(true);
                    BitmapDrawable ob = new BitmapDrawable(bitmap);
                    imgSign.setBackgroundDrawable(ob);
                } else {
                    Constant.setSignature(false);
                    Constant.setBitmapImage(bitmap);
                    imgSign.setBackgroundDrawable(null);
                    imgSign.setBackgroundColor(getResources().getColor(R.color.whitecolor));
                }
                dialog.dismiss();
            }
        });

        // When no signature is flagged as stored, the pad is cleared after the dialog appears.
        if (!Constant.getSignature()) {
            mSignatureView.clearSignature();
        }
    }

    private void callWebService() {
        Map<String, String> params = new HashMap<>();
        // Requests every Student Bill transaction of the current studentId; the space in the type
        // is already written as %20. chkResponse then keeps the unpaid ones.
        params.put("url", Constant.URL + "transaction?transaction_type=Student%20Bill&student_id=" + studentId + "&school_id=" + pref.getSchoolId());
        progressBar.setVisibility(View.VISIBLE);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {
                        // The reply is ignored once the fragment is detached, because chkResponse
                        // writes into its views; the spinner is hidden before parsing.
                        if (isAdded()) {
                            progressBar.setVisibility(View.GONE);
                            chkResponse(result);
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        progressBar.setVisibility(View.GONE);
                        Utils.showToast(getActivity(), result);
                    }
                });

    }

    /**
     * Rebuilds listofBills from the reply and sums the bills into the header total. Pay_Amount
     * starts at "0.00", and Original_Amount keeps the bill's own amount because setData overwrites
     * Amount with the value converted into the account currency.
     */
    private void chkResponse(String result) {
        listofBills.clear();
        // strSymbol and the total start empty so a reply with no unpaid bills shows a zero total
        // without a symbol.
        strSymbol = "";
        double tAmount = 0;
        try {
            JSONObject response = new JSONObject(result);
            JSONArray jArray = response.getJSONArray("Students");
            if (jArray.length() > 0) {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject object = jArray.getJSONObject(i);
                    // Any status other than "paid", in any case, counts as unpaid, so partly paid
                    // bills are listed too.
                    if (!object.getString("Bill_Status").equalsIgnoreCase("paid")) {
                        if (strSymbol.equals("")) {
                            strSymbol = object.getString("Currency_Short_Symbol");
                        }
                        HashMap<String, String> map = new HashMap<>();
                        map.put("General_Ledger_Identifier", object.getString("General_Ledger_Identifier"));
                        map.put("Name", object.getString("Name"));
                        map.put("Amount", object.getString("Amount"));
                        map.put("Due_Date", object.getString("Due_Date"));
                        map.put("Bill_Status", object.getString("Bill_Status"));
                        map.put("GL_Account_Type_Identifier", object.optString("GL_Account_Type_Identifier"));
                        map.put("Transaction_Description", object.getString("Transaction_Description"));
                        map.put("Student_Identifier", object.getString("Student_Identifier"));
                        map.put("Currency_Identifier", object.getString("Currency_Identifier"));
                        map.put("Currency_Short_Symbol", object.getString("Currency_Short_Symbol"));
                        // Only the receipt address goes through getText; the other text fields are
                        // stored as the JSON returned them.
                        map.put("Bill_Payment_Receipt_S3_URL", getText(object.getString("Bill_Payment_Receipt_S3_URL")));
                        map.put("Created_By", object.getString("Created_By"));
                        map.put("Pay_Amount", "0.00");
                        map.put("Original_Amount", object.getString("Amount"));
                        map.put("Base_Currency_Identifier", object.optString("Base_Currency_Identifier"));
                        map.put("Base_Currency_Exchange_Rate", object.optString("Base_Currency_Exchange_Rate"));
                        map.put("Foreign_Currency_Identifier_1", object.optString("Foreign_Currency_Identifier_1"));
                        map.put("Foreign_Currency_Identifier_1_Exchange_Rate", object.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                        map.put("Foreign_Currency_Identifier_2", object.optString("Foreign_Currency_Identifier_2"));
                        map.put("Foreign_Currency_Identifier_2_Exchange_Rate", object.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                        map.put("Foreign_Currency_Identifier_3", object.optString("Foreign_Currency_Identifier_3"));
                        map.put("Foreign_Currency_Identifier_3_Exchange_Rate", object.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));

                        // Sums each bill's amount in its own currency: bills of 100 and 50 give
                        // 150.0 whatever their currencies.
                        tAmount = tAmount + new Double(object.getString("Amount"));
                        map.put("isselected", "false");
                        map.put("isActive", "true");
                        // A bill whose symbol differs empties strSymbol, and the next bill sets it
                        // again at the check above: symbols A, B end with "" while A, B, B end
                        // with "B".
                        if (!strSymbol.equals(object.getString("Currency_Short_Symbol"))) {
                            strSymbol = "";
                        }
                        listofBills.add(map);
                    }
                }
            }
        } catch (Exception e) {
            // On a parse error the raw reply is shown, and the finally block still refreshes the
            // labels and renders the bills parsed before the error.
            e.printStackTrace();
            Utils.showToast(getActivity(), result);
        } finally {
            // totalAmount is rewritten from the sum here, so the etAmount watcher always has a
            // number to parse.
            totalAmount = String.valueOf(tAmount);
            totalFormattedAmount = formatter.format(new Double(totalAmount));
            tvPayInfo.setText(getString(R.string.payamount) + " " + strSymbol + " " + totalFormattedAmount);
            tvRemainingBalance.setText(getString(R.string.bal_remaining) + " " + strSymbol + " " + totalFormattedAmount);
            setData(listofBills);
        }

    }

    /**
     * Rebuilds one row per bill, converting each bill into the selected account's currency with
     * calExchangeRateAmt. The converted amount is written back into the bill's Amount and summed
     * into tExAmount, with exCurr set to the account symbol, so setRemAmount and onClickSubmit
     * compare typed amounts against account-currency values. chkResponse and an account change
     * both call it.
     */
    private void setData(final List<HashMap<String, String>> listofChanges) {
        layoutForItems.removeAllViews();
        finallist = listofChanges;
        // Totals restart because every bill is converted again, possibly into another account's
        // currency.
        tExAmount = 0;
        exCurr = "";
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listofChanges.size(); i++) {

            HashMap<String, String> hashMap = listofChanges.get(i);
            View billItemsView = layoutInflater.inflate(R.layout.rowpaybill_card, layoutForItems, false);
            final TextView tvamount = billItemsView.findViewById(R.id.tvamount);
            final TextView tvAmountExMatch = billItemsView.findViewById(R.id.tvexamount);
            final TextView tvExRate = billItemsView.findViewById(R.id.tvexchange);
            final TextView tvcomment = billItemsView.findViewById(R.id.tvcomment);
            final EditText edtAmount = billItemsView.findViewById(R.id.etamount);

            //Due_Date, Original_Amount, Transaction_Description, isselected
            String due_date = hashMap.get("Due_Date");
            // The first line uses the bill's own amount and currency, not the converted value.
            String original_amount = hashMap.get("Original_Amount");
            String trans_description = hashMap.get("Transaction_Description");

            //To Display Main Amount and Due Date
            String first = "Balance Remaining: " + getTextDesk(hashMap.get("Currency_Short_Symbol") + " " + original_amount) + " Due on " + getTextDesk(Utils.getDateForAPP(due_date));

            // Amount converted into the currency of the selected payment account
            HashMap<String, String> map = new HashMap<>(hashMap);
            // The conversion works on a copy, so the bill map only gains the converted Amount
            // written below. With no account selected the returned map is empty.
            HashMap<String, String> valueMap = calExchangeRateAmt(map);
            String exchangeRate = (valueMap.get("ExCurrency") + " " + valueMap.get("ExchangeRate"));
            String amount = valueMap.get("ExCurrency") + " " + valueMap.get("Amount");
            String exchange = "1 " + hashMap.get("Currency_Short_Symbol") + " : " + exchangeRate;
            String second = "Amount To Be Paid: " + amount;
            // From here on the bill's Amount is in the account currency: a bill of 100 converted
            // at 2.50 now holds "250.00".
            hashMap.put("Amount", valueMap.get("Amount"));
            tExAmount = tExAmount + Double.parseDouble(convertNullToZerp(valueMap.get("Amount")));
            exCurr = valueMap.get("ExCurrency");

            // The converted amount and rate are shown only when the school uses more than one
            // currency; the first line always shows.
            if (listCurrencyID.size() > 1) {
                tvAmountExMatch.setText(second);
                tvExRate.setText(exchange);
            }
            tvamount.setText(first);

            tvcomment.setText(getTextDesk(trans_description));
            // The row's position is stored as a tag so the watcher below finds its bill in
            // listofBills.
            edtAmount.setTag(i);
            edtAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Saves the typed text as the bill's Pay_Amount and writes the sum of all
                    // Pay_Amount values into etAmount, which runs the etAmount watcher. Rows of 40
                    // and 25.5 set etAmount to "65.5".
                    int index = (int) edtAmount.getTag();
                    HashMap<String, String> mapItem = listofBills.get(index);
                    mapItem.put("Pay_Amount", s.toString().trim());
                    listofBills.set(index, mapItem);
                    double totalAmount = 0;
                    for (HashMap<String, String> map : listofBills) {
                        totalAmount = totalAmount + Double.valueOf(convertNullToZerp(map.get("Pay_Amount")));
                    }
                    etAmount.setText(String.valueOf(totalAmount));
                }
            });
            // Tapping a row opens the details of that bill, including the converted Amount written
            // above.
            billItemsView.setTag(i);
            billItemsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    HashMap<String, String> mapBill = listofChanges.get(index);
                    showBillDetails(mapBill);
                }
            });
            layoutForItems.addView(billItemsView);
        }
        // Run once all rows are built, so the label uses the new tExAmount and exCurr.
        setRemAmount();
    }

    /**
     * Compares the sum of typed Pay_Amount values with tExAmount, the bills' total in the account
     * currency.
     */
    private void setRemAmount() {
        double totalAmount = 0;
        for (HashMap<String, String> map : listofBills) {
            totalAmount = totalAmount + Double.valueOf(convertNullToZerp(map.get("Pay_Amount")));
        }

        // Amount above the bills is shown as advance payment / credit
        if (totalAmount > tExAmount) {
            // Above the total, the label shows the bills' total and the excess as advance payment:
            // 300 due and 350 typed shows 300 and 50.
            String first = "Payment Amount " + exCurr + " " + Utils.dFormatter.format(tExAmount);
            String second = first + "\n\nAdvance Payment / Credit " + exCurr + " " + Utils.dFormatter.format(totalAmount - tExAmount);
            tvPayInfo.setText(second);
            tvPayInfo.setVisibility(View.VISIBLE);
        } else {
            // At or below the total it shows what stays unpaid: 300 due and 120 typed shows 180.
            tvPayInfo.setText(getString(R.string.bal_remaining) + " " + exCurr + " " + Utils.dFormatter.format(tExAmount - totalAmount));
            tvPayInfo.setVisibility(View.VISIBLE);
        }
    }

    //1. Amount exchange Rate calculate from MAIN amount
    //2. Calculate amount by Exchange Rate
    //3. Calculation from school rate
    private HashMap<String, String> calExchangeRateAmt(HashMap<String, String> map) {
        ArrayList<String> listOfant = new ArrayList<>();
        listOfant.add("Original_Amount");
        // The bill's amount in its own currency is the base for the rate below.
        double ant = Double.parseDouble(convertNullToZerp(map.get("Original_Amount")));
        double convertAmount;
        HashMap<String, String> mapSend = new HashMap<>();
        // With no account chosen bankAccountIndex is -1, and an empty map comes back.
        if (bankAccountIndex > -1) {
            String strShortSymbol = getText(listOfBankAccount.get(bankAccountIndex).get("Currency_Short_Symbol"));
            String str = getText(listOfBankAccount.get(bankAccountIndex).get("Currency_Identifier"));
            // Converts from the bill's Currency_Identifier to the account's with
            // schoolCurrency.convertAmountByCurrency.
            double amt = Double.parseDouble(convertNullToZerp(schoolCurrency.convertAmountByCurrency(map.get("Original_Amount"), map.get("Currency_Identifier"), str)));
            convertAmount = amt;
            mapSend.put("Amount", String.format("%.2f", amt));
            // Rate and amount go out with two decimals: 100 converted to 250 gives Amount "250.00"
            // and ExchangeRate "2.50".
            mapSend.put("ExchangeRate", String.format("%.2f", (convertAmount / ant)));
            mapSend.put("ExCurrency", strShortSymbol);
        }
        return mapSend;
    }

    private void showBillDetails(HashMap<String, String> map) {
        // Opens BillDetailsFragment for one bill with request code 105, passing the bill map, the
        // type argument and "PaybillUI" as its origin. An earlier dialog tagged "bill details" is
        // removed first.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("bill details");
        if (prev != null)
            ft.remove(prev);
        ft.addToBackStack(null);
        BillDetailsFragment billDetailsFragment = BillDetailsFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("map", map);
        bundle.putString("type", String.valueOf(type));
        bundle.putString("from", "PaybillUI");
        billDetailsFragment.setArguments(bundle);
        billDetailsFragment.setTargetFragment(PayBillViaUIFragment.this, 105);
        billDetailsFragment.show(ft, "bill details");
    }

    /**
     * Total of all bills in the selected account's currency, rebuilt by setData; exCurr is that
     * account's symbol.
     */
    private double tExAmount = 0;
    private String exCurr = "";
    /**
     * Filled by onClickSubmit from listofBills; callApi and submitAdvancePayment take positions in
     * these lists as their index.
     */
    private List<HashMap<String, String>> normalPayments = new ArrayList<>();
    private List<HashMap<String, String>> advancePayments = new ArrayList<>();
    /**
     * The amount callApi posts: the typed Pay_Amount for a normal payment, or the bill's converted
     * Amount for an overpayment.
     */
    private double sendAmount;
    /**
     * Reads the form and checks, in order, student, account, account currency, mode, cheque
     * number, the visible mobile-money or card fields, amount, comment, mode again, payer and
     * date, stopping at the first failure with a toast. Only when all pass are the bills split and
     * sent.
     */
    private void onClickSubmit() {
        strAmount = etAmount.getText().toString().trim();
        strPaidBy = etPaidBy.getText().toString().trim();
        strComment = etComment.getText().toString().trim();
        strDateofPayment = etDateofPayment.getText().toString().trim();
        String selectedMode = spnModeOfPayment.getText().toString().trim();
        String currencyf = "";
        // Sets the request currency to the selected account's currency. An empty identifier is
        // left to the currency check below; Integer.valueOf throws on a non-numeric one.
        if (bankAccountIndex > -1) {
            // The identifier read here is checked below; an account without one stops the submit
            // with its own message.
            currencyf = listOfBankAccount.get(bankAccountIndex).get("Currency_Identifier");
            if (getText(currencyf).trim().length() > 0) {
                currency = Integer.valueOf(currencyf.trim());
            }
        }
        // Each branch shows only its own message, so a form with several problems needs one submit
        // per problem.
        if (studentId == 0) {
            Utils.showToast(getActivity(), getString(R.string.selectstudent));
        } else if (bankAccountIndex == -1) {
            Utils.showToast(getActivity(), strBankAccount[0]);
        } else if (getText(currencyf).trim().length() == 0) {
            Utils.showToast(getActivity(), "Payment Account should have a currency. Select a different payment account or update payment account details");
        } else if (spnModeOfPayment.getText().toString().equalsIgnoreCase(strPaymentMode[0]) || spnModeOfPayment.getText().toString().length() <= 0) {
            Utils.showToast(getActivity(), getString(R.string.select_modeofpayment));
        } else if (etChequeNumber.getVisibility() == View.VISIBLE && etChequeNumber.getText().toString().trim().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.cheque_number));
        } else if (llmode.getVisibility() == View.VISIBLE && llMM.getVisibility() == View.VISIBLE && edtMMPayer.getText().toString().length() == 0) {
            // The panel checks apply only while llmode is showing; llMM or llcard then decides
            // which provider's fields are required.
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.payer));
        } else if (llmode.getVisibility() == View.VISIBLE && llMM.getVisibility() == View.VISIBLE && !Utils.isValidPhone(edtMMNumber.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.phonenumber));
        } else if (llmode.getVisibility() == View.VISIBLE && llMM.getVisibility() == View.VISIBLE && selectedMode.toLowerCase().contains("vodafone") && edtVoucherCode.getText().toString().trim().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.voucher_number));
        } else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && edtCardName.getText().toString().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.payer));
        } else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && !Utils.isValidPhone(edtCardPhoneNumber.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.phonenumber));
        } else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && edtCardNum.getText().toString().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.card_number));
        } else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && edtCardPhoneNumber.getText().toString().substring(0, 1).equalsIgnoreCase("0")) {
            // A card phone number beginning with "0" is refused; it must start with its
            // international prefix.
            Utils.showToast(getActivity(), "Number should be in International Format");
        } else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && visaMasterCard.trim().length() == 0) {
            // Empty when no card mode has filled visaMasterCard, so cardProcessing would find no
            // provider name.
            Utils.showToast(getActivity(), "Please use Visa or MasterCard ");
        } else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && edtMonth.getText().toString().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.month));
        } else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && edtYear.getText().toString().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.year));
        } else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && edtCVV.getText().toString().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.cvv));
        } else if (strAmount.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.bill_less_zero));
            etAmount.requestFocus();
        } else if (strComment.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.comments));
            etComment.requestFocus();
        } else if (spnModeOfPayment.getText().toString().equalsIgnoreCase(strPaymentMode[0]) || spnModeOfPayment.getText().toString().length() <= 0) {
            Utils.showToast(getActivity(), getString(R.string.select_modeofpayment));
        } else if (strPaidBy.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.no_payername));
            etPaidBy.requestFocus();
        } else if (strDateofPayment.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select_paymentdate));
            etDateofPayment.requestFocus();
        } else {
            // A bill whose Pay_Amount exceeds its Amount, now the account-currency value, is an
            // overpayment; a positive amount up to it is a normal payment; zero or empty is
            // skipped. With Amount 100, a typed 120 is an overpayment, 80 normal and 0 skipped.
            for (int i = 0; i < listofBills.size(); i++) {
                HashMap<String, String> billDetails = listofBills.get(i);
                double enterAmount = Double.valueOf(convertNullToZerp(billDetails.get("Pay_Amount")));
                if (enterAmount > Double.valueOf(billDetails.get("Amount"))) {
                    advancePayments.add(billDetails);
                } else if (enterAmount > 0) {
                    normalPayments.add(billDetails);
                }
            }
            // With nothing entered on any bill, an alert is shown and no request is sent.
            if (advancePayments.size() == 0 && normalPayments.size() == 0) {
                Utils.showAlert(getActivity(), "Amount", getString(R.string.enter_payment_for_one_student));
            } else {

                // Online modes accept neither an overpayment nor more than one bill, and the check
                // ends the submit before any request.
                if (spnModeOfPayment.getText().toString().toLowerCase().contains("online")) {
                    if (advancePayments.size() > 0) {
                        Utils.showAlert(getActivity(), "Note", "Payment Amount can't be higher than bill amount for live transactions");
                        return;
                    } else {
                        if (normalPayments.size() > 1) {
                            Utils.showAlert(getActivity(), "Note", "Live transactions works with only one bill at time");
                            return;
                        }
                    }
                }

                // callApi builds its request from the shared fields before returning, so
                // selectedMap, sendAmount and isOverPayment are set just before each call. The
                // loop index is the position in normalPayments that callApi's reply handler
                // compares with the list size.
                for (int i = 0; i < normalPayments.size(); i++) {
                    selectedMap = normalPayments.get(i);
                    sendAmount = Double.valueOf(selectedMap.get("Pay_Amount"));
                    isOverPayment = false;
                    isCalling = false;
                    callApi(i);
                }
                // With only overpayments the advance dialogs start at once; otherwise they start
                // after the reply for the last normal payment.
                if (normalPayments.size() == 0) {
                    Log.w("advance","here");
                    advanceQuestion();
                }

            }
        }
    }

    /**
     * Cleared by cardPaymentCallBack, so the return page, which can finish loading more than once,
     * is reported only the first time.
     */
    private boolean isFirstCall = true;

    /**
     * For each overpaid bill, shows a confirmation naming the excess in the bill's currency. Yes
     * opens a second dialog: choosing items leads to SelectMultipleInvoiceItem and, through
     * request code 110, to processAdvance; declining calls processAdvance directly. No, Edit
     * Amount only closes the dialog.
     */
    private void advanceQuestion() {
        for (int i = 0; i < advancePayments.size(); i++) {
            final HashMap<String, String> advanceDetails = advancePayments.get(i);
            final double excess = Double.valueOf(advanceDetails.get("Pay_Amount"));
            double billAmount = Double.valueOf(advanceDetails.get("Amount"));
            final int advIndex = i;
            // The symbol is found through the bill's Currency_Identifier at the same position in
            // the static SchoolCurrency lists.
            String symbol = SchoolCurrency.listShortCurrency.get(SchoolCurrency.listCurrencyID.indexOf(advanceDetails.get("Currency_Identifier")));
            // The excess is Pay_Amount minus the converted Amount, both in the account currency,
            // then converted into the bill's currency: 120 typed on a bill of 100 gives 20 before
            // conversion.
            final String advAmount = schoolCurrency.convertAmountByCurrency(String.valueOf(excess - billAmount), String.valueOf(currency), advanceDetails.get("Currency_Identifier"));
            AlertDialog.Builder advanceAlert = new AlertDialog.Builder(getActivity());
            final AlertDialog.Builder adb;
            adb = new AlertDialog.Builder(getActivity());
            advanceAlert.setMessage(advanceDetails.get("Transaction_Description") + " payment amount entered is more than the bill. " +
                    "Your amount exceeds the bill by " + symbol + " " + advAmount + ".\n" +
                    "An advance payment record will be created for the exceeded amount.");
            advanceAlert.setCancelable(false);
            advanceAlert.setPositiveButton("Yes, Pay Bill and Create Advance Payment", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    adb.create().show();
                }
            });
            advanceAlert.setNegativeButton("No, Edit Amount", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            // The first dialog is shown before adb receives its message and buttons a few lines
            // down; adb is only shown when Yes is tapped, by which time it is complete.
            advanceAlert.create().show();

            adb.setMessage("Do you want to specify which bill items and amount this excess payment should be applied to?");
            adb.setCancelable(false);
            adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    final FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null)
                        ft.remove(prev);
                    ft.addToBackStack(null);
                    // selectedMap and finalI carry this bill across the picker, because
                    // onActivityResult receives only the chosen items.
                    selectedMap = advanceDetails;
                    finalI = advIndex;
                    Bundle b = new Bundle();
                    b.putString("amount", advAmount);
                    b.putString("currency", symbol);
                    DialogFragment selectMultipleInvoiceItem = SelectMultipleInvoiceItem.newInstance(b);
                    selectMultipleInvoiceItem.setTargetFragment(PayBillViaUIFragment.this, 110);
                    selectMultipleInvoiceItem.show(ft, "dialog");
                }
            });
            adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    processAdvance(advanceDetails, advIndex);
                }
            });
        }
    }

    /**
     * Prepares callApi to pay the overpaid bill in full and then record the excess: sendAmount
     * becomes the bill's converted Amount, and isOverPayment makes callApi add Advance_Payment and
     * run submitAdvancePayment after success.
     */
    private void processAdvance(final HashMap<String, String> advanceDetails, final int finalI1) {
        selectedMap = advanceDetails;
        int curr = Integer.parseInt(selectedMap.get("Currency_Identifier"));
        // Keeps the currency field on the selected account's currency, the one the typed amounts
        // are in, so submitAdvancePayment converts the excess from it into the bill's currency.
        currency = Integer.parseInt(listOfBankAccount.get(bankAccountIndex).get("Currency_Identifier").trim());
        // Read by callApi into its final overPayment local, which decides the reply's path.
        isOverPayment = true;
        // With 120 typed on an Amount of 100, this call posts 100 and the 20 follows through
        // submitAdvancePayment.
        sendAmount = Double.valueOf(advanceDetails.get("Amount"));
        isCalling = false;
        callApi(finalI1);
    }

    /**
     * The bill the next callApi pays, set by onClickSubmit, advanceQuestion and processAdvance.
     */
    private HashMap<String, String> selectedMap;
    private boolean isOverPayment = false;

    /**
     * Builds the bill payment request from shared fields and the form, then sends it one way: card
     * panel to cardProcessing, mobile-money panel to mobileMoney, otherwise a POST to
     * transaction/general_payment. index is a position in normalPayments, or in advancePayments
     * when isOverPayment is set.
     */
    private void callApi(final int index) {

        try {
            JSONObject parms1 = new JSONObject();
            // The request's currency is the selected account's, matching the currency the amounts
            // were typed in.
            String tempCurrency = listOfBankAccount.get(bankAccountIndex).get("Currency_Identifier");
            price = sendAmount;
            // Copied into a final local so the reply handler sees this call's value even after a
            // later call changes isOverPayment.
            final boolean overPayment = isOverPayment;
            parms1.put("Trasaction_Type", "Student Bill Payment");
            parms1.put("Transaction_Description", strComment);
            parms1.put("Amount", sendAmount);
            parms1.put("Student_Identifier", studentId);
            parms1.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
            parms1.put("Transaction_Scope", "student");
            parms1.put("School_Bank_Account_Identifier",
                    listOfBankAccount.get(bankAccountIndex).get("School_Bank_Account_Identifier"));
            parms1.put("Cheque_Number", etChequeNumber.getText().toString());
            parms1.put("Debit_Credit_Type", "Credit");
            //Authorisation Signature
            parms1.put("Payer_Payee", strPaidBy);
            parms1.put("User_Identifier", pref.getUserId());
            parms1.put("Created_By", pref.getName());
            parms1.put("Updated_By", pref.getName());
            // Converted from the form's date; the same value is used later to look up the receipt
            // for that day.
            parms1.put("Created_Datetime", Utils.sendDateToApi(strDateofPayment));
            parms1.put("GL_Document_Type", "Bill Payment Signature Image");
            // Sends the signature drawn in opendailog, or an empty string when none is stored.
            Bitmap bi = Constant.getBitmapImage();
            if (bi != null) {
                parms1.put("GL_Document_Content", Constant.encodeTobase64(Constant.getBitmapImage()));
            } else {
                parms1.put("GL_Document_Content", "");
            }
            //Authorisation Signature
            parms1.put("Payment_Mode", spnModeOfPayment.getText().toString().trim());
            // With a country picked, its code from listofCountryCode is joined directly before the
            // typed number; an empty number sends no Payer_Mobile_Phone_Number at all.
            strMobile = etMobileNo.getText().toString().trim();
            if (strMobile.length() > 0) {
                if (mobileNoIndex > -1) {
                    strMobile = listofCountryCode.get(mobileNoIndex) + strMobile;
                }
                parms1.put("Payer_Mobile_Phone_Number", strMobile);
            }
            if (chkSendNotification.isChecked()) {
                parms1.put("Send_Notification", 1); // send notification
            } else {
                parms1.put("Send_Notification", 0); // don't send notification
            }
            // The advance is the typed amount minus the bill's converted Amount: 120 typed on 100
            // sends 20.
            if (isOverPayment) {
                double amt = Double.valueOf(advancePayments.get(index).get("Pay_Amount")) - Double.valueOf(advancePayments.get(index).get("Amount"));
                parms1.put("Advance_Payment", amt);
            }

            JSONArray arrItems = new JSONArray();
            // Without a bill the request is not sent and only a toast is shown.
            if (selectedMap == null) {
                Utils.showToast(getActivity(), getString(R.string.select_bill));
            } else {
                // Links the payment to the bill through its General_Ledger_Identifier as a partial
                // payment; mobileMoney and cardProcessing read the bill back from this first
                // entry.
                JSONObject objRelationTran = new JSONObject();
                objRelationTran.put("Related_Transaction_To",
                        Integer.parseInt(selectedMap.get("General_Ledger_Identifier")));
                objRelationTran.put("Relationship_Type", "Bill Partial Payment");
                parms1.put("Currency_Identifier", Integer.parseInt(tempCurrency));
                arrItems.put(objRelationTran);
                parms1.put("GL_Account_Type_Identifier", Integer.parseInt(
                        convertNullToZerp(selectedMap.get("GL_Account_Type_Identifier"))));
                parms1.put("GL_Related_Transactions", arrItems);

                parms1.put("Activity_Log_Data",
                        userActivityLog(pref.getUserId(), "Financial Management", "Create Student Bill Payment"));

                // A request already in flight blocks a second one until its reply or failure
                // resets the flag.
                if (!isCalling) {
                    isCalling = true;
                    // Only an online mode makes llmode visible, and the visible half of the panel
                    // picks the provider flow.
                    if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE) {
                        cardProcessing(parms1);
                    } else if (llmode.getVisibility() == View.VISIBLE && llMM.getVisibility() == View.VISIBLE) {
                        mobileMoney(parms1);
                    } else {
                        Map<String, String> params = new HashMap<>();
                        params.put("url", Constant.URL + "transaction/general_payment");
                        params.put("body", parms1.toString());
                        new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true,
                                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                            @Override
                            public void onSuccess(String result) {
                                // Cleared before parsing so the next bill's call can go out even
                                // if parsing fails.
                                isCalling = false;
                                try {
                                    JSONObject object = new JSONObject(result);
                                    if (object.getString("status").equalsIgnoreCase("ok")) {
                                        // An overpayment waits five seconds with a progress dialog
                                        // and then records the excess in submitAdvancePayment for
                                        // the same index.
                                        if (overPayment) {
                                            final ProgressDialog pdialog = new ProgressDialog(getActivity());
                                            pdialog.setMessage(getString(R.string.loading));
                                            pdialog.show();
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    pdialog.dismiss();
                                                    submitAdvancePayment(index);
                                                }
                                            }, 5000);
                                        } else {
                                            // Only the reply for the last normal payment
                                            // continues; replies for earlier bills stop after
                                            // clearing isCalling.
                                            if (index == normalPayments.size() - 1) {

                                                //Advance Payment done
                                                if (advancePayments.size() > 0) {
                                                    // Overpayments are handled after all normal
                                                    // payments, through the same dialogs as when there
                                                    // were no normal ones.
                                                    advanceQuestion();
                                                } else {
                                                    // Several bills end with a success alert and a fresh
                                                    // PayBillUIFragment committed through
                                                    // mCommitCallback; a single bill with the receipt
                                                    // box checked waits seven seconds and opens
                                                    // viewReceipt for the payment date.
                                                    if (normalPayments.size() > 1) {
                                                        Utils.showAlert(getActivity(), "Success", "Transaction Completed Successfully");
                                                        getActivity().getSupportFragmentManager().popBackStack();
                                                        final PayBillUIFragment payBillFragment = PayBillUIFragment.newInstance(null);
                                                        //For Commit the Transactions
                                                        mCommitCallback.onFragmentCommit(payBillFragment, true);
                                                    } else {
                                                        if (chkViewReceipt.isChecked()) {
                                                            final ProgressDialog pdialog = new ProgressDialog(getActivity());
                                                            pdialog.setMessage(getString(R.string.loading));
                                                            pdialog.show();
                                                            Handler handler = new Handler();
                                                            handler.postDelayed(new Runnable() {
                                                                public void run() {
                                                                    pdialog.dismiss();
                                                                    try {
                                                                        viewReceipt(parms1.getString("Created_Datetime"));
                                                                    } catch (JSONException e) {
                                                                        Log.e("JSON Parse Error", e.getMessage());
                                                                    }
                                                                }
                                                            }, 7000);
                                                        } else {
                                                            Utils.showAlert(getActivity(), "Success", "Transaction Completed Successfully");
                                                            getActivity().getSupportFragmentManager().popBackStack();
                                                            final PayBillUIFragment payBillFragment = PayBillUIFragment.newInstance(null);
                                                            //For Commit the Transactions
                                                            mCommitCallback.onFragmentCommit(payBillFragment, true);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    } else {
                                        // Any other status, or a reply that cannot be parsed, is
                                        // shown as it came back.
                                        Utils.showAlert(getActivity(), "Note", result);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Utils.showAlert(getActivity(), "Note", result);
                                }
                            }

                            @Override
                            public void onFailed(String result) {
                                isCalling = false;
                                displayErrorAlert(result);
                            }
                        });
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //MOBILE MONEY

    private void mobileMoney(JSONObject parms1) {
        // Wraps the ledger request in a provider request and posts it to the endpoint chosen from
        // the mode text. The reply goes to displayMTN or displayOtherNetworks by that same text.
        try {
            String strNumber = edtMMNumber.getText().toString().trim();
            // A number starting with 0 has that first 0 replaced by a fixed prefix, with or
            // without "+" depending on the provider: "0201112222" becomes "233201112222" or
            // "+233201112222".
            if (strNumber.substring(0, 1).equalsIgnoreCase("0")) {
                if (spnModeOfPayment.getText().toString().toLowerCase().contains("airtel")) {
                    strNumber = strNumber.replaceFirst("0", "233");
                } else {
                    strNumber = strNumber.replaceFirst("0", "+233");
                }
            }
            String providerID = "0";
            double fee = 0.0;
            // Online entries are built as "Name - ONLINE", so the text before the first "-" is the
            // provider name followed by a space, trimmed where it is compared.
            String sNames = spnModeOfPayment.getText().toString().substring(0, spnModeOfPayment.getText().toString().indexOf("-"));
            // Picks the first active provider with that name; its fee is the stored
            // Maximum_Transaction_Fee_Percentage times price.
            for (HashMap<String, String> mapServiceProvider : listOfServiceProvider) {
                //Get ID
                if (mapServiceProvider.get("Payment_Service_Provider_Name").equalsIgnoreCase(sNames.trim()) && mapServiceProvider.get("Status").equalsIgnoreCase("Active")) {
                    providerID = mapServiceProvider.get("Payment_Service_Provider_Identifier");
                    // A stored 0.02 with a price of 100 gives a fee of 2.0. Without a match
                    // providerID stays "0" and the fee 0.0.
                    fee = Double.valueOf(convertNullToZerp(mapServiceProvider.get("Maximum_Transaction_Fee_Percentage"))) * price;
                    break;
                }
            }

            JSONArray array = new JSONArray();
            array.put(parms1);

            JSONObject parms = new JSONObject();
            parms.put("Student_Identifier", studentId);
            parms.put("Payment_Service_Provider_Identifier", Integer.valueOf(providerID));
            parms.put("Payment_Amount", String.valueOf(price));
            parms.put("Payment_Mode", sNames.trim());
            parms.put("Payer_Payee", edtMMPayer.getText().toString());
            parms.put("Mobile_Money_Phone_Number", strNumber);
            parms.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            parms.put("Datetime", Utils.getCurrentTimeAndDate());
            // Device_ID is the token from FirebaseInstanceId.
            parms.put("Device_ID", FirebaseInstanceId.getInstance().getToken());
            parms.put("Created_By", pref.getName());
            // The bill's identifier is read back from the first GL_Related_Transactions entry that
            // callApi added.
            parms.put("Student_Bill_General_Ledger_Identifier", parms1.getJSONArray("GL_Related_Transactions").getJSONObject(0).getInt("Related_Transaction_To"));
            parms.put("Client_Application_Name", "SIMS App");
            parms.put("Transaction_Fee", String.valueOf(fee));
            parms.put("Currency_Identifier", currency);

            if (spnModeOfPayment.getText().toString().toLowerCase().contains("vodafone")) {
                parms.put("VoucherCode", edtVoucherCode.getText().toString());
            }

            parms.put("External_Transaction_Type", "General Ledger");
            // The whole ledger request travels inside External_Transaction_Body as a one-element
            // array.
            parms.put("External_Transaction_Body", array);


            final Map<String, String> params = new HashMap<>();
            String mobile_money;
            // Endpoints are matched against the mode text in this order; a mode matching none goes
            // to the last, default endpoint.
            if (spnModeOfPayment.getText().toString().toLowerCase().contains("mtn")) {
                mobile_money = "paid_services"; //MTN
            } else if (spnModeOfPayment.getText().toString().toLowerCase().contains("vodafone")) {
                mobile_money = "paid_services_vodafone";//VODAFONE
            } else if (spnModeOfPayment.getText().toString().toLowerCase().contains("airteltigo")) {
                mobile_money = "paid_services_airteltigo";//AIR TEL
            } else {
                mobile_money = "paid_services_interpay"; //INTERPAY
            }

            params.put("url", Constant.URL + mobile_money);
            params.put("body", parms.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject obj = new JSONObject(result);
                                if (spnModeOfPayment.getText().toString().toLowerCase().contains("mtn")) {
                                    displayMTN(obj);
                                } else {
                                    displayOtherNetworks(obj);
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


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //PAYMENT FOR CARD

    private String key = "";
    /**
     * key is the card provider's Provider_Web_Portal_User_Name, used by sendCardDetails as the key
     * for Utils.encryptText. visaMasterCard is the chosen card mode's name; currency is the
     * account's Currency_Identifier, -1 until onClickSubmit sets it.
     */
    private String visaMasterCard = "";
    private int currency = -1;

    /**
     * Starts a card payment: finds the provider named visaMasterCard, computes its fee, and posts
     * a provider request carrying only the last four card digits to paid_service_cardpaymentcc. A
     * reply holding a message goes to sendCardDetails, which submits the full card details through
     * the web view.
     */
    private void cardProcessing(final JSONObject parms1) {

        String cardNumber = edtCardNum.getText().toString().trim();
        String phoneNumber = edtCardPhoneNumber.getText().toString().trim();
        // price is taken from the etAmount total here, replacing the value callApi set.
        price = Double.valueOf(etAmount.getText().toString().trim());
        try {
            String provideID = "0";

            for (HashMap<String, String> mapServiceProvider : listOfServiceProvider) {

                // Names are compared ignoring case against visaMasterCard; the fee is the stored
                // Maximum_Transaction_Fee_Percentage times price.
                if (mapServiceProvider.get("Payment_Service_Provider_Name").equalsIgnoreCase(visaMasterCard)) {
                    //Checking IF visa payment with IF visaMasterCard
                    provideID = mapServiceProvider.get("Payment_Service_Provider_Identifier");
                    transaction_fee = Double.valueOf(convertNullToZerp(mapServiceProvider.get("Maximum_Transaction_Fee_Percentage"))) * price;
                    // The provider's portal user name becomes the key for the values built in
                    // sendCardDetails.
                    key = mapServiceProvider.get("Provider_Web_Portal_User_Name");

                }
            }

            String newCard = "";
            // Keeps the last four characters. For example, "1234567812345678"
            // gives "5678". Numbers of four characters or fewer are sent whole.
            if (cardNumber.length() > 4) {
                newCard = cardNumber.substring(cardNumber.length() - 4);
            } else {
                newCard = cardNumber;
            }
            JSONArray array = new JSONArray();
            array.put(parms1);

            JSONObject parms = new JSONObject();
            parms.put("Student_Identifier", studentId);
            parms.put("Payment_Service_Provider_Identifier", Integer.valueOf(provideID));
            // Sent formatted: 1234.5 goes as "1,234.50".
            parms.put("Payment_Amount", String.valueOf(formatter.format(price)));
            parms.put("Payment_Mode", visaMasterCard);
            parms.put("Payer_Payee", edtCardName.getText().toString());
            parms.put("Mobile_Money_Phone_Number", phoneNumber);
            parms.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            parms.put("Datetime", Utils.getCurrentTimeAndDate());
            parms.put("Device_ID", FirebaseInstanceId.getInstance().getToken());
            parms.put("Created_By", pref.getName());
            parms.put("Student_Bill_General_Ledger_Identifier", parms1.getJSONArray("GL_Related_Transactions").getJSONObject(0).getInt("Related_Transaction_To"));
            parms.put("Card_Number", newCard);
            parms.put("Client_Application_Name", "SIMS App");
            parms.put("Transaction_Fee", String.valueOf(transaction_fee));
            parms.put("Currency_Identifier", currency);
            parms.put("External_Transaction_Type", "General Ledger");
            parms.put("External_Transaction_Body", array);

            final Map<String, String> params = new HashMap<>();

            params.put("url", Constant.URL + "paid_service_cardpaymentcc");


            params.put("body", parms.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject object = new JSONObject(result);

                                if (object.has("message")) {
                                    sendCardDetails(object.getString("message"));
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

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //ITS USED TO SEND THE VISA MASTERCARD PAYMENT
    private void sendCardDetails(String toPopUp) {

        // Builds a hidden HTML form with the card fields passed through Utils.encryptText under
        // the provider key and a signature over amount, message, currency and timestamp, then
        // loads it into the web view, where its script clicks submit on load. The form's
        // return_url points under Constant.URL, and onPageFinished hands that page to
        // cardPaymentCallBack.
        try {

            final ProgressDialog pdialog = new ProgressDialog(getActivity(), 0);
            final String signatureKey = key;
            // The charged amount includes the fee: a price of 100 with a fee of 2.0 sends 102.0.
            double sendAmount = price + transaction_fee;

            // The message is "<app id>-...-<external payment id>"
            String app_id2 = toPopUp.substring(0, toPopUp.indexOf("-"));
            // "A1-B-77" gives app_id2 "A1" and order_id2 "77"; the whole message is still sent as
            // order_id.
            String order_id2 = toPopUp.substring(toPopUp.lastIndexOf("-") + 1, toPopUp.length());
            // cardPaymentCallBack parses this as an integer for External_Payment_Identifier.
            externalPaymentID = order_id2; //To be used in callback
            String desc2 = "InfoView Payment";
            String c2 = "GHS";
            String tz2 = Utils.getCurrentTimeAndDate3();

            // Joined with no separators: the amount text, the full message, the currency code and
            // the timestamp, in that order.
            String parmsImp = "" + sendAmount + toPopUp + c2 + tz2;

            String signature2 = Utils.encryptText(parmsImp, signatureKey);

            String cardnumber = edtCardNum.getText().toString().trim();
            String cardmonth = edtMonth.getText().toString().trim();
            String cardyear = edtYear.getText().toString().trim();
            String cvv = edtCVV.getText().toString();
            String cardNumberEncrypt = Utils.encryptText(cardnumber, signatureKey);
            String cardmonthEncrypt = Utils.encryptText(cardmonth, signatureKey);
            String cardyearEncrypt = Utils.encryptText(cardyear, signatureKey);
            String cvvEncrypt = Utils.encryptText(cvv, signatureKey);

            resquestObj = new JSONObject();

            resquestObj.put("signature", signature2);
            resquestObj.put("cardnumber", cardNumberEncrypt);
            resquestObj.put("cardmonth", cardmonthEncrypt);
            resquestObj.put("cardyear", cardyearEncrypt);
            resquestObj.put("cvv", cvvEncrypt);
            resquestObj.put("app_id", app_id2);
            resquestObj.put("currency", "GHS");
            resquestObj.put("amount", sendAmount);
            resquestObj.put("mobile", edtCardPhoneNumber.getText().toString());
            resquestObj.put("order_desc", desc2);
            resquestObj.put("order_id", toPopUp);
            resquestObj.put("TimeStamp", tz2);

            // Hides the form and message areas so only the web view shows while the provider page
            // loads.
            relmain.setVisibility(View.GONE);
            llmsg.setVisibility(View.GONE);
            llMain.setVisibility(View.GONE);
            webSite.setVisibility(View.VISIBLE);
            // The form's script must run to submit it.
            webSite.getSettings().setJavaScriptEnabled(true);
            //JS is currently required to submit our form

            webSite.setWebViewClient(new WebViewClient() {
                // Loads every link in the same web view, so the return page is also seen by
                // onPageFinished.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    pdialog.setMessage("Processing...");
                    pdialog.setCanceledOnTouchOutside(false);
                    pdialog.setCancelable(false);
                    pdialog.show();

                }


                @Override
                public void onPageFinished(WebView view, String url) {

                    // A finished page whose address contains Constant.URL is the return page: the
                    // web view is swapped for the message area where the result is written.
                    pdialog.hide();
                    if (webSite.getUrl().contains(Constant.URL)) {
                        relmain.setVisibility(View.GONE);
                        webSite.setVisibility(View.GONE);
                        llmsg.setVisibility(View.VISIBLE);
                        if (isFirstCall) {
                            cardPaymentCallBack(webSite.getUrl());
                        }
                    }
                }

            });

            String html = "<!DOCTYPE html>\n" +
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
                    "        <input id=\"app_id\" name=\"app_id\" type=\"text\" placeholder=\"App ID\" value = \"" + TextUtils.htmlEncode(app_id2) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Currency </label>\n" +
                    "        <input id=\"currency\" name=\"currency\" type=\"text\" placeholder=\"Currency\" value = \"" + "GHS" + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Amount </label>\n" +
                    "        <input id=\"amount\" name=\"amount\" type=\"text\" placeholder=\"Amount\" value = \"" + sendAmount + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <!--label>name </label>\n" +
                    "        <input id=\"name\" name=\"name\" type=\"text\" placeholder=\"name\" value = \"" + "" + "\">\n" +
                    "        <br-->\n" +
                    "\n" +
                    "        <!--label>email </label>\n" +
                    "        <input id=\"email\" name=\"email\" type=\"text\" placeholder=\"email\" value = \"" + "" + "\">\n" +
                    "        <br-->\n" +
                    "\n" +
                    "        <label>mobile </label>\n" +
                    "        <input id=\"mobile\" name=\"mobile\" type=\"text\" placeholder=\"mobile\" value = \"" + TextUtils.htmlEncode(edtCardPhoneNumber.getText().toString()) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>order id </label>\n" +
                    "        <input id=\"order_id\" name=\"order_id\" type=\"text\" placeholder=\"order id\" value = \"" + TextUtils.htmlEncode(toPopUp) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>order desc </label>\n" +
                    "        <input id=\"order_desc\" name=\"order_desc\" type=\"text\" placeholder=\"order desc\" value = \"" + desc2 + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>return url </label>\n" +
                    "        <input id=\"\" type=\"text\" name=\"return_url\" placeholder=\"return url\" value = \"" + Constant.URL + "interpay" + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card Number </label>\n" +
                    "        <input id=\"cardnumber\" name=\"cardnumber\" type=\"text\" placeholder=\"Card Number\" value = \"" + TextUtils.htmlEncode(cardNumberEncrypt.trim()) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card Expiry Month </label>\n" +
                    "        <input id=\"cardmonth\" name=\"cardmonth\" type=\"text\" placeholder=\"Card Expiry Month\" value = \"" + TextUtils.htmlEncode(cardmonthEncrypt.trim()) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card Expiry Year </label>\n" +
                    "        <input id=\"cardyear\" name=\"cardyear\" type=\"text\" placeholder=\"Card Expiry Year\" value = \"" + TextUtils.htmlEncode(cardyearEncrypt.trim()) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card CVV </label>\n" +
                    "        <input id=\"cvv\" name=\"cvv\" type=\"text\" placeholder=\"Card CVV\" value = \"" + TextUtils.htmlEncode(cvvEncrypt.trim()) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Signature </label>\n" +
                    "        <input id=\"signature\" name=\"signature\" type=\"text\" placeholder=\"Signature\" value = \"" + TextUtils.htmlEncode(signature2.trim()) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>TimeStamp </label>\n" +
                    "        <input id=\"TimeStamp\" name=\"TimeStamp\" type=\"text\" placeholder=\"TimeStamp\" value = \"" + tz2 + "\">\n" +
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

            // Base64 text is passed to loadData with the "base64" encoding, so characters in the
            // HTML need no further escaping for the data load.
            String base64 = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);

            webSite.loadData(base64, "text/html", "base64");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //Call back For Visa MasterCard Payment
    private void cardPaymentCallBack(String url) {
        // Reads the status, reference, order and signature from the return URL's query, PUTs them
        // with the logged request to paid_services_cardpaymentcc and, after that succeeds, POSTs
        // them with payer details to interpay_callback. The status message and reference land in
        // the message area, or the reply text on failure.
        try {
            final Uri uri = Uri.parse(url);
            // Cleared before anything else so a second page load with the same return address is
            // not reported again.
            isFirstCall = false;
            HashMap<String, String> responseMap = new HashMap<>();
            //Absorb Values
            responseMap.put("status_code", uri.getQueryParameter("status_code"));
            responseMap.put("status_message", uri.getQueryParameter("status_message"));
            responseMap.put("trans_ref_no", uri.getQueryParameter("trans_ref_no"));
            responseMap.put("order_id", uri.getQueryParameter("order_id"));
            responseMap.put("signature", uri.getQueryParameter("signature"));

            JSONObject cardPayMain = new JSONObject();

            // Uses the identifier cut from the provider's message in sendCardDetails, not the
            // order_id from the URL.
            cardPayMain.put("External_Payment_Identifier", Integer.valueOf(externalPaymentID));
            cardPayMain.put("External_Payment_Status", uri.getQueryParameter("status_message"));
            cardPayMain.put("External_Payment_Status_Code", uri.getQueryParameter("status_code"));
            // The request is logged through Utils.withoutCardData, and the response as the map's
            // text form.
            cardPayMain.put("Request_Response_Message_Content", "Request: " + Utils.withoutCardData(resquestObj).toString() + " Response: " + responseMap.toString());
            cardPayMain.put("MTN_Invoice_Identifier_Received", uri.getQueryParameter("trans_ref_no"));

            HashMap<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "paid_services_cardpaymentcc");
            params.put("body", cardPayMain.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, "Processing...",
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject object = new JSONObject();
                                object.put("status_code", String.valueOf(uri.getQueryParameter("status_code")));
                                object.put("status_message", uri.getQueryParameter("status_message"));
                                object.put("trans_ref_no", uri.getQueryParameter("trans_ref_no"));
                                object.put("order_id", uri.getQueryParameter("order_id"));
                                object.put("signature", uri.getQueryParameter("signature"));
                                object.put("name", edtCardName.getText().toString());
                                object.put("mobile", edtCardPhoneNumber.getText().toString());
                                // The school's email goes out as the payer email.
                                object.put("email", pref.getSchoolEmail());
                                HashMap<String, String> params = new HashMap<>();
                                params.put("url", Constant.URL + "interpay_callback");
                                params.put("body", object.toString());
                                new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, "Processing...",
                                        new ParseController.AsyncTaskCompleteListener() {
                                            @Override
                                            public void onSuccess(String result) {


                                                try {


                                                    tvSucess.setText(uri.getQueryParameter("status_message"));
                                                    tvRefNum.setText("Reference Number: " + externalPaymentID);
                                                } catch (Exception e) {
                                                    tvSucess.setText(result);
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onFailed(String result) {
                                                tvSucess.setText(result);
                                            }
                                        });
                            } catch (Exception e) {
                                tvSucess.setText(result);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(String result) {
                            tvSucess.setText(result);
                        }
                    });

            // Set even before the replies arrive, so Okay can leave while the result is still
            // pending.
            btnOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close the payment screen and go back to the bill list
                    getActivity().getSupportFragmentManager().popBackStack();
                    final PayBillUIFragment payBillFragment = PayBillUIFragment.newInstance(null);
                    //For Commit the Transactions
                    mCommitCallback.onFragmentCommit(payBillFragment, true);
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only a positive External_Payment_Id shows the approval steps. A non-positive one (a declined
     * request) is shown as a message; a missing one shows nothing. Both stay on this screen.
     */
    private void displayMTN(JSONObject obj) {
        // Only the approval-steps path leaves this screen: it pops the fragment and commits a
        // fresh PayBillUIFragment through mCommitCallback.
        try {


            if (obj.has("External_Payment_Id")) {
                if (Integer.valueOf(obj.getString("External_Payment_Id")) > 0) {
                    Utils.showToast(getActivity(), getString(R.string.payment_intiated));

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Mobile Money Steps");
                    builder.setMessage("Payer should follow these steps to approve the payment: " +
                            "\n1. Dial *170# " +
                            "\n2. Choose Option: 7) Wallet " +
                            "\n3. Choose Option: 3) My Approvals " +
                            "\n4. Enter your MOMO Pin to retrieve your pending approval list " +
                            "\n5. Choose a pending transaction with amount for the bundle selected " +
                            "\n6. Choose Option 1 to approve");

                    builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    //Show dialog
                    dialog.show();

                    // The steps dialog is shown first and then the screen is replaced.
                    getActivity().getSupportFragmentManager().popBackStack();

                    final PayBillUIFragment payBillFragment = PayBillUIFragment.newInstance(null);
                    //For Commit the Transactions
                    mCommitCallback.onFragmentCommit(payBillFragment, true);
                } else displayErrorAlert(obj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same test as displayMTN: a positive External_Payment_Id shows the reply as success and opens
     * a fresh bill list, a non-positive one shows it as an error, and a reply without the id shows
     * it as a message on this screen.
     */
    private void displayOtherNetworks(JSONObject obj) {

        try {
            if (obj.has("External_Payment_Id")) {
                if (Integer.valueOf(obj.getString("External_Payment_Id")) > 0) {
                    displaySuccessAlert(obj.toString());
                    getActivity().getSupportFragmentManager().popBackStack();
                    final PayBillUIFragment payBillFragment = PayBillUIFragment.newInstance(null);
                    //For Commit the Transactions
                    mCommitCallback.onFragmentCommit(payBillFragment, true);
                } else {
                    displayErrorAlert(obj.toString());
                }
            } else {
                displayMessage(obj.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the student's payment history for the one day currentDate and shows the record with
     * the highest General_Ledger_Identifier in PaymentHistoryDialogFragment. An empty list, a
     * parse error or a failed request closes this screen instead.
     */
    private void viewReceipt(String currentDate) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("url",
                    Constant.URL + "transaction/payment_history?school_id=" + pref.getSchoolId() + "&student_id="
                            + studentId + "&date_from=" + currentDate + "&date_to=" + currentDate);

            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String result) {

                            try {
                                JSONObject mainObject = new JSONObject(result);
                                JSONArray jArray = mainObject.getJSONArray("Students");
                                if (jArray.length() > 0) {
                                    int latest_multi_invoice = 0;
                                    HashMap<String, String> map = new HashMap<>();
                                    try {
                                        // The first record seeds the running maximum; an
                                        // unreadable identifier there closes the screen.
                                        latest_multi_invoice = Integer
                                                .valueOf(jArray.getJSONObject(0).getString("General_Ledger_Identifier"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        getActivity().getSupportFragmentManager().popBackStack();
                                        return;
                                    }

                                    // Keep the record with the highest ledger identifier
                                    for (int i = 0; i < jArray.length(); i++) {
                                        // The >= test admits the first record and lets a later
                                        // record with an equal identifier overwrite it:
                                        // identifiers 5, 9, 7 leave the fields of 9.
                                        JSONObject details = jArray.getJSONObject(i);
                                        if (Integer.valueOf(details.getString("General_Ledger_Identifier"))
                                                .intValue() >= latest_multi_invoice) {
                                            latest_multi_invoice = Integer
                                                    .valueOf(details.getString("General_Ledger_Identifier"));


                                        } else {
                                            continue;
                                        }

                                        map.put("General_Ledger_Identifier", details.getString("General_Ledger_Identifier"));
                                        map.put("Name", details.getString("Name"));
                                        map.put("Amount", details.getString("Amount"));
                                        map.put("Original_Amount", details.getString("Original_Amount"));
                                        map.put("Created_Datetime", details.getString("Created_Datetime"));
                                        map.put("Due_Date", details.getString("Due_Date"));
                                        map.put("Bill_Status", details.getString("Bill_Status"));
                                        map.put("Payment_Mode", details.getString("Payment_Mode"));
                                        map.put("Cheque_Number", details.getString("Cheque_Number"));
                                        map.put("Bank_Account_Name", details.getString("Bank_Account_Name"));
                                        map.put("Related_Transaction_To", details.getString("Related_Transaction_To"));
                                        map.put("Transaction_Type", details.getString("Transaction_Type"));
                                        map.put("Transaction_Description", details.getString("Transaction_Description"));
                                        map.put("Payer_Payee", details.getString("Payer_Payee"));
                                        map.put("Student_Identifier", details.getString("Student_Identifier"));
                                        map.put("Currency_Identifier", details.getString("Currency_Identifier"));
                                        map.put("Currency_Short_Symbol", details.getString("Currency_Short_Symbol"));
                                        map.put("Classroom_Name", details.getString("Classroom_Name"));
                                        // The receipt address and creator go through getText, the
                                        // other fields are copied as returned.
                                        map.put("Bill_Payment_Receipt_S3_URL", getText(details.getString("Bill_Payment_Receipt_S3_URL")));
                                        map.put("Created_By", getText(details.getString("Created_By")));
                                        Log.w("Updated Datetime", Utils.getDateForAPP(details.getString("Updated_Datetime")));
                                        Log.w("Current Date", Utils.getCurrentDateUI());

                                    }

                                    if (map.size() > 0) {
                                        Log.w("map", map.toString());
                                        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                                        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
                                        if (prev != null)
                                            ft.remove(prev);
                                        ft.addToBackStack(null);
                                        // The map is handed over through the static
                                        // PaymentHistoryDialogFragment.hashMap; request code 12
                                        // brings control back to onActivityResult, which closes
                                        // this screen.
                                        PaymentHistoryDialogFragment.hashMap = map;
                                        DialogFragment familyFragment = PaymentHistoryDialogFragment.newInstance();
                                        familyFragment.setTargetFragment(PayBillViaUIFragment.this, 12);
                                        familyFragment.show(ft, "dialog1");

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
                        public void onFailed(String result) {
                            displayMessage(result);
                            getActivity().getSupportFragmentManager().popBackStack();

                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the three picker results: 1 sets the student, clears the total and reloads bills; 12
     * closes this screen after the receipt; 110 stores the chosen invoice items and resumes the
     * advance for selectedMap and finalI.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // The header is rewritten with "Bills for" and the picked name; the static studentId
            // changes too, so later requests use the new student.
            tvName.setText("Bills for " + (data.getStringExtra("studentname")));
            studentId = data.getIntExtra("studentid", 0);
            etAmount.setText("");
            callWebService();
        } else if (requestCode == 12) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (requestCode == 110) {
            //returning to continue payment
            listOfAdvanceInvoice.clear();
            // The list is replaced by the picker's result, which submitAdvancePayment uses to
            // split the advance into items.
            listOfAdvanceInvoice = (ArrayList<HashMap<String, String>>) data.getSerializableExtra("invoiceIDs");
            processAdvance(selectedMap, finalI);
        }
    }

    /**
     * Records the excess of one overpaid bill as a paid "Advance Payment" bill through
     * transaction/student_selective_billing, booked in the bill's currency. Only the reply for the
     * last overpayment ends the flow, with a receipt after seven seconds or a success alert and a
     * fresh bill list.
     */
    private void submitAdvancePayment(int i) {
        try {
            JSONObject object = new JSONObject();
            JSONArray arrayItems = new JSONArray();

            double enterAmount = Double.valueOf(advancePayments.get(i).get("Pay_Amount"));
            double billAmount = Double.valueOf(advancePayments.get(i).get("Amount"));
            // The excess is converted from the account currency into the bill's: 120 typed on an
            // Amount of 100 converts 20.
            String advance = schoolCurrency.convertAmountByCurrency(String.valueOf(enterAmount - billAmount), String.valueOf(currency), advancePayments.get(i).get("Currency_Identifier"));

            object.put("Send_Notification", 0);
            // The converted excess is both the bill total and, when no items were picked, the
            // single item's amount.
            object.put("Amount", Double.parseDouble(convertNullToZerp(advance)));
            object.put("GL_Account_Type_Identifier", Integer.valueOf(convertNullToZerp(advancePayments.get(i).get("GL_Account_Type_Identifier"))));
            object.put("Classroom_Identifier", classId);
            object.put("Debit_Credit_Type", "Credit");
            object.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create Advance Payment"));
            object.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
            object.put("Trasaction_Type", "Student Bill Payment");
            object.put("Payment_Mode", spnModeOfPayment.getText().toString().trim());
            object.put("Bill_Status", "Paid");
            object.put("Show_Bill_On_Invoice", 0);
            object.put("Payer_Payee", strPaidBy);
            object.put("User_Identifier", pref.getUserId());
            object.put("Created_By", pref.getName());
            object.put("Updated_By", pref.getName());
            object.put("Created_Datetime", Utils.sendDateToApi(strDateofPayment));
            object.put("Due_Date", Utils.sendDateToApi(strDateofPayment));
            object.put("School_Bank_Account_Identifier",
                    listOfBankAccount.get(bankAccountIndex).get("School_Bank_Account_Identifier"));

            object.put("Currency_Identifier", Integer.parseInt(advancePayments.get(i).get("Currency_Identifier")));

            String item = "";
            String itemID = "0";
            try {
                // The item identifier comes from the cached billable items, matched by the name
                // "Advance Payment" in any case; without a match itemID stays "0" and the item
                // name empty.
                JSONArray jsonArray = new JSONArray(pref.getbillabeItemsCache());
                if (jsonArray.length() > 0) {

                    for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                        JSONObject mainObject = jsonArray.getJSONObject(i1);
                        item = "";
                        if (mainObject.getString("School_Invoice_Item_Name").equalsIgnoreCase("Advance Payment")) {
                            item = mainObject.getString("School_Invoice_Item_Name");
                            itemID = mainObject.getString("School_Invoice_Item_Identifier");
                            break;
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Without chosen invoices the whole advance is one item; otherwise each chosen entry
            // adds its own item with its amount, invoiceName and invoiceID under the same item
            // identifier.
            if (listOfAdvanceInvoice.size() == 0) {
                JSONObject object2 = new JSONObject();
                object2.put("School_Invoice_Item_Identifier", Integer.parseInt(itemID));
                object2.put("GL_Item_Name", item);
                object2.put("Currency_Identifier", advancePayments.get(i).get("Currency_Identifier"));
                object2.put("GL_Item_Amount", Double.parseDouble(convertNullToZerp(advance)));
                object2.put("GL_Item_Description", strComment);

                arrayItems.put(object2);
            } else {
                for (HashMap<String, String> details : listOfAdvanceInvoice) {
                    JSONObject object2 = new JSONObject();
                    object2.put("School_Invoice_Item_Identifier", Integer.parseInt(itemID));
                    object2.put("GL_Item_Name", item);
                    object2.put("Currency_Identifier", advancePayments.get(i).get("Currency_Identifier"));
                    object2.put("GL_Item_Amount", Double.parseDouble(details.get("amount")));
                    object2.put("GL_Item_Description", "Advance Payment for " + details.get("invoiceName"));
                    object2.put("Advance_Payment_Invoice_Item_Identifier", details.get("invoiceID"));
                    arrayItems.put(object2);
                }
            }


            JSONArray array = new JSONArray();
            // The billing endpoint takes a list of students; here it holds only this one.
            array.put(studentId);
            object.put("Student_Identifiers", array);
            object.put("Transaction_Scope", "Classroom");
            object.put("Transaction_Description", strComment);
            object.put("Cheque_Number", etChequeNumber.getText().toString());
            object.put("Payer_Mobile_Phone_Number", strMobile);
            object.put("items", arrayItems);
            // Kept so the receipt lookup queries the same day the advance was recorded for.
            final String strDate = object.getString("Created_Datetime");

            Map<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "transaction/student_selective_billing");
            params.put("body", object.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true,
                    getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jresponse = new JSONObject(result);
                        if (jresponse.getString("status").equalsIgnoreCase("ok")) {
                            // i is this advance's position, so only the last one's reply leaves
                            // the screen or opens the receipt.
                            if (i == advancePayments.size() - 1) {
                                if (chkViewReceipt.isChecked()) {
                                    final ProgressDialog pdialog = new ProgressDialog(getActivity());
                                    pdialog.setMessage(getString(R.string.loading));
                                    pdialog.show();

                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            pdialog.dismiss();
                                            viewReceipt(strDate);
                                        }
                                    }, 7000);
                                } else {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    Utils.showAlert(getActivity(), "Success", "Successfully sent");
                                    PayBillUIFragment payBillFragment = PayBillUIFragment.newInstance(null);
                                    mCommitCallback.onFragmentCommit(payBillFragment, true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An unreadable reply is shown as it came back; a parsed reply whose
                        // status is not "ok" shows nothing.
                        Utils.showAlert(getActivity(), "Note", result);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Set by getAccountType to the first default revenue account type; -1 until that reply
     * arrives.
     */
    private int glAccountIdentifier = -1;
    /**
     * bankAccountIndex is -1 until an account is picked or preselected and indexes
     * listOfBankAccount and the dropdown labels alike. mobileNoIndex indexes the country lists.
     */
    private int mobileNoIndex = -1, bankAccountIndex = -1;
    private final ArrayList<HashMap<String, String>> listOfServiceProvider = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> listOfBankAccount = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfAdvanceInvoice = new ArrayList<>();

    /**
     * Builds listOfBankAccount from the cached bank account JSON and fills the account dropdown
     * with one label per account. The first account whose label contains "cash" and which has a
     * currency is preselected, so bills can be converted without a pick.
     */
    private void getBankAccounts() {
        listOfBankAccount.clear();
        try {
            String result = pref.getBankAccountCache();
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject details = jsonArray.getJSONObject(i);

                map.put("School_Bank_Account_Identifier", details.getString("School_Bank_Account_Identifier"));
                map.put("Bank_Account_Name", details.getString("Bank_Account_Name"));
                map.put("Mobile_Money_Number", details.getString("Mobile_Money_Number"));
                map.put("Bank_Name", details.getString("Bank_Name"));
                map.put("Currency_Identifier", details.getString("Currency_Identifier"));
                // Only currencies the school lists get a symbol; for others Currency_Short_Symbol
                // stays unset and calExchangeRateAmt passes that through getText.
                if (listCurrencyID.contains(details.getString("Currency_Identifier"))) {
                    int pos = listCurrencyID.indexOf(details.getString("Currency_Identifier"));
                    map.put("Currency_Short_Symbol", listCurrencySym.get(pos));

                }
                listOfBankAccount.add(map);
            }
            if (listOfBankAccount.size() > 0) {
                final List<String> mArrayEntity = new ArrayList<>();
                for (HashMap<String, String> mapAccount : listOfBankAccount) {
                    // The list has one display name per account, in the same order, so position i
                    // here is position i in listOfBankAccount. An account without a name shows its
                    // bank name instead, and a repeated name gets the account identifier.
                    mArrayEntity.add(accountLabel(mArrayEntity, mapAccount));

                }

                // Lookups after a pick use this copy of the labels.
                final List<String> mArrayEntityTemp = new ArrayList<>(mArrayEntity);
                //CHECK CASH
                for (int i = 0; i < mArrayEntity.size(); i++) {
                    // Labels are compared in lower case, so "Cash", "CASH" and "Petty cash" all
                    // qualify; accounts without a currency are skipped.
                    String strname = mArrayEntity.get(i);
                    if (strname.toLowerCase().contains("cash") && getText(listOfBankAccount.get(i).get("Currency_Identifier")).trim().length() > 0) {
                        spnBankAccount.setText(mArrayEntity.get(i));
                        bankAccountIndex = i;
                        break;
                    }
                }

                setDropdownFilter(spnBankAccount, imgAccount, mArrayEntity);
                spnBankAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position2, long id) {
                        // Maps the picked text back to a position; names are unique. Re-running
                        // setData converts the bills into the new account's currency.
                        bankAccountIndex = mArrayEntityTemp.indexOf(spnBankAccount.getText().toString());
                        // Typed amounts are reset because they were entered in the old account's
                        // currency.
                        for (HashMap<String, String> bill : listofBills) {
                            bill.put("Pay_Amount", "0.00");
                        }
                        etAmount.setText("");
                        setData(listofBills);
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies of the school's currency lists taken when the fragment is constructed; more than one
     * identifier switches the screen to showing converted amounts and rates.
     */
    private final List<String> listCurrencySym = new ArrayList<>(SchoolCurrency.listShortCurrency);
    private final List<String> listCurrencyID = new ArrayList<>(SchoolCurrency.listCurrencyID);

    /**
     * Loads the school's revenue account types in reply order and keeps the first with
     * Revenue_Expense "Revenue" and Default_Revenue_Account_Indicator "1" in glAccountIdentifier.
     * A detached fragment ignores the reply, and a failure only shows a toast.
     */
    private void getAccountType() {
        Map<String, String> params = new HashMap<>();
        params.put("url",
                Constant.URL + "school/account_types?school_id=" + pref.getSchoolId() + "&account_name=revenue");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                if (isAdded()) {
                    try {
                        JSONArray mainArray = new JSONArray(result);
                        if (mainArray.length() > 0) {
                            for (int i = 0; i < mainArray.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject jsonObject = mainArray.getJSONObject(i);
                                map.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
                                map.put("GL_Account_Type_Parent_Identifier", jsonObject.getString("GL_Account_Type_Parent_Identifier"));
                                map.put("GL_Account_Name", jsonObject.getString("GL_Account_Name"));
                                map.put("Revenue_Expense", jsonObject.getString("Revenue_Expense"));
                                map.put("Default_Revenue_Account_Indicator", jsonObject.getString("Default_Revenue_Account_Indicator"));
                                listOfAccountType.add(map);
                            }
                            if (listOfAccountType.size() > 0) {
                                for (int i = 0; i < listOfAccountType.size(); i++) {
                                    HashMap<String, String> mapTemp = listOfAccountType.get(i);
                                    // Both tests ignore case, so "revenue" and "Revenue" both
                                    // qualify; without any match glAccountIdentifier stays -1.
                                    if (mapTemp.get("Revenue_Expense").equalsIgnoreCase("Revenue")
                                            && mapTemp.get("Default_Revenue_Account_Indicator").equalsIgnoreCase("1")) {
                                        glAccountIdentifier = Integer.valueOf(mapTemp.get("GL_Account_Type_Identifier"));
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailed(String result) {
                Utils.showToast(getActivity(), result);
            }

        });
    }

}
