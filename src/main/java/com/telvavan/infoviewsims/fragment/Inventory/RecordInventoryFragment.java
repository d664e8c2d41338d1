/*
 * Screen for recording a received inventory item for the user's school, optionally tied to a
 * branch. As soon as the fragment is created it requests the school's branches, and the reply
 * fills listofBranch and the branch spinner, with a "Select Branch" entry placed first. On submit,
 * sendData checks the fields in a fixed order, builds a JSON body and POSTs it to inventory_item
 * through ParseController. listofBranch is the state these steps share: checkResponse and
 * setBranchSpinner write it, and sendData reads it by the spinner's selected position. Tapping the
 * date icon opens a DatePickerFragment that writes into the receipt date field.
 */
package com.telvavan.infoviewsims.fragment.Inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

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

public class RecordInventoryFragment extends BaseFragment {
    private UserPreference pref;
    private EditText etReceiptDate, etName, etQuantity, etSupplierName, etUnitPrice, etTotal, etDesc;
    private Spinner spBranch, spAdministration;
    private ImageView imgReceiptDate;
    /**
     * Parallel to the branch spinner's entries once setBranchSpinner has run, so the selected
     * position indexes straight into it; starts empty until the branch reply arrives.
     */
    private List<HashMap<String, String>> listofBranch = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new UserPreference(getActivity());
        Map<String, String> map = new HashMap<>();
        // The branch list is filtered by the school id stored in UserPreference, which is put
        // straight into the query string.
        map.put("url", Constant.URL + "school/branch?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map,
                true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        // The loading text passed above is shown during the call; the reply is
                        // handled by checkResponse, and a failure only shows a toast.
                        checkResponse(response);
                    }

