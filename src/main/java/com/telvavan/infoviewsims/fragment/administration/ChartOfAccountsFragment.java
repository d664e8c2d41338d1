/*
 * Shows a school's chart of accounts as a nested, expandable list and lets the user add ledger
 * sub-accounts under revenue or expense accounts. getData fetches the account tree from the
 * server, turns each JSON node into a map whose "Children" entry holds the child maps, and
 * displayMainAccounts and displayChildAccounts inflate one row per map, sorted by name. Tapping a
 * row opens ChartOfAccountsDialog with that account's fields, while the add icon opens a form
 * built by setData whose rows write into a list of string maps. submitSubAccounts checks that list
 * and posts it after confirmation; postData then reloads the tree through getData.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.ChartOfAccountsDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.LoginFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the parsed account tree and the cached bank account lists as instance state, so the row
 * click handlers built during display read the same lists that later reloads clear and refill.
 */
public class ChartOfAccountsFragment extends BaseFragment {

    private UserPreference pref;
    /**
     * Top-level accounts, each a map with "Name", any of the four optional attribute keys that
     * were non-null in the JSON, and "Children", a list of maps of the same shape.
     */
    private ArrayList<HashMap<String, Object>> listOfMainAccounts = new ArrayList<>();
    /**
     * Bank accounts from the preference cache, kept in the same order as listBankAccount so a
     * label's position there picks its map here.
     */
    private ArrayList<HashMap<String, String>> listOfBankAccounts = new ArrayList<>();
    private LinearLayout llMainAccounts;

