/*
 * Records a payment against one bill whose details arrive as fragment arguments. The typed amount
 * must be non-blank, numeric and no larger than the bill's Amount before a request is built.
 * submitData nests Invoice_Details, describing the bill, and Payment_Details, describing this
 * payment, inside a body that also carries date, user and currency, and POSTs it to
 * transaction/expense. An ok status shows a success alert and pops the host's back stack; without
 * arguments the submit button does nothing.
 */
package com.telvavan.infoviewsims.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class RecordExpenseBillPaymentDialog extends BaseDialogFragment {

	private Button btnSubmit;

	private UserPreference pref;
	private EditText etAmount;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recordexpensebillpayment,
				container, false);
		pref = new UserPreference(getActivity());
		etAmount = (EditText) view.findViewById(R.id.edtamount);
		btnSubmit = (Button) view.findViewById(R.id.btnsubmit);

		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitData();
			}
		});

		setTitle(getString(R.string.paybill));
		return view;
	}

	private void submitData() {
		JSONObject jsonBodyObject = new JSONObject(), jsonInVoiceDetails = new JSONObject(), jsonPaymentDetails = new JSONObject();
		Bundle bundle = getArguments();
		if (bundle != null) {
			String amount = etAmount.getText().toString().trim();

			if (amount.length() == 0) {
				Utils.showToast(getActivity(), getString(R.string.enter) + " "
						+ getString(R.string.amount));
				return;
			}

			// Both amounts are parsed as decimals. Paying exactly the bill amount is allowed,
			// and only a larger amount is rejected.
			try {
				// For example, a bill of 100 accepts 100 or 60 but rejects 150. If either value
				// fails to parse, as with "12a", the same prompt as for an empty amount is shown.
				if (Double.parseDouble(amount) > Double.parseDouble(bundle.get(
						"Amount").toString())) {
					Utils.showToast(getActivity(),
							"Payment amount is more than bill amount");
					return;
				}
			} catch (NumberFormatException e) {
				Utils.showToast(getActivity(), getString(R.string.enter) + " "
						+ getString(R.string.amount));
				return;
			}
			try {

                // Name and ids come from the stored user preference; everything else is copied
                // from the arguments as-is.
                jsonBodyObject.put("Created_Datetime", bundle.get("Date"));
                jsonBodyObject.put("Created_By", pref.getName());
                jsonBodyObject.put("Updated_By", pref.getName());
                jsonBodyObject.put("Currency_Identifier",
                        bundle.get("Currency_Identifier"));
                // The argument is read as Transaction_Type but sent under the key Trasaction_Type,
                // here and in the payment details.
                jsonInVoiceDetails.put("Trasaction_Type",
                        bundle.get("Transaction_Type"));
                jsonInVoiceDetails.put("Transaction_Description",
                        bundle.get("Transaction_Description"));
                jsonInVoiceDetails.put("Amount", bundle.get("Amount"));
                jsonInVoiceDetails.put("School_Identifier", pref.getSchoolId());
                jsonInVoiceDetails.put("User_Identifier", pref.getUserId());

                // The presence of a vendor id alone decides the scope; vendor bills also carry the
                // GL document fields, and employee bills carry none.
                if (bundle.containsKey("School_Vendor_Identifier")) {
                    jsonInVoiceDetails.put("Transaction_Scope", "Vendor");
                    jsonInVoiceDetails.put("School_Vendor_Identifier",
                            bundle.get("School_Vendor_Identifier"));
                    jsonInVoiceDetails.put("GL_Document_Type",
                            bundle.get("GL_Document_Type"));
                    jsonInVoiceDetails.put("GL_Document_Content",
                            bundle.get("GL_Document_Content"));
                } else
                    jsonInVoiceDetails.put("Transaction_Scope", "Employee");

                jsonBodyObject.put("Invoice_Details", jsonInVoiceDetails);

                // The invoice carries the full bill amount, and the payment carries only the typed
                // amount, which may be smaller.
                jsonPaymentDetails.put("Amount", amount);
                jsonPaymentDetails.put("Trasaction_Type",
                        bundle.get("Transaction_Type"));
                jsonPaymentDetails.put("Payer_Payee", bundle.get("Payer_Payee"));
                jsonPaymentDetails.put("Transaction_Description",
                        bundle.get("Transaction_Description"));
                jsonPaymentDetails.put("User_Identifier", pref.getUserId());

                jsonBodyObject.put("Payment_Details", jsonPaymentDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}

			HashMap<String, String> params = new HashMap<String, String>();

			params.put("url", Constant.URL + "transaction/expense");
			params.put("body", jsonBodyObject.toString());

			new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true,
					getString(R.string.loading),
					new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String response) {
							// The response can arrive after the dialog has left its activity;
							// returning early avoids calling into a null activity.
							if (getActivity() == null)
								return;
							try {

								JSONObject jsonobject = new JSONObject(response);
								// Only an ok status triggers the alert and the pop. A parsable
								// response with another status shows nothing, while an unparsable
								// one is shown raw as an error.
								if (jsonobject.has("status")
										&& jsonobject.getString("status")
												.equalsIgnoreCase("ok")) {
									displaySuccessAlert("Successfully saved!!!");
									getActivity().getSupportFragmentManager()
											.popBackStack();
								}
							} catch (Exception e) {
								displayErrorAlert(response);
								e.printStackTrace();
							}

						}

						@Override
						public void onFailed(String error) {
							displayErrorAlert(error);
						}
					});

		}

	}
}