                    @Override
                    public void onFailed(String result) {
                        Utils.showToast(getActivity(), result);
                    }
                });

    }

    public static RecordInventoryFragment newInstance(Bundle args) {
        RecordInventoryFragment fragment = new RecordInventoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.createinventoryfragment, container, false);
        pref = new UserPreference(getActivity());
        initUI(v);
        setTitle(getString(R.string.recordinventory));
        return v;
    }

    private void initUI(View view) {
        etName = (EditText) view.findViewById(R.id.etname);
        etDesc = (EditText) view.findViewById(R.id.etdesc);
        etSupplierName = (EditText) view.findViewById(R.id.etsuppliername);
        etReceiptDate = (EditText) view.findViewById(R.id.etreceiptdate);
        etQuantity = (EditText) view.findViewById(R.id.etquantity);
        etUnitPrice = (EditText) view.findViewById(R.id.etunitprice);
        etTotal = (EditText) view.findViewById(R.id.ettotal);
        spBranch = (Spinner) view.findViewById(R.id.spbranch);
        spAdministration = (Spinner) view.findViewById(R.id.spadministration);
        // Placeholder adapter from the selectbranch array resource, used until setBranchSpinner
        // replaces it with the branches from the reply.
        ArrayAdapter<String> aaSyllabus = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item,getResources().getStringArray(R.array.selectbranch));
        aaSyllabus.setDropDownViewResource(R.layout.spinner_item);
        spBranch.setAdapter(aaSyllabus);
        ArrayAdapter<String> aaSubject = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item, getResources().getStringArray(R.array.selectadministration));
        aaSubject.setDropDownViewResource(R.layout.spinner_item);
        spAdministration.setAdapter(aaSubject);

        imgReceiptDate = (ImageView) view.findViewById(R.id.imgreceiptdate);
        // Only the image opens the date picker, and it fills etReceiptDate.
        imgReceiptDate.setOnClickListener(mShowStartDateDialog);

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendData();
            }
        });
    }

    /**
     * Reads every field trimmed and sends nothing until all the checks pass.
     */
    private void sendData() {
        String name = etName.getText().toString().trim();
        String desc = etDesc.getText().toString().trim();
        String supplername = etSupplierName.getText().toString().trim();
        String receiptdate = etReceiptDate.getText().toString().trim();
        String quantity = etQuantity.getText().toString().trim();
        String unitprice = etUnitPrice.getText().toString().trim();
        String total = etTotal.getText().toString().trim();

        // The checks stop at the first failure: its toast is shown, focus moves to that field, and
        // no request is made.
        if (name.length() == 0) {
            Utils.showToast(getActivity(), "Enter Name");
            etName.requestFocus();
        } else if (desc.length() == 0) {
            Utils.showToast(getActivity(), "Enter Description");
            etDesc.requestFocus();
        } else if (supplername.length() == 0) {
            Utils.showToast(getActivity(), "Enter Supplier Name");
            etSupplierName.requestFocus();
        } else if (!Utils.chkUIDateIsValid(receiptdate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            etReceiptDate.requestFocus();
        } else if (quantity.length() == 0) {
            Utils.showToast(getActivity(), "Enter Quantity");
            etQuantity.requestFocus();
        } else if (unitprice.length() == 0) {
            Utils.showToast(getActivity(), "Enter Unit Price");
            etUnitPrice.requestFocus();
        } else if (total.length() == 0) {
            Utils.showToast(getActivity(), "Enter Total");
            etTotal.requestFocus();
        } else {
            JSONObject body = new JSONObject();
            try {
                body.put("item_name", name);
                // Integer.valueOf throws on a non-numeric school id, and the catch below handles
                // it.
                body.put("school_id", Integer.valueOf(pref.getSchoolId()));
                body.put("description", desc);
                // Quantity and purchase price go into the body as the strings typed, not as
                // numbers.
                body.put("quantity", quantity);
                body.put("purchase_price", unitprice);
                body.put("Created_Datetime", Utils.sendDateToApi(receiptdate));
                body.put("Created_By", pref.getName());
                // Position 0 is the "Select Branch" placeholder; later ones match listofBranch.
                if (spBranch.getSelectedItemPosition() > 0) {
                    // Example: with branches A and B loaded, listofBranch is [placeholder, A, B],
                    // so position 2 sends B's Branch_Identifier, while position 0 leaves the key
                    // out of the body.
                    body.put("Branch_Identifier", listofBranch.get(spBranch.getSelectedItemPosition()).get("Branch_Identifier"));
                }
            } catch (Exception e) {
                // A failing put is only logged; the body keeps whatever was put before the failure
                // and is still posted below.
                e.printStackTrace();
            }

            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "inventory_item");
            // ParseController takes the target URL and the serialized JSON body through this map.
            map.put("body", body.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, map,
                    true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONArray mainObj = new JSONArray(response);
                                for (int i = 0; i < mainObj.length(); i++) {
                                    JSONObject obj = mainObj.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("First_Name", obj.getString("First_Name"));
                                    map.put("Last_Name", obj.getString("Last_Name"));
                                    map.put("Classroom_Name", obj.getString("Classroom_Name"));
                                    map.put("Status", obj.getString("Status"));
                                    map.put("Mobile_Phone_Number_1", obj.getString("Mobile_Phone_Number_1"));


                                }
                            } catch (Exception e) {
                                Utils.showToast(getActivity(), response);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(String result) {
                            // On failure only a toast with the result is shown; the form keeps its
                            // values, so the user can submit again.
                            Utils.showToast(getActivity(), result);
                        }
                    });
        }
    }

    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A new picker is created on every tap, and the switch below tells it which field to
            // write into.
            final DatePickerFragment etdate = new DatePickerFragment();

            switch (v.getId()) {
                case R.id.imgreceiptdate:
                    etdate.setEditTextToDisplay(etReceiptDate);
                    break;
            }

            // The picker is shown through the child fragment manager, so it belongs to this
            // fragment.
            etdate.show(getChildFragmentManager(), null);

        }
    };

    /**
     * Rebuilds listofBranch from the JSON array in the branch reply, then refreshes the spinner.
     */
    private void checkResponse(String response) {
        try {
            // Clearing first keeps a repeated reply from adding the same branches twice.
            listofBranch.clear();
            JSONArray mainObj = new JSONArray(response);
            if (mainObj.length() > 0) {
                for (int i = 0; i < mainObj.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject obj = mainObj.getJSONObject(i);
                    // getString throws if a key is missing. The catch then leaves the list partly
                    // filled and the spinner unchanged, and shows the raw response.
                    map.put("Branch_Identifier", obj.getString("Branch_Identifier"));
                    map.put("Branch_Code", obj.getString("Branch_Code"));
                    map.put("Branch_Name", obj.getString("Branch_Name"));
                    map.put("Branch_Location", obj.getString("Branch_Location"));
                    map.put("Branch_Mailing_Address_1", obj.getString("Branch_Mailing_Address_1"));
                    map.put("Branch_Mailing_Address_2", obj.getString("Branch_Mailing_Address_2"));
                    map.put("Branch_City", obj.getString("Branch_City"));
                    map.put("Branch_District", obj.getString("Branch_District"));
                    map.put("Branch_Country", obj.getString("Branch_Country"));
                    map.put("Branch_State_Province", obj.getString("Branch_State_Province"));
                    listofBranch.add(map);


                }
            }
            // Runs even for an empty array, so the spinner falls back to the resource list. It
            // uses spBranch, so initUI must already have run.
            setBranchSpinner();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), response);
        }
    }

    /**
     * Also inserts the placeholder into listofBranch itself, so list positions and spinner
     * positions stay the same.
     */
    private void setBranchSpinner() {
        // With no branches, the resource array is shown and listofBranch stays empty, with no
        // placeholder added.
        if (listofBranch == null || listofBranch.size() == 0) {
            ArrayAdapter<String> aaSyllabus = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_item, getResources().getStringArray(R.array.selectbranch));
            aaSyllabus.setDropDownViewResource(R.layout.spinner_item);
            spBranch.setAdapter(aaSyllabus);
        } else {
            List<String> temp = new ArrayList<String>();
            for (HashMap<String, String> map : listofBranch) {
                temp.add(map.get("Branch_Name"));
            }
            // Example: a reply with A and B gives the spinner ["Select Branch", A, B] and the list
            // [{0, Select Branch}, A, B], so both start at index 0 with the placeholder.
            HashMap<String, String> map = new HashMap<>();
            map.put("Branch_Identifier", "0");
            map.put("Branch_Name", "Select Branch");
            // The placeholder is added after the names are copied, so temp does not get "Select
            // Branch" twice.
            listofBranch.add(0, map);
            temp.add(0, "Select Branch");

            ArrayAdapter<String> aaSyllabus = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_item, temp);
            aaSyllabus.setDropDownViewResource(R.layout.spinner_item);
            spBranch.setAdapter(aaSyllabus);
        }
    }
}
