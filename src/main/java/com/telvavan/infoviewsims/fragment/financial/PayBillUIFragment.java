/*
 * Records payments against a student's unpaid bills, sending each one to the server as a plain
 * ledger entry, a card payment or a mobile money payment. On creation it loads the active online
 * payment providers and the revenue account types from the server, and reads the bank accounts
 * from a cached preference. When it has a student, from its arguments or from the search dialog,
 * it fetches that student's bills and draws one editable row per unpaid bill, converted into the
 * selected account's currency. On submit it validates the form and splits the bills into normal
 * payments (at most the bill) and advance payments (more than the bill). It posts each payment
 * through callApi. Advance payments first pay the bill, then, after a delay, post the excess as a
 * separate billing. Shared fields such as selectedMap, sendAmount, isOverPayment, isCalling,
 * objMain and currency carry state between these asynchronous steps, so each must be set before
 * callApi runs.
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
import android.widget.TextView;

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
 * Keeps all form and flow state in instance fields. listofBills is the single source for each
 * bill's entered Pay_Amount: the row views read it and write it by their position tag, and submit,
 * the total labels and the remaining-balance text all sum it again.
 */
public class PayBillUIFragment extends BaseFragment {
    View view;
    private ScrollView llMain;
    private TextView tvPayInfo, tvName, tvSucess, tvRefNum, tvRemainingBalance;
    private Button btnOkay;
    private ImageView imgSign, imgPaymentType, imgAccount, imgPaymentMode,
            imgMobileNo, imgViewGDOB;
    /**
     * Static, so its value is shared by every instance and outlives a fresh screen. It is set from
     * the "class" argument or from the student search result, and submitAdvancePayment sends it as
     * Classroom_Identifier.
     */
    public static String classId;
    /**
     * totalAmount is the sum of the unpaid bills' original amounts as a string. strSymbol is the
     * bills' shared currency symbol, or empty when they differ. visaMasterCard holds the picked
     * card provider's name once " - ONLINE" is removed. key is that provider's portal user name,
     * used as the encryption key in sendCardDetails. An empty fromUI makes the success paths
     * commit a fresh instance.
     */
    private String name = "", totalAmount = "0", totalFormattedAmount = "", currentAmount = "0", currentFormattedAmount, strDateofPayment,
            strAmount, strPaidBy, strComment, strMobile, externalPaymentID, strSymbol = "", fromUI = "", visaMasterCard = "", key = "", type;
    private EditText etDateofPayment, etAmount, etChequeNumber, etPaidBy,
            etComment, etMobileNo, edtMMNumber, edtMMPayer, edtVoucherCode, edtCardName, edtCardPhoneNumber, edtCardNum, edtMonth, edtYear, edtCVV;
    private AutoCompleteTextView spnModeOfPayment, spnMobileNo, spnBankAccount;
    private String[] strPaymentType, strPaymentMode, strBankAccount;
    /**
     * A studentId of 0 means no student is chosen, and onClickSubmit rejects it.
     * glAccountIdentifier is set by getAccountType from the first default revenue account.
     */
    private int studentId = 0, invoiceItemId, typeIndex,
            glAccountIdentifier = 0;
    private LinearLayout layoutForItems, llMM, llmode, llcard;
    private RelativeLayout llmsg, relmain;
    private JSONObject objMain, resquestObj;
    /**
     * finallist only points at whatever list setData last drew. Both callers pass listofBills, so
     * the two refer to the same list after a redraw.
     */
    private List<HashMap<String, String>> listofBills = new ArrayList<>(),
            finallist = new ArrayList<>();
    /**
     * Rebuilt on each submit. The button handler clears it, and onClickSubmit fills it with the
     * bills whose Pay_Amount is positive and no more than their converted Amount.
     */
    private List<HashMap<String, String>> normalPayments = new ArrayList<>();
    /**
     * Bills whose Pay_Amount exceeds their converted Amount. callApi, advanceQuestion and
     * submitAdvancePayment all index into this list, so its order must stay fixed until the flow
     * ends.
     */
    private List<HashMap<String, String>> advancePayments = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfAccountType = new ArrayList<>();
    /**
     * Two decimals with grouping: 1234.5 formats as "1,234.50" and 0 as "0.00". The same instance
     * feeds both the labels and the card Payment_Amount.
     */
    private DecimalFormat formatter = new DecimalFormat("###,###,###,##0.00");
    private CheckBox chkSendNotification, chkViewReceipt;
    private HashMap<String, String> selectedMap = null;
    /**
     * These mirror the checkboxes, because the click handlers set the checked state themselves
     * rather than relying on the automatic toggle.
     */
    private boolean isCheck1 = false, isCheck2 = false;
    private ProgressBar progressBar;
    /**
     * price is the amount for the current external payment. callApi sets it from sendAmount, and
     * cardProcessing sets it again from etAmount. transaction_fee is computed in cardProcessing
     * and added to price in sendCardDetails.
     */
    private double price, partialAmount = 0.00, transaction_fee = 0.0;
    /**
     * tExAmount is the total of all rows' amounts converted into the account currency, and setData
     * rebuilds it on every redraw. setRemAmount compares the entered total against it.
     */
    double tAmount, currAmount, sendAmount, tExAmount;
    /**
     * isCalling stops callApi from sending twice for one prepared payload, and the success and
     * failure callbacks clear it. isFirstCall lets the card return page trigger
     * cardPaymentCallBack only once. isOverPayment marks a callApi run as the bill part of an
     * advance payment.
     */
    private boolean isCalling = false, isFirstCall = true, isOverPayment = false;
    private View paymentView;
    private WebView webSite;
    /**
     * mobileNoIndex -1 means no country is picked, so no code is prefixed. bankAccountIndex -1
     * means no account is chosen. currency is the chosen account's currency id, set in
     * onClickSubmit. index is the page position in the voucher help images.
     */
    private int mobileNoIndex = -1, bankAccountIndex = -1, currency = 0, advanceManualIndex = 0, index = 0;
    private ArrayList<HashMap<String, String>> listOfServiceProvider = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfBankAccount = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfAdvanceInvoice = new ArrayList<>();
    /**
     * These two lists are parallel: the same index pairs a currency id with its short symbol. When
     * there are more than one entry, the screen switches to per-row conversion text and
     * setRemAmount.
     */
    private List<String> listCurrencySym = new ArrayList<>(SchoolCurrency.listShortCurrency);
    private List<String> listCurrencyID = new ArrayList<>(SchoolCurrency.listCurrencyID);
    private SchoolCurrency schoolCurrency;
    private UserPreference pref;
    private String generalLedgerIdentifier, exCurr;

    /**
     * Reads the bundle keys "name", "class", "student" and "fromUI" in onCreateView. Passing null
     * gives a blank screen with no student, which is how every success path starts over.
     */
    public static PayBillUIFragment newInstance(Bundle bundle) {
        PayBillUIFragment f = new PayBillUIFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * initUI runs before any loader because their callbacks write into the views it finds.
     * getBankAccounts runs synchronously from the cache, so a default account may already be set
     * when callWebService's response arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.paybillui, container, false);
        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();

        initUI(view);

        getServiceProvider();

        getBankAccounts();

        getAccountType();

        Bundle bundle = getArguments();
        if (bundle != null) {
            name = bundle.getString("name");
            classId = bundle.getString("class");
            // "student" must be a numeric string, since Integer.parseInt throws on anything else,
            // null included. A screen with arguments loads that student's bills at once.
            studentId = Integer.parseInt(bundle.getString("student"));
            fromUI = bundle.getString("fromUI");
            callWebService();
            Log.e("studentidentifier", "" + studentId);
        }
        return view;
    }

    /**
     * Looks up every view, fills the static dropdowns and attaches the listeners. setPaymentView
     * is called partway through because the mode listener reads llcard, llMM and edtVoucherCode,
     * which it sets.
     */
    private void initUI(View view) {
        llMain = view.findViewById(R.id.llmain);
        llmode = view.findViewById(R.id.llmode);
        llmsg = view.findViewById(R.id.llmsg);
        // The online payment sub-form is inflated into llmode. Its visibility, together with that
        // of llcard or llMM inside it, is what onClickSubmit and callApi use to pick the card,
        // mobile money or plain ledger path.
        paymentView = LayoutInflater.from(getActivity()).inflate(R.layout.payexternalpopup, llmode, false);
        llmode.addView(paymentView);

        view.findViewById(R.id.btnfindstudent).setOnClickListener(btnClickListener);

        spnBankAccount = view.findViewById(R.id.spbankaccount);
        spnMobileNo = view.findViewById(R.id.spnmobileno);
        spnModeOfPayment = view.findViewById(R.id.spnmodeofpayment);
        layoutForItems = view.findViewById(R.id.layoutforitems);

        progressBar = view.findViewById(R.id.pbar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.head_bottom_blue_color), PorterDuff.Mode.MULTIPLY);
        tvName = view.findViewById(R.id.tvname);
        tvPayInfo = view.findViewById(R.id.tvpayinfo);
        tvRemainingBalance = view.findViewById(R.id.tvremainbal);

        // With several school currencies, one total in a single symbol would mislead. These labels
        // start hidden, and setRemAmount later shows its own text in tvPayInfo.
        if (listCurrencyID.size() > 1) {
            tvPayInfo.setVisibility(View.INVISIBLE);
            tvRemainingBalance.setVisibility(View.INVISIBLE);
        }

        strPaymentType = getResources().getStringArray(R.array.paymenttype);

        strPaymentMode = getResources().getStringArray(R.array.selectmodeofpayment);

        strBankAccount = getResources().getStringArray(R.array.selectaccounttype);

        TextView tvSelect = view.findViewById(R.id.tvselect);
        TextView tvTitle = view.findViewById(R.id.tvglname);
        TextView tvAmount = view.findViewById(R.id.tvamount);
        TextView tvComment = view.findViewById(R.id.tvcomment);

        tvSelect.setVisibility(View.GONE);
        tvAmount.setVisibility(View.GONE);
        tvComment.setVisibility(View.GONE);

        tvTitle.setText("Unpaid Bills");
        tvSelect.setText(getString(R.string.pay));

        imgSign = view.findViewById(R.id.imgsign);

        imgPaymentType = view.findViewById(R.id.imgpaymenttype);

        imgAccount = view.findViewById(R.id.imgbankaccount);

        imgPaymentMode = view.findViewById(R.id.imgmodeofpayment);

        imgMobileNo = view.findViewById(R.id.imgmobileno);

        imgSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opendailog();
            }
        });

        setTitle(getString(R.string.paybill));

        etMobileNo = view.findViewById(R.id.etmobile);

        etDateofPayment = view.findViewById(R.id.etdateofpayment);

        etChequeNumber = view.findViewById(R.id.etcheque);

        view.findViewById(R.id.btnsubmit).setOnClickListener(btnClickListener);

        // The country names and codes are parallel arrays. The mobile dropdown shows names, and
        // callApi prefixes the code found at the same index.
        String[] countryNames = mContext.getResources().getStringArray(R.array.countrycode);
        String[] countryCodes = mContext.getResources().getStringArray(R.array.countrycodearray);
        listofCountryName = Arrays.asList(countryNames);
        listofCountryCode = Arrays.asList(countryCodes);

        // This first fills the mode dropdown with the static list only. getServiceProvider
        // replaces it with the static entries plus the online providers when its response has any
        // active ones.
        setDropdownFilter2(spnModeOfPayment, imgPaymentMode, strPaymentMode);
        setDropdownFilter(spnMobileNo, imgMobileNo, listofCountryName);

        tvPayInfo = view.findViewById(R.id.tvpayinfo);
        tvRefNum = view.findViewById(R.id.tvref);
        tvSucess = view.findViewById(R.id.tvmsg);
        relmain = view.findViewById(R.id.relmain);
        webSite = view.findViewById(R.id.webview);
        btnOkay = view.findViewById(R.id.btnokay);

        etAmount = view.findViewById(R.id.etamount);
        // The total cannot be typed. Only the row watchers in setData write it, by summing every
        // bill's Pay_Amount, and its own watcher below then updates the labels.
        etAmount.setEnabled(false);
        etPaidBy = view.findViewById(R.id.etpaidby);
        etComment = view.findViewById(R.id.etcomment);
        chkSendNotification = view.findViewById(R.id.chksendnotification);
        chkViewReceipt = view.findViewById(R.id.chkviewreceipt);

        imgViewGDOB = view.findViewById(R.id.imgdateofpayment);
        imgViewGDOB.setOnClickListener(mShowDatePicker);
        // Without the date-picker permission, the payment date is locked to today. resetUI
        // restores the same value, and the online modes also force today.
        if (!pref.getPERMISSION_PAYBILLDATEPICKER()) {
            imgViewGDOB.setEnabled(false);
            etDateofPayment.setEnabled(false);
            etDateofPayment.setText(Utils.getCurrentDateUI());
        }

        tvPayInfo.setText(R.string.payamount);

        // In single-currency mode the remaining balance is total minus entered: with totalAmount
        // 500 and an entry of 120.5, it shows 379.50. An empty entry shows the full total.
        etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String amount = etAmount.getText().toString().trim();

                if (listCurrencyID.size() > 1) {
                    setRemAmount();
                } else {
                    if (amount.length() == 0) {
                        tvRemainingBalance.setText(getString(R.string.bal_remaining) + " " + strSymbol + " " + totalFormattedAmount);
                    } else {
                        // The text is always a String.valueOf of a double from the row watcher, so
                        // it parses. The multi-currency branch ignores it and sums Pay_Amount
                        // again instead.
                        double strSentAmt = new Double(amount);
                        double intTotlaAmt = new Double(totalAmount);
                        tvPayInfo.setText(getString(R.string.payamount) + " " + strSymbol + " " + totalFormattedAmount);

                        double newamount = intTotlaAmt - strSentAmt;
                        String changedAmt = formatter.format(new Double("" + newamount));
                        tvRemainingBalance.setText(getString(R.string.bal_remaining) + " " + strSymbol + " " + changedAmt);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        spnMobileNo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Matches on the displayed name, so text that isn't in the list gives -1 and no
                // country code is prefixed to the payer mobile.
                mobileNoIndex = listofCountryName.indexOf(spnMobileNo.getText().toString());
            }
        });

        // With permission, a checked box is cleared at once, while checking it first asks for
        // confirmation and only Yes keeps it checked. Without permission it is forced off with a
        // toast. callApi reads isChecked to set Send_Notification to 1 or 0.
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
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                chkSendNotification.setChecked(true);
                                isCheck2 = true;
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                chkSendNotification.setChecked(false);
                                isCheck2 = false;
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                } else {
                    chkSendNotification.setChecked(false);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    isCheck2 = false;
                }
            }
        });

        // Toggles the receipt option only with permission. When it is checked, a successful single
        // payment or the last advance waits and then calls viewReceipt instead of resetting
        // straight away.
        chkViewReceipt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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

        setPaymentView();

        // Online entries are those that getServiceProvider appended as "<provider name> - ONLINE".
        // Choosing one slides the payment panel in. Any other entry slides it out and restores the
        // manual fields.
        spnModeOfPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (spnModeOfPayment.getText().toString().contains("ONLINE")) {
                    llmode.setVisibility(View.VISIBLE);
                    llmode.animate().translationX(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            llmode.clearAnimation();
                        }
                    });

                    // A card provider is recognised by "Card" in its label. For example, "X Card -
                    // ONLINE" stores "X Card", which cardProcessing matches against the provider
                    // names to find its id, fee and key.
                    if (spnModeOfPayment.getText().toString().contains("Card")) {
                        llcard.setVisibility(View.VISIBLE);
                        visaMasterCard = spnModeOfPayment.getText().toString().replace(" - ONLINE", "");
                        llMM.setVisibility(View.GONE);
                    } else {
                        llMM.setVisibility(View.VISIBLE);
                        llcard.setVisibility(View.GONE);
                    }

                    // Online payments are dated today and cannot be back-dated. Paid-by is hidden
                    // because the payer field's watcher in setPaymentView copies the payer name
                    // into etPaidBy.
                    etDateofPayment.setText(Utils.getCurrentDateUI());
                    etDateofPayment.setEnabled(false);
                    etPaidBy.setVisibility(View.GONE);

                    imgViewGDOB.setEnabled(false);

                    if (spnModeOfPayment.getText().toString().contains("Cheque")) {
                        etChequeNumber.setVisibility(View.VISIBLE);
                    } else {
                        etChequeNumber.setText("");
                        etChequeNumber.setVisibility(View.GONE);
                    }

                    // One provider needs a voucher code. Its field is shown and the voucher prompt
                    // is opened, while any other online mode clears the field so no stale code is
                    // sent.
                    if (spnModeOfPayment.getText().toString().toLowerCase().contains("vodafone")) {
                        edtVoucherCode.setVisibility(View.VISIBLE);
                        checkVodafoneVoucher();
                    } else {
                        edtVoucherCode.setText("");
                        edtVoucherCode.setVisibility(View.GONE);
                    }
                } else {
                    // The panel slides out and becomes GONE only when the animation ends.
                    // onClickSubmit checks for VISIBLE, so a submit during the 500 ms slide still
                    // takes the online checks.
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

                    // Picking a non-online mode re-enables the date only when the permission
                    // allows it, and clears the mobile and paid-by fields that an online mode may
                    // have filled.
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
        // The signature lives in static Constant state, so it is cleared here. That keeps a
        // signature drawn on an earlier screen out of this screen's GL_Document_Content.
        Constant.setSignature(false);
        Constant.setBitmapImage(null);
    }

    /**
     * Asks whether the user knows how to make a voucher code. Yes dials a fixed code through
     * Utils.dialPhone, and No opens the picture guide in viewVoucherCardHelp.
     */
    private void checkVodafoneVoucher() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Vodafone Cash");
        builder.setMessage("You Need A Voucher Code To Use Vodafone Cash.Do You Know How To Generate A Voucher Code?");
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Utils.dialPhone(getActivity(), "*110#");
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                viewVoucherCardHelp();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void viewVoucherCardHelp() {
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.vodafonehelpdialog);

        ImageView image = dialog.findViewById(R.id.image);
        ImageView imgNext = dialog.findViewById(R.id.imgnext);
        ImageView imgBack = dialog.findViewById(R.id.imgback);
        ImageView imgCall = dialog.findViewById(R.id.imgcall);

        // The pager position is a field shared with the button listeners, so it is reset to the
        // first image each time the guide opens.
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
                // Back stops at the first image and Next at the last (index 4 of five), re-showing
                // the current image instead of going out of range.
                if (index == 0) {
                    image.setImageResource(listImages.get(index));
                } else {
                    index--;
                    image.setImageResource(listImages.get(index));
                }
            }
        });

        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index == listImages.size() - 1) {
                    image.setImageResource(listImages.get(index));
                } else {
                    index++;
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

    /**
     * Changes the shared popup layout for use on this screen. Its own pay button and radio buttons
     * are hidden because the mode dropdown makes that choice here, and the fee labels are shown
     * while its amount labels are hidden.
     */
    private void setPaymentView() {

        paymentView.findViewById(R.id.btnpay).setVisibility(View.GONE);
        paymentView.findViewById(R.id.rbmm).setVisibility(View.GONE);
        paymentView.findViewById(R.id.rbcard).setVisibility(View.GONE);
        paymentView.findViewById(R.id.tvfee).setVisibility(View.VISIBLE);
        paymentView.findViewById(R.id.tvfee1).setVisibility(View.VISIBLE);
        paymentView.findViewById(R.id.tvamount).setVisibility(View.GONE);
        paymentView.findViewById(R.id.tvamount1).setVisibility(View.GONE);

        llcard = paymentView.findViewById(R.id.llcard);
        llMM = paymentView.findViewById(R.id.llmobilemoney);

        LinearLayout ll0, ll1;
        ll0 = paymentView.findViewById(R.id.ll0);
        ll1 = paymentView.findViewById(R.id.ll1);
        // A single params object is reused for every field. setMargins takes pixels, so each field
        // gets 10 px above and below at any screen density.
        LinearLayout.LayoutParams paramsin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsin.setMargins(0, 10, 0, 10);

        edtMMNumber = paymentView.findViewById(R.id.edtmobilemoneynum);
        edtMMPayer = paymentView.findViewById(R.id.edtpayerpayee);
        edtVoucherCode = paymentView.findViewById(R.id.edtvoucher);
        edtCardName = paymentView.findViewById(R.id.edtname);
        edtCardPhoneNumber = paymentView.findViewById(R.id.edtcardphonenum);

        edtCardNum = paymentView.findViewById(R.id.edtcard);
        edtMonth = paymentView.findViewById(R.id.edtmonth);
        edtCVV = paymentView.findViewById(R.id.edtcvv);
        edtYear = paymentView.findViewById(R.id.edtyear);

        ImageView imgCard = paymentView.findViewById(R.id.imgcard);
        imgCard.setImageBitmap(null);

        edtMMPayer.setLayoutParams(paramsin);
        edtMMNumber.setLayoutParams(paramsin);
        edtVoucherCode.setLayoutParams(paramsin);
        edtCardName.setLayoutParams(paramsin);
        edtCardPhoneNumber.setLayoutParams(paramsin);

        ll0.setLayoutParams(paramsin);
        ll1.setLayoutParams(paramsin);

        // The payer typed in the mobile money form is copied into etPaidBy. That lets
        // onClickSubmit's paid-by check pass and callApi send it as Payer_Payee.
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
     * Loads the school's providers without blocking. Only entries with Status "active" are kept,
     * sorted by name, and turned into "<name> - ONLINE" entries after the static modes.
     */
    private void getServiceProvider() {
        listOfServiceProvider.clear();
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "service_provider?school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                // The response may arrive after the fragment is detached, and getString or the
                // views would then be unusable, so the result is dropped in that case.
                if (isAdded()) {
                    try {
                        JSONArray array = new JSONArray(response);
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                HashMap<String, String> item = new HashMap<String, String>();
                                // getString on a missing required key throws. The catch below then
                                // stops parsing, so providers after that object are skipped and
                                // the dropdown stays as it was.
                                if (object.getString("Status").equalsIgnoreCase("active")) {
                                    item.put("Payment_Service_Provider_Identifier", object.getString("Payment_Service_Provider_Identifier"));
                                    item.put("Payment_Service_Provider_Name", object.getString("Payment_Service_Provider_Name"));
                                    item.put("Minimum_Transaction_Fee_Percentage", object.optString("Minimum_Transaction_Fee_Percentage"));
                                    item.put("Maximum_Transaction_Fee_Percentage", object.optString("Maximum_Transaction_Fee_Percentage"));
                                    item.put("Status", object.optString("Status"));
                                    item.put("Provider_Method", object.optString("Provider_Method"));
                                    item.put("Provider_Web_Portal_User_Name", object.getString("Provider_Web_Portal_User_Name"));
                                    listOfServiceProvider.add(item);
                                }
                            }
                        }

                        if (listOfServiceProvider.size() > 0) {

                            Collections.sort(listOfServiceProvider, new Comparator<HashMap<String, String>>() {
                                @Override
                                public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                                    return o1.get("Payment_Service_Provider_Name")
                                            .compareTo(o2.get("Payment_Service_Provider_Name"));
                                }
                            });

                            // Entry 0 is the static placeholder. onClickSubmit compares the chosen
                            // mode with strPaymentMode[0], so it must stay first.
                            List<String> listofString = new ArrayList<String>();
                            listofString.add(strPaymentMode[0]);

                            for (int k = 1; k < strPaymentMode.length; k++) {
                                listofString.add(strPaymentMode[k]);
                            }

                            for (HashMap<String, String> hashMap : listOfServiceProvider) {
                                listofString.add(hashMap.get("Payment_Service_Provider_Name") + " - ONLINE");
                            }

                            setDropdownFilter(spnModeOfPayment, imgPaymentMode, listofString);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String response) {
                displayMessage(response);
            }
        });
    }

    /**
     * Builds listOfBankAccount from the cached JSON in file order, so list positions match the
     * dropdown labels. The currency symbol is added only when the account's currency id is one of
     * the school's currencies.
     */
    private void getBankAccounts() {
        listOfBankAccount.clear();
        try {
            JSONArray jArr = new JSONArray(pref.getBankAccountCache());

            for (int i = 0; i < jArr.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject jsonObject = jArr.getJSONObject(i);

                map.put("School_Bank_Account_Identifier", jsonObject.getString("School_Bank_Account_Identifier"));
                map.put("Bank_Account_Name", jsonObject.getString("Bank_Account_Name"));
                map.put("Mobile_Money_Number", jsonObject.getString("Mobile_Money_Number"));
                map.put("Bank_Name", jsonObject.getString("Bank_Name"));
                map.put("Currency_Identifier", jsonObject.getString("Currency_Identifier"));

                // Without a match, Currency_Short_Symbol is absent from the map, and
                // calExchangeRateAmt then reads it through getText.
                if (listCurrencyID.contains(jsonObject.getString("Currency_Identifier"))) {
                    map.put("Currency_Short_Symbol", listCurrencySym.get(listCurrencyID.indexOf(jsonObject.getString("Currency_Identifier"))));
                }
                listOfBankAccount.add(map);
            }

            if (listOfBankAccount.size() > 0) {
                List<String> listString = new ArrayList<>();
                for (HashMap<String, String> map : listOfBankAccount) {

                    // The label is the account name, or the bank name when the account name is
                    // blank. A repeated label gets the account identifier, so each account can be
                    // told apart.
                    listString.add(accountLabel(listString, map));
                }

                // The listener keeps its own copy of the labels. Because the labels are built in
                // the same order as listOfBankAccount, a label's position there is also the
                // account's index.
                final List<String> list = new ArrayList<>(listString);

                // Preselects the first account whose label contains "cash" and that has a currency
                // id. If none qualifies, bankAccountIndex stays -1 and onClickSubmit asks for an
                // account.
                for (int k = 0; k < listString.size(); k++) {
                    if (listString.get(k).toLowerCase().contains("cash")
                            && getText(listOfBankAccount.get(k).get("Currency_Identifier")).trim().length() > 0) {
                        spnBankAccount.setText(listString.get(k));
                        bankAccountIndex = k;
                        break;
                    }
                }

                setDropdownFilter(spnBankAccount, imgAccount, listString);

                spnBankAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Labels are unique, so indexOf finds the picked account. The bills are
                        // redrawn so amounts convert into the new account's currency.
                        bankAccountIndex = list.indexOf(spnBankAccount.getText().toString());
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
     * Opens a drawing dialog. Done stores the bitmap in static Constant state, and callApi
     * base64-encodes it into GL_Document_Content. A null image clears the stored signature and the
     * preview.
     */
    @SuppressWarnings("deprecation")
    void opendailog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.signature_screen);
        dialog.setTitle(getString(R.string.signautre));
        dialog.show();

        final SignatureView mSignatureView = dialog.findViewById(R.id.signatureView);
        View mClear = dialog.findViewById(R.id.clear);
        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignatureView.clearSignature();
            }
        });
        View mDone = dialog.findViewById(R.id.done);
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = mSignatureView.getImage();
                if (bitmap != null) {
                    Constant.setBitmapImage(bitmap);
                    Constant.setSignature(true);
                    BitmapDrawable bMap = new BitmapDrawable(bitmap);
                    imgSign.setBackgroundDrawable(bMap);
                } else {
                    Constant.setSignature(false);
                    Constant.setBitmapImage(bitmap);
                    imgSign.setBackgroundDrawable(null);
                    imgSign.setBackgroundColor(getResources().getColor(R.color.whitecolor));
                }
                dialog.dismiss();
            }
        });

        // The canvas is wiped on open only when no signature is stored yet, so an accepted
        // signature is not redrawn from scratch.
        if (!Constant.getSignature()) {
            mSignatureView.clearSignature();
        }
    }

    /**
     * Clears the old bills and rows before the request, so another student's bills never stay
     * visible while the new ones load.
     */
    private void callWebService() {
        listofBills.clear();
        layoutForItems.removeAllViews();
        tvName.setText("Bills for  " + name);
        // An empty name comes from a blank instance. It hides the header, and the failure callback
        // stays silent for it.
        if (name.equals("")) {
            tvName.setVisibility(View.GONE);
        } else {
            tvName.setVisibility(View.VISIBLE);
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "transaction?transaction_type=Student%20Bill&student_id=" + studentId + "&school_id=" + pref.getSchoolId());
        progressBar.setVisibility(View.VISIBLE);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    chkResponse(response);
                }
            }

            @Override
            public void onFailed(String response) {
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    if (!name.equals("")) {
                        Utils.showToast(getActivity(), response);
                    }
                }
            }
        });
    }

    /**
     * Keeps every bill whose Bill_Status is not "paid", resets each one's entered amount, and sums
     * the original amounts into totalAmount whatever their currency.
     */
    private void chkResponse(String response) {
        try {
            listofBills.clear();
            strSymbol = "";
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("Students");
            double tempAmount = 0.00;
            try {

                if (jsonArray.length() > 0) {
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject object = jsonArray.getJSONObject(k);

                        HashMap<String, String> map = new HashMap<String, String>();
                        if (!object.getString("Bill_Status").equalsIgnoreCase("paid")) {

                            // The first unpaid bill sets the symbol, and a later bill with a
                            // different symbol resets it to empty. With symbols A, A, B the label
                            // ends up without a symbol.
                            if (strSymbol.equals("")) {
                                strSymbol = object.getString("Currency_Short_Symbol");
                            }

                            map.put("General_Ledger_Identifier", object.getString("General_Ledger_Identifier"));
                            map.put("Name", object.getString("Name"));
                            map.put("Amount", object.getString("Amount"));
                            map.put("Due_Date", object.getString("Due_Date"));
                            map.put("Bill_Status", object.getString("Bill_Status"));
                            map.put("Classroom_Name", object.getString("Classroom_Name"));
                            map.put("GL_Account_Type_Identifier", object.optString("GL_Account_Type_Identifier"));
                            map.put("Transaction_Description", object.getString("Transaction_Description"));
                            map.put("Student_Identifier", object.getString("Student_Identifier"));
                            map.put("Currency_Identifier", object.getString("Currency_Identifier"));
                            map.put("Currency_Short_Symbol", object.getString("Currency_Short_Symbol"));
                            map.put("Bill_Payment_Receipt_S3_URL", getText(object.getString("Bill_Payment_Receipt_S3_URL")));
                            map.put("Created_By", object.getString("Created_By"));
                            // Pay_Amount starts at zero for every row. Original_Amount keeps the
                            // bill's own amount because setData overwrites Amount with the
                            // converted value.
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

                            tempAmount = tempAmount + new Double(object.getString("Amount"));
                            map.put("isselected", "false");
                            map.put("isActive", "true");

                            if (!strSymbol.equals(object.getString("Currency_Short_Symbol"))) {
                                strSymbol = "";
                            }
                            listofBills.add(map);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even if a bill fails to parse, so the totals and rows show the bills read
                // before the error.
                totalAmount = String.valueOf(tempAmount);
                totalFormattedAmount = formatter.format(new Double(totalAmount));

                tvPayInfo.setText(getString(R.string.payamount) + " " + strSymbol + " " + totalFormattedAmount);
                tvRemainingBalance.setText(getString(R.string.bal_remaining) + " " + strSymbol + " " + totalFormattedAmount);

                setData(listofBills);
            }
        } catch (Exception e) {
            // A response that is not an object with a "Students" array leaves the list as cleared
            // above, and the labels show zero totals.
            e.printStackTrace();
            totalAmount = String.valueOf(0.00);
            totalFormattedAmount = formatter.format(new Double(totalAmount));

            tvPayInfo.setText(getString(R.string.payamount) + " " + strSymbol + " " + totalFormattedAmount);
            tvRemainingBalance.setText(getString(R.string.bal_remaining) + " " + strSymbol + " " + totalFormattedAmount);

            setData(listofBills);
        }
    }

    /**
     * Redraws one card per bill. Each bill's Amount becomes its value in the selected account's
     * currency, and tExAmount and exCurr are rebuilt for setRemAmount.
     */
    private void setData(final List<HashMap<String, String>> listofChanges) {

        layoutForItems.removeAllViews();
        finallist = listofChanges;

        tExAmount = 0.00;
        exCurr = "";

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listofChanges.size(); i++) {
            final HashMap<String, String> map = listofChanges.get(i);

            final View view = inflater.inflate(R.layout.rowpaybill_card, layoutForItems, false);
            TextView tvAmount = view.findViewById(R.id.tvamount);
            TextView convTxt = view.findViewById(R.id.tvexamount);
            TextView convRate = view.findViewById(R.id.tvexchange);
            TextView tvComment = view.findViewById(R.id.tvcomment);

            EditText edtamount = view.findViewById(R.id.etamount);

            String dueDate = map.get("Due_Date");
            String amount = map.get("Original_Amount");
            String title = map.get("Transaction_Description");

            String content = "Balance Remaining: " + getTextDesk(map.get("Currency_Short_Symbol") + " " + amount) + " Due on " + getTextDesk(Utils.getDateForAPP(dueDate));

            // The conversion works on a copy, and only Amount is written back. Original_Amount is
            // untouched, so switching accounts again converts from the bill's own amount.
            HashMap<String, String> hashMap = new HashMap<>(map);
            hashMap = calExchangeRateAmt(hashMap);

            String convRateTxt = hashMap.get("ExCurrency") + " " + hashMap.get("ExchangeRate");
            String payCuurAmt = hashMap.get("ExCurrency") + " " + hashMap.get("Amount");

            String convRateTxt2 = "1 " + map.get("Currency_Short_Symbol") + " : " + convRateTxt;
            String payCuurAmt2 = "Amount To Be Paid: " + payCuurAmt;

            // With no account selected, calExchangeRateAmt returns an empty map, so Amount becomes
            // null here and convertNullToZerp wraps every later read of it.
            map.put("Amount", hashMap.get("Amount"));
            tExAmount += Double.parseDouble(convertNullToZerp(hashMap.get("Amount")));
            exCurr = hashMap.get("ExCurrency");

            // The conversion and rate lines are filled only in multi-currency mode. Otherwise
            // those row labels keep their layout text.
            if (listCurrencyID.size() > 1) {
                convTxt.setText(payCuurAmt2);
                convRate.setText(convRateTxt2);
            }

            tvAmount.setText(content);
            tvComment.setText(getTextDesk(title));

            final EditText edtAmount = edtamount;
            final Integer integer = i;
            // The tag is the row's index in listofBills. The watcher looks the bill up by it, so
            // rows must be drawn from listofBills in its own order.
            edtAmount.setTag(integer);
            edtAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stores the raw trimmed text as the bill's Pay_Amount, then writes the sum
                    // over all bills into etAmount. For example, rows of 100 and 50.5 give
                    // "150.5".
                    int pos = (int) edtAmount.getTag();
                    HashMap<String, String> hashMap = listofBills.get(pos);
                    hashMap.put("Pay_Amount", s.toString().trim());
                    listofBills.set(pos, hashMap);

                    double tAmt = 0.0;

                    for (HashMap<String, String> hashMap1 : listofBills) {
                        tAmt = tAmt + Double.valueOf(convertNullToZerp(hashMap1.get("Pay_Amount")));
                    }
                    etAmount.setText(String.valueOf(tAmt));
                }
            });

            view.setTag(integer);
            // Opening a row shows its bill map, including the Amount that was just converted.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i = (int) v.getTag();
                    showBillDetails(listofChanges.get(i));
                }
            });

            layoutForItems.addView(view);
        }
        // Runs after every redraw, so the summary label always matches the new tExAmount even
        // before anything is typed.
        setRemAmount();
    }

    /**
     * Compares the entered total with the converted bill total. With a total of 300 and 350
     * entered, it shows payment 300 and advance 50. With 200 entered, it shows 100 remaining.
     */
    private void setRemAmount() {
        double totalEntered = 0.0;
        for (HashMap<String, String> hashMap : listofBills) {
            totalEntered += Double.valueOf(convertNullToZerp(hashMap.get("Pay_Amount")));
        }


        if (totalEntered > tExAmount) {
            String billRemn = "Payment Amount " + exCurr + " " + Utils.dFormatter.format(tExAmount);
            String advPay = billRemn + "\n\nAdvance Payment / Credit " + exCurr + " " + Utils.dFormatter.format(totalEntered - tExAmount);
            tvPayInfo.setText(advPay);
            tvPayInfo.setVisibility(View.VISIBLE);
        } else {
            String billRemn = getString(R.string.bal_remaining) + " " + exCurr + " " + Utils.dFormatter.format(tExAmount - totalEntered);
            tvPayInfo.setText(billRemn);
            tvPayInfo.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Converts the bill's Original_Amount from its own currency into the selected account's. The
     * rate is converted divided by original: 100 converted to 850 gives Amount "850.00" and
     * ExchangeRate "8.5000".
     */
    private HashMap<String, String> calExchangeRateAmt(HashMap<String, String> map) {
        List<String> list = new ArrayList<String>();
        list.add("Original_Amount");
        double totalExAmount = Double.parseDouble(convertNullToZerp(map.get("Original_Amount")));
        HashMap<String, String> exAmountMap = new HashMap<String, String>();

        // Without an account there is nothing to convert into, so the map is returned empty.
        if (bankAccountIndex > -1) {
            String currSym = getText(listOfBankAccount.get(bankAccountIndex).get("Currency_Short_Symbol"));
            String currID = getText(listOfBankAccount.get(bankAccountIndex).get("Currency_Identifier"));
            double dAmount = Double.parseDouble(convertNullToZerp(schoolCurrency.convertAmountByCurrency(map.get("Original_Amount"), map.get("Currency_Identifier"), currID)));
            exAmountMap.put("Amount", String.format("%.2f", dAmount));
            exAmountMap.put("ExchangeRate", String.format("%.4f", dAmount / totalExAmount));
            exAmountMap.put("ExCurrency", currSym);
        }
        return exAmountMap;
    }

    /**
     * Any bill-details dialog already showing is removed before the new one is shown under the
     * same tag. The map is passed as a Serializable copy in the bundle.
     */
    private void showBillDetails(HashMap<String, String> hashMap) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("bill details");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment dialogFragment = BillDetailsFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("map", hashMap);
        bundle.putString("type", String.valueOf(type));
        bundle.putString("from", "PaybillUI");
        dialogFragment.setArguments(bundle);
        dialogFragment.setTargetFragment(PayBillUIFragment.this, 105);
        dialogFragment.show(ft, "bill details");
    }

    /**
     * Reads the form, then runs the checks in order. The first failing check shows a toast and
     * stops, so only one problem is reported per tap. If all pass, it classifies the bills and
     * starts the payments.
     */
    private void onClickSubmit() {

        strAmount = etAmount.getText().toString().trim();
        strPaidBy = etPaidBy.getText().toString().trim();
        strComment = etComment.getText().toString().trim();
        strDateofPayment = etDateofPayment.getText().toString().trim();
        String strModeofPayment = spnModeOfPayment.getText().toString().trim();

        // The account's currency id is set before validation so it is ready for callApi,
        // mobileMoney and the advance conversions. A blank id keeps the previous currency and
        // fails the check below.
        String currencyId = "";
        if (bankAccountIndex > -1) {
            currencyId = listOfBankAccount.get(bankAccountIndex).get("Currency_Identifier");
            if (getText(currencyId).trim().length() > 0) {
                currency = Integer.valueOf(currencyId);
            }
        }

        // The card and mobile money checks apply only while the online panel and its matching
        // section are both visible. The leading-zero check reads the first character of a phone
        // number that isValidPhone has already accepted.
        if (studentId == 0) {
            Utils.showToast(getActivity(), getString(R.string.selectstudent));
        } else if (bankAccountIndex == -1) {
            Utils.showToast(getActivity(), strBankAccount[0]);
        } else if (getText(currencyId).trim().length() == 0) {
            Utils.showToast(getActivity(), "Payment Account should have a currency. Select a different payment account or update payment account details");
        } else if (spnModeOfPayment.getText().toString().equalsIgnoreCase(strPaymentMode[0]) || spnModeOfPayment.getText().toString().length() <= 0) {
            Utils.showToast(getActivity(), getString(R.string.select_modeofpayment));
        } else if (etChequeNumber.getVisibility() == View.VISIBLE && etChequeNumber.getText().toString().trim().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.cheque_number));
        } else if (llmode.getVisibility() == View.VISIBLE && llMM.getVisibility() == View.VISIBLE && edtMMPayer.getText().toString().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.payer));
        } else if (llmode.getVisibility() == View.VISIBLE && llMM.getVisibility() == View.VISIBLE && !Utils.isValidPhone(edtMMNumber.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.phonenumber));
        } else if (llmode.getVisibility() == View.VISIBLE && llMM.getVisibility() == View.VISIBLE && strModeofPayment.toLowerCase()
                .contains("vodafone") && edtVoucherCode.getText().toString().trim().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.voucher_number));
        } else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && edtCardName.getText().toString().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.payer));
        } else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && !Utils.isValidPhone(edtCardPhoneNumber.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.phonenumber));
        } else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && edtCardNum.getText().toString().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.card_number));
        } else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && edtCardPhoneNumber.getText().toString().substring(0, 1).equalsIgnoreCase("0")) {
            Utils.showToast(getActivity(), "Number should be in International Format");
        } else if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE && visaMasterCard.trim().length() == 0) {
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
        } else if (strPaidBy.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.no_payername));
            etPaidBy.requestFocus();
        } else if (strComment.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.comments));
            etComment.requestFocus();
        } else if (strDateofPayment.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select_paymentdate));
            etDateofPayment.requestFocus();
        } else {

            // Splits bills by comparing the entered amount with the converted Amount. With an
            // Amount of 200.00, an entry of 250 is an advance, 150 is a normal payment, and 0 or
            // blank is skipped.
            for (int i = 0; i < listofBills.size(); i++) {
                HashMap<String, String> hashMap = listofBills.get(i);

                if (Double.valueOf(convertNullToZerp(hashMap.get("Pay_Amount"))) > Double.valueOf(hashMap.get("Amount")) && Double.valueOf(convertNullToZerp(hashMap.get("Pay_Amount"))) > 0) {
                    advancePayments.add(hashMap);
                } else if (Double.valueOf(convertNullToZerp(hashMap.get("Pay_Amount"))) > 0) {
                    normalPayments.add(hashMap);
                }
            }

            tAmount = Double.valueOf(totalAmount);
            currAmount = Double.valueOf(currentAmount);

            if (advancePayments.size() == 0 && normalPayments.size() == 0) {
                Utils.showAlert(getActivity(), "Amount", getString(R.string.enter_payment_for_one_student));
                return;
            } else {

                // Online payments carry one bill each and cannot exceed it, so a live submit with
                // any advance or more than one bill stops here.
                if (spnModeOfPayment.getText().toString().toLowerCase().contains("online")) {
                    if (advancePayments.size() > 0) {
                        Utils.showAlert(getActivity(), "Note", "Payment Amount can't be higher than bill amount for live transactions");
                        return;
                    } else if (normalPayments.size() > 1) {
                        Utils.showAlert(getActivity(), "Note", "Live transactions works with only one bill at time");
                        return;
                    }
                }

                // Each normal payment sets the shared fields and calls callApi in turn. isCalling
                // is cleared first so every bill sends its own request, and each call builds a new
                // objMain.
                for (int i = 0; i < normalPayments.size(); i++) {
                    selectedMap = normalPayments.get(i);
                    sendAmount = Double.valueOf(selectedMap.get("Pay_Amount"));

                    isOverPayment = false;
                    isCalling = false;

                    callApi(i);
                }

                // Advances start here only when there are no normal payments. Otherwise callApi's
                // success for the last normal payment starts them.
                if (normalPayments.size() == 0) {
                    advanceManualIndex = advancePayments.size();
                    advanceQuestion();
                }
            }
        }
    }

    /**
     * Builds the ledger payment for selectedMap at sendAmount in the account currency, linked to
     * the bill as a partial payment. Then it sends it through the card, mobile money or plain
     * ledger path.
     */
    private void callApi(final int index) {

        try {
            objMain = new JSONObject();

            try {
                String currID = listOfBankAccount.get(bankAccountIndex).get("Currency_Identifier");

                price = sendAmount;
                // Captured now because isOverPayment is a field that later calls may change before
                // this request's response arrives.
                final boolean overPayment = isOverPayment;

                objMain.put("Trasaction_Type", "Student Bill Payment");
                objMain.put("Transaction_Description", strComment);
                objMain.put("Amount", sendAmount);
                objMain.put("Student_Identifier", studentId);
                objMain.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
                objMain.put("Transaction_Scope", "student");

                objMain.put("School_Bank_Account_Identifier", listOfBankAccount.get(bankAccountIndex).get("School_Bank_Account_Identifier"));
                objMain.put("Cheque_Number", etChequeNumber.getText().toString());
                objMain.put("Debit_Credit_Type", "Credit");
                objMain.put("Payer_Payee", strPaidBy);
                objMain.put("User_Identifier", pref.getUserId());
                objMain.put("Created_By", pref.getName());
                objMain.put("Updated_By", pref.getName());
                objMain.put("Created_Datetime", Utils.sendDateToApi(strDateofPayment));
                objMain.put("GL_Document_Type", "Bill Payment Signature Image");
                // The signature from opendailog is sent base64-encoded, or as an empty string when
                // none was drawn.
                Bitmap bitmap = Constant.getBitmapImage();

                if (bitmap != null) {
                    String encodedString = Constant.encodeTobase64(Constant.getBitmapImage());
                    objMain.put("GL_Document_Content", encodedString);
                } else {
                    objMain.put("GL_Document_Content", "");
                }

                objMain.put("Payment_Mode", spnModeOfPayment.getText().toString().trim());

                // The payer mobile gets the country code at mobileNoIndex when one was chosen. An
                // empty mobile omits the key entirely.
                strMobile = etMobileNo.getText().toString().trim();
                if (strMobile.length() > 0) {
                    if (mobileNoIndex > -1) {
                        strMobile = listofCountryCode.get(mobileNoIndex) + strMobile;
                    }

                    objMain.put("Payer_Mobile_Phone_Number", strMobile);
                }

                if (chkSendNotification.isChecked()) {
                    objMain.put("Send_Notification", 1);
                } else {
                    objMain.put("Send_Notification", 0);
                }

                // Only on the bill part of an advance. The index must be the bill's position in
                // advancePayments. The excess is entry minus converted bill: 250 minus 200 gives
                // 50.
                if (isOverPayment) {
                    double payAmt = Double.valueOf(advancePayments.get(index).get("Pay_Amount"));
                    double billAmt = Double.valueOf(advancePayments.get(index).get("Amount"));
                    objMain.put("Advance_Payment", (payAmt - billAmt));
                }

                JSONArray relatedTrans = new JSONArray();

                if (selectedMap == null) {
                    Utils.showToast(getActivity(), getString(R.string.select_bill));
                    return;
                }

                // One link to the bill's ledger id. mobileMoney and cardProcessing read it back
                // from GL_Related_Transactions at position 0.
                JSONObject jSyncInner = new JSONObject();
                jSyncInner.put("Related_Transaction_To", Integer.parseInt(selectedMap.get("General_Ledger_Identifier")));
                jSyncInner.put("Relationship_Type", "Bill Partial Payment");

                objMain.put("Currency_Identifier", Integer.parseInt(currID));
                relatedTrans.put(jSyncInner);

                objMain.put("GL_Account_Type_Identifier", Integer.parseInt(convertNullToZerp(selectedMap.get("GL_Account_Type_Identifier"))));
                objMain.put("GL_Related_Transactions", relatedTrans);
                objMain.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create Student Bill Payment"));

                if (!isCalling) {
                    isCalling = true;

                    // Card takes priority over mobile money, and both need the online panel
                    // visible. Any other mode posts the payload directly to the general payment
                    // endpoint.
                    if (llmode.getVisibility() == View.VISIBLE && llcard.getVisibility() == View.VISIBLE) {
                        cardProcessing(objMain);
                    } else if (llmode.getVisibility() == View.VISIBLE && llMM.getVisibility() == View.VISIBLE) {
                        mobileMoney(objMain);
                    } else {

                        Map<String, String> map = new HashMap<String, String>();

                        map.put("url", Constant.URL + "transaction/general_payment");
                        map.put("body", objMain.toString());

                        new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading),
                                new ParseController.AsyncTaskCompleteListener() {
                                    @Override
                                    public void onSuccess(String response) {
                                        isCalling = false;
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                                // Waits 5000 ms before posting the excess, so the
                                                // bill payment is recorded before the advance
                                                // billing is sent.
                                                if (overPayment) {
                                                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());

                                                    progressDialog.setMessage(getString(R.string.loading));
                                                    progressDialog.show();

                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressDialog.dismiss();
                                                            submitAdvancePayment(index);
                                                        }
                                                    }, 5000);
                                                } else {
                                                    // Only the response for the last normal payment
                                                    // finishes the flow. Responses for earlier bills
                                                    // only clear isCalling.
                                                    if (index == normalPayments.size() - 1) {
                                                        if (advancePayments.size() > 0) {
                                                            advanceManualIndex = advancePayments.size();
                                                            advanceQuestion();
                                                        } else {
                                                            // Several bills end with a success alert and a fresh
                                                            // screen. A single bill with the receipt option
                                                            // waits 7000 ms and then looks up the receipt by
                                                            // this payment's date.
                                                            if (normalPayments.size() > 1) {
                                                                Utils.showAlert(getActivity(), "Success", "Transaction Completed Successfully");
                                                                getActivity().getSupportFragmentManager().popBackStack();

                                                                if (getText(fromUI).length() == 0) {
                                                                    PayBillUIFragment fragment = newInstance(null);
                                                                    mCommitCallback.onFragmentCommit(fragment, true);
                                                                }
                                                            } else if (chkViewReceipt.isChecked()) {
                                                                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                                                progressDialog.setMessage(getString(R.string.loading));
                                                                progressDialog.show();

                                                                new Handler().postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        progressDialog.dismiss();
                                                                        try {
                                                                            viewReceipt(objMain.getString("Created_Datetime"));
                                                                        } catch (JSONException e) {
                                                                            Log.e("JSON Parse Error", e.getMessage());
                                                                        }
                                                                    }
                                                                }, 7000);
                                                            } else {
                                                                Utils.showAlert(getActivity(), "Success", "Transaction Completed Successfully");
                                                                getActivity().getSupportFragmentManager().popBackStack();

                                                                if (getText(fromUI).length() == 0) {
                                                                    PayBillUIFragment fragment = newInstance(null);
                                                                    mCommitCallback.onFragmentCommit(fragment, true);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                Utils.showAlert(getActivity(), "Note", response);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Utils.showAlert(getActivity(), "Note", response);
                                        }
                                    }

                                    @Override
                                    public void onFailed(String response) {
                                        isCalling = false;
                                        displayErrorAlert(response);
                                    }
                                });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one confirmation for each advance bill, all at once. The excess is converted from the
     * account currency back into the bill's currency: an entry of 250 against a bill of 200 shows
     * 50 converted.
     */
    private void advanceQuestion() {
        for (int i = 0; i < advancePayments.size(); i++) {
            HashMap<String, String> hashMap = advancePayments.get(i);
            double payAmt = Double.valueOf(hashMap.get("Pay_Amount"));
            double billAmt = Double.valueOf(hashMap.get("Amount"));

            // The bill's currency id must be among the school currencies. Otherwise indexOf
            // returns -1 and get throws.
            final String strCurrency = SchoolCurrency.listShortCurrency.get(SchoolCurrency.listCurrencyID.indexOf(hashMap.get("Currency_Identifier")));

            final String advAmt = schoolCurrency.convertAmountByCurrency(String.valueOf(payAmt - billAmt), String.valueOf(currency), hashMap.get("Currency_Identifier"));

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final AlertDialog.Builder adbDetail = new AlertDialog.Builder(getActivity());

            // Every dialog captures the same list size; processAdvance finds the bill's own
            // position from the map.
            final int finalI = advancePayments.size();
            final HashMap<String, String> finalHashMap = hashMap;

            // Yes leads to a second question. "No, Edit Amount" just closes, leaving the bill
            // unsent and the entered amounts on screen.
            builder.setMessage(hashMap.get("Transaction_Description") + " payment amount entered is more than the bill. " +
                    "Your amount exceeds the bill by " + strCurrency + " " + advAmt + ".\n" +
                    "An advance payment record will be created for the exceeded amount.");
            builder.setCancelable(false);
            builder.setPositiveButton("Yes, Pay Bill and Create Advance Payment", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    adbDetail.create().show();
                }
            });
            builder.setNegativeButton("No, Edit Amount", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();

            adbDetail.setMessage("Do you want to specify which bill items and amount this excess payment should be applied to?");
            adbDetail.setCancelable(false);
            adbDetail.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // selectedMap is set before the item picker opens, because onActivityResult
                    // for request 110 calls processAdvance with it.
                    selectedMap = finalHashMap;

                    Bundle bundle = new Bundle();
                    bundle.putString("amount", advAmt);
                    bundle.putString("currency", strCurrency);
                    DialogFragment dialogFragment = SelectMultipleInvoiceItem.newInstance(bundle);
                    dialogFragment.setTargetFragment(PayBillUIFragment.this, 110);
                    dialogFragment.show(ft, "dialog");
                }
            });
            adbDetail.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // Skipping the item choice sends the advance straight away.
                    // submitAdvancePayment then posts the whole excess as one "Advance Payment"
                    // item.
                    processAdvance(finalHashMap, finalI);
                }
            });
        }
    }

    /**
     * Pays the bill part of an advance. It sends the converted bill Amount, not the entry, and
     * flags isOverPayment so callApi adds Advance_Payment and, on success, posts the excess.
     */
    private void processAdvance(HashMap<String, String> hashMap, int index) {
        selectedMap = hashMap;
        sendAmount = Double.valueOf(hashMap.get("Amount"));

        isOverPayment = true;
        isCalling = false;

        // The bill's own position in advancePayments, whichever dialog is answered first.
        callApi(advancePayments.indexOf(hashMap));
    }

    /**
     * Starts a mobile money payment. The ledger payload goes inside External_Transaction_Body, and
     * the provider id and fee are taken from the provider whose name matches the chosen mode.
     */
    private void mobileMoney(JSONObject hashMap) {
        String mno = edtMMNumber.getText().toString().trim();

        try {
            // A number typed with a leading zero has that zero replaced by a fixed prefix. The
            // prefix's form depends on whether the mode label contains a given provider name.
            if (mno.substring(0, 1).equalsIgnoreCase("0")) {
                if (spnModeOfPayment.getText().toString().toLowerCase().contains("airtel")) {
                    mno = mno.replaceFirst("0", "233");
                } else {
                    mno = mno.replaceFirst("0", "+233");
                }
            }

            // The provider name is the label text before its first "-": "Name - ONLINE" gives
            // "Name ", which is trimmed before matching. A label with no "-" throws and is caught
            // below.
            String mode = "0", strmode = spnModeOfPayment.getText().toString().substring(0, spnModeOfPayment.getText().toString().indexOf("-"));
            double fee = 0.0;

            for (HashMap<String, String> map : listOfServiceProvider) {
                if (map.get("Payment_Service_Provider_Name").equalsIgnoreCase(strmode.trim()) && map.get("Status").equalsIgnoreCase("Active")) {
                    mode = map.get("Payment_Service_Provider_Identifier");
                    // The fee is the maximum fee value multiplied by price: a value of 0.02 on a
                    // price of 100 gives 2.0. With no matching provider, mode stays "0" and the
                    // fee stays 0.
                    fee = Double.valueOf(convertNullToZerp(map.get("Maximum_Transaction_Fee_Percentage"))) * price;
                    break;
                }
            }

            JSONArray array = new JSONArray();
            array.put(hashMap);

            JSONObject pay = new JSONObject();
            pay.put("Student_Identifier", studentId);
            pay.put("Payment_Service_Provider_Identifier", Integer.valueOf(mode));
            pay.put("Payment_Amount", String.valueOf(price));
            pay.put("Payment_Mode", strmode.trim());
            pay.put("Payer_Payee", edtMMPayer.getText().toString());
            pay.put("Mobile_Money_Phone_Number", mno);
            pay.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            pay.put("Datetime", Utils.getCurrentTimeAndDate());
            pay.put("Device_ID", FirebaseInstanceId.getInstance().getToken());
            pay.put("Created_By", pref.getName());
            pay.put("Student_Bill_General_Ledger_Identifier", hashMap.getJSONArray("GL_Related_Transactions").getJSONObject(0).getInt("Related_Transaction_To"));
            pay.put("Client_Application_Name", "SIMS App");
            pay.put("Transaction_Fee", String.valueOf(fee));
            pay.put("Currency_Identifier", currency);

            if (spnModeOfPayment.getText().toString().toLowerCase().contains("vodafone")) {
                pay.put("VoucherCode", edtVoucherCode.getText().toString());
            }

            pay.put("External_Transaction_Type", "General Ledger");
            pay.put("External_Transaction_Body", array);

            Map<String, String> map = new HashMap<String, String>();
            String url = Constant.URL;
            // The endpoint is chosen by which provider name the label contains, checked in order,
            // and the last endpoint is used when none match.
            map.put("url", spnModeOfPayment.getText().toString().toLowerCase().contains("mtn") ? url + "paid_services" :
                    spnModeOfPayment.getText().toString().toLowerCase().contains("vodafone") ? url + "paid_services_vodafone"
                            : spnModeOfPayment.getText().toString().toLowerCase().contains("airteltigo") ? url + "paid_services_airteltigo"
                            : url + "paid_services_interpay");
            map.put("body", pay.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // Responses for the first endpoint's provider go to displayMTN and all
                        // others to displayOtherNetworks. Both read External_Payment_Id.
                        if (spnModeOfPayment.getText().toString().toLowerCase().contains("mtn")) {
                            displayMTN(object);
                        } else {
                            displayOtherNetworks(object);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String response) {
                    displayErrorAlert(response);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a card payment with the server. Its "message" reply is the order string that
     * sendCardDetails posts to the card gateway in the WebView.
     */
    private void cardProcessing(JSONObject obj) {
        String orderId = edtCardNum.getText().toString().trim(), mobile = edtCardPhoneNumber.getText().toString().trim();
        // Uses the screen total. Online payments already allow only one bill with no advance, so
        // this equals that bill's Pay_Amount.
        price = Double.valueOf(etAmount.getText().toString().trim());
        int mode = 0;

        try {
            // No break, so if several providers share the name, the last one sets mode, fee and
            // key.
            for (HashMap<String, String> map : listOfServiceProvider) {
                if (map.get("Payment_Service_Provider_Name").equalsIgnoreCase(visaMasterCard)) {
                    mode = Integer.valueOf(map.get("Payment_Service_Provider_Identifier"));
                    transaction_fee = Double.valueOf(convertNullToZerp(map.get("Maximum_Transaction_Fee_Percentage"))) * price;
                    key = map.get("Provider_Web_Portal_User_Name");
                }
            }

            // only the last four digits of the card number are sent
            if (orderId.length() > 4) {
                orderId = orderId.substring(orderId.length() - 4);
            }
            JSONArray array = new JSONArray();
            array.put(obj);

            JSONObject pay = new JSONObject();
            pay.put("Student_Identifier", studentId);
            pay.put("Payment_Service_Provider_Identifier", mode);
            // The amount goes out formatted with grouping, so 1234.5 is sent as "1,234.50".
            pay.put("Payment_Amount", String.valueOf(formatter.format(price)));
            pay.put("Payment_Mode", visaMasterCard);
            pay.put("Payer_Payee", edtCardName.getText().toString());
            pay.put("Mobile_Money_Phone_Number", mobile);
            pay.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            pay.put("Datetime", Utils.getCurrentTimeAndDate());
            pay.put("Device_ID", FirebaseInstanceId.getInstance().getToken());
            pay.put("Created_By", pref.getName());
            pay.put("Card_Number", orderId);
            pay.put("Student_Bill_General_Ledger_Identifier", obj.getJSONArray("GL_Related_Transactions").getJSONObject(0).getInt("Related_Transaction_To"));
            pay.put("Client_Application_Name", "SIMS App");
            pay.put("Transaction_Fee", String.valueOf(transaction_fee));
            pay.put("Currency_Identifier", currency);
            pay.put("External_Transaction_Type", "General Ledger");
            pay.put("External_Transaction_Body", array);

            Map<String, String> map = new HashMap<String, String>();

            map.put("url", Constant.URL + "paid_service_cardpaymentcc");
            map.put("body", pay.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // Only a reply with "message" continues to the gateway. Any other success
                        // reply ends silently.
                        if (object.has("message")) {
                            sendCardDetails(object.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String response) {
                    displayMessage(response);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the server's order string into a gateway form and loads it in the WebView, which
     * replaces the screen. The app id is the text before the first "-" and the external id the
     * text after the last: "A-B-42" gives "A" and "42".
     */
    private void sendCardDetails(String s) {
        try {
            final ProgressDialog pdialog = new ProgressDialog(getActivity(), 0);

            String applID = s.substring(0, s.indexOf("-"));
            externalPaymentID = s.substring(s.lastIndexOf("-") + 1, s.length());

            String timestamp = Utils.getCurrentTimeAndDate3();
            // The charged amount includes the fee: a price of 100 with a fee of 2 gives 102.0, and
            // Java's double formatting is what gets signed and posted.
            double amount = price + transaction_fee;

            // The signed text is the amount, order string, a fixed currency code and timestamp,
            // joined with no separator. The form must post the same amount and timestamp.
            String txt = amount + s + "GHS" + timestamp;

            // Each card field is encrypted separately with the provider key. The CVV is not
            // trimmed, unlike the others.
            String signature = Utils.encryptText(txt, key);
            String cardnum = Utils.encryptText(edtCardNum.getText().toString().trim(), key);
            String cardmonth = Utils.encryptText(edtMonth.getText().toString().trim(), key);
            String cardyear = Utils.encryptText(edtYear.getText().toString().trim(), key);
            String cvv = Utils.encryptText(edtCVV.getText().toString(), key);

            // resquestObj records the request. cardPaymentCallBack later logs it through
            // Utils.withoutCardData.
            resquestObj = new JSONObject();
            resquestObj.put("signature", signature);
            resquestObj.put("cardnumber", cardnum);
            resquestObj.put("cardmonth", cardmonth);
            resquestObj.put("cardyear", cardyear);
            resquestObj.put("cvv", cvv);

            resquestObj.put("app_id", applID);
            resquestObj.put("currency", "GHS");
            resquestObj.put("amount", amount);

            resquestObj.put("mobile", edtCardPhoneNumber.getText().toString());
            resquestObj.put("order_desc", "InfoView Payment");
            resquestObj.put("order_id", s);
            resquestObj.put("TimeStamp", timestamp);

            // Every other part of the screen is hidden so that only the gateway page shows.
            relmain.setVisibility(View.GONE);
            llmsg.setVisibility(View.GONE);
            llMain.setVisibility(View.GONE);

            webSite.setVisibility(View.VISIBLE);
            webSite.getSettings().setJavaScriptEnabled(true);
            // shouldOverrideUrlLoading keeps all navigation inside this WebView. Every page start
            // shows the non-cancellable progress dialog.
            webSite.setWebViewClient(new WebViewClient() {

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
                    // A page under Constant.URL is the return_url coming back from the gateway.
                    // The WebView is then swapped for the message view, and isFirstCall lets the
                    // callback run only once even if that page loads again.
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

            // hidden form posted to the card gateway as soon as the page loads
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
                    "        <input id=\"app_id\" name=\"app_id\" type=\"text\" placeholder=\"App ID\" value = \"" + TextUtils.htmlEncode(applID) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Currency </label>\n" +
                    "        <input id=\"currency\" name=\"currency\" type=\"text\" placeholder=\"Currency\" value = \"" + "GHS" + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Amount </label>\n" +
                    "        <input id=\"amount\" name=\"amount\" type=\"text\" placeholder=\"Amount\" value = \"" + amount + "\">\n" +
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
                    "        <input id=\"mobile\" name=\"mobile\" type=\"text\" placeholder=\"mobile\" value = \"" + TextUtils.htmlEncode(edtCardPhoneNumber.getText().toString()) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>order id </label>\n" +
                    "        <input id=\"order_id\" name=\"order_id\" type=\"text\" placeholder=\"order id\" value = \"" + TextUtils.htmlEncode(s) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>order desc </label>\n" +
                    "        <input id=\"order_desc\" name=\"order_desc\" type=\"text\" placeholder=\"order desc\" value = \"" + "InfoView Payment" + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>return url </label>\n" +
                    "        <input id=\"\" type=\"text\" name=\"return_url\" placeholder=\"return url\" value = \"" + TextUtils.htmlEncode(Constant.URL + "interpay") + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card Number </label>\n" +
                    "        <input id=\"cardnumber\" name=\"cardnumber\" type=\"text\" placeholder=\"Card Number\" value = \"" + TextUtils.htmlEncode(cardnum.trim()) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card Expiry Month </label>\n" +
                    "        <input id=\"cardmonth\" name=\"cardmonth\" type=\"text\" placeholder=\"Card Expiry Month\" value = \"" + TextUtils.htmlEncode(cardmonth.trim()) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card Expiry Year </label>\n" +
                    "        <input id=\"cardyear\" name=\"cardyear\" type=\"text\" placeholder=\"Card Expiry Year\" value = \"" + TextUtils.htmlEncode(cardyear.trim()) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card CVV </label>\n" +
                    "        <input id=\"cvv\" name=\"cvv\" type=\"text\" placeholder=\"Card CVV\" value = \"" + TextUtils.htmlEncode(cvv.trim()) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Signature </label>\n" +
                    "        <input id=\"signature\" name=\"signature\" type=\"text\" placeholder=\"Signature\" value = \"" + TextUtils.htmlEncode(signature.trim()) + "\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>TimeStamp </label>\n" +
                    "        <input id=\"TimeStamp\" name=\"TimeStamp\" type=\"text\" placeholder=\"TimeStamp\" value = \"" + TextUtils.htmlEncode(timestamp) + "\">\n" +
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
            // The page is loaded as base64 data, so its quotes and markup need no URL escaping.
            // The inline script clicks submit on load, which posts the form without user input.
            byte[] data = html.getBytes();
            String enc = Base64.encodeToString(data, Base64.NO_PADDING);
            webSite.loadData(enc, "text/html", "base64");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the gateway result from the return URL's query. It sends a status update, then a
     * callback with the same values plus payer details, and shows the status message and
     * reference.
     */
    private void cardPaymentCallBack(final String url) {
        try {
            final Uri uri = Uri.parse(url);

            // Set before any request so that a reload of the return page cannot start a second
            // update.
            isFirstCall = false;

            HashMap<String, String> res = new HashMap<String, String>();
            res.put("status_code", uri.getQueryParameter("status_code"));
            res.put("status_message", uri.getQueryParameter("status_message"));
            res.put("trans_ref_no", uri.getQueryParameter("trans_ref_no"));
            res.put("order_id", uri.getQueryParameter("order_id"));
            res.put("signature", uri.getQueryParameter("signature"));

            // externalPaymentID must be numeric, because Integer.valueOf throws on anything else
            // and the catch then skips both requests.
            final JSONObject signature = new JSONObject();
            signature.put("External_Payment_Identifier", Integer.valueOf(externalPaymentID));
            signature.put("External_Payment_Status", uri.getQueryParameter("status_message"));
            signature.put("External_Payment_Status_Code", uri.getQueryParameter("status_code"));
            // The stored log combines the request, passed through Utils.withoutCardData, with the
            // query values from the gateway.
            signature.put("Request_Response_Message_Content", "Request: " + Utils.withoutCardData(resquestObj).toString() + " Response: " + res.toString());
            signature.put("MTN_Invoice_Identifier_Received", uri.getQueryParameter("trans_ref_no"));

            Map<String, String> pay = new HashMap<String, String>();
            pay.put("url", Constant.URL + "paid_services_cardpaymentcc");
            pay.put("body", signature.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, pay, true, "Processing...", new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // The second request runs only after the status update succeeds. It
                        // repeats the gateway values and adds the payer's name, mobile and the
                        // school email.
                        JSONObject results = new JSONObject();
                        results.put("status_code", String.valueOf(uri.getQueryParameter("status_code")));
                        results.put("status_message", uri.getQueryParameter("status_message"));
                        results.put("trans_ref_no", uri.getQueryParameter("trans_ref_no"));
                        results.put("order_id", uri.getQueryParameter("order_id"));
                        results.put("signature", uri.getQueryParameter("signature"));
                        results.put("name", edtCardName.getText().toString());
                        results.put("mobile", edtCardPhoneNumber.getText().toString());
                        results.put("email", pref.getSchoolEmail());

                        Map<String, String> map = new HashMap<String, String>();
                        map.put("url", Constant.URL + "interpay_callback");
                        map.put("body", results.toString());
                        new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, "Processing...", new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    tvSucess.setText(uri.getQueryParameter("status_message"));
                                    tvRefNum.setText("Reference Number: " + externalPaymentID);
                                } catch (Exception e) {
                                    tvSucess.setText(response);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String message) {
                                tvSucess.setText(message);
                            }
                        });
                    } catch (Exception e) {
                        tvSucess.setText(response);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String message) {
                    tvSucess.setText(message);
                }
            });

            // Okay always leads to a blank screen, whatever the outcome shown, because the payment
            // form is no longer visible.
            btnOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    PayBillUIFragment fragment = newInstance(null);
                    mCommitCallback.onFragmentCommit(fragment, true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A positive External_Payment_Id means the request was started. The payer is then shown
     * approval steps, and the screen is replaced by a fresh instance. A non-positive id (a declined
     * request) is shown as a message and leaves the screen unchanged.
     */
    private void displayMTN(JSONObject jsonObject) {
        try {
            if (jsonObject.has("External_Payment_Id")) {
                if (Integer.valueOf(jsonObject.getString("External_Payment_Id")) > 0) {
                    Utils.showToast(getActivity(), getString(R.string.payment_intiated));
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setTitle("Mobile Money Steps");
                    builder.setMessage("Payer should follow these steps to approve the payment: \n" +
                            "1. Dial *170# \n" +
                            "2. Choose Option: 7) Wallet \n" +
                            "3. Choose Option: 3) My Approvals \n" +
                            "4. Enter your MOMO Pin to retrieve your pending approval list \n" +
                            "5. Choose a pending transaction with amount for the bundle selected \n" +
                            "6. Choose Option 1 to approve");
                    builder.setNegativeButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    getActivity().getSupportFragmentManager().popBackStack();
                    PayBillUIFragment fragment = newInstance(null);
                    mCommitCallback.onFragmentCommit(fragment, true);
                } else displayErrorAlert(jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A positive External_Payment_Id counts as started: it shows success and a fresh screen. A
     * missing, zero or negative id shows the whole reply as an error and keeps the form.
     */
    private void displayOtherNetworks(JSONObject jsonObject) {
        try {
            if (jsonObject.has("External_Payment_Id") && Integer.valueOf(jsonObject.getString("External_Payment_Id")) > 0) {
                displaySuccessAlert(jsonObject.toString());
                getActivity().getSupportFragmentManager().popBackStack();
                PayBillUIFragment fragment = newInstance(null);
                mCommitCallback.onFragmentCommit(fragment, true);
            } else {
                displayErrorAlert(jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the receipt for a payment just made by asking for the student's history on that one
     * date, from and to, and opens it in the payment history dialog.
     */
    private void viewReceipt(String date) {
        try {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("url", Constant.URL + "transaction/payment_history?school_id=" + pref.getSchoolId()
                    + "&student_id=" + studentId
                    + "&date_from=" + date
                    + "&date_to=" + date);

            new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray array = jsonObject.getJSONArray("Students");

                        if (array.length() > 0) {
                            HashMap<String, String> map = new HashMap<String, String>();

                            // keep the entry with the highest ledger id
                            int glId = Integer.valueOf(array.getJSONObject(0).getString("General_Ledger_Identifier"));

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);

                                // Using >= means a tie keeps the later entry, and the first entry
                                // always qualifies since it sets the start value.
                                if (Integer.valueOf(object.getString("General_Ledger_Identifier")) >= glId) {
                                    glId = Integer.valueOf(object.getString("General_Ledger_Identifier"));
                                    map.put("General_Ledger_Identifier", object.getString("General_Ledger_Identifier"));
                                    map.put("Name", object.getString("Name"));
                                    map.put("Amount", object.getString("Amount"));
                                    map.put("Original_Amount", object.getString("Original_Amount"));
                                    map.put("Created_Datetime", object.getString("Created_Datetime"));
                                    map.put("Due_Date", object.getString("Due_Date"));
                                    map.put("Bill_Status", object.getString("Bill_Status"));
                                    map.put("Transaction_Type", object.getString("Transaction_Type"));
                                    map.put("Payment_Mode", object.getString("Payment_Mode"));
                                    map.put("Cheque_Number", object.getString("Cheque_Number"));
                                    map.put("Bank_Account_Name", object.getString("Bank_Account_Name"));
                                    map.put("Related_Transaction_To", object.getString("Related_Transaction_To"));
                                    map.put("Transaction_Description", object.getString("Transaction_Description"));
                                    map.put("Payer_Payee", object.getString("Payer_Payee"));
                                    map.put("Student_Identifier", object.getString("Student_Identifier"));
                                    map.put("Currency_Identifier", object.getString("Currency_Identifier"));
                                    map.put("Currency_Short_Symbol", object.getString("Currency_Short_Symbol"));
                                    map.put("Classroom_Name", object.getString("Classroom_Name"));

                                    map.put("Bill_Payment_Receipt_S3_URL", getText(object.getString("Bill_Payment_Receipt_S3_URL")));
                                    map.put("Created_By", getText(object.getString("Created_By")));
                                    Log.w("Updated Datetime", Utils.getDateForAPP(object.getString("Updated_Datetime")));
                                    Log.w("Current Date", Utils.getCurrentDateUI());
                                }
                            }

                            if (map.size() > 0) {
                                Log.w("map", map.toString());
                                FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                                Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
                                if (prev != null) {
                                    ft.remove(prev);
                                }
                                ft.addToBackStack(null);

                                // The dialog takes its data from a static field, so the map is set
                                // before newInstance. Request 12 brings control back to
                                // onActivityResult.
                                PaymentHistoryDialogFragment.hashMap = map;
                                DialogFragment dialogFragment = PaymentHistoryDialogFragment.newInstance();
                                dialogFragment.setTargetFragment(PayBillUIFragment.this, 12);
                                dialogFragment.show(ft, "dialog1");

                                // Every outcome, whether a dialog shown, nothing found or a
                                // failure, clears the form through resetUI.
                                resetUI();
                            } else {
                                resetUI();
                            }
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                            resetUI();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        resetUI();
                    }
                }

                @Override
                public void onFailed(String response) {
                    displayMessage(response);
                    resetUI();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles results from the dialogs opened with setTargetFragment. Requests 1 and 110 read
     * extras from data, so they need a non-null Intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The student search result. It switches to that student, clears the total and reloads the
        // bills, which resets every row's Pay_Amount.
        if (requestCode == 1) {
            name = data.getStringExtra("studentname");
            studentId = data.getIntExtra("studentid", 0);
            etAmount.setText("");
            classId = data.getStringExtra("classid");
            callWebService();
            Log.e("studentidentifier", "" + studentId);
        } else if (requestCode == 12) {
            getActivity().getSupportFragmentManager().popBackStack();
            PayBillUIFragment fragment = newInstance(null);
            mCommitCallback.onFragmentCommit(fragment, true);
        } else if (requestCode == 110) {
            listOfAdvanceInvoice.clear();
            listOfAdvanceInvoice = (ArrayList<HashMap<String, String>>) data.getSerializableExtra("invoiceIDs");

            // processAdvance finds the bill's position from selectedMap, as on the "No" path of
            // advanceQuestion.
            processAdvance(selectedMap, advancePayments.size());
        }
    }

    /**
     * Posts the excess of one advance bill as a paid, classroom-scoped billing for this single
     * student, after the bill itself has been paid. Only the last index ends the flow.
     */
    private void submitAdvancePayment(final int index) {
        try {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            double payAmt = Double.valueOf(advancePayments.get(index).get("Pay_Amount"));
            double billAmt = Double.valueOf(advancePayments.get(index).get("Amount"));
            // The excess is converted from the account currency into the bill's currency: an entry
            // of 250 against a bill of 200 sends 50 converted.
            String advAmt = schoolCurrency.convertAmountByCurrency(String.valueOf(payAmt - billAmt), String.valueOf(currency), advancePayments.get(index).get("Currency_Identifier"));

            object.put("Send_Notification", 0);
            object.put("Amount", Double.parseDouble(convertNullToZerp(advAmt)));
            object.put("GL_Account_Type_Identifier", Integer.valueOf(convertNullToZerp(advancePayments.get(index).get("GL_Account_Type_Identifier"))));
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
            object.put("School_Bank_Account_Identifier", listOfBankAccount.get(bankAccountIndex).get("School_Bank_Account_Identifier"));
            object.put("Currency_Identifier", Integer.parseInt(advancePayments.get(index).get("Currency_Identifier")));

            // Looks up the "Advance Payment" invoice item in the cached billable items. If it
            // isn't found, the id stays "0" and the name stays empty.
            String invoiceName = "", invoiceId = "0";
            try {
                JSONArray jArrBill = new JSONArray(pref.getbillabeItemsCache());
                if (jArrBill.length() > 0) {
                    for (int i = 0; i < jArrBill.length(); i++) {
                        JSONObject object1 = jArrBill.getJSONObject(i);
                        if (object1.getString("School_Invoice_Item_Name").equalsIgnoreCase("Advance Payment")) {
                            invoiceName = object1.getString("School_Invoice_Item_Name");
                            invoiceId = object1.getString("School_Invoice_Item_Identifier");
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With no picked items, one item carries the whole excess. Otherwise each picked entry
            // becomes an item with its own amount and the invoice item it applies to.
            if (listOfAdvanceInvoice.size() == 0) {
                JSONObject object1 = new JSONObject();
                object1.put("School_Invoice_Item_Identifier", Integer.parseInt(invoiceId));

                object1.put("GL_Item_Name", invoiceName);
                object1.put("Currency_Identifier", advancePayments.get(index).get("Currency_Identifier"));
                object1.put("GL_Item_Amount", Double.parseDouble(convertNullToZerp(advAmt)));
                object1.put("GL_Item_Description", strComment);
                array.put(object1);
            } else {
                for (HashMap<String, String> hashMap : listOfAdvanceInvoice) {
                    JSONObject object1 = new JSONObject();
                    object1.put("School_Invoice_Item_Identifier", Integer.parseInt(invoiceId));

                    object1.put("GL_Item_Name", invoiceName);
                    object1.put("Currency_Identifier", advancePayments.get(index).get("Currency_Identifier"));
                    object1.put("GL_Item_Amount", Double.parseDouble(hashMap.get("amount")));
                    object1.put("GL_Item_Description", "Advance Payment for " + hashMap.get("invoiceName"));
                    object1.put("Advance_Payment_Invoice_Item_Identifier", hashMap.get("invoiceID"));
                    array.put(object1);
                }
            }

            JSONArray studentIds = new JSONArray();
            studentIds.put(studentId);

            object.put("Student_Identifiers", studentIds);
            object.put("Transaction_Scope", "Classroom");
            object.put("Transaction_Description", strComment);
            object.put("Cheque_Number", etChequeNumber.getText().toString());
            object.put("Payer_Mobile_Phone_Number", strMobile);
            object.put("items", array);

            final String strDate = object.getString("Created_Datetime");

            Map<String, String> map = new HashMap<String, String>();
            map.put("url", Constant.URL + "transaction/student_selective_billing");
            map.put("body", object.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                            // Only the last advance finishes. It either waits 7000 ms and shows
                            // the receipt for this date, or shows success and returns to a blank
                            // screen when fromUI is empty.
                            if (index == advancePayments.size() - 1) {
                                if (chkViewReceipt.isChecked()) {
                                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setMessage(getString(R.string.loading));
                                    progressDialog.show();

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            viewReceipt(strDate);
                                        }
                                    }, 7000);
                                } else {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    Utils.showAlert(getActivity(), "Success", "Successfully sent");
                                    if (getText(fromUI).length() == 0) {
                                        PayBillUIFragment fragment = newInstance(null);
                                        mCommitCallback.onFragmentCommit(fragment, true);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Utils.showAlert(getActivity(), "Note", response);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String response) {
                    displayErrorAlert(response);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Find Student opens the search dialog with request 1. Submit hides the keyboard and empties
     * both payment lists so that a new split starts from nothing.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View vv) {
            switch (vv.getId()) {
                case R.id.btnfindstudent:
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    DialogFragment dialogFragment = StudentSearchDialogFragment.newInstance();
                    dialogFragment.setTargetFragment(PayBillUIFragment.this, 1);
                    dialogFragment.show(ft, "dialog");
                    break;
                case R.id.btnsubmit:
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(vv.getWindowToken(), 0);

                    normalPayments.clear();
                    advancePayments.clear();

                    onClickSubmit();
                    break;
            }
        }
    };

    /**
     * Loads the revenue account types and keeps the first one marked as the default revenue
     * account in glAccountIdentifier. listOfAccountType is appended to, never cleared.
     */
    private void getAccountType() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "school/account_types?school_id=" + pref.getSchoolId() + "&account_name=revenue");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (isAdded()) {
                    try {
                        JSONArray array = new JSONArray(response);

                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                JSONObject object = array.getJSONObject(i);
                                map.put("GL_Account_Type_Identifier", object.getString("GL_Account_Type_Identifier"));
                                map.put("GL_Account_Type_Parent_Identifier", object.getString("GL_Account_Type_Parent_Identifier"));
                                map.put("GL_Account_Name", object.getString("GL_Account_Name"));
                                map.put("Revenue_Expense", object.getString("Revenue_Expense"));
                                map.put("Default_Revenue_Account_Indicator", object.getString("Default_Revenue_Account_Indicator"));

                                listOfAccountType.add(map);
                            }

                            if (listOfAccountType.size() > 0) {
                                for (int i = 0; i < listOfAccountType.size(); i++) {
                                    HashMap<String, String> map = listOfAccountType.get(i);

                                    // The indicator is compared as the string "1". When no entry
                                    // matches, glAccountIdentifier stays 0.
                                    if (map.get("Revenue_Expense").equalsIgnoreCase("Revenue") && map.get("Default_Revenue_Account_Indicator").equalsIgnoreCase("1")) {
                                        glAccountIdentifier = Integer.valueOf(map.get("GL_Account_Type_Identifier"));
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
            public void onFailed(String response) {
                Utils.showToast(getActivity(), response);
            }
        });
    }

    /**
     * The picker writes its date straight into etDateofPayment. It uses the child fragment manager
     * so the dialog belongs to this fragment.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgdateofpayment:
                    PastDatePickerDialog newDate = new PastDatePickerDialog();
                    newDate.setEditTextToDisplay(etDateofPayment);
                    newDate.show(getChildFragmentManager(), null);
                    break;
            }
        }
    };

    /**
     * Clears the student, bills, entries, checkboxes, signature and totals after a receipt lookup.
     * bankAccountIndex and the chosen account's label are kept, so the next payment uses the same
     * account.
     */
    private void resetUI() {
        normalPayments.clear();
        advancePayments.clear();

        mobileNoIndex = -1;
        currency = 0;
        advanceManualIndex = 0;

        studentId = 0;
        listofBills.clear();
        layoutForItems.removeAllViews();

        tvName.setVisibility(View.GONE);

        etAmount.setText("");
        etChequeNumber.setText("");

        spnModeOfPayment.setText("");
        // When the picker is allowed, the date is cleared so the next payment must choose one.
        // Otherwise it is locked to today again.
        etDateofPayment.setText(pref.getPERMISSION_PAYBILLDATEPICKER() ? "" : Utils.getCurrentDateUI());
        etPaidBy.setText("");
        etComment.setText("");
        spnMobileNo.setText("");
        etMobileNo.setText("");

        chkViewReceipt.setChecked(false);
        chkSendNotification.setChecked(false);

        Constant.setSignature(false);
        Constant.setBitmapImage(null);
        imgSign.setBackgroundDrawable(null);
        imgSign.setBackgroundColor(getResources().getColor(R.color.whitecolor));

        strSymbol = "";
        totalAmount = "0.00";
        totalFormattedAmount = formatter.format(new Double(totalAmount));

        tvPayInfo.setText(getString(R.string.payamount) + " " + strSymbol + " " + totalFormattedAmount);
        tvRemainingBalance.setText(getString(R.string.bal_remaining) + " " + strSymbol + " " + totalFormattedAmount);
    }
}
