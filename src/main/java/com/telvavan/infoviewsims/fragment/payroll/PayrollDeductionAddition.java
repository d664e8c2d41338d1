/*
 * Runs a payroll form that creates an addition or deduction attribute, optionally with a scale of
 * boundary bands, and posts it to the server. onCreateView builds the widgets and fills the fixed
 * dropdowns from string arrays. It then starts a GET that fills the addition/deduction type list.
 * The scale checkbox shows the band area; the add and remove buttons change listOfScaleItems and
 * rebuild one row view per entry. Each row's text watchers write edits back into that entry.
 * Submit checks every field in a fixed order, then sendData turns the form and the bands into one
 * JSON body, and a reply carrying "message" resets the form.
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

public class PayrollDeductionAddition extends BaseFragment {

    private EditText edtPayrollAttribute, edtPayrollValue;
    private AutoCompleteTextView spTaxPriority, spTypePriority, spAttributeType, spValueType, spAddDeductType;
    private CheckBox chkAttributeScale, chkAttributeTaxable;
    /**
     * In both arrays index 0 is not a choice: it is shown as the toast text when the matching
     * dropdown holds no valid entry, and the choices start at index 1.
     */
    private String[] strAttributetype, strValueType;
    private UserPreference pref;
    private LinearLayout llayout, ll1, ll2;
    private ArrayList<HashMap<String, String>> listOfAddDeductType = new ArrayList<>();
    /**
     * Holds one map per scale row, with the keys lower, upper, rate, desc and priority, all kept
     * as the raw typed strings. A map's position in this list equals the tag set on its row view,
     * and the text watchers find their map through that tag.
     */
    private ArrayList<HashMap<String, String>> listOfScaleItems = new ArrayList<>();
    /**
     * These lists are fields created once, so they outlive a rebuilt view; initUI clears them
     * before refilling so a second onCreateView does not add each choice twice. listAddDeductType
     * is the instance handed to setDropdownFilter, and it is cleared and refilled in place rather
     * than replaced.
     */
    private List<String> listAttributeType = new ArrayList<>(), listValueType = new ArrayList<>(),
            listAddDeductType = new ArrayList<>(), listTaxPriority = new ArrayList<>(), listTypePriority = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.payroll_deduction_addition));
        // pref is created here, which runs after onCreateView. sendData reads it, and sendData is
        // only reached from a click made after this point.
        pref = new UserPreference(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.payrolladditiondeduction, container, false);
        initUI(rootView);
        // The type list arrives asynchronously, so until the response is parsed listAddDeductType
        // is empty and any submit fails the addition/deduction type check.
        getAdditionDeductionType();
        return rootView;
    }

    private void initUI(View rootView) {
        edtPayrollAttribute = (EditText) rootView.findViewById(R.id.edtpayrollattri);
        edtPayrollValue = (EditText) rootView.findViewById(R.id.edtvaluetype);
        spTaxPriority = (AutoCompleteTextView) rootView.findViewById(R.id.sptaxpriority);
        spTypePriority = (AutoCompleteTextView) rootView.findViewById(R.id.sptype);
        spAttributeType = (AutoCompleteTextView) rootView.findViewById(R.id.spattributetype);
        spValueType = (AutoCompleteTextView) rootView.findViewById(R.id.spvaluetype);
        spAddDeductType = (AutoCompleteTextView) rootView.findViewById(R.id.spadddeduct);
        ImageView imgAttri = (ImageView) rootView.findViewById(R.id.imgattributetype);
        ImageView imgValue = (ImageView) rootView.findViewById(R.id.imgvaluetype);
        ImageView imgadddeduct = (ImageView) rootView.findViewById(R.id.imgadddeduct);
        ImageView imgTaxPriority = (ImageView) rootView.findViewById(R.id.imgtaxpriority);
        ImageView imgType = (ImageView) rootView.findViewById(R.id.imgtype);
        chkAttributeScale = (CheckBox) rootView.findViewById(R.id.chkscales);
        chkAttributeTaxable = (CheckBox) rootView.findViewById(R.id.chkattributetaxable);
        llayout = (LinearLayout) rootView.findViewById(R.id.llayout);
        ll1 = (LinearLayout) rootView.findViewById(R.id.ll1);
        ll2 = (LinearLayout) rootView.findViewById(R.id.ll2);
        // The scale area and its two companion layouts start hidden and are shown only while the
        // scale checkbox is ticked.
        llayout.setVisibility(View.GONE);
        ll1.setVisibility(View.GONE);
        ll2.setVisibility(View.GONE);

        strAttributetype = getResources().getStringArray(R.array.payroll_attribute_type);
        strValueType = getResources().getStringArray(R.array.attribute_value_type);
        // The priority array is copied from index 0 with nothing skipped, and it feeds two
        // separate lists so that the tax and type dropdowns each own their data.
        String[] tempPriority = getResources().getStringArray(R.array.payroll_priority);

        listAttributeType.clear();
        listValueType.clear();
        listTaxPriority.clear();
        listTypePriority.clear();
        // The loop starts at 1 to leave out the prompt entry, so listAttributeType.get(0) is
        // strAttributetype[1].
        for (int i = 1; i < strAttributetype.length; i++) {
            listAttributeType.add(strAttributetype[i]);
        }
        // With the same offset, listValueType.get(0) is strValueType[1] and listValueType.get(1)
        // is strValueType[2]; the checkbox handler below needs at least three array entries.
        for (int i = 1; i < strValueType.length; i++) {
            listValueType.add(strValueType[i]);
        }
        for(int i =0;i<tempPriority.length; i++){
            listTaxPriority.add(tempPriority[i]);
            listTypePriority.add(tempPriority[i]);
        }
        setDropdownFilter(spAttributeType, imgAttri, listAttributeType);
        setDropdownFilter(spValueType, imgValue, listValueType);
        setDropdownFilter(spAddDeductType, imgadddeduct, listAddDeductType);
        setDropdownFilter(spTaxPriority, imgTaxPriority, listTaxPriority);
        setDropdownFilter(spTypePriority, imgType, listTypePriority);
        spValueType.setAdapter(spinnerAdap2(listValueType));
        spAttributeType.setAdapter(spinnerAdap2(listAttributeType));
        spTaxPriority.setAdapter(spinnerAdap2(listTaxPriority));
        spTypePriority.setAdapter(spinnerAdap2(listTypePriority));

        // A click listener is used here, so setChecked in clearFields does not run it, and
        // clearFields repeats the unchecked-side reset itself.
        chkAttributeScale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkAttributeScale.isChecked()) {
                    // Row views can be left behind by an earlier uncheck or by clearFields, which
                    // only hide the area, so they are removed here. listOfScaleItems is already
                    // empty at that point, so the area starts with no rows.
                    llayout.removeAllViews();
                    llayout.setVisibility(View.VISIBLE);
                    ll1.setVisibility(View.VISIBLE);
                    ll2.setVisibility(View.VISIBLE);
                    // With a scale the value type is forced to strValueType[1] and the value to a
                    // fixed, disabled "0". sendData then sends that "0" as
                    // Payroll_Attribute_Value, and the bands carry the rates.
                    spValueType.setText(listValueType.get(0));
                    edtPayrollValue.setText("0");
                    edtPayrollValue.setEnabled(false);
                } else {
                    // Unticking drops every band, so sendData sends no Scale_Items. It also
                    // switches the value type to the Percentage_Rate branch and empties the value,
                    // so submit blocks until a value is typed.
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
                // Adapter positions run one behind the array because the prompt entry was skipped:
                // position 0 shows strValueType[1] in the hint and position 1 shows
                // strValueType[2].
                if (position == 0)
                    edtPayrollValue.setHint(getString(R.string.enter1) + " " + strValueType[1]);
                else if (position == 1)
                    edtPayrollValue.setHint(getString(R.string.enter1) + " " + strValueType[2]);
                else
                    edtPayrollValue.setHint(getString(R.string.enter_value));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Code 1 appends a blank band and code 2 removes the last one; both rebuild every row
        // view.
        rootView.findViewById(R.id.btnadd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScaleData(1);
            }
        });
        rootView.findViewById(R.id.btnremove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScaleData(2);
            }
        });
        rootView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks stop at the first failure and show one toast. Dropdown checks use
                // List.contains, so free text that does not exactly match a choice, case included,
                // is rejected. Only when every check passes is sendData called.
                if (edtPayrollAttribute.getText().toString().trim().length() == 0)
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.payroll_attribute));
                else if (edtPayrollValue.getText().toString().trim().length() == 0) {
                    // An empty value gets a message naming the chosen value type, or a generic
                    // prompt when the type text is not one of the choices.
                    if (!listValueType.contains(spValueType.getText().toString()))
                        Utils.showToast(getActivity(), getString(R.string.enter_value));
                    else if (spValueType.getText().toString().equalsIgnoreCase(strValueType[1]))
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + strValueType[1]);
                    else if (spValueType.getText().toString().equalsIgnoreCase(strValueType[2]))
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + strValueType[2]);
                } else if (!listTypePriority.contains(spTypePriority.getText().toString()))
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.type_priority));
                else if (!listTaxPriority.contains(spTaxPriority.getText().toString()))
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.tax_priority));
                else if (!listAttributeType.contains(spAttributeType.getText().toString()))
                    Utils.showToast(getActivity(), strAttributetype[0]);
                else if (!listValueType.contains(spValueType.getText().toString()))
                    Utils.showToast(getActivity(), strValueType[0]);
                else if (!listAddDeductType.contains(spAddDeductType.getText().toString()))
                    Utils.showToast(getActivity(), "Select Addition/Deduction Type");
                else
                    sendData();
            }
        });
    }

    private void getAdditionDeductionType() {
        // The list is emptied before the request, so calling this again replaces the choices
        // rather than adding to them.
        listAddDeductType.clear();
        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "deduction_addition_type");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The reply can arrive after the fragment has left its activity; isAdded
                    // guards the string and view work that needs an attached fragment.
                    if (isAdded()) {
                        JSONArray jsonArray = new JSONArray(response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // Entries whose type is blank after trimming are skipped, so the
                            // dropdown never offers an empty choice.
                            if (getText(object.getString("Deduction_Addition_Type")).trim().length() > 0)
                                listAddDeductType.add(object.getString("Deduction_Addition_Type"));
                        }
                        // The adapter is set once, after the loop. A parse error partway leaves
                        // the entries read so far in the list but sets no adapter, and the
                        // exception is only printed.
                        spAddDeductType.setAdapter(spinnerAdap2(listAddDeductType));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                // A failed GET leaves the list empty, and submit then fails the addition/deduction
                // type check.
                displayErrorAlert(error);
            }
        });
    }

    private void sendData() {
        try {
            // Every step below runs inside one try, so a number that fails to parse or a JSON
            // error anywhere aborts the whole send and lands in the catch at the end.
            JSONObject object = new JSONObject();
            object.put("School_Identifier", pref.getSchoolId());
            object.put("Payroll_Attribute", edtPayrollAttribute.getText().toString());
            // Only the value types at array indices 1 and 2 add a value field, and each uses its
            // own key.
            if (spValueType.getText().toString().equalsIgnoreCase(strValueType[1]))
                object.put("Payroll_Attribute_Value", edtPayrollValue.getText().toString());
            else if (spValueType.getText().toString().equalsIgnoreCase(strValueType[2])) {
                // values above 1 are taken as percentages and sent as fractions
                double value = Double.parseDouble(edtPayrollValue.getText().toString());
                // Worked numbers: 12.5 is sent as 0.125, 0.5 stays 0.5, and exactly 1 stays 1. A
                // value that does not parse throws here; the outer catch logs it, shows a toast
                // and nothing is sent.
                object.put("Percentage_Rate", value > 1 ? value / 100 : value);
            }
            // Dropdown texts are sent as shown; submit has already checked that each one is an
            // exact list entry.
            object.put("Payroll_Addition_Deduction", spAttributeType.getText().toString());
            object.put("Payroll_Attribute_Priority", spTaxPriority.getText().toString());
            object.put("Payroll_Attribute_Sub_Priority", spTypePriority.getText().toString());
            object.put("Deduction_Addition_Type", spAddDeductType.getText().toString());
            // The taxable flag goes out as the integer 1 or 0, not as a boolean.
            if (chkAttributeTaxable.isChecked())
                object.put("Deduction_Addition_Is_Taxable", 1);
            else
                object.put("Deduction_Addition_Is_Taxable", 0);
            // Created_By and Updated_By both carry the current user name, since this form only
            // creates records.
            object.put("Created_By", pref.getName());
            object.put("Updated_By", pref.getName());

            // Scale_Items is added only when bands exist, so an empty scale leaves the key out
            // rather than sending an empty array.
            if (listOfScaleItems.size() > 0) {
                JSONArray array = new JSONArray();
                double lower, upper, rate;
                for (int i = 0; i < listOfScaleItems.size(); i++) {
                    HashMap<String, String> map = listOfScaleItems.get(i);
                    JSONObject object1 = new JSONObject();
                    // Each bound and the rate pass through convertNullToZerp before
                    // Double.valueOf. A band left blank can still fail to parse, and that fails
                    // the whole send through the outer catch.
                    lower = Double.valueOf(convertNullToZerp(map.get("lower")));
                    upper = Double.valueOf(convertNullToZerp(map.get("upper")));
                    rate = Double.valueOf(convertNullToZerp(map.get("rate")));
                    // Rates above 1 are read as percentages: 12 becomes 0.12, while 0.3 and 1 are
                    // kept as they are.
                    if (rate > 1)
                        rate = rate / 100;
                    // Any band that fails a check stops the send with a toast, and the bands built
                    // so far are discarded. Equal bounds pass; lower 500 with upper 100 is
                    // refused.
                    if (lower > upper) {
                        Utils.showToast(getActivity(), getString(R.string.lower_greater_upper));
                        return;
                    } else if (Double.valueOf(convertNullToZerp(map.get("rate"))) > 100.00) {
                        Utils.showToast(getActivity(), getString(R.string.boundary_greater_100));
                        return;
                    }
                    // The bounds are sent as the original strings, not the parsed doubles, while
                    // the rate goes out as the scaled double.
                    object1.put("Lower_Boundary_Value", map.get("lower"));
                    object1.put("Upper_Boundary_Value", map.get("upper"));
                    object1.put("Boundary_Description", map.get("desc"));
                    object1.put("Boundary_Percentage_Rate", rate);
                    // The priority is the typed text or the default set in setScaleData, and it is
                    // not checked here.
                    object1.put("Scale_Priority", map.get("priority"));
                    array.put(object1);
                }
                object.put("Scale_Items", array);
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "payroll/payroll_deduction_addition_list_scale");
            // The whole record, bands included, goes in one POST body, with a loading indicator
            // turned on by the true argument.
            map.put("body", object.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // Only a JSON reply with a "message" key counts as success and resets the
                        // form. A JSON reply without it changes nothing, and a reply that is not
                        // JSON is handed to displayMessage.
                        JSONObject object = new JSONObject(response);
                        if (object.has("message")) {
                            Utils.showToast(getActivity(), object.getString("message"));
                            clearFields();
                        }
                    } catch (Exception e) {
                        displayMessage(response);
                    }
                }

                @Override
                public void onFailed(String error) {
                    Utils.showToast(getActivity(), error);
                }
            });

        } catch (Exception e) {
            // This catch also covers unparsable numbers, so the user sees the generic enter-value
            // toast rather than a field-specific one.
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.enter_value));
        }
    }

    /**
     * pos 1 adds a row and pos 2 removes one; any other code just redraws the current rows.
     */
    private void setScaleData(int pos) {
        // Every row view is rebuilt from the maps on each call, so typed text survives because the
        // watchers have already stored it in listOfScaleItems.
        llayout.removeAllViews();
        if (pos == 1) {
            HashMap<String, String> map = new HashMap<>();
            map.put("lower", "");
            map.put("upper", "");
            map.put("rate", "");
            map.put("desc", "");
            // The default priority is the new row's zero-based index at the moment it is added:
            // the first band gets "0" and the second gets "1".
            map.put("priority", String.valueOf(listOfScaleItems.size()));
            listOfScaleItems.add(map);
        } else if (pos == 2) {
            // Only the last row is removed, and nothing happens on an empty list, so the remaining
            // maps keep their indices.
            if (listOfScaleItems.size() > 0)
                listOfScaleItems.remove(listOfScaleItems.size() - 1);
        }
        if (listOfScaleItems.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < listOfScaleItems.size(); i++) {
                final View view = inflater.inflate(R.layout.rowpayrolladditiondeduction, llayout, false);
                // The tag is the row's index in listOfScaleItems. Because rows are rebuilt after
                // every change, tags always match the current list positions.
                view.setTag(i);
                HashMap<String, String> map = listOfScaleItems.get(i);
                EditText edtlower = (EditText) view.findViewById(R.id.edtlower);
                EditText edtupper = (EditText) view.findViewById(R.id.edtupper);
                EditText edtrate = (EditText) view.findViewById(R.id.edtrate);
                EditText edtdesc = (EditText) view.findViewById(R.id.edtdesc);
                EditText edtpriority = (EditText) view.findViewById(R.id.edtpriority);

                // The text is set before the watchers are attached, so filling the fields does not
                // write back into the maps.
                edtlower.setText(map.get("lower"));
                edtupper.setText(map.get("upper"));
                edtrate.setText(map.get("rate"));
                edtdesc.setText(map.get("desc"));
                edtpriority.setText(map.get("priority"));

                edtlower.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        int tag = (int) view.getTag();
                        HashMap<String, String> map = listOfScaleItems.get(tag);
                        // The map is changed in place, so the set call that follows stores the
                        // same object again; the edit is kept either way.
                        map.put("lower", s.toString());
                        listOfScaleItems.set(tag, map);
                    }
                });
                edtupper.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        int tag = (int) view.getTag();
                        HashMap<String, String> map = listOfScaleItems.get(tag);
                        map.put("upper", s.toString());
                        listOfScaleItems.set(tag, map);
                    }
                });
                edtrate.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        int tag = (int) view.getTag();
                        HashMap<String, String> map = listOfScaleItems.get(tag);
                        map.put("rate", s.toString());
                        listOfScaleItems.set(tag, map);
                    }
                });
                edtdesc.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        int tag = (int) view.getTag();
                        HashMap<String, String> map = listOfScaleItems.get(tag);
                        map.put("desc", s.toString());
                        listOfScaleItems.set(tag, map);
                    }
                });
                edtpriority.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        int tag = (int) view.getTag();
                        HashMap<String, String> map = listOfScaleItems.get(tag);
                        map.put("priority", s.toString());
                        listOfScaleItems.set(tag, map);
                    }
                });
                // Rows are added in list order, so on screen the top row is index 0.
                llayout.addView(view);
            }
        }
    }

    /**
     * Returns the form to its first state after a successful save, including the scale reset that
     * the checkbox click would do. The hidden row views are left in place, and the next tick of
     * the scale box removes them.
     */
    private void clearFields() {
        edtPayrollAttribute.setText("");
        spTaxPriority.setText("");
        spTypePriority.setText("");
        edtPayrollValue.setText("");
        edtPayrollValue.setEnabled(true);
        spAttributeType.setText("");
        // Unlike unticking the box, the value type is left empty here, so the user must choose it
        // again before the next submit.
        spValueType.setText("");
        spAddDeductType.setText("");
        chkAttributeTaxable.setChecked(false);
        chkAttributeScale.setChecked(false);
        // Emptying the bands here keeps the next record from sending Scale_Items left over from
        // this one.
        listOfScaleItems.clear();
        llayout.setVisibility(View.GONE);
        ll1.setVisibility(View.GONE);
        ll2.setVisibility(View.GONE);
    }
}
