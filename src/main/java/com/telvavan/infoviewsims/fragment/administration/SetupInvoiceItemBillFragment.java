/*
 * Creates an invoice bill item for the current school from a form. On view creation it inflates
 * the form, creates a DatabaseHelper and asks the server for the school's revenue account types,
 * keeping the default revenue entry in mapRevenueInvoice. The submit button checks the name and
 * priority, builds a two-part JSON body and POSTs it; the revenue account id is part of that body
 * only if the account-type response has already filled the map. A successful save reloads the bill
 * items through LoginFragment and clears the form. A separate vendor request fills the list view
 * through chkResponse and VendorsAdapter.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.adapter.VendorsAdapter;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.LoginFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetupInvoiceItemBillFragment extends BaseFragment {

    private EditText etItemName, etItemDesc, etDefaultAmount, etPriority, etTag;
    private ListView listView;
    private UserPreference pref;
    private List<HashMap<String, String>> list = new ArrayList<>();
    private DatabaseHelper dbHelper;
    /**
     * Written by the getSubAccountID success callback and read by callWebserVice; it stays empty
     * until that response arrives with a matching entry, and if several entries match, each later
     * one overwrites the earlier values.
     */
    HashMap<String,String> mapRevenueInvoice = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setupinvoiceitembill, container, false);
        // initUI has to run before getSubAccountID because it creates pref, which getSubAccountID
        // reads to build the request URL.
        initUI(rootView);
        // The helper must exist before the account-type request completes, since its success
        // callback saves the response through dbHelper.
        dbHelper = new DatabaseHelper(getActivity());
        getSubAccountID();
        return rootView;
    }

    private void initUI(View rootView) {

        setTitle(getString(R.string.invoicebillitem));
        pref = new UserPreference(getActivity());
        etItemName = (EditText) rootView.findViewById(R.id.etitemname);
        etItemDesc = (EditText) rootView.findViewById(R.id.etitemdesc);
        etDefaultAmount = (EditText) rootView.findViewById(R.id.etdefaultamount);
        etPriority = (EditText) rootView.findViewById(R.id.etpriority);
        etTag = (EditText) rootView.findViewById(R.id.etgrouptag);
        listView = (ListView) rootView.findViewById(R.id.lvvendors);

        rootView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callWebserVice();
            }
        });

    }

    /**
     * Only the item name and priority are required; description, default amount and group tag may
     * be sent as empty strings.
     */
    private void callWebserVice() {

        String itemname = etItemName.getText().toString().trim();
        String itemdesc = etItemDesc.getText().toString().trim();
        String defamount = etDefaultAmount.getText().toString().trim();
        String priority = etPriority.getText().toString().trim();
        if (itemname.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.invoiceitemname));
        } else if (priority.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.priority));
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                JSONObject mainObj = new JSONObject();
                // If the stored school id is not a number, parseInt throws, the outer catch only
                // prints the trace, and no request is sent and no message is shown.
                mainObj.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
                mainObj.put("School_Invoice_Item_Name", itemname);
                mainObj.put("School_Invoice_Item_Description", itemdesc);
                // The amount goes out as the trimmed text without any numeric check, so an empty
                // field sends an empty string.
                mainObj.put("Default_Amount", defamount);
                mainObj.put("Created_By", pref.getName());
                mainObj.put("Priority", priority);
                mainObj.put("Group_Tag", etTag.getText().toString());

                JSONObject mainObj2 = new JSONObject();
                mainObj2.put("Revenue_Expense", "Revenue");
                // If the user submits before the account-type response has filled the map, or if
                // no entry matched, Sub_Category_Account_Id is left out of the body entirely.
                if(mapRevenueInvoice.size()>0){
                    mainObj2.put("Sub_Category_Account_Id", mapRevenueInvoice.get("GL_Account_Type_Identifier"));
                }


                jsonObject.put("Invoice_Item_Details", mainObj);
                jsonObject.put("Invoice_Item_Account_Details", mainObj2);


                Map<String, String> params = new HashMap<String, String>();
                params.put("url", Constant.URL + "school/invoice_item");
                params.put("body", jsonObject.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A save counts as successful only when the response object carries
                            // School_Invoice_Item_Identifier; any other reply leaves the form
                            // filled and shows nothing, and a reply that isn't JSON only prints a
                            // trace.
                            if (jsonObject.has("School_Invoice_Item_Identifier")) {
                                // Reloads the school's bill items before the form is cleared, so
                                // the new item is part of the fetched data.
                                LoginFragment.getBillItems(pref.getSchoolId(), getActivity(), pref);
                                Utils.showToast(getActivity(), "Successfully added...");
                                etItemName.setText("");
                                etItemDesc.setText("");
                                etDefaultAmount.setText("");
                                etPriority.setText("");
                                etTag.setText("");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        // Server or network failures are shown as a toast with the text
                        // ParseController passes back, and the form keeps its values for another
                        // try.
                        Utils.showToast(getActivity(), result);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Requests the school's vendors by school id and passes the raw reply to chkResponse, which
     * fills the list view.
     */
    private void callVendorsAPI() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("url", Constant.URL + "school/vendors?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                chkResponse(response);
            }

            @Override
            public void onFailed(String result) {
                Utils.showToast(getActivity(), result);
            }
        });
    }


    /**
     * Clearing first means a repeated response replaces the rows instead of adding to them. For a
     * reply holding two vendor objects, the loop builds two maps of four strings each. If any
     * object lacks one of the four keys, getString throws, the adapter is never set, and the list
     * keeps only the vendors read so far.
     */
    private void chkResponse(String response) {
        list.clear();
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> item = new HashMap<>();
                item.put("School_Vendor_Identifier", jsonObject.getString("School_Vendor_Identifier"));
                item.put("Vendor_Name", jsonObject.getString("Vendor_Name"));
                item.put("Vendor_Mobile_Number", jsonObject.getString("Vendor_Mobile_Number"));
                item.put("Vendor_Email_Address", jsonObject.getString("Vendor_Email_Address"));
                list.add(item);
            }

            VendorsAdapter adapter = new VendorsAdapter(getActivity(), list);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Loads the school's default revenue account type
    private void getSubAccountID() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("url", Constant.URL + "school/account_types?school_id=" + pref.getSchoolId()+"&account_name=revenue");
        params.put("apiName", "getRevenueAccountType");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The raw response is cached for this user under "getRevenue" before it is
                    // parsed, so it is stored even if parsing later fails.
                    dbHelper.saveCachedAPIs(pref.getUserId(),"getRevenue",response);
                    JSONArray jsonArray = new JSONArray(response);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // An entry is taken only when Revenue_Expense is "Revenue" and
                            // Default_Revenue_Account_Indicator is "1", both compared without
                            // regard to case; for example, an entry whose indicator is "0" is
                            // skipped.
                            if(jsonObject.getString("Revenue_Expense").equalsIgnoreCase("Revenue") &&
                                    jsonObject.getString("Default_Revenue_Account_Indicator").equalsIgnoreCase("1") ) {
                                // Of the six values copied here, callWebserVice reads only
                                // GL_Account_Type_Identifier.
                                mapRevenueInvoice.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
                                mapRevenueInvoice.put("GL_Account_Type_Parent_Identifier", jsonObject.getString("GL_Account_Type_Parent_Identifier"));
                                mapRevenueInvoice.put("GL_Account_Name", jsonObject.getString("GL_Account_Name"));
                                mapRevenueInvoice.put("GL_Account_Description", jsonObject.getString("GL_Account_Description"));
                                mapRevenueInvoice.put("Revenue_Expense", jsonObject.getString("Revenue_Expense"));
                                mapRevenueInvoice.put("Employee_Vendor", jsonObject.getString("Employee_Vendor"));
                            }
                        }
                    }
                } catch (Exception e) {
                    // A missing key in any entry throws here and stops the loop, so matches in
                    // later entries are never read.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                // On failure the map stays empty, so any later submission goes out without
                // Sub_Category_Account_Id.
                Utils.showToast(getActivity(), result);
            }
        });
    }



}
