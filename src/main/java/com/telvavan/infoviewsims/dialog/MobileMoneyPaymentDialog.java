package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One online (mobile money) payment from BankActivityReport's online tab: who paid, from which
 * number, through which provider, the amount and fee and the provider's status code. "Pay" sends
 * the payment request for this row again to the provider's endpoint (the same endpoints
 * PayBillUIFragment uses). The payer still has to approve it on the phone, so the dialog shows the
 * status the server returns and never reports the bill as paid on its own account.
 */
public class MobileMoneyPaymentDialog extends BaseDialogFragment {

    /**
     * The tapped online-payment row, assigned by the caller before show(). Keys read: Name,
     * Classroom_Name, Payer_Payee, Mobile_Money_Phone_Number, Payment_Mode, Created_Datetime,
     * Amount, Transaction_Fee, Status_Code, Payment_Detail_Comment,
     * Payment_Service_Provider_Transaction_Identifier, Student_Identifier,
     * Student_Bill_General_Ledger_Identifier, Currency_Identifier, Currency_Short_Symbol.
     */
    public static HashMap<String, String> hashMap;

    private UserPreference pref;
    private TextView tvResult;
    private Button btnPay;

    public static MobileMoneyPaymentDialog newInstance() {
        MobileMoneyPaymentDialog dialog = new MobileMoneyPaymentDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mobilemoneypaymentdialog, container, false);
        pref = new UserPreference(getActivity());
        if (hashMap == null || hashMap.size() == 0) {
            dismiss();
            return view;
        }
        LinearLayout llItems = (LinearLayout) view.findViewById(R.id.llitemsrevenue);
        tvResult = (TextView) view.findViewById(R.id.tvresult);
        btnPay = (Button) view.findViewById(R.id.btnpay);

        addDetailRow(inflater, llItems, "Student", getTextDesk(hashMap.get("Name")));
        addDetailRow(inflater, llItems, "Classroom", getTextDesk(hashMap.get("Classroom_Name")));
        addDetailRow(inflater, llItems, "Payer", getTextDesk(hashMap.get("Payer_Payee")));
        addDetailRow(inflater, llItems, "Phone number", getTextDesk(hashMap.get("Mobile_Money_Phone_Number")));
        addDetailRow(inflater, llItems, "Provider", getTextDesk(hashMap.get("Payment_Mode")));
        addDetailRow(inflater, llItems, "Date", getTextDesk(Utils.getDateForAPP(hashMap.get("Created_Datetime"))));
        addDetailRow(inflater, llItems, "Amount", amount(hashMap.get("Amount")));
        addDetailRow(inflater, llItems, "Transaction fee", amount(hashMap.get("Transaction_Fee")));
        addDetailRow(inflater, llItems, "Provider reference", getTextDesk(hashMap.get("Payment_Service_Provider_Transaction_Identifier")));
        addDetailRow(inflater, llItems, "Status code", getTextDesk(hashMap.get("Status_Code")));
        addDetailRow(inflater, llItems, "Comment", getTextDesk(hashMap.get("Payment_Detail_Comment")));

