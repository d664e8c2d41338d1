/*
 * Edits an existing expense bill. It loads the expense's line items and any linked voucher from
 * the server, fills the header fields, and builds one editable row per line item; the whole edited
 * expense then goes back in a single PUT request. Dropdown data for branches, employees, vendors,
 * currencies, account types and signatures comes from static lists, cached preferences or a vendor
 * request. Each name list is kept index-aligned with a list of maps, so a chosen name can be
 * turned back into its identifiers. listOfItems is shared state that row views, text watchers, the
 * total and the request all read and write. When a voucher exists, submitting first asks for
 * confirmation and an approver before the request is built.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects an Expense_ID argument. Without one it pops itself off the back stack, though
 * onCreateView still runs its loaders afterwards.
 */
public class UpdateExpense extends BaseFragment {

    /**
     * Row container that setExpenseItems empties and refills with one row view per entry of
     * listOfItems.
     */
    private LinearLayout llayout;
    private UserPreference pref;
    private TextView tvTotalAmount;
    private RelativeLayout relVendor, relEmployee, relBranch;
    private EditText edtNote, edtPayee, edtAmount, edtExpenseDate, edtExpenseDueDate;
    private AutoCompleteTextView spVendor, spCurrency, spEmployee, spBranch;

    /**
     * Currency maps parsed from the cache; index i matches listCurrency entry i, which
     * callPostWebService uses to find Currency_Identifier.
     */
    private List<HashMap<String, String>> listofCurrency = new ArrayList<>();
    /**
     * Employees currently offered in the dropdown. Index i matches listEmployee entry i, and
     * callPostWebService relies on that to find teacher or staff identifiers.
     */
    private ArrayList<HashMap<String, String>> listofEmployee = new ArrayList<>();
    /**
     * Employees limited to the allowed branches. A branch choice filters this list, not the full
     * Employee list, into listofEmployee.
     */
    private ArrayList<HashMap<String, String>> masterListofEmployee = new ArrayList<>();
    /**
     * Vendor maps from the server, reversed in place by setVendorSpinner so they stay aligned with
     * listVendors.
     */
    private List<HashMap<String, String>> listofVendors = new ArrayList<>();
    /**
     * Account types as parsed from the cache, in cache order.
     */
    private List<HashMap<String, String>> masterListofExpenseType = new ArrayList<>();
    /**
     * Name-sorted copy of the master list. This, not the master list, is the one whose indices
     * match listExpenseType.
     */
    private List<HashMap<String, String>> listofExpenseType = new ArrayList<>();
    /**
     * Copied from SchoolBranch when the fragment is created; index i matches listBranch entry i,
     * since both come from parallel SchoolBranch lists.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * Editable line items. Each map's position is the tag on its row views, so the row index and
     * the list index must stay equal, which is why every add or remove rebuilds all rows.
     */
    private List<HashMap<String, String>> listOfItems = new ArrayList<>();
    /**
     * Removed items that already existed on the server. They are kept so the request can send them
     * with Delete_Ind.
     */
    private List<HashMap<String, String>> listOfDeletedItems = new ArrayList<>();
    /**
     * Signature maps after branch filtering, parallel to listSignatures.
     */
    private ArrayList<HashMap<String, String>> listOfSignatures = new ArrayList<>();

