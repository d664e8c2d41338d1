/*
 * Lets a user edit an already recorded student payment and posts the change to the
 * transaction/pay_reversal endpoint. The payment arrives as a serialized HashMap under "map" in
 * the arguments. initUI fills the views from it, and getBankAccounts must run afterwards because
 * it reads that map and the bank account field. Bank accounts come from a JSON cache in
 * UserPreference and are kept in two lists, one of maps and one of labels, that share indices.
 * Submitting checks a permission flag, validates the form in a fixed order, may ask for
 * confirmation when the new amount goes beyond what the bill allows, and then sendData builds and
 * sends the request body.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyPaidPaymentFragment extends BaseFragment {

    private int studentId = 0;
    private TextView tvStudentName, tvClassroom;
    private EditText etUpdatedDate;
    private TextView tvTotalAmount, tvCurrPayment, tvAmountRem, tvOriginalBill;
    private EditText  etAmountCollected,etPaidBy,etReasonforchange,etChequeNumber;
    private AutoCompleteTextView spnBankAccount, spnModeOfPayment;
    private String[] strPaymentType,strPaymentMode,strBankAccount;
    /**
     * hashMap holds the payment being edited, as read from the "map" argument, and every prefilled
     * value and the currency filter come from it.
     */
    private HashMap<String,String> hashMap,hashMap2;
    private ArrayList<HashMap<String,String>> listOfAccountType = new ArrayList<>();
    private ArrayList<HashMap<String,String>> listOfBankAccount = new ArrayList<>();
    private List<String> listBank=new ArrayList<String>();
    /**
     * Holds the payment-mode resource array without its first entry. That first entry is only used
     * as the toast text when the mode is invalid.
     */
    private List<String> listPaymentMode=new ArrayList<String>();
    private UserPreference pref;
    /**
     * Parsed from the payment's General_Ledger_Identifier and sent as the ledger to change. A
     * value of 0 stops submission at the first validation check.
     */
    private int generalLearderId=0;

    /**
     * The bundle must carry the payment map under "map", or initUI pops the back stack instead of
     * building the form.
     */
    public static ModifyPaidPaymentFragment newInstance(Bundle bundle) {
        ModifyPaidPaymentFragment mFragment = new ModifyPaidPaymentFragment();
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref=new UserPreference(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.modifypaidpayment, container, false);
        // onCreateView runs before onActivityCreated in the fragment lifecycle, so this assignment
        // is the one initUI and getBankAccounts actually use.
        pref=new UserPreference(getActivity());
        initUI(view);
        getBankAccounts();
        setTitle(getString(R.string.updatepayment));
        return view;
    }

    private void initUI(View view) {
        Bundle bundle=getArguments();
        hashMap=(HashMap<String, String>) bundle.getSerializable("map");
        // Without a payment there is nothing to edit, so the fragment leaves and the remaining
        // views stay unbound.
        if(hashMap==null) {
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        // The map must hold a whole number here, because Integer.parseInt throws on anything else.
        generalLearderId=Integer.parseInt(hashMap.get("General_Ledger_Identifier"));
        etUpdatedDate = (EditText) view.findViewById(R.id.etupdateddate);
        // The payment's creation time becomes the default updated date, and the picker behind
        // imgduedate can change it.
        etUpdatedDate.setText(Utils.getDateForAPP(getText(hashMap.get("Created_Datetime"))));
        etAmountCollected = (EditText) view.findViewById(R.id.etamountcollected);
        etPaidBy = (EditText) view.findViewById(R.id.etpaidby);
        etReasonforchange = (EditText) view.findViewById(R.id.etreasonforchange);
        etChequeNumber = (EditText) view.findViewById(R.id.etcheque);
        spnBankAccount=(AutoCompleteTextView) view.findViewById(R.id.spbankaccount);
        spnModeOfPayment=(AutoCompleteTextView) view.findViewById(R.id.spnmodeofpayment);
        ImageView imgBankAccount=(ImageView) view.findViewById(R.id.imgbankaccount);
        ImageView imgModeOfPayment=(ImageView) view.findViewById(R.id.imgmodeofpayment);

        strPaymentMode = getResources().getStringArray(R.array.selectmodeofpayment);
        strBankAccount = getResources().getStringArray(R.array.selectaccounttype);

        for(String strMode:strPaymentMode){
            listPaymentMode.add(strMode);
        }
        // Dropping the prompt entry means the prompt text can never pass the
        // listPaymentMode.contains check in onClickSubmit.
        listPaymentMode.remove(0);
        setDropdownFilter(spnModeOfPayment, imgModeOfPayment, listPaymentMode);
        // listBank is still empty at this point and is filled by getBankAccounts right after
        // initUI returns.
        setDropdownFilter(spnBankAccount, imgBankAccount, listBank);

        //Set details
        tvStudentName = (TextView) view.findViewById(R.id.tvname);
        tvClassroom = (TextView) view.findViewById(R.id.tvclassroom);
        tvCurrPayment = (TextView) view.findViewById(R.id.tvcurrpayment);
        tvOriginalBill = (TextView) view.findViewById(R.id.tvoriginbill);
        tvAmountRem = (TextView) view.findViewById(R.id.tvbalance);
        tvStudentName.setText(getString(R.string.name) +": "+hashMap.get("Name"));
        tvClassroom.setText(getString(R.string.classroom)+": "+hashMap.get("Classroom_Name"));
        tvCurrPayment.setText(getString(R.string.current_payment)+": "+hashMap.get("Currency_Short_Symbol") +" "+hashMap.get("Original_Amount"));
        tvOriginalBill.setText(getString(R.string.original_amout)+": "+hashMap.get("Currency_Short_Symbol")+" "+hashMap.get("Bill_Original_Amount"));
        tvAmountRem.setText(getString(R.string.amount_remaining)+": "+hashMap.get("Currency_Short_Symbol")+" "+hashMap.get("Bill_Amount"));
        etPaidBy.setText(hashMap.get("Payer_Payee"));
        etReasonforchange.setText(hashMap.get("Transaction_Description"));
        // The stored mode may not appear in listPaymentMode, which is why onClickSubmit also
        // accepts any mode text containing "online".
        spnModeOfPayment.setText(hashMap.get("Payment_Mode"));

        // Only the visibility is restored here and the field stays empty, so submitting such a
        // payment means typing the cheque number again.
        if(getText(hashMap.get("Cheque")).trim().length()>0)
            etChequeNumber.setVisibility(View.VISIBLE);

        spnModeOfPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The match is case-sensitive. Clearing the text before hiding the field keeps a
                // stale cheque number out of the request body.
                if(spnModeOfPayment.getText().toString().contains("Cheque"))
                    etChequeNumber.setVisibility(View.VISIBLE);
                else {
                    etChequeNumber.setText("");
                    etChequeNumber.setVisibility(View.GONE);
                }
            }
        });
        view.findViewById(R.id.imgduedate).setOnClickListener(mShowDatePickerDueDate);

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the update permission, only an alert is shown and nothing is validated
                // or sent.
                if(pref.getPERMISSION_UPDATEPAYMENTDETAILS())
                    onClickSubmit();
                else
                    Utils.showAlert(getActivity(),"Permission",getString(R.string.permissionmsg));
            }
        });
        tvTotalAmount = (TextView) view.findViewById(R.id.tvtotalamount);

    }

    /**
     * Builds listOfBankAccount and listBank in parallel, index for index. A blank account name
     * falls back to the bank name, and a repeated display name gets the account identifier, so
     * indexOf in sendData finds the picked account.
     */
    private void getBankAccounts(){
        // Clearing both lists together keeps their indices paired if this runs more than once.
        listOfBankAccount.clear();
        listBank.clear();

            try {

                // A malformed cache, or a missing field in any account object, throws here or
                // below and lands in the catch. listBank is only filled after the loop, so it
                // stays empty and no account can pass the submit check.
                JSONArray jsonArray=new JSONArray(pref.getBankAccountCache());

                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    JSONObject object = jsonArray.getJSONObject(i);
                    hashMap.put("School_Bank_Account_Identifier", object.getString("School_Bank_Account_Identifier"));
                    hashMap.put("Bank_Account_Name", object.getString("Bank_Account_Name"));
                    hashMap.put("Mobile_Money_Number", object.getString("Mobile_Money_Number"));
                    hashMap.put("Bank_Name", object.getString("Bank_Name"));
                    hashMap.put("Currency_Identifier", object.getString("Currency_Identifier"));

                    // keep only accounts in the payment's currency
                    if(getText(this.hashMap.get("Currency_Identifier")).equalsIgnoreCase(object.getString("Currency_Identifier")))
                    listOfBankAccount.add(hashMap);
                }

                if(listOfBankAccount.size()>0) {
                    for (HashMap<String, String> hashMapBank : listOfBankAccount) {
                        listBank.add(accountLabel(listBank, hashMapBank));

                    }

                    // The first label containing "cash" in any case is picked as a default
                    // account.
                    for(int i=0;i<listBank.size();i++){
                        if(listBank.get(i).toLowerCase().contains("cash")){
                            spnBankAccount.setText(listBank.get(i));
                            break;
                        }
                    }
                    // The loop's local hashMap is out of scope here, so this reads the payment's
                    // map, and its stored account name replaces the text set by the loop above.
                    spnBankAccount.setText(hashMap.get("Bank_Account_Name"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    private void onClickSubmit(){

        // Each check shows its own toast and stops at the first failure, so only one problem is
        // reported per tap.
        if(generalLearderId==0)
           Utils.showToast(getActivity(), getString(R.string.selectstudent));
       else if(getText(etAmountCollected.getText().toString()).trim().length()==0)
           Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.amount1));
       else if(!listBank.contains(spnBankAccount.getText().toString()))
           Utils.showToast(getActivity(), strBankAccount[0]);
       else if(!listPaymentMode.contains(spnModeOfPayment.getText().toString()) && !spnModeOfPayment.getText().toString().toLowerCase().contains("online"))
           Utils.showToast(getActivity(), strPaymentMode[0]);
       else if(getText(etPaidBy.getText().toString()).trim().length()==0)
           Utils.showToast(getActivity(), getString(R.string.no_payername));
       else if(getText(etReasonforchange.getText().toString()).trim().length()==0)
           Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.comments));
       else if(etChequeNumber.getVisibility()==View.VISIBLE && etChequeNumber.getText().toString().trim().length()==0)
           Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.cheque_number));
       else if(hashMap.containsKey("Bill_Amount")){

           double billAmout=Double.valueOf(convertNullToZerp(hashMap.get("Bill_Amount")));
           double paidAmount=Double.valueOf(convertNullToZerp(hashMap.get("Original_Amount")));
           double newPayment;
           try {
               // A non-numeric amount gets the same toast as an empty one and stops here.
               newPayment=Double.valueOf(etAmountCollected.getText().toString());
           } catch (NumberFormatException e) {
               Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.amount1));
               return;
           }
           double balanceAmount=0;
           boolean isDisplay=false;

           // With nothing left on the bill, any raise above the current payment is excess: paid
           // 100 and new 130 gives 30. A negative bill amount matches neither branch and never
           // shows the dialog.
           if(billAmout==0 && newPayment>paidAmount) {
                balanceAmount = newPayment-paidAmount;
                isDisplay=true;
           } else if(billAmout>0) {
               // The remaining balance plus the current payment is the most the new amount may
               // cover. For example, bill 50 and paid 100 give a total of 150, so a new amount of
               // 180 leaves 30 to become an advance.
               double totalAmount=billAmout+ paidAmount;
               if(newPayment>totalAmount) {
                   balanceAmount = newPayment - totalAmount;
                   isDisplay=true;
               }
           }

           if(isDisplay){
               final AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
               // balanceAmount is printed as a raw double, for example "30.0".
               builder.setMessage("Payment amount exceed bill amount by "+balanceAmount+".\n" +
                               " An advance payment record will be created for the exceeded amount.");
               builder.setPositiveButton("Yes, Update payment amount and Create Advance Payment", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialogInterface, int i) {
                       dialogInterface.dismiss();
                        sendData();
                   }
               });
               // Declining only closes the dialog, so the user can change the amount and submit
               // again.
               builder.setNegativeButton("No, Edit Amount", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialogInterface, int i) {
                      dialogInterface.dismiss();
                   }
               });
               builder.create().show();
           } else
               sendData();
       }
        else
            sendData();

    }

    private void sendData(){
        // Any exception while building the body lands in the outer catch, which prints the trace,
        // and no request is sent.
        try {
            // sendData is only reached after onClickSubmit has confirmed the label is in listBank,
            // so this index selects the matching map in listOfBankAccount.
            int bankAccPosition=listBank.indexOf(spnBankAccount.getText().toString());
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("New_Amount", Double.valueOf(etAmountCollected.getText().toString()));
            jsonObject.put("General_Ledger_Identifier",generalLearderId);
            jsonObject.put("trans_desc", etReasonforchange.getText().toString());
            jsonObject.put("payment_mode", spnModeOfPayment.getText().toString());
            jsonObject.put("payer_payee", etPaidBy.getText().toString());
            // The cheque number is always sent, and it is blank when the field was hidden because
            // hiding clears it.
            jsonObject.put("cheque_number",etChequeNumber.getText().toString());
            jsonObject.put("bank_account_id", listOfBankAccount.get(bankAccPosition).get("School_Bank_Account_Identifier"));
            jsonObject.put("updated_by", pref.getName());
            jsonObject.put("updated_datetime", Utils.sendDateToApi(etUpdatedDate.getText().toString()));
            jsonObject.put("Activity_Log_Data", userActivityLog(pref.getUserId(),"Financial Management","Update Student Payment"));
            Log.e("json", jsonObject.toString());
            Map<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("url", Constant.URL + "transaction/pay_reversal");
            urlParams.put("body", jsonObject.toString());
            ParseController mParseController = new ParseController(getActivity(),
                    ParseController.HttpMethod.POST, urlParams, true,
                    getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                @Override
                public void onSuccess(String result) {
                    // The response is expected to be a JSON array. Only a first object with a
                    // Message shows the success alert and leaves the fragment. An empty array, or
                    // no Message, does nothing visible.
                    try {
                        JSONArray jArray=new JSONArray(result);

                        if(jArray.length()>0){
                            JSONObject object=jArray.getJSONObject(0);
                            if(object.has("Message")){
                                Utils.showAlert(getActivity(),"Success",object.getString("Message"));
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        }
                    } catch (Exception e) {
                        // A response that is not a JSON array is shown as it was received, through
                        // the success alert.
                        displaySuccessAlert(result);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error) {
                    displayErrorAlert(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * date picker handling for due date
     */
    private View.OnClickListener mShowDatePickerDueDate = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DatePickerFragment date = new DatePickerFragment();
            // Only imgduedate is given this listener, so the picker is always tied to
            // etUpdatedDate.
            if (v.getId() == R.id.imgduedate) {
                date.setEditTextToDisplay(etUpdatedDate);
            }
            date.show(getChildFragmentManager(), null);
        }
    };
}
