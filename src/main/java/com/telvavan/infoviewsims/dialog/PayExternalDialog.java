/*
 * Collects payment for an external transaction in a dialog fragment, by mobile money or by card.
 * onCreateView reads the price, currency, transaction type and body, and provider list from the
 * arguments. The pay button wired in initUI resets isFirstCall and routes to mobileMoney or
 * cardProcessing, depending on which radio button is checked. Mobile money posts one JSON request
 * and shows the outcome through displayMTN or displayOtherNetworks. A card request returns a
 * message that sendCardDetails turns into a self-submitting form in the WebView; when that WebView
 * finishes a page under Constant.URL, cardPaymentCallBack reports the result with a PUT and then a
 * POST. The fields key, externalPaymentID, resquestObj and isFirstCall carry state between these
 * steps, so the steps must run in that order.
 */
package com.telvavan.infoviewsims.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog fragment holding two payment panels, mobile money and card, plus a WebView and a result
 * panel that replace them during card payment.
 */
public class PayExternalDialog extends BaseDialogFragment {
    private EditText edtMMNumber, edtVoucherCode;
    private WebView webSite;
    private EditText edtPayer, edtName, edtCardNumber, edtCVV, edtMonth, edtYear, edtCardPhone;
    private TextView tvAmount, tvAmountCard, tvRefNum, tvSucess;
    private LinearLayout llMobileMoney, llCard;
    private RelativeLayout llmsg, relmain;
    private RadioButton rbCard, rbMM;
    private ImageView imgCard;
    private Button btnOkay;
    private UserPreference pref;
    private Spinner spMobileMoneyType;
    private String[] strServiceProvider;
    /**
     * After setMobileMoneyType this holds every provider, sorted by name, with a blank placeholder
     * at index 0. The spinner lists only active mobile money providers, so spinner positions do
     * not line up with this list, and lookups match by name instead.
     */
    private ArrayList<HashMap<String,String>> listOfServiceProvider=new ArrayList<>();
    /**
     * externalPaymentID is filled by sendCardDetails from the text after the last hyphen of the
     * server's message. cardPaymentCallBack then reads it as an integer.
     */
    private String className="",externalPaymentID;
    private double price;
    /**
     * Card label chosen by the card-number watcher from the leading digits. It is empty when the
     * prefix is not recognised, and cardProcessing refuses to continue in that case. It also
     * serves as the provider name looked up in listOfServiceProvider.
     */
    private String visaMasterCard="";
    /**
     * Position in the voucher help slideshow. viewVoucherCardHelp resets it to 0 each time it
     * opens.
     */
    private int index;
    /**
     * Both are copied into every payment request; externalBody must parse as a JSON object, which
     * is wrapped in a one-element array.
     */
    private String externalType="",externalBody="";
    /**
     * Card request fields built in sendCardDetails, kept so cardPaymentCallBack can log them after
     * Utils.withoutCardData strips them.
     */
    private JSONObject resquestObj;
    /**
     * Provider_Web_Portal_User_Name of the matched card provider, set in cardProcessing and passed
     * to Utils.encryptText in sendCardDetails.
     */
    private String key="";
    /**
     * Sent as Currency_Identifier. It stays 0 when the argument is absent, because Bundle.getInt
     * defaults to 0.
     */
    private int currency=0;
    /**
     * Lets cardPaymentCallBack run only once per pay press, because onPageFinished can fire
     * repeatedly for pages under Constant.URL. The pay button sets it back to true.
     */
    private boolean isFirstCall=true;