    private JSONArray testData = new JSONArray();
    private JSONArray testChildData = new JSONArray();
    private JSONObject obj1 = new JSONObject(), obj2 = new JSONObject(),
            obj3 = new JSONObject(), obj4 = new JSONObject();
    /**
     * Dropdown labels for the bank account field, one per entry of listOfBankAccounts and filled
     * in the same loop iteration.
     */
    private List<String> listBankAccount = new ArrayList<>();
    /**
     * Filled from items 1 and 2 of the emporvendor string array; item 0 is not offered in the
     * dropdown.
     */
    private List<String> listEmpVendor = new ArrayList<>();
    /**
     * These two values are matched as substrings when rows are displayed, so a stored type such as
     * "Expenses" still counts as an expense account.
     */
    private String expenses="Expense";
    private String revenue="Revenue";

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public ChartOfAccountsFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.chartofaccounts, container, false);
        pref=new UserPreference(getActivity());
        setTitle(getString(R.string.chart_of_accounts));
        // initUI must run before getData, because getData clears llMainAccounts, which initUI
        // looks up.
        initUI(root);
        getData();
        return root;
    }

    /**
     * Looks up the account container and fills both dropdown sources before any add-account form
     * can be opened.
     */
    private void initUI(View root) {
        llMainAccounts = root.findViewById(R.id.llaccounts);
        String[] emporvendor = getResources().getStringArray(R.array.emporvendor);
        listEmpVendor.add(emporvendor[1]);
        listEmpVendor.add(emporvendor[2]);
        // Bank labels are read once here from the preference cache, not on each form, so they hold
        // what was cached when the view was created.
        getBankAccount();
    }

    /**
     * Clears the current tree and its views, then requests the accounts for the current school and
     * rebuilds listOfMainAccounts from the response before drawing it.
     */
    private void getData() {
        listOfMainAccounts.clear();
        llMainAccounts.removeAllViews();

        // The only checked exceptions this block can raise come from the JSONObject and JSONArray
        // puts above the request; errors in the response are handled inside onSuccess.
        try {
            // Sample account tree; it is not used for display
            obj1.put("Name", "Account 1");
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(obj1);
            obj1.put("Children", new JSONArray());

            obj2.put("Name", "Account 2");
            obj2.put("Children", jsonArray);

            testChildData.put(obj1);
            testChildData.put(obj2);

            obj3.put("Name", "Account 3");
            obj3.put("Children", testChildData);

            obj4.put("Name", "Account 4");
            obj4.put("Children", testChildData);

            testData.put(obj3);
            testData.put(obj4);

            HashMap<String, String> params = new HashMap<>();
            // The school id travels as a query parameter, for example URL +
            // "chart_of_accounts?school_id=12" when the stored id is 12.
            params.put("url", Constant.URL + "chart_of_accounts" + "?school_id=" + pref.getSchoolId());
            new ParseController(getActivity(),
                    ParseController.HttpMethod.GET,
                    params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        // The response must be a JSON array of top-level accounts; a body that is
                        // an object or is not JSON throws and falls into the catch below.
                        JSONArray jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            HashMap<String, Object> hashMap = new HashMap<>();
                            ArrayList listOfChildren = new ArrayList();
                            JSONArray childArray = new JSONArray();

                            // getString throws when "GL_Account_Name" is missing, which abandons
                            // the whole parse and shows "No Accounts" even if earlier accounts
                            // were read.
                            hashMap.put("Name", jsonObject.getString("GL_Account_Name"));

                            // isNull is true both for a missing key and for a JSON null, so the
                            // map holds only attributes that carry a value and later code tests
                            // them with containsKey.
                            if(!jsonObject.isNull("Revenue_Expense")){
                                hashMap.put("Revenue_Expense", jsonObject.getString("Revenue_Expense"));
                            }

                            if(!jsonObject.isNull("Employee_Vendor")){
                                hashMap.put("Employee_Vendor", jsonObject.getString("Employee_Vendor"));
                            }

                            if(!jsonObject.isNull("Balance_Sheet_Main_Category")){
                                hashMap.put("Balance_Sheet_Main_Category", jsonObject.getString("Balance_Sheet_Main_Category"));
                            }

                            if(!jsonObject.isNull("School_Bank_Account_Identifier")){
                                hashMap.put("School_Bank_Account_Identifier", jsonObject.getString("School_Bank_Account_Identifier"));
                            }

                            // A missing or null "Children" leaves childArray as the empty array
                            // created above, so the length test below treats it as a leaf.
                            if (!jsonObject.isNull("Children")) {
                                childArray = jsonObject.getJSONArray("Children");

                            }
                            // fillChildAccountsArray writes the "Children" list into hashMap
                            // itself; only a leaf gets the empty list here, so each top-level map
                            // ends up with a "Children" entry.
                            if (childArray.length() > 0) {
                                fillChildAccountsArray(hashMap, childArray);
                            } else {
                                hashMap.put("Children", listOfChildren);
                            }
                            listOfMainAccounts.add(hashMap);
                        }

                        // An empty server array reaches this point with no rows, so the user sees
                        // "No Accounts" instead of a blank screen.
                        if (listOfMainAccounts.size() > 0) {
                            displayMainAccounts();
                        } else {
                            displayMessage("No Accounts");
                        }

                    } catch (Exception e) {
                        // Any parse failure, including a missing name or a wrongly typed field,
                        // gives the same message as an empty list and leaves listOfMainAccounts
                        // partly filled.
                        displayMessage("No Accounts");
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailed(String result) {
                    // Transport or server failures come through here as text and are shown in an
                    // error alert; the tree stays cleared.
                    displayErrorAlert(result);
                }
            });
        } catch (JSONException e) {
            Log.e("ChartOfAccounts", e.getMessage());
        }
    }

    /**
     * Builds the child maps of one account from its JSON children, recursing for deeper levels,
     * and stores the finished list under the parent's "Children" key.
     */
    private void fillChildAccountsArray(HashMap<String, Object> hashMap, JSONArray childArray) {

        // Raw list of child maps; it replaces any earlier "Children" value on hashMap once the
        // loop ends.
        ArrayList listOfChildren = new ArrayList();
        try {
            for (int j = 0; j < childArray.length(); j++) {
                JSONObject childObject = childArray.getJSONObject(j);
                ArrayList listOfGrandChildren = new ArrayList();
                HashMap<String, Object> grandChildHashMap = new HashMap<>();
                JSONArray grandChildArray = new JSONArray();

                // Each child keeps the same keys as a top-level account, so the display and dialog
                // code can treat any level alike.
                grandChildHashMap.put("Name", childObject.getString("GL_Account_Name"));

                if(!childObject.isNull("Revenue_Expense")){
                    grandChildHashMap.put("Revenue_Expense", childObject.getString("Revenue_Expense"));
                }

                if(!childObject.isNull("Employee_Vendor")){
                    grandChildHashMap.put("Employee_Vendor", childObject.getString("Employee_Vendor"));
                }

                if(!childObject.isNull("Balance_Sheet_Main_Category")){
                    grandChildHashMap.put("Balance_Sheet_Main_Category", childObject.getString("Balance_Sheet_Main_Category"));
                }

                if(!childObject.isNull("School_Bank_Account_Identifier")){
                    grandChildHashMap.put("School_Bank_Account_Identifier", childObject.getString("School_Bank_Account_Identifier"));
                }

                // A missing or null "Children" leaves grandChildArray empty, making this child a
                // leaf.
                if (!childObject.isNull("Children")) {
                    grandChildArray = childObject.getJSONArray("Children");
                }
                // When a child has its own children, the recursive call sets "Children" on that
                // child's map; otherwise the put below targets the parent map and is then replaced
                // by the put after the loop, so a leaf child map has no "Children" key.
                if (grandChildArray.length() > 0) {
                    fillChildAccountsArray(grandChildHashMap, grandChildArray);
                } else {
                    hashMap.put("Children", listOfGrandChildren);
                }
                listOfChildren.add(grandChildHashMap);

            }

            // Stored only when the loop finishes; a JSONException partway leaves the parent
            // without the children parsed so far and is just logged.
            hashMap.put("Children", listOfChildren);
        } catch (JSONException e) {
            Log.e("ChartOfAccounts", e.getMessage());
        }
    }

    /**
     * Rebuilds both bank lists from the cached JSON array; each element must carry the identifier,
     * account name and bank name as strings.
     */
    private void getBankAccount() {
        listOfBankAccounts.clear();
        listBankAccount.clear();
        try {
            // A missing or unparseable cache throws here and leaves both lists empty, so the bank
            // dropdown offers nothing.
            JSONArray jArrBankAccount = new JSONArray(pref.getBankAccountCache());

            for (int i = 0; i < jArrBankAccount.length(); i++) {

                HashMap<String, String> hashMap = new HashMap<>();

                JSONObject jsonObject = jArrBankAccount.getJSONObject(i);
                hashMap.put("School_Bank_Account_Identifier", jsonObject.getString("School_Bank_Account_Identifier"));
                hashMap.put("Bank_Account_Name", jsonObject.getString("Bank_Account_Name"));
                hashMap.put("Bank_Name", jsonObject.getString("Bank_Name"));

                // The map is added before its label, keeping both lists at the same length as long
                // as accountLabel returns normally.
                listOfBankAccounts.add(hashMap);

                // The dropdown label is the account name, or the bank name when the account name
                // is blank. A repeated label gets the account identifier, so each account can be
                // told apart.
                listBankAccount.add(accountLabel(listBankAccount, hashMap));
            }
        } catch (Exception e) {
            // Any failure stops the loop at that element, keeping the accounts read before it.
            e.printStackTrace();
        }
    }

    /**
     * Draws one row per top-level account in name order, with its children drawn right away so
     * every row starts expanded.
     */
    private void displayMainAccounts() {
        llMainAccounts.removeAllViews();
        // Sorting is done on the list itself before the rows are made, so the tag i given to each
        // row below indexes the sorted list. String.compareTo is case-sensitive, so "Zeta" sorts
        // before "alpha" because upper-case letters have lower code points.
        Collections.sort(listOfMainAccounts, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
                return a.get("Name").toString().compareTo(b.get("Name").toString());
            }
        });

        // getActivity() is assumed non-null here; the method runs from the network callback while
        // the fragment is attached.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (int i = 0; i < listOfMainAccounts.size(); i++) {
            View rowView = inflater.inflate(R.layout.rowchartofaccounts, llMainAccounts, false);
            // Click handlers read the position back from the tag instead of capturing i, and it
            // matches listOfMainAccounts as long as the list is not re-sorted after drawing.
            rowView.setTag(i);
            TextView tvAccountName = rowView.findViewById(R.id.tvaccountname);
            final ImageView imgExpandCollapse = rowView.findViewById(R.id.imgexpandcollapse);
            ImageView imgAddAccount=rowView.findViewById(R.id.imgaddaccounts);
            ScrollView scrollView = rowView.findViewById(R.id.scrollchildaccounts);
            final LinearLayout llChildAccounts = rowView.findViewById(R.id.llchildaccounts);

            // Every top-level map gets a "Children" list in getData, so this cast and size call
            // find a list; the expand icon stays in the layout but hidden for leaves.
            int children = ((ArrayList) listOfMainAccounts.get(i).get("Children")).size();

            if (children > 0) {
                imgExpandCollapse.setVisibility(View.VISIBLE);
            } else {
                imgExpandCollapse.setVisibility(View.INVISIBLE);
            }

            // The add icon is shown only when the type contains "Expense" or "Revenue", e.g.
            // "Operating Expense" shows it while "Asset" or a missing type leaves it as the layout
            // sets it.
            if(listOfMainAccounts.get(i).containsKey("Revenue_Expense")) {
                if (listOfMainAccounts.get(i).get("Revenue_Expense").toString().contains(expenses)
                        || listOfMainAccounts.get(i).get("Revenue_Expense").toString().contains(revenue)) {
                    imgAddAccount.setVisibility(View.VISIBLE);
                }
            }

            imgAddAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the account's own map, so the form can read its name and type and the
                    // submit step can read its "Revenue_Expense".
                    int position= (int) rowView.getTag();
                    addSubAccounts(listOfMainAccounts.get(position));
                }
            });

            imgExpandCollapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) rowView.getTag();
                    // Visibility of the child scroll area is the expand state: GONE means
                    // collapsed, so a tap rebuilds the children and shows them, while VISIBLE
                    // means expanded, so a tap clears and hides them.
                    if (scrollView.getVisibility() == View.GONE) {
                        tvAccountName.setTypeface(null, Typeface.BOLD);
                        displayChildAccounts((ArrayList<HashMap<String, Object>>) listOfMainAccounts.get(position).get("Children"), llChildAccounts);
                        scrollView.setVisibility(View.VISIBLE);
                        imgExpandCollapse.setImageResource(R.drawable.collapse);
                        imgExpandCollapse.setRotation(0);
                    } else if (scrollView.getVisibility() == View.VISIBLE) {
                        tvAccountName.setTypeface(null, Typeface.NORMAL);
                        // Collapsing removes the child rows, so the next expand builds them again
                        // from the current maps and sorts them again.
                        llChildAccounts.removeAllViews();
                        scrollView.setVisibility(View.GONE);
                        imgExpandCollapse.setImageResource(R.drawable.blue_next);
                        imgExpandCollapse.setRotation(90);
                    }
                }
            });

            // A row tap copies the account's string fields into a new map and opens the details
            // dialog with it; the child rows repeat this for their own list.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int position = (int) rowView.getTag();
                    HashMap<String, String> hashMap = new HashMap<>();
                    // Values in these maps come from getString in getData, so the casts to String
                    // hold; absent keys are simply left out of the dialog's map.
                    hashMap.put("Name", (String) listOfMainAccounts.get(position).get("Name"));
                    if (listOfMainAccounts.get(position).containsKey("Revenue_Expense")) {
                        if (listOfMainAccounts.get(position).get("Revenue_Expense") != null) {
                            hashMap.put("Revenue_Expense", (String) listOfMainAccounts.get(position).get("Revenue_Expense"));
                        }
                    }
                    if (listOfMainAccounts.get(position).containsKey("Employee_Vendor")) {
                        if (listOfMainAccounts.get(position).get("Employee_Vendor") != null) {
                            hashMap.put("Employee_Vendor", (String) listOfMainAccounts.get(position).get("Employee_Vendor"));
                        }
                    }
                    if (listOfMainAccounts.get(position).containsKey("Balance_Sheet_Main_Category")) {
                        if (listOfMainAccounts.get(position).get("Balance_Sheet_Main_Category") != null) {
                            hashMap.put("Balance_Sheet_Main_Category", (String) listOfMainAccounts.get(position).get("Balance_Sheet_Main_Category"));
                        }
                    }
                    if (listOfMainAccounts.get(position).containsKey("School_Bank_Account_Identifier")) {
                        if (listOfMainAccounts.get(position).get("School_Bank_Account_Identifier") != null) {
                            hashMap.put("School_Bank_Account_Identifier", (String) listOfMainAccounts.get(position).get("School_Bank_Account_Identifier"));
                        }
                    }
                    // Any dialog already open under the "dialog" tag is removed in the same
                    // transaction that shows the new one, so only one is on screen.
                    FragmentManager fm = ((MainActivity) getActivity()).getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    // Adding the transaction to the back stack lets the back button dismiss the
                    // dialog by undoing it.
                    ft.addToBackStack(null);

                    DialogFragment dialogFragment = ChartOfAccountsDialog.newInstance();
                    // The dialog gets its data through a static field set right after creation and
                    // before show, not through arguments, so the field must be set before each
                    // show.
                    ChartOfAccountsDialog.hashMap = hashMap;
                    // Registers this fragment with request code 8 as the dialog's target.
                    dialogFragment.setTargetFragment(ChartOfAccountsFragment.this, 8);

                    dialogFragment.show(ft, "dialog");
                }
            });

            tvAccountName.setText((String) listOfMainAccounts.get(i).get("Name"));
            // Children are drawn during the first pass, which is why the row starts expanded with
            // the collapse icon and no rotation.
            displayChildAccounts((ArrayList) listOfMainAccounts.get(i).get("Children"), llChildAccounts);
            scrollView.setVisibility(View.VISIBLE);
            imgExpandCollapse.setImageResource(R.drawable.collapse);
            imgExpandCollapse.setRotation(0);
            llMainAccounts.addView(rowView);
        }
    }

    /**
     * Draws one level of child accounts into the given container; expanding a child calls this
     * again with that child's own list and container, so any depth can be shown one level at a
     * time.
     */
    private void displayChildAccounts(final ArrayList<HashMap<String, Object>> listOfChildren, LinearLayout llChildAccounts) {

        // Sorts the caller's list in place, so the row tags set below index the sorted order of
        // that same list.
        Collections.sort(listOfChildren, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
                return a.get("Name").toString().compareTo(b.get("Name").toString());
            }
        });

        // Clearing first means a repeated call for the same container replaces the rows instead of
        // adding a second set.
        llChildAccounts.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (int j = 0; j < listOfChildren.size(); j++) {
            View rowView = inflater.inflate(R.layout.rowchartofaccounts, llChildAccounts, false);
            rowView.setTag(j);
            TextView tvAccountName = rowView.findViewById(R.id.tvaccountname);
            final ImageView imgExpandCollapse = rowView.findViewById(R.id.imgexpandcollapse);
            ImageView imgAddAccount=rowView.findViewById(R.id.imgaddaccounts);
            ScrollView scrollView = rowView.findViewById(R.id.scrollchildaccounts);
            final LinearLayout llGrandChildAccounts = rowView.findViewById(R.id.llchildaccounts);

            // A child map carries "Children" only when it had children in the JSON, so the value
            // can be null and both cases hide the expand icon.
            ArrayList<HashMap<String, Object>> criteria = (ArrayList<HashMap<String, Object>>) listOfChildren.get(j).get("Children");
            if (criteria != null && criteria.size() > 0) {
                imgExpandCollapse.setVisibility(View.VISIBLE);
            } else {
                imgExpandCollapse.setVisibility(View.INVISIBLE);
            }

            // Same substring rule as the top-level rows: the add icon appears only for types
            // containing "Expense" or "Revenue".
            if(listOfChildren.get(j).containsKey("Revenue_Expense")) {
                if (listOfChildren.get(j).get("Revenue_Expense").toString().contains(expenses)
                        || listOfChildren.get(j).get("Revenue_Expense").toString().contains(revenue)) {
                    imgAddAccount.setVisibility(View.VISIBLE);
                }
            }

            imgAddAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position= (int) rowView.getTag();
                    addSubAccounts(listOfChildren.get(position));
                }
            });

            imgExpandCollapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) rowView.getTag();
                    if (scrollView.getVisibility() == View.GONE) {
                        tvAccountName.setTypeface(null, Typeface.BOLD);
                        // Passes this child's own grandchild container so the next level nests
                        // inside this row; the icon is hidden on leaves, so a null list is not
                        // reached through it.
                        displayChildAccounts((ArrayList<HashMap<String, Object>>) listOfChildren.get(position).get("Children"), llGrandChildAccounts);
                        scrollView.setVisibility(View.VISIBLE);
                        imgExpandCollapse.setImageResource(R.drawable.collapse);
                        imgExpandCollapse.setRotation(0);
                    } else if (scrollView.getVisibility() == View.VISIBLE) {
                        tvAccountName.setTypeface(null, Typeface.NORMAL);
                        llGrandChildAccounts.removeAllViews();
                        scrollView.setVisibility(View.GONE);
                        imgExpandCollapse.setImageResource(R.drawable.blue_next);
                        imgExpandCollapse.setRotation(90);
                    }
                }
            });

            // Opens the same details dialog as the top-level rows, built from this child's fields.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int position = (int) rowView.getTag();
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("Name", (String) listOfChildren.get(position).get("Name"));
                    if (listOfChildren.get(position).containsKey("Revenue_Expense")) {
                        if (listOfChildren.get(position).get("Revenue_Expense") != null) {
                            hashMap.put("Revenue_Expense", (String) listOfChildren.get(position).get("Revenue_Expense"));
                        }
                    }
                    if (listOfChildren.get(position).containsKey("Employee_Vendor")) {
                        if (listOfChildren.get(position).get("Employee_Vendor") != null) {
                            hashMap.put("Employee_Vendor", (String) listOfChildren.get(position).get("Employee_Vendor"));
                        }
                    }
                    if (listOfChildren.get(position).containsKey("Balance_Sheet_Main_Category")) {
                        if (listOfChildren.get(position).get("Balance_Sheet_Main_Category") != null) {
                            hashMap.put("Balance_Sheet_Main_Category", (String) listOfChildren.get(position).get("Balance_Sheet_Main_Category"));
                        }
                    }
                    if (listOfChildren.get(position).containsKey("School_Bank_Account_Identifier")) {
                        if (listOfChildren.get(position).get("School_Bank_Account_Identifier") != null) {
                            hashMap.put("School_Bank_Account_Identifier", (String) listOfChildren.get(position).get("School_Bank_Account_Identifier"));
                        }
                    }

                    FragmentManager fm = ((MainActivity) getActivity()).getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    DialogFragment dialogFragment = ChartOfAccountsDialog.newInstance();
                    ChartOfAccountsDialog.hashMap = hashMap;
                    dialogFragment.setTargetFragment(ChartOfAccountsFragment.this, 8);
                    dialogFragment.show(ft, "dialog");
                }
            });

            // Unlike the top level, the row's own children are not drawn here, so child rows start
            // collapsed.
            tvAccountName.setText((String) listOfChildren.get(j).get("Name"));
            llChildAccounts.addView(rowView);
        }
    }

    /**
     * Builds and shows a form dialog for adding sub-accounts under singleAccount, starting with
     * one blank entry; the add icon appends entries and the submit button hands the list to
     * submitSubAccounts.
     */
    private void addSubAccounts(HashMap<String, Object> singleAccount){
        final Dialog dialog = new Dialog(getActivity(),R.style.Dialog);
        dialog.setContentView(R.layout.chartofaccountsadd);
        dialog.setTitle(getString(R.string.addacount));

        TextView tvMessage=dialog.findViewById(R.id.tvmessage);

        LinearLayout llAccounts=dialog.findViewById(R.id.llaccounts);
        ImageView imgAccount=dialog.findViewById(R.id.imgaddaccount);
        Button btnSubmit=dialog.findViewById(R.id.btnSubmit);

        // singleAccount must have a "Name"; a missing name would throw here before the dialog is
        // shown.
        tvMessage.setText("Adding accounts for " + singleAccount.get("Name").toString());

        // Each entry carries the parent's type so setData can hide the fields that do not apply.
        final String accountType = String.valueOf(singleAccount.get("Revenue_Expense")).contains(expenses) ? expenses
                : String.valueOf(singleAccount.get("Revenue_Expense")).contains(revenue) ? revenue : "";

        // Model behind the form: one string map per entry, updated by listeners in setData and
        // read by submitSubAccounts, so the form views are redrawn from it but never read
        // directly.
        final ArrayList<HashMap<String, String>> listOfLedgerAccounts = new ArrayList<>();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Name", "");
        hashMap.put("Description", "");
        hashMap.put("Employee_Vendor", "");
        hashMap.put("Revenue_Expense", accountType);
        listOfLedgerAccounts.add(hashMap);


        // Each setData call rebuilds all rows from the list, so indices captured in its listeners
        // always match the current list.
        setData(llAccounts, listOfLedgerAccounts);

        // Adds a blank entry with the same parent type and redraws the whole form, keeping values
        // already typed because they live in the maps.
        imgAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("Name", "");
                hashMap.put("Description", "");
                hashMap.put("Employee_Vendor", "");
                hashMap.put("Revenue_Expense", accountType);
                listOfLedgerAccounts.add(hashMap);
                setData(llAccounts, listOfLedgerAccounts);
            }
        });

        // The dialog is passed along so it can be dismissed only after the server accepts the
        // accounts.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSubAccounts(listOfLedgerAccounts, singleAccount, dialog);
            }
        });

        dialog.show();

    }

    /**
     * Redraws one form row per entry in listOfLedgerAccounts and wires each row's inputs to write
     * back into its entry's map at the row's index.
     */
    private void setData(LinearLayout llAccounts, ArrayList<HashMap<String, String>> listOfLedgerAccounts){
        // Removing all rows first keeps the view count equal to the list size after adds and
        // removes.
        llAccounts.removeAllViews();
        for(int i=0; i<listOfLedgerAccounts.size(); i++){
            HashMap<String, String> singleAccount=listOfLedgerAccounts.get(i);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View rowView = inflater.inflate(R.layout.rowcreateexpenseaccount, llAccounts, false);

            EditText etNewLedger = rowView.findViewById(R.id.etnewledger);
            EditText etLedgerDescription = rowView.findViewById(R.id.etledgerdescription);
            ImageView imgClear = rowView.findViewById(R.id.imgclearbtn);

            final AutoCompleteTextView spEmpVendor = rowView.findViewById(R.id.spempvendor);
            final AutoCompleteTextView spBankAccount = rowView.findViewById(R.id.spbankaccount);

            ImageView imgBankAccount = rowView.findViewById(R.id.imgbankaccount);
            ImageView imgEmpVendor = rowView.findViewById(R.id.imgempvendor);

            // Both dropdowns use the lists filled in initUI, so a bank account cached later does
            // not appear until the view is created again.
            spEmpVendor.setAdapter(spinnerAdap2(listEmpVendor));
            spBankAccount.setAdapter(spinnerAdap2(listBankAccount));

            setDropdownFilter(spEmpVendor, imgEmpVendor, listEmpVendor);
            setDropdownFilter(spBankAccount, imgBankAccount, listBankAccount);

            etNewLedger.setText(singleAccount.get("Name"));
            etLedgerDescription.setText(singleAccount.get("Description"));

            // Only name, description and employee/vendor are written back into the views on
            // redraw; the other fields keep their values in the map.
            spEmpVendor.setText(getText(singleAccount.get("Employee_Vendor")));

            // Captures the row index for the listeners; it stays valid because removing an entry
            // triggers a full redraw with new indices.
            final int tracker=i;
            // Stores the employee/vendor choice only when the text is one of the offered items, so
            // free text typed without picking leaves the stored value as it was.
            spEmpVendor.setOnItemClickListener((parent, view, position, id) -> {
                if (listEmpVendor.contains(spEmpVendor.getText().toString())) {
                    String empVendor=spEmpVendor.getText().toString();
                    listOfLedgerAccounts.get(tracker).put("Employee_Vendor", empVendor);
                }
            });


            spBankAccount.setOnItemClickListener((parent, view, position, id) -> {
                if (listBankAccount.contains(spBankAccount.getText().toString())) {
                    // The chosen label's position in listBankAccount gives the matching map in
                    // listOfBankAccounts, because both lists were filled in the same iteration;
                    // the map's identifier, not the label, is stored.
                    String accountNum = listOfBankAccounts.get(listBankAccount.indexOf(spBankAccount.getText().toString())).get("School_Bank_Account_Identifier");
                    listOfLedgerAccounts.get(tracker).put("School_Bank_Account_Identifier", accountNum);
                }

            });

            etNewLedger.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String ledgerAccount=etNewLedger.getText().toString().trim();
                    // Names are stored trimmed on every edit, so an entry of only spaces counts as
                    // empty at submit.
                    listOfLedgerAccounts.get(tracker).put("Name", ledgerAccount);
                }
            });

            etLedgerDescription.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String description=etLedgerDescription.getText().toString().trim();
                    listOfLedgerAccounts.get(tracker).put("Description", description);
                }
            });

            imgClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entry is removed by its captured index and the form redrawn, so later
                    // rows shift down one and get new indices; e.g. removing entry 1 of 3 moves
                    // entry 2 to index 1.
                    llAccounts.removeView(rowView);
                    listOfLedgerAccounts.remove(tracker);
                    setData(llAccounts, listOfLedgerAccounts);
                }
            });

            LinearLayout llayout = rowView.findViewById(R.id.llayout);

            LayoutInflater inflater_2 = LayoutInflater.from(getActivity());
            // Extra per-type fields are inflated for each row; the code does not add rowView2 to
            // llayout.
            View rowView2 = inflater_2.inflate(R.layout.coa_other_sections, llayout, false);

            RelativeLayout relFixAsset = rowView2.findViewById(R.id.relfixasset);
            EditText edtAssetSub = rowView2.findViewById(R.id.edtassetsub);

            EditText edtVoucherLimit = rowView2.findViewById(R.id.edtvoucherlimit);

            CheckBox chkDefaultRevenue = rowView2.findViewById(R.id.chkdefaultrevenue);
            CheckBox chkVisibleAccount = rowView2.findViewById(R.id.chkvisibleaccount);

            // The type comes from the parent account via the entry map: "Expense" hides the
            // fixed-asset block, asset sub field and default-revenue box, "Revenue" hides the
            // fixed-asset block, asset sub field and voucher limit, and "" hides none.
            if (getText(singleAccount.get("Revenue_Expense")).equalsIgnoreCase(expenses)) {
                relFixAsset.setVisibility(View.GONE);
                chkDefaultRevenue.setVisibility(View.GONE);
                edtAssetSub.setVisibility(View.GONE);
            } else if (getText(singleAccount.get("Revenue_Expense")).equalsIgnoreCase(revenue)) {
                relFixAsset.setVisibility(View.GONE);
                edtVoucherLimit.setVisibility(View.GONE);
                edtAssetSub.setVisibility(View.GONE);
            }

            final int index = i;

            edtVoucherLimit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The raw text is stored untrimmed; submit trims only for its empty check and
                    // parses it with Float.valueOf.
                    listOfLedgerAccounts.get(index).put("Expense_Voucher_Limit", editable.toString());
                }
            });

            // Stores the choice as the string "1" or "0"; submit turns it into the integer 1 or 0
            // and sends it only for revenue accounts.
            chkDefaultRevenue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        listOfLedgerAccounts.get(index).put("Default_Revenue_Account_Indicator", "1");
                    } else {
                        listOfLedgerAccounts.get(index).put("Default_Revenue_Account_Indicator", "0");
                    }
                }
            });

            // Same "1"/"0" encoding as the default-revenue box; submit sends it for every entry.
            chkVisibleAccount.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    listOfLedgerAccounts.get(index).put("Account_Visible_Indicator", "1");
                } else {
                    listOfLedgerAccounts.get(index).put("Account_Visible_Indicator", "0");
                }
            });

            llAccounts.addView(rowView);

        }


    }


    /**
     * Checks each entry, builds one JSON body holding the parent's type, name and creator with an
     * "Accounts" array, and posts it only after the user confirms; the first failed check shows a
     * message and sends nothing.
     */
    private void submitSubAccounts(ArrayList<HashMap<String, String>> listOfLedgerAccounts, HashMap<String, Object> singleAccount, Dialog dialog){

        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject postData=new JSONObject();
            postData.put("School_Identifier", pref.getSchoolId());
            String accountType="";
            // The parent must have a "Revenue_Expense" value; one that matches neither type leaves
            // accountType empty, so the entries get no type-specific fields.
            if (singleAccount.containsKey("Revenue_Expense")) {
                if(singleAccount.get("Revenue_Expense").toString().contains(expenses)){
                    accountType=expenses;
                    // The body uses "Expenses" for Account_Type but "Expense" for Revenue_Expense;
                    // both are written exactly as here.
                    postData.put("Account_Type", "Expenses");
                    postData.put("Revenue_Expense", "Expense");
                }
                else if(singleAccount.get("Revenue_Expense").toString().contains(revenue)){
                    accountType=revenue;
                    postData.put("Account_Type", "Revenue");
                    postData.put("Revenue_Expense", "Revenue");
                }
            }else{
                displayMessage("This account is missing Revenue/Expense indicator");
                return;
            }
            // The parent account's name becomes the sub-account type sent to the server.
            postData.put("Sub_Account_Type", singleAccount.get("Name").toString());
            postData.put("Created_By", pref.getName());

            // Entries are checked in order, and entry numbers in the messages count from 1, so a
            // blank name in the second entry reports "on entry 2".
            for (int i = 0; i < listOfLedgerAccounts.size(); i++) {

                JSONObject ledgerAccount=new JSONObject();

                // Name and description start as "" and the text watchers store trimmed text, so
                // length 0 covers both untouched and blank fields.
                if(listOfLedgerAccounts.get(i).get("Name").length()==0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.accountname) + " on entry " + Integer.toString(i + 1));
                    return;
                }else{
                    ledgerAccount.put("GL_Account_Name", listOfLedgerAccounts.get(i).get("Name"));
                }

                if(listOfLedgerAccounts.get(i).get("Description").length()==0){
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.description) + " on entry " + Integer.toString(i + 1));
                    return;
                }else{
                    ledgerAccount.put("GL_Account_Description", listOfLedgerAccounts.get(i).get("Description"));
                }

                // Every entry made by addSubAccounts starts with an "Employee_Vendor" key, so in
                // practice the trimmed-length test is what catches an entry with no selection.
                if(!listOfLedgerAccounts.get(i).containsKey("Employee_Vendor")
                        || listOfLedgerAccounts.get(i).get("Employee_Vendor").trim().length()==0) {
                    Utils.showToast(getActivity(), getString(R.string.select)
                            + " "+getString(R.string.employee)+" "+getString(R.string.or)+" "+getString(R.string.vendor)
                            +" on entry "+(i+1));
                    return;
                }

                // A bank account is required per entry; it is set only by picking a dropdown item.
                if(getText(listOfLedgerAccounts.get(i).get("School_Bank_Account_Identifier")).trim().length()>0){
                    // The identifier is sent as a number; text that is not an integer throws
                    // NumberFormatException, which the outer catch reports with the voucher limit
                    // message.
                    ledgerAccount.put("School_Bank_Account_Identifier", Integer.valueOf(listOfLedgerAccounts.get(i).get("School_Bank_Account_Identifier")));
                }else{
                    Utils.showToast(getActivity(), getString(R.string.selectbankaccount)+" on entry "+(i+1));
                    return;
                }

                // Revenue entries always carry a default-revenue flag of 1 or 0, while expense
                // entries carry the voucher limit only when one was typed.
                if (accountType.equalsIgnoreCase(revenue)) {
                    if(getText(listOfLedgerAccounts.get(i).get("Default_Revenue_Account_Indicator")).equalsIgnoreCase("1")) {
                        ledgerAccount.put("Default_Revenue_Account_Indicator", 1);
                    }else{
                        ledgerAccount.put("Default_Revenue_Account_Indicator", 0);
                    }
                    ledgerAccount.put("Revenue_Expense", "Revenue");
                } else if (accountType.equalsIgnoreCase(expenses)) {
                    // Float.valueOf turns "12.5" into 12.5; text such as "12,5" throws and ends in
                    // the outer catch, so nothing is sent.
                    if(getText(listOfLedgerAccounts.get(i).get("Expense_Voucher_Limit")).trim().length()>0) {
                        ledgerAccount.put("Expense_Voucher_Limit", Float.valueOf(listOfLedgerAccounts.get(i).get("Expense_Voucher_Limit")));
                    }
                    ledgerAccount.put("Revenue_Expense", "Expense");
                }
                if(getText(listOfLedgerAccounts.get(i).get("Account_Visible_Indicator")).equalsIgnoreCase("1")) {
                    ledgerAccount.put("Account_Visible_Indicator", 1);
                }else{
                    ledgerAccount.put("Account_Visible_Indicator", 0);
                }

                // This key was already required at the top of the method, so only the
                // employee/vendor put runs here.
                if(singleAccount.containsKey("Revenue_Expense")) {
                    ledgerAccount.put("Employee_Vendor", listOfLedgerAccounts.get(i).get("Employee_Vendor"));
                }else{
                    displayMessage("This account is missing Revenue/Expense indicator");
                    return;
                }

                // Putting at index i keeps each JSON element at the same position as its entry in
                // the list.
                jsonArray.put(i, ledgerAccount);
            }

            postData.put("Accounts", jsonArray);

            // Sending waits for a yes on this confirmation; a no closes only the confirmation and
            // leaves the add form open with its entries.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.createexpenseaccountconfirmationstring);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialogInterface, int id){
                    // The add form is passed on, not dismissed here, so it stays open if the
                    // request fails.
                    postData("school/ledger_account", postData, dialog);
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialogInterface, int id){
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();

        }
        catch (Exception e){
            e.printStackTrace();
            displayMessage("Please check the voucher limit and bank account entered");
        }

    }

    /**
     * Posts the JSON body to the given path under Constant.URL through ParseController and
     * refreshes the screen when the server accepts it.
     */
    private void postData(String url, JSONObject postData, Dialog dialog){
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + url);
        // The body is sent as the serialized string of the JSON object built in submitSubAccounts.
        params.put("body", postData.toString());
        new ParseController(getActivity(),
                ParseController.HttpMethod.POST,
                params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                dialog.dismiss();
                // The server's response text is shown to the user as it arrives.
                displayMessage(result);
                // Refreshes the school's expense account types through LoginFragment with the
                // current school id, before the tree is reloaded.
                LoginFragment.getExpenseAccountType(pref.getSchoolId(), getActivity(), pref);
                // Reloading clears and refetches the whole tree, so new sub-accounts appear and
                // every row returns to its starting expanded or collapsed state.
                getData();
            }

            @Override
            public void onFailed(String error) {
                // On failure only a toast is shown; the add form and its entries stay as they were
                // so the user can retry.
                Utils.showToast(getActivity(), error);
            }
        });
    }
}