        view.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getServiceProvider();
            }
        });
        return view;
    }

    /**
     * Looks up the provider named by the row's Payment_Mode among the school's active payment
     * service providers, then sends the payment request. A mode with no active provider is sent
     * with provider "0", as the bill payment screen does.
     */
    private void getServiceProvider() {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "service_provider?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (!isAdded()) {
                    return;
                }
                String providerId = "0";
                try {
                    JSONArray array = new JSONArray(response);
                    String strMode = getText(hashMap.get("Payment_Mode")).trim();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (object.optString("Payment_Service_Provider_Name").trim().equalsIgnoreCase(strMode)
                                && object.optString("Status").equalsIgnoreCase("Active")) {
                            providerId = object.optString("Payment_Service_Provider_Identifier");
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendPayment(providerId);
            }

            @Override
            public void onFailed(String reason) {
                if (isAdded()) {
                    displayErrorAlert(reason);
                }
            }
        });
    }

    /**
     * Posts the payment request. The endpoint follows the provider named in Payment_Mode: MTN to
     * paid_services, Vodafone to paid_services_vodafone, AirtelTigo to paid_services_airteltigo and
     * every other provider to paid_services_interpay.
     */
    private void sendPayment(String providerId) {
        try {
            JSONObject pay = new JSONObject();
            pay.put("Student_Identifier", Integer.valueOf(convertNullToZero(hashMap.get("Student_Identifier"))));
            pay.put("Payment_Service_Provider_Identifier", Integer.valueOf(convertNullToZero(providerId)));
            pay.put("Payment_Amount", getText(hashMap.get("Amount")));
            pay.put("Payment_Mode", getText(hashMap.get("Payment_Mode")));
            pay.put("Payer_Payee", getText(hashMap.get("Payer_Payee")));
            pay.put("Mobile_Money_Phone_Number", getText(hashMap.get("Mobile_Money_Phone_Number")));
            pay.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            pay.put("Datetime", Utils.getCurrentTimeAndDate());
            pay.put("Created_By", pref.getName());
            pay.put("Student_Bill_General_Ledger_Identifier", getText(hashMap.get("Student_Bill_General_Ledger_Identifier")));
            pay.put("Client_Application_Name", "SIMS App");
            pay.put("Transaction_Fee", convertNullToZero(hashMap.get("Transaction_Fee")));
            pay.put("Currency_Identifier", getText(hashMap.get("Currency_Identifier")));

            String strMode = getText(hashMap.get("Payment_Mode")).toLowerCase();
            String url = Constant.URL;
            url += strMode.contains("mtn") ? "paid_services"
                    : strMode.contains("vodafone") ? "paid_services_vodafone"
                    : strMode.contains("airteltigo") ? "paid_services_airteltigo"
                    : "paid_services_interpay";

            Map<String, String> map = new HashMap<>();
            map.put("url", url);
            map.put("body", pay.toString());
            // One request per opening: the button stays off while the answer is shown, so the
            // same payment is not requested twice by a double tap.
            btnPay.setEnabled(false);
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    if (isAdded()) {
                        showResult(response);
                    }
                }

                @Override
                public void onFailed(String reason) {
                    if (isAdded()) {
                        btnPay.setEnabled(true);
                        tvResult.setVisibility(View.VISIBLE);
                        tvResult.setText("Payment not sent.");
                        displayErrorAlert(reason);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows what the server answered. An External_Payment_Id above 0 means the request reached the
     * provider; the payment itself is only done once the payer approves it, so the status the
     * server sends is shown as it is, and without one the payment is shown as not yet paid.
     */
    private void showResult(String response) {
        tvResult.setVisibility(View.VISIBLE);
        try {
            JSONObject object = new JSONObject(response);
            String strStatus = "";
            String[] statusKeys = {"Status", "status", "Payment_Status", "Bill_Status"};
            for (String key : statusKeys) {
                if (object.has(key) && getText(object.optString(key)).trim().length() > 0) {
                    strStatus = object.optString(key);
                    break;
                }
            }
            String strMessage = getText(object.optString("message")).trim();
            if (object.has("External_Payment_Id") && Integer.valueOf(convertNullToZero(object.optString("External_Payment_Id"))) > 0) {
                String text = "Payment request sent (reference " + object.optString("External_Payment_Id") + ").\nStatus: "
                        + (strStatus.length() > 0 ? strStatus : "not paid yet, waiting for the payer's approval");
                if (strMessage.length() > 0) {
                    text = text + "\n" + strMessage;
                }
                tvResult.setText(text);
            } else {
                btnPay.setEnabled(true);
                String text = "Payment not started.";
                if (strStatus.length() > 0) {
                    text = text + "\nStatus: " + strStatus;
                }
                if (strMessage.length() > 0) {
                    text = text + "\n" + strMessage;
                }
                tvResult.setText(text);
            }
        } catch (Exception e) {
            btnPay.setEnabled(true);
            tvResult.setText("Payment not started.\n" + getText(response));
        }
    }

    /**
     * Formats an amount with Utils.dFormatter after the row's currency symbol. A blank or "null"
     * amount counts as zero.
     */
    private String amount(String value) {
        return getText(hashMap.get("Currency_Short_Symbol")) + " "
                + Utils.dFormatter.format(Double.valueOf(convertNullToZero(value)));
    }
}