    /**
     * Display-name lists for the dropdowns, each parallel to the map list of the same subject and
     * filled by clear and add rather than reassignment.
     */
    private List<String> listCurrency = new ArrayList<>();
    private List<String> listEmployee = new ArrayList<>();
    private List<String> listVendors = new ArrayList<>();
    private List<String> listExpenseType = new ArrayList<>();
    private List<String> listSignatures = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);

    /**
     * Fields of the expense's voucher. A non-empty map means a voucher exists, which sends submit
     * through the confirmation and approver dialogs and adds voucher data to the request.
     */
    private HashMap<String, String> voucherMap = new HashMap<>();
    /**
     * Sum of item amounts as last computed by changeTotalAmount. It is used for validation and
     * sent as Amount and Original_Amount.
     */
    private double totalAmount = 0;
    /**
     * Approver identifiers from the chosen signature. Only strApproverID is reset per dialog; the
     * other two are sent only when it is non-empty.
     */
    private String strApproverID = "", strApproverTeacherID = "", strApproverStaffID = "";

    /**
     * Order matters here. initUI binds the views the loaders write into, and pref must exist
     * before getExpense builds its URL from the school id. The expense and voucher requests are
     * started first, then the dropdown lists are filled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recordexpense, container, false);
        setTitle(getString(R.string.update_expense));
        initUI(view);
        pref = new UserPreference(getActivity());
        Bundle args = getArguments();
        // The same id serves as gl_id for the expense lookup and as expense_id for the voucher
        // lookup.
        if (args != null && args.containsKey("Expense_ID")) {
            getExpense(args.getString("Expense_ID"));
            getExpenseVoucher(args.getString("Expense_ID"));
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        // These loaders fill the dropdown data. All but getVendors parse cached preferences or
        // static lists synchronously, while getVendors issues a request.
        getAccountType();
        getBranch();
        getEmployee();
        getVendors();
        getCurrency();
        getAuthorisedSignature();
        return view;
    }

    /**
     * Binds the views, attaches each header dropdown to its name list, hides the controls this
     * update screen does not use, and wires the add, submit and date buttons.
     */
    private void initUI(View v) {
        llayout = v.findViewById(R.id.llayout);
        tvTotalAmount = v.findViewById(R.id.tvtotalamount);
        spBranch = v.findViewById(R.id.spbranch);
        spEmployee = v.findViewById(R.id.spemployee);
        spVendor = v.findViewById(R.id.spvendor);
        spCurrency = v.findViewById(R.id.spcurrency);
        relEmployee = v.findViewById(R.id.relemployee);
        relVendor = v.findViewById(R.id.relvendor);
        relBranch = v.findViewById(R.id.relbranch);
        edtNote = v.findViewById(R.id.edtnote);
        edtPayee = v.findViewById(R.id.edtpayee);
        edtAmount = v.findViewById(R.id.edtamount);
        edtExpenseDate = v.findViewById(R.id.etexpensedate);
        edtExpenseDueDate = v.findViewById(R.id.etduedate);
        ImageView imgBranch = v.findViewById(R.id.imgbranch);
        ImageView imgCurrency = v.findViewById(R.id.imgcurrency);
        ImageView imgEmployee = v.findViewById(R.id.imgemployee);
        ImageView imgVendor = v.findViewById(R.id.imgvendor);
        ImageView imgDueDate = v.findViewById(R.id.imgduedate);
        ImageView imgExpenseDate = v.findViewById(R.id.imgexpensedate);

        // The name lists are passed here while still empty. The loaders later clear and add to
        // these same objects instead of replacing them, so the objects given here end up holding
        // the data.
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spCurrency, imgCurrency, listCurrency);
        setDropdownFilter(spEmployee, imgEmployee, listEmployee);
        setDropdownFilter(spVendor, imgVendor, listVendors);
        // Fixed asset, inventory, signature, receipt and image controls of the shared layout are
        // hidden on this screen.
        v.findViewById(R.id.chkfixedasset).setVisibility(View.GONE);
        v.findViewById(R.id.chkinventory).setVisibility(View.GONE);
        v.findViewById(R.id.btnsignature).setVisibility(View.GONE);
        v.findViewById(R.id.btnreceipt).setVisibility(View.GONE);
        v.findViewById(R.id.imgview).setVisibility(View.GONE);

        // Appends a blank item and rebuilds every row.
        v.findViewById(R.id.btnadd).setOnClickListener(v1 -> setExpenseItems(1));

        // With a voucher loaded, submission passes through voucherQuestion and
        // selectAuthorizedSign, which end in callPostWebService. Otherwise the request is
        // validated and built at once.
        v.findViewById(R.id.submit).setOnClickListener(v1 -> {
            if (voucherMap.size() > 0) {
                voucherQuestion();
            } else {
                callPostWebService();
            }
        });

        // The expense date uses the past-date picker and the due date uses the general one; each
        // writes its result into its own EditText.
        imgExpenseDate.setOnClickListener(v12 -> {
            PastDatePickerDialog newFragment = new PastDatePickerDialog();
            newFragment.setEditTextToDisplay(edtExpenseDate);
            newFragment.show(getChildFragmentManager(), null);
        });

        imgDueDate.setOnClickListener(v13 -> {
            DatePickerFragment newFragment = new DatePickerFragment();
            newFragment.setEditTextToDisplay(edtExpenseDueDate);
            newFragment.show(getChildFragmentManager(), null);
        });
    }

    /**
     * Fetches the vouchers for the expense and keeps only the first element's Voucher object in
     * voucherMap. An empty array or an element without Voucher leaves the map empty, so submit
     * takes the plain path. Parse errors are only logged and request failures are ignored.
     */
    private void getExpenseVoucher(String expense_id) {
        Map<String, String> optionsMap = new HashMap<>();
        optionsMap.put("url", Constant.URL + "voucher?expense_id=" + expense_id);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, optionsMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    // Cleared before parsing so the map holds only this response's voucher, or
                    // nothing if the response has none.
                    voucherMap.clear();
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        JSONObject jObject = jsonArray.getJSONObject(0);
                        if (jObject.has("Voucher")) {
                            JSONObject jo_voucher = jObject.getJSONObject("Voucher");
                            voucherMap.put("General_Ledger_Identifier", jo_voucher.getString("General_Ledger_Identifier"));
                            voucherMap.put("Trasaction_Type", jo_voucher.getString("Trasaction_Type"));
                            voucherMap.put("Transaction_Description", jo_voucher.getString("Transaction_Description"));
                            voucherMap.put("Voucher_Status", jo_voucher.getString("Voucher_Status"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
            }
        });
    }

    /**
     * Requests the expense's line rows by ledger id, turns each into a map, and keeps the
     * non-voucher rows in listOfItems. The first kept row supplies the header through setData, and
     * all kept rows are drawn by setExpenseItems(0). An empty array shows a failure toast; a parse
     * error shows the raw response as a toast.
     */
    private void getExpense(String expense_id) {
        HashMap<String, String> optionsMap = new HashMap<>();
        optionsMap.put("url", Constant.URL + "school/expenses?school_id=" + pref.getSchoolId() + "&gl_id=" + expense_id);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, optionsMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        // Each element carries both header fields and one line item's fields, so
                        // every map holds a full copy of the header values.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jObject = jsonArray.getJSONObject(i);
                            HashMap<String, String> itemsmap = new HashMap<>();
                            itemsmap.put("GL_Item_Identifier", jObject.getString("GL_Item_Identifier"));
                            itemsmap.put("GL_Item_Name", jObject.getString("GL_Item_Name"));
                            itemsmap.put("GL_Item_Amount", jObject.getString("GL_Item_Amount"));
                            itemsmap.put("GL_Item_Amount_Balance", jObject.getString("GL_Item_Amount_Balance"));
                            itemsmap.put("Bill_Line_Item_Status", jObject.getString("Bill_Line_Item_Status"));
                            itemsmap.put("GL_Account_Type_Identifier", jObject.getString("GL_Account_Type_Identifier"));
                            itemsmap.put("Cheque_Number", jObject.getString("Cheque_Number"));
                            itemsmap.put("General_Ledger_Identifier", jObject.getString("General_Ledger_Identifier"));
                            itemsmap.put("Created_Datetime", jObject.getString("Created_Datetime"));
                            itemsmap.put("Trasaction_Type", jObject.getString("Trasaction_Type"));
                            itemsmap.put("Transaction_Description", jObject.getString("Transaction_Description"));
                            itemsmap.put("Amount", jObject.getString("Amount"));
                            itemsmap.put("Original_Amount", jObject.getString("Original_Amount"));
                            itemsmap.put("Currency_Short_Symbol", jObject.getString("Currency_Short_Symbol"));
                            itemsmap.put("School_Vendor_Identifier", jObject.getString("School_Vendor_Identifier"));
                            itemsmap.put("School_Identifier", jObject.getString("School_Identifier"));
                            itemsmap.put("Branch_Identifier", jObject.getString("Branch_Identifier"));
                            itemsmap.put("Voucher_Status", jObject.getString("Voucher_Status"));
                            itemsmap.put("Payer_Payee", jObject.getString("Payer_Payee"));
                            itemsmap.put("Due_Date", jObject.getString("Due_Date"));
                            // The payee kind is chosen in priority order: teacher names, then
                            // staff names, then vendor name. Only the first match is stored, and
                            // setData checks the same keys in the same order.
                            if (jObject.has("Teacher_First_Name") && jObject.has("Teacher_Last_Name")) {
                                itemsmap.put("Teacher_Identifier", jObject.getString("Teacher_Identifier"));
                                itemsmap.put("Teacher_First_Name", jObject.getString("Teacher_First_Name"));
                                itemsmap.put("Teacher_Last_Name", jObject.getString("Teacher_Last_Name"));
                            } else if (jObject.has("Staff_First_Name") && jObject.has("Staff_Last_Name")) {
                                itemsmap.put("Staff_Identifier", jObject.getString("Staff_Identifier"));
                                itemsmap.put("Staff_First_Name", jObject.getString("Staff_First_Name"));
                                itemsmap.put("Staff_Last_Name", jObject.getString("Staff_Last_Name"));
                            } else if (jObject.has("Vendor_Name")) {
                                itemsmap.put("Vendor_Name", jObject.getString("Vendor_Name"));
                            }
                            // pos records where the item's account name sits in listExpenseType; a
                            // name at index 3 gives pos "3". Names not found get no pos key.
                            if (listExpenseType.contains(getText(itemsmap.get("GL_Item_Name")))) {
                                itemsmap.put("pos", String.valueOf(listExpenseType.indexOf(itemsmap.get("GL_Item_Name"))));
                            }
                            // Rows whose transaction type contains "voucher" in any case belong to
                            // the linked voucher and are not offered as editable items.
                            if (!getText(itemsmap.get("Trasaction_Type")).toLowerCase().contains("voucher"))
                                listOfItems.add(itemsmap);
                        }
                        // If every row was a voucher row, listOfItems stays empty and neither the
                        // header nor any row is filled.
                        if (listOfItems.size() > 0) {
                            setData(listOfItems.get(0));
                            setExpenseItems(0);
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    Utils.showToast(getActivity(), result);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                Utils.showToast(getActivity(), result);
            }
        });
    }

    /**
     * Copies header values from one item map into the form. Only one of employee and vendor is
     * set, matching the single payee kind that getExpense stored, and dates are converted for
     * display by Utils.getDateForAPP.
     */
    private void setData(HashMap<String, String> itemsmap) {
        if (itemsmap.containsKey("Teacher_First_Name")) {
            String name = itemsmap.get("Teacher_First_Name") + " " + itemsmap.get("Teacher_Last_Name");
            spEmployee.setText(name);
        } else if (itemsmap.containsKey("Staff_First_Name")) {
            String name = itemsmap.get("Staff_First_Name") + " " + itemsmap.get("Staff_Last_Name");
            spEmployee.setText(name);
        } else if (itemsmap.containsKey("Vendor_Name")) {
            String name = itemsmap.get("Vendor_Name");
            spVendor.setText(name);
        }
        spCurrency.setText(getText(itemsmap.get("Currency_Short_Symbol")));
        edtNote.setText(getText(itemsmap.get("Transaction_Description")));
        edtPayee.setText(getText(itemsmap.get("Payer_Payee")));
        edtExpenseDate.setText(Utils.getDateForAPP(itemsmap.get("Created_Datetime")));
        edtExpenseDueDate.setText(Utils.getDateForAPP(itemsmap.get("Due_Date")));
    }

    /**
     * Rebuilds every row from listOfItems; with copy 1 it first appends a blank item. Each row's
     * widgets are tagged with the item index and write edits straight into that item's map. The
     * total and the request therefore read listOfItems, never the views.
     */
    private void setExpenseItems(int copy) {
        // Old rows are dropped first because their tags and listeners refer to indices that change
        // when items are added or removed.
        llayout.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        if (copy == 1) {
            // A blank item has no GL_Item_Identifier, which marks it as new. Removing it records
            // no delete, and the request sends it without an identifier.
            HashMap<String, String> map = new HashMap<>();
            map.put("pos", "");
            map.put("GL_Item_Name", "");
            map.put("GL_Item_Amount", "");
            map.put("GL_Item_Description", "");
            map.put("GL_Account_Type_Identifier", "");
            map.put("Expense_Voucher_Limit", "");
            listOfItems.add(map);
        }
        for (int i = 0; i < listOfItems.size(); i++) {
            View v = inflater.inflate(R.layout.rowrecordexpense, llayout, false);
            // Tags hold the index at build time. Listeners read them back rather than capturing
            // the loop variable, so a rebuild is enough to renumber them.
            v.setTag(i);
            final HashMap<String, String> map = listOfItems.get(i);
            final AutoCompleteTextView spExpenseType = v.findViewById(R.id.sptransactiontype);
            final EditText etAmount = v.findViewById(R.id.etamount);
            final EditText etDetails = v.findViewById(R.id.etdesc);
            ImageView imgExpenseType = v.findViewById(R.id.imgtransactiontype);
            ImageView imgClear = v.findViewById(R.id.imgclearbtn);

            spExpenseType.setTag(i);
            etAmount.setTag(i);
            etDetails.setTag(i);

            setDropdownFilter(spExpenseType, imgExpenseType, listExpenseType);
            spExpenseType.setAdapter(spinnerAdap2(listExpenseType));
            if (map.containsKey("pos") && getText(map.get("pos")).length() > 0 && Integer.parseInt(map.get("pos")) < listofExpenseType.size()) {
                spExpenseType.setText(listExpenseType.get(Integer.parseInt(map.get("pos"))));
            }
            // Values are set before the watchers below are attached, so filling a row does not
            // write back into the map or recompute the total.
            spExpenseType.setText(map.get("GL_Item_Name"));
            etAmount.setText(map.get("GL_Item_Amount"));
            etDetails.setText(map.get("GL_Item_Description"));

            // Choosing an account type copies its identifier and voucher limit from
            // listofExpenseType at the index of the chosen name in listExpenseType. Both lists
            // share the same sorted order, so the indices match.
            spExpenseType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int pos = (int) spExpenseType.getTag();
                    int index = listExpenseType.indexOf(spExpenseType.getText().toString());
                    HashMap<String, String> map = listOfItems.get(pos);
                    map.put("pos", String.valueOf(index));
                    map.put("GL_Item_Name", spExpenseType.getText().toString());
                    map.put("GL_Account_Type_Identifier", listofExpenseType.get(index).get("GL_Account_Type_Identifier"));
                    map.put("Expense_Voucher_Limit", listofExpenseType.get(index).get("Expense_Voucher_Limit"));
                    listOfItems.set(pos, map);
                }
            });

            // On each edit, stores the trimmed text as the item amount and recomputes the total,
            // so the label follows typing.
            etAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int p = (int) etAmount.getTag();
                    HashMap<String, String> map = listOfItems.get(p);
                    map.put("GL_Item_Amount", s.toString().trim());
                    listOfItems.set(p, map);
                    changeTotalAmount();
                }
            });

            // Description edits are stored per item but have no effect on the total.
            etDetails.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position = (int) etDetails.getTag();
                    HashMap<String, String> map = listOfItems.get(position);
                    map.put("GL_Item_Description", s.toString().trim());
                    listOfItems.set(position, map);
                }
            });

            imgClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // The row view carries the item index
                    int p = (int) v.getTag();
                    // At least one row always remains: with a single item the clear button does
                    // nothing. Items loaded from the server are copied into listOfDeletedItems
                    // before removal, while blank new items are simply dropped. All rows are then
                    // rebuilt so every tag matches its new index.
                    if (listOfItems.size() > 1) {
                        HashMap<String, String> map = listOfItems.get(p);
                        if (map.containsKey("GL_Item_Identifier")) {
                            map.put("Delete", "1");
                            listOfDeletedItems.add(new HashMap<>(map));
                        }
                        listOfItems.remove(p);
                        setExpenseItems(0);
                    }
                }
            });
            llayout.addView(v);
            // The total is recomputed from all items as rows are built, so it reflects removals
            // after a rebuild.
            changeTotalAmount();
        }
    }

    /**
     * Sums every item's GL_Item_Amount as a double and shows it with US grouping. Empty or null
     * amounts and a lone minus sign still being typed are skipped, so amounts 100, -20, "-" and
     * empty give 80. Text that does not parse lands in the catch, which leaves totalAmount at the
     * partial sum and the label unchanged.
     */
    private void changeTotalAmount() {
        try {
            String totalAmt;
            totalAmount = 0;
            for (HashMap<String, String> map : listOfItems) {
                String chk = map.get("GL_Item_Amount");
                // A leading minus needs at least one more character before the value counts; any
                // other non-empty text is parsed as is.
                if (chk != null && chk.length() > 0 && chk.charAt(0) == '-' && getText(map.get("GL_Item_Amount")).trim().length() > 1) {
                    double subAmount = Double.parseDouble(convertNullToZerp(map.get("GL_Item_Amount")));
                    totalAmount = totalAmount + subAmount;
                } else if (chk != null && chk.length() > 0 && chk.charAt(0) != '-' && getText(map.get("GL_Item_Amount")).trim().length() > 0) {
                    double subAmount = Double.parseDouble(convertNullToZerp(map.get("GL_Item_Amount")));
                    totalAmount = totalAmount + subAmount;
                }
            }
            // The US locale groups with commas and uses a point whatever the device locale, and
            // the default keeps up to three decimals, so 1234.5678 shows as 1,234.568.
            Locale en_US = Locale.US;
            NumberFormat format = NumberFormat.getNumberInstance(en_US);
            totalAmt = format.format(totalAmount);
            tvTotalAmount.setText(getString(R.string.total_amount) + ": " + totalAmt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the cached account types into the master list, then into a name-sorted copy and its
     * parallel name list. An empty or unparsable cache leaves all three lists empty, and errors
     * are only logged. It must run after initUI, because it clears llayout.
     */
    private void getAccountType() {
        try {
            masterListofExpenseType.clear();
            listofExpenseType.clear();
            listExpenseType.clear();
            llayout.removeAllViews();
            JSONArray jsonArray2 = new JSONArray(pref.getAccountTypeCache());
            if (jsonArray2.length() > 0) {
                for (int i = 0; i < jsonArray2.length(); i++) {
                    JSONObject jObject = jsonArray2.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("GL_Account_Type_Identifier", jObject.getString("GL_Account_Type_Identifier"));
                    map.put("GL_Account_Type_Parent_Identifier", jObject.getString("GL_Account_Type_Parent_Identifier"));
                    map.put("GL_Account_Name", jObject.getString("GL_Account_Name"));
                    map.put("GL_Account_Description", jObject.getString("GL_Account_Description"));
                    map.put("Revenue_Expense", jObject.getString("Revenue_Expense"));
                    map.put("Employee_Vendor", jObject.getString("Employee_Vendor"));
                    map.put("Expense_Voucher_Limit", jObject.getString("Expense_Voucher_Limit"));
                    map.put("Balance_Sheet_Category_Section", jObject.getString("Balance_Sheet_Category_Section"));
                    masterListofExpenseType.add(map);
                }
                // Copied so that sorting does not reorder the master list.
                listofExpenseType = new ArrayList<>(masterListofExpenseType);
            }
            if (listofExpenseType.size() > 0) {
                // String.compareTo is case-sensitive, so upper-case names sort before lower-case
                // ones; "Zoo" comes before "apple".
                Collections.sort(listofExpenseType, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                        return lhs.get("GL_Account_Name").compareTo(rhs.get("GL_Account_Name"));
                    }
                });
                for (HashMap<String, String> map : listofExpenseType) {
                    listExpenseType.add(map.get("GL_Account_Name"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the branch field when there are no branches. Otherwise it fills the dropdown,
     * preselects the branch when there is only one, and lets a branch choice narrow the employee
     * list.
     */
    private void getBranch() {
        if (listofBranch == null || listofBranch.size() == 0) {
            relBranch.setVisibility(View.GONE);
        } else {
            if (listBranch.size() == 1) {
                spBranch.setText(listBranch.get(0));
            }
            spBranch.setAdapter(spinnerAdap2(listBranch));
            spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String branchName = spBranch.getText().toString();
                    // Only text that exactly matches a known branch name filters employees; other
                    // text changes nothing here.
                    if (listBranch.contains(branchName)) {
                        int index = listBranch.indexOf(branchName);
                        String id_branch = listofBranch.get(index).get("Branch_Identifier");
                        listofEmployee.clear();
                        // Filtering starts from the branch-limited master list, and the identifier
                        // comparison ignores case.
                        for (HashMap<String, String> map : masterListofEmployee) {
                            if (getText(id_branch).equalsIgnoreCase(map.get("Branch_Identifier"))) {
                                listofEmployee.add(map);
                            }
                        }
                        setEmployee();
                    }
                }
            });

            spBranch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the branch text restores the full Employee list, not the
                    // branch-limited master list.
                    if (s.toString().trim().length() == 0) {
                        listofEmployee = new ArrayList<>(Employee.listofEmployee);
                        setEmployee();
                    }
                }
            });
        }
    }

    /**
     * Builds the branch-limited master list, offers the full Employee list at first, and refreshes
     * the names.
     */
    private void getEmployee() {
        masterListofEmployee = new ArrayList<>(Employee.filterBranch(listofBranch));
        listofEmployee = new ArrayList<>(Employee.listofEmployee);
        setEmployee();
    }

    /**
     * Rebuilds listEmployee in place from listofEmployee, keeping index i of both aligned and
     * keeping the same list object that initUI gave the dropdown. Each name is the Frist_Name and
     * Last_Name values joined by a space.
     */
    private void setEmployee() {
        listEmployee.clear();
        for (HashMap<String, String> map : listofEmployee) {
            listEmployee.add(map.get("Frist_Name") + " " + map.get("Last_Name"));
        }
    }

    /**
     * Requests the school's vendors without a loading message, stores each vendor as a map, and
     * refreshes the vendor dropdown. A failure shows an error alert; parse errors are only logged.
     */
    private void getVendors() {
        Map<String, String> optionsMap = new HashMap<>();
        optionsMap.put("url", Constant.URL + "school/vendors?school_id=" + pref.getSchoolId());
        optionsMap.put("apiName", "getSchoolVendors");

        new ParseController(getActivity(), ParseController.HttpMethod.GET, optionsMap, false, "", new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    listofVendors.clear();
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jObject = jsonArray.getJSONObject(i);

                            HashMap<String, String> map = new HashMap<>();
                            map.put("School_Vendor_Identifier", jObject.getString("School_Vendor_Identifier"));
                            map.put("Vendor_Name", jObject.getString("Vendor_Name"));
                            map.put("Vendor_Mobile_Number", jObject.getString("Vendor_Mobile_Number"));
                            map.put("Vendor_Email_Address", jObject.getString("Vendor_Email_Address"));

                            listofVendors.add(map);
                        }
                    }
                    setVendorSpinner();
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
     * Reverses listofVendors in place, then builds the names in that new order, so the names and
     * maps stay index-aligned. getVendors clears the list before each fill, so each call starts
     * from the response order.
     */
    private void setVendorSpinner() {
        listVendors.clear();
        Collections.reverse(listofVendors);
        for (HashMap<String, String> map : listofVendors) {
            listVendors.add(map.get("Vendor_Name"));
        }
        spVendor.setAdapter(spinnerAdap2(listVendors));
    }

    /**
     * Parses the cached currencies and refreshes the currency dropdown. An empty cache gives empty
     * lists, and parse errors are only logged.
     */
    private void getCurrency() {
        try {
            listofCurrency.clear();
            listCurrency.clear();
            JSONArray jsonArray = new JSONArray(pref.getCurrencyCache());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Currency_Identifier", jObject.getString("Currency_Identifier"));
                    map.put("Currency_Short_Symbol", jObject.getString("Currency_Short_Symbol"));
                    map.put("Currency_Name", jObject.getString("Currency_Name"));
                    map.put("Country_Name", jObject.getString("Country_Name"));
                    map.put("Default_School_Currency", jObject.getString("Default_School_Currency"));

                    listofCurrency.add(map);
                }
            }
            setCurrencySpinner();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds every symbol and preselects the currency whose Default_School_Currency is "1". If
     * several are marked, the last one wins.
     */
    private void setCurrencySpinner() {
        listCurrency.clear();
        for (HashMap<String, String> map : listofCurrency) {
            listCurrency.add(map.get("Currency_Short_Symbol"));
            if (map.get("Default_School_Currency").equalsIgnoreCase("1")) {
                spCurrency.setText(map.get("Currency_Short_Symbol"));
            }
        }
        spCurrency.setAdapter(spinnerAdap2(listCurrency));
    }

    /**
     * Parses the cached authorised signatures. When the user lacks access to all branches, the
     * maps are narrowed by SchoolBranch.filterBranch before names are taken, so each name stays
     * aligned with its map. An empty cache array shows a failure toast.
     */
    private void getAuthorisedSignature() {
        listOfSignatures.clear();
        listSignatures.clear();
        try {
            JSONArray jsonArray = new JSONArray(pref.getSignatureCache());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Name", jObject.getString("Name"));
                    map.put("Grade_Level", jObject.getString("Grade_Level"));
                    map.put("Authorized_Signature_Identifier", jObject.getString("Authorized_Signature_Identifier"));
                    map.put("Branch_Identifier", jObject.getString("Branch_Identifier"));
                    map.put("User_Identifier", jObject.getString("User_Identifier"));
                    map.put("Teacher_Identifier", jObject.getString("Teacher_Identifier"));
                    map.put("Staff_Identifier", jObject.getString("Staff_Identifier"));

                    listOfSignatures.add(map);
                }
                if (listOfSignatures.size() > 0) {
                    if (!SchoolBranch.hasAllBranches) {
                        listOfSignatures = new ArrayList<>(SchoolBranch.filterBranch(listOfSignatures));
                    }
                    for (HashMap<String, String> map : listOfSignatures) {
                        listSignatures.add(map.get("Name"));
                    }
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /********************************************
     * Show user voucher question
     ********************************************/
    private void voucherQuestion() {
        final Dialog dialog = new Dialog(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.user_warning_prompt, llayout, false);
        dialog.setContentView(v);

        TextView tvMsg = v.findViewById(R.id.tvmsg);
        Button btnNeg = v.findViewById(R.id.btnneg);
        Button btnPos = v.findViewById(R.id.btnpos);
        Button btnHeader = v.findViewById(R.id.btnheader);

        btnHeader.setText("Note");
        tvMsg.setText("The expense you are about to update has a voucher. Updating the expense would also update the voucher. The voucher would need to be re-approved. \n Do you want to update this expense?");
        btnPos.setText(getString(R.string.yes));
        btnNeg.setText(getString(R.string.no));

        // Yes continues to the approver dialog, which ends by sending the request.
        btnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                selectAuthorizedSign();
            }
        });

        // No closes the prompt and sends nothing.
        btnNeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Not cancelable, so back presses and outside taps leave it open and only the two buttons
        // close it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /********************************************
     * User selects authorize signature
     ********************************************/
    private void selectAuthorizedSign() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dynamicdialog);
        final AutoCompleteTextView spAuthorise = dialog.findViewById(R.id.spdropdown);
        ImageView imgdropdown = dialog.findViewById(R.id.imgdropdown);

        spAuthorise.setHint(getString(R.string.enter) + " " + getString(R.string.approversignature));
        // Cleared each time the dialog opens, so a typed name that matches no signature sends no
        // approver keys. The teacher and staff ids keep earlier values but are sent only alongside
        // an approver id.
        strApproverID = "";
        setDropdownFilter(spAuthorise, imgdropdown, listSignatures);
        Button ok = dialog.findViewById(R.id.btnok);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getActivity(), v);
                // The index in listSignatures matches listOfSignatures because both were built
                // together after filtering. The request is sent whether or not a signature
                // matched.
                if (listSignatures.contains(spAuthorise.getText().toString())) {
                    int index = listSignatures.indexOf(spAuthorise.getText().toString());
                    strApproverID = listOfSignatures.get(index).get("User_Identifier");
                    strApproverTeacherID = listOfSignatures.get(index).get("Teacher_Identifier");
                    strApproverStaffID = listOfSignatures.get(index).get("Staff_Identifier");
                }
                dialog.dismiss();
                callPostWebService();
            }
        });

        dialog.show();
        // Full screen width and content height, applied once the dialog is shown.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Validates the form in a fixed order and shows only the first failing rule as a toast. It
     * then builds one JSON body with the ledger header, current and deleted line items, and
     * voucher data when voucherMap is non-empty, and sends it as a PUT to update_expense.
     */
    private void callPostWebService() {
        final String employee_name = spEmployee.getText().toString().trim();
        final String vendor_name = spVendor.getText().toString().trim();
        final String payee = edtPayee.getText().toString().trim();
        final String note = edtNote.getText().toString().trim();
        String expense_date = edtExpenseDate.getText().toString().trim();
        String expense_due_date = edtExpenseDueDate.getText().toString().trim();

        // The branch must match a known name only when the user is limited to some branches.
        if (!SchoolBranch.hasAllBranches && !listBranch.contains(spBranch.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.select_branch));
        } else if (!listEmployee.contains(employee_name) && !listVendors.contains(vendor_name)) {
            Utils.showToast(getActivity(), getString(R.string.select_employee) + " " + getString(R.string.or) + " " + getString(R.string.select_vendor));
        } else if (employee_name.length() > 0 && vendor_name.length() > 0) {
            Utils.showToast(getActivity(), getString(R.string.select_employee) + " " + getString(R.string.or) + " " + getString(R.string.select_vendor));
        } else if (payee.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.payee_amount));
        } else if (!listCurrency.contains(spCurrency.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.select_currency));
        } else if (expense_date.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.expense_date));
        } else if (expense_due_date.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.expense_due_date));
        } else if (!Utils.chkUIDateIsValid(expense_date) || !Utils.chkUIDateIsValid(expense_due_date)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
        } else if (totalAmount <= 0) {
            Utils.showToast(getActivity(), getString(R.string.bill_less_zero));
        } else {
            try {
                // Both dates are read as dd/MM/yyyy. A due date before the expense date stops
                // submission, while the same day is allowed. A parse error is only logged and
                // submission continues.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                Date expenseDate = sdf.parse(expense_date);
                Date dueDate = sdf.parse(expense_due_date);

                if (dueDate.before(expenseDate)) {
                    Utils.showToast(getActivity(), "Expense Due Date Cannot Be Before The Expense Date");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                JSONObject req1 = new JSONObject();
                JSONObject glItems = new JSONObject();

                // The header takes its ledger id from the first item, which came from the loaded
                // expense and is present in every item map from getExpense.
                glItems.put("General_Ledger_Identifier", listOfItems.get(0).get("General_Ledger_Identifier"));
                glItems.put("School_Identifier", pref.getSchoolId());
                glItems.put("Trasaction_Type", "Expense Bill");
                glItems.put("Payer_Payee", edtPayee.getText().toString());
                glItems.put("Transaction_Description", note);
                // An employee payee is sent as a teacher id if present, otherwise as a staff id,
                // both as integers. Vendor ids are parsed and turned back into a string, so "007"
                // becomes "7". A non-numeric id throws, the outer catch logs it, and no request is
                // sent.
                if (listEmployee.contains(spEmployee.getText().toString())) {
                    int pos = listEmployee.indexOf(spEmployee.getText().toString());
                    if (getText(listofEmployee.get(pos).get("Teacher_Identifier")).length() > 0) {
                        glItems.put("Teacher_Identifier", Integer.parseInt(listofEmployee.get(pos).get("Teacher_Identifier")));
                    } else if (getText(listofEmployee.get(pos).get("Staff_Identifier")).length() > 0) {
                        glItems.put("Staff_Identifier", Integer.parseInt(listofEmployee.get(pos).get("Staff_Identifier")));
                    }
                } else if (listVendors.contains(spVendor.getText().toString())) {
                    int pos = listVendors.indexOf(spVendor.getText().toString());
                    glItems.put("School_Vendor_Identifier", Integer.toString(Integer.parseInt(listofVendors.get(pos).get("School_Vendor_Identifier"))));
                }
                glItems.put("User_Identifier", pref.getUserId());
                // The header sends totalAmount as a number, while the voucher below sends it as a
                // string.
                glItems.put("Amount", totalAmount);
                glItems.put("Original_Amount", totalAmount);
                glItems.put("Bill_Status", "Unpaid");
                // The currency text passed validation, so its index in listCurrency finds the
                // matching map.
                int currId = Integer.parseInt(listofCurrency.get(listCurrency.indexOf(spCurrency.getText().toString())).get("Currency_Identifier"));
                glItems.put("Currency_Identifier", currId);
                glItems.put("Updated_By", pref.getName());

                JSONArray glItemsArray = new JSONArray();
                JSONArray voucherItemsArray = new JSONArray();

                // Every current item goes into both arrays. Only the ledger item carries the
                // identifier (for existing items) and the account type.
                for (HashMap<String, String> map2 : listOfItems) {
                    JSONObject glItem = new JSONObject();
                    JSONObject voucherItem = new JSONObject();
                    if (map2.containsKey("GL_Item_Identifier")) {
                        glItem.put("GL_Item_Identifier", map2.get("GL_Item_Identifier"));
                    }
                    glItem.put("GL_Item_Name", map2.get("GL_Item_Name"));
                    glItem.put("GL_Item_Amount", map2.get("GL_Item_Amount"));
                    glItem.put("GL_Item_Description", map2.get("GL_Item_Description"));
                    glItem.put("GL_Account_Type_Identifier", map2.get("GL_Account_Type_Identifier"));
                    voucherItem.put("GL_Item_Name", map2.get("GL_Item_Name"));
                    voucherItem.put("GL_Item_Amount", map2.get("GL_Item_Amount"));
                    voucherItem.put("GL_Item_Description", map2.get("GL_Item_Description"));

                    glItemsArray.put(glItem);
                    voucherItemsArray.put(voucherItem);
                }

                // Deleted items are appended with Delete_Ind 1 and never appear in the voucher
                // line items.
                for (HashMap<String, String> map2 : listOfDeletedItems) {
                    JSONObject glItem = new JSONObject();
                    if (map2.containsKey("GL_Item_Identifier")) {
                        glItem.put("GL_Item_Identifier", map2.get("GL_Item_Identifier"));
                        glItem.put("GL_Item_Name", map2.get("GL_Item_Name"));
                        glItem.put("GL_Item_Amount", map2.get("GL_Item_Amount"));
                        glItem.put("GL_Item_Description", map2.get("GL_Item_Description"));
                        glItem.put("Delete_Ind", 1);
                        glItemsArray.put(glItem);
                    }
                }

                // Voucher data is added only when a voucher was loaded, and both the voucher and
                // the header are then marked Not Approved.
                if (voucherMap.size() > 0) {
                    JSONObject vObj = new JSONObject();
                    vObj.put("General_Ledger_Identifier", voucherMap.get("General_Ledger_Identifier"));
                    vObj.put("Trasaction_Type", "Expense Voucher");
                    // The description falls back from the note, to "Voucher for" plus the employee
                    // text, to "Voucher for" plus the vendor text.
                    if (edtNote.getText().toString().length() > 0) {
                        vObj.put("Transaction_Description", edtNote.getText().toString());
                    } else if (spEmployee.getText().toString().length() > 0) {
                        vObj.put("Transaction_Description", "Voucher for " + spEmployee.getText().toString());
                    } else {
                        vObj.put("Transaction_Description", "Voucher for " + spVendor.getText().toString());
                    }
                    if (listEmployee.contains(spEmployee.getText().toString())) {
                        int pos = listEmployee.indexOf(spEmployee.getText().toString());
                        if (getText(listofEmployee.get(pos).get("Teacher_Identifier")).length() > 0) {
                            vObj.put("Teacher_Identifier", Integer.parseInt(listofEmployee.get(pos).get("Teacher_Identifier")));
                        } else if (getText(listofEmployee.get(pos).get("Staff_Identifier")).length() > 0) {
                            vObj.put("Staff_Identifier", Integer.parseInt(listofEmployee.get(pos).get("Staff_Identifier")));
                        }
                    } else if (listVendors.contains(spVendor.getText().toString())) {
                        int pos = listVendors.indexOf(spVendor.getText().toString());
                        vObj.put("School_Vendor_Identifier", Integer.toString(Integer.parseInt(listofVendors.get(pos).get("School_Vendor_Identifier"))));
                    }

                    vObj.put("Amount", String.valueOf(totalAmount));
                    vObj.put("Original_Amount", String.valueOf(totalAmount));
                    vObj.put("Currency_Identifier", currId);
                    vObj.put("Updated_By", pref.getName());
                    vObj.put("User_Identifier", pref.getUserId());
                    vObj.put("Voucher_Status", "Not Approved");

                    glItems.put("Voucher_Status", "Not Approved");

                    req1.put("Voucher_Item", vObj);
                    req1.put("Voucher_Line_Item", voucherItemsArray);
                    // Approver keys are sent only when a signature matched; the staff and teacher
                    // ids are added when non-empty.
                    if (getText(strApproverID).trim().length() > 0) {
                        req1.put("Approver_User_Identifier", Integer.valueOf(strApproverID));

                        if (getText(strApproverStaffID).trim().length() > 0) {
                            req1.put("Approver_Staff_Identifier", Integer.valueOf(strApproverStaffID));
                        }
                        if (getText(strApproverTeacherID).trim().length() > 0) {
                            req1.put("Approver_Teacher_Identifier", Integer.valueOf(strApproverTeacherID));
                        }
                    }
                }

                req1.put("GL_Item", glItems);
                req1.put("GL_Line_Item", glItemsArray);

                HashMap<String, String> optionsMap = new HashMap<>();
                optionsMap.put("url", Constant.URL + "update_expense");
                optionsMap.put("body", req1.toString());

                new ParseController(getActivity(), ParseController.HttpMethod.PUT, optionsMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A status of "ok" in any case shows the success toast. Any other
                            // status shows the error alert and keeps the form open for another
                            // attempt.
                            if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                Utils.showToast(getActivity(), "Expense Record Updated Successfully");
                                // The fragment closes only when the status is "ok".
                                getActivity().getSupportFragmentManager().popBackStack();
                            } else {
                                displayErrorAlert(result);
                            }
                        } catch (Exception e) {
                            // A response that is not a JSON object with a status string is shown
                            // with the success alert, and the fragment is closed as well.
                            displaySuccessAlert(result);
                            getActivity().getSupportFragmentManager().popBackStack();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        // A failed request shows the error alert and leaves the form and its edits
                        // in place.
                        displayErrorAlert(result);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