    /**
     * The bundle must contain "price" and "ExternalBody", or onCreateView dismisses the dialog
     * straight away.
     */
    public static PayExternalDialog newInstance(Bundle arg){
        PayExternalDialog dialog=new PayExternalDialog();
        dialog.setStyle(STYLE_NO_TITLE,0);
        dialog.setArguments(arg);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.payexternalpopup,container,false);
        pref=new UserPreference(getActivity());
        // initUI must run before the arguments are read, because setMobileMoneyType needs
        // strServiceProvider and the spinner that initUI sets up.
        initUI(rootView);
        Bundle bundle=getArguments();
        // Only these two keys are required; the other values fall back to Bundle defaults (0 or
        // null). The amount label always shows GHS, whatever currency identifier is passed.
        if( bundle!=null && bundle.containsKey("price") && bundle.containsKey("ExternalBody")){
            price=bundle.getDouble("price");
            currency=bundle.getInt("currency");
            className=bundle.getString("ClassName");
            externalType=bundle.getString("ExternalType");
            externalBody=bundle.getString("ExternalBody");
            // Unchecked cast of the serialized provider list. A missing list gives null, which
            // setMobileMoneyType treats as empty.
            ArrayList<HashMap<String,String>> data = (ArrayList<HashMap<String,String>>)bundle.getSerializable("listOfServiceProvider");
            tvAmount.setText("Total Amount to be Paid: GHS "+price);
            tvAmountCard.setText("Total Amount to be Paid: GHS "+price);
            setMobileMoneyType(data);
        }else
            dismiss();
        return rootView;
    }

    private void initUI(View vieew){
        spMobileMoneyType=vieew.findViewById(R.id.spmobilemoneytype);
        edtMMNumber =vieew.findViewById(R.id.edtmobilemoneynum);
        edtVoucherCode=vieew.findViewById(R.id.edtvoucher);
        edtPayer=vieew.findViewById(R.id.edtpayerpayee);
     edtName=vieew.findViewById(R.id.edtname);

        edtCardNumber=vieew.findViewById(R.id.edtcard);
        edtCVV=vieew.findViewById(R.id.edtcvv);
        edtMonth=vieew.findViewById(R.id.edtmonth);
        edtYear=vieew.findViewById(R.id.edtyear);
        edtCardPhone = vieew.findViewById(R.id.edtcardphonenum);

        tvAmount= vieew.findViewById(R.id.tvamount);
        tvAmountCard=vieew.findViewById(R.id.tvamount1);
        tvRefNum=vieew.findViewById(R.id.tvrefnum);
        tvSucess=vieew.findViewById(R.id.tvsuccess);

        llMobileMoney=vieew.findViewById(R.id.llmobilemoney);
        llCard=vieew.findViewById(R.id.llcard);
        llmsg=vieew.findViewById(R.id.llmsg);

        rbCard=vieew.findViewById(R.id.rbcard);
        rbMM=vieew.findViewById(R.id.rbmm);

        btnOkay=vieew.findViewById(R.id.btnok);
        imgCard=vieew.findViewById(R.id.imgcard);
        // No card logo is shown until the card-number watcher recognises a prefix.
        imgCard.setImageBitmap(null);

        relmain= vieew.findViewById(R.id.relmain);
        webSite= vieew.findViewById(R.id.website);

        //Init Mobile Money Array
        strServiceProvider = getResources().getStringArray(R.array.service_provider);
        // Starts with the resource array. setMobileMoneyType replaces this adapter when providers
        // exist, reusing element 0 of this array as the prompt row.
        spMobileMoneyType.setAdapter(spinnerAdap(strServiceProvider));

        vieew.findViewById(R.id.btnpay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before validation messages appear. If neither radio
                // button is checked, the press does nothing else.
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Reset here so each new attempt may report its card result once, since
                // cardPaymentCallBack sets it to false.
                isFirstCall=true;
                if(rbMM.isChecked()){
                    mobileMoney();
                }else if(rbCard.isChecked()){
                    cardProcessing();
                }
            }
        });

        rbMM.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the button that becomes checked reacts. INVISIBLE keeps the hidden panel's
                // space, so the layout does not jump when switching.
                if(isChecked){
                    llCard.setVisibility(View.INVISIBLE);
                    llMobileMoney.setVisibility(View.VISIBLE);
                }
            }
        });
        rbCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    llMobileMoney.setVisibility(View.INVISIBLE);
                    llCard.setVisibility(View.VISIBLE);
                }
            }
        });

        edtCardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Picks the logo and label from the trimmed prefix. For example, "4" or "4929"
                // gives the first label; "52" has dig2 = 52, which lies in 51–55 and gives the
                // second label; "6" or "60" clears both.
                String digit="";
                int len=s.toString().trim().length();
                if (len==1){
                    digit=s.toString().trim().substring(0, 1);
                    if(Integer.valueOf(digit)==4){
                        imgCard.setImageResource(R.drawable.visa);
                        visaMasterCard="Visa Card";
                    }else{
                        imgCard.setImageBitmap(null);
                        visaMasterCard="";
                    }
                }else if(len > 1){
                    digit=s.toString().trim().substring(0,1);
                    String dig2=s.toString().trim().substring(0,2);
                    if(Integer.valueOf(digit)==4){
                        imgCard.setImageResource(R.drawable.visa);
                        visaMasterCard="Visa Card";
                    }else if(Integer.valueOf(dig2)>=51 && Integer.valueOf(dig2)<=55){
                        imgCard.setImageResource(R.drawable.mastercard_logo);
                        visaMasterCard="Master Card";
                    }else{
                        visaMasterCard="";
                        imgCard.setImageBitmap(null);
                    }
                }
            }
        });
    }
    /**
     * Copies the argument list, sorts it, builds the spinner names, then inserts a placeholder
     * row. When the list is null or empty, the spinner keeps the resource array and no selection
     * listener is attached.
     */
    private void setMobileMoneyType(ArrayList<HashMap<String, String>> result) {
        listOfServiceProvider.clear();
        if(result!=null && result.size()>0){
            for (HashMap<String,String> hm:result ) {
                listOfServiceProvider.add(hm);
            }
        }
        if(listOfServiceProvider!=null && listOfServiceProvider.size()>0){
            //Arrange list in Ascending order
            Collections.sort(listOfServiceProvider, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> hashMap, HashMap<String, String> t1) {
                    return hashMap.get("Payment_Service_Provider_Name").compareTo(t1.get("Payment_Service_Provider_Name"));
                }

            });

            List<String> serviceProvider=new ArrayList<>();
            for (HashMap<String,String> hmm:listOfServiceProvider){
                // Only entries that are both Active and of the mobile money method are offered.
                // Card providers stay in the list for cardProcessing to look up by label.
                if(hmm.get("Status").equalsIgnoreCase("Active") && hmm.get("Provider_Method").equalsIgnoreCase("Mobile Money")){
                    serviceProvider.add(hmm.get("Payment_Service_Provider_Name"));
                }
            }
            // The placeholder keeps index 0 of listOfServiceProvider in step with the prompt row
            // the spinner gets at position 0.
            HashMap<String,String> temp=new HashMap<>();
            temp.put("Payment_Service_Provider_Identifier", "");
            temp.put("Payment_Service_Provider_Name", "");
            temp.put("Minimum_Transaction_Fee_Percentage","0.00");
            temp.put("Maximum_Transaction_Fee_Percentage","0.00");
            temp.put("Provider_Web_Portal_User_Name", "");//key
            listOfServiceProvider.add(0,temp);
            serviceProvider.add(0,strServiceProvider[0]);
            spMobileMoneyType.setAdapter(spinnerAdap2(serviceProvider));
            spMobileMoneyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the prompt row. Selecting a provider whose name contains the
                    // checked text (in any case) shows the voucher field and opens the voucher
                    // prompt; any other choice hides the field with GONE, so it takes no space.
                    if (position > 0 && spMobileMoneyType.getSelectedItem().toString().toLowerCase().contains("vodafone")) {
                        edtVoucherCode.setVisibility(View.VISIBLE);
                        checkVodafoneVoucher();
                    } else {
                        edtVoucherCode.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Asks whether the user can generate a voucher. Yes dials the fixed code through
     * Utils.dialPhone; No opens the step-by-step help in viewVoucherCardHelp.
     */
    private void checkVodafoneVoucher(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Vodafone Cash");
        dialog.setMessage("You Need A Voucher Code To Use Vodafone Cash.Do You Know How To Generate A Voucher Code?");
        dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Utils.dialPhone(getActivity(),"*110#");
            }
        });
        dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                viewVoucherCardHelp();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Shows a five-image slideshow in a plain Dialog. The back and next buttons move index through
     * the fixed drawable list, and the call button dismisses the dialog and dials the same code as
     * the Yes button in checkVodafoneVoucher.
     */
    private void viewVoucherCardHelp() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.vodafonehelpdialog);
        final ImageView image = dialog.findViewById(R.id.image);
        ImageView imgNext = dialog.findViewById(R.id.imgnext);
        ImageView imgBack = dialog.findViewById(R.id.imgback);
        ImageView imgCall = dialog.findViewById(R.id.imgcall);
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
            public void onClick(View view) {
                // At either end the button redraws the current image instead of wrapping, so index
                // stays within 0 to 4.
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
            public void onClick(View view) {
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
            public void onClick(View view) {
                dialog.dismiss();
                Utils.dialPhone(getActivity(), "*110#");
            }
        });

        dialog.show();
    }


    /**
     * Validates in a fixed order and stops at the first failure with a toast or alert, so nothing
     * is sent until every check passes. Position 0 is rejected by showing the prompt text itself
     * as the message.
     */
    private void mobileMoney(){
        String providerId = "0", transactionfee = "0.00", phoneNumber = edtMMNumber.getText().toString().trim(), spMobType = spMobileMoneyType.getSelectedItem().toString().trim();
        if (price == 0) {
            Utils.showToast(getActivity(),
                    "Amount cannot be Zero(0)");
        } else if (spMobileMoneyType.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(),
                    strServiceProvider[0]);
        } else if (edtPayer.getText().toString().length() == 0) {
            Utils.showAlert(getActivity(), "User Action Required",getString(R.string.enter)+" "+getString(R.string.payer));
        } else if (!Utils.isValidPhone(phoneNumber)) {
            Utils.showAlert(getActivity(), "User Action Required",getString(R.string.enter)+" "+getString(R.string.phonenumber));
        } else if (spMobType.toLowerCase().contains("vodafone") && edtVoucherCode.getText().toString().trim().length() == 0) {
            Utils.showAlert(getActivity(), "User Action Required", getString(R.string.enter) + " " + getString(R.string.voucher_number));
        } else {
            try {
                // A local number starting with 0 gets the "+233" prefix in place of that leading
                // 0. For example, "0241234567" becomes "+233241234567". Numbers not starting with
                // 0 are sent as typed.
                if (phoneNumber.substring(0, 1).equalsIgnoreCase("0")) {
                    phoneNumber = phoneNumber.replaceFirst("0", "+233");
                }
                // Finds the first active entry whose name matches the selection, ignoring case. If
                // none matches, providerId stays "0" and 0 is sent.
                for (HashMap<String, String> hm : listOfServiceProvider) {
                    if (hm.get("Payment_Service_Provider_Name").equalsIgnoreCase(spMobileMoneyType.getSelectedItem().toString())) {
                        if (hm.get("Status").equalsIgnoreCase("Active")) {
                            providerId = hm.get("Payment_Service_Provider_Identifier");
                            break;
                        }
                    }
                }

                // The external body is sent as a one-element array. An externalBody that is not a
                // JSON object throws here, and the exception is caught and logged below, so no
                // request goes out.
                JSONObject extObject=new JSONObject(externalBody);
                JSONArray dataArray=new JSONArray();
                dataArray.put(extObject);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("Payment_Service_Provider_Identifier", Integer.valueOf(providerId));
                jsonObj.put("Payment_Amount", String.valueOf(price));
                jsonObj.put("Payment_Mode", spMobileMoneyType.getSelectedItem().toString());
                jsonObj.put("Payer_Payee", edtPayer.getText().toString());
                jsonObj.put("Mobile_Money_Phone_Number", phoneNumber);
                jsonObj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                jsonObj.put("Datetime", Utils.getCurrentTimeAndDate());
                jsonObj.put("Device_ID", FirebaseInstanceId.getInstance().getToken());
                jsonObj.put("Created_By", pref.getName());
                jsonObj.put("Client_Application_Name", "SIMS App");
                // Mobile money always sends a transaction fee of 0.00; the provider fee
                // percentages are not used here.
                jsonObj.put("Transaction_Fee",transactionfee);
                jsonObj.put("Currency_Identifier",currency);
                if(spMobileMoneyType.getSelectedItem().toString().toLowerCase().contains("vodafone")){
                    jsonObj.put("VoucherCode",edtVoucherCode.getText().toString());
                }
                jsonObj.put("External_Transaction_Type", externalType);
                jsonObj.put("External_Transaction_Body", dataArray);

                HashMap hashMap=new HashMap();
                // The endpoint suffix depends on the selected name. The first check is
                // case-sensitive, the second lowercases the name, and every other provider gets
                // the third suffix.
                String newUrl=Constant.URL;
                if(spMobileMoneyType.getSelectedItem().toString().contains("MTN"))
                    newUrl+="paid_services";
                else if (spMobileMoneyType.getSelectedItem().toString().toLowerCase().contains("vodafone")){
                    newUrl+="paid_services_vodafone";
                }else {
                    newUrl+="paid_services_interpay";
                }
                hashMap.put("url",newUrl);
                hashMap.put("body",jsonObj.toString());
                // Posts the JSON body to the chosen URL. The listener below handles the parsed
                // reply or shows the failure text.
                new ParseController(getActivity(), ParseController.HttpMethod.POST, hashMap, true,
                        getString(R.string.loading),new ParseController.AsyncTaskCompleteListener(){
                    @Override
                    public void onSuccess(String result) {
                        try{
                            JSONObject jsObje=new JSONObject(result);
                            // Repeats the case-sensitive check used for the URL, so the provider
                            // sent to the first endpoint also gets the approval-steps screen.
                            if (spMobileMoneyType.getSelectedItem().toString().contains("MTN")) {
                                displayMTN(jsObje);
                            } else {
                                displayOtherNetworks(jsObje);
                            }
                        }catch (Exception e){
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
    }

    /**
     * Validates in a fixed order and stops at the first failure with a toast. Unlike mobileMoney,
     * a phone number starting with 0 is rejected rather than converted. Month, year and CVV are
     * only checked for being non-empty.
     */
    private void cardProcessing() {
        int providerId=0;
        String tranfee="0.00";
        String cardNumber=edtCardNumber.getText().toString().trim();
        String mobileNum=edtCardPhone.getText().toString().trim();
        if(price == 0){
            Utils.showToast(getActivity(),"Amount cannot be Zero(0)");
        }else if(edtName.getText().toString().length()==0){
            Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.payer));
        }else if(!Utils.isValidPhone(mobileNum)){
            Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.phonenumber));
        }else if(cardNumber.length()==0){
            Utils.showToast(getActivity(),getString(R.string.enter)+" "+getString(R.string.card_number));
        }else if(mobileNum.substring(0,1).equalsIgnoreCase("0")){
            Utils.showToast(getActivity(),"Number should be in International Format");
        }else if(visaMasterCard.trim().length()==0){
            Utils.showToast(getActivity(),"Please use Visa or MasterCard ");
        }else if(edtMonth.getText().toString().length()==0){
            Utils.showToast(getActivity(),getString(R.string.enter)+" "+getString(R.string.month));
        }else if(edtYear.getText().toString().length()==0){
            Utils.showToast(getActivity(),getString(R.string.enter)+" "+getString(R.string.year));
        }else if(edtCVV.getText().toString().length()==0){
            Utils.showToast(getActivity(),getString(R.string.enter)+" "+getString(R.string.cvv));
        }else{

            try {
                // Matches the label set by the card-number watcher against provider names. There
                // is no break, so the last match wins. Setting key here is a side effect that
                // sendCardDetails later relies on. If nothing matches, providerId stays 0.
                for (HashMap<String, String> hm : listOfServiceProvider) {
                    if (hm.get("Payment_Service_Provider_Name").equalsIgnoreCase(visaMasterCard)) {
                        providerId = Integer.valueOf(hm.get("Payment_Service_Provider_Identifier"));
                        key=hm.get("Provider_Web_Portal_User_Name");
                    }
                }

                // Only the last four digits of the card are sent
                String newCard=cardNumber;
                // For example, "5500123412341234" is sent as "1234". Numbers of four digits or
                // fewer are sent whole.
                if(cardNumber.length()>4){
                    newCard=cardNumber.substring(cardNumber.length()-4);
                }

                JSONObject extObject=new JSONObject(externalBody);
                JSONArray dataArray=new JSONArray();
                dataArray.put(extObject);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("Payment_Service_Provider_Identifier", providerId);
                jsonObj.put("Payment_Amount", String.valueOf(price));
                jsonObj.put("Payment_Mode", visaMasterCard);
                jsonObj.put("Payer_Payee", edtName.getText().toString());
                jsonObj.put("Mobile_Money_Phone_Number", mobileNum);
                jsonObj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                jsonObj.put("Datetime", Utils.getCurrentTimeAndDate());
                jsonObj.put("Created_By", pref.getName());
                jsonObj.put("Card_Number",newCard);
                jsonObj.put("Client_Application_Name", "SIMS App");
                jsonObj.put("Transaction_Fee",tranfee);
                jsonObj.put("Currency_Identifier",currency);
                jsonObj.put("External_Transaction_Type", externalType);
                jsonObj.put("External_Transaction_Body", dataArray);

                HashMap hashMap=new HashMap();
                // The full card data is not in this request; it only registers the payment. The
                // reply's message drives the gateway step.
                String newUrl=Constant.URL+"paid_service_cardpaymentcc";
                hashMap.put("url",newUrl);
                hashMap.put("body",jsonObj.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, hashMap, true,
                        getString(R.string.loading),new ParseController.AsyncTaskCompleteListener(){
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject res =new JSONObject(result);
                            // Only a reply containing message continues to the gateway form; any
                            // other successful reply shows nothing.
                            if(res.has("message"))
                                sendCardDetails(res.getString("message"));
                        }catch (Exception e){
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
    }

    /**
     * Shows the server's message field when the text is JSON that contains one. Otherwise it shows
     * the raw text, including text that fails to parse as JSON.
     */
    private void displayMessage(String result) {
        try{
            JSONObject jsObject=new JSONObject(result);
            if(jsObject.has("message")){
                Utils.showToast(getActivity(),jsObject.getString("message"));
            }else{
                Utils.showToast(getActivity(),result);
            }
        }catch (Exception e){
            Utils.showToast(getActivity(),result);
        }
    }

    /**
     * Acts only when External_Payment_Id is present. A positive id shows a toast and the approval
     * steps; zero or a negative id shows the JSON via displayMessage. A missing id shows nothing.
     */
    private void displayMTN(JSONObject jsObje) {
        try {
            if (jsObje.has("External_Payment_Id")) {
                if(Integer.valueOf(jsObje.getString("External_Payment_Id")) > 0) {
                    Utils.showToast(getActivity(),getString(R.string.payment_intiated));
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle("Mobile Money Steps");
                    String optionmsg = "Please follow this steps to approve the payment: " +
                            "\n1. Dial *170# " +
                            "\n2. Choose Option: 10) Wallet " +
                            "\n3. Choose Option: 3) My Approvals " +
                            "\n4. Enter your MOMO Pin to retrieve your pending approval list " +
                            "\n5. Choose a pending transaction with amount for the bundle selected " +
                            "\n6. Choose Option 1 to approve";
                    dialog.setMessage(optionmsg);
                    dialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes the dialog and pops the host's back stack before opening the
                            // dialer. ACTION_DIAL only pre-fills the number; it does not place a
                            // call.
                            dismiss();
                            getActivity().getSupportFragmentManager().popBackStack();
                            String ph="*170#";
                            // Uri.fromParts encodes the scheme-specific part, so the '#' stays
                            // part of the number instead of being read as a URI fragment.
                            Uri uri = Uri.fromParts("tel", ph, null);
                            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                            startActivity(intent);
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                } else displayMessage(jsObje.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A positive External_Payment_Id closes the dialog, shows the success alert and pops the back
     * stack. A missing or non-positive id is treated as a failure and shown through
     * displayMessage.
     */
    private void displayOtherNetworks(JSONObject jsonObject) {
        try {
            if (jsonObject.has("External_Payment_Id")
                    && Integer.valueOf(jsonObject.getString("External_Payment_Id")) > 0) {
                dismiss();
                displaySuccessAlert(jsonObject.toString());
                getActivity().getSupportFragmentManager().popBackStack();
            }else{
                displayMessage(jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the message to look like appID-…-paymentId. For example, "A12-77-305" gives appID
     * "A12" and externalPaymentID "305". A message without a hyphen makes substring throw, which
     * is caught and logged, so no form loads.
     */
    private void sendCardDetails(String appandorderID) {
        try{
            final ProgressDialog pdialog = new ProgressDialog(getActivity(), 0);
            String appID=appandorderID.substring(0,appandorderID.indexOf("-"));
            externalPaymentID=appandorderID.substring(appandorderID.lastIndexOf("-")+1,appandorderID.length());
            String tstamp1 = Utils.getCurrentTimeAndDate3();
            String payAmount= String.valueOf(price);
            // The signature input concatenates the amount text, full order id, currency and
            // timestamp. For example, price 25.0 with "A12-77-305" gives "25.0A12-77-305GHS"
            // followed by tstamp1, which is then encrypted with key.
            String hashedData=payAmount+appandorderID+"GHS"+tstamp1;
            String encHashBytes=Utils.encryptText(hashedData,key);
            String encCardNum=Utils.encryptText(edtCardNumber.getText().toString().trim(),key);
            String encCardMonth=Utils.encryptText(edtMonth.getText().toString().trim(),key);
            String encCardYear=Utils.encryptText(edtYear.getText().toString().trim(),key);
            String encCardCVV=Utils.encryptText(edtCVV.getText().toString(),key);
            // Mirrors the posted form fields. It is kept only so cardPaymentCallBack can log the
            // request once Utils.withoutCardData has removed the card data.
            resquestObj = new JSONObject();
            resquestObj.put("signature", encHashBytes);
            resquestObj.put("cardnumber", encCardNum);
            resquestObj.put("cardmonth", encCardMonth);
            resquestObj.put("cardyear", encCardYear);
            resquestObj.put("cvv", encCardCVV);
            resquestObj.put("app_id", appID);
            resquestObj.put("currency", "GHS");
            resquestObj.put("amount", price);
            resquestObj.put("mobile", edtCardPhone.getText().toString());
            resquestObj.put("order_desc", "InfoView Payment");
            resquestObj.put("order_id", appandorderID);
            resquestObj.put("TimeStamp",tstamp1);

            // Hides both the input panel and the result panel so that only the WebView is visible
            // while the gateway page runs.
            relmain.setVisibility(View.GONE);
            llmsg.setVisibility(View.GONE);
            webSite.setVisibility(View.VISIBLE);
            // JavaScript is needed because the generated page submits its form from window.onload.
            webSite.getSettings().setJavaScriptEnabled(true);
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
                    pdialog.hide();
                    // The payment gateway redirects back to our server once the card payment is done
                    if(webSite.getUrl().contains(Constant.URL)) {
                        // Switches to the result panel; tvSucess and tvRefNum are filled in only
                        // after cardPaymentCallBack's requests succeed.
                        relmain.setVisibility(View.GONE);
                        webSite.setVisibility(View.GONE);
                        llmsg.setVisibility(View.VISIBLE);
                        if(isFirstCall) {
                            cardPaymentCallBack(webSite.getUrl());
                        }
                    }
                }
            });
            // Hidden form that is submitted automatically on load
            String htmlForm="<!DOCTYPE html>\n" +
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
                    "        <input id=\"app_id\" name=\"app_id\" type=\"text\" placeholder=\"App ID\" value = \""+TextUtils.htmlEncode(appID)+"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Currency </label>\n" +
                    "        <input id=\"currency\" name=\"currency\" type=\"text\" placeholder=\"Currency\" value = \"GHS\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Amount </label>\n" +
                    "        <input id=\"amount\" name=\"amount\" type=\"text\" placeholder=\"Amount\" value = \""+price+"\">\n" +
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
                    "        <input id=\"mobile\" name=\"mobile\" type=\"text\" placeholder=\"mobile\" value = \""+TextUtils.htmlEncode(edtCardPhone.getText().toString())+"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>order id </label>\n" +
                    "        <input id=\"order_id\" name=\"order_id\" type=\"text\" placeholder=\"order id\" value = \""+TextUtils.htmlEncode(appandorderID)+"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>order desc </label>\n" +
                    "        <input id=\"order_desc\" name=\"order_desc\" type=\"text\" placeholder=\"order desc\" value = \"InfoView Payment\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>return url </label>\n" +
                    "        <input id=\"\" type=\"text\" name=\"return_url\" placeholder=\"return url\" value = \""+Constant.URL+"interpay\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card Number </label>\n" +
                    "        <input id=\"cardnumber\" name=\"cardnumber\" type=\"text\" placeholder=\"Card Number\" value = \""+TextUtils.htmlEncode(encCardNum.trim())+"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card Expiry Month </label>\n" +
                    "        <input id=\"cardmonth\" name=\"cardmonth\" type=\"text\" placeholder=\"Card Expiry Month\" value = \""+TextUtils.htmlEncode(encCardMonth.trim())+"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card Expiry Year </label>\n" +
                    "        <input id=\"cardyear\" name=\"cardyear\" type=\"text\" placeholder=\"Card Expiry Year\" value = \""+TextUtils.htmlEncode(encCardYear.trim())+"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Card CVV </label>\n" +
                    "        <input id=\"cvv\" name=\"cvv\" type=\"text\" placeholder=\"Card CVV\" value = \""+TextUtils.htmlEncode(encCardCVV.trim())+"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>Signature </label>\n" +
                    "        <input id=\"signature\" name=\"signature\" type=\"text\" placeholder=\"Signature\" value = \""+TextUtils.htmlEncode(encHashBytes.trim())+"\">\n" +
                    "        <br>\n" +
                    "\n" +
                    "        <label>TimeStamp </label>\n" +
                    "        <input id=\"TimeStamp\" name=\"TimeStamp\" type=\"text\" placeholder=\"TimeStamp\" value = \""+TextUtils.htmlEncode(tstamp1)+"\">\n" +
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
            // The form's return_url is Constant.URL plus interpay, which is why onPageFinished
            // watches for Constant.URL. The user-derived values are HTML-escaped before going into
            // attributes. The page is Base64-encoded and loaded as data, and its onload script
            // clicks the hidden submit button.
            String base64 = Base64.encodeToString(htmlForm.getBytes(), Base64.NO_PADDING);
            webSite.loadData(base64, "text/html", "base64");

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the gateway's query parameters from the redirect URL, then sends two requests in a
     * chain. First a PUT records the status against externalPaymentID; only after it succeeds does
     * a POST forward the same parameters plus the payer's details. The result panel shows the
     * status, or the failure text from either step.
     */
    private void cardPaymentCallBack( String redirectUrl){
        try {
            final Uri uri = Uri.parse(redirectUrl);
            // Cleared before anything else, so any later onPageFinished for the same return page
            // will not send the requests again.
            isFirstCall=false;
            HashMap<String,String> responseObj=new HashMap<>();
            // getQueryParameter returns null for a parameter that is absent, so the logged map can
            // hold null values.
            responseObj.put("status_code", uri.getQueryParameter("status_code"));
            responseObj.put("status_message", uri.getQueryParameter("status_message"));
            responseObj.put("trans_ref_no", uri.getQueryParameter("trans_ref_no"));
            responseObj.put("order_id", uri.getQueryParameter("order_id"));
            responseObj.put("signature", uri.getQueryParameter("signature"));
            //Request and response
            JSONObject backRequest=new JSONObject();
            // Integer.valueOf throws when externalPaymentID is not numeric. The catch below then
            // logs it, and neither request is sent.
            backRequest.put("External_Payment_Identifier",Integer.valueOf(externalPaymentID));
            backRequest.put("External_Payment_Status",uri.getQueryParameter("status_message"));
            backRequest.put("External_Payment_Status_Code",uri.getQueryParameter("status_code"));
            // The log combines the stored request with its card data removed and the raw redirect
            // parameters.
            backRequest.put("Request_Response_Message_Content","Request: "+Utils.withoutCardData(resquestObj).toString()+" Response: "+responseObj.toString());
            backRequest.put("MTN_Invoice_Identifier_Received",uri.getQueryParameter("trans_ref_no"));

            HashMap hashMap = new HashMap();
            hashMap.put("url",Constant.URL+ "paid_services_cardpaymentcc");
            hashMap.put("body", backRequest.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.PUT, hashMap,
                    true,"Processing...", new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject postBack=new JSONObject();
                        // JSONObject.put with a null value removes the key, so missing parameters
                        // are left out. The exception is status_code, which String.valueOf turns
                        // into the text "null".
                        postBack.put("status_code", String.valueOf(uri.getQueryParameter("status_code")));
                        postBack.put("status_message", uri.getQueryParameter("status_message"));
                        postBack.put("trans_ref_no", uri.getQueryParameter("trans_ref_no"));
                        postBack.put("order_id", uri.getQueryParameter("order_id"));
                        postBack.put("signature", uri.getQueryParameter("signature"));
                        postBack.put("name",edtName.getText().toString());
                        postBack.put("mobile",edtCardPhone.getText().toString());
                        postBack.put("email",pref.getSchoolEmail());

                        HashMap cpb=new HashMap();
                        cpb.put("url",Constant.URL + "interpay_callback");
                        cpb.put("body",postBack.toString());
                        new ParseController(getActivity(), ParseController.HttpMethod.POST, cpb,
                                true,"Processing...", new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    tvSucess.setText(uri.getQueryParameter("status_message"));
                                    // The reference shown is externalPaymentID taken from the
                                    // order message, not the gateway's trans_ref_no.
                                    tvRefNum.setText("Reference Number: "+externalPaymentID);
                                }catch (Exception e){
                                    tvSucess.setText(result);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String result) {
                                tvSucess.setText(result);
                            }
                        });


                    }catch (Exception e){
                        tvSucess.setText(result);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {
                    tvSucess.setText(result);
                }
            });

            // btnOkay only gets its listener here, so the result panel's button closes the dialog
            // and pops the back stack only after a callback has started.
            btnOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
