/*
 * Runs a three-step screen for buying prepaid SMS or email notification bundles for the school
 * stored in UserPreference. Tapping SMS or email fetches that type's bundles from the server and
 * shows them as pairs of buttons in the second panel. Picking a bundle stores its map and price
 * and shows the route buttons of the third panel. Picking a route and pressing buy builds a JSON
 * purchase record and passes it, with the price, the currency identifier and the active payment
 * providers, to PayExternalDialog. The provider list and currency are loaded once per view
 * creation; bundles reload on each SMS or email tap.
 */
package com.telvavan.infoviewsims.fragment.paidservices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.PayExternalDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyNotification extends BaseFragment {

    private TextView tvSMS, tvEmail, tvSMSEmailQuestion, tvlistBundleQuestion;
    private RelativeLayout relStep1, relStep2, relStep3;
    private LinearLayout llayout1, llayout2;
    private String[] strServiceProvider;
    private String[] strMessageType;
    /**
     * Route labels from a string resource array, laid out two per row in the third panel; the last
     * entry is treated as the payroll route when buying.
     */
    private List<String> strRoute = new ArrayList<>();
    /**
     * Bundles returned for the chosen notification type, one map of server fields per bundle;
     * button tags hold indexes into this list.
     */
    private ArrayList<HashMap<String, String>> listOfServices = new ArrayList<>();
    /**
     * Active payment providers sorted by name; passed as a whole to the payment dialog.
     */
    private ArrayList<HashMap<String, String>> listOfServiceProvider = new ArrayList<>();
    private List<String> listOfProvider = new ArrayList<>();
    /**
     * Map of the bundle last picked in the second panel; its Unit_Price, Service_Price,
     * Service_Type and expiry days feed the purchase record.
     */
    private HashMap<String, String> mapService = new HashMap<>();
    /**
     * Service_Price of the picked bundle, parsed to a double and passed to the dialog as "price".
     */
    private double price = 0;
    /**
     * Label of the route button last tapped; empty means no route is chosen, and buy refuses to
     * proceed then.
     */
    private String routeName = "";
    /**
     * Either "SMS" or "Email", set by the first-step tap and sent as the record's Route.
     */
    private String smsEmail = "";
    private String className = "";
    private UserPreference pref;
    private int currency = 0;//Currency Identifier

    /**
     * Reads the optional "Class Name" argument, which is forwarded unchanged to the dialog as
     * ClassName. It then wires the views, reads the cached currency and starts the provider
     * request. Both requests rely on pref, so pref must be created before them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.buynotification, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.buy_notification));

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("Class Name")) {
            className = bundle.getString("Class Name");
        }

        initUI(view);
        getCurrency();
        getServiceProvider();

        return view;
    }

    private void initUI(View view) {
        tvSMS = (TextView) view.findViewById(R.id.tvsms);
        tvEmail = (TextView) view.findViewById(R.id.tvemail);
        tvSMSEmailQuestion = (TextView) view.findViewById(R.id.tvsmsemailquestion);
        tvlistBundleQuestion = (TextView) view.findViewById(R.id.tvlistquestion);
        relStep1 = (RelativeLayout) view.findViewById(R.id.rel0);
        relStep2 = (RelativeLayout) view.findViewById(R.id.rel1);
        relStep3 = (RelativeLayout) view.findViewById(R.id.rel2);
        llayout1 = (LinearLayout) view.findViewById(R.id.llayout1);
        llayout2 = (LinearLayout) view.findViewById(R.id.llayout2);

        // Arrays.asList gives a fixed-size list backed by the resource array, which is enough
        // because it is only read.
        strRoute = Arrays.asList(getResources().getStringArray(R.array.notification_route));
        strServiceProvider = getResources().getStringArray(R.array.service_provider);
        strMessageType = getResources().getStringArray(R.array.messagetype);

        // Each tap clears and refetches the bundle list, so switching between SMS and email never
        // mixes the two kinds.
        tvSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvSMSEmailQuestion.setText("Select SMS Bundle");
                tvlistBundleQuestion.setText("What Do You Want To Use The SMS for?");
                relStep1.setVisibility(View.GONE);
                relStep2.setVisibility(View.VISIBLE);
                smsEmail = "SMS";

                getPrepaidServices("sms");
            }
        });

        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvSMSEmailQuestion.setText("Select Email Bundle");
                tvlistBundleQuestion.setText("What Do You Want To Use The Email for?");
                relStep1.setVisibility(View.GONE);
                relStep2.setVisibility(View.VISIBLE);
                smsEmail = "Email";

                getPrepaidServices("email");
            }
        });

        // Buy only checks that a route label is set; a route is only set after a bundle was
        // picked, so mapService and price are filled by then.
        view.findViewById(R.id.btnbuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (routeName.trim().length() == 0)
                    Utils.showToast(getActivity(), "Select at Least One");
                else
                    mobileMoneyPopUp();
            }
        });

        // The back arrows only swap panel visibility; the lists and the current choices stay as
        // they were.
        view.findViewById(R.id.imgback1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relStep2.setVisibility(View.GONE);
                relStep1.setVisibility(View.VISIBLE);
            }
        });

        view.findViewById(R.id.imgback2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relStep3.setVisibility(View.GONE);
                relStep2.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * This method is used to get the service prices
     */
    private void getPrepaidServices(String notificationType) {
        // The list and its buttons are cleared before the request, so a failed or empty response
        // leaves the second panel blank rather than showing the previous type's bundles. The
        // server filters by school_id and by service_type, given as "sms notification" or "email
        // notification".
        listOfServices.clear();
        llayout1.removeAllViews();
        String url = notificationType + " notification";
        HashMap<String, String> mapdata = new HashMap<>();
        mapdata.put("url", Constant.URL + "school/prepaid_payment_services?school_id=" + pref.getSchoolId() + "&service_type=" + url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, mapdata, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jarray = new JSONArray(result);
                    // An empty array shows the failure toast and leaves the panel empty.
                    if (jarray.length() > 0) {
                        for (int i = 0; i < jarray.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            // If any element lacks one of these keys, getString throws and the
                            // callback returns at once. Bundles parsed before it stay in
                            // listOfServices, but setPrices is not called, so none are shown.
                            try {
                                JSONObject jobj = jarray.getJSONObject(i);
                                map.put("School_Prepaid_Services_Identifier", jobj.getString("School_Prepaid_Services_Identifier"));
                                map.put("School_Identifier", jobj.getString("School_Identifier"));
                                map.put("Service_Type", jobj.getString("Service_Type"));
                                map.put("Service_Description", jobj.getString("Service_Description"));
                                map.put("Unit_Price", jobj.getString("Unit_Price"));
                                map.put("Service_Price", jobj.getString("Service_Price"));
                                map.put("gBook_Service_Indicator", jobj.getString("gBook_Service_Indicator"));
                                map.put("Maximum_Days_Before_Expiration", jobj.getString("Maximum_Days_Before_Expiration"));
                                map.put("Created_Datetime", jobj.getString("Created_Datetime"));
                                map.put("Created_By", jobj.getString("Created_By"));
                                map.put("Updated_Datetime", jobj.getString("Updated_Datetime"));
                                map.put("Updated_By", jobj.getString("Updated_By"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                            listOfServices.add(map);
                        }
                        if (listOfServices.size() > 0) {
                            setPrices();
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                // Server or network failures are shown through the base fragment's displayMessage.
                displayMessage(result);
            }
        });
    }

    /**
     * This method is used to display the prices
     */
    private void setPrices() {
        // Lays the bundles out two per row using the shared row layout. For five bundles, rows
        // start at i = 0, 2 and 4, and the last row gets only a left button.
        llayout1.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfServices.size(); i = i + 2) {
            View view = inflater.inflate(R.layout.rowschoolmessagetemplate, llayout1, false);
            HashMap<String, String> map = listOfServices.get(i);
            Button btnLeft = view.findViewById(R.id.btnleft);
            Button btnRight = view.findViewById(R.id.btnright);


            // The tag is the bundle's index in listOfServices, which the click handlers read back
            // to find its map.
            btnLeft.setTag(i);
            btnLeft.setText(map.get("Service_Description"));

            // The right button is made visible only when a second bundle exists for this row.
            if ((i + 1) < listOfServices.size()) {
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setTag(i + 1);
                btnRight.setText(listOfServices.get(i + 1).get("Service_Description"));
            }

            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons run the same steps: store the price and map, move to the third
                    // panel and rebuild the route buttons.
                    HashMap<String, String> map = listOfServices.get((int) v.getTag());
                    // Double.valueOf throws NumberFormatException here if Service_Price is not
                    // numeric, and nothing in this handler catches it.
                    price = Double.valueOf(map.get("Service_Price"));
                    relStep2.setVisibility(View.GONE);
                    relStep3.setVisibility(View.VISIBLE);
                    mapService = map;
                    setRoutes();
                }
            });

            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> map = listOfServices.get((int) v.getTag());
                    price = Double.valueOf(map.get("Service_Price"));
                    relStep2.setVisibility(View.GONE);
                    relStep3.setVisibility(View.VISIBLE);
                    mapService = map;
                    setRoutes();
                }
            });
            llayout1.addView(view);
        }
    }

    /**
     * This method is used to display the routes
     */
    private void setRoutes() {
        // Clearing routeName means each new bundle choice needs a fresh route tap before buy is
        // accepted.
        routeName = "";
        llayout2.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Routes use the same two-per-row layout as bundles; with three routes, rows start at i =
        // 0 and 2, and the second row has only a left button.
        for (int i = 0; i < strRoute.size(); i = i + 2) {
            View view = inflater.inflate(R.layout.rowschoolmessagetemplate, llayout2, false);
            view.setTag(i);
            final Button btnLeft = view.findViewById(R.id.btnleft);
            final Button btnRight = view.findViewById(R.id.btnright);

            // A route whose getText result is blank leaves the left button without a label, but it
            // still gets a click handler.
            if (getText(strRoute.get(i)).trim().length() > 0) {
                btnLeft.setTag(i);
                btnLeft.setText(strRoute.get(i));
            }

            // The right button is shown only when a second route exists for this row and its
            // getText result is not blank.
            if ((i + 1) < strRoute.size() && getText(strRoute.get(i + 1)).trim().length() > 0) {
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setTag((i + 1));
                btnRight.setText(strRoute.get(i + 1));
            }

            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is kept as the button's label, not its index, so
                    // setSelectedRoute and mobileMoneyPopUp match routes by text.
                    routeName = btnLeft.getText().toString();
                    setSelectedRoute();
                }
            });

            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    routeName = btnRight.getText().toString();
                    setSelectedRoute();
                }
            });
            llayout2.addView(view);
        }
    }

    /**
     * This method is used to set the route selected
     */
    private void setSelectedRoute() {
        // Walks every row and highlights each button whose text equals routeName, restoring the
        // default look on all others. If two routes share a label, both are highlighted.
        for (int i = 0; i < llayout2.getChildCount(); i++) {
            View v = llayout2.getChildAt(i);
            Button btnLeft = v.findViewById(R.id.btnleft);
            Button btnRight = v.findViewById(R.id.btnright);

            if (btnLeft.getText().toString().equals(routeName)) {
                btnLeft.setBackgroundResource(R.drawable.bg_back_pressed);
                btnLeft.setTextColor(getResources().getColor(R.color.whitecolor));
            } else {
                btnLeft.setBackgroundResource(R.drawable.white_bg_selector);
                btnLeft.setTextColor(getResources().getColor(R.color.black));
            }

            if (btnRight.getText().toString().equals(routeName)) {
                btnRight.setBackgroundResource(R.drawable.bg_back_pressed);
                btnRight.setTextColor(getResources().getColor(R.color.whitecolor));
            } else {
                btnRight.setBackgroundResource(R.drawable.white_bg_selector);
                btnRight.setTextColor(getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * This method is used to display the mobile money detail dialog
     */
    private void mobileMoneyPopUp() {
        // type stays empty and routeType stays the raw label when routeName matches no route
        // entry. The loop does not stop at a match, so with repeated labels the last match wins.
        String type = "";
        String routeType = routeName;
        for (int i = 0; i < strRoute.size(); i++) {
            if (routeName.equalsIgnoreCase(strRoute.get(i))) {
                // The last route in strRoute becomes the payroll type for employees. Any other
                // route at index i uses strMessageType[i + 1]. For example, the first route, i =
                // 0, gives strMessageType[1] and the type "Student". The message type array is
                // therefore read one position ahead of the route array.
                if (routeName.equalsIgnoreCase(strRoute.get(strRoute.size() - 1))) {
                    routeType = "Payroll_Notification";
                    type = "Employee";
                } else {
                    routeType = strMessageType[i + 1];
                    type = "Student";
                }
            }
        }

        try {
            JSONObject jsonObject = new JSONObject();
            // Integer.valueOf and Double.valueOf throw on non-numeric preference or bundle values.
            // The catch below then only logs the error, and no dialog opens.
            jsonObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            jsonObject.put("Unit_Price", Double.valueOf(mapService.get("Unit_Price")));
            jsonObject.put("Route", smsEmail);
            jsonObject.put("Route_Type", routeType);
            jsonObject.put("Student_Employee", type);
            jsonObject.put("Service_Price", Double.valueOf(mapService.get("Service_Price")));
            jsonObject.put("Service_Type", mapService.get("Service_Type"));
            jsonObject.put("Payer_User_Identifier", Integer.valueOf(pref.getUserId()));
            jsonObject.put("External_Payment_Identifier", "");
            jsonObject.put("Transaction_Status", "0");
            // Expiry is today plus the bundle's Maximum_Days_Before_Expiration, computed by Utils
            // from its current-date string; for a value of 30 it is the date 30 days after today.
            String expired = Utils.getDateAfterNumberOfDays(Utils.getCurrentDate(), Integer.valueOf(mapService.get("Maximum_Days_Before_Expiration")));
            jsonObject.put("Service_Expiration", expired);
            jsonObject.put("Created_Datetime", Utils.getCurrentDate());
            jsonObject.put("Updated_Datetime", Utils.getCurrentDate());
            jsonObject.put("Created_By", pref.getName());
            jsonObject.put("Updated_By", pref.getName());

            // The dialog gets the displayed price, the currency identifier (0 if none was found),
            // the serialized record, the caller's class name, a fixed "Buy Notification" type and
            // the provider list.
            Bundle bndl = new Bundle();
            bndl.putDouble("price", price);
            bndl.putInt("currency", currency);
            bndl.putString("ExternalBody", jsonObject.toString());
            bndl.putString("ClassName", className);
            bndl.putString("ExternalType", "Buy Notification");
            bndl.putSerializable("listOfServiceProvider", listOfServiceProvider);
            FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
            // Any fragment already shown under the "dialog" tag is removed in the same
            // transaction, so at most one such dialog is open at a time.
            Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // Adding the transaction to the back stack lets the back button undo it, and show(ft,
            // tag) commits it.
            ft.addToBackStack(null);
            PayExternalDialog.newInstance(bndl).show(ft, "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to get the service providers
     */
    private void getServiceProvider() {
        // Both lists are cleared first so a repeated call does not duplicate providers.
        listOfServiceProvider.clear();
        listOfProvider.clear();
        HashMap<String, String> mapdata = new HashMap<>();
        mapdata.put("url", Constant.URL + "service_provider?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, mapdata, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jarray = new JSONArray(result);
                    if (jarray.length() > 0) {
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject jobj = jarray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            // Only providers whose Status equals "active", ignoring case, are
                            // kept; others are skipped without a map being stored.
                            if (jobj.getString("Status").equalsIgnoreCase("active")) {
                                map.put("Payment_Service_Provider_Identifier", jobj.getString("Payment_Service_Provider_Identifier"));
                                map.put("Payment_Service_Provider_Name", jobj.getString("Payment_Service_Provider_Name"));
                                // Fee percentages, status and method use optString, so a missing
                                // key gives an empty string, while the identifier, name and portal
                                // user name are required. A missing required key throws, skipping
                                // the sort and the name list.
                                map.put("Minimum_Transaction_Fee_Percentage", jobj.optString("Minimum_Transaction_Fee_Percentage"));
                                map.put("Maximum_Transaction_Fee_Percentage", jobj.optString("Maximum_Transaction_Fee_Percentage"));
                                map.put("Status", jobj.optString("Status"));
                                map.put("Provider_Method", jobj.optString("Provider_Method"));
                                map.put("Provider_Web_Portal_User_Name", jobj.getString("Provider_Web_Portal_User_Name"));
                                listOfServiceProvider.add(map);
                            }
                        }
                    }
                    if (listOfServiceProvider.size() > 0) {
                        // Sorts by provider name using String.compareTo, which is case-sensitive,
                        // so uppercase initials sort before lowercase ones.
                        Collections.sort(listOfServiceProvider, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                return lhs.get("Payment_Service_Provider_Name").compareTo(rhs.get("Payment_Service_Provider_Name"));
                            }
                        });

                        // listOfProvider receives the provider names in the same sorted order.
                        for (HashMap<String, String> map : listOfServiceProvider) {
                            listOfProvider.add(map.get("Payment_Service_Provider_Name"));
                        }

                        HashMap<String, String> map = new HashMap<>();
                        map.put("Payment_Service_Provider_Identifier", "");
                        map.put("Payment_Service_Provider_Name", "");
                        map.put("Minimum_Transaction_Fee_Percentage", "0.00");
                        map.put("Maximum_Transaction_Fee_Percentage", "0.00");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                displayMessage(result);
            }
        });
    }

    /**
     * This method is used to get the identifier of the GHS currency
     */
    private void getCurrency() {
        try {
            // Scans the cached currency JSON and keeps the identifier of the first entry whose
            // short symbol is "GHS", ignoring case.
            JSONArray jArray = new JSONArray(pref.getCurrencyCache());
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jobj = jArray.getJSONObject(i);
                String currencySymbol = jobj.getString("Currency_Short_Symbol");
                // currency stays 0 when no entry matches or when the cache cannot be parsed.
                if (currencySymbol.equalsIgnoreCase("GHS")) {
                    currency = Integer.valueOf(jobj.getString("Currency_Identifier"));
                    return;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
