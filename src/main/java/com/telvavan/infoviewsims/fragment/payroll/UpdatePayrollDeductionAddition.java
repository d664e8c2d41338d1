/*
 * Edits an existing payroll addition or deduction attribute and sends the changes to the server
 * with a PUT request. The record to edit arrives through the static map and scaleItems fields,
 * which must be set before the view is created; without map the fragment pops itself off the back
 * stack. onCreateView copies the scale items into listOfScaleItems, fills the form through initUI
 * and starts fetching the addition/deduction types. setScaleData rebuilds the scale rows from
 * listOfScaleItems, and their text watchers write edits back into that list. sendData reads the
 * same list when the submit button passes validation.
 */
package com.telvavan.infoviewsims.fragment.payroll;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdatePayrollDeductionAddition extends BaseFragment {

    /**
     * llayout holds one inflated row per scale item; ll1 and ll2 are shown and hidden together
     * with it as the scale section.
     */
    private LinearLayout llayout, ll1, ll2;
    private UserPreference pref;
    private AutoCompleteTextView spAttributeType, spValueType, spAddDeductType, spTaxPriority, spTypePriority;
    /**
     * strAttributetype and strValueType keep the full resource arrays. Entry 0 is used as a prompt
     * toast and the rest fill the dropdown lists, so listValueType.get(0) equals strValueType[1].
     */
    private String strPayrollAttributeID, strAttributetype[], strValueType[];
    /**
     * Static hand-off from the caller: map holds the attribute being edited, keyed by server field
     * names, and scaleItems holds its scale rows. Being static, they are shared by every instance
     * and stay set after this fragment closes.
     */
    public static ArrayList<HashMap<String, String>> scaleItems;
    public static HashMap<String, String> map;
    /**
     * Working copy of the scale rows, each a map with string keys lower, upper, rate, desc and
     * priority. Row views index into it by their tag, so its order must match the rows in llayout.
     */
    private ArrayList<HashMap<String, String>> listOfScaleItems = new ArrayList<>();
    private CheckBox chkAttributeScale, chkAttributeTaxable;
    private EditText edtPayrollAttribute, edtPayrollValue;
    /**
     * listAddDeductType starts empty and is filled only when the type request answers; the other
     * lists are filled in initUI.
     */
    private List<String> listAttributeType = new ArrayList<String>(), listValueType = new ArrayList<String>(), listAddDeductType = new ArrayList<String>(), listTaxPriority = new ArrayList<String>(), listTypePriority = new ArrayList<String>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pref is created here, after onCreateView has run; it is read only in sendData, which a
        // later click triggers.
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.update_payroll_deduction_addition));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payrolladditiondeduction, container, false);
        if (map != null) {
            if (scaleItems != null && scaleItems.size() > 0) {
                // Server keys are renamed to the short keys that setScaleData and sendData use;
                // only desc and priority pass through getText.
                ArrayList<HashMap<String, String>> list = new ArrayList<>();
                for (int i = 0; i < scaleItems.size(); i++) {
                    // This local map shadows the static field only inside the loop, so the
                    // identifier lookup after the loop still reads the static record.
                    HashMap<String, String> map = new HashMap<>();
                    HashMap<String, String> scaleHashMap = scaleItems.get(i);
                    map.put("lower", scaleHashMap.get("Lower_Boundary_Value"));
                    map.put("upper", scaleHashMap.get("Upper_Boundary_Value"));
                    map.put("rate", scaleHashMap.get("Boundary_Percentage_Rate"));
                    map.put("desc", getText(scaleHashMap.get("Boundary_Description")));
                    map.put("priority", getText(scaleHashMap.get("Scale_Priority")));
                    list.add(map);
                }
                listOfScaleItems = list;
            }
            // The identifier is appended to the PUT URL and copied into every scale row that is
            // sent.
            strPayrollAttributeID = map.get("Payroll_Attribute_Identifier");
            initUI(view);
            // Runs asynchronously; until it answers, listAddDeductType is empty and the submit
            // check on the addition/deduction type fails.
            getAdditionDeductionType();
        } else {
            // Without a record there is nothing to edit, so the fragment leaves and returns the
            // inflated view unfilled.
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return view;
    }

    private void initUI(View v) {
        edtPayrollAttribute = (EditText) v.findViewById(R.id.edtpayrollattri);
        edtPayrollValue = (EditText) v.findViewById(R.id.edtvaluetype);
        spTaxPriority = (AutoCompleteTextView) v.findViewById(R.id.sptaxpriority);
        spTypePriority = (AutoCompleteTextView) v.findViewById(R.id.sptype);
        spAttributeType = (AutoCompleteTextView) v.findViewById(R.id.spattributetype);
        spValueType = (AutoCompleteTextView) v.findViewById(R.id.spvaluetype);
        spAddDeductType = (AutoCompleteTextView) v.findViewById(R.id.spadddeduct);

        ImageView imgAttributeType = (ImageView) v.findViewById(R.id.imgattributetype);
        ImageView imgValueType = (ImageView) v.findViewById(R.id.imgvaluetype);
        ImageView imgAddDeduct = (ImageView) v.findViewById(R.id.imgadddeduct);
        ImageView imgTaxPriority = (ImageView) v.findViewById(R.id.imgtaxpriority);
        ImageView imgType = (ImageView) v.findViewById(R.id.imgtype);

        chkAttributeScale = (CheckBox) v.findViewById(R.id.chkscales);
        chkAttributeTaxable = (CheckBox) v.findViewById(R.id.chkattributetaxable);

        llayout = (LinearLayout) v.findViewById(R.id.llayout);
        ll1 = (LinearLayout) v.findViewById(R.id.ll1);
        ll2 = (LinearLayout) v.findViewById(R.id.ll2);

        strAttributetype = getResources().getStringArray(R.array.payroll_attribute_type);
        strValueType = getResources().getStringArray(R.array.attribute_value_type);
        String[] taxpriority = getResources().getStringArray(R.array.payroll_priority);

        // Starts at 1 because entry 0 of each array is the prompt text shown in the validation
        // toasts.
        for (int a = 1; a < strAttributetype.length; a++) {
            listAttributeType.add(strAttributetype[a]);
        }

        for (int a = 1; a < strValueType.length; a++) {
            listValueType.add(strValueType[a]);
        }

        // The priority array is copied whole into both lists, so tax and type priority offer the
        // same choices.
        for (int a = 0; a < taxpriority.length; a++) {
            listTaxPriority.add(taxpriority[a]);
            listTypePriority.add(taxpriority[a]);
        }

        setDropdownFilter(spAttributeType, imgAttributeType, listAttributeType);
        setDropdownFilter(spValueType, imgValueType, listValueType);
        // The add/deduct list is still empty here; its adapter is set once the request fills it.
        setDropdownFilter(spAddDeductType, imgAddDeduct, listAddDeductType);
        setDropdownFilter(spTaxPriority, imgTaxPriority, listTaxPriority);
        setDropdownFilter(spTypePriority, imgType, listTypePriority);

        spValueType.setAdapter(spinnerAdap2(listValueType));
        spAttributeType.setAdapter(spinnerAdap2(listAttributeType));
        spTaxPriority.setAdapter(spinnerAdap2(listTaxPriority));
        spTypePriority.setAdapter(spinnerAdap2(listTypePriority));

        edtPayrollAttribute.setText(getText(map.get("Payroll_Attribute")));
        spAddDeductType.setText(getText(map.get("Deduction_Addition_Type")));

        // A fixed value wins over a percentage rate: if both are present, the first value type is
        // shown. A stored rate such as 0.15 is shown as is and sent back unchanged, since sendData
        // divides only values above 1.
        if (getText(map.get("Payroll_Attribute_Value")).trim().length() > 0) {
            spValueType.setText(listValueType.get(0));
            edtPayrollValue.setText(map.get("Payroll_Attribute_Value"));
        } else if (getText(map.get("Percentage_Rate")).trim().length() > 0) {
            spValueType.setText(listValueType.get(1));
            edtPayrollValue.setText(map.get("Percentage_Rate"));
        }

        // The server word is matched case-insensitively and mapped by position to the first or
        // second attribute type; any other word leaves the field empty.
        if (getText(map.get("Payroll_Addition_Deduction")).equalsIgnoreCase("addition")) {
            spAttributeType.setText(listAttributeType.get(0));
        } else if (getText(map.get("Payroll_Addition_Deduction")).equalsIgnoreCase("deduction")) {
            spAttributeType.setText(listAttributeType.get(1));
        }

        spTaxPriority.setText(getText(map.get("Payroll_Attribute_Priority")));
        spTypePriority.setText(getText(map.get("Payroll_Attribute_Sub_Priority")));

        // Only the text 1 ticks the box; otherwise it keeps its unticked default.
        if (getText(map.get("Deduction_Addition_Is_Taxable")).equalsIgnoreCase("1")) {
            chkAttributeTaxable.setChecked(true);
        }

        // Process 0 rebuilds rows from the existing items without adding or removing any.
        if (listOfScaleItems != null && listOfScaleItems.size() > 0) {
            chkAttributeScale.setChecked(true);
            setScaleData(0);
        } else {
            llayout.setVisibility(View.GONE);
            ll1.setVisibility(View.GONE);
            ll2.setVisibility(View.GONE);
        }

        chkAttributeScale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticking clears the row views but not listOfScaleItems, so rows reappear only
                // when add or remove rebuilds them. The value is forced to the first type with 0
                // and locked against editing.
                if (chkAttributeScale.isChecked()) {
                    llayout.removeAllViews();
                    llayout.setVisibility(View.VISIBLE);
                    ll1.setVisibility(View.VISIBLE);
                    ll2.setVisibility(View.VISIBLE);
                    spValueType.setText(listValueType.get(0));
                    edtPayrollValue.setText("0");
                    edtPayrollValue.setEnabled(false);
                } else {
                    // Unticking drops every scale row from the list, so sendData leaves out
                    // Scale_Items. It also unlocks the value under the second type.
                    listOfScaleItems.clear();
                    llayout.setVisibility(View.GONE);
                    ll1.setVisibility(View.GONE);
                    ll2.setVisibility(View.GONE);
                    spValueType.setText(listValueType.get(1));
                    edtPayrollValue.setText("");
                    edtPayrollValue.setEnabled(true);
                }
            }
        });

        spValueType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes listValueType, which is offset by one from strValueType, so
                // position 0 uses strValueType[1] in the hint.
                if (position == 0) {
                    edtPayrollValue.setHint(getString(R.string.enter1) + " " + strValueType[1]);
                } else if (position == 1) {
                    edtPayrollValue.setHint(getString(R.string.enter1) + " " + strValueType[2]);
                } else {
                    edtPayrollValue.setHint(getString(R.string.enter_value));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        v.findViewById(R.id.btnadd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Process 1 appends a blank row; process 2 below removes the last one.
                setScaleData(1);
            }
        });

        v.findViewById(R.id.btnremove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScaleData(2);
            }
        });

        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure, showing one toast. Dropdown
                // texts must match a list entry exactly, since contains is case-sensitive, so
                // typed text that only resembles an option is rejected.
                if (edtPayrollAttribute.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.payroll_attribute));
                } else if (edtPayrollValue.getText().toString().trim().length() == 0) {
                    // An empty value gets a message naming the chosen value type, or a generic
                    // message when the type text is not in the list.
                    if (!listValueType.contains(spValueType.getText().toString())) {
                        Utils.showToast(getActivity(), getString(R.string.enter_value));
                    } else if (spValueType.getText().toString().equalsIgnoreCase(strValueType[1])) {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + strValueType[1]);
                    } else if (spValueType.getText().toString().equalsIgnoreCase(strValueType[2])) {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + strValueType[2]);
                    }

                } else if (!listTypePriority.contains(spTypePriority.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.type_priority));
                } else if (!listTaxPriority.contains(spTaxPriority.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.tax_priority));
                } else if (!listAttributeType.contains(spAttributeType.getText().toString())) {
                    Utils.showToast(getActivity(), strAttributetype[0]);
                } else if (!listValueType.contains(spValueType.getText().toString())) {
                    Utils.showToast(getActivity(), strValueType[0]);
                } else if (!listAddDeductType.contains(spAddDeductType.getText().toString())) {
                    Utils.showToast(getActivity(), "Select Addition/Deduction Type");
                } else {
                    sendData();
                }
            }
        });
    }

    /**
     * Builds the request body from the form and the scale list, then sends it as a PUT. Any
     * exception while building, such as non-numeric percentage or scale text, is caught at the end
     * and shown as the enter-value toast, and no request is made.
     */
    private void sendData() {
        try {
            JSONObject json = new JSONObject();
            json.put("School_Identifier", pref.getSchoolId());
            json.put("Payroll_Attribute", edtPayrollAttribute.getText().toString());
            // At most one of the two value fields is sent, chosen by comparing the value type text
            // case-insensitively.
            if (spValueType.getText().toString().equalsIgnoreCase(strValueType[1])) {
                json.put("Payroll_Attribute_Value", edtPayrollValue.getText().toString());
            } else if (spValueType.getText().toString().equalsIgnoreCase(strValueType[2])) {
                double value = Double.parseDouble(edtPayrollValue.getText().toString());
                // Values above 1 are read as percentages: 15 becomes 0.15, while 0.5 and 1 are
                // sent unchanged.
                json.put("Percentage_Rate", (value > 1) ? (value / 100) : value);
            }
            json.put("Payroll_Addition_Deduction", spAttributeType.getText().toString());
            json.put("Payroll_Attribute_Priority", spTaxPriority.getText().toString());
            json.put("Payroll_Attribute_Sub_Priority", spTypePriority.getText().toString());
            json.put("Deduction_Addition_Type", spAddDeductType.getText().toString());
            if (chkAttributeTaxable.isChecked()) {
                json.put("Deduction_Addition_Is_Taxable", 1);
            } else {
                json.put("Deduction_Addition_Is_Taxable", 0);
            }
            json.put("Updated_By", pref.getName());

            // When the list is empty, the Scale_Items key is left out of the body.
            if (listOfScaleItems.size() > 0) {
                JSONArray scaleLists = new JSONArray();
                for (int i = 0; i < listOfScaleItems.size(); i++) {
                    HashMap<String, String> map1 = listOfScaleItems.get(i);
                    JSONObject scale = new JSONObject();
                    // Only the lower bound goes through convertNullToZerp. Double.valueOf throws
                    // on empty or non-numeric upper or rate text. That exception lands in the
                    // outer catch, which shows a toast, so no request is made.
                    Double lower = Double.valueOf(convertNullToZerp(map1.get("lower")));
                    Double upper = Double.valueOf(map1.get("upper"));
                    Double rate = Double.valueOf(map1.get("rate"));
                    // Same percentage rule as the main value: a rate text of 12.5 becomes 0.125.
                    if (rate > 1)
                        rate = rate / 100;
                    // A bad row stops the whole submit through the return, so nothing is sent even
                    // when earlier rows were valid.
                    if (lower > upper) {
                        Utils.showToast(getActivity(), getString(R.string.lower_greater_upper));
                        return;
                    }
                    // This limit reads the raw text, not the converted rate: 150 fails here even
                    // though it would convert to 1.5.
                    if (Double.valueOf(map1.get("rate")) > 100) {
                        Utils.showToast(getActivity(), getString(R.string.boundary_greater_100));
                        return;
                    }
                    // Boundaries are sent as their original text, while the rate is sent as the
                    // converted number.
                    scale.put("Lower_Boundary_Value", map1.get("lower"));
                    scale.put("Upper_Boundary_Value", map1.get("upper"));
                    scale.put("Boundary_Description", map1.get("desc"));
                    scale.put("Boundary_Percentage_Rate", rate);
                    scale.put("Scale_Priority", map1.get("priority"));
                    scale.put("Payroll_Attribute_Identifier", strPayrollAttributeID);
                    scaleLists.put(scale);
                }
                json.put("Scale_Items", scaleLists);
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "payroll/payroll_deduction_addition_list_scale/" + strPayrollAttributeID);
            map.put("body", json.toString());
            // On success, a reply with a message closes the screen; a reply that is not JSON goes
            // to displayMessage as raw text. On failure the reply text is shown as a toast.
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A JSON reply without message leaves the screen open and shows nothing.
                        if (jsonObject.has("message")) {
                            Utils.showToast(getActivity(), jsonObject.getString("message"));
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    } catch (Exception e) {
                        displayMessage(result);
                    }
                }

                @Override
                public void onFailed(String result) {
                    Utils.showToast(getActivity(), result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.enter_value));
        }
    }

    private void getAdditionDeductionType() {
        // Cleared first so a repeated call does not duplicate entries.
        listAddDeductType.clear();
        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "deduction_addition_type");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The reply can arrive after the fragment is detached; isAdded skips touching
                    // views and resources in that case.
                    if (isAdded()) {
                        JSONArray array = new JSONArray(result);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            // Blank types are skipped, so they can never be picked and pass the
                            // submit check.
                            if (getText(jsonObject.getString("Deduction_Addition_Type")).trim().length() > 0)
                                listAddDeductType.add(jsonObject.getString("Deduction_Addition_Type"));
                        }
                        // The adapter is built only after the list is complete.
                        spAddDeductType.setAdapter(spinnerAdap2(listAddDeductType));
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
    }

    /**
     * Process 0 rebuilds, 1 appends a blank row and 2 drops the last row. Every call then clears
     * llayout and inflates one row per item, so rows are never patched in place.
     */
    private void setScaleData(int process) {
        llayout.removeAllViews();
        if (process == 1) {
            HashMap<String, String> map1 = new HashMap<>();
            map1.put("lower", "");
            map1.put("upper", "");
            map1.put("rate", "");
            map1.put("desc", "");
            // Priority defaults to the row's index: with two rows present, the new row gets 2.
            map1.put("priority", String.valueOf(listOfScaleItems.size()));
            listOfScaleItems.add(map1);
        } else if (process == 2) {
            // Remove on an empty list does nothing.
            if (listOfScaleItems.size() > 0)
                listOfScaleItems.remove(listOfScaleItems.size() - 1);
        }

        if (listOfScaleItems.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // temp is the same list, not a copy, so the watchers and this loop see one set of
            // maps.
            ArrayList<HashMap<String, String>> temp = listOfScaleItems;
            for (int i = 0; i < temp.size(); i++) {
                final View view = inflater.inflate(R.layout.rowpayrolladditiondeduction, llayout, false);
                // The tag records the row's index so each watcher finds its item in
                // listOfScaleItems. It stays correct because every add or remove rebuilds all
                // rows.
                view.setTag(i);
                HashMap<String, String> map =
                        temp.get(i);

                EditText edtLower = (EditText) view.findViewById(R.id.edtlower);
                EditText edtUpper = (EditText) view.findViewById(R.id.edtupper);
                EditText edtRate = (EditText) view.findViewById(R.id.edtrate);
                EditText edtDesc = (EditText) view.findViewById(R.id.edtdesc);
                EditText edtPriority = (EditText) view.findViewById(R.id.edtpriority);

                // Texts are set before the watchers are attached, so filling the row does not
                // write back into the list.
                edtLower.setText(map.get("lower"));
                edtUpper.setText(map.get("upper"));
                edtRate.setText(map.get("rate"));
                edtDesc.setText(map.get("desc"));
                edtPriority.setText(map.get("priority"));

                edtLower.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The index is read from the tag at edit time, and the new text is stored
                        // under lower. The map is changed in place, so the set call stores the
                        // same object again.
                        int key = (int) view.getTag();
                        HashMap<String, String> map = listOfScaleItems.get(key);
                        map.put("lower", s.toString());
                        listOfScaleItems.set(key, map);
                    }
                });

                edtUpper.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Same pattern as the lower field, storing the text under upper.
                        int key = (int) view.getTag();
                        HashMap<String, String> map = listOfScaleItems.get(key);
                        map.put("upper", s.toString());
                        listOfScaleItems.set(key, map);
                    }
                });

                edtRate.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Stores the raw rate text; conversion to a fraction happens only in
                        // sendData.
                        int key = (int) view.getTag();
                        HashMap<String, String> map = listOfScaleItems.get(key);
                        map.put("rate", s.toString());
                        listOfScaleItems.set(key, map);
                    }
                });

                edtDesc.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Stores the description text, which sendData passes through unchanged.
                        int key = (int) view.getTag();
                        HashMap<String, String> map = listOfScaleItems.get(key);
                        map.put("desc", s.toString());
                        listOfScaleItems.set(key, map);
                    }
                });

                edtPriority.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Overwrites the default index priority with whatever the user types,
                        // including empty text.
                        int key = (int) view.getTag();
                        HashMap<String, String> map = listOfScaleItems.get(key);
                        map.put("priority", s.toString());
                        listOfScaleItems.set(key, map);
                    }
                });

                // Rows are added in list order, matching their tags.
                llayout.addView(view);
            }
        }

    }
}
