/*
 * Validates the vendor form and posts it as JSON to the school vendors endpoint. When the reply
 * carries a message, it either closes the screen (if opened from an expense form) or clears the
 * fields for another entry. The name is required. E-mail and mobile are optional but must pass
 * format checks when given. Every check and the request itself happen in submit, which the submit
 * button triggers.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Creates a school vendor (name, e-mail, mobile number). When opened from an expense form with
 * the argument "from" = "newvendor", the screen closes after the vendor is saved, and the form
 * preselects the new vendor by the name left in strVendorName.
 */
public class CreateNewVendorFragment extends BaseFragment {

    /**
     * Name of the vendor created last. The expense screens read it when they are shown again.
     */
    public static String strVendorName;

    /**
     * Form inputs, read by submit and cleared by its success callback.
     */
    private EditText etVendorName, etVendorEmail, etVendorMobile;
    private UserPreference pref;
    /**
     * Set once in onCreateView from the arguments; it decides whether a successful save closes the
     * screen.
     */
    private boolean fromExpense = false;

    /**
     * Factory that attaches the arguments, for example a bundle with from set to newvendor for the
     * close-after-save behaviour.
     */
    public static CreateNewVendorFragment newInstance(Bundle bundle) {
        CreateNewVendorFragment fragment = new CreateNewVendorFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.createnewvendor, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.setupnewvendor));
        etVendorName = view.findViewById(R.id.etvendorname);
        etVendorEmail = view.findViewById(R.id.etvendoremail);
        etVendorMobile = view.findViewById(R.id.etvendormobile);
        Bundle bundle = getArguments();
        // Only the exact value newvendor turns it on; a missing bundle or any other value leaves
        // the screen open after saving.
        fromExpense = bundle != null && "newvendor".equals(bundle.getString("from"));
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return view;
    }

    private void submit() {
        // Fields are trimmed, so input made only of spaces counts as empty.
        final String strName = etVendorName.getText().toString().trim();
        String strEmail = etVendorEmail.getText().toString().trim();
        String strMobile = etVendorMobile.getText().toString().trim();
        if (strName.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.name));
            return;
        }
        // Empty e-mail and mobile are allowed and are sent as empty strings; only non-empty values
        // must pass validation.
        if (strEmail.length() > 0 && !Utils.isValidEmail(strEmail)) {
            Utils.showToast(getActivity(), getString(R.string.invalid_email));
            return;
        }
        if (strMobile.length() > 0 && !Utils.isValidPhone(strMobile)) {
            Utils.showToast(getActivity(), getString(R.string.phonenoerror));
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            // A non-numeric stored school id makes parseInt throw; the outer catch then ends
            // submit before any request is made.
            obj.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
            obj.put("Vendor_Name", strName);
            obj.put("Vendor_Email_Address", strEmail);
            obj.put("Vendor_Mobile_Number", strMobile);
            obj.put("Created_By", pref.getName());
            obj.put("Updated_By", pref.getName());
            obj.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Administration", "Setup New Vendor"));
            HashMap<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "school/vendors");
            params.put("body", obj.toString());
            // POST shown with a loading message; the callbacks below run once the server answers.
            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        // Only a reply with a message key counts as success here; without it the
                        // form keeps its values and just the alert is shown.
                        if (object.has("message")) {
                            // Set before the branch, so the expense form can preselect the vendor
                            // whether or not this screen closes.
                            strVendorName = strName;
                            if (fromExpense) {
                                Utils.showToast(getActivity(), object.getString("message"));
                                // Returns right after going back, so no success alert is shown
                                // over the previous screen; the toast carries the server message
                                // instead.
                                getActivity().getSupportFragmentManager().popBackStack();
                                return;
                            }
                            etVendorName.setText("");
                            etVendorEmail.setText("");
                            etVendorMobile.setText("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Also runs when the reply had no message key or could not be parsed.
                    displaySuccessAlert(result);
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
}
